/*
 * Finds and connects to a Zebra RFID reader, sets its antenna power and event flags, and runs
 * tag-confirm or tag-isolate operations on background AsyncTasks. Reader read events go to
 * rfidListener, which uses currentRfidAction to choose which LiveData gets the result, and the
 * start methods register the observers that receive it. init (or useReader) has to run before
 * connect, and connect has to succeed before any start method. Each stop call undoes its start
 * call. Start and stop tasks of one kind share a running flag and an RfidActionLock. destroy
 * cancels pending tasks and disconnects.
 */
package com.zebra.finditservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagIsolateInfo;
import com.zebra.rfid.api3.VersionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindItViewModel extends ViewModel {

    // Constants
    private static final String TAG = FindItViewModel.class.getSimpleName();
    /**
     * Count passed to getConfirmedTags on every read event while a confirm is running.
     */
    private static final int N_TAGS = 100;
    /**
     * Power value looked up in the reader's transmit power level list; the position of the match,
     * not this value, is written to the antenna config.
     */
    private static final int DEFAULT_TRANSMIT_POWER = 240;
    /**
     * Antenna ID whose RF config connect reads, changes and writes back.
     */
    private static final int antenna = 1;

    /**
     * Decides how eventReadNotify handles a read event; the start and stop methods switch it.
     */
    private enum CurrentRfidAction {
        NONE,
        CONFIRM,
        ISOLATE
    }

    // Data
    private final MutableLiveData<TagData[]> confirmData = new MutableLiveData<>();
    /**
     * Receives null as well as real data: the ISOLATE branch posts a null result, and NONE posts
     * null to clear observers.
     */
    private final MutableLiveData<TagIsolateInfo> isolateData = new MutableLiveData<>();

    // Asynchronous
    private AsyncTask<Void, Void, Boolean> connectionTask;
    /**
     * Each task field blocks a second task of the same kind while one is pending; the task's
     * onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Void, Boolean> confirmStartTask;
    private AsyncTask<Void, Void, Boolean> confirmStopTask;
    private AsyncTask<Void, Void, Boolean> isolateStartTask;
    private AsyncTask<Void, Void, Boolean> isolateStopTask;

    // ZEBRA RFID
    private Readers readers = null;
    private ReaderDevice connectedDevice = null;
    /**
     * Set either by useReader or by the connection task; null means no reader has been picked yet.
     */
    public RFIDReader connectedReader = null;
    /**
     * When true, disconnect leaves the reader alone, because it was handed in through useReader
     * rather than opened here.
     */
    private boolean isReaderProvided = false;
    /**
     * Uses postValue, so results can be published from a thread other than the main thread.
     */
    private final RfidEventsListener rfidListener = new RfidEventsListener() {
        public void eventReadNotify(RfidReadEvents e) {
            switch (currentRfidAction) {
                case CONFIRM:
                    // Fetches up to N_TAGS confirmed tags and publishes the array to confirmData
                    // observers.
                    TagData[] tagData = connectedReader.Actions.getConfirmedTags(N_TAGS);
                    confirmData.postValue(tagData);
                    break;

                case ISOLATE:
                    TagIsolateInfo tagIsolateInfo = connectedReader.Actions.getTagIsolateInfo();
                    // A null isolate result is logged and still posted, so observers have to
                    // handle null.
                    if (tagIsolateInfo != null) {
                        Log.i(TAG, String.format("DATA %s: %.2f %.2f", tagIsolateInfo.getTagData().getTagID(),
                                tagIsolateInfo.getPitchDirection(), tagIsolateInfo.getYawDirection()));
                    } else {
                        Log.i(TAG, "DATA NULL");
                    }
                    isolateData.postValue(tagIsolateInfo);
                    break;

                case NONE:
                default:
                    // No operation is active, so both streams get null and any observer still
                    // attached clears its state.
                    confirmData.postValue(null);
                    isolateData.postValue(null);
                    break;
            }
        }

        @Override
        public void eventStatusNotify(RfidStatusEvents e) {
        }
    };
    /**
     * Written by the start and stop methods on the caller's thread and read inside the event
     * listener.
     */
    private CurrentRfidAction currentRfidAction = CurrentRfidAction.NONE;
    private final RfidActionLock confirmLock = new RfidActionLock();
    private final RfidActionLock isolateLock = new RfidActionLock();
    /**
     * True between a successful perform and a successful stop; start and stop tasks check it so
     * perform or stop is not sent twice.
     */
    private boolean isConfirmRunning = false;
    private boolean isIsolateRunning = false;

    /* INTERFACE */

    void init(Context context) {
        // Without this call readers stays null, connect skips discovery, and the listener gets
        // "Device is not paired".
        readers = new Readers(context, ENUM_TRANSPORT.ALL);
    }

    /**
     * Runs on the caller's thread, so connect and the event setup block it. Failures are only
     * logged, and the listener may or may not have been added, depending on which step threw.
     */
    void useReader(RFIDReader iReader) {
        isReaderProvided = true;
        connectedReader = iReader;
        try {
            if (!connectedReader.isConnected())
                connectedReader.connect();
            connectedReader.Events.addEventsListener(rfidListener);
            updateReaderConnection();
        } catch (InvalidUsageException | OperationFailureException e) {
            Log.e(TAG, "Provided reader failed to connect and failed events update");
        }
    }

    /**
     * The observer is attached and the action is set before the task starts, so the first read
     * event after perform reaches the observer.
     */
    void startConfirm(String mask, String tagID, RfidListener listener, Observer<TagData[]> confirmObserver) {
        confirmData.observeForever(confirmObserver);
        currentRfidAction = CurrentRfidAction.CONFIRM;
        startConfirmTask(mask, tagID, listener);
    }

    /**
     * Setting NONE first means read events that arrive before the stop completes post null instead
     * of confirm data.
     */
    void stopConfirm(RfidListener listener, Observer<TagData[]> confirmObserver) {
        currentRfidAction = CurrentRfidAction.NONE;
        confirmData.removeObserver(confirmObserver);
        stopConfirmTask(listener);
    }

    /**
     * The Context is passed through to TagIsolate.perform.
     */
    void startIsolate(Context context, String tagID, RfidListener listener, Observer<TagIsolateInfo> isolateObserver) {
        isolateData.observeForever(isolateObserver);
        currentRfidAction = CurrentRfidAction.ISOLATE;
        startIsolateTask(context, tagID, listener);
    }

    void stopIsolate(RfidListener listener, Observer<TagIsolateInfo> isolateObserver) {
        currentRfidAction = CurrentRfidAction.NONE;
        isolateData.removeObserver(isolateObserver);
        stopIsolateTask(listener);
    }

    /**
     * False both before any connection and after the link drops.
     */
    boolean isRfidConnected() {
        return connectedReader != null && connectedReader.isConnected();
    }

    /* RFID */

    @SuppressLint("StaticFieldLeak")
    void connect(RfidListener listener) {
        // A call made while a connection task is pending is ignored, and its listener is never
        // called.
        if (connectionTask == null || connectionTask.getStatus() == AsyncTask.Status.FINISHED) {
            connectionTask = new AsyncTask<Void, Void, Boolean>() {

                // Records the failure so that onPostExecute disconnects and reports this
                // exception.
                Exception ex;

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // Reached when destroy cancels the task; it takes the place of onPostExecute,
                    // and the listener gets a null message.
                    listener.onFailure((String) null);
                }

                boolean isFirstConnection = false;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        if (readers != null) {
                            // With no reader yet, the devices are tried in order and the first one
                            // that is already connected or that connects is kept.
                            if (connectedReader == null) {
                                ArrayList<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                                connectedDevice = null;

                                int i;
                                for (i = 0; i < availableRFIDReaderList.size(); i++) {
                                    connectedDevice = availableRFIDReaderList.get(i);
                                    if (connectedDevice != null) {
                                        connectedReader = connectedDevice.getRFIDReader();
                                        Log.v(TAG, "Trying Reader: " + connectedReader.getHostName());
                                        // An already-connected reader is accepted as it is, and
                                        // success is reported with isFirstConnection false.
                                        if (connectedReader.isConnected()) {
                                            isFirstConnection = false;
                                            Log.w(TAG, "How did we get here?  Connected reader is null but still connected ???");
                                            break;
                                        }
                                        try {
                                            connectedReader.connect();
                                            Log.i(TAG, "Connected with reader: " + connectedReader.getHostName());
                                            isFirstConnection = true;
                                            break;
                                        } catch (Exception e) {
                                            // Try the next reader in the list
                                        }
                                    }
                                }
                                // i reaches the list size only when no break happened. In that
                                // case connectedReader still holds the last device's unconnected
                                // reader, or stays null for an empty list, so onPostExecute
                                // reports "Device is not paired".
                                if (i >= availableRFIDReaderList.size()) {
                                    Log.w(TAG, "Failed to connect to ANY reader ...");
                                }
                            } else if (!connectedReader.isConnected() && !isCancelled()) {
                                Log.i(TAG, "Try connect");
                                connectedReader.connect();
                                isFirstConnection = true;
                            }
                            // Antenna and event setup runs only on a live connection. Any
                            // exception here sets ex, and onPostExecute then disconnects.
                            if (connectedReader != null && connectedReader.isConnected()) {

                                List<Integer> powerIndexValues = new ArrayList<>();
                                for (int i : connectedReader.ReaderCapabilities.getTransmitPowerLevelValues()) {
                                    powerIndexValues.add(i);
                                }
                                // Example: if the levels are [100, 240, 270], powerIndex is 1.
                                // indexOf returns -1 when 240 is not among them.
                                int powerIndex = powerIndexValues.indexOf(DEFAULT_TRANSMIT_POWER);
                                Log.i(TAG, "Setting power to " + powerIndex + ": " + powerIndexValues.indexOf(powerIndex));
                                Antennas.AntennaRfConfig rfConfig = connectedReader.Config.Antennas.getAntennaRfConfig(antenna);
                                rfConfig.setTransmitPowerIndex(powerIndex);
                                rfConfig.setTari(0);
                                connectedReader.Config.Antennas.setAntennaRfConfig(antenna, rfConfig);
                                Log.v(TAG, "Available Antennas: " + Arrays.toString(connectedReader.Config.Antennas.getAvailableAntennas()));

                                // Events is checked for null before the listener is attached.
                                if (connectedReader.Events != null) {
                                    connectedReader.Events.addEventsListener(rfidListener);
                                }

                                // Turns on the event types, so eventReadNotify starts receiving
                                // reads.
                                updateReaderConnection();
                            }
                        }

                    } catch (InvalidUsageException e) {
                        ex = e;
                        Log.e(TAG, "Connect failed due to Invalid Usage!", e);
                        return false;
                    } catch (OperationFailureException e) {
                        ex = e;
                        Log.e(TAG, "Connect failed due to Operation Failure!", e);
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    // Connection state is checked before ex. An unconnected reader always reports
                    // "Device is not paired", even if an exception was recorded.
                    if (connectedReader == null || !connectedReader.isConnected()) {
                        Log.v(TAG, "Has reader? " + (connectedReader != null) + (connectedReader != null ? "    Is connected? " + connectedReader.isConnected() : ""));
                        listener.onFailure("Device is not paired");
                    } else if (ex != null) {
                        try {
                            connectedReader.disconnect();
                        } catch (InvalidUsageException | OperationFailureException e) {
                            Log.e(TAG, "ERROR!!!", e);
                        }
                        // The reader is cleared after a failed setup, so the next connect runs
                        // device discovery again.
                        connectedReader = null;
                        connectedDevice = null;
                        listener.onFailure(ex);
                    } else {
                        // Sets the beeper to QUIET_BEEP. onSuccess gets true only if this task
                        // opened the connection itself.
                        controlSDKBeep(true);
                        listener.onSuccess(isFirstConnection);
                    }
                    // Lets a later connect call start a new task.
                    connectionTask = null;
                }
            };
            connectionTask.execute();
        }
    }

    void disconnect() {
        // Fields are cleared only when disconnect succeeds. Before disconnecting, the beeper goes
        // back to HIGH_BEEP.
        if (!isReaderProvided && connectedReader != null && connectedReader.isConnected()) {
            try {
                controlSDKBeep(false);
                connectedReader.disconnect();
                connectedReader = null;
                connectedDevice = null;
            } catch (InvalidUsageException | OperationFailureException e) {
                Log.e(TAG, "Reader failed to disconnect ...");
            }
        }
    }

    /**
     * cancel(true) stops pending connection, confirm-start and isolate-start tasks from delivering
     * results; a cancelled task runs onCancelled instead of onPostExecute.
     */
    void destroy() {
        if (connectionTask != null) {
            connectionTask.cancel(true);
        }
        if (confirmStartTask != null) {
            confirmStartTask.cancel(true);
        }
        if (isolateStartTask != null) {
            isolateStartTask.cancel(true);
        }
        controlSDKBeep(false);
        this.disconnect();
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs the same teardown when the object is garbage collected.
        this.destroy();
        super.finalize();
    }

    /**
     * true selects QUIET_BEEP while connected; false restores HIGH_BEEP. Failures are logged and
     * not passed on.
     */
    private void controlSDKBeep(boolean value) {
        if (connectedReader != null && connectedReader.Config != null) {
            try {
                if (value) {
                    connectedReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
                } else {
                    connectedReader.Config.setBeeperVolume(BEEPER_VOLUME.HIGH_BEEP);
                }
            } catch (OperationFailureException | InvalidUsageException e) {
                Log.e(TAG, "Failed to set SDK beep", e);
            }
        }
    }

    /**
     * Called after the events listener has been added, both from useReader and from the connection
     * task. A null reader makes it a no-op.
     */
    private void updateReaderConnection() throws OperationFailureException, InvalidUsageException {
        if (connectedReader == null)
            return;
        // Establish Session
        connectedReader.PostConnectReaderUpdate();

        // Update Events
        connectedReader.Events.setReaderDisconnectEvent(true);
        // Turns on the inventory and tag read events that drive eventReadNotify.
        connectedReader.Events.setInventoryStartEvent(true);
        connectedReader.Events.setInventoryStopEvent(true);
        connectedReader.Events.setTagReadEvent(true);
        connectedReader.Events.setScanDataEvent(true);

        // Enable LED blink
        connectedReader.Config.setLedBlinkEnable(true);

        // Read only for the debug log.
        VersionInfo versionInfo = connectedReader.versionInfo();
        Log.d(TAG, "SDK Version: " + versionInfo.getVersion());
    }


    @SuppressLint("StaticFieldLeak")
    private void startConfirmTask(String mask, String tagID, RfidListener listener) {
        // Same single-task guard as connect: a second start while one is pending is dropped, and
        // its listener is never called.
        if (confirmStartTask == null || confirmStartTask.getStatus() == AsyncTask.Status.FINISHED) {
            confirmStartTask = new AsyncTask<Void, Void, Boolean>() {

                Exception ex = null;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // The lock is taken on the background thread and released in onPostExecute. A
                    // confirm stop task running at the same time waits until this start has
                    // delivered its result.
                    confirmLock.lock();
                    boolean isSuccess = true;
                    // If a confirm is already running, nothing is sent, and the listener still
                    // gets onSuccess.
                    if (!isConfirmRunning) {
                        try {
                            // Both the confirm and the isolate start tasks set this profile before
                            // performing.
                            connectedReader.Config.setRFIDProfile("FASTEST_READ");
                            // A null mask selects the perform overload that takes only the tag ID.
                            if (mask != null) {
                                connectedReader.Actions.TagConfirm.perform(tagID, mask);
                            } else {
                                connectedReader.Actions.TagConfirm.perform(tagID);
                            }
                            // Set only after perform returns, so a failed start leaves the flag
                            // false and a later start can retry.
                            isConfirmRunning = true;
                            Log.d(TAG, "Inventory.perform");
                        } catch (InvalidUsageException e) {
                            ex = e;
                            isSuccess = false;
                            Log.e(TAG, "Invalid Usage!!!", e);
                        } catch (OperationFailureException e) {
                            ex = e;
                            isSuccess = false;
                            Log.e(TAG, "Operation Failure!!!", e);
                        }
                    }
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    // The lock is released before the listener is called, so a stop started from
                    // the callback can take it.
                    confirmLock.unlock();
                    if (ex != null) {
                        listener.onFailure(ex);
                    } else {
                        listener.onSuccess(null);
                    }
                    confirmStartTask = null;
                }
            };
            confirmStartTask.execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void stopConfirmTask(RfidListener listener) {
        if (confirmStopTask == null || confirmStopTask.getStatus() == AsyncTask.Status.FINISHED) {
            confirmStopTask = new AsyncTask<Void, Void, Boolean>() {

                Exception ex;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    confirmLock.lock();
                    boolean isSuccess = true;
                    // Only a running confirm is stopped; otherwise the task reports success
                    // without calling the reader.
                    if (isConfirmRunning) {
                        try {
                            connectedReader.Actions.TagConfirm.stop();
                            isConfirmRunning = false;
                            Log.d(TAG, "TagConfirm.stop");
                        } catch (InvalidUsageException e) {
                            ex = e;
                            isSuccess = false;
                            Log.e(TAG, "Invalid Usage!!!", e);
                        } catch (OperationFailureException e) {
                            ex = e;
                            isSuccess = false;
                            Log.e(TAG, "Operation Failure!!!", e);
                        }
                    }
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    // Failure is reported with the recorded exception, or with null if isSuccess
                    // is false without one.
                    confirmLock.unlock();
                    if (ex != null) {
                        listener.onFailure(ex);
                    } else if (isSuccess) {
                        listener.onSuccess(null);
                    } else {
                        listener.onFailure((Exception) null);
                    }
                    confirmStopTask = null;
                }
            };
            confirmStopTask.execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startIsolateTask(Context context, String tagID, RfidListener listener) {
        if (isolateStartTask == null || isolateStartTask.getStatus() == AsyncTask.Status.FINISHED) {
            isolateStartTask = new AsyncTask<Void, Void, Boolean>() {

                private Exception ex;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    isolateLock.lock();
                    boolean isSuccess = true;
                    // Mirrors the confirm start: the flag prevents a second perform, and an
                    // already running isolate reports success.
                    if (!isIsolateRunning) {
                        try {
                            connectedReader.Config.setRFIDProfile("FASTEST_READ");
                            connectedReader.Actions.TagIsolate.perform(context, tagID);
                            isIsolateRunning = true;
                            Log.d(TAG, "TagIsolate.perform");
                        } catch (InvalidUsageException | OperationFailureException e) {
                            ex = e;
                            isSuccess = false;
                        }
                    }
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    // The lock is released before the profile query and the callbacks run on this
                    // thread.
                    isolateLock.unlock();
                    try {
                        // Reads the profile back for the log only. A failure here is logged and
                        // does not change the result passed to the listener.
                        Log.i(TAG, "Set RFID Profile to \"" + connectedReader.Config.getRFIDProfile() + "\"");
                    } catch (OperationFailureException | InvalidUsageException e) {
                        Log.w(TAG, "ERR:", e);
                    }

                    if (ex != null) {
                        listener.onFailure(ex);
                    } else {
                        listener.onSuccess(null);
                    }
                    isolateStartTask = null;
                }
            };
            isolateStartTask.execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void stopIsolateTask(RfidListener listener) {
        if (isolateStopTask == null || isolateStopTask.getStatus() == AsyncTask.Status.FINISHED) {
            isolateStopTask = new AsyncTask<Void, Void, Boolean>() {

                Exception ex;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    isolateLock.lock();
                    boolean isSuccess = true;
                    // Only stops a running isolate and clears the flag after a successful stop, so
                    // after a failure stop can be retried.
                    if (isIsolateRunning) {
                        try {
                            connectedReader.Actions.TagIsolate.stop();
                            isIsolateRunning = false;
                            Log.d(TAG, "TagIsolate.stop");
                        } catch (InvalidUsageException e) {
                            ex = e;
                            isSuccess = false;
                            Log.e(TAG, "Invalid Usage!!!", e);
                        } catch (OperationFailureException e) {
                            ex = e;
                            isSuccess = false;
                            Log.e(TAG, "Operation Failure!!!", e);
                        }
                    }
                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    // Same result mapping as the confirm stop task: the exception if one was
                    // recorded, otherwise success or a null failure based on isSuccess.
                    isolateLock.unlock();
                    if (ex != null) {
                        listener.onFailure(ex);
                    } else if (isSuccess) {
                        listener.onSuccess(null);
                    } else {
                        listener.onFailure((Exception) null);
                    }
                    isolateStopTask = null;
                }
            };
            isolateStopTask.execute();
        }
    }

}
