/*
 * Shows the components of one category in a card whose size depends on screen orientation, and
 * launches the tapped component, then closes. onCreate sizes the card from the tile width and
 * looks the category up by the "categoryId" extra. The title and the list are filled only when
 * that category is found. initComponentsContainer uses a horizontal linear layout in landscape or
 * a three-column grid otherwise, and feeds the category's components to
 * RainierComponentsGridAdapter with dragging, removal and shaking off. The adapter's listener
 * launches the chosen component through the component loader and finishes this activity.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentCategory;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.controls.ComponentActionListener;
import com.zalnolin.mobl.ui.controls.ItemTouchHelperCallback;
import com.zalnolin.mobl.ui.controls.RainierComponentsGridAdapter;

import java.util.ArrayList;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;

/**
 * Фильтрованный грид компонентов в рамках категомрии. 
 * Выполнен под рейнир.
 * 
 */
public class ComponentGridRainierActivity extends BaseAppletActivity {
	
	private MOBLComponentCategory category;

	private TextView categoryTitle;
	private RecyclerView gridComponents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rainier_lancher_component_popup_layout);
		
		Bundle bundle = getIntent().getExtras();
		
		// The card's size is a multiple of the tile width: 7 by 2 tiles in landscape, 4.5 by 3.2
		// in portrait, truncated to int. With a width of 100 px that gives 700x200 or 450x320.
		int tileWidth = getResources().getDimensionPixelSize(R.dimen.container_component_icon_width);
	    CardView cardView = findViewById(R.id.cardView);
	    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cardView.getLayoutParams();

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			lp.width = tileWidth*7;
			lp.height = tileWidth*2;
		}else {
			lp.width = (int)(tileWidth *4.5);
			lp.height = (int)(tileWidth *3.2);
		}
		
		//get the category
		category = MOBLComponentCategory.fetchComponentCategoryWithIdentifier(bundle.getString("categoryId"));

		// With an unknown category ID the title and the component list are left unfilled.
		if(category != null) {

			initCategoryTitle();
			initComponentsContainer();

		}

	}
	
	private void initCategoryTitle() {
		categoryTitle = (TextView) findViewById(R.id.categoryTitle);
		categoryTitle.setText(category.title());
		categoryTitle.setTextColor(category.openCategoryTitleColor());
	}

	private void initComponentsContainer()
	{
		gridComponents = (RecyclerView) findViewById(R.id.gridFavourites);
		 RecyclerView.LayoutManager layoutManager;
		 RecyclerView.ItemDecoration itemDecoration;
		 int tileWidth = getResources().getDimensionPixelSize(R.dimen.container_component_icon_width);
			// The decoration is chosen together with the layout manager so item spacing matches
			// the scrolling direction.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {			   
				LinearLayoutManager llm = new LinearLayoutManager(this);
				llm.setOrientation(LinearLayoutManager.HORIZONTAL);
				llm.scrollToPosition(0);
				layoutManager = llm;
				itemDecoration = new RainierComponentsGridAdapter.ItemHorisontalViewDecoration(tileWidth);
	        } else {
				GridLayoutManager llm = new GridLayoutManager(this, 3);
				llm.scrollToPosition(0);
				layoutManager = llm;
				itemDecoration = new RainierComponentsGridAdapter.ItemVerticalViewDecoration(tileWidth);
	        }
		
		gridComponents.setLayoutManager(layoutManager);
		
		// Tells the RecyclerView that its own size does not change when the adapter's contents
		// change.
		gridComponents.setHasFixedSize(true);
		
		ArrayList<MOBLComponent> components = new ArrayList<MOBLComponent>();
		
		// The empty list created above is replaced by the component manager's list for this
		// category's identifier.
		components = BaseTargetFactory.getInstance().componentManager().componentsByCategoryId(category.identifier());
		
		RainierComponentsGridAdapter parentAdapter;
				
		parentAdapter = new RainierComponentsGridAdapter(this, components, tileWidth);
		parentAdapter.setDisplayFavourites(true);
		parentAdapter.setDragEnabled(false);
		parentAdapter.setRemovingEnabled(false);
		parentAdapter.setShakingEnabled(false);
		
		parentAdapter.setComponentActionListener(new ComponentActionListener(){

			@Override
			public void openComponent(MOBLComponent component) {
				BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), ComponentGridRainierActivity.this);
				
				// Closes the popup once the component has been launched.
				finish();
			}
			
		});

		gridComponents.setAdapter(parentAdapter);
		gridComponents.addItemDecoration(itemDecoration);

		// Touch gestures on the grid are routed through ItemTouchHelperCallback, which is given
		// the adapter.
		ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(parentAdapter );
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(gridComponents);
	}


}
