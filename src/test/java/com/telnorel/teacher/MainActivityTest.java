/*
 * Starts MainActivity through Host and checks the app-wide setup it leaves behind: the shared app
 * context, the HTTP client, Fresco, and the Mark and Buriedtrack plug-ins.
 */
package com.telnorel.teacher;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.mirovio.check.utils.TeacherCheckApp;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sept.buriedtrack.nativecode.Buriedtrack;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app starts, sets up its client and Fresco, and registers both plug-ins. */
    @Test
    public void startsWithClientFrescoAndBothPlugins() {
        MainActivity main = Host.start().get();

        // assertSame requires the very Robolectric Application object, not just an equal one.
        assertSame(RuntimeEnvironment.getApplication(), TeacherCheckApp.getInstance().getContext());
        assertNotNull(TeacherCheckApp.getInstance().getOkHttpClient());
        assertTrue(Fresco.hasBeenInitialized());
        // Host.webView reads the activity's private appView field by reflection, and getPlugin
        // looks each plug-in up by its service name.
        PluginManager plugins = Host.webView(main).getPluginManager();
        assertTrue(plugins.getPlugin("Mark") instanceof Mark);
        assertTrue(plugins.getPlugin("Buriedtrack") instanceof Buriedtrack);
    }
}
