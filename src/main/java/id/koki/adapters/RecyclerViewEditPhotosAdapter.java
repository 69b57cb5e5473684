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
import id.koki.models.ImageModel;
import id.koki.other.AppetitPopupDialog;
import id.koki.other.ViewUtils;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists local meal or cook photos that can be dragged into a new order and deleted after a
 * confirmation dialog. The host owns the list: it removes deleted items and saves the order.
 */
public class RecyclerViewEditPhotosAdapter extends RecyclerView.Adapter<RecyclerViewEditPhotosAdapter.EditPhotosViewHolder>
        implements Constants, DraggableItemAdapter<RecyclerViewEditPhotosAdapter.EditPhotosViewHolder> {

    private List<ImageModel> imgPaths;
    private Context context;
    private DeletePhotoCallback deletePhotoCallback;
    private PhotoOrderCallback photoOrderCallback;

    /**
     * ImageModel ids are load positions, and a photo added after a delete can get the id of one
     * still listed. Dragging needs unique stable ids, so each model object gets its own here.
     */
    private Map<ImageModel, Long> itemIds = new IdentityHashMap<>();
    private long nextItemId = 0;

    public interface DeletePhotoCallback {
        void onPhotoDeleted(int position);
    }

    public interface PhotoOrderCallback {
        void OnOrderChanged();
    }

    public RecyclerViewEditPhotosAdapter(Context context, List<ImageModel> imgPaths) {
        this.imgPaths = imgPaths;
        this.context = context;
        // The context must implement both callbacks, otherwise these casts throw
        // ClassCastException at construction.
        this.deletePhotoCallback = (DeletePhotoCallback) context;
        this.photoOrderCallback = (PhotoOrderCallback) context;

        // The drag manager needs a valid id for the dragged item.
        setHasStableIds(true);
    }

    @Override
    public EditPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_edit_image_row, parent, false);
        return new EditPhotosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EditPhotosViewHolder holder, int position) {
        // The paths are files saved on the device, not URLs.
        ContentManager.loadImage(context, new File(imgPaths.get(position).getUrl()), holder.imgPhoto);
        Helper.setRatio16By9WithMargin(context, holder.imgPhoto, 15);

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(context);
                dialog.setTitle(context.getString(R.string.warning));
                dialog.setDescription(context.getString(R.string.are_you_sure_delete_photo));
                dialog.setPositiveButtonText(context.getString(R.string.yes));
                dialog.setNegativeButtonText(context.getString(R.string.no));
                dialog.setPositiveNegativeButtons(true);
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The position is read at the tap, so a drag since the bind is taken into
                        // account. The host removes the item and notifies.
                        int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            deletePhotoCallback.onPhotoDeleted(position);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public long getItemId(int i) {
        ImageModel item = imgPaths.get(i);
        Long id = itemIds.get(item);
        if (id == null) {
            id = nextItemId++;
            itemIds.put(item, id);
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return imgPaths.size();
    }

    @Override
    public boolean onCheckCanStartDrag(EditPhotosViewHolder holder, int position, int x, int y) {
        final View containerView = holder.rlHolder;

        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // The touch point is relative to the item view; a drag starts only on the image holder.
        return ViewUtils.hitTest(containerView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(EditPhotosViewHolder holder, int position) {
        // Null places no limit on where an item may be dropped.
        return null;
    }

    @Override
    public void onMoveItem(int from, int to) {
        if (from != to) {
            // Removing first shifts later items down, so inserting at to puts the item at final
            // index to.
            final ImageModel item = imgPaths.remove(from);
            imgPaths.add(to, item);

            // The host notifies the change and saves the new order.
            photoOrderCallback.OnOrderChanged();
        }
    }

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
