/*
 * Public entry point for the survey: it stores a config string and opens or closes a survey page
 * through WebViewManager. openSurvey picks its host from the environment flag held by IMurConfig,
 * so any config that sets that flag must be applied first. Every method logs exceptions and
 * swallows them instead of throwing to the caller.
 */
package com.tencent.imur.survey;

import android.app.Activity;
import android.util.Log;

import com.tencent.imur.survey.utils.IMurConfig;
import com.tencent.imur.survey.utils.StringUtil;
import com.tencent.imur.survey.webview.WebViewManager;

public class IMurSurveyAdapter {

    private static final String TAG = "IMurSurvey";

    public static void setSurveyConfig(String config) {
        try {
            // A config that StringUtil.strIsEmpty reports as empty returns early and leaves the
            // current settings in place.
            if (StringUtil.strIsEmpty(config)) {
                return;
            }
            IMurConfig.setConfig(config);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void openSurvey(Activity activity, String surveyID, String params) {
        try {
            if (StringUtil.strIsEmpty(surveyID)) {
                return;
            }
            String host;
            if (IMurConfig.isProductionEnv()) {
                host = "https://in.weisurvey.com/ingame/?sid=";
            } else {
                host = "https://test.a.imur.tencent.com/ingame/?sid=";
            }
            String url = host + surveyID;
            // Only one leading '&' or '?' is removed, so '?lang=en' yields sid=42&lang=en, while
            // '&&a' still leaves one '&' in the result.
            if (!StringUtil.strIsEmpty(params)) {
                // 兼容某些以&或者?开头的参数
                if (params.startsWith("&") || params.startsWith("?")) {
                    params = params.substring(1);
                }
                url += "&" + params;
            }
            WebViewManager.openURL(activity, url);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void closeSurvey() {
        try {
            WebViewManager.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
