/*
 * A one-permit Semaphore is used rather than a lock because a Semaphore may be released by a
 * thread other than the one that acquired it.
 */
package com.zebra.finditservice;

import java.util.concurrent.Semaphore;

/**
 * Guards one reader action from its start to its stop. The start and stop tasks take it on a
 * background thread and release it on the main thread, so it belongs to no thread.
 */
class RfidActionLock {
    private final Semaphore permit = new Semaphore(1);

    void lock() {
        permit.acquireUninterruptibly();
    }

    void unlock() {
        permit.release();
    }
}
