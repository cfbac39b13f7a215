/*
 * Presents a fixed 128x160 full-screen canvas that turns key codes into action codes for the
 * midlet and repaints only when a dirty flag is set. It also holds a static reader for block-paged
 * resources. openResource reads the header and the entry offsets, loadGroup decodes one group
 * through readObject into loadedResources, and selectGroup picks the group that the getters and
 * frame builders read. Frames are Object arrays whose int[6] state drives drawFrame and drawText,
 * which draw clipped parts of one image. A loading animation fades four rectangle tables in as
 * runFrameLoop advances progress. openResource must run before loadGroup, and selectGroup before
 * any getter.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance shares the dirty rectangle, the resource tables
 * and the loading-animation state. Only the soft-key codes and the labels belong to one instance.
 */
public class GameCanvas extends Canvas {
  /**
   * Stores -6 and -7 as the left and right soft-key codes, which getGameAction checks before it
   * asks the platform.
   */
  public GameCanvas() {
    setFullScreenMode(true);
    softKeyCodes[0] = -6;
    softKeyCodes[1] = -7;
  }

  /**
   * Pauses the midlet only when this canvas is the one the midlet holds as current, so hiding any
   * other canvas leaves the game running.
   */
  public final void hideNotify() {
    if (midlet.currentCanvas == this) {
      midlet.pauseApp();
    }
  }

  public final void showNotify() {
    midlet.startApp();
  }

  /**
   * Reports a fixed width whatever the real display is, matching the 128-wide area that resetClip
   * marks and that paintProgress clears.
   */
  public final int getWidth() {
    return 128;
  }

  public final int getHeight() {
    return 160;
  }

  /**
   * Digit codes 48 to 57, 35 and 42 are returned unchanged. The two soft keys become -9996 and
   * -9997. Any other key goes to the platform, and FIRE (8) is remapped to -9996 so it behaves
   * like the left soft key. For example, key code 53 returns 53, and code -7 returns -9997.
   */
  public final int getGameAction(int k) {
    if ((k >= 48 && k <= 57) || k == 35 || k == 42) {
      return k;
    }
    
    if (k == softKeyCodes[0]) {
      return -9996;
    }
    if (k == softKeyCodes[1]) {
      return -9997;
    }
    
    // This value is the result whenever the platform throws for an unknown key code.
    int action = Integer.MAX_VALUE;
    
    try {
      action = super.getGameAction(k);
    } catch (Exception e) {}
    
    if (action == 8) {
      action = -9996;
    }
    
    return action;
  }

  /**
   * side indexes labels and labelFlags, so it must be 0 or 1. A null, empty or single-space label
   * is stored as "". When both the text and the colour match what is stored, the method returns at
   * once and marks nothing dirty.
   */
  public void setLabel(int side, String label, int[] rect, int color) {
    if (label == null || label.equals("") || label.equals(" ")) {
      label = "";
    }
    
    if (labels[side] != null && labels[side].equals(label) && labelFlags[side] == color) {
      return;
    }
    
    labels[side] = label;
    labelFlags[side] = color;
    labelsChanged = true;
    
    // While the midlet is in a repaint, only the label state changes and no area is marked dirty.
    if (!midlet.repainting) {
      applyClip(rect);
    }
  }

  /**
   * Marks the whole 128x160 screen as the dirty rectangle and raises needsRepaint. paint consumes
   * both.
   */
  public static final void resetClip() {
    clipRect[0] = 0;
    clipRect[1] = 0;
    clipRect[2] = 128;
    clipRect[3] = 160;
    needsRepaint = true;
  }

  /**
   * The region is not read; the call always dirties the full screen through resetClip.
   */
  public static final void applyClip(int[] region) {
    resetClip();
  }

  public static final void resetArea(int x, int y, int width, int height) {
    resetClip();
  }

  /**
   * After the intro, a key press either sets progress to 99 (when the midlet has started), so the
   * next tick passes 100 and shows the hourglass, or it arms the exit. The key is then posted with
   * type 0, and keyReleased posts type 1.
   */
  public final void keyPressed(int keyCode) {
    if (introDone) {
      if (midlet.started) {
        progress = 99;
      } else {
        exitArmed = true;
      }
    }
    midlet.postEvent(getGameAction(keyCode), 0);
  }

  public final void keyReleased(int keyCode) {
    midlet.postEvent(getGameAction(keyCode), 1);
  }

  /**
   * Paints only when the midlet is not paused, something is dirty, no repaint is in progress, and
   * this canvas is current or none is.
   */
  public final void paint(Graphics g) {
    if (!midlet.paused && needsRepaint && !midlet.repainting && (midlet.currentCanvas == null || midlet.currentCanvas == this)) {
      // Copies the dirty rectangle into clipCopy, then zeroes it and clears needsRepaint before
      // drawing. A resetClip called during the draw therefore schedules a new paint instead of
      // being lost.
      int[] clip = clipCopy;
      clip[0] = clipRect[0];
      clip[1] = clipRect[1];
      clip[2] = clipRect[2];
      clip[3] = clipRect[3];
      clipRect[0] = 0;
      clipRect[1] = 0;
      clipRect[2] = 0;
      clipRect[3] = 0;
      needsRepaint = false;
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
      
      // Content is drawn while holding GameMidlet.lock, so it cannot interleave with other code
      // that holds the same lock. The overlay is drawn outside it.
      synchronized (GameMidlet.lock) {
        paintContent(g);
      }
      
      paintOverlay(g);
      
      // Once a frame has been painted with GameMidlet.finished set, both that flag and
      // GameMidlet.aborted are reset.
      if (GameMidlet.finished) {
        GameMidlet.aborted = false;
        GameMidlet.finished = false;
      }
    }
  }

  public void onFocusChanged(boolean focused) {}
  public void onKeyPressed(int key) {}
  public void onKeyReleased(int key) {}
  public void onFrameTick(long deltaTime) {}

  /**
   * By default the content is the loading animation; subclasses replace it with their own drawing.
   */
  public void paintContent(Graphics g) {
    paintProgress(g);
  }

  public void paintOverlay(Graphics g) {}

  // Writes each character as two bytes, high byte first; returns the next free position
  public static final int writeChars(String text, byte[] buffer, int offset) {
    int length = text.length();
    int pos = offset;

    for(int i = 0; i < length; ++i) {
      char ch = text.charAt(i);
      // For example, 'A' (0x0041) becomes the bytes 0x00 then 0x41, so a string of n characters
      // advances pos by 2n.
      buffer[pos++] = (byte)(ch >>> 8);
      buffer[pos++] = (byte)(ch & 255);
    }

    return pos;
  }

