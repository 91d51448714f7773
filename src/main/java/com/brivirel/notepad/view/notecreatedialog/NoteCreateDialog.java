/*
 * A dialog for creating a note: a title field above a tabbed pager with one horizontal template
 * list per category. With the listener constructor, tapping a template closes the dialog and
 * passes the typed title (or the default title) and the template to the listener. The keyboard
 * helper shows the title cursor only while the keyboard is open; its listener is added in show and
 * removed in dismiss. cancel marks the dialog so that the next resetTitle returns the pager to the
 * first page.
 */
package com.brivirel.notepad.view.notecreatedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.KeyboardVisibilityHelper;
import com.brivirel.notepad.view.NoteCreation;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

public class NoteCreateDialog extends AlertDialog {

    /**
     * Assigned by initViews from the inflated layout.
     */
    protected CheckBox allPagesCheckBox;
    protected Button cancelButton;
    protected View contentView;
    protected NoSwipeViewPager categoryPager;
    protected Button shareButton;
    protected TextView titleField;
    protected TextView titleView;
    protected TextView singleChooseHintView;

    /**
     * Set by cancel and cleared by show; resetTitle rewinds the pager only when the last close was
     * a cancel.
     */
    private boolean cancelled;
    private KeyboardVisibilityHelper keyboard;

    /**
     * Registered only while the dialog is shown.
     */
    private KeyboardVisibilityHelper.KeyboardListener cursorListener = new KeyboardVisibilityHelper.KeyboardListener() {
        @Override
        public void onKeyboardVisibilityChanged(boolean isOpened) {
            titleField.setCursorVisible(isOpened);

        }
    };
    private PagerSlidingTabStrip tabStrip;
    /**
     * Set only by the two-argument constructor.
     */
    private NoteCreation.OnNoteCreateListener noteCreateListener;

    public interface OnNoteCreateListener {
        void onNoteCreated(String title, TemplateCatalog.Template selectedTemplate);
    }

    public NoteCreateDialog(Activity context) {
        super(context, R.style.DialogTheme);
        // The transparent window lets the inflated layout supply the visible background; the soft
        // keyboard stays hidden when the dialog opens.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        keyboard = new KeyboardVisibilityHelper(context);
        
        initViews();
    }

    /**
     * One page of templates per category. A tap on a template creates the notepad with the typed
     * title, or the default title when none is typed.
     */
    public NoteCreateDialog(Activity context, NoteCreation.OnNoteCreateListener listener) {
        // Builds and binds all views first, so the views hidden below already exist.
        this(context);
        noteCreateListener = listener;
        shareButton.setVisibility(View.GONE);
        allPagesCheckBox.setVisibility(View.GONE);
        singleChooseHintView.setVisibility(View.GONE);
        setPagerAdapter(new CategoryPagerAdapter(TemplateCatalog.getCategories()));
    }

    /**
     * Clears the title before the dialog is reused.
     */
    public void prepare() {
        refresh();
    }

    private void onTemplateChosen(TemplateCatalog.Template template) {
        // Trimmed, so a title made only of spaces also gets the default title.
        String title = titleField.getText().toString().trim();
        if (title.length() == 0) {
            title = getContext().getString(R.string.note_default_title);
        }
        // Dismissed first, so the keyboard is hidden and the cursor listener removed before the
        // callback runs.
        dismiss();
        noteCreateListener.onNoteCreated(title, template);
    }

    /**
     * Builds each category page on demand as an HListView; destroyItem removes it from the pager
     * again.
     */
    private class CategoryPagerAdapter extends PagerAdapter {
        private final List<TemplateCatalog.TemplateCategory> categories;

