/*
 * Lists the chosen gallery items as thumbnails, each with a delete icon. Binding loads the item's
 * image path through Glide with a picture placeholder. A delete tap passes only the row position
 * to GalleryListener.onItemRemoved. The adapter removes nothing itself, so the caller must change
 * the list and call setItems for the row to disappear.
 */
package app.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.sm.textonvideo.R;

import app.gallery.GalleryItem;
import app.gallery.listener.GalleryListener;

import java.util.ArrayList;

public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.SelectedViewHolder> {

    private ArrayList<GalleryItem> items;
    private Context context;
    private GalleryListener listener;

    public SelectedAdapter(ArrayList<GalleryItem> items, Context context, GalleryListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        GalleryItem item = items.get(position);
        RequestManager requestManager = Glide.with(context);
        // The placeholder is set as a default on this context's RequestManager, so
        // ic_picture_placeholder shows while each image loads.
        requestManager.applyDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.ic_picture_placeholder));
        requestManager
                .load(item.getImagePath())
                .into(holder.imageView);
        // The position captured here is the index at bind time, and it is what onItemRemoved
        // receives.
        holder.deleteButton.setOnClickListener(view -> listener.onItemRemoved(position));
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_selected_view, parent, false);
        return new SelectedViewHolder(v);
    }

    /**
     * Set all the images in here to the list
     *
     * @param items the GalleryItem that have all images
     */
    public void setItems(ArrayList<GalleryItem> items) {
        this.items = items;
        // Every visible row is rebound, because the new list may differ anywhere.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list throws here, so callers must pass a list even when it is empty.
        return items.size();
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView imageView, deleteButton;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            // The generic findViewById infers AppCompatImageView, so no cast is written. The
            // layout must still use that widget type.
            imageView = itemView.findViewById(R.id.ivGalleryPlaceholder);
            deleteButton = itemView.findViewById(R.id.ivDelete);

        }
    }
}
