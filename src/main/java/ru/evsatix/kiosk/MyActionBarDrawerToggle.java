package ru.evsatix.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.evsatix.kiosk.fragments.MyCollectionFragment;
import ru.evsatix.kiosk.utils.Log;

/**
 * Links a DrawerLayout to the navigation icon of an action bar or toolbar. The icon also moves
 * through the collection's folders: at the root folder (id -1) a click opens the drawer, and in
 * any other folder it goes to the parent folder.
 */
public class MyActionBarDrawerToggle implements DrawerLayout.DrawerListener {

  /**
   * Describes how the toggle sets the navigation icon and content description
   * of the host's action bar or toolbar.
   */
  public interface Delegate {
    android.content.Context getActionBarThemedContext();
    boolean isNavigationVisible();
    Drawable getThemeUpIndicator();
    void setActionBarUpIndicator(Drawable upDrawable, @StringRes int contentDescRes);
    void setActionBarDescription(@StringRes int contentDescRes);
  }

  /**
   * May be implemented by the host {@link android.app.Activity} to supply its own {@link Delegate}
   * when no {@link Toolbar} is given.
   */
  public interface DelegateProvider {
    @Nullable
    Delegate getDrawerToggleDelegate();
  }

  private final Delegate mActivityImpl;
  private final DrawerLayout mDrawerLayout;

  private boolean mDrawerIndicatorEnabled = true;
  private final int mOpenDrawerContentDescRes;
  private final int mCloseDrawerContentDescRes;
  private DrawerToggle mSlider;

  private boolean mHasCustomUpIndicator;
  private Drawable mHomeAsUpIndicator;

  private View.OnClickListener mToolbarNavigationClickListener;
  private boolean mWarnedForDisplayHomeAsUp = false;

  private MyCollectionFragment mMyCollectionFragment;

