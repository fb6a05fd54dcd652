/*
 * Streams a baseline JPEG with 2x2 subsampled chroma from image rows supplied one at a time as BGR
 * bytes. The constructor writes every header up to the start of scan; each encodeRows call
 * converts a row to YCbCr into a 16-row band buffer, and every sixteenth call pads, downsamples
 * and encodes the band as 16x16 MCUs through a forward DCT, quantization and the HuffmanTables
 * coder, which writes straight to the stream. finish completes a partial band by repeating the
 * last row, flushes the coder and writes the end marker, so it has to run once after the last row.
 */
import java.io.OutputStream;

public final class JpegEncoder  {
	private OutputStream out;

	private byte[] singleByte;

	/**
	 * Blocks per MCU side for each component: Y uses 2x2 blocks, both chroma components one block.
	 */
	private static byte[] componentScale = { 2, 1, 1 };

	private byte[][][] blockBuffer;

	private HuffmanTables tables;

	/**
	 * Buffer row that the next encodeRows call fills, kept in 0..15.
	 */
	private int mcuRow = 0;

	private int paddedWidth;

	/**
	 * Quantized DC of the previous block per component (Y, Cb, Cr), passed to the coder with each
	 * new block and kept across MCUs and calls.
	 */
	private int[] lastDc = new int[3];

	/**
	 * Per-coefficient divisors that remove the DCT's fixed-point gain; forwardDct shows a flat
	 * block ending at 8 times its sample value.
	 */
	private static int[] quantDivisors = {
		524288, 727208, 685015, 616497, 524288, 411930, 283743, 144651,
		727208, 1008667, 950143, 855107, 727208, 571364, 393562, 200636,
		685015, 950143, 895016, 805493, 685015, 538213, 370728, 188995,
		616497, 855107, 805493, 724924, 616497, 484379, 333646, 170091,
		524288, 727208, 685015, 616497, 524288, 411930, 283743, 144651,
		411930, 571364, 538213, 484379, 411930, 323652, 222935, 113651,
		283743, 393562, 370728, 333646, 283743, 222935, 153560, 78284,
		144651, 200636, 188995, 170091, 144651, 113651, 78284, 39909 };

	/**
	 * Stored in row-major order; the DQT segment writes it in zigzag order while quantizeBlock
	 * reads it row-major. Every entry stays below 128, so it fits a signed byte.
	 */
	public static byte[] lumaQuant = {
		16, 11, 10, 16, 24, 40, 51, 61,
		12, 12, 14, 19, 26, 58, 60, 55,
		14, 13, 16, 24, 40, 57, 69, 56,
		14, 17, 22, 29, 51, 87, 80, 62,
		18, 22, 37, 56, 68, 109, 103, 77,
		24, 35, 55, 64, 81, 104, 113, 92,
		49, 64, 78, 87, 103, 121, 120, 101,
		72, 92, 95, 98, 112, 100, 103, 99 };

	public static byte[] chromaQuant = {
		17, 18, 24, 47, 99, 99, 99, 99,
		18, 21, 26, 66, 99, 99, 99, 99,
		24, 26, 56, 99, 99, 99, 99, 99,
		47, 66, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99,
		99, 99, 99, 99, 99, 99, 99, 99 };

	/**
	 * Last row passed to encodeRows, replayed by finish to fill an incomplete band.
	 */
	private byte[] pendingRows;

	/**
	 * Headers reach the stream during construction. Example: width 100 gives paddedWidth 112,
	 * seven 16-pixel MCUs per band.
	 */
	public JpegEncoder(OutputStream o, int width, int height) throws Exception {
		singleByte = new byte[1];
		out = o;
		tables = new HuffmanTables();

		writeHeaders(width, height);
		// round up to a whole number of 16-pixel MCUs
		paddedWidth = ((width % 16 != 0) ? ((width / 16)+1) * 16 : width);
		blockBuffer = new byte[16][paddedWidth][3];
	}

