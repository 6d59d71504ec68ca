/*
 * Splits a list of components into Page objects for a paged drag-and-drop grid and builds the view
 * for each cell. The constructor fixes the grid size: 6 columns in landscape or 4 in portrait, and
 * as many rows as fit the grid's current height. It then fills pages in the order saved in
 * SharedPreferences, or in list order when no saved order exists. The grid reads the layout
 * through the adapter interface. The swap, move and delete methods change the shared pages list in
 * place and drop pages that become empty.
 */
package com.zalnolin.mobl.graggableGridView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentIcon.ComponentIconPurpose;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BakerComponentsGridAdapter implements PagedDragDropGridAdapter {

    /*
    TODO: Create a new class that manages pages and their items.
    Operations like reorder items in a page, move elements between pages, get items from a page can be delegated to this class
     */
	private Context mContext;
	private String prefFileName;
	/**
	 * The grid gets this same list from getPages, so it sees changes made by the move and delete
	 * methods.
	 */
	List<Page> pages = new ArrayList<Page>();
	ArrayList<MOBLComponent> cList;
	private int row_count;
	int col_count = -1;
	private int maxItemsInPage;
	/**
	 * Read on every createView call, so setRoundedIcons only affects cells built after it is
	 * called.
	 */
	private boolean iconsRoundedCorners = true;

	private PagedDragDropGrid gridview;

	public BakerComponentsGridAdapter(Context mContext, PagedDragDropGrid gridview, ArrayList<MOBLComponent> termlist, boolean readFromPrefs) {
		this.mContext = mContext;
		cList = termlist;
		this.gridview = gridview;
		// The brand name string is the SharedPreferences file that getSavedItemsOrder reads.
		prefFileName = mContext.getResources().getString(R.string.Brand_Name);
		Log.d(FMSApplication.APP_LOG_TAG, "BakerComponentsGridAdapter: clist has "+cList.size()+" elements");
		Log.d(FMSApplication.APP_LOG_TAG, "BakerComponentsGridAdapter: grid height is "+gridview.getHeight());

		// mContext must be an Activity; any other Context fails this cast.
		WindowManager windowManager = ((Activity) mContext).getWindowManager();
		Display mDisplay = windowManager.getDefaultDisplay();

		if(mDisplay.getWidth() > mDisplay.getHeight())
			col_count = 6; // Landscape mode
		else
			col_count = 4; // Portrait Mode

		// Uses the grid height at construction time. If the grid has not been laid out yet, its
		// height is 0, maxItemsInPage is 0 and the guard below builds no pages.
		row_count = gridview.getHeight() / getRowHeight();
		maxItemsInPage = col_count * row_count;

		JSONArray jsonArray = null;
		if (readFromPrefs)
			jsonArray = getSavedItemsOrder();
		
		ArrayList<Integer> added = new ArrayList<Integer>();

		if(maxItemsInPage>0){
			// Integer ceiling division: 17 components with 16 per page gives (16/16)+1 = 2 pages.
			int pageCount = ((cList.size() - 1) / maxItemsInPage) + 1;
			if(jsonArray!=null && jsonArray.length()>0){
				int savedPageCount=((jsonArray.length() - 1) / maxItemsInPage) + 1;
				try{
					for (int pageIndex = 0; pageIndex < savedPageCount; pageIndex++) {
						int itemCount = maxItemsInPage;
						if (pageIndex == savedPageCount-1) { //last page
							// Size of the last saved page. With 20 saved entries and 16 per page
							// it is 20%16 = 4. With 32 entries the remainder is 0, so the page is
							// treated as full with 16.
							itemCount = pageIndex==0?jsonArray.length():jsonArray.length()%maxItemsInPage;
							if (itemCount == 0)
								itemCount = maxItemsInPage;
						}
						Page pageTemp = new Page();
						List<MOBLComponent> items = new ArrayList<MOBLComponent>();
						for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
							int index = maxItemsInPage * pageIndex + itemIndex;
							// Scans all of cList for the saved identifier. The added list holds
							// cList indices, so a component placed once is never placed again.
							// Saved identifiers with no match leave that page shorter.
							for(int i=0;i<cList.size();i++){
								if(cList.get(i).identifier().equals(jsonArray.getString(index))){
									if(!items.contains(cList.get(i)))
										if(items.size()<maxItemsInPage)
											if(!added.contains(i)){
												added.add(i);
												items.add(cList.get(i));
											}
								}
							}
						}
						pageTemp.setItems(items);
						pages.add(pageTemp);
					}

					// Removes pages in which no saved identifier matched; i-- keeps the next page
					// from being skipped after the shift.
					for(int i=0;i<pages.size();i++){
						if(pages.get(i).getItems().size()==0) {
							pages.remove(i);
							i--;
						}
					}

					// place the components missing from the saved order in the empty space
					if (added.size() < cList.size()) {
						// Pads the list to the page count that cList needs. Components absent from
						// the saved order then go, in cList order, into the first pages that still
						// have room.
						while(pages.size()<pageCount)
							pages.add(new Page());

						for(int i=0;i<pages.size();i++){
							Page aux = pages.get(i);
							if(aux.getItems().size()<maxItemsInPage){
								for(int j=0;j<cList.size();j++){
									if(!added.contains(j))
										if(aux.getItems().size()<maxItemsInPage){
											added.add(j);
											aux.addItem(cList.get(j));
										}
								}
							}
						}
					}
				} catch (JSONException e) {
					// A saved entry that cannot be read as a string throws away all partial pages
					// and falls back to plain list order.
					e.printStackTrace();
					pages.clear();
					fillWithoutSaveDOrder();
				}
			} else {
				fillWithoutSaveDOrder();
			}
		}
	}

	/**
	 * Calculates the height of one row in the table of items
     */
	private int getRowHeight() {
		// The icon is square (createView uses this width for both sides), so the width serves as
		// the icon height.
		int iconHeight = BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(mContext);
		// Get the textview height as well
		TextView textView = new TextView(mContext);
		RelativeLayout.LayoutParams textviewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		textviewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textviewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textView.setPadding(5, 0, 5, 0);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(textviewParams);
		if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet)
			textView.setTextSize(16);
		else    // Treat DeviceClassPhone as the default case
			textView.setTextSize(13);
		textView.setLines(2);
		
		// Measures a throwaway label set up like the one in createView to get the height of two
		// text lines.
		textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int textViewHeight = textView.getMeasuredHeight();

		// If measuring gives 0, the row is 7/5 of the icon height; a 100 px icon gives 140.
		if(textViewHeight > 0)
			return iconHeight + textViewHeight;
		else // if the measured text view height gives 0, set it to 2 lines, which is normal.
			return (int) (iconHeight * 7f/5f);
	}

	/**
	 * Fill the pages with components
	 */
	private void fillWithoutSaveDOrder() {
		if (cList.size() > 0) {
			// With 20 components and 16 per page this gives 2 pages: 16 items, then 20%16 = 4.
			int pageCount = (int) Math
					.ceil((double) cList.size() / (double) maxItemsInPage);
			Log.d(FMSApplication.APP_LOG_TAG, "Pages = We got " + pageCount + " pages");
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				int itemCount = maxItemsInPage;
				if (pageCount == 1) // Only one page of elements
					itemCount = cList.size() ;
				else if (pageIndex == pageCount - 1) { // More than one page and this is the last page
					itemCount = cList.size() % maxItemsInPage;
					if (itemCount == 0)
						itemCount = maxItemsInPage;
				}
				// If this isn't the last page, in this case, the number of
				// items is fixed to the maxItemsInPage
				Page pageTemp = new Page();
				List<MOBLComponent> items = new ArrayList<MOBLComponent>();
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
					int index = maxItemsInPage * pageIndex + itemIndex;
					items.add(cList.get(index));
				}

				pageTemp.setItems(items);
				pages.add(pageTemp);
			}
		}
	}

	/**
	 * position also sets the cell's appear delay in createView.
	 */
	public View view(final int pageNumber, int position) {
        return createView(getItem(pageNumber, position), position);
    }

	private View createView(final MOBLComponent moblComponent, final int position) {
		// Each cell waits 50 ms per position before it animates in; position 3 waits 150 ms.
		final AnimatedLinearLayout itemLayout = new AnimatedLinearLayout(mContext, position * 50L);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		itemLayout.setFocusable(false);
		AbsListView.LayoutParams lllp = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		itemLayout.setLayoutParams(lllp);

        ImageView iconImageView;

        // Setup the layout holding the icon and the delete icon.
        RelativeLayout.LayoutParams relativeParam = null;		
		RelativeLayout relativeLayout = new RelativeLayout(mContext);
		relativeParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		relativeParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		relativeLayout.setLayoutParams(relativeParam);
		
		// Install the icon image
		iconImageView = new ImageView(mContext);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(mContext), BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(mContext));
		imageViewParams.setMargins(0, 0, 0, 0);
		iconImageView.setLayoutParams(imageViewParams);
		iconImageView.setPadding(5, 5, 5, 5);
		iconImageView.setId(R.id.image_view_icon);
        iconImageView.setScaleType(ScaleType.FIT_XY);
		relativeLayout.addView(iconImageView);

        // Add a delete icon for later use
		final ImageView imageDelete = new ImageView(mContext);
		imageDelete.setId(R.id.image_delete);
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		final int deleteIconSize;
		// The delete badge is 20 px square on displays shorter than 480 px, otherwise 40 px.
		if(display.getHeight() < 480) deleteIconSize = 20; else deleteIconSize = 40;
		RelativeLayout.LayoutParams imageDeleteParams = new RelativeLayout.LayoutParams(deleteIconSize,deleteIconSize);

		imageDelete.setPadding(5,5,5,5);
		imageDelete.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.lancher_deleteicon_selector));
		imageDeleteParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image_view_icon);
		imageDelete.setLayoutParams(imageDeleteParams);
		imageDelete.setDuplicateParentStateEnabled(false);
		imageDelete.setClickable(true);
		// Hidden at first. Its click finds the cell's position on the current page from the
		// component tag set further down.
		imageDelete.setVisibility(View.INVISIBLE);
		imageDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemLayout.getTag()!=null){
					gridview.onItemClickToDelete(itemLayout, gridview.currentPage(), gridview.positionForTag(((MOBLComponent) itemLayout.getTag())));
				}
			}
		});
		relativeLayout.addView(imageDelete);

		TextView textView = new TextView(mContext);
		RelativeLayout.LayoutParams textviewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textviewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		textviewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		textView.setPadding(5, 0, 5, 0);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		textView.setLayoutParams(textviewParams);

		textView.setTextColor(mContext.getResources().getColor(R.color.launcherComponentLabelColor));

		if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet)
			textView.setTextSize(16);
		else    // Treat DeviceClassPhone as the default case
			textView.setTextSize(13);

		textView.setLines(2);

		itemLayout.addView(relativeLayout);
		itemLayout.addView(textView);

		// Update the item with the correct tag, icon and label
		Bitmap image = moblComponent.icon().imageWithBestMatchForSize(57, ComponentIconPurpose.ComponentIconPurposeGrid, MOBL.product());
		if (image == null) // no icon found for this component
			image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon);

        // Rounded corners are applied only when enabled and the grid icon effect is the standard one.
        iconImageView.setImageBitmap(iconsRoundedCorners && MOBLComponentIcon.gridIconEffect() == MOBLComponentIcon.IconEffects.IconEffectStandard ? ApplicationPDB.getRoundedCornerBitmap(image) : image);

		// A component with an empty identifier is marked with a red icon background.
		if (moblComponent.identifier().length() == 0)
			iconImageView.setBackgroundColor(Color.RED);

		String desc = moblComponent.name().trim();
		textView.setText(desc);

		// One-word names stay on a single line. Multi-word names go one word per line only when
		// the config key is true.
		if (isSingleWord(moblComponent.name())) {
			textView.setSingleLine();
			textView.setLines(2);
		} else if (MOBL.config().booleanForKey("home/splitTwoWordLabelsInTwoLines", false))
			textView.setText(moblComponent.name().trim().replace(" ", "\n"));
		
		itemLayout.setTag(moblComponent);

		String badgeText = moblComponent.badgeText();
		// A badge is only attached when the component returns badge text.
		if (badgeText != null) {
			BadgeView badge = new BadgeView(mContext, iconImageView);
			badge.setText(badgeText);
			badge.show();
		}

		return itemLayout;
	}
	
	private static int dpToPx(int dp, Context ctx)
	{
		// The cast truncates the fraction: 1.5 dp at a density of 1.0 gives 1 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
		return (int) px;        
	}

	public boolean isSingleWord(String str) {
		// Only inner spaces count, because of the trim; an empty or all-space name counts as a
		// single word.
		if(str.trim().contains(" ")) return false;
		return true;
	}

	/**
	 * Returns null when the key is missing, empty or not a valid JSON array. The constructor then
	 * falls back to list order.
	 */
	private JSONArray getSavedItemsOrder() {
		SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
		if (prefs.contains("grid_items") && prefs.getString("grid_items", "").length() > 0) {
			try {
				JSONArray gridItems = new JSONArray(prefs.getString("grid_items", "[]"));
				return gridItems;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	@Override
	public int pageCount() {
		return  pages.size();
	}

	private List<MOBLComponent> itemsInPage(int page) {
        // A page index at or beyond the page count gives an empty list rather than an exception.
        if(pages.size() > page)
		    return pages.get(page).getItems();
        else
            return Collections.emptyList();
	}

	private MOBLComponent getItem(int page, int position) {
		// Throws IndexOutOfBoundsException when position is outside the page's items.
		return itemsInPage(page).get(position);
	}

	@Override
	public int rowCount() {
		return row_count;
	}

	@Override
	public int columnCount() {
		return col_count;
	}

	@Override
	public int itemCountInPage(int page) {
		return itemsInPage(page).size();
	}

    public void printLayout() {
        int i = 0;
        for (Page page : pages) {
            Log.d(FMSApplication.APP_LOG_TAG, "Page: " + Integer.toString(i++));

            for (MOBLComponent item : page.getItems()) {
                Log.d(FMSApplication.APP_LOG_TAG, "Item: " + item.name());
            }
        }
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    /**
     * Swaps two items within one page; pages and their sizes stay the same.
     */
    public void swapItems(int pageFrom, int itemFrom, int itemTo) {
        Page page = getPage(pageFrom);
        page.swapItems(itemFrom, itemTo);
    }

    /**
     * Does nothing on page 0. Moves the item to the end of the previous page. If that page is
     * full, its last item first moves to the end of this page, so no page goes over
     * maxItemsInPage.
     */
    public void moveItemToPreviousPage(int pageFrom, int itemFrom) {
        int pageTo = pageFrom - 1;
        if (pageTo >= 0) {
            Page pageFromObject = getPage(pageFrom);
            Page pageToObject = getPage(pageTo);
            // Appending the displaced item at the end of the source page leaves itemFrom pointing
            // at the same item.
            if (pageToObject.getItems().size() == this.maxItemsInPage) {
                // Swap the last element, since the last element is in a different place now, we can remove by index same as add
                MOBLComponent last_moblcomponent = pageToObject.getItem(pageToObject.getItems().size() - 1);
                pageToObject.removeItem(pageToObject.getItems().size() - 1);
                pageFromObject.addItem(last_moblcomponent);
                pageToObject.addItem(pageFromObject.removeItem(itemFrom));
            } else
                pageToObject.addItem(pageFromObject.removeItem(itemFrom));

            // A page emptied by the move is dropped, so later page indices shift down by one.
            if (pageFromObject.getItems().size() == 0) {
                pages.remove(pageFromObject);
            }
        }
    }

    /**
     * Does nothing on the last page. If the next page is full, its last item comes here before the
     * dragged item goes to its end. Otherwise the dragged item goes to the end of the next page
     * and that page's first item comes back here.
     */
    public void moveItemToNextPage(int pageFrom, int itemFrom) {
        int pageTo = pageFrom + 1;
        if (pageTo < pageCount()) {
            Page pageFromObject = getPage(pageFrom);
            Page pageToObject = getPage(pageTo);
            if (pageToObject.getItems().size() == this.maxItemsInPage) {
                // The next page is full: move its last element here before moving the item over
                pageFromObject.addItem(pageToObject.removeItem(pageToObject.getItems().size() - 1));
                pageToObject.addItem(pageFromObject.removeItem(itemFrom));
            } else {
                pageToObject.addItem(pageFromObject.removeItem(itemFrom));
                pageFromObject.addItem(pageToObject.removeItem(0));
            }

            if (pageFromObject.getItems().size() == 0) {
                pages.remove(pageFromObject);
            }
        }
    }



    /**
     * Removes the item, then pulls the first item of each following page onto the end of the page
     * before it. This keeps every page but the last filled. Pages emptied along the way are
     * removed.
     */
    public void deleteItem(int pageFrom, int itemFrom) {
        Page pageFromObject = getPage(pageFrom);
        pageFromObject.deleteItem(itemFrom);

        if (pageFromObject.getItems().size() == 0) {
            pages.remove(pageFromObject);
        }

        // move items from the pages after this one into the previous page
        for (int p = pageFrom + 1; p < pageCount(); p ++) {
            // get the element from the first position of pageTo and put it in pageFrom
            Page pageFromObject2 = getPage(p - 1);
            Page pageToObject = getPage(p);
            pageFromObject2.addItem(pageToObject.removeItem(0));

            if (pageToObject.getItems().size() == 0) {
                pages.remove(p);
            }
        }
    }

	@Override
	public int getMAxItemsInPage() {
		return maxItemsInPage;
	}

    @Override
    public List<Page> getPages() {
        return pages;
    }

	/**
	 * Only cells created after this call pick up the new setting.
	 */
	public void setRoundedIcons(boolean iconsRoundedCorners) {
		this.iconsRoundedCorners = iconsRoundedCorners;
	}
	
	@Override
	public int deleteDropZoneLocation() {
		return 2;
	}

	@Override
	public boolean showRemoveDropZone() {
		return true;
	}
}
