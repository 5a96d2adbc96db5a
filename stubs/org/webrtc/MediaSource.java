// Stand-in for WebRTC's org.webrtc.MediaSource: a plain in-process source, no native code.
package org.webrtc;

public class MediaSource {
    MediaSource() {
    }

    /**
     * Empty here; WebRTC releases the native source.
     */
    public void dispose() {
    }
}
