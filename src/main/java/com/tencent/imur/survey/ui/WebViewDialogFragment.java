/*
 * Hosts a prebuilt survey view in a centred dialog with a transparent background. newInstance
 * stores the view and a height ratio, and onCreateView returns that view instead of inflating one.
 * configWindowSize sizes and dims the window on every resume and configuration change. Results
 * reaching onActivityResult are passed to the IMurWebChromeClient given through setClient.
 */
package com.tencent.imur.survey.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.imur.survey.utils.IMurConfig;
import com.tencent.imur.survey.utils.IMurLog;
import com.tencent.imur.survey.webview.IMurWebChromeClient;

/**
 * This is used to show a dialog box
 */
public class WebViewDialogFragment extends DialogFragment {

    private static final String TAG = "WebViewDialogFragment";

    private IMurWebChromeClient client;
    private View mRootView;
    private double heightRatio;

    /**
     * Sizes the window as a 1.74:1 box whose height is heightRatio of the screen height. At
     * 2400×1080 with 0.85 that gives 918 high by 1597 wide. On screens narrower than 1.74:1 the
     * width becomes 70% of the screen instead: 1920×1200 gives 1344 by 772.
     */
    private void configWindowSize() {
        // Returns quietly when the dialog or its window is absent, so calling this before the
        // dialog exists has no effect.
        Dialog dialog = this.getDialog();
        if (null == dialog) {
            return;
        }

        Window window = dialog.getWindow();
        if (null == window) {
            return;
        }

        // 透明背景，居中显示
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        // With the mask enabled, content behind the dialog is dimmed by 0.7; otherwise it is left
        // undimmed.
        if (IMurConfig.enableMask()) {
            window.setDimAmount(0.7f);
        } else {
            window.setDimAmount(0f);
        }

        // 0 turns off the window's enter and exit animations.
        window.setWindowAnimations(0);

        float width = this.getResources().getDisplayMetrics().widthPixels;
        float height = this.getResources().getDisplayMetrics().heightPixels;
        // 可用高度的X%
        int webHeight = (int) (height * this.heightRatio);
        int webWidth = (int) (webHeight * 1.74);
        // 屏幕宽高比小于1.74时，宽度取屏幕宽度的70%
        if (width / height < 1.74) {
            webWidth = (int) (width * 0.7);
            webHeight = (int) (webWidth / 1.74);
            IMurLog.d(TAG, "width is out of 70% screen width" + webHeight + ", " + webWidth);
        }
        window.setLayout(webWidth, webHeight);
    }

    /**
     * Ratios outside (0, 1] fall back to 0.85, so 1.2 and 0 both give 85% of the screen height.
     */
    public static WebViewDialogFragment newInstance(View rootView, double heightRatio) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        fragment.setRootView(rootView);
        fragment.heightRatio = heightRatio;
        if (fragment.heightRatio <= 0 || fragment.heightRatio > 1) {
            fragment.heightRatio = 0.85;
        }
        return fragment;
    }

    /**
     * If no client was set, the null dereference is caught and logged, and the result is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            this.client.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    /**
     * Resizes on rotation, because the screen's width and height swap.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configWindowSize();
    }

    /**
     * Returns the view given to newInstance or setRootView; if none was set, it returns null and
     * the dialog has no content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = this.getDialog();
        // 设置无标题
        if (null != dialog) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // 开启硬件加速
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        return this.mRootView;
    }

    /**
     * Sizing here means the window exists by then, and setCancelable(false) keeps outside taps and
     * the back key from dismissing the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        configWindowSize();

        // 点击外部或返回键不关闭 dialog
        setCancelable(false);
    }

    /**
     * Must be called before results arrive, or onActivityResult has no client to forward them to.
     */
    public void setClient(IMurWebChromeClient client) {
        this.client = client;
    }

    public void setRootView(View rootView) {
        mRootView = rootView;
    }
}
