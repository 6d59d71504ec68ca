/*
 * Builds a state-dependent image from one drawable resource: tinted bitmap copies serve as the
 * pressed/focused and disabled images, and the normal image is tinted only when a color is
 * requested. The XML constructor reads android:src itself and routes it through setImageResource,
 * so the state images are produced for layouts as well as for code. The tint for the normal state
 * comes from the view's tag when the tag holds a color literal, otherwise from the static
 * tintColor.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.zalnolin.fmslib.R;

/**
 * An ImageView replacement that automatically builds pressed, focused and
 * disabled images from the image set as the source.
 */
public class FMSImageView extends ImageView {
    /**
     * Shared by all instances and read only when an image resource is set, so changing it affects
     * later loads, not images already shown; white means no tint.
     */
    public static int tintColor = Color.WHITE;

    public FMSImageView (Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs == null) return;

        // Read directly so that the overridden setImageResource builds the state list; 0 means the
        // layout gave no src attribute.
        int res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

        // Set up touch feedback by enabling clicks (even if there is no listener
        // assigned)
        setClickable(true);

        if (res != 0) setImageResource(res);
    }

    // This constructor is used by LayoutInflater when inflating from an XML layout
    public FMSImageView (Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // This constructor is used when creating the view programmatically
    public FMSImageView (Context context) {
        super(context);
    }

    @Override
    public void setImageResource (int resId) {
        setImageResource(resId, PorterDuff.Mode.MULTIPLY);
    }

    public void setImageResource (int resId, PorterDuff.Mode mode) {
        StateListDrawable drawable = new StateListDrawable();

        if (resId != 0) {
            Bitmap original = BitmapFactory.decodeResource(getResources(), resId);
            // Copies are needed because setColorFilter draws on the bitmap in place, which
            // requires a mutable bitmap, and each state needs its own pixels.
            Bitmap bitmapFocus = original.copy(Bitmap.Config.ARGB_8888, true); // mutable
            Bitmap bitmapDisabled = original.copy(Bitmap.Config.ARGB_8888, true); // mutable
            Bitmap bitmapNormal = original.copy(Bitmap.Config.ARGB_8888, true); // mutable
            original.recycle();

            setColorFilter(bitmapFocus, getResources().getColor(R.color.btnLight), mode);
            setColorFilter(bitmapDisabled, getResources().getColor(R.color.btnDark), mode);

            BitmapDrawable onHighlight = new BitmapDrawable(getResources(), bitmapFocus);
            BitmapDrawable offDisabled = new BitmapDrawable(getResources(), bitmapDisabled);

            // A StateListDrawable picks the first matching entry, so the specific states come
            // first and the wildcard normal entry is added last.
            drawable.addState(new int[]{android.R.attr.state_pressed}, onHighlight);
            drawable.addState(new int[]{android.R.attr.state_focused}, onHighlight);
            drawable.addState(new int[]{-android.R.attr.state_enabled}, offDisabled);

            Drawable normalDrawable = getResources().getDrawable(resId);
            int tint = Color.WHITE;

            String tag = getTag() == null ? null : getTag().toString();

            // For example a tag of "0xFF3366" is rewritten to "#FF3366" by parseColor; a tag that
            // is not a valid color throws NumberFormatException.
            if (tag != null && (tag.startsWith("0x") || tag.startsWith("#"))) {
                tint = parseColor(getTag().toString());
            }
            else if (tintColor != Color.WHITE) {
                tint = tintColor;
            }

            // With MULTIPLY, white leaves every pixel unchanged, so the untouched resource
            // drawable is used instead of a filtered copy.
            if (tint != Color.WHITE) {
                setColorFilter(bitmapNormal, tint, mode);
                normalDrawable = new BitmapDrawable(getResources(), bitmapNormal);
            }

            drawable.addState(StateSet.WILD_CARD, normalDrawable);

            setImageDrawable(drawable);
        }
    }

    public static void setColorFilter (Bitmap bitmap, int color) {
        setColorFilter(bitmap, color, PorterDuff.Mode.MULTIPLY);
    }

    public static void setColorFilter (Bitmap bitmap, int color, PorterDuff.Mode mode) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
        // Draws the bitmap onto its own canvas through the filter, replacing its pixels with the
        // blended result.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    public static int parseColor (String value) throws NumberFormatException {
        if (value.startsWith("0x")) value = value.replace("0x", "#");
        return Color.parseColor(value);
    }
}
