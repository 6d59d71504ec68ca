/*
 * Shows a list of downloads or updates, each row holding an icon, a package name, state text and a
 * progress bar. All rows are inflated once in the constructor, one per item present at that time,
 * and getView hands back the prebuilt row, ignoring any convertView. setVisualByState sets each
 * row's starting text and progress from the item's stages, and setProgress later updates rows in
 * place as an action reports progress. Progress bars use a 0 to 1000 scale, so fractions are
 * multiplied by 1000.
 */
package com.zalnolin.mobl.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem.ActionItemState;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.utils.ImageLoader;

import java.util.ArrayList;

public class UpdaterListAdapter extends BaseAdapter {

	 private Context mContext;
	 private LayoutInflater mInflater;
	 private ArrayList<DownloadItem> dItemsList;
	 /**
	  * Prebuilt rows in item order, each tagged with its ViewHolder; rows exist only for the items
	  * present when the adapter was built.
	  */
	 private ArrayList<View> listViews;
	 static class ViewHolder {
	       TextView text;
	       TextView textCountUpdates;
	       TextView textdescrition;
	       ImageView icon;
	       ProgressBar prB;
           DownloadItem actionItem; 
	     }
	 
	 private ImageLoader loader;
	 
	 /**
	  * The context must be an Activity, since it is cast to one for the image loader.
	  */
	 public UpdaterListAdapter(Context context,ArrayList<DownloadItem> items) {
		 mContext = context;
		 mInflater = (LayoutInflater)mContext
				 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     dItemsList = items;
	     listViews = new ArrayList<View>();
	     loader = BaseTargetFactory.getInstance().getImageLoader();
	     
	     for (DownloadItem downloadItem : dItemsList) {
	    	View convertView = mInflater.inflate(R.layout.lancher_updater_list_icon_text_progress, null);
		 	ViewHolder holder = new ViewHolder();
		 	holder.text = (TextView) convertView.findViewById(R.id.textDownload);
		 	holder.textCountUpdates = (TextView) convertView.findViewById(R.id.textCountUpdates);
		 	holder.textdescrition = (TextView) convertView.findViewById(R.id.textDetailDescription);
		 	holder.text.setTextColor(mContext.getResources().getColor(R.color.lancherTextColor));
		 	holder.textCountUpdates .setTextColor(mContext.getResources().getColor(R.color.lancherTextColor));
		 	holder.textdescrition  .setTextColor(mContext.getResources().getColor(R.color.lancherTextColor));
		 	holder.icon = (ImageView) convertView.findViewById(R.id.iconDownload);
		 	holder.prB  = (ProgressBar)convertView.findViewById(R.id.progress_horizontalDownload);
		 	// With a maximum of 1000, a progress fraction of 0.42 appears as 420.
		 	holder.prB.setMax(1000);
		 	holder.actionItem = downloadItem;
		 	// The icon is tagged with its URL before the image loader is asked to fill it.
		 	holder.icon.setTag(downloadItem.iconUrl);
			loader.DisplayImage(downloadItem.iconUrl, (Activity) mContext, holder.icon);
		 	holder.text.setText(downloadItem.pakageName);
		 	convertView.setTag(holder);
		 	setVisualByState(holder);
		 	listViews.add(convertView);
		 }
     } // UpdaterListAdapter

    @Override
	public int getCount() {
		return dItemsList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the DownloadItem.
		return position;
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; the prebuilt row for this position is always returned.
		return listViews.get(position);
	}
	
