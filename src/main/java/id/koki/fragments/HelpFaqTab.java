/*
 * Shows a list of FAQ items from the help API, first from a cached copy if one exists and then
 * from a fresh request. The cached HelpResponse under key cacheFaqResponse is drawn at once, and
 * fetchHelp always runs. Its callback replaces the cache and redraws, or shows the no-content
 * holder on a null body or a failure. initView renders apiResponse through setFaqTextContent and
 * closes the default progress dialog.
 */
package id.koki.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.adapters.RecyclerViewFaqAdapter;
import id.koki.api.APIManager;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.HelpResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpFaqTab extends BaseFragment {

    private View rootView;
    private HelpResponse apiResponse;
    private RecyclerView recyclerView;
    private RecyclerViewFaqAdapter recyclerViewFaqAdapter;
    private LinearLayout noContentHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_faq, container, false);

        // Views are found before the cache check because initView, which runs for a cached
        // response, fills recyclerView.
        initializeViews();

        // The anonymous TypeToken subclass keeps the generic type so the cache is read back as a
        // HelpResponse; a null result skips the early draw.
        apiResponse = Prefs.readCache(getActivity(), "cacheFaqResponse", new TypeToken<HelpResponse>() {
        });
        if (apiResponse != null) {
            initView();
        }

        // Runs even when the cache was drawn, so the list is refreshed each time the view is
        // created.
        fetchHelp();

        return rootView;
    }


    private void fetchHelp() {
        APIManager.getAPIService(getActivity()).getHelp(Prefs.read(getActivity(), "userAccessToken"), Prefs.read(getActivity(), "userId"), callback);

    }

    private Callback<HelpResponse> callback = new Callback<HelpResponse>() {
        @Override
        public void success(HelpResponse helpResponse, Response response) {
            // Callbacks can arrive after the fragment has left the foreground; this check keeps
            // them from touching views then.
            if (HelpFaqTab.this.isInForeground()) {
                if (helpResponse != null) {
                    apiResponse = helpResponse;
                    // Stored before drawing, so the next onCreateView starts from this answer.
                    Prefs.storeCache(getActivity(), helpResponse, "cacheFaqResponse");
                    initView();
                } else {
                    noContentHolder.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (HelpFaqTab.this.isInForeground()) {
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
                // Hides the list even when a cached list was already showing.
                recyclerView.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        setFaqTextContent(apiResponse);
        ProgressManager.getDefault().close(activity);
    }

    public void initializeViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The vertical layout manager is set once per view; setFaqTextContent only sets or swaps
        // adapters.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
    }

    public void setFaqTextContent(HelpResponse apiResponse) {
        // The apiResponse argument must hold a help item. A later call (the server's answer after
        // the cached one) swaps in an adapter on its list, reusing the rows already made.
        if (recyclerViewFaqAdapter == null) {
            recyclerViewFaqAdapter = new RecyclerViewFaqAdapter(getActivity(), apiResponse.getHelpResponseItem().getFaqItemList());
            recyclerView.setAdapter(recyclerViewFaqAdapter);
        } else {
            recyclerViewFaqAdapter = new RecyclerViewFaqAdapter(getActivity(), apiResponse.getHelpResponseItem().getFaqItemList());
            recyclerView.swapAdapter(recyclerViewFaqAdapter, false);
        }
    }

}
