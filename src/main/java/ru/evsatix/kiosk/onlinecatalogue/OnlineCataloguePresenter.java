/*
 * Drives the online catalogue screen through its levels: a top catalogue of categories, a
 * categories list, the magazines of one category and the issues of one magazine, plus a debounced
 * magazine search. Each show method checks its repository cache. When data must be fetched, it
 * first switches the view to LOADING and fetches only after that animation ends; otherwise it
 * fetches at once. Results go to the view, which is then switched to the matching state, while
 * failures record the screen through setState and show ERROR over it. Navigation history lives in
 * mState, the last real screen, and in a stack of earlier screens: onBackPressed pops from the
 * stack and reloads, and retry reloads mState. Each search is tagged with a fresh UUID, and only
 * callbacks carrying the latest one reach the view.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.os.CountDownTimer;
import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

import io.swagger.client.model.CategoryItem;
import io.swagger.client.model.Issue;
import io.swagger.client.model.Magazine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.onlinecatalogue.categories.CategoriesDataSource;
import ru.evsatix.kiosk.onlinecatalogue.categories.CategoriesRepository;
import ru.evsatix.kiosk.onlinecatalogue.issues.IssuesDataSource;
import ru.evsatix.kiosk.onlinecatalogue.issues.IssuesRepository;
import ru.evsatix.kiosk.onlinecatalogue.magazines.MagazinesDataSource;
import ru.evsatix.kiosk.onlinecatalogue.magazines.MagazinesRepository;
import ru.evsatix.kiosk.onlinecatalogue.search.SearchDataSource;
import ru.evsatix.kiosk.onlinecatalogue.search.SearchRepository;

public class OnlineCataloguePresenter implements OnlineCatalogueContract.Presenter {
    private static final boolean COMPACT_FLOW = true;
    private final CategoriesRepository mCategoriesRepository;

    private final MagazinesRepository mMagazinesRepository;
    private final IssuesRepository mIssuesRepository;
    private final OnlineCatalogueContract.View mOnlineCatalogueView;
    private final SearchRepository mSearchRepository;
    /**
     * Debounce timer created in the constructor; timerStartOrReset restarts it and timerCancel
     * stops it.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Token of the newest search. loadSearch and timerCancel both replace it, so callbacks holding
     * an older UUID are dropped.
     */
    private UUID mLastSearch;
    private boolean mFirstLoad = true;

    /**
     * Screens to return to on back, most recent on top; setState pushes onto it and onBackPressed
     * pops from it. LOADING and ERROR are never pushed.
     */
    private Stack<OnlineCatalogueState> mStatesStack;
    /**
     * Last non-transient screen, which is what retry reloads and getState returns. It is null
     * until setState first receives a state other than LOADING or ERROR.
     */
    private OnlineCatalogueState mState;
    /**
     * Every state passed to setState, including LOADING and ERROR; showMagazines reads it.
     */
    private OnlineCatalogueState mRealState;
    /**
     * Magazine of the last loadIssues call, reused when retry or back reloads the ISSUES screen.
     */
    private Magazine mSelectedMagazine;
    /**
     * Category of the last loadMagazines call, reused when retry or back reloads the MAGAZINES
     * screen.
     */
    private CategoryItem mSelectedCategory;
    /**
     * Last non-blank query sent to the repository. showSearch restores it into the view, and a
     * reload of CATALOGUE clears it.
     */
    private String mSelectedQuery;

    public OnlineCataloguePresenter(@NonNull CategoriesRepository categoriesRepository,
                                    @NonNull MagazinesRepository magazinesRepository,
                                    @NonNull IssuesRepository issuesRepository,
                                    @NonNull OnlineCatalogueContract.View onlineCatalogueView) {
        mCategoriesRepository = Preconditions.checkNotNull(categoriesRepository);
        mMagazinesRepository = Preconditions.checkNotNull(magazinesRepository);
        mIssuesRepository = Preconditions.checkNotNull(issuesRepository);
        mOnlineCatalogueView = Preconditions.checkNotNull(onlineCatalogueView);
        // The search repository is not injected but taken from its singleton, the same one that
        // retry and onBackPressed destroy.
        mSearchRepository = SearchRepository.getInstance();

        mStatesStack = new Stack<>();
        // The view is wired to this presenter before the timer exists, so the view must not start
        // the timer from inside setPresenter.
        mOnlineCatalogueView.setPresenter(this);

        // One-second countdown with 100 ms ticks that are ignored. Only onFinish matters, so
        // restarting the timer on every call delays the search until a full second passes with no
        // restart.
        mCountDownTimer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Reads the query from the view at fire time, not from when the timer started.
                search(false);
            }
        };
    }

    @Override
    public void start() {

    }

    @Override
    public void showSearch(boolean addToBackStack) {
        // Opens the search screen and refills the last query, but does not run a search; results
        // appear only after the timer or search runs.
        mOnlineCatalogueView.showSearch();
        if (mSelectedQuery != null && !mSelectedQuery.isEmpty()) {
            mOnlineCatalogueView.setQuery(mSelectedQuery);
        }
        mOnlineCatalogueView.setState(OnlineCatalogueState.SEARCH, addToBackStack, new AnimationCallback() {
            @Override
            public void onAnimationMid() {
                // The title changes at the animation midpoint, so it swaps while the screens are
                // crossing.
                mOnlineCatalogueView.setTitle(R.string.online_catalogue__search__title);
            }

            @Override
            public void onAnimationEnd() {

            }
        });
    }

    @Override
    public void timerStartOrReset() {
        if (mCountDownTimer != null) {
            // cancel followed by start makes each call push the deadline a full second out. Calls
            // 300 ms apart never fire, and the search runs one second after the last call.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
            // The spinner is shown at once, before the search itself starts; loadSearch shows it
            // again when it runs.
            mOnlineCatalogueView.showSearchLoading();
        }
    }

    @Override
    public void timerCancel() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // A new token makes any search still in flight fail the uuid check in its callbacks, so
        // its late result cannot replace what the user now sees.
        mLastSearch = UUID.randomUUID();
        mOnlineCatalogueView.hideSearchLoading();
    }

    @Override
    public void search(boolean forceUpdate) {
        // Always requests the loading indicator; forceUpdate is only passed along.
        loadSearch(true, forceUpdate);
    }

    public void loadSearch(boolean showLoadingUI, boolean forceUpdate) {
        String query = mOnlineCatalogueView.getSearchQuery();
        // The token is replaced before the blank-query check, so even a blank query supersedes a
        // pending search and its results are discarded.
        mLastSearch = UUID.randomUUID();
        // Shared by both callbacks, so onError shows this list while it is still empty.
        final List<Magazine> resultMagazines = new ArrayList<>();

        // A null, empty or whitespace-only query returns here without touching the view or
        // mSelectedQuery.
        if (query == null || query.trim().isEmpty()) {
            return;
        }

        mSelectedQuery = query;

        if (showLoadingUI) {
            mOnlineCatalogueView.showSearchLoading();
        }

        // The repository hands the same UUID back in its callbacks; that is what lets stale
        // responses be recognised.
        mSearchRepository.getSearch(mLastSearch, query, new SearchDataSource.LoadSearchCallback() {
            @Override
            public void onSearchLoaded(UUID uuid, List<Magazine> search) {
                // Ignore results of a search that has since been superseded
                if (uuid != mLastSearch) {
                    return;
                }

                // A null result is shown as an empty list.
                if (search != null) {
                    for (Magazine magazine : search) {
                        resultMagazines.add(magazine);
                    }
                }

                mOnlineCatalogueView.showSearchResult(resultMagazines);
            }

            @Override
            public void onError(UUID uuid) {
                // A failure of a superseded or cancelled search is ignored, as its results are.
                if (uuid != mLastSearch) {
                    return;
                }

                // A failed search shows an empty result list rather than the ERROR state.
                mOnlineCatalogueView.showSearchResult(resultMagazines);
            }
        });
    }

    @Override
    public void setState(OnlineCatalogueState onlineCatalogueState, boolean addToBackStack) {
        if (onlineCatalogueState != OnlineCatalogueState.LOADING && onlineCatalogueState != OnlineCatalogueState.ERROR) {
            if (addToBackStack && mState != null && mState != OnlineCatalogueState.LOADING && mState != OnlineCatalogueState.ERROR) {
                mStatesStack.push(mState);
            }
            mState = onlineCatalogueState;
        }

        mRealState = onlineCatalogueState;
    }

    @Override
    public OnlineCatalogueState getState() {
        // May be null before any real screen has been set.
        return mState;
    }

    @Override
    public void retry() {
        // Reloads the screen in mState without pushing it again. Each case drops the cached
        // repositories at and below that level first, so the reload fetches fresh data.
        switch (mState) {
            case CATALOGUE:
                SearchRepository.destroyInstance();
                mSelectedQuery = null;
                CategoriesRepository.destroyInstance();
                MagazinesRepository.destroyInstance();
                IssuesRepository.destroyInstance();
                showCatalogue(false);

                break;
            case CATEGORIES:
                MagazinesRepository.destroyInstance();
                IssuesRepository.destroyInstance();
                showCategories(false);

                break;
            case MAGAZINES:
                // Reloads the category most recently opened, as stored by loadMagazines. The
                // issues cache is dropped after the call has been issued.
                showMagazines(mSelectedCategory, false);
                IssuesRepository.destroyInstance();

                break;
            case ISSUES:
                // Nothing is dropped here; the same magazine is asked again, and showIssues forces
                // a fetch only if its cache for that id is not ready.
                showIssues(mSelectedMagazine, false);

                break;
            case SEARCH:
                IssuesRepository.destroyInstance();
                // Reopens the search screen with the last query but does not repeat the search.
                showSearch(false);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Stack.pop throws EmptyStackException when there is no earlier screen.
            OnlineCatalogueState newState = mStatesStack.pop();
            switch (newState) {
                case CATALOGUE:
                    SearchRepository.destroyInstance();
                    mSelectedQuery = null;
                    CategoriesRepository.destroyInstance();
                    MagazinesRepository.destroyInstance();
                    IssuesRepository.destroyInstance();
                    showCatalogue(false);

                    break;
                case CATEGORIES:
                    MagazinesRepository.destroyInstance();
                    IssuesRepository.destroyInstance();
                    showCategories(false);

                    break;
                case MAGAZINES:
                    showMagazines(mSelectedCategory, false);
                    IssuesRepository.destroyInstance();

                    break;
                case ISSUES:
                    showIssues(mSelectedMagazine, false);

                    break;
                case SEARCH:
                    IssuesRepository.destroyInstance();
                    showSearch(false);

                    break;
            }
        } catch (EmptyStackException e) {
            // Leaving the catalogue entirely releases all four repository singletons before the
            // view finishes.
            SearchRepository.destroyInstance();
            CategoriesRepository.destroyInstance();
            MagazinesRepository.destroyInstance();
            IssuesRepository.destroyInstance();
            mOnlineCatalogueView.finish();
        }
    }

    @Override
    public void showCatalogue(boolean addToBackStack) {
        // A categories cache that is not ready routes the load through the LOADING transition.
        boolean forceUpdate = !mCategoriesRepository.cacheReady();
        loadCatalogue(true, forceUpdate, addToBackStack);
    }

    private void loadCatalogue(boolean showLoadingUI, final boolean forceUpdate, final boolean addToBackStack) {
        // In the forced path, the view goes to LOADING without history and the request starts only
        // in onAnimationEnd, after the loading animation completes. The other branch fetches at
        // once with no transition.
        if (forceUpdate) {
            mOnlineCatalogueView.setState(OnlineCatalogueState.LOADING, false, new AnimationCallback() {
                @Override
                public void onAnimationMid() {

                }

                @Override
                public void onAnimationEnd() {
                    mCategoriesRepository.getCategories(new CategoriesDataSource.LoadCategoriesCallback() {
                        @Override
                        public void onCategoriesLoaded(List<CategoryItem> categories) {
                            List<CategoryItem> filteredArray = new ArrayList<>();
                            // Keeps categories whose level is not BigDecimal.ZERO and that have at
                            // least one magazine. equals also compares scale, so only a level of
                            // exactly 0 at scale 0 is removed.
                            for (CategoryItem item : categories) {
                                if (!item.getLevel().equals(BigDecimal.ZERO)
                                        && item.getMagazineCount().intValue() > 0) {
                                    filteredArray.add(item);
                                }
                            }

                            // With one visible category, the catalogue is skipped. For example,
                            // items with level 0 (5 magazines), level 1 (5) and level 1 (0) filter
                            // down to one, so showCategories runs. It applies the same filter and
                            // opens that category's magazines, so the user lands straight on the
                            // magazine list. An empty filtered list shows an empty catalogue.
                            if (filteredArray.size() == 1) {
                                showCategories(true);
                            } else {
                                mOnlineCatalogueView.showCategories(filteredArray);
                                mOnlineCatalogueView.setState(OnlineCatalogueState.CATALOGUE, addToBackStack, new AnimationCallback() {
                                    @Override
                                    public void onAnimationMid() {
                                        mOnlineCatalogueView.setTitle(R.string.online_catalogue__catalogue__title);
                                    }

                                    @Override
                                    public void onAnimationEnd() {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onError() {
                            // The failed screen becomes mState, pushing the one before as on
                            // success, so retry reloads it. ERROR is then shown over it.
                            setState(OnlineCatalogueState.CATALOGUE, addToBackStack);
                            mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                                @Override
                                public void onAnimationMid() {
                                    mOnlineCatalogueView.setTitle(R.string.online_catalogue__catalogue__title);
                                }

                                @Override
                                public void onAnimationEnd() {

                                }
                            });
                        }
                    });
                }
            });
        } else {
            // The cache is ready, so the screen changes straight to CATALOGUE with no LOADING
            // step.
            mCategoriesRepository.getCategories(new CategoriesDataSource.LoadCategoriesCallback() {
                @Override
                public void onCategoriesLoaded(List<CategoryItem> categories) {
                    List<CategoryItem> filteredArray = new ArrayList<>();
                    for (CategoryItem item : categories) {
                        if (!item.getLevel().equals(BigDecimal.ZERO)
                                && item.getMagazineCount().intValue() > 0) {
                            filteredArray.add(item);
                        }
                    }

                    if (filteredArray.size() == 1) {
                        showCategories(true);
                    } else {
                        mOnlineCatalogueView.showCategories(filteredArray);
                        mOnlineCatalogueView.setState(OnlineCatalogueState.CATALOGUE, addToBackStack, new AnimationCallback() {
                            @Override
                            public void onAnimationMid() {
                                mOnlineCatalogueView.setTitle(R.string.online_catalogue__catalogue__title);
                            }

                            @Override
                            public void onAnimationEnd() {

                            }
                        });
                    }
                }

                @Override
                public void onError() {
                    setState(OnlineCatalogueState.CATALOGUE, addToBackStack);
                    mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                        @Override
                        public void onAnimationMid() {
                            mOnlineCatalogueView.setTitle(R.string.online_catalogue__catalogue__title);
                        }

                        @Override
                        public void onAnimationEnd() {

                        }
                    });
                }
            });
        }
    }

    @Override
    public void showCategories(boolean addToBackStack) {
        boolean forceUpdate = !mCategoriesRepository.cacheReady();
        loadCategories(true, forceUpdate, addToBackStack);
    }

    private void loadCategories(boolean showLoadingUI, final boolean forceUpdate, final boolean addToBackStack) {
        if (forceUpdate) {
            mOnlineCatalogueView.setState(OnlineCatalogueState.LOADING, false, new AnimationCallback() {
                @Override
                public void onAnimationMid() {

                }

                @Override
                public void onAnimationEnd() {
                    mCategoriesRepository.getCategories(new CategoriesDataSource.LoadCategoriesCallback() {
                        @Override
                        public void onCategoriesLoaded(List<CategoryItem> categories) {
                            List<CategoryItem> filteredArray = new ArrayList<>();
                            for (CategoryItem item : categories) {
                                if (!item.getLevel().equals(BigDecimal.ZERO)
                                        && item.getMagazineCount().intValue() > 0) {
                                    filteredArray.add(item);
                                }
                            }

                            if (filteredArray.size() == 1) {
                                // A single visible category opens its magazines directly, pushing
                                // the current screen first.
                                showMagazines(filteredArray.get(0), true);
                            } else {
                                mOnlineCatalogueView.showCategories(filteredArray);
                                mOnlineCatalogueView.setState(OnlineCatalogueState.CATEGORIES, addToBackStack, new AnimationCallback() {
                                    @Override
                                    public void onAnimationMid() {
                                        mOnlineCatalogueView.setTitle(R.string.online_catalogue__categories__title);
                                    }

                                    @Override
                                    public void onAnimationEnd() {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onError() {
                            // Failed screen recorded as on success so retry reloads the
                            // categories and back returns to the screen before.
                            setState(OnlineCatalogueState.CATEGORIES, addToBackStack);
                            mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                                @Override
                                public void onAnimationMid() {
                                    mOnlineCatalogueView.setTitle(R.string.online_catalogue__categories__title);
                                }

                                @Override
                                public void onAnimationEnd() {

                                }
                            });
                        }
                    });
                }
            });
        } else {
            // The cache is ready, so categories arrive without a LOADING transition.
            mCategoriesRepository.getCategories(new CategoriesDataSource.LoadCategoriesCallback() {
                @Override
                public void onCategoriesLoaded(List<CategoryItem> categories) {
                    List<CategoryItem> filteredArray = new ArrayList<>();
                    for (CategoryItem item : categories) {
                        if (!item.getLevel().equals(BigDecimal.ZERO)
                                && item.getMagazineCount().intValue() > 0) {
                            filteredArray.add(item);
                        }
                    }

                    if (filteredArray.size() == 1) {
                        showMagazines(filteredArray.get(0), true);
                    } else {
                        mOnlineCatalogueView.showCategories(filteredArray);
                        mOnlineCatalogueView.setState(OnlineCatalogueState.CATEGORIES, addToBackStack, new AnimationCallback() {
                            @Override
                            public void onAnimationMid() {
                                mOnlineCatalogueView.setTitle(R.string.online_catalogue__categories__title);
                            }

                            @Override
                            public void onAnimationEnd() {

                            }
                        });
                    }
                }

                @Override
                public void onError() {
                    setState(OnlineCatalogueState.CATEGORIES, addToBackStack);
                    mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                        @Override
                        public void onAnimationMid() {
                            mOnlineCatalogueView.setTitle(R.string.online_catalogue__categories__title);
                        }

                        @Override
                        public void onAnimationEnd() {

                        }
                    });
                }
            });
        }
    }

    @Override
    public void showMagazines(CategoryItem magazineItem, boolean addToBackStack) {
        // A fetch is forced only when this category's magazines are not cached and the last
        // recorded state is not LOADING. When a LOADING is already current, no second LOADING
        // transition is started and the request runs directly.
        boolean forceUpdate = !mMagazinesRepository.cacheReady(magazineItem.getId()) && mRealState != OnlineCatalogueState.LOADING;
        boolean showLoadingUI = false;
        loadMagazines(magazineItem, showLoadingUI, forceUpdate, addToBackStack);
    }

    private void loadMagazines(final CategoryItem categoryItem, boolean showLoadingUI, final boolean forceUpdate, final boolean addToBackStack) {
        // Stored before the request, so retry after a failure reloads this category.
        mSelectedCategory = categoryItem;
        if (forceUpdate) {
            mOnlineCatalogueView.setState(OnlineCatalogueState.LOADING, false, new AnimationCallback() {
                @Override
                public void onAnimationMid() {

                }

                @Override
                public void onAnimationEnd() {
                    // The request waits for the loading animation to end, as in the other loaders.
                    mMagazinesRepository.getMagazines(categoryItem.getId(), new MagazinesDataSource.LoadMagazinesCallback() {
                        @Override
                        public void onMagazinesLoaded(List<Magazine> magazines) {
                            mOnlineCatalogueView.showMagazines(magazines);
                            mOnlineCatalogueView.setState(OnlineCatalogueState.MAGAZINES, addToBackStack, new AnimationCallback() {
                                @Override
                                public void onAnimationMid() {
                                    // The category title, not a resource string, becomes the
                                    // screen title.
                                    mOnlineCatalogueView.setTitle(categoryItem.getTitle());
                                }

                                @Override
                                public void onAnimationEnd() {

                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // Failed screen recorded as on success so retry reloads this
                            // category and back returns to the screen before.
                            setState(OnlineCatalogueState.MAGAZINES, addToBackStack);
                            mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                                @Override
                                public void onAnimationMid() {
                                    mOnlineCatalogueView.setTitle(categoryItem.getTitle());
                                }

                                @Override
                                public void onAnimationEnd() {

                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Cached or already-loading case: magazines are requested at once with no transition.
            mMagazinesRepository.getMagazines(categoryItem.getId(), new MagazinesDataSource.LoadMagazinesCallback() {
                @Override
                public void onMagazinesLoaded(List<Magazine> magazines) {
                    mOnlineCatalogueView.showMagazines(magazines);
                    mOnlineCatalogueView.setState(OnlineCatalogueState.MAGAZINES, addToBackStack, new AnimationCallback() {
                        @Override
                        public void onAnimationMid() {
                            mOnlineCatalogueView.setTitle(categoryItem.getTitle());
                        }

                        @Override
                        public void onAnimationEnd() {

                        }
                    });
                }

                @Override
                public void onError() {
                    setState(OnlineCatalogueState.MAGAZINES, addToBackStack);
                    mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                        @Override
                        public void onAnimationMid() {
                            mOnlineCatalogueView.setTitle(categoryItem.getTitle());
                        }

                        @Override
                        public void onAnimationEnd() {

                        }
                    });
                }
            });
        }
    }

    @Override
    public void showIssues(Magazine magazine, boolean addToBackStack) {
        // Forces the LOADING transition when this magazine's issues are not cached.
        boolean forceUpdate = !mIssuesRepository.cacheReady(magazine.getId());
        boolean showLoadingUI = true;
        loadIssues(magazine, showLoadingUI, forceUpdate, addToBackStack);
    }

    private void loadIssues(final Magazine magazine, boolean showLoadingUI, final boolean forceUpdate, final boolean addToBackStack) {
        // Stored before the request, so retry after a failure and later back navigation reload
        // this magazine.
        mSelectedMagazine = magazine;
        if (forceUpdate) {
            mOnlineCatalogueView.setState(OnlineCatalogueState.LOADING, false, new AnimationCallback() {
                @Override
                public void onAnimationMid() {

                }

                @Override
                public void onAnimationEnd() {
                    mIssuesRepository.getIssues(magazine.getId(), new IssuesDataSource.LoadIssuesCallback() {
                        @Override
                        public void onIssuesLoaded(List<Issue> issues) {
                            // The issue list, the magazine and its description are all set before
                            // the state switch, so the ISSUES screen animates in with content in
                            // place.
                            mOnlineCatalogueView.showIssues(magazine, issues);
                            mOnlineCatalogueView.setMagazineDescription(magazine.getDescription());
                            mOnlineCatalogueView.setState(OnlineCatalogueState.ISSUES, addToBackStack, new AnimationCallback() {
                                @Override
                                public void onAnimationMid() {
                                    mOnlineCatalogueView.setTitle(magazine.getTitle());
                                }

                                @Override
                                public void onAnimationEnd() {

                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // Failed screen recorded as on success so retry reloads this
                            // magazine's issues and back returns to the screen before.
                            setState(OnlineCatalogueState.ISSUES, addToBackStack);
                            mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                                @Override
                                public void onAnimationMid() {
                                    mOnlineCatalogueView.setTitle(magazine.getTitle());
                                }

                                @Override
                                public void onAnimationEnd() {

                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Cached case: issues are requested at once with no LOADING transition.
            mIssuesRepository.getIssues(magazine.getId(), new IssuesDataSource.LoadIssuesCallback() {
                @Override
                public void onIssuesLoaded(List<Issue> issues) {
                    mOnlineCatalogueView.showIssues(magazine, issues);
                    mOnlineCatalogueView.setMagazineDescription(magazine.getDescription());
                    mOnlineCatalogueView.setState(OnlineCatalogueState.ISSUES, addToBackStack, new AnimationCallback() {
                        @Override
                        public void onAnimationMid() {
                            mOnlineCatalogueView.setTitle(magazine.getTitle());
                        }

                        @Override
                        public void onAnimationEnd() {

                        }
                    });
                }

                @Override
                public void onError() {
                    setState(OnlineCatalogueState.ISSUES, addToBackStack);
                    mOnlineCatalogueView.setState(OnlineCatalogueState.ERROR, false, new AnimationCallback() {
                        @Override
                        public void onAnimationMid() {
                            mOnlineCatalogueView.setTitle(magazine.getTitle());
                        }

                        @Override
                        public void onAnimationEnd() {

                        }
                    });
                }
            });
        }
    }
}
