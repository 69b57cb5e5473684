/*
 * Pairs a list of guest requests with feedback fields built once in the constructor, one per guest
 * and in the same order. Each bind fills the row from the guest at that index, rewires the rate
 * listener to that guest, and moves the guest's own field into the row. Rate and text changes go
 * straight into the RequestsItem objects from the host's list, so the host reads the results from
 * those objects and from getEtDescriptions. The field list is sized from the guest list at
 * construction.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.ContentManager;
import id.koki.models.RequestsItem;
import id.koki.models.UserResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per guest with a thumbs up/down choice and a feedback field. Both are written straight
 * into the guest's RequestsItem (rate 1 = up, 0 = down), which GuestRating then sends.
 */
public class RecyclerViewGuestRatingAdapter extends RecyclerView.Adapter<RecyclerViewGuestRatingAdapter.GuestRatingViewHolder> {

    /**
     * The host's own objects; setRate and setFeedbackMessage change them in place.
     */
    private List<RequestsItem> guests;
    private Context context;
    /**
     * One feedback field per guest, in list order. GuestRating reads them by guest index, also for
     * rows that are off screen, so they are made up front and moved into whichever row shows the
     * guest instead of being recycled with the rows.
     */
    private List<EditText> etDescriptions;

    public class GuestRatingViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private ImageView ivImage;
        private RadioGroup rgRate;
        private FrameLayout descriptionHolder;

        public GuestRatingViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.item_tv_guest_rating_name);
            ivImage = (ImageView) itemView.findViewById(R.id.item_iv_guest_rating_image);
            rgRate = (RadioGroup) itemView.findViewById(R.id.item_rg_guest_rating_rate);
            descriptionHolder = (FrameLayout) itemView.findViewById(R.id.item_guest_rating_description_holder);
        }
    }

    public RecyclerViewGuestRatingAdapter(Context context, List<RequestsItem> guests) {
        this.context = context;
        this.guests = guests;

        // Index i of this list belongs to index i of guests. onBindViewHolder relies on that
        // pairing.
        etDescriptions = new ArrayList<>();
        for (int i = 0; i < guests.size(); i++) {
            final RequestsItem guest = guests.get(i);
            // Inflated with no parent, so the field has no layout params until onBindViewHolder
            // adds it with explicit ones.
            EditText etDescription = (EditText) LayoutInflater.from(context).inflate(R.layout.item_guest_rating_description, null);
            // With no saved message the field starts empty.
            if (guest.getFeedbackMessage() != null) {
                etDescription.setText(guest.getFeedbackMessage());
            }
            etDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher is tied to this guest and not to a row, so typing always reaches
                    // the right guest wherever the field is shown.
                    guest.setFeedbackMessage(s.toString());
                }
            });
            etDescriptions.add(etDescription);
        }
    }

    @Override
    public GuestRatingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_guest_rating_row, viewGroup, false);
        return new GuestRatingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GuestRatingViewHolder holder, int i) {
        final RequestsItem guest = guests.get(i);
        // When user is null, the name and photo views are left untouched.
        UserResponse user = guest.getUser();

        if (user != null) {
            holder.tvName.setText(user.getFirstName() + " " + user.getLastName());
            if (user.getProfilePhotos() != null && user.getProfilePhotos().size() > 0) {
                ContentManager.loadImage(context, user.getProfilePhotos().get(0).getOriginal(), holder.ivImage);
            } else {
                holder.ivImage.setImageResource(R.drawable.avatar_placeholder);
            }
        }

        // The listener is removed while the saved rate is shown, so a recycled row does not write
        // it into the guest it showed before.
        holder.rgRate.setOnCheckedChangeListener(null);
        // A rate of 0 shows thumbs down; any other value shows thumbs up.
        holder.rgRate.check(guest.getRate() == 0 ? R.id.item_rb_guest_rating_thumbs_down : R.id.item_rb_guest_rating_thumbs_up);
        holder.rgRate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only 0 or 1 is ever written.
                guest.setRate(checkedId == R.id.item_rb_guest_rating_thumbs_down ? 0 : 1);
            }
        });

        // This works because fields and guests share the same order.
        EditText etDescription = etDescriptions.get(i);
        // A view can have only one parent, and addView throws if it is still attached. The field
        // may still sit in the row that showed this guest before.
        if (etDescription.getParent() != null) {
            ((ViewGroup) etDescription.getParent()).removeView(etDescription);
        }
        // Removes the field of whichever guest this row showed before.
        holder.descriptionHolder.removeAllViews();
        // Full width, height set by the text.
        holder.descriptionHolder.addView(etDescription, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int getItemCount() {
        return guests.size();
    }

    /**
     * Returns the adapter's own list, not a copy, in guest order.
     */
    public List<EditText> getEtDescriptions() {
        return etDescriptions;
    }
}
