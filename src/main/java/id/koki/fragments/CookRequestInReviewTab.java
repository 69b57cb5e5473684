package id.koki.fragments;

import id.koki.models.CookRequestsActiveResponse;

import java.util.List;

/**
 * Staff tab of cook applications taken over for review. It works like the requests tab but shows
 * the in-review list, and CookRequestDetails then offers verify and decline.
 */
public class CookRequestInReviewTab extends CookRequestRequestsTab {

    public CookRequestInReviewTab() {
    }

    @Override
    protected List<CookRequestsActiveResponse.CookRequests.CookRequestItem> getTabCookRequests(CookRequestsActiveResponse.CookRequests allCookRequests) {
        return allCookRequests.getCookInReview();
    }

    @Override
    protected boolean isInReview() {
        return true;
    }
}
