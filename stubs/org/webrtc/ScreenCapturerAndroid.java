// Stand-in for WebRTC's org.webrtc.ScreenCapturerAndroid: no real screen capture.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private CapturerObserver observer;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
    }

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

    @Override
    public boolean isScreencast() {
        return true;
    }
}
