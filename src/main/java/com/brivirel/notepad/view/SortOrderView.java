/*
 * A two-button panel for choosing sorting by date or by name. The selected state of the buttons
 * always mirrors sortType. A click that changes the type updates the buttons and notifies the
 * single listener, while setSortType updates the buttons without notifying.
 */
package com.brivirel.notepad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.sort.SortType;

public class SortOrderView extends LinearLayout implements View.OnClickListener {

    private Button dateButton;
    private Button nameButton;
    private SortType sortType;
    private OnSortTypeChangeListener sortTypeListener;


    public interface OnSortTypeChangeListener {
        void onSortTypeChanged(SortType newSortType);
    }

    public SortOrderView(Context context) {
        super(context);
        // Set before initViews because updateButtons switches on it, and a switch on a null enum
        // throws.
        sortType = SortType.ST_DATE;
        initViews();
    }

    @SuppressLint("NewApi")
    public SortOrderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sortType = SortType.ST_DATE;
        initViews();
    }

    private void initViews() {
        AppFonts appFonts = AppFonts.getInstance();
        inflate(getContext(), R.layout.sort_order_panel, this);
 
        dateButton = (Button)findViewById(R.id.sort_order_date);
        dateButton.setOnClickListener(this);
        dateButton.setTypeface(appFonts.typeface);
        nameButton = (Button)findViewById(R.id.sort_order_name);
        nameButton.setOnClickListener(this);
        nameButton.setTypeface(appFonts.typeface);
    
        // Center the buttons horizontally
        setGravity(Gravity.CENTER_HORIZONTAL);
        updateButtons();
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
    }    
    
    /**
     * Selects exactly one button for the two known types; any other value leaves both as they
     * were.
     */
    private void updateButtons() {
        switch (sortType) {
        case ST_DATE:
            dateButton.setSelected(true);
            nameButton.setSelected(false);
            break;
        case ST_NAME:
            dateButton.setSelected(false);
            nameButton.setSelected(true);         
            break;
        default:
            break;        
        }
    }

    @Override
    public void onClick(View v) {
        SortType newSortType;
        // Any other id falls back to date sorting.
        switch (v.getId()) {
        case R.id.sort_order_date:
            newSortType = SortType.ST_DATE;
            break;
        case R.id.sort_order_name:
            newSortType = SortType.ST_NAME;
            break;
        default:
            newSortType = SortType.ST_DATE;
            break;
        }
        // Clicking the already active type neither redraws nor notifies.
        if (sortType != newSortType) {
            sortType = newSortType;
            updateButtons();
            notifySortTypeChanged();
        }
    }

    private void notifySortTypeChanged() {
        if (sortTypeListener != null) {
            sortTypeListener.onSortTypeChanged(sortType);
        }
    }

    /**
     * Replaces any earlier listener; null is allowed and turns notification off.
     */
    public void setOnSortTypeChangeListener(OnSortTypeChangeListener listener) {
        sortTypeListener = listener;
    }

    public SortType getSortType() {
        return sortType;
    }

    /**
     * Does not notify the listener; null makes updateButtons throw.
     */
    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        updateButtons();
    }
 
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
        invalidate();
        // Repeats the layout and redraw one second after the immediate pass.
        postDelayed(new Runnable() {
            @Override
            public void run() {
               requestLayout();
               invalidate();
            }
        }, 1000);
    }
}
