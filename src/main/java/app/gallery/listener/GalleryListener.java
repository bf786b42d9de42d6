package app.gallery.listener;

/**
 * Listener for interactions with the items of the gallery adapters
 */
public interface GalleryListener {

    void onFolderClicked(int folderPosition);
    /**
     * Positions are adapter positions captured when the row was bound; id is the item's getId
     * value.
     */
    void onImageClicked(int imagePosition, int id);
    void onZoomRequested(int position, int id);

    void onItemRemoved(int position);

    void onAdLoaded();

    void onAdDismissed();
}
