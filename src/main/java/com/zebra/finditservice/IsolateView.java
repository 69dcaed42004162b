/*
 * Custom Android layout that steers a user toward one RFID tag: it takes a FindItViewModel from
 * its context's ViewModelStore, connects the reader on attach, and asks the view model to isolate
 * a target EPC. Each TagIsolateInfo from the isolate observer is stored by the inner
 * IsolateProcessor under a lock. A HandlerThread samples it every 250 ms and posts radar image,
 * status label, beep, vibration and arrow rotation updates to the UI thread. currentTarget makes a
 * repeated start of the same EPC return early and makes a new target stop the old one first.
 * Failed connect(), start and stop requests are resent while the view stays attached.
 */
package com.zebra.finditservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.TagIsolateInfo;

public class IsolateView extends ConstraintLayout {
    private final static String TAG = IsolateView.class.getSimpleName();
    /**
     * Fetched from the context's ViewModelStore, so views in the same store share one instance and
     * its reader.
     */
    private FindItViewModel viewModel;
    /**
     * The same observer is handed to every startIsolate and stopIsolate request on the view model;
     * it only stores data, and drawing happens on the processor's tick.
     */
    private Observer<TagIsolateInfo> isolateObserver;
    private IsolateProcessor isolateProcessor;

    /**
     * Set from the XML attribute target_epc and read only by the no-argument startIsolate(); stays
     * null when the attribute is absent or the view is built in code.
     */
    private String targetEpc = null;
    /**
     * EPC of the latest start request, or null once stopped; assigned as soon as the request is
     * issued, before the reader answers.
     */
    private String currentTarget;

