import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// finds the faces in the editor's photo and draws the warps around them
public final class ImageProcess {
	// long edge of the small copy that faces are searched in
	private static final int SEARCH_SIZE = 240;

	public int warpCount;
	private WarpCanvas editor;
	private WarpParams[] warps;

	public ImageProcess(WarpCanvas editor) {
		this.editor = editor;
		// each warp's settings in 1/512, growing (or, below zero, shrinking) a part of the face:
		// eyespan the eyes, noseWidth the nose, mouthWidth the mouth, chinHeight the chin,
		// stretchHoriz, stretchVert and stretchDiag (a slant) the whole face
		warps = new WarpParams[8];
		for (int i = 0; i < warps.length; i++) {
			warps[i] = new WarpParams();
		}
		warps[0].eyespan = 320;
		warps[1].eyespan = -300;
		warps[2].stretchHoriz = 320;
		warps[3].stretchVert = 260;
		warps[4].noseWidth = 380;
		warps[5].mouthWidth = 340;
		warps[6].chinHeight = 420;
		warps[7].stretchDiag = 260;
		warpCount = warps.length;
	}

	// adds a FaceBox for each face in the photo as turned by the editor's rotation, in its full-size pixels
	public void detectFaces(Vector regions) {
		regions.removeAllElements();
		Image source = editor.app.sourceImage;
		// s is the full-size/small ratio in 1/512, and at least 512, so small photos are not
		// enlarged. For a 1200 px long edge, s = (1200 << 9) / 240 = 2560, and x = 40 in the small
		// copy maps back to (40 * 2560) >> 9 = 200.
		int s = Math.max(512, (Math.max(source.getWidth(), source.getHeight()) << 9) / SEARCH_SIZE);
		Image small = ImageScaler.scaleImage(source, editor.rotation, s, 9, editor.app.loadState);
		// Without a small copy, no faces are added.
		if (small == null) {
			return;
		}
		int w = small.getWidth();
		int h = small.getHeight();
		int[] px = new int[w * h];
		small.getRGB(px, 0, w, 0, 0, w, h);
		small = null;
		int[] luma = new int[w * h];
		int[] chromaR = new int[w * h];
		boolean[] skin = new boolean[w * h];
		for (int i = 0; i < px.length; i++) {
			int r = (px[i] >> 16) & 0xFF;
			int g = (px[i] >> 8) & 0xFF;
			int b = px[i] & 0xFF;
			// Luma and chroma use the YCbCr weights in 1/256 (77 + 150 + 29 = 256). Skin is a Cb
			// and Cr window that is not too dark.
			luma[i] = (77 * r + 150 * g + 29 * b) >> 8;
			int cb = 128 + ((-43 * r - 85 * g + 128 * b) >> 8);
			chromaR[i] = 128 + ((128 * r - 107 * g - 21 * b) >> 8);
			skin[i] = cb >= 95 && cb <= 125 && chromaR[i] >= 135 && chromaR[i] <= 170 && luma[i] > 60;
		}
		px = null;

		// each region of skin colour that is large enough may hold a face
		int[] label = new int[w * h];
		int[] stack = new int[w * h];
		int count = 0;
		for (int i = 0; i < label.length; i++) {
			if (!skin[i] || label[i] != 0) {
				continue;
			}
			count++;
			int[] box = fill(skin, label, stack, w, h, i, count);
			// Regions under 1/200 of the pixels are skipped, e.g. under 216 pixels in a 240×180
			// copy.
			if (box[4] < w * h / 200) {
				continue;
			}
			int meanLuma = 0;
			for (int y = box[1]; y <= box[3]; y++) {
				for (int x = box[0]; x <= box[2]; x++) {
					if (label[y * w + x] == count) {
						meanLuma += luma[y * w + x];
					}
				}
			}
			meanLuma /= box[4];
			FaceBox face = findFace(label, luma, chromaR, w, h, box, count, meanLuma);
			if (face != null) {
				face.left = (face.left * s) >> 9;
				face.top = (face.top * s) >> 9;
				face.right = (face.right * s) >> 9;
				face.bottom = (face.bottom * s) >> 9;
				regions.addElement(face);
			}
		}
	}

