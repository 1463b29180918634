/*
 * Adapter that lists photo, document or video folders as grid cells or list rows, with the folder
 * type and view type fixed by the constructor. Photo folders show a thumbnail loaded through Glide
 * from paths resolved by PhotoFileGetter, plus the count stored in the folder entry. Document and
 * video folders show a fixed folder icon and a count taken from the per-folder lists set through
 * setFolderFileList. Those lists are matched to folders by position, so they must be set, one per
 * folder, before document or video rows are bound. Rows for the storage root show the device model
 * as their title.
 */
package com.telverel.file;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telverel.file.photo.PhotoFileGetter;
import com.telverel.wifidocutil.CusImageView;
import com.bumptech.glide.Glide;
import com.extron.sharelink.R;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapterFolder extends BaseAdapter {
    private ImageLoader imageLoader;
	private List<FolderInfoList> mFolderList;
	/**
	 * Per-folder file lists indexed like mFolderList; read only for document and video folders, to
	 * show a count.
	 */
	private ArrayList <ArrayList<Object>> mFolderFileList;
	private ArrayList<Object> mFolderThumbList ;
	private Context mContext;
	/**
	 * Static, so all instances share it and each constructor replaces it with one from its own
	 * context.
	 */
	private static LayoutInflater inflater=null;
	private static class ViewHolder
	{
		public TextView tv;
		public ImageView image;
		public TextView count;
	}
	
	/**
	 * Folder types: they choose how getView fills a row and whether setThumbnailLayout resizes it.
	 */
	public static final int PHOTO_FOLDER = 0;
	public static final int DOCUMENT_FOLDER = 1;
	public static final int VIDEO_FOLDER = 2;
	private int mFolderType = PHOTO_FOLDER;
	
	/**
	 * View types: they choose the grid or the list layout when a row is first inflated.
	 */
	public static final int VIEW_TYPE_GRIDE_VIEW = 0;
	public static final int VIEW_TYPE_LIST_VIEW = 1;
	private int mViewType = VIEW_TYPE_GRIDE_VIEW;
	
	public ContentAdapterFolder(Context parent, List<FolderInfoList> folderList, int folderType, int viewType) {
		mContext = parent;
		mFolderList = folderList;
		mFolderType = folderType;
		mViewType = viewType;
		try {
            inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reads the first HelloGallery attribute as a resource id, 0 if it is absent; any
            // error here is only logged and leaves mGalleryItemBackground at 0.
            TypedArray a = parent.obtainStyledAttributes(com.telverel.mirrorop.presenter.R.styleable.HelloGallery);
            mGalleryItemBackground = a.getResourceId(0, 0);
        }catch (Exception e){
        	Log.w("AWSENDER","ContentAdapterFolder::ContentAdapterFolder " + e);
        }
	}
	
	@Override
	public int getCount() {
		if(mFolderList != null){
			return mFolderList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the folder entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The layout and view ids are chosen only when a row is first inflated; a reused row
			// keeps the layout it was built with.
			if( mViewType == VIEW_TYPE_GRIDE_VIEW){
				convertView = inflater.inflate(R.layout.folder_item_gride, null);
				holder.tv = (TextView) convertView.findViewById(R.id.pageText);
				holder.image = (CusImageView) convertView.findViewById(R.id.image);
				holder.count = (TextView)convertView.findViewById(R.id.count);
			}else if( mViewType == VIEW_TYPE_LIST_VIEW){
				convertView = inflater.inflate(R.layout.vitali_folder_item_list, null);
				holder.tv = (TextView) convertView.findViewById(android.support.v4.R.id.text);
				holder.image = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
				holder.count = (TextView)convertView.findViewById(R.id.count);
			}
			convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		// Runs on every bind but only acts for photo folders.
		setThumbnailLayout( convertView, holder.image );

		// the first row gets the rounded top background
		if(position == 0){
			convertView.setBackgroundResource(R.drawable.vitali_dialog_top_corner_selector);
		}else{
			convertView.setBackgroundResource(R.drawable.vitali_selector_file_field_bg);
		}
		
		// Reset on every bind so values from a reused row's previous item don't carry over.
		holder.tv.setMaxLines(1);
		holder.image.setBackgroundColor(Color.TRANSPARENT);
		FolderInfoList item = mFolderList.get(position);
		if (mFolderType == PHOTO_FOLDER) {
			holder.tv.setText( item.folder_name );
			holder.count.setText( item.folder_count );
			// show the device model for folders directly under the storage root
			if (mFolderList.get(position).folder_path != null && !mFolderList.get(position).folder_path.isEmpty()) {
				String target_dir = mFolderList.get(position).folder_path;
				// Trimming the last segment gives the parent: root + "/Pictures" becomes the root,
				// so the title becomes Build.MODEL. A non-empty path must contain a "/", or
				// substring(0, -1) throws.
				target_dir = target_dir.substring(0, target_dir.lastIndexOf("/"));
				String rootPath = Environment.getExternalStorageDirectory().toString();
				if (target_dir.equalsIgnoreCase(rootPath)) {
					holder.tv.setText(Build.MODEL);
				}
			}

			///// Photo Setting. for Thumbnail.
			String strThumbnailID = mFolderList.get(position).thumbnailID;
			// Both paths come from the same thumbnailID; Glide shows the small thumbnail request
			// first and swaps in the full file once it has loaded.
			String thumbnailPath = PhotoFileGetter.getThumbnailPathWithID(mContext, strThumbnailID, false);
			String filePath = PhotoFileGetter.getFilePathWithID( mContext, strThumbnailID, false );
			Glide.with( mContext ).load( filePath ).thumbnail( Glide.with( mContext )
																.load( thumbnailPath ) )
					.into(holder.image);
		}else if (mFolderType == DOCUMENT_FOLDER){
			String[] pathParts = mFolderList.get(position).folder_path.split("/");
			String lastPathPart = pathParts[pathParts.length - 1];
			holder.image.setTag(mFolderList.get(position).folder_path);
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_folder));
			holder.tv.setText(mFolderList.get(position).folder_name);
			// The count is the size of the list at this same position, not folder_count as for
			// photos.
			holder.count.setText("" + mFolderFileList.get(position).size());

			// show the device model for the storage root folder
			if (mFolderList.get(position).folder_path != null && !mFolderList.get(position).folder_path.isEmpty()) {
				String target_dir = mFolderList.get(position).folder_path;
				String rootPath = Environment.getExternalStorageDirectory().toString();
				// Unlike the photo branch, the path itself is compared with the root, so only the
				// root folder gets the model name.
				if (target_dir.equalsIgnoreCase(rootPath)) {
					holder.tv.setText(Build.MODEL);
				}
			}
		}else if (mFolderType == VIDEO_FOLDER){
			holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_folder));
			holder.tv.setText(mFolderList.get(position).folder_name);
			holder.count.setText( "" + mFolderFileList.get(position).size() );
		}
		
		return convertView;
	}

	private void setThumbnailLayout( View in_View, ImageView in_Thumbnail ) {
		if ( mFolderType == PHOTO_FOLDER ) {
			// Both lengths come from the same dimension, so the thumbnail fills its square
			// container; the row layout must contain an iconLayout view.
			int full_length = (int) mContext.getResources().getDimension( R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_LAYOUT_SIZE );
			int thumbnail_length = (int) mContext.getResources().getDimension( R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_LAYOUT_SIZE );
			LinearLayout iconLayout = (LinearLayout) in_View.findViewById( R.id.iconLayout );
			iconLayout.getLayoutParams().width=full_length;
			iconLayout.getLayoutParams().height=full_length;

			in_Thumbnail.getLayoutParams().width=thumbnail_length;
			in_Thumbnail.getLayoutParams().height=thumbnail_length;
		}
	}

	/** Resource **/
    int mGalleryItemBackground;
    /**
     * Must be called before document or video rows are bound; the list is kept by reference and
     * indexed by row position.
     */
    public void setFolderFileList(ArrayList<ArrayList<Object>> tmpFileList){
    	mFolderFileList = tmpFileList;
    }

}
