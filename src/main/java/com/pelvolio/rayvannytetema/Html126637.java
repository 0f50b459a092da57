/*
 * Hosts a WebView that shows either a bundled asset page or a configured URL, with JavaScript, DOM
 * storage, databases and zoom turned on in onCreate. Link clicks pass through
 * UrlWebViewClient.handleUrl, which opens internal URIs and schemes such as tel, mailto, geo and
 * market in other apps, and lets ordinary URLs load in place. ChromeClient answers database quota
 * and geolocation prompts; a geolocation prompt may wait on a runtime permission request, whose
 * answer comes back through onRequestPermissionsResult. Page start and finish drive the refresh
 * menu item's loading state, and the back key walks the WebView history before leaving the
 * activity.
 */
package com.pelvolio.rayvannytetema;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html126637 extends AndromoActivity {

    private static AndromoActivity.SharedOptions sharedOptions = new AndromoActivity.SharedOptions();
    /**
     * Index 0 is fine and index 1 coarse location; both are requested together under request code
     * 1, which onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * -1 marks flags not yet loaded; onCreate fills them in from ActivityFlags once.
     */
    int activityFlags = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    private int unusedFlag = -1;
    /**
     * With this false, sms and smsto links go through launchIntent and the external-browser branch
     * of handleUrl is skipped.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set by the WebViewClient on page start and finish, so a menu created mid-load can show
     * loading straight away.
     */
    private boolean pageLoading = false;
    /**
     * False as initialized, so onCreate leaves geolocation off and ChromeClient denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt waiting on the runtime permission dialog; both fields are cleared once
     * the result is delivered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name; it does nothing without a WebView, and a
     * missing method or a failed call is ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Html126637_activity_title);
    }

    @Override
    protected final boolean usesSharedOptions() {
        return sharedOptions.matches(this, "none");
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdConfig.Placement placement = AdConfig.Placement.CONTENT;
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAdLayout, placement);
    }

    /**
     * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.activityFlags == -1) {
            this.activityFlags = ActivityFlags.get(this);
        }
        applyTitle(R.string.Html126637_activity_title);

        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished needs this
        // instance created first.
        CookieSyncManager.createInstance(this);

        this.webView = findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeClient());

        if (this.geolocationEnabled) {
            // allow Geo JS to ask permission
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new UrlWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Lollipop and later: HTTP content is allowed on HTTPS pages in compatibility mode, and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom stays on while its on-screen buttons are hidden, leaving pinch gestures.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are handed to another app as ACTION_VIEW with the reported MIME type; if none
        // can handle it, the URL is opened through IntentUtils.
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html126637.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html126637.this.webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // like an empty page.
            navigationPage = intent.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE);
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html126637" + navigationPage;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html126637_webview_content));
        }

        AdConfig.Placement placement = AdConfig.Placement.CONTENT;
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAdLayout, placement);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page events can toggle it; a load that began before the menu existed
        // is shown at once.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is the only item handled here; it reloads the current page.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through reflection, and cookie syncing stops while the activity is
        // in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled; any other result goes
        // to super.
        if (requestCode != 1 || this.geolocationCallback == null || this.geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Allowed only with at least one result and all of them granted: an empty array counts as
        // denied, and [GRANTED, DENIED] gives false.
        boolean isAllowed = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllowed = false;
                break;
            }
        }
        // retain false means the page asks again next time; clearing the fields sends later
        // results to super.
        this.geolocationCallback.invoke(this.geolocationOrigin, isAllowed, false);
        this.geolocationCallback = null;
        this.geolocationOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved WebView state is restored by onCreate when no navigation page is requested.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota granted is twice the estimated size, e.g. 5 MB estimated gives 10 MB,
            // whatever the current quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation turned off denies at once without asking the user.
            if (!Html126637.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            int fineLocationPermission = ContextCompat.checkSelfPermission(Html126637.this, locationPermissions[0]);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(Html126637.this, locationPermissions[1]);
            // Both permissions must be granted; if either is missing, both are requested.
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so the asynchronous permission result, or the dialog below, can answer this
            // prompt.
            Html126637.this.geolocationCallback = callback;
            Html126637.this.geolocationOrigin = origin;

            // When neither permission needs a rationale, including a first request, the system
            // dialog is shown straight away.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html126637.this, locationPermissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html126637.this, locationPermissions[1])) {
                // request directly where user has not rejected permission request
                ActivityCompat.requestPermissions(Html126637.this, locationPermissions, 1);
                return;
            }

            // explain why we need location before repeating the request
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // OK repeats the permission request, whose result arrives in
                    // onRequestPermissionsResult; Cancel denies the prompt.
                    switch (which) {
                        default:
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html126637.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Html126637.this.geolocationCallback.invoke(Html126637.this.geolocationOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without a button also denies the prompt.
                    Html126637.this.geolocationCallback.invoke(Html126637.this.geolocationOrigin, false, false);
                }
            };

            new AlertDialog.Builder(Html126637.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
        }
    }

    private final class UrlWebViewClient extends WebViewClient {

        /**
         * The last URL handled or loaded; an about:blank load replays it.
         */
        String lastUrl;

        UrlWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URI first, and reports any failure to build or start the intent with a toast
         * and a false result.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html126637.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html126637.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is handled here and the WebView must not load it, false to let
         * the WebView load it. Cases are tried in order: internal URIs, tel, sms and smsto,
         * mailto, geo, market, vnd.youtube, external mode, about:blank, then everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            Uri replacement = null;
            // Internal URIs are always consumed, and a toast shows the display form when they
            // cannot be opened.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openInternalUri(Html126637.this, uri)) {
                    String formattedUrl = Html126637.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(Html126637.this.getApplicationContext(), formattedUrl, Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links are normalized and rewritten, then sent to the dialer with ACTION_DIAL
                // rather than called directly.
                launchExternal(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Html126637.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchIntent(UriRewriter.rewrite(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    launchExternal(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else {
                    if ("geo".equals(scheme)) {
                        launchExternal(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
                    }
                    if ("market".equals(scheme)) {
                        launchExternal(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    }
                    if ("vnd.youtube".equals(scheme)) {
                        launchExternal(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    }
                    // In external mode, local URIs still load in the WebView, while all others are
                    // converted and opened outside the app.
                    if (Html126637.this.externalSchemesEnabled) {
                        Uri externalUri = null;
                        String externalUrl = null;
                        try {
                            if (UriUtils.isLocalUri(uri)) {
                                this.lastUrl = url;
                                return false;
                            }
                            externalUri = UriRewriter.toExternal(uri);
                            externalUrl = externalUri.toString();
                            try {
                                IntentUtils.openUrl(view.getContext(), externalUrl);
                            } catch (ActivityNotFoundException ignored) {
                                Toast.makeText(Html126637.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastUrl = externalUrl;
                            return true;
                        } catch (Exception ignored) {
                            // fall through to the failure message below
                        }
                        // Reached only when an exception left the try above; the message shows the
                        // simplified local URI, the converted URI if conversion succeeded, or the
                        // raw URI.
                        String formattedUrl;
                        String unwrapped;
                        if (UriUtils.isLocalUri(uri)) {
                            unwrapped = UriUtils.simplify(UriUtils.toDisplayString(uri));
                            formattedUrl = Html126637.this.getString(R.string.failed_to_open_url, unwrapped);
                        } else if (externalUri != null) {
                            formattedUrl = Html126637.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri));
                            Toast.makeText(Html126637.this.getApplicationContext(), formattedUrl, Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        } else {
                            unwrapped = UriUtils.toDisplayString(uri);
                            formattedUrl = Html126637.this.getString(R.string.failed_to_open_url, unwrapped);
                        }
                        Toast.makeText(Html126637.this.getApplicationContext(), formattedUrl, Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                    // The webkit asset URL loads in the WebView without changing lastUrl.
                    if (!"file:///android_asset/webkit/".equals(url)) {
                        // about:blank replays the last URL: if it used one of the listed schemes,
                        // it is dispatched again through handleUrl, e.g. lastUrl "tel:123"
                        // redials; otherwise it is reloaded.
                        if ("about:blank".equalsIgnoreCase(url)) {
                            Uri lastUri = Uri.parse(this.lastUrl);
                            if (lastUri != null) {
                                String lastScheme = lastUri.getScheme();
                                if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                    replacement = lastUri;
                                }
                            }
                            if (replacement != null) {
                                handleUrl(view, replacement);
                            } else {
                                view.loadUrl(this.lastUrl);
                            }
                            return true;
                        }
                        // Ordinary URLs are recorded and left to the WebView to load.
                        this.lastUrl = url;
                        return false;
                    } else {
                        return false;
                    }
                }
            }
        }

        /**
         * Records the URI, then starts an intent with the given action; a failMessageId of 0
         * suppresses the failure toast.
         */
        private boolean launchExternal(String action, Uri uri, int failMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html126637.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMessageId != 0) {
                    Toast.makeText(Html126637.this.getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh item and syncs cookies to storage.
            Html126637.this.pageLoading = false;
            if (Html126637.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Html126637.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marking the page as loading lets a menu created later show the loading state.
            Html126637.this.pageLoading = true;
            Html126637.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload used on API 24 and later sends its URL through the same
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }
}
