/*
 * Shows notepads from a cursor as a grid under one sticky header, where the first cell is an
 * add-new cell and each later cell maps to the cursor row one position earlier. getView does all
 * binding itself: it reuses or creates a cell through newView, moves the cursor, reads a Notepad
 * and fills the thumbnail, overlay, title, date, buttons and progress bar. Each cell's buttons and
 * text area carry the grid position as a tag, and the shared click listeners turn it back into a
 * Notepad through getItem and pass it to the NotepadActionListener. Edit mode, toggled from
 * outside, decides whether the delete and lock buttons show and take clicks.
 */
package com.brivirel.notepad.activity.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.core.model.AppMode;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadDatabase;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.view.utils.TouchOutsiderLayout;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotepadGridAdapter extends CursorAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Chosen once in the constructor and used for every cell's creation date; it is never null
     * once the constructor returns.
     */
    private DateFormat dateFormat = null;
    /**
     * Read by getView on each bind; toggleEditMode does not call notifyDataSetChanged, so a toggle
     * only shows on cells bound afterwards.
     */
    private boolean editMode = false;

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private NotepadApplication app;

    /**
     * Font manager
     */
    private AppFonts fonts;

    /**
     * Size of the thumbnail image.
     */
    private final Point thumbnailSize;
    /**
     * Receives the notepad resolved by the three click listeners.
     */
    private NotepadActionListener listener;
    private View headerView;
    /**
     * gridView and touchOutsider are only used in newView, to register each new cell's touch
     * areas.
     */
    private StickyGridHeadersGridView gridView;
    private TouchOutsiderLayout touchOutsider;

    public NotepadGridAdapter(
            Context context, Cursor c, int baseImageWidth, NotepadActionListener listener, View headerView,
            StickyGridHeadersGridView gridView, TouchOutsiderLayout touchOutsider
    ) {
        // The true flag asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        app = NotepadApplication.getInstance();

        // The device's date format setting is used when it holds a pattern; a pattern
        // SimpleDateFormat rejects falls through to the locale's long date style, and if even that
        // throws, to a fixed year-month-day format.
        String dateFormatString = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        if (dateFormatString != null && dateFormatString.length() != 0) {
            try {
                dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
            } catch (IllegalArgumentException e) {
                // Silently ignore - fall back to default date format for current locale
            }
        }

        if (dateFormat == null) {
            try {
                dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            } catch (Exception e) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            }
        }

        fonts = AppFonts.getInstance();
        // Cell size comes from app settings and is applied to each cell's thumbnail container in
        // newView.
        thumbnailSize = AppSettings.getInstance().getThumbnailSize();
        this.listener = listener;
        this.headerView = headerView;
        this.gridView = gridView;
        this.touchOutsider = touchOutsider;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position reports the same header id, so all cells sit under a single header.
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Always the one header view given to the constructor; convertView is ignored.
        return headerView;
    }

    /**
     * Flips edit mode and returns the new state; cells already on screen keep their look until the
     * grid rebinds them.
     */
    public boolean toggleEditMode() {
        editMode = !editMode;
        return editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) { }

    @Override
    public int getCount() {
        // One extra slot for the add cell at position 0: a cursor with 5 rows gives 6, an empty
        // cursor gives 1, and a null cursor still gives 1.
        return getCursor() == null ? 1 : getCursor().getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the add cell and has no notepad; grid position 3 reads cursor row 2.
        if (position == 0) {
            return null;
        } else {
            Cursor c = (Cursor) super.getItem(position - 1);
            return NotepadDatabase.notepadFromCursor(c);
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == 0) {
            // Fixed id for the add cell; other positions use the row id of the cursor row one
            // position earlier.
            return -10;
        } else {
            return super.getItemId(position - 1);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is only created when there is nothing to recycle; either way the holder is
        // the one newView stored in the tag.
        View result = (convertView == null) ? newView(parent.getContext(), getCursor(), parent) : convertView;
        GridViewHolder holder = (GridViewHolder) result.getTag();

        // Buttons accept clicks only in edit mode; this runs before the position-0 branch, so the
        // add cell gets it too.
        holder.deleteButton.setClickable(editMode);
        holder.lockButton.setClickable(editMode);
        holder.titleView.setSelected(editMode);

        // The add cell clears backgrounds a recycled notepad cell may have left, hides the notepad
        // parts and returns before any tags are set.
        if (position == 0) {
            /// First cell of the grid
            holder.thumbnailFrame.setBackgroundDrawable(null);
            holder.thumbnail.setBackgroundDrawable(null);
            holder.thumbnail.setImageResource(R.drawable.ic_notepad_page_add);
            holder.thumbnailOverlay.setVisibility(View.INVISIBLE);
            holder.textContainer.setClickable(false);
            holder.titleView.setVisibility(View.INVISIBLE);
            holder.dateView.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.lockButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            return result;
        } else {
            // Move to record data
            getCursor().moveToPosition(position - 1);
            // Turned back on because a recycled add cell leaves it unclickable.
            holder.textContainer.setClickable(true);
        }

        // Reads the row the cursor was just moved to, so the move must happen first.
        Notepad notepad = NotepadDatabase.notepadFromCursor(getCursor());

        //// Set up deleteButton and lockButton
        if (editMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.lockButton.setVisibility(View.VISIBLE);
            // The lock button's icon shows the notepad's current lock state.
            if (notepad.isLocked()) {
                holder.lockButton.setBackgroundResource(R.drawable.ic_notepad_locked);
            } else {
                holder.lockButton.setBackgroundResource(R.drawable.ic_notepad_unlocked);
            }
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.lockButton.setVisibility(View.GONE);
        }
        //// End: Set up deleteButton and lockButton

        //// Set up thumbnail and overlay
        holder.thumbnailOverlay.setVisibility(View.VISIBLE);
        // Three overlay styles: an unlocked notepad with more than one page gets the stacked-pages
        // frame, an unlocked one with zero or one page the single-page frame, and a locked one the
        // single-page frame with a clear overlay. The page count is queried from the repository on
        // every bind.
        if (NotepadRepository.countPages(notepad.getId()) > 1 && !notepad.isLocked()) {
            holder.thumbnailFrame.setBackgroundResource(R.drawable.ic_notepad_pages_over_transparent);
            holder.thumbnailOverlay.setBackgroundResource(R.drawable.ic_notepad_pages_over);
        } else if (!notepad.isLocked()) {
            holder.thumbnailFrame.setBackgroundResource(R.drawable.ic_notepad_page_over_transparent);
            holder.thumbnailOverlay.setBackgroundResource(R.drawable.ic_notepad_page_over);
        } else {
            holder.thumbnailFrame.setBackgroundResource(R.drawable.ic_notepad_page_over_transparent);
            holder.thumbnailOverlay.setBackgroundColor(Color.TRANSPARENT);
        }
        if (notepad.isLocked()) {
            // Normal app mode uses the small locked cover and every other mode the full one; the
            // bitmap is cleared so only the cover shows.
            int lockedBgResId = AppSettings.getInstance().getMode() == AppMode.NORMAL
                    ? R.drawable.album_locked_cover_small
                    : R.drawable.album_locked_cover;
            holder.thumbnail.setBackgroundResource(lockedBgResId);
            holder.thumbnail.setImageBitmap(null);
        } else {
            String thumbnailPath = null;
            // A failure to get the path is logged and then handled like having no thumbnail.
            try {
                thumbnailPath = notepad.getThumbnailPath();
            } catch (Exception ex) {
                Logger.log(NotepadGridAdapter.class, ex);
            }

            TemplateCatalog.Template template = TemplateCatalog.findTemplate(notepad.getTemplateId());
            // With no pages or with a thumbnail, the template preview is the background. With pages
            // but no thumbnail path, the notepad's preview file is loaded from its directory as the
            // background instead.
            if (!notepad.hasPages() || thumbnailPath != null)
                holder.thumbnail.setBackgroundResource(template.getPreviewResId());
            else if (thumbnailPath == null) {
                try {
                    String uri = "notepad:///"
                            + Notepad.getDirectory(notepad.getId()).append(Notepad.getPreviewFileName()).toString();

                    BitmapDrawable drawable =
                            new BitmapDrawable(parent.getContext().getResources(), imageLoader.loadImageSync(uri));
                    // setBackground exists only from Jelly Bean on, so older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.thumbnail.setBackgroundDrawable(drawable);
                    } else {
                        holder.thumbnail.setBackground(drawable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clearing the bitmap keeps a recycled cell from showing another notepad's thumbnail.
            if (thumbnailPath == null) {
                holder.thumbnail.setImageBitmap(null);
            } else {
                // Decoded at the edit preview size rather than the cell size, and loaded
                // synchronously while the cell is bound.
                Point editPreviewSize = AppSettings.getInstance().getPreviewSize();
                ImageSize imageSize = new ImageSize(editPreviewSize.x, editPreviewSize.y);
                Bitmap bitmap = imageLoader.loadImageSync(thumbnailPath, imageSize);
                holder.thumbnail.setImageBitmap(bitmap);
            }
        }
        ///// End: Set up thumbnail and overlay

        ///// Set up titleView and dateView
        // Set text only if it has been changed
        if (!holder.titleView.getText().toString().equals(notepad.getTitle()))
            holder.titleView.setText(notepad.getTitle());

        // Date text
        holder.dateView.setText(dateFormat.format(notepad.getCreationDate()));
        // Made visible again because a recycled add cell hides them.
        holder.titleView.setVisibility(View.VISIBLE);
        holder.dateView.setVisibility(View.VISIBLE);
        ///// End: Set up titleView and dateViews

        //////// Set up tags
        holder.deleteButton.setTag(Integer.valueOf(position));
        // These tags hold the grid position, not the cursor row, because the click listeners pass
        // it to getItem, which subtracts one itself.
        holder.lockButton.setTag(Integer.valueOf(position));
        holder.textContainer.setTag(Integer.valueOf(position));
        //////// End: Set up tags

        ///////// Set up Progress Bar
        if (app.isLoading(notepad.getGuid()) && !notepad.isLocked()) {
            // The spinner shows only while the application reports this notepad's guid as loading
            // and the notepad is unlocked.
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        ///////// End: Set up Progress Bar

        return result;
    }

    /**
     * Shared by every cell: reads the grid position from the clicked view's tag and hands the
     * notepad at that position to the listener's delete callback.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Notepad notepad = (Notepad) getItem(position);
            listener.onDeleteClick(notepad);
        }
    };

    /**
     * Same lookup as the delete listener, ending in the lock callback.
     */
    private View.OnClickListener lockClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Notepad notepad = (Notepad) getItem(position);
            listener.onLockClick(notepad);
        }
    };

    /**
     * Attached to the text area, which is unclickable on the add cell, so position 0 does not
     * reach getItem from here.
     */
    private View.OnClickListener openClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Notepad notepad = (Notepad) getItem(position);
            listener.onOpenClick(notepad);
        }
    };

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Create and save inflated view in the holder object
        View view = inflater.inflate(R.layout.item_notepade_grid, null);
        // Storing the holder in the tag lets getView reach the child views without searching
        // again.
        GridViewHolder holder = new GridViewHolder();
        view.setTag(holder);

        // Set image size of this holder
        ViewGroup thumbContainer = (ViewGroup) view.findViewById(R.id.thumbnail_container);
        ViewGroup.LayoutParams dim = thumbContainer.getLayoutParams();
        // Every cell's thumbnail container gets the same fixed size from settings.
        dim.width = thumbnailSize.x;
        dim.height = thumbnailSize.y;

        // Find views
        holder.deleteButton = (Button) view.findViewById(R.id.delete_btn);
        // Listeners are attached once per created cell; the tag set on each bind tells them which
        // notepad is meant.
        holder.deleteButton.setOnClickListener(deleteClickListener);

        holder.lockButton = (Button) view.findViewById(R.id.lock_btn);
        holder.lockButton.setOnClickListener(lockClickListener);

        holder.thumbnailFrame = (ViewGroup) view.findViewById(R.id.thumbnail_frame);
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        holder.thumbnailOverlay = (ImageView) view.findViewById(R.id.thumbnail_over);

        holder.textContainer = (RelativeLayout) view.findViewById(R.id.text_container);
        holder.textContainer.setOnClickListener(openClickListener);

        holder.titleView = (TextView) view.findViewById(R.id.note_title);
        // The title is kept at least as wide as the thumbnail.
        holder.titleView.setMinWidth(thumbnailSize.x);
        holder.titleView.setTypeface(fonts.mainTypeface);

        holder.dateView = (TextView) view.findViewById(R.id.note_creation_date);
        holder.dateView.setTypeface(fonts.mainTypeface);

        holder.progressBar = (ProgressBar) view.findViewById(R.id.romashka);

        // Each created cell registers its four touch areas with the touch-outside layout against
        // the grid view.
        touchOutsider.addTouchTarget(holder.deleteButton, gridView);
        touchOutsider.addTouchTarget(holder.lockButton, gridView);
        touchOutsider.addTouchTarget(holder.thumbnailFrame, gridView);
        touchOutsider.addTouchTarget(holder.textContainer, gridView);

        return view;
    }

    /**
     * Per-cell cache of child views, created in newView and read in getView.
     */
    private static class GridViewHolder {

        Button deleteButton;

        Button lockButton;

        ViewGroup thumbnailFrame;

        ImageView thumbnail;

        ImageView thumbnailOverlay;

        RelativeLayout textContainer;

        TextView titleView;

        TextView dateView;

        ProgressBar progressBar;
    }
}
