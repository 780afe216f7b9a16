/*
 * Plays each of the game's jobs end to end through the real MIDlet, canvas and content files.
 * Input is given as it would be on a phone: key presses, pointer presses and frames, with a few
 * direct field writes to reach a situation quickly. The checks read the state number, static
 * fields and the save record. Level actors are found by uid, and touch() moves the hero onto them
 * so their triggers fire. Each test starts with an emptied record store. Tests that need a save
 * seed one with Game.seed, and job16 keeps it across a second run with Game.restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * One test per job of the game (jobs.md), through the real MIDlet and canvas with the game's
 * content files. Level actors are found by their uid in the levels of tools/MakeContent.java:
 * world 0 has the exit 5; world 1 the fail zone 10, hint 11, door 12, cutscene trigger 13,
 * checkpoint 14, slow-motion zone 17, enemy 38 as uid 18, camera zone 19, dialog triggers 20 and 21,
 * enemy 45 as uid 22; world 7 the exit 9.
 */
public class JobsTest {
    private final Game game = Game.start();

    /** Puts the hero at x, y with the camera on it, as at a level start, and runs 2 frames. */
    private void touch(int x, int y) {
        // initHeroCamera makes the camera jump to the hero instead of easing toward it. The two
        // frames let the level react to the new position.
        Game.place(game.hero(), x, y);
        game.call("initHeroCamera");
        game.frames(2);
    }

    /** Puts the hero's feet at the bottom middle of a level actor's box. */
    private void touch(int uid) {
        // bounds is left, top, right, bottom, so a box {100,40,140,80} puts the hero at (120,79),
        // inside the box on its bottom row.
        int[] box = (int[]) Game.get(actor(uid), "bounds");
        touch((box[0] + box[2]) / 2, box[3] - 1);
    }

    private boolean cutscene() {
        return (Boolean) game.call("hasActiveAnim");
    }

    private Object actor(int uid) {
        return game.call("findActor", uid);
    }

    private int hx() {
        return Game.i(game.hero(), "posX");
    }

    @Test
    public void job01Boot() {
        game.frames(3);
        // The asserts' labels give the states: 26 logo screens, 1 loading, 23 sound prompt, 18
        // title and 2 main menu.
        assertEquals("logo screens", 26, game.state());
        assertNotNull(game.get("_imgLogo"));
        assertTrue(game.untilState(1, 100));
        assertTrue("loading ends in the sound prompt", game.untilState(23, 41));
        // Loading fills the sine table, and index 64 must hold 256.
        assertEquals(256, ((int[]) game.get("_sinTable"))[64]);
        assertFalse(game.string(0, 20).isEmpty());
        assertFalse(game.string(1, 0).isEmpty());
        Object[] sprites = (Object[]) game.get("_sprite");
        assertNotNull(sprites[18]);
        assertNotNull(sprites[32]);
        assertNotNull(sprites[35]);
        game.press(Game.FIRE);
        assertEquals("title", 18, game.state());
        game.frames(10);
        assertEquals(18, game.state());
        game.press(Game.FIRE);
        assertEquals("main menu", 2, game.state());
        assertEquals(0, game.i("_menuPage"));
        // An error with no context must not take the game off the main menu on the next frame.
        game.call("DebugTrace.setError", new Exception("test"), null);
        game.frame();
        assertEquals("an error without a context is drawn", 2, game.state());
    }

    @Test
    public void job02SoundChoice() {
        // Answering the sound prompt with the right soft key turns sound on and starts the menu
        // music.
        game.boot(Game.RSK);
        assertTrue((Boolean) game.get("_soundEnabled"));
        assertEquals("menu music", 0, game.i("_currentMusic"));
        // The third main menu entry toggles sound. Turning it off stops the music, and
        // _currentMusic goes to -1.
        game.choose(2);
        assertFalse((Boolean) game.get("_soundEnabled"));
        assertEquals(-1, game.i("_currentMusic"));
        game.press(Game.FIRE);
        assertTrue((Boolean) game.get("_soundEnabled"));
        assertEquals(0, game.i("_currentMusic"));
        // A second run answered with the left soft key has sound off.
        Game other = Game.start().boot(Game.LSK);
        assertFalse((Boolean) other.get("_soundEnabled"));
    }

