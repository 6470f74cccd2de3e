package com.belmeno.mgpa.bgdownload;

/**
 * Who controls the pre-download, lowest priority first.
 */
public enum CtrlRole {
    NONE, ROM;

    public boolean isHigherOrEqualPriority(CtrlRole other) {
        return ordinal() >= other.ordinal();
    }
}
