/*
 * Produces a resized copy of a MIDP Image, optionally turned, using fixed-point stepping: source
 * positions advance by scale per output pixel and become pixel indices by shifting right by shift,
 * so the size factor is 2^shift/scale. Each output row is built by reading one source row or
 * column into strip with getRGB, sampling it into rowBuffer and drawing that single row with
 * drawRGB. Before every row the load state's cancel and abort flags are checked, and null is
 * returned when either is set, when input is null or when the output image can't be created.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler {
  public static Image scaleImage(Image input, int flip, int scale, int shift, ImageLoadState state) {
    if(input == null) {
      return null;
    }
    
    int width = input.getWidth();
    int height = input.getHeight();
    int[] strip;
    int[] rowBuffer;
    int outWidth;
    int outHeight;
    int startX;
    int startY;
    int stepX;
    int stepY;
    int colStart;
    int colStep;
    
    // source position of each output row, advanced per row
    startX = 0;
    startY = 0;
    stepX = 0;
    stepY = scale;
    // position within the read strip, advanced per output pixel
    colStart = 0;
    colStep = scale;
    
    int scanW;
    int scanH;
    
    // Flip values other than 1 and 2 keep the orientation and read one source row per output row;
    // flip 3 starts at the last sampled row and column and steps backward, giving a half turn.
    // Example with shift 8 and scale 512: a 100x60 source gives (100<<8)/512 = 50 by 30, and each
    // output pixel advances 512>>8 = 2 source pixels.
    if(flip != 1 && flip != 2) {
      strip = new int[width];
      outHeight = (height << shift) / scale;
      outWidth = (width << shift) / scale;
      if(flip == 3) {
        startY = (outHeight - 1) * scale;
        stepY = -scale;
        colStart = (outWidth - 1) * scale;
        colStep = -scale;
      }
      scanW = width;
      scanH = 1;
    } else {
      strip = new int[height];
      outWidth = (height << shift) / scale;
      outHeight = (width << shift) / scale;
      stepY = 0;
      if(flip == 1) {
        startX = (outHeight - 1) * scale;
        stepX = -scale;
      } else {
        stepX = scale;
        colStart = (outWidth - 1) * scale;
        colStep = -scale;
      }
      scanW = 1;
      scanH = height;
    }
    
    rowBuffer = new int[outWidth];
    
    Image output = Image.createImage(outWidth, outHeight);
    if(output == null) {
      return null;
    }
    
    Graphics g = output.getGraphics();
    if(g == null || strip == null || rowBuffer == null) {
      return null;
    }
    
    int x;
    int y;
    int mx;
    int my;
    
    for(y = 0; y < outHeight; y++) {
      try {
        // If state is null this access throws, and the empty catch lets scaling go on without a
        // cancel check.
        if(state.cancel || state.abort) {
          return null;
        }
      } catch(Throwable t) {
      }
      x = colStart;
      // The source origin is clamped into the image so getRGB always gets a position inside it.
      mx = Math.max(0, Math.min(width - 1, startX >> shift));
      my = Math.max(0, Math.min(height - 1, startY >> shift));
      
      input.getRGB(strip, 0, scanW, mx, my, scanW, scanH);
      for(int i = 0; i < outWidth; i++) {
        // The strip is sampled with the same fixed-point stepping, and the index is kept from
        // going below zero.
        rowBuffer[i] = strip[Math.max(0, Math.min(strip.length, x >> shift))];
        x += colStep;
      }
      g.drawRGB(rowBuffer, 0, outWidth, 0, y, outWidth, 1, false);
      startX += stepX;
      startY += stepY;
    }
    return output;
  }
}
