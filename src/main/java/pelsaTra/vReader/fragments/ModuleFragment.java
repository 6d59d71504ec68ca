/*
 * Shows the entries of one index of a module as a searchable, letter-sectioned list and opens the
 * document(s) an entry points to. newInstance stores the navigation state and builds the module
 * and index; onCreateView then calls initUI, which finds the views, wires the toolbar, search box
 * and adapter, and finally calls selectIndex. selectIndex shows a progress dialog and asks the
 * index to load its content with handlerSetAdapter, whose message resets the filter (filling the
 * adapter's rows) and hides the dialog. Typed text goes through the TextWatcher to
 * EfficientAdapter.setFilter, which keeps a list of index positions; those positions become item
 * ids, which the click listener installed by setModule uses to look up entries.
 */
package pelsaTra.vReader.fragments;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.IndexEntry;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2IndexDocument;
import pelsaTra.vReader.Activities.vReaderActivity;

public class ModuleFragment extends BaseFragment {
    private pelsaTra.iface.vReader.Module module;
    private Index index;
    /**
     * Navigation state shared with the caller; selectIndex writes the chosen index id back into
     * it.
     */
    protected ModuleNavigationEntry m_state;
    protected ListView listView;
    private FMSClearableEditText searchBox;

    protected vReaderActivity activity;
    /**
     * Checked item in the index chooser dialog; reset to moduleId - 1 on setup and overwritten
     * while the dialog is built.
     */
    private int selected = -1;

    public static ModuleFragment newInstance(ModuleNavigationEntry s, pelsaTra_2 component) {
        // Fields are set on the fresh instance before any view exists, so onCreateView can rely on
        // module and index being present.
        ModuleFragment fragment = (ModuleFragment) BaseFragment.newInstance(ModuleFragment.class, component);
        fragment.m_state = s;
        fragment.module = new pelsaTra.iface.vReader.Module(s.module_id_, component);
        fragment.index = new Index(s.current_index_, component);
        return fragment;
    }

