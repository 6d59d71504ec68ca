package com.zalnolin.mobl.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentLicense;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.Work_Json;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Lists installed components that also appear in the loaded product JSON. Each row shows the
 * component's icon, its name, its subscription end and a manage button.
 */
public class ProductManageActivity extends BaseChildActivity {

	private ProgressDialog progressDialog;
	private ListView listView;
	Thread t;
	/**
	 * This handler is created with the no-argument constructor during construction, so it runs on
	 * the main thread. The loader thread reaches the UI only through this handler and
	 * handelrGetCatalog.
	 */
	private Handler handlerSetListAdapter = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			progressDialog.hide();
			Log.d(FMSApplication.APP_LOG_TAG, "ProductManageActivity: set adapter");
			// The parent is used as the context because this activity is embedded in it.
			listView.setAdapter(new ProductManageAdapter(getParent()));

		};
	};

	private Handler handelrGetCatalog = new Handler() {

		public void handleMessage(Message msg) {

			// When offline, the dialog is closed and an error window is shown. The list keeps no
			// adapter.
			if (OkhttpClientServerFactory.isOnline(getParent())) {

				// Passes the adapter handler along to the product load.
				Work_Json.getJSONProducts(handlerSetListAdapter, getParent());

			} else {

				progressDialog.hide();
				DialogHelper.showErrorWindow(getParent(), getString(R.string.error_connection),
						getString(R.string.dialog_button_close));

			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(getParent());
		setContentView(listView);

		progressDialog = new ProgressDialog(getParent());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.dialog_msg_load));
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The dialog is shown and the list rebuilt on every onStart, not only on first creation.
		progressDialog.show();
		t = new Thread() {

			@Override
			public synchronized void run() {

				// refresh component manager array
				BaseTargetFactory.getInstance().refreshComponentManagerComponents();
				// Check json are loaded

				if (Work_Json.getProducts_Array() != null && Work_Json.getProducts_Array().length() > 0) {
					
					handlerSetListAdapter.sendEmptyMessage(0);
					Log.d(FMSApplication.APP_LOG_TAG, "ProductManageActivity: json not null");
				} else {
					
					Log.d(FMSApplication.APP_LOG_TAG, "ProductManageActivity: json need loading");
					handelrGetCatalog.sendEmptyMessage(0);
				}

			};
		};
		t.start();

	}

	@Override
	public void onBackPressed() {
		if (progressDialog != null &&progressDialog.isShowing())
			progressDialog.dismiss();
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
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(t != null && t.isAlive()) {
			t.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * All row views are built in advance in the constructor. getView returns these views and
	 * ignores convertView.
	 */
	private class ProductManageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		ArrayList<View> views;

		public ProductManageAdapter(Context context) {

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			views = new ArrayList<View>();

			if (Work_Json.getProducts_Array() != null && Work_Json.getProducts_Array().length() > 0) {
				// get components who installed
				for (MOBLComponent component : BaseTargetFactory.getInstance().componentManager().components()) {
					if (component.location() == ComponentLocation.ComponentLocationInstalled) {

						// An installed component gets a row only if its identifier is also found
						// in the product JSON.
						if (Work_Json.getProductById(component.identifier()) != null) {

							View mView;
							ImageView icon;
							TextView lable;
							TextView dateExpirade;
							Button buttonManage;

							mView = mInflater.inflate(R.layout.lancher_product_manage_list_item, null);

							icon = (ImageView) mView.findViewById(R.id.ImageViewIcon1);
							lable = (TextView) mView.findViewById(R.id.TextViewLable);
							dateExpirade = (TextView) mView.findViewById(R.id.TextViewDateExpirade);
							buttonManage = (Button) mView.findViewById(R.id.ButtonManage);

							Bitmap bitmap = component.icon().imageWithBestMatchForSize(57,
									MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeOther,
									MOBL.product());
							// Falls back to the app icon when the component has no matching image.
							// Both cases get rounded corners.
							if (bitmap != null) {
								icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(bitmap));
							} else {

								Bitmap icond = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
								icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(icond));
							}

							lable.setText(component.name());
							// The identifier is stored on the button so the shared click handler
							// knows which component to open.
							buttonManage.setTag(component.identifier());
							buttonManage.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									openComponent(v.getTag().toString());
								}
							});

							views.add(mView);

							// Gives day.month.year with two, two and four digits.
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

							MOBLComponentLicense license = component.license();

							// Without a license the expiry line is hidden completely.
							if (license != null) {
								String subscriptionEnd = sdf.format(license.subscriptionEnd());
								dateExpirade.setText(context.getString(R.string.catalog_msg_preview_expiers)
										+ subscriptionEnd);
								dateExpirade.setVisibility(View.VISIBLE);
							} else {

								dateExpirade.setVisibility(View.GONE);
							}
						}
					}
				}

			} else {
				Log.e(FMSApplication.APP_LOG_TAG, "ProductManageActivity: JSON NULL");
			}

		}

		/**
		 * The grandparent must be a LancherTabActivity, or this cast throws.
		 */
		public void openComponent(String componentId) {

			((LancherTabActivity) getParent().getParent()).startCatalogDetailBayActivity(componentId);

		}

		@Override
		public int getCount() {

			return views.size();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Returns null for a position past the end instead of throwing.
			return views.size() > position ? views.get(position) : null;
		}

		@Override
		public Object getItem(int position) {

			return views.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

	}

}
