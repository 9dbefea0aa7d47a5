/*
 * Draws an animated indicator in two modes chosen by animateLock: a horizontal gradient line, or
 * five gradient curves whose height follows the recognizer's volume. Each animation is a chain in
 * which onDraw posts the current Runnable with postOnAnimation, the Runnable updates stretch, move
 * or phase and amplitude and calls invalidate, and that brings the next onDraw. stretchAnimation
 * grows the centre line until it spans the view; onDraw then creates and starts
 * SpeechManager.speechRecognizer if there is none and calls startAnimation, switching to the wave.
 * stopAnimation returns to the line with a white segment sweeping across it. All drawing shares
 * one Path and the constructor's paints.
 */
package com.evtanix.financial.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.evtanix.financial.MainApplication;
import com.evtanix.financial.assistant.util.DensityUtils;
import com.evtanix.financial.assistant.util.SpeechUtils;
import com.myhexin.recognize.library.SpeechRecognizer;

import java.util.ArrayList;

/**
 * 窗口波浪效果
 */
public class WaverView extends View {

    /**
     * This is static, so every instance shares it; the constructors set it.
     */
    private static float waverWidth;
    private static final int[] SHADOW_LINE_COLORS = {
            Color.parseColor("#fe3035"),
            Color.parseColor("#fe5b30"),
            Color.parseColor("#ffa422"),
            Color.parseColor("#fee330")
    };
    /**
     * Each stop pairs with the color at the same index, so both arrays must keep the same length;
     * the gradient spans from x 0 to the view's width.
     */
    private static final float[] SHADOW_LINE_POSITIONS = {0.0f, 0.33f, 0.78f, 1.0f};

    private float phase = 0f;                       //波浪在x轴上的位移
    private float amplitude = 0.01f;                //波浪在y轴上的位移
    private float targetAmplitude = 0.f;            //波浪在y轴上的目标位移
    private float move = 0f;                        //白线在x轴上的位移
    private float stretch = 0f;                     //线拉伸位移
    /**
     * onDraw sets this on entry and clears it before returning, so a draw entered while it is set
     * draws nothing.
     */
    private boolean drawLock = false;               //绘画锁
    /**
     * True selects the line mode in onDraw, where stretch and white-segment frames run;
     * startAnimation clears it for the wave and stopAnimation sets it again.
     */
    private boolean animateLock = true;             //动画锁
    private ArrayList<Paint> paintsArray = new ArrayList<>();
    /**
     * Each of these Runnables is posted only from onDraw, and each ends with invalidate, so a
     * chain keeps going only while its field is non-null and its mode is the one being drawn.
     */
    Runnable waverAction = null;
    Runnable bufferAction = null;
    Runnable stretchAction = null;
    /**
     * Built once, on the first draw, from the width at that moment, and then set on every paint
     * that draws.
     */
    private LinearGradient shader = null;
    /**
     * drawWave and drawWhiteLine reset this path themselves; drawLine relies on the reset onDraw
     * performs just before calling it.
     */
    private final Path drawPath;

    public WaverView(Context context) {
        this(context, null);
    }

    /**
     * This constructor, which the other one calls, fills paintsArray, and drawing reads its five
     * paints by index.
     */
    public WaverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        waverWidth = DensityUtils.dip2px(context, 1.5f);

