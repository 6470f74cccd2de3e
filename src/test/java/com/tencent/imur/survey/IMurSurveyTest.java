/*
 * Tests the survey dialog on an 800x400 dp landscape mdpi screen, where one dp is one pixel. Each
 * test resets the config and builds a fresh activity. open() shows a survey, idles the main looper
 * because showing is posted there, and keeps the dialog's root, whose children are the WebView
 * (0), the loading view (1) and the error panel (2). Web client callbacks are driven directly
 * through the shadow WebView, with request() and failMainPage() supplying requests and errors.
 * tearDown closes any survey so that no dialog is left for the next test.
 */
package com.tencent.imur.survey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.imur.survey.utils.IMurConfig;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class IMurSurveyTest {

    private Activity activity;
    private DialogFragment fragment;
    private ViewGroup root;
    private WebView webView;

    @Before
    public void setUp() {
        // "{}" gives the defaults that configReadsOptionsAndKeepsOldOnBadJson asserts first.
        IMurConfig.setConfig("{}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        IMurSurveyAdapter.closeSurvey();
        // Closing is posted, so the looper is idled to finish it.
        shadowOf(getMainLooper()).idle();
    }

    private void open(String id, String params) {
        IMurSurveyAdapter.openSurvey(activity, id, params);
        shadowOf(getMainLooper()).idle();
        fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("IMur Survey");
        // The fragment is null when the open was refused, for example for an empty id.
        if (fragment != null) {
            root = (ViewGroup) fragment.getView();
            webView = (WebView) root.getChildAt(0);
        }
    }

    /**
     * Resolves the view id from its resource name through the activity's resources, then finds
     * that view under the dialog root.
     */
    private <T extends View> T view(String name) {
        return root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * getUrl returns the parsed url and every other method returns mainFrame, which serves
     * isForMainFrame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(IMurSurveyTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private void failMainPage(boolean mainFrame) {
        // Reports error code -2 for a request whose main-frame flag is the one given, in the way
        // the web client would receive a failed load.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("https://x/", mainFrame),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "failed"; }
                });
    }

    private boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void configReadsOptionsAndKeepsOldOnBadJson() {
        assertTrue(IMurConfig.isProductionEnv());
        assertEquals(0xFF18C68A, IMurConfig.getPrimaryColor());
        IMurSurveyAdapter.setSurveyConfig("{\"surveyEnv\":\"test\",\"primaryColor\":\"#11223380\","
                + "\"bgColor\":\"\",\"loadingColor\":\"#000000FF\",\"mask\":true,\"enableCache\":true,"
                + "\"popupHeightRatio\":0.5}");
        // Bad JSON is ignored: the values asserted below are still the ones from the previous
        // call.
        IMurSurveyAdapter.setSurveyConfig("{broken");
        assertFalse(IMurConfig.isProductionEnv());
        // Colors are given as #RRGGBBAA and stored as ARGB: "#11223380" becomes 0x80112233, and
        // "#000000FF" becomes 0xFF000000.
        assertEquals(0x80112233, IMurConfig.getPrimaryColor());
        // An empty bgColor falls back to opaque white.
        assertEquals(0xFFFFFFFF, IMurConfig.getBackgroundColor());
        assertEquals(0xFF000000, IMurConfig.getLoadingColor());
        assertTrue(IMurConfig.enableMask());
        assertTrue(IMurConfig.enableCache());
        assertEquals(0.5, IMurConfig.getPopupHeightRatio(), 0);
    }

    @Test
    public void openLoadsSurveyInSizedDialogUntilPageFinishes() {
        IMurSurveyAdapter.setSurveyConfig("{\"surveyEnv\":\"test\",\"popupHeightRatio\":0.5}");
        open("42", "?openid=7");
        // The test environment's base URL is followed by the sid, and the leading "?" of the
        // params becomes "&".
        assertEquals("https://test.a.imur.tencent.com/ingame/?sid=42&openid=7", shadowOf(webView).getLastLoadedUrl());
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(348, fragment.getDialog().getWindow().getAttributes().width);
        // The height is the 400 dp screen height times the 0.5 ratio, which is 200 px at mdpi.
        assertEquals(200, fragment.getDialog().getWindow().getAttributes().height);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        View loading = root.getChildAt(1);
        assertTrue(shown(loading));
        assertFalse(shown(root.getChildAt(2)));

        // A finished page hides the loading view, and idling past 20 seconds afterwards shows no
        // error, so finishing ends the timeout.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertFalse(shown(loading));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(shown(root.getChildAt(2)));
    }

    @Test
    public void failedMainPageShowsErrorPanelWhoseButtonsRefreshAndClose() {
        IMurSurveyAdapter.setSurveyConfig("{\"primaryColor\":\"#FF000080\"}");
        open("42", "");
        // The default environment uses the production base, and empty params add nothing after the
        // sid.
        assertEquals("https://in.weisurvey.com/ingame/?sid=42", shadowOf(webView).getLastLoadedUrl());
        View error = root.getChildAt(2);
        // An error on a request that is not the main frame leaves the panel hidden.
        failMainPage(false);
        assertFalse(shown(error));
        failMainPage(true);
        assertTrue(shown(error));
        TextView tip = view("imur_web_tip_text");
        assertEquals("The survey could not be loaded. Check your network connection and try again.", tip.getText());
        Button close = view("imur_web_close_btn");
        Button refresh = view("imur_web_refresh_btn");
        assertEquals("Close", close.getText());
        // The primary color "#FF000080" reaches both buttons as 0x80FF0000.
        assertEquals(0x80FF0000, ((GradientDrawable) refresh.getBackground()).getColor().getDefaultColor());
        assertEquals(0x80FF0000, ((GradientDrawable) close.getBackground()).getColor().getDefaultColor());

        // Refresh reloads exactly once and swaps the error panel for the loading view.
        refresh.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(shown(error));
        assertTrue(shown(root.getChildAt(1)));

        close.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void pageNotFinishedIn20SecondsShowsError() {
        // The start time is read before open, whose looper idle moves the clock forward, so the
        // next idle ends 19 seconds after opening.
        long start = SystemClock.uptimeMillis();
        open("42", null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 19_000 - SystemClock.uptimeMillis()));
        assertFalse(shown(root.getChildAt(2)));
        // Two more seconds pass the 20-second mark, and the error panel is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(root.getChildAt(2)));
    }

    /** NativeActivity.onCreate loads the game's native library, which a test has not: only Activity's part runs. */
    @Implements(NativeActivity.class)
    public static class NoLibraryNativeActivity extends org.robolectric.shadows.ShadowActivity {
        /**
         * The NativeActivity whose onCreate this shadow replaces.
         */
        @RealObject NativeActivity real;

        @Implementation
        protected void onCreate(Bundle state) {
            // Runs Activity's own onCreate directly, so the base setup happens while
            // NativeActivity's library load is skipped.
            reflector(ActivityOnCreate.class, real).onCreate(state);
        }
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct void onCreate(Bundle state);
    }

    @Test
    @Config(shadows = NoLibraryNativeActivity.class)
    public void nativeCallsArePostedToTheUiThread() throws Exception {
        NativeActivity game = Robolectric.buildActivity(NativeActivity.class).setup().get();
        Thread t = new Thread(() -> {
            ImurSurveyJNIAdapter.setSurveyConfig(game, "{\"surveyEnv\":\"test\"}");
            ImurSurveyJNIAdapter.openSurvey(game, "3", "a=1");
        });
        t.start();
        t.join(5000);
        // After the thread ends the config is still the production one: the call only posted its
        // work to the UI thread, and the idle below runs that work.
        assertTrue(IMurConfig.isProductionEnv());
        shadowOf(getMainLooper()).idle();
        fragment = (DialogFragment) game.getFragmentManager().findFragmentByTag("IMur Survey");
        webView = (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals("https://test.a.imur.tencent.com/ingame/?sid=3&a=1", shadowOf(webView).getLastLoadedUrl());
        t = new Thread(() -> ImurSurveyJNIAdapter.closeSurvey(game));
        t.start();
        t.join(5000);
        // The close is posted too, so the dialog stays until the looper runs.
        assertTrue(fragment.isAdded());
        shadowOf(getMainLooper()).idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void emptyIdOrNoActivityOpensNothingAndSecondOpenIsIgnored() {
        open("", "a=1");
        assertNull(fragment);
        // A null activity opens nothing and does not throw.
        IMurSurveyAdapter.openSurvey(null, "3", null);
        open("1", null);
        open("2", null);
        // A second open while the first dialog is up is ignored, so there is one fragment and it
        // still shows sid 1.
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("sid=1"));
    }

    @Test
    public void closeSurveyAndPagePromptCloseTheDialog() {
        open("1", null);
        IMurSurveyAdapter.closeSurvey();
        shadowOf(getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        open("2", null);
        // Any other prompt is cancelled, so the page does not wait on it.
        for (String message : new String[] {"{\"method\":\"other\"}", "not json"}) {
            JsPromptResult other = ShadowJsPromptResult.newInstance();
            assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "u", message, "", other));
            assertTrue(shadowOf(other).wasCancelled());
        }
        String[] answer = new String[1];
        // The listener keeps the string that the prompt is confirmed with.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "u", "{\"method\":\"closeWebView\"}", "", result));
        shadowOf(getMainLooper()).idle();
        // closeWebView answers the page with "0" and closes the dialog.
        assertEquals("0", answer[0]);
        assertFalse(fragment.isAdded());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void fileChooserHandsChosenUriOrNullBackToPage() {
        open("1", null);
        // Each callback call stores its value in the next slot, so the two rounds land in got[0]
        // and got[1].
        Uri[][] got = new Uri[2][];
        AtomicInteger calls = new AtomicInteger();
        ValueCallback<Uri[]> callback = v -> got[calls.getAndIncrement()] = v;
        Uri file = Uri.parse("content://files/1");
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
            // The page's request starts a chooser for a result, and the chooser wraps a
            // GET_CONTENT intent.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
            // The first round succeeds with a file, and the second is cancelled.
            shadowOf(activity).receiveResult(chooser, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    new Intent().setData(file));
        }
        assertArrayEquals(new Uri[] {file}, got[0]);
        // A cancelled choice gives the page null, not an empty array.
        assertNull(got[1]);
    }

    @Test
    public void cacheDownloadsStaticResourceOnceThenServesIt() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // This local server counts requests, so the test can see whether a download happened.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] body = "var a = 1;".getBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            open("1", null);
            android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
            // With caching off, nothing is intercepted.
            assertNull(client.shouldInterceptRequest(webView, request(base + "/app.js", false)));
            IMurSurveyAdapter.setSurveyConfig("{\"enableCache\":true}");
            // Even with caching on, main-frame page requests are not intercepted.
            assertNull(client.shouldInterceptRequest(webView, request(base + "/index.html?x=1", true)));
            for (int i = 0; i < 2; i++) {
                WebResourceResponse response = client.shouldInterceptRequest(webView, request(base + "/app.js", false));
                assertNotNull(response);
                assertEquals("text/javascript", response.getMimeType());
                assertEquals("var a = 1;", new String(response.getData().readAllBytes()));
                // The count stays at 1 over both rounds: the first request downloads the file and
                // the second is served from the cache, so the earlier calls downloaded nothing.
                assertEquals(1, hits.get());
            }
        } finally {
            server.stop(0);
        }
    }
}
