/*
 * Wraps the remote issues source with an in-memory cache that maps each magazine id to that
 * magazine's issues. When an entry for the requested id exists and the cache is not dirty,
 * getIssues answers from the cache. Otherwise it fetches remotely, rebuilds the cache from the
 * response in refreshCache and forwards the same list. cacheReady applies the same test as the
 * cache-hit branch.
 */
package ru.evsatix.kiosk.onlinecatalogue.issues;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

import io.swagger.client.model.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete implementation to load issues from the data sources into a cache.
 */
public class IssuesRepository implements IssuesDataSource {

  private static IssuesRepository sInstance;
  private final IssuesDataSource mIssuesRemoteDataSource;
  private Map<Integer, List<Issue>> mCachedIssues;
  private boolean mCacheIsDirty = false;

  private IssuesRepository() {
    mIssuesRemoteDataSource = IssuesRemoteDataSource.getInstance();
  }


  public static IssuesRepository getInstance() {
    if (sInstance == null) {
      sInstance = new IssuesRepository();
    }
    return sInstance;
  }

  public static void destroyInstance() {
    sInstance = null;
  }

  @Override
  public boolean cacheReady(int magazineId) {
    return mCachedIssues != null && !mCacheIsDirty && mCachedIssues.containsKey(magazineId);
  }

  @Override
  public void getIssues(int magazineId, @NonNull final LoadIssuesCallback cb) {
    Preconditions.checkNotNull(cb);

    if (mCachedIssues != null && !mCacheIsDirty && mCachedIssues.containsKey(magazineId)) {
      Collection<Issue> issues = mCachedIssues.get(magazineId);
      // A copy is returned, so changes the caller makes do not reach the cached list.
      cb.onIssuesLoaded(new ArrayList<>(issues));
    } else {
      mIssuesRemoteDataSource.getIssues(magazineId, new LoadIssuesCallback() {
        @Override
        public void onIssuesLoaded(List<Issue> issues) {
          refreshCache(issues);
          cb.onIssuesLoaded(issues);
        }

        @Override
        public void onError() {
          cb.onError();
        }
      });
    }
  }

  private void refreshCache(List<Issue> issues) {
    if (mCachedIssues == null) {
      mCachedIssues = new LinkedHashMap<>();
    }
    // Clearing first means only magazines present in the latest response stay cached. For example,
    // after loading magazine 7 and then 9, a request for 7 goes back to the server.
    mCachedIssues.clear();
    for (Issue issue : issues) {
      // Issues are grouped by their own magazine id, not by the requested one. If a response for
      // id 7 is empty or holds only other ids, no key 7 is created, and the next request for 7
      // fetches again.
      if (mCachedIssues.containsKey(issue.getMagazineId())) {
        mCachedIssues.get(issue.getMagazineId()).add(issue);
      } else {
        List<Issue> magazineIssues = new ArrayList<>();
        magazineIssues.add(issue);
        mCachedIssues.put(issue.getMagazineId(), magazineIssues);
      }

    }
    mCacheIsDirty = false;
  }
}
