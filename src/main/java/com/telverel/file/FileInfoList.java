package com.telverel.file;

/**
 * One file row: its name and its type (the extension).
 */
public class FileInfoList {
    public String name;
    public String type;
}
