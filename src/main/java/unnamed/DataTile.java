/*
 * One tile of image data at a column and row with an optional buffer; a tile with null data counts
 * as empty. Equality covers column, row and buffer, and the hash of those is computed once and
 * cached. Ordering through compareTo uses only hash values, not position.
 */
package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

//////////////////////////////////////////////////////////////////////////
////
//// This class encapsulates a single tile of image data, and
//// the associated metadata
////
//////////////////////////////////////////////////////////////////////////
public class DataTile implements Comparable
{
	/**
	 * Cached hashCode result, valid once hashDirty is false; nothing sets the flag back, so the
	 * first computed hash is kept.
	 */
	private int hashValue;
	private boolean hashDirty = true;

	private int column;
	private int row;
	private DataBuffer data;
	
	public DataTile(int column, int row, DataBuffer data)
	{
		this.column = column;
		this.row = row;
		this.data = data;
	}
	
    /**
     * Compare two tiles based on hashcode
     * @param object tile
     * @return 0 if the same,  < 0 if this < object, and > 0 if this > object
     */
	public int compareHash(DataTile object) 
	{
		// Tiles with equal hashes compare as 0 here even when equals is false.
		int hashcode1 = this.hashCode();
		int hashcode2 = object.hashCode();

		int result;
		if (hashcode1==hashcode2) {
			result = 0;
		}
		else {
			if (hashcode1<hashcode2) {
				result = -1;
			}
			else {
				result = +1;
			}
		}
		return result;	      
   }

   public boolean isEmpty()
   {
      return(data == null);
   }
   
	public DataBuffer getData() {
		return data;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public int compareTo(Object o) {
		return compareHash((DataTile)o);
	}

	public int getRow() {
		return row;
	}
	
	@Override
	public boolean equals (Object obj)
	{
		boolean equal = true;
		
		// Same reference: equal stays true.
		if (this == obj) {
			
		}
		else
    	{
      		if ( ! (obj instanceof DataTile) ) {
      			equal = false;
      		}
      		else {
      			// Buffers match when both are null or when data.equals accepts the other.
      			DataTile other = (DataTile)obj;
	      		// check for equality
	        	if ( (column != other.column) || 
        			 (row != other.row) ||
        			 !((data == null && other.data == null) || (data != null && data.equals(other.data))) )
        		{
	          		equal = false;
				}
			}
		}
      
		return equal;
	}

	@Override
	public int hashCode() {
		if (hashDirty) {
	        // Example: column 2, row 3, no data gives 2 + 1083 = 1085, then 19 * 1085 + 3 = 20618;
	        // with data the buffer hash is folded in once more.
	        hashValue = column + 1083;
	        hashValue = 19*hashValue + row;
	        if (data!=null) {
		        hashValue = 19*hashValue + data.hashCode();	        	
	        }
	        hashDirty = false;
		}
		return hashValue;
	}
}
