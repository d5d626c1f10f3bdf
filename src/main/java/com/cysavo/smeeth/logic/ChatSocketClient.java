/*
 * Manages one WebSocket connection to the chat server as a process-wide singleton. It turns
 * incoming JSON text frames into callbacks on three optional listeners, and sends login, join-room
 * and leave-room requests as hand-built JSON. fetchServerUrl must run first: it looks up the
 * server address over HTTP, creates the socket and attaches socketListener. Only after that can
 * openSocket connect and the send methods work, because they use the socket directly. setUserId
 * and setToken supply the id and token that outgoing messages embed. The disconnected flag is
 * raised when the connection closes and cleared by a successful login reply.
 */
package com.cysavo.smeeth.logic;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatSocketClient {

    /**
     * Null until fetchServerUrl succeeds; a send method called before then throws a
     * NullPointerException.
     */
    private WebSocket socket;
    /**
     * Set to true on a disconnect or close frame. It goes back to false only when a successful
     * login reply arrives while a ConnectionListener is registered.
     */
    private boolean disconnected;
    private ConnectionListener connectionListener;
    private RoomListListener roomListListener;
    private MessageListener messageListener;
    private String serverUrl = "";
    /**
     * Because this is null, fetchServerUrl takes the branch that creates the socket without a
     * subprotocol.
     */
    private final String protocol = null;
    private String userId = "";
    private String token = "";

    public static ChatSocketClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * One callback object is added to each socket that fetchServerUrl creates. The overrides that
     * only call super keep the adapter's default behaviour.
     */
    private WebSocketAdapter socketListener = new WebSocketAdapter() {

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
            super.onStateChanged(websocket, newState);
        }

        // Only one listener hears of a disconnect: the message listener when it is set, otherwise
        // the room-list listener. Each gets the action "disconnect" and a fixed text.
        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            if (messageListener != null) {
                messageListener.onMessage("disconnect", "斷線囉!DisCon");
            } else if (roomListListener != null) {
                roomListListener.onRoomList("disconnect", "斷線囉!DisCon");
            }
            disconnected = true;

        }

        // A failed connection attempt reported here reaches the same onFailure as an exception
        // thrown by connect in openSocket.
        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onConnectError(websocket, cause);
            if (connectionListener != null) {
                connectionListener.onFailure();
            }
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onPingFrame(websocket, frame);
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onPongFrame(websocket, frame);
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onError(websocket, cause);
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onUnexpectedError(websocket, cause);
        }

        // Reports the close the same way as onDisconnected; the message listener's text ends in
        // "Close" instead of "DisCon".
        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onCloseFrame(websocket, frame);
            if (messageListener != null) {
                messageListener.onMessage("disconnect", "斷線囉!Close");
            } else if (roomListListener != null) {
                roomListListener.onRoomList("disconnect", "斷線囉!DisCon");
            }
            disconnected = true;
        }

        @Override
        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
            super.onMessageError(websocket, cause, frames);
        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] bytes) throws Exception {
            super.onTextMessageError(websocket, cause, bytes);

        }

        @Override
        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
            super.onFrameError(websocket, cause, frame);
        }

        // Every frame must be a JSON object with a string "action"; getString throws JSONException
        // when it is missing. Actions not listed below are ignored.
        @Override
        public void onTextMessage(WebSocket websocket, String s) throws Exception {
            super.onTextMessage(websocket, s);
            JSONObject o = new JSONObject(s);
            String action = o.getString("action");
            switch (action) {
                case "login":
                    String returnValue = o.getString("returnValue");
                    String returnMsg = o.getString("returnMsg");
                    // A returnValue of "0" means the login succeeded. Any other value is a
                    // server-side error, with returnMsg as its text.
                    switch (returnValue) {
                        case "0":
                            if (connectionListener != null) {
                                connectionListener.onLoginSuccess();
                                disconnected = false;
                            }
                            break;
                        // A failed login goes to the connection listener as an error, and also
                        // goes to the message listener as the raw frame.
                        default:
                            if (connectionListener != null) {
                                connectionListener.onServerError(returnValue, returnMsg);
                            }
                            if (messageListener != null) {
                                messageListener.onMessage(action, s);
                            }
                            break;
                    }
                    break;

                // The room-list listener receives the whole raw JSON frame, not a parsed object.
                case "roomListMsg":
                    if (roomListListener != null) {
                        roomListListener.onRoomList(action, s);
                    }
                    break;

                // Chat messages, coin changes and room entries and exits are each passed unchanged
                // to the message listener, together with their action name.
                case "sendMsg":
                    if (messageListener != null) {
                        messageListener.onMessage(action, s);
                    }
                    break;

                case "changCoin":
                    if (messageListener != null) {
                        messageListener.onMessage(action, s);
                    }
                    break;

                case "inroom":
                    if (messageListener != null) {
                        messageListener.onMessage(action, s);
                    }
                    break;

                case "outChatRoom":
                    if (messageListener != null) {
                        messageListener.onMessage(action, s);
                    }
                    break;
            }
        }
    };

    /**
     * The id and token go into the JSON as they are, so they must not contain double quotes or
     * backslashes.
     */
    public void sendLoginMessage() {

        String s = "{ \"interface\": \"new user\", \"id\": \"" + getUserId() + "\", \"token\": \"" + getToken() + "\" }";
        socket.sendText(s);

    }

    /**
     * The class never sends the login by itself, so this must be called after the connection is
     * open.
     */
    public void sendLogin() {
        sendLoginMessage();
    }

    /**
     * Leaving a room sends the outChatRoom request with only the user id and no token.
     */
    public void sendLeaveRoom() {
        sendCloseMessage();
    }

    public void sendCloseMessage() {
        String s = "{ \"interface\": \"outChatRoom\", \"id\": \"" + getUserId() + "\" }";
        socket.sendText(s);

    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    /**
     * connect blocks the calling thread until the handshake finishes or the 30-second timeout
     * passes. A failure, including a socket that was never created, is reported through onFailure.
     */
    public void openSocket() {
        try {
            socket.connect();
        } catch (Exception e) {
            if (connectionListener != null) {
                connectionListener.onFailure();
            }
        }
    }

    /**
     * Reads the lookup response line by line, taking returnData.serverUrl from each line's JSON
     * object, so when there are several lines the last one wins. Any exception, such as a network
     * or JSON failure, is swallowed and leaves the socket as it was.
     */
    public void fetchServerUrl() {
        try {
            String strUrl = ApiConfig.getInstance().getAlternateBaseUrl();
            URL url = new URL(strUrl);
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(url.openStream()));
            try {
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    JSONObject obj = new JSONObject(inputLine);
                    JSONObject jsonobject = obj.getJSONObject("returnData");
                    serverUrl = jsonobject.getString("serverUrl");
                }
            } finally {
                br.close();
            }
            if (serverUrl.equals("") || serverUrl == null) {
                // No server URL yet: retry the lookup and connect on a new thread
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        fetchServerUrl();
                        openSocket();
                    }
                };
                // The 500 ms pause blocks the calling thread, not the retry thread. If the lookup
                // keeps returning nothing, each retry schedules another one.
                Thread.sleep(500);
                t.start();
            } else {
                if (protocol != null) {
                    WebSocketFactory factory = new WebSocketFactory();
                    // A connection that cannot be set up within 30000 ms fails through
                    // onConnectError or an exception from connect.
                    factory.setConnectionTimeout(30000);
                    WebSocket s = factory.createSocket(serverUrl);
                    s.addProtocol(protocol);
                    socket = s;
                } else {
                    WebSocketFactory factory = new WebSocketFactory();
                    factory.setConnectionTimeout(30000);
                    socket = factory.createSocket(serverUrl);
                }
                // Without this listener, no frame or state change would reach the registered
                // listeners.
                socket.addListener(socketListener);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Does nothing if no socket was ever created.
     */
    public void closeSocket() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * False before fetchServerUrl has created a socket, and in every state other than OPEN.
     */
    public boolean isSocketOpen() {
        return socket != null && socket.getState() == WebSocketState.OPEN;
    }

    /**
     * Sends the user id, the token, the partner id and the room id. Like the other send methods,
     * it needs a socket that has been created and connected.
     */
    public void joinRoom(String talksto, String talkroomId) {
        //聊天室發話
        String s = "{ \"interface\":\"inroom\", \"id\":\"" + getUserId() + "\", \"token\":\"" + getToken() + "\", \"talkto\":\"" + talksto + "\", \"roomid\":\"" + talkroomId + "\" }";
        socket.sendText(s);
    }

    /**
     * Implementers must supply onConnected and onLoginSuccess. The default onFailure calls
     * onConnectFailed and the default onServerError calls onError, and those two do nothing unless
     * overridden, so a client may override either name in each pair.
     */
    public interface ConnectionListener {
        void onConnected();
        default void onFailure() {
            onConnectFailed();
        }
        void onLoginSuccess();
        default void onServerError(String returnValue, String returnMsg) {
            onError(returnValue, returnMsg);
        }
        default void onConnectFailed() {
        }
        default void onError(String returnValue, String returnMsg) {
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setConnectionListener(ConnectionListener o) {
        connectionListener = o;
    }

    public void setRoomListListener(RoomListListener l) {
        roomListListener = l;
    }

    public interface RoomListListener {
        void onRoomList(String action, String json);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setMessageListener(MessageListener l) {
        messageListener = l;
    }

    public interface MessageListener {
        void onMessage(String action, String json);
    }

    /**
     * The holder's instance is created the first time getInstance runs.
     */
    private static class InstanceHolder {
        private static final ChatSocketClient instance = new ChatSocketClient();
    }

}
