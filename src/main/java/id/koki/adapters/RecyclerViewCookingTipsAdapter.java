/*
 * Each row shows a tip's title, description and first image. onCreateViewHolder sizes the image
 * and its holder to 16:9 with a margin of 10, once per holder. onBindViewHolder reads the item at
 * that position and binds it. Each bind attaches a fresh listener that reports the bound position
 * to the listener set at tap time.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.models.CookingTipsResponse;

import java.util.List;

/**
 * Lists cooking tips with their first image, title and the start of the description. The list is
 * read live; the host refills it in place and notifies.
 */
public class RecyclerViewCookingTipsAdapter extends RecyclerView.Adapter<RecyclerViewCookingTipsAdapter.CookingTipsViewHolder> {

    /**
     * The same list object the host refills, so getItemCount and binds always see its current
     * contents.
     */
    private List<CookingTipsResponse.CookingTipsItem> tips;
    private Context context;
    /**
     * Stays null until set; taps are ignored until then.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class CookingTipsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private TextView tvDescription;
        private ImageView ivImage;
        private RelativeLayout ivImageHolder;

        public CookingTipsViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.item_tv_cooking_tips_title);
            tvDescription = (TextView) itemView.findViewById(R.id.item_tv_cooking_tips_description);
            ivImage = (ImageView) itemView.findViewById(R.id.item_iv_cooking_tips_image);
            ivImageHolder = (RelativeLayout) itemView.findViewById(R.id.item_cooking_tips_image_holder);
        }
    }

    public RecyclerViewCookingTipsAdapter(Context context, List<CookingTipsResponse.CookingTipsItem> tips) {
        this.context = context;
        this.tips = tips;
    }

    @Override
    public CookingTipsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cooking_tips_row, viewGroup, false);
        CookingTipsViewHolder holder = new CookingTipsViewHolder(view);

        // Sizing depends only on the screen, so it runs when the holder is created, not on every
        // bind.
        Helper.setRatio16By9WithMargin(context, holder.ivImageHolder, 10);
        Helper.setRatio16By9WithMargin(context, holder.ivImage, 10);
        return holder;
    }

    @Override
    public void onBindViewHolder(CookingTipsViewHolder holder, int i) {
        // Throws if i is out of range, so the list must not shrink without notifying.
        final CookingTipsResponse.CookingTipsItem tip = tips.get(i);

        holder.tvTitle.setText(tip.getTitle());
        holder.tvDescription.setText(tip.getDescription());

        // The list shows the small version; the details screen gets the originals.
        if (tip.getImages() != null && tip.getImages().size() > 0) {
            ContentManager.loadImage(context, tip.getImages().get(0).getSmall(), holder.ivImage);
        } else {
            // A tip with no images gets the grey background, which also replaces a recycled row's
            // image.
            holder.ivImage.setImageResource(R.drawable.grey_bg);
        }

        // The position is captured at bind time; it stays stale for a moved row until that row is
        // rebound.
        holder.itemView.setOnClickListener(onClickListener(i));
    }

    @Override
    public int getItemCount() {
        return tips.size();
    }

    /**
     * Captures i as final, so each row reports its own position.
     */
    private View.OnClickListener onClickListener(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, i);
                }
            }
        };
    }

    /**
     * Passing null turns row taps off.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
