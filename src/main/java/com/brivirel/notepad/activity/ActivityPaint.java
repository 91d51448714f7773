/*
 * Runs the editor for one notepad: it opens the notepad's active page in a LayerFragment, shows a
 * grid of pages to switch between, and shares or prints chosen pages. The LayerFragment reports
 * the tool bar's pages state through pagesListener, the settings popup reports actions through
 * settingsListener, and the page selection view returns chosen pages to sharePagesListener.
 * Switching pages, adding a page and leaving all share one step: the current fragment lets go of
 * the tool header and saves its layers before a new fragment or finish follows.
 */
package com.brivirel.notepad.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivirel.notepad.activity.analytics.PageListAdapter;
import com.brivirel.notepad.activity.analytics.SaveProgressActivity;
import com.brivirel.notepad.activity.analytics.ShareTarget;
import com.brivirel.notepad.activity.layers.LayerFragment;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.provider.GallerySnapshotProvider;
import com.brivirel.notepad.data.provider.NotepadFileProvider;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.KeyboardVisibilityHelper;
import com.brivirel.notepad.view.PageSelectionView;
import com.brivirel.notepad.view.popup.settings.SettingsItem;
import com.brivirel.notepad.view.popup.settings.SettingsPopup;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain;
import com.brivirel.notepad.view.toolbar.ToolHeaderBar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor: the tool bar, the text settings panel and a LayerFragment on the notepad's active
 * page. Leaving saves the page and returns to the grid.
 */
