/*
 * Exposes a React Native native view that shows a wave animation and the live transcript of speech
 * recognition. createViewInstance inflates the layout and caches its views in fields. It then
 * binds a listener to the one static recognizer that SpeechModule also uses; the listener writes
 * partial text into the panel, asks JS to grow the panel as the text wraps, and reports the final
 * text or an error through onStopSpeech. JS drives the view with the show, speech, start, stop and
 * close commands. The layout, wave view and recognizer are static, so commands and startSpeech act
 * on the most recently created view.
 */
package com.evtanix.financial.assistant;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.evtanix.financial.MainApplication;
import com.evtanix.financial.R;
import com.evtanix.financial.assistant.util.DensityUtils;
import com.evtanix.financial.assistant.util.SpeechUtils;
import com.myhexin.recognize.library.RecognitionListener;
import com.myhexin.recognize.library.RecognizeSdk;
import com.myhexin.recognize.library.SpeechEvaluator;
import com.myhexin.recognize.library.SpeechRecognizer;
import com.myhexin.recognize.library.bean.RecognizeResult;

import java.util.Map;

public class SpeechManager extends SimpleViewManager<WaverRelativeLayout> {

    /**
     * Returned by getName; JS refers to this view manager by this name.
     */
    private static final String REACT_CLASS = "SpeechWaveView";
    /**
     * Key React Native expects in each direct-event entry, mapping the native event name to the JS
     * prop name.
     */
    private static final String REGIST_NAME = "registrationName";
    private static final String COMMAND_START_NAME = "start";
    private static final String COMMAND_STOP_NAME = "stop";
    private static final String COMMAND_CLOSE_NAME = "close";
    private static final String COMMAND_START_SPEECH_NAME = "speech";
    private static final String COMMAND_START_SHOW_NAME = "show";
    /**
     * These ids must stay paired with the names in getCommandsMap, since receiveCommand switches
     * on the id alone.
     */
    private static final int COMMAND_START_ID = 1001;
    private static final int COMMAND_STOP_ID = 1002;
    private static final int COMMAND_CLOSE_ID = 1003;
    private static final int COMMAND_START_SPEECH_ID = 1004;
    private static final int COMMAND_START_SHOW_ID = 1005;
    /**
     * Both event names are exported as direct events, so JS receives them as props of the same
     * name on this view.
     */
    private static final String EVENT_NAME_STOP_SPEECH = "onStopSpeech";
    private static final String EVENT_NAME_PANEL_HEIGHT_CHANGE = "onPanelHeightChange";
    private static final String PARAM_KEY_RESULT = "result";
    private static final String PARAM_KEY_TYPE = "type";
    private static final String PARAM_KEY_CONTENT = "content";
    private static final String PARAM_VALUE_SUCCESS = "success";
    private static final String PARAM_VALUE_ERROR = "error";
    /**
     * Static and overwritten by every createViewInstance, so startSpeech and the listener
     * callbacks always reach the latest view.
     */
    private static WaverRelativeLayout waverLayout;
    private static WaverView waverView;
    private LinearLayout waveLayout = null;
    private TextView speechTextView = null;
    private TextView tipTextView = null;
    /**
     * Public and static so SpeechModule can create, reuse and rebind the same recognizer;
     * callbacks go to whichever class set the listener last.
     */
    public static SpeechRecognizer speechRecognizer;
    private static final String TAG = "SpeechManager";
    /**
     * Becomes true once the first partial result has rebuilt the text area, and is reset on drop
     * so the next view rebuilds it.
     */
    private boolean isSpeeching = false ; //判断是否在说话
    /**
     * Zero means not yet measured; it is read from speechTextView on partial results until a
     * non-zero height is seen.
     */
    private int tempHeight = 0 ; //一行文本的高度
    /**
     * Sent as type in the success event: 1 by default, 0 after the user taps the panel to submit,
     * and back to 1 when the view is dropped.
     */
    private int isAutoTijiao = 1 ;
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WaverRelativeLayout createViewInstance(ThemedReactContext reactContext) {
        // Inflated without a parent because React attaches the returned view itself.
        waverLayout = (WaverRelativeLayout) LayoutInflater.from(reactContext).inflate(R.layout.layout_wave, null);
        waverView = waverLayout.findViewById(R.id.wave_view);
        waveLayout = waverLayout.findViewById(R.id.wave_layout);
        tipTextView = waverLayout.findViewById(R.id.tip_view);
        // An existing recognizer is reused so this manager and SpeechModule keep sharing one
        // instance.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainApplication.getHxApplication());
        }
        // 开启语音sdk的相关log
        RecognizeSdk.openLog(true);
        initSpeechEvaluator();
        // 点击上拉提交
        waverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置上提交时为0
                isAutoTijiao = 0 ;
                // Stopping the record ends capture, and the final text then comes through onResult
                // with type 0. If stopping throws, JS instead gets an error with type -1 and audio
                // focus is released.
                try {
                    waverView.stopAnimation();
                    speechRecognizer.stopRecord();
                } catch (Exception e) {
                    WritableMap params = Arguments.createMap();
                    params.putString(PARAM_KEY_RESULT, PARAM_VALUE_ERROR);
                    params.putInt(PARAM_KEY_TYPE, -1);
                    SpeechUtils.dispatchEvent((ReactContext) waverLayout.getContext(), waverLayout, EVENT_NAME_STOP_SPEECH, params);
                    SpeechModule.abandonAudioFocus();
                }

            }
        });
        //设置监听器
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onStartOfSpeech() {

            }

            @Override
            public void onEndOfSpeech(int reason) {
                Log.d(TAG, "onEndOfSpeech: " + reason);
            }

            @Override
            public void onCurrentResult(String content) {
                // Empty partials are ignored, so the panel is not rebuilt before there is text to
                // show.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // The full-width full stop is stripped from partial text; onResult strips it from
                // the final text too.
                content = content.replace("。", "");
                // The first non-empty partial of a session swaps the wave area for a grey prompt
                // line above a large transcript line. Later partials only update the text.
                if (!isSpeeching) {
                    waveLayout.removeAllViews();
                    TextView promptTextView = new TextView(waverLayout.getContext());
                    promptTextView.setText(R.string.speak_to_speech);
                    promptTextView.setTextSize(13);
                    promptTextView.setTextColor(Color.parseColor("#999999"));
                    promptTextView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams promptLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    promptTextView.setLayoutParams(promptLayoutParams);
                    promptTextView.setVisibility(View.VISIBLE);
                    // The transcript view is kept across sessions within one view and only
                    // cleared. removeAllViews detached it, so it is added back below.
                    if (speechTextView == null) {
                        speechTextView = new TextView(waverLayout.getContext());
                        speechTextView.setTextSize(20);
                        speechTextView.setTextColor(Color.parseColor("#323232"));
                        speechTextView.setGravity(Gravity.CENTER);
                        speechTextView.setMaxLines(3);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 2, 0, 0);
                        speechTextView.setLayoutParams(layoutParams);
                        speechTextView.setVisibility(View.VISIBLE);
                    } else {
                        speechTextView.setText("");
                    }
                    waveLayout.addView(promptTextView);
                    waveLayout.addView(speechTextView);
                    isSpeeching = true ;
                }
                if (speechTextView != null) {
                    // Before layout, getHeight returns 0, so the height is read again on later
                    // partials until it is non-zero.
                    if (tempHeight == 0) {
                        tempHeight = speechTextView.getHeight();
                    }
                    // Usable width is the panel width minus 10dp of padding on each side.
                    int screenWidth = waverLayout.getWidth() - DensityUtils.dip2px(waverLayout.getContext(), 10) * 2;
                    Paint paint = new Paint();
                    // The text is measured at 20dp to estimate how many lines it wraps to.
                    paint.setTextSize(DensityUtils.dip2px(waverLayout.getContext(), 20));
                    float textWidth = paint.measureText(content);
                    int lines;
                    if (textWidth > screenWidth) {
                        // Example: usable width 1000px and text 2300px wide give ceil(2.3) = 3
                        // lines, so increaseLength is tempHeight * 2.
                        lines = (int) Math.ceil((double) textWidth / screenWidth);
                        // Only for 2 or 3 lines is JS told how much taller than one line the panel
                        // must grow.
                        if (lines <= 3 && lines > 1) {
                            WritableMap params = Arguments.createMap();
                            params.putInt("increaseLength", tempHeight * (lines - 1));
                            SpeechUtils.dispatchEvent((ReactContext) waverLayout.getContext(), waverLayout, EVENT_NAME_PANEL_HEIGHT_CHANGE, params);
                        }
                        // Past three lines only the tail that fits is kept, behind "...". Example:
                        // width 1000px, 20dp = 60px and "..." = 30px give totalWidth 3030 and
                        // totalNum 50, so the last 47 characters are shown.
                        if (lines >= 4) {
                            int length = content.length();
                            float totalWidth = paint.measureText("...") + screenWidth * 3;
                            int totalNum = (int) Math.floor(totalWidth / DensityUtils.dip2px(waverLayout.getContext(), 20));
                            content = "..." + content.substring(length - (totalNum - 3), length);
                        }
                    }

                    speechTextView.setText(content);
                }
            }

            @Override
            public void onResult(RecognizeResult recognizeResult) {
                // Delegates to the String overload, which does the actual handling.
                onResult(recognizeResult.getResult());
            }

            public void onResult(String content) {
                // A null final result becomes an empty string, so JS always receives a content
                // value.
                if (content == null) {
                    content = "";
                }
                content = content.replace("。", "");
                if (speechTextView != null) {
                    speechTextView.setText(content);
                }
                waverView.stopAnimation();
                WritableMap params = Arguments.createMap();
                params.putString(PARAM_KEY_RESULT, PARAM_VALUE_SUCCESS);
                params.putString(PARAM_KEY_CONTENT, content);
                // 1 when recognition ended on its own, 0 when the panel was tapped.
                params.putInt(PARAM_KEY_TYPE, isAutoTijiao);
                // Uses the reactContext captured at creation, while the other dispatches cast the
                // layout's context.
                SpeechUtils.dispatchEvent(reactContext, waverLayout, EVENT_NAME_STOP_SPEECH, params);
                SpeechModule.abandonAudioFocus();
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: " + code + ",msg: " + message);
                WritableMap params = Arguments.createMap();
                params.putString(PARAM_KEY_RESULT, PARAM_VALUE_ERROR);
                // SDK code -2001 maps to type 1, -2106 to type 2 and any other code to -1. Each
                // branch sends onStopSpeech, and focus is released afterwards.
                switch (code) {
                    case -2001:
                        params.putInt(PARAM_KEY_TYPE, 1);
                        SpeechUtils.dispatchEvent((ReactContext) waverLayout.getContext(), waverLayout, EVENT_NAME_STOP_SPEECH, params);
                        break;
                    case -2106:
                        params.putInt(PARAM_KEY_TYPE, 2);
                        SpeechUtils.dispatchEvent((ReactContext) waverLayout.getContext(), waverLayout, EVENT_NAME_STOP_SPEECH, params);
                        break;
                    default:
                        params.putInt(PARAM_KEY_TYPE, -1);
                        SpeechUtils.dispatchEvent((ReactContext) waverLayout.getContext(), waverLayout, EVENT_NAME_STOP_SPEECH, params);
                        break;
                }
                SpeechModule.abandonAudioFocus();
            }
        });
        return waverLayout;
    }

    @Override
    public void onDropViewInstance(WaverRelativeLayout view) {
        super.onDropViewInstance(view);
        // The wave view's pending runnables are removed so none of them runs after the view is
        // gone.
        if (waverView.bufferAction != null || waverView.stretchAction != null || waverView.waverAction != null) {
            waverView.removeCallbacks(waverView.bufferAction);
            waverView.removeCallbacks(waverView.stretchAction);
            waverView.removeCallbacks(waverView.waverAction);
            waverView.bufferAction = null;
            waverView.stretchAction = null;
            waverView.waverAction = null;
        }
        // Recording is cancelled. The recognizer carries the newest view's listener, so it is
        // discarded only with that view; the next createViewInstance or startSpeech creates a new one.
        if (speechRecognizer != null) {
            speechRecognizer.cancelRecord();
            if (view == waverLayout) {
                speechRecognizer = null;
            }
        }
        // 清除说话判断
        speechTextView = null ;
        isSpeeching = false;
        // Restores the default type so the next session reports an automatic end unless the panel
        // is tapped.
        isAutoTijiao = 1;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // Pairs each command name JS uses with the id that receiveCommand handles.
        return MapBuilder.of(
                COMMAND_START_NAME, COMMAND_START_ID,
                COMMAND_STOP_NAME, COMMAND_STOP_ID,
                COMMAND_CLOSE_NAME, COMMAND_CLOSE_ID,
                COMMAND_START_SPEECH_NAME, COMMAND_START_SPEECH_ID,
                COMMAND_START_SHOW_NAME, COMMAND_START_SHOW_ID
        );
    }

    @Override
    public void receiveCommand(WaverRelativeLayout root, int commandId, ReadableArray args) {
        // Falls back to looking up the wave view in the given root when the static field is unset.
        if(waverView == null){
            waverView = root.findViewById(R.id.wave_view);
        }
        switch (commandId) {
            case COMMAND_START_ID:
                // Starts the animation only and does not start recording.
                waverView.startAnimation(speechRecognizer);
                break;
            case COMMAND_STOP_ID:
                waverView.stopAnimation();
                break;
            case COMMAND_CLOSE_ID:
                //停止动画并取消录音
                waverView.stopAnimation();
                if (speechRecognizer != null) {
                    speechRecognizer.cancelRecord();
                }
                break;
            case COMMAND_START_SPEECH_ID:
                // Starts recording and the animation together.
                startSpeech();
                break;
            case COMMAND_START_SHOW_ID: {
                //刚开始展示声波图
                waverView.setVisibility(View.VISIBLE);
                // tipTextView belongs to the most recently created view, not necessarily the given
                // root.
                tipTextView.setVisibility(View.VISIBLE);
                waverView.stretchAnimation();
                break;
            }
            default:
                // An unknown id is rejected rather than ignored.
                throw new IllegalArgumentException(String.format(
                        "Unsupported command %d received by %s.",
                        commandId,
                        getClass().getSimpleName()));
        }
    }


    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Both events are registered as direct events, bound to this view rather than bubbling.
        MapBuilder.Builder builder = MapBuilder.builder();
        builder.put(EVENT_NAME_STOP_SPEECH, MapBuilder.of(REGIST_NAME, EVENT_NAME_STOP_SPEECH));
        builder.put(EVENT_NAME_PANEL_HEIGHT_CHANGE, MapBuilder.of(REGIST_NAME, EVENT_NAME_PANEL_HEIGHT_CHANGE));
        return builder.build();
    }
    /**
     * 开始说话
     */
    public static void startSpeech() {
        // The recognizer is created again here if onDropViewInstance discarded it.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainApplication.getHxApplication());
        }
        speechRecognizer.startRecord();
        // Requires waverView to have been set by an earlier createViewInstance.
        waverView.startAnimation(speechRecognizer);
    }

    /**
     * Creates and configures a new evaluator each time. It is called when a view is created and
     * before each recording that SpeechModule starts.
     */
    public static void initSpeechEvaluator() {
        SpeechEvaluator speechEvaluator = SpeechEvaluator.createEvaluator();
        speechEvaluator.setCurResultPeriod(1);//中间结果周期
        speechEvaluator.setVadEnable(true);
        speechEvaluator.setParameter("vad_bos", 6); //前端点
        speechEvaluator.setParameter("vad_eos", 2); //尾端点
        speechEvaluator.setParameter("key_speech_timeout", 30); //speech 超时时长
        speechEvaluator.setRecognizeTimeout(13); //超时时长
        speechEvaluator.setDeleteFile(false);
    }


}
