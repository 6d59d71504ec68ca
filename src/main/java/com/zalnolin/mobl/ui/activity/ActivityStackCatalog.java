/*
 * Opens the catalog stack on CatalogView under the id "root", or, when the intent names a
 * redirectTo class, on that screen instead.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.Random;

public class ActivityStackCatalog extends BaseActivityStack{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("redirectTo")){
			Class clas = (Class)getIntent().getExtras().get("redirectTo");
			Intent intent = new Intent(getParent(), clas);
			// Only the detail screen gets the pdav-uniqueid extra forwarded.
			if(clas.equals(DetailBayActivity.class)){
				intent.putExtra("pdav-uniqueid", getIntent().getExtras().getString("pdav-uniqueid"));
			}
			push(String.valueOf(new Random().nextInt()), intent);
		}else{
			push("root", new Intent(this, CatalogView.class));
		}
	}
}
