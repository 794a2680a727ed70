package com.mirovio.check.checking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.mirovio.check.R;
import com.mirovio.check.bean.TaskListBean;
import com.mirovio.check.checking.answer.AnswerActivity;
import com.mirovio.check.checking.fulltask.FullPhotoActivity;
import com.mirovio.check.checking.fulltask.FullPhotoLandActivity;
import com.mirovio.check.checking.help.HelpActivity;
import com.mirovio.check.checking.setting.SettingActivity;
import com.mirovio.check.checking.value.ValuesBean;
import com.mirovio.check.customerview.mark.subscaleview.SubsamplingScaleImageView;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MD5Utils;
import com.mirovio.check.utils.MySPUtils;
import com.telnorel.teacher.Host;
import com.telnorel.teacher.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import markserver.MarkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The marking screen's menu screens (settings, help, answers, whole paper) and Mark.showImage's photo screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land") // the manifest opens the marking screen in landscape
public class OtherScreensTest {
    private MarkServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = MarkServer.start(0);
        // The user grants what the marking screen, answers and whole paper ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        main = Host.start().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the marking screen's menu, taps an item and opens the screen it starts. */
    private Activity menu(Activity checking, int item) {
        checking.findViewById(R.id.iv_menu).performClick();
        checking.findViewById(R.id.dialog_menu_land).findViewById(item).performClick();
        return Host.launchStarted(checking);
    }

    /** The marking screen on question th, once its first papers are loaded. */
    private Activity marking(String th) {
        Activity checking = Host.showMarking(main, Host.task(server.port(), "{\"th\":\"" + th + "\"}"));
        RecyclerView papers = checking.findViewById(R.id.rv_check);
        assertTrue(Host.await(() -> papers.getAdapter() != null && papers.getAdapter().getItemCount() > 0));
        return checking;
    }

    private static List<String> values(List<ValuesBean> list) {
        List<String> out = new ArrayList<>();
        for (ValuesBean bean : list) {
            out.add(bean.getValues());
        }
        return out;
    }

