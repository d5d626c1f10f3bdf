/*
 * Keeps one state listener and one message listener and adapts ChatSocketClient's callbacks to
 * them; every other call is forwarded to ChatSocketClient.getInstance(). The adapters read the
 * listener fields when an event arrives, so replacing a listener redirects events without
 * registering with the client again. login only sends once the socket is open, so connect or
 * listen must come before it.
 */
package com.cysavo.smeeth.logic;

/**
 * The chat socket under its older name (older screens); ChatSocketClient does the work.
 */
public class ChatSocket {

    private static final ChatSocket instance = new ChatSocket();

    private ChatSocketStateListener stateListener;
    private ChatSocketMessageListener messageListener;

    public static ChatSocket getInstance() {
        return instance;
    }

    public interface ChatSocketMessageListener {
        void onMessage(String type, String msg);
    }

    public interface ChatSocketStateListener {
        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onConnectFailed() {
        }

        default void onError(String code, String msg) {
        }

        default void onLoggedIn() {
        }

        default void onLoginSuccess() {
        }

        default void onLoginFailed(String code, String msg) {
        }
    }

    /**
     * Each callback copies the field into a local first, so a listener cleared on another thread
     * between the check and the call is not dereferenced as null.
     */
    private final ChatSocketClient.ConnectionListener connectionListener = new ChatSocketClient.ConnectionListener() {
        @Override
        public void onConnected() {
            ChatSocketStateListener l = stateListener;
            if (l != null) {
                l.onConnected();
            }
        }

        @Override
        public void onFailure() {
            ChatSocketStateListener l = stateListener;
            if (l != null) {
                l.onConnectFailed();
            }
        }

        // Both login callbacks fire, so a listener may implement either one.
        @Override
        public void onLoginSuccess() {
            ChatSocketStateListener l = stateListener;
            if (l != null) {
                l.onLoginSuccess();
                l.onLoggedIn();
            }
        }

        @Override
        public void onServerError(String returnValue, String returnMsg) {
            ChatSocketStateListener l = stateListener;
            if (l != null) {
                l.onLoginFailed(returnValue, returnMsg);
                l.onError(returnValue, returnMsg);
            }
        }
    };

    /**
     * A "disconnect" action notifies the state listener and is still handed to the message
     * listener like any other message.
     */
    private final ChatSocketClient.MessageListener clientMessageListener = (action, json) -> {
        if ("disconnect".equals(action) && stateListener != null) {
            stateListener.onDisconnected();
        }
        ChatSocketMessageListener l = messageListener;
        if (l != null) {
            l.onMessage(action, json);
        }
    };

    private static ChatSocketClient client() {
        return ChatSocketClient.getInstance();
    }

    /**
     * Same effect as setUserId: both set the client's user id.
     */
    public void setIdentifier(String identifier) {
        client().setUserId(identifier);
    }

    public void setUserId(String id) {
        client().setUserId(id);
    }

    /**
     * Null also unregisters the adapter from the client; any non-null listener registers the same
     * shared adapter.
     */
    public void setStateListener(ChatSocketStateListener l) {
        stateListener = l;
        client().setConnectionListener(l == null ? null : connectionListener);
    }

    public void setMessageListener(ChatSocketMessageListener l) {
        messageListener = l;
        client().setMessageListener(l == null ? null : clientMessageListener);
    }

    /** Looks up the chat server and opens the socket (blocking). */
    public void connect() {
        // The token is read from SessionStore again on every connect, so reconnect uses the
        // current session.
        client().setToken(SessionStore.getDecodedPayload());
        client().fetchServerUrl();
        client().openSocket();
    }

    /** Opens the socket when it is not open yet. */
    public void listen() {
        // Skips the token and server lookup and reuses whatever address the client already holds.
        if (!client().isSocketOpen()) {
            client().openSocket();
        }
    }

    /**
     * Repeats the full connect, lookup included, without closing the socket first.
     */
    public void reconnect() {
        connect();
    }

    public void disconnect() {
        client().closeSocket();
    }

    public boolean isConnected() {
        return client().isSocketOpen();
    }

    /** Sends the chat login when the socket is open. */
    public void login() {
        // While the socket is closed the login is silently dropped.
        if (isConnected()) {
            client().sendLoginMessage();
        }
    }

    public void joinRoom(String roomId, String chatToken) {
        client().joinRoom(roomId, chatToken);
    }

    /**
     * Leaving a room sends the client's close message rather than calling closeSocket.
     */
    public void leaveRoom() {
        client().sendCloseMessage();
    }
}
