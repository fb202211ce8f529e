// Stand-in for the host server and the support servers (not to be had here): in memory, on
// 127.0.0.1 with free ports. JSON over HTTP by the JDK's com.sun.net.httpserver:
//   POST /transfer {"action","params"}: support_deleteProfile, support_cancelProfileDeletion
//   POST /support/unread, /support/connection, and /support/reply (an operator answers a user)
// and the live channel over WebSocket by Java-WebSocket: connect with a token, subscribe to the
// user's channel, pushes of the unread count.
package supportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public final class SupportServer {
    private static final String CHANNEL = "support:";

    private final HttpServer http;
    private final ChannelServer channels = new ChannelServer();
    private final CountDownLatch channelsStarted = new CountDownLatch(1);
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, Integer> unread = new HashMap<>();
    private final Map<String, JSONObject> deletionTickets = new HashMap<>();
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<WebSocket, String> socketUsers = new ConcurrentHashMap<>();
    private long nextTicketId = 1;

    private SupportServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            int status = 200;
            String answer;
            try {
                answer = answer(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
            } catch (JSONException e) {
                status = 400;
                answer = "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
    }

    public static SupportServer start() throws IOException, InterruptedException {
        SupportServer server = new SupportServer();
        server.http.start();
        server.channels.start();
        if (!server.channelsStarted.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
        return server;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        channels.stop(1000);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** How many requests reached this path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** How many WebSocket connections are open. */
    public int openChannels() {
        return channels.getConnections().size();
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/transfer":
                return transfer(body.getString("action"), body.getJSONObject("params"));
            case "/support/unread":
                return new JSONObject().put("unread", unread.getOrDefault(body.getString("user_id"), 0));
            case "/support/connection": {
                String user = body.getString("user_id");
                String token = UUID.randomUUID().toString();
                tokenUsers.put(token, user);
                return new JSONObject().put("url", "ws://127.0.0.1:" + channels.getPort() + "/connection/websocket")
                        .put("token", token).put("channel", CHANNEL + user);
            }
            case "/support/reply":
                return new JSONObject().put("unread", reply(body.getString("user_id")));
            default:
                return error(404, "No such path: " + path);
        }
    }

    private JSONObject transfer(String action, JSONObject params) throws JSONException {
        String user = params.getString("userId");
        JSONObject ticket = deletionTickets.get(user);
        boolean open = ticket != null && "open".equals(ticket.getString("status"));
        switch (action) {
            case "support_deleteProfile":
                if (!open) {
                    ticket = new JSONObject().put("id", nextTicketId++).put("status", "open");
                    deletionTickets.put(user, ticket);
                }
                return new JSONObject().put("ticket", ticket);
            case "support_cancelProfileDeletion":
                if (!open || ticket.getLong("id") != params.getLong("ticketId")) {
                    return error(404, "No open deletion ticket " + params.get("ticketId") + " of user " + user);
                }
                ticket.put("status", "cancelled");
                return new JSONObject().put("ticket", ticket);
            default:
                return error(400, "Unknown action: " + action);
        }
    }

    private int reply(String user) throws JSONException {
        int count = unread.merge(user, 1, Integer::sum);
        String push = new JSONObject().put("push", new JSONObject().put("channel", CHANNEL + user)
                .put("pub", new JSONObject().put("data", new JSONObject().put("unread", count)))).toString();
        for (WebSocket socket : channels.getConnections()) {
            if ((CHANNEL + user).equals(socket.getAttachment())) {
                socket.send(push);
            }
        }
        return count;
    }

    private synchronized JSONObject command(WebSocket socket, JSONObject message) throws JSONException {
        JSONObject answer = new JSONObject().put("id", message.optInt("id"));
        if (message.has("connect")) {
            String user = tokenUsers.get(message.getJSONObject("connect").optString("token"));
            if (user == null) {
                return answer.put("error", errorBody(401, "Unknown token"));
            }
            socketUsers.put(socket, user);
            return answer.put("connect", new JSONObject());
        }
        if (message.has("subscribe")) {
            String channel = message.getJSONObject("subscribe").optString("channel");
            if (!channel.equals(CHANNEL + socketUsers.get(socket))) {
                return answer.put("error", errorBody(403, "Not your channel: " + channel));
            }
            socket.setAttachment(channel);
            return answer.put("subscribe", new JSONObject());
        }
        return answer.put("error", errorBody(400, "Unknown command"));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", errorBody(code, message));
    }

    private static JSONObject errorBody(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private final class ChannelServer extends WebSocketServer {
        ChannelServer() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            channelsStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                socket.send(command(socket, new JSONObject(text)).toString());
            } catch (JSONException e) {
                socket.close(1007, e.getMessage());
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            socketUsers.remove(socket);
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
        }
    }
}
