/*
 * Hosts a full-screen WebView that shows the online TV page when a network is present and a
 * bundled offline page otherwise. onCreate sets immersive flags, inflates the layout, configures
 * the WebView through setupWebView, and only then calls loadPage to pick the first URL. The
 * WebViewClient swaps in the offline page when an online-page load fails or when navigation starts
 * with no network. The WebChromeClient swaps the WebView for a fullscreen container while the page
 * shows video fullscreen. The fields customView and customViewCallback carry that fullscreen state
 * between the chrome client and onKeyDown, and onResume switches to the offline page if the
 * network is gone.
 */
package com.privaria.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private FrameLayout fullscreenContainer;
    /**
     * Non-null only while a page-supplied view sits in fullscreenContainer; onShowCustomView and
     * the back key test it to tell whether fullscreen is active.
     */
    private View customView;
    /**
     * Must be told when the fullscreen view goes away; onHideCustomView clears it after calling
     * it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    // URL of the TV application
    private static final String ONLINE_URL = "https://media.example/tv/";
    /**
     * The back key and onResume test the current URL against this prefix to recognise the offline
     * page.
     */
    private static final String OFFLINE_URL = "file:///android_asset/tv/offline.html";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable immersive mode for TV
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Must come before findViewById, which returns views from this layout.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        fullscreenContainer = findViewById(R.id.fullscreen_custom_content);

        // Runs after both views are found, because the clients use them, and before loadPage, so
        // the cookie and clients apply to the first load.
        setupWebView();

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadPage();
        
        // Focus is requested so key events from a remote reach the page.
        webView.requestFocus();
        webView.requestFocusFromTouch();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Enable Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // The cookie is set before the first load so the first request carries it; max-age
        // 31536000 seconds is 365 days.
        cookieManager.setCookie(ONLINE_URL, "is_tv_apk=true; path=/; max-age=31536000");
        
        // Enable JavaScript and other necessary settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        
        // Allow Media Autoplay
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        
        // Enable Mixed Content for passive media (images, audio, video)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Use the default cache mode
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // User agent identifying the TV app
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 MovieHubBDTV-WebViewClient");

        // Handle Fullscreen Video
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is shown is refused by signalling the new
                // callback at once, keeping the current view.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                // The WebView is hidden so only the fullscreen view is visible.
                webView.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(view);
                // Re-enter immersive mode
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                // Returns early when nothing is fullscreen, so a repeated call from the back key
                // does nothing.
                if (customView == null) return;
                
                fullscreenContainer.setVisibility(View.GONE);
                fullscreenContainer.removeView(customView);
                customView = null;
                
                webView.setVisibility(View.VISIBLE);
                
                if (customViewCallback != null) {
                    // The page's callback is signalled only after the view is detached and the
                    // WebView shown again.
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null; // Clean up reference
                }
            }
        });

        // Handle Page Navigation
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // If the main frame of the online page fails, show offline page. Sub-resource errors don't trigger this.
                if (request.isForMainFrame() && request.getUrl().toString().startsWith(ONLINE_URL)) {
                    view.loadUrl(OFFLINE_URL);
                }
            }

            // This overload is the pre-request-object form of the same error hook.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This form has no request object, so only the URL prefix decides whether to fall
                // back.
                if (failingUrl != null && failingUrl.startsWith(ONLINE_URL)) {
                    view.loadUrl(OFFLINE_URL);
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Show the offline page instead of the online page when there is no network
                if (!isNetworkAvailable() && request.getUrl().toString().startsWith(ONLINE_URL)) {
                    view.loadUrl(OFFLINE_URL);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 // Legacy support
                 if (!isNetworkAvailable() && url.startsWith(ONLINE_URL)) {
                    view.loadUrl(OFFLINE_URL);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide loading screen when page loads
                View loadingScreen = findViewById(R.id.loading_screen);
                if (loadingScreen != null) {
                    loadingScreen.setVisibility(View.GONE);
                }
                // Give focus back to the page
                view.requestFocus(); 
            }
        });
        
        // Hardware acceleration
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Enable debugging in debuggable builds
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private void loadPage() {
        // Connectivity is checked once here; later changes are handled by the client hooks and
        // onResume.
        if (isNetworkAvailable()) {
            // Network OK: Load Online Page
            webView.loadUrl(ONLINE_URL);
        } else {
            // No Network: Load Offline Page
            webView.loadUrl(OFFLINE_URL);
        }
    }

    private boolean isNetworkAvailable() {
        // A missing manager or no active network both count as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle Back Wrapper for Fullscreen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves fullscreen and is consumed, so it never navigates while video is
            // fullscreen.
            if (customView != null) {
                // Exit fullscreen manually
                WebChromeClient webChromeClient = webView.getWebChromeClient();
                if (webChromeClient != null) {
                    webChromeClient.onHideCustomView();
                } else {
                    // Manual Fallback if getWebChromeClient returns null
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                    }
                    fullscreenContainer.setVisibility(View.GONE);
                    fullscreenContainer.removeView(customView);
                    customView = null;
                    webView.setVisibility(View.VISIBLE);
                }
                return true;
            }
            
            // Normal Back Logic (Navigation)
            if (webView != null && webView.canGoBack()) {
                 String currentUrl = webView.getUrl();
                 // On the offline page, back goes to the default handling instead of stepping back
                 // to the online page that failed.
                 if (currentUrl != null && currentUrl.startsWith(OFFLINE_URL)) {
                     // Allow exit if on offline page
                     return super.onKeyDown(keyCode, event);
                 }
                 webView.goBack();
                 return true;
            }
        }
        // Keys other than back, and back with no history, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-check network on resume
        if (!isNetworkAvailable() && webView != null) {
             String current = webView.getUrl();
             // Reloads only when not already on the offline page; a null URL counts as not
             // offline.
             if (current == null || !current.startsWith(OFFLINE_URL)) {
                 webView.loadUrl(OFFLINE_URL);
             }
        }
    }
}
