/*
 * Checks the marking screens' HTTP calls against a local MarkServer that each test starts fresh
 * and stops afterwards. Each test first sets the base URL, version and token as a task would, then
 * sends one preference request and waits on the main looper for a callback. The callbacks fill the
 * preference or failure fields, and an ExitBean posted on the default EventBus fills the exit
 * field. The three tests cover a valid token, a stale token and a port nothing listens on.
 */
package com.mirovio.check.net;

import com.mirovio.check.bean.ExitBean;
import com.mirovio.check.bean.PreferenceBean;
import com.mirovio.check.utils.Constants;
import com.mirovio.check.utils.MySPUtils;
import com.telnorel.teacher.Host;
import com.telnorel.teacher.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import markserver.MarkServer;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The marking screens' network path (RetrofitHelp + ObserverImp) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Started with start(0), and the tests read the bound port back through port() when they build
     * the URL.
     */
    private MarkServer server;
    private MainActivity main;
    private PreferenceBean preference;
    /**
     * Set by _onFail; getPreference stops waiting once this or preference is non-null.
     */
    private String failure;
    /**
     * Stays null unless an ExitBean arrives, so the 401 assertion would throw NullPointerException
     * if no event were posted.
     */
    private ExitBean exit;

    @Before
    public void setUp() throws Exception {
        server = MarkServer.start(0);
        main = Host.start().get();
        // Registering needs at least one @Subscribe method, which onExit provides; the default bus
        // is shared by the whole process, so tearDown must unregister this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onExit(ExitBean bean) {
        exit = bean;
    }

    /** As CheckingActivity does with a task: server, version and token. */
    private void useServer(String url, String token) {
        Constants.Url = url;
        // The global domain makes requests go to the local server whatever base URL RetrofitHelp
        // was built with.
        RetrofitUrlManager.getInstance().setGlobalDomain(Constants.Url);
        Constants.version = "1.4.0";
        // The token is saved through MySPUtils; the wrongTokenPostsExit test passes "old" here to
        // get the 401 path.
        new MySPUtils(main).setToken(token);
    }

    private void getPreference() {
        // These are the same ru, teacherGuid, examGuid, km, th and yjType values that Host.task
        // puts in a task.
        Map<String, String> map = new HashMap<>();
        map.put("ru", "R1");
        map.put("teacherGuid", "T1");
        map.put("examGuid", "E1");
        map.put("km", "01");
        map.put("th", "12");
        map.put("yjType", "1");
        // The request runs on the io scheduler and the callbacks run on the main thread, which
        // Robolectric only runs when idled, so Host.await is what lets them fire.
        RetrofitHelp.createAPI(RequestService.class)
                .toGetPreference(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverImp<PreferenceBean>(main, false) {
                    @Override
                    public void _onSuccess(PreferenceBean response) {
                        preference = response;
                    }

                    @Override
                    public void _onFail(String error, int code) {
                        failure = error;
                    }
                });
        // Host.await idles the main looper every 50 ms for up to 200 rounds, about 10 s, and this
        // assertion fails if neither callback ran in that time.
        assertTrue(Host.await(() -> preference != null || failure != null));
    }

    @Test
    public void getsPreference() {
        useServer("http://127.0.0.1:" + server.port(), "tok");

        getPreference();

        assertEquals(2, preference.getScopes().size());
        // The tip should begin with the text for question 12, matching th in the request.
        assertTrue(preference.getTip().startsWith("第12题"));
    }

    @Test
    public void wrongTokenPostsExit() {
        useServer("http://127.0.0.1:" + server.port(), "old");

        getPreference();

        // By this point await has returned, so the ExitBean must have been posted before either
        // callback field was set or in the same idle pass.
        assertEquals("401", exit.getCode());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, and closing the socket at once leaves
        // that port most likely unbound, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        useServer("http://127.0.0.1:" + port, "tok");

        getPreference();

        assertEquals("网络错误", failure);
    }
}
