/*
 * Binds a list of notifications to recycler rows. Each row shows an image, an optional title, an
 * HTML message, a formatted time and an unread marker. onBindViewHolder fills a row through small
 * setup helpers and attaches a click listener that passes the row's position to the
 * OnItemClickListener that was set last. The list is stored by reference, not copied, so the
 * caller's later changes appear once the adapter is notified.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.ContentManager;
import id.koki.models.Notification;
import id.koki.models.UserResponse;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private final Context context;
    private final List<Notification> notificationList;

    /**
     * Null until setOnItemClickListener is called; clicks before then do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notification, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Notification notification = notificationList.get(position);

        // Notifications with key "CookApproved" always show the logo, and all others show the
        // sender's photo; getKey must not be null, because equals is called on it.
        if(!notification.getKey().equals("CookApproved")){
            setupProfilePhoto(holder.imageView, notification.getUser());
        } else {
            holder.imageView.setImageResource(R.drawable.logo);
        }
        setupTitle(holder.titleView, notification.getTitle());
        // Receives the whole notification because the message's line limit depends on whether it
        // has a title.
        setupMessage(holder.messageView, notification);
        setupTime(holder.timeView, notification.getCreatedAtFormatted(context));
        setupIsRead(holder.isReadView, notification.isRead());

        // The position is captured at bind time, so the click reports the position the row had
        // when it was last bound.
        holder.itemView.setOnClickListener(onClickListener(position));
    }

    private void setupProfilePhoto(ImageView imageView, UserResponse user) {
        // Falls back to the logo when the user is null or has no photos; otherwise it loads the
        // original size of the first photo.
        if (user != null && user.getProfilePhotos() != null && !user.getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context, user.getProfilePhotos().get(0).getOriginal(), imageView);
        } else {
            imageView.setImageResource(R.drawable.logo);
        }
    }

    private void setupTitle(TextView titleView, String title) {
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Without a title the message may use two lines, and with a title it gets one line.
     */
    private void setupMessage(TextView messageView, Notification notification) {

        messageView.setText(Html.fromHtml(notification.getMessage()));

        if (notification.getTitle() == null) {
            messageView.setMaxLines(2);
        } else {
            messageView.setMaxLines(1);
        }
    }

    private void setupTime(TextView timeView, String createdAtFormatted) {
        timeView.setText(createdAtFormatted);
    }

    /**
     * INVISIBLE rather than GONE keeps the marker's space in the layout for read rows.
     */
    private void setupIsRead(View isReadView, boolean isRead) {
        if (isRead) {
            isReadView.setVisibility(View.INVISIBLE);
        } else {
            isReadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView titleView, messageView, timeView;
        private final View isReadView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.image);
            titleView = (TextView)itemView.findViewById(R.id.title);
            messageView = (TextView)itemView.findViewById(R.id.message);
            timeView = (TextView)itemView.findViewById(R.id.time);
            isReadView = itemView.findViewById(R.id.is_read);
        }
    }
}
