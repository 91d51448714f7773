package com.brivirel.notepad.activity.analytics;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.view.PageSelectionView.SelectionMode;

import java.util.Arrays;

/**
 * Adds one selection flag per cursor row. selectedCount must always equal the number of true
 * entries in selected.
 */
public class MultiSelectPageAdapter extends PageListAdapter {

    private static class MultiSelectViewHolder extends PageViewHolder {
        TextView shareIndexView;
        ImageView selectedIndicator;

        /**
         * Copies the base fields so the base bindView still finds them after newView replaces the
         * tag with this holder.
         */
        public MultiSelectViewHolder(PageViewHolder holder) {
            indexView = holder.indexView;
            progressBar = holder.progressBar;
            thumbnail = holder.thumbnail;
            selectionBackground = holder.selectionBackground;
        }
    }

    /**
     * How user can select pages: multiple or single.
     */
    private SelectionMode selectionMode = SelectionMode.MULTIPLE_CHOOSE;

    /**
     * Accounting selection.
     */
    private boolean[] selected = new boolean[0];

    /**
     * Optimization: caches total count of selected pages.
     */
    private int selectedCount;

    /**
     * Selects the provided item again if nothing stays selected.
     * Makes changes only if selection mode is {@link SelectionMode#SINGLE_CHOOSE single choose}.
     *
     * @param selectedPagePosition newly selected item position
     * @param newSelectedState     if new item selected
     */
    private void applySingleChoiceSelect(int selectedPagePosition, boolean newSelectedState) {
        switch (selectionMode) {
            case SINGLE_CHOOSE:
                // Deselecting the only selected item in single mode selects it again, so one item
                // always stays selected.
                if (selectedCount == 0) {
                    setSelected(selectedPagePosition, true);
                }
                break;
        }
    }

    /**
     * Deselects all items before a new selection if selection mode is {@link SelectionMode#SINGLE_CHOOSE single choose}.
     *
     * @param selectedPagePosition newly changed item position
     * @param newSelectedState     if new item is going to be selected
     */
    private void applySingleChoiceDeselect(int selectedPagePosition, boolean newSelectedState) {
        switch (selectionMode) {
            case SINGLE_CHOOSE:
                // Selecting in single mode clears everything first, so after the increment
                // selectedCount is 1.
                if (newSelectedState) {
                    setAllSelected(false);
                }
                break;
        }
    }

    /**
     * Whether there are more than 1 item selected, deselects items from the end until one is left
     */
    private void enforceSingleChoice() {
        if (selectionMode == SelectionMode.SINGLE_CHOOSE) {
            // Clears from the last index down, so the lowest selected index survives. For example,
            // selected rows 1, 4 and 6 keep only row 1.
            for (int index = getCount() - 1; index >= 0 && selectedCount > 1; index--) {
                setSelected(index, false);
            }
        }
    }

    /**
     * Construct adapter and reset selection
     */
    public MultiSelectPageAdapter(
            Context context, Cursor c, int imageSize, TemplateCatalog.Template templateProvider, Notepad notepad
    ) {
        super(context, c, imageSize, templateProvider, notepad);
        resetSelection();
    }

    /**
     * Reset previous selection by selecting none of items.
     * Reallocates the selection array if the page count was changed.
     */
    public void resetSelection() {
        final Cursor cursor = getCursor();
        // A null cursor keeps the current array. The array is reallocated only when the row count
        // changes, and no change notification is sent.
        if (cursor != null && selected.length != cursor.getCount()) {
            selected = new boolean[cursor.getCount()];
        }
        Arrays.fill(selected, false);
        selectedCount = 0;
    }

    /**
     * Chooses how user can select items.
     * Selection mode will be applied as next time when selection changed.
     *
     * @param choose mode
     */
    public void setSelectionMode(SelectionMode choose) {
        selectionMode = choose;
        // Switching to SINGLE_CHOOSE trims an existing multi-selection right away.
        enforceSingleChoice();
    }

    /**
     * Selects or deselects all items.
     *
     * @param state if all items should be selected (otherwise will be unselected)
     */
    public void setAllSelected(boolean state) {
        Arrays.fill(selected, state);
        // selectedCount is kept equal to the number of flags set.
        if (state)
            selectedCount = selected.length;
        else
            selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Selects or deselects particular item supplied with currently available set of selected items.
     *
     * @param position of interest
     * @param state    or its selection state
     * @return true if all items from the current adapter cursor selected
     */
    public boolean setSelected(int position, boolean state) {
        // Out-of-range positions change nothing and only report the current all-selected state.
        if (position < 0 || position >= selected.length)
            return isAllSelected();
        // Order matters here. Others are cleared before this flag flips, and the reselect check
        // runs after the count is updated.
        applySingleChoiceDeselect(position, state);
        if (selected[position] != state) {
            if (state)
                selectedCount++;
            else
                selectedCount--;
            selected[position] = state;
            notifyDataSetChanged();
        }

        applySingleChoiceSelect(position, state);
        return isAllSelected();
    }

    public boolean isAllSelected() {
        // An empty list never counts as all selected.
        return selectedCount > 0 && selectedCount == selected.length;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        final int itemIndex = cursor.getPosition();
        MultiSelectViewHolder holder = (MultiSelectViewHolder) view.getTag();

        String textIndex =
                String.format(mContext.getString(R.string.page_index), itemIndex + 1, cursor.getCount());
        holder.shareIndexView.setText(textIndex);
        // Indexes selected by cursor row, so the array length has to match the cursor's row count.
        holder.selectedIndicator.setSelected(selected[itemIndex]);

        // In single choice mode use different selector
        switch (selectionMode) {
            case MULTIPLE_CHOOSE:
                holder.selectedIndicator.setImageResource(R.drawable.selector_btn_selected_multiple);
                break;
            case SINGLE_CHOOSE:
                holder.selectedIndicator.setImageResource(R.drawable.selector_btn_selected_single);
                break;
        }
    }

    /**
     *
     * @return total count of selected pages
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Inverts selection mode of particular item.
     *
     * @param position of interest
     * @return true if all items selected as the result of performed action
     */
    public boolean toggleSelected(int position) {
        // position must be within the array. Unlike setSelected there is no bounds check, so an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        return setSelected(position, !selected[position]);
    }

    /**
     *
     * @param position of interest
     * @return true if item selected (for current adapter's list of pages)
     */
    public boolean isSelected(int position) {
        // Same bounds rule as toggleSelected.
        return selected[position];
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        MultiSelectViewHolder holder = new MultiSelectViewHolder((PageViewHolder) view.getTag());

        view.setTag(holder);

        holder.shareIndexView = (TextView) view.findViewById(R.id.share_page_indicator);
        holder.selectedIndicator = (ImageView) view.findViewById(R.id.share_selected_indicator);
        // The base index text is hidden, and shareIndexView shows the same page index instead.
        holder.indexView.setVisibility(View.GONE); // Page position indicator (bottom)
        holder.selectedIndicator.setVisibility(View.VISIBLE);
        holder.shareIndexView.setVisibility(View.VISIBLE);
        holder.shareIndexView.setTypeface(AppFonts.getInstance().mainTypeface);

        return view;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        final Cursor swappedCursor = super.swapCursor(newCursor);
        resetSelection();
        return swappedCursor;
    }
}
