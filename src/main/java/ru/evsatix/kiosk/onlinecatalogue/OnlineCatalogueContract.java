/*
 * Pairs the View and Presenter interfaces of the online catalogue screen so that each side is
 * written against the other's contract. The presenter decides which state and which list to show,
 * then calls the view's show and set methods. The view is bound to the presenter through BaseView,
 * renders what it is given, and reports animation progress back through AnimationCallback.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.support.annotation.NonNull;

import io.swagger.client.model.CategoryItem;
import io.swagger.client.model.Issue;
import io.swagger.client.model.Magazine;

import java.util.List;

import ru.evsatix.kiosk.BasePresenter;
import ru.evsatix.kiosk.BaseView;

public class OnlineCatalogueContract {
    interface View extends BaseView<Presenter> {

        void finish();
        void showCategories(List<CategoryItem> categories);
        void showSubscribeDialog();
        void showUnsubscribeDialog();
        void showNaDialog();
        void setMagazineDescription(String description);
        void showSearch();
        /**
         * Lets the presenter pull the current query text from the view, since search receives no
         * query argument.
         */
        String getSearchQuery();
        void showSearchLoading();
        void hideSearchLoading();
        void showSearchResult(List<Magazine> magazineList);
        void setQuery(String query);
        void showIssues(Magazine magazine, List<Issue> issues);
        void setState(OnlineCatalogueState state, boolean animate);
        /**
         * Same as the two-argument form but adds a callback for the animation's midpoint and end.
         */
        void setState(OnlineCatalogueState state, boolean animate, AnimationCallback callback);
        void showMagazines(List<Magazine> magazines);

        void fadeInProgress(AnimationCallback callback);
        void fadeOutProgress(AnimationCallback callback);

        void fadeInContent(AnimationCallback callback);
        void fadeOutContent(AnimationCallback callback);

        void setTitle(@NonNull String title);
        void setTitle(@NonNull int titleRes);

        boolean isActive();
    }

    interface Presenter extends BasePresenter {
        void showMagazines(CategoryItem category, boolean animate);
        void showCatalogue(boolean animate);
        void showCategories(boolean animate);
        void showSearch(boolean animate);
        void search(boolean animate);
        void onBackPressed();
        void retry();
        void showIssues(Magazine magazine, boolean animate);
        void setState(OnlineCatalogueState state, boolean animate);
        OnlineCatalogueState getState();

        void timerCancel();
        void timerStartOrReset();
    }
}
