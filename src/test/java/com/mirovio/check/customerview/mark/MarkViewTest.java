/*
 * Robolectric tests that run the marking screen against a local MarkServer and check what MarkView
 * records, totals and draws. open() stores the mark and add/subtract modes, shows the marking
 * screen, and swaps its paper for a white 400x300 PNG file. touch() and tap() send raw
 * MotionEvents to the MarkView and run the main looper, and value() picks a score the way a
 * teacher would. Saved marks are checked in image pixels by mapping view points through image().
 * Totals arrive as NumEvents once open() has registered the test with EventBus.
 */
package com.mirovio.check.customerview.mark;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.mirovio.check.R;
import com.mirovio.check.checking.CheckingActivity;
import com.mirovio.check.customerview.mark.photodraweeview.Attacher;
import com.mirovio.check.customerview.mark.photodraweeview.TeacherDraweeView;
import com.mirovio.check.utils.MySPUtils;
import com.telnorel.teacher.Host;
import com.telnorel.teacher.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import markserver.MarkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Marks on a local image, step scores and undo/clear, the tool panel, big and tall papers, driven through the marking screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkViewTest {
    /**
     * Started for each test; its port goes into the task JSON and the image URLs.
     */
    private MarkServer server;
    private CheckingActivity activity;
    private MarkView mark;
    /**
     * Score strings from NumEvents whose from is 2, in the order they arrive; the last entry is
     * the current total.
     */
    private final List<String> totals = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which tests read back through server.port().
        server = MarkServer.start(0);
    }

    @After
    public void tearDown() {
        // Unregistering stops later posts from reaching this instance after the test ends.
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onNum(NumEvent event) {
        // Events from any other source are ignored, so the list holds only one kind of total.
        if (event.from == 2) {
            totals.add(event.score);
        }
    }

    /** Opens the marking screen (markType 2 = step scores, addSub 2 = deductions) and shows a 400x300 PNG file. */
    private void open(int markType, int addSub) throws Exception {
        MainActivity main = Host.start().get();
        // Both settings are written before the screen is shown, so it opens in these modes.
        MySPUtils.newInstance().setMarkType("E10112", markType);
        MySPUtils.newInstance().setAddSubType("E10112", addSub);
        activity = (CheckingActivity) Host.showMarking(main, Host.task(server.port(), null));
        // The MarkView is found by walking the decor view; the wait covers the time the screen
        // needs to inflate it.
        Host.await(() -> find(activity.getWindow().getDecorView(), MarkView.class) != null);
        mark = find(activity.getWindow().getDecorView(), MarkView.class);
        File png = new File(activity.getCacheDir(), "paper.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A plain white image makes the saved width and height exactly 400 and 300, which image()
        // and the JSON asserts rely on.
        bitmap.eraseColor(0xffffffff);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Waits until the screen's own first paper has loaded before replacing it with the local
        // file.
        Host.await(() -> mark.getPhotoView().getmOriginalWidth() > 0);
        View list = activity.findViewById(R.id.rv_check);
        mark.setPhotoUri(Uri.fromFile(png), activity, null, list.getWidth(), list.getHeight(), -1);
        // Loading is done once the original width is 400 and the drawee matrix is on, so view
        // points can be mapped to the image.
        Host.await(() -> mark.getPhotoView().getmOriginalWidth() == 400 && mark.getPhotoView().ismEnableDraweeMatrix());
        // Registered only after loading, so totals holds just the events caused by the test's own
        // scoring.
        EventBus.getDefault().register(this);
    }

    private void touch(long down, int action, float x, float y) {
        // Every event of one gesture shares the same downTime; the event time is now, and
        // metaState is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mark.dispatchTouchEvent(event);
        event.recycle();
        // Idling runs anything the touch posted before the next event is sent.
        Host.idle();
    }

    /** A finger tap on the image; the single tap is confirmed after the double-tap time. */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
        // 500 ms is longer than the platform's default double-tap timeout of 300 ms, so the
        // gesture detector confirms a single tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Picks a score in the values list as the teacher does. */
    private void value(String text) {
        RecyclerView values = activity.findViewById(R.id.rv_values);
        // Only attached children are searched, so the value must be visible in the list.
        for (int i = 0; i < values.getChildCount(); i++) {
            TextView item = find(values.getChildAt(i), TextView.class);
            if (item != null && text.equals(item.getText().toString())) {
                item.performClick();
                Host.idle();
                return;
            }
        }
        // Fails at once rather than letting the test carry on without a score.
        throw new AssertionError("no value " + text);
    }

    /** View point -> image pixel, from where the image is shown. */
    private float[] image(float x, float y) {
        RectF shown = mark.getPhotoView().getDisplayRect();
        // Example: if the display rect is (0,75)-(800,675), it is 800 wide and 600 tall, so view
        // point (160,235) maps to image pixel (80,80).
        return new float[]{(x - shown.left) * 400 / shown.width(), (y - shown.top) * 300 / shown.height()};
    }

    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (Pair<MarkOperaView.Type, Object> pair : mark.getPhotoView().getDrawList()) {
            // Step scores are listed by their text, such as "+2"; every other mark is listed by
            // its type name, such as RIGHT.
            kinds.add(pair.first == MarkOperaView.Type.NUM ? ((Attacher.TextParam) pair.second).text.toString() : pair.first.name());
        }
        return kinds;
    }

    @Test
    public void tickPenAndTextSaveInImagePixelsAndRebuild() throws Exception {
        open(1, 1);
        click(R.id.ll_right);
        tap(160, 235);
        click(R.id.ll_paint);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 40, 155);
        // The first MOVE repeats the DOWN point and the second moves to the end point, giving a
        // two-point stroke.
        touch(down, MotionEvent.ACTION_MOVE, 40, 155);
        touch(down, MotionEvent.ACTION_MOVE, 120, 195);
        touch(down, MotionEvent.ACTION_UP, 120, 195);
        click(R.id.ll_text);
        // The text dialog is looked up by its fragment tag.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("markTextDialog");
        assertNotNull(dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.et_content)).setText("好");
        Host.idle();
        dialog.getDialog().findViewById(R.id.tv_sure).performClick();
        Host.idle();
        // The points are cloned so that any later change to the live list cannot alter this
        // baseline.
        List<float[]> penBefore = new ArrayList<>();
        for (float[] point : ((Attacher.PaintParam) mark.getPhotoView().getDrawList().get(1).second).pointFList) {
            penBefore.add(point.clone());
        }
        String first = mark.saveData();
        JSONObject saved = new JSONObject(first);
        // saveData first commits the open text note into the marks
        List<Pair<MarkOperaView.Type, Object>> before = new ArrayList<>(mark.getPhotoView().getDrawList());
        // A second save gives identical JSON, so committing the text note happens only once.
        assertEquals(first, mark.saveData());
        assertEquals(400, saved.getInt("width"));
        assertEquals(300, saved.getInt("height"));
        JSONArray points = saved.getJSONArray("point");
        // The three marks are saved in drawing order with types 1, 4 and 5 for the tick, the pen
        // stroke and the text.
        assertEquals(3, points.length());
        float[] tick = image(160, 235);
        assertEquals(1, points.getJSONObject(0).getInt("type"));
        // x and y are saved as integers, so a tolerance of one pixel covers rounding.
        assertEquals(tick[0], points.getJSONObject(0).getInt("x"), 1);
        assertEquals(tick[1], points.getJSONObject(0).getInt("y"), 1);
        float[] from = image(40, 155);
        float[] to = image(120, 195);
        assertEquals(4, points.getJSONObject(1).getInt("type"));
        // The stroke is saved as "M x y L x y" in rounded image pixels; with the example display
        // rect above, view point (40,155) becomes (20,40).
        assertEquals("M" + Math.round(from[0]) + " " + Math.round(from[1]) + "L" + Math.round(to[0]) + " " + Math.round(to[1]),
                points.getJSONObject(1).getString("value"));
        assertEquals(5, points.getJSONObject(2).getInt("type"));
        assertEquals("好", points.getJSONObject(2).getString("value"));

        // analysis rebuilds the marks from the JSON; positions are compared in view space, each
        // within one pixel.
        List<Pair<MarkOperaView.Type, Object>> rebuilt = mark.analysis(saved.toString());
        assertEquals(3, rebuilt.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(before.get(i).first, rebuilt.get(i).first);
        }
        RectF tickBefore = ((Attacher.BitmapParam) before.get(0).second).rectF;
        RectF tickAfter = ((Attacher.BitmapParam) rebuilt.get(0).second).rectF;
        assertEquals(tickBefore.centerX(), tickAfter.centerX(), 1);
        assertEquals(tickBefore.centerY(), tickAfter.centerY(), 1);
        List<float[]> pen = ((Attacher.PaintParam) rebuilt.get(1).second).pointFList;
        assertEquals(2, pen.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(penBefore.get(i)[0], pen.get(i)[0], 1);
            assertEquals(penBefore.get(i)[1], pen.get(i)[1], 1);
        }
        Attacher.TextParam textBefore = (Attacher.TextParam) before.get(2).second;
        Attacher.TextParam textAfter = (Attacher.TextParam) rebuilt.get(2).second;
        assertEquals("好", textAfter.text.toString());
        assertEquals(textBefore.rectF.centerX(), textAfter.rectF.centerX(), 1);
        assertEquals(textBefore.rectF.centerY(), textAfter.rectF.centerY(), 1);
    }

    @Test
    public void stepScoresTotalAndRefuseAboveFull() throws Exception {
        // Step mode adds scores: 2 plus 3 gives a total of 5; adding 7 would reach 12, which is
        // over the full mark of 8, so it is refused with a toast and no mark is added.
        open(2, 1);
        value("2");
        tap(60, 150);
        value("3");
        tap(200, 150);
        assertEquals(List.of("+2", "+3"), kinds());
        assertEquals("5", totals.get(totals.size() - 1));
        value("7");
        tap(120, 300);
        assertEquals("当前已达满分8上限!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("+2", "+3"), kinds());
        assertEquals("5", totals.get(totals.size() - 1));

        // a withdrawal of 12.1's scores (totalled on 12.2, full 4) leaves 12.2's score alone
        value("2");
        tap(260, 220);
        // Each sub-question view is tagged with its list item; clicking the second one moves
        // scoring to the next sub-question.
        MarkThView th = activity.findViewById(R.id.markTh);
        th.findViewWithTag(th.getList().get(1)).performClick();
        Host.idle();
        value("1");
        tap(60, 320);
        // The close box is copied before mapRect, so the mark's own rect is left as it was; the
        // draw matrix maps it into view coordinates for the tap.
        RectF close = new RectF(((Attacher.TextParam) mark.getPhotoView().getDrawList().get(0).second).rectForClose);
        mark.getPhotoView().getDrawMatrix().mapRect(close);
        tap(close.centerX(), close.centerY());
        assertTrue(kinds().contains("+1"));
    }

    @Test
    public void deductionsStopAtZeroAndUndoClearKeepScores() throws Exception {
        // Deduction mode starts from full: 8 minus 2 minus 3 gives 3, and a further -5 would make
        // -2, so it is refused at the lower limit.
        open(2, 2);
        value("-2");
        tap(60, 150);
        value("-3");
        tap(200, 150);
        assertEquals("3", totals.get(totals.size() - 1));
        value("-5");
        tap(120, 300);
        assertEquals("当前已达0分下限!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("-2", "-3"), kinds());
        assertEquals("3", totals.get(totals.size() - 1));

        click(R.id.ll_right);
        tap(60, 250);
        click(R.id.ll_wrong);
        tap(250, 250);
        assertEquals(List.of("-2", "-3", "RIGHT", "WRONG"), kinds());
        // Recall removes only the last mark added, the cross.
        click(R.id.ll_recall);
        assertEquals(List.of("-2", "-3", "RIGHT"), kinds());
        tap(250, 250);
        // Clear removes the remaining tick and cross marks but keeps both step scores.
        click(R.id.ll_clear);
        assertEquals(List.of("-2", "-3"), kinds());
    }

    /** A PNG of one colour, put in Fresco's disk cache as the image at url. */
    private static void cache(String url, int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes are stored under the URL's cache key, so the image pipeline can find them
        // on disk.
        Fresco.getImagePipelineFactory().getMainFileCache().insert(new SimpleCacheKey(url), out -> out.write(png.toByteArray()));
    }

    /** The tool panel of a marking screen made upright. */
    @Test
    @Config(qualifiers = "port")
    public void toolPanelMadeUprightTakesTheUprightLayout() throws Exception {
        open(1, 1);
        // The port qualifier runs the screen upright; the tool panel must then lay out vertically.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.ll_opera)).getOrientation());
    }

    /** A big first paper is shown by the big-image view; a next image that fails leaves neither it nor its marks on. */
    @Test
    public void bigImageGivesWayToAFailedNextImage() throws Exception {
        MainActivity main = Host.start().get();
        // A 2100-pixel-wide first paper makes the screen treat it as big.
        cache("http://127.0.0.1:" + server.port() + "/img/paper-1001.png", 2100, 300, Color.RED);
        activity = (CheckingActivity) Host.showMarking(main, Host.task(server.port(), null));
        Host.await(() -> find(activity.getWindow().getDecorView(), MarkView.class) != null
                && find(activity.getWindow().getDecorView(), MarkView.class).getPhotoViewBig().getVisibility() == View.VISIBLE);
        mark = find(activity.getWindow().getDecorView(), MarkView.class);
        assertTrue(activity.getIsBig());
        // The file does not exist, so this load fails.
        mark.setPhotoUri(Uri.fromFile(new File(activity.getCacheDir(), "none.png")), activity, null, 400, 300, -1);
        // The failure shows up as loadingImage gaining a click listener.
        Host.await(() -> mark.loadingImage.hasOnClickListeners());
        // A draw pass applies the visibility changes before they are checked.
        Host.draw(mark);
        assertEquals(View.GONE, mark.getPhotoViewBig().getVisibility());
        assertFalse(mark.getPhotoView().ismEnableDraweeMatrix());
    }

    /** A tall paper is drawn in strips that the cache can release; the next image is drawn in their place. */
    @Test
    public void tallImageStripsAreReleasedAndGiveWayToTheNextImage() throws Exception {
        open(1, 1);
        String now = activity.getNowUri();
        // A 100x2100 image is cached under the current paper's URL.
        cache(now, 100, 2100, Color.RED);
        TeacherDraweeView view = new TeacherDraweeView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.setPhotoUri(Uri.parse(now), activity, null);
        // A null drawable shows the view is drawing the strips itself rather than a single
        // drawable.
        Host.await(() -> view.getDrawable() == null);
        CloseableReference<CloseableImage> strip = Fresco.getImagePipelineFactory().getBitmapMemoryCache().get(new SimpleCacheKey(now + "_0"));
        Bitmap bitmap = ((CloseableBitmap) strip.get()).getUnderlyingBitmap();
        // Closing this reference leaves the cache as the only holder, so removeAll can recycle the
        // bitmap.
        strip.close();
        assertEquals(Color.RED, Host.draw(view).getPixel(10, 10));
        Fresco.getImagePipelineFactory().getBitmapMemoryCache().removeAll(key -> true);
        assertTrue(bitmap.isRecycled());

        // The next paper comes from the server and is white, replacing the red strips.
        view.setPhotoUri(Uri.parse("http://127.0.0.1:" + server.port() + "/img/paper-1002.png"), activity, null);
        assertTrue(Host.await(() -> Host.draw(view).getPixel(10, 10) == Color.WHITE));
    }

    /**
     * Depth-first search that returns v itself if it matches, otherwise the first match in child
     * order, or null when nothing matches.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
