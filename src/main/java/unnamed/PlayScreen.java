/*
 * Runs one level of a tile-based game in which a hero moves over a 16-pixel tile map, guards
 * patrol, hear noises, chase and shoot, and the player must finish the level's objectives before a
 * par clock runs out. update is the per-tick entry point. It finishes image loading, starts the
 * level through startLevel and handleLevel, then dispatches on state. handleInput and useAction
 * turn keys into movement and actions, thinkActor and updateActor drive every sprite, and setState
 * and setSpriteState apply screen and sprite transitions. paint redraws from the same fields,
 * using visitTicks as a per-tile dirty map. Much of this state is static and shared with
 * GameScreen, BaseCanvas and SequenceScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen implements Screen {
	/**
	 * Bit masks passed to BaseCanvas.isPressed and isHeld; several checks OR them together, so
	 * KEY_CONFIRM | KEY_FIRE accepts either key.
	 */
	private static final int KEY_DPAD_UP = 1;

	private static final int KEY_DPAD_DOWN = 2;

	private static final int KEY_DPAD_LEFT = 4;

	private static final int KEY_DPAD_RIGHT = 8;

	private static final int KEY_FIRE = 16;

	private static final int KEY_CONFIRM = 131072;

	private static final int KEY_CANCEL = 262144;

	/**
	 * Screen rectangle the map is drawn into. startLevel and setState(0) set it to 12,24 through
	 * 120,104 (108 by 80), and setState(1) narrows it to 28,40 through 104,88 (76 by 48); every
	 * place that sets it writes all six values together.
	 */
	private static int viewY = 24;

	private static int viewBottom = 104;

	private static int viewHeight = 80;

	private static int viewX = 12;

	private static int viewRight = 120;

	private static int viewWidth = 108;

	/**
	 * When true, canSee looks one tile ahead instead of two.
	 */
	private boolean shortSight = false;

	/**
	 * Hero hit points: startLevel sets 5, each bullet or aiming-shot hit takes one, an item 0
	 * pickup gives one back up to 5, and at 0 the hero goes down and the level fails.
	 */
	private static int lives = 5;

	/**
	 * Grows by 20 per raiseAlarm; update fails the level at 100, setSpriteState(16) shortens guard
	 * reaction delays as it rises, and each point costs 10 from the level score.
	 */
	private static int threatLevel = 0;

	/**
	 * Ticks left for the HUD threat bar background to blink after an alarm.
	 */
	private int flashTimer;

	/**
	 * Level score computed when setState(7) runs and shown by drawResults.
	 */
	private static int score;

	/**
	 * Text id of the question asked by the two-row box in state 4.
	 */
	public int dialogTextId;

	/**
	 * Highlighted row in that box: 0 for the first row, 1 for the second, which returns to play.
	 */
	public static int menuRow = 0;

	/**
	 * Screen state read by update, handleInput and paint; change it through setState, which also
	 * sets soft keys, timers and the view rectangle.
	 */
	public int state;

	/**
	 * State that cancel in state 12 returns to.
	 */
	public int resumeState;

	/**
	 * Width of one cell in images[18], a vertical strip of square icons indexed by item number.
	 */
	public static int iconSize;

	/**
	 * Per-tile dirty flags: set by markDirty, drawPickups, the door animation and objective
	 * markers, read by drawTiles to redraw only those tiles when no full repaint is pending, and
	 * cleared by paint after the actors are drawn.
	 */
	public boolean[][] visitTicks;

	/**
	 * Size of the tile area drawn, the view plus a margin; tilesAcross and tilesDown give it in
	 * whole tiles.
	 */
	public int drawWidth;

	public int drawHeight;

	public int tilesAcross;

	public int tilesDown;

	/**
	 * Current top-left of the view in map pixels; scrollView moves it towards scrollA.
	 */
	private static int[] camera = new int[2];

	/**
	 * Target top-left of the view that camera eases towards.
	 */
	private static int[] scrollA = new int[2];

	/**
	 * Last per-axis step added to camera.
	 */
	private static int[] scrollStep = new int[2];

	/**
	 * Right shift applied to the camera gap to get each step: 0 jumps in one call, 1 halves the
	 * gap each tick. Code needing an instant jump saves it, sets 0, calls scrollView and restores
	 * it.
	 */
	private static int scrollSpeedShift = 0;

	/**
	 * Camera split into a pixel offset inside a tile (camera & 15) and a tile index (camera >> 4),
	 * with previous values kept to detect change.
	 */
	public int scrollFineX;

	public int scrollFineY;

	public int scrollTileX;

	public int scrollTileY;

	public int prevScrollTileX;

	public int prevScrollTileY;

	public int prevScrollFineX;

	public int prevScrollFineY;

	/**
	 * Latched true when scrollView moves the camera into another tile column or row.
	 */
	public boolean tilesScrolled = true;

	/**
	 * Floor layer as unsigned byte values; moves and bullets treat values above 5 and below 140 as
	 * walls.
	 */
	public byte[][] floorMap;

	/**
	 * Object layer; a value minus 152 selects guards, doors, the hero start, pickups, arrow and
	 * turn tiles and interactive objects.
	 */
	public byte[][] objectMap;

	/**
	 * Breadth-first distances from a source tile, 1 at the source and -1 where unreached; guards
	 * step to a neighbour with a smaller value.
	 */
	public byte[][] flowFill;

	/**
	 * Map size in tiles; mapWidthPx and mapHeightPx are the same in pixels at 16 per tile.
	 */
	public int mapTy;

	public int mapTx;

	public int mapWidthPx;

	public int mapHeightPx;

	/**
	 * Position fed into the next move: in state 0 the hero's target pixel position, copied back
	 * from the hero after moveActor; in state 1 the aim point of the aiming view.
	 */
	public int[] heroPos = new int[2];

	/**
	 * Aim point, updated from heroPos only while heroPos is inside the map margins, and tested
	 * against actor boxes during a shot.
	 */
	public int[] scanPos = new int[2];

	/**
	 * Vertical offset applied to the aim during a shot; it runs 8, 0, -8 and then resets to 0.
	 */
	public int jumpStrength;

	/**
	 * Ticks of the shot flash, set to 4 on firing; a new shot waits until it is 0 again.
	 */
	public int scanFlash;

	/**
	 * True while an aiming shot is in flight; updateActor hits any actor whose box contains
	 * scanPos during that time.
	 */
	public boolean isViewDirty = false;

	/**
	 * Every actor in the level, the hero included; sortSprites keeps it ordered by y each tick.
	 */
	public ActorState[] sprites;

	public ActorState hero;

	/**
	 * Actor next to the hero that useAction acts on when interactedTileId is 57.
	 */
	public ActorState grabbedActor;

	/**
	 * Animation table from /anim.bin: at an animation index, the frame count in the low byte, then
	 * the frame delay, then from index + 3 a frame index and packed offset pair per frame.
	 */
	public short[] animPieces = null;

	/**
	 * Source rectangles in images[8] as x, y, width, height, indexed by the frame values from
	 * animPieces.
	 */
	public short[] spriteFrames = null;

	/**
	 * Ten bullet slots held as parallel arrays; bulletDir indexes directionDeltas and
	 * bulletLifetime counts ticks since firing.
	 */
	public boolean[] bulletAlive = new boolean[10];

	public int[] bulletX = new int[10];

	public int[] bulletY = new int[10];

	public int[] bulletDir = new int[10];

	public int[] bulletLifetime = new int[10];

	public int[] bulletType = new int[10];

	/**
	 * Doors as parallel arrays in objectMap scan order: tile position, object code 43 to 48, and
	 * doorOpen, 0 while closed and then 1 to 8 as it slides open.
	 */
	public int[] doorX;

	public int[] doorY;

	public int[] doorOpen;

	public int[] doorType;

	/**
	 * What the hero faces, rebuilt each tick by updateActor: -1 for nothing, a door or object
	 * code, 57 for a nearby actor, -2 after code 62 starts its mini game. interactedTileNumber
	 * holds the door or trigger index.
	 */
	public int interactedTileId = -1;

	public int interactedTileNumber;

	/**
	 * Pickups on the map as tile column, row and item index (subMap); handleLevel sizes these
	 * arrays to also count guard tiles so defeated guards can drop items into them.
	 */
	public int[] picX;

	public int[] picY;

	public int[] subMap;

	public int pickupCount;

	/**
	 * Mini game run in state 3; update forwards ticks to it and reads its final state, 6667 or
	 * 6668, to pick the outcome.
	 */
	public static Screen subScreen;

	/**
	 * Line shown under the view: popupActionId is a text id and popupDuration counts ticks down to
	 * 0.
	 */
	public static int popupActionId;

	public static int popupDuration;

	/**
	 * Level index row used instead of BaseCanvas.indexTable when SequenceScreen.sceneActive;
	 * entries 0, 2 and 3 select the floor table, object table and properties array.
	 */
	public static final int[][] trainingLevels = { { 0, 33, 1, 21 } };

	/**
	 * Briefing pages as a text id and a speaker id each (speaker -1 draws no name); briefingPage
	 * is the one shown.
	 */
	public int[] briefingTextIds;

	public int[] briefingSpeakerIds;

	public int briefingPage;

	/**
	 * Objectives read from the properties array: type, tile, prerequisite index (-1 for none) and
	 * completion. Types 1 and 6 are met at a tile, types 3, 4 and 5 by counting actors, and type 2
	 * turns on hardMode.
	 */
	public int[] objectiveCol;

	public int[] objectiveRow;

	public int[] objectiveType;

	public int[] objectivePrereq;

	public boolean[] objectiveDone;

	/**
	 * Text triggers: a tile that, when faced by the standing hero, opens state 5 with its text
	 * until it has been shown.
	 */
	public int[] triggerCol;

	public int[] triggerRow;

	public int[] triggerTextId;

	public int[] triggerParam;

	public boolean[] triggerShown;

	/**
	 * Row of the level index table in play; update advances it after each win outside training.
	 */
	public static int currentLevel = 0;

	/**
	 * True until startLevel runs; update calls startLevel once the images have loaded while it is
	 * still set.
	 */
	public boolean firstEntry = true;

	/**
	 * Position of a placed bomb; using slot 7 again detonates it as a noise.
	 */
	public int bombX;

	public int bombY;

	public boolean bombPlaced = false;

	/**
	 * Seconds allowed for the level, read from the properties array; the HUD clock counts down
	 * from it.
	 */
	public static int parTime = 120;

	/**
	 * Time parts advanced by the countdown in state 8; for elapsedParts, index 1 * 60 + index 2
	 * gives the seconds played.
	 */
	public static int[] clockParts = { 0, 0, 0 };

	public int[] elapsedParts = { 0, 0, 0 };

	/**
	 * False while handleLevel rebuilds the level; paint draws none of the level until it is true.
	 */
	public boolean loaded = false;

	/**
	 * Countdown of state 8, starting at 4; countdownStart marks its first tick.
	 */
	public boolean countdownStart;

	public int countdown;

	/**
	 * Set when any objective has type 2; play then returns to state 1 instead of 0, confirm no
	 * longer leaves state 1, and the hero is marked visible.
	 */
	public static boolean hardMode = false;

	/**
	 * Aim speed in pixels per tick, 2 to 8, growing while one direction is held.
	 */
	private int menuStep = 2;

	private int lastDir = -2;

	/**
	 * High score row being named, or -1.
	 */
	public int textSlot = -1;

	/**
	 * Copy of scrollA taken on entering any state other than 0 and restored on return to 0.
	 */
	public int savedX;

	public int savedY;

	/**
	 * Counts 6 down to 0 and wraps, sizing the objective marker square.
	 */
	public int markerPulse = 14;

	/**
	 * Number of starting item entries; above 1 an extra soft key is shown.
	 */
	public int startItemCount;

	/**
	 * Set when an aiming shot hit an actor, so its landing makes no noise.
	 */
	public boolean scanHit = false;

	/**
	 * Set on the first update after the in-game image set was requested.
	 */
	public boolean inited = false;

	public static StringBuffer textBuf = new StringBuffer();

	public static StringBuffer numberBuffer = new StringBuffer();

	/**
	 * Ring buffer of 64 entries for the breadth-first search in generateFlowLevel.
	 */
	public byte[] queueRow = new byte[64];

	public byte[] queueCol = new byte[64];

	public byte[] queueDist = new byte[64];

	/**
	 * Ticks before makeNoise accepts another noise; each accepted noise sets 10.
	 */
	private int noiseCooldown;

	/**
	 * Description text per slot for the item menu, indexed by selectedSlot; pickupTextIds gives
	 * the popup text per picked-up item index.
	 */
	public static final int[] itemTextIds = { 49, 50, -4, 51, -5, 52, 53, 55, 54 };

	public static final int[] pickupTextIds = { 68, 66, -6, 69, -7 };

	/**
	 * Slot highlighted in the item menu of state 2.
	 */
	public static int selectedSlot = 0;

	/**
	 * Slot of hero.history in use: the HUD icon shows it, and useAction's default branch shoots
	 * for 6, handles the bomb for 7 and enters state 1 for 5; 8 lets updateActor pick any close
	 * actor as grab target.
	 */
	public static int levelReloadFlag = 0;

	/**
	 * While a mini game runs it receives the refresh; otherwise the next paint becomes a full
	 * clear and repaint.
	 */
	public final void refresh() {
		if (state == 3) {
			subScreen.refresh();
			return;
		}
		GameScreen.clearNeeded = true;
		GameScreen.repaintNeeded = true;
	}

	/**
	 * Opens the item menu with the cursor on the slot in use.
	 */
	public final void openItemMenu() {
		setState(2);
		selectedSlot = levelReloadFlag;
		GameScreen.clearNeeded = true;
		GameScreen.repaintNeeded = true;
	}

	/**
	 * Resets camera, clock, bullets and hero for a fresh attempt, loads the animation tables once,
	 * loads the level and then shows the briefing (training) or the countdown. It runs on first
	 * entry, on a retry after failure, after buying continues and for the next level.
	 */
	private void startLevel() {
		scrollTileX = 0;
		scrollTileY = 0;
		prevScrollTileX = -1;
		prevScrollTileY = -1;
		scrollFineX = 0;
		scrollFineY = 0;
		prevScrollFineX = -1;
		prevScrollFineY = -1;
		camera[0] = 0;
		camera[1] = 0;
		scrollA[0] = 0;
		scrollA[1] = 0;
		GameScreen.clearNeeded = true;
		GameScreen.repaintNeeded = true;
		firstEntry = false;
		elapsedParts[0] = 0;
		elapsedParts[1] = 0;
		elapsedParts[2] = 0;
		popupDuration = 0;
		popupActionId = 0;
		bombPlaced = false;
		// The animation tables are kept across levels, so only the first call reads them.
		if (animPieces == null) {
			animPieces = GameScreen.loadShortArray("/anim.bin", 1);
		}
		for (int i = 0; i < 10; i++) {
			bulletAlive[i] = false;
		}
		if (spriteFrames == null) {
			spriteFrames = GameScreen.loadShortArray("/anim.bin", 0);
		}
		// A new hero each attempt clears carried items; setAnimation reads animPieces, so the
		// loads above must come first.
		hero = new ActorState();
		setAnimation(hero, 0);
		lives = 5;
		threatLevel = 0;
		score = 0;
		iconSize = GameScreen.images[18].getWidth();
		viewY = 24;
		viewBottom = 104;
		viewHeight = 80;
		viewX = 12;
		viewRight = 120;
		viewWidth = 108;
		// Draw area is the view plus 32 pixels: 108 + 32 = 140 and 140 >> 4 = 8 tiles across; 80 +
		// 32 = 112 gives 7 tiles down.
		drawWidth = viewWidth + 32;
		drawHeight = viewHeight + 32;
		tilesAcross = drawWidth >> 4;
		tilesDown = drawHeight >> 4;
		// handleLevel places the hero and calls scrollView, so the view size must already be set.
		handleLevel(currentLevel);
		// Training opens on the briefing (state 6); otherwise the countdown in state 8 runs first
		// and ends in state 6.
		setState(SequenceScreen.sceneActive ? 6 : 8);
	}

	// Breadth-first distance map towards the given tile, used by guards to find their way.
	private void generateFlowLevel(int tleX, int tleY) {
		// Every tile starts unreached; a source of (-1, -1) only clears the map, as handleLevel
		// does on load.
		for (int row = 0; row < mapTy; row++) {
			for (int col = 0; col < mapTx; col++) {
				flowFill[row][col] = -1;
			}
		}
		if (tleX == -1 && tleY == -1) {
			return;
		}
		// The source tile gets distance 1, so 0 never appears as a distance.
		queueRow[0] = (byte) tleY;
		queueCol[0] = (byte) tleX;
		queueDist[0] = 1;
		int head = 0;
		int tail = 1;
		// Head and tail wrap to 0 at 64; head equal to tail means the queue is empty.
		while (head != tail) {
			byte row = queueRow[head];
			byte col = queueCol[head];
			byte dist = queueDist[head];
			if (++head >= 64) {
				head = 0;
			}
			flowFill[row][col] = dist;
			byte nextDist = (byte) (dist + 1);
			for (int dir = 0; dir < 4; dir++) {
				// Neighbours are tried in GameScreen.directionOrder; directionDeltas holds an x
				// step then a y step per direction.
				int flowdir = GameScreen.directionOrder[dir];
				int nRow = row + GameScreen.directionDeltas[(flowdir << 1) + 1];
				int nCol = col + GameScreen.directionDeltas[flowdir << 1];
				// A neighbour is queued only inside the map, on a floor value above 0 that passes
				// the range test, and while still unreached.
				if (nRow >= 0 && nRow < flowFill.length && nCol >= 0 && nCol < flowFill[0].length
						&& (floorMap[nRow][nCol] < 5 || floorMap[nRow][nCol] >= 140)
						&& floorMap[nRow][nCol] > 0 && flowFill[nRow][nCol] == -1) {
					boolean notQueued = true;
					// Scan the pending part of the ring for the same tile; setting q to -1 lets
					// the loop increment wrap it to 0.
					for (int q = head; q != tail; q++) {
						if (q >= 64) {
							q = -1;
						} else if (nRow == queueRow[q] && nCol == queueCol[q]) {
							notQueued = false;
						}
					}
					if (notQueued) {
						queueRow[tail] = (byte) nRow;
						queueCol[tail] = (byte) nCol;
						queueDist[tail] = nextDist;
						if (++tail >= 64) {
							tail = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds all per-level data from three tables picked by the level index row: floor layer,
	 * object layer and properties. Object codes are counted in one pass to size the actor, door
	 * and pickup arrays, then scanned again to fill them.
	 */
	private void handleLevel(int level) {
		// References are dropped and a collection requested before the new tables are loaded.
		floorMap = null;
		objectMap = null;
		flowFill = null;
		visitTicks = null;
		sprites = null;
		System.gc();
		loaded = false;
		int[][] tab = SequenceScreen.sceneActive ? trainingLevels : BaseCanvas.indexTable;
		floorMap = GameScreen.loadByteTable("/levels.bin", tab[level][0]);
		mapTy = floorMap.length;
		mapTx = floorMap[0].length;
		flowFill = new byte[mapTy][mapTx];
		generateFlowLevel(-1, -1);
		mapWidthPx = mapTx * 16;
		mapHeightPx = mapTy * 16;
		visitTicks = new boolean[mapTy][mapTx];
		objectMap = GameScreen.loadByteTable("/levels.bin", tab[level][2]);
		int spriteCount = 0;
		int doorCount = 0;
		pickupCount = 0;
		for (int y = 0; y < objectMap.length; y++) {
			for (int x = 0; x < objectMap[y].length; x++) {
				// First pass counts only: codes 2 to 17 fall through into case 1, codes 27 to 38,
				// 51 and 53 to 56 are other actors, and 43 to 48 are doors.
				switch ((objectMap[y][x] & 0xff) - 152) {
				case 2:
				case 3:
				case 4:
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
				case 15:
				case 16:
				case 17:
					spriteCount++;
					// guards drop what they carry, so they also reserve a pickup slot
				case 1:
					pickupCount++;
					break;
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 51:
				case 53:
				case 54:
				case 55:
				case 56:
					spriteCount++;
					break;
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
					doorCount++;
					break;
				default:
					break;
				}
			}
		}
		sprites = new ActorState[spriteCount];
		doorX = new int[doorCount];
		doorY = new int[doorCount];
		doorOpen = new int[doorCount];
		doorType = new int[doorCount];
		picX = new int[pickupCount];
		picY = new int[pickupCount];
		subMap = new int[pickupCount];
		// Second pass fills the arrays in scan order; pickupCount is reset so it counts only
		// placed pickups.
		int scount = 0;
		int doorIndex = 0;
		pickupCount = 0;
		for (int y = 0; y < objectMap.length; y++) {
			for (int x = 0; x < objectMap[y].length; x++) {
				int tile = (objectMap[y][x] & 0xff) - 152;
				switch (tile) {
				case 1:
					picX[pickupCount] = x;
					picY[pickupCount] = y;
					subMap[pickupCount] = 0;
					pickupCount++;
					break;
				// Guards: width and height hold the pixel position, state and timer keep it as the
				// home post used by state 13, and priority keeps the start facing. Each group of
				// four codes sets one history slot to 1, and (tile - 2 + 5) & 3 turns codes 2, 3,
				// 4, 5 into facings 1, 2, 3, 0.
				case 2:
				case 3:
				case 4:
				case 5:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].locked = true;
					sprites[scount].history[3] = 1;
					sprites[scount].top = tile - 2 + 5 & 3;
					sprites[scount].priority = sprites[scount].top;
					scount++;
					break;
				case 6:
				case 7:
				case 8:
				case 9:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].locked = true;
					sprites[scount].history[2] = 1;
					sprites[scount].top = tile - 6 + 5 & 3;
					sprites[scount].priority = sprites[scount].top;
					scount++;
					break;
				case 10:
				case 11:
				case 12:
				case 13:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].locked = true;
					sprites[scount].history[4] = 1;
					sprites[scount].top = tile - 10 + 5 & 3;
					sprites[scount].priority = sprites[scount].top;
					scount++;
					break;
				case 14:
				case 15:
				case 16:
				case 17:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].locked = true;
					sprites[scount].history[1] = 1;
					sprites[scount].top = tile - 14 + 5 & 3;
					sprites[scount].priority = sprites[scount].top;
					scount++;
					break;
				// Locked actors carrying nothing, with the same facing formula.
				case 27:
				case 28:
				case 29:
				case 30:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].locked = true;
					sprites[scount].top = tile - 27 + 5 & 3;
					sprites[scount].priority = sprites[scount].top;
					scount++;
					break;
				// As 27 to 30 but flipped, which makes setSpriteState(3) skip the objective
				// recount once; code 31 gives (31 - 27 + 5) & 3 = 1, the facing of code 27.
				case 31:
				case 32:
				case 33:
				case 34:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].locked = true;
					sprites[scount].flipped = true;
					sprites[scount].top = tile - 27 + 5 & 3;
					sprites[scount].priority = sprites[scount].top;
					scount++;
					break;
				// Visible, unlocked actors start in state 15 at their tile, with no home post.
				case 35:
				case 36:
				case 37:
				case 38:
					sprites[scount] = new ActorState();
					sprites[scount].width = x << 4;
					sprites[scount].height = y << 4;
					sprites[scount].visible = true;
					sprites[scount].locked = false;
					sprites[scount].top = tile - 35 + 5 & 3;
					setSpriteState(sprites[scount], 15);
					scount++;
					break;
				// Doors keep this scan order, which is the index later stored in
				// interactedTileNumber.
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
					doorX[doorIndex] = x;
					doorY[doorIndex] = y;
					doorType[doorIndex] = tile;
					doorOpen[doorIndex] = 0;
					doorIndex++;
					break;
				// An alive, locked actor facing 2 that starts in state 15.
				case 51:
					sprites[scount] = new ActorState();
					sprites[scount].width = sprites[scount].state = x << 4;
					sprites[scount].height = sprites[scount].timer = y << 4;
					sprites[scount].alive = true;
					sprites[scount].top = 2;
					sprites[scount].locked = true;
					sprites[scount].priority = sprites[scount].top;
					setSpriteState(sprites[scount], 15);
					scount++;
					break;
				case 53:
				case 54:
				case 55:
				// Hero start: scrollView runs with the shift forced to 0 so any camera move it
				// makes happens at once; the hero is also put in sprites so it is sorted and
				// updated like any actor.
				case 56: {
					hero.width = x << 4;
					hero.height = y << 4;
					heroPos[0] = hero.width;
					heroPos[1] = hero.height;
					hero.top = tile - 53 + 5 & 3;
					int shift = scrollSpeedShift;
					scrollSpeedShift = 0;
					scrollView();
					scrollSpeedShift = shift;
					sprites[scount] = hero;
					scount++;
					break;
				}
				default:
					break;
				}
			}
		}
		// Properties read in order: page count and (speaker, text) pairs, par time, first clock
		// part, objective count and (type, col, row, prereq) groups, trigger count and (text, col,
		// row, param) groups, then start item count and (item, amount) pairs.
		short[] levelProperties = GameScreen.loadShortArray("/seq.bin", tab[level][3]);
		int offset = 0;
		offset++;
		short pageCount = levelProperties[0];
		briefingTextIds = new int[pageCount];
		briefingSpeakerIds = new int[pageCount];
		for (int i = 0; i < pageCount; i++) {
			briefingSpeakerIds[i] = levelProperties[offset++];
			briefingTextIds[i] = levelProperties[offset++];
		}
		parTime = levelProperties[offset++];
		clockParts[0] = levelProperties[offset++];
		clockParts[1] = 59;
		clockParts[2] = 57;
		short objectiveCount = levelProperties[offset++];
		objectiveType = new int[objectiveCount];
		objectiveCol = new int[objectiveCount];
		objectiveRow = new int[objectiveCount];
		objectivePrereq = new int[objectiveCount];
		objectiveDone = new boolean[objectiveCount];
		hardMode = false;
		for (int i = 0; i < objectiveCount; i++) {
			objectiveType[i] = levelProperties[offset++];
			// Any type 2 objective switches the whole level to hardMode.
			hardMode |= objectiveType[i] == 2;
			objectiveCol[i] = levelProperties[offset++];
			objectiveRow[i] = levelProperties[offset++];
			objectivePrereq[i] = levelProperties[offset++];
			objectiveDone[i] = false;
		}
		short triggerCount = levelProperties[offset++];
		triggerCol = new int[triggerCount];
		triggerRow = new int[triggerCount];
		triggerParam = new int[triggerCount];
		triggerTextId = new int[triggerCount];
		triggerShown = new boolean[triggerCount];
		for (int i = 0; i < triggerCount; i++) {
			triggerTextId[i] = levelProperties[offset++];
			triggerCol[i] = levelProperties[offset++];
			triggerRow[i] = levelProperties[offset++];
			triggerParam[i] = levelProperties[offset++];
			triggerShown[i] = false;
		}
		startItemCount = levelProperties[offset++];
		for (int i = 0; i < startItemCount; i++) {
			short item = levelProperties[offset++];
			short amount = levelProperties[offset++];
			// Start items are added to the new hero's history counts.
			hero.history[item] += amount;
		}
		// select the first carried item from slot 6 on, wrapping to slot 0
		int firstSlot = 6;
		// Scan from firstSlot for a held item; running off the end restarts the scan from slot 0.
		search: while (true) {
			levelReloadFlag = firstSlot;
			while (hero.history[levelReloadFlag] == 0) {
				levelReloadFlag++;
				if (levelReloadFlag >= hero.history.length) {
					firstSlot = 0;
					continue search;
				}
			}
			break;
		}
		// Only now may paint draw the level.
		loaded = true;
		if (hardMode) {
			hero.visible = true;
		}
	}

	public final boolean isExitRequested() {
		return false;
	}

	/**
	 * Switches screen state and applies its entry effects: full repaint, soft keys, timer pause,
	 * view rectangle and text. GameScreen.pauseMusic is false during the switch and set to
	 * enableMusic after it; cases that clear enableMusic also clear wasInterrupted.
	 */
	public final void setState(int newState) {
		GameScreen.clearNeeded = true;
		GameScreen.repaintNeeded = true;
		GameScreen.pauseMusic = false;
		boolean enableMusic = true;
		state = newState;
		// Saving scrollA on every move to a non-zero state lets a return to 0 restore the walking
		// camera target even after state 1 recentred scrollA on the aim.
		if (state != 0) {
			savedX = scrollA[0];
			savedY = scrollA[1];
		}
		switch (state) {
		// Back to walking: restore and snap the camera with shift 0, reset the view rectangle, end
		// any shot, then use shift 1 so later scrolling eases. heroPos is reset because state 1
		// used it as the aim.
		case 0: {
			GameScreen.pendingCommand = 131;
			scrollA[0] = savedX;
			scrollA[1] = savedY;
			int ssLocal = scrollSpeedShift;
			scrollSpeedShift = 0;
			scrollView();
			scrollSpeedShift = ssLocal;
			viewY = 24;
			viewBottom = 104;
			viewHeight = 80;
			viewX = 12;
			viewRight = 120;
			viewWidth = 108;
			// A hero in state 5, carrying an actor, keeps that state.
			if (hero.left != 5) {
				setSpriteState(hero, 0);
			}
			scrollSpeedShift = 1;
			heroPos[0] = hero.width;
			heroPos[1] = hero.height;
			if (!GameScreen.loadingImages) {
				if (startItemCount > 1) {
					BaseCanvas.setSoftKey(67, 0);
				} else {
					BaseCanvas.resetSoftKeys();
				}
				BaseCanvas.setSoftKey(4, 1);
			}
			isViewDirty = false;
			jumpStrength = 0;
			break;
		}
		// Aiming view: a smaller window, and shift 0 so the camera follows the aim with no lag.
		case 1:
			GameScreen.pendingCommand = 131;
			scrollSpeedShift = 0;
			viewY = 40;
			viewBottom = 88;
			viewHeight = 48;
			viewX = 28;
			viewRight = 104;
			viewWidth = 76;
			if (hardMode) {
				BaseCanvas.resetSoftKeys();
			} else {
				BaseCanvas.setSoftKey(0, 0);
			}
			BaseCanvas.setSoftKey(4, 1);
			break;
		case 2:
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(3, 0);
			break;
		case 3:
			GameScreen.pauseTimer();
			GameScreen.pendingStart = false;
			break;
		case 4:
			BaseCanvas.resetSoftKeys();
			GameScreen.pauseTimer();
			BaseCanvas.setSoftKey(4, 1);
			break;
		case 5:
			enableMusic = false;
			GameScreen.pauseTimer();
			textBuf.setLength(0);
			// Shows the text of the trigger chosen by interactedTileNumber.
			textBuf.append(BitmapFont.getString(triggerTextId[interactedTileNumber]));
			GameScreen.showText(4, GameScreen.screenWidth >> 4, textBuf, 46);
			break;
		case 6:
			briefingPage = 0;
			enableMusic = false;
			textBuf.setLength(0);
			textBuf.append(BitmapFont.getString(briefingTextIds[briefingPage]));
			GameScreen.showText(11, GameScreen.screenWidth >> 4, textBuf, 46);
			break;
		case 7: {
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(3, 0);
			// Score example: par 120, 30 seconds used, threat 20 and 3 continues give 90 * 1000 /
			// 120 + 3 * 100 + 10 * 80 = 750 + 300 + 800 = 1850.
			int elapsed = elapsedParts[1] * 60 + elapsedParts[2];
			int bonus = 10 * (100 - threatLevel);
			int levelCredit = GameScreen.continuesLeft > 5 ? 5 : GameScreen.continuesLeft;
			score = (parTime - elapsed) * 1000 / parTime + levelCredit * 100 + bonus;
			// Outside training the score is banked; crossing a multiple of 10000, as from 9500 to
			// 11350, earns a continue, and the next level is unlocked and saved.
			if (!SequenceScreen.sceneActive) {
				int scoreDiv10000 = GameScreen.totalScore / 10000;
				GameScreen.totalScore += score;
				if (scoreDiv10000 < GameScreen.totalScore / 10000) {
					GameScreen.continuesLeft++;
				}
				GameScreen.unlockedLevel++;
				GameScreen.saveGame();
			}
			break;
		}
		case 8:
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			// update counts this down from 4 and moves to state 6 at 0.
			countdownStart = true;
			GameScreen.maxStep = 1000;
			countdown = 4;
			GameScreen.resetTimer();
			break;
		case 9:
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(23, 0);
			BaseCanvas.setSoftKey(24, 1);
			break;
		case 11:
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(3, 0);
			SequenceScreen.keyBuffer.setLength(0);
			SequenceScreen.cheatEnabled = false;
			break;
		case 12:
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(23, 0);
			BaseCanvas.setSoftKey(24, 1);
			break;
		case 13:
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(3, 0);
			// Reached from the final briefing: records the total as a high score, resets continues
			// and unlocked level, and saves.
			textSlot = SequenceScreen.insertRecord(GameScreen.totalScore);
			GameScreen.continuesLeft = 3;
			GameScreen.unlockedLevel = 0;
			GameScreen.saveGame();
			break;
		case 14: {
			// Final briefing pages come from properties array 42 of /seq.bin, in the same layout
			// as a level's pages.
			short[] levelProperties = GameScreen.loadShortArray("/seq.bin", 42);
			int offset = 0;
			offset++;
			short pageCount = levelProperties[0];
			briefingTextIds = new int[pageCount];
			briefingSpeakerIds = new int[pageCount];
			for (int i = 0; i < pageCount; i++) {
				briefingSpeakerIds[i] = levelProperties[offset++];
				briefingTextIds[i] = levelProperties[offset++];
			}
			briefingPage = 0;
			enableMusic = false;
			textBuf.setLength(0);
			textBuf.append(BitmapFont.getString(briefingTextIds[briefingPage]));
			GameScreen.showText(11, GameScreen.screenWidth >> 4, textBuf, 46);
			break;
		}
		case 6667:
		case 6668:
			enableMusic = false;
			BaseCanvas.resetSoftKeys();
			BaseCanvas.setSoftKey(3, 0);
			break;
		default:
			break;
		}
		GameScreen.pauseMusic = enableMusic;
		if (!enableMusic) {
			GameScreen.wasInterrupted = false;
		}
	}

	public final int getState() {
		return state;
	}

	/**
	 * Per-tick logic. Image loading blocks everything, pause and cancel are handled before play,
	 * and the result screens return before the main switch.
	 */
	public final void update() {
		if (!inited) {
			// First tick: request the in-game image set unless all of it is already loaded.
			short[] images = GameScreen.loadShortArray("/seq.bin", 18);
			if (!GameScreen.allImagesLoaded(images)) {
				GameScreen.clearImages();
				GameScreen.startImageLoading(images);
				GameScreen.incrementalLoad = true;
				GameScreen.pauseMusic = false;
			}
			GameScreen.loadingImages = true;
			inited = true;
		}
		// While loading only the loader advances; when it stops, soft keys are restored (or the
		// mini game refreshed), the level starts on first entry, and the game exits if
		// imagesLoaded is false.
		if (GameScreen.loadingImages) {
			GameScreen.loadNextImages();
			if (!GameScreen.loadingImages) {
				if (GameScreen.imagesLoaded) {
					if (state != 3 && state != 8) {
						if (startItemCount > 1) {
							BaseCanvas.setSoftKey(67, 0);
						} else {
							BaseCanvas.resetSoftKeys();
						}
						if (!firstEntry) {
							BaseCanvas.setSoftKey(4, 1);
						}
					} else {
						subScreen.refresh();
					}
					if (firstEntry) {
						startLevel();
						return;
					}
					GameScreen.clearNeeded = true;
					GameScreen.repaintNeeded = true;
					return;
				}
				GameScreen.exitGame();
				return;
			}
			return;
		}
		// While paused, the listed text and menu states keep running; any other state hands the
		// tick to the pause screen.
		if (GameScreen.paused && state != 2 && state != 6 && state != 13 && state != 14 && state != 12 && state != 5) {
			SequenceScreen.instance.resume(this);
			return;
		}
		// Cancel pauses only in the interactive play states.
		if (BaseCanvas.isPressed(KEY_CANCEL) != 0 && state != 5 && state != 15 && state != 6 && state != 13 && state != 14
				&& state != 8 && state != 9 && state != 11 && state != 12 && state != 6667 && state != 6668
				&& state != 7 && state != 3) {
			GameScreen.pause();
			return;
		}
		// Win screen (7) or failure during training: fire or confirm goes to the next level, to
		// the final briefing after the last one, or back to the menu.
		if (state == 6668 && SequenceScreen.sceneActive || state == 7) {
			boolean leave = false;
			if (BaseCanvas.isPressed(KEY_CONFIRM | KEY_FIRE) != 0) {
				if (!SequenceScreen.sceneActive && state == 7) {
					currentLevel++;
					if (currentLevel < BaseCanvas.indexTable.length) {
						startLevel();
					} else {
						setState(14);
					}
				} else {
					leave = true;
				}
			}
			if (leave) {
				BaseCanvas.resetSoftKeys();
				finishLevel();
			}
			return;
		}
		switch (state) {
		// Mini game: once it asks to exit, reset the tick clock, apply its result, reload the
		// in-game images if needed, and return to state 0.
		case 3:
			subScreen.update();
			if (subScreen.isExitRequested()) {
				GameScreen.lastTickTime = System.currentTimeMillis();
				// Success opens the door being faced, recounts type 4 objectives for code -3, or
				// otherwise clears the object ahead and completes a type 6 objective at that tile
				// whose prerequisite is met.
				if (subScreen.getState() == 6667) {
					if (interactedTileId != -1 && interactedTileId != -2 && interactedTileId != -3
							&& interactedTileNumber != -1) {
						doorOpen[interactedTileNumber] = 1;
					} else if (interactedTileId == -3) {
						for (int i = 0; i < objectiveType.length; i++) {
							if (!objectiveDone[i] && objectiveType[i] == 4) {
								int remaining = 0;
								objectiveDone[i] = true;
								for (int j = 0; j < sprites.length; j++) {
									if (sprites[j].locked && sprites[j].left != 3) {
										objectiveDone[i] = false;
										remaining++;
									}
								}
								if (objectiveDone[i]) {
									popupDuration = 20;
									popupActionId = 89;
								} else {
									popupDuration = 20;
									GameScreen.font.icons[1].setLength(0);
									GameScreen.font.icons[1].append(remaining);
									popupActionId = 94;
								}
							}
						}
					} else {
						// Tile ahead: the hero's foot point (x + 8, y + 12) in tiles plus one step
						// in its facing.
						int col = (hero.width + 8 >> 4) + GameScreen.directionDeltas[hero.top << 1];
						int row = (hero.height + 12 >> 4) + GameScreen.directionDeltas[(hero.top << 1) + 1];
						objectMap[row][col] = 0;
						for (int i = 0; i < objectiveDone.length; i++) {
							if (!objectiveDone[i] && objectiveType[i] == 6 && col == objectiveCol[i] && row == objectiveRow[i]
									&& (objectivePrereq[i] == -1 || objectiveDone[objectivePrereq[i]])) {
								objectiveDone[i] = true;
								popupDuration = 20;
								popupActionId = 89;
							}
						}
					}
				} else if (subScreen.getState() == 6668) {
					// Failure raises the alarm by 20 and makes a noise at the hero, except for
					// codes -2 and -3, which clear the object ahead and knock the hero down (state
					// 2).
					if (interactedTileId != -2 && interactedTileId != -3) {
						raiseAlarm(20);
						makeNoise(hero.width, hero.height, 100);
					} else {
						int col = (hero.width + 8 >> 4) + GameScreen.directionDeltas[hero.top << 1];
						int row = (hero.height + 12 >> 4) + GameScreen.directionDeltas[(hero.top << 1) + 1];
						objectMap[row][col] = 0;
						setSpriteState(hero, 2);
					}
				}
				subScreen = null;
				short[] images = GameScreen.loadShortArray("/seq.bin", 18);
				if (!GameScreen.allImagesLoaded(images)) {
					GameScreen.clearImages();
					GameScreen.startImageLoading(images);
					GameScreen.incrementalLoad = true;
					GameScreen.clearNeeded = true;
					GameScreen.repaintNeeded = true;
				}
				setState(0);
				GameScreen.resumeTimer();
			}
			return;
		case 8: {
			// A sound on the first tick, then a note each time the count drops, the first argument
			// alternating between 2 and 3 and the second rising by one per step; 0 opens the
			// briefing.
			if (countdown == 0) {
				setState(6);
				return;
			}
			if (Config.soundEnabled && countdownStart) {
				GameScreen.soundManager.play(2);
			}
			if (countdownStart) {
				GameScreen.resetTimer();
			}
			int before = countdown;
			// advanceTimer's result is subtracted and the count clamped at 0.
			countdown = Math.max(countdown - GameScreen.advanceTimer(clockParts, 0), 0);
			if (countdown != before && countdown > 0) {
				int step = 4 - countdown;
				GameScreen.soundManager.playNote(2 + step % 2, Settings.options[2] + step);
			}
			countdownStart = false;
			GameScreen.timeText.setLength(0);
			GameScreen.timeFont.appendHmsWithHours(clockParts[0], clockParts[1], clockParts[2], GameScreen.timeText);
			return;
		}
		case 11:
			handleText();
			return;
		case 6667:
			if (BaseCanvas.isPressed(KEY_CONFIRM | KEY_FIRE) != 0) {
				setState(7);
			}
			return;
		default:
			// In state 0 input waits until the camera has reached its target, so the hero stands
			// still during a page scroll.
			if (state != 0 || camera[0] == scrollA[0] && camera[1] == scrollA[1]) {
				handleInput();
			}
			if (state != 0 && state != 1 && state != 11) {
				return;
			}
			// Aiming: scanPos follows heroPos only while 16 < x < width - 16 and 0 < y < height -
			// 16, and heroPos is then pulled back to it, so the aim stays inside those limits.
			if (state == 1) {
				int x = heroPos[0];
				int y = heroPos[1];
				if (x > 16 && x < mapWidthPx - 16) {
					scanPos[0] = x;
				}
				if (y > 0 && y < mapHeightPx - 16) {
					scanPos[1] = y;
				}
				heroPos[0] = scanPos[0];
				heroPos[1] = scanPos[1] - jumpStrength;
				// A shot moves the aim up 8, back, then down 8 over three ticks; on the next tick
				// it ends and makes a noise at the aim unless it hit an actor.
				if (isViewDirty) {
					if (jumpStrength > -8) {
						jumpStrength -= 8;
					} else {
						isViewDirty = false;
						jumpStrength = 0;
						if (!scanHit) {
							makeNoise(scanPos[0], scanPos[1], 100);
						}
						scanHit = false;
					}
				}
				if (scanFlash > 0) {
					scanFlash--;
					GameScreen.repaintNeeded = true;
				}
			} else {
				// moveActor may refuse or adjust the step, so heroPos is synced back from the
				// hero.
				moveActor(hero, heroPos[0], heroPos[1]);
				heroPos[0] = hero.width;
				heroPos[1] = hero.height;
			}
			scrollView();
			markerPulse--;
			if (markerPulse < 0) {
				markerPulse = 6;
			}
			// onScreen tests a 16-pixel box at each actor's position against the camera window.
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].onScreen = sprites[i].width + 16 > camera[0] && sprites[i].height + 16 > camera[1]
						&& sprites[i].width < camera[0] + viewWidth && sprites[i].height < camera[1] + viewHeight;
			}
			// World logic waits while the camera is still panning in state 0.
			if (state == 0 && (camera[0] != scrollA[0] || camera[1] != scrollA[1])) {
				return;
			}
			// Every actor thinks and then animates, after which sprites is re-sorted by y for
			// drawing.
			for (int i = 0; i < sprites.length; i++) {
				thinkActor(sprites[i]);
				updateActor(sprites[i]);
			}
			sortSprites();
			// Opening doors advance one step per tick until 8, and their tile is redrawn.
			for (int i = 0; i < doorX.length; i++) {
				if (doorOpen[i] > 0 && doorOpen[i] < 8) {
					doorOpen[i]++;
					visitTicks[doorY[i]][doorX[i]] = true;
				}
			}
			// Bullets move 8 pixels per tick; a wall makes a noise and removes the bullet, a
			// closed door removes it silently, and both the old and new spots are marked dirty.
			for (int i = 0; i < 10; i++) {
				if (bulletAlive[i]) {
					bulletLifetime[i]++;
					int oldX = bulletX[i];
					int oldY = bulletY[i];
					bulletX[i] += GameScreen.directionDeltas[bulletDir[i] << 1] * 8;
					bulletY[i] += GameScreen.directionDeltas[(bulletDir[i] << 1) + 1] * 8;
					int col = bulletX[i] >> 4;
					int row = bulletY[i] + 8 >> 4;
					if ((floorMap[row][col] & 0xff) > 5 && (floorMap[row][col] & 0xff) < 140) {
						makeNoise(bulletX[i], bulletY[i], 100);
						bulletAlive[i] = false;
					}
					for (int j = 0; j < doorOpen.length; j++) {
						if (doorX[j] == col && doorY[j] == row && doorOpen[j] == 0) {
							bulletAlive[i] = false;
						}
					}
					int w;
					int h;
					if ((bulletDir[i] & 1) == 0) {
						w = 1;
						h = 2;
					} else {
						w = 2;
						h = 1;
					}
					markDirty(bulletX[i], bulletY[i], w, h);
					markDirty(oldX, oldY, w, h);
				}
			}
			if (noiseCooldown > 0) {
				noiseCooldown--;
			}
			if (flashTimer > 0) {
				flashTimer--;
			}
			// The level clock runs only in states 0 and 1 and not while paused.
			if ((state == 0 || state == 1) && !GameScreen.paused) {
				updateClock();
			}
			// When the popup expires a full repaint erases it.
			if (popupDuration > 0) {
				popupDuration--;
				if (popupDuration == 0) {
					GameScreen.repaintNeeded = true;
					GameScreen.clearNeeded = true;
				}
			}
			// Both end checks run each tick in this order, so threat at 100 in the same tick
			// leaves state 6668.
			if (allObjectivesDone() && state != 13 && state != 11) {
				setState(6667);
				GameScreen.resultTextId = 93;
			}
			if (threatLevel >= 100) {
				GameScreen.resultTextId = 82;
				setState(6668);
			}
			break;
		}
	}

	/**
	 * Reads keys for the current state. Only states 0 and 1 break out of the switch to the
	 * movement code with a speed set here; every other case returns.
	 */
	private void handleInput() {
		int speed = 0;
		switch (state) {
		case 0:
			// Speed 4 while the hero stands in state 0, 2 while carrying in state 5, and 0 in any
			// other sprite state.
			if (hero.left == 0) {
				speed = 4;
			} else if (hero.left == 5) {
				speed = 2;
			}
			// Confirm moves to the next slot after the current one that holds an item, wrapping to
			// slot 5 past the end.
			if (BaseCanvas.isPressed(KEY_CONFIRM) != 0) {
				// cycle to the next carried item, wrapping back to slot 5
				levelReloadFlag++;
				boolean inRange = levelReloadFlag < hero.history.length;
				while (true) {
					if (inRange) {
						if (hero.history[levelReloadFlag] == 0) {
							levelReloadFlag++;
							inRange = levelReloadFlag < hero.history.length;
							continue;
						}
						GameScreen.repaintNeeded = true;
						GameScreen.clearNeeded = true;
						break;
					}
					levelReloadFlag = 5;
					inRange = true;
				}
			}
			break;
		case 1: {
			// Direction priority is left, right, up, down, and -1 when none is held.
			int dir = BaseCanvas.isHeld(KEY_DPAD_LEFT) != 0 ? 1
					: BaseCanvas.isHeld(KEY_DPAD_RIGHT) != 0 ? 3
							: BaseCanvas.isHeld(KEY_DPAD_UP) != 0 ? 0 : BaseCanvas.isHeld(KEY_DPAD_DOWN) != 0 ? 2 : -1;
			// Holding one direction raises the speed by 1 per tick up to 8; anything else lowers
			// it to a floor of 2, so holding left from rest gives 3, 4, 5, 6, 7, 8.
			if (lastDir == dir && dir != -1) {
				if (menuStep < 8) {
					menuStep++;
				}
			} else {
				menuStep--;
				if (menuStep < 2) {
					menuStep = 2;
				}
			}
			lastDir = dir;
			speed = menuStep;
			if (!hardMode && BaseCanvas.isPressed(KEY_CONFIRM) != 0) {
				setState(0);
				return;
			}
			break;
		}
		case 2:
			// Down steps to a lower held slot, wrapping below 5 to the last slot; up steps to a
			// higher one, wrapping past the end to 5. Each returns after moving.
			if (BaseCanvas.isPressed(KEY_DPAD_DOWN) != 0) {
				GameScreen.repaintNeeded = true;
				selectedSlot--;
				boolean inRange = selectedSlot >= 5;
				while (true) {
					if (inRange) {
						if (hero.history[selectedSlot] == 0) {
							selectedSlot--;
							inRange = selectedSlot >= 5;
							continue;
						}
						return;
					}
					selectedSlot = hero.history.length - 1;
					inRange = true;
				}
			}
			if (BaseCanvas.isPressed(KEY_DPAD_UP) != 0) {
				GameScreen.repaintNeeded = true;
				selectedSlot++;
				boolean inRange = selectedSlot < hero.history.length;
				while (true) {
					if (inRange) {
						if (hero.history[selectedSlot] == 0) {
							selectedSlot++;
							inRange = selectedSlot < hero.history.length;
							continue;
						}
						return;
					}
					selectedSlot = 5;
					inRange = true;
				}
			}
			// Confirm closes the menu, with setState called between GameScreen.unpause and
			// GameScreen.pause.
			if (BaseCanvas.isPressed(KEY_CONFIRM) != 0) {
				GameScreen.unpause();
				setState(hardMode ? 1 : 0);
				GameScreen.pause();
				return;
			}
			// Fire makes the highlighted slot the one in use.
			if (BaseCanvas.isPressed(KEY_FIRE) != 0) {
				levelReloadFlag = selectedSlot;
				GameScreen.repaintNeeded = true;
				GameScreen.clearNeeded = true;
			}
			return;
		// Question box: up and down pick a row, fire answers. The second row returns to play; the
		// first clears images and starts the mini game for the faced code, LockGame for 44 with
		// difficulty 2 after level 10, or SequenceScreen2 for 47.
		case 4: {
			if (!GameScreen.timerPaused) {
				GameScreen.pauseTimer();
			}
			if (BaseCanvas.isPressed(KEY_DPAD_UP) != 0) {
				menuRow = 0;
				return;
			}
			if (BaseCanvas.isPressed(KEY_DPAD_DOWN) != 0) {
				menuRow = 1;
				return;
			}
			if (BaseCanvas.isPressed(KEY_FIRE) == 0) {
				return;
			}
			if (menuRow == 1) {
				setState(0);
				return;
			}
			GameScreen.clearImages();
			BaseCanvas.resetSoftKeys();
			Screen game;
			switch (interactedTileId) {
			case 44:
				GameScreen.pendingCommand = 129;
				LockGame.difficulty = currentLevel > 10 ? 2 : 0;
				game = new LockGame();
				break;
			case 45:
				return;
			case 46:
				return;
			case 47:
				GameScreen.pendingCommand = 130;
				game = new SequenceScreen2();
				break;
			default:
				return;
			}
			subScreen = game;
			setState(3);
			return;
		}
		// Once GameScreen.updateText returns true, a trigger is marked shown, or the briefing
		// shows its next page; after the last page state 14 goes to the end screen and otherwise
		// the timer is reset. Play then resumes.
		case 5:
		case 6:
		case 14:
			if (!GameScreen.timerPaused) {
				GameScreen.pauseTimer();
			}
			if (GameScreen.updateText()) {
				if (state != 6 && state != 14) {
					triggerShown[interactedTileNumber] = true;
				} else {
					if (briefingPage < briefingTextIds.length - 1) {
						briefingPage++;
						textBuf.setLength(0);
						textBuf.append(BitmapFont.getString(briefingTextIds[briefingPage]));
						GameScreen.showText(11, GameScreen.screenWidth >> 4, textBuf, 46);
						return;
					}
					if (!GameScreen.paused) {
						if (state == 14) {
							setState(13);
							return;
						}
						GameScreen.resetTimer();
					}
				}
				// The pause flag is set again after setState if it was set before.
				boolean wasPaused = GameScreen.paused;
				GameScreen.unpause();
				setState(hardMode ? 1 : 0);
				if (wasPaused) {
					GameScreen.pause();
				}
			}
			return;
		// Out of continues: confirm buys three at a cost of 2500 points, floored at 0, and
		// retries; cancel records the score and ends the game.
		case 9:
			if (BaseCanvas.isPressed(KEY_CONFIRM) != 0) {
				GameScreen.continuesLeft = 3;
				GameScreen.totalScore -= 2500;
				if (GameScreen.totalScore < 0) {
					GameScreen.totalScore = 0;
				}
				startLevel();
				return;
			}
			if (BaseCanvas.isPressed(KEY_CANCEL) != 0) {
				BaseCanvas.resetSoftKeys();
				textSlot = SequenceScreen.insertRecord(GameScreen.totalScore);
				GameScreen.unlockedLevel = 0;
				GameScreen.saveGame();
				endGame();
			}
			return;
		case 11:
			return;
		case 12:
			if (BaseCanvas.isPressed(KEY_CONFIRM) != 0) {
				finishLevel();
				return;
			}
			if (BaseCanvas.isPressed(KEY_CANCEL) != 0) {
				GameScreen.unpause();
				setState(resumeState);
				GameScreen.pause();
			}
			return;
		case 13:
			if (BaseCanvas.isPressed(KEY_CONFIRM | KEY_FIRE) != 0) {
				endGame();
			}
			return;
		case 15:
			return;
		// Failed level outside training: a retry costs one continue, and with none left state 9
		// offers to buy more.
		case 6668:
			if (BaseCanvas.isPressed(KEY_CONFIRM | KEY_FIRE) != 0 && !SequenceScreen.sceneActive) {
				if (GameScreen.continuesLeft > 0) {
					GameScreen.continuesLeft--;
					startLevel();
					return;
				}
				setState(9);
			}
			return;
		default:
			return;
		}
		// Movement on one axis per tick in the same priority as aiming, clamped to 32 pixels
		// beyond the map on each side; fire acts only when no direction is held.
		if (BaseCanvas.isHeld(KEY_DPAD_LEFT) != 0) {
			heroPos[0] -= speed;
			if (heroPos[0] < -32) {
				heroPos[0] = -32;
			}
		} else if (BaseCanvas.isHeld(KEY_DPAD_RIGHT) != 0) {
			heroPos[0] += speed;
			if (heroPos[0] >= mapWidthPx + 32) {
				heroPos[0] = mapWidthPx + 32 - 1;
			}
		} else if (BaseCanvas.isHeld(KEY_DPAD_UP) != 0) {
			heroPos[1] -= speed;
			if (heroPos[1] < -32) {
				heroPos[1] = -32;
			}
		} else if (BaseCanvas.isHeld(KEY_DPAD_DOWN) != 0) {
			heroPos[1] += speed;
			if (heroPos[1] >= mapHeightPx + 32) {
				heroPos[1] = mapHeightPx + 32 - 1;
			}
		} else {
			if (BaseCanvas.isPressed(KEY_FIRE) == 0) {
				return;
			}
			useAction();
		}
	}

	/**
	 * Fire with no direction held: shoots in state 1, otherwise acts on what the hero faces
	 * (interactedTileId) or uses the slot in use.
	 */
	private void useAction() {
		if (state == 1) {
			// A new shot starts only after the previous flash has ended.
			if (scanFlash == 0) {
				isViewDirty = true;
				jumpStrength = 8;
				scanFlash = 4;
			}
			return;
		}
		switch (interactedTileId) {
		// Doors 44 and 47 open by spending one of item 3 or item 1; without it the question box in
		// state 4 offers the mini game.
		case 44:
			if (hero.history[3] != 0) {
				hero.history[3]--;
				doorOpen[interactedTileNumber] = 1;
				return;
			}
			dialogTextId = 48;
			setState(4);
			return;
		case 45:
			return;
		case 46:
			return;
		case 47:
			if (hero.history[1] != 0) {
				hero.history[1]--;
				doorOpen[interactedTileNumber] = 1;
				return;
			}
			dialogTextId = 48;
			setState(4);
			return;
		case 48:
			return;
		// Actor interaction, tried in order: drop a carried actor into state 3, pick up one in
		// state 3, set a visible one to state 0 and report how many visible actors remain in state
		// 15 for objective 3, or play the grab animations that end with the hero in 0 and the
		// actor in 3.
		case 57:
			if (hero.left == 5) {
				setSpriteState(hero, 0);
				setSpriteState(grabbedActor, 3);
				return;
			}
			if (grabbedActor.left == 3) {
				setSpriteState(hero, 5);
				hero.top = 1;
				setSpriteState(grabbedActor, 6);
				grabbedActor.top = 1;
				return;
			}
			if (grabbedActor.visible) {
				setSpriteState(grabbedActor, 0);
				int hidden = 0;
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i].visible && sprites[i].left == 15) {
						hidden++;
					}
				}
				for (int i = 0; i < objectiveType.length; i++) {
					if (objectiveType[i] == 3) {
						popupDuration = 20;
						GameScreen.font.icons[1].setLength(0);
						GameScreen.font.icons[1].append(hidden);
						popupActionId = 92;
					}
				}
				return;
			}
			setSpriteState(hero, 7);
			grabbedActor.width = hero.width;
			grabbedActor.height = hero.height;
			setSpriteState(grabbedActor, 8);
			return;
		// Objects 58 and 61 start their mini games directly, with no question.
		case 58:
			GameScreen.pendingCommand = 129;
			subScreen = new LockGame();
			setState(3);
			return;
		case 59:
			return;
		case 60:
			return;
		case 61:
			GameScreen.pendingCommand = 130;
			subScreen = new SequenceScreen2();
			setState(3);
			return;
		default:
			// Slot 6 shoots unless the hero is already in state 1; slot 7 places a bomb or
			// detonates the placed one as a noise 16 pixels below it; slot 5 enters aiming.
			if (hero.left != 1 && levelReloadFlag == 6) {
				fireBullet(hero.width, hero.height, hero.top, 0);
				setSpriteState(hero, 1);
				return;
			}
			if (levelReloadFlag == 7 && hero.left == 0) {
				if (bombPlaced) {
					bombPlaced = false;
					makeNoise(bombX, bombY + 16, 100);
					if (Config.soundEnabled) {
						GameScreen.soundManager.play(4);
					}
					markDirty(bombX, bombY, 16, 16);
					return;
				}
				bombPlaced = true;
				bombX = hero.width;
				bombY = hero.height;
				return;
			}
			if (levelReloadFlag == 5) {
				setAnimation(hero, 72);
				setState(1);
			}
			return;
		}
	}

	/**
	 * High score name entry in state 11. Confirm with an empty buffer stores a default name;
	 * otherwise keys go to SequenceScreen.handleKeys, the soft keys follow whether anything is
	 * typed, and the submit mask with text saves the trimmed name. Both paths save and return to
	 * the menu.
	 */
	private void handleText() {
		GameScreen.clearNeeded = true;
		GameScreen.repaintNeeded = true;
		if (SequenceScreen.keyBuffer.length() <= 0 && BaseCanvas.isPressed(KEY_CONFIRM) != 0
				&& SequenceScreen.keyBuffer.length() == 0) {
			SequenceScreen.cheatEnabled = true;
			GameScreen.highScoreNames[textSlot].setLength(0);
			GameScreen.highScoreNames[textSlot].append("AAA");
			GameScreen.saveGame();
			textSlot = -1;
			finishLevel();
		}
		if (!SequenceScreen.cheatEnabled && textSlot != -1) {
			// keyTimer counts down each tick and clears lastKey once it drops below 0.
			if (SequenceScreen.keyTimer >= 0) {
				SequenceScreen.keyTimer--;
				if (SequenceScreen.keyTimer < 0) {
					SequenceScreen.lastKey = -1;
				}
			}
			SequenceScreen.handleKeys(SequenceScreen.keyBuffer);
			if (SequenceScreen.keyBuffer.length() > 0) {
				BaseCanvas.setSoftKey(3, 0);
				BaseCanvas.setSoftKey(0, 1);
			} else {
				BaseCanvas.resetSoftKeys();
				BaseCanvas.setSoftKey(3, 0);
			}
			if (BaseCanvas.isPressed(268566528) != 0 && SequenceScreen.keyBuffer.length() != 0) {
				SequenceScreen.cheatEnabled = true;
				GameScreen.highScoreNames[textSlot].setLength(0);
				GameScreen.highScoreNames[textSlot].append(SequenceScreen.keyBuffer.toString().trim());
				GameScreen.saveGame();
				textSlot = -1;
				finishLevel();
			}
		}
	}

	/**
	 * Moves camera towards scrollA. In state 1 the target centres the aim; otherwise it jumps by a
	 * page (view size minus 16) when the hero passes 8 pixels beyond an edge. The target is
	 * clamped to 32 pixels outside the map, and each axis steps by the gap shifted right by
	 * scrollSpeedShift, at least 1.
	 */
	private void scrollView() {
		if (state == 1) {
			scrollA[0] = heroPos[0] - (viewWidth >> 1);
			scrollA[1] = heroPos[1] - (viewHeight >> 1);
		} else {
			// With a 108-wide view and camera at 0, a hero x above 100 moves the target to 92.
			if (heroPos[0] > camera[0] + viewWidth - 16 + 8) {
				scrollA[0] += viewWidth - 16;
			}
			if (heroPos[0] < camera[0] - 8) {
				scrollA[0] -= viewWidth - 16;
			}
			if (heroPos[1] > camera[1] + viewHeight - 16 + 8) {
				scrollA[1] += viewHeight - 16;
			}
			if (heroPos[1] < camera[1] - 8) {
				scrollA[1] -= viewHeight - 16;
			}
		}
		if (scrollA[0] < -32) {
			scrollA[0] = -32;
		}
		if (scrollA[0] > mapWidthPx + 32 - viewWidth) {
			scrollA[0] = mapWidthPx + 32 - viewWidth;
		}
		// Easing with shift 1 from 0 to 92 visits 46, 69, 80, 86, 89, 90, 91 and 92.
		int dx = camera[0] - scrollA[0];
		if (dx * dx > 4 || dx != 0) {
			int step = (dx < 0 ? -dx : dx) >> scrollSpeedShift;
			if (step == 0) {
				step = 1;
			}
			scrollStep[0] = dx < 0 ? step : -step;
			camera[0] += scrollStep[0];
			prevScrollFineX = scrollFineX;
			// Java's arithmetic shift floors, so camera -20 gives tile -2 and fine offset 12.
			scrollFineX = camera[0] & 0xf;
			prevScrollTileX = scrollTileX;
			scrollTileX = camera[0] >> 4;
			// A repaint is requested only when the camera crossed a pixel or tile.
			GameScreen.repaintNeeded = GameScreen.repaintNeeded || prevScrollTileX != scrollTileX
					|| prevScrollFineX != scrollFineX;
			tilesScrolled = tilesScrolled || prevScrollTileX != scrollTileX;
		}
		if (scrollA[1] < -32) {
			scrollA[1] = -32;
		}
		if (scrollA[1] > mapHeightPx + 32 - viewHeight) {
			scrollA[1] = mapHeightPx + 32 - viewHeight;
		}
		int dy = camera[1] - scrollA[1];
		if (dy * dy > 4 || dy != 0) {
			int step = (dy < 0 ? -dy : dy) >> scrollSpeedShift;
			if (step == 0) {
				step = 1;
			}
			scrollStep[1] = dy < 0 ? step : -step;
			camera[1] += scrollStep[1];
			prevScrollFineY = scrollFineY;
			scrollFineY = camera[1] & 0xf;
			prevScrollTileY = scrollTileY;
			scrollTileY = camera[1] >> 4;
			GameScreen.repaintNeeded = GameScreen.repaintNeeded || prevScrollTileY != scrollTileY
					|| prevScrollFineY != scrollFineY;
			tilesScrolled = tilesScrolled || prevScrollTileY != scrollTileY;
		}
	}

	/**
	 * Shows the loading bar until images are ready and draws nothing until the level is loaded.
	 * Full-screen states return early; play states draw map, doors, actors, pickups, bomb,
	 * bullets, overlays and markers clipped to the view, then fall through to the HUD and any
	 * overlay box.
	 */
	public final void paint(Graphics graphics) {
		if (inited && !GameScreen.loadingImages) {
			if (loaded) {
				switch (state) {
				case 2:
					drawItemMenu(graphics);
					break;
				case 6:
				case 14:
					drawBackground(graphics);
					if (briefingSpeakerIds[briefingPage] != -1) {
						GameScreen.font.drawStringById(graphics, 5, 10, briefingSpeakerIds[briefingPage]);
					}
					GameScreen.drawText(graphics, 10 + GameScreen.font.lineHeight);
					return;
				case 7:
					drawResults(graphics);
					return;
				case 8: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					int textWidth = GameScreen.timeFont.measureWidth(GameScreen.timeText);
					GameScreen.timeFont.drawBuffer(graphics, GameScreen.screenWidth - textWidth >> 1,
							GameScreen.screenHeight - GameScreen.timeFont.lineHeight >> 1, GameScreen.timeText);
					return;
				}
				case 9:
					drawBackground(graphics);
					drawMessage(graphics, 84);
					return;
				case 11:
					SequenceScreen.drawMenuList(graphics, true, SequenceScreen.toStrings(GameScreen.highScoreNames),
							GameScreen.highScores, textSlot, SequenceScreen.keyBuffer.toString());
					return;
				case 12:
					drawBackground(graphics);
					drawMessage(graphics, 86);
					return;
				case 13: {
					int textWidth = GameScreen.font.getWidthById(87);
					GameScreen.font.drawStringById(graphics, GameScreen.screenWidth - textWidth >> 1, 30, 87);
					return;
				}
				default: {
					boolean drawMap = true;
					// A running mini game or the pause menu replaces the map.
					if (state == 3) {
						subScreen.paint(graphics);
						drawMap = false;
					}
					if (GameScreen.paused) {
						SequenceScreen.drawSelectMenu(graphics);
						drawMap = false;
					}
					if (!drawMap) {
						return;
					}
					// A full repaint clears the view first; otherwise drawTiles redraws only dirty
					// tiles.
					if (GameScreen.repaintNeeded) {
						graphics.setColor(0);
						graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
					}
					graphics.setClip(viewX, viewY, viewWidth, viewHeight);
					drawTiles(graphics, floorMap, viewX, viewY, scrollFineX, scrollFineY);
					graphics.setClip(viewX, viewY, viewWidth, viewHeight);
					// Each door is two panels 8 - doorOpen wide that part from the middle: at
					// doorOpen 3 they are 5 pixels wide at x and x + 11.
					for (int i = 0; i < doorX.length; i++) {
						switch (doorType[i]) {
						case 43:
							graphics.setColor(7829367);
							break;
						case 44:
							graphics.setColor(16711680);
							break;
						case 45:
							graphics.setColor(65280);
							break;
						case 46:
							graphics.setColor(255);
							break;
						case 47:
							graphics.setColor(16776960);
							break;
						case 48:
							graphics.setColor(65535);
							break;
						default:
							break;
						}
						int x = viewX + (doorX[i] << 4) - camera[0];
						int y = viewY + (doorY[i] << 4) - camera[1];
						graphics.fillRect(x, y, 8 - doorOpen[i], 16);
						graphics.fillRect(x + 8 + doorOpen[i], y, 8 - doorOpen[i], 16);
						graphics.setColor(0);
						graphics.drawRect(x, y - 1, 8 - doorOpen[i], 16);
						graphics.drawRect(x + 8 + doorOpen[i], y - 1, 8 - doorOpen[i], 16);
					}
					graphics.setClip(viewX, viewY, viewWidth, viewHeight);
					// In state 1 only actors within 108 pixels of the hero are drawn, 108 squared
					// being 11664.
					for (int i = 0; i < sprites.length; i++) {
						if (sprites[i].onScreen) {
							if (state == 1) {
								int dx = sprites[i].width - hero.width;
								int dy = sprites[i].height - hero.height;
								if (dx * dx + dy * dy < 11664) {
									drawActor(sprites[i], graphics);
								}
							} else {
								drawActor(sprites[i], graphics);
							}
						}
					}
					drawPickups(graphics);
					if (bombPlaced) {
						int x = viewX + bombX - camera[0];
						int y = viewY + bombY - camera[1];
						graphics.setClip(viewX, viewY, viewWidth, viewHeight);
						graphics.setColor(255);
						graphics.fillRect(x, y, 4, 4);
						graphics.setColor(16777215);
						graphics.drawRect(x, y, 4, 4);
					}
					drawBullets(graphics);
					for (int i = 0; i < sprites.length; i++) {
						if (sprites[i].onScreen) {
							if (state == 1) {
								int dx = sprites[i].width - hero.width;
								int dy = sprites[i].height - hero.height;
								if (dx * dx + dy * dy < 11664) {
									drawActorOverlay(sprites[i], graphics);
								}
							} else {
								drawActorOverlay(sprites[i], graphics);
							}
						}
					}
					if (state == 0 && interactedTileId != -1) {
						graphics.setClip(viewX, viewY, viewWidth, viewHeight);
						GameScreen.drawClippedImage(graphics, GameScreen.images[18], viewX + hero.width - camera[0],
								viewY + (hero.height - iconSize) - camera[1], iconSize, iconSize, 0, 9 * iconSize);
					}
					// Dirty flags are cleared once this frame's actors are drawn; the objective
					// markers set theirs again for the next frame.
					for (int row = 0; row < visitTicks.length; row++) {
						for (int col = 0; col < visitTicks[0].length; col++) {
							visitTicks[row][col] = false;
						}
					}
					// Unfinished tile objectives get a square that shrinks with markerPulse: at 0
					// it is 8 by 8 at the tile corner, at 3 it is 2 by 2 offset by 3.
					for (int i = 0; i < objectiveType.length; i++) {
						if ((objectiveType[i] == 1 || objectiveType[i] == 6) && !objectiveDone[i]) {
							graphics.setColor(16777215);
							graphics.drawRect(viewX + (objectiveCol[i] << 4) - camera[0] + markerPulse,
									viewY + (objectiveRow[i] << 4) - camera[1] + markerPulse, 8 - (markerPulse << 1),
									8 - (markerPulse << 1));
							visitTicks[objectiveRow[i]][objectiveCol[i]] = true;
						}
					}
					// Aiming draws the crosshair frame instead of the plain border.
					if (state == 1) {
						drawScope(graphics);
						break;
					}
					graphics.setColor(13500416);
					graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					graphics.drawRect(viewX - 4, viewY - 4, viewWidth + 8 - 1, viewHeight + 8 - 1);
					break;
				}
				}
				drawHud(graphics);
				if (state == 4) {
					drawQuestion(graphics, dialogTextId);
				}
				if (state == 5 || state == 15) {
					graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					int margin = SequenceScreen.visibleRows;
					int boxWidth = GameScreen.screenWidth - margin * 2;
					int boxHeight = GameScreen.font.lineHeight * 4;
					SequenceScreen.drawFrame(graphics, margin, 30, boxWidth, boxHeight);
					SequenceScreen.computeFrameRect(margin, 30, boxWidth, boxHeight);
					GameScreen.drawText(graphics, 30);
				}
				if (state == 6667 || state == 6668) {
					SequenceScreen.drawMessage(graphics, state, GameScreen.resultTextId);
				}
				// Later frames repaint only dirty tiles until a full repaint is asked for.
				GameScreen.repaintNeeded = false;
			}
			return;
		}
		GameScreen.drawLoadingBar(graphics);
	}

	/**
	 * Draws tilesAcross by tilesDown tiles from the scroll tile, shifted by the fine offset so
	 * partial tiles fill the edges; off-map tiles are skipped but still advance drawX. Values
	 * index images[9] at 8 cells of 16 pixels per row, so value 13 comes from x 80, y 16.
	 */
	private void drawTiles(Graphics graphics, byte[][] tiles, int x, int y, int fineX, int fineY) {
		int drawX = x - fineX;
		int drawY = y - fineY;
		for (int row = 0; row < tilesDown; row++) {
			if (scrollTileY + row < mapTy && scrollTileY + row >= 0) {
				for (int col = 0; col < tilesAcross; col++) {
					if (scrollTileX + col < mapTx && scrollTileX + col >= 0) {
						int tile = tiles[scrollTileY + row][scrollTileX + col] & 0xff;
						// without a full repaint only tiles marked dirty are redrawn
						if (!GameScreen.repaintNeeded && visitTicks != null
								&& !visitTicks[scrollTileY + row][scrollTileX + col]) {
							tile = 0;
						}
						if (tile != 0) {
							GameScreen.drawClippedImage(graphics, GameScreen.images[9], drawX, drawY, 16, 16, (tile & 7) << 4,
									tile >> 3 << 4);
						}
					}
					drawX += 16;
				}
			}
			drawX = x - fineX;
			drawY += 16;
		}
	}

	// Keeps sprites ordered by y so nearer ones are drawn last.
	private void sortSprites() {
		// Insertion sort by height, so equal values keep their order and an already sorted list
		// costs one pass.
		for (int i = 0; i < sprites.length; i++) {
			ActorState actor = sprites[i];
			int j = i;
			while (j > 0 && sprites[j - 1].height > actor.height) {
				sprites[j] = sprites[j - 1];
				j--;
			}
			sprites[j] = actor;
		}
	}

	/**
	 * Draws the HUD around the view: labels on full repaint, continues outside training, one icon
	 * per life, the threat bar, the remaining time, the icon of the slot in use and the popup
	 * line.
	 */
	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (GameScreen.repaintNeeded && state != 2) {
			graphics.setColor(0);
			graphics.fillRect(0, viewBottom + 5, GameScreen.screenWidth, GameScreen.screenHeight - viewY - 5);
		}
		GameScreen.font.wrapWidth = GameScreen.screenWidth;
		if (GameScreen.repaintNeeded) {
			GameScreen.font.drawStringById(graphics, 0, 0, 59);
		}
		if (!SequenceScreen.sceneActive) {
			numberBuffer.setLength(0);
			numberBuffer.append('x');
			numberBuffer.append(GameScreen.continuesLeft);
			GameScreen.font.drawBuffer(graphics, 45, 8, numberBuffer);
		}
		for (int i = 0; i < lives; i++) {
			ClippedDraw.drawImageClipped(graphics, GameScreen.images[14], 2 + i * (GameScreen.images[14].getWidth() - 1), 10, 20);
		}
		if (GameScreen.repaintNeeded) {
			GameScreen.font.drawStringById(graphics, 88, 0, 58);
		}
		// The bar background blinks on odd flashTimer values; the fill colour changes above 30 and
		// above 60.
		if (flashTimer > 0 && (flashTimer & 1) != 0) {
			graphics.setColor(16711680);
		} else {
			graphics.setColor(10066329);
		}
		graphics.fillRect(85, 10, 39, 2);
		if (threatLevel > 60) {
			graphics.setColor(16711680);
		} else if (threatLevel > 30) {
			graphics.setColor(16750848);
		} else {
			graphics.setColor(16776960);
		}
		// Threat scales to 39 pixels, so 50 gives 50 * 39 / 100 = 19, and widths past 39 are
		// capped.
		int barWidth = threatLevel * 39 / 100;
		graphics.fillRect(85, 10, barWidth > 39 ? 39 : barWidth, 2);
		graphics.setColor(0);
		int timeWidth = GameScreen.font.measureWidth(GameScreen.timeText) + 8;
		int timeY = 166 + Device.yOffset;
		graphics.fillRect(54, timeY, timeWidth, GameScreen.font.lineHeight);
		GameScreen.font.drawBuffer(graphics, 54, timeY, GameScreen.timeText);
		if (GameScreen.repaintNeeded) {
			// The strip is drawn shifted up by the slot's offset and clipped to one cell, showing
			// only that icon.
			int iconOffset = levelReloadFlag * iconSize;
			graphics.setClip(65, 4, iconSize, iconSize);
			ClippedDraw.drawImageClipped(graphics, GameScreen.images[18], 65, 4 - iconOffset, 20);
		}
		if (popupDuration > 0 && !GameScreen.paused) {
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(viewX, 108, GameScreen.screenWidth, GameScreen.font.lineHeight);
			// On the last tick the line is cleared without text.
			if (popupDuration > 1) {
				GameScreen.font.drawStringById(graphics, viewX, 108, popupActionId);
			}
		}
	}

	/**
	 * The loop keeps overwriting slot, so the highest-numbered free slot is used; with all ten in
	 * use no bullet is fired. The bullet starts 8 right and 4 down from the shooter.
	 */
	private void fireBullet(int x, int y, int dir, int type) {
		int slot = -1;
		for (int i = 0; i < 10; i++) {
			if (!bulletAlive[i]) {
				slot = i;
			}
		}
		if (slot != -1) {
			bulletX[slot] = x + 8;
			bulletY[slot] = y + 4;
			bulletDir[slot] = dir;
			bulletAlive[slot] = true;
			bulletLifetime[slot] = 0;
			bulletType[slot] = type;
		}
	}

	/**
	 * Draws the aiming frame: a flash band shaped by scanFlash 3, 2 or 1, the border, tick marks
	 * and centre box, and one quarter of images[17] in each corner by clipping a half-size square
	 * and placing the image so its matching quarter falls inside.
	 */
	private void drawScope(Graphics graphics) {
		graphics.setColor(9961382);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		if (scanFlash == 3) {
			graphics.fillRect(viewX, viewBottom - 32, viewWidth - 1, 31);
		}
		if (scanFlash == 2) {
			graphics.fillRect(viewX, viewBottom - 35, viewWidth - 1, 6);
		}
		if (scanFlash == 1) {
			graphics.fillRect(viewX, viewBottom - 58, viewWidth - 1, 1);
		}
		graphics.drawRect(viewX, viewY, viewWidth - 1, viewHeight - 1);
		int centerX = viewX + (viewWidth >> 1);
		int centerY = viewY + (viewHeight >> 1);
		graphics.fillRect(viewX + 8, centerY, 4, 1);
		graphics.fillRect(viewRight - 12, centerY, 4, 1);
		graphics.fillRect(centerX, viewY + 8, 1, 4);
		graphics.fillRect(centerX, viewBottom - 12, 1, 4);
		graphics.drawRect(centerX - 4, centerY - 4, 8, 8);
		graphics.fillRect(centerX, centerY, 1, 1);
		Image corner = GameScreen.images[17];
		int half = corner.getWidth() >> 1;
		graphics.setClip(viewX, viewY, half, half);
		ClippedDraw.drawImageClipped(graphics, corner, viewX, viewY, 20);
		graphics.setClip(viewRight - half, viewY, half, half);
		ClippedDraw.drawImageClipped(graphics, corner, viewRight - (half << 1), viewY, 20);
		graphics.setClip(viewX, viewBottom - half, half, half);
		ClippedDraw.drawImageClipped(graphics, corner, viewX, viewBottom - (half << 1), 20);
		graphics.setClip(viewRight - half, viewBottom - half, half, half);
		ClippedDraw.drawImageClipped(graphics, corner, viewRight - (half << 1), viewBottom - (half << 1), 20);
	}

	/**
	 * A bullet is drawn 1 by 2 when its direction is even and 2 by 1 when odd.
	 */
	private void drawBullets(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		for (int i = 0; i < 10; i++) {
			if (bulletAlive[i]) {
				int x = viewX + bulletX[i] - camera[0];
				int y = viewY + bulletY[i] - camera[1];
				if ((bulletDir[i] & 1) == 0) {
					graphics.fillRect(x, y, 1, 2);
				} else {
					graphics.fillRect(x, y, 2, 1);
				}
			}
		}
	}

	// Alerts guards within the radius and recomputes the flow map towards the noise.
	private void makeNoise(int x, int y, int radius) {
		// Ignored during the 10-tick cooldown and for points outside the map. The flow map is
		// pointed at the noise only when no actor in state 17 has a target.
		if (noiseCooldown > 0) {
			return;
		}
		noiseCooldown = 10;
		if (x >= 0 && x < mapWidthPx && y >= 0 && y < mapHeightPx) {
			boolean noChaser = true;
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].left == 17 && sprites[i].target != null) {
					noChaser = false;
				}
			}
			if (noChaser) {
				generateFlowLevel(x >> 4, y >> 4);
			}
			// Locked actors not in states 1, 2, 3, 6, 16 or 17 within the radius (100 gives 10000
			// squared) go to state 16 heading for the noise.
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].locked && sprites[i].left != 3 && sprites[i].left != 2 && sprites[i].left != 6
						&& sprites[i].left != 1) {
					int dx = sprites[i].width - x;
					int dy = sprites[i].height - y;
					if (dx * dx + dy * dy < radius * radius && sprites[i].left != 17 && sprites[i].left != 16) {
						sprites[i].targetX = x;
						sprites[i].targetY = y;
						setSpriteState(sprites[i], 16);
					}
				}
			}
		}
	}

	/**
	 * False before objectives exist and true for a level with none.
	 */
	private boolean allObjectivesDone() {
		if (objectiveDone == null) {
			return false;
		}
		for (int i = 0; i < objectiveDone.length; i++) {
			if (!objectiveDone[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws each pickup's icon by item index and marks its tile dirty so it stays drawn.
	 */
	private void drawPickups(Graphics graphics) {
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		for (int i = 0; i < pickupCount; i++) {
			visitTicks[picY[i]][picX[i]] = true;
			int x = picX[i] << 4;
			int y = picY[i] << 4;
			int frameY = subMap[i] * iconSize;
			GameScreen.drawClippedImage(graphics, GameScreen.images[18], viewX + x - camera[0], viewY + y - camera[1], iconSize,
					iconSize, 0, frameY);
		}
	}

	/**
	 * Marks the tiles under a pixel box: (w >> 4) + 2 columns and (h >> 4) + 2 rows from the
	 * top-left tile, enough for a box off the tile grid; x 20 and w 16 marks columns 1 to 3.
	 * Off-map tiles are skipped.
	 */
	private void markDirty(int x, int y, int w, int h) {
		if (x + w >= camera[0] && x <= camera[0] + viewWidth || y + h >= camera[1] && y <= camera[1] + viewHeight) {
			int cols = (w >> 4) + 2;
			int rows = (h >> 4) + 2;
			int startCol = x >> 4;
			int startRow = y >> 4;
			for (int row = startRow; row < startRow + rows; row++) {
				for (int col = startCol; col < startCol + cols; col++) {
					if (row >= 0 && row < mapTy && col >= 0 && col < mapTx) {
						visitTicks[row][col] = true;
					}
				}
			}
		}
	}

	/**
	 * Per-tick actor update after thinkActor: bullet and aiming-shot hits, the standing hero's
	 * interaction probe with pickups, triggers and objectives, animation stepping, and dirty
	 * marking for the actor and any label or mark above it.
	 */
	private void updateActor(ActorState actor) {
		if (actor.left != -1 && actor.left != 3 && actor.left != 2) {
			for (int i = 0; i < 10; i++) {
				// A bullet counts once its lifetime exceeds 1 and its point lies in the actor's
				// 16-pixel box; the lifetime test keeps a new bullet, which starts inside its
				// shooter's box, from hitting the shooter. Any hit removes it, only type 0 does
				// harm.
				if (bulletAlive[i] && bulletLifetime[i] > 1 && bulletX[i] >= actor.width
						&& bulletX[i] <= actor.width + 16 && bulletY[i] >= actor.height
						&& bulletY[i] <= actor.height + 16) {
					bulletAlive[i] = false;
					if (bulletType[i] == 0) {
						if (actor == hero) {
							lives--;
							GameScreen.repaintNeeded = true;
							GameScreen.clearNeeded = true;
							if (lives <= 0) {
								setSpriteState(actor, 2);
								GameScreen.resultTextId = 74;
								setState(6668);
								return;
							}
						} else if (actor.left != 6) {
							setSpriteState(actor, 2);
						}
					}
					return;
				}
			}
		}
		// During a shot, an actor whose box contains scanPos is hit; the hero goes down only when
		// lives reach 0.
		if (isViewDirty && scanPos[0] > actor.width && scanPos[0] < actor.width + 16 && scanPos[1] > actor.height
				&& scanPos[1] < actor.height + 16) {
			scanHit = true;
			if (actor == hero) {
				lives--;
				GameScreen.repaintNeeded = true;
				GameScreen.clearNeeded = true;
				if (lives > 0) {
					return;
				}
			}
			setSpriteState(actor, 2);
			return;
		}
		// Standing hero: the probe is reset and the object one step ahead of the foot tile
		// examined.
		if (actor == hero && actor.left == 0) {
			interactedTileId = -1;
			interactedTileNumber = -1;
			int col = actor.width + 8 >> 4;
			int row = actor.height + 12 >> 4;
			int dx = GameScreen.directionDeltas[actor.top << 1];
			int dy = GameScreen.directionDeltas[(actor.top << 1) + 1];
			int tile = (objectMap[row + dy][col + dx] & 0xff) - 152;
			switch (tile) {
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
				// Only a closed door counts as something to interact with.
				for (int i = 0; i < doorX.length; i++) {
					if (col + dx == doorX[i] && row + dy == doorY[i] && doorOpen[i] == 0) {
						interactedTileId = tile;
						interactedTileNumber = i;
					}
				}
				break;
			case 58:
			case 59:
			case 60:
			case 61:
				interactedTileId = tile;
				break;
			// Code 62 starts SequenceScreen2 as soon as it is faced.
			case 62:
				interactedTileId = -2;
				GameScreen.pendingCommand = 130;
				subScreen = new SequenceScreen2();
				setState(3);
				break;
			default:
				break;
			}
			// Another actor within 12 pixels (144 squared) becomes the grab target if it is in
			// state 3, is visible in state 15, or slot 8 is in use.
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != actor) {
					int ox = sprites[i].width - actor.width;
					int oy = sprites[i].height - actor.height;
					if (ox * ox + oy * oy < 144 && (sprites[i].left == 3 || levelReloadFlag == 8
							|| sprites[i].visible && sprites[i].left == 15)) {
						interactedTileId = 57;
						grabbedActor = sprites[i];
					}
				}
			}
			// Pickups on the hero's own tile are collected: the item count rises, its text shows,
			// item 0 also restores a life up to 5, and the arrays close the gap.
			for (int i = 0; i < pickupCount; i++) {
				if (col == picX[i] && row == picY[i]) {
					popupDuration = 20;
					popupActionId = pickupTextIds[subMap[i]];
					actor.history[subMap[i]]++;
					if (subMap[i] == 0 && lives < 5) {
						lives++;
					}
					for (int j = i; j < pickupCount - 1; j++) {
						picX[j] = picX[j + 1];
						picY[j] = picY[j + 1];
						subMap[j] = subMap[j + 1];
					}
					pickupCount--;
				}
			}
			for (int i = 0; i < triggerTextId.length; i++) {
				if (!triggerShown[i] && col + dx == triggerCol[i] && row + dy == triggerRow[i]) {
					interactedTileNumber = i;
					setState(5);
				}
			}
			for (int i = 0; i < objectiveDone.length; i++) {
				if (!objectiveDone[i] && objectiveType[i] == 1
						&& (col == objectiveCol[i] && row == objectiveRow[i]
								|| col + dx == objectiveCol[i] && row + dy == objectiveRow[i])
						&& (objectivePrereq[i] == -1 || objectiveDone[objectivePrereq[i]])) {
					objectiveDone[i] = true;
					popupDuration = 20;
					popupActionId = 89;
				}
			}
		}
		// A frameDelay of 2 shows each frame for three ticks; at the end of the sequence a queued
		// nextState is applied once and the animation restarts.
		if (actor.delayCounter > 0) {
			actor.delayCounter = actor.delayCounter - 1;
		} else {
			actor.frameIndex++;
			if (actor.frameIndex >= actor.frameCount) {
				if (actor.nextState != -1) {
					setSpriteState(actor, actor.nextState);
					actor.nextState = -1;
				}
				actor.frameIndex = 0;
			}
			actor.delayCounter = actor.frameDelay;
		}
		// Redraws the body, the label line above alive or visible actors, and the 18-pixel mark
		// area above locked ones.
		markDirty(actor.width, actor.height, actor.frameWidth, actor.frameHeight);
		if (actor.alive || actor.visible) {
			markDirty(actor.width, actor.height - GameScreen.font.lineHeight, actor.frameWidth, actor.frameHeight);
		}
		if (actor.locked) {
			markDirty(actor.width, actor.height - 18, actor.frameWidth, 18);
		}
	}

	/**
	 * Sets actor.left and applies the entry effects of that sprite state: animation, targets,
	 * timers, drops and objective recounts. States that queue a nextState move on by themselves
	 * when updateActor reaches the end of the animation.
	 */
	public final void setSpriteState(ActorState actor, int newState) {
		int previous = actor.left;
		actor.left = newState;
		switch (newState) {
		// Removed actors only get the area they and their mark covered redrawn.
		case -1:
			markDirty(actor.width, actor.height - 16, actor.frameWidth, actor.frameHeight + 16);
			return;
		case 0:
		case 15:
			actor.target = null;
			actor.targetX = -1;
			actor.targetY = -1;
			setAnimation(actor, 72);
			return;
		// Firing animation by facing, then back to the previous state.
		case 1:
			switch (actor.top) {
			case 0:
				setAnimation(actor, 36);
				break;
			case 1:
				setAnimation(actor, 45);
				break;
			case 2:
				setAnimation(actor, 54);
				break;
			case 3:
				setAnimation(actor, 63);
				break;
			default:
				break;
			}
			actor.nextState = previous;
			return;
		case 2:
			setAnimation(actor, 77);
			actor.nextState = 3;
			return;
		// Down: the hero failing ends the level; otherwise a flipped actor only loses the flag,
		// locked or alive ones trigger objective recounts, a visible one fails the level, and a
		// locked one drops every item it carries at its tile.
		case 3:
			setAnimation(actor, 86);
			if (actor == hero) {
				GameScreen.resultTextId = 74;
				setState(6668);
				return;
			}
			if (actor.flipped) {
				actor.flipped = false;
			} else if (actor.locked || actor.alive) {
				// Type 4 needs every locked actor in state 3 and reports how many remain; type 5
				// needs every alive one in state 3.
				for (int i = 0; i < objectiveType.length; i++) {
					if (objectiveType[i] == 4) {
						int remaining = 0;
						objectiveDone[i] = true;
						for (int j = 0; j < sprites.length; j++) {
							if (sprites[j].locked && sprites[j].left != 3) {
								objectiveDone[i] = false;
								remaining++;
							}
						}
						if (objectiveDone[i]) {
							popupDuration = 20;
							popupActionId = 89;
						} else {
							popupDuration = 20;
							GameScreen.font.icons[1].setLength(0);
							GameScreen.font.icons[1].append(remaining);
							popupActionId = 94;
						}
					} else if (objectiveType[i] == 5) {
						objectiveDone[i] = true;
						for (int j = 0; j < sprites.length; j++) {
							if (sprites[j].alive && sprites[j].left != 3) {
								objectiveDone[i] = false;
							}
						}
						if (objectiveDone[i]) {
							popupDuration = 20;
							popupActionId = 89;
						}
					}
				}
			}
			if (actor.visible) {
				GameScreen.resultTextId = 73;
				setState(6668);
			}
			if (actor.locked) {
				// a defeated guard drops everything he carried
				for (int i = 0; i < actor.history.length; i++) {
					if (actor.history[i] != 0) {
						picX[pickupCount] = actor.width + 8 >> 4;
						picY[pickupCount] = actor.height + 8 >> 4;
						subMap[pickupCount] = i;
						pickupCount++;
						actor.history[i] = 0;
					}
				}
			}
			return;
		case 7:
			setAnimation(actor, 203);
			actor.nextState = 0;
			return;
		case 8:
			setAnimation(actor, 203);
			actor.nextState = 3;
			return;
		// Heads back to the home post saved in state and timer.
		case 13:
			actor.targetX = actor.state;
			actor.targetY = actor.timer;
			return;
		// The guard waits counter + 1 ticks before acting: 9 below threat 30, 6 below 60,
		// otherwise 3; chaseTimer allows 50 looks before it gives up.
		case 16:
			setAnimation(actor, 72);
			if (threatLevel < 30) {
				actor.counter = 8;
			} else if (threatLevel < 60) {
				actor.counter = 5;
			} else {
				actor.counter = 2;
			}
			actor.chaseTimer = 50;
			return;
		// The first actor in state 17 points the flow map at its target's tile, so target must be
		// set before this call.
		case 17: {
			actor.chaseTimer = 50;
			switch (actor.top) {
			case 0:
				setAnimation(actor, 0);
				break;
			case 1:
				setAnimation(actor, 9);
				break;
			case 2:
				setAnimation(actor, 18);
				break;
			case 3:
				setAnimation(actor, 27);
				break;
			default:
				break;
			}
			int chasers = 0;
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].left == 17) {
					chasers++;
				}
			}
			if (chasers == 1) {
				generateFlowLevel(actor.target.width + 8 >> 4, actor.target.height + 8 >> 4);
			}
			return;
		}
		default:
			return;
		}
	}

	/**
	 * Skipping a running animation lets callers set one every tick without restarting it.
	 */
	private void setAnimation(ActorState actor, int anim) {
		if (actor.animId == anim) {
			return;
		}
		actor.animId = anim;
		actor.frameCount = animPieces[anim] & 0xff;
		actor.frameDelay = animPieces[anim + 1];
		actor.delayCounter = actor.frameDelay;
		actor.frameIndex = 0;
	}

	/**
	 * Moves an actor with animation choice and wall sliding. States 1, 2, 3 and 7 and moves
	 * outside the map are ignored. Facing follows the move: dx < 0 gives 1, dx > 0 gives 3, dy < 0
	 * gives 0, dy > 0 gives 2.
	 */
	private void moveActor(ActorState actor, int newX, int newY) {
		if (actor.left != 2 && actor.left != 3 && actor.left != 1 && actor.left != 7) {
			if (newX >= 0 && newY >= 0 && newX < mapWidthPx && newY < mapHeightPx) {
				int dx = newX - actor.width;
				int dy = newY - actor.height;
				int anim = -1;
				// Actors neither locked nor visible walk, or carry in state 5; state 6 uses a
				// carried pose by facing; locked or visible actors use their own walk set; no
				// motion gives the idle animation 72.
				if (!actor.locked && !actor.visible) {
					if (actor.left == 5) {
						if (dx < 0) {
							actor.top = 1;
							anim = 156;
						} else if (dx > 0) {
							actor.top = 3;
							anim = 174;
						} else if (dy < 0) {
							actor.top = 0;
							anim = 147;
						} else if (dy > 0) {
							actor.top = 2;
							anim = 165;
						} else {
							switch (actor.top) {
							case 0:
								anim = 127;
								break;
							case 1:
								anim = 132;
								break;
							case 2:
								anim = 137;
								break;
							case 3:
								anim = 142;
								break;
							default:
								break;
							}
						}
					} else if (dx < 0) {
						actor.top = 1;
						anim = 9;
					} else if (dx > 0) {
						actor.top = 3;
						anim = 27;
					} else if (dy < 0) {
						actor.top = 0;
						anim = 0;
					} else if (dy > 0) {
						actor.top = 2;
						anim = 18;
					} else {
						anim = 72;
					}
				} else if (actor.left == 6) {
					switch (actor.top) {
					case 0:
						anim = 183;
						break;
					case 1:
						anim = 188;
						break;
					case 2:
						anim = 193;
						break;
					case 3:
						anim = 198;
						break;
					default:
						break;
					}
				} else if (dx < 0) {
					actor.top = 1;
					anim = 100;
				} else if (dx > 0) {
					actor.top = 3;
					anim = 118;
				} else if (dy < 0) {
					actor.top = 0;
					anim = 91;
				} else if (dy > 0) {
					actor.top = 2;
					anim = 109;
				} else {
					anim = 72;
				}
				if (anim != -1) {
					setAnimation(actor, anim);
				}
				// Collision box 15 pixels square around (x + 8, y + 13): newX 32, newY 16 gives
				// column 2 and rows 1 to 2.
				int centerX = newX + 8;
				int col = centerX >> 4;
				int leftCol = centerX - 7 >> 4;
				int rightCol = centerX + 7 >> 4;
				int centerY = newY + 6 + 7;
				int topRow = centerY - 7 >> 4;
				int bottomRow = centerY + 7 >> 4;
				if (actor.left != 6) {
					// slide along walls instead of stopping dead
					if (dy != 0) {
						// A wall at the left corner cancels dy and pushes 2 pixels right, at the
						// right corner 2 pixels left; a closed door in that row and the centre
						// column cancels the whole move.
						int row = dy < 0 ? topRow : bottomRow;
						if ((floorMap[row][leftCol] & 0xff) > 5 && (floorMap[row][leftCol] & 0xff) < 140) {
							newY = actor.height;
							newX += 2;
						}
						if ((floorMap[row][rightCol] & 0xff) > 5 && (floorMap[row][rightCol] & 0xff) < 140) {
							newY = actor.height;
							newX -= 2;
						}
						for (int i = 0; i < doorOpen.length; i++) {
							if (doorX[i] == col && doorY[i] == row && doorOpen[i] == 0) {
								return;
							}
						}
					}
					// Horizontal moves slide the same way, nudged 2 pixels down or up.
					if (dx != 0) {
						int sideCol = dx < 0 ? leftCol : rightCol;
						if ((floorMap[topRow][sideCol] & 0xff) > 5 && (floorMap[topRow][sideCol] & 0xff) < 140) {
							newX = actor.width;
							newY += 2;
						}
						if ((floorMap[bottomRow][sideCol] & 0xff) > 5
								&& (floorMap[bottomRow][sideCol] & 0xff) < 140) {
							newX = actor.width;
							newY -= 2;
						}
					}
				}
				// Old and new spots, plus any icon or label above, are marked so the old image is
				// erased.
				actor.prevX = actor.width;
				actor.prevY = actor.height;
				actor.width = newX;
				actor.height = newY;
				markDirty(actor.width, actor.height, actor.frameWidth, actor.frameHeight);
				markDirty(actor.prevX, actor.prevY, actor.frameWidth, actor.frameHeight);
				if (actor == hero && state == 0 && interactedTileId != -1) {
					markDirty(actor.width, actor.height - iconSize, iconSize, iconSize);
					markDirty(actor.prevX, actor.prevY - iconSize, iconSize, iconSize);
				}
				if (actor.alive || actor.visible) {
					markDirty(actor.width, actor.height - GameScreen.font.lineHeight, actor.frameWidth,
							actor.frameHeight);
					markDirty(actor.prevX, actor.prevY - GameScreen.font.lineHeight, actor.frameWidth,
							actor.frameHeight);
				}
				// The trail keeps the last 8 tiles entered, newest at 0.
				int tileX = actor.width + 8 >> 4;
				int prevTileX = actor.prevX + 8 >> 4;
				int tileY = actor.height + 8 >> 4;
				int prevTileY = actor.prevY + 8 >> 4;
				if (tileX != prevTileX || tileY != prevTileY) {
					// remember the last tiles visited so chasers can follow the trail
					for (int k = 7; k > 0; k--) {
						actor.trailRows[k] = actor.trailRows[k - 1];
						actor.trailCols[k] = actor.trailCols[k - 1];
					}
					actor.trailRows[0] = tileY;
					actor.trailCols[0] = tileX;
				}
			}
		}
	}

	/**
	 * Draws the current frame. The packed offset plus 32767 splits into two bytes, each minus 127:
	 * a stored -127 becomes 32640, giving offsets 0 and 1. The frame size is saved on the actor
	 * for markDirty.
	 */
	private void drawActor(ActorState actor, Graphics graphics) {
		if (actor.left == -1) {
			return;
		}
		short frame = animPieces[actor.animId + 3 + (actor.frameIndex << 1)];
		int offsets = animPieces[actor.animId + 3 + (actor.frameIndex << 1) + 1];
		offsets += 32767;
		int offX = (offsets >> 8 & 0xff) - 127;
		int offY = (offsets & 0xff) - 127;
		int x = actor.width + offX;
		int y = actor.height + offY;
		short srcX = spriteFrames[frame];
		short srcY = spriteFrames[frame + 1];
		actor.frameWidth = spriteFrames[frame + 2];
		actor.frameHeight = spriteFrames[frame + 3];
		GameScreen.drawClippedImage(graphics, GameScreen.images[8], viewX + x - camera[0], viewY + y - camera[1],
				actor.frameWidth, actor.frameHeight, srcX, srcY);
	}

	/**
	 * Draws marks above an actor: a question mark in states 16 and 13, an exclamation mark in 17
	 * or for a firing non-hero, text labels for alive and visible actors in state 0, and in
	 * hardMode text over the hero whose id is objectiveCol[0].
	 */
	private void drawActorOverlay(ActorState actor, Graphics graphics) {
		if (actor.left == -1) {
			return;
		}
		int x = viewX + actor.width - camera[0];
		int y = viewY + actor.height - camera[1];
		if (actor.left == 16 || actor.left == 17 || actor.left == 13 || actor.left == 1 && actor != hero) {
			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
			if (actor.left != 17 && (actor.left != 1 || actor == hero)) {
				// question mark over a searching guard
				graphics.setColor(16751103);
				graphics.fillRect(x + 7, y - 14, 6, 2);
				graphics.fillRect(x + 7 + 4, y - 12, 2, 2);
				graphics.fillRect(x + 7, y - 10, 6, 2);
				graphics.fillRect(x + 7, y - 8, 2, 2);
			} else {
				// exclamation mark over an attacking guard
				graphics.setColor(16711680);
				graphics.fillRect(x + 7, y - 12, 2, 6);
			}
			graphics.fillRect(x + 7, y - 4, 2, 2);
		}
		if (state == 0) {
			if (actor.alive) {
				graphics.setColor(255);
				graphics.setClip(viewX, viewY, viewWidth, viewHeight);
				GameScreen.font.drawStringById(graphics, x, y - GameScreen.font.lineHeight, 71);
			}
			if (actor.visible && actor != hero) {
				graphics.setColor(255);
				graphics.setClip(viewX, viewY, viewWidth, viewHeight);
				GameScreen.font.drawStringById(graphics, x, y - GameScreen.font.lineHeight, 70);
			}
		}
		if (hardMode && actor == hero) {
			graphics.setColor(255);
			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
			GameScreen.font.drawStringById(graphics, x + 3, y - GameScreen.font.lineHeight, objectiveCol[0]);
		}
	}

	/**
	 * Decides movement for one actor. Visible actors in state 0 walk 1 pixel per tick along arrow
	 * tiles; the rest applies only to locked actors, by sprite state: 0 walks and turns, 6 follows
	 * the hero, 13 returns home, 16 investigates and 17 chases.
	 */
	private void thinkActor(ActorState actor) {
		if (actor.visible && actor.left == 0) {
			// Arrow codes 19 to 22 under the actor set its facing; the sample column is taken at x
			// + 12 when facing 1 and x + 4 otherwise.
			int col = actor.width + (actor.top == 1 ? 12 : 4) >> 4;
			int row = actor.height + 8 >> 4;
			int aheadRow = row + GameScreen.directionDeltas[(actor.top << 1) + 1];
			switch ((objectMap[row][col] & 0xff) - 152) {
			case 19:
				actor.top = 1;
				break;
			case 20:
				actor.top = 2;
				break;
			case 21:
				actor.top = 3;
				break;
			case 22:
				actor.top = 0;
				break;
			default:
				break;
			}
			// Code 18 at aheadRow removes the actor: for the hero this wins the level, and for
			// another visible actor objective 3 is met once no visible actor remains.
			if ((objectMap[aheadRow][col] & 0xff) - 152 == 18) {
				setSpriteState(actor, -1);
				if (actor == hero) {
					GameScreen.currentScreen.setState(6667);
					GameScreen.resultTextId = 93;
				} else if (actor.visible) {
					for (int i = 0; i < objectiveType.length; i++) {
						if (objectiveType[i] == 3) {
							objectiveDone[i] = true;
							for (int j = 0; j < sprites.length; j++) {
								if (sprites[j].visible && sprites[j].left != -1) {
									objectiveDone[i] = false;
								}
							}
							if (objectiveDone[i]) {
								popupDuration = 20;
								popupActionId = 89;
							}
						}
					}
				}
			}
			moveActor(actor, actor.width + GameScreen.directionDeltas[actor.top << 1] * 1,
					actor.height + GameScreen.directionDeltas[(actor.top << 1) + 1] * 1);
		}
		if (!actor.locked) {
			return;
		}
		switch (actor.left) {
		case 0: {
			// Looks every third tick (thinkTimer 2, 1, 0). On sight it makes noise at the target
			// and goes to 13 for a locked target, to 17 with a sound in state 1, else to 16. On
			// look ticks a positive counter is decremented instead of stepping.
			if (actor.thinkTimer == 0) {
				actor.thinkTimer = 2;
				actor.target = findVisibleTarget(actor);
				if (actor.target != null) {
					actor.targetX = actor.target.width;
					actor.targetY = actor.target.height;
					makeNoise(actor.targetX, actor.targetY, 100);
					if (actor.target.locked) {
						setSpriteState(actor, 13);
					} else if (state == 1) {
						if (Config.soundEnabled) {
							GameScreen.soundManager.play(5);
						}
						setSpriteState(actor, 17);
					} else {
						setSpriteState(actor, 16);
					}
					return;
				}
				if (actor.counter > 0) {
					actor.counter--;
					return;
				}
			} else {
				actor.thinkTimer--;
			}
			int col = actor.width + 8 >> 4;
			int row = actor.height + 8 >> 4;
			boolean turned = false;
			// Turn codes 23 to 26: arriving with one facing turns and stands this tick with
			// counter 8, any other facing gets a fixed one; for 23, facing 3 becomes 0 and
			// anything else 1.
			switch ((objectMap[row][col] & 0xff) - 152) {
			case 23:
				if (actor.top == 3) {
					turned = true;
					actor.top = 0;
					break;
				}
				actor.top = 1;
				break;
			case 24:
				if (actor.top == 0) {
					turned = true;
					actor.top = 1;
					break;
				}
				actor.top = 2;
				break;
			case 25:
				if (actor.top == 1) {
					turned = true;
					actor.top = 2;
					break;
				}
				actor.top = 3;
				break;
			case 26:
				if (actor.top == 2) {
					turned = true;
					actor.top = 3;
					break;
				}
				actor.top = 0;
				break;
			default:
				break;
			}
			int stepX = GameScreen.directionDeltas[actor.top << 1];
			int stepY = GameScreen.directionDeltas[(actor.top << 1) + 1];
			if (turned) {
				actor.counter = 8;
				moveActor(actor, actor.width, actor.height);
			} else {
				moveActor(actor, actor.width + stepX, actor.height + stepY);
			}
			return;
		}
		// Carried actors sit 6 pixels behind the hero, facing the same way.
		case 6:
			actor.top = hero.top;
			moveActor(actor, hero.width - GameScreen.directionDeltas[actor.top << 1] * 6,
					hero.height - GameScreen.directionDeltas[(actor.top << 1) + 1] * 6);
			return;
		case 13: {
			// Looks every third tick for the hero or a visible actor; reaching the post switches
			// to state 0.
			if (actor.thinkTimer == 0) {
				actor.thinkTimer = 2;
				actor.target = findVisibleTarget(actor);
				if (actor.target != null && (actor.target.visible || actor.target == hero)) {
					actor.targetX = actor.target.width;
					actor.targetY = actor.target.height;
					makeNoise(actor.targetX, actor.targetY, 100);
					setSpriteState(actor, 16);
					return;
				}
			} else {
				actor.thinkTimer--;
			}
			if (actor.width == actor.state && actor.height == actor.timer) {
				setSpriteState(actor, 0);
			}
			// Distances are measured from the hero in state 0 or from the view centre otherwise;
			// snapping home needs both the actor and its post more than 100 pixels away.
			int refX;
			int refY;
			if (state == 0) {
				refX = hero.width;
				refY = hero.height;
			} else {
				refX = camera[0] + (viewWidth >> 1);
				refY = camera[1] + (viewHeight >> 1);
			}
			int dx = actor.width - refX;
			int dy = actor.height - refY;
			int homeDx = actor.state - refX;
			int homeDy = actor.timer - refY;
			// far from the player: snap straight back to the post
			if (dx * dx + dy * dy > 10000 && homeDx * homeDx + homeDy * homeDy > 10000) {
				actor.width = actor.state;
				actor.height = actor.timer;
				actor.top = actor.priority;
				setSpriteState(actor, 0);
				break;
			}
			// Otherwise wanders: 10 ticks of 2-pixel steps one way, then a random facing;
			// nextInt() % 4 lies in -3 to 3, so its absolute value gives 0 to 3.
			if (actor.counter > 0) {
				actor.counter--;
				if (actor.top != -1) {
					int stepX = GameScreen.directionDeltas[actor.top << 1];
					int stepY = GameScreen.directionDeltas[(actor.top << 1) + 1];
					moveActor(actor, actor.width + stepX * 2, actor.height + stepY * 2);
					break;
				}
			} else {
				actor.counter = 10;
				int randomDir = GameScreen.random.nextInt() % 4;
				actor.top = randomDir < 0 ? -randomDir : randomDir;
			}
			return;
		}
		case 16:
			// After the delay it looks every third tick: seeing the hero or a visible actor raises
			// the alarm by 20 and starts a chase, and 50 looks without sight send it home. It
			// moves 3 pixels per tick and goes home when no step is found.
			if (actor.counter < 0) {
				if (actor.thinkTimer == 0) {
					actor.thinkTimer = 2;
					actor.target = findVisibleTarget(actor);
					if (actor.target != null && (actor.target.visible || actor.target == hero)) {
						actor.targetX = actor.target.width;
						actor.targetY = actor.target.height;
						if (Config.soundEnabled) {
							GameScreen.soundManager.play(5);
						}
						raiseAlarm(20);
						setSpriteState(actor, 17);
						return;
					}
					if (actor.chaseTimer <= 0) {
						setSpriteState(actor, 13);
						return;
					}
					actor.chaseTimer--;
				} else {
					actor.thinkTimer--;
				}
				steerToTarget(actor);
				if (actor.top != -1) {
					moveActor(actor, actor.width + GameScreen.directionDeltas[actor.top << 1] * 3,
							actor.height + GameScreen.directionDeltas[(actor.top << 1) + 1] * 3);
					return;
				}
				setSpriteState(actor, 13);
				return;
			}
			actor.counter--;
			break;
		case 17:
			// Keeps chaseTimer at 50 while the target is seen; otherwise counts down, zeroed when
			// the target is in state 3, and gives up below 0. Each look also sends guards within
			// 64 pixels (4096 squared) to state 16 at the target.
			if (actor.thinkTimer == 0) {
				actor.thinkTimer = 2;
				ActorState seen = findVisibleTarget(actor);
				if (seen != null && (seen.visible || seen == hero)) {
					actor.target = seen;
					actor.targetX = actor.target.width;
					actor.targetY = actor.target.height;
					actor.chaseTimer = 50;
				} else {
					if (actor.target.left == 3) {
						actor.chaseTimer = 0;
					}
					actor.chaseTimer--;
					if (actor.chaseTimer < 0) {
						actor.target = null;
						setSpriteState(actor, 13);
						return;
					}
				}
				// call nearby guards to join the chase
				for (int i = 0; i < sprites.length; i++) {
					int dx = actor.width - sprites[i].width;
					int dy = actor.height - sprites[i].height;
					if (sprites[i].left != 17 && sprites[i].locked && dx * dx + dy * dy < 4096 && sprites[i].left != 2
							&& sprites[i].left != 3 && sprites[i].left != 6 && sprites[i].left != 1
							&& sprites[i].left != 16) {
						sprites[i].targetX = actor.target.width;
						sprites[i].targetY = actor.target.height;
						setSpriteState(sprites[i], 16);
					}
				}
			} else {
				actor.thinkTimer--;
			}
			// In the line of fire it shoots, and state 1 returns to 17 afterwards.
			if (inFiringLine(actor)) {
				setSpriteState(actor, 1);
				fireBullet(actor.width, actor.height, actor.top, 0);
				return;
			}
			steerToTarget(actor);
			if (actor.top != -1) {
				moveActor(actor, actor.width + GameScreen.directionDeltas[actor.top << 1] * 3,
						actor.height + GameScreen.directionDeltas[(actor.top << 1) + 1] * 3);
				return;
			}
			setSpriteState(actor, 13);
			return;
		default:
			break;
		}
	}

	/**
	 * The hero is checked first and, when seen in state 3, nothing is returned; otherwise the
	 * first seen actor in state 3 other than the looker, or visible actor in state 0.
	 */
	private ActorState findVisibleTarget(ActorState actor) {
		if (canSee(actor, hero.width, hero.height)) {
			if (hero.left == 3) {
				return null;
			}
			return hero;
		}
		for (int i = 0; i < sprites.length; i++) {
			if ((sprites[i].left == 3 && sprites[i] != actor || sprites[i].visible && sprites[i].left == 0)
					&& canSee(actor, sprites[i].width, sprites[i].height)) {
				return sprites[i];
			}
		}
		return null;
	}

	// Checks a three tile wide cone in front of the actor, stopped by walls and closed doors.
	private boolean canSee(ActorState actor, int x, int y) {
		// No facing sees nothing, and targets beyond 64 pixels (4096 squared) are ignored. Lanes
		// -1, 0 and 1 across the facing are walked 0 to 2 tiles ahead, stopping at the map edge, a
		// floor value from 5 to 139 or a closed door; a negative tile ends the whole check. A tile
		// sees the target when its top-left 8-pixel square overlaps the target's 8-pixel box.
		if (actor.top == -1) {
			return false;
		}
		int dx = x - actor.width;
		int dy = y - actor.height;
		if (dx * dx + dy * dy > 4096) {
			return false;
		}
		int col = actor.width + 8 >> 4;
		int row = actor.height + 8 >> 4;
		int stepX = GameScreen.directionDeltas[actor.top << 1];
		int stepY = GameScreen.directionDeltas[(actor.top << 1) + 1];
		int left = x;
		int right = x + 8;
		int top = y;
		int bottom = y + 8;
		for (int side = -1; side <= 1; side++) {
			boolean blocked = false;
			for (int dist = 0; dist <= (shortSight ? 1 : 2); dist++) {
				int c = col + (stepX == -1 ? -dist : stepX == 1 ? dist : side);
				int r = row + (stepY == -1 ? -dist : stepY == 1 ? dist : side);
				if (c < 0 || r < 0) {
					return false;
				}
				for (int d = 0; d < doorOpen.length; d++) {
					if (doorX[d] == c && doorY[d] == r && doorOpen[d] == 0) {
						blocked = true;
					}
				}
				if (c >= floorMap[0].length || r >= floorMap.length
						|| (floorMap[r][c] & 0xff) >= 5 && (floorMap[r][c] & 0xff) < 140 || blocked) {
					break;
				}
				if (left <= (c << 4) + 8 && c << 4 <= right && top <= (r << 4) + 8 && r << 4 <= bottom) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets actor.top to the next step towards the target, or -1 for none. Under 16 pixels it faces
	 * a side of the target with two open floor tiles; under 20 it faces the target; further away
	 * it follows the target's trail, or else the flow map.
	 */
	private void steerToTarget(ActorState actor) {
		int col = actor.width + 8 >> 4;
		int row = actor.height + 8 >> 4;
		if (actor.target != null) {
			int dx = actor.width - actor.target.width;
			int dy = actor.height - actor.target.height;
			int distSq = dx * dx + dy * dy;
			if (distSq < 256) {
				int targetCol = actor.target.width + 8 >> 4;
				int targetRow = actor.target.height + 8 >> 4;
				if (floorMap[targetRow][targetCol - 1] < 5 && floorMap[targetRow][targetCol - 2] < 5) {
					actor.top = 1;
				} else if (floorMap[targetRow][targetCol + 1] < 5 && floorMap[targetRow][targetCol + 2] < 5) {
					actor.top = 3;
				} else if (floorMap[targetRow - 1][targetCol] < 5 && floorMap[targetRow - 2][targetCol] < 5) {
					actor.top = 0;
				} else {
					if (floorMap[targetRow + 1][targetCol] >= 5 || floorMap[targetRow + 2][targetCol] >= 5) {
						return;
					}
					actor.top = 2;
				}
				return;
			}
			// A target at least 4 below (dy <= -4) gives 2, 12 or more above gives 0, otherwise
			// left or right by dx.
			if (distSq < 400) {
				if (dy <= -4) {
					actor.top = 2;
				} else if (dy >= 12) {
					actor.top = 0;
				} else if (dx < 0) {
					actor.top = 1;
				} else {
					actor.top = 3;
				}
				return;
			}
			int targetCol = actor.target.width + 8 >> 4;
			int targetRow = actor.target.height + 8 >> 4;
			int colDiff = col - targetCol;
			int rowDiff = row - targetRow;
			int trailDir = 0;
			int[] dirs = new int[2];
			dirs[0] = colDiff < 0 ? 3 : 1;
			dirs[1] = rowDiff < 0 ? 2 : 0;
			boolean onTrail = false;
			int trailIndex = -1;
			// follow the target's recent footsteps when standing on or next to them
			for (int k = 0; k < 8; k++) {
				if (row == actor.target.trailRows[k] && col == actor.target.trailCols[k]) {
					trailIndex = k;
					break;
				}
				if (row - 1 == actor.target.trailRows[k] && col == actor.target.trailCols[k]) {
					trailIndex = k;
					break;
				}
				if (row + 1 == actor.target.trailRows[k] && col == actor.target.trailCols[k]) {
					trailIndex = k;
					break;
				}
				if (row == actor.target.trailRows[k] && col - 1 == actor.target.trailCols[k]) {
					trailIndex = k;
					break;
				}
				if (row == actor.target.trailRows[k] && col + 1 == actor.target.trailCols[k]) {
					trailIndex = k;
					break;
				}
			}
			// A trail tile on the same row gives 1 when it lies at a lower column, 3 otherwise; on
			// another row 0 when above, 2 otherwise. Actor at row 5 column 7 with trail tile row 5
			// column 6 gives 1.
			if (trailIndex >= 0) {
				trailDir = row - actor.target.trailRows[trailIndex] == 0
						? col - actor.target.trailCols[trailIndex] > 0 ? 1 : 3
						: row - actor.target.trailRows[trailIndex] > 0 ? 0 : 2;
				onTrail = true;
			}
			if (onTrail) {
				actor.top = trailDir;
				return;
			}
			actor.targetX = actor.target.width;
			actor.targetY = actor.target.height;
		}
		// An unreached tile stops the actor and rebuilds the flow map from here. Otherwise a
		// neighbour with a smaller distance other than the source (value 1) is chosen, and with
		// several the last direction checked wins.
		byte dist = flowFill[row][col];
		if (dist == -1) {
			actor.top = -1;
			generateFlowLevel(col, row);
			return;
		}
		int best = -1;
		for (int dir = 0; dir < 4; dir++) {
			int c = col + GameScreen.directionDeltas[dir << 1];
			int r = row + GameScreen.directionDeltas[(dir << 1) + 1];
			if (flowFill[r][c] > 1 && flowFill[r][c] < dist) {
				best = dir;
			}
		}
		actor.top = best;
	}

	/**
	 * True when the target is on the bullet's path: the actor on screen unless aiming, the target
	 * not in state 3, and aligned with the facing. Facing 0 needs it within 8 pixels sideways and
	 * more than 16 above; facing 1 needs it 8 or more to the left with dy between -4 and 12.
	 */
	private boolean inFiringLine(ActorState actor) {
		if (state != 1 && !actor.onScreen) {
			return false;
		}
		if (state != 1 && (actor.width < camera[0] || actor.height < camera[1] || actor.width > camera[0] + viewWidth
				|| actor.height > camera[1] + viewHeight)) {
			return false;
		}
		if (actor.target.left == 3) {
			return false;
		}
		int dx = actor.width - actor.target.width;
		int absDx = dx < 0 ? -dx : dx;
		int dy = actor.height - actor.target.height;
		switch (actor.top) {
		case 0:
			return absDx < 8 && dy > 16;
		case 1:
			return dy > -4 && dy < 12 && dx >= 8;
		case 2:
			return absDx < 8 && dy < 0;
		case 3:
			return dy > -4 && dy < 12 && dx <= -8;
		default:
			return false;
		}
	}

	/**
	 * Five alarms of 20 reach the 100 that update treats as failure.
	 */
	private void raiseAlarm(int amount) {
		threatLevel += amount;
		flashTimer = 20;
		GameScreen.repaintNeeded = true;
		GameScreen.clearNeeded = true;
	}

	/**
	 * Drawn only on full repaint: the highlighted slot's description, four frames for slots 1 to 4
	 * right to left with icons packed for those held, and a column of held slots from 5 up stacked
	 * upward from y 69, marked beside the highlighted one.
	 */
	private void drawItemMenu(Graphics graphics) {
		if (!GameScreen.repaintNeeded) {
			return;
		}
		graphics.setColor(4421339);
		graphics.setClip(0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 26);
		graphics.fillRect(0, 16, GameScreen.screenWidth, GameScreen.screenHeight - 26);
		GameScreen.font.scale = 10;
		int boxHeight = (GameScreen.font.scale + 1) * GameScreen.font.lineHeight;
		graphics.setColor(0);
		graphics.fillRect(14, 18, 159, boxHeight);
		graphics.setColor(13500416);
		graphics.drawRect(16, 20, 160, boxHeight - 2);
		GameScreen.font.wrapWidth = GameScreen.screenWidth - 6;
		GameScreen.font.drawStringById(graphics, 20, 24, itemTextIds[selectedSlot]);
		int slotX = GameScreen.screenWidth - 16;
		int listY = 69;
		int iconX = slotX + 5;
		int slotY = 18 + boxHeight - 8;
		for (int i = 0; i < 4; i++) {
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(slotX, slotY, 15, 15);
			graphics.setColor(13500416);
			graphics.drawRect(slotX, slotY, 15, 15);
			slotX -= 16;
			if (hero.history[i + 1] != 0) {
				int iconOffset = (i + 1) * iconSize;
				graphics.setClip(iconX, slotY + 4, iconSize, iconSize);
				ClippedDraw.drawImageClipped(graphics, GameScreen.images[18], iconX, slotY + 4 - iconOffset, 20);
				iconX -= 16;
			}
		}
		for (int i = 5; i < hero.history.length; i++) {
			if (hero.history[i] != 0) {
				graphics.setClip(0, listY, 32, 16);
				graphics.setColor(0);
				graphics.fillRect(0, listY, 16, 15);
				graphics.setColor(13500416);
				graphics.drawRect(0, listY, 16, 15);
				if (i == selectedSlot) {
					graphics.setColor(0);
					graphics.fillRect(16, listY + 1, 1, 14);
				}
				int iconOffset = i * iconSize;
				graphics.setClip(5, listY + 4, iconSize, iconSize);
				ClippedDraw.drawImageClipped(graphics, GameScreen.images[18], 5, listY + 4 - iconOffset, 20);
				listY -= 16;
			}
		}
	}

	/**
	 * Question box: the text, then two answer rows (ids 23 and 24) with a bar behind the one
	 * menuRow selects.
	 */
	private static void drawQuestion(Graphics graphics, int textId) {
		int margin = GameScreen.screenWidth >> 3;
		GameScreen.font.wrapWidth = GameScreen.screenWidth - margin - 8;
		GameScreen.font.scale = 4;
		int textHeight = GameScreen.font.lineHeight * 4 + (GameScreen.font.lineHeight >> 1);
		int yesY = 35 + textHeight;
		int noY = 35 + textHeight + GameScreen.font.lineHeight;
		SequenceScreen.drawFrame(graphics, (GameScreen.screenWidth >> 3) - 4, 35, GameScreen.screenWidth - (margin << 1),
				textHeight + GameScreen.font.lineHeight * 3);
		GameScreen.font.drawStringById(graphics, margin, 38, textId);
		graphics.setColor(16711680);
		graphics.fillRect(margin, menuRow == 0 ? yesY : noY, GameScreen.screenWidth - (margin << 1) - 8,
				GameScreen.font.lineHeight);
		GameScreen.font.drawStringById(graphics, margin, yesY, 23);
		GameScreen.font.drawStringById(graphics, margin, noY, 24);
	}

	/**
	 * Framed message box sized for eight text lines.
	 */
	private static void drawMessage(Graphics graphics, int textId) {
		GameScreen.font.wrapWidth = GameScreen.screenWidth - 4 - 10;
		GameScreen.font.scale = 7;
		int boxHeight = GameScreen.font.lineHeight * (GameScreen.font.scale + 1);
		SequenceScreen.drawFrame(graphics, 8, 20, GameScreen.screenWidth - 16, boxHeight);
		GameScreen.font.drawStringById(graphics, 14, 28, textId);
	}

	/**
	 * Results table of time, threat, lives and level score, right-aligned to the margin, then a
	 * rule and a total that is the level score in training and the banked total otherwise.
	 */
	private static void drawResults(Graphics graphics) {
		int margin = GameScreen.screenWidth >> 3;
		SequenceScreen.redrawBackground = true;
		SequenceScreen.drawBackground(graphics);
		GameScreen.font.drawStringById(graphics, (GameScreen.screenWidth >> 1) - (GameScreen.font.getWidthById(47) >> 1), 15, 47);
		int timeWidth = GameScreen.font.measureWidth(GameScreen.timeText);
		GameScreen.font.drawStringById(graphics, margin, 35, 75);
		GameScreen.font.drawBuffer(graphics, GameScreen.screenWidth - margin - timeWidth, 35, GameScreen.timeText);
		int y = 35 + GameScreen.font.lineHeight;
		GameScreen.font.drawStringById(graphics, margin, y, 58);
		numberBuffer.setLength(0);
		numberBuffer.append(threatLevel);
		int threatWidth = GameScreen.font.measureWidth(numberBuffer);
		GameScreen.font.drawBuffer(graphics, GameScreen.screenWidth - margin - threatWidth, y, numberBuffer);
		y += GameScreen.font.lineHeight;
		GameScreen.font.drawStringById(graphics, margin, y, 59);
		numberBuffer.setLength(0);
		numberBuffer.append(lives);
		int livesWidth = GameScreen.font.measureWidth(numberBuffer);
		GameScreen.font.drawBuffer(graphics, GameScreen.screenWidth - margin - livesWidth, y, numberBuffer);
		y += GameScreen.font.lineHeight;
		GameScreen.font.drawStringById(graphics, margin, y, 78);
		numberBuffer.setLength(0);
		numberBuffer.append(score);
		int scoreWidth = GameScreen.font.measureWidth(numberBuffer);
		GameScreen.font.drawBuffer(graphics, GameScreen.screenWidth - margin - scoreWidth, y, numberBuffer);
		y += GameScreen.font.lineHeight;
		graphics.setColor(16777215);
		graphics.fillRect(margin, y, GameScreen.screenWidth - (margin << 1), 1);
		y += GameScreen.font.lineHeight >> 1;
		GameScreen.font.drawStringById(graphics, margin, y, 77);
		if (SequenceScreen.sceneActive) {
			numberBuffer.setLength(0);
			numberBuffer.append(score);
		} else {
			numberBuffer.setLength(0);
			numberBuffer.append(GameScreen.totalScore);
		}
		int totalWidth = GameScreen.font.measureWidth(numberBuffer);
		GameScreen.font.drawBuffer(graphics, GameScreen.screenWidth - margin - totalWidth, y, numberBuffer);
	}

	/**
	 * Adds the tick to elapsedParts and shows the time left, failing the level past parTime; par
	 * 120 with 75 seconds used shows 0 minutes 45 seconds.
	 */
	private void updateClock() {
		GameScreen.advanceTimer(elapsedParts, -1);
		int elapsed = elapsedParts[1] * 60 + elapsedParts[2];
		if (elapsed > parTime) {
			GameScreen.resultTextId = 22;
			setState(6668);
			return;
		}
		GameScreen.timeText.setLength(0);
		BitmapFont.appendHms((parTime - elapsed) / 60, (parTime - elapsed) % 60, GameScreen.timeText);
	}

	/**
	 * Returns to SequenceScreen in its state 4, clearing the in-game images and starting to load
	 * image set 17, then plays a sound and unpauses.
	 */
	private static void finishLevel() {
		SequenceScreen.instance.setState(4);
		GameScreen.clearImages();
		BaseCanvas.resetSoftKeys();
		GameScreen.startImageLoading(GameScreen.loadShortArray("/seq.bin", 17));
		GameScreen.incrementalLoad = true;
		SequenceScreen.dirty = true;
		GameScreen.setScreen(SequenceScreen.instance, false);
		if (Config.soundEnabled) {
			GameScreen.soundManager.play(1);
		}
		GameScreen.unpause();
	}

	/**
	 * Names a new high score first when one was recorded, otherwise returns to the menu; either
	 * way progress is reset and saved.
	 */
	private void endGame() {
		if (textSlot != -1) {
			setState(11);
		} else {
			finishLevel();
		}
		GameScreen.totalScore = 0;
		GameScreen.continuesLeft = 3;
		GameScreen.unlockedLevel = 0;
		GameScreen.saveGame();
	}

	/**
	 * Fills the screen with black bars top and bottom and six stripes of heights 7, 4, 1, 1, 4, 7,
	 * separated by gaps of (screenHeight - 44) / 7.
	 */
	public static void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(927350);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, 10);
		graphics.fillRect(0, GameScreen.screenHeight - 10, GameScreen.screenWidth, 10);
		graphics.setColor(9043968);
		graphics.fillRect(0, 4, GameScreen.screenWidth, 1);
		graphics.fillRect(0, GameScreen.screenHeight - 4, GameScreen.screenWidth, 1);
		int stripeHeight = 7;
		int gap = (GameScreen.screenHeight - 20 - 24) / 7;
		int y = gap + 10;
		graphics.setColor(3097996);
		for (int i = 0; i < 6; i++) {
			graphics.fillRect(0, y, GameScreen.screenWidth, stripeHeight);
			y += gap + stripeHeight;
			if (i < 2) {
				stripeHeight -= 3;
			} else if (i != 2) {
				stripeHeight += 3;
			}
		}
	}
}