    private View mInflateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cached view still attached to an old parent is detached so it can be returned again;
        // on the first call, or if the view has no parent, the activity is fetched and the layout
        // inflated anew.
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);  //Remove the mInflateView from it's parent for re-use
        } else {
            activity = (vReaderActivity) this.getActivity();
            mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_module_fragment, null, false);
        }

        // Runs on every view creation, so listeners and the adapter are rebuilt and the current
        // index is reloaded each time.
        initUI();

        return mInflateView;
    }

    public pelsaTra.iface.vReader.Module module() {
        return module;
    }

    private void initUI() {
        listView = (ListView) mInflateView.findViewById(R.id.ListView01_Module);

        searchBox = (FMSClearableEditText) mInflateView.findViewById(R.id.EditText01_Module);
        initTopAndBottomButtons();

        // setModule must run after listView is found, because it installs the item click listener
        // on it.
        if (setModule(module.moduleId()) == false) {
            activity.onBackPressed();
            return;
        }
        if (component.getSearchBarPlaceholder().length() > 0)
            searchBox.setHint(component.getSearchBarPlaceholder(), false);
        if (component.hideFilterBox())
            ((RelativeLayout) mInflateView.findViewById(R.id.searchLayout_RelativeLayout_SearchContentText)).setVisibility(View.GONE);
        searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The right-hand control of the search box resets the filter, bringing back every entry.
        searchBox.setListenerRight(() -> ((EfficientAdapter) listView.getAdapter()).setFilter(""));
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input is wiped, which fires onTextChanged again with empty text.
                if (s.toString().trim().length() == 0) {
                    s.clear();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                startSearch(s, before);
            }

            // Trims the text and collapses runs of spaces before filtering, e.g. "  heart   rate "
            // becomes "heart rate".
            private void startSearch(CharSequence cs, int charsRemoved) {
                String old = cs.toString().trim();
                if (old.length() > 0) {
                    // Collapse runs of spaces into a single space
                    String newSearch = "";
                    for (int n = 0; n < old.length(); n++) {
                        char c = old.charAt(n);
                        // Appends c unless both c and the last appended character are spaces.
                        if (newSearch.length() <= 0 || newSearch.charAt(newSearch.length() - 1) != ' ' || c != ' ') {
                            newSearch += String.valueOf(c);
                        }
                    }
                    Log.i(FMSApplication.APP_LOG_TAG, "ModuleFragment: old: " + old + "; new: " + newSearch);
                    ((EfficientAdapter) listView.getAdapter()).setFilter(newSearch);
                } else {
                    // Empty text resets the filter only when exactly one character was removed,
                    // e.g. deleting the last letter of "a"; removing several at once, such as
                    // clearing "   ", leaves the list alone here.
                    if (charsRemoved == 1)
                        ((EfficientAdapter) listView.getAdapter()).setFilter("");
                }

            }

        });
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            // Enter hides the keyboard; returning false lets the default editor action still run.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager in = (InputMethodManager) ModuleFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return false;
        });
        searchBox.setOnTouchListener((v, event) -> false);

        ModuleList moduleList = new ModuleList(component);
        Log.v(FMSApplication.APP_LOG_TAG, "ModuleList size = " + moduleList.size());
        // With a single module there is nothing to switch to, so the index button is hidden.
        if (moduleList.size() == 1)
            activity.hideButton(activity.indexButton());
        else
            activity.showButton(activity.indexButton());

        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        listView.setOnTouchListener((v, event) -> {
            InputMethodManager in = (InputMethodManager) ModuleFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return false;
        });

        // The adapter starts with no rows; they appear when handlerSetAdapter calls setFilter("")
        // after the index content is loaded.
        EfficientAdapter adapter = new EfficientAdapter(moduleList);

        listView.setFastScrollEnabled(true);
        listView.setAdapter(adapter);
        listView.requestFocus();

        // A present navigation state restores its current index; otherwise the id returned by
        // moduleIdForIndex(0) is passed to selectIndex.
        if (m_state != null) {
            selectIndex(m_state.current_index_);
        } else {
            selectIndex(moduleList.moduleIdForIndex(0));
        }
    }

    /**
     * Created with the thread that constructs the fragment; any message, whatever its content,
     * refills the list with every entry and closes the progress dialog.
     */
    private Handler handlerSetAdapter = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((EfficientAdapter) listView.getAdapter()).setFilter("");
            activity.hideProgressDialog();
        }
    };

    @Override
    public void initTopAndBottomButtons() {
        super.initTopAndBottomButtons();
        activity.setupToolbarForModuleFragment();
        // The indexes button is shown only when the module has more than one index.
        int indexCount = module.indexCount();
        selected = module.moduleId() - 1;
        ImageView indexesButton = activity.indexesButton();
        if (indexesButton != null) {
            if (indexCount == 1)
                activity.hideButton(indexesButton);
            else {
                activity.showButton(indexesButton);
            }
        }
        activity.setLeftFrameTitle(getFragmentTitle());
    }

    /**
     * Rebuilds the module for moduleID, sends an "opened a module" telemetry entry with the book
     * creator and module ids, configures the indexes button and installs the row click handler.
     */
    protected boolean setModule(int moduleID) {
        module = new pelsaTra.iface.vReader.Module(moduleID, component);

        LinkedHashMap<String, String> ePara = new LinkedHashMap<>();
        ePara.put("bookCreatorId", String.valueOf(component.getBookCreatorID()));
        ePara.put("moduleId", String.valueOf(moduleID));
        component.addComponentTelemetryEntry("opened a module", ePara);

        int indexCount = module.indexCount();
        selected = module.moduleId() - 1;
        ImageView indexesButton = activity.indexesButton();
        if (indexesButton != null) {
            if (indexCount == 1)
                activity.hideButton(indexesButton);
            else {
                activity.showButton(indexesButton);
                indexesButton.setOnClickListener((View arg0) -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.vreader_select_Index);
                    // Titles are rebuilt on each click, and the item whose index id equals the
                    // navigation state's current index is preselected.
                    String[] indexTitles = new String[module.indexCount()];
                    for (int n = 0; n < indexTitles.length; n++) {
                        Index index = new Index(module.indexIdForIndex(n), component);
                        indexTitles[n] = new String(index.title());
                        if (module.indexIdForIndex(n) == m_state.current_index_)
                            selected = n;
                    }
                    // Choosing an index reloads the list through selectIndex and closes the
                    // dialog.
                    builder.setSingleChoiceItems(indexTitles, selected, (dialog, which) -> {
                        selectIndex(module.indexIdForIndex(which));
                        selected = module.indexIdForIndex(which) - 1;
                        dialog.dismiss();

                    });
                    builder.create().show();
                });
            }
        }

        // id is the entry's position in the index (from getItemId), not the row position, so
        // lookups stay correct while a filter hides rows.
        listView.setOnItemClickListener((parent, clickedView, position, id) -> {
            IndexEntry entry = index.entryForIndex((int) id);
            if (entry == null)
                return;
            int targetCount = entry.targetCount();
            // Several targets open a chooser; exactly one opens directly; none is only logged.
            if (targetCount > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(true);
                builder.setTitle(R.string.vreader_choose_Document);
                String[] titles = new String[targetCount];
                for (int n = 0; n < titles.length; n++) {
                    DocumentId id1 = entry.targetAtIndex(n);
                    switch (id1.GetType()) {
                        case dtImageDocument:
                            titles[n] = new VR2ImageDocument(id1).title();
                            break;
                        case dtIndexDocument:
                            titles[n] = new VR2IndexDocument(id1).title();
                            break;
                        case dtCalculatorDocument:
                            titles[n] = new VR2CalculatorDocument(id1).title();
                            break;
                    }
                    // The displayed title comes from VR2Document, with a non-empty category
                    // appended, e.g. "Dosage (Tables)".
                    VR2Document doc = new VR2Document(id1);
                    if (doc.categoryName() == null || doc.categoryName().length() == 0)
                        titles[n] = new VR2Document(id1).title();
                    else
                        titles[n] = new VR2Document(id1).title() + " (" + doc.categoryName() + ")";
                }

                builder.setItems(titles, (dialog, which) -> {
                    dialog.dismiss();
                    // which follows the same order as titles, so it maps straight back to the
                    // target.
                    DocumentId documentId = entry.targetAtIndex(which);
                    component.launchDocumentWithId(documentId, "");
                });
                builder.create().show();
            } else if (targetCount == 1) {
                DocumentId documentId = entry.targetAtIndex(0);
                component.launchDocumentWithId(documentId, "");
            } else {
                Log.d("ModuleFragment.onItemClickListener", "component:" + component.component.identifier() + " module:"
                        + module.moduleId() + " index:" + index.title() + " position:" + position + " id:" + id);
            }
        });
        return true;
    }

    protected void setTitle() {
        activity.setLeftFrameTitle(index.title());
        setFragmentTitle(index.title());
    }

    protected void selectIndex(int indexID) {
        // The dialog is shown before loading starts; handlerSetAdapter hides it once content
        // arrives.
        activity.showProgressDialog();
        if (m_state != null)
            m_state.current_index_ = indexID;
        // Replaces the index that getListSize, getEntryTitle and the click handler read from.
        index = new Index(indexID, component);
        index.getContent(handlerSetAdapter);
        // The title is set from the new index straight away, before its content finishes loading.
        setTitle();
    }

    protected int getListSize() {
        // Returns 0 while no index is set, giving an empty list.
        return (index != null ? index.size() : 0);
    }

    protected String getEntryTitle(int p) {
        return index.entryForIndex(p).title();
    }

    protected String getEntryFlattenedTitle(int p) {
        return index.entryForIndex(p).getFlattenedTitle();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex then
     * removes, e.g. "Café" becomes "Cafe".
     */
    public static String stripAccents(String s) {
        s = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Focus is moved back to the list only in landscape.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                listView.requestFocus();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    /**
     * Each row holds a position into the current index, kept in filtered, so titles and item ids
     * are resolved through that list.
     */
    private class EfficientAdapter extends SectionBaseAdapter {

        private LayoutInflater mInflater;
        private ModuleList moduleList;
        private List<Integer> filtered;

        /**
         * Constructor
         *
         * @param list The module list.
         */
        public EfficientAdapter(ModuleList list) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(activity);
            moduleList = list;
            filtered = new ArrayList<Integer>();
        }

        public class ViewHolder {
            public FMSTextView textView;
        }

        public void setFilter(String newFilter) {
            // The filter is accent-stripped and lowercased before any comparison.
            newFilter = stripAccents(newFilter).toLowerCase();
            int filterSize = newFilter.length();
            filtered = new ArrayList<Integer>(getListSize());
            // An empty filter shows every position, rebinds the adapter, turns fast scroll back on
            // and rebuilds the sort order and sections through process.
            if (filterSize == 0) {
                listView.setFastScrollEnabled(true);
                listView.setAdapter(this);
                for (int i = 0; i < getListSize(); i++)
                    filtered.add(i);
                process();
            } else {
                listView.setFastScrollEnabled(false);
                // The older search matches anywhere in the lowercased title, e.g. "art" matches
                // "Heart".
                if (component.isVReaderSearchOld()) {
                    for (int i = 0; i < getListSize(); i++) {
                        String title = getEntryTitle(i);
                        if (filterSize <= title.length() && title.toLowerCase().contains(newFilter))
                            filtered.add(i);
                    }
                } else {
                    for (int i = 0; i < getListSize(); i++) {
                        // The newer search is a prefix match against the flattened title, compared
                        // as stored, e.g. "he" matches "heart" but not "the heart".
                        String title = getEntryFlattenedTitle(i);
                        if (title == null || title.isEmpty()) {
                            title = getEntryTitle(i);
                            // Without a flattened title the raw title's prefix is compared
                            // ignoring case; the length check keeps substring in range, and the
                            // raw title is not accent-stripped.
                            if (filterSize <= title.length() && newFilter.equalsIgnoreCase(title.substring(0, filterSize)))
                                filtered.add(i);

                        } else {
                            if (title.startsWith(newFilter))
                                filtered.add(i);
                        }
                    }
                }
            }
            // Redraws the list from the new filtered positions.
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filtered.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Returns the index position so the click handler can look up the entry.
         */
        @Override
        public long getItemId(int position) {
            if (filtered != null)
                return filtered.get(position);
            else
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vreader_moduleactivity_listview, null);

                // Creates a ViewHolder and store a reference to the child view
                holder = new ViewHolder();
                holder.textView = (FMSTextView) convertView.findViewById(R.id.TextView01);
                holder.textView.setTextColor(Color.BLACK);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.
            if (filtered != null) {
                holder.textView.setText(getEntryTitle(filtered.get(position)));
            } else {
                holder.textView.setText(getEntryTitle(position));
            }

            return convertView;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Looks up the title's uppercased first character. An empty title maps to section 0.
            String itemTitle = getEntryTitle(filtered.get(position));
            // indexOf gives -1 when the initial is not among the current sections.
            return (itemTitle.length() > 0 ? Arrays.asList(sections).indexOf(itemTitle.substring(0, 1).toUpperCase()) : 0);
        }

        @Override
        public void process() {
            // Unless the module list supports a sort order field, positions are sorted by title
            // ignoring case, with a null position treated as 0.
            if (!moduleList.supportsSortOrderField) {
                Collections.sort(filtered, (lhs, rhs) -> {
                    if (lhs == null)
                        lhs = 0;
                    if (rhs == null)
                        rhs = 0;

                    return getEntryTitle(lhs).compareToIgnoreCase(getEntryTitle(rhs));
                });
            }

            // Records the first row of each uppercase initial, e.g. titles "apple", "Avocado",
            // "banana" give A at 0 and B at 2; empty titles add no section.
            positions = new HashMap<String, Integer>(30);
            ArrayList<String> sectionList = new ArrayList<String>(30);
            for (int i = 0; i < filtered.size(); i++) {
                String name = getEntryTitle((filtered.get(i)));
                if (name.length() > 0) {
                    String section = name.substring(0, 1).toUpperCase();
                    if (positions.get(section) == null) {
                        positions.put(section, i);
                        sectionList.add(section);
                    }
                }
            }
            sections = new String[sectionList.size()];
            for (int i = 0; i < sectionList.size(); i++)
                sections[i] = sectionList.get(i);
        }
    }
}
