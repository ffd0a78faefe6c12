/*
 * Runs the whole game as one full-screen canvas whose state lives in static fields. run() loops on
 * its own thread: waitForFrame paces each pass, updateKeyStates turns the key bit masks into
 * per-slot states, then gameState 3 runs handleInput, updateGame, updateCamera and
 * updateVisibleLists, while the other states are handled by a switch of menu, loading and message
 * steps. repaint and serviceRepaints then call paint, which draws by gameState, and endKeyStates
 * ages the key states. A scene change is only requested through nextScene and is applied at the
 * end of paint, which also restarts animTick. loadAll and loadLevel fill the tables from resource
 * files, scrollTo keeps a wrapping 136 by 112 tile buffer current, and startMotion with
 * motionPosition move the player in 8.8 fixed point against the frame counter.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Fields such as collisionCell and tileTransform act as extra results of the
 * last call, so the call that sets them must come right before the code that reads them.
 *
 * All state is static. Positions are fixed point with 8 fractional bits: >> 8 gives a cell, << 8
 * makes one. -1 marks an unset value in many fields.
 */
final class GameScreen extends FullCanvas implements Runnable {


    /**
     * Size of the tile buffer: 136 pixels is 17 columns and 112 is 14 rows of 8-pixel tiles, which
     * matches the column % 17 and row % 14 that renderTiles uses to place tiles. The buffer is one
     * column wider than the 128-pixel view.
     */
    static final int mapCellW = 136;
    static final int mapCellH = 112;
    /**
     * 2097151 is 2^21 - 1, the mask for the low 21 bits of a packed entry, which hold its x.
     * readPaths keeps only entries whose x is below it, and decodeEntry masks with it.
     */
    private static final int MAX_POSITION = 2097151;
    /**
     * Number of records in levelTable and of slots in levelOrder. finishedStages is read as 3 rows
     * of 14 and bestScores as 14 two-byte records.
     */
    private static final byte stageCount = 14;
    /**
     * Capacity of every per-entity array allocated in initArrays. canTrigger also scans this many
     * slots of the 32-entry availableTypes queue.
     */
    static final int maxEnt = 32;
    /**
     * Capacity of entries and entryY. readPaths stops adding entries once this many are stored.
     */
    static final int maxEntries = 130;
    /**
     * Number of mainSprite frames for which initTables builds boxes, masks and offsets. frameData,
     * frameMasks and frameOffsetY are indexed by an entry's tile kind.
     */
    static final int numTiles = 105;

	/**
	 * Indexes into flags. Other slots of flags are used by raw number throughout the class.
	 */
	private static final int L_FLAGS_STAGE_SELECT = 10;

	private static final int L_FLAGS_ITEM_HOLDING = 16;

	private static final int L_FLAGS_VULNERABLE = 19;

	private static final int L_FLAGS_ANIMATION_DONE = 21;

	private static final int L_FLAGS_BLINK = 23;

	private static final int L_FLAGS_LOCK_INPUT = 26;

	private static final int L_FLAGS_NO_CAMERA = 27;

	private static final int L_FLAGS_FAST_DESCENT = 33;

	private static final int L_FLAGS_AT_END = 34;

	private static final int L_FLAGS_ON_SURFACE = 35;

	private static final int L_FLAGS_SLOW_TRANSITION = 36;

	/**
	 * Returned as "nothing found" by findLandingPlatform, and stored in hitSprite, platformY and
	 * hitLayer when no match exists.
	 */
	static final int UNFIXED = -1;

	/**
	 * Screen width and height used for clipping and full-screen fills. The play area starts at y
	 * 28, below a 28-pixel HUD strip.
	 */
	static final int VIEW_W = 128;

	static final int VIEW_H = 128;

    static byte[] levelOrder;
    /**
     * 56 booleans addressed by index. paint recomputes flags[2] from the parity of animTick on
     * every drawn frame, and all blinking reads it.
     */
    static boolean[] flags = new boolean[56];
    static int pageIndex = 0;
    static int stageIndex = 0;
    public String message = "";
    static Graphics graphics;
    /**
     * Idle count shared by input and drawing. Key events set it to 0, updateKeyStates counts it up
     * or parks it at -1, and renderFrame reads both cases.
     */
    static int stateCounter = 0;
    /**
     * Time base for motion. run adds 18 per pass while gameState is 3, and startMotion,
     * motionPosition, entity timers, combo timing and the trick window all measure against it.
     */
    static int frame;
    /**
     * Counts painted frames since the last scene change. paint increments it after drawing and
     * sets it to 0 when nextScene is applied, except on the return from the pause menu.
     */
    static long animTick;
    /**
     * Pending scene, -1 when none. The update code only writes it; paint copies it into gameState
     * once the current frame has been drawn.
     */
    static int nextScene = -1;
    /**
     * Scene that a menu's back key or a confirmed choice leads to. A value of 1 ends run's loop,
     * which saves and destroys the MIDlet.
     */
    static int targetScene;
    static int returnMenu;
    static int previousMenu;
    static Random random;
    /**
     * Camera top-left in 8.8 fixed point. Shifting right by 8 gives the world pixel shown at
     * screen x 0 and screen y 28.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Set only for level ids 10 to 12. It doubles the horizontal step limit, the lane step limit,
     * the drop that switchState accepts and the camera's horizontal speed.
     */
    static boolean fastMode;
    static Image splashImage;
    /**
     * frame value when a hold of key slot 12 or 2 was first seen, or -1 when no hold is being
     * timed.
     */
    static int lastHit = -1;
    /**
     * animTick saved when pausing; setPauseState puts it back on resume so timed effects continue
     * where they stopped.
     */
    static long savedStateTime;
    /**
     * Milliseconds spent paused in total. pauseStart holds the start of the current pause so the
     * span can be added on resume.
     */
    static long pausedTotal = 0L;
    static long pauseStart;
    // per key: 0 = up, 1 = just pressed, 2 = held, 3 = just released
    /**
     * Per-key state for the same 23 key slots as keyDown; the code tests the values 1, 2 and 3.
     */
    static byte[] keyStates = new byte[23];
    /**
     * Set for a key whose release was seen while its state was 0. endKeyStates then moves state 1
     * straight to 3 instead of 2, so the press lasts one frame.
     */
    static boolean[] keyDown = new boolean[23];
    /**
     * Message body built once by drawMessage and reused until something sets it back to null.
     */
    static String messageText;
    static int messageLines;
    /**
     * Output of wrapText, one line per slot; messages are wrapped into these 16 slots.
     */
    static String[] labels = new String[16];
    /**
     * All strings back to back as single bytes. String i spans textOffsets[i] up to textOffsets[i
     * + 1], so the offsets array has one more slot than there are strings.
     */
    static byte[] textData;
    static int[] textOffsets;
    /**
     * Current message: -1 for none, the small negative values select messages assembled in
     * drawMessage, and any other value is a text id.
     */
    static int messageId = -1;
    /**
     * Area records from /l, found by their first byte. loadLevel reads the links and the front and
     * back block layout from them.
     */
    static byte[][] areaTable;
    /**
     * Level records found by their first byte, the level id. Byte 1 is the area id (negative also
     * sets flags[12]), byte 2 the next level id, bytes 3 and 4 a title text id, and from byte 5
     * come the segments, entities, header and paths.
     */
    static byte[][] levelTable;
    /**
     * Three rows of 14 stage entries, one row per options[2] value. A nonzero byte marks the stage
     * finished in that row.
     */
    static byte[] finishedStages;
    /**
     * -1, 0 or 1. updateState derives it from the level id (below 4, below 100, 100 and up) and
     * the stage list uses only 0 and 1.
     */
    static byte difficulty = -1;
    static int currentLevel = -1;
    static RecordStore recordStore = null;
    /**
     * Step of the level load spread over several passes of state 9.
     */
    static byte loadStep = 0;
    /**
     * Current scene. run and paint each switch on it; 3 is play, 1 ends the program.
     */
    static int gameState = 0;
    /**
     * 14 best scores as two big-endian bytes each, at twice the levelTable row of the level.
     */
    static byte[] bestScores = new byte[28];
    /**
     * Selected main menu entry, an index into dataBlocks[0].
     */
    static int mainMenuIndex = 0;
    /**
     * Asks drawMenuPanel to rebuild the option labels on its next call; drawMenuPanel clears it.
     */
    static boolean menuDirty;
    /**
     * caption and nameText are a random text pair shown in state 9 while a level loads. An empty
     * caption means none has been picked yet.
     */
    static String caption;
    static String nameText;
    /**
     * Parameters of the camera pan in state 10: start x, end x, previous camera y or -1, 1 when
     * the pan is the skippable level preview, and the ticks of animTick to wait before panning.
     */
    static int[] scrollParams = new int[5];
    /**
     * Number appended to message -4.
     */
    static int finalScore;
    /**
     * Bytes of the last file read by loadResource. It is set to null once its tables are copied
     * out, so it is only valid during loading.
     */
    static byte[] resourceData;
    /**
     * Off-screen tile buffer of mapCellW by mapCellH pixels. It wraps in both directions and
     * drawWrappedBackground shows it in four pieces.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    /**
     * Pixel position and tile position of the last scrollTo. Setting lastTileX and lastTileY to -1
     * forces the next scrollTo to redraw the whole buffer.
     */
    static int lastScrollX;
    static int lastScrollY;
    static int lastTileX = -1;
    static int lastTileY = -1;
    /**
     * layers[0] draws front tiles; layers[1] is the back tileset, reloaded only when a level needs
     * a different tilesetId.
     */
    static Layer[] layers;
    /**
     * One bit per front tile id, most significant bit first. A set bit makes renderTiles draw the
     * back tile underneath that front tile.
     */
    static byte[] tileHeader;
    static int tilesetId;
    static int loadedTilesetId = -1;
    /**
     * Two-bit transform of the back tile last read by lookupTileValue in back mode. renderTiles
     * passes it to drawTile right after that read.
     */
    static int tileTransform;
    /**
     * Fill colour for back tile 255, chosen by loadLevel from the level id range.
     */
    static int backgroundColor;
    /**
     * Front block shapes: width and height in tiles, tile ids, and one collision cell id per tile.
     * The back block tables below hold tile ids and packed transforms instead of collision.
     */
    static byte[] frontWidths;
    static byte[] frontHeights;
    static byte[][] frontTiles;
    static byte[][] frontCollision;
    static byte[] backWidths;
    static byte[] backHeights;
    static byte[][] backTiles;
    static byte[][] backTransforms;
    /**
     * Packed collision value. extractBits(3) reads bits 10 to 13, extractBits(1) bits 6 to 9 and
     * extractBits(2) bits 0 to 5, the mask shape.
     */
    static short collisionCell;
    /**
     * Sixteen bytes: 8 mask shapes of 4 by 4 bits, two bytes per shape.
     */
    static byte[] collisionMasks;
    /**
     * Four packed collision values per collision cell id, one for each 4 by 4 quarter of an 8 by 8
     * tile, so 400 entries cover cell ids 0 to 99.
     */
    static short[] collisionTable;
    /**
     * Number of front block placements in the current area. widthPx is the number of back
     * placements.
     */
    static int layerTotal;
    static int widthPx;
    /**
     * Per placement: block id and pixel origin. The IndexByColumn arrays map each 8-pixel world
     * column to the placement covering it.
     */
    static byte[] frontBlockOf;
    static byte[] backBlockOf;
    static byte[] frontIndexByColumn;
    static byte[] backIndexByColumn;
    static short[] frontOriginY;
    static short[] frontOriginX;
    static short[] backOriginY;
    static short[] backOriginX;
    /**
     * Level width in 8.8 fixed point: 2048 per 8-pixel column of front blocks.
     */
    static int levelWidth;
    /**
     * searchSlot result per lane index. probeLayers refreshes the current lane and its neighbours
     * and writes -1 for the others.
     */
    static int[] layerHits;
    /**
     * Ground hit on a higher lane, looked up by probeLayers ahead of the player; updateCamera
     * frames the view on it.
     */
    static int upperHit = -1;
    /**
     * Surface bits (extractBits(3)) under the player on the current lane and on the target lane of
     * a lane change; 0 when no ground was found.
     */
    static byte currentSurface = -1;
    static byte otherSurface = -1;
    /**
     * Placement and block under the column last chosen by selectColumn. lookupTileValue and
     * searchSlot read them.
     */
    static int frontBlock;
    static int frontPlacement;
    static int backBlock;
    static int backPlacement;
    static Layer mainSprite;
    /**
     * Per mainSprite frame, from dataBlocks[3]. Bit 0x1 lets an entry also count for neighbouring
     * lanes, 0x4 marks a landing surface with a height mask, 0x10 makes checkHitSprites test its
     * boxes, 0x40 is skipped in backward moves, and the exact value 2 is treated as a ramp.
     */
    static byte[] tileFlags;
    /**
     * Per frame: bounding box left, top, right and bottom, with left clamped to at most 0.
     */
    static byte[][] frameData;
    /**
     * Per frame column: the surface height, or -1 where the frame has no surface.
     */
    static byte[][] frameMasks;
    /**
     * Horizontal acceleration that applySlope uses for the frame under a grind; tiles with flag
     * 0x4 get -204.
     */
    static int[] frameOffsetY;
    /**
     * Number of path entries in the level; entries holds them packed and entryY their y in pixels.
     */
    static int entryCount = 0;
    static int[] entries;
    static short[] entryY;
    /**
     * Indexes of the entries near the view, rebuilt by updateVisibleLists.
     */
    static byte listedEntryCount = 0;
    static short[] listedEntries;
    /**
     * Results of the last decodeEntry call.
     */
    static byte direction;
    static int decodedX;
    static byte entryFlags;
    static byte entryKind;
    /**
     * Sheet of link frames; readLinks also measures each link's extent with it.
     */
    static Layer baseLayer;
    static int linkCount;
    static byte[] linkKinds;
    static short[] linkX;
    static short[] linkY;
    static byte[][] linkBounds;
    static int[] listedLinks;
    static int listedLinkCount;
    /**
     * Sheet for entity icons, markers and the HUD and menu arrows.
     */
    static Layer cellSheet;
    /**
     * Entities of the level: pixel position, type (the low 3 bits of the record, mapped to a lane
     * through dirOffsets) and the screen position captured when last drawn, so a collected one can
     * fly from there.
     */
    static int entityCount;
    static short[] entityXs;
    static short[] entityYs;
    static byte[] entityTypes;
    /**
     * Entity flag bits: 1 hides the icon and mutes activation, 2 is always set, 4 marks it
     * finished, 8 draws frame 1 with an action label and flashes instead of scoring, 32 counts
     * toward chainCount, 64 lowers blockedFlag, 128 makes canTrigger match in order.
     */
    static short[] entityFlags;
    static byte[] entityScreenX;
    static byte[] entityScreenY;
    /**
     * frame at which the entity was activated, or -1 while it is idle.
     */
    static int[] entityTimers;
    static byte[] entityAnims;
    /**
     * Per entity: [0] is the count, followed by the trick types it requires.
     */
    static byte[][] spriteProps;
    /**
     * Marker x in pixels or -1. The marker y is found lazily by drawEntityMarkers and stays -1
     * until then.
     */
    static int[] entityMarkerX;
    static short[] entityMarkerY;
    static byte[] entityAnimFrames;
    /**
     * Points added to pendingLines on activation: the record's cost byte times 100.
     */
    static short[] spriteCost;
    /**
     * Indexes of entities activated since the last clearActive or scoreLanding.
     */
    static byte[] activeList;
    static byte activeCount;
    /**
     * chainCount counts activated entities with flag 32. blockedFlag starts at 0 and drops by one
     * for each activated entity with flag 64, and goalsMet needs it to be 0.
     */
    static byte chainCount;
    static byte blockedFlag;
    /**
     * Entities whose markers are near the view, collected by drawEntitiesOfType.
     */
    static short[] visibleEntities;
    static byte visibleEntityCount;
    static int segmentCount;
    /**
     * Respawn segments: start cell, end cell and respawn cell, in pixels.
     */
    static short[][] segments;
    /**
     * Score targets indexed by options[2].
     */
    static short[] goals = new short[3];
    /**
     * Text ids: [0] opening text, [1] shown on passing, [3] on failing, [4] the stage title.
     */
    static short[] storyTextIds;
    /**
     * Minimum chainCount that goalsMet requires.
     */
    static byte chainGoal;
    /**
     * Next level id from the level record; 255 sends updateState to state 17.
     */
    static int nextLevel = -1;
    /**
     * View left pixel the lists were last built for; -1 forces a rebuild.
     */
    static int listedViewLeft;
    static int firstListedEntry;
    /**
     * Predicted passes until the airborne path meets ground (1 to 3), or -1 when none was found or
     * the player is not falling.
     */
    static byte previewSteps;
    /**
     * playerSprite is the player; spriteLayer is a second figure drawn at fallbackY by
     * updateSprites.
     */
    static Layer playerSprite;
    static Layer spriteLayer;
    /**
     * Current animation, the frame being played (-1 for a fixed frame) and the fixed frame used
     * then.
     */
    static byte animId;
    static int frameIndex;
    static int fallbackFrame;
    /**
     * Player position in 8.8 fixed point, advanced each pass from motionPosition.
     */
    static int targetX;
    static int targetY;
    /**
     * targetX of the previous pass; applyState restarts a fall from it.
     */
    static int previousX = -1;
    /**
     * Ground y under the player in fixed point, or -1 when there is none.
     */
    static int fallbackY;
    /**
     * Surface type under the player, chosen by updateDropMode.
     */
    static byte dropMode;
    /**
     * Vertical start speed for the next jump; more negative is a stronger jump.
     */
    static int launchSpeed = 0;
    /**
     * Index into listedEntries of the entry checkHitSprites last hit, or -1.
     */
    static short hitSprite;
    /**
     * laneLevel holds a dirOffsets value and currentLane its index. During a lane change
     * targetLaneLevel and targetLane describe the target; they are 0 and -1 otherwise.
     */
    static int laneLevel;
    static int currentLane;
    /**
     * Ground y of the current lane, stored by chooseLaneY.
     */
    static int laneY;
    static int targetLaneLevel = 0;
    static byte targetLane;
    /**
     * Vertical offset in fixed point added to the ground while moving between lanes.
     */
    static int bias = 0;
    /**
     * Lane surface ids by lane index; dirIndex below maps them back.
     */
    static final byte[] dirOffsets = {5, 8, 4, 6, 10, 14};
    static final byte[] dirIndex = new byte[16];
    /**
     * Player state, one power-of-two value set through setState. Masks such as 0x1c test several
     * states at once.
     */
    static int currentAction;
    /**
     * Player collision box relative to the player point: left, top, right, bottom.
     */
    static byte[] playerMask;
    /**
     * Pixels added to the player's y when checkHitSprites tests its box.
     */
    static byte jumpVelocity;
    /**
     * Lift of the ramp under the player in fixed point, or -1 when not on a ramp.
     */
    static int rampHeight;
    /**
     * Key slot to inject as a fresh press once currentAction equals queuedKeyAction, or at once
     * when that is -1.
     */
    static int queuedKey;
    static int queuedKeyAction;
    /**
     * Passes since the last state change; setState sets it to 0.
     */
    static int stateTicks;
    /**
     * speedX when the current step action began; used to ramp speed back up in state 8192.
     */
    static int entrySpeed;
    /**
     * Lane level of the rail being approached or ground, -1 when none.
     */
    static int railLevel;
    static byte hitLayer;
    /**
     * laneLevel to return to after a grind, with 5 stored as 8; -1 when none.
     */
    static int levelBeforeGrind;
    /**
     * Index into the grind tables, -1 until chosen.
     */
    static int grindSlot;
    /**
     * Pixel column where the rail was found.
     */
    static int railX;
    /**
     * Surface y in pixels found by findLandingPlatform, or -1.
     */
    static int platformY;
    /**
     * Counts lane changes within one jump so only the first is taken.
     */
    static byte fallCounter;
    /**
     * Passes of blinking left after a respawn; -1 keeps blinking.
     */
    static int blinkTimer;
    /**
     * Pixels between the player (or its sprite bottom) and the ground target; -1 when there is no
     * ground.
     */
    static int dangerDistance;
    /**
     * Animation to play at the next landing, -1 for none.
     */
    static byte landingAnim;
    /**
     * animTick of the last trick press, -1 when no double press is pending.
     */
    static long lastTickTime;
    /**
     * frame when the trick window opened, or -1.
     */
    static int idleTicks;
    /**
     * Queue of trick types performed since the last clearBuffer, filled from index 0 and ended by
     * -1.
     */
    static byte[] availableTypes;
    /**
     * Score of the level, capped at 65535.
     */
    static int score;
    /**
     * Score last drawn on the HUD; -2 and -1 force a redraw.
     */
    static int lastBanner;
    /**
     * Points of the current, not yet banked combo.
     */
    static int pendingScore;
    /**
     * pendingScore value last drawn on the HUD.
     */
    static int shownPending;
    /**
     * Score multiplier taken from the entry under the player.
     */
    static byte pathMultiplier;
    /**
     * Entity points collected since the last reset; lastLines is the part already added to
     * pendingScore.
     */
    static int pendingLines;
    static int lastLines;
    /**
     * Queue count last drawn by drawQueue; scoreCombos scores the newest trick only while it
     * differs. 127 forces a refresh.
     */
    static byte lockFlag;
    /**
     * Passes spent in stepFall; 0 on entry.
     */
    static byte warpCounter;
    /**
     * Frames of the flash bars, -1 when idle.
     */
    static int flashCounter;
    /**
     * [0] to [5] are tallies shown in the results, [6] starts at 10 and drops on each failure, [7]
     * and [8] drive the count-up of the results table.
     */
    static int[] counters;
    /**
     * Countdown after a failure that shows and then clears a hint line.
     */
    static int hintTimer;
    /**
     * Set while the canvas is hidden; run and paint then do nothing.
     */
    static boolean isHidden;
    /**
     * gameState captured by showNotify, handled by applyPendingState on the next paint; -1 when
     * none.
     */
    static int pendingGameState;
    static final Font font;
    static final int lineHeight;
    static boolean hudDirty;
    /**
     * Key bit masks, one bit per key slot: keyToMask sets bits, updateKeyStates derives pressed
     * and released, clearedKeys holds releases to apply at the end of the frame.
     */
    static int previousKeys;
    static int pressedKeys;
    static int releasedKeys;
    static int currentKeys;
    static int clearedKeys;
    /**
     * Shared by getText, which clears and refills it on every call.
     */
    static StringBuffer textBuffer;
    /**
     * Nine sounds read from /d by loadSounds.
     */
    static Sound[] sounds;
    /**
     * When set, the next buildMenuItems keeps the cursor where it was; buildMenuItems clears it.
     */
    static boolean keepSelection;
    /**
     * Blocks from /d: [0] main menu text ids, [1] trick costs, [2] score multipliers per tile, [3]
     * tileFlags.
     */
    static byte[][] dataBlocks;
    /**
     * Labels, count and cursor of the menu that drawMenuPanel shows.
     */
    static String[] optionLabels;
    static int optionCount;
    static int selectedOption;
    /**
     * Menu on screen: 1 pause, 2 options, 3 stage list, 4 after a stage-select run, 5 a yes/no
     * confirm, 6 after a failed stage.
     */
    static int menuMode;
    /**
     * Title text id for drawMenuItems; 1 also hides the cursor sprite.
     */
    static byte menuStyle;
    /**
     * Entries of the stage list that can be chosen; later ones are drawn grey.
     */
    static int maxSelectable;
    /**
     * Saved settings: options[0] is 0 when sound plays, options[1] of 1 makes updateState treat
     * the first three stages as finished, options[2] picks the stage row and goal (0 to 2).
     */
    static byte[] options;
    static byte[] optionRanges;
    static byte[] optionTextIds;
    /**
     * Pairs of colours per entityAnims value, written into cellSheet before markers are drawn.
     */
    static final short[] paletteTable;
    static int lastPaletteIndex;
    /**
     * Pixel x last given to selectColumn, so repeated calls for the same column return at once.
     */
    static int lastColumn;
    /**
     * Packed collision value last loaded in mode 2; mode 1 calls test its mask.
     */
    static short cachedCell;
    /**
     * Combo bonus indexed by the number of chained tricks, capped at 3.
     */
    static int[] comboBonus;
    /**
     * Points per trick type, from dataBlocks[1].
     */
    static byte[] costTable;
    /**
     * Passes the trick name stays; reaching -1 sets lockFlag to force a redraw.
     */
    static byte messageTimer;
    /**
     * [0] frame the combo banner started, or -1; [1] the combo count shown.
     */
    static int[] comboState;
    /**
     * Text id of the HUD hint line, or -1 for none.
     */
    static int animFramesLeft;
    /**
     * lastValue is the hint id last drawn; lastTileValue is the cost of the last scored trick,
     * halved as a penalty on a late landing.
     */
    static int lastValue;
    static int lastTileValue;
    /**
     * Entity with flag 8 that is being activated; clearActive resets it.
     */
    static int focusSprite;
    /**
     * Set while the ramp under the player has a positive height.
     */
    static boolean hasFloor;
    /**
     * Respawn target in fixed point, the frame the respawn began and its step; respawnX of -1
     * means no respawn is under way.
     */
    static int respawnX;
    static int respawnY;
    static int respawnStart;
    static byte respawnStep;
    /**
     * animTick when the current dodge began, -1 when idle.
     */
    static long dodgeStart;
    /**
     * End of level: 0 while playing, 4 once the end animation finished, 5 while the results table
     * shows, 6 when leaving.
     */
    static byte endStep;
    /**
     * Set to 1 when the stage is judged passed.
     */
    static byte stagePassed;
    /**
     * Command currently being performed, 0 when none.
     */
    static byte commandType;
    /**
     * Per command: the animation it plays and its flag bits (0x4 plays the animation, 0x8 is timed
     * by a held key, 0x20 remaps the clearance level).
     */
    static byte[] itemIds;
    static byte[] itemFlags;
    /**
     * Clearance levels used by canUseSkill for commands with flag 0x20.
     */
    static byte[] tileMultiplier;
    /**
     * frame the current command started, and how long its key has been held, or -1.
     */
    static int commandStart;
    static int commandDelay;
    /**
     * Key slot whose hold times a command with flag 0x8, or -1.
     */
    static int chainIndex;
    /**
     * Stack of queued commands; historyCount is the top index, -1 when empty.
     */
    static byte[] commandQueue;
    static byte historyCount;
    /**
     * Lane change started with slow set; stepMovement only lets a lane change snap back when it is
     * clear.
     */
    static boolean slowed;
    static byte[] grindAnims;
    static byte[] grindTiles;
    static boolean[] holdFlags;
    static byte[] grindKeys;
    /**
     * Set by refreshGrounded while currentAction has any bit of 94 (2, 4, 8, 16 or 64).
     */
    static boolean allowAll;
    /**
     * Vertical pixels moved on the last pass, used as the landing tolerance.
     */
    static int stepY;
    /**
     * State of the horizontal (X) and vertical (Y) motion: start position, start speed, current
     * speed, acceleration, start frame, last position, and whether a negative speed is allowed.
     */
    static int originX;
    static int originY;
    static int initialSpeedX;
    static int initialSpeedY;
    static int speedX;
    static int speedY;
    static int accelX;
    static int accelY;
    static int positionX;
    static int startFrameX;
    static boolean allowNegativeX;
    static int elapsedX;
    static int positionY;
    static int startFrameY;
    static boolean allowNegativeY;
    static int elapsedY;
    // when the current pass of run() began, in milliseconds
    static long frameStart;

