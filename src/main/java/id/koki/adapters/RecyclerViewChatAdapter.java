/*
 * Shows the chat messages for one meal as recycler rows and picks a layout by sender: the
 * signed-in user, the meal's cook or another user. getItemViewType compares the sender's id with
 * the stored user id and the cook's id, and onCreateViewHolder inflates the matching row.
 * onBindViewHolder fills message, time and photo, and calls getItemViewType again to decide how to
 * render the text.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.Prefs;
import id.koki.models.ChatMessage;
import id.koki.models.MealListItem;

import java.util.List;

public class RecyclerViewChatAdapter extends RecyclerView.Adapter<RecyclerViewChatAdapter.ChatViewHolder> implements Constants {

    private List<ChatMessage> chats;
    private Context context;
    private MealListItem meal;

    public RecyclerViewChatAdapter(Context context, MealListItem meal, List<ChatMessage> chats) {
        this.context = context;
        this.meal = meal;
        this.chats = chats;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        // Own messages use the right-hand row, the cook's messages the left row, and other users'
        // messages the grey left row.
        switch (viewType) {
            case TYPE_COOK:
                view = LayoutInflater.from(context).inflate(R.layout.item_chat_left_row, parent, false);
                break;

            case TYPE_ME:
                view = LayoutInflater.from(context).inflate(R.layout.item_chat_right_row, parent, false);
                break;

            case TYPE_OTHER:
                view = LayoutInflater.from(context).inflate(R.layout.item_chat_left_grey_row, parent, false);
                break;
        }

        return new ChatViewHolder(view);
    }

    // 1: own message, 0: message from the cook, 2: message from another user
    @Override
    public int getItemViewType(int position) {
        // The own-user check comes first, so a cook reading their own meal's chat sees their
        // messages as TYPE_ME. Both comparisons call equals on the sender's id, which must
        // therefore not be null.
        return ((chats.get(position).getUser().getId().equals(Prefs.read(context, "userId")))
                ? TYPE_ME
                : (chats.get(position).getUser().getId().equals(meal.getCook().getId())
                    ? TYPE_COOK
                    : TYPE_OTHER));
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {

        if (getItemViewType(position) == TYPE_OTHER) {
            // Only other users' messages carry a bold sender name. Name and message are
            // HTML-escaped before being wrapped in markup, so a message like "a<b" shows literally
            // instead of being parsed as a tag.
            holder.tvMessage.setText(Html.fromHtml(
                    "<b>" + TextUtils.htmlEncode(String.valueOf(chats.get(position).getUser().getFirstName())) + ":</b> " +
                    TextUtils.htmlEncode(String.valueOf(chats.get(position).getMessage()))
            ));
        } else {
            // Own and cook messages are set as plain text with no name prefix, because the row
            // layout already tells the sender apart.
            holder.tvMessage.setText(chats.get(position).getMessage());
        }
        holder.tvTime.setText(chats.get(position).getCreatedAtFormatted(context));
        // Uses the original size of the sender's first profile photo. When there are no photos,
        // the placeholder is shown, and a load still running for the previous sender is dropped, so
        // a reused row does not show that sender's photo.
        if (chats.get(position).getUser().getProfilePhotos() != null && !chats.get(position).getUser().getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context, chats.get(position).getUser().getProfilePhotos().get(0).getOriginal(), holder.ivPhoto);
        } else {
            Picasso.with(context).cancelRequest(holder.ivPhoto);
            holder.ivPhoto.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    /**
     * Fields are public so onBindViewHolder can set them directly, and they are looked up once per
     * inflated row.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {

        public TextView tvMessage;
        public TextView tvTime;
        public ImageView ivPhoto;

        public ChatViewHolder(View itemView) {
            super(itemView);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_chat_message);
            tvTime = (TextView) itemView.findViewById(R.id.tv_chat_time);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_chat_photo);
        }
    }
}