    @Test
    public void job03NewGame() throws Exception {
        // Seeds a save in world 2, so the first entry of the menu with continue is new game.
        Game.seed(2, 0, 56);
        game.boot(Game.LSK);
        assertEquals("the menu with continue", 3, game.i("_menuPage"));
        game.press(Game.FIRE);
        assertEquals("delete the save?", 30, game.state());
        game.press(Game.RSK);
        // Confirming the delete writes world 0 into byte 14 of the record.
        assertEquals(0, Game.record()[14]);
        assertEquals("difficulty page", 4, game.i("_menuPage"));
        game.choose(1);
        assertEquals(1, game.i("_difficulty"));
        assertEquals("story text", 20, game.state());
        int y = game.i("_scrollY");
        // Holding fire for 5 frames must scroll the story by at least 30 pixels.
        game.hold(Game.FIRE, 5);
        assertTrue("fire scrolls faster", game.i("_scrollY") <= y - 30);
        // The right soft key skips the rest of the story and goes to loading.
        game.press(Game.RSK);
        assertEquals("level loading", 9, game.state());
        game.frames(60);
        game.press(Game.FIRE);
        assertEquals("intro dialog", 21, game.state());
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(8, game.state());
        assertEquals(0, game.i("_currentWorld"));
        assertNotNull(game.hero());
        // Index 1 of heroHealth is the current health, and a new game starts it at 56.
        assertEquals(56, ((int[]) game.get("Actor.heroHealth"))[1]);
    }

    @Test
    public void job04Continue() throws Exception {
        // Save offsets from Game.seed: byte 14 is the world, byte 8 the difficulty and byte 40 the
        // health.
        Game.seed(1, 2, 40);
        game.boot(Game.LSK);
        // The second entry is continue, which goes straight to loading the saved world.
        game.choose(1);
        assertEquals(9, game.state());
        assertEquals(1, game.i("_currentWorld"));
        assertEquals(2, game.i("_difficulty"));
        game.frames(60);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals(8, game.state());
        assertEquals(40, game.i("_health"));
        // The saved health carries over into both _health and the hero's health.
        assertEquals(40, ((int[]) game.get("Actor.heroHealth"))[1]);
    }

    @Test
    public void job05LevelSelect() throws Exception {
        Game.seed(2, 0, 56);
        game.boot(Game.LSK);
        game.choose(2);
        assertEquals(19, game.state());
        // The left soft key goes back from level select to the main menu.
        game.press(Game.LSK);
        assertEquals("back", 2, game.state());
        game.choose(2);
        game.press(Game.FIRE);
        assertEquals("world 0 starts with the story", 20, game.state());
        game.press(Game.LSK);
        game.choose(2);
        // A save in world 2 opens worlds 0, 1 and 2.
        assertEquals("reached worlds", 3, game.i("_worldCount"));
        for (int k = 0; k < 3; k++) game.press(Game.RIGHT);
        // Three steps right from 0 stop at 2, so the cursor does not wrap past the last reached
        // world.
        assertEquals("the last reached world", 2, game.i("_selectedOption"));
        game.press(Game.LEFT);
        game.press(Game.FIRE);
        assertEquals(9, game.state());
        assertEquals(1, game.i("_currentWorld"));
    }

