package com.zalnolin.mobl.catalog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.utils.ImageLoader;

import java.util.ArrayList;

/**
 * Rows of products, each with its name and its icon. Icons are loaded by the shared ImageLoader,
 * which keeps them in the cache folder under the icon url's hash code (ProductDetailActivity reads
 * them from there).
 */
public class MyAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<RowItem> rowItems;
    private ImageLoader loader;

    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    /**
     * context must be an Activity, because the image loader call casts it.
     */
    public MyAdapter(Context context, ArrayList<RowItem> items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        rowItems = items;
        loader = BaseTargetFactory.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public RowItem getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lancher_catalog_list_item_icon_text, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.text.setTextColor(mContext.getResources().getColor(R.color.lancherTextColor));
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RowItem item = getItem(position);
        holder.text.setText(item.getTitle());
        loader.DisplayImage(item.getIcon(), (Activity) mContext, holder.icon);
        return convertView;
    }

    /**
     * Drops the icon loads still queued for this list's rows.
     */
    public void destroy() {
        loader.CleanPhotoQ();
    }
}
