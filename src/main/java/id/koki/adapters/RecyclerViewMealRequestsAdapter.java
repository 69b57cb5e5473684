/*
 * Lists incoming meal requests for a cook, one row per request, with the requester's name, thumbs
 * counts, portions, photo, mutual-friend line and a response countdown. The countdown is measured
 * from the moment the adapter is built, stored in secondDate, and each bind recomputes it against
 * the current time. The shared response decides, for every row, whether the eat-out block replaces
 * the take-out block. Clicks are forwarded with the bound position to an optional listener set
 * through setOnItemClickListener.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.Prefs;
import id.koki.models.RequestsItemV2;
import id.koki.models.RequestsResponseV2;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class RecyclerViewMealRequestsAdapter extends RecyclerView.Adapter<RecyclerViewMealRequestsAdapter.MealRequestsViewHolder> implements Constants {

    private List<RequestsItemV2> requests;
    private Context context;
    private OnItemClickListener onItemClickListener;
    /**
     * Reference instant for every request's deadline; each deadline is this time plus the
     * request's cookCanRespondInSeconds.
     */
    private DateTime secondDate;
    private RequestsResponseV2 response;
    /**
     * When true the countdown text is hidden on every row.
     */
    private boolean guests = false;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public  class MealRequestsViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvMutual;
        public TextView tvTime;
        public TextView tvThumbsUp;
        public TextView tvThumbsDown;
        public TextView tvAmountEatOut;
        public TextView tvAmountTakeOut;
        public ImageView ivImage;
        public RelativeLayout eatOutHolder;
        public RelativeLayout takeOutHolder;

        public MealRequestsViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_name);
            tvMutual = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_mutual);
            tvTime = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_respond_until);
            tvThumbsUp = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_thumbs_up);
            tvThumbsDown = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_thumbs_down);
            tvAmountEatOut = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_amount_eat_out);
            tvAmountTakeOut = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_amount_take_out);
            ivImage = (ImageView) itemView.findViewById(R.id.item_iv_cook_active_request_image);
            eatOutHolder = (RelativeLayout) itemView.findViewById(R.id.item_eat_out_holder);
            takeOutHolder = (RelativeLayout) itemView.findViewById(R.id.item_take_out_holder);
        }

    }

    public RecyclerViewMealRequestsAdapter(Context context, List<RequestsItemV2> requests, RequestsResponseV2 response, boolean guests) {
        this.context = context;
        this.requests = requests;
        this.guests = guests;
        this.response = response;
        // Taken once here, so the countdown does not restart when rows are rebound; only a new
        // adapter resets it.
        secondDate = DateTime.now();
    }

    @Override
    public MealRequestsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cook_active_request_row, viewGroup, false);
        return new MealRequestsViewHolder(view);

    }

    @Override
    public void onBindViewHolder(MealRequestsViewHolder mealRequestsViewHolder, int i) {

        // For event and market responses only the eat-out amount is visible; for other types the
        // visibility from the layout is left as it is.
        if(response.getType().equals("event") || response.getType().equals("market")) {
            mealRequestsViewHolder.eatOutHolder.setVisibility(View.VISIBLE);
            mealRequestsViewHolder.takeOutHolder.setVisibility(View.GONE);
        }

        // Example: with the adapter built 30 seconds ago and 300 seconds to respond, the period is
        // 4 minutes 30 seconds, shown as "4:30".
        Period remain = new Period(DateTime.now(), secondDate.plusSeconds(requests.get(i).getCookCanRespondInSeconds()));

        // The hours are shown as minutes, so 1 hour 5 minutes gives "65:00".
        int minutes = remain.getHours() * 60 + remain.getMinutes();
        int seconds = remain.getSeconds();

        // After the deadline the period is negative, so both parts are clamped and the text reads
        // "0:00".
        if(minutes < 0) minutes = 0;
        if(seconds < 0) seconds = 0;

        mealRequestsViewHolder.tvName.setText(requests.get(i).getUser().getFirstName() + " " + requests.get(i).getUser().getLastName());
        // %02d pads the seconds to two digits, so 7 seconds shows as ":07".
        mealRequestsViewHolder.tvTime.setText(String.format("%d:%02d", minutes, seconds));
        mealRequestsViewHolder.tvThumbsUp.setText(""+requests.get(i).getUser().getThumbsUp());
        mealRequestsViewHolder.tvThumbsDown.setText(""+requests.get(i).getUser().getThumbsDown());
        mealRequestsViewHolder.tvAmountEatOut.setText(""+requests.get(i).getNumberOfPortions());
        mealRequestsViewHolder.tvAmountTakeOut.setText(""+requests.get(i).getNumberOfPortions());


        // A non-empty photo list is read at index 0.
        if( requests.get(i).getUser().getProfilePhotos() != null && !requests.get(i).getUser().getProfilePhotos().isEmpty() && requests.get(i).getUser().getProfilePhotos().get(0) != null) {
            ContentManager.loadImage(context,
                    requests.get(i).getUser().getProfilePhotos().get(0).getOriginal(),
                    mealRequestsViewHolder.ivImage);
        } else {
            mealRequestsViewHolder.ivImage.setImageResource(R.drawable.avatar_placeholder);
        }

        if(guests) {
            mealRequestsViewHolder.tvTime.setVisibility(View.GONE);
        }

        int mutualFriends = 0;
        int mutualInterests = 0;

        // A value of -1 from the model is treated as zero, so the line reads "0 ..." rather than
        // "-1 ...".
        if(requests.get(i).getUser().getNumberOfMutualFriends() != -1) {
            mutualFriends = requests.get(i).getUser().getNumberOfMutualFriends();
        }

        if(requests.get(i).getUser().getNumberOfMutualInterests() != -1) {
            mutualInterests = requests.get(i).getUser().getNumberOfMutualInterests();
        }

        // Prefs.read is compared as a string; the mutual line is hidden when the stored value is
        // "false" or the requester has no Facebook uid.
        if (Prefs.read(context, "userFb").equals("false") || requests.get(i).getUser().getFbUid() == null) {

            mealRequestsViewHolder.tvMutual.setVisibility(View.GONE);

        } else {

            // Produces "<friends> <mutual friends text> • <interests> <mutual interests text>"
            // from the two string resources.
            mealRequestsViewHolder.tvMutual.setText(
                    mutualFriends + " " + context.getString(R.string.mutual_friends) +
                            " \u2022 " + mutualInterests + " " + context.getString(R.string.mutual_interests)
            );

        }

        // The listener captures the position at bind time and is replaced on each rebind.
        mealRequestsViewHolder.itemView.setOnClickListener(onClickListener(i));

    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    private View.OnClickListener onClickListener(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a listener is set are ignored.
                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(v,i);
                }
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
