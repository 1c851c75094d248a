/*
 * Plays the game's part against a local SupportServer. It hands in user info, registers the
 * callback, starts the switch check and waits for it. Then it opens the customer-service and VIP
 * pages under Robolectric and prints the URL each web view loaded. The proxy properties route the
 * SDK's plain-HTTP requests to the local server, whatever host its URL names.
 */
package com.alvelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.alvelia.sdk.USQuesPage;
import com.alvelia.sdk.USSVIPPage;
import com.alvelia.sdk.USService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.SupportServer;

/*
 * Plays the game's part: run it with `mvn -q test -Dtest=ExampleGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() throws Exception {
        // Port 0 lets the system pick a free port. The key must match the key handed in below, or
        // the server answers status 0.
        SupportServer server = new SupportServer(0, "game-key");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Application app = RuntimeEnvironment.getApplication();

        // The imei differs from the pid, and the VIP page refuses to open when the two are equal.
        String[][] info = { { "gameid", "1001" }, { "pid", "88" }, { "ditchid", "7" }, { "key", "game-key" },
                { "uid", "player42" }, { "roleid", "role-9" }, { "serverid", "s3" }, { "username", "Hero" },
                { "level", "30" }, { "charge", "648" }, { "vip", "5" }, { "imei", "860000000000001" } };
        for (String[] pair : info) {
            USService.setUserInfo(pair[0], pair[1]);
        }
        boolean[] told = { false };
        USService.setCallFunc(() -> {
            told[0] = true;
            System.out.println("switch: ready=" + USService.getReadyStatus() + " on=" + USService.getSwitchStatus());
        });
        USService.startChecking(app);
        // Polls up to 200 times at 25 ms, about 5 seconds, and stops early once the callback has
        // run. Idling the main looper on each pass lets callbacks posted to it run.
        for (int i = 0; i < 200 && !told[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();

        File log = File.createTempFile("game", ".log");
        Files.write(log.toPath(), "player42 logged in\n".getBytes("UTF-8"));
        USService.startQuesPage(app, log.getPath());
        // startQuesPage only starts an intent, which Robolectric records. Building the activity
        // from that intent is what creates the page and loads its web view.
        Activity ques = Robolectric.buildActivity(USQuesPage.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("customer-service page: " + loadedUrl(ques, "webview_multi_page"));

        USService.startSVIPPage(app);
        Activity svip = Robolectric.buildActivity(USSVIPPage.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("VIP page: " + loadedUrl(svip, "webview_single_page"));
    }

    private static String loadedUrl(Activity page, String name) {
        // Views are found by name, the same way the SDK's USResUtil finds them.
        int id = page.getResources().getIdentifier(name, "id", page.getPackageName());
        return shadowOf((WebView) page.findViewById(id)).getLastLoadedUrl();
    }
}
