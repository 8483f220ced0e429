/*
 * Hosts a single reader fragment for a document that comes either from an external VIEW intent or
 * from an in-app launch whose extras give a mode and a handler. For a VIEW intent with no document
 * id, a background task hashes the content and adds it to the collection only if no stored
 * document has the same MD5. When the task finishes, it posts an event and passes the new document
 * to the fragment. Back press returns the document id, one-based page and page count to the
 * caller, and volume keys turn pages when a preference allows. Most public getters forward to the
 * fragment, so they need onCreate to have assigned it first.
 */
package ru.evsatix.kiosk.comics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.Log;
import ru.evsatix.kiosk.utils.MD5;

public class ReaderActivity extends AppCompatActivity {

	/**
	 * Keys of the result extras that onBackPressed builds.
	 */
	private static final String EXTRA_DOCUMENT_ID = "document_id";
	private static final String EXTRA_CURRENT_PAGE_NUMBER = "current_page_number";
	private static final String EXTRA_MAX_PAGE_NUMBER = "max_page_number";
	/**
	 * Collection entry being read; it stays null for a file that has no stored entry until
	 * ProcessUriTask adds one.
	 */
	private Document doc;
	private DBHelper mDbHelper;
	public Parser mParser;
	/**
	 * Assigned on both the fresh and restored paths of onCreate; every forwarding method below
	 * dereferences it.
	 */
	private ReaderFragment fragment;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "fragment" so the restore branch of onCreate can fetch the same instance
		// back.
		getSupportFragmentManager().putFragment(outState, "fragment", fragment);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_reader);
		setUI();

		if ("beeline".equals("mtn")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(getResources().getColor(R.color.status_bar));
			}
		}

		mDbHelper = DBHelper.getInstance(this);
		setUI();
		if (savedInstanceState == null) {

			// -1 means no id was supplied; only ids above -1 are looked up in the database.
			long documentId = -1;
			if (getIntent() != null && getIntent().getExtras() != null) {
				documentId = getIntent().getExtras().getLong("DocumentId", -1);
			}
			doc = null;
            if (documentId > -1) {
                doc = mDbHelper.getDocumentById(documentId);
            }

            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri data = getIntent().getData();
                // A supplied id means the document is already in the collection, so only unknown
                // content is hashed and added.
                if (documentId == -1) {
                    addToCollection(data);
                }
                // The fragment starts at once with a possibly null doc; ProcessUriTask later
                // supplies the document through setDocument.
                fragment = ReaderFragment.create(data, new File(getIntent().getData().getPath()), doc);
                setFragment(fragment);
            } else {
                Bundle extras = getIntent().getExtras();

                fragment = null;
                // Library mode carries an int handler, and any other mode carries a File under the
                // same key. Enum constants deserialize to the same instance, so == works here.
                if (extras.getSerializable("PARAM_MODE") == ReaderFragment.Mode.MODE_LIBRARY) {
                    fragment = ReaderFragment.create(extras.getInt("PARAM_HANDLER"));
                } else {
                    File f = (File) extras.getSerializable("PARAM_HANDLER");
                    fragment = ReaderFragment.create(Uri.fromFile(f), f, null);
                }
                setFragment(fragment);

            }
		} else {
			// On restore the fragment manager has already re-attached the fragment, so only the
			// reference and its document are recovered and no second transaction is committed.
			fragment = (ReaderFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
			doc = fragment.getDocument();
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}


	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	private void addToCollection(Uri uri) {
		String uriString = uri.toString();
		File file = new File(uriString);
		String title = "";

		// Content URIs take the provider's DISPLAY_NAME, and file URIs take the last path segment.
		// Any other scheme leaves the title empty.
		if (uriString.startsWith("content://")) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					title = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (uriString.startsWith("file://")) {
			title = file.getName();
		}
		try {
			// Percent escapes are decoded, e.g. "My%20Comic.cbz" becomes "My Comic.cbz". A
			// malformed escape leaves the title as it was.
			title = URLDecoder.decode(title, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			/* nop */
		}

		new ProcessUriTask(this, uri, title).execute();
	}

    /**
     * replace keeps at most one fragment in the container.
     */
    public void setFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame_reader, fragment)
                .commit();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The Up arrow finishes without setting a result, unlike back.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Reading position is only reported for a known document
		if (doc != null) {
			long documentId = doc.getId();
            // The fragment's page index is zero-based, so index 0 is reported as page 1.
            int currentPageNumber = getCurPage() + 1;
            int maxPageNumber = mParser.numPages();

			Intent data = new Intent();
			data.putExtra(EXTRA_DOCUMENT_ID, documentId);
			data.putExtra(EXTRA_CURRENT_PAGE_NUMBER, currentPageNumber);
			data.putExtra(EXTRA_MAX_PAGE_NUMBER, maxPageNumber);
			// When embedded in a parent activity, the result is set on the parent.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, data);
			} else {
				getParent().setResult(Activity.RESULT_OK, data);
			}
		}
		finish();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {

		int action = keyEvent.getAction();
		int keyCode = keyEvent.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Only key-down events turn pages. Key-up events of these two keys return true
				// whatever the preference.
				if (action == KeyEvent.ACTION_DOWN) {
					Log.d("KEYCODE_VOLUME", "UP");
					// "vol_btn_scroll" defaults to true, so paging is on unless it is switched
					// off.
					if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vol_btn_scroll", true)) {
						return super.dispatchKeyEvent(keyEvent);
					} else {
						moveToNext();
					}
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					Log.d("KEYCODE_VOLUME", "DOWN");
					if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vol_btn_scroll", true)) {
						return super.dispatchKeyEvent(keyEvent);
					} else {
						moveToPrevious();
					}

				}
				return true;
			default:
				return super.dispatchKeyEvent(keyEvent);
		}
	}

	private void moveToNext() {
		// Steps one page; the fragment's setCurrentPage handles the range.
		fragment.setCurrentPage(fragment.getCurrentPage() + 1, true);
	}

	private void moveToPrevious() {
		fragment.setCurrentPage(fragment.getCurrentPage() - 1, true);
	}

    public Parser getParser() {
        return mParser;
    }

    public PointF getFirstPageSize() {
        return fragment.getFirstPageSize();
    }

    private void setUI() {
	}

    public int getCurPage() {
        return fragment.getCurPage();
    }

    public int[] getBookmarks() {
        return fragment.getBookmarks();
    }

    public int[] getPageTextNotes() {
        return fragment.getPageTextNotes();
    }

    public void hideDetails(int page) {
        fragment.hideDetails(page, true);
    }

    public ArrayList<Bookmark> getDocBookmarks() {
        return fragment.getDocBookmarks();
    }

    public HashMap<Integer, InkAnnotLayer> getDocInkNotes() {
        return fragment.getDocInkNotes();
    }

    public List<PageTextNote> getDocPageTextNotes() {
        return fragment.getDocPageTextNotes();
    }

    public String getFilename() {
        return fragment.getFilename();
    }

    public void setDocument() {
        // Called from ProcessUriTask.onPostExecute after doc is replaced by the newly added
        // document.
        fragment.setDocument(doc);
    }

    /**
     * Hashes and deduplicates the URI off the main thread, adds it to the collection and returns
     * the new document. It returns null when the content is a duplicate or cannot be added.
     */
    private class ProcessUriTask extends AsyncTask<Uri, Integer, Document> {
        Uri mUri;
        String mFilename;
        Context mContext;

        public ProcessUriTask(Context context, Uri uri, String filename) {
            super();
            mContext = context;
            mUri = uri;
            mFilename = filename;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Document doInBackground(Uri... uri) {
            // A null hash means hashing failed; the check below then skips adding.
            String hash = MD5.calculateMD5(mUri, getContentResolver());

            Document document = null;
            boolean isExists = false;

            List<Document> documents = mDbHelper.getAllCollectionDocuments();
            // The scan does not stop at a match, because it also fills in and saves a missing MD5
            // for each stored document.
            for (Document d : documents) {
                String md5 = d.getMd5();
                if (md5 == null || md5.trim().isEmpty()) {
                    md5 = MD5.calculateMD5(d.getUri(), getContentResolver());
                    d.setMd5(md5);
                    mDbHelper.updateDocument(d);
                }
                if (md5 != null && md5.equals(hash)) {
                    isExists = true;
                }
            }
            if (hash != null && !isExists) {
                // The local-copy preference defaults to true.
                boolean saveLocalCopy = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("save_local_copy_of_file", true);
                // Content URIs are always copied locally, whatever the preference.
                if (mUri.toString().startsWith("content://")) {
                    saveLocalCopy = true;
                }
                document = FileHelper.addUriToCollection(mUri, getApplicationContext(), mDbHelper, saveLocalCopy);
                if (document != null) {
                    // The decoded title from addToCollection replaces the stored name. The hash is
                    // saved so that a later open of the same content counts as a duplicate.
                    document.setName(mFilename);
                    document.setMd5(hash);
                    mDbHelper.updateDocument(document);
                }
            }
            return document;
        }

        @Override
        protected void onPostExecute(Document document) {
            // A null result posts no event and leaves doc and the fragment's document unchanged.
            if (document != null) {
                EventBus.getDefault().post(new DocumentAddedEvent(document));
                doc = document;
                setDocument();
            }
        }
    };
}
