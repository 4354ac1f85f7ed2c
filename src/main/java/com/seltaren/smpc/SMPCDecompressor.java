package com.seltaren.smpc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvaro.commoncomponents.jni.SMPCDecompressorJNI;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.universal.helpers.screencapture.smpc.ImageDecoderException;
import com.seltaren.universal.helpers.screencapture.smpc.JPEGBuilder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Decodes one compressed tile into ARGB ints. Instance buffers are reused across calls, so calls
 * on one instance must not overlap.
 */
public class SMPCDecompressor
{

  /**
   * The Pure Natural Image is a tile that is compressed as a unique JPEG image.
   */
  private static final int PURE_NATURAL_IMAGE = 1;

  /**
   * The Pure Synthetic Image is a tile that is compressed using the Synthetic Layer.
   */
  private static final int PURE_SYNTHETIC_IMAGE = 2;

  /**
   * The Mixed Image is a tile that is composed of a Synthetic Layer and a Natural Layer.
   */
  private static final int MIXED_IMAGE = 3;

  /**
   * The Pure Natural Image is a tile that is compressed as a unique JPEG image.  With JPEG header.
   */
  private static final int PURE_NATURAL_IMAGE_WITH_HEADER = 5;
  
  /**
   * An image that contains more than 16 different colors uses 1 byte per pixel to index the color table.
   */
  private static final byte COLOR_MAP_8_BIT = 8;

  /**
   * An image that contains 16 different colors or less uses 1 nibble per pixel to index the color table.
   */
  private static final byte COLOR_MAP_4_BIT = 4;

  /**
   * An image that contains 4 different colors or less uses 2 bits per pixel to index the color table.
   */
  private static final byte COLOR_MAP_2_BIT = 2;

  /**
   * An image that contains 2 different colors or less uses 1 bit per pixel to index the color table.
   */
  private static final byte COLOR_MAP_1_BIT = 1;

  /**
   * The Pure Synthetic Unicolor Image is a tile that is composed of one single color.
   */
  private static final int PURE_SYNTHETIC_UNICOLOR_IMAGE = 0;

  
  /**
   * Shared by every decode; it uses the 32 KiB _jpegTempStorage as scratch.
   */
  private final BitmapFactory.Options _jpegOptions;
  
  /**
   * Grows to the largest natural strip seen and never shrinks.
   */
  private int[] _naturalLayerbuffer = new int[0];
  
  /**
   * Buffer shared by all JPEG tiles that need to be decoded and contains the JPEG data.
   */
  private DataBuffer _jpegInputBuffer = new DataBuffer();
  
  /**
   * Buffer used by the JPEG tile that needs to be decoded and contains the JPEG data.
   */
  private byte[] _jpegInputBuffer2 = new byte[0];

  /**
   * Buffer used by the JPEG image that needs to be decoded and supplies temporary storage
   * for the JPEG decoder.
   */
  private byte[] _jpegTempStorage = new byte[32 * 1024];
  
  /**
   * Grows to the largest color map seen (at most 768 bytes) and never shrinks.
   */
  private byte[] _syntheticColorBuffer = new byte[0];

  private CompressedSyntheticLayer _compressedSynthLayer = new CompressedSyntheticLayer();
  private SMPCDecompressorJNI _nativeDecompressor = new SMPCDecompressorJNI();
  
  /**
   * Number of pixels a Natural Block can occupy in width.
   */
  public static final int NATURAL_BLOCK_WIDTH = 16;
  
  /**
   * Number of pixels a Natural Block can occupy in height.
   */    
  public static final int NATURAL_BLOCK_HEIGHT = 16;
  
  /**
   * Parsed synthetic layer, reused for every tile; the index buffer only grows.
   */
  class CompressedSyntheticLayer
  {
    public byte[] indexedLayer;
    public int[] colorMap;
    public int colorMapType;
    
    public CompressedSyntheticLayer()
    {
      indexedLayer = new byte[32 * 1024]; //initial inflation buffer
    }
    
