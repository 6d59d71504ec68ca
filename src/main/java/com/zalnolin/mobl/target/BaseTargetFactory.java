/*
 * Builds and holds the single app-wide factory that owns the target's shared helpers: version
 * control, config, locale, storage, images, delegates, update state, the component manager and
 * loader, and in Baker container mode a sponsor banner manager. createInstance must run before
 * getInstance returns anything but null; it builds the object once and then wires the helpers in a
 * fixed order. destroy clears the shared reference, so a later createInstance builds a fresh
 * factory.
 */
package com.zalnolin.mobl.target;

import android.content.Context;
import android.net.Uri;

import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponentLoader;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.ui.controls.sponsorBanner.SponsorBannerManager;
import com.zalnolin.mobl.utils.ApplicationVersionController;
import com.zalnolin.mobl.utils.ImageLoader;
import com.zalnolin.mobl.utils.LocaleManager;
import com.zalnolin.mobl.utils.StorageFactory;
import com.zalnolin.mobl.utils.UpdateStateStore;

import java.util.HashMap;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class BaseTargetFactory extends AbsTargetFactory {
    private SponsorBannerManager sponsorBannerManager;

    /**
     * Stays null until setDelegatLauncherConfig or a direct write assigns it; nothing in this
     * class sets it.
     */
    public DelegatLauncherConfig delegatLauncherConfig;
    private AbsTargetSearchStartConfigurator targetSearchStartConfigurator;
    public LocaleManager localeManager;
    public StorageFactory storageFactory;
    protected ImageLoader imageLoader;

    private BaseTargetConfig targetConfig;

    private MOBLComponentManager componentManager;
    private MOBLComponentLoader componentLoader;

    public UpdateStateStore updateStateStore;

    public BaseTargetFactory(Context mContext) {
        super(mContext);
    }

    /**
     * Casts the superclass's shared instance, so it returns null before createInstance or after
     * destroy.
     */
    public synchronized static BaseTargetFactory getInstance() {
        return (BaseTargetFactory) targetFactoryInstance;
    }

    /**
     * Only the first call builds the factory; later calls keep the existing instance and ignore
     * their context.
     */
    public synchronized static void createInstance(Context mContext) {
        if (targetFactoryInstance == null) {
            targetFactoryInstance = new BaseTargetFactory(mContext);
            ((BaseTargetFactory) targetFactoryInstance)
                    .initTargetUtilsInstances(mContext);
        }
    }

    /**
     * Order matters here: localeManager must exist before the component manager reads its
     * language, and the component manager must exist before refreshComponentManagerComponents uses
     * it.
     */
    private void initTargetUtilsInstances(Context mContext) {
        ApplicationVersionController.getInstance()
                .initApplicationVersionController(mContext);

        targetConfig = new BaseTargetConfig(mContext);

        LocaleManager.setSavedLocale(mContext);
        localeManager = new LocaleManager();

        // Starts from the configuration's current locale, read after setSavedLocale has run.
        localeManager.setLocale(mContext.getResources().getConfiguration().locale);

        storageFactory = new StorageFactory(mContext, mContext.getString(R.string.Brand_Name));
        imageLoader = new ImageLoader(mContext);

        delegateActions = new BaseDelegateActions();
        delegateStartApplicationModules = new BaseDelegateStartApplicationModules();

        updateStateStore = new UpdateStateStore();

        this.componentManager = new MOBLComponentManager();

        componentManager.setContentLanguage(localeManager.getLocale().getLanguage());
        refreshComponentManagerComponents();

        this.componentLoader = new MOBLComponentLoader(mContext);

        // Outside Baker container mode the banner manager stays null, so getSponsorBannerManager
        // returns null.
        if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeBakerContainer) {
            sponsorBannerManager = new SponsorBannerManager(mContext);
        }
    }

    /**
     * Maps the bundled asset folder and the installed-components location to their location kinds,
     * rescans both, and only then loads favourites, so favourites are resolved against the fresh
     * component list.
     */
    public void refreshComponentManagerComponents() {
        HashMap<Uri, ComponentLocation> locations = new HashMap<Uri, ComponentLocation>();
        locations.put(Uri.parse("file:///android_asset/components"), ComponentLocation.ComponentLocationBundled);
        locations.put(MOBL.urlForInstalledComponents(), ComponentLocation.ComponentLocationInstalled);
        componentManager.refreshComponentsInDirectories(locations);
        componentManager.loadFavourites();
    }

    public MOBLComponentManager componentManager() {
        return componentManager;
    }

    public BaseTargetConfig getTargetConfig() {
        return targetConfig;
    }

    /**
     * Every call runs CleanPhotoQ on the loader before handing it out.
     */
    public ImageLoader getImageLoader() {
        imageLoader.CleanPhotoQ();
        return imageLoader;
    }

    public AbsTargetSearchStartConfigurator getTargetSearchStartConfigurator() {
        return targetSearchStartConfigurator;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Clears the shared reference before releasing the banner manager; the banner step is skipped
     * when none was made.
     */
    public void destroy() {
        targetFactoryInstance = null;
        if (sponsorBannerManager != null) {
            sponsorBannerManager.destroy();
            sponsorBannerManager = null;
        }

    }

    public DelegatLauncherConfig getDelegatLauncherConfig() {
        return delegatLauncherConfig;
    }

    public void setDelegatLauncherConfig(DelegatLauncherConfig delegatLauncherConfig) {
        this.delegatLauncherConfig = delegatLauncherConfig;
    }

    public MOBLComponentLoader getComponentLoader() {
        return componentLoader;
    }

    public SponsorBannerManager getSponsorBannerManager() {
        return sponsorBannerManager;
    }

}
