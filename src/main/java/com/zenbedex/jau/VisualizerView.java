/*
 * Draws a bar-graph audio spectrum on a SurfaceView from Visualizer FFT captures. Each FFT capture
 * is reduced by formatFrequencies to 24 magnitudes scaled to about 0..1. setFrequencies stores
 * them and redraws at once on the locked surface canvas. Waveform captures are ignored.
 */
package com.zenbedex.jau;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VisualizerView
        extends SurfaceView
        implements Visualizer.OnDataCaptureListener{

    private static final float BAR_WIDTH_DP = 2f;
    private static final int NUM_BARS = 24;
    // max frequency magnitude from FFT.  They are signed bytes...
    private static final double MAX_FREQUENCY_MAGNITUDE =  Math.sqrt( 2 ) * 128;

    private final Paint barPaint;
    private final int barWidth;
    private final int backgroundColor;

    private float[] frequencies;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = context.getResources();
        backgroundColor = resources.getColor(R.color.background);

        barWidth = Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, BAR_WIDTH_DP, context.getResources().getDisplayMetrics()  ) );

        barPaint = new Paint();
        barPaint.setColor(resources.getColor(R.color.foreground));
        barPaint.setStrokeWidth(barWidth);
    }

    /**
     * Reads bytes 2 to 49, so the capture must hold at least 50 bytes. Dividing by sqrt(2)*128
     * keeps each value at or below 1: the pair (-128, -128) gives hypot ≈ 181.02, which maps to
     * exactly 1.
     */
    private float[] formatFrequencies( final byte[] bytes ){
        final float [] frequencies = new float[ NUM_BARS];

        // Each bin is a (real, imaginary) byte pair; the first pair is skipped
        for( int i =0 ; i  < NUM_BARS ; i++)
           frequencies[i] = (float) ( Math.hypot( bytes[ 2*( i +1 ) ], bytes[ 2*( i + 1)  + 1] ) / MAX_FREQUENCY_MAGNITUDE );

        return frequencies;
    }

    @Override
    public void draw(final Canvas canvas){

        canvas.drawColor(backgroundColor);

        final float canvasWidth = getWidth();
        final float canvasHeight = getHeight();

        // Nothing is drawn until a capture has arrived and the view has a size.
        if (frequencies == null || canvasWidth == 0f || canvasHeight == 0f) {
            return;
        }

        // Horizontal spacing between neighbouring bars
        final float barUnit =  ( canvasWidth - 2*barWidth ) / ( frequencies.length -1  );

        // Bars sit one barWidth in from each edge. With width 1000 and barWidth 2, barUnit =
        // 996/23 ≈ 43.3, so bars run from x=2 to x≈998. Each bar rises from the bottom; a value of
        // 0.25 on a height of 400 ends at y=300.
        for (int i = 0; i < frequencies.length; i++) {
            float barX = i*barUnit + barWidth;
            canvas.drawLine(barX, canvasHeight, barX , (1 - frequencies[i]) * canvasHeight, barPaint);
        }
    }

    @Override
    public void onFftDataCapture(final Visualizer visualizer, final byte[] bytes, final int samplingRate) {
        setFrequencies(formatFrequencies(bytes));
    }

    @Override
    public void onWaveFormDataCapture(final Visualizer visualizer, final byte[] bytes, final int samplingRate) {}

    /**
     * If lockCanvas returns null because the surface is not ready, the frame is skipped. The data
     * is still kept for the next draw.
     */
    public synchronized void setFrequencies(final float[] frequencies){

        this.frequencies = frequencies;

        final SurfaceHolder holder = getHolder();
        final Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            draw(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

}
