/*
 * Opens a book whose content sits in an SQLite database inside the component bundle, drives a
 * reader activity by pushing navigation entries onto it, and answers platform searches over the
 * book. initWithComponent must run first: it reads the bundle's info-dictionary and config flags
 * and publishes the object as the static instance. One of the componentDidLoad methods then sets
 * the book name and starts the reader activity, optionally passing a docref and a
 * previousBookCreator string. Later navigation calls (navigateToDocument, launchDocumentWithId,
 * launchModuleWithid, goHome) need readerActivity to have been registered through
 * setReaderActivity. Searching is a three-step protocol: beginSearchWithSearchTerm builds a
 * weighted list of document ids, pumpSearchResult returns one result per call until it returns
 * null, and endSearch drops that state.
 */
package com.zalnolin.mobl.component;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLBundle;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchHtmlContentInterface;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.MOBLConfig;
import com.zalnolin.mobl.MOBLIndirectComponent;
import com.zalnolin.mobl.MOBLLaunchableComponentInterface;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchableComponentInterface;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.iface.vReader.VR2Concordance;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.iface.vReader.VR2WeightedDocumentIdentifier;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.Activities.vReaderTabletActivity;
import pelsaTra.vReader.Activities.vReaderTabletSeparateSectionsActivity;
import pelsaTra.vReader.ResourceCssJSConteiner;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.controls.HtmlDocumentGenerator;
import pelsaTra.vReader.controls.ObserverHtmlSection;
import pelsaTra.vReader.vReader2SearchResult;
import pelsaTra.vReader.vreader;

/**
 * One object serves both the search interface and the HTML-launch interface, and the most recently
 * initialised one is reachable through the static getInstance.
 */
public class pelsaTra_2 implements MOBLSearchableComponentInterface, MOBLComponentLaunchHtmlContentInterface {

    /**
     * Set from the kHiResImages bundle key in initWithComponent; it is public so callers read it
     * directly.
     */
    public boolean isHiResImages;

    public static final String kComponentIdentifier = "BAB8232E-1B42-4D71-9B26-2FC81995D557";

    /**
     * Info-dictionary keys read by initWithComponent; the five section keys supply the colour and
     * button fields below.
     */
    public static final String kHiResImages = "vReader-HiResImages";
    public static final String kSectionGradientStart = "sectionGradientStart";
    public static final String kSectionGradientEnd = "sectionGradientEnd";
    public static final String kSectionCloseButton = "sectionCloseButton";
    public static final String kSectionOpenButton = "sectionOpenButton";
    public static final String kSectionTextColor = "sectionTextColor";

    public enum ScreenTypes {
        screenModuleList,
        screenModule,
        screenBookManager,
        screenInfo
    }

    public enum InfoTypes {
        infoDisclaimer, infoLicense, infoAbout, multipleIndexAlert, invalidReaderVersion, failedToOpenBook
    }

    /**
     * Stored by setOperationMode and handed back by componentOperationMode; nothing else in this
     * class reads it.
     */
    private MOBLLaunchableComponentInterface.ComponentOperationMode componentOperationMode;

    /**
     * Stays 0 until initWithComponent parses the hexadecimal "vReader-Creator" value;
     * launchExternalHyperlink packs its low 32 bits into the referrer query.
     */
    private Long bookCreatorID = (long) 0;
    private String cfBundleVersion;
    private String iPadHomepage;
    private String searchBarPlaceholder;
    private int bookVersion;
    private boolean useOldIpadUI;
    /**
     * These defaults hold only until initWithComponent runs, which overwrites every flag in this
     * group except isSinglePageDocument.
     */
    private boolean isVReaderSearchOld = false;
    private boolean isVReaderShareButtonEnable = true;
    private boolean isVReaderAnimationEnable = true;
    private boolean isVReaderLFCanHideInPortrait = true;
    private boolean isVReaderLFCanHideInLandscape = true;
    private boolean isDisableFavorites;
    private boolean isSimplifiedCalcClearButton = false;
    /**
     * Set to true by launchModuleWithid when a module has one index with one entry, so the reader
     * opens that document directly.
     */
    private boolean isSinglePageDocument = false;
    private boolean isDontSaveStack = false;
    private boolean isShowHamburgerAlertIfNeeded = false;
    private boolean hideFilterBox;
    private boolean isVreaderSectionOldStyle = false;
    private boolean disableHyphenation = false;

    private boolean bookIsRestricted_;

    /**
     * Created on first use by getResourceCssJSConteiner and reused after that.
     */
    private ResourceCssJSConteiner resourceCssJSConteiner = null;

    /**
     * Opens the bundle's database/sqlite.db on first call and returns the same object afterwards;
     * for a bundle at /x/book the file is /x/book/database/sqlite.db. componentWillUnload and
     * destroy release it.
     */
    public VR2Database database() {
        if (database == null) {
            database = new VR2Database(new File(this.component.bundleURL().getPath(), "database/sqlite.db").getAbsolutePath());
        }
        return database;
    }

    /**
     * Search state: beginSearchWithSearchTerm fills this list, pumpSearchResult walks it with
     * currentSearchDocid as a cursor, and endSearch sets it to null.
     */
    private ArrayList<VR2WeightedDocumentIdentifier> weightedDocidsForSearch;
    private int currentSearchDocid;
    private MOBLSearchTerm searchTerm;
    /**
     * The lowercased search words joined by single spaces, for exact and quick searches only; it
     * is null for the other search types and is cleared once pumpSearchResult runs out of
     * documents.
     */
    private String exactSearchPhrase;

