/*
 * An image view for toolbars that, on every image change, tints through FMSImageView with SRC_IN
 * and fixes its own height and horizontal margins from dimension resources. Setting the image also
 * makes the view clickable.
 */
package com.zalnolin.fmslib.ui

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalnolin.fmslib.R
import kotlin.math.roundToInt

class FMSToolbarButton : FMSImageView {
    /**
     * Constructor
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Constructor
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Constructor
     */
    constructor(context: Context) : super(context)

    override fun setImageResource(resId: Int) {
        // The tag is set first, and then the call goes to the two-argument FMSImageView overload
        // with SRC_IN mode.
        tag = context.resources.getString(R.string.fmsButtonColor)
        super.setImageResource(resId, PorterDuff.Mode.SRC_IN)
        val height = context.resources.getDimension(R.dimen.fmsToolbarButtonHeight)
        val margin = context.resources.getDimension(R.dimen.fmsToolbarButtonMargin)
        // Each call replaces any existing layout params. The dimensions are rounded to whole
        // pixels, so 47.6 becomes 48.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height.roundToInt())
        lp.marginStart = margin.roundToInt()
        lp.marginEnd = margin.roundToInt()
        layoutParams = lp
        isClickable = true
    }
}
