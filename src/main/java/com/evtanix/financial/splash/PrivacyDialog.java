/*
 * Dialog showing the privacy notice with agree and disagree buttons. Its width is the screen width
 * minus 96 dp. The constructor sets the content view before the other steps because initView looks
 * up views in the inflated layout. It also stores mContext before initWindow and initAgreement,
 * which both read it. Button presses and taps on either bracketed policy title in the text go to
 * an OnPrivacyClickListener. That listener is set after construction and checked for null on each
 * click.
 */
package com.evtanix.financial.splash;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evtanix.financial.R;
import com.evtanix.financial.assistant.util.DensityUtils;
import com.lcw.library.imagepicker.utils.Utils;

public class PrivacyDialog extends Dialog implements View.OnClickListener {
    private TextView tv_privacy_content;
    private View btn_dis_agree, btn_agree;
    private Context mContext;
    private String privacyKey = "《隐私政策》";
    private String userKey = "《用户协议》";
    /**
     * Both keys are six characters long including their brackets, so one length covers both spans.
     */
    private int clickKeyLength = 6;

    public interface OnPrivacyClickListener {
        void onAgree();

        void onAgreementClick(String url, String title);

        void onDisAgree();
    }

    private OnPrivacyClickListener mOnPrivacyClickListener;

    public PrivacyDialog(Context context) {
        super(context, R.style.PrivacyDialog);
        setContentView(R.layout.dialog_privacy);
        this.mContext = context;
        initWindow();
        initView();
        initAgreement();
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            int[] screenSize = Utils.getScreenSize(mContext);
            WindowManager.LayoutParams params = window.getAttributes();
            // 96 dp is converted to pixels and taken off the screen width that Utils reports,
            // leaving that much horizontal margin in total.
            params.width = screenSize[0] - DensityUtils.dip2px(mContext, 96);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    private void initView() {
        tv_privacy_content = findViewById(R.id.tv_privacy_content);
        btn_dis_agree = findViewById(R.id.btn_dis_agree);
        btn_dis_agree.setOnClickListener(this);
        btn_agree = findViewById(R.id.btn_agree);
        btn_agree.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                if (mOnPrivacyClickListener != null) {
                    mOnPrivacyClickListener.onAgree();
                }
                break;
            case R.id.btn_dis_agree:
                if (mOnPrivacyClickListener != null) {
                    mOnPrivacyClickListener.onDisAgree();
                }
                break;
        }
    }

    private void initAgreement() {
        // If the string resource cannot be read, the exception is printed and the content stays
        // empty. The text view then keeps whatever the layout gave it.
        String agreementContent = "";
        try {
            agreementContent = mContext.getResources().getString(R.string.privacy_content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(agreementContent)) {
            // indexOf finds only the first occurrence of each key, or -1 when the text lacks it.
            // In that case the link for that key is left out.
            int privacyIndex = agreementContent.indexOf(privacyKey);
            int userIndex = agreementContent.indexOf(userKey);
            SpannableString spannableString = new SpannableString(agreementContent);
            int BLUE_COLOR = Color.parseColor("#3377FF");
            if (privacyIndex > 0) {
                // The span starts at the key and runs clickKeyLength characters, end exclusive.
                // For example, a key at index 10 is linked over 10 to 16.
                spannableString.setSpan(new PrivacyClickSpan(mContext, BLUE_COLOR) {
                    @Override
                    public void onClick(View widget) {
                        if (mOnPrivacyClickListener != null) {
                            mOnPrivacyClickListener.onAgreementClick("https://site.example/static/privacy_policy.html", "隐私政策");
                        }
                    }
                }, privacyIndex, privacyIndex + clickKeyLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (userIndex > 0) {
                spannableString.setSpan(new PrivacyClickSpan(mContext, BLUE_COLOR) {
                    @Override
                    public void onClick(View widget) {
                        if (mOnPrivacyClickListener != null) {
                            mOnPrivacyClickListener.onAgreementClick("https://site.example/static/user_policy.html", "用户协议");
                        }
                    }
                }, userIndex, userIndex + clickKeyLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // LinkMovementMethod routes taps to the ClickableSpans; without it the spans draw but
            // never fire. The transparent highlight hides the flash on tap.
            tv_privacy_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_privacy_content.setHintTextColor(Color.TRANSPARENT);
            tv_privacy_content.setHighlightColor(Color.TRANSPARENT);
            tv_privacy_content.setText(spannableString);
        }
    }

    public void setOnPrivacyClickListener(OnPrivacyClickListener onPrivacyClickListener) {
        mOnPrivacyClickListener = onPrivacyClickListener;
    }
}
