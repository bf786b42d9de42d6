/*
 * Draws a strip of square video thumbnails across the width of the view. setVideo, or a change in
 * width, starts getBitmap, which samples frames evenly over the video's duration with
 * MediaMetadataRetriever and scales each one to frameHeight by frameHeight. The finished array
 * goes to setFrames, which stores it on the main thread and calls invalidate, and onDraw then
 * paints the bitmaps from left to right. frameHeight is read from a dimension resource when the
 * view is built, and it sets both the thumbnail size and the measured height.
 */
package com.sm.textonvideo.utils.customvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;

import com.sm.textonvideo.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TileView extends View {
    /**
     * Null until the first extraction completes, and onDraw paints nothing while it is null. The
     * keys run from 0 to n-1 in order.
     */
    private LongSparseArray<Bitmap> frames = null;
    private Uri videoUri;
    private int frameHeight;
    /**
     * Stays 0 until onSizeChanged runs. getBitmap derives its thumbnail count from this value.
     */
    private int viewWidth = 0;

    // Posts runnables to the main thread; keyed posts share a reference-counted token.
    public final class KeyedPoster {
        /**
         * Maps each key to its live token. Both acquire and release lock on this map.
         */
        private final Map<String, Token> tokens;
        private final Handler handler;


        /**
         * The empty key skips the tokens and posts plainly. Any other key is scheduled at an
         * absolute uptime with its shared token attached, so for example post("a", r, 500) at
         * uptime 10000 runs at 10500.
         */
        public void post(String key, Runnable runnable, long delayMillis) {
            if ("".equals(key)) {
                this.handler.postDelayed(runnable, delayMillis);
                return;
            }
            long uptimeMillis = SystemClock.uptimeMillis() + delayMillis;
            this.handler.postAtTime(runnable, acquire(key), uptimeMillis);
        }
        private KeyedPoster() {
            this.tokens = new HashMap();
            // Bound to the main looper, so every posted runnable runs on the UI thread whichever
            // thread posts it.
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    Runnable callback = message.getCallback();
                    if (callback != null) {
                        callback.run();
                        KeyedPoster.this.release((Token) message.obj);
                        return;
                    }
                    super.handleMessage(message);
                }
            };
        }
        private final class Token {
            final String key;
            int refCount;

            private Token(String key) {
                this.refCount = 0;
                this.key = key;
            }
        }
    /**
     * Lowers the count by one. At zero it removes the mapping, and if the map held a different
     * token for that key it puts that token back, so only the token that reached zero is dropped.
     */
    private void release(Token token) {
        synchronized (this.tokens) {
            int count = token.refCount - 1;
            token.refCount = count;
            if (count == 0) {
                String key = token.key;
                Token remove = this.tokens.remove(key);
                if (remove != token) {
                    this.tokens.put(key, remove);
                }
            }
        }
    }

    /**
     * Reuses the existing token or creates one with a count of 0, then increments it, so the first
     * caller for a key sees a count of 1.
     */
    private Token acquire(String key) {
        synchronized (this.tokens) {
            Token token = this.tokens.get(key);
            if (token == null) {
                token = new Token(key);
                this.tokens.put(key, token);
            }
            token.refCount++;
            return token;
        }
    }}

    public TileView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    private void loadFrameHeight() {
        // This one value is both the width and the height of each thumbnail, and it is the content
        // height used in onMeasure.
        this.frameHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height);
    }

    private void setFrames(LongSparseArray<Bitmap> longSparseArray) {
        // Goes through the main-thread handler because onDraw reads frames and invalidate must be
        // called on the UI thread. The empty key skips the token bookkeeping.
        new KeyedPoster().post("", () -> {
            this.frames = longSparseArray;
            invalidate();
        }, 0L);
    }

    private void getBitmap() {
        TaskRunner.execute(new TaskRunner.Task("", 0L, "") {
            @Override
            public void doInBackground() {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    LongSparseArray longSparseArray = new LongSparseArray();
                    // The string form of videoUri is treated as a file-system path and rebuilt
                    // into a file Uri. setVideo therefore expects a Uri whose toString is a plain
                    // path.
                    Uri videoFile = Uri.fromFile(new File(TileView.this.videoUri.toString()));
                    mediaMetadataRetriever.setDataSource(TileView.this.getContext(), videoFile);
                    // duration in milliseconds converted to microseconds
                    long durationUs = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    int thumbWidth = TileView.this.frameHeight;
                    int thumbHeight = TileView.this.frameHeight;
                    // Rounds up so the thumbnails cover the whole width. For example, a width of
                    // 1000 with a frameHeight of 120 gives ceil(8.33) = 9 thumbnails, and the last
                    // one is partly cut off.
                    int frameCount = (int) Math.ceil((float) TileView.this.viewWidth / thumbWidth);
                    // For an 18000 ms video, durationUs is 18,000,000 and interval is 2,000,000,
                    // so the samples fall at 0 s, 2 s and so on up to 16 s. If viewWidth is 0,
                    // frameCount is 0 and this division throws, which the outer catch logs.
                    long interval = durationUs / frameCount;
                    for (int index = 0; index < frameCount; index++) {
                        // OPTION_CLOSEST_SYNC returns the sync frame nearest
                        // each sample time.
                        Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime(index * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        try {
                            // If getFrameAtTime returned null or scaling fails, the exception is
                            // printed and the unscaled value, which may be null, is stored anyway.
                            frameAtTime = Bitmap.createScaledBitmap(frameAtTime, thumbWidth, thumbHeight, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        longSparseArray.put(index, frameAtTime);
                    }
                    // Reached only when every sample is done. Any earlier exception, including a
                    // duration that is missing or cannot be parsed, goes to the catch and leaves
                    // the previous frames in place.
                    TileView.this.setFrames(longSparseArray);
                } catch (Exception e) {
                    Log.e("TileView :: ", " ERRROR  " + e);
                } finally {
                    try {
                        // The inner try is there because release declares IOException.
                        mediaMetadataRetriever.release();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.frames != null) {
            canvas.save();
            int left = 0;
            for (int index = 0; index < this.frames.size(); index++) {
                // Looks frames up by index, which matches the 0 to n-1 keys that getBitmap stores.
                // A null bitmap is skipped without moving left, so the next thumbnail closes the
                // gap.
                Bitmap bitmap = this.frames.get(index);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, left, 0.0f, null);
                    left += bitmap.getWidth();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested height is frameHeight plus the vertical padding. The requested width is
        // only the horizontal padding plus the suggested minimum width, so the parent's spec
        // mostly decides the width.
        setMeasuredDimension(View.resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1), View.resolveSizeAndState(getPaddingBottom() + getPaddingTop() + this.frameHeight, heightMeasureSpec, 1));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.viewWidth = width;
        // On the first layout oldWidth is 0, so extraction starts if setVideo was called earlier.
        // A layout pass that keeps the same width does not extract again.
        if (width != oldWidth && this.videoUri != null) {
            getBitmap();
        }
    }

    public void setVideo(Uri uri) {
        this.videoUri = uri;
        Log.e("TileView", " exist file : " + new File(this.videoUri.toString()).exists());
        // Starts at once. If this runs before layout, viewWidth is still 0 and the attempt ends in
        // the catch, and onSizeChanged retries once the width is known.
        getBitmap();
    }

    public TileView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Reads frameHeight before the first measure so onMeasure can use it. The two-argument
        // constructor reaches this one with defStyleAttr 0.
        loadFrameHeight();
    }
}
