// Stand-in for WebRTC's org.webrtc.ScreenCapturerAndroid: no real screen capture.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends FrameCapturer {
    /**
     * Ignores both arguments and captures no screen.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
