/*
 * Lists the issues of one magazine, loads each cover with Picasso and shows a progress bar for any
 * issue whose library document is not completed. A row's menu button opens a popup whose
 * IssueMenuCallback either asks the server for the issue first (add to library) or calls
 * requestIssue at once (download). requestIssue checks the issue's service codes, falling back to
 * the sub_active preference. It then either shows a subscribe dialog that retries once a
 * subscription goes through, or saves the Document through DBHelper and starts a FileDownloader
 * task. IssueDownloadListener finds that document by the task's id, records each status change
 * and, on completion, stores the file details and posts a DocumentAddedEvent.
 */
package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.picasso.Picasso;

import io.swagger.client.ApiClient;
import io.swagger.client.api.IssueApi;
import io.swagger.client.model.InlineResponse2007;
import io.swagger.client.model.Issue;
import io.swagger.client.model.Magazine;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evsatix.kiosk.IAmSubscribed;
import ru.evsatix.kiosk.PicassoDownloader;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.ServiceCodesHelper;
import ru.evsatix.kiosk.SubscriptionHelper;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;

/**
 * Shows the issues of one magazine with their covers. Each row's menu adds the issue to the
 * library or downloads it: requestIssue checks the subscription, makes the catalogue Document and
 * downloads the file into the collection folder with FileDownloader.
 */
public class OnlineCatalogueIssuesAdapter extends RecyclerView.Adapter<OnlineCatalogueIssuesAdapter.ViewHolder> {

    /** Covers and files are paths on the storage host, as magazine logos are. */
    static final String STORAGE_URL = "http://kiosk-storage.example/storage/";

    /**
     * Package-private so the subscribe buttons can pass it to SubscriptionHelper.
     */
    final FragmentActivity mActivity;
    private final Magazine mMagazine;
    private final List<Issue> mIssues;
    private final Picasso mPicasso;
    private final IssueApi mIssueApi;
    private final DBHelper mDbHelper;
    /**
     * Optional. Every call on it checks for null first, and it receives both finished downloads
     * and snackbar requests.
     */
    OnIssueClickListener mOnIssueClickListener;

    public OnlineCatalogueIssuesAdapter(FragmentActivity activity, Magazine magazine, List<Issue> issues) {
        mActivity = activity;
        mMagazine = magazine;
        mIssues = issues;
        mPicasso = PicassoDownloader.picasso(activity);
        // One service for the adapter's lifetime, shared by every IssueMenuCallback that
        // showIssueMenu builds.
        mIssueApi = new ApiClient("ApiVersioning", "1").createService(IssueApi.class);
        mDbHelper = DBHelper.getInstance(activity);
    }

