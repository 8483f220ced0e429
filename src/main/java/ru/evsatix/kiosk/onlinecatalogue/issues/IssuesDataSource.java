/*
 * Defines how one magazine's issues are loaded asynchronously, plus a per-magazine check of
 * whether they are already held in memory.
 */
package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.support.annotation.NonNull;

import io.swagger.client.model.Issue;

import java.util.List;

/**
 * Main entry point for accessing issues data.
 */
public interface IssuesDataSource {
  interface LoadIssuesCallback {
    void onIssuesLoaded(List<Issue> issues);

    void onError();
  }


  void getIssues(int magazineId, @NonNull LoadIssuesCallback callback);

  boolean cacheReady(int magazineId);
}
