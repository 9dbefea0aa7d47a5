/*
 * Carries the caller's monitor choices and settings into PerformanceMonitor.start. Every switch
 * starts false, and the block and ANR limits start at 10 and 5. The log switch, security mode
 * switch, security config, trigger intent and trigger class name have no setter in this class, so
 * they stay false or null on an instance that is configured only through these methods.
 */
package com.evtanix.performancemonitor;

import android.app.PendingIntent;
import android.content.Context;

import com.evtanix.performancemonitor.securitymode.SecurityModeConfig;

/**
 * 传入参数bean类
 * 默认都为false
 */

public class EntryParameter {

    private boolean mExceptionSwitch;
    private boolean mAnrSwitch;

    /**
     * This and mpmContext must both be non-null, or start returns without doing anything; the leak
     * monitor also casts this context to Application.
     */
    private Context mContext;
    private PerformanceMonitorContext mpmContext;
    private boolean mLeakSwitch;
    private boolean mLogSwitch;
    private boolean mBlockSwitch;
    private PendingIntent mTriggerIntent;
    private String mTriggerIntentClassName;

    private boolean mDataSwitch;
    private boolean mBatterySwitch;
    private boolean mSecurityModeSwitch;
    private SecurityModeConfig mSecurityModeConfig;
    /**
     * start passes this to BlockMonitor.setBlockLimitTimes, but only when the block switch is on.
     */
    private int mBlockLimitTimes = 10;
    /**
     * start passes this to AnrMonitor.setLimitTimes, but only when the ANR switch is on.
     */
    private int mAnrLimitTimes = 5;

    public boolean isExceptionSwitch() {
        return mExceptionSwitch;
    }

    public void setExceptionSwitch(boolean mExceptionSwitch) {
        this.mExceptionSwitch = mExceptionSwitch;
    }

    public boolean isLeakSwitch() {
        return mLeakSwitch;
    }

    public void setLeakSwitch(boolean mLeakSwitch) {
        this.mLeakSwitch = mLeakSwitch;
    }

    public boolean isBlockSwitch() {
        return mBlockSwitch;
    }

    public void setBlockSwitch(boolean mBlockSwitch) {
        this.mBlockSwitch = mBlockSwitch;
    }

    public void setDataSwitch(boolean mDataSwitch) {
        this.mDataSwitch = mDataSwitch;
    }

    public void setBatterySwitch(boolean mBatterySwitch) {
        this.mBatterySwitch = mBatterySwitch;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }


    public PerformanceMonitorContext getMpmContext() {
        return mpmContext;
    }

    public void setMpmContext(PerformanceMonitorContext mpmContext) {
        this.mpmContext = mpmContext;
    }

    public PendingIntent getTriggerIntent() {
        return mTriggerIntent;
    }


    public String getTriggerIntentClassName() {
        return mTriggerIntentClassName;
    }

    public boolean isSecurityModeSwitch() {
        return mSecurityModeSwitch;
    }

    public SecurityModeConfig getSecurityModeConfig() {
        return mSecurityModeConfig;
    }

    public boolean isAnrSwitch() {
        return mAnrSwitch;
    }

    public void setAnrSwitch(boolean mAnrSwitch) {
        this.mAnrSwitch = mAnrSwitch;
    }

    public int getBlockLimitTimes() {
        return mBlockLimitTimes;
    }

    public int getAnrLimitTimes() {
        return mAnrLimitTimes;
    }

    public boolean getLogSwitch() {
        return mLogSwitch;
    }
}
