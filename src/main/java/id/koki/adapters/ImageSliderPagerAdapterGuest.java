/*
 * Pages through a list of guest image URLs, inflating one guest slider item per page and loading
 * the URL into its image. A null list yields one page with the avatar placeholder. Each page is a
 * plain view that instantiateItem adds to the container and destroyItem removes.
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

import java.util.List;

public class ImageSliderPagerAdapterGuest extends PagerAdapter {

    private Context context;
    private List<String> imgMealUrls;

    public ImageSliderPagerAdapterGuest(Context context, List<String> imgMealUrls) {
        this.context = context;
        this.imgMealUrls = imgMealUrls;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        // The context must be an Activity, because its layout inflater is used; the view is
        // attached by the addView call below, not by the inflater.
        View viewItem = ((Activity)context).getLayoutInflater().inflate(R.layout.image_slider_guest_item, collection, false);
        ImageView imageView = (ImageView)viewItem.findViewById(R.id.img_view_slider);
        // With a null list getCount is 1, so the only page shows the avatar placeholder.
        if (imgMealUrls != null) {
            ContentManager.loadImage(context, imgMealUrls.get(position), imageView);
        } else {
            imageView.setImageResource(R.drawable.avatar_placeholder);
        }

        collection.addView(viewItem);

        return viewItem;
    }

    @Override
    public int getCount() {
        return imgMealUrls == null ? 1 : imgMealUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view returned from instantiateItem serves as its own page key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
