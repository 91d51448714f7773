/*
 * Static helpers for the notepad UI: unit conversion, bitmap sampling sizes, view geometry, view
 * tree upkeep, device checks and notepad file work. The geometry methods share one path:
 * getGlobalRect gives a view's on-screen rect including the scale of the view and its ancestors,
 * found through getParentGroup, and getRelativeRect, containsPoint and getExpandedRect build on
 * it. attachPages copies a notepad with its pages and text items into the repository, copies each
 * page file, then checks the result with isNotepadValid, which deletes the notepad on any
 * mismatch.
 */
package com.brivirel.notepad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.core.Market;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.entity.TextItem;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ViewUtils {
	/**
	 * Change of base: log(8, 2) gives ln 8 / ln 2 = 3.
	 */
	public static double log(double logNumber, double base) {
		return Math.log(logNumber) / Math.log(base);
	}

	public static int dpToPx(float dp) {
		// Uses the application instance's display metrics.
		return dpToPx(NotepadApplication.getInstance(), dp);
	}

	public static int dpToPx(Context context, float dp) {
		// The result is truncated, not rounded: 10 dp at density 1.5 is 15 px, and 0.5 dp at
		// density 1.5 gives 0.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Doubles the sample size while both halved dimensions stay above the request. For
		// 4000x3000 with 1000x1000 requested the halves are 2000x1500, so 1 becomes 2; then 1000
		// is not above 1000 and 2 is returned.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns view rect in global coordinates. If view is moved from (0, 0)
	 * point in different coordinate system it's returned rect will contain this
	 * offset. Can be used to find out view's rect on the screen
	 */
	public static Rect getGlobalRect(View v) {
		final Rect r = new Rect();

		// A null view gives an empty rect at 0,0.
		if (v == null) {
			return r;
		}

		// On API 14 and later the size is scaled by the total scale of the view and its ancestors,
		// then offset to the screen location. The older path scales the rect about a point taken
		// from each ancestor's screen location plus ViewHelper values, up to the first parent that is not
		// a View.
		if (android.os.Build.VERSION.SDK_INT > 13) {
			r.right = (int) (v.getWidth() * getTotalScaleX(v));
			r.bottom = (int) (v.getHeight() * getTotalScaleY(v));

			final int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			r.offset(loc[0], loc[1]);
		}
		else {
			r.right = v.getWidth();
			r.bottom = v.getHeight();

			final int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			r.offset(loc[0], loc[1]);

			while (v != null) {
				v.getLocationOnScreen(loc);
				scaleRect(r, ViewHelper.getScaleX(v), ViewHelper.getScaleY(v), loc[0] + ViewHelper.getPivotX(v), loc[1] + ViewHelper.getPivotY(v));
				v = getParentGroup(v);
			}
		}

		return r;
	}

	/**
	 * Returns view rect relative to given ancestorView, that is moved from
	 * (0,0) point to given ancestorView coordinates (to the point of ancestor's
	 * 0,0). Can be used to measure view's coordinates relative to another view
	 * inside same hierarchy
	 */
	public static Rect getRelativeRect(View ancestor, View child) {
		final Rect r = getGlobalRect(child);

		// Moving by the ancestor's global top-left makes the child's rect relative to it; with a
		// null ancestor the global rect is returned as is.
		if (ancestor != null) {
			final Rect a = getGlobalRect(ancestor);
			r.offset(-a.left, -a.top);
		}

		return r;
	}

	public static MotionEvent createCancelEvent() {
		final long now = SystemClock.uptimeMillis();
		// An event from obtain should be recycled by the caller once it has been dispatched.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
	}

	public static MotionEvent createCancelEvent(MotionEvent from) {
		// Keeps the source gesture's down time, position and meta state so the cancel belongs to
		// the same gesture.
		return MotionEvent.obtain(from.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, from.getX(), from.getY(), from.getMetaState());
	}

	public static void showDialogSafely(final Activity activity, int id) {
		// Any exception from showDialog is logged at debug level and not rethrown.
		try {
			activity.showDialog(id);
		}
		catch (final Exception e) {
            Logger.debug(ViewUtils.class, Log.getStackTraceString(e));
		}
	}

	/**
	 * Scales each edge about the point (transX, transY) and truncates to int: edges 10 and 20 with
	 * pivot 15 and scale 2 become 5 and 25.
	 */
	public static void scaleRect(Rect r, float scaleX, float scaleY, float transX, float transY) {
		r.left = (int) ((r.left - transX) * scaleX + transX);
		r.right = (int) ((r.right - transX) * scaleX + transX);
		r.top = (int) ((r.top - transY) * scaleY + transY);
		r.bottom = (int) ((r.bottom - transY) * scaleY + transY);
	}

    public static void setMargins(View v, int l, int t, int r, int b) {
		// Views whose layout params carry no margins are left unchanged.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	public static void runOnPreDraw(final View v, final Runnable runnable) {
		v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Errors from the runnable are logged so the listener is still removed below.
				try {
					runnable.run();
				}
				catch (final Exception e) {
					Logger.error(ViewUtils.class, e);
				}
				v.getViewTreeObserver().removeOnPreDrawListener(this);
				// Returning true lets the current frame go on drawing.
				return true;
			}
		});

		// Invalidation asks for a draw pass so the listener fires even when nothing else changes.
		v.invalidate();
	}

	public static void setEnabledRecursive(final View view, final boolean value) {
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup)view;
			final int c = group.getChildCount();
			for (int i = 0; i < c; ++i) {
				// Children are handled before the view itself.
				setEnabledRecursive(group.getChildAt(i), value);
			}
		}
		view.setEnabled(value);
	}

    public static void deleteNotepad(Notepad notepad) {
        try {
            // File deletion errors are only printed; the repository record is deleted regardless.
            Notepad.deleteFiles(notepad.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotepadRepository.delete(notepad);
    }

    /**
     * Checks a stored notepad against its files: the notepad file must exist, its header page
     * count must match the stored pages, and each counted page file must exist with a page-type
     * header. Each failing check deletes the notepad.
     */
    private static boolean isNotepadValid(long notepadId) {
        boolean valid = true;

        Notepad notepad = NotepadRepository.getNotepad(notepadId);
        long nid = notepad.getId();
        List<NotepadPage> notepadPageInfoList = NotepadRepository.getPages(nid);

        String notepadPath = null;
        try {
            notepadPath = Notepad.getNotepadPath(nid).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(notepadPath) || !new File(notepadPath).exists()) {
            deleteNotepad(notepad);
            valid = false;
        }

        // FileUtils holds the header fields it reads in static state, so it is reset before each
        // readHeader.
        FileUtils.reset();
        FileUtils.readHeader(notepadPath);
        int pageCount = notepadPageInfoList.size();

        NotepadPage lastNotepadPageInfo = notepadPageInfoList.get(pageCount - 1);
        // a trailing page without name and content is not counted
        boolean blankLastPage = false;
        if (TextUtils.isEmpty(lastNotepadPageInfo.getName()) && TextUtils.isEmpty(lastNotepadPageInfo.getContent())) {
            blankLastPage = true;
        }

        // E.g. three stored pages whose last has neither name nor content must match a header
        // count of two.
        if (blankLastPage) {
            pageCount--;
        }
        if (pageCount != FileUtils.pageCount) {
            deleteNotepad(notepad);
            valid = false;
        }

        if (valid) {
            for (int i = 0; i < pageCount; ++i) {
                NotepadPage notepadPage = notepadPageInfoList.get(i);
                String pagePath = null;
                try {
                    pagePath = Notepad.getPagePath(nid, notepadPage.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(pagePath) && new File(pagePath).exists()) {
                    FileUtils.reset();
                } else {
                    deleteNotepad(notepad);
                    return false;
                }

                FileUtils.readHeader(pagePath);
                // Every page file's header must report TYPE_PAGE.
                if (FileUtils.TYPE_PAGE != FileUtils.fileType) {
                    deleteNotepad(notepad);
                    return false;
                }
            }
        }

        return valid;
    }

    public static boolean copyPageFile(long fromNid, long fromPid, long toNid, long toPid) {
        boolean success = false;
        try {
            // Reads from the source page path of the old ids and writes to the page path of the
            // new ids; any exception gives false.
            FileUtils.copy(new File(Notepad.getSourcePagePath(fromNid, fromPid)), new File(Notepad.getPagePath(toNid, toPid)));
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge screen size buckets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isLargerThanScreen(BitmapFactory.Options options) {
        Point screenSize = AppSettings.getInstance().getScreenSize();

        // The limit is the full screen size; an image larger in either dimension counts as too
        // large.
        int limitHeight = (int) (screenSize.y * 1.0f);
        int limitWidth = (int) (screenSize.x * 1.0f);

        return options.outWidth > limitWidth || options.outHeight > limitHeight;
    }

    public static boolean containsPoint(View view, int x, int y) {
        if (view == null) {
            return false;
        }

        Rect rect = ViewUtils.getGlobalRect(view);
        // Rect.contains excludes the right and bottom edges, unlike HitTestUtils.containsPoint.
        return rect.contains(x, y);
    }

    public static boolean containsPointRelative(View child, View parent, int x, int y) {
        // x and y are taken in the parent's coordinates.
        Rect rect = ViewUtils.getRelativeRect(parent, child);
        return rect.contains(x, y);
    }

    /**
     * Moves the pages of the given notepad out of pageList and their text items out of
     * textItemList, so both input lists are changed. Returns false when the notepad is null,
     * pageList is null or empty, or no page belongs to the notepad.
     */
    public static boolean attachPages(Notepad notepad, List<NotepadPage> pageList, List<TextItem> textItemList) {
        boolean success;
        if (notepad == null || pageList == null || pageList.isEmpty()) {
            success = false;
        } else {
            long nid = notepad.getId();
            List<NotepadPage> notepadPages = new ArrayList<NotepadPage>();
            List<TextItem> notepadTextItems = new ArrayList<TextItem>();
            Iterator<NotepadPage> iterator = pageList.iterator();
            while (iterator.hasNext()) {
                NotepadPage page = iterator.next();
                if (page.getNotepadId() == nid) {
                    notepadPages.add(page);
                    iterator.remove();
                    Iterator<TextItem> textIterator = textItemList.iterator();
                    while (textIterator.hasNext()) {
                        TextItem textItem = textIterator.next();
                        if (textItem.getPageId() == page.getId()) {
                            notepadTextItems.add(textItem);
                            textIterator.remove();
                        }
                    }
                }
            }

            if (notepadPages.size() == 0) {
                success = false;
            } else {
                // The id is read again after insert and used as the new notepad id; nid still
                // holds the old one for the file copies.
                NotepadRepository.insert(notepad);
                long newNid = notepad.getId();
                // Pages are inserted in ascending order of their old ids.
                Collections.sort(notepadPages, new Comparator<NotepadPage>() {
                    @Override
                    public int compare(NotepadPage page, NotepadPage other) {
                        return (int) (page.getId() - other.getId());
                    }
                });
                Iterator<NotepadPage> notepadPageIterator = notepadPages.iterator();
                List<TextItem> currentPageTextItem = new ArrayList<TextItem>();
                while (notepadPageIterator.hasNext()) {
                    NotepadPage page = notepadPageIterator.next();
                    page.setNotepadId(newNid);
                    long oldPid = page.getId();
                    // Each page gets a fresh id; its file and text items are then moved from the
                    // old id to the new one.
                    long pid = NotepadRepository.insertPage(page);
                    copyPageFile(nid, oldPid, newNid, pid);
                    Iterator<TextItem> notepadTextIterator = notepadTextItems.iterator();
                    while (notepadTextIterator.hasNext()) {
                        TextItem textItem = notepadTextIterator.next();
                        if (textItem.getPageId() == oldPid) {
                            textItem.setPageId(pid);
                            currentPageTextItem.add(textItem);
                            notepadTextIterator.remove();
                        }
                    }

                    if (!currentPageTextItem.isEmpty()) {
                        NotepadRepository.insertTextItems(pid, currentPageTextItem);
                    }

                    // The list is reused across pages, so it is cleared after each insert.
                    currentPageTextItem.clear();
                }
                success = isNotepadValid(newNid);
            }
        }

        return success;
    }

    public static boolean isImageTooLarge(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int orientation = FileUtils.getOrientation(file.getAbsolutePath());
        // When the orientation is flagged as rotated, width and height are swapped so the check
        // uses the displayed shape: a 3000x2000 file is then tested as 2000x3000.
        if (FileUtils.isRotated(orientation)) {
            int temp = options.outHeight;
            options.outHeight = options.outWidth;
            options.outWidth = temp;
        }

        return isLargerThanScreen(options);
    }

    public static boolean isImageTooLarge(FileDescriptor descriptor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // No orientation swap is applied on this path.
        BitmapFactory.decodeFileDescriptor(descriptor, new Rect(), options);

        return isLargerThanScreen(options);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // A NameNotFoundException is the only case reported as not installed; other exceptions
            // propagate.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static int calculateSampleSizeStrict(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Unlike calculateInSampleSize, both dimensions must exceed the request before sampling
        // starts.
        if (height > reqHeight && width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Rect getExpandedRect(View view) {
        Rect rect = ViewUtils.getGlobalRect(view);
        // Each edge moves 50 px outwards, so the rect grows by 100 px in width and height.
        rect.set(rect.left - 50, rect.top - 50, rect.right + 50, rect.bottom + 50);
        return rect;
    }

    public static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Product of the scale X over the view and every ancestor that is a View.
     */
    public static float getTotalScaleX(View v) {
		float scale = ViewHelper.getScaleX(v);
		v = getParentGroup(v);
		while (v != null) {
			scale *= ViewHelper.getScaleX(v);
			v = getParentGroup(v);
		}
		return scale;
	}

	public static boolean isAmazonDevice() {
		// True only for the Amazon market build running on a model whose name is not Kindle Fire,
		// compared ignoring case.
		return AppSettings.getInstance().getMarket() == Market.AMAZON && !Build.MODEL.equalsIgnoreCase("Kindle Fire");
	}

	/**
	 * Product of the scale Y over the view and every ancestor that is a View: scales 0.5 and 2
	 * give 1.
	 */
	public static float getTotalScaleY(View v) {
		float scale = ViewHelper.getScaleY(v);
		v = getParentGroup(v);
		while (v != null) {
			scale *= ViewHelper.getScaleY(v);
			v = getParentGroup(v);
		}
		return scale;
	}

	public static ViewGroup getParentGroup(View view) {
		if (view == null) {
			return null;
		}

		final ViewParent vp = view.getParent();
		// Stops at the top of the tree, whose parent is not a View; a View parent is cast to
		// ViewGroup.
		return (vp instanceof View) ? (ViewGroup) vp : null;
	}

	/**
	 * Does nothing for a view with no ViewGroup parent.
	 */
	public static void removeFromParent(View view) {
		final ViewGroup parent = getParentGroup(view);
		if (parent != null) {
			parent.removeView(view);
		}
	}

    /**
     * Clears backgrounds through the whole subtree depth first, then detaches each group's
     * children. An exception is logged and ends the walk for this view.
     */
    public static void releaseViewResources(View view) {
		if (null != view) {
			try {
                view.setBackgroundDrawable(null);
				if (view instanceof ViewGroup) {
					final ViewGroup viewGroup = (ViewGroup) view;
					for (int i = 0; i < viewGroup.getChildCount(); ++i) {
						releaseViewResources(viewGroup.getChildAt(i));
					}
					viewGroup.removeAllViews();
				}
			}
            catch(final Exception e) {
                Logger.debug(ViewUtils.class, e);
            }
		}
	}
}
