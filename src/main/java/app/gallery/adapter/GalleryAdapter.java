/*
 * Binds a list of GalleryItem entries to grid cells in a RecyclerView. Each cell shows a
 * Glide-loaded thumbnail, a selection counter when the item is checked, and an elapsed-time label
 * when the item is a video. Taps on the cell and on the zoom icon go to the GalleryListener with
 * the cell's bind-time position and the item's id. The adapter holds the caller's list by
 * reference. setItems swaps in a new list and rebinds every visible cell.
 */
package app.gallery.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.sm.textonvideo.R;

import app.gallery.GalleryItem;
import app.gallery.listener.GalleryListener;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    private ArrayList<GalleryItem> items;
    private Context context;
    private GalleryListener listener;

    /**
     * Constructor of GalleryAdapter
     */
    public GalleryAdapter(ArrayList<GalleryItem> items, Context context, GalleryListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Used to bind view holder (place data into it)
     */
    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {

        // A null entry skips all binding, so the holder keeps whatever an earlier bind set on it.
        GalleryItem item = items.get(position);
        if (item != null) {
            // Both branches set visibility because holders are recycled. Without the else branch,
            // a counter from an earlier item would stay visible.
            if (item.getChecked()) {
                holder.selectionCountView.setVisibility(View.VISIBLE);
                // The count is converted to a String because setText with a plain int is read as a
                // string resource id.
                holder.selectionCountView.setText(String.valueOf(item.getSelectedCount()));
            } else {
                holder.selectionCountView.setVisibility(View.GONE);
            }

            RequestManager requestManager = Glide.with(context);
            // The placeholder is set as a default option on the RequestManager for this context,
            // so app_icon shows until the image loads.
            requestManager.applyDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.app_icon));
            requestManager
                    .load(item.getImagePath())
                    .into(holder.placeholderImage);

            // The lambda captures the position and the item as they were when this cell was bound.
            holder.containerLayout.setOnClickListener(v -> {
                listener.onImageClicked(position, item.getId());
            });

            if (item.isVideo()) {
                holder.durationView.setVisibility(View.VISIBLE);
                // The duration is divided by 1000 to turn milliseconds into the seconds that
                // formatElapsedTime expects, with truncation. For example, 83500 becomes 83 s,
                // which displays as "01:23".
                holder.durationView.setText(DateUtils.formatElapsedTime(item.getDuration() / 1000L));
            } else {
                holder.durationView.setVisibility(View.GONE);
            }
            holder.zoomImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onZoomRequested(position, item.getId());
                }
            });
        }
    }

    /**
     * Used to create view holder
     *
     * @return the GalleryViewHolder object
     */
    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item itself. The parent is
        // passed only so the root layout params resolve.
        final View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_view, viewGroup, false);
        return new GalleryViewHolder(view);
    }

    /**
     * Set all the images in here to the list
     *
     * @param items the GalleryItem that have all images
     */
    public void setItems(ArrayList<GalleryItem> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every visible cell, since no finer change information is
        // available.
        notifyDataSetChanged();
    }

    /**
     * Used to return the number of images
     *
     * @return the size of images
     */
    @Override
    public int getItemCount() {
        // The list must be non-null, otherwise this call throws.
        return items.size();
    }

    /**
     * Class to hold view items
     */
    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView placeholderImage;
        RelativeLayout containerLayout;
        AppCompatTextView selectionCountView, durationView;
        AppCompatImageView zoomImage;

        /**
         * Constructor
         *
         * @param view the view the hold GalleryViewHolder items
         */
        public GalleryViewHolder(View view) {
            // The child views are looked up once per holder and reused on every rebind. The casts
            // require the layout to use these exact widget types.
            super(view);
            placeholderImage = (AppCompatImageView) view.findViewById(R.id.ivGalleryPlaceholder);
            containerLayout = (RelativeLayout) view.findViewById(R.id.llMain);
            selectionCountView = (AppCompatTextView) view.findViewById(R.id.tvSelectionCount);
            durationView = (AppCompatTextView) view.findViewById(R.id.tvVideoDuration);
            zoomImage = (AppCompatImageView) view.findViewById(R.id.ivZoomVideo);
        }
    }
}
