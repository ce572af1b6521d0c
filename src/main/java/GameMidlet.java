/*
 * Runs a game loop by posting itself to Display.callSerially, so each run call is one frame on the
 * display thread, and that frame queues the next one. The first frame sets up timing and the game.
 * Each later frame passes update the mean of the last eight frame times, each clamped to 500 ms,
 * and advances a trial timeout. pauseApp, startApp and destroyApp set flags and call Platform. run
 * reads those flags to resume, to stop queuing itself, or to shut down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    /**
     * Set by destroyApp. Once it is true, run stops queuing itself, and unless the destroy was
     * unconditional, run also finishes the exit.
     */
    protected boolean quitting;
    private long lastTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw deltas. accumulated holds the sum of the same eight values after
     * each is clamped to 500, so accumulated >> 3 is their mean.
     */
    private int[] frameTimes;
    private int accumulated;
    private boolean started;
    private boolean initialized;
    private boolean unconditionalDestroy;
    private boolean paused;
    private boolean resumeRequested;
    /**
     * True while a run call is queued, and cleared only when run ends without queuing another one.
     * startApp reads it to tell whether the loop must be restarted.
     */
    private boolean repaintQueued;
    static GameMidlet instance;
    /**
     * When set, the current frame skips the trial counter; run clears it on every frame.
     */
    static boolean skipTimer;
    
    protected GameMidlet() {
        GameMidlet.instance = this;
        Platform.register(this);
    }
    
    public void run() {
        try {
            if (!this.initialized) {
                this.frameTimes = new int[8];
                this.resetTiming();
                Platform.initGame();
                this.notifyLifecycle(2);
                this.initialized = true;
            }
            if (this.resumeRequested) {
                this.notifyLifecycle(1);
                Platform.notifyState(1);
                this.paused = false;
                this.resumeRequested = false;
                Platform.flush();
            }
            if (!this.paused && !this.quitting) {
                final long now = System.currentTimeMillis();
                final int delta = (int) (now - this.lastTime);
                this.lastTime = now;
                // Taking away the oldest clamped value and adding the new one keeps accumulated
                // equal to the clamped sum. Example: from eight 40s (320), a 1000 ms delta gives
                // 320 - 40 + 500 = 780, so the frame time is 97.
                this.accumulated -= Math.min(this.frameTimes[this.frameIndex], 500);
                this.accumulated += Math.min(delta, 500);
                this.frameTimes[this.frameIndex] = delta;
                this.frameIndex = (this.frameIndex + 1 & 0x7);
                final int frameTime = this.accumulated >> 3;
                if (!GameMidlet.skipTimer) {
                    final TrialController trial = Platform.getTrial();
                    // Reads the slot just written, which holds the unclamped delta of this frame.
                    int lastFrameTime = this.frameTimes[(this.frameIndex - 1 < 0) ? 7 : (this.frameIndex - 1)];
                    // The counter grows only while an exit is requested and a timeout is set. Once
                    // the counter passes the timeout, exitRequested is cleared, so event 5 is
                    // reported once.
                    if (trial.exitRequested && trial.timeoutMillis != 0) {
                        int n = lastFrameTime;
                        final TrialController trialController = trial;
                        trialController.counter += n;
                        if (trial.counter > trial.timeoutMillis) {
                            trial.screenIndex = 1;
                            trial.exitRequested = false;
                            instance.notifyLifecycle(5);
                        }
                    }
                }
                GameMidlet.skipTimer = false;
                System.gc();
                Platform.beginFrame();
                this.update(frameTime);
                Platform.notifyState(2);
                Platform.flush();
                Platform.endFrame();
            }
            Thread.yield();
        }
        catch (Exception e) {}
        finally {
            if (!this.quitting && !this.paused) {
                Display.getDisplay(this).callSerially(this);
            }
            else {
                synchronized (this) {
                    this.repaintQueued = false;
                }
            }
        }
        if (this.quitting && !this.unconditionalDestroy) {
            Platform.shutdown();
            Platform.release();
            this.notifyLifecycle(3);
            this.notifyDestroyed();
        }
    }
    
    protected void destroyApp(final boolean unconditional) {
        Platform.shutdown();
        Platform.release();
        this.unconditionalDestroy = unconditional;
        this.quitting = true;
        if (unconditional) {
            this.notifyLifecycle(3);
        }
    }
    
    protected void pauseApp() {
        if (!this.paused) {
            Platform.suspend();
            Platform.shutdown();
            this.notifyLifecycle(0);
            Platform.notifyState(0);
            this.paused = true;
        }
    }
    
    protected void startApp() {
        if (this.started && this.paused) {
            // Restarting the clock keeps the time spent paused out of the first delta after
            // resuming.
            this.lastTime = System.currentTimeMillis();
            this.resumeRequested = true;
            synchronized (this) {
                if (this.paused && !this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        if (!this.started) {
            Platform.start(true);
            synchronized (this) {
                if (!this.repaintQueued) {
                    this.repaintQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }
    
    public abstract void render(final Graphics g);
    
    public abstract void update(final int frameTime);
    
    public abstract void onKey(final int key, final int type);
    
    public abstract void notifyLifecycle(final int event);
    
    /**
     * frameTimes must already be allocated. All slots are seeded with 40, so the first mean is 320
     * >> 3 = 40.
     */
    protected final void resetTiming() {
        this.lastTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.accumulated = 320;
    }
    
    /**
     * Returns false only when platformRequest throws. When platformRequest returns true,
     * destroyApp(false) sets quitting; a frame that calls this then ends through the quit path of
     * run.
     */
    public static boolean openUrl(final String url) {
        boolean ok = true;
        try {
            final boolean result = GameMidlet.instance.platformRequest(url);
            if (result) {
                GameMidlet.instance.destroyApp(false);
            }
        }
        catch (Exception e) {
            ok = false;
        }
        return ok;
    }
}