    /**
     * Keeps the existing bytes and never shrinks the buffer.
     */
    public void resize(int minSize)
    {
      if(indexedLayer.length < minSize)
      {
        byte[] tempBuffer = new byte[minSize];
        System.arraycopy(indexedLayer, 0, tempBuffer, 0, indexedLayer.length);
        indexedLayer = tempBuffer;
      }
    }
  }
    
  public SMPCDecompressor()
  {
    _jpegOptions = new BitmapFactory.Options();
    
    // 32-bit ARGB so getPixels yields the same 0xAARRGGBB layout as the colors built here.
    _jpegOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    _jpegOptions.inTempStorage = _jpegTempStorage; 
  }
  
  /**
   * Return the height of the provided tile dimension that aligned with the size of the 
   * natural block.
   * 
   * @param tileHeight The height of the tile in pixels.
   * @return The real height that would be occupied by the tile and its spare room.
   */
  public static int getAlignedTileHeight(int tileHeight)
  {
    // Rounds up to a multiple of 16: 20 gives 32, 32 stays 32, 0 stays 0.
    if ((tileHeight % NATURAL_BLOCK_HEIGHT) != 0)
    {
      return tileHeight + (NATURAL_BLOCK_HEIGHT - (tileHeight % NATURAL_BLOCK_HEIGHT));
    }
    return tileHeight;
  }

  
  /**
   * Return the width of the provided tile dimension that aligned with the size of the
   * natural block.
   * 
   * @param tileWidth The width of the tile in pixels.
   * @return The real width that would be occupied by the tile and its spare room.
   */
  public static int getAlignedTileWidth(int tileWidth)
  {
    // Rounds up to a multiple of 16: 100 gives 112.
    if ((tileWidth % NATURAL_BLOCK_WIDTH) != 0)
    {
      return tileWidth + (NATURAL_BLOCK_WIDTH - (tileWidth % NATURAL_BLOCK_WIDTH));
    }
    return tileWidth;
  }

  /**
   * Function called to decode a raw JPEG stream to a bitmap data.
   */
  protected Bitmap decodeJpeg(int imageWidth, int imageHeight, DataBuffer input) throws Exception
  {
    // The shared output buffer is refilled from its start with header, data and footer.
    _jpegInputBuffer.rewind();
    if (_jpegInputBuffer2.length != input.available())
    {
      _jpegInputBuffer2 = new byte[input.available()];
    }
    
    // Consumes all remaining input, so JPEG data must be the last item of the tile.
    input.readFully(_jpegInputBuffer2, 0, input.available());
    JPEGBuilder.appendHeaderFooter(_jpegInputBuffer, _jpegInputBuffer2, imageWidth, imageHeight);

    return BitmapFactory.decodeByteArray(_jpegInputBuffer.getBuffer(), 0, _jpegInputBuffer.available(), _jpegOptions);
  }

  /**
   * Function called to decode a raw JPEG stream to a bitmap data.
   * It imports a special JPEG image format, the JPEG header is embedded in the frame stream.
   */
  protected Bitmap decodeJpegWithHeader(int imageWidth, int imageHeight, DataBuffer input) throws Exception 
  {
    _jpegInputBuffer.rewind();
    if (_jpegInputBuffer2.length != input.available()) 
    {
      _jpegInputBuffer2 = new byte[input.available()];
    }
    
    input.readFully(_jpegInputBuffer2, 0, input.available());
    // Headers embedded in the stream are stripped before the builder adds its own header and
    // footer.
    JPEGBuilder.appendHeaderFooter(_jpegInputBuffer, JPEGBuilder.removeHeaders(_jpegInputBuffer2), imageWidth, imageHeight);
    
    return BitmapFactory.decodeByteArray(_jpegInputBuffer.getBuffer(), 0, _jpegInputBuffer.available(), _jpegOptions);
  }

