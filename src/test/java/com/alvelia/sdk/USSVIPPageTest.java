/*
 * Checks the VIP page, USSVIPPage, with USSwitchTest's user info. It refuses with a toast when pid
 * is empty or equals the imei. Otherwise it loads a signed svip.php URL whose reload and close
 * buttons work.
 */
package com.alvelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class USSVIPPageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        USSwitchTest.handInUserInfo(USSwitchTest.KEY);
    }

    @Test
    public void refusesWithToastWhenPidIsEmptyOrTheImei() {
        // The imei handed in is 860000000000001, so the second pid equals it.
        for (String pid : new String[] { "", "860000000000001" }) {
            USService.setUserInfo("pid", pid);
            USService.startSVIPPage(app);
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        // One toast per refusal, with the same text the customer-service page uses.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(USQuesPageTest.REFUSAL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensSignedVipPageWithCloseAndReload() {
        USService.startSVIPPage(app);
        USSVIPPage page = Robolectric.buildActivity(USSVIPPage.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowWebView web = USQuesPageTest.webOf(page, "webview_single_page");
        String url = web.getLastLoadedUrl();

        assertTrue(url.startsWith("http://sdk.support.example/api/svip.php?"));
        // The VIP URL carries uid as user_number and a lower-case sign, unlike the index page's
        // UserId and Sign.
        assertEquals("u77", Uri.parse(url).getQueryParameter("user_number"));
        // This digest is fixed by setUp's user info and changes if any of those values changes.
        assertEquals("c8e0a8ef63c44b2e82ff7daf3f82e1ef", Uri.parse(url).getQueryParameter("sign"));
        USQuesPageTest.click(page, "alvelia_btn_reload");
        assertEquals(1, web.getReloadInvocations());
        // Close clears the history before it finishes the page.
        USQuesPageTest.click(page, "alvelia_btn_close");
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(page.isFinishing());
    }
}
