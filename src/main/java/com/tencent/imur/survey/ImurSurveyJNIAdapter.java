/*
 * Lets native code drive the survey. Each static method posts the matching IMurSurveyAdapter call
 * onto the NativeActivity's UI thread, so views are only touched there and the native caller
 * returns without waiting.
 */
package com.tencent.imur.survey;

import android.app.NativeActivity;

public class ImurSurveyJNIAdapter {

    public static void setSurveyConfig(final NativeActivity activity, final String config) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IMurSurveyAdapter.setSurveyConfig(config);
            }
        });
    }

    /**
     * The call runs later on the UI thread, so any exception surfaces there and is logged by
     * IMurSurveyAdapter rather than reaching native code.
     */
    public static void openSurvey(final NativeActivity activity, final String surveyID, final String params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IMurSurveyAdapter.openSurvey(activity, surveyID, params);
            }
        });
    }

    public static void closeSurvey(final NativeActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IMurSurveyAdapter.closeSurvey();
            }
        });
    }
}
