/*
 * Draws a frame-rate graph in a custom View. There are three white guide lines at a quarter, half
 * and three quarters of the height. The value of lastFps is written in green above the top guide.
 * A green polyline joins points whose x comes from xPonitList and whose y comes from fpsDataList
 * at the same index. Sizes are cached on the first draw, and nothing but the background appears
 * until at least two points exist.
 */
package com.evtanix.performancemonitor.fps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evtanix.performancemonitor.R;

import java.util.ArrayList;
import java.util.List;

public class FPSView extends View {


    private int lastFps;
    /**
     * Derived sizes set on the first onDraw; height 0 marks them as not yet computed.
     */
    private float height = 0, width = 0, unitH = 0, mlineH = 0, blineH = 0, cwidth = 0, aveH = 0;
    private List<Float> fpsDataList;
    /**
     * Paired with fpsDataList by index; both lists hold values used directly as pixel coordinates.
     */
    private List<Float> xPonitList;

    private int whiteColor = getResources().getColor(R.color.white);
    private int greenColor = getResources().getColor(R.color.green);
    private Paint drawPaint;

    public FPSView( Context context)
    {
        super(context);
        lastFps = 60;
        init();
    }


    public FPSView( Context context,  AttributeSet attrs)
    {
        super(context, attrs);
        lastFps = 60;
        init();
    }


    public FPSView( Context context,  AttributeSet attrs,  int defStyle)
    {
        super(context, attrs, defStyle);
        lastFps = 60;
        init();
    }

    private void init()
    {
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setTextSize(getResources().getDimension(R.dimen.font_24));
        this.setBackgroundResource(R.color.black_know);
        fpsDataList = new ArrayList<Float>(50);
        xPonitList = new ArrayList<Float>(50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        System.nanoTime();
        // Sizes are read once. If the view is still 0 high at the first draw, they are read again
        // on the next draw. Example: a 400x200 view gives guides at 50, 100 and 150, cwidth 8 and
        // aveH 2.5.
        if (height == 0)
        {
            height = this.getHeight();
            width = this.getWidth();
            unitH = height/4;
            mlineH = unitH*2;
            blineH = unitH*3;
            cwidth = width/50;
            aveH = height/80;
        }

        int size = fpsDataList.size();
        // One point cannot form a segment, so fewer than two leaves only the background.
        if (size < 2)
        {
            return;
        }
        //画横线
        drawPaint.setStrokeWidth(1);
        drawPaint.setColor(whiteColor);
        canvas.drawLine(0, unitH, width, unitH, drawPaint);
        canvas.drawLine(0, mlineH, width, mlineH, drawPaint);
        canvas.drawLine(0, blineH, width, blineH, drawPaint);
        //写最新帧率
        drawPaint.setColor(greenColor);
        // The text baseline is 10 px above the top guide and 20 px from the left edge.
        canvas.drawText(String.valueOf(lastFps), 20, unitH-10, drawPaint);
        drawPaint.setStrokeWidth(4);
        // Joins each point to the next one. xPonitList must hold at least as many entries as
        // fpsDataList, or get throws.
        for (int index = 0; index < size - 1; index++)
        {
            float x0 = xPonitList.get(index);
            float y0 = fpsDataList.get(index);

            float x1 = xPonitList.get(index+1);
            float y1 = fpsDataList.get(index+1);
            canvas.drawLine(x0, y0, x1, y1, drawPaint);
        }
        System.nanoTime();
    }
}
