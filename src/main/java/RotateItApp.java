/*
 * Runs a tile-rotation puzzle game as a MIDlet. One game thread, created in the constructor and
 * started by startApp, drives the menus, the level loop and every frame, while the GameCanvas and
 * BoardView built in initResources supply key states and do the drawing. The board is a grid of
 * triangular, square or hexagonal cells whose edge tiles are shared with neighbours. cellStarts
 * maps each cell to its run of positions in cellTiles, cellTiles maps those positions to tile ids,
 * and tileTypes and tileStates hold each tile's type and animation step. Rotating the cursor cell
 * shifts its colours one place; a cell whose tiles all carry one type is scored, cleared and
 * refilled over later updateBoard calls, and 32 event slots hold timed board items and short
 * animations. persistData keeps settings, high scores, achievement flags and a resume point in one
 * record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point and Runnable for the single game thread; nearly all methods read and write
 * the shared fields below rather than passing values between each other.
 */
public class RotateItApp extends MIDlet implements Runnable {
	/**
	 * Current music player, replaced by playTrack and started on its own thread by startPlayback.
	 */
	public static Player player;

	/**
	 * ROTATEIT_WIDTH and ROTATEIT_HEIGHT hold the 132x176 screen size divided by 8 (16 and 22, set
	 * in run), so code shifts them left by 3 for pixels or by 2 for the grid centre. freezeTimer
	 * counts frames during which the clock and the mode-4 drain stop; animFrame steps the cursor
	 * animation, 0 to 7 normally and 8 to 11 right after a rotation.
	 */
	public static int ROTATEIT_WIDTH, freezeTimer = 0, animFrame = 0, ROTATEIT_HEIGHT;

	/**
	 * Level progress from 0 to 100; every change clamps it to that range, and the HUD draws one
	 * pixel per point.
	 */
	public static int progress = 0;
	/**
	 * backgroundIndex 0 means no background image and 1 to 5 load /BG_n.png; selectedSlot is the
	 * high-score rank whose name is being edited, or -1 for none.
	 */
	public static int backgroundIndex = 0, selectedSlot = -1;
	/**
	 * Added to every board draw position; run sets both to 0.
	 */
	int offsetX = 0, offsetY = 0;

	/**
	 * cellStarts[z] is cell z's first position in cellTiles (z*sides after setupBoard), made
	 * negative to block the cell; cellTiles maps each of a cell's sides positions to a tile id,
	 * and neighbours share ids; tileTypes holds each tile's type, the shape base (0, 56 or 152)
	 * plus a colour 0 to 3, plus 4 when highlighted; tileStates holds each tile's animation step,
	 * negative while rotating, 1 to 13 while clearing and refilling, 0 when idle.
	 */
	private static int cellStarts[], cellTiles[], tileTypes[], tileStates[];
	/**
	 * Tiles per cell, and so the board shape: 3 triangles, 4 squares, 6 hexagons.
	 */
	static int sides;
	/**
	 * currentTrack is the number n of the n.mid file played, trackTimer counts up to 20 after a
	 * track change before playback is forced on, and unlockedLevel is the highest track earned, 0
	 * to 5.
	 */
	public static byte currentTrack = 0, trackTimer = 0, unlockedLevel = 0;
	/**
	 * Resume point: level number, sides, score and gameMode in slots 0 to 3; slot 0 above 0 means
	 * a game can be continued.
	 */
	public static int[] savedGame;
	// Images
	private static Image bottomBar, bottomFill, soundIcon, topBar, topFill, verticalFill, verticalMove;
	/**
	 * Grid size; run sets 4 by 4 (16 cells) for squares and hexagons and 4 by 7 (28 cells) for
	 * triangles before each game.
	 */
	static int cellCount = 16, rows = 4, columns = 4;
	private static byte baseSpeed = 21;
	// Game variables
	boolean throttleFrames = true;
	int tickCounter = 0;

	/**
	 * Reset to 0 each frame and raised by updateBoard for every tile with a non-zero state, and by
	 * a few event checks; rotating and match scoring wait until it is 0.
	 */
	static byte animatingCount = 0;
	/**
	 * Cursor cell as row and column.
	 */
	static int cursorRow = 0, cursorCol = 0;
	Random random;
	/**
	 * Zero until the score passes 4000 in a normal mode-1 level; while zero only the first item of
	 * the mode menu can be chosen.
	 */
	public static byte bonusLevel = 0;
	public static int score = 0;
	/**
	 * gameMode is 1, 2 or 4 and multiplies every score term; roundType is 0 for a normal level, 1
	 * for the challenge in which the tiles around the blocked centre must all match, 2 for the
	 * target-colour challenge; targetColor is the colour 0 to 3 highlighted in round type 2.
	 */
	static int gameMode = 1, roundType = 0, targetColor = 0;
	/**
	 * Frames left in the level; the limits set in run are given in units of 5 frames and
	 * multiplied by 5.
	 */
	public static long timeRemaining = 0;
	/**
	 * 1-based level counter; it also decides challenge rounds, tutorial screens and which event
	 * types spawn.
	 */
	public static int levelNumber = 0;

	/**
	 * animLimit is the lifetime in frames of most event types. eventSlots holds 32 events of five
	 * ints: type (0 for a free slot), sprite number, row and column (screen x and y for type 11),
	 * and age in frames.
	 */
	private static int animLimit = 100, eventSlots[][];

	/**
	 * Colours of the cell just rotated, taken after the shift, for the type-10 rotation overlay.
	 */
	private static int currentColors[];
	/**
	 * Ring of free eventSlots indices; addEvent takes from position allocCount and freeEvent
	 * returns to position freeCount, both masked to 0..31.
	 */
	private static byte freeSlots[];
	/**
	 * Ever-increasing take and return counters for freeSlots; allocCount - freeCount is the number
	 * of slots in use, at most 32.
	 */
	private static int allocCount = 0, freeCount = 0;

	/**
	 * 0 while the round-type-1 target is unmet; once updateBoard reports it met, it counts 15
	 * frames of +10 progress before the round ends.
	 */
	public static int bonusTimer;
	/**
	 * soundOn is persisted; shufflePending is set in round type 2 when the target colour is due to
	 * change and blocks rotating until the change is done.
	 */
	boolean soundOn, shufflePending;

	/**
	 * Per-level tallies turned into score at 5, 10, 50 and 250 points each, times gameMode;
	 * basicMatches and bonusMatches count cleared plain and highlighted tiles. eventCount tracks
	 * slots in use.
	 */
	static int basicMatches = 0, bonusMatches = 0, comboCount = 0, powerCount = 0, eventCount = 0;

	private static Thread gameThread;
	private static BoardView renderer;
	private static GameCanvas screen;

	/**
	 * Cycles 0..4 once per updateBoard; highlighted tiles show their plain sprite in phases 3 and
	 * 4, so they blink.
	 */
	byte spinPhase = 0;

	/**
	 * The bonusMatches and basicMatches values already turned into progress, so each cleared tile
	 * moves progress only once.
	 */
	int lastBonusMatches = 0, lastBasicMatches = 0;
	/**
	 * Keeps startApp from starting the game thread a second time.
	 */
	private boolean started;

	/**
	 * Five scores in descending order with names in step; insertHighScore keeps that order.
	 */
	public static int highScores[];
	public static String highScoreNames[];

	/**
	 * Set to 12 when the track key is used before any track is unlocked.
	 */
	public static byte hintCooldown = 0;

	/**
	 * menuSelection is the highlighted item of the active menu, and in the name editor the edited
	 * character; state selects the current screen, below 29 for menus and 29 or above for play and
	 * its pop-ups.
	 */
	int menuSelection = 0, state;

	/**
	 * Indices 0 to 8 flag that the intro screen for event types 1 to 9 has been shown; 9 and 10
	 * flag the level-2 and level-4 tutorial screens. All 11 are saved.
	 */
	int achievements[] = new int[11];
	/**
	 * targetProgress is the progress value paintHud last copied, and is what the level loop tests
	 * against 100; progressAnim is reset with it.
	 */
	int targetProgress, progressAnim;

	/**
	 * Called at the start of each level; the last* copies must be zeroed too, or updateBoard would
	 * take the difference from old totals and move progress backwards.
	 */
	private void resetMatchCounters() {
		basicMatches = 0;
		bonusMatches = 0;
		comboCount = 0;
		powerCount = 0;
		lastBonusMatches = 0;
		lastBasicMatches = 0;
	}

	/**
	 * Blocks the middle cells for round type 1 by making their cellStarts negative; negation keeps
	 * the start recoverable with Math.abs, which the target check in updateBoard uses. Triangles,
	 * 4 rows of 7: the centre is 2*7 + 3 = 17, so cells 16, 17, 18 and 10 are blocked.
	 */
	private void markCenterCells() {
		int center = (rows >> 1) * columns + (columns >> 1);
		if (sides == 3) {
			cellStarts[center] *= -1;
			cellStarts[center - 1] *= -1;
			cellStarts[center + 1] *= -1;
			cellStarts[center - columns] *= -1;
		}

		// Squares: the inner 2x2 (cells 5, 6, 9 and 10 on the 4x4 grid) is set to -1 rather than
		// negated; the square target check in updateBoard reads only the cells around it.
		if (sides == 4) {
			center = columns + 1;
			for (int col = 0; col < columns - 2; col++)
				for (int row = 0; row < rows - 2; row++)
					cellStarts[center + col + row * columns] = -1;
		}
		// Hexagons: centre 2*4 + 2 = 10, so cells 10, 9 and 6 are blocked.
		if (sides == 6) {
			cellStarts[center] *= -1;
			cellStarts[center - 1] *= -1;
			cellStarts[center - columns] *= -1;
		}
	}

	/**
	 * Empties all 32 event slots and refills the free ring with 0..31 in order; setupBoard calls
	 * this, so rebuilding the board drops every active event.
	 */
	private void resetEvents() {
		eventSlots = null;
		freeSlots = null;
		eventSlots = new int[32][5];
		freeSlots = new byte[32];
		for (int i = 0; i < 32; i++) {
			freeSlots[i] = (byte) i;
		}
		allocCount = 0;
		freeCount = 0;
		System.gc();
	}

	public void addEvent(int type, int x, int y) {
		addEvent(type, x, y, 0);
	}

	/**
	 * Adds an event at a cell when fewer than 32 slots are in use; otherwise the event is dropped
	 * without notice.
	 */
	public void addEvent(int type, int x, int y, final int sprite) {
		if (allocCount < freeCount + 32) {
			// Type 9 exists only in mode 2, type 2 never in mode 1, and type 3 is never added.
			if (type == 9) {
				if (gameMode != 2)
					return;
			}
			if (type == 2) {
				if (gameMode == 1)
					return;
			}
			if (type == 3)
				return;

			// At most five type-5 events may exist: the scan returns as soon as it counts a fifth.
			if (type == 5) {
				int itemCount = 0;
				for (int i = 0; i < eventSlots.length; i++) {
					if (eventSlots[i][0] == type) {
						itemCount++;
					}
					if (itemCount > 4) {
						return;
					}
				}
			}
			// The first time each type 1 to 9 appears, state becomes 47..55 so the game loop shows
			// its intro screen, and its achievements flag is set; later ones set state 29, normal
			// play.
			if (type >= 1 && type <= 9) {
				state = 47 + (type - 1);
				if (achievements[(state - 47)] > 0)
					state = 29;
				else
					achievements[(state - 47)]++;
			}
			eventCount++;
			// Takes the next free index from the ring; the capacity test above ensures the ring
			// still holds one.
			int[] slot = eventSlots[freeSlots[((allocCount++) & 31)]];

			slot[0] = type;
			slot[1] = sprite;
			slot[2] = x;
			slot[3] = y;
			slot[4] = 0;
		}
	}

	/**
	 * Rotates the cursor cell's colours one place: tile i takes the old colour of tile i-1 and
	 * tile 0 the old colour of the last tile, so {A,B,C,D} becomes {D,A,B,C}. The caller adds a
	 * type-10 event first, which draws the turn in place of these tiles.
	 */
	private void rotateCell() {
		// 8 switches the cursor to its post-rotation animation, frames 8 to 11 in the game loop.
		animFrame = 8;
		int cellIndex = cursorRow * columns + cursorCol;
		int oldColors[] = new int[sides];
		int tileIndices[] = new int[sides];
		int tileBase = cellStarts[cellIndex];
		for (int i = 0; i < sides; i++) {
			tileIndices[i] = cellTiles[tileBase + i];
			oldColors[i] = tileTypes[tileIndices[i]];
		}

		for (int i = sides - 1; i > 0; i--) {
			tileTypes[tileIndices[i]] = oldColors[i - 1];
		}
		tileTypes[tileIndices[0]] = oldColors[sides - 1];

		// Highlighted triangle (60..63) and hexagon (156..159) values are moved up by 4 into the
		// ranges the overlay's sprite arithmetic reduces.
		for (int i = 0; i < sides; i++) {
			currentColors[i] = tileTypes[tileIndices[i]];
			if (sides == 3 && currentColors[i] - 56 >= 4)
				currentColors[i] += 4;
			if (sides == 6 && currentColors[i] - 152 >= 4)
				currentColors[i] += 4;
			// -3 hides these tiles for the next two frames, while the overlay draws its two
			// frames, and counts them as animating for three updateBoard calls (-3, -2, -1), so no
			// match or rotation starts meanwhile.
			tileStates[tileIndices[i]] = -3;
		}
	}

	/**
	 * Returns a tile type for the current shape, with colour color when it is 0 or more, else
	 * random: random.nextInt() % 10 is -9..9 and & 3 keeps the low two bits, giving 0..3. In round
	 * type 2 the target colour comes out highlighted (+4). Example: triangles, colour 2, normal
	 * round gives 56 + 2 = 58.
	 */
	public int randomTileType(int color) {
		int typeOffset = Math.abs(random.nextInt() % 10 & 3);
		if (color > -1)
			typeOffset = color;

		if (roundType == 2 && typeOffset == targetColor) {
			typeOffset += 4;
		}
		return typeOffset + (sides == 4 ? 0 : sides == 3 ? 56 : 152);
	}