  /**
   * The main entry point to decompress an image frame.
   * @param destinationBuffer The buffer to contain the final image.  It must be a size multiple of 16
   * @param input A buffer containing the data to be decompressed.
   * @throws Exception Throws an exception if the data is invalid.
   */
  public void decompress(int[] destinationBuffer, DataBuffer input, int tileWidth, int tileHeight) throws Exception
  {
  
    // All decoding uses the aligned size, so destinationBuffer must hold at least alignedWidth ×
    // alignedHeight ints. For example, a 100×50 tile needs 112×64 = 7168.
    tileWidth = getAlignedTileWidth(tileWidth);
    tileHeight = getAlignedTileHeight(tileHeight);
    
    // The read position is restored at the end, so the caller's buffer is left where it started.
    int startingPosition = input.getPosition();
    
    //1.  Read the first byte.
    int firstByte = input.readUnsignedByte();
    
    //2.  Determine the type of the current frame with the first 3 bits.
    int frameType = firstByte >>> 5;
    
    //3.  If the frame is a mix frame or a unicolor frame, retrieve the color.
    int color = 0;
    // Only mixed and unicolor tiles carry an RGB triple after the first byte. For mixed tiles it
    // is the transparent color.
    if ( frameType == MIXED_IMAGE || frameType == PURE_SYNTHETIC_UNICOLOR_IMAGE)            
    {
      int red = input.readUnsignedByte();
      int green = input.readUnsignedByte();
      int blue = input.readUnsignedByte();
        
      // Alpha is forced to opaque: r=0x12, g=0x34, b=0x56 gives 0xFF123456.
      color = 0xff000000 | (red << 16) | (green << 8) | blue;
    }
    
    //4.  Process the incoming data according to its image type.
    switch (frameType)
    {
      case PURE_NATURAL_IMAGE:
      {
        decompressPureNaturalImage(destinationBuffer, tileWidth, tileHeight, input);
        break;
      }
      
      case PURE_SYNTHETIC_IMAGE:
      {
        // Color is 0 here, and every map color has alpha 0xFF, so no map entry becomes
        // transparent.
        decompressPureSyntheticImage(destinationBuffer, tileWidth, tileHeight, input, color);
        break;
      }
      
      case MIXED_IMAGE:
      {
        decompressMixedImage(destinationBuffer, tileWidth, tileHeight, input, color);
        break;
      }
    
      case PURE_SYNTHETIC_UNICOLOR_IMAGE:
      {
        decompressUnicolorImage(destinationBuffer, tileWidth, tileHeight, color);
        break;
      }
          
      case PURE_NATURAL_IMAGE_WITH_HEADER:
        decompressPureNaturalImageWithHeader(destinationBuffer, tileWidth, tileHeight, input);
        break;
      
      // The top 3 bits give 0..7; values 4, 6 and 7 end here.
      default:
      {
        // Invalid encoding.
        throw new ImageDecoderException("Invalid composition type: " + frameType);
      }
    }
    input.setPosition(startingPosition);
  }
  
