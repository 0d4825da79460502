/*
 * Hosts one site in a full-screen WebView and shows native overlay cards on top of it: an intro
 * splash, then error or offline screens. onCreate builds the view stack, configures the browser,
 * shows the intro and schedules the first load; the network callback and onResume reload once
 * connectivity returns. The flags problem, disconnected and opening decide which card is visible
 * and whether a reload may start. A 25-second timeout runnable on the main handler turns a stalled
 * load into an error card. Off-site links, downloads and the login pages go to external apps.
 * Microphone and file-chooser requests from the page are held in fields until the Android
 * permission or activity result answers them.
 */
package net.oblaren.supporter.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public final class MainActivity extends Activity {
    /**
     * Starting and fallback value of currentUrl, used when no saved URL passes isOwnSite.
     */
    private static final String HOME = "https://helper-site.example/";
    private static final String HOST = "helper-site.example";
    private static final int ACCENT = 0xff2dff7f;
    private static final int BACKGROUND = 0xff030907;
    private static final int FOREGROUND = 0xffeaf5ef;
    private static final int MUTED = 0xffa5bcb0;
    private static final int WARNING = 0xffffc567;
    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which flow a result
     * belongs to.
     */
    private static final int PICK_FILE = 12;
    private static final int AUDIO_PERMISSION = 11;

    private WebView browser;
    private FrameLayout overlay;
    private ProgressBar pageProgress;
    private ConnectivityManager connection;
    /**
     * Pending chooser callback. The code answers it exactly once: with the picked result, or with
     * null when it is replaced, when no picker app exists, or on destroy.
     */
    private ValueCallback<Uri[]> filePicker;
    /**
     * At most one pending microphone request. Any further request is denied while this is set.
     */
    private PermissionRequest microphone;
    /**
     * Network callbacks are not delivered on the main thread, so they post their UI work through
     * this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fires when a load takes too long. A validated network means a server issue card, otherwise
     * the offline card.
     */
    private final Runnable loadTimeout = () -> showProblem(hasInternet());
    private String currentUrl = HOME;
    /**
     * problem means an error card is showing. disconnected means that card is the offline one.
     * opening stays true until the intro delay ends. networkRegistered guards unregistering in
     * onDestroy.
     */
    private boolean problem, disconnected, opening = true, networkRegistered;
    private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
            // Only a validated network triggers a reload, and only when the offline card is up.
            if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                ui.post(() -> {
                    if (disconnected && !isFinishing() && !isDestroyed()) loadSite();
                });
            }
        }
        @Override public void onLost(Network n) {
            ui.post(() -> {
                // Ignored during the intro. hasInternet is checked again because another network
                // may already have become the default.
                if (!opening && !hasInternet() && !isFinishing() && !isDestroyed()) showProblem(false);
            });
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // May be null, and hasInternet then assumes the device is online.
        connection = getSystemService(ConnectivityManager.class);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        browser = new WebView(this);
        root.addView(browser, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        pageProgress.setVisibility(View.GONE);
        // Add order sets drawing order: the 3dp progress strip sits above the page and the
        // overlay, added last, covers both.
        root.addView(pageProgress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP));
        overlay = new FrameLayout(this);
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        configureBrowser();
        // A restored URL is kept only if it still points at the own site.
        if (state != null) {
            String saved = state.getString("site", HOME);
            if (isOwnSite(Uri.parse(saved))) currentUrl = saved;
        }
        showIntro();
        // The intro stays up for 1150 ms. opening is cleared before loading so the progress bar
        // and onLost handling take effect.
        ui.postDelayed(() -> { opening = false; loadSite(); }, 1150);
        if (connection != null) {
            connection.registerDefaultNetworkCallback(network);
            networkRegistered = true;
        }
    }

    private void configureBrowser() {
        browser.setBackgroundColor(BACKGROUND);
        WebSettings s = browser.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages cannot read local files or content providers, and mixed http subresources are
        // blocked.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
        browser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations always stay inside the WebView.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                // Google login pages are opened outside the app
                if (isOwnSite(uri) && !"/google-login".equals(uri.getPath()) && !"google_login".equals(uri.getQueryParameter("page"))) return false;
                openExternal(uri);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Off-site pages are ignored, so currentUrl only ever holds own-site URLs.
                if (!isOwnSite(Uri.parse(url))) return;
                currentUrl = url;
                ui.removeCallbacks(loadTimeout);
                // Each page start restarts the 25-second timer.
                ui.postDelayed(loadTimeout, 25000);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The problem check keeps an error card from being hidden by the finish event that
                // follows stopLoading. A finish for a URL other than currentUrl leaves the overlay
                // up.
                if (problem || !url.equals(currentUrl) || !isOwnSite(Uri.parse(url))) return;
                ui.removeCallbacks(loadTimeout);
                overlay.setVisibility(View.GONE);
                // Persists session cookies after each successful own-site page.
                CookieManager.getInstance().flush();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures of the own site count. Subresource errors are ignored.
                if (request.isForMainFrame() && isOwnSite(request.getUrl())) showProblem(hasInternet());
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // 4xx responses stay visible as page content. Only 5xx replaces them with the
                // server card.
                if (request.isForMainFrame() && isOwnSite(request.getUrl()) && response.getStatusCode() >= 500) showProblem(hasInternet());
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                pageProgress.setProgress(value);
                // The strip is hidden at 100, while an error card shows, and during the intro.
                pageProgress.setVisibility(value < 100 && !problem && !opening ? View.VISIBLE : View.GONE);
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Denies unless audio capture is asked for, the origin is the own site and nothing
                // is pending. Even when more is requested, only audio capture is ever granted.
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        || !isOwnSite(request.getOrigin()) || microphone != null) { request.deny(); return; }
                // With the permission already held the grant is immediate. Otherwise the request
                // waits in microphone until onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else { microphone = request; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION); }
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (microphone == request) microphone = null; }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false leaves the callback unused, so no chooser opens while an
                // off-site page is current.
                if (!isOwnSite(Uri.parse(currentUrl))) return false;
                // An older pending chooser is cancelled with null before it is replaced.
                if (filePicker != null) filePicker.onReceiveValue(null);
                filePicker = callback;
                // If no app can handle the chooser intent, the callback is answered with null
                // right away.
                try { startActivityForResult(params.createIntent(), PICK_FILE); }
                catch (ActivityNotFoundException e) { filePicker.onReceiveValue(null); filePicker = null; }
                return true;
            }
        });
        // Downloads never happen in-app. They go through openExternal, so only https links reach
        // another app.
        browser.setDownloadListener((url, agent, disposition, type, size) -> openExternal(Uri.parse(url)));
    }

    private static boolean isOwnSite(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        // Any other scheme, such as http or intent, is silently dropped.
        if (!"https".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme)) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "ما فيه تطبيق يفتح هذا الرابط", Toast.LENGTH_SHORT).show(); }
    }

    private boolean hasInternet() {
        // Without a ConnectivityManager the app assumes it is online, so loads are still
        // attempted.
        if (connection == null) return true;
        NetworkCapabilities c = connection.getNetworkCapabilities(connection.getActiveNetwork());
        // An active network that is missing or unvalidated counts as offline.
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void loadSite() {
        // When offline, the offline card is shown and nothing loads.
        if (!hasInternet()) { showProblem(false); return; }
        // A retry swaps the error card for the intro. onPageFinished hides it once the page
        // arrives.
        if (problem) showIntro();
        disconnected = false;
        problem = false;
        browser.loadUrl(currentUrl);
        ui.removeCallbacks(loadTimeout);
        // Armed here as well as in onPageStarted, so a load that never starts still times out.
        ui.postDelayed(loadTimeout, 25000);
    }

    private void showIntro() {
        // showCard clears the overlay, so the intro replaces any card already shown.
        LinearLayout card = showCard(ACCENT);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.supporter_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
        addText(card, "مساعدك", 34, FOREGROUND, true, 10);
        addText(card, "جاري فتح مساعدك", 15, MUTED, false, 6);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
        params.topMargin = dp(22);
        card.addView(spinner, params);
        // The logo starts at 15% opacity and 78% scale and grows to full over 580 ms.
        logo.setAlpha(0.15f); logo.setScaleX(0.78f); logo.setScaleY(0.78f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(580).start();
    }

    private void showProblem(boolean serverIssue) {
        // A repeat of the same kind of problem is ignored. For example, with problem and
        // disconnected both true, showProblem(false) returns because true == !false. Switching
        // between server and offline rebuilds the card.
        if (problem && disconnected == !serverIssue) return;
        problem = true;
        disconnected = !serverIssue;
        ui.removeCallbacks(loadTimeout);
        browser.stopLoading();
        pageProgress.setVisibility(View.GONE);
        LinearLayout card = showCard(WARNING);
        TextView icon = addText(card, serverIssue ? "!" : "↯", 34, WARNING, true, 0);
        icon.setBackground(rounded(0xff302414, 0xff806234, 36));
        icon.setGravity(Gravity.CENTER);
        icon.getLayoutParams().height = dp(66);
        icon.getLayoutParams().width = dp(66);
        addText(card, serverIssue ? "تعذّر فتح مساعدك" : "أنت غير متصل بالإنترنت", 25, FOREGROUND, true, 18);
        addText(card, serverIssue ? "الموقع ما استجاب. جرّب فتحه مرة ثانية." : "تأكد من اتصال Wi\u2011Fi أو بيانات الجوال، وسنحاول فتح الصفحة عند عودة الاتصال.", 15, MUTED, false, 9);
        // Retry goes through loadSite, so connectivity is checked again first.
        addButton(card, "إعادة المحاولة", true).setOnClickListener(v -> loadSite());
        // The settings shortcut appears on the offline card only.
        if (!serverIssue) addButton(card, "إعدادات الاتصال", false)
                .setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));
    }

    private LinearLayout showCard(int borderColor) {
        overlay.removeAllViews();
        overlay.setVisibility(View.VISIBLE);
        // A clickable overlay swallows touches, so the page underneath cannot be tapped.
        overlay.setClickable(true);
        // Right-to-left layout matches the Arabic text on the cards.
        overlay.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable();
        // Comparing against WARNING picks the amber-tinted gradient for error cards and the green
        // one otherwise.
        bg.setColors(new int[]{borderColor == WARNING ? 0xff202213 : 0xff0b2a1c, BACKGROUND});
        bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bg.setGradientRadius(dp(420));
        overlay.setBackground(bg);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(26), dp(24), dp(24));
        card.setBackground(rounded(0xff0c1a13, borderColor == WARNING ? 0xff5c4726 : 0xff24563b, 26));
        // Screen width minus a 36dp margin, capped at 420dp. At density 2 and 720px wide: 720 − 72
        // = 648, which is below 840, so 648px.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(36), dp(420));
        overlay.addView(card, new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER));
        return card;
    }

    /**
     * sp is the text size in scaled pixels and top is a margin in dp.
     */
    private TextView addText(LinearLayout card, String value, int sp, int color, boolean bold, int top) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(color);
        text.setTextSize(sp);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(dp(2), 1.1f);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(top);
        card.addView(text, params);
        return text;
    }

    private Button addButton(LinearLayout card, String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(primary ? BACKGROUND : FOREGROUND);
        button.setBackground(rounded(primary ? ACCENT : 0xff14231a, primary ? ACCENT : 0xff35513e, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The primary button sits 20dp below the text, a secondary one 10dp below the previous
        // button.
        params.topMargin = dp(primary ? 20 : 10);
        card.addView(button, params);
        return button;
    }

    private GradientDrawable rounded(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Rounds to whole pixels. At density 2.625, dp(3) = round(7.875) = 8.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != AUDIO_PERMISSION || microphone == null) return;
        // The site is checked again when the answer arrives, so a grant never reaches a page that
        // has since gone off-site.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && isOwnSite(Uri.parse(currentUrl))) {
            microphone.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else microphone.deny();
        // Cleared so the next page request can be accepted.
        microphone = null;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FILE && filePicker != null) {
            // parseResult turns the activity result into the URI array expected by the page, or
            // null when the user cancelled.
            filePicker.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            filePicker = null;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Returning from the connection settings reloads if the offline card is up and the network
        // is back. During the intro this is skipped because the delayed load will run.
        if (!opening && disconnected && hasInternet()) loadSite();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // The saved URL is checked with isOwnSite again when it is restored in onCreate.
        state.putString("site", currentUrl);
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() {
        // While an error card shows, back leaves the activity instead of moving through page
        // history.
        if (!problem && browser.canGoBack()) browser.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Drops the pending timeout and delayed first load so they cannot run against a destroyed
        // WebView.
        ui.removeCallbacksAndMessages(null);
        if (networkRegistered) connection.unregisterNetworkCallback(network);
        // Pending page requests are answered before the browser is destroyed.
        if (microphone != null) microphone.deny();
        if (filePicker != null) filePicker.onReceiveValue(null);
        browser.destroy();
        super.onDestroy();
    }
}
