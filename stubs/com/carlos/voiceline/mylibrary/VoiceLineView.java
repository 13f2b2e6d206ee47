/*
 * Stand-in for the voice line library's VoiceLineView, which no registry reached here serves; called
 * members only. A plain View that draws a wave whose height follows the volume while started.
 */
package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class VoiceLineView extends View {
    /** The volume that fills the view's height; larger ones are clamped to it. */
    private static final int MAX_VOLUME = 100;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mStarted;
    private int mVolume;

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public void start() {
        mStarted = true;
        invalidate();
    }

    public void stop() {
        mStarted = false;
        invalidate();
    }

    public void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float amplitude = mStarted ? middle * mVolume / MAX_VOLUME : 0;
        mPath.reset();
        mPath.moveTo(0, middle);
        for (int x = 0; x <= getWidth(); x += 4) {
            mPath.lineTo(x, (float) (middle - amplitude * Math.sin(x * 4 * Math.PI / Math.max(1, getWidth()))));
        }
        canvas.drawPath(mPath, mPaint);
    }
}
