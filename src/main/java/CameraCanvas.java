/*
 * Drives a device camera for the application: opens a capture player whose VideoControl draws its
 * preview straight onto the main canvas, sizes and centres that preview, paints black around it,
 * and grabs snapshots into the app's cameraData and cameraImage fields. The constructor builds an
 * ordered list of the device's snapshot encodings, and takePicture walks that list in order.
 * openCamera must succeed before showPreview, layoutDisplay or takePicture can use the player and
 * control. show does both steps, while hide only makes the preview invisible. Key handlers share
 * the app's menuOpen flag and loadState dirty and repaint flags with the rest of the program.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// native camera preview functionality
public final class CameraCanvas extends Screen {
  public CameraCanvas(MainCanvas canvas) {
    this.canvas = canvas;
    app = canvas.app;
    commands = new CameraState();
    displayMode = NATIVE_SIZE;
    initialized = false;
    capturePlayer = null;
    audioPlayer = null;
    videoControl = null;
    snapshotEncodings = new Vector();

    // The camera is not open yet, so this call only sets centerX and centerY.
    layoutDisplay();
    
    try {
      // The property lists the encodings separated by single spaces, for example
      // "encoding=jpeg&width=640&height=480 encoding=png" gives two entries.
      String encodingStr = System.getProperty("video.snapshot.encodings");
      if(encodingStr != null) {
        Vector allEncodings = new Vector();
        int first = 0;
        int pos = 0;
        while((pos = encodingStr.indexOf(' ', first)) != -1) {
          allEncodings.addElement(encodingStr.substring(first, pos));
          first = pos + 1;
        }
        // The text after the last space is added here, so a property with no space yields one
        // entry.
        allEncodings.addElement(encodingStr.substring(first));
        
        // Encodings matching a listed size are moved first, in the order of the size tables, so
        // 160x120 matches come before 120x160, then 320x240 and so on.
        for(int i = 0; i < snapshotWidths.length; ++i) {
          String searchStr = new StringBuffer().
            append("width=").
            append(Integer.toString(snapshotWidths[i])).
            append("&height=").
            append(Integer.toString(snapshotHeights[i])).
            toString();
          Enumeration e = allEncodings.elements();
          while(e.hasMoreElements()) {
            String encoding = (String)e.nextElement();
            if(encoding.indexOf(searchStr) != -1) {
              snapshotEncodings.addElement(encoding);
              allEncodings.removeElement(encoding);
            }
          }
        }
        // Encodings matching no listed size follow the preferred ones, keeping the device's order.
        Enumeration e = allEncodings.elements();
        while(e.hasMoreElements()) {
          snapshotEncodings.addElement(e.nextElement());
        }
      }
    }
    catch(Throwable t) {
      // A failure part way leaves snapshotEncodings holding whatever was added before it, and
      // takePicture can still fall back to the default snapshot.
      app.log("camCanv init: " + t);
    }
  }

  // display camera preview, unless it is unavailable
  public void paint(Graphics g) {
    try {
      int w = canvas.getWidth();
      int h = canvas.getHeight();

      // The preview itself is drawn by the device, so only the strips outside it are painted, and
      // only while the player is started.
      if(isCameraReady() && capturePlayer.getState() == Player.STARTED) {
        // fill in areas around preview that the camera isn't covering
        int cw = videoControl.getDisplayWidth();
        int ch = videoControl.getDisplayHeight();
        int cx = videoControl.getDisplayX();
        int cy = videoControl.getDisplayY();
        g.setColor(0, 0, 0);
        if(cy > 0) g.fillRect(0 , 0 , w, cy);
        if(cx > 0) g.fillRect(0, Math.max(0, cy), cx, ch);
        // For a 240x320 canvas with a 240x180 preview at (0,70), the top strip is 70 high and the
        // bottom strip starts at y 250, while the side strips are skipped.
        if(cw < w) g.fillRect(cw + Math.max(0, cx), Math.max(0, cy), w - cw, ch);
        if(ch < h) g.fillRect(0, ch + Math.max(0, cy), w, h - ch);
      }
      else {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
      }
    } catch(Throwable e) { }
  }

  // keys -25 and -26 open the menu, fire closes it
  public void keyPressed(int keyCode) {
    try {
      // Any key other than these two closes the menu only when it maps to FIRE, and dirty is set
      // only in these cases, while repaintNeeded is set for every key.
      if(keyCode != -25 && keyCode != -26) {
        if(canvas.getGameAction(keyCode) == Canvas.FIRE) {
          app.menuOpen = false;
          app.loadState.dirty = true;
        }
      }
      else {
        app.menuOpen = true;
        app.loadState.dirty = true;
      }
      app.loadState.repaintNeeded = true;
    }
    catch(Throwable th) { }
  }
  
  // exit the application when key -11 is released
  public void keyReleased(int keyCode) {
    try {
      switch(keyCode) {
	      // ignore
      default:
	      break;

	      // exit
      case -11:
        // Any other released key only requests a repaint.
        app.destroyApp(false);
        app.notifyDestroyed();
        break;
      }
      app.loadState.repaintNeeded = true;
    } catch(Throwable th) { }
  }

  // use to create and display camera preview, or hide it, as requested
  public void hide() {
    hidePreview();
  }
  public void show() {
    try {
      // openCamera reports failure only through the log, so a camera that cannot open leaves paint
      // drawing a plain black screen.
      openCamera();
      showPreview();
    }
    catch(Throwable t) { }
  }

  public void sizeChanged(int w, int h) {
    layoutDisplay();
    canvas.repaint();
  }

  // resize and move display to maximize preview size, without changing aspect ratio
  private void fitDisplayToSource() throws MediaException {
    int w = canvas.getWidth();
    int h = canvas.getHeight();

    int sourceW = 0;
    int sourceH = 0;
    try {
      sourceW = videoControl.getSourceWidth();
      sourceH = videoControl.getSourceHeight();
    }
    catch(Exception e) {
      sourceW = 0;
      sourceH = 0;
    }

    // When the control cannot report the source size, the display is left unchanged.
    if(sourceW > 0 && sourceH > 0) {
      // wider than screen
      if((w * sourceH) / (h * sourceW) < 1) {
        // scale, then center
        int scaledSourceW = (h * sourceW) / sourceH;
        videoControl.setDisplaySize(scaledSourceW, h);
        videoControl.setDisplayLocation((w - scaledSourceW) / 2, 0);
      }
      // taller than screen
      else {
        // scale, then center
        int scaledSourceH = (w * sourceH) / sourceW;
        videoControl.setDisplaySize(w, scaledSourceH);
        int ypos = (h - scaledSourceH) / 2;
          videoControl.setDisplayLocation(0, ypos);
      }
    }
  }

  // resize display as appropriate for the current type of camera view
  private void layoutDisplay() {
    int w = canvas.getWidth();
    int h = canvas.getHeight();

    // The centre is recomputed even when no camera is open.
    centerX = w / 2;
    centerY = h / 2;

    try {
      // When displayMode is 0 (device full screen), neither branch runs and the device keeps the
      // layout.
      if(isCameraReady()) {
		  // fit the camera preview to the screen, keeping its aspect ratio
		  if(displayMode == FILL_SCREEN) {
		    fitDisplayToSource();
		  }
		  // center native camera preview
		  else if(displayMode == NATIVE_SIZE) {
        videoControl.setDisplayLocation((w - videoControl.getDisplayWidth()) / 2,
		      (h - videoControl.getDisplayHeight()) / 2);
		  }
	  }
    }
    catch(Throwable t) { }
  }

  // sound to be played when taking a picture
  public void prepareSound() {
    try {
      // A player that is still open is stopped and kept for reuse rather than recreated.
      if(audioPlayer != null) {
        if(audioPlayer.getState() != Player.CLOSED) {
          audioPlayer.stop();
          return;
        }
      }
      audioPlayer = null;
      // If this fails, audioPlayer stays null and the later start call throws, which the caller
      // logs.
      audioPlayer = Manager.createPlayer(getClass().getResourceAsStream("/cam.mid"), "audio/midi");
    } catch(Throwable e) {app.log("grabSnd " + e);}
  }

  // reports whether camera resources are currently in use
  public boolean isCameraReady() {
    // Only the two references are checked, not the player's state, so paint checks STARTED
    // separately.
    return (capturePlayer != null && videoControl != null);
  }
  
  /**
   * Paired with snapshotHeights by index. The order sets which snapshot sizes are preferred.
   */
  private static final int[] snapshotWidths = new int[] {160, 120, 320, 240, 640, 480};
  private static final int[] snapshotHeights = new int[] {120, 160, 240, 320, 480, 640};
  private Vector snapshotEncodings;
  private int displayMode;

  // initialize the camera
  public void openCamera() throws Exception {
    // Repeated calls do nothing once the player and control exist.
    if(isCameraReady()) return;
    // Clears a player left behind when an earlier attempt got no VideoControl.
    releaseCamera();

    try {
      // create and prepare camera player
      try { capturePlayer = Manager.createPlayer("capture://video"); }
      catch(IllegalArgumentException e) {throw new Exception("cr IA " + e);}
      catch(MediaException e) { throw new Exception("cr ME " + e); }
      catch(IOException e) { throw new Exception("cr IO " + e); }
      catch(SecurityException e) { throw new Exception("cr sec " + e); }
      try { capturePlayer.realize(); }
      catch(IllegalStateException e) { throw new Exception("rlze IS " + e); }
      catch(MediaException e) { throw new Exception("rlze ME " + e); }
      catch(SecurityException e) { throw new Exception("rlze sec " + e); }

      // get and prepare camera control
      try {
        // If no VideoControl is returned, capturePlayer stays set but isCameraReady is false, so
        // the next call releases it and retries.
        if((videoControl = (VideoControl)capturePlayer.getControl("VideoControl")) != null) {
          try {
            // draw the preview directly on the canvas
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
          }
          catch(IllegalStateException e) { throw new Exception("ini IS " + e); }
          catch(IllegalArgumentException e) { throw new Exception("ini IA " + e); }

          try {
            // Full screen is tried first. If the device refuses, the code tries scaling to fit,
            // and if that also fails it falls back to centring the native-size preview.
            videoControl.setDisplayFullScreen(true);
            // preview is shown full screen by the device
            displayMode = 0;
          }
          catch(Throwable t) {
            try {
              fitDisplayToSource();

              displayMode = FILL_SCREEN;
            }
            catch(Throwable t2) {
              displayMode = NATIVE_SIZE;
            }
          }

          layoutDisplay();
        }
      }
      catch(IllegalStateException e) { throw new Exception("gC IS " + e); }
    } catch(Throwable t) {
      // Every failure ends here and is not rethrown, so callers learn the outcome only from
      // isCameraReady.
      app.log("camCanv grabCam " + t);
      
      releaseCamera();

      layoutDisplay();
    }
  }

  // release the camera player and its control
  public void releaseCamera() {
    // Calling close on a null player throws, and the exception is swallowed, so this can be called
    // when nothing is open.
    try { capturePlayer.close(); } catch(Throwable e) { }
    capturePlayer = null;
    videoControl = null;
  }

  public void closeAudio() {
    // free midi player
    try { audioPlayer.close(); } catch(Throwable e) { }
    audioPlayer = null;
  }

  // start the camera and show its preview
  public void showPreview() throws Exception {
    if(isCameraReady()) {
      // Exceptions are rethrown as plain Exceptions carrying a short tag and the original message.
      try { capturePlayer.start(); }
      catch(IllegalStateException e) { throw new Exception("IS " + e.getMessage()); }
      catch(MediaException e) { throw new Exception("ME " + e.getMessage()); }
      catch(SecurityException e) { throw new Exception("sec " + e.getMessage()); }
      try { videoControl.setVisible(true); }
      catch(IllegalStateException e) { throw new Exception("setVis " + e.getMessage()); }
    }
  }

  // take a picture, trying the preferred snapshot encodings first
  public void takePicture() throws SecurityException, Throwable {
    try {
      app.cameraData = null;
      app.cameraImage = null;
      Enumeration e = snapshotEncodings.elements();
      boolean cameraSoundPlayed = false;
      while(e.hasMoreElements() && app.cameraImage == null) {
        try {
          String encoding = (String)e.nextElement();
          int iWidth = encoding.indexOf("width=");
          int iHeight = encoding.indexOf("height=");
          // For "encoding=jpeg&width=320&height=240", the offsets land on "320" and "240". Width
          // ends at the '&' and height runs to the end of the string.
          if(iWidth == -1 || iHeight == -1) continue;
          iWidth += 6;
          iHeight += 7;
          int iWidthAmp = encoding.indexOf('&', iWidth);
          int iHeightAmp = encoding.indexOf('&', iHeight);
          // An empty width or height value skips the encoding.
          if(iWidthAmp == iWidth || iHeightAmp == iHeight) continue;
          int width, height;
          if(iWidthAmp == -1) {
            width = Integer.parseInt(encoding.substring(iWidth));
          }
          else {
            width = Integer.parseInt(encoding.substring(iWidth, iWidthAmp));
          }
          if(iHeightAmp == -1) {
            height = Integer.parseInt(encoding.substring(iHeight));
          }
          else {
            height = Integer.parseInt(encoding.substring(iHeight, iHeightAmp));
          }
          // check that an image of this size fits in memory
          app.cameraImage = Image.createImage(width, height);
          app.cameraImage = null;

          // The shutter sound plays once per call, before the first snapshot attempt.
          if(cameraSoundPlayed == false) {
            cameraSoundPlayed = true;
            prepareSound();
            try {
              audioPlayer.start();
            }
            catch(Throwable t) { app.log("playCamSnd " + t); }
          }

          app.cameraData = videoControl.getSnapshot(encoding);

          app.cameraImage = Image.createImage(app.cameraData, 0, app.cameraData.length);
        }
        catch(SecurityException s) {
          app.cameraImage = null;
          throw s;
        }
        catch(Throwable t2) {
          app.cameraImage = null;
          System.gc();
        }
      }
      // When no listed encoding produced an image, the device's default snapshot settings are
      // used.
      if(app.cameraImage == null) {
        if(cameraSoundPlayed == false) {
          cameraSoundPlayed = true;
          prepareSound();
          try {
            audioPlayer.start();
          }
          catch(Throwable t) { app.log("playCamSnd " + t); }
        }

        try {
          app.cameraData = videoControl.getSnapshot(null);
        } // grab snapshot, using default camera settings
        catch(IllegalStateException ise) { throw new Exception("gS IS " + ise.getMessage()); }
        catch(MediaException me) { throw new Exception("gS ME " + me.getMessage()); }

        if(app.cameraData == null) {
          // Missing data is reported as out of memory, so the outer handler logs and rethrows it.
          throw new OutOfMemoryError("imageData=null");
        }

        // This passes the raw bytes to the app, and the check below reports failure if no image
        // was set.
        app.loadCameraImage(app.cameraData);
      }
      if(app.cameraImage == null) {
        throw new Exception("camImage=null");
      }
    }
    catch(OutOfMemoryError oome) {
      // An out-of-memory error that escapes the loop clears the image and is logged before being
      // rethrown.
      app.cameraImage = null;
      app.log("takePic " + oome);
      throw oome;
    }
  }

  // hide preview
  public void hidePreview() {
    try {
      // Swallows the error when no control exists.
      videoControl.setVisible(false);
    } catch(Throwable th) { }
  }

  public VideoControl videoControl;
  public Player capturePlayer;
  public Player audioPlayer;
  /**
   * Half the canvas size, recomputed on each layout.
   */
  public int centerX;
  public int centerY;
  public FaceWarpJava app;
  /**
   * displayMode holds this value, NATIVE_SIZE, or 0 when the device shows the preview full screen.
   */
  public static final int FILL_SCREEN = 1;
  public static final int NATIVE_SIZE = 2;
  private boolean initialized;
}
