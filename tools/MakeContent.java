import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files: placeholder art, plain Chinese text, short MIDI tracks and
 * one level per world. Formats follow the readers in src/main/java (PagedResourceReader,
 * Sprite.load, GameCanvas).
 *
 * Run: java tools/MakeContent.java src/main/resources
 */
public class MakeContent {

    // Map rows: 0..6 wall, 7..11 floor (the walkable band), 12 bottom edge.
    static final int MAP_H = 13, BAND_TOP = 112, BAND_H = 80, LINE_Y = 176, LANE_Y = 112, FOE_Y = 152;

    // Palette shared by every sprite, as {r, g, b}; entry 0 is transparent.
    static final int[][] COLOURS = {
        null, {0, 0, 0}, {255, 255, 255}, {60, 110, 220}, {240, 200, 150}, {220, 40, 40},
        {40, 180, 60}, {240, 220, 40}, {240, 140, 30}, {150, 60, 200}, {120, 120, 120},
        {30, 40, 90}, {140, 90, 40}, {40, 200, 220}, {240, 120, 180}, {60, 60, 60},
    };
    static final int BLACK = 1, WHITE = 2, BLUE = 3, SKIN = 4, RED = 5, GREEN = 6, YELLOW = 7,
            ORANGE = 8, PURPLE = 9, GREY = 10, NAVY = 11, BROWN = 12, CYAN = 13, PINK = 14,
            DARK = 15, NONE = -1;