  /**
   * Starts with a 10-byte buffer, with blockPos equal to blockSize and currentBlock at -1, so the
   * first read rolls into block 0 and loads its file. The 10-byte header gives blockSize (int),
   * dataSize (int) and entryCount (short). I/O failures become RuntimeExceptions.
   */
  public static final void openResource() {
    blockSize = 10;
    dataSize = 10;
    currentBlock = -1;
    blockBuffer = new byte[10];
    resourcePrefix = "";
    blockStream = new DataInputStream(new ByteArrayInputStream(blockBuffer));
    blockPos = 10;

    try {
      DataInputStream stream = readStream(10);
      blockSize = stream.readInt();
      dataSize = stream.readInt();
      entryCount = stream.readShort();
      
      // A block size of 0 means that all the data sits in one block.
      if (blockSize == 0) {
        blockSize = dataSize;
      }
      
      // Ceiling division: for dataSize 2500 and blockSize 1000, this gives 2499 / 1000 + 1 = 3
      // blocks.
      blockCount = (dataSize - 1) / blockSize + 1;
      blockBuffer = new byte[blockSize];
      blockStream = new DataInputStream(new ByteArrayInputStream(blockBuffer));
      
      // After the buffer is resized, the state is rewound to just before block 0 and seekTo moves
      // forward startPos (10) bytes. This reloads block 0 into the new buffer and resumes right
      // after the header.
      int startPos = blockPos;
      blockPos = blockSize;
      currentBlock = -1;
      seekTo(startPos);
      
      entryOffsets = new int[entryCount];
      loadedResources = new Object[entryCount];
      
      // Reads one 4-byte absolute offset per entry; loadGroup turns each offset into a block
      // number and a position.
      stream = readStream(entryCount << 2);
      for (int i = 0; i < entryCount; ++i) {
        entryOffsets[i] = stream.readInt();
      }
    } catch (IOException ex) {
      throw new RuntimeException("IOException Caught : " + ex.toString());
    }
  }

  /**
   * Drops every loaded group and buffer. openResource must run again before any further loadGroup.
   */
  public static final void releaseAll() {
    entryOffsets = null;
    loadedResources = null;
    currentResources = null;
    blockBuffer = null;
    blockStream = null;
    loadBuffer = null;
    sharedObjects = null;
  }

  // Moves the read position by offset bytes, loading another block file when the position leaves the current block
  private static final void seekTo(int offset) {
    // The offset is relative. blockPos is brought back into the range 0 to blockSize - 1 by moving
    // currentBlock. For example, with blockSize 1000, block 0 and blockPos 900, seekTo(250) gives
    // 1150, which becomes block 1 at position 150. A seekTo(0) after a read that ended exactly at
    // a block's end moves on to the next block.
    int nextBlock = currentBlock;
    blockPos += offset;
    
    while (blockPos >= blockSize) {
      ++currentBlock;
      blockPos -= blockSize;
    }
    
    while (blockPos < 0) {
      --currentBlock;
      blockPos += blockSize;
    }
    
    // A block file, named from resourcePrefix and the block number, is read only when the block
    // changes. The loop fills the buffer until it is full or the stream reports its end.
    if (currentBlock != nextBlock) {
      try {
        String name = new StringBuffer().append("/").append(resourcePrefix).append(".").append(String.valueOf(currentBlock)).toString();
        InputStream in = System.out.getClass().getResourceAsStream(name);
        int initialPos = 0;
        int filled = 0;
        
        int read;
        do {
          read = in.read(blockBuffer, filled, blockBuffer.length - filled);
          filled += read;
        } while (read != -1 && filled < blockBuffer.length);
        
        in.close();
      } catch (IOException ex) {
        throw new RuntimeException("IOException Caught : " + ex.toString());
      }
    }
    
    try {
      // Rewinds the shared stream over blockBuffer and skips to blockPos, so readStream callers
      // start reading at the current position.
      blockStream.reset();
      blockStream.skipBytes(blockPos);
    } catch (IOException ex) {
      throw new RuntimeException("IOException Caught : " + ex.toString());
    }
  }

  /**
   * Copies count bytes that may span several blocks. Each pass calls seekTo(0) to load the current
   * block, or the next one when blockPos has reached blockSize, and copies at most what is left in
   * that block. With blockSize 1000, blockPos 990 and count 25, it copies 10 bytes, then 15 from
   * the next block. It returns offset + count, so callers can chain writes.
   */
  private static final int readBytes(int count, byte[] buffer, int offset) {
    int pos;
    int chunk;
    for (pos = 0; pos < count; pos += chunk) {
      seekTo(0);
      chunk = Math.min(blockSize - blockPos, count - pos);
      System.arraycopy(blockBuffer, blockPos, buffer, offset + pos, chunk);
      blockPos += chunk;
    }
    return offset + pos;
  }

  private static final DataInputStream readStream(int count) {
    // When the whole range lies inside the current block, the shared blockStream is returned
    // positioned at the range, and blockPos is already advanced past it. The caller must read
    // those bytes before the next read call reuses the stream.
    if (blockPos + count <= blockSize) {
      seekTo(0);
      blockPos += count;
      return blockStream;
    } else {
      // Otherwise the bytes are copied into a new array. The wrapping stream is created first, but
      // it reads the array only later, so it sees the copied bytes.
      byte[] bytes = new byte[count];
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
      readBytes(count, bytes, 0);
      return stream;
    }
  }

  /**
   * Reads a bitmap of column flags and then a row-major table. Bit col picks a width of 1 byte
   * (set) or 2 bytes (clear), doubled when doubleWidths is true. With twoWidths, bit col +
   * colCount marks a column as constant: its single value is stored once, before the rows. Values
   * are sign-extended. The bitmap is 1, 2 or 4 bytes, depending on how many bits are needed.
   */
  private static final int[][] readPackedTable(
      int rowCount, int colCount, boolean twoWidths, boolean doubleWidths) {
    int multiplier = (twoWidths ? 2 : 1) * colCount;
    int[][] table = new int[rowCount][colCount];
    int[] fixedWidths = new int[colCount];
    int[] specialValues = new int[colCount];
    int totalSpecialBytes = 0;
    int totalFixedBytes = 0;

    try {
      int bytesNeeded = multiplier <= 8 ? 1 : (multiplier <= 16 ? 2 : 4);
      DataInputStream stream = readStream(bytesNeeded);
      int widthBitmap = 0;

      switch (bytesNeeded) {
        case 1:
          byte signedByte = stream.readByte();
          // Rebuilds the unsigned byte value: for example, 0xFD gives 125 | 128 = 253.
          widthBitmap = signedByte & 127 | (signedByte < 0 ? 128 : 0);
          break;
        case 2:
          short signedShort = stream.readShort();
          widthBitmap = signedShort & 0x7fff | (signedShort < 0 ? 0x8000 : 0);
          break;
        case 4:
          widthBitmap = stream.readInt();
      }

      // Example with colCount 3 and bitmap 21 (binary 010101): widths are 1, 2 and 1, and column 1
      // is constant. The fixed widths are then 1, 0 and 1, totalFixedBytes is 2 and
      // totalSpecialBytes is 2, so 4 rows need 4 * 2 + 2 = 10 bytes.
      for (int col = 0; col < colCount; ++col) {
        int width = (2 - (widthBitmap >>> col & 1)) * (doubleWidths ? 2 : 1);
        boolean isSpecial = twoWidths && (widthBitmap >>> col + colCount & 1) == 1;
        fixedWidths[col] = !isSpecial ? width : 0;
        specialValues[col] = isSpecial ? width : 0;
        totalFixedBytes += fixedWidths[col];
        totalSpecialBytes += specialValues[col];
      }

      // The constant values and all the rows are read as one range, with the constants first.
      DataInputStream inputStream = readStream(rowCount * totalFixedBytes + totalSpecialBytes);

      for (int col = 0; col < colCount; ++col) {
        switch (specialValues[col]) {
          case 1:
            specialValues[col] = inputStream.readByte();
            break;
          case 2:
            specialValues[col] = inputStream.readShort();
            break;
          case 4:
            specialValues[col] = inputStream.readInt();
        }
      }

      for (int row = 0; row < rowCount; ++row) {
        for (int col = 0; col < colCount; ++col) {
          switch (fixedWidths[col]) {
            case 0:
              table[row][col] = specialValues[col];
              break;
            case 1:
              table[row][col] = inputStream.readByte();
              break;
            case 2:
              table[row][col] = inputStream.readShort();
              break;
            case 4:
              table[row][col] = inputStream.readInt();
          }
        }
      }

      return table;
    } catch (IOException ex) {
      throw new RuntimeException("IOException Caught : " + ex.toString());
    }
  }