        for (int i = 0; i < 5; i++) {
            // For i = 0..4 the weights are 1, about 0.87, 0.73, 0.6 and 0.47; only i = 0 reaches
            // the cap of 1.
            float weight = (1 - i / 5f) / 3f * 2 + 1 / 3f;
            weight = Math.min(1, weight);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            if (0 == i) {
                paint.setStrokeWidth(waverWidth);
                paintsArray.add(paint);
            } else {
                // Alpha is weight × 102, e.g. 88 for i = 1 and 47 for i = 4, so the thinner curves
                // fade out; paint 0 keeps full alpha and the 1.5 dp width.
                paint.setAlpha((int) (weight * 0.4 * 255));
                paint.setStrokeWidth(DensityUtils.dip2px(context, 0.5f));
                paintsArray.add(paint);
            }
        }
        drawPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawLock) {
            return;
        }
        drawLock = true;

        if (null == shader) {
            shader = new LinearGradient(0, 0, getWidth(), 0, SHADOW_LINE_COLORS,
                    SHADOW_LINE_POSITIONS, Shader.TileMode.CLAMP);
        }

        if (animateLock) {
            drawPath.reset();
            // Centres a line getWidth() / 16 long; e.g. width 320 gives a 20 px line starting at x
            // 150.
            float startX = canvas.getWidth() / 2 - getWidth() / 16 / 2f;
            drawLine(canvas, startX);
            if (stretchAction != null) {
                postOnAnimation(stretchAction);
                //拉伸后进行语音识别，并且完成波浪
                if (stretch >= startX) {
                    // The stretch frame was already posted just above in this same draw, so it
                    // must be removed here or one more step would run.
                    removeCallbacks(stretchAction);
                    stretchAction = null;
                    //开始语音识别，并且开始进行波浪动画
                    if (null == SpeechManager.speechRecognizer) {
                        // A recognizer is created, cancelled and started only when none exists; an
                        // existing one goes to startAnimation unchanged.
                        SpeechManager.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainApplication.getHxApplication());
                        SpeechManager.speechRecognizer.cancelRecord();
                        SpeechManager.speechRecognizer.startRecord();
                    }
                    // This clears animateLock, so the next onDraw takes the wave branch.
                    startAnimation(SpeechManager.speechRecognizer);
                }
            }
            if (bufferAction != null) {
                // Drawn after drawLine, so the white segment lies on top of the gradient line.
                drawWhiteLine(canvas);
                postOnAnimation(bufferAction);
            }
            drawLock = false;
        } else {
            drawWave(canvas);
            drawLock = false;
            if (waverAction != null) {
                postOnAnimation(waverAction);
            }
        }
    }

    private void drawWave(Canvas canvas) {
        // The x step in pixels; with width 320 the points run 0, 5, ..., 320, so the last one
        // lands on or just past the right edge.
        float density = 5;
        for (int i = 0; i < 5; i++) {
            // Gives 1.1, 0.8, 0.5, 0.2 and -0.1 for i = 0..4; the negative last weight mirrors
            // that curve about the centre line.
            float weight = 1.5f * (1 - i / 5f) - 0.4f;
            float curveAmplitude = amplitude * weight;
            drawPath.reset();
            for (float x = 0; x < getWidth() + density; x += density) {
                double cycles = 1.25;
                double hScale = getHeight() / 2;
                double vScale = x / (getWidth() / 2) - 1;
                // 坐标系转换
                double cy = -1 * Math.pow(vScale, 2) + 1;
                float y = (float) (getHeight() / 2f + curveAmplitude * Math.sin(x / getWidth() * 2 * Math.PI * cycles + phase) * (cy * hScale));
                if (x == 0) {
                    drawPath.moveTo(x, y);
                } else {
                    drawPath.lineTo(x, y);
                }
            }
            Paint paint = paintsArray.get(i);
            paint.setShader(shader);
            canvas.drawPath(drawPath, paint);
        }
    }

    private void drawWhiteLine(Canvas canvas) {
        int lineWidth = getWidth() / 8;
        Paint linepaint = new Paint();
        linepaint.setAntiAlias(true);//抗锯齿效果
        linepaint.setFlags(Paint.ANTI_ALIAS_FLAG);//抗锯齿功能
        linepaint.setStyle(Paint.Style.STROKE);
        linepaint.setStrokeWidth(waverWidth);
        linepaint.setColor(Color.WHITE);
        drawPath.reset();
        drawPath.moveTo(move, getHeight() / 2);
        drawPath.lineTo(lineWidth + move, getHeight() / 2);
        canvas.drawPath(drawPath, linepaint);
    }

    private void drawLine(Canvas canvas, float startX) {
        // stretch is added to both ends, so the line grows evenly both ways, and its left end
        // reaches x 0 exactly when stretch equals startX.
        drawPath.moveTo(startX - stretch, getHeight() / 2);
        drawPath.lineTo(startX + getWidth() / 16 + stretch, getHeight() / 2);
        Paint paint = paintsArray.get(0);
        paint.setShader(shader);
        canvas.drawPath(drawPath, paint);
    }

    public void startAnimation(final SpeechRecognizer speechRecognizer) {
        if (waverAction != null) {
            removeCallbacks(waverAction);
        }
        animateLock = false;

        waverAction = new Runnable() {
            @Override
            public void run() {
                // Each frame shifts the wave by -0.16 rad; cycles = 1.25 puts 1.25 cycles across the
                // width.
                phase += -0.16f;
                // Floored at 0.01 so the wave never goes fully flat.
                targetAmplitude = Math.max(SpeechUtils.getVolume(speechRecognizer), 0.01f);

                // The step grows with the square of the gap; e.g. amplitude 0.01 toward target 0.5
                // moves by 0.49 × 0.15 × 0.49 ≈ 0.036 to about 0.046, so small gaps close slowly.
                amplitude = (float) (amplitude - (amplitude - targetAmplitude) * 0.15 * Math.abs(targetAmplitude - amplitude));

                invalidate();
            }
        };

        invalidate();

    }

    public void stopAnimation() {
        if (bufferAction != null) {
            removeCallbacks(bufferAction);
        }
        animateLock = true;
        bufferAction = new Runnable() {
            @Override
            public void run() {
                // The segment moves 7.5 dp per frame until it has passed the right edge, then
                // starts again from x 0.
                if (move <= getWidth()) {
                    move += DensityUtils.dip2px(getContext(), 7.5f);
                } else {
                    move = 0;
                }
                invalidate();
            }
        };
        invalidate();
    }

    public void stretchAnimation() {
        if (stretchAction != null) {
            removeCallbacks(stretchAction);
        }
        // Each stretch starts again from the short center line.
        stretch = 0f;
        stretchAction = new Runnable() {
            @Override
            public void run() {
                // onDraw switches to the wave once stretch reaches the line's start x, so larger
                // steps reach that point in fewer frames.
                stretch += DensityUtils.dip2px(getContext(), 12.5f);
                invalidate();
            }
        };
        invalidate();
    }
}
