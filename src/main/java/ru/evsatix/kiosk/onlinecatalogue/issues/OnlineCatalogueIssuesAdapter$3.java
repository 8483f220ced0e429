package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.support.design.widget.Snackbar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import com.liulishuo.filedownloader.FileDownloadListener;

import io.swagger.client.api.IssueApi;
import io.swagger.client.model.Issue;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;

/**
 * Popup menu handler for one issue row. A non-null document is treated as already in the library.
 */
class IssueMenuCallback implements MenuBuilder.Callback {
    final Issue issue;
    private final IssueApi issueApi;
    final OnlineCatalogueIssuesAdapter.ViewHolder holder;
    final OnlineCatalogueIssuesAdapter adapter;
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
          // The download is skipped only when the local document has status 400.
          if (document == null || document.getOnlineCatalogueStatus() != 400) {
            adapter.requestIssue(issue, holder, fileDownloadListener);
          }
          return true;
        }
      }
      // False leaves unhandled items to the menu's default handling.
      return false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {}
  }
