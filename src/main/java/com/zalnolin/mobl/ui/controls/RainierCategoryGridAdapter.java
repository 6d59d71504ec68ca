/*
 * Binds a list of component categories to grid cards, each showing the category title, a progress
 * bar while the category's image is generated at the card's size, and a click that asks the
 * hosting launcher activity to open a pop-up for that category and its position. The generated
 * image is applied on the UI thread and dropped if the card has since been bound to another
 * category. A nested item decoration spreads horizontal space so a row narrower than the screen
 * sits centered, and a nested view holder caches the card's child views.
 */
package com.zalnolin.mobl.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnolin.mobl.MOBLComponentCategory;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.ui.activity.LauncherRainierActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RainierCategoryGridAdapter extends RecyclerView.Adapter<RainierCategoryGridAdapter.RainierComponentsViewHolder> {
    private List<MOBLComponentCategory> objects;
    private Activity activity;

    public RainierCategoryGridAdapter(Activity activity, ArrayList<MOBLComponentCategory> objects){
        this.activity = activity;

        // A non-null list is kept by reference, not copied, so updateData's clear and addAll also
        // change the caller's list.
        if(objects != null)
            this.objects = objects;
        else
            this.objects = new ArrayList<>();
    }

    public void updateData(ArrayList<MOBLComponentCategory> objects){
        this.objects.clear();
        this.objects.addAll(objects);
        // A full data-set change rebinds every visible card.
        notifyDataSetChanged();
    }

    private void addAll(Collection<? extends MOBLComponentCategory> collection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            objects.addAll(collection);
        } else {
            for (MOBLComponentCategory item : collection) {
                objects.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public RainierComponentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.rainier_lancher_category_grid_item, parent, false);

        RainierComponentsViewHolder rainierComponentsViewHolder = new RainierComponentsViewHolder(layoutView);

        return rainierComponentsViewHolder;
    }

    @Override
    public void onBindViewHolder(RainierComponentsViewHolder holder, final int position) {
        // The category and position are captured at bind time, and the click listener uses these
        // captured values.
        final MOBLComponentCategory category = objects.get(position);

        holder.categoryTitle.setText(category.title());

        setCategoryImage(category, holder.categoryImage, holder.categoryProgressBar);

        holder.categoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCategoryClick(category, position);
            }
        });
    }

    private void setCategoryImage(final MOBLComponentCategory category, final ImageView img, final ProgressBar progress) {
        progress.setVisibility(View.VISIBLE);
        // The tag marks which category this image view currently shows; the callback compares
        // against it to discard images from a recycled binding.
        img.setTag(category);
        // The sizes are converted to pixels, so the image is generated at the card's exact pixel
        // size.
        int width = activity.getResources().getDimensionPixelSize(R.dimen.container_categories_card_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.container_categories_card_height);

        category.generateImage(width, height, new MOBLComponentCategory.ImageGenerationCallback() {
            @Override
            public void run(final Bitmap image) {
                // The callback may arrive on any thread, so views are touched only inside
                // runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Identity check: if the view was rebound to another category before the
                        // image arrived, it is left alone and its progress bar keeps showing.
                        if (img.getTag() != category) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        img.setImageBitmap(image);
                    }
                });
            }
        });

    }

    public void onCategoryClick(MOBLComponentCategory category, int position){
        // The hosting activity must be a LauncherRainierActivity for this cast to succeed.
        LauncherRainierActivity launcherRainierActivity = (LauncherRainierActivity)activity;
        launcherRainierActivity.startComponentPopUpActivity(category, position);
    }

    private int getCenterOffsetForPosition(int position, int itemWidth) {
        int offset = 0;

        return offset;
    }

    /**
     * Gives each item left and right insets so that a row of fixed-width items narrower than the
     * screen is centered, with a fixed gap between neighbours when there is room for it.
     */
    public static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;
        private int mItemWidth;
        private int mScreenWidth;
        private int mScreenHeight;

        public ItemOffsetDecoration(int itemOffset, int itemWidth, int screenWidth, int screenHeight) {
            mItemOffset = itemOffset;
            mItemWidth = itemWidth;
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId, @DimenRes int itemWidth,
                                    int screenWidth, int screenHeight) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId),
                    context.getResources().getDimensionPixelSize(itemWidth), screenWidth, screenHeight);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // The count comes from the layout state, so it reflects all items in the adapter, not
            // only those attached.
            int itemCount = state.getItemCount();

            // the width occupied by the items without the margins
            int netItemWidth = mItemWidth*itemCount;

            // Example: screen 1000, item width 200, 3 items, offset 20 gives a net width of 600,
            // empty space 400, and an even share of 400/4 = 100.
            if(mScreenWidth > netItemWidth){
                // the empty space
                int emptySpace = mScreenWidth - netItemWidth;

                // the available margin space
                // the empty space is shared as margin to the left, right and in between the cards
                int offsetSpaceAvailable = emptySpace/(itemCount + 1);

                // Continuing the example: 100 > 20, so the gaps between items take 20*2*(3-1) = 80
                // and each outer edge gets (400-80)/2 = 160. The insets are 160|20, 20|20, 20|160,
                // adding up to 1000.
                if(offsetSpaceAvailable > this.mItemOffset){
                    int standardMarginSpace = this.mItemOffset*2*(itemCount - 1);
                    offsetSpaceAvailable = (emptySpace - standardMarginSpace)/2;

                    if(parent.getChildPosition(view) == 0){
                        outRect.set(offsetSpaceAvailable, 0, this.mItemOffset, 0);
                    }else if(parent.getChildPosition(view) == (itemCount - 1)) {
                        outRect.set(this.mItemOffset, 0, offsetSpaceAvailable, 0);
                    }else{
                        outRect.set(this.mItemOffset, 0, this.mItemOffset, 0);
                    }
                }else{
                    // When the even share is no larger than the standard offset, every item gets
                    // that share on its left side, and the last item also on its right side.
                    int rightOffset = parent.getChildPosition(view) == (itemCount - 1) ? offsetSpaceAvailable : 0;
                    // Example: screen 1000, item width 300, 3 items, offset 40 gives empty space
                    // 100 and a share of 25, which is not above 40. Each item gets 25 on its left
                    // and the last also 25 on its right: 4*25 + 900 = 1000.
                    outRect.set(offsetSpaceAvailable, 0, rightOffset, 0);
                }
            }else{
                // When items fill or overflow the screen, each simply gets the fixed offset on
                // both sides.
                outRect.set(this.mItemOffset, 0, this.mItemOffset, 0);
            }
        }
    }

    /**
     * Caches the card's title, image and progress views so binding does not search the layout
     * again.
     */
    public static final class RainierComponentsViewHolder extends RecyclerView.ViewHolder{
        ImageView categoryImage;
        TextView categoryTitle;
        ProgressBar categoryProgressBar;
        CardView categoryCard;

        public RainierComponentsViewHolder(View itemView) {
            super(itemView);
            categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
            categoryTitle = (TextView) itemView.findViewById(R.id.categoryTitle);
            categoryProgressBar = (ProgressBar) itemView.findViewById(R.id.categoryProgressBar);
            // The inflated layout's root must be a CardView; clicks are set on the whole card.
            categoryCard = (CardView) itemView;
        }
    }
}
