/*
 * Checks CookieBootstrapProvider's static cookie helpers under Robolectric, against a cookie store
 * that remembers the file-scheme setting and the per-WebView third-party settings. setUp installs
 * that store as the instance CookieManager.getInstance returns. It also clears the provider's
 * bootstrapped flag, so each test starts un-bootstrapped. Calls to initCookieConfig are read back
 * from the log lines it writes. The tests show that bootstrap does its work only until one attempt
 * succeeds, and that a failed attempt is repeated by the next call.
 */
package com.valvozo.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CookieBootstrapProviderTest {

    /** Robolectric's store drops the third-party and file-scheme settings; this one keeps them. */
    static class RecordingCookieManager extends RoboCookieManager {
        boolean fileScheme;
        int fileSchemeFailures;
        final List<WebView> thirdParty = new ArrayList<>();

        @Override protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
            // Post-decrement: with fileSchemeFailures at 1, the first call sees 1, throws and
            // leaves 0; the second call sees 0 and stores the value.
            if (fileSchemeFailures-- > 0) throw new IllegalStateException("not ready");
            fileScheme = accept;
        }
        @Override protected boolean allowFileSchemeCookiesImpl() { return fileScheme; }
        @Override public void setAcceptThirdPartyCookies(WebView wv, boolean accept) {
            // Keeps the enabled WebViews in a list, so a test can compare exactly which ones were
            // enabled.
            if (accept) thirdParty.add(wv); else thirdParty.remove(wv);
        }
        @Override public boolean acceptThirdPartyCookies(WebView wv) { return thirdParty.contains(wv); }
    }

    private final RecordingCookieManager cookies = new RecordingCookieManager();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        ReflectionHelpers.setStaticField(CookieBootstrapProvider.class, "sBootstrapped", false);
    }

    private static List<String> initCookieConfigCalls() {
        List<String> calls = new ArrayList<>();
        // Each initCookieConfig call logs one line under this tag, holding the context it got.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DCloudCookieManager")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void bootstrapsCookiesWhenAndroidCreatesTheProviderFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the manifest's authority makes Android create the provider, as at app start.
        assertNotNull(app.getContentResolver().acquireContentProviderClient("com.valvozo.study.cookiebootstrap"));

        assertTrue(CookieManager.allowFileSchemeCookies());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Exactly one call, made with the Application as context.
        assertEquals(List.of("initCookieConfig " + app), initCookieConfigCalls());

        // A direct call after the provider's own bootstrap must not call initCookieConfig again.
        CookieBootstrapProvider.bootstrap(app);
        assertEquals("later calls return at once", 1, initCookieConfigCalls().size());
    }

    @Test
    public void failedBootstrapIsTriedAgain() {
        cookies.fileSchemeFailures = 1;
        CookieBootstrapProvider.bootstrap(RuntimeEnvironment.getApplication());
        // The exception stops the bootstrap before initCookieConfig runs, and the flag stays
        // clear.
        assertFalse(CookieManager.allowFileSchemeCookies());
        assertTrue(initCookieConfigCalls().isEmpty());

        // On the retry a null context is accepted and passed on as is, so it shows in the log as
        // null.
        CookieBootstrapProvider.bootstrap(null);
        assertTrue(CookieManager.allowFileSchemeCookies());
        assertEquals(List.of("initCookieConfig null"), initCookieConfigCalls());
    }

    @Test
    public void enablesThirdPartyCookiesForAWebView() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        CookieBootstrapProvider.enableThirdPartyCookies(webView);
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView));

        // A null WebView leaves the list unchanged.
        CookieBootstrapProvider.enableThirdPartyCookies(null);
        assertEquals(List.of(webView), cookies.thirdParty);
    }

    @Test
    public void setsCookieAndFlushes() {
        String url = "https://study.example/page";
        CookieBootstrapProvider.setCookieAndFlush(url, "k=v");
        assertEquals("k=v", CookieManager.getInstance().getCookie(url));

        // A second cookie for the same URL is added beside the first, so both come back in one
        // cookie string.
        CookieBootstrapProvider.setCookieAndFlush(url, "second=2");
        String both = CookieManager.getInstance().getCookie(url);
        assertTrue(both, both.contains("k=v") && both.contains("second=2"));
    }
}
