/*
 * Turns a list of components into RecyclerView grid cards, each holding an icon, a title of one or
 * two lines, an optional badge, and hidden delete and favourite markers. Each holder builds its
 * card in code on first bind, and later binds only refresh the icon, title and badge. A long click
 * (wired only when drag is disabled) switches on a "shaking" edit mode: cards wobble, delete
 * buttons appear if removal is enabled, and favourite status is toggled when favourites are shown.
 * Taps open a component through the listener only outside shaking mode. Move callbacks reorder the
 * backing list in place, and dismissal removes an entry after a confirmation dialog.
 */
package com.zalnolin.mobl.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSDialog;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.AnimatedLinearLayout;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RainierComponentsGridAdapter extends RecyclerView.Adapter<RainierComponentsGridAdapter.RainierComponentsViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Feature switch for shaking mode; isShakingActive() needs both this and the runtime flag, so
     * turning it off hides wobble and delete buttons even while the mode flag stays set.
     */
    private boolean isShakingEnabled = true;
    private boolean isRemovingEnabled = true;
    private static int ANIMATION_DURATION = 250;

    /**
     * Used to build views, load resources, and as the owner of the removal dialog.
     */
    private Activity activity;
    private MOBLComponentManager componentManager;
    private ComponentActionListener componentActionListener;

    /**
     * Holds the caller's list itself, not a copy, so updateData, moves and removals change the
     * list that was passed in.
     */
    private final List<MOBLComponent> objects;
    private boolean isDisplayFavourites = false;
    private boolean isDragEnabled = true;
    private boolean isBadgeEnabled = false;
    private boolean isShakingActive = false;
    /**
     * Pixel side of the square icon; the delete and favourite buttons and the container width are
     * derived from it in createView.
     */
    private int mIconWidth = 0;

    public RainierComponentsGridAdapter(Activity activity, ArrayList<MOBLComponent> members, int iconWidth) {
        this.activity = activity;

        // A null list becomes an empty grid rather than failing later in getItemCount.
        if (members != null) {
            objects = members;
        } else {
            objects = new ArrayList<MOBLComponent>();
        }

        componentManager = BaseTargetFactory.getInstance().componentManager();
        mIconWidth = iconWidth;
    }

    public void setShakingEnabled(boolean shakingEnabled) {
        isShakingEnabled = shakingEnabled;
    }

    public void setRemovingEnabled(boolean removingEnabled) {
        isRemovingEnabled = removingEnabled;
    }

    public void setDisplayFavourites(boolean isDisplayFavourites) {
        this.isDisplayFavourites = isDisplayFavourites;
    }

    public void setDragEnabled(boolean dragEnabled) {
        isDragEnabled = dragEnabled;
    }

    public boolean isDragEnabled() {
        return isDragEnabled;
    }

    public void setIsShakingActive(boolean isShakingActive) {
        this.isShakingActive = isShakingActive;
        // Rebinds every item, so each visible card starts or stops wobbling and shows or hides its
        // delete button to match the new mode.
        notifyDataSetChanged();
    }

    public void setComponentActionListener(ComponentActionListener componentActionListener) {
        this.componentActionListener = componentActionListener;
    }

    public void onTouch() {
        // Cancel shaking mode.
        if (isShakingActive()) {
            setIsShakingActive(false);
            notifyDataSetChanged();
        }
    }

    public boolean isShakingActive() {
        // Effective mode is the feature switch AND the runtime flag; every visual and click
        // decision in this class goes through this method.
        return isShakingEnabled && isShakingActive;
    }

    public void updateData(ArrayList<MOBLComponent> members) {
        // Clears before copying, so the grid shows exactly the new members and none of the old
        // ones.
        objects.clear();
        objects.addAll(members);

        notifyDataSetChanged();
    }

    private void addAll(Collection<? extends MOBLComponent> members) {
        if (Build.VERSION.SDK_INT >= 11) {
            objects.addAll(members);
        } else {
            for (MOBLComponent member : members) {
                objects.add(member);
            }
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public void onViewDetachedFromWindow(final RainierComponentsViewHolder holder)
    {
        // Stops the wobble on cards leaving the screen so a recycled holder does not keep
        // animating.
        holder.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public RainierComponentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout root must be a FrameLayout, because the holder casts it to one; the card
        // itself is added later, in onBindViewHolder.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rainier_lancher_component_grid_item, parent, false);
        return new RainierComponentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RainierComponentsViewHolder holder, final int position) {
        MOBLComponent component = objects.get(position);
        holder.component = component;

        // Detaching first is required: the same cardView is added back below, and adding a view
        // that already has a parent throws IllegalStateException. Clearing the animation resets
        // any wobble before it is decided again.
        holder.group.removeAllViews();
        holder.clearAnimation();

        if (holder.cardView == null) {
            // The card is built only once per holder, so the delay given to AnimatedLinearLayout
            // comes from the first position this holder was bound to.
            holder.cardView = (LinearLayout) createView(component, position);
        } else {

            // A reused card is looked up by the ids set in createView, so those ids and these
            // lookups must stay in step.
            setComponentIconImage(component, (ImageView) holder.cardView.findViewById(R.id.rainier_image_view_icon));
            setComponentTitleText(component, (TextView) holder.cardView.findViewById(R.id.rainier_component_title));

            if (isBadgeEnabled) {
                BadgeView badgeView = (BadgeView) holder.cardView.findViewById(R.id.rainier_component_badge);
                String badgeText = component.badgeText();
                if (badgeText != null) {
                    badgeView.setText(badgeText);
                    badgeView.show();
                } else {
                    badgeView.hide();
                }
            }

        }

        // Tags the card with its current component so code reading the view sees the rebound item,
        // not the first one.
        holder.cardView.setTag(component);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onClickPressed, which ignores taps while shaking mode is active.
                onClickPressed(holder);
            }
        });

        // The long click only enters edit mode when drag is disabled. Returning false leaves the
        // event unconsumed.
        if(!isDragEnabled) {
            holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickPressed(holder);
                    return false;
                }
            });
        }

        if (isRemovingEnabled) {
            holder.setRemoveOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bound position may be stale after earlier removals or moves.
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onItemDismiss(adapterPosition);
                    }
                }
            });
        }
        // Re-attaches the card after removeAllViews above; the holder's root always holds exactly
        // one card.
        holder.group.addView(holder.cardView);

        if (isShakingActive()) {
            holder.startShakingAnimation();
        }

        // Delete buttons show only when removal is allowed and shaking mode is in effect;
        // otherwise they stay INVISIBLE, keeping their space in the layout.
        holder.setDeleteVisibility(isRemovingEnabled && isShakingActive());
        if(isDisplayFavourites) {
            // The favourite marker is refreshed only in favourites mode; otherwise it keeps
            // whatever state createView or an earlier bind left.
            holder.setFavoriteVisibility(componentManager.isComponentFavourite(component));
        }

    }

    private View createView(MOBLComponent component, int position) {

        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay();
        // Button side is 28% of the icon, truncated. For example, an icon width of 100 gives
        // buttons of 28, and the container is 128 wide, leaving room for the delete button at the
        // top right.
        int iconlayoutHeight =  mIconWidth;
        int iconButtonSize = (int) (iconlayoutHeight * 0.28);

        // make vertical container layout
        AnimatedLinearLayout layoutContainer = new AnimatedLinearLayout(activity, position*50L);
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
        layoutContainer.setFocusable(false);
        LinearLayout.LayoutParams layoutContainerParams = new LinearLayout.LayoutParams(iconlayoutHeight + iconButtonSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutContainer.setLayoutParams(layoutContainerParams);

        //make RelativeLayout for icons
        RelativeLayout layoutIconComponent = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutIconComponentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutIconComponent.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutIconComponentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutIconComponent.setLayoutParams(layoutIconComponentParams);

        // make icon
        ImageView icon = new ImageView(activity);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconlayoutHeight, iconlayoutHeight);
        iconParams.setMargins(0, 0, 0, 0);
        icon.setLayoutParams(iconParams);
        icon.setPadding(0 + 5, 0, 5 + 0, 5 + 0);
        icon.setId(R.id.rainier_image_view_icon);
        layoutIconComponent.addView(icon);

        // make text view
        TextView text = new TextView(activity);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        text.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        text.setLayoutParams(textLayoutParams);
        text.setId(R.id.rainier_component_title);
        text.setTextColor(activity.getResources().getColor(R.color.launcherComponentLabelColor));
        text.setTextSize(10);
        // Starts at two lines; setComponentTitleText below switches to a single line for one-word
        // names.
        text.setLines(2);

        // The delete button gets its own full-width row above the icon, starts INVISIBLE, and is
        // shown by setDeleteVisibility while shaking.
        ImageView imDelete = new ImageView(activity);
        imDelete.setId(R.id.rainier_image_delete);

        RelativeLayout layoutDelete = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutParamsDelete = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutDelete.setLayoutParams(layoutParamsDelete);

        RelativeLayout.LayoutParams paramsIconDelete = new RelativeLayout.LayoutParams(iconButtonSize, iconButtonSize);
        imDelete.setBackground(ContextCompat.getDrawable(activity, R.drawable.rainier_delete_component_icon));
        paramsIconDelete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.rainier_image_view_icon);
        paramsIconDelete.addRule(RelativeLayout.ALIGN_PARENT_END, R.id.rainier_image_view_icon);
        imDelete.setLayoutParams(paramsIconDelete);
        imDelete.setDuplicateParentStateEnabled(false);
        imDelete.setClickable(true);
        imDelete.setVisibility(View.INVISIBLE);
        layoutDelete.addView(imDelete);

        // make image favourites
        ImageView imFavourite = new ImageView(activity);
        imFavourite.setId(R.id.rainier_image_favourite);

        RelativeLayout.LayoutParams paramsIconHeart = new RelativeLayout.LayoutParams(iconButtonSize, iconButtonSize);
        paramsIconHeart.setMargins(0, 5, 10, 0);
        imFavourite.setBackground(ContextCompat.getDrawable(activity, R.drawable.rainier_favorite_component_icon));
        paramsIconHeart.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rainier_image_view_icon);
        imFavourite.setLayoutParams(paramsIconHeart);
        imFavourite.setDuplicateParentStateEnabled(false);
        imFavourite.setClickable(true);
        imFavourite.setVisibility(View.INVISIBLE);

        layoutIconComponent.addView(imFavourite);

        // Child order sets the vertical stacking: delete row, then icon, then title.
        layoutContainer.addView(layoutDelete);
        layoutContainer.addView(layoutIconComponent);
        layoutContainer.addView(text);

        setComponentIconImage(component, icon);

        // A component with an empty identifier gets a red icon background, which makes such
        // entries stand out in the grid.
        if (component.identifier().length() == 0) {
            icon.setBackgroundColor(Color.RED);
        }

        setComponentTitleText(component, text);

        if (isBadgeEnabled) {
            // The badge is attached to the icon view, and its id lets a reused card find it again
            // in onBindViewHolder.
            BadgeView badgeView = new BadgeView(activity, icon);
            badgeView.setId(R.id.rainier_component_badge);

            String badgeText = component.badgeText();
            if (badgeText != null) {
                badgeView.setText(badgeText);
                badgeView.show();
            } else {
                badgeView.hide();
            }
        }

        return layoutContainer;
    }

    public void setComponentIconImage(MOBLComponent component , ImageView image) {
        MOBLComponentIcon componentIcon = component.icon();
        // Asks for the grid-purpose image closest to size 57 for the current product. If none is
        // found, it falls back to the app's own icon resource, so a bitmap is always set; corners
        // are rounded either way.
        Bitmap bitmap = componentIcon.imageWithBestMatchForSize(57, MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeGrid, MOBL.product());

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.icon);
        }

        image.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(bitmap));
    }

    public void setComponentTitleText(MOBLComponent component , TextView text) {
        // The title uses the name in the locale manager's current language.
        String name = component.alternativeNameForLanguage(BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage());

        text.setText(name.trim());
        // One-word names use a single line; names with spaces use two lines. For example, "Mail"
        // stays on one line, while "Field Service" wraps onto two.
        if (isSingleWord(name))
        {
            text.setSingleLine();
        }
        else
        {
            text.setSingleLine(false);
            text.setLines(2);
        }
    }

    public boolean isSingleWord(String name) {

        // Trims first so leading or trailing spaces do not count; only the space character splits
        // words.
        name = name.trim();
        return (!name.contains(" "));
    }

    @Override
    public void onItemDismiss(final int position) {
        final MOBLComponent component = objects.get(position);

        // The message is built as part1, the component name, then part2, each separated by a
        // space.
        String dialogMsg = activity.getString(R.string.favourites_remove_dialog_message_part1) + " " + component.name() + " " +
                activity.getString(R.string.favourites_remove_dialog_message_part2);
        FMSDialog.showDialogWithCustomTheme(activity, R.style.RainierDialogStyle,
                dialogMsg,
                activity.getString(R.string.favourites_remove_dialog_title),
                activity.getString(R.string.favourites_remove_dialog_remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs only when the user confirms; the cancel button gets no listener, so
                        // cancelling leaves the list and favourites unchanged. The position
                        // captured when the dialog opened is the one removed.
                        componentManager.removeFromFavourites(component);
                        objects.remove(position);
                        notifyItemRemoved(position);
                    }
                },
                activity.getString(R.string.favourites_remove_dialog_cancel), null);

    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves one item by swapping neighbours step by step. For example, moving from 1 to 3
        // swaps (1,2) then (2,3): the item ends at 3, and the old items 2 and 3 shift down to 1
        // and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(objects, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(objects, i, i - 1);
            }
        }
        // Returning true tells the touch helper the move was accepted.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onLongClickPressed(RecyclerView.ViewHolder viewHolder) {
        if (!isShakingActive()) {
            // Turning the mode on rebinds all items, so every card starts wobbling.
            setIsShakingActive(true);
        }

        if (isDisplayFavourites) {
            RainierComponentsViewHolder holder = (RainierComponentsViewHolder) viewHolder;
            if (holder.component != null) {
                MOBLComponent component = holder.component;
                // Toggles favourite status and updates the heart at once, then rebinds this item
                // so its other state is refreshed too.
                if (componentManager.isComponentFavourite(component)) {
                    componentManager.removeFromFavourites(component);
                    holder.setFavoriteVisibility(false);
                } else {
                    componentManager.addToFavourites(component);
                    holder.setFavoriteVisibility(true);
                }

                notifyItemChanged(viewHolder.getAdapterPosition());
            }
        }
    }

    public void onClickPressed(RecyclerView.ViewHolder viewHolder) {
        if (!isShakingActive()) {
            RainierComponentsViewHolder holder = (RainierComponentsViewHolder) viewHolder;

            if (holder.component != null) {
                MOBLComponent component = holder.component;
                // componentActionListener must be set before any tap reaches this point, since it
                // is called without a null check.
                componentActionListener.openComponent(component);
            }
        }
    }

    /**
     * Holds the root FrameLayout and a card that is created lazily on first bind. The favourite
     * and delete methods look the card up by id, so they may only be called after the holder has
     * been bound once.
     */
    public static final class RainierComponentsViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        MOBLComponent component;
        FrameLayout group;
        LinearLayout cardView;

        public RainierComponentsViewHolder(View view) {
            super(view);
            this.group = (FrameLayout) view;
        }

        private void startShakingAnimation() {
            // The AnimationSet wraps a single rotation; clearing first stops any running wobble
            // before the new one starts.
            AnimationSet animation = new AnimationSet(true);

            animation.addAnimation(createFastRotateAnimation());

            group.clearAnimation();
            group.startAnimation(animation);
        }

        public void clearAnimation() {
            group.clearAnimation();
        }

        private Animation createFastRotateAnimation() {
            // Swings between -2 and +2 degrees around the card centre, reversing every 100 ms
            // without end, which produces the shaking effect.
            float degrees = 2.0f;
            Animation animation = new RotateAnimation(-degrees, degrees,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(100);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());

            return animation;
        }

        /**
         * Dragging gives no extra visual feedback on selection or release.
         */
        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }

        public void setFavoriteVisibility(boolean isVisible) {
            ImageView favouriteImage = (ImageView) cardView.findViewById(R.id.rainier_image_favourite);
            favouriteImage.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }

        public void setRemoveOnClickListener(View.OnClickListener listener) {
            ImageView deleteImage = (ImageView) cardView.findViewById(R.id.rainier_image_delete);
            deleteImage.setOnClickListener(listener);
        }

        public void setDeleteVisibility(boolean isVisible) {
            ImageView deleteImage = (ImageView) cardView.findViewById(R.id.rainier_image_delete);
            deleteImage.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Sizes the RecyclerView itself rather than the item offsets: its width becomes four item
     * heights. For example, an item height of 100 gives a width of 400. The parent must sit in a
     * RelativeLayout, because its layout params are cast to that type.
     */
    public static class ItemVerticalViewDecoration extends RecyclerView.ItemDecoration {
        private int mItemHeight;

        public ItemVerticalViewDecoration(int itemHeight) {
            mItemHeight = itemHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect , view, parent, state);
            // Runs for each item during layout, so the same width is set again each time.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) parent.getLayoutParams();
            param.width = mItemHeight * 4;
            parent.setLayoutParams(param);
        }
     }

    /**
     * Sets the RecyclerView height to one item plus twice the button size, derived the same way as
     * in createView. For example, an item height of 100 gives 100 + 28*2 = 156. No spacing is
     * added between items.
     */
    public static class ItemHorisontalViewDecoration extends RecyclerView.ItemDecoration {
        private int mItemHeight;

        public ItemHorisontalViewDecoration(int itemHeight) {
            mItemHeight = itemHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect , view, parent, state);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) parent.getLayoutParams();
            param.height = mItemHeight + (int) (mItemHeight * 0.28) * 2;
            parent.setLayoutParams(param);
            outRect.set(0, 0, 0, 0);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c , parent, state);
        }


    }
}
