/*
 * Fills a tip screen from its launching intent: onCreate inflates the layout, finds the views,
 * copies title and description into text views, turns the image-URL extras into a list for the
 * slider adapter, links the page indicator, then adds the drawer to the toolbar.
 */
package id.koki.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import id.koki.R;
import id.koki.adapters.ImageSliderPagerAdapterFastLoad;
import id.koki.helper.Helper;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * Read-only page of one cooking tip, built entirely from the extras CookingTips passes: "title",
 * "description", and "tipImgNumber" with "tipImgUrl0".."tipImgUrl{n-1}".
 */
public class CookingTipsDetails extends BaseActivity {

    private Toolbar toolbar;
    private TextView tvTitle;
    private TextView tvDescription;
    private ViewPager viewPager;
    private CircleIndicator vpCircleIndicator;

    /**
     * Carries no extras; the caller adds them, or onCreate leaves the views as the layout has
     * them.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, CookingTipsDetails.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooking_tips_details);

        initializeViews();

        Bundle extras = getIntent().getExtras();
        // With no extras at all the slider gets no adapter and the indicator is never linked.
        if (extras != null) {
            tvTitle.setText(extras.getString("title"));
            tvDescription.setText(extras.getString("description"));

            // Without the count extra the tip has no images, and a null list makes the slider
            // show one grey placeholder page.
            List<String> imgUrls = null;
            if (extras.containsKey("tipImgNumber")) {
                imgUrls = new ArrayList<>();
                // The count is read on each pass; for 3 it reads tipImgUrl0, tipImgUrl1 and
                // tipImgUrl2, and a missing URL key adds a null entry.
                for (int i = 0; i < extras.getInt("tipImgNumber"); i++) {
                    imgUrls.add(extras.getString("tipImgUrl" + i));
                }
            }
            viewPager.setAdapter(new ImageSliderPagerAdapterFastLoad(this, imgUrls));
            // The adapter is set first, since the indicator is linked to the pager that holds it.
            vpCircleIndicator.setViewPager(viewPager);
        }

        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.tv_cooking_tips_details_title);
        tvDescription = (TextView) findViewById(R.id.tv_cooking_tips_details_description);
        viewPager = (ViewPager) findViewById(R.id.vp_image_slider);
        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);

        // Runs after the pager is found, since it is handed the view itself.
        Helper.setRatio16By9FullWidth(this, viewPager);
    }
}
