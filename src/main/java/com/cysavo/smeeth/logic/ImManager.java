/*
 * Wraps the chat socket client for this login flow. The id and signature are passed on as the
 * socket's user id and token, init looks up the server, and login either sends the login at once
 * on an open socket or opens one first. Socket events reach the screen's Listener through one
 * adapter that is attached only while a Listener is set.
 */
package com.cysavo.smeeth.logic;

/**
 * The chat login under its older name (older start screen); ChatSocketClient does the work.
 */
public class ImManager {

    private static final ImManager instance = new ImManager();

    private Listener listener;

    public static ImManager getInstance() {
        return instance;
    }

    public interface Listener {
        void onConnectedSuccess();

        void onConnectedFailed();

        void onLoginSuccess();

        void onLoginFailed(String code, String msg);
    }

    /**
     * Maps socket events one to one: onFailure goes to onConnectedFailed, and onServerError's
     * returnValue and returnMsg go to onLoginFailed's code and msg.
     */
    private final ChatSocketClient.ConnectionListener connectionListener = new ChatSocketClient.ConnectionListener() {
        @Override
        public void onConnected() {
            // Reads the field once, so the null check and the call act on the same listener even
            // if setListener runs in between.
            Listener l = listener;
            if (l != null) {
                l.onConnectedSuccess();
            }
        }

        @Override
        public void onFailure() {
            Listener l = listener;
            if (l != null) {
                l.onConnectedFailed();
            }
        }

        @Override
        public void onLoginSuccess() {
            Listener l = listener;
            if (l != null) {
                l.onLoginSuccess();
            }
        }

        @Override
        public void onServerError(String returnValue, String returnMsg) {
            Listener l = listener;
            if (l != null) {
                l.onLoginFailed(returnValue, returnMsg);
            }
        }
    };

    public void setIdentifier(String identifier) {
        ChatSocketClient.getInstance().setUserId(identifier);
    }

    public void setUserSig(String sig) {
        ChatSocketClient.getInstance().setToken(sig);
    }

    public void setListener(Listener l) {
        listener = l;
        // Clearing the listener also detaches the adapter from the socket client.
        ChatSocketClient.getInstance().setConnectionListener(l == null ? null : connectionListener);
    }

    /** Looks up the chat server address (blocking). */
    public void init() {
        ChatSocketClient.getInstance().fetchServerUrl();
    }

    /** Opens the socket; once open, the login goes out from handleConnected. */
    public void login() {
        if (ChatSocketClient.getInstance().isSocketOpen()) {
            ChatSocketClient.getInstance().sendLoginMessage();
        } else {
            ChatSocketClient.getInstance().openSocket();
        }
    }

    public void handleConnected() {
        ChatSocketClient.getInstance().sendLoginMessage();
    }
}
