/*
 * Robolectric tests that drive MainActivity through its lifecycle and through the WebViewClient
 * and WebChromeClient it installs on its WebView, checking mostly which URL the shadow WebView
 * loaded last. A test first fakes connectivity with setNetwork, then calls launch, which builds
 * and sets up a fresh activity and rebinds the controller, activity and webView fields. Network
 * state must be set before launch whenever the first load is asserted. Helper factories build stub
 * requests and one shared error so client callbacks can be called directly, and Callback counts
 * full-screen hide notifications.
 */
package com.privaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ONLINE_URL = "https://media.example/tv/";
    private static final String OFFLINE_URL = "file:///android_asset/tv/offline.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Each call replaces all three fields, so later assertions in a test refer to the newest
     * activity; the earlier one is not destroyed here.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Passing null leaves no active network at all; the tests expect that to act like a
     * disconnected network.
     */
    private static void setNetwork(NetworkInfo info) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    /**
     * Detailed and coarse state are set together so both read CONNECTED or both DISCONNECTED; type
     * Wi-Fi, subtype 0 and available true are fixed.
     */
    private static NetworkInfo network(boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Only getUrl and isForMainFrame vary, which is enough for the WebResourceRequest overloads of
     * the client callbacks.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Shared host-lookup failure; the tests assert only on which URL loads afterwards, never on
     * this code or text.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /** Counts how often the WebView reports a full-screen view as hidden. */
    private static class Callback implements WebChromeClient.CustomViewCallback {
        /**
         * A test expecting exactly one catches both a missed and a repeated release.
         */
        int hidden;

        @Override
        public void onCustomViewHidden() {
            hidden++;
        }
    }

    @Test
    public void launchWithNetworkLoadsOnlinePage() {
        setNetwork(network(true));
        launch();
        assertEquals(ONLINE_URL, web().getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(ONLINE_URL).contains("is_tv_apk=true"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Keep-screen-on is checked on the window flags bitmask, not on a view.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void launchWithoutNetworkLoadsOfflinePage() throws Exception {
        setNetwork(null);
        launch();
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());
        // Opening the asset fails the test with an exception if the offline page is not packaged.
        activity.getAssets().open("tv/offline.html").close();

        // A second launch covers a network that is present but disconnected, as distinct from
        // null.
        setNetwork(network(false));
        launch();
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorOfOnlinePageLoadsOfflinePage() {
        launch();
        WebViewClient client = web().getWebViewClient();
        // None of these three errors may replace the page: a sub-resource of the online page, a
        // main-frame failure on another URL, and the legacy overload with a null failing URL.
        client.onReceivedError(webView, request(ONLINE_URL + "app.js", false), ERROR);
        client.onReceivedError(webView, request("https://other.example/", true), ERROR);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", null);
        assertEquals(ONLINE_URL, web().getLastLoadedUrl());

        // Only a main-frame failure of the online URL itself switches to the offline page.
        client.onReceivedError(webView, request(ONLINE_URL, true), ERROR);
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());

        launch();
        // The legacy overload naming the online URL also switches; a fresh activity is used so the
        // earlier switch cannot mask the result.
        web().getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "failed", ONLINE_URL);
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());
    }

    @Test
    public void linkToOnlinePageOverriddenOnlyWhenOffline() {
        launch();
        WebViewClient client = web().getWebViewClient();
        // Both overloads return false so the WebView follows the link itself, and the last loaded
        // URL stays the initial online page.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(ONLINE_URL, true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, ONLINE_URL));
        assertEquals(ONLINE_URL, web().getLastLoadedUrl());

        // Dropping the network after launch shows connectivity is checked when the link is
        // followed, not at setup.
        setNetwork(null);
        // A longer path under the online URL is intercepted too, so matching is not limited to the
        // exact URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(ONLINE_URL + "live", true)));
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());

        // Loading the online URL first shows that the string overload issues a new offline load
        // rather than leaving an earlier one in place.
        webView.loadUrl(ONLINE_URL);
        assertTrue(client.shouldOverrideUrlLoading(webView, ONLINE_URL));
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());
    }

    @Test
    public void pageFinishedHidesLoadingScreen() {
        launch();
        View loading = activity.findViewById(R.id.loading_screen);
        // The loading screen is visible right after setup and is hidden by onPageFinished.
        assertEquals(View.VISIBLE, loading.getVisibility());
        web().getWebViewClient().onPageFinished(webView, ONLINE_URL);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void fullScreenVideoShowsOneViewAndRestoresWebView() {
        launch();
        FrameLayout container = activity.findViewById(R.id.fullscreen_custom_content);
        WebChromeClient chrome = web().getWebChromeClient();
        View video = new View(activity);
        Callback first = new Callback();
        Callback second = new Callback();

        chrome.onShowCustomView(video, first);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertSame(video, container.getChildAt(0));

        // A second show while one is active must be refused by calling its callback at once,
        // leaving the first video as the only child.
        chrome.onShowCustomView(new View(activity), second);
        assertEquals(1, second.hidden);
        assertEquals(1, container.getChildCount());
        assertSame(video, container.getChildAt(0));

        // Hiding empties the container, swaps visibility back and notifies the first callback
        // exactly once.
        chrome.onHideCustomView();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(1, first.hidden);

        // A second hide with nothing shown must not call the stale callback again.
        chrome.onHideCustomView();
        assertEquals(1, first.hidden);
    }

    @Test
    public void backLeavesFullScreenThenGoesBackInHistory() {
        launch();
        Callback callback = new Callback();
        web().getWebChromeClient().onShowCustomView(new View(activity), callback);
        // History is forced to allow going back so the second press has somewhere to go.
        web().setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press only leaves full screen; a goBack count of 0 shows history is untouched.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, callback.hidden);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, web().getGoBackInvocations());

        // With full screen gone, the next press goes back in history and the activity keeps
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnOfflinePageLeavesActivity() {
        setNetwork(null);
        launch();
        // History ends on the offline page with the online page before it, yet back must finish
        // the activity rather than return to the online page.
        web().pushEntryToHistory(ONLINE_URL);
        web().pushEntryToHistory(OFFLINE_URL);
        // Down and up are both dispatched so back runs through dispatchKeyEvent instead of a
        // direct onKeyDown call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeWithoutNetworkLoadsOfflinePageOnce() {
        launch();
        setNetwork(null);
        // Losing the network while paused makes resume load the offline page.
        controller.pause().resume();
        assertEquals(OFFLINE_URL, web().getLastLoadedUrl());

        setNetwork(network(true));
        launch();
        // With the offline page already at the top of history, resume without network must not
        // load it again, so the last loaded URL stays online.
        web().pushEntryToHistory(OFFLINE_URL);
        setNetwork(null);
        controller.pause().resume();
        assertEquals(ONLINE_URL, web().getLastLoadedUrl());
    }

    @Test
    public void launcherEntriesStartMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // Both the phone launcher and the TV leanback launcher must resolve to exactly one
        // activity in this package, MainActivity.
        for (String category : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(context.getPackageName());
            List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
            assertEquals(1, found.size());
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
        // Label, icon and banner come from the application info; leanback launchers show the
        // banner.
        assertEquals("Privaria TV", context.getApplicationInfo().loadLabel(pm).toString());
        assertNotNull(context.getApplicationInfo().loadIcon(pm));
        assertNotNull(context.getApplicationInfo().loadBanner(pm));
    }
}
