import javax.microedition.lcdui.Graphics;

// BattleScene: the animated battle intro scene
//   Shows a sprite dropping in from above, then a text frame opens beside it.
//   Changing the text closes an open frame so it can reopen with the new text.
public final class BattleScene {

    // State values for the internal state machine
    private static final int
        SCENE_HIDDEN        = 0,  // No scene visible
        SCENE_HOLD          = 1,  // Sprite shown, frame closed, holding before the frame opens
        SCENE_SLIDE_IN      = 2,  // Sprite slides in from above
        SCENE_SLIDE_OUT     = 3,  // Sprite slides back up, then hides
        SCENE_TEXT_READY    = 4,  // Sprite and full text frame shown
        SCENE_FILL_GROW     = 5,  // Frame grows to full size
        SCENE_FILL_SHRINK   = 6;  // Frame shrinks to zero

    // -----------------------------------------------------------------------
    // Module resources
    // -----------------------------------------------------------------------
    private static Sprite[]  sprites;        // Battle sprite art
    private static Sprite    activeSprite;   // The sprite for the current battle
    private static int       spriteIndex;    // Which sprite to use
    private static boolean   spritePending;  // New sprite selected, apply next frame

    private static Font2     font;
    private static ListMenu  textBox;        // Scrollable text (used when text overflows)
    private static String    text;
    private static String[]  lines;          // Word-wrapped display lines

    // -----------------------------------------------------------------------
    // Animation state
    //   frameW/frameH are the pixel dimensions of the animated frame area.
    // -----------------------------------------------------------------------
    private static int       sceneState;      // SCENE_* value
    private static boolean   hideRequested;   // Set by stop(): hide once the frame has closed instead of re-showing
    private static int       spriteX, spriteY; // Resting top-left of the sprite
    private static int       slideTimer;      // ms elapsed in current sprite animation
    private static int       frameX, frameY;  // Top-left of the text frame at full size
    private static int       frameW, frameH;  // Size of the text frame at full size
    private static int       frameTimer;      // Tracks the frame grow/shrink animation
    private static int       slideDistance;   // Distance the sprite slides in from above

    // -----------------------------------------------------------------------
    // Setup
    // -----------------------------------------------------------------------

    /**
     * Initialize scene resources.
     *
     * @param menuFont Font used for battle text.
     */
    public static final void init(Font2 menuFont) {
        font = menuFont;
        ResourceCache cache = ResourceCache.getInstance();
        sprites = new Sprite[ 5 ];
        for (int i = 0; i < sprites.length; i++) {
            // Five sprites are loaded at once; selectSprite indices must stay within this array.
            sprites[ i ] = cache.getResource( Progress.getSpriteKey( i ) );
        }
    }

    /** Reset transient state before a new battle intro. */
    public static final void reset() {
        // -1 matches no valid index, so the next selectSprite always queues.
        spriteIndex   = -1;
        slideTimer    = 0;
        frameTimer    = 0;
        spritePending = false;
        hideRequested = false;
        setState( SCENE_HIDDEN );
    }

    // -----------------------------------------------------------------------
    // State machine methods
    // -----------------------------------------------------------------------

    /**
     * Restarts the hold timer, or closes the text frame if it is open or opening.
     * Called by setText when the displayed text changes.
     */
    public static final void interrupt() {
        switch( sceneState ) {
            case SCENE_HOLD:
                // Restarting the hold delays reopening so the new text gets a full hold before it
                // appears.
                slideTimer = 0;
                return;
            case SCENE_TEXT_READY:
            case SCENE_FILL_GROW:
                // The shrink starts from the current frameTimer, so interrupting a half-grown
                // frame shrinks it from half size.
                setState( SCENE_FILL_SHRINK );
                break;
            default:
                break;
        }
    }

    /**
     * Begin hiding the scene. Sets hideRequested = true, so a closing frame leads
     * into the sprite slide-out instead of re-showing the sprite.
     */
    public static final void stop() {
        // Any queued sprite change is dropped, so the scene stays hidden after the slide-out.
        spritePending = false;
        hideRequested = true;
        switch( sceneState ) {
            case SCENE_HIDDEN:
                return; // Already hidden, nothing to do

            case SCENE_HOLD:
            case SCENE_SLIDE_IN:
                setState( SCENE_SLIDE_OUT );
                return;

            case SCENE_SLIDE_OUT:
                return; // Already sliding out

            case SCENE_TEXT_READY:
            case SCENE_FILL_GROW:
                // Was fully shown: shrink the frame down before hiding
                setState( SCENE_FILL_SHRINK );
                break;

            case SCENE_FILL_SHRINK:
                break; // Already shrinking
        }
    }

