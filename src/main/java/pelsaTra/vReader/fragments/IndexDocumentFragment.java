/*
 * Lists the entries of an index document in a filterable, alphabetically sectioned list, and opens
 * the linked document when an entry is tapped. onCreateView reuses or inflates the layout and
 * calls initUI, which wires the list, the search box and its listeners, then installs the inner
 * adapter showing every entry. The adapter holds a list of document entry indexes. An empty filter
 * selects all of them, sorts them by title and builds first-letter sections for fast scrolling,
 * while a non-empty filter keeps only matching entries in document order. Typing, clearing the box
 * and the handler all end in the adapter's setFilter.
 */
package pelsaTra.vReader.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2IndexDocument;
import pelsaTra.vReader.Activities.vReaderActivity;

public class IndexDocumentFragment extends BaseFragment {

    protected ListView listView;
    private View mInflateView;

    private FMSClearableEditText searchBox;
    protected vReaderActivity activity;

    /**
     * Starts at -1.
     */
    private int selected = -1;

    private VR2IndexDocument document_;

    public static IndexDocumentFragment newInstance(DocumentId docId, pelsaTra_2 component) {

        IndexDocumentFragment fragment = (IndexDocumentFragment) BaseFragment.newInstance(IndexDocumentFragment.class,
                component);
        // The index document built here supplies the entry count, titles, hrefs and title read by
        // the methods below.
        fragment.document_ = new VR2IndexDocument(docId);
        return fragment;
    }

    /**
     * The adapter reads the document only through getListSize and getEntryTitle, so these two
     * define what the list shows.
     */
    protected int getListSize() {
        return document_.entryCount();
    }

    protected String getEntryTitle(int entry) {
        return document_.titleForEntry(entry);
    }

