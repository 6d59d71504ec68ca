/*
 * Holds the reader's user preferences as public fields, serialized whole by the prefs loader.
 */
package pelsaTra.iface.vReader;

import java.io.Serializable;

public class UserPrefs implements Serializable
{
	/**
	 * Kept fixed so files written earlier still deserialize; changing it makes Load throw and fall
	 * back to defaults.
	 */
	private static final long serialVersionUID = -5330350616277347793L;

	public boolean disable_epocrates_links_;
	public boolean launch_preference_set_;
	public boolean disable_http_links_;
	public boolean display_multiple_index_alert_;
	public boolean use_navstack_on_master_launch_;
	public int last_used_navstack_entry_;
	public boolean display_disclaimer_at_launch_;	
	public boolean display_license_at_launch_;	

	/**
	 * Defaults turn the multiple-index alert and navstack-on-launch on and store no navstack entry
	 * (-1); every other flag starts false.
	 */
	public UserPrefs() {
		this.display_multiple_index_alert_ = true;
		this.use_navstack_on_master_launch_ = true;
		this.last_used_navstack_entry_ = -1;
	}

	/**
	 * Field-by-field copy; a new field must be added here too, or copies keep its default.
	 */
	public UserPrefs(UserPrefs that) {
		this.disable_epocrates_links_ = that.disable_epocrates_links_;
		this.launch_preference_set_ = that.launch_preference_set_;
		this.disable_http_links_ = that.disable_http_links_;
		this.display_multiple_index_alert_ = that.display_multiple_index_alert_;
		this.use_navstack_on_master_launch_ = that.use_navstack_on_master_launch_;
		this.last_used_navstack_entry_ = that.last_used_navstack_entry_;
		this.display_disclaimer_at_launch_ = that.display_disclaimer_at_launch_;
		this.display_license_at_launch_ = that.display_license_at_launch_;
	}
}
