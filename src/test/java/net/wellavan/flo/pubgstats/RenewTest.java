/*
 * Drives Renew and WebContent under Robolectric by acting as the page load itself. finish()
 * reports a page as finished and then gives the page's HTML to the script callback that finish
 * just triggered, while lastLoaded() reads the last URL asked for. Each test starts from a freshly
 * set-up activity whose onCreate has already asked for HOME. The tests then check URLs, view
 * visibility and error messages as pages arrive in turn. awaitReveal sleeps in real time and then
 * drains the main looper, because the reveal is posted from another thread.
 */
package net.wellavan.flo.pubgstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Robolectric's WebView loads nothing: these tests play its part, finishing pages and answering the page script.
@RunWith(RobolectricTestRunner.class)
public class RenewTest {
    private static final String HOME = "https://pubg.me";
    /**
     * Quoted the way evaluateJavascript hands back a string; the tests use it as the answer for a
     * fully loaded page that gets cleaned.
     */
    private static final String PAGE = "\"<body>stats JMSWRNR LTD.</body>\"";

    private Renew activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Renew.class).setup().get();
        webView = activity.findViewById(R.id.pubgWebView);
    }

    /**
     * The callback is read after onPageFinished, so it belongs to the script this call just
     * triggered; with no evaluation yet it would be null.
     */
    private void finish(String url, String html) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(html);
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // The reveal runs 1.4 s after a cleanup, from another thread through the UI thread.
    private void awaitReveal() throws InterruptedException {
        // 1600 ms leaves a 200 ms margin over the 1.4 s delay, and idle then runs the reveal
        // queued on the main looper.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsHomeBehindProgressView() {
        // onCreate's "home" load goes to HOME and keeps the web view hidden behind the progress
        // view until a reveal.
        assertEquals(HOME, lastLoaded());
        assertEquals(View.GONE, visibility(R.id.pubgWebView));
        assertEquals(View.VISIBLE, visibility(R.id.pubgProgressView));
    }

    @Test
    public void pageFlowRedirectsHomeOnceWaitsWhileLoadingThenCleansAndReveals() throws InterruptedException {
        // Neither of these two answers moves the view off HOME.
        finish(HOME, "\"\\u003Cbody>\\u003C/body>\"");
        finish(HOME, "\"<body>cf-browser-verification JMSWRNR LTD.</body>\"");
        assertEquals(HOME, lastLoaded());

        // A real view lands on and gives back HOME + "/": the landing loads it once, the next one is cleaned.
        finish(HOME + "/", "\"<body>home</body>\"");
        assertEquals(HOME + "/", lastLoaded());

        // Both messages are shown first, so the test can see the reveal hide them.
        Renew.setErrorMsg(0, true);
        Renew.setErrorMsg(1, true);
        finish(HOME + "/", PAGE);
        // The cleanup script is the one now being evaluated.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("profileNav"));
        // JavaScript stays on until the cleanup has run.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A null answer stands for the cleanup script having run.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // JavaScript is switched off only after the cleanup answers, and the view stays hidden
        // until the delayed reveal.
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, visibility(R.id.pubgWebView));

        awaitReveal();
        assertEquals(View.VISIBLE, visibility(R.id.pubgWebView));
        assertEquals(View.GONE, visibility(R.id.pubgProgressView));
        assertEquals(View.GONE, visibility(R.id.errorMsg0));
        assertEquals(View.GONE, visibility(R.id.errorMsg1));
    }

    @Test
    public void searchLoadsStatsForPickedRegionAndSeason() {
        // Made visible first, so the later GONE check shows that the search hid it.
        webView.setVisibility(View.VISIBLE);
        ((Spinner) activity.findViewById(R.id.region)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.season)).setSelection(2);
        EditText searchbox = activity.findViewById(R.id.searchbox);
        searchbox.setText("NAME");
        searchbox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Region position 1 maps to eu and season position 2 maps to 2017-pre3.
        assertEquals("https://pubg.me/player/NAME?region=eu&season=2017-pre3", lastLoaded());
        assertEquals(View.GONE, visibility(R.id.pubgWebView));
        assertEquals(View.VISIBLE, visibility(R.id.pubgProgressView));
    }

    @Test
    public void emptySearchShowsNameErrorAndLoadsNothing() {
        EditText searchbox = activity.findViewById(R.id.searchbox);
        // A single space trims to an empty name.
        searchbox.setText(" ");
        searchbox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertEquals(View.VISIBLE, visibility(R.id.errorMsg1));
        // Still HOME from onCreate, so nothing new was loaded.
        assertEquals(HOME, lastLoaded());
    }

    @Test
    public void statsByNameLoadsPlayerAndFillsSearchBox() {
        // With a one-element array there is no region or season, so the URL gets no query.
        WebContent.loadIndex(webView, "stats", new String[]{"NAME"});

        assertEquals("https://pubg.me/player/NAME", lastLoaded());
        assertEquals("NAME", ((EditText) activity.findViewById(R.id.searchbox)).getText().toString());

        // A real view still answers the previous page right after loadUrl: the home landing reloads the player.
        webView = new WebView(activity) {
            @Override
            public String getUrl() {
                return HOME + "/";
            }
        };
        // finish now works on the replaced field, so it drives the client on this new view.
        WebContent.loadIndex(webView, "stats", new String[]{"NAME"});
        finish(HOME + "/", "\"<body>home</body>\"");
        assertEquals("https://pubg.me/player/NAME", lastLoaded());
    }

    @Test
    public void unknownCodesFallBackToNaAndLastSeason() {
        // The out-of-range positions 6 and -1 fall back to the na region and the 2017-pre4 season.
        WebContent.loadIndex(webView, "stats", new String[]{"NAME", "6", "-1"});

        assertEquals("https://pubg.me/player/NAME?region=na&season=2017-pre4", lastLoaded());
    }

    @Test
    public void noConnectionShowsErrorAndLoadsNothing() {
        // With no active network, loadIndex shows message 0 and HOME stays the last load.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebContent.loadIndex(webView, "stats", new String[]{"NAME"});

        assertEquals(View.VISIBLE, visibility(R.id.errorMsg0));
        assertEquals(HOME, lastLoaded());
    }

    /**
     * Only isForMainFrame varies here; the other methods return fixed values.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return null; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void loadErrorShowsErrorAndLaterPagesAreNotInspected() {
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A main-frame error shows message 0.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error);
        assertEquals(View.VISIBLE, visibility(R.id.errorMsg0));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        // The page finished after that error gets no script, so nothing has been evaluated.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // A failed subresource, an ad image say, does not stop the page.
        WebContent.loadIndex(webView, "home", null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        // After a fresh load, an error with isForMainFrame false still lets onPageFinished
        // evaluate a script.
        assertNotNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void followedLinkHidesAndLoadsItBecomingLastQueryOnlyAfterFirstFullLoad() throws InterruptedException {
        webView.setVisibility(View.VISIBLE);
        // true means the client handles the link itself: it loads the URL and hides the view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "/player/A"));
        assertEquals(HOME + "/player/A", lastLoaded());
        assertEquals(View.GONE, visibility(R.id.pubgWebView));
        finish(HOME + "/player/A", PAGE);
        // Finishing A once leaves A as the last load.
        assertEquals(HOME + "/player/A", lastLoaded());

        // The landing page is finished twice, as in the page-flow test, before the reveal is
        // waited out.
        finish(HOME + "/", PAGE);
        finish(HOME + "/", PAGE);
        awaitReveal();

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "/player/B");
        finish(HOME + "/player/B", PAGE);
        // B's first finish is already answered with the cleanup script, the one that mentions
        // profileNav.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("profileNav"));
        awaitReveal();
    }
}
