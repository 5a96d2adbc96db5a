// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer: a SurfaceView sink that draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void release() {
    }

    /**
     * Drops every frame; WebRTC draws it with EGL.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