    private VR2Database database;
    /**
     * For an indirect component this holds the target component, so bundle, bookmark and
     * identifier calls go to the book itself.
     */
    public MOBLComponent component;
    /**
     * Context used by createActivity to start the reader; if it is null, the foreground activity
     * is used instead.
     */
    private Activity launchingActivity;
    public String bookName_;

    /**
     * Both gradient fields fall back to fixed colours when the bundle lacks them, while the button
     * and text-colour fields can stay null.
     */
    public String sectionGradientStart;
    public String sectionGradientEnd;
    public String sectionCloseButton;
    public String sectionOpenButton;
    public String sectionTextColor;

    /**
     * Registered by the reader activity through setReaderActivity and reset to null by
     * initWithComponent; the navigation methods dereference it without a null check.
     */
    private vReaderActivity readerActivity;

    private boolean calculatorsAssumeZeroMargin;
    private boolean hideIndexButton;
    private boolean hideNotesButton;
    private ViewGroup tabContentView;
    /**
     * Published by initWithComponent and cleared by destroyInstance, so getInstance returns null
     * before initialisation and after destroy.
     */
    private static pelsaTra_2 instance;

    /**
     * Only links with the pdav scheme are handled. The link is rewritten to the app's current URL
     * scheme and given a referrer naming this book, and it is opened only if the component manager
     * resolves it and a foreground activity exists. In every other case the call does nothing.
     */
    public void launchExternalHyperlink(Uri remoteUri) {
        if (remoteUri.getScheme().equals("pdav")) {
            Uri.Builder componentUriBuilder = remoteUri.buildUpon();
            componentUriBuilder.scheme(MOBL.currentURLScheme());

            // The creator id becomes four characters, one byte each, with the most significant
            // byte first. For example, 0x41424344 gives "ABCD" and the query "referrer=ABCD",
            // which replaces any query the link had.
            char[] ipt = new char[4];
            ipt[0] = (char) ((bookCreatorID >> (8 * 3)) & 0xFF); // bit shift down by 24 bits and mask, so that we have creatorID in bits 0-7
            ipt[1] = (char) ((bookCreatorID >> (8 * 2)) & 0xFF); // bit shift down by 16 bits and mask, so that we have creatorID in bits 0-7
            ipt[2] = (char) ((bookCreatorID >> (8 * 1)) & 0xFF); // bit shift down by 8 bits and mask, so that we have creatorID in bits 0-7
            ipt[3] = (char) ((bookCreatorID >> (8 * 0)) & 0xFF); // bit shift down by 0 bits and mask, so that we have creatorID in bits 0-7
            componentUriBuilder.encodedQuery("referrer=" + new String(ipt));

            if (BaseTargetFactory.getInstance().componentManager().componentForURL(componentUriBuilder.build()) != null) {
                Log.v(FMSApplication.APP_LOG_TAG, "launchExternalHyperlink: " + componentUriBuilder.build().toString());
                Intent launchExternalHyperlinkIntent = new Intent(Intent.ACTION_VIEW, componentUriBuilder.build());
                launchExternalHyperlinkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Activity foreground = FMSActivity.foregroundActivity();

                if (null != foreground) {
                    foreground.startActivity(launchExternalHyperlinkIntent);
                    // Applies the reader's fade animations to the foreground activity instead of
                    // the default activity transition.
                    foreground.overridePendingTransition(R.anim.vreader_fade_in, R.anim.vreader_fade_out);
                }
            }
        }
    }

    static public pelsaTra_2 getInstance() {
        return instance;
    }

    public static void destroyInstance() {
        instance = null;
    }

    /**
     * Builds a VR2Book from this component each time, so the title comes from the currently open
     * database.
     */
    private void setBookName() {
        VR2Book vr2Book = new VR2Book(this);
        bookName_ = vr2Book.title();
    }

    public vReaderActivity readerActivity() {
        return readerActivity;
    }

    public void setReaderActivity(vReaderActivity activity) {
        this.readerActivity = activity;
    }

    public boolean isVReaderSearchOld() {
        return isVReaderSearchOld;
    }

