/*
 * Shares request-id state across every MilatroClient in the process. Ids come from incrementing
 * counter while holding lock, as getConversationFromServer does. statusListeners can be used from
 * any thread because the map wraps each call in synchronization.
 */
package app.sdk.core;

import com.milatro.listener.StatusListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The one request id counter of the process, guarded by lock, and the status listeners waiting for
 * the reply to each request id. A listener may be null.
 */
public class RequestIdCounter {
    public static final Object lock = new Object();
    /**
     * Starts at 0, so the first id handed out by a pre-increment is 1.
     */
    public static int counter;
    public static final Map<Integer, StatusListener> statusListeners = Collections.synchronizedMap(new HashMap<>());
}