    @Test
    public void job06Help() {
        game.boot(Game.LSK);
        game.choose(3);
        assertEquals(5, game.state());
        assertEquals(0, game.i("_selectedOption"));
        for (int page = 1; page <= 3; page++) {
            game.press(Game.FIRE);
            // Fire moves through the help pages and wraps: 1, 2, then 0.
            assertEquals(page % 3, game.i("_selectedOption"));
        }
        game.press(Game.LSK);
        assertEquals("back to the main menu", 2, game.state());
        game.enter(0);
        // The left soft key in play opens the pause menu, whose fourth entry also leads to help.
        game.press(Game.LSK);
        game.choose(3);
        assertEquals(5, game.state());
        game.press(Game.LSK);
        // Leaving help returns to the screen it was opened from.
        assertEquals("back to the pause menu", 14, game.state());
    }

    @Test
    public void job07About() {
        game.boot(Game.LSK);
        game.choose(4);
        assertEquals(6, game.state());
        String about = game.string(0, 27);
        // The about text must contain the descriptor's MIDlet-Version in place of the X.X.X
        // placeholder.
        assertTrue(about, about.contains(" " + Game.VERSION) && !about.contains("X.X.X"));
        // The scroll starts over once every line of the shown text has left the top.
        int lines = about.split("\\^", -1).length;
        int lineHeight = 2 + game.i("PagedResourceReader.lineHeight");
        int lowest = 204;
        // Follows _scrollY for as long as it keeps falling. lowest ends at the last value before
        // the scroll starts over, or the loop stops after 400 frames.
        for (int k = 0; k < 400 && game.i("_scrollY") <= lowest; k++) {
            lowest = game.i("_scrollY");
            game.frame();
        }
        // With 5 lines and a line height of 12, the scroll must reach below -60 but no lower than
        // -62 before it restarts.
        assertTrue("the about text is string 27: " + lowest, lowest < -lines * lineHeight && lowest >= -lines * lineHeight - 2);
        game.press(Game.LSK);
        assertEquals(2, game.state());
    }

    @Test
    public void job08Exit() {
        game.boot(Game.LSK);
        game.choose(5);
        assertTrue((Boolean) game.get("_bConfirmDialog"));
        // The left soft key cancels the exit confirmation.
        game.press(Game.LSK);
        assertFalse("cancelled", (Boolean) game.get("_bConfirmDialog"));
        assertEquals(2, game.state());
        // Fire reopens the confirmation on the same entry, and the right soft key accepts it.
        game.press(Game.FIRE);
        game.press(Game.RSK);
        assertEquals("the game loop ends", 11, game.state());
        // The same exit must also work from the pause menu, where it is the sixth entry.
        Game paused = Game.start().boot(Game.LSK).enter(0);
        paused.press(Game.LSK);
        paused.choose(5);
        paused.press(Game.RSK);
        assertEquals(11, paused.state());
    }

