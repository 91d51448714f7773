/*
 * Hosts the image layer of a notepad page. New and touched images are edited one at a time in a
 * floating ImageToolView, while settled images are drawn as sub-layers of the paint layer.
 * ImageItemManager holds the items, their stacking and the selected one, and NotepadRepository
 * stores each change. A tap on an image first saves the image under edit back into the paint
 * layer, then takes the tapped image's sub-layer out and loads its file into a new tool;
 * saveCurrentItem reverses this by copying the tool's geometry to the item and inserting a
 * rendered bitmap. setPaintLayer, setCurrentNotepadPage and setCurrentImageFile must be called
 * before images are inserted, since those paths use their values with no null check.
 */
package com.brivirel.notepad.graphics.imagetmp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.Layer;
import com.brivirel.notepad.graphics.LayerListener;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.graphics.paint.PaintLayer;
import com.brivirel.notepad.graphics.shapes.SmartItem;
import com.brivirel.notepad.utils.DialogUtils;
import com.brivirel.notepad.utils.Rotation;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ResizeableViewContainer;
import com.brivirel.notepad.view.ScalableFrameLayout;

import java.io.File;
import java.util.List;

public class ImageLayerView extends ScalableFrameLayout implements Layer {
	private ImageToolView toolView;
	private NotepadPage currentPage;
	private LayerListener callback;
	/**
	 * Recorded as the image path of each item that insertImage or insertImportedImage creates.
	 */
	private File currentImageFile;
	/**
	 * Set after each insert, save, merge or delete and read through isNeedSave; only setNeedSave
	 * clears it.
	 */
	private boolean needSave;

    private PaintLayer paintLayer;
	
    /**
     * The running load, kept so that loadImages and hideLayer can cancel it.
     */
    private ImageLoadTask loadTask;
    /**
     * Item hit by the last ACTION_DOWN that reached the hit test, or null when that tap missed
     * every image.
     */
    private ImageItem touchedItem;
	
	
	/**
	 * A non-null list replaces the items held by the shared manager. With no items there is
	 * nothing to load, so the listener is told at once that the layer is ready.
	 */
	public ImageLayerView(Context context, LayerListener listener, List<ImageItem> items) {
		super(context);
		setWillNotDraw(false);
		this.callback = listener;
		ImageItemManager.getInstance().setItems(items);
		recreateToolView();
		if (ImageItemManager.getInstance().getItemCount() == 0) {
	        callback.onLayerLoaded();
	    }
	}

    /**
     * Reads the item's image file and applies its stored Rotation by its degrees, recycling the
     * unturned bitmap once the turned copy exists. The free-form rotation angle is not applied
     * here; the tool applies it.
     */
    static Bitmap decodeItemBitmap(ImageItem item) {
        Bitmap contentBitmap = BitmapFactory.decodeFile(item.getImagePath());
        
        if (!item.getRotation().equals(Rotation.ROTATION_0)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(item.getRotation().getDegrees());
            Bitmap rotatedBitmap = Bitmap.createBitmap(contentBitmap, 0, 0,
                    contentBitmap.getWidth(), contentBitmap.getHeight(), matrix, true);
            contentBitmap.recycle();
            contentBitmap = rotatedBitmap;
        }
        return contentBitmap;
    }

