/*
 * Part of stubs/server: a stand-in for the app's chat server (not the real backend). Speaks the
 * websocket protocol of logic/ChatSocketClient: in "new user" (login), inroom, sendMsg,
 * outChatRoom; out login, roomListMsg, sendMsg, changCoin, inroom, outChatRoom.
 */
package com.cysavo.smeeth.stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChatServer extends WebSocketServer implements State.Pusher {

    private State state;
    /** Logged-in member of each connection, and the member it talks to in a room. */
    private final Map<WebSocket, String> memberOf = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> talkingTo = new ConcurrentHashMap<>();

    ChatServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    void setState(State state) {
        this.state = state;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
        memberOf.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject in = new JSONObject(message);
            synchronized (state) {
                handle(conn, in);
            }
        } catch (JSONException e) {
            conn.send(frame("error", "15", "訊息格式錯誤").toString());
        }
    }

    private void handle(WebSocket conn, JSONObject in) throws JSONException {
        String id = in.optString("id");
        switch (in.optString("interface")) {
            case "new user": {
                State.Member m = state.authSocket(id, in.optString("token"));
                if (m == null) {
                    conn.send(frame("login", "1001", "登入已失效，請重新登入").toString());
                    return;
                }
                memberOf.put(conn, m.id);
                conn.send(frame("login", "0", "登入成功").toString());
                state.pushRoomList(m.id);
                break;
            }
            case "inroom": {
                String me = memberOf.get(conn);
                if (me == null || !me.equals(id)) {
                    return;
                }
                String other = in.optString("talkto");
                talkingTo.put(conn, other);
                push(other, presence("inroom", me));
                break;
            }
            case "outChatRoom":
                leave(conn);
                break;
            case "sendMsg": {
                String me = memberOf.get(conn);
                State.Member m = me == null ? null : state.members.get(me);
                if (m == null) {
                    conn.send(frame("sendMsg", "1001", "登入已失效，請重新登入").toString());
                    return;
                }
                try {
                    state.sendText(m, in.optString("talkto"), in.optString("msg"));
                } catch (State.ApiError e) {
                    conn.send(frame("sendMsg", e.code, e.getMessage()).toString());
                }
                break;
            }
            default:
                break;
        }
    }

    private void leave(WebSocket conn) {
        String other = talkingTo.remove(conn);
        String me = memberOf.get(conn);
        if (other != null && me != null) {
            push(other, presence("outChatRoom", me));
        }
    }

    private static JSONObject presence(String action, String memberId) {
        try {
            return new JSONObject().put("action", action).put("msg_list", new JSONObject().put("id", memberId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject frame(String action, String code, String msg) {
        try {
            return new JSONObject().put("action", action).put("returnValue", code).put("returnMsg", msg)
                    .put("msg_list", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void push(String memberId, JSONObject frame) {
        String text = frame.toString();
        for (Map.Entry<WebSocket, String> e : memberOf.entrySet()) {
            if (e.getValue().equals(memberId) && e.getKey().isOpen()) {
                e.getKey().send(text);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[stub-server] websocket: " + ex);
    }

    @Override
    public void onStart() {
    }
}
