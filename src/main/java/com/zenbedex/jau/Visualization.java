/*
 * Connects the platform Visualizer to an audio session and feeds FFT captures to a VisualizerView.
 * Without RECORD_AUDIO the view is hidden and visualizer stays null, so start, stop and destroy do
 * nothing.
 */
package com.zenbedex.jau;

import android.media.audiofx.Visualizer;
import android.view.View;

public class Visualization
{
    private static final int PREFERRED_VISUALIZER_CAPTURE_SIZE = 1024 * 4;
    private static final int VISUALIZER_FPS = 25;
    private Visualizer visualizer;

    public Visualization(int audioSessionId, VisualizerView visualizerView)
    {
        if (!PermissionUtils.isGranted(visualizerView.getContext(), android.Manifest.permission.RECORD_AUDIO))
        {
            visualizerView.setVisibility(View.GONE);
            return;
        }

        visualizer = new Visualizer(audioSessionId);
        // The rate is in millihertz: 25 fps gives 25,000, capped at the device maximum; waveform
        // capture is off and FFT capture is on.
        visualizer.setDataCaptureListener(visualizerView,
                Math.min(Visualizer.getMaxCaptureRate(), VISUALIZER_FPS * 1000),
                false, true);
        // Set before enabling, because the Visualizer only accepts a capture size while disabled.
        visualizer.setCaptureSize(selectVisualizerCaptureSize());
        visualizer.setEnabled(true);
    }

    private int selectVisualizerCaptureSize()
    {
        final int[] captureSizeRange = Visualizer.getCaptureSizeRange();

        // Clamps 4096 into the device's range, e.g. a range of 128 to 1024 gives 1024.
        return Math.max(captureSizeRange[0], Math.min(captureSizeRange[1], PREFERRED_VISUALIZER_CAPTURE_SIZE));
    }

    public void destroy()
    {
        if (visualizer != null)
        {
            visualizer.release();
        }
    }

    public void start()
    {
        if (visualizer != null)
        {
            visualizer.setEnabled(true);
        }
    }

    public void stop()
    {
        if (visualizer != null)
        {
            visualizer.setEnabled(false);
        }
    }
}
