/*
 * Drives MainActivity under Robolectric and checks its splash timing, its choice of start URL from
 * billing, its WebView client callbacks, back handling, web settings and teardown. Before each
 * test, setUp makes AsyncTask work run inline and registers a billing service with the
 * application. Each test then calls start or startWithoutBilling, which build the activity, drain
 * the main looper and capture the WebView and its client. Times are measured from mStartTime,
 * taken just before the activity is built, so idleUntil moves the paused main looper to a fixed
 * offset from launch. Page loads are simulated by calling the captured client's callbacks
 * directly.
 */
package com.github.dalvaza;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application mApp;
    private PlayBillingService mPlay;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private WebView mWebView;
    private WebViewClient mClient;
    private long mStartTime;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask background work on the calling thread, so it has finished by the time the
        // looper is idled and no executor thread needs waiting for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        // Registered before any activity is built, so the activity's bind finds it; tests that
        // need a subscription add it to mPlay before calling start.
        mPlay = PlayBillingService.register(mApp);
    }

    private void start() {
        // Read before setup, so the offsets given to idleUntil count from the moment the activity
        // is launched.
        mStartTime = SystemClock.uptimeMillis();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup posted to the paused main looper without moving the clock, so callbacks
        // such as the service connection have arrived before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        mActivity = mController.get();
        mWebView = (WebView) mActivity.findViewById(R.id.webView);
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    private void startWithoutBilling() {
        // Makes the billing bind fail, so the activity never gets the service and falls back on
        // its timeout or an explicit onBillingError.
        shadowOf(mApp).declareActionUnbindable(PlayBillingService.ACTION_BIND);
        start();
    }

    private void idleUntil(long millisAfterStart) {
        // Turns the absolute offset into the time still to go: with mStartTime at 100 and the
        // clock at 3219, idleUntil(3120) idles 100 + 3120 - 3219 = 1 ms, so two calls in a row can
        // bracket a deadline to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(mStartTime + millisAfterStart - SystemClock.uptimeMillis(), MILLISECONDS);
    }

    private String string(int id) {
        return mApp.getString(id);
    }

    private String loadedUrl() {
        return shadowOf(mWebView).getLastLoadedUrl();
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    private void loadPage(String url) {
        // Start is followed directly by finish, so no error callback falls inside this load.
        mClient.onPageStarted(mWebView, url, null);
        mClient.onPageFinished(mWebView, url);
    }

    @Test
    public void startShowsSplashFullScreenUntil3120ms() {
        start();
        Window window = mActivity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // At 3119 ms the splash must still show and at 3120 ms it must be gone, which pins the
        // splash timer to exactly 3120 ms after launch.
        idleUntil(3119);
        assertEquals(View.VISIBLE, visibility(R.id.splashView));
        idleUntil(3120);
        assertEquals(View.GONE, visibility(R.id.splashView));
    }

    @Test
    public void freeBrowsingShowsSubscribeAfterPageFinishes() {
        start();
        assertEquals(string(R.string.website_url), loadedUrl());
        mClient.onPageStarted(mWebView, loadedUrl(), null);
        assertEquals(View.GONE, visibility(R.id.subscribeButton));
        mClient.onPageFinished(mWebView, loadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.subscribeButton));
    }

    @Test
    public void premiumBrowsingWithAutoRenewingSubscription() {
        // Added before start, so the purchase list the activity gets while starting already holds
        // an auto-renewing subscription.
        mPlay.addSubscription(string(R.string.billing_subscription_id), true);
        start();
        assertEquals(string(R.string.website_premium_url), loadedUrl());
        loadPage(loadedUrl());
        assertEquals(View.GONE, visibility(R.id.subscribeButton));
    }

    @Test
    public void billingTimeoutBrowsesFreeOnlyOnce() {
        startWithoutBilling();
        // With billing unbindable, nothing is loaded until 11123 ms after launch, when the timeout
        // falls back to the free URL.
        idleUntil(11122);
        assertNull(loadedUrl());
        idleUntil(11123);
        assertEquals(string(R.string.website_url), loadedUrl());
        // A later billing error must not load the free URL a second time: the blank page loaded by
        // hand stays the last URL.
        mWebView.loadUrl("about:blank");
        mActivity.onBillingError(0, null);
        assertEquals("about:blank", loadedUrl());
    }

    @Test
    public void billingErrorBrowsesFreeWithToast() {
        startWithoutBilling();
        mActivity.onBillingError(0, null);
        assertEquals(string(R.string.billing_error), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.website_url), loadedUrl());
    }

    @Test
    public void subscribeOpensPlayPurchaseScreen() {
        start();
        mActivity.findViewById(R.id.subscribeButton).performClick();
        // Sending the IntentSender request starts the purchase screen, whose sku extra must be the
        // subscription ID; 32459 is the same code the purchase-result test passes to
        // onActivityResult.
        ShadowActivity.IntentSenderRequest request = shadowOf(mActivity).getLastIntentSenderRequest();
        request.send();
        assertEquals(string(R.string.billing_subscription_id), shadowOf(mApp).getNextStartedActivity().getStringExtra("sku"));
        assertEquals(32459, request.requestCode);
    }

    @Test
    public void subscribeWithoutBillingShowsErrorWithoutCrash() {
        startWithoutBilling();
        mActivity.findViewById(R.id.subscribeButton).performClick();
        assertEquals(string(R.string.billing_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseResultIsRefusedWithoutValidSignature() {
        start();
        String id = string(R.string.billing_subscription_id);
        // An OK result whose signature is not valid must be refused with the billing error toast
        // and leave the free URL loaded.
        mActivity.onActivityResult(32459, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + id + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertEquals(string(R.string.billing_error), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.website_url), loadedUrl());
        // the verified path, behind the signature check
        mActivity.onProductPurchased(id, null);
        assertEquals(string(R.string.website_post_purchase_url), loadedUrl());
    }

    @Test
    public void pageLoadingShowsProgressOnlyAfterSplash() {
        start();
        mClient.onPageStarted(mWebView, loadedUrl(), null);
        // No progress dialog appears while the splash is still up, even though a page has started.
        assertFalse(ProgressDialogHelper.isShowing());
        mClient.onPageFinished(mWebView, loadedUrl());
        // Once the splash timer has fired, a new page start shows progress, and
        // onPageCommitVisible, not onPageFinished, hides it again.
        idleUntil(3120);
        mClient.onPageStarted(mWebView, loadedUrl(), null);
        assertTrue(ProgressDialogHelper.isShowing());
        mClient.onPageCommitVisible(mWebView, loadedUrl());
        assertFalse(ProgressDialogHelper.isShowing());
        assertEquals(View.VISIBLE, mWebView.getVisibility());
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the same parsed Uri, so it only serves callers that
        // read getUrl; a method with another return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void loadErrorsOfThePageShowNoInternet() {
        start();
        String url = loadedUrl();
        loadPage(url);
        // An HTTP error for a sub-resource leaves the WebView shown; only an error for the page's
        // own URL makes child 1 of the switch layout visible.
        mClient.onReceivedHttpError(mWebView, request("https://cdn.example.com/a.js"), null);
        assertEquals(View.VISIBLE, mWebView.getVisibility());
        mClient.onReceivedHttpError(mWebView, request(url), null);
        assertEquals(View.VISIBLE, ((ViewGroup) mActivity.findViewById(R.id.viewSwitchLayout)).getChildAt(1).getVisibility());
        mClient.onPageStarted(mWebView, url, null);
        // A network error reported between start and finish must leave the WebView hidden once the
        // page finishes.
        mClient.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        mClient.onPageFinished(mWebView, url);
        assertEquals(View.GONE, mWebView.getVisibility());
        loadPage(url);
        // An SSL error after a load that went through cleanly also hides the WebView.
        mClient.onReceivedSslError(mWebView, new SslErrorHandler(), null);
        assertEquals(View.GONE, mWebView.getVisibility());
    }

    @Test
    public void linksOfTheSiteStayOthersOpenInChromeOrAnyBrowser() {
        start();
        String other = "https://example.org/";
        // A URL on the site's own host is loaded in the WebView, and the override still returns
        // true for it.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "https://example.com/vpn-updates/news"));
        assertEquals("https://example.com/vpn-updates/news", loadedUrl());
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, other));
        assertEquals("com.android.chrome", shadowOf(mApp).getNextStartedActivity().getPackage());
        // From here startActivity throws for intents nothing resolves, so Chrome cannot be started
        // and the registered generic browser is used through a plain ACTION_VIEW intent.
        shadowOf(mApp).checkActivities(true);
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)),
                ShadowResolveInfo.newResolveInfo("Browser", "org.browser", "org.browser.Main"));
        mClient.shouldOverrideUrlLoading(mWebView, other);
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals(other, browser.getDataString());
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "tel:1"));
    }

    @Test
    public void backGoesBackOnlyWhenBrowsingAndNotLoading() {
        startWithoutBilling();
        shadowOf(mWebView).setCanGoBack(true);
        // This press, made before any page has loaded, and the next, made while a page is loading,
        // must both leave goBack uncalled; only after onPageFinished does back reach it.
        mActivity.onBackPressed();
        idleUntil(11123);
        mClient.onPageStarted(mWebView, loadedUrl(), null);
        mActivity.onBackPressed();
        assertEquals(0, shadowOf(mWebView).getGoBackInvocations());
        mClient.onPageFinished(mWebView, loadedUrl());
        mActivity.onBackPressed();
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
    }

    @Test
    public void webSettingsFollowResources() {
        start();
        WebSettings settings = mWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertTrue(settings.getBuiltInZoomControls() && settings.supportZoom() && !settings.getDisplayZoomControls());
    }

    @Test
    public void closeCancelsTimersReleasesBillingAndDestroysWebView() {
        start();
        mController.destroy();
        // Idling past 3120 ms after destroy leaves the splash visible, showing that its timer was
        // cancelled rather than fired.
        idleUntil(3120);
        assertEquals(View.VISIBLE, visibility(R.id.splashView));
        // Destroy must unbind exactly one service connection.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        assertTrue(shadowOf(mWebView).wasDestroyCalled());
    }
}
