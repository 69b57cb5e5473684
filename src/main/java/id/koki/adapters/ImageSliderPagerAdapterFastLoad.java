/*
 * Pages through a list of image URLs. For each page it inflates a slider item, sizes its image to
 * full width at a 16:9 ratio and loads the URL into it. A null list yields one page with a grey
 * background. Pages are plain views that are added to and removed from the container.
 */
package id.koki.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import id.koki.R;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;

import java.util.List;

public class ImageSliderPagerAdapterFastLoad extends PagerAdapter {

    private Context context;
    private List<String> imgMealUrls;

    public ImageSliderPagerAdapterFastLoad(Context context, List<String> imgMealUrls) {
        this.context = context;
        this.imgMealUrls = imgMealUrls;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        // The context must be an Activity, because its layout inflater is used. Inflating with
        // attach set to false leaves adding the view to the explicit addView call below.
        View viewItem = ((Activity)context).getLayoutInflater().inflate(R.layout.image_slider_item, collection, false);
        ImageView imageView = (ImageView)viewItem.findViewById(R.id.img_view_slider);
        Helper.setRatio16By9FullWidth(context, imageView);
        // A null list makes getCount return 1, so position 0 gets the grey drawable and no URL is
        // read.
        if (imgMealUrls != null) {
            ContentManager.loadImage(context, imgMealUrls.get(position), imageView);
        } else {
            imageView.setImageResource(R.drawable.grey_bg);
        }

        collection.addView(viewItem);

        return viewItem;
    }

    @Override
    public int getCount() {
        // An empty list gives zero pages, unlike null, which gives one placeholder page.
        return imgMealUrls == null ? 1 : imgMealUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
