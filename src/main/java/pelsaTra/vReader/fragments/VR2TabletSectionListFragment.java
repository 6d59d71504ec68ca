/*
 * Shows the tablet list of the document's titled sections and passes a tapped section straight to
 * the delegate. newInstance filters the titles once into sectionPairs. onCreateView reuses or
 * inflates the view and binds an inline adapter over that array. The click handler maps a row back
 * to its canonical-list position. Unlike the phone list, it calls the delegate at once, with no
 * back navigation or delay, and it has no search bar.
 */
package pelsaTra.vReader.fragments;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSPair;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;

public class VR2TabletSectionListFragment extends BaseFragment {

    private View inflateView;
    private vReaderActivity activity;
    private VR2RichtextDocument document;
    private FMSPair[] sectionPairs;
    private ListView listView;

    private VR2SectionSelectViewControllerDelegate delegate;

    /**
     * Sections with empty titles are dropped in the second pass. A document where no section has a
     * title therefore yields a zero-length array and an empty list.
     */
    public static VR2TabletSectionListFragment newInstance(VR2RichtextDocument _document, pelsaTra_2 vrComponent) {
        VR2TabletSectionListFragment fragment = (VR2TabletSectionListFragment) BaseFragment.newInstance(VR2TabletSectionListFragment.class, vrComponent);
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

        // A view still attached to a previous parent is detached and returned again, and the
        // activity captured on first inflation is kept. Only the first call inflates the layout.
        if( inflateView != null && inflateView.getParent() != null) {
          ViewGroup parent = (ViewGroup)inflateView.getParent();
          parent.removeView(inflateView);

        } else {
            activity = (vReaderActivity)getActivity();
            inflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_tablet_sectionlist_activity, null, false);
        }

        listView = (ListView)inflateView.findViewById(R.id.section_list);
        // The adapter reads sectionPairs directly. Observer registration does nothing because the
        // array is not changed after newInstance.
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
                // Runs of whitespace, including line breaks, collapse to one space. These rows set
                // no line limit or ellipsis, so a long title wraps.
                return ((String) sectionPairs[position].second).replaceAll("\\s+", " ");
            }

            public long getItemId(int position) {
                return position;
            }

            public boolean hasStableIds() {
                return true;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                final Object item = getItem(position);
                // Each position gets a freshly built row rather than a recycled convertView, with
                // black text and 10-pixel padding on every side.
                FMSTextView textView = new FMSTextView(activity);
                textView.setEnabled(true);
                textView.setText((String)item);
                textView.setTextColor(Color.BLACK);
                textView.setPadding(10,10,10,10);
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
                    // The first value holds the canonical-list position recorded in newInstance,
                    // so rows map correctly even when untitled sections were skipped. For titles
                    // "A", "", "B", tapping row 1 sends 2.
                    final Integer sectionIndex = (Integer)sectionPairs[position].first;
                    delegate.sectionSelectViewControllerDidSelectSection(sectionIndex, null);
                }
            }
        });

        listView.requestFocus();

        return inflateView;
    }

    public void setDelegate(VR2SectionSelectViewControllerDelegate _delegate) {
        delegate = _delegate;
    }
}
