/*
 * stubs/server: a stand-in for the app's API server and chat server (not the real backend).
 * Java 17: the JDK's HttpServer for the API, media and pages, and Java-WebSocket for the chat
 * socket, both on 127.0.0.1. State lives in memory, seeded from stub-server-seed.json.
 */
package com.cysavo.smeeth.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts both servers; {@link #getBaseUrl()} is what the app's setting (system property
 * smeeth.server) points at: the version/config reply there hands out the API, chat and media URLs.
 */
public final class StubServer {

    private final HttpServer http;
    private final ChatServer chat;
    private final State state;
    private final String baseUrl;
    private final String socketUrl;
    private final AtomicInteger answering = new AtomicInteger();
    private volatile long lastRequest;

    private StubServer(HttpServer http, ChatServer chat, JSONObject seed) throws JSONException {
        this.http = http;
        this.chat = chat;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        this.socketUrl = "ws://127.0.0.1:" + chat.getPort() + "/";
        this.state = new State(seed, baseUrl, chat);
        chat.setState(state);
    }

    /** Starts on free ports of 127.0.0.1 with the seed data file. */
    public static StubServer start() throws IOException {
        JSONObject seed;
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-server-seed.json")) {
            if (in == null) {
                throw new IOException("stub-server-seed.json not on the class path");
            }
            seed = new JSONObject(new String(Form.readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int wsPort;
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            wsPort = probe.getLocalPort();
        }
        ChatServer chat = new ChatServer(new InetSocketAddress(loopback, wsPort));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        StubServer server;
        try {
            server = new StubServer(http, chat, seed);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        chat.setDaemon(true);
        chat.start();
        return server;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The verification code last sent to this phone (what an SMS would carry). */
    public String verificationCode(String phoneCode, String phone) {
        synchronized (state) {
            return state.verificationCodes.get(phoneCode + phone);
        }
    }

    /** Google Play's notice to the seller that this purchase was paid (test code only). */
    public void playPayment(String sku, String purchaseToken) {
        synchronized (state) {
            state.playPayments.put(purchaseToken, sku);
        }
    }

    /** The operator's stored-value switch: off puts the coin store into maintenance. */
    public void setStoreOn(boolean on) {
        synchronized (state) {
            state.storeOn = on;
        }
    }

    /** How many clicks on the advert with this number were reported. */
    public int bannerClicks(String num) {
        synchronized (state) {
            return state.bannerClicks.getOrDefault(num, 0);
        }
    }

    /** The verification code last sent to any phone, or null. */
    public String latestVerificationCode() {
        synchronized (state) {
            return state.lastCodePhone == null ? null : state.verificationCodes.get(state.lastCodePhone);
        }
    }

    /**
     * Announces a release, as the operators would: the version, whether the app must download it
     * ("1") and an update message ("" for none).
     */
    public void publish(String version, String downloadCheck, String updateMessage) {
        synchronized (state) {
            state.publishedVersion = version;
            state.downloadCheck = downloadCheck;
            state.updateMessage = updateMessage;
        }
    }

    /** Takes the chat server down (the API server stays up). */
    public void stopChat() throws InterruptedException {
        chat.stop(1000);
    }

    /**
     * Stops both servers once no request is being answered and none came in the last 100 ms (at
     * most 3 s), so calls the app has in flight get their replies rather than a reset connection
     * that would reach the next test as an error screen.
     */
    public void stop() {
        long end = System.currentTimeMillis() + 3000;
        try {
            while (System.currentTimeMillis() < end
                    && (answering.get() > 0 || System.currentTimeMillis() - lastRequest < 100)) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
        try {
            chat.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        answering.incrementAndGet();
        lastRequest = System.currentTimeMillis();
        try {
            String path = ex.getRequestURI().getPath();
            Form f = Form.parse(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestBody());
            if (path.equals("/im/server")) {
                send(ex, 200, "application/json", ok(new JSONObject().put("serverUrl", socketUrl)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/graph/")) {
                JSONObject me = graphMe(path, f.get("access_token"));
                if (me == null) {
                    send(ex, 400, "application/json", new JSONObject().put("error", new JSONObject()
                            .put("message", "Invalid OAuth access token.").put("type", "OAuthException")
                            .put("code", 190)).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", me.toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            if (path.startsWith("/upload/") || path.startsWith("/viewfile/") || path.equals("/dynamic/dynamic_watch")) {
                byte[] data;
                synchronized (state) {
                    data = path.startsWith("/upload/") ? state.files.get(path.substring(8))
                            : state.media(f.get("filename"), f.get("type"));
                }
                if (data == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/octet-stream", data);
                }
                return;
            }
            if (path.startsWith("/art/")) {
                String giftType;
                synchronized (state) {
                    giftType = path.startsWith("/art/gift/") ? state.giftFileType(path.substring(10)) : "s";
                }
                if (giftType == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if ("d".equals(giftType)) {
                    send(ex, 200, "application/json", Art.animation(path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", Art.picture(path));
                }
                return;
            }
            if (path.startsWith("/page/")) {
                String[] parts = path.substring(6).split("/");
                String uid = "";
                if (!f.get("uid").isEmpty()) {
                    try {
                        uid = new String(Base64.getDecoder().decode(f.get("uid").trim()), StandardCharsets.UTF_8);
                    } catch (IllegalArgumentException ignored) {
                        // not a member id
                    }
                }
                String html;
                synchronized (state) {
                    html = state.page(parts[0], parts.length > 1 ? parts[1] : "", uid);
                }
                if (html == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String reply;
            synchronized (state) {
                reply = api(path, f);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            answering.decrementAndGet();
        }
    }

    /**
     * Facebook's Graph "me" for the stand-in Facebook account (settings smeeth.facebook.id, .name,
     * .email: the account the stand-in LoginButton signs in, whose token is "standin-" + id);
     * null for any other path or token.
     */
    private JSONObject graphMe(String path, String token) throws JSONException {
        String id = System.getProperty("smeeth.facebook.id", "");
        // Only a path ending in /me with the token "standin-" plus the id setting gets data, and
        // any other Graph path gets the invalid-token error (code 190) even with that token. The
        // Graph API, unlike this stub, serves other paths and does not answer a valid token with
        // an OAuth error.
        if (!path.endsWith("/me") || id.isEmpty() || !token.equals("standin-" + id)) {
            return null;
        }
        // Id, name, email and picture are all returned, and any fields parameter in the request is
        // ignored. The Graph API, unlike this stub, gives only id and name for /me unless fields
        // asks for more, such as email or picture.
        return new JSONObject().put("id", id).put("name", System.getProperty("smeeth.facebook.name", ""))
                .put("email", System.getProperty("smeeth.facebook.email", ""))
                .put("picture", new JSONObject().put("data", new JSONObject()
                        .put("url", baseUrl + "/art/face/fb" + id + ".png")));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String ok(Object data) throws JSONException {
        return new JSONObject().put("returnValue", "0").put("returnMsg", "成功").put("returnData", data).toString();
    }

    private static String error(String code, String msg) throws JSONException {
        return new JSONObject().put("returnValue", code).put("returnMsg", msg).put("returnData", new JSONObject())
                .toString();
    }

    /** One API path: its reply computed from the state and the form. */
    private String api(String path, Form f) throws JSONException {
        State s = state;
        try {
            switch (path) {
                case "/app/version":
                    return ok(s.version());
                case "/member/send_code":
                    s.sendCode(f.get("phone_code"), f.get("phone").trim());
                    return ok(new JSONObject());
                case "/member/login_phone":
                    return ok(s.loginPhone(f.get("phone_code"), f.get("phone").trim(), f.get("verify_code").trim()));
                case "/member/login":
                    if ("1".equals(f.get("regis_type"))) {
                        return ok(s.loginPhone(f.get("phone_code"), f.get("account").trim(), f.get("verify_code").trim()));
                    }
                    return ok(s.login(f.get("regis_type"), f.get("account"), f.get("name"), ""));
                case "/member/login_social":
                case "/member/login_account":
                    return ok(s.login(f.get("regis_type"), f.get("account"), f.get("name"), f.get("face_url")));
                case "/member/mail":
                    return ok(s.mail(f));
                default:
                    break;
            }
            if (path.equals("/chat/file_state")) {
                return ok(s.fileState(f));
            }
            State.Member me = s.auth(f);
            switch (path) {
                case "/member/update":
                    return ok(s.update(me, f));
                case "/member/info":
                    return ok(s.info(me, f.get("target_id")));
                case "/member/tag_list":
                    return ok(s.tagList(me));
                case "/member/blacklist_list":
                    return ok(s.blacklistList(me));
                case "/member/track":
                    return ok(s.track(me, f.get("action"), f.get("target_id")));
                case "/member/blacklist":
                    return ok(s.blacklist(me, f.get("target_id"), f.get("action")));
                case "/member/upload_face":
                    return ok(s.uploadFace(me, f));
                case "/dynamic/list":
                    return ok(s.postList(me, f.get("type"), f.getInt("offset", 0), f.getInt("count", 10)));
                case "/dynamic/member_list":
                    return ok(s.memberPosts(me, f.get("target_id"), f.getInt("offset", 0), f.getInt("count", 10)));
                case "/dynamic/array":
                    return ok(s.postArray(me, f.get("dy_ids")));
                case "/dynamic/view":
                    return ok(s.view(me, f.get("dy_id")));
                case "/dynamic/purchased":
                    return ok(s.purchased(me));
                case "/chat/unlocked":
                    return ok(s.chatUnlocked(me));
                case "/dynamic/like_list":
                    return ok(s.likeList(me, f.get("dy_id"), f.getInt("offset", 0), f.getInt("count", 20)));
                case "/search/member":
                    return ok(s.searchMembers(me, f.get("query"), f.getInt("offset", 0), f.getInt("count", 10)));
                case "/search/dynamic":
                    return ok(s.searchPosts(me, f.get("query"), f.getInt("offset", 0), f.getInt("count", 10)));
                case "/search/recommend_member":
                    return ok(s.recommendMembers(me));
                case "/search/recommend_dynamic":
                    return ok(s.recommendPosts(me));
                case "/dynamic/unlock":
                    return ok(s.unlockPost(me, f.get("dy_id")));
                case "/dynamic/like":
                    return ok(s.like(me, f.get("dy_id")));
                case "/dynamic/message":
                    return ok(s.messagePublisher(me, f.get("target_id"), f.get("dy_id"), f.get("text")));
                case "/dynamic/edit":
                    return ok(s.editPost(me, f.get("dy_id"), f.get("action"), f.get("text")));
                case "/dynamic/upload":
                    return ok(s.uploadPost(me, f));
                case "/chat/send":
                    return ok(s.sendText(me, f.get("room_id"), f.get("text")));
                case "/chat/upload":
                    return ok(s.uploadChat(me, f));
                case "/chat/room_list":
                    return ok(s.roomList(me.id).getJSONObject("returnData"));
                case "/chat/history":
                    return ok(s.history(me, f.get("room_id"), f.getInt("offset", 0), f.getInt("count", 10)));
                case "/chat/delete":
                    return ok(s.deleteMessage(me, f.get("cr_id"), f.get("room_id")));
                case "/chat/unlock_file":
                    return ok(s.unlockFile(me, f.get("cr_id")));
                case "/gift/list":
                    return ok(s.giftList());
                case "/gift/send":
                    return ok(s.sendGift(me, f.get("room_id"), f.get("gl_id")));
                case "/ad/banner":
                    return ok(s.banner(me, f));
                case "/mail/list":
                    return ok(s.mailList(me, f.get("type"), f.getInt("offset", 0), f.getInt("count", 10)));
                case "/reward/daily":
                    return ok(s.dailyReward(me));
                case "/coin/record":
                    return ok(s.coinRecords(me));
                case "/invitation":
                    return ok(s.invitation(me, f.get("action"), f.get("code")));
                case "/store/info":
                    return ok(s.store(me, f.get("platform")));
                case "/store/purchase":
                    return ok(s.purchase(me, f.get("sku"), f.get("purchase_token")));
                default:
                    return null;
            }
        } catch (State.ApiError e) {
            return error(e.code, e.getMessage());
        }
    }

    /** Runs the servers until the process is stopped, printing the address to point the app at. */
    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("stub server: -Dsmeeth.server=" + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
