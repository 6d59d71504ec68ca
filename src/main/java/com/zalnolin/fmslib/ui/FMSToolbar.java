package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FMSToolbar} lays out one or more item views in a horizontal row.
 */

public class FMSToolbar extends LinearLayout {

    private ArrayList<View> items = null;

	public FMSToolbar(Context context) {
		this(context, null);
	}

	public FMSToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FMSToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setOrientation(LinearLayout.HORIZONTAL);

		LayoutParams parms = (LayoutParams) getLayoutParams();

		if (parms == null) {
			parms = generateDefaultLayoutParams();
		}

		// The height is in pixels and is not scaled for density.
		parms.height = 44;
		parms.width = LayoutParams.MATCH_PARENT;
		parms.weight = 0.0f;
		parms.gravity = Gravity.CENTER_VERTICAL;

		setLayoutParams(parms);
	}

    /**
     * Sets the toolbar items to the provided views replacing any content
     * that was previously set.
     *
     * @param items The list of views that will become the items in the
     *              toolbar. May be {@code null}.
     */
    public void setItems(@Nullable List<View> items) {
        setItems(items, false);
    }

    /**
     * Sets the toolbar items to the provided views replacing any content
     * that was previously set.
     *
     * @param items The list of views that will become the items in the
     *              toolbar. May be {@code null}.
     */
    public void setItems(@Nullable List<View> items, boolean animated) {
        // Existing children are removed first, so a view passed again is added back in its new
        // position.
        removeAllViews();

        if (items == null) {
            this.items = null;
        }
        else {
            // Copying the list means later changes to the caller's list do not change the stored
            // items.
            this.items = new ArrayList<>(items);

            for (View view : items) {
                ViewParent parent = view.getParent();

                // A view may have only one parent, and addView throws if it already has one. Only
                // views held by another FMSToolbar are detached here.
                if (parent instanceof FMSToolbar) {
                    ((FMSToolbar)parent).removeView(view);
                }

                addView(view);
            }
        }
    }

    /**
     * Returns the items shown in the toolbar.
     *
     * @return The {@link View}s that were set as the items in the toolbar.
     */
    public @Nullable ArrayList<View> getItems() {
        // When no items were set, the current children, such as views inflated from XML, are
        // adopted. If there are no children, null is returned.
        if (items == null) {
            ArrayList<View> temp = new ArrayList<>();

            for (int i = 0; i < getChildCount(); i++) {
                temp.add(getChildAt(i));
            }

            if (!temp.isEmpty()) {
                items = temp;
            }
        }

        return items;
    }

}
