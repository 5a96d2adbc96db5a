// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper: no GL thread or texture.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * Starts no thread; WebRTC creates one here.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
