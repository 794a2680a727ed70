package sept.buriedtrack.nativecode;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telnorel.teacher.Host;
import com.telnorel.teacher.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Buriedtrack plug-in through the host's bridge on a started MainActivity. Its package is
 * instrumented so that System.currentTimeMillis() there follows the Robolectric clock, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sept.buriedtrack.nativecode")
public class BuriedtrackTest {

    /** Robolectric runs every test in one process: each test starts as a fresh app process would. */
    @Before
    public void freshProcess() throws Exception {
        String[][] fields = {{"TimerUtil", "jsLoad", "true"}, {"TimerUtil", "fristStart", "true"},
                {"TimerUtil", "countDownMainUtil", null}, {"DBOperation", "dbHelper", null}, {"SPUtil", "preference", null}};
        for (String[] f : fields) {
            Field field = Class.forName("sept.buriedtrack.nativecode." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, f[2] == null ? null : Boolean.valueOf(f[2]));
        }
    }

    /** The text a plug-in sent back: "<len> S01 <callbackId> s<text>". */
    private static String reply(MainActivity main, String action, String args) {
        String reply = Host.exec(main, "Buriedtrack", action, args);
        return reply == null ? null : reply.split(" ", 4)[3].substring(1);
    }

    private static JSONArray events(MainActivity main) throws Exception {
        return new JSONArray(reply(main, "readData", "[\"1\"]"));
    }

    private static List<String> events(MainActivity main, String type) throws Exception {
        List<String> paths = new ArrayList<>();
        JSONArray all = events(main);
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).optString("$event_type"))) {
                paths.add(all.getJSONObject(i).optString("$path"));
            }
        }
        return paths;
    }

    /** Events are stored in order, read back and deleted; an empty argument is ignored. */
    @Test
    public void writesReadsAndDeletesEvents() throws Exception {
        MainActivity main = Host.start().get();
        reply(main, "deleteData", "[\"1\"]");

        Host.exec(main, "Buriedtrack", "writeData", "[\"{\\\"$event_type\\\":\\\"click\\\",\\\"n\\\":1}\"]");
        Host.exec(main, "Buriedtrack", "writeData", "[\"{\\\"$event_type\\\":\\\"view\\\",\\\"n\\\":2}\"]");
        Host.exec(main, "Buriedtrack", "writeData", "[\"\"]");
        JSONArray stored = events(main);
        assertEquals(2, stored.length());
        assertEquals("click", stored.getJSONObject(0).getString("$event_type"));
        assertEquals(2, stored.getJSONObject(1).getInt("n"));
        assertNull(Host.exec(main, "Buriedtrack", "readData", "[\"\"]"));

        Host.exec(main, "Buriedtrack", "deleteData", "[\"1\"]");
        assertEquals(0, events(main).length());
    }

    /** The stored time and user info come back as written. */
    @Test
    public void keepsTimeAndUserInfo() {
        MainActivity main = Host.start().get();

        Host.exec(main, "Buriedtrack", "writeTime", "[\"1700000000000\"]");
        Host.exec(main, "Buriedtrack", "writeUserInfo", "[\"{\\\"name\\\":\\\"张老师\\\"}\"]");

        assertEquals("1700000000000", reply(main, "readTime", "[\"1\"]"));
        assertEquals("{\"name\":\"张老师\"}", reply(main, "readUserInfo", "[\"1\"]"));
    }

    /** Device information carries the keys DeviceReadUtil writes. */
    @Test
    public void givesDeviceInformation() throws Exception {
        MainActivity main = Host.start().get();

        JSONObject info = new JSONObject(reply(main, "getInformation", "[\"1\"]"));

        assertEquals("Android", info.getString("$systemName"));
        assertEquals("DEFULT_CHANNEL", info.getString("download_channel"));
        assertEquals("1.0", info.getString("$appVersion"));
        assertTrue(Integer.parseInt(info.getString("$deviceScreenWidth")) > 0);

        // An app that may not read the phone IDs (any ordinary app from Android 10) still gets a device ID
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        info = new JSONObject(reply(main, "getInformation", "[\"1\"]"));
        assertEquals(36, info.getString("$uuid").length());
    }

    /** Launch event at the first resume, a 30 s stay event while in front, another on stop, then none. */
    @Test
    public void timesMainActivityInFront() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity main = controller.get();
        assertEquals(1, events(main, "app_launch").size());
        assertEquals(0, events(main, "active_time").size());

        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("30000"), events(main, "active_time"));
        assertEquals(events(main).getJSONObject(0).getString("token"), events(main).getJSONObject(1).getString("token"));

        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().stop();
        List<String> stays = events(main, "active_time");
        assertEquals(2, stays.size());
        assertEquals(5, Long.parseLong(stays.get(1)) / 1000);

        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, events(main, "active_time").size());
    }
}
