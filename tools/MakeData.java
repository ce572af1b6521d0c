import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources: one file per resource id (pack << 16 | index), named by six
 * upper-case hex digits, in the folder given as argument. The layouts are those the game code reads:
 * sprite frame sets (ImageCache.decodeFrame), images and the palette list, the
 * link grid, the 100 tracks (IsoMap.readLevel) and silent sounds. The content is placeholder art.
 *
 * Run from the project root: java tools/MakeData.java src/main/resources/d
 */
public final class MakeData {
    static Path dir;

    public static void main(String[] args) throws IOException {
        // Without an argument the files go to this folder, relative to the working directory.
        dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources/d");
        Files.createDirectories(dir);
        // blanks() must run first. write() replaces a file of the same id, so the sections after
        // it overwrite the blank versions of the sprites they draw.
        blanks();
        tiles();
        units();
        hud();
        stageMap();
        screens();
        images();
        links();
        tracks();
        sounds();
        arrows();
        write(0x030000, flow());
    }

    static void write(int id, byte[] data) throws IOException {
        // The file name is the id as six upper-case hex digits: 0x2B0005 becomes 2B0005. Writing
        // an id again replaces its file.
        Files.write(dir.resolve(String.format("%06X", id)), data);
    }

    static void write(int id, Frames f) throws IOException {
        write(id, f.bytes());
    }

    // ------------------------------------------------------------------ sprite frame sets

    /** No rects. */
    static final int[] NONE = {};

    /**
     * A frame set in the short form: pivot, bounds, then frames. A frame holds rects (x, y, w, h
     * each, id 0), which the code reads as layout data, and layers, which are drawn. Every frame is
     * untinted (FF808080) and lasts at least 1 ms.
     */
    static final class Frames {
        final int px, py, w, h;
        int count, shorts = 7;
        final ByteArrayOutputStream src = new ByteArrayOutputStream(), dur = new ByteArrayOutputStream(),
                body = new ByteArrayOutputStream();

        Frames(int px, int py, int w, int h) {
            this.px = px;
            this.py = py;
            this.w = w;
            this.h = h;
        }

        /** A new frame of ms milliseconds. */
        Frames add(int ms, int[] rects, int[]... layers) {
            count++;
            // FF marks a frame with its own body; share() writes the index of the frame it shows
            // instead.
            src.write(0xFF);
            // Every value here is one byte, so times, rect values and layer values keep only their
            // low 8 bits. The longest time used is 250 ms, and a negative offset such as -4 is
            // stored as its two's-complement byte FC.
            dur.write(ms);
            body.write(rects.length / 4);
            for (int i = 0; i < rects.length; i += 4) {
                body.write(0);
                for (int k = 0; k < 4; k++) body.write(rects[i + k]);
            }
            body.write(layers.length);
            // shorts counts the set's data in units, not bytes: each layer colour and each frame
            // tint counts 2, every other field 1, and the header 7. A frame with one fill layer
            // adds 8 + 7 = 15, so one() stores 7 + 15 = 22. Any field added to the layout must be
            // counted here by the same rule.
            shorts += 8 + rects.length / 4 * 5;
            for (int[] l : layers) {
                body.write(l[0]);
                body.write(l[1] >> 16);
                body.write(l[1] >> 8);
                body.write(l[1]);
                // Type 8 is the polygon. The other types used (2 fill, 3 box, 5 oval) carry
                // exactly four values.
                if (l[0] == 8) {
                    // polygon: n points, each with both curve controls on the point (straight edges)
                    body.write((l.length - 2) / 2);
                    for (int i = 2; i < l.length; i += 2)
                        for (int k = 0; k < 3; k++) {
                            body.write(l[i]);
                            body.write(l[i + 1]);
                        }
                    // The 4 covers type, colour (2) and point count. Each point takes 6 values,
                    // and l.length - 2 is twice the point count, so 3 * (l.length - 2) gives 6 per
                    // point.
                    shorts += 4 + 3 * (l.length - 2);
                } else {
                    for (int i = 2; i < 6; i++) body.write(l[i]);
                    // This counts type, colour (2) and the four values.
                    shorts += 7;
                }
            }
            return this;
        }

        /** A frame that shows frame k again. */
        Frames share(int k) {
            count++;
            // A shared frame counts only its source, time, tint and two zero values (6) and writes
            // nothing to body. Body therefore holds only the frames made by add(), in order.
            shorts += 6;
            src.write(k);
            dur.write(100);
            return this;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The size is written high byte first.
            out.write(shorts >> 8);
            out.write(shorts);
            // flags 0 (short form), frame count, loop 1 (repeat), unused, pivot, bounds
            for (int b : new int[] {0, count, 1, 0, px, py, w, h}) out.write(b);
            out.write(src.toByteArray(), 0, src.size());
            out.write(dur.toByteArray(), 0, dur.size());
            // Each frame's tint is FF808080, the untinted value.
            for (int i = 0; i < count; i++) out.write(new byte[] {-1, -128, -128, -128}, 0, 4);
            // Two zero bytes follow per frame, shared frames included.
            out.write(new byte[2 * count], 0, 2 * count);
            out.write(body.toByteArray(), 0, body.size());
            return out.toByteArray();
        }
    }

    static Frames set(int px, int py, int w, int h) {
        return new Frames(px, py, w, h);
    }

