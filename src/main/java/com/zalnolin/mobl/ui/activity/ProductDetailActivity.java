/*
 * Shows one product inside a parent activity stack, using extras for the name, a description URL,
 * an ID and an icon file name. The title is set from the name, the web view loads the description,
 * and the icon is read from the apps cache folder. Tapping the layout or the product image pushes
 * a DetailBayActivity onto the parent with the name and ID.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

public class ProductDetailActivity extends BaseChildActivity {
	String desc;
	String prod_name;
	/**
	 * The icon's file name inside the apps cache folder, so an icon value of 42 reads the file
	 * named "42" there.
	 */
	int iconpath;
	String productId;
	JSONObject product = null;
	private TextView title;
	private FMSWebView webView;
	private ImageView img;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lancher_category_detail);

		Bundle intent = getIntent().getExtras();
		desc = intent.getString("desc");
		prod_name = intent.getString("prod_name");
		productId = intent.getString("prod_id");
		iconpath = intent.getInt("icon");

		final ImageView productimage = (ImageView) findViewById(R.id.DetailProduct);

		setTitle(prod_name);

		// The layout and the product image share this listener. The cast below needs the parent to
		// be an ActivityStackCatalog, and the random number serves only as the stack tag.
		View.OnClickListener action = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent mIntent = new Intent(ProductDetailActivity.this,
						DetailBayActivity.class);

				mIntent.putExtra("prod_name", prod_name);
				// The ID goes under the key "ProductID", not under the "prod_id" key this activity
				// reads.
				mIntent.putExtra("ProductID", productId);
				
				String tag = String.valueOf(Math.abs(new Random().nextInt()));
				
				((ActivityStackCatalog) getParent()).push(tag, mIntent);

				productimage.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));

			}
		};
		
		View lin_Layout = findViewById(R.id.lin_layout);
		lin_Layout.setOnClickListener(action);

		title = (TextView) findViewById(R.id.title);
		title.setText(prod_name);

	        webView = (FMSWebView) findViewById(R.id.webView1);
	        webView.setWebViewClient(new MyWebViewClient()); 
		
		webView.loadUrl(desc);

		img = (ImageView) findViewById(R.id.imageView1);

		File productIcon = new File(BaseTargetFactory.getInstance().storageFactory.getBaseAppsCacheFolder(),
				String.valueOf(iconpath));
		img.setImageURI(Uri.fromFile(productIcon));

		productimage.setOnClickListener(action);

	}
	
        private class MyWebViewClient extends WebViewClient {


            @Override
            public void onPageFinished(WebView view, final String url) {
        	
                // Runs after each page load and hides the page's last paragraph when it contains
                // the bold "Please note:" text.
                view.loadUrl("javascript:(function() {  var count=document.getElementsByTagName('p').length; var element1=document.getElementsByTagName('p')[count-1]; if(element1.innerHTML.indexOf('<b>Please note:</b>')>-1){  element1.style.display='none'; }})()");				
            }
        }	

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onBackPressed() {

		// Back is handled by the parent activity instead of finishing this one.
		getParent().onBackPressed();
	}

}
