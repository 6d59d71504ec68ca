package com.zalnolin.mobl;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.mobl.utils.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Manages the container's collection of {@link MOBLComponent}s. An app can get a reference to it using {@code BaseTargetFactory.getInstance().componentManager()}.
 *
 */
public class MOBLComponentManager {
    /**
     * Action of the broadcast sent after every favourites save or load, so favourites UI can
     * refresh.
     */
    public static final String UPDATE_FAVOURITES_UI = "UPDATE_FAVOURITES_UI";
    private String contentLanguage;
    /**
     * addOrUpdateComponentAtURL keeps at most one entry per identifier in this list.
     */
    private ArrayList<MOBLComponent> components = new ArrayList<>();
    /**
     * Stays null until loadFavourites runs; favouriteComponents() and isComponentFavourite load it
     * on first use.
     */
    private ArrayList<MOBLComponent> favouriteComponents;

    /**
     * Returns a reference to a subclass of MOBLComponent for the given component bundle.  This is used by an instance of
     * {@link MOBLComponentManager} when building its collection of {@link MOBLComponent}s to determine which subclass
     * to instantiate.
     *
     * @param bundle The component's bundle
     * @return The {@link MOBLComponent} subclass for the bundle's component type, or {@code null} if the type is unknown
     */
    @SuppressWarnings("unchecked")
    public synchronized Class<MOBLComponent> classForComponentInBundle(MOBLBundle bundle) {
        // Stays null for any type not listed below, or when the class lookup throws; the exception
        // is printed, not rethrown.
        Class<MOBLComponent> componentClass = null;

        try {
            // Get the component type
            int type = bundle.integerForInfoDictionaryKey("PDAV-ComponentType");

            // Classes are looked up by name, so renaming or moving one of these subclasses breaks
            // its type number without a compile error.
            switch (type) {
                case 0:
                    // Unimplemented
                    componentClass = (Class<MOBLComponent>)Class.forName("com.zalnolin.mobl.MOBLUnimplementedComponent");
                    break;
                case 3:
                    // Custom
                    componentClass = (Class<MOBLComponent>)Class.forName("com.zalnolin.mobl.MOBLCustomComponent");
                    break;
                case 4:
                    // Indirect
                    componentClass = (Class<MOBLComponent>)Class.forName("com.zalnolin.mobl.MOBLIndirectComponent");
                    break;
                case 5:
                    // URL
                    componentClass = (Class<MOBLComponent>)Class.forName("com.zalnolin.mobl.MOBLURLComponent");
                    break;
                case 6:
                    // Placeholder
                    componentClass = (Class<MOBLComponent>)Class.forName("com.zalnolin.mobl.MOBLPlaceholderComponent");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return componentClass;
    }

    /**
     * Bundled components live in the app's assets, which are not reachable through File, so they
     * are listed through AssetManager; other locations are plain directories. Every entry goes
     * through addOrUpdateComponentAtURL, so precedence is applied per entry.
     */
    private synchronized void refreshComponentsInDirectory(Uri directory, ComponentLocation location) {
        if (location == ComponentLocation.ComponentLocationBundled) {
            // Iterate over the assets in the component path
            String path = directory.getPath();

            try {
                // AssetManager paths are relative to the asset root, so the prefix is stripped;
                // e.g. "/android_asset/components" becomes "components".
                path = path.replaceFirst("/android_asset/", "");
                String[] assets = FMSApplication.appContext().getAssets().list(path);
                // Each component is a folder. Some hosts list the files inside the folders
                // ("X.component/Info.plist"), so only the folder names are kept, once each.
                Set<String> folders = new LinkedHashSet<String>();
                for (String asset : assets) {
                    folders.add(asset.split("/")[0]);
                }

                for (String asset : folders) {
                    Uri url = Uri.withAppendedPath(directory, asset);
                    addOrUpdateComponentAtURL(url, location);
                }
            } catch (Exception e) {
                // An unreadable asset directory is logged and skipped; entries added before the
                // failure stay.
                e.printStackTrace();
            }
        } else {
            // Iterate over the files in the component path
            String path = directory.getPath();
            File dir = new File(path);

            // A missing path, or one that is not a directory, is skipped silently.
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();

                for (File file : files) {
                    Uri url = Uri.fromFile(file);
                    addOrUpdateComponentAtURL(url, location);
                }
            }
        }
    }

    /**
     * Refresh the {@link MOBLComponent}s in the specified directories (URLs). This calls
     * {@code addOrUpdateComponentAtURL} for each component in each directory, so new
     * components will be added, updated components will be updated, etc. Afterwards the
     * {@code componentManagerDidRefreshComponents} callback is invoked. See
     * {@link MOBLCustomizations#componentManagerDidRefreshComponents(MOBLComponentManager)}
     * for more information.
     *
     * @param directories A {@link Map} of URLs and locations to search for components
     */
    public synchronized void refreshComponentsInDirectories(Map<Uri, ComponentLocation> directories) {
        // When two directories hold the same identifier, location ordinals in
        // addOrUpdateComponentAtURL decide which copy wins, not this iteration order.
        for (Map.Entry<Uri, ComponentLocation> entry : directories.entrySet()) {
            refreshComponentsInDirectory(entry.getKey(), entry.getValue());
        }

        // Called once, after every directory, so the callback sees the complete set.
        MOBL.config().customizations().componentManagerDidRefreshComponents(this);
    }

    /**
     * Adds or updates a single component, located at {@code url} and of the given {@code location}.
     * The identifier of the {@link MOBLComponent} is determined by the component's {@code Info.plist}. Each
     * component must have an identifier that is UNIQUE to the CONTAINER APP. If another component
     * already exists with the same identifier, then the location of this component will be compared
     * to the location of the existing component. If the existing component's location is an earlier
     * enumeration value than the one passed to this method, then the existing component is deleted
     * and this one is added. Otherwise the existing component takes precedence as long as its bundle
     * still exists. A component at the same location is refreshed. If there is currently no component
     * with the same identifier, then this component is simply added.
     *
     * @param url The location of this component on disk
     * @param location The location of this component relative to the container app.
     * @return The newly created component, or {@code null} if no component was created
     */
    public synchronized MOBLComponent addOrUpdateComponentAtURL(Uri url, ComponentLocation location) {
        // Stays true for a new identifier, a same-location refresh or a lower-priority existing
        // component. It is cleared only when a higher-priority bundle still exists or the bundle
        // is invalid.
        boolean newComponentOverridesExisting = true;
        MOBLComponent component = null;

        // Wrap the component in a bundle
        MOBLBundle bundle = MOBLBundle.bundleWithURLForProduct(url, MOBL.product());

        if (bundle != null) {
            String identifier = bundle.stringForInfoDictionaryKey("PDAV-UniqueID");

            Log.v(FMSApplication.APP_LOG_TAG, "refreshing component with identifier "+identifier+" at location "+location.ordinal());

            // See if there is an existing component with this ID
            MOBLComponent existingComponent = componentWithIdentifier(identifier);

            if (existingComponent != null) {
                boolean differentLocation = existingComponent.location() != location;

                Log.v(FMSApplication.APP_LOG_TAG, "There is an existing component with this identifier at location "+existingComponent.location().ordinal());

                if (differentLocation) {
                    // A higher ordinal wins; e.g. existing at ordinal 0 and new at ordinal 1
                    // removes the existing one and adds the new one.
                    if (existingComponent.location().ordinal() < location.ordinal()) {
                        // The existing component is less prioritized than the new bundle
                        Log.v(FMSApplication.APP_LOG_TAG, "It is lower priority; deleting it and using this bundle");
                        // Removed before the new instance is built, so if instantiation below
                        // fails no component remains for this identifier.
                        components.remove(existingComponent);
                    } else {
                        Log.v(FMSApplication.APP_LOG_TAG, "It is higher priority; possibly using it instead");
                        Uri currentURL = existingComponent.bundle().bundleURL();

                        // A higher-priority component wins only while its bundle is still on disk.
                        if (new File(currentURL.getPath()).exists()) {
                            // If the current component is more important but it is still around, then
                            // use it
                            Log.v(FMSApplication.APP_LOG_TAG, "Its bundle still exists; definitely using it instead");
                            newComponentOverridesExisting = false;
                        } else {
                            // Otherwise, go ahead and use the new bundle
                            Log.v(FMSApplication.APP_LOG_TAG, "Its bundle is gone; using this bundle");
                            components.remove(existingComponent);
                        }
                    }
                } else {
                    // If the new component is at the same location, then just proceed to update the
                    // existing one
                    Log.v(FMSApplication.APP_LOG_TAG, "Refreshing it");
                    // The old instance is dropped and a fresh one is built below, so state held on
                    // the old instance is not carried over.
                    components.remove(existingComponent);
                }
            } else {
                Log.v(FMSApplication.APP_LOG_TAG, "There is no existing component with this identifier at location "+location.ordinal());
            }
        } else {
            Log.v(FMSApplication.APP_LOG_TAG, "Component at " + url.toString() + " is missing Info.plist or Info.plist is missing PDAV-UniqueID");

            // If this is a file in the installed directory and it is invalid, then just remove it
            if (location == ComponentLocation.ComponentLocationInstalled) {
                StorageFactory.deleteFiles(new File(url.getPath()));
            }
            // Clearing the flag keeps the invalid entry, installed or bundled, from being
            // instantiated.
            newComponentOverridesExisting = false;
        }

        if (newComponentOverridesExisting) {
            // Find the class for this component and use it to create an instance of the component
            Class<MOBLComponent> componentClass = classForComponentInBundle(bundle);

            try {
                // Each subclass needs a public no-argument constructor. A failure here is printed
                // and the component is not added.
                component = componentClass.newInstance();
                component.updateInformationFromBundle(bundle, location);
                // Copies the current language so components added after setContentLanguage still
                // get it.
                component.contentLanguage = this.contentLanguage;

                components.add(component);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // null when an existing component kept precedence, the bundle was invalid (an installed
        // one is removed), or instantiation failed.
        return component;
    }

    /**
     * Returns the component having the specified {@code identifier}.
     *
     * @param identifier The component identifier for the component being sought
     * @return The component or {@code NULL} if no component was found with the specified {@code identifier}
     */
    public synchronized MOBLComponent componentWithIdentifier(String identifier) {
        MOBLComponent component = null;

        for (MOBLComponent c : components) {
            // Exact, case-sensitive match; the first match wins.
            if (c.identifier().equals(identifier)) {
                component = c;
                break;
            }
        }

        return component;
    }

    /**
     * Returns the first {@link MOBLComponent} matching the specified URL {@code host}.  Components can register one or more URL
     * hosts in their {@code Info.plist}.
     * <p>
     * As a special, reserved case, a URL with the host {@code component} returns the component
     * whose identifier is the URL's first path segment.
     *
     * @param url The URL containing the sought host
     * @return The component having a registered URL host matching {@code url}'s host
     */
    public synchronized MOBLComponent componentForURL(Uri url) {
        // Host lookup searches only visible components, in sortName order, so the first one by
        // sort name that registers the host wins. The "component" host also reaches hidden
        // components.
        MOBLComponent component = null;

        // Special case for components
        if (!"component".equals(url.getHost())) {
            // Get all components that handle URLs
            ArrayList<MOBLComponent> componentsArray = visibleComponents();

            // Search the array of components to determine which, if any, have registered URL host(s) matching the
            // passed URL's host
            for (int i = 0; i < componentsArray.size(); i++) {
                String host = url.getHost();
                MOBLComponent c = componentsArray.get(i);
                Array urlHosts = (Array)c.bundle().objectForInfoDictionaryKey("PDAV-URLHosts");

                if (urlHosts != null) {
                    for (int j = 0; j < urlHosts.size(); j++) {
                        // Every PDAV-URLHosts entry must be a plist string. The comparison is
                        // exact and case-sensitive.
                        String urlHost = ((com.zalnolin.fmslib.xml.plist.domain.String)urlHosts.get(j)).getValue();

                        if (urlHost.equals(host)) {
                            component = c;
                            break;
                        }
                    }
                }

                if (component != null) {
                    break;
                }
            }
        } else {
            component = componentWithIdentifier(url.getPathSegments().get(0));
        }

        return component;
    }

    /**
     * Set the content language being used by this {@link MOBLComponentManager}. Components can use
     * this value as they see fit. For example, if the value is "fr" and the component has resources
     * in French, then they can be used.
     *
     * @param contentLanguage The name of the language to use, eg. "fr" for French
     */
    public synchronized void setContentLanguage(String contentLanguage) {
        // Store the language
        this.contentLanguage = new String(contentLanguage);

        // Set the language on all components
        for (MOBLComponent component : components) {
            // Existing components are updated here. Components added later get the value in
            // addOrUpdateComponentAtURL.
            component.contentLanguage = new String(contentLanguage);
        }
    }

    /**
     * Returns all {@link MOBLComponent}s managed by the {@link MOBLComponentManager}.
     *
     * @return An {@link ArrayList} containing all components
     */
    public synchronized ArrayList<MOBLComponent>components() {
        // Returns the live internal list, not a copy, so changes made by callers alter the
        // manager's collection.
        return this.components;
    }

    /**
     * Returns only the visible {@link MOBLComponent}s managed by the {@link MOBLComponentManager}.
     *
     * @return An {@link ArrayList} containing all visible components
     */
    public synchronized ArrayList<MOBLComponent> visibleComponents() {
        // Ordered by sortName with String.compareTo (case-sensitive). Components with equal
        // sortName collapse to the first one added.
        TreeSet<MOBLComponent> componentSet = new TreeSet<>(new Comparator<MOBLComponent>() {
            @Override
            public int compare(MOBLComponent c1, MOBLComponent c2) {
                return c1.sortName().compareTo(c2.sortName());
            }
        });

        for (MOBLComponent component : components) {
            if (component.isVisible()) {
                componentSet.add(component);
            }
        }

        return new ArrayList<>(componentSet);
    }

    /**
     * Return a list of components with the specified category id.
     *
     * @param identifier A component category id to compare against
     * @return A list of component matching the category identifier
     */
    public synchronized ArrayList<MOBLComponent> componentsByCategoryId(String identifier) {
        ArrayList<MOBLComponent> componentsInCategory = new ArrayList<>();
        ArrayList<MOBLComponent> componentsList = visibleComponents();

        for (MOBLComponent component : componentsList) {
            // Keeps the sortName order of visibleComponents.
            if (component.categories().contains(MOBLComponentCategory.fetchComponentCategoryWithIdentifier(identifier))) {
                componentsInCategory.add(component);
            }
        }

        return componentsInCategory;
    }

    /**
     * Deletes the specified component and its bundle from the {@link MOBLComponentManager}. This
     * method will only delete the component if it is deletable.
     *
     * @param component The component to delete
     */
    public synchronized void deleteComponent(MOBLComponent component) {
        // A non-deletable component is left in place and nothing is reported.
        if (component.isDeletable()) {
            if (isComponentFavourite(component)) {
                removeFromFavourites(component);
            }

            // Remove the component from the array
            components.remove(component);

            // Delete the bundle
            String path = component.bundle().bundleURL().getPath();
            StorageFactory.deleteFiles(new File(path));
        }
    }

    public synchronized void applicationDidBecomeActive() {
    }

    /**
     * Each change is written to preferences and then broadcast.
     */
    public synchronized void addToFavourites(MOBLComponent component) {
        if (favouriteComponents == null) {
            loadFavourites();
        }

        favouriteComponents.add(component);

        saveFavourites();

        sendUpdateFavouritesBroadcast();
    }

    public synchronized void removeFromFavourites(MOBLComponent component) {
        if (favouriteComponents == null) {
            loadFavourites();
        }

        // Removal relies on MOBLComponent equality.
        favouriteComponents.remove(component);

        saveFavourites();

        sendUpdateFavouritesBroadcast();
    }

    public synchronized ArrayList<MOBLComponent> favouriteComponents() {
        // Loads lazily on first access.
        if (favouriteComponents == null) {
            loadFavourites();
        }

        // Same sortName ordering and collapsing as visibleComponents. Hidden favourites stay
        // stored but are not returned.
        TreeSet<MOBLComponent> componentSet = new TreeSet<>(new Comparator<MOBLComponent>() {
            @Override
            public int compare(MOBLComponent c1, MOBLComponent c2) {
                return c1.sortName().compareTo(c2.sortName());
            }
        });

        for (MOBLComponent component : favouriteComponents) {
            if (component.isVisible()) {
                componentSet.add(component);
            }
        }

        return new ArrayList<>(componentSet);
    }

    /**
     * Each favourite is stored as the boolean preference "favourites_<identifier>" = true, and
     * only the difference is written. E.g. stored {a, b} and favourites {b, c}: favourites_a is
     * removed, favourites_c is added, favourites_b is untouched.
     */
    private synchronized void saveFavourites() {
        String name = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        Set<String> keys = FMSPreferences.keysMatching(name, "favourites_"+".*");
        TreeSet<String> keysToDelete = new TreeSet<>();
        TreeSet<String> keysToAdd = new TreeSet<>();

        // Get the keys without "favourites_"
        for (String key : keys) {
            keysToDelete.add(key.replaceFirst("favourites_", ""));
        }

        // Calculate the differences between the existing preferences and the set of favourites
        for (MOBLComponent component : favouriteComponents) {
            String id = component.identifier();

            if (keysToDelete.contains(id)) {
                // This favourite already exists in the preferences, so do nothing
                keysToDelete.remove(id);
            } else {
                // Add this favourite to the preferences
                keysToAdd.add(id);
            }
        }

        // Remove any remaining preferences for favourites that are not in the
        // favourites array
        for (String key : keysToDelete) {
            FMSPreferences.removePreference(name, "favourites_"+key);
        }

        // Make sure all preferences for components in the favourites array are
        // present
        for (String key : keysToAdd) {
            FMSPreferences.setPreferenceBoolean(name, "favourites_"+key, true);
        }
    }

    public synchronized void loadFavourites() {
        // Rebuilt from scratch. Stored identifiers with no current component are skipped, and the
        // next saveFavourites removes their preferences.
        favouriteComponents = new ArrayList<>();

        // Locate all preferences for favourites
        Set<String> keys = FMSPreferences.keysMatching(FMSPreferences.DEFAULT_PREFERENCES_NAME, "favourites_"+".*");

        // Find component in each preference and add to the favourites array
        for (String key : keys) {
            key = key.replaceFirst("favourites_", "");

            MOBLComponent component = this.componentWithIdentifier(key);

            if (component != null) {
                favouriteComponents.add(component);
            }
        }

        // Broadcasts on every load, including the lazy loads from favouriteComponents() and
        // isComponentFavourite.
        sendUpdateFavouritesBroadcast();
    }

    public synchronized boolean isComponentFavourite(MOBLComponent component) {
        if (favouriteComponents == null) {
            loadFavourites();
        }

        return favouriteComponents.contains(component);
    }

    public synchronized void sendUpdateFavouritesBroadcast() {
        // A global broadcast with only the action set; no extras are attached.
        Intent intent = new Intent(UPDATE_FAVOURITES_UI);
        FMSApplication.appContext().sendBroadcast(intent);
    }

}
