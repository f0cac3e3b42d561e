/*
 * A serializable holder for one selected media item. It stores the item's location as a string (a
 * plain path or a Uri's string form), flags for deletion, image, silence and video-or-GIF, and
 * several int timing values. Each constructor sets only some fields, so the rest keep Java
 * defaults (false or 0) until their setters run. getUri and setUri convert between the stored
 * string and a Uri.
 */
package com.zenvorio.picvoice.utils;

import android.net.Uri;

import java.io.Serializable;

public class SelectedItem implements Serializable {
    String path;
    boolean shouldDelete;
    boolean image;
    int start;
    int end;
    int duration;
    int pauseProgress;
    int globalStart;
    int globalEnd;
    boolean silent;
    int playCount;
    boolean videoOrGif;

    public SelectedItem(String path, boolean shouldDelete, boolean isImage) {
        this.path = path;
        this.shouldDelete = shouldDelete;
        this.image = isImage;
    }

    public SelectedItem(Uri uri, boolean shouldDelete, boolean isImage) {
        // A null uri is stored as an empty string rather than null, so the path from this
        // constructor is never null.
        this.path = uri != null ? uri.toString() : "";
        this.shouldDelete = shouldDelete;
        this.image = isImage;
    }

    /**
     * The image flag is not set here and stays false.
     */
    public SelectedItem(Uri uri, boolean shouldDelete) {
        this.path = uri != null ? uri.toString() : "";
        this.shouldDelete = shouldDelete;
    }

    public SelectedItem(boolean isSilent, int globalStart, int globalEnd, int duration) {
        // A silent item has no media location, so its path is an empty string.
        this.path = "";
        this.silent = isSilent;
        this.globalStart = globalStart;
        this.globalEnd = globalEnd;
        // Integer division truncates: a globalStart of 2500 gives a start of 2, and 999 gives 0.
        this.start = globalStart / 1000;
        this.end = globalEnd / 1000;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean shouldDelete() {
        return shouldDelete;
    }

    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setUri(Uri uri){
        // Unlike the constructors, this calls toString directly, so uri must not be null.
        this.path = uri.toString();
    }
    public Uri getUri(){
        // Returns null only if the path is null, which can happen through setPath or the String
        // constructor.
        return this.path != null ? Uri.parse(this.path) : null;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int length) {
        this.duration = length;
    }

    public int getPauseProgress() {
        return pauseProgress;
    }

    public void setPauseProgress(int pauseProgress) {
        this.pauseProgress = pauseProgress;
    }

    public int getGlobalStart() {
        return globalStart;
    }

    public void setGlobalStart(int globalStart) {
        this.globalStart = globalStart;
    }

    public int getGlobalEnd() {
        return globalEnd;
    }

    public void setGlobalEnd(int globalEnd) {
        this.globalEnd = globalEnd;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public boolean isVideoOrGif() {
        return videoOrGif;
    }

    public void setVideoOrGif(boolean videoOrGif) {
        this.videoOrGif = videoOrGif;
    }
}