    /** A one-frame set of 100 ms drawing the layers. */
    static void one(int id, int px, int py, int w, int h, int[]... layers) throws IOException {
        write(id, set(px, py, w, h).add(100, NONE, layers));
    }

    static int[] fill(int rgb, int x, int y, int w, int h) {
        return new int[] {2, rgb, x, y, w, h};
    }

    static int[] box(int rgb, int x, int y, int w, int h) {
        return new int[] {3, rgb, x, y, w, h};
    }

    static int[] oval(int rgb, int cx, int cy, int rx, int ry) {
        return new int[] {5, rgb, cx, cy, rx, ry};
    }

    static int[] poly(int rgb, int... xy) {
        int[] l = new int[xy.length + 2];
        l[0] = 8;
        l[1] = rgb;
        System.arraycopy(xy, 0, l, 2, xy.length);
        return l;
    }

    /** Every sprite id the code names, by pack ("pack:runs" of indexes, hex). */
    static final String[] SPRITES = {"23:22-5B", "24:00-24,26-29,2B-34", "25:00-07",
        "26:00-0F,11-12,14-1D,1F-24", "27:00-01,04,06-20", "28:00-0D,0F-1C", "29:00-0B", "2A:00-52",
        "2B:00-08,0A-0C,0E-12,15,18-30", "2C:00-0B", "2D:00-03,08"};

    /** First every sprite as a blank: one 100 ms frame of 16x16 with nothing drawn (the sections below replace some). */
    static void blanks() throws IOException {
        for (String s : SPRITES) {
            // The pack sits in the top byte of the id, so "2B" gives 0x2B0000.
            int pack = Integer.parseInt(s.substring(0, 2), 16) << 16;
            for (String run : s.substring(3).split(",")) {
                String[] ab = run.split("-");
                // A run of one index, such as "04", has no dash, so its first and last piece are
                // the same.
                int a = Integer.parseInt(ab[0], 16), b = Integer.parseInt(ab[ab.length - 1], 16);
                for (int i = a; i <= b; i++) one(pack | i, 8, 8, 16, 16);
            }
        }
    }

    /** Iso tiles (IsoMap tile tables by difficulty): 32x16 diamonds with the pivot on the tile centre. */
    static void tiles() throws IOException {
        tile(0x3C9A3C, 0x230048); // ground, difficulty 0; its width 32 is also the unit size (IsoMap)
        tile(0xB8A050, 0x230042); // ground, difficulty 1
        tile(0x7890A8, 0x230040); // ground, difficulty 2
        tile(0x9878B0, 0x240017); // ground, difficulty 3
        tile(0x50A850, 0x23003A, 0x230023, 0x230041, 0x230047, 0x230049, 0x230032, 0x23003C, // other ground
            0x23002D, 0x23003F, 0x24001C, 0x230039, 0x230026, 0x240011, 0x24001D, 0x240005, 0x240016, 0x230027);
        tile(0x78C878, 0x230038, 0x23003E, 0x230025, 0x230028, 0x23003D, 0x230037, 0x230033, 0x230030, // ramps
            0x24001F, 0x230059, 0x230029, 0x24000D, 0x240001, 0x24000C, 0x240009, 0x240010,
            0x23003B, 0x230024, 0x230031, 0x230035);
        tile(0x806040, 0x23002C); // sticky
        tile(0x203050, 0x23002F, 0x230036); // off the track: the ball falls
        tile(0x909090, 0x23002E, 0x230034, 0x230044, 0x230046, 0x230043, 0x230045, 0x23002B, 0x23002A); // others
        // side faces of raised cells, drawn downwards in 16-pixel steps (tiles 24/26 left, 28 right);
        // the tiles 25, 27 and 29 stay blank
        for (int id : new int[] {0x240004, 0x240002, 0x24000E, 0x23005B, 0x240007, 0x23005A, 0x240012, 0x24001E})
            one(id, 16, 0, 16, 24, poly(0x6A4A2A, 0, 0, 16, 8, 16, 24, 0, 16));
        for (int id : new int[] {0x240014, 0x240003, 0x240006, 0x240021})
            one(id, 0, 0, 16, 24, poly(0x4A3A20, 0, 8, 16, 0, 16, 16, 0, 24));
    }

    static void tile(int rgb, int... ids) throws IOException {
        // The diamond is inset one pixel from the 32x16 bounds, at (1, 8), (16, 1), (31, 8) and
        // (16, 15).
        for (int id : ids) one(id, 16, 8, 32, 16, poly(rgb, 1, 8, 16, 1, 31, 8, 16, 15));
    }

