import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
  public static           Vector<Image> images = new Vector<Image>(676, 676);

  /** use count of each cache entry */
  private static short[] useCounts = new short[676];

  /** image data of each cache entry, -1 if the entry is free */
  private static int[] cacheKeys = new int[676];

  /** palette or format index of each cache entry */
  private static byte[] cacheFormats = new byte[676];

  /** the scale value of each cache entry */
  private static short[] cacheScales = new short[676];

  /** 8-bit palettes */
  private static int[][] palettes;

  /** encoded empty frame */
  private static final short[] emptyFrame = { 0, 0, 0, 0, 1, 0, 0, 9, 0x7fff, 0, 0 };

  /** queued asynchronous loads, 5 ints each: cache index, image data,
   * palette or format index, property, scale */
  private static int[] pendingLoads;
  private static int pendingCount;
  private static int pendingCursor;

  /** load palettes */
  public static void loadPalettes(){
    byte[] palsData = Platform.readBytes(0xF80001);
    palettes = new int[palsData.length >> 2][];

    // read every palette
    for (int i = 0, ofs = 0; i < palettes.length; i++) {
      int paletteId = ((palsData[ofs++]     ) << 24) |
                      ((palsData[ofs++] & 255) << 16) |
                      ((palsData[ofs++] & 255) << 8) |
                       (palsData[ofs++] & 255);

      // fill palette
      byte[] pal = Platform.readBytes(paletteId);
      int colours = pal.length / 3;
      palettes[i] = new int[colours];
      while (--colours >= 0){
        palettes[i][colours] =
                (pal[colours * 3] << 24) |
                (pal[colours * 3 + 1] & 255) << 16 |
                (pal[colours * 3 + 2] & 255) << 8 |
                 255;
      }
    }
  }

  /**
   * Decodes a frame set into a short array: 0-3 bounds, 4 frame count, 5 a header byte, then 6
   * values per frame starting at 7, followed by the shape data; with synchronous false, new images
   * are queued and pendingCursor restarts at 0.
   */
  public static short[] decodeFrame(int frameData, boolean synchronous){
    // Image data -1 yields the shared empty frame; callers must not modify it.
    if (frameData == -1) return emptyFrame;
    if (!synchronous)
      pendingCursor = 0;

    // decode header
    byte[] act = Platform.readBytes(frameData);
    // The first two bytes give the total length of the decoded array, so the buffer is never
    // grown.
    short[] frm = new short[(((act[0] & 255)) << 8) | (act[1] & 255)];
    boolean shortFrameInfo  = ((act[2] & 1) == 0);
    boolean shortRangesInfo = ((act[2] & 2) == 0);
    int frames = act[3] & 255;
    frm[4] = (short)frames;
    frm[5] = (short)act[4];

    int ofs = 10;
    if (shortFrameInfo){
      frm[0]  = (short)act[6];
      frm[1]  = (short)act[7];
      frm[2]  = (short)(act[8] & 255);
      frm[3]  = (short)(act[9] & 255);
    }
    else {
      frm[0]  = (short)((act[ 6]      << 8) | (act[ 7] & 255));
      frm[1]  = (short)((act[ 8]      << 8) | (act[ 9] & 255));
      frm[2]  = (short)((act[10]      << 8) | (act[11] & 255));
      frm[3]  = (short)((act[12]      << 8) | (act[13] & 255));
      ofs = 14;
    }

    // source frame of each frame, 255 defines a new frame
    for (int i = 0; i < frames; i++)
      frm[7 + i*6] = (short)(act[ofs++] & 255);

    // further per-frame values
    for (int i = 0; i < frames; i++)
      if (shortRangesInfo)
        frm[8 + i*6] = (short)(act[ofs++] & 255);
      else {
        frm[8 + i*6] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
      }

    // Each frame's 32-bit word is split into its high half at slot 9 and low half at slot 10.
    for (int i = 0, w; i < frames; i++) {
      w =  ((act[ofs++] & 255) << 24) |
              ((act[ofs++] & 255) << 16) |
              ((act[ofs++] & 255) << 8) |
              ( act[ofs++] & 255);
      frm[ 9 + i*6] = (short)(w >> 16);
      frm[10 + i*6] = (short)w;
    }

    if (shortFrameInfo){
      for (int i = 0; i < frames; i++)
        frm[11 + i*6] = (short)( act[ofs++] & 255);
      for (int i = 0; i < frames; i++)
        frm[12 + i*6] = (short)((act[ofs++] & 255));
    }
    else {
      for (int i = 0; i < frames; i++)
        frm[11 + i*6] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
      for (int i = 0; i < frames; i++)
        frm[12 + i*6] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
    }

    // offset into currently decoded frame array
    int pos = 7 + frames*6;

    for (int i = 0; i < frames; i++){
      int frameStart = pos;
      short source = frm[7 + i*6];

      // define frame
      if (source == 0xff){
        // rectangles
        int rects = act[ofs++] & 255;
        frm[pos++] = (short)rects;
        while (--rects >= 0){
          frm[pos++] = (short)(act[ofs++] & 255);
          if (shortFrameInfo){
            frm[pos++] = (short)act[ofs++];
            frm[pos++] = (short)act[ofs++];
            frm[pos++] = (short)(act[ofs++] & 255);
            frm[pos++] = (short)(act[ofs++] & 255);
          }
          else {
            frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
            frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
            frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
            frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
          }
        }

        // layers
        int layers = act[ofs++] & 255;
        frm[pos++] = (short)layers;
        while (--layers >= 0){
          int layerType = act[ofs++];
          frm[pos++] = (short)layerType;

          // plot layer
          if (layerType == 1){
            // position
            if (shortFrameInfo){
              frm[pos++] = (short)act[ofs++];
              frm[pos++] = (short)act[ofs++];
            }
            else {
              frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
              frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));
            }

            int scaleInfo = act[ofs++] & 255;
            // High nibble holds scale minus 1 (1 to 16); low nibble is kept as the layer's scale
            // info.
            int scale     = (scaleInfo >> 4) + 1;
                scaleInfo = scaleInfo & 15;

            // obtain image index
            int imageIndex = getImageIndex((act[ofs++] << 24) | ((act[ofs++] & 255) << 16) |
                                           ((act[ofs++] & 255) << 8) | (act[ofs++] & 255),
                                           act[ofs++] & 255,
                                           scale, synchronous);

            // The cache index is stored as a short, so the cache must stay below 32768 entries.
            frm[pos++] = (short)imageIndex;
            frm[pos++] = (short)scaleInfo;
          }

          // other layer types
          else {
            frm[pos++] = (short)act[ofs++];
            frm[pos++] = (short)((act[ofs++] << 8) | (act[ofs++] & 255));

            if (shortFrameInfo){
              if (layerType == 8){
                int points = act[ofs++] & 255;
                frm[pos++] = (short)points;
                points *= 6;
                while (--points >= 0){
                  frm[pos++] = (short)act[ofs++];
                }
              }
              else {
                frm[pos++] = (short)act[ofs++];
                frm[pos++] = (short)act[ofs++];
                if (layerType == 4){
                  frm[pos++] = (short)act[ofs++];
                  frm[pos++] = (short)act[ofs++];
                }
                else {
                  frm[pos++] = (short)(act[ofs++] & 255);
                  frm[pos++] = (short)(act[ofs++] & 255);
                }
              }
            }
            else {
              // Long format stores four 16-bit values for every non-polygon layer; layer type 8
              // stores 6 values per point.
              int points = 4;
              if (layerType == 8){
                points = act[ofs++] & 255;
                frm[pos++] = (short)points;
                points *= 6;
              }
              while (--points >= 0){
                frm[pos++] = (short)(((act[ofs++] << 8) | (act[ofs++] & 255)));
              }
            }
          }
        }
      }

      // frame duplicate: share the data of the source frame
      else
        frameStart = frm[7 + source*6] | 0x8000;

      // Slot 7 of each frame is replaced from source index by data offset, which addUseCount
      // relies on.
      frm[7 + i*6] = (short)frameStart;
    }
    return frm;
  }

  public static short[][] decodeFrames(int[] frameData){
    short[][] frames = new short[frameData.length][];
    for (int i = 0; i < frames.length; i++){
      frames[i] = decodeFrame(frameData[i], false);
    }
    return frames;
  }

  /** load image object from given image data
   * @return loaded image, or null for image data -1 */
  public static Image loadImage(int imageData, int index, int property) {
    Image img = null;
    if (imageData != -1){
      byte[] spr = Platform.readBytes(imageData);
      // The high nibble of the first byte gives scale minus 1; scale << 10 turns it into fixed
      // point, e.g. 2 becomes 2048.
      int scale = ((spr[0] & 255) >> 4) + 1;
      img = buildImage((spr[1] << 24) | ((spr[2] & 255) << 16) | ((spr[3] & 255) << 8) | (spr[4] & 255),
                       spr[5] & 255, property, scale << 10);
    }
    return img;
  }

  /** @return number of queued asynchronously loaded images */
  public static int getPendingCount() {
    return pendingCount;
  }

  /** load the next queued asynchronous image */
  public static void processPendingLoad() {
    // Must only be called while getPendingCount() is above 0; pendingLoads is null otherwise.
    int index = pendingCursor * 5;

    int imageIndex = pendingLoads[index++];
    // Entries already built are skipped, so repeated queueing of one index costs nothing.
    if (images.elementAt(imageIndex) == null){
      int imageData = pendingLoads[index++];
      int paletteIndex = pendingLoads[index++];
      int property  = pendingLoads[index++];
      int scale     = pendingLoads[index++];

      images.setElementAt(buildImage(imageData, paletteIndex, property, scale << 10), imageIndex);
    }

    // last load?
    if (++pendingCursor == pendingCount){
      pendingLoads  = null;
      pendingCursor = pendingCount = 0;
    }
  }

  /** @param imageData the image's data
   * @param index palette index, 253 for a platform image, 254 for
   * packed RGB or 255 for packed RGBA
   * @param property mirroring flags
   * @param scale fixed point scale, 1024 is 100%
   * @return built image */
  private static Image buildImage(int imageData, int index, int property, int scale){
    if (index == 253)
      return Platform.getImage(imageData);
    else {
      // convert image data into a PNG
      final byte[] spr = Platform.readBytes(imageData);
      byte[] pngBytes;
      int width = (spr[0] << 8) | (spr[1] & 255);

      // indexed image
      if (index < 254){
        // Indexed data has a 10-byte header (size plus the stored checksums) and one byte per
        // pixel.
        int rows = (spr.length - 10) / width;
        pngBytes = encodePng(palettes[index], spr, width, rows, -1, 10, property, scale);
      }

      // packed RGB/RGBA
      else {
        // Packed data has a 2-byte header and 3 or 4 bytes per pixel, so rows are divided by the
        // pixel size.
        int rows = (spr.length - 2) / width;
        if (index == 254)
          rows /= 3;
        else
          rows >>= 2;
        pngBytes = encodePng(null, spr, width, rows, index, 2, property, scale);
      }

      return Image.createImage(pngBytes, 0, pngBytes.length);
    }
  }

  /** add/remove image use count of given frame */
  public static void addUseCount(short[] frm, int count) {
    if (frm != null){
      int frames = frm[4];
      while (--frames >= 0){
        // Duplicate frames (bit 15) share another frame's data and are not counted twice.
        if ((frm[7 + frames*6] & 0x8000) == 0){
          // Skips the rectangle count and 5 values per rectangle to reach the layer count.
          int ofs = frm[7 + frames*6] + 1 + (frm[frm[7 + frames*6]] * 5);

          int layers = frm[ofs++];
          while (--layers >= 0){
            if (frm[ofs] == 1){
              ofs += 3;
              int img = frm[ofs];
              ofs += 2;
              int u = useCounts[img] + count;
              // Use counts never go below zero, so extra removals do no harm.
              if (u < 0) u = 0;
              useCounts[img] = (short)u;
            }

            // other layer types
            else if (frm[ofs] == 8){
              ofs += 3;
              int points = frm[ofs++];
              ofs += points * 6;
            }
            else ofs += 7;
          }
        }
      }
    }
  }

  /** find or allocate the cache entry of given image; a new image is loaded
   * at once or queued for {@link #processPendingLoad()}
   * @return cache index of the image */
  private static int getImageIndex(int imageData, int index, int scale, boolean synchronous) {
    // Scale is stored as (scale - 1) << 8, e.g. scale 2 becomes 256, and must match for a cache
    // hit.
    int scaleKey = (scale - 1) << 8;

    // image already exists
    int imageIndex = images.size();
    while (--imageIndex >= 0){
      if (cacheKeys[imageIndex] == imageData){
        if (imageData == -1 ||
            (index == (cacheFormats[imageIndex] & 255) && scaleKey == cacheScales[imageIndex]))
          return imageIndex;
      }
    }

    // find obsolete entry
    imageIndex = findCacheEntry(-1, 0, 0);

    // no obsolete vacancies -> allocate
    if (imageIndex == -1){
      imageIndex = images.size();

      // Cache arrays double once full, e.g. 676 to 1352; the Vector grows by itself.
      if (imageIndex == cacheKeys.length){
        int[] grownKeys = new int[imageIndex << 1];
        byte[] grownFormats = new byte[imageIndex << 1];
        short[] grownUseCounts = new short[imageIndex << 1];
        short[] grownScales = new short[imageIndex << 1];
        System.arraycopy(cacheKeys, 0, grownKeys, 0, imageIndex);
        System.arraycopy(cacheFormats, 0, grownFormats, 0, imageIndex);
        System.arraycopy(useCounts, 0, grownUseCounts, 0, imageIndex);
        System.arraycopy(cacheScales, 0, grownScales, 0, imageIndex);
        cacheKeys = grownKeys;
        cacheFormats = grownFormats;
        useCounts = grownUseCounts;
        cacheScales = grownScales;
      }
      // A reused entry keeps its use count; a new entry starts at 0.
      useCounts[imageIndex] = 0;
    }

    cacheKeys[imageIndex] = imageData;
    cacheFormats[imageIndex] = (byte)index;
    cacheScales[imageIndex] = (short)scaleKey;

    if (imageIndex == images.size())
      images.addElement(null);

    if (synchronous)
      images.setElementAt(buildImage(imageData, index, 0, scale << 10), imageIndex);

    // queue for asynchronous loading, kept sorted by image data
    else {
      if (pendingLoads == null)
        pendingLoads = new int[3380];
      int ofs = pendingCount * 5;
      if (ofs == pendingLoads.length){
        int[] grown = new int[pendingLoads.length << 1];
        System.arraycopy(pendingLoads, 0, grown, 0, ofs);
        pendingLoads = grown;
      }
      pendingLoads[ofs] = imageIndex;
      pendingLoads[ofs + 1] = imageData;
      pendingLoads[ofs + 2] = index;
      pendingLoads[ofs + 3] = 0;
      pendingLoads[ofs + 4] = scale;
      pendingCount++;
      // Insertion sort keeps the queue ordered by image data, so loads read the data in ascending
      // order.
      for (; ofs > 0 && pendingLoads[ofs + 1] < pendingLoads[ofs + 1 - 5]; ofs -= 5){
        for (int k = 0; k < 5; k++){
          int tmp = pendingLoads[ofs + k];
          pendingLoads[ofs + k] = pendingLoads[ofs - 5 + k];
          pendingLoads[ofs - 5 + k] = tmp;
        }
      }
    }
    return imageIndex;
  }

  private static int findCacheEntry(int imageData, int index, int scaleKey){
    int imageIndex = images.size();
    while (--imageIndex >= 0){
      if (cacheKeys[imageIndex] == imageData &&
          (imageData == -1 ||
           (index == (cacheFormats[imageIndex] & 255) && scaleKey == cacheScales[imageIndex])))
        return imageIndex;
    }
    return -1;
  }

  /** fills an ellipse centred at (cx, cy) with horizontal radius "radiusX"
   * and vertical radius "radiusY", one row at a time */
  public static void fillEllipse(Graphics g, int cx, int cy, int radiusX, int radiusY) {
    int radiusYSq = radiusY * radiusY;
    // Ratio of squared radii in 8-bit fixed point, e.g. radiusY=10, radiusX=20 gives 25600/400 = 64, a
    // quarter.
    int div = (radiusY * radiusY << 8) / (radiusX * radiusX);
    // Only the upper half is scanned; each row is mirrored below the centre, and the middle row
    // drawn once.
    for (int y2 = 0, x = 0, xacc = 0, xdelta = -1, y = -radiusY; y <= 0; y++) {
      // count fill length on y-th row
      y2 = radiusYSq - (y * y);
      // x only grows as y nears 0, so the scan over all rows is linear in radius; xacc stays x
      // squared via odd steps.
      while (x <= radiusX) {
        if (((xacc * div) >> 8) > y2 ||
            (x != radiusX && (((xacc + xdelta + 2) * div) >> 8) <= y2)){
          xdelta += 2;
          xacc += xdelta;
          x++;
          continue;
        }
        g.fillRect(cx - x, cy + y, (x << 1) + 1, 1);
        if (y != 0)
          g.fillRect(cx - x, cy - y, (x << 1) + 1, 1);
        break;
      }
    }
  }

  private static byte[] encodePng(int[] pal, byte[] spr, int imageWidth, int imageHeight, int format, int offset, int property, int scale) {
    /* property: 0x01 - mirror horizontally, 0x02 - mirror vertically
       scale: fixed point, 1024 - 100%
       format: -1 for indexed source, 254 for packed RGB, 255 for packed RGBA */

    boolean mirrorX = ((property & 1) > 0);
    boolean mirrorY = ((property & 2) > 0);
    boolean preserveBgColrIndices = (format == -1 && offset != 0);

    // bytes per output pixel, bytes per source pixel and length of PLTE and tRNS chunks
    int step = 4;
    int srcStep = 4;
    int palLen = 0;
    if (format == -1){
      step = 1;
      srcStep = 1;
      // PLTE holds 3 bytes per colour plus length, type and crc (12); tRNS holds one byte plus 12.
      palLen = (pal.length * 3 + 4 + 4 + 4) + (1 + 4 + 4 + 4);
    }
    else if (format == 254)
      srcStep = 3;

    int w = (imageWidth * scale) >> 10;
    // Scaled sizes never drop below 1 pixel, since PNG forbids a zero width or height.
    if (w <= 0) w = 1;
    int h = (imageHeight * scale) >> 10;
    if (h <= 0) h = 1;

    int PNG_MAX_CHUNK_LEN = 65531;
    // stored deflate blocks hold whole scanlines only
    int IDAT_MAX_CHUNK_LEN = PNG_MAX_CHUNK_LEN - (PNG_MAX_CHUNK_LEN % ((w * step) + 1));

    // total length of uncompressed scanlines ("w" pixels for each row + 1 for filter type)
    int scanstreamsLen = w * h * step + h;

    // number of stored deflate blocks
    int blocks = (scanstreamsLen - 1) / IDAT_MAX_CHUNK_LEN + 1;

    // IDAT data: zlib header, block headers, scanlines and adler32
    int idatLen = scanstreamsLen + 6 + (blocks * 5);
    // Total size is IDAT data plus 57 fixed bytes (signature 8, IHDR 25, IDAT length/type/crc 12,
    // IEND 12) plus the PLTE and tRNS chunks; unwritten bytes stay zero, which supplies the zero
    // high length bytes, compression/filter/interlace fields and filter type 0 of each row.
    byte[] png = new byte[idatLen + 57 + palLen];

    // signature
    int baseOffset = 0;
    png[baseOffset++] = (byte)0x89;
    png[baseOffset++] = (byte)0x50;
    png[baseOffset++] = (byte)0x4E;
    png[baseOffset++] = (byte)0x47;
    png[baseOffset++] = (byte)0x0D;
    png[baseOffset++] = (byte)0x0A;
    png[baseOffset++] = (byte)0x1A;
    png[baseOffset++] = (byte)0x0A;

    /* IHDR chunk */
    baseOffset += 3;
    png[baseOffset++] = (byte)13;
    png[baseOffset++] = (byte)0x49; // I
    png[baseOffset++] = (byte)0x48; // H
    png[baseOffset++] = (byte)0x44; // D
    png[baseOffset++] = (byte)0x52; // R

    // width in bytes 18-19
    baseOffset += 2;
    // Only the low 16 bits of width and height are written, so images must stay below 65536 pixels
    // per side.
    png[baseOffset++] = (byte)(w >> 8);
    png[baseOffset++] = (byte)w;

    // height in bytes 22-23
    baseOffset += 2;
    png[baseOffset++] = (byte)(h >> 8);
    png[baseOffset++] = (byte)h;

    // bits per sample
    png[baseOffset++] = (byte)8;

    // colour type: 3 indexed, 6 RGBA
    png[baseOffset++] = (byte)((format == -1) ? 3 : 6);

    // compression, filter, interlace
    baseOffset += 3;

    // crc
    int crc = crc32(png, 12, 17);
    png[baseOffset++] = (byte)(crc >> 24);
    png[baseOffset++] = (byte)(crc >> 16);
    png[baseOffset++] = (byte)(crc >> 8);
    png[baseOffset++] = (byte)(crc);

    if (format == -1){
      /* PLTE chunk */
      int len = pal.length * 3;

      // len
      baseOffset += 2;
      png[baseOffset++] = (byte)(len >> 8);
      png[baseOffset++] = (byte)len;
      int startOfs = baseOffset;

      // "PLTE"
      png[baseOffset++] = (byte)0x50; // P
      png[baseOffset++] = (byte)0x4C; // L
      png[baseOffset++] = (byte)0x54; // T
      png[baseOffset++] = (byte)0x45; // E

      // fill palette
      for (int i = 0; i < pal.length; i++){
        png[baseOffset++] = (byte)(pal[i] >> 24);
        png[baseOffset++] = (byte)(pal[i] >> 16);
        png[baseOffset++] = (byte)(pal[i] >> 8);
      }

      crc = crc32(png, startOfs, len + 4);
      png[baseOffset++] = (byte)(crc >> 24);
      // Unsigned shifts here give the same low bytes as the signed shift used for IHDR.
      png[baseOffset++] = (byte)(crc >>> 16);
      png[baseOffset++] = (byte)(crc >>> 8);
      png[baseOffset++] = (byte)(crc);

      /* tRNS chunk: palette index 0 is fully transparent */
      len = 1;

      // len
      baseOffset += 3;
      png[baseOffset++] = (byte)len;
      startOfs = baseOffset;

      // "tRNS"
      png[baseOffset++] = (byte)0x74; // t
      png[baseOffset++] = (byte)0x52; // R
      png[baseOffset++] = (byte)0x4E; // N
      png[baseOffset++] = (byte)0x53; // S
      // The tRNS entry stays zero, so palette index 0 is fully transparent.
      baseOffset++;

      crc = crc32(png, startOfs, len + 4);
      png[baseOffset++] = (byte)(crc >> 24);
      png[baseOffset++] = (byte)(crc >>> 16);
      png[baseOffset++] = (byte)(crc >>> 8);
      png[baseOffset++] = (byte)(crc);
    }

    /* IDAT chunk */
    png[baseOffset++] = (byte)(idatLen >> 24);
    png[baseOffset++] = (byte)(idatLen >> 16);
    png[baseOffset++] = (byte)(idatLen >> 8);
    png[baseOffset++] = (byte)idatLen;
    // The IDAT crc starts at the chunk type, as PNG requires.
    int crcOfs = baseOffset;
    png[baseOffset++] = (byte)0x49; // I
    png[baseOffset++] = (byte)0x44; // D
    png[baseOffset++] = (byte)0x41; // A
    png[baseOffset++] = (byte)0x54; // T
    // zlib header
    png[baseOffset++] = (byte)0x78;
    png[baseOffset++] = (byte)0x01;

    // fill data
    int checksum = 1; // adler32
    int blockLen = IDAT_MAX_CHUNK_LEN;
    int crtRow = 0;
    // unscaled, unmirrored indexed data carries its own adler32 and crc
    boolean copyChecksums = (scale == 1024) && (property == 0) && preserveBgColrIndices;
    int scanWidth = step * w;

    for (int block = 0; block < blocks; block++){
      // last block: final flag and remaining length
      if (block == blocks - 1){
        png[baseOffset] = (byte)0x01;
        // The last block takes what remains, e.g. 130000 scanline bytes in blocks of 65448 leave
        // (130000 - 1) % 65448 + 1 = 64552.
        blockLen = (scanstreamsLen - 1) % IDAT_MAX_CHUNK_LEN + 1;
      }
      // Skips the block header byte, left zero (not final) for all but the last block.
      baseOffset++;
      png[baseOffset++] = (byte)blockLen;
      png[baseOffset++] = (byte)(blockLen >> 8);
      // Stored block headers keep the length and its ones' complement, both little-endian.
      int inv = blockLen ^ 0xFFFF;
      png[baseOffset++] = (byte)inv;
      png[baseOffset++] = (byte)(inv >> 8);

      // r counts the filter byte plus scanWidth bytes per row, so a block holds exactly blockLen /
      // (scanWidth + 1) rows; crtRow carries over into the next block.
      for (int r = 0; crtRow < h && r < blockLen; r += scanWidth, crtRow++) {
        // filter type 0
        r++;
        baseOffset++;

        int sh = mirrorY ? h - crtRow - 1 : crtRow;
        // Scaling maps each output row back to a source row, e.g. scale 2048 reads source row 5
        // for output rows 10 and 11.
        if (scale != 1024) sh = (sh << 10) / scale;
        int rowOfs = sh * imageWidth;

        if (format == -1 && scale == 1024){
          if (mirrorX){
            int ofs = offset + (rowOfs + w - 1) * srcStep;
            for (int i = w; i > 0; i--){
              png[baseOffset++] = spr[ofs];
              ofs -= srcStep;
            }
          }
          else {
            int ofs = srcStep * rowOfs + offset;
            for (int i = w; i > 0; i--){
              png[baseOffset++] = spr[ofs];
              ofs += srcStep;
            }
          }
        }
        else {
          for (int i = 0; i < w; i++) {
            int sx = mirrorX ? w - i - 1 : i;
            if (scale != 1024) sx = (sx << 10) / scale;
            int ofs = offset + (rowOfs + sx) * srcStep;
            png[baseOffset++] = spr[ofs];
            if (format != -1){
              ofs++;
              png[baseOffset++] = spr[ofs];
              ofs++;
              png[baseOffset++] = spr[ofs];
              // Packed RGB gets alpha 255; packed RGBA takes the fourth source byte.
              png[baseOffset++] = (format == 0xff) ? spr[ofs + 1] : (byte)-1;
            }
          }
        }
      }

      // update adler32 with this block's data
      if (!copyChecksums){
        int sum2 = checksum >>> 16;
        int sum1 = checksum & 0xFFFF;
        for (int b = baseOffset - blockLen; b < baseOffset; b++) {
          // 0xFFF1 is 65521, the adler32 modulus; both sums are reduced after every byte so they
          // stay below it.
          sum1 = (sum1 + (png[b] & 255)) % 0xFFF1;
          sum2 = (sum2 + sum1) % 0xFFF1;
        }
        checksum = (sum2 << 16) + sum1;
      }
    }

    // Copies adler32 and IDAT crc together; the crc is therefore never computed on this path.
    if (copyChecksums){
      png[baseOffset++] = spr[2];
      png[baseOffset++] = spr[3];
      png[baseOffset++] = spr[4];
      png[baseOffset++] = spr[5];
      png[baseOffset++] = spr[6];
      png[baseOffset++] = spr[7];
      png[baseOffset++] = spr[8];
      png[baseOffset] = spr[9];
    }
    else {
      // write data checksum
      png[baseOffset++] = (byte)(checksum >> 24);
      png[baseOffset++] = (byte)(checksum >>> 16);
      png[baseOffset++] = (byte)(checksum >>> 8);
      png[baseOffset++] = (byte)(checksum);

      // crc
      crc = crc32(png, crcOfs, baseOffset - crcOfs);
      png[baseOffset++] = (byte)(crc >> 24);
      png[baseOffset++] = (byte)(crc >>> 16);
      png[baseOffset++] = (byte)(crc >>> 8);
      png[baseOffset] = (byte)(crc);
    }
    // Moves past the last crc byte and the IEND length, whose four bytes stay zero.
    baseOffset += 5;

    /* IEND chunk */
    png[baseOffset++] = (byte)0x49; // I
    png[baseOffset++] = (byte)0x45; // E
    png[baseOffset++] = (byte)0x4E; // N
    png[baseOffset++] = (byte)0x44; // D

    // crc
    png[baseOffset++] = (byte)0xAE;
    png[baseOffset++] = (byte)0x42;
    png[baseOffset++] = (byte)0x60;
    png[baseOffset] = (byte)0x82;

    return png;
  }

  private static int[] crcTable;

  /** calculates the CRC32 - used while encoding to PNG */
  private static int crc32(byte[] buff, int offset, int len) {
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int crc = n;
        for (int bit = 0; bit < 8; bit++) {
          if ((crc & 1) != 0) {
              // Reflected CRC-32 polynomial used by PNG.
              crc = 0xedb88320 ^ (crc >>> 1);
          }
          else {
              crc = crc >>> 1;
          }
          crcTable[n] = crc;
        }
      }
    }

    int value = -1;
    for (len += offset; offset < len;) {
      value = crcTable[(value ^ buff[offset]) & 0xFF] ^ (value >>> 8);
      offset++;
    }
    // Initial all-ones and final inversion follow the PNG crc definition.
    return ~value;
  }

  /** remove from cache images that aren't being used */
  public static void evictUnused() {
    int imageIndex = images.size();
    while (--imageIndex >= 0){
      // Only entries with no users and a loaded image are freed; their key -1 makes them reusable.
      if (useCounts[imageIndex] == 0 && images.elementAt(imageIndex) != null){
        images.setElementAt(null, imageIndex);
        cacheKeys[imageIndex] = -1;
      }
    }
  }

  /** approximate length of the vector (x1, y1) */
  private static int approxLength(int x1, int y1) {
    y1 = Math.abs(y1);
    x1 = Math.abs(x1);
    if (x1 > y1) {
      // Approximates sqrt(x²+y²) as max plus about 0.41 times min (106/256).
      return x1 + ((y1 * 106) >> 8);
    }
    return y1 + ((x1 * 106) >> 8);
  }

  private static short[] polygonPoints;

  /** fills a closed shape whose edges are straight lines or cubic bezier
   * curves; each vertex takes 6 values: x, y, incoming control point x, y
   * and outgoing control point x, y */
  public static void fillPolygon(Graphics g, int offsetX, int offsetY, short[] vertices, int offset, int length ) {
    // first pass counts the points, second pass stores them
    int pointCount = 0;

    for (int c = 0, pass = 0; pass < 2; pass++){
      // The point buffer is only grown, never shrunk, and reused between calls.
      if (pass == 1 && (polygonPoints == null || polygonPoints.length < pointCount << 1)){
        polygonPoints = new short[pointCount << 1];
        GameMidlet.instance.resetTiming();
      }

      for (int i = offset, next, p2x, p2y, p3x, p3y, p4x, p4y, p5x, p5y, steps, j = 0; j < length; j++){
        p2x = vertices[i];
        p2y = vertices[i + 1];
        p3x = vertices[i + 4];
        p3y = vertices[i + 5];
        next = i = i + 6;
        // next point or wrap back to first point?
        if (j == length - 1)
          next = offset;
        p4x = vertices[next + 2];
        p4y = vertices[next + 3];
        p5x = vertices[next];
        p5y = vertices[next + 1];

        // straight edge -> include start point unchanged
        if (p2x == p3x && p2y == p3y && p4x == p5x && p4y == p5y){
          if (pass == 0)
            pointCount++;
          else {
            polygonPoints[c++] = (short)p2x;
            polygonPoints[c++] = (short)p2y;
          }
        }

        // curved edge -> approximate by line segments
        else {
          steps = approxLength(p2x - p3x, p2y - p3y) + approxLength(p3x - p4x, p3y - p4y) + approxLength(p4x - p5x, p4y - p5y);
          // About one segment per 8 pixels of control polygon length, at least one per curve.
          if (steps > 8) steps /= 8;
          else steps = 1;
          if (pass == 0) {
            pointCount += steps;
          }
          else {
            // Steps cover t from 0 up to just below 1; the end point comes from the next edge.
            int step = 32768 / steps;
            for (int k = 0, relProgress = 0; k < steps; k++, relProgress += step) {
                polygonPoints[c++] = (short)interpolate(p2x, p3x, p4x, p5x, relProgress);
                polygonPoints[c++] = (short)interpolate(p2y, p3y, p4y, p5y, relProgress);
            }
          }
        }
      }
    }

    fillSpans(polygonPoints, pointCount, offsetX, offsetY, g);
  }

  private static int[] activeEdges;
  private static int[] edgeYStart;
  private static int[] edgeYEnd;
  private static int[] edgeXFixed;
  private static int[] edgeStep;
  private static int[] edgeYValues;

  /** fills the polygon given by the points with horizontal spans */
  private static void fillSpans(short[] points, int pointCount, int offsetX, int offsetY, Graphics g) {
    if (activeEdges == null || pointCount > activeEdges.length){
      activeEdges = new int[pointCount];
      edgeYStart  = new int[pointCount];
      edgeYEnd    = new int[pointCount];
      edgeXFixed  = new int[pointCount];
      edgeStep    = new int[pointCount];
      edgeYValues = new int[pointCount];
      GameMidlet.instance.resetTiming();
    }

    // edge start points, x in 16.16 fixed point
    for (int i = 0, vertex = 0; vertex < pointCount; vertex++){
      // x is 16.16 fixed point so slopes keep sub-pixel precision.
      edgeXFixed[vertex] = (points[i++] + offsetX) << 16;
      edgeYStart[vertex] = points[i++] + offsetY;
    }

    // each edge ends at the next vertex
    for (int next, vertex = 0; vertex < pointCount; vertex++){
      next = vertex + 1;
      if (next == pointCount) next = 0;
      edgeYEnd[vertex] = edgeYStart[next];
      edgeStep[vertex] = edgeXFixed[next];
    }

    // orient edges from top to bottom, turn end x into slope
    // and collect the distinct y values
    int yCount = 0;
    for (int tmp, edge = 0; edge < pointCount; edge++){
      int dy = edgeYEnd[edge] - edgeYStart[edge];

      // Horizontal edges keep their end x in edgeStep but are never active, since start equals
      // end.
      if (dy != 0){
        if (dy < 0){
          tmp = edgeYStart[edge];
          edgeYStart[edge] = edgeYEnd[edge];
          edgeYEnd[edge] = tmp;
          tmp = edgeXFixed[edge];
          edgeXFixed[edge] = edgeStep[edge];
          edgeStep[edge] = tmp;
          dy = -dy;
        }

        // Slope in 16.16 per scanline, e.g. x from 10 to 20 over 5 rows gives 2 << 16.
        edgeStep[edge] -= edgeXFixed[edge];
        edgeStep[edge] /= dy;
      }

      int startY = edgeYStart[edge];
      int endY = edgeYEnd[edge];
      boolean hasStart = false, hasEnd = false;
      for (int j = yCount; --j >= 0;){
        if (edgeYValues[j] == startY) hasStart = true;
        if (edgeYValues[j] == endY) hasEnd = true;
      }
      if (!hasStart) edgeYValues[yCount++] = startY;
      if (!hasEnd)   edgeYValues[yCount++] = endY;
    }

    // sort edge ys from small to big (bubble sort)
    for (int i = 0, j; i < yCount; i++){
      for (j = i + 1; j < yCount; j++){
        if (edgeYValues[i] > edgeYValues[j]){
          int ytmp = edgeYValues[i];
          edgeYValues[i] = edgeYValues[j];
          edgeYValues[j] = ytmp;
        }
      }
    }

    int yIndex = 1;
    int scanY = edgeYValues[0];
    do {
      // find edges crossing the current scanline
      int edgesLen = 0;
      int edge = pointCount;
      while (--edge >= 0){
        // Half-open rows: an edge covers its start row but not its end row, so shared vertices are
        // not drawn twice.
        if (edgeYStart[edge] <= scanY && edgeYEnd[edge] > scanY)
          activeEdges[edgesLen++] = edge;
      }

      // sort active edges from left to right, on equal x by slope
      for (int j = 0; j < edgesLen; j++){
        for (int k = j + 1; k < edgesLen; k++){
          int l = activeEdges[j];
          int m = edgeXFixed[l];
          int n = activeEdges[k];
          int xn = edgeXFixed[n];
          if (m > xn || (m == xn && edgeStep[l] > edgeStep[n])){
            activeEdges[k] = l;
            activeEdges[j] = n;
          }
        }
      }

      // fill up to the next y value
      int y = edgeYValues[yIndex++];
      // The last y value is filled inclusively so the bottom row is drawn.
      if (yIndex == yCount) y++;

      // special case 2 crossing edges
      if (edgesLen == 2){
        int left = activeEdges[0];
        int right = activeEdges[1];

        for (; scanY < y; scanY++){
          int cfX0 = edgeXFixed[left];
          // Rounds 16.16 x to the nearest pixel by adding bit 15.
          int x0 = (cfX0 >> 16) + ((cfX0 & 0xFFFF) >> 15);
          int cfX1 = edgeXFixed[right];
          g.fillRect(x0, scanY, (cfX1 >> 16) + ((cfX1 & 0xFFFF) >> 15) + 1 - x0, 1);

          edgeXFixed[left] += edgeStep[left];
          edgeXFixed[right] += edgeStep[right];
        }
      }

      else {
        for (; scanY < y; scanY++){
          int x1 = Integer.MIN_VALUE;
          for (int k = 0; k < edgesLen; ){
            int left = activeEdges[k++];
            int cfX0 = edgeXFixed[left];
            int x0 = (cfX0 >> 16) + ((cfX0 & 0xFFFF) >> 15);
            // Spans never start left of the previous span's end, so overlaps are not redrawn.
            if (x0 < x1) x0 = x1;

            int right = activeEdges[k++];
            int cfX1 = edgeXFixed[right];
            x1 = (cfX1 >> 16) + ((cfX1 & 0xFFFF) >> 15) + 1;

            // draw the span
            g.fillRect(x0, scanY, x1 - x0, 1);

            // move edges to next x position
            edgeXFixed[left] += edgeStep[left];
            edgeXFixed[right] += edgeStep[right];
          }
        }
      }
    } while (yIndex < yCount);
  }

  /** bezier curve approximation from start point to end point via 2
   * given control points; relProgress in [0-32768] */
  private static int interpolate(int start, int cp1, int cp2, int end, int relProgress) {
    // Fixed point with 32768 as 1.0; products are shifted by 15 after each multiply to stay in int
    // range.
    int inv = 32768 - relProgress;
    int inv2 = (inv * inv) >> 15;
    int rel2 = (relProgress * relProgress) >> 15;

    // degree 3: (1-t)^3, 3t(1-t)^2, 3t^2(1-t), t^3
    return ((((inv2 * inv) >> 15) * start) +
            (((relProgress * 3 * inv2) >> 15) * cp1) +
            (((rel2 * 3 * inv) >> 15) * cp2) +
            (((rel2 * relProgress) >> 15) * end)) >> 15;
  }

  private static int[] sineTable;

  public static final int sin( int f ) {
    if(sineTable == null) {
      sineTable = new int[256];
      int sinValue = 0, cosValue = 32768;
      int i = 0;
      for (; i < 64; i++) {
        sineTable[i] = sinValue;
        // Rotates by 2*pi/256 each step (804/32768 about 0.0245), filling a quarter wave.
        cosValue -= (sinValue * 804) >> 15;
        sinValue += (cosValue * 804) >> 15;
      }
      // The quarter peak is set exactly to 32768 rather than the drifting rotation result.
      sineTable[i++] = 32768;
      for (; i <= 128; i++) {
        sineTable[i] = sineTable[64 - (i - 64)];
      }
      for (; i < 256; i++) {
        sineTable[i] = -sineTable[i - 128];
      }
      GameMidlet.instance.resetTiming();
    }

    // The angle uses 65536 per full turn: the high byte picks the table entry and the low byte
    // interpolates linearly, e.g. 16384 gives 32768.
    int ctr1 = f & 0xFF;
    int ctr2 = (f >> 8) & 0xFF;
    return ((sineTable[(ctr2 + 1) & 0xFF] * ctr1) + (sineTable[ctr2 & 0xFF] * (256 - ctr1))) >> 8;
  }

  public static final int cos( int f ) {
    // A quarter turn is 16384, so cosine is sine shifted forward.
    return sin(f + 16384);
  }

}
