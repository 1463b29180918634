package com.telverel.file.video;

import android.app.Fragment;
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

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The video folders of MediaStore, one row per bucket with its video count. The adapter also gets
 * each folder's videos (their paths).
 */
public class VitaliVideoFolderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vitali_folder_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.folder_list);

        Map<String, FolderInfoList> folders = new LinkedHashMap<String, FolderInfoList>();
        Map<String, ArrayList<Object>> files = new LinkedHashMap<String, ArrayList<Object>>();
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA
        };
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if (!folders.containsKey(bucketId)) {
                    FolderInfoList folder = new FolderInfoList();
                    folder.folder_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    folder.folder_path = new File(path).getParent();
                    folder.thumbnailID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    folders.put(bucketId, folder);
                    files.put(bucketId, new ArrayList<Object>());
                }
                files.get(bucketId).add(path);
            }
            cursor.close();
        }

        List<FolderInfoList> folderList = new ArrayList<FolderInfoList>();
        ArrayList<ArrayList<Object>> folderFileList = new ArrayList<ArrayList<Object>>();
        for (String bucketId : folders.keySet()) {
            folders.get(bucketId).folder_count = String.valueOf(files.get(bucketId).size());
            folderList.add(folders.get(bucketId));
            folderFileList.add(files.get(bucketId));
        }
        Log.d("AWSENDER", "VitaliVideoFolderFragment::onCreateView folders = " + folderList.size());

        ContentAdapterFolder adapter = new ContentAdapterFolder(getActivity(), folderList,
                ContentAdapterFolder.VIDEO_FOLDER, ContentAdapterFolder.VIEW_TYPE_LIST_VIEW);
        adapter.setFolderFileList(folderFileList);
        listView.setAdapter(adapter);
        return view;
    }
}
