/*
 * Paints a full-screen calibration pattern: a central disc in one chosen colour, surrounded by a
 * field whose channel levels come from three fixed 256-bin histograms. normalizeCurves first
 * scales the histograms to the screen's pixel count and stores them in shared static arrays.
 * drawCalibrationPattern then paints the canvas black and runs drawChannelCircle once per channel,
 * with all three passes using the same disc. Each pass lays its levels out in raster order and
 * leaves the disc's pixels empty. It removes those pixels from the counts at and around the disc's
 * level, so the field and the disc together roughly match the scaled counts. Two helpers decode
 * big-endian longs and doubles from a byte array.
 */
package com.elmera.jpegviewer.calibration;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;

/**
 * All state is static, so one set of scaled histograms is shared by every drawing call.
 */
public class CalibrationRenderer {
	// Per-channel value histograms (256 bins each) used to fill the screen
	private static final int[] redCurve = new int[] {
			323140, 1019, 591, 1421, 2444, 3859, 5227, 6764, 8031, 8927,
			9629, 10092, 10382, 10619, 10623, 10536, 11114, 12374, 13539, 13413,
			12825, 11776, 10460, 9837, 9568, 9431, 9111, 9150, 9174, 9048,
			8785, 8720, 8523, 8238, 7807, 7702, 7644, 7109, 7141, 6724,
			6610, 6312, 6275, 6219, 6367, 6601, 6803, 6825, 6695, 6482,
			6358, 6288, 6252, 6202, 6081, 6065, 6322, 6374, 6274, 6339,
			6383, 6197, 6380, 6469, 6524, 6600, 6690, 6819, 6865, 6955,
			7253, 7282, 7321, 7670, 7752, 7986, 8357, 8712, 8921, 9381,
			9374, 9978, 10384, 11112, 11216, 11414, 11627, 10921, 10398, 10151,
			9586, 9113, 9116, 8982, 8946, 8939, 9145, 9209, 9146, 9182,
			9203, 9544, 9424, 9552, 9296, 9388, 9694, 9694, 9500, 9510,
			9379, 9350, 9600, 9234, 9476, 9516, 9480, 9932, 9888, 9993,
			10023, 10019, 10157, 10459, 10414, 10874, 10989, 11125, 10731, 10141,
			9650, 9307, 9040, 9014, 8738, 8679, 9000, 9025, 9105, 8895,
			8901, 9376, 9635, 9969, 10440, 10566, 11413, 13113, 15709, 18850,
			20531, 19821, 19270, 19030, 18041, 16329, 14214, 11426, 9411, 8278,
			7820, 7713, 7247, 7259, 7327, 7619, 8330, 9151, 9425, 8931,
			7642, 6240, 5357, 5086, 4982, 4950, 5071, 5155, 5151, 5285,
			5189, 5216, 5222, 5141, 5029, 4887, 4816, 4728, 4685, 4650,
			4619, 4473, 4360, 4142, 3974, 3952, 4011, 3995, 4013, 3957,
			4130, 4031, 4098, 4224, 4366, 4453, 4045, 3764, 3445, 3163,
			2889, 2729, 2439, 2119, 1939, 1779, 1593, 1475, 1334, 1068,
			802, 657, 543, 320, 165, 93, 39, 13, 3, 2,
			1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };
	private final static int[] greenCurve = new int[] {
			321528, 1629, 106, 139, 392, 1038, 1927, 2828, 3525, 4770,
			6211, 7516, 8674, 8881, 8852, 8964, 9889, 10646, 10971, 10792,
			10785, 11386, 12637, 11858, 9603, 7912, 7103, 7084, 6996, 7119,
			6971, 6937, 6824, 6811, 6715, 6620, 6656, 6546, 6912, 6896,
			6970, 6703, 6826, 6916, 7116, 7345, 7175, 7221, 6841, 6533,
			6312, 5921, 5790, 5498, 5310, 5153, 5019, 4703, 4576, 4611,
			4547, 4753, 4784, 4999, 5346, 5427, 5650, 5827, 6087, 6394,
			6451, 6480, 6470, 6580, 6715, 6778, 6652, 6610, 6252, 6387,
			6639, 6716, 6660, 6847, 6851, 7135, 7142, 7220, 7271, 7897,
			8317, 8788, 9099, 9485, 9494, 9347, 9053, 8570, 7870, 7802,
			7745, 8009, 8025, 7831, 7702, 7769, 7744, 7625, 7934, 7912,
			8327, 8659, 8892, 8676, 8713, 8882, 8599, 8575, 8466, 8453,
			8563, 8577, 9145, 9194, 9345, 9381, 9524, 9723, 10192, 9984,
			9980, 10365, 10328, 10424, 10384, 10130, 9565, 9062, 8684, 8723,
			8817, 8842, 8903, 8786, 9066, 9399, 9852, 10057, 10058, 10215,
			10226, 10607, 10833, 11427, 12712, 14819, 17476, 19900, 22230, 21882,
			21088, 19037, 17080, 14541, 10635, 8205, 7258, 7276, 7616, 7654,
			7587, 7833, 8595, 9324, 9911, 9556, 8573, 7097, 6286, 6003,
			6045, 6159, 6109, 6071, 6182, 6252, 6235, 6131, 6112, 6062,
			5832, 5892, 5907, 5754, 5439, 5526, 5488, 5321, 5422, 5302,
			5326, 5350, 5111, 5168, 4990, 4893, 4801, 4741, 4500, 4491,
			4443, 4392, 4297, 4109, 4117, 4074, 4058, 4101, 4032, 3805,
			3819, 3792, 3682, 3576, 3501, 3378, 3299, 3185, 3136, 3194,
			3077, 3200, 3099, 3012, 2988, 2797, 2804, 2683, 2387, 2100,
			1854, 1772, 1614, 1505, 1278, 951, 613, 366, 151, 63,
			24, 5, 1, 1, 0, 0 };
	
