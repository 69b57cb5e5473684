/*
 * Shows a user's gallery photos in a RecyclerView where each row can be deleted after a
 * confirmation popup and dragged to a new place. The hosting Context also listens for deletes and
 * order changes. The adapter only reports deletes, but on a move it reorders its own list in place
 * before reporting. Stable row ids come from each gallery item's id, and the type value picks both
 * the row layout and whether a 16:9 ratio is applied.
 */
package id.koki.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.helper.ContentManager;
import id.koki.helper.Helper;
import id.koki.models.UserResponse;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.ViewUtils;

import java.util.List;

public class RecyclerViewProfileEditPhotosAdapter extends RecyclerView.Adapter<RecyclerViewProfileEditPhotosAdapter.EditPhotosViewHolder>
        implements Constants, DraggableItemAdapter<RecyclerViewProfileEditPhotosAdapter.EditPhotosViewHolder> {

    /**
     * This list is shared with the caller, and onMoveItem reorders it in place. Every item's id
     * must parse as a long for getItemId.
     */
    private List<UserResponse.ProfileGallery> imgPaths;
    private Context context;
    private DeletePhotoCallback deletePhotoCallback;
    private PhotoOrderCallback photoOrderCallback;

    /**
     * A value of 0 selects item_edit_image_row and a 16:9 ratio. Any other value selects
     * item_edit_profile_image_row and leaves the size unchanged.
     */
    private int type;

    public interface DeletePhotoCallback {
        void onPhotoDeleted(String id, int position);
    }

    public interface PhotoOrderCallback {
        /**
         * Receives the moved item's id and its new index in the list.
         */
        void OnOrderChanged(String id, int index);
    }

    public RecyclerViewProfileEditPhotosAdapter(Context context, List<UserResponse.ProfileGallery> imgPaths, int type) {
        this.imgPaths = imgPaths;
        this.context = context;
        // The context must implement both callback interfaces, or these casts throw
        // ClassCastException when the adapter is built.
        this.deletePhotoCallback = (DeletePhotoCallback) context;
        this.photoOrderCallback = (PhotoOrderCallback) context;
        this.type = type;

        // Stable ids let RecyclerView match rows by gallery id rather than by position when the
        // data set changes.
        setHasStableIds(true);
    }

    @Override
    public EditPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (type == 0)
            view = LayoutInflater.from(context).inflate(R.layout.item_edit_image_row, parent, false);
        else
            view = LayoutInflater.from(context).inflate(R.layout.item_edit_profile_image_row, parent, false);
        return new EditPhotosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EditPhotosViewHolder holder, final int position) {
        ContentManager.loadImage(context,imgPaths.get(position).getOriginal(),holder.imgPhoto);

        if(type == 0){
            // The photo is sized to 16:9 with a margin of 15, and only for the type 0 layout.
            Helper.setRatio16By9WithMargin(context, holder.imgPhoto, 15);
        }


        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(context);
                dialog.setTitle(context.getString(R.string.warning));
                dialog.setDescription(context.getString(R.string.are_you_sure_delete_photo));
                dialog.setPositiveButtonText(context.getString(R.string.yes));
                dialog.setNegativeButtonText(context.getString(R.string.no));
                dialog.setPositiveNegativeButtons(true);
                // Deletion is reported only after the user confirms. The list is not changed here,
                // so updating it is left to the callback's owner.
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        deletePhotoCallback.onPhotoDeleted(imgPaths.get(position).getId(), position);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public long getItemId(int i) {
        // Throws NumberFormatException if an id is not a numeric string.
        return Long.parseLong(imgPaths.get(i).getId());
    }

    @Override
    public int getItemCount() {
        return imgPaths.size();
    }

    @Override
    public boolean onCheckCanStartDrag(EditPhotosViewHolder holder, int position, int x, int y) {
        final View containerView = holder.rlHolder;
        final ImageView imageView = holder.imgPhoto;

        // Touch coordinates are relative to the item view, so the container's position plus its
        // rounded translation is subtracted. For example, left 10 and translationX 3.6 give an
        // offset of 10 + (int) 4.1 = 14, so a touch at x 50 is tested at 36.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // A drag starts only when the touch lands inside the container view.
        return ViewUtils.hitTest(containerView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(EditPhotosViewHolder editPhotosViewHolder, int i) {
        // Returns null, so no draggable range is given for any item.
        return null;
    }

    @Override
    public void onMoveItem(int from, int to) {
        // Equal indices are ignored, so no refresh or callback fires.
        if (from != to) {
            // Removing and then inserting shifts the items in between. For example, [A,B,C] moved
            // from 0 to 2 becomes [B,C] and then [B,C,A].
            final UserResponse.ProfileGallery item_from = imgPaths.remove(from);
            imgPaths.add(to, item_from);

            this.notifyDataSetChanged();

            // Reports the moved item's id together with its final index.
            photoOrderCallback.OnOrderChanged(item_from.getId(),to);
        }
    }

    /**
     * Views are looked up once per holder, and rlHolder is the area checked for drag starts.
     */
    public class EditPhotosViewHolder extends AbstractDraggableItemViewHolder {
        RelativeLayout rlHolder;
        ImageView imgPhoto;
        LinearLayout btnDelete;

        public EditPhotosViewHolder(View v) {
            super(v);
            rlHolder = (RelativeLayout) v.findViewById(R.id.rl_edit_image_holder);
            imgPhoto = (ImageView) v.findViewById(R.id.item_edit_photo_img);
            btnDelete = (LinearLayout) v.findViewById(R.id.item_edit_photo_delete_btn);
        }
    }
}
