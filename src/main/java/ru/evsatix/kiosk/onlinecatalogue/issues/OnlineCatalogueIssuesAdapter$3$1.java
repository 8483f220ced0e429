package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.support.design.widget.Snackbar;

import io.swagger.client.model.InlineResponse2007;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.evsatix.kiosk.R;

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
      menuCallback.adapter.requestIssue(menuCallback.issue, menuCallback.holder, menuCallback.fileDownloadListener);
      if (menuCallback.adapter.mOnIssueClickListener != null) {
        menuCallback.adapter.mOnIssueClickListener.onSnackbarCalled(R.string.online_catalogue__issues_list__file_added_to_library, Snackbar.LENGTH_LONG);
      }
    }

    @Override
    public void onFailure(Call<InlineResponse2007> call, Throwable t) {

    }
  }