	// labels the 4-connected region of set pixels from start; answers its bounds and pixel count
	private int[] fill(boolean[] set, int[] label, int[] stack, int w, int h, int start, int id) {
		// box is left, top, right, bottom and pixel count. Each pixel is labelled when it is
		// pushed, so it is pushed at most once and a stack of w*h is enough.
		int[] box = new int[] { w, h, -1, -1, 0 };
		int top = 0;
		stack[top++] = start;
		label[start] = id;
		while (top > 0) {
			int j = stack[--top];
			int x = j % w;
			int y = j / w;
			box[0] = Math.min(box[0], x);
			box[1] = Math.min(box[1], y);
			box[2] = Math.max(box[2], x);
			box[3] = Math.max(box[3], y);
			box[4]++;
			if (x > 0 && set[j - 1] && label[j - 1] == 0) {
				label[j - 1] = id;
				stack[top++] = j - 1;
			}
			if (x < w - 1 && set[j + 1] && label[j + 1] == 0) {
				label[j + 1] = id;
				stack[top++] = j + 1;
			}
			if (y > 0 && set[j - w] && label[j - w] == 0) {
				label[j - w] = id;
				stack[top++] = j - w;
			}
			if (y < h - 1 && set[j + w] && label[j + w] == 0) {
				label[j + w] = id;
				stack[top++] = j + w;
			}
		}
		return box;
	}

