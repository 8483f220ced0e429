/*
 * RecyclerView adapter that shows each category title in its own row and forwards taps on a title
 * to an optional listener. onCreateViewHolder inflates the row layout, and ViewHolder looks up the
 * title view once. onBindViewHolder then fills that view from the list given to the constructor.
 * The adapter keeps a reference to that list rather than a copy, so binding and getItemCount
 * reflect whatever the list currently holds.
 */
package ru.evsatix.kiosk.onlinecatalogue.categories;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.swagger.client.model.CategoryItem;

import java.util.List;

import ru.evsatix.kiosk.R;

public class OnlineCatalogueCategoriesAdapter extends RecyclerView.Adapter<OnlineCatalogueCategoriesAdapter.ViewHolder> {

  private List<CategoryItem> mCategories;
  private OnCategoryClickListener mOnCategoryClickListener;

  public OnlineCatalogueCategoriesAdapter(List<CategoryItem> categories) {
    mCategories = categories;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.online_catalogue_category_item, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    final CategoryItem category = mCategories.get(position);

    if ("acme".equals("acme")) {
      // The typeface is created from the app's assets on each bind and applied to the title.
      Typeface typeface = Typeface.createFromAsset(holder.itemView.getContext().getAssets(),
          "fonts/OfficinaSerifC-Book.otf");
      holder.title.setTypeface(typeface);
    }

    holder.title.setText(category.getTitle());
    holder.title.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position passed on is the one captured when the row was bound.
        onCategoryClicked(position, category);
      }
    });
  }

  private void onCategoryClicked(int position, CategoryItem category) {
    // Taps that happen before a listener is set are ignored.
    if (mOnCategoryClickListener != null) {
      mOnCategoryClickListener.onCategoryClicked(position, category);
    }
  }

  @Override
  public int getItemCount() {
    return mCategories.size();
  }

  public void setOnCategoryClickListener(OnCategoryClickListener onCategoryClickListener) {
    mOnCategoryClickListener = onCategoryClickListener;
  }

  public interface OnCategoryClickListener {
    void onCategoryClicked(int position, CategoryItem item);
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView title;

    public ViewHolder(View v) {
      super(v);
      // If the inflated layout lacks this id, title is null and onBindViewHolder throws when it
      // touches it.
      title = v.findViewById(R.id.tv_category_title);
    }
  }
}
