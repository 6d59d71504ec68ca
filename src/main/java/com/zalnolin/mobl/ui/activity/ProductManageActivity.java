package com.zalnolin.mobl.ui.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.zalnolin.mobl.ui.fragment.preference.ProductManageFragment;

/**
 * Lists installed components that also appear in the loaded product JSON. Each row shows the
 * component's icon, its name, its subscription end and a manage button. The list and its loading
 * are ProductManageFragment's, which shows the same list in the settings screen.
 */
public class ProductManageActivity extends BaseChildActivity {

	private ProductManageFragment.ProductManageList productList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(getParent());
		setContentView(listView);

		// The parent is used as the context because this activity is embedded in it. The
		// parent's own parent is the LancherTabActivity that opens the catalog.
		productList = new ProductManageFragment.ProductManageList(getParent(), listView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The dialog is shown and the list rebuilt on every onStart, not only on first creation.
		productList.start();
	}

	@Override
	public void onBackPressed() {
		productList.dismissProgress();
		getParent().onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is closed so it is not left showing while the activity is not in front.
		productList.dismissProgress();
	}
	
	@Override
	protected void onDestroy() {
		productList.stop();
		super.onDestroy();
	}

}
