// Stand-in for WebRTC's org.webrtc.EglBase: no EGL, just an opaque context.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            // Does nothing here; WebRTC's release frees the EGL context.
            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();
    void release();
}