    @Test
    public void job09PlayALevel() {
        game.boot(Game.LSK).enter(1);
        Object hero = game.hero();
        int x = hx();
        game.hold(Game.RIGHT, 6);
        // Per the assert, walking right plays animation 14 and moves the hero more than 20 pixels
        // in 6 frames.
        assertEquals("walking right", 14, Game.i(hero, "animId"));
        assertTrue(hx() > x + 20);
        int y = Game.i(hero, "posY");
        game.hold(Game.UP, 4);
        assertTrue("walking up", Game.i(hero, "posY") < y - 8);
        // Drawing animation 108 for one frame must not leave the playing state.
        Game.on(hero, "setAnim", 108);
        game.frame();
        assertEquals("animation 108 draws its extra frame", 8, game.state());
        Game.on(hero, "setAnim", 1);
        // fight enemy 38, standing just left of it on its line
        touch(Game.i(actor(18), "posX") - 18, Game.i(actor(18), "posY"));
        int[] heroHealth = (int[]) game.get("Actor.heroHealth");
        // The enemy gets 20 frames to land its first hit, which also shows the hurt face on the
        // HUD.
        assertTrue("the enemy hits", game.until(() -> heroHealth[1] < 56, 20));
        assertEquals("hurt face", 47, Game.i(game.get("_hudFace"), "animId"));
        game.set("Actor.invincible", true); // no more hits on the hero while it strikes
        int combo = 0;
        boolean sparks = false;
        // Every 6 frames the hero is put back 18 pixels left of the enemy, since each hit knocks
        // the enemy away, and strikes again. The loop records the best combo and whether any actor
        // of kind 8 appeared.
        for (int k = 0; k < 200 && actor(18) != null; k++) {
            if (k % 6 == 0) {
                // step up to the enemy after each knockback, and strike
                Game.place(hero, Game.i(actor(18), "posX") - 18, Game.i(actor(18), "posY"));
                game.press(Game.FIRE);
            }
            game.frame();
            combo = Math.max(combo, game.i("Actor.combo"));
            for (Object a : (Object[]) game.get("_actors")) sparks |= a != null && Game.i(a, "kind") == 8;
        }
        assertNull("enemy killed", actor(18));
        assertTrue("combo " + combo, combo > 0);
        assertTrue("hit sparks", sparks);
        // the camera keeps the hero where the zone's focus point says
        Object zone = actor(19);
        touch(19);
        assertEquals(zone, game.get("_region"));
        // The camera destination keeps the hero at the zone's point: hero x minus the zone's
        // prevBounds[2] plus the zone's posX.
        assertEquals(hx() - ((int[]) Game.get(zone, "prevBounds"))[2] + Game.i(zone, "posX"), game.i("_hCameraXDest"));
        // a type 3 world looks up collision through the tiles drawn in the ring buffer
        ((int[]) game.get("PagedResourceReader.worldTypes"))[1] = 3;
        assertEquals("floor band", 0, game.call("getTile", hx() / 16, 9));
        assertEquals("wall", 20, game.call("getTile", hx() / 16, 3));
    }

    @Test
    public void job10TriggersAndDoors() {
        game.boot(Game.LSK).enter(1);
        int hint = Game.i(actor(11), "param1");
        touch(11);
        // The hint message is string param1 of table 3.
        assertEquals("hint", game.string(3, hint), game.get("_message"));
        touch(13);
        assertTrue("the trigger starts a cutscene", cutscene());
        // The trigger's cutscene brings one actor of its own, and it must end within 80 frames.
        assertEquals("with an actor of its own", 1, game.i("_animActorCount"));
        assertTrue(game.until(() -> !cutscene(), 80));
        touch(17);
        assertTrue("slow motion", (Boolean) game.get("Actor.slowMo"));
        // Slow motion turns on inside the zone and must end by itself within 60 frames.
        assertTrue(game.until(() -> !(Boolean) game.get("Actor.slowMo"), 60));
        touch(20);
        assertEquals("text dialog", 21, game.state());
        game.press(Game.FIRE);
        assertEquals(8, game.state());
        // The speech dialog covers strings param1 through param4, so param1 5 and param4 8 give 4
        // lines. Two fire presses per line get through it.
        int lines = Game.i(actor(21), "param4") - Game.i(actor(21), "param1") + 1;
        touch(21);
        assertEquals("speech dialog", 21, game.state());
        assertEquals(lines, game.i("_dialogLineCount"));
        for (int k = 0; k < 2 * lines; k++) game.press(Game.FIRE);
        assertEquals(8, game.state());
        touch(12);
        assertTrue("the door starts its cutscene", cutscene());
        // Two frames into the door's cutscene, the left soft key skips it and applies its end,
        // which leaves the hero at x = 700.
        game.frames(2);
        game.press(Game.LSK);
        assertFalse("skipped", cutscene());
        assertEquals("where the door's cutscene leaves the hero", 700, hx());
    }

    @Test
    public void skippingACutsceneKeepsPlaying() {
        game.boot(Game.LSK).enter(1);
        touch(12);
        // Skipping right as the cutscene starts must still return to play.
        game.press(Game.LSK);
        assertFalse(cutscene());
        assertEquals(8, game.state());
    }

