/*
 * Names each kind of signaling frame exchanged with the server. The kinds cover connecting, calls,
 * video room endpoints, conversations, messages and push registration.
 */
package internal.core.signaling.protocol.message;

/**
 * The service name of a signaling frame; a reply has the type of its request.
 */
public enum MessageType {
    CONNECT,
    VIDEO_ROOM_MAKE_CALL,
    VIDEO_ROOM_INCOMING_CALL,
    CALL_RESPONSE,
    CALL_INFO,
    CALL_HANGUP,
    VIDEO_ENDPOINT_JOIN_ROOM,
    VIDEO_ENDPOINT_TRACK_ADDED,
    VIDEO_ENDPOINT_PUBLISH,
    VIDEO_ENDPOINT_UNPUBLISH,
    VIDEO_ENDPOINT_SDP,
    VIDEO_ENDPOINT_ANSWER_SDP,
    CONV_GET,
    MESSAGE_REPORT,
    MESSAGE_RECEIVED,
    PARTICIPANTS_REMOVED,
    PUSH_REGISTER
}
