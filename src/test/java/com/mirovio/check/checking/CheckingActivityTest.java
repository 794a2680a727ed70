package com.mirovio.check.checking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.utils.MySPUtils;
import com.telnorel.teacher.Host;
import com.telnorel.teacher.MainActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import markserver.MarkServer;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckingActivityTest {
    private MarkServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = MarkServer.start(0);
        main = Host.start().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Mark's show starts the marking screen with the task and says so; an argument list without a task gets an error. */
    @Test
    public void showStartsMarkingScreenOrReportsError() {
        String task = Host.task(server.port(), null);
        String reply = Host.exec(main, "Mark", "show", new JSONArray().put(task).toString());
        assertTrue(reply, reply.contains("S01 Mark") && reply.endsWith("start activity mark success"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(task, started.getStringExtra("task"));

        reply = Host.exec(main, "Mark", "show", "[]");
        assertTrue(reply, reply.contains(" F09 Mark"));
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(CheckingActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
    }

    /** Preference and first papers load; the arrow pages on; marking near the end of the loaded papers loads more. */
    @Test
    public void loadsPapersPagesAndLoadsMore() {
        Activity a = open(null);
        assertEquals("张伟 一年级一班", text(a, R.id.tv_name));
        assertEquals("0/8", text(a, R.id.tv_index));
        RecyclerView papers = a.findViewById(R.id.rv_check);
        assertEquals(5, papers.getAdapter().getItemCount());

        a.findViewById(R.id.iv_right).performClick();
        assertTrue(pass(() -> text(a, R.id.tv_id).equals("试卷ID: 1002")));
        assertEquals("王芳 一年级一班", text(a, R.id.tv_name));

        markInApp(a);
        assertTrue(pass(() -> text(a, R.id.tv_index).equals("1/8")));
        markInApp(a);
        assertTrue(pass(() -> papers.getAdapter().getItemCount() == 8));
        assertEquals("2/8", text(a, R.id.tv_index));
        assertEquals(2, server.submissions().size());
    }

    /** A fling past unmarked papers stays on the paper it reached and moves the skipped ones, in order, behind. */
    @Test
    public void flingPastUnmarkedPapersMovesThemBehind() {
        Activity a = open(null);
        RecyclerView papers = a.findViewById(R.id.rv_check);
        papers.smoothScrollToPosition(3);
        for (String id : new String[]{"1004", "1005", "1001", "1002"}) {
            assertTrue(id, pass(() -> papers.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && text(a, R.id.tv_id).equals("试卷ID: " + id)));
            a.findViewById(R.id.iv_right).performClick();
        }
    }

    /** Review 1 opens on the marked papers at the task's index; "skip review" goes back to the first unmarked paper. */
    @Test
    public void reviewOpensOnMarkedPapersAndSkipReviewGoesOn() throws Exception {
        markOnServer("G1001", "G1002", "G1003");
        Activity review = Host.showMarking(main, Host.task(server.port(), "{\"review\":1,\"index\":1}"));
        assertTrue(pass(() -> text(review, R.id.tv_id).equals("试卷ID: 1002")));
        assertEquals("回评模式", ShadowToast.getTextOfLatestToast());
        assertTrue(Collections.indexOfSubList(Host.texts(review), Arrays.asList("12.1题", "5", "12.2题", "2")) >= 0);
        review.finish();

        Activity a = open(null);
        // The marked papers arrive first and show on their own until the unmarked page follows
        assertTrue(pass(() -> text(a, R.id.tv_id).equals("试卷ID: 1004")));
        a.findViewById(R.id.iv_left).performClick();
        assertTrue(pass(() -> text(a, R.id.tv_id).equals("试卷ID: 1003")));
        menu(a, R.id.tv_tiaoguohuiping);
        assertTrue(pass(() -> text(a, R.id.tv_id).equals("试卷ID: 1004")));
    }

    /** After onExit, quitting sends {} to the stored callback; a 401 closes the screen and sends {"code":"401"}. */
    @Test
    public void quitAnd401ReachTheExitCallback() {
        assertNull(Host.exec(main, "Mark", "onExit", "[]"));
        Activity a = open(null);
        menu(a, R.id.tv_quit);
        assertTrue(pass(a::isFinishing));
        assertTrue(Host.replies(main).endsWith("{}"));

        Activity expired = Host.showMarking(main, Host.task(server.port(), "{\"token\":\"wrong\"}"));
        assertTrue(pass(expired::isFinishing));
        assertTrue(Host.replies(main).contains("{\"code\":\"401\"}"));
    }

    /** Show/hide ID flips the stored flag and the label; rotating switches the orientation and keeps the paper. */
    @Test
    public void showIdAndRotate() {
        RuntimeEnvironment.setQualifiers("+land");
        Host.exec(main, "Mark", "show", new JSONArray().put(Host.task(server.port(), null)).toString());
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent.getComponent() == null) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        ActivityController<CheckingActivity> screen = Robolectric.buildActivity(CheckingActivity.class, intent).setup();
        Activity a = screen.get();
        loaded(a);
        a.findViewById(R.id.iv_right).performClick();
        assertTrue(pass(() -> text(a, R.id.tv_id).equals("试卷ID: 1002")));

        assertEquals("隐藏试题ID", menu(a, R.id.tv_chakanid));
        assertFalse(new MySPUtils(a).getIsShowId());
        assertEquals(View.GONE, a.findViewById(R.id.ll_nameid).getVisibility());
        assertEquals("查看试题ID", menu(a, R.id.tv_chakanid));
        assertTrue(new MySPUtils(a).getIsShowId());

        assertEquals("竖屏模式", menu(a, R.id.tv_shuping));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        pass(() -> false);
        assertEquals("试卷ID: 1002", text(a, R.id.tv_id));
        assertEquals("横屏模式", ((TextView) a.findViewById(R.id.dialog_menu_port).findViewById(R.id.tv_shuping)).getText().toString());
    }

    private Activity open(String extra) {
        Activity a = Host.showMarking(main, Host.task(server.port(), extra));
        loaded(a);
        return a;
    }

    /** Waits for the first paper and closes the tip and the first-run guide as a user would. */
    private static void loaded(Activity a) {
        assertTrue(pass(() -> text(a, R.id.tv_id).startsWith("试卷ID: ")));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        Host.idle();
    }

    /** Opens the menu and taps an item; returns the item's label as the menu showed it. */
    private static String menu(Activity a, int item) {
        a.findViewById(R.id.iv_menu).performClick();
        pass(() -> false);
        View menu = a.findViewById(a.findViewById(R.id.dialog_menu_land).getVisibility() == View.VISIBLE
                ? R.id.dialog_menu_land : R.id.dialog_menu_port);
        TextView view = menu.findViewById(item);
        String label = view.getText().toString();
        view.performClick();
        pass(() -> false);
        return label;
    }

    /** Scores both sub-questions from the values list and taps the submit button. */
    private void markInApp(Activity a) {
        int before = server.submissions().size();
        RecyclerView values = a.findViewById(R.id.rv_values);
        tap(a, values.getChildAt(3));
        pass(() -> false);
        tap(a, values.getChildAt(3));
        assertTrue(pass(() -> a.findViewById(R.id.rl_submit).getVisibility() == View.VISIBLE));
        tap(a, a.findViewById(R.id.rl_submit));
        assertTrue(pass(() -> server.submissions().size() > before && a.findViewById(R.id.rl_submit).getVisibility() != View.VISIBLE));
    }

    /** Papers marked on the stand-in directly (POST /mark as the app sends it). */
    private void markOnServer(String... guids) throws Exception {
        OkHttpClient client = new OkHttpClient();
        for (String guid : guids) {
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("regionGuid", guid).addFormDataPart("scores", "[\"5\",\"2\"]").build();
            client.newCall(new Request.Builder().url("http://127.0.0.1:" + server.port() + "/mark")
                    .header("Token", "tok").post(body).build()).execute().close();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap at the middle of the view, dispatched through the window as a finger would. */
    private static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets time pass on the main looper (animations, delayed posts, network replies) until the condition holds (10 s at most). */
    private static boolean pass(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
