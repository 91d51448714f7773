/*
 * Shows an overlay panel over the page for choosing which pages to share. show loads the notepad's
 * pages into a multi-select adapter, selects the current page and titles the share button. Tapping
 * grid items toggles them, and the checkbox selects or clears all of them. The share button
 * collects the selected pages in grid order, hides the panel and hands the pages on. hide gives
 * the adapter a null cursor, so every show builds a new adapter. The share button stays enabled
 * only while at least one page is selected.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.brivirel.notepad.activity.analytics.MultiSelectPageAdapter;
import com.brivirel.notepad.activity.analytics.ShareTarget;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the pages to share: the notepad's pages, each with its selection mark, an "all pages" box
 * and a share button named after the share target. It starts with the current page selected.
 */
public class PageSelectionView extends LinearLayout {

    public enum SelectionMode {
        MULTIPLE_CHOOSE, SINGLE_CHOOSE
    }

    public interface OnPagesSelectedListener {
        void onPagesSelected(ShareTarget target, List<NotepadPage> pages);
    }

    private final GridView list;
    private final CheckBox allPagesCheckBox;
    private final Button shareButton;
    /**
     * Rebuilt by every show call; hide takes its cursor away.
     */
    private MultiSelectPageAdapter adapter;
    private ShareTarget target;
    private OnPagesSelectedListener listener;

    public PageSelectionView(Context context) {
        this(context, null);
    }

    public PageSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.notepads_grid_bg);
        // Touches stop here and do not reach the page below.
        setClickable(true);
        setVisibility(GONE);
        inflate(context, R.layout.page_selection_view, this);
        list = (GridView) findViewById(R.id.share_pages_list);
        allPagesCheckBox = (CheckBox) findViewById(R.id.all_pages_checkbox);
        shareButton = (Button) findViewById(R.id.share_btn);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The box takes the boolean that toggleSelected returns, so it follows the
                // adapter's selection after each tap.
                allPagesCheckBox.setChecked(adapter.toggleSelected(position));
                shareButton.setEnabled(adapter.getSelectedCount() > 0);
            }
        });
        allPagesCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already flipped when the click arrives, so isChecked gives the
                // new state.
                adapter.setAllSelected(allPagesCheckBox.isChecked());
                shareButton.setEnabled(adapter.getSelectedCount() > 0);
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NotepadPage> pages = new ArrayList<NotepadPage>();
                // Walks positions in adapter order, so pages reach the listener in grid order.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.isSelected(i)) {
                        pages.add(adapter.getPage(i));
                    }
                }
                // The pages are gathered before hide runs, because hide replaces the adapter's
                // cursor with null; the panel is already gone when the listener runs.
                hide();
                listener.onPagesSelected(target, pages);
            }
        });
        findViewById(R.id.share_cancel_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Lists the notepad's pages with the current one selected; the share button hands the selected
     * pages to the listener.
     */
    public void show(ShareTarget target, Notepad notepad, long currentPageId, OnPagesSelectedListener listener) {
        this.target = target;
        this.listener = listener;
        // Releases the previous adapter's cursor before a new adapter replaces it; the panel stays
        // hidden until everything is set.
        hide();
        adapter = new MultiSelectPageAdapter(getContext(), NotepadRepository.queryPages(notepad.getId()),
                getResources().getDimensionPixelSize(R.dimen.pages_page_size),
                TemplateCatalog.findTemplate(notepad.getTemplateId()), notepad);
        list.setAdapter(adapter);
        // The count of pages up to the current one, minus one, is taken as its position in the
        // grid; for example, a count of 3 selects position 2.
        allPagesCheckBox.setChecked(
                adapter.setSelected(NotepadRepository.countPagesUpTo(notepad.getId(), currentPageId) - 1, true));
        shareButton.setEnabled(adapter.getSelectedCount() > 0);
        shareButton.setText(target.getTitle());
        // Made visible only after the adapter and the buttons are ready.
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
        if (adapter != null) {
            // Gives the adapter a null cursor, so the page list is released while the panel is
            // hidden.
            adapter.changeCursor(null);
        }
    }
}
