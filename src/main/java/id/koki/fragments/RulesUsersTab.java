/*
 * Shows the guest rules from an appetitRules response as HTML text with tappable links, while a
 * progress dialog covers the load. onCreateView renders any copy cached under "cacheRulesUsersTab"
 * and then requests a fresh one. A successful reply is cached and rendered through initView; a
 * failed one shows the no-content holder. Each outcome closes the progress dialog. apiResponse
 * holds whichever response was rendered last.
 */
package id.koki.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import id.koki.R;
import id.koki.api.APIManager;
import id.koki.helper.Animations;
import id.koki.helper.Constants;
import id.koki.helper.Prefs;
import id.koki.helper.ProgressManager;
import id.koki.models.AppetitRulesResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class for the layout showing all the rules for users
 */
public class RulesUsersTab extends BaseFragment implements View.OnClickListener, Constants {

    private View rootView;

    private LinearLayout noContentHolder;
    private TextView tvUserRules;
    private Animations animations;
    private AppetitRulesResponse apiResponse;

    /**
     * Both handlers do nothing unless isInForeground() is true, so a late reply leaves the views
     * of a tab that is gone untouched.
     */
    private Callback<AppetitRulesResponse> callback = new Callback<AppetitRulesResponse>() {

        @Override
        public void success(AppetitRulesResponse appetitRulesResponse, Response response) {
            if (isInForeground()) {
                apiResponse = appetitRulesResponse;
                // Caching before rendering means the next visit can show this reply right away.
                Prefs.storeCache(getActivity(), apiResponse, "cacheRulesUsersTab");
                initView();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                tvUserRules.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rules_users, container, false);
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
        tvUserRules = (TextView) rootView.findViewById(R.id.tv_rules_user);

        tvUserRules.setVisibility(View.INVISIBLE);
        // With a cached copy, the initView call below closes this dialog almost at once. Otherwise
        // it stays open until the request succeeds or fails.
        ProgressManager.getDefault().show(activity);

        apiResponse = Prefs.readCache(getActivity(), "cacheRulesUsersTab", new TypeToken<AppetitRulesResponse>() {
        });
        // The cache is only a quick first render; the request below still runs and overwrites it.
        if (apiResponse != null) {
            initView();
        }

        APIManager.getAPIService(getActivity()).appetitRules(Prefs.read(getActivity(), "userAccessToken"), Prefs.read(getActivity(), "userId"), callback);
        animations = new Animations();

        return rootView;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    /**
     * Requires a non-null apiResponse. Rendering falls back to the no-content holder when the
     * rules object or its guest rules are null. Otherwise the parsed HTML gets LinkMovementMethod
     * so its links respond to taps.
     */
    @Override
    protected void initView() {
        super.initView();

        //check for missing rules in the API response
        if (apiResponse.getAppetitRules() == null || apiResponse.getAppetitRules().getGuestRules() == null) {
            tvUserRules.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
        } else {
            tvUserRules.setText(Html.fromHtml(apiResponse.getAppetitRules().getGuestRules()));
            tvUserRules.setMovementMethod(LinkMovementMethod.getInstance());
            tvUserRules.setVisibility(View.VISIBLE);
        }
        ProgressManager.getDefault().close(activity);
    }

    /**
     * Null until onCreateView has run.
     */
    public TextView getUserRulesText() {
        return tvUserRules;
    }
}
