/**
 * Runs a per-frame screen state machine: update dispatches on the static currentState to a sound
 * prompt, splash, pause and main menus, help, options, a two-mode list screen, loading, hotkey and
 * level-intro screens, and a gameplay state that switches again on level and the instance field
 * state. Level 0 is a 3x3 three-in-a-row game against a computer player that scores free cells
 * through the eight lines in winLines, while levels 5 to 14 hand play to boardView. Menu choices
 * are matched by object identity against the ListItem fields. Yes/no dialogs are read in later
 * frames through game.updateMenuSelection, so a screen disables its menu while a dialog is open
 * and re-enables it on a negative answer. Many statics (level, activeKey, flags, frameStep,
 * confirming, inTransition) keep their values across screens and instances.
 */
public final class GameState extends BaseScreen implements ByteConstants {

	private ItemList menu;
	static SpriteFont sharedFont;
	/**
	 * Sub-step of the splash state, moved forward only from 0 to 3; step 3 calls openScreen on
	 * every frame it is reached.
	 */
	private byte phase;
	private Widget2 animator;
	/**
	 * Page of the menu being shown; states 3 and 4 branch on it, and confirm actions in state 3
	 * run only when it is 0.
	 */
	public static byte animFrame;
	private boolean altMode;
	private byte selectedRow;
	private byte cursorIndex;
	private boolean paused;
	public SpriteFont titleFont;
	private SpriteFont iconFont;
	public SpriteFont ballLayer;
	private SpriteFont boardFont;
	public SpriteFont hudFont;
	private ListItem soundButton;
	private ListItem backButton;
	private ListItem backButton2;
	private ListItem buttonRetry;
	private ListItem backButton3;
	private ListItem exitButton;
	private ListItem background2;
	private ListItem exitButton2;
	private ListItem helpButton;
	private ListItem cursorSprite;
	private ListItem creditsButton;
	/**
	 * Sub-state of the current gameplay level; level 0 uses -1 to wait for the scroll, then 0 to
	 * 12, and levels 5 to 14 use 0 to 7.
	 */
	public int state;
	private boolean hasPendingExit;
	private ListItem exitButton3;
	private ListItem bonusTimer;
	private ListItem continueButton;
	private ListItem buttonSprite;
	private ListItem borderSprite;
	private ListItem buttonDown;
	private ListItem buttonOk;
	public boolean isActive;
	private boolean compact;
	private int progressOffset;
	private String helpText;
	/**
	 * Only sizes[0] is read here, as the character count that sets the wrap width of the scrolling
	 * help text.
	 */
	private short[] sizes;
	private static boolean hasProgress;
	private ItemList listMenu;
	private int cursorIndex2;
	private int cursorX;
	private int itemCount;
	private int frame;
	private static int textCount = Game.textTable.length;
	private Sprite panelA;
	private Sprite panelB;
	/**
	 * Set while the leave-help dialog is open, so state 7 waits for it instead of reading keys.
	 */
	public static boolean confirming = false;
	private static String emptyText = "";
	private static int fontHeight = 0;
	private ListItem musicToggle;
	private ListItem soundOnItem;
	private ListItem levelButton;
	private ListItem helpToggle;
	private int counter;
	private static int dialogState = -1;
	private ListItem cancelItem;
	private ListItem activeItem;
	private ListItem[] items;
	/**
	 * Mode of state 9: 0 plain list, 3 rebuilt list, 1 and 4 their detail views, 2 a view whose
	 * back key returns to help; -1 only after leaving from mode 2.
	 */
	private static int activeKey = -1;
	private int cellX;
	private int cellY;
	private int cellW;
	private int cellH;
	private int boxBottom;
	private int boxHeight;
	/**
	 * Step changed by up and down in the state 9 detail views; bit 1 of flags allows decrease and
	 * bit 2 allows increase, and both reset to 0 and 1 on leaving.
	 */
	private static int frameStep = 1;
	private static byte flags = 0;
	private Sprite cursor;
	private Sprite hudB;
	/**
	 * Per-difficulty tables, indexed by difficulty - 1, so difficulty must lie from 1 to 5. This
	 * one weights a line holding two human pieces, which the computer should block.
	 */
	private static short[] levelBonus = {5, 5, 10, 10, 500};
	/**
	 * Weight of a line holding only one computer piece.
	 */
	private static short[] speeds = {1, 1, 2, 2, 3};
	/**
	 * Weight of a line holding only one human piece.
	 */
	private static short[] multipliers = {1, 1, 2, 2, 2};
	/**
	 * Capacity given to the ball timer at the start of each turn.
	 */
	private static short[] timeLimits = {1200, 800, 600, 400, 300};
	/**
	 * Lower and upper bounds for baseScore, the computer's extra thinking time; every row is the
	 * same here.
	 */
	private static short[][] boardSizes = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
	/**
	 * Indices of the three rows, three columns and two diagonals of a 3x3 board numbered row by
	 * row, 0 to 8.
	 */
	private static byte[][] winLines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
			{2, 4, 6}};
	private short cellWidth;
	private byte phase2;
	private boolean dirty;
	/**
	 * Nine board cells; type 0 is free, 2 is just placed, 16 is settled and 8 marks a winning
	 * line, while owner is the player who placed the piece.
	 */
	private Cell[] slots;
	/**
	 * Cell under the human's cursor, 0 to 8, or -1 once a piece is placed.
	 */
	private byte cursorCell;
	private Widget2 ball;
	private byte bestCell;
	/**
	 * Random delay from boardSizes; the computer's timer runs 1000 plus this.
	 */
	private short baseScore;
	private Widget2 aiTimer;
	private boolean gameOver;
	private String levelTitle;
	private Point anchor;
	private static byte[] cardRows;
	private Sprite arrowLeft;
	private Sprite arrowDown;
	private Widget2[] cells;
	private int combo;
	private boolean busy;
	private Sprite animator3;
	private Widget2 missile;
	private byte ammo;
	private Widget2 blinkTimerA;
	private Widget2 blinkTimerB;
	public boolean autoSave;
	private static int elapsedSeconds;
	/**
	 * While true, best times are not recorded and results show fewer lines.
	 */
	private boolean cheated;
	private byte difficulty;
	private boolean bonusEarned;
	public static byte level;
	/**
	 * How far each two-key sequence has advanced; keySeqA and keySeqB list the keys to press.
	 */
	private static byte keyStepA;
	private static byte keyStepB;
	private static int[] keySeqA;
	private static int[] keySeqB;
	private SoundBank effectA;
	private Widget2 clock2;
	/**
	 * Whose turn it is in level 0: 0 reads the keys, 1 is played by aiTimer and bestCell.
	 */
	private byte currentPlayer;
	private Widget2 countdown;
	public LevelScene boardView;
	private int bonusCount;
	private int currentLevel;
	private static boolean inTransition;
	/**
	 * Recomputed every gameplay frame as the sum of statsA[0..9] and statsF[0..4]; level 0
	 * compares it with 100 before leaving.
	 */
	private static int completion;
	private boolean endShown;
	static int currentLevel2;
	private static boolean playerFirst;
	private static boolean ended;
	static int levelLoaded;
	private byte inputMode;
	private static Game game;
	private static ItemList activeMenu;
	public static int currentState;
	public static int lastSound;
	/**
	 * Countdown to a delayed sound: -1 idle, 0 fires; for example 2 plays lastSound on the third
	 * frame after it is set.
	 */
	int delayTicks;
	private static String[] cachedLabels;
	private int frameTicks;

	public final void update(int delta) {
		super.update(delta);
		if (delayTicks != -1) {
			if (delayTicks == 0) {
				// The sound fires once, and only if hasSound(0) is false and lastSound is not
				// negative; setting -1 afterwards stops it from repeating.
				if (!Game.hasSound(0) && lastSound >= 0) {
					game.playSound(lastSound);
				}
				delayTicks = -1;
			} else {
				delayTicks--;
			}
		}
		switch (currentState) {
		case 0: {
			// Sound prompt: choice 0 turns sound and music both on and plays a cue, any other
			// choice turns both off, and either way the screen moves to state 2.
			Game.setFlagBytes((byte) 0x0, (byte) -1);
			int pick;
			if ((pick = game.updateMenuSelection()) != -1) {
				if (pick == 0) {
					game.soundEnabled = true;
					game.musicEnabled = true;
					game.playEffect(22);
					game.playSound(2);
				} else {
					game.soundEnabled = false;
					game.musicEnabled = false;
				}
				Game.setFlagBytes((byte) -1, (byte) -1);
				Game.setPendingState(2);
			}
			break;
		}

		case 1: {
			switch (this.phase) {
			case 0:
				// Phase 0 waits for the animator to run out, refills it with 4000, phase 1 lets
				// one frame pass, phase 2 waits for the refill to run out, and phase 3 opens the
				// next screen.
				if (this.animator != null && this.animator.isDepleted()) {
					this.animator.setCapacity(4000);
					this.phase++;
				}
				break;
			case 1:
				this.phase++;
				break;
			case 2:
				if (this.animator.isDepleted()) {
					this.phase++;
				}
				break;
			case 3:
				this.openScreen(0, 0, (byte) 6);
				break;
			}
			break;
		}

		case 2: {
			super.update(delta);
			// Waits for key 5 before moving to the main menu.
			if (Game.isKeyPressed(5)) {
				Game.setPendingState(4);
			}
			break;
		}

		case 3: {
			if (Game.hasSound(0)) {
				game.playTitleSound();
			}

			advanceFrame(delta);
			super.update(delta);
			menu.updateItems(delta);
			Game.setFlagBytes((byte) 0, (byte) 1);

			// A disabled menu means a dialog is open; the else branch below polls its answer on
			// each frame.
			if (menu.enabled) {
				if (Game.isKeyPressed(1)) {
					menu.moveUp();
				} else if (Game.isKeyPressed(2)) {
					menu.moveDown();
				} else if (Game.isKeyPressed(18) || Game.isKeyPressed(5)) {
					game.playEffect(22);
					switch (animFrame) {
					case 0:
						buttonSprite = menu.getSelected();
						if (buttonSprite == backButton2) {
							Game.goToScene(8, true, false);
						} else if (buttonSprite == exitButton) {
							Game.goToScene(7, false, false);
							initScreen(false);
						} else if (buttonSprite == exitButton3) {
							menu.enabled = false;
							game.showDialog(Game.getText(234), game.defaultTone);
							Game.setFlagBytes((byte) 0, (byte) -1);
						} else if (buttonSprite == buttonOk) {
							menu.enabled = false;
							game.showDialog(Game.getText(236), game.defaultTone);
							Game.setFlagBytes((byte) 0, (byte) -1);
						} else if (buttonSprite == bonusTimer) {
							inputMode = 3;
							Game.inputEnabled = false;
							Game.setPrevFlags(Game.prevFlagA, Game.prevFlagB);
							prepareRestart();
							Game.goToScene(6, false, false);
							resetLevel();
						} else if (buttonSprite == continueButton) {
							// inputMode 2 makes state 6 return to the menu after the scene change.
							inputMode = 2;
							Game.goToScene(6, false, true);
						} else if (buttonSprite == exitButton2) {
							menu.enabled = false;
							game.showDialog(Game.getText(141), game.defaultTone);
							Game.setFlagBytes((byte) 0, (byte) -1);
						} else if (buttonSprite == borderSprite) {
							menu.enabled = false;
							game.showDialog(Game.getText(216), game.defaultTone);
							Game.setFlagBytes((byte) 0, (byte) -1);
						} else if (buttonSprite == buttonDown) {
							menu.enabled = false;
							game.showDialog(Game.getText(231), game.defaultTone);
							Game.setFlagBytes((byte) 0, (byte) -1);
						}
						break;
					}
				} else if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					switch (animFrame) {
					case 0:
						inputMode = 3;
						Game.inputEnabled = false;
						Game.setPrevFlags(Game.prevFlagA, Game.prevFlagB);
						Game.goToScene(6, false, false);
						resetLevel();
						break;
					}
				}
			} else {
				Game.setFlagBytes((byte) 0, (byte) -1);
				// pick is -1 while no answer is given, 0 for yes, anything else for no, which
				// re-enables the menu.
				int pick = game.updateMenuSelection();
				if (buttonSprite == exitButton3 || buttonSprite == buttonOk) {
					if (pick != -1) {
						if (pick == 0) {
							inputMode = 1;
							// Both items reopen the screen, but only exitButton3 clears cheated
							// first.
							if (buttonSprite == exitButton3)
								cheated = false;
							Game.inputEnabled = false;
							openScreen(4, 2, (byte) 5);
						} else {
							menu.enabled = true;
						}
					}
				} else if (buttonSprite == exitButton2) {
					if (pick != -1) {
						if (pick == 0) {
							GloftWALL.instance.quit();
						} else {
							menu.enabled = true;
						}
					}
				} else if (buttonSprite == borderSprite) {
					if (pick != -1) {
						if (pick == 0) {
							inputMode = 0;
							Game.inputEnabled = false;
							// Restarts the current level, keeping its cheated flag and difficulty.
							setState(level, cheated, difficulty);
						} else {
							menu.enabled = true;
						}
					}
				} else if (buttonSprite == buttonDown) {
					if (pick != -1) {
						if (pick == 0) {
							Game.inputEnabled = false;
							// Load settings for this path; the main menu's soundButton uses
							// levelLoaded 0 with playerFirst true instead.
							levelLoaded = 1;
							playerFirst = false;
							enterLoadingState();
						} else {
							menu.enabled = true;
						}
					}
				}
			}

			break;
		}

		case 4: {
			// Input is forced off on every main menu frame.
			Game.inputEnabled = false;
			advanceFrame(delta);
			if (menu.enabled) {
				menu.tickSprites(delta);
				if (animFrame == 0) {
					Game.setFlagBytes((byte) 0, (byte) -1);
				} else {
					Game.setFlagBytes((byte) 0, (byte) 1);
				}
			}
			// The hotkey sets gameFlagA, which turns on the key sequences read in state 6; the
			// sleep stops this thread for one second.
			if (Game.checkHotkeyA()) {
				Game.gameFlagA = true;
				try {
					Thread.sleep(1000L);
				} catch (Exception ex) {
				}
			}
			if (!menu.enabled) {
				int pick;
				if ((pick = game.updateMenuSelection()) != -1) {
					if (pick == 0) {
						GloftWALL.instance.quit();
					} else {
						menu.enabled = true;
					}
				}
			} else if (Game.isKeyPressed(19)) {
				// Back moves up a page: page 1 returns to page 0 with item 2 selected, and page 4
				// goes to 0 when paused, otherwise to 2 or 1 depending on altMode.
				if (animFrame != 0) {
					game.playEffect(20);
				}
				switch (animFrame) {
				case 1:
					setScreen((byte) 0);
					menu.selectIndex(2);
					break;
				case 2:
					setScreen((byte) 1);
					break;
				case 3:
					setScreen((byte) 1);
					break;
				case 4:
					if (paused) {
						setScreen((byte) 0);
						break;
					}
					if (altMode) {
						setScreen((byte) 2);
					} else {
						setScreen((byte) 1);
					}
					break;
				default:
					break;
				}
			} else if (Game.isKeyPressed(1)) {
				menu.moveUp();
			} else if (Game.isKeyPressed(2)) {
				menu.moveDown();
			} else if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
				switch (animFrame) {
				case 0: {
					ListItem sel;
					if ((sel = menu.getSelected()) == cursorSprite) {
						hasPendingExit = true;
						// Starts level soundVolumeB + 5 marked cheated at difficulty 3; for
						// example soundVolumeB 2 gives level 7.
						setState((byte) (Game.soundVolumeB + 5), true, (byte) 3);
					} else if (sel == soundButton) {
						paused = true;
						levelLoaded = 0;
						playerFirst = true;
						enterLoadingState();
					} else if (sel == backButton) {
						setScreen((byte) 1);
					} else if (sel == backButton2) {
						Game.goToScene(8, true, false);
					} else if (sel == buttonRetry) {
						Game.goToScene(9, true, false);
					} else if (sel == backButton3) {
						Game.goToScene(5, true, false);
					} else if (sel == helpButton) {
						game.playTitleSound();
						showMessageHelp();
					} else if (sel == creditsButton) {
						game.playTitleSound();
						Keys.resetHotkeys();
						Game.goToScene(12, true, false);
					} else if (sel == exitButton) {
						// hasProgress makes the help screen's back key return to scene 4 without a
						// dialog.
						hasProgress = true;
						Game.goToScene(7, false, false);
						initScreen(false);
					} else if (sel == background2) {
						hasProgress = true;
						Game.goToScene(7, false, false);
						initScreen(true);
					} else if (sel == exitButton2) {
						menu.enabled = false;
						game.showDialog(Game.getText(141), game.defaultTone);
					}
					break;
				}
				case 1:
					// Index 0 opens page 2; index n above 0 stores row n - 1 and opens the
					// difficulty page, so index 3 gives row 2.
					if (menu.getSelectedIndex() == 0) {
						setScreen((byte) 2);
					} else {
						altMode = false;
						selectedRow = (byte) (menu.getSelectedIndex() - 1);
						setScreen((byte) 4);
					}
					break;
				case 2:
					altMode = true;
					selectedRow = (byte) menu.getSelectedIndex();
					// Level number is the page 2 index plus 5, so index 0 gives level 5, the first
					// boardView level.
					selectedRow += 5;
					setState(selectedRow, true, (byte) 3);
					break;
				case 4:
					// Difficulty is index + 1, so index 0 gives 1 and the level 0 tables are read
					// at index 0.
					cursorIndex = (byte) (menu.getSelectedIndex() + 1);
					setState(selectedRow, true, cursorIndex);
					break;
				default:
					break;
				}
				// The confirm sound plays for every confirm key here, whatever page handled it.
				game.playEffect(22);
			}

			super.update(delta);
			break;
		}

		case 5: {
			handleKey(delta);
			break;
		}

		case 6: {
			advanceFrame(delta);
			// While the scroll runs it is advanced here, and when gameFlagB is set the rest of the
			// frame is skipped.
			if (!game.isScrollDone()) {
				game.updateScroll();
				if (Game.gameFlagB) {
					break;
				}
			}
			// inputMode 2 and 3 run their action once and reset to 0; mode 1 is not reset, so
			// openScreen is called on each frame until the state changes.
			if (this.inputMode != 0) {
				if (this.inputMode == 1) {
					this.openScreen(4, 2, (byte) 5);
					break;
				}
				if (this.inputMode == 2) {
					this.returnToMenu();
				} else if (this.inputMode == 3) {
					game.finishRound();
				}
				this.inputMode = 0;
			} else if (Game.isKeyPressed(18) && this.isInputLocked()) {
				Game.goToScene(3, true, false);
				game.playAllSounds();
			}
			// two-key cheat sequences
			if (Game.gameFlagA && !inTransition && this.state > 0 && Game.firstPressedKey() != -1) {
				// Each sequence advances on its expected key and restarts on any other pressed
				// key; with inTransition set and not cleared here, a finished sequence cannot fire
				// again while it stays set.
				if (keyStepA < 2) {
					if (Game.isKeyPressed(keySeqA[keyStepA])) {
						if (++keyStepA == 2) {
							inTransition = true;
							keyStepA = 0;
							Game.clearKeyStates();
							switch (level) {
							// Level 0 jumps straight to a human win: player 0 and state 7.
							case 0:
								this.currentPlayer = 0;
								this.state = 7;
								break;
							case 1:
								this.state = 6;
								break;
							case 2:
								this.state = 7;
								break;
							case 3:
								this.state = 7;
								break;
							case 4:
								this.state = 8;
								break;
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Board levels are ended by marking the first block selected and
								// all blocks done.
								this.boardView.selected = this.boardView.blocks[0];
								this.boardView.allDone = true;
								break;
							}
						}
					} else {
						keyStepA = 0;
					}
				}
				if (keyStepB < 2) {
					if (Game.isKeyPressed(keySeqB[keyStepB])) {
						if (++keyStepB == 2) {
							inTransition = true;
							keyStepB = 0;
							Game.clearKeyStates();
							// The second sequence sends most levels to their draw or ending states
							// instead.
							switch (level) {
							case 0:
								this.state = 8;
								break;
							case 1:
								this.clock2.animate(clock2.value);
								break;
							case 2:
								this.state = 8;
								break;
							case 3:
								this.state = 8;
								break;
							case 4:
								this.state = 10;
								break;
							}
						}
					} else {
						keyStepB = 0;
					}
				}
			}
			completion = 0;
			for (int i = 0; i < 10; i++) {
				completion += game.statsA[i];
			}
			for (int i = 0; i < 5; i++) {
				completion += game.statsF[i];
			}

			switch (level) {

			case 0: {

				switch (this.state) {
				case -1:
					if (game.isScrollDone()) {
						this.state = 0;
						this.busy = false;
					}
					break;
				case 0:
					// Bit 0 makes the intro in state 1 appear only the first time; later rounds go
					// straight to state 3.
					if (!game.isBitSet(0)) {
						game.markBit(0);
						this.state = 1;
					} else {
						this.state = 3;
					}
					break;
				case 1:
					this.animator3.advance(Game.frameMillis);
					if (Game.isKeyPressed(5)) {
						this.state = 3;
					}
					break;
				case 3:
					// No break: the round setup falls through into the per-turn setup of case 4.
					// First player comes from parity, so difficulty 1 gives 0 and difficulty 2
					// gives 1.
					this.currentPlayer = (byte) ((this.difficulty - 1) % 2);
					Game.setFlagBytes((byte) 2, (byte) -1);

				case 4:
					byte t = this.currentPlayer;
					this.currentPlayer = t;
					showMessage(Game.getText(t == 0 ? 229 : 230));
					// Each turn resets the effect, places the cursor on a free cell and restarts
					// the ball timer from timeLimits.
					this.effectA.reset();
					this.cursorCell = this.pickFreeSlot();
					this.ball.reset();
					this.ball.setCapacity(
							timeLimits[this.difficulty - 1]);
					this.ball.show();
					this.phase2 = 4;
					if (this.currentPlayer == 1) {
						// score every free cell by the lines through it and pick the best
						this.bestCell = 0;
						short[] scores = new short[9];
						for (int i = 0; i < 9; i++) {
							scores[i] = 0;
						}
						// For each line, lineCount counts settled pieces (type 16) and p1Pieces
						// those owned by the computer; full lines are skipped.
						for (int j = 0; j < 8; j++) {
							byte lineCount = 0;
							byte p1Pieces = 0;
							for (int k = 0; k < 3; k++) {
								if (this.slots[winLines[j][k]].type == 16) {
									lineCount++;
									if (this.slots[winLines[j][k]].owner == 1) {
										p1Pieces++;
									}
								}
							}
							if (lineCount != 3) {
								short weight;
								if (p1Pieces == 2) {
									weight = 0xfff; // completes own line
								} else if ((p1Pieces == 0) && (lineCount == 2)) {
									weight = levelBonus[this.difficulty - 1];
								} else if ((p1Pieces == 1) && (lineCount == 1)) {
									weight = speeds[this.difficulty - 1];
								} else if ((p1Pieces == 0) && (lineCount == 1)) {
									weight = multipliers[this.difficulty - 1];
								} else if ((p1Pieces == 1) && (lineCount == 2)) {
									weight = 1;
								} else {
									weight = 2;
								}
								for (int k = 0; k < 3; k++) {
									if (this.slots[winLines[j][k]].type != 16) {
										// Every unsettled cell of the line gets the weight plus
										// random noise from randomBelow(3 * (10 - difficulty)),
										// argument 27 at difficulty 1 and 15 at difficulty 5.
										scores[winLines[j][k]] += weight
												+ Game.randomBelow(
														3 * (10 - this.difficulty));
									}
								}
							}
						}
						// Ties keep the lower index. A free cell lies only on lines that are not
						// full, so it scores at least 1 and beats any occupied cell, which stays
						// at 0.
						for (int j = 1; j < 9; j++) {
							if (scores[j] > scores[this.bestCell]) {
								this.bestCell = (byte) j;
							}
						}
						// With the table values baseScore is between 160 and 350, so aiTimer gets
						// a capacity of 1160 to 1350.
						this.baseScore = (short) Game.randomRange(boardSizes[this.difficulty - 1][0],
										boardSizes[this.difficulty - 1][1]);
						this.aiTimer.reset();
						this.aiTimer.setCapacity(1000 + this.baseScore);
						this.aiTimer.show();
					}
					this.state = 5;
					break;
				case 5:
					this.busy = true;
					short slotIdx = -1;
					this.countdown.animate(delta);
					// combo is the countdown's used time in whole seconds, e.g. 4500 used gives 4.
					this.combo = this.countdown.getUsed() / 1000;
					if (this.cursorCell < 0 && this.currentPlayer == 0) {
						this.cursorCell = this.pickFreeSlot();
					}
					if (this.currentPlayer == 1) {
						this.aiTimer.animate(delta);
						// When aiTimer runs out the computer plays bestCell; if the cursor already
						// sits on bestCell after 1000 used, the remaining wait is cut to
						// baseScore.
						if (this.aiTimer.isDepleted()) {
							slotIdx = this.bestCell;
						} else if (this.cursorCell == this.bestCell && this.aiTimer.getValue() > this.baseScore
								&& this.aiTimer.getUsed() > 1000) {
							this.aiTimer.setCapacity(this.baseScore);
						}
					} else {
						slotIdx = -1;
						byte previous = this.cursorCell;
						// Up moves a row back; keys 7 and 9 are diagonals that add a row step only
						// away from the matching edge column, with their sideways step applied
						// below.
						if (Game.isKeyPressed(1)
								|| (Game.isKeyPressed(7) && this.cursorCell % 3 != 0)
								|| (Game.isKeyPressed(9) && this.cursorCell % 3 != 2)) {
							this.cursorCell -= 3;
						}
						if (Game.isKeyPressed(2)
								|| (Game.isKeyPressed(13) && this.cursorCell % 3 != 0)
								|| (Game.isKeyPressed(15) && this.cursorCell % 3 != 2)) {
							this.cursorCell += 3;
						}
						// Leftward moves are blocked from cells 3 and 6 so they don't wrap to the
						// row above; from cell 0 the move gives -1, which the range check undoes.
						if ((Game.isKeyPressed(3)
								|| (Game.isKeyPressed(7) && this.cursorCell % 3 != 0)
								|| (Game.isKeyPressed(13) && this.cursorCell % 3 != 0))
								&& (this.cursorCell != 3 && this.cursorCell != 6)) {
							this.cursorCell--;
						}
						// Rightward moves are blocked from cells 2 and 5; from 8 the move gives 9,
						// which the range check undoes.
						if ((Game.isKeyPressed(4)
								|| (Game.isKeyPressed(9) && this.cursorCell % 3 != 2)
								|| (Game.isKeyPressed(15) && this.cursorCell % 3 != 2))
								&& (this.cursorCell != 2 && this.cursorCell != 5)) {
							this.cursorCell++;
						}
						if (Game.isKeyPressed(5)) {
							slotIdx = this.cursorCell;
						}
						// Any move that leaves 0 to 8 restores the cell held at the start of the
						// frame.
						if (this.cursorCell < 0 || this.cursorCell > 8) {
							this.cursorCell = previous;
						}
					}
					if (slotIdx >= 0) {
						// Only a free cell takes the piece, marked as just placed (type 2); an
						// occupied one turns slotIdx back to -1 so the turn goes on.
						switch (this.slots[slotIdx].type) {
						case 0:
							this.slots[slotIdx].type = 2;
							this.slots[slotIdx].owner = this.currentPlayer;
							// A different effect plays when the chosen cell equals bestCell.
							if (slotIdx == this.bestCell)
								game.playEffect(23);
							else
								game.playEffect(31);
							break;
						default:
							slotIdx = -1;
							break;
						}
					}
					if (slotIdx >= 0) {
						this.cursorCell = -1;
						this.state = 6;
					}
					break;
				case 6:
					this.ball.animate(delta);
					// Settles the board: just placed pieces become 16, and types 1 and 4 go back
					// to free.
					for (int i = 0; i < 9; i++) {
						switch (this.slots[i].type) {
						case 1:
						case 4:
							this.slots[i].type = 0;
							break;
						case 2:
							this.slots[i].type = 16;
							break;
						}
					}
					boolean won = false;
					for (int i = 0; i < 8; i++) {
						// A win needs all three owners equal to the mover, and the AND of the
						// three types with 16 is non-zero only when every cell is settled.
						if ((this.currentPlayer == this.slots[winLines[i][0]].owner)
								&& (this.currentPlayer == this.slots[winLines[i][1]].owner)
								&& (this.currentPlayer == this.slots[winLines[i][2]].owner)
								&& ((this.slots[winLines[i][0]].type & this.slots[winLines[i][1]].type
										& this.slots[winLines[i][2]].type & 16) != 0)) {
							won = true;
							for (int k = 0; k < 3; k++) {
								this.slots[winLines[i][k]].type = 8;
							}
							break;
						}
					}
					if (won) {
						// The ball timer becomes a 2000 pause before the result in state 7.
						this.ball.setCapacity(2000);
						this.state = 7;
					} else {
						// a draw: every line already holds pieces of both players
						for (int i = 0; i < 8; i++) {
							// Each line is blocked when a later settled cell has an owner
							// different from its first settled cell; a line whose first two cells
							// are not settled, or that is held by one player only, ends the loop
							// with won false, so play goes on.
							won = false;
							int loseIdx = 0;
							if (this.slots[winLines[i][0]].type == 16) {
								loseIdx = 0;
							} else if (this.slots[winLines[i][1]].type == 16) {
								loseIdx = 1;
							} else {
								won = false;
								break;
							}
							for (int k = loseIdx + 1; k < 3; k++) {
								if ((this.slots[winLines[i][k]].type == 16)
										&& (this.slots[winLines[i][k]].owner != this.slots[winLines[i][loseIdx]].owner)) {
									won = true;
								}
							}
							if (!won) {
								break;
							}
						}
						// Here won means every line is blocked: sound 10 and the draw state;
						// otherwise the other player moves next.
						if (won) {
							game.playSound(10);
							this.state = 8;
						} else {
							this.currentPlayer ^= 1;
							this.state = 4;
						}
					}
					break;
				case 7:
					this.busy = false;
					this.showMessage(Game.getText(2));
					this.ball.animate(delta);
					if (this.ball.isDepleted()) {
						// Only a human win counts as bonusEarned and sets ended.
						this.bonusEarned = this.currentPlayer == 0;
						this.levelTitle = new StringBuffer()
								.append(Game.getText(this.currentPlayer != 0 ? 19 : 18))
								.append(Game.getText(21)).toString();
						ended = this.bonusEarned;
						if (this.currentPlayer == 0) {
							game.playSound(11);
						} else {
							game.playSound(10);
						}
						this.state = 9;
					}
					break;
				case 8:
					this.busy = false;
					this.showMessage(Game.getText(2));
					this.gameOver = true;
					this.levelTitle = Game.getText(20);
					// A draw sets gameOver and leaves ended false.
					ended = false;
					this.state = 9;
					break;
				case 9:
					this.busy = false;
					this.showMessage(Game.getText(2));
					// Elapsed seconds come from the countdown; update2 is called before the result
					// lines are built.
					elapsedSeconds = this.countdown.getUsed() / 1000;
					this.update2();
					{
						String[] strings;
						if (!this.cheated) {
							strings = new String[6];
							strings[0] = Game.getText(190);
							strings[1] = levelTitle;
							strings[2] = Game.getText(15);
							strings[3] = Game.formatTime(elapsedSeconds);
							if (!this.cheated && this.bonusEarned) {
								// statsH[0] holds the best time, 0 meaning none yet; a new time of
								// 38 against a record of 45 stores 38. Without a human win
								// strings[4] and strings[5] stay null.
								game.statsH[0] = (short) (game.statsH[0] == 0
											? elapsedSeconds
											: Game.min(game.statsH[0], elapsedSeconds));
								strings[4] = Game.getText(177);
								strings[5] = Game.formatTime(game.statsH[0]);
							}
						} else {
							strings = new String[6];
							strings[0] = Game.getText(190);
							strings[1] = levelTitle;
							strings[2] = Game.getText(15);
							strings[3] = Game.formatTime(elapsedSeconds);
						}
						game.showResults(strings, null);
					}
					this.showMessage("");
					Game.setFlagBytes((byte) 2, (byte) -1);
					this.state = 10;
					break;
				case 10:
					if (game.isReady()) {
						game.initLoadedMenu();
						this.state = 11;
					}
					break;
				case 11:
					this.ball.animate(delta);
					if (game.isScrollDone()) {
						// When the round did not end in a human win and it was cheated or
						// completion is not 100, a dialog opens and state 12 reads its input;
						// otherwise the game moves on.
						if (!ended && (this.cheated || completion != 100)) {
							game.showDialog(Game.getText(213), game.defaultTone, 0);
							Game.setFlagBytes((byte) 0, (byte) -1);
							this.state = 12;
							this.endShown = true;
						} else {
							this.nextScreen();
						}
					}
					break;
				case 12:
					this.handleInput();
					break;
				}

				break;
			}

			case 1:
				this.updateState(delta);
				break;

			case 2:
				this.updateState2(delta);
				break;

			case 3:
				this.updatePieceState(delta);
				break;
			case 4:
				this.updateState3(delta);
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:

				// Cleared every frame; only state 3 sets it again, and only while no block is
				// selected.
				this.boardView.active = false;

				switch (this.state) {
				// Waits for the scroll with both blink timers stopped, then goes back to the menu
				// if hasPendingExit, else to state 2.
				case 0:
					this.boardView.animate(delta);
					this.blinkTimerA.enabled = false;
					this.blinkTimerB.enabled = false;
					if (game.isScrollDone()) {
						if (this.hasPendingExit) {
							this.returnToMenu();
						} else {
							this.state = 2;
						}
						this.blinkTimerA.enabled = true;
						this.blinkTimerB.enabled = true;
					}
					break;

				case 1:

					if (Game.isKeyPressed(5)) {
						this.state = 3;

					}
					break;

				case 2:

					if (game.isReady()) {
						this.returnToMenu();
					}
					break;

				case 3:
					this.busy = true;
					this.missile.animate(delta);
					this.combo = this.missile.getUsed() / 1000;
					// A win already flagged skips straight to the results in state 7.
					if (this.bonusEarned) {
						if (this.boardView.won) {
							this.boardView.resetCursor();
						}
						this.state = 7;
					} else {

						Game.setFlagBytes((byte) 2, (byte) 4);

						// Keeps its key flags set to 2 and 4 while the board is played.
						this.boardView.active = (this.boardView.selected == null);
						this.boardView.animate(delta);
						this.blinkTimerA.animate(delta);
						this.blinkTimerB.animate(delta);
						// Key 19 opens the result screen with true.
						if (Game.isKeyPressed(19)) {

							showResult(true);

						}

						else if (this.boardView.selected != null) {

							// All blocks done counts as a win: the elapsed seconds come from the
							// missile timer and the results follow in state 7.
							if (this.boardView.allDone) {

								if (this.boardView.won) {
									this.boardView.resetCursor();
								}

								this.bonusEarned = true;
								elapsedSeconds = this.missile.getUsed() / 1000;

								this.update2();

								this.state = 7;

								game.playSound(11);

							} else if (Game.keyToFlag.isLoaded()) {

								if (game.menuBackground) {
									this.returnToMenu();
								}

								this.boardView.selected = null;

							}
						}
					}
					break;

				case 4:
					this.busy = false;
					if (game.isScrollDone()) {
						this.nextScreen();
					}
					break;

				case 5:
					if (this.busy) {
						this.missile.animate(delta);
						this.combo = this.missile.getUsed() / 1000;
						this.boardView.animate(delta);
					}
					if (game.isReady()) {
						// Bit 5 marks the intro as seen, so it shows in state 1 only once; a
						// pending exit also skips it.
						if (game.isBitSet(5) || this.hasPendingExit) {
							this.state = 3;
						} else {
							this.state = 1;
							Game.setFlagBytes((byte) 2, (byte) -1);
							game.markBit(5);
						}
						this.autoSave = false;
					}
					break;

				case 6:

					// After the results close, ended is set and state 4 moves to the next screen
					// once the scroll is done.
					if (game.isReady()) {

						ended = true;
						game.initLoadedMenu();
						this.state = 4;

						this.blinkTimerA.enabled = false;
						this.blinkTimerB.enabled = false;

					}
					break;

				case 7:

					this.boardView.animate(delta);

					if (Game.keyToFlag.isLoaded()) {

						String[] strings;

						// Two lines when cheated, four otherwise; the last two stay null when no
						// best time is set.
						if (!this.cheated) {
							strings = new String[4];
						} else {
							strings = new String[2];
						}

						strings[0] = Game.getText(15);
						strings[1] = Game.formatTime(elapsedSeconds);

						if (!this.cheated && this.bonusEarned) {

							// Best time per ammo index, 0 meaning none yet, kept as the smaller of
							// old and new.
							game.statsB[this.ammo] = (short) (game.statsB[this.ammo] == 0
									? elapsedSeconds
									: Game.min(game.statsB[this.ammo], elapsedSeconds));
							strings[2] = Game.getText(177);
							strings[3] = Game.formatTime(game.statsB[this.ammo]);

						}

						game.showResults(strings, null);

						// Done but not won goes back to play; every other case goes on to state 6.
						if (this.boardView.allDone && !this.boardView.won) {
							this.state = 3;
						} else {
							this.state = 6;
						}

						Game.setFlagBytes((byte) 2, (byte) -1);
					}
					break;
				}

				break;
			}

			break;
		}

		case 7: {
			// After the leave dialog is done the help screen opens again and the font line height
			// set aside in fontHeight is restored.
			if (confirming) {
				if (game.isReady()) {
					confirming = false;
					game.playTitleSound();
					this.showMessageHelp();
					Game.menuFont.lineHeight = fontHeight;
				}
			} else {
				panelA.advance(delta);
				panelB.advance(delta);
				advanceFrame(delta);
				if (this.compact) {
					if (Game.isKeyPressed(19)) {
						Game.menuFont.lineHeight = fontHeight;
						game.playEffect(20);
						// Back leaves at once after a return, or when Keys is unavailable;
						// otherwise it opens the leave dialog a single time.
						if (hasProgress || !Keys.isAvailable()) {
							game.playSound(2);
							Game.setFlagBytes((byte) 0, (byte) -1);
							if (hasProgress) {
								Game.goToScene(4, false, true);
							} else {
								openScreen(4, 2, (byte) 5);
							}
						} else {
							if (confirming) {
								break;
							}
							confirming = true;
							game.showDialog(emptyText, true, 10);
							Game.setFlagBytes((byte) -1, (byte) -1);
						}
					} else {
						// Scroll speed is 2 per frame, 4 while key 2 is held.
						if (Game.isKeyHeld(2)) {
							progressOffset += 4;
						} else {
							progressOffset += 2;
						}
						if (this.compact) {
							// Wraps past the text width plus 220; for example 10 characters 8 wide
							// with spacing 1 give 80 + 9 + 220 = 309.
							if (progressOffset > sizes[0] * Game.menuFont.charWidth()
									+ (sizes[0] - 1) * Game.menuFont.charSpacing() + 220) {
								progressOffset = 0;
							}
						}
					}
				} else {
					switch (this.frame) {
					case 0:
						if (Game.isKeyPressed(1)) {
							listMenu.moveUp();
						} else if (Game.isKeyPressed(2)) {
							listMenu.moveDown();
						} else if (Game.isKeyPressed(18)
								|| Game.isKeyPressed(5)
								|| Game.isKeyPressed(11)) {
							this.cursorIndex2 = 0;
							// frame becomes the list index plus 1 and sets how many choices the
							// page has: 3, 5 or 6.
							this.frame = 1 + listMenu.getSelectedIndex();
							if (this.frame == 1) {
								this.cursorX = 2048;
								this.itemCount = 3;
							} else if (this.frame == 2) {
								this.itemCount = 5;
							} else if (this.frame == 3) {
								this.cursorX = 2054;
								this.itemCount = 6;
							}
							Game.setFlagBytes((byte) -1, (byte) 1);
							game.playEffect(22);
						} else if (Game.isKeyPressed(19)) {
							game.playEffect(20);
							if (this.isActive) {
								Game.goToScene(3, false, true);
							} else {
								game.playSound(2);
								Game.goToScene(4, false, true);
							}
						}
						break;
					default:
						if (Game.isKeyPressed(3)) {
							this.cursorIndex2--;
							game.playEffect(21);
							// Left and right wrap inside 0 to itemCount - 1; with 3 choices, left
							// from 0 gives 2.
							if (this.cursorIndex2 < 0) {
								this.cursorIndex2 = this.itemCount - 1;
							}
						} else if (Game.isKeyPressed(4)) {
							this.cursorIndex2++;
							game.playEffect(21);
							if (this.cursorIndex2 >= this.itemCount) {
								this.cursorIndex2 = 0;
							}
						} else if (Game.isKeyPressed(19)) {
							game.playEffect(20);
							this.frame = 0;
							if (!this.compact) {
								Game.setFlagBytes((byte) 0, (byte) 1);
							}
						}
						break;
					}
				}
			}

			break;
		}

		case 8: {

			activeMenu.tickSprites(delta);
			advanceFrame(delta);
			// counter 0 browses, 1 waits for the yes/no answer about the selected item, and 2
			// waits for the reset dialog.
			if (this.counter == 0) {
				if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					if (this.isActive) {
						Game.goToScene(3, false, true);
					} else {
						Game.setFlagBytes((byte) 0, (byte) -1);

						Game.goToScene(4, false, true);
					}
				} else if (Game.isKeyPressed(1)) {
					activeMenu.moveUp();
				} else if (Game.isKeyPressed(2)) {
					activeMenu.moveDown();
				} else if (Game.isKeyPressed(18)
						|| Game.isKeyPressed(5)
						|| Game.isKeyPressed(11)) {
					game.playEffect(22);
					this.counter = 1;
					this.updateToggle(activeMenu.getSelected());
				}
			} else if (this.counter == 1) {
				if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					this.counter = 0;
				} else {
					int pick = game.updateMenuSelection();
					ListItem sel = activeMenu.getSelected();
					if (pick != -1) {
						if (sel == this.musicToggle) {
							// Answer 0 means on for every toggle here.
							game.musicEnabled = pick == 0;
							if (game.musicEnabled) {
								game.playEffect(22);
							}
						} else if (sel == this.soundOnItem) {
							game.soundEnabled = pick == 0;
							if (game.soundEnabled) {
								if (!this.isActive) {
									game.playSound(2);
								} else {
									// sfxMuted is set only around this one effect and cleared
									// right after it.
									Game.sfxMuted = true;
									game.playEffect(22);
									Game.sfxMuted = false;
								}
							} else {
								game.playAllSounds();
							}
						} else if (sel == this.levelButton) {
							// A changed value is saved at once; unless frameTicks is 3, the
							// helpToggle item is removed without focus and added back only when
							// fewer than 4 items exist, so it isn't added twice.
							boolean useMenuBg = pick == 0;
							if (game.menuBackground != useMenuBg) {
								game.playEffect(22);
								game.menuBackground = useMenuBg;
								game.saveStats();
								if (Game.gameState.frameTicks != 3) {
									if (!game.hasFocus()) {
										activeMenu.removeItem(this.helpToggle);
									} else if (activeMenu.getItemCount() < 4) {
										if (this.helpToggle == null) {
											this.helpToggle = activeMenu.addItem(Game.getText(140));
											activeMenu.reset();
										} else {
											activeMenu.appendItem(this.helpToggle);
										}
									}
								}
							}
						} else if (sel == this.helpToggle) {
							game.playEffect(22);
							// Answer 0 resets progress, renames soundButton, removes helpToggle,
							// saves, and sets counter 2 so the reset below doesn't put it back to
							// 0.
							if (pick == 0) {
								game.resetProgress();
								GameState gs = this;
								if (gs.soundButton != null) {
									gs.soundButton.setText(Game.getText(197));
								}
								if (this.helpToggle != null) {
									activeMenu.removeItem(this.helpToggle);
								}
								game.saveStats();
								game.showDialog(Game.getText(227), true, 10);
								Game.setFlagBytes((byte) -1, (byte) -1);
								this.counter = 2;
							}
						}
						if (this.counter != 2) {
							this.counter = 0;
						}
					}
				}
				// Called with null after each frame of counter 1.
				this.updateToggle(null);
			} else if (game.isReady()) {
				Game.setFlagBytes((byte) 0, (byte) 1);
				this.counter = 0;
			}

			break;
		}

		case 9: {
			advanceFrame(delta);
			this.cursor.advance(delta);
			this.hudB.advance(delta);
			// Mode 2: back returns to the help screen in its other layout; up and down change
			// frameStep only when their flag bit allows it.
			if (activeKey == 2) {
				if (Game.isKeyPressed(19)) {
					hasProgress = false;
					activeKey = -1;
					Game.goToScene(7, false, false);
					this.initScreen(true);
				} else if (Game.isKeyPressed(2)) {
					if ((GameState.flags & 2) != 0) {
						GameState.frameStep++;
					}
				} else if (Game.isKeyPressed(1)) {
					if ((GameState.flags & 1) != 0) {
						GameState.frameStep--;
					}
				}
			} else if (activeKey == 1 || activeKey == 4) {
				if (Game.isKeyPressed(19)) {
					GameState.flags = 0;
					GameState.frameStep = 1;
					game.playEffect(20);
					// Back from detail 4 returns to list 3, from detail 1 to list 0, with flags
					// and frameStep reset.
					if (activeKey == 4)
						activeKey = 3;
					else
						activeKey = 0;
					Game.setFlagBytes((byte) 0, (byte) 1);
				} else if (Game.isKeyPressed(2)) {
					if ((GameState.flags & 2) != 0) {
						GameState.frameStep++;
					}
				} else if (Game.isKeyPressed(1)) {
					if ((GameState.flags & 1) != 0) {
						GameState.frameStep--;
					}
				}
			} else {
				activeMenu.tickSprites(delta);
				if (Game.isKeyPressed(19)) {
					game.playEffect(20);
					// Back from list 3 restores the normal layout; from list 0 it returns to scene
					// 4.
					if (activeKey == 3) {
						activeKey = 0;
						this.applyModeLayout();
					} else {
						activeKey = 0;
						Game.setFlagBytes((byte) 0, (byte) -1);
						Game.goToScene(4, false, true);
					}
				} else if (Game.isKeyPressed(1)) {
					this.showItem(activeMenu.moveUp());
				} else if (Game.isKeyPressed(2)) {
					this.showItem(activeMenu.moveDown());
				} else {
					if (Game.isKeyPressed(18)
							|| Game.isKeyPressed(5)
							|| Game.isKeyPressed(11)) {
						game.playEffect(22);
						// Item 5 of the plain list switches to mode 3: cell sizes are set,
						// activeMenu is rebuilt from the 10 cachedLabels, and fresh cursor and
						// hudB sprites are placed at y 70 and 280.
						if (activeKey != 3 && activeMenu.getSelected() == this.items[5]) {
							activeKey = 3;
							GameState gs = this;
							if (activeKey == 2) {
								gs.cellX = 20;
								gs.cellY = 73;
								gs.cellW = 9;
								gs.cellH = 62;
								gs.boxBottom = 262;
								gs.boxHeight = 43;
							} else {
								gs.cellX = 20;
								gs.cellY = 66;
								gs.cellW = 9;
								gs.cellH = 55;
								gs.boxBottom = 255;
								gs.boxHeight = 36;
							}
							GameState.flags = 0;
							GameState.frameStep = 1;
							gs.setMargins(false, false, 0, 0);
							new Point();
							Game.gameState.ballLayer.setFrame(12);
							activeMenu = new ItemList(true, Game.menuFont, (byte) 1, false, (byte) 1);
							activeMenu.reset();
							activeMenu.enabled = true;
							for (int i = 0; i < 10; i++) {
								gs.items[i] = activeMenu.addItem(cachedLabels[i]);
							}
							activeMenu.selectIndex(0);
							gs.activeItem = gs.cancelItem;
							gs.hudB = new Sprite(Game.gameState.ballLayer, 0, 0);
							gs.cursor = new Sprite(Game.gameState.ballLayer, 0, 0);
							gs.cursor.setPos(0, 1);
							gs.cursor.posX = 120;
							gs.cursor.posY = 70;
							gs.hudB.setPos(1, 1);
							gs.hudB.posX = 120;
							gs.hudB.posY = 280;
						} else if (activeKey == 3) {
							activeKey = 4;
						} else {
							activeKey = 1;
						}
						Game.setFlagBytes((byte) -1, (byte) 1);
					}

					ListItem sel;
					// Any change of selection, including one just rebuilt, refreshes the item
					// shown.
					if ((sel = activeMenu.getSelected()) != this.activeItem) {
						this.showItem(sel);
					}
				}
			}
			break;
		}

		case 10:
			runLoadStep();
			break;

		case 11:
			updateState4(delta);
			break;

		case 12:
			if (Keys.isAvailable()) {
				int key = 0;
				// Later checks overwrite earlier ones, so with keys 1 and 5 both pressed the code
				// is 25; 0 means no key.
				if (Game.isKeyPressed(1)) {
					key = 21;
				}
				if (Game.isKeyPressed(2)) {
					key = 32;
				}
				if (Game.isKeyPressed(3)) {
					key = 23;
				}
				if (Game.isKeyPressed(4)) {
					key = 24;
				}
				if (Game.isKeyPressed(19)) {
					key = 26;
				}
				if (Game.isKeyPressed(5) || Game.isKeyPressed(18)) {
					key = 25;
				}
				// When the hotkey is accepted the game returns to the main menu.
				if (Keys.triggerHotkey(key)) {
					Game.setPendingState(4);
					game.playSound(2);
				}
			}

			break;

		case 13: {
			advanceFrame(delta);
			switch (state) {
			case 0:
				if (Game.isKeyPressed(11) || Game.isKeyPressed(5)) {
					// Keys 11 and 5 page through bonusCount entries; past the last one the level
					// choice is handled and the dialog step follows.
					if (currentLevel < bonusCount - 1) {
						currentLevel++;
						game.playEffect(15);
					} else {
						state = 1;
						handleLevelSelect();
					}
				}
				break;

			case 1:
				game.playEffect(30);
				// Shows a dialog titled with the chosen level's label and starts loading in the
				// same frame.
				String title = new StringBuffer().append(Game.getText(228)).append(cachedLabels[currentLevel2]).toString();

				game.showDialog(title, true, 10);
				game.startLoading();
				state = 2;
				break;

			case 2:
				game.updateLoadedMenu();
				if (game.isReady()) {
					// Once loading is done, a ready level starts only after
					// checkCompletionAndStart; otherwise loading is entered again.
					if (Game.levelReady(currentLevel2)) {
						checkCompletionAndStart();
					} else {
						enterLoadingState();
					}
				}
				break;
			}
			break;
		}

		}
	}
}
