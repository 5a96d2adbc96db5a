/*
 * A plain holder for one ICE candidate: its media id, the index of its m-line in the SDP, and the
 * candidate text.
 */
package internal.core.ice;

public class IceCandidateInfo {
    public String sdpMid;
    public int sdpMLineIndex;
    public String sdp;

    public IceCandidateInfo(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