			private static final int[] blueCurve = new int[] { 322272, 353, 604, 295, 626, 1118, 1418, 2372, 3066, 3822,
			4911, 6208, 7350, 8370, 8672, 9013, 9685, 9894, 10327, 10183, 9918, 10110, 9835, 9994, 9168, 8037,
			7237, 6590, 6366, 6161, 5932, 6022, 6017, 5948, 6326, 6299, 6236, 6439, 6656, 6835, 6872, 6809,
			6693, 6704, 6582, 6525, 6334, 6216, 6249, 6352, 6645, 7034, 7166, 7346, 7322, 7195, 6743, 6487,
			5966, 5735, 5674, 5612, 5699, 5696, 6144, 6278, 6664, 7098, 7721, 8016, 8178, 8355, 7842, 7502,
			7307, 6852, 6548, 6296, 6247, 6277, 6468, 6262, 6463, 6430, 6568, 6672, 6574, 6903, 7183, 7695,
			7930, 8156, 8419, 8697, 9078, 9446, 9633, 9286, 8927, 8623, 8012, 7578, 7661, 7639, 7536, 7743,
			7595, 7928, 7780, 8244, 8624, 8821, 9226, 9358, 9326, 9031, 9022, 8871, 8993, 9004, 9094, 9302,
			9409, 9395, 9732, 9603, 9672, 9843, 9613, 9741, 9682, 9691, 9874, 9982, 10386, 10469, 10914, 10757,
			10878, 10467, 9889, 9508, 9005, 9149, 9023, 9474, 9754, 9856, 9908, 9860, 9928, 10160, 10508, 10680,
			11801, 13915, 16616, 19922, 22077, 22853, 21845, 19296, 16586, 13281, 9561, 6952, 6238, 6049, 5912,
			5780, 5930, 6155, 6418, 6966, 7526, 7937, 8654, 8789, 7719, 6120, 5173, 4645, 4492, 4421, 4363,
			4262, 4270, 4033, 4183, 4074, 4084, 4077, 3982, 3982, 3844, 3831, 3804, 3870, 3687, 3757, 3732,
			3744, 3776, 3623, 3505, 3610, 3587, 3588, 3643, 3560, 3681, 3779, 3626, 3826, 3643, 3839, 3651,
			3683, 3647, 3621, 3563, 3591, 3606, 3627, 3593, 3562, 3642, 3607, 3419, 3405, 3403, 3281, 3346,
			3270, 3146, 3077, 3087, 3042, 3049, 2965, 3025, 2953, 2921, 2981, 2861, 2887, 2871, 2898, 2906,
			2973, 3066, 3411, 3872, 5225, 6138, 13958
	};
	

