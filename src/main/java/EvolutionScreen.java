/*
 * Runs one game's screens for a host screen-and-menu framework: handleInput does the per-frame
 * update, paint draws, onKeyAction routes keys, and the menu callbacks (setItems, setItem,
 * getLabel, isAllowed, onCommand) build and answer menus. Screen ids choose the branch, and screen
 * 25 is the play screen with its own sub-state in `state`, changed only through setState, which
 * also refreshes soft keys and starts the matching text or transition. Most of the shared state
 * lives in static fields of LinkMenu, EventLog, Dialogs, HudRenderer and similar classes, filled
 * by loadResource and emptied by release. The constructor restores two saved records, progress and
 * settings, which saveProgress and saveSettings write back. setScreen must run before key input on
 * a screen, because onKeyAction and onCommand read the menu it stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EvolutionScreen {
   /**
    * Receives applyLanguage calls when a language is restored from settings or picked in menus 7
    * and 8.
    */
   private DCEvolution game;
   private IsoMap playField;
   private Image splashImage;
   /**
    * Milliseconds left on splash screens 17 and 18: the constructor sets 3000, setScreen(…, 18)
    * sets 5000, and a select key sets 0; handleInput returns -2 once it goes below zero.
    */
   private int timeLeft;
   private Image secondSplashImage;
   private ListMenu menu;
   /**
    * Screen id last passed to setScreen; auto play sends its keys to this screen, and
    * paintProgress uses the bar look instead of the logo when it is 6.
    */
   private int screenId;
   /**
    * Set by requestRedraw and consumed by the next handleInput, which then returns 6 on screen 25
    * or re-runs updateMusic on other screens.
    */
   private boolean redrawPending;
   /**
    * Music id last passed to Platform.playSound, or -1 so that the next updateMusic plays its
    * track again even when the id is unchanged.
    */
   private int lastMusic;
   /**
    * Set to true when a link screen ends with result 1 and to false for any other result;
    * updateMusic and setScreen read it together with menu code 21.
    */
   private boolean suppressed;
   /**
    * Stored as byte 3 of the settings record; isAllowed uses it to show menu 0 item 1 before the
    * links are visited and item 7 after.
    */
   private boolean linksVisited;
   /**
    * Menu code from the last setScreen call, read by updateMusic.
    */
   private int lastMenuCode;
   /**
    * Index into Platform.getLanguages(), or -1 while none is chosen; stored as byte 0 of the
    * settings record, so -1 survives the byte cast.
    */
   private int languageIndex;
   // Key sequence that switches on the cheat mode
   private static final int[] cheatSequence = new int[]{55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
   /**
    * Set to true only when the last key actions match cheatSequence; no code here sets it back to
    * false. While true, saveProgress writes nothing.
    */
   private boolean cheatActive;
   /**
    * Ring buffer of the last game actions on screen 0, the same length as cheatSequence, allocated
    * on first use and indexed by keyIndex modulo that length.
    */
   private int[] keyHistory;
   private int keyIndex;
   /**
    * One-item popup built when the sequence matches, painted by paintOverlay on screen 0 only.
    */
   private ListMenu overlay;
   /**
    * Milliseconds the popup stays up; handleInput counts it down and disposes the popup when it
    * reaches zero or below.
    */
   private int overlayTimer;
   /**
    * True when platform string value 5 exists; gates menu 0 items 1 and 7.
    */
   private boolean hasLinkList;
   private boolean hasPlayerName;
   /**
    * Starts as dialog.enabled and afterwards follows the last nonzero dialog result, being true
    * only for result 4; when true, menu 2 item 0 shows text 18.
    */
   private boolean hasBonus;
   /**
    * Trial controller from Platform.getTrial; it drives screens 22, 23, 24, 27 and 28 and answers
    * conditions 39 and 40.
    */
   private TrialController dialog;
   /**
    * Result of dialog.handleKey(2) in load group 3 step 0; step 1 builds the dialog screens only
    * when it is true, and condition 36 returns it.
    */
   private boolean dialogOpen;
   /**
    * Set by markDirty; the next handleInput clears it, turns MessageOverlay off and returns 0
    * before any screen update.
    */
   private boolean exitRequested;
   /**
    * Small monospace font for menus 6 and 7; it stays null if the Font2 constructor throws.
    */
   private Font2 itemFont;
   private Font2 titleText;
   private Font2 primaryText;
   private Font2 secondaryText;
   /**
    * True after load group 0 has run once; getGroupStepCount then reports 0 steps for group 0
    * until release(0) clears it.
    */
   private boolean groupZeroLoaded;
   /**
    * Set on screen 0 when item 2 is selected; the next handleInput on screen 0 returns 2 and
    * clears it.
    */
   private boolean pendingBack;
   /**
    * Resource ids that loadAssets decodes into imageSets; entry 0 is drawn by paintProgress as the
    * loading logo.
    */
   private static final int[] imageIds = new int[]{2555916};
   private Sprite[] imageSets;
   /**
    * String 68, drawn at the bottom of the logo loading screen and reloaded on every loadAssets
    * call.
    */
   private String footerText;
   /**
    * Sub-state of screen 25, set only by setState; handleInput, paint, onKeyAction and refreshView
    * all branch on it.
    */
   private int state;
   /**
    * Milliseconds since the last setState, reset to 0 there and advanced by handleInput on screen
    * 25.
    */
   private int stateTicks;
   /**
    * Last value returned by playField.update; any change calls refreshView so the soft keys follow
    * the map.
    */
   private int lastMapState;
   /**
    * The tip flags let each tutorial text state appear at most once per level; resetLevel clears
    * them all unless it is resuming from a pause.
    */
   private boolean slotOneTipShown;
   private boolean slotZeroTipShown;
   private boolean slotTwoTipShown;
   private boolean slotThreeTipShown;
   private boolean slotFourTipShown;
   private boolean stageTwoTipShown;
   /**
    * True while playField.update returns map state 4; showSlot shows the slot prompt only while it
    * is set.
    */
   private boolean slotHintEnabled;
   /**
    * Set by commands 9 and 13; while true, getLoadStepCount(25) returns 0, map loading steps are
    * skipped and resetLevel only resumes instead of restarting.
    */
   private boolean paused;
   /**
    * Indexed by the current stage in command 4 and passed to playField.configure; it holds 100
    * entries, so the stage must be 0 to 99.
    */
   private static final int[] evolutionIds = new int[]{
      1703937, 1703938, 1703939, 1703940, 1703941, 1703942, 1703943, 1703944, 1703945, 1703946,
      1703947, 1703948, 1703949, 1703950, 1703951, 1703952, 1703953, 1703954, 1769472, 1769473,
      1769474, 1769475, 1769476, 1769477, 1769478, 1769479, 1769480, 1769481, 1769482, 1769483,
      1769484, 1769485, 1769486, 1769487, 1769488, 1769489, 1769490, 1769491, 1835008, 1835009,
      1835010, 1835011, 1835012, 1835013, 1835014, 1835015, 1835016, 1835017, 1835018, 1835019,
      1835020, 1835021, 1835022, 1835023, 1835024, 1900544, 1900545, 1900546, 1900547, 1900548,
      1900549, 1900550, 1900551, 1900552, 1900553, 1900554, 1900555, 1900556, 1900557, 1900558,
      1900559, 1900560, 1966080, 1966081, 1966082, 1966083, 1966084, 1966085, 1966086, 1966087,
      1966088, 1966089, 1966090, 1966091, 1966092, 1966093, 1966094, 1966095, 2031616, 2031617,
      2031618, 2031619, 2031620, 2031621, 2031622, 2031623, 2031624, 2031625, 2031626, 2031627
   };
   /**
    * Milliseconds collected toward the next auto play event.
    */
   private int actionTicks;
   /**
    * Position 0 to 3 in the auto play cycle of four key events.
    */
   private int autoStep;
   /**
    * While true and cheats are on, handleInput feeds key events to onKeyAction by itself.
    */
   private boolean autoPlay;
   /**
    * When true, auto play keeps cycling; when false, it stops after the cycle in progress reaches
    * step 3.
    */
   private boolean autoRepeat = false;

   /**
    * Sets defaults, creates the play field and registers this object as its event listener, reads
    * platform flags, then restores the progress record and the settings record. If either record
    * is absent, the defaults stay in place.
    */
   public EvolutionScreen(DCEvolution game, Font2 titleText, Font2 primaryText, Font2 secondaryText) {
      this.timeLeft = 3000;
      this.lastMusic = -1;
      this.languageIndex = -1;
      this.hasBonus = false;
      this.game = game;
      this.playField = new IsoMap();
      IsoMap.setViewSize(Platform.getWidth(), Platform.getHeight());
      this.playField.setListener(this);
      this.titleText = titleText;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.hasLinkList = Platform.getStringValue(5) != null;
      this.hasPlayerName = Platform.getStringValue(23) != null;
      this.dialog = Platform.getTrial();
      // mode is used only to derive hasBonus, so hasBonus starts equal to dialog.enabled.
      int mode = this.dialog.enabled ? 4 : 2;
      this.hasBonus = mode == 4;

      // A failure here is ignored, which leaves itemFont null; applyValue then hands null fonts to
      // menus 6 and 7.
      try {
         this.itemFont = new Font2(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
      } catch (IOException e) {
      }

      byte[] data;
      if ((data = Platform.readData("evolutiondata")) != null) {
         try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            // The read order must match the write order in saveProgress exactly; an IOException
            // partway leaves the parts already read loaded and the rest at their defaults.
            Config.load(in);
            LevelScreen.load(in);
            Progress.load(in);
            TextTable.readState(in);
            EventLog.itemCount = in.readInt();
            GameController.loadState(in);
            GameScreen.readState(in);
         } catch (IOException e) {
         }
      }

      this.lastMusic = -1;
      // Precedence: the saved settings below override this, a language from the platform comes next,
      // and a single-entry language table picks language 0 automatically. Otherwise the language stays -1,
      // meaning none chosen, which condition 35 tests.
      if (Platform.getStringValue(7) != null) {
         this.languageIndex = Platform.getLanguage();
      } else if (Platform.getLanguages().length == 1) {
         this.languageIndex = 0;
      }

      // The settings record overrides the platform language chosen above. Bytes 1 and 2 are
      // written as zero by saveSettings and are not read back.
      if ((data = Platform.readData("evolutionsettings")) != null) {
         this.languageIndex = data[0];
         this.game.applyLanguage(this.languageIndex);
         this.linksVisited = data[3] == 1;
         TextTable.loadAll = data[4] != 0;
      }

      // Prepares the background bars that handleInput advances on the menu screens and that
      // SplashScreen.render draws.
      SplashScreen.initBars();
   }

   /**
    * Clearing lastMusic makes the next updateMusic restart the track even when the chosen id has
    * not changed.
    */
   public final void requestRedraw() {
      this.redrawPending = true;
      this.lastMusic = -1;
   }

   /**
    * Per-frame update for the given screen, with delta in milliseconds. It returns -1 to stay on
    * the screen; other values are results for the host, such as -2 and -3 when splash, dialog or
    * link screens finish, 6 after a redraw request on screen 25 and 8 when play ends in state 6.
    * Screens 30 to 34 return whatever their own update returns.
    */
   public final int handleInput(int screen, int delta) {
      // In cheat mode the game can press keys on its own
      if (this.cheatActive && this.autoPlay) {
         this.actionTicks += delta;
         // Auto play sends one event each time more than 50 ms has built up: press and release of
         // key code 35, then press and release of key code 53. Without autoRepeat it stops after
         // one cycle.
         if (this.actionTicks > 50) {
            this.actionTicks = 0;
            // Trace with autoRepeat false and 60 ms frames: the first four frames send a press and
            // a release of 35, then a press and a release of 53, and autoPlay turns off; autoStep
            // wraps to 0, so the next run starts with a press of 35 again.
            switch (this.autoStep) {
               case 0:
                  this.onKeyAction(this.screenId, 35, 0);
                  break;
               case 1:
                  this.onKeyAction(this.screenId, 35, 1);
                  break;
               case 2:
                  this.onKeyAction(this.screenId, 53, 0);
                  break;
               case 3:
                  this.onKeyAction(this.screenId, 53, 1);
                  if (!this.autoRepeat) {
                     this.autoPlay = false;
                  }
                  break;
               default:
                  break;
            }

            this.autoStep++;
            if (this.autoStep >= 4) {
               this.autoStep = 0;
            }
         }
      }

      // Every screen except 25 sets GameMidlet.skipTimer on each frame; the link screens set it
      // again below.
      if (screen != 25) {
         GameMidlet.skipTimer = true;
      }

      // Checked before any screen work, so this frame performs no other update besides auto play.
      if (this.exitRequested) {
         this.exitRequested = false;
         MessageOverlay.enabled = false;
         return 0;
      }

      if (this.redrawPending) {
         this.redrawPending = false;
         // A redraw on screen 25 returns 6 and skips the music update for that tick.
         if (screen == 25) {
            return 6;
         }

         this.updateMusic(screen);
      }

      // Every path below gets the overlay update; only the exit and redraw returns above skip it.
      MessageOverlay.update(delta);
      switch (screen) {
         case 0:
            // Returns 2 on the frame after the select on item 2, then carries on with normal
            // updates from the next frame.
            if (this.pendingBack) {
               this.pendingBack = false;
               return 2;
            }

            SplashScreen.updateBars(delta);
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 8:
         case 9:
         case 10:
         case 13:
         case 14:
            SplashScreen.updateBars(delta);
            break;
         case 17:
         case 18:
            // Trace: from 3000 with 50 ms frames, the value reaches exactly 0 after 60 frames,
            // which is not below zero, so -2 is returned on the 61st frame.
            this.timeLeft -= delta;
            if (this.timeLeft < 0) {
               return -2;
            }
            break;
         case 19:
         case 20:
         case 21:
         case 26:
         // Link screens keep all their state in LinkMenu statics. page 0 and up indexes pages, -1
         // shows the open-failed page and -2 the no-link page. When current is not the page for
         // LinkMenu.page, the page is swapped in and reset here, and its update starts on the next
         // frame.
         case 29: {
            GameMidlet.skipTimer = true;
            int result = 0;
            LinkMenu.ticks += delta;
            int outcome;
            // With no links at all, the screen ends at once with result 2.
            if (LinkMenu.links.length == 0) {
               outcome = 2;
            } else {
               ListMenu page = null;
               if (LinkMenu.page >= 0) {
                  page = LinkMenu.pages[LinkMenu.page];
               } else if (LinkMenu.page == -1) {
                  page = LinkMenu.openFailedPage;
               } else if (LinkMenu.page == -2) {
                  page = LinkMenu.noLinkPage;
               }

               if (LinkMenu.current != null && LinkMenu.current == page) {
                  int[] input;
                  if ((input = LinkMenu.current.update(delta)) != null) {
                     // A negative selection means an error page is up: -2 returns to the page
                     // saved before it, and -1 ends the screen with result 2.
                     if (LinkMenu.selection < 0) {
                        if (LinkMenu.selection == -2) {
                           LinkMenu.page = LinkMenu.savedPage;
                        } else {
                           result = 2;
                        }
                     } else if (input[1] == LinkMenu.confirmCode) {
                        // A "nolink" entry shows the no-link page and keeps the selection in
                        // savedPage so the next key can return to it.
                        if ((LinkMenu.url = LinkMenu.links[LinkMenu.selection]).equals("nolink")) {
                           LinkMenu.savedPage = LinkMenu.selection;
                           LinkMenu.page = -2;
                        } else if (GameMidlet.openUrl(LinkMenu.url)) {
                           result = 1;
                        } else {
                           LinkMenu.page = -1;
                        }
                     } else {
                        result = 2;
                     }
                  }
               } else {
                  LinkMenu.selection = LinkMenu.page;
                  LinkMenu.current = page;
                  page.reset();
               }

               // Any result returns selection and page to 0 and drops the pages, arrows and
               // current page, so a later visit needs loadResource to build them again.
               if (result != 0) {
                  LinkMenu.selection = 0;
                  LinkMenu.page = 0;
                  Platform.clearSoftKeys();
                  LinkMenu.current = null;
                  LinkMenu.pages = null;
                  LinkMenu.openFailedPage = null;
                  LinkMenu.noLinkPage = null;
                  LinkMenu.leftArrow = null;
                  LinkMenu.rightArrow = null;
               }

               outcome = result;
            }

            if (outcome != 0) {
               // Result 1, a link opened, sets suppressed, which stops music updates for menu code
               // 21.
               this.suppressed = outcome == 1;
               // Both result 1 (link opened) and result 2 (back or failure) leave the screen with
               // -3.
               return -3;
            }
            break;
         }
         case 22:
         case 23:
         case 24:
         case 27:
         case 28: {
            int dialogResult;
            // A nonzero dialog result ends the screen: result 4 sets hasBonus, screen 24 returns
            // -3 and the other dialog screens return -2.
            if ((dialogResult = this.dialog.update(delta)) != 0) {
               this.hasBonus = dialogResult == 4;
               if (screen == 24) {
                  return -3;
               }

               return -2;
            }
            break;
         }
         case 25:
            // While IntroAnimation.advance returns 1, none of the play update runs and the frame
            // returns -1.
            if (IntroAnimation.advance(delta) != 1) {
               // Move the collected items towards their target and count them in once they arrive
               if ((EventLog.timer += delta) >= 33) {
                  // Items move every 33 ms or more, and elapsed includes any overshoot, so slow
                  // frames move items further in one step.
                  int elapsed = EventLog.timer;
                  EventLog.timer = 0;
                  // With no item in flight, the shown count snaps straight to the real count.
                  if (EventLog.writeIndex <= 0) {
                     EventLog.shownCount = EventLog.itemCount;
                  } else {
                     for (int index = 0; index < EventLog.writeIndex; index++) {
                        int dx = EventLog.targetX - EventLog.itemX[index];
                        int dy = EventLog.targetY - EventLog.itemY[index];
                        int distance = MathUtil.approxHypot(dx, dy);
                        int step = elapsed * 6;
                        if (distance << 4 <= step) {
                           // An arrived item is removed by shifting the later items down one
                           // place; index is decremented so the item shifted into this slot is
                           // processed in the same pass.
                           for (int next = index; next < EventLog.writeIndex - 1; next++) {
                              EventLog.itemX[next] = EventLog.itemX[next + 1];
                              EventLog.itemY[next] = EventLog.itemY[next + 1];
                           }

                           index--;
                           EventLog.writeIndex--;
                           // shownCount counts items that have arrived and never goes above itemCount.
                           if (++EventLog.shownCount > EventLog.itemCount) {
                              EventLog.shownCount = EventLog.itemCount;
                           }
                        } else {
                           // Trace: elapsed 33 gives step 198; an item for which approxHypot
                           // returns 100 with dx 100, dy 0 moves 100 * 198 / 100 >> 4 = 12 pixels,
                           // and it counts as arrived once the distance is 12 or less (12 << 4 =
                           // 192 <= 198). Because the arrival test comes first, distance is never
                           // zero in this division.
                           EventLog.itemX[index] += dx * step / distance >> 4;
                           EventLog.itemY[index] += dy * step / distance >> 4;
                        }
                     }
                  }
               }

               // Map state 4 enables the slot prompt, and map state 11 ends play state 2 below.
               int mapState = this.playField.update(delta);
               this.slotHintEnabled = mapState == 4;
               if (mapState != this.lastMapState) {
                  this.lastMapState = mapState;
                  this.refreshView();
               }

               BattleScene.update(delta);
               this.stateTicks += delta;
               switch (this.state) {
                  case 0:
                     // State 0 waits for the intro transition. Early stages 0 and 1 start their
                     // tutorial text states 7 and 11, other early stages go to text state 22, and
                     // later stages show their intro text in state 1 when TextTable has one,
                     // otherwise they go straight to play state 2.
                     if (Transition.advance(delta) == 2) {
                        if (LevelScreen.isEarlyStage()) {
                           if (LevelScreen.getCurrentStage() == 0) {
                              this.setState(7);
                              break;
                           }

                           if (LevelScreen.getCurrentStage() == 1) {
                              this.setState(11);
                              break;
                           }

                           this.setState(22);
                           break;
                        }

                        String intro;
                        if ((intro = TextTable.getText(LevelScreen.getCurrentStage())) != null) {
                           BattleScene.reset();
                           BattleScene.selectSprite(LevelScreen.getSavedIndex());
                           BattleScene.setText(intro);
                           this.setState(1);
                           break;
                        }

                        this.setState(2);
                     }
                     break;
                  case 2:
                     // Map state 11 ends the round. Early stages show a closing text (9, 21 or 24,
                     // all leading to state 4), later stages go through state 3; progress is saved
                     // right after the new state is set.
                     if (mapState == 11) {
                        if (LevelScreen.isEarlyStage()) {
                           if (LevelScreen.getCurrentStage() == 0) {
                              this.setState(9);
                           } else if (LevelScreen.getCurrentStage() == 1) {
                              this.setState(21);
                           } else {
                              this.setState(24);
                           }
                        } else {
                           this.setState(3);
                        }

                        this.saveProgress();
                     }
                     break;
                  // Result phases: phase 0 waits 350 ms, phase 1 counts up for 1500 ms unless a
                  // skip jumps to phase 3, and phases 3, 4 and 7 wait for the transition and then
                  // report 13 when confirmed or -2 otherwise.
                  case 5: {
                     Dialogs.timer += delta;
                     if (Dialogs.currentPanel != null) {
                        Dialogs.currentPanel.update(delta);
                     }

                     int dialogResult;
                     switch (Dialogs.state) {
                        case 0:
                           if (Dialogs.timer >= 350) {
                              Dialogs.setPhase(1);
                           }

                           dialogResult = -1;
                           break;
                        case 1:
                           if (Dialogs.effectsOn) {
                              EffectSpawner.update(delta);
                           }

                           if (Dialogs.skipRequested) {
                              Dialogs.setPhase(3);
                              dialogResult = -1;
                              break;
                           }

                           if (Dialogs.timer >= 1500) {
                              Dialogs.setPhase(2);
                           }

                           dialogResult = -1;
                           break;
                        case 2:
                           if (Dialogs.effectsOn) {
                              EffectSpawner.update(delta);
                           }

                           if (Dialogs.skipRequested) {
                              Dialogs.setPhase(3);
                           }

                           dialogResult = -1;
                           break;
                        case 3:
                        case 4:
                        case 7:
                           if (Transition.advance(delta) == 2) {
                              dialogResult = Dialogs.confirmed ? 13 : -2;
                              break;
                           }

                           dialogResult = -1;
                           break;
                        default:
                           dialogResult = -1;
                           break;
                     }

                     // -2 moves to state 6, which makes the next frame return 8; 13 reloads the
                     // level and restarts it through resetLevel.
                     if (dialogResult == -2) {
                        this.setState(6);
                        break;
                     }

                     if (dialogResult == 13) {
                        this.playField.loadLevel();
                        this.resetLevel();
                     }
                     break;
                  }
                  // This return also skips the popup timer below, as every screen 25 path does.
                  case 6:
                     return 8;
                  default:
                     break;
               }
            }

            // Screen 25 returns here on every path except state 6, so the popup countdown below
            // never runs for it.
            return -1;
         case 30:
            // Screen 30 asks for music on every frame; updateMusic calls playSound only when the
            // chosen id changes.
            this.updateMusic(screen);
            return LevelScreen.update(delta);
         case 31:
            return GameController.update(delta);
         case 32:
            return Config.update(delta);
         case 33:
            return GameScreen.update(delta);
         case 34:
            SplashScreen.updateBars(delta);
            return MenuScreen.update(delta);
         default:
            break;
      }

      // Trace: the popup starts at 2000 ms, so with 50 ms frames it is disposed on the 40th frame
      // that reaches this point.
      if (this.overlayTimer > 0) {
         this.overlayTimer -= delta;
         if (this.overlayTimer <= 0) {
            if (this.overlay != null) {
               this.overlay.dispose();
               this.overlay = null;
            }
         }
      }

      return -1;
   }

   /**
    * Draws the given screen, then always draws MessageOverlay on top. The label on the outer
    * switch lets the result phases of state 5 leave both switches at once.
    */
   public final void paint(int screen, Graphics g) {
      screens:
      switch (screen) {
         case 17:
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the middle of the screen
            // over a white fill.
            g.setColor(16777215);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            g.drawImage(this.splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
            break;
         case 18:
            g.setColor(16777215);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            g.drawImage(this.secondSplashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
            break;
         case 19:
         case 20:
         case 21:
         case 26:
         case 29:
            SplashScreen.render(g);
            // While an error page is up, only that page is drawn, over the splash background.
            if (LinkMenu.selection < 0) {
               if (LinkMenu.selection == -1) {
                  LinkMenu.openFailedPage.paintAt(g, 0, 0);
               }

               if (LinkMenu.selection == -2) {
                  LinkMenu.noLinkPage.paintAt(g, 0, 0);
               }
               break;
            }

            if (LinkMenu.current != null) {
               // With more than one valid link, the page is moved right by the arrow width plus 5
               // pixels to make room for the left arrow.
               int left = 0;
               if (LinkMenu.validCount > 1) {
                  left = LinkMenu.rightArrow.getWidth() + 5;
               }

               LinkMenu.current.paintAt(g, left, 0);
               if (LinkMenu.selection > -1 && LinkMenu.validCount > 1) {
                  // bounce cycles through 0 to 4, one step every 120 ms; at ticks 480 it is 4 and
                  // at 600 it is back to 0. Anchors 6 (LEFT | VCENTER) and 10 (RIGHT | VCENTER)
                  // pin the arrows to the screen edges as they move outward.
                  int bounce = LinkMenu.ticks / 120 % 5;
                  g.drawImage(LinkMenu.leftArrow, 5 - bounce, Platform.getHeight() / 2, 6);
                  g.drawImage(LinkMenu.rightArrow, Platform.getWidth() - 5 + bounce, Platform.getHeight() / 2, 10);
               }
            }
            break;
         case 22:
         case 23:
         case 24:
         case 27:
         case 28:
            SplashScreen.render(g);
            // The dialog screen is drawn only while the dialog is enabled, not closing and has a
            // screen; otherwise just the background shows.
            if (this.dialog.enabled && !this.dialog.closing && this.dialog.currentScreen != null) {
               this.dialog.currentScreen.paintAt(g, 0, 0);
            }
            break;
         case 25:
            // While the intro animation is in state 1, it replaces the whole play view.
            if (IntroAnimation.getState() == 1) {
               IntroAnimation.render(g);
               break;
            }

            this.playField.render(g);
            switch (this.state) {
               case 0:
                  Transition.render(g);
                  break;
               case 1:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
               case 20:
               case 21:
               case 22:
               case 23:
               case 24:
               case 25:
                  BattleScene.render(g);
                  break;
               case 2:
               case 3:
               case 4:
               case 12:
                  // The HUD gets the energy scaled by toFixed, for example 500 becomes 512,
                  // together with the tier from getTier and the charge power.
                  HudRenderer.draw(g, toFixed(this.playField.getEnergy()), this.getTier(this.playField.getEnergy()), this.playField.getChargePower());
                  BattleScene.render(g);
                  break;
               case 5: {
                  this.playField.render(g);
                  int height = Platform.getHeight();
                  int top;
                  if (HudRenderer.sprite == null) {
                     top = 0;
                  } else {
                     // top sits below the HUD sprite, at 1/64 of the screen height plus the
                     // sprite's data[3] value, and is 0 when no HUD sprite is loaded.
                     top = (Platform.getHeight() >> 6) + HudRenderer.sprite.data[3];
                  }

                  int fontHeight = Dialogs.font.getHeight();
                  // The free height is split into three equal gaps. Trace: height 320, top 40,
                  // font 20 and counter data[3] of 80 give gap (320 - 140) / 3 = 60, boxY 100, and
                  // hintY 100 + 20 + 60 plus the counter's data[1].
                  int gap = (height - (top + fontHeight + Dialogs.counterPanel.data[3])) / 3;
                  Dialogs.hintY = (Dialogs.boxY = top + gap) + fontHeight + gap + Dialogs.counterPanel.data[1];
                  int startFill = Dialogs.barFill;
                  int scoreValue = Dialogs.score;
                  switch (Dialogs.state) {
                     case 0:
                        HudRenderer.draw(g, startFill, Dialogs.barLevel, -9999);
                        Dialogs.paintCounter(g);
                        Dialogs.paintScore(g, 0);
                        // The labelled break leaves the whole screen switch. Phases 3 and 4 fall
                        // through to the shared Transition.render below.
                        break screens;
                     case 1:
                        if (Dialogs.effectsOn) {
                           EffectSpawner.paint(g);
                        }

                        // The bar drains linearly from startFill to 0 over 1500 ms, while the
                        // score counts up to scoreValue over the same time. This matches the 1500
                        // ms switch to phase 2 in handleInput.
                        HudRenderer.draw(g, startFill - startFill * Dialogs.timer / 1500, Dialogs.barLevel, -9999);
                        Dialogs.paintPanels(g);
                        Dialogs.paintCounter(g);
                        // Trace: score 3000 with timer 750 paints 1500, and the bar at the same
                        // moment is drawn at half of startFill.
                        Dialogs.paintScore(g, scoreValue * Dialogs.timer / 1500);
                        break screens;
                     case 2:
                        if (Dialogs.effectsOn) {
                           EffectSpawner.paint(g);
                        }

                        HudRenderer.draw(g, 0, Dialogs.barLevel, -9999);
                        Dialogs.paintPanels(g);
                        Dialogs.paintCounter(g);
                        Dialogs.paintScore(g, scoreValue);
                        break screens;
                     case 3:
                        if (Dialogs.effectsOn) {
                           EffectSpawner.paint(g);
                        }

                        HudRenderer.draw(g, 0, Dialogs.barLevel, -9999);
                        Dialogs.paintPanels(g);
                        Dialogs.paintCounter(g);
                        Dialogs.paintScore(g, scoreValue);
                        break;
                     case 4:
                        break;
                     case 5:
                     case 6:
                        Dialogs.paintResult(g);
                        break screens;
                     case 7:
                        Dialogs.paintResult(g);
                        Transition.render(g);
                        break screens;
                     default:
                        break screens;
                  }

                  Transition.render(g);
                  break;
               }
               case 6:
                  // The end state shows only a solid fill with colour 65793, the same colour
                  // paintProgress uses behind the logo.
                  g.setColor(65793);
                  g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                  break;
               default:
                  break;
            }
            break;
         case 30:
            LevelScreen.render(g);
            break;
         case 31:
            GameController.render(g);
            break;
         case 32:
            Config.paint(g);
            break;
         case 33:
            GameScreen.render(g);
            break;
         case 34:
            SplashScreen.render(g);
            MenuScreen.paint(g);
            break;
         default:
            break;
      }

      MessageOverlay.paint(g);
   }

   /**
    * Called when the host enters a screen: it runs that screen's setup, records the menu code,
    * updates the music unless suppressed, and then stores the menu and screen id that the key and
    * command handlers rely on.
    */
   public final void setScreen(int menuCode, int screen, ListMenu menu) {
      switch (screen) {
         case 0:
            // Menu code 3 on screen 0 saves the settings, and menu code 21 scrolls to item 7,
            // which isAllowed shows only once the links are visited.
            if (menuCode == 3) {
               this.saveSettings();
            }

            if (menuCode == 21) {
               menu.scrollToItem(7);
            }
            break;
         case 9:
            MessageOverlay.hide();
            break;
         case 18:
            // Screen 18 gets 5000 ms here, while screen 17 runs on whatever timeLeft holds, which
            // is 3000 from the constructor on the first visit.
            this.timeLeft = 5000;
            break;
         case 25:
            this.resetLevel();
            break;
         case 30:
            // Menu codes 13 and 44 restart the level screen with true, and every other code
            // restarts it with false.
            if (menuCode != 13 && menuCode != 44) {
               LevelScreen.restart(false);
            } else {
               LevelScreen.restart(true);
            }
            break;
         case 31:
            GameController.restart();
            break;
         case 32:
            Config.enter();
            break;
         case 33:
            GameScreen.restart();
            break;
         case 34:
            MenuScreen.reset();
            break;
         default:
            break;
      }

      this.lastMenuCode = menuCode;
      // Music is updated unless suppressed is set and the menu code is 21.
      if (!this.suppressed || menuCode != 21) {
         this.updateMusic(screen);
      }

      // The menu is stored after updateMusic; onKeyAction and onCommand read its focusIndex and
      // itemSelectedIndex.
      this.menu = menu;
      this.screenId = screen;
   }

   /**
    * Routes a key event to the given screen. action is the key's game action; type 3 events carry
    * command codes, which are compared with the codes set through Platform.setSoftKey, such as 9
    * and 15.
    */
   public final void onKeyAction(int screen, int key, int type) {
      int action = Platform.getGameAction(key);
      // select is 1 for a type 0 event with game action 53 or a type 3 event whose key kind is 0;
      // only the splash screens use it.
      int select = type == 0 && action == 53 || type == 3 && Platform.getKeyKind(key) == 0 ? 1 : 0;
      switch (screen) {
         case 0:
            // On item 2, a type 0 event with action 53 or a type 3 event with key 32 queues the
            // back result for the next frame.
            if (this.menu.focusIndex == 2 && (type == 0 && Platform.getGameAction(key) == 53 || type == 3 && key == 32)) {
               this.pendingBack = true;
            }

            // The cheat sequence is checked only when setting 16 (Cheat-Code) is set, and only on key
            // presses.
            if (type == 0 && Platform.getStringValue(16) != null) {
               if (this.keyHistory == null) {
                  this.keyHistory = new int[cheatSequence.length];
               }

               // The new action is stored at keyIndex modulo the length, and the check then reads
               // from the slot after it, the oldest entry, onward, so the last ten actions must
               // equal cheatSequence in order. Trace: on the tenth press keyIndex is 9, slot 9 is
               // written and the compare starts at slot 0. Every entry in the sequence is nonzero,
               // so the zero-filled buffer cannot match before ten presses.
               this.keyHistory[this.keyIndex % cheatSequence.length] = action;
               int mismatch = 0;

               for (int i = 0; i < cheatSequence.length && mismatch == 0; i++) {
                  if (this.keyHistory[(this.keyIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                     mismatch = 1;
                  }
               }

               if (mismatch == 0) {
                  this.cheatActive = true;
                  this.playField.setSkipAllowed(this.cheatActive);
                  LevelScreen.setAutoPlay(this.cheatActive);
                  MenuScreen.setQuickSelect(this.cheatActive);
                  // The popup takes three quarters of each dimension, less the soft key height,
                  // and is centred. Trace on 240 x 320 with a 20-pixel soft key bar: 180 x 220 at
                  // x 30, y 50.
                  int width = Platform.getWidth() - (Platform.getWidth() >> 2);
                  int height = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getSoftKeyHeight();
                  int x = Platform.getWidth() - width >> 1;
                  int y = Platform.getHeight() - height >> 1;
                  // The popup shows string 19 for 2000 ms; handleInput disposes it when the time
                  // runs out.
                  this.overlayTimer = 2000;
                  this.overlay = new ListMenu();
                  this.overlay.init(ListMenu.SCROLL, 1, 3);
                  this.overlay.setItem(0, 1, Platform.getString(19), null, -1);
                  this.overlay.softKeyCodes[0] = 1;
                  this.overlay.setStyle(ListMenu.STYLE_LEFTRIGHT);
                  this.overlay.setDrawPosition(x, y, width, height);
               }

               this.keyIndex++;
            }
            break;
         case 7:
            // In the language list, game actions 50 and 56 select the focused language.
            if (type == 0 && (action == 50 || action == 56)) {
               // Game action 50 or 56 applies column 1 of the focused language entry and returns
               // without further handling.
               Platform.selectLanguage(Platform.getLanguages()[this.menu.focusIndex][1]);
               return;
            }
            break;
         case 17:
         case 18:
            if (select != 0) {
               // Setting 0 is not yet below zero, so the splash ends with -2 on the next frame
               // that has a positive delta.
               this.timeLeft = 0;
               return;
            }
            break;
         case 19:
         case 20:
         case 21:
         case 26:
         case 29:
            if (LinkMenu.current != null) {
               if (LinkMenu.pages != null) {
                  int pageAction = 0;
                  if (type == 0) {
                     pageAction = Platform.getGameAction(key);
                  }

                  // Game actions 52 and 54 step back and forward through the pages with
                  // wraparound, but not while an error page is up. Trace with 3 pages: back from
                  // page 0 gives 2. handleInput notices the change and resets the new page.
                  if (LinkMenu.selection >= 0) {
                     if (pageAction == 52) {
                        if (--LinkMenu.page < 0) {
                           LinkMenu.page = LinkMenu.pages.length - 1;
                        }
                     } else if (pageAction == 54 && ++LinkMenu.page > LinkMenu.pages.length - 1) {
                        LinkMenu.page = 0;
                     }
                  }
               }

               // The key also goes to the current page, which handles its own selection.
               LinkMenu.current.handleKey(key, type);
            }
            return;
         case 22:
         case 23:
         case 24:
         case 27:
         case 28:
            // The dialog screens take every key, and nothing else sees it.
            if (this.dialog.enabled && !this.dialog.closing) {
               if (this.dialog.currentScreen != null) {
                  this.dialog.currentScreen.handleKey(key, type);
               }
               return;
            }
            return;
         case 25:
            // BattleScene sees every key on the play screen before the state-specific handling.
            BattleScene.handleKey(key, type);
            // proceed is 1 for command 15, the soft key that refreshView sets in the text states,
            // or for a type 0 event with action 53.
            int proceed = type == 3 && key == 15 || type == 0 && action == 53 ? 1 : 0;
            switch (this.state) {
               case 1:
                  if (proceed != 0) {
                     BattleScene.stop();
                     this.setState(2);
                  }
                  break;
               case 2: {
                  // Command 9, the soft key set in states 2 and 12, hides the overlay and requests
                  // a redraw, so the next frame returns 6.
                  if (type == 3 && key == 9) {
                     MessageOverlay.hide();
                     this.requestRedraw();
                     break;
                  }

                  int fire = type == 0 && action == 53 ? 1 : 0;
                  int shortcut = type == 3 && key == Progress.getCommandId(Progress.getForm()) ? 1 : 0;
                  // The play field gets the key first; the slot switching and evolving below act
                  // after it.
                  this.playField.handleKey(type, action);
                  if (fire == 0 && shortcut == 0) {
                     // Slot switching is off in early stage 0; in early stage 1, anySlot lets
                     // every slot be picked whatever its flag.
                     if (type == 0 && (!LevelScreen.isEarlyStage() || LevelScreen.getCurrentStage() != 0)) {
                        int anySlot = LevelScreen.isEarlyStage() && LevelScreen.getCurrentStage() == 1 ? 1 : 0;
                        // Action 50 moves forward through slots 0 to 4 and skips slots whose flag
                        // is unset; mode 18 blocks switching. Trace: on slot 1 with flags set for
                        // 0, 1 and 3, it skips 2 and picks 3. If the search comes back to the
                        // current slot, text state 25 is shown instead.
                        if (action == 50 && this.playField.getMode() != 18) {
                           int slot = Progress.getForm();
                           do {
                              if (++slot >= 5) {
                                 slot = 0;
                              }
                           } while (!Progress.getFlag(slot) && anySlot == 0);

                           if (slot == Progress.getForm()) {
                              this.setState(25);
                           } else {
                              Progress.setForm(slot);
                              this.playField.selectSlot(Progress.getSlotKey(slot), 100, 7);
                              this.refreshView();
                           }
                        } else if (action == 56 && this.playField.getMode() != 18) {
                           int slot = Progress.getForm();
                           do {
                              if (--slot < 0) {
                                 slot = 4;
                              }
                           } while (!Progress.getFlag(slot) && anySlot == 0);

                           if (slot == Progress.getForm()) {
                              this.setState(25);
                           } else {
                              Progress.setForm(slot);
                              this.playField.selectSlot(Progress.getSlotKey(slot), 100, 7);
                              this.refreshView();
                           }
                        }

                        // In early stage 1, the first switch to each of slots 0, 2, 3 and 4 shows
                        // its tip state once per level.
                        if (LevelScreen.isEarlyStage() && LevelScreen.getCurrentStage() == 1) {
                           if (!this.slotZeroTipShown && Progress.getForm() == 0) {
                              this.slotZeroTipShown = true;
                              this.setState(17);
                           } else if (!this.slotTwoTipShown && Progress.getForm() == 2) {
                              this.slotTwoTipShown = true;
                              this.setState(18);
                           } else if (!this.slotThreeTipShown && Progress.getForm() == 3) {
                              this.slotThreeTipShown = true;
                              this.setState(19);
                           } else if (!this.slotFourTipShown && Progress.getForm() == 4) {
                              this.slotFourTipShown = true;
                              this.setState(20);
                           }
                        }
                     }
                  } else {
                     int effect = Progress.getEvolveEffect(Progress.getForm());
                     int cost = Progress.getRankStep(Progress.getForm());
                     // Evolving needs enough collected items for the current slot's rank step. The
                     // amount spent is still clamped to itemCount, and shownCount never drops below zero.
                     if (this.playField.canUseItem() && cost <= EventLog.itemCount) {
                        this.playField.handleCommand(effect);
                        int spent = cost;
                        if (cost > EventLog.itemCount) {
                           spent = EventLog.itemCount;
                        }

                        // Trace: 7 items with a cost of 5 leaves itemCount at 2, and a shownCount
                        // of 7 drops to 2.
                        EventLog.itemCount -= spent;
                        if ((EventLog.shownCount -= spent) < 0) {
                           EventLog.shownCount = 0;
                        }

                        this.refreshView();
                        // Config.addProgress is called with groups of ids after an evolve, a collect,
                        // a stage finish and similar events. The ids are passed through unchanged.
                        Config.addProgress(8);
                        Config.addProgress(9);
                        Config.addProgress(10);
                        IntroAnimation.play(Progress.getAnimationId(Progress.getForm()));
                     }
                  }

                  // With cheats on, key code 50 calls Config.unlockRandom and key code 49 spawns a
                  // collectable at the screen centre.
                  if (this.cheatActive && type == 0) {
                     if (key == 50) {
                        Config.unlockRandom();
                        break;
                     }

                     if (key == 49) {
                        EventLog.addItem(Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                     }
                  }
                  break;
               }
               case 3:
                  // States 3 and 4 form a chain: 3 goes to 4 and 4 goes to 5, using the same test
                  // as proceed.
                  if (type == 3 && key == 15 || type == 0 && action == 53) {
                     BattleScene.stop();
                     this.setState(4);
                  }
                  break;
               case 4:
                  if (type == 3 && key == 15 || type == 0 && action == 53) {
                     BattleScene.stop();
                     this.setState(5);
                  }
                  break;
               case 5:
                  switch (Dialogs.state) {
                     case 1:
                     case 2:
                        // While counting, command 15 or action 53 asks handleInput to jump to
                        // phase 3.
                        if (type == 3 && key == 15 || type == 0 && Platform.getGameAction(key) == 53) {
                           Dialogs.skipRequested = true;
                        }
                        break;
                     case 5:
                     case 6:
                        // On the result panel, command 2 or action 53 confirms and command 7
                        // closes without confirming; both enter phase 7, after which handleInput
                        // reloads the level on confirm or ends in state 6 otherwise.
                        if (type == 3 && key == 2 || type == 0 && Platform.getGameAction(key) == 53) {
                           Dialogs.setPhase(7);
                           Dialogs.confirmed = true;
                           break;
                        }

                        if (type == 3 && key == 7) {
                           Dialogs.setPhase(7);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 7:
                  // The early stage 0 tutorial goes from text 7 to 8 and then to play state 2.
                  if (proceed != 0) {
                     this.setState(8);
                  }
                  break;
               case 8:
               case 10:
               case 16:
               case 17:
               case 18:
               case 19:
               case 20:
               case 22:
               case 23:
               case 25:
                  if (proceed != 0) {
                     BattleScene.stop();
                     this.setState(2);
                  }
                  break;
               // These closing texts lead to message state 4.
               case 9:
               case 21:
               case 24:
                  if (proceed != 0) {
                     BattleScene.stop();
                     this.setState(4);
                  }
                  break;
               // These texts return to tutorial play state 12.
               case 11:
               case 13:
               case 14:
               case 15:
                  if (proceed != 0) {
                     BattleScene.stop();
                     this.setState(12);
                  }
                  break;
               // State 12 is a restricted play state: action 53 on any slot but 1 shows text 13
               // instead of acting, switching cycles all five slots without checking flags, and
               // evolving takes no items and checks no cost.
               case 12: {
                  if (type == 3 && key == 9) {
                     MessageOverlay.hide();
                     this.requestRedraw();
                     break;
                  }

                  int fire = type == 0 && action == 53 ? 1 : 0;
                  int shortcut = type == 3 && key == Progress.getCommandId(Progress.getForm()) ? 1 : 0;
                  if (Progress.getForm() != 1 && fire != 0) {
                     this.setState(13);
                     break;
                  }

                  this.playField.handleKey(type, action);
                  if (fire == 0 && shortcut == 0) {
                     if (type == 0) {
                        if (action == 50) {
                           int slot = Progress.getForm();
                           if (++slot >= 5) {
                              slot = 0;
                           }

                           Progress.setForm(slot);
                           this.playField.selectSlot(Progress.getSlotKey(slot), 100, 7);
                           this.refreshView();
                        } else if (action == 56) {
                           int slot = Progress.getForm();
                           if (--slot < 0) {
                              slot = 4;
                           }

                           Progress.setForm(slot);
                           this.playField.selectSlot(Progress.getSlotKey(slot), 100, 7);
                           this.refreshView();
                        }

                        // The first time slot 1 is reached here, text 14 is shown.
                        if (!this.slotOneTipShown && Progress.getForm() == 1) {
                           this.slotOneTipShown = true;
                           this.setState(14);
                        }
                     }
                     break;
                  }

                  int effect = Progress.getEvolveEffect(Progress.getForm());
                  if (this.playField.canUseItem()) {
                     this.playField.handleCommand(effect);
                     this.refreshView();
                     Config.addProgress(8);
                     Config.addProgress(9);
                     Config.addProgress(10);
                     IntroAnimation.play(Progress.getAnimationId(Progress.getForm()));
                  }
                  break;
               }
               default:
                  break;
            }

            // Key 0 toggles continuous auto play while cheats are on
            if (key == 48 && type == 0) {
               if (this.cheatActive) {
                  this.autoRepeat = !this.autoRepeat;
                  if (this.autoRepeat) {
                     this.autoPlay = true;
                  }
               }
               return;
            }
            break;
         case 30:
            BattleScene.handleKey(key, type);
            LevelScreen.onKey(key, type, action);
            return;
         case 31:
            GameController.onKey(key, type);
            return;
         case 32:
            Config.handleKey(key, type);
            return;
         case 33:
            GameScreen.onKeyEvent(key, type);
            return;
         case 34:
            MenuScreen.onKey(key, type);
            return;
         default:
            break;
      }
   }

   /**
    * Answers numbered conditions from the host; 37 is always true, 38 and 41 are always false, and
    * any unlisted id is false.
    */
   public final boolean checkCondition(int condition) {
      switch (condition) {
         case 35:
            if (this.languageIndex == -1) {
               return true;
            }
            break;
         case 36:
            return this.dialogOpen;
         case 37:
            return true;
         case 38:
            return false;
         case 39:
            // Conditions 39 and 40 pass codes 3 and 5 to the dialog and return its answer.
            return this.dialog.handleKey(3);
         case 40:
            return this.dialog.handleKey(5);
         case 41:
            return false;
         case 42:
            return GameController.isEnabled();
         case 43:
            if (Config.isComplete() && GameScreen.isFirstRun()) {
               return true;
            }
            break;
         case 44:
            return TextTable.isEnabled();
         default:
            break;
      }

      return false;
   }

   /**
    * Menu screens draw the bar background and then the menu; on screen 0 the popup is drawn last.
    */
   public final void paintOverlay(int screen, Graphics g, ListMenu menu) {
      SplashScreen.render(g);
      menu.paint(g);
      if (screen == 0 && this.overlay != null) {
         this.overlay.paint(g);
      }
   }

   public final void onCommand(int command) {
      switch (command) {
         // After this, isAllowed swaps menu 0 item 1 for item 7 the next time the menu is built.
         case 1:
            this.linksVisited = true;
            this.saveSettings();
            return;
         case 3:
            GameMidlet.instance.quitting = true;
            return;
         case 4: {
            int stage = LevelScreen.getCurrentStage();
            // Configures the play field for the current stage with that stage's id from
            // evolutionIds, whether the stage is not yet done, and the stage number plus one.
            this.playField.configure(evolutionIds[stage], !LevelScreen.isDone(stage), stage + 1);
            return;
         }
         case 9:
            this.playField.resetInput();
            this.paused = true;
            return;
         case 10:
         case 16: {
            // Command 16 reads option 0 and command 10 reads option 1, matching applyValue, which
            // fills item 0 in menu 3 and item 1 in menu 9; a nonzero selection mutes. Sound 458752
            // is then played with count 1.
            int item = command == 16 ? 0 : 1;
            setMuted(this.menu.itemSelectedIndex[item] != 0);
            Platform.playSound(458752, 1);
            return;
         }
         case 11:
         case 17:
            return;
         case 12:
            // Saves progress; the break after it ends the method just as a return would.
            this.saveProgress();
            break;
         case 13:
            // paused is set before resetLevel, so resetLevel only clears it and refreshes instead
            // of restarting the level.
            this.paused = true;
            this.playField.loadLevel();
            this.resetLevel();
            return;
         case 14:
            TextTable.setLoadAll(true);
            TextTable.disable();
            return;
         case 15:
            TextTable.setLoadAll(false);
            TextTable.disable();
            return;
         case 18:
         case 19: {
            TextTable.setLoadAll(this.menu.itemSelectedIndex[3] != 0);
            return;
         }
         case 20:
            this.languageIndex = this.menu.focusIndex;
            // Choosing the language that is already saved does nothing. A new language reloads config,
            // assets and strings.
            if (this.languageIndex != Platform.getLanguage()) {
               this.game.applyLanguage(this.languageIndex);
               this.saveSettings();
               Config.reset();
               this.loadAssets();
               MessageLog.loadStrings();
               return;
            }
            break;
         case 21:
            // Resets every part of the progress record and stores null for it; the settings record
            // is left as it is.
            Config.clearProgress();
            LevelScreen.clearData();
            Progress.reset();
            TextTable.reset();
            EventLog.itemCount = 0;
            GameController.enable();
            GameScreen.resetFirstRun();
            Platform.writeData("evolutiondata", null, 1);
            return;
         case 22:
            setMuted(true);
            return;
         case 23:
            setMuted(false);
            return;
         case 24:
            // Unlike command 20, this always applies and saves the language, even when it equals
            // the current one.
            this.languageIndex = this.menu.focusIndex;
            this.game.applyLanguage(this.languageIndex);
            this.saveSettings();
            return;
         default:
            break;
      }
   }

   /**
    * Returns the label for an item, or null for menu 0 items 4 and 11, which isAllowed also hides.
    * Menu 0 item 0 shows the dialog URL, and text 47 outside menus 0 and 2 is formatted with the
    * player name when one exists.
    */
   public final String getLabel(int menuId, int textId, int item) {
      if (menuId == 2) {
         if (item == 0 && this.hasBonus) {
            textId = 18;
         }
      } else if (menuId == 0) {
         if (item == 0) {
            return this.dialog.getUrl();
         }

         if (item == 11) {
            return null;
         }

         if (item == 4) {
            return null;
         }
      } else if (textId == 47 && this.hasPlayerName) {
         return Platform.format(Platform.getString(textId), new String[]{Platform.getPlayerName()});
      }

      return Platform.getString(textId);
   }

   /**
    * kind 1 assigns the small font to menus 6 and 7, kind 2 copies the current sound and text
    * settings into option selections, and kind 0 changes nothing.
    */
   public final void applyValue(int menuId, ListMenu menu, int kind) {
      if (kind != 0) {
         if (kind == 1) {
            switch (menuId) {
               case 6:
                  menu.setFonts(null, this.itemFont, this.itemFont);
                  break;
               case 7:
                  menu.setFonts(null, this.itemFont, this.itemFont);
                  return;
               default:
                  break;
            }
            return;
         }

         if (kind == 2) {
            int value;
            // setMuted stores mode 3 for muted and 0 for sound on, so mode 0 shows selection 0 and
            // any other mode shows 1.
            if (Platform.getSoundMode() == 0) {
               value = 0;
            } else {
               value = 1;
            }

            switch (menuId) {
               case 3:
                  menu.itemSelectedIndex[0] = value;
                  menu.itemSelectedIndex[3] = TextTable.isLoadAll() ? 1 : 0;
                  break;
               case 9:
                  menu.itemSelectedIndex[1] = value;
                  break;
               default:
                  return;
            }
         }
      }
   }

   public final boolean isMenuAvailable(int menuId) {
      if (menuId == 7 || menuId == 8) {
         // The language-choice menu 7 is hidden once a language is set. Both language menus are hidden when
         // there is only one language.
         if (menuId == 7 && this.languageIndex != -1) {
            return false;
         }

         if (Platform.getLanguages().length == 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * True only for the pairs (0, 1) and (2, 1).
    */
   public static boolean isValidPair(int first, int second) {
      if (second == 1) {
         if (first != 0 && first != 2) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Number of loadGroupStep calls the host makes for each group. Group 0 needs one step until it
    * has loaded, and group 4 reports 20 although only steps 0 to 3 do anything.
    */
   public final int getGroupStepCount(int group) {
      switch (group) {
         case 0:
            if (this.groupZeroLoaded) {
               return 0;
            }
            return 1;
         case 2:
            return 1;
         case 3:
            return 5;
         case 4:
            return 20;
         default:
            return 0;
      }
   }

   public final void loadGroupStep(int group, int step) {
      switch (group) {
         case 0:
            if (!this.groupZeroLoaded) {
               this.groupZeroLoaded = true;
            }
            break;
         case 3:
            if (step == 0) {
               this.dialogOpen = this.dialog.handleKey(2);
               return;
            }

            if (step == 1) {
               if (this.dialogOpen) {
                  this.dialog.buildScreens();
                  return;
               }
               break;
            }

            if (step != 2 && step == 3) {
               return;
            }
            break;
         case 4:
            if (step == 0) {
               // The first splash image is loaded again each time this step runs, unlike the
               // second one.
               this.splashImage = ImageCache.loadImage(2293763, 0, 1024);
               return;
            }

            if (step == 1) {
               // The second splash image is fetched only once and kept until release(4).
               if (this.secondSplashImage == null) {
                  this.secondSplashImage = Platform.getImage(131072);
               }
               return;
            }

            if (step == 2) {
               MessageLog.loadStrings();
               return;
            }

            if (step == 3) {
               this.loadAssets();
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Frees the resources of one group. Every call, even with an unlisted id, ends by releasing
    * everything held in ResourceCache.
    */
   public final void release(int id) {
      switch (id) {
         case 0:
            this.groupZeroLoaded = false;
            Config.reset();
            break;
         case 2:
            // Group 2 drops everything that loadResource(25, …) built for the HUD, items and
            // result dialog, so those steps must run again before screen 25 is used.
            HudRenderer.sprite = null;
            HudRenderer.powerBarSprite = null;
            EventLog.itemX = null;
            EventLog.itemY = null;
            EventLog.itemSprite = null;
            EventLog.counterPanel = null;
            EventLog.digitSprite = null;
            EventLog.digitOffsets = null;
            EffectSpawner.dispose();
            Dialogs.textOffset = null;
            Dialogs.currentPanel = null;
            Dialogs.firstPanel = null;
            Dialogs.defaultPanel = null;
            Dialogs.secondPanel = null;
            Dialogs.counterPanel = null;
            Dialogs.countFormat = null;
            if (this.playField != null) {
               this.playField.clearLevel();
            }
            break;
         case 4:
            this.splashImage = null;
            this.secondSplashImage = null;
            break;
         case 5:
            GameController.reset();
            break;
         case 6:
            GameScreen.unload();
            break;
         case 7:
            LevelScreen.release();
            break;
         default:
            break;
      }

      ResourceCache.getInstance().releaseAll();
   }

   /**
    * Number of loadResource steps the host runs for each screen.
    */
   public final int getLoadStepCount(int screen) {
      switch (screen) {
         case 19:
         case 20:
         case 21:
         case 24:
            return 100;
         case 25:
            if (this.paused) {
               return 0;
            }

            // Screen 25 needs 117 steps, 0 to 116: steps 0 to 3 load HUD, animation, text and
            // dialog parts, step 4 does nothing, and steps 5 to 116 feed map events 0 to 111.
            return 117;
         case 30:
            return 15;
         case 31:
            return 3;
         case 32:
            return 6;
         case 33:
            return 3;
         case 34:
            return 7;
         default:
            return 0;
      }
   }

   public final void setMutedFlag(boolean muted) {
      if (muted) {
         Platform.stopSound();
         // Muting stops the music and forces the next updateMusic to start it again.
         this.lastMusic = -1;
      } else {
         // Unmuting resets the game's timing instead of starting music here; the music returns at
         // the next updateMusic.
         GameMidlet.instance.resetTiming();
      }
   }

   /**
    * Performs one numbered loading step for a screen; screens 30 to 34 pass the step to their own
    * loaders along with a font.
    */
   public final void loadResource(int screen, int step) {
      switch (screen) {
         case 19:
         case 24:
            if (step == 1) {
               // For screens 19 and 24, step 1 sends code 4 to the dialog and then builds its
               // screens.
               this.dialog.handleKey(4);
               this.dialog.buildScreens();
               return;
            }
            break;
         case 20:
         case 21:
            if (step == 1) {
               // The link table starts with a count byte, then four ints per link, stored as
               // linkIds[row][link]; a count of 2 reads 1 + 32 bytes. On an IOException the rest
               // of the table stays zero. setup receives rows 1, 3, 0 and 2 in that order.
               byte[] data = Platform.readBytes(2031630);
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               DataInputStream in = new DataInputStream(stream);

               try {
                  byte count = in.readByte();
                  LinkMenu.linkIds = new int[4][count];

                  for (int column = 0; column < count; column++) {
                     for (int row = 0; row < 4; row++) {
                        LinkMenu.linkIds[row][column] = in.readInt();
                     }
                  }

                  in.close();
                  stream.close();
               } catch (IOException e) {
               }

               Platform.addCommand(34, 65584, null, 0);
               String[] links = LinkMenu.buildLinks();
               LinkMenu.setup(
                  LinkMenu.linkIds[1], LinkMenu.linkIds[3], LinkMenu.linkIds[0], LinkMenu.linkIds[2], links, 34, 5
               );
               return;
            }
            break;
         case 25:
            if (step == 0) {
               ResourceCache.getInstance().releaseAll();
               ResourceCache cache;
               // The cache is emptied first. Frames 0 to 3 of the HUD sprite then give the bar
               // offset and width and the x and step of three markers. Resource 2621461 is
               // requested with its result unused; refreshView requests the same id later.
               HudRenderer.sprite = (cache = ResourceCache.getInstance()).getResource(2490381);
               cache.getResource(2621461);
               HudRenderer.sprite.setFrame(0);
               int[] rect;
               HudRenderer.offsetX = (rect = HudRenderer.frameRect(HudRenderer.sprite))[0];
               HudRenderer.barWidth = rect[2];
               HudRenderer.sprite.setFrame(1);
               HudRenderer.markX1 = (rect = HudRenderer.frameRect(HudRenderer.sprite))[0];
               HudRenderer.markStep1 = rect[2];
               HudRenderer.sprite.setFrame(2);
               HudRenderer.markX2 = (rect = HudRenderer.frameRect(HudRenderer.sprite))[0];
               HudRenderer.markStep2 = rect[2];
               HudRenderer.sprite.setFrame(3);
               HudRenderer.markX3 = (rect = HudRenderer.frameRect(HudRenderer.sprite))[0];
               HudRenderer.markStep3 = rect[2];
               HudRenderer.powerBarSprite = cache.getResource(2490382);
               // Room for up to 10 items in flight toward the counter, starting empty.
               EventLog.itemX = new int[10];
               EventLog.itemY = new int[10];
               EventLog.writeIndex = 0;
               EventLog.itemSprite = cache.getResource(2359337);
               EventLog.counterPanel = cache.getResource(2555925);
               EventLog.digitSprite = cache.getResource(2818090);
               short[] data = EventLog.counterPanel.data;
               int offset = EventLog.counterPanel.getDataOffset();
               short count;
               // The first short at offset holds the entry count, and each entry takes five shorts
               // with its x at offset + 2 + 5i and its y at offset + 3 + 5i; entry 1 reads offset
               // + 7 and offset + 8.
               EventLog.digitOffsets = new int[count = data[offset]][2];

               for (int index = 0; index < count; index++) {
                  offset += 2;
                  EventLog.digitOffsets[index][0] = data[offset];
                  offset++;
                  EventLog.digitOffsets[index][1] = data[offset];
                  offset += 2;
               }

               cache.getResource(2490383);
               return;
            }

            if (step == 1) {
               IntroAnimation.load();
               return;
            }

            if (step == 2) {
               BattleScene.init(this.primaryText);
               return;
            }

            if (step == 3) {
               Dialogs.font = this.primaryText;
               EffectSpawner.init();
               ResourceCache cache;
               Dialogs.firstPanel = (cache = ResourceCache.getInstance()).getResource(2818059);
               Dialogs.defaultPanel = cache.getResource(2818051);
               Dialogs.secondPanel = cache.getResource(2818056);
               Dialogs.firstPanel.setRepeat(false);
               Dialogs.defaultPanel.setRepeat(false);
               Dialogs.secondPanel.setRepeat(false);
               // The counter text offset comes from shorts at offset + 2 and offset + 3, the same
               // layout as the first digit entry above.
               short[] data = (Dialogs.counterPanel = cache.getResource(2818053)).data;
               int offset = Dialogs.counterPanel.getDataOffset();
               Dialogs.textOffset = new int[2];
               offset += 2;
               Dialogs.textOffset[0] = data[offset];
               offset++;
               Dialogs.textOffset[1] = data[offset];
               Dialogs.countFormat = Platform.getString(73);
               Dialogs.hintText = Platform.getString(69);
               // The box width is measured with a five-digit value in the count format, so counts
               // up to five digits fit.
               Dialogs.boxWidth = Dialogs.font.stringWidth(Platform.format(Dialogs.countFormat, new String[]{"99999"}));
               Dialogs.warningText = Platform.getString(86);
               Dialogs.noticeText = Platform.getString(74);
               return;
            }

            // Steps from 5 on load the map piece by piece
            if (step != 4 && !this.paused && step >= 5) {
               this.playField.onEvent(step - 5);
               // Step 116 is the last map step: it finishes the level and sets the HUD tick count
               // from the play field. While paused, every map step is skipped and the loaded map
               // is kept.
               if (step - 5 == 111) {
                  this.playField.loadLevel();
                  HudRenderer.tickCount = this.playField.getKartClass();
                  return;
               }
            }
            break;
         case 30:
            LevelScreen.loadStage(step, this.primaryText);
            return;
         case 31:
            GameController.loadStep(step, this.primaryText);
            return;
         case 32:
            Config.init(step, this.primaryText);
            return;
         case 33:
            GameScreen.loadStep(step, this.primaryText);
            return;
         case 34:
            MenuScreen.setup(step, this.titleText, this.secondaryText);
            break;
         default:
            break;
      }
   }

   /**
    * Action 13 saves progress and then falls through to save the settings, action 10 saves only
    * the settings, and action 31 saves only progress.
    */
   public final void onAction(int action) {
      switch (action) {
         case 13:
            this.saveProgress();
         case 10:
            this.saveSettings();
            break;
         case 31:
            this.saveProgress();
            return;
         default:
            break;
      }
   }

   /**
    * Muted is stored as sound mode 3 and unmuted as 0; applyValue reads the mode back.
    */
   private static void setMuted(boolean muted) {
      int volume;
      if (muted) {
         volume = 3;
      } else {
         volume = 0;
      }

      Platform.setSoundMode(volume);
   }

   private void updateMusic(int screen) {
      // While suppressed is set, the music is left alone when the target screen is 21 or the last
      // menu code was 21.
      if (!this.suppressed || screen != 21 && this.lastMenuCode != 21) {
         int music = -1;
         // Menu-type screens share one track. Unlisted screens leave music at -1, which stops the
         // sound below.
         switch (screen) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 13:
            case 14:
            case 31:
            case 32:
            case 33:
            case 34:
               music = 393216;
               break;
            case 25:
            case 30:
               // On screen 25 the final stage uses its own fixed music. Otherwise the music comes
               // from the saved index's mode.
               if (screen == 25 && LevelScreen.isFinalStage()) {
                  music = 786432;
               } else {
                  music = Progress.getMusicId(LevelScreen.getSavedIndex());
               }
               break;
            default:
               break;
         }

         // Platform.playSound is called only when the value changes. Setting lastMusic to -1
         // elsewhere forces the next update to apply the music again.
         if (music == -1) {
            Platform.stopSound();
         } else if (music != this.lastMusic) {
            Platform.playSound(music, -1);
         }

         this.lastMusic = music;
      }
   }

   /**
    * Writes the 5-byte settings record: byte 0 is the language, byte 3 the link flag, byte 4
    * TextTable.loadAll, and bytes 1 and 2 stay zero.
    */
   private void saveSettings() {
      byte[] settings;
      (settings = new byte[5])[0] = (byte) this.languageIndex;
      settings[3] = this.linksVisited ? (byte) 1 : (byte) 0;
      settings[4] = TextTable.loadAll ? (byte) 1 : (byte) 0;
      Platform.writeData("evolutionsettings", settings, 1);
   }

   /**
    * Nothing is written while cheats are on. The write order must match the constructor's read
    * order.
    */
   private void saveProgress() {
      if (!this.cheatActive) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(stream);

         try {
            Config.save(out);
            LevelScreen.save(out);
            Progress.save(out);
            TextTable.writeState(out);
            out.writeInt(EventLog.itemCount);
            GameController.saveState(out);
            GameScreen.writeState(out);
            out.close();
            // writeData is reached only after every part is written, so an IOException leaves the
            // stored record unchanged.
            Platform.writeData("evolutiondata", stream.toByteArray(), 0);
         } catch (IOException e) {
         }
      }
   }

   /**
    * Only sets the flag; the next handleInput returns 0 and turns the overlay off.
    */
   public final void markDirty() {
      this.exitRequested = true;
   }

   /**
    * Decides which items setItem and setChoice add; any menu and item pair not listed is allowed.
    */
   private boolean isAllowed(int menuId, int item) {
      switch (menuId) {
         case 0:
            if (item == 3) {
               return true;
            } else if (item == 8) {
               return false;
            } else if (item == 1) {
               // Items 1 and 7 both need a link list and exclude each other through linksVisited,
               // so at most one of them appears.
               if (this.hasLinkList && !this.linksVisited) {
                  return true;
               }

               return false;
            } else if (item == 7) {
               if (this.hasLinkList && this.linksVisited) {
                  return true;
               }

               return false;
            } else if (item == 4) {
               return false;
            } else if (item == 0) {
               if (this.dialog.getUrl() != null) {
                  return true;
               }

               return false;
            } else if (item == 11) {
               return false;
            } else if (item == 9) {
               return this.hasPlayerName;
            } else {
               if (item == 3) {
                  return true;
               }
            }
            break;
         case 3:
            if (item == 0) {
               return true;
            } else if (item == 1) {
               return false;
            } else if (item == 2) {
               return false;
            } else if (item == 4) {
               // The language item in menu 3 appears only when more than one language exists,
               // matching isMenuAvailable.
               if (Platform.getLanguages().length > 1) {
                  return true;
               }

               return false;
            }
            break;
         case 9:
            if (item == 1) {
               return true;
            }

            if (item == 2) {
               return false;
            }
            break;
         default:
            break;
      }

      return true;
   }

   public final void setItems(int menuId, ListMenu menu, int mode, int itemCount, int align) {
      // Menus 7 and 8 get one row per language table entry. Their labels come from column 0 of each
      // entry.
      if (menuId != 7 && menuId != 8) {
         menu.init(mode, itemCount, align);
      } else {
         String[][] languages = Platform.getLanguages();
         menu.init(mode, languages.length, align);
         // Rows in menu 7 send action 24, which always applies the language, and rows in menu 8
         // send 20, which applies it only when it changes.
         int actionCode = menuId == 7 ? 24 : 20;

         for (int index = 0; index < languages.length; index++) {
            menu.setItem(index, ListMenu.ITEM, languages[index][0], null, actionCode);
         }
      }
   }

   /**
    * With an indicator sprite the title text is dropped; hasTitle is OR-ed, so this call can set
    * it but never clears it.
    */
   public final void setText(ListMenu menu, String title, Sprite indicator, int align) {
      menu.setTitle(indicator == null ? title : null, null, align);
      menu.hasTitle |= indicator != null;
      menu.titleIndicator = indicator;
   }

   public static void setTextImage(ListMenu menu, String title, Image image, int align) {
      menu.setTitle(image == null ? title : null, image, align);
   }

   public final void setValue(ListMenu menu, int value, int index) {
      menu.softKeyCodes[index] = value;
   }

   public final void setItem(int menuId, ListMenu menu, int index, int itemType, String label, Sprite icon, Image[] images, int actionCode) {
      if (this.isAllowed(menuId, index)) {
         if (icon != null) {
            menu.setItem(index, itemType, label, null, actionCode);
            menu.itemIcons[index] = icon;
            return;
         }

         menu.setItem(index, itemType, label, images, actionCode);
      }
   }

   public final void setChoice(int menuId, ListMenu menu, int index, String label, Sprite icon, Image[] images, String[] options, Sprite optionIcon, Image[] optionImages, int actionCode) {
      if (this.isAllowed(menuId, index)) {
         if (icon != null || optionIcon != null) {
            menu.setItemWithOptions(index, label, null, options, null, actionCode);
            // With sprite icons, the option count is raised to at least the option sprite's frame
            // count, so 2 options and 4 frames give 4.
            menu.itemOptionCount[index] = Math.max(menu.itemOptionCount[index], optionIcon != null ? optionIcon.frames.length : 0);
            menu.itemIcons[index] = icon;
            menu.itemOptionIcons[index] = optionIcon;
            return;
         }

         menu.setItemWithOptions(index, label, images, options, optionImages, actionCode);
      }
   }

   public static void setStyle(ListMenu menu, int style) {
      menu.setStyle(style);
   }

   /**
    * Full-screen menus are drawn at 0, 0 with the whole screen size; only the two left-right
    * styles get the fitted size computed below.
    */
   public final void layoutMenu(ListMenu menu) {
      int width = Platform.getWidth();
      int height = Platform.getHeight();
      int x = 0;
      int y = 0;
      // Popup menus are sized to their content and centred
      if (menu.style == ListMenu.STYLE_LEFTRIGHT || menu.style == ListMenu.STYLE_LEFTRIGHT_SHADED_TITLE) {
         int screenWidth = Platform.getWidth();
         int screenHeight = Platform.getHeight() - Platform.getSoftKeyHeight();
         // The first layout, with unlimited height, only measures the widths.
         menu.layout(screenWidth, Integer.MAX_VALUE, true);
         int titleSpan = 0;
         if (!menu.sideTitle) {
            titleSpan = Math.max(0, menu.titleLabelWidth + menu.titleIconWidth);
         }

         int widest = 0;
         for (int index = 0; index < menu.itemCount; index++) {
            widest = Math.max(widest, menu.itemLayout[(index << 2) + 2]);
         }

         // The width is the widest item plus the menu's fixed chrome (menu.width minus
         // contentWidth), but never less than the title. Trace: width 200, content 180 and widest
         // item 120 give 140.
         int contentWidth = Math.max(titleSpan, menu.width - (menu.contentWidth - widest));
         if (menu.compact) {
            contentWidth += 20;
         }

         width = contentWidth;
         menu.layout(width, screenHeight, true);
         // The visible height is rounded down to whole rows. Trace: content 130, viewport 100 and
         // SCROLL rows of 18 give 100 / 18 * 18 = 90.
         int visible = Math.min(menu.contentHeight, menu.viewportHeight);
         if (menu.mode == ListMenu.SCROLL) {
            int row = menu.itemFontHeight + menu.lineSpacing;
            visible = visible / row * row;
         } else if (menu.mode == ListMenu.LIST) {
            int line = menu.rowHeight;
            visible = visible / line * line;
         }

         height = menu.height - (menu.contentHeight - visible);
         // Compact menus get 20 extra pixels in both width and height.
         if (menu.compact) {
            height += 20;
         }

         x = screenWidth - width >> 1;
         y = screenHeight - height >> 1;
      }

      menu.setDrawPosition(x, y, width, height);
   }

   /**
    * False only for ids 6, 7, 17 and 18.
    */
   public static boolean isSolid(int id) {
      switch (id) {
         case 6:
         case 7:
         case 17:
         case 18:
            return false;
         default:
            return true;
      }
   }

   /**
    * Draws a loading screen at the given percent: a clipped logo once imageSets is loaded and the
    * current screen is not 6, otherwise a plain bar.
    */
   public final void paintProgress(Graphics g, int percent) {
      int width;
      int centerX = (width = Platform.getWidth()) >> 1;
      int height;
      int centerY = (height = Platform.getHeight()) >> 1;
      int third = height / 3;
      if (this.imageSets != null && this.screenId != 6) {
         g.setColor(65793);
         g.fillRect(0, 0, width, height);
         Sprite logo = this.imageSets[0];
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         // The clip top rises as percent grows, uncovering more of the logo. Trace with height 300
         // and logo data[3] of 80: third is 100, so the top is at 140 at 0% and at 60 at 100%.
         g.setClip(0, third + logo.data[3] * (50 - percent) / 100, width, height);
         logo.draw(g, centerX, centerY);
         this.titleText.drawString(g, this.footerText, centerX, height - this.titleText.getHeight(), 33);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         g.setColor(16711422);
         g.fillRect(0, 0, width, height);
         int barWidth = centerX;
         int barHeight = Math.max(height >> 6, 5);
         int barX = centerX - (barWidth >> 1);
         int barY = height - third;
         // The bar is half the screen wide and 1/64 of its height, at least 5 pixels, with a
         // 2-pixel inner margin. Trace at width 240 and 50%: bar 120, fill 116 * 50 / 100 = 58.
         int fill = (barWidth - 4) * percent / 100;
         g.setColor(0);
         g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
         g.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
      }
   }

   private void loadAssets() {
      // Images are decoded once. The footer string is reloaded every time, so it follows a language
      // change.
      if (this.imageSets == null) {
         int count = imageIds.length;
         this.imageSets = new Sprite[count];

         for (int index = 0; index < count; index++) {
            this.imageSets[index] = new Sprite(ImageCache.decodeFrame(imageIds[index], true), false);
         }
      }

      this.footerText = Platform.getString(68);
   }

   /**
    * While paused, only resumes the current state. Otherwise the level restarts: the tips are
    * cleared, state 0 starts the intro, and the slot moves down from the current form to the
    * nearest slot whose flag is set, or to 0 in early stage 0.
    */
   private final void resetLevel() {
      if (this.paused) {
         this.paused = false;
         this.refreshView();
      } else {
         this.slotOneTipShown = false;
         this.slotZeroTipShown = false;
         this.slotTwoTipShown = false;
         this.slotThreeTipShown = false;
         this.slotFourTipShown = false;
         this.stageTwoTipShown = false;
         this.slotHintEnabled = false;
         IntroAnimation.stop();
         BattleScene.reset();
         this.setState(0);
         int slot = Progress.getForm();
         if (LevelScreen.isEarlyStage() && LevelScreen.getCurrentStage() == 0) {
            slot = 0;
         } else {
            while (!Progress.getFlag(slot)) {
               slot--;
            }
         }

         Progress.setForm(slot);
         this.playField.selectSlot(Progress.getSlotKey(slot), 100, 7);
      }
   }

   /**
    * Every change resets stateTicks, refreshes soft keys for the new state and clears play field
    * input before the state's setup. States 3 and 4 call setState again when they have no text, so
    * 3 can pass through 4 straight to 5.
    */
   private final void setState(int newState) {
      this.stateTicks = 0;
      this.state = newState;
      this.refreshView();
      this.playField.clearInput();
      switch (newState) {
         case 0:
            Transition.start(0, 1100, null);
            return;
         case 3: {
            String message = LevelScreen.getMessage();
            LevelScreen.clearMessage();
            if (message != null) {
               BattleScene.reset();
               BattleScene.selectSprite(LevelScreen.getSavedIndex());
               BattleScene.setText(message);
               return;
            }

            this.setState(4);
            return;
         }
         case 4: {
            String text;
            if (MessageLog.logCount != 0 && MessageLog.log != null) {
               String format;
               // One log entry uses singleFormat and several use multipleFormat. Both receive
               // the joined log string.
               if (MessageLog.logCount == 1) {
                  format = MessageLog.singleFormat;
               } else {
                  format = MessageLog.multipleFormat;
               }

               text = Platform.format(format, new String[]{MessageLog.log});
            } else {
               text = null;
            }

            // The log is emptied whether or not it was shown, so each message appears once.
            MessageLog.log = "";
            MessageLog.logCount = 0;
            if (text != null) {
               if (LevelScreen.lastWasEnd) {
                  LevelScreen.lastWasEnd = false;
               }

               BattleScene.reset();
               BattleScene.selectSprite(LevelScreen.getSavedIndex());
               BattleScene.setText(text);
               return;
            }

            this.setState(5);
            break;
         }
         // Each text state resets BattleScene, picks a portrait sprite and sets one string;
         // onKeyAction decides which state comes next.
         case 7:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65554));
            return;
         case 8:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65555));
            return;
         case 9:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65556));
            return;
         case 10:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65557));
            return;
         case 11:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65558));
            return;
         case 13:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65559));
            return;
         case 14:
            BattleScene.reset();
            BattleScene.selectSprite(1);
            BattleScene.setText(Platform.getString(65560));
            return;
         case 15:
            BattleScene.reset();
            BattleScene.selectSprite(1);
            BattleScene.setText(Platform.getString(65561));
            return;
         case 16:
            BattleScene.reset();
            BattleScene.selectSprite(LevelScreen.getSavedIndex());
            BattleScene.setText(Platform.getString(65563));
            return;
         case 17:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65564));
            return;
         case 18:
            BattleScene.reset();
            BattleScene.selectSprite(2);
            BattleScene.setText(Platform.getString(65565));
            return;
         case 19:
            BattleScene.reset();
            BattleScene.selectSprite(3);
            BattleScene.setText(Platform.getString(65566));
            return;
         case 20:
            BattleScene.reset();
            BattleScene.selectSprite(4);
            BattleScene.setText(Platform.getString(65567));
            return;
         case 21:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65568));
            return;
         case 22:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65569));
            return;
         case 23:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65570));
            return;
         case 24:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65571));
            return;
         case 25:
            BattleScene.reset();
            BattleScene.selectSprite(0);
            BattleScene.setText(Platform.getString(65579));
            return;
         default:
            break;
      }
   }

   // Maps a value of 0..1000 to 0..1024
   private static final int toFixed(int value) {
      // Trace: 500 becomes 512000 / 1000 = 512, 1200 becomes 1228 and is clamped to 1024, and
      // negative input gives 0.
      int scaled;
      if ((scaled = (value << 10) / 1000) < 0) {
         scaled = 0;
      } else if (scaled > 1024) {
         scaled = 1024;
      }

      return scaled;
   }

   /**
    * A heavy play field always counts as tier 4; otherwise 666 and up is tier 3, 333 and up tier 2
    * and anything lower tier 1, so 500 is tier 2.
    */
   private final int getTier(int energy) {
      if (this.playField.isHeavy()) {
         return 4;
      } else if (energy >= 666) {
         return 3;
      } else {
         return energy >= 333 ? 2 : 1;
      }
   }

   /**
    * Clears the soft keys and overlay, then sets them for the current state. Text states get
    * command 15, which onKeyAction treats as proceed, along with overlay 23; play states get
    * command 9 and, when allowed, the slot prompt; state 5 passes to Dialogs.applyState.
    */
   private final void refreshView() {
      Platform.clearSoftKeys();
      MessageOverlay.hide();
      switch (this.state) {
         case 1:
         case 3:
         case 4:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
            Platform.setSoftKey(15, 0);
            MessageOverlay.show(23, ResourceCache.getInstance().getResource(2621461));
            return;
         case 2: {
            Platform.setSoftKey(9, 0);
            int slot = Progress.getForm();
            // The slot prompt appears only when enough items are collected for the slot's rank
            // step; with a step of 5 and 4 items it is not shown.
            if (EventLog.itemCount >= Progress.getRankStep(slot)) {
               this.showSlot(slot);
               return;
            }
            break;
         }
         case 5:
            Dialogs.applyState();
            break;
         case 12:
            Platform.setSoftKey(9, 0);
            if (Progress.getForm() == 1) {
               this.showSlot(1);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Sets the slot's command as a soft key and shows its button overlay, but only while the map is
    * in state 4.
    */
   private final void showSlot(int slot) {
      if (!this.slotHintEnabled) {
         return;
      }

      Platform.setSoftKey(Progress.getCommandId(slot), 0);
      MessageOverlay.show(Progress.getButtonId(slot), ResourceCache.getInstance().getResource(2621460));
   }

   /**
    * Receives play field events, since the constructor registers this object as the listener.
    */
   public final void onEvent(int event, Unit unit) {
      switch (event) {
         case 0:
            // Event 0 is a collected item: it starts at the unit's screen position and flies to
            // the counter in handleInput.
            EventLog.addItem(unit.screenX(), unit.screenY());
            Config.addProgress(16);
            Config.addProgress(17);
            this.refreshView();
            return;
         case 1:
            // Event 1 marks the current stage done.
            LevelScreen.markDone(LevelScreen.getCurrentStage());
            Config.addProgress(0);
            Config.addProgress(1);
            Config.addProgress(2);
            return;
         case 2:
            Config.addProgress(14);
            Config.addProgress(15);
            // Event 2 during tutorial play state 12 shows text 15.
            if (this.state == 12) {
               this.setState(15);
               return;
            }
            break;
         case 3:
            // Event 3 can show a tutorial text depending on the stage, and in stages past early
            // stage 1, zero or less energy ends the round with a grade 0 result.
            if (LevelScreen.isEarlyStage() && LevelScreen.getCurrentStage() == 0) {
               this.setState(10);
            } else if (LevelScreen.isEarlyStage()
               && LevelScreen.getCurrentStage() == 1
               && this.state == 12
               && unit.altitude < 49000) {
               this.setState(16);
            } else if (!this.stageTwoTipShown && LevelScreen.isEarlyStage() && LevelScreen.getCurrentStage() == 2) {
               this.stageTwoTipShown = true;
               this.setState(23);
            }

            // This check runs after any tip state has been set, so a stage can show a tip and open
            // the result dialog on the same event.
            if (this.playField.getEnergy() <= 0 && (!LevelScreen.isEarlyStage() || LevelScreen.getCurrentStage() >= 2)) {
               this.playField.handleCommand(10);
               Dialogs.open((short) 0, false, 0, 0, 1);
               return;
            }
            break;
         case 4: {
            int energy;
            // Event 4 ends a round. Energy is scored as at least 1, and perfect means exactly one
            // launch.
            if ((energy = this.playField.getEnergy()) <= 0) {
               energy = 1;
            }

            short previous = LevelScreen.getState(LevelScreen.getCurrentStage());
            boolean perfect = this.playField.getLaunchCount() == 1;
            boolean flagged = LevelScreen.isFlagged(LevelScreen.getCurrentStage());
            // Progress ids 11 to 13 are added only the first time a stage is finished with a
            // perfect run.
            if (perfect && !flagged) {
               Config.addProgress(11);
               Config.addProgress(12);
               Config.addProgress(13);
            }

            LevelScreen.setFlagged(LevelScreen.getCurrentStage(), perfect);
            // Early stages 0 and 1 always score 1000 and skip the grading below.
            if (LevelScreen.isEarlyStage() && LevelScreen.getCurrentStage() < 2) {
               LevelScreen.updateScore(LevelScreen.getCurrentStage(), 1000);
               if (previous != 1) {
                  Config.addProgress(18);
               }

               this.playField.handleCommand(9);
               Dialogs.open((short) 0, false, 0, 0, 0);
               return;
            }

            short grade;
            // Grade 1 plays commands 8 and 9 and adds progress 18 the first time that stage
            // reaches grade 1, grade 2 plays 7 and 9, and other grades play 10, with 6 played
            // first for grade 3.
            if ((grade = LevelScreen.updateScore(LevelScreen.getCurrentStage(), energy)) == 1) {
               if (previous != 1) {
                  Config.addProgress(18);
               }

               this.playField.handleCommand(8);
               this.playField.handleCommand(9);
            } else if (grade == 2) {
               this.playField.handleCommand(7);
               this.playField.handleCommand(9);
            } else {
               if (grade == 3) {
                  this.playField.handleCommand(6);
               }

               this.playField.handleCommand(10);
            }

            Dialogs.open(grade, perfect, energy, toFixed(this.playField.getEnergy()), this.getTier(this.playField.getEnergy()));
            return;
         }
         case 5:
            // Event 5 sets both the real and shown item counts to 10 at once, with no items in
            // flight.
            EventLog.itemCount = 10;
            EventLog.shownCount = 10;
            this.refreshView();
            return;
         case 6:
            // Event 6 opens a grade 0 result with 4 as its last argument.
            this.playField.handleCommand(10);
            Dialogs.open((short) 0, false, 0, 0, 4);
            break;
         default:
            break;
      }
   }
}
