import javax.microedition.lcdui.Graphics;

public final class IntroAnimation {
	private static int state;

	private static int elapsed;

	private static final int[] bandIds = {
			0x2B002C,
			0x2B002F,
			0x2C0001,
			0x2C0003,
			0x2C0000
	};

	/** Starting position (x, y in 1/256 units) of the moving frame for each animation. */
	private static final int[][] startPositions = {
			{ 255, 128 },
			{ 128, 380 },
			{ 255, 191 },
			{ 0, 191 },
			{ 0, 128 }
	};

	private static Sprite[] bands;

	private static final int[] figureIds = {
			0x2B002B,
			0x2C0002,
			0x2B002D,
			0x2B002E,
			0x2B0030
	};

	/** Intermediate position (x, y in 1/256 units) of the moving frame for each animation. */
	private static final int[][] midPositions = {
			{ 84, 128 },
			{ 128, 180 },
			{ 84, 156 },
			{ 170, 156 },
			{ 170, 128 }
	};

	private static Sprite[] figures;

	private static Sprite band;
	private static Sprite figure;

	/** Final position (x, y in 1/256 units) of the moving frame for each animation. */
	private static final int[][] endPositions = {
			{ 25, 128 },
			{ 127, 128 },
			{ 25, 128 },
			{ 230, 128 },
			{ 230, 128 }
	};

	private static int[] midPos;
	private static int[] initialPos;
	private static int[] finalPos;

	/**
	 * Must be called before play; play indexes these arrays by order, which must be 0 to 4.
	 */
	public static final void load()
	{
		final ResourceCache cache = ResourceCache.getInstance();
		bands = new Sprite[bandIds.length];

		for (int i = 0; i < bandIds.length; i++) {
			bands[i] = cache.acquire(bandIds[i], true);
		}

		figures = new Sprite[figureIds.length];

		for (int i = 0; i < figureIds.length; i++) {
			figures[i] = cache.getResource(figureIds[i]);
		}
	}

	public static final void play(int order)
	{
		band = bands[order];
		figure = figures[order];
		state = 1;
		elapsed = 0;

		initialPos = startPositions[order];
		midPos = midPositions[order];
		finalPos = endPositions[order];
	}

	public static final void stop()
	{
		state = 0;
	}

	/**
	 * State 1 lasts 1200 ticks and then becomes 2. Elapsed is clamped at 1200 so render stops at
	 * the final position.
	 */
	public static final int advance(int ticks)
	{
		if (state == 1) {
			elapsed += ticks;

			band.update(ticks);
			figure.update(ticks);

			if (elapsed >= 1200) {
				elapsed = 1200;
				state = 2;
			}
		}

		return state;
	}

	public static final void render(Graphics g) {
		if (state == 0) {
			return;
		}

		int fromX, fromY, toX, toY, p;

		// The frame moves from the start position to the intermediate one during the first 600
		// ticks, then to the final one during the next 600.
		if (elapsed < 600) {
			fromX = initialPos[0];
			fromY = initialPos[1];
			toX = midPos[0];
			toY = midPos[1];
			p = elapsed;
		} else {
			fromX = midPos[0];
			fromY = midPos[1];
			toX = finalPos[0];
			toY = finalPos[1];
			p = elapsed - 600;
		}

		final int width = Platform.getWidth();
		final int height = Platform.getHeight();
		final int cX = width >> 1;
		final int cY = height >> 1;

		final short h = IntroAnimation.band.data[3];
		// Centres the band of the static frame vertically; Y positions are taken relative to that
		// band's height, while X positions are relative to the screen width.
		final int offset = (height - h) >> 1;

		// Transform coordinates range from 0 to 256
		fromX = (fromX * width) >> 8;
		toX = (toX * width) >> 8;

		fromY = offset + ((fromY * h) >> 8);
		toY = offset + ((toY * h) >> 8);

		g.setColor(0x10101);
		g.fillRect(0, 0, width, height);

		// Draw the static frame.
		IntroAnimation.band.draw(g, cX, cY);

		// Draw the dynamic frame.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		// Clips the moving frame to the static frame's band, then restores the caller's clip.
		g.setClip(0, offset, width, h);
		figure.draw(g, fromX + (((toX - fromX) * p) / 600), fromY + (((toY - fromY) * p) / 600));
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static int getState() {
		return state;
	}
}
