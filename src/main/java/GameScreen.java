import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable {
    static byte[] levelOrder;
    static boolean[] flags = new boolean[56];
    static int eventCount = 0;
    static int eventIndex = 0;
    public String message = "";
    static Graphics graphics;
    static int frame = 0;
    static int frameDelay;
    static long stateTime;
    static int gameState = -1;
    static int offsetX;
    static int offsetY;
    static int offsetStep;
    static Random random;
    static int cameraX;
    static int cameraY;
    static boolean soundEnabled;
    static Image splashImage;
    static int selectedItem = -1;
    static long savedStateTime;
    static long pausedTotal = 0L;
    static long pauseStart;
    static byte[] keyStates = new byte[23];
    static boolean[] keyChanged = new boolean[23];
    static String message2;
    static int lastSelection;
    static String[] textLines = new String[16];
    static byte[] textData;
    static int[] textOffsets;
    static int messageId = -1;
    static byte[][] areaTable;
    static byte[][] levelTable;
    static byte[] levelProgress;
    static byte activeSlot = -1;
    static int currentLevel = -1;
    static RecordStore recordStore = null;
    static byte saveFlags = 0;
    static int appState = 0;
    static byte[] levelRecords = new byte[28];
    static int score = 0;
    static boolean pauseRequested;
    static String saveName;
    static String statusText;
    static int[] statValues = new int[5];
    static int finalScore;
    static byte[] resourceData;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferOffsetX;
    static int bufferOffsetY;
    static int lastViewY = -1;
    static int lastViewX = -1;
    static Layer[] tileLayers;
    static byte[] tileHeader;
    static int tileCount;
    static int pendingAction = -1;
    static int mapWidth;
    static int mapHeight;
    static byte[] mapTiles;
    static byte[] mapAttributes;
    static byte[][] tileShapes;
    static byte[][] tileMasks;
    static byte[] tileFlags;
    static byte[] tileTypes;
    static byte[][] spriteFrames;
    static byte[][] spriteOffsets;
    static short frameCounter;
    static byte[] objectTypes;
    static short[] objectParams;
    static int objectCount;
    static int activeObjects;
    static byte[] cellTypes;
    static byte[] cellStates;
    static byte[] collisionMap;
    static byte[] decorMap;
    static short[] cellPosX;
    static short[] cellPosY;
    static short[] cellWidth;
    static short[] cellHeight;
    static int cellCount;
    static int[] buttonTimers;
    static int hoverIndex = -1;
    static byte lastDirection = -1;
    static byte nextDirection = -1;
    static int velocityX;
    static int velocityY;
    static int accelX;
    static int accelY;
    static Layer actorLayer;
    static byte[] hudDigits;
    static byte[][] animFrames;
    static byte[][] animTimings;
    static int[] animStates;
    static int animCount = 0;
    static int[] particleData;
    static short[] particleX;
    static byte particleCount = 0;
    static short[] particleY;
    static byte particleKind;
    static int particleTimer;
    static byte bonusType;
    static byte bonusState;
    static Layer baseLayer;
    static int bonusTimer;
    static byte[] forceTypes;
    static short[] forceX;
    static short[] forceY;
    static byte[][] forceParams;
    static int[] eventTimes;
    static int eventTotal;
    static Layer itemLayer;
    static int entryCount;
    static short[] entryX;
    static short[] entryY;
    static byte[] entryType;
    static short[] entryFlags;
    static byte[] entryState;
    static byte[] entryFrame;
    static int[] entryTimer;
    static byte[] entryDirection;
    static byte[][] entryActions;
    static int[] entryValue;
    static short[] entryTargetX;
    static byte[] entryHealth;
    static short[] entryTargetY;
    static byte[] entryGroup;
    static byte playerDirection;
    static byte playerAction;
    static byte playerFrame;
    static short[] trailPoints;
    static byte trailLength;
    static int trailTimer;
    static short[][] hitBoxes;
    static short[] bonusValues = new short[3];
    static short[] storyTextIds;
    static byte lives;
    static int respawnIndex = -1;
    static int lastTileX;
    static int lastTileY;
    static byte jumpCount;
    static Layer effectLayer;
    static Layer overlayLayer;
    static byte playerState;
    static int playerSpeedX;
    static int playerSpeedY;
    static int playerX;
    static int playerY;
    static int carriedItem = -1;
    static int landingTimer;
    static byte groundType;
    static int invincibleTimer = 0;
    static short energy;
    static int comboCount;
    static int layerTotal;
    static int comboTimer;
    static int drawLimitActive = 0;
    static byte drawLimit;
    static int shakeTimer = 0;
    /**
     * Draw order of the entity types used by renderFrame; dirIndex maps each value back to its
     * position. Values not listed in dirIndex read as 0, the same as the index of 5.
     */
    static final byte[] dirOffsets = {5, 8, 4, 6, 10, 14};
    static final byte[] dirIndex = new byte[16];
    static int screenMode;
    static byte[] screenData;
    static byte menuIndex;
    static int menuSelection;
    static int menuScroll;
    static int menuOffset;
    static int menuTarget;
    static int menuTimer;
    static int menuResult;
    static byte menuPage;
    static int cursorX;
    static int cursorY;
    static int cursorTargetX;
    static int cursorTargetY;
    static byte cursorMode;
    static int transitionTimer;
    static int transitionType;
    static byte nextScreen;
    static long transitionStart;
    static int pendingScreen;
    static byte[] pendingData;
    static int hudScore;
    static int hudLastScore;
    static int hudLives;
    static int hudLastLives;
    static byte hudFlags;
    static int hudX;
    static int hudY;
    static byte tutorialStep;
    static byte tutorialState;
    static int dialogAction;
    static int[] counters;
    static int counterIndex;
    static boolean isHidden;
    static int resumeState;
    static final Font font;
    static final int halfWidth;
    static boolean hudDirty;
    static int keysPrev;
    static int keysHeld;
    static int keysLast;
    static int keysNow;
    static int keysUsed;
    static StringBuffer textBuffer;
    static Sound[] sounds;
    static boolean wasHidden;
    static byte[][] dataBlocks;
    static String[] textCache;
    static int soundIndex;
    static int soundDelay;
    static int pauseReason;
    static byte vibraLevel;
    static int vibraTimer;
    static byte[] levelInfo;
    static byte[] difficultySteps;
    static byte[] hudShapeIds;
    static final short[] paletteShifts;
    static int focusIndex;
    static int focusTarget;
    static short focusObject;
    static int[] timingTable;
    static byte[] effectData;
    static byte effectType;
    static int[] effectPos;
    static int bossIndex;
    static int bossX;
    static int bossY;
    static int bossState;
    static boolean bossActive;
    static int bossPhase;
    static int bossTimer;
    static int bossTarget;
    static byte bossHealth;
    static long bossTime;
    static byte bonusFlag;
    static byte pauseVariant;
    static byte bonusLevel;
    static byte[] savedState;
    static byte[] savedProgress;
    static byte[] unlockLevels;
    static int warpX;
    static int warpY;
    static int warpLevel;
    static byte[] warpData;
    static byte warpState;
    static boolean firstRun;
    static byte[] itemSprites;
    static byte[] itemFrames;
    static boolean[] itemVisible;
    static byte[] itemSounds;
    static boolean itemCollected;
    static int scrollStartX;
    static int scrollStartY;
    static int scrollEndX;
    static int scrollEndY;
    static int scrollTimer;
    static int controlMode;
    static int touchX;
    static int touchY;
    static int touchStartX;
    static int touchStartY;
    static int touchTimer;
    static boolean touchActive;
    static int dragX;
    static int dragY;
    static int dragTimer;
    static boolean dragging;
    static int dragDistance;

    static {
        // reverse lookup of dirOffsets
        dirIndex[5] = 0;
        dirIndex[8] = 1;
        dirIndex[4] = 2;
        dirIndex[6] = 3;
        dirIndex[10] = 4;
        dirIndex[14] = 5;
        screenMode = 32;
        menuSelection = -1;
        menuScroll = 0;
        menuOffset = 0;
        menuTarget = -1;
        menuTimer = 0;
        menuResult = -1;
        menuPage = -1;
        cursorX = -1;
        cursorY = -1;
        cursorMode = 0;
        transitionTimer = 0;
        nextScreen = -1;
        transitionStart = -1L;
        pendingScreen = -1;
        pendingData = null;
        tutorialStep = -1;
        tutorialState = 0;
        dialogAction = -1;
        counters = new int[9];
        isHidden = false;
        resumeState = -1;
        font = Font.getFont( 0, 0, 8 );
        // Despite the name this is the font height, used as the line height for message text.
        halfWidth = font.getHeight();
        hudDirty = false;
        keysPrev = 0;
        keysHeld = 0;
        keysLast = 0;
        keysNow = 0;
        keysUsed = 0;
        textBuffer = new StringBuffer( 200 );
        wasHidden = false;
        dataBlocks = new byte[4][];
        textCache = new String[20];
        soundIndex = 0;
        soundDelay = 0;
        vibraTimer = 0;
        difficultySteps = new byte[] {2, 2, 3};
        hudShapeIds = new byte[] {13, 13, 15, -1};
        paletteShifts = new short[] {-1248, -632, -3559, -2438, -3454, -1864};
        focusIndex = -1;
        focusTarget = -1;
        focusObject = -1;
        timingTable = new int[] {50, 200, 100, 100};
        effectType = -1;
        effectPos = new int[2];
        bossIndex = -1;
        bossState = -1;
        bossActive = false;
        bossPhase = -1;
        bossTimer = -1;
        bossTarget = -1;
        bonusFlag = 0;
        pauseVariant = 0;
        bonusLevel = 0;
        savedState = null;
        savedProgress = null;
        unlockLevels = new byte[] {5, 8, 11};
        warpX = -1;
        warpY = -1;
        warpLevel = -1;
        warpData = new byte[10];
        warpState = -1;
        firstRun = true;
        itemSprites = new byte[] {20, 17, 23, 27, 29, 30};
        itemFrames = new byte[] {13, 14, 16, 15, 17, 18};
        itemVisible = new boolean[] {true, true, true, false, false, false};
        itemSounds = new byte[] {-1, 16, 14, 10, 12, 11};
    }

    protected final void hideNotify() {
        isHidden = true;
        wasHidden = true;
    }

    /**
     * Stores appState in resumeState. wasHidden stays set here once any hide has happened.
     */
    protected final void showNotify() {
        resumeState = appState;
        isHidden = false;
    }

    static final void initArrays() {
        tileLayers = new Layer[2];
        tileHeader = new byte[32];
        cellTypes = new byte[256];
        cellStates = new byte[256];
        cellPosY = new short[256];
        cellPosX = new short[256];
        cellHeight = new short[256];
        cellWidth = new short[256];
        collisionMap = new byte[600];
        decorMap = new byte[600];
        levelProgress = new byte[42];
        levelRecords = new byte[28];
        levelInfo = new byte[4];
        forceX = new short[12];
        forceY = new short[12];
        forceTypes = new byte[12];
        forceParams = new byte[12][];
        for ( int i = 0; i < 12; i++ ) {
            forceParams[i] = new byte[4];
        }

        eventTimes = new int[32];
        particleY = new short[32];
        hitBoxes = new short[24][];
        for ( int i = 0; i < 24; i++ ) {
            hitBoxes[i] = new short[3];
        }

        storyTextIds = new short[5];
        entryX = new short[32];
        entryY = new short[32];
        entryType = new byte[32];
        entryState = new byte[32];
        entryFrame = new byte[32];
        entryTimer = new int[32];
        entryDirection = new byte[32];
        entryFlags = new short[32];
        entryActions = new byte[32][];
        entryValue = new int[32];
        entryTargetX = new short[32];
        entryHealth = new byte[32];
        entryTargetY = new short[32];
        entryGroup = new byte[32];
        trailPoints = new short[8];
        buttonTimers = new int[6];
    }

    /**
     * Keys 16 or 1 in state 1 or 2 give +1, keys 10 or 0 give -1. When both are held, +1 wins.
     * Control mode 0 always reads 0.
     */
    static final int readAxis() {
        if ( controlMode == 0 ) {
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

    static final void queueKeyCommand( int key, int command ) {
        // Only state 1 queues a command; state 2, which readAxis also counts as held, does not.
        if ( keyStates[key] == 1 ) {
            pushCommand( ( byte ) command, key );
        }

    }

    /**
     * State 1 pauses, any other value resumes. Resuming restores stateTime and adds the paused
     * span to pausedTotal, so each resume has to follow a pause. An arg of 16 also records
     * pauseReason 1 and sets pauseRequested.
     */
    static final void setPauseState( int state, long arg ) {
        long millis = System.currentTimeMillis();
        if ( state == 1 ) {
            pauseStart = millis;
            savedStateTime = stateTime;
            gameState = 5;
            if ( arg == 16L ) {
                pauseReason = 1;
                pauseRequested = true;
            }

            return;
        }

        gameState = 3;
        // Set to -1, the same value placePlayer uses before its viewport update.
        lastViewX = -1;
        lastViewY = -1;
        stateTime = savedStateTime;
        pausedTotal += millis - pauseStart;
    }

    /**
     * Each loadResource replaces resourceData, so every read from one file has to finish before
     * the next file is loaded. The splash is decoded and painted first so it shows during the rest
     * of the load. While the canvas is hidden nothing is loaded and appState is left as it was.
     */
    final void loadAll() {
        if ( isHidden ) {
            return;
        }

        appState = 2;
        stateTime = 0L;

        random = new Random( System.currentTimeMillis() );

        loadResource( "/d", 8112 );

        splashImage = Image.createImage( resourceData, 2, 522 );

        ( ( Canvas ) this ).repaint();
        ( ( Canvas ) this ).serviceRepaints();

        initArrays();
        initTables2();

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
        // The 16-bit length sits at 1698 and the strings start at 1700. String i spans
        // textOffsets[i] up to textOffsets[i+1] with terminators dropped, so "ab" and "c" give
        // offsets 0, 2, 3. The table needs 301 entries for 300 strings.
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

            textOffsets[i + 1] = len;
            pos++;
        }

        loadSounds();

        loadResource( "/l", 16569 );

        loadMapTables();

        levelTable = readSoundChunks( 10308, 14 );

        areaTable = readSoundChunks( 14794, 9 );

        loadResource( "/o", 17410 );

        baseLayer = new Layer( 0, false );
        actorLayer = new Layer( 625, false );
        itemLayer = new Layer( 7216, false );
        effectLayer = new Layer( 7606, false );
        overlayLayer = new Layer( 17097, false );

        loadResource( "/t", 14224 );

        tileLayers[0] = new Layer( 0, true );

        System.arraycopy( resourceData, 14192, tileHeader, 0, 32 );

        // Released to free memory; nothing after this point may read resourceData.
        resourceData = null;

        // follow the chain of next-level links starting at level 1
        levelOrder = new byte[14];
        // A negative link restarts the chain at level 1. An unknown level resolves to table row 1
        // through findLevelIndex.
        byte level = 1;

        for ( int i = 0; i < 14; i++ ) {
            if ( level < 0 ) {
                level = 1;
            }

            levelOrder[i] = level;
            level = levelTable[findLevelIndex( level )][2];
        }

        activeSlot = -1;
        reset( true );

        initTables();
    }

    // big-endian 16-bit record stored for the given level
    static final int readHeaderValue( int level ) {
        // Two bytes per table row, high byte first, so the 28 bytes hold 14 levels; bytes 0x01,
        // 0x2C read as 300.
        int index = findLevelIndex( level ) * 2;
        return ( levelRecords[index] & 0xff ) << 8 | levelRecords[index + 1] & 0xff;
    }

    static final void renderFrame( boolean paint ) {
        // The back buffer is created only once. The splash image is dropped and the collector run
        // first so its memory is free before the 136x112 image is allocated.
        if ( bufferImage == null ) {
            splashImage = null;
            System.gc();
            bufferImage = Image.createImage( 136, 112 );
            bufferGraphics = bufferImage.getGraphics();
        }

        // Message chain: flag 18 shows -8 and sets flag 15, flag 15 then shows -6 and sets flag
        // 13, and flag 13 shows -7, one step per pass. Each step resets stateTime. While flag 10
        // is set, only flag 15 is consumed and it shows -3. Screen mode 32768 leaves all these
        // flags untouched.
        if ( screenMode != 32768 ) {
            if ( flags[10] ) {
                if ( flags[15] ) {
                    messageId = -3;
                    flags[15] = false;
                }
            }
            else if ( flags[18] ) {
                messageId = -8;
                stateTime = 0L;
                flags[15] = true;
                flags[18] = false;
            }
            else if ( flags[15] ) {
                messageId = -6;
                stateTime = 0L;
                flags[15] = false;
                flags[13] = true;
            }
            else if ( flags[13] ) {
                messageId = -7;
                stateTime = 0L;
                flags[13] = false;
            }
        }

        if ( hudDirty ) {
            drawPanel( 0, 0, 128, 28 );
            // The remembered HUD values are overwritten with -2 and -1 right after the panel is
            // redrawn.
            hudLastScore = -2;
            hudLastLives = -1;
            hudDirty = false;
        }

        Layer.setTarget( bufferGraphics );
        updateViewport( cameraX, cameraY );
        drawWrappedBackground();
        Layer.setTarget( graphics );
        updateHud();
        drawQueue();

        // Entity types are drawn in dirOffsets order; the first limit types go beneath the visible
        // entities and target sprites, the rest on top.
        int limit = layerTotal,
            i;

        if ( drawLimitActive != 0 ) {
            limit = drawLimit;
        }

        for ( i = 0; i < limit; ++i ) {
            drawEntitiesOfType( dirOffsets[i] );
        }

        drawVisibleEntities();

        if ( paint ) {
            updateSprites();
        }

        drawTargetSprites();

        // Continues from where the first loop stopped, so each of the six types is drawn exactly
        // once per frame.
        for ( ; i < 6; ++i ) {
            drawEntitiesOfType( dirOffsets[i] );
        }

        flashEffect();

        // frame is reset to 0 by every key event, so the prompt appears only after more than 27
        // frames without input on screen mode 32. A frame value of -1 instead requests a HUD
        // redraw.
        if ( frame > 27 && messageId == -1 && screenMode == 32 ) {
            if ( flags[2] ) {
                drawCentered( 12, 129, 16711680 );
            }
            else {
                drawPanel( 0, 14, 128, 16 );
            }
        }
        else if ( frame == -1 ) {
            hudDirty = true;
            frame = 0;
        }

        resetClip();
    }

    static final void drawMessage() {
        if ( messageId == -1 ) {
            return;
        }

        if ( flags[17] ) {
            renderFrame( true );
            flags[17] = false;
        }

        // message2 is built once and reused while it is non-null, so it must be cleared before a
        // different messageId can take effect.
        if ( message2 == null ) {
            if ( messageId == -2 ) {
                int textId = 149;

                if ( pauseVariant != 0 ) {
                    textId = 148;
                }

                message2 = getText( textId );

                for ( int i = 150; i < 157; ++i ) {
                    message2 = new StringBuffer().append( message2 ).append( getText( i ) ).toString();
                }

                // On the first frame of this message the count-up restarts at row 0 and
                // counters[2] is shifted down 8 bits, so 0x0500 becomes 5; a second pass with
                // stateTime still 0 would shift it again.
                if ( stateTime == 0L ) {
                    counters[7] = 0;
                    counters[8] = 0;
                    counters[2] >>= 8;
                }
            }
            else if ( messageId == -6 || messageId == -7 || messageId == -8 ) {
                if ( messageId == -8 ) {
                    message2 = getText( 266 + levelInfo[2] );
                }
                else if ( messageId == -7 ) {
                    message2 = "";

                    int i;
                    String line;

                    // Collects up to six story lines after storyTextIds[0], each prefixed with a
                    // newline, and stops at the first missing or empty line.
                    for ( i = 0; i < 6 && ( line = getText( storyTextIds[0] + 1 + i ) ) != null && line.length() > 0; i++ ) {
                        message2 = new StringBuffer().append( message2 ).append( "\n" ).append( line ).toString();
                    }

                    getText( storyTextIds[0] + 1 );

                    // Only with more than two lines is the leading newline removed; with fewer
                    // than six lines, text 269 is put in front.
                    if ( i > 2 ) {
                        message2 = message2.substring( 1, message2.length() );
                    }

                    if ( i < 6 ) {
                        message2 = new StringBuffer().append( getText( 269 ) ).append( message2 ).toString();
                    }

                    byte bonusIndex = levelInfo[2];
                    // Only the first '#' is replaced, using the bonus value for levelInfo[2].
                    message2 = replaceMarker( message2, '#', bonusValues[bonusIndex] );
                }
                else {
                    message2 = getText( storyTextIds[0] );
                }

                playSound( 4 );
            }
            else if ( messageId == -3 ) {
                int record;
                // A stored value of 0 means no record, and it gets its own text.
                if ( ( record = readHeaderValue( currentLevel ) ) == 0 ) {
                    message2 = getText( 161 );
                }
                else {
                    message2 = new StringBuffer().append( getText( 157 ) ).append( " " ).append( record ).append( getText( 158 ) ).toString();
                }
            }
            else if ( messageId == -4 ) {
                message2 = getText( 159 );

                if ( finalScore != 0 ) {
                    message2 = new StringBuffer().append( message2 ).append( " : " ).append( finalScore ).toString();
                }
            }
            else if ( messageId == -5 ) {
                message2 = getText( 160 );
            }
            else {
                message2 = getText( messageId );
            }
        }

        // An empty message draws no box; only levels 4, 6, 100 and 102 still show the prompt.
        if ( message2.length() <= 0 ) {
            if ( currentLevel == 6 || currentLevel == 4 || currentLevel == 100 || currentLevel == 102 ) {
                resetClip();
                drawCentered( 14, 145, 16711680 );
            }

            return;
        }

        lastSelection = wrapText( message2, 112 );

        // Height fits lastSelection+1 lines plus borders: with 3 lines and a font height of 12
        // this is 6+36+1 = 43, and rectY = (156-43)>>1 = 56. The subtraction binds tighter than
        // the shift, and rectY is never set above 23.
        int boxHeight = 6 + ( halfWidth * ( lastSelection + 1 ) ) + 1,
            rectY;

        if ( ( rectY = 156 - boxHeight >> 1 ) < 23 ) {
            rectY = 23;
        }

        graphics.setColor( 16777215 );
        // Three nested fills, each 1 pixel smaller, give a white, coloured and white frame around
        // the text.
        graphics.fillRect( 2, rectY + 4, 124, boxHeight - 5 );
        graphics.setColor( 1127287 );
        graphics.fillRect( 3, rectY + 5, 122, boxHeight - 7 );
        graphics.setColor( 16777215 );
        graphics.fillRect( 4, rectY + 6, 120, boxHeight - 9 );
        graphics.setColor( 0 );

        drawWrappedText( message2, 8, rectY + 6 + 2, 112, 20 );

        if ( messageId == -2 ) {
            int rowY = rectY + 6 + 2 + halfWidth;

            // counters[7] is the row being counted up, counters[8] its progress in 8.8 fixed point
            for ( int i = 0; i < 7; i++ ) {
                int color = 255;
                int value;

                if ( counters[7] == i ) {
                    int step = ( counters[i] << 8 ) / 10;
                    color = 16711680;

                    int shown = counters[8] >> 8;

                    if ( counters[8] < 0 ) {
                        --counters[8];

                        if ( counters[8] < -7 ) {
                            ++counters[7];
                            counters[8] = 0;
                        }

                        value = counters[i];
                    }
                    else {
                        // Values below 2 skip the count-up and show at once.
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
                    value = 0;
                }
                else {
                    value = counters[i];
                }

                String text = new StringBuffer().append( "" ).append( value ).toString();

                if ( i == 6 ) {
                    text = new StringBuffer().append( text ).append( "/10" ).toString();
                }

                // Numbers are right-aligned at x=120, one font height per row below the first text
                // line.
                drawString( 120 - font.stringWidth( text ), rowY + ( i * halfWidth ), text, color, 0 );
            }
        }

        if ( stateTime > 60L ) {
            if ( flags[2] ) {
                resetClip();
                drawCentered( 14, 145, 16711680 );
                return;
            }

            drawPanel( 0, 14, 128, 10 );
        }
    }

    static final void placePlayer( int tileX, int tileY, int mode ) {
        // Set to -1 so no earlier tile position carries over to the new placement.
        lastTileX = -1;
        lastTileY = -1;
        // Tile coordinates are shifted left 8 bits, so tile 3 becomes 768.
        playerX = tileX << 8;
        playerY = tileY << 8;
        setPlayerMode( mode );
        resetPlayer( true, true );
        refreshView();
        lastViewX = -1;
        lastViewY = -1;
        updateViewport( cameraX, cameraY );
    }

    static final String getActionName( int action ) {
        // Codes 255 and 254 have fixed names; all other codes index the text table from 245.
        if ( action == 255 ) {
            return "AllAir";
        }

        if ( action == 254 ) {
            return "AllSlide";
        }

        return getText( 245 + action );
    }

    static final String describeActions( int index ) {
        String text = new String( "" );
        // An index past entryCount yields an empty string.
        if ( index >= entryCount ) {
            return text;
        }

        // bit 0x80: the entry holds a counted list of actions
        if ( ( entryFlags[index] & 0x80 ) != 0 ) {
            for ( int i = 1; i <= entryActions[index][0]; i++ ) {
                text = new StringBuffer().append( text ).append( getActionName( entryActions[index][i] & 0xff ) ).append( " " ).toString();
            }

            return text;
        }

        text = new StringBuffer().append( text ).append( getActionName( entryActions[index][1] & 0xff ) ).append( " " ).toString();
        return text;
    }

    /**
     * A level that is not in the table returns row 1, not an error value.
     */
    static final int findLevelIndex( int level ) {
        for ( int i = 0; i < 14; i++ ) {
            if ( levelTable[i][0] == level ) {
                return i;
            }
        }

        return 1;
    }

    /**
     * Only the first marker is replaced, and a space follows the value: "x#y" with 5 gives "x5 y".
     */
    static final String replaceMarker( String text, char marker, int value ) {
        String result = text;
        int indexOf;
        if ( ( indexOf = text.indexOf( marker ) ) != -1 ) {
            result = new StringBuffer().append( result.substring( 0, indexOf ) ).append( value ).append( " " )
                    .append( result.substring( indexOf + 1, text.length() ) ).toString();
        }

        return result;
    }

    /**
     * Result lies in [min, max) and requires max > min; max == min divides by zero.
     */
    static final int randomRange( int min, int max ) {
        return Math.abs( random.nextInt() ) % ( max - min ) + min;
    }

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

        return start + ( ( end - start ) * t >> 8 );
    }

    /**
     * Any key event also sets the idle counter frame back to 0.
     */
    protected final void keyPressed( int keyCode ) {
        keysNow |= keyToMask( keyCode );
        frame = 0;
    }

    protected final void keyRepeated( int keyCode ) {
        keysNow |= keyToMask( keyCode );
        frame = 0;
    }

    /**
     * If the key's bit is not in keysPrev, keysNow is left set and the release is recorded in
     * keysUsed instead.
     */
    protected final void keyReleased( int keyCode ) {
        int mask = keyToMask( keyCode );

        if ( ( keysPrev & mask ) != 0 ) {
            keysNow &= ~mask;
        }
        else {
            keysUsed |= mask;
        }

        frame = 0;
    }
}
