/*
 * Shows the pending requests for a cook's active meal, or an empty-state holder when there are
 * none. setupData fills the shared requests adapter from a response held by the CookActive host.
 * It also starts a background thread that redraws the list every second so the response countdowns
 * move; onDestroyView and each new setupData call stop the previous thread. Tapping a request
 * fetches it again with APIManagerV2 and opens GuestInfo only while the cook still has time to
 * respond; otherwise a popup says the time has expired.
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
import id.koki.activities.CookActive;
import id.koki.activities.GuestInfo;
import id.koki.adapters.RecyclerViewMealRequestsAdapter;
import id.koki.api.APIManagerV2;
import id.koki.helper.Constants;
import id.koki.helper.Helper;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.RequestsItemV2;
import id.koki.models.RequestsResponseV2;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.MyLinearLayoutManager;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookActiveRequestsTab extends BaseFragment implements Constants {

    private View rootView;
    private LinearLayout noContentHolder;

    private List<RequestsItemV2> requests;
    private RecyclerViewMealRequestsAdapter rvRequestsAdapter;
    // The countdown refresh of the list on screen, ended when it is replaced or the view goes.
    private Thread refreshThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cook_active_requests, container, false);

        initializeViews();
        setupData(((CookActive) getActivity()).getRequests());
        return rootView;
    }

    private void initializeViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cook_active_requests);
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);

        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    public void setupData(RequestsResponseV2 requestsResponse) {
        // The list branch needs a non-null response with at least one request and an existing
        // view. An empty response shows the holder, and a call made before onCreateView does
        // nothing.
        if (requestsResponse != null && requestsResponse.getRequests().size() > 0 && recyclerView != null) {
            requests = requestsResponse.getRequests();

            // The last argument is false here and true in CookActiveGuestsTab.
            rvRequestsAdapter = new RecyclerViewMealRequestsAdapter(getActivity(), requests, requestsResponse, false);
            recyclerView.setAdapter(rvRequestsAdapter);
            recyclerView.setItemAnimator(null);
            rvRequestsAdapter.setOnItemClickListener(onItemClickListener());
            rvRequestsAdapter.notifyDataSetChanged();
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            // Refreshes the list every second so the response countdowns stay current
            if (refreshThread != null) {
                // Stopping the old thread first keeps at most one refresher per fragment.
                refreshThread.interrupt();
            }
            refreshThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // An interrupt during the sleep throws InterruptedException, which the
                        // outer catch takes as the end of the thread; an interrupt during the post
                        // sets the flag that this loop checks.
                        while (!isInterrupted()) {
                            Thread.sleep(1000);
                            try {
                                // notifyDataSetChanged has to run on the UI thread, so the call is
                                // posted to the activity. The catch swallows any failure of the
                                // post, such as getActivity() returning null after the fragment
                                // detaches, and the loop goes on until it is interrupted.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Redraws the whole list; the item animator was set to
                                        // null above, so rows update without animation.
                                        rvRequestsAdapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (Throwable e) {

                            }
                        }
                    } catch (InterruptedException e) {

                    }
                }
            };
            refreshThread.start();
        } else if (recyclerView != null) {
            // With no requests, or no response at all, the holder is shown and the list is removed
            // from the layout.
            noContentHolder.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // onCreateView's setupData starts a new one when the view is made again.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
        super.onDestroyView();
    }

    private void fetchSingleRequest(String guestId) {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).getSingleRequest(Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                guestId, new Callback<RequestsItemV2>() {
                    @Override
                    public void success(RequestsItemV2 requestsItemV2, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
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

    /**
     * Open guest info
     */
    private void openUserDetails(RequestsItemV2 request) {
        Intent intent = new Intent(getActivity(), GuestInfo.class);

        // Uses the countdown from the request just fetched, not the one shown in the list, so a
        // request that expired since the last redraw gets the expired popup.
        if (request.getCookCanRespondInSeconds() > 0) {
            // Photos become numbered extras starting at guestImgUrl0, plus guestImgNumber, and
            // only when there is at least one photo.
            if (request.getUser().getProfilePhotos() != null && request.getUser().getProfilePhotos().size() > 0) {
                for (int i = 0; i < request.getUser().getProfilePhotos().size(); i++) {
                    intent.putExtra("guestImgUrl" + i, request.getUser().getProfilePhotos().get(i).getOriginal());
                }
                intent.putExtra("guestImgNumber", request.getUser().getProfilePhotos().size());
            }

            if (request.getUser().getFbUid() != null) {
                intent.putExtra("fbUid", request.getUser().getFbUid());
            }
            intent.putExtra("name", request.getUser().getFirstName() + " " + request.getUser().getLastName())
                    .putExtra("portions", request.getNumberOfPortions())
                    .putExtra("thumbsUp", "" + request.getUser().getThumbsUp())
                    .putExtra("thumbsDown", "" + request.getUser().getThumbsDown())
                    .putExtra("orderId", request.getId())
                    .putExtra("userId", request.getUser().getId())
                    .putExtra("cookWillRespondUntil", request.getCookCanRespondUntil());
            // Unlike CookActiveGuestsTab, this method adds no isGuest extra.
            intent.putExtra("key_object", Helper.serializeObject(request));

            NavigationManager.startActivity(activity, intent);
        } else {
            AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            dialog.setTitle(getString(R.string.info));
            dialog.setDescription(getString(R.string.accept_time_expired));
            dialog.show();
        }
    }

    private RecyclerViewMealRequestsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMealRequestsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the requests list set by the latest setupData call; only
                // the guest id is used, and the request is fetched again.
                fetchSingleRequest(requests.get(position).getUser().getId());
            }
        };
    }
}
