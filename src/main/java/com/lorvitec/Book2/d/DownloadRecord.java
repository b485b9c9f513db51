/*
 * Holds a download's URL, name, size, status and path as plain public fields.
 */
package com.lorvitec.Book2.d;

public class DownloadRecord {

    public String url;

    public String name;

    public long size;

    public int status;

    public String path;
}
