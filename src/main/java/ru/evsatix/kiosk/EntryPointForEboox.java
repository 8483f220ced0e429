/*
 * Opens a document handed to the app in the matching reader, either by a stored document id or by
 * a URI from another app. A known id wins: openDocument resolves the name and extension, checks
 * that the file can still be opened, and starts the comic reader or FileHelper. A URI is named and
 * typed in onCreate. One second later ProcessUriTask hashes it, reuses a collection entry with the
 * same MD5 or adds a new one, and then opens it. When no known extension is found, the user picks
 * one in a dialog. Results that come back under FileHelper.OPEN_FILE_REQUEST_CODE are passed on to
 * this activity's caller.
 */
package ru.evsatix.kiosk;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.events.FileRemoveEvent;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.Log;
import ru.evsatix.kiosk.utils.MD5;

public class EntryPointForEboox extends AppCompatActivity {
	private static final String TAG = "EntryPointForEboox";
	/**
	 * Set in onStop and read by ProcessUriTask.onPostExecute, which opens no reader once it is
	 * true.
	 */
	private boolean mStopped = false;
	/**
	 * Shared DBHelper instance, assigned in onCreate before any other method here uses it.
	 */
	private DBHelper mDBHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_point);

		mDBHelper = DBHelper.getInstance(this);

		Intent intent = getIntent();
		if (intent != null){
			// A missing extra gives -1, and the lookup below decides whether the id is a stored
			// document.
			int documentId = intent.getIntExtra("ru.beeline.kiosklite.id", -1);
			Document documentById = mDBHelper.getDocumentById(documentId);
			if (documentById != null){
				//Highest priority
				openDocument(documentById);
				return;
			}

			Uri uri = intent.getData();
			Crashlytics.log("EntryPointForEboox | onCreate | uri: " + (uri == null ? "null" : uri.toString()));
			// With no stored document the data URI is required; without one the activity closes.
			if (uri == null) {
				finish();
				return;
			}

			String filename = "";
			String uriAsString = uri.toString();
			File fileFromUri = new File(uriAsString);

			if (uriAsString.startsWith("content://")) {
				Cursor cursor = null;
				try {
					cursor = this.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						// The display-name column may be absent (-1) or null, and either case
						// leaves filename empty.
						int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (nameIndex != -1 && !cursor.isNull(nameIndex))
							filename = cursor.getString(nameIndex);
					}
				} finally {
					// Closing in finally releases the cursor even when the query or read throws.
					if (cursor != null)
						cursor.close();
				}
			} else if (uriAsString.startsWith("file://")) {
				filename = fileFromUri.getName();
			}

			try {
				// Decodes percent escapes, e.g. "my%20comic.cbz" becomes "my comic.cbz"; '+' also
				// turns into a space, and a malformed escape throws IllegalArgumentException,
				// which keeps the raw name.
				filename = URLDecoder.decode(filename, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
			}

			String ext;
			// Content URIs are typed by the provider's MIME type, and other URIs by the extension
			// of their path.
			if (uri.getScheme().equals("content")) {
				ContentResolver cR = this.getContentResolver();
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				ext = mime.getExtensionFromMimeType(cR.getType(uri));
			} else {
				ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
			}
			if ((ext == null || ext.trim().isEmpty()) && filename != null && !filename.trim().isEmpty()) {
				// Last resort, the text after the final dot of the name, e.g. "vol.1.cbr" gives
				// "cbr"; a name without a dot gives "".
				ext = Files.getFileExtension(filename);
			}

			final String finalFilename = filename;
			final String finalExtension  = ext;

			// The ComicsUtils checks take a file name, so the bare extension is put on a dummy
			// base: "pdf" becomes "abc.pdf", and a null extension becomes "abc.null".
			if (ComicsUtils.isComic("abc." + ext) || ComicsUtils.isPdf("abc." + ext) || ComicsUtils.isDjvu("abc." + ext)) {
				// The task starts one second later through a Handler on the current looper, and
				// the activity shows its layout in the meantime.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						new ProcessUriTask(uri, finalFilename, finalExtension).execute();
					}
				}, 1000);
			} else {
				int gray = Color.parseColor("#9B9B9B");
				int primary = ResourcesCompat.getColor(getResources(), R.color.primary, null);

				View contentView = LayoutInflater.from(this).inflate(R.layout.identify_file_ext_dialog, null);
				TextView tvTitle = contentView.findViewById(R.id.tv_title);

				String titleText = String.format(getResources().getString(R.string.collection_identify_extension_dialog_title), filename);
				SpannableString titleString = new SpannableString(titleText);
				// Bolds the last filename.length() characters, which matches the name only when
				// the format string ends with it; for "scan.bin" the last 8 characters are bold.
				titleString.setSpan(new StyleSpan(Typeface.BOLD), titleString.length() - filename.length(), titleString.length(), 0);

				tvTitle.setText(titleString);

				final RadioGroup rgExtensions = contentView.findViewById(R.id.rg_extensions);
				final AppCompatRadioButton rbExtensionCbzZip = contentView.findViewById(R.id.rb_extension_cbz_zip);
				final AppCompatRadioButton rbExtensionCbrRar = contentView.findViewById(R.id.rb_extension_cbr_rar);
				final AppCompatRadioButton rbExtensionPdf = contentView.findViewById(R.id.rb_extension_pdf);

				// The first matching state set wins, so unchecked buttons are tinted gray and
				// checked ones primary; all three buttons share this list.
				ColorStateList stateList = new ColorStateList(
						new int[][]{
								new int[]{-android.R.attr.state_checked}, // unchecked
								new int[]{android.R.attr.state_checked} // checked
						},
						new int[]{
								gray, // unchecked
								primary // checked
						}
				);

				rbExtensionCbzZip.setSupportButtonTintList(stateList);
				rbExtensionCbrRar.setSupportButtonTintList(stateList);
				rbExtensionPdf.setSupportButtonTintList(stateList);

				// The label colour follows the checked state and matches the button tint.
				rbExtensionCbzZip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rbExtensionCbzZip.setTextColor(isChecked ? primary : gray);
					}
				});

				rbExtensionCbrRar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rbExtensionCbrRar.setTextColor(isChecked ? primary : gray);
					}
				});

				rbExtensionPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rbExtensionPdf.setTextColor(isChecked ? primary : gray);
					}
				});

				new AlertDialog.Builder(this)
						.setView(contentView)
						.setPositiveButton(R.string.collection_identify_extension_dialog_pos_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// If nothing is checked, the extension stays empty and the task
								// does not overwrite the extension set by addUriToCollection.
								String extension = "";
								int checkedRadioButtonId = rgExtensions.getCheckedRadioButtonId();
								if (checkedRadioButtonId == rbExtensionCbzZip.getId()) {
									extension += "cbz";
								} else if (checkedRadioButtonId == rbExtensionCbrRar.getId()) {
									extension += "cbr";
								} else if (checkedRadioButtonId == rbExtensionPdf.getId()) {
									extension += "pdf";
								}

								final String finalExt = extension;
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										new ProcessUriTask(uri, finalFilename, finalExt).execute();
									}
								}, 1000);
							}
						})
						.setNegativeButton(R.string.collection_identify_extension_dialog_neg_btn, (dialogInterface, i) -> finish())
						.setOnCancelListener(dialogInterface -> finish())
						.show();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results under this request code are handled; any other result leaves the activity
		// open.
		if (requestCode == FileHelper.OPEN_FILE_REQUEST_CODE){
			if (data == null) {
				// The reader was left before it knew the document: nothing to relay.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// Missing extras default to -1 for the id and 0 for the pages, and are passed on under
			// the same keys so the caller reads them unchanged.
			long documentIDLong = data.getLongExtra("document_id", -1);
			int currentPage = data.getIntExtra("current_page_number", 0);
			int maxPage = data.getIntExtra("max_page_number", 0);
			Log.d(TAG, "onActivityResult: documentIDLong: " + documentIDLong);

			Intent intent = new Intent();
			intent.putExtra("document_id", documentIDLong);
			intent.putExtra("current_page_number", currentPage);
			intent.putExtra("max_page_number", maxPage);

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Opens a stored document. The saved name and extension take priority, and the provider, MIME
	 * type or file name are used only when they are blank.
	 */
	private void openDocument(final Document document){
		final long docId = document.getId();
		final Uri uri = document.getUri();
		String filename = document.getName();

		String uriAsString = uri.toString();
		File fileFromUri = new File(uriAsString);

		// The provider or path name is looked up only when the stored name is blank.
		if (filename.trim().isEmpty()) {
			if (uriAsString.startsWith("content://")) {
				Cursor cursor = null;
				try {
					cursor = this.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (nameIndex != -1 && !cursor.isNull(nameIndex))
							filename = cursor.getString(nameIndex);
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} else if (uriAsString.startsWith("file://")) {
				filename = fileFromUri.getName();
			}
		}

		try {
			// Throws FileNotFoundException when the document is no longer reachable
			InputStream inputStream = getContentResolver().openInputStream(uri);
			// The stream serves only as a reachability check and is closed at once.
			Closeables.closeQuietly(inputStream);

			// A stored extension, such as one chosen earlier in the dialog below, is used before
			// any MIME lookup.
			String extension = document.getExtension();
			if (extension == null || extension.trim().isEmpty()){
				if (uri.getScheme().equals("content")) {
					ContentResolver cR = this.getContentResolver();
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					extension = mime.getExtensionFromMimeType(cR.getType(uri));
				} else {
					extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
				}
			}
			if ((extension == null || extension.trim().isEmpty()) && filename != null && !filename.trim().isEmpty()) {
				extension = Files.getFileExtension(filename);
			}
			final String testFilename = "abc." + extension;

			// Comic archives go to ReaderActivity, and PDF or DjVu files to FileHelper.openFile.
			if (ComicsUtils.isComic(testFilename))
				openComicFile(document);
			else if (ComicsUtils.isPdf(testFilename) || ComicsUtils.isDjvu(testFilename)) {
				FileHelper.openFile(EntryPointForEboox.this, docId, uri, -1);
			} else {
				int gray = Color.parseColor("#9B9B9B");
				int primary = ResourcesCompat.getColor(getResources(), R.color.primary, null);

				View contentView = LayoutInflater.from(this).inflate(R.layout.identify_file_ext_dialog, null);
				TextView tvTitle = contentView.findViewById(R.id.tv_title);

				// The title uses the stored name, not a name resolved above, and bolds its length
				// from the end as in onCreate.
				String titleText = String.format(getResources().getString(R.string.collection_identify_extension_dialog_title), document.getName());
				SpannableString titleString = new SpannableString(titleText);
				titleString.setSpan(new StyleSpan(Typeface.BOLD), titleString.length() - document.getName().length(), titleString.length(), 0);

				tvTitle.setText(titleString);

				final RadioGroup rgExtensions = contentView.findViewById(R.id.rg_extensions);
				final AppCompatRadioButton rbExtensionCbzZip = contentView.findViewById(R.id.rb_extension_cbz_zip);
				final AppCompatRadioButton rbExtensionCbrRar = contentView.findViewById(R.id.rb_extension_cbr_rar);
				final AppCompatRadioButton rbExtensionPdf = contentView.findViewById(R.id.rb_extension_pdf);

				ColorStateList stateList = new ColorStateList(
						new int[][]{
								new int[]{-android.R.attr.state_checked}, // unchecked
								new int[]{android.R.attr.state_checked} // checked
						},
						new int[]{
								gray, // unchecked
								primary // checked
						}
				);

				rbExtensionCbzZip.setSupportButtonTintList(stateList);
				rbExtensionCbrRar.setSupportButtonTintList(stateList);
				rbExtensionPdf.setSupportButtonTintList(stateList);

				rbExtensionCbzZip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rbExtensionCbzZip.setTextColor(isChecked ? primary : gray);
					}
				});

				rbExtensionCbrRar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rbExtensionCbrRar.setTextColor(isChecked ? primary : gray);
					}
				});

				rbExtensionPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rbExtensionPdf.setTextColor(isChecked ? primary : gray);
					}
				});

				new AlertDialog.Builder(this)
						.setView(contentView)
						.setPositiveButton(R.string.collection_identify_extension_dialog_pos_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The choice is saved to the database before opening, so later
								// opens take the stored-extension branch and skip this dialog.
								int checkedRadioButtonId = rgExtensions.getCheckedRadioButtonId();
								if (checkedRadioButtonId == rbExtensionCbzZip.getId()) {
									document.setExtension("cbz");
									mDBHelper.updateDocument(document);
								} else if (checkedRadioButtonId == rbExtensionCbrRar.getId()) {
									document.setExtension("cbr");
									mDBHelper.updateDocument(document);
								} else if (checkedRadioButtonId == rbExtensionPdf.getId()) {
									document.setExtension("pdf");
									mDBHelper.updateDocument(document);
								}

								// With no choice, the extension is unchanged and the document goes
								// to FileHelper.openFile.
								if (ComicsUtils.isComic("abc." + document.getExtension()))
									openComicFile(document);
								else
									FileHelper.openFile(EntryPointForEboox.this, docId, uri, -1);
							}
						})
						.setNegativeButton(R.string.collection_identify_extension_dialog_neg_btn, (dialogInterface, i) -> finish())
						.setOnCancelListener(dialogInterface -> finish())
						.show();
			}
		} catch (FileNotFoundException e) {
			// The file cannot be opened: the positive button removes it from the collection, and
			// the negative button only closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(R.string.file_not_found_dialog_title)
					.setMessage(R.string.file_not_found_dialog_message)
					.setPositiveButton(R.string.file_not_found_dialog_btn_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeNotFoundDocFromCollection(document);
						}
					})
					.setNegativeButton(R.string.file_not_found_dialog_btn_negative, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.show();
		}
	}

	/**
	 * Passes the id as "DocumentId" and the URI as data, and uses OPEN_FILE_REQUEST_CODE so the
	 * reader's result reaches onActivityResult.
	 */
	public void openComicFile(Document document){
		Intent intentComic = new Intent(this, ReaderActivity.class);
		intentComic.putExtra("DocumentId", document.getId());
		intentComic.setData(document.getUri());
		intentComic.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intentComic, FileHelper.OPEN_FILE_REQUEST_CODE);
	}

	private void removeNotFoundDocFromCollection(Document document){
		// The row is deleted first, then FileRemoveEvent is posted so subscribers can drop the
		// document.
		mDBHelper.deleteDocument(document.getId());
		EventBus.getDefault().post(new FileRemoveEvent(document));
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStopped = true;
	}

	/**
	 * Deduplicates and stores the URI in doInBackground, then opens the result in onPostExecute;
	 * uri, name and extension are fixed in the constructor, and the execute() arguments are
	 * ignored.
	 */
	private class ProcessUriTask extends AsyncTask<Uri, Integer, Document> {
		Uri mUri;
		String mFilename;
		String mExt;

		public ProcessUriTask(Uri uri, String filename, String ext){
			this.mUri = uri;
			this.mFilename = filename;
			this.mExt = ext;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Document doInBackground(Uri... params) {
			Document document = null;
			Uri uri = mUri;
			DBHelper dbHelper = DBHelper.getInstance(EntryPointForEboox.this);
			// If this hash is null, both reuse and insertion are skipped, so the task returns null
			// and the activity finishes.
			String uriMD5Hash = MD5.calculateMD5(uri, getContentResolver());

			boolean isExist = false;
			Document existDocument = null;
			List<Document> collectionDocuments = dbHelper.getAllCollectionDocuments();
			for(Document myLibDoc : collectionDocuments){
				String docMD5Hash = myLibDoc.getMd5();

				// Documents without a stored hash are hashed and saved here, so each is read in
				// full only on the first scan.
				if (docMD5Hash == null || docMD5Hash.trim().isEmpty()) {
					docMD5Hash = MD5.calculateMD5(myLibDoc.getUri(), getContentResolver());

					//counting hash and write to db
					myLibDoc.setMd5(docMD5Hash);
					dbHelper.updateDocument(myLibDoc);
				}

				// There is no break, so every document is checked and backfilled; with duplicate
				// hashes the last match wins.
				if (docMD5Hash != null && docMD5Hash.equals(uriMD5Hash)){
					isExist = true;
					existDocument = myLibDoc;
				}
			}

			if (uriMD5Hash != null) {
				if (!isExist){
					// Defaults to keeping a local copy, and content URIs are always copied.
					boolean saveLocalCopy = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getBoolean("save_local_copy_of_file", true);
					if (mUri.toString().startsWith("content://"))
						saveLocalCopy = true;

					document = FileHelper.addUriToCollection(uri, getApplicationContext(), dbHelper, saveLocalCopy, -1);
					if (document != null){
						// Overwrites the record's name and hash with the values found in onCreate;
						// an empty extension is not written.
						document.setName(mFilename);
						document.setMd5(uriMD5Hash);
						if (mExt != null && !mExt.trim().isEmpty())
							document.setExtension(mExt);

						dbHelper.updateDocument(document);
					}
				} else {
					document = existDocument;
				}
			}

			return document;
		}

		@Override
		protected void onPostExecute(Document document) {
			if (!mStopped && document != null){
				// Picks the reader from mExt on the dummy name "." + mExt. DocumentAddedEvent is
				// posted for reused documents as well as new ones.
				if (ComicsUtils.isComic("." + mExt)){
					Intent intentComic = new Intent(EntryPointForEboox.this, ReaderActivity.class);
					intentComic.putExtra("DocumentId", document.getId());
					intentComic.setData(document.getUri());
					intentComic.setAction(Intent.ACTION_VIEW);
					startActivityForResult(intentComic, FileHelper.OPEN_FILE_REQUEST_CODE);
				} else {
					FileHelper.openFile(EntryPointForEboox.this, document.getId(), document.getUri(), -1);
				}
				EventBus.getDefault().post(new DocumentAddedEvent(document));
			} else if (document == null){
				EntryPointForEboox.this.finish();
			}
		}
	}
}