  /**
   * Construct a new MyActionBarDrawerToggle without a Toolbar.
   *
   * @param activity                  Host Activity
   * @param drawerLayout              The DrawerLayout to link to
   * @param openDrawerContentDescRes  A String resource to describe the "open drawer" action
   *                                  for accessibility
   * @param closeDrawerContentDescRes A String resource to describe the "close drawer" action
   *                                  for accessibility
   */
  public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, @StringRes int openDrawerContentDescRes,
      @StringRes int closeDrawerContentDescRes) {
    this(activity, null, drawerLayout, null, openDrawerContentDescRes, closeDrawerContentDescRes);
  }

  /**
   * Construct a new MyActionBarDrawerToggle with a Toolbar.
   *
   * @param activity                  Host Activity
   * @param drawerLayout              The DrawerLayout to link to the given Toolbar
   * @param toolbar                   The toolbar whose navigation icon is used as the toggle
   * @param openDrawerContentDescRes  A String resource to describe the "open drawer" action
   *                                  for accessibility
   * @param closeDrawerContentDescRes A String resource to describe the "close drawer" action
   *                                  for accessibility
   */
  public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
      @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
    this(activity, toolbar, drawerLayout, null, openDrawerContentDescRes, closeDrawerContentDescRes);
  }

  /**
   * Construct a new MyActionBarDrawerToggle with an optional Toolbar and an optional custom drawer icon.
   * When no drawable is given, a {@link DrawerArrowDrawableToggle} is used.
   *
   * @param activity                  Host Activity
   * @param toolbar                   The toolbar to use, or null
   * @param drawerLayout              The DrawerLayout to link to
   * @param drawerImage               The image to set in the DrawerToggle, or null
   * @param openDrawerContentDescRes  A String resource to describe the "open drawer" action
   *                                  for accessibility
   * @param closeDrawerContentDescRes A String resource to describe the "close drawer" action
   *                                  for accessibility
   */
  <T extends Drawable & DrawerToggle> MyActionBarDrawerToggle(Activity activity, Toolbar toolbar, DrawerLayout drawerLayout,
      T drawerImage, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
    // The delegate is chosen in this order: a given Toolbar, then a DelegateProvider activity,
    // then DummyDelegate, which changes nothing on screen.
    if (toolbar != null) {
      mActivityImpl = new ToolbarCompatDelegate(toolbar);
      // Toolbar clicks come here. While the drawer indicator is disabled, a click goes to the
      // listener from setToolbarNavigationClickListener, and is ignored if none is set.
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mDrawerIndicatorEnabled) {
            toggle();
          } else if (mToolbarNavigationClickListener != null) {
            mToolbarNavigationClickListener.onClick(v);
          }
        }
      });
    } else if (activity instanceof DelegateProvider) {
      mActivityImpl = ((DelegateProvider) activity).getDrawerToggleDelegate();
    } else {
      mActivityImpl = new DummyDelegate(activity);
    }
    mDrawerLayout = drawerLayout;
    mOpenDrawerContentDescRes = openDrawerContentDescRes;
    mCloseDrawerContentDescRes = closeDrawerContentDescRes;
    if (drawerImage == null) {
      // The arrow is built with the delegate's themed context, so it takes the action bar's theme
      // rather than the activity's.
      mSlider = new DrawerArrowDrawableToggle(activity, mActivityImpl.getActionBarThemedContext());
    } else {
      mSlider = drawerImage;
    }
    // This must run after mActivityImpl is assigned, because it reads the default indicator from
    // the delegate. That is the toolbar's icon as captured in its delegate, or null for
    // DummyDelegate.
    mHomeAsUpIndicator = getThemeUpIndicator();
  }

  /**
   * Shows the hamburger icon only when the drawer is closed and the collection is at its root folder;
   * otherwise the arrow is shown.
   */
  public void syncState() {
    // Position 1 (arrow) is used when the drawer is open, when no collection fragment is set, or
    // when a non-root folder is shown. onDrawerClosed always resets to 0, so call this after a
    // folder change to bring the arrow back.
    if (mDrawerLayout.isDrawerOpen(GravityCompat.START) || mMyCollectionFragment == null ||
        mMyCollectionFragment.getCurrentFolderId() != -1) {
      mSlider.setPosition(1);
    } else {
      mSlider.setPosition(0);
    }

    if (mDrawerIndicatorEnabled) {
      // The description names the action a click performs: "close" while the drawer is open,
      // "open" otherwise.
      setActionBarUpIndicator((Drawable) mSlider, mDrawerLayout.isDrawerOpen(GravityCompat.START) ?
          mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
    }
  }

  /**
   * This should be called from your {@code Activity}'s
   * {@link Activity#onConfigurationChanged(android.content.res.Configuration) onConfigurationChanged}
   * method to ensure that the drawer indicator state properly reflects the
   * new configuration.
   *
   * @param newConfig The new configuration
   */
  public void onConfigurationChanged(Configuration newConfig) {
    // An indicator set through setHomeAsUpIndicator is kept. Only the theme default is read again,
    // since it may differ in the new configuration.
    if (!mHasCustomUpIndicator) {
      mHomeAsUpIndicator = getThemeUpIndicator();
    }
    syncState();
  }

  /**
   * This should be called from your {@code Activity}'s {@link Activity#onOptionsItemSelected(android.view.MenuItem)}.
   * @param item The menu item that was selected
   *
   * @return {@code true} if the event was handled here, and false if it was not.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only android.R.id.home is consumed, and only while the drawer indicator is enabled.
    // Otherwise this returns false so the activity can handle the item.
    if (item != null && item.getItemId() == android.R.id.home && mDrawerIndicatorEnabled) {
      toggle();
      return true;
    } else
      return false;
  }

  /**
   * Opens the drawer at the root folder, otherwise navigates to the parent folder.
   */
  private void toggle() {
    // Requires setMyCollectionFragment to have been called first. This method never closes the
    // drawer. At the root it only opens the drawer, and not when the drawer is locked closed.
    final int drawerLockMode = mDrawerLayout.getDrawerLockMode(GravityCompat.START);
    if (mMyCollectionFragment.getCurrentFolderId() == -1) {
      if (drawerLockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
        mDrawerLayout.openDrawer(GravityCompat.START);
      }
    } else {
      mMyCollectionFragment.goToParentFolder();
    }
  }

  /**
   * Set the up indicator to display when the drawer indicator is not
   * being used.
   * Set to null to use the default theme's indicator.
   *
   * @param indicator a drawable to use as a up indicator, or null
   *                  to use the theme's default
   *
   * @see #setDrawerIndicatorEnabled(boolean)
   */
  public void setHomeAsUpIndicator(Drawable indicator) {
    // Passing null goes back to the theme indicator and clears the custom flag, so later
    // configuration changes refresh it again.
    if (indicator == null) {
      mHomeAsUpIndicator = getThemeUpIndicator();
      mHasCustomUpIndicator = false;
    } else {
      mHomeAsUpIndicator = indicator;
      mHasCustomUpIndicator = true;
    }

    // The new indicator is applied at once only while it is showing. Otherwise it is stored until
    // setDrawerIndicatorEnabled(false). A description of 0 makes ToolbarCompatDelegate restore the
    // toolbar's original description.
    if (!mDrawerIndicatorEnabled) {
      setActionBarUpIndicator(mHomeAsUpIndicator, 0);
    }
  }

  /**
   * Set the up indicator to display when the drawer indicator is not
   * being used.
   * Set to 0 to use the default theme's indicator.
   *
   * @param resId an optional resource ID for a drawable to use as an up indicator, or 0
   *              to use the theme's default
   *
   * @see #setDrawerIndicatorEnabled(boolean)
   */
  public void setHomeAsUpIndicator(int resId) {
    Drawable indicator = null;
    if (resId != 0) {
      indicator = mDrawerLayout.getResources().getDrawable(resId);
    }
    setHomeAsUpIndicator(indicator);
  }

  /**
   * Returns whether the DrawerToggle indicator is currently enabled.
   *
   * @return true if the drawer toggle indicator is currently enabled
   */
  public boolean isDrawerIndicatorEnabled() {
    return mDrawerIndicatorEnabled;
  }

  /**
   * Enable or disable the drawer indicator. The indicator defaults to enabled.
   * When disabled, the home-as-up indicator is shown instead.
   *
   * @param enable true to enable, false to disable
   */
  public void setDrawerIndicatorEnabled(boolean enable) {
    // Does nothing when the state is unchanged, so repeated calls do not reapply the icon.
    if (enable != mDrawerIndicatorEnabled) {
      if (enable) {
        setActionBarUpIndicator((Drawable) mSlider, mDrawerLayout.isDrawerOpen(GravityCompat.START)
            ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
      } else {
        setActionBarUpIndicator(mHomeAsUpIndicator, 0);
      }
      mDrawerIndicatorEnabled = enable;
    }
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
    // The offset is clamped to [0, 1]. For example, -0.1 becomes 0 and 1.2 becomes 1.
    mSlider.setPosition(Math.min(1f, Math.max(0, slideOffset)));
  }

  @Override
  public void onDrawerOpened(View drawerView) {
    // A fully open drawer forces position 1, which in DrawerArrowDrawableToggle also turns on the
    // vertical mirror.
    mSlider.setPosition(1);
    if (mDrawerIndicatorEnabled) {
      setActionBarDescription(mCloseDrawerContentDescRes);
    }
  }

  @Override
  public void onDrawerClosed(View drawerView) {
    mSlider.setPosition(0);
    if (mDrawerIndicatorEnabled) {
      setActionBarDescription(mOpenDrawerContentDescRes);
    }
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }

  /**
   * Returns the navigation click listener set with {@link #setToolbarNavigationClickListener(View.OnClickListener)}
   */
  public View.OnClickListener getToolbarNavigationClickListener() {
    return mToolbarNavigationClickListener;
  }

  /**
   * Set an {@link android.view.View.OnClickListener} to respond to toolbar navigation clicks
   * while the drawer indicator is disabled.
   *
   * @param onToolbarNavigationClickListener listener to invoke when the navigation icon in a
   *         {@link Toolbar} is clicked
   */
  public void setToolbarNavigationClickListener(View.OnClickListener onToolbarNavigationClickListener) {
    mToolbarNavigationClickListener = onToolbarNavigationClickListener;
  }

  void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
    // Warns at most once per toggle. Both delegates defined here report the navigation as visible,
    // so only a delegate from a DelegateProvider can trigger this warning.
    if (!mWarnedForDisplayHomeAsUp && !mActivityImpl.isNavigationVisible()) {
      Log.w("MyActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon" +
          " is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
      mWarnedForDisplayHomeAsUp = true;
    }
    mActivityImpl.setActionBarUpIndicator(upDrawable, contentDescRes);
  }

  void setActionBarDescription(int contentDescRes) {
    mActivityImpl.setActionBarDescription(contentDescRes);
  }

  Drawable getThemeUpIndicator() {
    return mActivityImpl.getThemeUpIndicator();
  }

  public void setMyCollectionFragment(MyCollectionFragment myCollectionFragment) {
    mMyCollectionFragment = myCollectionFragment;
  }

  /**
   * A drawable whose appearance follows the drawer slide position.
   */
  interface DrawerToggle {

    /**
     * Specifies the fraction of the Toggle slide that is done
     */
    void setPosition(float position);

    float getPosition();
  }

  /**
   * Arrow drawable toggle that mirrors vertically at its end positions.
   */
  static class DrawerArrowDrawableToggle extends DrawerArrowDrawable implements DrawerToggle {

    private final Activity mActivity;

    public DrawerArrowDrawableToggle(Activity activity, android.content.Context themedContext) {
      super(themedContext);
      mActivity = activity;
    }

    public void setPosition(float position) {
      // The mirror changes only at exactly 0 or 1. In between, the arrow keeps the orientation of
      // the last end it reached, while the progress follows every value.
      if (position == 1f) {
        setVerticalMirror(true);
      } else if (position == 0f) {
        setVerticalMirror(false);
      }
      setProgress(position);
    }

    public float getPosition() {
      return getProgress();
    }
  }

  /**
   * {@link Delegate} that does not change any action bar; used when there is neither a Toolbar
   * nor a {@link DelegateProvider}.
   */
  @SuppressWarnings("deprecation")
  static class DummyDelegate implements Delegate {

    final Activity mActivity;

    DummyDelegate(Activity activity) {
      mActivity = activity;
    }

    @Override
    public boolean isNavigationVisible() {
      // Always true, so this delegate never causes the visibility warning.
      return true;
    }

    @Override
    public void setActionBarUpIndicator(Drawable upDrawable, @StringRes int contentDescRes) {
    }

    @Override
    public void setActionBarDescription(int contentDescRes) {
    }

    @Override
    public Drawable getThemeUpIndicator() {
      // There is no theme indicator here, so disabling the drawer indicator passes null to a no-op
      // setter.
      return null;
    }

    @Override
    public android.content.Context getActionBarThemedContext() {
      return mActivity;
    }
  }

  /**
   * Delegate implementation which wraps around a {@code android.support.v7.widget.Toolbar}.
   */
  @SuppressWarnings("deprecation")
  static class ToolbarCompatDelegate implements Delegate {

    final Toolbar mToolbar;
    final Drawable mDefaultUpIndicator;
    final CharSequence mDefaultContentDescription;

    ToolbarCompatDelegate(Toolbar toolbar) {
      mToolbar = toolbar;
      // The icon and description are captured once, at construction. Later changes to the toolbar
      // are not treated as its defaults.
      mDefaultUpIndicator = toolbar.getNavigationIcon();
      mDefaultContentDescription = toolbar.getNavigationContentDescription();
    }

    @Override
    public void setActionBarUpIndicator(Drawable upDrawable, @StringRes int contentDescRes) {
      mToolbar.setNavigationIcon(upDrawable);
      setActionBarDescription(contentDescRes);
    }

    @Override
    public void setActionBarDescription(@StringRes int contentDescRes) {
      // 0 means no description was given, so the toolbar's original description is restored.
      if (contentDescRes == 0) {
        mToolbar.setNavigationContentDescription(mDefaultContentDescription);
      } else {
        mToolbar.setNavigationContentDescription(contentDescRes);
      }
    }

    @Override
    public Drawable getThemeUpIndicator() {
      return mDefaultUpIndicator;
    }

    @Override
    public android.content.Context getActionBarThemedContext() {
      return mToolbar.getContext();
    }

    @Override
    public boolean isNavigationVisible() {
      // Always true, so the visibility warning never fires with a Toolbar.
      return true;
    }
  }
}
