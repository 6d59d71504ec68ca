/*
 * Groups the update ActionItems of one package into a single entry: an optional license file, an
 * optional license signature and a list of product items. The static addItembyPakageName builds
 * and extends a list of these entries as actions arrive. The instance methods read the items'
 * states, sizes and processed counters to report progress and a status text. An absent part counts
 * as finished for completion checks and as not started for start checks.
 */
package com.zalnolin.mobl.catalog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem.ActionItemState;
import com.zalnolin.mobl.netUpdate.ActionItems.DownloadAction;

import java.io.File;
import java.util.ArrayList;

public class DownloadItem {

	public int ActionPhaseProccess = -1;
	public ActionItem itemLicenes;
	public ActionItem itemLicenesSignature;
	public ArrayList<ActionItem> itemProduct;
	public String iconUrl;
	public Drawable icon;
	public String pakageName;
	/**
	 * Last status text produced by getStateText, returned again when no state rule matches.
	 */
	public String prev_state;

	/**
	 * Matches entries by packageName. An action whose display name starts with "License" is cast
	 * to DownloadAction and stored as the signature if its file path ends in ".sig", and as the
	 * license otherwise, replacing any earlier one. Every other action is appended to itemProduct.
	 * When no entry matches, a new entry takes the action's icon URL and package and is appended
	 * to the list.
	 */
	public static void addItembyPakageName(ArrayList<DownloadItem> itemDownloadList, ActionItem itemAction) {
		for (DownloadItem temp : itemDownloadList) {
			if (temp.pakageName.equals(itemAction.packageName)) {
				if (itemAction.getDisplayName().startsWith("License")) {
					DownloadAction itemdownloadAction = (DownloadAction) itemAction;
					if (itemdownloadAction.getFile().getPath().endsWith(".sig"))
						temp.itemLicenesSignature = itemAction;
					else
						temp.itemLicenes = itemAction;
				} else {
					if (temp.itemProduct == null)
						temp.itemProduct = new ArrayList<ActionItem>();
					temp.itemProduct.add(itemAction);
				}
				return;
			}
		}

		DownloadItem itemDown = new DownloadItem();
		itemDown.iconUrl = ((ActionItem) itemAction).iconUrl;
		itemDown.pakageName = ((ActionItem) itemAction).packageName;
		if (itemAction.getDisplayName().startsWith("License")) {
			DownloadAction itemdownloadAction = (DownloadAction) itemAction;
			if (itemdownloadAction.getFile().getPath().endsWith(".sig")) {
				itemDown.itemLicenesSignature = itemAction;
				itemDownloadList.add(itemDown);
			} else {
				itemDown.itemLicenes = itemAction;
				itemDownloadList.add(itemDown);
			}
		} else {
			if (itemDown.itemProduct == null)
				itemDown.itemProduct = new ArrayList<ActionItem>();
			itemDown.itemProduct.add(itemAction);
			itemDownloadList.add(itemDown);
		}
	}

