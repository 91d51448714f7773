/*
 * Lists one notepad's pages from a cursor, each cell showing a thumbnail, a one-based page index
 * out of the total, and a progress spinner while the page loads. newView inflates a cell, sizes
 * its thumbnail container and stores a PageViewHolder in its tag; bindView reads a NotepadPage
 * from the current row and fills that holder. getItem and getPage turn a position into a
 * NotepadPage rather than a raw cursor. A selected position set from outside is drawn only on
 * versions before Honeycomb.
 */
package com.brivirel.notepad.activity.analytics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadDatabase;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.free.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class PageListAdapter extends CursorAdapter {

    /**
     * The class to hold references to views for each page item.
     */
    static protected class PageViewHolder {
        /**
         * Gets a background (placeholder or notepad preview) and a foreground bitmap (page
         * thumbnail) set separately.
         */
        ImageView thumbnail;
        TextView indexView;
        ProgressBar progressBar;
        /**
         * Restyled only on versions before Honeycomb, in updateSelectionBackground.
         */
        ViewGroup selectionBackground;
    }

    /**
     * The font manager.
     */
    private AppFonts fonts;

    /**
     * Image loader.
     */
    private ImageLoader imageLoader;

    private NotepadApplication app;

    private LayoutInflater inflater;

    /**
     * Template providing the placeholder preview.
     */
    private final TemplateCatalog.Template placeholderProvider;

    /**
     * Target notepad
     */
    private Notepad notepad;

    /**
     * Size of the thumbnail image.
     */
    private final Point thumbnailSize;

    /**
     * Compared with the cursor position when binding; -1 matches no row.
     */
    private int selectedPosition = -1; // no selection as default

    public PageListAdapter(
            Context context, Cursor c, int imageSize, TemplateCatalog.Template templateProvider, Notepad notepad
    ) {
        // The false flag turns off automatic requery, so content changes show only when the cursor
        // itself is changed or swapped.
        super(context, c, false);
        // Assigned explicitly because the inflater, resources and bindView below all read
        // mContext.
        this.mContext = context;
        this.placeholderProvider = templateProvider;
        this.notepad = notepad;

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fonts = AppFonts.getInstance();
        imageLoader = ImageLoader.getInstance();
        app = NotepadApplication.getInstance();

        // thumbnail container size, scaled from the preview size
        Point editPreviewSize = AppSettings.getInstance().getPreviewSize();
        // Width is the given item size less padding on both sides, and height keeps the edit
        // preview's aspect ratio: imageSize 200 with padding 10 gives width 180, and a 360 by 480
        // preview gives ratio 0.5 and height 240. Both values are truncated to int.
        int originalWidth = imageSize - (int) (2 * mContext.getResources().getDimension(R.dimen.pages_page_padding));
        float thumbnailXyRatio = (float) originalWidth / editPreviewSize.x;
        thumbnailSize = new Point(originalWidth, (int) (editPreviewSize.y * thumbnailXyRatio));
    }

    private void updateSelectionBackground(Cursor cursor, PageViewHolder holder) {
        // From Honeycomb on this does nothing and selectionBackground is left as the layout
        // defines it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (cursor.getPosition() == selectedPosition) {
                holder.selectionBackground.setBackgroundDrawable(
                        mContext.getResources().getDrawable(R.drawable.apptheme_list_activated_holo)
                );
            } else {
                holder.selectionBackground.setBackgroundDrawable(
                        mContext.getResources().getDrawable(R.drawable.apptheme_activated_background_holo_dark)
                );
            }
        }
    }

    public NotepadPage getPage(int index) {
        // super.getItem moves the shared cursor to index and returns it, so the page is read from
        // that row and the cursor stays there afterwards.
        return NotepadDatabase.pageFromCursor((Cursor) super.getItem(index));
    }

    public void setSelectedPosition(int selectedPosition) {
        // Rebinding all visible cells redraws the highlight.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NotepadPage page = NotepadDatabase.pageFromCursor(cursor);
        PageViewHolder holder = (PageViewHolder) view.getTag();

        //// Set up thumbnail
        if (!notepad.hasPages()) {
            // Set placeholder bitmap
            holder.thumbnail.setBackgroundResource(placeholderProvider.getPreviewResId());
        } else {
            // With pages present, a failed thumbnail path lookup falls back to the notepad's
            // preview file as background, loaded synchronously.
            String thumbnailPath = null;
            try {
                thumbnailPath = Notepad.getPageThumbnailPath(page.getNotepadId(), page.getGuid(), page.getVersion());
            } catch (Exception ex) {
                Logger.log(getClass(), ex);
            }
            if (thumbnailPath == null) { // First look-up of thumbnail failed
                try {
                    String uri = "notepad:///"
                            + Notepad.getDirectory(page.getNotepadId()).append(Notepad.getPreviewFileName()).toString();

                    BitmapDrawable drawable = new BitmapDrawable(
                            context.getResources(),
                            imageLoader.loadImageSync(uri)
                    );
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
        }

        // Looked up again for the foreground image, also when the notepad has no pages; a null
        // result clears the bitmap so a recycled cell drops its old thumbnail.
        String thumbnailPath = null;
        try {
            thumbnailPath = Notepad.getPageThumbnailPath(page.getNotepadId(), page.getGuid(), page.getVersion());
        } catch (Exception ex) {
            Logger.log(getClass(), ex);
        }
        if (thumbnailPath != null) {
            // Load thumbnail image synchronously, set in to holder
            Point editPreviewSize = AppSettings.getInstance().getPreviewSize();
            ImageSize imageSize = new ImageSize(editPreviewSize.x, editPreviewSize.y);
            // Decoded at the edit preview size and loaded synchronously while the cell is bound.
            Bitmap bitmap = imageLoader.loadImageSync(thumbnailPath, imageSize);

            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            holder.thumbnail.setImageBitmap(null);
        }
        //// End: Set up thumbnail

        //// Set up indexView
        String indexViewText = String.format(
                mContext.getString(R.string.page_index), cursor.getPosition() + 1,
                cursor.getCount()
        );
        // Cursor position 0 of 4 rows shows as page 1 of 4 through the page_index format.
        holder.indexView.setText(indexViewText);
        //// End: Set up indexView

        ///////// Set up Progress Bar
        if (app.isLoading(page.getGuid())) {
            // The spinner follows the application's loading state for this page's guid.
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        ///////// End: Set up Progress Bar

        /////// Set up selection background
        updateSelectionBackground(cursor, holder);
        /////// END Set up selection background
    }

    @Override
    public Object getItem(int position) {
        // Returns a NotepadPage rather than the cursor; getPage calls the base getItem, so there
        // is no recursion.
        return getPage(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_page_list, null);

        //// Set up thumbnail container
        ViewGroup thumbContainer = (ViewGroup) view.findViewById(R.id.thumbnail_container);
        ViewGroup.LayoutParams dim = thumbContainer.getLayoutParams();
        dim.width = thumbnailSize.x;
        dim.height = thumbnailSize.y;
        //// End: Set up thumbnail container

        PageViewHolder holder = new PageViewHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnailImg);
        holder.indexView = (TextView) view.findViewById(R.id.indexTxt);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.romashka);
        // selectionBackground is only touched on versions before Honeycomb.
        holder.selectionBackground = (ViewGroup) view.findViewById(R.id.background_selection);

        //// Set up fonts
        holder.indexView.setTypeface(fonts.mainTypeface);
        //// End: Set up fonts

        view.setTag(holder);
        // The tag holds the PageViewHolder that bindView casts back; MultiSelectPageAdapter
        // replaces it with its own holder built from this one.
        return view;
    }
}
