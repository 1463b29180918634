package com.telverel.file;

/**
 * TODO [photos]
 */
public class PhotoViewerFragment extends ViewerFragment {
}
