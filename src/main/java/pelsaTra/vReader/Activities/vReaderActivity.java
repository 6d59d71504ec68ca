/*
 * Abstract base activity for the reader: it registers itself with the shared pelsaTra_2 component,
 * turns navigation entries into the matching fragment, and wires the bookmark, share and notes
 * toolbar buttons to the document being shown. Subclasses supply the navigation stack, the
 * toolbars and buttons, the layout hooks and the actual push of entries. A null component finishes
 * the activity in both onCreate and onResume, so later code can use component without null checks.
 * The progress dialog is created in onCreate and is dismissed on pause and destroy. A
 * navigate-to-top result unwinds stacked reader activities one at a time by popping, saving state
 * and passing the same result code on.
 */
package pelsaTra.vReader.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSToolbarButton;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;
import com.zalnolin.mobl.ui.activity.BaseActionBarActivity;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.BookNavigationEntry;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.DocumentNavigationEntry;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.NoteDatabase;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2NavigationStack;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.VReaderShare;
import pelsaTra.vReader.fragments.BaseFragment;
import pelsaTra.vReader.fragments.CalculatorDocumentFragment;
import pelsaTra.vReader.fragments.ImageDocumentFragment;
import pelsaTra.vReader.fragments.IndexDocumentFragment;
import pelsaTra.vReader.fragments.ModuleFragment;
import pelsaTra.vReader.fragments.ModuleListFragment;
import pelsaTra.vReader.fragments.RichtextDocumentFragment;
import pelsaTra.vReader.fragments.VR2PreviousBookFragment;
import pelsaTra.vReader.fragments.VR2TabletBlankFragment;
import pelsaTra.vReader.share.ImageShareExecutor;
import pelsaTra.vReader.share.RichDocShareExecutor;

public abstract class vReaderActivity extends BaseActionBarActivity
{
  /**
   * Result code set when finishing to ask the caller to unwind as well; onActivityResult acts on
   * it only together with request code 2014.
   */
  public static final int NAVIGATE_TO_TOP = 89;
  /**
   * Fetched in the constructor; getInstance may return null, in which case onCreate and onResume
   * finish the activity at once.
   */
  protected pelsaTra_2 component;
  /**
   * Created in onCreate, so showProgressDialog and hideProgressDialog must not run before onCreate
   * or they hit a null dialog.
   */
  protected ProgressDialog mProgressDialog;
  /**
   * When true, onResume uses the single-frame layout, and onConfigurationChanged skips the
   * relayout.
   */
  private boolean showAsSingleFrame;
  /**
   * Filled in onCreate from a previousBookCreator extra that starts with "search/", or set through
   * setSearchTerm.
   */
  private String searchTerm;
  /**
   * Time of the last accepted share tap, in SystemClock.elapsedRealtime milliseconds, used to drop
   * repeated taps.
   */
  private long mLastClickTime = 0L;

  /**
   * Registers with the component during construction, so the component can reach this activity
   * even before onCreate runs.
   */
  public vReaderActivity()
  {
    this.component = pelsaTra_2.getInstance();
    if (this.component != null)
      this.component.setReaderActivity(this);
  }

  public abstract VR2NavigationStack mainNavigationStack();

  /**
   * Empty hooks for subclasses that lay out the frames; the base class calls them from onResume
   * and onConfigurationChanged.
   */
  public void setUpLayoutToSingleFrame() {  }

  public void setUpLayoutAccordingToConfiguration(boolean immediate)
  {  }

  public void notifyChangesInLayout(String changeType)
  {  }

  /**
   * Uses the component's animation setting as the default for the two-argument overload.
   */
  public void pushNavigationEntry(NavigationEntry anEntry)
  {
    pushNavigationEntry(anEntry, this.component.isVReaderAnimationEnable());
  }

  public abstract void pushNavigationEntry(NavigationEntry anEntry, boolean animated);

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Returning right after finish keeps the rest of onCreate from dereferencing the null
    // component.
    if (this.component == null) {
      finish();
      return;
    }

    this.component.setReaderActivity(this);

