/*
 * Shows the chat for one meal. The meal comes either serialized in the launch intent or, when that
 * is missing, from a meal id stored under chatMealId that is fetched from the API. Messages arrive
 * as EventBus events: a whole history as ExistingMessagesEvent, single messages as ChatMessage.
 * Push state arrives as PushEnabledEvent. The activity only receives events while resumed, because
 * it joins the socket room in onResume and leaves it in onPause. The list adapter can only be
 * built once both the message list and the meal exist, so whichever of them arrives last creates
 * it.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import id.koki.R;
import id.koki.adapters.RecyclerViewChatAdapter;
import id.koki.api.APIManagerV2;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.helper.SocketIOManager;
import id.koki.models.ChatMessage;
import id.koki.models.ExistingMessagesEvent;
import id.koki.models.MealListItem;
import id.koki.models.PushEnabledEvent;
import id.koki.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Chat extends BaseActivity implements View.OnClickListener {

    /**
     * Messages are kept newest first: index 0 is the latest message, which the reversed layout
     * manager draws at the bottom. The list stays null until the first message event arrives.
     */
    private List<ChatMessage> chats;
    private TextView cookName;
    private Toolbar toolbar;
    private Helper helper;
    /**
     * Id of the socket room joined in onResume; it is taken from the meal extra or from the stored
     * chatMealId preference.
     */
    private String mealId;
    private MealListItem meal;
    /**
     * The meal travels as a serialized string under key_object, and getAllExtras deserializes it
     * back with a TypeToken.
     */
    public static Intent newInstance (Context context, MealListItem meal) {
        Intent intent = new Intent(context, Chat.class);
        intent.putExtra("key_object", Helper.serializeObject(meal)); // "key_object" key to pass.
        return intent;
    }
    private View chatNotificationButton;
    private View chatNotificationButtonHolder;
    private RecyclerView rvChat;
    private RecyclerView.Adapter rvChatAdapter;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Views must be looked up before getAllExtras and checkMeal, because setupData writes to
        // the toolbar title and the notification button.
        initializeViews();
        getAllExtras();
        checkMeal();
        setupAdapter();
        setupSendButton();

        helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void checkMeal() {
        // Meal was not passed in the extras.
        if (meal == null) {
            // If a chat meal id was stored...
            if (!Prefs.read(activity, "chatMealId").equals("failed")) {
                mealId = Prefs.read(activity, "chatMealId");
                // ...now when we got the mealId we can remove "chatMealId".
                Prefs.remove(activity, "chatMealId");
                // Fetch the meal data.
                ProgressManager.getDefault().show(activity);
                APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), mealId, new retrofit.Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem mealListItem, Response response) {
                        // Results that arrive after the screen left the foreground are dropped, so
                        // no dialog or view update runs on a hidden activity.
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            meal = mealListItem;
                            setupData();
                            // The adapter is built here because meal was null during onCreate; if
                            // message events already filled chats, this is the first call that can
                            // create it.
                            setupAdapter();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                            // The dialog cannot be dismissed by back or outside taps, so the OK
                            // button, which leads to MainActivity, is the only way out.
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setDescription(getString(R.string.meal_ended));
                            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            } else {
                // If meal was not passed and no chat meal id was stored either.
                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setDescription(getString(R.string.unknown_error));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The room is joined on every resume and left on every pause. registerSticky also delivers
        // the latest sticky event of each type posted while the screen was paused.
        SocketIOManager.with(this).joinRoom(mealId);
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SocketIOManager.with(this).leaveRoom();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(ExistingMessagesEvent event) {
        // Removing the sticky event stops the next registerSticky in onResume from delivering it
        // again and replacing the list a second time.
        EventBus.getDefault().removeStickyEvent(event);
        chats = new ArrayList<>(event.getMessageList());
        // Reverse list because last messages should now be the first
        Collections.reverse(chats);
        // Reset adapter so it is recreated with the new list
        rvChatAdapter = null;
        setupAdapter();
    }

    @SuppressWarnings("unused")
    public void onEvent(ChatMessage event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (chats == null) {
            chats = new ArrayList<>();
        }
        // Inserting at index 0 keeps the newest-first order that the reversed layout relies on.
        chats.add(0, event);
        if (rvChatAdapter == null) {
            setupAdapter();
        }
        // Adapter is still missing while the meal is not loaded; it will pick up the list later
        if (rvChatAdapter != null) {
            rvChatAdapter.notifyItemInserted(0);
        }
        // If we are at the bottom move view
        if (layoutManager.findFirstVisibleItemPosition() < 5) {
            rvChat.smoothScrollToPosition(0);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(PushEnabledEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        setupChatNotificationButton(event);
    }

    private void setupSendButton() {
        findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText chatInput = (EditText) findViewById(R.id.chat_input);
                String message = chatInput.getText().toString().trim();
                // Blank input, and any send attempted before the meal is loaded, sends nothing;
                // the input is cleared only after a send.
                if (!message.isEmpty() && meal != null) {
                    SocketIOManager.with(Chat.this).sendMessage(message);
                    chatInput.setText(null);
                }
            }
        });
    }

    private void getAllExtras() {
        Bundle bundle = getIntent().getExtras();
        // A null bundle returns early and leaves meal null, so checkMeal then resolves it from the
        // stored id.
        if(bundle == null) {
            return;
        }
        meal = Helper.deserializeObject(bundle.getString("key_object"), new TypeToken<MealListItem>(){});
        mealId = meal.getId();
        setupData();
    }

    /**
     * Shows the cook's first name in the toolbar and hides the notification toggle when the stored
     * userId equals the cook's id. It runs once meal is set, either from the extras or after the
     * fetch in checkMeal.
     */
    private void setupData() {
        // Hide chat push notification button if user is cook.
        if(meal.getCook().getId().equals(Prefs.read(activity, "userId"))) {
            chatNotificationButton.setVisibility(View.GONE);
        }

        if (meal != null) {
            // Set the cook name.
            cookName = (TextView) findViewById(R.id.toolbar_title);
            cookName.setText(meal.getCook().getFirstName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_chat_close:
                NavigationManager.startActivity(activity, MainActivity.newInstance(context));
                break;
        }
    }

    public void initializeViews() {
        rvChat = (RecyclerView) findViewById(R.id.rv_chat);
        layoutManager = new LinearLayoutManager(this);
        // A reverse layout draws index 0 at the bottom and fills upward, which matches the
        // newest-first chats list.
        layoutManager.setReverseLayout(true);
        rvChat.setLayoutManager(layoutManager);

        chatNotificationButton = findViewById(R.id.chat_notification_button);
        chatNotificationButtonHolder = findViewById(R.id.chat_notification_button_holder);
        // Called with no event, so the button starts selected, which this screen treats as
        // notifications off, until a PushEnabledEvent arrives.
        setupChatNotificationButton();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Updates UI of chat notification button when no {@link PushEnabledEvent} has arrived yet,
     * e.g. at the first creation.
     */
    private void setupChatNotificationButton () {
        setupChatNotificationButton(null);
    }

    /**
     * Updates UI of chat notification button by given {@link PushEnabledEvent}.
     *
     * @param event the push state event, or null if none has arrived
     */
    private void setupChatNotificationButton (PushEnabledEvent event) {
        // Selected means off: only an event that reports push enabled clears the selection, while
        // a null event or a disabled one leaves it selected.
        if (event != null && event.isPushEnabled()) {
            chatNotificationButton.setSelected(false);
        } else {
            chatNotificationButton.setSelected(true);
        }

        if (chatNotificationButtonHolder != null) {
            chatNotificationButtonHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle flips the local state first and then tells the socket layer; the
                    // UI does not wait for any confirmation.
                    chatNotificationButton.setSelected(!chatNotificationButton.isSelected());
                    if (chatNotificationButton.isSelected()) {
                        showSmallPopup(getString(R.string.chat_notifications_off));
                        SocketIOManager.with(Chat.this).turnOffPush();
                    } else {
                        showSmallPopup(getString(R.string.chat_notifications_on));
                        SocketIOManager.with(Chat.this).turnOnPush();
                    }
                }
            });
        }
    }

    /**
     * Does nothing until both chats and meal are present, then creates and attaches the adapter;
     * once it exists, later calls only notify it. It is called from onCreate, the meal fetch and
     * the message events.
     */
    public void setupAdapter() {
        if (rvChatAdapter == null) {
            if (chats != null && meal != null) {
                rvChatAdapter = new RecyclerViewChatAdapter(this, meal, chats);
            }
            if (rvChatAdapter != null) {
                rvChat.setAdapter(rvChatAdapter);
            }
        } else {
            rvChatAdapter.notifyDataSetChanged();
        }
    }
}
