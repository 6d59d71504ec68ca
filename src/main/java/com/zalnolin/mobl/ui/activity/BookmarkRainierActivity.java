/*
 * Shows the user's bookmarks in a list that can be ordered by title or newest first, and launches
 * a bookmark's component when its row is tapped. Rows are loaded from MOBLBookmark.getBookmarks
 * into a private ArrayAdapter, whose getView draws each row's icon, title and added date. On every
 * resume the adapter is cleared, refilled and sorted again. One flag, isSetSortAZ, decides both
 * the comparator used and which of the two sort buttons is enabled. setStateForLayouts switches
 * between the list with its sort bar and an empty-state panel, depending on whether the adapter
 * holds any items.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentLaunchMethodBookmark;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * The Class BookmarkRainierActivity.
 */
public class BookmarkRainierActivity extends BaseActionBarActivity {

    /**
     * LogCat debug tag
     */
    private static final String TAG = "BookmarkRainierActivity";

    private Button buttonDone;
    private ListView listViewBookmarks;
    private RelativeLayout layoutNoBookmarks;
    private LinearLayout layoutSortButtons;
    private Button buttonSortAZ, buttonSortByDate;
    /**
     * True selects ascending title order, false selects date order with the newest first; it
     * starts as title order and keeps its value across resumes for the activity's lifetime.
     */
    private boolean isSetSortAZ = true;


    /**
     * Determines when the views should be visible
     */
    private void setStateForLayouts() {
        // Relies on initLayouts having set the layout fields; a missing or empty adapter shows
        // only the no-bookmarks panel, and a single item is enough to show the list and the sort
        // bar.
        BookmarksAdapter adapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            layoutNoBookmarks.setVisibility(View.VISIBLE);
            layoutSortButtons.setVisibility(View.GONE);
            listViewBookmarks.setVisibility(View.GONE);
        } else {
            layoutNoBookmarks.setVisibility(View.GONE);
            layoutSortButtons.setVisibility(View.VISIBLE);
            listViewBookmarks.setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rainier_bookmarks_layout);

        // Hide global Action bar to use custom title & buttons below
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        // Setup the title bar
        initTitleBar(getString(R.string.bookmarks_screen_title));

        // find the ListView that will show the bookmarks
        listViewBookmarks = (ListView) findViewById(R.id.ListViewBookmarks);
        // The adapter has to be attached before updateBookmarksList, which returns without loading
        // when no adapter is set. simple_list_item_1 goes to the superclass, but getView inflates
        // its own row layout.
        listViewBookmarks.setAdapter(new BookmarksAdapter(this, android.R.layout.simple_list_item_1));

        // populate the list
        updateBookmarksList();

        // set visibility for the layouts
        initLayouts();
        // initLayouts has to come first, because setStateForLayouts dereferences the layout fields
        // it assigns.
        setStateForLayouts();

