package com.telnorel.teacher;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (not part of `mvn test`; see the README):
 * mvn -q test -Dtest=StartApp [-Dservice=Mark -Daction=show -Dargs='[...]'] [-Dshot=/tmp/screen.png]
 * Starts MainActivity as Android would, passes the optional plug-in call through the bridge, launches what
 * the app starts, and prints the reply and the screen then in front (and saves a picture of it with -Dshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws java.io.IOException {
        MainActivity main = Host.start().get();
        System.out.println("MainActivity started");
        Activity front = main;
        String service = System.getProperty("service");
        if (service != null) {
            System.out.println("reply: " + Host.exec(main, service, System.getProperty("action"), System.getProperty("args", "[]")));
            Activity started = Host.launchStarted(main);
            if (started != null) {
                front = started;
                Host.await(() -> false);
            }
        }
        System.out.println("screen: " + front.getClass().getName());
        System.out.println("texts: " + Host.texts(front));
        if (System.getProperty("shot") != null) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(System.getProperty("shot"))) {
                Host.draw(front.getWindow().getDecorView()).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
