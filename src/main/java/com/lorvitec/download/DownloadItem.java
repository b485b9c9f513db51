/*
 * Serializable record describing one download: its source URL, title, total and downloaded size,
 * elapsed time, progress, speed, image URL and local file path, plus two separate integer codes,
 * status and state. Status starts at 6, the value DownloadActivity treats as a paused task that a
 * click resumes; that screen reads and writes status to choose between pause, resume and cancel.
 * The getters and setters only read and write the fields, and toString reports only size, status,
 * downloaded size and download time.
 */
package com.lorvitec.download;

import java.io.Serializable;

public class DownloadItem implements Serializable {

    /**
     * 下载链接
     */
    private String trackUrl;
    /**
     * 名称
     */
    private String title;
    /**
     * 大小
     */
    private int size;
    /**
     * 下载的状态
     */
    private int status = 6;
    /**
     * 已经下载的大小
     */
    private int downloadedSize;
    /**
     * 下载所花费的时间
     */
    private int downloadTime;

    /**
     * Held apart from title; nothing in this class links the two.
     */
    private String name;

    /**
     * Stored as given; no setter here checks a range or derives it from downloadedSize and size.
     */
    private double progress;

    /**
     * Independent of status: setting one never changes the other, and DownloadActivity's actions
     * use status only.
     */
    private int state; // 状态

    /**
     * A double, unlike the int sizes and time; its units are whatever the caller sets.
     */
    private double speed; // 速度
    private String imageUrl;
    private String localPath;

    public double getSpeed() {
        return speed;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(int downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * Reads trackUrl; the URL accessors are named after "url" while the field keeps its own name.
     */
    public String getUrl() {
        return trackUrl;
    }

    public void setUrl(String url) {
        this.trackUrl = url;
    }

    /**
     * Values used by DownloadActivity: 3 means downloading (a click pauses), 6 paused (a click
     * resumes), 2 cancelled.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Leaves out URL, title, name, progress, speed and paths, so two different downloads can print
     * the same text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("size : " + size).append(" downloadstatus : " + status)
                .append(" downloadedsize : " + downloadedSize).append(" downloadtime : " + downloadTime);
        return builder.toString();
    }
}
