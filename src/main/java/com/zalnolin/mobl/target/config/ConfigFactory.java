/*
 * Reads the bundled files/config.plist once and exposes its settings: the content server list, the
 * web services, the account HTML sections, the per-component properties and a set of feature
 * flags. The constructor parses the plist and then runs the init steps in a fixed order. Servers
 * are read first, then the saved server mode from preferences, then the matching server is marked
 * active, then web services, account sections and components are read. One shared instance lives
 * in a static field, built lazily by getInstance and cleared by destroy. getCurrentServer,
 * getCatalogUrl, getUpdaterUrl and getActivePosition all depend on the active flag that
 * activateServerByMode sets.
 */
package com.zalnolin.mobl.target.config;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.xml.plist.PListXMLHandler;
import com.zalnolin.fmslib.xml.plist.PListXMLParser;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.True;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ConfigFactory {

    /**
     * Set by the first getInstance call and cleared by destroy; every other caller shares this one
     * object.
     */
    private static ConfigFactory instance;
    private Context mContext;
    /**
     * Stays null when the plist or its "components" dict is missing, which is why
     * getPlistComponentObject checks it before looking up a key.
     */
    private Map<String, PListObject> componentsProperty;

    /**
     * Display name of the chosen content server, taken from preferences or from the flavor
     * default; activateServerByMode compares it with each Server display name by exact string
     * equality.
     */
    private String serverModeState;
    /**
     * The constructor overwrites this default before anything reads it. It must be settled before
     * initServersInfo runs, because that step picks the notification URL from it, and it is also
     * passed to every WebServer.
     */
    private BuildMode buildModeState = BuildMode.DEBUG;
    private boolean isAccounOnStart;
    private boolean termsOfUseExist = false;
    private boolean alwaysUseOldTabletUI = false;

    /**
     * Defaults to true and changes only when the plist has a global/showUpdatesTab entry.
     */
    private boolean showUpdateTab = true;

    private PListXMLParser parser;
    /**
     * Not read from the plist; this flag and externalLinkLaunchedComponent change only through
     * their setters.
     */
    private boolean isSingleInstanceBookTarget = false;
    private boolean externalLinkLaunchedComponent = false;
    private boolean isVreaderSectionOldStyle = false;
    private boolean showLogoutButtonOnAccountTab = false;
    private boolean disableVreaderHyphenation = false;
    private boolean homeHasQuickSearchBar = false;
    private boolean splitTwoWordLabelsInTwoLines = false;
    private boolean disableComponentReordering = false;

    /**
     * A LinkedHashMap keeps the entries in plist order. With a duplicate title the later content
     * replaces the earlier one, but the entry keeps its first position.
     */
    private LinkedHashMap<String, String> accoutHTMLSectionEntries;

    private Vector<Server> serverVector;
    private String notificationRegistrationURL;
    private int newsOnDemand;
    private int showWelcome;
    private int supportLocalisation;
    private int jReaderMultiIssueLibrary;

    private Vector<WebServer> webServerVector;
    /**
     * Stays 0, the Java default, when the plist has no FMSTelemetry key.
     */
    private int fmsTelemetry;

    private String bundleIdentifier;

    public ConfigFactory(Context context) {
        // Holding the application context means the static instance does not keep a passed-in
        // Activity alive.
        mContext = context.getApplicationContext();
        // Only the exact value "debug" selects DEBUG; any other value gives RELEASE.
        if(ApplicationPDB.BUILD_MODE_APP.equals("debug")) {
            buildModeState = BuildMode.DEBUG;
        } else {
            buildModeState = BuildMode.RELEASE;
        }
        
        // The parser must exist before getPlistObject runs, because that method reuses it.
        parser = new PListXMLParser();
        PList plist = null;
        // If opening the asset throws, the exception is printed and plist stays null.
        try {
            plist = getPlistObject(context.getAssets().open(
                    "files/config.plist"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // serverVector must be built and serverModeState set before activateServerByMode runs,
        // because that step walks the vector and compares each name with the mode.
        initServersInfo(plist);
        initServerModeState(context);
        activateServerByMode();
        initWebServersInfo(plist);
        initAccoutHTMLSectionEntries(plist);
        initDictComponetsPropery(plist);
    }

    /**
     * The context is used only when the instance is first created; later calls ignore the argument
     * and return the existing object.
     */
    public static ConfigFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigFactory(context);
        }
        return instance;
    }

    /**
     * After this call, the next getInstance builds a new object that parses the plist and reads
     * the preferences again.
     */
    public static void destroy() {
        instance = null;
    }

    /**
     * Each item under account/HTMLSectionEntries is a dict with "title" and "content" strings. A
     * missing array leaves the map empty. An exact title of "Terms of Use" sets termsOfUseExist,
     * and nothing here sets it back to false.
     */
    public void initAccoutHTMLSectionEntries(PList plist) {
        accoutHTMLSectionEntries = new LinkedHashMap<String, String>();
        Dict d = (Dict) plist.getRootElement();
        // The key is passed as a slash-separated path, as with the other nested keys in this
        // class.
        Array array = (Array) d
                .getConfigurationObject("account/HTMLSectionEntries");

        if (array != null) {
            for (PListObject o : array) {
                Dict dx = (Dict) o;
                String title = dx.getConfiguration("title").getValue();

                if (title.equals("Terms of Use")) {
                    termsOfUseExist = true;
                }

                String content = dx.getConfiguration("content").getValue();
                accoutHTMLSectionEntries.put(title, content);
            }
        }
    }

    /**
     * Replaces componentsProperty only when the "components" dict exists; otherwise the field
     * keeps its earlier value, which is null on first construction.
     */
    public void initDictComponetsPropery(PList plist) {
        if (plist != null) {
            Dict d = (Dict) plist.getRootElement();
            Dict componentsRootDict = (Dict) d.getConfigurationObject("components");
            if(componentsRootDict != null) {
                componentsProperty = componentsRootDict.getConfigMap();
            }
        }
    }

    /**
     * Returns null when there is no components dict or the key is absent.
     */
    public PListObject getPlistComponentObject(String key) {
        if(componentsProperty != null) {
            return componentsProperty.get(key);
        }
        return null;
    }
    
    public boolean isTermsOfUseExist() {
        return termsOfUseExist;
    }

    public LinkedHashMap<String, String> getAccoutHTMLSectionEntries() {
        return accoutHTMLSectionEntries;
    }

    public void setAccoutHTMLSectionEntries(
            LinkedHashMap<String, String> accoutHTMLSectionEntries) {
        this.accoutHTMLSectionEntries = accoutHTMLSectionEntries;
    }

    /**
     * Installs a fresh handler on the shared parser each time, so results from an earlier parse
     * are not mixed in. IOException and IllegalStateException are printed, and whatever plist the
     * handler holds afterwards is still returned.
     */
    public PList getPlistObject(InputStream is) {
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);
        try {
            parser.parse(is);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return ((PListXMLHandler) parser.getHandler()).getPlist();
    }

    public int getNewsOnDemand() {
        return newsOnDemand;
    }

    public int getNeedShowWelcome() {
        return showWelcome;
    }

    public int getNeedShowSwitchBetweenLocales() {
        return supportLocalisation;
    }

    public int getjReaderMultiIssueLibrary() {
        return jReaderMultiIssueLibrary;
    }

    /**
     * Each key under "servers" becomes a Server with that key as its display name. The scalar
     * settings and flags below are then read from the root dict, each with its own default when
     * the key is absent.
     */
    private void initServersInfo(PList plist) {
        if (plist != null) {
            serverVector = new Vector<Server>();
            Dict d = (Dict) plist.getRootElement();

            Dict serverListDict = (Dict) d.getConfigurationObject("servers");
            Set<String> keySet = serverListDict.getConfigMap().keySet();

            for (String key : keySet) {
                Server server = new Server(key,
                        (Dict) serverListDict.getConfigurationObject(key));
                serverVector.add(server);
            }

            // Resetting to 0 here means an absent NewsOnDemand or jReaderMultiIssueLibrary key
            // gives 0.
            newsOnDemand = 0;
            jReaderMultiIssueLibrary = 0;

            // An absent ShowWelcome gives 1, while an absent SupportLocalisation gives 0.
            PListObject o = d.getConfigurationObject("ShowWelcome");
            if(o != null) {
                // The plist Integer type is fully qualified because its name clashes with
                // java.lang.Integer, just as the plist String type below clashes with
                // java.lang.String.
                showWelcome = ((com.zalnolin.fmslib.xml.plist.domain.Integer) o).getValue();
            } else {
                showWelcome = 1;
            }
            
            o = d.getConfigurationObject("SupportLocalisation");
            if(o != null) {
                supportLocalisation = ((com.zalnolin.fmslib.xml.plist.domain.Integer) o).getValue();
            } else {
                supportLocalisation = 0;
            }
            
            o = d.getConfigurationObject("NewsOnDemand");
            if (o != null) {
                newsOnDemand = ((com.zalnolin.fmslib.xml.plist.domain.Integer) o).getValue();
            }

            o = d.getConfigurationObject("jReaderMultiIssueLibrary");
            if (o != null) {
                jReaderMultiIssueLibrary = ((com.zalnolin.fmslib.xml.plist.domain.Integer) o).getValue();
            }

            o = d.getConfigurationObject("FMSTelemetry");
            if (o != null) {
                fmsTelemetry = ((com.zalnolin.fmslib.xml.plist.domain.Integer) o).getValue();
            }
            
            o = d.getConfigurationObject("CFBundleIdentifier");
            if(o != null) {
                bundleIdentifier = ((com.zalnolin.fmslib.xml.plist.domain.String) o).getValue();
            } else {
                // For example, a plist without CFBundleIdentifier makes getBundleIdentifier return
                // the app package name.
                bundleIdentifier = mContext.getPackageName();
            }

            // Boolean pattern used for each flag from here on: a True object sets the flag to
            // true, any other object sets it to false, and an absent key leaves the field's
            // declared default.
            o = d.getConfigurationObject("isAccounOnStart");
            if (o != null) {
                if (o instanceof True) {
                    isAccounOnStart = true;
                } else {
                    isAccounOnStart = false;
                }

            }

            o = d.getConfigurationObject("alwaysUseOldTabletUI");
            if (o != null) {
                if (o instanceof True) {
                    alwaysUseOldTabletUI = true;
                } else {
                    alwaysUseOldTabletUI = false;
                }
            }

            o = d.getConfigurationObject("global/showUpdatesTab");
            if (o != null) {
                if (o instanceof True) {
                    showUpdateTab = true;
                } else {
                    showUpdateTab = false;
                }
            }

            o = d.getConfigurationObject("account/ShowLogoutButtonOnAccountTab");
            if (o != null) {
                if (o instanceof True) {
                    showLogoutButtonOnAccountTab = true;
                } else {
                    showLogoutButtonOnAccountTab = false;
                }
            }
            
            o = d.getConfigurationObject("vReader-SectionOldStyle");
            if (o != null) {
                if (o instanceof True) {
                    isVreaderSectionOldStyle = true;
                } else {
                    isVreaderSectionOldStyle = false;
                }
            }

            o = d.getConfigurationObject("vReader/disableHyphenation");
            if (o != null) {
                if (o instanceof True) {
                    disableVreaderHyphenation = true;
                } else {
                    disableVreaderHyphenation = false;
                }
            }

            // The entry is a dict holding "development" and "production" URLs; a DEBUG build takes
            // "development" and a RELEASE build takes "production".
            o = d.getConfigurationObject("notificationRegistrationURL");
            if (o != null) {
                Dict notificationDict = (Dict) o;
                if (buildModeState == BuildMode.DEBUG) {
                    notificationRegistrationURL = notificationDict.getConfiguration(
                            "development").getValue();
                } else {
                    notificationRegistrationURL = notificationDict.getConfiguration(
                            "production").getValue();
                }
            }

            // This is the same rule as the blocks above, written as a single assignment.
            o = d.getConfigurationObject("home/HasQuickSearchBar");
            if (o != null) {
                homeHasQuickSearchBar = (o instanceof True);
            }

            o = d.getConfigurationObject("home/splitTwoWordLabelsInTwoLines");
            if (o != null) {
                splitTwoWordLabelsInTwoLines = (o instanceof True);
            }

            o = d.getConfigurationObject("grid/disableComponentReordering");
            if (o != null) {
                disableComponentReordering = (o instanceof True);
            }                
        }
    }

    /**
     * Each key under "webservices" becomes a WebServer, which restores its chosen server from
     * preferences or falls back to a build-mode default. A missing dict leaves an empty vector.
     */
    private void initWebServersInfo(PList plist) {
        if (plist != null) {
            webServerVector = new Vector<WebServer>();
            Dict d = (Dict) plist.getRootElement();
            Dict serverWebServicesDict = (Dict) d.getConfigurationObject("webservices");
            if (serverWebServicesDict != null) {
                Set<String> keySet = serverWebServicesDict.getConfigMap().keySet();
                
                for (String key : keySet) {
                    WebServer webServ = new WebServer(mContext, key, (Dict) serverWebServicesDict
                            .getConfigurationObject(key), buildModeState);
                    webServerVector.add(webServ);
                }
            }

        }
    }

    /**
     * A non-empty saved value wins. On first start the mode is "Q/A" for the "qa" flavor and
     * "Production" for every other flavor, and it is saved so later launches read it back from
     * preferences.
     */
    private void initServerModeState(Context context) {
        String serverState = FMSPreferences.preferenceString(
                FMSPreferences.DEFAULT_PREFERENCES_NAME, "serverModeState");
        if (serverState.length() > 0) {
            serverModeState = serverState;
        } else {
            // when we start app for first time we configure app for work with
            // current server
            if (FMSApplication.getInstance().getApplicationFLAVOR().equals("qa")) {
                serverModeState = "Q/A";
            } else {
                serverModeState = "Production";
            }
            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                    "serverModeState", serverModeState);
        }
    }

    /**
     * Sets every server's flag. A server is active only when its display name equals
     * serverModeState, so when no name matches, no server is active.
     */
    private void activateServerByMode() {
        for (Server server : serverVector) {
            if (server.getDisplayName().equals(serverModeState)) {
                server.setActive(true);
            } else {
                server.setActive(false);
            }
        }
    }
    
    public String getNotificationRegistrationURL() {
        return notificationRegistrationURL;
    }
    
    /**
     * Needs an active server. If none matched the mode, getCurrentServer returns null and this
     * call throws NullPointerException; getUpdaterUrl behaves the same way.
     */
    public String getCatalogUrl() {
        return getCurrentServer().getCatalogUrl();
    }

    public String getUpdaterUrl() {
        return getCurrentServer().getUpdaterUrl();
    }

    /**
     * Returns the first server whose flag is set, or null when none is.
     */
    public Server getCurrentServer() {
        for (Server server : serverVector) {
            if (server.isActive()) {
                return server;
            }
        }
        return null;
    }

    /**
     * Clears the whole default preferences file, including the web service selections that
     * WebServer stores there, and then saves the new mode. The in-memory active flags are not
     * changed here. The new server takes effect only when a new instance is built, for example
     * after destroy.
     */
    public void chengeServerMode(Server server) {
        FMSPreferences.clearPreferences(FMSPreferences.DEFAULT_PREFERENCES_NAME);
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                "serverModeState", server.getDisplayName());
    }

    public Vector<Server> getServerVector() {
        return serverVector;
    }

    public Vector<WebServer> getWebServerVector() {
        return webServerVector;
    }

    /**
     * A linear search by the plist key name that returns null when no service has that name.
     */
    public WebServer getWebServerVectorByName(String serviceName) {
        for (WebServer webServ : webServerVector) {
            if (webServ.getName().equals(serviceName)) {
                return webServ;
            }
        }
        return null;
    }

    /**
     * The names are listed in serverVector order, so an index here matches the one from
     * getActivePosition.
     */
    public Vector<String> getServerNameVector() {
        Vector<String> list = new Vector<String>();
        for (Server server : serverVector) {
            list.add(server.getDisplayName());
        }
        return list;
    }

    /**
     * Returns 0 both when the first server is active and when none is, so the two cases cannot be
     * told apart.
     */
    public int getActivePosition() {
        for (int i = 0; i < serverVector.size(); i++) {
            if (serverVector.get(i).isActive) {
                return i;
            }
        }
        return 0;
    }

    public BuildMode getBuildModeState() {
        return buildModeState;
    }

    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    public int getFmsTelemetry() {
        return fmsTelemetry;
    }

    public boolean isAccounOnStart() {
        return isAccounOnStart;
    }

    public boolean alwaysUseOldTabletUI() {
        return alwaysUseOldTabletUI;
    }

    public boolean isShowUpdateTab() {
        return showUpdateTab;
    }

    public boolean showLogoutButtonOnAccountTab() {
        return showLogoutButtonOnAccountTab;
    }

    public boolean isSingleInstanceBookTarget() {
        return isSingleInstanceBookTarget;
    }

    public void setSingleInstanceBookTarget(boolean isSingleInstanceBookTarget) {
        this.isSingleInstanceBookTarget = isSingleInstanceBookTarget;
    }

    public boolean isExternalLinkLaunchedComponent() {
        return externalLinkLaunchedComponent;
    }

    public void setExternalLinkLaunchedComponent(boolean externalLinkLaunchedComponent) {
        this.externalLinkLaunchedComponent = externalLinkLaunchedComponent;
    }

    public boolean isVreaderSectionOldStyle() {
        return isVreaderSectionOldStyle;
    }
    
    public boolean disableVreaderHyphenation() {
        return disableVreaderHyphenation;
    }

    public String getServerModeState() {
        return serverModeState;
    }

    public boolean homeHasQuickSearchBar() {
        return homeHasQuickSearchBar;
    }

    public boolean splitTwoWordLabelsInTwoLines() {
        return splitTwoWordLabelsInTwoLines;
    }

    public boolean disableComponentReordering() {
        return disableComponentReordering;
    }
}
