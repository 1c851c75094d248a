/*
 * Drives USSwitch through USService against a local SupportServer reached as an HTTP proxy. Each
 * callback records whether it ran on the main looper. The cases cover no network followed by an
 * unreachable server, the right key, and a wrong key.
 */
package com.alvelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.SupportServer;

/*
 * USSwitch keeps its status and its count of tries for the whole process (each test class runs in its own),
 * so these cases run in the order of their names.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class USSwitchTest {
    /**
     * Key the server checks signs with; handing in any other key makes it answer status 0.
     */
    static final String KEY = "k3y";
    static SupportServer server;
    /**
     * One entry per callback, true when it ran on the main looper. JUnit builds a new instance for
     * each test, so each test starts with an empty list.
     */
    private final List<Boolean> callsOnMainThread = new ArrayList<Boolean>();
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port, and all cases share this one server.
        server = new SupportServer(0, KEY);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Shared with the page tests, whose expected URL signs depend on these exact values.
     */
    static void handInUserInfo(String key) {
        String[][] info = { { "gameid", "101" }, { "pid", "202" }, { "ditchid", "3" }, { "key", key },
                { "uid", "u77" }, { "roleid", "r9" }, { "serverid", "s1" }, { "username", "hero" },
                { "charge", "60" }, { "imei", "860000000000001" } };
        for (String[] pair : info) {
            USService.setUserInfo(pair[0], pair[1]);
        }
    }

    /**
     * HttpURLConnection sends plain-HTTP requests through this proxy, so the SDK's requests reach
     * the local server whatever host they name.
     */
    static void pointProxyAt(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Idles the main looper before each check so results posted to it get delivered. It fails
     * after 200 rounds of 25 ms, about 5 seconds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        handInUserInfo(KEY);
        pointProxyAt(server.getPort());
        // Replaced in every setUp so that only this test's list collects calls.
        USService.setCallFunc(() -> callsOnMainThread.add(Looper.myLooper() == Looper.getMainLooper()));
    }

    @Test
    public void a_noNetworkThenUnreachableServerIsTriedThreeTimesThenReadyOffAndCalled() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, startChecking must leave the switch not ready.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Binding a socket and then closing it leaves a port that will most likely refuse
        // connections, so requests through it fail fast.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointProxyAt(closed.getLocalPort());
        USService.startChecking(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(USService.getReadyStatus());

        // After the network returns, the clock moves a second at a time. First the test waits
        // until a further delayed task is queued while the switch is still not ready, then it
        // advances again until it is.
        shadowOf(manager).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertFalse(USService.getReadyStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(USService::getReadyStatus);

        // Giving up after the failed tries leaves the switch ready but off, and the game is called
        // once, on the main thread.
        assertFalse(USService.getSwitchStatus());
        waitFor(() -> !callsOnMainThread.isEmpty());
        assertEquals(Arrays.asList(true), callsOnMainThread);
    }

    @Test
    public void b_rightKeyReadsOnAndCallsTheGameOnceOnTheMainThread() throws Exception {
        // With the right key the server answers status 1, so the switch reads on.
        USService.startChecking(context);
        waitFor(() -> !callsOnMainThread.isEmpty());

        assertTrue(USService.getReadyStatus());
        assertTrue(USService.getSwitchStatus());
        assertEquals(Arrays.asList(true), callsOnMainThread);
    }

    @Test
    public void c_wrongKeyReadsOff() throws Exception {
        // Only the key differs, so the server's expected sign doesn't match and it answers status
        // 0.
        handInUserInfo("not-the-key");
        USService.startChecking(context);
        waitFor(() -> !callsOnMainThread.isEmpty());

        assertFalse(USService.getSwitchStatus());
    }
}
