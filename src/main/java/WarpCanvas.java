/*
 * Shows a warped photo scaled to fit below a one-line label, and steps through warps with the
 * keys. prepareSource runs face detection into regions, and prepareWarp then needs those regions.
 * prepareWarp builds a padded box around all faces, picks a fixed-point scale (512 = 1:1), and
 * makes the scaled image plus a mutable copy. The warp engine draws into that copy. Key presses
 * only set flags on app.loadState for other code to act on. The export methods re-encode the
 * source image at full or bounded size.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class WarpCanvas extends Screen {
	public FaceWarpJava app;
	/**
	 * offsetX/offsetY place the visible image on the canvas; centerX/labelY anchor the warp-name
	 * label.
	 */
	private int offsetX, offsetY, centerX, labelY;
	/**
	 * srcX/srcY and viewWidth/viewHeight give the window of displayImage that is drawn, cropped
	 * when the image exceeds the free area.
	 */
	private int srcX, srcY, viewWidth, viewHeight;
	/**
	 * Bounding box around all faces, all -1 when there are none; it holds source coordinates until
	 * prepareWarp rescales it.
	 */
	private int selLeft, selTop, selRight, selBottom;
	public int warpIndex, rotation;
	public ImageProcess engine;
	private boolean errorLogged;
	public Image scaledImage, displayImage;
	public Vector regions, scaledRegions;

	public WarpCanvas(final MainCanvas canv) {
		canvas = canv;
		commands = new CameraState();
		app = canv.app;
		srcX = 0;
		srcY = 0;
		viewWidth = 1;
		viewHeight = 1;
		rotation = 0;
		scaledImage = null;
		displayImage = null;
		errorLogged = false;
		warpIndex = 0;
		offsetX = 0; offsetY = 0; centerX = 0; labelY = 0;
		selLeft = selTop = selRight = selBottom = -1;
		regions = new Vector();
		scaledRegions = new Vector();
		try {
			// If the engine cannot be allocated it stays null, and later calls that use it fail.
			engine = new ImageProcess(this);
		} catch (OutOfMemoryError e) {
			app.log("WarpCanvas constructor " + e);
		}
	}

	/**
	 * Only the strips around the image are filled black, which avoids redrawing under the image
	 * area.
	 */
	public void paint(final Graphics graph) {
		try {
			final int canvasW = canvas.getWidth();
			final int canvasH = canvas.getHeight();
			graph.setColor(0, 0, 0);
			if (displayImage == null) {
				graph.fillRect(0, 0, canvasW, canvasH);
			} else {
				try {
					// Only clear the margin strips, not the image area
					graph.fillRect(0, 0, canvasW, offsetY);
					graph.fillRect(0, offsetY, offsetX, viewHeight);
					graph.fillRect(offsetX + viewWidth, offsetY, canvasW - offsetX - viewWidth, viewHeight);
					graph.fillRect(0, offsetY + viewHeight, canvasW, canvasH - offsetY - viewHeight);
				} catch (Throwable e) {}
			}

			try {
				if (app.font != null) {
					graph.setFont(app.font);
					final String warpName = app.localizer.getWarpText(warpIndex);
					// Example: canvas width 240 gives 60. A 200-pixel name with an 8 that is 6
					// pixels wide gives 106, so the arrows never overlap the name.
					final int margin = Math.max(canvas.getWidth() / 4, app.font.stringWidth(warpName) / 2 + app.font.charWidth('8'));
					graph.setColor(228, 86, 10);
					graph.drawString("<<", centerX - margin, labelY, Graphics.BOTTOM | Graphics.RIGHT);
					graph.drawString(">>", centerX + margin, labelY, Graphics.BOTTOM | Graphics.LEFT);
					graph.setColor(255, 255, 255);
					graph.drawString(warpName, centerX, labelY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (displayImage != null) {
					graph.drawRegion(displayImage, srcX, srcY,
							viewWidth, viewHeight, Sprite.TRANS_NONE,
							offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				}
			} catch (NullPointerException e) {
				// errorLogged is set only by paint and never cleared, so at most one paint failure
				// is logged per instance.
				if (!errorLogged) {
					app.log("WarpCanv.paint NPE " + e);
					errorLogged = true;
				}
			} catch (IllegalArgumentException e) {
				if (!errorLogged) {
					app.log("WarpCanv.paint IA " + e);
					errorLogged = true;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				if (!errorLogged) {
					app.log("WarpCanv.paint array " + e);
					errorLogged = true;
				}
			}
		} catch (OutOfMemoryError e) {
			if (!errorLogged) {
				app.log("WarpCanv.paint mem " + e);
				errorLogged = true;
			}
		}
	}

	public void keyPressed(final int keyCode) {
		try {
			// Fire cancels; down/right request forward and up/left backward. Every key press also
			// requests a redraw.
			if (canvas.getGameAction(keyCode) == MainCanvas.FIRE) {
				app.loadState.cancel = true;
			} else if (canvas.getGameAction(keyCode) == MainCanvas.DOWN) {
				app.loadState.forward = true;
			} else if (canvas.getGameAction(keyCode) == MainCanvas.RIGHT) {
				app.loadState.forward = true;
			} else if (canvas.getGameAction(keyCode) == MainCanvas.UP) {
				app.loadState.backward = true;
			} else if (canvas.getGameAction(keyCode) == MainCanvas.LEFT) {
				app.loadState.backward = true;
			}
			app.loadState.redraw = true;
		} catch (Throwable e) {}
	}

	public void keyReleased(final int keyCode) {
		try {
			if (keyCode == -11) {
				app.loadState.cancel = true;
			}
			app.loadState.redraw = true;
		} catch (Throwable e) {}
	}

	public void hide() {}

	public void show() {}

	public void sizeChanged(final int w, final int h) {
		updateLayout();
		canvas.repaint();
	}

	/**
	 * Example: canvas 240x320, font height 15 (lineH 20), image 200x400. This gives offsetX 20,
	 * offsetY 20, labelY 15, view 200x300 and ySpace 100. srcY is 50 with no selection, or 10 for
	 * a selection spanning rows 100 to 220, keeping faces centred.
	 */
	private void updateLayout() {
		// centre displayImage on the canvas, leaving room above it for the label
		if (displayImage != null) {
			offsetX = Math.max(0, (canvas.getWidth() - displayImage.getWidth()) / 2);
			offsetY = Math.max(0, (canvas.getHeight() - displayImage.getHeight()) / 2);
		} else {
			offsetX = 0; offsetY = 0;
		}
		centerX = canvas.getWidth() / 2;
		final int lineH = app.font == null ? 0 : lineHeight(app.font);
		if (app.font != null) {
			offsetY = Math.max(offsetY, lineH);
			labelY = offsetY + app.font.getHeight() - lineH;
		}
		if (displayImage != null) {
			final int xSpace = Math.max(0, displayImage.getWidth() - canvas.getWidth());
			final int ySpace = Math.max(0, displayImage.getHeight() - (canvas.getHeight() - lineH));
			viewWidth = displayImage.getWidth() - xSpace;
			viewHeight = displayImage.getHeight() - ySpace;
			if (selLeft > -1 && selTop > -1 && selRight > -1 && selBottom > -1) {
				srcX = Math.max(0, Math.min(xSpace, (selLeft + selRight - viewWidth) / 2));
				srcY = Math.max(0, Math.min(ySpace, (selTop + selBottom - viewHeight) / 2));
			} else {
				srcX = xSpace / 2;
				srcY = ySpace / 2;
			}
		}
	}

	public void prepareWarp() throws Throwable {
		if (app.sourceImage == null) {
			app.loadImage(app.defaultImageName);
		}
		// Compute bounding box from detected faces or clear the selection
		int s;
		if (regions.size() > 0) {
			selTop = Integer.MAX_VALUE;
			selLeft = Integer.MAX_VALUE;
			selBottom = -1;
			selRight = -1;
			Enumeration faces = regions.elements();
			while (faces.hasMoreElements()) {
				FaceBox face = (FaceBox) faces.nextElement();
				// Pads each face by a third of its width on each side, half its height above and a
				// third below. A face at x 100 to 160 widens to 80 to 180.
				selLeft = Math.min(selLeft, face.left - (face.right - face.left) / 3);
				selRight = Math.max(selRight, face.right + (face.right - face.left) / 3);
				selTop = Math.min(selTop, face.top - (face.bottom - face.top) / 2);
				selBottom = Math.max(selBottom, face.bottom + (face.bottom - face.top) / 3);
			}
			int w, h;
			// Rotations 1 and 2 swap width and height, so clamping uses the output orientation.
			if (rotation == 1 || rotation == 2) {
				w = app.sourceImage.getHeight();
				h = app.sourceImage.getWidth();
			} else {
				w = app.sourceImage.getWidth();
				h = app.sourceImage.getHeight();
			}
			// Clamping keeps the box inside the image and at least one pixel wide and tall.
			selLeft = Math.max(0, Math.min(w - 2, selLeft));
			selRight = Math.max(selLeft + 1, Math.min(w - 1, selRight));
			selTop = Math.max(0, Math.min(h - 2, selTop));
			selBottom = Math.max(selTop + 1, Math.min(h - 1, selBottom));
		} else {
			selLeft = selTop = selRight = selBottom = -1;
		}

		int freeH = canvas.getHeight();
		if (app.font != null) {
			freeH -= lineHeight(app.font);
		}
		s = computeScale(canvas.getWidth(), freeH);
		// Convert the selection into the scaled image's coordinate space (scale is in units of 1/512)
		if (regions.size() > 0) {
			// Shifting by 9 and dividing by s maps source pixels to scaled pixels. With s 1024, x
			// 300 becomes 150.
			selLeft = (selLeft << 9) / s;
			selTop = (selTop << 9) / s;
			selRight = (selRight << 9) / s;
			selBottom = (selBottom << 9) / s;
		}

		// On failure the scale grows by a quarter of its first value, giving a smaller image. With
		// s 1024 the attempts are 1024, 1280, 1536 and so on; after the eighth failure the error
		// is rethrown.
		final int sInc = s / 4;
		scaledImage = null;
		displayImage = null;
		for (int attempt = 8; attempt > 0; attempt--) {
			try {
				scaledImage = ImageScaler.scaleImage(app.sourceImage, rotation, s, 9, app.loadState);
				// Cancelling returns with displayImage null and the source image still loaded.
				if (app.loadState.cancel) return;
				displayImage = Image.createImage(scaledImage.getWidth(), scaledImage.getHeight());
				break;
			} catch (Throwable e) {
				app.log("crDispIm a=" + attempt + " " + e);
				scaledImage = null;
				displayImage = null;
				System.gc();
				if (attempt == 1) {
					app.log("ImOp.resize " + e);
					throw e;
				}
				s += sInc;
			}
		}
		// The source is dropped to free memory; the export methods reload it when it is null.
		app.sourceImage = null;
		System.gc();

		// Scale face bounding boxes into the new image's coordinate space
		try {
			scaledRegions.removeAllElements();
			for (int k = 0; k < regions.size(); k++) {
				FaceBox src = (FaceBox) regions.elementAt(k);
				FaceBox box = new FaceBox();
				box.left = (src.left << 9) / s;
				box.right = (src.right << 9) / s;
				box.top = (src.top << 9) / s;
				box.bottom = (src.bottom << 9) / s;
				box.tag = src.tag;
				scaledRegions.addElement(box);
			}
		} catch (Throwable e) {
			throw new Exception("wrpSqCoord " + e.getMessage());
		}

		try {
			// displayImage, created blank and mutable, starts as a copy of scaledImage, which the
			// warp engine then reads from as its input.
			displayImage.getGraphics().drawImage(scaledImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Throwable e) {
			throw new Exception("drawWrpDspIm " + e.getMessage());
		}

		try {
			warpImage(scaledImage, displayImage, scaledRegions);
		} catch (Exception e) {
			scaledImage = null;
			displayImage = null;
			throw new Exception("prfWarp " + e.getMessage());
		}
	}

	public void prepareSource() throws Throwable {
		if (app.sourceImage == null) {
			app.loadImage(app.defaultImageName);
		}
		try {
			engine.detectFaces(regions);
		} catch (Throwable e) {
			app.log("warpCanv newPic newSrcData " + e);
			throw e;
		}
	}

	public void nextWarp() {
		try {
			// Cycles through warpCount + 1 indices, 0 to warpCount inclusive.
			warpIndex = (warpIndex + 1) % (engine.warpCount + 1);
		} catch (ArithmeticException e) {
			app.log("nextWarp % " + e);
		}
		try {
			warpImage(scaledImage, displayImage, scaledRegions);
		} catch (Exception e) {
			app.log("nextWarp prfWarp " + e);
		}
	}

	public void prevWarp() {
		warpIndex--;
		if (warpIndex < 0) {
			warpIndex = engine.warpCount;
		}
		try {
			warpImage(scaledImage, displayImage, scaledRegions);
		} catch (Exception e) {
			app.log("prevWarp prfWarp " + e);
		}
	}

	public void warpImage(final Image inputImage, final Image outputImage, final Vector faceData) throws Exception {
		try {
			engine.warpImage(inputImage, outputImage, faceData, warpIndex);
		} catch (Exception e) {
			throw new Exception("imPrc " + e.getMessage());
		}
		// Relayout follows each warp so the view and label match the new displayImage.
		updateLayout();
		canvas.repaint();
	}

	public void exportWarp(final OutputStream output) throws Throwable {
		if (app.sourceImage == null) {
			app.loadImage(app.defaultImageName);
		}
		// Encodes at full size (scale 1, shift 0) with the unscaled face regions.
		engine.encodeWarped(app.sourceImage, rotation, 1, 0, output, regions, warpIndex);
		app.sourceImage = null;
		System.gc();
	}

	/**
	 * Example: a long edge of 2048 with maxEdge 640 gives s 1638, and output 2048 becomes 640.
	 * alwaysScale applies this even to smaller images, enlarging them.
	 */
	public int[] exportScaled(final OutputStream output, final int maxEdge, final boolean alwaysScale) throws Throwable {
		if (app.sourceImage == null) {
			app.loadImage(app.defaultImageName);
		}
		int s = 512;
		if (alwaysScale || app.sourceImage.getHeight() > maxEdge || app.sourceImage.getWidth() > maxEdge) {
			final int longEdge = Math.max(app.sourceImage.getHeight(), app.sourceImage.getWidth());
			s = (longEdge << 9) / maxEdge;
		}
		engine.encodeWarped(app.sourceImage, rotation, s, 9, output, regions, warpIndex);
		int[] dims;
		int rW, rH;
		if (rotation == 1 || rotation == 2) {
			rW = app.sourceImage.getHeight();
			rH = app.sourceImage.getWidth();
		} else {
			rW = app.sourceImage.getWidth();
			rH = app.sourceImage.getHeight();
		}
		dims = new int[2];
		// Returns the output width and height after rotation, computed with the same scale.
		dims[0] = (rW << 9) / s;
		dims[1] = (rH << 9) / s;
		app.sourceImage = null;
		System.gc();
		return dims;
	}

	/**
	 * Picks the smaller of the two axis ratios, so the image fills the area and the excess is
	 * cropped. For example, source 1200x1600 into 240x300 gives s 2560, scaled 240x320. If a
	 * selection is wider or taller than the visible source span, s grows to fit it.
	 */
	public int computeScale(final int availW, final int availH) {
		int srcW, srcH;
		if (rotation == 1 || rotation == 2) {
			srcW = app.sourceImage.getHeight();
			srcH = app.sourceImage.getWidth();
		} else {
			srcW = app.sourceImage.getWidth();
			srcH = app.sourceImage.getHeight();
		}
		int s = Math.min((srcW << 9) / availW, (srcH << 9) / availH);
		if (selLeft > -1 && selTop > -1 && selRight > -1 && selBottom > -1) {
			if (selRight - selLeft > (s * availW) >> 9) {
				s = (((selRight - selLeft) << 9) / availW);
			}
			if (selBottom - selTop > (s * availH) >> 9) {
				s = (((selBottom - selTop) << 9) / availH);
			}
		}
		return s;
	}

	/**
	 * Adds a third of the font height as spacing, so height 15 gives 20.
	 */
	private int lineHeight(final Font font) {
		return font.getHeight() + font.getHeight() / 3;
	}
}
