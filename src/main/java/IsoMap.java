/*
 * Runs one level of an isometric track game on a 64 by 64 tile grid: it parses a level from bytes,
 * paints the terrain once onto an off-screen image, steps a launched player unit through terrain,
 * segment and unit collisions, and draws the scene each frame. Loading is staged through onEvent:
 * event 1 reads the bytes, event 2 parses them and builds the height, light and screen-cover maps,
 * events 4 to 7 paint the image a quarter at a time, and events 10 to 111 queue and preload
 * sprites. After loading, update advances a state machine in fixed 20 ms steps, moveKart
 * integrates motion for both the player and the trajectory preview, and render blits the image and
 * overlays animated stripes, segments, markers and units. The tile map, camera, sizes and
 * worldParams are static and are shared with the static helpers getHeight, screenX, screenY and
 * getTileSprite. Positions are fixed point with 1024 units per tile.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoMap {
  /**
   * Draws tile sprites into the map image with the alpha taken from lightMap; resetRenderers
   * empties its cache.
   */
  private static SpriteRenderer spriteRenderer;
  /**
   * Value of time when setState last ran; getElapsed measures from it.
   */
  private int stateStartTime;
  /**
   * Launches made this level: counted in state 3, raised to at least 1 by a skip, and reset by
   * loadLevel. Timed fuel drain for heavy classes starts only once it is above zero.
   */
  private int launchCount = 0;
  /**
   * Launch strength. It is set while charging from chargePower and throttle, read by moveKart in
   * state 3, and reused in state 17 as the magnitude the player keeps while spinning. setState(1)
   * and updateCameraZone zero it.
   */
  private int speed = 0;
  /**
   * Starts at 1000 per level. Heavy classes lose it over time and others lose it per launch;
   * segment hits and some units add to it. For heavy classes the listener gets event 6 while it is
   * zero or less.
   */
  private int fuel;
  /**
   * Shared slots: 0 and 1 are the view width and height, 2 and 3 the respawn point, 5 and 6 the
   * origin tile that screen projection measures from, 7 and 8 the level's start point, and 9 a
   * 16-bit value read at the end of the level.
   */
  private static int[] worldParams = new int[10];
  /**
   * Resource passed to Platform.readBytes on event 1.
   */
  private int trackId;
  /**
   * Level byte that picks tileSpriteIds and the default surface type: 7 for 0 and 1, 14 for 2 and
   * 3.
   */
  private int difficulty;
  /**
   * Signed level byte. At 10 or more the kart counts as heavy. It also divides the fuel costs, so
   * a larger value costs less per second or per launch.
   */
  private int kartClass;
  /**
   * Top-left of the view within the map image, in pixels. updateCamera clamps it to the image, and
   * render negates it briefly while drawing stripes.
   */
  private static int cameraX;
  private static int cameraY;
  /**
   * One short per unitStep by tileSize block of the map image, holding tileX - tileY of the tile
   * painted over that block last; isClear compares against it.
   */
  private short[][] collisionMap;
  /**
   * Sprite id per surface type for the level's difficulty, 31 entries; indices 24 to 29 serve as
   * wall pieces.
   */
  private static int[] tileSpriteIds;
  /**
   * Sixteen ids used for type 0 cells, picked by tile position.
   */
  private static int[] directionIds;
  /**
   * One off-screen image holding all the painted terrain. It persists across events 4 to 7, and
   * clearLevel drops it.
   */
  private static Image[][] mapImages;
  /**
   * Indexed [y][x]. The high byte is the surface type and the low byte the height in steps, where
   * 4 steps lift a tile by tileSize pixels.
   */
  private static short[][] tileMap;
  /**
   * Brightness offset per tile, added to 127 to give the alpha for that tile's sprites.
   */
  private static int[][] lightMap;
  /**
   * Signed hold counter for turning the aim, from -60 to 60; a quarter of it is added to the aim
   * angle each step.
   */
  private static int steerAccumulator;
  /**
   * Six bytes per rectangle from the level: shape, minX, minY, maxX, maxY and base height, in
   * tiles, with the max edges exclusive.
   */
  private static byte[][] obstacleData;
  /**
   * Six bytes per segment: the cached length over 256, two endpoints in half tiles, and the kind.
   * moveKart writes the length and turns a hit kind 2 into kind 4, which is then ignored.
   */
  private static byte[][] segmentData;
  /**
   * Simulation time of the last hit on each kind 1 segment, used for the flash in render.
   */
  private static int[] segmentHitTimes;
  /**
   * Six bytes per aim zone: target x, minX, minY, maxX, maxY and target y, all in tiles.
   */
  private static byte[][] zoneData;
  /**
   * Type 52 unit driven by the state machine; it is also kept in kartList.
   */
  private static Unit player;
  /**
   * Type 100 unit that is not in kartList. render runs it through moveKart to place the aim
   * markers, and moveKart skips fuel, unit contacts and falling for type 100.
   */
  private static Unit previewKart;
  /**
   * Type 70 unit whose angle is the launch heading. States 2, 10 and 12 wait on its own state.
   */
  private static Unit aimKart;
  
  /**
   * Entry 2 of a decoded sprite's data, read in the constructor; every other size derives from it.
   */
  private static int unitSize;

  
  /**
   * Half of unitSize; also the vertical spacing between repeated wall sprites.
   */
  private static int halfUnit;

  
  /**
   * Screen x change per tile step along x or y.
   */
  private static int unitStep;

  
  /**
   * Screen y change per tile step, a quarter of unitSize.
   */
  public static int tileSize;

  
  /**
   * Map image width: 32 unitSize, raised to the view width if that is larger.
   */
  private static int worldWidth;
  
  /**
   * Map image height: 32 halfUnit, raised to the view height if that is larger.
   */
  private static int worldHeight;
  
  /**
   * 0 to 1023 while charging, following a triangle wave; getChargePower reports it only in state
   * 1.
   */
  private int chargePower;
  /**
   * Whether type 48 units are loaded; collecting one clears it.
   */
  private boolean includeExtras;
  /**
   * Copied into type 24 units as their value.
   */
  private int stageNumber;
  /**
   * Raw bytes from event 1, parsed by loadLevel.
   */
  private byte[] levelData;
  /**
   * Sum of the real deltas given to update.
   */
  private int frameClock;
  /**
   * Simulation clock, advanced in 20 ms steps to catch up with frameClock.
   */
  private int time;
  /**
   * Percent applied to chargePower; selectSlot sets it to 100.
   */
  private int throttle;
  private int markerMode;
  /**
   * Item command 1 to 5. It is held until a moving step where canUseItem is true, then cleared.
   */
  private int pendingCommand;
  /**
   * Any other command, or -1 for none. The next step consumes it, and only 9, 10 and 11 change
   * state.
   */
  private int pendingInput = -1;
  private int fuelAccum;
  /**
   * x, y and altitude for each of the ten preview markers; the fourth slot is not read.
   */
  private int[][] markerPositions = new int[10][4];
  
  /**
   * True only during events 4 to 9; collisionMap is written only then.
   */
  private boolean rendering = false;
  /**
   * Every unit that is updated and drawn, kept roughly in depth order by update. Placeholders come
   * first, then level units, then the player and aim units, then units spawned later.
   */
  private Vector kartList;
  /**
   * Scratch space for drawNumber, which draws at most ten digits.
   */
  private int[] digitBuffer = new int[10];
  /**
   * Held-key bits from handleKey: 1, 2, 4 and 8 pan, 0x40 and 0x80 turn or steer, 0x100 and 0x200
   * steer, 0x400 charges or confirms, and 0x1000 skips.
   */
  private int inputFlags;
  /**
   * Current state; update returns it.
   */
  private int state;
  private boolean skipAllowed;
  private EvolutionScreen listener;
  
  public final int getKartClass() {
    return kartClass;
  }
  
  public final int getMode() {
    return state;
  }
  
  /**
   * Returns chargePower only while charging; -9999 signals that there is no charge to show.
   */
  public final int getChargePower() {
    if (state == 1) {
      return chargePower;
    }
    return -9999;
  }
  
  /**
   * Sets what the next event 1 and readLevel use, so it must come before onEvent(1).
   */
  public final void configure(int trackId, boolean includeExtras, int stageNumber) {
    this.stageNumber = stageNumber;
    this.includeExtras = includeExtras;
    this.trackId = trackId;
  }
  
  /**
   * Performs one loading step per event number, so the caller can spread loading over frames.
   * Events must come in order: 2 needs the bytes from 1, the painting events 4 to 7 need the maps
   * from 2 and the image that 4 creates, and 11 to 111 need the ids queued by 10. Events 3, 8 and
   * 9, and numbers outside 1 to 111, draw and load nothing.
   */
  public final void onEvent(int event) {
    if (event == 1) {
      clearLevel();
      levelData = Platform.readBytes(trackId);
      return;
    }
    if (event == 2) {
      // loadLevel parses the bytes and sets difficulty, the obstacles and the units before the map
      // below is built from them. Its own height lookups run against whatever tileMap exists
      // before this rebuild, which is why unit altitudes are recomputed further down.
      loadLevel();
      // Each cell packs the surface type in the high byte and the height in the low byte.
      tileMap = new short[64][64];
      // Coordinates -1, -1 are out of range, so this returns the difficulty default, 7 or 14.
      // Cells that no obstacle covers keep that type, and moveKart treats it as having no ground.
      int defaultType = getTileType(-1, -1);
      for (int col = 0; col < 64; ++col) {
        for (int row = 0; row < 64; ++row) {
          tileMap[row][col] = (short)(defaultType << 8);
        }
      }
      // The map image is made at least as big as the view, so updateCamera's upper clamp is at
      // least zero.
      if (worldHeight < worldParams[1]) {
        worldHeight = worldParams[1];
      }
      if (worldWidth < worldParams[0]) {
        worldWidth = worldParams[0];
      }
      // Obstacles are stamped in file order, so a later rectangle overwrites an earlier one where
      // they overlap.
      int length = obstacleData.length;
      for (int index = 0; index < length; ++index) {
        byte[] obstacle;
        byte minX = (obstacle = obstacleData[index])[1];
        byte minY = obstacle[2];
        byte maxX = obstacle[3];
        byte maxY = obstacle[4];
        byte value = obstacle[5];
        byte shape = obstacle[0];
        // Sorting the corners lets the file give them in either order; the loops then run from min
        // up to but not including max.
        if (minX > maxX) {
          byte tmp = minX;
          minX = maxX;
          maxX = tmp;
        }
        if (minY > maxY) {
          byte tmp = minY;
          minY = maxY;
          maxY = tmp;
        }
        for (int y = minY; y < maxY; ++y) {
          for (int x = minX; x < maxX; ++x) {
            int offset = 0;
            // Row 0 and column 0 are skipped along with anything outside the grid.
            if (x <= 0 || x >= 64 || y <= 0 || y >= 64) {
              continue;
            }
            byte surface = shape;
            // Ramps add 4 height steps per tile across the rectangle. Shapes 2 and 16 rise with x,
            // 3 and 17 rise with y, 4 and 18 fall with y, and 5 and 19 fall with x. For example,
            // minX 10, value 8 and shape 2 give heights 8, 12 and 16 at x 10, 11 and 12.
            switch (shape) {
              case 2:
              case 16: {
                offset = x - minX << 2;
                break;
              }
              case 3:
              case 17: {
                offset = y - minY << 2;
                break;
              }
              case 4:
              case 18: {
                offset = maxY - y - 1 << 2;
                break;
              }
              case 5:
              case 19: {
                offset = maxX - x - 1 << 2;
                break;
              }
              // Shapes 8 to 11 split the rectangle along a diagonal. Cells on one side become flat
              // type 1, cells on the diagonal keep the shape so the painter can draw the diagonal
              // piece, and cells on the other side are left as they were. For shape 8 with minX
              // and minY 0, cell (0,2) becomes type 1, (1,1) stays 8 and (2,0) is untouched.
              case 8: {
                int dx = x - minX;
                int dy = y - minY;
                if (dx - dy < 0) {
                  surface = 1;
                  break;
                }
                if (dx - dy == 0) {
                  break;
                }
                continue;
              }
              case 9: {
                int dx = x - minX;
                int dy = y - minY;
                if (dx - dy > 0) {
                  surface = 1;
                  break;
                }
                if (dx - dy == 0) {
                  break;
                }
                continue;
              }
              // Shapes 10 and 11 use the other diagonal, where dx + dy equals the width minus one;
              // the edge is taken from the width alone.
              case 10: {
                int dx = x - minX;
                int dy = y - minY;
                int edge = maxX - minX - 1;
                if (dx + dy > edge) {
                  surface = 1;
                  break;
                }
                if (dx + dy == edge) {
                  break;
                }
                continue;
              }
              case 11: {
                int dx = x - minX;
                int dy = y - minY;
                int edge = maxX - minX - 1;
                if (dx + dy < edge) {
                  surface = 1;
                  break;
                }
                if (dx + dy == edge) {
                  break;
                }
                continue;
              }
              default:{
                break;
              }
            }
            // The low byte is the base plus the ramp offset masked to 8 bits, so a sum above 255
            // wraps around.
            tileMap[y][x] = (short)(offset + value & 255 | surface << 8);
          }
        }
      }
      // Units of type 4 and 5 brighten a square around them and types 41 and 59 darken it. The
      // weight is 2(r-1)^2 - dx^2 - dy^2, clamped at zero, and the effects of several units add
      // up. For radius 4 the centre gets 18, a cell 3 away on one axis gets 9, and the corner at
      // (3,3) gets 0.
      lightMap = new int[64][64];
      for (int index = 0; index < kartList.size(); ++index) {
        Unit unit = (Unit)kartList.elementAt(index);
        // Every unit's altitude is reset to the ground of the new map here, before the type check
        // that skips units that give no light.
        unit.altitude = getHeight(unit.x, unit.y);
        int sign = 1;
        int radius;
        switch (unit.type) {
          case 4: {
            radius = 4;
            break;
          }
          case 5: {
            radius = 6;
            break;
          }
          case 41: {
            radius = 4;
            sign = -1;
            break;
          }
          case 59: {
            radius = 6;
            sign = -1;
            break;
          }
          default:{
            continue;
          }
        }
        for (int dy = -radius; dy <= radius; ++dy) {
          for (int dx = -radius; dx <= radius; ++dx) {
            int x = dx + (unit.x >> 10);
            int y = dy + (unit.y >> 10);
            if (x < 0 || x >= 64 || y < 0 || y >= 64) {
              continue;
            }
            int weightValue;
            if ((weightValue = ((radius - 1) * (radius - 1) << 1) - dx * dx - dy * dy) < 0) {
              weightValue = 0;
            }
            lightMap[y][x] = weightValue * sign + lightMap[y][x];
          }
        }
      }
      // Sized from the final image size, with one short per unitStep by tileSize block.
      collisionMap = new short[worldHeight / tileSize][worldWidth / unitStep];
      return;
    }
    if (event == 3) {
      return;
    }
    // Events 4 to 9 mark the painting phase. Event 4 creates the map image once and fills it with
    // the background colour, events 4 to 7 each paint one quarter of the tile bands, and 8 and 9
    // draw nothing.
    if (event >= 4 && event <= 9) {
      rendering = true;
      if (event == 4 && mapImages == null) {
        mapImages = new Image[1][1];
        for (int row = 0; row < 1; ++row) {
          for (int col = 0; col < 1; ++col) {
            mapImages[0][0] = Image.createImage(worldWidth + 0 * unitStep, worldHeight);
          }
        }
      }
      if (event < 4 || event > 7) {
        rendering = false;
        return;
      }
      for (int row = 0; row < 1; ++row) {
        for (int col = 0; col < 1; ++col) {
          Graphics graphics = mapImages[0][0].getGraphics();
          if (event == 4) {
            graphics.setColor(5068123);
            graphics.fillRect(0, 0, worldWidth, worldHeight);
          }
          // Painting works in image coordinates, so the shared camera is zeroed; this also moves
          // the live view to the top-left until updateCamera runs again.
          cameraX = 0;
          cameraY = 0;
          int phase = event;
          // Events 4..7 each draw one quarter of the rows.
          phase -= 4;
          int screenWidth = worldWidth + 0 * unitStep;
          int shiftX = cameraX / unitSize;
          int shiftY = cameraY / halfUnit;
          // Tiles are walked in diagonal bands. Each band starts tileSize pixels lower than the
          // last, by stepping startX up or startY down in turn. Each step along a band adds one to
          // both x and y, which moves two unitStep right. cols covers the image width, and rows
          // adds 12 bands beyond the image height to reach tiles below the bottom edge whose
          // height can lift them into view.
          int cols = screenWidth / (unitStep << 1) + 3;
          int rows = worldHeight / tileSize + 12;
          int startX = worldParams[5] - 2 + shiftX + shiftY;
          int startY = worldParams[6] - 1 + shiftX - shiftY;
          // This event's share of bands: rows 40 and phase 1 give bands 10 to 20. The range is
          // inclusive at both ends, so a boundary band is painted by two consecutive events.
          int firstRow = rows * phase >> 2;
          int lastRow = rows * (phase + 1) >> 2;
          for (int band = 0; band < rows; ++band) {
            int tileY = startY;
            int tileX = startX;
            if ((band & 1) == 1) {
              --startY;
            } else {
              ++startX;
            }
            for (int step = 0; step < cols; ++step) {
              ++tileY;
              ++tileX;
              // The start coordinates must advance for every band, so bands outside this event's
              // share are skipped inside the loop rather than by starting the loop later.
              if (band < firstRow || band > lastRow) {
                continue;
              }
              int originX = worldParams[5];
              int originY = worldParams[6];
              int tileType = getTileType(tileX, tileY);
              // Isometric projection relative to the origin tile in worldParams 5 and 6: x + y
              // moves right by unitStep, and x - y moves down by tileSize.
              int drawX = (tileX + tileY - originX - originY + 1) * unitStep - cameraX;
              int drawY = (tileX - tileY - originX + originY - 1) * tileSize - cameraY;
              int spriteId = getTileSprite(tileType, tileX, tileY);
              int alpha = 128;
              int hasTile = 0;
              // Only tiles 2 to 62 are painted, which keeps the north and east neighbour reads
              // below inside the grid. For any other tile hasTile stays 0 and nothing is drawn.
              if (tileY > 1 && tileY < 63 && tileX > 1 && tileX < 63) {
                short cell;
                int cellType = (cell = tileMap[tileY][tileX]) >> 8 & 255;
                hasTile = 1;
                // Alpha is 127 plus the light offset, held between 0 and 200.
                if ((alpha = 127 + lightMap[tileY][tileX]) > 200) {
                  alpha = 200;
                }
                if (alpha < 0) {
                  alpha = 0;
                }
                // Four height steps lift a tile by tileSize pixels. heightNorth and heightEast are
                // the neighbour tops that the side walls run down to.
                int heightHere = (cell & 255) * tileSize >> 2;
                int heightNorth = (tileMap[tileY - 1][tileX] & 255) * tileSize >> 2;
                int heightEast = (tileMap[tileY][tileX + 1] & 255) * tileSize >> 2;
                drawY -= heightHere;
                int relX = tileX - originX;
                int relY = tileY - originY;
                // wallX1 and wallY1 mark where the wall toward the north neighbour ends, and
                // wallX2 and wallY2 the wall toward the east neighbour. A neighbour lower than
                // this tile leaves a gap that the wall loops fill.
                int wallX1 = (relX + relY - 1 + 1) * unitStep - cameraX;
                int wallY1 = (relX - relY + 1 - 1) * tileSize - heightNorth - cameraY;
                int wallX2 = (relX + 1 + relY + 1) * unitStep - cameraX;
                int wallY2 = (relX + 1 - relY - 1) * tileSize - heightEast - cameraY;
                int cellX = relX + originX;
                int cellY = relY + originY;
                spriteId = getTileSprite(cellType, cellX, cellY);
                int stepY = drawY + tileSize;
                // While painting, the screen blocks under this tile's column are stamped with
                // tileX - tileY. span is the height in whole tileSize rows less one, so heights 0
                // to 7 cover one block row, 8 to 11 cover two and 12 covers three. Each row stamps
                // two adjacent columns, which is why column 0 is excluded. A later-painted tile
                // overwrites earlier ones.
                if (collisionMap != null && rendering) {
                  int mapCol = cellX + cellY - originX - originY + 1;
                  int mapRow = cellX - cellY - originX + originY - 1;
                  int span;
                  if ((span = (cell & 255) >> 2) > 0) {
                    --span;
                  }
                  for (int depth = 0; depth <= span; ++depth) {
                    if (mapCol <= 0 || mapRow - depth < 0 || mapCol >= collisionMap[0].length || mapRow >= collisionMap.length) {
                      continue;
                    }
                    collisionMap[mapRow - depth][mapCol] = (short)(cellX - cellY);
                    collisionMap[mapRow - depth][mapCol - 1] = (short)(cellX - cellY);
                  }
                }
                // Diagonal shapes first draw, at this tile's spot, the sprite for the surface of a
                // diagonal neighbour, beneath the diagonal piece drawn last. Shape 8 also draws
                // its own wall column from sprites 24 and 25.
                switch (cellType) {
                  case 8: {
                    spriteRenderer.drawCached(graphics, drawX, wallY1, getTileSprite(getTileType(cellX + 1, cellY - 1), cellX, cellY), alpha);
                    while (stepY < wallY1) {
                      spriteRenderer.drawCached(graphics, wallX1 + unitStep, stepY, getTileSprite(24, cellX, cellY), alpha);
                      if ((stepY += halfUnit) >= wallY1) {
                        spriteRenderer.drawCached(graphics, drawX, wallY1, getTileSprite(25, cellX, cellY), alpha);
                      }
                    }
                    break;
                  }
                  case 10: {
                    spriteRenderer.drawCached(graphics, drawX, wallY1, getTileSprite(getTileType(cellX - 1, cellY - 1), cellX, cellY), alpha);
                    break;
                  }
                  case 11: {
                    spriteRenderer.drawCached(graphics, drawX, wallY2, getTileSprite(getTileType(cellX + 1, cellY + 1), cellX, cellY), alpha);
                    break;
                  }
                  default:{
                  }
                }
                // Wall toward the north neighbour: sprite 26 repeats every halfUnit from just
                // under this tile's top down to the neighbour's top, and sprite 27 closes it.
                // Shapes 8 and 10 skip it. If the neighbour is as high or higher, stepY already
                // reaches wallY1 and nothing is drawn.
                if (cellType != 8 && cellType != 10) {
                  while (stepY < wallY1) {
                    if (stepY <= wallY1 - halfUnit) {
                      spriteRenderer.drawCached(graphics, wallX1 + unitStep, stepY, getTileSprite(26, cellX, cellY), alpha);
                    }
                    if ((stepY += halfUnit) >= wallY1) {
                      if (wallY1 - drawY > halfUnit) {
                        spriteRenderer.drawCached(graphics, wallX1 + unitStep, wallY1 - halfUnit, getTileSprite(26, cellX, cellY), alpha);
                      }
                      spriteRenderer.drawCached(graphics, wallX1, wallY1 + tileSize, getTileSprite(27, cellX, cellY), alpha);
                    }
                  }
                }
                // The same for the east side with sprites 28 and 29, skipped for shapes 8 and 11.
                if (cellType != 8 && cellType != 11) {
                  int sideY = drawY + tileSize;
                  while (sideY < wallY2) {
                    if (sideY <= wallY2 - halfUnit) {
                      spriteRenderer.drawCached(graphics, wallX2 - unitStep, sideY, getTileSprite(28, cellX, cellY), alpha);
                    }
                    if ((sideY += halfUnit) >= wallY2) {
                      if (wallY2 - drawY > halfUnit) {
                        spriteRenderer.drawCached(graphics, wallX2 - unitStep, wallY2 - halfUnit, getTileSprite(28, cellX, cellY), alpha);
                      }
                      spriteRenderer.drawCached(graphics, wallX2, wallY2 + tileSize, getTileSprite(29, cellX, cellY), alpha);
                    }
                  }
                }
              }
              if (hasTile == 0) {
                continue;
              }
              // The top face is drawn after the walls, so it covers their upper ends.
              spriteRenderer.drawCached(graphics, drawX, drawY + tileSize, spriteId, alpha);
            }
          }
        }
      }
      rendering = false;
      return;
    }
    // Empties the sprite caches, then queues the frames that every current unit type needs, the
    // frames of types 101 and 102 that are spawned during play, and the marker sprite that
    // drawTrackMarkers fetches.
    if (event == 10) {
      resetRenderers();
      int size = kartList.size();
      for (int index = 0; index < size; ++index) {
        Unit unit = (Unit)kartList.elementAt(index);
        ResourceCache.getInstance().queue(Unit.frameIds(unit.type));
      }
      ResourceCache.getInstance().queue(Unit.frameIds(101));
      ResourceCache.getInstance().queue(Unit.frameIds(102));
      ResourceCache.getInstance().queue(new int[] { 2293794 });
      return;
    }
    if (event >= 11 && event <= 111) {
      // Events 11..111 preload the queued ids up to 0..100 percent of the list, one step per event.
      ResourceCache.getInstance().preload(event - 11);
    }
  }
  
  /**
   * Drops the per-level arrays, the map image and every unit in kartList, so the next level starts
   * empty. tileMap, lightMap, collisionMap and the static player, preview and aim units stay as
   * they are until the next load replaces them.
   */
  public final void clearLevel() {
    mapImages = null;
    resetRenderers();
    obstacleData = null;
    segmentData = null;
    segmentHitTimes = null;
    zoneData = null;
    levelData = null;
    if (kartList != null) {
      for (int index = 0; index < kartList.size(); ++index) {
        ((Unit)kartList.elementAt(index)).clear();
      }
      kartList = null;
    }
  }
  
  private static void resetRenderers() {
    spriteRenderer.clearCache();
    ImageCache.evictUnused();
  }
  
  /**
   * Derives every size from entry 2 of one sprite's data. If that entry is 32, halfUnit and
   * unitStep are 16, tileSize is 8, and the map image starts at 1024 by 512 pixels. The MathUtil
   * tables are set up here, before any sin, cos or sqrt call.
   */
  public IsoMap() {
    spriteRenderer = new SpriteRenderer();
    MathUtil.initTables();
    halfUnit = (unitSize = new Sprite(ImageCache.decodeFrame(2293832, true), true).data[2]) / 2;
    unitStep = unitSize >> 1;
    tileSize = halfUnit >> 1;
    worldWidth = unitSize << 6 >> 1;
    worldHeight = halfUnit << 6 >> 1;
  }
  
  /**
   * Applies the entry actions of the new state, then records the state and its start time. The
   * actions run before state is assigned, so anything they call, such as updateCamera in state 13,
   * still sees the previous state.
   */
  private void setState(int newState) {
    switch (newState) {
      // State 0 puts the aim unit on the player and takes the aim from the camera zone. There
      // is no break, so it also runs the state 1 reset below.
      case 0: {
        aimKart.x = player.x;
        aimKart.y = player.y;
        aimKart.altitude = player.altitude;
        Unit kart;
        if ((kart = findKartOfType(1)) != null) {
          kart.setState(1);
        }
        player.setState(1);
        aimKart.setState(1);
        updateCameraZone();
      }
      case 1: {
        speed = 0;
        chargePower = 0;
        break;
      }
      // Starts the aim unit's state 5 sequence; state 2 waits for it to end.
      case 2: {
        aimKart.setState(5);
        break;
      }
      // The player enters state 7, and state 9 then waits 2000 ms before moving on.
      case 9: {
        player.setState(7);
        break;
      }
      // States 10 and 12 put the aim unit 1000 units back on both axes from the player, on the
      // ground there, and start its state 9 or 10; update waits for that state to end.
      case 10: {
        aimKart.setState(9);
        aimKart.x = player.x - 1000;
        aimKart.y = player.y - 1000;
        aimKart.altitude = getHeight(aimKart.x, aimKart.y);
        break;
      }
      case 12: {
        aimKart.setState(10);
        aimKart.x = player.x - 1000;
        aimKart.y = player.y - 1000;
        aimKart.altitude = getHeight(aimKart.x, aimKart.y);
        break;
      }
      // Fifty camera steps settle the view before play, while the old state is still current. Unit
      // altitudes are refreshed, and the player goes back to the respawn point.
      case 13: {
        for (int step = 0; step < 50; ++step) {
          updateCamera(0);
        }
        int size = kartList.size();
        for (int index = 0; index < size; ++index) {
          Unit unit = (Unit)kartList.elementAt(index);
          unit.altitude = getHeight(unit.x, unit.y);
        }
        resetPlayer();
        break;
      }
      // The player enters state 4; update waits for it to reach 7 before respawning.
      case 15: {
        player.setState(4);
        break;
      }
      // Turns the current motion into a stored speed and heading and stops the player, so state 17
      // can spin it and relaunch it with the same speed.
      case 17: {
        speed = MathUtil.sqrt(player.velocityX * player.velocityX + player.velocityY * player.velocityY);
        player.angle = MathUtil.atan2(player.velocityX, player.velocityY);
        player.setState(23);
        player.velocityX = 0;
        player.velocityY = 0;
        steerAccumulator = 0;
        inputFlags = 0;
        break;
      }
      // Tells the listener with event 4.
      case 19: {
        listener.onEvent(4, player);
        break;
      }
    }
    state = newState;
    stateStartTime = time;
  }
  
  /**
   * Returns the first unit of type 1 in kartList, or null if there is none.
   */
  private Unit findKartOfType(int type) {
    int size = kartList.size();
    for (int index = 0; index < size; ++index) {
      Unit unit;
      if ((unit = (Unit)kartList.elementAt(index)).type == 1) {
        return unit;
      }
    }
    return null;
  }
  
  public final int currentTime() {
    return time;
  }
  
  private final int getElapsed() {
    return time - stateStartTime;
  }
  
  /**
   * Advances the level by a real delta in ms and returns the resulting state. Unit animation runs
   * once per call; the state machine, unit updates, depth sort and camera run once per 20 ms step.
   */
  public final int update(int delta) {
    for (int index = 0; index < kartList.size(); ++index) {
      Unit unit = (Unit)kartList.elementAt(index);
      unit.animate(delta);
    }
    // Heavy classes burn fuel over time once a launch has happened, while aiming, charging,
    // launching, moving or spinning. Each full 1000 ms removes 1000 / kartClass, so class 10 loses
    // 100 a second and 1000 fuel lasts ten seconds. At zero or less the listener gets event 6, and
    // again each later second while the state still qualifies.
    if (isHeavy() && launchCount > 0 && (state == 0 || state == 1 || state == 3 || state == 17 || state == 4) && (fuelAccum += delta) > 1000) {
      fuelAccum -= 1000;
      int fuelCost = 1000 / kartClass;
      fuel -= fuelCost;
      if (fuel < 1000) {
        fuel = fuel;
      }
      if (fuel <= 0) {
        listener.onEvent(6, player);
      }
    }
    // time is kept within 120 ms behind and 20 ms ahead of frameClock, so after a long pause at
    // most six steps run and the rest of the gap is dropped. For example, a 500 ms delta moves
    // time to frameClock - 120 and runs six steps.
    frameClock += delta;
    if (time < frameClock - 120) {
      time = frameClock - 120;
    }
    if (time > frameClock + 20) {
      time = frameClock + 20;
    }
    // The simulation advances in fixed 20 ms steps.
    while (time < frameClock) {
      time += 20;
      // A queued command is applied once, at the start of the next step.
      if (pendingInput != -1) {
        int pending = pendingInput;
        pendingInput = -1;
        switch (pending) {
          case 9: {
            setState(10);
            break;
          }
          case 10: {
            setState(12);
            break;
          }
          case 11: {
            setState(11);
            break;
          }
        }
      }
      int inputs = inputFlags;
      switch (state) {
        // Aiming: the player's spot becomes the respawn point. Holding 0x40 or 0x80 turns the aim,
        // faster the longer it is held: the counter climbs by one per step to 60 and a quarter of
        // it is added, so the turn rate grows from 0 to 15. Pressing the other way resets the
        // counter first. 0x400 starts charging, and with neither a turn nor a charge key the
        // counter goes back to zero.
        case 0: {
          worldParams[2] = player.x;
          worldParams[3] = player.y;
          if ((inputs & 0x40) != 0) {
            if (steerAccumulator < 0) {
              steerAccumulator = 0;
            }
            if (steerAccumulator < 60) {
              ++steerAccumulator;
            }
            aimKart.angle += steerAccumulator >> 2;
          } else if ((inputs & 0x80) != 0) {
            if (steerAccumulator > 0) {
              steerAccumulator = 0;
            }
            if (steerAccumulator > -60) {
              --steerAccumulator;
            }
            aimKart.angle += steerAccumulator >> 2;
          } else if ((inputs & 0x400) != 0) {
            setState(1);
          } else {
            steerAccumulator = 0;
          }
          // With skipping allowed, 0x1000 moves the player onto the type-1 unit, if there is one,
          // gives it a small upward speed and switches to the moving state. launchCount is raised
          // to 1, so fuel drain applies.
          if (skipAllowed && (inputs & 0x1000) != 0) {
            Unit found;
            if ((found = findKartOfType(1)) != null) {
              player.x = found.x;
              player.y = found.y;
              player.altitude = found.altitude;
            }
            player.velocityX = 0;
            player.velocityY = 0;
            player.velocityZ = 10;
            if (launchCount < 1) {
              launchCount = 1;
            }
            setState(4);
            moveKart(player);
          }
          break;
        }
        // Charging: releasing within the first 150 ms returns to aiming. After that, power follows
        // a triangle wave between 0 and 1023 with a period of about 3.1 s; for example, 1000 ms
        // past the 150 ms gives 333000 >> 9 = 650, and 2000 ms gives 1300, which folds to 747.
        // Releasing freezes chargePower and switches to state 2; while the key is held, speed
        // follows power times the throttle percent.
        case 1: {
          int chargeTime;
          if ((chargeTime = time - stateStartTime) < 150) {
            if ((inputs & 0x400) == 0) {
              setState(0);
            }
            break;
          }
          int phaseTime;
          int power;
          if ((power = (phaseTime = chargeTime - 150) * 333 >> 9 & 2047) > 1023) {
            power = 2047 - power;
          }
          chargePower = power;
          int scaled = power * throttle / 100;
          if ((inputs & 0x400) == 0) {
            setState(2);
            break;
          }
          speed = scaled;
          break;
        }
        // Waits for the aim unit to finish its state 5 before the launch step. A charge under 512
        // resets the aim unit to state 1.
        case 2: {
          if (aimKart.state != 5) {
            setState(3);
            if (chargePower < 512) {
              aimKart.setState(1);
            }
          }
          break;
        }
        // Launch step: moveKart adds the charged speed because state is still 3. Held keys are
        // dropped, the launch is counted, and a light class pays 1000 / (3 kartClass) fuel, for
        // example 166 at class 2.
        case 3: {
          moveKart(player);
          inputFlags = 0;
          ++launchCount;
          chargePower = 0;
          if (!isHeavy()) {
            fuel -= 1000 / (3 * kartClass);
          }
          setState(4);
          break;
        }
        // Steering: each direction bit nudges the velocity by 20 along a diagonal of the grid.
        // There is no break, so the state 4 step below also runs. canUseItem is false in state 18,
        // so pending item commands wait until state 4.
        case 18: {
          if ((inputs & 0x100) != 0) {
            player.velocityX -= 20;
            player.velocityY += 20;
          }
          if ((inputs & 0x200) != 0) {
            player.velocityX += 20;
            player.velocityY -= 20;
          }
          if ((inputs & 0x40) != 0) {
            player.velocityX -= 20;
            player.velocityY -= 20;
          }
          if ((inputs & 0x80) != 0) {
            player.velocityX += 20;
            player.velocityY += 20;
          }
        }
        // Moving: one physics step, then a pending item command if canUseItem allows it.
        case 4: {
          moveKart(player);
          if (pendingCommand != 0 && canUseItem()) {
            // Command 1 gives a small push and player state 21. Command 2 puts the player and the
            // type-1 unit in state 20, which widens that unit's pull in moveKart. Command 3 spawns
            // a type 101 unit and throws the player upward. Command 4 switches to the spin state
            // 17, and command 5 starts steering in state 18. Each acts only when the player unit
            // is in state 1, and the command is cleared either way.
            switch (pendingCommand) {
              case 1: {
                if (player.state == 1) {
                  player.velocityX = 10;
                  player.velocityY = 10;
                  player.velocityZ = 0;
                  player.setState(21);
                }
                break;
              }
              case 2: {
                if (player.state == 1) {
                  player.setState(20);
                  Unit found;
                  if ((found = findKartOfType(1)) != null) {
                    found.setState(20);
                  }
                }
                break;
              }
              case 3: {
                if (player.state == 1) {
                  acquireUnit(player.x, player.y, player.altitude, 101);
                  player.velocityZ = 10000;
                  player.setState(22);
                }
                break;
              }
              case 4: {
                if (player.state == 1) {
                  setState(17);
                }
                break;
              }
              case 5: {
                if (player.state == 1) {
                  player.setState(24);
                  setState(18);
                }
                break;
              }
            }
            pendingCommand = 0;
          }
          // A speed of 0 means the kart has come to rest, so play returns to aiming and listener
          // event 3 fires.
          if (player.speed == 0 && state != 15) {
            setState(0);
            listener.onEvent(3, player);
          }
          // The same skip as in state 0, also available while moving.
          if (skipAllowed && (inputs & 0x1000) != 0) {
            Unit found;
            if ((found = findKartOfType(1)) != null) {
              player.x = found.x;
              player.y = found.y;
              player.altitude = found.altitude;
            }
            player.velocityX = 0;
            player.velocityY = 0;
            player.velocityZ = 10;
            if (launchCount < 1) {
              launchCount = 1;
            }
            setState(4);
            moveKart(player);
          }
          break;
        }
        // After 2000 ms the player's position becomes the respawn point, and state 19 notifies the
        // listener.
        case 9: {
          if (getElapsed() > 2000) {
            worldParams[2] = player.x;
            worldParams[3] = player.y;
            setState(19);
          }
          break;
        }
        // States 10 and 12 wait for the aim unit to leave its state 9 or 10. State 11 has no step
        // of its own here.
        case 10: {
          if (aimKart.state != 9) {
            setState(11);
          }
          break;
        }
        case 12: {
          if (aimKart.state != 10) {
            setState(11);
          }
          break;
        }
        // Start of play: the respawn point is reset to the level start, one physics step settles
        // the player, and then aiming begins with the heading from the zone the player is in.
        case 13: {
          worldParams[2] = worldParams[7];
          worldParams[3] = worldParams[8];
          moveKart(player);
          setState(0);
          updateCameraZone();
          break;
        }
        // After a fall, waits for the player unit to reach state 7, then respawns it and continues
        // moving.
        case 15: {
          if (player.state == 7) {
            resetPlayer();
            setState(4);
          }
          break;
        }
        // Pauses for 1000 ms after a teleport before movement resumes.
        case 16: {
          if (getElapsed() > 1000) {
            player.setState(1);
            setState(4);
          }
          break;
        }
        // Spin: the heading turns 15 per step until 0x400 is held, then the stored speed is
        // applied along it.
        case 17: {
          player.angle += 15;
          if ((inputs & 0x400) != 0) {
            player.velocityX = speed * MathUtil.sin(player.angle) >> 10;
            player.velocityY = speed * MathUtil.cos(player.angle) >> 10;
            setState(4);
            player.setState(1);
          }
          break;
        }
      }
      // Each unit steps, then one swap pass reorders kartList for drawing. A unit moves ahead of
      // its predecessor when it has flag bit 1 and the predecessor does not, or when its x - y is
      // smaller. A unit can move forward only one place per step, so the order settles over
      // several steps.
      for (int index = 0; index < kartList.size(); ++index) {
        Unit unit;
        (unit = (Unit)kartList.elementAt(index)).update();
        if (index <= 0) {
          continue;
        }
        Unit previous = (Unit)kartList.elementAt(index - 1);
        if ((unit.flags & 0x1) != 0 && (previous.flags & 0x1) == 0 || unit.x - unit.y < previous.x - previous.y) {
          kartList.setElementAt(previous, index);
          kartList.setElementAt(unit, index - 1);
        }
      }
      // The camera follows after every step, with the held keys serving as pan flags.
      updateCamera(inputFlags);
    }
    return state;
  }
  
  /**
   * Stores the view size. Event 2 grows the map image to at least this size, and updateCamera uses
   * it for its bounds.
   */
  public static void setViewSize(int width, int height) {
    worldParams[0] = width;
    worldParams[1] = height;
  }
  
  /**
   * Re-initialises the aim unit where it stands with the given kind; throttle goes back to 100
   * percent and markerMode to 7.
   */
  public final void selectSlot(int kind, int reserved1, int reserved2) {
    throttle = 100;
    markerMode = 7;
    aimKart.init(aimKart.x, aimKart.y, aimKart.altitude, kind);
  }
  
  public final int getLaunchCount() {
    return launchCount;
  }
  
  public final int getEnergy() {
    return fuel;
  }
  
  /**
   * Parses levelData, puts the respawn point at the level start, and resets launches and fuel.
   * setState(13) settles the camera and resetPlayer places the player. Needs levelData from event
   * 1.
   */
  public final void loadLevel() {
    readLevel(new DataInputStream(new ByteArrayInputStream(levelData)));
    worldParams[2] = worldParams[7];
    worldParams[3] = worldParams[8];
    launchCount = 0;
    fuel = 1000;
    fuelAccum = 0;
    setState(13);
    resetPlayer();
  }
  
  /**
   * Commands 1 to 5 are held for the next eligible moving step. Commands 6, 7 and 8 spawn unit
   * 103, 104 or 105 on the type-1 unit, which must exist, since kart is dereferenced. Any other
   * value is queued for the next step of update.
   */
  public final void handleCommand(int command) {
    switch (command) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5: {
        pendingCommand = command;
        return;
      }
      case 6: {
        Unit kart = findKartOfType(1);
        acquireUnit(kart.x, kart.y, kart.altitude, 103);
        return;
      }
      case 7: {
        Unit kart = findKartOfType(1);
        acquireUnit(kart.x, kart.y, kart.altitude, 104);
        return;
      }
      case 8: {
        Unit kart = findKartOfType(1);
        acquireUnit(kart.x, kart.y, kart.altitude, 105);
        return;
      }
      default: {
        pendingInput = command;
        return;
      }
    }
  }
  
  /**
   * True only when the player unit is in state 1 during the moving state.
   */
  public final boolean canUseItem() {
    if (player.state == 1 && state == 4) {
      return true;
    }
    return false;
  }
  
  /**
   * Sets the aim rather than moving the camera. If the player's tile lies inside a zone rectangle,
   * with max edges exclusive, the aim heading is pointed at the centre of that zone's target tile,
   * and a later matching zone overrides an earlier one. It also zeroes speed.
   */
  private void updateCameraZone() {
    int tileX = player.x >> 10;
    int tileY = player.y >> 10;
    if (zoneData != null) {
      int length = zoneData.length;
      for (int index = 0; index < length; ++index) {
        byte[] zone;
        byte minX = (zone = zoneData[index])[1];
        byte maxX = zone[3];
        byte minY = zone[2];
        byte maxY = zone[4];
        if (tileX >= minX && tileX < maxX && tileY >= minY && tileY < maxY) {
          aimKart.angle = MathUtil.atan2((zone[0] << 10) + 512 - player.x, (zone[5] << 10) + 512 - player.y);
        }
      }
    }
    speed = 0;
  }
  
  /**
   * Moves the camera so the target stays inside a box on screen. By default the box spans 30 to 70
   * percent of the width and 40 to 80 percent of the height; on a 240 by 320 view that is x 72 to
   * 168 and y 128 to 256. Outside states 0, 10 and 12 the camera jumps just far enough to put the
   * target back on the box edge. In those three states it moves by at most margin per axis each
   * step.
   */
  private void updateCamera(int cameraFlags) {
    int margin = unitSize >> 2;
    int top = (worldParams[1] << 2) / 10;
    int bottom = (worldParams[1] << 3) / 10;
    int left = worldParams[0] * 3 / 10;
    int right = worldParams[0] * 7 / 10;
    int targetX = player.screenX();
    int targetY = player.screenY();
    // At the start of play the box is tighter, and the camera follows the type-1 unit instead of
    // the player.
    if (state == 13) {
      top = (worldParams[1] << 2) / 10;
      bottom = worldParams[1] * 6 / 10;
      left = (worldParams[0] << 2) / 10;
      right = worldParams[0] * 6 / 10;
      Unit kart;
      if ((kart = findKartOfType(1)) != null) {
        targetX = kart.screenX();
        targetY = kart.screenY();
      }
    }
    // While aiming, the camera holds still for 2000 ms, then keeps the player between 60 and 70
    // percent of the height until 5000 ms, then leads the target a short way along the aim
    // heading.
    if (state == 0) {
      if (getElapsed() < 2000) {
        return;
      }
      if (getElapsed() < 5000) {
        top = worldParams[1] * 6 / 10;
        bottom = worldParams[1] * 7 / 10;
        left = (worldParams[0] << 2) / 10;
        right = worldParams[0] * 6 / 10;
      } else {
        int sinA = MathUtil.sin(aimKart.angle) << 1;
        int cosA = MathUtil.cos(aimKart.angle) << 1;
        targetX += (sinA + cosA) * unitSize >> 11;
        targetY += (sinA - cosA) * halfUnit >> 11;
      }
    }
    int camX = cameraX;
    int camY = cameraY;
    if (state != 0 && state != 10 && state != 12) {
      if (targetX > right) {
        camX += targetX - right;
      }
      if (targetY > bottom) {
        camY += targetY - bottom;
      }
      if (targetX < left) {
        camX -= left - targetX;
      }
      if (targetY < top) {
        camY -= top - targetY;
      }
    } else {
      // In states 10 and 12 the vertical box narrows to a band around the usual bottom edge.
      if (state == 10 || state == 12) {
        top = bottom - (halfUnit << 1);
        bottom += halfUnit << 1;
      }
      // Pan bits 1, 2, 4 and 8 override following and move the camera diagonally by a quarter
      // unitSize per step.
      if ((cameraFlags & 1) != 0) {
        camX -= margin;
        camY -= margin;
      } else if ((cameraFlags & 2) != 0) {
        camX += margin;
        camY -= margin;
      } else if ((cameraFlags & 4) != 0) {
        camX -= margin;
        camY += margin;
      } else if ((cameraFlags & 8) != 0) {
        camX += margin;
        camY += margin;
      } else {
        if (targetX > right) {
          camX += margin;
        }
        if (targetY > bottom) {
          camY += margin;
        }
        if (targetX < left) {
          camX -= margin;
        }
        if (targetY < top) {
          camY -= margin;
        }
      }
    }
    // Clamps to the map image. The upper limits are at least zero because event 2 made the image
    // no smaller than the view.
    if (camX < 0) {
      camX = 0;
    }
    if (camY < 0) {
      camY = 0;
    }
    if (camX > worldWidth - worldParams[0]) {
      camX = worldWidth - worldParams[0];
    }
    if (camY > worldHeight - worldParams[1]) {
      camY = worldHeight - worldParams[1];
    }
    cameraX = camX;
    cameraY = camY;
  }
  
  /**
   * Advances one unit by one 20 ms step. It caps speed, applies surface drag and slope forces,
   * integrates position, resolves walls one axis at a time, settles vertical motion on the new
   * tile, then bounces off segments and reacts to nearby units. Velocity is in quarter position
   * units per step, so velocity 1700 moves 425 units, about 0.4 tile. Returns 1 after a segment
   * bounce or when the unit lands where there is no ground, otherwise 0.
   */
  private int moveKart(Unit kart) {
    if (kart.speed > 1700) {
      kart.rescale(1700);
    }
    short[][] tiles = tileMap;
    int oldX = kart.x;
    int oldY = kart.y;
    int oldAltitude = kart.altitude;
    int clearance;
    int tileX = oldX >> 10;
    int tileY = oldY >> 10;
    int tileType = 0;
    int tileHeight = 0;
    if (tileX >= 0 && tileY >= 0 && tileX < 64 && tileY < 64) {
      short cell;
      // Ground height under the old position: the low byte at 1024 units per step, plus, on ramps,
      // the fraction across the tile times 4, so a ramp climbs 4 steps per tile. Halfway across a
      // type 2 tile adds 2048.
      tileHeight = ((cell = tiles[tileY][tileX]) & 255) << 10;
      switch (tileType = cell >> 8 & 255) {
        case 2:
        case 16: {
          tileHeight += (oldX & 1023) << 2;
          break;
        }
        case 3:
        case 17: {
          tileHeight += (oldY & 1023) << 2;
          break;
        }
        case 4:
        case 18: {
          tileHeight += 1024 - (oldY & 1023) << 2;
          break;
        }
        case 5:
        case 19: {
          tileHeight += 1024 - (oldX & 1023) << 2;
          break;
        }
      }
    }
    // Clearance is the height above the ground under the old position, in fixed point (1024 per
    // height step).
    clearance = oldAltitude - tileHeight;
    kart.speed = MathUtil.sqrt(kart.velocityX * kart.velocityX + kart.velocityY * kart.velocityY);
    // Below speed 20, with vertical speed under 5, the kart is brought to rest. A speed of 0 also
    // skips drag and segment collisions.
    if (kart.speed < 20 && kart.velocityZ * kart.velocityZ < 25) {
      kart.speed = 0;
      kart.velocityX = 0;
      kart.velocityY = 0;
      kart.velocityZ = 0;
    }
    // Setting bit 0 of speed marks the unit as still moving even when its horizontal speed is
    // below the rest limit, so state 4 does not return to aiming while the unit rises or falls
    // fast. The same mark is used below for slopes, ramps and pushes.
    if (kart.velocityZ > 375 || kart.velocityZ < -375) {
      kart.speed |= 1;
    }
    int frictionX = 0;
    int frictionY = 0;
    if (kart.speed > 0) {
      int drag;
      // Surface 21 drags hardest and surface 20 least.
      if (tileType == 21) {
        drag = 10;
      } else if (tileType == 20) {
        drag = 1;
      } else {
        drag = 4;
      }
      // Friction is a drag of fixed size opposite the motion: the unit direction is
      // (velocity<<10)/speed, times drag, then scaled back by >>10. The clamp stops it from
      // overshooting zero, so drag never reverses a slow kart. For example, velocityX 3 alone with
      // drag 4 gives -4, which is clamped to -3.
      if ((frictionX = -((kart.velocityX << 10) / kart.speed) * drag >> 10) > 0 && frictionX > -kart.velocityX || frictionX < 0 && frictionX < -kart.velocityX) {
        frictionX = -kart.velocityX;
      }
      if ((frictionY = -((kart.velocityY << 10) / kart.speed) * drag >> 10) > 0 && frictionY > -kart.velocityY || frictionY < 0 && frictionY < -kart.velocityY) {
        frictionY = -kart.velocityY;
      }
    }
    // Within a quarter step of the ground, slopes 2 to 5 push 8 per step toward their low side,
    // and types 16 to 19 force at least 400 of velocity in the direction their height rises.
    if (clearance < 256) {
      switch (tileType) {
        case 2: {
          frictionX -= 8;
          break;
        }
        case 3: {
          frictionY -= 8;
          break;
        }
        case 4: {
          frictionY += 8;
          break;
        }
        case 5: {
          frictionX += 8;
          break;
        }
        case 16: {
          if (kart.velocityX < 400) {
            kart.velocityX = 400;
            break;
          }
          break;
        }
        case 17: {
          if (kart.velocityY < 400) {
            kart.velocityY = 400;
            break;
          }
          break;
        }
        case 18: {
          if (kart.velocityY > -400) {
            kart.velocityY = -400;
            break;
          }
          break;
        }
        case 19: {
          if (kart.velocityX > -400) {
            kart.velocityX = -400;
            break;
          }
          break;
        }
      }
    }
    // State 3 is the launch step: the charged speed is applied along the aim in aimKart.angle.
    if (state == 3) {
      frictionX += speed * MathUtil.sin(aimKart.angle) >> 9;
      frictionY += speed * MathUtil.cos(aimKart.angle) >> 9;
      kart.speed |= 1;
      // Launching from surface 21 also lifts the unit by 500.
      if (tileType == 21) {
        kart.altitude += 500;
      }
    }
    kart.velocityX += frictionX;
    kart.velocityY += frictionY;
    // Velocities are applied at a quarter per step.
    kart.x = oldX + (kart.velocityX >> 2);
    kart.y = oldY + (kart.velocityY >> 2);
    kart.altitude = oldAltitude + (kart.velocityZ >> 2);
    int newTileX = kart.x >> 10;
    int newTileY = kart.y >> 10;
    int newHeight = 0;
    int newType = 0;
    // Walls are tested one axis at a time: first the new column on the old row, then the new row
    // with whatever column survived. A tile more than 5 height steps above the unit's own height
    // blocks that axis, restores that coordinate and reflects that velocity at three quarters, so
    // the unit slides along walls. At altitude 2048 the ceiling is 7, and a tile of height 8
    // blocks.
    if (newTileX >= 0 && newTileY >= 0 && newTileX < 64 && newTileY < 64) {
      int cellAtX = tiles[tileY][newTileX] & 255;
      int ceiling = (kart.altitude >> 10) + 5;
      if (cellAtX > ceiling) {
        kart.velocityX = -kart.velocityX * 3 >> 2;
        kart.x = oldX;
        newTileX = oldX >> 10;
      }
      if ((newHeight = tiles[newTileY][newTileX] & 255) > ceiling) {
        kart.velocityY = -kart.velocityY * 3 >> 2;
        kart.y = oldY;
        newTileY = oldY >> 10;
      }
    }
    // Ground under the new position, computed as before; any ramp also marks the unit as moving.
    if (newTileX >= 0 && newTileY >= 0 && newTileX < 64 && newTileY < 64) {
      short cell;
      newHeight = ((cell = tiles[newTileY][newTileX]) & 255) << 10;
      switch (newType = cell >> 8 & 255) {
        case 2:
        case 16: {
          newHeight += (kart.x & 1023) << 2;
          kart.speed |= 1;
          break;
        }
        case 3:
        case 17: {
          newHeight += (kart.y & 1023) << 2;
          kart.speed |= 1;
          break;
        }
        case 4:
        case 18: {
          newHeight += 1023 - (kart.y & 1023) << 2;
          kart.speed |= 1;
          break;
        }
        case 5:
        case 19: {
          newHeight += 1023 - (kart.x & 1023) << 2;
          kart.speed |= 1;
          break;
        }
      }
    }
    // More than a quarter step above the ground, the unit falls with 500 per step of gravity, and
    // a smaller gap closes by half per step. At or below the ground the surface decides: flat
    // types snap the unit to the ground and bounce it up at half speed, ramps push it up by four
    // times the depth (or by 12384 when it is more than 3096 below), and types 6 and 21 stop
    // vertical motion.
    int heightDiff;
    if ((heightDiff = kart.altitude - newHeight) > 256) {
      kart.velocityZ -= 500;
      kart.speed |= 1;
    } else if (heightDiff > 0) {
      kart.velocityZ -= heightDiff >> 1;
    } else {
      switch (newType) {
        case 1:
        case 8:
        case 9:
        case 10:
        case 11:
        case 20:
        case 22: {
          if (kart.velocityZ < 0) {
            kart.velocityZ = -kart.velocityZ >> 1;
          }
          kart.altitude = newHeight;
          break;
        }
        case 2:
        case 3:
        case 4:
        case 5:
        case 16:
        case 17:
        case 18:
        case 19: {
          if (heightDiff > -3096) {
            kart.velocityZ -= heightDiff << 2;
            kart.altitude = newHeight;
            break;
          }
          kart.velocityZ += 12384;
          kart.altitude = newHeight;
          break;
        }
        case 6:
        case 21: {
          kart.velocityZ = 0;
          kart.altitude = newHeight;
          break;
        }
        // Any other type, including the difficulty default that fills uncovered cells, counts as
        // no ground. The preview just stops there and reports a hit. A real unit triggers state 15
        // once, is put on the ground, and the listener gets event 2. Segment and unit checks are
        // skipped in both cases.
        default: {
          if (kart.type == 100) {
            kart.velocityX = 0;
            kart.velocityY = 0;
            kart.velocityZ = 0;
            return 1;
          }
          if (state != 15) {
            setState(15);
            kart.altitude = getHeight(kart.x, kart.y);
            listener.onEvent(2, kart);
          }
          return 1;
        }
      }
    }
    int collided = 0;
    // Segment collisions run only for a moving unit near the ground, with less than 8 steps of
    // clearance before and after the move. Endpoints are in half tiles, so << 9 gives position
    // units. A unit is tested against a segment only inside the segment's bounding box widened by
    // 600.
    if (kart.speed > 0 && clearance < 8192 && heightDiff < 8192) {
      int hit = 0;
      int bestDist = Integer.MAX_VALUE;
      int length = segmentData.length;
      for (int index = 0; index < length; ++index) {
        byte[] obj;
        int x0 = (obj = segmentData[index])[1] << 9;
        int y0 = obj[2] << 9;
        int x1 = obj[3] << 9;
        int y1 = obj[4] << 9;
        // obj[0] caches the length divided by 256. The first test computes the exact length and
        // stores it, and later tests use the rounded-down copy.
        int cachedLen = (obj[0] & 255) << 8;
        int minX;
        int maxX;
        if (x0 < x1) {
          minX = x0;
          maxX = x1;
        } else {
          minX = x1;
          maxX = x0;
        }
        int minY;
        int maxY;
        if (y0 < y1) {
          minY = y0;
          maxY = y1;
        } else {
          minY = y1;
          maxY = y0;
        }
        int loX = minX - 600;
        int loY = minY - 600;
        maxX += 600;
        maxY += 600;
        if (kart.x >= loX && kart.x <= maxX && kart.y >= loY && kart.y <= maxY) {
          int boost = 0;
          // Kind 1 adds a boost of 130 and records hit times, kind 2 adds 200 and becomes kind 4
          // after one hit, and kind 4 is skipped; any other kind adds no boost.
          switch (obj[5]) {
            case 0: {
              boost = 0;
              break;
            }
            case 1: {
              boost = 130;
              break;
            }
            case 2: {
              boost = 200;
              break;
            }
            case 4: {
              continue;
            }
          }
          int dxObj = x1 - x0;
          int dyObj = y1 - y0;
          if (cachedLen == 0) {
            cachedLen = MathUtil.sqrt(dxObj * dxObj + dyObj * dyObj) | 1;
            obj[0] = (byte)(cachedLen >> 8);
          }
          // n is the unit direction along the segment scaled by 1024, cross is the signed distance
          // from the line, and dot is the distance along it. A dot below 0 means the unit is
          // before the start and a dot above the length means it is past the end; those ends act
          // as round posts of radius 400, since 160000 is 400 squared.
          int nx = (dxObj << 10) / cachedLen;
          int ny = (dyObj << 10) / cachedLen;
          int relX = kart.x - x0;
          int relY;
          int cross = (relY = kart.y - y0) * nx - relX * ny >> 10;
          int dot;
          if ((dot = relX * nx + relY * ny >> 10) < 0) {
            int ddx = kart.x - x0;
            int ddy = kart.y - y0;
            int dist2;
            // bestDist lets a segment respond only if it is nearer than every earlier one in range
            // during this step.
            if ((dist2 = ddx * ddx + ddy * ddy) <= 160000 && dist2 < bestDist) {
              bestDist = dist2;
              int pdx = oldX - x0;
              int pdy = oldY - y0;
              int pLen = MathUtil.sqrt(pdx * pdx + pdy * pdy) | 1;
              int pnx = (pdx << 10) / pLen;
              int pny = (pdy << 10) / pLen;
              // The direction from the post to the old position is the contact normal. When the
              // unit moves into it (vAlong < 0), adding 480/256 of the normal speed reverses it at
              // 7/8, and the sideways speed loses 1/8.
              int vAlong = kart.velocityX * pnx + kart.velocityY * pny >> 10;
              int vAcross = kart.velocityY * pnx - kart.velocityX * pny >> 10;
              if (vAlong < 0) {
                int bounce = -vAlong * 480 >> 8;
                int slide = -vAcross << 5 >> 8;
                kart.velocityX += bounce * pnx - slide * pny >> 10;
                kart.velocityY += bounce * pny + slide * pnx >> 10;
                hit = 1;
                if (obj[5] == 2 && kart.type != 100) {
                  obj[5] = 4;
                }
              }
            }
          } else if (dot <= cachedLen) {
            int sideDist2;
            if ((sideDist2 = cross * cross) <= 160000 && sideDist2 < bestDist) {
              bestDist = sideDist2;
              int vn = kart.velocityY * nx - kart.velocityX * ny >> 10;
              int vt = kart.velocityX * nx + kart.velocityY * ny >> 10;
              // vn * cross < 0 means the unit is moving toward the line from its side. The normal
              // part is reflected at 7/8, the along part loses 1/8, and then the kind's boost is
              // added along the new direction. For vn 256 the change is -480, which leaves -224.
              if (vn * cross < 0) {
                int bounceN = -vn * 480 >> 8;
                int bounceT = -vt << 5 >> 8;
                if (obj[5] == 2 && kart.type != 100) {
                  obj[5] = 4;
                }
                if (obj[5] == 1 && kart.type != 100) {
                  segmentHitTimes[index] = time;
                }
                kart.velocityX += bounceT * nx - bounceN * ny >> 10;
                kart.velocityY += bounceT * ny + bounceN * nx >> 10;
                // speed still holds the value from before the bounce and is nonzero here. The
                // boost is added along the new direction, measured against that old speed.
                int unitVX = (kart.velocityX << 10) / kart.speed;
                int unitVY = (kart.velocityY << 10) / kart.speed;
                kart.velocityX += boost * unitVX >> 10;
                kart.velocityY += boost * unitVY >> 10;
                hit = 1;
              }
            }
          } else {
            // Past the end: the same post response, around the second endpoint.
            int ddx = kart.x - x1;
            int ddy = kart.y - y1;
            int dist2;
            if ((dist2 = ddx * ddx + ddy * ddy) <= 160000 && dist2 < bestDist) {
              bestDist = dist2;
              int pdx = oldX - x1;
              int pdy = oldY - y1;
              int pLen = MathUtil.sqrt(pdx * pdx + pdy * pdy) | 1;
              int pnx = (pdx << 10) / pLen;
              int pny = (pdy << 10) / pLen;
              int vAlong = kart.velocityX * pnx + kart.velocityY * pny >> 10;
              int vAcross = kart.velocityY * pnx - kart.velocityX * pny >> 10;
              if (vAlong < 0) {
                int bounce = -vAlong * 480 >> 8;
                int slide = -vAcross << 5 >> 8;
                kart.velocityX += bounce * pnx - slide * pny >> 10;
                kart.velocityY += bounce * pny + slide * pnx >> 10;
                hit = 1;
                if (obj[5] == 2 && kart.type != 100) {
                  obj[5] = 4;
                }
              }
            }
          }
        }
      }
      collided = hit;
      // Any segment hit by a kart other than the preview adds 10 fuel and spawns effect unit 102
      // with value 10.
      if (hit != 0 && kart.type != 100) {
        fuel += 10;
        acquireUnit(kart.x, kart.y, kart.altitude, 102).value = 10;
      }
    }
    // Contacts with other units apply only to non-preview units that hit no segment this step.
    // They are skipped for a unit more than 10000 above the ground, and units with width 0 are
    // passed over.
    if (kart.type != 100) {
      if (collided == 0) {
        int size = kartList.size();
        for (int index = 0; index < size; ++index) {
          Unit other;
          if ((other = (Unit)kartList.elementAt(index)) == kart || other.width == 0) {
            continue;
          }
          int otherType = other.type;
          int otherX = other.x;
          int otherY = other.y;
          if (kart.altitude - getHeight(kart.x, kart.y) > 10000) {
            continue;
          }
          switch (otherType) {
            case 1:
            case 2:
            case 42:
            case 46:
            case 49: {
              int rangeSq;
              int innerSq;
              // Squared pull and push radii: type 49 reaches 2700 with a core of 500, type 42
              // reaches 900 and type 46 reaches 1024 with no core, type 1 reaches 3850 in its
              // state 20 and 850 otherwise, and the rest reach 850 with a core of 500.
              if (otherType == 49) {
                rangeSq = 7290000;
                innerSq = 250000;
              } else if (otherType == 42) {
                rangeSq = 810000;
                innerSq = 0;
              } else if (otherType == 46) {
                rangeSq = 1048576;
                innerSq = 0;
              } else if (otherType == 1 && other.state == 20) {
                rangeSq = 14822500;
                innerSq = 250000;
              } else {
                rangeSq = 722500;
                innerSq = 250000;
              }
              int dxT = otherX - kart.x;
              int dyT = otherY - kart.y;
              int d2;
              if ((d2 = dxT * dxT + dyT * dyT) < rangeSq) {
                // Between the core and the edge a force acts along the line to the other unit: 45
                // toward it by default, away for 42 and 46, and away with a sideways swirl for 49.
                // Type 42 also switches the other unit to state 4, and type 46 pays its fuel bonus
                // on each contact and goes to state 4 once its count passes 5. Speed is then
                // recomputed and capped at 1700.
                if (d2 >= innerSq) {
                  kart.speed |= 1;
                  int forward;
                  int side;
                  switch (otherType) {
                    case 49: {
                      forward = -45;
                      side = 7;
                      break;
                    }
                    case 42: {
                      forward = -870;
                      side = 0;
                      kart.velocityZ = kart.velocityZ;
                      other.setState(4);
                      break;
                    }
                    case 46: {
                      forward = -1700;
                      side = 0;
                      other.value++;
                      fuel += other.getFuelBonus();
                      if (other.value > 5) {
                        other.value = 0;
                        other.setState(4);
                      }
                      break;
                    }
                    default: {
                      forward = 45;
                      side = 0;
                    }
                  }
                  int len = MathUtil.sqrt(dxT * dxT + dyT * dyT) | 1;
                  int ux = (dxT << 10) / len;
                  int uy = (dyT << 10) / len;
                  kart.velocityX += ux * forward + uy * side >> 10;
                  kart.velocityY += uy * forward - ux * side >> 10;
                  kart.speed = MathUtil.sqrt(kart.velocityX * kart.velocityX + kart.velocityY * kart.velocityY);
                  if (kart.speed > 1700) {
                    kart.rescale(1700);
                  }
                  break;
                }
                // Inside the core the unit slows by 1/32 per step. Once it is under 500, a type-1
                // unit pays its bonus and the level moves to state 9, and a type-2 unit with a
                // link moves the kart onto the link at rest and pauses in state 16.
                kart.velocityX = kart.velocityX * 31 >> 5;
                kart.velocityY = kart.velocityY * 31 >> 5;
                if (kart.speed < 500) {
                  if (otherType == 1 && state != 9) {
                    fuel += other.getFuelBonus();
                    setState(9);
                    other.setState(2);
                  }
                  Unit link;
                  if (otherType == 2 && (link = other.link) != null) {
                    kart.x = link.x;
                    kart.y = link.y;
                    kart.altitude = getHeight(kart.x, kart.y);
                    kart.velocityX = 0;
                    kart.velocityY = 0;
                    kart.velocityZ = 0;
                    setState(16);
                    other.setState(8);
                    link.setState(8);
                  }
                }
              }
              break;
            }
            case 6:
            case 43:
            case 44:
            case 45:
            case 48:
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
              // These types respond to overlap. Type 50 drops the kart into state 15 at once. Type
              // 53 trips on first touch and does the same after 200 ms, or sooner if the kart is
              // slower than 34. Type 45, once it has been in state 1 for over 3000 ms, throws the
              // kart up by 10000 and goes to state 8.
              if (other.overlaps(kart)) {
                if (otherType == 50) {
                  if (state != 15) {
                    setState(15);
                  }
                  break;
                }
                if (otherType == 45 && other.state == 1 && other.elapsed() > 3000) {
                  kart.velocityZ = 10000;
                  kart.altitude += 10000;
                  other.setState(8);
                  break;
                }
                if (otherType == 53) {
                  if (other.state == 1) {
                    other.setState(8);
                  }
                  if (other.state == 8 && (other.elapsed() > 200 || kart.speed < 34) && state != 15) {
                    setState(15);
                  }
                  break;
                }
                // Types 54 and 55 reverse the y or x velocity and move the kart at once by the
                // full reversed amount.
                if (otherType == 54 && other.state == 1) {
                  kart.velocityY = -kart.velocityY;
                  kart.y += kart.velocityY;
                }
                if (otherType == 55 && other.state == 1) {
                  kart.velocityX = -kart.velocityX;
                  kart.x += kart.velocityX;
                }
                // Type 51 sets itself and its linked unit, if any, to state 8.
                if (otherType == 51) {
                  if (other.state == 1) {
                    other.setState(8);
                    Unit link;
                    if ((link = other.link) != null) {
                      link.setState(8);
                    }
                  }
                  break;
                }
                // Types 57, 43, 56 and 44 push 25 per step toward -x, +x, +y and -y.
                if (otherType == 57) {
                  kart.velocityX -= 25;
                  kart.speed |= 1;
                  break;
                }
                if (otherType == 43) {
                  kart.velocityX += 25;
                  kart.speed |= 1;
                  break;
                }
                if (otherType == 56) {
                  kart.velocityY += 25;
                  kart.speed |= 1;
                  break;
                }
                if (otherType == 44) {
                  kart.velocityY -= 25;
                  kart.speed |= 1;
                  break;
                }
                // Type 48 is picked up once: the listener gets event 1 and includeExtras is
                // cleared, so a later readLevel leaves type 48 out.
                if (otherType == 48 && other.state == 1) {
                  fuel = fuel;
                  listener.onEvent(1, other);
                  includeExtras = false;
                  other.setState(4);
                  break;
                }
                // Type 6 adds 50 fuel, spawns a type 102 unit carrying that amount, and notifies
                // the listener with event 0.
                if (otherType == 6 && other.state == 1) {
                  fuel += 50;
                  acquireUnit(other.x, other.y, other.altitude, 102).value = 50;
                  other.setState(4);
                  listener.onEvent(0, other);
                }
              }
              break;
            }
          }
        }
      }
    }
    if (collided != 0) {
      return 1;
    }
    return 0;
  }
  
  /**
   * Puts the player at the respawn point on the ground with no horizontal speed and a small
   * downward velocity, and returns both the player and aim units to state 1.
   */
  private static void resetPlayer() {
    player.setState(1);
    aimKart.setState(1);
    player.x = worldParams[2];
    player.y = worldParams[3];
    player.altitude = getHeight(player.x, player.y);
    player.velocityX = 0;
    player.velocityY = 0;
    player.velocityZ = -100;
    player.speed = 1;
  }
  
  /**
   * Outside 1 to 63 on either axis, or before tileMap exists, returns the difficulty default: 7
   * for 0, 1 and unlisted values, 14 for 2 and 3.
   */
  private int getTileType(int x, int y) {
    int type = 7;
    switch (difficulty) {
      case 0: {
        type = 7;
        break;
      }
      case 1: {
        type = 7;
        break;
      }
      case 2: {
        type = 14;
        break;
      }
      case 3: {
        type = 14;
        break;
      }
    }
    if (x > 0 && x < 64 && y > 0 && y < 64 && tileMap != null) {
      type = tileMap[y][x] >> 8 & 255;
    }
    return type;
  }
  
  // Coordinates are fixed-point with 10 fractional bits per tile.
  public static final int getHeight(int x, int y) {
    // At an exact tile corner the result is the highest of the four tiles that meet there, where a
    // ramp counts 4 steps more if its high edge touches that corner; a type 2 ramp of height 3 to
    // the west makes the corner at least 7. Elsewhere it is the tile's height plus the ramp
    // fraction times 4. Tiles on row or column 0, or off the grid, give 0.
    if (tileMap == null) {
      return 0;
    }
    int tileX = x >> 10;
    int tileY = y >> 10;
    int result = 0;
    if (tileX > 0 && tileX < 64 && tileY > 0 && tileY < 64) {
      if ((x & 1023) == 0 && (y & 1023) == 0) {
        short cell;
        int cellType = (cell = tileMap[tileY][tileX]) >> 8 & 255;
        int cellHeight = cell & 255;
        if (cellType == 5 || cellType == 4 || cellType == 19 || cellType == 18) {
          cellHeight += 4;
        }
        short northCell;
        int northType = (northCell = tileMap[tileY - 1][tileX]) >> 8 & 255;
        int northHeight = northCell & 255;
        if (northType == 5 || northType == 3 || northType == 19 || northType == 17) {
          northHeight += 4;
        }
        short westCell;
        int westType = (westCell = tileMap[tileY][tileX - 1]) >> 8 & 255;
        int westHeight = westCell & 255;
        if (westType == 4 || westType == 2 || westType == 18 || westType == 16) {
          westHeight += 4;
        }
        short nwCell;
        int nwType = (nwCell = tileMap[tileY - 1][tileX - 1]) >> 8 & 255;
        int nwHeight = nwCell & 255;
        if (nwType == 2 || nwType == 3 || nwType == 16 || nwType == 17) {
          nwHeight += 4;
        }
        if (cellHeight < northHeight) {
          cellHeight = northHeight;
        }
        if (cellHeight < westHeight) {
          cellHeight = westHeight;
        }
        if (cellHeight < nwHeight) {
          cellHeight = nwHeight;
        }
        result = cellHeight << 10;
      } else {
        short cell;
        int cellType = (cell = tileMap[tileY][tileX]) >> 8 & 255;
        result = (cell & 255) << 10;
        if (cellType != 0) {
          int offset = 0;
          switch (cellType) {
            case 2:
            case 16: {
              offset = x & 1023;
              break;
            }
            case 3:
            case 17: {
              offset = y & 1023;
              break;
            }
            case 4:
            case 18: {
              offset = 1023 - (y & 1023);
              break;
            }
            case 5:
            case 19: {
              offset = 1023 - (x & 1023);
              break;
            }
          }
          result += offset << 2;
        }
      }
    }
    return result;
  }
  
  public final boolean isHeavy() {
    if (kartClass >= 10) {
      return true;
    }
    return false;
  }
  
  /**
   * Draws the ten preview markers from markerPositions with one sprite, each a frame ahead of the
   * one before. The frame changes every 128 ms of simulation time, and the unsigned shift keeps
   * the value positive for the modulo.
   */
  private void drawTrackMarkers(int markerMode, Graphics graphics) {
    for (int index = 0; index < 10; ++index) {
      int x = markerPositions[index][0];
      int y = markerPositions[index][1];
      int height = markerPositions[index][2];
      int sx = screenX(x, y);
      int sy = screenY(x, y, height);
      Sprite markerSprite = ResourceCache.getInstance().getResource(2293794);
      int frame = (-time >>> 7) + index;
      markerSprite.setFrame(frame % markerSprite.data[4]);
      markerSprite.draw(graphics, sx, sy);
    }
  }
  
  /**
   * Links each type 51 unit to the first later type 54 or 55, and each type 2 unit to the first
   * later type 3, in kartList order, so file order decides the pairs. A unit with no later partner
   * keeps whatever link it had.
   */
  private void linkItems() {
    int size = kartList.size();
    for (int index = 0; index < size; ++index) {
      Unit unit;
      if ((unit = (Unit)kartList.elementAt(index)).type == 51) {
        for (int next = index + 1; next < size; ++next) {
          Unit candidate;
          if ((candidate = (Unit)kartList.elementAt(next)).type == 55 || candidate.type == 54) {
            unit.link = candidate;
            break;
          }
        }
      }
      if (unit.type == 2) {
        for (int next = index + 1; next < size; ++next) {
          Unit candidate;
          if ((candidate = (Unit)kartList.elementAt(next)).type == 3) {
            unit.link = candidate;
            break;
          }
        }
      }
    }
  }
  
  // Reads obstacles, segments, units, camera zones, the start position and track settings.
  private final void readLevel(DataInputStream stream) {
    // The format is a run of single bytes read with read(), counts unsigned and data signed:
    // obstacles of six bytes, segments of five (slot 0 stays 0 for the length cache), units of
    // five with the fourth skipped, and zones of six in the order minX, minY, maxX, maxY, target
    // x, target y. Then come start x and y, difficulty, the two origin bytes, kartClass and a
    // big-endian 16-bit value. Any exception is printed and parsing stops there.
    try {
      int obstacleCount;
      obstacleData = new byte[obstacleCount = stream.read()][6];
      for (int index = 0; index < obstacleCount; ++index) {
        byte[] obstacle;
        (obstacle = new byte[6])[0] = (byte)stream.read();
        obstacle[1] = (byte)stream.read();
        obstacle[2] = (byte)stream.read();
        obstacle[3] = (byte)stream.read();
        obstacle[4] = (byte)stream.read();
        obstacle[5] = (byte)stream.read();
        obstacleData[index] = obstacle;
      }
      int segmentCount;
      segmentData = new byte[segmentCount = stream.read()][6];
      segmentHitTimes = new int[segmentCount];
      for (int index = 0; index < segmentCount; ++index) {
        byte[] segment;
        (segment = new byte[6])[1] = (byte)stream.read();
        segment[2] = (byte)stream.read();
        segment[3] = (byte)stream.read();
        segment[4] = (byte)stream.read();
        segment[5] = (byte)stream.read();
        segmentData[index] = segment;
      }
      int unitCount = stream.read();
      kartList = new Vector();
      // Twenty units from the one-argument constructor go first, ahead of the level's units.
      for (int index = 0; index < 20; ++index) {
        kartList.addElement(new Unit(this));
      }
      for (int index = 0; index < unitCount; ++index) {
        byte unitX = (byte)stream.read();
        byte unitY = (byte)stream.read();
        byte altitude = (byte)stream.read();
        stream.read();
        byte type = (byte)stream.read();
        Unit unit;
        // Unit coordinates are in half tiles, so << 9 converts them to position units.
        switch ((unit = new Unit(this, unitX << 9, unitY << 9, altitude, type)).type) {
          case 1: {
            kartList.addElement(unit);
            break;
          }
          // Type 24 gets stageNumber as its value; type 48 is added only when includeExtras is set.
          case 24: {
            unit.value = stageNumber;
            kartList.addElement(unit);
            break;
          }
          case 48: {
            if (includeExtras) {
              kartList.addElement(unit);
            }
            break;
          }
          default: {
            kartList.addElement(unit);
            break;
          }
        }
      }
      linkItems();
      int zoneCount;
      zoneData = new byte[zoneCount = stream.read()][6];
      for (int index = 0; index < zoneCount; ++index) {
        byte[] zone;
        (zone = new byte[6])[1] = (byte)stream.read();
        zone[2] = (byte)stream.read();
        zone[3] = (byte)stream.read();
        zone[4] = (byte)stream.read();
        zone[0] = (byte)stream.read();
        zone[5] = (byte)stream.read();
        zoneData[index] = zone;
      }
      byte playerX = (byte)stream.read();
      byte playerY = (byte)stream.read();
      // Start point in position units: the half-tile coordinates plus 512 on x and minus 512 on y.
      worldParams[7] = (playerX << 9) + 512;
      worldParams[8] = (playerY << 9) - 512;
      // The player and aim units are appended after the level units. The preview unit stays out of
      // kartList, so the list loops neither draw nor update it.
      player = new Unit(this, worldParams[7], worldParams[8], 512, 52);
      previewKart = new Unit(this, worldParams[7], worldParams[8], 512, 100);
      aimKart = new Unit(this, worldParams[7], worldParams[8], 512, 70);
      kartList.addElement(player);
      kartList.addElement(aimKart);
      difficulty = stream.read();
      // Origin bytes are halved into whole tiles.
      worldParams[5] = (byte)stream.read() >> 1;
      worldParams[6] = (byte)stream.read() >> 1;
      kartClass = (byte)stream.read();
      int hiByte = stream.read() & 255;
      int trackValue = hiByte << 8 | stream.read() & 255;
      worldParams[9] = trackValue;
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs even after a parse failure. Difficulty 0 to 3 picks a 31-entry sprite table; any other
    // value leaves the previous table in place.
    directionIds = new int[] { 2293812, 2293828, 2293812, 2293828, 2293830, 2293806, 2293830, 2293806, 2293812, 2293828, 2293812, 2293828, 2293830, 2293806, 2293830, 2293806 };
    switch (difficulty) {
      case 0: {
        tileSpriteIds = new int[] { 2293806, 2293832, 2293816, 2293822, 2293797, 2293800, 2293804, 2293807, 2293818, 2293795, 2293825, 2293831, 2293827, 2293829, 2293814, 2293803, 2293819, 2293796, 2293809, 2293813, 2293799, 2293804, 2293827, 2293802, 2359300, 2359322, 2359303, 2359296, 2359316, 2359306, 2293829 };
        return;
      }
      case 1: {
        tileSpriteIds = new int[] { 2293806, 2293826, 2293821, 2293815, 2293811, 2293808, 2293804, 2293807, 2293833, 2293810, 2293820, 2293805, 2293827, 2293829, 2293814, 2293803, 2293819, 2293796, 2293809, 2293813, 2293799, 2293804, 2293827, 2293802, 2359298, 2359328, 2293850, 2359311, 2359299, 2359321, 2293829 };
        return;
      }
      case 2: {
        tileSpriteIds = new int[] { 2293806, 2293824, 2359327, 2293849, 2293801, 2359309, 2293804, 2293807, 2293823, 2359324, 2293817, 2293798, 2293827, 2293829, 2293814, 2293803, 2293819, 2293796, 2293809, 2293813, 2293799, 2293804, 2293827, 2293802, 2359310, 2359320, 2359314, 2359317, 2359302, 2359307, 2293829 };
        return;
      }
      case 3: {
        tileSpriteIds = new int[] { 2293806, 2359319, 2359297, 2359308, 2359305, 2359312, 2293804, 2293807, 2359313, 2359325, 2359301, 2359318, 2293827, 2293829, 2293814, 2293803, 2293819, 2293796, 2293809, 2293813, 2293799, 2293804, 2293827, 2293802, 2293851, 2359304, 2359326, 2359323, 2359329, 2359315, 2293829 };
        return;
      }
    }
  }
  
  /**
   * Reuses the first unit in state 7 by re-initialising it, or else appends a new one, and returns
   * it so callers can set its value.
   */
  private Unit acquireUnit(int x, int y, int altitude, int kind) {
    Unit found = null;
    int size = kartList.size();
    for (int index = 0; index < size; ++index) {
      Unit candidate;
      if ((candidate = (Unit)kartList.elementAt(index)).state == 7) {
        candidate.init(x, y, altitude, kind);
        found = candidate;
        break;
      }
    }
    if (found == null) {
      found = new Unit(this, x, y, altitude, kind);
      kartList.addElement(found);
    }
    return found;
  }
  
  /**
   * Draws in layers: the map image, animated stripes on obstacles of shapes 16 to 19, segment
   * walls, the preview markers while aiming or charging, then every unit in kartList order.
   * Returns at once while segmentData is null, before a level is parsed or after clearLevel.
   */
  public final void render(Graphics graphics) {
    if (segmentData == null) {
      return;
    }
    for (int row = 0; row < 1; ++row) {
      for (int col = 0; col < 1; ++col) {
        int offsetX = 0 - cameraX;
        int offsetY = 0 - cameraY;
        // The image is drawn only when it overlaps the view.
        if (0 < offsetX + worldWidth && 0 < offsetY + worldHeight && worldParams[0] > offsetX && worldParams[1] > offsetY && mapImages[0][0] != null) {
          graphics.drawImage(mapImages[0][0], offsetX, offsetY, 0);
        }
      }
    }
    int obstacleCount = obstacleData.length;
    // The camera is negated for the stripe loop so it can be added instead of subtracted, and it
    // is restored after the loop.
    cameraX = -cameraX;
    cameraY = -cameraY;
    for (int index = 0; index < obstacleCount; ++index) {
      byte[] obstacle;
      byte kind;
      if ((kind = (obstacle = obstacleData[index])[0]) != 16 && kind != 18 && kind != 17 && kind != 19) {
        continue;
      }
      int x1 = obstacle[1] - worldParams[5];
      int y1 = obstacle[2] - worldParams[6] + 1;
      int x2 = obstacle[3] - worldParams[5];
      int y2 = obstacle[4] - worldParams[6] + 1;
      byte value = obstacle[5];
      int phase;
      // phase shifts the stripes by up to two tiles and repeats every 2048 units, about 683 ms at
      // 3 units per ms; phaseScaled keeps their height on the ramp in step. Stripes are two tiles
      // apart, and each rises 8 steps from the last, matching the ramp's 4 steps per tile.
      int phaseScaled = (phase = time * 3 & 2047) << 2;
      switch (kind) {
        case 16: {
          int accum = 0;
          int fixedY1 = y1 << 10;
          int fixedY2 = y2 << 10;
          while (x1 < x2) {
            int fx = (x1 << 10) + phase;
            int heightFix = (accum + value << 10) + phaseScaled;
            accum += 8;
            // Height in 1024 units becomes pixels at tileSize per 4 steps.
            int liftPx = heightFix * tileSize >> 2 >> 10;
            int sxA = (fx + fixedY1) * unitStep >> 10;
            int sxB = (fx + fixedY2) * unitStep >> 10;
            int syA = (fx - fixedY1) * tileSize >> 10;
            int syB = (fx - fixedY2) * tileSize >> 10;
            int ya = syA + tileSize;
            int yb = syB + tileSize;
            int ax = sxA + cameraX;
            int ay = ya + cameraY;
            int bx = sxB + cameraX;
            int by = yb + cameraY;
            // Each stripe is three one-pixel lines stacked.
            graphics.setColor(13678079);
            graphics.drawLine(ax - unitStep, ay - liftPx - 2, bx - unitStep, by - liftPx - 2);
            graphics.setColor(9064167);
            graphics.drawLine(ax - unitStep, ay - liftPx - 1, bx - unitStep, by - liftPx - 1);
            graphics.setColor(3276926);
            graphics.drawLine(ax - unitStep, ay - liftPx, bx - unitStep, by - liftPx);
            x1 += 2;
          }
          break;
        }
        case 17: {
          int accum = 0;
          int fixedX1 = x1 << 10;
          int fixedX2 = x2 << 10;
          int along = y1;
          while (along < y2) {
            int fx = (along << 10) + phase;
            int heightFix = (accum + value << 10) + phaseScaled;
            accum += 8;
            int liftPx = heightFix * tileSize >> 2 >> 10;
            int sxA = (fixedX1 + fx) * unitStep >> 10;
            int sxB = (fixedX2 + fx) * unitStep >> 10;
            int syA = (fixedX1 - fx) * tileSize >> 10;
            int syB = (fixedX2 - fx) * tileSize >> 10;
            int ya = syA + tileSize;
            int yb = syB + tileSize;
            int ax = sxA + cameraX;
            int ay = ya + cameraY;
            int bx = sxB + cameraX;
            int by = yb + cameraY;
            graphics.setColor(13678079);
            graphics.drawLine(ax - unitStep, ay - liftPx - 2, bx - unitStep, by - liftPx - 2);
            graphics.setColor(9064167);
            graphics.drawLine(ax - unitStep, ay - liftPx - 1, bx - unitStep, by - liftPx - 1);
            graphics.setColor(3276926);
            graphics.drawLine(ax - unitStep, ay - liftPx, bx - unitStep, by - liftPx);
            along += 2;
          }
          break;
        }
        // Shapes 18 and 19 run against their fall: stripes start two tiles in, move the other way,
        // and drop 8 steps each from the top height at the far end.
        case 18: {
          int accum = 0;
          int fixedX1 = x1 << 10;
          int fixedX2 = x2 << 10;
          int heightBase = value + (y2 - y1 - 2 << 2);
          int along = y1 + 2;
          while (along < y2 + 2) {
            int fx = (along << 10) - phase;
            int heightFix = (accum + heightBase << 10) + phaseScaled;
            accum -= 8;
            int liftPx = heightFix * tileSize >> 2 >> 10;
            int sxA = (fixedX1 + fx) * unitStep >> 10;
            int sxB = (fixedX2 + fx) * unitStep >> 10;
            int syA = (fixedX1 - fx) * tileSize >> 10;
            int syB = (fixedX2 - fx) * tileSize >> 10;
            int ya = syA + tileSize;
            int yb = syB + tileSize;
            int ax = sxA + cameraX;
            int ay = ya + cameraY;
            int bx = sxB + cameraX;
            int by = yb + cameraY;
            graphics.setColor(13678079);
            graphics.drawLine(ax - unitStep, ay - liftPx - 2, bx - unitStep, by - liftPx - 2);
            graphics.setColor(9064167);
            graphics.drawLine(ax - unitStep, ay - liftPx - 1, bx - unitStep, by - liftPx - 1);
            graphics.setColor(3276926);
            graphics.drawLine(ax - unitStep, ay - liftPx, bx - unitStep, by - liftPx);
            along += 2;
          }
          break;
        }
        case 19: {
          int accum = 0;
          int fixedY1 = y1 << 10;
          int fixedY2 = y2 << 10;
          int heightBase = value + (x2 - x1 - 2 << 2);
          x1 += 2;
          while (x1 < x2 + 2) {
            int fx = (x1 << 10) - phase;
            int heightFix = (accum + heightBase << 10) + phaseScaled;
            accum -= 8;
            int liftPx = heightFix * tileSize >> 2 >> 10;
            int sxA = (fixedY1 + fx) * unitStep >> 10;
            int sxB = (fixedY2 + fx) * unitStep >> 10;
            int syA = (fx - fixedY1) * tileSize >> 10;
            int syB = (fx - fixedY2) * tileSize >> 10;
            int ya = syA + tileSize;
            int yb = syB + tileSize;
            int ax = sxA + cameraX;
            int ay = ya + cameraY;
            int bx = sxB + cameraX;
            int by = yb + cameraY;
            graphics.setColor(13678079);
            graphics.drawLine(ax - unitStep, ay - liftPx - 2, bx - unitStep, by - liftPx - 2);
            graphics.setColor(9064167);
            graphics.drawLine(ax - unitStep, ay - liftPx - 1, bx - unitStep, by - liftPx - 1);
            graphics.setColor(3276926);
            graphics.drawLine(ax - unitStep, ay - liftPx, bx - unitStep, by - liftPx);
            x1 += 2;
          }
          break;
        }
      }
    }
    cameraX = -cameraX;
    cameraY = -cameraY;
    // Each segment is drawn as tileSize stacked lines two pixels wide, shaded from colorA at the
    // bottom to colorB at the top, so it shows as a short wall. Kind 1 pulses with a triangle wave
    // on time and shows other colours for 200 ms after a hit; kind 4 and unlisted kinds are not
    // drawn.
    if (segmentData != null) {
      int phase;
      if ((phase = time << 1 & 2047) > 1023) {
        phase = 2047 - phase;
      }
      for (int band = 0; band < tileSize; ++band) {
        int segmentCount = segmentData.length;
        for (int index = 0; index < segmentCount; ++index) {
          int colorA;
          int colorB;
          switch (segmentData[index][5]) {
            case 0: {
              colorA = 14786560;
              colorB = 14810880;
              break;
            }
            case 1: {
              if (time - segmentHitTimes[index] > 200) {
                colorA = MathUtil.lerpColor(7733248, 7753472, 1024, phase);
                colorB = MathUtil.lerpColor(16712194, 16755456, 1024, phase);
                break;
              }
              colorA = 234880362;
              colorB = 16775403;
              break;
            }
            case 2: {
              colorA = 1638400;
              colorB = 14745600;
              break;
            }
            case 3: {
              colorA = 7864320;
              colorB = 14745600;
              break;
            }
            default: {
              continue;
            }
          }
          graphics.setColor(MathUtil.lerpColor(colorA, colorB, tileSize - 1, band));
          byte[] obj;
          int segX1 = (obj = segmentData[index])[1] << 9;
          int segY1 = obj[2] << 9;
          int segX2 = obj[3] << 9;
          int segY2 = obj[4] << 9;
          // Endpoints are lifted by their ground height, at tileSize pixels per 4 steps.
          int lift1 = getHeight(segX1, segY1) * tileSize >> 12;
          int rx1 = segX1 - (worldParams[5] << 10);
          int ry1 = segY1 - (worldParams[6] << 10);
          int sx1 = ((rx1 + ry1) * unitStep >> 10) - cameraX;
          int sy1 = ((rx1 - ry1) * tileSize >> 10) - lift1 - cameraY;
          int lift2 = getHeight(segX2, segY2) * tileSize >> 12;
          int rx2 = segX2 - (worldParams[5] << 10);
          int ry2 = segY2 - (worldParams[6] << 10);
          int sx2 = ((rx2 + ry2) * unitStep >> 10) - cameraX;
          int sy2 = ((rx2 - ry2) * tileSize >> 10) - lift2 - cameraY;
          // A segment whose ends project to one point is widened by one pixel so drawLine has a
          // span.
          if (sx2 == sx1 && sy2 == sy1) {
            ++sx2;
            ++sy2;
          }
          graphics.drawLine(sx1, sy1 - band, sx2, sy2 - band);
          graphics.drawLine(sx1 + 1, sy1 - band, sx2 + 1, sy2 - band);
        }
      }
    }
    // While aiming, the preview unit starts at the player with a fixed speed of 1360 along the aim
    // and is stepped through moveKart. Each of the ten markers lands after two steps or at the
    // first bounce, and the next one continues from there. rescale holds the speed at 1360 so drag
    // does not shorten the path. While charging, the markers from the last aiming frame are
    // reused.
    if (state == 0) {
      previewKart.x = player.x;
      previewKart.y = player.y;
      previewKart.altitude = player.altitude;
      previewKart.velocityX = 1360 * MathUtil.sin(aimKart.angle) >> 9;
      previewKart.velocityY = 1360 * MathUtil.cos(aimKart.angle) >> 9;
      previewKart.velocityZ = 0;
      for (int index = 0; index < 10; ++index) {
        int steps = 0;

        while (steps < 2) {
          ++steps;
          previewKart.rescale(1360);
          int hitResult = moveKart(previewKart);
          if (steps == 2 || hitResult == 1) {
            markerPositions[index][0] = previewKart.x;
            markerPositions[index][1] = previewKart.y;
            markerPositions[index][2] = previewKart.altitude;
            break;
          }
        }
      }
      drawTrackMarkers(markerMode, graphics);
    }
    if (state == 1) {
      drawTrackMarkers(markerMode, graphics);
    }
    for (int index = 0; index < kartList.size(); ++index) {
      ((Unit)kartList.elementAt(index)).render(graphics);
    }
  }
  
  /**
   * Splits value into up to ten decimal digits, least significant first, and draws them right to
   * left centred on x, spaced by the sprite's data entry 2. The sign is dropped. For 305 with
   * spacing 8, the digits 5, 0 and 3 land at x + 8, x and x - 8.
   */
  public final void drawNumber(Graphics graphics, int resourceId, int value, int x, int y) {
    Sprite sprite = ResourceCache.getInstance().getResource(resourceId);
    int digits = 0;
    do {
      digitBuffer[digits] = Math.abs(value % 10);
      value /= 10;
      ++digits;
    } while (value != 0 && digits < digitBuffer.length);
    short spacing;
    int totalWidth = (spacing = sprite.data[2]) * digits;
    for (int digitIndex = 0; digitIndex < digits; ++digitIndex) {
      sprite.setFrame(digitBuffer[digitIndex]);
      sprite.draw(graphics, x + totalWidth / 2 - spacing / 2 - digitIndex * spacing, y);
    }
  }
  
  /**
   * Projects a position to screen x: (x + y) times unitStep, at 1024 units per tile, less the
   * origin and the camera.
   */
  public static int screenX(int x, int y) {
    int offset = (worldParams[5] + worldParams[6]) * unitStep;
    return ((x + y) * unitStep >> 10) - offset - cameraX;
  }

  /**
   * Screen y: (x - y) times tileSize, less the origin and the camera, raised by z at tileSize per
   * 4096, which is four height steps.
   */
  public static int screenY(int x, int y, int z) {
    int offset = (worldParams[5] - worldParams[6]) * tileSize;
    int lift = z * tileSize >> 12;
    return ((x - y) * tileSize >> 10) - offset - cameraY - lift;
  }

  /**
   * Types past the table use type 0, which picks from directionIds by (tileX & 3) + 4*tileY,
   * wrapped to 16. For example, tileX 5 and tileY 6 give 1 + 24, which wraps to 9.
   */
  private static int getTileSprite(int type, int tileX, int tileY) {
    if (type >= tileSpriteIds.length) {
      type = 0;
    }
    int spriteId;
    if (type == 0) {
      spriteId = directionIds[(tileX &= 3) + (tileY <<= 2) & 15];
    } else {
      spriteId = tileSpriteIds[type];
    }
    return spriteId;
  }
  
  /**
   * The screen position plus the camera gives the collisionMap cell. The point is blocked when the
   * stored value there exceeds (mapX - mapY)/1024 + 1; outside the map it counts as clear.
   */
  public final boolean isClear(int x, int y, int mapX, int mapY) {
    boolean clear = true;
    int tileX = (x + cameraX) / unitStep;
    int tileY = (y + cameraY) / tileSize;
    if (tileX >= 0 && tileY >= 0 && tileX < collisionMap[0].length && tileY < collisionMap.length && collisionMap[tileY][tileX] > (mapX - mapY >> 10) + 1) {
      clear = false;
    }
    return clear;
  }
  
  /**
   * Mode 0 sets and mode 1 clears the bits for a key, and other modes are ignored. Controls 48 to
   * 57 and 35 are the MIDP keypad codes for 0 to 9 and #. Keys 2 and 8 steer with 0x110 and 0x220,
   * 4 and 6 turn with 0x40 and 0x80 plus a high bit, 5 is 0x400, 1, 3, 7 and 9 pan, 0 is 0x800,
   * and # gives 0x1000 only when skipping is allowed.
   */
  public final void handleKey(int mode, int control) {
    if (mode == 0 || mode == 1) {
      int flag = 0;
      switch (control) {
        case 35: {
          if (skipAllowed) {
            flag = 4096;
          }
          break;
        }
        case 48: {
          flag = 2048;
          break;
        }
        case 49: {
          flag = 1;
          break;
        }
        case 50: {
          flag = 272;
          break;
        }
        case 51: {
          flag = 2;
          break;
        }
        case 52: {
          flag = 4194368;
          break;
        }
        case 53: {
          flag = 1024;
          break;
        }
        case 54: {
          flag = 8388736;
          break;
        }
        case 55: {
          flag = 4;
          break;
        }
        case 56: {
          flag = 544;
          break;
        }
        case 57: {
          flag = 8;
          break;
        }
      }
      if (mode == 0) {
        inputFlags |= flag;
      } else {
        inputFlags &= ~flag;
      }
    }
  }
  
  /**
   * Drops held keys and turns a charge in progress back into aiming.
   */
  public final void resetInput() {
    inputFlags = 0;
    if (state == 1) {
      setState(0);
    }
  }
  
  public final void clearInput() {
    inputFlags = 0;
  }
  
  public final void setSkipAllowed(boolean skipAllowed) {
    this.skipAllowed = skipAllowed;
  }
  
  public final void setListener(EvolutionScreen listener) {
    this.listener = listener;
  }
}
