/*
 * Shows the online catalogue screen as the view half of a presenter contract. The presenter set
 * through setPresenter decides which screen to show; the fragment fades its containers out, swaps
 * their visibility, reports the new state back to the presenter and fades them in again. Category,
 * magazine, issue and search lists arrive through the show methods. Each builds a fresh adapter
 * whose click callbacks lead back to the presenter for the next level. Typing in the search field
 * drives the presenter's timer, and toolbar and status bar colours animate between a transparent
 * and an opaque header colour as states change. setPresenter must be called before onCreateView,
 * which calls into the presenter straight away.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import io.swagger.client.model.CategoryItem;
import io.swagger.client.model.Issue;
import io.swagger.client.model.Magazine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.SubscriptionHelper;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.fragments.UserProfileDialog;
import ru.evsatix.kiosk.onlinecatalogue.categories.OnlineCatalogueCategoriesAdapter;
import ru.evsatix.kiosk.onlinecatalogue.issues.OnlineCatalogueIssuesAdapter;
import ru.evsatix.kiosk.onlinecatalogue.magazines.OnlineCatalogueMagazinesAdapter;
import ru.evsatix.kiosk.onlinecatalogue.search.OnlineCatalogueSearchAdapter;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.FileHelper;

/**
 * Besides the views bound by ButterKnife in onCreateView, the fields keep the presenter, the last
 * target header colours and the state of the description toggle with its running animator.
 */
public class OnlineCatalogueFragment extends Fragment implements OnlineCatalogueContract.View {

