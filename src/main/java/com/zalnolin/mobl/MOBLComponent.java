package com.zalnolin.mobl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSKillSwitchClient;
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class MOBLComponent {

	/*
	 * Component Types
	 */
	
	/*
	 * The type of a component is read from the kComponentType key of its
	 * bundle's info dictionary and is one of these values.
	 */
	public static final int ComponentTypeUnknown = 0xFFFF;
	public static final int ComponentTypeUnimplemented = 0x0000;
	public static final int ComponentTypeCustom = 0x0003;
	public static final int ComponentTypeIndirect = 0x0004;
	public static final int ComponentTypeURL = 0x0005;
	public static final int ComponentTypePlaceholder = 0x0006;

	/*
	 * Property keys for components
	 */
	
	/*
	 * kComponentName: The component's name.
	 * 
	 * kComponentNameTablet: A component name for the tablet. 
	 * 
	 * kSortComponentName: The name used when sorting components; if it is
	 * missing, kComponentName is used.
	 * 
	 * kLongComponentName: A longer name for the component; if it is missing,
	 * kComponentName is used.
	 * 
	 * kComponentBadLicenseBehavior: The kind of component display to use if
	 * the user does not have a license for this component.
	 * 
	 * kComponentType: One of the component types.
	 */

	public final static String kComponentName = "PDAV-ComponentName";
	public final static String kComponentNameTablet = "PDAV-ComponentName~ipad";
	public final static String kSortComponentName = "PDAV-SortComponentName";
	public final static String kLongComponentName = "PDAV-LongComponentName";
	public final static String kURLHosts = "PDAV-URLHosts";
	public final static String kComponentBadLicenseBehavior =
			"PDAV-BadLicenseBehavior";
	public final static String kComponentType = "PDAV-ComponentType";
	public final static String kComponentFlags = "PDAV-ComponentFlags";
	
	/*
	 * kIcon: The name of an icon for the component.
	 * 
	 * kMinOSVersion: The minimum Android API level for this component.
	 * 
	 * kUniqueID: A unique identifier for this component.
	 * 
	 * kPrelaunchClass: If present, this indicates the prelaunch class to
	 * run for this component.
	 * */
	
	public final static String kCFBundleVersion = "CFBundleVersion";
	public final static String kIcon = "CFBundleIconFile";
	public final static String kMinOSVersion = "MOBL-MinOSVersion";
	public final static String kUniqueID = "PDAV-UniqueID";
	public final static String kPrelaunchClass = "MOBL-PrelaunchClass";

	public final static String kTargetComponentID = "PDAV-TargetComponent";

	/*
	 * kComponentLanguage: if present, the language for the component; the
	 * component is only visible when it matches the content language.
	 * */
		
	public final static String kComponentLanguage = "MOBL-ComponentLanguage";
	
	/*
	 * Product's specified default iconography
	 */
	public final static String kComponentIconScheme = "MOBL-iconScheme";
	
	public final static String kComponentGroup = "MOBL-ComponentGroup";
	
	/*
	 * Component flags.
	 * 
	 * The "hidden" flag indicates whether the component should be left out
	 * of the visible components; the user may override it.
	 * 
	 * The "deletable" flag indicates whether the component may be deleted;
	 * bundled components are never deletable, and the user may override it
	 * for all others.
	 * 
	 * The "searchable" flag indicates whether or not the component can be
	 * searched.
	 */
	
	public final static String kFlagHidden = "PDAV-FlagHidden";
	public final static String kFlagLocked = "PDAV-FlagLocked";
	public final static String kFlagCanBeDeleted = "PDAV-FlagCanBeDeleted";
	public final static String kFlagSearchable = "PDAV-FlagSearchable";
	public final static String kFlagSystem = "PDAV-FlagSystem";

	/*
	 * Properties
	 */

	private boolean searchableFlag;
	private boolean hiddenFlag;
	private boolean deletableFlag;
	private boolean lockedFlag;
	private String name;
	private String sortName;
	private String longName;
	private Map<String, String> alternativeNames;
	private int badLicenseBehavior;
	private int componentType;
	private long bundleModificationDate;
	private ComponentLocation location;
	private String version;
	private String identifier;
	private Uri bundleURL;
	private int iconScheme;
	private int updateCount;
	private String badgeText;
	private MOBLBundle bundle;
	private MOBLComponentIcon icon;
	// MD5 checksum of the bundle's Info.plist
	private String infoPlistChecksum;
	private String language;
	public String contentLanguage;
	/**
	 * Zero means no minimum until a bundle has been read.
	 */
	Integer minOSVersion = 0;
	
	ArrayList<MOBLComponentCategory> categories;
	
	private MOBLMemberInterface member;

	/*
	 * Loading functions
	 */

	/*
	 * These are set once finishInitialization() and finishUpdate() have been
	 * called.
	 */
	
	boolean didFinishInitialization;
	boolean didFinishUpdate;
	
	public String identifier() { return identifier; }
	
	/**
	 * Gets the preferred name for the component, depending on the user's current
	 * locale specifier.
	 * 
	 * @return The preferred name for the component, based on the current locale.
	 */
	public String name() {
		
		return alternativeNameForLanguage(BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage());
		
	}
	
	public String sortName() { return sortName; }
	
	public String longName() { return longName; }
	
	/**
	 * The alternative names associated with the component, if any are provided.
	 * This is a mapping from alternative name keys (see alternativeNameKey())
	 * to names.
	 * 
	 * Alternative names in component bundles take the form of key-value pairs,
	 * as other component properties do. The key is the localized name prefix,
	 * "PDAV-ComponentName-", followed by the two-letter ISO language
	 * abbreviation; thus, a German name would use the key "PDAV-ComponentName-de".
	 * 
	 * This is null if there are no alternative names.
	 * 
	 * @return The alternative names for the component.
	 */
	public Map<String, String> alternativeNames() { return alternativeNames; }
	 
	/**
	 * For a given language code, this method gives the dictionary key that is used
	 * to store a component's plist name.
	 *
	 * @param language The ISO-639 language abbreviation for which a name entry
	 *	is desired.
	 * @return The component plist bundle key for that name language.
	 */
	public static String alternativeNameKey(String language) {
		
		// For example, "de" gives "PDAV-ComponentName-de".
		return kComponentName + "-" + language;
		
	}
	
	/**
	 * Fetches a name for a particular language. If no alternative name for that
	 * language is available, the default name is given. A default name is
	 * automatically used for all languages not explicitly named.
	 * 
	 * @param language The language for which a name is desired.
	 * @return The name for the language.
	 */
	public String alternativeNameForLanguage(String language) {
		
		if (alternativeNames == null)
			return this.name;

		String alternativeName = alternativeNames.get(alternativeNameKey(language));

		// An empty alternative name counts as missing.
		if ((alternativeName == null) || alternativeName.isEmpty()) {
			
			return this.name;
			
		}
		else {
			
			return alternativeName;
			
		}
		
	}
	
	/**
	 * The display behavior to use when a license for the component is missing,
	 * as read from kComponentBadLicenseBehavior.
	 * 
	 * @return The component's bad license behavior.
	 */
	public int badLicenseBehavior() { return badLicenseBehavior; }
	
	public int componentType() { return componentType; }
	
    public ComponentLocation location() { return location; }
    
    public String version() { return version; }
	
    /*
     * A component may be in more than one category.
     */
	
    public ArrayList<MOBLComponentCategory> categories () {
    	// Never null. Callers get the field itself, so changes they make to the list stick.
    	if (this.categories == null)
    		this.categories = new ArrayList<MOBLComponentCategory>();
    	return this.categories;
    }
    
    /*
     * The bundle is loaded lazily from bundleURL.
     */
    
    public MOBLBundle bundle() {
    	// The bundle is built once and cached until an update from a bundle clears it.
    	if (this.bundle == null) {
    		this.bundle = MOBLBundle.bundleWithURLForProduct(bundleURL, MOBL.
    				product());
    	}
    	return this.bundle;
    }
    
    public Uri bundleURL() { return bundleURL; }
    
    /*
     * hiddenOverride allows a user to choose whether to make the component
     * visible or hidden without affecting its hidden setting.
     */
    
    private String preferencesName() {
    	// Each component keeps its overrides in its own preferences file, with the bundle flag
    	// names as keys.
    	return "componentPrefs_" + identifier();
    }
    
    private boolean hiddenOverrideFlag() {
    	return FMSPreferences.preferenceExists(preferencesName(), kFlagHidden);
    }

    private boolean hiddenOverrideFlagValue() {
    	return FMSPreferences.preferenceBoolean(preferencesName(), kFlagHidden);
    }
    
    private void setHiddenOverrideFlagValue(boolean flag) {
    	FMSPreferences.setPreferenceBoolean(preferencesName(), kFlagHidden, flag);
    }

    private boolean deletableOverrideFlag() {
    	return FMSPreferences.preferenceExists(preferencesName(), kFlagCanBeDeleted);
    }
	
    private boolean deletableOverrideFlagValue() {
    	return FMSPreferences.preferenceBoolean(preferencesName(), kFlagCanBeDeleted);
    }
    
    private void setDeletableOverrideFlagValue(boolean flag) {
    	FMSPreferences.setPreferenceBoolean(preferencesName(), kFlagCanBeDeleted, flag);
    }
	    
    public Boolean isLocked() { return lockedFlag; }

	/*
	 * The hidden flag is special. If the user has made no explicit choice
	 * about hidden state for this record, then the default hidden state is
	 * returned; otherwise, the hidden state given by the user choice is
	 * returned.
	 */
	
    public boolean isHidden() {
    	
    	// An existing override wins, even one that equals the bundle's default.
    	return hiddenOverrideFlag() ? hiddenOverrideFlagValue() : hiddenFlag;
    	
    }
    
    public void setHidden(boolean hiddenValue) {
    	
    	// The override is written only when the value differs from the effective state. Once
    	// written, it stays until clearHiddenOverride and hides later bundle changes to the hidden
    	// flag.
    	if (isHidden() != hiddenValue) {
    		
        	setHiddenOverrideFlagValue(hiddenValue);
        	
    	}
    	
    }
    
    void clearHiddenOverride() {
    	
    	FMSPreferences.removePreference(preferencesName(), kFlagHidden);
    	
    }
    
    public boolean isSearchable() { return searchableFlag; }

	public boolean isDeletable() {
		
		// Bundled components are never deletable; their override is ignored, even if setDeletable
		// has written one.
		if (location == ComponentLocation.ComponentLocationBundled) {
			
			return false;
			
		}
		
		return deletableOverrideFlag() ? deletableOverrideFlagValue() : deletableFlag;
		
	}

	public void setDeletable(boolean deletableValue) {
    	// The override is written only when the value differs from the effective state, as with
    	// setHidden.
    	if (isDeletable() != deletableValue) {
        	setDeletableOverrideFlagValue(deletableValue);
    	}
	}
    
   public void clearDeletableOverride() {
    	FMSPreferences.removePreference(preferencesName(), kFlagCanBeDeleted);
	}
      
    /**
     * Is the component visible in the current locale?
     */
    public Boolean isVisible() {
    	
    	if (minOSVersion != null) {
    		// An API level above the device's hides the component; for example, a minimum of 26 on
    		// API 24. A value of 0 means no minimum.
    		if (minOSVersion.intValue() > 0 &&
    			Build.VERSION.SDK_INT < minOSVersion) {
    			// if the OS version is too low, we mark the component as not visible
    			return false;
    		}
    	}
    	
    	// A component with no language is visible for every content language. Otherwise the two
    	// must match exactly, so a null contentLanguage hides it.
    	return !isHidden() && (language == null || language.equals(contentLanguage));
   	
    }
    
	public MOBLComponentIcon icon() {
    	// The icon is built once from the bundle URL and icon scheme in use at that time.
    	if (this.icon == null) {
    		this.icon = new MOBLComponentIcon(this.bundleURL(), iconScheme);
    	}
    	return icon;
    }

    /**
     * A new license is built on every call. Any exception thrown while building it gives null.
     */
    public MOBLComponentLicense license () {
    	try {
    		return new MOBLComponentLicense(this);
    	}
    	catch (Exception ex) {
    		return null;
    	}
    }
    
   /*
     * This is a reference to the backing store where we can store
     * bookmarks and other data. The component ID is currently used to
     * file-ize component data.  
     */
    
    public Uri urlForDocuments() {
    	
    	// Each component's documents live under its identifier. For file URLs the directory is
    	// created on every call, and an existing one is left as it is. Other schemes are returned
    	// unchanged.
    	Uri documentsURL = Uri.withAppendedPath(MOBL.urlForDocuments(), identifier());
    	 
    	if (documentsURL.getScheme().equals("file")) {
    		
    		// We're going to assume that the file system is ready to create 
    		// the path
    		
    		File urlForDocumentsFile = new File(documentsURL.getPath());
    		
    		urlForDocumentsFile.mkdirs();
    		
    	}

    	return documentsURL;
    	 
    }
    
    /*
     * Bookmark functions
     */
    
    public MOBLBookmark bookmarkForLocation(Map targetLocation) {
    	
    	MOBLBookmark result = null;
    	// This returns the first bookmark, in date order, whose location map equals the target;
    	// null when none matches.
    	for (MOBLBookmark bookmark : MOBLBookmark.getBookmarksForComponentId(identifier(), 
    					MOBLBookmark.SORT_BY_DATE)) {
    		if (bookmark.location.equals(targetLocation)) {
    			result = bookmark;
    			break;
    		}
    	}
    	
    	return result;
    	
    }
    
    public void addBookmarkWithTitleAndLocation(String title,
    		Map targetLocation) {
    	
    	MOBLBookmark bookmark = new MOBLBookmark();
    	bookmark.title = title;
    	bookmark.location = targetLocation;
    	bookmark.dateAdded = new Date();
    	bookmark.numberOfOpens = 0;
    	bookmark.component = this;
    	bookmark.saveBookmarkToRealm();
    	
    }
    
    public void removeBookmark(MOBLBookmark bookmark) {
    	
    	MOBLBookmark.removeBookmarkFromRealm(bookmark);
    	
    }
    
    /*
     * MD5 checksum of a stream, as 32 hex digits; the stream is closed.
     */
  
    private static String calculateMD5(InputStream inputStream) {
    	
    	MessageDigest messageDigest;
    	
    	try {
    		messageDigest = MessageDigest.getInstance("MD5");
    	} catch (NoSuchAlgorithmException e) {
    		Log.e("MD5", "Exception while getting digest", e);
    		return null;
    	}

    	byte[] buffer = new byte[8192];
    	int read;
    	
    	try {
    		
    		// With an 8192-byte buffer, read() returns 0 only at end of stream, so the loop ends
    		// on -1.
    		while( (read = inputStream.read(buffer)) > 0)
    			messageDigest.update(buffer, 0, read);
    		
    		byte[] md5sum = messageDigest.digest();
    		
    		// Signum 1 makes the digest a non-negative number. toString(16) then drops leading
    		// zeros; for example, a digest whose first byte is 0x0f gives 31 digits, and the space
    		// padding turned into '0' restores "0f…".
    		BigInteger bigInt = new BigInteger(1, md5sum);
    		
    		// Fill to 32 chars
    		return String.format("%32s", bigInt.toString(16)).replace(' ', '0');

    	} catch (IOException e) {
    		// Read failures are rethrown unchecked. The finally block still closes the stream.
    		throw new RuntimeException("Unable to process file for MD5", e);
    	} finally {
    		try {
    			inputStream.close();
    		} catch (IOException e) {
    			Log.e("MD5", "Exception on closing MD5 input stream", e);
    		}
    	}
    	
    }
    
    public void updateInformationFromBundle(MOBLBundle sourceBundle,
    		ComponentLocation newLocation) {
    	
    	// sortName and longName fall back to name when their keys are missing.
    	bundleURL = sourceBundle.bundleURL();
    	bundle = null;
    	icon = null;
    	
    	name = sourceBundle.stringForInfoDictionaryKey(kComponentName);
    	
    	sortName =
    			sourceBundle.stringForInfoDictionaryKey(kSortComponentName);
    	if (sortName == null)
    		sortName = name;
    	
    	longName =
    			sourceBundle.stringForInfoDictionaryKey(kLongComponentName);
    	if (longName == null)
    		longName = name;
    	
    	// Only the French alternative name is read. The map is created only when that name exists.
    	String altName = sourceBundle.stringForInfoDictionaryKey(
    			alternativeNameKey("fr"));
    	alternativeNames = null;
    	if (altName != null) {
    		alternativeNames = new HashMap<String, String>();
    		alternativeNames.put(alternativeNameKey("fr"), altName);
    	}
    	// The bad license behavior and icon scheme are overwritten only when their keys exist;
    	// otherwise the current values are kept, 0 before any update.
    	if (sourceBundle.objectForInfoDictionaryKey(kComponentBadLicenseBehavior) != null)
    		badLicenseBehavior =
    				sourceBundle.integerForInfoDictionaryKey(kComponentBadLicenseBehavior);

    	final Uri infoPlistURL = sourceBundle.infoPlistURL();
    	String scheme = infoPlistURL.getScheme();
    	String path = infoPlistURL.getPath();

    	// The modification date is read only for file URLs. Other schemes leave the previous
    	// value.
    	if (scheme.equals("file")) {		
    		File plistFile = new File(path);
    		
    		bundleModificationDate = plistFile.lastModified();
    	}
    	
    	// isVisible treats null or 0 as having no minimum API level.
    	minOSVersion = sourceBundle.integerForInfoDictionaryKey(kMinOSVersion);
    	
    	hiddenFlag = sourceBundle.booleanForInfoDictionaryKey(kFlagHidden);

    	lockedFlag = sourceBundle.booleanForInfoDictionaryKey(kFlagLocked);

    	searchableFlag = sourceBundle.booleanForInfoDictionaryKey(kFlagSearchable);

    	deletableFlag = sourceBundle.booleanForInfoDictionaryKey(kFlagCanBeDeleted);
    	
    	if (sourceBundle.objectForInfoDictionaryKey(kComponentIconScheme) != null)
    		iconScheme = sourceBundle.integerForInfoDictionaryKey(kComponentIconScheme);
    	
    	identifier = sourceBundle.stringForInfoDictionaryKey(kUniqueID);

    	componentType = sourceBundle.integerForInfoDictionaryKey(kComponentType);
    	
    	// Any failure, including the RuntimeException from calculateMD5, is caught here. The
    	// earlier checksum is then left as it was.
    	try {
			final InputStream fileStream = MOBL.inputStreamForURL(infoPlistURL);
			
			try {
		    	infoPlistChecksum = calculateMD5(fileStream);
			}
			finally {
				fileStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	language = sourceBundle.stringForInfoDictionaryKey(kComponentLanguage);

    	location = newLocation;

    	version = sourceBundle.stringForInfoDictionaryKey(kCFBundleVersion);

		// The categories are reset before being added again, so an update replaces the list
		// instead of appending to it.
		categories = null;
		Array categoryIdentifiers = (Array) sourceBundle.
				objectForInfoDictionaryKey("MOBL-Categories");
		if (categoryIdentifiers != null) {
			for (PListObject obj : categoryIdentifiers) {
				// Each entry must be a plist String. Any other type throws ClassCastException out
				// of this method. The local identifier hides the field, so the log uses
				// this.identifier.
				String identifier = ((com.zalnolin.fmslib.xml.plist.domain.String) obj).getValue();
				MOBLComponentCategory category = MOBLComponentCategory.
						fetchComponentCategoryWithIdentifier(identifier);
				if (category != null) {
					addCategoriesObject(category);
				}
				else {
					Log.w(FMSApplication.APP_LOG_TAG, "Component " + this.identifier + ": " +
							"cannot find category with identifier " + identifier);					
				}
			}
		}
    	// This warns only when the key is missing or empty. Unknown identifiers are logged above
    	// and can still leave the list empty.
    	if (categoryIdentifiers == null || categoryIdentifiers.size() == 0) {
    		Log.w(FMSApplication.APP_LOG_TAG, "Warning: component " + this.name + " has no " +
    				"categories");
    	}

    	
    	updateCount++;
    	
    }
    
    void finishInitialization(MOBLComponentManager componentManager) {
    	
    	didFinishInitialization = true;
    	
    }
    
    void finishUpdate(MOBLComponentManager componentManager) {
    	
    	didFinishUpdate = true;
    	
    }

    private void addCategoriesObject(MOBLComponentCategory category) {
    	
    	if (categories == null) {
    		categories = new ArrayList<MOBLComponentCategory>();
    	}
    	categories.add(category);
    	
    }

    /*
     * Metadata
     */
    
    /**
     *  Returns About content as a string. An empty string is returned if the
     *  component has no About content.
     *
     *  @return the component About content
     */
  
    public String getAboutAsString () {
        return getMetadataAsString(ComponentMetadata.ComponentMetadataAbout);
    }
   
    /**
     *  Returns license content as a string. An empty string is returned if the
     *  component has no license content.
     *
     *  @return the component license content
     */
    public String getLicenseAsString () {
    	 return getMetadataAsString(ComponentMetadata.ComponentMetadataLicense);
    }
   
    /**
     *  Returns disclaimer content as a string. An empty string is returned if 
     *  the component has no disclaimer content.
     *
     *  @return the component disclaimer content
     */
    public String getDisclaimerAsString () {
    	return getMetadataAsString(ComponentMetadata.ComponentMetadataDisclaimer);
    }

	/**
	 * Returns Terms of Service as a string. An empty string is returned if 
	 * the component has no Terms of Service content.
	 *
	 * @return the component Terms of Service content
	 */
	public String getTOSAsString () {
		return getMetadataAsString(ComponentMetadata.ComponentMetadataTOS);
	}
	
	/**
	 * Returns Privacy Policy as a string. An empty string is returned if 
	 * the component has no Privacy Policy content.
	 *
	 * @return the component Privacy Policy content
	 */
	public String getPrivacyAsString () {
		return getMetadataAsString(ComponentMetadata.ComponentMetadataPrivacy);
	}
	
    private String getMetadataAsString(ComponentMetadata type) {
    	
    	String fileName;
    	
    	switch (type) {
    		case ComponentMetadataAbout: {
    			fileName = "about.html";
    			break;
    		}
    		case ComponentMetadataLicense: {
    			fileName = "licensetext.html";
    			break;
    		}
    		case ComponentMetadataDisclaimer: {
    			fileName = "disclaimer.html";
    			break;
    		}
    		case ComponentMetadataTOS: {
    			fileName = "tos.html";
    			break;				
    		}
    		case ComponentMetadataPrivacy: {
    			fileName = "privacy.html";
    			break;				
    		}
    		default: {
    			return "";
    		}
    	}
    	
        StringBuffer htmlBuffer = new StringBuffer();
        
        Uri bundleURLAppendingFilename = Uri.withAppendedPath(bundle().bundleURL(), fileName);

		try {
			final InputStream htmlStream = MOBL.inputStreamForURL(bundleURLAppendingFilename);
			
			try {
	        	final BufferedReader reader = new BufferedReader(new InputStreamReader(htmlStream));
	        	
	        	String line;
	        	
	        	// readLine strips \n, \r or \r\n line endings. Each line is rejoined with "\n", so
	        	// the result always ends with a newline.
	        	while ((line = reader.readLine()) != null) {
	        		 htmlBuffer.append(line + "\n");
	        	}
	        	
			}
			finally {
				htmlStream.close();
			}
		}
		catch (Exception e) {
			return "";
		}
    	
    	return htmlBuffer.toString();
    	
    }

   	/*
	 * These are variables that will store state information
	 * for the multistep component launch phase:
	 * 
	 * launchMethod: The MOBLComponentLaunchMethod this component is launching with.
	 * launchSteps: The launch steps; they are run in turn, each on its own
	 *   thread, until the final step is performed.
	 * currentLaunchStep: The index into the launchSteps array; indicates which
	 *   launch step is next to be performed.
	 * loader:  The launch delegate; it knows how to make a component appear
	 *   on the screen.
	 * launchCompletion:  Called when the launch has finished or was aborted.
	 * unlaunchCompletion:  Called when the component is unloaded.
	 */
	
	private int currentLaunchStep;
	private ArrayList<Runnable> launchSteps;

	protected MOBLComponentLaunchMethod launchMethod;
	protected MOBLComponentLoaderInterface loader;
	protected LaunchCompletion launchCompletion;
	protected UnlaunchCompletion unlaunchCompletion;
	protected Map<String, Object> launchFlags;
	protected Map<String, Object> unlaunchOptions;
	protected Map<String, Object> launchOptions;

	UnlaunchableComponentReason checkLicenseValidity() {
		Log.i(FMSApplication.APP_LOG_TAG, "Checking license validity of " + identifier);
		
		UnlaunchableComponentReason resultReason =
				UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
		
		// Unlocked components count as licensed without validation. Validation results not listed
		// below leave the reason at NotUnlaunchable.
		if (isLocked()) {
			
			switch (license().validate()) { 
				case LicenseValidationResultUnknownError:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseOfUnknownReason;
					break;
		 		case LicenseValidationResultOK:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
					break;
				case LicenseValidationResultMissingPlist:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseMissingLicensePlist;
					break;
				case LicenseValidationResultBadPlistSignature:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseBadLicensePlistSig;
					break;
				case LicenseValidationResultIncorrectDeviceId:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseIncorrectDeviceIdInLicense;
					break;
				case LicenseValidationResultIncorrectComponentId:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseIncorrectComponentIdInLicense;
					break;
				case LicenseValidationResultSubscriptionExpired:
					// An expired subscription is reported as an expired trial when the license
					// type is a trial.
					if (license().licenseType() == LicenseTypes.LicenseTypeTrial) {
						resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseTrialExpired;
					}
					else {
						resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseSubscriptionExpired;
					}
					break;
				case LicenseValidationResultMissingPlistSignature:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseMissingLicensePlistSig;
					break;
				case LicenseValidationResultMissingPublicKey:
					resultReason = UnlaunchableComponentReason.componentUnlaunchableBecauseMissingPublicKeyForLicense;
					break;
				default:
					break;
			}

			Log.i(FMSApplication.APP_LOG_TAG, "unlaunchableReason " + resultReason);
		}
		else {
			Log.i(FMSApplication.APP_LOG_TAG, "Component is not locked; assuming that license is valid");
		}
		
		return resultReason;
	}
	
	public void runLaunchSequence() {

		UnlaunchableComponentReason unlaunchableReason =
				UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
		
		// The license is checked first. The kill switch is queried only when the license allows
		// the launch, so a component with a failing license never queries it.
		unlaunchableReason = checkLicenseValidity();

	    if (unlaunchableReason == UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
	    	     unlaunchableReason = checkKillSwitch();
	    }
    
		if (unlaunchableReason == UnlaunchableComponentReason.
				componentUnlaunchableNotUnlaunchable) {
			
		    Log.i(FMSApplication.APP_LOG_TAG, "Launching component " + name);

		    HashMap<String, String> eventData = new HashMap<String, String>();
		    
		    eventData.put("componentId", identifier);
		    // The version is sent only when it is non-empty.
		    if (version != null && version.length() != 0) {
		    	eventData.put("componentVersion", version);
		    }
		    
		    FMSTelemetry.addEntry("component launched", identifier, eventData);
		    
			// The steps run in this order: prelaunch, trial warning, terms of service, license,
			// disclaimer, final. Each step has to call performNextLaunchStep,
			// abortLaunchWithReason or finalizeLaunch itself, or the sequence stalls.
			launchSteps = new ArrayList<Runnable>();

		    /*
		     * Prelaunch is the first step, so it runs before any other
		     * launch step.
		     */
			
			MOBLComponent strongSelf = this;

			launchSteps.add(() -> strongSelf.runPrelaunch());
			launchSteps.add(() -> strongSelf.displayTrialWarning());
			launchSteps.add(() -> strongSelf.showMetadata(ComponentMetadata.ComponentMetadataTOS));
			launchSteps.add(() -> strongSelf.showMetadata(ComponentMetadata.ComponentMetadataLicense));
			launchSteps.add(() -> strongSelf.showMetadata(ComponentMetadata.ComponentMetadataDisclaimer));
			launchSteps.add(() -> strongSelf.finalLaunchStep());
			currentLaunchStep = 0;

			performNextLaunchStep();
		}
		else {
			
			abortLaunchWithReason(unlaunchableReason);
			
		}
		
	}

	/**
	 * The class is looked up by its simple name inside the prelaunch package, and it needs a
	 * public no-argument constructor. A failure to load, create or cast it, or an exception thrown
	 * by setComponent or prelaunchWithCompletion, aborts with PrelaunchClassIsMissing. A null or
	 * empty name moves straight to the next step.
	 */
	void runPrelaunch() {
		
		final String prelaunchClassName = bundle().
				stringForInfoDictionaryKey(kPrelaunchClass);
		
		if (prelaunchClassName != null && prelaunchClassName.length() > 0) {		
			try {
			    final Class<?> classObject =
						Class.forName("com.zalnolin.mobl.component.prelaunch." +
								prelaunchClassName);
				MOBLComponentPrelaunchInterface prelaunchInstance =
						(MOBLComponentPrelaunchInterface) classObject.newInstance();
				prelaunchInstance.setComponent(this);

				MOBLComponent strongSelf = this;
				
				// The prelaunch continues or aborts the launch only through this completion.
				prelaunchInstance.prelaunchWithCompletion((reason) -> {
					if (reason != UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
						strongSelf.abortLaunchWithReason(reason);
					}
					else {
						strongSelf.performNextLaunchStep();
					}
				}, loader.launchingActivity());
			} catch (Exception e) { // ClassNotFound, Illegal access, instantiation err
				abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableBecausePrelaunchClassIsMissing);
			}		
		}
		else {
			performNextLaunchStep();
		}
		
	}

    /*
     * If a user has a license but that license is the kind of license that indicates
     * the component is a trial, we want to inform the user whenever the component
     * is launched, so that they know the limitations of the trial.
     */
	void displayTrialWarning() {
	    // license() builds a new license on each call and gives null if that fails. A null license
	    // counts as not a trial.
	    boolean isTrialLicense = (license() != null && license().
			    licenseType() == LicenseTypes.LicenseTypeTrial);
	    
	    if (isTrialLicense) {
	    	
			MOBLComponent strongSelf = this;

	    	loader.alertUserAboutTrialComponent(this, (reason) -> {
	    		if (reason != UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
	    			strongSelf.abortLaunchWithReason(reason);
	    		}
	    		else {
	    			strongSelf.performNextLaunchStep();
	    		}
	    	});
        }
	    else {
		performNextLaunchStep();
	    }
	}
	
	void showMetadata(ComponentMetadata metadata) {
		// As written here, this step shows nothing and only advances the launch.
		performNextLaunchStep();
	}
		    
	void finalLaunchStep() {
		finalizeLaunch();
	}
	
	void finalizeLaunch() {
		// Clearing the steps first makes any later performNextLaunchStep call do nothing. The
		// completion then gets NotUnlaunchable on a new thread.
		launchSteps = null;
		
		MOBLComponent strongSelf = this;

		(new Thread(() ->
		    strongSelf.launchCompletion.completion(UnlaunchableComponentReason.
				    componentUnlaunchableNotUnlaunchable))).start();
	}
	
	/**
	 * A null step list means the launch has already finished or been aborted, so late callbacks
	 * from a step are ignored.
	 */
	void performNextLaunchStep() {

		if (launchSteps == null) {
			return;
		}

		// Running past the end falls through to finalLaunchStep. Normally the last step added
		// already does this, and it clears launchSteps.
		if (currentLaunchStep < launchSteps.size()) {

			// The index is advanced before the step's thread starts, so a step that calls back at
			// once receives the following step and not itself. Each step gets a new thread.
			Runnable laucnhStep = launchSteps.get(currentLaunchStep);
			currentLaunchStep++;
			(new Thread(laucnhStep)).start();

		}
		else {
			finalLaunchStep();
			return;
		}
	}
	
	public void launchWithMethod(MOBLComponentLaunchMethod method,
			MOBLComponentLoaderInterface theLoader,
			LaunchCompletion completion,
			Map<String, Object> options) {

		launchMethod = method;
		if (completion != null) {
		    this.launchCompletion = completion;			
		}
		else {
			// A null completion is replaced with a no-op, so later code can call launchCompletion
			// without a null check.
			this.launchCompletion = (reason) -> {
				UnlaunchableComponentReason unlaunchableReason =
						UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
			};
		}
		loader = theLoader;
		// The options are copied into a new HashMap, so they must not be null.
		launchOptions = new HashMap<String, Object>(options);

		MOBLComponent strongSelf = this;

		// The launch sequence runs off the caller's thread because checkKillSwitch blocks until a
		// kill switch callback arrives, which may include waiting for the user to dismiss an
		// alert.
		new Thread(() ->
		    strongSelf.runLaunchSequence()).start();
	}
	
	public void unlaunchWithCompletion(
			UnlaunchCompletion completion,
			Map<String, Object> options) {

		if (completion != null) {
		    unlaunchCompletion = completion;			
		}
		else {
			unlaunchCompletion = () -> { };
		}

		// The options are copied into a new HashMap, so they must not be null.
		unlaunchOptions = new HashMap<String, Object>(options);
		
		MOBLComponent strongSelf = this;

		new Thread(() -> {
            strongSelf.performUnlaunch();

            HashMap<String, String> eventData = new HashMap<String, String>();
		    
            eventData.put("componentId", strongSelf.identifier);
		    
            FMSTelemetry.addEntry("component exited", strongSelf.identifier, eventData);
		    
            // The loader is cleared before the unlaunch completion runs, so the completion cannot
            // rely on it. The completion runs on this background thread.
            strongSelf.loader = null;
            strongSelf.unlaunchCompletion.completion();

		}).start();
	}

	void performUnlaunch() {
		// Intentionally left blank
	    // Subclasses may implement something useful here.
	}

	public void abortLaunchWithReason(UnlaunchableComponentReason reason) {
		MOBLComponent strongSelf = this;
		
		(new Thread(() -> {
            // The steps are cleared before the completion runs, so a step still in flight cannot
            // advance the launch after an abort. The loader is cleared only after the completion
            // returns.
            strongSelf.launchSteps = null;
            strongSelf.launchCompletion.completion(reason);

            strongSelf.loader = null;

		})).start();
	}
	
    /*
     * Badging
     */
    
    public static final String UPDATE_BADGE_TEXT_UI = "UPDATE_BADGE_TEXT_UI";

    public void setBadgeText(String text) {
    	// The strings are compared by reference. The broadcast carries no text, only the action.
    	if (badgeText != text) {
    		badgeText = text;
    		Intent intent = new Intent(MOBLComponent.UPDATE_BADGE_TEXT_UI);
    		FMSApplication.appContext().sendBroadcast(intent);
    	}
    }
    
    public String badgeText() { return badgeText; }

    /*
     * Member ID
     */
    public MOBLMemberInterface member () { return member; }
    public void setMember (MOBLMemberInterface member) { this.member = member; }
    
    private MOBL.MOBLMode moblMode;
    public void setMoblMode(MOBL.MOBLMode moblMode) { this.moblMode = moblMode; }
    /**
     * When the component has no mode of its own, the global MOBL mode is used.
     */
    public MOBL.MOBLMode getMoblMode() { return this.moblMode == null ? MOBL.moblMode() : this.moblMode; }

    /*
     * Kill Switch
     */
    UnlaunchableComponentReason killSwitchUnlaunchableReason;
    boolean killSwitchNotified;	
    
    /*
     * Queries the kill switch and blocks until its answer has been handled.
     */
    public UnlaunchableComponentReason checkKillSwitch() {
    	// Both fields are reset on every check, so a result or notification left from an earlier
    	// launch cannot end this wait or block this launch.
    	killSwitchUnlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
    	killSwitchNotified = false;
    	
    	FMSKillSwitchClient client = new FMSKillSwitchClient(null, identifier(), version(), MOBL.config().stringForKey("CFBundleIdentifier"), null); 
    	
    	// The lock is taken before the query is sent, so a callback on another thread cannot set
    	// the flag and notify before this thread is waiting. wait() releases the lock, which lets
    	// the callbacks enter their synchronized blocks. If the callback runs on this same thread,
    	// the lock is reentrant, the flag is already set and the loop below is skipped.
    	synchronized(this) {
    		client.query(identifier(), new FMSKillSwitchCompletion() {
				@Override
				public void result(Object obj, FMSKillSwitchResponse response) {
			      switch (response.action()) {
			      // An ok answer releases the waiting thread at once and leaves the reason at
			      // NotUnlaunchable.
			      case ok:
						synchronized(MOBLComponent.this) {
					        killSwitchNotified = true;
					        MOBLComponent.this.notifyAll();
						}
			        break;
			      case alert:
			        // The alert is shown on the UI thread. The launch thread stays blocked until
			        // the user dismisses it, and then the launch goes on.
			        loader.launchingActivity().runOnUiThread(() -> 
			        {
						Activity activity = MOBLComponent.this.loader.launchingActivity();
						response.alert(activity, () -> {
							synchronized(MOBLComponent.this) {
						        killSwitchNotified = true;
						        MOBLComponent.this.notifyAll();
					            response.alert().dismiss();
							}
						}).show();
			        });
			        break;
			      case kill:
			    	  Log.d("MOBLComponent", "Killswitch returned .kill for component " + identifier());
			      // A kill answer shows its alert as abort does; the alert ends the app on a tap.
			      case abort:
			    	  // The reason is set before the alert is posted, so it is already in place
			    	  // when the dismiss handler wakes the waiting thread and it is returned.
			    	  killSwitchUnlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseKillSwitchPreventedLaunch;
				        loader.launchingActivity().runOnUiThread(() -> 
				        {
							Activity activity = MOBLComponent.this.loader.launchingActivity();
							response.alert(activity, () -> {
								synchronized(MOBLComponent.this) {
							        killSwitchNotified = true;
							        MOBLComponent.this.notifyAll();
						            response.alert().dismiss();
								}
							}).show();
				        });
			        break;
			      default:
			        break;
			      }
				}

				// A query error lets the launch continue: the waiter is released and the reason is
				// left at NotUnlaunchable.
				@Override
				public void error(Object obj, FMSKillSwitchClient.Errors response) {
					synchronized(MOBLComponent.this) {
				        killSwitchNotified = true;
				        MOBLComponent.this.notifyAll();
					}
				}
    		});
			// The flag is checked again after every wakeup. A spurious wakeup, or an interrupt
			// caught below, goes back to waiting. Only a callback that sets killSwitchNotified
			// under this lock releases the launch thread.
			while (!killSwitchNotified) {
				try {
					this.wait();
				} catch (Throwable t) {
					continue;
				}
			}
    	}
    	
    	return killSwitchUnlaunchableReason;
    }
}
