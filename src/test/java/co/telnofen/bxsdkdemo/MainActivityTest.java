/*
 * Drives MainActivity under Robolectric, firing its WebView callbacks by hand, and checks what the
 * screen and the WebView do in response. No real page is ever fetched: tests take the clients
 * registered on the system WebView inside the TBS wrapper and call onPageStarted, onPageFinished,
 * onReceivedError, shouldOverrideUrlLoading and shouldInterceptRequest directly. RecordingWebView,
 * installed as the shadow for every WebView, logs each loadUrl call, so both navigations and
 * injected script strings can be compared in order. Each test calls start first, because every
 * helper reads the activity field that start sets.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Robolectric's ShadowWebView, keeping every url that was loaded and not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView instance; a new start gives a new shadow with an empty list, so
         * tests clear it only to drop loads made earlier on the same page.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // Recorded before delegating, so getLastLoadedUrl from the base shadow still agrees
            // with the last entry here.
            loaded.add(url);
            super.loadUrl(url, headers);
        }
    }

    private static final String PAGE = "http://www.shop.example/wz.php/goods.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(Intent intent) {
        // setup runs the activity through create, start and resume; calling start again replaces
        // both fields without destroying the previous activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The system WebView that TBS wraps, where its clients stand. */
    private WebView system() {
        // The TBS view found by id is only a wrapper, and the clients the tests drive live on the
        // inner system view returned by getView.
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
    }

    private RecordingWebView page() {
        return Shadow.extract(system());
    }

    private WebViewClient client() {
        return page().getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private RelativeLayout.LayoutParams margins() {
        return (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
    }

    private boolean press(int keyCode) {
        // Calls onKeyDown directly, skipping key dispatch; the result is whether the activity
        // consumed the key.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Only getUrl carries test data; the other answers are fixed placeholders, and the headers are
     * null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void launchOpensHomePageOrTheGivenUrl() {
        start(launcher());
        // With no "url" extra the activity loads Contants.url; the extra overrides it, as the
        // second start shows.
        assertEquals(Contants.url, page().getLastLoadedUrl());
        assertTrue(system().getSettings().getJavaScriptEnabled());
        assertTrue(system().getSettings().getDomStorageEnabled());
        assertTrue(system().getSettings().getBuiltInZoomControls());
        start(launcher().putExtra("url", PAGE));
        assertEquals(PAGE, page().getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsSpinnerCoverOnHomeAndShiftsOnlyOnBeibei() {
        start(launcher());
        client().onPageStarted(system(), Contants.url, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        assertEquals(View.VISIBLE, visibility(R.id.cover));
        // The home page keeps a zero top margin, the beibei page pulls it up by 43 dp, and any
        // other page resets it to 0.
        assertEquals(0, margins().topMargin);

        client().onPageStarted(system(), "https://m.beibei.com/", null);
        assertEquals(View.GONE, visibility(R.id.cover));
        assertEquals(-activity.dip2px(43), margins().topMargin);

        client().onPageStarted(system(), PAGE, null);
        assertEquals(0, margins().topMargin);
    }

    @Test
    public void pageFinishRunsHidingScriptsAndReplacesTextOnQuestionPageAlone() {
        start(launcher());
        List<String> scripts = Arrays.asList(activity.hideNodeByJs(), activity.hideNodeByJss(),
                activity.hideNodeByJs1(), activity.hideNodeByJs2(), activity.hideNodeByJs3());
        client().onPageStarted(system(), PAGE, null);
        // Cleared after onPageStarted so the list holds only what onPageFinished loads;
        // assertEquals on lists also checks the order of the five scripts.
        page().loaded.clear();
        client().onPageFinished(system(), PAGE);
        assertEquals(scripts, page().loaded);
        assertEquals(View.GONE, visibility(R.id.spin_kit));

        page().loaded.clear();
        client().onPageFinished(system(), "http://www.shop.example/wz.php/question_gg?id=9");
        List<String> withReplacement = new ArrayList<>(scripts);
        // On the question_gg page the replacement script is added after the five hiding scripts,
        // never in their place.
        withReplacement.add(activity.getReplaceAllInnerHTML("哈哈", "示例商城"));
        assertEquals(withReplacement, page().loaded);
    }

    @Test
    public void loadErrorStaysShownAfterFinishAndTapReloadsThePage() {
        start(launcher());
        client().onPageStarted(system(), PAGE, null);
        client().onReceivedError(system(), -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // The error view survives onPageFinished, which still hides the spinner; tapping it loads
        // PAGE exactly once.
        client().onPageFinished(system(), PAGE);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        page().loaded.clear();
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(Arrays.asList(PAGE), page().loaded);
    }

    @Test
    public void failedPageTitleAloneShowsNetError() {
        start(launcher());
        page().getWebChromeClient().onReceivedTitle(system(), "示例商城");
        assertEquals(View.GONE, visibility(R.id.net_error));
        // Only this exact title shows the error view; the title before it leaves the view gone.
        page().getWebChromeClient().onReceivedTitle(system(), "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
    }

    @Test
    public void otherSchemeGoesToSystemAndWebViewReturnsToFirstPage() {
        start(launcher());
        // An http url is consumed (true) yet loaded in the WebView itself, with no activity
        // started.
        assertTrue(client().shouldOverrideUrlLoading(system(), PAGE));
        assertEquals(PAGE, page().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client().shouldOverrideUrlLoading(system(), "weixin://wap/pay?prepayid=1"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", sent.getDataString());
        // For other schemes a VIEW intent carries the url to the system, and the WebView returns
        // to the home page.
        assertEquals(Contants.url, page().getLastLoadedUrl());
        // History is cleared 500 ms after the home page reload: at 499 ms it has not happened, and
        // one more millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(page().wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(page().wasClearHistoryCalled());
    }

    @Test
    public void blockedImagesGetAnEmptyResponse() {
        start(launcher());
        // Each blocked path gets a non-null response whose data is null, so nothing is drawn; any
        // other image gets null and loads normally.
        for (String image : new String[] {"/gz.png", "/logo.png", "/20180909232652_26278.jpg"}) {
            WebResourceResponse response = client().shouldInterceptRequest(system(), request("http://www.shop.example" + image));
            assertNotNull(image, response);
            assertNull(image, response.getData());
        }
        assertNull(client().shouldInterceptRequest(system(), request("http://www.shop.example/banner.png")));
    }

    @Test
    public void backClosesOnRootPagesAndGoesBackElsewhere() {
        start(launcher());
        // Keys other than back are not consumed.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        client().onPageStarted(system(), PAGE, null);
        page().setCanGoBack(true);
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A pro_menu.html# page counts as a root page: back finishes the activity without calling
        // goBack, even though canGoBack is still true from before.
        client().onPageStarted(system(), "http://www.shop.example/wz.php/pro_menu.html#", null);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, page().getGoBackInvocations());
        assertTrue(activity.isFinishing());

        start(launcher());
        client().onPageStarted(system(), PAGE, null);
        // On an ordinary page that cannot go back, back finishes the activity too.
        page().setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqClearsMarginsOnResume() {
        start(launcher());
        client().onPageStarted(system(), "https://m.beibei.com/", null);
        controller.pause().resume();
        // Without the gotoqq extra, pause and resume keep the beibei shift of -43 dp.
        assertEquals(-activity.dip2px(43), margins().topMargin);

        start(launcher().putExtra("gotoqq", true));
        client().onPageStarted(system(), "https://m.beibei.com/", null);
        // A nonzero bottom margin is set so the test can show that resume under gotoqq zeroes the
        // bottom margin as well as the top.
        margins().bottomMargin = 5;
        controller.pause().resume();
        assertEquals(0, margins().topMargin);
        assertEquals(0, margins().bottomMargin);
    }

    @Test
    public void layoutHidesViewSayingQQBrowser() {
        start(launcher());
        ViewGroup root = activity.findViewById(android.R.id.content);
        TextView banner = new TextView(activity);
        banner.setText("用QQ浏览器打开");
        root.addView(banner);
        // The hiding happens only after the main looper runs its pending work, so the assertion
        // needs this idle first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
