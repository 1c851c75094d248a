/*
 * Checks the customer-service page, USQuesPage, under Robolectric. It covers the refusal when uid
 * is empty, the signed index URL and its loading dialog, the navigation buttons, the file chooser,
 * the log JavaScript interface and the active flag. Each test starts from USSwitchTest's user
 * info. Each opens the page through USService, then builds the activity from the intent
 * Robolectric recorded.
 */
package com.alvelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import support.SupportServer;

@RunWith(RobolectricTestRunner.class)
public class USQuesPageTest {
    /**
     * Toast text both page tests expect when the SDK refuses to open a page.
     */
    static final String REFUSAL = "功能暂未开放，敬请期待";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        USSwitchTest.handInUserInfo(USSwitchTest.KEY);
    }

    /**
     * A null logPath gives a page whose getLog returns the empty string.
     */
    private ActivityController<USQuesPage> open(String logPath) {
        USService.startQuesPage(app, logPath);
        return Robolectric.buildActivity(USQuesPage.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Shared with USSVIPPageTest, which uses it for the VIP page's web view.
     */
    static ShadowWebView webOf(Activity page, String name) {
        return shadowOf((WebView) page.findViewById(USResUtil.getId(page, name)));
    }

    static void click(Activity page, String name) {
        page.findViewById(USResUtil.getId(page, name)).performClick();
    }

    @Test
    public void refusesWithToastWhenUidIsEmpty() {
        // Only uid is blanked and setUp's other values stay, so the refusal comes from uid alone.
        USService.setUserInfo("uid", "");
        USService.startQuesPage(app, null);

        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loadsSignedIndexAndShowsWaitingDialogWhileLoading() {
        USQuesPage page = open(null).get();
        ShadowWebView web = webOf(page, "webview_multi_page");
        String url = web.getLastLoadedUrl();

        assertTrue(url.startsWith("http://sdk.support.example/api/index.php?"));
        assertEquals("u77", Uri.parse(url).getQueryParameter("UserId"));
        // This digest is fixed by the user info from setUp. Changing any value handed in there, or
        // the way the page signs, changes it.
        assertEquals("7dc2ecc91bbaa4e676e1cfd05ebc577e", Uri.parse(url).getQueryParameter("Sign"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // onPageFinished hides the dialog and onPageStarted shows it again, so each navigation
        // shows the dialog until its page finishes.
        WebViewClient client = web.getWebViewClient();
        client.onPageFinished(null, url);
        assertFalse(dialog.isShowing());
        client.onPageStarted(null, url, null);
        assertTrue(dialog.isShowing());
        // Cancelling the dialog finishes the page. The idle lets the cancel message posted to the
        // main looper run.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void buttonsDriveTheWebViewAndBackKeyAsksSwitchAgain() throws Exception {
        // A real check runs first so the switch is ready. The counter then shows that each way of
        // leaving the page asks for another check.
        SupportServer server = new SupportServer(0, USSwitchTest.KEY);
        try {
            AtomicInteger asked = new AtomicInteger();
            USService.setCallFunc(asked::incrementAndGet);
            USSwitchTest.pointProxyAt(server.getPort());
            USService.startChecking(app);
            // The first call comes from startChecking itself.
            USSwitchTest.waitFor(() -> asked.get() == 1);

            USQuesPage page = open(null).get();
            ShadowWebView web = webOf(page, "webview_multi_page");
            web.pushEntryToHistory(web.getLastLoadedUrl());
            web.pushEntryToHistory("http://sdk.support.example/api/second.php");
            click(page, "alvelia_btn_back");
            assertEquals(1, web.getGoBackInvocations());
            click(page, "alvelia_btn_forward");
            assertEquals(1, web.getGoForwardInvocations());
            click(page, "alvelia_btn_reload");
            assertEquals(1, web.getReloadInvocations());
            // Close clears the web view's history and finishes the page, and the second callback
            // follows.
            click(page, "alvelia_btn_close");
            assertTrue(web.wasClearHistoryCalled());
            assertTrue(page.isFinishing());
            USSwitchTest.waitFor(() -> asked.get() == 2);

            USQuesPage second = open(null).get();
            // The back key also finishes the page, and the third callback follows.
            second.onBackPressed();
            assertTrue(second.isFinishing());
            USSwitchTest.waitFor(() -> asked.get() == 3);
        } finally {
            server.stop();
        }
    }

    @Test
    public void fileChooserHandsBackPickedFileOrNull() {
        USQuesPage page = open(null).get();
        WebChromeClient chrome = webOf(page, "webview_multi_page").getWebChromeClient();
        List<Uri> values = new ArrayList<Uri>();
        // Three rounds: a file Uri, a cancelled pick, and a content Uri from a provider that does
        // not exist.
        String[] picks = { "file:///sdcard/log.txt", null, "content://com.nowhere/1" };
        for (String pick : picks) {
            // Uses the openFileChooser form with a value callback; values::add appends each
            // result, so order matches picks.
            chrome.openFileChooser(values::add, "", "");
            Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
            // The started intent is a chooser wrapping an ACTION_GET_CONTENT intent.
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // A cancelled pick comes back with no data intent.
            shadowOf(page).receiveResult(chooser, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    pick == null ? null : new Intent().setData(Uri.parse(pick)));
        }

        // The file pick comes back as a file Uri for the same path. The cancelled pick and the
        // unresolvable content Uri both come back as null.
        assertEquals(Arrays.asList(Uri.fromFile(new File("/sdcard/log.txt")), null, null), values);
    }

    @Test
    public void pageReadsTheGamesLogThroughItsJsInterface() throws Exception {
        File log = folder.newFile("game.log");
        Files.write(log.toPath(), "登录成功\nline two".getBytes("UTF-8"));

        // The interface is registered under the name QdazzleClientService. One page gets a real
        // log path and the other gets none.
        USJSLinker withLog = (USJSLinker) webOf(open(log.getPath()).get(), "webview_multi_page").getJavascriptInterface("QdazzleClientService");
        USJSLinker withoutLog = (USJSLinker) webOf(open(null).get(), "webview_multi_page").getJavascriptInterface("QdazzleClientService");

        // Text comes back exactly as written, including the Chinese characters and the newline.
        assertEquals("登录成功\nline two", withLog.getLog());
        assertEquals("", withoutLog.getLog());
    }

    @Test
    public void isActiveFromStartUntilThePageStops() {
        ActivityController<USQuesPage> page = open(null);
        // Stopping the page clears the active flag. The next startQuesPage sets it again at once,
        // before any activity is built.
        page.pause().stop();
        assertFalse(USService.getActiveState());

        USService.startQuesPage(app, null);
        assertTrue(USService.getActiveState());
    }
}
