package com.telverel.file;

/**
 * One folder row. For photos folder_path is the path of the folder's thumbnail image, for other
 * folders the folder's own path; thumbnailID is that image's MediaStore id.
 */
public class FolderInfoList {
    public String folder_name;
    public String folder_count;
    public String folder_path;
    public String thumbnailID;
}
