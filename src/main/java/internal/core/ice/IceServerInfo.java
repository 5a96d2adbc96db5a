/*
 * Holds one ICE server's URL, username and credential exactly as given, for IceServerConverter to
 * map onto a WebRTC IceServer.
 */
package internal.core.ice;

public class IceServerInfo {
    public String urls;
    public String username;
    public String credential;

    public IceServerInfo(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
