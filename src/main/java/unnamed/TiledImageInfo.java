package unnamed;

import com.seltaren.foundation.utils.DataBuffer;

import java.io.IOException;
import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////
////
//// This class contains information about a tiled image (image data
//// is transported independently), where information (mostly the
//// height and width of the image) is arranged logically in columns
//// and rows.
////
//////////////////////////////////////////////////////////////////////////
public class TiledImageInfo
{
	private ImageInfo imageInfo = new ImageInfo();
	private ArrayList<DataTile> tiles = new ArrayList<DataTile>();

	// the last column might be smaller if tileWidth cannot exactly
	// fit multiple tiles in the full width. The same is true of tileHeight's
	// relationship to height. These store the sizes of the last column and
	// last row respectively.
	private int columns;
	/**
	 * columns and rows hold the index of the last column and row, which is one less than the
	 * count.
	 */
	private int rows;
	private int lastColumnWidth;
	
	private int lastRowHeight;
	
	private int offsetX;
	private int offsetY;
	
	private boolean enabled;
	
	/**
	 * Used only by deserialize3, which fills imageInfo field by field.
	 */
	private TiledImageInfo()
	{
		
	}
	
	public TiledImageInfo( ImageInfo imageInfo)
	{
		this.imageInfo.copyFrom(imageInfo);
		computeLayout();
	}

	public int getColumnCount()
	{
		return imageInfo.depth;
	}
	
	/**
	 * Valid indices are 0..columns. The last index returns lastColumnWidth; higher ones throw.
	 */
	public int getColumnWidth(int column)
	{
		if (column>columns) {
			throw new IllegalArgumentException(String.format("column %d is out of bounds", column));
		}
		return (column<columns) ? imageInfo.tileWidth : lastColumnWidth;
	}
	
	public int getRowHeight(int row)
	{
		if (row>rows) {
			throw new IllegalArgumentException(String.format("row %d is out of bounds", row));
		}
		return (row<rows) ? imageInfo.tileHeight : lastRowHeight;
	}

   /** gets a copy of the image information */
   public ImageInfo getImageInfo()
   {
      // Returns a copy, so callers cannot change the layout already computed.
      return(new ImageInfo(imageInfo));
   }
   
	public int getWidth()
	{
		return imageInfo.width;
	}
	
	public int getHeight()
	{
		return imageInfo.height;
	}

	public int getTileWidth()
	{
		return imageInfo.tileWidth;
	}

	public int getTileHeight()
	{
		return imageInfo.tileHeight;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<DataTile> getTiles() {
		return tiles;
	}

	// computes the layout of columns and rows, based on the raw image
	// dimensions and the tile's uniform width/height
	private void computeLayout()
	{
		// -1 in the following expressions so that, for example, if width == tileWidth,
		// the index of the last column is 0, not 1
		this.columns = (imageInfo.width-1) / imageInfo.tileWidth; 
		// Example: width 100 and tileWidth 32 give columns 3 and lastColumnWidth 4; width 64 gives
		// columns 1 and lastColumnWidth 32. A zero tile size throws ArithmeticException.
		this.rows = (imageInfo.height-1) / imageInfo.tileHeight; 
		this.lastColumnWidth = imageInfo.width - (columns*imageInfo.tileWidth);
		this.lastRowHeight = imageInfo.height - (rows*imageInfo.tileHeight);
	}

   /** Modify the offsets of a TiledImage. */
   public void setOffset(final int x, final int y)
   {
      offsetX = x;
      offsetY = y;
   }

	public void addTile( DataTile tileInfo) 
	{ 
		if (tileInfo == null) {
			throw new IllegalArgumentException("tileInfo cannot be null");
		}
		tiles.add(tileInfo); 
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	//////////////////////////////////////////////////////////////////////////
	////
	//// The deserialize epoch
	////
	//////////////////////////////////////////////////////////////////////////
	public static TiledImageInfo deserialize3(DataBuffer in)
	{
		TiledImageInfo tiledImageInfo = null;
		
		try {
			tiledImageInfo = new TiledImageInfo();
			tiledImageInfo.imageInfo.width = in.readInt();
			tiledImageInfo.imageInfo.height = in.readInt();
			tiledImageInfo.imageInfo.depth = in.readInt();
			tiledImageInfo.imageInfo.tileWidth = in.readInt();
			tiledImageInfo.imageInfo.tileHeight = in.readInt();
			// the remaining fields are read and ignored
			in.readUnsignedByte();
			in.readInt();
			in.readInt();
			in.readInt();
			in.readInt();
			
			// Offsets and enabled are not part of this format and stay at their defaults.
			tiledImageInfo.computeLayout();
		}
		catch( IOException ex )
		{
			// Read failures surface unchecked, so callers get no partial object.
			throw new RuntimeException(
					"TiledImageInfo::deserialize() - failed to deserialize epoch", ex);
		}
		
		return tiledImageInfo;
	}
	
	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}
	
	public class ImageInfo
	{
      protected int width;
      protected int height;
      protected int tileWidth;
      protected int tileHeight;
      protected int depth;

      /** Create an empty 'ImageInfo'. */
      private ImageInfo()
      {
      }

      /** Use the values from a different 'ImageInfo'. */
      public ImageInfo(ImageInfo imageInfo)
      {
         copyFrom(imageInfo);
      }

      /**
       * Copies all five fields; a null source throws before anything changes.
       */
      public void copyFrom(ImageInfo imageInfo)
      {
         if (imageInfo==null) {
            throw new IllegalArgumentException("imageInfo cannot be null");
         }

         this.width = imageInfo.width;
         this.height = imageInfo.height;
         this.tileWidth = imageInfo.tileWidth;
         this.tileHeight = imageInfo.tileHeight;
         this.depth = imageInfo.depth;   
      }
	}
}