    // Constructors:
    public IsolateView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public IsolateView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
        init(context);
    }

    public IsolateView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttributes(context, attrs);
        init(context);
    }

    private void getAttributes(Context context, AttributeSet attrs) {
        // try-with-resources recycles the TypedArray on exit.
        try (TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FindItView)) {
            targetEpc = typedArray.getString(R.styleable.FindItView_target_epc);
        }
    }


    private void init(Context context) {
        this.isolateObserver = new Observer<TagIsolateInfo>() {
            @Override
            public void onChanged(TagIsolateInfo tagInfo) {
                // Null updates are skipped here; only reset() writes null into the processor.
                if (tagInfo != null) {
                    isolateProcessor.updateIsolateData(tagInfo);
                    Log.v(TAG, String.format("Data %s  Dir: %.3f, %.3f | Not: %.2f", tagInfo.getTagData().getTagID(), tagInfo.getPitchDirection(), tagInfo.getYawDirection(), tagInfo.getNotation()));
                }
            }
        };

        this.currentTarget = null;
        // Built before the layout is inflated; nothing ticks until its start() runs.
        this.isolateProcessor = new IsolateProcessor(context);
        // Attaches the isolate_view layout as children of this view, which is where update() finds
        // the radar image and the status label.
        LayoutInflater.from(context).inflate(R.layout.isolate_view, this, true);

        // Only an owner of a ViewModelStore, such as an activity, can supply the view model; any
        // other context makes construction throw.
        if (context instanceof ViewModelStoreOwner) {
            this.viewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(FindItViewModel.class);
            // init(context) runs for each view constructed, even when the view model is shared
            // with other views.
            this.viewModel.init(context);
        } else {
            throw new IllegalStateException("Context must be a LifecycleOwner");
        }
    }

    public void useRfidReader(RFIDReader reader) {
        viewModel.useReader(reader);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Connecting starts on each attach; connect() returns at once when the reader is already
        // connected.
        connect();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d(TAG, "Window Detach");
        // With no connection nothing is stopped, and currentTarget keeps its value.
        if (viewModel.isRfidConnected()) {
            stopIsolate();
        }
        super.onDetachedFromWindow();
    }

    /**
     * An API Method for the user to simply connect to the rfid reader
     * Recursive, with no error reporting
     */
    public void connect() {
        // The listener passes itself back to connect() on failure, so the attempt repeats, with no
        // delay in this class, until it succeeds or the view is detached; success needs no action.
        if (!viewModel.isRfidConnected()) {
            viewModel.connect(new RfidListener() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onFailure(Exception e) {
                    if (isAttachedToWindow()) {
                        // Loop to retry
                        viewModel.connect(this);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (isAttachedToWindow()) {
                        // Loop to retry
                        viewModel.connect(this);
                    }
                }
            });
        }
    }

    /**
     * API to connect rfid reader
     *
     * @param listener listen for result
     */
    public void connect(RfidListener listener) {
        // Unlike connect(), there is no retry, and when already connected the listener is never
        // called.
        if (!viewModel.isRfidConnected()) {
            viewModel.connect(listener);
        }
    }

    /**
     * API to start the isolate process with the internal epc
     */
    public void startIsolate() {
        // Only a target set through the XML attribute is used; without one this throws.
        if (this.targetEpc == null)
            throw new IllegalStateException("No target epc specified");
        startIsolate(targetEpc);
    }

    /**
     * API method to start isolate
     * @param targetEpc - the epc of the target seeking
     */
    public void startIsolate(String targetEpc) {
        // Repeating the current target returns early, even if its earlier start has not yet
        // succeeded; a null argument is not rejected here.
        if (this.currentTarget != null && this.currentTarget.equals(targetEpc))
            return;

        // Create parameters
        final RfidListener isolateStartListener = new RfidListener() {
            @Override
            public void onSuccess(Object object) {
                Log.d(TAG, "Isolate Started");
                // Start the UI Update Thread
                isolateProcessor.start();
            }

            @Override
            public void onFailure(Exception e) {
                if (isAttachedToWindow()) {
                    viewModel.startIsolate(getContext(), targetEpc, this, isolateObserver);
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                if (isAttachedToWindow()) {
                    viewModel.startIsolate(getContext(), targetEpc, this, isolateObserver);
                }
            }
        };

        Log.v(TAG, "Try start isolate");
        // If not currently isolating, just start it
        if (this.currentTarget == null) {
            viewModel.startIsolate(getContext(), targetEpc, isolateStartListener, isolateObserver);
        }

        // Otherwise, stop the previous target
        else {
            // Busy case: the old target is stopped first, and the new start is sent only from the
            // stop's success callback.
            viewModel.stopIsolate(new RfidListener() {
                @Override
                public void onSuccess(Object object) {
                    // Clears the old tag's data and redraws the gray circle so the previous
                    // target's direction is not shown for the new one.
                    isolateProcessor.reset();
                    viewModel.startIsolate(getContext(), targetEpc, isolateStartListener, isolateObserver);
                }

                @Override
                public void onFailure(Exception e) {

                    if (isAttachedToWindow()) {
                        // A failed stop is retried with this same listener, so the new start waits
                        // until a stop succeeds.
                        viewModel.stopIsolate(this, isolateObserver);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (isAttachedToWindow()) {
                        viewModel.stopIsolate(this, isolateObserver);
                    }
                }
            }, isolateObserver);
        }
        // Set right away, so a second call for the same EPC while this one is pending returns
        // early.
        this.currentTarget = targetEpc;
    }

    /**
     * On success the UI ticking is paused. Failures retry the stop while attached. The target is
     * cleared at once, so a later start of the same EPC isolates it again.
     */
    public void stopIsolate() {
        this.currentTarget = null;
        RfidListener isolateStopListener = new RfidListener() {
            @Override
            public void onSuccess(Object object) {
                // Stop the UI Update Thread
                isolateProcessor.pause();
            }

            @Override
            public void onFailure(Exception e) {

                if (isAttachedToWindow()) {
                    viewModel.stopIsolate(this, isolateObserver);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isAttachedToWindow()) {
                    viewModel.stopIsolate(this, isolateObserver);
                }
            }
        };

        viewModel.stopIsolate(isolateStopListener, isolateObserver);
    }

    /**
     * Inner class that uses the outer view's findViewById, post and isAttachedToWindow. Data
     * arrives on the observer's thread, is sampled on its own HandlerThread and drawn on the UI
     * thread.
     */
    private class IsolateProcessor {
        /**
         * Tick period in ms; the arrow animation runs 200 ms so it ends before the next tick
         * starts another.
         */
        private final static long UI_UPDATE_INTERVAL = 250;
        private static final long ARROW_ANIMATION_DURATION = UI_UPDATE_INTERVAL - 50;
        /**
         * Notation bands: 0 or less is NOT_DETECTED, below 65 DETECTED, 65 to under 80 CLOSE, 80
         * and above FOUND.
         */
        private final static float CLOSE_THRESHOLD_DEFAULT = 65;
        private final static float FOUND_THRESHOLD_DEFAULT = 80;

        /**
         * Guards tagInfo, which updateIsolateData writes and doUIUpdate reads on different
         * threads.
         */
        private final Object dataLock = new Object();
        private TagIsolateInfo tagInfo = null;
        /**
         * Starts at NOT_DETECTED, so a first tick with no signal counts as no change and gives no
         * beep or label update.
         */
        private TagLocationResult.Results lastResult = TagLocationResult.Results.NOT_DETECTED;
        private HandlerThread thread;
        private Handler handler;

        BeepController beepController;
        VibrationController vibrationController;


        public IsolateProcessor(Context context) {
            beepController = new BeepController(context);
            vibrationController = new VibrationController(context);
        }

        public void start() {
            Log.d(TAG, "Start processor");
            // Does nothing while a thread exists; after pause() has dropped it, a new thread and
            // handler are made and ticking restarts after one interval.
            if (this.thread == null) {
                this.thread = new HandlerThread("UI Update Thread");
                this.thread.start();
                this.handler = new Handler(this.thread.getLooper());

                // Start the UI Update Runnable
                handler.postDelayed(UI_UPDATE_RUNNABLE, UI_UPDATE_INTERVAL);
            }
        }

        /**
         * Quitting ends the thread (an interrupt leaves a HandlerThread's looper running), and
         * dropping its reference lets a later start() create a fresh thread and reschedule.
         */
        public void pause() {
            if (handler != null) {
                handler.removeCallbacks(UI_UPDATE_RUNNABLE);
            }

            if (thread != null && !thread.isInterrupted()) {
                thread.quit();
                thread = null;
            }
            // Also silences any pattern left running by performVibration.
            vibrationController.stopVibrating();
        }

        void updateIsolateData(TagIsolateInfo info) {
            synchronized (this.dataLock) {
                this.tagInfo = info;
            }
        }

        private String getText(TagLocationResult.Results state) {
            String stateResult;

            switch (state) {
                case NOT_DETECTED:
                case DETECTED:
                    stateResult = "Far";
                    break;
                case CLOSE:
                    stateResult = "Close";
                    break;
                case FOUND:
                    stateResult = "Found";
                    break;
                default:
                    stateResult = "UNKNOWN_STATE";
            }
            return stateResult;
        }

        /**
         * Wedge drawables are used when a direction is known, and getRadarCircle's when the yaw is
         * NaN.
         */
        private int getRadarWedge(TagLocationResult.Results state) {
            switch (state) {
                case NOT_DETECTED:
                    return R.drawable.cone_gray;
                case DETECTED:
                    return R.drawable.cone_red;
                case CLOSE:
                    return R.drawable.cone_blue;
                case FOUND:
                    return R.drawable.cone_green;
                default:
                    return -1;
            }
        }

        private int getRadarCircle(TagLocationResult.Results state) {
            switch (state) {
                case NOT_DETECTED:
                    return R.drawable.radar_circle_gray;
                case DETECTED:
                    return R.drawable.radar_circle_red;
                case CLOSE:
                    return R.drawable.radar_circle_blue;
                case FOUND:
                    return R.drawable.radar_circle_green;
                default:
                    return -1;
            }
        }

        /**
         * Asks for a beep in every state but NOT_DETECTED: DETECTED plays BEEP_FOUND, CLOSE plays
         * BEEP_CLOSE and FOUND plays BEEP_ISOLATED.
         */
        private void performBeep(TagLocationResult.Results state) {
            BeepController.BeepTypes beep = null;
            switch (state) {
                case NOT_DETECTED:
                    break;
                case DETECTED:
                    beep = BeepController.BeepTypes.BEEP_FOUND;
                    break;
                case CLOSE:
                    beep = BeepController.BeepTypes.BEEP_CLOSE;
                    break;
                case FOUND:
                    beep = BeepController.BeepTypes.BEEP_ISOLATED;
                    break;
                default:
                    Log.w(TAG, "Got a bad state!");
            }
            if (beep != null)
                beepController.beep(beep, false);
        }

        /**
         * DETECTED and CLOSE share the CLOSE pattern. VibrationController ignores a repeat of the
         * running type, so the calls on every fourth cycle keep one pattern going rather than
         * restarting it.
         */
        private void performVibration(TagLocationResult.Results state) {
            switch (state) {
                case DETECTED:
                case CLOSE:
                    vibrationController.vibrate("CLOSE");
                    break;
                case FOUND:
                    vibrationController.vibrate("FOUND");
                    break;
                default:
                    vibrationController.stopVibrating();
            }
        }

        /**
         * Example: 70 is above 0 and not below 65 but below 80, so CLOSE.
         */
        private TagLocationResult.Results getResultFromNotation(float notation) {
            if (notation <= 0)
                return TagLocationResult.Results.NOT_DETECTED;
            else if (notation < CLOSE_THRESHOLD_DEFAULT)
                return TagLocationResult.Results.DETECTED;
            else if (notation < FOUND_THRESHOLD_DEFAULT)
                return TagLocationResult.Results.CLOSE;
            else return TagLocationResult.Results.FOUND;
        }


        /**
         * Reposts itself after each run. The cycle counter belongs to this one runnable and keeps
         * counting across pause and start, so the even/odd phase carries over.
         */
        private final Runnable UI_UPDATE_RUNNABLE = new Runnable() {
            private long cycle = 0;
            @Override
            public void run() {
                doUIUpdate(cycle++);
                handler.postDelayed(this, UI_UPDATE_INTERVAL);
            }
        };

        @SuppressLint({"ResourceAsColor", "DefaultLocale", "NotifyDataSetChanged"})
        private synchronized void doUIUpdate(long cycle) {
            // While detached, the runnable keeps scheduling ticks, but they draw nothing.
            if (!isAttachedToWindow())
                return;

            float yawRotation;
            float pitchRotation;
            float notation = 0;

            synchronized (dataLock) {
                // Before the first data arrives, or after reset(), nothing is drawn this tick.
                if (tagInfo == null) {
                    Log.w(TAG, "Taginfo is null?");
                    return;
                }
                yawRotation = tagInfo.getYawDirection();
                pitchRotation = tagInfo.getPitchDirection();
                Log.d(TAG, String.format("Yaw rotation: %.3f | Pitch rotation: %.3f", yawRotation, pitchRotation));

                // Notation is sampled on even cycles only. Odd cycles pass 0, which update()
                // ignores, so the state changes at most every 500 ms while the arrow turns every
                // 250 ms.
                if (cycle % 2 == 0) {
                    notation = tagInfo.getNotation();
                    Log.i(TAG, String.format("Not: %.3f | Dir: %.3f", notation, yawRotation));
                }
            }

            // A final copy is needed for the lambda to capture.
            float finalNotation = notation;
            // Views may only be touched on the UI thread, so the drawing is posted there.
            post(() -> {
                update(cycle, yawRotation, pitchRotation, finalNotation);
            });
        }

        /**
         * Does nothing before start() has run once, as nothing has been drawn. It stops ticking,
         * then on the UI thread clears the data and draws the gray circle. That draw uses cycle 0,
         * NaN angle and notation 0, so state becomes NOT_DETECTED and vibration stops. Ticking
         * resumes 250 ms later.
         */
        private synchronized void reset() {
            if (!isAttachedToWindow() || handler == null)
                return;

            handler.removeCallbacks(UI_UPDATE_RUNNABLE);
            post(() -> {
                updateIsolateData(null);

                float angle = Float.NaN;
                update(0, angle, angle, 0);
                handler.postDelayed(UI_UPDATE_RUNNABLE, UI_UPDATE_INTERVAL);
            });
        }

        private void update(long cycle, float yawRotation, float pitchRotation, float notation) {
            // The radar image is both the state indicator and the rotating direction arrow.
            ImageView image = findViewById(R.id.radar);

            // State, image and feedback change on even cycles only, matching the cycles that carry
            // a notation.
            if (cycle % 2 == 0) {
                TagLocationResult.Results result = getResultFromNotation(notation);

                if (Float.isNaN(yawRotation)) {
                    image.setImageResource(getRadarCircle(result));
                } else {
                    image.setImageResource(getRadarWedge(result));
                    Log.i(TAG, "Update wedge direction image");
                }

                // A change of state beeps, vibrates and rewrites the label once; the label is not
                // touched otherwise.
                if (result != lastResult) {
                    // There is a change in state
                    Log.v(TAG, "Results:  " + lastResult + " --> " + result + "   " + System.currentTimeMillis());
                    // Obj newer, so update state
                    lastResult = result;

                    performBeep(result);
                    performVibration(result);

                    // Update status label
                    String statusText = getText(result);
                    ((TextView) findViewById(R.id.detection_status))
                            .setText(statusText);

                } else if (cycle % 4 == 0) {
                    // An unchanged state repeats its beep and vibration every fourth cycle, about
                    // once a second.
                    performBeep(result);
                    performVibration(result);
                    Log.i(TAG, "No wedge direction update : equivalent");
                }
            }

            // Yaw is in radians. The turn, taken modulo 360 as the rotation adds up over turns, is
            // wrapped into [-180, 180] so the arrow takes the short way. Example: at 170° with a
            // target of -170°, delta -340 becomes +20.
            if (!Float.isNaN(yawRotation)) {
                // Each turn is relative to the image's rotation as read at this moment.
                float currentAngle = (float) Math.toDegrees(yawRotation);

                float adjustedRotation;
                float deltaRot = (currentAngle - image.getRotation()) % 360;
                if (deltaRot < -180) {
                    // Want to move forward across 360 to travel less
                    adjustedRotation = 360 + deltaRot;
                } else if (deltaRot > 180) {
                    adjustedRotation = deltaRot - 360;
                } else {
                    adjustedRotation = deltaRot;
                }
                image.setVisibility(View.VISIBLE);
                image.animate()
                        .rotationBy(adjustedRotation)
                        .setDuration(ARROW_ANIMATION_DURATION)
                        .start();

                Log.v(TAG, String.format("Animated arrow direction to %.3f", yawRotation));
            }
        }
    }
}