	public void writeHeaders(int width, int height) throws Exception {
    writeBytes(new byte[] { -1, -40 });
		// APP0 (JFIF)
		byte[] segment = new byte[18];
		segment[0] = -1;
		segment[1] = -32;
		segment[2] = 0;
		segment[3] = 16;
		segment[4] = 74;
		segment[5] = 70;
		segment[6] = 73;
		segment[7] = 70;
		segment[8] = 0;
		segment[9] = 1;
		segment[10] = 0;
		segment[11] = 0;
		segment[12] = 0;
		segment[13] = 1;
		segment[14] = 0;
		segment[15] = 1;
		segment[16] = 0;
		segment[17] = 0;
		writeBytes(segment);
    // COM
    byte[] comment = new byte[4];
    comment[0] = -1;
    comment[1] = -2;
    comment[2] = 0;
    comment[3] = 26;
    writeBytes(comment);
    writeBytes("FaceWarp, Example Studio".getBytes());

		// DQT, luminance table in zigzag order
		segment = new byte[69];
		segment[0] = -1;
		segment[1] = -37;
		segment[2] = 0;
		segment[3] = 67;
		segment[4] = 0;
    for(int i = 5; i < segment.length; i++) {
				segment[i] = lumaQuant[HuffmanTables.zigzag[i-5]];
    }
		writeBytes(segment);
		// DQT, chrominance table in zigzag order
		segment = new byte[69];
		segment[0] = -1;
		segment[1] = -37;
		segment[2] = 0;
		segment[3] = 67;
		segment[4] = 1;
    for(int i = 5; i < segment.length; i++) {
				segment[i] = chromaQuant[HuffmanTables.zigzag[i-5]];
    }

		writeBytes(segment);

		// SOF0 with 2x2 subsampled chroma
		segment = new byte[19];
		segment[0] = -1;
		segment[1] = -64;
		segment[2] = 0;
		segment[3] = 17;
		segment[4] = 8;
		segment[5] = (byte)((height >> 8) & 0xFF);
		segment[6] = (byte)((height & 0xFF));
		segment[7] = (byte)((width >> 8) & 0xFF);
		segment[8] = (byte)((width & 0xFF));
		segment[9] = 3;
		segment[10] = 1;
		segment[11] = 34;
		segment[12] = 0;
		segment[13] = 2;
		segment[14] = 17;
		segment[15] = 1;
		segment[16] = 3;
		segment[17] = 17;
		segment[18] = 1;
		writeBytes(segment);

		// DHT headers; length byte switches between DC and AC table sizes
		segment = new byte[4];
		segment[0] = -1;
		segment[1] = -60;
		segment[2] = 0;
		segment[3] = 31;
		writeBytes(segment);

		byte[] single = new byte[1];

		for(int i = 0; i < tables.dcLumaCounts.length; i++) {
			single[0] = (byte)((tables.dcLumaCounts[i]) & 0xFF);
			writeBytes(single);
		}

		for(int i = 0; i < tables.dcLumaSymbols.length; i++) {
			single[0] = (byte)((tables.dcLumaSymbols[i]) & 0xFF);
			writeBytes(single);
		}
		segment[3] = -75;
		writeBytes(segment);

		for(int i = 0; i < tables.acLumaCounts.length; i++) {
			single[0] = (byte)((tables.acLumaCounts[i]) & 0xFF);
			writeBytes(single);
		}

		for(int i = 0; i < tables.acLumaSymbols.length; i++) {
			single[0] = (byte)((tables.acLumaSymbols[i]) & 0xFF);
			writeBytes(single);
		}
		segment[3] = 31;
		writeBytes(segment);

		for(int i = 0; i < tables.dcChromaCounts.length; i++) {
			single[0] = (byte)((tables.dcChromaCounts[i]) & 0xFF);
			writeBytes(single);
		}

		for(int i = 0; i < tables.dcChromaSymbols.length; i++) {
			single[0] = (byte)((tables.dcChromaSymbols[i]) & 0xFF);
			writeBytes(single);
		}
		segment[3] = -75;
		writeBytes(segment);

		for(int i = 0; i < tables.acChromaCounts.length; i++) {
			single[0] = (byte)((tables.acChromaCounts[i]) & 0xFF);
			writeBytes(single);
		}

		for(int i = 0; i < tables.acChromaSymbols.length; i++) {
			single[0] = (byte)((tables.acChromaSymbols[i]) & 0xFF);
			writeBytes(single);
		}

		// SOS
		segment = new byte[14];
		segment[0] = -1;
		segment[1] = -38;
		segment[2] = 0;
		segment[3] = 12;
		segment[4] = 3;
		segment[5] = 1;
		segment[6] = 0;
		segment[7] = 2;
		segment[8] = 17;
		segment[9] = 3;
		segment[10] = 17;
		segment[11] = 0;
		segment[12] = 63;
		segment[13] = 0;
		writeBytes(segment);
	}

	private void writeBytes(byte[] data) throws Exception {
		for(int i = 0; i < data.length; i++) {
			out.write(data[i]);
		}
	}

