/*
 * Identifies a tile by column and row plus an optional data buffer, where a tile with no buffer
 * counts as blank. Equality compares all three, the hash code is computed once and cached, and
 * ordering uses only that cached hash.
 */
package com.seltaren.universal.helpers.screencapture.rendering;

import com.seltaren.foundation.utils.DataBuffer;

public class TileInfo implements Comparable<TileInfo>
{
    private int _column;
    private DataBuffer _data;
    private int _hashCode;
    /**
     * True until hashCode first runs and stores its result in _hashCode.
     */
    private boolean _hashCodeCalc;
    private int _row;
    
    public TileInfo(final int col, final int row) {
        this._hashCodeCalc = true;
        this._column = col;
        this._row = row;
        this._data = null;
    }
    
    public TileInfo(final int col, final int row, final DataBuffer data) {
        this._hashCodeCalc = true;
        this._column = col;
        this._row = row;
        this._data = data;
    }
    
    @Override
    public int compareTo(final TileInfo ti) {
        final int hash1 = this.hashCode();
        final int hash2 = ti.hashCode();
        int equals = 0;
        // Tiles with equal hashes compare as 0 even when equals reports them different.
        if (hash1 != hash2) {
            if (hash1 < hash2) {
                equals = -1;
            }
            else {
                equals = 1;
            }
        }
        return equals;
    }
    
    @Override
    public boolean equals(final Object obj) {
        boolean equals = true;
        if (this != obj) {
            if (!(obj instanceof TileInfo)) {
                equals = false;
            }
            else {
                final TileInfo other = (TileInfo)obj;
                // Two null buffers match; otherwise both must be non-null and equal by
                // DataBuffer.equals.
                if (this._column != other._column || this._row != other._row || ((this._data != null || other._data != null) && (this._data == null || !this._data.equals(other._data)))) {
                    equals = false;
                }
            }
        }
        return equals;
    }
    
    public int getColumn() {
        return this._column;
    }
    
    public DataBuffer getData() {
        return this._data;
    }
    
    public int getRow() {
        return this._row;
    }
    
    @Override
    public int hashCode() {
        if (this._hashCodeCalc) {
            // For column 2, row 3 and no data: (2 + 1083) * 19 + 3 = 20618; a buffer adds one more
            // multiply by 19 plus its hash.
            int result = this._column + 1083;
            result = result * 19 + this._row;
            if (this._data != null) {
                result = result * 19 + this._data.hashCode();
            }
            this._hashCode = result;
            this._hashCodeCalc = false;
        }
        return this._hashCode;
    }
    
    public boolean isBlank() {
        return this._data == null;
    }
}
