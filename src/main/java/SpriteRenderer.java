import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {
	private IntMap cache;

	/** Recycled image used for the transformations. */
	private RotatingImage r;

	/** Number of tinted images created. */
	private static int createdCount;

	public final void clearCache() {
		cache = null;
	}

	/**
	 * Brightness 128 draws the sprite unchanged. Other values are rounded down to a multiple of 4
	 * and cached per sprite, brightness and variant, so each combination is tinted only once.
	 */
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

			Object image = null;

			final int hFlip = sp.frameIndex;
			final Object buffer = null;
			final short drawX = sp.data[0];
			final short drawY = sp.data[1];
			final short width = sp.data[2];
			final short height = sp.data[3];

			final int transform = 0;
			brightness = brightness & ~3;

			// The sprite id, variant and brightness are XORed together, so ids that overlap the
			// bits used by brightness or variant can collide.
			int key = (sprite ^ (brightness << 24) ^ (hFlip << 8));

			r = (RotatingImage) cache.get(key);

			if (r == null) {
				r = new RotatingImage();
				r.resize(width, height, 0, 0, true);
				sp.draw(r.graphics, drawX, drawY);
				r.applyTint(0xFF000000 | (brightness << 16) | (brightness << 8) | brightness);

				cache.put(key, r);
				createdCount++;
			}

			r.draw(g, null, transform, x - drawX, y - drawY);
		}
	}
}
