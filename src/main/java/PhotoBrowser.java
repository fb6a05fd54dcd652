/*
 * Browses images in a 2×2 grid of thumbnails. The images come from a folder on the file system
 * when midlet.fileApi is set, or otherwise from record stores whose names end in "jpg". Loading
 * fills entries, and refresh copies the four entries starting at offset into slots. It gives
 * placeholder icons to up to eight entries around the page, decodes the first pending thumbnail
 * itself and sets thumbsLoader.pending for the others. Key handlers only record events in
 * pressedKeys and midlet.loadState flags, which moveCursor, openSelected and deleteSelected are
 * then called to act on. layoutCanvas sets the thumbnail size that every later scaleImage call
 * depends on.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PhotoBrowser extends Screen {

  private FaceWarpJava midlet;
  /**
   * Mode value that picks label text 5 and the openEnhanced flag; any other mode uses label 3 and
   * openOriginal.
   */
  private final static int ENH_MODE = 1;
  private final static int AMOUNT_SLOTS = 4;
  /**
   * Number of entries around the current page that refresh gives placeholder icons and
   * clearThumbCache resets.
   */
  private final static int AMOUNT_CACHE = 8;
  /**
   * Number of grid steps per axis used by layoutCanvas to place and size the four thumbnails.
   */
  private final static int LAYOUT_W = 11;
  /**
   * Fraction bits of the fixed-point values in layoutCanvas and scaleImage; UNIT_SCALE is 1 <<
   * SHIFT_BITS, which is a scale factor of exactly one.
   */
  private final static int SHIFT_BITS = 9;
  private final static int UNIT_SCALE = 512;
  private final static int TEXT_BORDER = 2;
  private final static int TEXT_BORDER_SEPARATE = 1;

  public ThumbsLoaderThread thumbsLoader;
  /**
   * Selected grid cell: 0 and 1 are the top row and 2 and 3 the bottom row, as laid out in
   * slotPos, so the selected entry is entries[offset + slot].
   */
  private int slot;
  private int thumbWidth, thumbHeight;
  /**
   * Centre x,y pairs of the four cells, interleaved: cell i is at slotPos[2i], slotPos[2i+1].
   */
  private int[] slotPos;
  private int headerHeight, titleX, pathY, nameY;
  private int topLine, midLine, bottomLine;
  private int mode;
  private int scrollX;
  /**
   * Index in entries of the entry shown in cell 0. Scrolling moves it by two, one grid row.
   */
  public int offset;
  public FileEntry[] slots;
  public FileEntry[] entries;
  private Font font;
  public Image folderIcon, unknownIcon, backIcon, noThumbIcon;
  public Vector pressedKeys;
  /**
   * refresh rebuilds slots and icons only while this is set, then clears it.
   */
  public boolean dirty;

  public PhotoBrowser(MainCanvas canvas, int mode) throws SecurityException, Throwable {
    this.canvas = canvas;
    this.midlet = canvas.app;
    this.commands = new CameraState();
    this.mode = mode;
    // Set so that the first refresh fills slots.
    dirty = true;
    slots = new FileEntry[AMOUNT_SLOTS];
    for (int index = 0; index < AMOUNT_SLOTS; index++) {
      slots[index] = null;
    }
    slotPos = new int[AMOUNT_SLOTS * 2];
    entries = null;
    slot = 0;
    font = Font.getDefaultFont();
    bottomLine = midLine = topLine = nameY = pathY = titleX = offset = 0;
    thumbsLoader = null;
    pressedKeys = new Vector();
    // Must come before any listing, since icon loading and thumbnail scaling both use the sizes
    // computed here.
    layoutCanvas();
    if (midlet.fileApi) {
      // Restore the folder where operation was completed.
      restoreFolder();
    } else {
      // Refresh
      loadRecordStores();
      // An empty record store list leaves entries null, and refresh cannot run on null entries.
      if (entries != null) {
        refresh();
      }
    }
  }

  /**
   * A SecurityException is rethrown at once instead of trying the default folder, so a permission
   * denial is not hidden by the fallback. Any other failure tries the default folder once.
   */
  private void restoreFolder() throws Throwable {
    if (midlet.lastFolder == null) {
      midlet.lastFolder = midlet.getDefaultFolder();
    }
    try {
      loadFolder(midlet.lastFolder);
    } catch (SecurityException exception) {
      throw exception;
    } catch (Throwable throwable) {
      // The last folder failed: fall back to the default one.
      String folderPath = midlet.getDefaultFolder();
      // Retrying the same folder would fail again, so the first error is thrown.
      if (folderPath.equals(midlet.lastFolder)) {
        // The default folder itself cannot be listed.
        throw throwable;
      }
      loadFolder(folderPath);
    }
  }

  /**
   * Only names ending in the lowercase "jpg" are kept. Path is a localized label used for display
   * in the header, while openFile reads the image by name alone.
   */
  private void loadRecordStores() throws Exception {
    entries = null;
    String[] recordStores = RecordStore.listRecordStores();
    if (recordStores != null) {
      Vector tempList = new Vector();
      for (int index = 0; index < recordStores.length; index++) {
        try {
          String tempFileName = recordStores[index];
          if (tempFileName.endsWith("jpg")) {
            FileEntry item = new FileEntry();
            item.name = tempFileName;
            if (mode == ENH_MODE) {
              item.path = "/" + midlet.localizer.getText(5) + "/";
            } else {
              item.path = "/" + midlet.localizer.getText(3) + "/";
            }
            item.icon = null;
            item.needsThumb = false;
            tempList.addElement(item);
          }
        } catch (Throwable throwable) {
        }
      }
      if (tempList.size() > 0) {
        entries = new FileEntry[tempList.size()];
        // Entries are filled from the end, so they come out in the reverse of listing order.
        int counter = tempList.size() - 1;
        Enumeration iterator = tempList.elements();
        while (iterator.hasMoreElements()) {
          entries[counter--] = (FileEntry) iterator.nextElement();
        }
      }
    }
    // After a deletion the list may be shorter, so slot is pulled back inside it.
    clampSelection();
  }

  private void loadFolder(String folderPath) throws Exception {
    Enumeration enumeration;
    Vector tempList;
    FileConnection connection = null;
    try {
      connection = (FileConnection) Connector.open("file://" + folderPath);
      enumeration = connection.list();
    } finally {
      // If Connector.open threw, connection is still null. The close then throws too but is
      // swallowed, so the original exception propagates.
      try {
        connection.close();
      } catch (Throwable th) {
      }
    }
    tempList = new Vector();
    Vector dirList = new Vector();
    while (enumeration.hasMoreElements()) {
      // Returning here leaves entries and lastFolder as they were.
      if (midlet.loadState.abort) {
        return;
      }
      FileEntry item = new FileEntry();
      item.name = (String) enumeration.nextElement();
      item.path = folderPath;
      item.icon = null;
      item.needsThumb = false;
      String fileNameL = item.name.toLowerCase();
      if (fileNameL.endsWith("/")) {
        dirList.addElement(item);
      } else if (fileNameL.endsWith("jpeg") || fileNameL.endsWith("jpg") || fileNameL.endsWith("png") || fileNameL.endsWith("gif")) {
        tempList.addElement(item);
      }
    }
    // For the two listed prefixes, a mirrored folder on another drive is listed too and its items
    // keep their own path. For any other path this stays null, the open below fails and the catch
    // ignores it.
    String folderPathFix = null;
    if (folderPath.startsWith("/c:/pictures/camera_semc/")) {
      // SE
      folderPathFix = "/e:/dcim/" + folderPath.substring("/c:/pictures/camera_semc/".length());
    } else if (folderPath.startsWith("/c:/pictures/")) {
      // SE
      folderPathFix = "/e:/mssemc/media files/image/" + folderPath.substring("/c:/pictures/".length());
    }
    try {
      connection = (FileConnection) Connector.open("file://" + folderPathFix);
      enumeration = connection.list();
      while (enumeration.hasMoreElements()) {
        if (midlet.loadState.abort) {
          try {
            connection.close();
          } catch (Throwable th) {
          }
          return;
        }
        FileEntry item = new FileEntry();
        item.name = (String) enumeration.nextElement();
        item.path = folderPathFix;
        item.icon = null;
        item.needsThumb = false;
        if (item.name.endsWith("/")) {
          dirList.addElement(item);
        } else {
          // Unlike the main listing, every non-directory name from the mirrored folder is added,
          // with no extension check.
          tempList.addElement(item);
        }
      }
      try {
        connection.close();
      } catch (Throwable th) {
      }
    } catch (Throwable th) {
      try {
        connection.close();
      } catch (Throwable th2) {
      }
    }
    entries = null;
    // Layout: index 0 is "..", then the directories, then the files. One extra slot is reserved
    // for "..".
    entries = new FileEntry[dirList.size() + tempList.size() + 1];
    entries[0] = new FileEntry();
    entries[0].name = "..";
    // ".." keeps the current folder as its path; openSelected opens that folder to find its
    // parent.
    entries[0].path = folderPath;
    entries[0].icon = null;
    entries[0].needsThumb = false;
    // Directories are written from index dirList.size() down to 1, which reverses them. For
    // example, dirs [a, b] give entries[2] = a and entries[1] = b.
    int counter = dirList.size();
    Enumeration iterator = dirList.elements();
    while (iterator.hasMoreElements()) {
      entries[counter--] = (FileEntry) iterator.nextElement();
    }
    // Files likewise fill from the last index down to just after the directories.
    counter = dirList.size() + tempList.size();
    iterator = tempList.elements();
    while (iterator.hasMoreElements()) {
      entries[counter--] = (FileEntry) iterator.nextElement();
    }
    offset = 0;
    slot = 0;
    // entries has already been replaced, but refresh is skipped and lastFolder is not updated.
    if (midlet.loadState.abort) {
      // Means BACK pressed during open folder.
      return;
    }
    dirty = true;
    refresh();
    // Only a listing that completes without abort becomes the folder that restoreFolder reopens.
    midlet.lastFolder = folderPath;
  }

  /**
   * Only image entries get needsThumb set, and that flag is what loadThumb and the page-loading
   * loop in refresh look for.
   */
  private void setIconFor(FileEntry file) {
    if (file.name.equals("..")) {
      file.icon = backIcon;
      file.needsThumb = false;
    } else if (file.name.endsWith("/")) {
      file.icon = folderIcon;
      file.needsThumb = false;
    } else {
      // Placeholder until the thumbnail is loaded
      file.icon = noThumbIcon;
      file.needsThumb = true;
    }
  }

  /**
   * Reads the bytes and tries the thumbnail returned by midlet.extractThumbnail. If there is none,
   * it decodes the whole file, then scales the result to the cell size. needsThumb, stopRequested
   * and abort are checked again after each costly step, so work for an entry that was scrolled
   * away, or during a stop or back request, is dropped before it is stored.
   */
  public void loadThumb(FileEntry file) {
    if (file == null) {
      return;
    }
    try {
      if (!file.needsThumb) {
        return;
      }
      byte[] imgData;
      if (midlet.fileApi) {
        imgData = midlet.readFile(file.path + file.name);
      } else {
        imgData = midlet.readRecord(file.name);
      }
      if (imgData == null) {
        return;
      }
      if (!file.needsThumb || midlet.loadState.stopRequested || midlet.loadState.abort) {
        return;
      }
      Image pic = midlet.extractThumbnail(imgData);
      if (!file.needsThumb || midlet.loadState.stopRequested || midlet.loadState.abort) {
        return;
      }
      if (pic == null) {
        // Files of 100000 bytes or more with no extracted thumbnail are not decoded. pic stays
        // null, scaleImage logs and returns null, and the placeholder icon remains.
        if (imgData.length < 100000) {
          pic = Image.createImage(imgData, 0, imgData.length);
        }
      }
      imgData = null;
      if (!file.needsThumb || midlet.loadState.stopRequested || midlet.loadState.abort) {
        return;
      }
      Image scaledImage = scaleImage(pic);
      pic = null;
      System.gc();
      if (file.needsThumb && !midlet.loadState.stopRequested && !midlet.loadState.abort && scaledImage != null) {
        // Not cropped: thumbnails are drawn centered in their slot.
        file.icon = Image.createImage(scaledImage);
        file.needsThumb = false;
      }
      scaledImage = null;
      System.gc();
    } catch (Throwable t) {
      midlet.log("loadThumb " + t);
      // With icon null, the next dirty refresh calls setIconFor again if this entry is in its
      // window, which sets needsThumb again.
      file.icon = null;
    }
  }

  /**
   * Resource icons are scaled to the thumbnail size, so they match the cells laid out by
   * layoutCanvas.
   */
  public Image loadImageResource(String name) throws Throwable {
    byte[] buff = midlet.readResource(name);
    Image pic = Image.createImage(buff, 0, buff.length);
    buff = null;
    Image scaledImage = scaleImage(pic);
    pic = null;
    return scaledImage;
  }

  public Image scaleImage(Image pic) {
    Image scaledImage = null;
    try {
      // The coefficient is the larger of the width and height ratios in 9-bit fixed point, so
      // dividing both sides by it keeps the image inside the cell. For example, 640×240 into 85×68
      // gives max(3855, 1807) = 3855, about 7.5.
      int fixCoeff = Math.max((pic.getWidth() << SHIFT_BITS) / thumbWidth, (pic.getHeight() << SHIFT_BITS) / thumbHeight);
      // 512 means the image already fits exactly and is returned unscaled.
      if (fixCoeff == UNIT_SCALE) {
        return pic;
      }
      scaledImage = ImageScaler.scaleImage(pic, 0, fixCoeff, SHIFT_BITS, midlet.loadState);
    } catch (Throwable t) {
      midlet.log("scaledIm " + t);
    }
    return scaledImage;
  }

  public void paint(Graphics g) {
    // A null slot throws inside the try and is skipped, so it counts as pending. With no entries
    // at all, nothing is painted.
    boolean allPending = true;
    for (int i = 0; i < AMOUNT_SLOTS; i++) {
      try {
        if (!slots[i].needsThumb) {
          allPending = false;
          break;
        }
      } catch (Throwable t) {
      }
    }
    // Nothing to show yet: every visible thumbnail is still pending.
    if (allPending) {
      return;
    }

    try {
      int width = canvas.getWidth();
      int height = canvas.getHeight();

      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      try {
        g.setColor(255, 255, 255);
        g.fillRect(0, topLine, width, 1);
        g.fillRect(0, midLine, width, 1);
        g.fillRect(0, bottomLine, width, 1);
        if (font != null) {
          g.setFont(font);
          String text = "";
          FileEntry item = slots[slot];
          // The first and last characters, the slashes, are dropped: "/e:/dcim/" is shown as
          // "e:/dcim".
          if (item.path != null && item.path.length() > 2) {
            text = shortenLabel(item.path.substring(1, item.path.length() - 1));
          }
          g.drawString(text, titleX, pathY, Graphics.TOP | Graphics.HCENTER);
          text = item.name;
          if (text.endsWith("/")) {
            // Dont show dir ending in folder list, to make more room.
            text = text.substring(0, text.length() - 1);
          }
          text = shortenLabel(text);
          g.drawString(text, titleX, nameY, Graphics.TOP | Graphics.HCENTER);
        }
      } catch (Throwable t) {
      }

      try {
        // The scroll bar sits right of scrollX, below the header lines. numScrolls is the number
        // of rows minus one, and the thumb is placed by offset / 2, the index of the top row.
        int scrSpaceY = height - (bottomLine + TEXT_BORDER_SEPARATE);
        // Scroll bar background
        g.setColor(32, 32, 32);
        g.fillRect(scrollX, bottomLine + TEXT_BORDER_SEPARATE, width - scrollX, scrSpaceY);
        int heightNet = Math.max(0, scrSpaceY - TEXT_BORDER * 2);
        // For example, 9 entries make 5 rows, so numScrolls is 4. With a track height of 275,
        // stepY is 275 / 4 + 1 = 69.
        int numScrolls = Math.max(1, (entries.length + 1) / 2 - 1);
        int stepY = (heightNet / numScrolls) + 1;
        int minHeightScroller = (width - scrollX) * 2;
        // The thumb is at least twice as tall as the bar is wide. The track is shortened by the
        // difference so the thumb still ends inside it.
        if (stepY < minHeightScroller) {
          heightNet = Math.max(0, heightNet - (minHeightScroller - stepY));
          stepY = minHeightScroller;
        }
        int scrlPosY = bottomLine + TEXT_BORDER_SEPARATE + TEXT_BORDER +
            ((heightNet * (Math.max(0, Math.min(numScrolls - 1, offset / 2)))) / numScrolls);
        g.setColor(255, 255, 255);
        g.fillRect(scrollX, scrlPosY, width - scrollX, Math.min(height - scrlPosY - TEXT_BORDER, stepY));
      } catch (Throwable t) {
        midlet.log("loadCanv paint scrlBar " + t);
      }

      for (int index = 0; index < AMOUNT_SLOTS; index++) {
        if (slots[index] != null) {
          if (slots[index].icon != null) {
            g.drawImage(slots[index].icon, slotPos[index * 2], slotPos[index * 2 + 1],
                Graphics.VCENTER | Graphics.HCENTER);
          } else {
            g.drawImage(unknownIcon, slotPos[index * 2], slotPos[index * 2 + 1],
                Graphics.VCENTER | Graphics.HCENTER);
          }
        }
      }

      // Draw the selection rect
      if (slots[slot] != null) {
        g.setColor(255, 255, 255);
        // width and height are reused as the top-left corner of the selection box, 2 px outside
        // the cell. A second rectangle 1 px further out makes the frame 2 px thick.
        width = slotPos[slot * 2] - thumbWidth / 2 - 2;
        height = slotPos[slot * 2 + 1] - thumbHeight / 2 - 2;
        g.drawRect(width, height, (thumbWidth) + 4, (thumbHeight) + 4);
        g.drawRect(width - 1, height - 1, (thumbWidth) + 4 + 2, (thumbHeight) + 4 + 2);
      }
    } catch (Throwable t) {
      midlet.log("loadCanv paint " + t);
    }
  }

  /**
   * Labels under 12 characters are kept as they are. Wider ones keep adv characters at each end
   * around " ... ".
   */
  private String shortenLabel(String path) {
    if (path.length() < 12) {
      return path;
    }
    try {
      int width = this.canvas.getWidth();
      int size = font.stringWidth(path);
      if (size > width) {
        int num = path.length();
        // adv estimates how many characters fit, minus four, halved, and at least 3. For example,
        // 40 characters 400 px wide on a 240 px canvas give (24 − 4) / 2 = 10 characters per side.
        int adv = Math.max(3, (width * num / size - 4) / 2);
        path = path.substring(0, adv) + " ... " + path.substring(path.length() - adv);
      }
    } catch (Throwable t) {
      midlet.log("AdjStrWidth: " + t);
    }
    return path;
  }

  public void sizeChanged(int w, int h) {
    layoutCanvas();
    repaintCanvas();
  }

  private void layoutCanvas() {
    headerHeight = titleX = topLine = pathY = midLine = nameY = bottomLine = 0;
    int width = canvas.getWidth();
    // The rightmost width / 40 pixels are kept for the scroll bar: 6 px on a 240 px canvas.
    scrollX = width - width / 40;
    try {
      int height = font.getHeight();
      // If reading the font fails, the header values stay 0 and the grid fills the whole height.
      headerHeight = 3 + height + 3 + height + 3;
      titleX = width / 2;
      topLine = TEXT_BORDER;
      pathY = topLine + 2;
      midLine = pathY + height + 1;
      nameY = midLine + TEXT_BORDER_SEPARATE + TEXT_BORDER_SEPARATE;
      bottomLine = nameY + height + TEXT_BORDER_SEPARATE;
    } catch (Throwable t) {
    }

    int areaWidth = scrollX;
    int areaHeight = canvas.getHeight() - headerHeight;
    // For example, on a 240×320 canvas with a 16 px font, the header is 41 and the area is
    // 234×279. stepX is then 10891, thumbWidth is 85, and the left and right centres are at x = 63
    // and 171.
    int stepX = (areaWidth << SHIFT_BITS) / LAYOUT_W;
    int stepY = (areaHeight << SHIFT_BITS) / LAYOUT_W;
    // Fixed-point grid of 11 steps per axis: thumbnails span 4 steps,
    // slot centres sit 3 steps from the edges.
    thumbWidth = (stepX * 4) >> SHIFT_BITS;
    thumbHeight = (stepY * 4) >> SHIFT_BITS;
    slotPos[0] = (stepX * 3) >> SHIFT_BITS;
    slotPos[1] = ((stepY * 3) >> SHIFT_BITS) + headerHeight;
    slotPos[2] = areaWidth - ((stepX * 3) >> SHIFT_BITS);
    slotPos[3] = ((stepY * 3) >> SHIFT_BITS) + headerHeight;
    slotPos[4] = (stepX * 3) >> SHIFT_BITS;
    slotPos[5] = areaHeight - ((stepY * 3) >> SHIFT_BITS) + headerHeight;
    slotPos[6] = areaWidth - ((stepX * 3) >> SHIFT_BITS);
    slotPos[7] = areaHeight - ((stepY * 3) >> SHIFT_BITS) + headerHeight;
    // Icons are reloaded on every layout because scaleImage sizes them to the cell size just
    // computed. A failed icon stays as it was, or null.
    try {
      backIcon = loadImageResource("folderBack.png");
    } catch (Throwable t) {
    }
    try {
      folderIcon = loadImageResource("folder.png");
    } catch (Throwable t) {
    }
    try {
      unknownIcon = loadImageResource("unknown.png");
    } catch (Throwable t) {
    }
    try {
      noThumbIcon = loadImageResource("noThumb.png");
    } catch (Throwable t) {
    }
  }

  public void keyPressed(int keyCode) {
    try {
      // FIRE asks for the selection to be opened, in the way set by mode. Any other key is queued
      // as its game action for later handling.
      if (canvas.getGameAction(keyCode) == this.canvas.FIRE) {
        if (mode == ENH_MODE) {
          midlet.loadState.openEnhanced = true;
        } else {
          midlet.loadState.openOriginal = true;
        }
      } else {
        pressedKeys.addElement(new Integer(canvas.getGameAction(keyCode)));
      }
      // Set on every key press, including FIRE.
      midlet.loadState.keyEvent = true;
    } catch (Throwable t) {
    }
  }

  public void keyReleased(int keyCode) {
    try {
      // Key code -11 acts as back.
      if (keyCode == -11) {
        // Both flags are set: abort is polled by loadFolder and loadThumb to stop their work.
        midlet.loadState.backPressed = true;
        midlet.loadState.abort = true;
      }
      midlet.loadState.keyEvent = true;
    } catch (Throwable t) {
    }
  }

  /**
   * Moves within the 2×2 grid, and scrolls a row only when there are more entries than cells.
   * RIGHT from cell 1 goes to cell 2 of the same page. RIGHT from cell 3 scrolls down and lands on
   * cell 2. LEFT from cell 0 scrolls up and lands on cell 1.
   */
  public void moveCursor(int direction) {
    if (entries != null) {
      if (direction == canvas.DOWN) {
        if (slot < 2) {
          slot += 2;
        } else if (entries.length > slots.length) {
          scrollDown();
        }
      } else if (direction == canvas.UP) {
        if (slot > 1) {
          slot -= 2;
        } else {
          if (entries.length > slots.length) {
            scrollUp();
          }
        }
      } else if (direction == canvas.RIGHT) {
        if (slot == 3 && entries.length > slots.length) {
          slot = 2;
          scrollDown();
        } else {
          slot += 1;
          // A step past the last entry scrolls down, which wraps to the top at the end of the
          // list. Otherwise clampSelection pulls the selection back.
          if ((offset + slot) >= entries.length) {
            if (entries.length > slots.length) {
              // Draw next page
              scrollDown();
            }
          }
        }
      } else if (direction == canvas.LEFT) {
        if (slot == 0 && entries.length > slots.length) {
          slot = 1;
          scrollUp();
        } else {
          slot -= 1;
        }
      }
      clampSelection();
    }
  }

  public void repaintCanvas() {
    this.canvas.repaint();
  }

  /**
   * Keeps offset + slot on an existing entry. For example, 5 entries with offset 4 and slot 3 give
   * slot 0.
   */
  private void clampSelection() {
    if (entries != null) {
      if ((offset + slot) >= entries.length) {
        slot = entries.length - 1 - offset;
      }
    }
    if (slot < 0) {
      slot = 0;
    }
  }

  private void clearThumbCache() {
    if (entries.length > AMOUNT_CACHE) {
      // Drop the cached thumbnails around the current page
      for (int i = offset - AMOUNT_SLOTS / 2, counter = 0; counter < AMOUNT_CACHE; i++, counter++) {
        try {
          entries[i].needsThumb = false;
          entries[i].icon = null;
        } catch (Throwable t) {
        }
      }
    }
  }

  private void scrollUp() {
    if (offset < 2) {
      // Reached the top, wrap to the end of the list.
      clearThumbCache();
      // Wraps to the last row. With 9 entries offset becomes 6 and slot 3 is empty, so the
      // caller's clampSelection moves the selection to cell 2. With 10 entries offset is also 6.
      offset = Math.max(0, entries.length - AMOUNT_SLOTS + entries.length % 2);
      slot = 3;
    } else {
      try {
        if (entries.length > AMOUNT_CACHE) {
          // Drop the thumbnails of the row that leaves the cache
          entries[(offset + 4) % entries.length].needsThumb = false;
          entries[(offset + 4) % entries.length].icon = null;
          entries[(offset + 5) % entries.length].needsThumb = false;
          entries[(offset + 5) % entries.length].icon = null;
        }
      } catch (Throwable t) {
      }
      offset -= 2;
    }
    // Only marks the page. slots are rebuilt on the next refresh.
    dirty = true;
  }

  private void scrollDown() {
    // The page already holds the last entry, so the list wraps to the top.
    if (offset + 4 >= entries.length) {
      // Reached bottom, return to up-most list.
      clearThumbCache();
      offset = 0;
      slot = 0;
    } else {
      try {
        if (entries.length > AMOUNT_CACHE) {
          // Drop the thumbnails of the row that leaves the cache
          entries[(offset - 1 + entries.length) % entries.length].needsThumb = false;
          entries[(offset - 1 + entries.length) % entries.length].icon = null;
          entries[(offset - 2 + entries.length) % entries.length].needsThumb = false;
          entries[(offset - 2 + entries.length) % entries.length].icon = null;
        }
      } catch (Throwable t) {
      }
      offset += 2;
    }

    dirty = true;
  }

  /**
   * entries must be non-null here, because the window loop below reads entries.length outside any
   * try.
   */
  public void refresh() {
    if (dirty) {
      dirty = false;
      if (thumbsLoader != null) {
        if (thumbsLoader.busy) {
          // Makes a loadThumb that is already running drop its result, since its entry may no
          // longer be on the page.
          midlet.loadState.stopRequested = true;
        }
      }
      for (int cacheCounter = 0; cacheCounter < AMOUNT_SLOTS; cacheCounter++) {
        try {
          // Cells past the end of entries throw and are left null.
          slots[cacheCounter] = entries[offset + cacheCounter];
        } catch (Throwable throwable) {
          slots[cacheCounter] = null;
        }
      }
      // Walks min(8, length) entries, starting two before offset and wrapping. For example, offset
      // 0 with 20 entries covers 18, 19 and 0 to 5.
      for (int cacheCounter = offset - AMOUNT_SLOTS / 2,
                   counter = Math.min(AMOUNT_CACHE, entries.length);
           counter > 0;
           counter--, cacheCounter++) {
        try {
          cacheCounter = (cacheCounter + entries.length) % entries.length;
          if (entries[cacheCounter].icon == null) {
            setIconFor(entries[cacheCounter]);
          }
        } catch (Throwable t) {
        }
      }
      // Load the first pending thumbnail of the page
      for (int index = 0; index < AMOUNT_SLOTS; index++) {
        try {
          if (!slots[index].needsThumb) {
            continue;
          }
          loadThumb(slots[index]);
        } catch (Throwable throwable) {
          continue;
        }
        break;
      }
      try {
        if (thumbsLoader != null) {
          // Should start to load thumbs
          thumbsLoader.pending = true;
        }
      } catch (Throwable t) {
      }
    }

    // Repaints even when nothing was rebuilt.
    repaintCanvas();
  }

  private void loadRoots() throws Exception {
    Enumeration enumeration = FileSystemRegistry.listRoots();
    // With no roots, the current entries are kept.
    if (!enumeration.hasMoreElements()) {
      return;
    }
    Vector tempList = new Vector();
    while (enumeration.hasMoreElements()) {
      FileEntry item = new FileEntry();
      item.name = (String) enumeration.nextElement();
      // Roots get no ".." entry, and each root name is opened as "/" plus the name.
      item.path = "/";
      item.icon = null;
      item.needsThumb = false;
      tempList.addElement(item);
    }
    entries = null;
    entries = new FileEntry[tempList.size()];
    int counter = tempList.size() - 1;
    enumeration = tempList.elements();
    while (enumeration.hasMoreElements()) {
      entries[counter--] = (FileEntry) enumeration.nextElement();
    }
    offset = 0;
    slot = 0;
    dirty = true;
    refresh();
  }

  /**
   * Returns true when the selection is an image to be opened by openFile. Folders and ".." are
   * loaded here instead, and false is returned.
   */
  public boolean openSelected() throws SecurityException, Throwable {
    boolean waitingOpen = false;
    FileEntry item = slots[slot];
    midlet.selectedName = item.name;
    midlet.selectedPath = item.path;
    if (midlet.fileApi) {
      try {
        if (item.name.equals("..")) {
          // Find out the parent folder
          FileConnection connection = null;
          String parentFolder;
          String parentFolderUrl;
          try {
            connection = (FileConnection) Connector.open("file://" + item.path);
            // getPath of the folder gives its parent directory. For example, "/e:/dcim/" yields
            // "/e:/".
            parentFolder = connection.getPath();
            parentFolderUrl = connection.getURL();
          } finally {
            try {
              connection.close();
            } catch (Throwable th) {
            }
          }
          if (parentFolderUrl.equals("file://" + parentFolder)) {
            // The folder is a root: show the list of roots.
            loadRoots();
          } else {
            // Returns from folder.
            loadFolder(parentFolder);
          }
        } else if (item.name.endsWith("/")) {
          // Enters in folder.
          loadFolder(item.path + item.name);
        } else {
          waitingOpen = true;
        }
      } catch (Throwable t) {
        // Every failure, including a SecurityException from a folder, is turned into an Exception
        // naming the entry.
        throw new Exception("crIm " + item.name);
      }
    } else {
      waitingOpen = true;
    }
    return waitingOpen;
  }

  /**
   * Opens the entry saved by openSelected. The selection is cleared before reading so it is used
   * once. A read failure propagates as it is, and a decode failure is rethrown with the name.
   */
  public static void openFile(FaceWarpJava midlet) throws Throwable {
    String path = midlet.selectedPath;
    String name = midlet.selectedName;
    midlet.selectedName = null;
    midlet.selectedPath = null;
    midlet.progressScreen.showProgress(midlet.localizer.getText(48),
                       midlet.progressImage,
                       4);

    if (midlet.fileApi) {
      midlet.imageData = midlet.readFile(path + name);
    } else {
      midlet.imageData = midlet.readRecord(name);
    }
    try {
      midlet.loadImage(midlet.imageData);
    } catch (Exception e) {
      throw new Exception("crIm "+name);
    }
    // The editor starts with warpIndex set to engine.warpCount and no rotation.
    midlet.editor.warpIndex = midlet.editor.engine.warpCount;
    midlet.editor.rotation = 0;
    midlet.showEditor();
  }

  /**
   * Deletes the record store named by the selected entry, then reloads the list. When the deletion
   * leaves the page with fewer than 3 entries, the view moves back one row. For example, with 5
   * entries left and offset 4, offset becomes 2 and the selection moves down a row.
   */
  public void deleteSelected() {
    if (slots[slot] == null) {
      return;
    }

    try {
      RecordStore.deleteRecordStore(slots[slot].name);
    } catch (RecordStoreNotFoundException recStrNotFound) {
      midlet.log("performDelete NF " + recStrNotFound);
    } catch (RecordStoreException recStrException) {
      midlet.log("performDelete " + recStrException);
    } catch (Exception e) {
      return;
    }

    try {
      loadRecordStores();
    } catch (Throwable t) {
    }
    if (entries != null) {
      int itemsToEnd = entries.length - offset;
      if (itemsToEnd < 3 && offset > 1) {
        offset -= 2;
        slot += 2;
      }
    }

    midlet.freeCache();
    // With no images left, the menu is shown instead of an empty grid.
    if (entries == null) {
      midlet.showMenu();
      return;
    }
    dirty = true;
    refresh();
  }
}
