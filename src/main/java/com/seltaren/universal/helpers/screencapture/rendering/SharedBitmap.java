/*
 * Holds a bitmap, its drawing canvas and a cursor position shared between threads, guarded by one
 * reentrant lock. Callers wrap use of get() in lock() and unlock(), while setSize, recycle,
 * getSize and isReady take the lock themselves, and getCanvas must be called without the lock
 * held. A bitmap exists only between setSize and recycle, which the ready flag tracks.
 */
package com.seltaren.universal.helpers.screencapture.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.concurrent.locks.ReentrantLock;

public class SharedBitmap
{
    private Bitmap _bitmap;
    private Canvas _canvas;
    private int _cursorPositionX;
    private int _cursorPositionY;
    private boolean _isReady;
    /**
     * Reentrant, so setSize can call recycle while already holding it.
     */
    private ReentrantLock _lock;
    
    public SharedBitmap() {
        this._lock = new ReentrantLock();
        this._canvas = new Canvas();
    }
    
    public Bitmap get() {
        // Callers must have called lock() first so the bitmap cannot be recycled or replaced while
        // they read it.
        if (!this._lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("The current thread does not hold the lock.");
        }
        return this._bitmap;
    }
    
    public Canvas getCanvas() {
        // The canvas is handed out only to a thread not holding the lock, the reverse of get().
        if (this._lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("The current thread holds the lock but asked for the bitmap canvas.");
        }
        return this._canvas;
    }
    
    public int getCursorPositionX() {
        return this._cursorPositionX;
    }
    
    public int getCursorPositionY() {
        return this._cursorPositionY;
    }
    
    public void getSize(final Rect rect) {
        if (rect == null) {
            throw new NullPointerException("The rect argument cannot be null.");
        }
        try {
            this._lock.lockInterruptibly();
            try {
                if (this._isReady) {
                    rect.set(0, 0, this._bitmap.getWidth(), this._bitmap.getHeight());
                }
                else {
                    rect.setEmpty();
                }
            }
            finally {
                this._lock.unlock();
            }
        }
        catch (InterruptedException e) {
            // An interrupt while waiting reports an empty size instead of propagating.
            rect.setEmpty();
        }
    }
    
    public boolean isReady() {
        try {
            this._lock.lockInterruptibly();
            try {
                return this._isReady;
            }
            finally {
                this._lock.unlock();
            }
        }
        catch (InterruptedException e) {
            return false;
        }
    }
    
    public void lock() throws InterruptedException {
        this._lock.lockInterruptibly();
    }
    
    public void recycle() throws InterruptedException {
        this._lock.lockInterruptibly();
        try {
            this._isReady = false;
            if (this._bitmap != null) {
                this._bitmap.recycle();
                this._bitmap = null;
            }
        }
        finally {
            this._lock.unlock();
        }
    }
    
    /**
     * Cursor fields are written and read without the lock.
     */
    public void setCursorPositionX(final int val) {
        this._cursorPositionX = val;
    }
    
    public void setCursorPositionY(final int val) {
        this._cursorPositionY = val;
    }
    
    public void setSize(final int width, final int height) throws InterruptedException, OutOfMemoryError {
        this._lock.lockInterruptibly();
        try {
            this.recycle();
            // A fresh canvas is created on every resize, replacing the one earlier callers
            // received.
            this._canvas = new Canvas();
            this._bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Fills the new ARGB_8888 bitmap with opaque black (0xFF000000) before it is marked
            // ready.
            this._bitmap.eraseColor(-16777216);
            this._canvas.setBitmap(this._bitmap);
            this._isReady = true;
        }
        finally {
            this._lock.unlock();
        }
    }
    
    public void unlock() {
        this._lock.unlock();
    }
}
