package com.evtanix.performancemonitor;

import com.evtanix.performancemonitor.anr.AnrInfo;

/**
 * Told of each ANR before its record is saved.
 */
public interface AnrCatchListener {
    void catchAnr(AnrInfo anrInfo);
}
