package id.koki.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import id.koki.R;
import id.koki.models.ChatMessage;
import id.koki.models.ExistingMessagesEvent;
import id.koki.models.PushEnabledEvent;

import java.util.List;

/**
 * The one connection to the chat server (socket.io 0.9), with a room per meal. Chat joins the
 * meal's room while it is shown. What the server sends is posted as sticky EventBus events on
 * the main thread: the room's history as ExistingMessagesEvent, each new ChatMessage, and the
 * user's push setting for the room as PushEnabledEvent.
 */
public class SocketIOManager {

    private static SocketIOManager active;

    private Context context;
    private SocketIOClient client;
    private boolean connecting;
    /**
     * The meal whose room is joined, or is joined as soon as the connection is up. It is read by
     * the push service on its own thread.
     */
    private volatile String mealId;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Gson gson = new Gson();

    public static SocketIOManager with(Context context) {
        if (active == null) {
            active = new SocketIOManager();
        }
        // Only the application's context is kept (for the settings and prefs), so no screen leaks.
        active.context = context.getApplicationContext();
        return active;
    }

    /**
     * Null until some screen has used the chat, so the push service never opens a connection.
     */
    public static SocketIOManager getActive() {
        return active;
    }

    /**
     * Connects once. Every screen with a drawer calls this, so later calls do nothing; after a
     * failed attempt the next call tries again.
     */
    public void init() {
        if (client != null || connecting) {
            return;
        }
        connecting = true;
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), context.getString(R.string.socket_url), new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final SocketIOClient socket) {
                // The library calls back on its own thread; the state is only touched on the main
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connecting = false;
                        if (ex == null) {
                            onConnected(socket);
                        }
                    }
                });
            }
        });
    }

    private void onConnected(SocketIOClient socket) {
        client = socket;
        client.on("history", new EventCallback() {
            @Override
            public void onEvent(JSONArray args, Acknowledge acknowledge) {
                try {
                    List<ChatMessage> messages = gson.fromJson(args.getJSONArray(0).toString(), new TypeToken<List<ChatMessage>>(){}.getType());
                    postSticky(new ExistingMessagesEvent(messages));
                } catch (JSONException e) {
                    // Not a list: nothing to show.
                }
            }
        });
        client.on("message", new EventCallback() {
            @Override
            public void onEvent(JSONArray args, Acknowledge acknowledge) {
                try {
                    postSticky(gson.fromJson(args.getJSONObject(0).toString(), ChatMessage.class));
                } catch (JSONException e) {
                    // Not a message: nothing to show.
                }
            }
        });
        client.on("push", new EventCallback() {
            @Override
            public void onEvent(JSONArray args, Acknowledge acknowledge) {
                try {
                    postSticky(gson.fromJson(args.getJSONObject(0).toString(), PushEnabledEvent.class));
                } catch (JSONException e) {
                    // Not a push setting: the button keeps its state.
                }
            }
        });
        // The library connects again by itself after a drop, but the server has forgotten the
        // room by then.
        client.setReconnectCallback(new ReconnectCallback() {
            @Override
            public void onReconnect() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        join();
                    }
                });
            }
        });
        // A room asked for while connecting is joined now.
        join();
    }

    public void joinRoom(String mealId) {
        this.mealId = mealId;
        if (client == null) {
            init();
        } else {
            join();
        }
    }

    public void leaveRoom() {
        emit("leave", "meal_id", mealId);
        mealId = null;
    }

    public void sendMessage(String message) {
        emit("message", "meal_id", mealId, "message", message);
    }

    public void turnOnPush() {
        emit("push_on", "meal_id", mealId);
    }

    public void turnOffPush() {
        emit("push_off", "meal_id", mealId);
    }

    public boolean isJoinedInRoom(String mealId) {
        return mealId != null && mealId.equals(this.mealId);
    }

    /**
     * The server answers a join with the room's history and the push setting.
     */
    private void join() {
        if (mealId != null) {
            emit("join", "meal_id", mealId, "user_id", Prefs.read(context, "userId"), "access_token", Prefs.read(context, "userAccessToken"));
        }
    }

    /**
     * Sends an event with one JSON object of the given keys and values. Nothing is sent while the
     * connection is down, since the library would fail on a missing transport.
     */
    private void emit(String event, String... keysAndValues) {
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                data.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            client.emit(event, new JSONArray().put(data));
        } catch (JSONException e) {
            // Only strings are put, which does not fail.
        }
    }

    /**
     * The screens handle events on the posting thread and touch their views, so events are posted
     * on the main thread.
     */
    private void postSticky(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().postSticky(event);
            }
        });
    }
}
