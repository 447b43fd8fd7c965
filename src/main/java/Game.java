/*
 * Runs a full-screen MIDP canvas that drives the game. A thread repaints at a capped rate, and
 * each paint latches key and pointer input, updates the current GameState, paints it and then
 * draws the soft-key icons. The same class offers static services that the states call. These are
 * packed resource files with chunked offset tables and LZMA-packed entries, a string table, a
 * record-store save buffer, sound playback through Pointer, sliding popup panels and pixel drawing
 * helpers. Most of this lives in shared static fields, so loadResourceFile must precede
 * loadResourceBytes or getResourceObject, and closeStore2 ends each batch. saveStats writes the
 * progress record in the same field order that initGameState reads it back.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance field, and most state is static, including
 * key masks, resource cursors and popup phase. All callers therefore share one set of it.
 */
public final class Game extends Canvas implements Runnable, ByteConstants
{
	/**
	 * Modes of the record-store cursor: closed, read after openStoreForRead, write after
	 * openStoreForWrite. closeStore always returns to closed and writes back only in write mode.
	 */
	private static final byte STORE_CLOSED = 0;
	private static final byte STORE_READ   = 1;
	private static final byte STORE_WRITE  = 2;

	/**
	 * Per-sound value passed as the last argument of Pointer.playSound, indexed by sound id 0..34:
	 * fifteen zeros, then twenty ones.
	 */
	private static int[]             sizes;
	/**
	 * MIME types of the sound formats, indexed by the format id that mediaType receives.
	 */
	private static String[]          mimeTypes;
	/**
	 * One byte per sound id. loadChunk sets an entry to 1 when the data block was shorter than 20
	 * bytes, and playTone then returns without playing that id.
	 */
	private static byte[]            loaded;
	public static boolean            suppressInput;
	/**
	 * Time of the last throttled cue (ids 21 and 22) in playOnKey. It starts at -1, so the first
	 * such cue is never held back by the 700 ms rule.
	 */
	private long                     lastKeyTime;
	/**
	 * When not -1, sizeChanged uses these instead of the reported size. The constructor sets
	 * 360x640, which matches the coordinates hard-coded throughout the painting code.
	 */
	private int                      forcedWidth;
	private int                      forcedHeight;
	public  String                   appVersion;
	/**
	 * Colour modes for buildSprite: with PAINT_ADD or PAINT_SUB the sheet's add or subtract pass
	 * runs on a palette before its cache is built.
	 */
	private static int               PAINT_NONE;
	private static int               PAINT_ADD;
	private static int               PAINT_SUB;
	/**
	 * Sprite ids for which buildSprite skips building palette caches. The array is empty, so every
	 * sheet gets cached.
	 */
	private static int[]             cachedSpriteIds;
	/**
	 * Packed two-bit fields, bits 2*i and 2*i+1 for index i, written by setFlag and saved with the
	 * stats record.
	 */
	private int                      flagsA;
	private int                      flagsB;
	/**
	 * Bit sets stored in the stats record. statsE is used by setBit, statsD by setBitD, statsF by
	 * setBitC and statsG by setBitF; the short and byte fields keep only 16 and 8 bits.
	 */
	private short                    statsD;
	public int                       statsE;
	private byte                     statsF;
	private byte                     statsG;
	private boolean                  statsK;
	public boolean                   soundEnabled;
	public boolean                   musicEnabled;
	public boolean                   statsOn;
	/**
	 * Per-level progress, ten entries per array, allocated in initGameState, zeroed by reset and
	 * written in saveStats order.
	 */
	public short[]                   levelStars;
	public short[]                   levelTimes;
	public int[]                     levelScoresA;
	public int[]                     levelScoresB;
	public int[]                     levelScoresC;
	/**
	 * Five-entry records handled like the level arrays; saveStats first raises bonusE to bonusF
	 * when bonusF is larger.
	 */
	public short[]                   bonusA;
	public short[]                   bonusB;
	public short                     lastLevel;
	public short[]                   statsH;
	public int[]                     bonusD;
	public short                     bonusE;
	public short                     bonusF;
	/**
	 * Eight single-bit flags for setFlagBit and hasFlagBit, stored as one byte in the stats
	 * record.
	 */
	private byte                     flagBits;
	// musicIndex is the next demo scene of main-menu text 195 (GameState.recordRoundStats), sfxIndex the
	// byte returnToMenu clears; neither is saved: the record's first two bytes hold soundEnabled
	// and musicEnabled, the settings of the options screen.
	public static byte               musicIndex;
	public static byte               sfxIndex;
	/**
	 * Record-store cursor: record 1 is loaded into storeBuffer, read or written at storePos, and
	 * written back by closeStore when storeDirty is set.
	 */
	private String                   storeName;
	private byte                     storeMode;
	/**
	 * setStoreName always clears this, so every value is stored low byte first.
	 */
	private boolean                  bigEndian;
	private int                      storeSize;
	private RecordStore              store;
	private byte[]                   storeBuffer;
	private int                      storePos;
	private boolean                  storeDirty;
	/**
	 * Current soft-key labels, left then right, with -1 meaning no key. paint reads them to choose
	 * icons, and setSounds keeps the previous pair in prevSound1 and prevSound2.
	 */
	static byte[]                    lastSounds;
	/**
	 * Set once initKeyMap has filled keyMap; paint draws soft-key icons only after that.
	 */
	private static boolean           tableReady;
	static SpriteSheet               fontImage;
	/**
	 * Frame numbers in softKeySprite, indexed by label value. The highlighted look of a key is the
	 * following frame.
	 */
	private static byte[]            keyMap;
	public static byte               prevSound1;
	public static byte               prevSound2;
	/**
	 * Size of the soft-key icon frame, measured again on each paint and used to place icons 4
	 * pixels above the bottom edge.
	 */
	private static int               textWidth;
	public static int                textHeight;
	public static boolean            inputEnabled;
	public static final int[]        formatBufferSizes;
	public static final int[]        formatDelays;
	/**
	 * Indexed by whole degrees 0..359 in sinDeg.
	 */
	static int[]                     sinTable;
	private static Random            random;
	public static SpriteSheet        uiSprites;
	private int                      panelWidth;
	private int                      textOffset;
	/**
	 * Popup phase shared by every popup method: 1 slides in, 2 takes input, 3 slides out, 4 is
	 * finished and paints nothing.
	 */
	private static int               phaseA;
	/**
	 * Kind of popup on show: 0 the menu list, 1 wrapped text, 2 label and value pairs.
	 */
	private static int               subState;
	/**
	 * Frame of spriteSheet2 drawn as the panel. sceneX is the panel's centre x, sceneY its top,
	 * and textOffset its height.
	 */
	private int                      sceneZ;
	private int                      sceneX;
	private int                      sceneY;
	private short                    textTimer;
	/**
	 * Per-entry x positions for marquee scrolling of long names, reallocated to the entry count
	 * whenever a list or pair popup starts.
	 */
	private short[]                  itemTimers;
	/**
	 * Scroll widget for lists of more than twelve rows and for long text. Its offset is in pixels
	 * within contentSize - viewSize.
	 */
	private Widget2                  scrollBar;
	private int                      scrollPos;
	private boolean                  flagY;
	private boolean                  hasMultiple;
	/**
	 * selected is an entry whose pointer animation plays once when the menu opens, or -1; focused
	 * is the highlighted entry moved by keys or touch.
	 */
	private LevelObject[]            menuItems;
	private int                      itemCount;
	private int                      selected;
	private int                      focused;
	/**
	 * 0 shows the list; 1 shows the focused entry's detail view.
	 */
	private int                      menuPage;
	/**
	 * When true, entries can be opened into the detail view; when false, confirm simply closes the
	 * list.
	 */
	boolean                          isScrollable;
	private Sprite                   pointerCursor;
	private String                   currentText;
	private int                      visibleLines;
	private int                      totalLines;
	private short[]                  lineWidths;
	private boolean                  showIcon;
	/**
	 * Pages loaded by startOptionList. Confirming shows pages[pageIndex + 1] until the last page,
	 * and only then closes.
	 */
	private int                      pageCount;
	private String[]                 pages;
	private int                      pageIndex;
	private String[]                 options;
	private String                   footerText;
	/**
	 * Index of the top visible row when the menu scrolls; at most twelve rows are visible at once.
	 */
	private int                      firstRow;
	private boolean                  scrolls;
	private boolean                  scrollDone;
	/**
	 * Range and position of the counter driven by updateScrollPos; scrollActive and scrollPos2 are
	 * reset by initMenuPosition and resetMenuPosition.
	 */
	public static int                scrollXPos;
	public static int                scrollMax;
	public static int                scrollPos2;
	/**
	 * Start of the 300 ms hold at the end of updateScrollPos, or -1 while not holding.
	 */
	private long                     pressTime;
	public static boolean            scrollActive;
	/**
	 * Wrap result for titleText in the button list; element 0 is the number of lines.
	 */
	private short[]                  extraWidths;
	public int[]                     defaultTone;
	private String                   titleText;
	private String[]                 listItems;
	/**
	 * Highlighted row of the button list. showNotify restores it from listIndexSaved.
	 */
	private int                      listIndex;
	private int                      listIndexSaved;
	private int                      listY;
	private int                      listX;
	/**
	 * Progress through the three key sequences; each position resets to 0 when a different key is
	 * newly pressed.
	 */
	private static int               keySeq1Pos;
	private static int               keySeq2Pos;
	private static int               keySeq3Pos;
	private static int[]             keySeq1;
	private static int[]             keySeq2;
	private static int[]             keySeq3;
	public static final byte[]       ITEM_ORDER;
	public static final byte[][]     fieldPairs;
	public static final byte[]       EXTRA_ITEMS;
	public static final byte[][]     SCENE_PAIRS;
	public static final byte[]       DISPLAY_ORDER;
	/**
	 * One slot per row of ParticleScript.timeline. A slot stays null until its start time has
	 * passed, and is then kept even after it finishes.
	 */
	private ParticleSystem[]         particles;
	private long                     startTime;
	private boolean                  particlesDone;
	public static SpriteSheet        menuFont;
	public static SpriteSheet        textFont;
	public static SpriteSheet        progressSheet;
	public static SpriteSheet        fontD;
	/**
	 * Pointer flags. The *Now fields are set on the event thread and copied to the *Frame fields
	 * at the start of paint, and pressedNow and releasedNow are then cleared, so a press or
	 * release is seen for exactly one frame.
	 */
	public boolean                   pressedFrame;
	private boolean                  pressedNow;
	public boolean                   pressing;
	public boolean                   downFrame;
	private boolean                  downNow;
	public boolean                   dragging;
	public boolean                   releasedFrame;
	private boolean                  releasedNow;
	/**
	 * Set by pointerReleased and cleared by popups once they have acted on it.
	 */
	public boolean                   released;
	public boolean                   hovered;
	/**
	 * Manhattan distance moved since the last press, added up frame by frame in paint.
	 */
	public int                       dragDistance;
	public int                       touchSlop;
	/**
	 * pendingPointer takes event coordinates. Each paint copies pointer to lastPointer and
	 * pendingPointer to pointer, so pointer stays fixed during a whole update.
	 */
	public final Point               lastPointer;
	public final Point               pointer;
	private Point                    pendingPointer;
	/**
	 * Hit area of the first row, as last passed to rectHit or set by handleListInput; later rows
	 * follow every hitHeight + hitGap pixels.
	 */
	private int                      hitX;
	private int                      hitY;
	private int                      hitWidth;
	private int                      hitHeight;
	private int                      hitGap;
	/**
	 * When set, the left or right soft-key icon uses its highlighted frame, the frame number plus
	 * one.
	 */
	public boolean                   leftKeyHighlight;
	public boolean                   rightKeyHighlight;
	public static boolean            inputLocked;
	public final Point               screenSize;
	public final Point               screenCenter;
	/**
	 * gameA is the state that runs; gameB is a newly created state that paint swaps in, releasing
	 * the old one, before the next update.
	 */
	private GameState                gameA;
	private GameState                gameB;
	/**
	 * Wrapper around the frame's Graphics. paint resets it each frame, and when it is null paint
	 * draws no state.
	 */
	private TranslatedGraphics       clipGraphics;
	private long                     lastFrameTime;
	private int                      frameDelta;
	/**
	 * Time added up by drawTextCentered; flagH flips each time it passes 500 ms, which makes the
	 * prompt blink.
	 */
	private static int               blinkTime;
	private static boolean           flagH;
	public static GameState          gameState;
	public static Sprite             hudCursor;
	/**
	 * Confirm animation. flagR is set on a choice, and while it is set animFrame counts down once
	 * per frame from frameSlot (6). Handlers act when it reaches 0, and paint clears flagR and
	 * rewinds it once it drops below 0.
	 */
	public static boolean            flagR;
	public static int                frameSlot;
	public static int                animFrame;
	public static int                pointerX;
	public static int                pointerY;
	/**
	 * Graphics of the frame being painted. drawTiles compares a target against graphicsB to decide
	 * whether it is the screen.
	 */
	public static Graphics           currentGraphics = null;
	/**
	 * The same Graphics as currentGraphics, under the name other callers use; paint sets both.
	 */
	public static Graphics           graphics = null;
	private static Graphics          graphicsB = null;
	/**
	 * Loop control: run keeps looping while this is at least 0. stopGame or any exception in paint
	 * or run sets it to -1.
	 */
	private static int               keyIndex;
	private static long              keyRepeatTime2;
	/**
	 * Right and bottom limits that drawTiles uses when drawing to the screen Graphics; startThread
	 * resets them to 360 and 640.
	 */
	private static int               fpsDelay = 360;
	private static int               fpsLimit = 640;
	static Display                   displayA;
	/**
	 * Reentry guard for paint. It starts true so paint ignores calls until run clears it, and
	 * paint sets it for the length of one frame.
	 */
	private static boolean           displayReady;
	private static MIDlet            midlet;
	/**
	 * Target milliseconds per pass of the run loop, roughly 16 frames per second.
	 */
	private static int               frameCap = 62;
	private long                     lastRunTime;
	private static int               stateRequest = -1;
	private static Image             bufferImage = null;
	private static Graphics          bufferGraphics = null;
	private static boolean           bufferEnabled = true;
	/**
	 * Milliseconds since the previous frame, clamped to 0..1000; timers such as the blink and
	 * pointer animations advance by it.
	 */
	static int                       frameTime;
	private static long              frameStamp;
	/**
	 * stepA adds up frame time and stepB counts frames since start.
	 */
	private static int               stepA;
	private static int               stepB;
	static Game                  instance;
	/**
	 * Key bit masks with one bit per internal key number. keyPressed and keyReleased update the
	 * pending masks and keysDown on the event thread. paint copies them into keysPressed (new this
	 * frame) and keysHeld (down now).
	 */
	private static int               keysPressed;
	private static int               keysHeld;
	private static int               keysDown;
	private static int               keysPressedPending;
	private static int               keysReleasedPending;
	private static int               lastKeyCode = -9999;
	/**
	 * While positive, paint clears all key state every frame and counts this down by frameTime;
	 * Integer.MAX_VALUE locks keys without counting down.
	 */
	private static int               keyLockTime;
	/**
	 * Platform key code to internal key number. keyMapTable holds digits, star, pound and the soft
	 * keys; keyMapTable2 holds the codes -1 to -5.
	 */
	private static Hashtable         keyMapTable;
	private static Hashtable         keyMapTable2;
	/**
	 * Number of key bits scanned by the find methods, bits 0..23.
	 */
	private static int               keyCount = 24;
	private static int               textureSize = 256;
	private static Random            random2;
	private static int               paletteSize = 256;
	private static int               imageCacheSize = 804;
	/**
	 * Cursor into the current resource pack. resourceStream sits resourcePos bytes into the
	 * current chunk file, and resourceIndex holds the first entry id of each chunk.
	 * resourceOffsets holds the entry offsets of chunk resourceIndexPos.
	 */
	private static String            resourcePath;
	private static InputStream       resourceStream;
	/**
	 * Where packs are read from; loadResourceFile always sets 1, which reads from the application
	 * jar.
	 */
	private static int               resourceSource;
	private static byte[]            resourceBytesB;
	private static int               resourceBytePos;
	private static int               resourcePos;
	private static short             resourceTotal;
	private static int[]             resourceOffsets;
	private static short             resourceChunkCount;
	private static short[]           resourceIndex;
	private static int               resourceIndexPos;
	/**
	 * Tag byte of the entry last located, less 127 for packed entries; resourceReady marks that
	 * the entry is packed.
	 */
	private static int               resourceTag;
	private static boolean           resourceReady;
	/**
	 * Scratch buffer that forward skips read into, allocated once at 256 bytes.
	 */
	private static byte[]            skipBuffer;
	/**
	 * Byte blocks from pack /0, read once by loadLevelImages and turned into text by
	 * getResourceString.
	 */
	private static byte[][]          rawStrings;
	/**
	 * Range-decoder state shared by decodeBit and its helpers while loadResourceBytes unpacks one
	 * entry. The probabilities use an 11-bit scale starting at 1024.
	 */
	private static byte[]            lzmaInput;
	private static int               lzmaInputLength;
	private static long              lzmaRange;
	private static long              lzmaCode;
	private static byte[]            lzmaOutput;
	private static int               lzmaInputPos;
	private static short[]           lzmaProbs;
	/**
	 * Bytes consumed by the object and table readers. getResourceObject uses it to advance
	 * resourcePos when parsing straight from the pack stream.
	 */
	private static int               streamBytesRead = 0;
	/**
	 * String table. Offsets hold stringCount + 1 entries, and string i spans offsets[i] to
	 * offsets[i+1] in stringData. finishStrings turns all entries into resourceStrings and frees
	 * the raw data.
	 */
	static int                       stringCount;
	private static String            stringEncoding = "UTF-8";
	private static byte[]            stringData;
	private static int[]             stringOffsets;
	private static String[]          resourceStrings;
	/**
	 * 4096-pixel block (64x64) filled with a single ARGB colour by setLevelColor and drawn by
	 * fillArea.
	 */
	private static int               levelColor;
	private static int[]             levelBuffer;
	private static boolean           traceEnabled = false;
	/**
	 * State for setPaintMode and applyEffect. effectFlags holds one bit per mode, and applyEffect
	 * reports the size and alpha of its result in effectWidth, effectHeight and effectAlpha.
	 */
	static final boolean             BLIT_ENABLED;
	private static boolean           effectsLocked;
	static int                       effectFlags;
	static int[][]                   effectParams;
	static boolean                   effectAlpha;
	static int                       effectWidth;
	static int                       effectHeight;
	private static Image             effectImage;
	private static Graphics          effectGraphics;
	private static int               effectMask;
	private static int               effectCount;