  /**
   * Reuses two shared Boolean instances instead of allocating one per value.
   */
  private static Boolean boxBoolean(boolean flag) {
    return flag ? boolTrue : boolFalse;
  }

  /**
   * Decodes one object at the current read position. With saveForShared, a 2-byte reference comes
   * first: 0 means the object follows inline, 1 means null, and n >= 2 reuses sharedObjects[n - 2]
   * without reading anything. A typeId of 0 means the type id is read from the stream. With
   * storeToLoadBuffer, the result is appended to loadBuffer.
   */
  private static final Object readObject(short typeId, boolean storeToLoadBuffer, boolean saveForShared) {
    Object result = null;
    
    try {
      DataInputStream byteReadStream = null;
      short actualTypeId = typeId;
      short sharedRef = 0;
      
      if (saveForShared) {
        byteReadStream = readStream(2);
        sharedRef = byteReadStream.readShort();
      }
      
      switch (sharedRef) {
        case 0:
          // The shared slot is reserved before decoding, so an object gets a lower index than any
          // shared objects nested inside it. The stream's reference numbers depend on this order.
          int saveIdx = sharedBase;
          if (saveForShared) {
            ++sharedBase;
          }
          
          if (typeId == 0) {
            byteReadStream = readStream(2);
            actualTypeId = byteReadStream.readShort();
          }
          
          // Looks up the size of the type's fixed header in a constant table. A nonzero size is
          // fetched as one range, so the cases below can read their fields from byteReadStream.
          char byteSize = "\0\1\1\2\4\4\1\2\4\4\0\0\0\10\10\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\2\4\2\0\0\0\4\10\0\0\0\0\0\0\0\0\0\0\6\2\0\0\0\0\4\4\4\4\4\4\4\4\0\0\0\0\0\0\0\0\0\0\0\0\0\4".charAt(actualTypeId);
          if (byteSize > 0) {
            byteReadStream = readStream(byteSize);
          }
          
          switch (actualTypeId) {
            case 1:
              result = boxBoolean(byteReadStream.readBoolean());
              break;
            case 2:
              result = new Byte(byteReadStream.readByte());
              break;
            case 3:
              result = new Short(byteReadStream.readShort());
              break;
            case 4:
            case 5:
              result = new Integer(byteReadStream.readInt());
              break;
            case 6:
              result = new Short((short)byteReadStream.readUnsignedByte());
              break;
            case 7:
              result = new Integer(byteReadStream.readUnsignedShort());
              break;
            case 8:
            case 9:
              // Treats the 4 bytes as unsigned: for example, -1 becomes 4294967296 - 1 =
              // 4294967295.
              long rawLong = byteReadStream.readInt();
              if (rawLong < 0L) {
                rawLong = 4294967296L + rawLong;
              }
              result = new Long(rawLong);
              break;
            case 13:
            case 14:
              result = new Long(byteReadStream.readLong());
              break;
            // Image record: data length, palette entry count, extra-section size and a keep-bytes
            // flag. The buffer holds the data plus 30 bytes of fixed framing, plus 3 bytes per
            // palette entry and 12 bytes more when there is a palette, plus the extra section and
            // 12 bytes when that size is nonzero. For example, 16 palette entries reserve 48 + 12
            // = 60 bytes.
            case 21:
              int pngDataLength = byteReadStream.readInt();
              short paletteSize = byteReadStream.readShort();
              short alphaSize = byteReadStream.readShort();
              boolean keepBytes = byteReadStream.readBoolean();
              int totalSize = pngDataLength + 30;
              int paletteDataSize = paletteSize * 3;
              
              if (paletteSize > 0) {
                paletteDataSize += 12;
                totalSize += paletteDataSize;
              }
              
              int alphaDataSize = alphaSize;
              if (alphaSize > 0) {
                alphaDataSize += 12;
                totalSize += alphaDataSize;
                // The extra section's bytes plus 4 are read separately below, so they are taken
                // off the length of the main data read.
                pngDataLength -= alphaSize + 4;
              }
              
              byte[] pngBuffer = new byte[totalSize];
              // Slot 1 gets the created Image and slot 2 the raw bytes. With keepBytes, no Image
              // is made here; case 43 later adds a palette to those bytes and creates it.
              Object[] imageInfo = new Object[3];
              result = imageInfo;
              if (keepBytes) {
                imageInfo[2] = pngBuffer;
              }
              
              // Assemble the image bytes, leaving room for the palette after the first part
              int writePos = writeChars("\u8950\u4E47\u0D0A\u1A0A\0\r\u4948\u4452", pngBuffer, 0);
              writePos = readBytes(17, pngBuffer, writePos);
              // The fixed 8-character string writes 16 bytes and 17 more are copied, so the gap
              // starts at offset 33. The palette bytes copied at 33 fill it later.
              writePos += paletteDataSize;
              
              // The extra section gets a 4-byte big-endian length, a fixed 4-byte tag and then
              // alphaSize + 4 bytes from the stream.
              if (alphaSize > 0) {
                pngBuffer[writePos++] = 0;
                pngBuffer[writePos++] = 0;
                pngBuffer[writePos++] = (byte)(alphaSize >>> 8);
                pngBuffer[writePos++] = (byte)(alphaSize & 255);
                writePos = writeChars("\u7452\u4E53", pngBuffer, writePos);
                writePos = readBytes(alphaSize + 4, pngBuffer, writePos);
              }
              
              writePos = readBytes(4, pngBuffer, writePos);
              writePos = writeChars("\u4944\u4154", pngBuffer, writePos);
              writePos = readBytes(pngDataLength - 21, pngBuffer, writePos);
              writePos = writeChars("\0\0\u4945\u4E44", pngBuffer, writePos);
              
              // The palette object is read whenever the bytes are not kept, but it is copied only
              // when the record declared palette entries.
              if (!keepBytes) {
                byte[] paletteInfo = (byte[])readObject((short)33, false, true);
                if (paletteSize > 0) {
                  System.arraycopy(paletteInfo, 0, pngBuffer, 33, paletteInfo.length);
                }
                imageInfo[1] = Image.createImage(pngBuffer, 0, writePos);
                Image image = (Image)imageInfo[1];
              }
              break;
              
            // Palette record: an entry count times 3 gives the data length. The buffer holds a
            // 4-byte big-endian length, a fixed 4-byte tag, then the data plus 4 trailing bytes
            // from the stream. For 16 entries, that is 48 + 12 = 60 bytes, which matches the gap
            // reserved in case 21.
            case 33:
              int dataLength = byteReadStream.readShort();
              dataLength *= 3;
              byte[] paletteDataBuffer = new byte[dataLength + 12];
              result = paletteDataBuffer;
              int bufferPos = 0;
              byte lengthByte = (byte)(dataLength >>> 24);
              paletteDataBuffer[bufferPos++] = lengthByte;
              lengthByte = (byte)(dataLength >>> 16 & 255);
              paletteDataBuffer[bufferPos++] = lengthByte;
              lengthByte = (byte)(dataLength >>> 8 & 255);
              paletteDataBuffer[bufferPos++] = lengthByte;
              lengthByte = (byte)(dataLength & 255);
              paletteDataBuffer[bufferPos++] = lengthByte;
              bufferPos = writeChars("\u504C\u5445", paletteDataBuffer, bufferPos);
              bufferPos = readBytes(dataLength + 4, paletteDataBuffer, bufferPos);
              break;
              
            // Array record: an element type and a length. Elements are read inline without shared
            // references or load-buffer entries, and nested arrays (34) read their own element
            // type. Only element types 1, 5, 34 and 35 produce an array.
            case 34:
              short elementType = byteReadStream.readShort();
              short arrayLength = byteReadStream.readShort();
              switch (elementType) {
                case 1:
                  boolean[] boolArray = new boolean[arrayLength];
                  result = boolArray;
                  for (int i = 0; i < arrayLength; ++i) {
                    boolArray[i] = (Boolean)readObject(elementType, false, false);
                  }
                  break;
                case 5:
                  int[] intArray = new int[arrayLength];
                  result = intArray;
                  for (int i = 0; i < arrayLength; ++i) {
                    intArray[i] = (Integer)readObject(elementType, false, false);
                  }
                  break;
                case 34:
                  Object[] objectArray = new Object[arrayLength];
                  result = objectArray;
                  for (int i = 0; i < arrayLength; ++i) {
                    objectArray[i] = readObject(elementType, false, false);
                  }
                  break;
                case 35:
                  String[] stringArray = new String[arrayLength];
                  result = stringArray;
                  for (int i = 0; i < arrayLength; ++i) {
                    stringArray[i] = (String)readObject(elementType, false, false);
                  }
              }
              break;
              
            // The length is read from the header and then seekTo(-2) steps back over it, so
            // readUTF reads the same 2-byte prefix from a range that covers length + 2 bytes.
            case 35:
              short stringLength = byteReadStream.readShort();
              seekTo(-2);
              byteReadStream = readStream(stringLength + 2);
              result = byteReadStream.readUTF();
              break;
              
            // Copies the six slots of a type-51 object into a new wrapper, with its own int[6]
            // state array, so state changes do not touch the shared original. Slot 2 gets the
            // Image from the next object's slot 1.
            case 36:
              Object[] sprite = (Object[])readObject((short)51, false, true);
              Object[] spriteWrapper = new Object[6];
              result = spriteWrapper;
              int[] spriteFrames = new int[6];
              System.arraycopy(sprite, 0, spriteWrapper, 0, 6);
              System.arraycopy(sprite[0], 0, spriteFrames, 0, 6);
              spriteWrapper[0] = spriteFrames;
              spriteWrapper[2] = ((Object[])readObject((short)0, false, true))[1];
              break;
              
            // Pairs a type-52 rectangle table with the Image from the next object. initFrame reads
            // such a pair as table mode (1).
            case 37:
              Object[] animSprite = (Object[])readObject((short)52, false, true);
              Object[] animWrapper = new Object[2];
              result = animWrapper;
              animWrapper[0] = animSprite[0];
              animWrapper[1] = ((Object[])readObject((short)0, false, true))[1];
              break;
              
            // Pairs an inline point, used as grid columns and rows, with the Image from the next
            // object. initFrame reads such a pair as grid mode (2).
            case 38:
              Object[] frameSet = new Object[2];
              Object firstFrame = readObject((short)39, false, false);
              frameSet[0] = firstFrame;
              frameSet[1] = ((Object[])readObject((short)0, false, true))[1];
              result = frameSet;
              break;
              
            case 39:
              int[] point = new int[2];
              result = point;
              point[0] = byteReadStream.readShort();
              point[1] = byteReadStream.readShort();
              break;
              
            case 40:
              int[] rect = new int[4];
              result = rect;
              rect[0] = byteReadStream.readShort();
              rect[1] = byteReadStream.readShort();
              rect[2] = byteReadStream.readShort();
              rect[3] = byteReadStream.readShort();
              break;
              
            // Takes an image object decoded with keepBytes, copies a palette into its bytes at
            // offset 33, and creates the Image from the whole array.
            case 43:
              Object[] frameRef = (Object[])readObject((short)0, false, true);
              byte[] paletteRef = (byte[])readObject((short)33, false, true);
              byte[] imageRef = (byte[])frameRef[2];
              System.arraycopy(paletteRef, 0, imageRef, 33, paletteRef.length);
              Object[] frameResult = new Object[3];
              result = frameResult;
              frameResult[1] = Image.createImage(imageRef, 0, imageRef.length);
              break;
              
            // Glyph sheet: width, height and a row count, then a table with 3 columns per glyph
            // (column 0 is the character code and columns 1 and 2 give the advance as [1] - [2]).
            // A rectangle table follows inline. The state's mode is set to 1 (table).
            case 51:
              short spriteWidth = byteReadStream.readShort();
              short spriteHeight = byteReadStream.readShort();
              short spriteHeader = byteReadStream.readShort();
              Object[] spriteInfo = new Object[6];
              int[] spriteHeaderData = new int[6];
              spriteInfo[0] = spriteHeaderData;
              result = spriteInfo;
              int[][] spriteTable = readPackedTable(spriteHeader, 3, true, false);
              Object[] spriteMetadata = (Object[])readObject((short)52, false, false);
              int[] spriteSize = new int[2];
              spriteSize[0] = spriteWidth;
              spriteSize[1] = spriteHeight;
              spriteInfo[3] = spriteSize;
              spriteInfo[4] = spriteTable;
              spriteInfo[1] = spriteMetadata[0];
              spriteHeaderData[5] = 1;
              byte[] indexMap = null;
              int maxIndex = 0;
              
              // Builds a direct map from character code to row when there are at most 256 rows and
              // every code is below 256. For codes 32, 65 and 66, the map has 67 entries, with
              // [32] = 0, [65] = 1, [66] = 2 and the rest -1. When no map is built, lookups
              // binary-search column 0, so rows must be sorted by code.
              if (spriteTable.length <= 256) {
                for (int i = 0; i < spriteTable.length; ++i) {
                  int[] row = spriteTable[i];
                  if (row[0] > maxIndex) {
                    maxIndex = row[0];
                  }
                }
                
                if (maxIndex < 256) {
                  indexMap = new byte[maxIndex + 1];
                  
                  for (int i = 0; i < maxIndex; ++i) {
                    indexMap[i] = -1;
                  }
                  
                  for (int i = 0; i < spriteTable.length; ++i) {
                    indexMap[spriteTable[i][0]] = (byte)i;
                  }
                }
              }
              
              spriteInfo[5] = indexMap;
              break;
              
            // Rectangle table: for each item, the first six packed columns become three pairs: [0]
            // the source origin inside the image, [1] the width and height, and [2] the drawing
            // offset.
            case 52:
              short rectCount = byteReadStream.readShort();
              int[][][] rectData = new int[rectCount][3][2];
              int[][] packedRects = readPackedTable(rectCount, 8, true, false);
              
              for (int j = 0; j < rectCount; ++j) {
                for (int k = 0; k < 3; ++k) {
                  rectData[j][k][0] = packedRects[j][k * 2 + 0];
                  rectData[j][k][1] = packedRects[j][k * 2 + 1];
                }
              }
              
              Object[] rectResult = new Object[2];
              rectResult[0] = rectData;
              result = rectResult;
              break;
              
            // Sound record: a 4-byte size and then the raw bytes. The type id is kept in header
            // slot 0, so getMimeType can map it to a content type.
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 78:
              int audioSize = byteReadStream.readInt();
              Object[] audioInfo = new Object[2];
              int[] audioHeader = new int[1];
              byte[] audioData = new byte[audioSize];
              audioHeader[0] = actualTypeId;
              readBytes(audioSize, audioData, 0);
              audioInfo[0] = audioHeader;
              audioInfo[1] = audioData;
              result = audioInfo;
          }
          
          if (saveForShared) {
            sharedObjects[saveIdx] = result;
          }
          break;
          
        case 1:
          break;
          
        default:
          result = sharedObjects[sharedRef - 2];
      }
      
      if (storeToLoadBuffer) {
        loadBuffer[loadIndex] = result;
        ++loadIndex;
      }
      
      return result;
    } catch (IOException ex) {
      throw new RuntimeException("IOException Caught : " + ex.toString());
    }
  }