    /** Units on the track (Unit.frameIds, Unit.setState): all animations are one 100 ms frame. */
    static void units() throws IOException {
        // the ball (unit 52) in its states, drawn above its ground point, and its shadow
        for (int id : new int[] {0x24002D, 0x24002E, 0x270000, 0x270004, 0x270008, 0x27000D, 0x260019})
            one(id, 4, 8, 8, 8, oval(0xFFFFFF, 4, 4, 3, 3));
        one(0x24002C, 5, 2, 10, 5, oval(0x303030, 5, 2, 4, 2));
        // the player figure (units 70-74: Unit.frameTable and frameIds), standing left of the ball
        for (int id = 0x290000; id <= 0x29000B; id++) figure(id);
        for (int id = 0x2A0000; id <= 0x2A0052; id++) figure(id);
        for (int id : new int[] {0x28001B, 0x28001C, 0x2B0000, 0x2B0001, 0x2B0002}) figure(id);
        // the goal (unit 1: waiting, reached, pulling): a hole and a flag
        for (int id : new int[] {0x240026, 0x24002B, 0x27000B})
            one(id, 6, 24, 15, 27, oval(0x101010, 6, 24, 5, 2), fill(0xFFFFFF, 5, 0, 2, 24), fill(0xE02020, 7, 0, 8, 6));
        // pickup (unit 6 waiting and taken; 240029 is also the item flying to the counter)
        for (int id : new int[] {0x240029, 0x260018}) one(id, 3, 10, 6, 6, fill(0xFFD020, 0, 0, 6, 6));
        one(0x230022, 1, 1, 3, 3, fill(0xFFFFFF, 0, 0, 3, 3)); // aim preview marker
        digits(0x2B0029, 0xFFE040); // energy gained (unit 102, IsoMap.drawNumber)
        digits(0x27001E, 0x000000); // sign number (unit 24)
        write(0x280004, set(8, 8, 16, 16).add(100, new int[] {-4, -20, 0, 0})); // sign: rect 0 = number anchor
    }

    static void figure(int id) throws IOException {
        // Pivot x 14 lies past the 8-pixel width, so the figure spans from 14 to 6 pixels left of
        // the unit's point.
        one(id, 14, 22, 8, 20, fill(0xD04030, 0, 0, 8, 20));
    }

