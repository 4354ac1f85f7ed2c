/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.seltaren.android.gotomeeting.voice;

public interface IJNIDispatchHandler {
}
