/*
 * Connects a reader screen's layout to a ReaderFragment-type object. The constructor looks up each
 * required view by id in a source view hierarchy, checks its type and stores it in a field of the
 * target. For buttons that need it, the constructor also attaches a click listener that forwards
 * taps to a handler method on the target. The binding keeps its own references to every view that
 * received a listener. unbind() later clears the target's view fields, detaches those listeners
 * and drops the target, so the bindings can be torn down once.
 */
package ru.evsatix.kiosk.comics;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.views.VerticalSeekBar;

/**
 * Generic in T so the same binding also serves subclasses of ReaderFragment; the fields and
 * handler methods it touches must be visible to this package, which is why it lives next to
 * ReaderFragment.
 */
public class ReaderFragment_ViewBinding<T extends ReaderFragment> implements Unbinder {
  /**
   * Non-null from construction until unbind(); unbind() treats a null here as proof that the
   * bindings were already cleared.
   */
  protected T target;

  /**
   * Each of these private View fields holds one view that received a click listener in the
   * constructor, kept only so unbind() can remove that listener again; the target's own fields are
   * nulled before this point, so they cannot be used for it.
   */
  private View detailsBackBtnView;

  private View backBtnView;

  private View kebabBtnView;

  private View textNoteBtnView;

  private View markerNoteBtnView;

  private View bookmarkBtnView;

  private View pageShareBtnView;

  private View markerBackBtnView;

  private View thinBtnView;

  private View thin1BtnView;

  private View thin2BtnView;

  private View thin3BtnView;

  private View markerEraseBtnView;

  private View markerColorBtnView;

  private View markerDeleteBtnView;

  /**
   * The last five listener views (search clear, search, pages, text-note back and text-note clear)
   * have no matching field on the target: they are bound for their clicks alone, so this field is
   * the only reference the binding keeps to each.
   */
  private View searchClearView;

  private View searchBtnView;

  private View pagesBtnView;

  private View pageTextNoteBackView;

  private View pageTextNoteClearView;