	// the eyes are dark holes in the skin region, side by side, with skin below them
	private FaceBox findFace(int[] label, int[] luma, int[] chromaR, int w, int h, int[] box, int id, int meanLuma) {
		int bw = box[2] - box[0] + 1;
		int bh = box[3] - box[1] + 1;
		// the span of the region in each row and each column
		int[] rowMin = new int[bh];
		int[] rowMax = new int[bh];
		int[] colMin = new int[bw];
		int[] colMax = new int[bw];
		for (int y = 0; y < bh; y++) {
			rowMin[y] = w;
			rowMax[y] = -1;
		}
		for (int x = 0; x < bw; x++) {
			colMin[x] = h;
			colMax[x] = -1;
		}
		for (int y = box[1]; y <= box[3]; y++) {
			for (int x = box[0]; x <= box[2]; x++) {
				if (label[y * w + x] == id) {
					rowMin[y - box[1]] = Math.min(rowMin[y - box[1]], x);
					rowMax[y - box[1]] = Math.max(rowMax[y - box[1]], x);
					colMin[x - box[0]] = Math.min(colMin[x - box[0]], y);
					colMax[x - box[0]] = Math.max(colMax[x - box[0]], y);
				}
			}
		}
		boolean[] hole = new boolean[bw * bh];
		for (int y = box[1]; y <= box[3]; y++) {
			for (int x = box[0]; x <= box[2]; x++) {
				int i = y * w + x;
				// A hole is a pixel outside the region, darker than 3/4 of the region's mean luma,
				// and strictly inside the region's span in both its row and its column.
				hole[(y - box[1]) * bw + x - box[0]] = label[i] != id && luma[i] * 4 < meanLuma * 3
						&& x > rowMin[y - box[1]] && x < rowMax[y - box[1]]
						&& y > colMin[x - box[0]] && y < colMax[x - box[0]];
			}
		}
		int[] holeLabel = new int[bw * bh];
		int[] stack = new int[bw * bh];
		Vector spots = new Vector();
		for (int i = 0; i < hole.length; i++) {
			if (hole[i] && holeLabel[i] == 0) {
				int[] spot = fill(hole, holeLabel, stack, bw, bh, i, spots.size() + 1);
				spots.addElement(spot);
			}
		}

		int[] best = null;
		int bestScore = 0;
		for (int i = 0; i < spots.size(); i++) {
			for (int j = 0; j < spots.size(); j++) {
				int[] a = (int[]) spots.elementAt(i);
				int[] b = (int[]) spots.elementAt(j);
				int ax = box[0] + (a[0] + a[2]) / 2;
				int ay = box[1] + (a[1] + a[3]) / 2;
				int bx = box[0] + (b[0] + b[2]) / 2;
				int by = box[1] + (b[1] + b[3]) / 2;
				// Pairs are tried in both orders, but a span of at least 6 keeps only the one with
				// a left of b. Each eye must be at most span/2 wide and span/3 high, and level
				// within span/3.
				int span = bx - ax;
				if (a[4] < 2 || b[4] < 2 || span < 6 || Math.abs(by - ay) * 3 > span
						|| (a[2] - a[0]) * 2 > span || (b[2] - b[0]) * 2 > span
						|| (a[3] - a[1]) * 3 > span || (b[3] - b[1]) * 3 > span) {
					continue;
				}
				int mx = (ax + bx) / 2;
				int my = (ay + by) / 2;
				// nose and cheeks below the eyes are skin, and so is most of the face
				int nose = skinShare(label, w, h, id, mx - span / 2, my + span * 3 / 10, mx + span / 2, my + span * 12 / 10);
				int score = skinShare(label, w, h, id, mx - span * 11 / 10, my - span, mx + span * 11 / 10, my + span * 18 / 10);
				// At least 307/512 (60%) of the nose area and half of the face box must be skin.
				// The pair with the most skin wins.
				if (nose >= 307 && score >= 256 && score > bestScore) {
					bestScore = score;
					best = new int[] { ax, ay, bx, by, a[2] - a[0] + 1, a[3] - a[1] + 1, b[2] - b[0] + 1, b[3] - b[1] + 1 };
				}
			}
		}
		if (best == null) {
			return null;
		}

		int span = best[2] - best[0];
		int mx = (best[0] + best[2]) / 2;
		int my = (best[1] + best[3]) / 2;
		// the mouth is the reddest row below the nose
		int mouthY = my + span;
		int reddest = 0;
		for (int y = my + span * 6 / 10; y <= my + span * 14 / 10 && y < h; y++) {
			int red = 0;
			for (int x = Math.max(0, mx - span * 4 / 10); x <= Math.min(w - 1, mx + span * 4 / 10); x++) {
				red += chromaR[y * w + x];
			}
			if (red > reddest) {
				reddest = red;
				mouthY = y;
			}
		}

		FaceBox face = new FaceBox();
		// The box is 2.2 spans wide and 2.8 high. For span 20, mx 100 and my 80, it is 78..122 by
		// 60..116. Then posX = (22 << 9) / 44 = 256, posY = (20 << 9) / 56 = 182 and eyespan =
		// 232.
		face.left = mx - span * 11 / 10;
		face.right = mx + span * 11 / 10;
		face.top = my - span;
		face.bottom = my + span * 18 / 10;
		int fw = face.right - face.left;
		int fh = face.bottom - face.top;
		// the features, in 1/512 of the box's width and height, so that they scale with it
		WarpParams p = new WarpParams();
		p.posX = ((mx - face.left) << 9) / fw;
		p.posY = ((my - face.top) << 9) / fh;
		p.eyespan = (span << 9) / fw;
		p.eyeL = featureBox(face, best[0], best[1], best[4], best[5]);
		p.eyeR = featureBox(face, best[2], best[3], best[6], best[7]);
		p.mouthHeight = ((mouthY - my) << 9) / fh;
		p.noseHeight = p.mouthHeight * 6 / 10;
		p.mouthWidth = (span * 9 << 9) / (10 * fw);
		p.chinHeight = ((face.bottom - mouthY) << 9) / fh;
		face.tag = p;
		return face;
	}

	// the share (in 1/512) of the rectangle's pixels that are in the region
	private int skinShare(int[] label, int w, int h, int id, int left, int top, int right, int bottom) {
		int inside = 0;
		for (int y = Math.max(0, top); y < Math.min(h, bottom); y++) {
			for (int x = Math.max(0, left); x < Math.min(w, right); x++) {
				if (label[y * w + x] == id) {
					inside++;
				}
			}
		}
		// The share is of the whole rectangle, so parts cut off at the image edge count as not
		// skin. The max guards an empty rectangle.
		return (inside << 9) / Math.max(1, (right - left) * (bottom - top));
	}

