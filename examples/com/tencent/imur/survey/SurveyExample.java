package com.tencent.imur.survey;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Opens a survey in a host Activity, plays the web engine's part and saves the dialog as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyExample {

    @Test
    public void run() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("survey.qualifiers", "w800dp-h400dp-land-xhdpi"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMurSurveyAdapter.setSurveyConfig(System.getProperty("survey.config", "{\"surveyEnv\":\"test\",\"mask\":true}"));
        IMurSurveyAdapter.openSurvey(activity, System.getProperty("survey.id", "10086"),
                System.getProperty("survey.params", "openid=player1"));
        shadowOf(getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("IMur Survey");
        ViewGroup root = (ViewGroup) fragment.getView();
        WebView webView = (WebView) root.getChildAt(0);
        WindowManager.LayoutParams size = fragment.getDialog().getWindow().getAttributes();
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("dialog: " + size.width + " x " + size.height);

        if ("error".equals(System.getProperty("survey.event", "error"))) {
            String url = shadowOf(webView).getLastLoadedUrl();
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class},
                    (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
            shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
                public int getErrorCode() { return -2; }
                public CharSequence getDescription() { return "host lookup failed"; }
            });
        } else {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        View error = root.getChildAt(2);
        System.out.println("error panel shown: " + (error.getVisibility() == View.VISIBLE));

        root.measure(View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, size.width, size.height);
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("survey.png", "target/survey.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png);

        String pkg = activity.getPackageName();
        root.findViewById(activity.getResources().getIdentifier("imur_web_refresh_btn", "id", pkg)).performClick();
        System.out.println("refresh: reloads " + shadowOf(webView).getReloadInvocations()
                + ", error panel shown: " + (error.getVisibility() == View.VISIBLE));
        root.findViewById(activity.getResources().getIdentifier("imur_web_close_btn", "id", pkg)).performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("close: dialog open " + fragment.isAdded() + ", web view destroyed "
                + shadowOf(webView).wasDestroyCalled());
    }
}
