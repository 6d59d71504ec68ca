/*
 * Shows a library's PDF issues, or a single PDF given by URL, and opens a chosen one in
 * PdfReaderActivity, downloading it first when it is not on disk. In list mode onCreate fills
 * PDFConstants from the intent extras and library.plist, then a background thread builds the
 * shared JRManager and messages handlerFirstLoad, which fills the ListView on the UI thread.
 * DownloadFactory reports through the OnDownloadChenged callbacks, each of which posts its work to
 * the UI thread; onDownloadFinish then goes back through startPDFIssue, which now finds the file.
 */
package com.zalnolin.mobl.pdf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.jreader.activity.PdfReaderActivity;
import com.zalnolin.jreader.bll.DownloadFactory;
import com.zalnolin.jreader.controls.JRListAdapter;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;

import java.io.File;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;

public class JReaderSimpleListActivity extends BaseAppletActivity implements DownloadFactory.OnDownloadChenged {

	public void initInterfaceData() {

	}

	private ListView list;

	private ProgressDialog progressDialogDownload, dialogWait;

	private DownloadFactory downloadFactory;

	/**
	 * Set only in URL mode, so showing the PDF also closes this screen.
	 */
	private boolean finishOnView = false;

	/**
	 * Passed to the reader; stays true unless the extras say otherwise.
	 */
	private boolean isLandscapeTwoPage = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jreader_listview_layout);
		ApplicationPDB.configActivity(this);
		// Extras are read without a null check, so the intent must carry a bundle.
		final Bundle _extras = getIntent().getExtras();
		final PDFConstants constants = new PDFConstants();

		downloadFactory = new DownloadFactory();
		downloadFactory.setDownloadChenged(this);
		dialogWait = new ProgressDialog(this);
		dialogWait.setMessage(getString(R.string.jreader_dialog_wait));
		if (_extras.containsKey("isLandscapeTwoPage")) {
			isLandscapeTwoPage = _extras.getBoolean("isLandscapeTwoPage");
		}

		if (_extras.containsKey("url")) {
			// A single document opened by URL is cached and shown directly
			finishOnView = true;
			constants.uniqID = "";
			constants.libType = 1;

			File jReaderFolder = new File(MOBL.pathForCaches(), "jreaer_cache");

			File deepFile = null;

			if (!jReaderFolder.exists()) {
				jReaderFolder.mkdirs();
			}
			// componentPath points at the cache folder, so without an installed component the
			// preinstall documents folder lies inside that cache.
			constants.componentPath = jReaderFolder.getAbsolutePath();

			if (constants.getRootFolder(this).exists()) {
				deepFile = constants.getDocumentsFolder(this);
			} else if (constants.getRootPreInstalledFolder().exists()) {
				deepFile = constants.getDocumentsFolderPreinstall();
			}

			// When neither folder exists nothing is opened or downloaded and the screen stays
			// empty.
			if (deepFile != null) {
				deepFile.mkdirs();

				com.zalnolin.jreader.controls.JRIssue jrIssue = new com.zalnolin.jreader.controls.JRIssue(_extras.getString("url"), deepFile.getAbsolutePath(), _extras.getString("title"));
				// The PDF is expected at <issuePath>/<uniqueid>.pdf, the same rule startPDFIssue
				// uses.
				String pdfFile = jrIssue.getIssuePath() + "/" + jrIssue.getUniqueid() + ".pdf";
				File fileStart = new File(pdfFile);
				if (fileStart.exists()) {
					startPadfView(jrIssue, fileStart);
				} else {
					downloadFactory.startDownloadShortly(this, jrIssue);
				}
			}
		} else {
			dialogWait.show();

			// Keeps the built-in URL template when the extra is absent; library.plist may still
			// replace it below.
			constants.BASE_URL_TO_DOWNLOAD = _extras.getString("constants.BASE_URL_TO_DOWNLOAD", constants.BASE_URL_TO_DOWNLOAD);
			constants.componentPath = _extras.getString("constants.componentPath");
			constants.libType = _extras.getInt("constants.libType");
			// The library's own library.plist, when there is one, gives its title, type and
			// download URL.
			constants.initjReaderComponentInformation(this);

			// Loading runs off the UI thread; only the handler touches the views afterwards.
			new Thread(new Runnable() {
				public void run() {
					JRManager.createJRManager(JReaderSimpleListActivity.this, constants);
					JRManager.getInstance().iniContent();
					handlerFirstLoad.sendEmptyMessage(0);
				}
			}).start();
		}
		// The title extra overrides any title read from library.plist.
		constants.libTitle = _extras.getString("title", constants.libTitle);
		JReaderSimpleListActivity.this.setTitle(constants.libTitle);

		findViewById(R.id.ImageButton01_jReaderLib).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
		list = (ListView) findViewById(R.id.list);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Created on the UI thread together with the activity, so its callback runs there although the
	 * message comes from the loading thread.
	 */
	public Handler handlerFirstLoad = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			list.setAdapter(new JRListAdapter(JRManager.getInstance().getIssuesList(), JReaderSimpleListActivity.this));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The issue comes from the clicked row view's tag rather than from the
					// position.
					com.zalnolin.jreader.controls.JRIssue jrIssue = (com.zalnolin.jreader.controls.JRIssue) v.getTag();
					startPDFIssue(jrIssue);
				}
			});
			dialogWait.hide();
			return false;
		}
	});

	private void startPadfView(com.zalnolin.jreader.controls.JRIssue jrIssue, File fileStart) {
		dialogWait.hide();
		// The URI is parsed from a bare path, without a file scheme.
		Uri fileUri = Uri.parse(fileStart.getAbsolutePath());
		Intent intent = new Intent(this, PdfReaderActivity.class);
		intent.putExtra("name", jrIssue.getTitle());
		intent.putExtra("pageNodesPath", jrIssue.getPathToProperty());
		intent.putExtra("isLandscapeTwoPage", isLandscapeTwoPage);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(fileUri);
		startActivity(intent);
		if (finishOnView) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(10, new Intent());
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (downloadFactory != null) {
			// Detaches the callback so later download events do not reach this destroyed activity.
			downloadFactory.setDownloadChenged(null);
		}
		if (dialogWait != null) {
			dialogWait.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Opens the issue's PDF, downloading it first if it is not yet on disk.
	 */
	private void startPDFIssue(com.zalnolin.jreader.controls.JRIssue jrIssue) {
		String pdfFile = jrIssue.getIssuePath() + "/" + jrIssue.getUniqueid() + ".pdf";
		File file = new File(pdfFile);
		if (file.exists()) {
			startPadfView(jrIssue, file);
		} else {
			downloadFactory.startDownload(JReaderSimpleListActivity.this, jrIssue);
		}
	}

	@Override
	public void onDownloadStart() {
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				// A new dialog is made per download; the progress, max and finish callbacks use
				// this field, so onDownloadStart must come first.
				progressDialogDownload = new ProgressDialog(JReaderSimpleListActivity.this);
				progressDialogDownload.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						if (downloadFactory != null) {
							downloadFactory.stopDownload();
						}
					}
				});
				// Swallows the first search key press while the dialog is up.
				progressDialogDownload.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int key, KeyEvent arg2) {
						if (key == KeyEvent.KEYCODE_SEARCH && arg2.getRepeatCount() == 0) {
							return true;
						}
						return false;
					}
				});
				progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialogDownload.setMessage(getString(R.string.jreader_dialog_downloading));
				// The back key cannot dismiss the dialog.
				progressDialogDownload.setCancelable(false);
				// Stays indeterminate until onDownloadSetMax supplies a size.
				progressDialogDownload.setIndeterminate(true);
				progressDialogDownload.show();
				progressDialogDownload.setProgressNumberFormat("");
			}
		});
	}

	@Override
	public void onDownloadSetMax(final long max) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialogDownload.setIndeterminate(false);
				progressDialogDownload.setMax((int) max);
			}
		});
	}

	@Override
	public void onDownloadSetProgress(final int percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialogDownload.setProgress(percent);
			}
		});

	}

	@Override
	public void onDownloadFinish(final com.zalnolin.jreader.controls.JRIssue issue) {
		runOnUiThread(new Runnable() {
			public void run() {
				dialogWait.hide();
				// Fills the bar before closing so it ends full.
				progressDialogDownload.setProgress(progressDialogDownload.getMax());
				progressDialogDownload.dismiss();
				// Goes back through the existence check, so the downloaded file is now opened.
				startPDFIssue(issue);
			}
		});
	}

	@Override
	public void onDownloadError(final String errorMessage) {

		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog may not exist when an error comes before onDownloadStart.
				if (progressDialogDownload != null)
					progressDialogDownload.dismiss();
				if (list != null)
					list.invalidateViews();
				final Dialog dialog = new Dialog(JReaderSimpleListActivity.this, R.style.DialogStyle);
				dialog.setTitle(getString(R.string.dialog_title_error));
				dialog.setContentView(R.layout.lancher_one_btn_dialog);
				TextView textDetails = (TextView) dialog.findViewById(R.id.dialog_error_msg);
				textDetails.setText(errorMessage);
				Button buttonClosed = (Button) dialog.findViewById(R.id.dialog_Button_close);
				buttonClosed.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Closing the error dialog also closes this screen.
						dialog.cancel();
						JReaderSimpleListActivity.this.finish();
					}
				});
				dialog.show();
			}
		});

	}

}