        CategoryPagerAdapter(List<TemplateCatalog.TemplateCategory> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getTitle();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HListView list = new HListView(container.getContext());
            list.setAdapter(new TemplateListAdapter(categories.get(position).getTemplates()));
            list.setOnItemClickListener(new HListView.OnItemClickListener() {
                @Override
                public void onItemClick(HListView parent, View view, int index, long id) {
                    // Reads the tapped item from that page's adapter by index.
                    onTemplateChosen((TemplateCatalog.Template) parent.getAdapter().getItem(index));
                }
            });
            container.addView(list);
            return list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private static class TemplateListAdapter extends android.widget.BaseAdapter {
        private final List<TemplateCatalog.Template> templates;

        TemplateListAdapter(List<TemplateCatalog.Template> templates) {
            this.templates = templates;
        }

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public Object getItem(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given one; otherwise inflates without attaching, and
            // the list adds it.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false);
            TemplateCatalog.Template template = templates.get(position);
            ((ImageView) view.findViewById(R.id.template_preview)).setImageResource(template.getPreviewResId());
            TextView title = (TextView) view.findViewById(R.id.template_title);
            title.setText(template.getTitleResId());
            title.setTypeface(AppFonts.getInstance().typeface);
            return view;
        }
    }

    private void initViews() {
        contentView = View.inflate(getContext(), R.layout.notepade_create_dialog, null);

        // Zero spacing on every side, so the layout fills the dialog.
        setView(contentView, 0, 0, 0, 0);

        titleView = (TextView) contentView.findViewById(R.id.create_notepade_dialog_title);
        titleField = (TextView) contentView.findViewById(R.id.notepade_title);

        cancelButton = (Button) contentView.findViewById(R.id.create_notepade_dialog_cancel);
        shareButton = (Button) contentView.findViewById(R.id.share_btn);
        allPagesCheckBox = (CheckBox) contentView.findViewById(R.id.all_pages_checkbox);
        singleChooseHintView = (TextView) contentView.findViewById(R.id.single_choose_hint);

        tabStrip = (PagerSlidingTabStrip) contentView.findViewById(R.id.pager_tab_strip);
        // getDimension returns pixels as a float, truncated here.
        tabStrip.setTextSize((int) getContext().getResources().getDimension(
                R.dimen.create_dialog_text_size));
        tabStrip.setTypeface(AppFonts.getInstance().typeface, Typeface.NORMAL);
        categoryPager = (NoSwipeViewPager) contentView.findViewById(R.id.note_category_view_pager);

        tabStrip.setIndicatorBitmap(R.drawable.choose_template_dialog_arrow);

        shareButton.setTypeface(AppFonts.getInstance().typeface);
        cancelButton.setTypeface(AppFonts.getInstance().typeface);
        titleView.setTypeface(AppFonts.getInstance().typeface);
        titleField.setTypeface(AppFonts.getInstance().typeface);
        allPagesCheckBox.setTypeface(AppFonts.getInstance().typeface);
        singleChooseHintView.setTypeface(AppFonts.getInstance().typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteCreateDialog.this.cancel();
            }
        });

        resetTitle();
    }

    /**
     * Clears the typed title and shows the default title as the hint, the same string
     * onTemplateChosen uses for an empty title.
     */
    protected void resetTitle() {
        if (cancelled) {
            categoryPager.setCurrentItem(0);
        }

        titleField.setText(null);
        titleField.setHint(getContext().getString(R.string.note_default_title));
        titleField.setCursorVisible(false);
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        categoryPager.setAdapter(adapter);
        // With zero or one category the tab strip is hidden but still bound to the pager.
        if (adapter.getCount() <= 1){
            tabStrip.setVisibility(View.GONE);

        }

        tabStrip.setViewPager(categoryPager);
    }

    /**
     * Posted so the list has its width. It measures the first item with no constraint and uses
     * that width for every item. Example: a list 600 px wide and an item 200 px wide give a left
     * offset of 200.
     */
    protected void centerItemInList(final HListView listView, final int position) {
       listView.post(new Runnable() {
          @Override
          public void run() {
             int listViewWidth = listView.getWidth();
             View item = listView.getAdapter().getView(0, null, listView);
             int childMeasureSpec = View.MeasureSpec.UNSPECIFIED;
             item.measure(childMeasureSpec, childMeasureSpec);
             int itemWidth = item.getMeasuredWidth();
             int offset = (listViewWidth - itemWidth) / 2;
             listView.setSelectionFromLeft(position, offset);
          }
       }); 
    }

    public void refresh() {
        resetTitle();
    }

    @Override
    public void cancel() {
        // Flagged before the superclass closes the dialog, so resetTitle can see it was cancelled.
        cancelled = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Hides the keyboard first, while the title field can still be used for that.
        if (titleField != null)
            KeyboardVisibilityHelper.hideKeyboard(titleField);

        keyboard.removeListener(cursorListener);
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Cleared on each show, so only a cancel during this showing rewinds the pager.
        cancelled = false;
        keyboard.addListener(cursorListener);
    }
}
