/*
 * Full-screen list of stored notifications under a custom title bar, with the support action bar
 * hidden. onCreate gives the adapter the current notification list, then marks every notification
 * as read. setTitle styles the title bar from resources and hides its done button.
 */
package com.zalnolin.mobl.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.notifications.FMSNotificationsDialogListAdapter;
import com.zalnolin.mobl.R;

public class NotificationTabActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_notification_tab_layout);
		ActionBar bar = getSupportActionBar();
		// getSupportActionBar can return null when the theme provides no action bar.
		if (bar != null) {
			bar.hide();
		}

		setTitle();
		ListView listView = (ListView) findViewById(R.id.listViewNotifications);
		FMSNotificationsDialogListAdapter dialogAdapter = new FMSNotificationsDialogListAdapter(this, FMSNotifications.getNotificationsList());
		listView.setAdapter(dialogAdapter);
		// Notifications are marked read only after the adapter has been handed the list.
		FMSNotifications.setAllNotificationsAsRead();

	}
	private void setTitle() {
		String title = getString(R.string.lancher_tab_Notifications);
		TextView txt = (TextView) findViewById(R.id.TextView01_TitleBar);
		txt.setText(title);
		txt.setTextColor(getResources().getColor(R.color.lancherTitleColor));
		txt.setTypeface(Typeface.DEFAULT);
		// The title text view's parent is the bar itself; it gets the gradient background, and its
		// done button is hidden.
		ViewGroup vg = ((ViewGroup) txt.getParent());
		vg.setBackgroundResource(R.drawable.lancher_title_gradient_bg);
		vg.findViewById(R.id.ImageTitleButtonDone).setVisibility(View.GONE);
	}
}
