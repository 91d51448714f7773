/*
 * Keeps the undo and redo history of one page as lists of MementoItem, each with a count of how
 * much is in use. Every pushed item is queued to a saver thread that writes loaded items to disk
 * about once a second. Restores go through a loader thread that loads one requested item and
 * reports it. Listener callbacks are always posted to the main thread, and the listener is held
 * weakly. release stops both threads and nulls the lists, so no other method may be called after
 * it.
 */
package com.brivirel.notepad.data.memento;

import android.os.Handler;
import android.os.Looper;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.entity.NotepadPage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UndoManager {

    /**
     * One handler on the main looper, shared by all instances; creating it at class load works
     * from any thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private final NotepadPage page;
    private MementoLoader loader;
    private MementoSaver saver;
    /**
     * Number of undo entries in use; entries at or above this index in undoStack have been undone.
     */
    private int undoCount;

    private ArrayList<MementoItem> undoStack;

    private int redoCount;

    private ArrayList<MementoItem> redoStack;

    private UndoState state;
    private WeakReference<MementoListener> listenerRef;
    /**
     * Undo position and top item id, recorded by updateLastAction and compared by
     * isLastActionCurrent.
     */
    private HistoryState lastAction;

    public UndoManager(NotepadPage page) {
        this.page = page;
        loader = new MementoLoader();
        loader.start();

        saver = new MementoSaver();
        saver.start();

        undoCount = 0;
        undoStack = new ArrayList<MementoItem>();

        redoCount = 0;
        redoStack = new ArrayList<MementoItem>();

        lastAction = new HistoryState();
        resetLastAction();
    }

    /**
     * The listener is read now but called later on the main thread; if it has already been
     * collected, nothing is posted.
     */
    private void notifyItem(final MementoItem item, final MementoAction action) {
        if (listenerRef != null) {
            final MementoListener listener = listenerRef.get();
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.restoreLayerState(item, action);
                    }
                });
            }

        }

    }

    private void notifyState(final UndoState state) {

        if (listenerRef != null) {
            final MementoListener listener = listenerRef.get();
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMementoStateChanged(state);
                    }
                });

            }

        }
    }

    /**
     * Not synchronized, unlike the stack operations. For example, after three adds it records
     * position 3 and the third item's id.
     */
    public void updateLastAction() {
        if (undoCount == 0) {
            resetLastAction();
        } else {
            final MementoItem item = undoStack.get(undoCount - 1);
            lastAction.position = undoCount;
            lastAction.name = item.getId();
        }
    }

    /**
     * Entries beyond undoCount are the undone ones and are cut before the push. For example, with
     * size 5 and undoCount 3, two entries are removed, and the add then leaves size 4 and a count
     * of 4.
     */
    public synchronized void addToUndoStack(MementoItem item, boolean clearRedoStack) {
        if (undoCount < undoStack.size()) {
            final Iterator<MementoItem> iterator = undoStack.listIterator(undoCount);
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }

        undoStack.add(item);
        undoCount++;

        // After the increment undoCount is at least 1, so listeners receive the undo-available
        // state here.
        if (undoCount > 0) {
            state = UndoState.MS_UNDO_AVAILABLE;
            notifyState(state);
        } else {
            state = UndoState.MS_UNDO_UNAVAILABLE;
            notifyState(state);
        }

        // The redo list is emptied and announced only when the caller asks for it and it has
        // entries.
        if (clearRedoStack) {
            if (redoCount != 0) {
                redoCount = 0;
                redoStack.clear();
                state = UndoState.MS_REDO_UNAVAILABLE;

                notifyState(state);
            }
        }

        saver.enqueue(item);

    }

    /**
     * Changes only redoStack and redoCount; the undo list and count are left as they are.
     */
    public synchronized void addToRedoStack(MementoItem memento) {
        redoStack.add(memento);
        redoCount++;

        if (redoCount > 0) {
            state = UndoState.MS_REDO_AVAILABLE;
            notifyState(state);
        } else {
            state = UndoState.MS_REDO_UNAVAILABLE;
            notifyState(state);
        }

        saver.enqueue(memento);
    }

    public void setListener(MementoListener listener) {
        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }

        listenerRef = new WeakReference<MementoListener>(listener);
    }

    public void resetLastAction() {
        lastAction.position = 0;
        lastAction.name = null;

    }

    /**
     * Wakes once a second and writes items that hold data. A failed save stays queued for the next
     * pass. After a stop request one more pass runs after a sleep, so queued writes still happen;
     * what that pass cannot write is dropped.
     */
    private class MementoSaver extends StoppableThread {

        /**
         * A synchronized list, because enqueue runs on the caller's thread while the loop runs on
         * this one.
         */
        private List<MementoItem> pending;

        private MementoSaver() {
            setPriority(Thread.NORM_PRIORITY - 1);
            pending = Collections.synchronizedList(new ArrayList<MementoItem>());

        }

        /**
         * Items that are not loaded are skipped and stay queued. After a successful save the index
         * steps back, so the element shifted into that slot is not skipped. With [a, b], saving a
         * moves b to index 0, and the loop visits it next.
         */
        private void saveReadyItems() {
            for (int i = 0; i < pending.size(); i++) {
                final MementoItem memento = pending.get(i);
                if (memento.isLoaded()) {

                    try {
                        memento.save();

                        pending.remove(i--);
                    } catch (Exception e) {
                        Logger.error("Memento", "Could not upload memento item", e);
                    }
                }
            }
        }

        public void enqueue(MementoItem memento) {
            synchronized (pending) {
                pending.add(memento);
            }
        }

        @Override
        public void run() {
            boolean lastPass = false;
            while (!lastPass) {
                lastPass = stopRequested;
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // Ignored
                }

                saveReadyItems();

            }

        }
    }

    /**
     * Polls once a second for a single requested item, loads it and reports it with its action on
     * the main thread.
     */
    private class MementoLoader extends StoppableThread {
        private MementoItem pendingItem;
        private MementoAction action;

        private MementoLoader() {
            setPriority(Thread.MAX_PRIORITY);
        }

        private void loadItem() {
            final MementoItem item;
            final MementoAction itemAction;
            // The slot is taken and emptied at once, so a request made while this one loads
            // stays for the next tick.
            synchronized (this) {
                item = pendingItem;
                itemAction = action;
                pendingItem = null;
            }
            // A failed load is logged, and the listener is still told about the item in whatever
            // state it is in.
            if (item != null) {

                try {
                    item.load();
                } catch (Exception e) {
                    Logger.error("Memento", "Could not load memento item", e);
                }

                notifyItem(item, itemAction);
            }
        }

        /**
         * Overwrites any request not yet taken, so only the latest one survives until the next
         * tick.
         */
        public synchronized void setPending(MementoItem item, MementoAction action) {
            pendingItem = item;
            this.action = action;

        }

        @Override
        public void run() {
            // A stop during the sleep cuts it short, and loadItem still runs once before the loop
            // sees the flag.
            while (!stopRequested) {

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // Ignored
                }

                loadItem();
            }

        }
    }

    /**
     * Adds the item to the page's history and queues it for saving without touching either stack.
     */
    public void enqueueItem(MementoItem undoBuffer) {
        page.addHistoryItem(undoBuffer);
        saver.enqueue(undoBuffer);
    }

    /**
     * Returns at once. The load happens on the loader thread within about a second, and the result
     * arrives through restoreLayerState.
     */
    public void restoreItem(MementoItem memento) {
        loader.setPending(memento, MementoAction.MA_RESTORE);
    }

    /**
     * Holds only when the undo count still equals the recorded position and, if the count is
     * nonzero, the top item's id matches the recorded id. In the example of three adds, one undo
     * makes the count 2 instead of 3, so this returns false.
     */
    public boolean isLastActionCurrent() {
        if (lastAction.position != undoCount) {
            return false;
        }

        if (undoCount == 0) {
            return true;
        }

        final MementoItem item = undoStack.get(undoCount - 1);
        return lastAction.name == item.id;
    }

    /**
     * Not synchronized and sends no state notification; it also deletes the whole external cache
     * directory through MementoItem.clearCache.
     */
    public void clear() {
        undoCount = 0;
        undoStack.clear();
        redoCount = 0;
        redoStack.clear();
        MementoItem.clearCache();

    }

    /**
     * interrupt sets each thread's stop flag and wakes it from its sleep.
     */
    public void release() {
        loader.interrupt();
        loader = null;
        saver.interrupt();
        saver = null;
        undoStack = null;
        redoStack = null;

    }

    /**
     * The undone item stays in undoStack at the new undoCount. If its data is only on disk, it is
     * loaded here, on the calling thread and under the lock. A load failure is ignored, and the
     * listener is still notified. For example, a count of 3 reports the item at index 2 and sends
     * undo-available.
     */
    public synchronized void undo() {
        if (undoCount == 0) {
            return;
        }

        undoCount--;
        MementoItem item = undoStack.get(undoCount);
        if (undoCount == 0) {
            notifyState(UndoState.MS_UNDO_UNAVAILABLE);
        } else {
            notifyState(UndoState.MS_UNDO_AVAILABLE);
        }

        if (item.isDiscardable()) {
            try {
                item.load();
            } catch (Exception e) {
                // Ignored
            }
        }

        notifyItem(item, MementoAction.MA_UNDO);

    }

    /**
     * Moves the undo count forward and pops the last redo entry. For example, with redoCount 2 it
     * removes index 1 and sends redo-available.
     */
    public synchronized void redo() {
        if (redoCount == 0) {
            return;
        }

        undoCount++;
        if (undoCount == 0) {
            notifyState(UndoState.MS_UNDO_UNAVAILABLE);
        } else {
            notifyState(UndoState.MS_UNDO_AVAILABLE);
        }

        redoCount--;
        MementoItem memento = redoStack.remove(redoCount);
        if (redoCount == 0) {
            notifyState(UndoState.MS_REDO_UNAVAILABLE);
        } else {
            notifyState(UndoState.MS_REDO_AVAILABLE);
        }

        if (memento.isDiscardable()) {
            try {
                memento.load();
            } catch (Exception e) {
                // Ignored
            }
        }

        notifyItem(memento, MementoAction.MA_REDO);

    }

    public synchronized UndoState getUndoState() {
        if (undoCount == 0) {
            return UndoState.MS_UNDO_UNAVAILABLE;
        }

        return UndoState.MS_UNDO_AVAILABLE;
    }

    /**
     * Derived from the undo list, not redoCount: redo is available while undoStack holds entries
     * beyond undoCount.
     */
    public synchronized UndoState getRedoState() {
        if (undoCount == undoStack.size()) {
            return UndoState.MS_REDO_UNAVAILABLE;
        }

        return UndoState.MS_REDO_AVAILABLE;
    }

    private static class HistoryState {
        private int position;
        private String name;

    }

    /**
     * The flag is volatile so the worker sees a stop request made on another thread. interrupt
     * sets it before waking the worker, so the woken loop finds it already set.
     */
    private class StoppableThread extends Thread {

        protected volatile boolean stopRequested = false;

        protected StoppableThread() {
            super();
        }

        @Override
        public void interrupt() {
            stopRequested = true;
            super.interrupt();
        }

    }

}
