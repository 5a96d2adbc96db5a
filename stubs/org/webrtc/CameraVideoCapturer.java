// Stand-in for WebRTC's org.webrtc.CameraVideoCapturer interface.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Empty here, while WebRTC's declares camera lifecycle callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
