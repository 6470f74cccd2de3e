package com.belmeno.mgpa.bgdownload;

/**
 * Why a job ended (FOLLOW_END).
 */
public enum EndReason {
    NONE, DOWNLOAD_COMPLETE, DOWNLOAD_ERROR, NO_TASKS, DELAY_RETRY, NO_ALLOW, NO_SPACE, INCORRECT_NETWORK,
    FETCH_TASKS_FAIL
}
