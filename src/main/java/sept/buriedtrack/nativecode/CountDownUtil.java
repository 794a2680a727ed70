/*
 * Runs a countdown on the main thread's Handler. start records an end time on the elapsed-realtime
 * clock and posts a runnable. The runnable reports the time left and reposts itself until that
 * time reaches zero, then calls the finish delegate once. Setters return this for chaining and
 * must come before start, since start reads secondsInFuture.
 */
package sept.buriedtrack.nativecode;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Countdown on the main looper. Both lengths are in seconds; onTick gets the milliseconds left.
 * start() may be called again from onFinish to repeat, cancel() stops it.
 */
public class CountDownUtil {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 倒计时总时长（秒）
     */
    private int secondsInFuture;

    /**
     * 间隔时长（秒）
     */
    private int countDownInterval = 1;

    private Tick tickDelegate;
    private Finish finishDelegate;

    private long stopTimeInFuture;

    private final Runnable countRunnable = new Runnable() {
        @Override
        public void run() {
            // The time left is recomputed from the clock on each run, so late posts do not add up
            // to drift.
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                if (finishDelegate != null) {
                    finishDelegate.onFinish();
                }
            } else {
                if (tickDelegate != null) {
                    tickDelegate.onTick(millisLeft);
                }
                // Waits one interval, or less when the end is nearer. For example, 2500 ms left
                // with a 1 s interval waits 1000 ms, while 400 ms left waits 400 ms, so the last
                // run lands on the end. A zero interval reposts at once.
                handler.postDelayed(this, Math.min(millisLeft, countDownInterval * 1000L));
            }
        }
    };

    /**
     * 每次返回一个新的倒计时
     */
    public static CountDownUtil getInstace() {
        return new CountDownUtil();
    }

    public CountDownUtil setSecondsInFuture(int secondsInFuture) {
        this.secondsInFuture = secondsInFuture;
        return this;
    }

    public CountDownUtil setCountDownInterval(int countDownInterval) {
        this.countDownInterval = countDownInterval;
        return this;
    }

    public CountDownUtil setTickDelegate(Tick tickDelegate) {
        this.tickDelegate = tickDelegate;
        return this;
    }

    public CountDownUtil setFinishDelegate(Finish finishDelegate) {
        this.finishDelegate = finishDelegate;
        return this;
    }

    /**
     * 开始（重新开始）倒计时
     */
    public void start() {
        // Removing pending runs first makes a second start restart the countdown instead of
        // running two chains.
        handler.removeCallbacks(countRunnable);
        // A zero or negative length makes the first run call onFinish straight away, with no tick.
        stopTimeInFuture = SystemClock.elapsedRealtime() + secondsInFuture * 1000L;
        handler.post(countRunnable);
    }

    /**
     * 停止倒计时
     */
    public void cancel() {
        handler.removeCallbacks(countRunnable);
    }

    public interface Tick {
        void onTick(long l);
    }

    public interface Finish {
        void onFinish();
    }
}