	public void setProgress(ActionItem actionItem ,float max,float value){
		   // Scales value/max onto the bar's 1000 range. For example, value 50 of max 200 gives
		   // 0.25 * 1000 = 250.
		   int currval = (int)(((float)value/max)*1000); 
		   for(View convertView : listViews) {
				  ViewHolder holder = (ViewHolder)convertView.getTag();
				  // The matching row shows live progress; completed rows are pinned at the bar
				  // maximum; rows not yet started hide their progress widgets; rows that are
				  // started but not complete keep their current display.
				  if(holder.actionItem.equals(actionItem)){
					      holder.prB.setVisibility(View.VISIBLE);
					      holder.textCountUpdates.setVisibility(View.VISIBLE);
						  holder.textCountUpdates.setText(holder.actionItem.getProductDetailInstalling());
						  holder.textdescrition.setVisibility(View.VISIBLE);
						  holder.textdescrition.setText(holder.actionItem.getStateText(mContext));
                          holder.prB.setProgress(currval);
					 }else if(holder.actionItem.isComplite()){
						  holder.textdescrition.setVisibility(View.VISIBLE);
						  holder.textdescrition.setText(holder.actionItem.getStateText(mContext));
						  holder.prB.setVisibility(View.VISIBLE);
						  holder.textCountUpdates.setVisibility(View.VISIBLE);
						  holder.textCountUpdates.setText(holder.actionItem.getProductDetailInstalling());
					      holder.prB.setProgress(holder.prB.getMax());
					 }else if(!holder.actionItem.isStarted()){ 
						 
						 holder.textCountUpdates.setVisibility(View.GONE);
						 holder.textdescrition.setVisibility(View.GONE);
						 holder.prB.setVisibility(View.GONE);
					 }
		   }
		   
		}

	private void setVisualByState(ViewHolder holder){
		int currval;
		 // Stages are checked in order: product, then licence, then licence signature. The first
		 // stage still in progress sets the text, and only the download states set the bar; if
		 // none is in progress, the row reads as complete.
		 if(holder.actionItem.itemProduct!=null&&((!holder.actionItem.isStarted())||(!holder.actionItem.isProductFinished()))){
			 if(holder.actionItem.isProductDownloading()){
			 holder.textdescrition.setText(R.string.updater_product_download);
			 currval = (int)((holder.actionItem.getProductDownloadProgress())*1000);
	         holder.prB.setProgress(currval);
			 }else if(holder.actionItem.isProductInstalling()){
		     holder.textdescrition.setText(R.string.updater_product_install);
		     currval = (int)((holder.actionItem.getProductInstallProgress())*1000); 
	         holder.prB.setProgress(currval);
			 }
		 }else if(holder.actionItem.itemLicenes!=null&&((holder.actionItem.itemLicenes.getState()!=ActionItemState.ActionItemStateUnknown)&&(holder.actionItem.itemLicenes.getState()!=ActionItemState.ActionItemStateFinished))){  
			 if(holder.actionItem.itemLicenes.getState()==ActionItemState.ActionItemStateDownloading){ 
			 holder.textdescrition.setText(R.string.updater_product_download_licenes);
			 currval = (int)((holder.actionItem.itemLicenes.Progress())*1000); 
	         holder.prB.setProgress(currval);
		     }else if(holder.actionItem.itemLicenes.getState()==ActionItemState.ActionItemStateInstalling){    
		     holder.textdescrition.setText(R.string.updater_product_install_licenes);
		     }
		   
		   }else if(holder.actionItem.itemLicenesSignature!=null&&((holder.actionItem.itemLicenesSignature.getState()!= ActionItemState.ActionItemStateUnknown)&&(holder.actionItem.itemLicenesSignature.getState()!= ActionItem.ActionItemState.ActionItemStateFinished))){
			   if(holder.actionItem.itemLicenesSignature.getState()== ActionItemState.ActionItemStateDownloading ){
				 holder.textdescrition.setText(R.string.updater_product_download_licenes_sing);
				 currval = (int)((holder.actionItem.itemLicenesSignature.Progress())*1000);
			     holder.prB.setProgress(currval);
			   }else if(holder.actionItem.itemLicenesSignature.getState()== ActionItemState.ActionItemStateInstalling){
				 holder.textdescrition.setText(R.string.updater_product_install_licenes_sing);            
			   }
			 
		   }else{
				   holder.textdescrition.setText(R.string.updater_product_Complite);
			  }		  
		 
	}
	
	@Override
	   public long getItemId(int position) {
			// Positions double as ids, since rows never change after construction.
			return position;
		  }
	
}
