/*
 * Drives MainActivity under Robolectric and checks what the user would meet. The tests reach the
 * WebView and its overlay through the view tree and call its WebViewClient, WebChromeClient,
 * download listener and network callback directly, as a WebView or the system would. They then
 * check the overlay's texts, the last URL loaded and the intents the activity started. Each test
 * starts the activity with start or launch, which fill controller, activity and browser; a test
 * that recreates the activity must look them up again. layer(1) is checked as the load-progress
 * layer and layer(2) as the overlay holding the intro and the problem cards.
 */
package net.oblaren.supporter.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * HOME ends in a slash, so NEWS is a path on the same site. Tests compare the last loaded URL
     * with these strings exactly.
     */
    private static final String HOME = "https://helper-site.example/", NEWS = HOME + "news";
    /**
     * Overlay texts, matched exactly against TextView text, so any wording change in the activity
     * must be copied here.
     */
    private static final String OPENING = "جاري فتح مساعدك", OFFLINE = "أنت غير متصل بالإنترنت";
    private static final String SERVER = "تعذّر فتح مساعدك", RETRY = "إعادة المحاولة";
    /**
     * The resource strings a WebView puts into a PermissionRequest; Mic requests carry them.
     */
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE, VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    /**
     * Tests read the network callbacks the activity registered with this manager through its
     * shadow.
     */
    private ConnectivityManager connection;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The first WebView under the current activity's decor view; after recreate it still points at
     * the old activity until it is looked up again.
     */
    private WebView browser;

    /**
     * Runs before each test, so every activity starts on an active, validated default network
     * unless the test switches it off before starting.
     */
    @Before public void online() {
        connection = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LaunchApp.network(true);
    }

    /**
     * A non-null bundle is handed to setup as saved instance state; null is a fresh start.
     */
    private void start(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        browser = LaunchApp.browser(activity);
    }

    /**
     * 1150 ms lets the intro pass; launchShowsIntroThenLoadsHome shows nothing has loaded before
     * that wait and HOME has loaded after it.
     */
    private void launch() { start(null); idle(1150); }

    /**
     * Advances the paused main looper's clock and runs every task due by then; idle(0) runs only
     * work already posted, such as work posted by a click or a callback.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private ShadowWebView web() { return shadowOf(browser); }
    private WebViewClient client() { return web().getWebViewClient(); }
    private WebChromeClient chrome() { return web().getWebChromeClient(); }
    /**
     * Index into the WebView's parent, so these tests depend on the layout's child order.
     */
    private View layer(int index) { return ((ViewGroup) browser.getParent()).getChildAt(index); }

    /** The views of the overlay (the root's third layer) while it shows. */
    private List<View> shown() {
        // Empty unless the overlay is VISIBLE, so texts() and click() never see a hidden card.
        return layer(2).getVisibility() == View.VISIBLE ? LaunchApp.views(layer(2)) : List.of();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Button extends TextView, so button labels such as RETRY also appear in this list.
        for (View v : shown()) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private void click(String label) {
        // Clicks every button with that label; with no match nothing happens and nothing fails, so
        // tests assert on the effect instead.
        for (View v : shown()) if (v instanceof Button && label.equals(((Button) v).getText().toString())) v.performClick();
        idle(0);
    }

    /**
     * Only the URL and the main-frame flag vary; the other getters are fixed as a plain GET with a
     * gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Follows a main-frame link: "stays", "dropped", or the URL handed out as ACTION_VIEW. */
    private String link(String url) {
        // False means the WebView loads the URL itself; true means the activity took it and either
        // started an intent or dropped it.
        if (!client().shouldOverrideUrlLoading(browser, request(url, true))) return "stays";
        return handedOut();
    }

    private String handedOut() {
        // Each call takes the oldest started intent off the queue; null means the activity started
        // nothing.
        Intent out = shadowOf(activity).getNextStartedActivity();
        if (out == null) return "dropped";
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        return out.getDataString();
    }

    /**
     * Fires the start and finish callbacks in the order a WebView would, with no favicon.
     */
    private void pageShown(String url) {
        client().onPageStarted(browser, url, null);
        client().onPageFinished(browser, url);
    }

    /**
     * Always reported as a main-frame request for HOME with an empty header map and no body; only
     * the status varies.
     */
    private void httpError(int status) {
        client().onReceivedHttpError(browser, request(HOME, true), new WebResourceResponse("text/html", "utf-8", status, "Status", Map.of(), null));
    }

    private void networkLost() {
        // The network is made unvalidated first, so a capability check inside the callback sees it
        // offline. The size check fails if the activity registered no callback or more than one.
        LaunchApp.network(false);
        assertEquals(1, shadowOf(connection).getNetworkCallbacks().size());
        shadowOf(connection).getNetworkCallbacks().iterator().next().onLost(connection.getActiveNetwork());
        idle(0);
    }

    @Test public void launchShowsIntroThenLoadsHome() {
        start(null);
        // Before any idling the overlay shows the intro: these two texts in this order and an
        // image with a drawable, and nothing has loaded yet.
        assertEquals(List.of("مساعدك", OPENING), texts());
        assertTrue(shown().stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        assertNull(web().getLastLoadedUrl());
        idle(1150);
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test public void offlineLaunchShowsOfflineCard() {
        // @Before already made the network active, so it is switched off here, before the activity
        // starts, to start offline.
        shadowOf(connection).setDefaultNetworkActive(false);
        launch();
        assertTrue(texts().contains(OFFLINE));
        click("إعدادات الاتصال");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Retrying while still offline keeps the offline card and loads nothing.
        click(RETRY);
        assertTrue(texts().contains(OFFLINE));
        assertNull(web().getLastLoadedUrl());
    }

    @Test public void finishedPageHidesOverlayAndProgressFollowsLoad() {
        launch();
        pageShown(HOME);
        assertEquals(View.GONE, layer(2).getVisibility());
        chrome().onProgressChanged(browser, 40);
        assertEquals(View.VISIBLE, layer(1).getVisibility());
        chrome().onProgressChanged(browser, 100);
        assertEquals(View.GONE, layer(1).getVisibility());
    }

    @Test public void linksStayOrGoOut() {
        launch();
        assertEquals("stays", link(NEWS));
        // Other hosts, the two login addresses on the own site, mailto and tel all leave as
        // ACTION_VIEW with the URL unchanged.
        for (String out : new String[]{"https://other.example/", HOME + "google-login", HOME + "?page=google_login", "mailto:a@other.example", "tel:123"}) {
            assertEquals(out, link(out));
        }
        // Plain http and intent: links are neither loaded nor handed out.
        assertEquals("dropped", link("http://other.example/"));
        assertEquals("dropped", link("intent://scan/#Intent;end"));
        // A subframe request is never overridden, even when it is off-site.
        assertFalse(client().shouldOverrideUrlLoading(browser, request("https://other.example/", false)));
        // From here startActivity throws when no activity resolves the intent. The activity must
        // start nothing and show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("dropped", link("https://other.example/"));
        assertEquals("ما فيه تطبيق يفتح هذا الرابط", ShadowToast.getTextOfLatestToast());
    }

    @Test public void ownSiteRule() {
        launch();
        // Scheme and host compare case-insensitively and an explicit 443 counts as the site.
        // Another port, user info, or a host that only begins with the site's host all go out.
        assertEquals("stays", link("HTTPS://Helper-Site.EXAMPLE/a"));
        assertEquals("stays", link("https://helper-site.example:443/a"));
        for (String out : new String[]{"https://helper-site.example:8443/a", "https://me@helper-site.example/a", "https://helper-site.example.other/a"}) {
            assertEquals(out, link(out));
        }
        // An http link to the site's own host is dropped as well.
        assertEquals("dropped", link("http://helper-site.example/a"));
    }

    @Test public void downloadsGoOut() {
        launch();
        // A download URL is handed out the same way as a link: https leaves as ACTION_VIEW and
        // http is dropped.
        web().getDownloadListener().onDownloadStart("https://files.example/a.pdf", "agent", "", "application/pdf", 1);
        assertEquals("https://files.example/a.pdf", handedOut());
        web().getDownloadListener().onDownloadStart("http://files.example/a.pdf", "agent", "", "application/pdf", 1);
        assertEquals("dropped", handedOut());
    }

    @Test public void mainFrameErrorsShowServerCard() {
        launch();
        pageShown(HOME);
        // A failed subframe resource and a 404 from httpError both leave the overlay hidden. Only
        // the main-frame onReceivedError brings up the server card, and it stays through the
        // onPageFinished that follows.
        client().onReceivedError(browser, request(HOME + "app.js", false), null);
        httpError(404);
        assertEquals(View.GONE, layer(2).getVisibility());
        client().onReceivedError(browser, request(HOME, true), null);
        client().onPageFinished(browser, HOME);
        assertTrue(texts().contains(SERVER));
        // The server card carries exactly one Button.
        assertEquals(1, shown().stream().filter(v -> v instanceof Button).count());
    }

    @Test public void stalledLoadTimesOut() {
        launch();
        // The load began during launch and never finishes. The opening text still shows 24 s later
        // and the server card has replaced it one second after that, so the timeout falls in that
        // window.
        idle(24000);
        assertTrue(texts().contains(OPENING));
        idle(1000);
        assertTrue(texts().contains(SERVER));
    }

    @Test public void retryFromServerCardReloadsCurrentPage() {
        launch();
        pageShown(NEWS);
        // The 503 comes after NEWS was shown, so the retry reloads NEWS rather than HOME and
        // brings back the opening text.
        httpError(503);
        assertTrue(texts().contains(SERVER));
        click(RETRY);
        assertTrue(texts().contains(OPENING));
        assertEquals(NEWS, web().getLastLoadedUrl());
    }

    @Test public void problemCardSwitchesKindAndIgnoresRepeat() {
        launch();
        httpError(500);
        // The card is the overlay's first child. A second server error keeps the same view, while
        // a network loss switches it to the offline card.
        View card = ((ViewGroup) layer(2)).getChildAt(0);
        httpError(502);
        assertSame(card, ((ViewGroup) layer(2)).getChildAt(0));
        networkLost();
        assertTrue(texts().contains(OFFLINE));
    }

    @Test public void connectivityLossAndReturn() {
        launch();
        pageShown(NEWS);
        networkLost();
        assertTrue(texts().contains(OFFLINE));
        // Passing capabilities with VALIDATED to the registered callback counts as the network's
        // return. The activity reloads the page shown last, NEWS, behind the opening text.
        NetworkCapabilities validated = LaunchApp.network(true);
        shadowOf(connection).getNetworkCallbacks().iterator().next().onCapabilitiesChanged(connection.getActiveNetwork(), validated);
        idle(0);
        assertTrue(texts().contains(OPENING));
        assertEquals(NEWS, web().getLastLoadedUrl());
    }

    @Test public void resumeReloadsWhenNetworkCameBack() {
        shadowOf(connection).setDefaultNetworkActive(false);
        launch();
        // The network returns while the activity is paused and no callback fires. resume alone
        // must notice and load HOME, with no idling in between.
        controller.pause();
        LaunchApp.network(true);
        controller.resume();
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    /**
     * Records how the activity answers a request: the resources granted, or that it was denied.
     */
    private static final class Mic extends PermissionRequest {
        final String origin; final String[] resources; String[] granted; boolean denied;
        Mic(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    private Mic ask(String origin, String... resources) {
        Mic mic = new Mic(origin, resources);
        chrome().onPermissionRequest(mic);
        return mic;
    }

    private void answerMicrophone(int result) {
        // Checks that the last runtime request asked for RECORD_AUDIO alone, then answers it with
        // that request's code.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{result});
    }

    @Test public void microphoneAskedThenGrantedOrDenied() {
        launch();
        // While the first request waits on the system dialog, a second one is denied at once. Once
        // granted, only AUDIO is granted, even though VIDEO was asked for too.
        Mic mic = ask(HOME, AUDIO, VIDEO);
        assertTrue(ask(HOME, AUDIO).denied);
        answerMicrophone(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{AUDIO}, mic.granted);
        // The earlier answer did not grant the permission to the app, so this request asks the
        // system again.
        Mic refused = ask(HOME, AUDIO);
        answerMicrophone(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        assertNull(refused.granted);
    }

    @Test public void microphoneRules() {
        launch();
        // A video-only request and a request from another origin are denied outright.
        assertTrue(ask(HOME, VIDEO).denied);
        assertTrue(ask("https://other.example/", AUDIO).denied);
        Mic cancelled = ask(HOME, AUDIO);
        // A request cancelled by the page gets nothing, even when the grant arrives later.
        chrome().onPermissionRequestCanceled(cancelled);
        answerMicrophone(PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.granted);
        // Once the app holds RECORD_AUDIO, a request is granted at once without asking, again with
        // AUDIO only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[]{AUDIO}, ask(HOME, AUDIO, VIDEO).granted);
    }

    /**
     * answered is kept apart from value because a null value is a valid answer.
     */
    private static final class Picked implements ValueCallback<Uri[]> {
        Uri[] value; boolean answered;
        @Override public void onReceiveValue(Uri[] v) { value = v; answered = true; }
    }

    private Picked choose() {
        Picked picked = new Picked();
        // True means the activity takes over the callback and must answer it later.
        assertTrue(chrome().onShowFileChooser(browser, picked, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        return picked;
    }

    private void pick(int result, Intent data) {
        // Answers the oldest picker started for a result; the parseResult shadow turns RESULT_OK
        // data into a one-Uri array and anything else into null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
    }

    @Test public void fileChooserAnswersThePage() {
        launch();
        // Both calls start a picker. The first callback is answered with null at once, and its
        // picker intent is taken off the queue so that pick answers the second one.
        Picked first = choose(), second = choose();
        assertTrue(first.answered && first.value == null);
        shadowOf(activity).getNextStartedActivityForResult();
        Uri file = Uri.parse("content://files/1");
        pick(Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, second.value);
        Picked cancelled = choose();
        pick(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered && cancelled.value == null);
        // With no picker able to handle the intent, the chooser answers null straight away.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Picked noPicker = choose();
        assertTrue(noPicker.answered && noPicker.value == null);
    }

    @Test public void savedUrlLoadsAfterRecreation() {
        launch();
        client().onPageStarted(browser, NEWS, null);
        // The later off-site page start is not kept; after recreation the activity reloads NEWS.
        client().onPageStarted(browser, "https://other.example/", null);
        controller.recreate();
        activity = controller.get();
        browser = LaunchApp.browser(activity);
        idle(1150);
        assertEquals(NEWS, web().getLastLoadedUrl());
    }

    @Test public void offSiteSavedUrlFallsBackHome() {
        Bundle saved = new Bundle();
        // "site" is the key the URL is saved under; an off-site value is ignored and HOME loads
        // instead.
        saved.putString("site", "https://other.example/");
        start(saved);
        idle(1150);
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test public void backMovesThroughHistoryUnlessCardShows() {
        launch();
        pageShown(HOME);
        // With history available, back calls goBack and the activity stays open. While the server
        // card shows, back finishes the activity without going back.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        httpError(500);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void destroyAnswersPendingRequests() {
        launch();
        Mic mic = ask(HOME, AUDIO);
        Picked picked = choose();
        // Destroying the activity denies the pending microphone request and answers the open
        // chooser with null.
        controller.pause().stop().destroy();
        assertTrue(mic.denied);
        assertTrue(picked.answered && picked.value == null);
    }
}
