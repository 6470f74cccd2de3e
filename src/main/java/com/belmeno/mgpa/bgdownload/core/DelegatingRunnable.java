/*
 * Base Runnable holding a replaceable delegate that subclasses can use from run.
 */
package com.belmeno.mgpa.bgdownload.core;

/**
 * 可设置委托 Runnable 的抽象任务
 */
public abstract class DelegatingRunnable implements Runnable {

    protected Runnable delegate;

    public void setDelegate(Runnable delegate) {
        this.delegate = delegate;
    }
}
