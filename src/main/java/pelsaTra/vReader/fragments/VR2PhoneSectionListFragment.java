/*
 * Shows a phone-sized list of the document's titled sections and turns a tap into a section
 * selection. newInstance filters the canonical section list down to titled entries once, and
 * onCreateView binds that fixed array through an inline adapter. A tap closes the list through the
 * activity's back handling and then, after a delay, tells the delegate which section was chosen.
 * setSearchController has to be called before the view is created while in-document search is
 * enabled, because onCreateView hands the inflated view to that controller.
 */
package pelsaTra.vReader.fragments;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSPair;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;
import pelsaTra.vReader.controls.inDocumentSearch.InDocumentSearchController;

public class VR2PhoneSectionListFragment extends BaseFragment {

    private View inflateView;
    private VR2RichtextDocument document;
    FMSPair[] sectionPairs;
    private ListView listView;
    private InDocumentSearchController searchController;

    VR2SectionSelectViewControllerDelegate delegate;
    vReaderActivity activity;

    /**
     * Works in two passes. The first pairs each title with its position in the canonical list and
     * counts the non-empty titles. The second copies those pairs into an array of exactly that
     * size. For example, titles "Intro", "", "Notes" give two rows whose first values are 0 and 2.
     */
    public static VR2PhoneSectionListFragment newInstance(VR2RichtextDocument _document, pelsaTra_2 vrComponent) {
        VR2PhoneSectionListFragment fragment = (VR2PhoneSectionListFragment) BaseFragment.newInstance(VR2PhoneSectionListFragment.class, vrComponent);
        fragment.document = _document;
        FMSPair[] pairs = new FMSPair[_document.getCanonicalSectionList_().size()];
        int rows=0;
        for (int i=0; i<pairs.length; i++) {
            String s = _document.titleForSection((Integer) _document.getCanonicalSectionList_().get(i));
            pairs[i] = new FMSPair(i, s);
            if (s.length()>0) rows++;
        }
        // Keep only the sections that have a title
        fragment.sectionPairs = new FMSPair[rows];
        int j=0;
        for (int i=0; i<pairs.length; i++) {
            if (((String) pairs[i].second).length()>0)
                fragment.sectionPairs[j++]=pairs[i];
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if( pelsaTra_2.getInstance() == null)
            return null;

        // A view inflated earlier is reused: if it is still attached to an old parent, it is
        // detached so it can be returned again. Otherwise the activity is captured and the layout
        // is inflated fresh.
        if( inflateView != null && inflateView.getParent() != null) {
          ViewGroup parent = (ViewGroup)inflateView.getParent();
          parent.removeView(inflateView);
        } else {
            activity = (vReaderActivity)getActivity();
            inflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_phone_sectionlist_fragment, null, false);
        }

        listView = (ListView)inflateView.findViewById(R.id.section_list);
        listView.setAdapter(new ListAdapter() {
            public boolean areAllItemsEnabled() {
                return true;
            }

            public boolean isEnabled(int position) {
                return true;
            }

            public void registerDataSetObserver(DataSetObserver observer) {
            }

            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            public int getCount() {
                return sectionPairs.length;
            }

            public Object getItem(int position) {
                // Runs of whitespace, including line breaks, become one space, so a multi-line
                // title fits the single-line row.
                return ((String) sectionPairs[position].second).replaceAll("\\s+", " ");
            }

            public long getItemId(int position) {
                return position;
            }

            public boolean hasStableIds() {
                return true;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                Object item = getItem(position);
                // A new row view is built for each position and convertView is not used. The
                // single line with an end ellipsis keeps long titles to one row.
                FMSTextView textView = new FMSTextView(activity);
                textView.setEnabled(true);
                textView.setText((String)item);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                textView.setPadding(10,10,10,10);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setSingleLine();
                return textView;
            }

            public int getItemViewType(int position) {
                return 0;
            }

            public int getViewTypeCount() {
                return 1;
            }

            public boolean isEmpty() {
                return false;
            }
        });
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (delegate != null) {
                    // Stores the canonical-list position recorded in newInstance, not the row
                    // number, because untitled sections were dropped and the rows no longer line
                    // up with positions.
                    final Integer sectionIndex = (Integer)sectionPairs[position].first;
                    // Back navigation dismisses this list first. The delegate call is posted 500
                    // ms later on a Handler for the current thread's looper, so the selection
                    // happens after that navigation.
                    activity.onBackPressed();
                    // Select the section once the list has been closed
                    new Handler().postDelayed(() -> delegate.sectionSelectViewControllerDidSelectSection(sectionIndex, null),500);

                }
            }
        });

        listView.requestFocus();

        // Search counts as enabled when the app dictionary has no value for this key. When it is
        // disabled, the search bar is hidden instead of being wired up.
        if (MOBL.getBooleanFromAppDictionary("vreader/document/inDocumentSearchEnabled", true)) {
            searchController.initSearchContainer(inflateView);
        } else {
            inflateView.findViewById(R.id.searchLayout_Sections).setVisibility(View.GONE);
        }

        return inflateView;
    }

    public void setSearchController(InDocumentSearchController _searchController) {
        searchController = _searchController;
    }

    public void setDelegate(VR2SectionSelectViewControllerDelegate _delegate) {
        delegate = _delegate;
    }
}