    static {
        // reverse lookup of dirOffsets
        dirIndex[5] = 0;
        dirIndex[8] = 1;
        dirIndex[4] = 2;
        dirIndex[6] = 3;
        dirIndex[10] = 4;
        dirIndex[14] = 5;
        currentAction = 32;
        rampHeight = -1;
        queuedKey = 0;
        queuedKeyAction = 0;
        stateTicks = -1;
        entrySpeed = 0;
        railLevel = -1;
        hitLayer = -1;
        levelBeforeGrind = -1;
        grindSlot = -1;
        fallCounter = 0;
        blinkTimer = 0;
        landingAnim = -1;
        lastTickTime = -1L;
        idleTicks = -1;
        availableTypes = null;
        lockFlag = -1;
        warpCounter = 0;
        flashCounter = -1;
        counters = new int[9];
        isHidden = false;
        pendingGameState = -1;
        // Face 0, style 0 and size 8 are the MIDP FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL
        // constants; lineHeight below follows from this font.
        font = Font.getFont( 0, 0, 8 );
        lineHeight = font.getHeight();
        hudDirty = false;
        previousKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        currentKeys = 0;
        clearedKeys = 0;
        textBuffer = new StringBuffer( 200 );
        keepSelection = false;
        dataBlocks = new byte[4][];
        optionLabels = new String[20];
        optionCount = 0;
        selectedOption = 0;
        maxSelectable = 0;
        // Values per option: options[0] and options[1] cycle 0 and 1, options[2] cycles 0, 1 and
        // 2.
        optionRanges = new byte[] {2, 2, 3};
        optionTextIds = new byte[] {13, 13, 15, -1};
        paletteTable = new short[] {-1248, -632, -3559, -2438, -3454, -1864};
        lastPaletteIndex = -1;
        lastColumn = -1;
        cachedCell = -1;
        // Index 1, 2 and 3 give 200, 100 and 100; pushTile never uses index 0.
        comboBonus = new int[] {50, 200, 100, 100};
        messageTimer = -1;
        comboState = new int[2];
        animFramesLeft = -1;
        focusSprite = -1;
        hasFloor = false;
        respawnX = -1;
        respawnY = -1;
        respawnStart = -1;
        endStep = 0;
        stagePassed = 0;
        commandType = 0;
        itemIds = null;
        itemFlags = null;
        // canUseSkill turns a clearance level 0, 1 or 2 into 5, 8 or 11 for commands with flag
        // 0x20.
        tileMultiplier = new byte[] {5, 8, 11};
        commandStart = -1;
        commandDelay = -1;
        chainIndex = -1;
        // Commands are pushed with ++historyCount, so at most 10 can be stacked.
        commandQueue = new byte[10];
        historyCount = -1;
        slowed = true;
        // Parallel grind tables indexed by grindSlot. Slot 0 has no key, so only startGrind's
        // default of 0 selects it.
        grindAnims = new byte[] {20, 17, 23, 27, 29, 30};
        grindTiles = new byte[] {13, 14, 16, 15, 17, 18};
        holdFlags = new boolean[] {true, true, true, false, false, false};
        grindKeys = new byte[] {-1, 16, 14, 10, 12, 11};
    }

    /**
     * Marks the canvas hidden so run skips its passes and paint draws nothing, and keeps the menu
     * cursor for the next menu build.
     */
    protected final void hideNotify() {
        isHidden = true;
        keepSelection = true;
    }

    /**
     * Stores gameState in pendingGameState. keepSelection stays set here once any hide has happened.
     */
    protected final void showNotify() {
        // applyPendingState consumes this at the next paint, resetting input and redrawing the HUD
        // and tiles.
        pendingGameState = gameState;
        isHidden = false;
    }

    /**
     * Allocates the fixed-size tables. loadAll calls it before loadRecords, which reads into
     * finishedStages, bestScores and options.
     */
    static final void initArrays() {
        layers = new Layer[2];
        tileHeader = new byte[32];
        frontBlockOf = new byte[256];
        backBlockOf = new byte[256];
        frontOriginX = new short[256];
        frontOriginY = new short[256];
        backOriginX = new short[256];
        backOriginY = new short[256];
        frontIndexByColumn = new byte[600];
        backIndexByColumn = new byte[600];
        finishedStages = new byte[42];
        bestScores = new byte[28];
        options = new byte[4];
        linkX = new short[12];
        linkY = new short[12];
        linkKinds = new byte[12];
        // Only slots 2 and 3 of each link box are written, by readLinks, as the extent of the link
        // frame.
        linkBounds = new byte[12][];
        for ( int i = 0; i < 12; i++ ) {
            linkBounds[i] = new byte[4];
        }

        listedLinks = new int[32];
        listedEntries = new short[32];
        segments = new short[24][];
        for ( int i = 0; i < 24; i++ ) {
            segments[i] = new short[3];
        }

        storyTextIds = new short[5];
        entityXs = new short[32];
        entityYs = new short[32];
        entityTypes = new byte[32];
        entityScreenX = new byte[32];
        entityScreenY = new byte[32];
        entityTimers = new int[32];
        entityAnims = new byte[32];
        entityFlags = new short[32];
        spriteProps = new byte[32][];
        entityMarkerX = new int[32];
        entityMarkerY = new short[32];
        entityAnimFrames = new byte[32];
        spriteCost = new short[32];
        activeList = new byte[32];
        visibleEntities = new short[8];
        layerHits = new int[6];
    }

    /**
     * Vertical intent for lane changes: +1 for key slots 16 ('8') or 1 (key code -2), -1 for slots
     * 10 ('2') or 0 (key code -1), checked in that order. A standing player gets 0.
     */
    static final int readAxis() {
        if ( speedX == 0 ) {
            return 0;
        }

        if ( keyStates[16] == 1 || keyStates[16] == 2 || keyStates[1] == 1 || keyStates[1] == 2 ) {
            return 1;
        }

        if ( keyStates[10] == 1 || keyStates[10] == 2 || keyStates[0] == 1 || keyStates[0] == 2 ) {
            return -1;
        }

        return 0;
    }

    /**
     * Pushes the command only on the frame the key goes down (state 1); holding it does nothing
     * more.
     */
    static final void queueKeyCommand( int key, int command ) {
        if ( keyStates[key] == 1 ) {
            pushCommand( ( byte ) command, key );
        }

    }

    /**
     * State 1 pauses, any other value resumes. Resuming restores animTick and adds the paused
     * span to pausedTotal, so each resume has to follow a pause. An arg of 16 also records
     * menuMode 1 and sets menuDirty.
     */
    static final void setPauseState( int state, long arg ) {
        long millis = System.currentTimeMillis();
        if ( state == 1 ) {
            pauseStart = millis;
            savedStateTime = animTick;
            // Scene 5 is the pause menu. The restart of animTick that paint performs is undone on
            // resume.
            nextScene = 5;
            if ( arg == 16L ) {
                menuMode = 1;
                menuDirty = true;
            }

            return;
        }

        nextScene = 3;
        // Both set to -1 so the next scrollTo redraws the whole tile buffer.
        lastTileY = -1;
        lastTileX = -1;
        animTick = savedStateTime;
        pausedTotal += millis - pauseStart;
    }

    /**
     * Each loadResource replaces resourceData, so every read from one file has to finish before
     * the next file is loaded. The splash is decoded and painted first so it shows during the rest
     * of the load. While the canvas is hidden nothing is loaded and gameState is left as it was.
     */
    final void loadAll() {
        if ( isHidden ) {
            return;
        }

        gameState = 2;
        animTick = 0L;

        // Seeded from the clock, so randomRange differs between runs.
        random = new Random( System.currentTimeMillis() );

        loadResource( "/d", 8112 );

        // Decodes the splash from bytes 2 to 523 of /d.
        splashImage = Image.createImage( resourceData, 2, 522 );

        repaint();
        serviceRepaints();

        initArrays();
        loadRecords();

        // Four blocks in /d starting at byte 1453, each a little-endian length followed by that
        // many bytes, read one after another.
        int offset = 1453;

        for ( int i = 0; i < 4; i++ ) {
            short count = readShort( resourceData, offset );
            offset += 2;
            dataBlocks[i] = new byte[count];
            System.arraycopy( resourceData, offset, dataBlocks[i], 0, count );
            offset += count;
        }

        // text table: 300 zero-terminated strings packed into textData
        int pos = 1698;
        // The text table starts at byte 1698 with a two-byte total length, followed by the
        // strings, each ended by a zero byte.
        short textLength = readShort( resourceData, 1698 );
        pos += 2;

        textOffsets = new int[301];
        textData = new byte[textLength];
        int len = 0;
        textOffsets[0] = 0;

        for ( int i = 0; i < 300; i++ ) {
            while ( resourceData[pos] != 0 ) {
                textData[len++] = resourceData[pos++];
            }

            // Offset i + 1 is where string i ends, so getText(i) reads from textOffsets[i] to
            // textOffsets[i + 1].
            textOffsets[i + 1] = len;
            pos++;
        }

        loadSounds();

        // /l holds the map tables at its start, the level records at 10308 and the area records at
        // 14794.
        loadResource( "/l", 16569 );

        loadMapTables();

        levelTable = readChunks( 10308, stageCount );

        areaTable = readChunks( 14794, 9 );

        loadResource( "/o", 17410 );

        // Each sheet reads from /o at its offset while resourceData still holds that file.
        baseLayer = new Layer( 0, false );
        mainSprite = new Layer( 625, false );
        cellSheet = new Layer( 7216, false );
        playerSprite = new Layer( 7606, false );
        spriteLayer = new Layer( 17097, false );

        loadResource( "/t", 14224 );

        // The front tileset is layer 0 from /t; the back tileset is loaded later per level into
        // layers[1].
        layers[0] = new Layer( 0, true );

        // The last 32 bytes of /t, from 14192 to its size of 14224, are the tile mask.
        System.arraycopy( resourceData, 14192, tileHeader, 0, 32 );

        resourceData = null;

        // follow the chain of next-level links starting at level 1
        levelOrder = new byte[stageCount];
        byte level = 1;

        for ( int i = 0; i < stageCount; i++ ) {
            // A next-level byte of 128 or more, such as 255, reads negative; the order then starts
            // again at level 1.
            if ( level < 0 ) {
                level = 1;
            }

            levelOrder[i] = level;
            // Column 2 of the level's record is its next level, so levelOrder lists levels in play
            // order.
            level = levelTable[findLevelIndex( level )][2];
        }

        // dataBlocks is loaded above, so reset(true) can take costTable from it; initTables runs
        // last because it needs mainSprite and tileFlags.
        difficulty = -1;
        reset( true );

        initTables();
    }

    // big-endian 16-bit record stored for the given level
    static final int readBestScore( int level ) {
        // Row index times 2: a level in row 3 uses bytes 6 and 7, and bytes 0x01, 0x2C give 300.
        int index = findLevelIndex( level ) * 2;
        return ( bestScores[index] & 0xff ) << 8 | bestScores[index + 1] & 0xff;
    }

    static final void renderFrame( boolean paint ) {
        // The buffer is freed during level loading; it is created again here on first use, after
        // dropping the splash to free memory.
        if ( bufferImage == null ) {
            splashImage = null;
            System.gc();
            bufferImage = Image.createImage( mapCellW, mapCellH );
            bufferGraphics = bufferImage.getGraphics();
        }

        // Message chain: flag 18 shows -8 and sets flag 15, flag 15 then shows -6 and sets flag
        // 13, and flag 13 shows -7, one step per pass. Each step resets animTick. While flag 10
        // is set, only flag 15 is consumed and it shows -3. Screen mode 32768 leaves all these
        // flags untouched.
        if ( currentAction != 32768 ) {
            if ( flags[L_FLAGS_STAGE_SELECT] ) {
                if ( flags[15] ) {
                    messageId = -3;
                    flags[15] = false;
                }
            }
            else if ( flags[18] ) {
                messageId = -8;
                animTick = 0L;
                flags[15] = true;
                flags[18] = false;
            }
            else if ( flags[15] ) {
                messageId = -6;
                animTick = 0L;
                flags[15] = false;
                flags[13] = true;
            }
            else if ( flags[13] ) {
                messageId = -7;
                animTick = 0L;
                flags[13] = false;
            }
        }

        if ( hudDirty ) {
            drawPanel( 0, 0, VIEW_W, 28 );
            lastBanner = -2;
            shownPending = -1;
            hudDirty = false;
        }

        // Tiles go into the off-screen buffer, then the target switches back to the screen for the
        // HUD, entities and player.
        Layer.setTarget( bufferGraphics );
        scrollTo( cameraX, cameraY );
        drawWrappedBackground();
        Layer.setTarget( graphics );
        updateHud();
        drawQueue();

        // Entity types below the player's lane index are drawn before the player and the rest
        // after it, so nearer lanes cover it. With currentLane 3, indexes 0 to 2 go first and 3 to
        // 5 last; during a lane change targetLane is used instead.
        int limit = currentLane,
            i;

        if ( targetLaneLevel != 0 ) {
            limit = targetLane;
        }

        for ( i = 0; i < limit; ++i ) {
            drawEntitiesOfType( dirOffsets[i] );
        }

        drawEntityMarkers();

        // False during the camera pan of state 10, so the player is not drawn there.
        if ( paint ) {
            updateSprites();
        }

        // Parts of entries in front of the player are redrawn over it.
        drawTargetSprites();

        for ( ; i < 6; ++i ) {
            drawEntitiesOfType( dirOffsets[i] );
        }

        flashEffect();

        // stateCounter is reset to 0 by every key event, so the prompt appears only after more than
        // 27 frames without input on screen mode 32. A stateCounter of -1 instead requests a HUD
        // redraw.
        if ( stateCounter > 27 && messageId == -1 && currentAction == 32 ) {
            if ( flags[2] ) {
                drawCentered( 12, 129, 16711680 );
            }
            else {
                drawPanel( 0, 14, VIEW_W, 16 );
            }
        }
        else if ( stateCounter == -1 ) {
            hudDirty = true;
            stateCounter = 0;
        }

        // Later drawing in paint starts from a full-screen clip.
        resetClip();
    }

    static final void drawMessage() {
        if ( messageId == -1 ) {
            return;
        }

        // Set by applyPendingState when state 4 comes back after a hide, so the play frame is
        // drawn once behind the box.
        if ( flags[17] ) {
            renderFrame( true );
            flags[17] = false;
        }

        // messageText is built once and reused while it is non-null, so it must be cleared before a
        // different messageId can take effect.
        if ( messageText == null ) {
            if ( messageId == -2 ) {
                // Results table: title 148 when passed or 149 when not, then texts 150 to 156
                // joined after it.
                int textId = 149;

                if ( stagePassed != 0 ) {
                    textId = 148;
                }

                messageText = getText( textId );

                for ( int i = 150; i < 157; ++i ) {
                    messageText = new StringBuffer().append( messageText ).append( getText( i ) ).toString();
                }

                // On the first frame of this message the count-up restarts at row 0 and
                // counters[2] is shifted down 8 bits, so 0x0500 becomes 5; a second pass with
                // animTick still 0 would shift it again.
                if ( animTick == 0L ) {
                    counters[7] = 0;
                    counters[8] = 0;
                    counters[2] >>= 8;
                }
            }
            else if ( messageId == -6 || messageId == -7 || messageId == -8 ) {
                if ( messageId == -8 ) {
                    // One text per options[2] value, 266 to 268.
                    messageText = getText( 266 + options[2] );
                }
                else if ( messageId == -7 ) {
                    messageText = "";

                    int i;
                    String line;

                    // Collects up to 6 lines after the opening text id, each prefixed by a
                    // newline, stopping at the first empty or missing text.
                    for ( i = 0; i < 6 && ( line = getText( storyTextIds[0] + 1 + i ) ) != null && line.length() > 0; i++ ) {
                        messageText = new StringBuffer().append( messageText ).append( "\n" ).append( line ).toString();
                    }

                    // With more than 2 lines the leading newline is dropped.
                    if ( i > 2 ) {
                        messageText = messageText.substring( 1, messageText.length() );
                    }

                    // Fewer than 6 lines get text 269 in front.
                    if ( i < 6 ) {
                        messageText = new StringBuffer().append( getText( 269 ) ).append( messageText ).toString();
                    }

                    byte bonusIndex = options[2];
                    // Only the first '#' is replaced, using the bonus value for options[2].
                    messageText = replaceMarker( messageText, '#', goals[bonusIndex] );
                }
                else {
                    messageText = getText( storyTextIds[0] );
                }

                playSound( 4 );
            }
            else if ( messageId == -3 ) {
                int record;
                // A stored record of 0 means none yet and shows text 161.
                if ( ( record = readBestScore( currentLevel ) ) == 0 ) {
                    messageText = getText( 161 );
                }
                else {
                    messageText = new StringBuffer().append( getText( 157 ) ).append( " " ).append( record ).append( getText( 158 ) ).toString();
                }
            }
            else if ( messageId == -4 ) {
                messageText = getText( 159 );

                if ( finalScore != 0 ) {
                    messageText = new StringBuffer().append( messageText ).append( " : " ).append( finalScore ).toString();
                }
            }
            else if ( messageId == -5 ) {
                messageText = getText( 160 );
            }
            else {
                messageText = getText( messageId );
            }
        }

        // A message with no text draws nothing but the prompt, and only on those four level ids.
        if ( messageText.length() <= 0 ) {
            if ( currentLevel == 6 || currentLevel == 4 || currentLevel == 100 || currentLevel == 102 ) {
                resetClip();
                drawCentered( 14, 145, 16711680 );
            }

            return;
        }

        // Wraps into labels at 112 pixels to count lines for the box height.
        messageLines = wrapText( messageText, 112 );

        // Height fits messageLines+1 lines plus borders: with 3 lines and a font height of 12
        // this is 6+36+1 = 43, and rectY = (156-43)>>1 = 56. The subtraction binds tighter than
        // the shift, and rectY is never set above 23.
        int boxHeight = 6 + ( lineHeight * ( messageLines + 1 ) ) + 1,
            rectY;

        if ( ( rectY = 156 - boxHeight >> 1 ) < 23 ) {
            rectY = 23;
        }

        // Three nested fills draw a white edge, a coloured line and a white inner area.
        graphics.setColor( 16777215 );
        graphics.fillRect( 2, rectY + 4, 124, boxHeight - 5 );
        graphics.setColor( 1127287 );
        graphics.fillRect( 3, rectY + 5, 122, boxHeight - 7 );
        graphics.setColor( 16777215 );
        graphics.fillRect( 4, rectY + 6, 120, boxHeight - 9 );
        graphics.setColor( 0 );

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawWrappedText( messageText, 8, rectY + 6 + 2, 112, 20 );

        if ( messageId == -2 ) {
            // Values start one line below the first text line and are right-aligned at x 120
            // (anchor 24 is TOP | RIGHT).
            int rowY = rectY + 6 + 2 + lineHeight;

            // counters[7] is the row being counted up, counters[8] its progress in 8.8 fixed point
            for ( int i = 0; i < 7; i++ ) {
                int color = 255;
                int value;

                if ( counters[7] == i ) {
                    // A tenth of the target in 8.8 fixed point, so each row counts up in about ten
                    // frames.
                    int step = ( counters[i] << 8 ) / 10;
                    color = 16711680;

                    int shown = counters[8] >> 8;

                    // A negative progress is a pause after the row is done: from -1 it takes 7
                    // frames to pass -7, from -7 one frame, then the next row starts.
                    if ( counters[8] < 0 ) {
                        --counters[8];

                        if ( counters[8] < -7 ) {
                            ++counters[7];
                            counters[8] = 0;
                        }

                        value = counters[i];
                    }
                    else {
                        // Rows with a target below 2 finish at once; a target of 0 gets the long
                        // pause.
                        if ( shown >= counters[i] || counters[i] < 2 ) {
                            if ( counters[i] == 0 ) {
                                counters[8] = -1;
                            }
                            else {
                                counters[8] = -7;
                            }

                            value = counters[i];
                        }
                        else {
                            counters[8] += step;
                            value = shown;
                        }
                    }
                }
                else if ( counters[7] < i ) {
                    // Rows not yet reached show 0.
                    value = 0;
                }
                else {
                    value = counters[i];
                }

                String text = new StringBuffer().append( "" ).append( value ).toString();

                // Row 6 is counters[6], shown out of 10.
                if ( i == 6 ) {
                    text = new StringBuffer().append( text ).append( "/10" ).toString();
                }

                drawString( 120 - font.stringWidth( text ), rowY + ( i * lineHeight ), text, color, 0 );
            }
        }

        // After 60 painted frames the prompt appears, blinking with flags[2].
        if ( animTick > 60L ) {
            if ( flags[2] ) {
                resetClip();
                drawCentered( 14, 145, 16711680 );
                return;
            }

            drawPanel( 0, 14, VIEW_W, 10 );
        }
    }

    /**
     * Puts the player at a tile position (cells shifted into fixed point), resets the list caches,
     * settles on the lane of mode and forces a full tile redraw at the camera.
     */
    static final void placePlayer( int tileX, int tileY, int mode ) {
        listedViewLeft = -1;
        firstListedEntry = -1;
        targetX = tileX << 8;
        targetY = tileY << 8;
        setMode( mode );
        resetPosition( true, true );
        updateVisibleLists();
        lastTileY = -1;
        lastTileX = -1;
        scrollTo( cameraX, cameraY );
    }

    /**
     * spriteProps bytes are read with & 0xff, so -1 arrives as 255 and -2 as 254; other values
     * name text 245 plus the value.
     */
    static final String getActionName( int action ) {
        if ( action == 255 ) {
            return "AllAir";
        }

        if ( action == 254 ) {
            return "AllSlide";
        }

        return getText( 245 + action );
    }

    static final String describeActions( int index ) {
        String text = "";
        // An index past entityCount yields an empty string.
        if ( index >= entityCount ) {
            return text;
        }

        // bit 0x80: the entry holds a counted list of actions
        if ( ( entityFlags[index] & 0x80 ) != 0 ) {
            // Entries with flag 0x80 list every required action, each followed by a space.
            for ( int i = 1; i <= spriteProps[index][0]; i++ ) {
                text = new StringBuffer().append( text ).append( getActionName( spriteProps[index][i] & 0xff ) ).append( " " ).toString();
            }

            return text;
        }

        // Other entries name only their first action.
        text = new StringBuffer().append( text ).append( getActionName( spriteProps[index][1] & 0xff ) ).append( " " ).toString();
        return text;
    }

    /**
     * Linear search on byte 0 of each level record; a level id not found gives row 1.
     */
    static final int findLevelIndex( int level ) {
        for ( int i = 0; i < stageCount; i++ ) {
            if ( levelTable[i][0] == level ) {
                return i;
            }
        }

        return 1;
    }

    static final String replaceMarker( String text, char marker, int value ) {
        String result = text;
        int indexOf;
        if ( ( indexOf = text.indexOf( marker ) ) != -1 ) {
            // The value is followed by a space: "Score #!" with 500 becomes "Score 500 !".
            result = new StringBuffer().append( result.substring( 0, indexOf ) ).append( value ).append( " " )
                    .append( result.substring( indexOf + 1, text.length() ) ).toString();
        }

        return result;
    }

    /**
     * Result lies in min up to max - 1; randomRange(208, 210) gives 208 or 209.
     */
    static final int randomRange( int min, int max ) {
        return Math.abs( random.nextInt() ) % ( max - min ) + min;
    }

    /**
     * Bounds are inclusive: clamp(10, -4, 8) is 8.
     */
    static final int clamp( int value, int min, int max ) {
        if ( value < min ) {
            return min;
        }

        if ( value > max ) {
            return max;
        }

        return value;
    }

    // interpolates from start to end, t in 0..256
    static final int lerp( int start, int end, int t ) {
        if ( t < 0 ) {
            return start;
        }

        if ( t > 256 ) {
            return end;
        }

        // t is a fraction of 256: start 0, end 1000 and t 128 give 500.
        return start + ( ( end - start ) * t >> 8 );
    }

    /**
     * Any key event also sets the idle counter stateCounter back to 0.
     */
    protected final void keyPressed( int keyCode ) {
        // Input arrives on the event thread; only a bit is set here, and updateKeyStates reads it
        // on the game thread.
        currentKeys |= keyToMask( keyCode );
        stateCounter = 0;
    }

    protected final void keyRepeated( int keyCode ) {
        currentKeys |= keyToMask( keyCode );
        stateCounter = 0;
    }

    /**
     * If the key's bit is not in previousKeys, currentKeys is left set and the release is recorded in
     * clearedKeys instead.
     */
    protected final void keyReleased( int keyCode ) {
        // A release for a press that updateKeyStates has not yet seen keeps the bit, so the press
        // still shows for a frame before endKeyStates clears it.
        int mask = keyToMask( keyCode );

        if ( ( previousKeys & mask ) != 0 ) {
            currentKeys &= ~mask;
        }
        else {
            clearedKeys |= mask;
        }

        stateCounter = 0;
    }

    static final int keyToMask(int keyCode) {
        // Each key code maps to one bit, and the bit number is the key slot in keyStates: codes -1
        // to -5 use slots 0 to 4, '0' to '9' slots 8 to 17, '*' 18, '#' 19, -7 21 and -6 22.
        // Unknown codes give 0.
        return keyCode == -1 ? 1 : (keyCode == -2 ? 2 : (keyCode == -3 ? 4 : (keyCode == -4 ? 8 : (keyCode == -5 ? 16 : (keyCode == -6 ? 4194304 : (keyCode == -7 ? 2097152 : (keyCode == 49 ? 512 : (keyCode == 50 ? 1024 : (keyCode == 51 ? 2048 : (keyCode == 52 ? 4096 : (keyCode == 53 ? 8192 : (keyCode == 54 ? 16384 : (keyCode == 55 ? 32768 : (keyCode == 56 ? 65536 : (keyCode == 57 ? 131072 : (keyCode == 48 ? 256 : (keyCode == 42 ? 262144 : (keyCode == 35 ? 524288 : 0))))))))))))))))));
    }


    /**
     * Used when input must not carry over, such as the intro walk, the splash and a return after a
     * hide.
     */
    static final void resetKeyStates() {

        queuedKey = 0;

        for (int i = 0; i < 23; ++i) {
            keyDown[i] = false;
            keyStates[i] = 0;
        }

    }

    static final void updateKeyStates() {
        // While loading (2) and on the splash screen (28) no key is read.
        if (gameState != 2 && gameState != 28) {
            pressedKeys = (~previousKeys & currentKeys);
            releasedKeys = (previousKeys & ~currentKeys);
            previousKeys = currentKeys;

            for (int key = 0; key < 23; ++key) {

                boolean changed = false;
                int bit = 1 << key;
                if ((pressedKeys & bit) != 0) {
                    keyStates[key] = 1;
                    changed = true;
                } else if ((releasedKeys & bit) != 0) {
                    // pressed and released within the same frame
                    if (keyStates[key] == 0) {
                        // Shows as pressed this frame; endKeyStates moves it straight to 3 and the
                        // next frame to 0.
                        keyDown[key] = true;
                        keyStates[key] = 1;
                        changed = true;
                    } else {
                        // A key held for a frame or more goes to 3; endKeyStates returns it to 0.
                        keyStates[key] = 3;
                    }
                }

                // A key the player presses drops the queued key; a plain release does not.
                if (changed) {
                    queuedKey = 0;
                }
            }

            // Counts frames only while state 3 is running with action not 1 and speedX 0.
            // Otherwise a nonzero count becomes -1 and stays there, so the next counted frame
            // starts again from 0.
            if (gameState == 3 && currentAction != 1 && speedX == 0) {
                ++stateCounter;
            } else {
                if (stateCounter != 0) {
                    stateCounter = -1;
                }

            }
        }
    }

    /**
     * Runs after painting. A deferred release now clears its bit, so a short press lasts: 1 this
     * frame, 2 the next, 3 the one after.
     */
    static final void endKeyStates() {
        currentKeys &= ~clearedKeys;
        clearedKeys = 0;

        for (int key = 0; key < 23; ++key) {
            if (keyStates[key] == 1) {
                if (keyDown[key]) {
                    keyStates[key] = 3;
                } else {
                    keyStates[key] = 2;
                }
            } else if (keyStates[key] == 3) {
                keyStates[key] = 0;
            }

            keyDown[key] = false;
        }

    }

    // Splits the text into lines no wider than maxWidth, stores them in labels and returns the line count.
    static final int wrapText(String text, int maxWidth) {
        // Greedy wrap: count grows one character at a time until the substring is wider than
        // maxWidth or a newline is met. For "hello world" where only "hello wor" fits, the break
        // falls at the space after "hello" and the next line starts at "world".
        int length = text.length();
        int start = 0;
        int count = 0;
        int lineCount = 0;
        int lastSpace = 0;

        while (start < length) {
            char ch = 0;
            boolean atEnd;
            if (!(atEnd = start + count >= length)) {
                ch = text.charAt(start + count);
            }

            int pos = start + count;
            if (atEnd || font.substringWidth(text, start, count) > maxWidth || ch == '\n') {
                // The last space lies just before this line's start, so the line holds one word
                // too long to fit; it is cut one character short and ended with a hyphen.
                if (!atEnd && ch != '\n' && start == lastSpace + 1) {
                    labels[lineCount++] = text.substring(start, start + count - 1) + "-";
                    start += count - 1;
                    count = 0;
                } else {
                    int end = start + count;
                    if (lastSpace > start && !atEnd && ch != '\n') {
                        end = lastSpace;
                    }
                    if (atEnd) {
                        labels[lineCount++] = text.substring(start, text.length());
                    } else {
                        labels[lineCount++] = text.substring(start, end);
                    }

                    // Jumps past the break character, so a space or newline at a break is not
                    // kept.
                    start += end - start + 1;
                    count = 0;
                }
            } else {
                ++count;
            }

            if (ch == ' ') {
                lastSpace = pos;
            }
        }

        return lineCount;
    }

    static final void drawWrappedText(String string, int x, int y, int width, int anchor) {
        int lineCount = wrapText(string, width);

        for (int line = 0; line < lineCount; ++line) {
            graphics.drawString(labels[line], x, y + line * lineHeight, anchor);
        }

    }

    static final String getText(int textId) {
        // Strings longer than 200 characters are outside what this clearing covers; each call
        // returns a new String.
        textBuffer.delete(0, 200);

        for (int idx = textOffsets[textId]; idx < textOffsets[textId + 1]; ++idx) {
            // Bytes are widened to chars 0 to 255.
            textBuffer.append((char) (textData[idx] & 255));
        }

        return textBuffer.toString();
    }

