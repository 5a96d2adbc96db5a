// Stand-in for WebRTC's org.webrtc.MediaStreamTrack: a plain in-process track, no native code.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Only disables here; WebRTC frees the native track.
     */
    public void dispose() {
        enabled = false;
    }
}
