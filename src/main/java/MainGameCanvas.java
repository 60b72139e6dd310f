/*
 * Runs a racing game on a fixed 132 by 176 canvas. A splash thread loads resources behind a
 * progress bar, MIDP lists and forms serve as menus, and a minimum-priority loop thread calls
 * update and redraws the 3D track and HUD about every 50 ms. The splash, loop and task threads all
 * run this same object: run and runLoop tell them apart with Thread.currentThread, and stopThreads
 * ends them by nulling their fields. Menus and race share static state such as screenPhase, score,
 * fuel and levelUnlocked. Sounds go through a small pool of Player slots with prefetch and byte
 * limits.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Serves as PlayerListener for the sound pool, as Runnable for every worker thread and the
 * callSerially callback, and as CommandListener for each list and form it builds.
 */
public final class MainGameCanvas extends GameCanvas
implements PlayerListener, Runnable, CommandListener {
    /**
     * Supplies strings, saved settings, high-score tables and the two sound flags. In
     * playSoundFull, host.initialized gates channel 0 and host.enabled gates channels 1 and up.
     */
    public MainMidlet host;
    private Graphics screenGraphics;
    public int viewWidth;
    public int viewHeight;
    /**
     * Bit i of a key mask belongs to slot i of keyCodes, so both arrays must stay 25 long.
     * Example: '#' (code 35) sits in slots 11 and 24 and so yields 0x800 | 0x1000000.
     */
    private static final int[] keyMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread loopThread;
    /**
     * Target frame period in ms, set to 50 in startGame. gameLoop sleeps what is left of it, never
     * less than 5 ms, and yields instead when the value is 0 or less.
     */
    private int frameDelay;
    /**
     * Set by resetFlags and cleared by every changeState. The loop thread polls it once per frame
     * and, when it is set, leaves the race through computeResult.
     */
    public static boolean stopRequested;
    public static boolean soundEnabled;
    /**
     * The splash loop in runLoop keeps blinking only while this field still names the running
     * thread. changeState and hideNotify end that loop by nulling or replacing it.
     */
    Thread splashThread;
    public Image splashImage;
    /**
     * Crops of the third splash image taken under the progress bar and under the corner icon, made
     * by loadSplash. Drawing a crop paints over the bar or icon with the picture that lies
     * beneath. runLoop drops both when the game loop starts.
     */
    public Image splashBuffer;
    public Image miniBuffer;
    public int loadProgress;
    boolean loaded;
    /**
     * Top-level state, changed through changeState: 7 splash and loading, 9 the splash path with
     * image -1, 1 and 8 main menu, 2 game canvas, 3 high scores, 4 help, 5 about, 6 options.
     */
    public int state = 7;
    /**
     * State to return to on back or resume. changeState saves the old state here first, and some
     * paths overwrite it. changeState(2) stores 8, so leaving a race lands on the menu.
     */
    public int prevState = 7;
    /**
     * True once a race has been entered. It picks the in-game menu layout and the continue label,
     * and it makes the menu's back command resume play rather than exit.
     */
    public boolean gameRunning;
    protected int fillColor;
    /**
     * Geometry of the loading progress bar, set in startGame and shared with loadSplash, which
     * cuts splashBuffer to exactly this rectangle.
     */
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int barBorderColor;
    /**
     * Rectangle of the blinking corner icon. miniBuffer is cut to this size so it can erase the
     * icon.
     */
    int iconX;
    int iconY;
    int iconWidth;
    int iconHeight;
    /**
     * Toggled every 250 ms by the splash loop; in gameLoop it is derived from elapsedTime instead.
     * drawCornerIcon shows the arrow only while it is true.
     */
    boolean blinkPhase;
    /**
     * startGame rewrites every slot, so these initial values are replaced before keys are mapped.
     * Slots 0 to 9, 10 and 11 hold the standard MIDP codes for the digit keys, star and pound. A
     * code may appear in more than one slot, and then one press sets several bits.
     */
    private int[] keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    /**
     * Extra bits for the first twelve keyCodes slots, ORed in by keyMaskFor on top of the keyMasks
     * bit. Example: key '5' (code 53, slot 5) gives 0x20 | 0x100000, and 0x100000 is the bit
     * update tests to start a boost.
     */
    private int[] keyFlags = new int[]{8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
    Command menuCommand;
    Command cancelCommand;
    /**
     * Positions in optionFlags of the options handled by setOption and listed by buildOptionsList;
     * -1 means the option is absent. initOptionFlags sets the first two to 0 and 1.
     */
    protected int musicIndex = -1;
    protected int soundIndex = -1;
    protected int thirdIndex = -1;
    protected int fourthIndex = -1;
    /**
     * Names of options listed after the fixed ones. Each name adds one slot to optionFlags.
     */
    String[] extraNames;
    boolean[] optionFlags;
    private int cheatCode;
    /**
     * Holds cheatLength valid codes; startGame stores a single one.
     */
    private int[] cheatSequence;
    private int cheatLength;
    long elapsedTime;
    /**
     * The next frame measures its delta from this timestamp. markFrameTime moves it forward after
     * slow sound loading, so that time is not counted as game time.
     */
    long lastFrameTime;
    boolean onCanvas;
    /**
     * Set by changeState for states 1 and 8 before callSerially. When run then reaches runLoop on
     * the event thread, this flag routes it to rebuild and show the main menu.
     */
    private boolean pendingMenu;
    private Display display;
    /**
     * Bits of the keys currently held, filled by keyPressed through keyMaskFor and read once per
     * frame by update.
     */
    protected long keyState;
    /**
     * Bits of keys released since the last frame. gameLoop clears them from keyState at the start
     * of each frame, so a key pressed and released between two frames is gone before update reads
     * it. A value of -1 clears every bit on the next frame.
     */
    protected long keyLatch;
    /**
     * State the canvas was in when hideNotify ran. showNotify uses it to restart the splash or
     * game thread, and -1 means nothing is pending.
     */
    int nextState;
    boolean hidden;
    boolean loadFailed;
    boolean showPending;
    /**
     * Parallel to audioMimeTypes. preparePlayer tries these suffixes in order and stores the
     * matching index in playerTypes, which later picks the MIME type. A sound found with suffix
     * "wav" gets type 1 and so "audio/x-wav".
     */
    static final String[] audioExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] audioMimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Parallel arrays with one entry per sound slot, grown together by growPlayerArrays. A slot
     * whose playerIds entry is 0 is free. playerPlays counts starts and steers eviction, and
     * playerStreams keeps the sound bytes so a closed Player can be rebuilt without reloading.
     */
    Player[] players;
    InputStream[] playerStreams;
    int[] playerTypes;
    short[] playerIds;
    short[] playerPlays;
    boolean[] playerLooping;
    /**
     * playerCapacity is the array length. playerCount is one past the highest slot in use, so some
     * slots below it may be free.
     */
    int playerCapacity;
    int playerCount;
    /**
     * Limits enforced by prefetchPlayer. At most maxPrefetched players hold device resources. Once
     * bufferedBytes, the total size of loaded sound data, passes maxBufferBytes, evicted slots
     * also drop their bytes.
     */
    public int maxPrefetched;
    public int prefetchedCount;
    public int maxBufferBytes;
    public int bufferedBytes;
    /**
     * When true and the byte budget is not exceeded, an evicted player is only stopped and
     * deallocated, so the object stays for reuse. Otherwise it is closed and discarded.
     */
    boolean preloadEnabled;
    /**
     * One loop counter shared by all players. Each playSoundFull sets it and playerUpdate counts
     * it down.
     */
    int loopRemaining;
    /**
     * Menu labels. handleCommand finds the chosen item by comparing these references with ==, so
     * it relies on List.getString giving back the same String objects that were appended.
     */
    public String continueLabel;
    public String newGameLabel;
    public String helpLabel;
    public String creditsLabel;
    public String highScoreLabel;
    public String settingsLabel;
    public String exitLabel;
    public Command backCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command extraCommand;
    public Command mainBackCommand;
    public Command closeFormCommand;
    public Form aboutForm;
    public Form confirmForm;
    public Form helpForm;
    List optionsList;
    public List mainMenu;
    Image[] menuIcons;
    /**
     * Menu position restored when the main menu is rebuilt. commandAction also dispatches on it by
     * position.
     */
    public int lastSelectedIndex = 0;
    /**
     * Set to exitLabel while the exit prompt shows. handleCommand checks it to tell that prompt
     * from the new-game prompt, since both use confirmForm.
     */
    public String selectedLabel;
    Thread taskThread;
    /**
     * State that the next taskThread applies through setScreenState when run picks it up.
     */
    int pendingTask;
    /**
     * Copied into totalLives at race start and used as the lap count. A lap completed while
     * lapIndex equals totalLives - 1 ends the race, so 2 means two laps.
     */
    static int startLives = 2;
    /**
     * Screen geometry derived once in loadAndSetup from the fixed 132x176 size minus twice
     * topMargin. With topMargin 0, centerX is 66 and centerY is 88.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    public static int topMargin = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    private static float eyeHeight = 2.6f;
    static int textureFlags;
    static String statusLabel;
    static String lapLabel;
    Random random = new Random();
    static int statusKind = 0;
    static long keyStateSnapshot = 0L;
    /**
     * -1 means mute, and 0 to 2 index volumeLevels. The volume list shows row volumeLevel + 1, so
     * picking its first row stores -1. loadResources replaces the initial -2.
     */
    static int volumeLevel = -2;
    static int[] volumeLevels = new int[]{1, 66, 99};
    Command startCommand;
    Command soundCommand;
    Command resetCommand;
    /**
     * Chosen on the mode list (phase 6). Mode 1 has no rivals, a higher top speed, and scores by
     * elapsed time. Mode 2 starts at track 0, and finishRace moves it on to the next track.
     */
    static int gameMode = 0;
    /**
     * High-score category chosen on the score mode list. Category 1 adds 10 to selectedTrack, and
     * 2 selects table 20.
     */
    static int subMode = 0;
    /**
     * Milliseconds into the current countdown step. startRace and the end of the intro orbit set
     * it to -500, so the first step lasts 1.5 s and later ones 1 s.
     */
    long phaseTimer = 0L;
    long elapsedMs = 0L;
    int totalLives = -1;
    /**
     * Bits 0 to 4 of the sectionFlags of each node the car has touched this lap. A lap counts only
     * when all five are set (31) as the car reaches the start node.
     */
    int collectedMask = 0;
    /**
     * Runs 3 to 0 during the start countdown; -1 before it begins and -2 once it is done or
     * skipped. While it is 1 or more, the cars stand still unless a boost runs.
     */
    int countdown = -1;
    TrackLoader track;
    /**
     * Tells the next update to run startRace. While it is set, drawFrame shows only the black
     * loading view.
     */
    boolean startPending = false;
    /**
     * True from startRace until the next update. If commandAction sees it while continue is
     * picked, it restarts at mode selection instead of resuming.
     */
    boolean newRound = false;
    int rivalCount = 0;
    /**
     * Horizontal offset of the background, kept between -240 and 0 by updateScene. drawRaceScene
     * draws the image at scrollX and scrollX + 240, so the strip always covers the width.
     */
    float scrollX = 0.0f;
    /**
     * farPoint lies 1000 units along the view direction in the ground plane. Its previous value,
     * the previous right vector and its projected screen position drive the background scroll in
     * updateScene.
     */
    float[] farPoint = new float[3];
    float[] prevRight = new float[3];
    float[] prevFarPoint = new float[3];
    float[] farPointScreen = new float[3];
    float speedFactor;
    /**
     * Sub-screen code shared by menus and race: 0 main menu, 9 in-game menu, 1 track list, 2 start
     * race, 3 score track list, 4 show scores, 5 settings, 41 volume, 6 mode list, 7 score mode
     * list, 8 help, 31 intro orbit, 32 countdown, 33 racing, 34 finished, 40 loading.
     */
    static int screenPhase = 40;
    /**
     * While true, goToScreen(0) shows the in-game menu (phase 9) instead of the main menu.
     */
    static boolean inGame;
    /**
     * Edge detector for the camera key bit 0x400, so holding the key cycles the view only once.
     */
    static boolean cameraKeyHeld;
    /**
     * Current track, 0 to 9. Tracks 5 to 9 load the files of tracks 0 to 4 with the second load
     * flag set.
     */
    static int trackIndex = 0;
    static int lastTrackIndex = -1;
    static String[] levelNames;
    /**
     * Eleven flags of 0 or 1, saved as the "enabled" digit string. Entries 0 to 9 gate the tracks,
     * and entry 9 also opens mode 2 on the mode list. Values must stay 0 or 1 because they index
     * lockIcons.
     */
    static int[] levelUnlocked = new int[11];
    /**
     * Per-track tables indexed by trackIndex: the start and first refuel node, the background
     * image id, and the fuel rate per node of half a lap.
     */
    static int[] trackStartSegment = new int[]{64, 50, 99, 67, 119, 95, 99, 60, 72, 40};
    static int[] trackImageIds = new int[]{47, 50, 48, 48, 49, 47, 50, 48, 48, 49};
    static float[] trackSpeed = new float[]{0.46f, 0.45f, 0.44f, 0.43f, 0.42f, 0.42f, 0.41f, 0.4f, 0.39f, 0.38f};
    int lapIndex = 0;
    /**
     * Points per second while leftover fuel drains in phase 34, and points per fuel unit banked at
     * each refuel node.
     */
    static float scoreRate = 100.0f;
    static int score;
    static int bonusScore;
    /**
     * A boost meter, separate from the car's speed. It grows by 4 per second at high speed and by
     * 8 per pickup, is capped at 41, sets the stars on the HUD, and decides how long a boost
     * lasts.
     */
    static float speedKmh;
    /**
     * Seconds of boost left; negative while no boost runs.
     */
    static float boostTimer;
    /**
     * Seconds left after a reset before '#' can reset again. The player's car blinks during this
     * time.
     */
    static float freezeTimer;
    /**
     * Fuel counts down one unit per second of racing. progress measures distance into the current
     * leg against maxProgress, which the HUD marker and fuel bar colour use.
     */
    static float maxFuel;
    static float fuel;
    static int maxProgress;
    static int progress;
    /**
     * The two refuel nodes, half a lap apart. activeSlot names the one the current leg started
     * from, and reaching the other one flips it.
     */
    static int[] segmentRange = new int[2];
    static int activeSlot;
    /**
     * High-score table index: the track number in mode 0, the track + 10 in mode 1, and 20 in mode
     * 2. showScores formats tables 10 to 19 as times.
     */
    static int selectedTrack;
    static int bonusFlag;
    static int coinCount = 0;
    /**
     * While the car's pitchFactor is negative, this climbs to 0.25 and then jumps back to -0.25.
     * The warning arrow shows while it is negative, so it is on for 0.25 s and off for 0.25 s.
     */
    static float crashTimer = 0.0f;
    static float lapFlashTimer = 0.0f;
    static float coinFlashTimer = 0.0f;
    /**
     * Counts down from 0.3 and wraps, so flashPhase < 0.15 holds for about half of each 0.3 s
     * cycle. HUD text uses it to blink.
     */
    static float flashPhase = 0.5f;
    /**
     * Seconds the finish screen waits after the leftover fuel has drained.
     */
    static float stopTimer = 0.0f;
    long frameMillis = 0L;
    /**
     * Drawn directly as the width in pixels of the 100-pixel race loading bar; 0 draws only black.
     */
    int loadingPercent = 0;
    /**
     * Set at the end of startRace. The next update only clears it and newRound, so the race begins
     * advancing one frame later.
     */
    boolean resumePending = false;
    Image trackImage;
    Image arrowImage;
    Image speedoImage;
    Image gaugeImage;
    Image dialImage;
    Image starImage;
    Image statusImage;
    Image coinImage;
    /**
     * Indexed by a levelUnlocked value. The mode list uses icon 1 for the two modes that are
     * always open.
     */
    Image[] lockIcons;
    Image[] countdownImages;
    Font smallFont;
    Font largeFont;
    /**
     * Rebuilt by startRace after loadTrack. drawFrame uses it only once frameDrawn is set.
     */
    SceneRenderer renderer = null;
    Model[] kartModels;
    Model shadowSprite;
    float[] halfWidthTable = new float[5];
    float[] halfLengthTable = new float[5];
    float[] heightTable = new float[5];
    Model overlaySprite;
    /**
     * Track node nearest the eye, updated by updateCameraState through track.findNode and passed
     * back in as the search start.
     */
    TrackNode cameraNode;
    /**
     * cameraMode 0 is in-car, 1 follows the car with eyeOffset, and 2 keeps a fixed eye.
     * cameraView is the player's choice, 0 to 2. savedCamera stays -1 until the player cycles the
     * view.
     */
    int cameraMode;
    int cameraView;
    int savedCamera;
    Kart activeCar;
    float[] eyePosition;
    float[] eyeOffset;
    float[] upVector;
    /**
     * Near 1 when the eye looks along the track direction at cameraNode, near -1 when it looks
     * back, and near 0 sideways. drawRaceScene switches its section choice at plus and minus 0.5.
     */
    float viewAlongTrack;
    float[] heightBuf;
    /**
     * Set at the end of each update. commandAction and handleBack clear it, so drawFrame shows
     * black until a full update has run again.
     */
    boolean frameDrawn;
    boolean clearScreen;
    float orbitZoom;
    /**
     * Chase distance multiplier. It grows by 0.05 per frame up to 1.25 during a boost and shrinks
     * by 0.01 per frame back to 1.
     */
    float speedScale;
    /**
     * Camera height passed to the renderer in modes 1 and 2; the in-car view passes 0 instead.
     */
    float cameraLift;
    /**
     * effectType -1 means normal play. Values 0 to 3 name the current camera shot of the effect
     * mode that starts when demoTimer runs out; effectTimer is the time left in that shot.
     */
    static int effectType;
    static float effectTimer;
    static float effectPulse;
    public static float demoTimer;
    /**
     * Scratch transform shared by the camera code in update, updateLaunch and updateCameraState.
     */
    static TransformHelper camera = new TransformHelper();
    static float[] tmpDirA = new float[3];
    static float[] tmpDirB = new float[3];
    static float[] tmpDirC = new float[3];
    /**
     * Degrees of the orbiting camera. The intro runs it from 90 to 360 at 100 per second, about
     * 2.7 s, and the finish view turns it at 18 per second.
     */
    float orbitAngle;
    int cameraSection;
    Kart mainCar;
    /**
     * Holds three karts, the most rivalCount ever takes.
     */
    Kart[] rivalCars;
    boolean rivalsMoved;
    Form scoreForm;
    static int hudColor = 16744512;

    /**
     * Full-screen mode is set before the Graphics is fetched, so the cached Graphics targets the
     * full-screen buffer. The viewport uses getWidth and getHeight, which this class fixes at 132
     * by 176.
     */
    public final void attachHost(MainMidlet midlet) {
        this.host = midlet;
        this.setFullScreenMode(true);
        this.setViewport(0, 0, this.getWidth(), this.getHeight());
        this.screenGraphics = this.getGraphics();
    }

    /**
     * Draws the frame into the GameCanvas off-screen buffer, then flushes it to the display. On
     * any exception it fetches a fresh Graphics, so the next redraw has a usable one.
     */
    public final void redraw() {
        try {
            this.drawFrameCanvas(this.screenGraphics);
            this.flushGraphics();
        }
        catch (Exception exception) {
            this.screenGraphics = this.getGraphics();
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        // GameCanvas.paint copies the off-screen buffer, which redraw has already filled.
        super.paint(graphics);
    }

    public final void setViewport(int n, int n2, int n3, int n4) {
        this.viewWidth = n3;
        this.viewHeight = n4;
    }

    @Override
    public final int getWidth() {
        // A fixed size for the whole layout. The progress bar at y 171 with height 5 and the
        // corner icon at 122,169 both assume it.
        return 132;
    }

    @Override
    public final int getHeight() {
        return 176;
    }

    public final void startGame(MainMidlet midlet) {
        this.attachHost(midlet);
        MainMidlet.readEntry(5);
        this.frameDelay = 50;
        this.barX = 0;
        // The bar covers the bottom five rows, 171 to 175, across the whole width.
        this.barY = 171;
        this.barWidth = 132;
        this.barHeight = 5;
        this.fillColor = 0xFF3732;
        this.barBorderColor = 0;
        this.iconWidth = 10;
        this.iconHeight = 7;
        // Places the icon in the bottom-right corner: 132 - 10 = 122 and 176 - 7 = 169.
        this.iconX = this.getWidth() - this.iconWidth;
        this.iconY = this.getHeight() - this.iconHeight;
        // keyFlags receive the values they already held. In keyCodes, slots 14 to 20 get device
        // codes different from the field initializer.
        this.keyFlags[0] = 0x800000;
        this.keyFlags[1] = 0x50000;
        this.keyFlags[2] = 0x40000;
        this.keyFlags[3] = 0x60000;
        this.keyFlags[4] = 0x10000;
        this.keyFlags[5] = 0x100000;
        this.keyFlags[6] = 0x20000;
        this.keyFlags[7] = 0x90000;
        this.keyFlags[8] = 0x80000;
        this.keyFlags[9] = 0xA0000;
        this.keyFlags[10] = 0x400000;
        this.keyFlags[11] = 0x1000000;
        this.keyCodes[0] = 48;
        this.keyCodes[1] = 49;
        this.keyCodes[2] = 50;
        this.keyCodes[3] = 51;
        this.keyCodes[4] = 52;
        this.keyCodes[5] = 53;
        this.keyCodes[6] = 54;
        this.keyCodes[7] = 55;
        this.keyCodes[8] = 56;
        this.keyCodes[9] = 57;
        this.keyCodes[10] = 42;
        this.keyCodes[11] = 35;
        this.keyCodes[12] = 0;
        // Slot 13 sets bit 0x2000 and slot 14 bit 0x4000. handleInput leaves a running game for
        // the menu on either bit, and update opens the in-game menu on 0x4000.
        this.keyCodes[13] = -12;
        this.keyCodes[14] = -4;
        this.keyCodes[15] = -1;
        this.keyCodes[16] = -61;
        this.keyCodes[17] = -62;
        this.keyCodes[18] = -59;
        this.keyCodes[19] = -60;
        // Slot 20 sets bit 0x100000, the boost bit, so this device key boosts just like key '5'.
        this.keyCodes[20] = -26;
        this.keyCodes[21] = -5;
        this.keyCodes[22] = 42;
        this.keyCodes[23] = 48;
        this.keyCodes[24] = 35;
        this.cheatLength = 0;
        this.cheatSequence = new int[10];
        this.cheatSequence[this.cheatLength++] = 1901220375;
        // Sizes optionFlags before anything reads it; loadOptions, setOption and isOption index
        // into it.
        this.initOptionFlags();
        // Cached for the callSerially call in changeState.
        this.display = Display.getDisplay(midlet);
    }

    /**
     * Without extraNames there are two flags, music at index 0 and sound at 1; each extra name
     * adds one. The count is returned.
     */
    final int initOptionFlags() {
        int n = 2;
        this.musicIndex = 0;
        this.soundIndex = 1;
        if (this.extraNames != null) {
            n = 2 + this.extraNames.length;
        }
        this.optionFlags = new boolean[n];
        return n;
    }

    public final boolean[] getOptionFlags() {
        return this.optionFlags;
    }

    /**
     * Each character of the "cfg" setting sets one flag, '1' meaning on. Characters beyond the
     * array are ignored, and a shorter string leaves the remaining flags as they were. With no
     * setting, "1111" turns on the first four flags, or all of them if there are fewer.
     */
    final void loadOptions() {
        String string;
        if ((string = this.host.getSetting("cfg")) == null) {
            string = "1111";
        }
        for (int i = 0; i < Math.min(string.length(), this.optionFlags.length); ++i) {
            this.optionFlags[i] = string.charAt(i) == '1';
        }
        this.setOptions(this.optionFlags);
    }

    /**
     * Writes one '1' or '0' per flag, the format loadOptions reads; flags {true, false} become
     * "10".
     */
    final void saveOptions() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.optionFlags.length; ++i) {
            stringBuffer.append(this.optionFlags[i] ? '1' : '0');
        }
        this.host.putSetting("cfg", stringBuffer.toString(), true);
    }

    /**
     * Applies flags from the last index down to 0 through setOptionAndRefresh, which also updates
     * list icons. setOption may switch the music or sound partner off, and callers pass
     * optionFlags itself. So a step can change a flag that a later step then reads.
     */
    public final void setOptions(boolean[] blArray) {
        for (int n = blArray.length - 1; n >= 0; --n) {
            this.setOptionAndRefresh(n, blArray[n]);
        }
    }

    /**
     * Music and sound exclude each other. Turning one on turns the other off, but only while the
     * other's host flag is set. Turning either off stops playing sounds through stopAllSounds.
     */
    public final void setOption(int n, boolean bl) {
        this.optionFlags[n] = bl;
        if (n == this.musicIndex) {
            this.host.enabled = bl;
            if (bl && this.soundIndex != -1 && this.host.initialized) {
                // The recursion stops after one level, because the partner is set to false and
                // false turns nothing on.
                this.setOptionAndRefresh(this.soundIndex, false);
            }
            if (!bl) {
                this.stopAllSounds(1);
                return;
            }
        } else if (n == this.soundIndex) {
            this.host.initialized = bl;
            if (bl && this.musicIndex != -1 && this.host.enabled) {
                this.setOptionAndRefresh(this.musicIndex, false);
            }
            if (!bl) {
                this.stopAllSounds(0);
            }
        }
    }

    public final boolean isOption(int n) {
        return this.optionFlags[n];
    }

    /**
     * Tries the file named by MainMidlet.resourceName(n, "png") first. If that fails it decodes
     * packed entry n, and if neither exists it throws IOException. loadIconSafe wraps this to
     * yield null instead.
     */
    public final Image loadImage(int n) throws IOException {
        try {
            Image image;
            if ((image = Image.createImage(MainMidlet.resourceName(n, "png"))) != null) {
                return image;
            }
        }
        catch (Exception exception) {
            // fall back to the packed resource
        }
        byte[] byArray;
        if ((byArray = MainMidlet.readEntry(n)) != null) {
            return Image.createImage(byArray, 0, byArray.length);
        }
        throw new IOException();
    }

    /**
     * Serves three callers of run: the event thread after callSerially (pendingMenu set), the
     * splash thread, and the game loop thread. Any other thread returns without doing anything.
     */
    public final void runLoop() {
        if (this.pendingMenu) {
            this.pendingMenu = false;
            this.resumeMenu();
            this.showMainMenu();
            return;
        }
        Thread thread;
        if ((thread = Thread.currentThread()) == this.splashThread) {
            // Loading runs only once. A later splash thread, started by showNotify or
            // changeState(7), only blinks the icon.
            if (!this.loaded) {
                this.loadFailed = false;
                this.loadSplash();
                try {
                    if (!this.loadFailed) {
                        // playSound(-1, -1) plays sound id -1 on channel -1, which playSoundFull
                        // lets through when either host flag is on. It plays again after loading
                        // if showNotify set showPending meanwhile.
                        this.playSound(-1, -1);
                    }
                    // If loadAll throws, loaded stays false. The splash screen then remains, and
                    // handleInput ignores keys in state 7.
                    this.loadAll();
                    if (this.showPending && !this.loadFailed) {
                        this.playSound(-1, -1);
                    }
                    this.loaded = true;
                }
                catch (Exception exception) {}
                if (this.cancelCommand != null) {
                    this.addCommand(this.cancelCommand);
                }
            }
            // Toggles blinkPhase and redraws every 250 ms until changeState or hideNotify replaces
            // splashThread.
            while (Thread.currentThread() == this.splashThread) {
                try {
                    Thread.sleep(250L);
                }
                catch (Exception exception) {}
                this.blinkPhase = !this.blinkPhase;
                this.redraw();
            }
            return;
        }
        if (thread == this.loopThread) {
            // Synchronized on the canvas, like drawLoading, so the buffers are not released while
            // a splash draw is using them.
            synchronized (this) {
                this.miniBuffer = null;
                this.splashBuffer = null;
                System.gc();
            }
            this.gameLoop();
        }
    }

    /**
     * loadResources calls this with 10, 20, 30, 80, 90 and 100, and drawLoading turns the value
     * into the bar width.
     */
    public final void setLoadProgress(int n) {
        this.loadProgress = n;
        this.redraw();
    }

    private final void drawSplash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws only in state 7. In other states drawFrame's black fill is all that shows.
     */
    public final synchronized void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 7) {
            if (this.splashImage != null) {
                this.drawSplash(graphics);
            }
            // Once loading is done, the bar is covered with the crop of the splash image beneath
            // it, and the blinking icon is drawn.
            if (this.loaded) {
                if (this.splashBuffer != null) {
                    graphics.drawImage(this.splashBuffer, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
                }
                this.drawCornerIcon(graphics);
                return;
            }
            if (this.loadProgress > 0) {
                graphics.setColor(this.fillColor);
                // The fill width is (progress - 1) * 132 / 100. A progress of 10 gives 11 pixels
                // and 100 gives 130, so the fill stays inside the border.
                graphics.fillRect(this.barX, this.barY, (this.loadProgress - 1) * this.barWidth / 100, this.barHeight);
                graphics.setColor(this.barBorderColor);
                graphics.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
            }
        }
    }

    /**
     * In the on phase it draws a five-row downward triangle. Row n runs from iconX + n to iconX +
     * 8 - n, so it is 9 pixels wide at the top and 1 at the tip. A copy one pixel down and right
     * in the border colour forms the shadow. In the off phase the miniBuffer crop paints over it.
     */
    public final void drawCornerIcon(Graphics graphics) {
        if (this.blinkPhase && this.menuCommand == null) {
            for (int n = 0; n < 5; ++n) {
                graphics.setColor(this.barBorderColor);
                graphics.drawLine(this.iconX + n + 1, this.iconY + n + 1, this.iconX + 9 - n, this.iconY + n + 1);
                graphics.setColor(this.fillColor);
                graphics.drawLine(this.iconX + n, this.iconY + n, this.iconX + 8 - n, this.iconY + n);
            }
            return;
        }
        if (this.miniBuffer != null) {
            graphics.drawImage(this.miniBuffer, this.iconX, this.iconY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows image 0, then image 1, for 2 s each; if either is missing, the rest of that block is
     * skipped. Image 2 then stays as the splash, and the bar and icon crops are cut from where it
     * would be drawn centered.
     */
    public final void loadSplash() {
        try {
            this.splashImage = this.loadImage(0);
            this.redraw();
            Thread.sleep(2000L);
            this.splashImage = this.loadImage(1);
            this.redraw();
            Thread.sleep(2000L);
        }
        catch (Exception exception) {
            // splash screens are optional
        }
        try {
            this.splashImage = this.loadImage(2);
            this.splashBuffer = Image.createImage(this.barWidth, this.barHeight);
            Graphics graphics = this.splashBuffer.getGraphics();
            graphics.setColor(this.barBorderColor);
            graphics.fillRect(0, 0, this.barWidth, this.barHeight);
            // The image is offset by minus the bar position. A 132x176 image lands at (0, -171),
            // so the crop holds the image's bottom five rows.
            graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.barX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.barY, Graphics.TOP | Graphics.LEFT);
            this.miniBuffer = Image.createImage(this.iconWidth, this.iconHeight);
            Graphics graphics2 = this.miniBuffer.getGraphics();
            graphics2.setColor(this.barBorderColor);
            graphics2.fillRect(0, 0, this.iconWidth, this.iconHeight);
            // The same cut for the icon: a full-size image lands at (-122, -169).
            graphics2.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2 - this.iconX, (this.getHeight() - this.splashImage.getHeight()) / 2 - this.iconY, Graphics.TOP | Graphics.LEFT);
            this.redraw();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Saves unlocks and the camera view, then hands the mode's result (the time in mode 1, the
     * score otherwise) to host.checkHighScore. Its return value is the state gameLoop switches to.
     */
    public final int computeResult() {
        return this.host.checkHighScore(this.computeScoreSave());
    }

    public final void markFrameTime() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void gameLoop() {
        this.lastFrameTime = System.currentTimeMillis();
        // When the loop restarts after the canvas was hidden in state 2, it goes to the menu
        // (state 8) unless soundEnabled is set. In that case the flag is consumed and play goes
        // on.
        if (this.nextState == 2) {
            this.nextState = -1;
            if (!soundEnabled) {
                this.setScreenState(8);
                return;
            }
            soundEnabled = false;
        }
        while (Thread.currentThread() == this.loopThread) {
            long l = System.currentTimeMillis();
            // Elapsed ms since the last frame. Any markFrameTime call in between shrinks it.
            long l3 = (int)(l - this.lastFrameTime);
            this.lastFrameTime = l;
            this.elapsedTime += l3;
            // True in even 250 ms slices of total game time: 0 to 249 true, 250 to 499 false.
            this.blinkPhase = (this.elapsedTime / 250L & 1L) == 0L;
            // Raised through resetFlags when goToScreen(0) runs. The loop then saves progress,
            // moves to the state checkHighScore returns, and ends.
            if (stopRequested) {
                this.setScreenState(this.computeResult());
                this.prevState = 1;
                return;
            }
            synchronized (this) {
                // Drops keys released since the last frame before update reads keyState. The lock
                // pairs with the synchronized keyReleased.
                this.keyState &= ~this.keyLatch;
                this.keyLatch = 0L;
            }
            try {
                // Any exception in update ends this loop thread without changing state.
                this.update(l3);
            }
            catch (Exception exception) {
                return;
            }
            this.redraw();
            try {
                if (this.frameDelay > 0) {
                    // Sleeps the rest of the 50 ms period, but at least 5 ms: a 20 ms frame sleeps
                    // 30 ms and a 60 ms frame sleeps 5 ms.
                    Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - l)));
                    continue;
                }
                Thread.yield();
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Skips the switch when the target is already current. Only showing this canvas sets onCanvas,
     * which hideNotify checks. Keys are reset so no held bit carries over to the next screen.
     */
    public final void showScreen(Displayable displayable) {
        Display display;
        if ((display = Display.getDisplay(this.host)).getCurrent() == displayable) {
            return;
        }
        this.onCanvas = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
        this.keyLatch = -1L;
        this.keyState = 0L;
    }

    public final void changeState(int n) {
        this.prevState = this.state;
        // Nulling the thread fields makes a running splash or game loop end at its next
        // Thread.currentThread check.
        this.stopThreads();
        this.keyState = 0L;
        this.keyLatch = -1L;
        stopRequested = false;
        switch (n) {
            // Falls through into case 8 after swapping the commands, so both states show the main
            // menu.
            case 1: {
                if (this.cancelCommand != null) {
                    this.removeCommand(this.cancelCommand);
                    this.addCommand(this.menuCommand);
                }
            }
            case 8: {
                this.splashImage = null;
                this.pendingMenu = true;
                // callSerially runs run later on the event thread. runLoop then sees pendingMenu
                // and builds and shows the menu.
                this.display.callSerially(this);
                break;
            }
            case 2: {
                // Storing 8 makes resume go back to the menu rather than to the state before the
                // race.
                this.prevState = 8;
                this.gameRunning = true;
                this.startLoopThread();
                this.showCanvas();
                break;
            }
            case 3: {
                this.showScores();
                break;
            }
            case 4: {
                this.showHelp();
                break;
            }
            case 5: {
                this.showAbout();
                break;
            }
            case 6: {
                this.buildOptionsList();
                break;
            }
            // Falls through into case 7: it loads splash image -1, then starts a splash thread as
            // state 7 does.
            case 9: {
                try {
                    this.splashImage = this.loadImage(-1);
                }
                catch (Exception exception) {}
                this.state = n;
                this.redraw();
            }
            case 7: {
                this.showScreen(this);
                this.splashThread = new Thread(this);
                this.splashThread.start();
                break;
            }
            default: {
                break;
            }
        }
        // Every path ends here, so state is n even where a case set it earlier.
        this.state = n;
    }

    public final void handleKeyBits(long l) {
        this.handleInput(l);
    }

    /**
     * In state 7, any mapped key leaves the finished splash for the menu. In state 2, bit 0x4000
     * or 0x2000 goes to the menu through state 8.
     */
    public final void handleInput(long l) {
        if (this.state == 7) {
            if (this.loaded) {
                this.setScreenState(1);
                return;
            }
        } else if (this.state == 2 && ((l & 0x4000L) > 0L || (l & 0x2000L) > 0L)) {
            this.setScreenState(8);
        }
    }

    public final long readKeyState() {
        return this.getKeyState();
    }

    public final long getKeyState() {
        return this.keyState;
    }

    /**
     * ORs in keyMasks[i] for each keyCodes slot equal to n, then keyFlags[i] for matching slots
     * among the first twelve. Example: '0' (48) is in slots 0 and 23, giving 0x1 | 0x800000, and
     * keyFlags[0] adds 0x800000 again. Unknown codes give 0.
     */
    final int keyMaskFor(int n) {
        int n2 = 0;
        for (int i = 0; i < this.keyCodes.length; ++i) {
            if (n == this.keyCodes[i]) {
                n2 |= keyMasks[i];
            }
        }
        for (int i = 0; i < this.keyFlags.length; ++i) {
            if (n == this.keyCodes[i]) {
                n2 |= this.keyFlags[i];
            }
        }
        return n2;
    }

    /**
     * Digit keys map to their own value, star to 10 and pound to 11. Any other key clears the
     * cheat register first, so the register then holds only 0.
     */
    public final void keyPressed(int n) {
        int n2 = 0;
        switch (n) {
            case KEY_POUND: {
                n2 = 11;
                break;
            }
            case KEY_STAR: {
                n2 = 10;
                break;
            }
            case KEY_NUM0: {
                n2 = 0;
                break;
            }
            case KEY_NUM1: {
                n2 = 1;
                break;
            }
            case KEY_NUM2: {
                n2 = 2;
                break;
            }
            case KEY_NUM3: {
                n2 = 3;
                break;
            }
            case KEY_NUM4: {
                n2 = 4;
                break;
            }
            case KEY_NUM5: {
                n2 = 5;
                break;
            }
            case KEY_NUM6: {
                n2 = 6;
                break;
            }
            case KEY_NUM7: {
                n2 = 7;
                break;
            }
            case KEY_NUM8: {
                n2 = 8;
                break;
            }
            case KEY_NUM9: {
                n2 = 9;
                break;
            }
            default: {
                this.cheatCode = 0;
                break;
            }
        }
        // each key press shifts one digit into the cheat code
        this.cheatCode = this.cheatCode << 4 | n2;
        // Each digit key shifts one hex nibble into a 32-bit register, so only the last eight
        // digits count. Pressing 1 then 2 gives 0x12. Any other key zeroes the register. A
        // match against cheatSequence unlocks every level and clears the register.
        for (int i = 0; i < this.cheatLength; ++i) {
            if (this.cheatSequence[i] == this.cheatCode) {
                this.unlockAllTracks(i);
                this.cheatCode = 0;
                break;
            }
        }
        // Sets the pressed bits and removes them from keyLatch, so a release from before this
        // press does not clear it at the next frame.
        int n4 = this.keyMaskFor(n);
        this.keyState |= n4;
        this.keyLatch &= ~n4;
        // Only keys that map to at least one bit reach handleInput.
        if (n4 != 0) {
            this.handleKeyBits(n4);
        }
    }

    /**
     * Only marks the bits. gameLoop clears them from keyState at the start of the next frame.
     */
    public final synchronized void keyReleased(int n) {
        int n2 = this.keyMaskFor(n);
        this.keyLatch |= n2;
    }

    final void startLoopThread() {
        this.loopThread = new Thread(this);
        // The game loop runs at minimum priority; it sleeps each frame to a 50 ms period.
        this.loopThread.setPriority(Thread.MIN_PRIORITY);
        this.loopThread.start();
    }

    public final void resume() {
        // Goes back to prevState through setScreenState, so an active effect mode still diverts to
        // the menu.
        this.setScreenState(this.prevState);
    }

    public final void stopThreads() {
        this.loopThread = null;
        this.splashThread = null;
    }

    public final void exitApp() {
        this.host.destroyApp(true);
    }

    /**
     * Restarts what hideNotify stopped. For a saved splash state it starts a new splash thread,
     * with sound for state 7; for state 2 it starts the loop thread if none runs. Before loading
     * finishes, a pending state 7 sets showPending, so the splash thread plays the sound after
     * loading.
     */
    public final void showNotify() {
        this.hidden = false;
        if (this.loaded) {
            if (this.nextState == 7 || this.nextState == 9) {
                if (this.nextState == 7 && !this.loadFailed) {
                    this.playSound(-1, -1);
                }
                this.splashThread = new Thread(this);
                this.splashThread.start();
                this.nextState = -1;
                return;
            }
            if (this.nextState == 2 && this.loopThread == null) {
                this.startLoopThread();
                return;
            }
        } else if (this.nextState == 7) {
            this.showPending = true;
        }
    }

    /**
     * Stops all sound on any hide. Only when this canvas was current does it record the state.
     * Threads are stopped only once loading is done, so loading keeps running while hidden.
     */
    public final void hideNotify() {
        this.stopAllPlayers();
        if (this.onCanvas) {
            if (this.loaded) {
                this.stopThreads();
            }
            this.hidden = true;
            this.nextState = this.state;
            this.onCanvas = false;
        }
    }

    public final String getString(int n) {
        return this.host.getString(n);
    }

    /**
     * Raising stopRequested makes a running game loop compute the result and leave on its next
     * frame; goToScreen(0) calls this.
     */
    public final void resetFlags() {
        this.gameRunning = false;
        stopRequested = true;
    }

    public final void handleCommandShortcut(Command command, Displayable displayable) {
        if (command == this.menuCommand || command == this.cancelCommand) {
            // 16384 is bit 0x4000, the same bit a key press would give for leaving the race.
            this.handleInput(16384L);
        }
    }

    public final void attachAndStart(MainMidlet midlet) {
        this.startGame(midlet);
        this.host = midlet;
        this.growPlayerArrays(5);
        this.maxPrefetched = 1;
        // The pool starts with five slots, allows one prefetched player, keeps evicted players
        // deallocated rather than closed, and budgets 32000 bytes of sound data.
        this.preloadEnabled = true;
        this.maxBufferBytes = 32000;
    }

    public final void playSound(int n, int n2) {
        // Plays once at full volume, without marking the slot as looping.
        this.playSoundLoop(n, n2, 1, false);
    }

    public final void playSoundLoop(int n, int n2, int n3, boolean bl) {
        this.playSoundFull(n, n2, n3, bl, 100);
    }

    /**
     * Channel n gates the call: 0 needs host.initialized, 1 or more needs host.enabled, and a
     * negative channel plays if either flag is on. Nothing plays while hidden. A loop count of -1
     * repeats forever under MMAPI. Volume is set only below 100, so startSound's levels 1, 66 and
     * 99 always apply. Any failure drops the sound without notice.
     */
    public final void playSoundFull(int n, int n2, int n3, boolean bl, int n4) {
        if (n == 0 && !this.host.initialized || n >= 1 && !this.host.enabled || !this.host.initialized && !this.host.enabled || this.hidden) {
            return;
        }
        try {
            int n5 = this.preparePlayer(n2);
            this.playerLooping[n5] = bl;
            this.loopRemaining = n3;
            this.players[n5].setLoopCount(n3);
            if (n4 < 100) {
                try {
                    ((VolumeControl)this.players[n5].getControl("VolumeControl")).setLevel(n4);
                }
                catch (Exception exception) {}
            }
            this.players[n5].start();
            // Start count that prefetchPlayer uses to evict the least played slot.
            this.playerPlays[n5]++;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Zeroes loopRemaining and stops every player in the pool; exceptions from stop are ignored.
     */
    public final void stopAllSounds(int n) {
        this.loopRemaining = 0;
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                }
                catch (Exception exception) {}
            }
        }
    }

    public final void stopAllPlayers() {
        this.stopAllSounds(0);
    }

    /**
     * Acts only on slots marked looping. With loopRemaining at -1, an end-of-media event is
     * ignored. Otherwise each stop-like event counts loopRemaining down, and at 0 the slot is
     * freed with releasePlayer. Players not found in the pool are ignored.
     */
    public final void playerUpdate(Player player, String string, Object object) {
        if (string.equals("endOfMedia") || string.equals("stopped") || string.equals("deviceUnavailable") || string.equals("closed")) {
            int n;
            for (n = 0; n < this.playerCount && this.players[n] != player; ++n) {
            }
            if (n < this.playerCount && this.playerLooping[n]) {
                if (string.equals("endOfMedia") && this.loopRemaining == -1) {
                    return;
                }
                if (--this.loopRemaining > 0) {
                    return;
                }
                this.playerLooping[n] = false;
                this.releasePlayer(this.playerIds[n]);
            }
        }
    }

    /**
     * Finds the slot holding sound id n or claims a free one. It loads the bytes once, rewinds
     * them, creates a Player only if the slot has none, and prefetches it. The slot index is
     * returned for playSoundFull.
     */
    public final int preparePlayer(int n) throws MediaException, IOException {
        int n3;
        if ((n3 = this.findPlayerSlot(n)) == -1) {
            n3 = this.allocatePlayerSlot();
            this.playerIds[n3] = (short)n;
            this.playerPlays[n3] = 0;
        }
        if (this.playerStreams[n3] == null) {
            byte[] byArray;
            int n4;
            if ((byArray = MainMidlet.readEntry(n)) != null) {
                // A packed entry takes its type from the host's entry flags minus 3, which must
                // land on an index of audioMimeTypes.
                n4 = this.host.getEntryFlags() - 3;
            } else {
                // Otherwise it tries each suffix in audioExtensions order and stops at the first
                // resource found, leaving n4 at that suffix's index.
                for (n4 = 0; n4 < audioExtensions.length && (byArray = MainMidlet.readResource(MainMidlet.resourceName(n, audioExtensions[n4]))) == null; ++n4) {
                }
                if (byArray == null) {
                    throw new IOException();
                }
            }
            this.bufferedBytes += byArray.length;
            this.playerStreams[n3] = new ByteArrayInputStream(byArray);
            this.playerTypes[n3] = n4;
        }
        // With no mark set, ByteArrayInputStream.reset rewinds to the start, so a new Player reads
        // the sound from its beginning.
        this.playerStreams[n3].reset();
        if (this.players[n3] == null) {
            this.players[n3] = Manager.createPlayer(this.playerStreams[n3], audioMimeTypes[this.playerTypes[n3]]);
            this.players[n3].addPlayerListener(this);
        }
        this.prefetchPlayer(n3);
        // Loading can take a while. Resetting the frame timestamp keeps that time out of the next
        // frame's delta.
        this.markFrameTime();
        return n3;
    }

    /**
     * Closes the player and frees the slot by setting its id to 0. playerCount shrinks only when
     * the freed slot is the last one.
     */
    public final void releasePlayer(int n) {
        int n2;
        if ((n2 = this.findPlayerSlot(n)) != -1) {
            try {
                this.stopPlayer(n2, false);
                this.playerStreams[n2] = null;
                this.playerIds[n2] = 0;
                if (n2 == this.playerCount - 1) {
                    --this.playerCount;
                }
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Reallocates all six parallel arrays to size n and copies the first playerCount entries; on
     * the first call there is nothing to copy.
     */
    private void growPlayerArrays(int n) {
        Player[] playerArray = this.players;
        boolean[] blArray = this.playerLooping;
        short[] sArray = this.playerIds;
        short[] sArray2 = this.playerPlays;
        InputStream[] inputStreamArray = this.playerStreams;
        int[] nArray = this.playerTypes;
        this.players = new Player[n];
        this.playerIds = new short[n];
        this.playerLooping = new boolean[n];
        this.playerPlays = new short[n];
        this.playerStreams = new InputStream[n];
        this.playerTypes = new int[n];
        if (playerArray != null) {
            System.arraycopy(playerArray, 0, this.players, 0, this.playerCount);
            System.arraycopy(blArray, 0, this.playerLooping, 0, this.playerCount);
            System.arraycopy(sArray, 0, this.playerIds, 0, this.playerCount);
            System.arraycopy(sArray2, 0, this.playerPlays, 0, this.playerCount);
            System.arraycopy(inputStreamArray, 0, this.playerStreams, 0, this.playerCount);
            System.arraycopy(nArray, 0, this.playerTypes, 0, this.playerCount);
        }
        this.playerCapacity = n;
    }

    /**
     * Linear search over used slots; returns -1 when id n is not loaded.
     */
    private int findPlayerSlot(int n) {
        int n2;
        for (n2 = 0; n2 < this.playerCount && this.playerIds[n2] != n; ++n2) {
        }
        if (n2 < this.playerCount) {
            return n2;
        }
        return -1;
    }

    private int allocatePlayerSlot() {
        int n;
        // An id of 0 marks a free slot; the splash sound's id is -1. When no slot is free, the
        // arrays grow by five and the count extends.
        for (n = 0; n < this.playerCount && this.playerIds[n] != 0; ++n) {
        }
        // Example: with capacity 5 and all five slots busy, the arrays grow to 10 and slot 5 is
        // returned.
        if (n == this.playerCount) {
            if (this.playerCount == this.playerCapacity) {
                this.growPlayerArrays(this.playerCapacity + 5);
            }
            ++this.playerCount;
        }
        return n;
    }

    private void prefetchPlayer(int n) {
        int n2;
        // PREFETCHED and STARTED players already count toward prefetchedCount and are not
        // prefetched again.
        if ((n2 = this.players[n].getState()) != Player.PREFETCHED && n2 != Player.STARTED) {
            // release the least used prefetched players until limits allow one more
            while (this.prefetchedCount >= this.maxPrefetched || this.bufferedBytes > this.maxBufferBytes) {
                // A candidate is another slot whose player holds resources, or any slot with a
                // player once the byte budget is exceeded. The one with the fewest starts wins.
                // Example: maxPrefetched 1 and one prefetched player give a count of 1, so that
                // player is evicted and the new one is prefetched.
                int n4 = -1;
                int n5 = Integer.MAX_VALUE;
                for (int n3 = 0; n3 < this.playerCount; ++n3) {
                    int n6;
                    if (n != n3 && this.players[n3] != null && ((n6 = this.players[n3].getState()) == Player.PREFETCHED || n6 == Player.STARTED || this.bufferedBytes > this.maxBufferBytes) && this.playerPlays[n3] < n5) {
                        n4 = n3;
                        n5 = this.playerPlays[n3];
                    }
                }
                // If nothing can be evicted, the player is left unprefetched and the method
                // returns.
                if (n4 == -1) {
                    return;
                }
                this.stopPlayer(n4, this.preloadEnabled);
            }
            try {
                this.players[n].prefetch();
                ++this.prefetchedCount;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    private void stopPlayer(int n, boolean bl) {
        int n2;
        // prefetchedCount drops only for players that held resources, keeping it equal to the
        // number in state PREFETCHED or STARTED.
        if ((n2 = this.players[n].getState()) == Player.PREFETCHED || n2 == Player.STARTED) {
            --this.prefetchedCount;
        }
        if (this.bufferedBytes > this.maxBufferBytes) {
            // Over the byte budget the player is always closed, and its bytes are dropped below as
            // well.
            bl = false;
        }
        if (bl) {
            try {
                this.players[n].stop();
                this.players[n].deallocate();
            }
            catch (Exception exception) {}
        } else {
            this.players[n].close();
            this.players[n] = null;
        }
        if (this.bufferedBytes > this.maxBufferBytes) {
            try {
                this.playerStreams[n].reset();
                // After reset, available() on a ByteArrayInputStream equals its full length, so
                // this subtracts exactly what preparePlayer added.
                this.bufferedBytes -= this.playerStreams[n].available();
                this.playerStreams[n] = null;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Builds commands, labels, forms and icons in dependency order. buildConfirmForm uses
     * yesCommand and noCommand, and the help and about forms use closeFormCommand and backCommand,
     * so those commands are created first.
     */
    public final void initUi(MainMidlet midlet) {
        this.attachAndStart(midlet);
        midlet.nameInput.removeCommand(midlet.acceptCommand);
        // Replaces the accept command of the name entry screen with one carrying the center-key
        // icon.
        midlet.acceptCommand = new com.siemens.mp.lcdui.Command(this.getString(21), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        midlet.nameInput.addCommand(midlet.acceptCommand);
        this.yesCommand = new com.siemens.mp.lcdui.Command(this.getString(90), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        this.noCommand = new Command(midlet.getString(91), Command.SCREEN, 0);
        this.backCommand = new com.siemens.mp.lcdui.Command(this.getString(35), Command.BACK, 2, Resource.getCenterKeyIcon(1));
        this.closeFormCommand = new Command("", Command.OK, 0);
        this.mainBackCommand = new Command("", Command.BACK, 0);
        this.helpLabel = midlet.getString(2);
        this.settingsLabel = midlet.getString(19);
        this.highScoreLabel = midlet.getString(1);
        this.exitLabel = midlet.getString(9);
        this.newGameLabel = midlet.getString(40);
        this.buildConfirmForm();
        // Seven icons from images 6 to 12. The menus use entries 0 to 4, and option rows use 5 for
        // off and 6 for on. A missing image leaves null.
        this.menuIcons = new Image[7];
        for (int i = 0; i < this.menuIcons.length; ++i) {
            this.menuIcons[i] = this.loadIconSafe(6 + i);
        }
        // The help text is string 200, followed by 199 and 198 when they exist.
        String string = midlet.getString(200);
        String string2 = midlet.getString(199);
        String string3 = midlet.getString(198);
        if (string2 != null) {
            string = new StringBuffer().append(string).append(string2).toString();
        }
        if (string3 != null) {
            string = new StringBuffer().append(string).append(string3).toString();
        }
        this.buildHelpForm(string);
        this.creditsLabel = midlet.getString(10);
        this.aboutForm = new Form(midlet.getString(10));
        this.appendText(this.aboutForm, new StringBuffer().append(midlet.getString(201)).append(midlet.getString(42)).append(midlet.getAppProperty("MIDlet-Version")).append("\n(2005/06/20 17:43h)").toString());
        this.aboutForm.setCommandListener(this);
        this.aboutForm.removeCommand(List.SELECT_COMMAND);
        this.aboutForm.addCommand(this.closeFormCommand);
        this.aboutForm.addCommand(this.backCommand);
    }

    /**
     * Used by the new-game prompt and, retitled to exitLabel, by the exit prompt. handleCommand
     * restores title 40 after the exit prompt is declined.
     */
    public final void buildConfirmForm() {
        this.confirmForm = new Form(this.host.getString(40));
        this.confirmForm.append(this.host.getString(41));
        this.confirmForm.addCommand(this.yesCommand);
        this.confirmForm.addCommand(this.noCommand);
        this.confirmForm.setCommandListener(this);
    }

    /**
     * Order matters because commandAction dispatches by position. The order is continue, then new
     * game (while a game runs or in the free variant), extras, high scores, settings, help,
     * credits, exit.
     */
    public final synchronized void buildMainMenu() {
        boolean bl = this.isFreeVersion();
        this.mainMenu = new List(this.host.getString(201), List.IMPLICIT);
        // The continue label is string 0 during a game; otherwise it is 13 when isFreeVersion is
        // true and 31 when not.
        this.continueLabel = this.host.getString(this.gameRunning ? 0 : (bl ? 13 : 31));
        this.mainMenu.append(this.continueLabel, this.menuIcons[0]);
        if (bl || this.gameRunning) {
            this.mainMenu.append(this.newGameLabel, this.menuIcons[0]);
        }
        Vector vector;
        if ((vector = this.getExtraMenuItems()) != null) {
            // Extras come as triples of label, icon and an Integer mask. Bit 1 shows the item
            // while no game runs, and bit 2 while one does.
            for (int n = 0; n < vector.size() / 3; ++n) {
                int n2 = (Integer)vector.elementAt(n * 3 + 2);
                if (!this.gameRunning && (n2 & 1) == 1 || this.gameRunning && (n2 & 2) == 2) {
                    this.mainMenu.append((String)vector.elementAt(n * 3), (Image)vector.elementAt(n * 3 + 1));
                }
            }
        }
        this.mainMenu.append(this.highScoreLabel, this.menuIcons[3]);
        this.mainMenu.append(this.settingsLabel, this.menuIcons[2]);
        this.mainMenu.append(this.helpLabel, this.menuIcons[1]);
        this.mainMenu.append(this.creditsLabel, this.menuIcons[1]);
        this.mainMenu.append(this.exitLabel, this.menuIcons[4]);
        this.mainMenu.setCommandListener(this);
        if (this.extraCommand != null) {
            this.mainMenu.addCommand(this.extraCommand);
        }
        this.mainMenu.addCommand(this.mainBackCommand);
        if (this.lastSelectedIndex != -1) {
            this.mainMenu.setSelectedIndex(this.lastSelectedIndex, true);
        }
    }

    public final Vector getExtraMenuItems() {
        // Returning null adds no extra menu items.
        return null;
    }

    final Image loadIconSafe(int n) {
        try {
            return this.loadImage(n);
        }
        catch (Exception exception) {
            // Missing icons become null, which List.append accepts as no image.
            return null;
        }
    }

    public final void showConfirmForm() {
        this.showScreen(this.confirmForm);
    }

    final void appendText(Form form, String string) {
        try {
            form.append(string);
        }
        catch (Exception exception) {
            // Append failures are ignored, leaving the form without the text.
            return;
        }
    }

    public final void showMainMenu() {
        this.showScreen(this.mainMenu);
    }

    public final void showCanvas() {
        this.showScreen(this);
    }

    public final void showHelp() {
        // Removes the single text item and appends it again before showing the form.
        Item item = this.helpForm.get(0);
        this.helpForm.delete(0);
        this.helpForm.append(item);
        this.showScreen(this.helpForm);
    }

    public final void showAbout() {
        this.showScreen(this.aboutForm);
    }

    /**
     * Rows are appended only for options with an index, in the order music, sound, third, fourth,
     * extras. setOptionAndRefresh uses the flag index as the row index. That matches while the two
     * fixed options sit at 0 and 1 and the other two are -1.
     */
    public final void buildOptionsList() {
        this.optionsList = new List(this.host.getString(19), List.IMPLICIT);
        if (this.musicIndex != -1) {
            this.optionsList.append(this.host.getString(3), null);
        }
        if (this.soundIndex != -1) {
            this.optionsList.append(this.host.getString(4), null);
        }
        if (this.thirdIndex != -1) {
            this.optionsList.append(this.host.getString(5), null);
        }
        if (this.fourthIndex != -1) {
            this.optionsList.append(this.host.getString(6), null);
        }
        if (this.extraNames != null) {
            for (int i = 0; i < this.extraNames.length; ++i) {
                this.optionsList.append(this.extraNames[i], null);
            }
        }
        this.optionsList.setCommandListener(this);
        this.optionsList.addCommand(this.backCommand);
        // Re-applies every flag so each row gets its on or off icon.
        this.setOptions(this.optionFlags);
        this.showScreen(this.optionsList);
    }

    public final void setOptionAndRefresh(int n, boolean bl) {
        this.setOption(n, bl);
        if (this.optionsList != null) {
            String string = this.optionsList.getString(n);
            // The row icon is menuIcons[6] when on and [5] when off.
            this.optionsList.set(n, string, this.menuIcons[bl ? 6 : 5]);
        }
    }

    public final void handleCommand(Command command, Displayable displayable) {
        this.handleCommandShortcut(command, displayable);
        if (displayable == this.mainMenu) {
            this.selectedLabel = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
        }
        // Exit asks for confirmation first. The help form is retitled with the exit label, and
        // selectedLabel records that a confirmation is pending. The next command on the help form
        // either exits (yesCommand) or restores the title and the previous state.
        if (displayable == this.mainMenu && this.selectedLabel == this.exitLabel || command == this.mainBackCommand && !this.gameRunning && this.state != 7) {
            this.prevState = this.state;
            this.selectedLabel = this.exitLabel;
            this.confirmForm.setTitle(this.exitLabel);
            this.showScreen(this.confirmForm);
            return;
        }
        // The answer to the exit prompt: yes exits; anything else returns to prevState and gives
        // confirmForm back its new-game title.
        if (displayable == this.confirmForm && this.selectedLabel == this.exitLabel) {
            if (command == this.yesCommand) {
                this.exitApp();
                return;
            }
            this.setScreenState(this.prevState);
            this.confirmForm.setTitle(this.host.getString(40));
            return;
        }
        if (command != this.backCommand && command != this.noCommand) {
            // Yes on confirmForm here answers the new-game prompt and starts a game; yes anywhere
            // else goes to the menu.
            if (command == this.yesCommand) {
                if (displayable == this.confirmForm) {
                    this.gameRunning = true;
                    this.startTask(2);
                } else {
                    this.setScreenState(1);
                }
            }
            if (displayable == this.optionsList) {
                int n = this.optionsList.getSelectedIndex();
                // Only the list's select command toggles an option.
                if (command != List.SELECT_COMMAND) {
                    return;
                }
                this.setOptionAndRefresh(n, !this.isOption(n));
                return;
            }
            if (displayable == this.mainMenu) {
                if (command == this.mainBackCommand) {
                    if (this.gameRunning) {
                        this.startTask(2);
                        return;
                    }
                    this.exitApp();
                    return;
                }
                String string;
                // Labels are matched by reference against the strings appended in buildMainMenu.
                if ((string = this.mainMenu.getString(this.mainMenu.getSelectedIndex())) == this.continueLabel) {
                    this.startTask(2);
                    return;
                }
                if (string == this.newGameLabel) {
                    this.prevState = 1;
                    this.showConfirmForm();
                    return;
                }
                if (string == this.helpLabel) {
                    this.startTask(4);
                    return;
                }
                if (string == this.highScoreLabel) {
                    this.startTask(3);
                    return;
                }
                if (string == this.creditsLabel) {
                    this.startTask(5);
                    return;
                }
                if (string == this.settingsLabel) {
                    this.startTask(6);
                    return;
                }
                if (string == this.exitLabel) {
                    this.exitApp();
                }
            }
            return;
        }
        // Back and No return to the state saved in prevState.
        this.startTask(this.prevState);
    }

    /**
     * Runs setScreenState(n) on a new thread, which run recognizes through taskThread.
     */
    final void startTask(int n) {
        this.pendingTask = n;
        this.taskThread = new Thread(this);
        this.taskThread.start();
    }

    public final void run() {
        // Threads are told apart by identity. The task thread applies pendingTask, and all other
        // threads go through runLoop.
        if (Thread.currentThread() == this.taskThread) {
            this.setScreenState(this.pendingTask);
            return;
        }
        this.runLoop();
    }

    public final void initAfterLoad(MainMidlet midlet) {
        this.initUi(midlet);
    }

    public final void buildHelpForm(String string) {
        this.helpForm = new Form(this.host.getString(2));
        StringItem stringItem = new StringItem(null, string);
        // The text starts at the left edge, and the item ends its line so nothing sits beside it.
        stringItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        this.helpForm.append(stringItem);
        this.helpForm.setCommandListener(this);
        this.helpForm.addCommand(this.closeFormCommand);
        this.helpForm.addCommand(this.backCommand);
    }

    public final void loadAndSetup(MainMidlet midlet) throws IOException {
        this.initAfterLoad(midlet);
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        // With topMargin 0 all 176 rows remain, so centerX is 66 and centerY is 88.
        screenHeight -= 2 * topMargin;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // -1 marks normal play; setScreenState and drawHud check it.
        effectType = -1;
    }

    /**
     * Sets all 11 entries to 1. They are saved the next time computeScoreSave runs.
     */
    public final void unlockAllTracks(int n) {
        for (int i = 0; i <= 10; ++i) {
            levelUnlocked[i] = 1;
        }
    }

    public final boolean isFreeVersion() {
        return false;
    }

    public final void loadResources() throws IOException {
        System.gc();
        Light.setLightOn();
        this.setLoadProgress(10);
        String string;
        // "vol" defaults to 1. The saved value comes from handleBack when settings are left.
        volumeLevel = (string = this.host.getSetting("vol")) == null ? 1 : Integer.parseInt(string);
        String string2;
        // A missing "usemusic" turns host.initialized on, and a missing "usesound" leaves
        // host.enabled off.
        if ((string2 = this.host.getSetting("usemusic")) == null) {
            this.host.initialized = true;
        } else {
            this.host.initialized = Integer.parseInt(string2) == 1;
        }
        String string3;
        if ((string3 = this.host.getSetting("usesound")) == null) {
            this.host.enabled = false;
        } else {
            this.host.enabled = Integer.parseInt(string3) == 1;
        }
        this.setLoadProgress(20);
        // Values above 2 fall back to 1; -1, the mute value, passes through.
        if (volumeLevel > 2) {
            volumeLevel = 1;
        }
        // Starts sound 181 on channel 0, looping forever at the chosen volume. startSound does
        // nothing while muted.
        this.startSound(0, 181, -1);
        textureFlags = 0;
        this.startCommand = new Command(this.getString(12), Command.BACK, 0);
        this.soundCommand = new Command(this.getString(35), Command.OK, 0);
        this.resetCommand = new Command(this.getString(58), Command.ITEM, 1);
        this.setLoadProgress(30);
        // Kart size tables: index 0 is the player and indices 1..4 the rivals.
        this.halfWidthTable[0] = 0.55f;
        this.halfWidthTable[1] = 0.95f;
        this.halfWidthTable[2] = 0.7f;
        this.halfWidthTable[3] = 1.1f;
        this.halfWidthTable[4] = 0.55f;
        this.halfLengthTable[0] = 1.4f;
        this.halfLengthTable[1] = 2.1f;
        this.halfLengthTable[2] = 1.6f;
        this.halfLengthTable[3] = 2.7f;
        this.halfLengthTable[4] = 1.4f;
        this.heightTable[0] = 0.5f;
        this.heightTable[1] = 0.7f;
        this.heightTable[2] = 0.38f;
        this.heightTable[3] = 0.95f;
        this.heightTable[4] = 0.5f;
        this.countdownImages = new Image[4];
        this.countdownImages[0] = this.loadImage(96);
        this.countdownImages[1] = this.loadImage(97);
        this.countdownImages[2] = this.loadImage(98);
        this.countdownImages[3] = this.loadImage(99);
        this.setLoadProgress(80);
        inGame = false;
        statusLabel = this.getString(70);
        lapLabel = this.getString(72);
        levelNames = new String[11];
        // Names 0 to 4 are strings 80 to 84, names 5 to 9 are the same with string 85 appended,
        // and name 10 is string 64.
        for (int i = 0; i < 5; ++i) {
            levelNames[i] = this.getString(80 + i);
            levelNames[i + 5] = new StringBuffer().append(this.getString(80 + i)).append(" ").append(this.getString(85)).toString();
        }
        levelNames[10] = this.getString(64);
        this.starImage = this.loadImage(52);
        this.dialImage = this.loadImage(54);
        this.gaugeImage = this.loadImage(55);
        this.statusImage = this.loadImage(56);
        this.coinImage = this.loadImage(57);
        this.lockIcons = new Image[2];
        this.lockIcons[0] = this.loadImage(11);
        this.lockIcons[1] = this.loadImage(12);
        this.setLoadProgress(90);
        String string4;
        // The "enabled" setting holds one digit per entry, as computeScoreSave writes it. Entry 0
        // is then forced open whatever was saved.
        if ((string4 = this.host.getSetting("enabled")) != null) {
            for (int i = 0; i <= 10; ++i) {
                levelUnlocked[i] = Integer.parseInt(string4.substring(i, i + 1));
            }
        }
        levelUnlocked[0] = 1;
        this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.setLoadProgress(100);
        // Sets the phase to 0 and raises stopRequested through resetFlags.
        this.goToScreen(0);
    }

    public final void loadTrack() throws IOException {
        try {
            this.renderer = null;
            this.stopAll();
            // Releases the three sound slots this class plays (181, 177 and 179) to free memory
            // before loading.
            this.releasePlayer(181);
            this.releasePlayer(177);
            this.releasePlayer(179);
            System.gc();
            // Track data and kart models are rebuilt only when the track changes. Setting
            // lastTrackIndex to -1 forces a reload.
            if (trackIndex != lastTrackIndex) {
                this.mainCar = null;
                for (int i = 0; i < this.rivalCount; ++i) {
                    this.rivalCars[i] = null;
                }
                if (this.kartModels != null) {
                    for (int i = 0; i < 5; ++i) {
                        this.kartModels[i] = null;
                    }
                    this.kartModels = null;
                }
                this.trackImage = null;
                this.arrowImage = null;
                this.speedoImage = null;
                this.overlaySprite = null;
                this.track = null;
                System.gc();
                this.track = new TrackLoader(this);
                // Tracks 5 to 9 load files /t0 to /t4 with the load flag set to true.
                if (trackIndex >= 5) {
                    this.track.load(new StringBuffer().append("/t").append(trackIndex - 5).toString(), true);
                } else {
                    this.track.load(new StringBuffer().append("/t").append(trackIndex).toString(), false);
                }
                // Model loading moves the race loading bar from 82 to 89, then 90 follows.
                this.loadKartModels(80);
                this.trackImage = this.loadImage(trackImageIds[trackIndex]);
                this.arrowImage = this.loadImage(53);
                this.speedoImage = this.loadImage(51);
            }
            lastTrackIndex = trackIndex;
            this.setLoadingBar(90);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Loads the five kart models, index 0 for the player and 1 to 4 for the rivals, then builds
     * the shadow and overlay models from inline arrays. Progress runs from n + 2 to n + 9.
     */
    public final void loadKartModels(int n) throws IOException {
        this.kartModels = new Model[5];
        this.kartModels[0] = new Model("_9A", null);
        this.setLoadingBar(n + 2);
        this.kartModels[1] = new Model("_9B", null);
        this.setLoadingBar(n + 4);
        this.kartModels[2] = new Model("_9C", null);
        this.setLoadingBar(n + 6);
        this.kartModels[3] = new Model("_9D", null);
        this.setLoadingBar(n + 8);
        this.kartModels[4] = new Model("_9E", null);
        this.setLoadingBar(n + 9);
        short[] sArray = new short[]{55, 0, 125, 55, 0, -125, -55, 0, 125, -55, 0, -125};
        byte[] byArray = new byte[]{-96, -96, -96, -96, -96, -96, -96, -96, -96, -96, -96, -96};
        TextureAppearance textureAppearance = new TextureAppearance(null, 13);
        this.shadowSprite = new Model(sArray, 0.01f, null, byArray, null, textureAppearance);
        short[] sArray2 = new short[]{-20, 20, 0, -20, -20, 0, 20, 20, 0, 20, -20, 0};
        short[] sArray3 = new short[]{127, 127, 127, 0, 0, 127, 0, 0};
        this.overlaySprite = new Model(sArray2, 0.01f, null, null, sArray3, new TextureAppearance("_75", 2));
        this.setLoadingBar(n + 9);
    }

    /**
     * While the effect mode runs, every request is replaced by state 1, and effect mode, inGame,
     * gameRunning and the phase are reset. Leaving it always lands on the main menu.
     */
    public final void setScreenState(int n) {
        if (effectType != -1) {
            effectType = -1;
            inGame = false;
            this.gameRunning = false;
            screenPhase = 0;
            n = 1;
        }
        this.changeState(n);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        this.frameDrawn = false;
        // Back-type commands, including startCommand and soundCommand, go to handleBack at the
        // end. Everything else is dispatched by screenPhase.
        if (command != this.backCommand && command != this.startCommand && command != this.soundCommand && command != this.mainBackCommand && command.getCommandType() != Command.BACK) {
            if (displayable == this.confirmForm) {
                this.handleCommand(command, displayable);
                return;
            }
            if (this.state == 1 && screenPhase == 0) {
                this.lastSelectedIndex = ((List)displayable).getSelectedIndex();
                // This branch dispatches by list position, not by label. The positions must follow
                // the order buildMainMenu appends items when gameRunning is false: 0 play, 1 high
                // scores, 2 settings, 3 help. Anything further, such as credits and exit, goes to
                // handleCommand.
                switch (this.lastSelectedIndex) {
                    case 0: {
                        this.goToScreen(6);
                        return;
                    }
                    case 1: {
                        this.goToScreen(7);
                        return;
                    }
                    case 2: {
                        this.goToScreen(5);
                        return;
                    }
                    case 3: {
                        this.goToScreen(8);
                        return;
                    }
                    default: {
                        this.handleCommand(command, displayable);
                        return;
                    }
                }
            }
            if (screenPhase == 9) {
                this.lastSelectedIndex = ((List)displayable).getSelectedIndex();
                // Also dispatches by position, this time in the gameRunning order: continue, new
                // game, high scores, settings, help, credits, exit. Index 0 on a finished round
                // (newRound) restarts at mode selection. Otherwise it resumes the race at phase 33
                // and disables the demo timer by setting demoTimer to -1.
                switch (this.lastSelectedIndex) {
                    case 0: {
                        if (this.newRound) {
                            lastTrackIndex = -1;
                            inGame = false;
                            this.resetFlags();
                            this.goToScreen(6);
                            break;
                        }
                        demoTimer = -1.0f;
                        this.countdown = -2;
                        this.stopAll();
                        this.goToScreen(33);
                        break;
                    }
                    case 1: {
                        this.lastSelectedIndex = 0;
                        inGame = false;
                        this.resetFlags();
                        this.goToScreen(6);
                        break;
                    }
                    case 2: {
                        this.goToScreen(7);
                        break;
                    }
                    case 3: {
                        this.goToScreen(5);
                        break;
                    }
                    case 4: {
                        this.goToScreen(8);
                        break;
                    }
                    case 5: 
                    case 6: {
                        this.handleCommand(command, displayable);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // Any non-back command in settings, including resetCommand, opens the volume list.
            if (screenPhase == 5) {
                this.goToScreen(41);
                return;
            }
            if (screenPhase == 41) {
                // Row r stores r - 1, so row 0 mutes (-1) and row 3 gives 2. Muting stops all
                // players. Returning to settings then restarts sound 181 at the new level.
                volumeLevel = ((List)displayable).getSelectedIndex() - 1;
                if (volumeLevel == -1) {
                    this.stopAll();
                }
                this.goToScreen(5);
                this.startSound(0, 181, -1);
                return;
            }
            if (screenPhase == 6) {
                int n;
                // Row 2 (mode 2) works only once track 9 is unlocked, and it starts straight at
                // track 0. Rows 0 and 1 lead to the track list.
                if ((n = ((List)displayable).getSelectedIndex()) == 2 && levelUnlocked[9] == 1) {
                    gameMode = n;
                    trackIndex = 0;
                    score = 0;
                    this.goToScreen(2);
                } else if (n < 2) {
                    gameMode = n;
                    this.goToScreen(1);
                }
                return;
            }
            if (screenPhase == 1) {
                int n = ((List)displayable).getSelectedIndex();
                // A locked track ignores the selection.
                if (levelUnlocked[n] == 1) {
                    trackIndex = n;
                    subMode = gameMode;
                    if (gameMode == 0) {
                        selectedTrack = n;
                    } else {
                        selectedTrack = n + 10;
                    }
                    score = 0;
                    this.goToScreen(2);
                }
                return;
            }
            if (screenPhase == 7) {
                int n;
                // Row 2 goes straight to table 20; rows 0 and 1 list the tracks for that category.
                subMode = n = ((List)displayable).getSelectedIndex();
                if (subMode == 2) {
                    selectedTrack = 20;
                    this.goToScreen(4);
                } else if (n < 2) {
                    this.goToScreen(3);
                }
                return;
            }
            if (screenPhase == 3) {
                selectedTrack = ((List)displayable).getSelectedIndex();
                if (subMode == 1) {
                    selectedTrack += 10;
                }
                this.goToScreen(4);
                return;
            }
            if (inGame && this.state != 8) {
                this.handleCommand(command, displayable);
                return;
            }
            // Any other case is treated as an in-game menu command: the phase becomes 9, a state
            // of 8 is recorded as 1, and the command is dispatched again.
            screenPhase = 9;
            inGame = true;
            if (this.state == 8) {
                this.state = 1;
            }
            this.commandAction(command, displayable);
            return;
        }
        // Remembers the list position before leaving a menu, so buildMainMenu can restore it.
        if (this.state == 1 && (screenPhase == 0 || screenPhase == 9) && displayable != this.aboutForm) {
            this.lastSelectedIndex = ((List)displayable).getSelectedIndex();
        }
        this.handleBack(displayable);
    }

    /**
     * Called whenever the menu is rebuilt. Race phases map to the in-game menu if a game is
     * running (gameRunning), otherwise to the main menu.
     */
    public final synchronized void resumeMenu() {
        if (screenPhase == 33 || screenPhase == 2 || screenPhase == 32 || screenPhase == 31) {
            if (this.gameRunning) {
                inGame = true;
                screenPhase = 9;
            } else {
                screenPhase = 0;
            }
        }
        this.buildMainMenu();
    }

    /**
     * Sets screenPhase, then builds or switches to that screen. List screens are created fresh
     * each time and returned; other phases return null.
     */
    public final Displayable goToScreen(int n) {
        List list = null;
        screenPhase = n;
        if (screenPhase == 0 && inGame) {
            screenPhase = 9;
        }
        this.redraw();
        switch (screenPhase) {
            case 0: {
                inGame = false;
                this.resetFlags();
                break;
            }
            case 1: {
                list = new List(this.host.getString(60), List.IMPLICIT);
                for (int i = 0; i < 10; ++i) {
                    // levelUnlocked entries index lockIcons, so they must be 0 or 1.
                    list.append(levelNames[i], this.lockIcons[levelUnlocked[i]]);
                }
                // The track list opens on the current track.
                list.setSelectedIndex(trackIndex, true);
                list.addCommand(this.startCommand);
                list.setCommandListener(this);
                Display.getDisplay(this.host).setCurrent(list);
                break;
            }
            case 2: {
                this.startPending = true;
                this.setScreenState(2);
                break;
            }
            case 3: {
                // The title is string 1 followed by category name 62 + subMode.
                list = new List(new StringBuffer().append(this.getString(1)).append(" ").append(this.getString(62 + subMode)).toString(), List.IMPLICIT);
                for (int i = 0; i < 10; ++i) {
                    list.append(levelNames[i], null);
                }
                // selectedTrack % 10 maps tables 10 to 19 back to their track rows.
                list.setSelectedIndex(selectedTrack % 10, true);
                list.addCommand(this.startCommand);
                list.setCommandListener(this);
                Display.getDisplay(this.host).setCurrent(list);
                break;
            }
            case 4: {
                this.setScreenState(3);
                break;
            }
            case 5: {
                list = new List(this.host.getString(19), List.IMPLICIT);
                // Label suffix by volume: 2 gives string 52, 1 gives 53, 0 gives 54 and -1 gives
                // 55. These are the volume list's strings in reverse order.
                list.append(new StringBuffer().append(this.host.getString(50)).append(" ").append(this.host.getString(52 + (volumeLevel == 2 ? 0 : (volumeLevel == 1 ? 1 : (volumeLevel == 0 ? 2 : 3))))).toString(), null);
                list.addCommand(this.soundCommand);
                list.addCommand(this.resetCommand);
                list.addCommand(this.mainBackCommand);
                list.setCommandListener(this);
                Display.getDisplay(this.host).setCurrent(list);
                break;
            }
            case 6: {
                list = new List(this.host.getString(61), List.IMPLICIT);
                list.append(this.getString(62), this.lockIcons[1]);
                list.append(this.getString(63), this.lockIcons[1]);
                // Row 2 (mode 2) shows the lock state of track 9.
                list.append(this.getString(64), this.lockIcons[levelUnlocked[9]]);
                list.setSelectedIndex(gameMode, true);
                list.addCommand(this.mainBackCommand);
                list.setCommandListener(this);
                Display.getDisplay(this.host).setCurrent(list);
                break;
            }
            case 7: {
                list = new List(this.getString(61), List.IMPLICIT);
                list.append(this.getString(62), null);
                list.append(this.getString(63), null);
                list.append(this.getString(64), null);
                list.setSelectedIndex(subMode, true);
                list.addCommand(this.startCommand);
                list.setCommandListener(this);
                Display.getDisplay(this.host).setCurrent(list);
                break;
            }
            case 8: {
                this.setScreenState(4);
                break;
            }
            case 9: {
                inGame = true;
                this.setScreenState(1);
                break;
            }
            case 33: {
                this.setScreenState(2);
                break;
            }
            case 41: {
                list = new List(this.getString(50), List.IMPLICIT);
                list.append(this.getString(55), null);
                list.append(this.getString(54), null);
                list.append(this.getString(53), null);
                list.append(this.getString(52), null);
                list.addCommand(this.mainBackCommand);
                list.setCommandListener(this);
                // The row is volumeLevel + 1, the inverse of the mapping in commandAction.
                list.setSelectedIndex(volumeLevel + 1, true);
                Display.getDisplay(this.host).setCurrent(list);
                break;
            }
            default: {
                break;
            }
        }
        return list;
    }

    public final void handleBack(Displayable displayable) {
        this.frameDrawn = false;
        switch (screenPhase) {
            case 0: 
            case 9: {
                // Back on a menu asks to exit, except from the about and score forms, which fall
                // through to the main menu.
                if (displayable != this.aboutForm && displayable != this.scoreForm) {
                    this.prevState = 1;
                    this.selectedLabel = this.exitLabel;
                    this.confirmForm.setTitle(this.exitLabel);
                    this.showScreen(this.confirmForm);
                    return;
                }
                break;
            }
            case 1: {
                this.goToScreen(6);
                return;
            }
            case 3: {
                this.goToScreen(7);
                return;
            }
            case 4: {
                if (subMode == 2) {
                    this.goToScreen(7);
                    return;
                }
                this.goToScreen(3);
                return;
            }
            // Leaving settings saves volumeLevel as "vol" and returns to the main menu.
            case 5: {
                String string = String.valueOf(volumeLevel);
                this.host.putSetting("vol", string, true);
                this.setScreenState(1);
                this.goToScreen(0);
                return;
            }
            case 33: {
                // Back is ignored while racing.
                return;
            }
            case 41: {
                this.goToScreen(5);
                return;
            }
            default: {
                break;
            }
        }
        // All other phases return to the main menu.
        this.setScreenState(1);
        this.goToScreen(0);
    }

    /**
     * Writes the 11 unlock flags as digits, such as "11100000000" when the first three tracks are
     * open, and the camera view. Returns elapsedMs in mode 1 and score otherwise.
     */
    public final int computeScoreSave() {
        String string = "";
        for (int i = 0; i <= 10; ++i) {
            string = new StringBuffer().append(string).append(levelUnlocked[i]).toString();
        }
        this.host.putSetting("enabled", string, true);
        String string2 = new StringBuffer().append("").append(this.cameraView).toString();
        this.host.putSetting("camera", string2, true);
        if (gameMode == 1) {
            return (int)this.elapsedMs;
        }
        return score;
    }

    public final void showScores() {
        String string;
        // Each line reads "rank. name score". Tables 10 to 19 hold times and are shown through
        // formatTime.
        if (subMode == 2) {
            string = this.getString(64);
        } else {
            string = levelNames[selectedTrack % 10];
        }
        this.scoreForm = new Form(string);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.host.entryCounts[selectedTrack]; ++i) {
            stringBuffer.append(i + 1);
            stringBuffer.append(". ");
            stringBuffer.append(this.host.entryNames[selectedTrack][i]);
            stringBuffer.append(" ");
            if (selectedTrack >= 10 && selectedTrack <= 19) {
                stringBuffer.append(this.formatTime(this.host.entryScores[selectedTrack][i]));
            } else {
                stringBuffer.append(this.host.entryScores[selectedTrack][i]);
            }
            stringBuffer.append("\n");
        }
        this.scoreForm.append(stringBuffer.toString());
        this.scoreForm.addCommand(this.backCommand);
        this.scoreForm.setCommandListener(this);
        this.showScreen(this.scoreForm);
    }

    public final synchronized void drawFrame(Graphics graphics) {
        try {
            // Clips to the play area below topMargin.
            graphics.setClip(0, topMargin, screenWidth, screenHeight);
            if (screenPhase == 40 && this.state != 7) {
                this.drawLoadingScreen(graphics);
                return;
            }
            // Outside a running race, while startRace is pending, or before the first update since
            // the last command, only black is drawn, plus drawLoading.
            if (this.state != 2 || this.startPending) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawLoading(graphics);
                return;
            }
            if (!this.frameDrawn) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawLoading(graphics);
                return;
            }
            if (this.clearScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.clearScreen = false;
            }
            this.renderer.beginFrame(graphics);
            try {
                switch (screenPhase) {
                    case 31: {
                        this.drawRaceScene(graphics);
                        this.drawHud(graphics);
                        break;
                    }
                    case 32: 
                    case 33: 
                    case 34: {
                        this.drawRaceScene(graphics);
                        this.drawHud(graphics);
                        // In the in-car view, the overlay model is drawn in its own renderer pass
                        // on top, turned by Kart.steerAngle.
                        if (this.cameraMode == 0) {
                            this.renderer.clearFrame(graphics);
                            this.renderer.renderMeshWithCamera(this.overlaySprite, 0.0f, 0.33f, 0.4f, 0.0f, 0.0f, Kart.steerAngle);
                            this.renderer.endFrame();
                        }
                        break;
                    }
                    default: {
                        // Any other race phase is drawn as a black screen.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    }
                }
            }
            catch (Exception exception) {}
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void setLoadingBar(int n) {
        this.loadingPercent = n;
        this.redraw();
    }

    /**
     * The red fill is loadingPercent pixels wide inside a 102-pixel yellow frame, centered
     * horizontally 30 rows below centerY, so 100 fills it.
     */
    public final void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.loadingPercent == 0) {
            return;
        }
        this.drawTextFont(graphics, this.getString(32), centerX, centerY, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 2);
        graphics.setColor(0xFFFF00);
        graphics.drawRect(screenWidth / 2 - 50 - 1, centerY + 29, 102, 5);
        graphics.setColor(0xFF0000);
        graphics.fillRect(screenWidth / 2 - 50, centerY + 30, this.loadingPercent, 4);
    }

    public final void drawRaceScene(Graphics graphics) {
        int n;
        // Track nodes are grouped into sections of nodesPerSection, and the neighbouring sections
        // wrap. On a 10-section track, the section after 9 is 0 and the one before 0 is 9.
        this.cameraSection = this.cameraNode.index / this.track.nodesPerSection;
        int n2 = this.cameraSection + 1;
        int n3;
        if ((n3 = this.cameraSection - 1) < 0) {
            n3 = this.track.sectionCount - 1;
        }
        if (n2 == this.track.sectionCount) {
            n2 = 0;
        }
        // The background is drawn at scrollX and scrollX + 240 so it tiles horizontally, 110
        // pixels above the far point's projected row.
        graphics.drawImage(this.trackImage, (int)this.scrollX, (int)(this.farPointScreen[1] - 110.0f), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.trackImage, (int)this.scrollX + 240, (int)(this.farPointScreen[1] - 110.0f), Graphics.TOP | Graphics.LEFT);
        this.renderer.clearFrame(graphics);
        // draw the sections ahead of or behind the camera, depending on where it looks
        if (this.viewAlongTrack > 0.5f) {
            this.renderer.renderMesh(this.track.segments[n2][0]);
            this.renderer.renderMesh(this.track.segments[n2][1]);
            this.renderer.renderMesh(this.track.segments[this.cameraSection][0]);
            this.renderer.renderMesh(this.track.segments[this.cameraSection][1]);
            if (this.track.objects[n2] != null) {
                for (n = 0; n < this.track.objects[n2].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[n2].elementAt(n));
                }
            }
            if (this.track.objects[this.cameraSection] != null) {
                for (n = 0; n < this.track.objects[this.cameraSection].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[this.cameraSection].elementAt(n));
                }
            }
            if (this.track.items[this.cameraSection] != null) {
                for (n = 0; n < this.track.items[this.cameraSection].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[this.cameraSection].elementAt(n), (TransformHelper)this.track.itemParts[this.cameraSection].elementAt(n));
                }
            }
            if (this.track.items[n2] != null) {
                for (n = 0; n < this.track.items[n2].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[n2].elementAt(n), (TransformHelper)this.track.itemParts[n2].elementAt(n));
                }
            }
            // Rivals with a positive wrapDelta against the player's node are drawn here, before
            // the player's car; the rest come in the second pass, so each rival is drawn once.
            for (n = 0; n < this.rivalCount; ++n) {
                if (this.track.wrapDelta(this.rivalCars[n].currentSegment.index, this.mainCar.currentSegment.index) > 0) {
                    this.renderer.renderMeshWith(this.rivalCars[n].model, this.rivalCars[n].bodyTransform);
                }
            }
        } else if (this.viewAlongTrack < -0.5f) {
            this.renderer.renderMesh(this.track.segments[n3][0]);
            this.renderer.renderMesh(this.track.segments[n3][1]);
            this.renderer.renderMesh(this.track.segments[this.cameraSection][0]);
            this.renderer.renderMesh(this.track.segments[this.cameraSection][1]);
            if (this.track.objects[n3] != null) {
                for (n = 0; n < this.track.objects[n3].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[n3].elementAt(n));
                }
            }
            if (this.track.objects[this.cameraSection] != null) {
                for (n = 0; n < this.track.objects[this.cameraSection].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[this.cameraSection].elementAt(n));
                }
            }
            if (this.track.items[n3] != null) {
                for (n = 0; n < this.track.items[n3].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[n3].elementAt(n), (TransformHelper)this.track.itemParts[n3].elementAt(n));
                }
            }
            if (this.track.items[this.cameraSection] != null) {
                for (n = 0; n < this.track.items[this.cameraSection].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[this.cameraSection].elementAt(n), (TransformHelper)this.track.itemParts[this.cameraSection].elementAt(n));
                }
            }
            for (n = 0; n < this.rivalCount; ++n) {
                if (this.track.wrapDelta(this.rivalCars[n].currentSegment.index, this.mainCar.currentSegment.index) < 0) {
                    this.renderer.renderMeshWith(this.rivalCars[n].model, this.rivalCars[n].bodyTransform);
                }
            }
        } else {
            // A sideways view draws all three sections, and all rivals go in the second pass.
            this.renderer.renderMesh(this.track.segments[n2][0]);
            this.renderer.renderMesh(this.track.segments[n2][1]);
            this.renderer.renderMesh(this.track.segments[this.cameraSection][0]);
            this.renderer.renderMesh(this.track.segments[this.cameraSection][1]);
            this.renderer.renderMesh(this.track.segments[n3][0]);
            this.renderer.renderMesh(this.track.segments[n3][1]);
            if (this.track.objects[n2] != null) {
                for (n = 0; n < this.track.objects[n2].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[n2].elementAt(n));
                }
            }
            if (this.track.objects[this.cameraSection] != null) {
                for (n = 0; n < this.track.objects[this.cameraSection].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[this.cameraSection].elementAt(n));
                }
            }
            if (this.track.objects[n3] != null) {
                for (n = 0; n < this.track.objects[n3].size(); ++n) {
                    this.renderer.renderObject((ShadowSprite)this.track.objects[n3].elementAt(n));
                }
            }
            if (this.track.items[n2] != null) {
                for (n = 0; n < this.track.items[n2].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[n2].elementAt(n), (TransformHelper)this.track.itemParts[n2].elementAt(n));
                }
            }
            if (this.track.items[this.cameraSection] != null) {
                for (n = 0; n < this.track.items[this.cameraSection].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[this.cameraSection].elementAt(n), (TransformHelper)this.track.itemParts[this.cameraSection].elementAt(n));
                }
            }
            if (this.track.items[n3] != null) {
                for (n = 0; n < this.track.items[n3].size(); ++n) {
                    this.renderer.renderMeshWith((Model)this.track.items[n3].elementAt(n), (TransformHelper)this.track.itemParts[n3].elementAt(n));
                }
            }
        }
        // The player's car and shadow are hidden in the in-car view, and they blink while a
        // reset's freezeTimer runs.
        if (this.cameraMode != 0 && (freezeTimer < 0.0f || flashPhase > 0.15f)) {
            this.renderer.renderMeshWith(this.shadowSprite, this.mainCar.shadowTransform);
            this.renderer.renderMeshWith(this.mainCar.model, this.mainCar.bodyTransform);
        }
        if (this.viewAlongTrack > 0.5f) {
            for (n = 0; n < this.rivalCount; ++n) {
                if (this.track.wrapDelta(this.rivalCars[n].currentSegment.index, this.mainCar.currentSegment.index) <= 0) {
                    this.renderer.renderMeshWith(this.rivalCars[n].model, this.rivalCars[n].bodyTransform);
                }
            }
        } else if (this.viewAlongTrack < -0.5f) {
            for (n = 0; n < this.rivalCount; ++n) {
                if (this.track.wrapDelta(this.rivalCars[n].currentSegment.index, this.mainCar.currentSegment.index) >= 0) {
                    this.renderer.renderMeshWith(this.rivalCars[n].model, this.rivalCars[n].bodyTransform);
                }
            }
        } else {
            for (n = 0; n < this.rivalCount; ++n) {
                this.renderer.renderMeshWith(this.rivalCars[n].model, this.rivalCars[n].bodyTransform);
            }
        }
        if (this.countdown > -1) {
            this.drawCountdown(graphics);
        }
        this.renderer.endFrame();
    }

    public final void drawCountdown(Graphics graphics) {
        // countdown indexes countdownImages, which has four entries, so it must stay between 0 and
        // 3 while this runs. Each image shows only for the first 500 ms of its 1 s step.
        if (this.phaseTimer < 0L) {
            return;
        }
        if (this.phaseTimer < 500L) {
            graphics.drawImage(this.countdownImages[this.countdown], centerX, centerY / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void drawHud(Graphics graphics) {
        if (screenPhase == 31) {
            return;
        }
        // In effect mode, only string 22 blinks in the corner.
        if (effectType != -1) {
            if (flashPhase < 0.2f) {
                graphics.drawString(this.getString(22), screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            return;
        }
        int n;
        // In-car layout: a band, the gauge and dial images, and two 8-pixel needles, white for the
        // car's speed and red for speedKmh. The angle is value * 5 - 25 degrees, so 0 points at
        // -25 degrees and 20 at 75.
        if (this.cameraMode == 0) {
            n = 0;
            graphics.setColor(10687522);
            graphics.fillRect(0, screenHeight - 48, screenWidth, 18);
            graphics.drawImage(this.gaugeImage, 0, screenHeight - 33, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.dialImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            float f = (float)Math.toRadians(Math.abs(this.mainCar.speed) * 5.0f - 25.0f);
            int n3 = (int)(8.0f * (float)Math.cos(f));
            int n4 = (int)(8.0f * (float)Math.sin(f));
            float f2 = (float)Math.toRadians(speedKmh * 5.0f - 25.0f);
            int n5 = (int)(8.0f * (float)Math.cos(f2));
            int n6 = (int)(8.0f * (float)Math.sin(f2));
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(48, screenHeight - 8, 48 - n3, screenHeight - 8 - n4);
            graphics.setColor(0xFF0000);
            graphics.drawLine(82, screenHeight - 8, 82 - n5, screenHeight - 8 - n6);
        } else {
            // Chase layout: a 14-pixel black strip with the speedometer at the right and a
            // 12-pixel needle. n becomes the row for the score text.
            float f = (float)Math.toRadians(Math.abs(this.mainCar.speed) * 5.0f - 25.0f);
            int n7 = (int)(12.0f * (float)Math.cos(f));
            int n8 = (int)(12.0f * (float)Math.sin(f));
            graphics.setColor(0);
            n = screenHeight - 14;
            graphics.fillRect(0, n, screenWidth, 14);
            graphics.drawImage(this.speedoImage, screenWidth, screenHeight + 4, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(screenWidth - 17, screenHeight - 9, screenWidth - 17 - n7, screenHeight - 9 - n8);
        }
        ++n;
        if (gameMode != 1) {
            float f;
            // Fuel bar height is 80 * fuel / maxFuel. f4 is the part of the leg left over after
            // progress and fuel shares. At progress 0.5 and fuel 0.6 it is -0.1 and the bar is
            // green. At fuel 0.4 it is 0.1 and yellow. At fuel 0.25 it is 0.25 and the bar blinks
            // red.
            if ((f = (float)progress / maxProgress) < 0.0f) {
                f = 0.0f;
            }
            float f3 = Math.min(fuel / maxFuel, 1.0f);
            int n9 = (int)(80.0f * f3);
            float f4;
            if ((f4 = 1.0f - f - f3) <= 0.0f) {
                graphics.setColor(65280);
                graphics.fillRect(1, 40, 4, n9);
                graphics.setColor(0);
                graphics.fillRect(1, 40 + n9, 4, 80 - n9);
            } else if (f4 < 0.2f) {
                graphics.setColor(0xFFFF00);
                graphics.fillRect(1, 40, 4, n9);
                graphics.setColor(0);
                graphics.fillRect(1, 40 + n9, 4, 80 - n9);
            } else if (flashPhase < 0.15f) {
                graphics.setColor(0xFF0000);
                graphics.fillRect(1, 40, 4, n9);
                graphics.setColor(0);
                graphics.fillRect(1, 40 + n9, 4, 80 - n9);
            } else {
                graphics.setColor(0);
                graphics.fillRect(1, 40, 4, 80);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(1, 40, 4, 80);
            graphics.setColor(0xFFFFFF);
            if (progress < 0) {
                progress = 0;
            }
            // The progress marker moves from y 117 at the start of a leg to y 40 at its end.
            graphics.fillRect(0, 117 - (int)(77.0f * f), 7, 3);
            this.drawTextFont(graphics, new StringBuffer().append("").append(score).toString(), 2, n, Graphics.TOP | Graphics.LEFT, hudColor, 0);
        } else {
            // Mode 1 shows elapsed time instead, and zeroes speedKmh here on each drawn frame.
            speedKmh = 0.0f;
            this.drawTextFont(graphics, this.formatTime(this.elapsedMs), centerX, n, Graphics.TOP | Graphics.HCENTER, hudColor, 0);
        }
        if (crashTimer < 0.0f) {
            graphics.drawImage(this.arrowImage, centerX, centerY - 20, Graphics.VCENTER | Graphics.HCENTER);
        }
        // During a boost the stars blink every 0.1 s. There is one star per 10 of speedKmh, four
        // at most since speedKmh stops at 41.
        if (boostTimer < 0.0f || (int)(boostTimer * 10.0f) % 2 == 0) {
            if (speedKmh > 40.0f) {
                graphics.drawImage(this.starImage, screenWidth, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (speedKmh > 30.0f) {
                graphics.drawImage(this.starImage, screenWidth - 11, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (speedKmh > 20.0f) {
                graphics.drawImage(this.starImage, screenWidth - 22, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (speedKmh > 10.0f) {
                graphics.drawImage(this.starImage, screenWidth - 33, 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // statusKind -1 shows nothing, and kinds 4 and 6 skip the status image.
        if (statusKind != -1) {
            if (statusKind != 4 && statusKind != 6) {
                graphics.drawImage(this.statusImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            switch (statusKind) {
                case 0: 
                case 3: {
                    if (flashPhase < 0.15f) {
                        this.drawTextFont(graphics, statusLabel, centerX, centerY - 13, Graphics.TOP | Graphics.HCENTER, 65280, 1);
                    }
                    this.drawTextFont(graphics, new StringBuffer().append("").append(bonusScore).toString(), centerX, centerY - 2, Graphics.TOP | Graphics.HCENTER, 8947967, 1);
                    break;
                }
                case 1: {
                    if (flashPhase < 0.15f) {
                        this.drawTextFont(graphics, this.getString(71), centerX, centerY - 9 + 3, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 1);
                    }
                    break;
                }
                case 2: {
                    if (flashPhase < 0.15f) {
                        this.drawTextFont(graphics, this.formatTime(this.elapsedMs), centerX, centerY - 9, Graphics.TOP | Graphics.HCENTER, 65280, 2);
                    }
                    break;
                }
                case 6: {
                    graphics.setColor(0);
                    graphics.fillRoundRect(2, centerY / 2, screenWidth - 4, centerY, 15, 15);
                    if (flashPhase < 0.15f) {
                        this.drawTextFont(graphics, this.getString(77), centerX, centerY - 2, Graphics.TOP | Graphics.HCENTER, 65280, 2);
                    }
                    this.drawTextFont(graphics, this.getString(76), centerX, centerY - 13, Graphics.TOP | Graphics.HCENTER, 65280, 2);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The lap number shows for a second after each lap, counting from 1.
        if (lapFlashTimer > 0.0f) {
            graphics.setColor(0);
            graphics.fillRoundRect(centerX - 30, centerY / 2 - 5, 60, 30, 15, 10);
            if (flashPhase < 0.15f) {
                this.drawText(graphics, new StringBuffer().append(lapLabel).append(" ").append(this.lapIndex + 1).toString(), centerX, centerY / 2 + 3, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
            }
        }
        if (coinFlashTimer > 0.0f && flashPhase < 0.15f) {
            graphics.drawImage(this.coinImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            this.drawText(graphics, new StringBuffer().append("").append(coinCount).toString(), centerX - 2, centerY - 5 + 3, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }
    }

    public final void drawText(Graphics graphics, String string, int n, int n2, int n3, int n4) {
        // Style 1 selects smallFont.
        this.drawTextFont(graphics, string, n, n2, n3, n4, 1);
    }

    /**
     * Style 0 selects largeFont; any other value selects smallFont.
     */
    public final void drawTextFont(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5) {
        if (n5 == 0) {
            graphics.setFont(this.largeFont);
        } else {
            graphics.setFont(this.smallFont);
        }
        graphics.setColor(n4);
        graphics.drawString(string, n, n2, n3);
    }

    /**
     * Formats ms as minutes:seconds:hundredths. 83456 gives "1:23:45" and 5050 gives "0:05:05".
     */
    public final String formatTime(long l) {
        int n = (int)(l % 1000L);
        int n2 = (int)(l % 60000L / 1000L);
        int n3 = (int)(l / 60000L);
        String string = new StringBuffer().append(String.valueOf(n3)).append(":").toString();
        if (n2 < 10) {
            string = new StringBuffer().append(string).append("0").toString();
        }
        string = new StringBuffer().append(string).append(n2).toString();
        string = new StringBuffer().append(string).append(":").toString();
        if (n < 100) {
            string = new StringBuffer().append(string).append("0").toString();
        }
        return new StringBuffer().append(string).append(n / 10).toString();
    }

    /**
     * Puts the player back on its current node at base speed for 1000 points, never going below 0.
     * It reseats the rivals near the player and blocks the next reset for 2 s.
     */
    public final void resetRace() {
        this.speedScale = 1.0f;
        speedKmh = 0.0f;
        boostTimer = -1.0f;
        score -= 1000;
        if (score < 0) {
            score = 0;
        }
        Kart.boosting = false;
        this.mainCar.reset();
        this.mainCar.moveTo(this.mainCar.currentSegment.position[0], this.mainCar.currentSegment.position[2]);
        this.mainCar.maxSpeed = 20.0f;
        this.mainCar.acceleration = 6.0f;
        this.mainCar.updateTransforms();
        this.mainCar.updateShadow();
        this.placeRivals();
        freezeTimer = 2.0f;
    }

    public final void startRace() {
        try {
            this.setLoadingBar(1);
            this.state = 2;
            this.newRound = true;
            this.frameDrawn = false;
            this.rivalsMoved = true;
            bonusFlag = 0;
            this.stopAll();
            speedKmh = 0.0f;
            boostTimer = -1.0f;
            coinCount = 0;
            coinFlashTimer = -1.0f;
            crashTimer = 0.0f;
            this.elapsedMs = 0L;
            freezeTimer = -1.0f;
            String string = this.host.getSetting("camera");
            // Camera view: the view last chosen by the camera key, else the saved "camera"
            // setting, else 1.
            if (this.savedCamera == -1) {
                if (string != null) {
                    this.setCameraMode(Integer.parseInt(string));
                } else {
                    this.setCameraMode(1);
                }
            } else {
                this.setCameraMode(this.savedCamera);
            }
            screenPhase = 40;
            effectType = -1;
            effectTimer = -1.0f;
            effectPulse = -1.0f;
            try {
                this.loadTrack();
            }
            catch (Exception exception) {}
            // Needs the screen geometry from loadAndSetup. The perspective uses the play area's
            // aspect, 132 / 176 = 0.75 with topMargin 0.
            this.renderer = new SceneRenderer(screenWidth, screenHeight, topMargin);
            this.renderer.setBackgroundColor(0);
            this.renderer.setPerspective(70.0f, (float)screenWidth / screenHeight, 0.1f, 2000.0f);
            this.setLoadingBar(91);
            this.phaseTimer = -500L;
            this.countdown = -1;
            // Fuel for one leg is half the node count times the track's rate. 200 nodes on track 0
            // give 100 * 0.46 = 46 seconds.
            maxFuel = (this.track.nodeCount >> 1) * trackSpeed[trackIndex];
            fuel = maxFuel;
            // One leg is half the track, at 6 progress units per node.
            maxProgress = this.track.nodeCount / 2 * 6;
            progress = 0;
            activeSlot = 0;
            this.setLoadingBar(92);
            // The refuel nodes are the start node and the node half a lap on, wrapped. Start 119
            // on 200 nodes gives 119 and 19.
            segmentRange[0] = trackStartSegment[trackIndex];
            segmentRange[1] = segmentRange[0] + this.track.nodeCount / 2;
            if (segmentRange[1] >= this.track.nodeCount) {
                segmentRange[1] -= this.track.nodeCount;
            }
            statusKind = -1;
            this.collectedMask = 0;
            this.setLoadingBar(93);
            Kart.allKarts.removeAllElements();
            this.mainCar = new Kart(this, -1, true);
            this.mainCar.model = this.kartModels[0];
            this.mainCar.setDimensions(this.halfWidthTable[0], this.halfLengthTable[0], this.heightTable[0]);
            Kart.registerKart(this.mainCar);
            Kart.braking = false;
            Kart.boosting = false;
            Kart.steerDirection = 0;
            this.mainCar.currentSegment = this.track.nodes[trackStartSegment[trackIndex]];
            this.mainCar.reset();
            this.mainCar.state = 0;
            if (gameMode == 1) {
                this.mainCar.maxSpeed = 30.0f;
                this.mainCar.acceleration = 8.0f;
            } else {
                this.mainCar.maxSpeed = 20.0f;
                this.mainCar.acceleration = 6.0f;
            }
            this.lapIndex = 0;
            this.setLoadingBar(96);
            this.totalLives = startLives;
            if (gameMode != 1) {
                // Only modes 0 and 2 race against rivals.
                this.rivalCount = 3;
            } else {
                this.rivalCount = 0;
            }
            this.mainCar.moveTo(this.mainCar.currentSegment.position[0], this.mainCar.currentSegment.position[2]);
            this.mainCar.updateTransforms();
            this.mainCar.updateShadow();
            for (int i = 0; i < this.rivalCount; ++i) {
                // Size table index 0 belongs to the player. Rivals cycle through entries 1..4,
                // and the same index picks their sprite.
                int n = i % 4 + 1;
                this.rivalCars[i] = new Kart(this, -1, false);
                this.rivalCars[i].setDimensions(this.halfWidthTable[n], this.halfLengthTable[n], this.heightTable[n]);
                Kart.registerKart(this.rivalCars[i]);
                this.rivalCars[i].model = new Model(this.kartModels[n]);
            }
            this.placeRivals();
            this.setLoadingBar(97);
            VectorMath.copy(this.mainCar.prevPosition, this.mainCar.position);
            for (int i = 0; i < this.rivalCount; ++i) {
                VectorMath.copy(this.rivalCars[i].prevPosition, this.rivalCars[i].position);
            }
            this.activeCar = this.mainCar;
            this.cameraNode = this.activeCar.currentSegment;
            this.eyeOffset[0] = 0.0f;
            this.eyeOffset[1] = 0.0f;
            this.eyeOffset[2] = 1.0f;
            // The intro orbit always uses the chase camera; the chosen view returns when the orbit
            // ends.
            this.cameraMode = 1;
            this.orbitAngle = 90.0f;
            this.speedScale = 1.0f;
            this.renderer.setBackgroundColor(0);
            this.setLoadingBar(98);
            // Needs the renderer, activeCar and cameraNode set above.
            this.updateCameraState();
            screenPhase = 31;
            this.clearScreen = true;
            if (gameMode != 2) {
                demoTimer = 10.0f;
            } else {
                demoTimer = -1.0f;
            }
            this.setLoadingBar(99);
            // Seeds the scroll state from this first pose and centres the strip, so the first race
            // frame scrolls only by real camera motion.
            this.prevFarPoint[0] = this.eyePosition[0] - 1000.0f * this.renderer.forward[0];
            this.prevFarPoint[2] = this.eyePosition[2] - 1000.0f * this.renderer.forward[2];
            this.prevRight[0] = this.renderer.right[0];
            this.prevRight[1] = this.renderer.right[1];
            this.prevRight[2] = this.renderer.right[2];
            this.scrollX = -120.0f;
            this.state = 2;
            this.resumePending = true;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Each rival starts 3 to 12 nodes ahead of the player, wrapped by nodeCount, with a top speed
     * of 12. Rival 0 always takes lane side 1, and the others take a random side. startDistance
     * records the distance it starts from.
     */
    public final void placeRivals() {
        for (int i = 0; i < this.rivalCount; ++i) {
            if (i != 0) {
                this.rivalCars[i].laneSide = this.random.nextInt(2);
            } else {
                this.rivalCars[0].laneSide = 1;
            }
            this.rivalCars[i].currentSegment = this.track.nodes[(this.mainCar.currentSegment.index + this.random.nextInt(10) + 3) % this.track.nodeCount];
            this.rivalCars[i].reset();
            this.rivalCars[i].updateTransforms();
            this.rivalCars[i].state = 2;
            this.rivalCars[i].state = 1;
            this.rivalCars[i].maxSpeed = 12.0f;
            this.rivalCars[i].updateLanePosition();
            this.rivalCars[i].startDistance = this.rivalCars[i].trackDistance;
        }
    }

    public final void update(long l) {
        this.frameMillis = l;
        // One key snapshot per frame; every bit test below reads it.
        keyStateSnapshot = this.readKeyState();
        if (this.startPending) {
            this.startPending = false;
            try {
                this.startRace();
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
        if (this.resumePending) {
            this.resumePending = false;
            this.newRound = false;
            return;
        }
        // A zero delta skips the frame and leaves frameDrawn as it was.
        if (l == 0L) {
            return;
        }
        // Deltas are capped at 166 ms, so f never exceeds 0.166 s and a long pause cannot jump the
        // simulation.
        if (l > 166L) {
            l = 166L;
        }
        float f = l * 0.001f;
        flashPhase -= f;
        if (flashPhase < 0.0f) {
            flashPhase = 0.3f;
        }
        // Labeled blocks. break block1 skips to the end with only frameDrawn set. break block2
        // skips the camera key and countdown but runs the shared simulation. A plain break out of
        // the switch runs both.
        block1: {
            block2: {
                switch (screenPhase) {
                    case 31: {
                        this.orbitAngle += f * 100.0f;
                        // Ends the intro after a full turn, restores the chosen view, and starts
                        // the countdown at 3.
                        if (this.orbitAngle > 360.0f) {
                            this.orbitAngle = 0.0f;
                            this.phaseTimer = -500L;
                            this.setCameraMode(this.cameraView);
                            if (this.cameraMode == 0) {
                                VectorMath.copy(this.eyePosition, this.activeCar.position);
                                this.eyePosition[1] += 0.9f;
                                VectorMath.copy(this.eyeOffset, this.activeCar.forwardAxis);
                                VectorMath.scaleInPlace(this.eyeOffset, -4.0f);
                            }
                            this.updateCameraState();
                            screenPhase = 32;
                            this.countdown = 3;
                            break block1;
                        }
                        if (this.cameraMode != 0) {
                            if (this.cameraView == 0) {
                                this.updateNormalDrive();
                                break block1;
                            }
                            this.updateLaunch();
                            break block1;
                        }
                        this.updateNormalDrive();
                        break block1;
                    }
                    case 32: {
                        break;
                    }
                    case 33: {
                        // When demoTimer runs out, the race turns into the effect mode. The
                        // player's car hands over to track following, rivals are dropped, and the
                        // camera cycles random shots. The back bit then returns to the main menu.
                        if (demoTimer > 0.0f) {
                            demoTimer -= f;
                            if (demoTimer < 0.0f) {
                                effectType = 1;
                                effectTimer = 3.0f;
                                effectPulse = 1.0f;
                                this.mainCar.state = 1;
                                VectorMath.copy(this.mainCar.forwardAxis, this.mainCar.currentSegment.forward);
                                this.mainCar.startDistance = 0.0f;
                                this.mainCar.targetSegment = this.mainCar.currentSegment;
                                this.rivalCount = 0;
                                this.setCameraMode(1);
                            }
                        }
                        // Fuel drains one unit per second of racing, and elapsedMs counts race
                        // time. progress measures from the current leg's refuel node, 6 per node,
                        // plus the car's searchHint[0].
                        fuel -= f;
                        this.elapsedMs += this.frameMillis;
                        progress = this.track.wrapDelta(this.mainCar.currentSegment.index, segmentRange[activeSlot]) * 6 + (int)this.mainCar.searchHint[0];
                        if (effectType == -1) {
                            // Mode 0 ends the race when fuel runs out. In mode 2, each frame
                            // subtracts 5 * f and truncates, so a 50 ms frame takes 100 to 99.
                            if (gameMode == 0 && fuel < 0.0f) {
                                this.finishRace();
                            }
                            if (gameMode == 2 && fuel < 0.0f && score > 0) {
                                score = (int)(score - 5.0f * f);
                            }
                        }
                        if (fuel < 0.0f) {
                            fuel = 0.0f;
                        }
                        if (lapFlashTimer > 0.0f) {
                            lapFlashTimer -= f;
                        }
                        if (effectType == -1) {
                            if (freezeTimer > 0.0f) {
                                freezeTimer -= f;
                            } else if ((keyStateSnapshot & 0x800L) != 0L) {
                                this.resetRace();
                            }
                            // Bit 0x4000 saves the camera view and opens the in-game menu.
                            if ((keyStateSnapshot & 0x4000L) != 0L) {
                                String string = new StringBuffer().append("").append(this.cameraView).toString();
                                this.host.putSetting("camera", string, true);
                                this.goToScreen(9);
                                return;
                            }
                            // A boost needs speedKmh above 10 and no boost running. It lasts 2 s
                            // per full 10 of speedKmh, so 25 gives 4 s.
                            if ((keyStateSnapshot & 0x100000L) != 0L && boostTimer < 0.0f && speedKmh > 10.0f) {
                                this.mainCar.maxSpeed = 30.0f;
                                this.mainCar.acceleration = 8.0f;
                                boostTimer = (int)(speedKmh / 10.0f) * 2.0f;
                                Kart.boosting = true;
                            }
                            break;
                        }
                        if ((keyStateSnapshot & 0x4000L) != 0L) {
                            this.goToScreen(0);
                            return;
                        }
                        break;
                    }
                    case 34: {
                        break block2;
                    }
                    default: {
                        break block1;
                    }
                }
                if (effectType == -1) {
                    // Bit 0x400 cycles the view once per press, and that view becomes the one
                    // startRace restores next time.
                    if ((keyStateSnapshot & 0x400L) != 0L) {
                        if (!cameraKeyHeld) {
                            this.setCameraMode(-1);
                        }
                        this.savedCamera = this.cameraView;
                        cameraKeyHeld = true;
                    } else {
                        cameraKeyHeld = false;
                    }
                }
                this.phaseTimer += this.frameMillis;
                if (this.countdown > -2 && this.phaseTimer > 1000L) {
                    --this.countdown;
                    this.phaseTimer = 0L;
                    // At 0, racing starts while image 0 still shows for its 500 ms. One second
                    // later countdown reaches -1 and is set to -2.
                    if (this.countdown == 0) {
                        screenPhase = 33;
                    } else if (this.countdown == -1) {
                        this.countdown = -2;
                    }
                }
            }
            // coinCount resets once the coin display time is over.
            if (coinFlashTimer > 0.0f) {
                coinFlashTimer -= f;
            } else {
                coinCount = 0;
            }
            if (screenPhase == 34) {
                speedKmh = 0.0f;
                crashTimer = 0.0f;
                // Leftover fuel drains at 5 units per second into about 100 points per second, so
                // 10 fuel gives about 200 points, added to both score and bonusScore.
                if (fuel > 0.0f) {
                    fuel -= 5.0f * f;
                    score = (int)(score + f * scoreRate);
                    bonusScore = (int)(bonusScore + f * scoreRate);
                    if (fuel < 0.0f) {
                        fuel = 0.0f;
                    }
                } else {
                    // After the drain, stopTimer runs down. In mode 2, statusKind 3 turns into 4
                    // for 4 more seconds before the next track starts, and after the last track
                    // (statusKind 6) play returns to the menu. Other modes return to the menu.
                    stopTimer -= f;
                    if (gameMode == 2) {
                        if (statusKind == 4) {
                            if (stopTimer < 0.0f) {
                                this.startPending = true;
                                inGame = false;
                                return;
                            }
                        } else if (stopTimer < 0.0f) {
                            if (statusKind == 6) {
                                this.goToScreen(0);
                                return;
                            }
                            statusKind = 4;
                            stopTimer = 4.0f;
                            return;
                        }
                    } else if (stopTimer < 0.0f) {
                        this.goToScreen(0);
                        return;
                    }
                }
                // Finish view: a chase camera behind the car, raised by eyeHeight, zooming out to
                // 1.5 and orbiting at 18 degrees per second.
                this.cameraMode = 1;
                this.orbitAngle += f * 18.0f;
                VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f);
                this.eyeOffset[1] = eyeHeight;
                if (this.orbitZoom < 1.5f) {
                    this.orbitZoom += 0.2f * f;
                }
                this.eyeOffset[1] *= this.orbitZoom;
                this.eyeOffset[2] *= this.orbitZoom;
                camera.setIdentity();
                camera.rotateY(this.orbitAngle);
                camera.transformPoint(this.eyeOffset);
            } else if (effectTimer > 0.0f) {
                effectPulse -= f;
                if (effectPulse < 0.0f) {
                    effectPulse = 1.0f;
                }
                effectTimer -= f;
                if (effectTimer < 0.0f) {
                    effectTimer = 2.0f + this.random.nextFloat() * 3.0f;
                    effectType = this.random.nextInt(4);
                    switch (effectType) {
                        case 0: {
                            this.cameraMode = 2;
                            // Shot 0 fixes the eye at the left edge of the node four ahead,
                            // eyeHeight above that node's centre.
                            this.eyePosition[0] = this.mainCar.currentSegment.next.next.next.next.leftBound[0];
                            this.eyePosition[1] = this.mainCar.currentSegment.next.next.next.next.position[1] + eyeHeight;
                            this.eyePosition[2] = this.mainCar.currentSegment.next.next.next.next.leftBound[2];
                            break;
                        }
                        case 1: {
                            this.cameraMode = 1;
                            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f);
                            this.eyeOffset[1] = eyeHeight;
                            break;
                        }
                        case 2: {
                            this.cameraMode = 1;
                            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f);
                            this.eyeOffset[1] = eyeHeight;
                            TransformHelper rotation = new TransformHelper();
                            rotation.rotateY(this.random.nextInt(360));
                            rotation.transformPoint(this.eyeOffset);
                            break;
                        }
                        case 3: {
                            this.cameraMode = 1;
                            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f);
                            this.eyeOffset[1] = eyeHeight;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Per-frame shot updates: shot 1 stays behind the car, and shot 3 turns the offset
                // 70 degrees per second.
                switch (effectType) {
                    case 1: {
                        VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f);
                        this.eyeOffset[1] = eyeHeight;
                        break;
                    }
                    case 3: {
                        TransformHelper rotation = new TransformHelper();
                        rotation.rotateY(70.0f * f);
                        rotation.transformPoint(this.eyeOffset);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (this.cameraMode != 0) {
                // Chase view: the eye sits 4 * speedScale behind the car and eyeHeight up.
                VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f * this.speedScale);
                this.eyeOffset[1] = eyeHeight;
            }
            // Cars move once countdown is 0 or done, or during a boost. Rivals are updated only in
            // normal play.
            if (this.countdown < 1 || boostTimer > 0.0f) {
                this.mainCar.update(f);
                if (effectType == -1) {
                    for (int i = 0; i < this.rivalCount; ++i) {
                        this.rivalCars[i].update(f);
                        if (this.rivalCars[i].laneSide == 1) {
                            this.rivalsMoved = true;
                        }
                        this.rivalCars[i].updateRelativeTo(this.activeCar);
                    }
                    Kart.updateAll(f, boostTimer > 0.0f);
                }
            }
            this.rivalsMoved = false;
            this.mainCar.updateShadow();
            if (boostTimer > 0.0f) {
                boostTimer -= f;
                // During a boost speedKmh is spent: it follows boostTimer * 5 + 10, falling from
                // 30 in a 4 s boost down to 10. When the boost ends it drops to 0 and base speed
                // returns.
                speedKmh = boostTimer * 5.0f + 10.0f;
                if (this.speedScale < 1.25f) {
                    this.speedScale += 0.05f;
                }
                if (boostTimer < 0.0f) {
                    this.mainCar.maxSpeed = 20.0f;
                    this.mainCar.acceleration = 6.0f;
                    speedKmh = 0.0f;
                }
            } else {
                if (this.speedScale > 1.0f) {
                    this.speedScale -= 0.01f;
                }
                // speedKmh fills at 4 per second while the car goes faster than 70 percent of its
                // top speed.
                if (this.mainCar.trackDistance > 0.0f && this.mainCar.speed > 0.7f * this.mainCar.maxSpeed && speedKmh < 45.0f) {
                    speedKmh += 4.0f * f;
                }
            }
            if (speedKmh > 41.0f) {
                speedKmh = 41.0f;
            }
            if (effectType == -1) {
                if (this.mainCar.pitchFactor < 0.0f) {
                    crashTimer += f;
                    if (crashTimer > 0.25f) {
                        crashTimer = -0.25f;
                    }
                } else {
                    this.collectedMask |= this.mainCar.currentSegment.sectionFlags & 0x1F;
                    crashTimer = 0.0f;
                    // A lap needs the start node plus all five section bits. On the final lap this
                    // calls finishRace; otherwise lapIndex advances and the lap banner shows for 1
                    // s.
                    if (screenPhase != 34 && this.mainCar.currentSegment.index == trackStartSegment[trackIndex] && this.collectedMask == 31) {
                        if (this.lapIndex == this.totalLives - 1) {
                            this.finishRace();
                        } else {
                            ++this.lapIndex;
                            this.collectedMask = 0;
                            lapFlashTimer = 1.0f;
                        }
                    }
                    // Reaching the other refuel node after making progress switches legs, banks
                    // fuel * scoreRate, and refills. Each lap lowers the rate by 0.05, so track 0
                    // on lap 1 gives 0.41 per node.
                    if (screenPhase != 34 && this.mainCar.currentSegment.index == segmentRange[1 - activeSlot] && progress > 0) {
                        activeSlot = 1 - activeSlot;
                        score = (int)(score + fuel * scoreRate);
                        maxFuel = (this.track.nodeCount >> 1) * (trackSpeed[trackIndex] - this.lapIndex * 0.05f);
                        fuel = maxFuel;
                        progress = 0;
                    }
                }
            }
            if (this.cameraMode == 0) {
                // In-car view: the eye rides 0.9 above the car, looking along its forward axis.
                VectorMath.copy(this.eyePosition, this.activeCar.position);
                this.eyePosition[1] += 0.9f;
                VectorMath.copy(this.eyeOffset, this.activeCar.forwardAxis);
                VectorMath.scaleInPlace(this.eyeOffset, -4.0f);
            }
            this.updateCameraState();
        }
        this.frameDrawn = true;
    }

    /**
     * While orbitAngle is in (0, 180), zoom is 2. After that it is 360 / orbitAngle, falling from
     * 2 at 180 to 1 at 360. The eye sits 3 * zoom behind the car and 1.95 * zoom up, with
     * eyeHeight 2.6.
     */
    public final void updateNormalDrive() {
        if (this.orbitAngle < 180.0f && this.orbitAngle > 0.0f) {
            this.orbitZoom = 2.0f;
            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f * this.orbitZoom * 0.75f);
            this.eyeOffset[1] = eyeHeight * this.orbitZoom * 0.75f;
        } else {
            if (this.orbitAngle == 0.0f) {
                this.orbitZoom = 1.0f;
            } else {
                this.orbitZoom = 360.0f / this.orbitAngle;
            }
            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f * this.orbitZoom * 0.75f);
            this.eyeOffset[1] = eyeHeight * this.orbitZoom * 0.75f;
        }
        this.updateCameraState();
    }

    /**
     * Uses the same zoom as updateNormalDrive without the 0.75 factor. The offset is turned about
     * the vertical axis: 180 degrees for the first half, placing the eye in front of the car, then
     * by orbitAngle, ending straight behind at 360.
     */
    public final void updateLaunch() {
        if (this.orbitAngle < 180.0f && this.orbitAngle > 0.0f) {
            this.orbitZoom = 2.0f;
            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f * this.orbitZoom);
            camera.setRotationY(180.0f);
            camera.transformPoint(this.eyeOffset);
            this.eyeOffset[1] = eyeHeight * this.orbitZoom;
        } else {
            if (this.orbitAngle == 0.0f) {
                this.orbitZoom = 1.0f;
            } else {
                this.orbitZoom = 360.0f / this.orbitAngle;
            }
            VectorMath.scale(this.eyeOffset, this.activeCar.forwardAxis, -4.0f * this.orbitZoom);
            camera.setRotationY(this.orbitAngle);
            camera.transformPoint(this.eyeOffset);
            this.eyeOffset[1] = eyeHeight * this.orbitZoom;
        }
        this.updateCameraState();
    }

    /**
     * Stops every car, enters phase 34, and picks the result display, sound and high-score table
     * by mode.
     */
    public final void finishRace() {
        boostTimer = 0.0f;
        bonusScore = 0;
        screenPhase = 34;
        inGame = false;
        this.mainCar.state = 1;
        this.mainCar.maxSpeed = 0.0f;
        this.mainCar.targetSegment = this.mainCar.currentSegment;
        for (int i = 0; i < this.rivalCount; ++i) {
            this.rivalCars[i].maxSpeed = 0.0f;
        }
        this.orbitAngle = 0.0f;
        this.orbitZoom = 1.0f;
        switch (gameMode) {
            case 0: {
                // Mode 0: fuel left means success, which unlocks the next track and plays sound
                // 179; otherwise it is a failure with sound 177. When fuel runs out this is called
                // with fuel below 0, so that path is a failure.
                if (fuel > 0.0f) {
                    statusKind = 0;
                    stopTimer = 2.0f;
                    bonusFlag = 1;
                    selectedTrack = trackIndex;
                    if (trackIndex < 9) {
                        levelUnlocked[trackIndex + 1] = 1;
                    }
                    this.startSound(0, 179, 1);
                    return;
                }
                bonusFlag = 0;
                stopTimer = 3.0f;
                statusKind = 1;
                this.startSound(0, 177, 1);
                return;
            }
            case 1: {
                // Mode 1 shows the time and records into table trackIndex + 10.
                statusKind = 2;
                stopTimer = 3.0f;
                bonusFlag = 1;
                selectedTrack = trackIndex + 10;
                this.startSound(0, 179, 1);
                return;
            }
            case 2: {
                // Mode 2 moves to the next track, with statusKind 3 if fuel is left and 4 if not.
                // After track 9 it shows the final banner, statusKind 6.
                bonusFlag = 1;
                this.startSound(0, 179, 1);
                if (trackIndex < 9) {
                    ++trackIndex;
                    stopTimer = 3.0f;
                    if (fuel > 0.0f) {
                        statusKind = 3;
                    } else {
                        statusKind = 4;
                    }
                } else {
                    stopTimer = 4.0f;
                    statusKind = 6;
                }
                subMode = 2;
                selectedTrack = 20;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Counts only while racing. It adds |f * 10| to the coin counter and the score and shows the
     * coin for 1 s, so f = 1.5 adds 15. Outside a boost it also adds 8 to speedKmh.
     */
    public final void addDistanceBonus(float f) {
        if (screenPhase != 33) {
            return;
        }
        if (boostTimer > 0.0f) {
            coinCount = (int)(coinCount + Math.abs(f * 10.0f));
            coinFlashTimer = 1.0f;
            score = (int)(score + Math.abs(f * 10.0f));
            return;
        }
        speedKmh += 8.0f;
        coinCount = (int)(coinCount + Math.abs(f * 10.0f));
        coinFlashTimer = 1.0f;
        score = (int)(score + Math.abs(f * 10.0f));
    }

    /**
     * -1 cycles the view 0, 1, 2, 0. View 0 is in-car (cameraMode 0). Views 1 and 2 are chase
     * views whose eyeHeight is 2.6 and 4.1. eyeHeight is static, so the last view chosen sets the
     * height for every later offset calculation.
     */
    public final void setCameraMode(int n) {
        if (n == -1) {
            ++this.cameraView;
        } else {
            this.cameraView = n;
        }
        // Chase mode is set first, so only view 0 switches to in-car.
        this.cameraMode = 1;
        if (this.cameraView == 3) {
            this.cameraView = 0;
        }
        switch (this.cameraView) {
            case 0: {
                this.cameraMode = 0;
                return;
            }
            case 1: {
                eyeHeight = 2.6f;
                return;
            }
            case 2: {
                eyeHeight = 4.1f;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * eyeOffset is the eye's offset from the car. Mode 1 adds it to the car position. Mode 2
     * keeps a fixed eye and derives the offset from it. Mode 0 puts the eye 0.9 above the car.
     */
    public final void updateCameraState() {
        switch (this.cameraMode) {
            case 0: {
                // In-car: no camera lift, and the up vector leans by half the car's sideOffset
                // about the z axis.
                this.renderer.setCameraHeight(0.0f);
                // cameraNode follows the node nearest the eye. drawRaceScene uses it to choose
                // the sections to draw.
                this.cameraNode = this.track.findNode(this.cameraNode, this.eyePosition, this.heightBuf);
                this.upVector[2] = 0.0f;
                this.upVector[0] = 0.0f;
                this.upVector[1] = 1.0f;
                camera.rotateZ(this.activeCar.sideOffset * 0.5f);
                camera.transformPoint(this.upVector);
                this.renderer.setCameraPose(this.eyePosition, this.eyeOffset, this.upVector);
                break;
            }
            case 1: {
                if (this.activeCar == null) {
                    return;
                }
                this.eyePosition[0] = this.activeCar.position[0] + this.eyeOffset[0];
                this.eyePosition[1] = this.activeCar.position[1] + this.eyeOffset[1];
                this.eyePosition[2] = this.activeCar.position[2] + this.eyeOffset[2];
                this.cameraNode = this.track.findNode(this.cameraNode, this.eyePosition, this.heightBuf);
                // The chase view lifts the camera by cameraLift, 1.6.
                this.renderer.setCameraHeight(this.cameraLift);
                this.upVector[2] = 0.0f;
                this.upVector[0] = 0.0f;
                this.upVector[1] = 1.0f;
                this.renderer.setCameraPose(this.eyePosition, this.eyeOffset, this.upVector);
                break;
            }
            case 2: {
                if (this.activeCar == null) {
                    return;
                }
                // Keeps eyePosition and recomputes eyeOffset, so updateScene can still compare it
                // with the track direction.
                this.eyeOffset[0] = this.eyePosition[0] - this.activeCar.position[0];
                this.eyeOffset[1] = this.eyePosition[1] - this.activeCar.position[1];
                this.eyeOffset[2] = this.eyePosition[2] - this.activeCar.position[2];
                this.cameraNode = this.track.findNode(this.cameraNode, this.eyePosition, this.heightBuf);
                this.renderer.setCameraHeight(this.cameraLift);
                this.upVector[2] = 0.0f;
                this.upVector[0] = 0.0f;
                this.upVector[1] = 1.0f;
                this.renderer.setCameraPose(this.eyePosition, this.eyeOffset, this.upVector);
                break;
            }
            default: {
                return;
            }
        }
        this.updateScene();
    }

    public final void updateScene() {
        tmpDirB[0] = this.eyeOffset[0];
        tmpDirB[1] = 0.0f;
        tmpDirB[2] = this.eyeOffset[2];
        VectorMath.normalize(tmpDirB);
        tmpDirC[0] = this.cameraNode.forward[0];
        tmpDirC[1] = 0.0f;
        tmpDirC[2] = this.cameraNode.forward[2];
        VectorMath.normalize(tmpDirC);
        // Compares the eye offset with the track direction in the ground plane. In a chase view
        // the offset is forward * -4, which gives a dot product of -1 and a viewAlongTrack of 1.
        this.viewAlongTrack = -VectorMath.dot(tmpDirC, tmpDirB);
        this.farPoint[0] = this.eyePosition[0] - 1000.0f * this.renderer.forward[0];
        this.farPoint[1] = 0.0f;
        this.farPoint[2] = this.eyePosition[2] - 1000.0f * this.renderer.forward[2];
        VectorMath.subtractXZ(tmpDirA, this.farPoint, this.prevFarPoint);
        // scroll the background by how far the far view point moved sideways
        this.speedFactor = VectorMath.sign(VectorMath.dot(this.prevRight, this.renderer.forward)) * VectorMath.lengthXZ(tmpDirA) * 0.001f * (float)screenWidth;
        // Example: a far point that moved 50 units gives 50 * 0.001 * 132 = 6.6, so the strip
        // shifts about 6.1 pixels. The sign comes from the last right vector against the new
        // forward direction.
        this.scrollX += 0.93f * this.speedFactor;
        // Wraps into -240 to 0, matching the two 240-pixel copies drawRaceScene draws.
        if (this.scrollX > 0.0f) {
            this.scrollX -= 240.0f;
        } else if (this.scrollX < -240.0f) {
            this.scrollX += 240.0f;
        }
        this.prevFarPoint[0] = this.farPoint[0];
        this.prevFarPoint[2] = this.farPoint[2];
        this.prevRight[0] = this.renderer.right[0];
        this.prevRight[1] = this.renderer.right[1];
        this.prevRight[2] = this.renderer.right[2];
        // The projected far point sets the background's vertical position in drawRaceScene.
        this.renderer.projectToScreen(this.farPoint, this.farPointScreen);
    }

    /**
     * Does nothing while muted. Channel 0 first stops all players when host.initialized is set,
     * then plays at volumeLevels[volumeLevel]: 1, 66 or 99.
     */
    public final void startSound(int n, int n2, int n3) {
        if (volumeLevel == -1) {
            return;
        }
        if (n == 0 && this.host.initialized) {
            this.stopAll();
        }
        this.playSoundFull(n, n2, n3, false, volumeLevels[volumeLevel]);
    }

    public final void stopAll() {
        this.stopAllPlayers();
    }

    /**
     * Sets up camera state before loadAndSetup, which runs initUi, attachAndStart, startGame and
     * attachHost in turn.
     */
    public MainGameCanvas(MainMidlet midlet) throws IOException {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.cameraMode = 0;
        this.cameraView = 0;
        this.savedCamera = -1;
        this.activeCar = null;
        this.eyePosition = new float[]{0.0f, 0.0f, 0.0f};
        this.eyeOffset = new float[]{0.0f, 0.0f, 0.0f};
        this.upVector = new float[]{0.0f, 1.0f, 0.0f};
        this.viewAlongTrack = 0.0f;
        this.heightBuf = new float[]{0.0f};
        this.frameDrawn = false;
        this.clearScreen = false;
        this.orbitZoom = 0.0f;
        this.speedScale = 1.0f;
        this.cameraLift = 1.6f;
        this.orbitAngle = 0.0f;
        this.cameraSection = 0;
        this.rivalCars = new Kart[3];
        this.rivalsMoved = false;
        this.loadAndSetup(midlet);
    }

    public final void loadAll() throws IOException {
        this.loadResources();
    }

    public final void drawFrameCanvas(Graphics graphics) {
        this.drawFrame(graphics);
    }
}
