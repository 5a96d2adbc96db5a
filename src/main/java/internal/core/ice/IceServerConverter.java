/*
 * Turns each IceServerInfo into a WebRTC IceServer, keeping the input order. The urls field
 * becomes the server's one URL and credential becomes the password. An empty list gives back an
 * empty list.
 */
package internal.core.ice;

import java.util.LinkedList;

import org.webrtc.PeerConnection;

public class IceServerConverter {
    public static LinkedList<PeerConnection.IceServer> convert(LinkedList<IceServerInfo> servers) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        for (IceServerInfo server : servers) {
            iceServers.add(PeerConnection.IceServer.builder(server.urls)
                    .setUsername(server.username)
                    .setPassword(server.credential)
                    .createIceServer());
        }
        return iceServers;
    }
}
