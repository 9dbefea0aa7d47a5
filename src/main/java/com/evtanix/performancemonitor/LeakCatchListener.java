package com.evtanix.performancemonitor;

import com.evtanix.performancemonitor.leakmonitor.LeakInfo;

/**
 * Told of each leaked object before its record is saved.
 */
public interface LeakCatchListener {
    void catchLeak(LeakInfo leakInfo);
}