    public void setOnIssueClickListener(OnIssueClickListener onIssueClickListener) {
        mOnIssueClickListener = onIssueClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_catalogue_issue_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Issue issue = mIssues.get(position);
        holder.title.setText(issue.getTitle());
        // A database lookup on each bind. The bar shows whenever a document exists in any status
        // other than completed, for example pending after requestIssue or not started after an
        // error.
        Document document = mDbHelper.getDocumentByIssueId(issue.getId());
        holder.progress.setVisibility(document != null
                && document.getOnlineCatalogueStatus() != Document.ONLINE_CATALOGUE_STATUS_COMPLETED ? View.VISIBLE : View.GONE);
        // A new listener on each bind captures this position's issue and holder, so a recycled
        // row's button acts on the issue now bound to it.
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIssueMenu(v, issue, holder);
            }
        });
        // fit() makes Picasso wait until the ImageView has been measured, and the placeholder
        // shows until the cover arrives.
        mPicasso.load(STORAGE_URL + issue.getCover())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.logo_placeholder)
                .into(holder.cover);
    }

    @Override
    public int getItemCount() {
        return mIssues.size();
    }

    private void showIssueMenu(View anchor, Issue issue, ViewHolder holder) {
        // The item ids added here are the ones IssueMenuCallback switches on.
        MenuBuilder menu = new MenuBuilder(mActivity);
        menu.add(Menu.NONE, R.id.issue_add_to_library, 0, R.string.online_catalogue__issues_list__add_to_library);
        menu.add(Menu.NONE, R.id.issue_download, 1, R.string.online_catalogue__issues_list__download);
        // The document is looked up now, so the menu acts on the library as it is when opened.
        menu.setCallback(new IssueMenuCallback(this, mDbHelper.getDocumentByIssueId(issue.getId()), mIssueApi,
                issue, holder, new IssueDownloadListener(holder)));
        new MenuPopupHelper(mActivity, menu, anchor).show();
    }

    /**
     * Downloads the issue into the collection if a subscription gives access to it; otherwise
     * offers to subscribe, and the download starts once the subscription has gone through.
     */
    void requestIssue(final Issue issue, final ViewHolder holder, final FileDownloadListener listener) {
        // The helper's answer for all of the issue's codes; null is treated below as not checked
        // yet.
        Boolean subscribed = ServiceCodesHelper.getInstance().isAnyCodeSubscribed(issue.getServiceCodes());
        // The preference can only turn null into true. A false preference leaves null, so the
        // "unknown" dialog appears rather than the "needed" one.
        if (subscribed == null) {
            // None of the issue's codes has been checked: the last status check decides.
            subscribed = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("sub_active", false)
                    ? Boolean.TRUE : null;
        }
        // Example: the helper says false, so the "needed" dialog appears. Once subscribed, the
        // callback calls requestIssue again with the same arguments, and the status is checked
        // afresh.
        if (subscribed == null || !subscribed) {
            showSubscribeDialog(subscribed == null, new IAmSubscribed() {
                @Override
                public void onSubscribed() {
                    // If the status still reads as not subscribed, this call shows another dialog.
                    requestIssue(issue, holder, listener);
                }
            });
            return;
        }

        // requestIssue takes no document, so it looks one up here; the issue may already have one
        // from an earlier add or download.
        Document document = mDbHelper.getDocumentByIssueId(issue.getId());
        // The part after the last '/': "a/b/issue.pdf" gives "issue.pdf". With no '/', lastIndexOf
        // returns -1 and the whole string is kept.
        String fileName = issue.getFile().substring(issue.getFile().lastIndexOf('/') + 1);
        // The magazine id is put before the name, so "issue.pdf" of magazine 7 is saved as
        // COLLECTION_PATH + "7_issue.pdf". The task is built but not started, so its id can be
        // saved in the document first.
        BaseDownloadTask task = FileDownloader.getImpl().create(STORAGE_URL + issue.getFile())
                .setPath(Consts.COLLECTION_PATH + mMagazine.getId() + "_" + fileName)
                .setListener(listener);
        // A new document takes 1 page when the issue has no page count and file id -1 when it has
        // none, and stores the task id so the listener can find it.
        if (document == null) {
            document = new Document(mMagazine.getTitle() + " " + issue.getTitle(),
                    issue.getPages() != null ? issue.getPages() : 1, STORAGE_URL + issue.getFile(), issue.getId(),
                    issue.getTitle(), mMagazine.getTitle(), issue.getFileId() != null ? issue.getFileId() : -1,
                    task.getId(), STORAGE_URL + issue.getCover(), issue.getServiceCodes());
            document.setOnlineCatalogueStatus(Document.ONLINE_CATALOGUE_STATUS_PENDING);
            // The id returned by addDocument becomes the document's own id.
            document.setId(mDbHelper.addDocument(document));
        } else {
            // The listener looks documents up by downloader id, so an existing document must be
            // pointed at the new task or its callbacks would find nothing.
            document.setOnlineCatalogueDownloaderId(task.getId());
            document.setOnlineCatalogueStatus(Document.ONLINE_CATALOGUE_STATUS_PENDING);
            mDbHelper.updateDocument(document);
        }
        // Reset before starting so the bar does not show progress left over from an earlier
        // attempt.
        holder.progress.setProgress(0);
        holder.progress.setVisibility(View.VISIBLE);
        // Started only after the document is saved, so the first callback can already find it by
        // task id.
        task.start();
    }

    /**
     * Two dialogs: one when the issue's subscription is known to be off, one when it has not been
     * checked yet. Both offer to subscribe.
     */
    private void showSubscribeDialog(boolean notChecked, IAmSubscribed onSubscribed) {
        // The two branches differ only in their message and listener classes. Cancel only closes
        // the dialog, and subscribe passes onSubscribed to SubscriptionHelper.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        if (notChecked) {
            builder.setMessage(R.string.online_catalogue__issues_list__subscription_unknown)
                    .setNegativeButton(R.string.online_catalogue__issues_list__cancel, new EmptyDialogClickListener2(this))
                    .setPositiveButton(R.string.online_catalogue__issues_list__subscribe, new SubscribeDialogClickListener2(this, onSubscribed));
        } else {
            builder.setMessage(R.string.online_catalogue__issues_list__subscription_needed)
                    .setNegativeButton(R.string.online_catalogue__issues_list__cancel, new EmptyDialogClickListener(this))
                    .setPositiveButton(R.string.online_catalogue__issues_list__subscribe, new SubscribeDialogClickListener(this, onSubscribed));
        }
        builder.show();
    }

    /**
     * Moves the row's progress bar and, once the file is in, completes the document in the
     * library and tells the listener.
     */
    class IssueDownloadListener extends FileDownloadListener {
        /**
         * The row whose bar the callbacks below move and hide.
         */
        private final ViewHolder holder;

        IssueDownloadListener(ViewHolder holder) {
            this.holder = holder;
        }

        /**
         * Nothing to record: requestIssue has already set the document to pending.
         */
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void started(BaseDownloadTask task) {
            setStatus(task, Document.ONLINE_CATALOGUE_STATUS_STARTED);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Totals of zero or less are skipped, since they would divide by zero or give a
            // negative percentage. Example: 500 of 2000 bytes gives 25.
            if (totalBytes > 0) {
                holder.progress.setProgress(100 * soFarBytes / totalBytes);
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // The bar is hidden even when no document is found below.
            holder.progress.setVisibility(View.GONE);
            Document document = mDbHelper.getDocumentByDownloaderId(task.getId());
            // With no document for this task there is nothing to record, and neither the event nor
            // the listener fires.
            if (document == null) {
                return;
            }
            File file = new File(task.getTargetFilePath());
            document.setFile(file);
            document.setFilename(file.getName());
            document.setFilepath(file.getPath());
            document.setUri(Uri.fromFile(file));
            // The extension is always set to "pdf", whatever the downloaded file's name ends with.
            document.setExtension("pdf");
            document.setOnlineCatalogueStatus(Document.ONLINE_CATALOGUE_STATUS_COMPLETED);
            mDbHelper.updateDocument(document);
            // Posted after the update, so the stored document is already completed when the event
            // goes out.
            EventBus.getDefault().post(new DocumentAddedEvent(document));
            if (mOnIssueClickListener != null) {
                mOnIssueClickListener.onIssueDownloaded(document);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // A pause puts the document back to not started, the same status an error gives.
            setStatus(task, Document.ONLINE_CATALOGUE_STATUS_NOT_STARTED);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            holder.progress.setVisibility(View.GONE);
            setStatus(task, Document.ONLINE_CATALOGUE_STATUS_NOT_STARTED);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }

        /**
         * Used by started, paused and error: it finds the document by the task's id and saves the
         * new status, or does nothing if none matches.
         */
        private void setStatus(BaseDownloadTask task, int status) {
            Document document = mDbHelper.getDocumentByDownloaderId(task.getId());
            if (document != null) {
                document.setOnlineCatalogueStatus(status);
                mDbHelper.updateDocument(document);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final ImageView menu;
        final ProgressBar progress;

        ViewHolder(View v) {
            super(v);
            cover = v.findViewById(R.id.iv_issue_cover);
            title = v.findViewById(R.id.tv_issue_title);
            menu = v.findViewById(R.id.iv_issue_menu);
            progress = v.findViewById(R.id.pb_issue_download);
        }
    }

    /**
     * Host callbacks: the document of a finished download, and a snackbar message with its
     * Snackbar duration.
     */
    public interface OnIssueClickListener {
        void onIssueDownloaded(Document document);

        void onSnackbarCalled(@StringRes int resId, int duration);
    }

/**
 * Popup menu handler for one issue row. A non-null document is treated as already in the library.
 */
class IssueMenuCallback implements MenuBuilder.Callback {
    /**
     * Package-private so AddToLibraryCallback can read the issue, row and listener from here.
     */
    final Issue issue;
    private final IssueApi issueApi;
    final OnlineCatalogueIssuesAdapter.ViewHolder holder;
    final OnlineCatalogueIssuesAdapter adapter;
    /**
     * Taken when the menu opened. Null chooses the server call, and anything else chooses the
     * "already in library" snackbar.
     */
    final Document document;
    final FileDownloadListener fileDownloadListener;

    IssueMenuCallback(OnlineCatalogueIssuesAdapter adapter, Document document, IssueApi issueApi, Issue issue, OnlineCatalogueIssuesAdapter.ViewHolder holder, FileDownloadListener fileDownloadListener) {
      this.adapter = adapter;
      this.document = document;
      this.issueApi = issueApi;
      this.issue = issue;
      this.holder = holder;
      this.fileDownloadListener = fileDownloadListener;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
      switch (menuItem.getItemId()) {
        case R.id.issue_add_to_library: {
          // While a document exists, "add" only shows the snackbar, whatever that document's
          // status is.
          if (document == null) {
            // The server call comes first; the download starts only once a reply arrives.
            issueApi.getIssueById(issue.getId()).enqueue(new AddToLibraryCallback(this));
          } else {
            if (adapter.mOnIssueClickListener != null) {
              adapter.mOnIssueClickListener.onSnackbarCalled(R.string.online_catalogue__issues_list__file_already_in_library, Snackbar.LENGTH_SHORT);
            }
          }
          return true;
        }
        case R.id.issue_download: {
          // The download is skipped only when the local document has been downloaded completely.
          if (document == null || document.getOnlineCatalogueStatus() != Document.ONLINE_CATALOGUE_STATUS_COMPLETED) {
            // requestIssue still checks the subscription, so this can end in a subscribe dialog
            // rather than a download.
            adapter.requestIssue(issue, holder, fileDownloadListener);
          }
          return true;
        }
      }
      // False leaves unhandled items to the menu's default handling.
      return false;
    }

    /**
     * Menu mode changes need no handling.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {}
  }

/**
 * Handles the reply to the issue request made by "add to library", reaching the adapter, issue and
 * row through the menu callback.
 */
class AddToLibraryCallback implements Callback<InlineResponse2007> {
    private final IssueMenuCallback menuCallback;

    AddToLibraryCallback(IssueMenuCallback menuCallback) {
      this.menuCallback = menuCallback;
    }

    /**
     * Any HTTP reply, success or not, starts the issue request and, if a listener is set, shows
     * the added-to-library snackbar.
     */
    @Override
    public void onResponse(Call<InlineResponse2007> call, Response<InlineResponse2007> response) {
      // The reply body is not read: requestIssue works from the Issue the row already holds.
      menuCallback.adapter.requestIssue(menuCallback.issue, menuCallback.holder, menuCallback.fileDownloadListener);
      if (menuCallback.adapter.mOnIssueClickListener != null) {
        menuCallback.adapter.mOnIssueClickListener.onSnackbarCalled(R.string.online_catalogue__issues_list__file_added_to_library, Snackbar.LENGTH_LONG);
      }
    }

    @Override
    public void onFailure(Call<InlineResponse2007> call, Throwable t) {
      // On a failed call only the error snackbar appears, and nothing is saved or downloaded.
      if (menuCallback.adapter.mOnIssueClickListener != null) {
        menuCallback.adapter.mOnIssueClickListener.onSnackbarCalled(R.string.online_catalogue__error, Snackbar.LENGTH_LONG);
      }
    }
  }

/**
 * Dialog button that does nothing beyond the dialog's own dismissal.
 */
class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final OnlineCatalogueIssuesAdapter adapter;

    EmptyDialogClickListener(OnlineCatalogueIssuesAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {}
  }

/**
 * Dialog button that starts a subscription through SubscriptionHelper, using the adapter's
 * activity and the given IAmSubscribed.
 */
class SubscribeDialogClickListener implements DialogInterface.OnClickListener {
    final IAmSubscribed subscribed;
    final OnlineCatalogueIssuesAdapter adapter;

    SubscribeDialogClickListener(OnlineCatalogueIssuesAdapter adapter, IAmSubscribed i) {
      this.adapter = adapter;
      subscribed = i;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      // A new helper for each tap. The IAmSubscribed passed to the dialog is what calls
      // requestIssue again.
      new SubscriptionHelper().subscribe(adapter.mActivity, subscribed);
    }
  }

/**
 * Dialog button that does nothing beyond the dialog's own dismissal.
 */
class EmptyDialogClickListener2 implements DialogInterface.OnClickListener {
      final OnlineCatalogueIssuesAdapter adapter;

      EmptyDialogClickListener2(OnlineCatalogueIssuesAdapter adapter) {
        this.adapter = adapter;
      }

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {}
    }

/**
 * Dialog button that starts a subscription through SubscriptionHelper, using the adapter's
 * activity and the given IAmSubscribed.
 */
class SubscribeDialogClickListener2 implements DialogInterface.OnClickListener{
      final IAmSubscribed subscribed;
      final OnlineCatalogueIssuesAdapter adapter;
      SubscribeDialogClickListener2(OnlineCatalogueIssuesAdapter adapter, IAmSubscribed i) {
        this.adapter = adapter;
        subscribed = i;
      }

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // Same as the other subscribe button: a new helper, with the IAmSubscribed that calls
        // requestIssue again.
        new SubscriptionHelper().subscribe(adapter.mActivity, subscribed);
      }
    }
}
