// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer: reports frames to its events, draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void release() {
        initialized = false;
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            if (events != null) {
                events.onFrameResolutionChanged(width, height, 0);
            }
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
    }
}
