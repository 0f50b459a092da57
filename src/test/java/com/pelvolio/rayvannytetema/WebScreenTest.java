/*
 * Robolectric tests that drive the Html126637 web screen as a user would and check what it does in
 * return. Each test gets a freshly built and resumed activity from the field initializers, then
 * reaches its WebView by id and calls the client, download listener or chrome client the screen
 * installed there, through Robolectric shadows. Results are read from what the screen leaves
 * behind: the next started activity intent, the latest toast, the last loaded URL or a shadow's
 * invocation count.
 */
package com.pelvolio.rayvannytetema;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * setup() takes the activity through create, start, resume and visible, and JUnit builds a new
     * test instance per method, so no screen state carries over between tests.
     */
    private ActivityController<Html126637> controller = Robolectric.buildActivity(Html126637.class).setup();
    private Html126637 activity = controller.get();

    /**
     * Searches the activity captured at construction, so after a recreate the test must search the
     * new activity itself, as pageSurvivesRecreation does.
     */
    private WebView webView() {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Acts as if the page followed a link; true means the screen handled the URL itself and the
     * WebView must not load it.
     */
    private boolean tap(String url) {
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    /**
     * Takes and removes one recorded activity start, so each call consumes an intent and null
     * means none is left.
     */
    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherShowsTitlePageAndAdArea() {
        assertEquals(activity.getString(R.string.Html126637_activity_title), activity.getTitle().toString());
        assertEquals("file:///android_asset/Html126637/index.html", shadowOf(webView()).getLastLoadedUrl());
        LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
        // The ad area must hold exactly one child, a label with some text.
        assertEquals(1, ads.getChildCount());
        assertTrue(((TextView) ads.getChildAt(0)).getText().length() > 0);
    }

    @Test
    public void optionsMenuOpensTheAudioScreenAndBack() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem songs = null;
        for (int i = 0; i < menu.size(); i++) {
            // The item is matched by title, so the test does not depend on its position in the
            // menu.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.Audio485778_activity_title))) {
                songs = menu.getItem(i);
            }
        }
        assertTrue(activity.onOptionsItemSelected(songs));
        assertEquals(Audio485778.class.getName(), nextActivity().getComponent().getClassName());

        Host host = new Host();
        // AudioCacheService is made bindable before the audio screen is set up, and host is closed
        // only after that screen is destroyed.
        host.bindable(AudioCacheService.class);
        ActivityController<Audio485778> screen = Robolectric.buildActivity(Audio485778.class).setup();
        Audio485778 audio = screen.get();
        RoboMenu audioMenu = new RoboMenu(audio);
        audio.onCreateOptionsMenu(audioMenu);
        // The audio screen's menu has one item, and selecting it leads back to Html126637.
        assertEquals(1, audioMenu.size());
        assertTrue(audio.onOptionsItemSelected(audioMenu.getItem(0)));
        assertEquals(Html126637.class.getName(), shadowOf(audio).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
        host.close();
    }

    @Test
    public void navigationPageExtraOpensThatPage() {
        Intent intent = new Intent(activity, Html126637.class).putExtra("com.pelvolio.rayvannytetema.NAVIGATION_PAGE", "/more.html");
        Html126637 page = Robolectric.buildActivity(Html126637.class, intent).setup().get();
        WebView view = page.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html126637/more.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirApps() {
        // Each row pairs a tapped URL with the intent action the screen must start for it.
        String[][] links = {
                {"tel:555", Intent.ACTION_DIAL},
                {"sms:555", Intent.ACTION_SENDTO},
                {"smsto:555", Intent.ACTION_SENDTO},
                {"mailto:me@example.com", Intent.ACTION_VIEW},
                {"geo:1,2", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            assertTrue(link[0], tap(link[0]));
            Intent opened = nextActivity();
            assertEquals(link[0], link[1], opened.getAction());
            // The intent carries the tapped URL unchanged as its data.
            assertEquals(Uri.parse(link[0]), opened.getData());
        }
        // A plain http link is left to the WebView, so nothing is started.
        assertFalse(tap("http://127.0.0.1:8080/page.html"));
        assertNull(nextActivity());
        // An empty URL is still reported as handled.
        assertTrue(tap(""));
    }

    @Test
    public void internalLinksOpenScreensOrSayTheyFailed() {
        assertTrue(tap("andromo://Audio485778"));
        assertEquals(Audio485778.class.getName(), nextActivity().getComponent().getClassName());

        // Text after the screen name is passed on as the NAVIGATION_PAGE extra.
        assertTrue(tap("andromo://Html126637/more.html"));
        assertEquals("/more.html", nextActivity().getStringExtra("com.pelvolio.rayvannytetema.NAVIGATION_PAGE"));

        // An unknown screen starts nothing and the toast quotes the whole URL.
        assertTrue(tap("andromo://Nowhere"));
        assertNull(nextActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());

        // about:blank replays the last link
        assertTrue(tap("about:blank"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksWithNoAppShowTheirMessages() {
        // With activity checking on, starting an intent no app resolves throws, so each scheme's
        // own fallback message can be checked: dialer for tel, generic for sms, email for mailto.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(tap("tel:555"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(tap("sms:555"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        assertTrue(tap("mailto:me@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsLoadingAndReloads() {
        // Runs tasks queued on the main looper so work the screen posted during setup is done
        // before refreshMenuItem is read.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = activity.refreshMenuItem;
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), "file:///android_asset/Html126637/index.html", null);
        // The refresh item's action view stays expanded from page start until page finish.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView(), "file:///android_asset/Html126637/index.html");
        assertFalse(refresh.isActionViewExpanded());

        // Selecting refresh reloads the WebView once.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        shadowOf(webView()).setCanGoBack(true);
        // With history present, back moves one page back and the screen stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        // Without history a full down and up pair is sent, and the looper is idled so the back
        // handling runs to the end.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOpensAViewerForItsType() {
        // Arguments are URL, user agent, an empty content disposition, MIME type and length 10;
        // the viewer intent must carry both the type and the URL.
        shadowOf(webView()).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/song.mp3", "agent", "", "audio/mpeg", 10);
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        assertEquals(Uri.parse("http://127.0.0.1:8080/song.mp3"), view.getData());
    }

    @Test
    public void geolocationIsRefusedWhileOff() {
        // Both start as true, so the assertions prove the callback was called with false for allow
        // and retain.
        boolean[] answer = {true, true};
        shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://origin",
                (origin, allow, retain) -> {
                    answer[0] = allow;
                    answer[1] = retain;
                });
        assertFalse(answer[0]);
        assertFalse(answer[1]);
    }

    @Test
    public void pageSurvivesRecreation() {
        // The WebView's current page becomes more.html; after pause and recreate the new
        // activity's WebView must show that same URL.
        shadowOf(webView()).pushEntryToHistory("file:///android_asset/Html126637/more.html");
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        controller.recreate();
        Activity recreated = controller.get();
        WebView view = recreated.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html126637/more.html", view.getUrl());
    }
}
