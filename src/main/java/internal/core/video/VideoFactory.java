/*
 * Wraps the WebRTC factory and EGL context that the process shares. getInstance builds them on
 * first use. Local media is then built into a MilatroVideoTrack, peer connections come from the
 * same factory, and renderers are set up on the same EGL context. After dispose, the next
 * getInstance builds a fresh factory and EGL context but does not repeat the global
 * initialization.
 */
package internal.core.video;

import android.content.Context;

import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;
import com.milatro.video.VideoDimensions;

import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The process's one WebRTC factory: local media, peer connections and rendering. dispose() ends
 * it, and the next getInstance makes a new one.
 */
public class VideoFactory {
    private static VideoFactory instance;
    /**
     * Static and never reset by dispose, so PeerConnectionFactory.initialize runs at most once per
     * process, while the factory and EGL context are rebuilt for each new instance.
     */
    private static boolean initialized;

    public final PeerConnectionFactory factory;
    public final EglBase eglBase;

    private VideoFactory(Context context) {
        if (!initialized) {
            // Initialization must come before the factory is built below; it always uses the
            // application context, whatever context is passed in.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                    .createInitializationOptions());
            initialized = true;
        }
        eglBase = EglBase.create();
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /**
     * Synchronized on the class, the same lock dispose uses to clear the instance, so two first
     * callers never build two factories.
     */
    public static synchronized VideoFactory getInstance(Context context) {
        if (instance == null) {
            instance = new VideoFactory(context);
        }
        return instance;
    }

    public void dispose() {
        synchronized (VideoFactory.class) {
            // The instance is cleared only if it still points here, so disposing an old instance
            // does not drop a newer one; the release below runs outside the lock.
            if (instance == this) {
                instance = null;
            }
        }
        factory.dispose();
        eglBase.release();
    }

    /**
     * Audio and the first camera that Android lists, as the options ask, in one local stream.
     */
    public void createTrack(Context context, MilatroVideoTrack track, MilatroVideoTrack.Options options) {
        // Stays null when video is off or no camera is listed, and then createMedia adds audio
        // only, and only if asked.
        VideoCapturer capturer = null;
        if (options.videoEnabled()) {
            Camera2Enumerator enumerator = new Camera2Enumerator(context);
            String[] names = enumerator.getDeviceNames();
            if (names.length > 0) {
                capturer = enumerator.createCapturer(names[0], null);
            }
        }
        // Camera capture is fixed at 640x480, unlike screen capture, which takes its size from the
        // options.
        createMedia(context, track, options, capturer, new VideoDimensions(640, 480));
    }

    public void createCaptureTrack(Context context, MilatroVideoTrack track, MilatroVideoTrack.Options options, ScreenCapturerAndroid capturer) {
        createMedia(context, track, options, capturer, options.getVideoDimensions());
    }

    private void createMedia(Context context, MilatroVideoTrack track, MilatroVideoTrack.Options options, VideoCapturer capturer, VideoDimensions dimensions) {
        // One random id names the stream and, with the prefixes audio-, video- and capture-, its
        // tracks and its capture helper.
        String id = UUID.randomUUID().toString();
        MediaStream stream = factory.createLocalMediaStream(id);
        if (options.audioEnabled()) {
            AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
            AudioTrack audioTrack = factory.createAudioTrack("audio-" + id, audioSource);
            stream.addTrack(audioTrack);
            track.setAudioSource(audioSource);
            track.setLocalAudioTrack(audioTrack);
        }
        if (capturer != null) {
            // The screencast flag comes from the capturer itself, so a screen capturer's source is
            // marked as screencast and a camera's is not.
            VideoSource videoSource = factory.createVideoSource(capturer.isScreencast());
            // The capturer is initialized before startCapture, feeding frames through a texture
            // helper on this instance's EGL context into the source's observer.
            capturer.initialize(SurfaceTextureHelper.create("capture-" + id, eglBase.getEglBaseContext()), context, videoSource.getCapturerObserver());
            VideoTrack videoTrack = factory.createVideoTrack("video-" + id, videoSource);
            // Capture runs at 30 frames per second at the given size, for example 640x480 for a
            // camera track.
            capturer.startCapture(dimensions.width, dimensions.height, 30);
            stream.addTrack(videoTrack);
            track.setVideoSource(videoSource);
            track.setVideoCapturer(capturer);
            track.setLocalVideoTrack(videoTrack);
        }
        // Always set, even when neither audio nor a capturer was added, which leaves the track
        // with an empty stream.
        track.setMediaStream(stream);
    }

    public void render(VideoTrack videoTrack, SurfaceViewRenderer renderer, boolean mirror, MilatroVideo.ScalingType scalingType) {
        // Released before init, so a view that was set up before is set up again from scratch on
        // this EGL context.
        renderer.release();
        renderer.init(eglBase.getEglBaseContext(), null);
        renderer.setMirror(mirror);
        // Maps by enum name, so MilatroVideo.ScalingType needs the same constant names as
        // WebRTC's, such as SCALE_ASPECT_FIT; a name with no match throws
        // IllegalArgumentException.
        renderer.setScalingType(RendererCommon.ScalingType.valueOf(scalingType.name()));
        videoTrack.addSink(renderer);
    }

    /**
     * A TextureViewRenderer only stores the scaling type and records frame sizes; it needs no EGL
     * setup and offers no mirroring.
     */
    public void render(VideoTrack videoTrack, TextureViewRenderer renderer, MilatroVideo.ScalingType scalingType) {
        renderer.setScalingType(scalingType);
        videoTrack.addSink(renderer);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return factory.createPeerConnection(config, observer);
    }
}
