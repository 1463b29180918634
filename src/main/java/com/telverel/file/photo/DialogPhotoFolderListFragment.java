package com.telverel.file.photo;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telverel.file.ContentAdapterFolder;
import com.telverel.file.FolderInfoList;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The image folders of MediaStore, one row per bucket: its name, its image count and its first
 * image.
 */
public class DialogPhotoFolderListFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vitali_folder_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.folder_list);
        listView.setAdapter(new ContentAdapterFolder(getActivity(), getPhotoFolderList(),
                ContentAdapterFolder.PHOTO_FOLDER, ContentAdapterFolder.VIEW_TYPE_LIST_VIEW));
        return view;
    }

    /**
     * Buckets in the order MediaStore returns their first image.
     */
    private List<FolderInfoList> getPhotoFolderList() {
        Map<String, FolderInfoList> folders = new LinkedHashMap<String, FolderInfoList>();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                if (!folders.containsKey(bucketId)) {
                    FolderInfoList folder = new FolderInfoList();
                    folder.folder_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    folder.folder_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    folder.thumbnailID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    folders.put(bucketId, folder);
                    counts.put(bucketId, 0);
                }
                counts.put(bucketId, counts.get(bucketId) + 1);
            }
            cursor.close();
        }
        List<FolderInfoList> folderList = new ArrayList<FolderInfoList>();
        for (Map.Entry<String, FolderInfoList> entry : folders.entrySet()) {
            entry.getValue().folder_count = String.valueOf(counts.get(entry.getKey()));
            folderList.add(entry.getValue());
        }
        Log.d("AWSENDER", "DialogPhotoFolderListFragment::getPhotoFolderList size = " + folderList.size());
        return folderList;
    }
}
