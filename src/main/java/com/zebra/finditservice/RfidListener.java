package com.zebra.finditservice;

/**
 * Callback for asynchronous reader calls. IsolateView reuses one instance across retries, so
 * failures may repeat.
 */
@SuppressWarnings("unused")
public interface RfidListener {
    /**
     * Callback on method success, contains any relevant info
     * @param o any relevant info from the method
     */
    void onSuccess(Object o);
    /**
     * This method is called when an failure occured.
     *
     * @param exception The exception.
     */
    void onFailure(Exception exception);

    /**
     * This method is called when an failure has occurred.
     * @param error The errorMessage of the error.
     */
    void onFailure(String error);
}