    /**
     * The image as the page shows it: a new bitmap of the content scaled to the item's size and
     * turned by its angle, for the paint layer, which draws a sub-layer as it is around its centre.
     */
    static Bitmap renderItem(Bitmap content, ImageItem item) {
        Matrix matrix = new Matrix();
        // Each side of the item counts as at least 1 pixel: a 400x200 bitmap for a 200x100 item is
        // scaled by 0.5 on both axes.
        matrix.setScale(Math.max(1f, item.getWidth()) / content.getWidth(), Math.max(1f, item.getHeight()) / content.getHeight());
        matrix.postRotate(item.getRotationAngle());
        RectF bounds = new RectF(0, 0, content.getWidth(), content.getHeight());
        // mapRect gives the box around the scaled and turned image, which can start left of or
        // above the origin. A 100x50 image turned by 90 degrees spans x -50 to 0, so the next step
        // shifts it by 50 and the result is 50x100.
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())),
                Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(content, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
	
	/**
	 * Drops the current tool by clearing its selection and detaching it, then builds a fresh one
	 * with the layer's on-screen rect, the current scale and both listeners. The new tool is not
	 * attached here; callers add it with addView.
	 */
	private void recreateToolView() {
        if(toolView != null) {
            toolView.onSelectionCleared();
            ViewUtils.removeFromParent(toolView);
        }
        toolView = new ImageToolView(getContext());
        //recalculate toolView bounds.
        toolView.setSnapBounds(ViewUtils.getGlobalRect(this), scale);
        toolView.setOnCloseListener(closeListener);
        toolView.setOnToolActionListener(toolActionListener);
	}

    /**
     * Kept so that each tool built by recreateToolView gets the same listener.
     */
    private ImageToolView.OnToolActionListener toolActionListener;

    /** Gets the rotate and merge actions of every image tool. */
    public void setOnToolActionListener(ImageToolView.OnToolActionListener listener) {
        toolActionListener = listener;
        toolView.setOnToolActionListener(listener);
    }

	private ResizeableViewContainer.OnCloseListener closeListener = new ResizeableViewContainer.OnCloseListener() {
		
		@Override
		public void onClose(ResizeableViewContainer view) {
			deleteCurrentItem();		 
		}
	};
	
	/**
	 * Commits the image held by the tool and does nothing when the tool has no bitmap. The
	 * selected item takes the tool's size with view scale undone, its angle and its centre, and is
	 * stored. The selection is then cleared, and the rendered image goes into the paint layer at
	 * the tool's centre.
	 */
	private void saveCurrentItem() {
        Bitmap bitmap = toolView.getContent();
        if (bitmap != null) {
            ImageItemManager manager = ImageItemManager.getInstance();
            ImageItem selectedItem = manager.getSelectedItem();

            RectF imageViewBounds = toolView.getTransformedImageViewRectF();
            PointF currentOffset = toolView.getPositionF();
            
            if (selectedItem != null)  {
                selectedItem.setHeight(imageViewBounds.bottom - imageViewBounds.top);
                selectedItem.setWidth(imageViewBounds.right - imageViewBounds.left);
                selectedItem.setRotationAngle(toolView.getRotationAngle());
                selectedItem.setCenterY(toolView.getCenter().y);
                selectedItem.setCenterX(toolView.getCenter().x);
                // X and Y hold the middle of the tool view, its offset plus half its size;
                // onTouchEvent later passes them to setCenteredPosition.
                selectedItem.setX(currentOffset.x + toolView.getWidth() / 2);
                selectedItem.setY(currentOffset.y + toolView.getHeight() / 2);
                
                

                NotepadRepository.updateImageItem(selectedItem);
                manager.updateItem(selectedItem);
                
                
            }            

            paintLayer.setImageLayerEnabled(manager.getItemCount() != 0);
                  
            
            manager.selectItem(null, false);
                
            
            // With no selected item, the tool bitmap is inserted as it is, neither scaled nor
            // turned. The returned sub-layer id is what deleteCurrentItem and onTouchEvent later
            // remove.
            int layer = paintLayer.insertBitmap(selectedItem != null ? renderItem(bitmap, selectedItem) : bitmap, toolView.getCenter());
            if (selectedItem != null) {
                selectedItem.setLayer(layer);
            }
            setNeedSave(true);
            
            // Emptying the tool also resets its content size to the 60dp default.
            toolView.setContent(null);
            toolView.onSelectionCleared();
        }
	}
	
    @Override
    public void resumeLayer() {
    }
    
    @Override
    public void onScaleChanged(float scale, Rect pageRect) {
        super.onScaleChanged(scale, pageRect);
        toolView.setZoom(scale);
    }
    
    /**
     * Creates an item for the new bitmap, stores it, stacks it on top and makes it the selected
     * item, then opens it in a fresh tool at the screen centre. Its layer is -1 because it has no
     * sub-layer in the paint layer until saveCurrentItem renders it there.
     */
    public void insertImage(Bitmap bitmap) {
        Point screenSize = AppSettings.getInstance().getScreenSize();
        
        ImageItem item = new ImageItem();
        item.setPageId(currentPage.getId());
        item.setImagePath(currentImageFile.getAbsolutePath());  
        item.setOriginalHeight(bitmap.getHeight());
        item.setOriginalWidth(bitmap.getWidth());
        item.setLayer(-1);
        
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        
        
        // Fits the image within two thirds of the screen, scaled by the tighter of the two limits.
        // On a 1080x1920 screen the limit is 720x1280, so a 2000x1000 bitmap takes the width
        // branch: scale 0.36, giving 720x360. Square images take the width branch there.
        float maxAcceptableHeight = screenSize.y * 2f / 3f;
        float maxAcceptableWidth = screenSize.x * 2f / 3f;
        
        if (bitmapHeight > maxAcceptableHeight || bitmapWidth > maxAcceptableWidth) {
            float scale;
            if (maxAcceptableHeight / bitmapHeight < maxAcceptableWidth / bitmapWidth) {
                scale = maxAcceptableHeight/bitmapHeight;
                // The int casts drop fractions, so scaled sizes round down.
                bitmapHeight = (int)(maxAcceptableHeight);
                bitmapWidth = (int)(bitmapWidth * scale);
            } else {
                scale = maxAcceptableWidth/bitmapWidth;
                bitmapWidth = (int)(maxAcceptableWidth);
                bitmapHeight = (int)(bitmapHeight * scale);              
            }
        }        
        
        item.setHeight(bitmapHeight);
        item.setWidth(bitmapWidth);
        item.setCenterX(screenSize.x/2);
        item.setCenterY(screenSize.y/2);
        
        NotepadRepository.insertImageItem(item);
        
        ImageItemManager.getInstance().addItem(item);
        
        paintLayer.setImageLayerEnabled(ImageItemManager.getInstance().getItemCount() != 0);
        // deselectItem records the new item as the selected one, so leaveLayer or the next tap
        // saves it from the tool.
        ImageItemManager.getInstance().deselectItem(item);

        
        recreateToolView();
        addView(toolView);
        toolView.setZoom(getScale());
        toolView.setContent(bitmap);
        toolView.setRotationAngle(item.getRotationAngle());
        toolView.setContentSize((int)item.getWidth(), (int)item.getHeight());
        toolView.setCenteredPosition(item.getCenterX(), item.getCenterY(), item.getWidth(), item.getHeight());
        toolView.show();
        toolView.setItemSelected(true);
        toolView.refreshItem();
    }

    /**
     * Turns a shape item's bitmap into an image item at the bitmap's own size and the shape's
     * angle. It is placed on the shape's pivot, or on the middle of the shape's box when there is
     * no pivot. Unlike insertImage, it skips the tool and renders the image straight into the
     * paint layer.
     */
    public void insertImportedImage(Bitmap imageBitmap, SmartItem item) {
        ImageItemManager manager = ImageItemManager.getInstance();
        
        ImageItem imageItem = new ImageItem();

        imageItem.setPageId(currentPage.getId());
        imageItem.setImagePath(currentImageFile.getAbsolutePath());  
        imageItem.setOriginalHeight(imageBitmap.getHeight());
        imageItem.setOriginalWidth(imageBitmap.getWidth());
        
        float centerX;
        float centerY;
        
        imageItem.setHeight(imageBitmap.getHeight());
        imageItem.setWidth(imageBitmap.getWidth());
        
        if (item.getPivot() != null) {
            centerX = item.getPivot().x;
            centerY = item.getPivot().y;
        } else {
            centerX = item.getTopLeft().x + item.getWidth()/2;
            centerY = item.getTopLeft().y + item.getHeight()/2;            
        }
        imageItem.setCenterX(centerX);
        imageItem.setCenterY(centerY);
        
        imageItem.setX(centerX);
        imageItem.setY(centerY);

        imageItem.setRotationAngle(item.getRotationAngle());
        
        
        NotepadRepository.insertImageItem(imageItem);
        ImageItemManager.getInstance().addItem(imageItem);
        
        paintLayer.setImageLayerEnabled(ImageItemManager.getInstance().getItemCount() != 0);
        manager.deselectItem(imageItem);
        
        
        // This second write comes after addItem, which has since given the item its top zOrder.
        NotepadRepository.updateImageItem(imageItem);
        manager.updateItem(imageItem);
        
        // Clears the selection that deselectItem set above, so no tool edit is pending for this
        // item.
        manager.selectItem(null, false);
        
            
        
        
        // The sub-layer is centred on the item's rect, and its id is kept on the item so it can be
        // removed later.
        imageItem.setLayer(paintLayer.insertBitmap(renderItem(imageBitmap, imageItem), new PointF(imageItem.getRect().centerX(), imageItem.getRect().centerY())));
        
        setNeedSave(true);
        Logger.logEvent("#IMAGE_IMPORT", "ImageLayer.insertSmartInImageTool.End");
    }
	    
    /**
     * Shows the layer with an empty tool sized to the current screen and resets the shared image
     * settings.
     */
    public void showLayer(com.brivirel.notepad.graphics.LayerType layertype) {
        if (toolView != null) {
            toolView.updateScreenSize();
            toolView.setContent(null);
        }
        setVisibility(View.VISIBLE);
        ImageTmpSettings.getInstance().reset();
    }
    @Override
    public void pauseLayer() {
    }
	/**
	 * Leaves the layer first, so a selected image is committed before the view is hidden. Any
	 * pending load is cancelled.
	 */
	public void hideLayer() {
	    Logger.logEvent("#IMAGE_IMPORT", "ImageLayer.onLayerLeave");
	    leaveLayer();
		setVisibility(GONE);
		if (loadTask != null) {
		    loadTask.cancel(true);
	        loadTask = null;
	    }
	}

	
	/**
	 * Only one load task runs at a time; a new request cancels the previous one.
	 */
	public void loadImages() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new ImageLoadTask(paintLayer, callback);
        loadTask.execute();
	}

	/**
	 * With an item selected, the tool's image is saved into the paint layer; otherwise the tool is
	 * only emptied and hidden. The shared settings are reset in both cases.
	 */
	public void leaveLayer() {
	    Logger.logEvent("#IMAGE_IMPORT", "ImageLayer.onLayerLeave.Start");        
        if (ImageItemManager.getInstance().getSelectedItem() != null) {
            saveCurrentItem();
        } else {
            toolView.hideAndClear();
        }
        ImageTmpSettings.getInstance().reset();
        Logger.logEvent("#IMAGE_IMPORT", "ImageLayer.onLayerLeave.End");
	}
	
	/**
	 * The layer gives no bitmap of its own, since placed images are drawn by the paint layer.
	 */
	public Bitmap getSnapshot() {
	    return null;
	}

	/**
	 * Asks before merging. On OK, and only when the tool holds a live bitmap with a known rect,
	 * the bitmap is merged into the paint layer at the tool's rect with scale undone. The current
	 * item is then deleted, file and record included, because its pixels now belong to the paint
	 * layer.
	 */
	public void confirmMerge() {
		DialogUtils.buildDialog(getContext(),
				R.string.warning,
				R.string.merge_message, 
				android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					Bitmap bitmap = null;
					Rect location = null;
					if (ImageLayerView.this.toolView != null) {
						bitmap = ImageLayerView.this.toolView.getContent();
						location = ImageLayerView.this.toolView.getTransformedImageViewRect();
						if (bitmap != null && !bitmap.isRecycled() && location != null) {
						    paintLayer.mergeBitmap(bitmap, location);
						    deleteCurrentItem();
						}
					}
					
				}
	
			}, 
				android.R.string.cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
			}).show();
	}
	
    /**
     * Removes the selected item from the paint layer, the disk, the repository and the manager.
     * deselectItem(null) reaches selectItem with cleanOthers false, which sets selectedId to -1.
     * With nothing selected, the tool is only emptied and hidden.
     */
    public void deleteCurrentItem() {
        ImageItemManager manager = ImageItemManager.getInstance();
        ImageItem item = manager.getSelectedItem();
        if (item != null) {
            paintLayer.removeLayer(item.getLayer());
            File existingImageFile = new File(item.getImagePath());
            if (existingImageFile.exists()) {
                existingImageFile.delete();
            }
            NotepadRepository.deleteImageItem(item);
            manager.removeItem(item);
            manager.deselectItem(null);
            toolView.hideAndClear();
            paintLayer.setImageLayerEnabled(manager.getItemCount() != 0);

            needSave = true;
        } else {
            toolView.hideAndClear();
        }
    }

    /**
     * Turns the selected item by 90 degrees: width and height swap, the new box is kept inside the
     * tool's restricting rect, and a new tool then shows the turned bitmap. A selected item is
     * required, because it is used with no null check.
     */
    public void rotateSelectedItem() {
        ImageItem selectedItem = ImageItemManager.getInstance().getSelectedItem();
        PointF currentOffset = toolView.getPositionF();
        RectF imageViewBounds = toolView.getTransformedImageViewRectF();
        
        float currentHeight = imageViewBounds.bottom - imageViewBounds.top;
        float currentWidth = imageViewBounds.right - imageViewBounds.left;
        
        // Gap between the tool's offset and the image's left and top edges, which is added back
        // after an offset is clamped.
        float currentX = currentOffset.x - imageViewBounds.left;
        float currentY = currentOffset.y - imageViewBounds.top;
        
        Rect restrictPositionRect = toolView.getRestrictPositionRect();

        
        // After the turn, the width is the old height. If that is larger than the restricting
        // width, the box shrinks to fit: 300x600 with a right edge of 500 becomes 250 wide and 500
        // high, so the item ends up 500x250. Otherwise only the first overflowing edge, right
        // before bottom, is moved back inside.
        if (restrictPositionRect.right < currentHeight) {
            
            currentWidth =   (currentWidth / currentHeight) * restrictPositionRect.right;
            currentHeight = restrictPositionRect.right;
            
            currentOffset.x = currentX;
        } else if (currentOffset.x + currentHeight > restrictPositionRect.right) {
            currentOffset.x = restrictPositionRect.right - currentHeight;
            currentOffset.x += currentX;
        } else if (currentOffset.y + currentWidth > restrictPositionRect.bottom) {
            currentOffset.y = restrictPositionRect.bottom - currentWidth;
            currentOffset.y += currentY;
        }
        
        selectedItem.setWidth(currentHeight);
        selectedItem.setHeight(currentWidth);

        
        // Must run before recreateToolView replaces the tool whose bitmap is turned here; it also
        // advances the item's stored Rotation.
        Bitmap contentBitmap = toolView.createRotatedBitmap();
        toolView.updateScreenSize();
        recreateToolView();
        
        toolView.moveWithinBounds(null, currentOffset.x, currentOffset.y);
        toolView.setContentSize((int)selectedItem.getWidth(), (int)selectedItem.getHeight());
        toolView.setZoom(getScale());
        addView(toolView);
        toolView.show();
        toolView.setItemSelected(true);
        toolView.setContent(contentBitmap);

        // Records the item as selected again, so a later save writes the tool's state back to it.
        ImageItemManager.getInstance().deselectItem(selectedItem);
    }

    public boolean isNeedSave() {
		return needSave;
	}

    /**
     * Sends the tool a cancel event first, so a gesture in progress ends before the configuration
     * changes.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	if (toolView != null) {
    		toolView.dispatchTouchEvent(ViewUtils.createCancelEvent());
    	}
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Only ACTION_DOWN is handled here, and it is always consumed; other actions go to the
     * parent's handling. With no items, a down does nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean result = true;
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {

            ImageItemManager manager = ImageItemManager.getInstance();
            
            // disable touch interaction when no items
            if (manager.getItemCount() == 0) {
                return result;
            }
            
            ImageItem selectedItem = manager.getSelectedItem();
            
            // Brings the selected item up to date with the tool's current view size, angle and
            // centre before the hit test reads the items' rects.
            if (selectedItem != null ){
                selectedItem.setHeight(toolView.getContentView().getHeight());
                selectedItem.setWidth(toolView.getContentView().getWidth());
                selectedItem.setRotationAngle(toolView.getRotationAngle());
                selectedItem.setCenterY(toolView.getCenter().y);
                selectedItem.setCenterX(toolView.getCenter().x);
                manager.updateItem(selectedItem);
                
            }
            
            if (manager.getItemCount() > 0) {
                // findItemAt also lifts the hit item to the top zOrder.
                touchedItem = manager.findItemAt(ev);
            }
            
            ImageTmpSettings settings = ImageTmpSettings.getInstance();
            // The thumbnails flag gates a switch. It is cleared here and set again only when the
            // switch ends, fails or finds no image, so a down while it is false only updates
            // geometry and runs the hit test.
            if (settings.isThumbnailsEnabled()) {
                
                settings.setThumbnailsEnabled(false);
                // save selectedItem
                if (selectedItem != null) {
                    saveCurrentItem();
                    // After a save, the preview flag makes the commit below wait 50 ms.
                    settings.setPreviewEnabled(true);
                }
                
                if (touchedItem != null) {
                    selectedItem = touchedItem;
                    manager.setItemSelectedState(selectedItem, true);
                    // The touched image leaves the page while the tool holds it.
                    paintLayer.removeLayer(selectedItem.getLayer());
                    selectedItem.setLayer(-1);
                    if (settings.isPreviewEnabled()) {
                        settings.setPreviewEnabled(false);
                        paintLayer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                paintLayer.commitLayer();
                            }
                        }, 50);
                    } else {
                        paintLayer.commitLayer();
                    }
                    try {

                        Bitmap contentBitmap = decodeItemBitmap(selectedItem);

                        recreateToolView();

                        toolView.setZoom(getScale());
                        addView(toolView);
                        // The tool is placed by the item's X and Y, the view centre that
                        // saveCurrentItem stored.
                        toolView.setCenteredPosition(selectedItem.getX(), selectedItem.getY(), selectedItem.getWidth(), selectedItem.getHeight());
                        toolView.show();
                        toolView.setItemSelected(true);
                        manager.deselectItem(selectedItem);
                        
                        toolView.setContentSize((int)selectedItem.getWidth(), (int)selectedItem.getHeight());
                        toolView.setContent(contentBitmap);
                        
                        toolView.setRotationAngle(selectedItem.getRotationAngle());
                        // Besides the tool's own angle, the view itself is turned through
                        // View.setRotation.
                        toolView.setRotation(selectedItem.getRotationAngle());
                        
                        toolView.refreshItem();
                        // The switch is done: the next tap may pick another image.
                        settings.setThumbnailsEnabled(true);
                    } catch (OutOfMemoryError e) {
                        Logger.reportException(ImageLayerView.class, e);
                        // rollback item selection
                        ImageTmpSettings.getInstance().setThumbnailsEnabled(true);
                        // With a null item and cleanOthers true, selectItem leaves selectedId as
                        // it was.
                        manager.selectItem(null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // rollback item selection
                        ImageTmpSettings.getInstance().setThumbnailsEnabled(true);
                        manager.selectItem(null, true);
                    }
                } else {
                    // A tap on empty space reopens the gate.
                    ImageTmpSettings.getInstance().setThumbnailsEnabled(true);
                    manager.selectItem(null, true);
                }
            }

        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }
    
	
	public void setCurrentImageFile(File currentImageFile) {
        Logger.logEvent("#IMAGE_IMPORT", "ImageLayer.setCurrentImageFile");
		this.currentImageFile = currentImageFile;
	}
	
	public void setCurrentNotepadPage(NotepadPage page) {
        this.currentPage = page;
    }

    /**
     * Undo states are ignored by this layer.
     */
    @Override
    public void setMemento(UndoManager memento) {
        // stub
        
    }

	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
	}

    public void setPaintLayer(PaintLayer paintLayer) {
        this.paintLayer = paintLayer;
    }
}
