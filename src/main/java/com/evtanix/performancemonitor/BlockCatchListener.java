package com.evtanix.performancemonitor;

import com.evtanix.performancemonitor.blockmonitor.BlockInfo;

/**
 * Told of each slow main-thread message before its record is saved.
 */
public interface BlockCatchListener {
    void catchBlock(BlockInfo blockInfo);
}
