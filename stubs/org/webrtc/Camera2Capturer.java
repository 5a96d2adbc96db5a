// Stand-in for WebRTC's org.webrtc.Camera2Capturer: switches among CameraManager's ids, no real camera.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

public class Camera2Capturer extends FrameCapturer implements CameraVideoCapturer {
    private final Context context;
    private String cameraName;

    /**
     * The events handler is ignored, so no camera events ever fire, unlike WebRTC's capturer.
     */
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.context = context;
        this.cameraName = cameraName;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        try {
            String[] ids = manager().getCameraIdList();
            int i = Arrays.asList(ids).indexOf(cameraName);
            // When the current name is unknown, one camera suffices (ids[0]); WebRTC always needs
            // two.
            if (ids.length > (i < 0 ? 0 : 1)) {
                switchTo(ids[(i + 1) % ids.length], handler);
            } else {
                handler.onCameraSwitchError("No camera to switch to.");
            }
        } catch (CameraAccessException e) {
            handler.onCameraSwitchError(e.getMessage());
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler, String cameraName) {
        try {
            if (!Arrays.asList(manager().getCameraIdList()).contains(cameraName)) {
                handler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
                return;
            }
            switchTo(cameraName, handler);
        } catch (CameraAccessException e) {
            handler.onCameraSwitchError(e.getMessage());
        }
    }

    private CameraManager manager() {
        return context.getSystemService(CameraManager.class);
    }

    private void switchTo(String name, CameraSwitchHandler handler) throws CameraAccessException {
        Integer facing = manager().getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
        cameraName = name;
        handler.onCameraSwitchDone(Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing));
    }
}
