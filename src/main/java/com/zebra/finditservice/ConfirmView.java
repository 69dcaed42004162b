/*
 * A layout view that runs a tag-confirm session through the FindItViewModel shared by its
 * ViewModelStoreOwner context. Attaching connects the reader, retrying while attached, and starts
 * a pulsing circle. startConfirm hands the view model an observer that queues each TagData into
 * ConfirmProcessor. Five pool threads drain that queue into per-EPC TagLocationStats. A separate
 * HandlerThread reads those stats every 250 ms to beep, vibrate and post counter and color changes
 * to the main thread. getConfirmedTags returns the seen EPCs ordered by average RSSI.
 */
package com.zebra.finditservice;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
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
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.TagData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

public class ConfirmView extends ConstraintLayout {

    private static final String TAG = ConfirmView.class.getSimpleName();

    /**
     * Default target when no target_epc attribute is set; getAttributes and startConfirm(String)
     * compare against it and EMPTY_MASK to choose the mask.
     */
    private static final String EMPTY_TARGET_EPC = "000000000000000000000000";

    private static final String EMPTY_MASK = "000000000000000000000000";
    private String targetEpc;
    /**
     * May be null when an EPC attribute is given without a mask attribute.
     */
    private String targetMask;
    /**
     * Length in milliseconds of one pulse of the white circle.
     */
    private static final long ANIMATION_DURATION = 1000;

    private FindItViewModel viewModel;
    private ImageView whiteCircle;
    private AnimatorSet circleAnimatorSet;

    private ConfirmProcessor confirmProcessor;
    private Observer<TagData[]> confirmObserver;


    public ConfirmView(@NonNull Context context) {
        super(context);
        targetEpc = EMPTY_TARGET_EPC;
        targetMask = EMPTY_MASK;
        init(context);
    }

