package com.telnorel.teacher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the tests and the start example: what Android and the web page do around the app
 * under Robolectric. Android starts the launcher activity (and what the app starts); the page calls a
 * plug-in through the bridge entry and reads the reply from the bridge's message queue.
 */
public final class Host {
    private static int callbackId;

    private Host() {
    }

    /** Starts MainActivity as the launcher would; Fresco's SoLoader needs the native library folder set. */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        File lib = new File(app.getCacheDir(), "lib");
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A device's WebView reports the page loaded; Robolectric's loads none, and Cordova's 20 s load timeout
        // would show its error dialog in the middle of a slow test
        android.webkit.WebView page = (android.webkit.WebView) webView(controller.get()).getView();
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        client.onPageFinished(page, page.getUrl());
        idle();
        return controller;
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        return (CordovaWebView) field(CordovaActivity.class, activity, "appView");
    }

    /** A page's cordova.exec(service, action, args): returns the replies queued for the page, or null. */
    public static String exec(CordovaActivity activity, String service, String action, String jsonArgs) {
        CordovaWebView view = webView(activity);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, view, "nativeToJsMessageQueue");
        if (!queue.isBridgeEnabled()) {
            queue.setBridgeMode(0);
        }
        view.getPluginManager().exec(service, action, service + (++callbackId), jsonArgs);
        idle();
        return replies(activity);
    }

    /** What the plug-ins have sent the page since the last read, or null. */
    public static String replies(CordovaActivity activity) {
        idle();
        return ((NativeToJsMessageQueue) field(CordovaWebViewImpl.class, webView(activity), "nativeToJsMessageQueue")).popAndEncode(false);
    }

    /** Launches the activity that `from` last started (Robolectric records started intents), or null. */
    public static Activity launchStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The system's own screens (e.g. the permission request Buriedtrack makes at start) are not the app's
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A task JSON for Mark.show, pointing at a marking server on this machine; `extra` adds or replaces keys. */
    public static String task(int port, String extra) {
        try {
            JSONObject task = new JSONObject("{\"ru\":\"R1\",\"examGuid\":\"E1\",\"examName\":\"期中\",\"teacherGuid\":\"T1\","
                    + "\"km\":\"01\",\"th\":\"12\",\"total\":8,\"count\":0,\"token\":\"tok\",\"version\":\"1.4.0\","
                    + "\"yjType\":\"1\",\"index\":0,\"review\":0,\"reviewParams\":{}}");
            task.put("server", "http://127.0.0.1:" + port);
            JSONObject more = new JSONObject(extra == null ? "{}" : extra);
            for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                String key = keys.next();
                task.put(key, more.get(key));
            }
            return task.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's Mark.show(task): returns the marking screen the app starts. */
    public static Activity showMarking(CordovaActivity main, String task) {
        exec(main, "Mark", "show", new JSONArray().put(task).toString());
        return launchStarted(main);
    }

    /** Lets the main looper and the app's background work run until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The view as the screen shows it: a device draws frames as time goes on (Fresco's fade-in starts at the
     * first frame drawn and ends some 300 ms later); Robolectric draws none, so this draws one, lets the clock
     * run past the fades and draws again.
     */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        bitmap.eraseColor(0);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts of the visible TextViews of an activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