	/**
	 * normalizeCurves fills these and drawCalibrationPattern reads them. They stay all zero until
	 * normalizeCurves has run with the display size, so call it before drawing.
	 */
	private static final int[] redScaled = new int[256];
	private static final int[] greenScaled = new int[256];
	private static final int[] blueScaled = new int[256];
	
	/**
	 * Builds a long from eight bytes starting at pos, with buff[pos] as the most significant byte.
	 * Masking each byte with 0xFFL stops negative bytes from sign-extending into the upper bits.
	 * For example, seven zero bytes then 0x02 give 2, and 0x01 then seven zero bytes give 1 << 56.
	 * pos + 7 must be inside buff, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static long readBigEndianLong(byte[] buff, int pos) {
		return ((buff[pos + 7] & 0xFFL)) |
 	           ((buff[pos + 6] & 0xFFL) << 8) |
 	           ((buff[pos + 5] & 0xFFL) << 16) |
 	           ((buff[pos + 4] & 0xFFL) << 24) |
 	           ((buff[pos + 3] & 0xFFL) << 32) |
 	           ((buff[pos + 2] & 0xFFL) << 40) |
 	           ((buff[pos + 1] & 0xFFL) << 48) |
 	           ((buff[pos] & 0xFFL) << 56);
	}
	
	// Scales all histograms so that the red one sums up to the given pixel count
	static void normalizeCurves(int width, int height) {
			int total = 0;
			for(int i=255 ; i>=0 ; i--) total+=redCurve[i];
			// The cast to double keeps the division fractional. For example, a red total of
			// 2,000,000 with a 1000 x 1000 screen gives a scale of 0.5.
			double scale = (double)(width * height) / total; 
			for(int i=255 ; i>=0 ; i--) {
				// Each bin is truncated, so the scaled red sum can fall short of width *
				// height by less than 256.
				redScaled[i] = (int)(scale * redCurve[i]);
				// Green and blue are scaled by the red total, so their sums match the pixel count
				// only as closely as their raw sums match red's.
				greenScaled[i] = (int)(scale * greenCurve[i]);
				blueScaled[i] = (int)(scale * blueCurve[i]);
			}
	}
	
	// Fills the canvas row by row with the histogram's values, leaving a circle around (cx, cy) free
	private static void drawChannelCircle(Canvas canvas, int width, int ch, int[] data, int cx, int cy, int radius, int value) {
		// ch sets the shift for the channel (2 red, 1 green, 0 blue, as drawCalibrationPattern
		// passes them), (cx, cy) is the disc centre, and value is the level the disc will show in
		// this channel.
		final int radiusSquared = radius * radius;
		// For each of the 2 * radius rows, starting at cy - radius, left holds the x where the gap
		// starts and right holds the x where drawing resumes.
		final int[] left = new int[radius * 2];
		final int[] right = new int[radius * 2];
		int circlePixels = 0;
		// Each step fills one row above the centre (i) and its mirror row below (j); dy + 0.5 is
		// the distance from the centre to that row's middle. With radius 110, the top row has dy
		// 109, and sqrt(12100 - 11990.25) is about 10.48, which rounds to dx 10, so the gap runs
		// from cx - 10 to cx + 10. circlePixels adds 2 * dx for each of the two rows, which equals
		// the pixels the fill loop skips.
		for (int i = 0, j = left.length-1, dy = radius - 1; i < radius; i++,j--,dy--) {
			int dx;
			dx = (int) (Math.sqrt(radiusSquared - (dy+0.5) * (dy+0.5)) + 0.5);
			left[i] = left[j] = cx - dx;
			right[i] = right[j] = cx + dx;
			circlePixels += dx * 2 * 2;
		}
		// Working on a copy leaves the shared scaled array unchanged for later draws.
		final int[] counts = new int[data.length];
		for (int i = counts.length-1; i >= 0; i--) {
			counts[i] = data[i];
		}
		// Remove the pixels covered by the circle, taking them from the nearest values if needed
		if (counts[value] < circlePixels) {
			int shortfall = circlePixels - counts[value];
			counts[value] = 0;
			for (int dist = 0; shortfall > 0; dist++) {
				if (value + dist < counts.length) {
					if (counts[value + dist] < shortfall) {
						shortfall -= counts[value + dist];
						counts[value + dist] = 0;
					} else {
						counts[value + dist] -= shortfall;
						break;
					}
				}
				if (value - dist >= 0) {
					if (counts[value - dist] < shortfall) {
						shortfall -= counts[value - dist];
						counts[value - dist] = 0;
					} else {
						counts[value - dist] -= shortfall;
						break;
					}
				}
			}
		} else {
			counts[value] -= circlePixels;
		}
		Paint paint = new Paint();
		// ADD lets the three channel passes build up on the same pixels over the black background,
		// so each pixel ends with one red, one green and one blue level.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		int px = 0, py = 0;
		// Levels are drawn in ascending order, so within a pass the field goes from darkest at the
		// top to brightest at the bottom in raster order.
		for (int i = 0; i <= 255; i++) {
			paint.setColor(0xFF000000 + (i << (ch * 8)));
			int count = counts[i];
			while (count > 0) {
				// In the disc's rows, a run that starts before the gap is cut off at left. On
				// reaching left, px jumps to right, which skips exactly the gap's width. If the
				// run is used up at that point, px stays at right, so the next level continues
				// after the gap.
				if (py >= cy - radius && py < cy + radius && px < cx) {
					int px2;
					if (count + px <= left[py - cy + radius]) {
						px2 = count + px; count = 0;
					} else {
						px2 = left[py - cy + radius]; count -= px2 - px;
					}
					canvas.drawRect(px, py, px2, py + 1, paint);
					if (px2 >= left[py - cy + radius]) {
						px = right[py - cy + radius];
						if (count == 0) break;
					} else {
						px = px2;
						continue;
					}
				}
				// Outside the gap, a run fills at most to the right edge and wraps to the start of
				// the next row when it reaches the edge.
				int px2;
				if (count + px <= width) {
					px2 = count + px;
					count = 0;
				} else {
					px2 = width;
					count = count - (width - px);
				}
				canvas.drawRect(px, py, px2, py + 1, paint);
				if (px2 == width) {
					px = 0;
					py++;
				} else {
					px = px2;
				}
			}
		}
	}

	/**
	 * The canvas is cleared to black, then each channel pass adds its field around the same
	 * centre. Last, the disc is painted in the chosen colour with the default blend mode, filling
	 * the gap the passes left.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static void drawCalibrationPattern(Canvas canvas, Point displaySize, int sizeX, int sizeY, int rValue, int gValue, int bValue) {
		// (cx, cy) is the top-left of the circle's bounding box. For example, sizeX 400 and sizeY
		// 40 give a radius of 110.
		int cx = (displaySize.x - sizeX) / 2;
		int cy = (int)(displaySize.y * (1.0/3)) - sizeY / 2;
		int radius = (sizeX + sizeY) / 4;
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(0,0,displaySize.x,displaySize.y,paint);
		drawChannelCircle(canvas, displaySize.x, 2, redScaled, radius + cx, radius + cy, radius, rValue);
		drawChannelCircle(canvas, displaySize.x, 1, greenScaled, radius + cx, radius + cy, radius, gValue);
		drawChannelCircle(canvas, displaySize.x, 0, blueScaled, radius + cx, radius + cy, radius, bValue);
		// Shifts bind less tightly than addition, so this builds 0xFF000000 | r << 16 | g << 8 |
		// b. For example, r 128, g 64 and b 32 give the opaque colour 0xFF804020.
		paint.setColor(((0xFF00 + rValue << 8) + gValue << 8) + bValue);
		canvas.drawCircle(cx + radius, cy + radius, radius, paint);
	}

	/**
	 * Reads the eight big-endian bytes at pos as the bits of an IEEE 754 double, with the same
	 * bounds rule as readBigEndianLong.
	 */
	public static double readBigEndianDouble(byte[] buff, int pos) {
		return Double.longBitsToDouble(readBigEndianLong(buff, pos));
	}
}