    private static final String TAG = "OnlineCatalogueFragment";
    private static final int TOP_SHADOW_APPEAR_OFFSET = 10;
    /**
     * These view fields stay null until ButterKnife.bind runs in onCreateView, so none of the view
     * methods below may be called before the view exists.
     */
    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinator;
    @BindView(R.id.nsv_root)
    NestedScrollView mNsvRoot;
    @BindView(R.id.shadow_top)
    View mShadowTop;
    @BindView(R.id.iv_back_button)
    ImageView mIvBackButton;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.toolbar)
    LinearLayout mToolbar;
    @BindView(R.id.ll_title_container)
    LinearLayout mLlTitleContainer;
    @BindView(R.id.pb_loading)
    ProgressBar mPbLoading;
    @BindView(R.id.ll_progress_bar_container)
    LinearLayout mLlProgressBarContainer;
    @BindView(R.id.tv_error)
    TextView mTvError;
    @BindView(R.id.btn_retry)
    Button mBtnRetry;
    @BindView(R.id.ll_error_container)
    LinearLayout mLlErrorContainer;
    @BindView(R.id.tv_catalogue_top)
    TextView mTvCatalogueTop;
    @BindView(R.id.rv_catalogue_top_container)
    RecyclerView mRvCatalogueTopContainer;
    @BindView(R.id.ll_catalogue_top_container)
    LinearLayout mLlCatalogueTopContainer;
    @BindView(R.id.tv_catalogue_search)
    TextView mTvCatalogueSearch;
    @BindView(R.id.tv_catalogue_categories)
    TextView mTvCatalogueCategories;
    @BindView(R.id.ll_catalogue_container)
    LinearLayout mLlCatalogueContainer;
    @BindView(R.id.ll_scroll_inner)
    LinearLayout mLlScrollInner;
    @BindView(R.id.ll_content)
    LinearLayout mLlContent;
    @BindView(R.id.status_bar_height)
    LinearLayout mStatusBarHeight;
    private OnlineCatalogueContract.Presenter mOnlineCataloguePresenter;
    /**
     * Target colours of the most recent toolbar and status bar animations; setState starts its
     * next animation from these, and both begin as the transparent header colour.
     */
    private Integer mCurrentColor;
    private Integer mCurrentStatusColor;
    @BindView(R.id.et_search)
    EditText mEtSearch;
    @BindView(R.id.pb_search_loading)
    ProgressBar mPbSearchLoading;
    @BindView(R.id.tv_search_empty_result)
    TextView mTvSearchEmptyResult;
    @BindView(R.id.rv_search_result)
    RecyclerView mRvSearchResult;
    @BindView(R.id.ll_search_container)
    LinearLayout mLlSearchContainer;
    @BindView(R.id.tv_magazine_description)
    TextView mTvMagazineDescription;
    /**
     * Flipped as soon as a collapse or expand animation starts, not when it finishes, so a quick
     * second tap reverses direction.
     */
    private boolean mMagazineDescriptionExpanded = false;
    @BindView(R.id.tv_empty_list)
    TextView mTvEmptyList;
    @BindView(R.id.rv_categories)
    RecyclerView mRvCategories;
    @BindView(R.id.ll_categories_container)
    LinearLayout mLlCategoriesContainer;
    @BindView(R.id.rv_magazines)
    RecyclerView mRvMagazines;
    @BindView(R.id.ll_magazines_container)
    LinearLayout mLlMagazinesContainer;
    @BindView(R.id.rv_issues)
    RecyclerView mRvIssues;
    @BindView(R.id.ll_issues_container)
    LinearLayout mLlIssuesContainer;
    /**
     * The running maxLines animation, kept so that a new toggle can cancel it before starting its
     * own.
     */
    private ObjectAnimator mMagazineDescriptionAnimator;
    private AlertDialog mDialog;


    /**
     * The toolbar back arrow goes through onBackPressed below, so the keyboard is hidden before
     * the presenter handles navigation.
     */
    @OnClick(R.id.iv_back_button)
    void onClickBackButton() {
        onBackPressed();
    }

    /**
     * Asks the presenter to repeat the step that failed; the error container holding this button
     * is visible only in the ERROR state.
     */
    @OnClick(R.id.btn_retry)
    void onClickBtnRetry() {
        mOnlineCataloguePresenter.retry();
    }

    @OnClick(R.id.tv_magazine_description)
    void onClickMagazineDescription() {
        if (mMagazineDescriptionExpanded) {
            collapseMagazineDescription();
        } else {
            expandMagazineDescription();
        }
    }

    @OnClick(R.id.iv_profile)
    void onClickProfile() {
        showSubscribeDialog();
    }

    /**
     * Shrinks the description to two lines by animating the TextView's maxLines property over 200
     * ms; ObjectAnimator calls setMaxLines with integer values between the current limit and 2.
     */
    private void collapseMagazineDescription() {
        // Cancelling first stops a still-running expand from writing maxLines after this collapse
        // has begun.
        if (mMagazineDescriptionAnimator != null) {
            mMagazineDescriptionAnimator.cancel();
        }

        int maxLines = 2;
        mMagazineDescriptionAnimator = ObjectAnimator.ofInt(mTvMagazineDescription, "maxLines", maxLines);
        mMagazineDescriptionAnimator.setDuration(200).start();
        mMagazineDescriptionExpanded = false;
    }

    private void expandMagazineDescription() {
        if (mMagazineDescriptionAnimator != null) {
            mMagazineDescriptionAnimator.cancel();
        }

        // 100 lines serves as the expanded limit, so a longer description is still cut off at that
        // many lines.
        int maxLines = 100;
        mMagazineDescriptionAnimator = ObjectAnimator.ofInt(mTvMagazineDescription, "maxLines", maxLines);
        mMagazineDescriptionAnimator.setDuration(200).start();
        mMagazineDescriptionExpanded = true;
    }

    public OnlineCatalogueFragment() {
        // Requires empty public constructor
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for a null presenter, so the field is
     * never null once this returns.
     */
    @Override
    public void setPresenter(@NonNull OnlineCatalogueContract.Presenter presenter) {
        mOnlineCataloguePresenter = Preconditions.checkNotNull(presenter);
    }

    public static OnlineCatalogueFragment newInstance() {
        return new OnlineCatalogueFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_catalogue, container, false);

        // Binding must come first, because every @BindView field is null until this call and all
        // the lines below use them.
        ButterKnife.bind(this, view);

        // The two string literals are equal, so this block runs every time. It sets the serif font
        // bundled in assets on the title, error text, section labels and search field, and the
        // title also gets bold style.
        if ("partner".equals("partner")) {
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/OfficinaSerifC-Book.otf");
            mTvTitle.setTypeface(tf, Typeface.BOLD);
            mTvError.setTypeface(tf);
            mTvCatalogueSearch.setTypeface(tf);
            mTvCatalogueCategories.setTypeface(tf);
            mTvCatalogueTop.setTypeface(tf);
            mEtSearch.setTypeface(tf);
        }

        // Both tracked colours start as the transparent header colour, which is where the first
        // setState colour animation begins.
        mCurrentColor = getResources().getColor(R.color.online_catalogue_header_bg_trans);
        mCurrentStatusColor = getResources().getColor(R.color.online_catalogue_header_bg_trans);
        // A spacer one pixel wide and as tall as the system status bar keeps content below the
        // status bar; if the height lookup finds nothing, the spacer is zero pixels high.
        mStatusBarHeight.setLayoutParams(new LinearLayout.LayoutParams(1, getStatusBarHeight()));

        mTvTitle.setVisibility(View.VISIBLE);

        // Opens on the categories screen by calling the presenter's showCategories with true, the
        // same call the Categories label makes below; this throws NullPointerException if
        // setPresenter was not called first.
        mOnlineCataloguePresenter.showCategories(true); // Start

        // The section labels only ask the presenter for a screen; the visible switch happens
        // later, when the presenter calls setState.
        mTvCatalogueCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnlineCataloguePresenter.showCategories(true);
            }
        });

        mTvCatalogueSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnlineCataloguePresenter.showSearch(true);
            }
        });

        mShadowTop.setVisibility(View.GONE);

        // The top-items list starts with an empty adapter, and nested scrolling is turned off so
        // the enclosing NestedScrollView does all the scrolling.
        OnlineCatalogueTopItemsAdapter adapter = new OnlineCatalogueTopItemsAdapter(new ArrayList<Magazine>(), getActivity());

        mRvCatalogueTopContainer.setNestedScrollingEnabled(false);
        mRvCatalogueTopContainer.setAdapter(adapter);

        // MULTIPLY mode tints the indeterminate spinner drawable with the outer_space colour; the
        // search spinner below gets the same filter.
        mPbLoading.getIndeterminateDrawable()
                .setColorFilter(getContext().getResources()
                        .getColor(R.color.outer_space), PorterDuff.Mode.MULTIPLY);

        mPbSearchLoading.getIndeterminateDrawable()
                .setColorFilter(getContext().getResources()
                        .getColor(R.color.outer_space), PorterDuff.Mode.MULTIPLY);

        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit lands here, including the ones made by setText in showSearch and
                // setQuery. Text that is non-blank after trimming starts or resets the presenter's
                // timer. Blank text, for example three spaces, cancels the timer and hides the
                // search spinner, empty message and result list.
                String query = s.toString();
                if (query.trim().length() > 0) {
                    mOnlineCataloguePresenter.timerStartOrReset();
                } else {
                    mOnlineCataloguePresenter.timerCancel();
                    hideSearchLoading();
                }
            }
        });

        return view;
    }

    @Override
    public void setTitle(@NonNull String title) {
        mTvTitle.setText(title);
    }

    @Override
    public void setTitle(@StringRes int titleRes) {
        mTvTitle.setText(titleRes);
    }

    /**
     * Switches the visible screen in three phases. First the progress, content and title
     * containers fade out over 200 ms. When that ends, the views for the new state are shown or
     * hidden and the presenter's setState gets the same arguments. Then the same containers fade
     * back in. The callback, which may be null, gets onAnimationMid after the swap and
     * onAnimationEnd when the fade-in ends.
     */
    @Override
    public void setState(final OnlineCatalogueState state, final boolean addToBackStack, final AnimationCallback callback) {
        final AlphaAnimation alphaAppearAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAppearAnimation.setDuration(200);
        alphaAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        final AlphaAnimation alphaDisappearAnimation = new AlphaAnimation(1.f, 0.f);
        alphaDisappearAnimation.setDuration(200);
        alphaDisappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Views are switched only once the fade-out has finished, so the swap happens
                // while the content is invisible. The list setters have already set the empty-list
                // message for the new screen; only the search screen, which has none, resets it.
                mNsvRoot.scrollTo(0, 0);

                if (state == OnlineCatalogueState.SEARCH) showEmptyList(false);

                // LOADING shows only the spinner and ERROR only the error box; in both, the title
                // is made invisible and the content container is gone. Any other state shows title
                // and content, and inside the content only the container whose state matches, if
                // any, is visible.
                showLoading(state == OnlineCatalogueState.LOADING);
                showError(state == OnlineCatalogueState.ERROR);
                showTitle(state != OnlineCatalogueState.LOADING && state != OnlineCatalogueState.ERROR);
                showContent(state != OnlineCatalogueState.LOADING && state != OnlineCatalogueState.ERROR);

                showCatalogue(state == OnlineCatalogueState.CATALOGUE);
                showSearch(state == OnlineCatalogueState.SEARCH);
                showCategories(state == OnlineCatalogueState.CATEGORIES);
                showMagazines(state == OnlineCatalogueState.MAGAZINES);
                showIssues(state == OnlineCatalogueState.ISSUES);

                // The presenter is told about the new state only after the matching views are in
                // place, while the content is still faded out.
                mOnlineCataloguePresenter.setState(state, addToBackStack);

                mLlProgressBarContainer.startAnimation(alphaAppearAnimation);
                mLlContent.startAnimation(alphaAppearAnimation);
                mLlTitleContainer.startAnimation(alphaAppearAnimation);
                if (callback != null) {
                    callback.onAnimationMid();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLlProgressBarContainer.startAnimation(alphaDisappearAnimation);
        mLlContent.startAnimation(alphaDisappearAnimation);
        mLlTitleContainer.startAnimation(alphaDisappearAnimation);


        Integer colorFrom = mCurrentColor;
        // The header goes transparent for LOADING and ISSUES and opaque for every other state.
        // Each animation runs from the previous target, so switching from LOADING to CATEGORIES
        // animates from transparent to opaque, and CATEGORIES to MAGAZINES animates opaque to
        // opaque.
        Integer colorTo = state == OnlineCatalogueState.LOADING || state == OnlineCatalogueState.ISSUES
                ? getResources().getColor(R.color.online_catalogue_header_bg_trans)
                : getResources().getColor(R.color.online_catalogue_header_bg);
        Integer colorFromStatus = mCurrentStatusColor;
        Integer colorToStatus = state == OnlineCatalogueState.LOADING || state == OnlineCatalogueState.ISSUES
                ? getResources().getColor(R.color.online_catalogue_header_bg_trans)
                : getResources().getColor(R.color.online_catalogue_header_bg);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        ValueAnimator colorStatusAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFromStatus, colorToStatus);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mToolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });

        colorStatusAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Window.setStatusBarColor exists only from Lollipop on, and the activity can be
                // gone while the 200 ms animation is still running, so both are checked on every
                // frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        getActivity() != null) {
                    getActivity().getWindow().setStatusBarColor((Integer)animator.getAnimatedValue());
                }
            }
        });

        // The targets are stored before the animations run, so a setState arriving mid-animation
        // starts from where this one is heading rather than from the colour currently drawn.
        mCurrentColor = colorTo;
        mCurrentStatusColor = colorToStatus;

        colorAnimation.setDuration(200);
        colorAnimation.setStartDelay(0);

        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCurrentColor.equals(getResources().getColor(R.color.online_catalogue_header_bg_trans))) {

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        colorAnimation.start();

        colorStatusAnimation.setDuration(200);
        colorStatusAnimation.setStartDelay(0);

        colorStatusAnimation.start();

    }

    /**
     * Resets the search screen. Clearing the text also fires the text watcher, which cancels the
     * presenter's timer; all three result views are then hidden, and the field takes focus and
     * asks for the soft keyboard.
     */
    @Override
    public void showSearch() {
        mEtSearch.setText("");
        showSearchLoading(false);
        showSearchEmptyResult(false);
        showSearchResultList(false);
        mEtSearch.setFocusableInTouchMode(true);
        mEtSearch.setFocusable(true);
        mEtSearch.requestFocus();

        showSoftKeyboard(mEtSearch);
    }

    @Override
    public void showSearchResult(List<Magazine> searchResult) {
        // Null and empty results are treated alike and show the empty-result message; otherwise a
        // new adapter replaces the previous one. In both cases the spinner is hidden and the page
        // scrolls back to the top.
        if (searchResult != null && !searchResult.isEmpty()) {
            OnlineCatalogueSearchAdapter onlineCatalogueSearchAdapter = new OnlineCatalogueSearchAdapter(getContext(), searchResult);
            onlineCatalogueSearchAdapter.setOnMagazineClickListener(new OnlineCatalogueSearchAdapter.OnMagazineClickListener() {
                @Override
                public void onMagazineClicked(int position, Magazine magazine) {
                    // The keyboard is closed before the presenter moves on to the chosen
                    // magazine's issues.
                    hideSoftKeyboard(mEtSearch);
                    mOnlineCataloguePresenter.showIssues(magazine, true);
                }
            });

            mRvSearchResult.setNestedScrollingEnabled(false);
            mRvSearchResult.setAdapter(onlineCatalogueSearchAdapter);

            showSearchLoading(false);
            showSearchEmptyResult(false);
            showSearchResultList(true);
        } else {
            showSearchLoading(false);
            showSearchEmptyResult(true);
            showSearchResultList(false);
        }

        mNsvRoot.scrollTo(0, 0);
    }

    /**
     * Closes the keyboard for the window that holds the given view; every caller in this class
     * passes the search field.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only when the view actually took focus; SHOW_IMPLICIT marks
        // the request as implicit, so the system may decline it.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public String getSearchQuery() {
        // Trimmed, so a typed '  news ' reaches the presenter as 'news'.
        return mEtSearch.getText().toString().trim();
    }

    @Override
    public void showSearchLoading() {

        // While a search runs only the spinner is shown; hideSearchLoading below hides all three
        // views and leaves the area blank.
        showSearchLoading(true);
        showSearchEmptyResult(false);
        showSearchResultList(false);
    }

    @Override
    public void hideSearchLoading() {

        showSearchLoading(false);
        showSearchEmptyResult(false);
        showSearchResultList(false);
    }

    @Override
    public void setQuery(String query) {
        // Setting the text fires the watcher, so a non-blank query also starts or resets the
        // presenter's timer; the cursor then moves to the end, index 4 for 'news'.
        mEtSearch.setText(query);
        mEtSearch.setSelection(mEtSearch.getText().length());
    }

    @Override
    public void showCategories(List<CategoryItem> categoryItemList) {
        // Each call builds a new adapter from the given list; a null or empty list hides the
        // RecyclerView and shows the shared empty-list message instead. A category click asks the
        // presenter for that category's magazines.
        if (categoryItemList != null && !categoryItemList.isEmpty()) {
            OnlineCatalogueCategoriesAdapter onlineCatalogueCategoriesAdapter = new OnlineCatalogueCategoriesAdapter(categoryItemList);
            onlineCatalogueCategoriesAdapter.setOnCategoryClickListener(new OnlineCatalogueCategoriesAdapter.OnCategoryClickListener() {
                @Override
                public void onCategoryClicked(int position, CategoryItem item) {
                    mOnlineCataloguePresenter.showMagazines(item, true);
                }
            });

            mRvCategories.setNestedScrollingEnabled(false);
            mRvCategories.setAdapter(onlineCatalogueCategoriesAdapter);

            showEmptyList(false);
            showCategoriesList(true);
        } else {
            showEmptyList(true);
            showCategoriesList(false);
        }
    }

    @Override
    public void showMagazines(List<Magazine> magazineList) {
        // Follows the categories pattern: a new adapter on each call, the shared empty message for
        // null or empty input, and a magazine click that leads to its issues through the
        // presenter.
        if (magazineList != null && !magazineList.isEmpty()) {
            OnlineCatalogueMagazinesAdapter onlineCatalogueMagazinesAdapter = new OnlineCatalogueMagazinesAdapter(getContext(), magazineList);
            onlineCatalogueMagazinesAdapter.setOnMagazineClickListener(new OnlineCatalogueMagazinesAdapter.OnMagazineClickListener() {
                @Override
                public void onMagazineClicked(int position, Magazine magazine) {
                    mOnlineCataloguePresenter.showIssues(magazine, true);
                }
            });

            mRvMagazines.setNestedScrollingEnabled(false);
            mRvMagazines.setAdapter(onlineCatalogueMagazinesAdapter);

            showEmptyList(false);
            showMagazinesList(true);
        } else {
            showEmptyList(true);
            showMagazinesList(false);
        }
    }

    @Override
    public void showIssues(Magazine magazine, List<Issue> issues) {
        // When the adapter reports a downloaded issue, a long snackbar offers an action that opens
        // the document through pdfView; other adapter messages are shown with the string resource
        // and duration the adapter passes.
        if (issues != null && !issues.isEmpty()) {
            OnlineCatalogueIssuesAdapter onlineCatalogueIssuesAdapter = new OnlineCatalogueIssuesAdapter(getActivity(), magazine, issues);
            onlineCatalogueIssuesAdapter.setOnIssueClickListener(new OnlineCatalogueIssuesAdapter.OnIssueClickListener() {


                @Override
                public void onIssueDownloaded(final Document document) {
                    Snackbar.make(mCoordinator, R.string.online_catalogue__issues_list__file_downloaded,
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.online_catalogue__issues_list__file_downloaded_open, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pdfView(document, getContext());
                                }
                            })
                            .show();
                }

                @Override
                public void onSnackbarCalled(@StringRes int resId, int duration) {
                    Snackbar.make(mCoordinator, resId,
                            duration)
                            .show();
                }
            });

            mRvIssues.setNestedScrollingEnabled(false);
            mRvIssues.setAdapter(onlineCatalogueIssuesAdapter);

            showEmptyList(false);
            showIssuesList(true);
        } else {
            showEmptyList(true);
            showIssuesList(false);
        }
    }

    @Override
    public void fadeInProgress(final AnimationCallback callback) {
        AlphaAnimation alphaAppearAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAppearAnimation.setDuration(200);
        alphaAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // View animations change only how the view is drawn, not its alpha property, so
                // the final alpha is written to the view when the fade ends to keep the container
                // fully shown afterwards.
                mLlProgressBarContainer.setAlpha(1.f);
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLlProgressBarContainer.startAnimation(alphaAppearAnimation);
    }

    @Override
    public void fadeOutProgress(final AnimationCallback callback) {
        AlphaAnimation alphaAppearAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAppearAnimation.setDuration(200);
        alphaAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Leaves the container fully transparent but still VISIBLE and laid out; its
                // visibility is not changed here.
                mLlProgressBarContainer.setAlpha(0.f);
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLlProgressBarContainer.startAnimation(alphaAppearAnimation);
    }

    @Override
    public void fadeInContent(final AnimationCallback callback) {
        AlphaAnimation alphaAppearAnimation = new AlphaAnimation(0.f, 1.f);
        alphaAppearAnimation.setDuration(200);
        alphaAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlike setState, this fades the whole scroll view rather than the inner content,
                // and fixes its alpha at 1 when done.
                mNsvRoot.setAlpha(1.f);
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mNsvRoot.startAnimation(alphaAppearAnimation);
    }

    @Override
    public void fadeOutContent(final AnimationCallback callback) {
        AlphaAnimation alphaAppearAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAppearAnimation.setDuration(200);
        alphaAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The scroll view ends fully transparent, with its visibility unchanged, until
                // fadeInContent or a direct alpha change restores it.
                mNsvRoot.setAlpha(0.f);
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mNsvRoot.startAnimation(alphaAppearAnimation);
    }

    @Override
    public void setMagazineDescription(String description) {
        // Only the plain text of the HTML is kept, because toString drops the spans: '<p>Monthly
        // <b>news</b></p>' becomes 'Monthly news' once the trailing newlines are trimmed. A null
        // description clears the text.
        if (description != null) {
            Spanned spanned = Html.fromHtml(description);
            mTvMagazineDescription.setText(spanned.toString().trim());
        } else {
            mTvMagazineDescription.setText("");
        }
    }

    /**
     * These helpers map true to VISIBLE and false to GONE, which frees the layout space; only
     * showTitle uses INVISIBLE, so the title keeps its place in the layout.
     */
    private void showContent(boolean b) {
        mLlContent.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showTitle(boolean b) {
        mTvTitle.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    private void showEmptyList(boolean b) {
        mTvEmptyList.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showLoading(boolean b) {
        mLlProgressBarContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showError(boolean b) {
        mLlErrorContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showCatalogue(boolean b) {
        mLlCatalogueContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showSearch(boolean b) {
        mLlSearchContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showCategories(boolean b) {
        mLlCategoriesContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showCategoriesList(boolean b) {
        mRvCategories.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showMagazines(boolean b) {
        mLlMagazinesContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showMagazinesList(boolean b) {
        mRvMagazines.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showIssues(boolean b) {
        mLlIssuesContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showIssuesList(boolean b) {
        mRvIssues.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showSearchEmptyResult(boolean b) {
        mTvSearchEmptyResult.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showSearchLoading(boolean b) {
        mPbSearchLoading.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void showSearchResultList(boolean b) {
        mRvSearchResult.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isActive() {
        // True only while the fragment is added to an activity, which tells callers whether the
        // view methods can still be used.
        return isAdded();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when no
     * such resource exists, and this method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The keyboard is closed before the presenter handles the back action, whichever screen or
     * exit it chooses.
     */
    public void onBackPressed() {
        hideSoftKeyboard(mEtSearch);
        mOnlineCataloguePresenter.onBackPressed();
    }

    @Override
    public void finish() {
        // getActivity returns null once the fragment is detached, so this must be called only
        // while isActive is true.
        getActivity().finish();
    }

    /**
     * Resolves a display name and an extension for a downloaded document, then opens it with
     * FileHelper unless ComicsUtils treats the extension as a comic, in which case this method
     * does nothing more. The name comes from the document, else from the content provider's
     * DISPLAY_NAME, else from the last segment of a file path.
     */
    private void pdfView(Document document, Context context) {

        long id = document.getId();
        Uri uriFile = document.getUri();
        String nameFile = document.getName();
        String path = uriFile.toString();

        File file = new File(path);

        if(nameFile.trim().isEmpty()) {
            if (path.startsWith("content://")) {
                Cursor cursor = null;
                try {
                    // The cursor is closed in finally, so an exception from the query or the
                    // column lookup does not leave it open.
                    cursor = context.getContentResolver().query(uriFile, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()){
                        nameFile = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            else if(path.startsWith("file://")) {
                nameFile = file.getName();
            }
        }

        try {
            // The stream is opened only to check that the URI can be read, and it is closed
            // straight away; a missing file throws FileNotFoundException, which the catch turns
            // into a snackbar.
            InputStream inputStream = context.getContentResolver().openInputStream(uriFile);
            Closeables.closeQuietly(inputStream);

            String extension = document.getExtension();

            // Without a stored extension, a content URI gets one from its MIME type, for example
            // application/pdf gives pdf, and any other URI gets one from its path.
            if(extension == null || extension.trim().isEmpty()) {
                if (uriFile.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uriFile));
                } else {
                    extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uriFile.getPath())).toString());
                }
            }



            // A blank extension falls back to the one in the display name, so a null extension
            // with the name 'issue.pdf' gives 'pdf'. The result is prefixed with 'abc.' for the
            // comic check. If both are blank, the extension is appended as it is, which gives
            // 'abc.null' for a null one.
            if(!ComicsUtils.isComic("abc."+
                    ((extension == null || extension.trim().isEmpty()) && (nameFile != null && !nameFile.trim().isEmpty()) ? Files.getFileExtension(nameFile) : extension ))) {
                FileHelper.openFile(context, id, uriFile, -1);
            }

        } catch (FileNotFoundException e) {
            Snackbar.make(mCoordinator, R.string.file_not_found_dialog_title, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request codes that SubscriptionHelper claims are handled, each by a new helper
        // given the host activity; other results are not passed on from here.
        if(SubscriptionHelper.isOwnRequestCode(requestCode)) {
            SubscriptionHelper helper = new SubscriptionHelper();
            helper.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public void showSubscribeDialog() {
        // All three dialog methods show the same user profile dialog through the child fragment
        // manager under the tag 'user profile'; the profile icon reaches it through
        // showSubscribeDialog.
        UserProfileDialog upd = new UserProfileDialog();
        upd.show(getChildFragmentManager(),"user profile");
    }

    @Override
    public void showUnsubscribeDialog() {
        UserProfileDialog upd = new UserProfileDialog();
        upd.show(getChildFragmentManager(),"user profile");
    }

    @Override
    public void showNaDialog() {

        UserProfileDialog upd = new UserProfileDialog();
        upd.show(getChildFragmentManager(),"user profile");
    }

    @Override
    public void setState(OnlineCatalogueState state, boolean addToBackStack) {
    }
}