public class ActivityPaint extends SaveProgressActivity {
    /**
     * The fragment for the open page; it is replaced on each page switch, and every later call
     * goes to the newest one.
     */
    private LayerFragment layerFragment;
    /**
     * Container of the pages grid; its visibility tells onNoteIdReceived whether the grid needs
     * fresh data.
     */
    private View pagesView;
    /**
     * Its adapter exists only after the first showPages.
     */
    private GridView pagesList;
    private PageSelectionView pageSelectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);
        // The notepad arrives in the intent as a Serializable extra and must be present, since its
        // id is read right away.
        Notepad notepad = (Notepad) getIntent().getSerializableExtra("notepad_entity");
        // NEW_PAGE inserts and activates an empty page only on the first creation; after
        // recreation savedInstanceState is set, so no second page is added.
        if (savedInstanceState == null && "NEW_PAGE".equals(getIntent().getStringExtra("MODE"))) {
            NotepadRepository.setActivePage(notepad.getId(), NotepadRepository.insertEmptyPage(notepad.getId()));
        }
        NotepadPage page = NotepadRepository.getActivePage(notepad.getId());
        // With no active page, a fresh empty page is opened; it is inserted but not made active
        // here.
        long pageId = page != null ? page.getId() : NotepadRepository.insertEmptyPage(notepad.getId());
        pagesView = findViewById(R.id.pages_view);
        pagesList = (GridView) findViewById(R.id.pages_list);
        pageSelectionView = (PageSelectionView) findViewById(R.id.page_selection);
        pagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the adapter's row id for the tapped item, taken as the page id.
                switchToPage(id);
            }
        });
        findViewById(R.id.add_page_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts an empty page into the current fragment's notepad and switches to it,
                // which also makes it the active page.
                switchToPage(NotepadRepository.insertEmptyPage(layerFragment.getNotepad().getId()));
            }
        });
        ((ToolHeaderBar) findViewById(R.id.tool_header)).setOnPaintSettingsClickListener(settingsListener);
        openPage(pageId);
    }

    /** Shows the page in a new LayerFragment; the one before lets go of its page and saves it. */
    private void openPage(long pageId) {
        // The old fragment gives up the tool header and saves its page before the new one replaces
        // it; on the first call there is no old fragment.
        if (layerFragment != null) {
            layerFragment.detachFromHeader();
            layerFragment.saveLayers(false);
        }
        // All setters run before commit, which only schedules the replace, so the fragment has
        // them when its own lifecycle starts.
        layerFragment = new LayerFragment();
        layerFragment.setOpenListener(pagesListener);
        layerFragment.setActivePageId(pageId);
        layerFragment.setToolHeader((ToolHeaderBar) findViewById(R.id.tool_header));
        layerFragment.setLayerStateSource(new KeyboardVisibilityHelper(this));
        layerFragment.setTextSettingsPanel((TextSettingsPanelMain) findViewById(R.id.text_settings_panel));
        getSupportFragmentManager().beginTransaction().replace(R.id.layer_fragment, layerFragment).commit();
    }

    /** Shows the busy indicator while the page loads or an image is being prepared. */
    public void showBusyIndicator() {
        findViewById(R.id.busy_indicator).setVisibility(View.VISIBLE);
    }

    public void hideBusyIndicator() {
        findViewById(R.id.busy_indicator).setVisibility(View.GONE);
    }

    /** The layers were laid out again after the keyboard closed. */
    public void onLayersRefreshed() {
        findViewById(R.id.layer_fragment).requestLayout();
    }

    @Override
    public void onBackPressed() {
        // Same release and save as a page switch; finish is called directly instead of
        // super.onBackPressed.
        layerFragment.detachFromHeader();
        layerFragment.saveLayers(false);
        finish();
    }

    // The pages view (opened by the tool bar's pages button, through the LayerFragment) and sharing.

    private final LayerFragment.OpenStateListener pagesListener = new LayerFragment.OpenStateListener() {
        @Override
        public void onStateChanged(ToolHeaderBar.PagesViewState state) {
            // Any state other than OPENED hides the grid.
            if (state == ToolHeaderBar.PagesViewState.OPENED) {
                showPages();
            } else {
                hidePages();
            }
        }
    };

    /** Lists the notepad's pages, the active one marked. */
    private void showPages() {
        Notepad notepad = layerFragment.getNotepad();
        // A new adapter is made each time the grid opens, over a cursor of the notepad's pages,
        // with the thumbnail size and the notepad's template.
        PageListAdapter adapter = new PageListAdapter(this, NotepadRepository.queryPages(notepad.getId()),
                getResources().getDimensionPixelSize(R.dimen.pages_page_size),
                TemplateCatalog.findTemplate(notepad.getTemplateId()), notepad);
        pagesList.setAdapter(adapter);
        // Subtracting 1 turns the count into a zero-based grid index: a count of 3 marks position
        // 2.
        int position = NotepadRepository.countPagesUpTo(notepad.getId(), layerFragment.getPage().getId()) - 1;
        adapter.setSelectedPosition(position);
        // The adapter's own mark and the grid's checked state are set to the same position.
        pagesList.setItemChecked(position, true);
        pagesView.setVisibility(View.VISIBLE);
    }

    private void hidePages() {
        pagesView.setVisibility(View.GONE);
        // No adapter exists before the first showPages; changeCursor(null) closes the old cursor,
        // so a hidden grid holds no open query.
        if (pagesList.getAdapter() != null) {
            ((CursorAdapter) pagesList.getAdapter()).changeCursor(null);
        }
    }

    /** Closes the pages view; another page than the open one becomes the active page and opens. */
    private void switchToPage(long pageId) {
        ((ToolHeaderBar) findViewById(R.id.tool_header)).setPagesViewState(ToolHeaderBar.PagesViewState.CLOSED);
        hidePages();
        // Tapping the open page only closes the grid; another page is stored as active before
        // openPage saves the old one and shows the new one.
        if (pageId != layerFragment.getPage().getId()) {
            NotepadRepository.setActivePage(layerFragment.getNotepad().getId(), pageId);
            openPage(pageId);
        }
    }

    /** A page save ended: the pages view shows its new thumbnail. */
    @Override
    protected void onNoteIdReceived(long id) {
        // The grid is only refreshed while visible; the new cursor replaces the old one, which
        // changeCursor closes.
        if (pagesView.getVisibility() == View.VISIBLE) {
            ((CursorAdapter) pagesList.getAdapter()).changeCursor(
                    NotepadRepository.queryPages(layerFragment.getNotepad().getId()));
        }
    }

    private final SettingsPopup.SettingListener settingsListener = new SettingsPopup.SettingListener() {
        @Override
        public void onSettingSelected(SettingsItem.Action action) {
            // Actions not listed fall to default and do nothing.
            switch (action) {
                case SETTINGS_OPEN:
                    // Shared pages show the page as it is now.
                    layerFragment.saveLayers(true);
                    break;
                case SHARE_MAIL:
                case SHARE_PHOTOS:
                case SHARE_PRINTS:
                    // All three share actions open the page selection view with the share source
                    // each action maps to, the notepad and the open page's id; the chosen pages
                    // come back through sharePagesListener.
                    pageSelectionView.show(action.toShareSource(), layerFragment.getNotepad(),
                            layerFragment.getPage().getId(), sharePagesListener);
                    break;
                case SHARE_MORE_APPS:
                    try {
                        // The store link comes from the more_apps_url string resource.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.more_apps_url))));
                    } catch (ActivityNotFoundException e) {
                        // Nothing happens when the device has no store app.
                    }
                    break;
                case WELCOME_GUIDE:
                    // Starts the guide with the same intent ActivityGuide.start builds.
                    startActivity(new Intent(ActivityPaint.this, ActivityGuide.class));
                    break;
                default:
                    break;
            }
        }
    };

    /** The chosen pages go out as PNG images through NotepadFileProvider's share URIs. */
    private final PageSelectionView.OnPagesSelectedListener sharePagesListener = new PageSelectionView.OnPagesSelectedListener() {
        @Override
        public void onPagesSelected(ShareTarget target, List<NotepadPage> pages) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Example: notepad 4 and page 17 with snapshot 3 give
            // "/share/note4/page17/page17_3.png".
            for (NotepadPage page : pages) {
                // The file name carries the page's version, so a changed page is not served from
                // the share cache.
                uris.add(NotepadFileProvider.buildShareUri("/share/note" + page.getNotepadId() + "/page" + page.getId()
                        + "/page" + page.getId() + "_" + page.getSnapshot() + ".png"));
            }
            // One page goes out with ACTION_SEND and a single stream extra; several go out with
            // ACTION_SEND_MULTIPLE and a list under the same key.
            Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/png");
            if (uris.size() == 1) {
                send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            switch (target) {
                case SM_MAIL:
                    send.putExtra(Intent.EXTRA_SUBJECT, layerFragment.getNotepad().getName());
                    // The read grant lets the chosen mail app open the provider URIs.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, getString(R.string.share_chooser_title)));
                    break;
                case SM_PHOTOS:
                    // The same intent, made explicit with setClass, starts GallerySnapshotProvider
                    // as a service instead of going through a chooser.
                    startService(send.setClass(ActivityPaint.this, GallerySnapshotProvider.class));
                    break;
                case SM_PRINT:
                    printPages(uris);
                    break;
                default:
                    break;
            }
        }
    };

    /** Prints the pages, one sheet each, through Android's print manager. */
    private void printPages(final List<Uri> uris) {
        // The notepad's name is both the print job's name and, with ".pdf" added, the document's
        // name.
        final String name = layerFragment.getNotepad().getName();
        ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(name, new PrintDocumentAdapter() {
            // Kept from the last onLayout, because onWrite needs the page size and margins to
            // build the PDF.
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                // One page per URI; true tells the framework the layout changed.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(uris.size()).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                PrintedPdfDocument document = new PrintedPdfDocument(ActivityPaint.this, attributes);
                try {
                    for (Uri uri : uris) {
                        // Each sheet is numbered by how many pages the document already has, so
                        // the numbers run 0, 1, 2 in URI order.
                        PdfDocument.Page sheet = document.startPage(document.getPages().size());
                        // The page image is read back through the content resolver from
                        // NotepadFileProvider's URI.
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        Rect content = sheet.getInfo().getContentRect();
                        // The smaller ratio fits the whole image and keeps its shape: a 500 by 700
                        // content area and a 1000 by 1000 bitmap give min(0.5, 0.7) = 0.5, so the
                        // image is drawn 500 by 500.
                        float scale = Math.min((float) content.width() / bitmap.getWidth(),
                                (float) content.height() / bitmap.getHeight());
                        Canvas canvas = sheet.getCanvas();
                        // Translating before scaling keeps the offset in page units, so the image
                        // starts at the content area's corner.
                        canvas.translate(content.left, content.top);
                        canvas.scale(scale, scale);
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        // Each bitmap is freed once drawn, so only one page image is held at a
                        // time.
                        bitmap.recycle();
                        document.finishPage(sheet);
                    }
                    document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    // ALL_PAGES reports that the whole document was written.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    // An IOException from opening an image or writing the PDF fails the job with
                    // its text.
                    callback.onWriteFailed(e.toString());
                } finally {
                    // The document is closed on success and on failure alike.
                    document.close();
                }
            }
        }, null);
    }
}