	private FaceBox featureBox(FaceBox face, int x, int y, int width, int height) {
		int fw = face.right - face.left;
		int fh = face.bottom - face.top;
		FaceBox feature = new FaceBox();
		feature.left = ((x - width / 2 - face.left) << 9) / fw;
		feature.right = ((x + width / 2 - face.left) << 9) / fw;
		feature.top = ((y - height / 2 - face.top) << 9) / fh;
		feature.bottom = ((y + height / 2 - face.top) << 9) / fh;
		return feature;
	}

	// draws warp warpIndex of input into output (of the same size) around each face
	public void warpImage(Image input, Image output, Vector faces, int warpIndex) {
		// The output always starts as a copy of the input, so only the warped area needs drawing.
		// Face boxes are in the input's pixels.
		output.getGraphics().drawImage(input, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (warpIndex >= warpCount) {
			return;
		}
		WarpParams warp = warps[warpIndex];
		for (int f = 0; f < faces.size(); f++) {
			FaceBox face = (FaceBox) faces.elementAt(f);
			WarpParams p = face.tag;
			int fw = face.right - face.left;
			int fh = face.bottom - face.top;
			int cx = face.left + ((p.posX * fw) >> 9);
			int cy = face.top + ((p.posY * fh) >> 9);
			int span = (p.eyespan * fw) >> 9;
			int mouthY = cy + ((p.mouthHeight * fh) >> 9);
			// each part: centre, radii, horizontal and vertical growth and slant, in 1/512
			int[] parts = new int[] {
				face.left + (((p.eyeL.left + p.eyeL.right) * fw) >> 10),
				face.top + (((p.eyeL.top + p.eyeL.bottom) * fh) >> 10),
				span / 2, span / 2, warp.eyespan, warp.eyespan, 0,
				face.left + (((p.eyeR.left + p.eyeR.right) * fw) >> 10),
				face.top + (((p.eyeR.top + p.eyeR.bottom) * fh) >> 10),
				span / 2, span / 2, warp.eyespan, warp.eyespan, 0,
				cx, cy + ((p.noseHeight * fh) >> 9), span * 45 / 100, span * 55 / 100, warp.noseWidth, warp.noseWidth, 0,
				cx, mouthY, (p.mouthWidth * fw) >> 9, span * 4 / 10, warp.mouthWidth, 0, 0,
				cx, mouthY + ((p.chinHeight * fh) >> 10), span, (p.chinHeight * fh) >> 9, 0, warp.chinHeight, 0,
				cx, (face.top + face.bottom) / 2, fw * 6 / 10, fh * 6 / 10, warp.stretchHoriz, warp.stretchVert, warp.stretchDiag };
			warpParts(input, output, parts);
		}
	}

	// moves each pixel of the parts' area by the sum of the parts' pulls, which fade out smoothly
	// to their edges, and draws it with the colour of input at the point it comes from
	private void warpParts(Image input, Image output, int[] parts) {
		int w = input.getWidth();
		int h = input.getHeight();
		int left = w, top = h, right = 0, bottom = 0;
		for (int k = 0; k < parts.length; k += 7) {
			// Only parts that change something widen the area that is redrawn.
			if (parts[k + 4] != 0 || parts[k + 5] != 0 || parts[k + 6] != 0) {
				left = Math.min(left, parts[k] - parts[k + 2]);
				right = Math.max(right, parts[k] + parts[k + 2]);
				top = Math.min(top, parts[k + 1] - parts[k + 3]);
				bottom = Math.max(bottom, parts[k + 1] + parts[k + 3]);
			}
		}
		left = Math.max(0, left);
		top = Math.max(0, top);
		right = Math.min(w, right);
		bottom = Math.min(h, bottom);
		if (right - left < 2 || bottom - top < 2) {
			return;
		}
		// the pixels that may be read: the area and a margin around it
		int readLeft = Math.max(0, left - (right - left) / 4);
		int readTop = Math.max(0, top - (bottom - top) / 4);
		int readW = Math.min(w, right + (right - left) / 4) - readLeft;
		int readH = Math.min(h, bottom + (bottom - top) / 4) - readTop;
		int[] src = new int[readW * readH];
		input.getRGB(src, 0, readW, readLeft, readTop, readW, readH);
		int[] out = new int[(right - left) * (bottom - top)];
		int o = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				// the point the pixel comes from, in 1/256 pixel
				int sx = x << 8;
				int sy = y << 8;
				for (int k = 0; k < parts.length; k += 7) {
					int dx = x - parts[k];
					int dy = y - parts[k + 1];
					if ((parts[k + 4] == 0 && parts[k + 5] == 0 && parts[k + 6] == 0) || parts[k + 2] <= 0 || parts[k + 3] <= 0
							|| Math.abs(dx) >= parts[k + 2] || Math.abs(dy) >= parts[k + 3]) {
						continue;
					}
					// tx and ty are the offset in 1/512 of the radii. The weight, (1 - q)² in
					// 1/512, is 512 at the centre and 0 at the edge.
					int tx = (dx << 9) / parts[k + 2];
					int ty = (dy << 9) / parts[k + 3];
					int q = (tx * tx + ty * ty) >> 9;
					if (q < 512) {
						int weight = ((512 - q) * (512 - q)) >> 9;
						// The shift is weight/512 × growth/512 × d in 1/256 px, hence >> 10.
						// Halfway out, the weight is 288, so a growth of 320 reads from 90/256 of
						// dx nearer the centre, which enlarges the part.
						sx -= (weight * (parts[k + 4] * dx + parts[k + 6] * dy)) >> 10;
						sy -= (weight * parts[k + 5] * dy) >> 10;
					}
				}
				// The clamp to size - 2 keeps i + 1 and i + readW inside src; the area of at least
				// 2×2 makes that possible.
				int ix = Math.max(0, Math.min(readW - 2, (sx >> 8) - readLeft));
				int iy = Math.max(0, Math.min(readH - 2, (sy >> 8) - readTop));
				int fx = sx & 0xFF;
				int fy = sy & 0xFF;
				int i = iy * readW + ix;
				int pixel = 0xFF000000;
				for (int shift = 0; shift < 24; shift += 8) {
					// This is bilinear mixing in 1/256 per axis, so >> 16 restores 0..255.
					int c0 = ((src[i] >> shift) & 0xFF) * (256 - fx) + ((src[i + 1] >> shift) & 0xFF) * fx;
					int c1 = ((src[i + readW] >> shift) & 0xFF) * (256 - fx) + ((src[i + readW + 1] >> shift) & 0xFF) * fx;
					pixel |= ((c0 * (256 - fy) + c1 * fy) >> 16) << shift;
				}
				out[o++] = pixel;
			}
		}
		output.getGraphics().drawRGB(out, 0, right - left, left, top, right - left, bottom - top, false);
	}

	// writes source, turned and scaled as ImageScaler does, with the warp, as a JPEG
	public void encodeWarped(Image source, int rotation, int scale, int shift, OutputStream output, Vector faces, int warpIndex) throws Exception {
		Image turned = ImageScaler.scaleImage(source, rotation, scale, shift, editor.app.loadState);
		int w = turned.getWidth();
		int h = turned.getHeight();
		Vector scaled = new Vector();
		for (int f = 0; f < faces.size(); f++) {
			FaceBox face = (FaceBox) faces.elementAt(f);
			FaceBox box = new FaceBox();
			// Face boxes go from full-size pixels to the turned copy: 200 with scale 2560 and
			// shift 9 becomes 200 × 512 / 2560 = 40.
			box.left = (face.left << shift) / scale;
			box.top = (face.top << shift) / scale;
			box.right = (face.right << shift) / scale;
			box.bottom = (face.bottom << shift) / scale;
			box.tag = face.tag;
			scaled.addElement(box);
		}
		Image warped = Image.createImage(w, h);
		warpImage(turned, warped, scaled, warpIndex);
		turned = null;
		JpegEncoder encoder = new JpegEncoder(output, w, h);
		int[] row = new int[w];
		byte[] bgr = new byte[w * 3];
		// The encoder takes one row at a time, in blue, green, red byte order.
		for (int y = 0; y < h; y++) {
			warped.getRGB(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				bgr[x * 3] = (byte) row[x];
				bgr[x * 3 + 1] = (byte) (row[x] >> 8);
				bgr[x * 3 + 2] = (byte) (row[x] >> 16);
			}
			encoder.encodeRows(bgr);
		}
		encoder.finish();
	}
}
