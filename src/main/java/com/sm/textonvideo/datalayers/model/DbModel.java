/*
 * Holds one saved project: the list of timed entries and the video's path, name and dimensions,
 * filled through the setters or through the list constructor.
 */
package com.sm.textonvideo.datalayers.model;

import java.util.ArrayList;

public class DbModel {
    /**
     * Stored by plain assignment, and getLstAllData returns that same list, so a caller's changes
     * to it show up here. It is null after the no-argument constructor until setLstAllData is
     * called.
     */
    ArrayList<TimeAndImageView> lstAllData;
    String videoFilePath;
    /**
     * Floats that stay 0 until their setters are called.
     */
    float videoHeight, videoWidth;
    String videoName;

    public DbModel() {
    }

    public ArrayList<TimeAndImageView> getLstAllData() {
        return this.lstAllData;
    }

    public String getVideoFilePath() {
        return this.videoFilePath;
    }

    public float getVideoHeight() {
        return this.videoHeight;
    }

    public String getVideoName() {
        return this.videoName;
    }

    public float getVideoWidth() {
        return this.videoWidth;
    }

    public void setLstAllData(ArrayList<TimeAndImageView> lstAllData) {
        this.lstAllData = lstAllData;
    }

    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public void setVideoHeight(float videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setVideoWidth(float videoWidth) {
        this.videoWidth = videoWidth;
    }

    public DbModel(ArrayList<TimeAndImageView> lstAllData) {
        this.lstAllData = lstAllData;
    }
}
