/*
 * Lays out and draws a scrollable menu on a MIDP Graphics context, either as a list of focusable
 * rows (LIST) or as one block of wrapped text lines scrolled by pixels (SCROLL), and turns key
 * events into menu or soft-key events. The caller fills items through init, setItem,
 * setItemWithOptions and setTitle, then calls setDrawPosition, which runs layout; after that
 * update is called every frame and paint draws the menu. layout fills itemLayout, itemLinesText
 * and the row metrics that scrollToItem, paintAt and handleKey read, and a real layout drops the
 * raw title and item strings so that later layouts reuse the cached lines. handleKey stores one
 * pending event in the shared eventResult array, which update returns once before clearing the
 * flag. The arrow sprites, the default fonts and activeFont are static and shared by every
 * instance, and wrapLines reads activeFont and sets it back to null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable list menu with an optional title, a scrolling "marquee"
// for the focused entry's text and option entries (comboboxes)
public final class ListMenu 
{	
	// menu modes
	public static final int LIST = 0;
	/**
	 * In SCROLL mode the content is moved in pixels while the up or down key is held, instead of
	 * moving a focus from row to row.
	 */
	public static final int SCROLL = 1;
	// -------------------------------------
	
	// menu styles
	public static final int STYLE_PLAIN = 1;
	public static final int STYLE_FULLSCR = 2;
	public static final int STYLE_SHADED_TITLE = 3;
	public static final int STYLE_LEFTRIGHT = 4;
	public static final int STYLE_LEFTRIGHT_SHADED_TITLE = 5;
	// -------------------------------------
	
	// menu alignment
	public static final int CENTER = 1;
	public static final int V_CENTER = 2;
	// -------------------------------------
	
	// item types
	static final int ITEM = 0;
	static final int STOPWATCH = 3;
	static final int CHECKBOX = 4;
	static final int OPTION = 5;
	static final int CONFIRMATION = 7;
	static final int GAUGE = 8;
	// -------------------------------------
	
	// pseudo item index used to draw the title
	private static final int ITEM_VOID = -2;

	/**
	 * Extra space above and below the viewport, applied by layout in SCROLL mode only.
	 */
	private static final int
		PADDING_TOP = 5, PADDING_BOTTOM = 5;
	
	/**
	 * Time, in the units of update's delta, that continuous scrolling takes to move one text line
	 * (itemFontHeight + lineSpacing).
	 */
	private static final int SCROLL_LINE_DELAY = 300;
	
	/**
	 * Time, in delta units, per one-pixel step of a text marquee; updateMarquee may take several
	 * steps in one call when delta is large.
	 */
	private static final int SCROLL_MARQUEE_DELAY = 40;

	/**
	 * scrollState values: REG is set when a key is pressed, START by update once it has moved, END
	 * by a key release that came before any update step; with END the next update still moves once
	 * and then stops.
	 */
	private static final int STATE_SCROLL_REG = 0;
	private static final int STATE_SCROLL_START = 1;
	private static final int STATE_SCROLL_END = 2;
	
	// scroll arrows and the gaps reserved for them
	static Sprite upArrow, downArrow;
	/**
	 * Static sizes of the free bands above and below the viewport; layout uses them only in its
	 * second pass, when the arrows are shown.
	 */
	static int topGap, bottomGap;

	/**
	 * Marquee limits: the offset runs from -25 to the text overflow plus 25, while paintItemText
	 * only shifts by values between 0 and the overflow, so the text pauses at each end.
	 */
	private static final int SCROLL_OFFSET_START = -25, SCROLL_OFFSET_END = 25;
	
	// event types
	private static final int SOFTKEY_EVENT = 0;
	/**
	 * Stored in eventResult[0]; MENU_EVENT carries an item action code in eventResult[1],
	 * SOFTKEY_EVENT carries a key code.
	 */
	private static final int MENU_EVENT = 1;
	
	// soft key slots
	private static final int SOFTKEY_ENTER = 0;
	private static final int SOFTKEY_EXIT = 1;
	// -------------------------------------------
	
	// key event types
	private static final int KEY_PRESSED = 0;
	private static final int KEY_RELEASED = 1;
	private static final int KEY_REPEATED = 3;
	// -------------------------------------------
	
	private static final int DIR_LEFT = 0;
	private static final int DIR_RIGHT = 1;
	/**
	 * scrollDirection uses DIR_LEFT as "not scrolling", DIR_RIGHT as moving down and DIR_UP as
	 * moving up; the marquees use DIR_RIGHT to grow their offset and DIR_LEFT to shrink it.
	 */
	private static final int DIR_UP = 2;
	
	// scroll direction
	private int scrollDirection, scrollOffset, scrollAccum, scrollState;
	/**
	 * Bottom of the last item (its Y plus its height), measured in the same units as scrollOffset
	 * and viewportHeight.
	 */
	int contentHeight; // total height of all items
	/**
	 * Centres of the arrow areas relative to the draw position; layout sets them only in its
	 * second pass.
	 */
	private int arrowX, upArrowY, downArrowY;
	
	// ------------------------------------------
	
	// extra spacing between text lines
	int lineSpacing;

	/**
	 * Fonts that init passes to setFonts; they have to be assigned before init, because setFonts
	 * keeps the previous font for each null argument.
	 */
	static Font2 defaultTitleFont, defaultItemFont, defaultSubFont;
	private Font2 titleFont;
	private int titleFontHeight;
	private Font2 itemFont;
	int itemFontHeight;
	// font of [LIST] items and option labels
	private Font2 subFont;
	private int subFontHeight;
	
	/**
	 * The font wrapLines measures with; each caller sets it right before the call and wrapLines
	 * resets it to null.
	 */
	private static Font2 activeFont;
	
	int style;
		
	// drawing options (see setStyle)
	private boolean drawTop, drawBorder, autoScroll;
	boolean sideTitle;
	/**
	 * Gradient pairs for the side title (subColorA/B) and the body (topColorA/B); STYLE_FULLSCR
	 * and STYLE_LEFTRIGHT leave the earlier values in place.
	 */
	private int subColorA, subColorB, highlightColor, topColorA, topColorB;
		
	boolean compact; // small padding, framed menu

	/**
	 * Scratch state for updateMarquee: update copies the title or item marquee state into these
	 * fields, runs updateMarquee and copies the results back.
	 */
	private int padX, padY, marqueeOffset, marqueeDir, marqueeTimer;
	
	// --------------------------------------------
	
	private int displayWidth, displayHeight, displayOffset;
	
	// the menu
	int mode;
	
	// draw position
	private int drawX, drawY;
	
	// menu dimensions
	int width, height;
	
	int itemCount;
	
	/**
	 * Set by handleKey when it records an event; while it stays true handleKey ignores further
	 * keys, until update returns the event.
	 */
	private boolean eventPending; // key pressed by player flag
	private final int[] eventResult = new int[2]; // event type / item action code or key code
	/**
	 * -1 in a slot means that soft key is not used; resetKeyState and handleKey compare key codes
	 * against these values.
	 */
	final int[] softKeyCodes = new int[2]; // soft key codes (enter, exit)
	// --------------------------------------------
	
	// Menu title
	boolean hasTitle;
	/**
	 * titleOffset is the title marquee offset in pixels, kept between update calls.
	 */
	private int titleAlign, titleOffset;
	private int titleDir, titleTimer;
	
	// title string to (optionally) draw
	private String title;
	private String[] titleLines;
	
	// menu image
	private Image titleIcon;
	// animated title icon
	Sprite titleIndicator;
	
	// title layout
	private int titleCenterX, titleHeight;
	/**
	 * Both widths include 10 pixels of spacing; titleIconWidth is 0 when there is neither a title
	 * icon nor a title indicator.
	 */
	int titleLabelWidth, titleIconWidth;
	// --------------------------------------------
	
	// content area
	private int contentPadX, contentTop;
	/**
	 * contentWidth is the menu width less padX on both sides; viewportHeight is the visible height
	 * for items, after the arrow gaps and SCROLL padding have been taken off.
	 */
	int contentWidth, viewportHeight;
	
	private int alignFlags; // alignment
	
	/**
	 * -1 marks an empty slot; isSelectable rejects it, and setItem clears a used slot before
	 * filling it again.
	 */
	private int itemTypes[];
	/*
	 * each item has 4 layout fields:
	 * 0. X
	 * 1. Y
	 * 2. WIDTH
	 * 3. HEIGHT
	 */
	int[] itemLayout;
	
	// number of text lines next to the item icon ([SCROLL])
	private int itemLines[];
	
	// the combined required width of an item's text
	private int itemTextWidth[];
	
	// the width of a corresponding item menu icon
	private int itemIconWidth[];
	
	// actual item icons
	private Image[][] itemImages;
	/**
	 * Animated item icons, set directly on this array; the sequence selects the state: 0 normal, 1
	 * focused, 2 disabled, 3 an option or checkbox showing its first choice.
	 */
	Sprite[] itemIcons;
	
	private String itemText[]; // item Strings
	/**
	 * Lines produced by layout: one line in LIST mode, wrapped lines in SCROLL mode.
	 */
	private String itemLinesText[][]; // contains a String[] of line parts
	
	// item selection related
	int focusIndex;
	
	// state of each item (1 = cannot be chosen)
	private int[] itemDisabled;
	// the action code reported when an item is chosen
	private int[] itemActionCodes;
	
	// the maximum number of rows on the screen
	private int pageItems;
	
	/**
	 * Also the step of the positions scrollToItem uses, so LIST rows have to share this height for
	 * the row maths to hold.
	 */
	int rowHeight; // item height ([LIST]) or text line height ([SCROLL])
	
	// marquee of the focused item's text
	private int itemScrollOffset, itemScrollDir, itemScrollTimer;
	
	// options only
	// ---------------------------------------
	// - list of available options
	private String[][] itemOptions;
	
	// icons for each available option
	private Image[][] itemOptionImages;
	Sprite[] itemOptionIcons;
	
	/**
	 * Per item width of the option icon area and of the widest option label (with 10 pixels of
	 * spacing), allocated by layout only when some LIST item is a checkbox or an option.
	 */
	private int[] itemLabelWidth, itemIconAreaWidth;
	
	// Current selection for comboboxes
	int[] itemSelectedIndex;
	
	// number of options for each entry
	int[] itemOptionCount;
	// --------------------------------------------
		
	// default constructor
	public ListMenu() 
	{
		// default values
		lineSpacing = 5;
	}
	
	// for LIST and SCROLL menu modes
	public final void init( int mode, int itemCount, int alignFlags )
	{
		// Resets every piece of item state for a new set of itemCount empty slots; call it before
		// setItem and before setStyle, since it sets the style back to STYLE_FULLSCR.
		this.mode = mode;
		// -1 means no focus yet; layout then starts the search for a focusable item at 0.
		focusIndex = -1;
		scrollOffset = 0;
		scrollDirection = DIR_LEFT;
		this.alignFlags = alignFlags;
		scrollAccum = 0;
		titleAlign = alignFlags;
		
		itemTypes = new int[itemCount];
		for( int i = 0; i < itemCount; ++i )
			itemTypes[i] = -1;

		itemText = new String[itemCount];
		itemLinesText = new String[itemCount][];
		itemActionCodes = new int[itemCount];
		itemDisabled = new int[itemCount];
		itemImages = new Image[itemCount][];
		itemIcons = new Sprite[itemCount];
		
		this.itemCount = itemCount;
		
		titleDir = DIR_RIGHT;
		hasTitle = false;
		itemScrollDir = DIR_RIGHT;
			
		// Both soft keys start unused until the caller fills softKeyCodes.
		softKeyCodes[SOFTKEY_ENTER] = -1;
		softKeyCodes[SOFTKEY_EXIT] = -1;
		// ---------------------------------------
		// UI drawing style setup
		setFonts( defaultTitleFont, defaultItemFont, defaultSubFont );
		
		setStyle( STYLE_FULLSCR );
		
		// The display size caps the viewport and sets the width of a side title.
		displayWidth = Platform.getWidth();
		displayHeight = Platform.getHeight();
		displayOffset = Platform.getSoftKeyHeight();
	}
	
	/**
	 * Each style sets the title placement, colour scheme, frame and autoScroll; an unknown style
	 * changes none of these but still updates the padding and the stored style value.
	 */
	public final void setStyle(int style)
	{
		switch( style )
		{
		case STYLE_PLAIN:
			drawTop = true;
			topColorA = 0xffffff;
			topColorB = 0xffffff;
			sideTitle = false;
			drawBorder = false;
			highlightColor = 0x90c0d6;
			compact = false;
			autoScroll = true;
			break;
		
		case STYLE_FULLSCR:
			drawTop = false;
			sideTitle = true;
			highlightColor = 0xfefefe;
			compact = false;
			autoScroll = true;
			break;
		
		// shaded title label
		case STYLE_SHADED_TITLE:
			drawTop = true;
			topColorA = 0xccffcc;
			topColorB = 0x99ff99;
			sideTitle = false;
			drawBorder = true;
			subColorA = 0xccccff;
			subColorB = 0x9999ff;
			highlightColor = 0xffff00;
			compact = false;
			autoScroll = true;
			break;
		case STYLE_LEFTRIGHT:
			drawTop = false;
			sideTitle = true;
			drawBorder = false;
			compact = true;
			autoScroll = false;
			break;
		
		case STYLE_LEFTRIGHT_SHADED_TITLE:
			drawTop = true;
			topColorA = 0xccffcc;
			topColorB = 0x99ff99;
			sideTitle = false;
			drawBorder = true;
			
			highlightColor = 0xffff00;
			compact = true;
			autoScroll = false;
			break;
		}
		
		// ---------------------------------------
		if( compact )
		{
			// A compact menu uses 1-pixel padding; layout also shrinks it by 20 pixels and paintAt
			// shifts it by 10, which leaves a 10-pixel margin for the frame.
			padY = padX = 1;
		}
		else
		{
			padX = 9;
			padY = 11;
		}
		
		this.style = style;
	}
	
	public final void setTitle( String title, Image titleIcon, int align )
	{
		// A title counts if it has text or an icon; this decides whether layout reserves
		// titleHeight at the top.
		hasTitle = title != null || titleIcon != null;
		
		// layout copies the text into titleLines and a real layout then sets this field back to
		// null.
		this.title = title;
		this.titleIcon = titleIcon;
		
		titleAlign = align;
	}
		
	/**
	 * Fills slot itemNum; the icon sprite in itemIcons is set apart from this method, and layout
	 * has to run again before the new item can be drawn.
	 */
	public final void setItem( int itemNum, int itemType, String text, Image[] images, int actionCode )
	{
		if( itemTypes[itemNum] != -1 )
		{
			// Releases the old sprites and moves the focus off the slot before it is reused.
			clearItem( itemNum );
		}
		
		itemTypes[itemNum] = itemType;
				
		// This code goes out in eventResult[1] when the item raises a MENU_EVENT.
		itemActionCodes[itemNum] = actionCode;
		itemImages[itemNum] = images;
		itemText[itemNum] = text;
	}
	
	/**
	 * An option item cycles through its labels and/or images; its selection starts at the first
	 * option.
	 */
	public final void setItemWithOptions( int itemNum, String text, Image[] images, String[] options, Image[] optionImages, int actionCode )
	{
		setItem( itemNum, OPTION, text, images, actionCode );
				
		// Arrays are created lazily with the current itemCount, so they hold every slot even
		// though only option items use them.
		if( itemSelectedIndex == null )
		{
			itemSelectedIndex = new int[itemCount];
			itemOptionCount = new int[itemCount];
		}
		
		itemSelectedIndex[itemNum] = 0;
		itemOptionCount[itemNum] = options != null ? options.length : 0;
		
		if( itemOptions == null )
		{
			itemOptions = new String[itemCount][];
		}
		
		itemOptions[itemNum] = options;
		
		// The option count is the larger of the label and image counts, so either list may be the
		// shorter one. Paint draws from each list only what it holds for the selected option.
		itemOptionCount[itemNum] = Math.max( itemOptionCount[itemNum], optionImages != null ? optionImages.length : 0 );
		
		if( itemOptionImages == null )
		{
			itemOptionImages = new Image[itemCount][];			
		}
		itemOptionImages[itemNum] = optionImages;
				
		if( itemOptionIcons == null )
		{
			// Only the array is created here; the option sprites themselves are assigned directly
			// on it.
			itemOptionIcons = new Sprite[itemCount];
		}
	}
	
	/**
	 * Empties slot index: moves the focus off it, releases its sprites and marks it -1.
	 */
	private void clearItem( int index )
	{
		if( itemTypes[index] != -1 )
		{
			// move the focus away from the removed item
			if( focusIndex == index )
			{
				// The search runs while the slot is still marked used; if it wraps round to an
				// earlier index, the nearest focusable item before the slot is taken instead. For
				// example, with five focusable items and focus on 4, next gives 0, so previous
				// gives 3.
				focusIndex = nextSelectable( index );
				if( focusIndex < index )
				{
					focusIndex = previousSelectable( index );
				}
			}
		}

		if( itemImages != null ) itemImages[index] = null;
		if( itemOptionImages != null ) itemOptionImages[index] = null;
		
		if( itemIcons != null && itemIcons[index] != null )
		{
			itemIcons[index].release();
			itemIcons[index] = null;
		}
		if( itemOptionIcons != null && itemOptionIcons[index] != null )
		{
			itemOptionIcons[index].release();
			itemOptionIcons[index] = null;
		}
		
		itemText[index] = null;
		itemLinesText[index] = null;
		itemTypes[index] = -1;
		if( itemOptions != null ) itemOptions[index] = null;
	}
	
	/**
	 * A null argument keeps the current font; the heights are cached because layout and paint use
	 * them in many places.
	 */
	public final void setFonts( Font2 titleFont, Font2 itemFont, Font2 subFont )
	{
		if( titleFont != null )
		{
			this.titleFont = titleFont;
			titleFontHeight = titleFont.getHeight();
		}
		
		if( itemFont != null )
		{
			this.itemFont = itemFont;
			itemFontHeight = itemFont.getHeight();
		}
		
		if( subFont != null )
		{
			this.subFont = subFont;
			subFontHeight = subFont.getHeight();
		}
	}
	
	// -------------------------------------------		
		
	final void layout( int width, int height, boolean justTesting )
	{
		if( compact )
		{
			// The 20 pixels are the frame margin that paintAt adds back as a 10-pixel shift on
			// each side.
			width -= 20;
			height -= 20;
		}
		
		this.width = width; 
		this.height = height;
		
		contentPadX = padX;
		
		// For example, a 240-pixel menu with padX 9 gives a content width of 222.
		contentWidth = width - ( padX << 1 );

		if( hasTitle )
		{
			int titleWidth = 0, iconHeight = 0;

			if( titleIcon != null )
			{
				titleWidth = titleIcon.getWidth() + 10;
				iconHeight = titleIcon.getHeight();
			}
			if( titleIndicator != null )
			{
				// An animated title indicator overrides the dimensions of a static title icon; 10
				// pixels are added as spacing.
				titleWidth = titleIndicator.data[2] + 10;
				iconHeight = titleIndicator.data[3];
			}

			titleIconWidth = titleWidth;
			
			this.titleHeight = Math.max( titleFontHeight, iconHeight ) + 10;

			// A side title spans the whole display; any other title spans only the menu.
			int maxW = sideTitle ? displayWidth : this.width;

			int titleWidthTest = 0;
			boolean titleExists = false;

			if( title != null )
			{
				// cache the menu title
				titleLines = new String[] { title };
			}

			if( titleLines != null )
			{
				for( int i = 0; i < titleLines.length; ++i )
				{
					String line = titleLines[i];
					titleWidthTest = Math.max( titleWidthTest, titleFont.stringWidth( line ) );
				}

				titleExists = true;
				// titleLines keeps the text, so dropping the string here does not lose it for
				// painting or for later layouts.
				if( !justTesting ) this.title = null;
			}
			
			if( titleExists )
			{
				// The label is capped so that icon and label fit in maxW. For example, maxW 240,
				// icon width 26 and text 300 wide give min(300, 204) + 10 = 214, for a total title
				// width of 240.
				this.titleLabelWidth = Math.min( titleWidthTest, maxW - titleWidth - 10 ) + 10;

				titleWidth += this.titleLabelWidth;
			}
			else
			{
				this.titleLabelWidth = 0;
			}
			
			this.titleCenterX = 0;
			
			if( ( titleAlign & CENTER ) != 0 )
			{
				// Centring splits the leftover width; for example, maxW 240 and a title 180 wide
				// give titleCenterX 30.
				titleCenterX = ( maxW - titleWidth ) >> 1;
			}
		}
		else
		{
			this.titleHeight = 0;
		}
		
		// Below a side title the content gets an extra padY gap; below a top title it starts right
		// after the title band.
		this.contentTop = ( hasTitle ? this.titleHeight + ( sideTitle ? padY : 0 ) : padY );
		
		// content top without the arrow gap
		int baseTop = contentTop;
		
		int defaultVpHeight, arrowVpHeight;

		// The viewport without arrows is the smaller of the space left in the menu and the space
		// left on screen above the soft keys.
		defaultVpHeight = Math.min( ( ( drawY + this.height ) - contentTop - padY ), this.displayHeight - this.displayOffset - contentTop );
		// This height makes room for the arrow gaps (topGap above, bottomGap below). It is used
		// in the second pass, when arrows are shown.
		arrowVpHeight = Math.min( ( ( drawY + this.height ) - padY - bottomGap ), displayHeight - this.displayOffset ) - contentTop - topGap;
		
		int maxW = 0, maxH = 0;

		boolean hasCombo = false;

		// In LIST mode every row shares one icon box, the largest over all item images, item
		// sprites and option images, each plus 10 pixels.
		if( this.mode == LIST ) // variable item height
		{
			for( int i = 0; i < itemCount; ++i )
			{
				Image[] images;

				if( ( images = itemImages[i] ) != null )
				{
					for( int k = 0; k < images.length; ++k )
					{
						if( images[k] != null )
						{
							maxW = Math.max( maxW, images[k].getWidth() + 10 );
							maxH = Math.max( maxH, images[k].getHeight() + 10 );
						}
					}
				}

				Sprite iconSprite;

				if( ( iconSprite = itemIcons[i] ) != null )
				{
					for( int k = 0; k < iconSprite.frames.length; ++k )
					{
						// Each sequence is selected in turn before data[2] and data[3] are read,
						// so the maximum covers every frame; the sprite is left on its last
						// sequence, and paint selects the right one again.
						iconSprite.setSequence( k, -1, true );
						maxW = Math.max( maxW, iconSprite.data[2] + 10 );
						maxH = Math.max( maxH, iconSprite.data[3] + 10 );
					}
				}

				// hasCombo decides below whether the option width arrays are allocated.
				hasCombo |= ( itemTypes[i] == CHECKBOX || itemTypes[i] == OPTION );

				if( itemTypes[i] == OPTION )
				{
					if( ( images = itemOptionImages[i] ) != null )
					{
						for( int k = 0; k < images.length; ++k )
						{
							if( images[k] != null )
							{
								maxH = Math.max( maxH, images[k].getHeight() + 10 );
							}
						}
					}

					if( ( iconSprite = itemOptionIcons[i] ) != null )
					{
						for( int k = 0; k < iconSprite.frames.length; ++k )
						{
							iconSprite.setSequence( k, -1, true );
							maxH = Math.max( maxH, iconSprite.data[3] + 10 );
						}
					}
				}
			}
		}

		// Four ints per item: X, Y, width, height, at index i * 4 + field.
		itemLayout = new int[itemCount << 2];

		itemIconWidth = new int[itemCount];
		itemTextWidth = new int[itemCount];

		if( this.mode == SCROLL )
		{
			itemLines = new int[itemCount];
		}

		// check if any item needs to reserve space for combobox layout
		if( hasCombo )
		{
			itemIconAreaWidth = new int[itemCount];
			itemLabelWidth = new int[itemCount];
		}
		// ----------------- layout pass for determining item sizes
		if( mode == LIST )
		{
			// A row is at least one line of the sub font plus 10 pixels, so a row with only text
			// still has height.
			rowHeight = Math.max( maxH, subFontHeight + 10 );
		}
		else
		{
			// SCROLL content is laid out in whole text lines, so a line is its row.
			rowHeight = itemFontHeight + lineSpacing;
		}

		for( int i = 0; i < itemCount; ++i )
		{
			int itemWidth = 0, itemHeight = 0;

			if( mode == LIST )
			{
				itemWidth = maxW;
				itemHeight = maxH;
			}
			else
			{
				if( itemImages[i] != null )
				{
					// In SCROLL mode only the first image frame is measured, and a sprite replaces
					// the image size.
					itemWidth = itemImages[i][0].getWidth() + 10;
					itemHeight = itemImages[i][0].getHeight();
				}

				if( itemIcons[i] != null )
				{
					itemWidth = itemIcons[i].data[2] + 10;
					itemHeight = itemIcons[i].data[3];
				}
			}

			itemIconWidth[i] = itemWidth;

			int textHeight, textWidth, iconWidth, iconHeight;

			textWidth = iconWidth = 0;
			iconHeight = 0;
			int paintItemWidth = 0;

			// An option item reserves, on its right side, room for the widest option image or
			// sprite frame and the widest label; for example, labels 40 and 55 wide give a label
			// width of 65.
			if( itemTypes[i] == OPTION )
			{
				Image[] images;
				if( ( images = itemOptionImages[i] ) != null )
				{
					for( int k = 0; k < images.length; ++k )
					{
						if( images[k] != null )
						{
							iconWidth = Math.max( iconWidth, images[k].getWidth() + 10 );
						}
					}
				}

				Sprite iconSprite;
				if( ( iconSprite = itemOptionIcons[i] ) != null )
				{
					for( int k = 0; k < iconSprite.frames.length; ++k )
					{
						iconSprite.setSequence( k, -1, true );
						iconWidth = Math.max( iconWidth, iconSprite.data[2] + 10 );
					}
				}

				itemIconAreaWidth[i] = iconWidth;

				int labelWidth = 0;
				if( itemOptions[i] != null )
				{
					for( int k = 0; k < itemOptions[i].length; ++k )
					{
						String t;
						if( ( t = itemOptions[i][k] ) != null )
						{
							labelWidth = Math.max( labelWidth, subFont.stringWidth( t ) );
						}
					}

					labelWidth += 10;
				}

				itemLabelWidth[i] = labelWidth;

				paintItemWidth += ( iconWidth + labelWidth );
			}

			int numLines = 0;
			// the option icon width is not carried over to the text layout
			iconWidth = 0;

			if( this.mode == SCROLL )
			{
				if( itemImages[i] != null )
				{
					iconWidth = itemImages[i][0].getWidth() + 10;
					iconHeight = itemImages[i][0].getHeight();

					// Number of text lines the icon takes up, rounded up; for example, a 32-pixel
					// icon with 17-pixel lines gives (31 / 17) + 1 = 2 lines indented next to it.
					numLines = ( ( iconHeight - 1 ) / ( itemFontHeight + lineSpacing ) ) + 1;
				}

				if( itemIcons[i] != null )
				{
					iconWidth = itemIcons[i].data[2] + 10;
					iconHeight = itemIcons[i].data[3];

					numLines = ( ( iconHeight - 1 ) / ( itemFontHeight + lineSpacing ) ) + 1;
				}

				itemLines[i] = numLines;
			}
			
			if( this.mode == LIST )
			{
				paintItemWidth += itemWidth;
			}

			// split string into lines of at most [remaining_width]px each
			String[] lines = itemLinesText[i];
			String s;

			// itemText is only non-null before the first real layout; afterwards the cached lines
			// are reused as they are.
			if( ( s = itemText[i] ) != null )
			{
				if( this.mode == LIST )
				{
					lines = new String[] { s };
				}
				else
				{
					// Width left for the text after the option area, with 10 pixels of spacing.
					int remainingWidth = contentWidth - 10 - paintItemWidth;

					// wrapLines measures with activeFont, so it has to be set right before the
					// call; in this branch mode is SCROLL, so the item font is chosen.
					activeFont = ( this.mode == LIST ? subFont : itemFont );
					
					// The first numLines lines are shortened by iconWidth, so the text flows
					// beside the icon and then below it at full width.
					lines = wrapLines(s, remainingWidth, iconWidth, numLines, true);
				}
			}

			if( lines != null )
			{
				// loop through the lines, and get the maximum width
				int maxLineWidth = 0;
				
				for( int j = 0; j < lines.length; ++j )
				{
					String subString = lines[ j ];

					int lineWidth = 0;
					
					if( this.mode == LIST )
					{
						lineWidth = subFont.stringWidth( subString );
					}
					else
					{
						lineWidth = itemFont.stringWidth( subString );
					}

					// Lines next to the icon have to fit with the indent added.
					if( j < numLines )
					{
						lineWidth += iconWidth;
					}

					maxLineWidth = Math.max( maxLineWidth, lineWidth );
				}

				// calculate the horizontal space needed for the text area
				textWidth = Math.min( maxLineWidth, contentWidth - paintItemWidth - 10 );
				itemTextWidth[i] = textWidth + 10;
				paintItemWidth += itemTextWidth[i];
				
				// A LIST row holds one sub-font line plus 10 pixels; SCROLL text needs one line
				// height plus spacing for each wrapped line.
				textHeight = ( this.mode == LIST ? ( subFontHeight + 10 ) : ( itemFontHeight * lines.length + lineSpacing * lines.length ) );
				itemHeight = Math.max( itemHeight, textHeight );
				
				if( !justTesting )
				{
					this.itemText[i] = null;
				}
				
				this.itemLinesText[i] = lines;
			}
			else if( itemImages[i] == null && itemIcons[i] == null )
			{
				itemHeight = 0;
			}

			if( this.mode == SCROLL && lines == null )
			{
				paintItemWidth += itemWidth;
			}

			// A real layout stretches options and checkboxes to the full content width; paintItem
			// then puts the option at the right edge, at x + width - (label + icon area).
			if( !justTesting )
			{
				if( this.itemTypes[i] == OPTION || this.itemTypes[i] == CHECKBOX )
					paintItemWidth = contentWidth;
			}

			// Every LIST row with any content is set to the shared rowHeight, which keeps
			// scrollToItem's row maths exact.
			if( mode == LIST && itemHeight > 0 )
				itemHeight = rowHeight;

			// A gauge needs an option sprite: it spans the content width and takes the sprite's
			// height.
			if( this.itemTypes[i] == GAUGE )
			{
				paintItemWidth = contentWidth;
				itemHeight = itemOptionIcons[i].data[3];
			}

			itemLayout[( i << 2 ) + 2] = paintItemWidth;
			itemLayout[( i << 2 ) + 3] = itemHeight;
		}
		// --------------------------------------
		
		for( int i = 0; i < itemCount; ++i )
		{
			// Without CENTER the X offset stays 0, as the array was just allocated.
			if( ( alignFlags & CENTER ) != 0 )
			{
				this.itemLayout[i << 2] = ( this.contentWidth - itemLayout[( i << 2 ) + 2] ) >> 1;
			}
		}
		// The first pass lays out without arrows; a second pass runs when the content overflows or
		// autoScroll asks for arrows, and reserves topGap and bottomGap.
		for( int step = 0; step < 2; ++step )
		{
			boolean requireScrollLayout = false;

			if( step > 0 ) // second pass: reserve space for the scroll arrows
			{
				// Starting again from baseTop keeps the first pass's SCROLL padding from being
				// added twice.
				contentTop = baseTop + topGap;

				viewportHeight = arrowVpHeight;

				// "More" arrow pointing up
				arrowX = this.width >> 1;
				// This works out to baseTop + topGap / 2, the middle of the top gap.
				upArrowY = contentTop - topGap + ( topGap >> 1 );

				// "More" arrow pointing down
				downArrowY = contentTop + viewportHeight + ( bottomGap >> 1 );
			}
			else
			{
				viewportHeight = defaultVpHeight;
			}

			if( mode == SCROLL )
			{
				// adjust the height
				contentTop += PADDING_TOP;
				viewportHeight -= ( PADDING_TOP + PADDING_BOTTOM );

				// A testing layout skips the rounding, so its viewport is not fitted to whole
				// lines.
				if( !justTesting )
				{
					// fit the viewport to whole text lines
					int div = itemFontHeight + lineSpacing;
					// Half of the leftover space goes above; for example, a 200-pixel viewport
					// with 17-pixel lines leaves 13, so the top moves down 6 and the viewport
					// becomes 187 (11 lines).
					contentTop += ( viewportHeight % div ) >> 1;

					viewportHeight = ( viewportHeight / div ) * ( div );
				}	
			}

			// Items are stacked one after another; in SCROLL mode each running total is rounded up
			// to a whole line, so a 20-pixel item followed by another starts the second one at 34
			// when lines are 17 pixels.
			int y = 0;
			for( int i = 0; i < itemCount; ++i )
			{
				itemLayout[( i << 2 ) + 1] = y;

				y += itemLayout[( i << 2 ) + 3];

				// round up to whole lines
				if( mode == SCROLL && y != 0 )
					y = ( ( ( y - 1 ) / ( itemFontHeight + lineSpacing ) ) + 1 ) * ( itemFontHeight + lineSpacing );
			}

			if( itemCount > 0 )
				contentHeight = itemLayout[( itemCount - 1 << 2 ) + 1] + itemLayout[( itemCount - 1 << 2 ) + 3];

			if( step == 0 )
			{
				if( contentHeight > viewportHeight )
				{
					requireScrollLayout = true;
				}
				else
				if( !justTesting && autoScroll )
				{
					// use the arrow layout if at least 3 rows fit
					if( mode == LIST && ( ( arrowVpHeight / rowHeight ) >= 3 ) )
					{
						requireScrollLayout = true;
					}
					else if( mode == SCROLL && ( ( arrowVpHeight / ( itemFontHeight + lineSpacing ) ) >= 3 ) )
					{
						requireScrollLayout = true;
					}
				}
			}
			if( !requireScrollLayout )
				break;
		}

		// A testing layout stops here and leaves focus and scroll unchanged.
		if( justTesting )
			return;
		
		// pageItems is a whole number of rows; scrollToItem uses it to centre the focused row.
		pageItems = viewportHeight / rowHeight;

		if( focusIndex == -1 )
			focusIndex = 0;
		// The pair of searches moves the focus to a focusable item; for example, with all items
		// focusable and focus 0, next gives 1 and previous brings it back to 0.
		focusIndex = nextSelectable( focusIndex );
		if( focusIndex != -1 )
			focusIndex = previousSelectable( focusIndex );
		
		// - required for moving scroll to correct menu position
		scrollOffset = 0;
		if( focusIndex != -1 )
			scrollToItem( focusIndex );
	}

	/**
	 * layout runs before drawX and drawY are stored, so the menu is always laid out again when it
	 * moves.
	 */
	public final void setDrawPosition( int x, int y, int width, int height )
	{
		// force menu reformat
		layout( width, height, false );

		// relocate menu
		drawX = x;
		drawY = y;
	}

	// -------------------------------------------
	public final void reset()
	{
		// refresh the soft keys
		resetKeyState();

		scrollDirection = DIR_LEFT;
		titleTimer = 0;

		// The static arrow sprites have to be assigned before reset, update or paint run.
		upArrow.setSequence( 0, -1, true );
		downArrow.setSequence( 0, -1, true );
	}
	
	// updates scrolling marquee and arrow animations
	public final int[] update(int delta)
	{	
		if( scrollDirection != DIR_LEFT && contentHeight > viewportHeight )
		{
			scrollAccum += delta;
			
			// Time left over is kept between calls, so slow frames still move smoothly; for
			// example, 17-pixel lines and 100 units accumulated give dist 5, which uses 88 units
			// and leaves 12.
			int dist = scrollAccum * ( itemFontHeight + lineSpacing ) / SCROLL_LINE_DELAY;
			
			int time = dist * SCROLL_LINE_DELAY / ( itemFontHeight + lineSpacing );

			scrollAccum -= time;

			if (scrollDirection == DIR_RIGHT)
			{
				scrollOffset += dist;
			}
			else if (scrollDirection == DIR_UP)
			{
				scrollOffset -= dist;
			}
			
			// A key released before the first step (END) stops scrolling after this one step;
			// otherwise START lets the next release stop it straight away.
			if( scrollState == STATE_SCROLL_END ) 
			{
				scrollDirection = DIR_LEFT;	
			}
			else
			{
				scrollState = STATE_SCROLL_START;				
			}

			// The offset stays between 0 and contentHeight - viewportHeight; the guard above makes
			// sure that range is not empty.
			scrollOffset = Math.max(scrollOffset, 0);
			scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
		}
		
		// if title scroll
		if (hasTitle)
		{
			// first, animate title icon
			if (titleIndicator != null)
			{
				titleIndicator.update(delta);
			}

			String titleText = null;
			if (titleLines != null)
			{
				titleText = titleLines [0];
			}

			// update title scroll label
			if( titleText != null )
			{
				marqueeTimer = titleTimer;
				marqueeOffset = titleOffset;
				marqueeDir = titleDir;
				
				// The title marquee scrolls within the label width less its 10-pixel spacing.
				updateMarquee( delta, titleFont.stringWidth( titleText ), titleLabelWidth - 10 );
				titleOffset = marqueeOffset;
				titleDir = marqueeDir;
				
				titleTimer = marqueeTimer;
			}
		}
		
		// if item scroll
		for (int i = 0; i < itemCount; ++i)
		{
			// animate item icon
			if ( itemIcons[i] != null && itemIcons[i] != null )
			{
				itemIcons[i].update(delta);
			}

			// animate option icon
			if ( itemOptionIcons != null && itemOptionIcons[i] != null )
			{
				itemOptionIcons[i].update(delta);
			}
			
			// Only the focused item's first line gets a marquee; it is measured with the sub font,
			// the font LIST rows use.
			if (i == focusIndex)
			{
				if (itemLinesText[i] != null)
				{
					marqueeTimer = itemScrollTimer;
					
					String[] lines;
					if ((lines = itemLinesText[i]) != null)
					{
						marqueeOffset = itemScrollOffset;
						marqueeDir = itemScrollDir;
						
						updateMarquee( delta, subFont.stringWidth( lines[0] ), itemTextWidth[i] - 10 );
						itemScrollOffset = marqueeOffset;
						itemScrollDir = marqueeDir;
					}
					itemScrollTimer = marqueeTimer;
				}
			}
		}
		
		// update scroll arrows animation
		upArrow.update(delta);
		downArrow.update(delta);
		
		// ======== SCROLL MODE ONLY =======
		if (mode == SCROLL)
		{
			// In SCROLL mode each arrow shows sequence 2 while scrolling in its direction and
			// sequence 0 otherwise.
			int state = scrollDirection == DIR_UP ? 2 : 0;
			if ( state != upArrow.getSequence() )
			{
				upArrow.setSequence( state, -1, true );
			}
			state = ( scrollDirection == DIR_RIGHT ? 2 : 0 );
			if ( state != downArrow.getSequence() )
			{
				downArrow.setSequence( state, -1, true );
			}
		}
		else
		{
			// In LIST mode handleKey starts the one-shot sequence 1 on an arrow; once it finishes,
			// the arrow goes back to sequence 0.
			if (upArrow.isFinished()) upArrow.setSequence( 0, -1, true );
			if (downArrow.isFinished()) downArrow.setSequence( 0, -1, true );
		}

		if( eventPending )
		{
			// reset after
			eventPending = false;

			// The same array object is returned each time, so the caller has to read it before the
			// next key fills it again.
			return eventResult;
		}
		
		return null;
	}
		
	public final void paint( Graphics g )
	{
		paintAt( g, drawX, drawY );
	}
	
	/**
	 * Draws the title band, the body background or frame, the items visible at the current scroll
	 * offset and the arrows, and restores the caller's clip at the end.
	 */
	public final void paintAt( Graphics g, int drawX, int drawY )
	{
		if (compact)
		{
			// Matches the 20 pixels that layout takes off a compact menu.
			drawX += 10;
			drawY += 10;
		}
		
		// save the current clip
		int clipX, clipY, clipW, clipH;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		
		int clipX2 = 0, clipY2 = 0, clipW2 = 0, clipH2 = 0;
		
		int boxX = drawX, boxY = drawY, w = width, h = height;
	
		if (hasTitle)
		{
			// A side title band starts at the screen origin and spans the display width; a top
			// title sits at the menu position with the menu width.
			if (sideTitle)
			{
				clipX2 = 0;
				clipY2 = 0;
				clipW2 = displayWidth;
			}
			else
			{
				clipX2 = drawX;
				clipY2 = drawY;
				clipW2 = width;
			}
			clipH2 = titleHeight;
		}

		// if there is dedicated space assigned for the menu title ----
		if (hasTitle && sideTitle)
		{
			if (drawBorder)
			{
				// draw a shaded rectangle behind the title
				g.setClip(clipX2, clipY2, clipW2, clipH2);

				// A side title with a border is shaded in the sub colours, in 2-pixel bands.
				fillGradient(g, clipX2, clipY2, clipW2, clipH2, subColorA, subColorB, 2);
			}

			// The body background starts below a side title band.
			boxY += clipH2;
			h -= clipH2;
		}
		// ---------------------------

		if (drawTop)
		{
			// draw a shaded background
			g.setClip(boxX, boxY, w, h);
			
			fillGradient(g, boxX, boxY, w, h, topColorA, topColorB, 1);
		}
		
		if (compact)
		{
			if (!sideTitle && drawBorder)
			{
				boxY -= clipH2;
				h += clipH2;
			}
			
			NinePatchFrame.drawFrame(g, 0x28001A, boxX, boxY, w, h);
		}
			
		int originY = drawY;
		
		if (hasTitle)
		{
			int titleX = clipX2 + titleCenterX;
			
			g.setClip(titleX, clipY2, clipW2, titleHeight);
			
			// ITEM_VOID makes the icon and text painters use the title icon and titleLines instead
			// of an item.
			paintItemIcon(g, ITEM_VOID, titleX, clipY2, titleIconWidth, clipH2);
			paintItemText(g, ITEM_VOID, titleX + titleIconWidth, clipY2, titleLabelWidth, clipH2);
			
			originY += titleHeight;
		}
		
		g.setClip(drawX, originY, width, height - titleHeight);
		
		// With V_CENTER short content is moved down by half the free space; for example, a
		// viewport of 200 and content of 120 move it down by 40.
		if (( alignFlags & V_CENTER ) != 0 && contentHeight < viewportHeight)
		{
			drawY += ((viewportHeight - contentHeight ) >> 1);
		}

		if (mode == LIST)
		{
			for (int i = 0; i < itemCount; ++i)
			{
				int x = drawX + contentPadX + itemLayout[(i << 2) + 0];
				int y = itemLayout[(i << 2) + 1] - scrollOffset;
				int iw = itemLayout[(i << 2) + 2];
				int ih = itemLayout[(i << 2) + 3];

				// Only LIST rows that lie entirely inside the viewport after scrolling are drawn;
				// a partly visible row is skipped.
				if (y >= 0 && (y + ih) <= viewportHeight)
				{
					y += (drawY + contentTop);
					g.setClip(drawX + contentPadX, drawY + contentTop, contentWidth, viewportHeight);

					paintItem(g, i, x, y, iw, ih, drawX);
				}
			}
		}
		else if (mode == SCROLL)
		{
			for (int i = 0; i < itemCount; ++i)
			{
				int x = contentPadX + itemLayout[(i << 2) + 0];
				int y = contentTop + itemLayout[(i << 2) + 1] - scrollOffset;
				int iw = itemLayout[(i << 2) + 2];
				int ih = itemLayout[(i << 2) + 3];

				// SCROLL items are drawn when any part overlaps the viewport; the clip cuts off
				// the rest.
				if ((y + ih) >= contentTop && y < (contentTop + viewportHeight))
				{
					g.setClip(drawX + contentPadX, drawY + contentTop, contentWidth, viewportHeight);

					paintItem(g, i, drawX + x, drawY + y, iw, ih, drawX);
				}
			}
		}

		// Draw the "more" arrows
		boolean topMore, bottomMore;

		// An arrow is shown while there is more content in its direction or while its one-shot
		// sequence 1 is playing.
		topMore = scrollOffset > 0;
		bottomMore = (scrollOffset + viewportHeight) < contentHeight;
		
		topMore |= upArrow.getSequence() == 1;
		bottomMore |= downArrow.getSequence() == 1;
		
		if (topMore)
		{
			int arrowAreaCenterX = drawX + arrowX;
			int arrowAreaCenterY = drawY + upArrowY;

			int arrowOffsetX = arrowAreaCenterX - (upArrow.data[2] >> 1);
			int arrowOffsetY = arrowAreaCenterY - (upArrow.data[3] >> 1);

			// The arrows lie outside the viewport clip, so the caller's clip is restored before
			// drawing them.
			g.setClip(clipX, clipY, clipW, clipH);
			
			upArrow.draw(g, arrowOffsetX + upArrow.data[0], arrowOffsetY + upArrow.data[1]);
		}

		if (bottomMore)
		{
			int arrowAreaCenterX = drawX + arrowX;
			int arrowAreaCenterY = drawY + downArrowY;

			int arrowOffsetX = arrowAreaCenterX - (downArrow.data[2] >> 1);
			int arrowOffsetY = arrowAreaCenterY - (downArrow.data[3] >> 1);

			g.setClip(clipX, clipY, clipW, clipH);
			
			downArrow.draw(g, arrowOffsetX + downArrow.data[0], arrowOffsetY + downArrow.data[1]);
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Turns one key event into a state change and at most one pending event; keys are ignored
	 * while an earlier event has not yet been collected by update.
	 */
	public final void handleKey( int keyCode, int type )
	{
		int returnCommand = -1;
		
		if( ! eventPending )
		{
			switch( type )
			{
			case KEY_PRESSED:
				// The result is compared with the Canvas number-key constants: 2 is up, 8 down, 4
				// and 6 step an option back and forth, 5 selects.
				int gameAction = Platform.getGameAction( keyCode );
				
				// left/right change the selection of option items
				if( mode == LIST && focusIndex != -1 && ( itemTypes[focusIndex] == CHECKBOX || itemTypes[focusIndex] == OPTION || itemTypes[focusIndex] == GAUGE ) )
				{
					if( itemDisabled[focusIndex] != 1 )
					{
						int index = itemSelectedIndex[focusIndex];
						if( gameAction == Canvas.KEY_NUM4 )
						{
							itemSelectedIndex[focusIndex]--;
						}
						else if( gameAction == Canvas.KEY_NUM6 )
						{
							itemSelectedIndex[focusIndex]++;
						}

						// The modulus wraps the selection; with 3 options, -1 becomes 2 and 3
						// becomes 0. The focused item's option count has to be non-zero here.
						itemSelectedIndex[focusIndex] = ( itemSelectedIndex[focusIndex] + itemOptionCount[focusIndex] ) % itemOptionCount[focusIndex];

						// Only a change of selection raises an event.
						if( itemSelectedIndex[focusIndex] != index )
						{
							returnCommand = MENU_EVENT;
						}
					}
				}

				if( gameAction == Canvas.KEY_NUM5 )
				{
					if( mode == LIST )
					{
						// item is enabled:
						if( focusIndex != -1 )
						{
							if( itemDisabled[focusIndex] != 1 )
							{
								if( itemTypes[focusIndex] == ITEM )
								{
									returnCommand = MENU_EVENT;
								}
								else if( itemTypes[focusIndex] == OPTION || itemTypes[focusIndex] == CHECKBOX )
								{
									// Selecting an option or checkbox moves it on by one and
									// reports it; selecting a plain item only reports it.
									itemSelectedIndex[focusIndex] = ( itemSelectedIndex[focusIndex] + 1 ) % itemOptionCount[focusIndex];
									returnCommand = MENU_EVENT;
								}
							}
						}
					}
					else
					{
						// In SCROLL mode the select key is reported as the enter soft key.
						returnCommand = SOFTKEY_EVENT;
						keyCode = softKeyCodes[SOFTKEY_ENTER];
					}
				}
				else if( gameAction == Canvas.KEY_NUM2 )
				{
					if( mode == LIST )
					{
						// previousSelectable wraps from the first item to the last.
						int newIndex = previousSelectable( focusIndex );
						if( newIndex != -1 )
						{
							scrollToItem( newIndex );

							boolean showUp = scrollOffset > 0;

							if( showUp )
								upArrow.setSequence( 1, 1, true );

							// The newly focused item may be disabled, so the enter soft key is set
							// up again and its marquee timer is reset.
							resetKeyState();
						}
					}
					else if( mode == SCROLL )
					{
						// SCROLL mode only sets a direction; update then moves the text while the
						// key is held.
						scrollDirection = DIR_UP;
						scrollState = STATE_SCROLL_REG;
					}
				}
				else if( gameAction == Canvas.KEY_NUM8 )
				{
					if( mode == LIST )
					{
						int newIndex = nextSelectable( focusIndex );
						if( newIndex != -1 )
						{
							scrollToItem( newIndex );

							if( ( scrollOffset + viewportHeight ) < contentHeight )
								downArrow.setSequence( 1, 1, true );

							resetKeyState();
						}
					}
					else if( mode == SCROLL )
					{
						scrollDirection = DIR_RIGHT;
						scrollState = STATE_SCROLL_REG;
					}
				}
				break;

			case KEY_RELEASED:
				// A release after scrolling has begun stops it at once; an earlier release lets
				// update make one step first.
				if (scrollState == STATE_SCROLL_START)
				{
					scrollDirection = DIR_LEFT;
				}
				else
				{
					scrollState = STATE_SCROLL_END;
				}

				break;
			case KEY_REPEATED:
				if (mode == LIST)
				{
					// Repeated key events carry the soft keys: exit reports a soft-key event,
					// enter on an enabled item reports a menu event and also advances an option or
					// checkbox.
					if( keyCode == softKeyCodes[SOFTKEY_EXIT] )
					{
						returnCommand = SOFTKEY_EVENT;
					}

					// item is enabled:
					if( focusIndex != -1 )
					{
						if( itemDisabled[focusIndex] != 1 )
						{
							if( keyCode == softKeyCodes[SOFTKEY_ENTER] )
							{
								// for combo/options: increment combo selection
								if( itemTypes[focusIndex] == CHECKBOX || itemTypes[focusIndex] == OPTION )
								{
									itemSelectedIndex[focusIndex] = ( itemSelectedIndex[focusIndex] + 1 ) % itemOptionCount[focusIndex];
								}

								returnCommand = MENU_EVENT;
							}
						}
					}
				}
				else
				{
					// In SCROLL mode any repeated key is reported as a soft key with its own code.
					returnCommand = SOFTKEY_EVENT;
				}
				break;
			}
		}
		
		if( returnCommand != -1 )
		{
			// notify the event queue
			eventPending = true;

			eventResult[0] = returnCommand;

			if( returnCommand == MENU_EVENT )
			{
				// send the action code of the item that triggered the command
				eventResult[1] = itemActionCodes[focusIndex];
			}
			else
			{
				eventResult[1] = keyCode;
			}
		}
	}
	
	// -------------------------------------------
	
	public final void scrollToItem( int index )
	{
		// Starting the search one before index lets index itself be chosen when it is focusable;
		// index 0 works because -1 + 1 wraps to 0.
		focusIndex = nextSelectable( index - 1 );
		
		if( focusIndex == -1 )
			return;
		itemScrollTimer = 0;
		itemScrollOffset = 0;
		itemScrollDir = DIR_LEFT;

		// the content is taller than the viewport: scrolling required
		if( contentHeight > viewportHeight )
		{
			// Rows are rowHeight tall: a LIST row, or a text line in SCROLL mode. This needs
			// layout to have set rowHeight and pageItems first.
			int pos = scrollOffset / rowHeight;
			
			int max = contentHeight / rowHeight;
	
			// For example, rowHeight 30, pageItems 5, contentHeight 300 and a row at Y 180 give
			// row 6 and max 10; the limits make pos 4, the clamp keeps it within 0..5, and
			// scrollOffset becomes 120, with rows 4 to 8 visible and row 6 in the middle.
			int row = itemLayout[( focusIndex << 2 ) + 1] / rowHeight;

			pos = Math.max( pos, row - ( pageItems >> 1 ) );
			pos = Math.min( pos, row - ( ( pageItems - 1 ) >> 1 ) );

			pos = Math.max( pos, 0 );
			pos = Math.min( pos, max - pageItems );

			// vertical component
			scrollOffset = pos * rowHeight;
		}
		else
		{
			// cancel y offset
			scrollOffset = 0;
		}
		itemScrollDir = DIR_LEFT;
		itemScrollOffset = 0;
	}
	
	// ===========================================
	
	public static void fillGradient( Graphics g, int x, int y, int width, int height, int colorA, int colorB, int bandHeight )
	{
		// draw a vertical 2-color gradient in bands of [bandHeight] pixels
		if( colorA != colorB )
		{
			int AR = ( colorA >> 16 ) & 0xff, AG = ( ( colorA >> 8 ) & 0xff ), AB = ( colorA & 0xff );
			int RC = ( ( colorB >> 16 ) & 0xff ) - AR, GC = ( ( ( colorB >> 8 ) & 0xff ) ) - AG, BC = ( ( colorB ) & 0xff ) - AB;

			for( int i = 0; i < height; i += bandHeight )
			{
				// This shortens the last band so nothing is drawn below y + height. It also
				// changes the bandHeight parameter for the rest of the loop, which is harmless because
				// this is the last iteration.
				if( i + bandHeight > height ) bandHeight = height - i;

				g.setColor( AR + ( i * RC ) / ( height - 1 ), AG + ( i * GC ) / ( height - 1 ), AB + ( i * BC ) / ( height - 1 ) );
				g.fillRect( x, y + i, width, bandHeight );
			}
		}
		else
		{
			g.setColor( colorA );
			g.fillRect( x, y, width, height );
		}
	}
	
	/**
	 * Wraps text to width pixels in font with no icon indent, setting activeFont as wrapLines
	 * needs.
	 */
	public static String[] wrapText(String text, Font2 font, int width)
	{
		activeFont = font;
		
		return wrapLines(text, width, 0, 0, true);
		
	}
	
	// moves the marquee back and forth over the overflowing part of a text
	private void updateMarquee( int delta, int textWidth, int viewPort )
	{
		int scrollWidth = textWidth - viewPort;
		
		// Text that fits keeps offset 0 and does not scroll.
		if( textWidth - viewPort <= 0 )
		{
			marqueeOffset = 0;
			return;
		}
		
		scrollWidth += SCROLL_OFFSET_END;
		
		marqueeTimer -= delta;
		
		while( marqueeTimer < 0 )
		{
			if( marqueeDir == DIR_RIGHT ) ++marqueeOffset; else --marqueeOffset;
			
			if( marqueeOffset > scrollWidth )
			{
				marqueeOffset = scrollWidth;
				marqueeDir = DIR_LEFT;
			}
			else if( marqueeOffset < SCROLL_OFFSET_START )
			{
				marqueeOffset = SCROLL_OFFSET_START;
				marqueeDir = DIR_RIGHT;
			}
			
			marqueeTimer += SCROLL_MARQUEE_DELAY;
		}
	}
	
	// draws item i
	// - the top left corner will be at coordinates x / y
	private void paintItem(Graphics g, int i, int x, int y, int width, int height, int paintX)
	{
		int textWidth = itemTextWidth[i];
		int iconWidth = itemIconWidth[i];

		if (this.mode == SCROLL && textWidth > 0)
		{
			// SCROLL text starts at x; paintItemText indents only the lines next to the icon.
			iconWidth = 0;
		}

		if (i == focusIndex && this.mode == LIST)
		{
			// draw borders for the selected item
			g.setColor(highlightColor);
			
			// The focus frame spans the whole content width, whatever the item's own width.
			g.drawRect(paintX + contentPadX, y, contentWidth - 1, height);
		}
		
		paintItemIcon(g, i, x, y, itemIconWidth[i], height);
		paintItemText(g, i, x + iconWidth, y, textWidth, height);

		// paint combobox option
		if (this.itemTypes[i] == OPTION)
		{
			Image image;

			int totalOptionWidth = itemLabelWidth[i] + itemIconAreaWidth[i];

			// The option part is right-aligned: the icon area, then a 5-pixel gap, then the label.
			int optionTextX = x + width - (totalOptionWidth);

			int selectedIndex = itemSelectedIndex[i];
			
			// paint the selected option's image
			if (this.itemOptionImages[i] != null && selectedIndex < itemOptionImages[i].length
					&& (image = itemOptionImages[i][selectedIndex]) != null)
			{
				int imageOffsetX = optionTextX + (itemIconAreaWidth[i] >> 1);
				int imageOffsetY = (y + (height >> 1));

				g.drawImage(image, imageOffsetX, imageOffsetY, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (itemOptionIcons[i] != null)
			{
				Sprite iconSprite = itemOptionIcons[i];

				// The option sprite's sequence number is the selected option.
				if (selectedIndex != iconSprite.getSequence())
					iconSprite.setSequence(selectedIndex, -1, true);

				int imageOffsetX = optionTextX + iconSprite.data[0];
				imageOffsetX += (itemIconAreaWidth[i] - iconSprite.data[2]) >> 1;

				int imageOffsetY = y + iconSprite.data[1];
				imageOffsetY += (height - iconSprite.data[3]) >> 1;

				iconSprite.draw(g, imageOffsetX, imageOffsetY);
			}

			String label;

			if (itemOptions[i] != null && selectedIndex < itemOptions[i].length
					&& (label = itemOptions[i][selectedIndex]) != null)
			{
				optionTextX += itemIconAreaWidth[i];

				optionTextX += 5;

				int optionTextY = y + ((height - subFontHeight) >> 1);

				subFont.drawString(g, label, optionTextX, optionTextY, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// paint the gauge frame of the current selection
		if (this.itemTypes[i] == GAUGE)
		{
			int selectedIndex = itemSelectedIndex[i];

			if (itemOptionIcons[i] != null)
			{
				Sprite iconSprite = itemOptionIcons[i];

				if (selectedIndex != iconSprite.getSequence())
					iconSprite.setSequence(selectedIndex, -1, true);

				// The gauge sprite is drawn at the centre of the item, with the selection as its
				// sequence.
				iconSprite.draw(g, x + (width >> 1), y + (height >> 1));
			}
		}
	}
	
	/**
	 * Draws the title icon (for ITEM_VOID) or item i's image and sprite, picking the frame from
	 * focus, disabled and selection state.
	 */
	private void paintItemIcon( Graphics g, int i, int x, int y, int width, int height )
	{
		int frameNum = 0;

		boolean titleItem = i == ITEM_VOID;

		if( titleItem || this.mode == SCROLL )
		{
			frameNum = 0;
		}
		else
		{
			// Frames: 0 normal, 1 focused, 2 disabled, and 3 for an option or checkbox on its
			// first choice, which overrides the rest; the item's image array needs as many frames
			// as it can reach.
			if (itemDisabled[i] == 0)
			{
				frameNum = focusIndex == i ? 1 : 0;
			}
			else
			{
				frameNum = 2;
			}
			
			// for combo/options
			if (itemTypes[i] == OPTION || itemTypes[i] == CHECKBOX)
				if (itemSelectedIndex[i] == 0)
					frameNum = 3;
		}

		// ----- draw item image
		Image image = null;
		
		if (titleItem)
		{
			image = titleIcon;
		}
		else if (itemImages[i] != null)
		{
			image = itemImages[i][frameNum];
		}
		
		if (image != null)
		{
			int imageOffsetX = x + ((width - image.getWidth()) >> 1);

			int imageOffsetY = y;

			// In SCROLL mode the icon sits at the top of the text, and is centred only against the
			// lines beside it when the text goes on below it.
			if (!titleItem && this.mode != LIST)
			{
				if (itemLinesText[i] != null)
				{
					// only if the text continues below the icon
					if (itemLinesText[i].length > itemLines[i])
					{
						// height of the lines next to the icon
						int filledLines = itemLines[i];
						// For example, 2 lines of 12-pixel font with spacing 5 give 2 * 17 - 5 =
						// 29; a 32-pixel icon is taller, so 34 is used and the icon moves down (34
						// - 32) / 2 = 1.
						int linesHeight = ((filledLines * (itemFontHeight + lineSpacing)) - lineSpacing);
						if (image.getHeight() > linesHeight)
							linesHeight += lineSpacing;

						// center icon vertically
						imageOffsetY += (linesHeight - image.getHeight()) >> 1;
					}
				}
			}
			else
			{
				// Title and LIST icons are centred vertically in the given height.
				imageOffsetY += (height - image.getHeight()) >> 1;
			}

			g.drawImage(image, imageOffsetX, imageOffsetY, Graphics.LEFT | Graphics.TOP);
		}

		// ----- draw icon
		Sprite icon;
		
		if (titleItem)
		{
			icon = titleIndicator;
		}
		else
		{
			icon = itemIcons[i];
		}
		
		if (icon != null)
		{
			if (frameNum != icon.getSequence())
			{
				icon.setSequence(frameNum, -1, true);
			}

			int imageOffsetX, imageOffsetY;
			imageOffsetX = x + ((width - icon.data[2]) >> 1);
			imageOffsetY = y;

			if (!titleItem && this.mode != LIST)
			{
				if (itemLinesText[i] != null)
				{
					// only if the text continues below the icon
					if (itemLinesText[i].length > itemLines[i])
					{
						// height of the lines next to the icon
						int filledLines = itemLines[i];
						int linesHeight = ((filledLines * (itemFontHeight + lineSpacing)) - lineSpacing);
						if (icon.data[3] > linesHeight)
							linesHeight += lineSpacing;

						// center icon vertically
						imageOffsetY += (linesHeight - icon.data[3]) >> 1;
					}
				}
			}
			else
			{
				imageOffsetY += (height - icon.data[3]) >> 1;
			}

			// data[0] and data[1] are the frame's drawing offsets, added just as in the arrow
			// drawing.
			icon.draw(g, imageOffsetX + icon.data[0], imageOffsetY + icon.data[1]);
		}
	}

	/**
	 * Draws the title (ITEM_VOID) or item text: one clipped, possibly scrolling line for the title
	 * and LIST rows, or several wrapped lines for SCROLL items.
	 */
	private void paintItemText( Graphics g, int i, int x, int y, int width, int height )
	{
		String[] lines;

		if (i == ITEM_VOID) // title label
		{
			lines = titleLines;
		}
		else // content label
		{
			lines = itemLinesText[i];
		}
		
		if (lines != null)
		{
			// 5 pixels of the 10-pixel text spacing go on the left.
			x += 5;
			
			int fontHeight;
			Font2 fnt;
			
			if (i == ITEM_VOID)
			{
				// title
				fontHeight = titleFontHeight;
				fnt = titleFont;
			}
			else if (this.mode == LIST)
			{
				// selectable items
				fontHeight = subFontHeight;
				fnt = subFont;
			}
			else
			{
				// scroll text
				fontHeight = itemFontHeight;
				fnt = itemFont;
			}

			// single line --------------
			if (i == ITEM_VOID || this.mode != SCROLL)
			{
				int textOffsetY = y + ((height - fontHeight) >> 1);
				int testWidth = fnt.stringWidth(lines[0]);

				int clipX, clipY, clipW, clipH;
				
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipW = g.getClipWidth();
				clipH = g.getClipHeight();

				// string is longer than the width: clip and scroll it
				if (testWidth > width - 10)
				{
					int clipX1, clipX2, clipY1, clipY2;

					clipX2 = clipX + clipW;
					clipY2 = clipY + clipH;

					// intersect with item bounds
					clipX1 = Math.max(clipX, x);
					clipY1 = Math.max(clipY, y);

					g.setClip(clipX1, clipY1,
							Math.max(clipX1, Math.min(clipX2, x + (width - 10))) - clipX1,
							Math.max(clipY1, Math.min(clipY2, y + height)) - clipY1);
					
					if (i == ITEM_VOID)
					{
						if (titleOffset >= 0)
							x -= Math.min(testWidth - (titleLabelWidth - 10), titleOffset);
					}
					else if (i == focusIndex && this.itemScrollOffset >= 0)
					{
						x -= Math.min(testWidth - (itemTextWidth[i] - 10), itemScrollOffset);
					}
				}

				fnt.drawString(g, lines[0], x, textOffsetY, Graphics.LEFT | Graphics.TOP);

				g.setClip(clipX, clipY, clipW, clipH);
			}
			// --- scroll menu:
			else
			{
				int lineOffsetY = fontHeight + lineSpacing;

				// retrieve the clipping area
				int clipY, clipH;
				
				clipY = g.getClipY();
				clipH = g.getClipHeight();

				// only the lines inside the clip are drawn
				int startLine = 0;
				// Only lines that meet the clip are drawn; for example, clipY 100, y 40 and
				// 17-pixel lines make startLine 3.
				if (y < clipY)
					startLine = (clipY - y) / lineOffsetY;
				
				int finalLine;
				
				finalLine = clipY + clipH;
				// The pixels from the start line to the clip bottom are rounded up to lines; with
				// clipY + clipH 300, 209 pixels remain, giving 13 lines, capped at the number of
				// lines.
				finalLine -= y + (startLine * lineOffsetY);
				// round up so the last partial line is drawn too
				finalLine = Math.min(startLine + (finalLine == 0 ? 0 : 1 + ((finalLine - 1) / lineOffsetY)), lines.length);

				// draw text lines
				int lineShift = 0;
				
				int numLines = 0;
				
				if (this.mode == SCROLL)
				{
					lineShift = itemIconWidth[i];
					
					numLines = itemLines[i];
				}

				int j = startLine;
				while (j < finalLine)
				{
					String s = lines[j];

					int tx = x, ty = y + (lineOffsetY * j);
					
					if (j < numLines)
					{
						// line next to the icon
						tx += lineShift;
					}
					else if ((alignFlags & CENTER) != 0)
					{
						// A centred line is centred within width, and 5 is taken off to undo the
						// left margin added above.
						tx += ((width - fnt.stringWidth(s)) >> 1) - 5;
					}

					fnt.drawString(g, s, tx, ty, Graphics.LEFT | Graphics.TOP);

					// next line
					j++;
				}
			}
			// ------------------------------
		}
	}
	// ===========================================
	
	private void resetKeyState()
	{
		Platform.clearSoftKeys();
		
		int disabled = 0;
		
		if( itemDisabled != null && focusIndex < itemDisabled.length && focusIndex != -1 )
		{
			disabled = itemDisabled[focusIndex];
		}

		if( softKeyCodes[SOFTKEY_ENTER] != -1 && disabled != 1 )
		{
			Platform.setSoftKey( softKeyCodes[SOFTKEY_ENTER], 0 );
		}

		if( softKeyCodes[SOFTKEY_EXIT] != -1 )
		{
			Platform.setSoftKey( softKeyCodes[SOFTKEY_EXIT], 0 );
		}
		
		if( mode == SCROLL ) scrollOffset = 0;
		
		itemScrollTimer = 0;
	}
	
	// get the next selectable/clickable item
	private int nextSelectable( int itemNum )
	{
		if( itemCount == 0 )
			return -1;
		
		int c = itemCount;

		do
		{
			// A start of -1 gives 0, so the search begins at the first item.
			itemNum = ( itemNum + 1 ) % itemCount;

			if( c-- <= 0 )
				return -1;
		}
		while( !isSelectable( itemNum ) );

		return itemNum;
	}

	// get the previous selectable/clickable item
	private int previousSelectable( int itemNum )
	{
		if( itemCount == 0 )
			return -1;
		// -1 is treated as 0, so the search begins at the last item.
		if( itemNum == -1 )
			itemNum = 0;
		
		// move backwards until an item is found which can be selected
		int c = itemCount;

		do
		{
			itemNum = ( itemNum + itemCount - 1 ) % itemCount;

			if( c-- <= 0 )
				return -1;
		}
		while( !isSelectable( itemNum ) );

		return itemNum;
	}
	
	// @return true, if the item can be focused
	private boolean isSelectable( int itemNum )
	{
		if( itemTypes[itemNum] == ITEM || itemTypes[itemNum] == STOPWATCH
				|| itemTypes[itemNum] == CHECKBOX
				|| itemTypes[itemNum] == OPTION
				|| itemTypes[itemNum] == GAUGE
				|| itemTypes[itemNum] == CONFIRMATION )
		{
			return true;
			
		}
		return false;
	}
	
	// ============================================
	
	// splits a text into lines of at most [width] pixels using activeFont;
	// the first [indentLines] lines are shortened by [indentWidth]
	private static String[] wrapLines(String source, int width, int indentWidth,
			int indentLines, boolean newLine) 
	{
		// Characters after which a word with no space may be broken.
		char[] breaks = { '.', '/' };
		
		// Proportional fonts without bitmap glyphs keep a 1-pixel margin on each side.
		int sideMargin = activeFont.glyphs == null && activeFont.proportional ? 1 : 0;
		
		width -= (2 * sideMargin);
 		
		int lineWidth = 0;
		int lastChar = 0;
		int paragraphEnd = 0;

		int length = source.length();

		Vector lineList = new Vector();

		int outputNumLines = 0;
		
		// An empty text gives a single empty line.
		if (source.length() == 0)
		{
			lineList.addElement(source);
		}
		
		// the two characters "\n" in the text start a new paragraph
		while (paragraphEnd < length)
		{
			// The paragraph ends at the next two-character "\n" sequence or at the end of the
			// text.
			if ((paragraphEnd = source.indexOf("\\n", lastChar)) == -1)
				paragraphEnd = length;

			boolean lineBreak = false;
			
			while (!lineBreak)
			{
				lineWidth = 0;
				int currentChar = lastChar;
				int lastSpace = -1;
				
				int scanWidth = width;
				
				if (outputNumLines < indentLines)
				{
					scanWidth -= indentWidth;
				}
				
				// Characters are added until the line is wider than scanWidth; the loop stops one
				// character past the one that made it overflow.
				while (lineWidth <= scanWidth && currentChar < paragraphEnd)
				{
					char currentCharacter = source.charAt(currentChar);

					Font2 f = activeFont;
					if (f.glyphs != null)
					{
						// Bitmap fonts measure by advance plus spacing; other fonts ask the
						// platform font.
						int charIndex = f.charIndex(currentCharacter);

						lineWidth += (f.charAdvances[charIndex] + f.charSpacing);
					}
					else
					{
						lineWidth += f.javaFont.charWidth(currentCharacter);
					}

					currentChar++;
					if (currentCharacter == ' ')
						lastSpace = currentChar;
				}

				if (currentChar == paragraphEnd && lineWidth <= scanWidth)
				{
					lineBreak = true;
				}
				else if (lastSpace != -1)
				{
					// lastSpace points after the space, so the line ends just before it and the
					// space is skipped below. For example, "one two" with room for 4 one-pixel
					// characters gives "one", and the next line starts at "two".
					currentChar = lastSpace - 1;
				}
				else
				{
					// There is no space to break at: step back to the overflowing character,
					// then look backwards from the one before it for a '.' or '/' and break just
					// after it, so the line stays within the width. If there is
					// neither, the line is cut hard at currentChar.
					currentChar--;
					
					boolean breaked = false;
					
					int index = currentChar - 1;
					while (index > lastChar && !breaked)
					{
						char c = source.charAt(index);
						
						for (int k = breaks.length; --k >= 0 && !breaked;)
						{
							if (c == breaks[k]) 
							{
								currentChar = index + 1;
								breaked = true;
							}
						}
						
						index--;
					}
				}

				lineList.addElement(source.substring(lastChar, currentChar));
				
				outputNumLines++;
				
				// After a paragraph's last line the two "\n" characters are skipped, unless the
				// text ends there.
				if (lineBreak && currentChar < length)
				{
					// skip the "\n" sequence
					currentChar += 2;
				}
				else if (lastSpace != -1)
				{
					currentChar++;
				}

				lastChar = currentChar;
				
			}
		} 

		String[] result = new String[lineList.size()];
		
		for (int k = 0; k < result.length; ++k)
		{
			result[k] = (String)lineList.elementAt(k);
		}
		
		// Callers have to set activeFont again before the next call.
		activeFont = null;

		return result;
	}
	
	/**
	 * Empties every slot, releasing its sprites, and releases the title indicator; the static
	 * arrows are kept.
	 */
	public final void dispose()
	{
		if (itemTypes != null)
		{
			for( int i = 0; i < itemCount; ++i )
				clearItem( i );
		}
		
		if( this.titleIndicator != null )
			titleIndicator.release();
	}
}
