/*
 * A list popup without arrows whose rows are RowItem objects. RowAdapter inflates or recycles a
 * row layout, shows an icon for setting rows and a margin view for headers, and binds the text,
 * the background and a hidden checkbox. The popup height is the measured height of at most six
 * rows. It is recomputed on every setAdapter call and returned by getPopupHeight, so the base
 * positioning uses it in place of the cached height.
 */
package com.brivirel.notepad.view.popup.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.ListPopup;

import java.util.ArrayList;
import java.util.List;

public class SettingsListPopup extends ListPopup {

    /**
     * Generic over RowItem so subclasses can bind lists of a more specific row type.
     */
    public static class RowAdapter<T extends RowItem> extends ArrayAdapter<T> {

        private LayoutInflater inflater;

        public RowAdapter(Context context, int textViewResourceId, List<T> items) {
            super(context, textViewResourceId, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Stored in the row's tag so a recycled row skips the view lookups.
         */
        private class ViewHolder {
            public ViewGroup root;
            public CheckBox checkBox;
            public TextView title;
            public ImageView icon;
            public View marginView;

            public ViewHolder(ViewGroup root, View margin, ImageView icon, TextView title, CheckBox checkBox) {
                this.root = root;
                this.checkBox = checkBox;
                this.title = title;
                this.icon = icon;
                this.marginView = margin;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.settings_popup_row, null);

                ViewGroup row = (ViewGroup) convertView.findViewById(R.id.root);
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                View marginView = convertView.findViewById(R.id.margin_view);
                TextView title = (TextView) convertView.findViewById(R.id.title);

                title.setTypeface(AppFonts.getInstance().typeface);

                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                viewHolder = new ViewHolder(row, marginView, icon, title, checkBox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final T item = getItem(position);

            // Each branch sets both icon and margin visibility, because a recycled row may have
            // shown the other type.
            switch (item.getType()) {
            case HEADER:
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.marginView.setVisibility(View.VISIBLE);
                break;
            case SETTING:
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageDrawable(item.getIcon());
                viewHolder.marginView.setVisibility(View.GONE);
                break;
            }

            viewHolder.root.setBackgroundResource(item.getBackgroundRes());
            viewHolder.title.setText(item.getText());

            // hide checkbox
            viewHolder.checkBox.setVisibility(View.GONE);
            // The box stays hidden, but its state mirrors the item. A change to it is written back
            // to this item through the listener set next.
            viewHolder.checkBox.setChecked(item.isChecked());

            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                }
            });

            return convertView;
        }
    }

    private LayoutInflater inflater;
    private int listHeight;
    private ListAdapter adapter;

    public SettingsListPopup(View parent, List<RowItem> list) {
        super(parent);
        // With arrows off, positionAt hides the arrow and changes only the popup's size and place.
        setArrowEnabled(false);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list becomes an empty one, whose measured height is a single divider.
        if (list == null) {
            list = new ArrayList<RowItem>();
        }

        adapter = new RowAdapter<RowItem>(getContext(), R.layout.settings_popup_row, list);
        setAdapter(adapter);

    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        getListView().setAdapter(this.adapter);
        // The measured height becomes the popup height through getPopupHeight, replacing any
        // setHeight value the next time the popup is positioned.
        listHeight = measureListHeight(getListView(), 6);
        listHeight += ViewUtils.dpToPx(0);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected int getPopupHeight() {
        return listHeight;
    }
}
