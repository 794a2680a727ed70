/*
 * Drives the marking screen under Robolectric against a MarkServer that is started before each
 * test and stopped after it. Each test opens the screen through Host, acts through views and
 * dispatched touch events, and checks either the view state or what the server recorded. Helpers
 * read private state by reflection: the activity's paper list and the server's preference and
 * paper maps. The settle helper advances the paused main looper, so countdowns and delayed posts
 * run without real waiting. The activity field is assigned by open or openOnFailedImage, which
 * every test except paperWithScoresParcels calls first.
 */
package com.mirovio.check.checking;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.bean.CheckingBean;
import com.mirovio.check.customerview.mark.MarkThView;
import com.mirovio.check.customerview.mark.MarkView;
import com.mirovio.check.utils.MySPUtils;
import com.telnorel.teacher.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import markserver.MarkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marking screen's work against the stand-in server: scoring, marks, submit, abnormal paper, image reload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkingWorkTest {
    /**
     * Used as the MySPUtils key when the tests switch on step mode and auto-submit.
     */
    private static final String KEY = "E10112"; // spKey = examGuid + km + th
    private MarkServer server;
    private Activity a;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so submissions and exceptions start empty. Host.task is
        // given server.port() so the screen talks to this instance.
        server = MarkServer.start(0);
    }

    @After
    public void tearDown() {
        // Stopping after each test frees the port and discards the server's recorded state.
        server.stop();
    }

    /** A value per sub-question, step numbers on the image, the tens+units panel, all right / all wrong. */
    @Test
    public void scoring() throws Exception {
        // Edits the server's preference map in place, before open makes the screen load it.
        scope(0).put("full", 25L); // over 10, so 12.1 gets the two-column number panel
        open();
        // A value goes to the selected sub-question. Choosing 12.2 then 3, and then 12.1 then 5,
        // leaves 12.1 at 5 and 12.2 at 3.
        choose(1);
        click(value(R.id.rv_values, "3"));
        choose(0);
        click(value(R.id.rv_values, "5"));
        assertEquals("5", self(0));
        assertEquals("3", self(1));

        click(((ViewGroup) th().findViewById(android.R.id.mask)).getChildAt(0)); // all right
        // All right fills each row with its full mark: 25 for 12.1 after the scope change, and 4
        // for 12.2.
        assertEquals("25", self(0));
        assertEquals("4", self(1));
        click(((ViewGroup) th().findViewById(android.R.id.mask)).getChildAt(2)); // all wrong
        assertEquals("0", self(0));
        assertEquals("0", self(1));

        choose(0);
        click(a.findViewById(R.id.icon_num)); // two-column panel
        // The two-column panel adds a tens value and a units value, so 20+ then 3 gives 23.
        click(value(R.id.rv_num, "20+"));
        click(value(R.id.rv_num2, "3"));
        assertEquals("23", self(0));

        new MySPUtils(a).setMarkType(KEY, 2); // step mode (settings store)
        choose(1);
        click(value(R.id.rv_values, "1.5"));
        // In step mode, each tap on the image adds the chosen step value, so two taps at 1.5 give
        // 3 for 12.2.
        tapImage(0.3f, 0.3f);
        tapImage(0.7f, 0.7f);
        assertEquals("3", self(1));
    }

    /** Tick, half tick, cross, pen stroke, text note and label through the tool panel; undo; clear. */
    @Test
    public void annotation() {
        open();
        tool(R.id.ll_right);
        tapImage(0.2f, 0.2f);
        tool(R.id.ll_right_half);
        tapImage(0.5f, 0.2f);
        tool(R.id.ll_wrong);
        tapImage(0.8f, 0.2f);
        tool(R.id.ll_paint);
        stroke(0.35f, 0.5f, 0.65f, 0.6f); // between the page arrows the pen shows
        tool(R.id.ll_paint);
        tool(R.id.ll_text);
        // The text and label tools open dialog fragments that are found by tag. Their fields are
        // filled in and confirmed directly on the dialog views.
        Dialog text = dialog("markTextDialog");
        ((EditText) text.findViewById(R.id.et_content)).setText("步骤清楚");
        click(text.findViewById(R.id.tv_sure));
        tool(R.id.ll_label);
        click(label(dialog("markLabelDialog"), "书写工整"));
        // The order follows the order of adding: tick, half tick, cross, pen, text. The label adds
        // no point; it shows up as a tag on the first sub-question instead.
        assertEquals("[1, 3, 2, 4, 5]", types());
        assertTrue(th().getList().get(0).getTags().contains("书写工整"));

        // Undo drops the last mark added, which is the text note.
        tool(R.id.ll_recall);
        assertEquals("[1, 3, 2, 4]", types());
        tool(R.id.ll_clear);
        // After clear, saveData returns null rather than an empty point list.
        assertNull(markView().saveData());
    }

    /** A submit posts scores, tags, marks and picture and moves on; auto-submit; the end-of-task dialog. */
    @Test
    public void submit() {
        open();
        tool(R.id.ll_right);
        tapImage(0.5f, 0.5f);
        tool(R.id.ll_right);
        // No row is chosen here. The first value lands on 12.1 and the next on 12.2, as the posted
        // scores show.
        click(value(R.id.rv_values, "5"));
        click(value(R.id.rv_values, "3"));
        tapSubmit();
        // Host.await polls until the server has the post. The form fields are then read from its
        // recorded map.
        assertTrue(Host.await(() -> server.submissions().size() == 1));
        Map<String, Object> posted = server.submissions().get(0);
        assertEquals("G1001", posted.get("regionGuid"));
        assertEquals("[\"5\",\"3\"]", posted.get("scores"));
        // Tags list each sub-question by number even when it has no tag.
        assertEquals("[{\"tag\":[],\"th\":\"12.1\"},{\"tag\":[],\"th\":\"12.2\"}]", posted.get("tags"));
        assertTrue(((String) posted.get("marks")).contains("\"type\":1"));
        assertTrue(posted.get("file") instanceof byte[]);
        // After the post, the screen moves on to the next paper and the marked count goes from 0/8
        // to 1/8.
        assertTrue(Host.await(() -> shows(R.id.tv_id, "试卷ID: 1002") && shows(R.id.tv_index, "1/8")));

        // With auto-submit on, choosing all right on each later paper posts it without a tap on
        // submit. Papers 1002 to 1008 give submissions 2 to 8.
        new MySPUtils(a).setIsAutoSubmit(KEY, true);
        for (int n = 2; n <= 8; n++) {
            String id = "试卷ID: " + (1000 + n);
            // Copied to an effectively final local, because the lambda cannot capture the changing
            // loop variable n.
            int count = n;
            assertTrue(id, Host.await(() -> shows(R.id.tv_id, id)));
            click(((ViewGroup) th().findViewById(android.R.id.mask)).getChildAt(0)); // all right: the last score
            assertTrue(Host.await(() -> server.submissions().size() == count));
        }
        // Once all eight papers are in, a dialog with the end-of-task message appears. The check
        // reads that dialog's android.R.id.message text.
        assertTrue("end-of-task dialog", Host.await(() -> {
            settle(50);
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return d.isShowing() && message != null && "当前任务已结束".contentEquals(message.getText());
        }));
    }

    /** With a limit time, submit waits for the countdown. */
    @Test
    public void submitWaitsForLimitTime() throws Exception {
        // Sets a limit of 10 in the server's preference. The 10000 ms of looper time settled below
        // lets the countdown run out.
        pref().put("limitTime", 10L);
        open();
        click(((ViewGroup) th().findViewById(android.R.id.mask)).getChildAt(0));
        tapSubmit();
        // The first tap comes while the countdown is still running, and nothing is posted.
        assertTrue(server.submissions().isEmpty());
        // settle moves the paused looper's clock forward, so the countdown's delayed posts run
        // without real waiting.
        settle(10000);
        assertTrue(shows(R.id.tv_submit, "提交"));
        tapSubmit();
        assertTrue(Host.await(() -> server.submissions().size() == 1));
    }

    /** A submit's CheckingNotifyBean("paperSubmit") reaches Mark's analytics subscriber. */
    @Test
    public void submitIsReportedToAnalytics() {
        open();
        click(((ViewGroup) th().findViewById(android.R.id.mask)).getChildAt(0));
        tapSubmit();
        assertTrue(Host.await(() -> server.submissions().size() == 1));
        boolean logged = false;
        // The analytics subscriber logs under the tag "== onCheckingPageNotify". The test only
        // checks that some entry mentions paperSubmit.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("== onCheckingPageNotify")) logged |= item.msg.contains("paperSubmit");
        assertTrue(logged);
    }

    /** The abnormal-paper panel asks for a type, then reports the paper and moves on. */
    @Test
    public void abnormalPaper() {
        open();
        click(a.findViewById(R.id.iv_menu));
        click(a.findViewById(R.id.dialog_menu_land).findViewById(R.id.tv_yichangshijuan));
        View panel = a.findViewById(R.id.pop_yichang);
        // Confirming with no type chosen shows a toast and sends nothing to the server.
        click(panel.findViewById(R.id.tv_sure));
        assertEquals("请选择异常类型", ShadowToast.getTextOfLatestToast());
        assertTrue(server.exceptions().isEmpty());

        // This radio button is the type that is posted as 答非所问.
        click(panel.findViewById(R.id.rb_yichang_1));
        click(panel.findViewById(R.id.tv_sure));
        assertTrue(Host.await(() -> server.exceptions().size() == 1));
        assertEquals("G1001", server.exceptions().get(0).get("regionGuid"));
        assertEquals("答非所问", server.exceptions().get(0).get("errType"));
        // Reporting moves on to 1002. The task count drops from 8 to 7 while the marked count
        // stays at 0.
        assertTrue(Host.await(() -> shows(R.id.tv_id, "试卷ID: 1002") && shows(R.id.tv_index, "0/7")));
    }

    /** An image that failed to load, tapped, is fetched again through /mark/regionImgUrl. */
    @Test
    public void failedImageReloads() throws Exception {
        openOnFailedImage();
        click(markView().loadingImage);
        // Success is judged by the photo view getting a nonzero original width, meaning an image
        // was decoded.
        assertTrue(Host.await(() -> {
            settle(50);
            return markView().getPhotoView().getmOriginalWidth() > 0;
        }));
        // The first toRegionImgUrl log line ends with the image path the server gives for paper
        // 1001.
        assertTrue(ShadowLog.getLogsForTag("== toRegionImgUrl").get(0).msg.endsWith("/img/paper-1001.png"));
    }

    /** A reload and a submit still pending when the user moves to the next paper stay with the paper they began on. */
    @Test
    public void pendingWorkStaysWithItsPaper() throws Exception {
        openOnFailedImage();
        // performClick without settle starts the reload but leaves its reply waiting on the
        // looper.
        markView().loadingImage.performClick();
        // Moves to paper 1002 before the reload has finished.
        jumpTo(1);
        assertTrue(Host.await(() -> !ShadowLog.getLogsForTag("== toRegionImgUrl").isEmpty()));
        // Paper 1002 keeps its own image, so the late reply for 1001 did not land on the paper now
        // shown.
        assertTrue(papers().get(1).getImage().endsWith("/img/paper-1002.png"));

        closeDialogs();
        click(((ViewGroup) th().findViewById(android.R.id.mask)).getChildAt(0)); // all right on 1002
        List<Runnable> encoding = new java.util.ArrayList<>();
        // Tasks sent to the AsyncTask executor are collected instead of run. This holds the
        // submit's work until after the jump back to paper 0.
        ShadowPausedAsyncTask.overrideExecutor(encoding::add);
        tapSubmit();
        jumpTo(0);
        // Running the held tasks now still posts G1002, so the submit kept the paper it began on.
        encoding.forEach(Runnable::run);
        assertTrue(Host.await(() -> server.submissions().size() == 1));
        assertEquals("G1002", server.submissions().get(0).get("regionGuid"));
    }

    /** A paper with its scores goes through a Parcel, as an intent extra would carry it. */
    @Test
    public void paperWithScoresParcels() {
        CheckingBean bean = new CheckingBean();
        bean.setScores(java.util.Collections.singletonList(new CheckingBean.ScoresBean("12.1", "5")));
        Parcel parcel = Parcel.obtain();
        // Writes the bean, rewinds to position 0 and reads it back with the class's loader.
        // Without the rewind, the read would start after the written data.
        parcel.writeParcelable(bean, 0);
        parcel.setDataPosition(0);
        CheckingBean back = parcel.readParcelable(CheckingBean.class.getClassLoader());
        assertEquals("5", back.getScores().get(0).getSelf());
    }

    // ---- helpers

    /** Opens the marking screen on a first paper whose image fails to load, then lets the stand-in serve it again. */
    private void openOnFailedImage() throws Exception {
        Map<String, Object> paper = paper(0);
        Object colour = paper.remove("color"); // the stand-in answers 404 for this paper's image
        a = Host.showMarking(Host.start().get(), Host.task(server.port(), null));
        assertTrue(Host.await(() -> {
            settle(50);
            // A click listener on loadingImage is the sign that the first load failed and a reload
            // is offered.
            return markView() != null && markView().loadingImage.hasOnClickListeners();
        }));
        // Puts the same map object back into the server's list. Restoring the colour lets the
        // later reload succeed without restarting the server.
        paper.put("color", colour);
    }

    /** Puts the paper at a position in view at once, as a finished scroll would. */
    private void jumpTo(int position) {
        RecyclerView rv = a.findViewById(R.id.rv_check);
        // scrollToPosition only requests a layout. Measuring and laying out at the current size
        // applies it at once, without waiting for the looper.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
    }

    @SuppressWarnings("unchecked")
    private List<CheckingBean> papers() throws Exception {
        // list_checking is the activity's private paper list, read by reflection.
        Field f = CheckingActivity.class.getDeclaredField("list_checking");
        f.setAccessible(true);
        return (List<CheckingBean>) f.get(a);
    }

    private boolean shows(int id, String text) {
        // Settles before each read, so polling through Host.await also moves the looper forward.
        settle(50);
        return text.contentEquals(((TextView) a.findViewById(id)).getText());
    }

    private void tapSubmit() {
        View b = a.findViewById(R.id.rl_submit);
        int[] at = new int[2];
        b.getLocationInWindow(at);
        // Taps the button's centre in window coordinates through the activity, so the touch takes
        // the same dispatch path as a finger.
        tap(at[0] + b.getWidth() / 2f, at[1] + b.getHeight() / 2f);
    }

    private void open() {
        a = Host.showMarking(Host.start().get(), Host.task(server.port(), null));
        assertTrue("loaded", Host.await(() -> {
            settle(50);
            MarkView m = markView();
            return m != null && m.getPhotoView().getmOriginalWidth() > 0 && th().getList().size() == 2;
        }));
        // closeDialogs runs twice, so a dialog shown while the first pass dismisses another is
        // closed as well.
        settle(1000);
        closeDialogs();
        closeDialogs();
    }

    private void closeDialogs() {
        // A copy is iterated, so dialogs shown during the loop are left for the next call.
        for (Dialog d : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (!d.isShowing()) continue;
            View sure = d.findViewById(R.id.tv_sure);
            // Dialogs with a confirm button are confirmed. Any other dialog gets a click on its
            // content's first child.
            if (sure != null) sure.performClick();
            else ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
            settle(300);
        }
    }

    private MarkThView th() {
        return a.findViewById(R.id.markTh);
    }

    private String self(int i) {
        return th().getList().get(i).getSelf();
    }

    private void choose(int i) {
        // Finds the row whose tag is the bean at index i in the sub-question list.
        click(th().findViewWithTag(th().getList().get(i)));
    }

    private MarkView markView() {
        RecyclerView rv = a.findViewById(R.id.rv_check);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // The paper in view is the MarkView child whose left edge is at 0. Any other child
            // sits at a nonzero left.
            if (rv.getChildAt(i).getLeft() == 0 && rv.getChildAt(i) instanceof MarkView) return (MarkView) rv.getChildAt(i);
        }
        return null;
    }

    private View value(int list, String text) {
        RecyclerView rv = a.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_values);
            if (t != null && text.contentEquals(t.getText())) return t;
        }
        throw new AssertionError("no " + text + " in list");
    }

    private void click(View v) {
        v.performClick();
        // Each click is followed by 500 ms of looper time, so its animations and posts finish
        // before the next step.
        settle(500);
    }

    /** A finger's tap at a point given as parts of the shown image. */
    private void tapImage(float fx, float fy) {
        android.graphics.RectF r = markView().getPhotoView().getDisplayRect();
        int[] at = new int[2];
        markView().getLocationInWindow(at);
        // Fractions map into the image's display rect, offset by the MarkView's window position.
        // For example, with rect left 40 and width 400, fx 0.3 gives x = window left + 40 + 120.
        tap(at[0] + r.left + r.width() * fx, at[1] + r.top + r.height() * fy);
    }

    private void tool(int id) {
        click(a.findViewById(R.id.markOperaView).findViewById(id));
    }

    private Dialog dialog(String tag) {
        // Dialogs are looked up through the platform FragmentManager, because they are platform
        // DialogFragments.
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static View label(Dialog d, String text) {
        ViewGroup labels = d.findViewById(R.id.ll_content);
        for (int i = 0; i < labels.getChildCount(); i++) {
            if (text.contentEquals(((TextView) labels.getChildAt(i)).getText())) return labels.getChildAt(i);
        }
        throw new AssertionError("no label " + text);
    }

    /** The types of the marks on the paper shown (1 tick, 2 cross, 3 half tick, 4 pen, 5 text, 6 score). */
    private String types() {
        List<Integer> types = new java.util.ArrayList<>();
        try {
            org.json.JSONArray points = new org.json.JSONObject(markView().saveData()).getJSONArray("point");
            for (int i = 0; i < points.length(); i++) types.add(points.getJSONObject(i).getInt("type"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return types.toString();
    }

    private void stroke(float fx0, float fy0, float fx1, float fy1) {
        android.graphics.RectF r = markView().getPhotoView().getDisplayRect();
        int[] at = new int[2];
        markView().getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven points run in a straight line from start to end, 20 ms apart. The product
            // (fx1 - fx0) * i is a float, so dividing by 10 is not truncated.
            float x = at[0] + r.left + r.width() * (fx0 + (fx1 - fx0) * i / 10), y = at[1] + r.top + r.height() * (fy0 + (fy1 - fy0) * i / 10);
            // DOWN is sent at i = 0, UP at i = 10, and MOVE for every point in between.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
        }
        settle(500);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN, short enough to count as a tap rather than a long
        // press.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(1000);
    }

    private static void settle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs the tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pref() throws Exception {
        // Reads the server's private preference map, so tests can change it in place before the
        // screen loads.
        Field f = MarkServer.class.getDeclaredField("preference");
        f.setAccessible(true);
        return (Map<String, Object>) f.get(server);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> paper(int i) throws Exception {
        Field f = MarkServer.class.getDeclaredField("papers");
        f.setAccessible(true);
        // Returns the live map for paper i, so edits change what the server hands out next.
        return ((List<Map<String, Object>>) f.get(server)).get(i);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> scope(int i) throws Exception {
        // scopes is a list of maps inside the preference; the scoring test edits index 0 to change
        // 12.1's full mark.
        return ((List<Map<String, Object>>) pref().get("scopes")).get(i);
    }
}
