/*
 * An anchored popup whose content is a list layout; it exposes the inner ListView and estimates
 * the height of the first rows.
 */
package com.brivirel.notepad.view.popup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivirel.notepad.free.R;

public class ListPopup extends AnchoredPopup {

    public ListPopup(View anchor) {
        super(anchor);
        inflateListLayout();
    }

    private void inflateListLayout() {
        View contentView = View.inflate(getContext(), R.layout.base_list_popup, null);
        setContentView(contentView);
    }

    /**
     * Adds the unspecified-measure heights of at most maxCount adapter rows to childCount + 1
     * divider heights. Three 48 px rows with 1 px dividers give 144 + 4 = 148. The list must
     * already have an adapter.
     */
    protected int measureListHeight(ListView list, int maxCount) {
        ListAdapter adapter = list.getAdapter();
        int childCount = Math.min(maxCount, adapter.getCount());
        int result = 0;
        for (int i = 0; i < childCount; i++) {
            View child = adapter.getView(i, null, list);
            child.setLayoutParams(list.getLayoutParams());
            child.measure(0, 0);
            result += child.getMeasuredHeight();
        }

        result += list.getDividerHeight() * (childCount+1);
        return result;
    }

    private ListView listView;

    public ListView getListView() {
        return listView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);

    }

    /**
     * This runs from inflateListLayout after the base constructor and sets listView. The content
     * must hold a ListView with id android.R.id.list.
     */
    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);

        if (contentView != null) {
            listView = (ListView) contentView.findViewById(android.R.id.list);
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }
}
