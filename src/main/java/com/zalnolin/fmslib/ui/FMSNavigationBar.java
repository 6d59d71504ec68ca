/*
 * Builds a horizontal bar with three children, added in this order: a left container for item
 * views, a bold centred title, and a right container for item views. The constructor sets each
 * child's linear-layout params so that the title takes whatever width the two wrap-content side
 * containers leave over. Callers then fill the sides with setLeftItems and setRightItems and set
 * the text with setTitle.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FMSNavigationBar extends LinearLayout
{
    private LinearLayout leftLayout;
    private ArrayList<View> leftItems;
    private LinearLayout rightLayout;
    private ArrayList<View> rightItems;
    private FMSTextView titleView;

    public FMSNavigationBar(Context context)
    {
        this(context, null);
    }

    public FMSNavigationBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FMSNavigationBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        titleView = new FMSTextView(context);
        leftLayout = new LinearLayout(context);
        rightLayout = new LinearLayout(context);

        // The order of these calls fixes the left-to-right positions in the horizontal layout.
        addView(leftLayout);
        addView(titleView);
        addView(rightLayout);

        setOrientation(LinearLayout.HORIZONTAL);

        // A bar built in code has no layout params yet, so default params are filled in here; the
        // same null check is repeated for each child.
        LayoutParams params = (LayoutParams) getLayoutParams();
        if (params == null) {
            params = (LayoutParams) generateDefaultLayoutParams();
        }
        // Layout param sizes are in pixels, so the bar is 44 pixels tall on every screen density.
        params.height = 44;
        params.width = LayoutParams.MATCH_PARENT;
        params.weight = 0f;
        params.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(params);

        params = (LayoutParams) titleView.getLayoutParams();
        if (params == null) {
            params = (LayoutParams) generateDefaultLayoutParams();
        }
        // With width 0 and weight 1, the title gets the leftover width. On a 360-pixel bar with a
        // 48-pixel left side and a 96-pixel right side, the title is 216 pixels wide.
        params.weight = 1;
        params.width = 0;
        params.gravity = Gravity.CENTER;
        params.height = LayoutParams.WRAP_CONTENT;
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.CENTER);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(16);
        titleView.setLines(2);
        titleView.setTypeface(null, Typeface.BOLD);

        params = (LayoutParams) leftLayout.getLayoutParams();
        if (params == null) {
            params = (LayoutParams) generateDefaultLayoutParams();
        }
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.MATCH_PARENT;
        params.weight = 0f;
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        leftLayout.setLayoutParams(params);
        leftLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        params = (LayoutParams) rightLayout.getLayoutParams();
        if (params == null) {
            params = (LayoutParams) generateDefaultLayoutParams();
        }
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.MATCH_PARENT;
        params.weight = 0f;
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightLayout.setLayoutParams(params);
        rightLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    /**
     * Clears the container, keeps a copy of the list, and adds each view in list order.
     * removeAllViews first detaches the views from the previous call, so the same views can be
     * passed again without addView failing on a view that already has a parent.
     */
    public void setLeftItems(List<View> items) {
        leftLayout.removeAllViews();
        leftItems = new ArrayList<>();
        leftItems.addAll(items);
        for(View v : leftItems) {
            leftLayout.addView(v);
        }
    }

    /**
     * Works the same way as setLeftItems, for the right container.
     */
    public void setRightItems(List<View> items) {
        rightLayout.removeAllViews();
        rightItems = new ArrayList<>();
        rightItems.addAll(items);
        for(View v : rightItems) {
            rightLayout.addView(v);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
