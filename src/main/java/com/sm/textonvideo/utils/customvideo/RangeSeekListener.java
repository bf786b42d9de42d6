package com.sm.textonvideo.utils.customvideo;

/**
 * Events of a {@link CustomRangeSeekBar}: whichThumb is 0 for the start and 1 for the end, percent
 * is the thumb's position from 0 to 100.
 */
public interface RangeSeekListener {
    /** A thumb is touched. */
    void onRangeStart(CustomRangeSeekBar rangeSeekBar, int whichThumb, float percent);

    /** A thumb is dragged. */
    void onRangeChanged(CustomRangeSeekBar rangeSeekBar, int whichThumb, float percent);

    /** A thumb is set by code. */
    void onRangeUpdate(CustomRangeSeekBar rangeSeekBar, int whichThumb, float percent);

    /** A thumb is let go. */
    void onRangeEnd(CustomRangeSeekBar rangeSeekBar, int whichThumb, float percent);
}