    // The action bar stays only in Rainier container mode, where onCreateOptionsMenu also makes
    // menu item 0 visible.
    if (MOBL.moblMode() != MOBL.MOBLMode.MOBLModeRainierContainer) {
      ActionBar bar = getSupportActionBar();
      if (bar != null)
      {
        bar.hide();
      }
    }
    // finish only schedules closing, so the rest of onCreate still runs for an "exit" launch.
    if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("exit")))
    {
      finish();
    }
    ApplicationPDB.configActivity(this);

    this.mProgressDialog = new ProgressDialog(this);
    this.mProgressDialog.setMessage("Loading...");

    if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("previousBookCreator")))
    {
      String bookCreator = getIntent().getExtras().getString("previousBookCreator");

      // replace removes every occurrence, not just the prefix; for example "search/heart" gives
      // "heart", and "search/a/search/b" gives "a/b".
      if (bookCreator.startsWith("search/"))
      {
        this.searchTerm = bookCreator.replace("search/", "");
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result = super.onCreateOptionsMenu(menu);
    if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer)
    {
      setVisibleMenuItem(0, true);
    }

    return result;
  }

  public abstract void goHome();

  public abstract void openBookmarks();

  public abstract void setRightFrameTitle(String paramString);

  public abstract void setLeftFrameTitle(String paramString);

  /**
   * Returns whatever fragment currently sits in the left frame, or null if none has been added
   * yet.
   */
  public Fragment getCurrentFragment()
  {
    return getSupportFragmentManager().findFragmentById(R.id.vreader_left_frame);
  }

  public abstract View bottomToolbar();

  public abstract View topToolbar();

  public abstract ImageView openBookmarksButton();

  public abstract ImageView bookmarkButton();

  public abstract ImageView shareButton();

  public abstract ImageView notesButton();

  public abstract ImageView sectionsButton();

  public abstract ImageView indexesButton();

  public abstract ImageView indexButton();

  public abstract ImageView clearButton();

  @Override
  protected void onStart()
  {
    super.onStart();
    FMSDevice.hideVirtualKeyboard(this, (View) findViewById(R.id.left_frame_layout));
  }

  @Override
  protected void onResume()
  {
    // Same guard as onCreate, and it runs before super.onResume so nothing below runs with a null
    // component.
    if (this.component == null) {
      finish();
      return;
    }

    this.component.setReaderActivity(this);

    // The layout is set up before super.onResume so the frames are in place when the fragments
    // resume.
    if (this.showAsSingleFrame) {
      setUpLayoutToSingleFrame();
    }
    else {
      setUpLayoutAccordingToConfiguration(false);
    }
    super.onResume();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    if (!this.showAsSingleFrame)
      setUpLayoutAccordingToConfiguration(false);
  }

  @Override
  protected void onDestroy()
  {
    // Dismissing here keeps the dialog's window from outliving the activity.
    if (this.mProgressDialog != null)
    {
      this.mProgressDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    if ((this.mProgressDialog != null) && (this.mProgressDialog.isShowing()))
    {
      this.mProgressDialog.dismiss();
    }
    super.onPause();
  }

  /**
   * dtDocument gives a rich-text entry with an empty second argument, dtIndexDocument gives an
   * index entry, and every other type gives a plain document entry.
   */
  protected NavigationEntry entryForDocumentId(DocumentId doc_id)
  {
    if (doc_id.GetType() == DocumentId.DocumentType.dtDocument) {
      return new DocumentNavigationEntry.RichtextDocumentNavigationEntry(doc_id, "");
    }
    if (doc_id.GetType() == DocumentId.DocumentType.dtIndexDocument) {
      return new DocumentNavigationEntry.IndexDocumentNavigationEntry(doc_id);
    }

    return new DocumentNavigationEntry(doc_id);
  }

  /**
   * Returns null for an unknown entry or document type after logging it, so callers must handle
   * null.
   */
  protected BaseFragment fragmentForEntry(NavigationEntry entry)
  {
    NavigationEntry.EntryType type = entry.getType();

    switch (type)
    {
      case etDocument:
        // Assumes every etDocument entry is a DocumentNavigationEntry; any other class throws
        // ClassCastException here.
        DocumentId document_id = ((DocumentNavigationEntry)entry).document_id_;
        DocumentId.DocumentType document_type = document_id.GetType();

        switch (document_type)
        {
          // All five rich-text-like types share one fragment class; for example, dtAlgorithmStep
          // opens a RichtextDocumentFragment.
          case dtDocument:
          case dtTabbedDocument:
          case dtAlgorithmStart:
          case dtAlgorithmStep:
          case dtAlgorithmEnd:
            return RichtextDocumentFragment.newInstance(document_id, this.component);
          case dtIndexDocument:
            return IndexDocumentFragment.newInstance(document_id, this.component);
          case dtCalculatorDocument:
            return CalculatorDocumentFragment.newInstance(document_id, this.component);
          case dtImageDocument:
            return ImageDocumentFragment.newInstance(document_id, this.component);
          default:
            Log.e(FMSApplication.APP_LOG_TAG, "fragmentForEntry: Unknown document type " + document_type);
        }
        // Reached only through the default branch above, because every other document case
        // returns.
        return null;
      case etModule:
        return ModuleFragment.newInstance((ModuleNavigationEntry)entry, this.component);
      case etModuleList:
        return ModuleListFragment.newInstance(this.component);
      case etOtherBook:
        BookNavigationEntry bnEntry = (BookNavigationEntry)entry;
        return VR2PreviousBookFragment.newInstance(bnEntry.book_creator_, this.component);
      case etBlankScreen:
        return VR2TabletBlankFragment.newInstance(this.component);
    }

    // Reached when the entry type matches no case, since the outer switch has no default.
    Log.e(FMSApplication.APP_LOG_TAG, "fragmentForEntry: Unknown entry type " + type);

    return null;
  }

  /**
   * State is saved before leaving and the database is released before finish, so the stack can be
   * restored on the next launch.
   */
  public void exitComponent()
  {
    mainNavigationStack().saveCurrentState();
    AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startLauncherActivityClearTop(this, null);
    this.component.database().release();
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Acts only when the stack holds more than one entry. A child activity goes back through
    // onBackPressed. Otherwise it pops one entry, saves, and finishes with NAVIGATE_TO_TOP so its
    // own caller repeats the step.
    if ((requestCode == 2014) && (resultCode == NAVIGATE_TO_TOP))
    {
      if (mainNavigationStack().size() > 1)
      {
        if (getParent() != null)
        {
          onBackPressed();

        }
        else
        {
          mainNavigationStack().pop();
          mainNavigationStack().saveCurrentState();
          setResult(NAVIGATE_TO_TOP);
          finish();
        }
      }
    }
  }

  public String getSearchTerm()
  {
    return this.searchTerm;
  }

  public void setSearchTerm(String searchTerm)
  {
    this.searchTerm = searchTerm;
  }

  /**
   * Moves visibility from the old image to the toolbar button: a VISIBLE image is hidden and the
   * button is shown, and a hidden image leaves the button as it was. The toolbar must be non-null.
   */
  protected FMSToolbarButton initToolbarButton(View toolbar, ImageView image, int resource)
  {
    boolean show = false;
    if (image != null) {
      // 0 is View.VISIBLE and 8 is View.GONE, the same values the show and hide helpers below use.
      show = image.getVisibility() == 0;
      image.setVisibility(8);
    }
    FMSToolbarButton button = (FMSToolbarButton)toolbar.findViewById(resource);
    if (show) {
      showButton(button);
    }
    return button;
  }

  public void hideButton(ImageView button) {
    if (button != null)
      button.setVisibility(8);
  }

  public void showButton(ImageView button)
  {
    if (button != null)
      button.setVisibility(0);
  }

  public void hideToolbar(View tb)
  {
    if (tb != null)
      tb.setVisibility(8);
  }

  public void showToolbar(View tb)
  {
    if (tb != null)
      tb.setVisibility(0);
  }

  /**
   * Posted to the UI thread so it can be called from background work, and the isShowing check
   * prevents a second show.
   */
  public void showProgressDialog()
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!vReaderActivity.this.mProgressDialog.isShowing())
          vReaderActivity.this.mProgressDialog.show();
      }
    });
  }

  public void hideProgressDialog()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run() {
        vReaderActivity.this.mProgressDialog.dismiss();
      }
    });
  }

  public abstract void setupToolbarForModuleListFragment();

  public abstract void setupToolbarForModuleFragment();

  public abstract void setupToolbarForRichtextDocumentFragment(DocumentId document_id);

  public abstract void setupToolbarForIndexDocumentFragment(DocumentId document_id);

  public abstract void setupToolbarForCalculatorDocumentFragment(DocumentId document_id);

  public abstract void setupToolbarForImageDocumentFragment(DocumentId document_id);

  public abstract void setupToolbarForBookmarkFragment();

  /**
   * The icon reflects whether a bookmark exists when this runs. Each click then adds or removes
   * it, and the button is shown even when component is null.
   */
  public void setBookmarkClickListenerForDocument(final VR2Document doc)
  {
    final ImageView bookmarkButton = bookmarkButton();

    if (bookmarkButton != null) {
      if (this.component != null) {
        if (this.component.isBookmarkExist(doc))
        {
          bookmarkButton.setImageResource(R.drawable.launcher_rainier_bookmark_remove);
        }
        else {
          bookmarkButton.setImageResource(R.drawable.launcher_rainier_bookmark_add);
        }
      }
      bookmarkButton.setEnabled(true);
      bookmarkButton.setVisibility(0);

      bookmarkButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (vReaderActivity.this.component != null)
          {
            // Checks again at click time instead of using the state read at setup, so the toggle
            // stays right after bookmarks change elsewhere.
            if (!vReaderActivity.this.component.isBookmarkExist(doc))
            {
              vReaderActivity.this.component.addBookmark(doc);

              bookmarkButton.setImageResource(R.drawable.launcher_rainier_bookmark_remove);

              vReaderActivity.this.showToast(R.string.bookmark_added, 17);
            }
            else
            {
              vReaderActivity.this.component.removeBookmark(doc);

              bookmarkButton.setImageResource(R.drawable.launcher_rainier_bookmark_add);

              vReaderActivity.this.showToast(R.string.bookmark_removed, 17);
            }
          }
        }
      });
    }
  }

  /**
   * Length 0 is Toast.LENGTH_SHORT. Callers pass 17, which is Gravity.CENTER, and it is applied to
   * both the toast and its message text when the default view exists.
   */
  public void showToast(int resId, int gravity) {
    Toast toast = Toast.makeText(this, resId, 0);

    toast.setGravity(gravity, 0, 0);
    TextView tv = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
    if (tv != null) {
      tv.setGravity(gravity);
    }

    toast.show();
  }

  public void setShareClickListenerForDocument(final VR2Document doc) {
    final ImageView shareButton = shareButton();
    if (shareButton != null)
      shareButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Ignore repeated taps within one second
          if (SystemClock.elapsedRealtime() - vReaderActivity.this.mLastClickTime < 1000L) {
            return;
          }
          // Only accepted taps move the timestamp. With taps every 500 ms, the taps at 0 and 1000
          // are accepted and the one at 500 is dropped.
          vReaderActivity.this.mLastClickTime = SystemClock.elapsedRealtime();

          // Documents that are neither rich text nor image get no share dialog.
          if ((doc instanceof VR2RichtextDocument))
            VReaderShare.showDocumentShareDialog(vReaderActivity.this, new RichDocShareExecutor(doc));
          else if ((doc instanceof VR2ImageDocument))
            VReaderShare.showDocumentShareDialog(vReaderActivity.this, new ImageShareExecutor(doc));
        }
      });
  }

  /**
   * Each click builds a new dialog prefilled with the stored note for the document.
   */
  public void setNotesClickListenerForDocument(final VR2Document doc)
  {
    final ImageView notesButton = notesButton();
    if (notesButton != null)
      notesButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v) {
          final Dialog dialog = new Dialog(vReaderActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog);

          dialog.setContentView(R.layout.vreader_alert_note_layout);
          dialog.setTitle(R.string.dialog_title_note);
          dialog.setCancelable(true);

          final FMSEditText input = (FMSEditText)dialog.findViewById(R.id.EditTextNote);
          final DocumentId documentId = doc.documentId();
          String currentNote = NoteDatabase.getNote(documentId);

          input.setText(currentNote);

          FMSButton buttonOk = (FMSButton)dialog.findViewById(R.id.ButtonNoteCustomDialogOk);
          FMSButton buttonClose = (FMSButton)dialog.findViewById(R.id.customCloseButtonNote);

          buttonClose.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              dialog.dismiss();
            }
          });
          buttonOk.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              String text = input.getText().toString();

              // Text that is empty or only whitespace deletes the note. For example, "   " removes
              // it and resets the icon to notes.
              if (text.trim().length() > 0) {
                NoteDatabase.setNote(documentId, text);
                notesButton.setImageResource(R.drawable.notes_full);
              } else {
                NoteDatabase.deleteNote(documentId);
                notesButton.setImageResource(R.drawable.notes);
              }

              dialog.dismiss();
            }

          });
          // 16 is SOFT_INPUT_ADJUST_RESIZE, so the dialog resizes when the keyboard opens.
          dialog.getWindow().setSoftInputMode(16);

          dialog.show();
        }
      });
  }

  /**
   * Declared again as abstract so each concrete reader must supply its own implementation.
   */
  @Override
  public abstract void navigateToTop();
}
