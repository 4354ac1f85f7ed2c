/*
 * Callback invoked by an Observable with itself and an argument.
 */
package com.seltaren.foundation.event;

public interface Observer {
    public void update(Observable obs, Object obj);
}
