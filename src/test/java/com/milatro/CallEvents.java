/*
 * Turns each call callback into a short text event. The event is printed with the owner's name and
 * added to a blocking queue, so a test can wait for an exact string such as "CALLING Calling".
 * await consumes events up to and including the match, so each later await only sees what came
 * after it.
 */
package com.milatro;

import static org.junit.Assert.assertNotNull;

import com.milatro.call.MilatroCall2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A call listener for the tests and the example: prints each event and queues it as text.
 */
public class CallEvents implements MilatroCall2.MilatroCallListener {
    public final String who;
    /**
     * An unbounded, thread-safe queue, filled by callbacks on the client's threads and drained by
     * the test thread.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public CallEvents(String who) {
        this.who = who;
    }

    private void add(String event) {
        System.out.println(who + ": " + event);
        events.add(event);
    }

    /**
     * Waits for the given event, passing over others; fails after five seconds.
     */
    public void await(String expected) throws InterruptedException {
        String event;
        do {
            // Each poll waits up to five seconds, so a steady stream of non-matching events can
            // stretch the total wait; null means nothing came in time.
            event = events.poll(5, TimeUnit.SECONDS);
            // Events passed over are consumed and are gone for later awaits.
            assertNotNull(who + " never got " + expected, event);
        } while (!event.equals(expected));
    }

    @Override
    public void onError(MilatroCall2 call, int code, String desc) {
        // For example, code 404 with desc "User carol is not connected" gives "error 404 User
        // carol is not connected".
        add("error " + code + " " + desc);
    }

    @Override
    public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String desc) {
        // Only the state is kept; desc is dropped.
        add("handled " + state);
    }

    @Override
    public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
        // The state name, then the reason: ENDED with reason Ended gives "ENDED Ended". The SIP
        // code and SIP reason are left out.
        add(state + " " + reason);
    }

    @Override
    public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
        add("media " + state);
    }

    @Override
    public void onLocalStream(MilatroCall2 call) {
        add("local stream");
    }

    @Override
    public void onRemoteStream(MilatroCall2 call) {
        add("remote stream");
    }

    @Override
    public void onCallInfo(MilatroCall2 call, JSONObject callInfo) {
        add("call info " + callInfo);
    }
}
