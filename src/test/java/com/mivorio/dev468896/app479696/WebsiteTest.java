/*
 * Tests the website screen that the launcher's third row opens, with its WebView driven by hand.
 * The helpers replay what a real WebView would do, such as the history entry, page start, page
 * finish, link taps and load errors, by calling the screen's WebViewClient directly. Links are
 * checked against placeholder apps registered in the package manager, so each test decides which
 * schemes have a handler. Activity checking is switched on, so a start that no app matches fails
 * as it would on a device, and that failure is what sends the screen to its toasts. Further tests
 * cover back navigation, the refresh item's pulse while a page loads, the retry dialog after an
 * error, handing downloads to other apps, refused location prompts and the URI helpers.
 */
package com.mivorio.dev468896.app479696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Asset folder the screen loads its pages from; every local page URL in these tests is built
     * from it.
     */
    private static final String PAGES = "file:///android_asset/Website362156/";
    private ActivityController<Website362156> controller;
    private Website362156 site;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openWebsiteFromLauncher() {
        Host.start();
        Activity launcher = Host.launchApp().get();
        // Row 2 is the launcher entry that opens the website screen.
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(2);
        controller = Host.follow(launcher);
        site = controller.get();
        webView = (WebView) site.findViewById(R.id.webView1);
        // The client the screen installed; the tests call it directly instead of loading real
        // pages.
        client = shadowOf(webView).getWebViewClient();
        // Makes startActivity throw when no registered activity resolves the intent, as on a
        // device with no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** The WebView shows a page: it enters the history, then starts and finishes loading. */
    private void show(String url) {
        // The history entry goes first, so the WebView already reports the new URL when the client
        // hears of the page.
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private static WebResourceRequest request(String url) {
        // Describes a main-frame GET made with a gesture, the kind of request a tapped link
        // produces.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A tapped link: the WebView asks the client, and shows the page itself unless it was taken. */
    private boolean tap(String url) {
        // true means the client handled the link itself, by starting an activity or showing a
        // toast.
        boolean taken = client.shouldOverrideUrlLoading(webView, request(url));
        if (!taken) {
            show(url);
        }
        return taken;
    }

    /** Another app on the device, taking the action for the schemes. */
    private IntentFilter install(String name, String action, String... schemes) {
        // The package and class names are placeholders; only the filter decides what the app
        // takes.
        ComponentName component = new ComponentName("other." + name, "other." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts only match filters with the default category, so without it no
        // link would resolve to these apps.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(site.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(site.getPackageManager()).addIntentFilterForActivity(component, filter);
        // Returned so a caller can widen it, as the download test does.
        return filter;
    }

    private static void assertStarted(Intent intent, String action, String data) {
        // The expected data doubles as the failure message, naming the link when nothing was
        // started.
        assertNotNull(data, intent);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void loadsTheStartPageAndANavigationPageInstead() {
        // Opening the screen from the launcher loads index.html straight away.
        assertEquals(PAGES + "index.html", shadowOf(webView).getLastLoadedUrl());
        // The app's own link opens the web screen on the page it names.
        show(PAGES + "index.html");
        // A link in the app's own scheme is taken, and it opens a new web screen rather than
        // loading in this one.
        assertTrue(tap("mivorio://Website362156/about.html"));
        // The started intent is launched as a real screen to see which page it loads.
        Website362156 about = Host.<Website362156>launch(shadowOf(site).getNextStartedActivity()).get();
        WebView aboutView = (WebView) about.findViewById(R.id.webView1);
        assertEquals(PAGES + "about.html", shadowOf(aboutView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppsTheirSchemesSayOrLoadInPlace() {
        install("dialer", Intent.ACTION_DIAL, "tel");
        install("messages", Intent.ACTION_SENDTO, "sms", "smsto");
        install("viewer", Intent.ACTION_VIEW, "mailto", "geo", "market", "vnd.youtube");
        show(PAGES + "index.html");
        // Each row holds the tapped link, the expected action and the expected data. The tel and
        // mailto links written with "//" are started without it, while the market link keeps its
        // "//".
        String[][] links = {
                {"tel://+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100"},
                {"mailto://info@example.com?subject=Hi", Intent.ACTION_VIEW, "mailto:info@example.com?subject=Hi"},
                {"geo:0,0?q=Main+St", Intent.ACTION_VIEW, "geo:0,0?q=Main+St"},
                {"market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] link : links) {
            assertTrue(link[0], tap(link[0]));
            assertStarted(shadowOf(site).getNextStartedActivity(), link[1], link[2]);
        }
        // A web page and a local page are not taken, start nothing and load in place.
        for (String page : new String[] {"http://www.example.com/", PAGES + "about.html"}) {
            assertFalse(page, tap(page));
            assertNull(shadowOf(site).getNextStartedActivity());
            assertEquals(page, webView.getUrl());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsTheToastOfItsKind() {
        show(PAGES + "index.html");
        // No placeholder app is registered in this test, so every start fails and each row pairs a
        // link with the toast for its kind. The failed custom link's message shows the path
        // decoded, with %20 as a space.
        String[][] links = {
                {"tel:+15550100", "No dialer is available"},
                {"sms:+15550100", "No app found to open this link"},
                {"mailto:info@example.com", "No email app is set up"},
                {"geo:0,0", "No app found to open this map location"},
                {"market://details?id=a.b", "No app found to open this store link"},
                {"vnd.youtube:abc", "No app found to open this link"},
                {"mivorio://Nowhere/a%20b.html", "Failed to open mivorio://Nowhere/a b.html"}};
        for (String[] link : links) {
            // Cleared each time, so the toast that is read belongs to this link.
            ShadowToast.reset();
            assertTrue(link[0], tap(link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(site).getNextStartedActivity());
        }
    }

    private void pressBack() {
        // Both halves of the key press are sent, covering a screen that reacts to either one.
        site.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        site.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        show(PAGES + "index.html");
        // Not taken, so the history now holds index.html and then about.html.
        tap(PAGES + "about.html");
        pressBack();
        // The first back steps back through the history and keeps the screen open.
        assertEquals(PAGES + "index.html", webView.getUrl());
        assertFalse(site.isFinishing());
        pressBack();
        // With no history left to go back to, back finishes the screen.
        assertTrue(site.isFinishing());
    }

    @Test
    public void onceTheRendererIsGoneBackLeaves() {
        show(PAGES + "index.html");
        tap(PAGES + "about.html");
        // Once the renderer is gone, back leaves at once even though about.html has a page behind
        // it.
        client.onRenderProcessGone(webView, null);
        pressBack();
        assertTrue(site.isFinishing());
    }

    private void runFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each step moves the main looper's clock by 16 ms, one frame at the delay set in the
            // refresh test.
            shadowOf(site.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void refreshReloadsTheCurrentPageAndPulsesWhileAPageLoads() {
        // Frames come as the clock moves, so the refresh item's animation can be watched.
        ShadowChoreographer.setPaused(true);
        // Frames are paused so they happen only as runFrames moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        show(PAGES + "index.html");
        Menu menu = ((Toolbar) site.findViewById(R.id.toolbar)).getMenu();
        Drawable icon = menu.findItem(R.id.refresh).getIcon();
        // Only the history entry and the start callback are sent here; the finish is held back so
        // the screen stays in its loading state.
        shadowOf(webView).pushEntryToHistory(PAGES + "about.html");
        client.onPageStarted(webView, PAGES + "about.html", null);
        // 20 frames of 16 ms are 320 ms of animation, after which the icon's alpha must be below
        // 200.
        runFrames(20);
        assertTrue(icon.getAlpha() < 200);
        client.onPageFinished(webView, PAGES + "about.html");
        runFrames(20);
        // Once loading has ended and time has passed, the icon is back at full opacity, 255.
        assertEquals(255, icon.getAlpha());

        // Refresh reloads the page being shown, about.html, not the start page.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertEquals(PAGES + "about.html", shadowOf(webView).getLastLoadedUrl());
    }

    private void failToLoad(String url) {
        // A host-lookup failure on a main-frame request, as when the network cannot be reached.
        client.onReceivedError(webView, request(url), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // Idles so any work the error posts has run before the assertions.
        Host.idle();
    }

    @Test
    public void aLoadErrorBlanksThePageAndOffersRetry() {
        show(PAGES + "index.html");
        failToLoad(PAGES + "index.html");
        // The failed page is replaced by a blank page.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        // Once the blank page has finished, the history is cleared, so back cannot return to the
        // failed page.
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Retry reloads the page that failed, not the blank one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PAGES + "index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyTheShownPageErrorBlanksAndOnlyAVisibleScreenAsks() {
        show(PAGES + "index.html");
        // The error's URL is not the shown page, so nothing is blanked and no dialog opens.
        failToLoad("http://www.example.com/missing.png");
        assertEquals(PAGES + "index.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // While paused, the screen still blanks the failed page but asks nothing.
        controller.pause();
        failToLoad(PAGES + "index.html");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDownloadGoesToAViewerOfItsTypeElseTheBrowser() throws Exception {
        String url = "http://127.0.0.1/files/brochure.pdf";
        // Only a browser that takes browsable http views is registered, so the PDF goes to it as a
        // plain browsable link.
        install("browser", Intent.ACTION_VIEW, "http").addCategory(Intent.CATEGORY_BROWSABLE);
        // The arguments are the URL, user agent, content disposition, MIME type and length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1000);
        Intent started = shadowOf(site).getNextStartedActivity();
        assertStarted(started, Intent.ACTION_VIEW, url);
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Once a viewer declares the PDF type, the started intent carries that type.
        install("pdf", Intent.ACTION_VIEW, "http").addDataType("application/pdf");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1000);
        started = shadowOf(site).getNextStartedActivity();
        assertStarted(started, Intent.ACTION_VIEW, url);
        assertEquals("application/pdf", started.getType());
    }

    @Test
    public void aPageAskingForTheLocationIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // Starts as true, so the assertion also fails if the callback is never called.
        boolean[] answer = {true};
        // The answer stays false only if the callback gets the same origin with both allow and
        // retain false.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.example.com",
                (origin, allow, retain) -> answer[0] = allow || retain || !"http://www.example.com".equals(origin));
        assertFalse(answer[0]);
    }

    @Test
    public void uriRules() {
        // The slashes after tel: are dropped, leaving only the number.
        assertEquals("tel:123", UriClassifier.getTelNumber(Uri.parse("tel:///123")).toString());
        assertTrue(UriClassifier.isCustomUri(Uri.parse("mivorio://Gallery60792")));
        // Only the scheme makes a URI custom; a host with the same spelling does not.
        assertFalse(UriClassifier.isCustomUri(Uri.parse("http://mivorio/")));
        // The "//" is removed while the query and fragment are kept.
        assertEquals("mailto:a@b.c?subject=x#top",
                IntentFactory.buildUri(Uri.parse("mailto://a@b.c?subject=x#top"), 0).toString());
        // The host names the screen to open, and a bare "/" path adds no extras.
        Intent screen = IntentFactory.forCustomUri(site, Uri.parse("mivorio://Gallery60792/"));
        assertEquals(Gallery60792.class.getName(), screen.getComponent().getClassName());
        assertNull(screen.getExtras());
    }
}
