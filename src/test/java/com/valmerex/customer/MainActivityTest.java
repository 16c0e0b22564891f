/*
 * Drives MainActivity under Robolectric and checks it through its view tree and the WebView
 * shadow. The start and show helpers cache the activity, its root layout and the WebView. The
 * status, click, link and popup helpers then read or poke that cached tree by child index, so each
 * test calls start or show before using them. The link and popup helpers call the WebView's
 * registered clients directly with built requests. The started helper pops the next launched
 * intent, so each call consumes one.
 */
package com.valmerex.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app does, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The home URL the activity should load first; tests compare loaded URLs against it and
     * against paths appended to it.
     */
    private static final String SITE = "https://www.cornergrill.example/";
    /**
     * One controller per test instance: start, saveInstanceState and the lifecycle test all act on
     * this activity, while show can switch to activities built elsewhere.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;

    private void start() { show(controller.setup().get()); }

    private void show(MainActivity shown) {
        activity = shown;
        // Assumes the content view's first child holds, in order, the title text, the button bar,
        // the status text and the WebView; reordering those views breaks every helper.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(3);
    }

    private String status() { return ((TextView) root.getChildAt(2)).getText().toString(); }

    /**
     * Index 0 is Menu, 1 is the cart and 2 is reload, as launcherOpensStore checks by label.
     */
    private void click(int button) { ((ViewGroup) root.getChildAt(1)).getChildAt(button).performClick(); }

    /**
     * A GET request with no headers and no redirect flag, so the client's verdict rests only on
     * the URL, the main-frame flag and the gesture flag.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Clicks a link in the page as the WebView would ask its client. */
    private boolean link(String url, boolean mainFrame, boolean gesture) {
        // False means the WebView keeps loading the URL itself; true means the client handled or
        // refused it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame, gesture));
    }

    /** Lets the page open a window with a user gesture and returns the popup WebView. */
    private WebView popup() {
        // The chrome client must put its new WebView into this transport before the message is
        // sent.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // isDialog is false and isUserGesture is true; the message targets the main looper, so
        // work posted there runs only when the looper is idled.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    /**
     * The shadow removes the intent from its queue, so a second call returns null unless another
     * activity was started.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    @Test public void launcherOpensStore() {
        // Resolves the manifest's launcher entry and then builds the activity from that same
        // intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valmerex.customer");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        show(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        assertEquals("CORNER GRILL", ((TextView) root.getChildAt(0)).getText().toString());
        ViewGroup bar = (ViewGroup) root.getChildAt(1);
        String[] labels = {"Menu", "Keranjang", "Muat ulang"};
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], ((TextView) bar.getChildAt(i)).getText().toString());
        assertEquals("Memuat menu...", status());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // JavaScript must be on for the cart and back scripts, while file access stays off.
        assertFalse(web.getSettings().getAllowFileAccess());
    }

    @Test public void menuLoadsHome() {
        start();
        // A non-home store page is loaded first, so the Menu click has to load home rather than
        // leave the last URL unchanged.
        web.loadUrl(SITE + "promo");
        click(0);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void cartRunsScriptOnStorePageOnly() {
        start();
        // On an off-store page the cart click must evaluate no script.
        web.loadUrl("https://example.org/");
        click(1);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        web.loadUrl(SITE);
        click(1);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".open-cart"));
        // Answering "false" to the script stands for the page reporting that the cart could not
        // open, which switches the status to the not-ready text.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Menu belum siap. Tunggu sebentar atau tekan Muat ulang.", status());
    }

    @Test public void reloadReloads() {
        start();
        click(2);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test public void linksStayOrLeaveOnlyWhenTappedFromStore() {
        start();
        // Store URLs stay in the WebView. External URLs with no gesture, or from a subframe, are
        // blocked with no intent. Only a main-frame tap hands off to a viewer.
        assertFalse(link(SITE + "menu", true, false));
        assertTrue(link("https://example.org/", true, false));
        assertTrue(link("https://example.org/", false, true));
        assertNull(started());
        assertTrue(link("https://example.org/", true, true));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
        // Once the WebView is off the store, even a tapped external link is blocked without an
        // intent, so hand-off depends on the current page being the store.
        web.loadUrl("https://example.org/");
        assertTrue(link("https://example.net/", true, true));
        assertNull(started());
    }

    @Test public void handOffSetsStatusOrShowsDialog() {
        start();
        // A WhatsApp link starts an intent and sets a status saying the order has not been sent
        // yet.
        link("https://wa.me/6281234567890", true, true);
        assertEquals("Lanjutkan dan kirim pesan di WhatsApp. Pesanan belum dikirim oleh aplikasi.", status());
        assertNotNull(started());
        // Plain http is refused with a status message and no intent.
        link("http://example.org/", true, true);
        assertEquals("Tautan ini tidak didukung. Gunakan tombol WhatsApp di website toko.", status());
        assertNull(started());
        // With checkActivities on, the viewer intent no longer resolves, and the activity must
        // answer with an alert dialog rather than fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link("https://example.org/", true, true);
        assertEquals("Aplikasi belum tersedia", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void loadStatus() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, SITE);
        assertEquals("Pilih menu, lalu kirim pesanan melalui WhatsApp toko.", status());
        // An error on a subresource leaves the status alone; only a main-frame error replaces it.
        // The error argument is null, so this decision cannot read it.
        client.onReceivedError(web, request(SITE + "logo.png", false, false), null);
        assertEquals("Pilih menu, lalu kirim pesanan melalui WhatsApp toko.", status());
        client.onReceivedError(web, request(SITE, true, false), null);
        assertEquals("Menu belum dapat dimuat. Periksa internet, lalu tekan Muat ulang.", status());
    }

    @Test public void popupForwardsFirstUrlThenIsDestroyed() {
        start();
        // Without a user gesture the window request is refused before the null message is touched.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        WebView popup = popup();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // The about:blank start is the popup's initial page and must not count as its first URL.
        client.onPageStarted(popup, "about:blank", null);
        // The popup swallows both navigations, but only the first is forwarded to the main
        // WebView, so the menu page is loaded and the later external link starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(popup, request(SITE + "menu", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://example.org/", true, true)));
        assertEquals(SITE + "menu", shadowOf(web).getLastLoadedUrl());
        assertNull(started());
        // Idling runs the destroy that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test public void backClosesCartThenGoesBackThenEnds() {
        start();
        // Back first asks the page to close the cart; the answer "true" means it closed, so
        // nothing else happens.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".cart-close"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // The answer "false", with history available, makes back go back once without finishing.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // No answer is fed after the next press, so on an off-store page with no history the
        // activity must finish without waiting for a script result.
        web.loadUrl("https://example.org/");
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void recreationRestoresHistory() {
        start();
        // The pushed entry gives the saved WebView state a current URL to restore.
        shadowOf(web).pushEntryToHistory(SITE + "menu");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A saved bundle must restore the history rather than reload home; an empty bundle holds
        // no WebView state, so home is loaded again.
        show(Robolectric.buildActivity(MainActivity.class).setup(state).get());
        assertEquals(SITE + "menu", web.getUrl());
        show(Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get());
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void lifecyclePausesResumesAndDestroys() {
        start();
        WebView popup = popup();
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Destroying the activity must destroy an open popup as well as the main WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
