// Stand-in for WebRTC's org.webrtc.AudioTrack: a plain in-process track, no native code.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
