/*
 * Drives two Robolectric clients, alice and bob, through a local SignalingServer to test calls,
 * their video rooms and track signaling end to end. setUp registers two cameras, starts the server
 * and connects both clients, and bob's incoming calls go into a queue. Tests wait in three ways:
 * CallEvents.await for listener events, result() for StatusListener replies, and idle() for a
 * client's queued executor work. Every wait is bounded at five seconds, and polling loops retry 50
 * times at 100 ms.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;

import internal.core.ice.IceCandidateInfo;
import internal.core.video.SdpObserver;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.webrtc.SessionDescription;

import signaling.server.SignalingServer;

/**
 * Calls and their video rooms between two clients through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled with each incoming call by bob's connection listener, in the order the calls arrive.
     */
    private final BlockingQueue<MilatroCall2> incoming = new LinkedBlockingQueue<>();
    /**
     * Text outcomes from the listeners built by status(), such as "ringing ok".
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Each side's listener is shared by all of its calls within a test, so an await may pass over
     * events left from earlier calls.
     */
    private final CallEvents aliceEvents = new CallEvents("alice");
    private final CallEvents bobEvents = new CallEvents("bob");
    private ShadowCameraManager cameras;
    private SignalingServer server;
    private MilatroClient alice;
    private MilatroClient bob;

    @Before
    public void setUp() throws Exception {
        cameras = shadowOf(context.getSystemService(CameraManager.class));
        // Two cameras, ids 0 and 1, so switchCamera has somewhere to go; one test removes camera 0
        // to reach the no-camera case.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        server = new SignalingServer();
        alice = connect("alice");
        bob = connect("bob");
        // Set after connecting, so it only collects calls that arrive once setUp is done.
        bob.setConnectionListener(incoming::add);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private MilatroClient connect(String token) {
        MilatroClient client = new MilatroClient(context);
        // Connects over loopback to the server's port, passing the user's name as the token.
        client.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort(), token);
        return client;
    }

    private StatusListener status(String name) {
        // Records "name ok" on success, or the name with the error code and message, for example
        // "ringing 404 Unknown call".
        return new StatusListener() {
            @Override
            public void onSuccess() {
                results.add(name + " ok");
            }

            @Override
            public void onError(MilatroError error) {
                results.add(name + " " + error.code + " " + error.message);
            }
        };
    }

    private String result() throws InterruptedException {
        // Null after five seconds with nothing in the queue, which then fails the assertEquals
        // comparing it.
        return results.poll(5, TimeUnit.SECONDS);
    }

    private static void idle(MilatroClient client) throws Exception {
        // Returns once an empty task submitted now has run; with an executor that runs tasks in
        // order, all work queued before it is finished.
        client.getExecutor().submit(() -> { }).get();
    }

    private MilatroCall2 makeCall(boolean video) throws Exception {
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        call.setVideoCall(video);
        call.setCallListener(aliceEvents);
        call.makeCall();
        // Returns only after alice's listener reports CALLING, which consumes that event and
        // everything before it.
        aliceEvents.await("CALLING Calling");
        return call;
    }

    private MilatroCall2 incomingCall() throws Exception {
        MilatroCall2 call = incoming.poll(5, TimeUnit.SECONDS);
        assertNotNull(call);
        call.setCallListener(bobEvents);
        return call;
    }

    /**
     * Both sides end up holding the other's remote track with a stream.
     */
    private MilatroCall2[] answeredVideoCall() throws Exception {
        // Consumes bob's remote stream event and then alice's, so later awaits on either side
        // start after them.
        MilatroCall2 aliceCall = makeCall(true);
        MilatroCall2 bobCall = incomingCall();
        bobCall.answer();
        bobEvents.await("remote stream");
        aliceEvents.await("remote stream");
        return new MilatroCall2[]{aliceCall, bobCall};
    }

    @Test
    public void callIsMadeRungAnsweredAndHungUp() throws Exception {
        MilatroCall2 aliceCall = makeCall(true);
        MilatroCall2 bobCall = incomingCall();
        // Both clients see the same call id, which is how one call is matched across them.
        assertEquals(aliceCall.getCallId(), bobCall.getCallId());
        assertEquals("alice", bobCall.getFrom());
        assertTrue(bobCall.isVideoCall());
        assertFalse(bobCall.isOutgoing());

        bobCall.ringing(status("ringing"));
        assertEquals("ringing ok", result());
        // 180 once bob reports ringing, the SIP status for ringing.
        assertEquals(180, bobCall.getCallStatus());

        bobCall.answer();
        bobEvents.await("ANSWERED Starting");
        bobEvents.await("remote stream");
        aliceEvents.await("remote stream");
        // Alice's remote track belongs to bob, and each side's remote stream carries exactly one
        // video track.
        assertEquals("bob", aliceCall.remoteTrack.getUserId());
        assertEquals(1, aliceCall.remoteTrack.getMediaStream().videoTracks.size());
        assertEquals(1, bobCall.remoteTrack.getMediaStream().videoTracks.size());

        bobCall.sendCallInfo(new JSONObject().put("note", "hi"), status("info"));
        assertEquals("info ok", result());

        MilatroRoom room = aliceCall.getRoom();
        MilatroVideoTrack localTrack = aliceCall.localTrack;
        // The caller's hangup on an answered call ends it locally with 487. It also clears the
        // room, empties its track map, closes the local track's peer connection and forgets the
        // call id.
        aliceCall.hangup();
        idle(alice);
        assertEquals(MilatroCall2.SignalingState.ENDED, aliceCall.getState());
        assertEquals(487, aliceCall.getCallStatus());
        assertNull(aliceCall.getRoom());
        assertTrue(room.getTracks().isEmpty());
        assertNull(localTrack.getPeerConnection());
        assertFalse(alice.getCallsByCallId().containsKey(aliceCall.getCallId()));

        // After bob's own hangup, a late answer is tried; the test then only needs bob's listener
        // to have reported ENDED Ended, which the hangup may already have produced.
        bobCall.hangup();
        idle(bob);
        bobCall.answer();
        bobEvents.await("ENDED Ended");
    }

    @Test
    public void callErrorsReachTheListener() throws Exception {
        // A client that never connected fails makeCall at once with code -1.
        MilatroCall2 offline = new MilatroCall2(new MilatroClient(context), "alice", "bob");
        offline.setCallListener(aliceEvents);
        offline.makeCall();
        aliceEvents.await("error -1 MilatroClient has not been connected yet.");

        MilatroCall2 call = new MilatroCall2(alice, "alice", "carol");
        call.setCallListener(aliceEvents);
        call.makeCall();
        // A callee with no connection gets the server's 404, and the pending request entry is gone
        // once alice's queued work has run.
        aliceEvents.await("error 404 User carol is not connected");
        idle(alice);
        assertTrue(alice.getCallsByRequestId().isEmpty());

        // A ringing reply with an error reaches the listener through StatusResponseHandler.
        new MilatroCall2(bob, "no-such-call", "alice", "bob").ringing(status("ringing"));
        assertEquals("ringing 404 Unknown call", result());
    }

    @Test
    public void incomingCallIsDeclinedOrReleased() throws Exception {
        makeCall(true);
        MilatroCall2 bobCall = incomingCall();
        // Reject followed by release leaves no state and removes the call from bob's map, unlike
        // hangup below, which records ENDED with 487.
        bobCall.reject();
        bobCall.release();
        idle(bob);
        assertNull(bobCall.getState());
        assertFalse(bob.getCallsByCallId().containsKey(bobCall.getCallId()));

        makeCall(false);
        MilatroCall2 second = incomingCall();
        second.hangup();
        idle(bob);
        assertEquals(MilatroCall2.SignalingState.ENDED, second.getState());
        assertEquals(487, second.getCallStatus());

        // A video call hung up by its caller before the answer ends the call at the server.
        MilatroCall2 video = new MilatroCall2(alice, "alice", "bob", true);
        video.setCallListener(aliceEvents);
        video.makeCall();
        aliceEvents.await("CALLING Calling");
        MilatroCall2 ringingCall = incomingCall();
        video.hangup();
        idle(alice);
        // Its reply, always a success, shows that the server has read the hangup.
        video.sendCallInfo(new JSONObject(), status("info"));
        assertEquals("info ok", result());
        // Bob's earlier incoming call no longer exists at the server, so ringing on it gets 404.
        ringingCall.ringing(status("ringing"));
        assertEquals("ringing 404 Unknown call", result());
    }

    @Test
    public void mediaIsControlledRenderedAndMeasured() throws Exception {
        MilatroCall2 call = answeredVideoCall()[0];
        // Mute and video-off reach the local WebRTC tracks once alice's executor has run them.
        call.mute(true);
        call.enableVideo(false);
        idle(alice);
        assertFalse(call.localTrack.localAudioTrack.enabled());
        assertFalse(call.localTrack.localVideoTrack.enabled());

        call.switchCamera(status("switch"));
        assertEquals("switch ok", result());
        // An unknown device index fails with -1 and a message naming it. After camera 0 is removed
        // one camera is left, so the plain switch has nowhere to go.
        call.switchCamera(status("switch"), 7);
        assertEquals("switch -1 Attempted to switch to unknown camera device 7", result());
        cameras.removeCamera("0");
        call.switchCamera(status("switch"));
        assertEquals("switch -1 No camera to switch to.", result());

        TextureViewRenderer remoteView = call.getRemoteView2();
        // Rendering the remote view records bob's camera frame width, 640 from its fixed 640x480
        // capture.
        call.renderRemoteView2();
        assertEquals(640, remoteView.frameWidth);
        assertNotNull(call.getLocalView());
        call.renderLocalView(true);

        // Gives media time to flow before the stats are read.
        Thread.sleep(100);
        BlockingQueue<MilatroCall2.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        call.getStats(stats::add);
        MilatroCall2.MilatroCallStats s = stats.poll(5, TimeUnit.SECONDS);
        assertTrue(s.videoPacketsReceived > 0);
        // Bytes must equal packets times 1200, so every received video packet here counts as
        // exactly 1200 bytes.
        assertEquals(s.videoPacketsReceived * 1200, s.videoBytesReceived);
        assertTrue(s.callBytesReceived > 0);
    }

    @Test
    public void resumeVideoPublishesANewTrackThatKeepsMute() throws Exception {
        MilatroCall2 call = answeredVideoCall()[0];
        MilatroVideoTrack old = call.localTrack;
        call.mute(true);
        // resumeVideo replaces the local track with a new one that keeps the mute on its audio. It
        // also closes the old track's connection and drops the old track from the room.
        call.resumeVideo();
        aliceEvents.await("local stream");
        MilatroVideoTrack track = call.localTrack;
        assertNotSame(old, track);
        assertNull(old.getPeerConnection());
        assertFalse(track.localAudioTrack.enabled());
        assertFalse(call.getRoom().getTracks().containsKey(old.getLocalId()));
        // Polls up to 50 times at 100 ms for the new track's peer connection, which only comes
        // after the publish reply.
        for (int i = 0; i < 50 && track.getPeerConnection() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(track.getId());
        assertTrue(call.getRoom().getTracks().containsKey(track.getLocalId()));
    }

    @Test
    public void audioOnlyCallHandsNoVideoToTheCall() throws Exception {
        MilatroCall2 aliceCall = makeCall(false);
        MilatroCall2 bobCall = incomingCall();
        bobCall.answer();
        bobEvents.await("ANSWERED Starting");
        // Searches the room for a remote track that already has a stream, retrying up to 50 times
        // at 100 ms.
        MilatroVideoTrack remote = null;
        for (int i = 0; i < 50 && remote == null; i++) {
            Thread.sleep(100);
            for (MilatroVideoTrack track : aliceCall.getRoom().getTracks().values()) {
                if (!track.isLocal() && track.getMediaStream() != null) {
                    remote = track;
                }
            }
        }
        assertNotNull(remote);
        assertEquals(1, remote.getMediaStream().audioTracks.size());
        idle(alice);
        // An audio-only call gets no remoteTrack even though the room holds a remote track with
        // one audio track.
        assertNull(aliceCall.remoteTrack);
        // contains only sees events still queued, which are those after alice's CALLING Calling.
        assertFalse(aliceEvents.events.contains("local stream"));
        assertFalse(aliceEvents.events.contains("remote stream"));
    }

    @Test
    public void iceCandidatesWaitForBothDescriptions() throws Exception {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(context, options);
        track.setClient(alice);
        track.publish(context);
        // Before the remote description is set, the candidate is held in the track's queue.
        track.addIceCandidate(new IceCandidateInfo("0", 0, "first"));
        assertEquals(1, track.getCandidatesQueue().size());

        // Setting the remote description through a remote SdpObserver flushes the queued
        // candidate. A later one goes straight in, so the queue ends empty and the SDP lists first
        // before second.
        track.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\nm=audio recvonly\r\n"), new SdpObserver(track, false));
        track.addIceCandidate(new IceCandidateInfo("0", 0, "second"));
        assertTrue(track.getCandidatesQueue().isEmpty());
        String sdp = track.getPeerConnection().getRemoteDescription().description;
        assertTrue(sdp, sdp.indexOf("a=candidate:first") > 0 && sdp.indexOf("a=candidate:first") < sdp.indexOf("a=candidate:second"));
    }

    @Test
    public void answersReachOnlyTheirRoomAndTrack() throws Exception {
        MilatroCall2 call = answeredVideoCall()[0];
        MilatroVideoTrack local = call.localTrack;
        String before = local.getPeerConnection().getRemoteDescription().description;
        // Answers aimed at an unknown track or an unknown room must leave alice's local track
        // untouched; only the third, for the remote track, may apply.
        server.send("alice", "VIDEO_ENDPOINT_ANSWER_SDP", answer(call.getRoom().getId(), "no-such-track"));
        server.send("alice", "VIDEO_ENDPOINT_ANSWER_SDP", answer("no-such-room", local.getLocalId()));
        server.send("alice", "VIDEO_ENDPOINT_ANSWER_SDP", answer(call.getRoom().getId(), call.remoteTrack.getLocalId()));
        // Each answer's SDP ends with an a=for- line naming its track, so the answer that was
        // applied can be recognized.
        String sentinel = "a=for-" + call.remoteTrack.getLocalId();
        for (int i = 0; i < 50 && !call.remoteTrack.getPeerConnection().getRemoteDescription().description.contains(sentinel); i++) {
            Thread.sleep(100);
        }
        assertTrue(call.remoteTrack.getPeerConnection().getRemoteDescription().description.contains(sentinel));
        assertEquals(before, local.getPeerConnection().getRemoteDescription().description);
    }

    private static JSONObject answer(String roomId, String localTrackId) throws Exception {
        // Builds an answer body: room id, local track id, a fixed server peer connection id, and a
        // recvonly-free SDP ending in a line that names the track.
        return new JSONObject().put("roomId", roomId).put("localTrackId", localTrackId).put("serverPeerConnectionId", "pc-x")
                .put("data", new JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=audio sendonly\r\na=for-" + localTrackId + "\r\n"));
    }

    @Test
    public void publishAndJoinRepliesReachTheirListeners() throws Exception {
        MilatroCall2 call = answeredVideoCall()[0];
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(context, options);
        // The publish reply reaches the StatusListener filed under its request id and gives the
        // track its server id.
        call.getRoom().publish(track, status("publish"));
        assertEquals("publish ok", result());
        assertNotNull(track.getId());

        MilatroRoom unknown = new MilatroRoom(alice);
        unknown.setId("no-such-room");
        // A room id the server does not know gets "404 Not in room".
        unknown.publish(MilatroVideo.createLocalVideoTrack(context, options), status("publish"));
        assertEquals("publish 404 Not in room", result());

        // A refused token leaves the room CONNECTING, and once the room leaves the static map,
        // alice's own room map does not hold it either.
        MilatroRoom refused = MilatroVideo.connect(alice, "no-such-token", null);
        // Waits up to five seconds for the room to leave MilatroClient's static rooms map.
        for (int i = 0; i < 50 && MilatroClient.rooms.containsValue(refused); i++) {
            Thread.sleep(100);
        }
        idle(alice);
        assertEquals(MilatroRoom.State.CONNECTING, refused.getState());
        assertFalse(alice.getRoomsById().containsValue(refused));
    }
}