  /**
   * Decompresses all the frames containing a mix of both synthetic and natural rendering.
   * @param destinationBuffer The buffer to contain the final image.
   * @param input The compressed data to decompress.
   * @param width The width the image to decompress.
   * @param height the height of the image to decompress.
   * @param alphaColor The color to use as the transparency color.
   * @throws Exception Throws if the compressed data is not valid.
   */
  protected void decompressMixedImage(int[] destinationBuffer, int width, int height, DataBuffer input, int alphaColor) throws Exception 
  {
    //1.  Retrieve the synthetic layer of the frame.
    parseSyntheticLayer(_compressedSynthLayer, width, height, input, alphaColor);
    
    //2.  Determine the natural layer composition.
    //2.1 Determine the number of natural block in the layer.
    final int numNaturalBlocks = input.readUnsignedByte() + 1;
    
    //3.  Retrieve the natural block map.
    //3.1 Compute the number of blocks covered by the natural block map.
    final int numBytesNaturalBlockMap = width * height / (NATURAL_BLOCK_WIDTH * NATURAL_BLOCK_HEIGHT);
    
    //3.2 Read the block map.
    final boolean[] naturalBlockMap = parseNaturalBlockMap(numBytesNaturalBlockMap, input, numNaturalBlocks);
    
    //4.  Decode the JPEG image.    
    final Bitmap naturalImage = decodeJpeg(NATURAL_BLOCK_WIDTH * numNaturalBlocks, NATURAL_BLOCK_HEIGHT, input);

    // copy all pixels to a java array for the native merge.
    int bufferSize = naturalImage.getWidth() * naturalImage.getHeight();
    if(_naturalLayerbuffer.length < bufferSize)
    {
      _naturalLayerbuffer = new int[bufferSize];
    }
    naturalImage.getPixels(_naturalLayerbuffer, 0, naturalImage.getWidth(), 0, 0, naturalImage.getWidth(), naturalImage.getHeight());
    _nativeDecompressor.decompressIndexedLayerMergeLayers(destinationBuffer,
        0, width, _naturalLayerbuffer, width,
        height, naturalImage.getWidth(),
        (_compressedSynthLayer.colorMap[0] == 0 ? 0 : 1), naturalBlockMap,
        _compressedSynthLayer.indexedLayer, _compressedSynthLayer.colorMap, _compressedSynthLayer.colorMapType);
    // Frees the bitmap's pixel memory now, since only the copied ints are used after this.
    naturalImage.recycle();
  }
  
  /**
   * Decompress all the frames that are compressed using the JPEG compression.
   * @param destinationBuffer The buffer to receive the final image.
   * @param input The data containing the compressed data.
   * @param width The width of the frame.
   * @param height The height of the frame.
   * @throws Exception Thrown if the compressed data is invalid.
   */
  protected void decompressPureNaturalImage(int[] destinationBuffer, int width, int height, DataBuffer input) throws Exception 
  {
    final Bitmap naturalImage = decodeJpeg(width, height, input);
    // The destination row stride is the aligned width, matching the size the JPEG is decoded at.
    naturalImage.getPixels(destinationBuffer, 0, width, 0, 0, naturalImage.getWidth(), naturalImage.getHeight());
    naturalImage.recycle();
  }
  
  /**
   * Decompress all the frames that are compressed using the JPEG compression.It imports a special JPEG image format, 
   * the JPEG header is embedded in the frame stream.
   * @param destinationBuffer The buffer to receive the final image.
   * @param input The data containing the compressed data.
   * @param width The width of the frame.
   * @param height The height of the frame.
   * @throws Exception Thrown if the compressed data is invalid.
   */
  protected void decompressPureNaturalImageWithHeader(int[] destinationBuffer, int width, int height, DataBuffer input) throws Exception 
  {
    Bitmap naturalImage = decodeJpegWithHeader(width, height, input);
    naturalImage.getPixels(destinationBuffer, 0, width, 0, 0, naturalImage.getWidth(), naturalImage.getHeight());
    naturalImage.recycle();
  }

  /**
   * Decompress all the frames that are only composed of a synthetic layer.
   * @param destinationBuffer The buffer that will contain the final image.
   * @param input The buffer that contains the compressed data.
   * @param width The width of the image to decompress.
   * @param height The height of the image to decompress.
   * @param alphaColor The color to use as the alpha color for transparency.
   * @throws Exception Thrown if the compressed data is invalid.
   */
  protected void decompressPureSyntheticImage(int[] destinationBuffer, int width,  int height,
          DataBuffer input, int alphaColor) throws Exception 
  {
    decompressSyntheticLayer(destinationBuffer,width, height, input, alphaColor);
  }
  