	/**
	 * Takes one image row of BGR triplets per call; bgr.length/3 must not exceed paddedWidth,
	 * because the row is written into buffer row mcuRow from column 0.
	 */
	public void encodeRows(byte[] bgr) throws Exception {
		pendingRows = bgr;
		byte[] ycc = new byte[3];
		int pixelsLeft = bgr.length / 3;
		int column = 0;
		int pos = 0;
		while(pixelsLeft > 0) {
			byte blue = bgr[pos++];
			byte green = bgr[pos++];
			byte red = bgr[pos++];

			// After the loop ycc still holds the row's last pixel, which the padding step reuses.
			ycc = rgbToYcc(blue, green, red);

			blockBuffer[mcuRow][column][0] = ycc[0];
			blockBuffer[mcuRow][column][1] = ycc[1];
			blockBuffer[mcuRow][column++][2] = ycc[2];
			pixelsLeft--;
		}

		// encode only once 16 rows have been buffered
		if((mcuRow % 16) != 15) {
			mcuRow++;
			return;
		}
		mcuRow = 0;

		// pad the remaining columns with the last converted pixel
		column = bgr.length / 3;
		int row;
		while(column < paddedWidth) {
			row = 0;

			while(row < 16) {
				blockBuffer[row][column][0] = ycc[0];
				blockBuffer[row][column][1] = ycc[1];
				blockBuffer[row++][column][2] = ycc[2];
			}
			column++;
		}

		// 2x2 downsampling of both chroma components
		int component = 1;
		while(component < 3) {
			row = 0;
			while(row < 8) {
				column = 0;
				while(column < paddedWidth / 2) {
					blockBuffer[row][column][component] = averageSample(blockBuffer[row*2][column*2][component],
					blockBuffer[row*2][column*2+1][component],
					blockBuffer[row*2+1][column*2][component],
					blockBuffer[row*2+1][column*2+1][component]);
					column++;
				}
				row++;
			}
			component++;
		}

		int[][] block = new int[8][8];
		int[] coeffs = new int[64];

		// Each MCU emits its four Y blocks left to right, top row first, then one Cb and one Cr
		// block.
		int mcu = 0;
		while(mcu < (paddedWidth / 16)) {
			component = 0;
			while(component < 3) {
				int blockY = 0;
				while(blockY < componentScale[component]) {
					int blockX = 0;
					while(blockX < componentScale[component]) {
						row = 0;
						while(row < 8) {
							column = 0;
							while(column < 8) {
								// For Y, MCU 1 with blockX 1 reads columns 24..31; for chroma, MCU
								// 1 reads columns 8..15 of the downsampled area.
								block[row][column] =  blockBuffer[blockY*8+row][mcu*8*componentScale[component]+blockX*8+column][component];
								column++;
							}
							row++;
						}
						block = forwardDct(block);
						if(component == 0) {
							coeffs = quantizeBlock(block, lumaQuant);
							// The last argument selects luma (0) or chroma (1) coding.
							tables.encodeBlock(out, coeffs, lastDc[component], (byte)0);
						} else {
							coeffs = quantizeBlock(block, chromaQuant);
							tables.encodeBlock(out, coeffs, lastDc[component], (byte)1);
						}

						lastDc[component] = coeffs[0];
						blockX++;
					}
					blockY++;
				}
				component++;
			}
			mcu++;
		}

	}

	/**
	 * Example: after 20 rows mcuRow is 4, so twelve replays fill rows 4..15, and the last one
	 * encodes the band and resets mcuRow to 0; with no partial band nothing is replayed.
	 */
	public void finish() throws Exception {
		// repeat the last rows until the current MCU row is complete
		while(mcuRow != 0) {
			encodeRows(pendingRows);
		}

		// The coder's pending bits go out before the end-of-image marker.
		tables.flush(out);
		byte[] trailer = new byte[] { -1, -39 };
    writeBytes(trailer);
	}

	/**
	 * Uses 16-bit fixed-point weights, with Y shifted down by 128. Example: white (255,255,255)
	 * has Y weights summing to 65536, giving 255-128 = 127, while the Cb and Cr weights sum to 0,
	 * giving 0.
	 */
	private byte[] rgbToYcc(byte b, byte g, byte r) {
		int blue = b & 0xFF;
		int green = g & 0xFF;
		int red = r & 0xFF;

		byte[] ycc = new byte[3];
		ycc[0] = (byte)((((red*19595 + green*38470 + blue*7471) >> 16) - 128));
		ycc[1] = (byte)(((-red*11056 - green*21712 + blue*32768) >> 16));
		ycc[2] = (byte)(((red*32768 - green*27440 - blue*5328) >> 16));

		return ycc;
	}

