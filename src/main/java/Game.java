/*
 * Runs a full-screen MIDP canvas that drives the game. A thread repaints at a capped rate, and
 * each paint latches key and pointer input, updates the current GameState, paints it and then
 * draws the soft-key icons. The same class offers static services that the states call. These are
 * packed resource files with chunked offset tables and LZMA-packed entries, a string table, a
 * record-store save buffer, sound playback through Sprite, sliding popup panels and pixel drawing
 * helpers. Most of this lives in shared static fields, so loadResourceSet must precede
 * loadResourceBytes or loadResourceObject, and releaseResources ends each batch. saveStats writes the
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
	 * Per-sound value passed as the last argument of Sprite.playSound, indexed by sound id 0..34:
	 * fifteen zeros, then twenty ones.
	 */
	private static int[]             soundPriorities;
	/**
	 * MIME types of the sound formats, indexed by the format id that mediaType receives.
	 */
	private static String[]          mimeTypes;
	/**
	 * One byte per sound id. registerSound sets an entry to 1 when the data block was shorter than 20
	 * bytes, and playTone then returns without playing that id.
	 */
	private static byte[]            soundSkipped;
	public static boolean            forceEffects;
	/**
	 * Time of the last throttled cue (ids 21 and 22) in playEffect. It starts at -1, so the first
	 * such cue is never held back by the 700 ms rule.
	 */
	private long                     lastCueTime;
	/**
	 * When not -1, sizeChanged uses these instead of the reported size. The constructor sets
	 * 360x640, which matches the coordinates hard-coded throughout the painting code.
	 */
	private int                      forcedWidth;
	private int                      forcedHeight;
	public  String                   appVersion;
	/**
	 * Colour modes for loadSheet: with PAINT_ADD or PAINT_SUB the sheet's add or subtract pass
	 * runs on a palette before its cache is built.
	 */
	private static int               PAINT_NONE;
	private static int               PAINT_ADD;
	private static int               PAINT_SUB;
	/**
	 * Sprite ids for which loadSheet skips building palette caches. The array is empty, so every
	 * sheet gets cached.
	 */
	private static int[]             uncachedSpriteIds;
	/**
	 * Packed two-bit fields, bits 2*i and 2*i+1 for index i, written by setDifficulty and saved with the
	 * stats record.
	 */
	private int                      difficultyBits;
	private int                      difficultyBitsCopy;
	/**
	 * Bit sets stored in the stats record. unlockBits is used by markUnlocked, hardWinBits by markHardWin, rewardBits by
	 * markReward and allExtrasBits by markAllExtras; the short and byte fields keep only 16 and 8 bits.
	 */
	private short                    hardWinBits;
	public int                       unlockBits;
	private byte                     rewardBits;
	private byte                     allExtrasBits;
	private boolean                  statsK;
	public boolean                   soundEnabled;
	public boolean                   musicEnabled;
	public boolean                   option160;
	/**
	 * Per-level progress, ten entries per array, allocated in initGameState, zeroed by reset and
	 * written in saveStats order.
	 */
	public short[]                   levelPlays;
	public short[]                   levelBestTimes;
	public int[]                     levelTotalTimes;
	public int[]                     levelObjectsFound;
	public int[]                     levelExtrasFound;
	/**
	 * Five-entry records handled like the level arrays; saveStats first raises bestSessionRounds to sessionRounds
	 * when sessionRounds is larger.
	 */
	public short[]                   modePlays;
	public short[]                   modeWins;
	public short                     noughtsDraws;
	public short[]                   modeBestTimes;
	public int[]                     modeTotalTimes;
	public short                     bestSessionRounds;
	public short                     sessionRounds;
	/**
	 * Eight single-bit flags for markSeen and isSeen, stored as one byte in the stats
	 * record.
	 */
	private byte                     seenBits;
	// demoScene is the next demo scene of main-menu text 195 (GameState.recordRoundStats), sfxIndex the
	// byte returnToMenu clears; neither is saved: the record's first two bytes hold soundEnabled
	// and musicEnabled, the settings of the options screen.
	public static byte               demoScene;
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
	 * icons, and setSoftKeys keeps the previous pair in prevLeftSoftKey and prevRightSoftKey.
	 */
	static byte[]                    softKeys;
	/**
	 * Set once initSoftKeyFrames has filled softKeyFrames; paint draws soft-key icons only after that.
	 */
	private static boolean           softKeyFramesReady;
	static SpriteSheet               softKeySheet;
	/**
	 * Frame numbers in softKeySheet, indexed by label value. The highlighted look of a key is the
	 * following frame.
	 */
	private static byte[]            softKeyFrames;
	public static byte               prevLeftSoftKey;
	public static byte               prevRightSoftKey;
	/**
	 * Size of the soft-key icon frame, measured again on each paint and used to place icons 4
	 * pixels above the bottom edge.
	 */
	private static int               softKeyWidth;
	public static int                softKeyHeight;
	public static boolean            keepPrevSoftKeys;
	public static final int[]        menuWidgetSpreads;
	public static final int[]        menuWidgetSpeeds;
	/**
	 * Indexed by whole degrees 0..359 in sinDeg.
	 */
	static int[]                     sinTable;
	private static Random            random;
	public static SpriteSheet        uiSprites;
	private int                      panelWidth;
	private int                      panelHeight;
	/**
	 * Popup phase shared by every popup method: 1 slides in, 2 takes input, 3 slides out, 4 is
	 * finished and paints nothing.
	 */
	private static int               popupPhase;
	/**
	 * Kind of popup on show: 0 the menu list, 1 wrapped text, 2 label and value pairs.
	 */
	private static int               popupKind;
	/**
	 * Frame of uiSprites drawn as the panel. panelX is the panel's centre x, panelY its top,
	 * and panelHeight its height.
	 */
	private int                      panelFrame;
	private int                      panelX;
	private int                      panelY;
	private short                    textTimer;
	/**
	 * Per-entry x positions for marquee scrolling of long names, reallocated to the entry count
	 * whenever a list or pair popup starts.
	 */
	private short[]                  marqueeX;
	/**
	 * Scroll widget for lists of more than twelve rows and for long text. Its offset is in pixels
	 * within contentSize - viewSize.
	 */
	private Widget2                  scrollBar;
	private int                      scrollPos;
	private boolean                  flagY;
	private boolean                  slidesOut;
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
	boolean                          hasDetails;
	private Sprite                   pointerCursor;
	private String                   currentText;
	private int                      visibleLines;
	private int                      totalLines;
	private short[]                  lineWidths;
	private boolean                  showIcon;
	/**
	 * Pages loaded by showTextPages. Confirming shows pages[pageIndex + 1] until the last page,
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
	private boolean                  transitionDone;
	/**
	 * Range and position of the counter driven by updateTransition; transitionOut and transitionPos are
	 * reset by startTransitionOut and startTransitionIn.
	 */
	public static int                transitionTop;
	public static int                transitionBottom;
	public static int                transitionPos;
	/**
	 * Start of the 300 ms hold at the end of updateTransition, or -1 while not holding.
	 */
	private long                     holdStart;
	public static boolean            transitionOut;
	/**
	 * Wrap result for titleText in the button list; element 0 is the number of lines.
	 */
	private short[]                  titleLines;
	public int[]                     confirmChoices;
	private String                   titleText;
	private String[]                 listItems;
	/**
	 * Highlighted row of the button list. showNotify restores it from listIndexSaved.
	 */
	private int                      listIndex;
	private int                      listIndexSaved;
	private int                      listY;
	private int                      listWidth;
	/**
	 * Progress through the three key sequences; each position resets to 0 when a different key is
	 * newly pressed.
	 */
	private static int               tripleOneSeqPos;
	private static int               starPoundSeqPos;
	private static int               cheatKeySeqPos;
	private static int[]             tripleOneSeq;
	private static int[]             starPoundSeq;
	private static int[]             cheatKeySeq;
	public static final byte[]       ITEM_ORDER;
	public static final byte[][]     stageExtras;
	public static final byte[]       EXTRA_ITEMS;
	public static final byte[][]     SCENE_PAIRS;
	public static final byte[]       DISPLAY_ORDER;
	/**
	 * One slot per row of FrameTable.timeline. A slot stays null until its start time has
	 * passed, and is then kept even after it finishes.
	 */
	private ParticleSystem[]         particles;
	private long                     startTime;
	private boolean                  particlesDone;
	public static SpriteSheet        menuFont;
	public static SpriteSheet        textFont;
	public static SpriteSheet        progressSheet;
	public static SpriteSheet        effectSheet;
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
	 * Hit area of the first row, as last passed to rectHit or set by updateButtonList; later rows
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
	 * runningState is the state that runs; queuedState is a newly created state that paint swaps in, releasing
	 * the old one, before the next update.
	 */
	private GameState                runningState;
	private GameState                queuedState;
	/**
	 * Wrapper around the frame's Graphics. paint resets it each frame, and when it is null paint
	 * draws no state.
	 */
	private TranslatedGraphics       clipGraphics;
	private long                     lastFrameTime;
	private int                      frameDelta;
	/**
	 * Time added up by drawMessage; blinkOn flips each time it passes 500 ms, which makes the
	 * prompt blink.
	 */
	private static int               blinkTime;
	private static boolean           blinkOn;
	public static GameState          gameState;
	public static Sprite             hudCursor;
	/**
	 * Confirm animation. confirmActive is set on a choice, and while it is set animFrame counts down once
	 * per frame from confirmFrames (6). Handlers act when it reaches 0, and paint clears confirmActive and
	 * rewinds it once it drops below 0.
	 */
	public static boolean            confirmActive;
	public static int                confirmFrames;
	public static int                animFrame;
	public static int                pointerX;
	public static int                pointerY;
	/**
	 * Graphics of the frame being painted. drawTiles compares a target against screenGraphics to decide
	 * whether it is the screen.
	 */
	public static Graphics           currentGraphics = null;
	/**
	 * The same Graphics as currentGraphics, under the name other callers use; paint sets both.
	 */
	public static Graphics           graphics = null;
	private static Graphics          screenGraphics = null;
	/**
	 * Loop control: run keeps looping while this is at least 0. stopGame or any exception in paint
	 * or run sets it to -1.
	 */
	private static int               runState;
	private static long              paintTime;
	/**
	 * Right and bottom limits that drawTiles uses when drawing to the screen Graphics; startThread
	 * resets them to 360 and 640.
	 */
	private static int               screenRight = 360;
	private static int               screenBottom = 640;
	static Display                   display;
	/**
	 * Reentry guard for paint. It starts true so paint ignores calls until run clears it, and
	 * paint sets it for the length of one frame.
	 */
	private static boolean           paintBusy;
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
	 * totalFrameTime adds up frame time and frameCount counts frames since start.
	 */
	private static int               totalFrameTime;
	private static int               frameCount;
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
	 * keys; navKeyMapTable holds the codes -1 to -5.
	 */
	private static Hashtable         keyMapTable;
	private static Hashtable         navKeyMapTable;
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
	 * Where packs are read from; loadResourceSet always sets 1, which reads from the application
	 * jar.
	 */
	private static int               resourceSource;
	private static byte[]            resourceData;
	private static int               resourceBytePos;
	private static int               resourcePos;
	private static short             resourceTotal;
	private static int[]             resourceOffsets;
	private static short             resourceChunkCount;
	private static short[]           resourceIndex;
	private static int               resourceIndexPos;
	/**
	 * Tag byte of the entry last located, less 127 for packed entries; resourcePacked marks that
	 * the entry is packed.
	 */
	private static int               resourceTag;
	private static boolean           resourcePacked;
	/**
	 * Scratch buffer that forward skips read into, allocated once at 256 bytes.
	 */
	private static byte[]            skipBuffer;
	/**
	 * Byte blocks from pack /0, read once by loadAllSounds and turned into text by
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
	 * Bytes consumed by the object and table readers. loadResourceObject uses it to advance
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
	 * 4096-pixel block (64x64) filled with a single ARGB colour by setFillColor and drawn by
	 * fillArea.
	 */
	private static int               fillColor;
	private static int[]             fillBuffer;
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
		soundPriorities = new int[]
		{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
		};
		forceEffects = false;
		PAINT_NONE = 0;
		PAINT_ADD = 1;
		PAINT_SUB = 2;
		uncachedSpriteIds = new int[0];
		demoScene = 1;
		sfxIndex = 0;
		softKeys = new byte[] {-1, -1};
		softKeyFramesReady = false;
		softKeyFrames = new byte[8];
		prevLeftSoftKey = -1;
		prevRightSoftKey = -1;
		keepPrevSoftKeys = false;
		String[] stateNames = {"GAMESTATE_NONE", "GAMESTATE_SOUNDCONFIRM", "GAMESTATE_SPLASH", "GAMESTATE_INTRO",
				"GAMESTATE_PAUSE", "GAMESTATE_TITLE", "GAMESTATE_ACHIEVEMENTS", "GAMESTATE_SUBGAME",
				"GAMESTATE_HELP_ABOUT", "GAMESTATE_OPTION", "GAMESTATE_STATS", "GAMESTATE_LOADING", "GAMESTATE_MAP",
				"GAMESTATE_GMG", "GAMESTATE_UNLOCK"};
		menuWidgetSpreads = new int[] {16384, 8192, 12288, 4096};
		menuWidgetSpeeds = new int[] {150, 150, 150, 150};
		// Seeded from the clock, so rand and nextRange give different values on each run.
		random = new Random(System.currentTimeMillis());
		tripleOneSeqPos = 0;
		starPoundSeqPos = 0;
		cheatKeySeqPos = 0;
		// Internal key numbers as produced by mapKeyCode; 7 comes from Canvas.KEY_NUM1 (49), so
		// tripleOneSeq is three presses of that key. checkCheatKeys checks cheatKeySeq, checkStarPound
		// checks starPoundSeq and checkTripleOne checks tripleOneSeq.
		tripleOneSeq = new int[] {7, 7, 7};
		starPoundSeq = new int[] {16, 17};
		cheatKeySeq = new int[] {7, 13, 15, 9};
		ITEM_ORDER = new byte[] {5, 6, 19, 17, 14, 10, 12, 18, 2, 16, 0, 26, 3, 1, 4, 7, 11, 8};
		stageExtras = new byte[][] {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}};
		EXTRA_ITEMS = new byte[] {20, 25, 22, 23, 24};
		SCENE_PAIRS = new byte[][] {{19, 9}, {0, 1}, {2, 3}, {14, 8}, {6, 7}, {13, 15}, {2, 4}, {3, 11}, {7, 0}};
		DISPLAY_ORDER = new byte[] {0, 1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 23, 24, 22, 25, 30, 31, 32,
				15, 9};
		confirmActive = false;
		confirmFrames = 6;
		animFrame = 6;
	}

	/**
	 * Prepares 35 sound slots in Sprite and a matching soundSkipped array. If initSounds throws, soundSkipped
	 * is not assigned here and the error is only printed.
	 */
	static void initSounds()
	{
		try
		{
			Sprite.init(35);
			soundSkipped = new byte[35];
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Registers one sound's data with Sprite under id id, with tag being the entry's tag. Blocks
	 * shorter than 20 bytes are marked 1 in soundSkipped instead, so playTone skips them; load errors
	 * are printed and leave the entry at 0.
	 */
	private static void registerSound(byte[] data, int tag, int id)
	{
		if(data.length < 20)
		{
			soundSkipped[id] = 1;
			return;
		}
		soundSkipped[id] = 0;
		try
		{
			Sprite.loadSound(data, tag, id, false);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Stops channel 0 only while Sprite reports it as playing.
	 */
	private void stopIfPlaying(int channel)
	{
		if(!isSoundPlaying(0))
		{
			return;
		}
		Sprite.stopSound(0);
	}

	final void stopPlaying()
	{
		stopIfPlaying(0);
	}

	/**
	 * Stops channel 0; the loop runs once.
	 */
	final void stopAllLoop()
	{
		for(int i = 0; i < 1; i++)
		{
			stopIfPlaying(0);
		}
	}

	/**
	 * Returns without playing when soundSkipped marks the id as unusable; otherwise the sound plays on
	 * channel 0 with fixed arguments 1 and 100 and the caller's per-id value.
	 */
	private void playTone(int channel, int id, int loops, int priority)
	{
		if(soundSkipped[id] == 1)
		{
			return;
		}
		if(id >= 35)
		{
			id = 9;
		}
		Sprite.playSound(0, id, 1, 100, priority);
	}

	/**
	 * Gated by musicEnabled; the per-id value comes from soundPriorities.
	 */
	final void playSound(int id)
	{
		if(!musicEnabled)
		{
			return;
		}
		playTone(0, id, 1, soundPriorities[id]);
	}

	/**
	 * Effects play when soundEnabled or forceEffects is set, and never on top of a sound still
	 * playing on channel 0. Some ids share data and are remapped: 25 to 30, 17 to 20, 34 to 27 and
	 * 28 to 21, which is the same table loadSounds uses when loading.
	 */
	final void playEffect(int id)
	{
		if(!soundEnabled && !forceEffects)
		{
			return;
		}
		if(isSoundPlaying(0))
		{
			return;
		}
		if(id == 25)
		{
			id = 30;
		}
		if(id == 17)
		{
			id = 20;
		}
		if(id == 34)
		{
			id = 27;
		}
		// Ids 21 and 22 are held to one every 700 ms. The check runs before 28 is remapped to 21,
		// so a cue asked for as 28 is not held back.
		if(id == 22 || id == 21)
		{
			if(System.currentTimeMillis() - lastCueTime < 700L)
			{
				return;
			}
			lastCueTime = System.currentTimeMillis();
		}
		if(id == 28)
		{
			id = 21;
		}
		playTone(0, id, 1, soundPriorities[id]);
	}

	/**
	 * Loads all 35 sound entries of pack /3 into Sprite, after making sure the raw string blocks
	 * of pack /0 are in memory.
	 */
	final void loadAllSounds()
	{
		// The raw string blocks are read once from their own pack
		if(rawStrings == null)
		{
			// openResource replaces the shared resourceStream, so the stream in use is saved and
			// put back once the strings are read.
			InputStream previous = resourceStream;
			resourceStream = openResource("/0");
			int count;
			// Layout of /0: a count byte, then for each block a length byte and that many bytes,
			// so each block is at most 255 bytes long.
			rawStrings = new byte[count = readResourceByte()][];
			for(int i = 0; i < count; i++)
			{
				int length = readResourceByte();
				rawStrings[i] = new byte[length];
				readResourceBytes(rawStrings[i], 0, length);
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
		// Entry i of /3 is sound i. Locating an entry sets resourceTag, which registerSound receives
		// as its second argument.
		loadResourceSet("/3");
		for(int i = 0; i < 35; i++)
		{
			registerSound(loadResourceBytes(i), resourceTag, i);
		}
		// resourcePath stays set, so a later loadResourceSet("/3") skips the header and
		// loadResourceSize reopens the stream on demand.
		releaseResources();
	}

	/**
	 * Loads only the listed sound ids, remapped the same way as playEffect, so the id that is
	 * loaded is the one that will actually be played.
	 */
	final void loadSounds(int ids[])
	{
		loadResourceSet("/3");
		for(int i = 0; i < ids.length; i++)
		{
			int id;
			if((id = ids[i]) == 25)
			{
				id = 30;
			}
			if(id == 17)
			{
				id = 20;
			}
			if(id == 34)
			{
				id = 27;
			}
			if(id == 28)
			{
				id = 21;
			}
			registerSound(loadResourceBytes(id), resourceTag, id);
		}
		releaseResources();
	}

	/**
	 * True while Sprite reports channel channel as playing; any exception counts as not playing.
	 */
	static boolean isSoundPlaying(int channel)
	{
		try
		{
			return Sprite.isPlaying(channel);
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
	static String mediaType(int format)
	{
		return mimeTypes[format];
	}

	/**
	 * Loads entry entry of the current pack into a new SpriteSheet. Unless spriteId is listed in
	 * uncachedSpriteIds, caches are built for palettes 0..3 (mask 15), stopping at the sheet's
	 * palette count. Every bit of the mask is set, so no palette is skipped and the sheet is
	 * always marked cached.
	 */
	public static SpriteSheet loadSheet(int entry, int spriteId)
	{
		int mode = PAINT_NONE;
		int mask = 15;
		SpriteSheet sprite = new SpriteSheet();
		sprite.load(loadResourceBytes(entry), 0);
		boolean uncached = false;
		for(int i = 0; i < uncachedSpriteIds.length; i++)
		{
			if(uncachedSpriteIds[i] == spriteId)
			{
				uncached = true;
				break;
			}
		}
		if(!uncached)
		{
			boolean allBuilt = true;
			for(int palette = 0; mask >> palette != 0; palette++)
			{
				if(sprite.paletteCount <= palette)
				{
					break;
				}
				if((mask >> palette & 1) != 0)
				{
					if(mode != PAINT_NONE)
					{
						if(mode == PAINT_ADD)
						{
							sprite.applyAddMode(palette, 0);
						}
						else
						if(mode == PAINT_SUB)
						{
							sprite.applySubMode(palette);
						}
					}
					sprite.buildCache(palette, 0, -1, -1);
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
	 * Reads entry entry of pack pack, closes the pack stream and hands the bytes to Image.createImage.
	 */
	public static Image loadImage(String pack, int entry)
	{
		loadResourceSet(pack);
		byte data[] = loadResourceBytes(entry);
		releaseResources();
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Checks the shared GameState counters against one fixed pair of values.
	 */
	public static boolean isAtFinalNode()
	{
		if(GameState.startStage == 9 && GameState.reachedNode == 2)
		{
			return true;
		}
		return false;
	}

	public static boolean levelReady(int level)
	{
		if(level == 9 && GameState.reachedNode > 0)
		{
			return true;
		}
		return false;
	}

	public static boolean isFrontier(int stage, int node)
	{
		if(stage == GameState.startStage && node == GameState.reachedNode)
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
	 * True if any level or bonus record has a nonzero first value, or option160 is false; these
	 * fields all hold those values right after reset.
	 */
	public final boolean hasSavedProgress()
	{
		for(byte i = 0; i < 10; i++)
		{
			if(levelPlays[i] != 0)
			{
				return true;
			}
		}

		for(byte i = 0; i < 5; i++)
		{
			if(modePlays[i] != 0)
			{
				return true;
			}
		}

		if(!option160)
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
		option160 = true;
		difficultyBits = 4194303;
		difficultyBitsCopy = 4194303;
		GameState.startStage = 0;
		GameState.reachedNode = 0;
		for(int i = 0; i < 10; i++)
		{
			levelPlays[i] = 0;
			levelBestTimes[i] = 0;
			levelTotalTimes[i] = 0;
			levelObjectsFound[i] = 0;
			levelExtrasFound[i] = 0;
		}

		for(int i = 0; i < 5; i++)
		{
			modePlays[i] = 0;
			modeWins[i] = 0;
			modeBestTimes[i] = 0;
			modeTotalTimes[i] = 0;
		}

		noughtsDraws = 0;
		bestSessionRounds = 0;
		sessionRounds = 0;
		unlockBits = 0;
		hardWinBits = 0;
		rewardBits = 0;
		allExtrasBits = 0;
		seenBits = 0;
		GameState.inSubLevel = true;
		GameState.musicEnabled = false;
	}

	/**
	 * Starts a new run of rounds: sessionRounds counts again from 0, while bestSessionRounds keeps the highest count
	 * reached so far.
	 */
	public final void beginSession()
	{
		sessionRounds = 0;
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
			writeInt(difficultyBits);
			writeInt(difficultyBitsCopy);
			writeBoolean(option160);
			for(int i = 0; i < 10; i++)
			{
				writeShort(levelPlays[i]);
				writeShort(levelBestTimes[i]);
				writeInt(levelTotalTimes[i]);
				writeInt(levelObjectsFound[i]);
				writeInt(levelExtrasFound[i]);
			}

			for(int i = 0; i < 5; i++)
			{
				writeShort(modePlays[i]);
				writeShort(modeWins[i]);
				writeShort(modeBestTimes[i]);
				writeInt(modeTotalTimes[i]);
			}

			// bestSessionRounds is first raised to sessionRounds when that is larger, so the stored value keeps the
			// best of the two.
			bestSessionRounds = (short) max(bestSessionRounds, sessionRounds);
			writeShort(bestSessionRounds);
			writeInt(unlockBits);
			writeShort(hardWinBits);
			writeByte(rewardBits);
			writeByte(allExtrasBits);
			writeByte(seenBits);
			writeShort(noughtsDraws);
			closeStore();
			return storeMode == STORE_CLOSED;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	// Each entry keeps two bits; the first set is mirrored into the second
	public final void setDifficulty(boolean primary, byte level, byte value)
	{
		byte shift;
		// Index level selects bits 2*level and 2*level+1. For example, level = 3 gives shift 6, clears mask
		// 0xC0 and ORs in (value & 3) << 6; index 0 uses shift 0 through the > 0 test.
		int masked = (primary ? difficultyBits : difficultyBitsCopy) & ~((shift = (byte) (level << 1)) > 0 ? 3 << shift : 3);
		int bits = masked | (shift > 0 ? (value & 3) << shift : value & 3);
		if(primary)
		{
			difficultyBits = bits;
			setDifficulty(false, level, value);
			return;
		}
		difficultyBitsCopy = bits;
	}

	/**
	 * Extracts bits 2*level and 2*level+1 of difficultyBits, or of difficultyBitsCopy when primary is false; for example, level = 3
	 * with primary true returns (difficultyBits >> 6) & 3.
	 */
	public final byte getDifficulty(boolean primary, byte level)
	{
		int bits = primary ? difficultyBits : difficultyBitsCopy;
		byte shift;
		if((shift = (byte) (level << 1)) > 0)
		{
			return (byte) (bits >> shift & 3);
		}
		return (byte) (bits & 3);
	}

	/**
	 * True when id appears in ByteConstants.excludedIds; markUnlocked ignores such ids.
	 */
	public static boolean isExcluded(byte id)
	{
		for(byte i = 0; i < ByteConstants.excludedIds.length; i++)
		{
			if(id == ByteConstants.excludedIds[i])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the entries of values that fall in from..to, counting duplicates, then counts the next
	 * count values after to recursively, so the range keeps extending while entries are found. For
	 * example, with {3,4,6} and range 1..3: 1..3 finds 1, 4..4 finds 1, 5..5 finds 0, giving 2.
	 */
	public final byte countRange(byte from, byte to, byte[] values)
	{
		byte count = 0;
		for(byte value = from; value <= to; value++)
		{
			for(byte i = 0; i < values.length; i++)
			{
				if(value == values[i])
				{
					count++;
				}
			}
		}
		if(count != 0)
		{
			count += countRange((byte) (to + 1), (byte) (to + count), values);
		}
		return count;
	}

	/**
	 * Sets bit id of unlockBits unless the id is excluded; 0 and negative ids both map to bit 0.
	 */
	public final void markUnlocked(byte id)
	{
		if(isExcluded(id))
		{
			return;
		}
		unlockBits |= id > 0 ? 1 << id : 1;
	}

	/**
	 * Uses the same index rule as markUnlocked.
	 */
	public final boolean isUnlocked(byte id)
	{
		return (unlockBits & (id > 0 ? 1 << id : 1)) > 0;
	}

	public final void markHardWin(byte id)
	{
		hardWinBits |= id > 0 ? 1 << id : 1;
	}

	public final boolean hasHardWin(byte id)
	{
		return (hardWinBits & (id > 0 ? 1 << id : 1)) > 0;
	}

	/**
	 * rewardBits is a byte, so the compound OR keeps only bits 0..7.
	 */
	public final void markReward(byte id)
	{
		rewardBits |= id > 0 ? 1 << id : 1;
	}

	public final boolean hasReward(byte id)
	{
		return (rewardBits & (id > 0 ? 1 << id : 1)) > 0;
	}

	public final void markAllExtras(byte id)
	{
		allExtrasBits |= id > 0 ? 1 << id : 1;
	}

	public final boolean hasAllExtras(byte id)
	{
		return (allExtrasBits & (id > 0 ? 1 << id : 1)) > 0;
	}

	/**
	 * Bit bit of seenBits; only 0..7 survive the narrowing to byte.
	 */
	public final void markSeen(int bit)
	{
		seenBits |= 1 << bit;
	}

	public final boolean isSeen(int bit)
	{
		return (seenBits & 1 << bit) != 0;
	}

	/**
	 * Selects a store and drops any current buffer without writing it, so a pending write must be
	 * closed with closeStore first.
	 */
	private void setStoreName(String name)
	{
		storeName = name;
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
			catch(Exception closeError)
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
			catch(Exception closeError)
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
		boolean value = storeBuffer[storePos] != 0;
		storePos++;
		return value;
	}

	private int readByte()
	{
		int value = storeBuffer[storePos] & 0xff;
		storePos++;
		return value;
	}

	/**
	 * Returns 0..65535, and callers cast to short to get the sign back. Low byte first: the bytes
	 * {0x34, 0x12} give 0x1234.
	 */
	private int readShort()
	{
		int value;
		if(bigEndian)
		{
			value = (storeBuffer[storePos] & 0xff) << 8 | storeBuffer[storePos + 1] & 0xff;
		}
		else
		{
			value = (storeBuffer[storePos + 1] & 0xff) << 8 | storeBuffer[storePos] & 0xff;
		}
		storePos += 2;
		return value;
	}

	private int readInt()
	{
		int value;
		if(bigEndian)
		{
			value = (storeBuffer[storePos] & 0xff) << 24 | (storeBuffer[storePos + 1] & 0xff) << 16 | (storeBuffer[storePos + 2] & 0xff) << 8 | storeBuffer[storePos + 3] & 0xff;
		}
		else
		{
			value = (storeBuffer[storePos + 3] & 0xff) << 24 | (storeBuffer[storePos + 2] & 0xff) << 16 | (storeBuffer[storePos + 1] & 0xff) << 8 | storeBuffer[storePos] & 0xff;
		}
		storePos += 4;
		return value;
	}

	/**
	 * When the buffer is full it doubles before the byte is stored; every write marks the buffer
	 * dirty.
	 */
	private void writeBoolean(boolean value)
	{
		if(storePos == storeSize)
		{
			growStoreBuffer();
		}
		storeBuffer[storePos] = (byte) (value ? 1 : 0);
		storePos++;
		storeDirty = true;
	}

	private void writeByte(int value)
	{
		if(storePos == storeSize)
		{
			growStoreBuffer();
		}
		storeBuffer[storePos] = (byte) value;
		storePos++;
		storeDirty = true;
	}

	/**
	 * Needs two free bytes, so the buffer grows when storePos >= storeSize - 1; at size 128 and
	 * position 127 it doubles to 256.
	 */
	private void writeShort(int value)
	{
		if(storePos >= storeSize - 1)
		{
			growStoreBuffer();
		}
		if(bigEndian)
		{
			storeBuffer[storePos] = (byte) (value >>> 8);
			storeBuffer[storePos + 1] = (byte) value;
		}
		else
		{
			storeBuffer[storePos + 1] = (byte) (value >>> 8);
			storeBuffer[storePos] = (byte) value;
		}
		storePos += 2;
		storeDirty = true;
	}

	/**
	 * Needs four free bytes. An exception skips the value without moving storePos.
	 */
	private void writeInt(int value)
	{
		try
		{
			if(storePos >= storeSize - 3)
			{
				growStoreBuffer();
			}
			if(bigEndian)
			{
				storeBuffer[storePos] = (byte) (value >>> 24);
				storeBuffer[storePos + 1] = (byte) (value >>> 16);
				storeBuffer[storePos + 2] = (byte) (value >>> 8);
				storeBuffer[storePos + 3] = (byte) value;
			}
			else
			{
				storeBuffer[storePos + 3] = (byte) (value >>> 24);
				storeBuffer[storePos + 2] = (byte) (value >>> 16);
				storeBuffer[storePos + 1] = (byte) (value >>> 8);
				storeBuffer[storePos] = (byte) value;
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
	private static boolean storeExists(String name)
	{
		try
		{
			RecordStore store;
			if((store = RecordStore.openRecordStore(name, false)) == null)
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
		byte grown[] = new byte[storeSize << 1];
		System.arraycopy(storeBuffer, 0, grown, 0, storeSize);
		storeSize <<= 1;
		storeBuffer = grown;
	}

	/**
	 * Sets the left and right soft-key labels. Unless keepPrevSoftKeys is set, the previous pair is first
	 * copied to prevLeftSoftKey and prevRightSoftKey.
	 */
	public static void setSoftKeys(byte left, byte right)
	{
		if(!keepPrevSoftKeys)
		{
			prevLeftSoftKey = softKeys[0];
			prevRightSoftKey = softKeys[1];
		}
		softKeys[0] = left;
		softKeys[1] = right;
	}

	/**
	 * Fills the label-to-frame table once; calls after the first return at once.
	 */
	public static void initSoftKeyFrames()
	{
		if(softKeyFramesReady)
		{
			return;
		}
		softKeyFrames[2] = 0;
		softKeyFrames[0] = 2;
		softKeyFrames[1] = 6;
		softKeyFrames[3] = 4;
		softKeyFrames[4] = 8;
		softKeyFrames[7] = 10;
		softKeyFramesReady = true;
	}

	/**
	 * Builds a pack path counted on from /5; for example, packPath(3) returns "/8".
	 */
	public static String packPath(int offset)
	{
		return (new StringBuffer()).append("/").append(Integer.parseInt("/5".substring(1)) + offset).toString();
	}

	/**
	 * addLine leaves its result in the static SpriteSheet.stringWidth, which is read
	 * right after.
	 */
	public static int measureText(SpriteSheet font, String text)
	{
		font.measureLine(text, null);
		return SpriteSheet.stringWidth;
	}

	/**
	 * Maps a label value to a Graphics anchor from a fixed table; any value not listed gives 0.
	 */
	public static int anchor(byte flags)
	{
		if(flags == 1)
		{
			return Graphics.HCENTER;
		}
		if(flags == 2)
		{
			return Graphics.RIGHT;
		}
		if(flags == 4)
		{
			return Graphics.BOTTOM;
		}
		if(flags == 8)
		{
			return Graphics.LEFT;
		}
		if(flags == 9)
		{
			return Graphics.TOP | Graphics.LEFT;
		}
		if(flags == 3)
		{
			return Graphics.TOP | Graphics.RIGHT;
		}
		if(flags == 6)
		{
			return Graphics.BOTTOM | Graphics.RIGHT;
		}
		if(flags == 12)
		{
			return Graphics.BOTTOM | Graphics.LEFT;
		}
		if(flags == 16)
		{
			return Graphics.HCENTER | Graphics.VCENTER;
		}
		return 0;
	}

	/**
	 * Scanning resumes after each match, so inserted text is never searched again;
	 * replaceAll("aaa", "aa", "b") gives "ba".
	 */
	public static String replaceAll(String text, String target, String replacement)
	{
		int start = 0;
		int found = 0;
		int targetLength = target.length();
		StringBuffer buffer = new StringBuffer(text.length());
		while((found = text.indexOf(target, start)) >= 0)
		{
			buffer.append(text.substring(start, found));
			buffer.append(replacement);
			start = found + targetLength;
		}
		buffer.append(text.substring(start));
		return buffer.toString();
	}

	/**
	 * Seconds to mm:ss with zero padding: 125 gives "02:05", and minutes above 99 print all their
	 * digits.
	 */
	public static String formatTime(int seconds)
	{
		int minutes = seconds / 60;
		int secs = seconds % 60;
		return (new StringBuffer()).append(minutes >= 10 ? String.valueOf(minutes) : (new StringBuffer()).append("0").append(String.valueOf(minutes)).toString()).append(":").append(secs >= 10 ? String.valueOf(secs) : (new StringBuffer()).append("0").append(String.valueOf(secs)).toString()).toString();
	}

	/**
	 * Negative angles use sin(-x) = -sin(x); any multiple of 360 wraps to the start of the table.
	 */
	public static int sinDeg(int degrees)
	{
		if(degrees >= 0)
		{
			return sinTable[degrees % 360];
		}
		else
		{
			return -sinTable[-degrees % 360];
		}
	}

	public static int absInt(int value)
	{
		if(value >= 0)
		{
			return value;
		}
		else
		{
			return -value;
		}
	}

	public static int max(int a, int b)
	{
		if(a > b)
		{
			return a;
		}
		else
		{
			return b;
		}
	}

	public static int min(int a, int b)
	{
		if(a < b)
		{
			return a;
		}
		else
		{
			return b;
		}
	}

	/**
	 * Returns low for values below low and high for values above high.
	 */
	public static int clamp(int value, int low, int high)
	{
		if(value < low)
		{
			return low;
		}
		if(value > high)
		{
			return high;
		}
		else
		{
			return value;
		}
	}

	public static int squareInt(int value)
	{
		return value * value;
	}

	// Integer square root
	public static int sqrtInt(int value)
	{
		if(value < 0)
		{
			return -1;
		}
		// twiceRoot holds twice the root found so far. For each bit k it tries adding 2^k and subtracts
		// (2*root + 2^k) * 2^k when that fits. For example, 10 leaves remainder 6 and twiceRoot = 4 after
		// k = 1; the final check adds one more unit, so the result is 3.
		int twiceRoot = 0;
		for(int bit = 15; bit > 0; bit--)
		{
			int trial = twiceRoot + (1 << bit);
			if(value >= trial << bit)
			{
				value -= trial << bit;
				twiceRoot |= 2 << bit;
			}
		}

		if(value >= twiceRoot + 1)
		{
			twiceRoot |= 2;
		}
		return twiceRoot >> 1;
	}

	/**
	 * Math.abs of the remainder keeps the result in 0..bound-1.
	 */
	public static int rand(int bound)
	{
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Result in low..high-1.
	 */
	public static int nextRange(int low, int high)
	{
		return low + Math.abs(random.nextInt() % (high - low));
	}

	public static int lerpInt(int from, int to, int t)
	{
		return lerpEase(from, to, t, 0);
	}

	/**
	 * t is an 8-bit fraction where 256 means the end value. A negative ease eases in toward
	 * t*t/256, and a positive one eases out toward 256 - (256-t)^2/256, scaled by |ease|/256. For
	 * example, lerpEase(0, 100, 128, 0) is 50; with ease = 256, t becomes 192 and the result is 75.
	 */
	public static int lerpEase(int from, int to, int t, int ease)
	{
		if(ease < 0)
		{
			t -= ((t * t >> 8) - t) * ease >> 8;
		}
		else
		if(ease > 0)
		{
			int rest = 256 - t;
			t += ((256 - (rest * rest >> 8)) - t) * ease >> 8;
		}
		return from + ((to - from) * t >> 8);
	}

	/**
	 * Same curve as lerpEase in 16.16 fixed point, with longs to avoid overflow; the result is
	 * written into result and returned.
	 */
	public static Point lerpPoint(Point result, Point from, Point to, int step, int easing)
	{
		long fromX = from.x;
		long fromY = from.y;
		long toX = to.x;
		long toY = to.y;
		long t = step;
		long ease = easing;
		if(ease < 0L)
		{
			t -= ((t * t >> 16) - t) * ease >> 16;
		}
		else
		if(ease > 0L)
		{
			long rest = 0x10000L - t;
			t += ((0x10000L - (rest * rest >> 16)) - t) * ease >> 16;
		}
		result.x = (int) (fromX + ((toX - fromX) * t >> 16));
		result.y = (int) (fromY + ((toY - fromY) * t >> 16));
		return result;
	}

	/**
	 * Boxes are given as corner pairs, ax1, ay1 to ax2, ay2 against bx1, by1 to bx2, by2. Edges that only
	 * touch do not count as overlap.
	 */
	public static boolean rectsOverlapInt(int ax1,
	                                      int ay1,
	                                      int ax2,
	                                      int ay2,
	                                      int bx1,
	                                      int by1,
	                                      int bx2,
	                                      int by2)
	{
		if(ax2 <= bx1 || ax1 >= bx2 || ay2 <= by1 || ay1 >= by2)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * aTopLeft and aBottomRight are the top-left and bottom-right corners of the first box, bTopLeft and bBottomRight those of
	 * the second.
	 */
	public static boolean overlapsPoints(Point aTopLeft, Point aBottomRight, Point bTopLeft, Point bBottomRight)
	{
		if(aBottomRight.x <= bTopLeft.x || aTopLeft.x >= bBottomRight.x || aBottomRight.y <= bTopLeft.y || aTopLeft.y >= bBottomRight.y)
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
	public static boolean overlapsArrays(int a[], int b[])
	{
		if(a[2] <= b[0] || a[0] >= b[2] || a[3] <= b[1] || a[1] >= b[3])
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
	 * -panelWidth/2, half off the left edge, so that updatePopup can slide it in. It also records
	 * the top y and height.
	 */
	private void openPanel(int top, boolean flag, int height)
	{
		clearPointer();
		panelWidth = uiSprites.frameWidth(4);
		panelHeight = height;
		slidesOut = true;
		panelX = -panelWidth / 2;
		panelY = top;
		flagY = flag;
		panelFrame = 5;
		popupPhase = 1;
	}

	public final void startSelect(LevelObject items[], int count, int preselected, boolean selectable)
	{
		firstRow = 0;
		scrolls = false;
		popupKind = 0;
		menuItems = items;
		selected = preselected;
		itemCount = count;
		hasDetails = selectable;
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
		int height = 25 + min(itemCount, 12) * 30 + 20;
		openPanel(200, true, height);
		// More than twelve entries need a scroll bar
		if(12 < itemCount)
		{
			scrolls = true;
			scrollBar = new Widget2(2, false, (byte) 0, (byte) 3);
			scrollBar.position.y = panelY;
			scrollBar.style = 5;
			scrollBar.height = height;
			scrollBar.contentSize = itemCount * lineHeight(menuFont);
			scrollBar.viewSize = 12 * lineHeight(menuFont);
			scrollBar.visible = scrollBar.viewSize < scrollBar.contentSize;
			// When the preselected entry lies beyond row 12, the list opens scrolled so that entry
			// is the last visible row. preselected = 15 gives firstRow 4, and the bar offset is four equal
			// steps, capped at its maximum.
			if(preselected != -1 && preselected >= 12)
			{
				firstRow = preselected - 12 + 1;
				scrollBar.pos = min((scrollBar.contentSize - scrollBar.viewSize) / (itemCount - 12) * firstRow, scrollBar.contentSize - scrollBar.viewSize);
				scrollPos = scrollBar.pos;
			}
			scrollBar.update();
		}

		marqueeX = new short[count];
	}

	/**
	 * Loads string ids firstId..lastId inclusive as pages and shows the first; 100..102 gives three pages.
	 */
	public final void showTextPages(int firstId, int lastId, boolean flag, int maxLines)
	{
		int count = lastId - firstId + 1;
		String texts[] = new String[count];
		for(int i = 0; i < count; i++)
		{
			texts[i] = getText(firstId + i);
		}

		setText(texts[0], true, 10, false);
		pageCount = count;
		pages = texts;
		pageIndex = 0;
	}

	public final void showDialog(String text, boolean flag, int maxLines)
	{
		setText(text, flag, 10, false);
		pageCount = 1;
	}

	/**
	 * Wraps the text to the panel width less 48; wrapText returns the line count in element 0. At
	 * most maxLines lines are visible, and the scroll bar covers the whole text. The panel is 30 pixels
	 * taller than the visible lines.
	 */
	private void setText(String text, boolean flag, int maxLines, boolean flag1)
	{
		panelWidth = uiSprites.frameWidth(4);
		currentText = text;
		showIcon = false;
		lineWidths = menuFont.wrapText(currentText, panelWidth - 48, false);
		if(lineWidths[0] > maxLines)
		{
			visibleLines = maxLines;
		}
		else
		{
			visibleLines = lineWidths[0];
		}
		totalLines = lineWidths[0];
		int height = visibleLines * lineHeight(menuFont) + 30;
		if(GameState.currentState == 11)
		{
		}
		openPanel(230, flag, height);
		scrollBar = new Widget2(2, false, (byte) 0, (byte) 3);
		scrollBar.position.y = panelY;
		scrollBar.style = 5;
		scrollBar.height = height;
		scrollBar.contentSize = totalLines * lineHeight(menuFont);
		scrollBar.viewSize = visibleLines * lineHeight(menuFont);
		scrollBar.visible = scrollBar.viewSize < scrollBar.contentSize;
		scrollBar.update();
		popupKind = 1;
	}

	/**
	 * Lays currentText out again while keeping the phase, x position and page count, so moving to
	 * the next page does not replay the slide-in.
	 */
	public final void restartText()
	{
		if(popupKind != 1)
		{
			return;
		}
		int savedPhase = popupPhase;
		int savedX = panelX;
		int savedPageCount = pageCount;
		showDialog(currentText, flagY, 10);
		popupPhase = savedPhase;
		panelX = savedX;
		pageCount = savedPageCount;
	}

	/**
	 * items holds labels and values alternately, so there is one row per pair; the height is 40
	 * plus 30 per pair.
	 */
	public final void showPairs(String items[], String footer)
	{
		int height = 40 + items.length / 2 * 30;
		footerText = footer;
		if(footerText != null)
		{
			footerText = (new StringBuffer()).append("\\1").append(getText(174)).append("\\0").append(footer).toString();
			lineWidths = menuFont.wrapText(footerText, panelWidth - 48, false);
			short lines = lineWidths[0];
			height += lines * menuFont.getHeight() + (lines - 1) * menuFont.getSpacing();
		}
		openPanel(230, false, height);
		this.options = items;
		popupKind = 2;
		marqueeX = new short[this.options.length];
	}

	/**
	 * Draws the popup that popupKind selects at the current slide position. The black body and
	 * frame panelFrame come first, except on the menu's detail view, which draws its own frame.
	 */
	public final void paintOverlay(TranslatedGraphics gfx)
	{
		if(popupPhase == 4)
		{
			return;
		}
		if(popupKind != 0 || popupKind == 0 && menuPage == 0)
		{
			gfx.setColor(0);
			gfx.fillRect(panelX + uiSprites.frameOffsetX(4), panelY, panelWidth, panelHeight);
			uiSprites.drawFrame(currentGraphics, panelFrame, panelX, panelY, 0, 0, 0);
		}

		switch(popupKind)
		{
		case 0:
			switch(menuPage)
			{
			case 0:
			{
				textFont.drawText(currentGraphics, getText(192), panelX, panelY + 10, Graphics.TOP | Graphics.HCENTER);
				if(scrollBar != null && scrollBar.visible)
				{
					scrollBar.position.x = panelX + (panelWidth >> 1);
					scrollBar.paint(gfx);
				}
				int rowX = panelX - (panelWidth >> 1) + 50;
				// When scrolling, only rows firstRow to firstRow+11 are drawn. Row y is the top
				// plus 42 plus 30 per visible row.
				for(int row = firstRow; row < (scrolls ? 12 + firstRow : itemCount); row++)
				{
					int rowY = panelY + 10 + 25 + (row - firstRow) * 30 + 7;
					// The preselected entry shows the pointer animation; other rows show frame 7
					// when checked and frame 8 otherwise.
					if(row == selected)
					{
						if(pointerCursor == null)
						{
							pointerCursor = new Sprite(uiSprites, 0, 0);
							pointerCursor.setTrack(0, 1);
							pointerCursor.setFrameIndex(0);
						}
						pointerCursor.x = rowX;
						pointerCursor.y = rowY;
						pointerCursor.draw();
					}
					else
					if(menuItems[row].found)
					{
						uiSprites.drawFrame(currentGraphics, 7, rowX, rowY, 0, 0, 0);
					}
					else
					{
						uiSprites.drawFrame(currentGraphics, 8, rowX, rowY, 0, 0, 0);
					}
					short nameWidth = (short) measureText(menuFont, menuItems[row].name);
					textTimer = (short) ((textTimer + 1) / 150);
					if(textTimer % 20 == 0)
					{
						updateTextScroll(row, rowX, nameWidth);
					}
					if(menuItems[row].bonus)
					{
						menuFont.setPalette(1);
					}
					// 168x30 focus box around the row. While the confirm animation runs it flashes
					// white on odd frames.
					if(row == focused && hasDetails)
					{
						gfx.pushClip(rowX - 4, rowY - 7, 168, 30);
						if(confirmActive && animFrame % 2 != 0)
						{
							gfx.setColor(16777215);
						}
						else
						{
							gfx.setColor(2858751);
						}
						gfx.fillRect(rowX - 4, rowY - 7, 168, 30);
						gfx.setColor(16777215);
						gfx.drawRect(rowX - 4, rowY - 7, 168, 30);
						gfx.popClip();
					}
					// Names are clipped to a 160-pixel column and drawn at their marquee x from
					// marqueeX.
					gfx.pushClip(rowX, 0, 160, 640);
					menuFont.drawText(currentGraphics, menuItems[row].name, marqueeX[row], rowY - 1, 0);
					menuFont.setPalette(0);
					gfx.popClip();
				}

				if(!hasDetails)
				{
					drawMessage(currentGraphics, getText(209), 180, 570, 3);
				}
				break;
			}

			case 1:
			{
				// Detail view: the icon and the wrapped name are centred in frame 12. The spare
				// height spareHeight is split, half above the icon and half between the icon and the text.
				gameState.sheet.drawFrame(currentGraphics, 12, 180, 190, 0, 0, 0);
				byte iconFrame = menuItems[focused].frame;
				int iconHeight = GameState.titleSheet.frameHeight(iconFrame);
				int iconWidth = GameState.titleSheet.frameWidth(iconFrame);
				int innerHeight = gameState.sheet.frameHeight(12) - 30;
				int textWidth = gameState.sheet.frameWidth(12) - 30 - 10;
				short[] wrapped = textFont.wrapText(menuItems[focused].name, textWidth, false);
				short lineCount = wrapped[0];
				int spareHeight = innerHeight - iconHeight + 5 - (lineCount * textFont.getHeight() + (lineCount - 1) * textFont.getSpacing());
				int iconY = 190 + (15 + (spareHeight >> 1));
				// Shift binds looser than minus, so this is (360 - iconWidth) / 2, which centres the icon
				// on the 360-pixel screen.
				GameState.titleSheet.drawFrame(currentGraphics, iconFrame, 360 - iconWidth >> 1, iconY, 0, 0, 0);
				textFont.drawText(currentGraphics, menuItems[focused].name, wrapped, 180, iconY + (iconHeight + (spareHeight >> 1)), 0, -1, Graphics.TOP | Graphics.HCENTER, -1);
				drawMessage(currentGraphics, getText(209), 180, 570, 3);
				return;
			}

			default:
				break;
			}
			break;

		case 1:
		{
			int viewHeight = visibleLines * lineHeight(menuFont);
			int offsetY = 0;
			int firstLine = 0;
			if(scrollBar != null && scrollBar.visible)
			{
				offsetY = -(scrollBar.pos % lineHeight(menuFont));
				firstLine = scrollBar.pos / lineHeight(menuFont);
			}
			if(scrollBar != null && scrollBar.visible)
			{
				scrollBar.position.x = panelX + (panelWidth >> 1);
				scrollBar.paint(gfx);
			}
			gfx.pushClip(panelX - panelWidth / 2, panelY + 15, panelWidth, viewHeight);
			lineWidths = menuFont.wrapText(currentText, panelWidth - 48, false);
			menuFont.drawText(currentGraphics, currentText, lineWidths, panelX, panelY + 15 + offsetY, firstLine, visibleLines + 1, Graphics.TOP | Graphics.HCENTER, -1);
			gfx.popClip();
			if(showIcon)
			{
				uiSprites.drawFrame(currentGraphics, 6, panelX + 20, panelY + panelHeight - 52, 0, 0, 0);
			}
			break;
		}

		case 2:
		{
			// Labels sit at the left. Values are right-aligned in a clipped 110-pixel column that
			// marquees when a value is wider.
			menuFont.drawText(currentGraphics, getText(59), panelX, panelY + 10, Graphics.TOP | Graphics.HCENTER);
			int rowY = panelY + 40;
			for(int pair = 0; pair < options.length >> 1; pair++)
			{
				menuFont.drawText(currentGraphics, options[pair << 1], panelX - (panelWidth >> 1) + 10, rowY, 0);
				menuFont.setPalette(1);
				short valueWidth = (short) measureText(menuFont, options[(pair << 1) + 1]);
				textTimer = (short) ((textTimer + 1) / 150);
				if(textTimer % 20 == 0)
				{
					updateTextScroll((pair << 1) + 1, panelX + (panelWidth >> 1) - 10, valueWidth);
				}
				gfx.pushClip(panelX + (panelWidth >> 1) - 10 - 110, 0, 110, 640);
				menuFont.drawText(currentGraphics, options[(pair << 1) + 1], marqueeX[(pair << 1) + 1], rowY, Graphics.TOP | Graphics.RIGHT);
				gfx.popClip();
				menuFont.setPalette(0);
				rowY += 30;
			}

			if(footerText != null)
			{
				menuFont.drawText(currentGraphics, footerText, lineWidths, panelX, rowY, 0, -1, Graphics.TOP | Graphics.HCENTER, -1);
			}
			break;
		}

		default:
			break;
		}
		// Text and pair popups get prompt 209 once they have settled; the menu list draws its own
		// prompts in the cases above.
		if(popupPhase == 2 && (popupKind == 2 || popupKind == 1 || popupKind == 0 && !hasDetails) && (popupKind != 0 || popupKind == 0 && menuPage != 0))
		{
			drawMessage(currentGraphics, getText(209), 180, 570, 3);
		}
	}

	// Marquee-scrolls entries wider than their column
	private void updateTextScroll(int index, int x, int width)
	{
		// Menu rows: names up to 160 pixels stay at column x. Wider names move left one pixel per
		// call and jump back to x + 20 once shifted past the overflow plus 20; width 200 at x 50
		// jumps after more than 60 pixels.
		switch(popupKind)
		{
		case 0:
			if(width > 160)
			{
				marqueeX[index]--;
				if(x - marqueeX[index] > width - 160 + 20)
				{
					marqueeX[index] = (short) (x + 20);
					return;
				}
			}
			else
			{
				marqueeX[index] = (short) x;
				return;
			}
			break;

		// Pair values work the same way with a 110-pixel column and restart at x + 40.
		case 2:
			if(width > 110)
			{
				marqueeX[index]--;
				if(x - marqueeX[index] > width - 110)
				{
					marqueeX[index] = (short) (x + 40);
					return;
				}
			}
			else
			{
				marqueeX[index] = (short) x;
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
	public final boolean updatePopup()
	{
		switch(popupPhase)
		{
		case 1:
			panelX += 100;
			if(panelX >= 180)
			{
				panelX = 180;
				popupPhase = 2;
			}
			break;

		case 2:
			if(!hasDetails && popupKind == 0)
			{
				setSoftKeys((byte) 2, (byte) -1);
			}
			if(menuPage == 0 && popupKind != 1 && popupKind != 2)
			{
				// Records the first row's hit box (168x30, 42 below the top), so a touch on a row
				// moves focus.
				rectHit(panelX - (panelWidth >> 1) + 50 - 4, panelY + 10 + 25 + 7 - 7, 168, 30, 0);
			}
			// A preselected entry holds all input until its pointer animation ends.
			if(popupKind == 0 && selected != -1)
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
			if(popupKind == 0 && isKeyPressed(19) || isKeyPressed(11) || isKeyPressed(5) || released || confirmActive)
			{
				if(popupKind == 0)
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
						if(hasDetails)
						{
							if(released || isKeyPressed(11) || isKeyPressed(5))
							{
								confirmActive = true;
							}
							if(animFrame == 0)
							{
								setSoftKeys((byte) 2, (byte) -1);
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
							clearPointer();
							if(gameState.gameRunning)
							{
								setSoftKeys((byte) 2, (byte) 3);
							}
							else
							{
								setSoftKeys((byte) 2, (byte) 1);
							}
							menuPage = 0;
						}
						return false;
					}
				}
				// Closing needs a release on anything but a selectable list, or key 19 on a
				// selectable list. A paged text moves to its next page instead until it reaches
				// the last one.
				if(released && (!hasDetails || popupKind != 0) || hasDetails && isKeyPressed(19))
				{
					if(slidesOut)
					{
						if(popupKind == 1 && pageCount > 1 && pageIndex < pageCount - 1)
						{
							currentText = pages[++pageIndex];
							restartText();
						}
						else
						{
							popupPhase = 3;
						}
					}
					else
					{
						popupPhase = 4;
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
			panelX += 100;
			if(panelX - (panelWidth >> 1) > 360)
			{
				popupPhase = 4;
			}
			break;

		case 4:
			clearPopupState();
			return true;

		default:
			break;
		}
		return false;
	}

	public static boolean isPopupClosed()
	{
		if(popupPhase == 4)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static int lineHeight(SpriteSheet font)
	{
		return font.getHeight() + font.getSpacing();
	}

	public final void clearPopupState()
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
		if(confirmActive)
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
		for(int row = firstRow; row < (scrolls ? 12 + firstRow : itemCount); row++)
		{
			int rowY = hitY + (hitHeight + hitGap) * (row - firstRow);
			if(pointer.x >= hitX && pointer.y >= rowY && pointer.x <= hitX + hitWidth && pointer.y <= rowY + hitHeight)
			{
				focused = row;
				hovered = true;
			}
			else
			if(pointer.x < hitX || pointer.x > hitX + hitWidth || pointer.y < hitY
					|| pointer.y > rowY + hitHeight && pointer.y < rowY + hitHeight + hitGap
					|| pointer.y > hitY + (hitHeight + hitGap) * (scrolls ? 12 : itemCount))
			{
				hovered = false;
			}
		}
		return hovered;
	}

	public final void startTransitionOut()
	{
		resetTransition(0, 640);
		transitionOut = true;
		transitionPos = 0;
		setSoftKeys((byte) -1, (byte) -1);
	}

	public final void startTransitionIn()
	{
		resetTransition(0, 640);
		transitionOut = false;
		transitionPos = -1;
	}

	/**
	 * Sets the counter range to 0..640 and marks it unfinished.
	 */
	private void resetTransition(int top, int bottom)
	{
		transitionTop = 0;
		transitionBottom = 640;
		transitionDone = false;
	}

	/**
	 * Counter for a timed transition. From a negative value it counts up by 1 per call, and from 0
	 * up by 10, until it reaches (transitionBottom - transitionTop) / 2 = 320. It then holds for 300 ms,
	 * sets transitionDone and goes back to -1; starting at 0 that takes 32 calls plus the hold.
	 */
	public final void updateTransition()
	{
		released = false;
		if(transitionPos >= transitionBottom - transitionTop >> 1)
		{
			if(holdStart == -1L)
			{
				holdStart = System.currentTimeMillis();
			}
			if(System.currentTimeMillis() - holdStart > 300L)
			{
				holdStart = -1L;
				transitionDone = true;
				transitionPos = -1;
			}
			return;
		}
		if(transitionPos < 0)
		{
			transitionPos++;
			return;
		}
		else
		{
			transitionPos += 10;
			return;
		}
	}

	public final boolean isTransitionDone()
	{
		return transitionDone;
	}

	/**
	 * Same as showButtonList, but opens with row startRow highlighted.
	 */
	public final void startList(String text, int choiceIds[], int startRow)
	{
		showButtonList(text, choiceIds);
		listIndex = startRow;
		listIndexSaved = listIndex;
	}

	/**
	 * Builds a vertical button list. The title is wrapped to the width of frame 12 less 10, the
	 * options come from string ids choiceIds, and row 1 is highlighted first.
	 */
	public final void showButtonList(String text, int choiceIds[])
	{
		clearPointer();
		titleText = text;
		listItems = new String[choiceIds.length];
		for(int i = 0; i < choiceIds.length; i++)
		{
			listItems[i] = getText(choiceIds[i]);
		}

		listIndex = 1;
		listIndexSaved = listIndex;
		listWidth = gameState.sheet.frameWidth(12);
		textFont.setPalette(0);
		titleLines = textFont.wrapText(titleText, listWidth - 10, false);
		int height = titleLines[0] * lineHeight(textFont) + 40 + 70 + (gameState.sheet.frameHeight(16) >> 1);
		listY = 230;
		listY = 180 + (gameState.sheet.frameHeight(12) - height >> 1);
	}

	public final void paintButtonList()
	{
		gameState.sheet.drawFrame(currentGraphics, 12, 180, 180, 0, 0, 0);
		// The title starts at 235 less 9 per title line; buttons follow 40 below it, one every 70
		// pixels.
		listY = 235 - this.titleLines[0] * 9;
		int y = listY;
		textFont.setPalette(0);
		textFont.drawText(currentGraphics, titleText, titleLines, 180, y, 0, -1, Graphics.TOP | Graphics.HCENTER, -1);
		y += titleLines[0] * lineHeight(textFont) + 40;
		for(int i = 0; i < listItems.length; i++)
		{
			// The highlighted button alternates frames 17 and 16 with animFrame and adds frame 18
			// at half the button width to the right.
			if(i == listIndex)
			{
				if(animFrame % 2 == 0)
				{
					gameState.sheet.drawFrame(currentGraphics, 17, 180, y, 0, 0, 0);
				}
				else
				{
					gameState.sheet.drawFrame(currentGraphics, 16, 180, y, 0, 0, 0);
				}
				gameState.sheet.drawFrame(currentGraphics, 18, gameState.sheet.frameWidth(16) / 2 + 180, y, 0, 0, 0);
			}
			else
			{
				gameState.sheet.drawFrame(currentGraphics, 16, 180, y, 0, 0, 0);
				textFont.setPalette(0);
			}
			textFont.drawText(currentGraphics, listItems[i], 180, y, Graphics.HCENTER | Graphics.VCENTER);
			y += 70;
		}

		textFont.setPalette(0);
	}

	public final int updateButtonList()
	{
		gameState.sheet.frameWidth(16);
		// Must match paintButtonList's first button y plus the frame's y offset, so the two methods
		// change together. Each hit row is the full 360-pixel width and 70 pixels tall, centred on
		// its button.
		int firstY = 235 + titleLines[0] * lineHeight(textFont) + 40 + gameState.sheet.frameOffsetY(16) - titleLines[0] * 9;
		gameState.sheet.frameWidth(16);
		int itemHeight = gameState.sheet.frameHeight(16);
		int gap = 70 - gameState.sheet.frameHeight(16);
		boolean hit;
		if(confirmActive)
		{
			hit = true;
		}
		else
		{
			hitX = 0;
			hitY = firstY - gap / 2;
			hitWidth = 360;
			hitHeight = itemHeight + gap;
			hitGap = 0;
			for(int i = 0; i < listItems.length; i++)
			{
				int rowY = hitY + (hitHeight + hitGap) * i;
				if(pointer.x >= hitX && pointer.y >= rowY && pointer.x <= hitX + hitWidth && pointer.y <= rowY + hitHeight)
				{
					listIndex = i;
					hovered = true;
				}
				else
				if(pointer.x < hitX || pointer.x > hitX + hitWidth || pointer.y < hitY
						|| pointer.y > rowY + hitHeight && pointer.y < rowY + hitHeight + hitGap
						|| pointer.y > hitY + (hitHeight + hitGap) * listItems.length)
				{
					hovered = false;
				}
			}

			hit = hovered;
		}
		if(!isKeyPressed(2) && !isKeyPressed(14))
		{
			if(!isKeyPressed(1) && !isKeyPressed(8))
			{
				// Keys 11, 5 or 18, or a touch on a row, select. A key or a release starts the confirm
				// animation, and cue 22 plays on its first frame unless the title is string 142.
				// The row is returned when animFrame reaches 0; otherwise the method returns -1.
				if(isKeyPressed(11) || isKeyPressed(5) || isKeyPressed(18) || hit)
				{
					if(released || isKeyPressed(11) || isKeyPressed(5) || isKeyPressed(18))
					{
						confirmActive = true;
					}
					if(animFrame == confirmFrames - 1 && titleText.compareTo(getText(142)) != 0)
					{
						playEffect(22);
					}
					if(animFrame == 0)
					{
						clearPointer();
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
	 * Matches cheatKeySeq one newly pressed key at a time. A different new key resets progress, and
	 * frames with no new key leave it. Returns true on the frame the last key of the sequence is
	 * pressed.
	 */
	public static boolean checkCheatKeys()
	{
		if(findHighestPressedKey() != -1)
		{
			if(isKeyPressed(cheatKeySeq[cheatKeySeqPos]))
			{
				if(++cheatKeySeqPos >= cheatKeySeq.length)
				{
					cheatKeySeqPos = 0;
					return true;
				}
			}
			else
			{
				cheatKeySeqPos = 0;
			}
		}
		return false;
	}

	public static boolean checkStarPound()
	{
		if(findHighestPressedKey() != -1)
		{
			if(isKeyPressed(starPoundSeq[starPoundSeqPos]))
			{
				if(++starPoundSeqPos >= starPoundSeq.length)
				{
					starPoundSeqPos = 0;
					return true;
				}
			}
			else
			{
				starPoundSeqPos = 0;
			}
		}
		return false;
	}

	public static boolean checkTripleOne()
	{
		if(findHighestPressedKey() != -1)
		{
			if(isKeyPressed(tripleOneSeq[tripleOneSeqPos]))
			{
				if(++tripleOneSeqPos >= tripleOneSeq.length)
				{
					tripleOneSeqPos = 0;
					return true;
				}
			}
			else
			{
				tripleOneSeqPos = 0;
			}
		}
		return false;
	}

	public static String getItemName(int idx)
	{
		return getText(idx + 62);
	}

	/**
	 * Rewinds the timeline: every slot is cleared and the start time is taken. updateParticles
	 * creates the particle of row i once timeline[i][0] ms have passed.
	 */
	public final void startParticles()
	{
		startTime = System.currentTimeMillis();
		particlesDone = false;
		if(particles == null)
		{
			particles = new ParticleSystem[FrameTable.timeline.length];
		}
		for(int i = 0; i < FrameTable.timeline.length; i++)
		{
			particles[i] = null;
		}
	}

	public final void stopParticles()
	{
		if(particles == null)
		{
			return;
		}
		for(int i = 0; i < FrameTable.timeline.length; i++)
		{
			particles[i] = null;
		}

		particles = null;
	}

	public final void updateParticles()
	{
		// pauseGame clears effectSheet, so it is reloaded from pack /20 here when needed.
		if(effectSheet == null)
		{
			loadResourceSet("/20");
			effectSheet = loadSheet(4, 18);
			releaseResources();
		}
		for(int i = 0; i < FrameTable.timeline.length; i++)
		{
			if(particles[i] != null)
			{
				// A finished particle keeps its slot, so it is never created again.
				if(particles[i].isDone())
				{
					continue;
				}
				particles[i].update();
			}
			if(System.currentTimeMillis() - startTime > FrameTable.timeline[i][0] && particles[i] == null)
			{
				// Spawn point is random within x 90..269 and y 160..479, with the row's values 2
				// to 4 as start parameters.
				particles[i] = new ParticleSystem(effectSheet);
				particles[i].spawn(rand(180) + 90, rand(320) + 160, FrameTable.timeline[i][2], FrameTable.timeline[i][3], FrameTable.timeline[i][4]);
			}
		}

		// Completion looks only at the last timeline row, whatever state the other particles are
		// in.
		int last = FrameTable.timeline.length - 1;
		if(particles[last] != null && particles[last].isDone())
		{
			particlesDone = true;
		}
	}

	public final void paintParticles(Graphics graphics)
	{
		for(int i = 0; i < FrameTable.timeline.length; i++)
		{
			if(particles[i] != null)
			{
				particles[i].draw();
			}
		}
	}

	/**
	 * Creates the first GameState and queues it in queuedState for paint to swap in. It then loads fonts
	 * and sprites from packs /2, /19 and /20 and the string table from /21, allocates the progress
	 * arrays and resets them. Any saved stats are then read on top, and screen 1 is selected.
	 */
	public final boolean initGameState()
	{
		gameState = new GameState();
		GameState created = gameState;
		if(queuedState != null)
		{
			queuedState.releaseInputLock();
		}
		queuedState = created;
		GameState.acquireInputLock();
		ExtraMenuInput.init(GloftWALL.instance, this, 360, 640);
		loadResourceSet("/2");
		textFont = loadSheet(0, 6);
		// Entry 2 of pack /2 is a short array read through readObject and used as the font's
		// character map.
		textFont.setCharMap((short[]) loadResourceObject(2));
		textFont.spaceWidth = 4;
		textFont.setPalette(0);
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
		effectSheet = loadSheet(4, 18);
		releaseResources();
		hudCursor = new Sprite(effectSheet, 0, 0);
		levelPlays = new short[10];
		levelBestTimes = new short[10];
		levelTotalTimes = new int[10];
		levelObjectsFound = new int[10];
		levelExtrasFound = new int[10];
		modePlays = new short[5];
		modeWins = new short[5];
		modeBestTimes = new short[5];
		modeTotalTimes = new int[5];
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
				difficultyBits = readInt();
				difficultyBitsCopy = readInt();
				option160 = readBoolean();
				for(int i = 0; i < 10; i++)
				{
					levelPlays[i] = (short) readShort();
					levelBestTimes[i] = (short) readShort();
					levelTotalTimes[i] = readInt();
					levelObjectsFound[i] = readInt();
					levelExtrasFound[i] = readInt();
				}
				for(int i = 0; i < 5; i++)
				{
					modePlays[i] = (short) readShort();
					modeWins[i] = (short) readShort();
					modeBestTimes[i] = (short) readShort();
					modeTotalTimes[i] = readInt();
				}
				bestSessionRounds = (short) readShort();
				unlockBits = readInt();
				hardWinBits = (short) readShort();
				rewardBits = (byte) readByte();
				allExtrasBits = (byte) readByte();
				seenBits = (byte) readByte();
				noughtsDraws = (short) readShort();
				closeStore();
			}
		}
		catch(Exception exception)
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
		effectSheet = null;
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
		catch(Exception exception)
		{
			exception.printStackTrace();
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
		menuFont.setPalette(0);
		releaseResources();
		loadResourceSet("/20");
		uiSprites = loadSheet(0, 20);
		releaseResources();
	}

	/**
	 * Second step of the start, once the canvas is shown: creates the first GameState with its
	 * fonts, strings and saved progress, and starts the loop. The sine table, the soft-key sheet
	 * softKeySheet with its frame table, the sound slots and the sounds come later, from the loader
	 * screen.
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
		effectSheet = null;
		uiSprites = null;
		softKeySheet = null;
		hudCursor = null;
		sinTable = null;
		System.gc();
	}

	/**
	 * Stops the sound on channel 0 and drops the marks that initSounds allocated.
	 */
	public final void freeSound()
	{
		stopPlaying();
		soundSkipped = null;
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
	 * goes to ExtraMenuInput.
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
			ExtraMenuInput.pointerPressed(pointer.x, pointer.y);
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
			ExtraMenuInput.pointerDragged(x, y);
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
			ExtraMenuInput.pointerReleased(x, y);
		}
	}

	/**
	 * Clears every pointer flag and position. Popups call this when they open, so a release from
	 * before they opened is not read as a choice.
	 */
	public final void clearPointer()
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
	 * Releases the running state and sets runState to -1, which ends run's loop; run then destroys
	 * the MIDlet.
	 */
	public final void stopGame()
	{
		if(runningState != null)
		{
			runningState.releaseInputLock();
		}
		runState = -1;
	}

	public static void goToScene(int state)
	{
		gameState.setState(state, true, true);
	}

	public static void goToScene(int state, boolean initialize, boolean release)
	{
		gameState.setState(state, initialize, release);
	}

	/**
	 * Runs on the event thread. Unknown codes map to key 0, so they set bit 0.
	 */
	protected final void keyPressed(int keyCode)
	{
		int bit = 1 << mapKeyCode(keyCode);
		keysPressedPending |= bit;
		keysDown |= bit;
	}

	protected final void keyReleased(int keyCode)
	{
		int bit = 1 << mapKeyCode(keyCode);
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
		runState = -1;
		// paint ignores calls until run clears this.
		paintBusy = true;
		midlet = (MIDlet) owner;
		display = null;
		showFullScreen();
		navKeyMapTable = new Hashtable();
		keyMapTable = new Hashtable();
		keyMapTable.put(new Integer(KEY_NUM0), new Integer(6));
		keyMapTable.put(new Integer(KEY_NUM1), new Integer(7));
		keyMapTable.put(new Integer(KEY_NUM2), new Integer(1));
		keyMapTable.put(new Integer(KEY_NUM3), new Integer(9));
		keyMapTable.put(new Integer(KEY_NUM4), new Integer(3));
		keyMapTable.put(new Integer(KEY_NUM5), new Integer(5));
		keyMapTable.put(new Integer(KEY_NUM6), new Integer(4));
		keyMapTable.put(new Integer(KEY_NUM7), new Integer(13));
		keyMapTable.put(new Integer(KEY_NUM8), new Integer(2));
		keyMapTable.put(new Integer(KEY_NUM9), new Integer(15));
		keyMapTable.put(new Integer(KEY_POUND), new Integer(17));
		keyMapTable.put(new Integer(KEY_STAR), new Integer(16));
		keyMapTable.put(new Integer(-6), new Integer(18));
		keyMapTable.put(new Integer(-7), new Integer(19));
		navKeyMapTable.put(new Integer(-5), new Integer(5));
		navKeyMapTable.put(new Integer(-1), new Integer(1));
		navKeyMapTable.put(new Integer(-2), new Integer(2));
		navKeyMapTable.put(new Integer(-3), new Integer(3));
		navKeyMapTable.put(new Integer(-4), new Integer(4));
		frameStamp = System.currentTimeMillis();
		lastRunTime = frameStamp;
		lastCueTime = -1L;
		forcedWidth = 360;
		forcedHeight = 640;
		// Read from the MIDlet-Version application property.
		appVersion = GloftWALL.instance.getAppProperty("MIDlet-Version");
		selected = -1;
		transitionDone = true;
		holdStart = -1L;
		confirmChoices = new int[]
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
	public final void drawMessage(Graphics graphics, String text, int x, int y, int anchor)
	{
		// Shown half the time: the flag flips whenever more than 500 ms of frameTime has built up.
		if((blinkTime += frameTime) > 500)
		{
			blinkTime = 0;
			blinkOn = !blinkOn;
		}
		if(blinkOn)
		{
			if(GameState.level == 1)
			{
				menuFont.setPalette(1);
			}
			int i = -100;
			// Screens 6 and 11 choose palette 1 for some values of a screen-specific number, and
			// screen 6 with selectedIndex 1 always uses palette 1. Every other screen sets palette
			// 0, which overrides the level choice above.
			switch(GameState.currentState)
			{
			case 6:
				if(gameState.selectedIndex == 1)
				{
					menuFont.setPalette(1);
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
					menuFont.setPalette(1);
					break;

				default:
					break;
				}
				break;

			default:
				menuFont.setPalette(0);
				break;
			}
			// The text is always drawn centred at x 180 with anchor 3, at height y.
			menuFont.drawText(graphics, text, 180, y, Graphics.HCENTER | Graphics.VCENTER);
			menuFont.setPalette(0);
		}
	}

	/**
	 * Darkens the whole 360x640 screen, whatever the arguments, by blending 64x64 blocks of black
	 * at alpha 192.
	 */
	public static void darkenScreen(int x, int y, int width, int height, int color, int alpha)
	{
		int block[] = new int[4096];
		for(int i = 0; i < 4096; i++)
		{
			block[i] = 192 << 24;
		}
		for(int blockX = 0; blockX < 360; blockX += 64)
		{
			for(int blockY = 0; blockY < 640; blockY += 64)
			{
				currentGraphics.drawRGB(block, 0, 64, blockX, blockY, Math.min(64, 360 - blockX), 64, true);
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
	 * Returns x, y, width and height, unlike overlapsArrays(int[], int[]), which reads two corners.
	 */
	public static int[] saveClip(Graphics graphics)
	{
		int clip[] = new int[4];
		clip[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();
		return clip;
	}

	/**
	 * Starts the loop thread only while runState is negative, and reseeds random2 with the current
	 * time.
	 */
	protected final void startThread()
	{
		if(runState >= 0)
		{
			return;
		}
		screenRight = 360;
		screenBottom = 640;
		long now = System.currentTimeMillis();
		if(random2 == null)
		{
			random2 = new Random(now);
		}
		else
		{
			random2.setSeed(now);
		}
		runState = 0;
		(new Thread(this)).start();
	}

	public final void hideNotify()
	{
		pauseAndWait();
	}

	/**
	 * Restores the list highlight. On screen 6 it resets board's origin and offset, and switches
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
			effectSheet = loadSheet(4, 18);
			releaseResources();
			hudCursor = new Sprite(effectSheet, 0, 0);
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
	private void showFullScreen()
	{
		setFullScreenMode(true);
		if(display != null && display.getCurrent() != this)
		{
			display.setCurrent(this);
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
			showFullScreen();
			paintBusy = false;
			while(runState >= 0)
			{
				repaint();
				serviceRepaints();
				long now = System.currentTimeMillis();
				// Keeps the elapsed time from going negative if the clock moves back.
				lastRunTime = Math.min(lastRunTime, now);
				Thread.sleep(Math.max(1L, frameCap - (now - lastRunTime)));
				lastRunTime = System.currentTimeMillis();
			}
		}
		catch(Exception exception)
		{
			runState = -1;
		}
		rawStrings = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics)
	{
		if(!paintBusy)
		{
			paintBusy = true;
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
			if((frameTime = (int) ((paintTime = System.currentTimeMillis()) - frameStamp)) < 0)
			{
				frameTime = 0;
			}
			if(frameTime > 1000)
			{
				frameTime = 1000;
			}
			frameStamp = paintTime;
			totalFrameTime += frameTime;
			frameCount++;
			try
			{
				screenGraphics = graphics;
				currentGraphics = graphics;
				Game.graphics = graphics;
				long now = System.currentTimeMillis();
				frameDelta = (int) (now - lastFrameTime);
				if(frameDelta > 1000)
				{
					frameDelta = 1000;
				}
				lastFrameTime = now;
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
				if(runningState != null)
				{
					GameState.tick();
				}
				// The confirm animation counts down once per frame; below 0 it stops and rewinds
				// to confirmFrames.
				if(confirmActive)
				{
					animFrame--;
				}
				if(animFrame < 0)
				{
					confirmActive = false;
					animFrame = confirmFrames;
				}
				// A pending state replaces the current one before it is updated
				if(queuedState != null)
				{
					if(runningState != null)
					{
						runningState.releaseInputLock();
					}
					runningState = queuedState;
					queuedState = null;
					// Repeated collections return the old state's memory before the new state's
					// first update.
					System.gc();
					Thread.yield();
					System.gc();
					System.gc();
					runningState.update(delta);
				}
				else
				if(runningState != null)
				{
					runningState.update(delta);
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
					if(runningState != null && GameState.currentState != -1)
					{
						runningState.paint(clipGraphics);
					}
					// Soft key icons along the bottom edge
					if(softKeySheet != null)
					{
						softKeyWidth = softKeySheet.frameWidth(softKeyFrames[2]);
						softKeyHeight = softKeySheet.frameHeight(softKeyFrames[2]);
						// Icons are drawn only after initSoftKeyFrames and when a label is set. The left
						// icon uses softKeyFrames[2] for label 2 and softKeyFrames[0] for any other label. The
						// right icon picks softKeyFrames[0], [3], [4] or [7] by label, else softKeyFrames[1].
						// ExtraMenuSoftKeys.swapped mirrors the two sides.
						if((softKeys[0] != -1 || softKeys[1] != -1) && softKeyFramesReady)
						{
							currentGraphics.setClip(0, 640 - softKeyHeight - 4, 360, softKeyHeight + 4);
							if(softKeys[0] != -1)
							{
								softKeySheet.drawFrame(currentGraphics, (softKeys[0] == 2 ? softKeyFrames[2] : softKeyFrames[0]) + (leftKeyHighlight ? 1 : 0), ExtraMenuSoftKeys.swapped ? -3 : 360 - softKeyWidth - 4, 640 - softKeyHeight - 4, 0, 0, 0);
							}
							if(softKeys[1] != -1)
							{
								softKeySheet.drawFrame(currentGraphics, (softKeys[1] == 0 ? softKeyFrames[0] : softKeys[1] == 3 ? softKeyFrames[3] : softKeys[1] == 4 ? softKeyFrames[4] : softKeys[1] == 7 ? softKeyFrames[7] : softKeyFrames[1]) + (rightKeyHighlight ? 1 : 0), ExtraMenuSoftKeys.swapped ? 360 - softKeyWidth - 4 : -3, 640 - softKeyHeight - 4, 0, 0, 0);
							}
						}
					}
				}
			}
			catch(Exception exception)
			{
				// Any exception while painting stops the loop.
				runState = -1;
			}
			paintBusy = false;
		}
	}

	/**
	 * Looks in keyMapTable first, then navKeyMapTable; unknown codes give 0.
	 */
	private static byte mapKeyCode(int keyCode)
	{
		Integer code = new Integer(keyCode);
		if(keyMapTable == null)
		{
			return 0;
		}
		Integer key;
		if((key = (Integer) keyMapTable.get(code)) != null)
		{
			return key.byteValue();
		}
		Integer navKey;
		if((navKey = (Integer) navKeyMapTable.get(code)) != null)
		{
			return navKey.byteValue();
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
	public static int findHighestHeldKey()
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
	public static boolean isKeyHeld(int key)
	{
		if((keysHeld & 1 << key) != 0)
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
	public static int findHighestPressedKey()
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
	public static boolean isKeyPressed(int key)
	{
		if((keysPressed & 1 << key) != 0)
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
		// Locates the entry and reads its tag byte; resourcePacked then tells whether the remaining
		// bytes are packed.
		int size = loadResourceSize(resID);
		byte[] buffer = null;
		if(resourcePacked)
		{
			try
			{
				byte packed[] = new byte[size + 1];
				readFully(resourceStream, packed, 0, size);
				int outSize = 0;
				// Bytes 5..8 of the 13-byte header hold the unpacked size low byte first; of the
				// eight size bytes, only these four are read.
				for(int i = 0; i < 4; i++)
				{
					outSize += (packed[i + 5] & 0xff) << (i << 3);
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
					for(int i = 0; i < probLimit; i++)
					{
						probs[i] = 1024;
					}
					lzmaInput = packed;
					lzmaInputLength = packed.length;
					lzmaInputPos = 13;
					lzmaCode = 0L;
					lzmaRange = 4294967295L;
					packed[lzmaInputLength - 1] = -1;
					// The first five stream bytes after the header prime the code value.
					for(int i = 0; i < 5; i++)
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
		int count;
		if(resourceIndexPos == resourceChunkCount - 1)
		{
			count = resourceTotal - resourceIndex[resourceIndexPos];
		}
		else
		{
			count = resourceIndex[resourceIndexPos + 1] - resourceIndex[resourceIndexPos];
		}
		resourceOffsets = new int[count + 1];
		for(int i = 0; i < count + 1; i++)
		{
			resourceOffsets[i] = readResourceByte() & 0xff | (readResourceByte() & 0xff) << 8 | ((readResourceByte() & 0xff) << 16 | (readResourceByte() & 0xff) << 24);
		}
	}

	/**
	 * Opens a pack and reads its header only when the path differs from the current one. The
	 * header is a total, a chunk count, each chunk's first id, then chunk 0's table; repeat calls
	 * with the same path keep the stream and cursor.
	 */
	static final void loadResourceSet(String pack)
	{
		resourceSource = 1;
		if(resourcePath == null || pack == null || pack.compareTo(resourcePath) != 0)
		{
			releaseResources();
			resourcePath = pack;
			resourceData = null;
			resourceBytePos = 0;
			resourceStream = openResource(resourcePath);
			resourceTotal = (short) readResourceShort();
			resourceIndex = new short[resourceChunkCount = (short) readResourceShort()];
			for(int i = 0; i < resourceChunkCount; i++)
			{
				resourceIndex[i] = (short) readResourceShort();
			}

			resourceIndexPos = 0;
			loadResourceTable();
		}
	}

	/**
	 * Source 1 reads from the application jar via Class.getResourceAsStream, which returns null
	 * for a missing path.
	 */
	private static InputStream openResource(String path)
	{
		InputStream stream = null;
		if(resourceSource == 3)
		{
			stream = new ByteArrayInputStream(resourceData, resourceBytePos, resourceData.length - resourceBytePos);
		}
		else
		if(resourceSource != 2 && resourceSource == 1)
		{
			stream = "".getClass().getResourceAsStream(path);
		}
		return stream;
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
			resourceData = null;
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
	private static int loadResourceSize(int id)
	{
		// Finds the last chunk whose first id is not above id. Chunks after 0 live in files named
		// path.N, such as /3.2.
		int chunk;
		for(chunk = resourceChunkCount - 1; chunk >= 0 && resourceIndex[chunk] > id; chunk--)
		{
		}

		// Switching chunk reopens its file and reads its table. Chunk 0 goes back through
		// loadResourceSet with the path cleared, which forces the header to be read.
		if(resourceIndexPos != chunk)
		{
			resourceIndexPos = chunk;
			releaseResources();
			if(resourceIndexPos == 0)
			{
				String path = resourcePath;
				resourcePath = null;
				loadResourceSet(path);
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
				String path = resourcePath;
				resourcePath = null;
				loadResourceSet(path);
			}
			else
			{
				resourceStream = openResource((new StringBuffer()).append(resourcePath).append(".").append(resourceIndexPos).toString());
			}
		}
		// Offsets are byte positions from the start of the chunk file. resourcePos counts every
		// byte read since that file was opened, header and table included.
		int local = id - resourceIndex[resourceIndexPos];
		int size = resourceOffsets[local + 1] - resourceOffsets[local];
		int skip = resourceOffsets[local];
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
		resourcePacked = false;
		if(size > 0)
		{
			int tag = readResourceByte() & 0xff;
			resourceTag = tag;
			if(tag >= 127)
			{
				resourceTag -= 127;
				resourcePacked = true;
			}
			size--;
		}
		return size;
	}

	static final byte[] loadResourceBytesAt(int id)
	{
		return loadResourceBytes(id);
	}

	/**
	 * Skips forward by reading into the 256-byte scratch buffer, which also moves resourcePos; 600
	 * bytes take reads of 256, 256 and 88.
	 */
	private static void skipResource(int count)
	{
		if(count == 0)
		{
			return;
		}
		if(resourceSource == 3)
		{
			resourcePos += count;
			try
			{
				for(; count > 0; count = (int) (count - resourceStream.skip(count)))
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
		for(; count > 256; count -= 256)
		{
			readResourceBytes(skipBuffer, 0, 256);
		}

		if(count > 0)
		{
			readResourceBytes(skipBuffer, 0, count);
		}
	}

	/**
	 * Returns -1 at end of stream and 0 if the read throws; resourcePos moves on either way.
	 */
	private static int readResourceByte()
	{
		int value = 0;
		try
		{
			value = resourceStream.read();
		}
		catch(Exception exception)
		{
		}
		resourcePos++;
		return value;
	}

	private static int readResourceShort()
	{
		return readResourceByte() & 0xff | (readResourceByte() & 0xff) << 8;
	}

	/**
	 * Loops until length bytes have arrived, then moves resourcePos on by length.
	 */
	private static int readResourceBytes(byte buffer[], int offset, int length)
	{
		int pos = 0;
		int remaining = length;
		try
		{
			while(remaining > 0)
			{
				int read = resourceStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch(Exception exception)
		{
		}
		resourcePos += length;
		return length;
	}

	/**
	 * Packed entries are unpacked first. Plain ones are parsed straight off the stream, and the
	 * cursor moves by the bytes the parser counted.
	 */
	static final Object loadResourceObject(int id)
	{
		loadResourceSize(id);
		streamBytesRead = 0;
		Object object;
		if(resourcePacked)
		{
			object = readObject(new ByteArrayInputStream(loadResourceBytes(id)));
		}
		else
		{
			object = readObject(resourceStream);
			resourcePos += streamBytesRead;
		}
		return object;
	}

	/**
	 * Ids beyond the loaded blocks, and bytes that cannot be decoded, give an empty string.
	 */
	static String getResourceString(int id)
	{
		if(id >= rawStrings.length)
		{
			return "";
		}
		try
		{
			return new String(rawStrings[id], "UTF-8");
		}
		catch(Exception exception)
		{
			return "";
		}
	}

	// Range decoder: one adaptive bit
	private static int decodeBit(int prob)
	{
		// bound splits the range by the 11-bit chance of a 0; with range 2^32 - 1 and probability
		// 1024 it is about half. A 0 moves the probability up 1/32 of the way to 2048, and a 1
		// moves it down by 1/32.
		long bound = (lzmaRange >> 11) * lzmaProbs[prob];
		if(lzmaCode < bound)
		{
			lzmaRange = bound;
			lzmaProbs[prob] += 2048 - lzmaProbs[prob] >> 5;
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
		lzmaProbs[prob] -= lzmaProbs[prob] >> 5;
		if(lzmaRange < 16777216L)
		{
			lzmaCode = lzmaCode << 8 | lzmaInput[lzmaInputPos++] & 0xff;
			lzmaRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes bitCount bits, most significant first, walking a tree from node 1; removing the leading 1
	 * at the end leaves 0..2^bitCount - 1.
	 */
	private static int decodeBitTree(int base, int bitCount)
	{
		int symbol = 1;
		for(int i = bitCount; i > 0; i--)
		{
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}

		return symbol - (1 << bitCount);
	}

	/**
	 * Three tiers. A first choice bit of 0 gives 0..7 from a 3-bit tree per position state, a
	 * second choice bit of 0 gives 8..15, and otherwise 16..271 come from an 8-bit tree. Callers
	 * add 2.
	 */
	private static int decodeLength(int base, int posState)
	{
		if(decodeBit(base) == 0)
		{
			return decodeBitTree(base + 2 + (posState << 3), 3);
		}
		if(decodeBit(base + 1) == 0)
		{
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBitTree(base + 258, 8);
	}

	/**
	 * Like decodeBitTree, but the bits come least significant first.
	 */
	private static int decodeReverseBits(int base, int bitCount)
	{
		int node = 1;
		int result = 0;
		for(int i = 0; i < bitCount; i++)
		{
			int bit = decodeBit(base + node);
			node = (node << 1) + bit;
			result |= bit << i;
		}

		return result;
	}

	private static void setClipBounds(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	static final void fillRectangle(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	static final void drawRectOutline(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Draws an ARGB array. Transform bit 4 swaps width and height before the pixels are
	 * transformed. The screen Graphics uses the fixed screenRight and screenBottom limits; other targets
	 * use their clip's right and bottom edges.
	 */
	static final void drawTiles(Graphics graphics, int pixels[], int offset, int scan, int x, int y, int width, int height, boolean alpha, boolean flag1, int transform, int l3)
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
			pixels = SpriteSheet.transformRgb(pixels, width, height, transform);
		}
		if(graphics == screenGraphics)
		{
			drawTilesClipped(graphics, screenRight, screenBottom, pixels, scan, offset % scan, offset / scan, x, y, width, height, alpha);
			return;
		}
		drawTilesClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, scan, offset % scan, offset / scan, x, y, width, height, alpha);
	}

	/**
	 * Trims the rectangle to the 0..maxX and 0..maxY range so drawRGB never gets a negative
	 * position; x = -5 with width 20 starts 5 pixels into each row and draws 15.
	 */
	private static void drawTilesClipped(Graphics graphics, int maxX, int maxY, int pixels[], int scan, int srcX, int srcY, int x, int y, int width, int height, boolean alpha)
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
					int length = pixels.length;
					int to = 0;
					for(int from = offset; from < length; from++)
					{
						pixels[to++] = pixels[from];
					}
					offset = 0;
				}
				graphics.drawRGB(pixels, offset, scan, x, y, width, height, alpha);
			}
		}
	}

	/**
	 * Copies ARGB pixels out of the image into pixels through Image.getRGB.
	 */
	public static final void getImagePixels(Image image, int pixels[], int offset, int scan, int x, int y, int width, int height)
	{
		image.getRGB(pixels, offset, scan, x, y, width, height);
	}

	// Header byte: high nibble element size, bit 3 wide count, low bits type
	private static Object readObject(InputStream stream)
	{
		Object object = null;
		try
		{
			int header;
			// For example, header 0x12 (high nibble 1, bit 3 clear, type 2) is an int array with a
			// byte count and 16-bit elements. For int arrays, element size 0 reads signed bytes, 1
			// reads shorts and anything else reads ints.
			int elementSize = (header = readStreamByte(stream)) >> 4;
			int type = header & 7;
			int count;
			if((header & 8) != 0)
			{
				count = readStreamShort(stream);
			}
			else
			{
				count = readStreamByte(stream);
			}
			switch(type)
			{
			case 0:
			{
				byte bytes[] = new byte[count];
				for(int i = 0; i < count; i++)
				{
					bytes[i] = (byte) readStreamByte(stream);
				}
				object = bytes;
				break;
			}

			case 1:
			{
				short shorts[] = new short[count];
				if(elementSize == 0)
				{
					for(int i = 0; i < count; i++)
					{
						shorts[i] = (byte) readStreamByte(stream);
					}
				}
				else
				{
					for(int i = 0; i < count; i++)
					{
						shorts[i] = (short) readStreamShort(stream);
					}
				}
				object = shorts;
				break;
			}

			case 2:
			{
				int ints[] = new int[count];
				if(elementSize == 0)
				{
					for(int i = 0; i < count; i++)
					{
						ints[i] = (byte) readStreamByte(stream);
					}
				}
				else
				if(elementSize == 1)
				{
					for(int i = 0; i < count; i++)
					{
						ints[i] = (short) readStreamShort(stream);
					}
				}
				else
				{
					for(int i = 0; i < count; i++)
					{
						ints[i] = readStreamInt(stream);
					}
				}
				object = ints;
				break;
			}

			// Types 3 to 7 are nested arrays: the low two bits pick byte, short or int, and each
			// element is a full record of its own. High nibble 2 makes 2-D arrays; other values
			// make 3-D.
			default:
			{
				Object arrays[];
				switch(type & 3)
				{
				case 0:
					if(elementSize == 2)
					{
						arrays = new byte[count][];
					}
					else
					{
						arrays = new byte[count][][];
					}
					break;

				case 1:
					if(elementSize == 2)
					{
						arrays = new short[count][];
					}
					else
					{
						arrays = new short[count][][];
					}
					break;

				default:
					if(elementSize == 2)
					{
						arrays = new int[count][];
					}
					else
					{
						arrays = new int[count][][];
					}
					break;
				}
				for(int i = 0; i < count; i++)
				{
					arrays[i] = readObject(stream);
				}
				object = arrays;
				break;
			}
			}
		}
		catch(Exception exception)
		{
		}
		return object;
	}

	/**
	 * Counts only bytes actually returned, not the -1 end marker.
	 */
	private static int readStreamByte(InputStream stream)
		throws IOException
	{
		int value;
		if((value = stream.read()) >= 0)
		{
			streamBytesRead++;
		}
		return value;
	}

	private static int readStreamShort(InputStream stream)
		throws IOException
	{
		return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
	}

	private static int readStreamInt(InputStream stream)
		throws IOException
	{
		return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8 | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
	}

	/**
	 * Loops until length bytes are read, then adds length to streamBytesRead.
	 */
	private static int readFully(InputStream stream, byte buffer[], int offset, int length)
	{
		int pos = 0;
		int remaining = length;
		try
		{
			while(remaining > 0)
			{
				int read = stream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch(Exception exception)
		{
		}
		streamBytesRead += length;
		return length;
	}

	/**
	 * Layout: a count, then count end offsets (offset 0 is implied), then the string bytes, whose
	 * length is the last offset. Returns the bytes consumed: the data plus 4 per offset, count
	 * included.
	 */
	private static int readStreamTable(InputStream stream)
	{
		try
		{
			stringOffsets = new int[(stringCount = readStreamInt(stream)) + 1];
			for(int i = 1; i < stringCount + 1; i++)
			{
				stringOffsets[i] = readStreamInt(stream);
			}

			stringData = new byte[stringOffsets[stringCount]];
			readFully(stream, stringData, 0, stringData.length);
		}
		catch(Exception exception)
		{
		}
		return stringData.length + (stringCount + 1 << 2);
	}

	/**
	 * Replaces the whole string table with entry entry of pack pack and decodes every string at once.
	 */
	static void loadStrings(String pack, int entry)
	{
		clearStrings();
		loadResourceSet(pack);
		loadResourceSize(entry);
		if(resourcePacked)
		{
			readStreamTable(new ByteArrayInputStream(loadResourceBytes(entry)));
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
	private static String decodeUtf8(byte bytes[], int offset, int length)
	{
		char chars[] = new char[length];
		int count = 0;
		int pos = offset;
		for(int end = offset + length; pos < end;)
		{
			if((bytes[pos] & 0x80) == 0)
			{
				chars[count++] = (char) bytes[pos++];
			}
			else
			if((bytes[pos] & 0xe0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xc0) == 128 && (bytes[pos + 2] & 0xc0) == 128)
			{
				chars[count++] = (char) ((bytes[pos] & 0xf) << 12 | (bytes[pos + 1] & 0x3f) << 6 | bytes[pos + 2] & 0x3f);
				pos += 3;
			}
			else
			if((bytes[pos] & 0xc0) == 192 && pos + 1 < end && (bytes[pos + 1] & 0xc0) == 128)
			{
				chars[count++] = (char) ((bytes[pos] & 0x1f) << 6 | bytes[pos + 1] & 0x3f);
				pos += 2;
			}
			else
			{
				return "";
			}
		}

		return new String(chars, 0, count);
	}

	/**
	 * Once finishStrings has run, ids index the cached array directly. Before that, an empty entry
	 * or any error gives null.
	 */
	static String getText(int id)
	{
		if(resourceStrings != null)
		{
			return resourceStrings[id];
		}
		try
		{
			int length;
			if((length = stringOffsets[id + 1] - stringOffsets[id]) == 0)
			{
				return null;
			}
			if(!stringEncoding.equals("UTF-8"))
			{
				return new String(stringData, stringOffsets[id], length, stringEncoding);
			}
			return decodeUtf8(stringData, stringOffsets[id], length);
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
		String strings[] = new String[stringCount];
		for(int i = 0; i < stringCount; i++)
		{
			strings[i] = getText(i);
		}

		resourceStrings = strings;
		stringOffsets = null;
		stringData = null;
		System.gc();
	}

	private static void clearStrings()
	{
		if(resourceStrings != null)
		{
			for(int i = 0; i < stringCount; i++)
			{
				resourceStrings[i] = null;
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
	public static void setFillColor(int color)
	{
		if(color != fillColor || fillBuffer == null)
		{
			fillColor = color;
			if(fillBuffer == null)
			{
				fillBuffer = new int[4096];
			}
			int i = 4096;
			while(i > 0)
			{
				i--;
				fillBuffer[i] = color;
			}
		}
	}

	/**
	 * Fills the part of the rectangle inside the clip with fillBuffer pixels, blended by alpha,
	 * and restores the clip afterwards. Areas under 4096 pixels take one drawRGB with scan equal
	 * to the width; larger ones are tiled in 64x64 blocks clipped to the area.
	 */
	public static void fillArea(Graphics graphics, int areaX, int areaY, int areaWidth, int areaHeight)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = areaX > clipX ? areaX : clipX;
		int top = areaY > clipY ? areaY : clipY;
		int width = (areaX + areaWidth < clipX + clipWidth ? areaX + areaWidth : clipX + clipWidth) - left;
		int height = (areaY + areaHeight < clipY + clipHeight ? areaY + areaHeight : clipY + clipHeight) - top;
		if(width > 0 && height > 0)
		{
			setClipBounds(graphics, left, top, width, height);
			if(width * height < 4096)
			{
				drawTiles(graphics, fillBuffer, 0, width, left, top, width, height, true, true, 0, -1);
			}
			else
			{
				int right = width + left;
				int bottom = height + top;
				for(int x = left; x < right; x += 64)
				{
					for(int y = top; y < bottom; y += 64)
					{
						drawTiles(graphics, fillBuffer, 0, 64, x, y, 64, 64, true, true, 0, -1);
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
	static void drawBorder(Graphics graphics, int x, int y, int width, int height, int argb)
	{
		int alpha = argb >>> 24;
		int rgb = argb & 0xffffff;
		drawLineAlpha(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
		drawLineAlpha(graphics, x, y, x, y + height, rgb, alpha, alpha);
		drawLineAlpha(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
		drawLineAlpha(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
	}

	private static final void drawSpan(Graphics graphics, int pixels[], int offset, int scan, int x, int y, int width, int height, boolean alpha)
	{
		drawTiles(graphics, pixels, 0, scan, x, y, width, height, alpha, true, 0, -1);
	}

	/**
	 * Modes 0 to 4 are also recorded in effectMask.
	 */
	static final void setPaintMode(int mode, boolean flag)
	{
		effectFlags |= 1 << mode;
		if((1 << mode & 0x27f) != 0)
		{
			effectFlags &= ~0x27f;
		}
		if((1 << mode & 0x1f) != 0)
		{
			effectMask |= 1 << mode;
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
	 * Set by the cheat hotkey on the main menu; while set, the key sequences that
	 * unlock entries and finish rounds are checked.
	 */
	static boolean cheatsOn;

	/**
	 * Read by the level update while a scroll runs; nothing sets it, so it stays
	 * false.
	 */
	static boolean holdDuringTransition;

	/**
	 * Read by the world map before its stage and node hotkeys; set with cheatsOn by
	 * the main menu's hotkey.
	 */
	static boolean debugMode;

	/**
	 * Read by ItemList next to the outside service's marks on the main menu; nothing sets it, so
	 * it stays 0.
	 */
	static int hintState;

	/**
	 * Sheet of /19 entry 1, loaded by the loader screen; nothing in Game reads it.
	 */
	static SpriteSheet spriteFont;
}
