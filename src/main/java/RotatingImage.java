/*
 * Keeps an off-screen image and an ARGB copy of it, then recolours, mirrors, rotates and scales
 * that copy and blits it with drawRGB. A caller sizes it with resize, paints through graphics,
 * then calls applyTint, which reads the painted pixels into buffers[0] and makes the key colour
 * transparent. setRotation fills buffers[2] from buffers[0], and draw resamples whichever of the
 * two applies into buffers[1] when scaled. The dirty flag is set by resize, applyTint and
 * setRotation and cleared by draw, and decides whether buffers[1] is rebuilt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatingImage {
	/** Graphics context of the image buffer, used for drawing into it. */
	Graphics graphics;

	/** Image buffer maintained by this instance. */
	private Image image;

	/** Image whose pixels are read by the tint operation. */
	Image source;

	/* Pixel buffers: [0] image pixels, [1] scaled pixels, [2] rotated pixels. */
	private int[][] buffers = new int[4][];

	private int anchorX;
	private int anchorY;
	private int width;
	private int height;

	int angle;
	private int rotatedWidth;
	private int rotatedHeight;
	private int[] cornerX;
	private int[] cornerY;

	/**
	 * Scale factors where 1024 is 1.0, so 512 draws at half size; draw applies them with a right
	 * shift by 10.
	 */
	int scaleX = 1024;
	int scaleY = 1024;
	private int prevScaleX = 1024;
	private int prevScaleY = 1024;

	int tint;
	private boolean dirty;

	/**
	 * Only grows the image, and only on an axis the request exceeds, to 120% of it: resize(100,
	 * 50) on an empty instance makes a 120x60 image, and a later resize(110, 40) reuses it. A new
	 * image has no old pixels, so clear is forced on.
	 */
	public final boolean resize(int width, int height, int anchorX, int anchorY, boolean clear) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.width = width;
		this.height = height;

		int imageWidth = 0;
		int imageHeight = 0;

		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}

		final boolean resizeW = width > imageWidth;
		final boolean resizeH = height > imageHeight;

		final boolean resized = resizeW | resizeH;

		if (resized) {
			if (resizeW) {
				imageWidth = width * 120 / 100;
			}
			if (resizeH) {
				imageHeight = height * 120 / 100;
			}

			image = Image.createImage(imageWidth, imageHeight);
			graphics = image.getGraphics();

			buffers[0] = new int[imageWidth * imageHeight];

			clear = true;
		}

		if (clear) {
			// Only the width x height region is filled with the key colour, so whatever is left
			// unpainted there becomes transparent in applyTint.
			graphics.setColor(0xFFFF00FF);
			graphics.fillRect(0, 0, this.width, this.height);

			dirty = true;
		}

		source = image;

		return resized;
	}

	/**
	 * Reads width x height pixels from source into buffers[0], so resize must have run first.
	 * Key-colour pixels become fully transparent only when source is this image's own buffer.
	 */
	public final void applyTint(int tint) {
		final int alpha = tint & 0xFF000000;
		this.tint = tint;

		// buffers[0] may hold more than width x height ints, but getRGB packs rows with scan
		// length width, so every later loop indexes it as a tight width x height array.
		final int[] data = buffers[0];
		final boolean isOwnImage = (source == image);

		// The tint is written only to buffers[0], never back to the image, so repeated calls do
		// not compound: each starts again from the painted pixels.
		source.getRGB(data, 0, width, 0, 0, width, height);

		// A neutral gray tint leaves the colours unchanged.
		if (tint == 0xFF808080) {
			if (isOwnImage) {
				for (int i = width * height; --i >= 0;) {
					if (data[i] == 0xFFFF00FF) {
						data[i] = 0;
					}
				}
			}
		} else {
			// Turns each tint channel into a signed offset of twice its distance from 0x80: 0x80
			// adds nothing, 0x40 subtracts 0x80, and 0x00 subtracts 0x100, forcing the channel to
			// black. 0xFF would give +0xFE, so it is raised to +0xFF, which lets a black pixel
			// reach full white.
			int r = (tint & 0xFF_0000) - 0x0080_0000 << 1;
			if (r == 0xFE_0000) {
				r = 0xFF_0000;
			}

			int g = (tint & 0x0000FF00) - 0x00008000 << 1;
			if (g == 0xFE00) {
				g = 0xFF00;
			}

			int b = (tint & 0x000000FF) - 0x00000080 << 1;
			if (b == 0xFE) {
				b = 0xFF;
			}

			if (isOwnImage) {
				for (int i = width * height, pixel; --i >= 0;) {
					if ((pixel = data[i]) == 0xFFFF00FF) {
						data[i] = 0;
						continue;
					}
					int red = (pixel & 0xFF_0000) + r;
					if (red > 0xFF_0000) {
						red = 0xFF_0000;
					}
					else if (red < 0x0) {
						red = 0x0;
					}
					int green = (pixel & 0x00FF00) + g;
					if (green > 0x00FF00) {
						green = 0x00FF00;
					}
					else if (green < 0x0000) {
						green = 0x0000;
					}
					int blue = (pixel & 0x0000FF) + b;
					if (blue > 0x0000FF) {
						blue = 0x0000FF;
					}
					else if (blue < 0x00) {
						blue = 0x00;
					}

					data[i] = alpha | red | green | blue;
				}
			} else {
				// For an outside image the pixel's own alpha is scaled by the tint alpha over 256;
				// 255 is raised to 256 so an opaque tint leaves alpha exactly as it was.
				int a = alpha >>> 24;
				if (a == 255) {
					a++;
				}
				final int factor = (a << 16);

				for (int i = width * height, pixel; --i >= 0;) {
					int red = ((pixel = data[i]) & 0xFF_0000) + r;
					if (red > 0xFF_0000) {
						red = 0xFF_0000;
					}
					else if (red < 0x0) {
						red = 0x0;
					}
					int green = (pixel & 0x00FF00) + g;
					if (green > 0x00FF00) {
						green = 0x00FF00;
					}
					else if (green < 0x0000) {
						green = 0x0000;
					}
					int blue = (pixel & 0x0000FF) + b;
					if (blue > 0x0000FF) {
						blue = 0x0000FF;
					}
					else if (blue < 0x00) {
						blue = 0x00;
					}

					// Multiplying by a << 16 leaves alpha * a / 256 in the top byte, which the
					// mask keeps: pixel alpha 255 with tint alpha 128 gives 127.
					data[i] = ((pixel >>> 24) * factor & 0xFF000000) | red | green | blue;
				}
			}
		}

		dirty = true;

		source = image;
	}

	/**
	 * An angle of 0 returns early and leaves buffers[2] untouched; draw then uses buffers[0]
	 * directly, and a scaled draw resamples it.
	 */
	public final void setRotation(int angle) {
		this.angle = angle;

		if (this.angle == 0) {
			dirty = true;
			return;
		}

		// The rotated box always fits in a square whose side is the longer side times the square
		// root of two, which 362/256 approximates; the 2 extra pixels absorb rounding. A 100x60
		// region gives 143 squared, 20449, and a new array of 24538 ints.
		int bufferSize = width > height ? width : height;

		// Multiplying by this factor is the same as dividing by the cosine (45 degrees)
		bufferSize = bufferSize * 362 >> 8;
		bufferSize += 2;

		bufferSize *= bufferSize;

		boolean clear = false;

		if (buffers[2] == null || bufferSize > buffers[2].length) {
			buffers[2] = new int[bufferSize * 120 / 100];
			GameMidlet.instance.resetTiming();
		}

		if (cornerY == null) {
			cornerX = new int[4];
			cornerY = new int[4];
		}

		final int[] src = buffers[0];
		final int[] dst = buffers[2];

		final int sin = ImageCache.sin(this.angle);
		final int cos = ImageCache.cos(this.angle);

		int x0, x1, y0, y1;

		{
			// Corners use doubled half extents (±width, ±height). Because the shifts in this
			// method treat sin and cos as fractions of 32768, shifting the rotated values right by
			// 16 yields pixels from the centre.
			x0 = -width;
			x1 = x0 + (width << 1);

			y0 = -height;
			y1 = y0 + (height << 1);

			cornerX[0] = x0 * cos - y0 * sin;
			cornerY[0] = x0 * sin + y0 * cos;

			cornerX[1] = x1 * cos - y0 * sin;
			cornerY[1] = x1 * sin + y0 * cos;

			cornerX[2] = x1 * cos - y1 * sin;
			cornerY[2] = x1 * sin + y1 * cos;

			cornerX[3] = x0 * cos - y1 * sin;
			cornerY[3] = x0 * sin + y1 * cos;
		}
		{

			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;

			for (int i = 4; --i >= 0;) {
				if (cornerX[i] > maxX) {
					maxX = cornerX[i];
				}
				if (cornerX[i] < minX) {
					minX = cornerX[i];
				}
				if (cornerY[i] > maxY) {
					maxY = cornerY[i];
				}
				if (cornerY[i] < minY) {
					minY = cornerY[i];
				}
			}

			x0 = minX >> 16;
			y0 = minY >> 16;
			x1 = (maxX >> 16) + 1;
			y1 = (maxY >> 16) + 1;

			rotatedWidth = x1 - x0;
			rotatedHeight = y1 - y0;
		}

		{
			// Walk the destination and sample the source with the inverse rotation.
			final int invSin = ImageCache.sin(-this.angle);
			final int invCos = ImageCache.cos(-this.angle);

			// Inverse-rotates the box's top-left corner into source space in 1/32768 pixel units;
			// width << 14 is half the width in those units and moves the origin from the centre to
			// the source's corner.
			int rowX = x0 * invCos - y0 * invSin + (width << 14);
			int rowY = y0 * invCos + x0 * invSin + (height << 14);

			int index = 0;

			for (int y = rotatedHeight; --y >= 0;) {
				int srcX = rowX;
				int srcY = rowY;

				// Moving one destination row down shifts the source point by (-sin, cos) of the
				// inverse angle, and one column right by (cos, sin), so the inner loop needs only
				// additions.
				rowX -= invSin;
				rowY += invCos;

				for (final int end = index + rotatedWidth; index < end;) {
					int pixel = 0;
					int px, py;
					// Nearest-neighbour sampling; points outside the source leave 0, a transparent
					// pixel, in the box corners. The sign tests come first because a negative
					// value stays negative after the shift and would pass the width check.
					if (srcX >= 0 && srcY >= 0 && (px = srcX >> 15) < width && (py = srcY >> 15) < height) {
						pixel = src[px + py * width];
					}

					dst[index++] = pixel;

					srcX += invCos;
					srcY += invSin;
				}
			}
		}
		dirty = true;
	}

	/**
	 * Draws the image at the specified position.
	 * 
	 * @param graphics
	 *            the graphics context where the image will be drawn.
	 * @param image
	 *            not used.
	 * @param transform
	 *            not used.
	 * @param x
	 *            the desired X position of the image.
	 * @param y
	 *            the desired Y position of the image.
	 */
	public final void draw(Graphics graphics, Image image, int transform, int x, int y) {
		int targetWidth = width;
		int targetHeight = height;
		int targetAnchorX = anchorX;
		int targetAnchorY = anchorY;

		int[] data = buffers[0];

		if (angle != 0) {
			final int cos = ImageCache.cos(angle);
			final int sin = ImageCache.sin(angle);

			// The anchor's offset from the centre, doubled to keep half pixels, is rotated like a
			// corner; adding half the box in 1/65536 units and shifting by 16 places it inside the
			// rotated box, so a centred anchor maps to rotatedWidth / 2.
			int anchorDeltaX = (anchorX << 1) - width;
			int anchorDeltaY = (anchorY << 1) - height;

			targetWidth = rotatedWidth;
			targetHeight = rotatedHeight;

			targetAnchorX = anchorDeltaX * cos - anchorDeltaY * sin + (targetWidth << 15) >> 16;
			targetAnchorY = anchorDeltaY * cos + anchorDeltaX * sin + (targetHeight << 15) >> 16;

			// buffers[2] is refilled only by setRotation, so after applyTint or flip a nonzero
			// angle needs setRotation again for the change to show.
			data = buffers[2];
		}

		if (scaleX != 1024 || scaleY != 1024) {
			int scaledWidth = (targetWidth * scaleX) >> 10;
			if (scaledWidth <= 0) {
				return;
			}
			int scaledHeight = (targetHeight * scaleY) >> 10;
			if (scaledHeight <= 0) {
				return;
			}

			int prevWidth, prevHeight;

			// Mark the buffer dirty if the previous scale gave different dimensions
			prevWidth = (targetWidth * prevScaleX) >> 10;
			prevHeight = (targetHeight * prevScaleY) >> 10;
			dirty |= (prevWidth != scaledWidth) | (prevHeight != scaledHeight);

			prevScaleX = scaleX;
			prevScaleY = scaleY;

			int bufferSize = scaledWidth * scaledHeight;

			boolean resized = buffers[1] == null || bufferSize > buffers[1].length;

			if (resized) {
				buffers[1] = new int[bufferSize * 120 / 100];
				GameMidlet.instance.resetTiming();
				dirty = true;
			}

			int[] scaledData = buffers[1];

			// Update the image only if it's dirty.
			if (dirty) {

				// Source steps per destination pixel in 1/1024 units: width 40 at scaleX 512 gives
				// 20 pixels and a step of 2048, every second source pixel.
				int stepX = (targetWidth << 10) / scaledWidth;
				int stepY = (targetHeight << 10) / scaledHeight;

				for (int y2 = scaledHeight, x2, index = 0, srcRow = 0, srcIndex; --y2 >= 0;) {
					srcIndex = (srcRow >> 10) * targetWidth << 10;

					for (x2 = scaledWidth; --x2 >= 0;)
					{
						scaledData[index++] = data[srcIndex >> 10];
						srcIndex += stepX;
						// Copies eight more pixels while more than eight remain and counts them
						// off x2, so each row still gets exactly scaledWidth pixels: width 10 runs
						// one pass of 1 + 8 and one of 1.
						if (x2 > 8)
						{
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							scaledData[index++] = data[srcIndex >> 10];
							srcIndex += stepX;
							x2 -= 8;
						}
					}

					srcRow += stepY;
				}
			}

			data = scaledData;
			targetWidth = scaledWidth;
			targetHeight = scaledHeight;
		}

		// The anchor is scaled with the image, so the anchor point lands on (x, y) at any scale.
		y -= (targetAnchorY * scaleY) >> 10;
		x -= (targetAnchorX * scaleX) >> 10;

		// The region is cut to the clip first: the host's drawRGB (MicroEmulator 2.0.4) throws for
		// pixels outside the target image instead of clipping them.
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + targetWidth, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + targetHeight, graphics.getClipY() + graphics.getClipHeight());
		if (left < right && top < bottom) {
			graphics.drawRGB(data, (top - y) * targetWidth + left - x, targetWidth, left, top, right - left, bottom - top, true);
		}

		dirty = false;
	}

	/**
	 * Works in place on buffers[0] over the width x height region: with both low bits set it
	 * reverses all pixels (a half turn), with only the lowest bit it mirrors each row, and with
	 * any other nonzero value it mirrors each column.
	 */
	public final void flip(int transform) {
		if (transform == 0) {
			return;
		}

		int w = width;
		int h = height;

		int[] pixels = buffers[0];

		if ((transform & 3) == 3) {
			// flip both: reverse the pixel order
			for (int i = 0, k = w * h, temp; --k > i; i++) {
				temp = pixels[k];
				pixels[k] = pixels[i];
				pixels[i] = temp;
			}
		} else if ((transform & 1) != 0)// mirror each row
		{
			int half = w >> 1;

			for (int i = h, index = 0; --i >= 0;) {
				int subIndex = index + w - 1;

				for (int j = half, temp; --j >= 0; index++, subIndex--) {
					temp = pixels[index];
					pixels[index] = pixels[subIndex];
					pixels[subIndex] = temp;
				}

				// After swapping half the row, index skips the rest of it: with w = 5, 2 swaps
				// plus 3 land on the next row start.
				index += w - half;
			}
		} else {
			// mirror each column
			int lastRow = (h - 1) * w;
			// Only the top h / 2 rows are swapped with their mirrors below; the middle row of an
			// odd height stays put.
			int half = (h >> 1) * w;

			for (int index = w; --index >= 0;) {
				for (int i = index, j = index + half, subIndex = lastRow + index, temp; i < j; i += w, subIndex -= w) {
					temp = pixels[i];
					pixels[i] = pixels[subIndex];
					pixels[subIndex] = temp;
				}
			}
		}
	}
}
