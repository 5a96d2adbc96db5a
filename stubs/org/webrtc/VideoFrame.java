// Stand-in for WebRTC's org.webrtc.VideoFrame: only a frame size, no pixel buffer.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * WebRTC swaps these on 90-degree rotation.
     */
    public int getRotatedWidth() {
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