  /**
   * Decompress all the frames that are only composed of a synthetic layer.
   * @param destinationBuffer The buffer that will contain the final image.
   * @param input The buffer that contains the compressed data.
   * @param width The width of the image to decompress.
   * @param height The height of the image to decompress.
   * @param alphaColor The color to use as the alpha color for transparency.
   * @throws Exception Thrown if the compressed data is invalid.
   */
  protected void decompressSyntheticLayer(int[] destinationBuffer, int width, int height, DataBuffer input, int alphaColor) throws Exception 
  {
    // 1. Parse the synthetic layer..
    parseSyntheticLayer(_compressedSynthLayer, width, height, input, alphaColor);
    
    _nativeDecompressor.decompressIndexedLayer(destinationBuffer, 0, width, _compressedSynthLayer.indexedLayer, width, height, _compressedSynthLayer.colorMap, _compressedSynthLayer.colorMapType);
  }
  
  /**
   * Decompress all the frames that are only one composed of one uniform color.
   * @param destinationBuffer The buffer that will contain the final image.
   * @param width The width of the image to decompress.
   * @param height The height of the image to decompress.
   * @param color The color to fill the image with.
   */
  protected void decompressUnicolorImage(int[] destinationBuffer, int width, int height, int color)
  {
    // Fills the full aligned width × height with one color.
    _nativeDecompressor.drawARGB(destinationBuffer, 0, width, width, height, color);
  }
  