  /**
   * Returns true when the group was absent and has now been decoded, and false when it was already
   * loaded, in which case nothing is read. shared must list the ids of groups that are already
   * loaded, in the same order the stream expects. Each of their entries takes a shared slot ahead
   * of the new objects.
   */
  public static final boolean loadGroup(short id, short[] shared) {
    boolean isLoaded = loadedResources[id] == null;
    
    try {
      if (isLoaded) {
        // Turns the absolute offset into a relative seek. For offset 2350 with blockSize 1000, the
        // target is block 2, position 350. From block 0 at position 120, the seek is 2 * 1000 +
        // 230 = 2230.
        int offsetToBlock = entryOffsets[id] / blockSize;
        int posInBlock = entryOffsets[id] % blockSize;
        seekTo((offsetToBlock - currentBlock) * blockSize + (posInBlock - blockPos));
        
        DataInputStream stream = readStream(4);
        int sharedCount = stream.readInt();
        int totalSharedNested = 0;
        
        if (sharedCount > 0) {
          // The stream's shared ids are consumed to keep reading in step, but the ids used come
          // from the shared argument.
          stream = readStream(sharedCount << 1);
          
          for (int i = 0; i < sharedCount; ++i) {
            short sharedId = shared[i];
            totalSharedNested += ((Object[])loadedResources[sharedId]).length;
          }
        }
        
        stream = readStream(8);
        int resourceCount = stream.readInt();
        int nextSharedIndex = stream.readInt();
        
        loadBuffer = new Object[resourceCount];
        // Shared groups fill the first slots. With groups of 5 and 3 entries, new objects start at
        // slot 8, so a reference value of 10 means slot 8.
        sharedObjects = new Object[totalSharedNested + nextSharedIndex];
        int copyIdx = 0;
        
        for (int j = 0; j < sharedCount; ++j) {
          short sharedId = shared[j];
          Object[] sharedArray = (Object[])loadedResources[sharedId];
          System.arraycopy(sharedArray, 0, sharedObjects, copyIdx, sharedArray.length);
          copyIdx += sharedArray.length;
        }
        
        loadIndex = 0;
        sharedBase = totalSharedNested;
        
        for (int x = 0; x < resourceCount; ++x) {
          readObject((short)0, true, true);
        }
        
        loadedResources[id] = loadBuffer;
        loadBuffer = null;
        sharedObjects = null;
      }
      
      System.gc();
      return isLoaded;
    } catch (IOException ex) {
      throw new RuntimeException("IOException Caught : " + ex.getMessage());
    }
  }

