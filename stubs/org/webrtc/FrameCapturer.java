// Part of the org.webrtc stand-in: what its camera and screen capturers share, one frame of the asked size on start.
package org.webrtc;

import android.content.Context;

abstract class FrameCapturer implements VideoCapturer {
    private CapturerObserver observer;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        observer.onCapturerStarted(true);
        observer.onFrameCaptured(new VideoFrame(width, height));
    }

    @Override
    public void stopCapture() {
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
    }
}
