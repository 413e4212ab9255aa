/*
 * A content provider used for its onCreate hook, which runs bootstrap when the provider is created
 * so WebView cookies, including file-scheme ones, are accepted. bootstrap then invokes a static
 * initCookieConfig(Context) on a class looked up by name, ignoring any failure there, and records
 * success so later calls return immediately. Static helpers enable third-party cookies for a
 * WebView and set a cookie then flush. The data methods do nothing.
 */
package com.valvozo.study;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class CookieBootstrapProvider extends ContentProvider {

    private static final String TAG = "CookieBootstrap";
    /**
     * Set only after setup succeeds, so a failed bootstrap is retried on the next call.
     */
    private static volatile boolean sBootstrapped = false;

    @Override
    public boolean onCreate() {
        bootstrap(getContext());
        return true;
    }

    /**
     * synchronized together with the flag so concurrent callers run the setup once; a null ctx
     * passes null to the reflected method.
     */
    public static synchronized void bootstrap(Context ctx) {
        if (sBootstrapped) return;
        try {
            CookieManager.setAcceptFileSchemeCookies(true);

            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.flush();

            try {
                Class<?> cls = Class.forName("io.dcloud.common.util.net.http.CookieManager");
                java.lang.reflect.Method m = cls.getMethod("initCookieConfig", Context.class);
                Context appCtx = ctx != null ? ctx.getApplicationContext() : null;
                // Static method, so the receiver is null; any error, including the class being
                // absent, is ignored and still lets the flag be set.
                m.invoke(null, appCtx);
            } catch (Throwable ignore) {
            }

            sBootstrapped = true;
            Log.i(TAG, "file-scheme cookies enabled");
        } catch (Throwable t) {
            Log.e(TAG, "bootstrap failed", t);
        }
    }

    public static void enableThirdPartyCookies(WebView wv) {
        if (wv == null) return;
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(wv, true);
            cm.flush();
        } catch (Throwable t) {
            Log.e(TAG, "enableThirdPartyCookies failed", t);
        }
    }

    /**
     * Re-enables cookie acceptance before setting; failures are logged, never thrown.
     */
    public static void setCookieAndFlush(String url, String cookieValue) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setCookie(url, cookieValue);
            cm.flush();
        } catch (Throwable t) {
            Log.e(TAG, "setCookieAndFlush failed", t);
        }
    }

    /**
     * Stubs: the provider serves no data, returning null or 0 for every query and change.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
