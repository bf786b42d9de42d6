/*
 * Shows one row per image folder: a Glide thumbnail loaded from the item's file, the folder name,
 * and a selected or unselected icon chosen from the item's checked flag. A row tap only reports
 * its position to GalleryListener.onFolderClicked. The adapter never changes the checked flag
 * itself. After the flags change elsewhere, refresh rebinds every row so the icons redraw.
 */
package app.gallery.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sm.textonvideo.R;

import app.gallery.GalleryItem;
import app.gallery.listener.GalleryListener;

import java.util.ArrayList;

/**
 * Adapter to hold all image folders
 */

public class GalleryFolderAdapter extends RecyclerView.Adapter<GalleryFolderAdapter.FolderViewHolder> {

    private ArrayList<GalleryItem> folders;
    private Context context;
    private GalleryListener listener;

    /**
     * Constructor
     * @param folders list of folders
     * @param context current context
     * @param listener listener of the interaction
     */
    public GalleryFolderAdapter(ArrayList<GalleryItem> folders, Context context, GalleryListener listener) {
        this.folders = folders;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Used to bind view holder (place data)
     */
    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        GalleryItem item = folders.get(position);
        // getFile() must return a non-null File. Glide loads the image from its absolute form.
        Glide.with(context).load(item.getFile().getAbsoluteFile()).into(holder.placeholderImage);
        holder.nameView.setText(item.getName());
        // The icon is set in both branches so a recycled row never keeps the previous folder's
        // selection state.
        if(item.getChecked()){
            // This Resources.getDrawable call is what the UseCompatLoadingForDrawables suppression
            // on this method covers.
            holder.selectionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawable_folder_selected));
        }else{
            holder.selectionIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawable_folder_unselected));
        }
        // The position is captured at bind time and passed on as the folder index.
        holder.rootLayout.setOnClickListener(view -> listener.onFolderClicked(position));
    }

    /**
     * Used to create view holder
     * @return the FolderViewHolder object
     */
    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_gallery_folder_view, parent, false);
        return new FolderViewHolder(v);
    }

    
    /**
     * Used to refresh the adapter
     */
    public void refresh(int position){
        // This redraws every row with notifyDataSetChanged, so updated checked flags show up.
        notifyDataSetChanged();
    }


    /**
     * Number of all folders
     * @return the size of existing folders
     */
    @Override
    public int getItemCount() {
        // The folders list must be non-null, otherwise this call throws.
        return folders.size();
    }


    /**
     * Class to hold view items
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        AppCompatImageView placeholderImage;
        AppCompatTextView nameView, countView;
        AppCompatImageView selectionIcon;

        /**
         * The child views are resolved once per holder. The casts require the item layout to use
         * these widget types.
         */
        FolderViewHolder(View view) {
            super(view);
            rootLayout = (RelativeLayout) view.findViewById(R.id.rlMain);
            placeholderImage = (AppCompatImageView) view.findViewById(R.id.ivGalleryPlaceholder);
            nameView = (AppCompatTextView) view.findViewById(R.id.tvImageName);
            selectionIcon = (AppCompatImageView) view.findViewById(R.id.ivSelection);
            countView = (AppCompatTextView) view.findViewById(R.id.tvImageCount);
        }
    }
}
