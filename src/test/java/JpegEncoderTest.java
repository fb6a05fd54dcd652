/*
 * Encodes a 45 by 41 picture row by row with JpegEncoder and decodes it with ImageIO. Neither side
 * is a multiple of 8, so the edge blocks are only partly filled. The top 32 rows are four flat
 * colour quarters, and the test checks one point in each, allowing up to 12 per channel.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JpegEncoderTest {
	/**
	 * The colours are ordered top left, top right, bottom left, bottom right.
	 */
	private static final int[] COLOURS = { 0xD02020, 0x20C040, 0x3030E0, 0xF0F0F0 };

	@Test
	public void rowsOfAnySizeGiveAJpegThatDecodesToThePicture() throws Exception {
		// flat colour quarters above, noise below (long codes, zero runs and stuffed 0xFF bytes)
		int w = 45, h = 41;
		// A fixed seed gives the same noise on every run.
		Random random = new Random(7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegEncoder encoder = new JpegEncoder(out, w, h);
		for (int y = 0; y < h; y++) {
			byte[] row = new byte[w * 3];
			for (int x = 0; x < w; x++) {
				// For example, y 20 and x 30 give (20 / 16) * 2 + 1 = 3, which is 0xF0F0F0.
				int rgb = y < 32 ? COLOURS[(y / 16) * 2 + (x < 24 ? 0 : 1)] : random.nextInt();
				// Each pixel is stored as three bytes: the low byte of rgb (blue) first, then
				// green, then red.
				row[x * 3] = (byte) rgb;
				row[x * 3 + 1] = (byte) (rgb >> 8);
				row[x * 3 + 2] = (byte) (rgb >> 16);
			}
			encoder.encodeRows(row);
		}
		encoder.finish();
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(w, jpeg.getWidth());
		assertEquals(h, jpeg.getHeight());
		for (int i = 0; i < 4; i++) {
			// The points (8, 6), (36, 6), (8, 22) and (36, 22) sit away from the edges at x 24 and
			// y 16, and point i is checked against COLOURS[i].
			int actual = jpeg.getRGB(i % 2 == 0 ? 8 : 36, i < 2 ? 6 : 22);
			for (int shift = 0; shift < 24; shift += 8) {
				assertEquals((COLOURS[i] >> shift) & 0xFF, (actual >> shift) & 0xFF, 12);
			}
		}
	}
}