  /**
   * The group must already be loaded; the getters and frame builders below read from it.
   */
  public static final void selectGroup(short id) {
    currentResources = (Object[])loadedResources[id];
  }

  /**
   * Also clears the current group if it was this one, so getters stop reaching data that has been
   * unloaded.
   */
  public static final void unloadResource(short id) {
    if ((Object[])loadedResources[id] == currentResources) {
      currentResources = null;
    }
    
    loadedResources[id] = null;
    System.gc();
  }

  /**
   * Each getter casts the entry at the given position in the group's load order; a
   * ClassCastException follows if the entry holds another type.
   */
  public static final Object getResource(short index) {
    return currentResources[index];
  }

  public static final String getString(short index) {
    return (String)currentResources[index];
  }

  public static final Object[] getArray(short index) {
    return (Object[])currentResources[index];
  }

  public static final int[] getPoint(short index) {
    return (int[])currentResources[index];
  }

  public static final int[] getIntTable(short index) {
    return (int[])currentResources[index];
  }

  public static final Object[] getFrameSet(short index) {
    return (Object[])currentResources[index];
  }

  public static final byte[] getImageBytes(Object[] frame) {
    return (byte[])frame[1];
  }

  /**
   * Uses the type id stored in the sound record's header. Types 59 and 60 give an empty string,
   * and ids that are not listed give null.
   */
  public static final String getMimeType(Object[] frames) {
    switch (((int[]) frames[0])[0]) {
      case 57:
        return "audio/x-wav";
      case 58:
        return "audio/midi";
      case 59:
        return "";
      case 60:
        return "";
      case 61:
        return "audio/x-tone-seq";
      case 62:
        return "application/x-smaf";
      case 63:
        return "text/x-imelody";
      case 64:
        return "audio/mpeg";
      case 78:
        return "audio/amr";
      default:
        return null;
    }
  }

  public static final int[] copyRect(int[] rect) {
    return new int[]{rect[0], rect[1], rect[2], rect[3]};
  }

  /**
   * Frame state slots: 0 x, 1 y, 2 a flag that blocks drawing when nonzero, 3 the current item, 4
   * a repaint state, 5 the mode (0 whole image, 1 rectangle table, 2 grid). Frame slot 1 holds the
   * geometry and slot 2 the Image.
   */
  private static final Object[] newFrameState() {
    Object[] frame = new Object[3];
    frame[0] = new int[6];
    return frame;
  }

  /**
   * Geometry and Image are shared with the resource; only the state array is new to each frame.
   */
  public static final Object[] createFrame(short index) {
    return initFrame(newFrameState(), currentResources[index]);
  }

  /**
   * Places the frame at a point taken from another resource entry and marks its area for repaint.
   */
  public static final Object[] cloneFrame(short index, short positionIndex) {
    int[] position = (int[])currentResources[positionIndex];
    Object[] frame = initFrame(newFrameState(), currentResources[index]);
    int[] info = (int[])frame[0];
    info[0] = position[0];
    info[1] = position[1];
    setFrame(frame, 1);
    return frame;
  }

  /**
   * Chooses the mode from the type of the source's first slot: null gives 0, int[][][] gives 1 and
   * int[] gives 2. Decoded images have a null first slot and the Image in slot 1, so they give
   * mode 0.
   */
  private static final Object[] initFrame(Object[] frame, Object source) {
    int[] info = (int[])frame[0];
    Object[] sourceArray = (Object[])source;
    Object first = sourceArray[0];
    
    if (first == null) {
      info[5] = 0;
    } else {
      boolean isTable = first instanceof int[][][];
      boolean isGrid = first instanceof int[];
      if (isTable) {
        info[5] = 1;
      } else if (isGrid) {
        info[5] = 2;
      }
    }

    frame[1] = sourceArray[0];
    frame[2] = sourceArray[1];
    return frame;
  }

