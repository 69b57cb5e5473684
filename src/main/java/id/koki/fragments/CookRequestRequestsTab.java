/*
 * Inflates a list and an empty-state holder, then asks APIManager's cookRequests endpoint for
 * every cook application, using the stored access token and user id. The callback picks this tab's
 * list through getTabCookRequests and hands it to setupData, which either binds an adapter or
 * shows the holder. A tapped row becomes a CookRequestDetails intent, with the applicant, the
 * optional meal and isInReview packed as extras. CookRequestInReviewTab overrides only the two
 * protected hooks, so the fetch, binding and intent building are shared.
 */
package id.koki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import id.koki.R;
import id.koki.activities.CookRequestDetails;
import id.koki.adapters.RecyclerViewCookRequestsAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.models.CookRequestsActiveResponse;
import id.koki.models.DietListItem;
import id.koki.models.MealListItem;
import id.koki.models.UserResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Staff tab of new cook applications. CookRequest keeps its data to itself and rebuilds the tabs
 * on every response, so each tab loads the list itself when its view is made. A tap opens
 * CookRequestDetails, where a request is taken over for review.
 */
public class CookRequestRequestsTab extends BaseFragment {

    private LinearLayout noContentHolder;
    /**
     * Holds the list last bound to the adapter, so the click listener reads the same items the
     * rows show.
     */
    private List<CookRequestsActiveResponse.CookRequests.CookRequestItem> cookRequests;

    public CookRequestRequestsTab() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cook_request_tab, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cook_request);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);

        // Runs on every view creation, so a tab whose view was destroyed reloads the list when it
        // comes back.
        fetchCookRequests();
        return rootView;
    }

    /**
     * The list this tab shows; the in-review tab takes the other one.
     */
    protected List<CookRequestsActiveResponse.CookRequests.CookRequestItem> getTabCookRequests(CookRequestsActiveResponse.CookRequests allCookRequests) {
        return allCookRequests.getCookRequests();
    }

    /**
     * Passed to CookRequestDetails as "isInReview", which picks its buttons.
     */
    protected boolean isInReview() {
        return false;
    }

    private void fetchCookRequests() {
        APIManager.getAPIService(getActivity()).cookRequests(
                Prefs.read(getActivity(), "userAccessToken"),
                Prefs.read(getActivity(), "userId"),
                new Callback<CookRequestsActiveResponse>() {
                    @Override
                    public void success(CookRequestsActiveResponse cookRequestsActiveResponse, Response response) {
                        // The reply can arrive after the fragment has left the screen or been
                        // detached; getActivity would then be null when the adapter is built.
                        if (isInForeground() && getActivity() != null) {
                            if (cookRequestsActiveResponse != null && cookRequestsActiveResponse.getAllCookRequests() != null) {
                                setupData(getTabCookRequests(cookRequestsActiveResponse.getAllCookRequests()));
                            } else {
                                // A null body or a missing set of lists falls through to the empty
                                // state, the same as a failure.
                                setupData(null);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The host shows nothing on failure either; the tab just stays empty.
                        if (isInForeground() && getActivity() != null) {
                            setupData(null);
                        }
                    }
                });
    }

    private void setupData(List<CookRequestsActiveResponse.CookRequests.CookRequestItem> tabCookRequests) {
        // Null and empty are treated alike. In that case the field and any earlier adapter keep
        // their old values, but the list is hidden behind the holder.
        if (tabCookRequests != null && tabCookRequests.size() > 0) {
            cookRequests = tabCookRequests;
            // A new adapter is built for each reply rather than updating the old one.
            RecyclerViewCookRequestsAdapter adapter = new RecyclerViewCookRequestsAdapter(getActivity(), cookRequests);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new RecyclerViewCookRequestsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes the same list that was handed to the adapter.
                    openCookRequestDetails(cookRequests.get(position));
                }
            });
            recyclerView.setVisibility(View.VISIBLE);
            noContentHolder.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * CookRequestDetails is built only from extras. "key_object" must hold the applicant under
     * "user" (it reads it as a RequestsItem for the gallery), so the whole item is passed.
     */
    private void openCookRequestDetails(CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequest) {
        // The user is read without a null check, so every item must carry one; only the meal may
        // be absent.
        UserResponse user = cookRequest.getUser();
        MealListItem meal = cookRequest.getMeal();

        Intent intent = new Intent(getActivity(), CookRequestDetails.class)
                .putExtra("key_object", Helper.serializeObject(cookRequest))
                .putExtra("isInReview", isInReview())
                .putExtra("userId", user.getId())
                .putExtra("userName", user.getFirstName() + " " + user.getLastName())
                .putExtra("userAddress", user.getAddress())
                .putExtra("userCity", user.getCity())
                .putExtra("userAddressNote", user.getAddressNote())
                .putExtra("userDescription", user.getCookDescription())
                .putExtra("userPhone", user.getPhone())
                .putExtra("userLatitude", user.getLatitude())
                .putExtra("userLongitude", user.getLongitude())
                .putExtra("userVerificationTime", cookRequest.getVerificationTime());

        // Only the first profile photo's original URL is sent. With no photos the extra is left
        // out.
        if (user.getProfilePhotos() != null && user.getProfilePhotos().size() > 0) {
            intent.putExtra("mealOwnerImg", user.getProfilePhotos().get(0).getOriginal());
        }

        if (meal != null) {
            intent.putExtra("mealId", meal.getId())
                    .putExtra("mealName", meal.getTitle())
                    .putExtra("mealDescription", meal.getDescription());

            // Diet names are joined with " • ", as in the booking list.
            StringBuilder mealDiets = new StringBuilder();
            if (meal.getDiets() != null) {
                List<DietListItem> diets = meal.getDiets();
                // With diets A, B and C the result is "A • B • C": the separator is skipped after
                // the last name. Null or empty diets still put an empty string.
                for (int i = 0; i < diets.size(); i++) {
                    mealDiets.append(diets.get(i).getName());
                    if (i < diets.size() - 1)
                        mealDiets.append(" \u2022 ");
                }
            }
            intent.putExtra("mealDiets", mealDiets.toString());

            if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                // The photos become numbered extras plus a count. For 3 photos that is mealImgUrl0
                // to mealImgUrl2 and mealImgNumber 3. With none, neither the URLs nor the count
                // are put.
                for (int i = 0; i < meal.getPhotos().size(); i++) {
                    intent.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());
                }
                intent.putExtra("mealImgNumber", meal.getPhotos().size());
            }
        }

        // Started through NavigationManager, using the activity field rather than getActivity.
        NavigationManager.startActivity(activity, intent);
    }
}