  /**
   * Must run on the UI thread with a source hierarchy that contains every id used below; a missing
   * id or a view of the wrong class makes Utils throw IllegalStateException, using the quoted
   * description to name the field or method that failed, and any fields assigned before that point
   * stay set.
   */
  @UiThread
  public ReaderFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for every view that gets a listener: it is first looked up untyped, then cast for the
    // target field, then stored in a binding field, then given its listener.
    View view;
    // findRequiredViewAsType combines the required lookup with the type check, so the field
    // receives a RelativeLayout or the constructor throws.
    target.details_mRlDetailsContainer = Utils.findRequiredViewAsType(source, R.id.rl_details_container, "field 'details_mRlDetailsContainer'", RelativeLayout.class);
    // The description mentions both the field and the handler method because this one view serves
    // both, so a lookup failure names both.
    view = Utils.findRequiredView(source, R.id.ib_details_back_btn, "field 'details_mBackFloatBtn' and method 'onClickDetailsBack'");
    // castView checks the already found view against ImageView; the same view object goes on to
    // receive the listener, so a failed cast stops binding before any listener is set.
    target.details_mBackFloatBtn = Utils.castView(view, R.id.ib_details_back_btn, "field 'details_mBackFloatBtn'", ImageView.class);
    detailsBackBtnView = view;
    // DebouncingOnClickListener drops a tap that arrives while a previous debounced tap is still
    // being handled, and the library shares that state across all of its listeners, so two rapid
    // taps on different buttons here run only the first handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // target is the final constructor parameter captured by the listener, not the field, so
        // the handler is reached only while the listener stays attached; unbind() removes it.
        target.onClickDetailsBack();
      }
    });
    target.details_tabLayout = Utils.findRequiredViewAsType(source, R.id.tl_details_tabs, "field 'details_tabLayout'", TabLayout.class);
    target.details_viewPager = Utils.findRequiredViewAsType(source, R.id.vp_details_pager, "field 'details_viewPager'", ViewPager.class);
    target.mMainContainer = Utils.findRequiredViewAsType(source, R.id.main_container, "field 'mMainContainer'", RelativeLayout.class);
    // The top bar is held as a ViewAnimator, so the fragment can switch between child views of the
    // bar rather than toggling each one.
    target.mTopBarSwitcher = Utils.findRequiredViewAsType(source, R.id.switcher, "field 'mTopBarSwitcher'", ViewAnimator.class);
    view = Utils.findRequiredView(source, R.id.backButton, "field 'mBackBtn' and method 'onClickBack'");
    target.mBackBtn = Utils.castView(view, R.id.backButton, "field 'mBackBtn'", ImageView.class);
    backBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    target.mFilenameView = Utils.findRequiredViewAsType(source, R.id.docNameText, "field 'mFilenameView'", TextView.class);
    target.mPageNumberView = Utils.findRequiredViewAsType(source, R.id.pageNumber, "field 'mPageNumberView'", TextView.class);
    // The kebab button is cast to ImageButton while the back buttons above are cast to ImageView;
    // the cast must match the class used in the layout or castView throws.
    view = Utils.findRequiredView(source, R.id.kebabButton, "field 'mKebabButton' and method 'onClickMenu'");
    target.mKebabButton = Utils.castView(view, R.id.kebabButton, "field 'mKebabButton'", ImageButton.class);
    kebabBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMenu();
      }
    });
    // Text-note and marker-note buttons are each bound alongside a LinearLayout container, letting
    // the fragment show or hide the container and the button independently.
    target.mTextNoteBtnContainer = Utils.findRequiredViewAsType(source, R.id.text_note_btn_container, "field 'mTextNoteBtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.text_note_btn, "field 'mTextNoteBtn' and method 'onClickTextNoteBtn'");
    target.mTextNoteBtn = Utils.castView(view, R.id.text_note_btn, "field 'mTextNoteBtn'", ImageView.class);
    textNoteBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTextNoteBtn();
      }
    });
    target.mMarkerNoteBtnContainer = Utils.findRequiredViewAsType(source, R.id.marker_note_btn_container, "field 'mMarkerNoteBtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.marker_note_btn, "field 'mMarkerNoteBtn' and method 'onClickMarker'");
    target.mMarkerNoteBtn = Utils.castView(view, R.id.marker_note_btn, "field 'mMarkerNoteBtn'", ImageButton.class);
    markerNoteBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMarker();
      }
    });
    // The bookmark button's container is bound separately after it, together with the pages
    // container; the pages button itself is bound only for its click near the end.
    view = Utils.findRequiredView(source, R.id.bookmark_btn, "field 'mBookmarkBtn' and method 'onClickBookmark'");
    target.mBookmarkBtn = Utils.castView(view, R.id.bookmark_btn, "field 'mBookmarkBtn'", ImageView.class);
    bookmarkBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBookmark();
      }
    });
    target.mPagesBtnContainer = Utils.findRequiredViewAsType(source, R.id.pages_btn_container, "field 'mPagesBtnContainer'", LinearLayout.class);
    target.mBookmarkBtnContainer = Utils.findRequiredViewAsType(source, R.id.bookmark_btn_container, "field 'mBookmarkBtnContainer'", LinearLayout.class);
    // Share button follows the same find, cast, store, listen sequence; its container is looked up
    // right after.
    view = Utils.findRequiredView(source, R.id.page_share_btn, "field 'mPageShareBtn' and method 'onClickShare'");
    target.mPageShareBtn = Utils.castView(view, R.id.page_share_btn, "field 'mPageShareBtn'", ImageButton.class);
    pageShareBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShare();
      }
    });
    target.mShareBtnContainer = Utils.findRequiredViewAsType(source, R.id.share_btn_container, "field 'mShareBtnContainer'", LinearLayout.class);
    // Horizontal scroll block: a container, a SeekBar, a dark overlay and a preview panel with
    // bookmark and note indicators, a loader, a thumbnail and a page label.
    target.mRlHorScrContainer = Utils.findRequiredViewAsType(source, R.id.rl_hor_scr_container, "field 'mRlHorScrContainer'", RelativeLayout.class);
    target.mSbHorScrBar = Utils.findRequiredViewAsType(source, R.id.sb_hor_scr_bar, "field 'mSbHorScrBar'", SeekBar.class);
    // findRequiredView without a type leaves the overlay as a plain View, so any view class in the
    // layout is accepted here.
    target.mViewHorScrDarkOverlay = Utils.findRequiredView(source, R.id.v_hor_scr_dark_overlay, "field 'mViewHorScrDarkOverlay'");
    target.mLlHorScrPreviewContainer = Utils.findRequiredViewAsType(source, R.id.ll_hor_scr_preview_container, "field 'mLlHorScrPreviewContainer'", LinearLayout.class);
    target.mLlHorScrPreviewIndicatorsContainer = Utils.findRequiredViewAsType(source, R.id.ll_hor_scr_preview_indicators_container, "field 'mLlHorScrPreviewIndicatorsContainer'", LinearLayout.class);
    target.mIvHorScrPreviewBookmarkIndicator = Utils.findRequiredViewAsType(source, R.id.iv_hor_scr_preview_bookmark_indicator, "field 'mIvHorScrPreviewBookmarkIndicator'", ImageView.class);
    target.mIvHorScrPreviewNoteIndicator = Utils.findRequiredViewAsType(source, R.id.iv_hor_scr_preview_note_indicator, "field 'mIvHorScrPreviewNoteIndicator'", ImageView.class);
    target.mLlHorScrPreviewThumbAndPagesContainer = Utils.findRequiredViewAsType(source, R.id.ll_hor_scr_preview_thumb_and_pages_container, "field 'mLlHorScrPreviewThumbAndPagesContainer'", LinearLayout.class);
    target.mPbHorScrPreviewLoader = Utils.findRequiredViewAsType(source, R.id.pb_hor_scr_preview_loader, "field 'mPbHorScrPreviewLoader'", ProgressBar.class);
    target.mIvHorScrPreviewThumb = Utils.findRequiredViewAsType(source, R.id.iv_hor_scr_preview_thumb, "field 'mIvHorScrPreviewThumb'", ImageView.class);
    target.mTvHorScrPreviewPages = Utils.findRequiredViewAsType(source, R.id.tv_hor_scr_preview_pages, "field 'mTvHorScrPreviewPages'", TextView.class);
    // Vertical scroll block mirrors the horizontal one id for id; changes to one set of fields
    // usually need the same change in the other and in unbind().
    target.mRlVerScrContainer = Utils.findRequiredViewAsType(source, R.id.rl_ver_scr_container, "field 'mRlVerScrContainer'", RelativeLayout.class);
    // The type check is against the app's own VerticalSeekBar class, so the layout must declare
    // exactly that class (or a subclass) under this id.
    target.mSbVerScrBar = Utils.findRequiredViewAsType(source, R.id.sb_ver_scr_bar, "field 'mSbVerScrBar'", VerticalSeekBar.class);
    target.mViewVerScrDarkOverlay = Utils.findRequiredView(source, R.id.v_ver_scr_dark_overlay, "field 'mViewVerScrDarkOverlay'");
    target.mLlVerScrPreviewContainer = Utils.findRequiredViewAsType(source, R.id.ll_ver_scr_preview_container, "field 'mLlVerScrPreviewContainer'", LinearLayout.class);
    target.mLlVerScrPreviewIndicatorsContainer = Utils.findRequiredViewAsType(source, R.id.ll_ver_scr_preview_indicators_container, "field 'mLlVerScrPreviewIndicatorsContainer'", LinearLayout.class);
    target.mIvVerScrPreviewBookmarkIndicator = Utils.findRequiredViewAsType(source, R.id.iv_ver_scr_preview_bookmark_indicator, "field 'mIvVerScrPreviewBookmarkIndicator'", ImageView.class);
    target.mIvVerScrPreviewNoteIndicator = Utils.findRequiredViewAsType(source, R.id.iv_ver_scr_preview_note_indicator, "field 'mIvVerScrPreviewNoteIndicator'", ImageView.class);
    target.mLlVerScrPreviewThumbAndPagesContainer = Utils.findRequiredViewAsType(source, R.id.ll_ver_scr_preview_thumb_and_pages_container, "field 'mLlVerScrPreviewThumbAndPagesContainer'", LinearLayout.class);
    target.mPbVerScrPreviewLoader = Utils.findRequiredViewAsType(source, R.id.pb_ver_scr_preview_loader, "field 'mPbVerScrPreviewLoader'", ProgressBar.class);
    target.mIvVerScrPreviewThumb = Utils.findRequiredViewAsType(source, R.id.iv_ver_scr_preview_thumb, "field 'mIvVerScrPreviewThumb'", ImageView.class);
    target.mTvVerScrPreviewPages = Utils.findRequiredViewAsType(source, R.id.tv_ver_scr_preview_pages, "field 'mTvVerScrPreviewPages'", TextView.class);
    // Lower button bar and the marker submenus are plain LinearLayouts with no listeners of their
    // own; only the buttons inside them forward clicks.
    target.mBottomButtons = Utils.findRequiredViewAsType(source, R.id.lowerButtons, "field 'mBottomButtons'", LinearLayout.class);
    target.mMarkerNoteSubmenu = Utils.findRequiredViewAsType(source, R.id.marker_note_mode_menu, "field 'mMarkerNoteSubmenu'", LinearLayout.class);
    target.mMarkerThinSubmenu = Utils.findRequiredViewAsType(source, R.id.marker_mode_thin_submenu, "field 'mMarkerThinSubmenu'", LinearLayout.class);
    // From here each marker-mode control is bound as a button with a click handler followed by its
    // LinearLayout container.
    view = Utils.findRequiredView(source, R.id.marker_mode_back_btn, "field 'mMarkerBackBtn' and method 'onClickMarkerBack'");
    target.mMarkerBackBtn = Utils.castView(view, R.id.marker_mode_back_btn, "field 'mMarkerBackBtn'", ImageButton.class);
    markerBackBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMarkerBack();
      }
    });
    target.mMarkerBackBtnContainer = Utils.findRequiredViewAsType(source, R.id.marker_mode_back_btn_container, "field 'mMarkerBackBtnContainer'", LinearLayout.class);
    // The thin button and the three numbered thin buttons after it each have their own handler
    // method, onClickMarkerThin, onClickThin1, onClickThin2 and onClickThin3, rather than one
    // shared handler.
    view = Utils.findRequiredView(source, R.id.thin_btn, "field 'mMarkerThinBtn' and method 'onClickMarkerThin'");
    target.mMarkerThinBtn = Utils.castView(view, R.id.thin_btn, "field 'mMarkerThinBtn'", ImageButton.class);
    thinBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMarkerThin();
      }
    });
    target.mMarkerThinBtnContainer = Utils.findRequiredViewAsType(source, R.id.thin_btn_container, "field 'mMarkerThinBtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.thin1_btn, "field 'mMarkerThin1Btn' and method 'onClickThin1'");
    target.mMarkerThin1Btn = Utils.castView(view, R.id.thin1_btn, "field 'mMarkerThin1Btn'", ImageButton.class);
    thin1BtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickThin1();
      }
    });
    target.mMarkerThin1BtnContainer = Utils.findRequiredViewAsType(source, R.id.thin1_btn_container, "field 'mMarkerThin1BtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.thin2_btn, "field 'mMarkerThin2Btn' and method 'onClickThin2'");
    target.mMarkerThin2Btn = Utils.castView(view, R.id.thin2_btn, "field 'mMarkerThin2Btn'", ImageButton.class);
    thin2BtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickThin2();
      }
    });
    target.mMarkerThin2BtnContainer = Utils.findRequiredViewAsType(source, R.id.thin2_btn_container, "field 'mMarkerThin2BtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.thin3_btn, "field 'mMarkerThin3Btn' and method 'onClickThin3'");
    target.mMarkerThin3Btn = Utils.castView(view, R.id.thin3_btn, "field 'mMarkerThin3Btn'", ImageButton.class);
    thin3BtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickThin3();
      }
    });
    target.mMarkerThin3BtnContainer = Utils.findRequiredViewAsType(source, R.id.thin3_btn_container, "field 'mMarkerThin3BtnContainer'", LinearLayout.class);
    // The erase, color and delete marker buttons repeat the button-then-container pattern with
    // their own handlers.
    view = Utils.findRequiredView(source, R.id.marker_mode_erase_btn, "field 'mMarkerEraseBtn' and method 'onClickMarkerErase'");
    target.mMarkerEraseBtn = Utils.castView(view, R.id.marker_mode_erase_btn, "field 'mMarkerEraseBtn'", ImageButton.class);
    markerEraseBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMarkerErase();
      }
    });
    target.mMarkerEraseBtnContainer = Utils.findRequiredViewAsType(source, R.id.marker_mode_erase_btn_container, "field 'mMarkerEraseBtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.marker_mode_color_btn, "field 'mMarkerColorBtn' and method 'onClickMarkerColor'");
    target.mMarkerColorBtn = Utils.castView(view, R.id.marker_mode_color_btn, "field 'mMarkerColorBtn'", ImageButton.class);
    markerColorBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMarkerColor();
      }
    });
    target.mMarkerColorBtnContainer = Utils.findRequiredViewAsType(source, R.id.marker_mode_color_btn_container, "field 'mMarkerColorBtnContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.marker_mode_delete_btn, "field 'mMarkerDeleteBtn' and method 'onClickMarkerDelete'");
    target.mMarkerDeleteBtn = Utils.castView(view, R.id.marker_mode_delete_btn, "field 'mMarkerDeleteBtn'", ImageButton.class);
    markerDeleteBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMarkerDelete();
      }
    });
    target.mMarkerDeleteBtnContainer = Utils.findRequiredViewAsType(source, R.id.marker_mode_delete_btn_container, "field 'mMarkerDeleteBtnContainer'", LinearLayout.class);
    // Method-only binding: the description names just the handler, no target field is assigned,
    // and unbind() therefore only detaches the listener and clears searchClearView.
    view = Utils.findRequiredView(source, R.id.search_clear, "method 'onClickSearchClear'");
    searchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSearchClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.searchButton, "method 'onClickSearch'");
    searchBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSearch();
      }
    });
    // The pages button gets only a handler here; the fragment reaches its surroundings through
    // mPagesBtnContainer bound earlier.
    view = Utils.findRequiredView(source, R.id.pages_btn, "method 'onClickPages'");
    pagesBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPages();
      }
    });
    // The text-note back and clear views are looked up in the same source as everything else, so
    // they must exist in that hierarchy even if shown rarely.
    view = Utils.findRequiredView(source, R.id.page_text_note_back, "method 'onClickPageTextNoteBack'");
    pageTextNoteBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPageTextNoteBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.page_text_note_clear, "method 'onClickPageTextNoteClear'");
    pageTextNoteClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPageTextNoteClear();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the field can be nulled at the very end while the method keeps using
    // the reference.
    T target = this.target;
    // A second call throws instead of silently doing nothing, because the first call leaves
    // this.target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling every view field stops the fragment from keeping views of a discarded layout alive;
    // the list must match the assignments in the constructor, or a stale reference survives.
    target.details_mRlDetailsContainer = null;
    target.details_mBackFloatBtn = null;
    target.details_tabLayout = null;
    target.details_viewPager = null;
    target.mMainContainer = null;
    target.mTopBarSwitcher = null;
    target.mBackBtn = null;
    target.mFilenameView = null;
    target.mPageNumberView = null;
    target.mKebabButton = null;
    target.mTextNoteBtnContainer = null;
    target.mTextNoteBtn = null;
    target.mMarkerNoteBtnContainer = null;
    target.mMarkerNoteBtn = null;
    target.mBookmarkBtn = null;
    target.mPagesBtnContainer = null;
    target.mBookmarkBtnContainer = null;
    target.mPageShareBtn = null;
    target.mShareBtnContainer = null;
    target.mRlHorScrContainer = null;
    target.mSbHorScrBar = null;
    target.mViewHorScrDarkOverlay = null;
    target.mLlHorScrPreviewContainer = null;
    target.mLlHorScrPreviewIndicatorsContainer = null;
    target.mIvHorScrPreviewBookmarkIndicator = null;
    target.mIvHorScrPreviewNoteIndicator = null;
    target.mLlHorScrPreviewThumbAndPagesContainer = null;
    target.mPbHorScrPreviewLoader = null;
    target.mIvHorScrPreviewThumb = null;
    target.mTvHorScrPreviewPages = null;
    target.mRlVerScrContainer = null;
    target.mSbVerScrBar = null;
    target.mViewVerScrDarkOverlay = null;
    target.mLlVerScrPreviewContainer = null;
    target.mLlVerScrPreviewIndicatorsContainer = null;
    target.mIvVerScrPreviewBookmarkIndicator = null;
    target.mIvVerScrPreviewNoteIndicator = null;
    target.mLlVerScrPreviewThumbAndPagesContainer = null;
    target.mPbVerScrPreviewLoader = null;
    target.mIvVerScrPreviewThumb = null;
    target.mTvVerScrPreviewPages = null;
    target.mBottomButtons = null;
    target.mMarkerNoteSubmenu = null;
    target.mMarkerThinSubmenu = null;
    target.mMarkerBackBtn = null;
    target.mMarkerBackBtnContainer = null;
    target.mMarkerThinBtn = null;
    target.mMarkerThinBtnContainer = null;
    target.mMarkerThin1Btn = null;
    target.mMarkerThin1BtnContainer = null;
    target.mMarkerThin2Btn = null;
    target.mMarkerThin2BtnContainer = null;
    target.mMarkerThin3Btn = null;
    target.mMarkerThin3BtnContainer = null;
    target.mMarkerEraseBtn = null;
    target.mMarkerEraseBtnContainer = null;
    target.mMarkerColorBtn = null;
    target.mMarkerColorBtnContainer = null;
    target.mMarkerDeleteBtn = null;
    target.mMarkerDeleteBtnContainer = null;

    // Each listener is removed before its reference is dropped; swapping the two lines would call
    // setOnClickListener on null and throw, leaving the rest unbound.
    detailsBackBtnView.setOnClickListener(null);
    detailsBackBtnView = null;
    backBtnView.setOnClickListener(null);
    backBtnView = null;
    kebabBtnView.setOnClickListener(null);
    kebabBtnView = null;
    textNoteBtnView.setOnClickListener(null);
    textNoteBtnView = null;
    markerNoteBtnView.setOnClickListener(null);
    markerNoteBtnView = null;
    bookmarkBtnView.setOnClickListener(null);
    bookmarkBtnView = null;
    pageShareBtnView.setOnClickListener(null);
    pageShareBtnView = null;
    markerBackBtnView.setOnClickListener(null);
    markerBackBtnView = null;
    thinBtnView.setOnClickListener(null);
    thinBtnView = null;
    thin1BtnView.setOnClickListener(null);
    thin1BtnView = null;
    thin2BtnView.setOnClickListener(null);
    thin2BtnView = null;
    thin3BtnView.setOnClickListener(null);
    thin3BtnView = null;
    markerEraseBtnView.setOnClickListener(null);
    markerEraseBtnView = null;
    markerColorBtnView.setOnClickListener(null);
    markerColorBtnView = null;
    markerDeleteBtnView.setOnClickListener(null);
    markerDeleteBtnView = null;
    // The method-only views are cleared the same way, since their binding fields are the only
    // handle the binding has on them.
    searchClearView.setOnClickListener(null);
    searchClearView = null;
    searchBtnView.setOnClickListener(null);
    searchBtnView = null;
    pagesBtnView.setOnClickListener(null);
    pagesBtnView = null;
    pageTextNoteBackView.setOnClickListener(null);
    pageTextNoteBackView = null;
    pageTextNoteClearView.setOnClickListener(null);
    pageTextNoteClearView = null;

    // Set last so that if anything above throws, this.target stays non-null and a later call can
    // still reach the target.
    this.target = null;
  }
}