  /**
   * In grid mode, the image width is divided by the column count: a 96-wide image with 4 columns
   * gives 24.
   */
  public static final int getFrameWidth(Object[] frame, int index) {
    int[] info = (int[]) frame[0];
    int width = 0;
    
    switch (info[5]) {
      case 0:
        width = ((Image) frame[2]).getWidth();
        break;
      case 1:
        width = ((int[][][]) frame[1])[index][1][0];
        break;
      case 2:
        int[] data = (int[]) frame[1];
        width = ((Image) frame[2]).getWidth() / data[0];
    }
    
    return width;
  }

  public static final int getFrameHeight(Object[] frame, int index) {
    int[] info = (int[]) frame[0];
    int height = 0;
    
    switch (info[5]) {
      case 0:
        height = ((Image) frame[2]).getHeight();
        break;
      case 1:
        height = ((int[][][]) frame[1])[index][1][1];
        break;
      case 2:
        int[] data = (int[]) frame[1];
        height = ((Image) frame[2]).getHeight() / data[1];
    }
    
    return height;
  }

  public static final int getCurrentHeight(Object[] frame) {
    return getFrameHeight(frame, ((int[]) frame[0])[3]);
  }

  /**
   * Writes into the caller's array and returns it. No draw offset is applied here.
   */
  public static final int[] getFrameBounds(Object[] frame, int[] outBounds) {
    int[] info = (int[]) frame[0];
    outBounds[0] = info[0];
    outBounds[1] = info[1];
    outBounds[2] = getFrameWidth(frame, info[3]);
    outBounds[3] = getFrameHeight(frame, info[3]);
    return outBounds;
  }

  /**
   * Because && binds tighter than ||, the area is marked for repaint when frameIndex is 1, or when
   * it is 2 and the state is not 1. Any other value except 2 is stored in state slot 4, and
   * drawFrame resets that slot to 0.
   */
  public static final void setFrame(Object[] frame, int frameIndex) {
    int[] info = (int[])frame[0];
    if (info[4] != 1 && frameIndex == 2 || frameIndex == 1) {
      int item = info[3];
      tempRect[0] = info[0];
      tempRect[1] = info[1];
      tempRect[2] = getFrameWidth(frame, item);
      tempRect[3] = getFrameHeight(frame, item);
      
      // Table items are drawn shifted by their offset pair, so the repaint area moves by the same
      // amount.
      if (info[5] == 1) {
        int[] offset = ((int[][][])frame[1])[item][2];
        tempRect[0] += offset[0];
        tempRect[1] += offset[1];
      }

      applyClip(tempRect);
    } else if (frameIndex != 2) {
      info[4] = frameIndex;
    }

  }

  /**
   * Returns the first value of slot 3, which wrapText and drawLines use as the line height.
   */
  public static final int getSequenceLength(Object[] frame) {
    return ((int[])frame[3])[0];
  }

  /**
   * Adds the advance ([1] - [2]) of every glyph except the last, which adds its full frame width
   * so it is not cut off. Characters with no glyph add nothing. For "AB", with an advance of 5 for
   * A and a width of 7 for B, the result is 12.
   */
  public static final int measureText(Object[] frame, String text) {
    int[][] glyphs = (int[][])frame[4];
    int[][][] frameData = (int[][][])frame[1];
    byte[] charMap = (byte[])frame[5];
    int textLen = text.length();
    int width = 0;

    for(int i = 0; i < textLen; ++i) {
      char ch = text.charAt(i);
      int charIndex = -1;
      
      if (charMap == null) {
        int left = 0;
        int right = frameData.length - 1;
        
        while(left <= right) {
          int mid = (left + right) / 2;
          int glyphCode = glyphs[mid][0];
          if (ch == glyphCode) {
            charIndex = mid;
            break;
          }

          if (ch < glyphCode) {
            right = mid - 1;
          } else {
            left = mid + 1;
          }
        }
      } else {
        charIndex = ch < charMap.length ? charMap[ch] : -1;
      }

      if (charIndex >= 0) {
        int[] metrics = glyphs[charIndex];
        if (i < textLen - 1) {
          width += metrics[1] - metrics[2];
        } else {
          width += getFrameWidth(frame, charIndex);
        }
      }
    }

    return width;
  }

  public static final void drawFrameRect(Graphics g, int[] rect) {
    g.drawRect(rect[0], rect[1], rect[2], rect[3]);
  }

  /**
   * Mode 0 draws the whole image at the top-left anchor (20). Modes 1 and 2 narrow the clip to the
   * item's box, then shift the whole image so that only the item's source area falls inside it.
   */
  public static final void drawFrame(Graphics g, Object[] frame) {
    int[] info = (int[]) frame[0];
    
    if (info[2] != 0) {
      return;
    }
    
    if (info[5] == 0) {
      g.drawImage((Image)frame[2], info[0], info[1], 20);
      return;
    }
    
    // frameRect is a single static buffer, so this drawing code must not be re-entered while it is
    // in use.
    int[] bounds = getFrameBounds(frame, frameRect);
    if (bounds[2] == 0 || bounds[3] == 0) {
      return;
    }
    
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    if (info[5] == 1) {
      int[] offsets = ((int[][][]) frame[1])[info[3]][2];
      bounds[0] += offsets[0];
      bounds[1] += offsets[1];
    }
    
    // clipRect intersects with the current clip, so the clip saved above must be restored
    // afterwards.
    g.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    
    if (info[5] == 1) {
      int[] basePos = ((int[][][]) frame[1])[info[3]][0];
      bounds[0] -= basePos[0];
      bounds[1] -= basePos[1];
    } else if (info[5] == 2) {
      int[] frameData = (int[]) frame[1];
      bounds[0] -= bounds[2] * (info[3] % frameData[0]);
      bounds[1] -= bounds[3] * (info[3] / frameData[0]);
    }
    
    g.drawImage((Image)frame[2], bounds[0], bounds[1], 20);
    g.setClip(clipX, clipY, clipW, clipH);
    info[4] = 0;
  }

  /**
   * Position and item stay stored in the frame after drawing.
   */
  public static final void drawFrameAt(Graphics g, Object[] frame, int x, int y, int item) {
    int[] info = (int[]) frame[0];
    info[0] = x;
    info[1] = y;
    info[3] = item;
    drawFrame(g, frame);
  }

  public static final void drawFrameFromTable(Graphics g, Object[] frame, short index, int item) {
    int[] info = (int[]) frame[0];
    int[] data = (int[]) currentResources[index];
    info[0] = data[0];
    info[1] = data[1];
    info[3] = item;
    drawFrame(g, frame);
  }

