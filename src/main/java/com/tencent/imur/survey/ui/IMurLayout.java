/*
 * Builds the survey container, a RelativeLayout that stacks the web view, a centred spinner and an
 * error panel, and exposes show and hide calls for each. The constructor order matters: initView
 * adds children to the layout made by initLayout, and initEvent wires buttons on the panel made by
 * initView. Loading starts at once and the error panel begins hidden. The panel's close and
 * refresh buttons call WebViewManager, which controls the web view.
 */
package com.tencent.imur.survey.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.imur.survey.utils.IMurConfig;
import com.tencent.imur.survey.utils.IMurLog;
import com.tencent.imur.survey.utils.Res;
import com.tencent.imur.survey.webview.IMurWebView;
import com.tencent.imur.survey.webview.WebViewManager;

public class IMurLayout {

    private static final String TAG = "IMurLayout";

    private Activity activity;
    private RelativeLayout layout;
    private IMurWebView webView;
    private View errorView;
    private LoadingView loadingView;

    public IMurLayout(Activity activity, IMurWebView webView) {
        this.activity = activity;
        this.webView = webView;
        initLayout();
        initView();
        initEvent();
        showLoading();
    }

    /**
     * Rounds to the nearest pixel: 45 dp at density 2.75 gives 123.75 + 0.5 = 124.25, which is
     * cast to 124.
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Relies on errorView from initView. If initView failed before inflating it, the lookup throws
     * and is logged, and the buttons get no listeners.
     */
    private void initEvent() {
        try {
            Button closeBtn = errorView.findViewById(Res.getId(activity, "imur_web_close_btn"));
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewManager.close();
                }
            });
            Button refreshBtn = errorView.findViewById(Res.getId(activity, "imur_web_refresh_btn"));
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewManager.reload();
                }
            });
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    private void initLayout() {
        try {
            layout = new RelativeLayout(activity);
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    private void initView() {
        try {
            // webview
            RelativeLayout.LayoutParams webViewLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // 设置透明背景
            webView.setBackgroundColor(0x00000000);
            // Added first so that later children draw above it; MATCH_PARENT makes it fill the
            // container.
            layout.addView(webView, webViewLayoutParam);

            // loading view
            loadingView = new LoadingView(activity);
            RelativeLayout.LayoutParams loadingParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Replaces the WRAP_CONTENT sizes with a fixed 45 dp square, and LoadingView sizes its
            // dots from this square.
            loadingParam.width = dp2px(activity, 45.0f);
            loadingParam.height = dp2px(activity, 45.0f);
            loadingParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            loadingParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            loadingView.setColor(IMurConfig.getLoadingColor());
            layout.addView(loadingView, loadingParam);

            // error view
            errorView = LayoutInflater.from(activity).inflate(Res.getLayoutId(activity, "imur_survey_error_tips"), null);
            // The panel was inflated with no parent, so the MATCH_PARENT params passed to addView
            // below decide its size.
            errorView.setBackgroundColor(IMurConfig.getBackgroundColor());

            // set button color
            int color = IMurConfig.getPrimaryColor();
            Button closeBtn = errorView.findViewById(Res.getId(activity, "imur_web_close_btn"));
            // The cast needs both button backgrounds to be GradientDrawable. Otherwise the catch
            // logs the error and skips the remaining steps, including adding the error view.
            GradientDrawable closeDrawable = (GradientDrawable) closeBtn.getBackground();
            closeDrawable.setColor(color);
            Button refreshBtn = errorView.findViewById(Res.getId(activity, "imur_web_refresh_btn"));
            GradientDrawable refreshDrawable = (GradientDrawable) refreshBtn.getBackground();
            refreshDrawable.setColor(color);

            // set text
            closeBtn.setText(Res.getString(activity, "imur_webview_close_text"));
            refreshBtn.setText(Res.getString(activity, "imur_webview_refresh_text"));
            TextView title = errorView.findViewById(Res.getId(activity, "imur_web_tip_text"));
            title.setText(Res.getString(activity, "imur_webview_loading_failed_text"));

            RelativeLayout.LayoutParams errorLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // Added last so it covers the web view and spinner when shown; closeError then hides
            // it until a load fails.
            layout.addView(errorView, errorLayoutParam);
            closeError();
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    /**
     * INVISIBLE keeps the panel's place in the layout. Unlike the loading calls, this is not
     * wrapped in a try, so it throws if errorView was never created.
     */
    public void closeError() {
        errorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the spinner only once it has been started, because LoadingView.stop does nothing
     * before that.
     */
    public void closeLoading() {
        try {
            loadingView.stop();
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    public void closeWebView() {
        webView.setVisibility(View.INVISIBLE);
    }

    public ViewGroup getView() {
        return layout;
    }

    public void showError() {
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        try {
            loadingView.start();
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }
}
