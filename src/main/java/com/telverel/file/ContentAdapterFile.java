/*
 * Adapter for a list of document files, one row per FileInfoList entry, showing its name and an
 * icon picked from its type. The five icon bitmaps are decoded once in the constructor and shared
 * by all rows until releaseBitmap recycles them. Rows are reused through a ViewHolder kept in the
 * view's tag, and the text size is read from the hosting MainActivity's settings on each bind.
 */
package com.telverel.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.wifidocutil.Cus_ArrayList;
import com.extron.sharelink.R;

public class ContentAdapterFile extends BaseAdapter {

    /**
     * Must be a MainActivity: getView casts it to read the file text size.
     */
    private Context mContext = null;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so the count and rows follow the caller's list.
     */
    private Cus_ArrayList<FileInfoList> items;
    private Bitmap mIconDoc;
    private Bitmap mIconExl;
    private Bitmap mIconPpt;
    private Bitmap mIconPdf;
    private Bitmap mIconTxt;
    public ContentAdapterFile(Context context,  Cus_ArrayList<FileInfoList> items)
    {
        mInflater = LayoutInflater.from(context);
        this.items = items;
        mIconDoc = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_doc);
        mIconExl = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_xsl);
        mIconPpt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_ppt);
        mIconTxt = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_txt);
        mIconPdf = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pdf);
        mContext = context;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id follows the row slot rather than the file.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Views are inflated and looked up only for a new row; a reused row takes the holder saved
        // in its tag.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.vitali_file_item, null);

            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(android.support.v4.R.id.text);
            try {
                // If the view found is not an ImageView the cast throws; that is only logged and
                // icon stays null.
                holder.icon	= (ImageView)convertView.findViewById(android.support.v4.R.id.icon);
            }catch (Exception e){
                Log.e("AWSENDER", e.toString());
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Substring tests on the lowercased type, tried in order: doc, xls, ppt or pps, pdf, txt;
        // the first family that matches wins, and a type such as "docx" is already caught by
        // "doc".
        if (items.get(position).type.toLowerCase().contains("doc") ||
                items.get(position).type.toLowerCase().contains("docx")){
            holder.text.setText(" " + items.get(position).name);
            holder.icon.setImageBitmap(mIconDoc);
        }else if (items.get(position).type.toLowerCase().contains("xls") ||
                items.get(position).type.toLowerCase().contains("xlsx")){
            holder.text.setText(" " + items.get(position).name);
            holder.icon.setImageBitmap(mIconExl);
        }else if (items.get(position).type.toLowerCase().contains("ppt")  ||
                items.get(position).type.toLowerCase().contains("pptx") ||
                items.get(position).type.toLowerCase().contains("pps")){
            holder.text.setText(" " + items.get(position).name);
            holder.icon.setImageBitmap(mIconPpt);
        }else if (items.get(position).type.toLowerCase().contains("pdf")){
            holder.text.setText(" " + items.get(position).name);
            holder.icon.setImageBitmap(mIconPdf);
        }else if (items.get(position).type.toLowerCase().contains("txt")){
            holder.text.setText(" " + items.get(position).name);
            holder.icon.setImageBitmap(mIconTxt);
        }
        // Applied on every bind, new or reused, so a changed setting shows as rows are redrawn.
        holder.text.setTextSize(((MainActivity)mContext).mTypeSetting.getFileTextSize());
        return convertView;
    }

    /**
     * Recycles the shared icons and clears the fields; rows still on screen draw these same Bitmap
     * objects, so call it only once the list is no longer shown.
     */
    public void releaseBitmap() {
        if(mIconDoc != null){
            mIconDoc.recycle();
        }
        if(mIconExl != null){
            mIconExl.recycle();
        }
        if(mIconPpt != null){
            mIconPpt.recycle();
        }
        if(mIconPpt != null){
            mIconPpt.recycle();
        }
        if(mIconTxt != null){
            mIconTxt.recycle();
        }
        if(mIconPdf != null){
            mIconPdf.recycle();
        }
        mIconDoc = null;
        mIconExl = null;
        mIconPpt = null;
        mIconTxt = null;
        mIconPdf = null;
    }

    /**
     * Per-row cache of view lookups, stored as the row's tag.
     */
    private class ViewHolder
    {
        TextView text;
        ImageView icon;
    }
}
