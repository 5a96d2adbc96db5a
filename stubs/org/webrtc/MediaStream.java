// Stand-in for WebRTC's org.webrtc.MediaStream: plain track lists, no native code.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new LinkedList<>();
    public final List<VideoTrack> videoTracks = new LinkedList<>();
    public boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }
}
