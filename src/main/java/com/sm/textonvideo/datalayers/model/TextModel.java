/*
 * Holds every style and timing setting for one text overlay: content, font, colours, stroke,
 * shadow, 3D effect, blend mode, spacing, curving, position, size and time range. No setter
 * validates a value or changes another field, so each value stays exactly as it was set. Every
 * field is a primitive, a String or an enum, so the whole object can be written with Java
 * serialization.
 */
package com.sm.textonvideo.datalayers.model;

import androidx.core.graphics.BlendModeCompat;

import java.io.Serializable;

public class TextModel implements Serializable {
    /**
     * Null means no font has been chosen. It is kept apart from fontSelectPosition, and nothing
     * here keeps the two in step.
     */
    private String fontStyle = null;
    private int fontSelectPosition = 0;

    /**
     * Off by default. text3DColor and text3dDepth are stored whatever this flag holds.
     */
    private boolean is3dTextEnable = false;
    /**
     * Shadow settings are ints that start at 0. shadowX and shadowY are stored apart from the
     * radius and the colour.
     */
    private int shadowColor = 0;
    private int shadowRadius = 0;
    private int shadowX = 0;
    private int shadowY = 0;
    /**
     * Starts at 0, so two new models share the id 0 until setId is called.
     */
    private int id = 0;
    /**
     * Starts as an empty string rather than null, unlike fontStyle.
     */
    private String text = "";
    /**
     * Colours are held as ints, and every colour field defaults to 0.
     */
    private int textColor = 0;
    private int textSize = 0;
    private int strokeColor = 0;
    private int strokeWidth = 0;
    /**
     * Position as ints, 0 until set.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Any int is accepted. Nothing checks that endTime comes after startTime, and both stay 0
     * until set.
     */
    private int startTime = 0;
    private int endTime = 0;

    /**
     * The only float field, so fractional spacing is kept without rounding.
     */
    private float textSpace = 0;
    private int textCurving = 0;
    /**
     * Null by default, so getTextBlend can return null.
     */
    private BlendModeCompat textBlend = null;
    private int text3DColor = 0;
    private int text3dDepth = 0;
    /**
     * Five colours that are stored on their own. setColorPatternEnable never changes them, and
     * they keep their values while the pattern flag is off.
     */
    private int color1 = 0;
    private int color2 = 0;
    private int color3 = 0;
    private int color4 = 0;
    private int color5 = 0;
    private boolean isColorPatternEnable = false;
    /**
     * Stored as given. They are not computed from text or textSize.
     */
    private int textHeight = 0;
    private int textWidth = 0;
    public TextModel() {
    }

    public int getColor1() {
        return this.color1;
    }

    public int getColor2() {
        return this.color2;
    }

    public int getColor3() {
        return this.color3;
    }

    public int getColor4() {
        return this.color4;
    }

    public int getColor5() {
        return this.color5;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public int getFontSelectPosition() {
        return this.fontSelectPosition;
    }

    public String getFontStyle() {
        return this.fontStyle;
    }

    public int getId() {
        return this.id;
    }

    public int getShadowColor() {
        return this.shadowColor;
    }

    public int getShadowRadius() {
        return this.shadowRadius;
    }

    public int getShadowX() {
        return this.shadowX;
    }

    public int getShadowY() {
        return this.shadowY;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public int getStartX() {
        return this.startX;
    }

    public int getStartY() {
        return this.startY;
    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    public String getText() {
        return this.text;
    }

    public int getText3DColor() {
        return this.text3DColor;
    }

    public int getText3dDepth() {
        return this.text3dDepth;
    }

    public BlendModeCompat getTextBlend() {
        return this.textBlend;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getTextCurving() {
        return this.textCurving;
    }

    public int getTextHeight() {
        return this.textHeight;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public float getTextSpace() {
        return this.textSpace;
    }

    public int getTextWidth() {
        return this.textWidth;
    }

    public boolean isColorPatternEnable() {
        return this.isColorPatternEnable;
    }

    public boolean is3dTextEnable() {
        return this.is3dTextEnable;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    public void setColor4(int color4) {
        this.color4 = color4;
    }

    public void setColor5(int color5) {
        this.color5 = color5;
    }

    public void setColorPatternEnable(boolean colorPatternEnable) {
        this.isColorPatternEnable = colorPatternEnable;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setFontSelectPosition(int fontSelectPosition) {
        this.fontSelectPosition = fontSelectPosition;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Only stores the flag that is3dTextEnable reads back; it does not reset the 3D colour or
     * depth.
     */
    public void set3dTextEnable(boolean is3dTextEnable) {
        this.is3dTextEnable = is3dTextEnable;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public void setShadowX(int shadowX) {
        this.shadowX = shadowX;
    }

    public void setShadowY(int shadowY) {
        this.shadowY = shadowY;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setText3DColor(int text3DColor) {
        this.text3DColor = text3DColor;
    }

    public void setText3dDepth(int text3dDepth) {
        this.text3dDepth = text3dDepth;
    }

    public void setTextBlend(BlendModeCompat textBlend) {
        this.textBlend = textBlend;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextCurving(int textCurving) {
        this.textCurving = textCurving;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight = textHeight;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextSpace(float textSpace) {
        this.textSpace = textSpace;
    }

    public void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }
}
