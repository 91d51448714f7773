/*
 * Keeps one process-wide list of the page's image items and decides how they stack and which one
 * is selected. Stacking is a zOrder integer: addItem and findItemAt push an item above the current
 * maximum through moveItemToTop, and getSortedItems orders the list by it. Selection is held apart
 * as one item's id under its own lock, and getSelectedItem looks that id up in the list again on
 * each call. Most list changes lock the list itself, while setItems, getItemCount and findItemAt
 * use it without that lock.
 */
package com.brivirel.notepad.graphics.imagetmp;

import android.view.MotionEvent;

import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.utils.HitTestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageItemManager {
    /**
     * Created lazily by getInstance with double-checked locking, and volatile makes the fully
     * built object visible to other threads.
     */
    private static volatile ImageItemManager instance;
    private final List<ImageItem> items = new ArrayList<ImageItem>();
    private final Object selectionLock = new Object();
    /**
     * Id of the selected item, with -1 meaning none. It is resolved against the list on every
     * read, so once an item is removed it is no longer returned.
     */
    private long selectedId;
    private float[] touchPoint = new float[2];
    private boolean enabled;
    
    private ImageItemManager() {};
    
    public static ImageItemManager getInstance() {
      if (instance == null) {
        synchronized (ImageItemManager.class) {
          if (instance == null) {
            instance = new ImageItemManager();
          }
        }
      }
      return instance;
    }

    /**
     * Among hits on the rotated rects, the highest zOrder wins, and a tie keeps the earlier item
     * in the list. The hit is then raised to the top. touchPoint is a shared buffer, so calls
     * must not overlap.
     */
    public ImageItem findItemAt(MotionEvent event) {
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        
        ImageItem selectedItem = null;
        for (ImageItem item : this.items) {
            if (HitTestUtils.containsRotatedPoint(touchPoint, item.getRect(), item.getRotationAngle())) {
                if (selectedItem == null || (selectedItem.getZOrder() < item.getZOrder())) {
                    selectedItem = item;
                }
            }
        }
        if (selectedItem != null) {
            moveItemToTop(selectedItem); 
        }
        return selectedItem;
    }
    /**
     * A new item ends above all others: with zOrders 0, 1 and 4 present it is set to -1, and
     * moveItemToTop then gives it 5.
     */
    public void addItem(ImageItem item) {
        synchronized(this.items) {
            if (this.items.size() > 0) {
                // It goes below every other item, so that moveItemToTop lifts it above the maximum.
                item.setZOrder(-1);
                this.items.add(item); 
                moveItemToTop(item); 
            } else {
                item.setZOrder(0);
                this.items.add(item);
            }
        }
    }

    /**
     * indexOf matches by ImageItem.equals, so the stored item that is changed need not be the same
     * instance as the argument; the same holds for the other index lookups here.
     */
    public void setItemLayer(ImageItem item, int layer) {
        synchronized(this.items) {
            int index = this.items.indexOf(item);
            if (index != -1) {
                this.items.get(index).setLayer(layer);
            }
        }
    }
    
    public void setItemSelectedState(ImageItem item, boolean selected) {
        synchronized(this.items) {
            int index = this.items.indexOf(item);
            if (index != -1) {
                this.items.get(index).setSelected(selected);
            } 
        }
    }



    /**
     * The stored zOrders are kept as they are, and a null list leaves the current items in place.
     */
    public void setItems(List<ImageItem> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }



    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
    }



    public int  getItemCount() {
        return this.items.size();
    }



    public void removeItem(ImageItem item) {
        synchronized(this.items) {
            int index = this.items.indexOf(item);
            if (index != -1) {
                this.items.remove(index);
            }
        }
    }



    /**
     * A listed item sets selectedId to its id, and an unlisted one sets -1. A null item clears the
     * selection only when cleanOthers is false; with cleanOthers true, selectedId is left
     * unchanged.
     */
    public void selectItem(ImageItem item, boolean cleanOthers) {
        synchronized(selectionLock) {
            if (item != null) {
                int index = this.items.indexOf(item);
                selectedId = index != -1 ? this.items.get(index).getId() : -1;
            } else if (!cleanOthers) {
                selectedId = -1;
            } 
        }
    }



    public List<ImageItem> getSortedItems() {
        synchronized(this.items) {
            // Sorts the shared list in place by ascending zOrder and returns that same list, so
            // the top item comes last; Collections.sort is stable, so items with equal zOrders
            // keep their list order.
            Collections.sort(this.items, new Comparator(){

                @Override
                public int compare(Object lhs, Object rhs) {
                    ImageItem a = (ImageItem)lhs;
                    ImageItem b = (ImageItem)rhs;
                    return compareZOrder(a, b);
                }
                
                private int compareZOrder(ImageItem a, ImageItem b) {
                    return (a.getZOrder() < b.getZOrder() ? -1 : (a.getZOrder() == b.getZOrder() ? 0 : 1));
                }});
            return this.items;
        }
    }



    /**
     * Only size, centre, position and angle are copied onto the stored item; zOrder, layer,
     * Rotation, path and selection stay as they were.
     */
    public void updateItem(ImageItem item) {
        synchronized(this.items) {
            int index = this.items.indexOf(item);
            if (index != -1) {
                ImageItem targetItem = this.items.get(index);
                targetItem.setHeight(item.getHeight());
                targetItem.setWidth(item.getWidth());
                targetItem.setCenterY(item.getCenterY());
                targetItem.setCenterX(item.getCenterX());
                targetItem.setY(item.getY());
                targetItem.setX(item.getX());
                targetItem.setRotationAngle(item.getRotationAngle());
            }
        }
    }



    public ImageItem getSelectedItem() {
        ImageItem selectedItem = null;
        synchronized(selectionLock) {
            if(this.selectedId != -1) {
                // The probe carries only the id, so which stored item matches depends on
                // ImageItem.equals for that probe.
                ImageItem tmp = new ImageItem();
                tmp.setId(selectedId);
                int index = this.items.indexOf(tmp);
                if (index != -1) {
                    selectedItem = this.items.get(index);
                }
            }
        }
        return selectedItem;
    }

    /**
     * Passes cleanOthers false, so a listed item becomes the selected one and null clears the
     * selection.
     */
    public void deselectItem(ImageItem item) {
        selectItem(item, false);
    }

    /**
     * Lifts the item one above the highest zOrder in the list. With zOrders 2, 7 and 3 and the
     * target at 2, the scan finds 7 and the target becomes 8. If no item is strictly higher, the
     * target keeps its value, so another item tied with it at the top stays tied.
     */
    public void moveItemToTop(ImageItem item) {
        synchronized(this.items) {
            int index = this.items.indexOf(item);
            if (index != -1) {
                ImageItem targetItem = this.items.get(index);
                ImageItem topZOrderItem = targetItem;
                
                for (ImageItem currentItem: this.items) {
                    if (currentItem.getZOrder() > topZOrderItem.getZOrder()) {
                        topZOrderItem = currentItem;
                    }
                }
                if (!topZOrderItem.equals(targetItem)) {
                    targetItem.setZOrder(topZOrderItem.getZOrder() + 1);
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
