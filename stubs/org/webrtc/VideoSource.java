// Stand-in for WebRTC's org.webrtc.VideoSource: forwards captured frames to its tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new ArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        // Passes frames straight to tracks; WebRTC may adapt or drop them.
        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : new ArrayList<>(tracks)) {
                track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    @Override
    public void dispose() {
        tracks.clear();
    }
}