    @Test
    public void starAndHashCycleTheWeapon() {
        game.boot(Game.LSK).enter(1);
        // The hash key moves the weapon index up to 2, and the star key moves it back down to 1.
        game.press('#');
        assertEquals(2, game.i("Actor.weaponIndex"));
        game.press('*');
        assertEquals(1, game.i("Actor.weaponIndex"));
    }

    @Test
    public void job11Checkpoint() {
        game.boot(Game.LSK).enter(1);
        // Moves enemy 22 before the checkpoint so the saved actor states must record the new
        // position.
        Game.place(actor(22), 1111, 150);
        int checkpointSlot = Game.i(actor(14), "saveSlot");
        int x = Game.i(actor(14), "posX"), y = Game.i(actor(14), "posY");
        touch(14);
        assertNull(actor(14));
        byte[] save = (byte[]) game.get("_saveData");
        // Checkpoint fields in the save image: a nonzero short at 15, position at 16 and 18,
        // health at 26, maximum health at 28.
        assertTrue("checkpoint mark", (Short) game.call("readShort", save, 15) != 0);
        assertEquals((short) x, game.call("readShort", save, 16));
        assertEquals((short) y, game.call("readShort", save, 18));
        assertEquals((short) 56, game.call("readShort", save, 26));
        assertEquals((short) game.i("_maxHealth"), game.call("readShort", save, 28));
        byte[] states = (byte[]) game.get("_actorStates");
        int slot = Game.i(actor(22), "saveSlot");
        // _actorStates keeps 14 bytes per save slot, and bytes 2 and 3 of a slot hold its x.
        assertEquals((short) 1111, game.call("readShort", states, slot * 14 + 2));
        // The first byte of the used checkpoint's slot is set to -99.
        assertEquals("the checkpoint is gone for good", -99, states[checkpointSlot * 14]);
    }

    @Test
    public void job12DeathAndRetry() {
        game.boot(Game.LSK).enter(1);
        int x = Game.i(actor(14), "posX");
        touch(14);
        ((int[]) game.get("Actor.heroHealth"))[1] = 10;
        touch(10);
        assertTrue("the fail zone", game.untilState(12, 60));
        // The right soft key on the failure screen retries from the checkpoint.
        game.press(Game.RSK);
        assertEquals("retry", 8, game.state());
        assertEquals("from the checkpoint", x, hx());
        assertEquals("health from the checkpoint", 56, ((int[]) game.get("Actor.heroHealth"))[1]);
        ((int[]) game.get("Actor.heroHealth"))[1] = 0;
        assertTrue(game.until(() -> Game.i(game.hero(), "animId") == 58, 3));
        assertTrue("dead", game.untilState(12, 40));
        // The left soft key on the failure screen returns to the main menu and removes the hero.
        game.press(Game.LSK);
        assertEquals(2, game.state());
        assertNull(game.hero());
    }

    @Test
    public void job13Pause() {
        game.boot(Game.LSK).enter(0);
        int x = hx();
        game.press(Game.LSK);
        assertEquals(14, game.state());
        game.press(Game.FIRE);
        assertEquals("resume", 8, game.state());
        game.hold(Game.RIGHT, 8);
        game.press(Game.LSK);
        // The second pause entry restarts, and the right soft key confirms, putting the hero back
        // at the level's start x.
        game.choose(1);
        game.press(Game.RSK);
        assertEquals("restarted", 8, game.state());
        assertEquals(x, hx());
        game.press(Game.LSK);
        game.choose(2);
        // The third pause entry toggles sound, which was off after the left-soft-key boot.
        assertTrue("sound on", (Boolean) game.get("_soundEnabled"));
        // Two more entries down, the selection is confirmed with the right soft key and returns to
        // the main menu.
        game.choose(2);
        game.press(Game.RSK);
        assertEquals("to the main menu", 2, game.state());
        assertNull(game.hero());
    }