    public ConfirmView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
        init(context);
    }

    public ConfirmView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(context, attrs);
        init(context);
    }

    /**
     * Mask rules: mask attribute set means it is used as given; no mask but an EPC attribute gives
     * null; neither attribute gives EMPTY_MASK. The TypedArray is recycled once both strings are
     * read.
     */
    private void getAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FindItView);
        String possibleEpc = a.getString(R.styleable.FindItView_target_epc);
        String possibleMask = a.getString(R.styleable.FindItView_target_mask);

        if (possibleEpc != null) {
            targetEpc = possibleEpc;
        } else {
            targetEpc = EMPTY_TARGET_EPC;
        }
        if (possibleMask != null) {
            targetMask = possibleMask;
        } else if (targetEpc.equals(EMPTY_TARGET_EPC)) {
            targetMask = EMPTY_MASK;
        } else {
            targetMask = null;
        }
        a.recycle();
    }

    /**
     * Throws if the context is not a ViewModelStoreOwner. Through ViewModelProvider, every view
     * built on the same owner shares one FindItViewModel instance.
     */
    private void init(Context context) {
        // A null batch and null entries in a batch are skipped. If the wait in offer is
        // interrupted, only that tag is dropped and the rest of the batch is still queued.
        confirmObserver = new Observer<TagData[]>() {
            @Override
            public void onChanged(TagData[] tagDatas) {
                if (tagDatas == null) return;
                for (TagData tag : tagDatas) {
                    if (tag == null) continue;
                    try {
                        confirmProcessor.offer(tag);
                    } catch (InterruptedException e) {
                        /**/
                    }
                }
            }
        };
        // The observer reads confirmProcessor only when it is called, so creating the processor
        // after the observer is fine.
        confirmProcessor = new ConfirmProcessor(context);
        LayoutInflater.from(context).inflate(R.layout.confirm_view, this, true);
        if (context instanceof ViewModelStoreOwner) {
            viewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(FindItViewModel.class);
            viewModel.init(context);
        } else {
            throw new IllegalStateException("Context must be a LifecycleOwner");
        }
    }

    public void useRfidReader(RFIDReader rfidReader) {
        viewModel.useReader(rfidReader);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each constructor already calls init, so this runs only if viewModel is still unset.
        if (viewModel == null) {
            init(getContext());
        }
        if (!viewModel.isRfidConnected()) {
            // On failure the listener passes itself back to connect, retrying with no delay or
            // limit for as long as the view stays attached.
            viewModel.connect(new RfidListener() {
                @Override
                public void onSuccess(Object object) {
                    // Preconnect was successful so nothing happens here
                }

                @Override
                public void onFailure(Exception exception) {
                    if (isAttachedToWindow())
                        viewModel.connect(this);
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (isAttachedToWindow())
                        viewModel.connect(this);
                }
            });
        }
        // A new AnimatorSet is built on every attach; onDetachedFromWindow cancels the one from
        // the latest attach.
        whiteCircle = findViewById(R.id.white_stroke_circle);
        startCircleAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d(TAG, "Window Detach");
        // Stopping is only attempted while connected. On success it pauses the processor and stops
        // vibration. The pulse is cancelled, as an infinite animator runs on after a detach.
        circleAnimatorSet.cancel();
        if (viewModel.isRfidConnected()) {
            stopConfirm();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Uses the EPC and mask chosen from the XML attributes, which may both be the defaults.
     */
    public void startConfirm() {
        startConfirm(targetEpc, targetMask);
    }

    /**
     * A null or EMPTY_MASK mask is sent as null, so only a real mask from the attributes is passed
     * along with the given EPC.
     */
    public void startConfirm(String epc) {
        if (targetMask == null || targetMask.equals(EMPTY_MASK)) {
            startConfirm(epc, null);
        } else {
            startConfirm(epc, targetMask);
        }
    }

    /**
     * The view model takes the mask before the EPC. The processor starts only on success; any
     * failure resends the same request while the view stays attached.
     */
    public void startConfirm(String epc, String mask) {
        RfidListener confirmStartListener = new RfidListener() {
            @Override
            public void onSuccess(Object object) {
                Log.d(TAG, "Confirm Started");
                confirmProcessor.start();
            }

            @Override
            public void onFailure(Exception exception) {
                if (isAttachedToWindow())
                    viewModel.startConfirm(mask, epc, this, confirmObserver);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isAttachedToWindow())
                    viewModel.startConfirm(mask, epc, this, confirmObserver);
            }
        };
        viewModel.startConfirm(mask, epc, confirmStartListener, confirmObserver);
    }

    /**
     * The processor is paused only once the view model reports success; failures retry while
     * attached.
     */
    public void stopConfirm() {
        RfidListener confirmStopListener = new RfidListener() {
            @Override
            public void onSuccess(Object object) {
                confirmProcessor.pause();
            }

            @Override
            public void onFailure(Exception exception) {
                if (isAttachedToWindow())
                    viewModel.stopConfirm(this, confirmObserver);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (isAttachedToWindow())
                    viewModel.stopConfirm(this, confirmObserver);
            }
        };
        viewModel.stopConfirm(confirmStopListener, confirmObserver);
    }

    /**
     * Each second the circle grows from 1x to 7x scale while fading from opaque to clear, then
     * snaps back and repeats without end.
     */
    private void startCircleAnimation() {

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(whiteCircle, "scaleX", 1.0f, 7.0f);
        scaleXAnimator.setDuration(ANIMATION_DURATION);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(whiteCircle, "scaleY", 1.0f, 7.0f);
        scaleYAnimator.setDuration(ANIMATION_DURATION);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(whiteCircle, "alpha", 1.0f, 0.0f);
        alphaAnimator.setDuration(ANIMATION_DURATION);
        alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);

        circleAnimatorSet = new AnimatorSet();
        circleAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);

        whiteCircle.setVisibility(View.VISIBLE);
        circleAnimatorSet.start();
    }

    /**
     * Returns a new list on each call, built from the stats collected since this view was created.
     */
    public ArrayList<String> getConfirmedTags() {
        return confirmProcessor.getConfirmedTags();
    }

    /**
     * Producer-consumer stage. offer fills an unbounded queue from the observer, pool threads
     * build per-EPC stats, and a HandlerThread turns the stats into sound, vibration and UI
     * updates.
     */
    private class ConfirmProcessor {
        private static final int N_THREADS = 5;
        private final BlockingQueue<TagData> tagDataQueue;
        private final ExecutorService threadPool;
        private final List<Future<?>> futures;

        private final BeepController beepController;
        private final VibrationController vibrationController;
        /**
         * Volatile because it is written by start and pause and read by every pool thread's loop.
         */
        private volatile boolean run;

        /**
         * The 1 s poll timeout makes each worker re-check run at least once a second. An interrupt
         * from pause is logged, and the loop then sees run false and exits.
         */
        private final Runnable TAG_PROCESSOR = new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Launch processor loop");
                while (run) {
                    try {
                        TagData item = tagDataQueue.poll(1000, TimeUnit.MILLISECONDS);
                        if (item != null) {
                            handleItem(item);
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Processor loop interrupted");
                    }
                }
                Log.w(TAG, "End processor loop");
            }
        };

        /**
         * Concurrent because up to five workers insert and update entries at once. Entries are
         * never removed, so counts grow across pauses.
         */
        private final ConcurrentHashMap<String, TagLocationStats> tagStatsMap;
        /**
         * Set on each fresh start and cleared after the first main-thread update, so the color
         * change plays once per start.
         */
        private boolean firstTagUpdate;

        public ConfirmProcessor(Context context) {
            this.beepController = new BeepController(context);
            this.vibrationController = new VibrationController(context);
            tagDataQueue = new LinkedBlockingQueue<>();
            threadPool = Executors.newFixedThreadPool(N_THREADS);
            futures = new ArrayList<>();
            run = false;
            tagStatsMap = new ConcurrentHashMap<>();
            firstTagUpdate = true;
        }

        private HandlerThread uiThread;
        private Handler uiHandler;
        private final static long UI_UPDATE_INTERVAL = 250;
        /**
         * cycle lives in this field-held runnable, so it keeps counting across pause and start,
         * and the every-fourth-cycle phase carries over.
         */
        private final Runnable UI_UPDATE_RUNNABLE = new Runnable() {
            private long cycle = 0;

            @Override
            public void run() {
                doUIUpdate(cycle++);
                if (uiHandler != null) {
                    uiHandler.postDelayed(this, UI_UPDATE_INTERVAL);
                }
            }
        };

        /**
         * Safe to call again while running: the run flag stops a second set of workers, and the
         * uiThread check stops a second update thread.
         */
        public void start() {

            Log.i(TAG, "TRY START");
            if (!run) {
                run = true;
                Log.d(TAG, "Start threads");
                for (int i = 0; i < N_THREADS; i++) {
                    Future<?> future = threadPool.submit(TAG_PROCESSOR);
                    futures.add(future);
                }
            }

            //start UI
            Log.d(TAG, "Start processor");
            if (uiThread == null) {
                firstTagUpdate = true;
                uiThread = new HandlerThread("UI Update Thread");
                uiThread.start();
                uiHandler = new Handler(uiThread.getLooper());
                uiHandler.postDelayed(UI_UPDATE_RUNNABLE, UI_UPDATE_INTERVAL);
            }
        }

        public void pause() {
            run = false;
            Log.d(TAG, "Try ended threads");
            // cancel(true) interrupts workers blocked in poll so they notice run is false without
            // waiting out the timeout.
            for (Future<?> f : futures) {
                f.cancel(true);
            }
            futures.clear();
            Log.d(TAG, "Ended threads");

            // Removing the callback stops the self-reposting UI update loop, and quitting ends its
            // thread (an interrupt leaves a HandlerThread's looper running).
            if (uiHandler != null)
                uiHandler.removeCallbacks(UI_UPDATE_RUNNABLE);
            if (uiThread != null && !uiThread.isInterrupted()) {
                uiThread.quit();
                uiThread = null;
            }
            vibrationController.stopVibrating();
        }

        /**
         * The pool is shut down only here, when the processor is garbage-collected; pause leaves
         * its threads alive and idle.
         */
        @Override
        protected void finalize() throws Throwable {
            if (threadPool != null) {
                threadPool.shutdownNow();
            }
            super.finalize();
        }

        /**
         * The queue has no capacity bound, so in practice this returns at once; the timeout only
         * matters if the queue were bounded.
         */
        boolean offer(TagData item) throws InterruptedException {
            return tagDataQueue.offer(item, 1000, TimeUnit.MILLISECONDS);
        }

        /**
         * Tags with a null EPC are dropped. putIfAbsent keeps a single stats object when two
         * workers see a new EPC at once, and get cannot return null afterwards because entries are
         * never removed.
         */
        private void handleItem(TagData tag) {
            String epc = tag.getTagID();
            if (epc == null) return;
            if (!tagStatsMap.containsKey(epc)) {
                tagStatsMap.putIfAbsent(epc, new TagLocationStats(epc));
            }
            tagStatsMap.get(epc).addNewRecord(tag.getPeakRSSI());
        }

        @SuppressLint({"ResourceAsColor", "DefaultLocale", "NotifyDataSetChanged"})
        public void doUIUpdate(long cycle) {
            if (!isAttachedToWindow()) {
                return;
            }
            int readRate = 0;
            for (TagLocationStats result : tagStatsMap.values()) {
                readRate += result.getResult().getReadRate();
            }
            if ((cycle % 4) == 0) {
                if (readRate != 0) {
                    beepController.beep(BeepController.BeepTypes.BEEP_FOUND, true);
                    vibrationController.vibrate("CLOSE");
                } else {
                    vibrationController.stopVibrating();
                }
            }
            // View changes are posted to the main thread because views may only be touched there.
            // Nothing changes until at least one tag has been seen.
            post(() -> {
                if (!isAttachedToWindow() || tagStatsMap.isEmpty()) {
                    return;
                }
                Log.v(TAG, "Stat map size " + tagStatsMap.size());
                findViewById(R.id.tag_counter).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.number_text)).setText(String.valueOf(tagStatsMap.size()));
                ((TextView) findViewById(R.id.label_confirm)).setText(R.string.items_found);
                findViewById(R.id.sub_label_confirm).setVisibility(View.INVISIBLE);

                // The three circles fade together from startColor to endColor over 300 ms, and the
                // innermost circle gets a green_dark filter.
                if (firstTagUpdate) {
                    // Change the color
                    Log.v(TAG, "Change the color!");
                    GradientDrawable megaDrawable = (GradientDrawable) ((ImageView) findViewById(R.id.mega_circle)).getDrawable();
                    GradientDrawable outerDrawable = (GradientDrawable) ((ImageView) findViewById(R.id.outer_circle)).getDrawable();
                    GradientDrawable innerDrawable = (GradientDrawable) ((ImageView) findViewById(R.id.inner_circle)).getDrawable();

                    int startColor = 0xff0073e6;
                    int endColor = 0xff00864f;

                    ValueAnimator colorAnimationMega = ValueAnimator.ofArgb(startColor, endColor);
                    colorAnimationMega.setDuration(300); // Animation duration

                    colorAnimationMega.addUpdateListener(animator -> {
                        int animatedValue = (int) animator.getAnimatedValue();
                        megaDrawable.setColor(animatedValue);
                    });

                    ValueAnimator colorAnimationOuter = ValueAnimator.ofArgb(startColor, endColor);
                    colorAnimationOuter.setDuration(300); // Animation duration

                    colorAnimationOuter.addUpdateListener(animator -> {
                        int animatedValue = (int) animator.getAnimatedValue();
                        outerDrawable.setColor(animatedValue);
                    });

                    ValueAnimator colorAnimationInner = ValueAnimator.ofArgb(startColor, endColor);
                    colorAnimationInner.setDuration(300); // Animation duration

                    colorAnimationInner.addUpdateListener(animator -> {
                        int animatedValue = (int) animator.getAnimatedValue();
                        innerDrawable.setColor(animatedValue);
                    });

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(colorAnimationMega, colorAnimationOuter, colorAnimationInner);
                    animatorSet.start();
                    ImageView blueInnermostCircle = findViewById(R.id.blue_circle_with_stroke);
                    blueInnermostCircle.setColorFilter(ContextCompat.getColor(getContext(), R.color.green_dark));
                }

                // Cleared even when the block above was skipped, so later updates only refresh the
                // count and labels.
                firstTagUpdate = false;
            });
        }

        private ArrayList<String> sortTagMapByRssi() {
            // Entries are copied into a list because the map itself cannot be sorted. Each key
            // calls getResult, so the order reflects stats at the time of the call.
            List<Map.Entry<String, TagLocationStats>> tagList = new ArrayList<>(tagStatsMap.entrySet());
            tagList.sort(Comparator.comparingInt(new ToIntFunction<Map.Entry<String, TagLocationStats>>() {
                @Override
                public int applyAsInt(Map.Entry<String, TagLocationStats> entry) {
                    int rssiAvg = entry.getValue().getResult().getRssiAverage();
                    // Averages are negative dBm and sort strongest first. An average of 0 (no read
                    // in the last second) goes last. For example, averages -45, -60 and 0 give keys
                    // 45, 60 and Integer.MAX_VALUE, so the order is -45, -60, 0.
                    return (rssiAvg != 0) ? -rssiAvg : Integer.MAX_VALUE;
                }
            }));
            // Logs the negated averages, so a -45 dBm average prints as 45.
            tagList.forEach(entry -> Log.v(TAG, entry.getKey() + ": " + -entry.getValue().getResult().getRssiAverage()));
            ArrayList<String> list = new ArrayList<>();
            tagList.forEach(entry -> list.add(entry.getKey()));
            Log.d(TAG, "Sorted Tag List: " + list);
            return list;
        }

        /**
         * Synchronized on the processor, so concurrent callers build their sorted lists one at a
         * time.
         */
        public synchronized ArrayList<String> getConfirmedTags() {
            return sortTagMapByRssi();
        }
    }
}
