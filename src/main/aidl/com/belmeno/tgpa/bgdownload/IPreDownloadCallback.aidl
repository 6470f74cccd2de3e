package com.belmeno.tgpa.bgdownload;

interface IPreDownloadCallback {
    void onEvent(String key, String value);
}
