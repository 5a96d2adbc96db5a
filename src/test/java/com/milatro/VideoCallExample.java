/*
 * Runs a whole video call between two clients on one SignalingServer and prints what each side
 * sees, then has the server push a chat message to bob. Alice calls and bob takes the call from
 * his connection listener, rings and answers. Both sides wait for their remote stream before mute,
 * stats and hangup. After mute and hangup the test waits on an empty task on each client's
 * executor before printing. Output goes to standard output instead of assertions; a timed-out poll
 * gives null and ends the run with a NullPointerException.
 */
package com.milatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import signaling.server.SignalingServer;

/**
 * The README's example: alice calls bob through the stand-in server, then bob gets a chat message.
 * Run it with: mvn -B test -Dtest=VideoCallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallExample {
    @Test
    public void videoCallAndChat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameras = context.getSystemService(CameraManager.class);
        // Camera2Enumerator lists CameraManager's ids, so adding id "0" gives the video call one
        // camera to open.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        SignalingServer server = new SignalingServer();
        String host = InetAddress.getLoopbackAddress().getHostAddress();

        MilatroClient alice = new MilatroClient(context);
        alice.connect(host, server.getPort(), "alice");
        MilatroClient bob = new MilatroClient(context);
        bob.connect(host, server.getPort(), "bob");
        BlockingQueue<MilatroCall2> incoming = new LinkedBlockingQueue<>();
        // Each incoming call is queued so the test thread can take it with a timeout.
        bob.setConnectionListener(incoming::add);

        CallEvents aliceEvents = new CallEvents("alice");
        MilatroCall2 aliceCall = new MilatroCall2(alice, "alice", "bob");
        aliceCall.setVideoCall(true);
        aliceCall.setCallListener(aliceEvents);
        aliceCall.makeCall();
        // Alice's call should report CALLING before bob's side is read.
        aliceEvents.await("CALLING Calling");

        MilatroCall2 bobCall = incoming.poll(5, TimeUnit.SECONDS);
        System.out.println("bob: incoming call " + bobCall.getCallId() + " from " + bobCall.getFrom() + ", video " + bobCall.isVideoCall());
        CallEvents bobEvents = new CallEvents("bob");
        bobCall.setCallListener(bobEvents);
        bobCall.ringing(new StatusListener() {
            @Override
            public void onSuccess() {
                System.out.println("bob: ringing (180) accepted by the server");
            }
        });
        bobCall.answer();
        // Both sides wait for their remote stream, so localTrack and remoteTrack are set before
        // the prints below.
        bobEvents.await("remote stream");
        aliceEvents.await("remote stream");
        System.out.println("alice: local stream " + aliceCall.localTrack.getMediaStream().videoTracks.size() + " video track(s), remote stream "
                + aliceCall.remoteTrack.getMediaStream().videoTracks.size() + " video track(s) from " + aliceCall.remoteTrack.getUserId());
        System.out.println("bob: local stream " + bobCall.localTrack.getMediaStream().videoTracks.size() + " video track(s), remote stream "
                + bobCall.remoteTrack.getMediaStream().videoTracks.size() + " video track(s) from " + bobCall.remoteTrack.getUserId());

        aliceCall.mute(true);
        // Waits on an empty task on alice's executor before the microphone state is read.
        alice.getExecutor().submit(() -> { }).get();
        System.out.println("alice: muted, microphone enabled " + aliceCall.localTrack.localAudioTrack.enabled());

        Thread.sleep(200);
        BlockingQueue<MilatroCall2.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        // Stats arrive through the callback, so they are taken from a queue with a timeout.
        aliceCall.getStats(stats::add);
        MilatroCall2.MilatroCallStats s = stats.poll(5, TimeUnit.SECONDS);
        System.out.println("alice: stats audio " + s.callPacketsReceived + " packets / " + s.callBytesReceived + " bytes, video "
                + s.videoPacketsReceived + " packets / " + s.videoBytesReceived + " bytes");

        aliceCall.hangup();
        bobCall.hangup();
        // Each executor is drained with an empty task before state, status and the released room
        // are printed.
        alice.getExecutor().submit(() -> { }).get();
        bob.getExecutor().submit(() -> { }).get();
        System.out.println("alice: " + aliceCall.getState() + ", status " + aliceCall.getCallStatus() + ", room released " + (aliceCall.getRoom() == null));
        System.out.println("bob: " + bobCall.getState() + ", status " + bobCall.getCallStatus() + ", room released " + (bobCall.getRoom() == null));

        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        // Set only now, so no events from the call reach this queue; each change prints as its
        // type and the object's class name.
        bob.setChangeEventListener(change -> changes.add(change.getType() + " " + change.getObject().getClass().getSimpleName()));
        server.send("bob", "MESSAGE_RECEIVED", new JSONObject("{from: 'alice', displayName: 'Alice', convId: 'conv-1', msgId: 'msg-1',"
                + " createdTime: 1700000000000, seq: 1, type: 1, message: {content: 'Hello Bob'}}"));
        // A first message on a new conversation should give two changes, the message and then the
        // conversation; a missing one prints null.
        for (int i = 0; i < 2; i++) {
            System.out.println("bob: chat change " + changes.poll(5, TimeUnit.SECONDS));
        }
        server.close();
    }
}