    static Path out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(out);
        write("net.png", png(WHITE, RED, 48, 72, 80, 60));
        write("logo2.png", png(WHITE, BLUE, 38, 82, 100, 40));
        write("1", pack(new byte[0], backgrounds()));
        write("2", pack(sprites()));
        for (int w = 0; w < 8; w++) {
            write(String.valueOf(3 + w), pack(level(w)));
        }
        write("11", pack(stringTables()));
        write("12", pack(tilesets()));
        write("13", pack(sineTable()));
        write("14", pack(music()));
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(out.resolve(name), data);
    }

    // ---------------------------------------------------------------- little-endian output

    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes u16(int v) { write(v); write(v >> 8); return this; }
        Bytes u32(int v) { u16(v); u16(v >> 16); return this; }
        Bytes add(byte[] b) { write(b, 0, b.length); return this; }
    }

    /**
     * Single-page container: entry count, page count 1, page start 0, then count+1 absolute
     * offsets. Each entry starts with one byte the reader drops.
     */
    static byte[] pack(byte[]... entries) {
        Bytes b = new Bytes().u16(entries.length).u16(1).u16(0);
        int pos = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            b.u32(pos);
            pos += 1 + e.length;
        }
        b.u32(pos);
        for (byte[] e : entries) {
            b.u8(0).add(e);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- images

    static BufferedImage image(int w, int h, int background) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, background, 0, 0, w, h);
        return img;
    }

    static void fill(BufferedImage img, int colour, int x, int y, int w, int h) {
        Graphics2D g = img.createGraphics();
        int[] c = COLOURS[colour];
        g.setColor(new Color(c[0], c[1], c[2]));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    static byte[] encode(BufferedImage img) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A 176x204 logo: one coloured block on a plain background. */
    static byte[] png(int background, int colour, int x, int y, int w, int h) throws Exception {
        BufferedImage img = image(176, 204, background);
        fill(img, colour, x, y, w, h);
        return encode(img);
    }

    /** /1 entry 1: an image-mode sprite (flag 4) holding the title and menu backgrounds. */
    static byte[] backgrounds() throws Exception {
        BufferedImage title = image(176, 204, NAVY);
        fill(title, BLUE, 0, 50, 176, 60);
        fill(title, YELLOW, 24, 66, 128, 28);
        BufferedImage menu = image(176, 204, DARK);
        fill(menu, NAVY, 8, 8, 160, 188);
        Bytes b = new Bytes().u16(991).u32(4).u8(2);
        for (BufferedImage img : new BufferedImage[] {title, menu}) {
            byte[] data = encode(img);
            b.u16(data.length).add(data).u8(0);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    /**
     * Sprite in pixel mode with one 16-colour palette. Frames are flat rectangles; composites
     * place frames and carry the collision boxes (box 0 body, box 1 attack); sequences list
     * (composite, duration) pairs.
     */
    static final class Spr {
        final Bytes frames = new Bytes(), parts = new Bytes(), boxes = new Bytes(),
                comps = new Bytes(), records = new Bytes(), seqs = new Bytes(), pixels = new Bytes();
        int frameCount, partCount, boxCount, compCount, recordCount, seqCount;

        /** A w x h rectangle of one colour, with a one-pixel border unless border is NONE. */
        int frame(int w, int h, int colour, int border) {
            frames.u8(w).u8(h);
            pixels.u16(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    pixels.u8(edge && border != NONE ? border : colour == NONE ? 0 : colour);
                }
            }
            return frameCount++;
        }

        /** parts: {frame, x, y}; boxes: {x, y, w, h}, relative to the actor's anchor (its feet). */
        int comp(int[][] ps, int[]... bs) {
            comps.u8(ps.length).u8(0).u16(partCount).u8(bs.length);
            for (int[] p : ps) {
                parts.u8(p[0]).u16(p[1]).u16(p[2]).u8(0);
                partCount++;
            }
            for (int[] box : bs) {
                boxes.u8(box[0]).u8(box[1]).u8(box[2]).u8(box[3]);
                boxCount++;
            }
            return compCount++;
        }

        /** Pairs of composite and duration in ticks (0 holds the entry). */
        int seq(int... compDuration) {
            seqs.u8(compDuration.length / 2).u8(0).u16(recordCount);
            for (int i = 0; i < compDuration.length; i += 2) {
                records.u8(compDuration[i]).u8(compDuration[i + 1]).u8(0).u8(0).u8(0);
                recordCount++;
            }
            return seqCount++;
        }

        /** Flags: frames, composites with 16-bit part offsets, sequences, palette pixels. */
        byte[] bytes() {
            boolean tiles = compCount == 0;
            Bytes b = new Bytes().u16(991).u32(tiles ? 0x01000001 : 0x01010501);
            b.u16(frameCount).add(frames.toByteArray());
            if (!tiles) {
                b.u16(partCount).add(parts.toByteArray());
                b.u16(boxCount).add(boxes.toByteArray());
                b.u16(compCount).add(comps.toByteArray());
                b.u16(recordCount).add(records.toByteArray());
                b.u16(seqCount).add(seqs.toByteArray());
            }
            b.u16(21781).u8(1).u8(COLOURS.length);
            for (int[] c : COLOURS) {
                b.u16(c == null ? 0 : 0x8000 | c[0] >> 3 << 10 | c[1] >> 3 << 5 | c[2] >> 3);
            }
            return b.u16(22018).add(pixels.toByteArray()).toByteArray();
        }
    }

    static final int[] BODY = {-8, -32, 16, 32};

    /**
     * A fighter: 16x32 body standing on its anchor. Every sequence shows the idle body, except
     * walk (bobbing), attack (wind-up, then a fist with attack box 1), hurt and dead.
     */
    static byte[] fighter(int colour, int count, int[] walk, int[] attack, int[] hurt, int[] dead) {
        Spr s = new Spr();
        int body = s.frame(16, 32, colour, BLACK);
        int fist = s.frame(22, 8, SKIN, BLACK);
        int hit = s.frame(16, 32, WHITE, RED);
        int lying = s.frame(32, 12, colour, BLACK);
        int idle = s.comp(new int[][] {{body, -8, -32}}, BODY);
        int bob = s.comp(new int[][] {{body, -8, -33}}, BODY);
        int windUp = s.comp(new int[][] {{body, -8, -32}, {fist, -4, -24}}, BODY);
        int strike = s.comp(new int[][] {{body, -8, -32}, {fist, 8, -24}}, BODY, new int[] {6, -24, 26, 8});
        int hurtComp = s.comp(new int[][] {{hit, -8, -32}}, BODY);
        int deadComp = s.comp(new int[][] {{lying, -16, -12}}, BODY);
        for (int i = 0; i < count; i++) {
            if (has(walk, i)) {
                s.seq(idle, 2, bob, 2);
            } else if (has(attack, i)) {
                s.seq(windUp, 2, strike, 3);
            } else if (has(hurt, i)) {
                s.seq(hurtComp, 4);
            } else if (has(dead, i)) {
                s.seq(hurtComp, 4, deadComp, 8);
            } else {
                s.seq(idle, 6);
            }
        }
        return s.bytes();
    }

    static boolean has(int[] list, int v) {
        for (int x : list) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /** A w x h block standing on its anchor, shown by every one of count sequences. */
    static byte[] block(int colour, int w, int h, int count) {
        Spr s = new Spr();
        int f = s.frame(w, h, colour, BLACK);
        int c = s.comp(new int[][] {{f, -w / 2, -h}}, new int[] {-w / 2, -h, w, h});
        for (int i = 0; i < count; i++) {
            s.seq(c, 4);
        }
        return s.bytes();
    }

    static byte[][] sprites() {
        byte[][] sprites = new byte[45][];
        for (int i = 0; i < 45; i++) {
            sprites[i] = block(GREY, 16, 16, 64);
        }
        // Hero: attack animations are the ones Actor.heroAttacking accepts.
        sprites[0] = fighter(BLUE, 181, new int[] {14},
                new int[] {47, 77, 78, 79, 91, 101, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175},
                new int[] {11, 51, 176, 177}, new int[] {58});
        sprites[33] = fighter(ORANGE, 16, new int[] {2}, new int[] {3}, new int[] {4, 7, 8}, new int[] {5, 6});
        sprites[42] = fighter(PURPLE, 16, new int[] {5}, new int[] {2}, new int[] {3}, new int[] {4});
        sprites[2] = hidden(11, new int[] {-8, -64, 16, 80});
        sprites[9] = hidden(27, null);
        sprites[5] = block(YELLOW, 10, 10, 16);
        sprites[7] = effects();
        sprites[18] = interfaceSprite();
        sprites[32] = menuSprite();
        sprites[35] = levelSelectSprite();
        sprites[39] = comboDigits();
        sprites[40] = gadget();
        return sprites;
    }

    /** Checkpoint/zone (2) and trigger (9) sprites: nothing to draw, an optional body box. */
    static byte[] hidden(int count, int[] box) {
        Spr s = new Spr();
        s.frame(1, 1, NONE, NONE);
        int c = box == null ? s.comp(new int[0][]) : s.comp(new int[0][], box);
        for (int i = 0; i < count; i++) {
            s.seq(c, 0);
        }
        return s.bytes();
    }

    /** Sprite 7: hit sparks (kind 8), every sequence finite so the effect removes itself. */
    static byte[] effects() {
        Spr s = new Spr();
        int small = s.frame(6, 6, YELLOW, NONE);
        int big = s.frame(12, 12, ORANGE, YELLOW);
        int a = s.comp(new int[][] {{small, -3, -3}}, new int[] {-3, -3, 6, 6});
        int b = s.comp(new int[][] {{big, -6, -6}}, new int[] {-6, -6, 12, 12});
        for (int i = 0; i < 20; i++) {
            s.seq(a, 2, b, 2);
        }
        return s.bytes();
    }

    /** Sprite 40, kind 43: 0 switch -> 1 flash -> 5 done; 3 trap -> 4 strike (box 1). */
    static byte[] gadget() {
        Spr s = new Spr();
        int idle = s.frame(16, 16, CYAN, BLACK);
        int flash = s.frame(16, 16, WHITE, BLACK);
        int done = s.frame(16, 16, GREEN, BLACK);
        int trap = s.frame(16, 8, GREY, BLACK);
        int spike = s.frame(24, 20, RED, BLACK);
        int[] box = {-8, -16, 16, 16};
        int cIdle = s.comp(new int[][] {{idle, -8, -16}}, box);
        int cFlash = s.comp(new int[][] {{flash, -8, -16}}, box);
        int cDone = s.comp(new int[][] {{done, -8, -16}}, box);
        int cTrap = s.comp(new int[][] {{trap, -8, -8}}, new int[] {-8, -8, 16, 8});
        int cSpike = s.comp(new int[][] {{trap, -8, -8}, {spike, -12, -28}}, new int[] {-8, -8, 16, 8},
                new int[] {-12, -28, 24, 20});
        for (int i = 0; i < 24; i++) {
            if (i == 1) {
                s.seq(cFlash, 3, cIdle, 3);
            } else if (i == 3) {
                s.seq(cTrap, 8);
            } else if (i == 4) {
                s.seq(cTrap, 2, cSpike, 4);
            } else {
                s.seq(i == 5 ? cDone : cIdle, 4);
            }
        }
        return s.bytes();
    }

    /**
     * Sprite 18, loaded at boot: HUD face (seq 12, hurt face 47), portraits (34, 32, 33 for
     * speakers 1, 2, 3), weapon icons (composites 5..7), bottom bar (10), level-select arrows
     * (seq 40, two entries) and the menu actor (43).
     */
    static byte[] interfaceSprite() {
        Spr s = new Spr();
        int face = s.frame(24, 24, SKIN, BLACK);
        int hurt = s.frame(24, 24, RED, BLACK);
        int hero = s.frame(28, 40, BLUE, WHITE);
        int elder = s.frame(28, 40, GREEN, WHITE);
        int enemy = s.frame(28, 40, ORANGE, WHITE);
        int[] weapons = {s.frame(12, 12, GREY, BLACK), s.frame(12, 12, YELLOW, BLACK), s.frame(12, 12, CYAN, BLACK)};
        int arrow = s.frame(8, 12, YELLOW, BLACK);
        int arrowLit = s.frame(8, 12, WHITE, BLACK);
        int bar = s.frame(136, 3, NAVY, NONE);
        int cursor = s.frame(8, 8, YELLOW, BLACK);
        int[] comp = new int[12];
        comp[0] = s.comp(new int[][] {{face, 0, 0}});
        comp[1] = s.comp(new int[][] {{hurt, 0, 0}});
        comp[2] = s.comp(new int[][] {{hero, -12, -26}});
        comp[3] = s.comp(new int[][] {{elder, -12, -26}});
        comp[4] = s.comp(new int[][] {{enemy, -12, -26}});
        for (int w = 0; w < 3; w++) {
            comp[5 + w] = s.comp(new int[][] {{weapons[w], 20, -12}});
        }
        comp[8] = s.comp(new int[][] {{arrow, -4, -6}});
        comp[9] = s.comp(new int[][] {{arrowLit, -4, -6}});
        comp[10] = s.comp(new int[][] {{bar, 0, -3}});
        comp[11] = s.comp(new int[][] {{cursor, -60, -4}});
        for (int i = 0; i < 48; i++) {
            if (i == 47) {
                s.seq(comp[1], 3, comp[0], 3);
            } else if (i == 40) {
                s.seq(comp[8], 1, comp[9], 1);
            } else if (i >= 32 && i <= 34) {
                s.seq(comp[i == 34 ? 2 : i == 32 ? 3 : 4], 0);
            } else if (i == 43 || i >= 29 && i <= 31) {
                s.seq(comp[11], 0);
            } else {
                s.seq(comp[0], 0);
            }
        }
        return s.bytes();
    }

    /**
     * Sprite 32, loaded at boot and never turned into images, so frames stay at most 96x96:
     * composite 0 panel, 1 pause cursor, 6 loading bar (box 0 bar, box 1 fill), 8/9 sound on/off,
     * 10..15 the six pause-menu labels shown by sequences 2..7 (box 0 gives their size).
     */
    static byte[] menuSprite() {
        Spr s = new Spr();
        int panel = s.frame(80, 75, NAVY, NONE);
        int cursor = s.frame(10, 10, YELLOW, BLACK);
        int barFrame = s.frame(140, 16, NONE, WHITE);
        int on = s.frame(12, 12, GREEN, BLACK);
        int off = s.frame(12, 12, RED, BLACK);
        int[] labelColours = {GREEN, ORANGE, CYAN, BLUE, PURPLE, RED};
        int[] labels = new int[6];
        for (int i = 0; i < 6; i++) {
            labels[i] = s.frame(72 - 4 * i, 16, labelColours[i], WHITE);
        }
        int panelComp = s.comp(new int[][] {{panel, -80, -75}, {panel, 0, -75}, {panel, -80, 0}, {panel, 0, 0}});
        int cursorComp = s.comp(new int[][] {{cursor, 0, 3}});
        for (int i = 2; i <= 5; i++) {
            s.comp(new int[][] {{cursor, 0, 0}});
        }
        s.comp(new int[][] {{barFrame, 0, 0}}, new int[] {0, 0, 140, 16}, new int[] {18, 9, 104, 3});
        s.comp(new int[][] {{cursor, 0, 0}});
        s.comp(new int[][] {{on, 2, 2}});
        s.comp(new int[][] {{off, 2, 2}});
        int[] labelComp = new int[6];
        for (int i = 0; i < 6; i++) {
            labelComp[i] = s.comp(new int[][] {{labels[i], 0, 0}}, new int[] {0, 0, 72 - 4 * i, 16});
        }
        for (int i = 0; i < 10; i++) {
            s.seq(i >= 2 && i <= 7 ? labelComp[i - 2] : i == 1 ? cursorComp : panelComp, 0);
        }
        return s.bytes();
    }

    /** Sprite 35: composite 8 is the level-select panel behind the area name. */
    static byte[] levelSelectSprite() {
        Spr s = new Spr();
        int panel = s.frame(88, 40, NAVY, WHITE);
        int c = 0;
        for (int i = 0; i <= 8; i++) {
            c = s.comp(new int[][] {{panel, -44, -20}});
        }
        s.seq(c, 0);
        return s.bytes();
    }

    /**
     * Sprite 39, the combo counter: composites 0..9 seven-segment digits, 10 the label, 12..21
     * the same digits highlighted.
     */
    static byte[] comboDigits() {
        Spr s = new Spr();
        int[] h = {s.frame(8, 2, WHITE, NONE), s.frame(8, 2, YELLOW, NONE)};
        int[] v = {s.frame(2, 8, WHITE, NONE), s.frame(2, 8, YELLOW, NONE)};
        int label = s.frame(20, 10, ORANGE, BLACK);
        // Segments a..g as {horizontal?, x, y}.
        int[][] seg = {{1, 1, 0}, {0, 9, 1}, {0, 9, 10}, {1, 1, 18}, {0, 0, 10}, {0, 0, 1}, {1, 1, 9}};
        String[] digits = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};
        for (int lit = 0; lit < 2; lit++) {
            for (String d : digits) {
                int[][] ps = new int[d.length()][];
                for (int i = 0; i < d.length(); i++) {
                    int[] g = seg[d.charAt(i) - 'a'];
                    ps[i] = new int[] {g[0] == 1 ? h[lit] : v[lit], g[1], g[2]};
                }
                s.comp(ps);
            }
            s.comp(new int[][] {{label, -8, 4}});
            s.comp(new int[0][]);
        }
        s.seq(0, 0);
        return s.bytes();
    }

    // ---------------------------------------------------------------- tiles and levels

    // Bottom tiles: 0 floor, 1 wall, 2 edge, 3 exit, 4 door, 5 checkpoint, 6 zone, 7 danger.
    static final int FLOOR = 0, WALL = 1, EDGE = 2, EXIT = 3, DOOR = 4, SAVE = 5, ZONE = 6, DANGER = 7;

    /** /12: 16x16 tilesets; entries 4g (bottom) and 4g+1 (top) serve worlds 2g and 2g+1. */
    static byte[][] tilesets() {
        int[][] groups = {{BROWN, DARK}, {GREEN, GREY}, {CYAN, NAVY}, {PURPLE, DARK}};
        byte[][] sets = new byte[14][];
        for (int i = 0; i < 14; i++) {
            int[] g = groups[i / 4];
            Spr s = new Spr();
            if (i % 2 == 0) {
                s.frame(16, 16, g[0], DARK);
                s.frame(16, 16, g[1], BLACK);
                s.frame(16, 16, BLACK, DARK);
                s.frame(16, 16, GREEN, WHITE);
                s.frame(16, 16, BROWN, YELLOW);
                s.frame(16, 16, YELLOW, DARK);
                s.frame(16, 16, CYAN, WHITE);
                s.frame(16, 16, RED, BLACK);
            } else {
                s.frame(16, 16, WHITE, NONE);
            }
            sets[i] = s.bytes();
        }
        return sets;
    }

    /** One level: actor records, map layers and the cutscene block, as the 11 entries of /3+w. */
    static final class Level {
        final int width;
        final Bytes actors = new Bytes();
        final byte[] collision, tiles;
        byte[] cutscenes = {0};

        Level(int width) {
            this.width = width;
            collision = new byte[width * MAP_H];
            tiles = new byte[width * MAP_H];
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < width; x++) {
                    boolean band = y >= 7 && y <= 11 && x > 0 && x < width - 1;
                    collision[x + y * width] = (byte) (band ? 0 : 20);
                    tiles[x + y * width] = (byte) (band ? FLOOR : y == 12 ? EDGE : WALL);
                }
            }
        }

        /** One record of 16 shorts: kind, uid, x, y, data[4], anim, flags, data[7..15]. */
        void actor(int kind, int uid, int x, int y, int anim, int flags, int... more) {
            short[] d = new short[16];
            d[0] = (short) kind;
            d[1] = (short) uid;
            d[2] = (short) x;
            d[3] = (short) y;
            d[5] = (short) anim;
            d[6] = (short) flags;
            for (int i = 0; i < more.length; i++) {
                d[7 + i] = (short) more[i];
            }
            actors.u8(16);
            for (short v : d) {
                actors.u16(v);
            }
        }

        /** Kind 5 zone over the box x, y, w, h (data 12, 13); anim 3 slow, 4 exit, 8 door, 10 fail. */
        void zone(int uid, int anim, int flags, int x, int y, int w, int h, int p7, int p8, int p9, int tile) {
            actor(5, uid, x, y, anim, flags, p7, p8, p9, 0, 0, w, h);
            mark(x, y, w, h, tile);
        }

        /** Kind 10 trigger of the given type over x, y, w, h; p11 and p13 pick lines or a cutscene. */
        void trigger(int uid, int type, int x, int y, int w, int h, int p11, int p13) {
            actor(10, uid, x, y, type, 0x10, 0, 0, w, h, p11, 0, p13, 0);
            if (type != 4) {
                mark(x, y, w, h, ZONE);
            }
        }

        void mark(int x, int y, int w, int h, int tile) {
            for (int ty = y / 16; ty <= (y + h - 1) / 16; ty++) {
                for (int tx = x / 16; tx <= (x + w - 1) / 16; tx++) {
                    if (tx > 0 && tx < width - 1 && ty >= 7 && ty <= 11) {
                        tiles[tx + ty * width] = (byte) tile;
                    }
                }
            }
        }

        byte[][] entries() {
            int cells = width * MAP_H;
            byte[] size = new Bytes().u16(width).u16(MAP_H).toByteArray();
            byte[] empty = new byte[cells];
            Arrays.fill(empty, (byte) 255);
            byte[] flips = new byte[(cells + 3) / 4];
            return new byte[][] {actors.toByteArray(), collision, size, {}, tiles, size, flips, cutscenes,
                    empty, size, flips};
        }
    }

    /**
     * Each world is a 13-row corridor: walls above, a floor band at y 112..191, the hero on the
     * line y 176 near the left, the exit zone over the whole band near the right end. Enemies
     * stand on the line y 152, more than 12 px above the hero's, so they fight only a hero who
     * walks up to them; triggers and the door sit in the upper lane (y 112..135).
     */
    static byte[][] level(int w) {
        Level l;
        if (w == 0) {
            l = new Level(28);
            l.actor(0, 1, 40, LINE_Y, 1, 0);
            l.trigger(2, 4, 56, BAND_TOP, 64, BAND_H, 0, 0);
            l.actor(38, 3, 180, FOE_Y, 0, 1);
            l.actor(45, 4, 270, FOE_Y, 1, 1);
            l.zone(5, 4, 0x10, 384, BAND_TOP, 32, BAND_H, 0, 0, 0, EXIT);
        } else if (w == 1) {
            l = new Level(80);
            l.zone(10, 10, 0, 16, BAND_TOP, 32, BAND_H, 0, 0, 0, DANGER);
            l.actor(0, 1, 400, LINE_Y, 1, 0);
            l.trigger(11, 4, 420, BAND_TOP, 48, BAND_H, 0, 0);
            l.zone(12, 8, 0x10, 464, LANE_Y, 32, 24, 0, 0, 1, DOOR);
            l.trigger(13, 12, 560, LANE_Y, 32, 24, 2, 0);
            l.actor(2, 14, 600, LINE_Y, 0, 0);
            l.mark(592, LINE_Y - 16, 16, 16, SAVE);
            l.actor(6, 15, 680, 172, 5, 0, 6, 3);
            l.actor(43, 16, 740, LINE_Y, 0, 0);
            l.zone(17, 3, 0x10, 800, BAND_TOP, 16, BAND_H, 1500, 2, 0, ZONE);
            l.actor(38, 18, 880, FOE_Y, 0, 1);
            l.actor(37, 19, 940, BAND_TOP, 0, 0, 0, 0, 200, BAND_H, 88, 114, 0, 0, 0);
            l.trigger(20, 20, 960, LANE_Y, 32, 24, 1, 0);
            l.trigger(21, 21, 1024, LANE_Y, 32, 24, 2, 3);
            l.actor(45, 22, 1100, FOE_Y, 1, 1);
            l.zone(23, 4, 0x10, 1216, BAND_TOP, 32, BAND_H, 0, 0, 0, EXIT);
            l.cutscenes = worldOneCutscenes();
        } else {
            l = new Level(40);
            l.actor(0, 1, 40, LINE_Y, 1, 0);
            l.trigger(2, 4, 56, BAND_TOP, 64, BAND_H, 0, 0);
            l.actor(38, 3, 240, FOE_Y, 0, 1);
            l.actor(45, 4, 400, FOE_Y, 1, 1);
            if (w == 2) {
                l.actor(43, 5, 320, 136, 3, 0);
            } else if (w == 3) {
                l.actor(6, 5, 320, 172, 5, 0, 4, 4);
                l.zone(6, 3, 0x10, 460, BAND_TOP, 16, BAND_H, 1000, 2, 0, ZONE);
            } else if (w == 4) {
                l.actor(2, 5, 320, LINE_Y, 0, 0);
                l.mark(312, LINE_Y - 16, 16, 16, SAVE);
            } else if (w == 5) {
                l.trigger(5, 20, 320, LANE_Y, 32, 24, 1, 0);
            } else if (w == 6) {
                l.actor(37, 5, 300, BAND_TOP, 0, 0, 0, 0, 200, BAND_H, 88, 114, 0, 0, 0);
            } else {
                l.actor(38, 5, 480, FOE_Y, 0, 1);
            }
            l.zone(9, 4, 0x10, 576, BAND_TOP, 32, BAND_H, 0, 0, 0, EXIT);
        }
        return l.entries();
    }

    /**
     * World 1's cutscene block. Id 1 (the door): the hero walks to x 700 while the camera
     * follows. Id 2 (the trigger): a stranger walks in from the right and stops while the camera
     * pans to it and back.
     */
    static byte[] worldOneCutscenes() {
        Bytes b = new Bytes().u8(2);
        b.u16(1).u8(2).u16(0);
        b.u8(2).u8(0).u16(1).u16(3);
        b.u16(0).u8(1).u8(22).u8(14);
        b.u16(20).u8(1).u8(21).u16(700).u16(LINE_Y);
        b.u16(21).u8(1).u8(22).u8(1);
        b.u8(1).u8(0).u16(1);
        b.u16(20).u8(1).u8(11).u16(665).u16(4);
        b.u16(2).u8(2).u16(0);
        b.u8(3).u8(0).u16(33).u16(3);
        b.u16(0).u8(3).u8(21).u16(760).u16(LINE_Y).u8(22).u8(2).u8(23).u32(1 << 16);
        b.u16(24).u8(1).u8(21).u16(640).u16(LINE_Y);
        b.u16(34).u8(1).u8(22).u8(0);
        b.u8(1).u8(0).u16(2);
        b.u16(12).u8(1).u8(11).u16(600).u16(4);
        b.u16(34).u8(1).u8(11).u16(530).u16(4);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- text

    /** Table 0: the screens' strings by index (unlisted indices stay empty). */
    static String[] uiStrings() {
        String[] s = new String[88];
        Arrays.fill(s, "");
        s[0] = "主菜单";
        s[1] = "开始游戏";
        s[2] = "继续游戏";
        s[3] = "选择关卡";
        s[6] = "帮助";
        s[7] = "关于";
        s[8] = "退出";
        s[9] = "按5键继续";
        s[10] = "关卡组";
        s[11] = "返回游戏";
        s[12] = "重新开始";
        s[13] = "确定吗?";
        s[14] = "是";
        s[15] = "否";
        s[16] = "确定";
        s[17] = "返回";
        s[19] = "跳过";
        s[20] = "开启声音?";
        s[21] = "开";
        s[22] = "关";
        s[23] = "声音:";
        s[26] = "再试一次?";
        s[27] = "英雄传说^版本X.X.X^^横版动作过关游戏^^画面与文字^均为占位内容^^感谢游玩";
        s[28] = "英雄传说^^横版动作过关游戏^^画面与文字^均为占位内容";
        s[29] = "下一关";
        s[30] = "下一页";
        s[32] = "菜单";
        s[42] = "恭喜通关!^^亡灵已被封印，^世间重归太平。^^感谢游玩!";
        s[47] = "简单";
        s[48] = "普通";
        s[49] = "困难";
        s[56] = "方向键或2468^控制人物移动，^5键或确定键^发动攻击。";
        s[57] = "攻击时再按5键^可以打出连击，^连击数显示^在屏幕右侧。";
        s[58] = "走到关卡右端^的出口就能过关，^左软键暂停。";
        s[67] = "任务完成";
        s[68] = "任务完成!^干得好。";
        s[69] = "任务完成!^身手不凡。";
        s[70] = "任务完成!^无人能敌。";
        s[82] = s[28];
        s[87] = "很久以前，^秦王的亡灵^在地宫中苏醒，^妖魔四处作乱。^^年轻的侠客^决定出发，^穿过山村与河流，"
                + "^直到轮回殿，^将亡灵彻底封印。^^按右软键开始";
        return s;
    }

    /** Table 1: intro (line 2w) and outro (line 2w+1) of world w; first character = speaker. */
    static final String[] STORY = {
        "1这里就是飘渺山脚，一路向右走到出口吧！", "1飘渺山脚已经走过，继续前进！",
        "2然亭村被妖怪占据了，少侠请小心！", "1然亭村的妖怪已经赶走了。",
        "1飘渺后山阴风阵阵，不能大意。", "1后山总算过去了。",
        "3闯入御仙洞的人，都别想活着出去！", "1御仙洞也不过如此。",
        "2三途河水冰冷刺骨，快些渡河吧。", "1终于渡过了三途河。",
        "1这就是秦王地宫的入口。", "1地宫的守卫都被打倒了。",
        "3秦王尸地，有来无回！", "1尸地也拦不住我！",
        "1轮回殿就在眼前，最后一战！", "1亡灵已被封印，终于结束了。",
    };

    /** Tables 2..9, per world: 0 hint, 1 single text (trigger 20), 2..3 speaker lines (trigger 21). */
    static final String[] HINTS = {
        "按住右方向键^一直向右走", "往上走可以^碰到小路上的机关", "小心地上的^尖刺机关",
        "踢开路上的石块", "碰到黄色地砖^就会存档", "往上走看看^石碑上的字", "镜头会跟着^你移动", "最后一关了^加油!",
    };

    static byte[][] stringTables() throws Exception {
        byte[][] tables = new byte[10][];
        tables[0] = table(uiStrings());
        tables[1] = table(STORY);
        for (int w = 0; w < 8; w++) {
            tables[2 + w] = table(new String[] {HINTS[w], "路边的石碑上^刻着古老的文字。",
                "2少侠留步，前方十分危险。", "1多谢提醒，我会小心的。"});
        }
        return tables;
    }

    /** Big-endian string table: 6 skipped bytes, a count, then writeUTF strings. */
    static byte[] table(String[] strings) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[6]);
        d.writeShort(strings.length);
        for (String s : strings) {
            d.writeUTF(s);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sine and music

    /** 256 x s32: entry i = round(256 * sin(2 pi i / 256)). */
    static byte[] sineTable() {
        Bytes b = new Bytes();
        for (int i = 0; i < 256; i++) {
            b.u32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        }
        return b.toByteArray();
    }

    /** /14: tracks 0 menu, 1..4 levels, 5 level complete, 6 mission result. */
    static byte[][] music() {
        int[][] tunes = {
            {60, 64, 67, 72, 67, 64, 60, 55}, {57, 60, 64, 60, 57, 55, 57, 60}, {62, 65, 69, 65, 62, 60, 62, 65},
            {55, 59, 62, 59, 55, 54, 55, 59}, {52, 55, 59, 55, 52, 50, 52, 55}, {60, 64, 67, 72, 72},
            {60, 59, 57, 55, 52},
        };
        int[] programs = {0, 48, 24, 73, 32, 56, 0};
        byte[][] tracks = new byte[tunes.length][];
        for (int t = 0; t < tunes.length; t++) {
            tracks[t] = midi(programs[t], tunes[t]);
        }
        return tracks;
    }

    /** Format-0 MIDI: one track, 96 ticks a quarter note, one quarter note per pitch. */
    static byte[] midi(int program, int[] notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.writeBytes(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int n : notes) {
            track.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 0x60, (byte) 0x80, (byte) n, 0});
        }
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        int n = track.size();
        b.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        b.writeBytes(track.toByteArray());
        return b.toByteArray();
    }
}