	static
	{
		BLIT_ENABLED = true;
		effectsLocked = false;
		effectFlags = 0;
		effectParams = new int[13][6];
		effectImage = null;
		effectGraphics = null;
		effectMask = 0;
		effectCount = 0;
		mimeTypes = new String[] {"audio/x-wav", "audio/amr", "audio/midi", "audio/mp3"};
		int[] soundFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		String[] soundNames = {"SOUND_WILDWEST", "SOUND_MINIGAME_LOOKCLOSER", "SOUND_TITLE", "SOUND_MUSKETEERS", "SOUND_DARK",
				"SOUND_SONG_DANCE", "SOUND_MOVIE", "SOUND_STAR", "SOUND_MINIGAME_SWEEPER", "SOUND_WALDO", "SOUND_LOSE",
				"SOUND_WIN", "HORSEPLAY_IN_TROY", "A_DREAM_COME_TRUE", "ROBIN_HOOD_MESSY_MESS_UP", "SOUND_SFX_BONUS",
				"SOUND_SFX_CHAR_MOVE", "SOUND_SFX_CHECKLIST", "SOUND_SFX_FIND", "SOUND_SFX_AREA_SECLECT",
				"SOUND_SFX_MENU_BACK", "SOUND_SFX_MENU_BROWSE", "SOUND_SFX_MENU_CONFIRM", "SOUND_SFX_OLDAW_CONNECT",
				"SOUND_SFX_OLDAW_SELECT", "SOUND_SFX_PAIR", "SOUND_SFX_PICKUP_ITEM", "SOUND_SFX_PICKUP_WRONG_ITEM",
				"SOUND_SFX_SLIDE", "SOUND_SFX_SWAP", "SOUND_SFX_UNLOCK", "SOUND_SFX_WALDO_CONNECT",
				"SOUND_SFX_WALDO_MARK", "SOUND_SFX_WOOF_MARK", "SOUND_SFX_WRONG_PAIR"};
		sizes = new int[]
		{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
		};
		suppressInput = false;
		PAINT_NONE = 0;
		PAINT_ADD = 1;
		PAINT_SUB = 2;
		cachedSpriteIds = new int[0];
		musicIndex = 1;
		sfxIndex = 0;
		lastSounds = new byte[] {-1, -1};
		tableReady = false;
		keyMap = new byte[8];
		prevSound1 = -1;
		prevSound2 = -1;
		inputEnabled = false;
		String[] stateNames = {"GAMESTATE_NONE", "GAMESTATE_SOUNDCONFIRM", "GAMESTATE_SPLASH", "GAMESTATE_INTRO",
				"GAMESTATE_PAUSE", "GAMESTATE_TITLE", "GAMESTATE_ACHIEVEMENTS", "GAMESTATE_SUBGAME",
				"GAMESTATE_HELP_ABOUT", "GAMESTATE_OPTION", "GAMESTATE_STATS", "GAMESTATE_LOADING", "GAMESTATE_MAP",
				"GAMESTATE_GMG", "GAMESTATE_UNLOCK"};
		formatBufferSizes = new int[] {16384, 8192, 12288, 4096};
		formatDelays = new int[] {150, 150, 150, 150};
		// Seeded from the clock, so randomBelow and randomRange give different values on each run.
		random = new Random(System.currentTimeMillis());
		keySeq1Pos = 0;
		keySeq2Pos = 0;
		keySeq3Pos = 0;
		// Internal key numbers as produced by mapKeyCode; 7 comes from Canvas.KEY_NUM1 (49), so
		// keySeq1 is three presses of that key. advanceKeySeq1 checks keySeq3, advanceKeySeq2
		// checks keySeq2 and advanceKeySeq3 checks keySeq1.
		keySeq1 = new int[] {7, 7, 7};
		keySeq2 = new int[] {16, 17};
		keySeq3 = new int[] {7, 13, 15, 9};
		ITEM_ORDER = new byte[] {5, 6, 19, 17, 14, 10, 12, 18, 2, 16, 0, 26, 3, 1, 4, 7, 11, 8};
		fieldPairs = new byte[][] {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}};
		EXTRA_ITEMS = new byte[] {20, 25, 22, 23, 24};
		SCENE_PAIRS = new byte[][] {{19, 9}, {0, 1}, {2, 3}, {14, 8}, {6, 7}, {13, 15}, {2, 4}, {3, 11}, {7, 0}};
		DISPLAY_ORDER = new byte[] {0, 1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 23, 24, 22, 25, 30, 31, 32,
				15, 9};
		flagR = false;
		frameSlot = 6;
		animFrame = 6;
	}

	/**
	 * Prepares 35 sound slots in Pointer and a matching loaded array. If initSounds throws, loaded
	 * is not assigned here and the error is only printed.
	 */
	static void flushResources()
	{
		try
		{
			Sprite.init(35);
			loaded = new byte[35];
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Registers one sound's data with Pointer under id i3, with i2 being the entry's tag. Blocks
	 * shorter than 20 bytes are marked 1 in loaded instead, so playTone skips them; load errors
	 * are printed and leave the entry at 0.
	 */
	private static void loadChunk(byte[] abyte0, int i2, int i3)
	{
		if(abyte0.length < 20)
		{
			loaded[i3] = 1;
			return;
		}
		loaded[i3] = 0;
		try
		{
			Sprite.loadSound(abyte0, i2, i3, false);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Stops channel 0 only while Pointer reports it as playing.
	 */
	private void flushSound(int i2)
	{
		if(!skip(0))
		{
			return;
		}
		Sprite.stopSound(0);
	}

	final void playTitleSound()
	{
		flushSound(0);
	}

	/**
	 * Stops channel 0; the loop runs once.
	 */
	final void stopAllLoop()
	{
		for(int i2 = 0; i2 < 1; i2++)
		{
			flushSound(0);
		}
	}

	/**
	 * Returns without playing when loaded marks the id as unusable; otherwise the sound plays on
	 * channel 0 with fixed arguments 1 and 100 and the caller's per-id value.
	 */
	private void playTone(int i2, int i3, int i4, int i5)
	{
		if(loaded[i3] == 1)
		{
			return;
		}
		if(i3 >= 35)
		{
			i3 = 9;
		}
		Sprite.playSound(0, i3, 1, 100, i5);
	}

	/**
	 * Gated by musicEnabled; the per-id value comes from sizes.
	 */
	final void playSound(int i2)
	{
		if(!musicEnabled)
		{
			return;
		}
		playTone(0, i2, 1, sizes[i2]);
	}

	/**
	 * Effects play when sfxEnabled or suppressInput is set, and never on top of a sound still
	 * playing on channel 0. Some ids share data and are remapped: 25 to 30, 17 to 20, 34 to 27 and
	 * 28 to 21, which is the same table loadImageList uses when loading.
	 */
	final void playEffect(int i2)
	{
		if(!soundEnabled && !suppressInput)
		{
			return;
		}
		if(skip(0))
		{
			return;
		}
		if(i2 == 25)
		{
			i2 = 30;
		}
		if(i2 == 17)
		{
			i2 = 20;
		}
		if(i2 == 34)
		{
			i2 = 27;
		}
		// Ids 21 and 22 are held to one every 700 ms. The check runs before 28 is remapped to 21,
		// so a cue asked for as 28 is not held back.
		if(i2 == 22 || i2 == 21)
		{
			if(System.currentTimeMillis() - lastKeyTime < 700L)
			{
				return;
			}
			lastKeyTime = System.currentTimeMillis();
		}
		if(i2 == 28)
		{
			i2 = 21;
		}
		playTone(0, i2, 1, sizes[i2]);
	}

	/**
	 * Loads all 35 sound entries of pack /3 into Pointer, after making sure the raw string blocks
	 * of pack /0 are in memory.
	 */
	final void playAllSounds()
	{
		String s1 = "/0";
		// The raw string blocks are read once from their own pack
		if(rawStrings == null)
		{
			// openResource replaces the shared resourceStream, so the stream in use is saved and
			// put back once the strings are read.
			InputStream previous = resourceStream;
			resourceStream = openResource(s1);
			int count;
			// Layout of /0: a count byte, then for each block a length byte and that many bytes,
			// so each block is at most 255 bytes long.
			rawStrings = new byte[count = readResourceByte()][];
			for(int i2 = 0; i2 < count; i2++)
			{
				int length = readResourceByte();
				rawStrings[i2] = new byte[length];
				readResourceBytes(rawStrings[i2], 0, length);
			}
			try
			{
				resourceStream.close();
			}
			catch(Exception exception)
			{
			}
			resourceStream = previous;
		}
		// Entry i of /3 is sound i. Locating an entry sets resourceTag, which loadChunk receives
		// as its second argument.
		loadResourceSet("/3");
		for(int i2 = 0; i2 < 35; i2++)
		{
			byte abyte0[];
			loadChunk(abyte0 = loadResourceBytes(i2), resourceTag, i2);
		}
		// resourcePath stays set, so a later loadResourceFile("/3") skips the header and
		// loadResourceSize reopens the stream on demand.
		releaseResources();
	}

	/**
	 * Loads only the listed sound ids, remapped the same way as playOnKey, so the id that is
	 * loaded is the one that will actually be played.
	 */
	final void setIds(int ai[])
	{
		loadResourceSet("/3");
		for(int i2 = 0; i2 < ai.length; i2++)
		{
			int i3;
			if((i3 = ai[i2]) == 25)
			{
				i3 = 30;
			}
			if(i3 == 17)
			{
				i3 = 20;
			}
			if(i3 == 34)
			{
				i3 = 27;
			}
			if(i3 == 28)
			{
				i3 = 21;
			}
			byte abyte0[];
			loadChunk(abyte0 = loadResourceBytes(i3), resourceTag, i3);
		}
		releaseResources();
	}

	/**
	 * True while Pointer reports channel i2 as playing; any exception counts as not playing.
	 */
	static boolean skip(int i2)
	{
		try
		{
			return Sprite.isPrepared(i2);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			return false;
		}
	}

	/**
	 * MIME type of a sound format as stored in the tag byte of its /3 entry: 0 wav, 1 amr, 2 midi
	 * and 3 mp3.
	 */
	static String mediaType(int i2)
	{
		return mimeTypes[i2];
	}

	/**
	 * Loads entry i2 of the current pack into a new SpriteSheet. Unless i3 is listed in
	 * cachedSpriteIds, caches are built for palettes 0..3 (mask 15), stopping at the sheet's
	 * palette count. Every bit of the mask is set, so no palette is skipped and the sheet is
	 * always marked cached.
	 */
	public static SpriteSheet loadSheet(int i2, int i3)
	{
		int mode = 0;
		int mask = 15;
		SpriteSheet sprite = new SpriteSheet();
		sprite.load(loadResourceBytes(i2), 0);
		boolean cached = false;
		for(int i4 = 0; i4 < cachedSpriteIds.length; i4++)
		{
			if(cachedSpriteIds[i4] == i3)
			{
				cached = true;
				break;
			}
		}
		if(!cached)
		{
			boolean allBuilt = true;
			for(int i5 = 0; mask >> i5 != 0; i5++)
			{
				if(sprite.paletteCount <= i5)
				{
					break;
				}
				if((mask >> i5 & 1) != 0)
				{
					if(mode != 0)
					{
						if(mode == PAINT_ADD)
						{
							sprite.applyAddMode(i5, 0);
						}
						else
						if(mode == PAINT_SUB)
						{
							sprite.applySubMode(i5);
						}
					}
					sprite.buildCache(i5, 0, -1, -1);
				}
				else
				{
					allBuilt = false;
				}
			}
			if(allBuilt)
			{
				sprite.setCached(true);
			}
		}
		return sprite;
	}

	/**
	 * Reads entry i2 of pack s1, closes the pack stream and hands the bytes to Image.createImage.
	 */
	public static Image loadImage(String s1, int i2)
	{
		loadResourceSet(s1);
		byte abyte0[] = loadResourceBytes(i2);
		releaseResources();
		return Image.createImage(abyte0, 0, abyte0.length);
	}

	/**
	 * Checks the shared GameState counters against one fixed pair of values.
	 */
	public static boolean isVersionValid()
	{
		if(GameState.startStage == 9 && GameState.reachedNode == 2)
		{
			return true;
		}
		return false;
	}

	public static boolean levelReady(int i2)
	{
		if(i2 == 9 && GameState.reachedNode > 0)
		{
			return true;
		}
		return false;
	}

	public static boolean rollChance(int i2, int i3)
	{
		if(i2 == GameState.startStage && i3 == GameState.reachedNode)
		{
			return true;
		}
		return false;
	}

	public static boolean isInitialState()
	{
		if(GameState.startStage == 0 && GameState.reachedNode == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True if any level or bonus record has a nonzero first value, or statsOn is false; these
	 * fields all hold those values right after reset.
	 */
	public final boolean hasAnyActive()
	{
		for(byte byte0 = 0; byte0 < 10; byte0++)
		{
			if(levelStars[byte0] != 0)
			{
				return true;
			}
		}

		for(byte byte1 = 0; byte1 < 5; byte1++)
		{
			if(bonusA[byte1] != 0)
			{
				return true;
			}
		}

		if(!statsOn)
		{
			return true;
		}
		return false;
	}

	/**
	 * Puts progress back to a new game. 4194303 is 22 set bits, so both flag words start with
	 * eleven two-bit fields, each holding 3.
	 */
	public final void reset()
	{
		GameState.hintsShown = false;
		statsK = true;
		statsOn = true;
		flagsA = 4194303;
		flagsB = 4194303;
		GameState.startStage = 0;
		GameState.reachedNode = 0;
		for(int i2 = 0; i2 < 10; i2++)
		{
			levelStars[i2] = 0;
			levelTimes[i2] = 0;
			levelScoresA[i2] = 0;
			levelScoresB[i2] = 0;
			levelScoresC[i2] = 0;
		}

		for(int i3 = 0; i3 < 5; i3++)
		{
			bonusA[i3] = 0;
			bonusB[i3] = 0;
			statsH[i3] = 0;
			bonusD[i3] = 0;
		}

		lastLevel = 0;
		bonusE = 0;
		bonusF = 0;
		statsE = 0;
		statsD = 0;
		statsF = 0;
		statsG = 0;
		flagBits = 0;
		GameState.inSubLevel = true;
		GameState.musicEnabled = false;
	}

	/**
	 * Starts a new run of rounds: bonusF counts again from 0, while bonusE keeps the highest count
	 * reached so far.
	 */
	public final void beginSession()
	{
		bonusF = 0;
	}

	/**
	 * Writes the whole progress record in the fixed order that initGameState reads back, so any
	 * change of order, type or count must be made in both places. The record is 243 bytes, so a
	 * new 128-byte buffer grows once to 256 and all 256 bytes are stored. Returns false if the
	 * store cannot be opened or a write throws.
	 */
	public final boolean saveStats()
	{
		try
		{
			setStoreName("stats");
			if(!openStoreForWrite())
			{
				return false;
			}
			writeBoolean(soundEnabled);
			writeBoolean(musicEnabled);
			writeInt(GameState.reachedNode);
			writeInt(GameState.startStage);
			writeBoolean(statsK);
			writeInt(flagsA);
			writeInt(flagsB);
			writeBoolean(statsOn);
			for(int i2 = 0; i2 < 10; i2++)
			{
				writeShort(levelStars[i2]);
				writeShort(levelTimes[i2]);
				writeInt(levelScoresA[i2]);
				writeInt(levelScoresB[i2]);
				writeInt(levelScoresC[i2]);
			}

			for(int i3 = 0; i3 < 5; i3++)
			{
				writeShort(bonusA[i3]);
				writeShort(bonusB[i3]);
				writeShort(statsH[i3]);
				writeInt(bonusD[i3]);
			}

			// bonusE is first raised to bonusF when that is larger, so the stored value keeps the
			// best of the two.
			bonusE = (short) max(bonusE, bonusF);
			writeShort(bonusE);
			writeInt(statsE);
			writeShort(statsD);
			writeByte(statsF);
			writeByte(statsG);
			writeByte(flagBits);
			writeShort(lastLevel);
			closeStore();
			return storeMode == STORE_CLOSED;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	// Each entry keeps two bits; the first set is mirrored into the second
	public final void writeFlag(boolean flag, byte b1, byte b2)
	{
		byte shift;
		// Index b1 selects bits 2*b1 and 2*b1+1. For example, b1 = 3 gives shift 6, clears mask
		// 0xC0 and ORs in (b2 & 3) << 6; index 0 uses shift 0 through the > 0 test.
		int masked = (flag ? flagsA : flagsB) & ~((shift = (byte) (b1 << 1)) > 0 ? 3 << shift : 3);
		int i3 = masked | (shift > 0 ? (b2 & 3) << shift : b2 & 3);
		if(flag)
		{
			flagsA = i3;
			writeFlag(false, b1, b2);
			return;
		}
		flagsB = i3;
	}

	/**
	 * Extracts bits 2*b1 and 2*b1+1 of flagsA, or of flagsB when flag is false; for example, b1 = 3
	 * with flag true returns (flagsA >> 6) & 3.
	 */
	public final byte getFlag(boolean flag, byte b1)
	{
		int bits = flag ? flagsA : flagsB;
		byte shift;
		if((shift = (byte) (b1 << 1)) > 0)
		{
			return (byte) (bits >> shift & 3);
		}
		return (byte) (bits & 3);
	}

	/**
	 * True when b1 appears in ByteConstants.emptyBytesA; setBit ignores such ids.
	 */
	public static boolean isExcluded(byte b1)
	{
		for(byte b2 = 0; b2 < ByteConstants.emptyBytesA.length; b2++)
		{
			if(b1 == ByteConstants.emptyBytesA[b2])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the entries of abyte0 that fall in b1..b2, counting duplicates, then counts the next
	 * count values after b2 recursively, so the range keeps extending while entries are found. For
	 * example, with {3,4,6} and range 1..3: 1..3 finds 1, 4..4 finds 1, 5..5 finds 0, giving 2.
	 */
	public final byte countRange(byte b1, byte b2, byte[] abyte0)
	{
		byte count = 0;
		for(byte b4 = b1; b4 <= b2; b4++)
		{
			for(byte b5 = 0; b5 < abyte0.length; b5++)
			{
				if(b4 == abyte0[b5])
				{
					count++;
				}
			}
		}
		if(count != 0)
		{
			count += countRange((byte) (b2 + 1), (byte) (b2 + count), abyte0);
		}
		return count;
	}

	/**
	 * Sets bit b1 of statsE unless the id is excluded; 0 and negative ids both map to bit 0.
	 */
	public final void markUnlocked(byte b1)
	{
		if(isExcluded(b1))
		{
			return;
		}
		statsE |= b1 > 0 ? 1 << b1 : 1;
	}

	/**
	 * Uses the same index rule as setBit.
	 */
	public final boolean isUnlocked(byte b1)
	{
		return (statsE & (b1 > 0 ? 1 << b1 : 1)) > 0;
	}

	public final void setBitD(byte b1)
	{
		statsD |= b1 > 0 ? 1 << b1 : 1;
	}

	public final boolean isCollected(byte b1)
	{
		return (statsD & (b1 > 0 ? 1 << b1 : 1)) > 0;
	}

	/**
	 * statsF is a byte, so the compound OR keeps only bits 0..7.
	 */
	public final void setBitC(byte b1)
	{
		statsF |= b1 > 0 ? 1 << b1 : 1;
	}

	public final boolean hasBitC(byte b1)
	{
		return (statsF & (b1 > 0 ? 1 << b1 : 1)) > 0;
	}

	public final void setBitF(byte b1)
	{
		statsG |= b1 > 0 ? 1 << b1 : 1;
	}

	public final boolean hasBitF(byte b1)
	{
		return (statsG & (b1 > 0 ? 1 << b1 : 1)) > 0;
	}

	/**
	 * Bit i2 of flagBits; only 0..7 survive the narrowing to byte.
	 */
	public final void markBit(int i2)
	{
		flagBits |= 1 << i2;
	}

	public final boolean isBitSet(int i2)
	{
		return (flagBits & 1 << i2) != 0;
	}

	/**
	 * Selects a store and drops any current buffer without writing it, so a pending write must be
	 * closed with closeStore first.
	 */
	private void setStoreName(String s1)
	{
		storeName = s1;
		bigEndian = false;
		store = null;
		storeDirty = false;
		storeSize = 0;
		storeBuffer = null;
		storeMode = STORE_CLOSED;
	}

	/**
	 * Loads record 1 of the named store into storeBuffer and rewinds to position 0. A missing
	 * store returns false before any open; on any exception the store is closed and the cursor
	 * reset to closed.
	 */
	private boolean openStoreForRead()
	{
		if(storeMode != STORE_CLOSED)
		{
			closeStore();
		}
		if(!storeExists(storeName))
		{
			return false;
		}
		try
		{
			if((store = RecordStore.openRecordStore(storeName, false)) != null)
			{
				storeBuffer = store.getRecord(1);
				storeSize = store.getRecordSize(1);
				storeMode = STORE_READ;
				storeDirty = false;
				storePos = 0;
				return true;
			}
		}
		catch(Exception exception)
		{
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception exception1)
			{
			}
		}
		store = null;
		storeSize = 0;
		storeBuffer = null;
		storeDirty = false;
		storeMode = STORE_CLOSED;
		return false;
	}

	/**
	 * Opens or creates the store. An existing record 1 is loaded, so bytes past the last write
	 * keep their old values; otherwise a zeroed 128-byte buffer is used and grows as needed.
	 */
	private boolean openStoreForWrite()
	{
		if(storeMode != STORE_CLOSED)
		{
			closeStore();
		}
		try
		{
			if((store = RecordStore.openRecordStore(storeName, true)) != null)
			{
				if(store.getNumRecords() > 0)
				{
					storeBuffer = store.getRecord(1);
					storeSize = store.getRecordSize(1);
				}
				else
				{
					storeSize = 128;
					storeBuffer = new byte[storeSize];
				}
				storeMode = STORE_WRITE;
				storeDirty = false;
				storePos = 0;
			}
			else
			{
				storeSize = 128;
				storeBuffer = new byte[storeSize];
				storeMode = STORE_WRITE;
				storeDirty = false;
				storePos = 0;
			}
			return true;
		}
		catch(Exception exception)
		{
			try
			{
				if(store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception exception1)
			{
			}
		}
		store = null;
		storeSize = 0;
		storeBuffer = null;
		storeDirty = false;
		storeMode = STORE_CLOSED;
		return false;
	}

	/**
	 * Writes storeSize bytes only in write mode with changes: they replace record 1, or are added
	 * as the first record of an empty store. With no store object held it reopens by name and adds
	 * the record. Exceptions are swallowed, so a failed save shows only as storeMode left at write.
	 */
	private void closeStore()
	{
		try
		{
			if(store != null)
			{
				if(storeMode == STORE_WRITE && storeDirty)
				{
					if(storePos > storeSize)
					{
						storeSize = storePos;
					}
					if(store.getNumRecords() > 0)
					{
						store.setRecord(1, storeBuffer, 0, storeSize);
					}
					else
					{
						store.addRecord(storeBuffer, 0, storeSize);
					}
				}
				store.closeRecordStore();
				store = null;
			}
			else
			if(storeMode == STORE_WRITE && storeDirty)
			{
				if(storePos > storeSize)
				{
					storeSize = storePos;
				}
				store = RecordStore.openRecordStore(storeName, true);
				store.addRecord(storeBuffer, 0, storeSize);
				store.closeRecordStore();
				store = null;
			}
			storeMode = STORE_CLOSED;
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Readers do not check length, so a record shorter than the layout throws
	 * ArrayIndexOutOfBoundsException; initGameState's catch then ends loading at that field.
	 */
	private boolean readBoolean()
	{
		boolean flag = storeBuffer[storePos] != 0;
		storePos++;
		return flag;
	}

	private int readByte()
	{
		int i2 = storeBuffer[storePos] & 0xff;
		storePos++;
		return i2;
	}

	/**
	 * Returns 0..65535, and callers cast to short to get the sign back. Low byte first: the bytes
	 * {0x34, 0x12} give 0x1234.
	 */
	private int readShort()
	{
		int i2;
		if(bigEndian)
		{
			i2 = (storeBuffer[storePos] & 0xff) << 8 | storeBuffer[storePos + 1] & 0xff;
		}
		else
		{
			i2 = (storeBuffer[storePos + 1] & 0xff) << 8 | storeBuffer[storePos] & 0xff;
		}
		storePos += 2;
		return i2;
	}

	private int readInt()
	{
		int i2;
		if(bigEndian)
		{
			i2 = (storeBuffer[storePos] & 0xff) << 24 | (storeBuffer[storePos + 1] & 0xff) << 16 | (storeBuffer[storePos + 2] & 0xff) << 8 | storeBuffer[storePos + 3] & 0xff;
		}
		else
		{
			i2 = (storeBuffer[storePos + 3] & 0xff) << 24 | (storeBuffer[storePos + 2] & 0xff) << 16 | (storeBuffer[storePos + 1] & 0xff) << 8 | storeBuffer[storePos] & 0xff;
		}
		storePos += 4;
		return i2;
	}

	/**
	 * When the buffer is full it doubles before the byte is stored; every write marks the buffer
	 * dirty.
	 */
	private void writeBoolean(boolean flag)
	{
		if(storePos == storeSize)
		{
			growStoreBuffer();
		}
		storeBuffer[storePos] = (byte) (flag ? 1 : 0);
		storePos++;
		storeDirty = true;
	}

	private void writeByte(int i2)
	{
		if(storePos == storeSize)
		{
			growStoreBuffer();
		}
		storeBuffer[storePos] = (byte) i2;
		storePos++;
		storeDirty = true;
	}

	/**
	 * Needs two free bytes, so the buffer grows when storePos >= storeSize - 1; at size 128 and
	 * position 127 it doubles to 256.
	 */
	private void writeShort(int i2)
	{
		if(storePos >= storeSize - 1)
		{
			growStoreBuffer();
		}
		if(bigEndian)
		{
			storeBuffer[storePos] = (byte) (i2 >>> 8);
			storeBuffer[storePos + 1] = (byte) i2;
		}
		else
		{
			storeBuffer[storePos + 1] = (byte) (i2 >>> 8);
			storeBuffer[storePos] = (byte) i2;
		}
		storePos += 2;
		storeDirty = true;
	}

	/**
	 * Needs four free bytes. An exception skips the value without moving storePos.
	 */
	private void writeInt(int i2)
	{
		try
		{
			if(storePos >= storeSize - 3)
			{
				growStoreBuffer();
			}
			if(bigEndian)
			{
				storeBuffer[storePos] = (byte) (i2 >>> 24);
				storeBuffer[storePos + 1] = (byte) (i2 >>> 16);
				storeBuffer[storePos + 2] = (byte) (i2 >>> 8);
				storeBuffer[storePos + 3] = (byte) i2;
			}
			else
			{
				storeBuffer[storePos + 3] = (byte) (i2 >>> 24);
				storeBuffer[storePos + 2] = (byte) (i2 >>> 16);
				storeBuffer[storePos + 1] = (byte) (i2 >>> 8);
				storeBuffer[storePos] = (byte) i2;
			}
			storePos += 4;
			storeDirty = true;
		}
		catch(Exception exception)
		{
		}
	}

	/**
	 * Opening with create set to false fails for a missing store, and that failure is reported as
	 * false.
	 */
	private static boolean storeExists(String s1)
	{
		try
		{
			RecordStore store;
			if((store = RecordStore.openRecordStore(s1, false)) == null)
			{
				return false;
			}
			store.closeRecordStore();
		}
		catch(Exception exception)
		{
			return false;
		}
		return true;
	}

	/**
	 * Doubles capacity and copies the first storeSize bytes; 128 becomes 256.
	 */
	private void growStoreBuffer()
	{
		byte abyte0[] = new byte[storeSize << 1];
		System.arraycopy(storeBuffer, 0, abyte0, 0, storeSize);
		storeSize <<= 1;
		storeBuffer = abyte0;
	}

	/**
	 * Sets the left and right soft-key labels. Unless soundFlag is set, the previous pair is first
	 * copied to prevSound1 and prevSound2.
	 */
	public static void setFlagBytes(byte b1, byte b2)
	{
		if(!inputEnabled)
		{
			prevSound1 = lastSounds[0];
			prevSound2 = lastSounds[1];
		}
		lastSounds[0] = b1;
		lastSounds[1] = b2;
	}

	/**
	 * Fills the label-to-frame table once; calls after the first return at once.
	 */
	public static void initAlphaTable()
	{
		if(tableReady)
		{
			return;
		}
		keyMap[2] = 0;
		keyMap[0] = 2;
		keyMap[1] = 6;
		keyMap[3] = 4;
		keyMap[4] = 8;
		keyMap[7] = 10;
		tableReady = true;
	}

	/**
	 * Builds a pack path counted on from /5; for example, formatPage(3) returns "/8".
	 */
	public static String formatPage(int i2)
	{
		String s1;
		int j2 = Integer.parseInt(s1 = "/5".substring(1)) + i2;
		return (new StringBuffer()).append("/").append(j2).toString();
	}

	/**
	 * updateStringSize leaves its result in the static SpriteSheet.stringWidth, which is read
	 * right after.
	 */
	public static int measureText(SpriteSheet spritesheet, String s1)
	{
		spritesheet.addLine(s1, null);
		return SpriteSheet.stringWidth;
	}

	/**
	 * Maps a label value to a code from a fixed table; any value not listed gives 0.
	 */
	public static int anchor(byte b1)
	{
		if(b1 == 1)
		{
			return 1;
		}
		if(b1 == 2)
		{
			return 8;
		}
		if(b1 == 4)
		{
			return 32;
		}
		if(b1 == 8)
		{
			return 4;
		}
		if(b1 == 9)
		{
			return 20;
		}
		if(b1 == 3)
		{
			return 24;
		}
		if(b1 == 6)
		{
			return 40;
		}
		if(b1 == 12)
		{
			return 36;
		}
		if(b1 == 16)
		{
			return 3;
		}
		return 0;
	}

	/**
	 * Scanning resumes after each match, so inserted text is never searched again;
	 * replaceAll("aaa", "aa", "b") gives "ba".
	 */
	public static String loadLabelText(String s1, String s2, String s3)
	{
		int i2 = 0;
		int j2 = 0;
		int k2 = s2.length();
		StringBuffer stringbuffer = new StringBuffer(s1.length());
		while((j2 = s1.indexOf(s2, i2)) >= 0)
		{
			stringbuffer.append(s1.substring(i2, j2));
			stringbuffer.append(s3);
			i2 = j2 + k2;
		}
		stringbuffer.append(s1.substring(i2));
		return stringbuffer.toString();
	}

	/**
	 * Seconds to mm:ss with zero padding: 125 gives "02:05", and minutes above 99 print all their
	 * digits.
	 */
	public static String formatTime(int i2)
	{
		int j2 = i2 / 60;
		int k2 = i2 % 60;
		return (new StringBuffer()).append(j2 >= 10 ? String.valueOf(j2) : (new StringBuffer()).append("0").append(String.valueOf(j2)).toString()).append(":").append(k2 >= 10 ? String.valueOf(k2) : (new StringBuffer()).append("0").append(String.valueOf(k2)).toString()).toString();
	}

	/**
	 * Negative angles use sin(-x) = -sin(x); any multiple of 360 wraps to the start of the table.
	 */
	public static int sinDeg(int i2)
	{
		if(i2 >= 0)
		{
			return sinTable[i2 % 360];
		}
		else
		{
			return -sinTable[-i2 % 360];
		}
	}

	public static int absInt(int i2)
	{
		if(i2 >= 0)
		{
			return i2;
		}
		else
		{
			return -i2;
		}
	}

	public static int max(int i2, int j2)
	{
		if(i2 > j2)
		{
			return i2;
		}
		else
		{
			return j2;
		}
	}

	public static int min(int i2, int j2)
	{
		if(i2 < j2)
		{
			return i2;
		}
		else
		{
			return j2;
		}
	}

	/**
	 * Returns j2 for values below j2 and k2 for values above k2.
	 */
	public static int clamp(int i2, int j2, int k2)
	{
		if(i2 < j2)
		{
			return j2;
		}
		if(i2 > k2)
		{
			return k2;
		}
		else
		{
			return i2;
		}
	}

	public static int squareInt(int i2)
	{
		return i2 * i2;
	}

	// Integer square root
	public static int log2Int(int i2)
	{
		if(i2 < 0)
		{
			return -1;
		}
		// j2 holds twice the root found so far. For each bit k it tries adding 2^k and subtracts
		// (2*root + 2^k) * 2^k when that fits. For example, 10 leaves remainder 6 and j2 = 4 after
		// k = 1; the final check adds one more unit, so the result is 3.
		int j2 = 0;
		for(int k2 = 15; k2 > 0; k2--)
		{
			int l2 = j2 + (1 << k2);
			if(i2 >= l2 << k2)
			{
				i2 -= l2 << k2;
				j2 |= 2 << k2;
			}
		}

		if(i2 >= j2 + 1)
		{
			j2 |= 2;
		}
		return j2 >> 1;
	}

	/**
	 * Math.abs of the remainder keeps the result in 0..i2-1.
	 */
	public static int rand(int i2)
	{
		return Math.abs(random.nextInt() % i2);
	}

	/**
	 * Result in i2..j2-1.
	 */
	public static int nextRange(int i2, int j2)
	{
		return i2 + Math.abs(random.nextInt() % (j2 - i2));
	}

	public static int lerpInt(int i2, int j2, int k2)
	{
		return lerpEase(i2, j2, k2, 0);
	}

	/**
	 * k2 is an 8-bit fraction where 256 means the end value. A negative l2 eases in toward
	 * k2*k2/256, and a positive one eases out toward 256 - (256-k2)^2/256, scaled by |l2|/256. For
	 * example, lerpEase(0, 100, 128, 0) is 50; with l2 = 256, k2 becomes 192 and the result is 75.
	 */
	public static int lerpEase(int i2, int j2, int k2, int l2)
	{
		if(l2 < 0)
		{
			k2 -= ((k2 * k2 >> 8) - k2) * l2 >> 8;
		}
		else
		if(l2 > 0)
		{
			int i3 = 256 - k2;
			k2 += ((256 - (i3 * i3 >> 8)) - k2) * l2 >> 8;
		}
		return i2 + ((j2 - i2) * k2 >> 8);
	}

	/**
	 * Same curve as lerpEase in 16.16 fixed point, with longs to avoid overflow; the result is
	 * written into li and returned.
	 */
	public static Point lerpPoint(Point li, Point li1, Point li2, int i2, int j2)
	{
		long l2 = li1.x;
		long l3 = li1.y;
		long l4 = li2.x;
		long l5 = li2.y;
		long l6 = i2;
		long l7 = j2;
		if(l7 < 0L)
		{
			l6 -= ((l6 * l6 >> 16) - l6) * l7 >> 16;
		}
		else
		if(l7 > 0L)
		{
			long l8 = 0x10000L - l6;
			l6 += ((0x10000L - (l8 * l8 >> 16)) - l6) * l7 >> 16;
		}
		li.x = (int) (l2 + ((l4 - l2) * l6 >> 16));
		li.y = (int) (l3 + ((l5 - l3) * l6 >> 16));
		return li;
	}

	/**
	 * Boxes are given as corner pairs, i2, j2 to k2, l2 against i3, j3 to k3, l3. Edges that only
	 * touch do not count as overlap.
	 */
	public static boolean rectsOverlapInt(int i2,
	                                      int j2,
	                                      int k2,
	                                      int l2,
	                                      int i3,
	                                      int j3,
	                                      int k3,
	                                      int l3)
	{
		if(k2 <= i3 || i2 >= k3 || l2 <= j3 || j2 >= l3)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * li and li1 are the top-left and bottom-right corners of the first box, li2 and li3 those of
	 * the second.
	 */
	public static boolean overlapsPoints(Point li, Point li1, Point li2, Point li3)
	{
		if(li1.x <= li2.x || li.x >= li3.x || li1.y <= li2.y || li.y >= li3.y)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Both arrays hold x1, y1, x2, y2; touching edges do not overlap.
	 */
	public static boolean overlapsArrays(int ai[], int ai1[])
	{
		if(ai[2] <= ai1[0] || ai[0] >= ai1[2] || ai[3] <= ai1[1] || ai[1] >= ai1[3])
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Common start of every popup. It clears pointer state and parks the panel centre at
	 * -panelWidth/2, half off the left edge, so that isSceneDone can slide it in. It also records
	 * the top y and height.
	 */
	private void initScene(int i2, boolean flag, int j2)
	{
		resume();
		panelWidth = uiSprites.frameWidth(4);
		textOffset = j2;
		hasMultiple = true;
		sceneX = -panelWidth / 2;
		sceneY = i2;
		flagY = flag;
		sceneZ = 5;
		phaseA = 1;
	}

	public final void startSelect(LevelObject items[], int i2, int j2, boolean selectable)
	{
		firstRow = 0;
		scrolls = false;
		subState = 0;
		menuItems = items;
		selected = j2;
		itemCount = i2;
		isScrollable = selectable;
		menuPage = 0;
		if(selected == -1)
		{
			focused = 0;
		}
		else
		{
			focused = selected;
		}
		// Panel height is 25 for the header, 30 per visible row (at most 12) and 20 below. Five
		// items give 195; twenty give 405.
		int i3 = 25 + min(itemCount, 12) * 30 + 20;
		initScene(200, true, i3);
		// More than twelve entries need a scroll bar
		if(12 < itemCount)
		{
			scrolls = true;
			scrollBar = new Widget2(2, false, (byte) 0, (byte) 3);
			scrollBar.position.y = sceneY;
			scrollBar.style = 5;
			((Widget) scrollBar).height = i3;
			scrollBar.contentSize = itemCount * lineHeight(menuFont);
			scrollBar.viewSize = 12 * lineHeight(menuFont);
			scrollBar.visible = scrollBar.viewSize < scrollBar.contentSize;
			// When the preselected entry lies beyond row 12, the list opens scrolled so that entry
			// is the last visible row. j2 = 15 gives firstRow 4, and the bar offset is four equal
			// steps, capped at its maximum.
			if(j2 != -1 && j2 >= 12)
			{
				firstRow = j2 - 12 + 1;
				scrollBar.pos = min((scrollBar.contentSize - scrollBar.viewSize) / (itemCount - 12) * firstRow, scrollBar.contentSize - scrollBar.viewSize);
				scrollPos = scrollBar.pos;
			}
			scrollBar.update();
		}

		itemTimers = new short[i2];
	}

	/**
	 * Loads string ids i2..j2 inclusive as pages and shows the first; 100..102 gives three pages.
	 */
	public final void startOptionList(int i2, int j2, boolean flag, int k2)
	{
		int i3 = j2 - i2 + 1;
		String as[] = new String[i3];
		for(int j3 = 0; j3 < i3; j3++)
		{
			as[j3] = getText(i2 + j3);
		}

		setText(as[0], true, 10, false);
		pageCount = i3;
		pages = as;
		pageIndex = 0;
	}

	public final void showDialog(String s1, boolean flag, int i2)
	{
		setText(s1, flag, 10, false);
		pageCount = 1;
	}

	/**
	 * Wraps the text to the panel width less 48; wrapText returns the line count in element 0. At
	 * most i2 lines are visible, and the scroll bar covers the whole text. The panel is 30 pixels
	 * taller than the visible lines.
	 */
	private void setText(String s1, boolean flag, int i2, boolean flag1)
	{
		panelWidth = uiSprites.frameWidth(4);
		currentText = s1;
		showIcon = false;
		lineWidths = menuFont.wrapText(currentText, panelWidth - 48, false);
		if(lineWidths[0] > i2)
		{
			visibleLines = i2;
		}
		else
		{
			visibleLines = lineWidths[0];
		}
		totalLines = lineWidths[0];
		int j2 = visibleLines * lineHeight(menuFont) + 30;
		if(GameState.currentState == 11)
		{
		}
		initScene(230, flag, j2);
		scrollBar = new Widget2(2, false, (byte) 0, (byte) 3);
		scrollBar.position.y = sceneY;
		scrollBar.style = 5;
		((Widget) scrollBar).height = j2;
		scrollBar.contentSize = totalLines * lineHeight(menuFont);
		scrollBar.viewSize = visibleLines * lineHeight(menuFont);
		scrollBar.visible = scrollBar.viewSize < scrollBar.contentSize;
		scrollBar.update();
		subState = 1;
	}

	/**
	 * Lays currentText out again while keeping the phase, x position and page count, so moving to
	 * the next page does not replay the slide-in.
	 */
	public final void restartText()
	{
		if(subState != 1)
		{
			return;
		}
		int i2 = phaseA;
		int j2 = sceneX;
		int k2 = pageCount;
		showDialog(currentText, flagY, 10);
		phaseA = i2;
		sceneX = j2;
		pageCount = k2;
	}

	/**
	 * items holds labels and values alternately, so there is one row per pair; the height is 40
	 * plus 30 per pair.
	 */
	public final void showDialog(String items[], String s1)
	{
		int i2 = 40 + items.length / 2 * 30;
		footerText = s1;
		if(footerText != null)
		{
			footerText = (new StringBuffer()).append("\\1").append(getText(174)).append("\\0").append(s1).toString();
			lineWidths = menuFont.wrapText(footerText, panelWidth - 48, false);
			short k2 = lineWidths[0];
			i2 += k2 * menuFont.getHeight() + (k2 - 1) * menuFont.getSpacing();
		}
		initScene(230, false, i2);
		this.options = items;
		subState = 2;
		itemTimers = new short[this.options.length];
	}

	/**
	 * Draws the popup that subState selects at the current slide position. The black body and
	 * frame sceneZ come first, except on the menu's detail view, which draws its own frame.
	 */
	public final void paintOverlay(TranslatedGraphics lr)
	{
		if(phaseA == 4)
		{
			return;
		}
		if(subState != 0 || subState == 0 && menuPage == 0)
		{
			lr.setColor(0);
			lr.fillRect(sceneX + uiSprites.frameOffsetX(4), sceneY, panelWidth, textOffset);
			uiSprites.drawFrame(currentGraphics, sceneZ, sceneX, sceneY, 0, 0, 0);
		}

		switch(subState)
		{
		case 0:
			switch(menuPage)
			{
			case 0:
			{
				textFont.drawText(currentGraphics, getText(192), sceneX, sceneY + 10, 17);
				if(scrollBar != null && scrollBar.visible)
				{
					scrollBar.position.x = sceneX + (panelWidth >> 1);
					scrollBar.paint(lr);
				}
				int i2 = sceneX - (panelWidth >> 1) + 50;
				// When scrolling, only rows firstRow to firstRow+11 are drawn. Row y is the top
				// plus 42 plus 30 per visible row.
				for(int j2 = firstRow; j2 < (scrolls ? 12 + firstRow : itemCount); j2++)
				{
					int k2 = sceneY + 10 + 25 + (j2 - firstRow) * 30 + 7;
					// The preselected entry shows the pointer animation; other rows show frame 7
					// when checked and frame 8 otherwise.
					if(j2 == selected)
					{
						if(pointerCursor == null)
						{
							pointerCursor = new Sprite(uiSprites, 0, 0);
							pointerCursor.setFrame(0, 1);
							pointerCursor.setMode(0);
						}
						pointerCursor.x = i2;
						pointerCursor.y = k2;
						pointerCursor.advance();
					}
					else
					if(menuItems[j2].hidden)
					{
						uiSprites.drawFrame(currentGraphics, 7, i2, k2, 0, 0, 0);
					}
					else
					{
						uiSprites.drawFrame(currentGraphics, 8, i2, k2, 0, 0, 0);
					}
					short s1 = (short) measureText(menuFont, menuItems[j2].name);
					textTimer = (short) ((textTimer + 1) / 150);
					if(textTimer % 20 == 0)
					{
						updateTextScroll(j2, i2, s1);
					}
					if(menuItems[j2].dirty)
					{
						menuFont.setCapacity(1);
					}
					// 168x30 focus box around the row. While the confirm animation runs it flashes
					// white on odd frames.
					if(j2 == focused && isScrollable)
					{
						lr.pushClip(i2 - 4, k2 - 7, 168, 30);
						if(flagR && animFrame % 2 != 0)
						{
							lr.setColor(16777215);
						}
						else
						{
							lr.setColor(2858751);
						}
						lr.fillRect(i2 - 4, k2 - 7, 168, 30);
						lr.setColor(16777215);
						lr.drawRect(i2 - 4, k2 - 7, 168, 30);
						lr.popClip();
					}
					// Names are clipped to a 160-pixel column and drawn at their marquee x from
					// itemTimers.
					lr.pushClip(i2, 0, 160, 640);
					menuFont.drawText(currentGraphics, menuItems[j2].name, itemTimers[j2], k2 - 1, 0);
					menuFont.setCapacity(0);
					lr.popClip();
				}

				if(!isScrollable)
				{
					drawMessage(currentGraphics, getText(209), 180, 570, 3);
				}
				break;
			}

			case 1:
			{
				// Detail view: the icon and the wrapped name are centred in frame 12. The spare
				// height l4 is split, half above the icon and half between the icon and the text.
				gameState.sheet.drawFrame(currentGraphics, 12, 180, 190, 0, 0, 0);
				byte byte0 = menuItems[focused].frame;
				int j3 = GameState.titleSheet.frameHeight(byte0);
				int l3 = GameState.titleSheet.frameWidth(byte0);
				int i4 = gameState.sheet.frameHeight(12) - 30;
				int j4 = gameState.sheet.frameWidth(12) - 30 - 10;
				short[] wrapped = textFont.wrapText(menuItems[focused].name, j4, false);
				short s3 = wrapped[0];
				int l4 = i4 - j3 + 5 - (s3 * textFont.getHeight() + (s3 - 1) * textFont.getSpacing());
				int k2 = 190 + (15 + (l4 >> 1));
				// Shift binds looser than minus, so this is (360 - l3) / 2, which centres the icon
				// on the 360-pixel screen.
				GameState.titleSheet.drawFrame(currentGraphics, byte0, 360 - l3 >> 1, k2, 0, 0, 0);
				int i5 = k2 + (j3 + (l4 >> 1));
				textFont.drawText(currentGraphics, menuItems[focused].name, wrapped, 180, i5, 0, -1, 17, -1);
				drawMessage(currentGraphics, getText(209), 180, 570, 3);
				return;
			}

			default:
				break;
			}
			break;

		case 1:
		{
			int n1 = visibleLines * lineHeight(menuFont);
			int j2 = 0;
			int k2 = 0;
			if(scrollBar != null && scrollBar.visible)
			{
				j2 = -(scrollBar.pos % lineHeight(menuFont));
				k2 = scrollBar.pos / lineHeight(menuFont);
			}
			if(scrollBar != null && scrollBar.visible)
			{
				scrollBar.position.x = sceneX + (panelWidth >> 1);
				scrollBar.paint(lr);
			}
			lr.pushClip(sceneX - panelWidth / 2, sceneY + 15, panelWidth, n1);
			lineWidths = menuFont.wrapText(currentText, panelWidth - 48, false);
			menuFont.drawText(currentGraphics, currentText, lineWidths, sceneX, sceneY + 15 + j2, k2, visibleLines + 1, 17, -1);
			lr.popClip();
			if(showIcon)
			{
				int k3 = sceneX + 20;
				int l5 = sceneY + textOffset - 52;
				uiSprites.drawFrame(currentGraphics, 6, k3, l5, 0, 0, 0);
			}
			break;
		}

		case 2:
		{
			int k2 = sceneY + 10;
			// Labels sit at the left. Values are right-aligned in a clipped 110-pixel column that
			// marquees when a value is wider.
			menuFont.drawText(currentGraphics, getText(59), sceneX, k2, 17);
			int j2 = sceneY + 40;
			for(int l3 = 0; l3 < options.length >> 1; l3++)
			{
				menuFont.drawText(currentGraphics, options[l3 << 1], sceneX - (panelWidth >> 1) + 10, j2, 0);
				menuFont.setCapacity(1);
				short s5 = (short) measureText(menuFont, options[(l3 << 1) + 1]);
				textTimer = (short) ((textTimer + 1) / 150);
				if(textTimer % 20 == 0)
				{
					updateTextScroll((l3 << 1) + 1, sceneX + (panelWidth >> 1) - 10, s5);
				}
				lr.pushClip(sceneX + (panelWidth >> 1) - 10 - 110, 0, 110, 640);
				menuFont.drawText(currentGraphics, options[(l3 << 1) + 1], itemTimers[(l3 << 1) + 1], j2, 24);
				lr.popClip();
				menuFont.setCapacity(0);
				j2 += 30;
			}

			if(footerText != null)
			{
				menuFont.drawText(currentGraphics, footerText, lineWidths, sceneX, j2, 0, -1, 17, -1);
			}
			break;
		}

		default:
			break;
		}
		// Text and pair popups get prompt 209 once they have settled; the menu list draws its own
		// prompts in the cases above.
		if(phaseA == 2 && (subState == 2 || subState == 1 || subState == 0 && !isScrollable) && (subState != 0 || subState == 0 && menuPage != 0))
		{
			drawMessage(currentGraphics, getText(209), 180, 570, 3);
		}
	}

	// Marquee-scrolls entries wider than their column
	private void updateTextScroll(int i2, int j2, int k2)
	{
		// Menu rows: names up to 160 pixels stay at column x. Wider names move left one pixel per
		// call and jump back to x + 20 once shifted past the overflow plus 20; width 200 at x 50
		// jumps after more than 60 pixels.
		switch(subState)
		{
		case 0:
			if(k2 > 160)
			{
				itemTimers[i2]--;
				if(j2 - itemTimers[i2] > k2 - 160 + 20)
				{
					itemTimers[i2] = (short) (j2 + 20);
					return;
				}
			}
			else
			{
				itemTimers[i2] = (short) j2;
				return;
			}
			break;

		// Pair values work the same way with a 110-pixel column and restart at x + 40.
		case 2:
			if(k2 > 110)
			{
				itemTimers[i2]--;
				if(j2 - itemTimers[i2] > k2 - 110)
				{
					itemTimers[i2] = (short) (j2 + 40);
					return;
				}
			}
			else
			{
				itemTimers[i2] = (short) j2;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Per-frame update of the popup; it returns true only on the frame the panel finishes, after
	 * clearing its references. Phase 1 moves the panel 100 pixels right per frame until its centre
	 * reaches 180.
	 */
	public final boolean isReady()
	{
		switch(phaseA)
		{
		case 1:
			sceneX += 100;
			if(sceneX >= 180)
			{
				sceneX = 180;
				phaseA = 2;
			}
			break;

		case 2:
			if(!isScrollable && subState == 0)
			{
				setFlagBytes((byte) 2, (byte) -1);
			}
			if(menuPage == 0 && subState != 1 && subState != 2)
			{
				// Records the first row's hit box (168x30, 42 below the top), so a touch on a row
				// moves focus.
				rectHit(sceneX - (panelWidth >> 1) + 50 - 4, sceneY + 10 + 25 + 7 - 7, 168, 30, 0);
			}
			// A preselected entry holds all input until its pointer animation ends.
			if(subState == 0 && selected != -1)
			{
				pointerCursor.advance(frameTime);
				if(!pointerCursor.isFinished())
				{
					return false;
				}
				selected = -1;
			}
			// && binds tighter than ||, so key 19 triggers this branch only on the menu, while
			// keys 11 and 5, a release or a running confirm animation trigger it on every popup.
			// mapKeyCode gives 19 for code -7 and 5 for codes 53 and -5.
			if(subState == 0 && isKeyPressed(19) || isKeyPressed(11) || isKeyPressed(5) || released || flagR)
			{
				if(subState == 0)
				{
					if(menuPage == 0)
					{
						// On the list, key 19 without a hit only plays cue 17 and then reaches the
						// close test below. Keys 11 or 5, or a hit, on a selectable list start the
						// confirm animation and open the detail page when animFrame reaches 0.
						if(!isKeyPressed(11) && !isKeyPressed(5) && !rectHit(hitX, hitY, hitWidth, hitHeight, hitGap))
						{
							if(isKeyPressed(19))
							{
								playEffect(17);
							}
						}
						else
						if(isScrollable)
						{
							if(released || isKeyPressed(11) || isKeyPressed(5))
							{
								flagR = true;
							}
							if(animFrame == 0)
							{
								setFlagBytes((byte) 2, (byte) -1);
								menuPage = 1;
								released = false;
							}
							return false;
						}
					}
					else
					if(menuPage == 1)
					{
						// In the detail view, key 19 or a release goes back to the list and sets
						// the soft keys by whether a game is running.
						if(isKeyPressed(19) || released)
						{
							resume();
							if(gameState.gameRunning)
							{
								setFlagBytes((byte) 2, (byte) 3);
							}
							else
							{
								setFlagBytes((byte) 2, (byte) 1);
							}
							menuPage = 0;
						}
						return false;
					}
				}
				// Closing needs a release on anything but a selectable list, or key 19 on a
				// selectable list. A paged text moves to its next page instead until it reaches
				// the last one.
				if(released && (!isScrollable || subState != 0) || isScrollable && isKeyPressed(19))
				{
					if(hasMultiple)
					{
						if(subState == 1 && pageCount > 1 && pageIndex < pageCount - 1)
						{
							currentText = pages[++pageIndex];
							restartText();
						}
						else
						{
							phaseA = 3;
						}
					}
					else
					{
						phaseA = 4;
					}
					released = false;
				}
			}
			else
			if(!isKeyPressed(2) && !isKeyPressed(14))
			{
				// Keys 2 and 14 move focus down and keys 1 and 8 up, both wrapping. When the list
				// scrolls, firstRow moves one row too, kept within 0..itemCount-12.
				if(isKeyPressed(1) || isKeyPressed(8))
				{
					if(menuPage == 0)
					{
						focused--;
						if(focused < 0)
						{
							focused = itemCount - 1;
						}
					}
					if(scrolls && firstRow > 0)
					{
						firstRow--;
					}
				}
			}
			else
			{
				if(menuPage == 0)
				{
					focused++;
					if(focused >= itemCount)
					{
						focused = 0;
					}
				}
				if(scrolls && firstRow < itemCount - 12)
				{
					firstRow++;
				}
			}
			// isKeyPressed reads held keys, so a key kept down scrolls the bar 5 pixels every
			// frame.
			if((isKeyHeld(1) || isKeyHeld(8)) && scrollBar != null && scrollBar.visible)
			{
				moveScroll(-5);
			}
			if((isKeyHeld(2) || isKeyHeld(14)) && scrollBar != null && scrollBar.visible)
			{
				moveScroll(5);
			}
			break;

		// Phase 3 slides the panel out to the right until its left edge passes 360.
		case 3:
			sceneX += 100;
			if(sceneX - (panelWidth >> 1) > 360)
			{
				phaseA = 4;
			}
			break;

		case 4:
			clearScreenState();
			return true;

		default:
			break;
		}
		return false;
	}

	public static boolean isLowMemory()
	{
		if(phaseA == 4)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static int lineHeight(SpriteSheet lm)
	{
		return lm.getHeight() + lm.getSpacing();
	}

	public final void clearScreenState()
	{
		lineWidths = null;
		menuItems = null;
		pointerCursor = null;
		scrollBar = null;
		scrollPos = 0;
	}

	/**
	 * Clamps the offset to 0..contentSize-viewSize. With content 300 and view 200, 98 plus 5 gives
	 * 100 rather than 103.
	 */
	private void moveScroll(int step)
	{
		scrollPos += step;
		if(scrollPos + scrollBar.viewSize > scrollBar.contentSize)
		{
			scrollPos = scrollBar.contentSize - scrollBar.viewSize;
		}
		if(scrollPos < 0)
		{
			scrollPos = 0;
		}
		scrollBar.pos = scrollPos;
		scrollBar.update();
	}

	// Finds the row under the pointer; remembers the area for later key checks
	private boolean rectHit(int x, int y, int width, int height, int gap)
	{
		if(flagR)
		{
			return true;
		}
		hitX = x;
		hitY = y;
		hitWidth = width;
		hitHeight = height;
		hitGap = gap;
		// A pointer inside a row focuses that row. A pointer left or right of the column, above
		// the first row, in a gap or below the last row clears hovered. Row k starts hitY +
		// (hitHeight + hitGap) * (k - firstRow); with 30-pixel rows, no gap and firstRow 0, row 2
		// starts 60 below hitY.
		for(int j3 = firstRow; j3 < (scrolls ? 12 + firstRow : itemCount); j3++)
		{
			int k3 = hitY + (hitHeight + hitGap) * (j3 - firstRow);
			if(pointer.x >= hitX && pointer.y >= k3 && pointer.x <= hitX + hitWidth && pointer.y <= k3 + hitHeight)
			{
				focused = j3;
				hovered = true;
			}
			else
			if(pointer.x < hitX || pointer.x > hitX + hitWidth || pointer.y < hitY
					|| pointer.y > k3 + hitHeight && pointer.y < k3 + hitHeight + hitGap
					|| pointer.y > hitY + (hitHeight + hitGap) * (scrolls ? 12 : itemCount))
			{
				hovered = false;
			}
		}
		return hovered;
	}

	public final void startScroll()
	{
		resetScroll(0, 640);
		scrollActive = true;
		scrollPos2 = 0;
		setFlagBytes((byte) -1, (byte) -1);
	}

	public final void stopScroll()
	{
		resetScroll(0, 640);
		scrollActive = false;
		scrollPos2 = -1;
	}

	/**
	 * Sets the counter range to 0..640 and marks it unfinished.
	 */
	private void resetScroll(int v, int h)
	{
		scrollXPos = 0;
		scrollMax = 640;
		scrollDone = false;
	}

	/**
	 * Counter for a timed transition. From a negative value it counts up by 1 per call, and from 0
	 * up by 10, until it reaches (scrollMax - scrollXPos) / 2 = 320. It then holds for 300 ms,
	 * sets scrollDone and goes back to -1; starting at 0 that takes 32 calls plus the hold.
	 */
	public final void updateScrollPos()
	{
		released = false;
		if(scrollPos2 >= scrollMax - scrollXPos >> 1)
		{
			if(pressTime == -1L)
			{
				pressTime = System.currentTimeMillis();
			}
			if(System.currentTimeMillis() - pressTime > 300L)
			{
				pressTime = -1L;
				scrollDone = true;
				scrollPos2 = -1;
			}
			return;
		}
		if(scrollPos2 < 0)
		{
			scrollPos2++;
			return;
		}
		else
		{
			scrollPos2 += 10;
			return;
		}
	}

	public final boolean isScrollDone()
	{
		return scrollDone;
	}

	/**
	 * Same as startListKeys, but opens with row i2 highlighted.
	 */
	public final void startList(String s1, int ai[], int i2)
	{
		showDialog(s1, ai);
		listIndex = i2;
		listIndexSaved = listIndex;
	}

	/**
	 * Builds a vertical button list. The title is wrapped to the width of frame 12 less 10, the
	 * options come from string ids ai, and row 1 is highlighted first.
	 */
	public final void showDialog(String text, int ai[])
	{
		resume();
		titleText = text;
		listItems = new String[ai.length];
		for(int i2 = 0; i2 < ai.length; i2++)
		{
			listItems[i2] = getText(ai[i2]);
		}

		listIndex = 1;
		listIndexSaved = listIndex;
		listX = gameState.sheet.frameWidth(12);
		textFont.setCapacity(0);
		extraWidths = textFont.wrapText(titleText, listX - 10, false);
		int s3 = gameState.sheet.frameHeight(16) >> 1;
		int i3 = extraWidths[0] * lineHeight(textFont) + 40 + 70 + s3;
		listY = 230;
		listY = 180 + (gameState.sheet.frameHeight(12) - i3 >> 1);
	}

	public final void flushFrame()
	{
		gameState.sheet.drawFrame(currentGraphics, 12, 180, 180, 0, 0, 0);
		// The title starts at 235 less 9 per title line; buttons follow 40 below it, one every 70
		// pixels.
		listY = 235 - this.extraWidths[0] * 9;
		int y = listY;
		textFont.setCapacity(0);
		textFont.drawText(currentGraphics, titleText, extraWidths, 180, y, 0, -1, 17, -1);
		y += extraWidths[0] * lineHeight(textFont) + 40;
		for(int j4 = 0; j4 < listItems.length; j4++)
		{
			// The highlighted button alternates frames 17 and 16 with animFrame and adds frame 18
			// at half the button width to the right.
			if(j4 == listIndex)
			{
				if(animFrame % 2 == 0)
				{
					gameState.sheet.drawFrame(currentGraphics, 17, 180, y, 0, 0, 0);
				}
				else
				{
					gameState.sheet.drawFrame(currentGraphics, 16, 180, y, 0, 0, 0);
				}
				int k5 = gameState.sheet.frameWidth(16) / 2;
				gameState.sheet.drawFrame(currentGraphics, 18, k5 + 180, y, 0, 0, 0);
			}
			else
			{
				gameState.sheet.drawFrame(currentGraphics, 16, 180, y, 0, 0, 0);
				textFont.setCapacity(0);
			}
			textFont.drawText(currentGraphics, listItems[j4], 180, y, 3);
			y += 70;
		}

		textFont.setCapacity(0);
	}

	public final int updateMenuSelection()
	{
		gameState.sheet.frameWidth(16);
		// Must match paintList's first button y plus the frame's y offset, so the two methods
		// change together. Each hit row is the full 360-pixel width and 70 pixels tall, centred on
		// its button.
		int i2 = 235 + extraWidths[0] * lineHeight(textFont) + 40 + gameState.sheet.frameOffsetY(16) - extraWidths[0] * 9;
		gameState.sheet.frameWidth(16);
		int itemHeight = gameState.sheet.frameHeight(16);
		int gap = 70 - gameState.sheet.frameHeight(16);
		boolean flag;
		if(flagR)
		{
			flag = true;
		}
		else
		{
			hitX = 0;
			hitY = i2 - gap / 2;
			hitWidth = 360;
			hitHeight = itemHeight + gap;
			hitGap = 0;
			for(int k4 = 0; k4 < listItems.length; k4++)
			{
				int l4 = hitY + (hitHeight + hitGap) * k4;
				if(pointer.x >= hitX && pointer.y >= l4 && pointer.x <= hitX + hitWidth && pointer.y <= l4 + hitHeight)
				{
					listIndex = k4;
					hovered = true;
				}
				else
				if(pointer.x < hitX || pointer.x > hitX + hitWidth || pointer.y < hitY
						|| pointer.y > l4 + hitHeight && pointer.y < l4 + hitHeight + hitGap
						|| pointer.y > hitY + (hitHeight + hitGap) * listItems.length)
				{
					hovered = false;
				}
			}

			flag = hovered;
		}
		if(!isKeyPressed(2) && !isKeyPressed(14))
		{
			if(!isKeyPressed(1) && !isKeyPressed(8))
			{
				// Keys 11, 5 or 18, or a touch on a row, select. A key or a release starts the confirm
				// animation, and cue 22 plays on its first frame unless the title is string 142.
				// The row is returned when animFrame reaches 0; otherwise the method returns -1.
				if(isKeyPressed(11) || isKeyPressed(5) || isKeyPressed(18) || flag)
				{
					if(released || isKeyPressed(11) || isKeyPressed(5) || isKeyPressed(18))
					{
						flagR = true;
					}
					if(animFrame == frameSlot - 1 && titleText.compareTo(getText(142)) != 0)
					{
						playEffect(22);
					}
					if(animFrame == 0)
					{
						resume();
						return listIndex;
					}
				}
			}
			else
			{
				// Moving wraps around: up from row 0 goes to the last row, and down from the last
				// goes to row 0.
				listIndex = (listIndex - 1 + listItems.length) % listItems.length;
				playEffect(21);
			}
		}
		else
		{
			listIndex = (listIndex + 1) % listItems.length;
			playEffect(21);
		}
		return -1;
	}

	/**
	 * Matches keySeq3 one newly pressed key at a time. A different new key resets progress, and
	 * frames with no new key leave it. Returns true on the frame the last key of the sequence is
	 * pressed.
	 */
	public static boolean advanceKeySeq1()
	{
		if(findHighestHeldKey() != -1)
		{
			if(isKeyPressed(keySeq3[keySeq3Pos]))
			{
				if(++keySeq3Pos >= keySeq3.length)
				{
					keySeq3Pos = 0;
					return true;
				}
			}
			else
			{
				keySeq3Pos = 0;
			}
		}
		return false;
	}

	public static boolean advanceKeySeq2()
	{
		if(findHighestHeldKey() != -1)
		{
			if(isKeyPressed(keySeq2[keySeq2Pos]))
			{
				if(++keySeq2Pos >= keySeq2.length)
				{
					keySeq2Pos = 0;
					return true;
				}
			}
			else
			{
				keySeq2Pos = 0;
			}
		}
		return false;
	}

	public static boolean checkHotkeyC()
	{
		if(findHighestHeldKey() != -1)
		{
			if(isKeyPressed(keySeq1[keySeq1Pos]))
			{
				if(++keySeq1Pos >= keySeq1.length)
				{
					keySeq1Pos = 0;
					return true;
				}
			}
			else
			{
				keySeq1Pos = 0;
			}
		}
		return false;
	}

	public static String getStringOffset(int idx)
	{
		return getText(idx + 62);
	}

	/**
	 * Rewinds the timeline: every slot is cleared and the start time is taken. updateParticles
	 * creates the particle of row i once timeline[i][0] ms have passed.
	 */
	public final void startLoading()
	{
		startTime = System.currentTimeMillis();
		particlesDone = false;
		if(particles == null)
		{
			particles = new ParticleSystem[FrameTable.frames.length];
		}
		for(int i2 = 0; i2 < FrameTable.frames.length; i2++)
		{
			particles[i2] = null;
		}
	}

	public final void stopParticles()
	{
		if(particles == null)
		{
			return;
		}
		for(int i2 = 0; i2 < FrameTable.frames.length; i2++)
		{
			particles[i2] = null;
		}

		particles = null;
	}

	public final void updateParticles()
	{
		// pauseGame clears fontD, so it is reloaded from pack /20 here when needed.
		if(fontD == null)
		{
			loadResourceSet("/20");
			fontD = loadSheet(4, 18);
			releaseResources();
		}
		for(int i2 = 0; i2 < FrameTable.frames.length; i2++)
		{
			if(particles[i2] != null)
			{
				// A finished particle keeps its slot, so it is never created again.
				if(particles[i2].isDone())
				{
					continue;
				}
				particles[i2].update();
			}
			long l2;
			if((l2 = System.currentTimeMillis()) - startTime > FrameTable.frames[i2][0] && particles[i2] == null)
			{
				// Spawn point is random within x 90..269 and y 160..479, with the row's values 2
				// to 4 as start parameters.
				int i3 = rand(180);
				int j3 = rand(320);
				particles[i2] = new ParticleSystem(fontD);
				particles[i2].spawn(i3 + 90, j3 + 160, FrameTable.frames[i2][2], FrameTable.frames[i2][3], FrameTable.frames[i2][4]);
			}
		}

		// Completion looks only at the last timeline row, whatever state the other particles are
		// in.
		int k2 = FrameTable.frames.length - 1;
		if(particles[k2] != null && particles[k2].isDone())
		{
			particlesDone = true;
		}
	}

	public final void paintParticles(Graphics graphics)
	{
		for(int i2 = 0; i2 < FrameTable.frames.length; i2++)
		{
			if(particles[i2] != null)
			{
				particles[i2].draw();
			}
		}
	}

	/**
	 * Creates the first GameState and queues it in gameB for paint to swap in. It then loads fonts
	 * and sprites from packs /2, /19 and /20 and the string table from /21, allocates the progress
	 * arrays and resets them. Any saved stats are then read on top, and screen 1 is selected.
	 */
	public final boolean initGameState()
	{
		gameState = new GameState();
		GameState created = gameState;
		if(gameB != null)
		{
			gameB.releaseInputLock();
		}
		gameB = created;
		GameState.acquireInputLock();
		KeyInput.init(GloftWALL.instance, this, 360, 640);
		loadResourceSet("/2");
		textFont = loadSheet(0, 6);
		// Entry 2 of pack /2 is a short array read through readObject and used as the font's
		// character map.
		short charMap[] = (short[]) loadResourceObject(2);
		textFont.setCharMap(charMap);
		textFont.spaceWidth = 4;
		textFont.setCapacity(0);
		releaseResources();
		loadResourceSet("/19");
		progressSheet = loadSheet(0, 15);
		gameState.backSprite = gameState.backdrop = loadSheet(9, 11);
		GameState.smallFont = loadSheet(7, 9);
		GameState.largeFont = loadSheet(8, 10);
		releaseResources();
		loadResourceSet("/21");
		loadStrings("/21", 0);
		releaseResources();
		loadResourceSet("/20");
		fontD = loadSheet(4, 18);
		releaseResources();
		hudCursor = new Sprite(fontD, 0, 0);
		levelStars = new short[10];
		levelTimes = new short[10];
		levelScoresA = new int[10];
		levelScoresB = new int[10];
		levelScoresC = new int[10];
		bonusA = new short[5];
		bonusB = new short[5];
		statsH = new short[5];
		bonusD = new int[5];
		reset();
		try
		{
			// Record layout matches saveStats()
			setStoreName("stats");
			// A read error stops loading at that field; fields already read keep the saved values
			// and later ones keep their reset values.
			if(openStoreForRead())
			{
				soundEnabled = readBoolean();
				musicEnabled = readBoolean();
				GameState.reachedNode = readInt();
				GameState.startStage = readInt();
				statsK = readBoolean();
				flagsA = readInt();
				flagsB = readInt();
				statsOn = readBoolean();
				for(int i3 = 0; i3 < 10; i3++)
				{
					levelStars[i3] = (short) readShort();
					levelTimes[i3] = (short) readShort();
					levelScoresA[i3] = readInt();
					levelScoresB[i3] = readInt();
					levelScoresC[i3] = readInt();
				}
				for(int j3 = 0; j3 < 5; j3++)
				{
					bonusA[j3] = (short) readShort();
					bonusB[j3] = (short) readShort();
					statsH[j3] = (short) readShort();
					bonusD[j3] = readInt();
				}
				bonusE = (short) readShort();
				statsE = readInt();
				statsD = (short) readShort();
				statsF = (byte) readByte();
				statsG = (byte) readByte();
				flagBits = (byte) readByte();
				lastLevel = (short) readShort();
				closeStore();
			}
		}
		catch(Exception exception1)
		{
			closeStore();
		}
		goToScene(1);
		return true;
	}

	/**
	 * Drops the pointer and the particle font so they are rebuilt later, saves progress and
	 * detaches the clip wrapper; paint draws no state while clipGraphics is null.
	 */
	public final void pauseGame()
	{
		hudCursor = null;
		fontD = null;
		saveStats();
		if(clipGraphics != null)
		{
			clipGraphics.clip = null;
			clipGraphics.graphics = null;
			clipGraphics = null;
		}
		try
		{
			Thread.sleep(200L);
		}
		catch(Exception exception1)
		{
			exception1.printStackTrace();
		}
	}

	/**
	 * First step of the start, before the canvas is shown: loads the two sheets that the first
	 * screens read before the loader screen runs. menuFont is the second font of /2, set up like
	 * textFont with the char map of entry 2; uiSprites (popup panels, check marks, pointer, scroll
	 * bar) is entry 0 of /20.
	 */
	public final void initialize()
	{
		loadResourceSet("/2");
		menuFont = loadSheet(1, 7);
		menuFont.setCharMap((short[]) loadResourceObject(2));
		menuFont.spaceWidth = 4;
		menuFont.setCapacity(0);
		releaseResources();
		loadResourceSet("/20");
		uiSprites = loadSheet(0, 20);
		releaseResources();
	}

	/**
	 * Second step of the start, once the canvas is shown: creates the first GameState with its
	 * fonts, strings and saved progress, and starts the loop. The sine table, the soft-key sheet
	 * fontImage with its frame table, the sound slots and the sounds come later, from the loader
	 * screen (GameState.6).
	 */
	public final void loadAssets()
	{
		initGameState();
		startThread();
	}

	/**
	 * Drops the sheets and tables loaded at the start and by the loader screen.
	 */
	public final void releaseImages()
	{
		menuFont = null;
		textFont = null;
		progressSheet = null;
		fontD = null;
		uiSprites = null;
		fontImage = null;
		hudCursor = null;
		sinTable = null;
		System.gc();
	}

	/**
	 * Stops the sound on channel 0 and drops the marks that flushResources allocated.
	 */
	public final void freeSound()
	{
		playTitleSound();
		loaded = null;
	}

	/**
	 * Returns the canvas held by the application's MIDlet object rather than the static instance
	 * field.
	 */
	public static Game getInstance()
	{
		return GloftWALL.instance.canvas;
	}

	/**
	 * Runs on the event thread. Both pointer and pendingPointer take the press position at once,
	 * so it is known before the next frame; drag tracking restarts, and on screen 12 the press
	 * goes to KeyInput.
	 */
	protected final void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pressedNow = true;
		downNow = true;
		pendingPointer.x = x;
		pointer.x = x;
		pendingPointer.y = y;
		pointer.y = y;
		dragDistance = 0;
		released = false;
		pressing = true;
		dragging = false;
		if(GameState.currentState == 12)
		{
			KeyInput.pointerPressed(pointer.x, pointer.y);
		}
	}

	/**
	 * Only pendingPointer moves here; paint copies it into pointer on the next frame.
	 */
	protected final void pointerDragged(int x, int y)
	{
		pendingPointer.x = x;
		pendingPointer.y = y;
		dragging = true;
		pressing = false;
		released = false;
		if(GameState.currentState == 12)
		{
			KeyInput.pointerDragged(x, y);
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		releasedNow = true;
		downNow = false;
		pendingPointer.x = x;
		pendingPointer.y = y;
		dragging = false;
		pressing = false;
		released = true;
		if(GameState.currentState == 12)
		{
			KeyInput.pointerReleased(x, y);
		}
	}

	/**
	 * Clears every pointer flag and position. Popups call this when they open, so a release from
	 * before they opened is not read as a choice.
	 */
	public final void resume()
	{
		pressedNow = false;
		downNow = false;
		pendingPointer.x = 0;
		pointer.x = 0;
		pendingPointer.y = 0;
		pointer.y = 0;
		dragDistance = 0;
		released = false;
		pressing = false;
		dragging = false;
	}

	/**
	 * Fills four bands inside the rectangle: top and bottom across the full width, left and right
	 * between them.
	 */
	public static void fillFrame(int x, int y, int width, int height, int left, int right, int top, int bottom)
	{
		currentGraphics.fillRect(x, y, width, top);
		currentGraphics.fillRect(x, y + height - bottom, width, bottom);
		currentGraphics.fillRect(x, y + top, left, height - top - bottom);
		currentGraphics.fillRect(x + width - right, y + top, right, height - top - bottom);
	}

	/**
	 * The constructor sets a forced size, so screenSize stays 360x640 and centre 180x320.
	 * touchSlop uses the real canvas size as ((w + h) / 64) * 48 / 16; 360 + 640 gives 15 * 3 =
	 * 45.
	 */
	public final void sizeChanged(int width, int height)
	{
		try
		{
			if(forcedWidth != -1)
			{
				width = forcedWidth;
			}
			if(forcedHeight != -1)
			{
				height = forcedHeight;
			}
			if(width == screenSize.x && height == screenSize.y)
			{
				return;
			}
			screenSize.x = width;
			screenCenter.x = width >> 1;
			screenSize.y = height;
			screenCenter.y = height >> 1;
			touchSlop = ((getWidth() + getHeight() >> 6) * 48) >> 4;
			getHeight();
		}
		catch(Throwable throwable)
		{
		}
	}

	/**
	 * Releases the running state and sets keyIndex to -1, which ends run's loop; run then destroys
	 * the MIDlet.
	 */
	public final void stopGame()
	{
		if(gameA != null)
		{
			gameA.releaseInputLock();
		}
		keyIndex = -1;
	}

	public static void goToScene(int i2)
	{
		gameState.setState(i2, true, true);
	}

	public static void goToScene(int i2, boolean flag, boolean flag1)
	{
		gameState.setState(i2, flag, flag1);
	}

	/**
	 * Runs on the event thread. Unknown codes map to key 0, so they set bit 0.
	 */
	protected final void keyPressed(int i2)
	{
		int bit = 1 << mapKeyCode(i2);
		keysPressedPending |= bit;
		keysDown |= bit;
	}

	protected final void keyReleased(int i2)
	{
		int bit = 1 << mapKeyCode(i2);
		keysReleasedPending |= bit;
		keysDown &= ~bit;
	}

	/**
	 * Used on hide: clears keys, waits 200 ms and stops the sound on channel 0.
	 */
	public final void pauseAndWait()
	{
		clearKeyState();
		try
		{
			Thread.sleep(200L);
			stopAllLoop();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Registers itself as instance, asks for full-screen mode and builds the key tables.
	 * Canvas.KEY_NUM0..KEY_NUM9 (48..57), KEY_POUND (35) and KEY_STAR (42) map to internal
	 * numbers, -6 and -7 map to 18 and 19, and -1..-5 map to 1..5.
	 */
	Game(Object owner, Object unused)
	{
		instance = this;
		keyIndex = -1;
		// paint ignores calls until run clears this.
		displayReady = true;
		midlet = (MIDlet) owner;
		displayA = null;
		setFullScreenPosition();
		keyMapTable2 = new Hashtable();
		keyMapTable = new Hashtable();
		keyMapTable.put(new Integer(48), new Integer(6));
		keyMapTable.put(new Integer(49), new Integer(7));
		keyMapTable.put(new Integer(50), new Integer(1));
		keyMapTable.put(new Integer(51), new Integer(9));
		keyMapTable.put(new Integer(52), new Integer(3));
		keyMapTable.put(new Integer(53), new Integer(5));
		keyMapTable.put(new Integer(54), new Integer(4));
		keyMapTable.put(new Integer(55), new Integer(13));
		keyMapTable.put(new Integer(56), new Integer(2));
		keyMapTable.put(new Integer(57), new Integer(15));
		keyMapTable.put(new Integer(35), new Integer(17));
		keyMapTable.put(new Integer(42), new Integer(16));
		keyMapTable.put(new Integer(-6), new Integer(18));
		keyMapTable.put(new Integer(-7), new Integer(19));
		keyMapTable2.put(new Integer(-5), new Integer(5));
		keyMapTable2.put(new Integer(-1), new Integer(1));
		keyMapTable2.put(new Integer(-2), new Integer(2));
		keyMapTable2.put(new Integer(-3), new Integer(3));
		keyMapTable2.put(new Integer(-4), new Integer(4));
		frameStamp = System.currentTimeMillis();
		lastRunTime = frameStamp;
		lastKeyTime = -1L;
		forcedWidth = 360;
		forcedHeight = 640;
		// Read from the MIDlet-Version application property.
		appVersion = ((MIDlet) GloftWALL.instance).getAppProperty("MIDlet-Version");
		selected = -1;
		scrollDone = true;
		pressTime = -1L;
		defaultTone = new int[]
		{
			144, 145
		};
		leftKeyHighlight = false;
		rightKeyHighlight = false;
		releasedNow = false;
		releasedFrame = false;
		downNow = false;
		downFrame = false;
		pressedNow = false;
		pressedFrame = false;
		released = false;
		dragging = false;
		pressing = false;
		lastPointer = new Point();
		pointer = new Point();
		pendingPointer = new Point();
		inputLocked = false;
		lastFrameTime = System.currentTimeMillis();
		screenSize = new Point();
		screenCenter = new Point();
		clipGraphics = new TranslatedGraphics();
		sizeChanged(getWidth(), getHeight());
	}

	// Blinking prompt; the palette depends on the current screen
	public final void drawMessage(Graphics graphics, String s1, int i2, int j2, int k2)
	{
		// Shown half the time: the flag flips whenever more than 500 ms of frameTime has built up.
		if((blinkTime += frameTime) > 500)
		{
			blinkTime = 0;
			flagH = !flagH;
		}
		if(flagH)
		{
			if(GameState.level == 1)
			{
				menuFont.setCapacity(1);
			}
			int i = -100;
			// Screens 6 and 11 choose palette 1 for some values of a screen-specific number, and
			// screen 6 with selectedIndex 1 always uses palette 1. Every other screen sets palette
			// 0, which overrides the gameMode choice above.
			switch(GameState.currentState)
			{
			case 6:
				if(gameState.selectedIndex == 1)
				{
					menuFont.setCapacity(1);
					break;
				}
				i = GameState.level - 5;
				// fall through

			case 11:
				if(i == -100)
				{
					i = GameState.currentStage;
				}
				switch(i)
				{
				case 0:
				case 1:
				case 4:
				case 5:
				case 7:
				case 9:
					menuFont.setCapacity(1);
					break;

				default:
					break;
				}
				break;

			default:
				menuFont.setCapacity(0);
				break;
			}
			// The text is always drawn centred at x 180 with anchor 3, at height j2.
			menuFont.drawText(graphics, s1, 180, j2, 3);
			menuFont.setCapacity(0);
		}
	}

	/**
	 * Darkens the whole 360x640 screen, whatever the arguments, by blending 64x64 blocks of black
	 * at alpha 192.
	 */
	public static void drawBackdrop(int i2, int j2, int k2, int l2, int i3, int j3)
	{
		int ai[] = new int[4096];
		for(int k3 = 0; k3 < 4096; k3++)
		{
			ai[k3] = 192 << 24;
		}
		for(int l3 = 0; l3 < 360; l3 += 64)
		{
			for(int i4 = 0; i4 < 640; i4 += 64)
			{
				currentGraphics.drawRGB(ai, 0, 64, l3, i4, Math.min(64, 360 - l3), 64, true);
			}
		}
	}

	/**
	 * True for internal keys 1..4 and 7..15.
	 */
	public static boolean isValidKey(int key)
	{
		if(key >= 7 && key <= 15 || key == 3 || key == 4 || key == 1 || key == 2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns x, y, width and height, unlike rectsOverlap(int[], int[]), which reads two corners.
	 */
	public static int[] saveClip(Graphics graphics)
	{
		int ai[] = new int[4];
		ai[0] = graphics.getClipX();
		ai[1] = graphics.getClipY();
		ai[2] = graphics.getClipWidth();
		ai[3] = graphics.getClipHeight();
		return ai;
	}

	/**
	 * Starts the loop thread only while keyIndex is negative, and reseeds random2 with the current
	 * time.
	 */
	protected final void startThread()
	{
		if(keyIndex >= 0)
		{
			return;
		}
		fpsDelay = 360;
		fpsLimit = 640;
		long l2 = System.currentTimeMillis();
		if(random2 == null)
		{
			random2 = new Random(l2);
		}
		else
		{
			random2.setSeed(l2);
		}
		keyIndex = 0;
		(new Thread(this)).start();
	}

	public final void hideNotify()
	{
		pauseAndWait();
	}

	/**
	 * Restores the list highlight. On screen 6 it resets board2's origin and offset, and switches
	 * to screen 3 without its first option when input is blocked.
	 */
	public final void showNotify()
	{
		listIndex = listIndexSaved;
		// pauseGame drops the clip wrapper, the pointer and the pointer's sheet; a canvas shown
		// again after a pause builds them again, as initGameState first did.
		if(clipGraphics == null)
		{
			clipGraphics = new TranslatedGraphics();
			loadResourceSet("/20");
			fontD = loadSheet(4, 18);
			releaseResources();
			hudCursor = new Sprite(fontD, 0, 0);
		}
		switch(GameState.currentState)
		{
		case 2:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
			if(gameState.practice)
			{
				return;
			}
			break;

		case 6:
			if(gameState.board != null)
			{
				gameState.board.offset.x = 0;
				gameState.board.offset.y = 0;
				gameState.board.reset();
				gameState.board.velocity.x = 0;
				gameState.board.velocity.y = 0;
			}
			if(gameState.isInputLocked())
			{
				goToScene(3, true, false);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Switches to full-screen mode and, when a Display is known, makes this canvas current.
	 */
	private void setFullScreenPosition()
	{
		setFullScreenMode(true);
		if(displayA != null && displayA.getCurrent() != this)
		{
			displayA.setCurrent(this);
		}
	}

	/**
	 * Game loop: each pass forces a synchronous repaint, then sleeps for what is left of frameCap,
	 * at least 1 ms; a frame that took 40 ms sleeps 22 ms. On exit it frees the raw strings and
	 * destroys the MIDlet.
	 */
	public final void run()
	{
		try
		{
			setFullScreenPosition();
			displayReady = false;
			while(keyIndex >= 0)
			{
				repaint();
				serviceRepaints();
				long l2 = System.currentTimeMillis();
				// Keeps the elapsed time from going negative if the clock moves back.
				lastRunTime = Math.min(lastRunTime, l2);
				Thread.sleep(Math.max(1L, frameCap - (l2 - lastRunTime)));
				lastRunTime = System.currentTimeMillis();
			}
		}
		catch(Exception exception)
		{
			keyIndex = -1;
		}
		rawStrings = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics)
	{
		if(!displayReady)
		{
			displayReady = true;
			// Keys first pressed since the last frame become keysPressed for this frame only;
			// keysHeld takes the keys still down.
			keysPressed = keysPressedPending;
			keysHeld = keysDown;
			keysPressedPending = 0;
			keysReleasedPending = 0;
			if(keyLockTime > 0)
			{
				if(keyLockTime != Integer.MAX_VALUE)
				{
					keyLockTime -= frameTime;
				}
				clearKeyState();
			}
			// frameTime is clamped to 0..1000 ms, so a pause or a clock jump cannot move
			// animations by more than a second.
			if((frameTime = (int) ((keyRepeatTime2 = System.currentTimeMillis()) - frameStamp)) < 0)
			{
				frameTime = 0;
			}
			if(frameTime > 1000)
			{
				frameTime = 1000;
			}
			frameStamp = keyRepeatTime2;
			stepA += frameTime;
			stepB++;
			try
			{
				graphicsB = graphics;
				currentGraphics = graphics;
				Game.graphics = graphics;
				long l2 = System.currentTimeMillis();
				frameDelta = (int) (l2 - lastFrameTime);
				if(frameDelta > 1000)
				{
					frameDelta = 1000;
				}
				lastFrameTime = l2;
				int delta = frameDelta;
				Sprite.resume();
				pressedFrame = pressedNow;
				downFrame = downNow;
				releasedFrame = releasedNow;
				// Adds the Manhattan movement between latched positions; moving from (10,10) to
				// (13,14) adds 7.
				dragDistance += absInt(pendingPointer.x - pointer.x) + absInt(pendingPointer.y - pointer.y);
				lastPointer.set(pointer);
				pointer.set(pendingPointer);
				releasedNow = false;
				pressedNow = false;
				if(gameA != null)
				{
					GameState.tick();
				}
				// The confirm animation counts down once per frame; below 0 it stops and rewinds
				// to frameSlot.
				if(flagR)
				{
					animFrame--;
				}
				if(animFrame < 0)
				{
					flagR = false;
					animFrame = frameSlot;
				}
				// A pending state replaces the current one before it is updated
				if(gameB != null)
				{
					if(gameA != null)
					{
						gameA.releaseInputLock();
					}
					gameA = gameB;
					gameB = null;
					// Repeated collections return the old state's memory before the new state's
					// first update.
					System.gc();
					Thread.yield();
					System.gc();
					System.gc();
					gameA.update(delta);
				}
				else
				if(gameA != null)
				{
					gameA.update(delta);
				}
				// The wrapper is reset every frame, so clips, colour and offsets from the last
				// frame do not carry over.
				if(clipGraphics != null)
				{
					clipGraphics.graphics = currentGraphics;
					clipGraphics.clip = null;
					clipGraphics.clipDepth = -1;
					clipGraphics.translateX = 0;
					clipGraphics.translateY = 0;
					if(gameA != null && GameState.currentState != -1)
					{
						gameA.paint(clipGraphics);
					}
					// Soft key icons along the bottom edge
					if(fontImage != null)
					{
						textWidth = fontImage.frameWidth(keyMap[2]);
						textHeight = fontImage.frameHeight(keyMap[2]);
						// Icons are drawn only after initKeyMap and when a label is set. The left
						// icon uses keyMap[2] for label 2 and keyMap[0] for any other label. The
						// right icon picks keyMap[0], [3], [4] or [7] by label, else keyMap[1].
						// SoftKeys.swapped mirrors the two sides.
						if((lastSounds[0] != -1 || lastSounds[1] != -1) && tableReady)
						{
							currentGraphics.setClip(0, 640 - textHeight - 4, 360, textHeight + 4);
							if(lastSounds[0] != -1)
							{
								fontImage.drawFrame(currentGraphics, (lastSounds[0] == 2 ? keyMap[2] : keyMap[0]) + (leftKeyHighlight ? 1 : 0), SoftKeys.swapped ? -3 : 360 - textWidth - 4, 640 - textHeight - 4, 0, 0, 0);
							}
							if(lastSounds[1] != -1)
							{
								fontImage.drawFrame(currentGraphics, (lastSounds[1] == 0 ? keyMap[0] : lastSounds[1] == 3 ? keyMap[3] : lastSounds[1] == 4 ? keyMap[4] : lastSounds[1] == 7 ? keyMap[7] : keyMap[1]) + (rightKeyHighlight ? 1 : 0), SoftKeys.swapped ? 360 - textWidth - 4 : -3, 640 - textHeight - 4, 0, 0, 0);
							}
						}
					}
				}
			}
			catch(Exception exception2)
			{
				// Any exception while painting stops the loop.
				keyIndex = -1;
			}
			displayReady = false;
		}
	}

	/**
	 * Looks in keyMapTable first, then keyMapTable2; unknown codes give 0.
	 */
	private static byte mapKeyCode(int i2)
	{
		Integer integer = new Integer(i2);
		if(keyMapTable == null)
		{
			return 0;
		}
		Integer integer1;
		if((integer1 = (Integer) keyMapTable.get(integer)) != null)
		{
			return integer1.byteValue();
		}
		Integer integer2;
		if((integer2 = (Integer) keyMapTable2.get(integer)) != null)
		{
			return integer2.byteValue();
		}
		return 0;
	}

	public static void clearKeyState()
	{
		keysPressed = 0;
		keysHeld = 0;
		keysDown = 0;
		keysPressedPending = 0;
		keysReleasedPending = 0;
	}

	/**
	 * Highest bit of keysHeld, the keys down now, below keyCount; -1 when none.
	 */
	public static int findHighestPressedKey()
	{
		int key = keyCount;
		while(--key >= 0)
		{
			if((keysHeld & 1 << key) != 0)
			{
				return key;
			}
		}
		return -1;
	}

	/**
	 * Tests keysHeld, so it stays true for as long as the key is down.
	 */
	public static boolean isKeyHeld(int keyCode)
	{
		if((keysHeld & 1 << keyCode) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Highest bit of keysPressed, the keys first pressed this frame; -1 when none.
	 */
	public static int findHighestHeldKey()
	{
		if(keysPressed == 0)
		{
			return -1;
		}
		int key = keyCount;
		while(--key >= 0)
		{
			if((keysPressed & 1 << key) != 0)
			{
				return key;
			}
		}
		return -1;
	}

	/**
	 * Tests keysPressed, so it is true only on the frame the key went down.
	 */
	public static boolean isKeyPressed(int keyCode)
	{
		if((keysPressed & 1 << keyCode) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// Fixed-point division with rounding
	static int divideRounded(int c, int d)
	{
		// Computes c / d * 256 rounded to the nearest unit: c is shifted left 9, divided,
		// increased by 1 and halved. applyEffect passes width << 8 and dstWidth << 8, so 100 over
		// 51 gives 502, about 1.96 pixels in 8.8 form.
		return (int) (((long) c << 8 << 1) / d + 1L) >> 1;
	}

	// Reads one entry; packed entries are LZMA streams
	private static byte[] loadResourceBytes(int resID)
	{
		// Locates the entry and reads its tag byte; resourceReady then tells whether the remaining
		// bytes are packed.
		int size = loadResourceSize(resID);
		byte[] buffer = null;
		if(resourceReady)
		{
			try
			{
				byte packed[] = new byte[size + 1];
				readFully(resourceStream, packed, 0, size);
				int outSize = 0;
				// Bytes 5..8 of the 13-byte header hold the unpacked size low byte first; of the
				// eight size bytes, only these four are read.
				for(int i3 = 0; i3 < 4; i3++)
				{
					outSize += (packed[i3 + 5] & 0xff) << (i3 << 3);
				}
				// The properties byte packs the three parameters as (pb * 5 + lp) * 9 + lc; for
				// example, 93 gives lc 3, lp 0 and pb 2.
				int props = packed[0] & 0xff;
				int pb = props / 45;
				int rest = props % 45;
				int lp = rest / 9;
				int lc = rest % 9;
				// 1846 fixed slots followed by 768 per literal context, with 2^(lc+lp) contexts;
				// lc 3 and lp 0 give 1846 + 6144 = 7990 entries.
				int probCount = 1846 + (768 << lc + lp);
				lzmaOutput = new byte[outSize];
				lzmaProbs = new short[probCount];
				int probBytes = probCount << 1;
				int probLimit = 1846 + (768 << lc + lp);
				short probs[] = lzmaProbs;
				int state = 0;
				int matchPending = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int posMask = (1 << pb) - 1;
				int literalPosMask = (1 << lp) - 1;
				if(probBytes >= probLimit << 1)
				{
					// Every probability starts at 1024, one half on the 11-bit scale.
					for(int i6 = 0; i6 < probLimit; i6++)
					{
						probs[i6] = 1024;
					}
					lzmaInput = packed;
					lzmaInputLength = packed.length;
					lzmaInputPos = 13;
					lzmaCode = 0L;
					lzmaRange = 4294967295L;
					packed[lzmaInputLength - 1] = -1;
					// The first five stream bytes after the header prime the code value.
					for(int i7 = 0; i7 < 5; i7++)
					{
						lzmaCode = lzmaCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
					}
					while(outPos < outSize)
					{
						// Slot layout in lzmaProbs: 0 is-match, 192 is-rep, 204 rep-G0, 216 G1,
						// 228 G2, 240 rep0-long, 432 distance slots, 688 special distances, 802
						// align, 818 match lengths, 1332 rep lengths, 1846 literals.
						int posState = outPos & posMask;
						if(decodeBit(0 + (state << 4) + posState) == 0)
						{
							int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
							// State after a literal: 0..3 go to 0, 4..9 drop by 3, and 10 and 11
							// drop by 6.
							if(state < 4)
							{
								state = 0;
							}
							else
							if(state < 10)
							{
								state -= 3;
							}
							else
							{
								state -= 6;
							}
							// Right after a match, the literal is decoded against the byte at
							// distance rep0 with the matched-literal probabilities, until the
							// first bit that differs.
							if(matchPending != 0)
							{
								byte matchByte = lzmaOutput[outPos - rep0];
								int symbol = 1;
								do
								{
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if(matchBit != bit)
									{
										for(; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol))
										{
										}
										break;
									}
								}
								while(symbol < 256);
								prevByte = symbol & 0xff;
								matchPending = 0;
							}
							else
							{
								int symbol = 1;
								while((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256)
								{
								}
								prevByte = symbol & 0xff;
							}
							lzmaOutput[outPos++] = (byte) prevByte;
							continue;
						}
						matchPending = 1;
						int length;
						// Repeat match using one of the last four distances. A 0 on rep0-long
						// copies just one byte from rep0.
						if(decodeBit(state + 192) == 1)
						{
							if(decodeBit(state + 204) == 0)
							{
								if(decodeBit(240 + (state << 4) + posState) == 0)
								{
									state = state < 7 ? 9 : 11;
									prevByte = lzmaOutput[outPos - rep0] & 0xff;
									lzmaOutput[outPos++] = (byte) prevByte;
									continue;
								}
							}
							else
							{
								// Using rep1..rep3 moves that distance to the front of the
								// history.
								int distance;
								if(decodeBit(state + 216) == 0)
								{
									distance = rep1;
								}
								else
								{
									if(decodeBit(state + 228) == 0)
									{
										distance = rep2;
									}
									else
									{
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							length = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						}
						else
						{
							// New match: the history shifts, then a 6-bit slot is decoded in one
							// of four trees chosen by the length, capped at 3.
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							length = decodeLength(818, posState);
							int slot;
							if((slot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4)
							{
								// Slots 4 and up carry extra bits, with base (2 | slot & 1) <<
								// (slot / 2 - 1); slot 9 gives 3 direct bits and base 24.
								int directBits = (slot >> 1) - 1;
								int base = (2 | slot & 1) << directBits;
								// Below slot 14 the extra bits come from reverse bit trees. Larger
								// slots take directBits - 4 raw bits, then 4 aligned bits.
								if(slot < 14)
								{
									rep0 = base + decodeReverseBits(base + 688 - slot - 1, directBits);
								}
								else
								{
									int count = directBits - 4;
									long range = lzmaRange;
									long code = lzmaCode;
									int direct = 0;
									// Raw bits halve the range without any probability.
									for(int k = count; k > 0; k--)
									{
										range >>= 1;
										direct <<= 1;
										if(code >= range)
										{
											code -= range;
											direct |= 1;
										}
										if(range < 16777216L)
										{
											range <<= 8;
											code = code << 8 | lzmaInput[lzmaInputPos++] & 0xff;
										}
									}
									lzmaRange = range;
									lzmaCode = code;
									rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
								}
							}
							else
							{
								rep0 = slot;
							}
							// Distances are coded less one, so rep0 counts back from the output
							// position.
							rep0++;
						}
						// Lengths start at 2, and the copy stops early if the output is full.
						length += 2;
						do
						{
							prevByte = lzmaOutput[outPos - rep0] & 0xff;
							lzmaOutput[outPos++] = (byte) prevByte;
						}
						while(--length > 0 && outPos < outSize);
					}
				}
				// The decoder tables are dropped at once to free memory before the caller uses the
				// output.
				lzmaProbs = null;
				lzmaInput = null;
				System.gc();
				// The cursor moves by the packed size read from the stream, not the unpacked size.
				resourcePos += size;
				buffer = lzmaOutput;
				lzmaOutput = null;
			}
			catch(Exception exception)
			{
			}
		}
		else
		{
			// Plain entries are read as they are, without the tag byte.
			readResourceBytes(buffer = new byte[size], 0, buffer.length);
		}
		return buffer;
	}

	/**
	 * Reads the offset table at the start of the current chunk: one 4-byte little-endian offset
	 * per entry plus an end offset, so sizes are differences. The entry count is the gap to the
	 * next chunk's first id, or to resourceTotal for the last chunk.
	 */
	private static void loadResourceTable()
	{
		int i2;
		if(resourceIndexPos == resourceChunkCount - 1)
		{
			i2 = resourceTotal - resourceIndex[resourceIndexPos];
		}
		else
		{
			i2 = resourceIndex[resourceIndexPos + 1] - resourceIndex[resourceIndexPos];
		}
		resourceOffsets = new int[i2 + 1];
		for(int i3 = 0; i3 < i2 + 1; i3++)
		{
			resourceOffsets[i3] = readResourceByte() & 0xff | (readResourceByte() & 0xff) << 8 | ((readResourceByte() & 0xff) << 16 | (readResourceByte() & 0xff) << 24);
		}
	}

	/**
	 * Opens a pack and reads its header only when the path differs from the current one. The
	 * header is a total, a chunk count, each chunk's first id, then chunk 0's table; repeat calls
	 * with the same path keep the stream and cursor.
	 */
	static final void loadResourceSet(String s1)
	{
		resourceSource = 1;
		if(resourcePath == null || s1 == null || s1.compareTo(resourcePath) != 0)
		{
			releaseResources();
			resourcePath = s1;
			resourceBytesB = null;
			resourceBytePos = 0;
			resourceStream = openResource(resourcePath);
			resourceTotal = (short) readResourceShort();
			resourceIndex = new short[resourceChunkCount = (short) readResourceShort()];
			for(int i2 = 0; i2 < resourceChunkCount; i2++)
			{
				resourceIndex[i2] = (short) readResourceShort();
			}

			resourceIndexPos = 0;
			loadResourceTable();
		}
	}

	/**
	 * Source 1 reads from the application jar via Class.getResourceAsStream, which returns null
	 * for a missing path.
	 */
	private static InputStream openResource(String s1)
	{
		InputStream inputstream = null;
		if(resourceSource == 3)
		{
			inputstream = new ByteArrayInputStream(resourceBytesB, resourceBytePos, resourceBytesB.length - resourceBytePos);
		}
		else
		if(resourceSource != 2 && resourceSource == 1)
		{
			inputstream = "".getClass().getResourceAsStream(s1);
		}
		return inputstream;
	}

	/**
	 * Closes the stream but keeps the path and tables, so the next read reopens the stream when
	 * needed.
	 */
	static final void releaseResources()
	{
		closeResourceStream();
		if(resourceSource == 3)
		{
			resourceBytesB = null;
		}
		System.gc();
	}

	/**
	 * Also rewinds resourcePos to 0 so that it matches a fresh stream.
	 */
	private static final void closeResourceStream()
	{
		if(resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch(Exception exception)
			{
			}
			resourceStream = null;
		}
		resourcePos = 0;
	}

	// Positions the stream at an entry and returns its length
	private static int loadResourceSize(int i2)
	{
		// Finds the last chunk whose first id is not above i2. Chunks after 0 live in files named
		// path.N, such as /3.2.
		int chunk;
		for(chunk = resourceChunkCount - 1; chunk >= 0 && resourceIndex[chunk] > i2; chunk--)
		{
		}

		// Switching chunk reopens its file and reads its table. Chunk 0 goes back through
		// loadResourceFile with the path cleared, which forces the header to be read.
		if(resourceIndexPos != chunk)
		{
			resourceIndexPos = chunk;
			releaseResources();
			if(resourceIndexPos == 0)
			{
				String s1 = resourcePath;
				resourcePath = null;
				loadResourceSet(s1);
			}
			else
			{
				resourceStream = openResource((new StringBuffer()).append(resourcePath).append(".").append(resourceIndexPos).toString());
				loadResourceTable();
			}
		}
		else
		if(resourceStream == null)
		{
			if(resourceIndexPos == 0)
			{
				String s2 = resourcePath;
				resourcePath = null;
				loadResourceSet(s2);
			}
			else
			{
				resourceStream = openResource((new StringBuffer()).append(resourcePath).append(".").append(resourceIndexPos).toString());
			}
		}
		// Offsets are byte positions from the start of the chunk file. resourcePos counts every
		// byte read since that file was opened, header and table included.
		int local = i2 - resourceIndex[resourceIndexPos];
		int offset = resourceOffsets[local];
		int size = resourceOffsets[local + 1] - resourceOffsets[local];
		int skip = offset;
		// Streams only move forward: a target behind the cursor reopens the file and skips from 0.
		if(resourcePos != skip)
		{
			if(resourcePos > skip)
			{
				closeResourceStream();
				if(resourceIndexPos == 0)
				{
					resourceStream = openResource(resourcePath);
				}
				else
				{
					resourceStream = openResource((new StringBuffer()).append(resourcePath).append(".").append(resourceIndexPos).toString());
				}
			}
			else
			{
				skip -= resourcePos;
			}
			skipResource(skip);
		}
		// The first byte of a non-empty entry is a tag. Values of 127 and above mark a packed
		// entry and have 127 subtracted, so tag 130 means packed with resourceTag 3. The returned
		// size leaves out the tag.
		resourceReady = false;
		if(size > 0)
		{
			int tag = readResourceByte() & 0xff;
			resourceTag = tag;
			if(tag >= 127)
			{
				resourceTag -= 127;
				resourceReady = true;
			}
			size--;
		}
		return size;
	}

	static final byte[] loadResourceBytesAt(int i2)
	{
		return loadResourceBytes(i2);
	}

	/**
	 * Skips forward by reading into the 256-byte scratch buffer, which also moves resourcePos; 600
	 * bytes take reads of 256, 256 and 88.
	 */
	private static void skipResource(int i2)
	{
		if(i2 == 0)
		{
			return;
		}
		if(resourceSource == 3)
		{
			resourcePos += i2;
			try
			{
				for(; i2 > 0; i2 = (int) (i2 - resourceStream.skip(i2)))
				{
				}
			}
			catch(Exception exception)
			{
			}
			return;
		}
		if(skipBuffer == null)
		{
			skipBuffer = new byte[256];
		}
		for(; i2 > 256; i2 -= 256)
		{
			readResourceBytes(skipBuffer, 0, 256);
		}

		if(i2 > 0)
		{
			readResourceBytes(skipBuffer, 0, i2);
		}
	}

	/**
	 * Returns -1 at end of stream and 0 if the read throws; resourcePos moves on either way.
	 */
	private static int readResourceByte()
	{
		int i2 = 0;
		try
		{
			i2 = resourceStream.read();
		}
		catch(Exception exception)
		{
		}
		resourcePos++;
		return i2;
	}

	private static int readResourceShort()
	{
		return readResourceByte() & 0xff | (readResourceByte() & 0xff) << 8;
	}

	/**
	 * Loops until i3 bytes have arrived, then moves resourcePos on by i3.
	 */
	private static int readResourceBytes(byte abyte0[], int i2, int i3)
	{
		int pos = 0;
		int remaining = i3;
		try
		{
			while(remaining > 0)
			{
				int read = resourceStream.read(abyte0, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch(Exception exception)
		{
		}
		resourcePos += i3;
		return i3;
	}

	/**
	 * Packed entries are unpacked first. Plain ones are parsed straight off the stream, and the
	 * cursor moves by the bytes the parser counted.
	 */
	static final Object loadResourceObject(int i2)
	{
		loadResourceSize(i2);
		streamBytesRead = 0;
		Object obj1;
		if(resourceReady)
		{
			byte abyte0[] = loadResourceBytes(i2);
			obj1 = readObject(new ByteArrayInputStream(abyte0));
		}
		else
		{
			obj1 = readObject(resourceStream);
			resourcePos += streamBytesRead;
		}
		return obj1;
	}

	/**
	 * Ids beyond the loaded blocks, and bytes that cannot be decoded, give an empty string.
	 */
	static String getResourceString(int i2)
	{
		if(i2 >= rawStrings.length)
		{
			return "";
		}
		try
		{
			return new String(rawStrings[i2], "UTF-8");
		}
		catch(Exception exception)
		{
			return "";
		}
	}

	// Range decoder: one adaptive bit
	private static int decodeBit(int i2)
	{
		// bound splits the range by the 11-bit chance of a 0; with range 2^32 - 1 and probability
		// 1024 it is about half. A 0 moves the probability up 1/32 of the way to 2048, and a 1
		// moves it down by 1/32.
		long bound = (lzmaRange >> 11) * lzmaProbs[i2];
		if(lzmaCode < bound)
		{
			lzmaRange = bound;
			lzmaProbs[i2] += 2048 - lzmaProbs[i2] >> 5;
			// When the range falls below 2^24, the next input byte is shifted in.
			if(lzmaRange < 16777216L)
			{
				lzmaCode = lzmaCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
				lzmaRange <<= 8;
			}
			return 0;
		}
		lzmaRange -= bound;
		lzmaCode -= bound;
		lzmaProbs[i2] -= lzmaProbs[i2] >> 5;
		if(lzmaRange < 16777216L)
		{
			lzmaCode = lzmaCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
			lzmaRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes j2 bits, most significant first, walking a tree from node 1; removing the leading 1
	 * at the end leaves 0..2^j2 - 1.
	 */
	private static int decodeBitTree(int i2, int j2)
	{
		int k2 = 1;
		for(int l2 = j2; l2 > 0; l2--)
		{
			k2 = (k2 << 1) + decodeBit(i2 + k2);
		}

		return k2 - (1 << j2);
	}

	/**
	 * Three tiers. A first choice bit of 0 gives 0..7 from a 3-bit tree per position state, a
	 * second choice bit of 0 gives 8..15, and otherwise 16..271 come from an 8-bit tree. Callers
	 * add 2.
	 */
	private static int decodeLength(int i2, int j2)
	{
		if(decodeBit(i2) == 0)
		{
			return decodeBitTree(i2 + 2 + (j2 << 3), 3);
		}
		if(decodeBit(i2 + 1) == 0)
		{
			return 8 + decodeBitTree(i2 + 130 + (j2 << 3), 3);
		}
		return 16 + decodeBitTree(i2 + 258, 8);
	}

	/**
	 * Like decodeBitTree, but the bits come least significant first.
	 */
	private static int decodeReverseBits(int i2, int j2)
	{
		int k2 = 1;
		int l2 = 0;
		for(int i3 = 0; i3 < j2; i3++)
		{
			int j3 = decodeBit(i2 + k2);
			k2 = (k2 << 1) + j3;
			l2 |= j3 << i3;
		}

		return l2;
	}

	private static void setClipBounds(Graphics graphics, int i2, int j2, int k2, int l2)
	{
		graphics.setClip(i2, j2, k2, l2);
	}

	static final void drawLine(Graphics graphics, int i2, int j2, int k2, int l2)
	{
		graphics.drawLine(i2, j2, k2, l2);
	}

	static final void fillRectangle(Graphics graphics, int i2, int j2, int k2, int l2)
	{
		graphics.fillRect(i2, j2, k2, l2);
	}

	static final void drawRectOutline(Graphics graphics, int i2, int j2, int k2, int l2)
	{
		graphics.drawRect(i2, j2, k2, l2);
	}

	/**
	 * Draws an ARGB array. Transform bit 4 swaps width and height before the pixels are
	 * transformed. The screen Graphics uses the fixed fpsDelay and fpsLimit limits; other targets
	 * use their clip's right and bottom edges.
	 */
	static final void drawTiles(Graphics graphics, int ai[], int offset, int scan, int x, int y, int width, int height, boolean alpha, boolean flag1, int transform, int l3)
	{
		if(transform != 0)
		{
			if((transform & 4) != 0)
			{
				int swap = width;
				width = height;
				height = swap;
				scan = width;
			}
			ai = SpriteSheet.transformRgb(ai, width, height, transform);
		}
		if(graphics == graphicsB)
		{
			drawTilesClipped(graphics, fpsDelay, fpsLimit, ai, scan, offset % scan, offset / scan, x, y, width, height, alpha);
			return;
		}
		drawTilesClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), ai, scan, offset % scan, offset / scan, x, y, width, height, alpha);
	}

	/**
	 * Trims the rectangle to the 0..maxX and 0..maxY range so drawRGB never gets a negative
	 * position; x = -5 with width 20 starts 5 pixels into each row and draws 15.
	 */
	private static void drawTilesClipped(Graphics graphics, int maxX, int maxY, int ai[], int scan, int srcX, int srcY, int x, int y, int width, int height, boolean alpha)
	{
		int offset = srcX + srcY * scan;
		if(x < maxX && x + width > 0 && y < maxY && y + height > 0)
		{
			int clipX = currentGraphics.getClipX();
			int clipY = currentGraphics.getClipY();
			int clipWidth = currentGraphics.getClipWidth();
			int clipHeight = currentGraphics.getClipHeight();
			if(clipX < maxX && clipX + clipWidth > 0 && clipY < maxY && clipY + clipHeight > 0)
			{
				if(x <= 0)
				{
					offset -= x;
					width += x;
					x = 0;
				}
				if(x + width >= maxX)
				{
					width = maxX - x;
				}
				if(y + height >= maxY)
				{
					height = maxY - y;
				}
				if(y <= 0)
				{
					offset -= y * scan;
					height += y;
					y = 0;
				}
				// Shift the pixels so that drawing starts at index 0
				if(offset > 0)
				{
					// The copy moves data inside the caller's array, which overwrites its first
					// pixels.
					int length = ai.length;
					int i6 = 0;
					for(int l5 = offset; l5 < length; l5++)
					{
						ai[i6++] = ai[l5];
					}
					offset = 0;
				}
				graphics.drawRGB(ai, offset, scan, x, y, width, height, alpha);
			}
		}
	}

	/**
	 * Copies ARGB pixels out of the image into ai through Image.getRGB.
	 */
	public static final void drawImagePixels(Image image, int ai[], int i2, int j2, int k2, int l2, int i3, int j3)
	{
		image.getRGB(ai, i2, j2, k2, l2, i3, j3);
	}

	// Header byte: high nibble element size, bit 3 wide count, low bits type
	private static Object readObject(InputStream inputstream)
	{
		Object obj = null;
		try
		{
			int header;
			// For example, header 0x12 (high nibble 1, bit 3 clear, type 2) is an int array with a
			// byte count and 16-bit elements. For int arrays, element size 0 reads signed bytes, 1
			// reads shorts and anything else reads ints.
			int i2 = (header = readStreamByte(inputstream)) >> 4;
			int k2 = header & 7;
			int j3;
			if((header & 8) != 0)
			{
				j3 = readStreamShort(inputstream);
			}
			else
			{
				j3 = readStreamByte(inputstream);
			}
			switch(k2)
			{
			case 0:
			{
				byte abyte0[] = new byte[j3];
				for(int j4 = 0; j4 < j3; j4++)
				{
					abyte0[j4] = (byte) readStreamByte(inputstream);
				}
				obj = abyte0;
				break;
			}

			case 1:
			{
				short aword0[] = new short[j3];
				if(i2 == 0)
				{
					for(int j5 = 0; j5 < j3; j5++)
					{
						aword0[j5] = (byte) readStreamByte(inputstream);
					}
				}
				else
				{
					for(int k5 = 0; k5 < j3; k5++)
					{
						aword0[k5] = (short) readStreamShort(inputstream);
					}
				}
				obj = aword0;
				break;
			}

			case 2:
			{
				int ai[] = new int[j3];
				if(i2 == 0)
				{
					for(int k4 = 0; k4 < j3; k4++)
					{
						ai[k4] = (byte) readStreamByte(inputstream);
					}
				}
				else
				if(i2 == 1)
				{
					for(int l4 = 0; l4 < j3; l4++)
					{
						ai[l4] = (short) readStreamShort(inputstream);
					}
				}
				else
				{
					for(int i5 = 0; i5 < j3; i5++)
					{
						ai[i5] = readStreamInt(inputstream);
					}
				}
				obj = ai;
				break;
			}

			// Types 3 to 7 are nested arrays: the low two bits pick byte, short or int, and each
			// element is a full record of its own. High nibble 2 makes 2-D arrays; other values
			// make 3-D.
			default:
			{
				Object aobj[];
				switch(k2 & 3)
				{
				case 0:
					if(i2 == 2)
					{
						aobj = new byte[j3][];
					}
					else
					{
						aobj = new byte[j3][][];
					}
					break;

				case 1:
					if(i2 == 2)
					{
						aobj = new short[j3][];
					}
					else
					{
						aobj = new short[j3][][];
					}
					break;

				default:
					if(i2 == 2)
					{
						aobj = new int[j3][];
					}
					else
					{
						aobj = new int[j3][][];
					}
					break;
				}
				for(int i4 = 0; i4 < j3; i4++)
				{
					aobj[i4] = readObject(inputstream);
				}
				obj = aobj;
				break;
			}
			}
		}
		catch(Exception exception)
		{
		}
		return obj;
	}

	/**
	 * Counts only bytes actually returned, not the -1 end marker.
	 */
	private static int readStreamByte(InputStream inputstream)
		throws IOException
	{
		int i2;
		if((i2 = inputstream.read()) >= 0)
		{
			streamBytesRead++;
		}
		return i2;
	}

	private static int readStreamShort(InputStream inputstream)
		throws IOException
	{
		return readStreamByte(inputstream) & 0xff | (readStreamByte(inputstream) & 0xff) << 8;
	}

	private static int readStreamInt(InputStream inputstream)
		throws IOException
	{
		return readStreamByte(inputstream) & 0xff | (readStreamByte(inputstream) & 0xff) << 8 | ((readStreamByte(inputstream) & 0xff) << 16 | (readStreamByte(inputstream) & 0xff) << 24);
	}

	/**
	 * Loops until j2 bytes are read, then adds j2 to streamBytesRead.
	 */
	private static int readFully(InputStream inputstream, byte abyte0[], int i2, int j2)
	{
		int pos = 0;
		int remaining = j2;
		try
		{
			while(remaining > 0)
			{
				int read = inputstream.read(abyte0, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch(Exception exception)
		{
		}
		streamBytesRead += j2;
		return j2;
	}

	/**
	 * Layout: a count, then count end offsets (offset 0 is implied), then the string bytes, whose
	 * length is the last offset. Returns the bytes consumed: the data plus 4 per offset, count
	 * included.
	 */
	private static int readStreamTable(InputStream inputstream)
	{
		try
		{
			stringOffsets = new int[(stringCount = readStreamInt(inputstream)) + 1];
			for(int i2 = 1; i2 < stringCount + 1; i2++)
			{
				stringOffsets[i2] = readStreamInt(inputstream);
			}

			stringData = new byte[stringOffsets[stringCount]];
			readFully(inputstream, stringData, 0, stringData.length);
		}
		catch(Exception exception)
		{
		}
		return stringData.length + (stringCount + 1 << 2);
	}

	/**
	 * Replaces the whole string table with entry i2 of pack s1 and decodes every string at once.
	 */
	static void loadStrings(String s1, int i2)
	{
		clearStrings();
		loadResourceSet(s1);
		loadResourceSize(i2);
		if(resourceReady)
		{
			byte abyte0[] = loadResourceBytes(i2);
			readStreamTable(new ByteArrayInputStream(abyte0));
		}
		else
		{
			readStreamTable(resourceStream);
		}
		releaseResources();
		finishStrings();
	}

	/**
	 * Handles 1-, 2- and 3-byte UTF-8; any other pattern makes the whole string empty. The 3-byte
	 * test comes first because 0xE0 lead bytes also pass the 2-byte mask; C3 A9 gives U+00E9.
	 */
	private static String decodeUtf8(byte abyte0[], int i2, int j2)
	{
		char ac[] = new char[j2];
		int k2 = 0;
		int l2 = i2;
		for(int i3 = i2 + j2; l2 < i3;)
		{
			if((abyte0[l2] & 0x80) == 0)
			{
				ac[k2++] = (char) abyte0[l2++];
			}
			else
			if((abyte0[l2] & 0xe0) == 224 && l2 + 2 < i3 && (abyte0[l2 + 1] & 0xc0) == 128 && (abyte0[l2 + 2] & 0xc0) == 128)
			{
				ac[k2++] = (char) ((abyte0[l2] & 0xf) << 12 | (abyte0[l2 + 1] & 0x3f) << 6 | abyte0[l2 + 2] & 0x3f);
				l2 += 3;
			}
			else
			if((abyte0[l2] & 0xc0) == 192 && l2 + 1 < i3 && (abyte0[l2 + 1] & 0xc0) == 128)
			{
				ac[k2++] = (char) ((abyte0[l2] & 0x1f) << 6 | abyte0[l2 + 1] & 0x3f);
				l2 += 2;
			}
			else
			{
				return "";
			}
		}

		return new String(ac, 0, k2);
	}

	/**
	 * Once finishStrings has run, ids index the cached array directly. Before that, an empty entry
	 * or any error gives null.
	 */
	static String getText(int i2)
	{
		if(resourceStrings != null)
		{
			return resourceStrings[i2];
		}
		try
		{
			int j2;
			if((j2 = stringOffsets[i2 + 1] - stringOffsets[i2]) == 0)
			{
				return null;
			}
			if(!stringEncoding.equals("UTF-8"))
			{
				return new String(stringData, stringOffsets[i2], j2, stringEncoding);
			}
			return decodeUtf8(stringData, stringOffsets[i2], j2);
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * Decodes every entry once, then frees the raw bytes and offsets.
	 */
	private static void finishStrings()
	{
		String as1[] = new String[stringCount];
		for(int i2 = 0; i2 < stringCount; i2++)
		{
			as1[i2] = getText(i2);
		}

		resourceStrings = as1;
		stringOffsets = null;
		stringData = null;
		System.gc();
	}

	private static void clearStrings()
	{
		if(resourceStrings != null)
		{
			for(int i2 = 0; i2 < stringCount; i2++)
			{
				resourceStrings[i2] = null;
			}

			resourceStrings = null;
		}
		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}

	/**
	 * Refills the 64x64 block only when the colour changes or the block is missing.
	 */
	public static void setLevelColor(int color)
	{
		if(color != levelColor || levelBuffer == null)
		{
			levelColor = color;
			if(levelBuffer == null)
			{
				levelBuffer = new int[4096];
			}
			int i2 = 4096;
			while(i2 > 0)
			{
				i2--;
				levelBuffer[i2] = color;
			}
		}
	}

	/**
	 * Fills the part of the rectangle inside the clip with levelBuffer pixels, blended by alpha,
	 * and restores the clip afterwards. Areas under 4096 pixels take one drawRGB with scan equal
	 * to the width; larger ones are tiled in 64x64 blocks clipped to the area.
	 */
	public static void fillArea(Graphics graphics, int i2, int j2, int k2, int l2)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = i2 > clipX ? i2 : clipX;
		int top = j2 > clipY ? j2 : clipY;
		int width = (i2 + k2 < clipX + clipWidth ? i2 + k2 : clipX + clipWidth) - left;
		int height = (j2 + l2 < clipY + clipHeight ? j2 + l2 : clipY + clipHeight) - top;
		if(width > 0 && height > 0)
		{
			setClipBounds(graphics, left, top, width, height);
			if(width * height < 4096)
			{
				drawTiles(graphics, levelBuffer, 0, width, left, top, width, height, true, true, 0, -1);
			}
			else
			{
				int right = width + left;
				int bottom = height + top;
				for(int x = left; x < right; x += 64)
				{
					for(int y = top; y < bottom; y += 64)
					{
						drawTiles(graphics, levelBuffer, 0, 64, x, y, 64, 64, true, true, 0, -1);
					}
				}
			}
			setClipBounds(graphics, clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Outlines the rectangle with drawLineAlpha, using the colour's top byte as alpha at both
	 * ends.
	 */
	static void drawBorder(Graphics graphics, int i2, int j2, int k2, int l2, int i3)
	{
		int alpha = i3 >>> 24;
		int rgb = i3 & 0xffffff;
		drawLineAlpha(graphics, i2 + 1, j2, i2 + k2, j2, rgb, alpha, alpha);
		drawLineAlpha(graphics, i2, j2, i2, j2 + l2, rgb, alpha, alpha);
		drawLineAlpha(graphics, i2 + k2, j2 + l2, i2 + k2, j2, rgb, alpha, alpha);
		drawLineAlpha(graphics, i2 + k2 + 1, j2 + l2, i2, j2 + l2, rgb, alpha, alpha);
	}

	private static final void drawSpan(Graphics graphics, int ai[], int i2, int scan, int x, int y, int width, int height, boolean alpha)
	{
		drawTiles(graphics, ai, 0, scan, x, y, width, height, alpha, true, 0, -1);
	}

	/**
	 * Modes 0 to 4 are also recorded in effectMask.
	 */
	static final void setPaintMode(int i2, boolean flag)
	{
		effectFlags |= 1 << i2;
		if((1 << i2 & 0x27f) != 0)
		{
			effectFlags &= ~0x27f;
		}
		if((1 << i2 & 0x1f) != 0)
		{
			effectMask |= 1 << i2;
		}
	}

	// Scaling, alpha and shine effects chosen by effectFlags
	static final int[] applyEffect(Graphics graphics, int rgb[], int x, int y, int width, int height, int transform, boolean hasAlpha, boolean blendDefault)
	{
		effectAlpha = hasAlpha;
		effectWidth = width;
		effectHeight = height;
		// The rotating flags in 0x1d80 transform the pixels first; transform bit 4 also swaps the
		// reported width and height.
		if((effectFlags & 0x1d80) != 0)
		{
			if((transform & 4) != 0)
			{
				effectWidth = height;
				effectHeight = width;
				width = effectWidth;
				height = effectHeight;
			}
			rgb = SpriteSheet.transformRgb(rgb, width, height, transform);
		}
		int pixels[] = SpriteSheet.getTempBuffer(rgb, width, height);
		int params[] = effectParams[(effectFlags & 0x800) != 0 ? 11 : (effectFlags & 0x400) != 0 ? 10 : 8];
		if((effectFlags & 0x800) != 0)
		{
			int mode;
			boolean blend = (mode = params[0]) == 1 ? false : mode == 2 ? true : blendDefault;
			if(params[1] == 100 && params[2] == -1)
			{
				return rgb;
			}
			int scale = params[1];
			int alpha = params[2];
			boolean processAlpha = hasAlpha;
			int length = rgb.length;
			int pos = 0;
			int dstWidth = width * scale / 100 + 1;
			int dstHeight = height * scale / 100 + 1;
			if(dstWidth > 0)
			{
				int rowsPerSpan;
				int rowsLeft = rowsPerSpan = pixels.length / dstWidth;
				int drawY = y;
				int stepX = divideRounded(width << 8, dstWidth << 8);
				int stepY = divideRounded(height << 8, dstHeight << 8);
				if(alpha < 0)
				{
					for(int row = 0, srcY = 0; row < dstHeight; row++, srcY += stepY)
					{
						int rowBase = (srcY >> 8) * width;
						for(int col = 0, srcX = 0; col < dstWidth; col++, srcX += stepX)
						{
							int index;
							if((index = rowBase + (srcX >> 8)) < length)
							{
								pixels[pos++] = rgb[index];
							}
							else
							{
								pixels[pos++] = 0;
							}
						}
						if(--rowsLeft == 0)
						{
							drawSpan(graphics, pixels, 0, dstWidth, x, drawY, dstWidth, rowsPerSpan, processAlpha);
							drawY += rowsPerSpan;
							rowsLeft = rowsPerSpan;
							pos = 0;
						}
					}
				}
				else
				if(!blend && !processAlpha)
				{
					processAlpha = true;
					int alphaBits = alpha << 24;
					for(int row = 0, srcY = 0; row < dstHeight; row++, srcY += stepY)
					{
						int rowBase = (srcY >> 8) * width;
						for(int col = 0, srcX = 0; col < dstWidth; col++, srcX += stepX)
						{
							int index;
							if((index = rowBase + (srcX >> 8)) < length)
							{
								pixels[pos++] = alphaBits | rgb[index] & 0xffffff;
							}
							else
							{
								pixels[pos++] = 0;
							}
						}
						if(--rowsLeft == 0)
						{
							drawSpan(graphics, pixels, 0, dstWidth, x, drawY, dstWidth, rowsPerSpan, true);
							drawY += rowsPerSpan;
							rowsLeft = rowsPerSpan;
							pos = 0;
						}
					}
				}
				else
				if(!blend && processAlpha)
				{
					processAlpha = true;
					int alphaBits = alpha << 24;
					for(int row = 0, srcY = 0; row < dstHeight; row++, srcY += stepY)
					{
						int rowBase = (srcY >> 8) * width;
						for(int col = 0, srcX = 0; col < dstWidth; col++, srcX += stepX)
						{
							int index;
							if((index = rowBase + (srcX >> 8)) < length)
							{
								int color;
								// Magenta marks transparent pixels
								if((color = rgb[index] & 0xffffff) != 16711935)
								{
									pixels[pos++] = alphaBits | color;
								}
								else
								{
									pixels[pos++] = 0;
								}
							}
							else
							{
								pixels[pos++] = 0;
							}
						}
						if(--rowsLeft == 0)
						{
							drawSpan(graphics, pixels, 0, dstWidth, x, drawY, dstWidth, rowsPerSpan, true);
							drawY += rowsPerSpan;
							rowsLeft = rowsPerSpan;
							pos = 0;
						}
					}
				}
				else
				{
					processAlpha = true;
					for(int row = 0, srcY = 0; row < dstHeight; row++, srcY += stepY)
					{
						int rowBase = (srcY >> 8) * width;
						for(int col = 0, srcX = 0; col < dstWidth; col++, srcX += stepX)
						{
							int index;
							if((index = rowBase + (srcX >> 8)) < length)
							{
								int alphaBits = (((rgb[index] >>> 24) * alpha >> 8) & 0xff) << 24;
								pixels[pos++] = alphaBits | rgb[index] & 0xffffff;
							}
							else
							{
								pixels[pos++] = 0;
							}
						}
						if(--rowsLeft == 0)
						{
							drawSpan(graphics, pixels, 0, dstWidth, x, drawY, dstWidth, rowsPerSpan, true);
							drawY += rowsPerSpan;
							rowsLeft = rowsPerSpan;
							pos = 0;
						}
					}
				}
				if(rowsLeft != rowsPerSpan)
				{
					drawSpan(graphics, pixels, 0, dstWidth, x, drawY, dstWidth, rowsPerSpan - rowsLeft, processAlpha);
				}
			}
			return null;
		}
		if((effectFlags & 0x400) != 0)
		{
			int mode;
			boolean blend = (mode = params[0]) == 1 ? false : mode == 2 ? true : blendDefault;
			int level = params[1];
			int count = width * height;
			int clamped = (level < 0 ? 0 : level > 255 ? 255 : level) & 0xff;
			if(blend)
			{
				while(count > 0)
				{
					count--;
					int alphaBits = ((rgb[count] >>> 24) * clamped >> 8 & 0xff) << 24;
					pixels[count] = rgb[count] & 0xffffff | alphaBits;
				}
			}
			else
			if(hasAlpha)
			{
				int alphaBits = clamped << 24;
				while(count > 0)
				{
					count--;
					if((rgb[count] & 0xffffff) != 16711935)
					{
						pixels[count] = rgb[count] & 0xffffff | alphaBits;
						continue;
					}
					pixels[count] = 0;
				}
			}
			else
			{
				int alphaBits = clamped << 24;
				while(count > 0)
				{
					count--;
					pixels[count] = rgb[count] & 0xffffff | alphaBits;
				}
			}
			effectAlpha = true;
			return pixels;
		}
		if((effectFlags & 0x80) == 0 && (effectFlags & 0x100) != 0)
		{
			int mode;
			boolean blend = (mode = params[0]) == 1 ? false : mode == 2 ? true : blendDefault;
			int start = params[1];
			int band = params[2];
			int color = params[3] & 0xffffff;
			int shift = params[5];
			int maxValue = (1 << shift) - 1;
			int pos = 0;
			if(params[4] != 0)
			{
				start = start - x - (band >> 1);
			}
			drawSpan(graphics, rgb, 0, width, x, y, width, height, true);
			if(!blend)
			{
				for(int row = 0; row < height; row++)
				{
					for(int col = 0; col < width; col++)
					{
						int value = 0;
						if(col > start && col < start + band && (rgb[pos] & ~0xffffff) != 0)
						{
							int distance = col - (start + (band >> 1));
							value = maxValue - (((distance < 0 ? -distance : distance) << shift) - 1) / (band >> 1);
						}
						pixels[pos] = (value & 0xff) << 24 | color;
						pos++;
					}
				}
			}
			else
			{
				for(int row = 0; row < height; row++)
				{
					for(int col = 0; col < width; col++)
					{
						int value = 0;
						if(col > start && col < start + band && (rgb[pos] & ~0xffffff) != 0)
						{
							int distance = col - (start + (band >> 1));
							value = maxValue - ((distance < 0 ? -distance : distance) << shift) / (band >> 1);
						}
						pixels[pos] = ((rgb[pos] >>> 24) * value >> 8 & 0xff) << 24 | color;
						pos++;
					}
				}
			}
			effectAlpha = true;
			return pixels;
		}
		return null;
	}

	// Direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
	public static void drawGradientRect(int x, int y, int width, int height, int startColor, int endColor, int direction)
	{
		int sr = startColor >> 16 & 0xff;
		int sg = startColor >> 8 & 0xff;
		int sb = startColor & 0xff;
		int er = endColor >> 16 & 0xff;
		int eg = endColor >> 8 & 0xff;
		int eb = endColor & 0xff;

		int rdis = er - sr;
		int gdis = eg - sg;
		int bdis = eb - sb;

		int right = x + width - 1;
		int down = y + height - 1;

		// Channels advance in 16.16 fixed point: red from 0 to 255 over 256 columns adds (255 <<
		// 16) / 255 = 65536, one level per column.
		int r = sr << 16;
		int g = sg << 16;
		int b = sb << 16;

		if(direction == 4)
		{
			int xdis = right - x;
			int rinc = (rdis << 16) / xdis;
			int ginc = (gdis << 16) / xdis;
			int binc = (bdis << 16) / xdis;
			for(int xi = right; xi >= x; xi--)
			{
				currentGraphics.setColor(0xff000000 | r >> 16 << 16 | g >> 16 << 8 | b >> 16);
				drawLine(currentGraphics, xi, y, xi, down);
				r += rinc;
				g += ginc;
				b += binc;
			}
			return;
		}
		if(direction == 8)
		{
			int xdis = right - x;
			int rinc = (rdis << 16) / xdis;
			int ginc = (gdis << 16) / xdis;
			int binc = (bdis << 16) / xdis;
			for(int xi = x; xi <= right; xi++)
			{
				currentGraphics.setColor(0xff000000 | r >> 16 << 16 | g >> 16 << 8 | b >> 16);
				drawLine(currentGraphics, xi, y, xi, down);
				r += rinc;
				g += ginc;
				b += binc;
			}
			return;
		}
		if(direction == 16)
		{
			int ydis = down - y;
			int rinc = (rdis << 16) / ydis;
			int ginc = (gdis << 16) / ydis;
			int binc = (bdis << 16) / ydis;
			for(int yi = down; yi >= y; yi--)
			{
				currentGraphics.setColor(0xff000000 | r >> 16 << 16 | g >> 16 << 8 | b >> 16);
				drawLine(currentGraphics, x, yi, right, yi);
				r += rinc;
				g += ginc;
				b += binc;
			}
			return;
		}
		if(direction == 32)
		{
			int ydis = down - y;
			int rinc = (rdis << 16) / ydis;
			int ginc = (gdis << 16) / ydis;
			int binc = (bdis << 16) / ydis;
			for(int yi = y; yi <= down; yi++)
			{
				currentGraphics.setColor(0xff000000 | r >> 16 << 16 | g >> 16 << 8 | b >> 16);
				drawLine(currentGraphics, x, yi, right, yi);
				r += rinc;
				g += ginc;
				b += binc;
			}
		}
	}

	// Anti-aliased line in 16.16 fixed point, alpha fading from a1 to a2
	private static void drawLineAlpha(Graphics g, int x1, int y1, int x2, int y2, int baseColor, int a1, int a2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;

		// X-major lines step one pixel in x and split coverage between the two nearest rows by the
		// fraction of y. Y-major lines do the same across columns. The end point itself is not
		// drawn.
		if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
		{
			// The endpoints swap so that the loop always runs forward, and the alpha ends swap
			// with them.
			if(x2 < x1)
			{
				int temp = x1;
				x1 = x2;
				x2 = temp;

				temp = y1;
				y1 = y2;
				y2 = temp;

				temp = a1;
				a1 = a2;
				a2 = temp;
			}
			dx = x2 - x1;
			dy = y2 - y1;

			int yinc = 0;
			if(dx != 0)
			{
				yinc = (dy << 16) / dx;
			}
			int y = (y1 << 16) + yinc;

			int ainc = 0;
			if(dx != 0)
			{
				ainc = (a2 - a1 << 16) / dx;
			}

			int[] colors = SpriteSheet.spanPixels;
			int a = a1 << 16;
			for(int x = x1; x < x2; x++)
			{
				int pos = y >> 16;
				int rem = y & 0xffff;
				// Coverage times alpha: the fraction's top 8 bits scale the 16.16 alpha into the
				// top byte. A point midway between rows (rem 0x8000) gives each pixel about half
				// the alpha.
				colors[0] = ((65535 - rem) >> 8) * a & ~0xffffff | baseColor;
				colors[1] = (rem >> 8) * a & ~0xffffff | baseColor;
				drawTiles(g, colors, 0, 1, x, pos, 1, 2, true, true, 0, -1);
				y += yinc;
				a += ainc;
			}
			return;
		}
		if(y2 < y1)
		{
			int temp = x1;
			x1 = x2;
			x2 = temp;

			temp = y1;
			y1 = y2;
			y2 = temp;

			temp = a1;
			a1 = a2;
			a2 = temp;
		}
		dx = x2 - x1;
		dy = y2 - y1;

		int xinc = 0;
		if(dy != 0)
		{
			xinc = (dx << 16) / dy;
		}
		// Starts one step in, the same as the x-major branch does for y.
		int x = (x1 << 16) + xinc;

		int ainc = 0;
		if(dy != 0)
		{
			ainc = (a2 - a1 << 16) / dy;
		}

		int a = a1 << 16;
		int[] colors = SpriteSheet.spanPixels;
		for(int y = y1; y < y2; y++)
		{
			int pos = x >> 16;
			int rem = x & 0xffff;
			colors[0] = ((65535 - rem) >> 8) * a & ~0xffffff | baseColor;
			colors[1] = (rem >> 8) * a & ~0xffffff | baseColor;
			drawTiles(g, colors, 0, 2, pos, y, 2, 1, true, true, 0, -1);
			x += xinc;
			a += ainc;
		}
	}

	// True when the pixel's alpha byte is 0 (LevelObject.extractPixels)
	static boolean isTransparent(int argb)
	{
		return (argb >>> 24) == 0;
	}

	/**
	 * Set by the cheat hotkey on the main menu (GameState.8); while set, the key sequences that
	 * unlock entries and finish rounds are checked.
	 */
	static boolean gameFlagA;

	/**
	 * Read by the level update (GameState.8) while a scroll runs; nothing sets it, so it stays
	 * false.
	 */
	static boolean gameFlagB;

	/**
	 * Read by the world map (GameState.7) before its stage and node hotkeys; set with gameFlagA by
	 * the main menu's hotkey.
	 */
	static boolean debugMode;

	/**
	 * Read by ItemList next to the outside service's marks on the main menu; nothing sets it, so
	 * it stays 0.
	 */
	static int hintState;

	/**
	 * Sheet of /19 entry 1, loaded by the loader screen (GameState.6); nothing in Game reads it.
	 */
	static SpriteSheet spriteFont;
}