  /**
   * Parse the natural block map.  The function assumes the read position
   * of the buffer is set properly.
   * @param numBytesNaturalBlockMap The number of blocks in the block map.
   * @param input The data buffer to read from.
   * @param numNaturalBlocks The number of natural blocks to map.
   * @return The map of the natural blocks.
   * @throws Exception Throws if the compressed data is invalid.
   */
  protected boolean[] parseNaturalBlockMap(int numBytesNaturalBlockMap, DataBuffer input, int numNaturalBlocks) throws Exception 
  {
    // Retrieve all natural blocks: each set bit marks a natural block,
    // other blocks are from the synthetic layer.
    if(numBytesNaturalBlockMap <= 0)
    {
      // Rejected because the loop below always reads at least one byte.
      throw new ImageDecoderException("Invalid number of blocks in the block map");
    }
    final boolean[] naturalBlockMap = new boolean[numBytesNaturalBlockMap];
    int curBlock = 0;
    int curBit = 0;
    int curByte = 0;
    int numBits = 0;
    int decodedNbBlocks = 0;
    // Bits are taken least significant first, 8 entries per byte, so 28 entries read 4 bytes and
    // the top 4 bits of the last byte are ignored.
    do
    {
      curByte = input.readUnsignedByte();
      numBits = 8;
      
      while ((curBlock < numBytesNaturalBlockMap) && (curBit < numBits))
      {
        naturalBlockMap[curBlock] = (((curByte >> curBit) & 0x1) == 1);
        
        if (naturalBlockMap[curBlock])
        {
          decodedNbBlocks++;
        }
        
        curBlock++;
        curBit++;
      }
      curBit = 0;
    }
    while (curBlock < numBytesNaturalBlockMap);
    
    // The number of set bits must equal the block count from the header, or the tile is rejected.
    if(decodedNbBlocks != numNaturalBlocks)
    {
      throw new ImageDecoderException("Invalid number of natural blocks");
    }
    
    return naturalBlockMap;
  }
  
  
  /**
   * Parse the synthetic layer.  It sets the read position to the proper location once the synthetic layer is parsed.
   * @param curSynthLayer The reusable layer object used to receive data.
   * @param width The width of the synthetic layer.
   * @param height The height of the synthetic layer.
   * @param input The buffer to read the compressed layer from.
   * @param alphaColor The transparent color.
   * @return The synthetic compressed layer with the proper values.
   * @throws Exception If the data is invalid.
   */
  protected CompressedSyntheticLayer parseSyntheticLayer(CompressedSyntheticLayer curSynthLayer, int width, int height, DataBuffer input, int alphaColor) throws Exception 
  {
    //1.  Get the color map.
    //1.1 Extract the number of colors, the first byte contains 
    // the number of colors in the map minus one so we add one to 
    // make it correspond to the number of colors in the color map.
    final int numColors = input.readUnsignedByte() + 1;

    //1.2 Read the array of RGB colors for the color map.
    final int numBytesInColorMap = numColors * 3;
    
    //1.3 Build the color map.
    if(numColors > 16)
    {
      curSynthLayer.colorMapType = COLOR_MAP_8_BIT;
    }
    else if(numColors > 4)
    {
      curSynthLayer.colorMapType = COLOR_MAP_4_BIT;
    }
    else if(numColors > 2)
    {
      curSynthLayer.colorMapType = COLOR_MAP_2_BIT;
    }
    else if(numColors > 1)
    {
      curSynthLayer.colorMapType = COLOR_MAP_1_BIT;
    }
    else
    {
      throw new ImageDecoderException("Invalid number of colors in the color map");
    }
    
    // A fresh array of exactly numColors entries is made for each tile.
    curSynthLayer.colorMap = new int[numColors];
    
    if(_syntheticColorBuffer.length < numBytesInColorMap)
    {
      _syntheticColorBuffer = new byte[numBytesInColorMap];
    }
    input.readFully(_syntheticColorBuffer, 0, numBytesInColorMap);
    
    for (int curColor = 0; curColor < numColors; curColor++)
    {
      int colorIndex = curColor * 3;
      int color = 0xFF000000 | ((_syntheticColorBuffer[colorIndex++] & 0xFF) << 16) |
                  ((_syntheticColorBuffer[colorIndex++] & 0xFF) << 8) | 
                  (_syntheticColorBuffer[colorIndex++] & 0xFF);
					
      // The entry equal to the transparent color becomes 0 (fully transparent); all others keep
      // alpha 0xFF.
      if(color == alphaColor)
      {
        curSynthLayer.colorMap[curColor] = 0;
      }
      else
      {
        curSynthLayer.colorMap[curColor] = color;
      }
    }

    //2.  Extract the indexed layer.
    //2.1 Check that compressed data is present.
    if(input.available() <= 0)
    {
      throw new IOException("Synthetic layer payload cannot have a 0 length");
    }
    
    //2.2 Get the size of the compressed data.
   int compressedLength = input.readUnsignedShort();

    //2.3 Get the position at the beginning of the data payload.
    int payloadBeginningPosition = input.getPosition();

    //2.4 Get the size of the index buffer, which depends on the number of bits per pixel.
    final int indexedLayerBufferSize = (width/(8 / curSynthLayer.colorMapType) + 1) * height;
    
    //2.5 Decompress the synthetic layer.
    int bytesRemaining = input.available();
    // All remaining input is copied because the inflater may read past the compressed data; the
    // position is reset afterward from compressedLength.
    byte[] compressedSyntheticLayer = new byte[bytesRemaining];
    input.readFully(compressedSyntheticLayer, 0, bytesRemaining);
    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(compressedSyntheticLayer));

    // Only the expected number of bytes is requested from the inflater.
    InflaterInputStream inflatedIndexedLayer = new InflaterInputStream(inputStream);

    // Resize the buffer to be able to contain all the data we need.
    curSynthLayer.resize(indexedLayerBufferSize);
    int bytesInflatedTotal = 0;
    // Reads repeat because one read may return fewer bytes. Inflation stops at exactly the needed
    // size, and an early end throws.
    while(indexedLayerBufferSize > bytesInflatedTotal)
    {
      int bytesInflated = inflatedIndexedLayer.read(curSynthLayer.indexedLayer, bytesInflatedTotal, indexedLayerBufferSize - bytesInflatedTotal);
      if(bytesInflated != -1)
      {
        bytesInflatedTotal += bytesInflated;
      }
      else
      {
        throw new IOException(String.format("EOF reached on inflator, but more data expected (read %d, expected %d).", bytesInflatedTotal, indexedLayerBufferSize));
      }
    }
    inflatedIndexedLayer.close();

    // 2.6 Go at the end of the synthetic data to continue to
    // parse the next piece of data (the natural layer).
    input.setPosition(payloadBeginningPosition + compressedLength);
    return curSynthLayer;
  }
}
