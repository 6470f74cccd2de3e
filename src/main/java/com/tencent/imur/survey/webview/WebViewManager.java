/*
 * Shows one survey at a time in a dialog fragment that holds a WebView, and drives its lifecycle
 * through static state shared by all calls. openURL checks the opened flag, records the activity,
 * and on the UI thread builds the WebView, layout, clients and dialog before loading the URL. A
 * timeout ticker shows the error view unless onLoadFinished cancels it first. The clients report
 * back through onLoadError and onLoadFinished, and the page's closeWebView prompt calls close,
 * which clears the flag and tears the WebView down. reload restarts both loading and the ticker.
 */
package com.tencent.imur.survey.webview;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.tencent.imur.survey.ui.IMurLayout;
import com.tencent.imur.survey.ui.WebViewDialogFragment;
import com.tencent.imur.survey.utils.IMurConfig;
import com.tencent.imur.survey.utils.IMurLog;
import com.tencent.imur.survey.utils.StringUtil;

public class WebViewManager {

    private static Handler handler;
    private static IMurLayout container;
    private static WebViewDialogFragment dialogFragment;
    private static IMurWebView imurWebView;
    private static Activity currentActivity;
    /**
     * Set while a survey is showing: openURL returns early while it is true, and close clears it.
     */
    private static boolean opened;
    private static final String TAG = "WebViewManager";

    public static void close() {
        try {
            // Cleared before anything else, so a later openURL can still run if the teardown below
            // is skipped or fails.
            opened = false;
            IMurLog.d(TAG, "close web view");

            if (currentActivity == null) {
                IMurLog.e(TAG, "EmbedWebView is already destroyed");
                return;
            }

            // View calls must run on the UI thread. The teardown is queued, so the fields may
            // still be set when close returns.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imurWebView != null) {
                        ViewGroup parent = (ViewGroup) imurWebView.getParent();
                        if (parent != null) {
                            parent.removeView(imurWebView);
                        }
                        imurWebView.stopLoading();
                        imurWebView.clearHistory();
                        imurWebView.clearCache(true);
                        imurWebView.getSettings().setJavaScriptEnabled(false);
                        imurWebView.removeAllViews();
                        imurWebView.removeAllViewsInLayout();

                        // The clients are detached before destroy, so no late page callbacks reach
                        // this manager after teardown.
                        imurWebView.setWebChromeClient(null);
                        imurWebView.setWebViewClient(null);

                        imurWebView.destroy();
                        imurWebView = null;
                    }

                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                        dialogFragment = null;
                    }
                }
            });

        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    public static void onLoadError() {
        try {
            if (container != null) {
                container.showError();
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    public static void onLoadFinished() {
        try {
            // Reports the time elapsed since the IMurLog.begin call in openURL.
            IMurLog.end();
            if (handler != null) {
                IMurLog.d(TAG, "remove load error ticker");
                // Passing null removes every pending runnable on the handler, which cancels the
                // timeout ticker.
                handler.removeCallbacksAndMessages(null);
            }

            if (container != null) {
                container.closeLoading();
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    // Shows the error view if the page has not finished loading within 20 seconds.
    private static void startProtectTicker() {
        // Drops the previous ticker's pending runnable, so at most one timeout is ever pending.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread that showWithDialogFragment runs on.
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.showError();
            }
        }, 20 * 1000);
    }

    public static void openURL(final Activity activity, final String url) {

        try {
            if (opened) {
                return;
            }

            IMurLog.begin();
            // Stored before the url check, so an empty url still replaces the stored activity
            // while opened stays false.
            currentActivity = activity;
            IMurLog.d(TAG, "open url start");

            if (StringUtil.strIsEmpty(url)) {
                IMurLog.e(TAG, "url should not be empty");
                return;
            }

            if (currentActivity == null) {
                IMurLog.e(TAG, "activity can not be null");
                return;
            }

            IMurLog.d(TAG, "start " + currentActivity);
            // Set before the UI work runs, so a second call made before the dialog appears is
            // already refused.
            opened = true;

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IMurLog.d(TAG, "open url with dialog fragment");
                    showWithDialogFragment();

                    IMurLog.d(TAG, "open url: " + url);
                    imurWebView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    /**
     * Resets the layout to its loading state, reloads, and starts a fresh timeout. With no
     * WebView, only the views and the ticker change.
     */
    public static void reload() {
        try {
            IMurLog.d(TAG, "reload web view");

            if (container != null) {
                container.showLoading();
                container.closeError();
            }

            if (imurWebView != null) {
                imurWebView.reload();
            }

            startProtectTicker();

        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    private static void showWithDialogFragment() {
        try {
            // The WebView is built on the application context, while the layout and the dialog use
            // the activity.
            imurWebView = new IMurWebView(currentActivity.getApplicationContext());

            container = new IMurLayout(currentActivity, imurWebView);
            dialogFragment = WebViewDialogFragment.newInstance(container.getView(), IMurConfig.getPopupHeightRatio());

            // Settings and clients are applied before the dialog shows and before openURL loads
            // the URL, so the first request already goes through the cache and the error handling.
            IMurWebViewSetting.initX5WebViewSetting(imurWebView);
            imurWebView.setWebViewClient(new IMurWebViewClient(currentActivity));

            // The chrome client starts file choosers from the dialog fragment, and setClient hands
            // the same client back to the dialog.
            IMurWebChromeClient client = new IMurWebChromeClient(dialogFragment);
            imurWebView.setWebChromeClient(client);

            dialogFragment.setClient(client);
            dialogFragment.show(currentActivity.getFragmentManager(), "IMur Survey");
            startProtectTicker();

        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

}