    /**
     * Called at the end of initUI, after initTopAndBottomButtons, so the left frame ends up
     * showing the document title.
     */
    protected void setTitle() {
        activity.setLeftFrameTitle(document_.title());
        setFragmentTitle(document_.title());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing view that is still attached is detached and reused with the activity kept
        // from before. Otherwise, including a view with no parent, a fresh layout is inflated.
        // initUI runs in both cases, rebinding listeners and installing a new adapter.
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        } else {
            this.activity = (vReaderActivity) getActivity();
            mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_index_document_fragment, null, false);
        }

        initUI();

        return mInflateView;
    }

    private void initUI() {
        listView = (ListView) mInflateView.findViewById(R.id.ListView01_Module);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, final View v, int index, long id) {
                // in index documents 'id' gives us the index in the list
                // documents index entries are given to have an ID in the form
                // "document_id#anchor".
                String href = document_.hrefForEntry((int) id);
                // The part before '#' must parse as an integer, or parseInt throws; the part after
                // it is the anchor, or empty when there is none. For "1234#intro" the document id
                // is 1234 with anchor "intro"; "1234" alone gives anchor "".
                pelsaTra_2.getInstance().launchDocumentWithId(new DocumentId(Integer.parseInt(href.split("#")[0])), href.split("#").length > 1 ? href.split("#")[1] : "");
            }
        });

        searchBox = (FMSClearableEditText) mInflateView.findViewById(R.id.EditText01_Module);

        initTopAndBottomButtons();

        // The component's placeholder replaces the hint only when it is non-empty, and the whole
        // filter bar is hidden when the component asks for it.
        if (component.getSearchBarPlaceholder().length() > 0) {
            searchBox.setHint(component.getSearchBarPlaceholder(), false);
        }
        if (component.hideFilterBox()) {
            ((RelativeLayout) mInflateView.findViewById(R.id.searchLayout_RelativeLayout_SearchContentText)).setVisibility(View.GONE);
        }

        searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        searchBox.setListenerRight(new FMSClearableEditText.ListenerRightButtonClick() {

            @Override
            public void didClearText() {

                EfficientAdapter adapter = ((EfficientAdapter) listView.getAdapter());
                // Clearing through the right button shows the full sorted list again.
                adapter.setFilter("");
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable e) {

                // Whitespace-only text is wiped. Clearing fires onTextChanged again with an empty
                // string and before greater than zero, which resets the filter.
                if (e.toString().trim().length() == 0) {
                    e.clear();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                startSearch(s, before);
            }

            private void startSearch(CharSequence s, int before) {

                // The query is trimmed and inner runs of spaces are collapsed to one, so "  foo
                // bar " becomes "foo bar" before filtering.
                final String oldFilter = s.toString().trim();
                if (oldFilter.length() > 0) {

                    String newFilter = "";

                    for (int i = 0; i < oldFilter.length(); i++) {

                        char c = oldFilter.charAt(i);
                        if (newFilter.length() > 0 && newFilter.charAt(newFilter.length() - 1) == ' ' && c == ' ') {
                            // The previous char in the new filter is a space,
                            // and our new char is a space; do nothing.
                        } else {
                            newFilter += c;
                        }
                    }
                    Log.i(FMSApplication.APP_LOG_TAG, "IndexDocumentFragment: old: " + oldFilter + "; new: " + newFilter);
                    EfficientAdapter adapter = ((EfficientAdapter) listView.getAdapter());
                    adapter.setFilter(newFilter);
                } else {
                    // An empty query resets the list when the change removed any characters.
                    if (before > 0) {
                        EfficientAdapter adapter = ((EfficientAdapter) listView.getAdapter());
                        adapter.setFilter("");
                    }
                }
            }
        });

        searchBox.setOnEditorActionListener((view, i, event) -> {

            // Enter only hides the keyboard; returning false leaves the editor's default action
            // handling in place.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return false;
        });

        searchBox.setOnTouchListener((view, motionEvent) -> {

            return false;
        });

        // Touching the list hides the keyboard and returns false, so scrolling and item clicks
        // still work.
        listView.setOnTouchListener((view, motionEvent) -> {

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return false;
        });

        EfficientAdapter adapter = new EfficientAdapter();

        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapter);
        // setFilter("") fills the list with every entry, sorts it and builds the sections; the
        // adapter must be set first because setFilter reads listView.
        adapter.setFilter("");
        listView.requestFocus();

        setTitle();
    }

    @Override
    public void initTopAndBottomButtons() {
        // The left frame gets the current fragment title here; setTitle later replaces it with the
        // document title.
        super.initTopAndBottomButtons();

        activity.setupToolbarForIndexDocumentFragment(document_.documentId());
        activity.setLeftFrameTitle(getFragmentTitle());
    }

    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the regex
     * removes the marks, so "Café" becomes "Cafe". Both the query and the titles pass through
     * this, so accents never block a match.
     */
    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    private class EfficientAdapter extends SectionBaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Maps each list row to an entry index in the document.
         */
        private List<Integer> filtered;

        public EfficientAdapter() {
            mInflater = LayoutInflater.from(activity);
            filtered = new ArrayList<Integer>();
        }

        public void setFilter(String filter) {

            // A new list is built on every call, so rows never mix results from two filters.
            filtered = new ArrayList<Integer>(getListSize());

            // The empty filter re-enables fast scroll, reattaches this adapter and sorts through
            // process(); filtered results skip process() and keep document order.
            if (filter.equals("")) {
                listView.setFastScrollEnabled(true);
                listView.setAdapter(this);

                for (int i = 0; i < getListSize(); i++) {
                    filtered.add(i);
                }

                process();
            } else {
                String stripped = stripAccents(filter);

                listView.setFastScrollEnabled(false);

                for (int index = 0; index < getListSize(); index++) {
                    String indexText = getEntryTitle(index);
                    indexText = stripAccents(indexText);

                    // Old mode matches anywhere in the title and new mode only at its start, both
                    // ignoring case. For query "ab", "Cabin" matches only in old mode and "Abbey"
                    // in both. The length check keeps substring in range.
                    if (component.isVReaderSearchOld()) {
                        if (stripped.length() <= indexText.length() && indexText.toLowerCase().contains(stripped.toLowerCase())) {

                            filtered.add(index);
                        }
                    } else {
                        if (stripped.length() <= indexText.length() && stripped.equalsIgnoreCase(indexText.substring(0, stripped.length()))) {

                            filtered.add(index);
                        }
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * The number of items in the list is the number of entries that pass
         * the current filter.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {

            return filtered.size();
        }

        /**
         * Returns the list position itself as the item.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {

            return position;
        }

        /**
         * Use the index of the entry in the document as the id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {

            // Returns the document entry index, which onItemClick then passes to hrefForEntry.
            if (filtered != null) {
                return filtered.get(position);
            }

            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                // When convertView is not null, we can reuse it directly, there
                // is no need
                // to reinflate it. We only inflate a new View when the
                // convertView supplied
                // by ListView is null.
                convertView = mInflater.inflate(R.layout.vreader_moduleactivity_listview, null);

                // Creates a ViewHolder and stores a reference to the text view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textView = (FMSTextView) convertView.findViewById(R.id.TextView01);
                // The text color is set only when a row view is inflated; reused rows keep it.
                holder.textView.setTextColor(Color.BLACK);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            if (filtered != null) {
                holder.textView.setText(getEntryTitle(filtered.get(position)));
            } else {
                holder.textView.setText(getEntryTitle(position));
            }
            return convertView;
        }

        /**
         * The ViewHolder is used to store references that allow us to update
         * the view without looking up its child Views again.
         */
        public class ViewHolder {

            public FMSTextView textView;
        }

        public int getSectionForPosition(int position) {

            // The first character is upper-cased to match sections, which holds upper-cased
            // letters; binarySearch returns a negative value when it is not found.
            String entry = getEntryTitle(filtered.get(position));

            if (entry.length() > 0) {
                // Only meaningful for the sorted, unfiltered list, whose sections come from
                // process(); an empty title maps to section 0.
                return Arrays.binarySearch(sections, entry.substring(0, 1).toUpperCase());
            }

            return 0;
        }

        @Override
        public void process() {

            // Sorts entry indexes by title, ignoring case; a null index is treated as entry 0.
            Collections.sort(filtered, new Comparator<Integer>() {

                public int compare(Integer lhs, Integer rhs) {

                    if (lhs == null) {
                        lhs = 0;
                    }
                    if (rhs == null) {
                        rhs = 0;
                    }

                    return getEntryTitle(lhs).compareToIgnoreCase(getEntryTitle(rhs));
                }
            });

            // positions maps each first letter to the row where it first appears, and sectionList
            // keeps those letters in row order. For sorted titles "apple", "Avocado", "banana"
            // this gives A at row 0 and B at row 2, with sections ["A", "B"]. Entries with empty
            // titles get no section.
            positions = new HashMap<String, Integer>(30);

            ArrayList<String> sectionList = new ArrayList<String>(30);

            for (int i = 0; i < filtered.size(); i++) {

                String entry = getEntryTitle(filtered.get(i));

                if (entry.length() > 0) {

                    final String firstLetter = entry.substring(0, 1).toUpperCase();

                    if (positions.get(firstLetter) == null) {
                        // section header
                        positions.put(firstLetter, i);

                        sectionList.add(firstLetter);
                    }

                }
            }

            sections = new String[sectionList.size()];

            for (int i = 0; i < sectionList.size(); i++) {
                sections[i] = sectionList.get(i);
            }
        }
    }

    /**
     * Any message resets the list to all entries and hides the activity's progress dialog. The
     * no-argument Handler runs on the looper of the thread that created the fragment.
     */
    private Handler handlerSetAdapter = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            EfficientAdapter adapter = ((EfficientAdapter) listView.getAdapter());
            adapter.setFilter("");

            activity.hideProgressDialog();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the orientation from the resources rather than newConfig, and in landscape gives
        // focus back to the list.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            listView.requestFocus();
        }
    }
}
