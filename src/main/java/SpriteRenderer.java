/*
 * Draws a sprite at a given brightness. Brightness 128 draws the sprite directly. Any other value
 * paints the current frame into a RotatingImage, applies a grey tint built from that brightness,
 * and caches the result under a key made from sprite, brightness and frame, so later draws of the
 * same combination only blit.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {
	private IntMap cache;

	/** Tinted image of the current cache key. */
	private RotatingImage tinted;

	/** Number of tinted images created. */
	private static int createdCount;

	public final void clearCache() {
		cache = null;
	}

	final void drawCached(Graphics g, int x, int y, int sprite, int brightness)
	{
		final Sprite sp = ResourceCache.getInstance().getResource(sprite);

		if (brightness == 128) {
			sp.draw(g, x, y);
		}
		else {
			if (cache == null) {
				cache = new IntMap(573);
			}

			final int frame = sp.frameIndex;
			final short drawX = sp.data[0];
			final short drawY = sp.data[1];
			final short width = sp.data[2];
			final short height = sp.data[3];

			// Clearing the low two bits lets four neighbouring levels share one cached image. The
			// grey tint then shifts each channel by twice (brightness - 128), so 64 darkens by
			// 128.
			brightness = brightness & ~3;

			int key = (sprite ^ (brightness << 24) ^ (frame << 8));

			tinted = (RotatingImage) cache.get(key);

			if (tinted == null) {
				tinted = new RotatingImage();
				tinted.resize(width, height, 0, 0, true);
				sp.draw(tinted.graphics, drawX, drawY);
				tinted.applyTint(0xFF000000 | (brightness << 16) | (brightness << 8) | brightness);

				cache.put(key, tinted);
				createdCount++;
			}

			tinted.draw(g, null, 0, x - drawX, y - drawY);
		}
	}
}
