/*
 * Shows the user's bookings, one row per booking with meal title, price, start time, photo, diets
 * or description, rating and a status icon. The list is held from the constructor and read on each
 * bind. The time text depends on the build flavor: the koki flavor uses DateTimeHelper's relative
 * date, and other flavors build "HH:mmh - month day (day name)" from the raw start string. Row
 * clicks report the position to an optional listener.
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

import id.koki.BuildConfig;
import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.DateTimeHelper;
import id.koki.helper.Helper;
import id.koki.models.DietListItem;
import id.koki.models.MyBookingsListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecyclerViewMyBookingsAdapter extends RecyclerView.Adapter<RecyclerViewMyBookingsAdapter.MyBookingsViewHolder> implements Constants {

    private List<MyBookingsListItem> myBookings;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class MyBookingsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvDiets;
        private TextView tvRating;
        private TextView tvTime;
        private TextView tvPrice;
        private ImageView imgMeal;
        private ImageView imgMealStatus;
        private RelativeLayout imgMealHolder;

        public MyBookingsViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_name);
            tvDiets = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_diet);
            tvRating = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_rating);
            tvTime = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_time);
            tvPrice = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_price);
            imgMeal = (ImageView) itemView.findViewById(R.id.item_iv_my_bookings_meal_image);
            imgMealStatus = (ImageView) itemView.findViewById(R.id.item_iv_my_bookings_meal_status);
            imgMealHolder = (RelativeLayout) itemView.findViewById(R.id.item_my_bookings_meal_image_holder);
        }

    }

    public RecyclerViewMyBookingsAdapter(Context context, List<MyBookingsListItem> myBookings) {
        this.myBookings = myBookings;
        this.context = context;
    }

    @Override
    public MyBookingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_bookings_row, viewGroup, false);
        MyBookingsViewHolder myBookingsViewHolder = new MyBookingsViewHolder(view);

        // The holder and the image both get the 16:9 shape with a margin of 10 once, when the row
        // is created.
        Helper.setRatio16By9WithMargin(context, myBookingsViewHolder.imgMealHolder, 10);
        Helper.setRatio16By9WithMargin(context, myBookingsViewHolder.imgMeal, 10);
        return myBookingsViewHolder;
    }

    @Override
    public void onBindViewHolder(MyBookingsViewHolder myBookingsViewHolder, int i) {
        final MyBookingsListItem booking = myBookings.get(i);
        myBookingsViewHolder.tvName.setText(booking.getMeal().getTitle());
        myBookingsViewHolder.tvPrice.setText(Helper.getPriceFormatted(booking.getMeal().getPrice()));

        // FLAVOR_KOKI comes from the implemented Constants interface; BuildConfig.FLAVOR is fixed
        // at build time, so only one branch runs in a given build.
        if (BuildConfig.FLAVOR.equals(FLAVOR_KOKI)) {
            myBookingsViewHolder.tvTime.setText(DateTimeHelper.getRelativeDateAndDaynameFormatted(context, booking.getMeal().getDateTimeStart()));
        } else {

            // Characters 11 to 16 of the start string are the HH:mm part of the "yyyy-MM-dd
            // HH:mm:ss" pattern used below.
            String time = booking.getMeal().getDateTimeStart().substring(11, 16) + "h";

            // EEE - day name
            // MM - month
            // dd - day number

            String EatingDateInputPattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat inFormat = new SimpleDateFormat(EatingDateInputPattern);
            Date date = null;
            try {
                date = inFormat.parse(booking.getMeal().getDateTimeStart());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // EEE gives the short day name in the device's default locale.
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE");
            String dayName = dayNameFormat.format(date);


            // Day and month are cut from fixed offsets (8 to 10 and 5 to 7); parseInt drops a
            // leading zero, so "05" becomes 5.
            int day = Integer.parseInt(booking.getMeal().getDateTimeStart().substring(8, 10));
            int month = Integer.parseInt(booking.getMeal().getDateTimeStart().substring(5, 7));

            // The month name comes from Helper.getMonthName with the 1-based month number.
            String monthName = Helper.getMonthName(month);


            myBookingsViewHolder.tvTime.setText(time + " - " + monthName + " " + day + " (" + dayName + ")");
        }

        // A non-empty photo list is read at index 0. Without photos the grey background is shown.
        if (booking.getMeal().getPhotos() != null && !booking.getMeal().getPhotos().isEmpty()) {
            ContentManager.loadImage(context,
                    booking.getMeal().getPhotos().get(0).getOriginal(),
                    myBookingsViewHolder.imgMeal);
        } else {
            myBookingsViewHolder.imgMeal.setImageResource(R.drawable.grey_bg);
        }

        StringBuilder dietDescription = new StringBuilder();

        if (booking.getMeal().getDiets() != null) {
            List<DietListItem> diets = booking.getMeal().getDiets();
            // Names are joined with " • " between them and none after the last, so Vegan and Halal
            // give "Vegan • Halal"; unlike the main meal list they are not upper-cased.
            for (int z = 0; z < diets.size(); z++) {
                dietDescription.append(diets.get(z).getName());
                if (z < diets.size() - 1)
                    dietDescription.append(" \u2022 ");
            }

            // An empty list, or only blank names, falls back to the meal description.
            if (dietDescription.toString().trim().equals("")) {
                myBookingsViewHolder.tvDiets.setText(booking.getMeal().getDescription());
            } else {
                myBookingsViewHolder.tvDiets.setText(dietDescription.toString());
            }
        } else {
            myBookingsViewHolder.tvDiets.setText(booking.getMeal().getDescription());
        }

        // The status must not be null, since equals is called on it below.
        String status = booking.getStatus();

        // Pending cook approval shows the history icon. Otherwise an inactive event or market meal
        // shows the eat-out icon, and an active paid booking shows the approved icon. Other
        // combinations show no icon, so a reused row's earlier icon is cleared first.
        myBookingsViewHolder.imgMealStatus.setImageDrawable(null);
        if (status.equals("pending_cook_approval")) {
            myBookingsViewHolder.imgMealStatus.setImageResource(R.drawable.meal_status_history);
        } else {
            if (booking.getMeal().getIsActive() == 0) {
                if (booking.getMeal().getType().equals("event") || booking.getMeal().getType().equals("market")) {
                    myBookingsViewHolder.imgMealStatus.setImageResource(R.drawable.meal_status_eat_out);
                }
            } else {
                if (status.equals("paid")) {
                    myBookingsViewHolder.imgMealStatus.setImageResource(R.drawable.meal_status_approved);
                }
            }
        }

        if (booking.getMeal().getIsActive() == 0) {
            if (booking.getMeal().getType().equals("event") || booking.getMeal().getType().equals("market")) {
                myBookingsViewHolder.imgMealStatus.setImageResource(R.drawable.meal_status_eat_out);
            }
        }

        // One decimal place in the default locale, so 3.96 shows "4.0".
        myBookingsViewHolder.tvRating.setText(String.format("%.1f", booking.getMeal().getAverageMealRate()));

        // The click listener captures the position at bind time.
        myBookingsViewHolder.itemView.setOnClickListener(onClickListener(i));
    }

    @Override
    public int getItemCount() {
        return myBookings.size();
    }

    private View.OnClickListener onClickListener(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, i);
                }
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
