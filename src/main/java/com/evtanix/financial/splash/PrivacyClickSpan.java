/*
 * Clickable span that draws its text without underline in colorId, which goes straight to setColor
 * and so must be a color value, not a resource id. Its onClick is empty, so PrivacyDialog
 * subclasses it to give each link its action.
 */
package com.evtanix.financial.splash;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class PrivacyClickSpan extends ClickableSpan {
    private Context mContext;
    private int colorId;

    public PrivacyClickSpan(Context context, int colorId) {
        this.mContext = context;
        this.colorId = colorId;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(colorId);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
    }
}