    /** The values a list shows (those that fit on the screen) are the first of the expected ones. */
    private static void assertShown(List<String> expected, RecyclerView rv) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            shown.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_values)).getText().toString());
        }
        assertTrue(shown.toString(), shown.size() > 3);
        assertEquals(expected.subList(0, shown.size()), shown);
    }

    /** Settings opens on 12.1's values (0..8, zero and full on top); reversed with auto-submit, submit stores and returns them. */
    @Test
    public void settingsReverseAndAutoSubmitAreStoredAndShown() {
        Activity checking = marking("12");
        Activity setting = menu(checking, R.id.tv_setting);
        assertEquals(SettingActivity.class, setting.getClass());
        RecyclerView rv = setting.findViewById(R.id.rv_setting);
        assertShown(Arrays.asList("8", "0", "1", "2", "3", "4", "5", "6", "7"), rv);

        setting.findViewById(R.id.cb_reverse).performClick();
        setting.findViewById(R.id.sw_autosubmit).performClick();
        Host.idle();
        List<String> reversed = Arrays.asList("8", "0", "7", "6", "5", "4", "3", "2", "1");
        assertShown(reversed, rv);
        setting.findViewById(R.id.tv_submit).performClick();
        Host.idle();

        assertTrue(setting.isFinishing());
        String spKey = "E1" + "01" + "12";
        MySPUtils msp = new MySPUtils(RuntimeEnvironment.getApplication());
        assertEquals(1, msp.getMarkType(spKey));
        assertTrue(msp.getIsReverse(spKey, 1));
        assertTrue(msp.getIsAutoSubmit(spKey));
        assertEquals(reversed, values(msp.getValuesList(spKey, 1)));
        RecyclerView rvValues = checking.findViewById(R.id.rv_values);
        Host.await(() -> rvValues.getChildCount() > 3);
        assertShown(reversed, rvValues);
    }

    /** A question with fixed options forbids step mode; choosing it is refused with a message. */
    @Test
    public void stepModeIsRefusedWhenOptionsAreFixed() {
        Activity setting = menu(marking("13"), R.id.tv_setting);
        RadioButton normal = setting.findViewById(R.id.rb_type_normal);
        RadioButton subtract = setting.findViewById(R.id.rb_type_subtract);
        assertTrue(normal.isChecked());

        subtract.performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("暂不支持步骤加减分模式，管理员已限定给分值，请按特定分值给分",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(normal.isChecked());
        assertFalse(subtract.isChecked());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.ll_auto).getVisibility());
    }

    /** Help shows the image it is given, and back closes it. */
    @Test
    public void helpShowsItsImageAndBackCloses() {
        Activity checking = marking("12");
        checking.findViewById(R.id.iv_menu).performClick();
        checking.findViewById(R.id.dialog_menu_land).findViewById(R.id.tv_help).performClick();
        Intent intent = shadowOf(checking).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("helpUrl"));
        // The app's help addresses are remote; the screen is given a stand-in image instead.
        String url = "http://127.0.0.1:" + server.port() + "/img/answer-12-2.png";
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent.putExtra("helpUrl", url)).setup().get();

        assertTrue(Host.await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))));
        assertTrue(Host.texts(help).contains("帮助"));
        help.findViewById(R.id.iv_back).performClick();
        assertTrue(help.isFinishing());
    }

    /** Answers pages the stand-in's answer images with "i/n"; a question without answers says so. */
    @Test
    public void answersArePagedOrMissing() {
        Activity answer = menu(marking("12"), R.id.tv_answer);
        assertTrue(Host.await(() -> loaded(answer) == 2));
        List<String> texts = Host.texts(answer);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("第12题", "1/2", "2/2")));

        Activity none = menu(marking("99"), R.id.tv_answer);
        assertTrue(Host.await(() -> Host.texts(none).contains("暂无答案")));
        assertEquals(View.GONE, none.findViewById(R.id.vp_answer).getVisibility());

        // Answers that arrive before the pager's first layout are paged once it is laid out
        Intent intent = new Intent(main, AnswerActivity.class)
                .putExtra("taskBean", new Gson().fromJson(Host.task(server.port(), null), TaskListBean.class));
        ActivityController<AnswerActivity> early = Robolectric.buildActivity(AnswerActivity.class, intent).create();
        assertTrue(Host.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        early.start().resume().visible();
        assertTrue(Host.await(() -> loaded(early.get()) == 2));
    }

    /** Whole paper shows the current paper's whole-paper image, kept under Constants.dir. */
    @Test
    public void wholePaperShowsTheCurrentPaper() {
        Activity full = menu(marking("12"), R.id.tv_chakanzhengjuan);
        assertTrue(Host.await(() -> loaded(full) == 1));
        assertTrue(Host.texts(full).containsAll(Arrays.asList("第12题 整卷", "1/1")));
        // The first paper's (G1001) whole paper, written where the app keeps it.
        assertTrue(new File(Constants.dir, MD5Utils.encode("entirePaper" + "G1001" + "5109010103171001")).length() > 0);
    }

    /** Mark's showImage opens the portrait or landscape photo screen on the image and title; no url is an error. */
    @Test
    public void showImageOpensThePhotoScreen() {
        String url = "http://127.0.0.1:" + server.port() + "/img/answer-12-1.png";
        String reply = Host.exec(main, "Mark", "showImage", "[{\"url\":\"" + url + "\",\"title\":\"第12题答案\"}]");
        assertTrue(reply, reply.contains("showImage success"));
        Activity photo = Host.launchStarted(main);
        assertEquals(FullPhotoActivity.class, photo.getClass());
        assertTrue(Host.texts(photo).contains("第12题答案"));
        assertTrue(Host.await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url))));

        Host.exec(main, "Mark", "showImage", "[{\"url\":\"" + url + "\",\"title\":\"横\",\"landscape\":true}]");
        assertEquals(FullPhotoLandActivity.class, Host.launchStarted(main).getClass());

        reply = Host.exec(main, "Mark", "showImage", "[{\"title\":\"无图\"}]");
        assertTrue(reply, reply.matches("(?s)\\d+ F\\d+ Mark\\d+ .*"));
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(started.toString(), started.getComponent() != null && started.getComponent().getClassName().contains("FullPhoto"));
        }
    }

    /** The pager's pages whose image is set. */
    private static int loaded(Activity activity) {
        int n = 0;
        android.view.ViewGroup pager = activity.findViewById(activity.findViewById(R.id.vp_answer) != null ? R.id.vp_answer : R.id.vp_full);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            SubsamplingScaleImageView iv = pager.getChildAt(i).findViewById(R.id.iv_answer);
            if (iv != null && iv.getVisibility() == View.VISIBLE && iv.hasImage()) {
                n++;
            }
        }
        return n;
    }
}
