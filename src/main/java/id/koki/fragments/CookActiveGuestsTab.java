/*
 * Shows the accepted guests of a cook's active meal, the number of portions left and a button that
 * removes a portion. The list comes from the hosting CookActive activity through setupData, which
 * can also be called again with a new response. Tapping a guest fetches that guest's full request
 * with APIManagerV2 and opens GuestInfo with the details as extras. Removing a portion asks for
 * confirmation, calls APIManager and on success writes the new count back into the stored
 * response, which later checks read. Every network callback acts only while isInForeground is
 * true.
 */
package id.koki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import id.koki.R;
import id.koki.activities.Chat;
import id.koki.activities.CookActive;
import id.koki.activities.GuestInfo;
import id.koki.adapters.RecyclerViewMealRequestsAdapter;
import id.koki.api.APIManager;
import id.koki.api.APIManagerV2;
import id.koki.helper.Constants;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.MealListItem;
import id.koki.models.PortionRemovedResponse;
import id.koki.models.RequestsItemV2;
import id.koki.models.RequestsResponseV2;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.MyLinearLayoutManager;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookActiveGuestsTab extends BaseFragment implements View.OnClickListener, Constants {

    private View rootView;
    private TextView tvMealsLeft;
    private LinearLayout btnRemovePortion;

    /**
     * Latest response passed to setupData; removePortion reads its serving count and the portion
     * callback writes that count back.
     */
    private RequestsResponseV2 requestsResponse;
    /**
     * Guests of that response; adapter positions index into this list.
     */
    private List<RequestsItemV2> requests;

    private RecyclerViewMealRequestsAdapter rvRequestsAdapter;

    /**
     * Set by the success callback of fetchSingleMeal and read by openChat; it stays null if the
     * server returns no body.
     */
    private MealListItem singleMeal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cook_active_guests, container, false);

        initializeViews();
        // Fills the list at once from what the activity already holds; a null response leaves the
        // list invisible.
        setupData(((CookActive) getActivity()).getRequests());

        return rootView;
    }

    private void initializeViews() {
        btnRemovePortion = (LinearLayout) rootView.findViewById(R.id.btn_cook_active_remove_portion);
        btnRemovePortion.setOnClickListener(this);

        tvMealsLeft = (TextView) rootView.findViewById(R.id.tv_cook_active_meals_left);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cook_active_guests);
        // Stays invisible until setupData receives a non-null response.
        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    public void setupData(RequestsResponseV2 requestsResponse) {
        // recyclerView is null until onCreateView has run, so an earlier call is ignored;
        // onCreateView then loads the activity's data itself.
        if (requestsResponse != null && recyclerView != null) {
            this.requestsResponse = requestsResponse;
            requests = requestsResponse.getGuests();

            // The last argument is true here and false in CookActiveRequestsTab, which builds the
            // same adapter from the same response.
            rvRequestsAdapter = new RecyclerViewMealRequestsAdapter(getActivity(), requests, requestsResponse, true);
            recyclerView.setAdapter(rvRequestsAdapter);
            // Each call sets a new adapter and listener, so clicks always index the current
            // requests list.
            rvRequestsAdapter.setOnItemClickListener(onItemClickListener());
            rvRequestsAdapter.notifyDataSetChanged();

            if (recyclerView.getVisibility() == View.INVISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }

            // The label shows the count followed by the meals_left string, for example 3 followed
            // by that text.
            tvMealsLeft.setText(requestsResponse.getAvailableNumberOfServings() + " " + getString(R.string.meals_left));

            // There are three states. At 0 the button is disabled and greyed. At 1 it is greyed
            // but still clickable, and removePortion then explains that one portion must remain.
            // At 2 or more it has the active colour and icon.
            if (requestsResponse.getAvailableNumberOfServings() <= 1) {
                if (requestsResponse.getAvailableNumberOfServings() == 0) {
                    btnRemovePortion.setEnabled(false);
                }
                ((TextView) rootView.findViewById(R.id.tv_remove_portion_title)).setTextColor(getResources().getColor(R.color.light_text_color));
                ((ImageView) rootView.findViewById(R.id.iv_remove_portion_trash)).setImageResource(R.drawable.remove_a_meal_inactive);
            } else {
                ((TextView) rootView.findViewById(R.id.tv_remove_portion_title)).setTextColor(getResources().getColor(R.color.appetit_logo));
                ((ImageView) rootView.findViewById(R.id.iv_remove_portion_trash)).setImageResource(R.drawable.remove_a_meal);
            }
        }
    }

    private RecyclerViewMealRequestsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMealRequestsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the guest id is taken from the list item; the full request is fetched again
                // before GuestInfo opens.
                fetchSingleRequest(requests.get(position).getUser().getId());
            }
        };
    }

    private void fetchSingleRequest(String guestId) {
        // Both callbacks below close the progress indicator, and do anything at all, only while
        // isInForeground is true.
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).getSingleRequest(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                guestId, new Callback<RequestsItemV2>() {
                    @Override
                    public void success(RequestsItemV2 requestsItemV2, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            // A null body closes the progress indicator and opens nothing.
                            if (requestsItemV2 != null) {
                                openUserDetails(requestsItemV2);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    private void openUserDetails(RequestsItemV2 request) {
        Intent intent = new Intent(getActivity(), GuestInfo.class);

        // Photos go out as numbered extras plus a count, and only when there is at least one.
        // Three photos, for example, give guestImgUrl0 to guestImgUrl2 and a guestImgNumber of 3.
        if (request.getUser().getProfilePhotos() != null && request.getUser().getProfilePhotos().size() > 0) {
            for (int i = 0; i < request.getUser().getProfilePhotos().size(); i++) {
                intent.putExtra("guestImgUrl" + i, request.getUser().getProfilePhotos().get(i).getOriginal());
            }
            intent.putExtra("guestImgNumber", request.getUser().getProfilePhotos().size());
        }

        if (request.getUser().getFbUid() != null) {
            intent.putExtra("fbUid", request.getUser().getFbUid());
        }
        // The thumb counts become strings through concatenation with an empty string; the other
        // values keep their own types.
        intent.putExtra("name", request.getUser().getFirstName() + " " + request.getUser().getLastName())
                .putExtra("portions", request.getNumberOfPortions())
                .putExtra("thumbsUp", "" + request.getUser().getThumbsUp())
                .putExtra("thumbsDown", "" + request.getUser().getThumbsDown())
                .putExtra("orderId", request.getId())
                .putExtra("userId", request.getUser().getId())
                .putExtra("cookWillRespondUntil", request.getCookCanRespondUntil());
        // Set here only; the openUserDetails method of CookActiveRequestsTab does not add it.
        intent.putExtra("isGuest", true);
        // The whole request is also passed in serialized form under key_object.
        intent.putExtra("key_object", Helper.serializeObject(request));

        NavigationManager.startActivity(activity, intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_cook_active_remove_portion:
                removePortion();
                break;

            default:
                break;
        }
    }

    /**
     * Shows progress, loads one meal by id, keeps it in singleMeal and opens the chat for it.
     */
    private void fetchSingleMeal(String mealId) {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"), mealId, new Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem mealListItem, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            singleMeal = mealListItem;
                            openChat();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    private void openChat() {
        // A null meal, which comes from an empty response, shows a 500 ms please-wait snackbar
        // instead.
        if (singleMeal != null) {
            NavigationManager.startActivity(activity, Chat.newInstance(getActivity(), singleMeal));
        } else {
            SnackbarManager.show(Snackbar.with(activity).type(SnackbarType.MULTI_LINE).duration(500).text(getString(R.string.please_wait_load)), getActivity());
        }
    }

    /**
     * Remove portion
     */
    private void removePortion() {
        // With fewer than two servings left, removing one would leave none, so only an info popup
        // is shown and no request is sent.
        if (requestsResponse.getAvailableNumberOfServings() < 2) {
            AppetitPopupDialog dialog = new AppetitPopupDialog(getActivity());
            dialog.setTitle(getString(R.string.info));
            dialog.setDescription(getString(R.string.at_least_one_active_portion));
            dialog.show();
        } else {
            final AppetitPopupDialog dialog = new AppetitPopupDialog(getActivity());
            dialog.setPositiveNegativeButtons(true);
            dialog.setDescription(getString(R.string.are_you_sure_remove_portion));
            dialog.setPositiveButtonText(getString(R.string.yes));
            dialog.setNegativeButtonText(getString(R.string.no));
            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation closes before the progress shows; the meal id is read from
                    // the CookActive host at click time.
                    dialog.dismiss();
                    ProgressManager.getDefault().show(activity);
                    APIManager.getAPIService(getActivity()).removePortion(Prefs.read(getActivity(), "userAccessToken"),
                            Prefs.read(getActivity(), "userId"),
                            ((CookActive) getActivity()).getMealId(), callbackPortionRemoved);
                }
            });
            dialog.show();
        }
    }

    /**
     * One callback instance serves every removal; it reads the current activity and
     * requestsResponse at the time it runs.
     */
    private Callback<PortionRemovedResponse> callbackPortionRemoved = new Callback<PortionRemovedResponse>() {
        @Override
        public void success(PortionRemovedResponse portionRemovedResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                if (portionRemovedResponse != null) {
                    // A value of -1 leaves the meals-left label and the count that removePortion
                    // checks unchanged. The confirmation popup is shown either way.
                    if (portionRemovedResponse.getPortionsLeft() != -1) {
                        requestsResponse.setAvailableNumberOfServings(portionRemovedResponse.getPortionsLeft());
                        tvMealsLeft.setText(portionRemovedResponse.getPortionsLeft() + " " + getActivity().getString(R.string.meals_left));
                    }
                }

                final AppetitPopupDialog dialog = new AppetitPopupDialog(getActivity());
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(getString(R.string.portion_deleted));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // On failure the APIManager error popup is shown first, and then the progress
                // indicator is closed.
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
            }
        }
    };
}
