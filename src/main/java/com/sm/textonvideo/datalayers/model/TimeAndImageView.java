/*
 * Describes one timed entry with a start time, an end time and either an image path or a text,
 * depending on which constructor builds it. It is Serializable, so a whole entry can be written
 * with Java serialization.
 */
package com.sm.textonvideo.datalayers.model;

import java.io.Serializable;

public class TimeAndImageView implements Serializable {
    int startTime, endTime;
    String imagePath;
    String text;
    /**
     * Stays -1 until setOldTime is called. Nothing here derives it from startTime or endTime.
     */
    int oldTime=-1;

    /**
     * Leaves text null.
     */
    public TimeAndImageView(int startTime, int endTime, String imagePath) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.imagePath = imagePath;
    }

    public int getEndTime() {
        return endTime;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getOldTime() {
        return oldTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setOldTime(int oldTime) {
        this.oldTime = oldTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TimeAndImageView() {
    }

    /**
     * Leaves imagePath null. Note that text comes first here, while the image constructor takes
     * the times first.
     */
    public TimeAndImageView(String text, int startTime, int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }
}
