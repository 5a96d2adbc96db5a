/*
 * Wraps one WebRTC media endpoint, local or remote, holding its capture sources, media stream,
 * peer connection and up to two renderers. A local track is filled in through create or
 * createCapture via the VideoFactory; publish or subscribe then builds a peer connection from the
 * shared MilatroVideo.iceServers and starts an offer, whose descriptions are applied through
 * setLocalDescription and setRemoteDescription. ICE candidates wait in candidatesQueue until both
 * description flags are set. getView or getView2 must create a renderer before the matching render
 * call draws anything, and release disposes what the track holds.
 */
package com.milatro.video;

import internal.common.webrtc.util.ConstraintHelper;
import internal.core.ice.IceCandidateInfo;
import internal.core.ice.IceServerConverter;
import internal.core.video.SdpObserver;
import internal.core.video.VideoFactory;
import internal.core.video.PeerConnectionObserver;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MilatroVideoTrack {
    public interface Listener {
        void onMediaAvailable();

        void onMediaStateChange(MediaState state);
    }

    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);
        /**
         * value narrows the constructor's int to a short, so CONNECTED is 0 and DISCONNECTED is 1.
         */
        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public String id;
    /**
     * Tracks keep these defaults (audio and video on, screen off) unless options override them;
     * audio and video also pick the OfferToReceiveAudio and OfferToReceiveVideo constraints in
     * publishOrSubscribe.
     */
    public boolean audio = true;
    public boolean video = true;
    public boolean screen = false;
    public boolean isPlayer = false;
    public String userId;
    public String roomId;
    public String pcId;
    public String localId;
    public MilatroClient client;
    /**
     * Holds ICE candidates that arrive before both localSDPSet and remoteSDPSet are true;
     * addIceCandidate drains it in arrival order.
     */
    public LinkedBlockingQueue<IceCandidateInfo> candidatesQueue = new LinkedBlockingQueue<>();
    public boolean localSDPSet;
    public boolean remoteSDPSet;
    public Listener listener;
    public MediaStream mediaStream;
    public PeerConnection peerConnection;
    public VideoFactory videoFactory;
    /**
     * renderer and renderer2 are created lazily by getView and getView2 and are the targets of
     * renderView and renderView2 respectively.
     */
    public SurfaceViewRenderer renderer;
    public TextureViewRenderer renderer2;
    public AudioTrack localAudioTrack;
    public VideoTrack localVideoTrack;
    /**
     * Decides whether rendering uses localVideoTrack or the first video track of mediaStream, and
     * whether release stops the capturer and disposes the video source.
     */
    public boolean isLocal;
    public AudioSource audioSource;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean audioEnabled() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean videoEnabled() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean screenEnabled() {
        return screen;
    }

    public void setScreen(boolean screen) {
        this.screen = screen;
    }

    public boolean isPlayer() {
        return isPlayer;
    }

    public void setPlayer(boolean player) {
        isPlayer = player;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getPcId() {
        return pcId;
    }

    public void setPcId(String pcId) {
        this.pcId = pcId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public MilatroClient getClient() {
        return client;
    }

    public void setClient(MilatroClient client) {
        this.client = client;
    }

    public LinkedBlockingQueue<IceCandidateInfo> getCandidatesQueue() {
        return candidatesQueue;
    }

    public void setLocalSDPSet(boolean localSDPSet) {
        this.localSDPSet = localSDPSet;
    }

    public void setRemoteSDPSet(boolean remoteSDPSet) {
        this.remoteSDPSet = remoteSDPSet;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void setLocalAudioTrack(AudioTrack localAudioTrack) {
        this.localAudioTrack = localAudioTrack;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    /**
     * Both creation paths store the VideoFactory for this context, which the render methods then
     * use; createCapture differs only in handing the factory a screen capturer.
     */
    public void create(Context context, Options options) {
        videoFactory = VideoFactory.getInstance(context);
        videoFactory.createTrack(context, this, options);
    }

    public void createCapture(Context context, Options options, ScreenCapturerAndroid capturer) {
        videoFactory = VideoFactory.getInstance(context);
        videoFactory.createCaptureTrack(context, this, options, capturer);
    }

    /**
     * Disposes in a fixed order: peer connection, both renderers, the audio source, then for local
     * tracks only the capturer and video source. Each field is nulled after disposal, so a second
     * call skips what is already gone. An interrupted stopCapture is rethrown as a
     * RuntimeException before the capturer's dispose runs.
     */
    public void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (renderer2 != null) {
            renderer2.release();
            renderer2 = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (isLocal) {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    /**
     * Returns the same renderer on every call after the first, so the view can be fetched
     * repeatedly without creating another.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (renderer == null)
            renderer = new SurfaceViewRenderer(context);
        return renderer;
    }

    public TextureViewRenderer getView2(Context context) {
        if (renderer2 == null)
            renderer2 = new TextureViewRenderer(context);
        return renderer2;
    }

    /**
     * Does nothing until videoFactory is set and getView has made the renderer. A remote track
     * draws only the first video track of mediaStream, and nothing if the stream has none; scaling
     * is always SCALE_ASPECT_FIT.
     */
    public void renderView(boolean mirror) {
        if (videoFactory != null && renderer != null) {
            if (isLocal) {
                videoFactory.render(localVideoTrack, renderer, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else {
                if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                    videoFactory.render(mediaStream.videoTracks.get(0), renderer, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    /**
     * Same source choice as renderView, but targets renderer2 and takes no mirror flag.
     */
    public void renderView2() {
        if (videoFactory != null && renderer2 != null) {
            if (isLocal) {
                videoFactory.render(localVideoTrack, renderer2, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else {
                if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                    videoFactory.render(mediaStream.videoTracks.get(0), renderer2, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    /**
     * Unlike the one-argument form, this skips the videoFactory and renderer null checks, so
     * create or publishOrSubscribe and getView must already have run.
     */
    public void renderView(boolean mirror, MilatroVideo.ScalingType type) {
        if (isLocal) {
            videoFactory.render(localVideoTrack, renderer, mirror, type);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                videoFactory.render(mediaStream.videoTracks.get(0), renderer, mirror, type);
            }
        }
    }

    /**
     * As renderView2 with a chosen scaling type; videoFactory and renderer2 must already be set,
     * as nothing here checks them.
     */
    public void renderView2(MilatroVideo.ScalingType type) {
        if (isLocal) {
            videoFactory.render(localVideoTrack, renderer2, type);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                videoFactory.render(mediaStream.videoTracks.get(0), renderer2, type);
            }
        }
    }

    /**
     * Inverted flag: mute(true) disables the local audio track and mute(false) enables it; a track
     * with no local audio is left alone.
     */
    public void mute(boolean mute) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    public void enableVideo(boolean enable) {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enable);
        }
    }

    /**
     * Fields start false, unlike the track's own audio and video defaults, so a fresh Options asks
     * for no audio or video until set. A null videoDimensions is filled in by
     * ScreenCapture.create.
     */
    public static class Options {
        public boolean audio;
        public boolean video;
        public boolean screen;
        public VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean screenEnabled() {
            return screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }

    /**
     * Only a CameraVideoCapturer can switch; with no capturer or another kind, such as a screen
     * capturer, the call returns and the listener is never notified. Failures reach the listener
     * as MilatroError code -1 with the capturer's description.
     */
    public void switchCamera(StatusListener statusListener) {
        if (videoCapturer != null) {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        if (statusListener != null)
                            statusListener.onSuccess();
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(-1, errorDescription));
                        }
                    }
                });
            }
        }
    }

    /**
     * Same as the one-argument form but asks for a specific camera, passing cameraId as its
     * decimal string, so 1 becomes "1".
     */
    public void switchCamera(StatusListener statusListener, int cameraId) {
        if (videoCapturer != null) {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        if (statusListener != null)
                            statusListener.onSuccess();
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(-1, errorDescription));
                        }
                    }
                }, String.valueOf(cameraId));
            }
        }
    }

    public void publish(Context context) {
        publishOrSubscribe(context, true);
    }

    public void subscribe(Context context) {
        publishOrSubscribe(context, false);
    }

    private void publishOrSubscribe(Context context, boolean publish) {
        // Reads MilatroVideo.iceServers, so that list must already be set.
        LinkedList<PeerConnection.IceServer> iceServers = IceServerConverter.convert(MilatroVideo.iceServers);
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        // Bundling is balanced, RTCP must be muxed, candidates keep being gathered after the first
        // set, and TCP candidates are not used.
        config.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        videoFactory = VideoFactory.getInstance(context);

        peerConnection = videoFactory.createPeerConnection(config, new PeerConnectionObserver(this));
        // Only publishing attaches mediaStream; a subscriber creates its offer with no stream of
        // its own added.
        if (publish) {
            peerConnection.addStream(mediaStream);
        }

        MediaConstraints mediaConstraints = new MediaConstraints();

        // Each flag maps to the string "true" or "false"; an audio-only track, for example, offers
        // to receive audio but not video.
        if (audio) {
            ConstraintHelper.addMandatory("OfferToReceiveAudio", String.valueOf(true), mediaConstraints.mandatory);
        } else {
            ConstraintHelper.addMandatory("OfferToReceiveAudio", String.valueOf(false), mediaConstraints.mandatory);
        }

        if (video) {
            ConstraintHelper.addMandatory("OfferToReceiveVideo", String.valueOf(true), mediaConstraints.mandatory);
        } else {
            ConstraintHelper.addMandatory("OfferToReceiveVideo", String.valueOf(false), mediaConstraints.mandatory);
        }

        // Both paths start with an offer, and the SdpObserver passed here receives the created
        // description.
        peerConnection.createOffer(new SdpObserver(this, true), mediaConstraints);
    }

    /**
     * Requires the peerConnection built by publishOrSubscribe; the given observer reports the
     * outcome.
     */
    public void setLocalDescription(SessionDescription localSdp, SdpObserver sdpObserver) {
        peerConnection.setLocalDescription(sdpObserver, localSdp);
    }

    public void setRemoteDescription(SessionDescription remoteSdp, SdpObserver sdpObserver) {
        peerConnection.setRemoteDescription(sdpObserver, remoteSdp);
    }

    // Candidates are queued until both local and remote descriptions are set.
    public synchronized void addIceCandidate(IceCandidateInfo candidate) {
        // Example: two candidates arriving before the remote description is set are queued; a
        // third arriving after both flags are true first sends the two queued ones in order, then
        // itself. Within this class the queue is drained only here.
        if (localSDPSet && remoteSDPSet) {
            while (!candidatesQueue.isEmpty()) {
                setIceCandidate(candidatesQueue.poll());
            }
            setIceCandidate(candidate);
        } else {
            candidatesQueue.add(candidate);
        }
    }

    public synchronized void setIceCandidate(IceCandidateInfo candidate) {
        // Copies the received fields into a WebRTC IceCandidate; peerConnection must already
        // exist.
        IceCandidate iceCandidate = new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        peerConnection.addIceCandidate(iceCandidate);
    }
}
