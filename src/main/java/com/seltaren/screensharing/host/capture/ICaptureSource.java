package com.seltaren.screensharing.host.capture;

import com.seltaren.screensharing.common.display.CaptureSourceDescription;

/**
 * A captured screen, cut into tiles and compressed, as the presenter sends it.
 */
public interface ICaptureSource {

	/** One compressed tile and its place in the grid. */
	public static class CompressedTile {
		public int _column;
		public int _row;
		public byte[] _data;
	}

	public CaptureSourceDescription getDescription();

	public int getQuality();

	public boolean isSubSampled();

	public int getColumnsCount();

	public int getRowsCount();

	public int getNumCompressedTiles();

	public CompressedTile getTile(int index);
}