	private byte averageSample(int a, int b, int c, int d) {
		// Adding 2 before dividing by 4 rounds the average of the 2x2 samples.
		return(byte)((a+b+c+d+2) / 4);
	}

	/**
	 * Runs the same butterfly over rows and then columns in place, scaling by 256 with shifts and
	 * integer constants. Example: a flat block of value v gives 2048v after the row pass and
	 * 4194304v after the column pass, which quantDivisors[0] = 524288 turns into a DC of 8v.
	 */
	private int[][] forwardDct(int[][] input) {
		int i;
		// rows
		for(i = 0; i < 8; i++) {
			int i10 = input[i][0] + input[i][7];
			int i17 = input[i][0] - input[i][7];
			int i11 = input[i][1] + input[i][6];
			int i16 = input[i][1] - input[i][6];
			int i12 = input[i][2] + input[i][5];
			int i15 = input[i][2] - input[i][5];
			int i13 = input[i][3] + input[i][4];
			int i14 = input[i][3] - input[i][4];
			int i20 = i10 + i13;
			int i23 = i10 - i13;
			int i21 = i11 + i12;
			int i22 = i11 - i12;
			input[i][0] = (i20 + i21) << 8;
			input[i][4] = (i20 - i21) << 8;
			int i18 = (i22 + i23) * 181;
			input[i][2] = (i23 << 8) + i18;
			input[i][6] = (i23 << 8) - i18;
			i20 = i14 + i15;
			i21 = i15 + i16;
			i22 = i16 + i17;
			int i19 = (i20 - i22) * 98;
			i18 = 139 * i20 + i19;
			int i24 = 334 * i22 + i19;
			i19 = 181 * i21;
			int i25 = (i17 << 8) + i19;
			int i26 = (i17 << 8) - i19;
			input[i][5] = i26 + i18;
			input[i][3] = i26 - i18;
			input[i][1] = i25 + i24;
			input[i][7] = i25 - i24;
		}
		// columns
		for(i = 0; i < 8; i++) {
			int i10 = input[0][i] + input[7][i];
			int i17 = input[0][i] - input[7][i];
			int i11 = input[1][i] + input[6][i];
			int i16 = input[1][i] - input[6][i];
			int i12 = input[2][i] + input[5][i];
			int i15 = input[2][i] - input[5][i];
			int i13 = input[3][i] + input[4][i];
			int i14 = input[3][i] - input[4][i];
			int i20 = i10 + i13;
			int i23 = i10 - i13;
			int i21 = i11 + i12;
			int i22 = i11 - i12;
			input[0][i] = (i20 + i21) << 8;
			input[4][i] = (i20 - i21) << 8;
			int i18 = (i22 + i23) * 181;
			input[2][i] = (i23 << 8) + i18;
			input[6][i] = (i23 << 8) - i18;
			i20 = i14 + i15;
			i21 = i15 + i16;
			i22 = i16 + i17;
			int i19 = (i20 - i22) * 98;
			i18 = 139 * i20 + i19;
			int i24 = 334 * i22 + i19;
			i19 = 181 * i21;
			int i25 = (i17 << 8) + i19;
			int i26 = (i17 << 8) - i19;
			input[5][i] = i26 + i18;
			input[3][i] = i26 - i18;
			input[1][i] = i25 + i24;
			input[7][i] = i25 - i24;
		}

		// remove the fixed-point scaling with rounding
		int k = 0;
		for(i = 0; i < 8; i++) {
			for(int j = 0; j < 8; j++) {
				// Adding half the divisor rounds positive values to nearest; Java division
				// truncates toward zero.
				input[i][j] = (input[i][j] + (quantDivisors[k]/2)) / (quantDivisors[k++]);
			}
		}

		return input;
	}

	/**
	 * Flattens the block row-major and divides each coefficient by the matching table entry, read
	 * unsigned, with rounding. Example: 100 with divisor 16 gives (100+8)/16 = 6.
	 */
	private int[] quantizeBlock(int[][] input, byte[] table) {
		int[] output = new int[64];

		int k = 0;
		for(int i = 0; i < 8; i++) {
			for(int j = 0; j < 8; j++) {
				output[k] = (input[i][j] + (table[k]&0xFF)/2)/(table[k]&0xFF);
				k++;
			}
		}

		return output;
	}
}
