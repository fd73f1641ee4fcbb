/*
 * Hosts a full-screen WebView whose first page depends on the subscription status reported by the
 * in-app billing library. onCreate starts billing initialization and posts two delayed tasks: one
 * hides the splash view, and the other starts browsing as non-premium if billing has not answered.
 * startBrowsing acts only once, so whichever of onBillingInitialized, onBillingError or the
 * timeout comes first picks the premium or regular URL. The nested WebView client shares the error
 * flag, target URL and premium flag with the activity. It uses them to toggle the progress dialog,
 * swap between page content and the error view, and show the subscribe button only to non-premium
 * users.
 */
package com.github.dalvaza;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    /**
     * Child positions inside mViewSwitchLayout passed to setView: index 0 is shown for page
     * content and index 1 for the error view.
     */
    private static final int VI_WEB_VIEW = 0;
    private static final int VI_NO_INTERNET = 1;

    /**
     * Compared against failing requests in the client, and replaced with each started page's URL,
     * so only failures of the page being loaded switch to the error view.
     */
    private static String mTargetUrl;

    private WebView mWebView;
    private ViewSwitchLayout mViewSwitchLayout;
    private View mSplashView;
    private BillingProcessor mBillingProcessor;
    /**
     * Set once by startBrowsing; it blocks a second start and gates back navigation through
     * history.
     */
    private boolean mStartedBrowsing;
    /**
     * Read after each page finishes to decide whether the subscribe button is shown.
     */
    private boolean mIsPremium;
    private Handler mBillingTimeoutHandler;
    /**
     * Stays true until the splash-hiding task runs; while it is true, page starts do not open the
     * progress dialog over the splash.
     */
    private boolean mSplashIsShowing;
    /**
     * Reset at each page start and set by any error callback; while it is true, page completion
     * keeps the error view instead of switching back to the web view.
     */
    private boolean mReceivedError;
    private AppCompatButton mSubscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        mSplashView = findViewById(R.id.splashView);
        mWebView = (WebView)findViewById(R.id.webView);
        mViewSwitchLayout = (ViewSwitchLayout)findViewById(R.id.viewSwitchLayout);
        mSubscribeButton = (AppCompatButton)findViewById(R.id.subscribeButton);
        // Initial value only; onPageStarted overwrites it with each URL that begins loading.
        mTargetUrl = getString(R.string.website_url);
        mBillingProcessor = BillingProcessor.newBillingProcessor(this,
                getString(R.string.billing_license_key), this);
        mBillingProcessor.initialize();
        // Both delayed tasks are posted on this handler, so onDestroy can cancel them together.
        mBillingTimeoutHandler = new Handler();
        // Start browsing as non-premium if billing does not initialize in time
        mBillingTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If billing answered first, this call returns at once because mStartedBrowsing is
                // already true.
                startBrowsing(false);
            }
        }, 11123);
        mSplashIsShowing = true;
        // Hides the splash regardless of billing; with millisecond delays, the splash goes after
        // about 3.1 s, while the fallback fires after about 11.1 s.
        mBillingTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSplashView.setVisibility(View.GONE);
                mSplashIsShowing = false;
            }
        }, 3120);
        mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAvailable = BillingProcessor.isIabServiceAvailable(v.getContext());
                // Because && stops at the first false operand, the processor is only queried when
                // the service is available, and isSubSupported is false whenever billing is
                // uninitialized.
                boolean isSubSupported = isAvailable && mBillingProcessor.isInitialized() && mBillingProcessor.isSubscriptionUpdateSupported();
                if (mBillingProcessor.isInitialized() && isAvailable && isSubSupported) {
                    mBillingProcessor.subscribe(MainActivity.this,
                            getString(R.string.billing_subscription_id));
                } else {
                    // Shown when any check fails; no purchase flow starts.
                    Toast.makeText(v.getContext(), R.string.billing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // No page loads here; the first load comes from startBrowsing.
        initWebView();
    }

    private void initWebView() {
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = mWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        // Mixed content mode exists only from Lollipop on, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setJavaScriptEnabled(true);
        // With use_cache set, cached copies are used even when expired, and the network is hit
        // only on a cache miss.
        if (getResources().getBoolean(R.bool.use_cache)) {
            settings.setAppCacheEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        if (getResources().getBoolean(R.bool.make_website_zoomable)) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            settings.setDisplayZoomControls(false);
        }
        // The nested client below, not the platform class, drives the progress dialog, the error
        // view and link handling.
        mWebView.setWebViewClient(new WebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress dialog exists, which is between a page start and its
        // completion.
        if (ProgressDialogHelper.isShowing())
            return;
        // History is walked only after browsing has started; otherwise back leaves the activity.
        if (mWebView.canGoBack() && mStartedBrowsing) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Loads the post-purchase page directly rather than through startBrowsing, so mIsPremium
        // keeps its value and the subscribe button still follows it.
        loadUrl(getString(R.string.website_post_purchase_url));
    }

    @Override
    public void onPurchaseHistoryRestored() { }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // If browsing already started, only the toast has an effect.
        startBrowsing(false);
        Toast.makeText(this, R.string.billing_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first chance at the purchase flow's result; results it
        // does not handle go to the superclass.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingInitialized() {
        boolean subscribed = false;
        TransactionDetails details = mBillingProcessor.getSubscriptionTransactionDetails(getString(R.string.billing_subscription_id));
        // Each link in the chain is null-checked, and only a subscription whose autoRenewing flag
        // is true counts as premium.
        if (details != null && details.purchaseInfo != null && details.purchaseInfo.purchaseData != null &&
                details.purchaseInfo.purchaseData.autoRenewing) {
            subscribed = true;
        }
        if (subscribed) {
            startBrowsing(true);
        } else {
            startBrowsing(false);
        }
    }

    private void startBrowsing(boolean premium) {
        // Only the first caller wins: if billing initializes at 2 s and loads the premium URL, the
        // timeout's startBrowsing(false) at 11123 ms returns here.
        if (mStartedBrowsing)
            return;
        mStartedBrowsing = true;
        mIsPremium = premium;
        loadUrl(getString(premium ? R.string.website_premium_url: R.string.website_url));
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onDestroy() {
        // Cancels the pending splash and fallback tasks so they do not run against destroyed
        // views.
        if (mBillingTimeoutHandler != null)
            mBillingTimeoutHandler.removeCallbacksAndMessages(null);
        if (mBillingProcessor != null)
            mBillingProcessor.release();
        if (mWebView != null)
            mWebView.destroy();
        // The dialog lives in a static field, so it must be dismissed here or it would outlive
        // this activity.
        ProgressDialogHelper.dismissProgress();
        super.onDestroy();
    }

    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // No dialog appears while the splash covers the screen; showProgress also ignores
            // calls while a dialog already exists.
            if (!mSplashIsShowing)
                ProgressDialogHelper.showProgress(MainActivity.this);
            // Hidden during the load and shown again in onPageFinished for non-premium users.
            mSubscribeButton.setVisibility(View.GONE);
            mReceivedError = false;
            // Records the URL being loaded so the error callbacks can ignore failures of
            // subresources.
            mTargetUrl = url;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base implementation cancels the load; the error view is then shown and stays
            // through onPageFinished because the flag is set.
            super.onReceivedSslError(view, handler, error);
            mViewSwitchLayout.setView(VI_NO_INTERNET);
            mReceivedError = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Deprecated callback used on older releases; only a failure of the main URL switches
            // views.
            if (failingUrl.equals(mTargetUrl)) {
                mViewSwitchLayout.setView(VI_NO_INTERNET);
                mReceivedError = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Per-request counterpart; subresource failures are filtered out by comparing with
            // mTargetUrl.
            if (request.getUrl().toString().equals(mTargetUrl)) {
                mViewSwitchLayout.setView(VI_NO_INTERNET);
                mReceivedError = true;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses for the main URL count as errors too.
            if (request.getUrl().toString().equals(mTargetUrl)) {
                mViewSwitchLayout.setView(VI_NO_INTERNET);
                mReceivedError = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links whose URL contains "vpn-updates" stay in this WebView; every other link is
            // handed to an external app.
            if (url.contains("vpn-updates")) {
                view.loadUrl(url);
            } else {
                openInChromeApp(url);
            }
            // Returning true stops the WebView from loading the URL itself, since both branches
            // above already dealt with it.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Closes the dialog opened in onPageStarted.
            ProgressDialogHelper.dismissProgress();
            // If any error was flagged since this page started, the error view stays.
            if (!mReceivedError) {
                mViewSwitchLayout.setView(VI_WEB_VIEW);
            }
            mSubscribeButton.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onPageCommitVisible(WebView view, String url) {
            // Called when the new page's content is about to become visible, so the web view can
            // appear before onPageFinished, which repeats these steps.
            super.onPageCommitVisible(view, url);
            ProgressDialogHelper.dismissProgress();
            if (!mReceivedError) {
                mViewSwitchLayout.setView(VI_WEB_VIEW);
            }
        }
    }

    /**
     * Tries the browser package set on the intent first; if it is absent, the intent is resent
     * without a package so any app that handles the URL can open it, and if none exists the link
     * is dropped silently.
     */
    private void openInChromeApp(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