    static final void loadSounds() {
        sounds = new Sound[9];
        // Nine sounds stored in /d from 7849, each a little-endian length and its bytes.
        int offset = 7849;

        for (int index = 0; index < 9; ++index) {
            short size = readShort(resourceData, offset);
            offset += 2;
            byte[] data = new byte[size];
            System.arraycopy(resourceData, offset, data, 0, size);
            sounds[index] = new Sound(data, 1);
            offset += size;
        }

    }

    static final void playSound(int id) {
        // options[0] of 0 means sound is on; the argument 1 plays once.
        if (options[0] == 0) {
            sounds[id].play(1);
        }

    }

    // Reads count chunks, each preceded by a two-byte size that includes the size field itself.
    static final byte[][] readChunks(int offset, int count) {
        // Example: a size field of 10 gives an 8-byte chunk, and the next chunk starts 10 bytes
        // later.
        byte[][] chunks = new byte[count][];

        for (int index = 0; index < count; ++index) {
            int size = readShort(resourceData, offset);
            offset += 2;
            size -= 2;
            chunks[index] = new byte[size];
            System.arraycopy(resourceData, offset, chunks[index], 0, size);
            offset += size;
        }

        return chunks;
    }

    static final void loadRecords() {
        // Clears first, so any failure below leaves zeros rather than stale values.
        clearSaveData();

        try {
            recordStore = null;
            // Opens without creating; a missing store throws and resetSave(true) then creates one
            // with the three records.
            recordStore = RecordStore.openRecordStore("s", false);
        } catch (Exception e) {

            resetSave(true);
            return;
        }

        try {
            // Record ids 1, 2 and 3 match the order in which saveRecords(false) adds the three
            // buffers to a new store. finishedStages must hold at least the 42 bytes that are
            // saved.
            recordStore.getRecord(1, finishedStages, 0);
            recordStore.getRecord(2, bestScores, 0);
            recordStore.getRecord(3, options, 0);
        } catch (Exception e) {
            // The store is there without all three records: it is deleted, so that the new one
            // gets ids 1 to 3 again.
            try {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("s");
            } catch (Exception e2) {

            }
            resetSave(true);
        }

        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {

        }

    }

    /**
     * true rewrites records 1 to 3 in place; false adds them, which is how a new store gets ids 1
     * to 3. Exceptions are caught and the store is closed.
     */
    static final void saveRecords(boolean overwrite) {
        try {
            recordStore = RecordStore.openRecordStore("s", true);
            if (overwrite) {
                recordStore.setRecord(1, finishedStages, 0, 42);
                recordStore.setRecord(2, bestScores, 0, 28);
                recordStore.setRecord(3, options, 0, 4);
            } else {
                recordStore.addRecord(finishedStages, 0, 42);
                recordStore.addRecord(bestScores, 0, 28);
                recordStore.addRecord(options, 0, 4);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {

            }
        }

    }

    static final void clearSaveData() {
        int index;
        for (index = 0; index < finishedStages.length; ++index) {
            finishedStages[index] = 0;
        }

        for (index = 0; index < 28; ++index) {
            bestScores[index] = 0;
        }

        for (index = 0; index < 4; ++index) {
            options[index] = 0;
        }

    }

    /**
     * Clears the saved values in memory; create also writes them as new records.
     */
    static final void resetSave(boolean create) {
        flags[7] = true;
        clearSaveData();
        if (create) {
            saveRecords(false);
        }

    }

    public final void paint(Graphics g) {
        if (!isHidden) {
            // Runs first so a return after a hide has its input and redraw flags reset before
            // drawing.
            applyPendingState();
            graphics = g;
            Layer.setTarget(graphics);
            graphics.setFont(font);
            // Nothing is drawn while a scene change is pending; only the change itself is applied
            // below.
            if (gameState != 1 && nextScene == -1) {
                if (gameState == 3) {
                    renderFrame(true);
                    // The icon at the bottom right moves by one pixel with the parity of animTick.
                    cellSheet.drawFrame(3, 0, 118, 118 + (int) animTick % 2, false);
                } else {
                    int index;
                    switch (gameState) {
                        case 2:
                            if (splashImage != null) {
                                clearWithColor(0);
                                graphics.drawImage(splashImage, 23, 53, 20);
                                // The splash is drawn once and released; the screen keeps the
                                // picture.
                                splashImage = null;
                            }
                            break;
                        case 3:
                        case 6:
                        case 7:
                        case 11:
                        case 13:
                        case 18:
                        case 19:
                        case 20:
                        case 25:
                        case 27:
                        default:
                            break;
                        case 4:
                            drawMessage();
                            break;
                        case 5:
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            drawMenuPanel();
                            break;
                        case 8:
                            drawStageLabel();
                            break;
                        case 9:
                            if (caption.length() > 0) {
                                clearWithColor(16777215);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, VIEW_W, 20);
                                graphics.fillRect(0, 108, VIEW_W, 20);
                                // The caption is centred in the band between the two black bars,
                                // from y 22 to 106.
                                int textHeight = wrapText(caption, 104) * lineHeight;
                                drawWrappedText(caption, 8, 22 + (84 - textHeight) / 2, 104, 20);
                                drawCenteredText(5, nameText, 16777215);
                                if (flags[2]) {
                                    drawText(64, 123, 145, 16777215, 33);
                                }
                            } else if (loadStep != 0) {
                                // Finds the stage number as the level's position in levelOrder.
                                for (index = 0; index < stageCount && levelOrder[index] != currentLevel; ++index) {
                                }

                                clearWithColor(0);
                                drawCenteredText(54, getText(146) + " " + (index + 1), 16777215);
                                short textId;
                                if ((textId = storyTextIds[4]) != -1) {
                                    drawCentered(66, textId, 16777215);
                                }
                            }
                            break;
                        case 10:
                            // When scrollParams[3] is nonzero, the first four frames are left blank.
                            if (animTick > 3L || scrollParams[3] == 0) {
                                renderFrame(false);
                                if (scrollParams[3] == 1) {
                                    drawCentered(14, 147, 16711680);
                                }
                            }
                            break;
                        case 14:
                            clearWithColor(0);

                            for (index = 0; index < 8; ++index) {
                                String entry = getText(212 + index);
                                int separator = entry.indexOf(":");
                                int y = 10 + index * lineHeight;
                                if (separator > 0) {
                                    drawString(0, y, entry.substring(separator + 1, entry.length()), 16777215, 0);
                                    drawString(118, y, entry.substring(0, separator), 16776960, 24);
                                }
                            }

                            drawLabels(12, -1);
                            break;
                        case 15:
                            clearWithColor(0);
                            if (pageIndex == 0) {
                                g.setColor(16777215);
                                g.drawString("Vans Skate & Slam", 64, 26, 17);
                                g.drawString(getText(220), 64, 48, 17);
                                g.setColor(16776960);
                                g.drawString(getText(221), 64, 58, 17);
                                g.drawString(getText(222), 64, 68, 17);
                                g.drawString("ver." + this.message, 64, 88, 17);
                            } else if (pageIndex == 1) {
                                g.setColor(16776960);
                                g.drawString(getText(223), 64, 12, 17);
                                g.setColor(16777215);
                                g.drawString(getText(224), 64, 44, 17);
                                g.setColor(16776960);
                                g.drawString(getText(225), 64, 56, 17);
                                g.setColor(16777215);
                                g.drawString(getText(226), 64, 78, 17);
                                g.setColor(16776960);
                                g.drawString(getText(227), 64, 90, 17);
                            }

                            if (pageIndex == 2) {
                                g.setColor(16777215);
                                g.drawString(getText(228), 64, 12, 17);
                                g.setColor(16776960);
                                g.drawString(getText(229), 64, 22, 17);
                                g.setColor(16777215);
                                g.drawString(getText(230), 64, 44, 17);
                                g.setColor(16776960);
                                g.drawString(getText(231), 64, 56, 17);
                                g.setColor(16777215);
                                g.drawString(getText(232), 64, 78, 17);
                                g.setColor(16776960);
                                g.drawString(getText(233), 64, 90, 17);
                            }

                            if (pageIndex == 3) {
                                g.setColor(16777215);
                                g.drawString(getText(234), 64, 22, 17);
                                g.setColor(16776960);
                                g.drawString(getText(235), 64, 34, 17);
                                g.drawString(getText(236), 64, 46, 17);
                                g.drawString(getText(237), 64, 58, 17);
                                g.drawString(getText(238), 64, 70, 17);
                            }

                            if (flags[2]) {
                                g.drawString("<", 12, 111, 0);
                                g.drawString(">", 112, 111, 0);
                            }
                            break;
                        case 16:
                            // Drawn only on the first frame of the state; later frames keep the
                            // picture. A difficulty of -1 is shown as result 0.
                            if (animTick == 0L) {
                                clearWithColor(0);
                                byte result;
                                if ((result = difficulty) == -1) {
                                    result = 0;
                                }

                                drawCentered(54, 239, 16777215);
                                drawCentered(66, 240 + result, 16777215);
                            }
                            break;
                        case 17:
                            clearWithColor(0);
                            if (animTick >= 15L) {
                                // Text 242 from tick 15, 243 from tick 45, 244 from tick 75 on.
                                if ((index = (int) ((animTick - 15L) / 30L)) > 2) {
                                    index = 2;
                                }

                                String text = getText(242 + index);
                                graphics.setColor(16711680);
                                drawWrappedText(text, 8, 8, 112, 20);
                            }

                            index = 0;
                            int height = 80;
                            if (animTick < 15L) {
                                // The picture grows from 0 to 80 pixels high over the first 15
                                // ticks.
                                height = (int) animTick * 80 / 15;
                            }

                            if ((index = (int) animTick) > 15) {
                                index = 15;
                            }

                            playerSprite.drawFrame(43, index, height, 120, false);
                            break;
                        case 26:
                            clearWithColor(0);
                            String text = getText(297);
                            index = wrapText(text, 108);
                            g.setColor(16777215);
                            drawWrappedText(text, 64, 64 - index * lineHeight / 2, 108, 17);
                            drawLabels(8, 7);
                            break;
                        case 28:
                            // For the first 15 ticks 8 lines from text 284, then 5 lines from 292,
                            // centred around y 64.
                            index = 8;
                            int firstText = 284;
                            if (animTick >= 15L) {
                                index = 5;
                                firstText = 292;
                            }

                            clearWithColor(0);
                            int top = 64 - (index * font.getHeight() >> 1);

                            for (int line = 0; line < index; ++line) {
                                drawCentered(top + line * lineHeight, firstText + line, 16711680);
                            }
                            break;
                    }
                }

                ++animTick;
                // Even ticks set flags[2], the blink phase used across all drawing.
                flags[2] = animTick % 2L == 0L;
            }

            if (nextScene != -1) {
                if (nextScene == 3) {
                    hudDirty = true;
                }

                // Coming back from the pause menu into play keeps animTick, which setPauseState
                // has just restored.
                if (nextScene != 3 || gameState != 5) {
                    animTick = 0L;
                }

                gameState = nextScene;
                nextScene = -1;
            }

        }
    }

    /**
     * Handles a show after a hide: input is cleared, the HUD, menu and tile buffer are marked for
     * redraw, and any pending scene is dropped.
     */
    private final void applyPendingState() {
        if (pendingGameState != -1) {
            resetKeyStates();
            pressedKeys = 0;
            releasedKeys = 0;
            currentKeys = 0;
            animTick = 0L;
            hudDirty = true;
            menuDirty = true;
            nextScene = -1;
            lastTileY = -1;
            lastTileX = -1;
            // A request for 3 enters state 5 with menuMode 1. Only this case changes gameState
            // here; other values only reset input and set flags.
            if (pendingGameState == 3) {
                gameState = 5;
                menuMode = 1;
            } else if (pendingGameState == 9) {
            } else if (pendingGameState == 4) {
                flags[17] = true;
                messageTimer = 0;
                messageText = null;
            } else if (pendingGameState == 2) {
                // A return to the loading state clears flags[9].
                flags[9] = false;
            }

            pendingGameState = -1;
        }
    }

    /**
     * Paces run(): each pass starts at least 60 ms after the one before, about 16 frames a second.
     */
    static final void waitForFrame() {
        long wait = frameStart + 60 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        frameStart = System.currentTimeMillis();
    }

