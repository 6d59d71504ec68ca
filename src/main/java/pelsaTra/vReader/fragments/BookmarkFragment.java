/*
 * Shows the current component's bookmarks sorted A–Z, or a placeholder layout when there are none;
 * tapping a bookmark navigates to its document and Done goes back. onCreateView reuses the view it
 * inflated before, detaching it from an old parent, then resolves the component id, fills the
 * adapter and switches between list and placeholder. The activity's toolbars are set up for this
 * screen on creation and shown again in onDestroyView.
 */
package pelsaTra.vReader.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.Activities.vReaderActivity;

public class BookmarkFragment extends BaseFragment
{
	private View mInflateView;
	protected vReaderActivity activity;
	/**
	 * Hides the field of the same name in BaseFragment; this is the one the fragment uses.
	 */
	private pelsaTra_2 component;
	private ListView listViewBookmarks;
	private FMSButton buttonDone;
	private RelativeLayout layoutNoBookmarks;
	private String componentId;

	public static BookmarkFragment newInstance(pelsaTra_2 component)
	{
		BookmarkFragment fragment =  (BookmarkFragment)BaseFragment.newInstance(BookmarkFragment .class, component);
		// BaseFragment.newInstance only set the inherited field, so this class's own field is
		// assigned here.
		fragment.component = component;
		return fragment;
	}

	@Override
	public void onDestroyView()
	{
		activity.showToolbar(activity.bottomToolbar());
		activity.showToolbar(activity.topToolbar());
		super.onDestroyView();
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A view kept from an earlier onCreateView that is still attached must be detached before
		// it is returned again; otherwise a fresh view is inflated and the activity is captured.
		if (mInflateView != null && mInflateView.getParent() != null)
		{
		  ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
		}
		else
		{
			activity = (vReaderActivity)getActivity();
			mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_bookmarks_layout, null, false);
		}
		
		// A fragment the system recreated was not built by newInstance.
		if (component == null) component = pelsaTra_2.getInstance();
		// Must be set before updateBookmarksList, which queries bookmarks by this id.
		componentId = component.component.identifier();

		activity.setupToolbarForBookmarkFragment();

		initTitleBar(getString(R.string.bookmarks_screen_title));

		listViewBookmarks = (ListView) mInflateView.findViewById(R.id.ListViewBookmarks);

		// The adapter is attached before updateBookmarksList, which returns without loading when
		// no adapter is set.
		BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(activity, android.R.layout.simple_list_item_1);
		listViewBookmarks.setAdapter(bookmarksAdapter);
		updateBookmarksList();

		initLayouts();

		// Runs after initLayouts because it uses layoutNoBookmarks.
		setStateForLayouts();	
		
		listViewBookmarks.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				 MOBLBookmark item = (MOBLBookmark)listViewBookmarks.getAdapter().getItem(position);
				 openDocument(item);
			}
		});
		
		initButtons();

		return mInflateView;
	}

	private void initTitleBar(String title)
	{
		((FMSTextView)mInflateView.findViewById(R.id.TextView01_TitleBar)).setText(title);
	}

	private void initLayouts()
	{
		layoutNoBookmarks = (RelativeLayout) mInflateView.findViewById(R.id.LayoutNoBookmarks);
	}
	
	private void initButtons()
	{
		buttonDone = (FMSButton) mInflateView.findViewById(R.id.ImageButtonDone);
		buttonDone.setVisibility(View.VISIBLE);
		buttonDone.setEnabled(true);
		buttonDone.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.onBackPressed();
			}
		});
		
	}

	private void setStateForLayouts()
	{		
		BookmarksAdapter bookmarkAdapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
		// An empty or missing adapter shows the placeholder and hides the list.
		if (bookmarkAdapter == null || bookmarkAdapter.isEmpty())
		{			
			layoutNoBookmarks.setVisibility(View.VISIBLE);
			listViewBookmarks.setVisibility(View.GONE);
		}
		else
		{
			layoutNoBookmarks.setVisibility(View.GONE);
			listViewBookmarks.setVisibility(View.VISIBLE);
		}
	}

	private void updateBookmarksList()
	{
		BookmarksAdapter bookmarkAdapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
		if (bookmarkAdapter == null)
			return;

		// The list is rebuilt from scratch each time; a null result leaves it empty.
		bookmarkAdapter.clear();
		ArrayList<MOBLBookmark> bookmarks = MOBLBookmark.getBookmarksForComponentId(componentId, MOBLBookmark.SORT_AZ);
		if (bookmarks != null)
			bookmarkAdapter.addAll(bookmarks);
	}

	private class BookmarksAdapter extends ArrayAdapter<MOBLBookmark>
	{
		private LayoutInflater mInflater;

		public BookmarksAdapter(Context context, int resource)
		{
			super(context, resource);
		}

		@Override
		public void sort(Comparator<? super MOBLBookmark> comparator)
		{
			super.sort(comparator);
		}

		@Override
		public void addAll(Collection<? extends MOBLBookmark> collection)
		{
			// ArrayAdapter.addAll(Collection) exists from Honeycomb on, so older platforms add the
			// items one at a time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				super.addAll(collection);
			}
			else
			{
				for (MOBLBookmark st : collection)
				{
					super.add(st);
				}
			}
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (mInflater == null)
			{
				mInflater = LayoutInflater.from(parent.getContext());
			}

			ViewHolder holder;
			// Recycled rows reuse the ViewHolder kept in the tag, so lookups and styling happen
			// only when a row is first inflated.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.vreader_bookmarks_list_item, null);

				holder = new ViewHolder();
				holder.title = (FMSTextView)convertView.findViewById(R.id.Text);
				holder.title.setTextColor (convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				holder.title.setEllipsize(TextUtils.TruncateAt.END);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			MOBLBookmark bookmark = getItem(position);
			holder.title.setText(bookmark.title());
			holder.bookmark = bookmark;

			return convertView;
		}

		class ViewHolder
		{
			FMSTextView title;
			MOBLBookmark bookmark;
		}
	}
	
	public void openDocument(MOBLBookmark bookmark)
	{
		// The bookmark's "docRef" location entry, expected to be a String, names the document to
		// open.
		String textURL = (String)bookmark.location.get("docRef");
		component.navigateToDocument(textURL, null, null);
	}
}
