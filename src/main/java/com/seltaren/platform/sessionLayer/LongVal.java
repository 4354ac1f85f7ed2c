/*
 * Mutable box around a single long; val is public and can be read or replaced directly.
 */
package com.seltaren.platform.sessionLayer;

class LongVal {
    public LongVal( long v ) {
        val = v;
    }

    public long val = 0;
}