    /** Digits 0-9 as seven-segment frames 6 wide (the spacing drawNumber uses), pivot in the middle. */
    static void digits(int id, int rgb) throws IOException {
        // Segments a-g run in order top, upper right, lower right, bottom, lower left, upper left,
        // middle. Each string lists the lit segments, and the frame index equals the digit.
        int[][] seg = {{0, 0, 5, 1}, {4, 0, 1, 5}, {4, 4, 1, 5}, {0, 8, 5, 1}, {0, 4, 1, 5}, {0, 0, 1, 5}, {0, 4, 5, 1}};
        Frames f = set(3, 4, 6, 9);
        for (String d : new String[] {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"}) {
            int[][] layers = new int[d.length()][];
            for (int i = 0; i < layers.length; i++) {
                int[] s = seg[d.charAt(i) - 'a'];
                layers[i] = fill(rgb, s[0], s[1], s[2], s[3]);
            }
            f.add(100, NONE, layers);
        }
        write(id, f);
    }

    /** Play screen HUD (EvolutionScreen.loadResource step 0, HudRenderer) and result screen. */
    static void hud() throws IOException {
        // Energy bar at the top, centred: 0 back, 1-4 fill per tier, 5 outline, 6 tick mark, 7 end
        // of the fill, 8-11 tier overlays. Rect 0 of frame 0 = bar origin and width; of frames 1-3 =
        // origin and width of the three thirds that the tick marks split.
        Frames bar = set(60, 0, 120, 6)
            .add(100, new int[] {-60, 0, 120, 6}, fill(0x303030, 0, 0, 120, 6))
            .add(100, new int[] {-60, 0, 40, 6}, fill(0xE03030, 0, 0, 120, 6))
            .add(100, new int[] {-20, 0, 40, 6}, fill(0xE0C030, 0, 0, 120, 6))
            .add(100, new int[] {20, 0, 40, 6}, fill(0x30C030, 0, 0, 120, 6))
            .add(100, NONE, fill(0x3080F0, 0, 0, 120, 6))
            .add(100, NONE, box(0xFFFFFF, 0, 0, 119, 5))
            .add(100, NONE, fill(0x000000, 60, 1, 1, 4))
            .add(100, NONE, fill(0xFFFFFF, 59, 0, 2, 6));
        // Four empty frames make frames 8-11, the tier overlays, so the set has 12 frames.
        for (int i = 0; i < 4; i++) bar.add(100, NONE);
        write(0x26000D, bar);
        // launch power bar above the soft keys: back, fill (clipped to the power), outline; width = fill width
        write(0x26000E, set(60, 20, 120, 6).add(100, NONE, fill(0x303030, 0, 0, 120, 6))
            .add(100, NONE, fill(0xF08020, 0, 0, 120, 6)).add(100, NONE, box(0xFFFFFF, 0, 0, 119, 5)));
        // pickup counter, bottom left; rects = digit positions (one digit; tens; ones)
        write(0x270015, set(0, 46, 30, 16).add(100, new int[] {15, -38, 0, 0, 11, -38, 0, 0, 19, -38, 0, 0},
            fill(0x202040, 0, 0, 30, 16)));
        digits(0x2B002A, 0xFFFFFF);
        // result hint panel: rect 0 x, y = text anchor
        write(0x2B0005, set(60, 0, 120, 24).add(100, new int[] {0, 18, 120, 24}, fill(0xF0F0D0, 0, 0, 120, 24)));
        // confetti and the map walkers' trail: their frame times are their lifetimes
        write(0x2B0004, set(1, 1, 3, 3).add(250, NONE, fill(0xFF4080, 0, 0, 3, 3)).add(250, NONE, fill(0x40C0FF, 0, 0, 3, 3)));
        write(0x270013, set(1, 1, 2, 2).add(250, NONE, fill(0xFFFFFF, 0, 0, 2, 2)));
        for (int id : new int[] {0x28001A, 0x260012, 0x230058, 0x2B0012}) ninePatch(id);
    }

    /**
     * Window frame (NinePatchFrame): 9 frames; frame 0 = corner, whose rect gives the insets (frame
     * 8 shows it again), frame 1 = top edge, whose rect gives the tile step, 3 = left edge, 4 = fill.
     */
    static void ninePatch(int id) throws IOException {
        int line = 0x203060, inside = 0xF0F0E0;
        // The frames are 0-8: corner, top, corner, left, fill, left, corner, top, corner. The
        // shares reuse the three drawn pieces.
        write(id, set(0, 0, 16, 16)
            .add(100, new int[] {0, 0, 4, 4}, fill(line, 0, 0, 4, 4))
            .add(100, new int[] {0, 0, 16, 16}, fill(line, 0, 0, 16, 4))
            .share(0)
            .add(100, NONE, fill(line, 0, 0, 4, 16))
            .add(100, NONE, fill(inside, 0, 0, 16, 16))
            .share(3).share(0).share(1).share(0));
    }

    /**
     * Stage map (LevelScreen). Per chapter a backdrop whose rects are the column starts, and per
     * column a path: frame 0 = one rect per stage (3 in chapter 0, then 10, 10, 4 per chapter),
     * frame 1 = the walkers' loop. All points are relative to the chapter centre.
     */
    static void stageMap() throws IOException {
        int[][] chapters = {{0x24002F, 0x240030}, {0x240031, 0x240032, 0x240033, 0x240034},
            {0x250000, 0x250001, 0x250002, 0x250003}, {0x250004, 0x250005, 0x250006, 0x250007},
            {0x260000, 0x260001, 0x260002, 0x260003}};
        int[] colours = {0x5A8A50, 0x8A8050, 0x507A8A, 0x7A5A8A, 0x8A5A50};
        for (int c = 0; c < 5; c++) {
            // Element 0 of each chapter row is the backdrop, so the rest are columns: 1 in chapter
            // 0, 3 in the others.
            int columns = chapters[c].length - 1;
            int[] starts = new int[columns * 4];
            for (int k = 0; k < columns; k++) {
                // With three columns x is -56, 0 and 56. Column 2 of chapters 1-4 holds 4 stages
                // and the others 10, so a chapter has 24 as in tracks(). Stages are 22 apart in a
                // column of 10 and 44 apart otherwise.
                int x = columns == 1 ? 0 : 56 * k - 56, n = c == 0 ? 3 : k == 2 ? 4 : 10, step = n == 10 ? 22 : 44;
                // This centres the column on y 0: ten stages 22 apart give top -99 and bottom 99.
                int top = -(n - 1) * step / 2;
                int[] points = new int[n * 4];
                for (int i = 0; i < n; i++) {
                    points[4 * i] = x;
                    points[4 * i + 1] = top + i * step;
                }
                starts[4 * k] = x;
                starts[4 * k + 1] = top;
                // The line runs from top to -top, which is 198 pixels for a column of ten.
                write(chapters[c][k + 1], set(0, 0, 1, 1).add(100, points, fill(0xE0E0E0, x - 1, top, 2, -2 * top))
                    .add(100, new int[] {x, top, 0, 0, x, -top, 0, 0}));
            }
            write(chapters[c][0], set(80, 110, 160, 220).add(100, starts, fill(colours[c], 0, 0, 160, 220)));
        }
        // layout: bounds width = chapter spacing, pivot x = left limit; rect 0 y, h = top band, rect 1
        // y, h = bottom band, rect 2 x, w = text panel
        write(0x2C0006, set(88, 0, 176, 1).add(100, new int[] {0, -120, 0, 10, 0, 110, 0, 10, -70, 0, 140, 0}));
        one(0x260005, 7, 7, 15, 15, box(0xFFFFFF, 0, 0, 14, 14)); // cursor
        one(0x260006, 5, 5, 10, 10, fill(0x808080, 0, 0, 10, 10)); // locked column
        one(0x260007, 4, 4, 8, 8, fill(0x404040, 0, 0, 8, 8)); // locked stage
        one(0x27000F, 4, 4, 8, 8, fill(0xFFFFFF, 0, 0, 8, 8)); // open stage, not yet won
        one(0x280019, 4, 4, 8, 8, fill(0xFFD700, 0, 0, 8, 8)); // won with grade 1
        one(0x280018, 4, 4, 8, 8, fill(0xC0C0C0, 0, 0, 8, 8)); // grade 2
        one(0x280017, 4, 4, 8, 8, fill(0xC08040, 0, 0, 8, 8)); // grade 3
        one(0x2B0007, -5, 7, 3, 3, fill(0xFF2020, 0, 0, 3, 3)); // perfect-run flag
        one(0x27000E, 3, 12, 6, 12, fill(0xD04030, 0, 0, 6, 12)); // walker of the unlock animation
    }

    /** Menus, achievements, slides, evolution and loading screens. */
    static void screens() throws IOException {
        // forms: chooser sprite, talk portrait, locked chooser sprite (Progress key tables, by form)
        int[][] forms = {{0x230050, 0x23004B, 0x260008}, {0x23004F, 0x23004A, 0x260009},
            {0x230053, 0x23004C, 0x26000A}, {0x230051, 0x23004D, 0x26000B}, {0x230052, 0x23004E, 0x26000C}};
        int[] colours = {0xD04030, 0x30A0D0, 0x40B040, 0xD0A020, 0xA040C0};
        for (int i = 0; i < 5; i++) {
            one(forms[i][0], 12, 0, 24, 40, fill(colours[i], 0, 0, 24, 40));
            one(forms[i][1], 0, 0, 32, 32, fill(colours[i], 0, 0, 32, 32));
            one(forms[i][2], 12, 0, 24, 40, fill(0x606060, 0, 0, 24, 40));
        }
        // achievements (Config): 20 icons, the locked icon, icon positions (rects, a 5x4 grid) and the
        // layout (rect 0 h = content height, pivot y = its centre)
        for (int id : new int[] {0x230054, 0x230055, 0x230056}) one(id, 10, 10, 20, 20, fill(0xE0B040, 0, 0, 20, 20));
        // 2B0018 through 2B0028 are 17 icons, which with the three above make the 20.
        for (int id = 0x2B0018; id <= 0x2B0028; id++) one(id, 10, 10, 20, 20, fill(0xE0B040, 0, 0, 20, 20));
        one(0x230057, 10, 10, 20, 20, fill(0x606060, 0, 0, 20, 20));
        // The icon map is wider than the screen, so its positions take the long form (16-bit values).
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(map);
        // The size counts as in Frames.shorts: header 7, then 6 for the frame's source, time, tint
        // (2) and two zero values, 2 for the rect and layer counts, and 5 per rect. That gives 115
        // for 20 rects.
        out.writeShort(7 + 6 + 2 + 5 * 20);
        // Flags 1 selects the long form, followed by one frame, loop 1 and the unused byte; pivot
        // and bounds then follow as 16-bit values.
        out.write(new byte[] {1, 1, 1, 0});
        for (int v : new int[] {0, 0, 1, 1}) out.writeShort(v);
        // The frame holds source FF (own content), 100 ms and the tint FF808080, then its two zero
        // values at two bytes each in this form.
        out.write(new byte[] {-1, 100, -1, -128, -128, -128, 0, 0, 0, 0});
        out.writeByte(20);
        for (int k = 0; k < 20; k++) {
            out.writeByte(0);
            // Columns fall at -144, -72, 0, 72, 144 and rows at -108, -36, 36, 108. The values
            // -144 and 144 do not fit a signed byte, which is why this set takes the long form.
            for (int v : new int[] {-144 + 72 * (k % 5), -108 + 72 * (k / 5), 0, 0}) out.writeShort(v);
        }
        out.writeByte(0);
        write(0x2B0015, map.toByteArray());
        write(0x2C0004, set(0, 50, 176, 100).add(100, new int[] {0, 0, 176, 100}));
        // tiled backdrop of the achievement and slide screens
        write(0x2D0008, set(0, 0, 64, 64).add(100, NONE, fill(0xC8D8E8, 0, 0, 64, 64),
            fill(0xB0C4D8, 0, 0, 32, 32), fill(0xB0C4D8, 32, 32, 32, 32)));
        // intro and ending slides (GameController, GameScreen); their layout: rect 0 y, h = picture
        for (int id : new int[] {0x280001, 0x27001D, 0x280007, 0x280002, 0x280009, 0x27001A, 0x28000D, 0x28000C})
            one(id, 60, 0, 120, 90, fill(0x6080A0, 0, 0, 120, 90));
        write(0x28000A, set(60, 0, 120, 90).add(100, new int[] {0, 0, 120, 90}));
        // evolution (IntroAnimation): a band (its height places the scene) and the moving figure
        for (int id : new int[] {0x2B002C, 0x2B002F, 0x2C0001, 0x2C0003, 0x2C0000})
            one(id, 88, 40, 176, 80, fill(0x304070, 0, 0, 176, 80));
        for (int id : new int[] {0x2B002B, 0x2C0002, 0x2B002D, 0x2B002E, 0x2B0030})
            one(id, 12, 20, 24, 40, fill(0xD04030, 0, 0, 24, 40));
        one(0x27000C, 50, 20, 100, 40, fill(0x3060C0, 0, 0, 100, 40)); // loading logo
    }

    // ------------------------------------------------------------------ images

    /** PNG images (read by Platform.getImage), the image reference 230003 and the palette list. */
    static void images() throws IOException {
        BufferedImage title = card(120, 60); // title card (splash 18)
        write(0x020000, png(title));
        write(0xF90001, png(card(80, 40))); // splash 17, through the reference below
        // Bytes 2-4 are the id F90001 written above, so the two must change together.
        write(0x230003, new byte[] {0x00, 0x00, (byte) 0xF9, 0x00, 0x01, (byte) 0xFD}); // scale 1, id, format 253
        write(0x1F000C, png(arrow(true))); // link menu arrows
        write(0x1F000D, png(arrow(false)));
        // palettes of indexed images: none is used; one black and white palette keeps the list non-empty
        write(0xF80001, new byte[] {0x00, (byte) 0xF8, 0x00, 0x02});
        // This is two RGB entries: black, then white (FF FF FF).
        write(0xF80002, new byte[] {0, 0, 0, -1, -1, -1});
    }

    /** A plain card: dark blue, a light frame, a green field with a flag and a white ball. */
    static BufferedImage card(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x203060));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xF0C040));
        g.drawRect(2, 2, w - 5, h - 5);
        g.setColor(new Color(0x3C9A3C));
        g.fillRect(6, h / 2, w - 12, h / 2 - 6);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h * 3 / 4 - 4, 8, 8);
        g.fillRect(w * 3 / 4, h / 4, 2, h / 2);
        g.setColor(new Color(0xE02020));
        g.fillRect(w * 3 / 4 + 2, h / 4, 10, 7);
        g.dispose();
        return img;
    }

    static BufferedImage arrow(boolean left) {
        BufferedImage img = new BufferedImage(10, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillPolygon(left ? new int[] {9, 0, 9} : new int[] {0, 9, 0}, new int[] {0, 6, 12}, 3);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Link grid 1F000E (EvolutionScreen.loadResource): per link a label, a title, a badge and an icon. */
    static void links() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading 2 is the link count and must match the loop below.
        out.writeByte(2);
        for (int title : new int[] {1, 44})
            for (int v : new int[] {0x10030, title, -1, -1}) out.writeInt(v);
        write(0x1F000E, bytes.toByteArray());
    }

    // ------------------------------------------------------------------ tracks

    /*
     * Tracks (IsoMap.readLevel), one per stage in EvolutionScreen.evolutionIds order.
     *
     * Every track is a flat field of ground, tiles 20-43 x 24-39, in a rim of cells 8 height steps
     * high: a cell more than 5 steps above the ball blocks it, so the ball bounces off the rim and
     * never falls off. Energy starts at 1000 and every shot costs 1000 / (3 * kart class 3) = 111, so
     * the goal reached after 1-3 shots leaves 667 or more (grade 1), after 4-6 334 or more (grade
     * 2), after 7-9 at least 1 (grade 3); a 10th shot that does not reach it leaves energy <= 0,
     * which loses the stage (from stage 3 on: the first two are tutorials). Each pickup taken adds
     * 50 and each wall hit 10, which moves these counts by a shot or so. A press held just past its
     * first 150 ms launches at almost no speed and still costs a shot, so a player can take any
     * grade, or lose.
     *
     * The ball drops into the goal when it passes within half a tile of it slower than 500, that is
     * when the shot would have rolled on at most about 7 tiles. Each time the ball comes to rest,
     * the zone holding it turns the aim to the next waypoint, so a player only picks the power: it
     * runs 0-1023 while the key is held, and the ball rolls about power^2 / 8192 tiles. Power
     * windows below are from a replay of IsoMap's physics:
     * Layout A: start and goal 15 tiles apart on one line, two pickups on it and a wall behind the
     *   goal: one shot of power 341-580 holes out.
     * Layout B: a wall across the field, open at the top: shot 1 (power 342-677) goes through the
     *   gap past the wall, shot 2 (about 150-430, by where the ball lies) holes out; a shot 1 of
     *   678-775 banks off the far rim straight into the goal.
     * Layout C: two walls, open at the top and at the bottom: shot 1 (312 or more) passes the
     *   first gap, shot 2 (157 or more) the second, shot 3 (37-275) holes out.
     */

    /**
     * Per layout: walls {x1, y1, x2, y2} and units {x, y, type (1 goal, 6 pickup)} in half tiles;
     * zones {x1, y1, x2, y2, aim x, aim y} in tiles (the last zone holding the ball wins, the aim is
     * the centre of that tile); the start x, y in half tiles.
     */
    static final int[][][] LAYOUTS = {
        // A: start (23.5, 32.5), goal (38.5, 32.5), pickups on the line, a wall at x 41.5 behind the goal
        {{83, 60, 83, 70}, {77, 65, 1, 57, 65, 6, 67, 65, 6}, {20, 24, 44, 40, 38, 32}, {47, 65}},
        // B: start (23.5, 36.5), goal (38.5, 36.5), a wall at x 31 from y 28 down to the rim; left of
        // it the aim is the gap at (31.5, 25.5)
        {{62, 56, 62, 80}, {77, 73, 1, 55, 62, 6, 70, 62, 6}, {20, 24, 44, 40, 38, 36, 20, 24, 31, 40, 31, 25}, {47, 73}},
        // C: start (23.5, 36.5), goal (40.5, 26.5), walls at x 28 (y 29-40) and x 35 (y 24-35); the
        // aims are the gaps at (28.5, 25.5) and (35.5, 38.5), then the goal
        {{56, 58, 56, 80, 70, 48, 70, 70}, {81, 53, 1, 52, 62, 6, 64, 64, 6, 76, 65, 6},
            {20, 24, 44, 40, 40, 26, 20, 24, 28, 40, 28, 25, 28, 24, 35, 40, 35, 38}, {47, 73}},
    };

    static void tracks() throws IOException {
        // These are pairs of first resource id and track count. The counts sum to 18 + 20 + 17 +
        // 17 + 16 + 12 = 100, and stage runs on across packs, so this order is the stage order.
        int[] packs = {0x1A0001, 18, 0x1B0000, 20, 0x1C0000, 17, 0x1D0000, 17, 0x1E0000, 16, 0x1F0000, 12};
        int stage = 0;
        for (int p = 0; p < packs.length; p += 2)
            for (int i = 0; i < packs[p + 1]; i++, stage++) {
                // chapters (LevelScreen): stages 0-2, then 24 each; the tutorial stages use layout A,
                // but stage 1, whose guided play ends only after the ball has stopped once, layout C
                int chapter = stage < 3 ? 0 : (stage - 3) / 24 + 1;
                // Stage 1 takes layout C and stages 0 and 2 take layout A; from stage 3 on the
                // layouts cycle A, B, C. Difficulty is the chapter capped at 3, the highest tile
                // table in tiles().
                write(packs[p] + i, track(Math.min(chapter, 3), LAYOUTS[stage == 1 ? 2 : stage < 3 ? 0 : stage % 3]));
            }
    }

    static byte[] track(int difficulty, int[][] layout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // obstacles {surface, x1, y1, x2, y2, height}: the rim, then the ground inside it
        for (int b : new int[] {2, 1, 19, 23, 45, 41, 8, 1, 20, 24, 44, 40, 0}) out.write(b);
        int[] walls = layout[0], units = layout[1], zones = layout[2], start = layout[3];
        out.write(walls.length / 4);
        // Half-tile coordinates must fit 0-255; the cast keeps only the low 8 bits.
        for (int i = 0; i < walls.length; i += 4) out.write(new byte[] {(byte) walls[i], (byte) walls[i + 1],
            (byte) walls[i + 2], (byte) walls[i + 3], 0}, 0, 5); // kind 0: wall
        out.write(units.length / 3);
        // Each unit is x, y, two zero bytes, then its type.
        for (int i = 0; i < units.length; i += 3) out.write(new byte[] {(byte) units[i], (byte) units[i + 1], 0, 0,
            (byte) units[i + 2]}, 0, 5);
        out.write(zones.length / 6);
        // Each zone is written as its six raw values, in tiles.
        for (int z : zones) out.write(z);
        // start (stored so that the ball sits on the given half tile), difficulty, map origin (0, 33),
        // kart class 3, track value 0
        for (int b : new int[] {start[0] - 1, start[1] + 1, difficulty, 0, 66, 3, 0, 0}) out.write(b);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ sounds

    /** Silent sounds: 0.1 s of 8 kHz 8-bit mono PCM in a WAV file. */
    static void sounds() throws IOException {
        // 800 samples at 8000 per second last 0.1 s.
        int n = 800;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after this field: "WAVE" 4, the fmt chunk 8 + 16, the
        // data header 8 and the n samples, so 36 + 800 = 836.
        le(out, 36 + n, 4);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        le(out, 16, 4);
        le(out, 1, 2); // PCM
        le(out, 1, 2); // mono
        le(out, 8000, 4);
        le(out, 8000, 4); // bytes per second
        le(out, 1, 2); // block size
        le(out, 8, 2); // bits
        out.write("data".getBytes("US-ASCII"));
        le(out, n, 4);
        // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        for (int i = 0; i < n; i++) out.write(128);
        for (int id : new int[] {0x060000, 0x070000, 0x070001, 0x080000, 0x090000, 0x0A0000, 0x0B0000, 0x0C0000})
            write(id, out.toByteArray());
    }

    // ------------------------------------------------------------------ ListMenu arrows

    /** The scroll arrows DCEvolution gives ListMenu: up then down, each normal, pressed, disabled. */
    static void arrows() throws IOException {
        int[] rgb = {0x204080, 0xFF8000, 0xA0A0A0};
        for (int i = 0; i < 3; i++) {
            // Up arrows are 2E0000-2E0002 and down arrows 2E0003-2E0005, each in normal, pressed
            // and disabled order as in rgb.
            one(0x2E0000 + i, 4, 2, 9, 5, poly(rgb[i], 0, 5, 4, 0, 8, 5));
            one(0x2E0003 + i, 4, 2, 9, 5, poly(rgb[i], 0, 0, 8, 0, 4, 5));
        }
    }

    // ------------------------------------------------------------------ screen flow (TileLayer, DCEvolution)

    // Codes 0-24 are EvolutionScreen's commands; code 25 + c is a plain move to cell c.
    static int to(int cell) { return 25 + cell; }

    /** A menu cell: mode, item count, align, style, title, enter, exit, links, then items. */
    static byte[] menu(int mode, int align, int style, int title, int enter, int exit, int[] links, int[]... items) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(mode); o.writeByte(items.length); o.writeByte(align); o.writeByte(style);
        o.writeInt(title); o.writeByte(0);
        o.writeByte(enter); o.writeByte(exit);
        o.writeByte(links.length);
        for (int l : links) o.writeByte(l);
        for (int[] item : items) {
            // {type, label, code, option labels...}; type -1 is an empty slot
            if (item.length == 0) { o.writeByte(0xFF); continue; }
            o.writeByte(item[0]); o.writeInt(item[1]); o.writeByte(item[2]); o.writeByte(0);
            // Only type 5 (option) carries option labels: a count, the labels as ints, then a zero
            // byte.
            if (item[0] == 5) {
                o.writeByte(item.length - 3);
                for (int i = 3; i < item.length; i++) o.writeInt(item[i]);
                o.writeByte(0);
            }
        }
        return b.toByteArray();
    }

    static int[] item(int label, int code) { return new int[] {0, label, code}; }
    static int[] text(int label) { return new int[] {1, label, -1}; }
    static int[] option(int label, int code, int... options) {
        int[] r = new int[3 + options.length];
        r[0] = 5; r[1] = label; r[2] = code;
        System.arraycopy(options, 0, r, 3, options.length);
        return r;
    }

    static byte[] flow() throws IOException {
        int none = 0xFF, on = 20, off = 21, yes = 27, no = 28;
        int[] tileIds = new int[70];
        for (int c = 0; c < 25; c++) tileIds[c] = -1;
        // Entries 25-69 map code 25 + c to cell c, which is the rule to() relies on. Codes 0-24
        // stay -1 unless the command list below sets them.
        for (int c = 25; c < 70; c++) tileIds[c] = c - 25;
        int[][] commands = {{0, 22}, {1, 20}, {2, 42}, {4, 25}, {5, 0}, {6, 9}, {8, 43}, {9, 25}, {13, 25},
            {14, 30}, {15, 30}, {20, 3}, {21, 3}, {22, 36}, {23, 36}, {24, 6}};
        for (int[] c : commands) tileIds[c[0]] = c[1];
        byte[][] cells = new byte[45][];
        byte[] groups = new byte[45];
        int[] noLinks = {};
        // Cells without a menu of their own share this one: no items, no title (-1), and no enter
        // or exit link (FF).
        byte[] empty = menu(0, 0, 2, -1, none, none, noLinks);
        for (int c = 0; c < 17; c++) cells[c] = empty;
        cells[0] = menu(0, 3, 3, 0, 32, none, noLinks,
            item(43, to(24)), item(1, 1), item(2, none), item(12, to(3)), new int[0], item(13, to(32)),
            item(14, to(34)), item(1, to(21)), new int[0], item(45, to(10)), item(15, to(2)), new int[0], item(7, 3));
        cells[2] = menu(1, 1, 3, 15, none, 5, noLinks, text(17));
        cells[3] = menu(0, 3, 3, 12, 0, 5, noLinks, option(16, 16, on, off), new int[0], new int[0],
            option(22, 18, off, on), item(24, to(8)), item(25, to(4)));
        cells[4] = menu(0, 3, 4, 26, 0, 5, noLinks, item(yes, 21), item(no, to(3)));
        cells[6] = menu(0, 3, 4, 29, 0, none, noLinks, item(yes, 23), item(no, 22));
        cells[7] = menu(0, 3, 3, 30, 0, none, new int[] {to(6)});
        cells[8] = menu(0, 3, 3, 24, 0, 5, noLinks);
        cells[9] = menu(0, 3, 4, 31, 0, none, noLinks, item(32, 9), option(16, 10, on, off), new int[0],
            item(33, 13), item(34, 12), item(35, to(30)));
        cells[10] = menu(1, 1, 3, 45, none, 5, noLinks, text(47));
        cells[13] = menu(0, 3, 4, 36, 0, none, noLinks, item(yes, 14), item(no, 15));
        // Screens: the links; the first is where -2 goes.
        int[][] screens = new int[18][];
        // Every screen starts without links; the ones set below get theirs.
        for (int c = 17; c < 35; c++) screens[c - 17] = noLinks;
        screens[0] = new int[] {to(18)};
        screens[1] = new int[] {to(35)};
        screens[22 - 17] = screens[23 - 17] = screens[27 - 17] = screens[28 - 17] = new int[] {to(0)};
        screens[31 - 17] = new int[] {to(44)};
        screens[33 - 17] = new int[] {to(30)};
        screens[34 - 17] = new int[] {to(0)};
        for (int c = 17; c < 35; c++) {
            int[] l = screens[c - 17];
            cells[c] = new byte[1 + l.length];
            cells[c][0] = (byte) l.length;
            for (int i = 0; i < l.length; i++) cells[c][1 + i] = (byte) l[i];
        }
        // Conditions: link when true, link when false.
        for (int c = 35; c < 45; c++) cells[c] = new byte[] {(byte) to(0), (byte) to(0)};
        cells[35] = new byte[] {(byte) to(7), (byte) to(6)};
        cells[36] = new byte[] {(byte) to(22), (byte) to(0)};
        cells[42] = new byte[] {(byte) to(31), (byte) to(44)};
        cells[43] = new byte[] {(byte) to(33), (byte) to(30)};
        cells[44] = new byte[] {(byte) to(13), (byte) to(30)};
        // Resource groups per cell, bit g = group g: 0 achievements, 2 play, 3 trial, 4 boot,
        // 5 intro slides, 6 ending slides, 7 stage map. Page 22 leaves out group 3, whose load
        // step would turn the expired page after a play-time out back into the info page.
        int[][] uses = {{17, 0x18}, {18, 0x18}, {6, 0x08}, {7, 0x08}, {23, 0x08}, {27, 0x08},
            {28, 0x08}, {25, 0x04}, {9, 0x04}, {30, 0x80}, {31, 0x20}, {32, 0x01}, {33, 0x40}};
        // Cells not listed keep 0, meaning no resource group.
        for (int[] u : uses) groups[u[0]] = (byte) u[1];

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(tileIds.length); o.writeByte(0);
        for (int t : tileIds) o.writeShort(t);
        o.writeByte(0);
        // Cells 0-16 are menus, 17-34 screens and 35-44 conditions: 17 + 18 + 10 = 45, the size of
        // cells and groups.
        o.writeByte(17); o.writeByte(18); o.writeByte(10);
        o.write(groups);
        // This is the byte position of cell 0 in this stream. The count, zero byte and closing
        // zero byte take 3, the 70 tile ids 140, the three group sizes 3, the 45 group bytes 45,
        // the 45 offsets 90 and the byte 17 one more: 282 in all. Any header change must change
        // this sum.
        int offset = 3 + 2 * tileIds.length + 3 + 45 + 90 + 1;
        for (byte[] cell : cells) { o.writeShort(offset); offset += cell.length; }
        o.writeByte(17);
        for (byte[] cell : cells) o.write(cell);
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        // The value is written little-endian, low byte first; write() keeps the low 8 bits of each
        // shift.
        for (int i = 0; i < bytes; i++) out.write(v >> 8 * i);
    }
}