        // set up the listener for bookmarks
        listViewBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The item is resolved through the adapter by position, so it matches the order
                // the rows currently show after sorting.
                MOBLBookmark bookmark = ((MOBLBookmark) listViewBookmarks.getAdapter().getItem(position));
                openDocument(bookmark);
            }
        });

        // Initialize the buttons: "AtoZ" & "By Date"
        initButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded from MOBLBookmark each time the screen returns, so changes made
        // while away are shown. Reloading replaces the sorted contents, so sort runs again after
        // the buttons are restyled.
        updateBookmarksList();
        setStateForLayouts();
        setStateSortButtons();
        sort();
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly after the default back handling; the Done button also ends up here.
        super.onBackPressed();
        finish();
    }

    private void initTitleBar(String title) {
        // Set top title
        TextView mTextViewMainTitle = (TextView) findViewById(R.id.TextView01_TitleBar);
        mTextViewMainTitle.setText(title);
    }

    private void initLayouts() {
        layoutNoBookmarks = (RelativeLayout) findViewById(R.id.LayoutNoBookmarks);
        layoutSortButtons = (LinearLayout) findViewById(R.id.LayoutSortButtons);
    }

    private void initButtons() {
        buttonDone = (Button) findViewById(R.id.ImageButtonDone);
        buttonDone.setVisibility(View.VISIBLE);
        buttonDone.setEnabled(true);
        buttonDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        buttonSortAZ = (Button) findViewById(R.id.ButtonSortAZ);
        buttonSortAZ.setVisibility(View.VISIBLE);
        buttonSortAZ.setTypeface(Typeface.SANS_SERIF);
        buttonSortAZ.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSetSortAZ = true;
                setStateSortButtons();
                sort();
            }
        });

        buttonSortByDate = (Button) findViewById(R.id.ButtonSortByDate);
        buttonSortByDate.setVisibility(View.VISIBLE);
        buttonSortByDate.setTypeface(Typeface.SANS_SERIF);
        buttonSortByDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSetSortAZ = false;
                setStateSortButtons();
                sort();
            }
        });

        setStateSortButtons();
        sort();
    }

    private void setStateSortButtons() {
        // The button for the active order is disabled, so only the other order can be chosen; the
        // active one is drawn in the light colour and the other in the dark colour.
        buttonSortAZ.setEnabled(!isSetSortAZ);
        buttonSortByDate.setEnabled(isSetSortAZ);

        if (isSetSortAZ) {
            buttonSortAZ.setTextColor(getResources().getColor(R.color.rainier_button_light_color));
            buttonSortByDate.setTextColor(getResources().getColor(R.color.rainier_button_dark_color));
        } else {
            buttonSortAZ.setTextColor(getResources().getColor(R.color.rainier_button_dark_color));
            buttonSortByDate.setTextColor(getResources().getColor(R.color.rainier_button_light_color));
        }
    }

    @SuppressWarnings("unchecked")
    private void sort() {
        BookmarksAdapter adapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
        if (adapter == null)
            return;
        // The adapter is sorted in place, and ArrayAdapter.sort notifies the list so the rows
        // redraw.
        if (isSetSortAZ)
            adapter.sort(new Comparator<MOBLBookmark>() {
                @Override
                public int compare(MOBLBookmark x, MOBLBookmark y) {
                    // Ascending by the natural compareTo of the titles.
                    return x.title().compareTo(y.title());
                }
            });
        else
            adapter.sort(new Comparator<MOBLBookmark>() {
                @Override
                public int compare(MOBLBookmark x, MOBLBookmark y) {
                    // The arguments are swapped so later dates sort first: a bookmark added
                    // yesterday comes before one added a week ago.
                    return y.dateAdded().compareTo(x.dateAdded());
                }
            });
    }

    /**
     * Method calls to update the bookmarks list.
     */
    private void updateBookmarksList() {

        BookmarksAdapter adapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
        if (adapter == null) {
            return;
        }
        // Clearing first keeps items from being duplicated across reloads; a null list leaves the
        // adapter empty, which setStateForLayouts then shows as the empty panel.
        adapter.clear();
        // The store is asked for the order that matches the current flag, and callers still apply
        // sort afterwards.
        ArrayList<MOBLBookmark> list = MOBLBookmark.getBookmarks(isSetSortAZ ? MOBLBookmark.SORT_AZ
                : MOBLBookmark.SORT_BY_DATE);

        if (list != null) {
            adapter.addAll(list);
        }
    }

    /**
     * Open a document of a bookmark
     *
     * @param bookmark
     *            {@link MOBLBookmark} bookmark
     *
     */
    public void openDocument(MOBLBookmark bookmark) {
        MOBLComponent component = bookmark.component();
        // The bookmark is wrapped in a bookmark launch method, so the component loader receives it
        // together with its component, with this activity as the host.
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodBookmark(bookmark), this);
    }

    /**
     * The Class BookmarksAdapter. The List Adapter for the bookmarks list view
     */
    private class BookmarksAdapter extends ArrayAdapter<MOBLBookmark> {

        /** The m inflater. */
        private LayoutInflater mInflater;

        /**
         * Constructor.
         *
         * @param context
         *            {@link android.content.Context} context
         * @param textViewResourceId
         *            int id of layout to use
         */
        public BookmarksAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void sort(Comparator<? super MOBLBookmark> comparator) {
            super.sort(comparator);
        }

        @Override
        public void addAll(Collection<? extends MOBLBookmark> collection) {
            // ArrayAdapter.addAll exists only from API level 11, so older devices add the items
            // one at a time.
            if (Build.VERSION.SDK_INT >= 11) {
                super.addAll(collection);
            } else {
                for (MOBLBookmark element : collection) {
                    super.add(element);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is taken once, from the parent's context, when the first row is built.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }

            ViewHolder holder;

            // Rows are recycled: a new row is inflated once and its child views are found and
            // stored in a ViewHolder set as the tag, and a reused convertView only reads that
            // holder back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rainier_bookmarks_list_item_icon_text, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.Text);
                holder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.data = (TextView) convertView.findViewById(R.id.DataText);
                holder.data.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.icon = (ImageView) convertView.findViewById(R.id.Icon);
                holder.iconProgress = (ProgressBar) convertView.findViewById(R.id.IconProgressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MOBLBookmark bookmark = getItem(position);

            holder.icon.setVisibility(View.VISIBLE);
            holder.iconProgress.setVisibility(View.VISIBLE);
            // Asks the component's icon for the image that best matches size 29 for the
            // search-result purpose of the current product. A found bitmap gets rounded corners,
            // and null falls back to the app's icon drawable.
            Bitmap icon = bookmark.component().icon().imageWithBestMatchForSize(29.0F, MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeSearchResult, MOBL.product());

            if (icon != null) {
                holder.icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(icon));
            } else {
                holder.icon.setImageBitmap(BitmapFactory.decodeResource(convertView.getContext().getResources(), R.drawable.icon));
            }
            // The icon is obtained synchronously within this call, so the progress bar shown above
            // is hidden again before the row is returned.
            holder.iconProgress.setVisibility(View.GONE);

            holder.title.setText(bookmark.title());
            // The date is shown as two-digit month, day and year separated by slashes, in the
            // default locale, with a new formatter for each row.
            holder.data.setText(new SimpleDateFormat("MM/dd/yy").format(bookmark.dateAdded()));
            // The holder keeps the row's bookmark, though the click handler reads the item from
            // the adapter by position.
            holder.bookmark = bookmark;

            return convertView;
        }

        /**
         * The Class ViewHolder. Helper class to avoid expensive view lookups
         */
        class ViewHolder {

            /** The title. */
            TextView title;

            /** The data. */
            TextView data;

            /** The icon. */
            ImageView icon;

            /** The icon progress. */
            ProgressBar iconProgress;

            /** The bookmark. */
            MOBLBookmark bookmark;
        }
    }
}
