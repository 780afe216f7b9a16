/*
 * Exercises the game's engine pieces one at a time against small hand-built data instead of the
 * content files: the paged resource container, sprite sections and boxes, text drawing, string
 * tables, the save record, key masks, the camera, tile collision, combat, cutscene flag commands
 * and the menu stack. Every call goes through Game, which loads the game's classes in the MIDlet
 * class loader and reaches static and instance members by reflection, so the names used here must
 * match the game's own fields and methods. Bytes lays out binary input little-endian. actor(),
 * moveTo() and map() build the world state that several tests reuse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** What the jobs rest on, with small made-up data, through the game's own classes. */
public class EngineTest {
    /**
     * Game.start() empties the record store, and JUnit makes a new EngineTest for each test
     * method, so each test begins with no save and a new class loader.
     */
    private final Game game = Game.start();

    /** Little-endian byte builder. */
    static final class Bytes {
        /**
         * Collects the bytes in call order; get() may be called more than once and returns the
         * whole buffer each time.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so b(-2) writes 0xFE and
         * b(300) writes 0x2C.
         */
        Bytes b(int... v) {
            for (int x : v) out.write(x);
            return this;
        }

        /**
         * Each value becomes two bytes, low first: s(0x1234) writes 0x34, 0x12, and s(-1) writes
         * 0xFF, 0xFF.
         */
        Bytes s(int... v) {
            for (int x : v) b(x, x >> 8);
            return this;
        }

        /**
         * Each value becomes four bytes as two shorts, low half first: i(321) writes 0x41, 0x01,
         * 0, 0.
         */
        Bytes i(int... v) {
            for (int x : v) s(x, x >> 16);
            return this;
        }

