/*
 * Connects a fragment's fields to the widgets inside an inflated view tree and routes taps on four
 * of them to the fragment's handler methods. The constructor looks up each widget by id under the
 * source view, checks its type, and stores it directly in the target's fields. It also keeps the
 * four clickable views in its own fields. unbind may be called only once; after it, the target's
 * widget fields are null and the four listeners are detached from their views.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.evsatix.kiosk.R;

/**
 * Works with any subclass of OnlineCatalogueFragment; the target's widget fields are written
 * directly, so they cannot be private.
 */
public class OnlineCatalogueFragment_ViewBinding<T extends OnlineCatalogueFragment> implements Unbinder {
  /**
   * Holds the fragment until unbind; a null value marks the binding as already cleared.
   */
  protected T target;

  /**
   * Each of the four view fields keeps one clickable widget so that unbind can remove the listener
   * set on it.
   */
  private View view2131296433;

  private View view2131296448;

  private View view2131296320;

  private View view2131296800;

  /**
   * Must run on the UI thread. Every lookup is required, so a missing id or a widget of the wrong
   * class makes that lookup throw, and the quoted field name appears in the error message.
   */
  @UiThread
  public OnlineCatalogueFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mNsvRoot = Utils.findRequiredViewAsType(source, R.id.nsv_root, "field 'mNsvRoot'", NestedScrollView.class);
    target.mLlContent = Utils.findRequiredViewAsType(source, R.id.ll_content, "field 'mLlContent'", LinearLayout.class);
    target.mStatusBarHeight = Utils.findRequiredViewAsType(source, R.id.status_bar_height, "field 'mStatusBarHeight'", LinearLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", LinearLayout.class);
    // Looked up as a plain View first so the same object can both be cast into the field and
    // receive the click listener.
    view = Utils.findRequiredView(source, R.id.iv_back_button, "field 'mIvBackButton' and method 'onClickBackButton'");
    target.mIvBackButton = Utils.castView(view, R.id.iv_back_button, "field 'mIvBackButton'", ImageView.class);
    view2131296433 = view;
    // The debouncing listener drops a repeat click that arrives before its posted re-enable runs,
    // so a quick double tap calls onClickBackButton once. It captures the final target, so it
    // holds the fragment until unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBackButton();
      }
    });
    target.mLlTitleContainer = Utils.findRequiredViewAsType(source, R.id.ll_title_container, "field 'mLlTitleContainer'", LinearLayout.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mLlProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.ll_progress_bar_container, "field 'mLlProgressBarContainer'", LinearLayout.class);
    target.mPbLoading = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'mPbLoading'", ProgressBar.class);
    target.mTvEmptyList = Utils.findRequiredViewAsType(source, R.id.tv_empty_list, "field 'mTvEmptyList'", TextView.class);
    // mShadowTop is bound as a plain View, so no type check is applied.
    target.mShadowTop = Utils.findRequiredView(source, R.id.shadow_top, "field 'mShadowTop'");
    target.mLlErrorContainer = Utils.findRequiredViewAsType(source, R.id.ll_error_container, "field 'mLlErrorContainer'", LinearLayout.class);
    target.mTvError = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'mTvError'", TextView.class);
    // The retry button follows the same pattern as the back button: it is stored in its field,
    // remembered here, and given a debounced listener.
    view = Utils.findRequiredView(source, R.id.btn_retry, "field 'mBtnRetry' and method 'onClickBtnRetry'");
    target.mBtnRetry = Utils.castView(view, R.id.btn_retry, "field 'mBtnRetry'", Button.class);
    view2131296320 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBtnRetry();
      }
    });
    target.mLlScrollInner = Utils.findRequiredViewAsType(source, R.id.ll_scroll_inner, "field 'mLlScrollInner'", LinearLayout.class);
    target.mLlCatalogueContainer = Utils.findRequiredViewAsType(source, R.id.ll_catalogue_container, "field 'mLlCatalogueContainer'", LinearLayout.class);
    target.mTvCatalogueSearch = Utils.findRequiredViewAsType(source, R.id.tv_catalogue_search, "field 'mTvCatalogueSearch'", TextView.class);
    target.mTvCatalogueCategories = Utils.findRequiredViewAsType(source, R.id.tv_catalogue_categories, "field 'mTvCatalogueCategories'", TextView.class);
    target.mTvCatalogueTop = Utils.findRequiredViewAsType(source, R.id.tv_catalogue_top, "field 'mTvCatalogueTop'", TextView.class);
    target.mRvCatalogueTopContainer = Utils.findRequiredViewAsType(source, R.id.rv_catalogue_top_container, "field 'mRvCatalogueTopContainer'", RecyclerView.class);
    target.mLlCatalogueTopContainer = Utils.findRequiredViewAsType(source, R.id.ll_catalogue_top_container, "field 'mLlCatalogueTopContainer'", LinearLayout.class);
    target.mLlCategoriesContainer = Utils.findRequiredViewAsType(source, R.id.ll_categories_container, "field 'mLlCategoriesContainer'", LinearLayout.class);
    target.mRvCategories = Utils.findRequiredViewAsType(source, R.id.rv_categories, "field 'mRvCategories'", RecyclerView.class);
    target.mLlMagazinesContainer = Utils.findRequiredViewAsType(source, R.id.ll_magazines_container, "field 'mLlMagazinesContainer'", LinearLayout.class);
    target.mRvMagazines = Utils.findRequiredViewAsType(source, R.id.rv_magazines, "field 'mRvMagazines'", RecyclerView.class);
    target.mLlIssuesContainer = Utils.findRequiredViewAsType(source, R.id.ll_issues_container, "field 'mLlIssuesContainer'", LinearLayout.class);
    // The magazine description text is itself clickable and forwards taps to
    // onClickMagazineDescription.
    view = Utils.findRequiredView(source, R.id.tv_magazine_description, "field 'mTvMagazineDescription' and method 'onClickMagazineDescription'");
    target.mTvMagazineDescription = Utils.castView(view, R.id.tv_magazine_description, "field 'mTvMagazineDescription'", TextView.class);
    view2131296800 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMagazineDescription();
      }
    });
    target.mRvIssues = Utils.findRequiredViewAsType(source, R.id.rv_issues, "field 'mRvIssues'", RecyclerView.class);
    target.mLlSearchContainer = Utils.findRequiredViewAsType(source, R.id.ll_search_container, "field 'mLlSearchContainer'", LinearLayout.class);
    target.mRvSearchResult = Utils.findRequiredViewAsType(source, R.id.rv_search_result, "field 'mRvSearchResult'", RecyclerView.class);
    target.mEtSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearch'", EditText.class);
    target.mTvSearchEmptyResult = Utils.findRequiredViewAsType(source, R.id.tv_search_empty_result, "field 'mTvSearchEmptyResult'", TextView.class);
    target.mPbSearchLoading = Utils.findRequiredViewAsType(source, R.id.pb_search_loading, "field 'mPbSearchLoading'", ProgressBar.class);
    // The profile widget has no field on the fragment; only this binding keeps it, so that its
    // listener can be detached later.
    view = Utils.findRequiredView(source, R.id.iv_profile, "method 'onClickProfile'");
    view2131296448 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickProfile();
      }
    });
  }

  /**
   * Subclasses that override unbind have to call this version, which releases the fragment's
   * widgets and listeners.
   */
  @CallSuper
  @Override
  public void unbind() {
    // Reads the field into a local first; a second call finds it null and throws instead of
    // clearing twice.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Each widget field is nulled so the fragment no longer holds the view tree after unbinding.
    target.mCoordinator = null;
    target.mNsvRoot = null;
    target.mLlContent = null;
    target.mStatusBarHeight = null;
    target.mToolbar = null;
    target.mIvBackButton = null;
    target.mLlTitleContainer = null;
    target.mTvTitle = null;
    target.mLlProgressBarContainer = null;
    target.mPbLoading = null;
    target.mTvEmptyList = null;
    target.mShadowTop = null;
    target.mLlErrorContainer = null;
    target.mTvError = null;
    target.mBtnRetry = null;
    target.mLlScrollInner = null;
    target.mLlCatalogueContainer = null;
    target.mTvCatalogueSearch = null;
    target.mTvCatalogueCategories = null;
    target.mTvCatalogueTop = null;
    target.mRvCatalogueTopContainer = null;
    target.mLlCatalogueTopContainer = null;
    target.mLlCategoriesContainer = null;
    target.mRvCategories = null;
    target.mLlMagazinesContainer = null;
    target.mRvMagazines = null;
    target.mLlIssuesContainer = null;
    target.mTvMagazineDescription = null;
    target.mRvIssues = null;
    target.mLlSearchContainer = null;
    target.mRvSearchResult = null;
    target.mEtSearch = null;
    target.mTvSearchEmptyResult = null;
    target.mPbSearchLoading = null;

    // Detaching the listeners drops the closures that hold the fragment, so a widget that outlives
    // the binding no longer calls into it.
    view2131296433.setOnClickListener(null);
    view2131296433 = null;
    view2131296320.setOnClickListener(null);
    view2131296320 = null;
    view2131296800.setOnClickListener(null);
    view2131296800 = null;
    view2131296448.setOnClickListener(null);
    view2131296448 = null;

    // Cleared last, which is what makes any further unbind call throw.
    this.target = null;
  }
}