  /**
   * Alignment uses the Graphics bits: 32 bottom, 2 vertical centre, 8 right and 1 horizontal
   * centre. Each glyph is clipped to the intersection of its box with the clip saved on entry,
   * which is restored at the end.
   */
  public static final void drawText(Graphics g, Object[] frame, String text, int x, int y, int alignment) {
    int[] info = (int[]) frame[0];
    
    if (info[2] != 0) {
      return;
    }
    
    int[][] glyphs = (int[][]) frame[4];
    byte[] charMap = (byte[]) frame[5];
    
    if ((alignment & 32) != 0) {
      y -= getCurrentHeight(frame);
    } else if ((alignment & 2) != 0) {
      y -= getCurrentHeight(frame) / 2;
    }
    
    if ((alignment & 8) != 0) {
      x -= measureText(frame, text);
    } else if ((alignment & 1) != 0) {
      x -= measureText(frame, text) / 2;
    }
    
    int textLen = text.length();
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipRight = clipX + g.getClipWidth();
    int clipBottom = clipY + g.getClipHeight();
    int[][][] frameData = (int[][][]) frame[1];
    
    for (int i = 0; i < textLen; ++i) {
      char ch = text.charAt(i);
      int charIndex = -1;
      
      if (charMap == null) {
        int left = 0;
        int right = glyphs.length - 1;
        
        while (left <= right) {
          int mid = (left + right) / 2;
          int glyphCode = glyphs[mid][0];
          
          if (ch == glyphCode) {
            charIndex = mid;
            break;
          } else if (ch < glyphCode) {
            right = mid - 1;
          } else {
            left = mid + 1;
          }
        }
      } else {
        charIndex = ch < charMap.length ? charMap[ch] : -1;
      }
      
      if (charIndex >= 0) {
        int[] metrics = glyphs[charIndex];
        int charWidth = getFrameWidth(frame, charIndex);
        int charHeight = getFrameHeight(frame, charIndex);
        
        if (charWidth != 0 && charHeight != 0) {
          int[] frameInfo = frameData[charIndex][2];
          int drawX = x + frameInfo[0];
          int drawY = y + frameInfo[1];
          int charRight = drawX + charWidth;
          int charBottom = drawY + charHeight;
          
          // Example: with the clip from 0 to 128, a glyph at x 125 that is 6 wide gets a clip from
          // 125 to 128, which is 3 wide.
          int finalLeft = drawX > clipX ? drawX : clipX;
          int finalTop = drawY > clipY ? drawY : clipY;
          int finalRight = charRight < clipRight ? charRight : clipRight;
          int finalBottom = charBottom < clipBottom ? charBottom : clipBottom;
          
          // A glyph with no visible area is skipped, but the pen still advances by its advance
          // below.
          if (finalLeft < finalRight && finalTop < finalBottom) {
            g.setClip(finalLeft, finalTop, finalRight - finalLeft, finalBottom - finalTop);
            int[] charData = frameData[charIndex][0];
            int imgX = drawX - charData[0];
            int imgY = drawY - charData[1];
            g.drawImage((Image)frame[2], imgX, imgY, 20);
          }
        }
        
        x += metrics[1] - metrics[2];
      }
    }
    
    g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    info[4] = 0;
  }

  /**
   * Anchors each line horizontally at the centre, the right edge or the left edge, and vertically
   * as a centred block or at the bottom. For y 20, height 100 and 3 lines of 16, the centred start
   * is 20 + 26 + 4 = 50, so the lines are at 50, 66 and 82. drawText then applies the same
   * alignment bits to each line.
   */
  public static final void drawLines(Graphics g, Vector lines, int[] bounds, int alignment, Object[] frame) {
    int lineHeight = getSequenceLength(frame);
    int lineCount = lines.size();
    
    for (int i = 0; i < lineCount; ++i) {
      int drawX = (alignment & 1) != 0 ? bounds[0] + bounds[2] / 2 : bounds[0];
      if ((alignment & 8) != 0) {
        drawX = bounds[0] + bounds[2];
      }
      
      int drawY = (alignment & 2) != 0 ? bounds[1] + (bounds[3] - lineCount * lineHeight) / 2 + lineHeight / 4 : bounds[1];
      if ((alignment & 32) != 0) {
        drawY = bounds[1] + bounds[3] - lineHeight / 2;
      }
      
      drawText(g, frame, (String) lines.elementAt(i), drawX, drawY + i * lineHeight, alignment);
    }
  }

  /**
   * Returns pages, each a Vector of line strings, holding at most maxLinesPerPage lines. A page is
   * flushed as soon as it reaches that count. Paragraphs come from GameMidlet.splitString. When
   * canWrap is false, each paragraph stays on one line.
   */
  public static final Vector wrapText(String text, int[] bounds, Object[] frame, boolean canWrap) {
    Vector resultLines = new Vector();
    Vector paragraphs = GameMidlet.splitString(text, "\n|");
    int lineHeight = getSequenceLength(frame);
    int maxLinesPerPage = bounds[3] / lineHeight;
    String wordBreak = " ";
    // Spacing is measured from two spaces: the first one's advance plus the second one's full
    // width.
    int spaceWidth = measureText(frame, "  ");
    int paraCount = paragraphs.size();
    
    Vector currentLines = new Vector();
    String currentLine = "";
    int currentLineWidth = 0;
    
    for (int p = 0; p < paraCount; ++p) {
      String paragraph = (String) paragraphs.elementAt(p);
      Vector words;
      
      if (canWrap) {
        words = GameMidlet.splitString(paragraph, wordBreak);
      } else {
        words = new Vector(1);
        words.addElement(paragraph);
      }
      
      String[] wordArray = new String[words.size()];
      words.copyInto(wordArray);
      String lastWord = null;
      int lastWordWidth = 0;
      currentLineWidth = 0;
      currentLine = "";
      
      for (int w = 0; w < wordArray.length; ++w) {
        String word = wordArray[w];
        int wordWidth = measureText(frame, word);
        
        // Words that measure zero width are dropped.
        if (wordWidth > 0) {
          String testLine;
          int testWidth;
          
          if (currentLineWidth == 0) {
            testLine = word;
            testWidth = wordWidth;
          } else {
            testLine = new StringBuffer().append(currentLine).append(wordBreak).append(word).toString();
            testWidth = currentLineWidth + spaceWidth + wordWidth;
          }
          
          // A line must stay strictly narrower than the bounds. With width 60, space 4 and words
          // of 25, 20 and 30: 25 + 4 + 20 = 49 fits, and 49 + 4 + 30 = 83 starts a new line. A
          // single word wider than the bounds still gets its own line.
          if (testWidth < bounds[2]) {
            currentLine = testLine;
            currentLineWidth = testWidth;
          } else {
            if (currentLineWidth > 0 || currentLines.size() > 0) {
              currentLines.addElement(currentLine);
            }
            
            currentLine = word;
            currentLineWidth = wordWidth;
            
            if (currentLines.size() >= maxLinesPerPage) {
              resultLines.addElement(currentLines);
              currentLines = new Vector();
            }
          }
        }
      }
      
      // An empty paragraph adds an empty line only when the page already has lines.
      if (currentLineWidth > 0 || currentLines.size() > 0) {
        currentLines.addElement(currentLine);
      }
      
      if (currentLines.size() >= maxLinesPerPage) {
        resultLines.addElement(currentLines);
        currentLines = new Vector();
      }
    }
    
    if (currentLines.size() > 0) {
      resultLines.addElement(currentLines);
    }
    
    return resultLines;
  }

