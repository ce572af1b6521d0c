/*
 * Shows a splash screen: a sky-to-white gradient on the top half, a green gradient on the bottom
 * half, and a stack of animated sprites drawn over both at the screen centre, where the halves
 * meet.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
	private static final int[] barIds = {
			0x260017,
			0x270010,
			0x260016,
			0x26001c
	};

	private static Sprite[] bars;

	/**
	 * Must run before updateBars or render, since both read bars.
	 */
	public static final void initBars()
	{
		bars = new Sprite[barIds.length];

		for (int i = 0; i < barIds.length; i++)
		{
			bars[i] = new Sprite(ImageCache.decodeFrame(barIds[i], true), true);
		}
	}

	public static final void updateBars(int delta)
	{
		for (int i = 0; i < bars.length; i++)
		{
			bars[i].update(delta);
		}
	}

	public static final void render(Graphics graphics)
	{
		final int displayWidth = Platform.getWidth();
		final int displayHeight = Platform.getHeight();

		int x = displayWidth >> 1;
		int y = displayHeight >> 1;

		ListMenu.fillGradient(graphics, 0, 0, displayWidth, y, 0x44E3FF, 0xFFFFFF, 5);
		ListMenu.fillGradient(graphics, 0, y, displayWidth, y, 0x87ED73, 0x52993E, 5);

		for (int i = 0; i < bars.length; i++)
		{
			bars[i].draw(graphics, x, y);
		}
	}
}
