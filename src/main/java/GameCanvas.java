/*
 * Runs the whole program on one canvas. run() asks for a repaint about every 83 ms, and paint()
 * raises _subState and hands the frame to the handler for _state; that handler draws, reads the
 * key bits latched by updateKeys and may call changeState. changeState resets _subState to 0,
 * clears input and starts or stops music for many transitions, so each handler sees 1 on its first
 * frame. Gameplay either steps scripted animations or integrates actors, then draws the tile
 * background through a wrapping buffer, paints actors in sorted order and moves the camera. Levels
 * load one step per frame, and progress lives in the 512-byte _saveData buffer kept in a record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static Sprite _font;
    private static Sprite _bottomTileset;
    private static Sprite _topTileset;
    /**
     * Sprites by resource id. Level loading fills the slots its actors need from pack /2, and
     * releaseLevel drops every slot except 18, 32 and 35, which the menus and HUD use across
     * levels.
     */
    public static Sprite[] _sprite;
    private static Image _menuBackgroundImage;
    public static Random _random;
    /**
     * Graphics of the frame being painted. paint sets it first and nulls it at the end, so the
     * static drawing helpers only work inside paint. The exception is captureWaveImage and
     * prepareEndingImage, which point it at the off-screen wave image.
     */
    public static Graphics _g;
    /**
     * Raised at the end of every paint; run() waits on it so that frames never overlap.
     */
    public static boolean _bRepaintDone;
    /**
     * Screen id that paint dispatches on; the value 11 makes run() leave its loop and destroy the
     * app.
     */
    public static int _state;
    /**
     * State before the last changeState, and -1 until the first one. helpScreen returns to it, and
     * the pause menu checks it to resume a dialog instead of gameplay.
     */
    public static int prevState;
    /**
     * Frames spent in the current state. changeState sets it to 0 and paint adds 1 before
     * dispatching, so a state's first frame sees 1; loading and logo screens use it as their step
     * counter or timer.
     */
    public static int _subState;
    public static long _frameStartTime;
    /**
     * Milliseconds since _frameStartTime, sampled during the run loop's wait.
     */
    public static long _frameElapsed;
    public static boolean _bPaused;
    /**
     * Top-left corner of the 176x204 view in map pixels; all world drawing subtracts it.
     */
    public static int _hCameraX;
    public static int _hCameraY;
    /**
     * Where updateCamera is steering the view. Each frame the view moves half the remaining
     * distance, with a cap, so it eases into place.
     */
    public static int _hCameraXDest;
    public static int _hCameraYDest;
    public static int _hCameraXStep;
    public static int _hCameraYStep;
    /**
     * One-shot destination overrides that the next updateCamera reads and then zeroes. A value of
     * 0 means no override, so a forced coordinate of 0 has no effect.
     */
    public static int _cameraForceX;
    public static int _cameraForceY;
    /**
     * Optional extra view limits. Each one is ignored while it is 0, and a camera reset zeroes all
     * four.
     */
    public static int _cameraMinX;
    public static int _cameraMaxX;
    public static int _cameraMinY;
    public static int _cameraMaxY;
    public static int _cameraMaxStep;
    public static int _cameraReserved;
    /**
     * Target x at the previous update, compared with the current x to tell whether the target
     * moved.
     */
    public static int _lastTargetX;
    /**
     * Set by startAnimation while an animation runs, so updateCamera skips its follow logic and
     * the animation's camera track moves the view instead; the map clamp still applies.
     */
    public static boolean _bCameraStuck;
    /**
     * Visible map rectangle as left, top, right, bottom, refreshed at the end of each
     * updateCamera.
     */
    public static int[] _screenRect = new int[4];
    /**
     * Bit flags for updateCamera. UPDATE makes a normal eased step; RESET jumps straight to the
     * destination and retargets the player; FORCE lets the view move sideways even while the
     * target stands still.
     */
    public static int CAMERA_UPDATE = 1;
    public static int CAMERA_RESET = 2;
    public static int CAMERA_FORCE = 4;
    /**
     * While set, the horizontal step cap is 28; it clears once the target moves and leaves the
     * view horizontally.
     */
    public static boolean _bFastCamera = false;
    public static Actor _cameraTarget;
    /**
     * Active camera region actor, whose param1 picks the rule: 0 keeps a fixed offset, 1 boxes the
     * view and walls it off in collision, and 2 keeps per-axis offsets.
     */
    public static Actor _region;
    /**
     * Undo log for setRegion's collision walls, stored as pairs of old value then cell index. The
     * count points at the last int written and is -1 when empty, so 500 ints hold 250 cells.
     */
    public static int[] _regionUndo = new int[500];
    public static int _regionUndoCount = -1;
    /**
     * Uses the same pair layout as _regionUndo and is filled by markRegion.
     */
    public static int[] _lockUndo = new int[250];
    public static int _lockUndoCount = -1;
    /**
     * Frames of shake left. The offset equals the time left, and its sign alternates every frame.
     */
    public static int _shakeTime;
    public static boolean _shakeDecrease;
    private static boolean _bConfirmDialog;
    private static Image _imgLogo;
    private static Image _imgPublisher;
    private static Sprite _menuSprite;
    private static Actor _arrowOverlayImages;
    public static int _currentWorld;
    public static int _worldCount;
    public static boolean _bOverlayState;
    /**
     * Five per-level counters. Index 2 adds play time in milliseconds from run() and index 1
     * counts retries in enterLevel; indices 0, 2, 3 and 4 are restored from a checkpoint.
     */
    public static int[] _playerInfo = new int[5];
    // abilities unlocked once a level has been cleared
    public static final int[] LEVEL_UNLOCKS = {0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Menu helper actors on sprite 18. Entry 0 is the animated cursor on the level list, and entry
     * 1 supplies frame 43, which is drawn on the selected row.
     */
    private static Actor[] _menuActors = new Actor[2];
    public static int _difficulty = 0;
    private static int _menuPage = 0;
    /**
     * Shared cursor used for the menu row, the help page, the level choice, and as the offset into
     * string 68 onward for the mission result text.
     */
    public static int _selectedOption;
    // string ids of the menu entries, per menu page
    private static final int[][] MENU_STRINGS = {{1, 3, 23, 6, 7, 8}, {11, 12, 23, 6, 0, 8}, {10}, {1, 2, 3, 23, 6, 7, 8}, {47, 48, 49}};
    // actions of the menu entries, per menu page
    private static final int[][] MENU_ACTIONS = {{0, 2, 3, 4, 5, 6}, {11, 12, 3, 4, 7, 6}, {10}, {0, 1, 2, 3, 4, 5, 6}, {47, 48, 49}};
    /**
     * Stack of state, page and cursor, saved by pushMenu and restored by popMenu. It is eight
     * deep, and the index is -1 when it is empty.
     */
    private static int[] _stackState = new int[8];
    private static int[] _stackMenuPage = new int[8];
    private static int[] _stackSelectedOption = new int[8];
    private static int _stackIndex = -1;
    /**
     * Wave effect state for drawWave: amplitude runs 0..256 in steps of 8, and phase is in degrees
     * and moves 10 per frame, up or down depending on _waveGrowing.
     */
    public static int _waveAmplitude;
    public static int _wavePhase;
    public static boolean _waveGrowing;
    /**
     * Thickness in pixels of the black bars drawn by drawFade; the current value moves toward the
     * target by up to 20 per frame.
     */
    public static int _fadeTarget;
    public static int _fadeCurrent;
    public static Actor _hudFace;
    /**
     * Health in play. The base pair carries health between levels and is copied in whenever a
     * level starts without a checkpoint.
     */
    public static byte _health = 56;
    public static byte _maxHealth = 70;
    public static byte _baseHealth = 56;
    public static byte _baseMaxHealth = 56;
    /**
     * Bottom-of-screen message drawn by drawMessage. A positive time counts down one per frame and
     * clears the message at 0; a negative time keeps it up.
     */
    public static String _message;
    public static int _messageTime;
    public static Actor _overlayActor;
    public static Actor _checkpointActor;
    /**
     * Set to 350 or 280 when a checkpoint is restored, depending on the checkpoint actor's
     * animation.
     */
    public static int _checkpointValue = 280;
    private static Image _bgBuffer;
    private static Graphics _bgBufferGraphics;
    /**
     * For each buffer cell (column mod 12, row mod 14), the map index last drawn there. getTile
     * reads collision through it on world type 3, where screen rows do not equal map rows.
     */
    private static int[][] _cycleMapIndex;
    private static Image _waveImage;
    /**
     * When set, the next drawBackground redraws every visible tile instead of only the newly
     * exposed edges.
     */
    private static boolean _bReDrawBufImage;
    /**
     * Tile range held in the buffer after the last drawBackground, compared with the new range to
     * find which edges need drawing.
     */
    private static int _minXIdx;
    private static int _minYIdx;
    private static int _maxXIdx;
    private static int _maxYIdx;
    /**
     * Vertical cycling state for repeating maps. _cycleRow -1 turns cycling off, and drawTileRect
     * advances the block each time drawing goes above _cycleBoundary.
     */
    public static int _cycleStartRow = -1;
    public static int _cycleRow = -1;
    public static int _prevCycleRow = -1;
    public static int _cycleBoundary = -1;
    public static int _cycleOffset;
    public static Actor _player;
    public static Actor _partner;
    public static Actor _lastActor;
    /**
     * Level actors. Removed ones leave null holes whose indices go on _freeSlots, so _actorCount
     * only grows until releaseActors resets it.
     */
    public static int _actorCapacity = 200;
    public static Actor[] _actors = new Actor[_actorCapacity];
    public static int _actorCount;
    /**
     * Actors to draw this frame, kept sorted by addToPaintList.
     */
    public static Actor[] _paintList = new Actor[_actorCapacity];
    public static int _paintCount;
    public static int[] _freeSlots = new int[_actorCapacity];
    public static int _freeSlotCount = 0;
    /**
     * Temporary actors spawned by type 3 animation tracks. They are looked up by packed uid and
     * dropped from this list when an animation stops.
     */
    public static int _animActorCapacity = 10;
    public static Actor[] _animActors = new Actor[_animActorCapacity];
    public static int _animActorCount;
    // 14 bytes of saved state per level actor
    public static byte[] _actorStates = new byte[_actorCapacity * 14];
    /**
     * Marker per save slot; removeActor writes -99 here for the level actors it removes.
     */
    public static byte[] _actorFlags = new byte[_actorCapacity];
    /**
     * Actor records of the current level. Each record is a count byte followed by that many
     * little-endian shorts, and the first short indexes kindSpriteIds.
     */
    private static byte[] _levelActorData;
    /**
     * Holds 1 for each sprite id the level's actors need. markNeededSprites fills it, and loading
     * steps 10 to 54 read it.
     */
    private static int[] _spriteNeeded = new int[45];
    /**
     * Width and height in tiles of the last map layer read. The width is the row stride for
     * collision, tile, flip and light lookups.
     */
    private static int _wMapSize;
    private static int _hMapSize;
    private static int _mapPixelWidth;
    private static int _mapPixelHeight;
    private static byte[] _bottomTiles;
    private static byte[] _bottomFlips;
    /**
     * Light flags per tile. setLightRegion toggles bit 0x80 and skips cells holding -1.
     */
    private static byte[] _lightMap;
    /**
     * Collision code per tile. loadMap turns -1 into 0, and 20 is both what getTile reports
     * outside the map and what region walls write.
     */
    private static byte[] _collision;
    private static byte[] _topTiles;
    private static byte[] _topFlips;
    /**
     * Size of the top layer, kept separately because later layer reads overwrite _wMapSize;
     * drawBackground clamps and cycles with it.
     */
    private static int _topMapWidth;
    private static int _topMapHeight;
    /**
     * 256 sine samples covering a full circle, loaded from pack /13.
     */
    public static int[] _sinTable;
    /**
     * Up to 15 string tables. Tables 0 and 1 load at startup, table 2 plus the world index loads
     * with each level, and releaseLevel unloads tables 2 to 14.
     */
    private static String[][] _strings = new String[15][];
    /**
     * Animation data built by parseAnimations. Per animation it holds one byte script per track,
     * the id, a frame counter (-1 idle, -2 finished, 0 or more running), and the read position in
     * each track.
     */
    public static byte[][][] _animScripts;
    public static short[] _animIds;
    public static short[] _animFrames;
    public static int[][] _animOffsets;
    public static boolean _animPaused;
    public static boolean _skipAnim;
    /**
     * Cutscene mode. 5 runs a dialog started by animation command 105, any value above 0 freezes
     * actors and the camera, and endCutscene sets it to -1.
     */
    public static int _cutsceneMode;
    /**
     * Payload byte counts of animation commands 100 to 105, indexed by command minus 100.
     */
    public static final int[] ANIM_CMD_SIZES = {6, 2, 2, 0, 2, 4};
    /**
     * Saved progress: byte 8 is difficulty, 10 the option, 14 the highest world reached, short 15
     * the checkpoint marker, 16 to 38 the checkpoint data, and 40 and 42 the base health.
     * saveRecord writes it out.
     */
    public static byte[] _saveData = new byte[512];
    public static int _gameOption;
    /**
     * Input bits from keyBit. Key events add to the pending set, and updateKeys moves it into
     * _keyPressed at the end of each paint, so a press is seen for one frame; the held sets follow
     * presses and releases.
     */
    public static int _keyPressed;
    public static int _keyPressedPending;
    public static int _keyHeld;
    public static int _keyHeldFrame;
    public static int _keyHoldTime;
    public static int _keyReleased;
    public static int _idleFrames;
    public static int _pointerX;
    public static int _pointerY;
    /**
     * Selects which slice of levelGroupStarts the level list shows.
     */
    public static int _levelGroup;
    /**
     * Y of the scrolling text; screens start it at 204, the bottom edge.
     */
    private static int _scrollY;
    private static Player _musicPlayer;
    public static boolean _soundEnabled = true;
    private static int _currentMusic;
    /**
     * Music to resume after a pause. run() counts _musicResumeDelay down and plays the music when
     * it reaches 0.
     */
    private static int _pendingMusic = -1;
    private static int _musicResumeDelay;
    /**
     * MIDI data for ids 0 to 6, held as replayable byte streams; slot 7 stays null.
     */
    private static InputStream[] _soundStreams = new InputStream[8];
    private static Actor _dialogPortrait;
    /**
     * Dialog state. The type selects the layout and what follows the dialog, the line and
     * character counts drive the typing effect, and each line may carry a speaker number.
     */
    public static int _dialogType;
    public static int _dialogLine;
    public static int _dialogLineCount;
    public static String[] _dialogText = new String[15];
    public static int[] _dialogSpeaker = new int[15];
    public static int _dialogChars;

    /**
     * Only seeds state. _state 0 makes the first paint run initEngine, which starts loading.
     */
    public GameCanvas() {
        _bPaused = false;
        _random = new Random(System.currentTimeMillis());
        _state = 0;
        prevState = -1;
        _subState = 0;
        DebugTrace.reset();
        DebugTrace.checkMemory();
    }

    /**
     * Runs when the canvas leaves the screen. Music that is playing is remembered in _pendingMusic
     * and stopped, and _bPaused makes run() stop repainting until showNotify.
     */
    public final void hideNotify() {
        if (_currentMusic >= 0 && _musicPlayer != null && _musicPlayer.getState() == Player.STARTED) {
            _pendingMusic = _currentMusic;
            stopSound();
        }
        _bPaused = true;
    }

    public final void showNotify() {
        _bPaused = false;
        // _subState restarts so that screens redraw on their first frame. States 1, 9, 15 and 26
        // keep it because it counts their loading steps, logo time or one-time level release.
        if (_state != 1 && _state != 9 && _state != 15 && _state != 26) {
            _subState = 0;
        }
        // Gameplay and dialog screens come back into the pause menu rather than straight into
        // play.
        if (_state == 8 || _state == 17 || _state == 21) {
            _selectedOption = 0;
            changeState(14);
        }
        if (_state == 14 && !_bConfirmDialog) {
            _selectedOption = 0;
        }
        // Music resumes three frames later through run(), but not while the pause menu is up.
        if (_pendingMusic >= 0 && _state != 14 && _state != 17) {
            _musicResumeDelay = 3;
        }
        clearKeyPressed();
    }

    public final void paint(Graphics g) {
        try {
            _g = g;
            Actor.graphics = g;
            // Runs the memory check only on the very first paint.
            if (prevState == -1 && _state == 0 && _subState == 0) {
                DebugTrace.checkMemory();
            }
            // Raised before dispatch, so the handler for a freshly entered state sees 1.
            _subState++;
            switch (_state) {
                case 0:
                    initEngine();
                    break;
                case 1:
                    initLoading();
                    break;
                case 2:
                    mainMenu();
                    break;
                case 5:
                    helpScreen();
                    break;
                case 6:
                case 20:
                    textScreen();
                    break;
                case 8:
                    DebugTrace.begin(1, "UPDATE");
                    gameUpdate();
                    DebugTrace.end(1);
                    break;
                case 9:
                    levelLoading();
                    break;
                case 12:
                case 13:
                    missionResult();
                    break;
                case 14:
                    pauseMenu();
                    break;
                case 15:
                    levelComplete();
                    break;
                case 16:
                    drawGame();
                    break;
                case 18:
                    titleScreen();
                    break;
                case 19:
                    levelSelect();
                    break;
                case 21:
                    dialogScreen();
                    break;
                case 23:
                    soundPrompt();
                    break;
                case 24:
                    endingTransition();
                    break;
                case 25:
                    endingScreen();
                    break;
                case 26:
                    logoScreen();
                    break;
                case 27:
                    aboutScreen();
                    break;
                case 30:
                    deleteSaveConfirm();
                    break;
                default:
                    break;
            }
            DebugTrace.drawError(_g);
            _g = null;
            // Input is latched after the handler runs, so key events received during this frame
            // become visible on the next one.
            updateKeys();
        } catch (Exception ex) {
            System.out.println("ERROR during paint : " + ex);
            ex.printStackTrace();
            // Any exception in a handler sets state 11, which ends the run loop.
            _state = 11;
        }
        _bRepaintDone = true;
    }

    private static void playLevelMusic() {
        // Worlds share tracks in pairs: worlds 0 and 1 play id 1, worlds 2 and 3 play id 2, up to
        // world 7 on id 4.
        playMusic(1 + _currentWorld / 2);
    }

    /**
     * Applies the side effects of entering newState before recording it. It handles music for
     * loading, results, level complete and pause, fixes up the version text and menu page, resets
     * stats on loading, and sets the overlay flag. Then it stores prevState, zeroes _subState and
     * drops all input, so no key carries over into the new screen.
     */
    public static void changeState(int newState) {
        if (newState == 9) {
            stopSound();
        } else if (newState != 12 && newState != 13) {
            if (newState == 15) {
                stopSound();
                playMusic(5);
            } else if ((newState == 8 || newState == 21) && _state == 9) {
                playLevelMusic();
            } else if (newState == 8 && prevState == 17) {
                newState = 17;
            }
        } else {
            stopSound();
            playMusic(6);
        }
        // Scrolling text screens start their text at the bottom edge.
        if (newState == 6 || newState == 20) {
            _scrollY = 204;
        }
        if (newState == 6) {
            String about = getString(0, 27);
            String version = JJSeedTHero.instance.getAppProperty("MIDlet-Version");
            int index;
            if ((index = about.indexOf("X.X.X")) != -1) {
                // Writes the result back into table 0, so only the first visit finds the "X.X.X"
                // placeholder; later visits leave the already patched text alone.
                _strings[0][27] = about.substring(0, index) + " " + version + about.substring(index + 5);
            }
        }
        if (newState == 2) {
            // Page 3 carries the extra continue entry, used once save byte 14 is non-zero; page 0
            // is for a fresh start.
            _menuPage = readByte(_saveData, 14) == 0 ? 0 : 3;
            _selectedOption = 0;
            // Menu music restarts only when arriving from outside the screens listed here, so
            // moving between menu, help, about, level select and delete confirm keeps the track
            // playing.
            switch (_state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopSound();
                    playMusic(0);
                    break;
            }
        }
        // Pausing remembers a playing track in _pendingMusic and then stops it.
        if (newState == 14 || newState == 7) {
            if (_currentMusic != -1 && _musicPlayer != null && _musicPlayer.getState() == Player.STARTED) {
                _pendingMusic = _currentMusic;
            }
            stopSound();
        }
        // Entering level loading resets the per-level counters and frees the menu background
        // image.
        if (newState == 9) {
            resetStats();
            _menuBackgroundImage = null;
        }
        _bOverlayState = false;
        // These states draw on top of the game view or a panel and set the overlay flag.
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16 || newState == 28) {
            _bOverlayState = true;
        }
        // Resuming from pause restarts the level music when a track was interrupted.
        if (newState == 8 && _pendingMusic >= 0 && _state == 14) {
            playMusic(1 + _currentWorld / 2);
        }
        _subState = 0;
        prevState = _state;
        _state = newState;
        clearKeyPressed();
    }

    /**
     * Main loop on its own thread. It requests a repaint, waits until paint has run, then idles
     * until at least 83 ms have passed since the frame began, giving about 12 frames per second.
     * It adds play time during gameplay and exits when _state becomes 11.
     */
    public final void run() {
        setFullScreenMode(true);
        while (_state != 11) {
            _frameStartTime = System.currentTimeMillis();
            if (!_bPaused) {
                if (_musicResumeDelay > 0) {
                    _musicResumeDelay--;
                    if (_musicResumeDelay == 0) {
                        playMusic(_pendingMusic);
                    }
                }
                _bRepaintDone = false;
                repaint();
                // Sleeps in 10 ms slices until paint raises _bRepaintDone.
                while (!_bRepaintDone) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                    }
                }
            }
            // keep roughly 12 frames per second
            while (true) {
                _frameElapsed = System.currentTimeMillis() - _frameStartTime;
                // Stops waiting once 83 ms have passed or the measured time is not positive.
                if (_frameElapsed <= 0L || _frameElapsed >= 83L) {
                    break;
                }
                Thread.yield();
            }
            // Play time grows only in gameplay without an active animation. The span is measured
            // from the frame start, so it includes the idle wait.
            if (_state == 8 && !hasActiveAnim() && System.currentTimeMillis() > _frameStartTime) {
                _playerInfo[2] = (int) (_playerInfo[2] + (System.currentTimeMillis() - _frameStartTime));
            }
        }
        // Tells the MIDlet to destroy itself once the loop ends.
        JJSeedTHero.instance.destroyApp(true);
    }

    /**
     * Clears the pause flag and restores full-screen mode; it does nothing while not paused.
     */
    public final void resumeCanvas() {
        if (_bPaused) {
            _bPaused = false;
            setFullScreenMode(true);
        }
    }

    public static void pauseGame() {
        _bPaused = true;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        _g.setClip(x, y, width, height);
    }

    /**
     * Zeroes all camera motion, un-sticks the camera and clears the vertical cycle, then a reset
     * update puts the view straight onto the player. _player and the map sizes must already be
     * set.
     */
    private static void initHeroCamera() {
        _hCameraY = 0;
        _hCameraX = 0;
        _hCameraYDest = 0;
        _hCameraXDest = 0;
        _hCameraYStep = 0;
        _hCameraXStep = 0;
        _bCameraStuck = false;
        _cycleRow = -1;
        _cameraMaxStep = 0;
        updateCamera(CAMERA_RESET);
    }

    /**
     * Picks a destination for the view, eases toward it and then applies every clamp. The
     * destination comes from a kind 27 target's fixed offsets, from the active region, from forced
     * values, or from a look-ahead that depends on facing. The clamps are the map, optional limits
     * and region boxes, and shake is added after them. The call order in gameUpdate (after
     * drawing) means the result shows on the next frame.
     */
    private static void updateCamera(int flags) {
        // Cutscene modes above 0 leave the view alone entirely.
        if (_cutsceneMode > 0) {
            return;
        }
        // A reset retargets the player and forgets any look-at target, region and forced values.
        if ((flags & CAMERA_RESET) != 0) {
            _player.updateBounds();
            _cameraTarget = _player;
            Actor.target = null;
            _region = null;
            _cameraForceY = 0;
            _cameraForceX = 0;
        }
        // While an animation holds the camera, the destination logic is skipped; the map clamp,
        // limits and shake below still run.
        if (!_bCameraStuck) {
            boolean destFixed = false;
            // Kind 27 targets place the view at fixed offsets. For anim 1, facing right puts the
            // target 230 px right of the view's left edge; facing left puts the view's left edge
            // 54 px right of the target.
            if (_cameraTarget.kind == 27) {
                switch (_cameraTarget.animId) {
                    case 1:
                        _hCameraXDest = _cameraTarget.posX - (_cameraTarget.facingLeft ? -54 : 230);
                        destFixed = true;
                        break;
                    case 2:
                        _hCameraXDest = _cameraTarget.posX - (_cameraTarget.facingLeft ? 16 : 160);
                        _hCameraYDest = _cameraTarget.posY - 164;
                        destFixed = true;
                        break;
                    default:
                        break;
                }
            } else {
                boolean xLocked = false;
                boolean yLocked = false;
                destFixed = false;
                // Region rules come from prevBounds minus the region position. With param1 0 the
                // target keeps that exact offset on both axes. With param1 2, per axis, an offset
                // above 1 follows at that offset, exactly 1 locks the axis where it is, and less
                // than 1 leaves the axis free.
                if (_region != null && _region.prevBounds != null) {
                    switch (_region.param1) {
                        case 0:
                            _hCameraXDest = _cameraTarget.posX - (_region.prevBounds[2] - _region.posX);
                            _hCameraYDest = _cameraTarget.posY - (_region.prevBounds[3] - _region.posY);
                            destFixed = true;
                            yLocked = true;
                            xLocked = true;
                            break;
                        case 2: {
                            int offsetX = _region.prevBounds[2] - _region.posX;
                            int offsetY = _region.prevBounds[3] - _region.posY;
                            if (offsetX != 1) {
                                if (offsetX > 1) {
                                    _hCameraXDest = _cameraTarget.posX - offsetX;
                                    xLocked = true;
                                }
                            } else {
                                xLocked = true;
                            }
                            if (offsetY != 1) {
                                if (offsetY <= 1) {
                                    break;
                                }
                                _hCameraYDest = _cameraTarget.posY - offsetY;
                            }
                            yLocked = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // A forced x is used once and then cleared.
                if (_cameraForceX != 0) {
                    _hCameraXDest = _cameraForceX;
                    _cameraForceX = 0;
                } else if (!xLocked) {
                    int center;
                    int offset;
                    // A nearby look-at target puts the midpoint of the two actors at the screen
                    // centre (offset 88 of 176). Otherwise the target sits 140 px from the left
                    // edge when facing left, or 35 px when facing right, leaving more room ahead
                    // of it.
                    if (Actor.target != null && (Math.abs(Actor.target.posX - _cameraTarget.posX) < 88
                            || Actor.target == Actor.heldActor && Math.abs(Actor.target.posX - _cameraTarget.posX) < 176)) {
                        center = (Actor.target.posX + _cameraTarget.posX) / 2;
                        offset = 88;
                    } else if (_cameraTarget.facingLeft) {
                        center = _cameraTarget.posX;
                        offset = 140;
                    } else {
                        center = _cameraTarget.posX;
                        offset = 35;
                    }
                    _hCameraXDest = center - offset;
                }
                if (_cameraForceY != 0) {
                    _hCameraYDest = _cameraForceY;
                    _cameraForceY = 0;
                } else if (!yLocked) {
                    // Vertical re-centring happens only when the player is grounded (or on reset),
                    // so jumps do not drag the view; the target is then placed 114 px below the
                    // top.
                    if (Actor.grounded || (flags & CAMERA_RESET) != 0) {
                        _hCameraYDest = _cameraTarget.posY - 114;
                    }
                    // Keeps the target's bounds at least 32 px inside the top and bottom of the
                    // 204 px view. For example, a bottom at 300 forces the destination to 300 + 32
                    // - 204 = 128 when it was lower.
                    if (_cameraTarget.bounds[1] < _hCameraYDest + 32) {
                        _hCameraYDest = _cameraTarget.bounds[1] - 32;
                    } else if (_cameraTarget.bounds[3] > _hCameraYDest + 204 - 32) {
                        _hCameraYDest = _cameraTarget.bounds[3] + 32 - 204;
                    }
                }
                // keep the camera inside a locked region
                if (_region != null && _region.bounds != null && _region.param1 == 1) {
                    int left = _region.bounds[0];
                    int top = _region.bounds[1];
                    int right = _region.bounds[2];
                    int bottom = _region.bounds[3];
                    if (_hCameraXDest < left) {
                        _hCameraXDest = left;
                    } else if (_hCameraXDest + 176 > right) {
                        _hCameraXDest = right - 176;
                    }
                    if (_hCameraYDest < top) {
                        _hCameraYDest = top;
                    } else if (_hCameraYDest + 204 > bottom) {
                        _hCameraYDest = bottom - 204;
                    }
                }
                // The fast mode ends once the target moves and is outside the current view
                // horizontally.
                if (_bFastCamera && _lastTargetX != _cameraTarget.posX && (_cameraTarget.posX < _hCameraX
                        || _cameraTarget.posX > _hCameraX + 176)) {
                    _bFastCamera = false;
                }
                // _cameraMaxStep is the largest horizontal step per frame. It grows by 1 per frame up
                // to 28 while the look position changes, and drops to 14 once it stays the same.
                if (_bFastCamera) {
                    _cameraMaxStep = 28;
                } else if (_lastTargetX != _cameraTarget.posX) {
                    if (_cameraMaxStep < 28) {
                        _cameraMaxStep++;
                    }
                } else {
                    _cameraMaxStep = 14;
                }
                _lastTargetX = _cameraTarget.posX;
            }
            // A reset jumps directly to the destination and clears the optional limits.
            if ((flags & CAMERA_RESET) != 0) {
                _hCameraX = _hCameraXDest;
                _hCameraY = _hCameraYDest;
                _hCameraXStep = 0;
                _hCameraYStep = 0;
                _cameraMaxY = 0;
                _cameraMaxX = 0;
                _cameraMinY = 0;
                _cameraMinX = 0;
            } else {
                // No horizontal step is taken while the target stands still and nothing forces
                // movement. Otherwise the step is half the distance capped at _cameraMaxStep, or
                // at 28 while the player is in anim 38. For example, a remaining 100 px with cap
                // 14 moves 14.
                _hCameraXStep = _cameraTarget.speedX == 0 && (flags & CAMERA_FORCE) == 0 && Actor.target == null && !destFixed && !_bFastCamera ? 0
                        : clampStep(_hCameraXDest - _hCameraX, _cameraTarget == _player && _cameraTarget.animId == 38 ? 28 : _cameraMaxStep);
                // Vertical motion always eases at half the distance with a cap of 28 px.
                _hCameraYStep = clampStep(_hCameraYDest - _hCameraY, 28);
                _hCameraX += _hCameraXStep;
                _hCameraY += _hCameraYStep;
            }
        }
        // Cheat camera centres the target at half the screen width and height, 88 and 102.
        if (Actor.cheatMode && Actor.cheatCamera) {
            _hCameraX = _cameraTarget.posX - 88;
            _hCameraY = _cameraTarget.posY - 102;
        }
        // Keeps the view inside the map, which must be at least one screen wide and tall for this
        // to hold.
        if (_hCameraX < 0) {
            _hCameraX = 0;
        } else if (_hCameraX > _mapPixelWidth - 176) {
            _hCameraX = _mapPixelWidth - 176;
        }
        if (_hCameraY < 0) {
            _hCameraY = 0;
        } else if (_hCameraY > _mapPixelHeight - 204) {
            _hCameraY = _mapPixelHeight - 204;
        }
        // The optional limits apply only while non-zero and act after the map clamp.
        if (_cameraMinX > 0 && _hCameraX < _cameraMinX) {
            _hCameraX = _cameraMinX;
        } else if (_cameraMaxX > 0 && _hCameraX > _cameraMaxX - 176) {
            _hCameraX = _cameraMaxX - 176;
        }
        if (_cameraMinY > 0 && _hCameraY < _cameraMinY) {
            _hCameraY = _cameraMinY;
        } else if (_cameraMaxY > 0 && _hCameraY > _cameraMaxY - 204) {
            _hCameraY = _cameraMaxY - 204;
        }
        // The offset is the remaining time, negated on odd frames and added to the view. For
        // example, 4 frames give +4, -3, +2, -1. World 7 also shakes horizontally.
        if (_shakeTime > 0) {
            int shake = _shakeTime;
            if ((_shakeTime & 1) != 0) {
                shake = -shake;
            }
            if (_shakeDecrease) {
                _hCameraY += shake;
                if (_currentWorld == 7) {
                    _hCameraX += shake;
                }
            } else {
                _hCameraY += shake;
                if (_currentWorld == 7) {
                    _hCameraX += shake;
                }
            }
            _shakeTime--;
        }
        // Published after shaking, so visibility tests use the same view that is drawn.
        _screenRect[0] = _hCameraX;
        _screenRect[1] = _hCameraY;
        _screenRect[2] = _hCameraX + 176;
        _screenRect[3] = _hCameraY + 204;
    }

    // half of the distance, limited to +/- limit
    private static int clampStep(int delta, int limit) {
        // Integer division truncates toward zero. Delta 100 with limit 28 gives 28, delta -7 gives
        // -3, and a remaining 1 gives 0, so the view can settle one pixel short.
        int step;
        if ((step = delta / 2) > limit) {
            return limit;
        }
        if (step >= -limit) {
            return step;
        }
        return -limit;
    }

    /**
     * Makes region the camera region. For param1 1 it also writes collision value 20, the same
     * value getTile reports outside the map, into two-cell-thick walls along the region's tile
     * edges, and logs the old values so that endRegion can restore them.
     */
    public static void setRegion(Actor region) {
        _region = region;
        if (_region.param1 == 1) {
            // Pixel bounds become tile indices. For example, bounds 160, 32, 480, 224 give columns
            // 10 to 30 and rows 2 to 14, with walls at columns 9, 10, 30 and 31 and at rows 1, 2,
            // 14 and 15.
            int left = _region.bounds[0] / 16;
            int top = _region.bounds[1] / 16;
            int right = _region.bounds[2] / 16;
            int bottom = _region.bounds[3] / 16;
            // A zero left or right edge skips the side walls, and a zero top or bottom skips the
            // top and bottom walls.
            if (left != 0 && right != 0) {
                for (int row = top; row < bottom; row++) {
                    markCollisionCell(left, row, 20);
                    markCollisionCell(left - 1, row, 20);
                    markCollisionCell(right, row, 20);
                    markCollisionCell(right + 1, row, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (int col = left; col < right; col++) {
                    markCollisionCell(col, top, 20);
                    markCollisionCell(col, top - 1, 20);
                    markCollisionCell(col, bottom, 20);
                    markCollisionCell(col, bottom + 1, 20);
                }
            }
        }
    }

    /**
     * Restores the collision walls only for locked regions (param1 1), then drops the region;
     * _region must not be null here.
     */
    public static void endRegion() {
        if (_region.param1 == 1) {
            clearRegion();
        }
        _region = null;
    }

    /**
     * Writes value into every tile of the rectangle widened by one column on each side (columns
     * left-1 to right, rows top to bottom-1), logging old values in _lockUndo. Nothing happens if
     * any edge tile index is 0.
     */
    public static void markRegion(int[] rect, int value) {
        int left = rect[0] / 16;
        int top = rect[1] / 16;
        int right = rect[2] / 16;
        int bottom = rect[3] / 16;
        if (left != 0 && right != 0 && top != 0 && bottom != 0) {
            for (int col = left - 1; col < right + 1; col++) {
                for (int row = top; row < bottom; row++) {
                    markUndoCell(col, row, value);
                }
            }
        }
    }

    /**
     * Pushes the old value and then the cell index, so the log reads back as index on top, value
     * beneath. Indices past the end of the array are skipped.
     */
    private static void markUndoCell(int x, int y, int value) {
        int index;
        if ((index = x + y * _wMapSize) > _collision.length) {
            return;
        }
        _lockUndo[++_lockUndoCount] = _collision[index];
        _lockUndo[++_lockUndoCount] = index;
        _collision[index] = (byte) value;
    }

    /**
     * Same record format as markUndoCell, but logged in _regionUndo, which clearRegion replays.
     */
    private static void markCollisionCell(int x, int y, int value) {
        int index;
        if ((index = x + y * _wMapSize) > _collision.length) {
            return;
        }
        _regionUndo[++_regionUndoCount] = _collision[index];
        _regionUndo[++_regionUndoCount] = index;
        _collision[index] = (byte) value;
    }

    /**
     * Pops pairs from the top, index first and then the old value, restoring cells in reverse
     * order; with one logged cell the count goes 1, 0, -1 and the loop stops.
     */
    private static void clearRegion() {
        while (_regionUndoCount > 0) {
            int index = _regionUndo[_regionUndoCount--];
            _collision[index] = (byte) _regionUndo[_regionUndoCount--];
        }
    }

    /**
     * The sign only selects _shakeDecrease and the magnitude is the duration in frames, so
     * setShake(-6) shakes for 6 frames; 0 stops shaking.
     */
    public static void setShake(int time) {
        boolean decrease;
        if (time > 0) {
            _shakeTime = time;
            decrease = true;
        } else {
            _shakeTime = -time;
            decrease = false;
        }
        _shakeDecrease = decrease;
    }

    /**
     * Draws the soft-key labels at the bottom edge, left label 2 px from the left and right label
     * ending 2 px from the right, clipped to a strip one line plus 6 px tall. A null label draws
     * nothing on that side.
     */
    private static void drawBottomInfo(String bottomLeftInfo, String bottomRightInfo) {
        int textHeight = PagedResourceReader.lineHeight;
        _g.setClip(0, 204 - textHeight - 6, 176, textHeight + 6);
        _g.setColor(16777215);
        _font.paletteIndex = 0;
        // The scrolling text screens put a black strip behind the labels so the moving text does
        // not show through.
        if (_state == 20 || _state == 6) {
            _g.setColor(0);
            _g.fillRect(0, 204 - textHeight - 4, 176, textHeight + 4);
        }
        if (bottomLeftInfo != null && bottomLeftInfo != "") {
            _font.drawTextBlock(_g, bottomLeftInfo, 2, 204 - textHeight - 0, 20);
        }
        if (bottomRightInfo != null && bottomRightInfo != "") {
            _font.drawTextBlock(_g, bottomRightInfo, 176 - PagedResourceReader.font.stringWidth(bottomRightInfo) - 2, 204 - textHeight - 0, 20);
        }
    }

    /**
     * The box spans x -32 to 207, beyond both screen edges, so only its top and bottom borders are
     * visible; string 13 is centred inside it.
     */
    private static void drawConfirmDialog() {
        _g.setClip(-32, 72, 240, 60);
        _g.setColor(0);
        _g.fillRect(-32, 72, 239, 59);
        _g.setColor(16777215);
        _g.drawRect(-32, 72, 239, 59);
        _font.drawTextBlock(_g, getString(0, 13), 88, 102, 3);
        drawBottomInfo(getString(0, 15), getString(0, 14));
    }

    /**
     * Spreads start-up work over 40 frames while a progress bar shows _subState out of 40. Frame 1
     * loads the save record, difficulty, option and sine table. Frame 16 loads string tables 1 and
     * 0. Frame 31 loads sprites 18, 35 and 32 and creates the helper actors. From frame 40 on it
     * goes to the sound prompt.
     */
    private static void initLoading() throws Exception {
        _g.setClip(0, 0, 176, 204);
        _g.setColor(0);
        _g.fillRect(0, 0, 176, 204);
        drawProgress(_subState, 40);
        // saveRecord(false) fills _saveData from an existing record and leaves it untouched when
        // none exists.
        if (_subState == 1) {
            saveRecord(false);
            _difficulty = readByte(_saveData, 8);
            _gameOption = readByte(_saveData, 10);
            loadSinTable();
        } else if (_subState == 16) {
            loadStrings(1);
            loadStrings(0);
        } else if (_subState == 31) {
            PagedResourceReader.open("/2");
            _sprite[18] = loadSprite(18);
            _sprite[35] = loadSprite(35);
            _sprite[32] = loadSprite(32);
            PagedResourceReader.close();
            _sprite[18].buildImages(0, 0, -1, -1);
            _sprite[18].releaseBuffers();
            createMenuActors();
            createDialogPortrait();
        } else if (_subState >= 40) {
            _imgLogo = null;
            changeState(23);
        }
        System.gc();
    }

    /**
     * Shows the first logo for frames 1 to 49 and the second for 50 to 99, about 4 seconds each at
     * 83 ms per frame, then starts loading and frees both images.
     */
    private static void logoScreen() {
        _g.setClip(0, 0, 176, 204);
        try {
            if (_imgLogo == null) {
                _imgLogo = Image.createImage("/net.png");
                _imgPublisher = Image.createImage("/logo2.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        _g.setColor(16777215);
        _g.fillRect(0, 0, 176, 204);
        if (_subState < 50) {
            _g.drawImage(_imgLogo, 88, 102, 3);
            return;
        }
        if (_subState < 100) {
            _g.drawImage(_imgPublisher, 88, 102, 3);
            return;
        }
        changeState(1);
        _imgLogo = null;
        _imgPublisher = null;
    }

    /**
     * Builds just the one frame needed from sprite 1 of pack /1, keeps that image and discards the
     * sprite.
     */
    private static void loadMenuBackground(int index) {
        try {
            PagedResourceReader.open("/1");
            _menuSprite = loadSprite(1);
            _menuSprite.buildImages(index, 0, -1, -1);
            _menuBackgroundImage = _menuSprite.images[index][0];
            _menuSprite = null;
            PagedResourceReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void titleScreen() {
        PagedResourceReader.clearScreen(_g);
        if (_menuBackgroundImage == null) {
            loadMenuBackground(0);
        }
        _g.drawImage(_menuBackgroundImage, 0, 0, 0);
        _font.paletteIndex = 0;
        // Blinks the prompt, showing it on 4 of every 10 frames (subState mod 10 from 6 to 9).
        if (_subState % 10 > 5) {
            _font.drawTextBlock(_g, getString(0, 9), 88, 184, 17);
        }
        // 65568 is bit 65536 (key codes 5, 8 and 20) plus bit 32 (key '5').
        if (hasKeyPressed(65568)) {
            changeState(2);
            loadMenuBackground(1);
        }
    }

    /**
     * Asks whether to enable sound before the title screen.
     */
    private static void soundPrompt() {
        _g.setClip(0, 0, 176, 204);
        _g.setColor(0);
        _g.fillRect(0, 0, 176, 204);
        _font.drawTextBlock(_g, getString(0, 20), 88, 102, 3);
        drawBottomInfo(getString(0, 15), getString(0, 14));
        // 262144 is the back soft key; 196640 combines 131072, 65536 and 32, so any confirm-style
        // key turns sound on and starts menu music.
        if (hasKeyPressed(262144)) {
            _soundEnabled = false;
            changeState(18);
            return;
        }
        if (hasKeyPressed(196640)) {
            _soundEnabled = true;
            changeState(18);
            playMusic(0);
        }
    }

    /**
     * Confirms wiping progress before a new game; the back key cancels to the menu.
     */
    private static void deleteSaveConfirm() {
        PagedResourceReader.clearScreen(_g);
        _sprite[32].drawAllParts(_g, 0, 88, 102, 0, 0, 0);
        _font.drawWrappedLinesDefault(_g, "\u786e\u8ba4\u5220\u9664\u6e38\u620f\u8bb0\u5f55 ?", 88, 102, 3);
        drawBottomInfo(getString(0, 15), getString(0, 14));
        if (hasKeyPressed(262144)) {
            changeState(2);
            return;
        }
        // Resets the highest world to 0, saves, and restores the default base health of 56 and 70.
        // The page is set to 4 (difficulty) after changeState(2), because changeState picks the
        // page from save byte 14.
        if (hasKeyPressed(131072)) {
            changeState(2);
            _currentWorld = 0;
            writeByte(_saveData, 14, _currentWorld);
            saveRecord(true);
            _baseHealth = 56;
            _baseMaxHealth = 70;
            _menuPage = 4;
        }
    }

    /**
     * Result screen after a mission ends: state 12 shows a fixed failure text, state 13 shows
     * string 68 plus the cursor.
     */
    private static void missionResult() {
        PagedResourceReader.clearScreen(_g);
        _sprite[32].drawAllParts(_g, 0, 88, 102, 0, 0, 0);
        _font.paletteIndex = 1;
        if (_state == 12) {
            _font.drawTextBlock(_g, "\u4efb\u52a1\u5931\u8d25", 88, 102, 3);
        } else {
            _font.drawWrappedLinesDefault(_g, getString(0, 68 + _selectedOption), 88, 102, 3);
        }
        _font.paletteIndex = 0;
        _font.drawWrappedLinesDefault(_g, getString(0, 26), 88, 153, 3);
        drawBottomInfo(getString(0, 15), getString(0, 14));
        // Back abandons the level and returns to the menu; key 131072 retries with
        // enterLevel(true), which keeps the current map and reuses the saved actor states.
        if (hasKeyPressed(262144)) {
            releaseLevel();
            changeState(2);
            return;
        }
        if (hasKeyPressed(131072)) {
            enterLevel(true);
        }
    }

    /**
     * Three help pages, strings 56 to 58, with a "page/3" indicator; confirm keys cycle the pages
     * and back returns to the screen that opened help.
     */
    private static void helpScreen() {
        PagedResourceReader.clearScreen(_g);
        _font.drawTextBlock(_g, getString(0, 6), 88, 40 - 2 * PagedResourceReader.lineHeight + 4, 17);
        _font.paletteIndex = 0;
        _font.drawWrappedLinesDefault(_g, getString(0, 56 + _selectedOption), 88, 102, 3);
        _font.drawWrappedLinesDefault(_g, (_selectedOption + 1) + "/" + 3, 88, 186, 17);
        drawBottomInfo(getString(0, 17), getString(0, 30));
        if (hasKeyPressed(196640)) {
            _selectedOption = (_selectedOption + 1) % 3;
        }
        if (hasKeyPressed(262144)) {
            changeState(prevState);
            _selectedOption = 0;
        }
    }

    private static void aboutScreen() {
        _g.setClip(0, 0, 176, 204);
        _g.setColor(0);
        _g.fillRect(0, 0, 176, 204);
        _font.drawWrappedLinesDefault(_g, getString(0, 82), 88, 102, 3);
        drawBottomInfo("", getString(0, 16));
        // Any confirm-style key (196640) returns to the main menu.
        if (hasKeyPressed(196640)) {
            changeState(2);
        }
    }

    /**
     * Lays out the six pause entries, frames 2 to 7 of sprite 32, centred horizontally, and starts
     * the list from half of the leftover height. Item 2 is widened by 16 px to make room for the
     * sound icon (frame 8 or 9) drawn right after its label.
     */
    private static void drawPauseMenu() {
        if (_sprite[32] == null) {
            return;
        }
        int[] rect = new int[6];
        int[] widths = new int[6];
        int totalHeight = 0;
        for (int i = 0; i < 6; i++) {
            _sprite[32].getFrameBounds(rect, 2 + i, 0, 0, 1, 0, 0);
            totalHeight += rect[3];
            totalHeight += 4;
            widths[i] = rect[2] - rect[0];
            if (i == 2) {
                widths[i] += 16;
            }
        }
        for (int i = 0; i < 6; i++) {
            // Rows are 26 px apart, while the centring uses heights plus 4 px gaps measured from
            // the frames.
            int y = (204 - totalHeight) / 2 + i * 26;
            if (i == _selectedOption) {
                _sprite[32].drawAllParts(_g, 1, (176 - widths[i]) / 2 - 45, y, 0, 0, 0);
            }
            _sprite[32].drawFrameAligned(_g, 2 + i, 0, (176 - widths[i]) / 2, y, 0, 0, 0);
            if (i == 2) {
                _sprite[32].getFrameBounds(rect, 4, 0, 0, 1, 0, 0);
                _sprite[32].drawAllParts(_g, _soundEnabled ? 8 : 9, (176 - widths[i]) / 2 + (rect[2] - rect[0]), y, 0, 0, 0);
            }
        }
    }

    /**
     * Draws only on frames where _subState is 1. Any key press resets it to 0, so the next frame,
     * which paint raises to 1, redraws with the new cursor; other frames leave the last image on
     * screen.
     */
    private static void pauseMenu() {
        if (_subState == 1) {
            PagedResourceReader.clearScreen(_g);
            drawPauseMenu();
            if (_bConfirmDialog) {
                drawConfirmDialog();
            }
        }
        if (anyKeyPressed()) {
            _subState = 0;
        }
        if (!_bConfirmDialog) {
            updateMenuCursor(6);
        }
        handleMenuInput(1);
    }

    /**
     * Builds the paint list and then draws it. Level actors are taken when on screen or flagged
     * 0x10 or 0x100, animation actors when on screen and not hidden by 0x80, and the player last
     * unless hidden. Each entry's update() then runs in sorted order, followed by its carried
     * actor and its bars.
     */
    private static void drawActors() {
        setClipRect(0, 0, 176, 204);
        _paintCount = 0;
        DebugTrace.begin(6, "addPaintList");
        for (int i = 0; i < _actorCount; i++) {
            if (_actors[i] != null) {
                Actor actor;
                // An actor that is skipped as off-screen is also released if it is the held actor,
                // clearing the hold state.
                if (!(actor = _actors[i]).isOnScreen() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
                    if (actor == Actor.heldActor) {
                        Actor.heldActor.detach();
                        Actor.heldActor = null;
                        Actor.heldTimer = 0;
                        Actor.heldState = 0;
                    }
                } else {
                    addToPaintList(actor);
                }
            }
        }
        DebugTrace.end(6);
        if (hasActiveAnim()) {
            for (int i = 0; i < _animActorCount; i++) {
                Actor actor;
                if (_animActors[i] != null && (actor = _animActors[i]).isOnScreen() && (actor.flags & 0x80) == 0) {
                    addToPaintList(actor);
                }
            }
        }
        if ((_player.flags & 0x80) == 0) {
            addToPaintList(_player);
        }
        DebugTrace.begin(7, "paintList");
        DebugTrace.drawCount = 0;
        for (int i = 0; i < _paintCount; i++) {
            Actor actor;
            (actor = _paintList[i]).update();
            // A visible carried actor is handled right after its holder, so it lands on top of it.
            if (actor.carried != null && actor.carried.isOnScreen() && (actor.carried.flags & 0x80) == 0) {
                actor.carried.update();
            }
            drawActorBar(actor);
        }
        Actor.drawCombo();
        DebugTrace.end(7);
    }

    // insertion into the paint list, sorted by depth (or by y on boss levels)
    private static void addToPaintList(Actor actor) {
        // Finds the first entry that must not come before the new actor. With the plain depth rule
        // a newcomer goes in front of existing equal depths; kind 8 on boss levels uses <= and
        // goes behind them. Depths 1, 3, 3 and a new 3 give index 1, or 3 for kind 8.
        int i;
        for (i = 0; i < _paintCount && (isBossLevel() && actor.kind != 8 && actor.kind != 6 ? _paintList[i].posY < actor.posY
                : isBossLevel() && actor.kind == 8 ? _paintList[i].depth <= actor.depth : _paintList[i].depth < actor.depth); i++) {
        }
        // Shifts the tail up one place; the list holds at most _actorCapacity entries.
        for (int j = _paintCount; j > i; j--) {
            _paintList[j] = _paintList[j - 1];
        }
        _paintList[i] = actor;
        _paintCount++;
    }

    /**
     * Integrates the player together with its holder and carried actor first. On world type 3 it
     * stops there; otherwise it integrates the other actors.
     */
    private static void updateActors() {
        if (_cutsceneMode > 0) {
            return;
        }
        _player.integrate();
        if (_player.holder != null) {
            _player.holder.integrate();
        }
        if (_player.carried != null) {
            _player.carried.integrate();
        }
        if (PagedResourceReader.worldTypes[_currentWorld] == 3) {
            return;
        }
        for (int i = 0; i < _actorCount; i++) {
            // Actors flagged 0x100 never integrate here. The others integrate when distance is
            // below 2 and 0x20 is clear, or always when 0x10 is set.
            if (_actors[i] != null && (_actors[i].flags & 0x100) == 0
                    && (_actors[i].distance < 2 && (_actors[i].flags & 0x20) == 0 || (_actors[i].flags & 0x10) != 0)) {
                _actors[i].integrate();
                // Re-reads the slot after integrate, because integrating may remove the actor and
                // null its slot.
                if (_actors[i] != null && _actors[i].holder != null) {
                    _actors[i].holder.integrate();
                }
                if (_actors[i] != null && _actors[i].carried != null) {
                    _actors[i].carried.integrate();
                }
            }
        }
    }

    /**
     * One gameplay frame: step animations or actors, draw, let the back key open the pause menu,
     * then move the camera, which shows on the next frame.
     */
    private static void gameUpdate() {
        DebugTrace.begin(2, "UPDATE ACTORS");
        if (hasActiveAnim()) {
            updateAnimations();
        } else {
            updateActors();
        }
        DebugTrace.end(2);
        // A dialog cutscene pauses the animation and closes the bars to 70 px.
        if (_cutsceneMode == 5) {
            _animPaused = true;
            _fadeTarget = 70;
        }
        // Skipping runs the remaining animation frames at once inside this frame.
        if (_skipAnim) {
            while (hasActiveAnim()) {
                updateAnimations();
            }
            _skipAnim = false;
            // The skip press is used up, so it does not also open the pause menu.
            clearKeyPressed();
        }
        drawGame();
        // Pausing is refused while a cutscene mode is active.
        if (hasKeyPressed(262144) && _cutsceneMode <= 0) {
            _selectedOption = 0;
            changeState(14);
        }
        if (PagedResourceReader.worldTypes[_currentWorld] == 3) {
            return;
        }
        updateCamera(CAMERA_UPDATE);
    }

    /**
     * Draw order is background, actors, HUD (hidden during animations), fade bars, then the
     * cutscene dialog and the skip label on top.
     */
    private static void drawGame() {
        DebugTrace.begin(3, "DRAW BACKGROUND");
        drawBackground(_hCameraX, _hCameraY);
        DebugTrace.end(3);
        DebugTrace.begin(4, "DRAW ACTORS");
        drawActors();
        DebugTrace.end(4);
        if (!hasActiveAnim()) {
            DebugTrace.begin(5, "DRAW INTERFACE");
            drawHud();
            DebugTrace.end(5);
        }
        drawFade();
        if (_cutsceneMode == 5) {
            updateDialog();
        }
        if (hasActiveAnim()) {
            drawBottomInfo(getString(0, 19), "");
        }
    }

    public static void countStat(int stat) {
        // No range check: stat must be 0 to 4.
        _playerInfo[stat]++;
    }

    private static void resetStats() {
        for (int i = 0; i < 5; i++) {
            _playerInfo[i] = 0;
        }
    }

    /**
     * Releases the level once, on the first frame, then waits for a key. Any of 458784 (back or
     * any confirm key) advances the world and, for worlds below 8, saves difficulty, option,
     * health, a raised highest world, and zeroes at shorts 44 and 32. Confirm keys then load the
     * next world, or start the ending after the last one; back returns to the menu.
     */
    private static void levelComplete() {
        if (_subState == 1) {
            releaseLevel();
        }
        PagedResourceReader.clearScreen(_g);
        _sprite[32].drawAllParts(_g, 0, 88, 102, 0, 0, 0);
        _font.paletteIndex = 1;
        _font.drawTextBlock(_g, "\u606d\u559c\u8fc7\u5173!!!", 88, 70, 17);
        _font.paletteIndex = 0;
        drawBottomInfo(getString(0, 32), getString(0, 29));
        if (hasKeyPressed(458784)) {
            _currentWorld++;
            if (_currentWorld < 8) {
                _baseHealth = _health;
                _baseMaxHealth = _maxHealth;
                writeByte(_saveData, 8, _difficulty);
                writeByte(_saveData, 10, _gameOption);
                // The highest world is only raised, so replaying an early world never lowers
                // progress. Finishing world 3 makes it at least 4.
                if (readByte(_saveData, 14) < _currentWorld) {
                    writeByte(_saveData, 14, _currentWorld);
                }
                writeShort(_saveData, 40, _health);
                writeShort(_saveData, 42, _maxHealth);
                writeShort(_saveData, 44, (short) 0);
                writeShort(_saveData, 32, (short) 0);
                saveRecord(true);
            }
            int next;
            if (hasKeyPressed(196640)) {
                if (_currentWorld < 8) {
                    next = 9;
                } else {
                    _currentWorld = 0;
                    _selectedOption = 0;
                    next = 24;
                }
            } else {
                if (!hasKeyPressed(262144)) {
                    return;
                }
                next = 2;
            }
            changeState(next);
        }
    }

    private static void drawLoadingText() {
        _font.drawText(_g, "\u6e38\u620f\u88c5\u8f7d\u4e2d...", 88, 122, 17, 0);
    }

    /**
     * Draws a progress bar. Outside level loading it is a 1 px line at y 170 with a percentage,
     * for example 20 of 40 gives 88 px and 50%. During level loading it is a sprite frame with a
     * bar whose full width comes from that frame's part bounds.
     */
    private static void drawProgress(int current, int total) {
        if (_state != 9) {
            _g.setClip(0, 0, 176, 204);
            _g.setColor(16777215);
            _g.fillRect(0, 170, 176, 1);
            if (current > 0) {
                _g.setColor(65281);
                _g.fillRect(0, 170, current * 176 / total, 1);
            }
            _font.drawText(_g, "" + current * 100 / total + "%", 88, 150, 17, 0);
            drawLoadingText();
            return;
        }
        int[] rect = new int[4];
        _sprite[32].getPartsBounds(rect, 6, 0, 0, 0, 0);
        int barWidth = rect[2] - rect[0];
        _sprite[32].getPartsBounds(rect, 6, 1, 0, 0, 0);
        _sprite[32].drawAllParts(_g, 6, (176 - barWidth) / 2, 102, 0, 0, 0);
        _g.setClip(0, 102, 176, 26);
        _g.setColor(16777215);
        if (current > 0) {
            _g.setColor(53671);
            _g.fillRect((176 - barWidth) / 2 + 18, 111, current * (rect[2] - rect[0]) / total, 3);
        }
    }

    private static void drawLevelLoading() {
        PagedResourceReader.clearScreen(_g);
        _g.setClip(0, 0, 176, 204);
        // The first 60 frames show progress; after that the prompt string blinks on 5 of every 10
        // frames.
        if (_subState <= 60) {
            drawProgress(_subState, 60);
            drawLoadingText();
            _font.drawText(_g, "" + _subState * 100 / 60 + "%", 88, 82, 17, 0);
        } else if (_subState % 10 < 5) {
            _font.drawTextBlock(_g, getString(0, 9), 88, 102, 17);
        }
        // Makes sure sprite 35 is present from the second frame on, reading it from pack /2 if
        // needed.
        if (_subState > 1) {
            _g.setClip(0, 0, 176, 204);
            _g.setClip(0, 0, 176, 204);
            if (_sprite[35] == null) {
                try {
                    PagedResourceReader.open("/2");
                    _sprite[35] = loadSprite(35);
                    PagedResourceReader.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void levelLoading() {
        drawLevelLoading();
        // Steps the loader once per frame. After step 60 reports ready, it waits for key 65568
        // before starting the level.
        if (loadLevelStep(_subState) && hasKeyPressed(65568)) {
            writeShort(_saveData, 15, (short) 0);
            _health = _baseHealth;
            _maxHealth = _baseMaxHealth;
            Actor.heroHealth[1] = _health;
            initHeroCamera();
            createHud();
            // Starting with the bars fully closed (102, half the screen height) and targeting 0
            // opens the view over the first frames.
            _fadeCurrent = 102;
            _fadeTarget = 0;
            // Shows the world's intro dialog lines (entries world*4 and world*4+1) in state 21, or
            // goes straight to play when the first entry is -1.
            changeState(showDialog(1, 1, PagedResourceReader.worldDialogLines[_currentWorld * 4], PagedResourceReader.worldDialogLines[_currentWorld * 4 + 1]) ? 21 : 8);
            unlockWeapons(_currentWorld);
        }
        System.gc();
    }

    /**
     * Rebuilds ability flags from scratch: weapon 1 is selected after world 0, and LEVEL_UNLOCKS
     * entries are ORed for every level below the given one. For level 3 that means entries 2, 1
     * and 0, giving flag 2, plus 16 because the world is past 2.
     */
    private static void unlockWeapons(int level) {
        Actor.unlocked = 0;
        if (level > 0) {
            Actor.selectWeapon(1);
        }
        Actor.inputLocked = 0;
        Actor.collected = 0;
        while (level-- > 0) {
            Actor.unlockFlags(LEVEL_UNLOCKS[level]);
        }
        if (_currentWorld > 2) {
            Actor.unlockFlags(16);
        }
        if (_currentWorld > 8) {
            Actor.unlockFlags(32);
        }
    }

    /**
     * Creates the two helper actors on sprite 18; sprite 18 must already be loaded.
     */
    private static void createMenuActors() {
        try {
            for (int i = 0; i < 2; i++) {
                _menuActors[i] = new Actor();
                _menuActors[i].sprite = _sprite[18];
                if (i == 1) {
                    _menuActors[1].setAnim(43);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Main menu frame: background image for pages 0 and 3, a panel for other pages, the list, then
     * either the confirm dialog or cursor movement, and finally input handling.
     */
    private static void mainMenu() {
        PagedResourceReader.clearScreen(_g);
        if (_menuPage != 0 && _menuPage != 3) {
            _sprite[32].drawAllParts(_g, 0, 88, 102, 0, 0, 0);
        } else {
            if (_menuBackgroundImage == null) {
                loadMenuBackground(1);
            }
            _g.drawImage(_menuBackgroundImage, 0, 0, 0);
        }
        drawMenuList(_menuPage, 88, 40);
        if (_bConfirmDialog) {
            drawConfirmDialog();
        } else {
            // The level list shows open worlds up to the start of the next group. For example, if
            // the next group starts at 5, three open worlds give 3 entries, while eight give 5;
            // the current group's start is subtracted for the row count.
            int count = _worldCount - 1 < PagedResourceReader.levelGroupStarts[_levelGroup + 1] ? _worldCount : PagedResourceReader.levelGroupStarts[_levelGroup + 1];
            updateMenuCursor(_menuPage == 2 ? count - PagedResourceReader.levelGroupStarts[_levelGroup] : MENU_ACTIONS[_menuPage].length);
        }
        handleMenuInput(_menuPage);
    }

    /**
     * Saves state, page and cursor and starts the new screen at row 0; callers pair it with
     * popMenu.
     */
    private static void pushMenu() {
        _stackIndex++;
        _stackState[_stackIndex] = _state;
        _stackMenuPage[_stackIndex] = _menuPage;
        _stackSelectedOption[_stackIndex] = _selectedOption;
        _selectedOption = 0;
    }

    /**
     * Restores _state directly, without changeState, so no music or _subState handling happens; an
     * earlier pushMenu is required.
     */
    private static void popMenu() {
        _state = _stackState[_stackIndex];
        _menuPage = _stackMenuPage[_stackIndex];
        _selectedOption = _stackSelectedOption[_stackIndex];
        _stackIndex--;
    }

    /**
     * Acts on the menu keys of a page. While a confirm dialog is open, back closes it and 131072
     * runs the pending action: quit, restart level or leave to the menu. Otherwise back leaves the
     * level list, difficulty page or pause menu, and confirm keys run the entry's action from
     * MENU_ACTIONS.
     */
    private static void handleMenuInput(int page) {
        if (_bConfirmDialog) {
            if (hasKeyPressed(262144)) {
                _bConfirmDialog = false;
                _subState = 0;
                return;
            }
            if (hasKeyPressed(131072)) {
                _bConfirmDialog = false;
                // Action 6 quits by ending the run loop.
                if (MENU_ACTIONS[page][_selectedOption] == 6) {
                    _state = 11;
                    return;
                }
                if (MENU_ACTIONS[page][_selectedOption] == 12) {
                    enterLevel(false);
                    return;
                }
                if (MENU_ACTIONS[page][_selectedOption] == 7) {
                    releaseLevel();
                    changeState(2);
                    return;
                }
            }
        } else if (hasKeyPressed(262144)) {
            if (page == 2) {
                popMenu();
                return;
            }
            if (page == 4) {
                changeState(2);
                return;
            }
            if (page == 1) {
                changeState(8);
                return;
            }
        } else if (hasKeyPressed(196640)) {
            // On the difficulty page the row index becomes the difficulty, and the scrolling intro
            // text (state 20) follows.
            if (page == 4) {
                _menuBackgroundImage = null;
                _difficulty = _selectedOption;
                writeByte(_saveData, 15, (byte) _difficulty);
                writeShort(_saveData, 15, (short) 0);
                changeState(20);
                _scrollY = 204;
                return;
            }
            switch (MENU_ACTIONS[page][_selectedOption]) {
                // New game: with progress saved, ask first (state 30); otherwise reset the highest
                // world, save, and move to the difficulty page.
                case 0:
                    if (readByte(_saveData, 14) > 0) {
                        changeState(30);
                        return;
                    }
                    _currentWorld = 0;
                    writeByte(_saveData, 14, _currentWorld);
                    saveRecord(true);
                    _baseHealth = 56;
                    _baseMaxHealth = 70;
                    _menuPage = 4;
                    return;
                // Continue: load the highest world, base health (a stored 0 means unset and falls
                // back to 56 and 70), difficulty and option, then go to level loading.
                case 1:
                    _menuBackgroundImage = null;
                    _currentWorld = readByte(_saveData, 14);
                    _baseHealth = (byte) readShort(_saveData, 40);
                    if (_baseHealth == 0) {
                        _baseHealth = 56;
                    }
                    _baseMaxHealth = (byte) readShort(_saveData, 42);
                    if (_baseMaxHealth == 0) {
                        _baseMaxHealth = 70;
                    }
                    _difficulty = readByte(_saveData, 8);
                    _gameOption = readByte(_saveData, 10);
                    changeState(9);
                    return;
                // Level select: all 8 worlds are open in cheat mode, otherwise every world up to
                // the highest reached.
                case 2:
                    pushMenu();
                    _selectedOption = 0;
                    _worldCount = Actor.cheatMode ? 8 : readByte(_saveData, 14) + 1;
                    changeState(19);
                    return;
                // Toggles sound. Turning it off stops the music and forgets the track. Turning it
                // on restarts menu music except in the pause menu (page 1), where resuming play
                // restarts the level track.
                case 3:
                    _soundEnabled = !_soundEnabled;
                    _subState = 0;
                    if (!_soundEnabled) {
                        stopSound();
                        _currentMusic = -1;
                        return;
                    }
                    if (_soundEnabled) {
                        if (page == 1) {
                            return;
                        }
                        playMusic(0);
                        return;
                    }
                    return;
                case 4:
                    _selectedOption = 0;
                    changeState(5);
                    return;
                case 5:
                    changeState(6);
                    return;
                // These actions open the confirm dialog; the chosen action runs only on
                // confirmation.
                case 6:
                case 7:
                case 12:
                    _bConfirmDialog = true;
                    return;
                // Resume: back to the dialog if the pause came from one, otherwise back to play,
                // with the level track restarted.
                case 11:
                    changeState(prevState == 21 ? prevState : 8);
                    playLevelMusic();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * First frame: allocates sprite slots, loads the font and sounds, reads the censored flag,
     * then shows the logos.
     */
    private static void initEngine() throws Exception {
        _sprite = new Sprite[45];
        DebugTrace.checkMemory();
        loadFont();
        loadSounds();
        String censored;
        // The property counts as true only when it equals "true", ignoring case and surrounding
        // spaces.
        if ((censored = JJSeedTHero.instance.getAppProperty("GL-Censored")) != null) {
            Actor.censored = censored.trim().toLowerCase().compareTo("true") == 0;
        }
        changeState(26);
    }

    /**
     * For the first 60 frames the wave settles on the prepared text image; after that the text is
     * drawn plainly until back returns to the menu.
     */
    private static void endingScreen() {
        if (_subState < 60) {
            drawWave(_g);
            return;
        }
        _g.setClip(0, 0, 176, 204);
        _g.setColor(0);
        _g.fillRect(0, 0, 176, 204);
        _font.drawWrappedLinesDefault(_g, getString(0, 42), 88, 102, 3);
        drawBottomInfo(getString(0, 32), "");
        if (hasKeyPressed(262144)) {
            _waveImage = null;
            changeState(2);
        }
    }

    /**
     * Grows the wave over the captured game picture for 60 frames, then releases the level, stops
     * the music and switches to the ending screen.
     */
    private static void endingTransition() {
        drawWave(_g);
        if (_subState >= 60) {
            releaseLevel();
            _currentWorld = 0;
            _selectedOption = 0;
            stopSound();
            changeState(25);
            // Redraws the wave image as the ending text. This runs after changeState, which leaves
            // the wave fields alone.
            prepareEndingImage();
        }
    }

    /**
     * Renders the current game view into an off-screen 176x204 image by pointing _g and
     * Actor.graphics at it, then starts a growing wave.
     */
    private static void captureWaveImage() {
        if (_waveImage == null) {
            _waveImage = Image.createImage(176, 204);
        }
        Actor.graphics = _g = _waveImage.getGraphics();
        drawGame();
        _waveAmplitude = 0;
        _wavePhase = 0;
        _waveGrowing = true;
    }

    // draws the captured image line by line with a sine offset, wrapping around horizontally
    private static void drawWave(Graphics g) {
        // Phase moves 10 degrees per frame and amplitude changes by 8 toward 256 or 0. From 256,
        // shrinking reaches 0 after 32 frames.
        _wavePhase = _waveGrowing ? _wavePhase + 10 : _wavePhase - 10;
        if (_waveGrowing && _waveAmplitude < 256) {
            _waveAmplitude += 8;
        } else if (!_waveGrowing && _waveAmplitude > 0) {
            _waveAmplitude -= 8;
        }
        Image image = _waveImage;
        for (int y = 0; y < 204; y++) {
            // Row offset from the cosine of 8 degrees per row plus the phase; 204 rows span 1632
            // degrees, about four and a half waves down the screen.
            int dx = cos(y * 8 + _wavePhase) * _waveAmplitude * 22 >> 16;
            g.setClip(0, y, 176, 1);
            g.drawImage(image, dx, 0, 20);
            // The part pushed off one side is drawn again at the other side, so the row wraps.
            // With dx 0 the second clip is zero wide and draws nothing.
            if (dx > 0) {
                g.setClip(0, y, dx, 1);
                g.drawImage(image, dx - 176, 0, 20);
            } else {
                g.setClip(dx + 176, y, -dx, 1);
                g.drawImage(image, dx + 176, 0, 20);
            }
        }
    }

    /**
     * Fills the wave image with the ending text and starts a fully grown wave that shrinks, so the
     * text settles in.
     */
    private static void prepareEndingImage() {
        Actor.graphics = _g = _waveImage.getGraphics();
        _g.setClip(0, 0, 176, 204);
        _g.setColor(0);
        _g.fillRect(0, 0, 176, 204);
        _font.drawWrappedLinesDefault(_g, getString(0, 42), 88, 102, 3);
        _waveAmplitude = 256;
        _wavePhase = 320;
        _waveGrowing = false;
    }

    /**
     * Moves _fadeCurrent toward the target by 20 and snaps once within 20: from 0 toward 35 it
     * goes 20, then 35. Target 88 closes bars from the sides; any other target uses top and bottom
     * bars, and 102 covers the screen.
     */
    private static void drawFade() {
        if (_fadeTarget != _fadeCurrent) {
            int diff;
            _fadeCurrent = (diff = _fadeTarget - _fadeCurrent) > -20 && diff < 20 ? _fadeTarget : _fadeCurrent + (diff > 0 ? 20 : -20);
        }
        _g.setClip(0, 0, 176, 204);
        if (_fadeTarget == 88) {
            if (_fadeCurrent <= 0) {
                return;
            }
            _g.setColor(0);
            _g.fillRect(0, 0, _fadeCurrent, 204);
            _g.fillRect(176 - _fadeCurrent, 0, _fadeCurrent, 204);
        } else {
            if (_fadeCurrent <= 0) {
                return;
            }
            _g.setColor(0);
            _g.fillRect(0, 0, 176, _fadeCurrent);
            _g.fillRect(0, 204 - _fadeCurrent, 176, _fadeCurrent);
        }
    }

    /**
     * Creates the HUD face on sprite 18 in anim 12. A charge level of -1 hides the charge bar
     * until something sets it.
     */
    private static void createHud() {
        _hudFace = null;
        _hudFace = new Actor();
        _hudFace.sprite = _sprite[18];
        _hudFace.setAnim(12);
        _hudFace.posX = 0;
        _hudFace.posY = 0;
        Actor.chargeLevel = -1;
        createOverlayActor();
    }

    private static void drawMessage() {
        if (_message != null && _messageTime != 0) {
            _g.setColor(0);
            _g.fillRect(0, 164, 176, 40);
            _font.drawWrappedLinesDefault(_g, _message, 88, 166, 17);
            // Negative times never count down, so such messages stay until cleared elsewhere.
            if (_messageTime > 0) {
                _messageTime--;
            }
            if (_messageTime == 0) {
                _message = null;
            }
        }
    }

    /**
     * Draws the health bar, face, message and weapon icon. The displayed health only moves down
     * toward _health here, and the bar is that many pixels wide starting at x 48.
     */
    private static void drawHud() {
        _g.setClip(0, 0, 176, 40);
        _g.setColor(16711680);
        if (_health <= 0) {
            _health = 0;
        }
        if (Actor.heroHealth[1] > _health) {
            Actor.heroHealth[1] = _health;
        }
        // A hit switches the face to anim 47 until that animation finishes, then back to 12.
        if (Actor.playerHit) {
            _hudFace.setAnim(47);
            Actor.playerHit = false;
        }
        _g.setClip(0, 0, 176, 204);
        _g.fillRect(48, 24, Actor.heroHealth[1], 4);
        _hudFace.draw(-5, -5);
        if (_hudFace.animId == 47) {
            _hudFace.advanceFrame();
            if (_hudFace.isAnimDone()) {
                _hudFace.setAnim(12);
            }
        }
        drawMessage();
        _sprite[18].drawAllParts(_g, 10, 20, 204, 0, 0, 0);
        _sprite[18].drawAllParts(_g, Actor.weaponIndex + 5, 90, 32, 0, 0, 0);
    }

    private static void createOverlayActor() {
        _overlayActor = new Actor();
        _overlayActor.kind = 48;
        _overlayActor.sprite = getSprite(18);
    }

    /**
     * Draws extra bars for certain actors while they are painted. Boss bars are full at energy
     * 1500 (kinds 33, 21) or 400 (kind 34), so 750 fills 78 of 157 px; below 150 they flash red
     * and white on alternate frames, then show yellow below 750, otherwise green. Enemy bars scale
     * to the per-difficulty maximum, and other kinds show struggle, timer, flash or charge bars.
     */
    private static void drawActorBar(Actor actor) {
        if (actor.kind == 33 && actor.animId != 17 && actor.animId != 0 && !hasActiveAnim() && _state == 8) {
            _sprite[18].drawAllParts(_g, 4, 130, 302, 0, 0, 0);
            if (actor.energy < 150) {
                _g.setColor(_subState % 2 == 0 ? 16711680 : 16777215);
            } else {
                _g.setColor(actor.energy < 750 ? 16776960 : 65280);
            }
            _g.fillRect(53, 298, actor.energy * 157 / 1500, 4);
            _sprite[18].drawAllParts(_g, 93, 22, 292, 0, 0, 0);
        }
        if (actor.kind == 21) {
            if ((actor.subType == 0 && actor.animId != 17 || actor.subType == 1 && actor.animId != 27) && !hasActiveAnim()) {
                _sprite[18].drawAllParts(_g, 4, 130, 302, 0, 0, 0);
                if (actor.energy < 150) {
                    _g.setColor(_subState % 2 == 0 ? 16711680 : 16777215);
                } else {
                    _g.setColor(actor.energy < 750 ? 16776960 : 65280);
                }
                _g.fillRect(53, 298, actor.energy * 157 / 1500, 4);
                _sprite[18].drawAllParts(_g, 92, 22, 292, 0, 0, 0);
            }
            if (actor.subType != 0 || actor.animId != 19) {
                return;
            }
            int barX = (actor.posX + _player.posX) / 2 - _hCameraX + 0 - 50;
            int barY = actor.posY - 80 - _hCameraY + 0;
            // The struggle meter is full at struggleValue 40 (100 px) and grows from the side the
            // player stands on.
            int fill = Actor.struggleValue * 100 / 40;
            _g.setColor(16777215);
            _g.drawRect(barX, barY, 102, 5);
            _g.setColor(16711680);
            if (_player.posX > actor.posX) {
                _g.fillRect(barX + 1, barY + 1, fill, 4);
            } else {
                _g.fillRect(barX + 100 - fill + 1, barY + 1, fill, 4);
            }
        } else if (actor.kind == 34 && Actor.bossPhase == 2) {
            _sprite[18].drawAllParts(_g, 92, 22, 292, 0, 0, 0);
            _sprite[18].drawAllParts(_g, 4, 130, 302, 0, 0, 0);
            if (actor.energy < 40) {
                _g.setColor(_subState % 2 == 0 ? 16711680 : 16777215);
            } else if (actor.energy < 200) {
                _g.setColor(16776960);
            } else {
                _g.setColor(65280);
            }
            _g.fillRect(53, 298, actor.energy * 157 / 400, 4);
        } else if (actor.kind == 0 && (actor.animId == 137 || actor.animId == 152 && actor.holder != null)) {
            int[] rect = actor.bounds;
            _g.setColor(16777215);
            if (actor.animId == 152) {
                _g.drawRect(rect[0] - _hCameraX, rect[1] - _hCameraY + 8, 42, 5);
                _g.setColor(16711680);
                _g.fillRect(rect[0] - _hCameraX + 1, rect[1] - _hCameraY + 9, Actor.struggleValue * 40 / 40, 4);
            } else {
                _g.drawRect(rect[0] - _hCameraX, rect[1] - _hCameraY - 20, 42, 5);
                _g.setColor(16711680);
                _g.fillRect(rect[0] - _hCameraX + 1, rect[1] - _hCameraY - 19, Actor.struggleValue * 40 / 40, 4);
            }
        } else if (actor.kind == 11 && actor.state == 1 && actor.animId != 24 && actor.animId != 21 && actor.animId != 0) {
            int[] rect = actor.bounds;
            _g.setColor(16777215);
            _g.drawRect(actor.posX - 20 - _hCameraX, rect[1] - _hCameraY - 10 + 0, 41, 5);
            // Kind 11 enemies are green above half of their difficulty's maximum energy and flash
            // below it.
            if (actor.energy > Actor.enemyEnergy[_difficulty] >> 1) {
                _g.setColor(65280);
            } else {
                _g.setColor(_subState % 2 == 0 ? 16711680 : 16777215);
            }
            _g.fillRect(actor.posX - 20 - _hCameraX + 1, rect[1] - _hCameraY - 9 + 0, actor.energy * 40 / Actor.enemyEnergy[_difficulty], 4);
        } else if (actor.kind == 32 && actor.state == 1) {
            int[] rect = actor.bounds;
            _g.setColor(16777215);
            _g.drawRect(rect[0] - _hCameraX, rect[1] - _hCameraY - 10 + 0, 41, 5);
            if (actor.energy > Actor.bossMaxHp[_difficulty] >> 1) {
                _g.setColor(65280);
            } else {
                _g.setColor(_subState % 2 == 0 ? 16711680 : 16777215);
            }
            _g.fillRect(rect[0] - _hCameraX + 1, rect[1] - _hCameraY - 9 + 0, actor.energy * 40 / Actor.bossMaxHp[_difficulty], 4);
        } else {
            // Kind 22 in anim 1 shows a timer bar, full at 60.
            if (actor.kind == 22 && actor.animId == 1 && actor.timer > 0) {
                _g.setColor(8355711);
                _g.fillRect(80, 100, 80, 4);
                _g.setColor(16777215);
                _g.drawRect(79, 99, 81, 5);
                _g.setColor(55296);
                _g.fillRect(80, 100, actor.timer * 80 / 60, 4);
                _sprite[18].drawAllParts(_g, 22, 80, 100, 0, 0, 0);
                return;
            }
            // A flash fills the screen white for one frame and then clears the flag.
            if (actor.kind == 49 && Actor.screenFlash) {
                _g.setColor(16777215);
                _g.fillRect(0, 0, 176, 204);
                Actor.screenFlash = false;
                return;
            }
            if (actor.kind == 27 && actor.animId == 2) {
                _g.setColor(16777215);
                _g.fillRect(0, actor.posY - _hCameraY, 176, 204);
            } else {
                // Kind 14 in anim 32 shows the charge bar over the player, blue while charging and
                // full yellow once chargeMax is reached.
                if (actor.kind != 14 || actor.animId != 32 || Actor.chargeLevel < 0) {
                    return;
                }
                _g.setColor(16777215);
                _g.drawRect(_player.bounds[0] - _hCameraX, _player.bounds[1] - _hCameraY - 20, 42, 5);
                if (Actor.chargeLevel < Actor.chargeMax) {
                    _g.setColor(3172607);
                    _g.fillRect(_player.bounds[0] - _hCameraX + 1, _player.bounds[1] - _hCameraY - 19, Actor.chargeLevel * 40 / Actor.chargeMax, 4);
                } else {
                    _g.setColor(16776960);
                    _g.fillRect(_player.bounds[0] - _hCameraX + 1, _player.bounds[1] - _hCameraY - 19, 41, 4);
                }
            }
        }
    }

    /**
     * Tileset work split over four loading steps. Step 0 opens pack /12 and reads the bottom
     * tileset, step 1 reads the top one and closes the pack, and steps 2 and 3 build their images.
     * Steps 0 and 1 must run in order with nothing else reading packs in between.
     */
    private static void createTilesetImage(int step) throws Exception {
        if (step == 0) {
            PagedResourceReader.open("/12");
            _bottomTileset = loadSprite(PagedResourceReader.tilesetSpriteIds[_currentWorld * 2 + 0]);
        } else if (step == 1) {
            _topTileset = loadSprite(PagedResourceReader.tilesetSpriteIds[_currentWorld * 2 + 1]);
            _bReDrawBufImage = true;
            PagedResourceReader.close();
        } else if (step == 2) {
            _bottomTileset.paletteIndex = 0;
            _bottomTileset.buildImages(0, 0, -1, -1);
            _bottomTileset.releaseBuffers();
        } else if (step == 3) {
            _topTileset.paletteIndex = 0;
            _topTileset.buildImages(0, 0, -1, -1);
            _topTileset.releaseBuffers();
        }
        System.gc();
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void createMapBuffer() {
        if (_bgBuffer == null) {
            // 176 px can straddle 12 columns of 16 px and 204 px can straddle 14 rows, so a
            // 192x224 ring holds every visible tile exactly once.
            _bgBuffer = Image.createImage(192, 224);
            _cycleMapIndex = new int[12][14];
        }
        if (_bgBufferGraphics == null) {
            _bgBufferGraphics = _bgBuffer.getGraphics();
        }
        _bReDrawBufImage = true;
    }

    // the background lives in a 12x14 tile ring buffer; only newly visible rows and columns are redrawn
    private static void drawBackground(int camX, int camY) {
        // Negative camera y is shifted up one tile before dividing, so -5 gives top row -1 rather
        // than 0 (Java division truncates toward zero); it is restored before blitting.
        if (camY < 0) {
            camY -= 16;
        }
        int minX = camX / 16;
        int fromX = minX;
        int maxX = (camX + 176 - 1) / 16;
        int toX = maxX;
        int minY = camY / 16;
        int maxY = (camY + 204 - 1) / 16;
        if (camY < 0) {
            camY += 16;
        }
        if (minX < 0) {
            minX = 0;
            fromX = 0;
        } else if (minX > _topMapWidth - 1) {
            minX = _topMapWidth - 1;
        }
        // Rows above the map are kept on world type 3, where the map cycles vertically.
        if (minY < 0 && PagedResourceReader.worldTypes[_currentWorld] != 3) {
            minY = 0;
        } else if (minY > _topMapHeight - 1) {
            minY = _topMapHeight - 1;
        }
        // When the new column range overlaps the old one, only the newly entered columns are
        // drawn, and fromX/toX narrow the later row update to columns not just drawn. Without
        // overlap the whole view is redrawn.
        if (!_bReDrawBufImage && (minX != _minXIdx || maxX != _maxXIdx)) {
            if (maxX >= _minXIdx && minX <= _maxXIdx) {
                if (minX < _minXIdx) {
                    fromX = _minXIdx;
                    drawTileRect(minX, minY, _minXIdx - 1, maxY);
                } else if (maxX > _maxXIdx) {
                    toX = _maxXIdx;
                    drawTileRect(_maxXIdx + 1, minY, maxX, maxY);
                }
            } else {
                _bReDrawBufImage = true;
            }
        }
        // New rows are drawn the same way; a jump with no overlap forces a full redraw.
        if (!_bReDrawBufImage && (minY != _minYIdx || maxY != _maxYIdx)) {
            if (maxY >= _minYIdx && minY <= _maxYIdx) {
                if (minY < _minYIdx) {
                    drawTileRect(fromX, minY, toX, _minYIdx - 1);
                } else if (maxY > _maxYIdx) {
                    drawTileRect(fromX, _maxYIdx + 1, toX, maxY);
                }
            } else {
                _bReDrawBufImage = true;
            }
        }
        if (_bReDrawBufImage) {
            _bReDrawBufImage = false;
            drawTileRect(minX, minY, maxX, maxY);
        }
        // Remembers the range now held in the buffer and copies the view to the screen.
        _minXIdx = minX;
        _minYIdx = minY;
        _maxXIdx = maxX;
        _maxYIdx = maxY;
        blitBuffer(camX, camY);
    }

    /**
     * Draws map tiles from columns left..right and rows top..bottom into buffer cells (column mod
     * 12, row mod 14), recording each cell's map index. On cycling maps a screen row is mapped to
     * a row inside a 20-row block counted from the bottom of the top layer.
     */
    private static void drawTileRect(int left, int top, int right, int bottom) {
        for (int row = top; row <= bottom; row++) {
            int bufRow = row % 14;
            int mapRow;
            if (_cycleRow < 0) {
                mapRow = row;
            } else {
                // vertically repeating maps: move on to the next block of 20 rows
                if (row < _cycleBoundary) {
                    _prevCycleRow = _cycleRow;
                    int nextRow;
                    if (_cycleStartRow >= 0 && _cycleStartRow <= _cycleRow) {
                        _cycleOffset += _cycleRow - _cycleStartRow + 1;
                        nextRow = _cycleStartRow;
                    } else {
                        nextRow = _cycleRow + 1;
                    }
                    _cycleRow = nextRow;
                    _cycleBoundary -= 20;
                }
                // With a 60-row top layer, block 0 maps screen row 5 to map row 5 + (3 - 1 - 0) *
                // 20 = 45, the bottom block, and block 1 maps it to 25.
                int block = row >= _cycleBoundary && row < _cycleBoundary + 20 ? _cycleRow : _prevCycleRow;
                if ((mapRow = row % 20 + (_topMapHeight / 20 - 1 - block) * 20) < 0 && (mapRow %= 20) < 0) {
                    mapRow += 20;
                }
            }
            for (int col = left; col <= right; col++) {
                int bufCol = col % 12;
                try {
                    drawTile(_bgBufferGraphics, bufCol * 16, bufRow * 16, _cycleMapIndex[bufCol][bufRow] = col + mapRow * _wMapSize);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the 176x204 view out of the ring buffer. Because the view can wrap past the buffer's
     * right or bottom edge, it is split into 1, 2 or 4 rectangles. For camera x 100 the view
     * starts at 100 and ends at 84, so 92 px come from x 100 and 84 px from x 0.
     */
    private static void blitBuffer(int camX, int camY) {
        // Negative y is folded into 0..223 so the modulo below stays positive.
        if (camY < 0) {
            camY = camY % 224 + 224;
        }
        int startX = camX % 192;
        int startY = camY % 224;
        int endX = (camX + 176) % 192;
        int endY = (camY + 204) % 224;
        if (endX > startX) {
            if (endY > startY) {
                blitRegion(startX, startY, 176, 204, 0, 0);
            } else {
                blitRegion(startX, startY, 176, 204 - endY, 0, 0);
                blitRegion(startX, 0, 176, endY, 0, 204 - endY);
            }
        } else if (endY > startY) {
            blitRegion(startX, startY, 176 - endX, 204, 0, 0);
            blitRegion(0, startY, endX, 204, 176 - endX, 0);
        } else {
            blitRegion(startX, startY, 176 - endX, 204 - endY, 0, 0);
            blitRegion(startX, 0, 176 - endX, endY, 0, 204 - endY);
            blitRegion(0, startY, endX, 204 - endY, 176 - endX, 0);
            blitRegion(0, 0, endX, endY, 176 - endX, 204 - endY);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer offset so the source corner
     * lands at the destination corner.
     */
    private static void blitRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(dstX, dstY, width, height);
        _g.drawImage(_bgBuffer, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Draws one tile of the chosen layer (1 bottom, 0 top); tile value 255 means empty.
     */
    private static void drawTileLayer(Graphics g, int x, int y, int index, int layer) {
        if (index < 0 || index >= _bottomTiles.length) {
            System.out.println("invalid bottom map index : " + index);
        }
        byte[] tiles = layer == 1 ? _bottomTiles : _topTiles;
        byte[] flips = layer == 1 ? _bottomFlips : _topFlips;
        Sprite tileset = layer == 1 ? _bottomTileset : _topTileset;
        if ((tiles[index] & 0xff) != 255) {
            int transform = 0;
            int tile = tiles[index] & 0xff;
            int flip;
            // two flip bits per tile, four tiles per byte
            if ((flip = (flips[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3) != 0) {
                // Flip bit 0 gives Sprite.TRANS_MIRROR (2) and bit 1 gives TRANS_MIRROR_ROT180
                // (1), a vertical flip, and together they make TRANS_ROT180. Index 6 reads byte 1
                // shifted right by 2; index 4 reads that byte's top two bits.
                if ((flip & 1) != 0) {
                    transform = 2;
                }
                if ((flip & 2) != 0) {
                    transform |= 1;
                }
            }
            g.drawRegion(tileset.images[tileset.paletteIndex][tile], 0, 0, 16, 16, transform, x, y, 20);
        }
    }

    /**
     * Bottom layer first, then top layer over it. Errors are swallowed, so a bad index leaves the
     * buffer cell as it was.
     */
    private static void drawTile(Graphics g, int x, int y, int index) {
        try {
            drawTileLayer(g, x, y, index, 1);
            drawTileLayer(g, x, y, index, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets or clears bit 0x80 on tiles covering the rectangle, widened by one tile on each side;
     * it does nothing when the level has no light map.
     */
    public static void setLightRegion(int[] rect, boolean on) {
        if (_lightMap == null) {
            return;
        }
        for (int col = rect[0] / 16 - 1; col < rect[2] / 16 + 1; col++) {
            for (int row = rect[1] / 16 - 1; row < rect[3] / 16 + 1; row++) {
                int index;
                if ((index = col + row * _wMapSize) <= _lightMap.length && _lightMap[index] != -1) {
                    if (on) {
                        _lightMap[index] = (byte) (_lightMap[index] | 0x80);
                    } else {
                        _lightMap[index] = (byte) (_lightMap[index] & ~0x80);
                    }
                }
            }
        }
    }

    /**
     * Marks the actor as not coming from level data (-98), then reuses the most recently freed
     * slot. It appends when no slot is free and drops the actor when the list is full.
     */
    public static void addActor(Actor actor) {
        actor.saveSlot = -98;
        if (_freeSlotCount > 0) {
            _actors[_freeSlots[--_freeSlotCount]] = actor;
            return;
        }
        if (_actorCount >= _actorCapacity) {
            return;
        }
        _actors[_actorCount++] = actor;
    }

    /**
     * Finds the actor in the list, marks its save slot as removed, releases it, and puts the
     * emptied index on the free list; it does nothing when the actor is null or absent.
     */
    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < _actorCount; i++) {
            if (_actors[i] == actor) {
                if (actor.saveSlot != -98) {
                    _actorFlags[actor.saveSlot] = -99;
                }
                _actors[i].release();
                _actors[i] = null;
                _freeSlots[_freeSlotCount++] = i;
                return;
            }
        }
    }

    /**
     * Looks at the player first, then scans the list; returns null when no actor has that uid.
     */
    public static Actor findActor(int id) {
        if (_player != null && _player.uid == id) {
            return _player;
        }
        for (int i = 0; i < _actorCount; i++) {
            if (_actors[i] != null && _actors[i].uid == id) {
                return _actors[i];
            }
        }
        return null;
    }

    private static void addAnimActor(Actor actor) {
        if (_animActorCount >= _animActorCapacity) {
            return;
        }
        _animActors[_animActorCount++] = actor;
    }

    /**
     * Only drops the references; the actors themselves are removed by their tracks.
     */
    private static void clearAnimActors() {
        for (int i = 0; i < _animActorCount; i++) {
            _animActors[i] = null;
        }
        _animActorCount = 0;
    }

    private static Actor findAnimActor(int id) {
        for (int i = 0; i < _animActorCount; i++) {
            if (_animActors[i] != null && _animActors[i].uid == id) {
                return _animActors[i];
            }
        }
        return null;
    }

    /**
     * Stores 14 bytes per slot starting at slot * 14 (slot 3 starts at 42): anim, frame, x and y
     * as shorts, state and flags as ints, all little-endian.
     */
    public static void saveActorState(Actor actor, int slot) {
        _actorStates[slot * 14] = (byte) actor.animId;
        _actorStates[slot * 14 + 1] = (byte) actor.frameIndex;
        writeShort(_actorStates, slot * 14 + 2, (short) actor.posX);
        writeShort(_actorStates, slot * 14 + 4, (short) actor.posY);
        writeInt(_actorStates, slot * 14 + 6, actor.state);
        writeInt(_actorStates, slot * 14 + 10, actor.flags);
    }

    /**
     * Anim and frame come back as signed bytes, so they round-trip only for 0 to 127.
     */
    private static void loadActorState(Actor actor, int slot) {
        actor.animId = _actorStates[slot * 14];
        actor.frameIndex = _actorStates[slot * 14 + 1];
        actor.posX = readShort(_actorStates, slot * 14 + 2);
        actor.posY = readShort(_actorStates, slot * 14 + 4);
        actor.state = readInt(_actorStates, slot * 14 + 6);
        actor.flags = readInt(_actorStates, slot * 14 + 10);
    }

    /**
     * Creates one actor per record. Kinds 0 and 25 are not listed, and the first of them becomes
     * _player; every other actor takes the next save slot. A fresh start stores each actor's
     * state, and a restore loads it and skips slots marked -99. Skipped records still use up their
     * slot, so slot numbers stay tied to record order.
     */
    private static void createLevelActors(boolean restore) {
        short[] params = new short[20];
        int pos = 0;
        Actor.resetWorld();
        if (!restore) {
            for (int i = 0; i < _actorCapacity; i++) {
                _actorFlags[i] = 0;
            }
        }
        int slot = 0;
        while (pos < _levelActorData.length) {
            byte count = _levelActorData[pos++];
            for (int i = 0; i < count; i++) {
                // Low byte unsigned plus high byte signed, a little-endian signed short; a record
                // may hold at most 20 values.
                params[i] = (short) ((_levelActorData[pos++] & 0xff) + (_levelActorData[pos++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(params)).kind != 0 && actor.kind != 25) {
                actor.saveSlot = slot++;
                if (!restore) {
                    saveActorState(actor, slot - 1);
                } else {
                    if (_actorStates[(slot - 1) * 14] == -99) {
                        continue;
                    }
                    loadActorState(actor, slot - 1);
                }
            }
            // Runs for every record that is not skipped, including the player's.
            actor.applyEvent(params);
            if (actor.kind != 0 && actor.kind != 25) {
                addActor(actor);
                // Relies on the free list being empty so that the new actor sits at index
                // _actorCount - 1.
                _actors[_actorCount - 1].saveSlot = slot - 1;
                continue;
            }
            if (_player == null) {
                _player = actor;
            }
        }
    }

    /**
     * Empties the actor list and free list, forgets the player, region and message, and restores
     * any region walls in the collision map.
     */
    private static void releaseActors() {
        for (int i = 0; i < _actorCount; i++) {
            if (_actors[i] != null) {
                _actors[i].release();
                _actors[i] = null;
            }
        }
        _actorCount = 0;
        _freeSlotCount = 0;
        _player = null;
        _lastActor = null;
        _region = null;
        _message = null;
        clearRegion();
    }

    /**
     * Creates the font sprite while pack /1 is open.
     */
    private static void loadFont() throws Exception {
        DebugTrace.checkMemory();
        PagedResourceReader.open("/1");
        _font = new Sprite();
        _font.releaseBuffers();
        PagedResourceReader.close();
        DebugTrace.checkMemory();
    }

    /**
     * Takes entry 0 of the level pack as actor records and entry 7 as animation scripts.
     */
    private static void loadLevelData(int level) throws Exception {
        PagedResourceReader.open(PagedResourceReader.levelPackPaths[level]);
        byte[] actorData = PagedResourceReader.readBytes(0);
        byte[] animData = PagedResourceReader.readBytes(7);
        PagedResourceReader.close();
        _levelActorData = actorData;
        parseAnimations(animData);
    }

    /**
     * Walks the same records as createLevelActors and marks the sprite each actor kind needs;
     * kinds past the table or mapped to -1 need none.
     */
    private static void markNeededSprites() {
        for (int i = 0; i < 45; i++) {
            _spriteNeeded[i] = 0;
        }
        short[] params = new short[20];
        int pos = 0;
        while (pos < _levelActorData.length) {
            byte count = _levelActorData[pos++];
            for (int i = 0; i < count; i++) {
                params[i] = (short) ((_levelActorData[pos++] & 0xff) + (_levelActorData[pos++] << 8));
            }
            if (params[0] < PagedResourceReader.kindSpriteIds.length && PagedResourceReader.kindSpriteIds[params[0]] != -1) {
                _spriteNeeded[PagedResourceReader.kindSpriteIds[params[0]]] = 1;
            }
        }
    }

    // one loading step per frame; returns true when the level is ready
    private static boolean loadLevelStep(int step) {
        // Step 1 loads strings, 2 the buffer, 3 the map, 4 to 7 the tileset steps, 8 the level
        // data, and 9 opens pack /2 and marks sprites. Steps 10 to 54 load sprite id step-10 if
        // needed, and 55 loads sprites 18 and 7 and closes pack /2. Step 57 collects garbage, 59
        // creates actors, and from 60 on it reports ready. A failing step is logged and loading
        // goes on with the next.
        try {
            if (step == 1) {
                loadStrings(2 + _currentWorld);
                DebugTrace.checkMemory();
                return false;
            }
            if (step == 2) {
                createMapBuffer();
                DebugTrace.checkMemory();
                return false;
            }
            if (step == 3) {
                loadMap(_currentWorld);
                DebugTrace.checkMemory();
                return false;
            }
            if (step < 8) {
                int tilesetStep;
                createTilesetImage(tilesetStep = step - 4);
                new StringBuffer().append("after CreateTilesetImage(").append(tilesetStep).append(")").toString();
                DebugTrace.checkMemory();
                return false;
            }
            if (step == 8) {
                loadLevelData(_currentWorld);
                DebugTrace.checkMemory();
                return false;
            }
            if (step == 9) {
                PagedResourceReader.open("/2");
                markNeededSprites();
                DebugTrace.checkMemory();
                return false;
            }
            // Pack /2 stays open from step 9 to step 55, because loadSprite reads entries from
            // whichever pack is open; sprite 0 also brings sprite 39.
            if (step < 55) {
                int id = step - 10;
                if (_spriteNeeded[id] == 1 && _sprite[id] == null) {
                    _sprite[id] = loadSprite(id);
                    _sprite[id].buildImages(0, 0, -1, -1);
                    _sprite[id].releaseBuffers();
                    if (id == 0) {
                        _sprite[39] = loadSprite(39);
                        _sprite[39].buildImages(0, 0, -1, -1);
                        _sprite[39].releaseBuffers();
                        return false;
                    }
                }
                return false;
            }
            if (step == 55) {
                if (_sprite[18] == null) {
                    _sprite[18] = loadSprite(18);
                }
                _sprite[7] = loadSprite(7);
                _sprite[7].buildImages(0, 0, -1, -1);
                _sprite[7].releaseBuffers();
                PagedResourceReader.close();
                DebugTrace.checkMemory();
                return false;
            }
            if (step == 56) {
                if (_sprite[3] != null) {
                    return false;
                }
                return false;
            }
            if (step == 57) {
                System.gc();
                return false;
            }
            if (step == 58) {
                return false;
            }
            if (step == 59) {
                createLevelActors(false);
                DebugTrace.checkMemory();
                return false;
            }
            if (step <= 59) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ERROR while creating level : " + ex + " during step : " + step);
            return false;
        }
    }

    /**
     * Frees everything tied to the level: actors, animations, map, tilesets, HUD actors, level
     * string tables and every sprite except 18, 32 and 35.
     */
    private static void releaseLevel() {
        releaseActors();
        _levelActorData = null;
        _checkpointActor = null;
        Actor.resetWorld();
        releaseAnimations();
        collectGarbage();
        releaseMap();
        _bottomTileset = null;
        _topTileset = null;
        if (_arrowOverlayImages != null) {
            _arrowOverlayImages.sprite = null;
            _arrowOverlayImages = null;
        }
        if (_hudFace != null) {
            _hudFace.sprite = null;
            _hudFace = null;
        }
        for (int i = 0; i < 45; i++) {
            if (_sprite[i] != null && i != 18 && i != -1 && i != 32 && i != 35 && (_currentWorld != 12 || i != -1)) {
                _sprite[i] = null;
            }
        }
        for (int i = 0; i < _actorCapacity; i++) {
            if (_paintList[i] != null) {
                _paintList[i].sprite = null;
                _paintList[i] = null;
            }
        }
        for (int i = 2; i < 15; i++) {
            unloadStrings(i);
        }
        if (_cameraTarget != null) {
            _cameraTarget.sprite = null;
        }
        _cameraTarget = null;
        _overlayActor = null;
        System.gc();
    }

    /**
     * Starts play in the loaded level. restore is true for a retry from the result screen: the map
     * is kept, actors come back from their saved states, and a stored checkpoint sets the player
     * and counters. Otherwise actors start fresh, and the map is reloaded, which also drops any
     * collision changes made by markRegion. Both paths reset the camera, HUD and animations and
     * start level music.
     */
    private static void enterLevel(boolean restore) {
        stopSound();
        releaseActors();
        createLevelActors(restore);
        if (!restore) {
            releaseMap();
            System.gc();
            try {
                loadMap(_currentWorld);
            } catch (Exception ex) {
            }
        }
        if (restore) {
            // Counts the retry.
            countStat(1);
            // a checkpoint was saved: restore the player from it
            if (readShort(_saveData, 15) != 0) {
                _player.posX = readShort(_saveData, 16);
                _player.posY = readShort(_saveData, 18);
                _player.facingLeft = readShort(_saveData, 20) == 1;
                Actor.collected = readShort(_saveData, 22);
                Actor.inputLocked = readShort(_saveData, 24);
                _playerInfo[0] = readShort(_saveData, 32);
                _playerInfo[3] = readShort(_saveData, 34);
                // Play time is saved in seconds and kept in milliseconds.
                _playerInfo[2] = readShort(_saveData, 36) * 1000;
                _playerInfo[4] = readShort(_saveData, 38);
                _health = (byte) readShort(_saveData, 26);
                _maxHealth = (byte) readShort(_saveData, 28);
                // The checkpoint actor's anim 20 selects 350; any other anim selects 280.
                if (_checkpointActor != null) {
                    if (_checkpointActor.animId == 20) {
                        _checkpointValue = 350;
                    } else {
                        _checkpointValue = 280;
                    }
                }
            } else {
                resetStats();
                unlockWeapons(_currentWorld);
                _health = _baseHealth;
                _maxHealth = _baseMaxHealth;
                _checkpointActor = null;
            }
        } else {
            resetStats();
            unlockWeapons(_currentWorld);
            // Clears the checkpoint marker so a later retry does not restore an old checkpoint.
            writeShort(_saveData, 15, (short) 0);
            _health = _baseHealth;
            _maxHealth = _baseMaxHealth;
            _checkpointActor = null;
        }
        Actor.heroHealth[1] = _health;
        resetAnimations();
        initHeroCamera();
        createHud();
        _player.initAfterSpawn();
        changeState(8);
        playLevelMusic();
    }

    /**
     * Reads the layer bytes from entry index and its width and height from entry index+1, updating
     * _wMapSize and _hMapSize as a side effect.
     */
    private static byte[] readMapLayer(int index) throws Exception {
        byte[] data = PagedResourceReader.readBytes(index);
        PagedResourceReader.locate(index + 1);
        _wMapSize = PagedResourceReader.readShort();
        _hMapSize = PagedResourceReader.readShort();
        return data;
    }

    private static byte[] readLayer(int index) throws Exception {
        return PagedResourceReader.readBytes(index);
    }

    /**
     * Reads the top layer from the top-layer pack and the collision and bottom layers from the level
     * pack. The size of the last layer read sets _wMapSize and the pixel size.
     */
    private static void loadMap(int level) throws Exception {
        PagedResourceReader.open(PagedResourceReader.topLayerPackPaths[level]);
        _topTiles = readMapLayer(8);
        _topFlips = readLayer(10);
        _topMapWidth = _wMapSize;
        _topMapHeight = _hMapSize;
        PagedResourceReader.close();
        PagedResourceReader.open(PagedResourceReader.levelPackPaths[level]);
        _collision = readMapLayer(1);
        _bottomTiles = readMapLayer(4);
        _bottomFlips = readLayer(6);
        _mapPixelWidth = _wMapSize * 16;
        _mapPixelHeight = _hMapSize * 16;
        PagedResourceReader.close();
        // Collision value -1 becomes 0.
        for (int i = 0; i < _collision.length; i++) {
            if (_collision[i] == -1) {
                _collision[i] = 0;
            }
        }
        // Empties both undo logs, since their indices refer to the previous array.
        _regionUndoCount = -1;
        _lockUndoCount = -1;
    }

    private static void releaseMap() {
        _bottomTiles = null;
        _bottomFlips = null;
        _collision = null;
        _topTiles = null;
        _topFlips = null;
    }

    /**
     * Returns the collision code at a tile. Tiles left, right or below the map read 20. Tiles
     * above the top read 20, except on world type 3, where they read 0 so the way up is open.
     */
    public static int getTile(int x, int y) {
        if (x >= 0 && x < _wMapSize && y < _hMapSize) {
            if (PagedResourceReader.worldTypes[_currentWorld] == 3) {
                if (y < 0) {
                    return 0;
                }
            } else if (y < 0) {
                return 20;
            }
            // On world type 3 screen rows do not match map rows, so the code goes through the
            // buffer cell's recorded map index.
            if (PagedResourceReader.worldTypes[_currentWorld] == 3) {
                return _collision[_cycleMapIndex[x % 12][y % 14]];
            }
            return _collision[x + y * _wMapSize];
        }
        return 20;
    }

    private static void loadSinTable() throws Exception {
        DebugTrace.checkMemory();
        PagedResourceReader.open("/13");
        PagedResourceReader.locate(0);
        _sinTable = new int[256];
        for (int i = 0; i < 256; i++) {
            _sinTable[i] = PagedResourceReader.readInt();
        }
        PagedResourceReader.close();
        DebugTrace.checkMemory();
    }

    // the table has 256 entries for a full circle of 360 degrees
    private static int sin(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        // 90 degrees gives index 90 * 256 / 360 = 64; -30 becomes 330 and gives index 234.
        return _sinTable[angle % 360 * 256 / 360];
    }

    private static int cos(int angle) {
        // cos(0) reads sin(90), index 64.
        return sin(90 - angle);
    }

    /**
     * Reads entry id from the currently open pack, so the matching pack must be open.
     */
    private static Sprite loadSprite(int id) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(PagedResourceReader.readBytes(id), 0);
        new StringBuffer().append("after LoadSprite(").append(id).append(")").toString();
        DebugTrace.checkMemory();
        return sprite;
    }

    /**
     * Returns null for ids outside 0..44, and the slot content (possibly null) otherwise.
     */
    public static Sprite getSprite(int id) {
        if (id < 45 && id >= 0) {
            return _sprite[id];
        }
        System.out.println("ERROR : sprite index [" + id + "] is out of range");
        return null;
    }

    /**
     * Loads string table number table from pack /11.
     */
    private static void loadStrings(int table) throws Exception {
        PagedResourceReader.open("/11");
        byte[] data = PagedResourceReader.readBytes(table);
        PagedResourceReader.close();
        parseStrings(table, data);
        DebugTrace.checkMemory();
    }

    private static void unloadStrings(int table) {
        clearStrings(table);
    }

    private static void parseStrings(int table, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream input;
            (input = new DataInputStream(stream)).skip(6L);
            short count = input.readShort();
            _strings[table] = new String[count];
            for (int i = 0; i < count; i++) {
                _strings[table][i] = input.readUTF();
            }
            input.close();
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void clearStrings(int table) {
        _strings[table] = null;
    }

    /**
     * Never returns null: a missing table, a bad index or a null entry logs an error and yields an
     * empty string.
     */
    public static String getString(int table, int index) {
        if (_strings[table] == null) {
            System.out.println("ERROR : s_gameString[" + table + "] is null");
            return "";
        }
        if (index >= 0 && index < _strings[table].length) {
            if (_strings[table][index] == null) {
                System.out.println("ERROR : string [" + index + "] is null in s_gameString [" + table + "]");
                return "";
            }
            return _strings[table][index];
        }
        System.out.println("ERROR : wrong string offset : (" + index + ") for s_gameString [" + table + "]");
        return "";
    }

    /**
     * Stores one byte and returns the next offset, like the other writers.
     */
    public static int writeByte(byte[] data, int offset, int value) {
        data[offset++] = (byte) value;
        return offset;
    }

    /**
     * Little-endian: 0x1234 becomes bytes 0x34, 0x12.
     */
    public static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        data[offset++] = (byte) (value >>> 16 & 0xff);
        data[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Reassembles little-endian and sign-extends through the short cast, so bytes 0xFF 0xFF read
     * as -1.
     */
    private static short readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit read, the inverse of writeInt.
     */
    private static int readInt(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }

    private static String getMenuString(int page, int index) {
        return getString(0, MENU_STRINGS[page][index]);
    }

    /**
     * Draws a menu page's rows 18 px apart from y.
     */
    private static void drawMenuList(int page, int x, int y) {
        // Page 2 lists open worlds in the current group as the page-2 label plus a 1-based world
        // number, with a highlighted band, row marker and cursor actor on the selected row.
        if (page == 2) {
            int count = _worldCount - 1 < PagedResourceReader.levelGroupStarts[_levelGroup + 1] ? _worldCount : PagedResourceReader.levelGroupStarts[_levelGroup + 1];
            for (int i = 0; i < count - PagedResourceReader.levelGroupStarts[_levelGroup]; i++) {
                if (_selectedOption == i) {
                    _menuActors[0].posX = 88;
                    _menuActors[0].posY = y + 18 * i;
                    _menuActors[0].setAnim(29 + i % 3);
                    _menuActors[1].sprite.drawFrameAligned(_g, 43, 0, 88, y + 18 * i, 0, 0, 0);
                    _menuActors[1].sprite.drawFrameAligned(_g, 43, 0, 88, y + 18 * i, 1, 0, 0);
                    _g.setColor(9766421);
                    _g.fillRect(-32, y + 18 * i - 9, 240, 18);
                    _menuActors[0].draw(0, 0);
                }
                String label = getMenuString(2, 0) + " " + (i + PagedResourceReader.levelGroupStarts[_levelGroup] + 1);
                _font.paletteIndex = 0;
                _font.drawTextBlock(_g, label, 88, y + 18 * i, 3);
            }
        } else {
            int row = 0;
            for (int i = 0; i < MENU_STRINGS[page].length; i++) {
                int itemX = x;
                if (_selectedOption == i) {
                    _g.setClip(0, y + 18 * i - 9, 176, 18);
                    _g.setColor(9766421);
                    _g.fillRect(0, y + 18 * i - 9, 176, 18);
                }
                String label = getMenuString(page, i);
                if (page != 0 && page != 3) {
                    _font.paletteIndex = 0;
                } else {
                    _font.paletteIndex = _selectedOption == i ? 2 : 0;
                }
                // The sound entry (string 23) appends the on or off text (string 21 or 22).
                if (MENU_STRINGS[page][i] == 23) {
                    _font.drawTextBlock(_g, label + "" + getString(0, _soundEnabled ? 21 : 22), itemX - 6, 18 * row + y, 3);
                } else {
                    _font.drawTextBlock(_g, label, itemX, 18 * row + y, 3);
                }
                row++;
            }
        }
        // Pages drawn over a panel show soft-key labels; the level list and difficulty page use
        // string 16 on the right.
        if (page != 3 && page != 0) {
            String left = page != 1 && page != 2 && page != 4 ? "" : getString(0, 17);
            drawBottomInfo(left, getString(0, page != 2 && page != 4 ? 14 : 16));
        }
    }

    /**
     * Moves the cursor with wrap-around: 16388 (UP or '2') adds count - 1, which is -1 modulo
     * count, and 33024 (DOWN or '8') adds 1. From row 0 of 6, up gives row 5; a count of 0 or less
     * does nothing.
     */
    private static void updateMenuCursor(int count) {
        if (count <= 0) {
            return;
        }
        int step;
        if (hasKeyPressed(16388)) {
            step = count - 1;
        } else {
            if (!hasKeyPressed(33024)) {
                return;
            }
            step = 1;
        }
        _selectedOption = _selectedOption + step;
        _selectedOption %= count;
    }

    // splits the animation data into one byte script per track; the key data offset is appended to each script
    private static void parseAnimations(byte[] data) {
        // Data layout: a count byte, then per animation an id short, a track-count byte and 2
        // unused bytes. Each track holds a type byte, one more byte, 2 extra bytes for types 2 and
        // 3 (actor id or type), a key-count short, and keys of a frame short, a command-count byte
        // and commands.
        int pos = 0;
        pos++;
        short count;
        _animScripts = new byte[count = (short) data[0]][][];
        _animIds = new short[count];
        _animOffsets = new int[count][];
        for (int anim = 0; anim < count; anim++) {
            _animIds[anim] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte trackCount = data[pos++];
            pos += 2;
            _animScripts[anim] = new byte[trackCount][];
            _animOffsets[anim] = new int[trackCount];
            for (int track = 0; track < trackCount; track++) {
                int start = pos;
                byte trackType = data[pos++];
                pos++;
                switch (trackType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short keyCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int keysStart = pos;
                for (int key = 0; key < keyCount; key++) {
                    pos += 2;
                    byte cmdCount = data[pos++];
                    for (int c = 0; c < cmdCount; c++) {
                        byte cmd;
                        int base;
                        int size;
                        // Commands of 100 or more take their payload size from ANIM_CMD_SIZES.
                        if ((cmd = data[pos++]) >= 100) {
                            base = pos;
                            size = getCommandSize(cmd);
                        } else {
                            // Payloads: moves 4 bytes, anim changes 1, flag changes 4, events 34
                            // to 36 take 2 + 2 * argCount and 37 to 39 take 2 * argCount, where
                            // argCount = (cmd - 34) % 3 + 1. For example, 35 has 6 bytes and 38
                            // has 4; other codes have none.
                            switch (cmd) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    continue;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    continue;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    continue;
                                case 34:
                                case 35:
                                case 36:
                                    base = pos;
                                    size = ((cmd - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    base = pos;
                                    size = (cmd - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    continue;
                            }
                        }
                        pos = base + size;
                    }
                }
                // Copies the track and appends the key-section offset as two little-endian bytes,
                // which resetAnimations reads back to rewind the track.
                int length = pos - start;
                _animScripts[anim][track] = new byte[length + 2];
                _animOffsets[anim][track] = keysStart - start;
                System.arraycopy(data, start, _animScripts[anim][track], 0, length);
                _animScripts[anim][track][length] = (byte) (_animOffsets[anim][track] & 0xff);
                _animScripts[anim][track][length + 1] = (byte) (_animOffsets[anim][track] >> 8 & 0xff);
            }
        }
        // Every animation starts idle.
        _animFrames = new short[count];
        resetAnimations();
    }

    /**
     * Marks all animations idle and rewinds every track to the start of its keys, using the offset
     * stored in the script's last two bytes.
     */
    private static void resetAnimations() {
        _animPaused = false;
        for (int i = 0; i < _animFrames.length; i++) {
            _animFrames[i] = -1;
        }
        for (int i = 0; i < _animIds.length; i++) {
            byte[][] tracks = _animScripts[i];
            for (int j = 0; j < tracks.length; j++) {
                byte[] track = tracks[j];
                _animOffsets[i][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] & 0xff) << 8);
            }
        }
    }

    private static void releaseAnimations() {
        _animScripts = null;
        _animIds = null;
        _animFrames = null;
        _animOffsets = null;
    }

    /**
     * Starts animation index anim at frame 0, hands the camera to it, closes 35 px bars, and drops
     * input so the starting key is not reused.
     */
    public static void startAnimation(int anim) {
        _bCameraStuck = true;
        _animFrames[anim] = 0;
        _fadeTarget = 35;
        clearKeyPressed();
    }

    /**
     * Marks the animation finished (-2), releases the camera, opens the bars and forgets the
     * temporary actors. A player in anim 15 is given speed 1536 in its facing direction.
     */
    private static void stopAnimation(int anim) {
        _bCameraStuck = false;
        _animFrames[anim] = -2;
        _fadeTarget = 0;
        clearAnimActors();
        if (_player.animId == 15) {
            _player.speedX = _player.facingLeft ? -1536 : 1536;
        }
    }

    /**
     * Mode 5 also opens the dialog described by type, table and line range.
     */
    private static void setCutsceneMode(int mode, int type, int table, int first, int last) {
        _cutsceneMode = mode;
        if (mode == 5) {
            showDialog(type, table, first, last);
        }
    }

    /**
     * Ends the cutscene and lets a paused animation continue.
     */
    private static void endCutscene() {
        _cutsceneMode = -1;
        _animPaused = false;
    }

    /**
     * Linear search from animation id to index; -1 when absent.
     */
    public static int findAnimation(int id) {
        for (int i = 0; i < _animIds.length; i++) {
            if (_animIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reports whether any animation is running; a paused animation counts as none.
     */
    private static boolean hasActiveAnim() {
        if (_animPaused) {
            return false;
        }
        if (_animFrames != null) {
            for (int i = 0; i < _animFrames.length; i++) {
                if (_animFrames[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Advances every running animation by one frame. For each track with data left, it resolves
     * the actor, then runs the current key's commands. Moves aim at the key position before or on
     * its frame, while anim, flag and event commands act once the frame reaches the key. Tracks
     * leave a key only when its frame has been reached. The animation stops when every track is
     * exhausted.
     */
    private static void updateAnimations() {
        if (_animPaused) {
            return;
        }
        Actor skipTarget = null;
        // The back key asks gameUpdate to fast-forward the rest.
        if (hasKeyPressed(262144)) {
            _skipAnim = true;
        }
        for (int anim = 0; anim < _animIds.length; anim++) {
            if (_animFrames[anim] >= 0) {
                boolean finished = true;
                byte[][] tracks = _animScripts[anim];
                // The pre-increment value is this frame's number; the counter is ready for the
                // next frame.
                short frame = _animFrames[anim]++;
                for (int t = 0; t < tracks.length; t++) {
                    Actor actor = null;
                    byte[] track = tracks[t];
                    // The last two bytes hold the stored offset, so a position below length - 2
                    // means data is left.
                    if (_animOffsets[anim][t] < track.length - 2) {
                        byte trackType;
                        switch (trackType = track[0]) {
                            case 2:
                                actor = findActor((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                                break;
                            case 3: {
                                // temporary actor owned by this track
                                short actorType;
                                int id;
                                // Type 3 tracks own an actor whose uid packs actor type << 16,
                                // animation << 8 and track. The same track finds it again on later
                                // frames, and it is spawned only the first time.
                                if ((actor = findAnimActor(id = ((actorType = (short) ((track[2] & 0xff) + ((track[3] & 0xff) << 8))) << 16)
                                        + (anim << 8) + t)) == null) {
                                    _player.spawn(0, actorType, 0, 200);
                                    actor = Actor.spawned;
                                    Actor.spawned = null;
                                    actor.uid = id;
                                    actor.facingLeft = false;
                                    addAnimActor(actor);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        int pos = _animOffsets[anim][t];
                        int destX = 0;
                        int destY = 0;
                        short destFrame = -1;
                        short keyFrame = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte cmdCount = track[pos++];
                        for (int c = 0; c < cmdCount; c++) {
                            byte cmd;
                            if ((cmd = track[pos++]) >= 100) {
                                pos += runAnimCommand(cmd, track, pos, frame, keyFrame);
                            } else {
                                switch (cmd) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        short px = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short py = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        // Before or on the key frame the position becomes the
                                        // destination. Command 12 centres the view on the point by
                                        // subtracting half the screen, and 11 and 12 keep the view
                                        // inside the map.
                                        if (frame <= keyFrame) {
                                            destX = px;
                                            destY = py;
                                            if (cmd == 12) {
                                                destX -= 88;
                                                destY -= 102;
                                            }
                                            if (cmd == 11 || cmd == 12) {
                                                if (destX < 0) {
                                                    destX = 0;
                                                } else if (destX > _mapPixelWidth - 176) {
                                                    destX = _mapPixelWidth - 176;
                                                }
                                                if (destY < 0) {
                                                    destY = 0;
                                                } else if (destY > _mapPixelHeight - 204) {
                                                    destY = _mapPixelHeight - 204;
                                                }
                                            }
                                            destFrame = keyFrame;
                                        }
                                        // A type 3 actor with a key at frame 0 is placed there at
                                        // once instead of gliding.
                                        if (trackType == 3 && frame == 0 && keyFrame == 0) {
                                            actor.posX = px;
                                            actor.posY = py;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        if (keyFrame <= frame) {
                                            int animId;
                                            // The anim id is an unsigned byte, so stored -1 means
                                            // 255.
                                            if ((animId = track[pos]) < 0) {
                                                animId += 256;
                                            }
                                            actor.setAnim(animId);
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        // Flag commands use only the upper 16 bits of the 32-bit
                                        // value; setting bit 1 also turns the actor to face left.
                                        if (keyFrame <= frame) {
                                            int value = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
                                                    + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
                                            actor.flags |= value >> 16;
                                            actor.facingLeft = (actor.flags & 1) != 0;
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            int value = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
                                                    + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
                                            actor.flags &= ~(value >> 16);
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36: {
                                        int id = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        // Events 34 to 36 carry an actor id; if that actor exists
                                        // the event is skipped, otherwise it fires.
                                        skipTarget = findActor(id);
                                        break;
                                    }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // Event argument count: 34 and 37 take 1, 35 and 38 take 2, 36 and
                                // 39 take 3.
                                int argCount = (cmd - 34) % 3 + 1;
                                int eventId = -1;
                                if (argCount >= 1) {
                                    eventId = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    pos += 2;
                                }
                                if (skipTarget != null) {
                                    skipTarget = null;
                                } else if (keyFrame == frame) {
                                    handleAnimEvent(eventId, argCount);
                                }
                            }
                        }
                        // Once the key frame is reached the position moves past this key, so the
                        // next frame starts on the following key.
                        if (keyFrame == frame || keyFrame < frame) {
                            _animOffsets[anim][t] = pos;
                        }
                        // A finished type 3 track removes its temporary actor.
                        if (_animOffsets[anim][t] < track.length - 2) {
                            finished = false;
                        } else if (trackType == 3) {
                            removeActor(actor);
                        }
                        // move the camera or the actor a step towards the key position
                        if (destFrame >= 0) {
                            if (trackType == 1) {
                                // Moves 1/(frames left + 1) of the remaining distance, so going
                                // from 0 to 40 with the key 3 frames away steps to 10, 20, 30 and
                                // 40.
                                _hCameraX += (destX - _hCameraX) / (destFrame - frame + 1);
                                _hCameraY += (destY - _hCameraY) / (destFrame - frame + 1);
                            } else {
                                actor.posX += (destX - actor.posX) / (destFrame - frame + 1);
                                actor.posY += (destY - actor.posY) / (destFrame - frame + 1);
                                actor.isOnScreen();
                            }
                        }
                    }
                }
                // Stopping also resets the camera and fade, as stopAnimation does.
                if (finished) {
                    stopAnimation(anim);
                }
            }
        }
    }

    /**
     * Only events with two arguments act: 0 closes the bars fully, 1 sets animation bars, 2 opens
     * them, and 3 ends the level.
     */
    private static void handleAnimEvent(int eventId, int argCount) {
        if (argCount == 1) {
            return;
        }
        if (argCount == 2) {
            switch (eventId) {
                case 0:
                    _fadeTarget = 102;
                    return;
                case 1:
                    _fadeTarget = 35;
                    return;
                case 2:
                    _fadeTarget = 0;
                    return;
                case 3:
                    // Shows the world's closing dialog (entries world*4+2 and +3) or goes straight
                    // to the level-complete screen.
                    changeState(showDialog(3, 1, PagedResourceReader.worldDialogLines[_currentWorld * 4 + 2], PagedResourceReader.worldDialogLines[_currentWorld * 4 + 3]) ? 21 : 15);
                    break;
                default:
                    break;
            }
        }
    }

    private static int getCommandSize(int cmd) {
        return ANIM_CMD_SIZES[cmd - 100];
    }

    /**
     * Always returns the payload size so the caller can skip it, but acts only on the exact key
     * frame: 100 moves an actor to x, y, 104 shakes, and 105 opens a dialog cutscene from four
     * unsigned bytes.
     */
    private static int runAnimCommand(int cmd, byte[] data, int pos, int frame, int keyFrame) {
        int size = getCommandSize(cmd);
        if (frame != keyFrame) {
            return size;
        }
        switch (cmd) {
            case 100: {
                short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                findActor(id).moveTo(x, y);
                break;
            }
            case 101:
                break;
            case 104:
                // The shake length is a signed short, so its sign chooses the shake mode.
                setShake((short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
                break;
            case 105: {
                int type = data[pos] & 0xff;
                pos++;
                int table = data[pos] & 0xff;
                pos++;
                int first = data[pos] & 0xff;
                pos++;
                setCutsceneMode(5, type, table, first, data[pos] & 0xff);
                break;
            }
            default:
                break;
        }
        return size;
    }

    /**
     * Loads or stores the 512-byte buffer as record 1 of the store, creating the store on demand.
     * A load with no record leaves _saveData as it is, and the first save adds the record. Errors
     * are only logged.
     */
    public static void saveRecord(boolean save) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/TombHero.sav", true)).getNumRecords() <= 0) {
                if (!save) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(_saveData, 0, 512);
            } else if (save) {
                store.setRecord(1, _saveData, 0, 512);
            } else {
                store.getRecord(1, _saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("ERROR during RecordStore " + (save ? "save" : "load"));
        }
    }

    /**
     * Turns a key code into one input bit. Game actions UP, LEFT, RIGHT and DOWN map to 16384,
     * 4096, 8192 and 32768. Otherwise the digits '0' to '9' map to 1 through 512, '#' to 1024, '*'
     * to 2048, and device codes 5, 8 or 20 to 65536, 6 or 21 to 262144, and 7 or 22 to 131072.
     */
    private int keyBit(int keyCode) {
        int code = keyCode;
        // getGameAction still receives the original code; only the fallback switch uses the
        // absolute value, so -6 maps like 6.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (getGameAction(code)) {
            case 1:
                return 16384;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 32768;
            default:
                switch (keyCode) {
                    case 5:
                    case 8:
                    case 20:
                        return 65536;
                    case 6:
                    case 21:
                        return 262144;
                    case 7:
                    case 22:
                        return 131072;
                    case 35:
                        return 1024;
                    case 42:
                        return 2048;
                    case 48:
                        return 1;
                    case 49:
                        return 2;
                    case 50:
                        return 4;
                    case 51:
                        return 8;
                    case 52:
                        return 16;
                    case 53:
                        return 32;
                    case 54:
                        return 64;
                    case 55:
                        return 128;
                    case 56:
                        return 256;
                    case 57:
                        return 512;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Called at the end of every paint. It publishes the presses received since the last frame,
     * counts idle frames since the last press, and counts frames the held set stayed the same; the
     * count restarts when the held set changes.
     */
    private static void updateKeys() {
        if (_keyPressed != 0) {
            _idleFrames = 0;
        }
        _idleFrames++;
        if (_keyHeldFrame != _keyHeld) {
            _keyHoldTime = -1;
        }
        if (_keyHeldFrame != 0) {
            _keyHoldTime++;
        }
        _keyHeldFrame = _keyHeld;
        _keyPressed = _keyPressedPending;
        _keyPressedPending = 0;
        _keyReleased = 0;
    }

    /**
     * Runs on the event thread between frames; bits accumulate in the pending set until updateKeys
     * publishes them.
     */
    public final void keyPressed(int keyCode) {
        _keyPressedPending |= keyBit(keyCode);
        // During a cutscene in gameplay, every press except the skip key (bit 262144) alone is dropped.
        if (hasActiveAnim() && _keyPressedPending != 262144 && _state == 8) {
            clearKeyPressed();
            return;
        }
        // Press bits also count as held at once, so hasKeyHeld sees them before updateKeys runs.
        _keyHeldFrame |= _keyPressedPending;
        _keyHeld |= _keyPressedPending;
    }

    /**
     * Removes the released bits from the held set.
     */
    public final void keyReleased(int keyCode) {
        _keyReleased |= keyBit(keyCode);
        _keyHeld &= ~_keyReleased;
    }

    /**
     * Strict inside test for x, y, width, height; points on the edge miss.
     */
    private static boolean pointInRect(int[] rect) {
        if (_pointerX > rect[0] && _pointerX < rect[0] + rect[2] && _pointerY > rect[1] && _pointerY < rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    public final void pointerPressed(int x, int y) {
        _pointerX = x;
        _pointerY = y;
        int keys;
        // touching the soft key labels acts like the soft keys
        if (pointInRect(new int[]{0, 204 - PagedResourceReader.lineHeight, PagedResourceReader.cjkCharWidth * 3, PagedResourceReader.lineHeight})) {
            keys = 262144;
        } else {
            if (!pointInRect(new int[]{176 - PagedResourceReader.cjkCharWidth * 3, 204 - PagedResourceReader.lineHeight, PagedResourceReader.cjkCharWidth * 3, PagedResourceReader.lineHeight})) {
                return;
            }
            keys = 131072;
        }
        // Touches then behave like the matching key press, including the held bits.
        _keyPressedPending = _keyPressedPending | keys;
        _keyHeldFrame |= _keyPressedPending;
        _keyHeld |= _keyPressedPending;
    }

    public final void pointerReleased(int x, int y) {
        _pointerX = 0;
        _pointerY = 0;
    }

    public static boolean hasKeyHeld(int mask) {
        if ((_keyHeldFrame & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any bit of mask was pressed in the input published for this frame.
     */
    public static boolean hasKeyPressed(int mask) {
        if ((_keyPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (_keyPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops pressed, pending and held input and the pointer, so a key held across a state change
     * must be pressed again.
     */
    private static void clearKeyPressed() {
        _keyHeld = 0;
        _keyHeldFrame = 0;
        _keyPressed = 0;
        _keyPressedPending = 0;
        _keyReleased = 0;
        _pointerX = 0;
        _pointerY = 0;
    }

    public static boolean isBossLevel() {
        if (PagedResourceReader.worldTypes[_currentWorld] == 4) {
            return true;
        }
        return false;
    }

    public static boolean isFinalLevel() {
        if (PagedResourceReader.worldTypes[_currentWorld] == 5) {
            return true;
        }
        return false;
    }

    /**
     * Level chooser: arrows show when there are levels on either side, and the area name of the
     * selected world is drawn.
     */
    private static void levelSelect() {
        PagedResourceReader.clearScreen(_g);
        _font.drawText(_g, "\u5173\u5361\u9009\u62e9", 88, 40, 17, 0);
        _g.setClip(0, 0, 176, 204);
        if (_selectedOption != 0) {
            _sprite[18].drawFrameAligned(_g, 40, _subState % 2, 37, 107, 0, 0, 0);
        }
        if (_selectedOption < _worldCount - 1) {
            _sprite[18].drawFrameAligned(_g, 40, _subState % 2, 139, 107, 1, 0, 0);
        }
        _sprite[35].drawAllParts(_g, 8, 88, 102, 0, 0, 0);
        _font.drawText(_g, PagedResourceReader.areaNames[_selectedOption], 88, 96, 17, 0);
        drawBottomInfo(getString(0, 17), getString(0, 16));
        if (hasKeyPressed(196640)) {
            if (_selectedOption < _worldCount) {
                _currentWorld = _selectedOption;
                _selectedOption = 0;
                _menuBackgroundImage = null;
                System.gc();
                DebugTrace.checkMemory();
                writeShort(_saveData, 15, (short) 0);
                // popMenu puts back the main menu state first, so changeState records that as
                // prevState.
                popMenu();
                // World 0 shows the intro text before loading; other worlds load directly.
                if (_currentWorld == 0) {
                    changeState(20);
                    _scrollY = 204;
                    return;
                }
                changeState(9);
                return;
            }
        } else {
            if (hasKeyPressed(262144)) {
                popMenu();
                changeState(2);
                return;
            }
            int next;
            // 4112 is LEFT or '4' and 8256 is RIGHT or '6'; the choice stays between 0 and
            // _worldCount - 1.
            if (hasKeyPressed(4112) && _selectedOption > 0) {
                next = _selectedOption - 1;
            } else {
                if (!hasKeyPressed(8256) || _selectedOption >= _worldCount - 1) {
                    return;
                }
                next = _selectedOption + 1;
            }
            _selectedOption = next;
        }
    }

    /**
     * Scrolling text screen: state 6 shows the about text with centred lines, state 20 the intro
     * text. The text rises 2 px per frame, or 4 more while 65568 or 33024 is held, and starts
     * again from the bottom when drawing returns a negative value.
     */
    private static void textScreen() {
        _g.setClip(0, 0, 176, 204);
        PagedResourceReader.clearScreen(_g);
        String text = getString(0, 87);
        if (_state == 6) {
            text = getString(0, 27);
        } else if (_state == 24) {
            text = getString(0, 67);
        }
        if (_state == 24) {
            _font.drawWrappedLinesDefault(_g, text, 88, 102, 3);
        } else {
            int nextY;
            if (_state == 6) {
                if (_font.drawCenteredLines(_g, text, _scrollY, 0) < 0) {
                    nextY = 204;
                } else {
                    nextY = _scrollY - 2;
                }
            } else if (_font.drawWrappedLines(_g, text, 88, _scrollY, 17) < 0) {
                nextY = 204;
            } else {
                nextY = _scrollY - 2;
            }
            _scrollY = nextY;
        }
        drawBottomInfo(_state == 24 ? "" : getString(0, 17), _state == 6 ? "" : getString(0, 16));
        int next;
        // In the intro text, key 131072 starts level loading and back returns to the menu.
        if (hasKeyPressed(131072) && _state == 20) {
            next = 9;
        } else if (hasKeyPressed(196640) && _state == 24) {
            next = 25;
        } else {
            if (hasKeyHeld(65568) || hasKeyHeld(33024)) {
                _scrollY -= 4;
                return;
            }
            if (!hasKeyPressed(262144) || _state == 24) {
                return;
            }
            next = 2;
        }
        changeState(next);
    }

    /**
     * Reads sound entries 0 to 6 from pack /14 into byte streams that can be rewound and replayed.
     */
    private static void loadSounds() {
        try {
            PagedResourceReader.open("/14");
            for (int i = 0; i < 8; i++) {
                if (i != 7) {
                    _soundStreams[i] = new ByteArrayInputStream(PagedResourceReader.readBytes(i));
                    new StringBuffer().append("load sound : sound ").append(i).toString();
                    DebugTrace.checkMemory();
                }
            }
            PagedResourceReader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void createPlayer(int id) {
        try {
            InputStream stream;
            (stream = _soundStreams[id]).reset();
            _musicPlayer = Manager.createPlayer(stream, "audio/midi");
            _musicPlayer.realize();
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when id is -1 or sound is off. A track already playing is left alone, so
     * callers stop sound before switching. Otherwise the old player is closed, a new one starts
     * with the loop count, and the pending resume is cleared.
     */
    private static void playMusicLoop(int id, int loops) {
        if (id != -1 && _soundEnabled) {
            if (_musicPlayer != null && _musicPlayer.getState() == Player.STARTED) {
                return;
            }
            if (_musicPlayer != null) {
                stopSound();
                _musicPlayer.close();
                _musicPlayer = null;
                _currentMusic = -1;
                System.gc();
            }
            _currentMusic = id;
            createPlayer(id);
            try {
                // -1 loops the track until it is stopped.
                _musicPlayer.setLoopCount(loops);
                _musicPlayer.start();
                _pendingMusic = -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void playMusic(int id) {
        playMusicLoop(id, -1);
    }

    /**
     * Stops a started player and frees its resources, but keeps the player object so it can be
     * closed or replaced later.
     */
    private static void stopSound() {
        try {
            if (_musicPlayer == null) {
                return;
            }
            if (_musicPlayer.getState() == Player.STARTED) {
                _musicPlayer.stop();
            }
            if (_musicPlayer.getState() == Player.PREFETCHED) {
                _musicPlayer.deallocate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A one-shot effect tone beside the music; no effect files ship, so it is a generated tone.
     */
    public static void playSound(int id) {
        if (_soundEnabled) {
            try {
                // Each id plays a note four semitones lower than the last: id 0 is note 72 and id
                // 3 is note 60, for 80 ms at volume 60.
                Manager.playTone(72 - id * 4, 80, 60);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ends the run loop and closes the music player; also safe once the loop has ended.
     */
    public static void quit(boolean unconditional) {
        // Sets state 11 so run() ends after its current frame.
        _state = 11;
        stopSound();
        if (_musicPlayer != null) {
            _musicPlayer.close();
            _musicPlayer = null;
        }
    }

    /**
     * Prepares a dialog and returns true, or returns false when first is -1, letting callers skip
     * straight on. Types 0, 4, 5 and 7 show the single string at first. The other types show lines
     * first to last, where a last below first means one line.
     */
    public static boolean showDialog(int type, int table, int first, int last) {
        if (first == -1) {
            return false;
        }
        _dialogType = type;
        if (type != 0 && type != 4 && type != 5 && type != 7) {
            if (last < first) {
                last = first;
            }
            _dialogLineCount = last - first + 1;
            for (int i = 0; i < _dialogLineCount; i++) {
                String line = getString(table, first + i);
                // Type 6 lines have no speaker digit; other lines start with one, so "2..." is
                // speaker 2.
                if (type == 6) {
                    _dialogText[i] = line.substring(0, line.length());
                } else {
                    // the first character of a line names the speaker
                    _dialogSpeaker[i] = line.charAt(0) - 48;
                    _dialogText[i] = line.substring(1, line.length());
                }
            }
            _dialogLine = 0;
        } else {
            _dialogText[0] = getString(table, first);
        }
        // The typing effect starts by showing one character.
        _dialogChars = 1;
        return true;
    }

    private static void createDialogPortrait() {
        _dialogPortrait = new Actor();
        _dialogPortrait.sprite = _sprite[18];
        _dialogPortrait.posX = 20;
    }

    /**
     * Fills the box in 10 px strips and draws a two-colour border above and below; side borders
     * are drawn only when the box is narrower than the screen.
     */
    public static void drawDialogBox(int x, int y, int width, int height) {
        _g.setColor(0);
        for (int i = 0; i < height; i += 10) {
            _g.fillRect(x, y + i, width, 10);
        }
        _g.drawLine(x, y - 2, x + width, y - 2);
        _g.drawLine(x, y + height + 1, x + width, y + height + 1);
        if (width < 176) {
            _g.drawLine(x - 2, y, x - 2, y + height);
            _g.drawLine(x + width + 1, y, x + width + 1, y + height);
        }
        _g.setColor(985096);
        _g.drawLine(x, y - 1, x + width, y - 1);
        _g.drawLine(x, y + height, x + width, y + height);
        if (width < 176) {
            _g.drawLine(x - 1, y, x - 1, y + height);
            _g.drawLine(x + width, y, x + width, y + height);
        }
    }

    /**
     * Draws the current dialog and handles its keys, then picks the next state. Single-string
     * types leave on a confirm key, to the menu (7), level complete (5) or play. Line dialogs type
     * one character per frame: confirm first completes the line, then advances, and back jumps to
     * the end. When the lines end, the type decides among menu, play, ending or level complete.
     */
    private static void updateDialog() {
        int boxY = 0;
        int next;
        switch (_dialogType) {
            case 0:
            case 4:
            case 5:
            case 7: {
                // Types 4 and 5 use a full-height box with the text near its middle; the others
                // use an 80 px box from y 120.
                int top = _dialogType != 4 && _dialogType != 5 ? 120 : 0;
                if (_dialogType != 4 && _dialogType != 5) {
                    drawDialogBox(0, top, 176, 80);
                } else {
                    drawDialogBox(0, top, 176, 320);
                }
                if (_dialogType != 4 && _dialogType != 5) {
                    _font.drawWrappedLines(_g, _dialogText[0], 88, top + 40, 3);
                } else {
                    _font.drawWrappedLines(_g, _dialogText[0], 88, top + 160, 3);
                }
                if (hasKeyPressed(196640)) {
                    next = _dialogType == 7 ? 2 : _dialogType == 5 ? 15 : 8;
                    break;
                }
                return;
            }
            case 1:
            case 2:
            case 3:
            case 6: {
                // The speaker decides where the box sits and which portrait animation shows.
                if (_dialogType == 6) {
                    boxY = 104;
                } else if (_dialogSpeaker[_dialogLine] == 1) {
                    boxY = 88;
                    _dialogPortrait.setAnim(34);
                } else if (_dialogSpeaker[_dialogLine] == 2) {
                    boxY = 10;
                    _dialogPortrait.setAnim(32);
                } else if (_dialogSpeaker[_dialogLine] == 3) {
                    boxY = 12;
                    _dialogPortrait.setAnim(33);
                }
                if (_dialogType != 6) {
                    drawDialogBox(0, boxY, 176, 88);
                }
                if (_dialogType != 6) {
                    _dialogPortrait.posY = boxY + 26;
                }
                if (_dialogType != 6) {
                    _dialogPortrait.draw(0, -4);
                }
                if (_dialogType == 6) {
                    _font.drawWrappedLines(_g, _dialogText[_dialogLine], 88, boxY + 80 >> 1, 3);
                } else {
                    // Only the first _dialogChars characters are drawn, giving the typing effect.
                    _font.drawWrappedText(_g, _dialogText[_dialogLine], 42, boxY + 4, _dialogChars, 20);
                }
                String left;
                String right;
                if (_dialogType == 6 && _dialogLine == _dialogLineCount - 1) {
                    left = getString(0, 32);
                    right = "";
                } else {
                    left = getString(0, 19);
                    right = getString(0, 16);
                }
                drawBottomInfo(left, right);
                if (hasKeyPressed(196640)) {
                    if (_dialogLine < _dialogLineCount) {
                        // first press shows the whole line, the next one moves on
                        if (_dialogChars >= _dialogText[_dialogLine].length() + 1) {
                            _dialogLine++;
                            _dialogChars = 1;
                        } else {
                            _dialogChars = _dialogText[_dialogLine].length() + 1;
                        }
                    }
                } else if (hasKeyPressed(262144)) {
                    _dialogLine = _dialogLineCount;
                } else if (_dialogChars < _dialogText[_dialogLine].length() + 1) {
                    _dialogChars++;
                }
                if (_dialogLine == _dialogLineCount) {
                    if (_dialogType == 6) {
                        next = 2;
                        break;
                    }
                    // After the intro dialog, world 8 releases the level and returns to the menu;
                    // other worlds go on to play.
                    if (_dialogType == 1) {
                        if (_currentWorld == 8) {
                            _currentWorld = 0;
                            releaseLevel();
                            next = 2;
                            break;
                        }
                        next = 8;
                        break;
                    }
                    // After the closing dialog, world 7 captures the game view for the wave effect
                    // and starts the ending; other worlds go to level complete.
                    if (_dialogType == 3) {
                        if (_currentWorld == 7) {
                            captureWaveImage();
                            next = 24;
                            break;
                        }
                        next = 15;
                        break;
                    }
                    // Any other dialog type that ends during a dialog cutscene ends the cutscene
                    // and drops input before play resumes.
                    if (_cutsceneMode == 5) {
                        endCutscene();
                        clearKeyPressed();
                    }
                    next = 8;
                    break;
                }
                return;
            }
            default:
                return;
        }
        changeState(next);
    }

    private static void dialogScreen() {
        _g.setClip(0, 0, 176, 204);
        // Types 6 and 7 appear on a black screen; other types draw over the live game view.
        if (_dialogType == 7) {
            _g.setColor(0);
            _g.fillRect(0, 0, 176, 204);
        } else if (_dialogType == 6) {
            _g.setColor(0);
            _g.fillRect(0, 0, 176, 204);
        } else {
            drawGame();
        }
        updateDialog();
    }
}