    /**
     * Game thread: each pass updates one scene step and paints it, until gameState becomes 1.
     */
    public final void run() {
        gameState = 2;
        nextScene = -1;
        frame = 0;
        do {
            if (gameState == 1)
                break;
            // While isHidden is set, a pass does no update, repaint or key bookkeeping.
            if (isHidden)
                continue;
            waitForFrame();
            // Motion time advances 18 units per pass during play; at the 60 ms pace that is about
            // 300 units a second.
            if (gameState == 3)
                frame += 18;
            updateKeyStates();
            if (nextScene == -1) {
                if (gameState == 3) {
                    if (currentAction == 32768)
                        resetKeyStates();

                    // a queued key is released once the action state it waits for is reached
                    if (queuedKey != 0 && (currentAction == queuedKeyAction || queuedKeyAction == -1)) {
                        keyDown[queuedKey] = true;
                        keyStates[queuedKey] = 1;
                        queuedKey = 0;
                        queuedKeyAction = 0;
                        // Recomputes allowAll so the injected press is handled with the current
                        // airborne state.
                        refreshGrounded();
                    }

                    handleInput();
                    // Input can set messageId; the game then moves to scene 4 instead of updating this
                    // frame.
                    if (messageId != -1) {
                        nextScene = 4;
                    } else {
                        updateGame();
                        updateCamera(false, false);
                        updateVisibleLists();
                    }
                } else {
                    switch (gameState) {
                        case 2:
                            loadAll();
                            nextScene = 28;
                            break;
                        case 8:
                            // The same byte is the text id drawStageLabel shows, so an entry's
                            // action is chosen by which text it shows.
                            byte nextAction = dataBlocks[0][mainMenuIndex];
                            // Slots 13 ('5'), 4 (code -5) and 21 (code -7) confirm on release.
                            if (keyStates[13] == 3 || keyStates[4] == 3 || keyStates[21] == 3) {
                                // Entry 0 always starts the game, whatever dataBlocks holds for it,
                                // and leaves level-select mode.
                                if (mainMenuIndex == 0) {
                                    flags[L_FLAGS_STAGE_SELECT] = false;
                                    nextScene = 9;
                                    // updateState picks the first unfinished level and may request
                                    // scene 16 instead of 9.
                                    updateState();
                                } else if (nextAction == 1) {
                                    menuMode = 3;
                                    menuDirty = true;
                                    nextScene = 22;
                                } else if (nextAction == 3) {
                                    nextScene = 21;
                                    menuMode = 2;
                                    menuDirty = true;
                                } else if (nextAction == 19) {
                                    nextScene = 14;
                                    targetScene = 8;
                                } else if (nextAction == 4) {
                                    nextScene = 15;
                                    pageIndex = 0;
                                    targetScene = 8;
                                } else if (nextAction == 5) {
                                    returnMenu = menuMode;
                                    menuMode = 5;
                                    menuDirty = true;
                                    nextScene = 24;
                                    targetScene = 1;
                                }
                            } else if (keyStates[2] == 3 || keyStates[12] == 3) {
                                mainMenuIndex--;
                            } else if (keyStates[3] == 3 || keyStates[14] == 3)
                                mainMenuIndex++;
                            // Wraps around: with 5 entries, -1 becomes 4 and 5 becomes 0.
                            int sz = dataBlocks[0].length;
                            if (mainMenuIndex < 0)
                                mainMenuIndex += sz;
                            mainMenuIndex %= sz;
                            break;
                        case 5:
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            handleMenuInput();
                            break;
                        case 15:
                            if (keyStates[2] == 3) {
                                if (pageIndex == 0)
                                    nextScene = 8;
                                else
                                    pageIndex--;
                            } else if (keyStates[3] == 3) {
                                if (pageIndex == 3)
                                    nextScene = 8;
                                else
                                    pageIndex++;
                            } else if (keyStates[13] == 3 || keyStates[4] == 3 || keyStates[21] == 3)
                                nextScene = 8;
                            break;
                        case 14:
                            // Help opened from the main menu (targetScene 8) goes back there and
                            // leaves the pause menu's settings alone.
                            if (targetScene == 8) {
                                if (keyStates[22] == 3)
                                    nextScene = 8;
                                break;
                            }
                            if (keyStates[22] == 3) {
                                nextScene = 5;
                            }
                            menuMode = 1;
                            menuDirty = true;
                            returnMenu = -1;
                            break;
                        case 26:
                            if (keyStates[22] == 3) {
                                // Slot 22 (code -6) turns sound off and slot 21 turns it on,
                                // playing sound 5 as a check.
                                options[0] = 1;
                                nextScene = 8;
                            } else if (keyStates[21] == 3) {
                                options[0] = 0;
                                nextScene = 8;
                                playSound(5);
                            }
                            break;
                        case 28:
                            // The splash stays up for more than 30 ticks of animTick and is
                            // then dropped.
                            if (animTick > 30L) {
                                nextScene = 26;
                                targetScene = -1;
                                splashImage = null;
                                resetKeyStates();
                            }
                            break;
                        case 16:
                            if (animTick >= 10L)
                                nextScene = 9;
                            break;
                        case 9:
                            // stageIndex ends as the stage number for the id; buildMenuItems lets
                            // at least that many stage entries be chosen.
                            stageIndex = currentLevel;
                            // map level ids to their stage numbers
                            if (stageIndex == 10)
                                stageIndex = 7;
                            else if (stageIndex == 7)
                                stageIndex = 8;
                            else if (stageIndex == 100)
                                stageIndex = 9;
                            else if (stageIndex == 101)
                                stageIndex = 10;
                            else if (stageIndex == 103)
                                stageIndex = 11;
                            else if (stageIndex == 11)
                                stageIndex = 12;
                            else if (stageIndex == 102)
                                stageIndex = 13;
                            else if (stageIndex == 8)
                                stageIndex = 14;
                            // Loading is spread over several frames: loadStep runs 0, 1, 2,
                            // then -1, then back to 0, and each break lets one repaint happen
                            // between steps.
                            if (loadStep == 0) {
                                playSound(5);
                                caption = "";
                                // Fills the level's block, entity and path tables; tile ids for
                                // the tileset come later.
                                loadLevel(currentLevel);
                                loadStep = 1;
                                break;
                            }
                            if (loadStep == 1) {
                                reset(false);
                                // The first level of a normal run starts the -8 message chain;
                                // other starts raise flag 15, which shows the record in stage
                                // select or -6 then -7 otherwise.
                                if (currentLevel == 1 && !flags[L_FLAGS_STAGE_SELECT])
                                    flags[18] = true;
                                else
                                    flags[15] = true;
                                // The buffer and splash are released before a possible tileset
                                // load so both large blocks are not held at once.
                                bufferGraphics = null;
                                bufferImage = null;
                                splashImage = null;
                                System.gc();
                                // The back tileset is read again from /t only when the level needs
                                // a different one.
                                if (loadedTilesetId != tilesetId) {
                                    loadedTilesetId = tilesetId;
                                    if (layers[1] != null) {
                                        layers[1].tiles = null;
                                        layers[1].palette = null;
                                        layers[1].buffer = null;
                                        layers[1] = null;
                                    }
                                    loadResource("/t", 14224);
                                    layers[1] = new Layer(tilesetId, true);
                                    resourceData = null;
                                    System.gc();
                                }
                                if (bufferImage == null) {
                                    bufferImage = Image.createImage(mapCellW, mapCellH);
                                    bufferGraphics = bufferImage.getGraphics();
                                }

                                loadStep = 2;
                                break;
                            }
                            if (loadStep == 2) {
                                // After 8 ticks the backdrop and text 193 are drawn, then a random
                                // caption pair is picked unless in stage select.
                                if (caption.length() == 0 && animTick > 8L) {
                                    Layer.drawBackdrop(bufferGraphics);
                                    drawCentered(48, 193, 6);
                                    if (flags[L_FLAGS_STAGE_SELECT])
                                        loadStep = -1;
                                    else
                                        loadStageNames();
                                }
                                if (caption.length() > 0 && animTick > 8L && (keyStates[13] == 3 || keyStates[4] == 3))
                                    loadStep = -1;
                                break;
                            }
                            if (loadStep == -1) {
                                // Levels past id 3 in a normal run start with a preview pan (state
                                // 10) from x 48 to levelWidth - 200 pixels, with a 3-tick delay,
                                // which the player can skip.
                                if (!flags[L_FLAGS_STAGE_SELECT] && currentLevel > 3) {
                                    nextScene = 10;
                                    scrollParams[0] = 12288;
                                    scrollParams[1] = levelWidth - 51200;
                                    scrollParams[2] = -1;
                                    scrollParams[3] = 1;
                                    scrollParams[4] = 3;
                                } else {
                                    nextScene = 3;
                                    updateCamera(true, true);
                                }
                                if (currentLevel >= 10 && currentLevel <= 12)
                                    fastMode = true;
                                else
                                    fastMode = false;
                                hudDirty = true;
                                loadStep = 0;
                                reset(false);
                                // The player starts 204 pixels down and walks in as state 32768.
                                startMotion(52224, 0, 0, false, false);
                                targetY = 52224;
                                setTarget(52224, 52224);
                                setState(32768);
                            }
                            break;
                        case 10:
                            int startX = scrollParams[0];
                            int endX = scrollParams[1];
                            if (animTick >= scrollParams[4]) {
                                // Shift binds looser than the multiply, so the step is (4 *
                                // frames) << 8; with scrollParams[0] = 12288, a delay of 3 and
                                // animTick 13 this gives 12288 + 10240 - 4096 = 18432.
                                cameraX = startX + (4 * (int) (animTick - scrollParams[4]) << 8) - 4096;
                                if (cameraX > levelWidth - 34816)
                                    cameraX = levelWidth - 34816;
                                int prevTarget = scrollParams[2];
                                // Aims the camera 90 pixels above the ground found 120 pixels
                                // right of its left edge.
                                int targetY = searchSlot(cameraX + 30720, 14) - 23040;
                                int oldY = cameraY;
                                if (prevTarget == -1)
                                    cameraY = targetY;
                                else
                                    cameraY = lerp(prevTarget, targetY, 146);
                                if (cameraY < 0)
                                    cameraY = oldY;
                                scrollParams[2] = cameraY;
                            }
                            // endX - 4096 equals levelWidth - 55296, below the levelWidth -
                            // 34816 clamp above, so the clamp never stops the scroll from reaching
                            // its end.
                            if (cameraX >= endX - 4096 || scrollParams[3] == 1 && (keyStates[13] == 3 || keyStates[4] == 3)) {
                                nextScene = 3;
                                hudDirty = true;
                                lastTileY = -1;
                                lastTileX = -1;
                                // The preview ends with the camera back near the level start.
                                if (scrollParams[3] == 1) {
                                    cameraX = 8192;
                                    cameraY = 32768;
                                    updateCamera(true, true);
                                }
                                listedViewLeft = -1;
                                firstListedEntry = -1;
                            }
                            updateVisibleLists();
                            break;
                        case 17:
                            if (keyStates[13] == 3 || keyStates[4] == 3 || keyStates[21] == 3) {
                                // options[2] goes up by one row, to at most 2, after the last
                                // level.
                                if (options[2] < 2)
                                    options[2]++;
                                nextScene = 8;
                            }
                            break;
                        case 18:
                            if (keyStates[13] == 3 || keyStates[4] == 3 || keyStates[21] == 3) {
                                nextScene = 9;
                            }
                            break;
                        default:
                            break;
                        case 4:
                            if (keyStates[13] == 3 || keyStates[4] == 3 || keyStates[21] == 3) {
                                hudDirty = true;
                                messageId = -1;
                                messageText = null;
                                if (endStep == 0) {
                                    nextScene = 3;
                                } else if (endStep == 4) {
                                    // flags[12] (a negative area id) and stage select skip the
                                    // results table.
                                    if (flags[12] || flags[L_FLAGS_STAGE_SELECT])
                                        endStep = 6;
                                    else {
                                        endStep = 5;
                                        if (counters[6] < 0)
                                            counters[6] = 0;
                                        messageId = -2;
                                        animTick = 0L;
                                    }
                                } else if (endStep == 5) {
                                    // The first confirm during the count-up finishes every row at
                                    // once; the next one leaves.
                                    if (counters[7] < 7) {
                                        counters[7] = 7;
                                        messageId = -2;
                                    } else {
                                        endStep = 6;
                                    }
                                }
                                if (endStep == 6) {
                                    flags[L_FLAGS_AT_END] = false;
                                    endStep = 0;
                                    if (flags[L_FLAGS_STAGE_SELECT]) {
                                        nextScene = 12;
                                        menuMode = 4;
                                    } else if (stagePassed != 0) {
                                        // updateState may already have requested 16 or 17;
                                        // otherwise the next level loads.
                                        updateState();
                                        if (nextScene != 16 && nextScene != 17)
                                            nextScene = 9;
                                    } else {
                                        nextScene = 23;
                                        menuMode = 6;
                                        menuDirty = true;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            repaint();
            serviceRepaints();
            endKeyStates();
        } while (true);
        // Reached only when gameState becomes 1.
        saveRecords(true);
        GameMidlet.midlet.destroyApp(true);
    }

    /**
     * Shows the second image from /d, bytes 524 to 1452, dropping the tile buffer first to make
     * room.
     */
    static final void drawBackground(int scrollOffset) {
        clearWithColor(0);
        if (splashImage == null) {
            bufferGraphics = null;
            bufferImage = null;
            loadResource("/d", 8112);
            splashImage = Image.createImage(resourceData, 524, 929);
            resourceData = null;
            System.gc();
        }
        graphics.drawImage(splashImage, 0, scrollOffset, 0);
    }

    static final void drawStageLabel() {
        drawBackground(34); //34+19 = 53
        graphics.setColor(12976128);
        graphics.fillRect(0, 105, VIEW_W, 19);
        // Bar at y 105 with the selected entry's text and blinking arrows.
        drawCenteredText(105+6, getText(dataBlocks[0][mainMenuIndex]), 16777215);
        if (flags[2]) {
            graphics.drawString("<", 12, 105+6, 0);
            graphics.drawString(">", VIEW_W-16, 105+6, 0);
        }
    }

    static final void loadStageNames(){
        int textId;
        // Picks one of 20 pairs: text 162 + 2k as the name and the text after it as the caption.
        nameText = getText(textId = 162 + randomRange(0, 20) * 2);
        caption = getText(textId + 1);
    }

    static final void handleInput() {
        if (messageId != -1)
            return;
        // Input is ignored while an endStep is pending or currentAction is 65536.
        if (endStep != 0)
            return;
        if (currentAction == 65536)
            return;
        boolean canBoost;
        // The action is not rescheduled while a menu is open or opening, or while currentAction is
        // already 1.
        if (keyStates[21] == 3 && gameState != 5 && nextScene != 5 && currentAction != 1) {
            // Releasing slot 21 (code -7) opens the pause menu.
            setPauseState(1, 16L);
        }

        // Nothing below runs while either bit of 0x1001 is set in currentAction.
        if ((currentAction & 0x1001) == 0) {
            if (!flags[L_FLAGS_NO_CAMERA]) {
                // Boosting needs one of the 0x2020 bits in currentAction and a nonzero speed.
                canBoost = (currentAction & 0x2020) != 0 && speedX != 0;
                // A press of slot 13 ('5') or 4 (code -5) boosts while running, grabs a rail while
                // airborne, or jumps off a grind; holding keeps boosting in state 32.
                if (keyStates[13] == 1 || keyStates[4] == 1) {
                    if (canBoost)
                        boostSpeed();
                    else if (mayGrind())
                        findRail();
                    else if (128 == currentAction)
                        jump();
                } else if (canBoost && (keyStates[13] == 2 || keyStates[4] == 2) && (currentAction & 0x20) != 0) {
                    boostSpeed();
                }
            }
            // Releasing the same key jumps, so a tap both charges and jumps.
            if (keyStates[13] == 3 || keyStates[4] == 3)
                jump();
            // Holding slot 14 ('6') or 3 (code -4) while running starts a step action.
            if ((currentAction & 0x20) != 0 && (keyStates[14] == 1 || keyStates[14] == 2 || keyStates[3] == 1 || keyStates[3] == 2))
                handleStep(1);
            startAction(readAxis(), true);

            // Holding slot 12 ('4') or 2 (code -3): with frame rising by 18 per pass, the stop
            // fires on the fourth pass after the hold is first seen, when the difference reaches
            // 72.
            if ((keyStates[12] == 2 || keyStates[2] == 2) && (currentAction & 0x820) != 0 && speedX > 0) {
                if (lastHit == -1)
                    lastHit = frame;
                if (frame - lastHit >= 60)
                    handleStep(-1);
            }
            if (queuedKey != 13) {
                if (keyStates[11] == 1) {
                    // With one of the 0x20e bits set and previewSteps at -1 or 4 and up, the key is
                    // queued instead of acting at once.
                    if ((currentAction & 0x20e) != 0 && (previewSteps == -1 || previewSteps >= 4))
                        pushCommand((byte) 12, 11);
                    else
                        handleKeyPress(1024);
                }
                if (keyStates[12] == 1 || keyStates[2] == 1) {
                    if ((currentAction & 0x20e) != 0 && (previewSteps == -1 || previewSteps >= 4))
                        pushCommand((byte) 6, 12);
                    else {
                        handleKeyPress(2048);
                        lastHit = -1;
                    }
                }
            }
            // Each frame of the hold pushes command 7; pushCommand refuses it unless animation 38
            // or 39 has ended.
            if (keyStates[12] == 2 || keyStates[2] == 2)
                pushCommand((byte) 7, 12);
            // Slot 9 ('1') pushes command 5 while airborne, or on the ground opens the trick
            // window through updateCooldown.
            if (keyStates[9] == 1) {
                if ((currentAction & 0x20e) != 0)
                    pushCommand((byte) 5, 9);
                else
                    updateCooldown(2);
            }
            // Slots 14 ('6'), 3 (code -4), 17 ('9') and 15 ('7') push their commands on the frame
            // they go down.
            queueKeyCommand(14, 3);
            queueKeyCommand(3, 3);
            queueKeyCommand(17, 11);
            queueKeyCommand(15, 10);
        }
    }

    static final void drawMenuItems(int titleId, String[] items, int count, int position) {
        int n = count;
        int scrollStart = 0;
        // Shows 4 rows at most; from entry 4 on the selected entry is the last visible row, so
        // entry 6 shows rows 3 to 6.
        if (count > 4) {
            n = 4;
            if (position < 4)
                scrollStart = 0;
            else if (position + scrollStart >= 4)
                scrollStart = (position + scrollStart + 1) - 4;
        }
        if (0 <= titleId) {
            drawString(123, 16, getText(titleId).toUpperCase(), 16777215, 24);
        }
        if (count > 4) {
            // Arrow frames mark that the list is longer than the view.
            cellSheet.drawFrame(4, 0, 14+104, 42, false);
            cellSheet.drawFrame(3, 0, 14+104, 108, false);
        }
        for (int j = scrollStart; j < scrollStart + n; j++) {
            int rowY = 50 + (j - scrollStart) * 15;
            if (j == position && menuStyle != 1) {
                // The cursor sprite cycles through four frames with animTick.
                playerSprite.drawFrame(46, (int) (animTick % 4L), 10, rowY + lineHeight / 2, false);
                resetClip();
            }
            int currentColor = 16777215;
            if (menuMode == 3 && j >= maxSelectable) {
                currentColor = 8421504;
            }
            int offset = 0;
            if (j == position) {
                if (flags[2])
                    currentColor = 16711680;
                int len;
                // Labels wider than 124 pixels slide by an offset that cycles with animTick.
                if ((len = font.stringWidth(items[j])) > 124)
                    offset = (int) (animTick % (len - 124 + 20));
                else
                    offset = 0;
            }
            drawString(124 + offset, rowY, items[j], currentColor, 24);
        }
    }

    static final void drawMenuPanel() {
        // Labels are rebuilt only when menuDirty asks for it, and the request is cleared after.
        if (menuDirty) {
            // Labels are rebuilt only on request, since each build calls getText for every label.
            buildMenuItems();
            menuDirty = false;
        }
        clearWithColor(0);
        graphics.setColor(11141120);
        graphics.fillRect(74, 0, 54, VIEW_H);
        drawMenuItems(menuStyle, optionLabels, optionCount, selectedOption);
        drawLabels(12, 271);
    }

    static final void setNextState(int nextState) {
        if (nextState != -1)
            nextScene = nextState;
        // Every scene change through here puts the cursor back on the first entry.
        selectedOption = 0;
    }

    static final void handleMenuInput() {
        if (keyStates[22] == 3) {
            if (menuMode != 5) {
                // Back from the main-menu quit confirm (state 24) returns to the main menu.
                if (gameState == 24) {
                    setNextState(8);
                    return;
                }
                // Leaving the pause menu back into play resumes timing: any state other than 1
                // resumes in setPauseState.
                if (targetScene == 3)
                    setPauseState(8, 0L);
                setNextState(targetScene);
                return;
            }
            // In the confirm dialog, returnMenu holds the menu to go back to and targetScene
            // the scene a yes leads to.
            if (targetScene == 1 && returnMenu != 1) {
                nextScene = 8;
            } else {
                setNextState(-1);
                menuMode = returnMenu;
                menuDirty = true;
                returnMenu = -1;
            }
        }
        // Up (slot 10 or 0) and down (slot 16 or 1) move the cursor and wrap at the ends.
        if (keyStates[10] == 3 || keyStates[0] == 3) {
            if (selectedOption > 0)
                selectedOption--;
            else
                selectedOption = optionCount - 1;
        }
        if (keyStates[16] == 3 || keyStates[1] == 3) {
            if (selectedOption < optionCount - 1)
                selectedOption++;
            else
                selectedOption = 0;
        }
        if (keyStates[13] == 3 || keyStates[4] == 3 || keyStates[21] == 3) {
            menuDirty = true;
            previousMenu = menuMode;
            if (menuMode == 2) {
                if (selectedOption == 3) {
                    returnMenu = menuMode;
                    menuMode = 5;
                    targetScene = 21;
                }
                else {
                    // Cycles the option within its range: options[0] toggles 0 and 1, options[2]
                    // goes 0, 1, 2, 0. The new value is saved at once.
                    options[selectedOption] = (byte) (options[selectedOption] + 1);
                    options[selectedOption] = (byte) (options[selectedOption] % optionRanges[selectedOption]);
                    saveRecords(true);
                }
            } else if (menuMode == 3) {
                // Entries from maxSelectable on are locked.
                if (selectedOption >= maxSelectable)
                    return;
                // Levels below id 100 are played at difficulty 0, the rest at 1.
                currentLevel = levelOrder[selectedOption];
                if (currentLevel < 100)
                    difficulty = 0;
                else
                    difficulty = 1;
                nextScene = 9;
                flags[L_FLAGS_STAGE_SELECT] = true;
                setNextState(-1);
            } else if (menuMode == 4) {
                if (selectedOption == 1) {
                    setNextState(9);
                } else if (selectedOption == 2) {
                    setNextState(8);
                } else {
                    menuMode = 3;
                    setNextState(-1);
                }
            } else if (menuMode == 5) {
                if (selectedOption == 0) {
                    if (targetScene == 21) {
                        // A confirmed reset clears the saved values in memory and returns to the
                        // main menu.
                        resetSave(false);
                        setNextState(8);
                        return;
                    } else {
                        setNextState(targetScene);
                    }
                } else if (targetScene == 1 && returnMenu != 1) {
                    nextScene = 8;
                } else {
                    setNextState(-1);
                    menuMode = returnMenu;
                    menuDirty = true;
                    returnMenu = -1;
                }
            } else if (menuMode == 6) {
                if (selectedOption == 0)
                    nextScene = 9;
                else if (selectedOption == 1)
                    nextScene = 8;
            } else if (menuMode == 1) {
                // Pause menu: resume, confirm restart, confirm main menu, help, sound toggle,
                // confirm quit.
                if (selectedOption == 0) {
                    setPauseState(8, 0L);
                    setNextState(targetScene);
                } else if (selectedOption == 1) {
                    targetScene = 9;
                    returnMenu = menuMode;
                    menuMode = 5;
                } else if (selectedOption == 2) {
                    targetScene = 8;
                    returnMenu = menuMode;
                    menuMode = 5;
                } else if (selectedOption == 3) {
                    setNextState(14);
                    targetScene = 3;
                } else if (selectedOption == 4) {
                    // Index 0, so this entry toggles options[0], the sound setting.
                    int index = selectedOption - 4 + 0;
                    options[index] = (byte) (options[index] + 1);
                    options[index] = (byte) (options[index] % optionRanges[index]);
                } else if (selectedOption == 5){
                    targetScene = 1;
                    returnMenu = menuMode;
                    menuMode = 5;
                }
            }
        }
    }

    static final void buildMenuItems() {
        int i, j;
        if (menuMode == 5) {
            menuStyle = 6;
            // The confirm opens with its second entry selected.
            selectedOption = 1;
            optionLabels[0] = getText(7);
            optionLabels[1] = getText(8);
            optionCount = 2;
        } else if (menuMode == 1) {
            if (menuMode != previousMenu && !(keepSelection))
                selectedOption = 0;
            menuStyle = 3;
            targetScene = 3;
            optionCount = 6;
            optionLabels[0] = getText(12);
            optionLabels[1] = getText(20);
            optionLabels[2] = getText(18);
            optionLabels[3] = getText(19);
            // Shows the sound setting as text 13 or 14 after the label.
            optionLabels[4] = new StringBuffer().append(getText(9)).append(" ").append(getText(13 + options[0])).toString();
            optionLabels[5] = getText(5);
        } else if (menuMode == 3) {
            if (!(keepSelection))
                selectedOption = 0;
            menuStyle = 1;
            targetScene = 8;
            optionCount = stageCount;
            maxSelectable = 0;
            for (j = 0; j < stageCount; j++) {
                boolean reached = false;
                for (i = 0; i < 3; i++) {
                    // finishedStages is read as 3 rows of 14; stage j counts as reached if any of
                    // entries j, j + 14 or j + 28 is nonzero, e.g. stage 2 checks 2, 16 and 30.
                    if (finishedStages[j + i * stageCount] != 0) {
                        reached = true;
                        break;
                    }
                }
                // maxSelectable counts the entries that can be chosen, so a reached stage j
                // makes it j + 1.
                if (reached && maxSelectable <= j)
                    maxSelectable = j + 1;
            }
            // The stage being played (stageIndex) is always selectable.
            if (maxSelectable < stageIndex)
                maxSelectable = stageIndex;
            for (j = 0; j < stageCount; j++) {
                // Each label is the stage number and the title text of the level in that position
                // of levelOrder.
                optionLabels[j] = new StringBuffer().append("").append(j + 1).append(": ").append(getText(readShort(levelTable[findLevelIndex(levelOrder[j])], 3))).toString();
            }
        } else if (menuMode == 4) {
            if (!(keepSelection))
                selectedOption = 0;
            menuStyle = 1;
            targetScene = 8;
            optionCount = 2;
            optionLabels[0] = getText(21);
            optionLabels[1] = getText(20);
        } else if (menuMode == 2) {
            if (menuMode != previousMenu && !(keepSelection))
                selectedOption = 0;
            targetScene = 8;
            menuStyle = 3;
            optionCount = 0;
            for (i = 9; i <= 11; i++) {
                optionLabels[optionCount] = new StringBuffer().append(getText(i)).append(" ").toString();
                byte value = options[optionCount];
                if (i == 2) {
                    clearSaveData();
                } else {
                    // The value's label is the text at optionTextIds[k] plus the current option
                    // value.
                    optionLabels[optionCount] = new StringBuffer().append(optionLabels[optionCount]).append(getText(optionTextIds[optionCount] + value)).toString();
                }
                optionCount++;
            }
            // The last options row has no value.
            optionLabels[optionCount++] = getText(2);
        } else if (menuMode == 6) {
            if (!(keepSelection))
                selectedOption = 0;
            menuStyle = 0;
            optionCount = 2;
            optionLabels[0] = getText(20);
            optionLabels[1] = getText(18);
            targetScene = 8;
        }
        keepSelection = false;
    }


    static final boolean intersects(int x, int y, int w, int h, int left, int top, int right, int bottom) {
        // Overlap test where touching counts on the left and top edges of the second box, but not
        // on its right and bottom.
        return x < right && x + w >= left && y < bottom && y + h >= top;
    }

    /**
     * Stages are read in rows of stageCount, and options[2] picks the row.
     */
    static final int getStageState(int stage) {
        return finishedStages[stage + stageCount * options[2]];
    }

    /**
     * From the main menu, picks the first unfinished level of the current row; after a stage,
     * moves on to the next level or repeats a failed one.
     */
    static final void updateState() {
        if (gameState == 8) {
            int idx;
            if (options[1] != 1) {
                idx = 0;
            } else {
                // With options[1] set, the first three slots of the row are marked finished and
                // the search starts at the fourth stage.
                for (idx = 0; idx < 3; ++idx) {
                    if (getStageState(idx) == 0) {
                        finishedStages[idx + options[2] * stageCount] = 1;
                    }
                }
            }

            while (idx < stageCount) {
                byte id;
                if (getStageState(findLevelIndex(id = levelOrder[idx])) == 0) {
                    currentLevel = id;
                    // Ids below 4 play at difficulty -1, and id 1 goes through scene 16 with sound
                    // 6 first.
                    if (id < 4) {
                        if (id == 1) {
                            nextScene = 16;
                            playSound(6);
                        }

                        difficulty = -1;
                    } else if (id < 100) {
                        difficulty = 0;
                    } else {
                        difficulty = 1;
                    }

                    return;
                }

                ++idx;
            }

            // With every stage finished, play starts again at level 1.
            currentLevel = 1;
            difficulty = 0;
        } else {
            if (stagePassed == 0) {
                nextScene = 9;
                return;
            }

            // Leaving level 3 at difficulty -1 switches to difficulty 0 without scene 16.
            if (difficulty == -1 && currentLevel == 3) {
                difficulty = 0;
                currentLevel = nextLevel;
            } else if (nextLevel == 100) {
                difficulty = 1;
                currentLevel = nextLevel;
            } else if (nextLevel == 255) {
                nextScene = 17;
            } else {
                nextScene = 9;
                // Crossing the id 100 boundary changes difficulty; the next level is reached
                // through scene 16 with sound 6.
                if (nextLevel < 100 && currentLevel >= 100) {
                    difficulty = 0;
                } else if (nextLevel >= 100 && currentLevel < 100) {
                    difficulty = 1;
                }

                nextScene = 16;
                playSound(6);
                currentLevel = nextLevel;
            }
        }
    }

    static final byte[] findRecord(int target, byte records[][], int length) {
        for (int i = 0; i < length; i++) {
            if (records[i][0] == target)
                return records[i];
        }

        return null;
    }

    static final void loadLevel(int level) {
        int idx;
        byte[] levelEntry;
        // A negative area id sets flags[12], which skips the results table, and the area is looked
        // up by its absolute value.
        if ((idx = (levelEntry = findRecord(level, levelTable, stageCount))[1]) < 0) {
            flags[12] = true;
            idx = -idx;
        } else
            flags[12] = false;

        byte[] heightBytes = findRecord(idx, areaTable, 9);
        widthPx = 0;
        layerTotal = 0;
        backPlacement = -1;
        frontPlacement = -1;
        for (idx = 0; idx < maxEntries; ++idx) {
            entries[idx] = 0;
            entryY[idx] = 0;
        }

        entryCount = 0;
        listedViewLeft = -1;
        firstListedEntry = -1;
        linkCount = 0;
        idx = readLinks(heightBytes, 1);
        int dataIdx;
        // Blocks start at y 184, the bottom of 23 rows of 8 pixels.
        int maxY = 23 << 3;
        int maxX;
        layerTotal = heightBytes[idx++] & 255;
        maxX = 0;

        int tile;
        int k;
        for (dataIdx = 0; maxX < layerTotal; ++maxX) {
            tile = heightBytes[idx++] & 255;
            frontBlockOf[maxX] = (byte) tile;
            int runStart = findCollisionRow(tile, (byte) 0);
            int runEnd = findCollisionRow(tile, (byte) 1);
            // Each block is placed so the collision row on its left edge meets the right edge of
            // the previous block: with maxY 184, runStart 16 and runEnd 40 the origin is 168 and
            // the next block starts at 208.
            frontOriginY[maxX] = (short) (maxY - runStart);
            maxY += runEnd - runStart;
            frontOriginX[maxX] = (short) (dataIdx * 8);

            for (k = 0; k < frontWidths[tile]; ++k) {
                frontIndexByColumn[dataIdx++] = (byte) maxX;
            }
        }

        // Width in fixed point: 2048 per 8-pixel column.
        levelWidth = dataIdx * 2048;

        // Columns past the last block map to placement layerTotal.
        while (dataIdx < frontIndexByColumn.length) {
            frontIndexByColumn[dataIdx++] = (byte) maxX;
        }

        widthPx = heightBytes[idx++] & 255;

        int region = 0;
        int cellIdx = 0;
        for (; region < widthPx; ++region) {
            tile = heightBytes[idx++] & 255;
            // A signed row shift moves a back block down from the bottom-aligned position.
            int shift = heightBytes[idx++];
            backBlockOf[region] = (byte) tile;
            backOriginY[region] = (short) (23 * 8 - backHeights[tile] * 8 + shift * 8);
            backOriginX[region] = (short) (cellIdx * 8);

            for (k = 0; k < backWidths[tile]; ++k) {
                backIndexByColumn[cellIdx++] = (byte) region;
            }
        }

        while (cellIdx < backIndexByColumn.length) {
            backIndexByColumn[cellIdx++] = (byte) region;
        }

        nextLevel = levelEntry[2] & 255;
        storyTextIds[4] = readShort(levelEntry, 3);
        // Readers run innermost first: segments at byte 5, then entities, header and paths, each
        // starting where the last ended. Entities and paths use searchSlot, so the block tables
        // above must be filled first.
        readPaths(levelEntry, readHeader(levelEntry, readSprites(levelEntry, readTable(levelEntry, 5))));

        if (level >= 100) {
            tilesetId = 10115;
            backgroundColor = 35298;
        } else {
            tilesetId = 5624;
            backgroundColor = 7842542;
        }

        // Chains are linked after all paths are read, since linking compares positions across all
        // entries.
        linkEntries();
    }

    static final short readShort(byte buf[], int ofs) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234, and values of 0x8000 or more come out
        // negative.
        return (short) ((buf[ofs++] & 255) + ((buf[ofs] & 255) << 8));
    }

    static final int readSprites(byte buf[], int idx) {
        int i;
        int ofs;
        // All maxEnt slots are reset, not only entityCount of them, so earlier entities leave no
        // timers, marker positions, costs or flags.
        for (i = 0; i < maxEnt; ++i) {
            entityTimers[i] = -1;
            entityMarkerX[i] = -1;
            entityMarkerY[i] = -1;
            spriteCost[i] = 0;
            entityFlags[i] = 0;
        }

        chainCount = 0;
        blockedFlag = 0;
        ofs = 0;
        // Per entity: x short, height byte, a byte with the type in bits 0-2, flag bits 3 and 4
        // and the prop count in bits 5-7, then the props, a button byte, an optional marker x and
        // a cost byte.
        entityCount = buf[idx++] & 255;

        for (i = 0; i < entityCount; i++) {
            int x = readShort(buf, idx);
            idx += 2;
            entityXs[i] = (short) x;
            int h = buf[idx++] & 255;
            ofs = buf[idx++] & 255;
            entityTypes[i] = (byte) (ofs & 7);
            short flags = 2;
            if ((ofs & 8) != 0) {
                flags = 34;
            }

            if ((ofs & 16) != 0) {
                flags |= 64;
            }

            int slot;
            // The entity sits h pixels above the ground of its lane; without ground its y keeps
            // whatever it held.
            if ((slot = searchSlot(x << 8, dirOffsets[entityTypes[i]])) != -1) {
                entityYs[i] = (short) ((slot >> 8) - h);
            }

            int numProps = (ofs & 224) >> 5;
            spriteProps[i] = new byte[numProps + 1];
            spriteProps[i][0] = (byte) numProps;
            System.arraycopy(buf, idx, spriteProps[i], 1, numProps);
            idx += numProps;
            byte anim = 0;

            // Anim 1 when the first matching prop is 19 or 20, 2 when it is 13 to 18 or -2; it
            // picks the marker colours.
            for (int j = 1; j <= numProps; ++j) {
                byte prop;
                if ((prop = spriteProps[i][j]) != 20 && prop != 19) {
                    if (prop < 13 || prop > 18) {
                        if (prop != -2) {
                            continue;
                        }
                    }

                    anim = 2;
                } else {
                    anim = 1;
                }
                break;
            }

            entityAnims[i] = anim;
            byte buttons;
            // Button byte: bit 0 adds flag 8, bit 1 means a 16-bit marker x follows, bit 2 adds flag
            // 1, bit 3 adds flag 128. The cost byte always follows, after the optional marker x.
            if (((buttons = buf[idx++]) & 1) == 1) {
                flags |= 8;
            }

            if ((buttons & 2) == 2) {
                x = readShort(buf, idx);
                idx += 2;
                entityMarkerX[i] = (short) x;
            }

            byte cost = buf[idx++];
            // A cost byte of 5 gives 500.
            spriteCost[i] = (short) ((cost & 255) * 100);
            if ((buttons & 4) != 0) {
                flags |= 1;
            }

            if ((buttons & 8) != 0) {
                flags |= 128;
            }

            entityFlags[i] = flags;
        }
        return idx;
    }

    /**
     * Header layout, 11 bytes: a short for storyTextIds[0], three goals shorts, one chain goal byte,
     * then shorts for storyTextIds[1] and storyTextIds[3]. storyTextIds[2] is not set here.
     */
    static final int readHeader(byte buf[], int idx) {
        storyTextIds[0] = readShort(buf, idx);
        idx += 2;

        for (int i = 0; i < 3; ++i) {
            goals[i] = readShort(buf, idx);
            idx += 2;
        }

        chainGoal = buf[idx++];
        storyTextIds[1] = readShort(buf, idx);
        idx += 2;
        storyTextIds[3] = readShort(buf, idx);
        idx += 2;
        return idx;
    }

    static final int readTable(byte buf[], int idx) {
        segmentCount = buf[idx++] & 255;

        for (int i = 0; i < segmentCount; ++i) {
            for (int j = 0; j < 3; ++j) {
                segments[i][j] = readShort(buf, idx);
                idx += 2;
            }
        }

        return idx;
    }

    /**
     * Each link is two shorts and a kind byte; positions are stored halved.
     */
    static final int readLinks(byte buf[], int idx) {
        int n = buf[idx++] & 255;
        for (int i = 0; i < n; ++i) {
            int a = readShort(buf, idx);
            idx += 2;
            int b = readShort(buf, idx);
            idx += 2;
            int kind = buf[idx++];

            linkKinds[linkCount] = (byte) kind;
            linkX[linkCount] = (short) (a >> 1);
            linkY[linkCount] = (short) (b >> 1);
            // The baseLayer frame for this kind gives the extent drawLayer uses to cull the link.
            baseLayer.setFrame(kind, 0);
            baseLayer.measure();
            linkBounds[linkCount][2] = (byte) baseLayer.right;
            linkBounds[linkCount][3] = (byte) baseLayer.bottom;
            linkCount++;
        }

        return idx;
    }

    /**
     * Each path entry is two shorts (halved) and a tile byte. Its direction is the lane whose
     * ground lies nearest its y.
     */
    static final int readPaths(byte buf[], int idx) {
        int numEntries = buf[idx++] & 255;
        for (int i = 0; i < numEntries; i++) {
            int a = readShort(buf, idx) >> 1;
            idx += 2;
            int b = readShort(buf, idx) >> 1;
            idx += 2;
            int tile = buf[idx++] & 255;

            int dist = 1000;
            int dir = -1;
            int targetY = 0;

            // pick the direction whose slot height is closest to the entry's y
            for (int j = 1; j < 6; j++) {
                int slot;
                if ((slot = searchSlot(a << 8, dirOffsets[j])) != -1) {
                    int y = slot >> 8;
                    int distY = b - y;
                    if (distY < 0)
                        distY = -distY;
                    if (distY < dist) {
                        dist = distY;
                        dir = j;
                        targetY = y;
                    }
                }
            }

            if (isSpecial(tile) || (tileFlags[tile] & 1) == 1)
                entryY[i] = (short) (b - targetY);
            // Direction 0 is never stored; the nearest lane defaults to 1.
            if (dir == -1 || dir == 0)
                dir = 1;

            // Entries beyond the capacity or with an x that does not fit in 21 bits are dropped.
            if (a < MAX_POSITION && entryCount < maxEntries) {
                entryY[entryCount] = (short) b;
                entries[entryCount++] = (tile << 25) | (dir << 21) | a;
            }
        }

        return idx;
    }

    /**
     * Lets the activated entities trigger again and stops the flash.
     */
    static final void clearActive() {
        int i;
        byte idx;
        for (i = 0; i < activeCount; ++i) {
            idx = activeList[i];
            entityFlags[idx] &= ~4;
            entityTimers[idx] = -1;

            if ((entityFlags[idx] & 8) != 0 && focusSprite == idx) {
                focusSprite = -1;
            }

            activeList[i] = -1;
            flashCounter = -1;
        }

        activeCount = 0;
    }

    /**
     * Tests idle entities in a 128 by 100 pixel window at the camera against the player's box,
     * activating those whose trick rules canTrigger accepts.
     */
    static final void checkHits() {
        if (currentAction != 1) {
            int viewL, viewR, viewT, viewB;
            viewL = cameraX >> 8;
            viewR = viewL + VIEW_W;
            viewT = cameraY >> 8;
            viewB = viewT + 100;

            for (int i = 0; i < entityCount; ++i) {
                short ex, ey;
                byte etype;
                int ebase;
                ex = entityXs[i];
                ey = entityYs[i];
                etype = entityTypes[i];
                ebase = 0;
                if ((entityFlags[i] & 8) != 0) {
                    ebase = 1;
                }

                // Only idle, inactive entities whose type's dirOffsets value equals laneLevel
                // are tested. Type 2 is also tested while targetLaneLevel is nonzero.
                if (entityTimers[i] == -1 && (entityFlags[i] & 4) == 0
                        && (dirOffsets[etype] == laneLevel || (etype == 2 && targetLaneLevel != 0))
                        && ex >= viewL && ex < viewR && ey >= viewT && ey < viewB) {
                    int erx = ex - viewL;
                    int ery = ey - viewT;
                    // Hit box of the entity icon from cellSheet.
                    byte earr[] = cellSheet.getFrameRect(ebase, 0, 8, 0);
                    byte arr[] = new byte[4];
                    playerSprite.measure();
                    arr[0] = (byte) playerSprite.left;
                    arr[1] = (byte) playerSprite.top;
                    arr[2] = (byte) playerSprite.right;
                    arr[3] = (byte) playerSprite.bottom;
                    if (spritesOverlap(earr, erx, ery, arr, (targetX >> 8) - viewL, (targetY >> 8) - viewT) && canTrigger(i)) {
                        activate(i);
                    }
                }
            }
        }
    }

    /**
     * Entities with no props always trigger. With flag 128 each prop i must be the trick at queue
     * position i - 1, so the queue must begin with them in order; otherwise one prop found
     * anywhere is enough.
     */
    static final boolean canTrigger(int pid) {
        byte np = spriteProps[pid][0];
        boolean inOrder = (entityFlags[pid] & 128) != 0;
        int match = inOrder ? 1 : 0;
        boolean matchesAll = np == 0 ? true : match != 0;

        for (int i = 1; i <= np; ++i) {
            byte prop = spriteProps[pid][i];
            boolean matchesCur = false;
            if (prop == -1) {
                // A prop of -1 needs the player airborne (allowAll) and ends the check.
                matchesAll = allowAll;
                break;
            }

            int j;
            int ac;
            j = 0;

            while (j < maxEnt) {
                ac = availableTypes[j] & 255;

                if (prop == -2) {
                    // A prop of -2 accepts any grind type 13 to 18 while grinding or approaching a
                    // rail.
                    if (ac >= 13 && ac <= 18 && (currentAction == 128 || currentAction == 64)) {
                        matchesCur = true;
                        break;
                    }
                } else if (prop == ac) {
                    matchesCur = true;
                    break;
                }

                ++j;
            }

            if (inOrder) {
                matchesAll &= matchesCur & j == i - 1;
            } else {
                matchesAll |= matchesCur;
            }
        }

        if (matchesAll && score >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Activation starts the fly-away animation at the current frame and adds the entity's points
     * or flash.
     */
    static final void activate(int pid) {
        activeList[activeCount++] = (byte) pid;
        if ((entityFlags[pid] & 8) != 0) {
            flashCounter = 0;
        } else {
            pendingLines += spriteCost[pid];
        }

        if ((entityFlags[pid] & 1) == 0) {
            playSound(3);
        }

        if ((entityFlags[pid] & 32) != 0) {
            chainCount++;
        } else if ((entityFlags[pid] & 64) != 0) {
            blockedFlag--;
        }

        entityTimers[pid] = frame;
    }

    static final void initTables() {
        entries = new int[maxEntries];
        entryY = new short[maxEntries];

        // entryCount is 0 at load time, so this loop does nothing then.
        for (int r = 0; r < entryCount; ++r) {
            entryY[r] = 0;
        }

        tileFlags = dataBlocks[3];
        frameData = new byte[numTiles][4];
        frameMasks = new byte[numTiles][];
        frameOffsetY = new int[numTiles];

        byte f[];

        for (int n = 0; n < numTiles; ++n) {
            if ((tileFlags[n] & 0x4) != 0) {
                // Frames flagged 0x4 accelerate by -204 when grinded.
                frameOffsetY[n] = -204;
            }

            mainSprite.setFrame(n, 0);
            mainSprite.measure();
            if (mainSprite.left > 0) {
                mainSprite.left = 0;
            }

            f = new byte[4];
            f[0] = (byte) mainSprite.left;
            f[1] = (byte) mainSprite.top;
            f[2] = (byte) mainSprite.right;
            f[3] = (byte) mainSprite.bottom;
            frameData[n] = f;
            // Frames with bit 0x2 or 0x4 get a per-column height mask from the rect that
            // getFrameRect returns.
            if ((tileFlags[n] & 0x6) != 0) {
                int width = f[2] - f[0];
                frameMasks[n] = new byte[width];
                byte g[] = mainSprite.getFrameRect(n, 0, 24, -1);
                if (null != g) {
                    int height = 0;
                    // Frame 4 has its rect shifted to the frame origin and its slope reversed;
                    // others have their y values negated.
                    if (n == 4) {
                        g[0] -= mainSprite.left;
                        g[2] -= mainSprite.left;
                        g[1] -= mainSprite.top;
                        g[3] -= mainSprite.top;
                    } else {
                        g[1] *= -1;
                        g[3] *= -1;
                        height = g[1] << 8;
                    }

                    // slope of the surface in 8.8 fixed point
                    int slope = (g[3] - g[1] << 8) / (g[2] - g[0]);

                    if (n == 4) {
                        slope = -slope;
                    }

                    // Columns from the rect's left edge start at -1 (no surface); columns left of
                    // it stay 0.
                    for (int column = g[0]; column < width; ++column) {
                        frameMasks[n][column] = -1;
                    }

                    for (int k = g[0]; k < g[2]; ++k) {
                        if (k >= 0 && k < width && k >= g[0] && k < g[2]) {
                            int i = height >> 8;
                            if (i != 0) {
                                frameMasks[n][k] = (byte) i;
                            }
                        }

                        // A rise of 20 over 40 columns gives a slope of 128, so the height grows
                        // half a pixel per column.
                        height += slope;
                    }
                }
            }
        }

        // Frames 6 and 7 get fixed accelerations instead.
        frameOffsetY[6] = 1734;
        frameOffsetY[7] = -2176;
    }

    // entry layout: tile << 25 | direction << 21 | x position
    static final void decodeEntry(int idx) {
        int val;
        // Decoding sets entryKind, direction, decodedX and entryFlags as shared state, and any
        // later decodeEntry call replaces them. 171966764 decodes to tile 5, direction 2, x 300.
        entryKind = (byte) ((val = entries[idx]) >>> 25 & 0xff);
        direction = (byte) ((val & 0x1e00000) >>> 21);
        decodedX = val & MAX_POSITION;
        entryFlags = tileFlags[entryKind];
    }

    /**
     * Tile kinds 5, 6, 7 and 45 form chains in linkEntries.
     */
    static final boolean isSpecial(int t) {
        if (t >= 5 && t <= 7)
            return true;
        return t == 45;
    }

    /**
     * Links special entries end to end: an entry starting exactly where the previous one's frame
     * ends takes the first entry's direction, and so on along the chain.
     */
    static final void linkEntries() {
        boolean linked[] = new boolean[entryCount];
        for (int i = 0; i < entryCount; i++) {
            linked[i] = false;
        }

        for (int i = 0; i < entryCount; ++i) {
            decodeEntry(i);

            byte dir;
            if (!linked[i] && isSpecial(entryKind)) {
                linked[i] = true;
                dir = direction;

                byte fd[] = frameData[entryKind];
                int span = fd[2] - fd[0];
                int nextX = decodedX + span;

                // entries that continue the chain take over its direction
                for (int j = 0; j < entryCount; j++) {
                    decodeEntry(j);
                    if (!linked[j] && isSpecial(entryKind) && decodedX == nextX) {
                        linked[j] = true;
                        // Clears bits 21 to 24, the direction, before writing the chain's
                        // direction.
                        entries[j] &= 0xfe1fffff;
                        entries[j] |= dir << 21;

                        fd = frameData[entryKind];
                        span = fd[2] - fd[0];
                        nextX = decodedX + span;
                    }
                }
            }
        }
    }

    /**
     * Draws each listed link whose box meets the area, all into the tile buffer.
     */
    static final void drawLayer(int aL, int aT, int aR, int aB) {
        int lid, lx, ly, lr, lb, i, j;
        for (j = 0; j < listedLinkCount; ++j) {
            // listedLinks is walked from its end, so its first entry is drawn last and ends up on
            // top.
            i = listedLinkCount - 1 - j;
            i = listedLinks[i];

            lid = linkKinds[i] & 255;
            lx = linkX[i];
            ly = linkY[i];

            lr = lx + linkBounds[i][2];
            lb = ly + linkBounds[i][3];
            if (!(lx >= aR || ly >= aB || lr < aL || lb < aT)) {
                drawTiled(baseLayer, lid, linkX[i], linkY[i], aL, aT, aR, aB);
            }
        }
    }

    // draws the frame in up to four pieces where the area crosses a cell boundary
    static final void drawTiled(Layer sheet, int frameId, int x, int y, int aL, int aT, int aR, int aB) {
        // Example: aL 130 and aR 150 give srcX 130 and wrapWidth 14 in different cell columns, so a
        // second piece 14 wide is drawn one cell to the left.
        int bufferX = x - aL + (aL % mapCellW);
        int srcX = aL % mapCellW;
        int wrapWidth = aR % mapCellW;
        int leftCell = aL / mapCellW;
        int rightCell = aR / mapCellW;
        int width = aR - aL;
        int bufferY = y - aT + (aT % mapCellH);
        int srcY = aT % mapCellH;
        int wrapHeight = aB % mapCellH;
        int topCell = aT / mapCellH;
        int bottomCell = aB / mapCellH;
        int height = aB - aT;

        // The first piece is the part of the area in its own cell; the others handle wrapping
        // across the buffer's right and bottom edges.
        sheet.drawRegion(frameId, 0, bufferX, bufferY, srcX, srcY, width, height, false);
        if (leftCell != rightCell) {
            sheet.drawRegion(frameId, 0, bufferX - mapCellW, bufferY, 0, srcY, wrapWidth, height, false);
        }
        if (topCell != bottomCell) {
            sheet.drawRegion(frameId, 0, bufferX, bufferY - mapCellH, srcX, 0, width, wrapHeight, false);
        }
        if (leftCell != rightCell && topCell != bottomCell) {
            sheet.drawRegion(frameId, 0, bufferX - mapCellW, bufferY - mapCellH, 0, 0, wrapWidth, wrapHeight, false);
        }
    }

    static final void drawLayerRects(int aL, int aT, int aR, int aB) {

        // Directions 1 to 5 are drawn in order, so higher ones overlap lower ones.
        for (int num = 1; num < 6; num++) {
            for (int i = 0; i < listedEntryCount; i++) {
                short entryIdx;
                decodeEntry(entryIdx = listedEntries[i]);
                if (direction == num) {
                    int ox1 = decodedX;
                    short oy1 = entryY[entryIdx];

                    byte[] fd = frameData[entryKind];
                    int lx = ox1 + fd[0];
                    int ly = oy1 + fd[1];
                    int lr = ox1 + fd[2];
                    int lb = oy1 + fd[3];

                    if (!(lx >= aR || ly >= aB || lr < aL || lb < aT)) {
                        drawTiled(mainSprite, entryKind, ox1, oy1, aL, aT, aR, aB);
                    }
                }
            }
        }
    }

    /**
     * Redraws entries on lanes in front of the player over it and over the figure at fallbackY,
     * clipped to their boxes.
     */
    static final void drawTargetSprites() {
        Layer cursor = playerSprite;
        Layer sprite = spriteLayer;
        byte[] spriteBox = new byte[4];
        sprite.measure();
        spriteBox[0] = (byte) sprite.left;
        spriteBox[1] = (byte) sprite.top;
        spriteBox[2] = (byte) sprite.right;
        spriteBox[3] = (byte) sprite.bottom;
        byte[] cursorBox = new byte[4];
        cursor.measure();
        cursorBox[0] = (byte) cursor.left;
        cursorBox[1] = (byte) cursor.top;
        cursorBox[2] = (byte) cursor.right;
        cursorBox[3] = (byte) cursor.bottom;
        int cursorX = targetX - cameraX >> 8;
        int cursorY = targetY - cameraY >> 8;
        int spriteX = targetX - cameraX >> 8;
        int spriteY = fallbackY - cameraY >> 8;
        byte currentLayer = dirIndex[laneLevel];
        int viewX = cameraX >> 8;
        int viewY = cameraY >> 8;
        for (int layer = currentLayer + 1; layer < 6; layer++) {
            for (int k = 0; k < listedEntryCount; k++) {
                short entry;
                decodeEntry(entry = listedEntries[k]);
                int entryLayer;
                if ((entryLayer = direction) == layer) {
                    // Entries with flag 0x1 count one lane nearer while the player is airborne,
                    // respawning or grinding.
                    if ((entryFlags & 1) != 0 && (allowAll || currentAction == 1 || currentAction == 128) && entryLayer > 1) {
                        entryLayer--;
                    }
                    if (entryLayer > currentLayer) {
                        int entryX = decodedX - viewX;
                        int entryTop = entryY[entry] - viewY;
                        byte[] entryBox = frameData[entryKind];
                        drawSpriteAt(cursorBox, cursorX, cursorY, entryBox, entryX, entryTop, mainSprite, entryKind);
                        drawSpriteAt(spriteBox, spriteX, spriteY, entryBox, entryX, entryTop, mainSprite, entryKind);
                    }
                }
            }
        }
    }

    /**
     * Draws the entities on one lane and gathers the markers near the view.
     */
    static final void drawEntitiesOfType(int layer) {
        int viewLeft;
        int viewRight = (viewLeft = cameraX >> 8) + VIEW_W;
        int viewTop;
        int viewBottom = (viewTop = cameraY >> 8) + 100;
        visibleEntityCount = 0;
        int blinkPhase = (int) animTick % 4;
        for (int e = 0; e < entityCount; e++) {
            short x = entityXs[e];
            short y = entityYs[e];
            byte type = entityTypes[e];
            int frameIndex = 0;
            if ((entityFlags[e] & 8) != 0) {
                frameIndex = 1;
            }
            if (dirOffsets[type] == layer && (entityFlags[e] & 4) == 0) {
                if (entityTimers[e] != -1) {
                    // collected entities fly towards the corner over 127 frames
                    int elapsed;
                    int progress;
                    // Collected entities fly for 127 frame units: elapsed 126 gives 253 and 127
                    // gives 256, which ends the flight and sets flag 4.
                    if ((progress = ((elapsed = frame - entityTimers[e]) << 8) / 127) > 255) {
                        entityFlags[e] |= 4;
                    } else {
                        // Flies toward screen pixel 90, 14.
                        int flyX = lerp((entityScreenX[e] & 0xff) << 8, 23040, progress);
                        int flyY = lerp((entityScreenY[e] & 0xff) << 8, 3584, progress);
                        if ((entityFlags[e] & 1) == 0) {
                            cellSheet.drawFrame(frameIndex, 0, flyX >> 8, flyY >> 8, true);
                        }
                    }
                } else if (x >= viewLeft && x < viewRight && y >= viewTop && y < viewBottom) {
                    int screenX = x - viewLeft;
                    int screenY = y - viewTop;
                    if ((entityFlags[e] & 1) == 0) {
                        // Icons bob one pixel with the parity of animTick.
                        cellSheet.draw(frameIndex, 0, screenX, (int) (screenY + animTick % 2L));
                    }
                    entityScreenX[e] = (byte) screenX;
                    entityScreenY[e] = (byte) screenY;
                    if ((entityFlags[e] & 8) != 0 && (entityFlags[e] & 1) == 0) {
                        String label = describeActions(e);
                        int labelX = screenX - font.stringWidth(label) - 8 - 2 + 0;
                        int labelY = (int) (screenY + 28 + animTick % 2L - 8L);
                        // The action label blinks off one frame in four.
                        if (blinkPhase != 0) {
                            resetClip();
                            drawString(labelX, labelY, label, 16777215, 20);
                            if (labelY <= 24) {
                                // A label over the HUD strip forces the HUD to be redrawn.
                                hudDirty = true;
                            }
                        }
                    }
                }
            }
            // Each call starts the list afresh, so drawEntityMarkers sees the list from the most
            // recent call.
            if (entityMarkerX[e] != -1 && entityMarkerX[e] + 48 >= viewLeft && entityMarkerX[e] < viewRight) {
                visibleEntities[visibleEntityCount++] = (short) e;
            }
        }
    }

    /**
     * Draws markers for the listed entities, finding each marker's y once on the player's lane.
     */
    static final void drawEntityMarkers() {
        for (int layer = 0; layer < 6; layer++) {
            for (int k = 0; k < visibleEntityCount; k++) {
                short e = visibleEntities[k];
                byte type;
                if ((type = entityTypes[e]) == layer) {
                    if (entityMarkerY[e] == -1) {
                        int searchLevel;
                        // Lane level 5 is searched as 8.
                        if ((searchLevel = laneLevel) == 5) {
                            searchLevel = 8;
                        }
                        int hit;
                        // A failed search or surface 4 ends the whole pass, so no later markers
                        // are drawn this frame. entityMarkerY stays -1, and the search is repeated
                        // on the next call.
                        if ((hit = searchSlot(entityMarkerX[e] << 8, searchLevel)) == -1) {
                            return;
                        }
                        if (extractBits(3) == 4) {
                            return;
                        }
                        entityMarkerY[e] = (short) (hit >> 8);
                        // Frame 3 when the marker is on the entity's own lane; otherwise 9 when
                        // the found lane index is below the type, 6 when above.
                        if (searchLevel != dirOffsets[type]) {
                            int hitLayer = -1;
                            for (int n = 0; n < 6; n++) {
                                if (dirOffsets[n] == searchLevel) {
                                    hitLayer = n;
                                    break;
                                }
                            }
                            entityAnimFrames[e] = hitLayer < type ? (byte) 9 : (byte) 6;
                        } else {
                            entityAnimFrames[e] = 3;
                        }
                    }
                    if (flags[2]) {
                        int paletteIndex = entityAnims[e] << 1;
                        // Colours are rewritten only when the pair changes.
                        if (lastPaletteIndex != paletteIndex) {
                            cellSheet.paletteIndex = -1;
                            cellSheet.colors[3] = paletteTable[paletteIndex];
                            cellSheet.colors[4] = paletteTable[paletteIndex + 1];
                            lastPaletteIndex = paletteIndex;
                        }
                        int screenX = entityMarkerX[e] - (cameraX >> 8);
                        int screenY = entityMarkerY[e] - (cameraY >> 8);
                        cellSheet.draw(entityAnimFrames[e], 0, screenX, screenY);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the lists of entries and links near the view, only when the view's left pixel has
     * changed.
     */
    static final void updateVisibleLists() {
        int viewLeft = cameraX >> 8;
        int viewTop = cameraY >> 8;
        int viewRight = viewLeft + mapCellW;
        int viewBottom = viewTop + mapCellH;
        if (listedViewLeft != viewLeft) {
            int entry;
            // scrolling right can resume from the first entry found last time
            if (viewLeft > listedViewLeft && firstListedEntry != -1) {
                // Entries before firstListedEntry were already off the left edge, and moving right
                // cannot bring them back.
                entry = firstListedEntry;
            } else {
                entry = 0;
                firstListedEntry = -1;
            }
            listedEntryCount = 0;
            int firstEntry = -1;
            for (; entry < entryCount; entry++) {
                decodeEntry(entry);
                int width = frameData[entryKind][2] - frameData[entryKind][0];
                // Entries are taken when any part of their frame can reach the view; entries are
                // in ascending x, so the scan stops past the right edge.
                if (decodedX >= viewLeft - width && decodedX < viewRight) {
                    listedEntries[listedEntryCount++] = (short) entry;
                    if (firstEntry == -1) {
                        firstEntry = entry;
                    }
                } else if (decodedX > viewRight) {
                    break;
                }
            }
            if (firstEntry != -1) {
                firstListedEntry = firstEntry;
            }
            listedLinkCount = 0;
            int firstLink = -1;
            for (int n = 0; n < linkCount; n++) {
                short x = linkX[n];
                // Links are taken when their box meets the view rectangle.
                if (intersects(x, linkY[n], linkBounds[n][2], linkBounds[n][3], viewLeft, viewTop, viewRight, viewBottom)) {
                    listedLinks[listedLinkCount++] = (short) n;
                    if (firstLink == -1) {
                        firstLink = n;
                    }
                } else if (x > viewRight) {
                    break;
                }
            }
            listedViewLeft = viewLeft;
        }
    }

    /**
     * When the entry's frame meets the box, redraws the part of the frame that covers the box.
     */
    static final void drawSpriteAt(byte[] box, int x, int y, byte[] otherBox, int otherX, int otherY, Layer layer, int frameIndex) {
        if (spritesOverlap(box, x, y, otherBox, otherX, otherY)) {
            int clipX = x + box[0];
            int clipY = y + box[1];
            int clipWidth = box[2] - box[0];
            int clipHeight = box[3] - box[1];
            // the play area starts 28 pixels below the top of the screen
            layer.drawRegion(frameIndex, 0, otherX, otherY + 28, clipX, clipY + 28, clipWidth, clipHeight, true);
        }
    }

    /**
     * Reads /l from the start: 73 front blocks, then 56 back blocks, then the collision tables at
     * fixed offsets.
     */
    static final void loadMapTables() {
        int pos = 0;
        frontWidths = new byte[73];
        frontHeights = new byte[73];
        frontTiles = new byte[73][];
        frontCollision = new byte[73][];
        backWidths = new byte[56];
        backHeights = new byte[56];
        backTiles = new byte[56][];
        backTransforms = new byte[56][];
        for (int n = 0; n < 73; n++) {
            frontWidths[n] = resourceData[pos++];
            frontHeights[n] = resourceData[pos++];
            // Front blocks carry width times height tile ids, then as many collision cell ids.
            int size = frontWidths[n] * frontHeights[n];
            frontTiles[n] = new byte[size];
            System.arraycopy(resourceData, pos, frontTiles[n], 0, size);
            int next = pos + size;
            frontCollision[n] = new byte[size];
            System.arraycopy(resourceData, next, frontCollision[n], 0, size);
            pos = next + size;
        }
        for (int n = 0; n < 56; n++) {
            backWidths[n] = resourceData[pos++];
            backHeights[n] = resourceData[pos++];
            int size = backWidths[n] * backHeights[n];
            backTiles[n] = new byte[size];
            System.arraycopy(resourceData, pos, backTiles[n], 0, size);
            int next = pos + size;
            size--;
            // two bits per tile, four tiles to a byte
            int packedSize = 1 + (size >> 2);
            backTransforms[n] = new byte[packedSize];
            System.arraycopy(resourceData, next, backTransforms[n], 0, packedSize);
            pos = next + packedSize;
        }
        collisionMasks = new byte[16];
        // The 800 bytes of collisionTable at 9492 end at 10292, where the 16 mask bytes begin.
        System.arraycopy(resourceData, 10292, collisionMasks, 0, 16);
        collisionTable = new short[400];
        int offset = 9492;
        for (int n = 0; n < 400; n++) {
            collisionTable[n] = (short) (resourceData[offset++] & 0xff | (resourceData[offset++] & 0xff) << 8);
        }
    }

    /**
     * Finds the first row on the left (side 0) or right (side 1) edge of a block whose collision
     * quarter on that side reads 8 in field 1, and returns it in pixels, or 0.
     */
    static final int findCollisionRow(int block, byte side) {
        byte width = frontWidths[block];
        byte height = frontHeights[block];
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++) {
            byte cell;
            if ((cell = frontCollision[block][column + row * width]) != -1) {
                int base = (cell & 0xff) * 4 + side;
                // Checks the top and bottom quarter on that side: base + 0 and base + 2.
                for (int k = 0; k < 4; k += 2) {
                    collisionCell = collisionTable[base + k];
                    if (extractBits(1) == 8) {
                        return row * 8;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Mode 1 reads a front tile, 4 a front collision cell and 2 a back tile with its transform.
     * selectColumn must have chosen the column first. Returns -1 outside a block.
     */
    static final byte lookupTileValue(int x, int y, int mode) {
        int front;
        int offsetY;
        int offsetX;
        byte width;
        byte height;
        if ((front = (mode & 5) != 0 ? 1 : 0) != 0) {
            if (frontPlacement == -1) {
                return -1;
            }
            offsetY = y - frontOriginY[frontPlacement];
            offsetX = x - frontOriginX[frontPlacement];
            width = frontWidths[frontBlock];
            height = frontHeights[frontBlock];
        } else {
            if (backPlacement == -1) {
                return -1;
            }
            offsetY = y - backOriginY[backPlacement];
            offsetX = x - backOriginX[backPlacement];
            width = backWidths[backBlock];
            height = backHeights[backBlock];
        }
        if (offsetY < 0) {
            return -1;
        }
        int column = offsetX / 8;
        int row = offsetY / 8;
        // Below a front block, mode 4 returns 99, the last collision cell id, and mode 1 returns
        // -2.
        if (front != 0 && row >= height) {
            if (mode == 4) {
                return (byte) (collisionTable.length / 4 - 1);
            }
            return -2;
        }
        if (row < height && column < width) {
            int index = column + row * width;
            if (mode == 1) {
                return frontTiles[frontBlock][index];
            }
            if (mode == 4) {
                return frontCollision[frontBlock][index];
            }
            int packedIndex = column + row * backWidths[backBlock];
            // Four two-bit values per byte, the first in the top bits: index 5 reads byte 1
            // shifted right by 4.
            tileTransform = backTransforms[backBlock][packedIndex >> 2] >> 6 - ((packedIndex & 3) << 1) & 3;
            return backTiles[backBlock][index];
        }
        return -1;
    }

    /**
     * Maps a pixel x to the front and back placement and block covering its column.
     */
    static final void selectColumn(int columnX) {
        if (columnX == lastColumn) {
            return;
        }
        lastColumn = columnX;
        int column = columnX / 8;
        frontPlacement = frontIndexByColumn[column] & 0xff;
        frontBlock = frontBlockOf[frontPlacement];
        backPlacement = backIndexByColumn[column] & 0xff;
        backBlock = backBlockOf[backPlacement];
    }

    /**
     * Refreshes the ground hits of the current lane and its neighbours, records the surfaces under
     * the player, and finds the upper hit that the camera uses.
     */
    static final void probeLayers() {
        int x = targetX;
        byte currentLayer = dirIndex[laneLevel];
        for (int layer = 0; layer < 6; layer++) {
            if (currentLayer - 1 <= layer && layer <= currentLayer + 1) {
                layerHits[layer] = searchSlot(x, dirOffsets[layer]);
                if (layer == currentLayer) {
                    if (layerHits[layer] == -1) {
                        currentSurface = 0;
                    } else {
                        // Reads the cell that the searchSlot call just above left in
                        // collisionCell.
                        currentSurface = extractBits(3);
                    }
                } else if (layer == dirIndex[targetLaneLevel]) {
                    if (layerHits[layer] == -1) {
                        otherSurface = 0;
                    } else {
                        otherSurface = extractBits(3);
                    }
                }
            } else {
                layerHits[layer] = -1;
            }
        }
        // The upper lane is index 3, or 4 from lane 2, or 5 from lane 3 on.
        int upperLayer = 3;
        if (currentLayer >= 3) {
            upperLayer = 5;
        } else if (currentLayer >= 2) {
            upperLayer = 4;
        }
        // 30720 is 120 pixels ahead.
        upperHit = searchSlot(x + 30720, dirOffsets[upperLayer]);
        if (allowAll) {
            return;
        }
        // Without an upper hit ahead, or one higher (smaller y) than the current ground, the
        // search repeats at the player's x.
        if (upperHit == -1 || upperHit < layerHits[currentLayer]) {
            upperHit = searchSlot(x, dirOffsets[upperLayer]);
        }
    }

    static final byte extractBits(int field) {
        if (3 == field) {
            return (byte) ((collisionCell & 0x3c00) >> 10);
        }
        if (1 == field) {
            return (byte) ((collisionCell & 0x3c0) >> 6);
        }
        if (2 == field) {
            return (byte) (collisionCell & 0x3f);
        }
        return 0;
    }

    /**
     * Mode 2 loads the packed value of the 4 by 4 quarter holding the pixel and caches it; other
     * modes take the cached value and zero it unless the pixel is set in its shape mask.
     */
    static final void loadCollisionCell(int x, int y, int mode) {
        if (mode == 2) {
            collisionCell = 0;
            selectColumn(x);
            if (y < frontOriginY[frontPlacement]) {
                return;
            }
            byte cell;
            if ((cell = lookupTileValue(x, y, 4)) == -1) {
                return;
            }
            // each 8x8 tile has four 4x4 collision quarters
            int index = (cell & 0xff) * 4 + (x % 8 / 4 + y % 8 / 4 * 2);
            cachedCell = collisionCell = collisionTable[index];
            return;
        }
        collisionCell = cachedCell;
        byte shape = (byte) (collisionCell & 0x3f);
        int subX = x % 4;
        int subY = y % 4;
        // Byte (subY * 4 + subX) >> 3 holds rows 0-1 or 2-3, and the bit is (subY % 2) * 4 + 3 -
        // subX: subX 1, subY 2 reads bit 2 of the shape's second byte.
        if (0 == (collisionMasks[shape * 2 + (subY * 4 + subX >> 3)] >> subY % 2 * 4 + 3 - subX & 1)) {
            collisionCell = 0;
        }
    }

    static final void drawTile(int sheet, int tile, int x, int y, int transform) {
        // 254 and 255 are flat fills rather than tile images.
        if (tile == 254) {
            bufferGraphics.setColor(6315353);
            bufferGraphics.fillRect(x, y, 8, 8);
            return;
        }
        if (tile == 255) {
            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(x, y, 8, 8);
            return;
        }
        layers[sheet].drawCell(tile, x, y, 8, 8, transform << 13);
    }

    /**
     * Draws the tiles of a tile rectangle into the buffer at wrapped positions, then the links and
     * entries over that area.
     */
    static final void renderTiles(int left, int top, int right, int bottom) {
        if (left != right && top != bottom) {
            bufferGraphics.setClip(0, 0, mapCellW, mapCellH);
            for (int column = left; column < right; column++) {
                int pixelX;
                selectColumn(pixelX = column * 8);
                for (int row = top; row < bottom; row++) {
                    int pixelY = row * 8;
                    int bufferColumn = column % 17;
                    int bufferRow = row % 14;
                    // A front value of -1 (no block) becomes 255 and shows the back tile; -2 below
                    // a block becomes 254, a flat fill.
                    int frontTile = lookupTileValue(pixelX, pixelY, 1) & 0xff;
                    int backTile = lookupTileValue(pixelX, pixelY, 2) & 0xff;
                    if (frontTile != 255) {
                        // front tiles marked in the mask let the back tile show through
                        if (frontTile != 254 && (tileHeader[frontTile / 8] & 1 << 7 - frontTile % 8) != 0) {
                            drawTile(1, backTile, bufferColumn * 8, bufferRow * 8, tileTransform);
                        }
                        drawTile(0, frontTile, bufferColumn * 8, bufferRow * 8, 0);
                    } else {
                        drawTile(1, backTile, bufferColumn * 8, bufferRow * 8, tileTransform);
                    }
                }
            }
            drawLayer(left * 8, top * 8, right * 8, bottom * 8);
            drawLayerRects(left * 8, top * 8, right * 8, bottom * 8);
        }
    }

    /**
     * Redraws only what came into view since the last call. Scrolling right from pixel 80 to 88
     * redraws just column 27 (tileX + 16) over its 14 rows.
     */
    static final void scrollTo(int x, int y) {
        int pixelX = x >> 8;
        int pixelY = y >> 8;
        int tileX = pixelX / 8;
        int tileY = pixelY / 8;
        int lastColumnIndex = lastScrollX / 8;
        int lastRowIndex = lastScrollY / 8;
        if (tileX == lastTileX && tileY == lastTileY) {
            return;
        }
        if (lastTileX == -1 && lastTileY == -1) {
            // First draw, or after a reset of lastTileX and lastTileY: the whole 17 by 14 area.
            renderTiles(tileX, tileY, tileX + 17, tileY + 14);
        } else {
            // only the columns and rows that came into view are redrawn
            int minColumn = pixelX >= lastScrollX ? lastColumnIndex : tileX;
            int minRow = pixelY >= lastScrollY ? lastRowIndex : tileY;
            int maxColumn = tileX + lastColumnIndex - minColumn;
            int maxRow = tileY + lastRowIndex - minRow;
            int columnStart;
            int columnEnd = (columnStart = lastScrollX < pixelX ? minColumn + 17 : minColumn) - minColumn + maxColumn;
            // With no new column found, a one-column strip is forced on the side of the movement.
            if (columnStart == columnEnd) {
                if (pixelX > lastScrollX) {
                    columnStart--;
                } else if (pixelX < lastScrollX) {
                    columnEnd++;
                }
            }
            int rowStart;
            int rowBase = rowStart = lastScrollY <= pixelY ? maxRow : minRow;
            renderTiles(columnStart, rowStart, columnEnd, rowBase + 14);
            int stripLeft = maxColumn;
            int stripRight = minColumn + 17;
            int stripTop = lastScrollY < pixelY ? minRow + 14 : minRow;
            int stripBottom = lastScrollY < pixelY ? maxRow + 14 : maxRow;
            if (stripTop == stripBottom) {
                if (pixelY > lastScrollY) {
                    stripTop--;
                } else if (pixelY < lastScrollY) {
                    stripBottom++;
                }
            }
            renderTiles(stripLeft, stripTop, stripRight, stripBottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = pixelX;
        lastScrollY = pixelY;
    }

    /**
     * Clips to the target rectangle and draws the whole buffer offset so that buffer pixel srcX,
     * srcY lands at destX, destY.
     */
    static final void blitBuffer(int destX, int destY, int srcX, int srcY, int width, int height) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
    }

    /**
     * With the camera at pixel 200, offsetX is 64: buffer columns 64 to 135 go to screen 0 to 71
     * and columns 0 to 63 to screen 72 on.
     */
    static final void drawWrappedBackground() {
        int offsetX = (cameraX >> 8) % mapCellW;
        int offsetY = (cameraY >> 8) % mapCellH;
        int leftWidth = mapCellW - offsetX;
        int rightWidth = mapCellW - leftWidth;
        int topHeight = mapCellH - offsetY;
        int bottomHeight = mapCellH - topHeight;
        // the buffer wraps around, so it is drawn in four pieces
        blitBuffer(0, 28, offsetX, offsetY, leftWidth, topHeight);
        blitBuffer(0, 28 + topHeight, offsetX, 0, leftWidth, bottomHeight);
        blitBuffer(leftWidth, 28, 0, offsetY, rightWidth, topHeight);
        blitBuffer(leftWidth, 28 + topHeight, 0, 0, rightWidth, bottomHeight);
    }

    /**
     * Boxes include both edges, so boxes that only touch count as overlapping.
     */
    static final boolean spritesOverlap(byte[] box, int x, int y, byte[] otherBox, int otherX, int otherY) {
        int left = x + box[0];
        int right = x + box[2];
        int otherLeft = otherX + otherBox[0];
        int otherRight = otherX + otherBox[2];
        if ((right < otherRight ? right : otherRight) < (left > otherLeft ? left : otherLeft)) {
            return false;
        }
        int top = y + box[1];
        int bottom = y + box[3];
        int otherTop = otherY + otherBox[1];
        int otherBottom = otherY + otherBox[3];
        if ((bottom < otherBottom ? bottom : otherBottom) < (top > otherTop ? top : otherTop)) {
            return false;
        }
        return true;
    }

    /**
     * Frees the old buffer before allocating, then reads exactly size bytes.
     */
    static final void loadResource(String path, int size) {
        resourceData = null;
        System.gc();
        resourceData = new byte[size];
        try {
            InputStream stream;
            // path.getClass() is the String class, so the absolute path is resolved from the
            // application's resources.
            new DataInputStream(stream = path.getClass().getResourceAsStream(path)).readFully(resourceData);
            stream.close();
            System.gc();
            return;
        } catch (Exception e) {
            // a missing resource leaves the buffer empty
            return;
        }
    }

    /**
     * A step of -1 with positive speed brakes in state 16384; a step of 1 steps in state 8192.
     */
    static final void handleStep(int step) {
        // A step of 1 is ignored while speedX is nonzero and dropMode is 2 or 3. Steps other
        // than 1 and -1 only record entrySpeed.
        if (step == 1 && speedX != 0 && (dropMode == 3 || dropMode == 2)) {
            return;
        }
        entrySpeed = speedX;
        if (step == -1 && speedX > 0) {
            if (!allowAll) {
                // The brake animation plays only while the player is grounded.
                setPhase(29, false, false, false, 0);
            }
            setState(16384);
            return;
        }
        if (step == 1) {
            setState(8192);
        }
    }

    /**
     * Starts a one-shot animation; an animation that is already playing is not restarted.
     */
    static final void playAnimation(int screen) {
        setPhase(screen, true, false, false, 0);
    }

	// Either plays an animation (optionally looping) or shows a single fixed frame.
	static final void setPhase(int animation, boolean animate, boolean loop, boolean restart, int fixedFrame) {
		flags[22] = restart;
		if (animate) {
			flags[20] = loop;
			// The same animation is not restarted unless restart is set, so a looping call every
			// frame keeps it running.
			if (animId == animation && !flags[22]) {
				return;
			}
			animId = (byte) animation;
			frameIndex = 0;
			flags[20] = loop;
			flags[L_FLAGS_ANIMATION_DONE] = false;
			fallbackFrame = 0;
			return;
		}
		// A fixed frame: frameIndex -1 tells updateSprites to draw fallbackFrame and the animation
		// counts as done.
		animId = (byte) animation;
		frameIndex = -1;
		flags[20] = false;
		flags[L_FLAGS_ANIMATION_DONE] = true;
		fallbackFrame = (byte) fixedFrame;
	}

	/**
	 * full is used once after loading to build the player box, trick queue and command table;
	 * every level start then resets the player to x 48 on lane index 3 and clears scores and
	 * tallies.
	 */
	static final void reset(boolean full) {
		if (full) {
			playerMask = new byte[4];
			playerMask[0] = -4;
			playerMask[1] = -4;
			playerMask[2] = 4;
			playerMask[3] = -2;
			availableTypes = new byte[32];
			clearBuffer();
			itemIds = new byte[13];
			itemFlags = new byte[13];
			// Command table: flag bits and the animation each command plays.
			setTileFlags(1, 34, 0);
			setTileFlags(9, 2, 0);
			setTileFlags(3, 36, 31);
			setTileFlags(4, 36, 32);
			setTileFlags(5, 40, 35);
			setTileFlags(6, 36, 38);
			setTileFlags(7, 36, 39);
			setTileFlags(8, 36, 39);
			setTileFlags(10, 36, 40);
			setTileFlags(11, 36, 41);
			setTileFlags(12, 36, 42);
			flags[L_FLAGS_VULNERABLE] = true;
			// dataBlocks must be loaded before a full reset.
			costTable = dataBlocks[1];
		}

		startMotion(12288, 0, 0, false, true);
		targetX = 12288;
		laneLevel = 6;
		currentLane = 3;
		currentAction = 32;
		landingAnim = -1;
		bias = 0;
		setActionState(0);
		pendingScore = 0;
		score = 0;
		lastBanner = -1;
		shownPending = -1;
		pendingScore = 0;
		lastLines = 0;
		pendingLines = 0;
		messageTimer = -1;
		dodgeStart = -1L;
		animFramesLeft = -1;
		hintTimer = -1;

		for (int i = 0; i < 7; i++) {
			counters[i] = 0;
		}

		// counters[6] starts at 10 for the results count.
		counters[6] = 10;
		flags[L_FLAGS_AT_END] = false;
	}

	/**
	 * Draws the figure at fallbackY and then the player, advancing the player's animation by one
	 * frame.
	 */
	static final void updateSprites() {
		int tick = (int) animTick;
		// Skipping every fourth tick while flags[L_FLAGS_BLINK] is set makes the sprites blink.
		if (flags[L_FLAGS_BLINK] && tick % 4 == 0) {
			return;
		}
		int screenX = targetX - cameraX >> 8;
		int bodyY = fallbackY - cameraY >> 8;
		int pose = 2;
		// Pose 0 on the ground, 1 within 48 pixels of it, 2 higher; drop modes 2 and 3 add 3 and 6
		// when not changing lanes.
		if (fallbackY > 0) {
			if (dangerDistance == 0) {
				pose = 0;
			} else if (dangerDistance <= 48) {
				pose = 1;
			}

			if (currentAction == 128) {
				pose = 2;
			} else {
				updateDropMode();
				if (targetLaneLevel == 0) {
					if (dropMode == 2) {
						pose += 3;
					}

					if (dropMode == 3) {
						pose += 6;
					}
				}
			}

			// While respawning above the ground the figure sits just below the player.
			if (currentAction == 1 && targetY > fallbackY) {
				bodyY = (targetY - cameraY >> 8) + 1;
				pose = 0;
			}

			spriteLayer.draw(pose, 0, screenX, bodyY);
		}

		int cursorY = targetY - cameraY >> 8;
		playerSprite.setFrame(animId, 0);
		int frameId;
		if (frameIndex == -1) {
			frameId = fallbackFrame;
		} else if ((frameId = playerSprite.getFrame(frameIndex)) == -1) {
			if (flags[20]) {
				frameIndex = 0;
				frameId = 0;
			} else {
				flags[L_FLAGS_ANIMATION_DONE] = true;
				frameId = playerSprite.getFrame(frameIndex - 1);
			}
		} else {
			frameIndex++;
		}

		playerSprite.draw(animId, frameId, screenX, cursorY);
		// hintTimer counts down each drawn frame: at 20 it shows hint 211, at 1 it clears it.
		if (hintTimer == 20) {
			animFramesLeft = 211;
		}

		hintTimer--;
		if (hintTimer == 1) {
			animFramesLeft = -1;
		}

		playerSprite.setFrame(animId, frameId);
	}

	/**
	 * Clips to the rectangle and fills the HUD background, so only that rectangle is repainted.
	 */
	static final void drawPanel(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.setColor(3962323);
		graphics.fillRect(0, 0, VIEW_W, 28);
		graphics.setColor(2508668);
		graphics.fillRect(2, 2, 124, 24);
	}

	/**
	 * Updates the HUD parts that changed: score, pending points, the combo banner or the hint
	 * line.
	 */
	static final void updateHud() {
		scoreCombos();
		if (messageTimer >= 0) {
			messageTimer--;
			if (messageTimer == -1) {
				lockFlag = 127;
			}
		}

		if (messageId != -1 || lastBanner != score) {
			drawPanel(90, 0, 38, 12);
			lastBanner = score;
			drawNumber(125, 3, score, true);
		}

		if (shownPending != pendingScore) {
			drawPanel(90, 14, 38, 10);
			if (pendingScore > 0) {
				drawString(125, 14, "+" + pendingScore, 16777215, 24);
			}

			shownPending = pendingScore;
		}

		int comboStart;
		if ((comboStart = comboState[0]) != -1) {
			int elapsed = frame - comboStart;
			boolean holding = allowAll || currentAction == 128;
			// The combo banner lasts 128 frame units, and is kept alive while grinding or
			// airborne.
			if (elapsed > 128 && !holding) {
				comboState[0] = -1;
				drawPanel(4, 3, 66, 10);
			} else if (elapsed == 0) {
				drawPanel(4, 3, 66, 10);
				int count;
				if ((count = comboState[1]) >= 2) {
					drawString(4, 3, "COMBO X", 16777215, 20);
					// Shows the combo count stored in comboState[1].
					drawNumber(4 + font.stringWidth("COMBO X") + 10, 3, count - 2 + 2, true);
				}
			} else if (holding) {
				comboState[0] = frame;
			}
		} else if (gameState == 3 && nextScene == -1 && messageId == -1) {
			// With no hint set, text 202 is shown.
			if (animFramesLeft == -1) {
				lastValue = -1;
				animFramesLeft = 202;
			}

			if (animFramesLeft != lastValue) {
				drawPanel(4, 3, 66, 10);
				if (animFramesLeft != -1) {
					drawText(4, 3, animFramesLeft, 16777215, 20);
				}

				lastValue = animFramesLeft;
			}
		}
	}

	/**
	 * Discards the pending combo without scoring it.
	 */
	static final void endTurn() {
		clearBuffer();
		pendingScore = 0;
		clearActive();
		commandType = 0;
	}

	/**
	 * Banks the pending combo: tallies tricks, picks a hint by points and adds the points to the
	 * score.
	 */
	static final void scoreLanding() {
		byte type;
		for (int i = 0; i < 32 && (type = availableTypes[i]) != -1; i++) {
			if (type >= 0 && type <= 10) {
				counters[0]++;
			}

			if (type == 11) {
				counters[4]++;
			}

			if (type >= 13 && type <= 18) {
				counters[1]++;
			}
		}

		animFramesLeft = 203;
		// 300 points pick hint 205; 1000 or more pick 203.
		if (pendingScore < 50) {
			animFramesLeft = 207;
		} else if (pendingScore < 150) {
			animFramesLeft = 206;
		} else if (pendingScore < 500) {
			animFramesLeft = 205;
		} else if (pendingScore < 1000) {
			animFramesLeft = 204;
		}

		score += pendingScore;
		if (score > 65535) {
			score = 65535;
		}

		messageTimer = -1;
		if (pendingScore > 0) {
			playSound(3);
			messageTimer = 13;
		}

		clearBuffer();
		pendingScore = 0;

		for (int i = 0; i < activeCount; i++) {
			// Counts activated entities without flags 1 or 8 for the results.
			if ((entityFlags[activeList[i]] & 9) == 0) {
				counters[5]++;
			}
		}

		activeCount = 0;
		commandType = 0;
		pendingLines = 0;
		lastLines = 0;
	}

	/**
	 * Adds trick points to pendingScore each HUD update: a new flip trick once, grinds every
	 * frame, and entity points as they arrive.
	 */
	static final void scoreCombos() {
		int count = 0;
		for (int i = 0; i < 32; i++) {
			if (availableTypes[i] != -1) {
				count++;
			}
		}

		if (count > 0) {
			byte last;
			if ((last = availableTypes[count - 1]) <= 12) {
				if (lockFlag != count) {
					lastTileValue = costTable[last];
					// A tile is scored only while lockFlag differs from the queue count; drawQueue
					// then stores the count in lockFlag. Tiles other than 11 score x10 while
					// fastMode between x 64000 and 264448 (pixels 250 to 1033), otherwise x
					// pathMultiplier.
					pendingScore += lastTileValue * (last != 11 && fastMode && targetX > 64000 && targetX < 264448 ? 10 : pathMultiplier);
				}
			} else if (last < 19) {
				if (currentAction == 128) {
					byte previous;
					// On the first grind frame the trick before it is rewarded once more.
					if (stateTicks == 1 && count >= 2 && (previous = availableTypes[count - 2]) >= 1 && previous < 11) {
						if (flags[25]) {
							pendingScore += costTable[previous] * (pathMultiplier - 1);
						} else {
							pendingScore += costTable[previous] * 9;
						}
					}

					// From the second frame on each grind frame adds its cost times the
					// multiplier, or times 10 off a platform.
					if (stateTicks > 1) {
						byte value = costTable[last];
						int gain;
						if (flags[25]) {
							gain = value * pathMultiplier;
						} else {
							gain = value * 10;
						}

						pendingScore += gain;
					}
				}
			} else if (currentAction == 1024 || currentAction == 2048) {
				// Tricks in states 1024 and 2048 add their cost every frame.
				pendingScore += costTable[last];
			}

			if (last == 12 && frameIndex > 2) {
				pendingScore += 1 * pathMultiplier;
			}
		}

		int gained;
		if (lastLines != pendingLines && (gained = pendingLines - lastLines) > 0) {
			pendingScore += gained;
			lastLines = pendingLines;
		}
	}

	static final void drawNumber(int x, int y, int value, boolean highlight) {
		resetClip();
		graphics.setColor(highlight ? 16776960 : 16777215);
		graphics.drawString(Integer.toString(value), x, y, 24);
	}

	/**
	 * Anchor 17 is Graphics.TOP | Graphics.HCENTER around x 64.
	 */
	static final void drawCentered(int y, int textId, int color) {
		drawString(64, y, getText(textId), color, 17);
	}

	static final void drawText(int x, int y, int textId, int color, int anchor) {
		if (color != -1) {
			graphics.setColor(color);
		}

		graphics.drawString(getText(textId), x, y, anchor);
	}

	static final void drawCenteredText(int y, String text, int color) {
		drawString(64, y, text, color, 17);
	}

	static final void drawString(int x, int y, String text, int color, int anchor) {
		if (color != -1) {
			graphics.setColor(color);
		}

		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Empties the trick queue and forces the queue display to refresh.
	 */
	static final void clearBuffer() {
		for (int i = 0; i < 32; i++) {
			availableTypes[i] = -1;
		}

		lockFlag = 127;
		flags[30] = false;
		// -1 so the next commandQueue[++historyCount] writes index 0.
		historyCount = -1;
	}

	/**
	 * Appends a trick to the queue. The first trick after a clear starts a new combo, keeping
	 * pendingLines.
	 */
	static final void pushTile(int tile) {
		int chained = 0;
		int slot;
		for (slot = 0; slot < 32 && availableTypes[slot] != -1; slot++) {
			// Counts earlier tricks other than 0 and 11 as chained.
			if (availableTypes[slot] != 11 && availableTypes[slot] != 0) {
				chained++;
			}
		}

		if (slot == 32) {
			return;
		}

		if (!flags[30]) {
			animFramesLeft = -1;
			int carried = 0;
			if (pendingLines > 0) {
				carried = pendingLines;
			}

			pendingScore = 0;
			clearBuffer();
			if (carried != 0) {
				pendingLines = carried;
				lastLines = 0;
			}

			messageTimer = -1;
			flags[30] = true;
		}

		availableTypes[slot] = (byte) tile;
		// Queue [19, 5] followed by 6 has chained 2: a bonus of 100 and a banner count of 3.
		if (chained != 0 && tile != 11 && tile != 9 && tile != 10) {
			comboState[0] = frame;
			comboState[1] = 2 + chained - 1;
			if (chained > 3) {
				chained = 3;
			}

			pendingScore += comboBonus[chained];
			if (chained == 1) {
				// counters[3] counts combos of two tricks.
				counters[3]++;
			}
		}
	}

	/**
	 * Clears the trick panel once after a combo ends, or shows the newest trick's name when the
	 * queue grows.
	 */
	static final void drawQueue() {
		if (!flags[30] && lockFlag > 0 && messageTimer <= 0) {
			drawPanel(4, 14, 80, 16);
			lockFlag = 0;
			return;
		}

		int count = 0;
		for (int i = 0; i < 32; i++) {
			if (availableTypes[i] != -1) {
				count++;
			}
		}

		if (count > 0 && lockFlag != count) {
			drawPanel(4, 14, 80, 16);
			drawText(4, 14, 245 + availableTypes[count - 1], 16777215, 20);
		}

		lockFlag = (byte) count;
	}

	/**
	 * State 4096: on the first pass picks a neighbouring lane clear for 24 pixels ahead and moves
	 * to it, or fails; later passes wait for the animation to end.
	 */
	static final void stepFall() {
		if (warpCounter == 0) {
			if (targetLaneLevel == 0) {
				targetLaneLevel = 0;
				for (int row = 5; row > 0; row--) {
					int column = findLaneY(row);
					int distance = currentLane - row;
					// Only rows directly above or below currentLane are candidates.
					if (column != -1 && (distance == 1 || distance == -1)) {
						int step;
						// Probes three points 12 pixels apart (3072 in fixed point) on that lane.
						for (step = 0; step < 3 && !checkHitSprites(targetX + step * 3072, column, dirOffsets[row], false); step++) {
						}

						if (step == 3) {
							// The chosen lane index is held in targetLaneLevel only until the
							// direction is worked out below.
							targetLaneLevel = (byte) row;
							break;
						}
					}
				}

				if (targetLaneLevel == 0 && flags[L_FLAGS_VULNERABLE]) {
					setState(1);
					return;
				}

				int direction = -1;
				// Moves toward the chosen row: 1 when it lies above currentLane, else -1.
				if (targetLaneLevel > currentLane) {
					direction = 1;
				}

				targetLaneLevel = 0;
				if (!flags[31]) {
					startAction(direction, true);
				}
			} else {
				int distance;
				if ((distance = findLaneY(targetLane) - laneY) < 0) {
					distance = -distance;
				}

				int kind = targetLaneLevel;
				// A lane change under way is turned back toward the lane it left, with bias set to
				// the remaining distance.
				setActionState(laneLevel);
				setMode(kind);
				if (0 < bias) {
					bias = distance - bias;
				} else if (bias < 0) {
					bias += distance;
				}

				setTarget(targetY, targetY);
			}

			playAnimation(15);
			warpCounter++;
		} else if (flags[L_FLAGS_ANIMATION_DONE] && targetLaneLevel == 0) {
			setState(32);
		}

		applyState(false, true, false);
	}

	/**
	 * Returns the ground y under the player: a landing surface while airborne on a platform,
	 * otherwise the current lane's ground.
	 */
	static final int chooseLaneY() {
		boolean airborne = (currentAction & 192) != 0;
		if (airborne && flags[25]) {
			findLandingPlatform(targetX, targetY);
			if (platformY != -1) {
				// platformY is in whole units and is shifted into the same fixed point that
				// findLaneY returns.
				return platformY << 8;
			}
			return -1;
		}
		laneY = findLaneY(currentLane);
		return laneY;
	}

	static final int findLaneY(int lane) {
		int cached;
		// -1 in layerHits means "not cached" and forces a fresh search; the result is not stored
		// back.
		if ((cached = layerHits[lane]) == -1) {
			return searchSlot(targetX, dirOffsets[lane]);
		}
		return cached;
	}

	// Scans the cell's tile bits in blocks of four, then single steps, for the wanted tile value.
	static final int searchSlot(int x, int wanted) {
		// x is in fixed point; cell is the pixel column.
		int cell;
		selectColumn(cell = x >> 8);
		int pos;
		int end = (pos = frontOriginY[frontPlacement]) + frontHeights[frontBlock] * 8;

		// Steps to the next multiple of 4, such as 170, 172, 176, reading whole quarters first,
		// then scans pixel by pixel inside the matching one.
		for (; pos <= end; pos += 4 - pos % 4) {
			loadCollisionCell(cell, pos, 2);
			if (extractBits(1) == wanted) {
				for (; pos <= end; pos++) {
					loadCollisionCell(cell, pos, 1);
					if (extractBits(1) == wanted) {
						return pos << 8;
					}
				}

				return -1;
			}
		}

		return -1;
	}

	/**
	 * -1 lets the drop decide: a drop of 5 pixels or more becomes state 8. Other values set that
	 * state unless the player is in 8, 16 or 4.
	 */
	static final void switchState(int state) {
		flags[L_FLAGS_NO_CAMERA] = false;
		if (state == -1) {
			if (targetLaneLevel != 0) {
				return;
			}

			// A drop of 5 pixels or more (10 in fastMode), or action 2, becomes state 8.
			if (fallbackY - targetY >> 8 >= 5 * (fastMode ? 2 : 1) || currentAction == 2) {
				switchState(8);
				return;
			}
		} else {
			if (currentAction == 8 || currentAction == 16 || currentAction == 4) {
				return;
			}

			setState(state);
			if (state != 4) {
				flags[L_FLAGS_NO_CAMERA] = true;
			}
		}
	}

	/**
	 * Chooses the surface type: the target lane's once more than 8 pixels into a lane change, 2 on
	 * a ramp, and 4 read as 1 while airborne or on a platform.
	 */
	static final void updateDropMode() {
		if (currentSurface == 0 && dropMode == 0) {
			dropMode = 1;
			return;
		}

		int offset;
		if (bias > 0) {
			offset = bias;
		} else {
			offset = -bias;
		}

		if (targetLaneLevel > 0 && offset > 2048) {
			dropMode = otherSurface;
		} else {
			dropMode = currentSurface;
		}

		if (rampHeight >= 0) {
			dropMode = 2;
		} else if ((allowAll || flags[25]) && dropMode == 4) {
			dropMode = 1;
		}

		// Drop modes other than 1 and 4 lock trick input.
		flags[L_FLAGS_LOCK_INPUT] = dropMode != 1 && dropMode != 4;
	}

	/**
	 * Ends any lane change, stops vertical motion, and with retarget puts the player back on the
	 * ground.
	 */
	static final void resetPosition(boolean useAction, boolean retarget) {
		bias = 0;
		if (useAction) {
			setMode(targetLaneLevel);
		} else {
			setMode(laneLevel);
		}

		setActionState(0);
		resetMotion();
		if (retarget) {
			targetY = chooseLaneY();
			setTarget(targetY, targetY);
		}
	}

	// Stops the vertical motion where the player stands now.
	static final void resetMotion() {
		startMotion(targetY, 0, 0, true, false);
	}

	static final void refreshGrounded() {
		allowAll = (currentAction & 94) != 0;
	}

	/**
	 * Moves bias 3 pixels (768) per pass toward the target lane's ground; a 9-pixel change takes 3
	 * passes.
	 */
	static final void stepMovement() {
		if (targetLaneLevel == 0) {
			return;
		}

		refreshGrounded();
		if (!allowAll && rampHeight == -1) {
			// A lane change started with slow clear snaps back when within 2 pixels of the start.
			if (keyStates[10] <= 3 && keyStates[16] <= 3 && keyStates[0] <= 3 && keyStates[1] <= 3 && !slowed) {
				int shift;
				if ((shift = bias >> 8) < 0) {
					shift = -shift;
				}

				if (shift <= 8) {
					fallbackY -= bias;
					if (shift < 2) {
						resetPosition(false, true);
						return;
					}
				}
			}

			applySlope();
			// Only outside states 1024, 2048 and 4096 (7168) is the side animation played and
			// speed restored.
			if ((currentAction & 7168) == 0) {
				if (targetLane > currentLane) {
					playAnimation(4);
				} else {
					playAnimation(3);
				}

				if (!fastMode && speedX != 13056) {
					startMotion(targetX, 13056, accelX, false, true);
				}
			}

			int delta = findLaneY(targetLane) - laneY;
			boolean arrived;
			if (delta > 0) {
				// 8 pixels, or 12 between two surfaces of type 2 or 3, doubled in fastMode.
				int limit = getStepDelay(dropMode, otherSurface);
				if (fastMode) {
					limit *= 2;
				}

				// Compares whole pixels with the step limit, which doubles in fastMode; a longer
				// jump ends the move as state 8.
				if (delta >> 8 > limit && currentAction != 4096) {
					switchState(8);
					resetPosition(true, false);
					return;
				}

				bias += 768;
				arrived = bias >= delta;
			} else {
				bias -= 768;
				arrived = bias <= delta;
			}

			if (arrived) {
				int overshoot = bias - delta;
				// The overshoot is kept when another lane change begins right away.
				resetPosition(true, true);
				startAction(readAxis(), false);
				if (targetLaneLevel != 0) {
					bias = overshoot;
					return;
				}

				int home;
				setTarget(home = findLaneY(currentLane), home);
				startMotion(targetY, 0, 0, true, false);
			}
			return;
		}

		resetPosition(true, false);
	}

	/**
	 * Mode 1 keeps the trick window open for 256 frame units after it opened, about 14 passes;
	 * mode 2 opens it on the ground; mode 3 closes it outside states 2, 32 and 512.
	 */
	static final void updateCooldown(int mode) {
		if (mode == 1) {
			if (idleTicks == -1) {
				return;
			}

			flags[28] = frame - idleTicks < 256;
		}

		if (mode == 2 && !allowAll) {
			idleTicks = frame;
			commandQueue[++historyCount] = 9;
			flags[28] = true;
		}

		if (mode == 3 && (currentAction & 546) == 0) {
			flags[28] = false;
		}

		if (!flags[28]) {
			idleTicks = -1;
		}
	}

	/**
	 * Draws black bars over the top and bottom of the play area on the first frame, then counts 6
	 * frames before going idle.
	 */
	static final void flashEffect() {
		if (flashCounter == 0) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 28, VIEW_W, 16);
			graphics.fillRect(0, 112, VIEW_W, 16);
		}

		if (flashCounter > 5) {
			flashCounter = -1;
		}

		if (flashCounter != -1) {
			flashCounter++;
		}
	}

	/**
	 * Leaves the ground or a grind with launchSpeed: at least the base strength, plus a lift from
	 * a ramp or charge that grows with the square of speed.
	 */
	static final void jump() {
		if (currentAction != 64 && currentAction != 2) {
			if (currentAction == 128 && stateTicks <= 3) {
				return;
			}

			refreshGrounded();
			if (currentAction == 256) {
				// A press near the end of a landing queues a fresh press of slot 13 for when the
				// player is back in state 32.
				if (frameIndex >= playerSprite.getFrameCount() - 2 && queuedKey == 0) {
					queuedKey = 13;
					queuedKeyAction = 32;
				}
				return;
			}

			if (allowAll && !flags[L_FLAGS_NO_CAMERA]) {
				return;
			}

			if (initialSpeedX == 0) {
				return;
			}

			// Weak speeds are raised to -8575, the base jump.
			if (launchSpeed >= -8575) {
				launchSpeed = -8575;
			}

			if (rampHeight <= 0 && !hasFloor && dropMode != 2) {
				if ((currentAction & 144) != 0 || flags[L_FLAGS_NO_CAMERA]) {
					launchSpeed = -8575;
				}
			} else {
				int ratio;
				if ((ratio = (speedX << 8) / 13056) > 255) {
					ratio = 255;
				}

				int lift = -4287;
				if (fastMode || rampHeight <= 0 && !hasFloor) {
					lift = -7502;
				}

				// With ratio = speedX * 256 / 13056, capped at 255, and speedX 6528: ratio
				// 128, 128 * 128 >> 8 = 64, and -7502 * 64 >> 8 = -1876 (the shift rounds toward
				// negative infinity).
				launchSpeed += lift * (ratio * ratio >> 8) >> 8;
			}

			if (flags[28]) {
				pushTile(0);
			}

			setState(2);
			// At least 13056, about 3.6 pixels a pass, keeps a jump moving forward.
			if (speedX < 13056) {
				startMotion(targetX, 13056, accelX, false, true);
			}

			// Gravity 26112: after one pass of 18 units a -8575 jump has moved up 552 and slowed
			// to -6739, so it rises for about 5 passes.
			startMotion(targetY, launchSpeed, 26112, true, false);
			fallCounter = 0;
		}
	}

	/**
	 * State 2, rising: picks the jump frame until the upward speed runs out.
	 */
	static final void updateSpriteFrame() {
		if (stateTicks == 0) {
			playSound(0);
		}

		int limit = 2;
		if (flags[28]) {
			jumpVelocity = 0;
		} else {
			jumpVelocity = -8;
		}

		// A non-negative speedY ends the jump as state 4.
		if (speedY >= 0) {
			switchState(4);
			jumpVelocity = -8;
			return;
		}

		int animation = 8;
		if (flags[28]) {
			animation = 11;
		}

		if (commandType == 0) {
			int pose;
			if (canUseSkill(1)) {
				jumpVelocity = -8;
				pose = 5;
			} else {
				if (initialSpeedY == -8575) {
					limit = 0;
				}

				if (stateTicks <= limit) {
					pose = 3;
				} else {
					pose = 4;
				}
			}

			setPhase(animation, false, false, true, pose);
		}
	}

	/**
	 * A boost charges in state 512; updateGame then raises launchSpeed with stateTicks.
	 */
	static final void boostSpeed() {
		if (initialSpeedX == 0) {
			return;
		}

		updateCooldown(1);
		setState(512);
	}

	/**
	 * Sets the horizontal acceleration for the surface under the player, keeping the current
	 * speed.
	 */
	static final void applySlope() {
		int offset;
		if (flags[25] && (currentAction & 128) != 0 && hitLayer > 0 && hitLayer < frameOffsetY.length) {
			offset = frameOffsetY[hitLayer];
		} else if (dropMode == 5) {
			offset = 1734;
		} else if (dropMode == 4) {
			offset = -2176;
		} else if (dropMode == 6) {
			offset = -204;
		} else if (fastMode && dropMode == 3) {
			offset = 6936;
			if (currentAction == 8192) {
				setState(32);
			}
		} else {
			offset = 0;
		}

		startMotion(targetX, speedX, offset, false, true);
	}

    /**
     * Respawn after a failure: picks the segment's respawn point, lets the player settle for 256
     * frame units, then pans to it and places the player.
     */
    static final void updateRespawn()
    {
        if(respawnX == -1)
        {
            flags[L_FLAGS_AT_END] = false;
            short[] segment;
            short cell = (short)(targetX >> 8);
            for(int i = 0; i < segmentCount; i++)
            {
                // A segment covers cells from its start to its end inclusive.
                if((segment = segments[i])[0] > cell || cell > segment[1])
                    continue;
                respawnX = segment[2] << 8;
                break;
            }

            if(targetLaneLevel != 0)
                resetPosition(true, false);

            // outside every segment: snap to the nearest end
            if(respawnX == -1)
            {
                if(cell < segments[0][0])
                    segment = segments[0];
                else
                    segment = segments[segmentCount - 1];
                respawnX = segment[2] << 8;
            }
            respawnStart = frame;
            respawnStep = 0;
            // The respawn height is the ground of lane level 6 at that x.
            respawnY = searchSlot(respawnX, 6);
            if(speedX == 0 && !allowAll)
            {
                playAnimation(15);
                return;
            }
            playAnimation(16);
            return;
        }

        int elapsed = frame - respawnStart;
        // A negative difference means frame is now behind respawnStart. It is forced to 256 so the
        // slide phase starts at once instead of waiting.
        if(elapsed < 0)
            elapsed = 256;

        // The approach phase lasts 256 frames from respawnStart. After that, one call posts the
        // event (respawnStep 0) and the next call commits the move (respawnStep 1).
        if(elapsed < 256)
        {
            probeLayers();
            int column;
            if((column = chooseLaneY()) == -1)
                startMotion(targetX, 0, 0, false, true);
            setTarget(column, targetX);

            // While settling the player creeps 3 pixels a pass and drops 24 pixels a pass onto the
            // ground.
            if(animId != 15 && initialSpeedX > 0)
                targetX = targetX + 768;
            if(fallbackY != -1 && targetY < fallbackY)
            {
                targetY = targetY + 6144;
                if(targetY > fallbackY)
                    targetY = fallbackY;
            }

        }
        else if(respawnStep == 0)
        {
            if(respawnX > targetX)
            {
                // A respawn point ahead is reached by a camera pan in state 10 that cannot be
                // skipped.
                nextScene = 10;
                scrollParams[0] = targetX;
                scrollParams[1] = respawnX;
                scrollParams[2] = -1;
                scrollParams[3] = 0;
                scrollParams[4] = 2;
                hudDirty = true;
            }
            respawnStep = 1;
        } else
        if(respawnStep == 1)
        {
            setMode(6);
            playAnimation(0);
            lastTileX = lastTileY = -1;
            // forward has to be taken before targetX is overwritten with respawnX. Afterwards the
            // two would always compare equal.
            boolean forward = false;
            if(respawnX > targetX)
                forward = true;
            targetX = respawnX;
            targetY = respawnY;
            fallbackY = respawnY;
            startMotion(respawnX, 0, 0, false, true);
            startMotion(respawnY, 0, 0, false, false);
            // Clearing respawnX makes the next call pick a new segment from scratch.
            respawnX = -1;
            rampHeight = -1;
            setActionState(0);
            bias = 0;
            grindSlot = -1;
            flags[29] = false;
            firstListedEntry = listedViewLeft = -1;
            processCommands();
            setState(32);
            probeLayers();
            if(forward == false)
                updateCamera(true, true);
            // The player blinks and cannot fail for 30 passes.
            blinkTimer = 30;
        }
    }

    /**
     * State 256, landing: banks the combo on tick 2 and returns to running when the landing
     * animation ends.
     */
    static final void updateLanding()
    {
        if(stateTicks == 2)
            scoreLanding();

        launchSpeed = 0;
        if(targetLaneLevel != 0)
            stepMovement();
        applyState(false, true, true);

        // When currentAction is 1, landingAnim is kept for a later call rather than cleared.
        if(currentAction == 1)
            return;
        if(landingAnim != -1 && animId != landingAnim)
            playAnimation(landingAnim);
        landingAnim = -1;
        if(flags[L_FLAGS_ANIMATION_DONE])
        {
            if(flags[32] && !fastMode && speedX != 0x3300)
                startMotion(targetX, 0x3300, 0, false, true);
            flags[32] = false;
            setState(32);
        }
    }

    /**
     * Starts a trick 1024 or 2048 from running or landing, or handles a second press of the same
     * trick within 2 ticks.
     */
    static final void handleKeyPress(int action)
    {
        if(flags[L_FLAGS_LOCK_INPUT] || speedX == 0)
            return;
        int phaseId = 30;
        if(action == 2048)
            phaseId = 29;
        if(action == currentAction)
        {
            int elapsed = (int)(animTick - lastTickTime);
            // second press within two ticks
            if(lastTickTime != -1L && elapsed >= 0 && elapsed <= 2)
            {
                // A double press of 1024 fails; of 2048 brakes and banks the combo.
                if(action == 1024)
                {
                    setState(1);
                    endTurn();
                } else
                if(action == 2048)
                {
                    handleStep(-1);
                    scoreLanding();
                }
                endTurn();
                lastTickTime = -1L;
            } else
            {
                lastTickTime = animTick;
            }
            return;
        }
        if(targetLaneLevel != 0)
            return;
        int start = 0;
        if((currentAction & 0x2120) != 0)
        {
            if(animId != 15)
                start = 1;
        } else
        if(currentAction == 4 && queuedKey == 0)
        {
            if(action == 1024)
                queuedKey = 11;
            else
                queuedKey = 12;
            queuedKeyAction = 256;
        }
        if(start != 0)
        {
            commandType = 0;
            lastTickTime = animTick;
            setState(action);
            if(!fastMode && speedX < 0x3300)
                startMotion(targetX, 0x3300, accelX, false, true);
            setPhase(phaseId, true, true, false, 0);
            if(action == 1024)
                pushTile(20);
            else
                pushTile(19);
            launchSpeed = -8575;
        }
    }

    /**
     * Per-pass work on a surface: surface type, acceleration, a fixed frame and keeping the player
     * on the ground.
     */
    static final void applyState(boolean withPhase, boolean withPosition, boolean withOverlay)
    {
        refreshGrounded();
        if(targetLaneLevel == 0)
        {
            updateDropMode();
            if(withOverlay)
                applySlope();
            if(withPhase)
            {
                // State 512 uses phase 8, or 11 within the trick window, with frame 2 after 5
                // ticks; drop modes 2 and 3 use phase 9 or 10 from a base of 8 in state 512 or the
                // window, else 1 or 2.
                int phaseId = 0;
                int variant = 0;
                if(currentAction == 512)
                {
                    if(flags[28])
                        phaseId = 11;
                    else
                        phaseId = 8;
                    if(stateTicks >= 5)
                        variant = 2;
                }
                if(dropMode == 2 || dropMode == 3)
                {
                    if(flags[28])
                        phaseId = 8;
                    phaseId += dropMode - 1;
                    variant = 0;
                }
                if(phaseId >= 0)
                    setPhase(phaseId, false, false, false, variant);
            }
        }
        if(withPosition)
        {
            flags[25] = false;
            // No ground, or more than 8 pixels below it (y grows downward) off a type 4 surface,
            // fails.
            if(fallbackY == -1 || dangerDistance > 8 && dropMode != 4)
            {
                setState(1);
                // previousX / 8 * 8 drops the remainder toward zero, e.g. 27 becomes 24 and -27
                // becomes -24.
                startMotion(previousX / 8 * 8, 0, 0, false, true);
                targetX = motionPosition(true);
                setTarget(targetY, targetY);
                return;
            }
            targetY = fallbackY;
            setTarget(targetY, fallbackY);
            if(!fastMode && speedX > 0x3300)
                startMotion(targetX, 0x3300, accelX, false, true);
            startMotion(targetY, 0, 0, true, false);
            // Surface 4 fails unless the player is invulnerable.
            if(dropMode == 4 && flags[L_FLAGS_VULNERABLE] && currentAction != 1)
            {
                dropMode = 1;
                setState(1);
            }
            if(dropMode == 5)
            {
                dropMode = 1;
                // dodgeStart is -1 when idle. The first dodge spends counters[6] and starts
                // hintTimer at 20. After more than 65 ticks the window re-arms, and any other drop
                // mode clears it.
                if(dodgeStart == -1L)
                {
                    counters[6]--;
                    hintTimer = 20;
                    dodgeStart = animTick;
                } else
                {
                    if((int)(animTick - dodgeStart) > 65)
                        dodgeStart = -1L;
                }
            } else
            {
                dodgeStart = -1L;
            }
        }
    }

    /**
     * Goals need the chain count, the score target and no blocked activation.
     */
    static final boolean goalsMet(int minChain, int minScore)
    {
        if(chainCount >= minChain && score >= minScore && blockedFlag == 0)
            return true;
        else
            return false;
    }

    /**
     * Ends the level near its right edge: on reaching it the player stops and the stage is judged,
     * and after the end animation it is judged again with saving.
     */
    static final void updateEnding()
    {
        if(currentAction == 1)
            return;
        // limit is 200 cells (0xc800) above levelWidth, and the flag band starts 8 cells (2048)
        // earlier.
        int limit = levelWidth - 0xc800;

        if(targetX >= limit - 2048)
        {
            flags[L_FLAGS_AT_END] = true;
            // At the limit or when stopped, endStep 0 starts the end animation, 4 saves.
            if(targetX >= limit || speedX == 0)
                if(endStep == 0)
                {
                    refreshGrounded();
                    if(allowAll || currentAction == 0x10000)
                        startMotion(targetX, 0, 0, false, true);
                    else
                    {
                        scoreLanding();
                        setState(0x10000);
                        judgeStage(false);
                    }
                } else
                if(endStep == 4)
                {
                    startMotion(targetX, 0, 0, false, true);
                    startMotion(targetY, 0, 0, false, false);
                    judgeStage(true);
                }
            return;
        } else
        {
            endStep = 0;
            return;
        }
    }

    static final void setTileFlags(int index, int flagBits, int id)
    {
        itemFlags[index] = (byte)flagBits;
        itemIds[index] = (byte)id;
    }

    /**
     * skill is a command index. Command 9 needs state 2, state 4 allows any command, and others
     * need enough height above the jump start.
     */
    static final boolean canUseSkill(int skill)
    {
        if(skill <= 0)
            return false;
        if(skill == 9 && currentAction != 2)
            return false;
        if(currentAction == 4)
            return true;
        byte level = 0;
        int launch = 0;
        // Maps the vertical start speed, a jump's launch speed, to a level: -8575 gives 0, -10660
        // gives 1, -12666 or lower gives 2, and any other value stays 0. Items with flag bit 0x20
        // remap the level through tileMultiplier.
        if((launch = initialSpeedY) != -8575)
        {
            if(launch == -10660)
                level = 1;
            else
            if(launch <= -12666)
                level = 2;
        }
        if((itemFlags[skill] & 0x20) != 0)
            level = tileMultiplier[level];
        // (originY - targetY) >> 8 in cells. While speedY is negative, the skill needs at
        // least `level` cells of clearance.
        if(originY - targetY >> 8 < level && speedY < 0)
            return false;
        return true;
    }

    /**
     * Top of the command stack, or 0 when empty.
     */
    static final byte peekCommand()
    {
        if(historyCount == -1)
            return 0;
        else
            return commandQueue[historyCount];
    }

    /**
     * Pops the top command and turns it into a trick tile: a lone 3 gives tile 1, two or more 3s
     * in a row give tile 2 as type 4.
     */
    static final void popCommand()
    {
        int tile = -1;
        commandType = peekCommand();
        if(commandType == 0)
            return;
        historyCount--;
        if(commandType == 3)
        {
            int repeats = 0;
            while(peekCommand() == 3) 
            {
                repeats++;
                historyCount--;
            }
            if(repeats == 0)
            {
                byte lastType = -1;
                int index;
                for(index = 0; index < 32; index++)
                {
                    if(availableTypes[index] == -1)
                        break;
                    lastType = availableTypes[index];
                }
                // A lone 3 during animation 31 after a tile 1 upgrades that tile to 2 and takes
                // back its cost.
                if(lastType == 1 && animId == 31)
                {
                    animId = 32;
                    availableTypes[index - 1] = 2;
                    pendingScore -= costTable[1];
                    lockFlag = (byte)255;
                    return;
                }
            }
            if(repeats > 1)
                repeats = 1;
            tile = 1 + repeats;
            commandType = (byte)(3 + repeats);
        }
        if(commandType == 6)
            tile = 8;
        if(commandType == 7)
            tile = 9;
        if(commandType == 8)
            tile = 10;
        if(commandType == 5)
            tile = 12;
        if(commandType == 10)
            tile = 5;
        if(commandType == 12)
            tile = 7;
        if(commandType == 11)
            tile = 6;
        if(tile != -1)
            pushTile(tile);
        commandStart = frame;
    }

    /**
     * Queues a command while the player is in state 2 or 4. Returns whether it was queued.
     */
    static final boolean pushCommand(byte command, int keyIndex)
    {
        if((currentAction & 6) != 0)
        {
            // Shortly before landing while rising the command is refused and the landing plays
            // animation 15.
            if(previewSteps != -1 && previewSteps <= 2 && speedY < 0)
            {
                // landingAnim 15 is left for updateLanding to start as a transition.
                landingAnim = 15;
                return false;
            }
            // Command 7 needs animation 38 or 39 finished; after 39 it becomes command 8, but not
            // twice.
            if(command == 7)
                if(animId == 38)
                {
                    if(frameIndex < playerSprite.getFrameCount())
                        return false;
                    commandType = 0;
                } else
                if(animId == 39)
                {
                    if(frameIndex < playerSprite.getFrameCount())
                        return false;
                    if(commandType == 8)
                        return false;
                    commandType = 0;
                    frameIndex = 0;
                    command = 8;
                } else
                {
                    return false;
                }
            // Command 5 once per jump, and not right after tile 12.
            if(command == 5)
            {
                int typeCount;
                for(int k = 0; k <= historyCount; k++)
                {
                    if(commandQueue[k] == 5)
                        return false;
                }

                for(typeCount = 0; typeCount < 32 && availableTypes[typeCount] != -1; typeCount++);
                if(typeCount > 0 && availableTypes[typeCount - 1] == 12)
                    return false;
            }
            commandQueue[++historyCount] = command;
            chainIndex = -1;
            // Commands with flag 0x8 remember their key so its hold can be timed.
            if((itemFlags[command] & 8) != 0)
                chainIndex = keyIndex;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Each pass: starts queued commands while airborne when canUseSkill allows, plays their
     * animations, and clears the stack on the ground once the window is closed.
     */
    static final void processCommands()
    {
        updateCooldown(3);
        if(allowAll)
        {
            if(commandType == 0 || commandType == 3 && peekCommand() == 3)
            {
                byte next = peekCommand();
                if(canUseSkill(next))
                    popCommand();
            }
            if(commandType == 9)
                commandType = 0;
            else
            if(commandType != 0)
            {
                byte bits = itemFlags[commandType];
                boolean flag = flags[L_FLAGS_ANIMATION_DONE];
                byte transition = -1;
                if((bits & 8) != 0)
                {
                    // The command's hold time, while its key is still down.
                    if(chainIndex != -1 && (keyStates[chainIndex] == 1 || keyStates[chainIndex] == 2))
                        commandDelay = frame - commandStart;
                    else
                        commandDelay = -1;
                    if(commandType == 5)
                    {
                        // Type 5 plays 35 while starting, then 36 once released, provided
                        // flags[L_FLAGS_ANIMATION_DONE] is set or at least 4 frames have played.
                        if(animId != 36)
                            transition = 35;
                        if(commandDelay == -1 && (animId != 36 || !flag) && (flag || frameIndex >= 4))
                            transition = 36;
                    }
                }
                if((bits & 4) != 0)
                    transition = itemIds[commandType];
                if(transition != -1)
                    playAnimation(transition);
            }
        } else
        if(idleTicks == -1)
        {
            for(; historyCount != -1; historyCount--);
        }
        // A finished animation ends the command, except 35, which waits for 36.
        if(animId != 35 && flags[L_FLAGS_ANIMATION_DONE])
        {
            commandType = 0;
            commandDelay = -1;
        }
    }

    /**
     * Surface type at a point, or -1 where no collision value exists.
     */
    static final int findPathCost(int posX, int posY)
    {
        int cellX = posX >> 8;
        int cellY = posY >> 8;
        loadCollisionCell(cellX, cellY, 2);
        // collisionCell of zero means no path data, reported as -1.
        if(0 != collisionCell)
            return extractBits(3);
        else
            return -1;
    }

    /**
     * Pixel height limit for a lane step: 12 when both surfaces are type 2 or both type 3, else 8.
     */
    static final int getStepDelay(int modeA, int modeB)
    {
        int delay = 8;
        if(modeA == modeB && (modeA == 2 || modeA == 3))
            delay = 12;
        return delay;
    }

    /**
     * Starts a lane change by step (+1 or -1). It is allowed while grinding (by jumping off), once
     * per jump in the air, on a ramp, or on the ground when the height difference and sprites
     * allow.
     */
    static final void startAction(int step, boolean slow)
    {
        if(0 == step || targetLaneLevel != 0 || currentAction == 64 || currentAction == 512)
            return;

        slowed = slow;
        setActionState(0);
        // Lanes run 1 to 5, matching valid dirOffsets indices. A step that the clamp absorbs (e.g.
        // currentLane 5 with step +1) changes nothing and returns.
        byte lane = (byte)clamp(currentLane + step, 1, 5);
        if(lane == currentLane)
            return;
        int laneTarget = findLaneY(lane);
        boolean allowed = false;
        refreshGrounded();
        
        // Leaving a grind sideways jumps and counts trick 11.
        if(currentAction == 128)
        {
            if(stateTicks <= 2)
                return;
            allowed = true;
            jump();
            fallCounter = 1;
            pushTile(11);
        } else
        if(allowAll && historyCount == -1)
        {
            if(fallCounter == 0)
            {
                fallCounter++;
                // Airborne, the change is taken only when the predicted landing is more than 1
                // pass away.
                if(previewSteps == -1 || previewSteps > 1)
                {
                    int position;
                    if((position = getPlayerPosition()) > targetY)
                        position = targetY;
                    if(currentAction == 8 || currentAction == 4)
                    {
                        if(position < laneTarget)
                            allowed = true;
                    } else
                    {
                        allowed = true;
                    }
                    if(allowed)
                        pushTile(11);
                }
            }
        } else
        if(rampHeight != -1)
        {
            allowed = true;
            fallCounter = 1;
        } else
        {
            // On the ground only states 32, 1024, 2048, 4096 and 8192 (15392) may change lanes.
            if((currentAction & 15392) == 0)
                return;
            if(flags[L_FLAGS_ON_SURFACE] && step == -1)
                allowed = false;
            else
            {
                allowed = true;
                if(step == -1)
                {
                    int pathCost = findPathCost(targetX, laneTarget);
                    // Moving to a lower index checks the height between the lanes here and 16
                    // pixels ahead against the step limit.
                    allowed = laneY - laneTarget >> 8 <= getStepDelay(dropMode, pathCost);
                    int slot = searchSlot(targetX + 4096, dirOffsets[lane]);
                    if(targetY - slot >> 8 > getStepDelay(dropMode, pathCost))
                        allowed = false;
                }
                if(allowed)
                {
                    // flags[L_FLAGS_SLOW_TRANSITION] is raised only around the hit check for a
                    // backward move, then always lowered.
                    if(step == -1)
                        flags[L_FLAGS_SLOW_TRANSITION] = true;
                    allowed = !checkHitSprites(targetX, laneTarget, dirOffsets[lane], false);
                    flags[L_FLAGS_SLOW_TRANSITION] = false;
                }
                if(currentAction == 8192)
                    setState(32);
            }
        }
        if(allowed)
        {
            // setActionState starts the change; stepMovement moves bias each pass.
            if(lane != currentLane)
                setActionState(dirOffsets[lane]);
            if(rampHeight != -1 && !allowAll)
            {
                resetPosition(true, false);
                switchState(8);
                playAnimation(12);
                return;
            }
        } else
        if(!allowAll)
        {
            flags[31] = true;
            setState(4096);
        }
    }

    static final void chooseGrindSlot()
    {
        // Once grindSlot is chosen (0 or more), it stays until reset to -1.
        if(grindSlot > -1)
            return;
        for(int i = 0; i < grindKeys.length; i++)
        {
            byte key;
            if((key = grindKeys[i]) == -1)
                continue;
            // Key 10 also counts as pressed when key 17 is in state 1 or 3. Keys earlier in
            // grindKeys win, and -1 entries are skipped.
            if(keyStates[key] == 1 || keyStates[key] == 3 || key == 10 && (keyStates[17] == 1 || keyStates[17] == 3))
            {
                grindSlot = i;
                return;
            }
        }

    }

    static final boolean mayGrind()
    {
        // 200 covers actions 128, 64 and 8. Only this branch can return true; each queued-key path
        // fires once, while queuedKey is 0.
        if(allowAll && (currentAction & 200) == 0)
        {
            if(currentAction == 2 && stateTicks <= 2)
                return false;
            if(commandType == 0)
                return true;
            if(frameIndex >= playerSprite.getFrameCount() - 1)
                return true;
            if(queuedKey == 0)
            {
                queuedKey = 13;
                queuedKeyAction = 4;
                return false;
            }
        } else
        if(currentAction == 512 && queuedKey == 0)
        {
            queuedKey = 13;
            queuedKeyAction = 2;
            return false;
        }
        return false;
    }

    /**
     * The player's y plus the sprite's offset, in fixed point.
     */
    static final int getPlayerPosition()
    {
        playerSprite.measure();
        int offset = playerSprite.offset << 8;
        return targetY + offset;
    }

    /**
     * Looks 0, 8, 16 and 24 pixels ahead for a rail: surface level 5 from level 8, else a landing
     * platform. A rail within reach starts a grind at once, otherwise the player approaches it in
     * state 64.
     */
    static final boolean findRail()
    {
        boolean found = false;
        flags[25] = false;
        getPlayerPosition();
        int probeX = -1;
        int foundX = -1;
        int foundY = -1;
        for(int step = 0; step <= 3 && !found; step++)
        {
            probeX = targetX + (step * 8 << 8);
            if(laneLevel == 8)
            {
                int slot;
                if((slot = searchSlot(probeX, 5)) != -1)
                {
                    found = true;
                    railLevel = 5;
                    foundX = probeX;
                    foundY = slot;
                }
            }
            if(!found)
            {
                railLevel = findLandingPlatform(probeX, -1);
                found = railLevel != -1;
                flags[25] = found;
                foundX = probeX;
                foundY = platformY << 8;
            }
        }

        if(found)
        {
            chooseGrindSlot();
            boolean inReach = false;
            int playerY = getPlayerPosition() >> 8;
            int minY = (foundY >> 8) - 8;
            int maxY = (foundY >> 8) + 12;
            // The rail counts as in reach only when found at the player's own x and the player is
            // between 8 pixels above and 12 below it.
            if(targetX >= foundX)
                if(playerY >= minY && playerY <= maxY)
                    inReach = true;
                else
                if(playerY > maxY)
                {
                    levelBeforeGrind = -1;
                    railLevel = -1;
                    return false;
                }
            // More than 12 pixels below the rail abandons it.
            hasFloor = false;
            // levelBeforeGrind must be read from laneLevel before setMode(railLevel) overwrites
            // laneLevel. Height 5 is mapped to 8.
            if(laneLevel != 5)
                levelBeforeGrind = laneLevel;
            else
                levelBeforeGrind = 8;
            setMode(railLevel);
            railX = probeX >> 8;
            flags[29] = true;
            setState(64);
            if(inReach)
                startGrind();
            return true;
        } else
        {
            levelBeforeGrind = -1;
            railLevel = -1;
            return false;
        }
        
    }

    /**
     * Starts grinding in state 128 and queues the grind trick of the chosen slot.
     */
    static final void startGrind()
    {
        commandType = 0;
        // Defaults to 0 so grindTiles is never indexed with -1.
        if(grindSlot <= -1)
            grindSlot = 0;
        setState(128);
        playSound(2);
        pushTile(grindTiles[grindSlot]);
    }

    static final void approachRail()
    {
        chooseGrindSlot();
        int fallback = fallbackY;
        int position = getPlayerPosition();
        // The reach window runs from 8 cells below to 12 cells above fallbackY (2048 and 3072 in
        // fixed point), the same span findRail uses.
        int upper = fallback + 3072;
        int lower = fallback - 2048;
        boolean passed = false;
        findLaneY(dirIndex[levelBeforeGrind]);
        if(fallback == -1)
        {
            if(targetX >> 8 >= railX)
                passed = true;
        } else
        if(position > upper)
            passed = true;
        if(passed)
        {
            endGrind();
            switchState(4);
            return;
        }
        if(fallback != -1 && position <= upper && position >= lower)
        {
            startGrind();
            return;
        }

        if(fallback != -1)
        {
            int distance = fallback - position >> 8;
            // Speed reduced to whole cells per step. For example, speedY 0x3300 (13056) gives
            // 13056*73 >> 16 = 14. A speed under 8 is treated as 8.
            int speed = speedY * 73 >> 16;
            int slot;
            if((slot = grindSlot) <= -1)
                slot = 0;
            if(slot != -1 && slot < holdFlags.length && holdFlags[slot] && speed >= 0)
            {
                if(distance / (speed < 8 ? 8 : speed) <= 2)
                {
                    int anim = grindAnims[slot];
                    if(animId != anim)
                        playAnimation(anim);
                }
            }
        }
    }

    /**
     * State 128: keeps the player on the rail and plays the grind animation while speed lasts.
     */
    static final void updateGrind()
    {
        flags[32] = true;
        // Staying on the rail needs a target and speedX above 0xc80 (3200, 12.5 cells in fixed
        // point). Otherwise the grind ends in state 16.
        if(fallbackY >= 0 && speedX > 0xc80)
        {
            targetY = fallbackY;
            startMotion(targetY, 0, 0, true, false);
            if(grindSlot >= 0)
            {
                int anim = grindAnims[grindSlot];
                // Hold-type slots use the next animation id. endGrind uses id + 2 for a
                // release beyond 20 cells.
                if(holdFlags[grindSlot])
                    anim++;
                setPhase(anim, true, true, false, 0);
            }
            applyState(false, false, true);
        } else
        {
            switchState(16);
        }
    }

    /**
     * Sets the ground target and how far the player stands from it in pixels; -1 in either
     * argument means no ground.
     */
    static final void setTarget(int target, int reference)
    {
        if(target == -1 || reference == -1)
        {
            fallbackY = -1;
            dangerDistance = -1;
        } else
        {
            fallbackY = target;
            playerSprite.measure();
            if(playerSprite.offset < 0)
                dangerDistance = getPlayerPosition() - fallbackY >> 8;
            else
                dangerDistance = targetY - fallbackY >> 8;
        }
    }

    /**
     * kind is a dirOffsets value or 0 for no lane change.
     */
    static final void setActionState(int kind)
    {
        targetLaneLevel = kind;
        if(kind == 0)
        {
            targetLane = -1;
            return;
        } else
        {    
            targetLane = dirIndex[kind];
            findLaneY(targetLane);
            return;
        }
    }

    /**
     * Puts the player on a lane level, refreshes the lane hits and re-aims the ground target.
     */
    static final void setMode(int mode)
    {
        laneLevel = mode;
        currentLane = dirIndex[mode];
        // The cost table must be refreshed for the new mode before chooseLaneY reads it.
        probeLayers();
        setTarget(chooseLaneY(), targetY);
    }

    /**
     * Leaves the rail for the lane level saved on entry.
     */
    static final void endGrind()
    {
        byte tile = dirIndex[levelBeforeGrind];
        int columnY;
        if((columnY = findLaneY(tile)) != -1)
        {
            int distance = columnY - targetY >> 8;
            // Hold slots dropping more than 20 pixels play their release animation, id + 2.
            if(grindSlot >= 0 && holdFlags[grindSlot] && distance > 20)
                playAnimation(grindAnims[grindSlot] + 2);
        }
        // setMode reads levelBeforeGrind, so it must run before levelBeforeGrind is cleared to -1.
        setMode(levelBeforeGrind);
        railLevel = -1;
        levelBeforeGrind = -1;
        grindSlot = -1;
        startMotion(targetX, speedX, 0, false, true);
        flags[25] = false;
    }

	/**
	 * Finds a landing surface under pixelX: a listed entry with tile flag 0x4 on the current or
	 * target lane level, or with flag 0x1 within one lane. Returns the level or -1.
	 */
	static final int findLandingPlatform(int pixelX, int tileY) {
		platformY = UNFIXED;
		int probeX = pixelX >> 8;
		int minY = tileY >> 8;
		if (listedEntryCount == 0) {
			return UNFIXED;
		}
		int level = laneLevel;
		int lane = currentLane;
		if (targetLaneLevel != 0) {
			level = targetLaneLevel;
			lane = targetLane;
		}
		// Probes 2 pixels ahead of the given x.
		probeX += 2;
		// A tileY of -1 gives minY -9, so almost any platform below qualifies.
		minY -= 8;
		hitLayer = UNFIXED;
		for (int i = 0; i < listedEntryCount; i++) {
			int entryPacked = listedEntries[i] & 255;
			decodeEntry(entryPacked);
			byte entryType = tileFlags[entryKind];
			if ((entryType & 4) != 0) {
				if (((level == dirOffsets[direction]))
						|| (((entryType & 1) != 0) && ((lane - 1 <= direction)) && ((direction <= lane + 1)))) {
					int relativeX = probeX - decodedX;
					byte[] columnRange = frameData[entryKind];
					int rangeSize = columnRange[2] - columnRange[0];
					if ((relativeX >= 0) && (relativeX < rangeSize)) {
						short topY = frameMasks[entryKind][relativeX];
						if (topY != -1) {
							hitLayer = entryKind;
							// The surface y is the entry's y minus the mask height in that column.
							platformY = entryY[entryPacked] - topY;
						}
						break;
					}
				}
			}
		}

		// Only a platform whose surface lies below the raised entry point counts as a landing.
		// platformY stays set even when UNFIXED is returned.
		return (platformY != -1) && (minY < platformY) ? level : UNFIXED;
	}

	/**
	 * Moves the camera toward a goal 16 pixels left of the player and 92 above the ground, keeping
	 * the player inside a 100-pixel band.
	 */
	static final void updateCamera(boolean snapX, boolean snapY) {
		if (currentAction != 32768 && !flags[L_FLAGS_AT_END]) {
			int floorY;
			// Ground is the upper hit, then lane index 1, then the ground target.
			if ((floorY = upperHit) == -1 && (floorY = findLaneY(1)) == -1) {
				floorY = fallbackY;
			}
			int goalX = targetX - 4096;
			int goalY = floorY - 23552;
			playerSprite.measure();
			// The player's top is taken as 46 pixels above its point.
			int playerTop = (targetY >> 8) - 46;
			int playerBottom = (targetY >> 8) + playerSprite.height;
			int viewTop;
			int viewBottom = (viewTop = goalY >> 8) + 100;
			// keep the player inside the visible band
			if (playerTop < viewTop) {
				goalY = playerTop << 8;
			} else if (playerBottom > viewBottom) {
				goalY = (playerBottom - 100 + 4) << 8;
			}
			int dx = goalX - cameraX >> 8;
			int dy = goalY - cameraY >> 8;
			if (Math.abs(dx) > 128) {
				snapX = true;
			}
			if (Math.abs(dy) > 100) {
				snapY = true;
			}
			if (snapX) {
				cameraX = goalX;
			} else {
				// Horizontally 4 pixels a pass, 8 in fastMode, or a jump when more than 128 pixels
				// away.
				int move = clamp(dx, -4, fastMode ? 8 : 4);
				cameraX += move << 8;
			}
			if (snapY) {
				cameraY = goalY;
			} else {
				int step;
				int move;
				// Vertically 146/256 of the gap, at most 8 pixels, and at least 1 pixel when that
				// rounds to 0. In fastMode above the view, 438 exceeds 256 and lerp returns the
				// goal.
				if ((step = lerp(cameraY, goalY, 73 * (fastMode && playerTop < viewTop ? 6 : 2)) - cameraY >> 8) == 0) {
					move = clamp(dy, -1, 1);
				} else {
					move = clamp(step, -8, 8);
				}
				cameraY += move << 8;
			}
			// The camera stops 136 pixels, one buffer width, before the level end.
			if (cameraX > levelWidth - 34816) {
				cameraX = levelWidth - 34816;
			}
			return;
		}
	}

	/**
	 * Changes currentAction and performs the exit work of the old state; a call with the current
	 * state does nothing.
	 */
	static final void setState(int newState) {
		if (newState != currentAction) {
			if (currentAction == 8192 && newState != 1 && speedX < 13056) {
				startMotion(targetX, 13056, accelX, false, true);
			}
			if (newState == 512) {
				launchSpeed = -8575;
			}
			// Leaving a stumble costs one of counters[6], banks the combo and shows hint 208 or
			// 209.
			if (currentAction == 4096) {
				warpCounter = 0;
				flags[31] = false;
				counters[6]--;
				hintTimer = 20;
				scoreLanding();
				animFramesLeft = randomRange(208, 210);
			} else if (currentAction == 128) {
				endGrind();
			} else if ((currentAction & 0xc00) != 0) {
				lastTickTime = -1L;
			} else if (currentAction == 2) {
				if (newState != 4) {
					jumpVelocity = 0;
				}
			} else if (currentAction == 4) {
				jumpVelocity = 0;
			}
			// A trick that ends in a jump is banked when the queue starts below type 19.
			if ((currentAction & 0xc00) != 0 && newState == 2 && availableTypes[0] < 19) {
				scoreLanding();
			}
			if (newState == 1) {
				endTurn();
				counters[6]--;
				hintTimer = 20;
				if (options[2] == 2) {
					// The failure penalty depends on options[2], and score never goes below 0.
					score -= 500;
				} else if (options[2] == 1) {
					score -= 200;
				}
				if (score < 0) {
					score = 0;
				}
				animFramesLeft = randomRange(208, 210);
			}
			currentAction = newState;
			stateTicks = 0;
		}
	}

	/**
	 * One play pass: blinking, motion, hits, landing, the state's own step, landing prediction and
	 * commands.
	 */
	static final void updateGame() {
		// A blinkTimer of -1 keeps the blink on without counting down.
		if (blinkTimer <= 0 && blinkTimer != -1) {
			flags[L_FLAGS_BLINK] = false;
			flags[L_FLAGS_VULNERABLE] = true;
		} else {
			flags[L_FLAGS_BLINK] = true;
			flags[L_FLAGS_VULNERABLE] = false;
			if (blinkTimer != -1) {
				blinkTimer--;
			}
		}
		if (currentAction == 1) {
			updateRespawn();
			return;
		}
		probeLayers();
		previousX = targetX;
		// At most 4 pixels a pass (8 in fastMode) and never backward. The fraction dropped below
		// is made up later, since motionPosition measures from the motion's start.
		targetX += clamp(motionPosition(true) - targetX, 0, 1024 * (fastMode ? 2 : 1) + 1);
		targetX &= ~0xff;
		// Vertical steps are capped at 8 pixels.
		stepY = clamp(motionPosition(false) - targetY, -2048, 2048);
		targetY += stepY;
		stepY >>= 8;
		targetY &= ~0xff;
		if (targetLaneLevel != 0) {
			updateHitState(true);
		} else {
			updateHitState(false);
		}
		if (currentAction == 1) {
			updateRespawn();
			stateTicks++;
			return;
		}
		updateEnding();
		probeLayers();
		stepMovement();
		int ground;
		if ((ground = chooseLaneY()) != -1) {
			ground += bias;
			if (rampHeight != -1) {
				ground -= rampHeight;
			}
		}
		setTarget(ground, targetY);
		refreshGrounded();
		// On the ground outside states 64, 128 and 256 a drop is checked each pass.
		if (!allowAll && (currentAction & 0x1c0) == 0) {
			switchState(-1);
		}
		probeLayers();
		checkHits();
		// States 4, 8 and 16 fall. The first 4 ticks (not in state 4) keep the player safe.
		if ((currentAction & 0x1c) != 0) {
			flags[L_FLAGS_NO_CAMERA] = false;
			flags[L_FLAGS_VULNERABLE] = true;
			if (currentAction != 4 && stateTicks < 4) {
				flags[L_FLAGS_NO_CAMERA] = true;
				flags[L_FLAGS_VULNERABLE] = false;
			}
			if (accelY != 26112) {
				startMotion(targetY, 0, 26112, true, false);
			}
			int floorY = fallbackY;
			if (targetLaneLevel != 0 && targetLane >= 0 && targetLane < layerHits.length) {
				floorY = findLaneY(targetLane);
			}
			int fallSpeed = speedY >> 8;
			flags[L_FLAGS_FAST_DESCENT] = false;
			// Speeds of 60 pixels per 256 units and up count as fast.
			if (fallSpeed >= 60) {
				flags[L_FLAGS_FAST_DESCENT] = true;
			}
			if (!flags[L_FLAGS_NO_CAMERA] && grindSlot <= -1 && commandType == 0 && animId != 12 && floorY != -1) {
				int minSpeed = 30;
				if (initialSpeedY == -10660) {
					minSpeed = 25;
				}
				int heightAbove = targetY - getPlayerPosition() >> 8;
				int floorAbove;
				// A fast fall with ground below plays animation 12.
				if ((floorAbove = floorY - getPlayerPosition() >> 8) > 0 && floorAbove >= heightAbove && fallSpeed >= minSpeed) {
					jumpVelocity = 0;
					playAnimation(12);
				} else if (commandType == 0) {
					setPhase(8, false, false, true, 5);
					jumpVelocity = -8;
				}
			}
			applyState(false, false, false);
			if (floorY != -1) {
				int base;
				if ((base = getPlayerPosition()) > targetY) {
					base = targetY;
				}
				int gap;
				// Landed when the gap to the ground is no more than this pass's step.
				if ((gap = (floorY >> 8) - (base >> 8)) <= stepY) {
					applyState(false, true, false);
					if (currentAction == 1) {
						return;
					}
					if (landingAnim != 15) {
						landingAnim = 14;
						// Landings below speed 100 play 13, faster ones 14.
						if (fallSpeed < 100) {
							landingAnim = 13;
						}
						if (commandType != 0) {
							if ((itemFlags[commandType] & 8) != 0) {
								if (animId == itemIds[commandType] && flags[L_FLAGS_VULNERABLE]) {
									setState(1);
									return;
								}
							} else if (frameIndex < playerSprite.getFrameCount() - 1) {
								// Landing during the last four frames of an item animation, but
								// not the final one, costs half of lastTileValue and plays animation
								// 15. Landing earlier fails only while L_FLAGS_VULNERABLE is set.
								if (frameIndex >= playerSprite.getFrameCount() - 4) {
									pendingScore -= lastTileValue / 2;
									landingAnim = 15;
								} else if (flags[L_FLAGS_VULNERABLE]) {
									setState(1);
									return;
								}
							}
						}
					}
					// A trick queued for the landing plays its animation.
					if (queuedKey == 11) {
						landingAnim = 30;
					} else if (queuedKey == 12) {
						landingAnim = 29;
					}
					if (landingAnim == 15) {
						counters[6]--;
						hintTimer = 20;
					}
					playAnimation(landingAnim);
					landingAnim = -1;
					flags[L_FLAGS_VULNERABLE] = true;
					setState(256);
					playSound(1);
				}
			}
		} else if (currentAction == 256) {
			updateLanding();
		} else if (currentAction == 512) {
			applyState(true, true, true);
			// Charge strength by hold time: -8575 for 3 ticks, -10660 on tick 4, -12666 from tick
			// 5.
			launchSpeed = -10660;
			if (stateTicks <= 3) {
				launchSpeed = -8575;
			} else if (stateTicks >= 5) {
				launchSpeed = -12666;
			}
		} else if (currentAction == 2) {
			updateSpriteFrame();
		} else if (currentAction == 32) {
			applyState(true, true, true);
		} else if (currentAction == 64) {
			approachRail();
		} else if (currentAction == 128) {
			updateGrind();
		} else if ((currentAction & 0xc00) != 0) {
			applyState(false, true, true);
			if (currentAction != 1) {
				if (animTick - lastTickTime > 6L || flags[L_FLAGS_LOCK_INPUT]) {
					scoreLanding();
					setState(32);
					setPhase(0, true, false, false, 0);
				}
				// Adds 120 per pass; the results show it shifted down 8 bits, so 32 passes show
				// 15.
				counters[2] += 120;
			}
		} else if (currentAction == 8192) {
			applyState(false, true, true);
			boolean unsupported = rampHeight == -1 && !flags[L_FLAGS_LOCK_INPUT];
			if (targetLaneLevel == 0 && unsupported) {
				setPhase(5, true, true, false, 0);
			}
			if (!unsupported) {
				applyState(true, true, true);
			}
			if (currentAction != 1) {
				int accel;
				if ((accel = accelX) < 0) {
					accel = 0;
				}
				if (frameIndex >= 4 && frameIndex < 9) {
					// (frameIndex - 4) << 8 divided by 4 gives weights 0, 64, 128, 192 and 256 for
					// frames 4 to 8. Over those frames the horizontal speed ramps from entrySpeed
					// to 13056.
					int progress = (frameIndex - 4 << 8) / 4;
					if (entrySpeed >= 0 && entrySpeed < 13056) {
						int speed = lerp(entrySpeed, 13056, progress);
						startMotion(targetX, speed, accelX, false, true);
					} else {
						startMotion(targetX, 13056, accel, false, true);
					}
				}
				if (!unsupported && speedX < 13056) {
					startMotion(targetX, 13056, accelX, false, true);
				}
				if (frameIndex >= 13) {
					setState(32);
				}
			}
		} else if (currentAction == 16384) {
			int speed = 0;
			int currentSpeed;
			// Brakes by 7446 per pass: 13056 becomes 5610, then stops at 0 and returns to running.
			if ((currentSpeed = speedX) - 7446 >= 0) {
				speed = currentSpeed - 7446;
			} else {
				setState(32);
			}
			startMotion(targetX, speed, 0, false, true);
			applyState(false, true, false);
			scoreLanding();
		} else if (currentAction == 32768) {
			if (stateTicks < 13) {
				if (animId != 43) {
					playAnimation(43);
				}
				int walkX;
				// The walk-in moves from x 16 pixels by 682/256 per tick for 13 ticks, then sets x
				// to 48.
				startMotion(walkX = 4096 + stateTicks * 682, 0, 0, false, true);
				targetX = walkX;
			} else if (stateTicks < 18) {
				targetX = 12288;
			} else {
				targetX = 12288;
				setState(32);
			}
		} else if (currentAction == 4096) {
			stepFall();
		} else if (currentAction == 65536) {
			playAnimation(44);
			if (speedX > 0) {
				// At the end the speed halves each pass, or drops to an eighth in fastMode.
				startMotion(targetX, speedX / (fastMode ? 8 : 2), 0, false, true);
			} else if (flags[L_FLAGS_ANIMATION_DONE] && endStep == 0) {
				hudDirty = true;
				endStep = 4;
				animTick = 0L;
			}
		}
		probeLayers();
		if (allowAll) {
			// count the frames until the predicted path reaches the ground
			previewSteps = 1;
			int x = targetX;
			int y = targetY;
			int savedPositionX = positionX;
			int savedPositionY = positionY;
			int step;
			for (step = 1; step <= 3; step++) {
				// The shared frame counter is pushed 73, 146 and 219 ticks ahead so motionPosition
				// samples future positions, then put back at once. Each step is measured from the
				// real frame, not from the previous step, and frame must be restored before
				// anything else reads it; so are the positions motionPosition stores, after the loop.
				frame += 73 * step;
				x += clamp(motionPosition(true) - x, 0, 1024);
				y += clamp(motionPosition(false) - y, -2048, 2048);
				frame -= 73 * step;
				if (y >= searchSlot(x, laneLevel)) {
					step = -1;
					break;
				}
				previewSteps++;
			}
			positionX = savedPositionX;
			positionY = savedPositionY;
			if (step != -1 || currentAction != 4 && currentAction != 8) {
				previewSteps = -1;
			}
		} else {
			previewSteps = -1;
		}
		processCommands();
		stateTicks++;
	}

	/**
	 * Tests the player box at x, y against listed entries on a lane level; sets hitSprite and,
	 * with updateMultiplier, the score multiplier.
	 */
	static final boolean checkHitSprites(int x, int y, int level,
			boolean updateMultiplier) {
		int collisionColumn = 8;
		if (updateMultiplier) {
			pathMultiplier = 1;
		}
		hitSprite = UNFIXED;
		for (short i = 0; i < listedEntryCount; i++) {
			short entryPacked = listedEntries[i];
			decodeEntry(entryPacked);
			boolean anchorHit = level == dirOffsets[direction];
			if ((entryFlags & 1) != 0) {
				// Entries with flag 0x1 also count on the one or two lanes nearer.
				for (int j = 1; j <= 2; j++) {
					int newDirection = direction - j;
					if (newDirection > 0) {
						if (j == 2) {
							collisionColumn = 4;
						}
						byte[] up = mainSprite.getFrameRect(entryKind, 0, 16, 0);
						boolean hit = (up != null) && level == dirOffsets[newDirection];
						if (hit) {
							collisionColumn = 16;
							anchorHit = true;
							break;
						}
					}
				}
			}
			if (anchorHit) {
				int spriteX = decodedX;
				byte tileKind = entryKind;
				// Ramps are hit while the player's front, 13 pixels ahead, lies on their mask
				// span.
				if (entryFlags == 2) {
					int anchorX = (targetX >> 8) + 13;
					int spanWidth = frameMasks[tileKind].length + 13 + 4;
					if ((anchorX >= spriteX) && (anchorX < spriteX + spanWidth)) {
						hitSprite = i;
					}
				}
				else if ((entryFlags & 0x10) != 0 && ((!flags[L_FLAGS_SLOW_TRANSITION]) || ((entryFlags & 0x40) == 0))) {
					int entryX = spriteX;
					short entryTop = entryY[entryPacked];
					// Within 20 pixels of a solid entry while airborne or grinding, the multiplier
					// comes from dataBlocks[2].
					if (updateMultiplier && (pathMultiplier == 1)) {
						int playerX = targetX >> 8;
						mainSprite.setFrame(entryKind, 0);
						mainSprite.measure();
						int width = mainSprite.width;
						int left = spriteX - 20;
						int right = spriteX + width;
						right += 20;
						if ((playerX >= left) && (playerX < right)) {
							if (!allowAll && currentAction != 128) {
								pathMultiplier = 1;
							} else {
								pathMultiplier = dataBlocks[2][entryKind];
							}
						}
					}
					// Each entry may have up to 8 boxes; the first overlap ends the test.
					for (int rectIndex = 0; rectIndex < 8; rectIndex++) {
						byte[] spritePixels;
						if ((spritePixels = mainSprite.getFrameRect(tileKind, 0, collisionColumn, rectIndex)) == null) {
							break;
						}
						boolean playerHit = spritesOverlap(playerMask, x >> 8, (y >> 8) + jumpVelocity, spritePixels, entryX, entryTop);
						if (playerHit) {
							hitSprite = i;
							return true;
						}
					}
				}
			}
		}
		return hitSprite != UNFIXED;
	}

	/**
	 * Applies the entry the player is touching: ramps set rampHeight, surfaces set a flag, and
	 * solid entries trip the player.
	 */
	static final void updateHitState(boolean changingLane) {
		flags[L_FLAGS_ON_SURFACE] = false;
		if (currentAction == 4096) {
			return;
		}
		rampHeight = UNFIXED;
		hasFloor = false;
		int level = laneLevel;
		if (changingLane) {
			level = targetLaneLevel;
		}
		if (checkHitSprites(targetX, targetY, level, true)) {
			decodeEntry(listedEntries[hitSprite]);
			if (entryFlags == 2) {
				if (changingLane) {
					return;
				}
				// The mask span has a 13-pixel lead-in, then 4 unsupported pixels, then one height
				// per pixel. Positive heights become rampHeight in 8.8 fixed point, and 0 means no
				// lift.
				int maskRow = (targetX >> 8) + 13 - decodedX;
				int maskHeight;
				int rangeEnd = (maskHeight = frameMasks[entryKind].length) + 13 + 4;
				byte[] collisionMask = frameMasks[entryKind];
				if (!(0 <= maskRow && maskRow < rangeEnd)) {
					return;
				}
				rampHeight = -1;
				if (maskRow < 13) {
					rampHeight = -1;
					return;
				}
				maskRow -= 13;
				if (maskRow < 4) {
					rampHeight = -1;
					return;
				}
				if (maskRow < maskHeight) {
					byte height;
					if ((height = collisionMask[maskRow]) > 0) {
						rampHeight = height << 8;
						hasFloor = true;
						return;
					}
					rampHeight = 0;
					return;
				}
				rampHeight = -1;
				return;
			}
			// Airborne states 64 and 128 ignore solid entries.
			boolean tumbling = (currentAction & 0xc0) != 0;
			if (tumbling) {
				return;
			}
			boolean shouldInteract = true;
			if ((entryFlags & 0x40) != 0) {
				flags[L_FLAGS_ON_SURFACE] = true;
				if (targetLaneLevel == 0) {
					return;
				}
				shouldInteract = false;
			} else if ((entryFlags & 4) != 0 && dirOffsets[direction] == level) {
				shouldInteract = !allowAll && !tumbling;
			}
			if (shouldInteract && flags[L_FLAGS_VULNERABLE]
					&& (changingLane || targetLaneLevel == 0 || allowAll)) {
				// A hit while airborne or landing fails; while running it stumbles.
				if (allowAll || currentAction == 256) {
					setState(1);
					return;
				}
				setState(4096);
			}
		}
	}

	static final void clearWithColor(int color) {
		graphics.setColor(color);
		resetClip();
		graphics.fillRect(0, 0, VIEW_W, VIEW_H);
	}

	static final void resetClip() {
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
	}

	/**
	 * Compares the score with the level's record and goals. save false only decides stagePassed;
	 * save true also stores records and sets the message.
	 */
	static final void judgeStage(boolean save) {
		int storyIndex = 3;
		int row = findLevelIndex(currentLevel);
		byte level = options[2];
		int best = readBestScore(currentLevel);
		if ((save) && (score > best)) {
			if (score < 0) {
				score = 0;
			}
			if (score > 65535) {
				score = 65535;
			}
			// Stored big-endian, high byte first.
			bestScores[row * 2] = (byte) ((score & 0xff00) >> 8);
			bestScores[row * 2 + 1] = (byte) (score & 255);
		}
		if ((flags[L_FLAGS_STAGE_SELECT])) {
			if (save) {
				messageId = -5;
			}
			stagePassed = 0;
			// In stage select passing means beating the record.
			if (score > best) {
				stagePassed = 1;
				if (save) {
					messageId = -4;
				}
			}
			if (save) {
				flags[L_FLAGS_ITEM_HOLDING] = false;
				saveRecords(true);
			}
			return;
		}
		// flags[16] passes without checking goals.
		if (!flags[L_FLAGS_ITEM_HOLDING]
				&& !goalsMet(chainGoal, goals[level])) {
			stagePassed = 0;
		} else {
			if (save) {
				storyIndex = 1;
				// finishedStages holds 14 slots per options[2] value.
				finishedStages[row + level * stageCount] |= 1;
			}
			stagePassed = 1;
		}
		if (save) {
			flags[L_FLAGS_ITEM_HOLDING] = false;
			saveRecords(true);
			messageId = storyTextIds[storyIndex];
		}
	}

	/**
	 * Text ids at the bottom corners; -1 skips a side.
	 */
	static final void drawLabels(int l, int r) {
		graphics.setColor(0xFFFFFF);
		if (l != -1) {
			graphics.drawString(getText(l), 1, 118, 0);
		}
		if (r != -1) {
			graphics.drawString(getText(r), VIEW_W - 1, 118, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// starts a motion on the horizontal axis, or on the vertical one
	static final void startMotion(int position, int newVel, int newAccel,
			boolean allowNegative, boolean horizontal) {
		// Storing the current frame makes motionPosition measure elapsed time from now. The seeded
		// position is what a stopped motion returns.
		if (horizontal) {
			originX = position;
			initialSpeedX = newVel;
			accelX = newAccel;
			startFrameX = frame;
			positionX = position;
			allowNegativeX = allowNegative;
			return;
		}
		originY = position;
		initialSpeedY = newVel;
		accelY = newAccel;
		startFrameY = frame;
		positionY = position;
		allowNegativeY = allowNegative;
	}

	// position of the current motion at this frame, in 8.8 fixed point
	static final int motionPosition(boolean horizontal) {
		// p = origin + v*t/256 + (a*(t*t/256)/256)/2. With speed 13056 and t 18 the position moves
		// 918, about 3.6 pixels.
		int p = 0;
		if (horizontal) {
			elapsedX = frame - startFrameX;
			if (elapsedX < 0) {
				elapsedX = 0;
			}
			if (accelX == 0) {
				p = originX + ((initialSpeedX * elapsedX) >> 8);
				speedX = initialSpeedX;
			} else {
				// The acceleration term truncates twice. With accelX=256 and elapsedX=16, 16*16>>8
				// = 1 and 256*1>>8 = 1, halved to 0, so acceleration moves position only from
				// about 16 ticks in, though it changes speed at once.
				p = originX + ((initialSpeedX * elapsedX) >> 8)
						+ ((accelX * ((elapsedX * elapsedX) >> 8)) >> 8) / 2;
				speedX = initialSpeedX + ((accelX * elapsedX) >> 8);
			}
			// Without allowNegativeX, a motion whose speed has gone negative stops: speed reads 0
			// and the position stays at the last stored one. At elapsed 0 the raw position is
			// still returned.
			if (!(allowNegativeX) && speedX < 0 && elapsedX != 0) {
				speedX = 0;
				return positionX;
			}
			positionX = p;
			return positionX;
		} else {
			elapsedY = frame - startFrameY;
			if (elapsedY < 0) {
				elapsedY = 0;
			}
			if (accelY == 0) {
				p = originY + ((initialSpeedY * elapsedY) >> 8);
				speedY = initialSpeedY;
			} else {
				p = originY + ((initialSpeedY * elapsedY) >> 8)
						+ ((accelY * ((elapsedY * elapsedY) >> 8)) >> 8) / 2;
				speedY = initialSpeedY + ((accelY * elapsedY) >> 8);
			}
			// Same stop rule as the horizontal axis.
			if (!(allowNegativeY) && speedY < 0 && elapsedY != 0) {
				speedY = 0;
				return positionY;
			}
			positionY = p;
			return positionY;
		}
	}
}