    // Escapes single quotes so a docref can be used inside an SQL string literal
    private static String escapeSql(String value) {
        // For example, "O'Brien" becomes "O''Brien". A null value stays null, and string
        // concatenation in the callers then turns it into the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Loads the module's first index asynchronously. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called on a thread that has one, normally the main thread.
     */
    public void launchModuleWithid(int module_id) {
        final pelsaTra.iface.vReader.Module m = new pelsaTra.iface.vReader.Module(module_id, this);
        final Index i = new Index(m.indexIdForIndex(0), this);
        i.getContent(new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                // A module with exactly one index holding exactly one entry skips the index screen
                // and opens that entry's first target. Any other shape shows index 0 of the
                // module.
                if ((m.indexCount() == 1) && (i.size() == 1)) {
                    DocumentId d = i.entryForIndex(0).targetAtIndex(0);

                    isSinglePageDocument = true;

                    launchDocumentWithId(d, "");

                } else {
                    NavigationEntry n = new ModuleNavigationEntry(module_id, m.indexIdForIndex(0));
                    readerActivity.pushNavigationEntry(n, isVReaderAnimationEnable());
                }
            }
        });
    }

    /**
     * Looks up the docref and hands the id to launchDocumentWithId. An unknown docref, or a null
     * cursor, leaves the navigation stack unchanged.
     */
    public void navigateToDocument(String docref, String previousBookCreator, NavigationEntry nextEntry) {
        Cursor cursor = database().executeRequest("SELECT document_id FROM document WHERE docref='" + escapeSql(docref) + "';");

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                int docid = cursor.getInt(cursor.getColumnIndex("document_id"));

                DocumentId documentId = new DocumentId(docid);

                launchDocumentWithId(documentId, previousBookCreator);
            }

            cursor.close();
        }
    }

    /**
     * Unlike the three-argument overload, this one builds the navigation entry itself. When the
     * docref is unknown, or its type has no case below (for example, a module), it falls back to
     * goHome.
     */
    public void navigateToDocument(String docref, String previousBookCreator) {
        Cursor cursor = database().executeRequest("SELECT document_id FROM document WHERE docref='" + escapeSql(docref) + "';");

        NavigationEntry n = null;

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                int docid = cursor.getInt(cursor.getColumnIndex("document_id"));

                DocumentId d = new DocumentId(docid);

                switch (d.GetType()) {
                    case dtDocument:
                        n = new DocumentNavigationEntry.RichtextDocumentNavigationEntry(d, "");
                        break;
                    case dtImageDocument:
                        n = new DocumentNavigationEntry(d);
                        break;
                    case dtTabbedDocument:
                        n = new DocumentNavigationEntry.RichtextDocumentNavigationEntry(d, "");
                        break;
                    case dtIndexDocument:
                        n = new DocumentNavigationEntry.IndexDocumentNavigationEntry(d);
                        break;
                    case dtCalculatorDocument:
                        n = new DocumentNavigationEntry(d);
                        break;

                    case dtAlgorithmStart:
                        n = new DocumentNavigationEntry.RichtextDocumentNavigationEntry(d, "");
                        break;
                    case dtAlgorithmStep:
                        // Algorithm steps reached this way always start with 0 as their numeric
                        // argument.
                        n = new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(d, 0l);
                        break;
                    case dtAlgorithmEnd:
                        n = new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(d, 0l);
                        break;
                }
            }

            cursor.close();
        }

        if (n != null) {
            // A non-empty creator string first pushes a book entry, so going back from the
            // document returns to the book that linked here.
            if (!previousBookCreator.equals("")) {
                BookNavigationEntry e = new BookNavigationEntry(previousBookCreator);
                readerActivity.pushNavigationEntry(e);
            }

            readerActivity.pushNavigationEntry(n);
        } else {
            goHome();
        }

    }

    /**
     * Resets the reader to its start. The main navigation stack is cleared, and a book with
     * exactly one module then opens that module directly. With zero or several modules the stack
     * stays empty, leaving the reader on its own home screen.
     */
    public void goHome() {
        readerActivity().goHome();

        ModuleList ml = new ModuleList(this);


        readerActivity().mainNavigationStack().clear();
        if (ml.size() <= 1) {
            if (ml.size() > 0) {
                int module_id = ml.moduleIdForIndex(0);
                launchModuleWithid(module_id);
            }
        }
    }

    /**
     * Module-list ids and non-navigable ids are ignored. Module ids open an index screen, and
     * every other type is mapped to a navigation entry and pushed with the configured animation
     * setting.
     */
    public void launchDocumentWithId(DocumentId d, String previousBookCreator) {
        if (!d.isNavigable() || d.GetType() == DocumentId.DocumentType.dtModuleList)
            return;
        if (d.GetType() == DocumentId.DocumentType.dtModule) {
            // A module id packs the module number in bits 12-23 and the index number in bits 0-11;
            // for example, packedId 0x003005 gives module 3, index 5.
            int module_id = (d.packedId >> 12) & 0x0FFF;
            int index_id = d.packedId & 0x0FFF;

            NavigationEntry n = new ModuleNavigationEntry(module_id, index_id);
            readerActivity.pushNavigationEntry(n);
        } else {
            NavigationEntry n = null;

            Log.v(FMSApplication.APP_LOG_TAG, "Doc type: " + d.GetType());
            switch (d.GetType()) {
                case dtDocument:
                    n = new DocumentNavigationEntry.RichtextDocumentNavigationEntry(d, previousBookCreator);
                    break;
                case dtImageDocument:
                    n = new DocumentNavigationEntry(d);
                    break;
                case dtTabbedDocument:
                    n = new DocumentNavigationEntry.RichtextDocumentNavigationEntry(d, previousBookCreator);
                    break;
                case dtIndexDocument:
                    n = new DocumentNavigationEntry.IndexDocumentNavigationEntry(d);
                    break;
                case dtCalculatorDocument:
                    n = new DocumentNavigationEntry(d);
                    break;

                case dtAlgorithmStart:
                    n = new DocumentNavigationEntry.RichtextDocumentNavigationEntry(d, previousBookCreator);
                    break;
                case dtAlgorithmStep:
                    try {
                        // For algorithm steps, previousBookCreator carries a numeric argument
                        // rather than a book. Text that isn't a number, such as "", "bookmark" or
                        // "search/x", makes parseInt throw, and 0 is used instead.
                        n = new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(d, Integer.parseInt(previousBookCreator));
                    } catch (Exception e) {
                        n = new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(d, 0l);
                    }
                    break;
                case dtAlgorithmEnd:
                    try {
                        n = new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(d, Integer.parseInt(previousBookCreator));
                    } catch (Exception e) {
                        n = new DocumentNavigationEntry.AlgorithmDocumentNavigationEntry(d, 0l);
                    }
                    break;
            }

            readerActivity.pushNavigationEntry(n, isVReaderAnimationEnable());
        }
    }

    private void createActivity(String docref, String previousBookCreator) {
        Class activityClass;

        // Phones, and tablets forced onto the old UI, get the phone activity. Other tablets get
        // the separate-sections activity only in the container mode named below, and the standard
        // tablet activity otherwise.
        if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone || isUseOldIpadUI())
            activityClass = vReaderPhoneActivity.class;
        else {
            if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer)
                activityClass = vReaderTabletSeparateSectionsActivity.class;
            else
                activityClass = vReaderTabletActivity.class;
        }

        if (launchingActivity == null) {
            Log.e("pelsaTra.createActivity", "launchingActivity is null; overriding.");
            launchingActivity = FMSActivity.foregroundActivity();

            if (launchingActivity == null)
                Log.e("pelsaTra.createActivity", "launchingActivity is still null; we're probably about to crash.");
        }

        Intent intent = new Intent(launchingActivity, activityClass);

        // The extras are added only when present, so componentDidLoad starts the reader with
        // neither, at its start page.
        if (docref != null)
            intent.putExtra("docref", docref);

        if (previousBookCreator != null)
            intent.putExtra("previousBookCreator", previousBookCreator);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Inside a tab launcher in component mode, the reader runs within the tab host and carries
        // the component id. Anywhere else it is started as a separate activity expecting a result.
        if (component.getMoblMode() == MOBL.MOBLMode.MOBLModeComponent && launchingActivity instanceof LancherTabActivity) {
            intent.putExtra("componentId", component.identifier());
            ((LancherTabActivity) launchingActivity).startComponentActivity(intent);
        } else {
            launchingActivity.startActivityForResult(intent, 2014);
        }

        launchingActivity.overridePendingTransition(R.anim.vreader_fade_in, R.anim.vreader_fade_out);
    }

    public Long getBookCreatorID() {
        return bookCreatorID;
    }

    /**
     * Adds componentVersion to the caller's map, changing that map, and records the entry under
     * vreader.componentUniqueID, which the componentDidLoad methods set.
     */
    public void addComponentTelemetryEntry(String key, Map<String, String> values) {
        values.put("componentVersion", cfBundleVersion);
        FMSTelemetry.addEntry(key, vreader.componentUniqueID, values);
    }

    /**
     * Returns an empty string when the bundle has no placeholder, so callers never receive null.
     */
    public String getSearchBarPlaceholder() {
        return searchBarPlaceholder != null ? searchBarPlaceholder : "";
    }

    public boolean disableBookmarks() {
        return isDisableFavorites;
    }

    public boolean isSimplifiedCalcClearButton() {
        return isSimplifiedCalcClearButton;
    }

    /**
     * Releases the database and clears the static instance, after which getInstance returns null.
     */
    public void destroy() {
        database().release();
        destroyInstance();
    }

    public boolean hideIndexButton() {
        return hideIndexButton;
    }


    public boolean isCalculatorsAssumeZeroMargin() {
        return calculatorsAssumeZeroMargin;
    }

    public boolean hideNotesButton() {
        return hideNotesButton;
    }


    public int getBookVersion() {
        return bookVersion;
    }

    public boolean isUseOldIpadUI() {
        return useOldIpadUI;
    }

    public String getiPadHomepage() {
        return iPadHomepage != null ? iPadHomepage : "";
    }

    public boolean dontSaveStack() {
        return isDontSaveStack;
    }

    public boolean isVReaderShareButtonEnable() {
        return isVReaderShareButtonEnable;
    }

    public boolean isVReaderAnimationEnable() {
        return isVReaderAnimationEnable;
    }

    public boolean isVReaderLFCanHideInPortrait() {
        return isVReaderLFCanHideInPortrait;
    }

    public boolean isVReaderLFCanHideInLandscape() {
        return isVReaderLFCanHideInLandscape;
    }

    public boolean isShowHamburgerAlertIfNeeded() {
        return isShowHamburgerAlertIfNeeded;
    }

    public boolean isSinglePageDocument() {
        return isSinglePageDocument;
    }

    public boolean hideFilterBox() {
        return hideFilterBox;
    }

    /**
     * Fixed at false: no bundle key or config value controls it.
     */
    public boolean get_vReader_SectionsCanAllBeClosed() {
        return false;
    }

    public boolean isVreaderSectionOldStyle() {
        return isVreaderSectionOldStyle;
    }

    public boolean disableHyphenation() {
        return disableHyphenation;
    }

    public ResourceCssJSConteiner getResourceCssJSConteiner() {
        if (resourceCssJSConteiner == null)
            resourceCssJSConteiner = new ResourceCssJSConteiner();

        return resourceCssJSConteiner;
    }

    /**
     * Bookmarks are keyed by a one-entry location map holding the docRef, and addBookmark and
     * removeBookmark build the same map so lookups match.
     */
    public boolean isBookmarkExist(VR2Document doc) {
        String docRef = doc.documentRef();

        HashMap<String, String> location = new HashMap<String, String>();

        location.put("docRef", docRef);

        MOBLBookmark test = component.bookmarkForLocation(location);

        return null != test;
    }

    public void addBookmark(VR2Document doc) {
        String docRef = doc.documentRef();

        HashMap<String, String> location = new HashMap<String, String>();

        location.put("docRef", docRef);

        component.addBookmarkWithTitleAndLocation(doc.title(), location);
    }

    public void removeBookmark(VR2Document doc) {
        String docRef = doc.documentRef();

        HashMap<String, String> location = new HashMap<String, String>();

        location.put("docRef", docRef);

        MOBLBookmark bookmark = component.bookmarkForLocation(location);

        component.removeBookmark(bookmark);
    }

    ////////////////////////////////////////////////////////////////////
    //Searchable component interface
    ////////////////////////////////////////////////////////////////////
    @Override
    public MOBLSearchableComponentInterface initWithComponent(MOBLComponent component, Activity launchingActivity) {
        // This also publishes the object as the static instance that getInstance returns, until
        // destroy clears it.
        // A shortcut (indirect component) opens its target's book.
        this.component = component instanceof MOBLIndirectComponent ? ((MOBLIndirectComponent) component).target() : component;
        // Cleared so that no activity from an earlier book is used; the new reader must register
        // itself through setReaderActivity.
        readerActivity = null;
        this.launchingActivity = launchingActivity;
        instance = this;

        Log.v(FMSApplication.APP_LOG_TAG, "initWithComponent: " + component.name());

        MOBLBundle bundle = this.component.bundle();

        // The creator is stored as hexadecimal text; for example, "1A2B" parses to 6699. longValue
        // keeps the low 64 bits of larger values.
        bookCreatorID = new BigInteger(bundle.stringForInfoDictionaryKey("vReader-Creator"), 16).longValue();
        cfBundleVersion = bundle.stringForInfoDictionaryKey("CFBundleVersion");
        isVReaderSearchOld = bundle.booleanForInfoDictionaryKey("vReader-UseOldSearchMethod");
        hideIndexButton = bundle.booleanForInfoDictionaryKey("vReader-HideIndexButton");
        hideNotesButton = bundle.booleanForInfoDictionaryKey("vReader-HideNotesButton");
        iPadHomepage = bundle.stringForInfoDictionaryKey("vReader-iPadHomePage");
        bookVersion = bundle.integerForInfoDictionaryKey("PDAV-MinimumVersion");
        isHiResImages = bundle.booleanForInfoDictionaryKey(kHiResImages);
        // The old tablet UI is used if either the target's delegate forces it for this activity or
        // the bundle asks for it.
        useOldIpadUI = AbsTargetFactory.getAbsInstance().getDelegateActions().alwaysUseOldTabletUI(launchingActivity) || bundle.booleanForInfoDictionaryKey("vReader-UseOldIpadUI");
        searchBarPlaceholder = bundle.stringForInfoDictionaryKey("vReader-SearchBarPlaceholder");
        calculatorsAssumeZeroMargin = bundle.booleanForInfoDictionaryKey("vReader-CalculatorsAssumeZeroMargin");
        isVreaderSectionOldStyle = AbsTargetFactory.getAbsInstance().getDelegateActions().isVreaderSectionOldStyle(launchingActivity);

        final MOBLConfig config = MOBL.config();
        // These four values come from the app-wide configuration rather than the bundle, with true
        // passed as the fallback for each key.
        isVReaderShareButtonEnable = config.booleanForKey("vreader/document/share/enabled", true);
        isVReaderAnimationEnable = config.booleanForKey("vreader/animation/enabled", true);
        isVReaderLFCanHideInPortrait = config.booleanForKey("vreader/leftFrame/canHideInPortrait", true);
        isVReaderLFCanHideInLandscape = config.booleanForKey("vreader/leftFrame/canHideInLandscape", true);

        isDisableFavorites = bundle.booleanForInfoDictionaryKey("vReader-DisableFavorites");

        isSimplifiedCalcClearButton = bundle.booleanForInfoDictionaryKey("vReader-SimplifiedCalcClearButton");

        isDontSaveStack = bundle.booleanForInfoDictionaryKey("vReader-DontSaveStack");
        isShowHamburgerAlertIfNeeded = bundle.booleanForInfoDictionaryKey("vReader-ShowHamburgerAlertIfNeeded");

        hideFilterBox = bundle.booleanForInfoDictionaryKey("vReader-HideFilterBox");
        disableHyphenation = AbsTargetFactory.getAbsInstance().getDelegateActions().disableVreaderHyphenation(launchingActivity);

        sectionGradientStart = bundle.stringForInfoDictionaryKey(kSectionGradientStart);
        // Default gradient colours apply when the bundle leaves the section gradient unset.
        if (sectionGradientStart == null) {
            sectionGradientStart = "#eeeeee";
        }

        sectionGradientEnd = bundle.stringForInfoDictionaryKey(kSectionGradientEnd);
        if (sectionGradientEnd == null) {
            sectionGradientEnd = "#bbbbbb";
        }

        sectionCloseButton = bundle.stringForInfoDictionaryKey(kSectionCloseButton);
        sectionOpenButton = bundle.stringForInfoDictionaryKey(kSectionOpenButton);
        sectionTextColor = bundle.stringForInfoDictionaryKey(kSectionTextColor);

        return this;
    }

    /**
     * Returns a new empty map on every call, so this component advertises no capabilities.
     */
    @Override
    public Map componentCapabilities() {
        return new HashMap();
    }

    @Override
    public void setOperationMode(MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {
        componentOperationMode = operationMode;
    }

    public MOBLLaunchableComponentInterface.ComponentOperationMode componentOperationMode() {
        return componentOperationMode;
    }

    /**
     * Sets the static component id used by telemetry and search logging, loads the book title, and
     * then starts the reader at its start page.
     */
    @Override
    public void componentDidLoad() {
        vreader.componentUniqueID = component.identifier();

        setBookName();
        createActivity(null, null);
    }

    @Override
    public void applicationDidBecomeActive() {
    }

    @Override
    public void componentDidLoadWithURL(Uri url) {
        vreader.componentUniqueID = component.identifier();

        setBookName();

        // All slashes are removed from the path, so "/ab/cd" gives the docref "abcd". A
        // <scheme>://component/<id>/<docref> link names the component first, so its first segment
        // is dropped. The referrer query value is passed through as previousBookCreator.
        String path = url.getHost().equals("component") ? url.getPath().replaceFirst("^/[^/]*", "") : url.getPath();
        String docref = path.replaceAll("\\/", "");
        String previousBookCreator = url.getQueryParameter("referrer");

        createActivity(docref, previousBookCreator);
    }

    /**
     * The search text is passed as previousBookCreator with a "search/" prefix; for example, the
     * term "heart" gives "search/heart".
     */
    @Override
    public void componentDidLoadWithSearchResult(MOBLSearchResult result) {
        vreader.componentUniqueID = component.identifier();

        setBookName();

        vReader2SearchResult searchResult = (vReader2SearchResult) result;

        createActivity(searchResult.docRef(), "search/" + searchResult.searchTerm().searchString());
    }

    /**
     * Opens the bookmarked docRef and marks the launch with the fixed string "bookmark" in place
     * of a creator.
     */
    @Override
    public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {
        vreader.componentUniqueID = component.identifier();

        setBookName();

        String docref = (String) bookmark.location.get("docRef");

        createActivity(docref, "bookmark");
    }

    /**
     * Releases the database, although the field still holds it.
     */
    @Override
    public void componentWillUnload() {
        database().release();
    }

    /** Builds the HTML of the document that's specified by the uri parameter and passes it to the callback.
     */
    @Override
    public void launchHtmlByUri(Uri uri, final LaunchHtmlCallback callback) {
        // The book title is refreshed first, and every slash is then removed from the path to form
        // the docref, so "/ab/cd" gives "abcd".
        setBookName();

        String docref = uri.getPath().replaceAll("\\/", "");

        if (null != docref && docref.length() > 0) {
            DocumentId doc = null;
            Cursor cursor = database().executeRequest("SELECT document_id FROM document WHERE docref='" + escapeSql(docref) + "';");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int docid = cursor.getInt(cursor.getColumnIndex("document_id"));

                    doc = new DocumentId(docid);
                }
                cursor.close();
            }

            if (null != doc) {
                // Only plain rich-text documents can be rendered here; every other type reports an
                // error through the callback.
                if (doc.GetType() == DocumentId.DocumentType.dtDocument) {
                    VR2RichtextDocument rtDoc = new VR2RichtextDocument(doc);

                    Vector<Integer> sections = new Vector<Integer>();

                    // Every section is requested, from 0 to numSections-1, so the page contains
                    // the whole document.
                    for (int i = 0; i < rtDoc.numSections(); ++i) {
                        sections.add(i);
                    }

                    // The HTML is generated on the io scheduler and delivered on the main thread;
                    // toList gathers the sections so they are joined in order before
                    // buildCarcasHtml wraps them into a full page.
                    new ObserverHtmlSection(launchingActivity, rtDoc).createObserverGenarateHtml(sections)
                            .toList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Action1<List<String>>() {
                                @Override
                                public void call(List<String> list) {

                                    StringBuilder htmlBuilder = new StringBuilder();
                                    for (String html : list) {
                                        htmlBuilder.append(html);
                                    }

                                    String fullHtml = HtmlDocumentGenerator.buildCarcasHtml(htmlBuilder.toString());

                                    callback.onComplite(fullHtml);
                                }
                            });

                } else {
                    callback.onError("VReader: Document type does not support the HTML page " + uri.getPath());
                }
            } else {
                callback.onError("VReader: Can't find doc ID by url " + uri.getPath());
            }
        } else {
            callback.onError("VReader: Can't find doc ID by url " + uri.getPath());
        }
    }

    /**
     * Bundled components load files from the app's assets; any other location is treated as a
     * plain file path.
     */
    public String getInitialPartOfFilesLocationPath() {
        boolean inMobl = component.location() == ComponentLocation.ComponentLocationBundled;
        return inMobl ? "file:///android_asset/" : "file://";
    }

    @Override
    public void componentWasAddedToComponentManager(MOBLComponentManager componentManager) {
    }

    @Override
    public void componentWasUpdatedByComponentManager(MOBLComponentManager componentManager) {

    }

    @Override
    public void openURL(Uri url) {
    }

    @Override
    public void processRemoteNotification(Map notificationUserInfo) {
    }

    @Override
    public String titleForNotificationViewButton() {
        return "FIXME";
    }


    /**
     * Resets the cursor and result list and then computes the weighted document ids for the term;
     * pumpSearchResult turns those ids into results one at a time.
     */
    @Override
    public void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm) {
        weightedDocidsForSearch = new ArrayList<VR2WeightedDocumentIdentifier>();

        this.searchTerm = searchTerm;


        currentSearchDocid = 0;

        //We query for the relevant docids for each word,
        //then merge them into one list w/ weights increased
        //as necessary

        VR2Concordance conc = new VR2Concordance(component.bundle(), database());

        ArrayList<ArrayList<VR2WeightedDocumentIdentifier>> all = new ArrayList<ArrayList<VR2WeightedDocumentIdentifier>>();


        String[] terms = this.searchTerm.terms();

        //Exact searches split on spaces
        if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeExact) {
            // An exact search uses only the first term, trimmed and split on whitespace; for
            // example, "  heart  rate " gives ["heart", "rate"].
            String input = terms[0];

            input = input.trim();

            terms = input.split("\\s+");
        }

        // Empty words are dropped, and the rest are lowercased so they match the concordance and
        // the ignore list.
        List<String> validTerms = new ArrayList<String>();
        for (int i = 0; i < terms.length; ++i) {
            String current = terms[i];
            if (current.length() == 0)
                continue;

            validTerms.add(current.toLowerCase());
        }

        exactSearchPhrase = null;
        // For example, ["heart", "rate"] becomes the phrase "heart rate"; pumpSearchResult looks
        // for this phrase in exact mode.
        if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeExact || this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeQuick) {
            exactSearchPhrase = "";
            int size = validTerms.size();
            for (int i = 0; i < size; ++i) {
                exactSearchPhrase += validTerms.get(i);

                if (i < size - 1)
                    exactSearchPhrase += " ";
            }
        }

        // A quick search is a single concordance lookup on the whole phrase; it skips the ignore
        // list and the per-word merging, and the TreeSet drops duplicates according to its
        // ordering.
        if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeQuick) {
            ArrayList<VR2WeightedDocumentIdentifier> found = conc.quickSearchForWord(exactSearchPhrase);
            if (null != found && found.size() != 0) {
                TreeSet<VR2WeightedDocumentIdentifier> nounique = new TreeSet<VR2WeightedDocumentIdentifier>(found);
                weightedDocidsForSearch.addAll(nounique);
            }

            return;
        }

        //Excluded words
        Array ignores = (Array) component.bundle().objectForInfoDictionaryKey("vReader-IgnoreSearchWords");
        if (ignores != null) {
            for (int i = 0; i < ignores.size(); ++i) {
                String toRemove = ((com.zalnolin.fmslib.xml.plist.domain.String) ignores.get(i)).getValue();
                // List.remove deletes only the first equal word, and the comparison is
                // case-sensitive against the already lowercased terms.
                validTerms.remove(toRemove);
            }
        }


        // If the ignore list removes every word, nothing is collected, stage stays null and the
        // search yields no results.
        for (int i = 0; i < validTerms.size(); ++i) {
            ArrayList<VR2WeightedDocumentIdentifier> forWord = conc.weightedDocumentIdsForWord(validTerms.get(i));

            // A word missing from the concordance (null) is skipped in any-word mode. Outside it,
            // such a word or an empty result list makes the whole search empty.
            if (forWord != null && (forWord.size() != 0 || this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeAny)) {
                all.add(forWord);
            } else if (this.searchTerm.searchType() != MOBLSearchTerm.SearchType.SearchTypeAny) {
                weightedDocidsForSearch.clear();

                Log.d(FMSApplication.APP_LOG_TAG, vreader.componentUniqueID + " wanted all words and failed to find a word altogether -  returning");
                return;
            }
        }


        TreeSet<VR2WeightedDocumentIdentifier> stage = null;

        // Any-word mode takes the union of all word lists, summing weights when a document matches
        // several words. For example, doc 7 with weight 2 for "heart" and weight 3 for "rate"
        // becomes one entry of weight 5.
        if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeAny) {
            stage = new TreeSet<VR2WeightedDocumentIdentifier>();

            for (int i = 0; i < all.size(); ++i) {
                ArrayList<VR2WeightedDocumentIdentifier> wordResults = all.get(i);

                for (int j = 0; j < wordResults.size(); ++j) {
                    VR2WeightedDocumentIdentifier cur = wordResults.get(j);

                    if (stage.contains(cur)) {
                        // TreeSet.contains uses the set's ordering, while this loop uses equals to
                        // find the stored object whose weight is increased.
                        for (VR2WeightedDocumentIdentifier test : stage) {
                            if (test.equals(cur)) {
                                test.weight = test.weight + cur.weight;
                                break;
                            }
                        }
                    } else {
                        stage.add(cur);
                    }
                }
            }
        } else {
            // The other modes intersect the lists: the first word seeds the set, and each later
            // word drops the documents it lacks and adds its weight to the rest. For example,
            // heart {7:2, 9:1} and rate {7:3} give {7:5}.
            for (ArrayList<VR2WeightedDocumentIdentifier> wordResults : all) {
                if (stage != null) {
                    // A copy is iterated so that documents can be removed from stage without
                    // invalidating the iterator.
                    for (VR2WeightedDocumentIdentifier previousStageResult : new TreeSet<VR2WeightedDocumentIdentifier>(stage)) {
                        if (!wordResults.contains(previousStageResult)) {
                            stage.remove(previousStageResult);
                        }
                    }

                    for (VR2WeightedDocumentIdentifier incomingResult : wordResults) {
                        for (VR2WeightedDocumentIdentifier previousStageResult : stage) {
                            if (previousStageResult.equals(incomingResult)) {
                                previousStageResult.weight = previousStageResult.weight + incomingResult.weight;
                                break;
                            }
                        }
                    }
                } else {
                    stage = new TreeSet<VR2WeightedDocumentIdentifier>(wordResults);
                }
            }
        }

        //Copy to member and eliminate duplicates
        if (stage != null) {
            TreeSet<VR2WeightedDocumentIdentifier> nounique = new TreeSet<VR2WeightedDocumentIdentifier>(stage);
            weightedDocidsForSearch.addAll(nounique);
        }
    }

    @Override
    public MOBLSearchResult pumpSearchResult() {
        //if it fails to make a search result from a doc, just move on to the next doc
        while (currentSearchDocid != weightedDocidsForSearch.size()) {
            VR2WeightedDocumentIdentifier vr2WDI = weightedDocidsForSearch.get(currentSearchDocid);

            //Increment interior
            currentSearchDocid++;

            DocumentId doc_iface = new DocumentId(vr2WDI.documentid);
            DocumentId.DocumentType docType = doc_iface.GetType();

            // Rich-text documents are scanned section by section, and the loop stops when
            // getSection returns an empty string.
            if (docType == DocumentId.DocumentType.dtDocument || docType == DocumentId.DocumentType.dtAlgorithmStart || docType == DocumentId.DocumentType.dtTabbedDocument) {
                String searchString;

                vReader2SearchResult result = null;

                VR2RichtextDocument doc = new VR2RichtextDocument(doc_iface);

                String section = doc.getSection(0);

                for (int i = 0; section.length() != 0; section = doc.getSection(++i)) {
                    // Tags become spaces and runs of whitespace collapse to a single space, so the
                    // snippet is readable text.
                    String plainText = section.replaceAll("<[^>]+>", " ").replaceAll("\\s\\s+", " ").trim();

                    boolean found = false;

                    int searchPosition = 0;
                    int searchLength = 0;

                    // In exact mode, a section matches only if it contains the phrase, and the
                    // snippet starts at the match. Other modes take the start of the first
                    // non-empty section.
                    if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeExact) {
                        searchPosition = plainText.toLowerCase().indexOf(exactSearchPhrase.toLowerCase());
                        searchLength = plainText.length() - searchPosition;

                        if (searchPosition != -1)
                            found = true;
                    } else {
                        searchLength = plainText.length();
                        found = true;
                    }

                    if (found) {
                        // Snippets are capped at 150 characters; for example, a phrase found at
                        // 120 in 400 characters of text gives characters 120 to 270.
                        if (searchLength > 150)
                            searchLength = 150;

                        searchString = plainText.substring(searchPosition, searchPosition + searchLength);
                        result = new vReader2SearchResult(doc, this, searchTerm, vr2WDI.weight, searchString, vr2WDI.getQuickSearchTitle());
                    }

                    if (null != result)
                        break;
                }

                if (result != null)
                    return result;

            } else if (docType == DocumentId.DocumentType.dtImageDocument) {

                // Image and calculator documents are matched by title. The title snippet has no
                // length cap, and in exact mode a title without the phrase skips the document.
                VR2ImageDocument doc = new VR2ImageDocument(doc_iface);

                if (doc.isValid()) {
                    int searchPosition = 0;
                    int searchLength = 0;
                    if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeExact) {
                        searchPosition = doc.title().toLowerCase().indexOf(exactSearchPhrase.toLowerCase());

                        if (searchPosition != -1)
                            searchLength = doc.title().length() - searchPosition;
                    } else {
                        searchPosition = 0;
                        searchLength = doc.title().length();
                    }

                    if (searchPosition != -1) {
                        String searchString = doc.title().substring(searchPosition, searchPosition + searchLength);

                        return new vReader2SearchResult(doc, this, searchTerm, vr2WDI.weight, searchString, vr2WDI.getQuickSearchTitle());
                    }
                }
            } else if (docType == DocumentId.DocumentType.dtCalculatorDocument) {
                VR2CalculatorDocument doc = new VR2CalculatorDocument(doc_iface);

                if (doc.isValid()) {
                    int searchPosition = 0;
                    int searchLength = 0;

                    if (this.searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeExact) {
                        searchPosition = doc.title().toLowerCase().indexOf(exactSearchPhrase.toLowerCase());

                        if (searchPosition != -1)
                            searchLength = doc.title().length() - searchPosition;
                    } else {
                        searchPosition = 0;
                        searchLength = doc.title().length();
                    }

                    if (searchPosition != -1) {
                        String searchString = doc.title().substring(searchPosition, searchPosition + searchLength);

                        return new vReader2SearchResult(doc, this, searchTerm, vr2WDI.weight, searchString, vr2WDI.getQuickSearchTitle());
                    }
                }
            } else {
                // Documents of any other type are logged and skipped.
                Log.e(FMSApplication.APP_LOG_TAG, "Unhandled doc type");
            }
        }

        // Reached once the cursor equals the list size, and further calls keep returning null
        // until beginSearchWithSearchTerm starts a new search.
        exactSearchPhrase = null;

        return null;
    }

    /**
     * After this, pumpSearchResult needs another beginSearchWithSearchTerm, because the result
     * list is null.
     */
    @Override
    public void endSearch() {
        weightedDocidsForSearch = null;
        searchTerm = null;
    }
}