    // -----------------------------------------------------------------------
    // Internal state machine transition
    // -----------------------------------------------------------------------
    private static final void setState(int state) {
        switch( state ) {
            case SCENE_SLIDE_OUT:
                // From a state where the sprite rests in place, start the slide-out fully shown;
                // otherwise continue from the current slide position.
                if( sceneState == SCENE_FILL_SHRINK || sceneState == SCENE_HOLD ) {
                    // HOLD and FILL_SHRINK show the sprite at rest, which matches a slide time of
                    // 350 ms. Starting at 350 makes the slide-out begin from the resting position.
                    slideTimer = 350;
                }
                break;
            case SCENE_HOLD:
                slideTimer = 0; // Reset timer for a new hold
                break;
            case SCENE_HIDDEN:
                // Without this reset, a later setText would route the closing frame into a
                // slide-out instead of reopening it.
                hideRequested = false; // Reset so the next scene starts fresh
                slideTimer = 0;
                break;
        }
        sceneState = state;
    }

    /**
     * Advance the appropriate animation timer by {@code elapsed} milliseconds.
     * States that do not animate simply do nothing.
     */
    public static final void update(int elapsed) {
        switch( sceneState ) {
            case SCENE_HIDDEN:
                // Waiting for spritePending to be set by selectSprite()
                if( spritePending ) {
                    spritePending = false;
                    // spriteIndex must be within 0 to 4, the slots filled by init.
                    activeSprite  = sprites[ spriteIndex ];
                    layout();
                    setState( SCENE_SLIDE_IN );
                }
                break;

            case SCENE_HOLD:
                slideTimer += elapsed;
                // Reached from a shrink or an interrupt; the frame reopens 1100 ms after the
                // sprite came to rest.
                if( slideTimer >= 1100 ) {
                    // Held long enough: open the text frame
                    layout();
                    setState( SCENE_FILL_GROW );
                }
                break;

            case SCENE_SLIDE_IN:
                slideTimer += elapsed;
                if( slideTimer >= 350 ) {
                    // Slide complete: open the text frame
                    layout();
                    setState( SCENE_FILL_GROW );
                }
                break;

            case SCENE_SLIDE_OUT:
                // Slide-out counts down from wherever the slide currently is. A slide-in stopped
                // at 200 ms retraces the same path back from 200.
                slideTimer -= elapsed; // Count down so we can use <= 0 as the stop condition
                if( slideTimer <= 0 ) {
                    setState( SCENE_HIDDEN );
                }
                break;

            case SCENE_TEXT_READY:
                // Forward updates to the list (in case the user scrolls it)
                if( textBox != null ) {
                    textBox.update( elapsed );
                }
                break;

            case SCENE_FILL_GROW:
                frameTimer += elapsed;
                if( frameTimer >= 350 ) {
                    // Grow complete: show the text
                    frameTimer = 350;
                    setState( SCENE_TEXT_READY );
                }
                break;

            case SCENE_FILL_SHRINK:
                frameTimer -= elapsed;
                if( frameTimer <= 0 ) {
                    // Clamped at 0 so a later grow starts from zero size.
                    frameTimer = 0;
                    if( hideRequested ) {
                        // stop() was called: slide the sprite out
                        setState( SCENE_SLIDE_OUT );
                    } else {
                        // Normal flow: hold the sprite, then reopen the frame
                        setState( SCENE_HOLD );
                    }
                }
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------

    /**
     * Paints the current scene based on SCENE_* state.
     *
     * @param g Graphics context to draw into.
     */
    public static final void render(Graphics g) {
        switch( sceneState ) {
            case SCENE_HIDDEN:
                return; // Nothing to draw

            case SCENE_HOLD:
                // Draw the sprite at its resting position
                activeSprite.draw( g, spriteX, spriteY );
                return;

            case SCENE_SLIDE_IN:
            case SCENE_SLIDE_OUT: {
                //  t goes from 1024 (slide not started) to 0 (slide finished),
                //  using 1024-scale ints instead of floats.
                int t       = ( 350 - slideTimer ) * 1024 / 350;
                int slideY   = spriteY - ( t * slideDistance >> 10 );
                activeSprite.draw( g, spriteX, slideY );
                return;
            }

            case SCENE_TEXT_READY:
                // Draw sprite + text frame + text content
                activeSprite.draw( g, spriteX, spriteY );
                NinePatchFrame.drawFrame( g, 2490386, frameX, frameY, frameW, frameH );
                if( textBox != null ) {
                    textBox.paint( g );
                } else {
                    // Draw word-wrapped text lines
                    int cx = frameX + ( frameW >> 1 );
                    // Each line is drawn one font height lower, centred on the frame's midline.
                    for( int i = 0; i < lines.length; i++ ) {
                        font.drawString( g, lines[ i ], cx, frameY + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER );
                    }
                }
                return;

            case SCENE_FILL_GROW:
            case SCENE_FILL_SHRINK: {
                activeSprite.draw( g, spriteX, spriteY );
                // frameTimer ranges from 0 to 350 here, so t stays within 0 to 1024. At 175 ms, t
                // is 512 and the frame is drawn at half size.
                int t        = ( frameTimer << 10 ) / 350;  // 1024-scale: 0 (tiny) to 1024 (full size)
                int growW    = frameW * t >> 10;          // At t=0, width 0, t=1024, frameW
                int growH    = frameH * t >> 10;          // At t=0, height 0, t=1024, frameH
                NinePatchFrame.drawFrame( g, 2293848, frameX, frameY, growW, growH );
                break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Input & content setters
    // -----------------------------------------------------------------------

    /**
     * Forwards input to the scrollable text box, if one is in use.
     */
    public static final void handleKey(int keyCode, int type) {
        if( textBox != null ) {
            textBox.handleKey( keyCode, type );
        }
    }

    /**
     * Queue a sprite change. It is applied by update() once the scene is hidden.
     */
    public static final void selectSprite(int index) {
        // reset sets spriteIndex to -1, so any valid index after a reset counts as a change and is
        // queued.
        if( spriteIndex != index ) {
            spritePending = true;
            spriteIndex   = index;  // Overwrite any previously pending but unapplied index
        }
    }

    /**
     * Change the displayed text and interrupt the current animation.
     */
    public static final void setText(String newText) {
        // newText must not be null. An unchanged text does not restart or close the frame.
        if( !newText.equals( text ) ) {
            text = newText;
            interrupt();
        }
    }

    // -----------------------------------------------------------------------
    // Layout calculation
    // Computes sprite position, frame rect, text wrapping, and scroll mode.
    // -----------------------------------------------------------------------
    private static final void layout() {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int centerX = screenW >> 1; // Horizontal center of the screen

        // Derive a unit size from the shorter axis to make padding screen-size-aware
        int minDim = Math.min( screenW, screenH );
        // On a 240x320 screen minDim is 240, so unit is 7 because the shift truncates.
        int unit   = minDim >> 5; // ~1/32 – used for all standard padding, gaps, and margins

        // Talkbox width: screen width, capped at 2× the short axis
        int boxW = Math.min( screenW, ( minDim << 1 ) );
        int hw   = boxW >> 1;

        // Max allowed height of the text box before it becomes a ListMenu
        int maxH = screenH - Platform.getSoftKeyHeight() - unit - unit;

        // Sprite dimensions from its metadata
        int spriteW = activeSprite.data[ 2 ];
        int spriteH = activeSprite.data[ 3 ];

        // Sprite rests one unit from the left of the talkbox
        spriteX = centerX - hw + unit;
        spriteY = unit;

        // Slide-in distance: sprite height plus one unit
        slideDistance = spriteH + unit;

        // Frame sits to the right of the sprite
        frameX = spriteX + spriteW + unit;
        frameY = spriteY;
        // Three units of padding are subtracted: one left of the sprite, one between sprite and
        // frame, and one at the right edge. For example, boxW 480, spriteW 96 and unit 10 give a
        // frameW of 354.
        frameW = ( boxW - spriteW ) - unit - unit - unit; // subtract sprite + 3 units of padding
        // Lines are wrapped against the full frame width, which layout sets before the frame
        // opens. render reads this result, so text must be set before the first layout.
        lines  = ListMenu.wrapText( text, font, frameW );
        frameH = lines.length * font.getHeight();

        // Text too tall: use scrollable ListMenu instead of raw text lines
        if( frameH > maxH ) {
            frameH  = maxH;  // Don't let the scrollable frame grow past the max
            textBox = new ListMenu();
            textBox.lineSpacing = 0;
            textBox.init( ListMenu.SCROLL, 1, ListMenu.CENTER );
            textBox.setItem( 0, 1, text, null, 0 );
            textBox.softKeyCodes[ 0 ] = 15;
            textBox.setStyle( ListMenu.STYLE_FULLSCR );
            textBox.setDrawPosition( frameX, frameY, frameW, frameH );
        } else {
            textBox = null;
        }
    }
}
