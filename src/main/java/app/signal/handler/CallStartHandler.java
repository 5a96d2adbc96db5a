/*
 * Completes an outgoing call once the server replies to the call-start request. The reply is
 * matched to the pending MilatroCall2 through requestId in client.getCallsByRequestId(). On r == 0
 * the call takes the server's callId, roomId and roomToken, video starts through
 * MilatroVideo.startVideoCall, the call is indexed by callId and the listener hears CALLING. Any
 * other r goes to the listener's onError instead. The requestId entry is removed after either
 * outcome, but the removal is skipped when a JSONException ends the task first.
 */
package app.signal.handler;

import app.sdk.signaling.protocol.model.SignalingMessage;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;

public class CallStartHandler extends SignalHandler {
    @Override
    public void handle(final MilatroClient client, final SignalingMessage message) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                message.parse();

                try {
                    int r = message.getInt("r");
                    int requestId = message.getInt("requestId");
                    //Lấy ra cuộc gọi tương ứng với request id
                    MilatroCall2 call = client.getCallsByRequestId().get(requestId);
                    if (call == null) {
                        return;
                    }
                    MilatroCall2.MilatroCallListener listener = call.getCallListener();
                    //Trường hợp r == 0 là yêu cầu gọi thành công
                    if (r == 0) {
                        String callId = message.getString("callId");
                        // The wire key roomId is stored as the call's debug info and roomToken as
                        // its server call id, so the names on the call differ from the message
                        // keys.
                        String debugInfo = message.getString("roomId");
                        String serverCallId = message.getString("roomToken");
                        call.setCallId(callId);
                        call.setDebugInfo(debugInfo);
                        call.setServerCallId(serverCallId);

                        MilatroVideo.startVideoCall(client, call);
                        //lưu cuộc gọi theo callId
                        client.getCallsByCallId().put(callId, call);
                        if (listener != null) {
                            listener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                        }
                    } else {
                        if (listener != null) {
                            String m = message.getString("message", "");
                            listener.onError(call, r, m);
                        }
                    }
                    //Đã xử lý xong requestId, xóa nó đi
                    client.getCallsByRequestId().remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
