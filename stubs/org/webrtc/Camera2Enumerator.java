// Stand-in for WebRTC's org.webrtc.Camera2Enumerator: lists CameraManager's ids.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public String[] getDeviceNames() {
        try {
            return context.getSystemService(CameraManager.class).getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }
}
