/*
 * Lists every module of the book with its name and icon and launches the chosen module. initUI
 * loads the module list, builds m_moduleCache with one Module per entry (none when the list is
 * invalid) and uses the book title as the fragment title. The adapter's constructor calls process,
 * which may sort m_moduleCache by name in place and builds the letter sections. Because getView,
 * getSectionForPosition and the click listener all index m_moduleCache by row position, rows and
 * clicks follow that sorted order.
 */
package pelsaTra.vReader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.vReader.Activities.vReaderActivity;

public class ModuleListFragment extends BaseFragment {
    private ModuleList m_moduleList;
    private pelsaTra.iface.vReader.Module[] m_moduleCache;
    /**
     * Row count of the list; 0 when the module list is invalid.
     */
    private int m_logicalRows;
    protected vReaderActivity activity;

    public static ModuleListFragment newInstance(pelsaTra_2 component) {
        return (ModuleListFragment) BaseFragment.newInstance(ModuleListFragment.class, component);
    }

    private View mInflateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);  //Remove the mInflateView from it's parent for re-use
        } else {
            activity = (vReaderActivity) this.getActivity();
            mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_modulelistactivity, null, false);
        }

        initUI();

        return mInflateView;
    }

    private void initUI() {
        initTopAndBottomButtons();

        m_moduleList = new ModuleList(component);
        m_logicalRows = m_moduleList.valid() ? m_moduleList.size() : 0;
        m_moduleCache = new pelsaTra.iface.vReader.Module[m_logicalRows];
        for (int i = 0; i < m_logicalRows; i++)
            m_moduleCache[i] = new pelsaTra.iface.vReader.Module(m_moduleList.moduleIdForIndex(i), component);
        VR2Book book = new VR2Book(component);
        activity.setLeftFrameTitle("");
        setFragmentTitle(book.title());

        ListView m_list = (ListView) mInflateView.findViewById(R.id.ListView01_moduleList);
        m_list.setAdapter(new ModuleListAdapter(m_moduleList));
        m_list.setFastScrollEnabled(true);

        // position indexes the cache that the adapter has already sorted, so it matches the row
        // shown.
        m_list.setOnItemClickListener((parent, content, position, id) -> component.launchModuleWithid(m_moduleCache[position].moduleId()));
    }

    @Override
    public void initTopAndBottomButtons() {
        // The base implementation is not called here; only the module-list toolbar is set up and
        // the left title cleared.
        activity.setupToolbarForModuleListFragment();
        activity.setLeftFrameTitle("");
    }

    private class ModuleListAdapter extends SectionBaseAdapter {

        private LayoutInflater mInflater;
        private ModuleList m_moduleList;
        private String baseComponentUrl;

        public ModuleListAdapter(ModuleList unwrappedModuleList) {
            mInflater = LayoutInflater.from(activity);
            m_moduleList = unwrappedModuleList;
            // Sorting and sectioning happen once, when the adapter is built, before any row is
            // drawn.
            process();
            // Bundle path that the relative icon paths are joined to.
            baseComponentUrl = component.component.bundleURL().getPath();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return m_logicalRows;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vreader_modulelistactivity_listview, null);

                // Creates a ViewHolder and store references to the two children views
                holder = new ViewHolder();
                holder.textView = (FMSTextView) convertView.findViewById(R.id.TextView01_moduleListList);
                holder.textView.setTextColor(Color.BLACK);
                holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView01_moduleListList);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView and the
                // ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.textView.setText(m_moduleCache[position].name());
            // Icon paths are relative to the component bundle path. A missing or undecodable file
            // leaves the image view empty.
            String fullIconPath = baseComponentUrl + m_moduleCache[position].getImagePath();
            File imageFile = new File(fullIconPath);
            // Cleared first so a recycled row does not keep the previous module's icon.
            holder.imageView.setImageDrawable(null);
            if (imageFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(fullIconPath);
                if (icon != null)
                    holder.imageView.setImageBitmap(icon);
            }
            return convertView;
        }

        @Override
        public int getSectionForPosition(int position) {

            // Looks up the uppercased first letter of the module name among the sections; indexOf
            // gives -1 when it is absent.
            return Arrays.asList(sections).indexOf(m_moduleCache[position].name().substring(0, 1).toUpperCase());
        }

        @Override
        public void process() {

            // Sorts the fragment's shared cache in place, changing what every position refers to.
            if (!m_moduleList.supportsSortOrderField) {
                Arrays.sort(m_moduleCache, new Comparator<pelsaTra.iface.vReader.Module>() {
                    @Override
                    public int compare(pelsaTra.iface.vReader.Module module1, pelsaTra.iface.vReader.Module module2) {
                        return module1.name().compareToIgnoreCase(module2.name());
                    }
                });
            }

            positions = new HashMap<String, Integer>(30);
            ArrayList<String> sectionList = new ArrayList<String>(30);
            for (int i = 0; i < m_moduleCache.length; i++) {
                // Every module name needs at least one character, since substring(0, 1) throws on
                // an empty name.
                String section = m_moduleCache[i].name().substring(0, 1).toUpperCase();
                // Only the first module with each initial is recorded, e.g. "Anatomy", "Airway",
                // "Burns" give A at 0 and B at 2.
                if (positions.get(section) == null) {
                    positions.put(section, i);
                    sectionList.add(section);
                }
            }

            sections = new String[sectionList.size()];
            for (int i = 0; i < sectionList.size(); i++)
                sections[i] = sectionList.get(i);
        }

        public class ViewHolder {
            public FMSTextView textView;
            public ImageView imageView;
        }
    }
}
