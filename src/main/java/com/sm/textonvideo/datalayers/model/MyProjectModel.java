/*
 * Pairs a video URL with a selection flag; the flag starts false and the URL stays null until
 * setVideoUrl is called.
 */
package com.sm.textonvideo.datalayers.model;

public class MyProjectModel {

    private boolean isChecked = false;
    private String videoUrl;

    public MyProjectModel() {
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