  /**
   * Reads four tables of 4-byte rows (x, y, width and height, as drawRectTable uses them) from the
   * jar in order. instance must be set first. On an IOException, the remaining rows stay zero, yet
   * resourcesReady is still set so the animation draws.
   */
  public static void loadBlobTables() {
    ringRects = new byte[71][4];
    sideRects = new byte[7][4];
    midRects = new byte[10][4];
    baseRects = new byte[15][4];
    progress = 15;
    DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/jd.blob"));
    try {
      readByteTable(ringRects, stream);
      readByteTable(sideRects, stream);
      readByteTable(midRects, stream);
      readByteTable(baseRects, stream);
      stream.close();
      stream = null;
    } catch (IOException ex) {
    }
    resourcesReady = true;
  }

  private static void readByteTable(byte[][] table, DataInputStream stream) throws IOException {
    for (int row = 0; row < table.length; ++row) {
      for (int col = 0; col < table[row].length; ++col) {
        table[row][col] = stream.readByte();
      }
    }
  }
  
  // Fades a colour channel from white (level 0) to its full value (level 10)
  private static int blendChannel(int channel, int level) {
    // For channel 46 at level 5: 5 * 209 / 10 + 46 = 104 + 46 = 150.
    return (10 - level) * (255 - channel) / 10 + channel;
  }

  /**
   * The three colour arguments are red, green and blue. Table index y is 0 for the first table and
   * 1 for the others, shifting them 40 pixels right and 35 pixels up. midlet.frameRate moves every
   * rectangle down.
   */
  private static void drawRectTable(Graphics g, byte[][] rects, int r, int effect, int intensity, int yOffset, int y) {
    g.setColor(blendChannel(r, yOffset), blendChannel(effect, yOffset), blendChannel(intensity, yOffset));
    
    for (int i = 0; i < rects.length; ++i) {
      g.fillRect(6 + rects[i][0] + 40 * y, 80 + midlet.frameRate + rects[i][1] - 35 * y, rects[i][2], rects[i][3]);
    }
  }

  /**
   * Clears to the foreground colour, then fades each layer in over its own 10-step progress
   * window: 15 to 25, 45 to 55, 60 to 70 and 75 to 85. At progress 50, the levels are 10, 5, 0 and
   * 0. The ring is drawn once the tables are ready, and each later layer only when the one before
   * it is visible.
   */
  private static void paintProgress(Graphics g) {
    g.setColor(midlet.foregroundColor);
    g.fillRect(0, 0, 128, 160);
    if (!resourcesReady) return;
    
    int[] levels = new int[4];
    if (progress < 15) {
      levels[0] = 0;
    } else if (progress <= 25) {
      levels[0] = progress - 15;
    } else {
      levels[0] = 10;
    }

    if (progress < 45) {
      levels[1] = 0;
    } else if (progress <= 55) {
      levels[1] = progress - 45;
    } else {
      levels[1] = 10;
    }

    if (progress < 60) {
      levels[2] = 0;
    } else if (progress <= 70) {
      levels[2] = progress - 60;
    } else {
      levels[2] = 10;
    }

    if (progress < 75) {
      levels[3] = 0;
    } else if (progress <= 85) {
      levels[3] = progress - 75;
    } else {
      levels[3] = 10;
    }

    drawRectTable(g, ringRects, 128, 128, 128, levels[0], 0);
    
    if (levels[1] > 0) {
      drawRectTable(g, sideRects, 46, 2, 118, levels[1], 1);
      
      if (levels[2] > 0) {
        drawRectTable(g, midRects, 117, 88, 165, levels[2], 1);
        
        if (levels[3] > 0) {
          drawRectTable(g, baseRects, 192, 176, 224, levels[3], 1);
        }
      }
    }

    if (progress >= 100) {
      // Anchor 3 centres the hourglass on the screen centre (64, 80).
      g.drawImage(hourglassImage, 64, 80, 3);
    }
  }

  public static void runFrameLoop(long elapsed) {
    // Runs only while the canvas is shown and not finished; otherwise it just waits 50 ms.
    if (instance != null && instance.isShown() && !finished) {
      // Passing 100 arms the exit and rewinds progress to 45, so the animation replays from the
      // second layer.
      if (progress >= 100) {
        exitArmed = true;
        progress = 45;
      }

      if (exitRequested && exitArmed) {
        resetArea(0, 0, 128, 160);
        finished = true;
        return;
      }

      resetArea(0, 0, 128, 160);
      // Each tick adds 3: starting at 15, the first tick gives 18, which is past 17, so keys take
      // effect, and 4 ticks give 27, where the ring is fully shown.
      progress += 3;
      if (progress > 17) {
        introDone = true;
      }
      
      try {
        Thread.sleep(50L);
      } catch (InterruptedException ex) {
      }
    } else {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException ex) {
      }
    }
  }

  /**
   * With instance null, runFrameLoop only sleeps after this.
   */
  public static void unloadTables() {
    ringRects = null;
    sideRects = null;
    midRects = null;
    baseRects = null;
    instance = null;
  }

  /**
   * Indexed by side (0 or 1); labelFlags holds the colour passed to setLabel.
   */
  public String[] labels = new String[2];
  public int[] labelFlags = new int[2];
  /**
   * Must be set before any callback, since every key, show and paint handler calls it.
   */
  public static GameMidlet midlet;
  /**
   * Dirty rectangle as x, y, width and height, set by resetClip and cleared by paint.
   */
  public static int[] clipRect = new int[4];
  public static boolean needsRepaint = false;
  private int[] softKeyCodes = new int[2];
  public static int pressCount = 0;
  public static int touchCount = 0;
  public static boolean waitingForInput = false;
  /**
   * Block reader state: the current block number, the read position within it, and one buffer that
   * holds the loaded block.
   */
  private static String resourcePrefix;
  private static int entryCount;
  private static int blockCount;
  private static int blockSize;
  private static int dataSize;
  private static int[] entryOffsets;
  /**
   * One decoded group per entry id, or null when it is not loaded.
   */
  private static Object[] loadedResources;
  private static Object[] currentResources;
  private static int currentBlock;
  private static byte[] blockBuffer;
  private static DataInputStream blockStream;
  private static int blockPos;
  private static int[] spareRect = new int[4];
  private static boolean labelsChanged = false;
  private static int[] clipCopy = new int[4];
  private static int[] rectA = new int[4];
  private static int[] tempRect = new int[4];
  private static int[] frameRect = new int[4];
  /**
   * Valid only during loadGroup: top-level results, the write index, the shared table and the next
   * free shared slot.
   */
  private static Object[] loadBuffer;
  private static int loadIndex;
  private static Object[] sharedObjects;
  private static int sharedBase;
  private static final Boolean boolTrue = new Boolean(true);
  private static final Boolean boolFalse = new Boolean(false);
  private static String emptyString = "";
  private static boolean introDone = false;
  /**
   * Volatile so that writes from the frame loop are seen by other threads.
   */
  public static volatile boolean finished = false;
  public static volatile boolean exitRequested = false;
  private static boolean resourcesReady = false;
  /**
   * Drives the animation: 15 after the tables load, rising by 3 per tick, with 100 or more showing
   * the hourglass.
   */
  private static int progress;
  private static boolean exitArmed = false;
  private static byte[][] ringRects;
  private static byte[][] sideRects;
  private static byte[][] midRects;
  private static byte[][] baseRects;
  public static GameCanvas instance;
  /**
   * Loaded when the class is initialised, through GameMidlet.loadImage.
   */
  public static Image hourglassImage = GameMidlet.loadImage("hourglassBtn.png");
}
