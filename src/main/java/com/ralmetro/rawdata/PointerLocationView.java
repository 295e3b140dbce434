/*
 * Collects each touch stroke into two growing coordinate arrays and hands them to an
 * OpenShortCheck.DrawLineTest, which judges them and draws the reference lines beneath the stroke.
 * The view's size reaches the line test through onSizeChanged. ACTION_DOWN reports the start
 * height through lineLegalFloatMode before any point is recorded. ACTION_UP asks
 * analysisLineTestComplete and calls the subclass's testCompleted(true) only when it answers true.
 */
package com.ralmetro.rawdata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ralmetro.share.OpenShortCheck;

import java.util.Arrays;

/**
 * Records the touch strokes of the line-drawing test and lets OpenShortCheck.DrawLineTest judge
 * them; testCompleted(true) is called once the test's lines are all drawn.
 */
public abstract class PointerLocationView extends View {

    private final OpenShortCheck.DrawLineTest mLineTest;
    private final Paint mTracePaint;
    /**
     * Only the first mTraceCount entries hold the current stroke; addPoint grows both arrays
     * together, so their lengths always match.
     */
    private float[] mTraceX = new float[64];
    private float[] mTraceY = new float[64];
    private int mTraceCount = 0;
    private boolean mCurDown = false;

    public PointerLocationView(Context context) {
        super(context);
        mLineTest = new OpenShortCheck.DrawLineTest(
                context.getResources().getString(R.string.line_illegal));
        mTracePaint = new Paint();
        mTracePaint.setAntiAlias(true);
        mTracePaint.setARGB(255, 255, 255, 0);
        mTracePaint.setStrokeWidth(3);
    }

    public abstract void testCompleted(boolean result);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mLineTest.initDisplay(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mLineTest.drawRefLine(canvas, mTraceY, mTraceCount, mCurDown);
        // Starting at 1 joins each point to the one before, so 11 points draw 10 segments and a
        // single point draws none.
        for (int i = 1; i < mTraceCount; i++) {
            canvas.drawLine(mTraceX[i - 1], mTraceY[i - 1], mTraceX[i], mTraceY[i], mTracePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurDown = true;
                mTraceCount = 0;
                mLineTest.lineLegalFloatMode(event.getY());
                addPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Samples batched since the last event are added first, keeping the points in time
                // order so that a fast stroke isn't reduced to one point per event.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    addPoint(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                addPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mCurDown = false;
                addPoint(event.getX(), event.getY());
                if (mLineTest.analysisLineTestComplete(mTraceX, mTraceY, mTraceCount)) {
                    testCompleted(true);
                }
                break;
        }
        // Every action, handled or not, ends in a repaint; returning true keeps the view receiving
        // the rest of the gesture after ACTION_DOWN.
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        // Both arrays double when full, e.g. from 64 to 128 on the 65th point.
        if (mTraceCount == mTraceX.length) {
            mTraceX = Arrays.copyOf(mTraceX, mTraceCount * 2);
            mTraceY = Arrays.copyOf(mTraceY, mTraceCount * 2);
        }
        mTraceX[mTraceCount] = x;
        mTraceY[mTraceCount] = y;
        mTraceCount++;
    }
}
