/*
 * Tests face detection, warping, JPEG encoding and editor layout by calling the app directly,
 * without using keys. The faces helper loads a photo, clears the editor's rotation and runs
 * prepareSource. It returns the editor's own regions vector, so each call replaces what the
 * previous one found. The warp test applies every warp index to the same input and compares pixel
 * blocks inside and outside the face box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageProcessTest extends PhoneTest {
	@BeforeClass
	public static void start() throws Exception {
		startPhone(false);
	}

	private static Vector<?> faces(String photo) throws Throwable {
		app.loadImage(photo(photo));
		// Resets the rotation so each photo is analysed unturned, whatever an earlier test left
		// behind.
		app.editor.rotation = 0;
		app.editor.prepareSource();
		return app.editor.regions;
	}

	/**
	 * Copies a w by h block that starts at (x, y) as ARGB ints, using w as the scan length.
	 */
	private static int[] pixels(Image image, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, x, y, w, h);
		return px;
	}

	@Test
	public void aPortraitGivesOneBoxAroundItsFaceAndACupNone() throws Throwable {
		assertEquals(0, faces("noface.jpg").size());
		assertEquals(1, faces("face.jpg").size());
		FaceBox face = (FaceBox) app.editor.regions.elementAt(0);
		// eyes at (192, 94) and (232, 97), mouth at (210, 135), chin at 160; the face is 85 pixels wide
		assertTrue(face.left < 185 && face.right > 240 && face.top < 85 && face.bottom > 160);
		// The size limits stop a box that simply covers most of the photo from passing.
		assertTrue(face.right - face.left < 120 && face.bottom - face.top < 150);
	}

	@Test
	public void eachWarpChangesTheFaceInItsOwnWayAndNotTheCorners() throws Throwable {
		Vector<?> faces = faces("face.jpg");
		Image input = app.sourceImage;
		Image output = Image.createImage(480, 480);
		FaceBox face = (FaceBox) faces.elementAt(0);
		int[][] warped = new int[app.editor.engine.warpCount][];
		for (int i = 0; i < warped.length; i++) {
			app.editor.engine.warpImage(input, output, faces, i);
			warped[i] = pixels(output, face.left, face.top, face.right - face.left, face.bottom - face.top);
			// Each warp must change the face block, and it must differ from every warp before it.
			assertFalse(java.util.Arrays.equals(pixels(input, face.left, face.top, face.right - face.left, face.bottom - face.top), warped[i]));
			for (int j = 0; j < i; j++) {
				assertFalse(java.util.Arrays.equals(warped[j], warped[i]));
			}
			// The top 40 rows and rows 300 to 479 lie outside the face, and every warp leaves them
			// as they were.
			assertArrayEquals(pixels(input, 0, 0, 480, 40), pixels(output, 0, 0, 480, 40));
			assertArrayEquals(pixels(input, 0, 300, 480, 180), pixels(output, 0, 300, 480, 180));
		}
		// Index warpCount means no warp, so the output matches the input pixel for pixel. An empty
		// region list gives the same result.
		app.editor.engine.warpImage(input, output, faces, app.editor.engine.warpCount);
		assertArrayEquals(pixels(input, 0, 0, 480, 480), pixels(output, 0, 0, 480, 480));
		app.editor.engine.warpImage(input, output, new Vector<Object>(), 0);
		assertArrayEquals(pixels(input, 0, 0, 480, 480), pixels(output, 0, 0, 480, 480));
	}

	@Test
	public void encodedWarpIsTurnedAndScaledLikeTheScaler() throws Throwable {
		faces("noface.jpg");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		app.editor.engine.encodeWarped(app.sourceImage, 1, 1024, 9, out, app.editor.regions, 0);
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(160, jpeg.getWidth());
		assertEquals(240, jpeg.getHeight());
		// turned left: the photo's top right corner is at the top left
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(photo("noface.jpg")));
		int expected = photo.getRGB(470, 10);
		int actual = jpeg.getRGB(5, 5);
		// Compares blue, green and red one 8-bit channel at a time. Each channel may be off by up
		// to 40, which allows for JPEG loss and scaling.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals((expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 40);
		}
	}

	@Test
	public void theEditorIsLaidOutWithoutAFont() throws Throwable {
		faces("face.jpg");
		Font font = app.font;
		// The font is set to null so the layout has to work without it. The finally block puts the
		// font back so later tests still have it.
		app.font = null;
		try {
			app.editor.sizeChanged(app.canvas.getWidth(), app.canvas.getHeight());
		} finally {
			app.font = font;
		}
	}
}
