/*
 * Result holder filled by FPShareManager: shareType carries the scene and shareResultCode the
 * numeric outcome.
 */
package com.evtanix.financial.share;

public class ShareResult {
    public int shareType;
    public int shareResultCode;
    public String shareResultMessage;

    public ShareResult() {
    }

    public ShareResult(int shareResultCode) {
        this.shareResultCode = shareResultCode;
    }
}