    @Test
    public void job14FinishALevel() throws Exception {
        game.boot(Game.LSK).enter(0);
        touch(5);
        assertEquals("outro", 21, game.state());
        // Reaching the exit opens the outro as a dialog of type 3.
        assertEquals(3, game.i("_dialogType"));
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("level complete", 15, game.state());
        // Fire on the level complete screen saves world 1 and the hero's 56 health, then loads the
        // next world.
        game.press(Game.FIRE);
        assertEquals(1, Game.record()[14]);
        assertEquals(56, Game.record()[40]);
        assertEquals("next world loading", 9, game.state());
        assertEquals(1, game.i("_currentWorld"));
    }

    @Test
    public void job15Ending() {
        game.boot(Game.LSK).enter(7);
        touch(9);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        assertEquals("wave", 24, game.state());
        // After the wave, the ending text must appear within 61 frames. The left soft key then
        // returns to the main menu after 60 more frames.
        assertTrue("ending text", game.untilState(25, 61));
        game.frames(60);
        game.press(Game.LSK);
        assertEquals(2, game.state());
    }

    @Test
    public void job16SaveAcrossRuns() throws Exception {
        game.boot(Game.LSK).enter(0);
        touch(5);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        // Finishing world 0 already saved world 1 to the record, so going to the menu here loses
        // nothing.
        game.press(Game.LSK);
        assertEquals(2, game.state());
        // The restart keeps the record store, so the new run offers continue and two worlds in
        // level select.
        Game again = Game.restart().boot(Game.LSK);
        assertEquals("continue offered", 3, again.i("_menuPage"));
        again.choose(2);
        assertEquals("level select offers worlds 0 and 1", 2, again.i("_worldCount"));
        again.press(Game.LSK);
        // The first entry of the menu with continue then loads world 1.
        again.choose(1);
        assertEquals(9, again.state());
        assertEquals(1, again.i("_currentWorld"));
    }

    /** Waits until MicroEmulator's event thread has delivered what is queued and what that queues. */
    private static void settle(Display display) throws InterruptedException {
        // Two rounds are needed because the first callback only runs after the events queued
        // before it, and those can queue more that the second round waits for.
        for (int k = 0; k < 2; k++) {
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void job17SuspendAndResume() throws Exception {
        MIDlet midlet = (MIDlet) game.midlet;
        Display display = Display.getDisplay(midlet);
        // The canvas must be current on the display before startApp can show it again after a
        // pause.
        display.setCurrent((Canvas) game.canvas); // as the first startApp shows it
        settle(display);
        game.boot(Game.LSK).enter(0);
        // MicroEmulator's window minimised, then restored
        Game.on(midlet, "pauseApp");
        assertTrue("no frames while minimised", (Boolean) game.get("_bPaused"));
        Game.on(midlet, "startApp");
        settle(display);
        assertFalse("the run loop paints again", (Boolean) game.get("_bPaused"));
        int x = hx();
        game.hold(Game.RIGHT, 4);
        assertTrue("the hero moves", hx() > x);
        game.press(Game.LSK);
        assertEquals("pause menu", 14, game.state());
        // Even from the pause menu, destroyApp ends the loop and releases the music player.
        Game.on(midlet, "destroyApp", true);
        assertEquals(11, game.state());
        assertNull(game.get("_musicPlayer"));
    }

    @Test
    public void job18Touch() {
        assertTrue(game.untilState(23, 400));
        int line = game.i("PagedResourceReader.lineHeight");
        // A press at the middle of the bottom text line at the left edge acts as the left soft
        // key, so it answers the sound prompt with sound off.
        Game.on(game.canvas, "pointerPressed", 3, 204 - line / 2);
        game.frames(2);
        assertEquals(18, game.state());
        assertFalse("left label = left soft key", (Boolean) game.get("_soundEnabled"));
        game.press(Game.FIRE);
        game.choose(5);
        // The same press at the right edge, with the exit confirmation open, acts as the right
        // soft key and ends the game.
        Game.on(game.canvas, "pointerPressed", 173, 204 - line / 2);
        game.frames(2);
        assertEquals("right label = right soft key", 11, game.state());
    }
}
