/*
 * Keeps a browser-like history of navigation entries with a current position. The history is saved
 * per component and stack name as serialized entries in a private app file. The constructor
 * reloads that file and moves the position to the last entry. push, pushToPosition, replace and
 * pop save in the background, while clear changes only memory. Nothing is read from or written to
 * the file when the component says not to save.
 */
package pelsaTra.iface.vReader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class VR2NavigationStack
{
	private int current_;
	private Vector<NavigationEntry> m_stack;
	private static final String key_format = "%s.%s";
	private String name;
	private pelsaTra_2 component;
	private final AtomicInteger saveGeneration = new AtomicInteger();
	private static final Object SAVE_LOCK = new Object();

	/**
	 * The file name joins the component identifier and the stack name with a dot, so each name
	 * gets its own file.
	 */
	private String keyFormat()
	{
		return String.format(key_format, component.component.identifier(), name);
	}

	public static VR2NavigationStack stack(pelsaTra_2 comp, String name)
	{
		return new VR2NavigationStack(comp, name);
	}

	public static VR2NavigationStack stack(pelsaTra_2 comp)
	{
		return stack(comp, "mobl2NavStack");
	}

	private VR2NavigationStack(pelsaTra_2 comp, String n)
	{
		name = new String(n);
		component = comp;
		m_stack = new Vector<NavigationEntry>();

		SQLiteDatabase db = comp.database().database();

		ObjectInputStream fis = null;
		NavigationEntry tmp;
		try
		{
			fis = new ObjectInputStream(FMSApplication.appContext().openFileInput(keyFormat()));

			// The loop ends through an exception, normally end of file, caught below. The first
			// entry that fails validation against the database discards everything loaded so far.
			while (true)
			{
				tmp = (NavigationEntry) fis.readObject();

				if (tmp.validateEntryForDb(db))
				{
					m_stack.add(tmp);
				}
				else
				{
					m_stack = new Vector<NavigationEntry>(); // clear
					fis.close();
					break;
				}
			}
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e1)
				{
					e.printStackTrace();
				}
			}
		}
		// -1 selects the last entry, or leaves the position at -1 when nothing was loaded.
		setCurrent(-1);
	}

	public void saveCurrentState()
	{
		if (!component.dontSaveStack())
		{
			// The file is written on a background thread from a copy of m_stack taken when the save
			// is requested.
			final Vector<NavigationEntry> snapshot = new Vector<NavigationEntry>(m_stack);
			// Each request takes a new generation number. A thread that finds a newer number once
			// it holds the lock exits without writing, so an older snapshot never overwrites a
			// newer one. SAVE_LOCK is static, so writes from all stacks run one at a time.
			final int generation = saveGeneration.incrementAndGet();
			new Thread()
			{
				public void run()
				{
					synchronized (SAVE_LOCK)
					{
						if (generation != saveGeneration.get())
							return;
						try (ObjectOutputStream out = new ObjectOutputStream(
								FMSApplication.appContext().openFileOutput(keyFormat(), Context.MODE_PRIVATE)))
						{
							for (int i = 0; i < snapshot.size(); ++i)
							{
								out.writeObject(snapshot.get(i));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Writes only a stream header with no entries, so the next construction loads an empty stack.
	 */
	public void clearCurrentState()
	{
		if (!component.dontSaveStack())
		{
			ObjectOutputStream out = null;
			try
			{
				out = new ObjectOutputStream(
						FMSApplication.appContext().openFileOutput(keyFormat(), Context.MODE_PRIVATE));
				out.close();
			}
			catch (Exception e)
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e1)
					{
					}
				}
				e.printStackTrace();
			}
		}
	}

	public void setCurrent(int c)
	{
		if (c == -1)
			current_ = m_stack.size() - 1;
		else
			current_ = c;
	}

	public int current()
	{
		return current_;
	}

	public void incrementCurrent()
	{
		if (current_ + 1 >= m_stack.size())
			return;
		++current_;
		atTop();
	}

	public void decrementCurrent()
	{
		if (current_ == 0)
			return;
		--current_;
	}

	public NavigationEntry top()
	{
		NavigationEntry ret = null;

		if (m_stack.size() > current_ && current_ >= 0)
		{
			ret = m_stack.get(current_);
		}
		return ret;
	}

	/**
	 * Scans the whole stack, not just up to the current position. Returns the last
	 * DocumentNavigationEntry that is neither an index document entry nor a ModuleNavigationEntry,
	 * or null if the position is out of range.
	 */
	public DocumentNavigationEntry getLastNonLeftFameEntry()
	{
		NavigationEntry ret = null;

		if (m_stack.size() > current_ && current_ >= 0)
		{
			for (int i = 0; i < m_stack.size(); i++)
			{
				if (m_stack.get(i) instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry)
				{
					// do nothing

				}
				else if (m_stack.get(i) instanceof ModuleNavigationEntry)
				{
					// do nothing

				}
				else if (m_stack.get(i) instanceof DocumentNavigationEntry)
				{
					ret = (DocumentNavigationEntry) m_stack.get(i);
				}

			}
		}
		return (DocumentNavigationEntry) ret;
	}

	public boolean atBottom()
	{
		return ((current_ == 0) ? true : false);
	}

	public boolean atTop()
	{
		return ((current_ == m_stack.size() - 1) ? true : false);
	}

	/**
	 * The position is not moved, so inserting at or before it changes which entry top returns.
	 */
	public void pushToPosition(int position, NavigationEntry to_push)
	{
		m_stack.add(position, to_push);
		saveCurrentState();
	}

	public void push(NavigationEntry to_push)
	{
		// Drops every entry after the current one before adding. With five entries and current 2,
		// indices 4 and 3 go, and the new entry lands at 3 and becomes current.
		while (current_ + 1 < m_stack.size())
		{
			m_stack.remove(m_stack.size() - 1);
		}
		m_stack.add(to_push);
		current_ = m_stack.size() - 1;
		saveCurrentState();
	}

	public void replace(NavigationEntry to_replace)
	{
		m_stack.set(current_, to_replace);
		saveCurrentState();
	}

	public NavigationEntry pop()
	{
		NavigationEntry ret = null;

		if (m_stack.size() > 0)
		{
			ret = m_stack.remove(m_stack.size() - 1);
			// Moves the position back onto a valid index when the removed entry was the current
			// one.
			if (current_ >= m_stack.size())
				current_ = m_stack.size() - 1;
		}
		saveCurrentState();
		return ret;
	}

	public void clear()
	{
		m_stack.clear();
		current_ = -1;
	}

	public NavigationEntry getNavigationEntryAtPosition(int position)
	{
		NavigationEntry ret = null;

		if (position >= 0 && position < m_stack.size())
		{
			ret = m_stack.get(position);
		}
		return ret;
	}

	public int size()
	{
		return m_stack.size();
	}

	public boolean empty()
	{
		return size() == 0;
	}
}
