/*
 * Shows the products of one catalog category, or every product when the category ID is "all", as a
 * sorted list, and opens a detail screen for the tapped product. onCreate reads the category ID
 * and title from the launching intent, keeps the "catalog" object from Work_Json.getCatalog() in
 * cat, and filters its "products" array into RowItem rows. The click listener set in onStart
 * searches cat again by product name for the icon, description and ID, then pushes a
 * ProductDetailActivity intent onto the parent ActivityStackCatalog. onDestroy calls destroy() on
 * the list's adapter.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.MyAdapter;
import com.zalnolin.mobl.catalog.RowItem;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.utils.Work_Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogProductActivity extends BaseChildActivity {

	ListView listview;
	/**
	 * desc and id_2 are fields, not locals, so between clicks they keep the values of the last
	 * product whose name matched.
	 */
	String text, desc = "", id_2 = "";
	String id_category = "";
	String name_category = "";
	/**
	 * Set in onCreate and read later by the click listener in onStart, so both see the same
	 * catalog snapshot.
	 */
	JSONObject cat = null;
	ArrayList<RowItem> rowItems = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lancher_products_list);

		text = "";

		Bundle bundle = getIntent().getExtras();
		id_category = bundle.getString("CategoryID");
		name_category = bundle.getString("name_category");
		setTitle(name_category);

		Log.d(FMSApplication.APP_LOG_TAG, "ID category: " + id_category);

		// In the "all" case a product is kept only if it has a "language" key whose value is empty
		// or equals the current locale's language; a product with "de" under an English locale, or
		// with no key at all, is left out.
		if (id_category.equals("all")) {
			try {
				cat = Work_Json.getCatalog().getJSONObject("catalog");
				JSONArray products = cat.getJSONArray("products");

				rowItems = new ArrayList<RowItem>();

				for (int j = 0; j < products.length(); j++) {
					JSONObject product = products.getJSONObject(j);
					RowItem item = new RowItem(product.getString("name"),
							product.getString("icon"));

					if (product.has("language")) {
						if (product.getString("language").equals("")
								|| product.getString("language").equals(
										BaseTargetFactory.getInstance()
												.localeManager.getLocale()
												.getLanguage())) {
							rowItems.add(item);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(FMSApplication.APP_LOG_TAG,
						"Json: You have some problem with json working");
			}
		} else {
			// No language filter here, and a product is added once for each entry in its
			// "categories" array equal to id_category, so a category listed twice gives two rows.
			try {
				cat = Work_Json.getCatalog().getJSONObject("catalog");
				JSONArray products = cat.getJSONArray("products");

				rowItems = new ArrayList<RowItem>();

				for (int j = 0; j < products.length(); j++) {

					JSONObject product = products.getJSONObject(j);
					JSONArray categories = product.getJSONArray("categories");
					for (int i = 0; i < categories.length(); i++) {
						if (categories.getString(i).equals(id_category)) {
							RowItem item = new RowItem(product
									.getString("name"), product
									.getString("icon"));
							rowItems.add(item);
						}
					}
				}

			} catch (JSONException e) {
				Log.e(FMSApplication.APP_LOG_TAG,
						"Json: You have some problem with json working");
			}
		}

		// rowItems is still null only if the exception came before the list was created, such as a
		// missing "catalog" or "products" key; an empty list keeps sorting and the adapter
		// working.
		if (rowItems == null) {
			rowItems = new ArrayList<RowItem>();
		}
		// Order comes from RowItem's own compareTo.
		Collections.sort(rowItems);

		listview = (ListView) findViewById(R.id.list_product);
		listview.setFastScrollEnabled(true);

		// The parent activity is the context because this screen is hosted inside
		// ActivityStackCatalog.
		MyAdapter adapter = new MyAdapter(this.getParent(), rowItems);
		listview.setAdapter(adapter);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on every start, replacing any earlier listener.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				RowItem rowItem = (RowItem) parent.getItemAtPosition(position);

				String name = rowItem.getTitle();
				int icon = 0;
				
				try {
					JSONArray products = cat.getJSONArray("products");

					for (int i = 0; i < products.length(); i++) {
						JSONObject product = products.getJSONObject(i);
						// Matches on the trimmed title without breaking, so with duplicate names
						// the last product wins; with no match icon stays 0.
						if (product.get("name").equals(name.trim())) {
							// The icon extra is the hash code of the icon string, not a resource
							// ID.
							icon = product.getString("icon").hashCode();
							desc = product.getString("description");
							id_2 = product.getString("id");
						}
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}

				Intent intent = new Intent(CatalogProductActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("prod_name", name);
				intent.putExtra("desc", desc);
				intent.putExtra("prod_id", id_2);
				Log.d(FMSApplication.APP_LOG_TAG, "HTTP_product: " + desc);
				intent.putExtra("icon", icon);

				// A random number serves as the key under which the parent stack stores this
				// intent.
				String ID = String.valueOf(Math.abs(new Random().nextInt()));
				ActivityStackCatalog parentActiviti = (ActivityStackCatalog) CatalogProductActivity.this
						.getParent();
				parentActiviti.push(ID, intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listview.getAdapter() != null) {
			((MyAdapter) listview.getAdapter()).destroy();
		}
	}
}
