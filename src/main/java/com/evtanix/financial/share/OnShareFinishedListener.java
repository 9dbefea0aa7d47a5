/*
 * Callback through which FPShareManager reports each share's outcome once, as a ShareResult.
 */
package com.evtanix.financial.share;

public interface OnShareFinishedListener {
    void onShareFinished(ShareResult result);
}
