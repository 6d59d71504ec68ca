/*
 * Holds a bookmark in memory and maps it to and from RealmMOBLBookmarks rows, whose location map
 * is stored as a list of RealmMOBLKeyValue pairs. Saving looks up the row by identifier. An
 * existing row has its location, component, title and open count rewritten in one transaction.
 * Otherwise a new row is inserted under a fresh UUID and that UUID is written back to identifier,
 * so later saves update that row instead of adding another. Removal and the two list queries each
 * open their own Realm from RealmMOBLManager's configuration and close it before returning; query
 * rows are copied into new MOBLBookmark objects so the results stay usable after that Realm is
 * closed.
 */
package com.zalnolin.mobl;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.model.RealmMOBLBookmarks;
import com.zalnolin.mobl.model.RealmMOBLKeyValue;
import com.zalnolin.mobl.model.RealmMOBLManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MOBLBookmark {
	public Date dateAdded;
	public MOBLComponent component;
	public String title;
	public String identifier;
	/**
	 * Keys and values are cast to String when saved, so a non-String entry throws
	 * ClassCastException, which the save catches and logs, and no row is written or changed.
	 */
	public Map location;
	/**
	 * Copied into the row on every save; nothing here increments it.
	 */
	public int numberOfOpens;

	/**
	 * getBookmarks sorts by title only for SORT_AZ; any other value, SORT_BY_DATE included, keeps
	 * ascending dateAdded order.
	 */
	public static int SORT_AZ = 1;
	public static int SORT_BY_DATE = 0;

	public Date dateAdded() {
		return dateAdded;
	}

	public String title() {
		return title;
	}

	public MOBLComponent component() {
		return component;
	}

	/**
	 * Private method that create/save a bookmark
	 */
	private void createBookmark() {

		// Save bookmark data locally in Realm DB

		Realm realm = Realm.getInstance(RealmMOBLManager
				.getRealmConfig(FMSApplication.appContext()));

		// Requires component and location to be set; a null in either throws inside the try, the
		// error is logged and no row is written.
		try {
			// unique identifier for the new bookmark
			final String _id = UUID.randomUUID().toString();

			// Save bookmark data locally in Realm DB
			final RealmMOBLBookmarks newBookMark = new RealmMOBLBookmarks();
			newBookMark.setId(_id);
			newBookMark.setComponenId(this.component.identifier());
			newBookMark.setDateAdded(this.dateAdded);
			newBookMark.setTitle(this.title);
			newBookMark.setNumberOfOpens(this.numberOfOpens);

			RealmList<RealmMOBLKeyValue> _keyValueList = new RealmList<RealmMOBLKeyValue>();
			// iterate and add the keys and values in the map
			for (Object _mapKey : this.location.keySet()) {
				RealmMOBLKeyValue keyValue = new RealmMOBLKeyValue();
				keyValue.setKey((String) _mapKey);
				keyValue.setValue((String) this.location.get(_mapKey));
				_keyValueList.add(keyValue);
			}
			newBookMark.setLocation(_keyValueList);
			// The unmanaged object is copied into Realm together with its location pairs; because
			// the id is a new random UUID, this inserts a row.
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm bgRealm) {
					bgRealm.copyToRealmOrUpdate(newBookMark);
				}
			});
			// set identifier
			RealmMOBLBookmarks _newBookmark = realm
					.where(RealmMOBLBookmarks.class).equalTo("id", _id)
					.findFirst();
			// identifier is set only after the row is read back; if any step above throws,
			// identifier keeps its previous value.
			this.identifier = _newBookmark.getId();

		} catch (Exception ex) {
			Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + ex.getMessage());
		} finally {
			if (realm != null) {
				realm.close();
			}
		}

	}

	/**
	 * Save new or update existing bookmark to the database
	 */
	public void saveBookmarkToRealm() {
		// Save bookmark data locally in Realm DB

		Realm realm = Realm.getInstance(RealmMOBLManager
				.getRealmConfig(FMSApplication.appContext()));
		try {
			RealmMOBLBookmarks existingBookmark = realm
					.where(RealmMOBLBookmarks.class)
					.equalTo("id", this.identifier).findFirst();
			// update the existing bookmark if the id exists, otherwise create a new one
			if (existingBookmark != null) {
				// The pairs are built as unmanaged objects outside the transaction from the
				// current location map.
				final RealmList<RealmMOBLKeyValue> _keyValueList = new RealmList<RealmMOBLKeyValue>();
				// iterate and add the keys and values in the map
				for (Object _mapKey : this.location.keySet()) {
					RealmMOBLKeyValue keyValue = new RealmMOBLKeyValue();
					keyValue.setKey((String) _mapKey);
					keyValue.setValue((String) this.location.get(_mapKey));
					_keyValueList.add(keyValue);
				}

				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm bgRealm) {
						// The new pairs are first copied into Realm as managed objects; clear()
						// then drops the links to the previous pairs, so the bookmark's list ends
						// up holding exactly the current map.
						final List<RealmMOBLKeyValue> keyValues = bgRealm
								.copyToRealmOrUpdate(_keyValueList);
						existingBookmark.getLocation().clear();
						existingBookmark.getLocation().addAll(keyValues);
						existingBookmark
								.setComponenId(MOBLBookmark.this.component
										.identifier());
						existingBookmark.setTitle(MOBLBookmark.this.title);
						// dateAdded is not rewritten, so an updated bookmark keeps its original
						// add date and its place in date order.
						existingBookmark
								.setNumberOfOpens(MOBLBookmark.this.numberOfOpens);
					}
				});

			} else {

				// This Realm is closed before createBookmark opens its own, and set to null so the
				// finally block does not close it a second time.
				if (realm != null) {
					realm.close();
					realm = null;
				}
				createBookmark();
			}

		} catch (Exception ex) {
			Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + ex.getMessage());
		} finally {
			if (realm != null) {
				realm.close();
			}
		}

	}

	/**
	 * Remove a bookmark from the database
	 */
	public static void removeBookmarkFromRealm(MOBLBookmark bookmark) {
		// A bookmark whose identifier matches no row is left alone, with no error raised.
		Realm realm = Realm.getInstance(RealmMOBLManager
				.getRealmConfig(FMSApplication.appContext()));

		try {
			RealmMOBLBookmarks existingBookmark = realm
					.where(RealmMOBLBookmarks.class)
					.equalTo("id", bookmark.identifier).findFirst();
			if (existingBookmark != null) {
				final RealmMOBLBookmarks _existingBook = existingBookmark;
				// Remove the entry from the database
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm bgRealm) {
						_existingBook.deleteFromRealm();
					}
				});
			} else {
				// Same early close as in saveBookmarkToRealm; the null keeps finally from closing
				// it twice.
				if (realm != null) {
					realm.close();
					realm = null;
				}
			}
		} catch (Exception ex) {
			Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + ex.getMessage());
		} finally {
			if (realm != null) {
				realm.close();
			}
		}

	}

	/**
	 * Get list of bookmarks sorted by date, or by title for SORT_AZ
	 */
	public static ArrayList<MOBLBookmark> getBookmarks(int column) {
		Realm realm = Realm.getInstance(RealmMOBLManager
				.getRealmConfig(FMSApplication.appContext()));

		ArrayList<MOBLBookmark> boomarksList = new ArrayList<MOBLBookmark>();
		try {
			// The base query returns all rows in ascending dateAdded order.
			RealmResults<RealmMOBLBookmarks> bookmarkList = realm
					.where(RealmMOBLBookmarks.class).sort("dateAdded")
					.findAll();
			if (column == MOBLBookmark.SORT_AZ) {
				// Re-sorting by title replaces the date order entirely.
				bookmarkList = bookmarkList.sort("title");
			}

			for (RealmMOBLBookmarks dbBook : bookmarkList) {

				MOBLBookmark bookmark = new MOBLBookmark();
				bookmark.identifier = dbBook.getId();
				bookmark.title = dbBook.getTitle();
				bookmark.component = BaseTargetFactory
						.getInstance().componentManager()
						.componentWithIdentifier(dbBook.getComponentId());

				bookmark.dateAdded = dbBook.getDateAdded();

				bookmark.numberOfOpens = dbBook.getNumberOfOpens();

				// change the format of the location list into map
				RealmList<RealmMOBLKeyValue> locationList = dbBook
						.getLocation();
				// The pairs go into a HashMap, so the stored order of location keys is not kept.
				Map _locationMap = new HashMap<String, String>();
				for (RealmMOBLKeyValue keyValue : locationList) {
					_locationMap.put(keyValue.getKey(), keyValue.getValue());
				}
				bookmark.location = _locationMap;

				boomarksList.add(bookmark);

			}
		} catch (Exception ex) {
			Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + ex.getMessage());
		} finally {
			if (realm != null) {
				realm.close();
			}
			// Returning from finally means that once the query has started the caller gets a list,
			// possibly empty or partly filled, instead of an exception.
			return boomarksList;
		}
	}

	/**
	 * Get list of bookmarks filtered by the component id, sorted by date, or by title for SORT_AZ
	 */
	public static ArrayList<MOBLBookmark> getBookmarksForComponentId(
			String componentId, int column) {

		Realm realm = Realm.getInstance(RealmMOBLManager
				.getRealmConfig(FMSApplication.appContext()));

		ArrayList<MOBLBookmark> boomarksList = new ArrayList<MOBLBookmark>();
		try {
			// Same as getBookmarks, but only rows whose component_id field equals componentId are
			// returned.
			RealmResults<RealmMOBLBookmarks> bookmarkList = realm
					.where(RealmMOBLBookmarks.class)
					.equalTo("component_id", componentId).sort("dateAdded")
					.findAll();
			if (column == MOBLBookmark.SORT_AZ) {
				bookmarkList = bookmarkList.sort("title");
			}

			for (RealmMOBLBookmarks dbBook : bookmarkList) {

				MOBLBookmark bookmark = new MOBLBookmark();
				bookmark.identifier = dbBook.getId();
				bookmark.title = dbBook.getTitle();
				bookmark.component = BaseTargetFactory
						.getInstance().componentManager()
						.componentWithIdentifier(dbBook.getComponentId());

				bookmark.dateAdded = dbBook.getDateAdded();

				bookmark.numberOfOpens = dbBook.getNumberOfOpens();

				// change the format of the location list into map
				RealmList<RealmMOBLKeyValue> locationList = dbBook
						.getLocation();
				Map _locationMap = new HashMap<String, String>();
				for (RealmMOBLKeyValue keyValue : locationList) {
					_locationMap.put(keyValue.getKey(), keyValue.getValue());
				}
				bookmark.location = _locationMap;
				boomarksList.add(bookmark);
			}
		} catch (Exception ex) {
			Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + ex.getMessage());
		} finally {
			if (realm != null) {
				realm.close();
			}
			// As in getBookmarks, a failure part way yields the bookmarks converted so far.
			return boomarksList;
		}
	}
}
