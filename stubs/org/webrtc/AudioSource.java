// Stand-in for WebRTC's org.webrtc.AudioSource: a plain in-process source, no native code.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
