/*
 * Shows the cook rules from an appetitRules response as HTML text with tappable links.
 * onCreateView first renders any copy cached under "cacheRulesCookTab", then requests a fresh one.
 * On success the callback caches the reply and renders it again through initView; on failure it
 * shows the no-content holder instead. apiResponse is the state these steps share.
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
 * Class for the layout showing all the rules for cooks
 */
public class RulesCooksTab extends BaseFragment implements View.OnClickListener, Constants {

    private View rootView;

    private LinearLayout noContentHolder;
    private TextView tvCookRules;
    private Animations animations;
    private AppetitRulesResponse apiResponse;

    /**
     * Both handlers act only while isInForeground() is true, so a reply that arrives after the tab
     * is gone leaves its views and activity untouched.
     */
    private Callback<AppetitRulesResponse> callback = new Callback<AppetitRulesResponse>() {

        @Override
        public void success(AppetitRulesResponse appetitRulesResponse, Response response) {
            if (isInForeground()) {
                apiResponse = appetitRulesResponse;
                // Storing before rendering lets the next onCreateView show this reply before its
                // own request returns.
                Prefs.storeCache(getActivity(), apiResponse, "cacheRulesCookTab");
                initView();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                tvCookRules.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rules_cooks, container, false);
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
        tvCookRules = (TextView) rootView.findViewById(R.id.tv_rules_cook);

        // INVISIBLE keeps the text's layout space until initView or the failure handler sets the
        // final visibility.
        tvCookRules.setVisibility(View.INVISIBLE);

        apiResponse = Prefs.readCache(getActivity(), "cacheRulesCookTab", new TypeToken<AppetitRulesResponse>() {
        });
        // A cached copy is shown at once; the request below still runs and replaces it on success.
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
     * Expects apiResponse to be non-null. A null rules object or null cook rules shows the
     * no-content holder. Otherwise the HTML is parsed and LinkMovementMethod makes its links
     * tappable. The progress dialog is closed in both branches.
     */
    @Override
    protected void initView() {
        super.initView();

        //check for missing rules in the API response
        if (apiResponse.getAppetitRules() == null || apiResponse.getAppetitRules().getCookRules() == null) {
            tvCookRules.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
        } else {
            tvCookRules.setText(Html.fromHtml(apiResponse.getAppetitRules().getCookRules()));
            tvCookRules.setMovementMethod(LinkMovementMethod.getInstance());
            tvCookRules.setVisibility(View.VISIBLE);
        }
        ProgressManager.getDefault().close(activity);
    }

    /**
     * Null until onCreateView has run.
     */
    public TextView getCookRulesText() {
        return tvCookRules;
    }
}
