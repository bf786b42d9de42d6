/*
 * Image sticker built on BaseStickerView. It supplies an AppCompatImageView as the main view, and
 * adds setters for the bitmap, the pixel position and edit mode.
 */
package app.sticker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class StickerView extends BaseStickerView {

    private AppCompatImageView mainImage;
    int imageWidth, imageHeight;

    public StickerView(Context context, int imgW, int imgH, int stickerW, int stickerH) {
        // The base constructor runs initControls, which calls getMainView, before imgW and imgH
        // are stored below.
        super(context, stickerW, stickerH);
        this.imageWidth = imgW;
        this.imageHeight = imgH;
    }

    @Override
    public View getMainView() {
        // First called from the BaseStickerView constructor, before imageWidth and imageHeight are
        // assigned. The null check makes every later call return that same view.
        if (mainImage == null) {
            mainImage = new AppCompatImageView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mainImage.setLayoutParams(layoutParams);
        }

        return mainImage;
    }

    public void setImageBitmap(Bitmap bitmap) {
        // mainImage already exists because getMainView ran during construction.
        mainImage.setImageBitmap(bitmap);
    }

    /**
     * This sets the position directly, without the frame clamping that dragging applies.
     */
    public void setStickerPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public void setEditable(boolean editable) {
        // Edit mode swaps the scale icon for the edit icon and switches resizing to its edit-mode
        // limits.
        setEditMode(editable);
    }
}
