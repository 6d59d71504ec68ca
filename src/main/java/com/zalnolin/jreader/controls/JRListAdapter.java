/*
 * Builds a list row view for every issue up front in the constructor, filling cover, title,
 * description, blurb and date, and afterwards only hands those prebuilt views back by position.
 * Each row keeps its issue as the view tag, while getItem returns null and getItemId returns 0.
 */
package com.zalnolin.jreader.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalnolin.jreader.R;

import java.util.ArrayList;

/**
 * List adapter with one prebuilt view per issue
 *
 */
public class JRListAdapter extends BaseAdapter implements ListAdapter
{

        /**
         * One inflated row per issue, in source order; empty when the source is null.
         */
        View[] views;
        public JRListAdapter (ArrayList<JRIssue> source ,Context context)
        {
            if(source!=null)
            {
            views=new View[source.size()];
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for(int i=0;i<views.length;i++)
            {
                views[i]=new View(context);
                views[i]=inflater.inflate(R.layout.jreader_index_list_item, null,false);
                
                TextView date=(TextView)views[i].findViewById(R.id.TextViewDate);

                ImageView cover=(ImageView)views[i].findViewById(R.id.cover);
                TextView title=(TextView)views[i].findViewById(R.id.TextViewTitle);
                TextView description=(TextView)views[i].findViewById(R.id.TextViewdescription);
                TextView blurb=(TextView)views[i].findViewById(R.id.TextViewBlurb);

                
                try
                {
                    // decodeFile loads the full-size image; a missing file yields null and an
                    // empty cover, and running out of memory is caught and also leaves the cover
                    // empty.
                    Bitmap bmp = BitmapFactory.decodeFile(source.get(i).getCover().getPath());
                    cover.setImageBitmap(bmp);
                    
                    
                }
                catch (OutOfMemoryError e)
                {
                    cover.setImageBitmap(null);
                }
                title.setText(source.get(i).getTitle());
                description.setText(source.get(i).getDescription());

                // getBlurb must not be null here; an empty blurb hides its text view so it takes
                // no space.
                if ( ( source.get(i).getBlurb() ).length() > 0 )
                {
                    blurb.setText(source.get(i).getBlurb());
                }
                else
                {
                    blurb.setVisibility(View.GONE);
                }

                // Formats with the issue's own pattern, so MMMM yyyy gives the full month name and
                // year.
                date.setText(DateFormat.format(  source.get(i).getDateFormat(),source.get(i).getDate()));
                
                
                // The issue object stays on the row so code holding the view can get it back.
                views[i].setTag(source.get(i));
                
            }
            }
            else
            {
                views=new View[0];
            }
        }
    
    @Override
    public int getCount()
    {
        return views.length;
    }

    @Override
    public Object getItem(int arg0)
    {
        return null;
    }

    @Override
    public long getItemId(int arg0)
    {
        return 0;
    }

    @Override
    public View getView(int position, View arg1, ViewGroup arg2)
    {
        // The recycled view argument is ignored; each position always returns the same prebuilt
        // row.
        return views[position];
    }

    
}