	/**
	 * Type 0 marks the slot empty for updateEvents and the match loop, and the index goes back
	 * into the free ring.
	 */
	private static void freeEvent(int index) {
		eventSlots[index][0] = 0;
		freeSlots[(freeCount++) & 31] = (byte) index;
		eventCount--;
	}

	/**
	 * Draws every active event once and ages it, freeing it when its lifetime ends; called once
	 * per game frame, so ages count frames. Most types draw an 11-pixel frame of a strip image
	 * chosen from the age.
	 */
	private void updateEvents() {
		for (int i = 0; i < 32; i++) {
			int[] slotRef = eventSlots[i];
			if (slotRef[0] != 0) {
				// For types below 10, slots 2 and 3 are row and column and are turned into pixels
				// here; type 11 uses them as pixels directly.
				int drawX = cellScreenX(slotRef[2], slotRef[3]);
				int drawY = cellScreenY(slotRef[2], slotRef[3]);
				if (slotRef[0] < 10) {
					drawX = adjustScreenX(cellScreenX(slotRef[2], slotRef[3]), slotRef[2], slotRef[3]);
					drawY = adjustScreenY(cellScreenY(slotRef[2], slotRef[3]), slotRef[2], slotRef[3]);
				}
				// Type 5 never expires here; it is freed only when its cell is matched, and until
				// then it blocks rotating its cell.
				if (slotRef[0] == 5) {
					slotRef[4]++;
					drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
							+ (sides == 3 ? -8 : sides == 4 ? 1 : -11), 5, (8 + ((slotRef[4] >> 1) & 1)));
				} else if (slotRef[0] == 7) {
					// Type 7 is drawn for 101 frames; the frame in which its age reaches 95 takes
					// 10 progress (not below 0), and from age 90 warning frames 3 to 5 are shown.
					if (slotRef[4]++ > animLimit) {
						freeEvent(i);
					} else if (slotRef[4] >= animLimit - 10) {
						if (slotRef[4] == animLimit - 5) {
							progress -= 10;
							if (progress < 0) {
								progress = 0;
							}
						}
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
								+ (sides == 3 ? -8 : sides == 4 ? 1 : -11), 7, (3 + (slotRef[4] >> 1) % 3));
					} else {
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
								+ (sides == 3 ? -8 : sides == 4 ? 1 : -11), 7, (slotRef[4] >> 1) % 3);
					}
				} else if (slotRef[0] == 9) {
					// Type 9 takes one extra tick off timeRemaining every frame it lives, so the
					// clock runs at double speed until it is matched or expires.
					if (slotRef[4]++ > animLimit) {
						freeEvent(i);
					} else {
						timeRemaining -= 1;
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
								+ (sides == 3 ? -8 : sides == 4 ? 1 : -11), 6, (slotRef[4] >> 1) % 8);
					}
				} else if (slotRef[0] == 1) {
					// Type 1 lives 15 frames less than the other types.
					if (slotRef[4]++ > animLimit - 15) {
						freeEvent(i);
					} else {
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
								+ (sides == 3 ? -8 : sides == 4 ? 1 : -11), 4, (slotRef[4] >> 1) & 3);
					}
				} else if (slotRef[0] == 2) {
					if (slotRef[4]++ > animLimit) {
						freeEvent(i);
					} else {
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
								+ (sides == 3 ? -8 : sides == 4 ? 1 : -11), 5, (slotRef[4] >> 1) % 8);
					}
				} else if (slotRef[0] == 3) {
					if (slotRef[4]++ > animLimit) {
						freeEvent(i);
					} else {
						renderer.onLayout(offsetX + drawX, offsetY + drawY, 273 + (slotRef[4] >> 1) % 6, 0, 0);
					}
				} else if (slotRef[0] == 4) {
					// Type 4 either expires at age 100, or, when the match loop has set its age to
					// 101, counts on without drawing to 115 and then rebuilds the board with
					// setupBoard, which also clears every event.
					slotRef[4]++;
					if (slotRef[4] == animLimit) {
						freeEvent(i);
					} else if (slotRef[4] == animLimit + 15) {
						freeEvent(i);
						setupBoard();
					} else if (slotRef[4] < animLimit) {
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 6 : 2), offsetY + drawY
								+ (sides == 3 ? -7 : sides == 4 ? 1 : -11), 4, (4 + ((slotRef[4] >> 1) & 3)));
					}
				} else if (slotRef[0] == 8) {
					if (slotRef[4]++ > animLimit) {
						freeEvent(i);
					} else {
						drawCursorFrame(offsetX + drawX + (sides == 3 ? -9 : sides == 4 ? -6 : -2), offsetY + drawY
								+ (sides == 3 ? -7 : sides == 4 ? 2 : -11), 3, (slotRef[4] >> 1) % 8);
					}
				} else if (slotRef[0] == 6) {
					if (slotRef[4]++ > animLimit) {
						freeEvent(i);
					} else {
						drawCursorFrame(offsetX + drawX - (sides == 3 ? 9 : sides == 4 ? 7 : 2), offsetY + drawY
								- (sides == 3 ? 9 : sides == 4 ? 0 : 11), 4, 8 + (slotRef[4] >> 1) % 3);
					}
				} else if (slotRef[0] == 11) {
					// Type 11 is a falling sprite: it is drawn six times, its y growing by 3 times
					// its age each time (3, 6, ..., 18, 63 pixels in all), then freed.
					if (slotRef[4]++ > 5) {
						freeEvent(i);
					} else {
						renderer.drawSprite(offsetX + slotRef[2], offsetY + (slotRef[3] += 3 * slotRef[4]), slotRef[1],
								0, 0);
					}
				} else if (slotRef[0] == 10) {
					// Type 10 is the two-frame rotation overlay: ages 1 and 2 draw the cell's
					// pieces at intermediate places from currentColors, and the third call frees
					// it.
					if (slotRef[4]++ >= 2) {
						freeEvent(i);
					} else if (slotRef[4] < 2) {
						if (sides == 4) {
							int edgeX = drawX + 11, edgeY = drawY + 16;
							renderer.drawSprite(offsetX + edgeX - 13, offsetY + edgeY + 3, 24 + currentColors[0], 0, 1);
							renderer.drawSprite(offsetX + edgeX - 7, offsetY + edgeY - 16, 24 + currentColors[2], 0, 1);
							renderer.drawSprite(offsetX + edgeX - 20, offsetY + edgeY - 10, 16 + currentColors[1], 0, 0);
							renderer.drawSprite(offsetX + edgeX - 1, offsetY + edgeY - 4, 16 + currentColors[3], 0, 0);
						} else if (sides == 3) {
							// Triangles alternate orientation with the parity of row*columns +
							// column, so even and odd cells place their three pieces differently.
							if ((slotRef[2] * columns + slotRef[3]) % 2 == 0) {
								drawY++;
								drawX += 3;
								// currentColors is 56..59 or 64..67 here; subtracting 56 or 64 and
								// adding 4 for the upper range gives a colour index 0..7 within
								// the sprite group.
								renderer.drawSprite(offsetX + drawX + 10, offsetY + drawY + 4,
										102
												+ (currentColors[2] - (currentColors[2] > 63 ? 64 : 56) + (currentColors[2] > 63 ? 4
														: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX - 1, offsetY + drawY + 10,
										118
												+ (currentColors[0] - (currentColors[0] > 63 ? 64 : 56) + (currentColors[0] > 63 ? 4
														: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX - 1, offsetY + drawY - 11,
										118
												+ (currentColors[1] - (currentColors[1] > 63 ? 64 : 56) + (currentColors[1] > 63 ? 4
														: 0)), 0, 6);
							} else {
								drawX--;
								drawY += 2;
								renderer.drawSprite(offsetX + drawX + 1, offsetY + drawY - 2, 102
										+ (currentColors[1] - (currentColors[1] > 63 ? 64 : 56) + (currentColors[1] > 63 ? 4
												: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX + 11, offsetY + drawY - 8, 118
										+ (currentColors[2] - (currentColors[2] > 63 ? 64 : 56) + (currentColors[2] > 63 ? 4
												: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX - 6, offsetY + drawY + 5, 118
										+ (currentColors[0] - (currentColors[0] > 63 ? 64 : 56) + (currentColors[0] > 63 ? 4
												: 0)), 0, 4);
							}
						} else if (sides == 6) {
							drawY += 11;
							drawX += 12;
							// currentColors is 152..155 or 160..163; the same reduction gives
							// 0..7.
							renderer.drawSprite(offsetX + drawX + 2, offsetY + drawY - 7, 210
									+ ((currentColors[4] - (currentColors[4] < 160 ? 152 : 160)) + (currentColors[4] < 160 ? 0
											: 4)), 0, 1);
							renderer.drawSprite(offsetX + drawX, offsetY + drawY - 17, 202
									+ ((currentColors[3] - (currentColors[3] < 160 ? 152 : 160)) + (currentColors[3] < 160 ? 0
											: 4)), 0, 0);
							renderer.drawSprite(offsetX + drawX - 9, offsetY + drawY - 21, 218
									+ ((currentColors[2] - (currentColors[2] < 160 ? 152 : 160)) + (currentColors[2] < 160 ? 0
											: 4)), 0, 1);
							renderer.drawSprite(offsetX + drawX - 15, offsetY + drawY - 5, 202
									+ ((currentColors[0] - (currentColors[0] < 160 ? 152 : 160)) + (currentColors[0] < 160 ? 0
											: 4)), 0, 0);
							renderer.drawSprite(offsetX + drawX - 16, offsetY + drawY - 15, 210
									+ ((currentColors[1] - (currentColors[1] < 160 ? 152 : 160)) + (currentColors[1] < 160 ? 0
											: 4)), 0, 1);
							renderer.drawSprite(offsetX + drawX - 6, offsetY + drawY, 218
									+ ((currentColors[5] - (currentColors[5] < 160 ? 152 : 160)) + (currentColors[5] < 160 ? 0
											: 4)), 0, 1);
						}
					} else if (slotRef[4] >= 2 & slotRef[4] < 3) {
						if (sides == 4) {
							drawX += 10;
							drawY += 12;
							renderer.drawSprite(offsetX + drawX - 17, offsetY + drawY + 2, 16 + currentColors[0], 0, 1);
							renderer.drawSprite(offsetX + drawX + 2, offsetY + drawY - 4, 16 + currentColors[2], 0, 1);
							renderer.drawSprite(offsetX + drawX - 6, offsetY + drawY + 8, 24 + currentColors[3], 0, 0);
							renderer.drawSprite(offsetX + drawX - 12, offsetY + drawY - 11, 24 + currentColors[1], 0, 0);
						} else if (sides == 3) {
							if ((slotRef[2] * columns + slotRef[3]) % 2 == 0) {
								drawX += 4;
								drawY++;
								renderer.drawSprite(offsetX + drawX - 5, offsetY + drawY + 4, 102
										+ (currentColors[0] - (currentColors[0] > 63 ? 64 : 56) + (currentColors[0] > 63 ? 4
												: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX + 6, offsetY + drawY - 1, 118
										+ (currentColors[1] - (currentColors[1] > 63 ? 64 : 56) + (currentColors[1] > 63 ? 4
												: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX + 6, offsetY + drawY, 118
										+ (currentColors[2] - (currentColors[2] > 63 ? 64 : 56) + (currentColors[2] > 63 ? 4
												: 0)), 0, 6);
							} else {
								drawY -= 3;
								renderer.drawSprite(offsetX + drawX + 15, offsetY + drawY + 3, 102
										+ (currentColors[2] - (currentColors[2] > 63 ? 64 : 56) + (currentColors[2] > 63 ? 4
												: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX + 4, offsetY + drawY + 10, 118
										+ (currentColors[0] - (currentColors[0] > 63 ? 64 : 56) + (currentColors[0] > 63 ? 4
												: 0)), 0, 0);
								renderer.drawSprite(offsetX + drawX + 4, offsetY + drawY - 13, 118
										+ (currentColors[1] - (currentColors[1] > 63 ? 64 : 56) + (currentColors[1] > 63 ? 4
												: 0)), 0, 6);
							}
						} else if (sides == 6) {
							drawY += 12;
							drawX += 13;
							renderer.drawSprite(offsetX + drawX + 1, offsetY + drawY - 14, 210
									+ ((currentColors[3] - (currentColors[3] < 160 ? 152 : 160)) + (currentColors[3] < 160 ? 0
											: 4)), 0, 0);
							renderer.drawSprite(offsetX + drawX - 6, offsetY + drawY - 22, 218
									+ ((currentColors[2] - (currentColors[2] < 160 ? 152 : 160)) + (currentColors[2] < 160 ? 0
											: 4)), 0, 0);
							renderer.drawSprite(offsetX + drawX - 15, offsetY + drawY - 20, 202
									+ ((currentColors[1] - (currentColors[1] < 160 ? 152 : 160)) + (currentColors[1] < 160 ? 0
											: 4)), 0, 1);
							renderer.drawSprite(offsetX + drawX - 18, offsetY + drawY - 11, 210
									+ ((currentColors[0] - (currentColors[0] < 160 ? 152 : 160)) + (currentColors[0] < 160 ? 0
											: 4)), 0, 0);
							renderer.drawSprite(offsetX + drawX - 13, offsetY + drawY - 2, 218
									+ ((currentColors[5] - (currentColors[5] < 160 ? 152 : 160)) + (currentColors[5] < 160 ? 0
											: 4)), 0, 0);
							renderer.drawSprite(offsetX + drawX - 2, offsetY + drawY - 4, 202
									+ ((currentColors[4] - (currentColors[4] < 160 ? 152 : 160)) + (currentColors[4] < 160 ? 0
											: 4)), 0, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * With silent true, rerolls every fully matched cell until none remains and returns false;
	 * otherwise returns true when the board has no fully matched cell. setupBoard uses the silent
	 * form so a new board never starts with a ready match.
	 */
	private boolean resolveMatches(boolean silent) {
		if (silent) {
			while (findMatches(true)) {
			}
			return false;
		} else {
			return findMatches(false);
		}
	}

	/**
	 * Scans unblocked cells for one whose tiles all share a type, highlight included. With fix
	 * false it returns false at the first such cell and true if none exists; with fix true it
	 * rerolls each such cell and returns whether any were rerolled. Rerolled tiles may be shared
	 * with a neighbour, so a further pass is needed, which resolveMatches runs.
	 */
	private boolean findMatches(boolean fix) {
		boolean changed = false;
		int cell = 0;
		while (cell < cellStarts.length) {
			int start = cellStarts[cell];
			if (start >= 0) {
				int identical = 0;
				for (int r = start + 1; r < start + sides; r++) {
					if (tileTypes[cellTiles[(start)]] == tileTypes[cellTiles[r]])
						identical++;
				}
				if (identical == sides - 1) {
					if (!fix)
						return false;
					for (int r = start; r < start + sides; r++) {
						tileTypes[cellTiles[(r)]] = randomTileType(-1);
					}
					changed = true;
				}
			}
			cell++;
		}
		if (!fix)
			return true;
		return changed;
	}

	/**
	 * Spreads a clear from cellTiles position index to same-coloured tiles joined to it. It walks
	 * around the cell in each direction from the slot while the colour matches, recursing into
	 * other cells that share each such tile; then, unless this tile is already clearing, it raises
	 * its state and recurses into grid neighbours whose touching tile has the colour. Out-of-range
	 * neighbour lookups end in the catch below.
	 */
	private void propagateColor(int index, int color) {
		try {
			// Positions are cell*sides + slot, since cellStarts[z] is z*sides.
			int cell = index / sides, slot = index % sides;

			int[] right = new int[sides - 1];
			int[] left = new int[sides - 1];

			// right holds the cell's other positions going forward from slot, wrapping, and left
			// the same going backward. Example, squares, cell 2 slot 1: right is 10, 11, 8 and
			// left is 8, 11, 10.
			for (int i = 0; i < right.length; i++) {
				right[i] = (slot + i + 1) % sides;
				right[i] = (cell * sides) + right[i];
			}

			for (int i = 0; i < left.length; i++) {
				left[i] = slot - 1 - i;
				if (left[i] < 0)
					left[i] += sides;
				left[i] = (cell * sides) + left[i];
			}

			boolean stop = false;
			for (int i = 0; i < right.length; i++) {
				if (!stop) {
					if (tileTypes[cellTiles[right[i]]] == color) {
						for (int c = 0; c < cellTiles.length; c++) {
							if (cellTiles[c] == cellTiles[right[i]]) {
								if (c / sides != cell) {
									propagateColor(c, color);
								}
							}
						}
					} else {
						stop = true;
					}
				}
			}
			stop = false;
			for (int i = 0; i < left.length; i++) {
				if (!stop) {
					if (tileTypes[cellTiles[left[i]]] == color) {
						for (int c = 0; c < cellTiles.length; c++) {
							if (cellTiles[c] == cellTiles[left[i]]) {
								if (c / sides != cell) {
									propagateColor(c, color);
								}
							}
						}
					} else {
						stop = true;
					}
				}
			}
			// A tile already clearing ends the search here, which keeps the grid recursion below
			// from revisiting it.
			if (tileStates[cellTiles[index]] > 0)
				return;
			tileStates[cellTiles[index]]++;

			int x = cell % columns, y = cell / columns;

			// Squares: odd slots meet the same slot of the cells left and right, slot 1 also slots
			// 0 and 2 of the cell above and slot 3 slots 2 and 0 of the cell below; even slots
			// meet the same slot above and below, slot 0 also slots 1 and 3 of the cell to the
			// left and slot 2 those of the cell to the right.
			if (sides == 4) {
				if ((slot & 1) == 1) {
					// blocks on left, right and diagonal...
					if (x > 0) { // square block on left
						if (color == tileTypes[cellTiles[(cell - 1) * sides + (slot)]])
							propagateColor((cell - 1) * sides + (slot), color);
					}
					if (x < columns - 1) { // square block on right
						if (color == tileTypes[cellTiles[(cell + 1) * sides + (slot)]])
							propagateColor((cell + 1) * sides + (slot), color);
					}
					if (y > 0 && slot == 1) {
						if (color == tileTypes[cellTiles[(cell - columns) * sides + (slot - 1)]])
							propagateColor((cell - columns) * sides + (slot - 1), color);
						if (color == tileTypes[cellTiles[(cell - columns) * sides + (slot + 1)]])
							propagateColor((cell - columns) * sides + (slot + 1), color);
					}
					if (y < rows - 1 && slot == 3) {
						if (color == tileTypes[cellTiles[(cell + columns) * sides + (slot - 1)]])
							propagateColor((cell + columns) * sides + (slot - 1), color);
						if (color == tileTypes[cellTiles[(cell + columns) * sides]])
							propagateColor((cell + columns) * sides, color);
					}
				} else {
					if (y > 0) { // square block on top
						if (color == tileTypes[cellTiles[((cell - columns) * sides) + (slot)]])
							propagateColor((cell - columns) * sides + (slot), color);
					}
					if (y < rows - 1) { // square block on bottom
						if (color == tileTypes[cellTiles[(cell + columns) * sides + (slot)]])
							propagateColor((cell + columns) * sides + (slot), color);
					}
					if (x > 0 && slot == 0) {
						if (color == tileTypes[cellTiles[(cell - 1) * sides + (slot + 1)]])
							propagateColor((cell - 1) * sides + (slot + 1), color);
						if (color == tileTypes[cellTiles[(cell - 1) * sides + (slot + 3)]])
							propagateColor((cell - 1) * sides + (slot + 3), color);
					}
					if (x < columns - 1 && slot == 2) {
						if (color == tileTypes[cellTiles[(cell + 1) * sides + (slot - 1)]])
							propagateColor((cell + 1) * sides + (slot - 1), color);
						if (color == tileTypes[cellTiles[(cell + 1) * sides + (slot + 1)]])
							propagateColor((cell + 1) * sides + (slot + 1), color);
					}
				}
			} else if (sides == 3) {
				if ((slot == 0) && (cell & 1) == 0) {
					if (y < rows - 1) {
						if (color == tileTypes[cellTiles[((cell + columns) * sides) + (slot)]])
							propagateColor((cell + columns) * sides + (slot), color);
					}
					if (x < columns - 1) {
						if (color == tileTypes[cellTiles[(cell + 1) * sides + (slot + 1)]])
							propagateColor((cell + 1) * sides + (slot + 1), color);
					}
					if (y > 0) {
						if (color == tileTypes[cellTiles[(cell - columns) * sides + 2]])
							propagateColor((cell - columns) * sides + 2, color);
						if (color == tileTypes[cellTiles[(cell - columns) * sides]])
							propagateColor((cell - columns) * sides, color);
					}
					if (x > 0) {
						if (color == tileTypes[cellTiles[(cell + columns - 1) * sides]])
							propagateColor((cell + columns - 1) * sides, color);
						if (color == tileTypes[cellTiles[(cell + columns - 1) * sides + 1]])
							propagateColor((cell + columns - 1) * sides + 1, color);
					}
				}
				if (slot == 1) {
					if ((cell & 1) == 0) { // at even cells...
						if (y < rows - 1) { // not on the last row
							if (color == tileTypes[cellTiles[(cell + columns) * sides + 2]])
								propagateColor((cell + columns) * sides + 2, color);
						}
						if (x > 0) {
							if (color == tileTypes[cellTiles[(cell - 1) * sides + (slot)]])
								propagateColor((cell - 1) * sides + (slot), color);
						}

						if (y > 0) {
							if (color == tileTypes[cellTiles[(cell - columns) * sides]])
								propagateColor((cell - columns) * sides, color);
							if (color == tileTypes[cellTiles[(cell - columns) * sides + 2]])
								propagateColor((cell - columns) * sides + 2, color);
						}

						if (x < columns - 1) {
							if (color == tileTypes[cellTiles[(cell + columns) * sides + 2]])
								propagateColor((cell + columns) * sides + 2, color);
							if (color == tileTypes[cellTiles[(cell + columns + 1) * sides + (slot)]])
								propagateColor((cell + columns + 1) * sides + (slot), color);
						}
					} else {
						if (x < columns - 1) {
							if (color == tileTypes[cellTiles[(cell + 2) * sides + (slot)]])
								propagateColor((cell + 2) * sides + (slot), color);
						}
						if (x > 0) {
							if (color == tileTypes[cellTiles[(cell - 2) * sides + (slot)]])
								propagateColor((cell - 2) * sides + (slot), color);
						}
					}
				}
				if (slot == 2 && (cell & 1) == 0) {
					if (x < columns - 1) {
						if (color == tileTypes[cellTiles[(cell + 2) * sides + (slot)]])
							propagateColor((cell + 2) * sides + (slot), color);
					}
					if (x > 0) {
						if (color == tileTypes[cellTiles[(cell - 2) * sides + (slot)]])
							propagateColor((cell - 2) * sides + (slot), color);
					}
				}
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the renderer and canvas and shows the canvas; the game thread is only created here
	 * and is started by startApp.
	 */
	public RotateItApp() {
		initResources();
		gameThread = new Thread(this);
	}

	/**
	 * Creates the 132x176 BoardView, reads the sprite table and cursor strips into it, then
	 * creates the GameCanvas and makes it current. A failure while loading leaves the remaining
	 * entries unset without stopping start-up.
	 */
	public void initResources() {
		renderer = new BoardView(this, (short) 132, (short) 176);
		renderer.resetState();
		renderer.pivotX = 0;
		renderer.pivotY = 0;
		try {
			try {
				// The /spr resource holds, for each of 306 sprites, a frame-count byte followed by
				// six shorts per frame; spriteIndex records where each sprite's frames start in
				// spriteData, whose 3762 shorts hold 627 frames in all.
				int spriteCount = 306;
				BoardView.spriteIndex = new short[spriteCount];
				BoardView.spriteData = new short[3762];
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));

				int index = 0;
				for (int sprite = 0; sprite < spriteCount; sprite++) {
					byte frameCount = stream.readByte();
					BoardView.spriteIndex[sprite] = (short) index;
					for (byte b = 1; b < frameCount + 1; b++) {
						// each frame holds six shorts
						int end = index + 6;
						for (; index < end; index++) {
							BoardView.spriteData[index] = stream.readShort();
						}
					}
				}
				stream.close();
				// frames[0] is filled per shape by setupBoard; 1 and 2 are the cursor strips and 3
				// to 7 the strips power01 to power05, which drawCursorFrame picks by number.
				renderer.frames = new Image[8];
				renderer.frames[1] = Image.createImage("/cursor.png");
				renderer.frames[2] = Image.createImage("/cursor02.png");
				int powerNum = 1;
				while (powerNum < 6) {
					renderer.frames[(2 + powerNum)] = Image.createImage("/power0" + powerNum + ".png");
					powerNum++;
				}
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		screen = new GameCanvas(this, renderer);
		Display.getDisplay(this).setCurrent(screen);
	}

	/**
	 * Starts a board: loads the shape's images, allocates the model arrays, clears events, gives
	 * every tile a random type, links neighbouring cells by shared tile ids and rerolls any cell
	 * that starts fully matched. sides, cellCount, rows and columns must already be set.
	 */
	void setupBoard() {
		try {
			renderer.flippedImage = null;
			renderer.frames[0] = Image.createImage(
					sides == 4 ? "/Square.png" : sides == 3 ? "/Triangle.png" : "/Hexagon.png");
			renderer.flippedImage = Image.createImage(sides == 4 ? "/Square_f.png" : sides == 3 ? "/Triangle_f.png"
					: "/Hexagon_f.png");

		} catch (Exception ex) {
			System.out.println("Loading image " + ex);
		}
		// For the rebuild a type-4 event triggers mid-level this keeps the progress last shown;
		// run overwrites it after a fresh level setup.
		progress = targetProgress;
		progressAnim = 0;
		cellStarts = new int[cellCount];
		cellTiles = new int[sides * cellCount];
		resetEvents();
		tileTypes = new int[sides * cellCount];
		tileStates = new int[sides * cellCount];
		int pointIndex = 0, blockIndex = 0;
		currentColors = new int[sides];
		for (int t = 0; t < sides * cellCount; t++) {
			tileTypes[t] = randomTileType(-1);
		}
		// Generic linking, kept as is for squares: each cell's slot 0 is its left neighbour's slot
		// 2 and, below row 0, slot 1 is the upper neighbour's slot 3; other slots get new ids.
		// Example on the 4x4 grid: cell 0 is {0,1,2,3}, cell 1 is {2,4,5,6}, cell 4 is
		// {13,3,14,15}.
		for (int y = 0; y < rows; y++) {
			if (y == 0) {
				for (int x = 0; x < cellCount / rows; x++) {
					if (x == 0) {
						for (int i = 0; i < sides; i++) {
							cellTiles[y * (columns * sides) + (x * sides) + (i)] = pointIndex;
							pointIndex++;
						}
					} else {
						cellTiles[y * (columns * sides) + (x * sides)] = cellTiles[y * (columns * sides) + ((x - 1) * sides) + 2];
						for (int i = 1; i < sides; i++) {
							cellTiles[y * (columns * sides) + (x * sides) + (i)] = pointIndex;
							pointIndex++;
						}
					}
					// With y at 0 this equals x*sides, matching the z*sides of the other rows.
					cellStarts[blockIndex] = (y + x) * sides;
					blockIndex++;
				}
			} else {

				for (int x = 0; x < cellCount / rows; x++) {
					if (x == 0) {
						for (int i = 0; i < sides; i++) {
							if (i == 1) {
								cellTiles[y * (columns * sides) + (x * sides) + (i)] = cellTiles[(y - 1)
										* (columns * sides) + (x * sides) + 3];
							} else {
								cellTiles[y * (columns * sides) + (x * sides) + (i)] = pointIndex;
								pointIndex++;
							}
						}
					} else {
						if (x == columns - 1) {
							cellTiles[y * (columns * sides) + (x * sides)] = cellTiles[y * (columns * sides)
									+ ((x - 1) * sides) + 2];
							for (int i = 1; i < sides; i++) {
								if (i == 1) {
									cellTiles[y * (columns * sides) + (x * sides) + (i)] = cellTiles[(y - 1)
											* (columns * sides) + (x * sides) + 3];
								} else {
									cellTiles[y * (columns * sides) + (x * sides) + (i)] = pointIndex;
									pointIndex++;
								}
							}
						} else {
							for (int i = 0; i < sides; i++) {
								if (i == 0) {
									cellTiles[y * (columns * sides) + (x * sides) + (i)] = cellTiles[y * (columns * sides)
											+ ((x - 1) * sides) + 2];
								} else {
									if (i == 1) {
										cellTiles[y * (columns * sides) + (x * sides) + (i)] = cellTiles[(y - 1)
												* (columns * sides) + (x * sides) + 3];
									} else {
										cellTiles[y * (columns * sides) + (x * sides) + (i)] = pointIndex;
										pointIndex++;
									}
								}
							}
						}
					}
					cellStarts[blockIndex] = y * (columns * sides) + (x * sides);
					blockIndex++;
				}
			}
		}

		// Triangles and hexagons replace the generic links with fixed tables of 28*3 = 84 and 16*6
		// = 96 entries; cellStarts keeps z*sides, which indexes these tables.
		if (sides == 3)
			cellTiles = new int[] { 0, 1, 2, 1, 3, 4, 4, 5, 6, 5, 7, 8, 8, 9, 10, 9, 11, 12, 12, 13, 14, 15, 2, 16, 16,
					17, 18, 17, 6, 19, 19, 20, 21, 20, 10, 22, 22, 23, 24, 23, 14, 25, 26, 27, 28, 27, 18, 29, 29, 30,
					31, 30, 21, 32, 32, 33, 34, 33, 24, 35, 35, 36, 37, 38, 28, 39, 39, 40, 41, 40, 31, 42, 42, 43, 44,
					43, 34, 45, 45, 46, 47, 46, 37, 48 };
		if (sides == 6)
			cellTiles = new int[] { 0, 1, 2, 3, 4, 5, 3, 6, 7, 8, 9, 10, 8, 11, 12, 13, 14, 15, 13, 16, 17, 18, 19, 20,
					21, 22, 5, 23, 24, 25, 23, 4, 10, 26, 27, 28, 26, 9, 15, 29, 30, 31, 29, 14, 20, 32, 33, 34, 35, 24,
					28, 36, 37, 38, 36, 27, 31, 39, 40, 41, 39, 30, 34, 42, 43, 44, 42, 33, 45, 46, 47, 48, 49, 50, 38,
					51, 52, 53, 51, 37, 41, 54, 55, 56, 54, 40, 44, 57, 58, 59, 57, 43, 48, 60, 61, 62 };

		// Tile ids are shared, so rerolling one cell can complete a neighbour; the silent form
		// repeats until no cell is full.
		resolveMatches(true);
		System.gc();
	}

	/**
	 * Pixel nudge applied to a cell position before events and the cursor are drawn; callers pass
	 * row then column as x and y. Triangles shift by parity, e.g. even row, odd column: +2 here
	 * and -3 in adjustScreenY.
	 */
	public int adjustScreenX(int px, int x, int y) {
		if (sides == 3) {
			if (x % 2 != 0) {
				if (y % 2 != 0) {
					return px + 1;
				} else {
					return px + 1;
				}
			} else {
				if (y % 2 != 0) {
					return px + 2;
				} else {
					return px + 1;
				}
			}
		}
		if (sides == 6) {
			return px + 1;
		} else {
			return px + 1;
		}
	}

	public int adjustScreenY(int px, int x, int y) {
		if (sides == 3) {
			if (x % 2 != 0) {
				if (y % 2 != 0) {
					return px + 4;
				} else {
					return px - 3;
				}
			} else {
				if (y % 2 != 0) {
					return px - 3;
				} else {
					return px + 5;
				}
			}
		}
		if (sides == 6) {
			return px + 1;
		} else {
			return px + 4;
		}
	}

	/**
	 * Pixel x of a cell centre: baseX<<2 is near the screen's middle (16<<2 = 64) and
	 * columns*spacing is centred on it. Example, squares (spacing 21, 4 columns), column 2: 64 -
	 * 42 + 42 + 10 = 74. Odd hexagon rows shift 10 pixels left to interleave.
	 */
	public int cellScreenX(int y, int x) {
		int baseX = ROTATEIT_WIDTH;
		int spacing = getFrameValue((sides == 4 ? 0 : sides == 3 ? 56 : 152));
		if (sides == 3) {
			spacing = 13;
			baseX += 2;
		}
		if (sides == 4) {
			spacing = 21;
		}
		if (sides == 6) {
			spacing = 19;
			baseX += 1;
		}
		int cellX = x * spacing;
		if (sides == 6) {
			if ((y & 1) == 1)
				cellX -= 10;
		}
		return ((baseX << 2) - ((spacing * columns) >> 1)) + cellX + (spacing >> 1);
	}

	/**
	 * Pixel y of a cell centre, centred on baseY<<2 (22<<2 = 88). Triangles take the row spacing
	 * from sprite data (the fifth value of sprite 56's first frame, plus 2); squares use 21, and
	 * hexagons 39 with each row pulled up 20 so rows overlap. Example, squares row 1: 84 - 42 + 15
	 * + 10 = 67.
	 */
	public int cellScreenY(int y, int x) {
		int baseY = ROTATEIT_HEIGHT;
		int spacing = getFrameValue((sides == 4 ? 0 : sides == 3 ? 56 : 152)) + 2;
		if (sides == 4) {
			spacing = 21;
			baseY -= 1;
		}
		if (sides == 6) {
			spacing = 39;
			baseY += 2;
		}
		int cellY = y * spacing;
		if (sides == 4) {
			cellY -= 6;
		}
		if (sides == 6) {
			cellY += 25;
			if (y > 0)
				cellY -= 20 * y;
		}
		return ((baseY << 2) - ((spacing * rows) >> 1)) + cellY + (spacing >> 1);
	}

	/**
	 * Advances every tile animation one step, replaces tiles that reach state 3, turns finished
	 * clears into progress, draws the board, and in round type 1 returns true once the tiles
	 * around the blocked centre all match. Called once per game frame and also behind some pop-ups
	 * so the board keeps animating.
	 */
	public boolean updateBoard() {
		spinPhase = (byte) ((spinPhase + 1) % 5);
		int row = 0, col = 0;
		int toMatch[] = new int[tileTypes.length];
		int matchCount = 0;

		// Each non-zero state moves up by one: rotating tiles climb from -3 to 0 and stop,
		// clearing tiles climb from 1 to 14, where they reset to 0.
		for (int i = 0; i < tileStates.length; i++) {
			if (tileStates[i] != 0) {
				tileStates[i]++;
				animatingCount++;
			}

			// Index+1 is stored so that 0 can mark an empty entry.
			if ((tileStates[i] == 3)) {
				toMatch[matchCount] = i + 1;
				matchCount++;

				// A type 4 or more above the base is highlighted and counts as a bonus match.
				if (tileTypes[i] - (sides == 4 ? 0 : sides == 3 ? 56 : 152) >= 4) {
					bonusMatches++;
				} else {
					basicMatches++;
				}
			}
			// Progress is applied when a tile finishes: +2 per newly counted bonus tile and +1 per
			// basic tile, or -1 per basic tile in round type 2, clamped to 0..100. Example: a
			// square cell of four plain tiles gives +4 when the first of them finishes; the others
			// find no new count.
			if (tileStates[i] >= 14) {
				tileStates[i] = 0;
				if (lastBonusMatches != bonusMatches) {
					progress += (-lastBonusMatches + bonusMatches) << 1;
					if (progress > 100)
						progress = 100;
					lastBonusMatches = bonusMatches;
				}
				if (lastBasicMatches != basicMatches) {
					if (roundType == 2) {
						progress -= -lastBasicMatches + basicMatches;
						if (progress < 0)
							progress = 0;
					} else {
						progress += -lastBasicMatches + basicMatches;
						if (progress > 100)
							progress = 100;
					}
					lastBasicMatches = basicMatches;
				}
			}
		}
		// When at most one cell's worth of tiles is replaced, the first two get colours 0 and 1
		// and the rest random colours; a larger batch is all random.
		if (matchCount > 0 && matchCount <= sides) {
			for (int i = 0; i < 2; i++) {
				if (toMatch[i] == 0)
					continue;
				tileTypes[(toMatch[i] - 1)] = randomTileType(i & 3);
			}
			for (int i = 2; i < matchCount; i++) {
				if (toMatch[i] == 0)
					continue;
				tileTypes[(toMatch[i] - 1)] = randomTileType(-1);
			}
		} else {
			for (int i = 0; i < matchCount; i++) {
				if (toMatch[i] == 0)
					continue;
				tileTypes[(toMatch[i] - 1)] = randomTileType(-1);
			}
		}

		// Drawing pass: row and column are rebuilt from z, and X,Y move from the cell centre to
		// each tile's place by offsets that add up slot by slot. An exception here is swallowed
		// and ends the pass for that frame.
		try {
			int i = 0, t = 0;
			for (int z = 0; z < cellStarts.length; z++) {
				i = cellStarts[z];
				if (i >= 0) {
					int flip = 0;
					if (z % columns == 0) {
						if (z == 0)
							row = 0;
						else
							row++;
						col = 0;
					} else
						col = z % columns;

					int X = cellScreenX(row, col);
					int Y = cellScreenY(row, col);
					t = 0;
					int u = 0;
					for (int r = 0; r < sides; r++) {
						t = cellTiles[i];
						u = tileTypes[t];
						// highlighted tiles blink with the spin phase
						if (u - (sides == 4 ? 0 : sides == 3 ? 56 : 152) >= 4) {
							if (spinPhase > 2)
								u -= 4;
						}
						if (sides == 3) {
							switch (r) {
							case 0:
								if ((z & 1) == 0)
									Y -= 6;
								if ((z & 1) == 1)
									Y += 4;
								break;
							case 1:
								if ((z & 1) == 0) {
									X += 13;
									Y += 10;
								} else {
									X += 6;
									Y -= 13;
								}
								break;
							case 2:
								if ((z & 1) == 0) {
									X -= 7;
									Y += 8;
								} else {
									X += 7;
									Y += 2;
								}

								break;
							}
						} else {
							if (sides == 4) {
								switch (r) {
								case 0:
									X -= 10;
									Y += 10;
									break;
								case 1:
									X += 10;
									Y -= 10;
									break;
								case 2:
									X += 10;
									Y += 10;
									break;
								case 3:
									X -= 10;
									Y += 10;
									break;
								}
							} else if (sides == 6) {
								switch (r) {
								case 0:
									X -= 10;
									break;
								case 1:
									X += 10;
									Y -= 10;
									break;
								case 2:
									X += 10;

									break;
								case 3:
									X += 10;
									Y += 10;
									break;
								case 4:
									X -= 10;
									Y += 10;
									break;
								case 5:
									X -= 10;

									break;
								}
							}
						}
						// Rotating tiles are left to the type-10 overlay.
						if (tileStates[t] < 0) {
							i++;
							continue;
						}
						if (sides == 4) {
							// Sprite groups 8 apart are picked by slot parity. States 1 to 4 draw
							// clear frames, and state 4 also drops a type-11 falling sprite and
							// jumps to 5; states 5 to 9 draw nothing and 10 to 13 draw the new
							// tile.
							if (tileStates[t] == 0)
								renderer.drawSprite(offsetX + X, offsetY + Y, ((i & 1) == 0 ? 8 : 0) + u, 0, 0);
							else if (tileStates[t] < 5) {
								int sN = 28 + ((i & 1) == 0 ? 37 : 9) + (u) * 7 + tileStates[t];
								if (u >= 4)
									u -= 4;
								renderer.drawSprite(offsetX + X, offsetY + Y, sN, 0, flip);
								if (tileStates[t] == 4) {
									addEvent(11, X, Y, 38 + (u) * 7 + (tileStates[t] + 2));
									tileStates[t] = 5;
								}
							} else if (tileStates[t] >= 10 && tileStates[t] < 14) {
								renderer.drawSprite(offsetX + X, offsetY + Y, (i & 1) == 0 ? 8 + u : u, 0, 0);
							}
						} else if (sides == 3) {
							// Triangle sprites sit 38 above the tile type; the flip and the +16
							// group depend on the slot and the cell's parity.
							u += 38;
							if (r == 0)
								flip = (z & 1) == 1 ? 0 : 6;
							else if (r == 1)
								flip = 0;
							else
								flip = (z & 1) == 0 ? 0 : 6;
							if (tileStates[t] == 0)
								renderer.drawSprite(offsetX + X, offsetY + Y, r == 0 ? u + 16 : r == 1 ? ((z & 1) == 0 ? u + 16
										: u)
										: ((z & 1) == 0 ? u : u + 16), 0, flip);
							else if (tileStates[t] < 5) {
								if (u - 38 >= 60)
									u -= 4;
								int sN = (r == 0 ? 125 : r == 1 ? ((z & 1) == 1 ? 153 : 125)
										: ((z & 1) == 1 ? 125 : 153)) + (u - 38 - 56) * 7 + tileStates[t];
								renderer.drawSprite(offsetX + X, offsetY + Y, sN, 0, flip);
								if (tileStates[t] == 4) {
									addEvent(11, X, Y,
											(r == 0 ? 125 : r == 1 ? ((z & 1) == 1 ? 153 : 125)
													: ((z & 1) == 1 ? 125 : 153)) + (u - 38 - 56) * 7
													+ (tileStates[t] + 3));
									tileStates[t] = 5;
								}
							} else if (tileStates[t] >= 10 && tileStates[t] < 14) {
								int sN = (r == 0 ? 185 : r == 1 ? ((z & 1) == 0 ? 185 : 191) : ((z & 1) == 0 ? 191
										: 185))
										- (tileStates[t] - 10);
								renderer.drawSprite(offsetX + X, offsetY + Y, sN, 0, flip);
								renderer.drawSprite(offsetX + X, offsetY + Y,
										r == 0 ? u + 16 : r == 1 ? ((z & 1) == 0 ? u + 16 : u) : ((z & 1) == 0 ? u
												: u + 16), 0, flip);
							}
						} else if (sides == 6) {
							// Hexagon slots 0 and 3 use one sprite group shifted 5 pixels inward
							// and the other slots a second group, with slots 1 and 4 drawn with
							// transform 4.
							int baseSprite = 42;
							if (tileStates[t] == 0)
								renderer.drawSprite(offsetX + X + (r == 0 ? 5 : r == 3 ? -5 : 0), offsetY
										+ Y, r != 0 && r != 3 ? 24 + baseSprite + u + 8 : baseSprite + u, 0,
										r == 1 || r == 4 ? 4 : 0);
							else if (tileStates[t] < 5) {
								if (u >= 156)
									u -= 4;
								int sN = (r == 0 || r == 3 ? 273 : 245)
										+ (u - 152) * 7
										+ tileStates[t];
								renderer.drawSprite(offsetX + X + (r == 0 ? 5 : r == 3 ? -5 : 0), offsetY
										+ Y, sN, 0, r == 1 || r == 4 ? 4 : 0);
								if (tileStates[t] == 4) {
									addEvent(
											11,
											X,
											Y,
											(r == 0 || r == 3 ? 273 : 245)
													+ (u - 152) * 7
													+ (tileStates[t] + 3));
									tileStates[t] = 5;
								}
							} else if (tileStates[t] >= 5 && tileStates[t] < 10) {
								int sN = (r == 0 || r == 3 ? 234 : 240) + (tileStates[t] - 5);
								renderer.drawSprite(offsetX + X + (r == 0 ? 5 : r == 3 ? -5 : 0), offsetY
										+ Y, sN, 0, r == 1 || r == 4 ? 4 : 0);
							} else if (tileStates[t] >= 10 && tileStates[t] < 14) {
								int sN = (r == 0 || r == 3 ? 238 : 244) - (tileStates[t] - 10);
								renderer.drawSprite(offsetX + X + (r == 0 ? 5 : r == 3 ? -5 : 0), offsetY
										+ Y, sN, 0, r == 1 || r == 4 ? 4 : 0);
								renderer.drawSprite(offsetX + X + (r == 0 ? 5 : r == 3 ? -5 : 0), offsetY
										+ Y, (r != 0 && r != 3 ? baseSprite + u + 8 : baseSprite + u), 0,
										r == 1 || r == 4 ? 4 : 0);
							}
						}
						i++;
					}
				}
			}
		} catch (Exception ex) {
		}

		// Round type 1 target, checked only in play with nothing animating and before the win
		// countdown. Triangles compare five tiles of cells 16, 18 and 10 with slot 0 of cell 16;
		// hexagons compare eleven slots of cells 6, 9 and 10 with slot 0 of cell 6; Math.abs
		// recovers the blocked cells' starts.
		if (roundType == 1) {
			if (state == 29 && animatingCount == 0 && bonusTimer == 0) {
				int c = (rows >> 1) * columns + (columns >> 1);

				if (sides == 3) {
					if (tileTypes[cellTiles[Math.abs(cellStarts[c - 1])]] - 56 == tileTypes[cellTiles[Math
							.abs(cellStarts[c - 1]) + 2]] - 56)
						if (tileTypes[cellTiles[Math.abs(cellStarts[c - 1])]] - 56 == tileTypes[cellTiles[Math
								.abs(cellStarts[c + 1]) + 1]] - 56)
							if (tileTypes[cellTiles[Math.abs(cellStarts[c - 1])]] - 56 == tileTypes[cellTiles[Math
									.abs(cellStarts[c + 1]) + 2]] - 56)
								if (tileTypes[cellTiles[Math.abs(cellStarts[c - 1])]] - 56 == tileTypes[cellTiles[Math
										.abs(cellStarts[c - columns])]] - 56)
									if (tileTypes[cellTiles[Math.abs(cellStarts[c - 1])]] - 56 == tileTypes[cellTiles[Math
											.abs(cellStarts[c - columns]) + 1]]
											- 56) {
										return true;
									}
				} else if (sides == 4) {
					// The reference is the bottom edge of cell 1 (row 0, column 1). Two passes (d
					// = 0, 1) compare the eight edges around the blocked 2x2 middle: the bottoms
					// of cells 1 and 2, the right edges of 4 and 8, the left edges of 7 and 11,
					// and the tops of 13 and 14. n is reset when the last test of a pass fails, so
					// n == 8 only when all eight match.
					int o = columns + 1;
					int n = 0, r = 1, d = 0;
					while (r < rows - 1) {
						r++;
						if (tileTypes[cellTiles[Math.abs(cellStarts[o - columns]) + 3]] == tileTypes[cellTiles[Math
								.abs(cellStarts[o + d - columns]) + 3]])
							n++;
						if (tileTypes[cellTiles[Math.abs(cellStarts[o - columns]) + 3]] == tileTypes[cellTiles[Math
								.abs(cellStarts[o + d * columns - 1]) + 2]])
							n++;
						if (tileTypes[cellTiles[Math.abs(cellStarts[o - columns]) + 3]] == tileTypes[cellTiles[Math
								.abs(cellStarts[o + d * columns + 2]) + 0]])
							n++;
						if (tileTypes[cellTiles[Math.abs(cellStarts[o - columns]) + 3]] == tileTypes[cellTiles[Math
								.abs(cellStarts[o + d + columns * 2]) + 1]])
							n++;
						else
							n = 0;
						d++;
					}
					if (n == 8) {
						return true;
					}
				} else if (sides == 6) {
					if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
							.abs(cellStarts[6]) + 1]])
						if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
								.abs(cellStarts[6]) + 2]])
							if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
									.abs(cellStarts[6]) + 3]])
								if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
										.abs(cellStarts[9])]])
									if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
											.abs(cellStarts[9]) + 1]])
										if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
												.abs(cellStarts[9]) + 4]])
											if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
													.abs(cellStarts[9]) + 5]])
												if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
														.abs(cellStarts[10]) + 2]])
													if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
															.abs(cellStarts[10]) + 3]])
														if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
																.abs(cellStarts[10]) + 4]])
															if (tileTypes[cellTiles[Math.abs(cellStarts[6])]] == tileTypes[cellTiles[Math
																	.abs(cellStarts[10]) + 5]]) {
																return true;
															}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the fifth short of the given sprite's first frame.
	 */
	public int getFrameValue(int index) {
		return BoardView.spriteData[(BoardView.spriteIndex[index] + 4)];
	}

	/**
	 * startApp can be called again after a pause; the flag keeps the thread from a second
	 * Thread.start, which would throw.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (!started) {
			gameThread.start();

		}
		started = true;
	}

	/**
	 * Saves settings and scores before exiting.
	 */
	protected void destroyApp(boolean unconditional) {
		persistData((byte) 1);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	/**
	 * The key helpers read flags the canvas keeps in keyStates: 1 up, 2 left, 5 right, 6 down, 8
	 * and 14 action, 11 confirm, 12 cancel, 13 back.
	 */
	private boolean isUpPressed() {
		return screen.keyStates[1];
	}

	private boolean isRightPressed() {
		return screen.keyStates[5];
	}

	private boolean isDownPressed() {
		return screen.keyStates[6];
	}

	private boolean isLeftPressed() {
		return screen.keyStates[2];
	}

	private boolean isActionPressed() {
		if (screen.keyStates[8] || screen.keyStates[14]) {
			return true;
		}
		return false;
	}

	private boolean isBackPressed() {
		return screen.keyStates[13];
	}

	private boolean isCancelPressed() {
		return screen.keyStates[12];
	}

	/**
	 * On the two-choice screens (states 6, 7, 36 and -16) only key 11 confirms; elsewhere the
	 * action keys 8 and 14 confirm as well.
	 */
	private boolean isConfirmPressed() {
		if (state != 6 && state != 7 && state != 36 && state != -16) {
			return screen.keyStates[11] || screen.keyStates[14] || screen.keyStates[8];

		}
		return screen.keyStates[11];
	}

	/**
	 * Clears the nine key flags the game reads, so one press acts once; each handler calls it
	 * after acting on a key.
	 */
	void clearKeys() {
		screen.keyStates[6] = false;
		screen.keyStates[1] = false;
		screen.keyStates[2] = false;
		screen.keyStates[5] = false;
		screen.keyStates[8] = false;
		screen.keyStates[12] = false;
		screen.keyStates[11] = false;
		screen.keyStates[13] = false;
		screen.keyStates[14] = false;
	}

	/**
	 * Finds the first rank whose score is below the current one, shifts it and the ranks under it
	 * down one (dropping the fifth), stores the rank in selectedSlot and returns 1; a zero score
	 * or no such rank returns 0. The caller fills the entry. Example: with {10000, 6000, 4500,
	 * 3000, 1500} a score of 5000 takes rank 2 and 1500 drops out; an equal score ranks below.
	 */
	public byte insertHighScore() {
		if (score == 0) {
			return 0;
		}
		byte i = 0;
		while (i < 5) {
			if (highScores[i] < score) {
				byte y = 4;
				while (y > i) {
					highScores[y] = highScores[(y - 1)];
					highScoreNames[y] = highScoreNames[(y - 1)];
					y--;
				}
				selectedSlot = i;
				return 1;
			}
			i++;
		}
		return 0;
	}

	/**
	 * Default table, used on first run and when scores are reset.
	 */
	private static void initHighScores() {
		highScoreNames = new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" };
		highScores = new int[] { 10000, 6000, 4500, 3000, 1500 };
	}

	/**
	 * mode 0 loads settings, scores, achievements and the resume point from record 1 of store
	 * "aaa", or sets defaults when the store is empty; mode 1 writes them back. Read and write use
	 * one field order that must stay in step: sound flag, background, unlocked level, bonus level,
	 * five name/score pairs, 11 achievements, then the savedGame ints. The arrays must already be
	 * allocated, and any error is swallowed.
	 */
	private void persistData(byte mode) {
		ByteArrayInputStream baIn = null;
		DataInputStream dataIn = null;
		ByteArrayOutputStream baOut = null;
		DataOutputStream dataOut = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("aaa", true);
			if (mode == 0) {
				if (rs.getNumRecords() > 0) {

					byte[] byteArray = rs.getRecord(1);

					if (byteArray != null) {
						baIn = new ByteArrayInputStream(byteArray);
						dataIn = new DataInputStream(baIn);

						soundOn = dataIn.readBoolean();
						backgroundIndex = dataIn.readInt();
						unlockedLevel = dataIn.readByte();
						// Music starts from the highest unlocked track.
						currentTrack = unlockedLevel;
						bonusLevel = dataIn.readByte();
						for (byte i = 0; i < 5; ++i) {
							highScoreNames[i] = dataIn.readUTF();

							highScores[i] = dataIn.readInt();

						}
						for (byte i = 0; i < achievements.length; ++i) {
							achievements[i] = dataIn.readInt();
						}
						for (byte i = 0; i < savedGame.length; ++i) {
							savedGame[i] = dataIn.readInt();
						}
						dataIn.close();
						baIn.close();
					}
				} else {
					soundOn = true;
					backgroundIndex = 0;
					unlockedLevel = 0;
					initHighScores();
				}
			} else if (mode == 1) {
				baOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(baOut);

				dataOut.writeBoolean(soundOn);
				dataOut.writeInt(backgroundIndex);
				dataOut.writeByte(unlockedLevel);
				dataOut.writeByte(bonusLevel);

				for (byte i = 0; i < 5; ++i) {
					dataOut.writeUTF(highScoreNames[i]);

					dataOut.writeInt(highScores[i]);
				}
				for (byte i = 0; i < achievements.length; ++i) {
					dataOut.writeInt(achievements[i]);
				}
				for (byte i = 0; i < savedGame.length; ++i) {
					dataOut.writeInt(savedGame[i]);
				}
				byte byteArray[] = baOut.toByteArray();
				dataOut.close();
				baOut.close();
				// Record ids start at 1, so the first save adds the record and later saves
				// overwrite record 1.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(byteArray, 0, byteArray.length);
				} else {
					rs.setRecord(1, byteArray, 0, byteArray.length);
				}

			}

			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads menu artwork into the canvas; sprites[0] and panels[0] stay unset, and a missing image
	 * ends the loading at that point.
	 */
	private void loadMenuImages() {

		screen.sprites = new Image[17];
		int i = 1;
		try {
			while (i < 6) {
				String fileStr = "/menu" + i + ".png";
				screen.sprites[i] = Image.createImage(fileStr);
				i++;
			}
			screen.tile = Image.createImage("/menu4_diagflip.png");
			screen.pad = Image.createImage("/screen_quadrant_dig.png");
			screen.arrowDown = Image.createImage("/arrow.png");
			screen.panels = new Image[2];
			screen.panels[1] = Image.createImage("/screen_quadrant.png");
			screen.titleImage = Image.createImage("/india.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the canvas's two soft-key labels for the current state and stores the state in
	 * cachedKey; states not listed keep whatever clearTexts left.
	 */
	public void updateTitle() {
		screen.clearTexts();
		screen.cachedKey = state;
		switch (state) {
		case -16:
		case 6:
		case 7:
		case 36:
			GameCanvas.topText = "ANO";
			GameCanvas.bottomText = "NE";
			break;
		case -15:
		case -11:
		case -10:
		case -9:
			GameCanvas.topText = "VYBRAT";
			GameCanvas.bottomText = "MENU";
			break;
		case -14:
		case -13:
		case -12:
			if (state == -13 && selectedSlot != -1) {
				GameCanvas.topText = "Ulo_it";
				GameCanvas.bottomText = "";
				break;
			}
			GameCanvas.topText = "";
			GameCanvas.bottomText = "MENU";
			break;
		case -1:
		case 31:
			GameCanvas.topText = "VYBRAT";
			GameCanvas.bottomText = "";
			break;
		case 29:
			GameCanvas.topText = "";
			GameCanvas.bottomText = "";
			break;
		case 32:
		case 33:
		case 34:
		case 35:
		case 42:
		case 43:
		case 44:
		case 45:
			GameCanvas.topText = "OK";
			GameCanvas.bottomText = "";
			break;
		}
	}

	/**
	 * Shows the logo (state -6) until GameCanvas.frame reaches 80, starts the title music when
	 * sound is on, then loads text, fonts and the menu and HUD images under the title screen
	 * (state -3). The wait loop does not change GameCanvas.frame itself; it ends only once that
	 * counter reaches 80.
	 */
	private void showIntro() {
		state = -6;
		try {
			screen.logo = Image.createImage("/iglogo.png");
		} catch (Exception e) {
		}
		GameCanvas.frame = 0;
		while (GameCanvas.frame < 80) {
			screen.repaint();
			screen.serviceRepaints();
		}
		GameCanvas.frame = 0;
		if (soundOn) {
			try {
				playTrack("title.mid");
				startPlayback();
			} catch (Exception e) {
				System.out.println("Exception in creating player object" + e);
			}
		}
		state = -3;
		screen.loadData("/EnglishRotate");
		try {
			screen.fontImage = Image.createImage("/font.png");
			screen.backdrop = Image.createImage("/sp");
			screen.frameImage = Image.createImage("/sp1");
		} catch (Exception e) {
		}
		try {
			screen.logo = Image.createImage("/title.png");
		} catch (Exception e) {
		}
		GameCanvas.frame = 0;
		screen.repaint();
		screen.serviceRepaints();
		loadMenuImages();
		try {
			bottomBar = Image.createImage("/bottom.png");
			bottomFill = Image.createImage("/bottom_fill.png");

			soundIcon = Image.createImage("/soundtrackanim01.png");

			topBar = Image.createImage("/top.png");
			topFill = Image.createImage("/top_fill.png");
			verticalFill = Image.createImage("/vertical_fill.png");
			verticalMove = Image.createImage("/vertical_move.png");
		} catch (Exception e) {
		}
		GameCanvas.topText = "VYBRAT";
		GameCanvas.bottomText = "";
	}

	/**
	 * Draws one 11x11 cell of strip image frames[n]: the clip keeps just (x, y, 11, 11) and the
	 * image is moved left by 11*cursor, so cursor 3 shows image columns 33 to 43. The clip is left
	 * set for the caller.
	 */
	void drawCursorFrame(int x, int y, int n, int cursor) {
		renderer.graphics.setClip(x, y, 11,
						11);
		renderer.graphics.drawImage(renderer.frames[n], (x - 11 * cursor), y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Game thread: loads saved data, shows the intro, then loops forever between the menu state
	 * machine (state below 29) and the level loop (29 and above).
	 */
	public void run() {
		// initHighScores and the savedGame allocation give persistData(0) arrays to read into; a
		// stored record then overwrites these defaults.
		initHighScores();
		savedGame = new int[5];
		persistData((byte) 0);
		if (backgroundIndex > 0) {
			try {
				renderer.background = Image.createImage("/BG_" + backgroundIndex + ".png");
			} catch (Throwable t) {
			}
		} else
			renderer.background = null;
		// 16 and 22: the screen size in 8-pixel units.
		ROTATEIT_WIDTH = 132 >> 3;
		ROTATEIT_HEIGHT = 176 >> 3;
		random = new Random();
		showIntro();
		state = -1;
		screen.logo = null;
		offsetX = 0;
		offsetY = 0;

		// Leaves the title up for four seconds, then stops the title music.
		try {
			Thread.sleep(4000L);
		} catch (Exception e) {
		}

		try {

			if (soundOn)
				stopMusic();
		} catch (Exception e) {
		}

		System.gc();

		while (true) {
			menuSelection = 0;
			// Menu state machine; each pass handles at most one key and repaints. It ends when a
			// game starts (29) or a saved game is resumed (30).
			while (state < 29) {
				if (state == -1) {
					if (isDownPressed()) {
						clearKeys();
						// Six main-menu items wrap both ways: new game, two scrolling screens
						// (-12, -14), high scores (-13), options (-11) and quit (6).
						menuSelection = (menuSelection + 1) % 6;
					} else {
						if (isUpPressed()) {
							clearKeys();
							menuSelection--;
							if (menuSelection < 0)
								menuSelection = 5;
						} else if (isConfirmPressed()) {
							clearKeys();
							if (menuSelection == 0) {
								state = -9;
								// A saved game routes new play through the continue prompt first.
								if (savedGame[0] > 0) {
									state = -15;
								}
							} else if (menuSelection == 1) {
								state = -12;
							} else if (menuSelection == 2) {
								state = -13;
							} else if (menuSelection == 3) {
								state = -11;
							} else if (menuSelection == 4) {
								state = -14;
							} else if (menuSelection == 5) {
								state = 6;
							}
							updateTitle();
						}
					}

				} else if (state == 6) {
					if (isConfirmPressed()) {
						destroyApp(true);
						return;
					} else if (isCancelPressed()) {
						persistData((byte) 1);
						state = -1;
						clearKeys();
						updateTitle();
					}
				} else if (state == 7) {
					if (isConfirmPressed()) {
						initHighScores();
						state = -13;
						updateTitle();
						clearKeys();
					}
					if (isCancelPressed()) {
						state = -11;
						updateTitle();
						clearKeys();
					}

				} else if (state == -9) {
					if (isDownPressed()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 3;
					} else if (isUpPressed()) {
						clearKeys();
						menuSelection--;
						if (menuSelection < 0)
							menuSelection = 2;
					} else if (isConfirmPressed()) {
						clearKeys();
						// Items map to modes 1, 2 and 4; modes 2 and 4 are accepted only once
						// bonusLevel is non-zero.
						gameMode = menuSelection == 0 ? 1 : menuSelection == 1 ? 2 : 4;
						if ((bonusLevel != 0 || menuSelection <= 0)) {
							clearKeys();
							state = -10;
							// Mode 4 is never saved, so choosing it never asks about an existing
							// save.
							if (gameMode != 4) {
								if (savedGame[0] > 0) {
									state = -16;
								}
							}
							updateTitle();
						}
					} else if (isCancelPressed()) {
						clearKeys();
						state = -1;
						updateTitle();
					}
				} else if (state == -16) {
					// Confirming discards the saved game before a new one starts.
					if (isConfirmPressed()) {
						savedGame = new int[5];
						clearKeys();
						state = -10;
						updateTitle();
					} else if (isCancelPressed()) {
						clearKeys();
						state = -15;
						updateTitle();
					}
				} else if (state == -10) {
					if (isDownPressed()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 3;
					} else if (isUpPressed()) {
						clearKeys();
						menuSelection--;
						if (menuSelection < 0)
							menuSelection = 2;
					} else if (isCancelPressed()) {
						clearKeys();
						state = -1;
						updateTitle();
					} else if (isConfirmPressed()) {
						clearKeys();
						// Item 0 is triangles, 1 squares, 2 hexagons.
						if (menuSelection == 1)
							sides = 4;
						else if (menuSelection == 0)
							sides = 3;
						else
							sides = 6;
						trackTimer = 0;
						currentTrack = unlockedLevel;

						state = 29;
						break;
					}

				} else if (state == -12 || state == -14) {
					if (isUpPressed()) {
						clearKeys();
						screen.scrollPos--;
					}
					if (isDownPressed()) {
						clearKeys();
						screen.scrollPos++;
					} else if (isCancelPressed()) {
						clearKeys();
						state = -1;
						updateTitle();
					}
				} else if (state == -15) {
					if (isDownPressed() || isUpPressed()) {
						clearKeys();
						// Two items: 0 resumes the saved game, 1 goes to mode selection.
						menuSelection = 1 - menuSelection;
					} else if (isConfirmPressed()) {
						clearKeys();
						if (menuSelection == 1) {
							clearKeys();
							state = -9;
							updateTitle();
						} else {
							state = 30;
							break;
						}
					} else if (isCancelPressed()) {
						clearKeys();
						state = -1;
						updateTitle();
					}
				} else if (state == -13) {
					// Name editing for a new high score: up and down step the selected letter back
					// and forward through A..Z with wrap-around, left and right move between
					// letters with wrap-around, and confirm ends editing and saves. Keys are
					// cleared at the end of each pass, so the cancel test below acts only when no
					// name is being edited.
					if (selectedSlot != -1) {
						if (isUpPressed()) {
							StringBuffer stringBuffer = new StringBuffer(highScoreNames[selectedSlot]);
							if (stringBuffer.charAt(menuSelection) != 'A') {
								stringBuffer.setCharAt(menuSelection, (char) (stringBuffer.charAt(menuSelection) - 1));
							} else {
								stringBuffer.setCharAt(menuSelection, 'Z');
							}

							highScoreNames[selectedSlot] = new String(stringBuffer);
						}
						if (isDownPressed()) {
							StringBuffer stringBuffer = new StringBuffer(highScoreNames[selectedSlot]);
							if (stringBuffer.charAt(menuSelection) != 'Z') {
								stringBuffer.setCharAt(menuSelection, (char) (stringBuffer.charAt(menuSelection) + 1));
							} else {
								stringBuffer.setCharAt(menuSelection, 'A');
							}

							highScoreNames[selectedSlot] = new String(stringBuffer);
						}
						if (isRightPressed()) {
							if (menuSelection < highScoreNames[selectedSlot].length() - 1) {
								menuSelection++;
							} else {
								menuSelection = 0;
							}
						}
						if (isLeftPressed()) {
							if (menuSelection > 0) {
								menuSelection--;
							} else {
								menuSelection = highScoreNames[selectedSlot].length() - 1;
							}
						}
						if (isConfirmPressed()) {
							if (selectedSlot != -1) {
								selectedSlot = -1;
								menuSelection = 0;
								persistData((byte) 1);
								updateTitle();
							}
						}
						if (isCancelPressed()) {
							if (selectedSlot == -1) {
								selectedSlot = -1;
								menuSelection = 0;
								state = -1;
								updateTitle();
							}
						}
						clearKeys();
					}

					if (isCancelPressed()) {
						clearKeys();
						state = -1;
						updateTitle();
					}
				} else if (state == -11) {
					if (isDownPressed()) {
						clearKeys();
						menuSelection = (menuSelection + 1) % 3;
					} else if (isUpPressed()) {
						clearKeys();
						menuSelection--;
						if (menuSelection < 0)
							menuSelection = 2;
					} else if (isConfirmPressed()) {
						clearKeys();
						if (menuSelection == 0) {
							// Options: item 0 toggles sound, 1 asks to reset scores (state 7), 2
							// cycles the background through 0..5, where 0 means none.
							soundOn = !soundOn;
						} else if (menuSelection == 1) {
							state = 7;
							updateTitle();

						} else if (menuSelection == 2) {

							backgroundIndex = (backgroundIndex + 1) % 6;
							if (backgroundIndex > 0) {
								try {
									renderer.background = Image.createImage("/BG_" + backgroundIndex + ".png");
								} catch (Exception ex) {
								}
							} else {
								renderer.background = null;
							}
						}
					}
					if (isCancelPressed()) {
						clearKeys();
						state = -1;
						updateTitle();
					}
				}

				screen.repaint();
				screen.serviceRepaints();
			}

			// Game setup: events cleared, keys dropped, and the track prepared; the frame loop
			// starts it once trackTimer reaches 20.
			resetEvents();
			clearKeys();
			renderer.onTouch(offsetX, offsetY);
			try {
				if (player != null)
					playTrack(currentTrack + ".mid");
			} catch (Exception e) {
				System.out.println("Exception in creating player object" + e);
			}
			// State 30 resumes from savedGame: level, sides, score and mode; the level loop adds
			// 1, so the saved, completed level is not replayed.
			if (state == 30) {
				levelNumber = savedGame[0];
				sides = savedGame[1];
				score = savedGame[2];
				gameMode = savedGame[3];
				state = 29;
			} else {
				score = 0;
				levelNumber = 0;
			}
			// Grid and renderer pivot per shape; triangles use a 4x7 grid.
			if (sides == 4) {
				cellCount = 16;
				rows = 4;
				columns = 4;
				renderer.pivotX = 11;
				renderer.pivotY = 11;
			} else if (sides == 6) {
				cellCount = 16;
				rows = 4;
				columns = 4;
				renderer.pivotX = 11;
				renderer.pivotY = 16;
			} else {
				cellCount = 28;
				rows = 4;
				columns = 7;

				renderer.pivotX = 20;
				renderer.pivotY = 16;
			}

			// Starting at 1 means the first level after a start or resume is never a challenge,
			// because a challenge needs the previous round type to be 0.
			roundType = 1;
			timeRemaining = 0;
			while (state >= 29) {
				// Stores the level just completed, before the increment, as the resume point; mode
				// 4 is never saved.
				if (levelNumber > 0 && gameMode != 4) {
					savedGame[0] = levelNumber;
					savedGame[1] = sides;
					savedGame[2] = score;
					savedGame[3] = gameMode;
				}
				levelNumber++;
				shufflePending = false;
				cursorCol = 0;
				cursorRow = 0;
				resetMatchCounters();
				// Levels 5, 9, 13 and so on open with a challenge of type 1 or 2 at random, except
				// in mode 4 and right after another challenge. A challenge undoes its increment at
				// the end, so the same level number is then played as a normal level.
				if (gameMode != 4 && ((levelNumber - 1) & 3) == 0 && (levelNumber) > 1 && roundType == 0) {
					roundType = 1 + (Math.abs(random.nextInt()) & 1);
					setupBoard();
					if (roundType == 1)
						markCenterCells();
					else
						targetColor = (Math.abs(random.nextInt()) & 3);
				} else {
					roundType = 0;
					setupBoard();
				}

				progress = 0;
				if (gameMode == 4) {
					progress = 50;
				}

				// Times are in frames, five per unit. Mode 2 levels get 300 units up to level 5,
				// 15 fewer per level after that and 200 from level 11, e.g. level 8 gives (300 -
				// 45) * 5 = 1275 frames; challenges get 180, 240 or 300 units by shape. Other
				// levels keep 1500 but do not end on it.
				timeRemaining = 1500;
				if (gameMode == 2 && roundType == 0) {
					timeRemaining = levelNumber < 6 ? 300 : levelNumber > 10 ? 200 : 300 - ((levelNumber - 5) * 15);
					timeRemaining *= 5;
				}
				if (roundType != 0) {
					timeRemaining = sides == 3 ? 180 : sides == 4 ? 240 : 300;
					timeRemaining *= 5;
				}
				freezeTimer = 0;
				animFrame = 0;
				// The first level shows an intro screen (state 42) until confirmed.
				if ((levelNumber) == 1) {
					clearKeys();
					state = 42;
					updateTitle();
					GameCanvas.frame = 56;
					while (true) {
						renderer.paintScene(offsetX, offsetY);
						if (isConfirmPressed()) {
							clearKeys();
							state = 29;
							break;
						}
						screen.repaint();
						screen.serviceRepaints();
					}
				}
				// One-time tutorial screens in mode 1 at levels 2 and 4, flagged in achievements 9
				// and 10 so they appear once across saves.
				if ((levelNumber) == 2 && gameMode == 1) {
					if (achievements[9] == 0) {
						achievements[9] = 1;
						state = 60;

						while (true) {

							renderer.paintScene(offsetX, offsetY);

							if (isConfirmPressed()) {
								clearKeys();
								state = 29;
								break;
							}
							screen.repaint();
							screen.serviceRepaints();
						}

					}
				}
				if ((levelNumber) == 4 && gameMode == 1) {
					if (achievements[10] == 0) {
						achievements[10] = 1;
						state = 61;

						while (true) {

							renderer.paintScene(offsetX, offsetY);
							updateBoard();
							if (isConfirmPressed()) {
								clearKeys();
								state = 29;
								break;
							}
							screen.repaint();
							screen.serviceRepaints();
						}

					}
				}
				// Passing 4000 in a normal mode-1 level unlocks the other modes once, with a
				// notice (state 45).
				if ((score > 4000 && gameMode == 1 && roundType == 0)) {
					if (bonusLevel == 0) {
						bonusLevel = 2;

						state = 45;
						updateTitle();
						while (true) {
							renderer.paintScene(offsetX, offsetY);
							updateBoard();
							if (isConfirmPressed()) {
								state = 29;
								clearKeys();
								break;
							}
							screen.repaint();
							screen.serviceRepaints();
						}
					}
				}
				// Challenge intro (state 44); the board keeps animating behind it.
				if (roundType > 0) {
					clearKeys();
					state = 44;
					updateTitle();
					while (true) {
						renderer.paintScene(offsetX, offsetY);
						updateBoard();
						if (isConfirmPressed()) {
							clearKeys();
							state = 29;
							break;
						}
						screen.repaint();
						screen.serviceRepaints();
					}
				}

				screen.cachedKey = -100;
				clearKeys();
				state = 29;
				updateTitle();
				targetProgress = progress;
				bonusTimer = 0;
				// Frame loop. Normal levels end once progress, as copied into targetProgress by
				// paintHud, reaches 100; mode 4 and round type 1 ignore that and leave only
				// through the breaks inside.
				while (targetProgress < 100 || gameMode == 4 || roundType == 1) {
					// Restarts the looping track if it has stopped, but only once trackTimer has
					// reached 20 after a track change.
					if (player != null && player.getState() != Player.STARTED && trackTimer >= 20 && soundOn) {
						playTrack(currentTrack + ".mid");
						startPlayback();
					}

					renderer.paintScene(offsetX, offsetY);
					if (freezeTimer > 0)
						freezeTimer--;
					else
						freezeTimer = 0;

					animFrame++;

					// animFrame runs 0..7 and wraps; after rotateCell sets 8 it runs 8..11 and
					// then wraps to 0.
					if (animFrame == 8 || animFrame == 12)
						animFrame = 0;

					// Cancel, or a pause state left from earlier, opens the pause menu: resume,
					// toggle sound, or quit to the main menu through a confirmation (state 36).
					// Music stops meanwhile and its track is reloaded on resume.
					if (isCancelPressed() || (state == 31)) {
						try {
							if (player != null) {
								stopMusic();
							}
						} catch (Exception e) {
							System.out.println("Exception in stopping sound" + e);
						}
						state = 31;
						updateTitle();
						while (state == 31 || state == 36) {
							while (state == 31) {
								if (isUpPressed()) {
									clearKeys();
									if (menuSelection > 0)
										menuSelection--;
									else
										menuSelection = 2;
								}
								if (isDownPressed()) {
									clearKeys();
									if (menuSelection < 2)
										menuSelection++;
									else
										menuSelection = 0;
								}
								if (isConfirmPressed()) {
									clearKeys();
									if (menuSelection == 0) {
										try {
											playTrack(currentTrack + ".mid");
										} catch (Exception e) {
											System.out.println("Exception in creating sound");
										}
										state = 29;
										renderer.paintScene(offsetX, offsetY);
										updateTitle();
										break;
									} else if (menuSelection == 1) {
										soundOn = !soundOn;
									} else if (menuSelection == 2) {
										state = 36;
										updateTitle();
										break;
									}
								}
								screen.repaint();
								screen.serviceRepaints();
							}
							while (state == 36) {
								if (isConfirmPressed()) {
									GameCanvas.sequence = 0;
									clearKeys();
									state = -1;
									break;
								}
								if (isCancelPressed()) {
									clearKeys();
									state = 31;
									updateTitle();
									break;
								}
								screen.repaint();
								screen.serviceRepaints();
							}
						}
					}

					// Here state is 29 unless the pause menu quit to the main menu, which ends the
					// level.
					if (state != 29) {
						screen.clearTexts();
						break;
					}
					// Frame timing starts after the pause menu, so paused time is not padded.
					long frameStartTime = System.currentTimeMillis();

					// The clock stops while freezeTimer runs.
					if (freezeTimer == 0)
						timeRemaining -= 1;
					// Mode 4 drains progress on every fifth tick, 1 point for triangles and
					// squares and 3 for hexagons, unless frozen; reaching 0 ends the game.
					if (gameMode == 4) {
						if (timeRemaining % 5 == 0 && progress > 0) {
							if ((freezeTimer == 0) && (sides == 3 || sides == 4)) {
								progress -= 1;
							} else if (freezeTimer == 0) {
								progress -= 3;
							}
						}
						if (progress <= 0) {
							break;
						}
					}
					// Mode 2 levels and all challenges end when time runs out.
					if ((gameMode == 2 || roundType != 0) && timeRemaining <= 0) {
						screen.clearTexts();
						break;
					}

					// Normal rounds spawn an event whenever timeRemaining is a multiple of 125
					// (animLimit + 25) at a random cell; a pick is retried while any slot holds
					// that cell's coordinates, and nothing spawns when the retries run out.
					if (roundType == 0) {
						int tries = 0, spawnRow = 0, spawnCol = 0;
						do {
							spawnRow = Math.abs(random.nextInt()) % rows;
							spawnCol = Math.abs(random.nextInt()) % columns;
						} while ((isCellOccupied(spawnRow, spawnCol)) && (tries++ <= 10));
						// With gameMode 1, 2 or 4 this branch is mode 1 up to level 5, where each
						// level brings its own types; otherwise any type 1 to 8 is tried, still
						// subject to addEvent's filters.
						if (gameMode != 4 && gameMode != 2 && (gameMode != 1 || levelNumber <= 5)) {
							if (((timeRemaining % (animLimit + 25)) == 0L) && (tries < 10)) {
								if ((levelNumber) == 2) {
									addEvent(1, spawnRow, spawnCol);
								}
								if ((levelNumber) == 3) {
									addEvent(2 + (Math.abs(random.nextInt()) % 2), spawnRow, spawnCol);
								}
								if ((levelNumber) == 4) {
									addEvent(4 + (Math.abs(random.nextInt()) % 2), spawnRow, spawnCol);
								}
								if ((levelNumber) == 5) {
									addEvent(6 + (Math.abs(random.nextInt()) % 2), spawnRow, spawnCol);
								}
								if ((levelNumber) == 6) {
									addEvent(8 + (Math.abs(random.nextInt()) % 2), spawnRow, spawnCol);
								}
							}
						} else if (((timeRemaining % (animLimit + 25)) == 0) && (tries < 10)) {
							addEvent(1 + (Math.abs(random.nextInt()) % 8), spawnRow, spawnCol);
						}
					}
					// addEvent set one of states 47..55 for a first-seen event type: its intro
					// stays until confirmed, not before GameCanvas.frame reaches 55.
					if (state >= 47 && state <= 55) {
						clearKeys();
						screen.clearTexts();
						GameCanvas.topText = "Ok";
						GameCanvas.bottomText = "";
						while (true) {
							if (isConfirmPressed() && GameCanvas.frame >= 55) {
								clearKeys();
								state = 29;
								updateTitle();
								renderer.paintScene(offsetX, offsetY);
								break;
							}
							screen.repaint();
							screen.serviceRepaints();
						}
					}

					// Reset here so updateEvents and updateBoard count only this frame's
					// animations.
					animatingCount = 0;
					updateEvents();
					boolean scoreMatch = false;

					int x = offsetX + adjustScreenX(cellScreenX(cursorRow, cursorCol), cursorRow, cursorCol);
					int y = offsetY + adjustScreenY(cellScreenY(cursorRow, cursorCol), cursorRow, cursorCol);
					int Y = 0;

					// Cursor: the same 11x11 clip-and-shift as drawCursorFrame, from strip
					// frames[1] for animFrame 0..7 and frames[2] for 8..11, column (animFrame >>
					// 1) mod 4.
					int X = x - (sides == 3 ? 10 : sides == 4 ? 7 : sides == 6 ? (2) : 0);
					Y = (sides == 3 ? 8 : sides == 6 ? 11 : -2);
					{
						renderer.graphics.setClip(X, y - Y,
								11,
								11);
						X = x - (sides == 3 ? 10 : sides == 4 ? 7 : sides == 6 ? 2 : 0) - (11)
								* (((animFrame >> 1)) < 4 ? (animFrame >> 1) : ((animFrame >> 1) - 4));
						Y = y - (sides == 3 ? 8 : sides == 6 ? 11 : -2);
						renderer.graphics.drawImage(renderer.frames[((animFrame >> 1) >= 4 ? 2 : 1)], X, Y,
								Graphics.TOP | Graphics.LEFT);
					}

					// In round type 1 a met target starts the 15-frame win countdown.
					if (updateBoard()) {
						if (roundType == 1)
							bonusTimer++;
					}
					if (bonusTimer > 0 && roundType == 1) {
						progress += 10;
						if (progress > 100)
							progress = 100;
						bonusTimer++;
						if (bonusTimer == 15) {
							bonusTimer = 0;
							break;
						}
					}

					// Unlocked music tracks grow with score plus this level's pending points, one
					// per 1500, up to 5. Example: score 3000 plus 60 basic tiles in mode 1 (300)
					// gives 3300 / 1500 = 2. A rise shows state 41 until confirmed.
					byte prev = unlockedLevel;
					if (gameMode != 4 && roundType != 1 && animatingCount == 0) {
						int level = ((score + (basicMatches * 5 * gameMode) + (bonusMatches * 10 * gameMode)
								+ (comboCount * 50 * gameMode) + (250 * powerCount * gameMode)) / 1500);
						if (level > 5)
							level = 5;
						if (level > unlockedLevel) {
							unlockedLevel = (byte) level;
						}
					}
					if (prev < unlockedLevel) {
						state = 41;
						clearKeys();
						GameCanvas.topText = "Ok";
						while (true) {
							if (isConfirmPressed() && GameCanvas.frame >= 35) {
								screen.clearTexts();
								state = 29;
								clearKeys();
								break;
							}
							screen.repaint();
							screen.serviceRepaints();
						}
					}

					// Round type 2: every 20, 25 or 30 units, by shape, the target colour moves on
					// once nothing animates, to the next colour filling at least 10 tile
					// positions; all highlights are removed and that colour's tiles are
					// highlighted.
					if (roundType == 2) {
						if (timeRemaining % ((sides == 3 ? 20 : sides == 4 ? 25 : 30) * 5) == 0)
							shufflePending = true;
						if (animatingCount == 0 && shufflePending) {
							shufflePending = !shufflePending;
							do {
								targetColor = (targetColor + 1) & 3;
							} while (countTilesOfType(targetColor) < 10);
							for (int t = 0; t < tileTypes.length; t++) {
								int base = (sides == 4 ? 0 : sides == 3 ? 56 : 152);
								if (tileTypes[t] - base >= 4)
									tileTypes[t] -= 4;
								if (tileTypes[t] == (targetColor + base))
									tileTypes[t] += 4;
							}
						}
					}

					// Match check, skipped while anything animates: a cell whose tiles all share
					// one type scores, consumes the events on it and, unless one of them says
					// otherwise, starts its tiles clearing.
					int i = 0;
					for (int z = 0; z < cellStarts.length; z++) {
						if (animatingCount != 0) {
							break;
						}
						i = cellStarts[z];
						if (i < 0)
							continue;
						int identical = 0;
						for (int r = i + 1; r < i + sides; r++) {
							if (tileTypes[cellTiles[(i)]] == tileTypes[cellTiles[r]]) {
								identical++;
							}
						}
						if (identical == sides - 1) {
							scoreMatch = true;
							int usedUp = 0, xx = 0, linkedCount = 0;
							int slotCount = eventSlots.length;

							// Events on the matched cell: 7, 9, 1 and 2 add a combo (1 also
							// highlights the cell's tiles, 2 freezes the clock for 75 frames), 4
							// schedules a board rebuild, 6 starts clearing every tile of the same
							// type, 8 recolours the neighbours, and 5 adds a power point.
							for (int a = 0; a < slotCount; a++) {
								if (eventSlots[a][0] == 3) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}

									usedUp++;
									comboCount++;

									try {

										propagateColor(cellStarts[z], tileTypes[cellTiles[cellStarts[z]]]);

									} catch (Exception ex) {
									}
									freeEvent(a);
								} else if (eventSlots[a][0] == 7) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}

									comboCount++;
									freeEvent(a);

								} else if (eventSlots[a][0] == 9) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}

									comboCount++;

									freeEvent(a);
								} else if (eventSlots[a][0] == 4) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}
									comboCount++;
									// Age 101 sends the type-4 event into its delayed rebuild in
									// updateEvents.
									eventSlots[a][4] = animLimit + 1;
								} else if (eventSlots[a][0] == 6) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}
									comboCount++;
									// Walks tile ids, so each tile anywhere with this cell's type,
									// the cell's own included, is raised once.
									xx = tileTypes.length;
									while (--xx >= 0) {
										if (tileTypes[cellTiles[(i)]] == tileTypes[xx]) {
											tileStates[xx]++;
										}
									}
									freeEvent(a);
								} else if (eventSlots[a][0] == 8) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}
									comboCount++;

									// this cell and every cell sharing a tile with it
									int[] linked = new int[sides + 2];
									// Type 8 gives its colour to every cell in linked. It holds sides+2
									// entries, and -1 marks an empty one.
									for (int c = 0; c < linked.length; c++)
										linked[c] = -1;
									linkedCount = 0;
									linked[linkedCount++] = z;
									for (int own = i; own < i + sides; own++) {
										for (int other = 0; other < cellTiles.length; other++) {
											if (cellTiles[own] == cellTiles[other]) {
												xx = 0;
												for (int k = 0; k < linked.length; k++) {
													if (other / sides == linked[k])
														xx = 1;
												}
												if (xx == 0) {
													linked[linkedCount++] = (other / sides);
												}
											}
										}
									}

									// The linked cells take this cell's colour; usedUp keeps this
									// cell from clearing now, and animatingCount stops the scan,
									// so the recoloured group can be matched on a later frame.
									try {
										for (int k = 0; k < linkedCount; k++) {
											for (int s = cellStarts[linked[k]]; s < cellStarts[linked[k]] + sides; s++) {

												tileTypes[cellTiles[s]] = tileTypes[cellTiles[i]];
											}
										}
									} catch (Exception ex) {
									}
									animatingCount++;
									usedUp++;
									freeEvent(a);
								} else if (eventSlots[a][0] == 5) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}

									powerCount++;
									freeEvent(a);
								} else if (eventSlots[a][0] == 1 || eventSlots[a][0] == 2) {
									if (z != eventSlots[a][2] * columns + eventSlots[a][3]) {
										continue;
									}

									comboCount++;
									if (eventSlots[a][0] == 1) {
										for (int q = i; q < i + sides; q++) {
											tileTypes[cellTiles[q]] += 4;
										}
									} else {
										freezeTimer = 75;
									}
									freeEvent(a);
								}
							}
							// State 1 starts the clear animation that updateBoard runs up to 14.
							if (usedUp == 0) {
								for (int q = i; q < i + sides; q++) {
									tileStates[cellTiles[q]]++;
								}
							}
						}

					}

					// Counts trackTimer toward 20, then keeps the track playing.
					updateMusic();
					// isLeftPressed and isRightPressed move along columns, isUpPressed and
					// isDownPressed along rows; blocked cells are never entered.
					if (isLeftPressed()) {
						if (cursorCol > 0) {
							if (cellStarts[cursorRow * columns + (cursorCol - 1)] >= 0) {
								cursorCol--;
							}
						}
					} else if (isRightPressed()) {
						if (cursorCol < columns - 1) {
							if (cellStarts[cursorRow * columns + (cursorCol + 1)] >= 0) {
								cursorCol++;
							}
						}
					} else if (isUpPressed()) {
						if (cursorRow > 0) {
							if (cellStarts[(cursorRow - 1) * columns + cursorCol] >= 0) {
								cursorRow--;
							}
						}
					} else if (isDownPressed()) {
						if (cursorRow < rows - 1) {
							if (cellStarts[(cursorRow + 1) * columns + cursorCol] >= 0) {
								cursorRow++;
							}
						}
					} else if (isActionPressed() && (bonusTimer == 0 && !shufflePending)) {
						for (int a = 0; a < 32; a++) {
							if (eventSlots[a][0] == 5) {
								if (cursorRow == eventSlots[a][2] && cursorCol == eventSlots[a][3]) {
									animatingCount++;
								}
							} else if (eventSlots[a][0] == 10) {
								animatingCount++;
							}
						}
						if (animatingCount == 0 && !scoreMatch) {
							addEvent(10, cursorRow, cursorCol);
							rotateCell();
						}
					} else if (isBackPressed() && (bonusTimer == 0 && !shufflePending) && soundOn) {
						if (unlockedLevel == 0) {
							hintCooldown = 12;
						} else {
							animatingCount = 0;
							for (int a = 0; a < 32; a++) {
								if (eventSlots[a][0] == 10 || eventSlots[a][0] == 11) {
									animatingCount++;
								}
							}
							trackTimer = 0;
							if (currentTrack < unlockedLevel) {
								currentTrack++;
							} else
								currentTrack = 0;

							try {
								playTrack(currentTrack + ".mid");
							} catch (Exception e) {
								System.out.println("Exception in creating sound");
							}

						}
					}

					// Cancel is left set so the pause test at the top of the next pass still sees
					// it.
					if (!isCancelPressed()) {
						clearKeys();
					}
					screen.repaint();
					screen.serviceRepaints();
					// Busy-waits with Thread.yield until 145 ms have passed since frameStartTime,
					// capping play at about 7 frames per second.
					if (throttleFrames) {
						while ((System.currentTimeMillis() - frameStartTime) < 145) {
							Thread.yield();
						}
					}
				}
				try {
					if (player != null)
						stopMusic();
				} catch (Exception e) {
					System.out.println("Exception in stopping sound" + e);
				}
				screen.clearTexts();
				// Level results: quitting (-1) and running out (mode 4 drained, mode 2 timed out)
				// bank the level's points and go to game over (33) and possibly the name editor;
				// reaching 100 in modes 1 and 2 banks them and continues (32); a challenge shows
				// won (35) or failed (34).
				if (state == -1) {
					// 5 per basic tile, 10 per highlighted tile, 50 per combo and 250 per power
					// item, all times gameMode; e.g. mode 2 with 20 basic, 4 bonus and 1 combo
					// gives 200 + 80 + 100 = 380.
					score += (basicMatches * 5 * gameMode) + (bonusMatches * 10 * gameMode)
							+ (comboCount * 50 * gameMode) + (250 * powerCount * gameMode);
					state = 33;
					updateTitle();
					while (true) {
						if (isConfirmPressed()) {
							clearKeys();
							if (insertHighScore() > 0) {
								highScoreNames[selectedSlot] = "NAME";
								highScores[selectedSlot] = score;
								state = -13;
								updateTitle();
							} else {
								state = -1;
								updateTitle();
							}
							break;
						}
						screen.repaint();
						screen.serviceRepaints();
					}
				} else if (progress >= 100 && (gameMode == 2 || gameMode == 1) && roundType == 0) {
					score += (basicMatches * 5 * gameMode) + (bonusMatches * 10 * gameMode)
							+ (comboCount * 50 * gameMode) + (250 * powerCount * gameMode);
					state = 32;
					updateTitle();
					while (true) {
						if (isConfirmPressed()) {
							clearKeys();
							startPlayback();
							state = 29;
							break;
						}
						screen.repaint();
						screen.serviceRepaints();
					}
				} else if ((gameMode == 4 && progress <= 0)
						|| (gameMode == 2 && timeRemaining <= 0 && roundType == 0)) {
					score += (basicMatches * 5 * gameMode) + (bonusMatches * 10 * gameMode)
							+ (comboCount * 50 * gameMode) + (250 * powerCount * gameMode);
					state = 33;
					updateTitle();
					while (true) {
						if (isConfirmPressed()) {
							clearKeys();
							if (insertHighScore() > 0) {
								highScoreNames[selectedSlot] = "NAME";
								highScores[selectedSlot] = score;
								state = -13;

								updateTitle();
							} else {
								state = -1;
								updateTitle();
							}
							break;
						}
						screen.repaint();
						screen.serviceRepaints();
					}
				} else if (roundType != 0) {
					// Round type 1 earns only its 2000 bonus on success, while type 2 banks its
					// tallies either way; levelNumber is decremented so the next pass replays the
					// same number as a normal level.
					if (roundType == 2) {
						score += (basicMatches * 5 * gameMode) + (bonusMatches * 10 * gameMode)
								+ (comboCount * 50 * gameMode) + (250 * powerCount * gameMode);
					}
					if (timeRemaining <= 0)
						state = 34;
					else {
						if (roundType == 1) {
							score += 2000;
						}
						state = 35;
					}
					updateTitle();
					while (true) {
						if (isConfirmPressed()) {
							clearKeys();
							state = 29;
							levelNumber--;
							break;
						}
						screen.repaint();
						screen.serviceRepaints();
					}
				}
			}
		}

	}

	/**
	 * True when any of the 32 slots holds these coordinates, whatever its type.
	 */
	boolean isCellOccupied(int y, int x) {
		for (int a = 0; a < eventSlots.length; a++) {
			if ((eventSlots[a][2] == y && eventSlots[a][3] == x)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts cellTiles positions whose tile has this colour, highlight ignored; a tile shared by
	 * two cells counts once for each.
	 */
	int countTilesOfType(int color) {
		int count = 0;
		int base = (sides == 4 ? 0 : sides == 3 ? 56 : 152);

		for (int t = 0; t < cellTiles.length; t++) {
			int slotColor = tileTypes[cellTiles[t]] - base;
			if (slotColor >= 4)
				slotColor -= 4;
			if (color == slotColor)
				count++;
		}
		return count;
	}

	/**
	 * trackTimer climbs 2 per frame to 20 (10 frames) after a track change; after that the player
	 * is restarted whenever it is not playing and sound is on.
	 */
	void updateMusic() {
		if (trackTimer < 20) {
			trackTimer += 2;
		} else {
			try {
				if (soundOn) {
					if (player.getState() != Player.STARTED) {
						startPlayback();
					}
				}
			} catch (Exception e) {
				System.out.println("playSoundTrack " + e);
			}
		}
	}

	/**
	 * Draws the HUD bars, an indicator per clearing tile, the progress fill and the music
	 * indicator, and copies progress into targetProgress, which the level loop tests. Drawing
	 * errors are swallowed.
	 */
	public void paintHud(Graphics graphics) {
		try {
			graphics.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(verticalFill, 0, 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(bottomFill, 0, (ROTATEIT_HEIGHT << 3) - bottomFill.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xff00);
			// Green bars whose place and width follow each clearing tile's state, e.g. state 9: x
			// = 128 - 12 - 40 = 76, width 5 + 24 = 29.
			for (int t = 0; t < tileStates.length; t++) {
				if (tileStates[t] >= 1 && tileStates[t] <= 12) {
					graphics.fillRect((ROTATEIT_WIDTH << 3) - 12 - (tileStates[t] - 5) / 2 * 20,
							(ROTATEIT_HEIGHT << 3) - 13 - bottomFill.getHeight(),
							5 + (tileStates[t] - 5) / 2 * 12, 3);
					if (tileStates[t] >= 12)
						graphics.fillRect(21, (ROTATEIT_HEIGHT << 3) - 22, 35, 3);
				}
				if (tileStates[t] > 12) {
					graphics.setClip(0, 0, ROTATEIT_WIDTH << 3, 176);
					graphics.fillRect(4, (ROTATEIT_HEIGHT << 3) - 22, 4, 4);

					graphics.setClip(3, 16, 11,
							159);
					for (int cc = 0; cc < 20; cc++) {
						graphics.drawImage(verticalMove, 0, ((ROTATEIT_HEIGHT << 3) - (tileStates[t] - 14)
								- (cc << 3) - 28 - 10), Graphics.TOP | Graphics.LEFT);
					}
					graphics.setClip(0, 0, ROTATEIT_WIDTH << 3, ROTATEIT_HEIGHT << 3);
					graphics.fillRect(4, 5, 4, 4);
				}
			}

			graphics.setClip(0, 0, 132, 176);
			graphics.drawImage(bottomBar, 0, (ROTATEIT_HEIGHT << 3)
					- bottomBar.getHeight() - 1, Graphics.TOP | Graphics.LEFT);

			if (progress != targetProgress) {
				targetProgress = progress;
				progressAnim = 0;
			}
			// One image per progress point from x = 19, so 100 points span x 19..118.
			for (int l = 0; l < progress; l++)
				graphics.drawImage(topFill, 19 + l, 3, Graphics.TOP | Graphics.LEFT);

			// While trackTimer is below 20 an 18-pixel frame of the sound strip is shown, picked
			// by trackTimer % 7; after that the track number is drawn.
			if ((trackTimer < 20) && soundOn) {
				graphics.setClip(((ROTATEIT_WIDTH << 3) - 59), (ROTATEIT_HEIGHT << 3) - 25, 18, 18);
				graphics.drawImage(soundIcon, (ROTATEIT_WIDTH << 3) - 59 - (18 * (trackTimer % 7)),
						(ROTATEIT_HEIGHT << 3) - 25, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, ROTATEIT_WIDTH << 3, ROTATEIT_HEIGHT << 3);
			} else if (soundOn) {
				screen.drawText(graphics, "" + currentTrack, (ROTATEIT_WIDTH << 3) - 52,
						(ROTATEIT_HEIGHT << 3) - 21, Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER, 10);
			}
		} catch (Exception e) {
		}
		graphics.setColor(0x0);
	}

	/**
	 * Closes the previous player, then loops forever (-1) and only realizes; startPlayback starts
	 * it. On failure player keeps its previous, closed value.
	 */
	public void playTrack(String path) {
		try {
			if (player != null)
				player.close();
			player = Manager
					.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
			player.setLoopCount(-1);

			player.realize();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the current player on a new thread, which the anonymous subclass starts in its own
	 * initializer, so player.start does not block the game thread; errors are ignored. The thread
	 * reads player when it runs.
	 */
	public void startPlayback() {
		try {
			new Thread() {
				{
					start();
				}

				public void run() {
					try {
						player.start();

					} catch (Exception e) {
					}
				}
			};
		} catch (Exception e) {
		}
	}

	/**
	 * Stops and releases the current player; with no player the resulting exception is ignored.
	 */
	public void stopMusic() {

		try {
			player.stop();
			player.deallocate();
		} catch (Exception e) {
		}
	}

}
