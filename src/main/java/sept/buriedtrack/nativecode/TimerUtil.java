/*
 * Tracks how long MainActivity stays in the foreground and records launch and active-time events
 * through DeviceReadUtil. init registers one set of activity-lifecycle callbacks on the
 * application. The first resume of any activity logs a launch event. A resume of MainActivity with
 * no timer running sets a start mark and starts a repeating countdown, and a stop of MainActivity
 * logs the time since the mark and cancels the timer. Each countdown finish logs the elapsed
 * slice, moves the mark to now and restarts the countdown, so a long visit is recorded as several
 * consecutive active-time events. All state is static and shared across the process, and the H5
 * methods mirror the main ones with their own timer and mark.
 */
package sept.buriedtrack.nativecode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class TimerUtil {

    /**
     * Epoch-millisecond mark from which the next main active-time slice is measured. It is 0 until
     * the first MainActivity resume, which is why onActivityStopped skips logging while it is 0.
     */
    private static long mainTime;
    private static long h5Time;

    /**
     * Passed to setSecondsInFuture for both timers, so it sets the length of each logged slice
     * while a page stays in front.
     */
    private static int countDownTime = 30;

    /**
     * Non-null from startMainCountDown until stopMainCountDown. Being null is what allows the next
     * MainActivity resume to start a fresh timer.
     */
    private static CountDownUtil countDownMainUtil;
    private static CountDownUtil countDownH5Util;

    /**
     * Process-wide flag, so the launch event is logged once per process, on the first resumed
     * activity, and not once per plugin load.
     */
    private static boolean fristStart = true;

    private static boolean jsLoad = true;

    /**
     * 初始化
     *
     * @param application
     */
    public static void init(final Application application) {


        // Guards against repeated init calls, which would register a second set of callbacks and
        // so record every event twice.
        if (jsLoad) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (fristStart) {
                        // start 埋点
                        logStartTime(activity);
                        fristStart = false;
                    }
                    // getLocalClassName drops the application's package prefix, so the
                    // "MainActivity" check matches only an activity at the top of that package.
                    String activityName = activity.getLocalClassName();
                    Long time = System.currentTimeMillis();
                    // 如果是主页面开启定时器 tab1 活动时间
                    if (activityName.equals("MainActivity")) {
                        // The mark and the timer start anew only after a stop (or at the first
                        // resume): a pause without a stop leaves the running timer and its mark,
                        // so that time in front is still logged.
                        if (countDownMainUtil == null) {
                            mainTime = time;
                            startMainCountDown(activity, mainTime);
                        }
                    } else if (activityName.equals("com.xiao.nicevideoplayer.H5Page.H5Activity")) {
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    String activityName = activity.getLocalClassName();
                    Long time = System.currentTimeMillis();
                    // 如果是主页面记录活动时间并停止定时器 tab1 活动时间
                    if (activityName.equals("MainActivity")) {
                        // A stop while mainTime is still 0 logs nothing. Otherwise the slice runs
                        // from the last mark: a mark at 1000 and a stop at 16000 logs 15000 ms.
                        if (mainTime != 0) {
                            logStayTime(activity, time - mainTime);
                        }
                        // Nulling the timer here lets the next resume set a fresh mark. mainTime
                        // itself keeps its old value until then.
                        stopMainCountDown();
                    } else if (activityName.equals("com.xiao.nicevideoplayer.H5Page.H5Activity")) {
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
            jsLoad = false;
        }
    }

    /**
     * 主页面的定时器
     *
     * @param activity
     * @param mainTime
     */
    public static void startMainCountDown(final Activity activity, final Long mainTime) {
        Log.e("TimerUtil", "startMainCountDown");
        // A new instance is fetched only when no timer is held. The builder calls below then
        // configure and start it.
        if (countDownMainUtil == null) {
            countDownMainUtil = CountDownUtil.getInstace();
        }
        countDownMainUtil
                .setSecondsInFuture(countDownTime)
                .setCountDownInterval(1)
                .setTickDelegate(new CountDownUtil.Tick() {
                    @Override
                    public void onTick(long l) {
                        Log.e("TimerUtil", "startMainCountDown:" + l);
                    }
                })
                .setFinishDelegate(new CountDownUtil.Finish() {
                    @Override
                    public void onFinish() {
                        Log.e("TimerUtil", "startMainCountDown Finish");
                        Long time = System.currentTimeMillis();
                        // Reads the static TimerUtil.mainTime rather than the mainTime parameter,
                        // because the mark moves on every finish while the parameter keeps its
                        // first value. For example, a mark at 0 and a finish at 30500 logs 30500,
                        // and the next slice counts from 30500, so consecutive slices neither
                        // overlap nor leave gaps.
                        logStayTime(activity, time - TimerUtil.mainTime);
                        TimerUtil.mainTime = time;
                        countDownMainUtil.start();
                    }
                })
                .start();
    }

    /**
     * 主页面(tab1)暂停
     */
    public static void stopMainCountDown() {
        Log.e("TimerUtil", "stopMainCountDown");
        // With no timer held, this method only logs.
        if (countDownMainUtil != null) {
            countDownMainUtil.cancel();
            countDownMainUtil = null;
        }
    }

    /**
     * H5活动时间定时器
     *
     * @param activity
     * @param h5Time
     */
    public static void startH5CountDown(final Activity activity, final Long h5Time) {
        Log.e("TimerUtil", "startH5CountDown");
        if (countDownH5Util == null) {
            countDownH5Util = CountDownUtil.getInstace();
        }
        countDownH5Util
                .setSecondsInFuture(countDownTime)
                .setCountDownInterval(1)
                .setTickDelegate(new CountDownUtil.Tick() {
                    @Override
                    public void onTick(long l) {
                        Log.e("TimerUtil", "startH5CountDown intervalTime:" + l);
                    }
                })
                .setFinishDelegate(new CountDownUtil.Finish() {
                    @Override
                    public void onFinish() {
                        Log.e("TimerUtil", "startH5CountDown Finish");
                        Long time = System.currentTimeMillis();
                        // Mirrors the main finish handler with its own mark, h5Time. The slice
                        // goes through the same logStayTime, so H5 time is stored as the same
                        // active-time event type.
                        logStayTime(activity, time - TimerUtil.h5Time);
                        TimerUtil.h5Time = time;
                        countDownH5Util.start();
                    }
                })
                .start();
    }

    /**
     * H5页面暂停
     */
    public static void stopH5CountDown() {
        Log.e("TimerUtil", "stopH5CountDown");
        if (countDownH5Util != null) {
            countDownH5Util.cancel();
            countDownH5Util = null;
        }
    }

    /**
     * APP启动
     *
     * @param activity
     */
    private static void logStartTime(Activity activity) {
        DeviceReadUtil.getStartEvent(activity);
    }

    /**
     * 记录活跃时长
     *
     * @param activity
     * @param time
     */
    private static void logStayTime(Activity activity, Long time) {
        // getStayEvent also passes the duration to SPUtil.setUserTime before storing the event.
        DeviceReadUtil.getStayEvent(activity, time);
    }
}
