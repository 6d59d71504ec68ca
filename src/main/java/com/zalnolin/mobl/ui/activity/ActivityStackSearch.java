/*
 * Starts the search stack with SearchScreenActivity as its root entry under the id "root".
 */
package com.zalnolin.mobl.ui.activity;

import android.content.Intent;
import android.os.Bundle;

public class ActivityStackSearch extends BaseActivityStack{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		push("root", new Intent(this, SearchScreenActivity.class));
	}
}
