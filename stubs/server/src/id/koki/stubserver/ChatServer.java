// Replacement for the app's chat backend (stand-in, not the real server): the socket.io 0.9
// server on 127.0.0.1:18081 that SocketIOManager talks to. A room per meal; joining needs the
// user id and access token of a user of the REST replacement (BackendServer's state) and answers
// with the room's history and the user's push setting; a message goes to everyone in the room
// and into its history, and becomes a "chat" notification (BackendServer's state, the push
// payload) for the meal's cook and accepted guests, except the sender and those who turned push
// off for the room; push is turned on or off per user and room.
//
// Events (each with one JSON object or list as its argument):
//   client -> server  join      {"meal_id", "user_id", "access_token"}
//                     leave     {"meal_id"}
//                     message   {"meal_id", "message"}
//                     push_on   {"meal_id"}
//                     push_off  {"meal_id"}
//   server -> client  history   [ChatMessage...]           (to the joining client)
//                     message   ChatMessage                (to the room, the sender included)
//                     push      {"isPushEnabled": 1 or 0}  (after join, push_on and push_off)
//   ChatMessage = {"user": UserResponse, "message", "created_at": "yyyy-MM-dd HH:mm:ss"}
package id.koki.stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.handler.AuthorizeHandler;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.messages.AuthorizeMessage;
import com.corundumstudio.socketio.messages.WebSocketPacketMessage;
import com.corundumstudio.socketio.parser.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpResponse;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ChatServer {

    private static SocketIOServer server;

    /** Who is on each connection: the user (after a valid join) and the room joined. */
    private static class Member {
        Store.User user;
        String mealId;
    }

    private static final Map<UUID, Member> members = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> history = new HashMap<>();
    /** "mealId/userId" of everyone who turned push off for a room; push is on otherwise. */
    private static final Set<String> pushOff = new HashSet<>();

    /** Starts the chat once per JVM on its port; a port already bound is left to its server. */
    public static void ensureStarted() {
        start(BackendServer.CHAT_PORT);
    }

    /** Called by BackendServer.start. */
    public static synchronized void start(int port) {
        if (server != null) return;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // A server restarted on the same port shortly after would fail without it.
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(config);
        s.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                // netty-socketio 1.6.5 closes the connection after every plain HTTP answer (the
                // handshake among them) but says "Connection: keep-alive". AndroidAsync then
                // keeps the socket and sends the websocket upgrade on it at once, where it dies
                // unreported, so the client's connect callback never comes. Saying "close"
                // makes the client open a new connection for the websocket.
                ch.pipeline().addAfter(SocketIOChannelInitializer.HTTP_ENCODER, "connectionClose", new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        if (msg instanceof HttpResponse && "keep-alive".equalsIgnoreCase(((HttpResponse) msg).headers().get("Connection"))) {
                            ((HttpResponse) msg).headers().set("Connection", "close");
                        }
                        super.write(ctx, msg, promise);
                    }
                });
                // netty-socketio 1.6.5 sends two answers before it has set up what they announce, and
                // a client that goes on at once is turned away or not heard: the handshake's session
                // id before the session is known (the websocket that follows is refused), and
                // "connected" before the client is in the main namespace (a "join" sent at once is
                // dropped). Such an answer waits until its server side is in place.
                ch.pipeline().addLast("answerWhenReady", new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                        if (ctx.channel().isActive() && !ready(s, ctx, msg)) {
                            ctx.executor().schedule(() -> {
                                write(ctx, msg, promise);
                                ctx.flush();
                            }, 1, TimeUnit.MILLISECONDS);
                            return;
                        }
                        ctx.write(msg, promise);
                    }
                });
            }
        });
        s.addEventListener("join", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                join(client, string(data, "meal_id"), string(data, "user_id"), string(data, "access_token"));
            }
        });
        s.addEventListener("leave", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                leave(client);
            }
        });
        s.addEventListener("message", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                message(client, string(data, "message"));
            }
        });
        s.addEventListener("push_on", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                push(client, true);
            }
        });
        s.addEventListener("push_off", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                push(client, false);
            }
        });
        s.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                synchronized (BackendServer.store()) {
                    members.remove(client.getSessionId());
                }
            }
        });
        try {
            s.start();
        } catch (Exception e) {
            s.stop();
            if (!(e instanceof BindException)) throw new IllegalStateException("cannot start the chat on port " + port, e);
            // Bound by a chat this JVM does not own (e.g. one started by hand): use it.
            System.err.println("Chat replacement: port " + port + " already in use, using that server");
            return;
        }
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop();
        server = null;
        synchronized (BackendServer.store()) {
            members.clear();
            history.clear();
            pushOff.clear();
        }
    }

    /** Whether netty-socketio has set up what this answer of its own announces (see start). */
    private static boolean ready(SocketIOServer s, ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof AuthorizeMessage) {
            AuthorizeHandler handler = (AuthorizeHandler) ctx.pipeline().get(SocketIOChannelInitializer.AUTHORIZE_HANDLER);
            return handler.getHandshakeData(((AuthorizeMessage) msg).getSessionId()) != null;
        }
        if (msg instanceof WebSocketPacketMessage && ((WebSocketPacketMessage) msg).getPacket().getType() == PacketType.CONNECT) {
            SocketIOClient client = s.getClient(((WebSocketPacketMessage) msg).getSessionId());
            return client instanceof NamespaceClient
                    && ((NamespaceClient) client).getBaseClient().getChildClient(((NamespaceClient) client).getNamespace()) != null;
        }
        return true;
    }

    private static void join(SocketIOClient client, String mealId, String userId, String token) {
        Store store = BackendServer.store();
        synchronized (store) {
            Store.User user = userId == null ? null : store.users.get(userId);
            // Only a signed-in user (the same check as the REST routes) joins an existing meal.
            if (user == null || token == null || !token.equals(user.token) || mealId == null || !store.meals.containsKey(mealId)) {
                return;
            }
            Member member = members.get(client.getSessionId());
            if (member == null) {
                member = new Member();
                members.put(client.getSessionId(), member);
            }
            if (member.mealId != null) client.leaveRoom(member.mealId);
            member.user = user;
            member.mealId = mealId;
            client.joinRoom(mealId);
            client.sendEvent("history", new ArrayList<>(messages(mealId)));
            client.sendEvent("push", pushState(mealId, userId));
        }
    }

    private static void leave(SocketIOClient client) {
        synchronized (BackendServer.store()) {
            Member member = members.get(client.getSessionId());
            if (member == null || member.mealId == null) return;
            client.leaveRoom(member.mealId);
            member.mealId = null;
        }
    }

    private static void message(SocketIOClient client, String text) {
        Store store = BackendServer.store();
        synchronized (store) {
            Member member = members.get(client.getSessionId());
            if (member == null || member.mealId == null || text == null || text.trim().isEmpty()) return;
            Map<String, Object> message = Views.obj(
                    "user", new Views(store).user(member.user, null, false),
                    "message", text,
                    "created_at", Store.format(store.now()));
            messages(member.mealId).add(message);
            server.getRoomOperations(member.mealId).sendEvent("message", message);
            // The meal's cook and accepted guests hear of it as a "chat" push, unless they are
            // the sender or turned push off for this room.
            Set<String> told = new HashSet<>();
            told.add(store.meals.get(member.mealId).cookId);
            for (Store.Order o : store.ordersOfMeal(member.mealId)) {
                if (Store.isAccepted(o)) told.add(o.userId);
            }
            for (String userId : told) {
                if (!userId.equals(member.user.id) && !pushOff.contains(member.mealId + "/" + userId)) {
                    store.notify(userId, "chat", member.mealId, null, member.user.firstName + ": " + text, member.user.id);
                }
            }
        }
    }

    private static void push(SocketIOClient client, boolean on) {
        synchronized (BackendServer.store()) {
            Member member = members.get(client.getSessionId());
            if (member == null || member.mealId == null) return;
            String key = member.mealId + "/" + member.user.id;
            if (on) pushOff.remove(key);
            else pushOff.add(key);
            client.sendEvent("push", pushState(member.mealId, member.user.id));
        }
    }

    private static List<Map<String, Object>> messages(String mealId) {
        List<Map<String, Object>> list = history.get(mealId);
        if (list == null) {
            list = new ArrayList<>();
            history.put(mealId, list);
        }
        return list;
    }

    private static Map<String, Object> pushState(String mealId, String userId) {
        return Views.obj("isPushEnabled", pushOff.contains(mealId + "/" + userId) ? 0 : 1);
    }

    private static String string(Map data, String key) {
        Object value = data == null ? null : data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    // ---- for tests running in-process: read the state ----

    /** The texts of a room's history, oldest first. */
    public static List<String> texts(String mealId) {
        synchronized (BackendServer.store()) {
            List<String> list = new ArrayList<>();
            for (Map<String, Object> m : messages(mealId)) list.add((String) m.get("message"));
            return list;
        }
    }

    public static boolean isPushEnabled(String mealId, String userId) {
        synchronized (BackendServer.store()) {
            return !pushOff.contains(mealId + "/" + userId);
        }
    }
}