	/**
	 * Linear search by package name, returning null when no entry has it.
	 */
	public static DownloadItem getItembyPakageName(ArrayList<DownloadItem> itemDownloadList, ActionItem itemAction) {
		for (DownloadItem temp : itemDownloadList) {
			if (temp.pakageName.equals(itemAction.packageName)) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * True when there is no product list, when the list is empty, or when every product item is
	 * finished.
	 */
	public boolean isProductFinished() {
		boolean res = true;
		if (itemProduct != null) {
			for (ActionItem item : itemProduct)
				if (item.getState() != ActionItemState.ActionItemStateFinished) {
					res = false;
					break;
				}
		}
		return res;
	}

	private double getPproductSize() {
		double res = 0;
		if (itemProduct != null) {
			for (ActionItem item : itemProduct)
				res += item.size;
		}
		return res;
	}

	/**
	 * Returns the file name of the first downloading or installing item, else "". A null or
	 * single-item list always gives "".
	 */
	public String getProductDownloadingInstallingName() {
		if (itemProduct != null && itemProduct.size() != 1) {
			if (itemProduct != null) {
				for (ActionItem item : itemProduct) {
					if (item.getState() == ActionItemState.ActionItemStateDownloading
							|| item.getState() == ActionItemState.ActionItemStateInstalling) {
						File file = new File(((DownloadAction) item).getFile().getPath());
						return file.getName();
					}
				}
			}
			return "";
		}
		return "";
	}

	/**
	 * Example: with three items, the first finished and the second downloading, the result is
	 * "(1/3)" because the active item's zero-based index is used. With none active, the finished
	 * count is used, e.g. "(3/3)". A null or single-item list always gives "(1/1)".
	 */
	public String getProductDetailInstalling() {

		if (itemProduct != null && itemProduct.size() != 1) {
			int counter = 0;
			if (itemProduct != null) {
				for (int i = 0; i < itemProduct.size(); i++) {
					if (itemProduct.get(i).getState() == ActionItemState.ActionItemStateDownloading
							|| itemProduct.get(i).getState() == ActionItemState.ActionItemStateInstalling) {
						return String.format("(%d/%d)", i, itemProduct.size());
					} else if (itemProduct.get(i).getState() == ActionItemState.ActionItemStateFinished) {
						counter++;
					}
				}
			}
			return String.format("(%d/%d)", counter, itemProduct.size());
		} else
			return String.format("(%d/%d)", 1, 1);
	}

	/**
	 * Progress of the first installing product item, or 0 when none is installing.
	 */
	public float getProductInstallProgress() {
		if (itemProduct != null) {
			for (ActionItem item : itemProduct) {
				if (item.getState() == ActionItemState.ActionItemStateInstalling) {
					return item.Progress();
				}
			}
		}
		return 0;
	}

	/**
	 * Progress of the first downloading product item, or 0 when none is downloading.
	 */
	public float getProductDownloadProgress() {
		if (itemProduct != null) {
			for (ActionItem item : itemProduct) {
				if (item.getState() == ActionItemState.ActionItemStateDownloading) {
					return item.Progress();
				}
			}
		}
		return 0;
	}

	/**
	 * Sums the processed counters of the same parts whose sizes getSizeDownloadItem adds up.
	 */
	public double getTotalDownloadProgress() {
		double res = 0;
		if (itemProduct != null) {
			for (ActionItem item : itemProduct) {
				res += item.processed;
			}
		}
		if (itemLicenes != null) {
			res += itemLicenes.processed;
		}
		if (itemLicenesSignature != null) {
			res += itemLicenesSignature.processed;
		}

		return res;
	}

	/**
	 * True as soon as any product item has left the unknown state; false with no list.
	 */
	public boolean isProductStarted() {
		if (itemProduct != null) {
			for (ActionItem item : itemProduct) {
				if (item.getState() != ActionItemState.ActionItemStateUnknown) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean isProductDownloading() {
		if (itemProduct != null) {
			for (ActionItem item : itemProduct) {
				if (item.getState() == ActionItemState.ActionItemStateDownloading) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean isProductInstalling() {
		if (itemProduct != null) {
			for (ActionItem item : itemProduct) {
				if (item.getState() == ActionItemState.ActionItemStateInstalling) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public double getSizeDownloadItem() {
		double res = 0;
		if (itemProduct != null) {
			res += getPproductSize();
		}
		if (itemLicenesSignature != null) {
			res += itemLicenesSignature.size;
		}
		if (itemLicenes != null) {
			res += itemLicenes.size;
		}

		return res;
	}

	/**
	 * Example: all products finished, license finished and no signature present gives true.
	 */
	public boolean isComplite() {
		if (!isProductFinished())
			return false;

		if (itemLicenes != null)
			if (itemLicenes.getState() != ActionItemState.ActionItemStateFinished)
				return false;

		if (itemLicenesSignature != null)
			if (itemLicenesSignature.getState() != ActionItemState.ActionItemStateFinished)
				return false;
		return true;
	}

	public boolean isStarted() {
		if (isProductStarted())
			return true;

		if (itemLicenes != null)
			if (itemLicenes.getState() != ActionItemState.ActionItemStateUnknown)
				return true;

		if (itemLicenesSignature != null)
			if (itemLicenesSignature.getState() != ActionItemState.ActionItemStateUnknown)
				return true;

		return false;
	}

	/**
	 * Checks in order: completion, then an unfinished product that is downloading or installing,
	 * then the license, then the signature. Each matched text is also stored in prev_state. When
	 * nothing matches, the previous text is returned, for example before any part starts or while
	 * an item sits between states. That text is null before the first match.
	 */
	public String getStateText(Context mContext) {

		if (isStarted()) {
			if (isComplite()) {
				prev_state = mContext.getString(R.string.updater_product_Complite);
				return mContext.getString(R.string.updater_product_Complite);
			}

			// The product, license and signature branches form an else-if chain. License state is
			// reported only when there is no product list or it has finished. Signature state is
			// reported only when the license is also absent or finished.
			if (itemProduct != null && !isProductFinished()) {
				if (isProductDownloading()) {
					prev_state = mContext.getString(R.string.updater_product_download);
					return mContext.getString(R.string.updater_product_download);
				} else if (isProductInstalling()) {
					prev_state = mContext.getString(R.string.updater_product_install);
					return mContext.getString(R.string.updater_product_install);
				}
			} else if (itemLicenes != null
					&& itemLicenes.getState() != ActionItemState.ActionItemStateFinished) {
				if (itemLicenes.getState() == ActionItemState.ActionItemStateDownloading) {
					prev_state = mContext.getString(R.string.updater_product_download_licenes);
					return mContext.getString(R.string.updater_product_download_licenes);
				} else if (itemLicenes.getState() == ActionItemState.ActionItemStateInstalling) {
					prev_state = mContext.getString(R.string.updater_product_install_licenes);
					return mContext.getString(R.string.updater_product_install_licenes);
				}
			} else if (itemLicenesSignature != null)
				if (itemLicenesSignature.getState() != ActionItemState.ActionItemStateFinished) {
					if (itemLicenesSignature.getState() == ActionItemState.ActionItemStateDownloading) {
						prev_state = mContext.getString(R.string.updater_product_download_licenes_sing);
						return mContext.getString(R.string.updater_product_download_licenes_sing);
					} else if (itemLicenesSignature.getState() == ActionItemState.ActionItemStateInstalling) {
						prev_state = mContext.getString(R.string.updater_product_install_licenes_sing);
						return mContext.getString(R.string.updater_product_install_licenes_sing);
					}
				}
		}
		return prev_state;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) calls never
	 * reach it. True only for a DownloadAction whose packageName equals this entry's pakageName.
	 */
	public boolean equals(ActionItem object) {
		
		if(!(object instanceof DownloadAction ))
			return false;
		
		if (((ActionItem) object).packageName.equals(pakageName))
			return true;

		return false;
	}
}