        Bytes raw(byte[] v) {
            out.write(v, 0, v.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /**
     * Casts a reflected result to the byte[] that the game's method returns.
     */
    private static byte[] bytes(Object o) {
        return (byte[]) o;
    }

    // ---- the paged container -------------------------------------------------------------

    @Test
    public void containerReadsEntriesAcrossPagesAndSeeksBack() throws Exception {
        File dir = Files.createTempDirectory("pages").toFile();
        // deleteOnExit removes paths in reverse order of registration, so registering the
        // directory before its files lets the files go first and the directory then be empty.
        dir.deleteOnExit();
        Bytes big = new Bytes();
        // 300 bytes whose values run 0 to 255 and then wrap to 0, since b keeps only the low byte.
        for (int k = 0; k < 300; k++) big.b(k);
        // page 0: 4 entries in all, 2 pages starting at entries 0 and 2; entry 0 holds 300 bytes
        // so reaching entry 1 skips more than one 256-byte chunk
        byte[] page0 = new Bytes().s(4, 2, 0, 2).i(20, 321, 326).b(9).raw(big.get()).b(9, 0x34, 0x12, 5, 0).get();
        // Page 1's header is 12 bytes: entry 2 spans 12 to 16, which is one leading byte and then
        // "XYZ", and entry 3 spans 16 to 16, which is empty.
        byte[] page1 = new Bytes().i(12, 16, 16).b(9, 'X', 'Y', 'Z').get();
        write(new File(dir, "pk"), page0);
        write(new File(dir, "pk.1"), page1);
        // Adds the temp directory to the MIDlet class loader's URLs, so the game finds "/pk" and
        // "/pk.1" as resources.
        game.loader.getClass().getMethod("addURL", java.net.URL.class).invoke(game.loader, dir.toURI().toURL());

        game.call("PagedResourceReader.open", "/pk");
        // Reading entry 2 first opens page 1, so the next read has to switch back to page 0.
        assertArrayEquals("XYZ".getBytes(), bytes(game.call("PagedResourceReader.readBytes", 2)));
        assertArrayEquals("back on page 0", big.get(), bytes(game.call("PagedResourceReader.readBytes", 0)));
        // locate returns the payload length of the entry and leaves the reader positioned at its
        // data: 300 here, without the leading byte.
        assertEquals(300, game.call("PagedResourceReader.locate", 0));
        game.call("PagedResourceReader.locate", 1);
        // Entry 1's payload reads as two little-endian shorts: 0x34, 0x12 gives 0x1234, then 5, 0
        // gives 5.
        assertEquals(0x1234, game.call("PagedResourceReader.readShort"));
        assertEquals(5, game.call("PagedResourceReader.readShort"));
        // After locate(1) the reader sits past entry 0, so reading entry 0 again has to seek
        // backwards within the same page.
        assertArrayEquals("seeking back in a page", big.get(), bytes(game.call("PagedResourceReader.readBytes", 0)));
        assertNull("an empty span", game.call("PagedResourceReader.readBytes", 3));
        // Leaves page 1 open when close is called, so the reopen below starts from a reader that
        // had moved off page 0.
        game.call("PagedResourceReader.readBytes", 2);
        game.call("PagedResourceReader.close");
        game.call("PagedResourceReader.open", "/pk");
        assertArrayEquals("reopened after close", "XYZ".getBytes(), bytes(game.call("PagedResourceReader.readBytes", 2)));
    }

    private static void write(File f, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        f.deleteOnExit();
    }

    // ---- Sprite.load sections and bounds -------------------------------------------------

    @Test
    public void spriteLoadsEverySectionAndComputesFlippedBoxes() {
        // Each section begins with a count. The box, record and part values below are x, y, width,
        // height and offsets, and getFrameBounds turns them into left, top, right and bottom.
        byte[] data = new Bytes().s(991).i(0x01010101)
                .s(2).b(4, 2, 2, 3) // frames 4x2 and 2x3
                .s(3).b(0, -2, -8, 0, 1, 3, -3, 0, 0, 0, 0, 16) // parts; the third shows composite 0
                .s(3).b(-4, -10, 8, 10, 4, -6, 6, 4, 0, 0, 2, 2) // boxes: body and attack of composite 0, body of 1
                .s(2).b(2, 0).s(0).b(2, 1, 0).s(2).b(1) // composites
                .s(2).b(0, 2, 1, -1, 0, 1, 0, 0, 0, 1) // records: composite 0 moved (1,-1); composite 1 mirrored
                .s(2).b(1, 0).s(0).b(1, 0).s(1) // sequences
                .s(21781).b(1, 2).s(0, 0xFC00) // one palette: transparent, opaque red
                .s(22018).s(8).b(1, 0, 1, 0, 0, 1, 0, 1).s(6).b(1, 1, 1, 1, 1, 1).get();
        Object sprite = game.make("Sprite");
        // load reads from the given offset, here 0, to the end of the sections it knows.
        Game.on(sprite, "load", data, 0);
        int[] r = new int[4];
        // Composite 0's body box (-4,-10,8,10) shifted by its record's (1,-1) gives left -3, top
        // -11, right -3+8 = 5, bottom -11+10 = -1.
        Game.on(sprite, "getFrameBounds", r, 0, 0, 0, 0, 0, 0);
        assertArrayEquals("body box", new int[] {-3, -11, 5, -1}, r);
        Game.on(sprite, "getFrameBounds", r, 0, 0, 0, 1, 0, 0);
        // A mirror negates and swaps the x edges: -3..5 becomes -5..3, and y stays -11..-1.
        assertArrayEquals("body box mirrored", new int[] {-5, -11, 3, -1}, r);
        Game.on(sprite, "getFrameBounds", r, 0, 0, 1, 0, 0, 0);
        // The attack box (4,-6,6,4) moved by (1,-1) gives 5, -7, 11, -3.
        assertArrayEquals("attack box", new int[] {5, -7, 11, -3}, r);
        Game.on(sprite, "getFrameBounds", r, 1, 0, 1, 0, 0, 0);
        // Composite 1 has no attack box, so all four values are zero.
        assertArrayEquals("no attack box", new int[4], r);
        Game.on(sprite, "getFrameBounds", r, 1, 0, 0, 0, 0, 0);
        // Composite 1's body box (0,0,2,2) is mirrored by its record, so 0..2 becomes -2..0 on x.
        assertArrayEquals("record flip", new int[] {-2, 0, 0, 2}, r);
        Game.on(sprite, "getPartsBounds", r, 1, -1, 0, 0, 0);
        // The union of part 0 (4x2 frame at -2,-8, so x -2..2 and y -8..-6), part 1 (2x3 frame at
        // 3,-3, so x 3..5 and y -3..0) and the origin is -2..5 on x and -8..0 on y.
        assertArrayEquals("parts of the shown composite and the origin", new int[] {-2, -8, 5, 0}, r);
        Game.on(sprite, "getPartsBounds", r, 0, -1, 3, 0, 0);
        // With both flips, -2..5 becomes -5..2 and -8..0 becomes 0..8.
        assertArrayEquals("both flips", new int[] {-5, 0, 2, 8}, r);

        Game.on(sprite, "buildImages", 0, 0, -1, -1);
        Image frame = ((Image[][]) Game.get(sprite, "images"))[0][0];
        int[] argb = new int[8];
        // Reads the 4x2 frame with a scanline of 4, so argb[7] is row 1, column 3.
        frame.getRGB(argb, 0, 4, 0, 0, 4, 2);
        // The frame's pixel indices are 1,0,1,0 then 0,1,0,1, so index 1 (opaque red) lands at 0
        // and 7 and index 0 (transparent) at 1.
        assertEquals(0xFFF80000, argb[0]);
        assertEquals(0, argb[1] >>> 24);
        assertEquals(0xFFF80000, argb[7]);
    }

    /**
     * A sprite for actors: frame 16x32; composite 0 with the body box (-8,-32,16,32), composite 1
     * adding the attack box (8,-24,12,8); 181 sequences of one 2-tick record, the attack ones
     * (2, 3, 165, 169, 172) showing composite 1.
     */
    static byte[] actorSprite() {
        // Sequence k in the loop below points at record 0 or record 1. Only the five attack
        // sequences use record 1, which shows composite 1 with the attack box.
        Bytes b = new Bytes().s(991).i(0x00010101).s(1).b(16, 32).s(1).b(0, -8, -32, 0)
                .s(3).b(-8, -32, 16, 32, -8, -32, 16, 32, 8, -24, 12, 8)
                .s(2).b(1, 0).s(0).b(1, 1, 0).s(0).b(2)
                .s(2).b(0, 2, 0, 0, 0, 1, 2, 0, 0, 0).s(181);
        for (int k = 0; k < 181; k++) {
            b.b(1, 0).s(k == 2 || k == 3 || k == 165 || k == 169 || k == 172 ? 1 : 0);
        }
        return b.get();
    }

    /**
     * The actor sprite is parsed once per test instance and then shared by every actor the test
     * makes.
     */
    private Object actorSpriteLoaded;

    /** An actor of a kind on the actor sprite, at x, y, with fresh boxes. */
    private Object actor(int kind, int x, int y) {
        if (actorSpriteLoaded == null) {
            actorSpriteLoaded = game.make("Sprite");
            Game.on(actorSpriteLoaded, "load", actorSprite(), 0);
        }
        Object a = game.make("Actor");
        Game.set(a, "sprite", actorSpriteLoaded);
        Game.set(a, "kind", kind);
        // Sequence 1 is not one of the attack sequences, so a new actor starts with only its body
        // box.
        Game.on(a, "setAnim", 1);
        moveTo(a, x, y);
        return a;
    }

    private static void moveTo(Object a, int x, int y) {
        Game.set(a, "posX", x);
        Game.set(a, "posY", y);
        // The fixed-point position carries 8 fractional bits, so x = 400 becomes 102400. Both the
        // pixel and the fixed copies are set so the two agree.
        Game.set(a, "fixedX", x << 8);
        Game.set(a, "fixedY", y << 8);
        // Runs last so the boxes follow the new position.
        Game.on(a, "updateBounds");
    }

    /** A world-0 map of w x h cells, all open. */
    private byte[] map(int w, int h) {
        // A zero cell is open. Cells are 16 pixels square, so map(30,16) is 480x256 pixels.
        byte[] cells = new byte[w * h];
        game.set("_collision", cells);
        game.set("_wMapSize", w);
        game.set("_hMapSize", h);
        game.set("_mapPixelWidth", w * 16);
        game.set("_mapPixelHeight", h * 16);
        return cells;
    }

    // ---- text drawing --------------------------------------------------------------------

    @Test
    public void textDrawersTakeLinesNotTypedYetAndEmptyFirstLines() {
        // An unloaded Sprite serves as the font. The calls must return without throwing, and the
        // selection end must stay at -1.
        Object font = game.make("Sprite");
        // a centred typewriter at its first character: the second line starts after the limit
        Game.on(font, "drawWrappedText", game.g, "ab^cd", 88, 50, 1, 17);
        Game.on(font, "drawCenteredLines", game.g, "", 50, 0);
        Game.on(font, "drawCenteredLines", game.g, "^ab", 50, 0);
        assertEquals(-1, game.i("Sprite.selectionEnd"));
    }

    // ---- string tables -------------------------------------------------------------------

    @Test
    public void stringTablesAreBigEndianModifiedUtf8() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six zero bytes come before the count, which DataOutputStream writes big-endian.
        out.write(new byte[6]);
        out.writeShort(3);
        // writeUTF writes a 2-byte big-endian length and then modified UTF-8, so the CJK
        // characters take 3 bytes each.
        out.writeUTF("1\u4f60\u597d^X.X.X");
        out.writeUTF("");
        game.call("parseStrings", 3, bytes.toByteArray());
        assertEquals("1\u4f60\u597d^X.X.X", game.string(3, 0));
        assertEquals("", game.string(3, 1));
        // The count says 3 but only two strings follow, so the third entry comes back as "".
        assertEquals("a line cut off by the end of the data", "", game.string(3, 2));
        assertEquals("count", 3, ((String[][]) game.get("_strings"))[3].length);
        // Table 4 was never parsed, and getString still returns "" for it.
        assertEquals("a table not loaded", "", game.string(4, 0));
    }

    // ---- the save record -----------------------------------------------------------------

    @Test
    public void saveRecordRoundTripsTheWholeImageInRecordOne() throws Exception {
        byte[] save = bytes(game.get("_saveData"));
        // Index 511 is the last byte of a 512-byte image, so a full-image load would overwrite it.
        save[511] = 7;
        game.call("saveRecord", false);
        assertEquals("no record yet: the image is kept", 7, save[511]);
        game.call("writeByte", save, 14, 3);
        // Shorts are stored low byte first: -300 is 0xFED4, stored as 0xD4, 0xFE.
        game.call("writeShort", save, 16, -300);
        game.call("saveRecord", true);
        game.call("writeShort", save, 40, 0x1234);
        game.call("saveRecord", true);
        byte[] expected = save.clone();
        // writeByte at 14 leaves byte 15 as 0, and the short at 16 occupies 16 and 17.
        assertArrayEquals(new byte[] {3, 0, (byte) 0xD4, (byte) 0xFE}, new byte[] {save[14], save[15], save[16], save[17]});
        assertArrayEquals(new byte[] {0x34, 0x12}, new byte[] {save[40], save[41]});

        RecordStore store = RecordStore.openRecordStore("/TombHero.sav", false);
        assertEquals("saving again replaces record 1", 1, store.getNumRecords());
        assertArrayEquals(expected, store.getRecord(1));
        store.closeRecordStore();

        java.util.Arrays.fill(save, (byte) 0);
        // With the image zeroed, loading record 1 brings back every byte written by the last save.
        game.call("saveRecord", false);
        assertArrayEquals(expected, save);
        assertEquals((short) -300, game.call("readShort", save, 16));
    }

    // ---- keys ----------------------------------------------------------------------------

    @Test
    public void phoneKeysMapToTheMasksTheScreensTest() {
        // Each row pairs a key code with the mask a screen tests. The key's bit must be nonzero
        // and lie inside that mask, so the arrow keys and the digit keys on the same row share a
        // mask.
        int[][] keyMask = {{Game.FIRE, 65568}, {'5', 65568}, {Game.RSK, 131072}, {Game.LSK, 262144},
                {Game.UP, 16388}, {'2', 16388}, {Game.DOWN, 33024}, {'8', 33024}, {Game.LEFT, 4112},
                {'4', 4112}, {Game.RIGHT, 8256}, {'6', 8256}, {'*', 2048}, {'#', 1024}};
        for (int[] km : keyMask) {
            int bit = (Integer) Game.on(game.canvas, "keyBit", km[0]);
            assertTrue(km[0] + " -> " + bit, bit != 0 && (bit & km[1]) == bit);
        }
        // The left soft key's bit must share no bit with 196640.
        assertEquals("soft keys are not fire", 0, (Integer) Game.on(game.canvas, "keyBit", Game.LSK) & 196640);
        // a press is held at once and seen as pressed on the next frame only
        Game.on(game.canvas, "keyPressed", Game.FIRE);
        // keyPressed sets the held bit at once, but the pressed bit only becomes visible after
        // updateKeys closes the frame.
        assertTrue((Boolean) game.call("hasKeyHeld", 65536));
        assertFalse((Boolean) game.call("hasKeyPressed", 65536));
        game.call("updateKeys");
        assertTrue((Boolean) game.call("hasKeyPressed", 65536));
        Game.on(game.canvas, "keyReleased", Game.FIRE);
        // After the release, one more updateKeys clears both the pressed and the held bit.
        game.call("updateKeys");
        assertFalse((Boolean) game.call("hasKeyPressed", 65536));
        assertFalse((Boolean) game.call("hasKeyHeld", 65536));
    }

    // ---- camera --------------------------------------------------------------------------

    @Test
    public void cameraStaysOnTheMapWithinLimitsAndInsideALockedRegion() {
        byte[] cells = map(30, 16);
        Object hero = actor(0, 400, 200);
        game.set("_player", hero);
        game.call("initHeroCamera");
        // Hero at (400,200) on a 480x256 map with a 176x204 screen: x clamps to 480-176 = 304 and
        // y to 256-204 = 52.
        assertEquals(30 * 16 - 176, game.i("_hCameraX"));
        assertEquals(16 * 16 - 204, game.i("_hCameraY"));
        moveTo(hero, 20, 40);
        game.call("initHeroCamera");
        // Near the top-left corner the camera clamps to 0 on both axes rather than going negative.
        assertEquals(0, game.i("_hCameraX"));
        assertEquals(0, game.i("_hCameraY"));
        // The minimum wins over the hero's position, and it is put back to 0 so the region checks
        // below are not affected.
        game.set("_cameraMinX", 100);
        game.call("updateCamera", 1);
        assertEquals("minimum x", 100, game.i("_hCameraX"));
        game.set("_cameraMinX", 0);

        Object region = game.make("Actor");
        Game.set(region, "param1", 1);
        // The region bounds are left, top, right and bottom in pixels. setRegion walls off cells
        // around them with 20: columns 9 and 10 next to 160/16 = 10, columns 25 and 26 next to
        // 400/16 = 25, and rows 1, 2 and 15 from 32/16 = 2 and 240/16 = 15.
        Game.set(region, "bounds", new int[] {160, 32, 400, 240});
        game.call("setRegion", region);
        for (int row = 2; row < 15; row++) {
            assertEquals(20, cells[9 + row * 30] & cells[10 + row * 30] & cells[25 + row * 30] & cells[26 + row * 30]);
        }
        assertEquals(20, cells[12 + 30] & cells[12 + 2 * 30] & cells[12 + 15 * 30]);
        moveTo(hero, 170, 120);
        game.call("updateCamera", 1);
        // The destination stops at the region's left and top edges even though the hero is near
        // them.
        assertEquals("left edge of the region", 160, game.i("_hCameraXDest"));
        assertEquals("top edge of the region", 32, game.i("_hCameraYDest"));
        moveTo(hero, 390, 230);
        game.call("updateCamera", 1);
        // At the far corner the destination is the region edge minus the screen size: 400-176 =
        // 224 and 240-204 = 36.
        assertEquals(400 - 176, game.i("_hCameraXDest"));
        assertEquals(240 - 204, game.i("_hCameraYDest"));
        game.call("endRegion");
        assertArrayEquals("leaving the region removes its walls", new byte[30 * 16], cells);
        assertNull(game.get("_region"));
    }

    // ---- tile collision ------------------------------------------------------------------

    @Test
    public void tilesGiveFloorsAndWalls() {
        byte[] cells = map(20, 15);
        // Row 12 is a floor across the map, and column 10 is a wall from row 0 to row 11.
        for (int x = 0; x < 20; x++) cells[x + 12 * 20] = 20;
        for (int y = 0; y < 12; y++) cells[10 + y * 20] = 20;
        // Cells outside the map in any direction read as 20.
        assertEquals(20, game.call("getTile", -1, 3));
        assertEquals(20, game.call("getTile", 20, 3));
        assertEquals(20, game.call("getTile", 3, 15));
        assertEquals(20, game.call("getTile", 3, -1));
        assertEquals(0, game.call("getTile", 3, 3));
        assertEquals(20, game.call("getTile", 3, 12));

        Object a = actor(38, 40, 195);
        Game.set(a, "speedY", 1);
        Game.on(a, "resolveWalls", true);
        // The floor row starts at y = 12*16 = 192, so a falling actor stops with its feet at 191.
        assertEquals("feet on top of the floor row", 191, Game.i(a, "posY"));
        assertTrue((Boolean) game.get("Actor.grounded"));
        Game.set(a, "speedY", 0);
        Game.set(a, "speedX", 256);
        moveTo(a, 155, 191);
        Game.on(a, "resolveWalls", true);
        // The wall covers x 160..175 and the body box reaches 8 pixels right of posX, so an actor
        // moving right stops at 151 (right edge 159).
        assertEquals("pushed out of the wall on the right", 151, Game.i(a, "posX"));
        moveTo(a, 180, 191);
        Game.set(a, "speedX", -256);
        Game.on(a, "resolveWalls", true);
        // Moving left, the box's left edge, posX-8, stops at 176 just past the wall, so posX is
        // 184.
        assertEquals("pushed out of the wall on the left", 184, Game.i(a, "posX"));
    }

    // ---- actor overlap and damage --------------------------------------------------------

    @Test
    public void attackBoxesHurtEnemiesAndEnemiesHurtTheHeroOncePerCooldown() {
        map(40, 15);
        game.call("Actor.resetWorld");
        // A 45-slot sprite table in which only slot 7 gets a loaded sprite; the other slots stay
        // null.
        game.set("_sprite", java.lang.reflect.Array.newInstance(game.cls("Sprite"), 45));
        Object hero = actor(0, 100, 100);
        java.lang.reflect.Array.set(game.get("_sprite"), 7, Game.get(hero, "sprite"));
        game.set("_player", hero);
        game.set("Actor.heroHealth", new int[] {0, 56});
        // The enemy's body spans x 114..130 and the hero's attack box at x = 100 spans 108..120,
        // so they overlap once the hero attacks.
        Object enemy = actor(38, 122, 100);
        Game.set(enemy, "energy", 300);
        Game.set(enemy, "flags", 1); // facing the hero

        // Boxes are left, top, right, bottom with inclusive edges, so sharing only the point
        // (10,10) still counts as an overlap.
        assertTrue("touching edges", overlaps(new int[] {10, 10, 20, 20}, new int[] {0, 0, 10, 10}));
        assertFalse(overlaps(new int[] {0, 0, 10, 10}, new int[] {11, 0, 20, 10}));
        // A box with zero width and height never overlaps.
        assertFalse("a zero box", overlaps(new int[] {5, 5, 5, 5}, new int[] {0, 0, 10, 10}));

        assertFalse("not attacking", (Boolean) Game.on(enemy, "takeHeroAttack"));
        // Sequence 165 shows composite 1, and updateBounds is needed to build its attack box
        // before the check.
        Game.on(hero, "setAnim", 165);
        Game.on(hero, "updateBounds");
        assertTrue((Boolean) Game.on(enemy, "takeHeroAttack"));
        // One hit takes 70 energy at this setup and also starts a combo and locks the enemy as the
        // target.
        assertEquals(300 - 70, Game.i(enemy, "energy"));
        assertEquals("hurt", 4, Game.i(enemy, "animId"));
        assertEquals(1, game.i("Actor.combo"));
        assertSame(enemy, game.get("Actor.lockedActor"));
        // With 50 energy left, the next hit kills, so the enemy plays the death animation and the
        // combo grows to 2.
        Game.set(enemy, "energy", 50);
        Game.on(enemy, "takeHeroAttack");
        assertEquals("dead", 5, Game.i(enemy, "animId"));
        assertEquals(2, game.i("Actor.combo"));

        Game.on(hero, "setAnim", 1);
        // Sequence 3 is an attack sequence. Mirrored by flag 1, the enemy's attack box spans
        // 102..114, which overlaps the hero's body at 92..108.
        Game.on(enemy, "setAnim", 3);
        Game.on(enemy, "updateBounds");
        Game.on(hero, "updateBounds");
        Game.on(enemy, "attackPlayer");
        int[] heroHealth = (int[]) game.get("Actor.heroHealth");
        assertEquals(56 - 5, heroHealth[1]);
        assertEquals("hero hurt", 11, Game.i(hero, "animId"));
        assertTrue((Boolean) game.get("Actor.playerHit"));
        Game.on(enemy, "attackPlayer");
        // The hit starts a shared cooldown, so a second attack right away does nothing.
        assertEquals("no second hit within the cooldown", 56 - 5, heroHealth[1]);
        game.set("Actor.cooldownGlobal", 0);
        // With the cooldown cleared and difficulty 2, the same attack takes 10 instead of 5. The
        // hero's animation is reset first so it is out of the hurt state.
        game.set("_difficulty", 2);
        Game.on(hero, "setAnim", 1);
        Game.on(enemy, "attackPlayer");
        assertEquals(56 - 5 - 10, heroHealth[1]);
    }

    private boolean overlaps(int[] a, int[] b) {
        return (Boolean) game.call("Actor.overlaps", a, b);
    }

    // ---- cutscenes ------------------------------------------------------------------------

    @Test
    public void cutsceneFlagCommandsTakeTheFlagWordFromBytesTwoAndThree() {
        Object hero = actor(0, 100, 100);
        Game.set(hero, "uid", 7);
        game.set("_player", hero);
        // cutscene 5, one track on actor 7: key 0 sets the flags 0x0101, key 1 clears 0x0001
        game.call("parseAnimations", (Object) new Bytes().b(1).s(5).b(1).s(0).b(2, 0).s(7, 2)
                .s(0).b(1, 23, 0, 0, 1, 1).s(1).b(1, 24, 0, 0, 1, 0).get());
        game.call("startAnimation", 0);
        // The first update applies key 0: the hero's flags become 0x0101 and it turns to face
        // left.
        game.call("updateAnimations");
        assertEquals(0x101, Game.i(hero, "flags"));
        assertTrue((Boolean) Game.get(hero, "facingLeft"));
        // The second update applies key 1, which clears 0x0001. With no keys left, the cutscene
        // ends.
        game.call("updateAnimations");
        assertEquals(0x100, Game.i(hero, "flags"));
        assertFalse("the cutscene is over", (Boolean) game.call("hasActiveAnim"));
    }

    // ---- the menu stack ------------------------------------------------------------------

    @Test
    public void levelSelectCanBeEnteredAndLeftAsOftenAsThePlayerLikes() throws Exception {
        // A save in world 1 makes the main menu show continue and level select.
        Game.seed(1, 0, 56);
        game.boot(Game.LSK);
        for (int k = 0; k < 20; k++) {
            // Each pass enters level select from the main menu and leaves it, by the left soft key
            // on even passes and by picking world 0 on odd ones.
            game.choose(2);
            assertEquals(19, game.state());
            game.press(k % 2 == 0 ? Game.LSK : Game.FIRE);
            if (k % 2 == 1) {
                assertEquals("world 0 shows the story first", 20, game.state());
                game.press(Game.LSK);
            }
            assertEquals(2, game.state());
            assertEquals("the menu with continue", 3, game.i("_menuPage"));
        }
        // After 20 round trips the menu stack is back at -1, so entering and leaving levels never
        // leaves entries behind.
        assertEquals(-1, game.i("_stackIndex"));
        game.choose(2);
        // One step right from world 0 selects world 1, and fire starts loading it.
        game.press(Game.RIGHT);
        game.press(Game.FIRE);
        assertEquals(9, game.state());
        assertEquals(1, game.i("_currentWorld"));
    }
}
