/*
 * Runs a tile-based, turn-based battle game on a full-screen canvas, from splash and loading
 * screens through a main menu, map play, action menus, saving and end-of-battle fades. A
 * background thread calls runGameState once per frame, which dispatches on screenState to one
 * update step, then repaints, and paint dispatches on the same screenState to a matching painter.
 * Game logic shares static state with Player (the unit registry, cursor, active unit, reach map
 * and command step) and with Action.queue, which applyEvents runs each frame before merging the
 * additions and removals made while it ran. Key presses are remapped to digit codes and held in
 * keyCode and lastKey, and loading, saving and fades advance loadPhase by one per frame up to 16.
 * Map, unit and action data come from packed resource files, and progress is kept in a record
 * store of six records.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas
		implements CommandListener, Runnable {
	/**
	 * Chooses both the per-frame step in runGameState and the painter in paint. Values used here:
	 * 0 splash, 1 image loading, 2 menu, 3 pre-load wait, 4 and 7 map play, 5 action menu, 8
	 * saving, 9 round loading, 10 a help or about form, 11 fade text, 52 the attack-or-rest menu.
	 */
	private static int screenState = 0;
	/**
	 * Screen state restored when the in-game menu is closed by item 0 or the right soft key;
	 * runLoadingStep sets it once a round has loaded.
	 */
	private int lastScreenState = screenState;
	private static short screenWidth = 128;
	private static short screenHeight = 128;
	private static short centerX;
	private static short centerY;
	/**
	 * Whole tiles that fit on screen, with partial tiles dropped: a 176-px width gives 11 across
	 * and 5 for the half count.
	 */
	private static byte tilesWide;
	private static byte tilesHigh;
	private static byte halfTilesWide;
	private static byte halfTilesHigh;
	/**
	 * Sixteen-pixel tiles. Much of the code multiplies and divides by this with shifts by 4, so
	 * those shifts must change together with it.
	 */
	private static int tileSize = 16;

	/**
	 * Camera focus of the previous paint. When it differs, paintMap widens the drawn tile range by
	 * one tile on each side of the moving axis so the scroll shows no gaps.
	 */
	private static int lastCamX = 0;
	private static int lastCamY = 0;

	/**
	 * Pixel amount the map is shifted by before drawing, so map coordinates land in screen space.
	 */
	private static int camOffsetX;
	private static int camOffsetY;

	/**
	 * Holds the camera focus pixel at the start of paintMap, then is reused as the running draw
	 * position for tiles and sprites.
	 */
	private static int camTileX;
	private static int camTileY;

	/**
	 * First and last tiles drawn, inclusive; pixelX and pixelY hold the first tile's pixel
	 * position.
	 */
	private static int viewStartX;
	private static int viewStartY;

	private static int pixelX;
	private static int pixelY;

	private static int viewEndX;
	private static int viewEndY;

	/**
	 * Set to 1 on the axis the camera moved along. Horizontal movement is tested first, so at most
	 * one of the two is set per paint.
	 */
	private static byte scrollDx;
	private static byte scrollDy;

	/**
	 * Rebuilt in each paint by splitting the registry into effect sprites (kind 3), text labels
	 * (kind 4) and units (kind 0, then sorted by height).
	 */
	private static Vector visibleUnits = null;
	private static Vector skillUnits = null;
	private static Vector labelUnits = null;
	private static Vector sortedUnits = null;

	/**
	 * Picture shown above story text on the rounds listed in insertFrames. It is loaded once per
	 * round and dropped by startNextRound so the next round loads its own.
	 */
	private static Image insertImage = null;
	private static int insertFrames[] = { 1, 3, 5, 7, 16, 21 };

	private static Command backCommand = null;
	private static Command secondCommand = null;

	/**
	 * Read from the third byte of record 2. When set, loading continues a round from the saved
	 * units and actions in records 3 to 6 instead of from the resource packs.
	 */
	private boolean resumeFlag = false;

	private static final int NONE = 0;
	/**
	 * keyCode stays set while a key is held and is cleared on release, so cursor movement repeats
	 * each frame. lastKey is a one-shot that run clears after every frame.
	 */
	private int keyCode = NONE;
	private int lastKey = NONE;

	/**
	 * Info bar text, rebuilt only when the active unit's type, life or damage differs from the
	 * cached values, so the strings are not built again on every paint.
	 */
	private static String infoTitle = null;
	private static String infoText = null;
	private static String[] wrappedLines = null;
	private static byte lastInfoId = 0;
	private static byte lastInfoLife = 0;
	private static byte lastInfoAttack = 0;
	/**
	 * Last result of checkQueue. While it is 3, the map-play step waits for running actions to
	 * finish.
	 */
	private static int battleState = 0;
	/**
	 * The run loop keeps going only while this field refers to its own thread, so stopThread, or a
	 * new startThread, ends the old loop after its current frame.
	 */
	private static Thread gameThread = null;
	/**
	 * activateMenuItem and the menu stepping rely on this index order: items 0 to 2 are enabled
	 * only when the menu was opened from play, and item 4 needs a round save.
	 */
	private static final String menuItems[] = { "恢复", "保存", "胜利条件", "新游戏", "读取",
			"帮助", "关于", "退出" };
	/**
	 * Handled by index in handleActionMenu: 0 picks a target, 1 chooses a destination, 2 rests, 3
	 * ends the side's turn and 4 closes the menu.
	 */
	private static final String actionItems[] = { "攻击", "移动", "休息", "结束", "返回" };
	/**
	 * Shown after a move and handled in handleMoveMenu: index 0 picks a target and 1 rests.
	 */
	private static final String attackItems[] = { "攻击", "休息" };
	private static Font font = Font.getDefaultFont();
	private static int lineHeight = font.getHeight();
	/**
	 * These defaults assume a 128-px square screen, and computeLayout recomputes them from the
	 * real size. Two text lines plus 6 px of border, so a 12-px font gives 30.
	 */
	private static int menuBoxHeight = lineHeight * 2 + 6;
	private static int infoY = screenHeight - menuBoxHeight;
	private static int infoHeight = lineHeight * 2 + 6;
	private static int infoBottomY = screenHeight - infoHeight;
	private static int menuY = (screenHeight - font.getHeight()) >> 1;
	/**
	 * One line per main menu item plus border. Eight items with a 12-px font give 102, which
	 * computeLayout caps at the screen height.
	 */
	private static int panelHeight = lineHeight * menuItems.length + 6;
	private static int panelY = screenHeight - panelHeight;
	private static int panelWidth;
	private static int panelX;
	private static GameMidlet midlet;
	/**
	 * Set by paintMap and false only when the view is pinned at the map's bottom edge. While true,
	 * dialog boxes, choices, the info bar and the action menu are drawn at the bottom of the
	 * screen; otherwise they go to the top.
	 */
	public static boolean atTopHalf = false;
	/**
	 * Set by paintMap and false only when the view is pinned at the map's right edge. While true,
	 * the action menu is drawn at the right of the screen.
	 */
	public static boolean atLeftEdge = false;
	/**
	 * Tells paintMap to refill the reach map from the active unit before drawing move tiles. It is
	 * set when destination choice starts and when a refused tile is picked.
	 */
	public static boolean needsRedraw = false;
	/**
	 * Toggled every animPeriod cursor paints, which switches between the two plain cursor frames.
	 */
	public static boolean blinkState = false;
	private static byte animTick = 0;
	private static byte animPeriod = 8;
	/**
	 * Shared by the main menu, the two action menus and the scroll position of the objectives
	 * text, so each screen resets it when it opens.
	 */
	private byte menuIndex = 0;
	private boolean pendingResume = false;
	/**
	 * When set, the next idle play frame selects the unit under the cursor. Each cursor move sets
	 * it again.
	 */
	private static boolean selectPending = true;
	/**
	 * Tile the active unit stood on before moving, restored when the move is undone from the
	 * attack-or-rest menu.
	 */
	private static byte savedV = 0;
	private static byte savedU = 0;
	private static long sleepMillis = 0L;
	/**
	 * Map tile sheets. A tile byte picks a sheet with its high bits and a 16-px column with its
	 * low three bits.
	 */
	private Image[] mapImages = null;
	/**
	 * Unit sprite strips indexed by subtype, with their heights in frameHeights. Each strip holds
	 * 16-px frames, two per facing.
	 */
	private Image[] unitFrames = new Image[12];
	private Image[] skillImages = new Image[4];
	private Image arrowImage = null;
	private Image selectFrameA;
	private Image selectFrameB;
	private Image selectFrameC;
	private Image moveImageA;
	private Image moveImageB;
	private Image menuImage;
	private Image attackImage;
	/**
	 * Border pieces drawn by paintPanel. menuBoxCorner, menuBoxTop, menuBoxBottomLeft and
	 * menuBoxBottom go in the top-left, top-right, bottom-left and bottom-right corners;
	 * menuBoxFill repeats along the horizontal edges and menuBoxEdge along the vertical ones.
	 */
	private static Image menuBoxCorner;
	private static Image menuBoxTop;
	private static Image menuBoxBottomLeft;
	private static Image menuBoxBottom;
	private static Image menuBoxFill;
	private static Image menuBoxEdge;
	/**
	 * Wraps to 0 at 100000 so it cannot overflow.
	 */
	private int frameCounter = 0;
	/**
	 * Side whose turn it is. advanceTurnOrder passes turns from 0 to 2 to 1 and back to 0. While
	 * it is not 0, moveAlongPath runs in place of the cursor and command keys.
	 */
	private static byte moveTurn = 0;
	/**
	 * Indexed [row][column], that is [y][x], while Player.reachMap is indexed [x][y]; mixing the
	 * two orders swaps the axes.
	 */
	private static byte[][] tileMap = null;
	/**
	 * Counts down on each map paint. When it drops below 0 it is reset to 1 and the cursor's
	 * animFrame flips, so the flip happens every third paint.
	 */
	private static int scrollTimer = 0;
	/**
	 * One-based position, among the enemies in attack range, of the target that the next
	 * findTargetInRange call returns. Direction keys advance it.
	 */
	private static int reachCount;
	/**
	 * Set by findTargetInRange and by the neighbour test in handleGameInput. When false, the
	 * attack and move menu items are greyed out and skipped.
	 */
	private static boolean hasAttackOption = false;
	private static boolean hasMoveOption = false;
	public static final Random random = new Random();
	public final int[] frameHeights = { 22, 18, 16, 20, 20, 16, 16, 16, 20,
			20, 16, 20 };
	/**
	 * Eight greys from white downward in equal steps, used by paintFadeText.
	 */
	private int[] grayPalette = { 16777215, 14737632, 12632256, 10526880,
			8421504, 6316128, 4210752, 2105376 };
	/**
	 * Target frame length in milliseconds. After each frame, run waits out the remainder.
	 */
	private static int frameMillis = 60;
	/**
	 * True when the menu was opened from play. It enables items 0 to 2 and selects the panel
	 * layout instead of the title layout.
	 */
	private boolean inMenu = false;
	private Image cmccImage;
	private Image titleImage;
	/**
	 * Splash step for loadNextImage, counting from 0 to 3.
	 */
	private byte loadStep = 0;
	private static final byte MAX_LOAD_STEPS = 16;
	/**
	 * Frame counter shared by the loading, saving and fade screens. Each step advances it up to
	 * 16, where that screen finishes. It starts at -1, so the first image-loading frame does no
	 * work.
	 */
	private byte loadPhase = -1;
	/**
	 * Lock the run loop waits on between frames. keyPressed notifies it, so a key press ends the
	 * wait early.
	 */
	public Integer frameLock = new Integer(0);
	/**
	 * Type of the unit to focus when a saved round resumes, read from the first byte of record 2.
	 */
	private byte savedStage = 0;
	/**
	 * One-based round number; round n uses entry n-1 of each resource pack section.
	 */
	private byte roundNo = 1;
	/**
	 * Next step after a save or fade. A value of 1 makes runSaveStep also store units and actions,
	 * 3 makes saveRound store the following round, and paint shows different end text for 4 and 5.
	 */
	private byte pendingPhase;
	private RecordStore saveStore = null;
	private static final String storeName = "tang";
	/**
	 * True when record 2 holds more than one byte, meaning saveRound has written it. It enables
	 * the load item.
	 */
	private boolean hasRoundSave = false;
	/**
	 * Greys out the save item while set; it is cleared when the menu returns to play.
	 */
	private boolean noFinishedMoves = false;
	private static final byte MAX_STEPS = 94;
	/**
	 * Life regained by resting.
	 */
	private static final byte REST_GAIN = 5;
	/**
	 * Number of chained messages queued so far. Each chained message starts 5 ticks after the
	 * previous one.
	 */
	private static int messageCount = 0;
	private static int idleFrames = 0;
	private static boolean wasEndFlag = false;
	private static final byte MENU_ITEM_0 = 0;
	private static final byte MENU_ITEM_1 = 1;
	private static final byte MENU_ITEM_2 = 2;
	private static final byte MENU_ITEM_3 = 3;
	private static final byte MENU_ITEM_4 = 4;
	private static final byte MENU_ITEM_5 = 5;
	private static final byte STATE_MAX = 52;
	private static final byte MENU_ITEM_6 = 6;
	private static final byte MENU_ITEM_7 = 7;
	private static final byte MENU_ITEM_8 = 8;
	private static final byte MENU_ITEM_9 = 9;
	private static final byte MENU_ITEM_10 = 10;
	private static final byte MENU_ITEM_11 = 11;
	private static final byte MENU_ITEM_12 = 12;
	private static final byte MODE_ONE = 1;
	private static final byte MODE_THREE = 3;
	private static final byte MODE_FOUR = 4;
	private static final byte MODE_FIVE = 5;
	private static final byte FLAG_ONE = 1;
	private static final byte FLAG_TWO = 2;

	/**
	 * The full-screen size is known here, so layout is computed in the constructor. The store is
	 * prepared first so hasRoundSave is ready before the menu greys out its load item.
	 */
	public BattleCanvas(GameMidlet la) {
		DeviceControl.setLights(0, 100);
		midlet = la;
		prepareStore();
		computeLayout();
	}

	/**
	 * Assigning a new thread makes any earlier loop stop at its next check, because that loop no
	 * longer matches gameThread.
	 */
	public synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * Derives tile counts and box positions from the real screen size. The menu panel is at least
	 * half the screen wide plus 16 px of border: on a 128-px screen with a short first item it is
	 * 80 px wide at x 24.
	 */
	private void computeLayout() {
		int fullWidth = getWidth();
		int fullHeight = getHeight();
		screenWidth = (short) fullWidth;
		screenHeight = (short) fullHeight;
		centerX = (short) (screenWidth >> 1);
		centerY = (short) (screenHeight >> 1);
		tilesWide = (byte) (screenWidth / 16);
		tilesHigh = (byte) (screenHeight / 16);
		halfTilesWide = (byte) (tilesWide >> 1);
		halfTilesHigh = (byte) (tilesHigh >> 1);
		lineHeight = font.getHeight();
		menuBoxHeight = lineHeight * 2 + 6;
		infoY = screenHeight - menuBoxHeight;
		infoHeight = lineHeight * 2 + 6;
		infoBottomY = screenHeight - infoHeight;
		menuY = (screenHeight - font.getHeight()) >> 1;
		panelHeight = lineHeight * menuItems.length + 6;
		if (panelHeight > screenHeight)
			panelHeight = screenHeight;
		panelY = screenHeight - panelHeight;
		panelWidth = font.stringWidth(menuItems[0]);
		if (panelWidth < screenWidth / 2)
			panelWidth = screenWidth / 2;
		panelWidth += 16;
		panelX = (screenWidth - panelWidth) / 2;
	}

	/**
	 * Reads a byte for the width and a byte for the height, then one row of width bytes per row,
	 * giving a [height][width] array. On an exception it returns whatever was built so far.
	 */
	private static byte[][] readTileMap(InputStream stream) {
		byte[][] bs = null;
		try {
			int read = stream.read();
			int read1 = stream.read();
			bs = new byte[read1][read];
			for (int i = 0; i < read1; i++) {
				stream.read(bs[i], 0, read);
			}
			stream.close();
			return bs;
		} catch (Exception e1) {
		}
		return bs;
	}

	/**
	 * Computes a path toward (x, y) and refuses when the value left at the unit's own tile exceeds
	 * half its moves. Otherwise the answer is whether (x, y) itself can be entered.
	 */
	private boolean isReachable(Player unit, int x, int y) {
		computeReachMap(unit, x, y);
		if (Player.reachMap[unit.tileX][unit.tileY] > (unit.moves / 2))
			return false;
		return isWalkable(x, y, (byte) 99);
	}

	/**
	 * Off-map tiles and tiles holding a living unit block. Tile values 0 to 2, 10 to 11 and 17 to
	 * 31 can be entered; all other values cannot.
	 */
	private static boolean isWalkable(int i, int j, byte byte0) {
		if (i < 0 || j < 0 || j >= tileMap.length || i >= tileMap[0].length)
			return false;
		Player ld = findUnitAtTile(i, j);
		if (ld != null)
			return false;
		byte byte1 = tileMap[j][i];
		if (byte1 <= 2)
			return true;
		if (byte1 >= 10 && byte1 <= 11)
			return true;
		if (byte1 >= 17 && byte1 <= 31)
			return true;
		return false;
	}

	/**
	 * Makes the unit active and queues a TYPE_APPLY_TILE action on the cursor and the unit,
	 * starting after delay ticks. It also resets the idle frame count.
	 */
	private static void focusUnit(Player unit, int delay) {
		if (unit == null)
			return;
		Player.activeUnit = unit;
		Action ld1 = new Action(Action.TYPE_APPLY_TILE, delay, Player.cursor, Player.activeUnit);
		Action.queue.addElement(ld1);
		idleFrames = 0;
	}

	/**
	 * Puts each kind-0 unit's pixel position on its tile (tile times 16), so sprites draw where
	 * the loaded tile coordinates say.
	 */
	private static void refreshUnitCoords(Vector vector) {
		int size = vector.size();
		for (int i = 0; i < size; i++)
			if (((Player) vector.elementAt(i)).kind == 0) {
				Player ld = (Player) vector.elementAt(i);
				ld.pixelX = ld.tileX << 4;
				ld.pixelY = ld.tileY << 4;
			}
	}

	private void resetView() {
	}

	protected void keyPressed(int i) {
		// soft keys and the joystick are mapped onto the number keys
		switch (i) {
		case -7:
			i = 2;
			break;

		case -6:
			i = 1;
			break;

		case -5:
			i = 53;
			break;

		case -4:
			i = 54;
			break;

		case -3:
			i = 52;
			break;

		case -2:
			i = 56;
			break;

		case -1:
			i = 50;
			break;

		default:
			break;
		}
		// Both fields get the same mapped code: lastKey for one-shot handling in the next frame,
		// keyCode for repeats while the key is held.
		lastKey = i;

		keyCode = i;

		// Waking the frame loop lets the key be handled without waiting out the rest of the frame
		// pause.
		synchronized (frameLock) {
			frameLock.notify();
		}
	}

	/**
	 * Only the back command of the help and about forms is handled; it returns to the menu.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand)
			showMainMenu();
	}

	/**
	 * Only the held code is cleared, so a short press is still seen once through lastKey.
	 */
	protected void keyReleased(int i) {
		keyCode = NONE;
	}

	/**
	 * Returns entry i of one section of a pack. The pack starts with a short count, then count
	 * shorts of entry sizes, then the entries back to back. Section 2 starts at entry 0, section 3
	 * at count/4, section 4 at count/2 and section 5 at 3*count/4: with 40 entries, section 4 of
	 * round 3 is entry 22.
	 */
	private byte[] loadResourceBytes(int i, int i1) {
		int i3 = 999;
		short s = 0;
		long skipBytes = 0L;
		byte[] abyte0 = null;
		try {
			System.gc();
			InputStream inputstream;
			if (i1 == 1) {
				inputstream = getClass().getResourceAsStream("png.pac");
			} else {
				inputstream = getClass().getResourceAsStream("file.pac");
			}
			DataInputStream datainputstream = new DataInputStream(inputstream);
			short s1 = datainputstream.readShort();
			// the pack is split into four equal sections of entries
			if (i1 == 1) {
				// An index at or past the image pack's count leaves i3 at 999, so no entry is
				// selected and an empty array comes back.
				if (i < s1)
					i3 = i;
			} else if (i1 == 2)
				i3 = i;
			else if (i1 == 3)
				i3 = i + s1 / 4;
			else if (i1 == 4)
				i3 = i + s1 / 2;
			else if (i1 == 5)
				i3 = i + s1 / 4 * 3;
			// The sizes before the wanted entry add up to its offset from the end of the size
			// table, which is then skipped.
			for (int i4 = 0; i4 < s1; i4++) {
				if (i4 < i3)
					skipBytes += datainputstream.readShort();
				else if (i4 == i3)
					s = datainputstream.readShort();
				else
					datainputstream.readShort();
			}
			datainputstream.skipBytes((int) skipBytes);
			abyte0 = new byte[s];
			datainputstream.readFully(abyte0, 0, s);
			if (datainputstream != null) {
				datainputstream.close();
			}
			if (inputstream != null) {
				inputstream.close();
			}
			System.gc();
			return abyte0;
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("createImage():")
					.append(i).append("").append(exception).toString());
		}
		return abyte0;
	}

	/**
	 * Does one splash step per call. Steps 0 and 1 load the two splash pictures, step 2 loads the
	 * title, menu and arrow images, and step 3 moves on to image loading. The sleep runs inside
	 * the frame, so each step lasts at least 1.5 s: a 300 ms step sleeps for 1200 ms.
	 */
	private void loadNextImage() {
		long l = System.currentTimeMillis();
		switch (loadStep) {
		case 0:
			try {
				cmccImage = Image.createImage("/cmcc.png");
			} catch (Exception exception) {
				System.out.println((new StringBuffer()).append("cmcc").append(
						exception).toString());
			}
			break;

		case 1:
			try {
				cmccImage = Image.createImage("/gil.png");
			} catch (Exception exception1) {
				System.out.println((new StringBuffer()).append("gil").append(
						exception1).toString());
			}
			break;

		case 2:
			try {
				titleImage = Image.createImage("/title.png");
				menuImage = Image.createImage("/menu.png");
				arrowImage = Image.createImage("/arrowhead.png");
			} catch (Exception ex) {
			}
			break;

		case 3:
			// Returns before the increment and the sleep, so the switch to image loading happens
			// at once.
			screenState = 1;
			cmccImage = null;
			System.gc();
			return;
		}
		loadStep++;
		System.gc();
		long l1 = System.currentTimeMillis() - l;
		if (l1 >= 1500L)
			return;
		try {
			Thread.sleep(1500L - l1);
		} catch (Exception exception1) {
		}
	}

	/**
	 * Loads one image group on each of phases 1, 4, 6, 8, 10, 12 and 14 and does nothing on the
	 * others, so the progress bar moves every frame. Phase 16 opens the title menu. An exception
	 * skips the increment, so the same phase runs again next frame.
	 */
	private void loadImageGroup() {
		try {
			switch (loadPhase) {
			case 1:
				mapImages = new Image[5];
				for (byte byte0 = 0; byte0 < 5; byte0++) {
					mapImages[byte0] = Image.createImage((new StringBuffer())
							.append("/m").append(byte0).append(".png")
							.toString());
				}
				break;

			case 4:
				for (byte byte1 = 0; byte1 < 12; byte1++) {
					if (byte1 < 10)
						unitFrames[byte1] = Image
								.createImage((new StringBuffer()).append(
										"/player0").append(byte1)
										.append(".png").toString());
					else
						unitFrames[byte1] = Image.createImage((new StringBuffer())
								.append("/player").append(byte1)
								.append(".png").toString());
				}

				break;

			case 6:
			case 8:
				skillImages[3] = Image.createImage("/skill_3.png");
				skillImages[2] = Image.createImage("/skill_2.png");
				skillImages[1] = Image.createImage("/skill_1.png");
				skillImages[0] = Image.createImage("/skill_0.png");
				break;

			case 10:
				selectFrameA = Image.createImage("/select1.png");
				selectFrameB = Image.createImage("/select2.png");
				selectFrameC = Image.createImage("/select3.png");
				menuBoxCorner = Image.createImage("/menubox1.png");
				break;

			case 12:
				menuBoxTop = Image.createImage("/menubox2.png");
				menuBoxBottomLeft = Image.createImage("/menubox3.png");
				menuBoxBottom = Image.createImage("/menubox4.png");
				menuBoxFill = Image.createImage("/menubox5.png");
				break;

			case 14:
				menuBoxEdge = Image.createImage("/menubox6.png");
				attackImage = Image.createImage("/attack.png");
				moveImageA = Image.createImage("/movebox1.png");
				moveImageB = Image.createImage("/movebox2.png");
				break;

			case 16:
				inMenu = false;
				showMainMenu();
				break;
			}
			if (loadPhase <= 15)
				loadPhase++;
		} catch (Exception exception) {
		}
	}

	/**
	 * Waits out 16 frames, during which paint draws nothing for this state, then sets the turn
	 * count to 1 and starts round loading in state 9 from phase 0.
	 */
	private void advanceLoading() {
		switch (loadPhase) {
		case 16:
			Player.turnCount = 1;
			Player.showingText = false;
			screenState = 9;
			resetView();
			loadPhase = 0;
			return;
		}
		if (loadPhase < 16)
			loadPhase++;
	}

	/**
	 * Saves across frames. Phase 0 writes the round record, phase 1 also writes units and actions
	 * when pendingPhase is 1, and the later phases only move the wait bar until phase 16 returns
	 * to play and enables loading. keyCode is cleared each frame so a held key does not carry
	 * over.
	 */
	private void runSaveStep() {
		switch (loadPhase) {
		case 0:
			saveRound();
			break;

		case 1:
			if (pendingPhase == 1)
				saveGame();
			break;

		case 16:
			screenState = 4;
			resetView();
			loadPhase = 0;
			hasRoundSave = true;
			break;
		}
		if (loadPhase < 16)
			loadPhase++;
		keyCode = 0;
	}

	/**
	 * Feeds record 5 to Action.readAll. Returns false when the store or the record cannot be read.
	 */
	private boolean loadSavedActions() {
		byte abyte0[];
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			abyte0 = saveStore.getRecord(5);
			saveStore.closeRecordStore();
		} catch (Exception exception) {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception exception2) {
				}
			}
			return false;
		}
		if (abyte0 == null) {
			System.out.println("700 rec=null");
			return false;
		}
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
		Action.readAll(bytearrayinputstream);
		try {
			bytearrayinputstream.close();
		} catch (Exception exception1) {
		}
		System.gc();
		return true;
	}

	/**
	 * Reads units from record 3, the turn count from the first byte of record 4 and the objective
	 * id from the first byte of record 6. Returns false on a read failure; the registry is
	 * replaced only after all three records were read.
	 */
	private boolean loadSavedUnits() {
		byte abyte0[];
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			abyte0 = saveStore.getRecord(3);
			Player.turnCount = saveStore.getRecord(4)[0];
			Player.objectiveId = saveStore.getRecord(6)[0];
			saveStore.closeRecordStore();
		} catch (Exception exception1) {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception exception3) {
				}
			}
			return false;
		}
		if (abyte0 == null)
			return false;
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
		Player.registry = Player.readAll(bytearrayinputstream);
		try {
			bytearrayinputstream.close();
		} catch (Exception exception2) {
		}
		refreshUnitCoords(Player.registry);
		return true;
	}

	/**
	 * Record 3 gets a count byte followed by each kind-0 unit; units of other kinds are left out.
	 * Record 4 gets the turn count and record 6 the objective id, each as one byte, written by
	 * overwriting the first byte of the buffer just stored. Record 5 gets a TYPE_SET_SCENE header
	 * with zeroed fields, followed by every queued action.
	 */
	private boolean saveGame() {
		byte unitCount = 0;
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			if (((Player) enumeration.nextElement()).kind != 0)
				continue;
			unitCount++;
		}
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(unitCount);
		} catch (Exception exception2) {
			System.out.println("Exception 736");
		}
		Enumeration enumeration1 = Player.registry.elements();
		while (enumeration1.hasMoreElements()) {
			Player ld2 = (Player) enumeration1.nextElement();
			if (ld2.kind != 0)
				continue;
			ld2.writePlayer(dataoutputstream);
		}
		byte abyte0[] = bytearrayoutputstream.toByteArray();
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			saveStore.setRecord(3, abyte0, 0, abyte0.length);
			// setRecord copies the bytes into the store, so reusing the buffer here does not
			// change record 3.
			abyte0[0] = (byte) Player.turnCount;
			saveStore.setRecord(4, abyte0, 0, 1);
			System.gc();
			ByteArrayOutputStream actionBytes = new ByteArrayOutputStream();
			DataOutputStream actionOut = new DataOutputStream(actionBytes);
			actionOut.writeByte(Action.TYPE_SET_SCENE);
			actionOut.writeShort(0);
			actionOut.writeShort(0);
			actionOut.writeByte(0);
			actionOut.writeByte(0);
			actionOut.writeByte(0);
			actionOut.writeByte(0);
			actionOut.writeByte(0);
			Enumeration enumeration2 = Action.queue.elements();
			while (enumeration2.hasMoreElements()) {
				((Action) enumeration2.nextElement()).save(actionOut);
			}
			byte abyte1[] = actionBytes.toByteArray();
			actionOut.close();
			actionBytes.close();
			System.gc();
			saveStore.setRecord(5, abyte1, 0, abyte1.length);
			abyte1[0] = (byte) Player.objectiveId;
			saveStore.setRecord(6, abyte1, 0, 1);
			System.gc();
			saveStore.closeRecordStore();
			return true;
		} catch (Exception exception3) {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception exception4) {
				}
			}
			return false;
		}
	}

	/**
	 * Writes three bytes to record 2: the active unit's type (1 if there is none), a round number
	 * and a resume flag. With pendingPhase 3 it stores the next round with flag 0, so loading
	 * starts that round fresh. Otherwise it stores the current round with flag 1, so loading
	 * resumes from records 3 to 6. Round 4 with pendingPhase 3 stores {type, 5, 0}.
	 */
	private void saveRound() {
		byte byte1;
		int i;
		if (pendingPhase == 3) {
			byte1 = (byte) (roundNo + 1);
			i = 0;
		} else {
			byte1 = roundNo;
			i = 1;
		}
		byte byte2 = 1;
		if (Player.activeUnit != null)
			byte2 = Player.activeUnit.type;
		byte abyte0[] = { byte2, byte1, (byte) i };
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			saveStore.setRecord(2, abyte0, 0, abyte0.length);
			saveStore.closeRecordStore();
		} catch (Exception exception2) {
			System.out.println((new StringBuffer()).append("exception:saveRound: ").append(
					exception2).toString());
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception exception) {
				}
			}
		}
		System.out.println((new StringBuffer()).append("save sucessful round=").append(
				roundNo).toString());
	}

	/**
	 * Setting sceneRequest to 4 falls into the default case of applySceneRequest, so any earlier
	 * request is dropped.
	 */
	private void setNextPhase(byte byte0) {
		pendingPhase = byte0;
		Player.sceneRequest = 4;
	}

	/**
	 * Acts on a scene change asked for through Player.sceneRequest. 0 returns to play and focuses
	 * the unit of type 1, 1 and 3 start the losing and winning fades, and 2 starts the next round.
	 * Returns true only when the frame's play step must stop.
	 */
	private boolean applySceneRequest() {
		switch (Player.sceneRequest) {
		case 0:
			if (screenState != 4) {
				screenState = 4;
				selectPending = true;
				findUnitById(1);
				resetView();
			}
			return false;

		case 1:
			pendingPhase = 4;
			screenState = 11;
			break;

		case 2:
			screenState = 7;
			startNextRound();
			break;

		case 3:
			pendingPhase = 5;
			screenState = 11;
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Loads round roundNo over several frames, doing all the work on phase 2. It reads the map,
	 * then takes units from the save when resuming with resumeFlag, or from the pack otherwise. It
	 * adds the extra entries of section 5 and reads actions from the pack for a fresh round or
	 * from record 5 for a resumed one. Phase 16 enters state 7.
	 */
	private void runLoadingStep() {
		int i1 = roundNo - 1;
		int nextState = 7;
		switch (loadPhase) {
		case 2: {
			InputStream inputstream = null;
			try {
				byte abyte0[] = loadResourceBytes(i1, 3);
				inputstream = new ByteArrayInputStream(abyte0);
				tileMap = readTileMap(inputstream);
				inputstream = null;
				System.gc();
				boolean loadFresh = false;
				if (pendingResume) {
					pendingResume = false;
					if (resumeFlag) {
						resumeFlag = false;
						loadSavedUnits();
						findUnitById(savedStage);
					} else {
						loadFresh = true;
					}
				} else {
					loadFresh = true;
				}
				if (loadFresh) {
					byte abyte2[] = loadResourceBytes(i1, 4);
					inputstream = new ByteArrayInputStream(abyte2);
					Vector vector = Player.readAll(inputstream);
					inputstream.close();
					inputstream = null;
					System.gc();
					Player.registry = vector;
					refreshUnitCoords(Player.registry);
					if (!pendingResume || !resumeFlag) {
						Player.activeUnit = (Player) Player.registry.firstElement();
						Player.focusUnit(Player.activeUnit);
						// For a fresh round the first registry unit becomes active, and a
						// TYPE_STEP_FORWARD action is queued for it.
						Action first = new Action(Action.TYPE_STEP_FORWARD, 0, Player.activeUnit, 4);
						Action.queue.addElement(first);
					}
				}
				byte abyte1[] = loadResourceBytes(i1, 5);
				inputstream = new ByteArrayInputStream(abyte1);
				DataInputStream datainputstream = new DataInputStream(inputstream);
				byte byte2 = datainputstream.readByte();
				// Section 5 starts with a count byte, then holds a byte and a UTF string per
				// entry, passed to the Player constructor. These entries are added on resumed
				// rounds too.
				for (int j1 = 0; j1 < byte2; j1++) {
					byte byte0 = datainputstream.readByte();
					String s = datainputstream.readUTF();
					Player ld = new Player(byte0, s);
					Player.registry.addElement(ld);
				}
				datainputstream.close();
				inputstream.close();
				inputstream = null;
				System.gc();
				if (loadFresh) {
					byte abyte3[] = loadResourceBytes(i1, 2);
					inputstream = new ByteArrayInputStream(abyte3);
					Action.readAll(inputstream);
					inputstream.close();
					inputstream = null;
					System.gc();
				} else {
					loadSavedActions();
				}
			} catch (Exception exception) {
			} finally {
				try {
					if (inputstream != null)
						inputstream.close();
					inputstream = null;
					System.gc();
				} catch (Exception exception1) {
				}
			}
			break;
		}

		case 16:
			screenState = nextState;
			resetView();
			if (screenState == 4) {
				wasEndFlag = true;
				noFinishedMoves = false;
			}
			lastScreenState = screenState;
			loadPhase = 0;
			break;
		}
		if (loadPhase < 16)
			loadPhase++;
	}

	/**
	 * Focuses the first unit whose type is i. With no match, the last unit enumerated is returned
	 * unfocused, or null for an empty registry.
	 */
	private Player findUnitById(int i) {
		Player ld1 = null;
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			ld1 = (Player) enumeration.nextElement();
			if (ld1.type == i) {
				Player.focusUnit(ld1);
				break;
			}
		}
		return ld1;
	}

	/**
	 * State 11 shows the fade text for 16 frames, then returns to the title menu.
	 */
	private void advanceStartFrame() {
		if (loadPhase < 16) {
			loadPhase++;
		} else {
			inMenu = false;
			showMainMenu();
		}
	}

	private void resetAndGoNext() {
		loadPhase = 0;
		startNextRound();
	}

	/**
	 * Actions with ticksLeft of 10000 or more are treated as parked and ignored. The result is 0
	 * for an empty queue, 1 when all actions are parked, and 3 as soon as a live action of a type
	 * other than the choice and the four checks is found. Otherwise it is 2.
	 */
	private int checkQueue() {
		int i = 0;
		if (Action.queue.isEmpty())
			return 0;
		Enumeration enumeration = Action.queue.elements();
		while (enumeration.hasMoreElements()) {
			Action ld = (Action) enumeration.nextElement();
			if (ld.ticksLeft < 10000) {
				i = 1;
				if (ld.type != Action.TYPE_CHECK_COMPARE && ld.type != Action.TYPE_CHOICE
						&& ld.type != Action.TYPE_CHECK_NEAR
						&& ld.type != Action.TYPE_CHECK_DISTANCE
						&& ld.type != Action.TYPE_CHECK_THRESHOLD) {
					return 3;
				}
			}
		}
		if (i == 1)
			return 2;
		return 1;
	}

	/**
	 * One play frame. It runs the queued actions, honours scene requests, then handles an open
	 * dialog or choice. Otherwise it waits for running actions, walks the command steps of the
	 * active unit, checks for a battle end, lets a computer side act, and finally reads the cursor
	 * and command keys. Each early return ends the frame.
	 */
	private void handleGameInput() {
		applyEvents(Player.registry, Action.queue);
		if (applySceneRequest()) {
			return;
		}
		// While a dialog or choice waits for a key, only 2, 5 and 8 are read, and the rest of the
		// frame is skipped.
		if (Player.awaitingKey) {
			switch (lastKey) {

			case 50:
				if (Player.choiceCount > 0) {
					Player.choiceIndex--;
					if (Player.choiceIndex < 0)
						Player.choiceIndex = 0;
				}
				break;

			case 53:
				if (Player.choiceCount > 0) {
					Player.confirmed = true;
					break;
				}
				// The text box shows two lines, so 5 moves on two lines. Once past the last line,
				// the dialog is confirmed and closed.
				if (Player.dialogLines >= 1 && Player.shownText != null) {
					Player.dialogLine += 2;
					if (Player.dialogLine < Player.dialogLines)
						break;
					Player.confirmed = true;
					Player.shownText = null;
				}
				break;

			case 56:
				if (Player.choiceCount > 0) {
					Player.choiceIndex++;
					if (Player.choiceIndex >= Player.choiceCount)
						Player.choiceIndex = Player.choiceCount - 1;
				}
				break;
			}
			lastKey = 0;
			return;
		}
		// In state 7 the round ends by itself once the queue is empty or holds only parked
		// actions.
		battleState = checkQueue();
		if (screenState == 7) {
			if (battleState <= 1)
				resetAndGoNext();
			return;
		}
		// The block runs unless checkQueue returned 3, so commands and computer moves wait while a
		// live action of another type runs.
		if (battleState <= 2 || battleState != 3) {
			// commandStep values: 1 opens the action menu, 2 picks a destination, 3 picks an
			// attack target, 4 walks the path and 5 ends after an attack.
			if (Player.commandStep != 0) {
				if (Player.commandStep == 1) {
					idleFrames = 0;
					screenState = 5;
					resetView();
					menuIndex = 0;
					reachCount = 1;
					// Move is offered when at least one of the four neighbouring tiles can be
					// entered.
					if (isWalkable(Player.activeUnit.tileX - 1, Player.activeUnit.tileY,
							(byte) 3))
						hasMoveOption = true;
					else if (isWalkable(Player.activeUnit.tileX, Player.activeUnit.tileY - 1,
							(byte) 0))
						hasMoveOption = true;
					else if (isWalkable(Player.activeUnit.tileX + 1, Player.activeUnit.tileY,
							(byte) 1))
						hasMoveOption = true;
					else if (isWalkable(Player.activeUnit.tileX, Player.activeUnit.tileY + 1,
							(byte) 2))
						hasMoveOption = true;
					else
						hasMoveOption = false;
					// Also sets hasAttackOption for the menu.
					findTargetInRange(Player.activeUnit);
					return;
				}
				if (Player.commandStep == 2) {
					// The right soft key during destination choice goes back to the action menu.
					if (lastKey == 2) {
						Player.commandStep = 1;
						return;
					}
				} else {
					if (Player.commandStep == 4) {
						// Each frame of step 4 walks one tile. Once no step is possible, isStuck
						// returns true and the attack-or-rest menu opens.
						if (isStuck()) {
							idleFrames = 0;
							screenState = 52;
							resetView();
							menuIndex = 0;
							reachCount = 1;
							findTargetInRange(Player.activeUnit);
							return;
						}
						return;
					}
					if (Player.commandStep == 3) {
						switch (lastKey) {
						case 1:
							inMenu = true;
							showMainMenu();
							break;

						case 2:
							// Going back with moves at most 1, meaning the unit has already
							// walked, opens the attack-or-rest menu instead of the action menu.
							if (Player.activeUnit.moves <= 1) {
								Player.commandStep = 4;
								screenState = 52;
								resetView();
								break;
							}
							Player.commandStep = 1;
							break;

						case 50:
						case 52:
						case 54:
						case 56: {
							// Any direction key moves to the next enemy in range, wrapping round
							// to the first.
							reachCount++;
							Player ld = findTargetInRange(Player.activeUnit);
							if (ld != null)
								Player.focusUnit(ld);
							break;
						}

						case 53:
							// The attack target is taken from Player.override.
							Player.activeUnit.target = Player.override;
							executeAttack();
							Player.commandStep = 5;
							resetView();
							return;
						}
						lastKey = 0;
						return;
					}
					if (Player.commandStep == 5) {
						Player.commandStep = 0;
						return;
					}
				}
			}
			// Battle end is only checked when no command is in progress.
			if (Player.commandStep == 0 && checkBattleEnd())
				return;
			// On a computer side's turn the unit moves by itself, and the cursor and command keys
			// below are not read.
			if (moveTurn != 0) {
				moveAlongPath();
				return;
			}
			if (Player.commandStep == 0 && selectPending) {
				selectUnitAtCursor();
				selectPending = false;
			}
			// A held key moves the cursor one tile per frame by queueing a path action. Direction
			// codes 0 to 3 are up, right, down and left, the same codes used for facing.
			switch (keyCode) {
			case 50:
				if (inBounds(Player.cursor.tileX, Player.cursor.tileY - 1)) {
					Action ld4 = new Action(Action.TYPE_START_PATH, 0, Player.cursor, (byte) 0, 1, 2);
					Action.queue.addElement(ld4);
					selectPending = true;
				}
				break;

			case 52:
				if (inBounds(Player.cursor.tileX - 1, Player.cursor.tileY)) {
					Action ld1 = new Action(Action.TYPE_START_PATH, 0, Player.cursor, (byte) 3, 1, 2);
					Action.queue.addElement(ld1);
					selectPending = true;
				}
				break;

			case 54:
				if (inBounds(Player.cursor.tileX + 1, Player.cursor.tileY)) {
					Action ld2 = new Action(Action.TYPE_START_PATH, 0, Player.cursor, (byte) 1, 1, 2);
					Action.queue.addElement(ld2);
					selectPending = true;
				}
				break;

			case 56:
				if (inBounds(Player.cursor.tileX, Player.cursor.tileY + 1)) {
					Action ld3 = new Action(Action.TYPE_START_PATH, 0, Player.cursor, (byte) 2, 1, 2);
					Action.queue.addElement(ld3);
					selectPending = true;
				}
				break;
			}
			switch (lastKey) {
			case 1:
				if (Player.commandStep != 0)
					return;
				inMenu = true;
				showMainMenu();
				break;

			// # passes to the next unit of the side that can still act, without ending the current
			// unit's moves.
			case 35:
				if (Player.commandStep != 0)
					return;
				advanceTurnOrder(0);
				break;

			case 53:
				if (Player.commandStep == 2) {
					// Tiles outside the flood are refused, and the flood is drawn again.
					if (Player.reachMap[Player.cursor.tileX][Player.cursor.tileY] < 0) {
						needsRedraw = true;
						return;
					}
					// Remembers the start tile for undo, takes the cursor as the target and
					// narrows the reach map to the path, which step 4 then walks.
					Player.commandStep = 4;
					savedV = Player.activeUnit.tileX;
					savedU = Player.activeUnit.tileY;
					Player.activeUnit.target = Player.cursor;
					computeReachMap(Player.activeUnit, Player.activeUnit.target.tileX,
							Player.activeUnit.target.tileY);
					return;
				}
				// On an own unit with no moves left, 5 reports it as done and passes to the next
				// unit after 5 ticks.
				if (Player.activeUnit != null && Player.activeUnit.side == 0) {
					if (Player.activeUnit.moves < 1) {
						showMessage((new StringBuffer()).append(Player.activeUnit.name)
								.append("行动完毕").toString(), false);
						advanceTurnOrder(5);
						Player.commandStep = 0;
						return;
					}
					if (Player.commandStep == 0) {
						Player.commandStep = 1;
						return;
					}
					break;
				}
				return;
			}
			lastKey = 0;
			return;
		}
	}

	/**
	 * Clears the game and goes straight to round loading for the next round, without the state 3
	 * wait.
	 */
	private void nextTurn() {
		pendingPhase = 1;
		clearGameState();
		moveTurn = 0;
		loadPhase = 0;
		screenState = 9;
		roundNo++;
	}

	/**
	 * Side 0 loses once no living unit of type 1 remains. It wins once no unit of side 1 has life
	 * above 0.
	 */
	private boolean checkBattleEnd() {
		boolean flag1 = true;
		boolean flag2 = true;
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			Player ld = (Player) enumeration.nextElement();
			if (ld.kind != 0)
				continue;
			if (ld.side == 0 && ld.type == 1 && ld.life > 0)
				flag2 = false;
			if (ld.side == 1 && ld.life > 0) {
				flag1 = false;
				break;
			}
			if (!flag1 && !flag2)
				break;
		}
		// The loss test comes before the win test, so when both hold, the battle counts as lost
		// and the losing fade starts.
		if (flag2) {
			clearGameState();
			setNextPhase((byte) 4);
			screenState = 11;
			return true;
		}
		if (flag1) {
			clearGameState();
			startNextRound();
			return true;
		}
		return false;
	}

	/**
	 * x is checked against the row length and y against the row count, matching tileMap's [y][x]
	 * layout.
	 */
	private static boolean inBounds(int i, int j) {
		if (i < 0 || j < 0)
			return false;
		if (i >= tileMap[0].length)
			return false;
		if (j >= tileMap.length)
			return false;
		return true;
	}

	private static void computeReachMap(Player unit, int i, int j) {
		// The movement range is half of moves. reduceMoves spends 2 per step, so each unit of
		// range is one tile.
		int range = unit.moves >> 1;
		// Allocated [width][height], so unlike tileMap it is indexed [x][y].
		if (Player.reachMap == null)
			Player.reachMap = new byte[tileMap[0].length][tileMap.length];
		for (int x = 0; x < tileMap[0].length; x++) {
			for (int y = 0; y < tileMap.length; y++)
				Player.reachMap[x][y] = -1;
		}

		// After the flood, a tile's value is the range left on reaching it. The unit's tile holds
		// range, its neighbours one less, the edge of reach 0, and unreached tiles -1.
		floodReach(unit, unit.tileX, unit.tileY, range, unit.facing);
		byte byte0 = Player.reachMap[i][j];
		// On the player's turn, an unreached target leaves the full flood in place for display and
		// for refusing the tile.
		if (moveTurn == 0 && byte0 == -1) {
			return;
		}
		if (byte0 == -1) {
			// target out of range: aim for the closest tile on the edge of the range
			int nearX = 0;
			int nearY = 0;
			// Starting at 99 lets any edge tile win the first comparison.
			int best = 99;
			for (int x = 0; x < Player.reachMap.length; x++) {
				for (int y = 0; y < Player.reachMap[0].length; y++)
					if (Player.reachMap[x][y] == 0) {
						int dx = Math.abs(x - i);
						int dy = Math.abs(y - j);
						if (dx + dy < best) {
							best = dx + dy;
							nearX = x;
							nearY = y;
						}
					}
			}

			i = nearX;
			j = nearY;
			byte0 = 0;
		}
		// walk back from the target towards the unit, one step per higher value
		int path[][] = new int[range - byte0][2];
		// With range 3 and a target two tiles away holding 1, the path has 2 entries: step 0 finds
		// a neighbour holding 2, and step 1 finds the unit's tile holding 3. The last pass looks
		// for range plus 1, which the flood never writes, so it stores nothing.
		int stepX = i;
		int stepY = j;
		for (int step = 0; step <= range - byte0; step++) {
			int fromX = stepX;
			int fromY = stepY;
			stepX = fromX - 1;
			stepY = fromY;
			if (inBounds(stepX, stepY) && Player.reachMap[stepX][stepY] == byte0 + step + 1) {
				path[step][0] = stepX;
				path[step][1] = stepY;
			} else {
				stepX = fromX + 1;
				stepY = fromY;
				if (inBounds(stepX, stepY) && Player.reachMap[stepX][stepY] == byte0 + step + 1) {
					path[step][0] = stepX;
					path[step][1] = stepY;
				} else {
					stepX = fromX;
					stepY = fromY - 1;
					if (inBounds(stepX, stepY) && Player.reachMap[stepX][stepY] == byte0 + step + 1) {
						path[step][0] = stepX;
						path[step][1] = stepY;
					} else {
						stepX = fromX;
						stepY = fromY + 1;
						if (inBounds(stepX, stepY) && Player.reachMap[stepX][stepY] == byte0 + step + 1) {
							path[step][0] = stepX;
							path[step][1] = stepY;
						}
					}
				}
			}
		}

		// The map is then rewritten to hold only the path. Values rise from the target's value
		// toward the unit, and tryStepTowardTarget follows them downward one tile at a time.
		for (int x = 0; x < tileMap[0].length; x++) {
			for (int y = 0; y < tileMap.length; y++)
				Player.reachMap[x][y] = -1;
		}

		for (int k = 0; k < path.length; k++)
			Player.reachMap[path[k][0]][path[k][1]] = (byte) (byte0 + k + 1);

		// The target keeps its own value, which is 0 when an edge tile stood in for it.
		Player.reachMap[i][j] = (byte) byte0;
	}

	/**
	 * One computer move per frame for the active unit. It first queues a cursor follow action. A
	 * unit without moves ends, a missing target is chosen, and the unit rests if none is near. The
	 * first frame with a target only plans the path; later frames try a step, then an attack, and
	 * rest when neither happens. updateFacing never stops this sequence; it only turns the unit
	 * toward its target before the attack test.
	 */
	private void moveAlongPath() {
		Player ld = Player.activeUnit;
		Action ld1 = new Action(Action.TYPE_APPLY_TILE, 0, Player.cursor, Player.activeUnit);
		Action.queue.addElement(ld1);
		if (ld.moves < 1) {
			resetUnitState(ld);
			return;
		}
		if (ld.target == null) {
			ld.target = findNearestTarget(ld);
			if (ld.target == null) {
				restoreStamina(ld);
				return;
			}
		}
		if (Player.reachMap == null) {
			computeReachMap(ld, ld.target.tileX, ld.target.tileY);
			return;
		}
		if (tryStepTowardTarget(ld))
			return;
		if (updateFacing(ld))
			return;
		if (tryAttackTarget(ld))
			return;
		restoreStamina(ld);
	}

	/**
	 * Only computer turns plan here: at the start of its activation the unit gets the nearest
	 * target and a path to it.
	 */
	private static void replanPath(Player unit) {
		if (moveTurn == 0) {
			return;
		}
		Player.reachMap = null;
		unit.target = null;
		unit.target = findNearestTarget(unit);
		if (unit.target == null)
			return;
		computeReachMap(unit, unit.target.tileX, unit.target.tileY);
	}

	/**
	 * The vertical difference wins: a target up and to the left gives facing 0, up.
	 */
	private boolean updateFacing(Player player) {
		byte byte0 = player.tileX;
		byte byte1 = player.tileY;
		byte byte2 = player.target.tileX;
		byte byte3 = player.target.tileY;
		if (byte1 > byte3)
			player.facing = 0;
		else if (byte1 < byte3)
			player.facing = 2;
		else if (byte0 > byte2)
			player.facing = 3;
		else if (byte0 < byte2)
			player.facing = 1;
		return false;
	}

	/**
	 * Resting restores 5 life, capped at maxLife. For example, with life 18 and maxLife 20, 2 is
	 * gained.
	 */
	private void restoreStamina(Player unit) {
		int gain = REST_GAIN;
		if (unit.life < unit.maxLife) {
			if (unit.life + gain > unit.maxLife)
				gain = unit.maxLife - unit.life;
			unit.life += gain;
			showMessage((new StringBuffer()).append(unit.name).append("增加 ")
					.append(gain).append("体力").toString(), true);
		}
		// Resting ends the unit's activation whether or not life was gained.
		resetUnitState(unit);
	}

	/**
	 * A dead target is dropped together with its path, so the next frame picks a new target.
	 * Otherwise the attack is queued.
	 */
	private boolean tryAttackTarget(Player player) {
		if (player.moves < 1)
			return false;
		if (player.target.life <= 0) {
			player.target = null;
			Player.reachMap = null;
			return false;
		}
		queueAttackEvents();
		return true;
	}

	private static Player findNearestTarget(Player player) {
		Player ld = null;
		// Both start at 9999, above any distance that passes the 10-tile limit, so the first
		// candidate always wins the first comparison.
		int i = 9999;
		int j = 9999;
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			Player ld1 = (Player) enumeration.nextElement();
			if (ld1.kind != 0)
				continue;

			// Targets depend on whose turn it is. On turn 2 only units of side 1 are picked. On
			// turn 1 units of any side except 1 and 3 are picked.
			if (ld1.side == 1 && moveTurn == 2
					|| moveTurn == 1 && ld1.side != 1 && ld1.side != 3) {
				int distance = manhattan(player.tileX, player.tileY, ld1.tileX,
						ld1.tileY);
				// Only living units (life above 0) within 10 tiles count. On a tie in distance,
				// the unit with less life wins.
				if (ld1.life > 0 && distance <= 10) {
					if (distance < i) {
						i = distance;
						j = ld1.life;
						ld = ld1;
						continue;
					}
					if (distance == i && ld1.life < j) {
						j = ld1.life;
						ld = ld1;
					}
				}
			}
		}
		return ld;
	}

	/**
	 * Returns 0 when a unit of the other side is within attack shape and stores it as the target. It
	 * returns 1 when a lower reach value lies next to the unit, and 2 otherwise. Few moves (below
	 * 2) also gives 2.
	 */
	private int evaluateTargetStance(Player player) {
		for (int i = -player.tier; i <= player.tier; i++) {
			for (int j = -player.tier; j <= player.tier; j++) {
				// Allies of side 2 look for side 1, and units of other sides look for sides 0 and
				// 2. findUnitAt narrows the square scan to the job's attack shape.
				Player ld1 = findUnitAt(player, player.tileX + i, player.tileY
						+ j, player.side == 2);
				if (ld1 != null) {
					player.target = ld1;
					return 0;
				}
			}
		}

		if (player.moves < 2) {
			return 2;
		}

		if ((inBounds(player.tileX - 1, player.tileY) && Player.reachMap[player.tileX - 1][player.tileY] != -1 && Player.reachMap[player.tileX - 1][player.tileY] < Player.reachMap[player.tileX][player.tileY])
				|| (inBounds(player.tileX + 1, player.tileY) && Player.reachMap[player.tileX + 1][player.tileY] != -1 && Player.reachMap[player.tileX + 1][player.tileY] < Player.reachMap[player.tileX][player.tileY])
				|| (inBounds(player.tileX, player.tileY - 1) && Player.reachMap[player.tileX][player.tileY - 1] != -1 && Player.reachMap[player.tileX][player.tileY - 1] < Player.reachMap[player.tileX][player.tileY])
				|| (inBounds(player.tileX, player.tileY + 1) && Player.reachMap[player.tileX][player.tileY + 1] != -1 && Player.reachMap[player.tileX][player.tileY + 1] < Player.reachMap[player.tileX][player.tileY])) {
			return 1;
		}
		return 2;
	}

	/**
	 * Moves the active unit one tile down its path. For sides other than 0 it first asks
	 * evaluateTargetStance: with a target in range it returns false so the caller attacks, and
	 * when the unit is stuck or short of moves it rests. The step goes to the neighbour whose
	 * reach value is one less. Later tests overwrite earlier ones, so down beats up, up beats
	 * right and right beats left. With no such neighbour, the path is dropped and false is
	 * returned.
	 */
	private boolean tryStepTowardTarget(Player unit) {
		int i = 99;
		byte byte0 = unit.tileX;
		byte byte1 = unit.tileY;
		if (unit.side != 0)
			switch (evaluateTargetStance(unit)) {
			case 0:
				return false;

			case 1:
				if (unit.moves < 2) {
					restoreStamina(unit);
					return true;
				}
				break;

			case 2:
				restoreStamina(unit);
				return true;

			default:
				break;
			}
		if (inBounds(byte0 - 1, byte1) && Player.reachMap[byte0 - 1][byte1] >= 0
				&& Player.reachMap[byte0 - 1][byte1] + 1 == Player.reachMap[byte0][byte1])
			i = 3;
		if (inBounds(byte0 + 1, byte1) && Player.reachMap[byte0 + 1][byte1] >= 0
				&& Player.reachMap[byte0 + 1][byte1] + 1 == Player.reachMap[byte0][byte1])
			i = 1;
		if (inBounds(byte0, byte1 - 1) && Player.reachMap[byte0][byte1 - 1] >= 0
				&& Player.reachMap[byte0][byte1 - 1] + 1 == Player.reachMap[byte0][byte1])
			i = 0;
		if (inBounds(byte0, byte1 + 1) && Player.reachMap[byte0][byte1 + 1] >= 0
				&& Player.reachMap[byte0][byte1 + 1] + 1 == Player.reachMap[byte0][byte1])
			i = 2;
		// tryFaceTarget acts on Player.activeUnit, which is what both callers pass in as unit.
		switch (i) {
		case 0:
			tryFaceTarget(Player.activeUnit, (byte) 0);
			break;

		case 1:
			tryFaceTarget(Player.activeUnit, (byte) 1);
			break;

		case 2:
			tryFaceTarget(Player.activeUnit, (byte) 2);
			break;

		case 3:
			tryFaceTarget(Player.activeUnit, (byte) 3);
			break;

		case 99:
			Player.reachMap = null;
			return false;
		}
		return true;
	}

	/**
	 * Ends the unit's activation: no moves, no target or path, and the next unit is focused after
	 * 5 ticks.
	 */
	private void resetUnitState(Player unit) {
		unit.moves = 0;
		unit.target = null;
		Player.reachMap = null;
		advanceTurnOrder(5);
	}

	private static int manhattan(int i, int j, int k, int l) {
		return Math.abs(i - k) + Math.abs(j - l);
	}

	/**
	 * Selects the first kind-0 unit on the cursor tile, or clears the selection when none is
	 * there.
	 */
	private void selectUnitAtCursor() {
		Vector vector = Player.registry;
		if (vector == null)
			return;
		int i = vector.size();
		for (int j = 0; j < i; j++) {
			Player ld = (Player) vector.elementAt(j);
			if (ld.kind == 0 && Player.cursor.tileX == ld.tileX
					&& Player.cursor.tileY == ld.tileY) {
				Player.activeUnit = ld;
				return;
			}
		}

		Player.activeUnit = null;
	}

	/**
	 * Returns the unit at (x, y) when its offset from player fits the attack shape and its side
	 * matches the enemy flag; the unit's own tile never counts.
	 */
	private Player findUnitAt(Player player, int x, int y, boolean enemy) {
		int i = player.tileX - x;
		int j = player.tileY - y;
		int k = Math.abs(i);
		int l = Math.abs(j);
		if (k == 0 && l == 0)
			return null;
		// the unit's job decides the shape of its attack range
		switch (player.job) {
		// Job 0 covers the square where both offsets are below tier, so tier 2 gives the 8
		// surrounding tiles. Job 1 covers the ring exactly tier steps away, job 2 the diamond
		// within tier, and jobs 3 and 4 only the tiles 2 or 3 away in a straight line. Other jobs
		// accept any offset.
		case 0:
			if (k >= player.tier || l >= player.tier)
				return null;
			break;

		case 1:
			if (k + l != player.tier)
				return null;
			break;

		case 2:
			if (k + l > player.tier)
				return null;
			break;

		case 3:
			if ((k != 0 || l != 2) && (k != 2 || l != 0))
				return null;
			break;

		case 4:
			if ((k != 0 || l != 3) && (k != 3 || l != 0))
				return null;
			break;

		default:
			break;
		}
		Player ld = findUnitAtTile(x, y);
		if (ld == null)
			return null;
		// In enemy mode, units of side 1 are returned. Otherwise units of side 0 or 2 are
		// returned.
		if (enemy && ld.side == 1)
			return ld;
		if (!enemy && (ld.side == 0 || ld.side == 2))
			return ld;
		return null;
	}

	/**
	 * The order matters. The unit turns to the target, the attack and its damage are queued, the
	 * facing is refreshed, and the next unit is focused only after 20 ticks so the effects can
	 * play.
	 */
	private void executeAttack() {
		updateFacingDirection();
		queueAttackEvents();
		queueFacingEvents(Player.activeUnit, Player.activeUnit.facing);
		advanceTurnOrder(20);
	}

	/**
	 * Picks the facing for one of four quadrants around the target. It keeps the current facing
	 * when that already points along a side of the quadrant: with the target up and to the right
	 * and the unit facing up, it stays facing up.
	 */
	private void updateFacingDirection() {
		if (Player.activeUnit.tileY >= Player.activeUnit.target.tileY
				&& Player.activeUnit.tileX < Player.activeUnit.target.tileX) {
			if (Player.activeUnit.facing == 0 && Player.activeUnit.tileY != Player.activeUnit.target.tileY)
				return;
			Player.activeUnit.facing = 1;
		} else if (Player.activeUnit.tileY > Player.activeUnit.target.tileY
				&& Player.activeUnit.tileX >= Player.activeUnit.target.tileX) {
			if (Player.activeUnit.facing == 3 && Player.activeUnit.tileX != Player.activeUnit.target.tileX)
				return;
			Player.activeUnit.facing = 0;
		} else if (Player.activeUnit.tileY <= Player.activeUnit.target.tileY
				&& Player.activeUnit.tileX > Player.activeUnit.target.tileX) {
			if (Player.activeUnit.facing == 2 && Player.activeUnit.tileY != Player.activeUnit.target.tileY)
				return;
			Player.activeUnit.facing = 3;
		} else if (Player.activeUnit.tileY < Player.activeUnit.target.tileY
				&& Player.activeUnit.tileX <= Player.activeUnit.target.tileX) {
			if (Player.activeUnit.facing == 1 && Player.activeUnit.tileX != Player.activeUnit.target.tileX)
				return;
			Player.activeUnit.facing = 2;
		}
	}

	/**
	 * The job picks the effect action, with jobs 0 and 2, jobs 1 and 3, and job 4 each sharing a
	 * type. Moves drop to 0 only when such an action was made, but damage is applied in every
	 * case.
	 */
	private void queueAttackEvents() {
		Action ld1 = null;
		switch (Player.activeUnit.job) {
		case 0:
		case 2:
			ld1 = new Action(Action.TYPE_SPAWN_A, 0, Player.activeUnit, Player.activeUnit.facing,
					Player.activeUnit.damage);
			break;

		case 1:
		case 3:
			ld1 = new Action(Action.TYPE_SPAWN_B, 0, Player.activeUnit, Player.activeUnit.facing,
					Player.activeUnit.damage);
			break;

		case 4:
			ld1 = new Action(Action.TYPE_SPAWN_C, 0, Player.activeUnit, Player.activeUnit.facing,
					Player.activeUnit.damage);
			break;
		}
		if (ld1 != null) {
			Action.queue.addElement(ld1);
			Player.activeUnit.moves = 0;
			Action ld2 = new Action(Action.TYPE_TOGGLE_TRIGGER, 10, Player.activeUnit, null, 10);
			Action.queue.addElement(ld2);
		}
		applyDamage(Player.activeUnit);
	}

	/**
	 * The delay is taken before the count changes. Chained messages start at 0, 5 and 10 ticks; an
	 * unchained one after two chained messages starts at 10 and resets the count to 0.
	 */
	private static void showMessage(String s, boolean flag) {
		int i = messageCount * 5;
		if (flag)
			messageCount++;
		else
			messageCount = 0;
		Action ld1 = new Action(Action.TYPE_TOGGLE_TRIGGER, i, null, new Player((byte) 99, s), 10);
		Action.queue.addElement(ld1);
	}

	/**
	 * Back returns the cursor to the unit and leaves the menu. Up and down step through the items,
	 * skipping disabled attack and move. With both disabled, down from 4 wraps to 0, and the
	 * checks after the switch move it on to 2.
	 */
	private void updateActionMenu() {
		switch (lastKey) {
		case 2:
			if (Player.commandStep == 1) {
				Player.commandStep = 0;
			}
			Player.setPosition(Player.activeUnit.tileX, Player.activeUnit.tileY);
			endAction();
			break;

		case 50:
		case 52:
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = (byte) (actionItems.length - 1);
			if (menuIndex == 1 && !hasMoveOption)
				menuIndex--;
			if (menuIndex == 0 && !hasAttackOption)
				menuIndex = (byte) (actionItems.length - 1);
			break;

		case 53:
			if (!hasAttackOption && menuIndex == 0)
				return;
			if (!hasMoveOption && menuIndex == 1)
				return;
			handleActionMenu();
			break;

		case 54:
		case 56:
			menuIndex++;
			if (menuIndex == actionItems.length)
				menuIndex = 0;
			break;
		}
		if (menuIndex == 0 && !hasAttackOption)
			menuIndex++;
		if (menuIndex == 1 && !hasMoveOption)
			menuIndex++;
		lastKey = 0;
	}

	/**
	 * Back undoes the move: the unit returns to its start tile with full moves, and the camera
	 * goes back to it.
	 */
	private void updateMoveMenu() {
		switch (lastKey) {
		case 2:
			// undo the move
			Player.activeUnit.tileX = savedV;
			Player.activeUnit.tileY = savedU;
			Player.activeUnit.pixelX = Player.activeUnit.tileX << 4;
			Player.activeUnit.pixelY = Player.activeUnit.tileY << 4;
			Player.activeUnit.moves = Player.activeUnit.maxMoves;
			Player.focusUnit(Player.activeUnit);
			endAction();
			Player.commandStep = 0;
			break;

		case 50:
		case 52:
			menuIndex--;
			if (menuIndex < 0)
				menuIndex = (byte) (attackItems.length - 1);
			if (menuIndex == 0 && !hasAttackOption)
				menuIndex = (byte) (attackItems.length - 1);
			break;

		case 53:
			if (!hasAttackOption && menuIndex == 0)
				break;
			handleMoveMenu();
			break;

		case 54:
		case 56:
			menuIndex++;
			if (menuIndex == attackItems.length)
				menuIndex = 0;
			break;
		}
		if (menuIndex == 0 && !hasAttackOption)
			menuIndex++;
		lastKey = 0;
	}

	private void updateMainMenu() {
		if (Player.showingText) {
			// 2 and 8 scroll the victory conditions, 5 or the right soft key go back to the list
			Player ld = Player.findById(Player.objectiveId);
			if (lastKey == 50 && menuIndex > 0)
				menuIndex--;
			else if (lastKey == 56 && ld != null
					&& menuIndex < wrapText(ld.label, font, panelWidth - 16).length - 1)
				menuIndex++;
			else if (lastKey == 53 || lastKey == 2) {
				Player.showingText = false;
				menuIndex = 2;
			}
			lastKey = 0;
			keyCode = 0;
			return;
		}
		switch (lastKey) {
		case 1:
		case 53:
			activateMenuItem();
			break;

		case 2:
			if (inMenu) {
				noFinishedMoves = false;
				screenState = lastScreenState;
			}
			break;

		case 50:
		case 52:
			// Stepping skips the disabled items 0 to 2 when outside the game, and also skips item
			// 4 when no round save exists.
			menuIndex--;
			// Going up from 3 lands on disabled item 2, jumps to -1 and wraps to 7. Going down
			// from 7 wraps to disabled item 0 and jumps to 3.
			if (!isMenuEnabled(menuIndex))
				menuIndex -= 3;
			if (menuIndex < 0)
				menuIndex = (byte) (menuItems.length - 1);
			if (menuIndex == 4 && !hasRoundSave)
				menuIndex--;
			break;

		case 54:
		case 56:
			menuIndex++;
			if (menuIndex == menuItems.length)
				menuIndex = 0;
			if (!isMenuEnabled(menuIndex))
				menuIndex += 3;
			if (menuIndex == 4 && !hasRoundSave)
				menuIndex++;
			break;
		}
		lastKey = 0;
		keyCode = 0;
	}

	/**
	 * Items 0 to 2 are enabled only while the menu was opened from the game.
	 */
	private boolean isMenuEnabled(byte byte0) {
		if (byte0 == 0 || byte0 == 1 || byte0 == 2) {
			if (!inMenu)
				return false;
		} else {
			return true;
		}
		return true;
	}

	/**
	 * Runs the chosen menu item. Item 1 starts the save steps in state 8 unless saving is greyed
	 * out.
	 */
	private void activateMenuItem() {
		switch (menuIndex) {
		case 0:
			noFinishedMoves = false;
			screenState = lastScreenState;
			break;

		case 1:
			if (noFinishedMoves)
				break;
			screenState = 8;
			loadPhase = 0;
			break;

		case 2:
			Player.showingText = true;
			menuIndex = 0;
			break;

		case 3:
			startNewGame();
			break;

		case 4:
			resumeSavedGame();
			break;

		case 5:
			showHelp();
			break;

		case 6:
			showAbout();
			break;

		case 7:
			exitMidlet();
			break;
		}
		keyCode = 0;
		lastKey = 0;
	}

	/**
	 * Resets to round 1 and goes through the state 3 wait into round loading.
	 */
	private void startNewGame() {
		savedStage = 1;
		roundNo = 1;
		setNextPhase((byte) 1);
		clearGameState();
		moveTurn = 0;
		loadPhase = 0;
		screenState = 3;
		Player.commandStep = 0;
	}

	/**
	 * Empties every shared list of units and actions, including the pending and finished lists,
	 * and drops any shown text and choices, so nothing from the previous round is carried into the
	 * next load.
	 */
	private void clearGameState() {
		Action.queue.removeAllElements();
		Player.registry.removeAllElements();
		Player.pendingUnits.removeAllElements();
		Player.removedUnits.removeAllElements();
		Action.pendingActions.removeAllElements();
		Action.finishedActions.removeAllElements();
		Player.shownText = null;
		Player.choices = null;
		wrappedLines = null;
		System.gc();
	}

	/**
	 * The round number goes up before clearing, so the load reads the next round's entries.
	 */
	private void startNextRound() {
		roundNo++;
		clearGameState();
		setNextPhase((byte) 1);
		moveTurn = 0;
		loadPhase = 0;
		screenState = 3;
		Player.commandStep = 0;
		insertImage = null;
	}

	private void resumeSavedGame() {
		if (!hasRoundSave)
			return;
		loadSavedRound();
	}

	/**
	 * Returning from help or about (state 10) keeps the selected item. Otherwise the in-game menu
	 * starts at 0 and the title menu at 3, its first enabled item. setCurrent puts the canvas back
	 * after a form has replaced it.
	 */
	private void showMainMenu() {
		if (inMenu && screenState != 10)
			menuIndex = 0;
		else if (screenState != 10)
			menuIndex = 3;
		screenState = 2;
		Display.getDisplay(midlet).setCurrent(this);
		resetView();
	}

	private void showHelp() {
		screenState = 10;
		showTextForm(
				"帮助",
				"故事发生在隋末唐初,由玩家扮演的李世民及他的将领们打败瓦岗寨,消灭王世充等对手,最终推翻隋朝,建立大唐.然而就在大唐建立后,震惊朝野的一幕上演了,它发生在帝都长安的北门玄武门,究竟发生了什么?让我们在游戏中告诉你.\n2:上 4:左 6:右 8:下 5:攻击\n按#键切换角色\n轮到我方回合时可以按左软键弹出菜单。上面有保存和读取等选项。也可以查看胜利条件。");
	}

	private void showAbout() {
		screenState = 10;
		showTextForm("关于",
				"星河工作室出品\n云帆代理发行\n客服电话\n 800-000-0000\n 020-00000000\n客服邮箱\n support@publisher.example\n更多精彩资讯请登陆\n www.publisher.example\n wap.publisher.example");
	}

	/**
	 * Shows the text in a Form with a back command (Command type 3 is BACK), which commandAction
	 * handles by returning to the menu.
	 */
	private void showTextForm(String title, String text) {
		Form form = new Form(title);
		StringItem item = new StringItem("", text);
		backCommand = new Command("返回", 3, 1);
		form.append(item);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	private void exitMidlet() {
		GameMidlet.exitGame();
	}

	/**
	 * Handles the attack-or-rest menu: 0 moves to target choice and focuses the first enemy in
	 * range, and 1 rests and ends the unit's activation.
	 */
	private void handleMoveMenu() {
		switch (menuIndex) {
		case 0: {
			Player.commandStep = 3;
			Player ld = findTargetInRange(Player.activeUnit);
			if (ld != null)
				Player.focusUnit(ld);
			endAction();
			break;
		}

		case 1:
			Player.commandStep = 0;
			gainStaminaAndEnd();
			endAction();
			break;

		default:
			break;
		}
		keyCode = 0;
		lastKey = 0;
	}

	/**
	 * Handles the action menu by index; each choice returns to play through endAction.
	 */
	private void handleActionMenu() {
		switch (menuIndex) {
		case 0: {
			Player.commandStep = 3;
			Player ld = findTargetInRange(Player.activeUnit);
			if (ld != null)
				Player.focusUnit(ld);
			endAction();
			break;
		}

		case 1:
			Player.commandStep = 2;
			needsRedraw = true;
			endAction();
			break;

		case 2:
			Player.commandStep = 0;
			gainStaminaAndEnd();
			endAction();
			break;

		case 3:
			Player.commandStep = 0;
			endTurn();
			endAction();
			break;

		case 4:
			Player.commandStep = 0;
			endAction();
			break;
		}
		keyCode = 0;
		lastKey = 0;
	}

	/**
	 * Tries one step down the path. When no step is possible, the unit is left with 1 move, below
	 * the 2 needed to act again, and true is returned.
	 */
	private boolean isStuck() {
		if (Player.activeUnit == null)
			return true;
		boolean stepped = tryStepTowardTarget(Player.activeUnit);
		if (!stepped)
			Player.activeUnit.moves = 1;
		return !stepped;
	}

	/**
	 * Handles a three-item options list: 0 starts saving, 1 starts the next round and 2 returns to
	 * the title menu.
	 */
	private void handleOptionsMenu() {
		switch (menuIndex) {
		case 0:
			openMenu();
			break;

		case 1:
			startNextRound();
			menuIndex = 0;
			break;

		case 2:
			menuIndex = 0;
			inMenu = false;
			showMainMenu();
			break;
		}
		keyCode = 0;
		lastKey = 0;
	}

	private void openMenu() {
		screenState = 8;
		loadPhase = 0;
	}

	/**
	 * Returns to play with the menu index reset.
	 */
	private void endAction() {
		screenState = 4;
		resetView();
		menuIndex = 0;
	}

	/**
	 * Reads the round record, then clears the game and goes through the state 3 wait into round
	 * loading, which sees pendingResume.
	 */
	private void loadSavedRound() {
		pendingResume = true;
		readRoundRecord();
		if (resumeFlag)
			setNextPhase((byte) 1);
		clearGameState();
		moveTurn = 0;
		loadPhase = 0;
		screenState = 3;
	}

	/**
	 * Reads record 2 into three bytes. On a failed read the buffer stays zero, giving stage 0,
	 * round 0 and no resume.
	 */
	private void readRoundRecord() {
		byte abyte0[] = new byte[3];
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			saveStore.getRecord(2, abyte0, 0);
			saveStore.closeRecordStore();
		} catch (Exception exception1) {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception exception) {
				}
			}
		}
		savedStage = abyte0[0];
		roundNo = abyte0[1];
		if (abyte0[2] == 1)
			resumeFlag = true;
		else
			resumeFlag = false;
	}

	/**
	 * Empties the moves of every unit on the current side, so advanceTurnOrder finds nobody and
	 * hands the turn over.
	 */
	private void endTurn() {
		clearActiveFlags();
		advanceTurnOrder(5);
	}

	/**
	 * Rests the active unit: its moves drop to 0, up to REST_GAIN life is regained with a chained
	 * message, and the next unit is focused after 5 ticks. Unlike resetUnitState, it keeps the
	 * target and path.
	 */
	private void gainStaminaAndEnd() {
		Player ld = Player.activeUnit;
		ld.moves = 0;
		int gain = REST_GAIN;
		if (ld.life < ld.maxLife) {
			if (ld.life + gain > ld.maxLife)
				gain = ld.maxLife - ld.life;
			ld.life += gain;
			showMessage((new StringBuffer()).append(ld.name).append("增加 ")
					.append(gain).append("体力").toString(), true);
		}
		advanceTurnOrder(5);
	}

	/**
	 * Focuses the next unit of the current side that can still act, searching after the active
	 * unit and then wrapping to the start. If the active unit is not in the registry, the search
	 * starts from the first unit. When none is found, the turn passes on with a message, the new
	 * side's moves are refilled and the search repeats for that side.
	 */
	private void advanceTurnOrder(int i) {
		byte byte0 = moveTurn;
		int j = Player.registry.indexOf(Player.activeUnit);
		if (j < 0) {
			Player ld = findIdleUnit(0, Player.registry.size(), byte0);
			if (ld != null) {
				replanPath(ld);
				focusUnit(ld, i);
			}
			return;
		}
		Player ld2 = findIdleUnit(j + 1, Player.registry.size(), byte0);
		if (ld2 == null)
			ld2 = findIdleUnit(0, j + 1, byte0);
		if (ld2 == null) {
			// nobody of this side can act any more: hand the turn over
			if (byte0 == 2) {
				showMessage("轮到敌方", false);
			} else if (byte0 == 1) {
				// Only a hand-over from side 1 back to side 0 counts a new turn.
				Player.turnCount++;
				showMessage((new StringBuffer()).append("轮到本方\n第")
						.append(Player.turnCount).append("回合").toString(), false);
			}
			if (moveTurn == 0)
				moveTurn = 2;
			else if (moveTurn == 1)
				moveTurn = 0;
			else if (moveTurn == 2)
				moveTurn = 1;
			resetView();
			refreshActiveUnits();
			// The call recurses with the new moveTurn. If no side has a unit with moves at least 2
			// after the refresh, it would recurse again on each hand-over.
			advanceTurnOrder(10);
		}
		if (ld2 != null) {
			replanPath(ld2);
			focusUnit(ld2, i);
		}
	}

	/**
	 * Searches the half-open range [i, j) of the registry and returns the first match.
	 */
	private static Player findIdleUnit(int i, int j, byte byte0) {
		Player ld = null;
		for (int k = i; k < j; k++) {
			Player ld1 = (Player) Player.registry.elementAt(k);
			// A unit may act only while moves is at least 2, which is the cost of one step.
			if (ld1.kind == 0 && ld1.side == byte0 && ld1.moves >= 2) {
				ld = ld1;
				break;
			}
		}

		return ld;
	}

	/**
	 * Dead units are ignored, so they neither block tiles nor count as occupants.
	 */
	private static Player findUnitAtTile(int i, int j) {
		Player ld = null;
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			Player ld1 = (Player) enumeration.nextElement();
			if (ld1.tileX == i && ld1.tileY == j && ld1.kind == 0
					&& ld1.life > 0) {
				ld = ld1;
				break;
			}
		}
		return ld;
	}

	/**
	 * Refills moves to maxMoves for every unit of the side whose turn it is.
	 */
	private static void refreshActiveUnits() {
		byte byte0 = moveTurn;
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			Player ld = (Player) enumeration.nextElement();
			if (ld.kind == 0 && ld.side == byte0)
				ld.moves = ld.maxMoves;
		}
	}

	/**
	 * Sets moves to 0 for every unit of the side whose turn it is.
	 */
	private static void clearActiveFlags() {
		Enumeration enumeration = Player.registry.elements();
		while (enumeration.hasMoreElements()) {
			Player ld = (Player) enumeration.nextElement();
			if (ld.kind == 0 && ld.side == moveTurn)
				ld.moves = 0;
		}
	}

	/**
	 * One frame of game logic, chosen by screenState; state 10 and any unlisted state do nothing
	 * here.
	 */
	private void runGameState() {
		frameCounter++;
		if (frameCounter == 100000)
			frameCounter = 0;
		switch (screenState) {
		case 0:
			loadNextImage();
			break;

		case 1:
			loadImageGroup();
			break;

		case 2:
			updateMainMenu();
			break;

		case 3:
			advanceLoading();
			break;

		case 4:
		case 7:
			handleGameInput();
			break;

		case 5:
			updateActionMenu();
			break;

		case 8:
			runSaveStep();
			break;

		case 9:
			runLoadingStep();
			break;

		case 11:
			advanceStartFrame();
			break;

		case 52:
			updateMoveMenu();
			break;
		}
	}

	/**
	 * Queues two TYPE_STEP_MOVE actions in direction byte0, with 0 and 1 as the last two
	 * arguments, the second starting 2 ticks later. A real step uses 1 and 4 instead.
	 */
	private static void queueFacingEvents(Player player, byte byte0) {
		Action ld1 = new Action(Action.TYPE_STEP_MOVE, 0, player, byte0, 0, 1);
		Action.queue.addElement(ld1);
		Action ld2 = new Action(Action.TYPE_STEP_MOVE, 2, player, byte0, 0, 1);
		Action.queue.addElement(ld2);
	}

	/**
	 * Returns 1 when the unit only had to turn to the new direction, 2 when a step forward was
	 * queued, and 0 when the way is blocked. On 0, moves is set to 1 so the unit stops moving for
	 * this turn.
	 */
	private static int tryFaceTarget(Player player, byte byte0) {
		if (player.facing != byte0) {
			queueFacingEvents(player, byte0);
			return 1;
		}
		byte byte1 = player.tileX;
		byte byte2 = player.tileY;
		switch (byte0) {
		case 0:
			byte2--;
			break;

		case 1:
			byte1++;
			break;

		case 2:
			byte2++;
			break;

		case 3:
			byte1--;
			break;
		}
		// A step needs an enterable tile and at least 2 moves. On success the step is queued and
		// the moves are reduced.
		if (isWalkable(byte1, byte2, byte0) && player.moves >= 2) {
			Action ld1 = new Action(Action.TYPE_STEP_MOVE, 0, Player.activeUnit, byte0, 1, 4);
			Action.queue.addElement(ld1);
			reduceMoves(player);
			return 2;
		}
		queueFacingEvents(player, byte0);
		player.moves = 1;
		return 0;
	}

	/**
	 * Each step costs 2 from moves. A result of exactly 0 is raised to 1, which leaves the unit
	 * below the 2 that findIdleUnit needs to act again, without marking it as fully done.
	 */
	private static void reduceMoves(Player player) {
		// From 5, moves go to 3 and then 1; from 4, they go to 2 and then 0, which is raised to 1.
		player.moves -= 2;
		if (player.moves == 0)
			player.moves = 1;
	}

	/**
	 * Frame loop: logic, clearing the one-shot key, painting, then a wait. The wait is frameMillis
	 * minus the frame's own time, but any remainder below 50 ms becomes 10 ms: a 5 ms frame waits
	 * 55 ms, and a 20 ms frame waits 10 ms.
	 */
	public void run() {
		while (gameThread == Thread.currentThread()) {
			long l = System.currentTimeMillis();
			runGameState();
			// Cleared after each frame so that one press acts only once.
			lastKey = NONE;
			repaint();
			serviceRepaints();
			System.gc();
			long l1 = System.currentTimeMillis() - l;
			sleepMillis = frameMillis - l1;
			if (sleepMillis < 50L)
				sleepMillis = 10L;
			try {
				synchronized (frameLock) {
					frameLock.wait(sleepMillis);
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * White screen with the current splash picture centred while loadStep is 1 or 2.
	 */
	private void paintStartScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (loadStep) {
		case 1:
		case 2:
			g.drawImage(cmccImage,
					(screenWidth - cmccImage.getWidth()) >> 1,
					(screenHeight - cmccImage.getHeight()) >> 1, 20);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the active unit's name and a life and damage line whose prefix depends on the side,
	 * only in state 4. The bar sits at the bottom while atTopHalf is set and at the top otherwise.
	 */
	public static void paintInfoBar(Graphics g) {
		if (screenState != 4)
			return;
		Player ld = Player.activeUnit;
		if (ld == null)
			return;
		if (lastInfoId != ld.type || lastInfoLife != ld.life
				|| lastInfoAttack != ld.damage) {
			lastInfoId = ld.type;
			lastInfoLife = ld.life;
			lastInfoAttack = ld.damage;
			if (ld.side == 0) {
				infoTitle = ld.name;
				infoText = (new StringBuffer()).append("我军/生命").append(
						ld.life).append(" 攻击").append(ld.damage).toString();
			} else if (ld.side == 1) {
				infoTitle = ld.name;
				infoText = (new StringBuffer()).append("敌军/生命").append(
						ld.life).append(" 攻击").append(ld.damage).toString();
			} else if (ld.side == 2) {
				infoTitle = ld.name;
				infoText = (new StringBuffer()).append("友军 /生命").append(
						ld.life).append(" 攻击").append(ld.damage).toString();
			} else {
				infoTitle = ld.name;
				infoText = "";
			}
		}
		g.setClip(0, 0, 1000, 1000);
		g.setColor(0xffffff);
		int textOffsetX = 8;
		int arrowOffsetY = (infoHeight - 24) >> 1;
		if (atTopHalf) {
			paintPanel(g, 0, infoBottomY, screenWidth, infoHeight);
			g.setColor(0);
			if (infoTitle != null)
				g.drawString(infoTitle, textOffsetX, infoBottomY + 4, 20);
			if (infoText != null)
				g.drawString(infoText, textOffsetX, infoBottomY + lineHeight
						+ 3, 20);
			paintBlank(g, 6, infoBottomY + arrowOffsetY);
		} else {
			paintPanel(g, 0, 0, screenWidth, infoHeight);
			g.setColor(0);
			if (infoTitle != null)
				g.drawString(infoTitle, 8, 4, 20);
			if (infoText != null)
				g.drawString(infoText, 8, lineHeight + 3, 20);
			paintBlank(g, screenWidth - textOffsetX, arrowOffsetY);
		}
	}

	public static void paintBlank(Graphics g, int i, int j) {
	}

	/**
	 * Draws a bordered white box. Width and height are reduced by one so the right and bottom
	 * pieces, anchored by their right or bottom sides, land inside the box. Strips repeat every 8
	 * px along each edge, the corners go on top, and the clip is reset for later drawing.
	 */
	public static void paintPanel(Graphics g, int i, int j, int k, int l) {
		k--;
		l--;
		g.setClip(i, j, k + 1, l + 1);
		g.setColor(0xffffff);
		g.fillRect(i + 1, j + 1, k - 2, l - 2);
		for (int i1 = 0; i1 < k; i1 += 8) {
			g.drawImage(menuBoxFill, i1 + i, j, 20);
			g.drawImage(menuBoxFill, i1 + i, j + l, 36);
		}

		for (int j1 = 0; j1 < l; j1 += 8) {
			g.drawImage(menuBoxEdge, i, j + j1, 20);
			g.drawImage(menuBoxEdge, k + i, j + j1, 24);
		}

		g.drawImage(menuBoxCorner, i, j, 20);
		g.drawImage(menuBoxTop, k + i, j, 24);
		g.drawImage(menuBoxBottomLeft, i, l + j, 36);
		g.drawImage(menuBoxBottom, k + i, l + j, 40);
		g.setClip(0, 0, 1000, 1000);
	}

	/**
	 * Lists the choice labels in a box sized to them, at the bottom of the screen while atTopHalf
	 * is set and at the top otherwise. The selected label is drawn again in red.
	 */
	public static void paintChoices(Graphics graphics) {
		int j = (lineHeight * Player.choiceCount) + 6;
		int k = screenHeight - j;
		if (!atTopHalf)
			k = -2;
		graphics.setClip(0, 0, 500, 500);
		paintPanel(graphics, 0, k, screenWidth, j);
		graphics.setColor(0, 0, 0);
		for (int l = 0; l < Player.choiceCount; l++)
			graphics.drawString(Player.choices[l].label, 8,
					k + (l * lineHeight) + 3, 20);

		graphics.setColor(255, 0, 0);
		graphics.drawString(Player.choices[Player.choiceIndex].label, 8,
				k + (Player.choiceIndex * lineHeight) + 3, 20);
	}

	/**
	 * Draws story text on black, wrapping it again on step storySteps minus 1. On rounds in
	 * insertFrames, or when the text is taller than the screen, the text scrolls with the step,
	 * and on those rounds a picture is drawn on a black band over the top 70 px.
	 */
	public void paintMessage(Graphics graphics) {
		if (Player.storyStep == Player.storySteps - 1) {
			resetView();
			wrappedLines = wrapText(Player.shownText.label, font, screenWidth - 4);
		}
		if (wrappedLines == null) {
			System.out.println("BUG! strList=null");
			return;
		}
		if (wrappedLines.length <= 0) {
			System.out.println("BUG strList.len <=0");
			return;
		}
		graphics.setClip(0, 0, 1000, 1000);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		int k = wrappedLines.length * lineHeight;
		int l1 = 0;
		int i = 0;
		for (int insertIndex = 0; insertIndex < insertFrames.length; insertIndex++) {
			if (roundNo == insertFrames[insertIndex]) {
				i = 1;
				break;
			}
		}

		if (i == 1 || k > screenHeight)
			l1 = 1;
		// With 60 px of text, a 128-px screen and 10 steps, the offset is the step times 118 / 10:
		// 106 px at step 9 and 0 at step 0.
		if (l1 == 1) {
			// scroll the story text upwards as the steps advance
			k = Player.storyStep * (k + screenHeight - 70) / Player.storySteps - k;
			k += 60;
			graphics.translate(0, k);
		}
		for (int i2 = 0; i2 < wrappedLines.length; i2++)
			graphics.drawString(wrappedLines[i2], 4, i2 * lineHeight, 20);

		if (l1 == 1)
			graphics.translate(0, -k);
		if (i == 1) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, 70);
			try {
				if (insertImage == null)
					insertImage = Image.createImage((new StringBuffer()).append(
							"/insertImg").append(roundNo).append(".png")
							.toString());
			} catch (Exception exception) {
			}
			graphics.drawImage(insertImage, screenWidth >> 1, 0, 17);
		}
	}

	/**
	 * Shows two lines of the current dialog, starting at dialogLine, in a box at the top of the
	 * screen, or at the bottom while atTopHalf is set. The wrap result also sets dialogLines,
	 * which the 5 key uses to page.
	 */
	public static void paintTextBox(Graphics g) {
		int i;
		if (!atTopHalf)
			i = 1;
		else
			i = infoY;
		int i1 = menuBoxHeight;
		g.setClip(0, 0, 1000, 1000);
		Player ld1 = Player.shownText;
		String s = ld1.label;
		if (ld1.label == null)
			s = "";
		int i2 = 8;
		int j2 = (infoHeight - 24) >> 1;
		String as[] = wrapText(s, font, screenWidth - i2);
		// dialogLines is set before the null check, so a null wrap result would throw here. wrapText
		// gives null only when the string or the font is null.
		Player.dialogLines = as.length;
		if (as == null)
			return;
		if (as.length <= 0)
			return;
		paintPanel(g, 0, i, screenWidth, i1);
		g.setColor(0);
		if (atTopHalf) {
			if (Player.dialogLine < Player.dialogLines)
				g.drawString(as[Player.dialogLine], i2, i + 4, 20);
			if (Player.dialogLine + 1 < Player.dialogLines)
				g.drawString(as[Player.dialogLine + 1], i2,
						i + 3 + lineHeight, 20);
			if (Player.speaking)
				paintBlank(g, 6, infoBottomY + j2);
		} else {
			if (Player.dialogLine < Player.dialogLines)
				g.drawString(as[Player.dialogLine], 8, 4, 20);
			if (Player.dialogLine + 1 < Player.dialogLines)
				g.drawString(as[Player.dialogLine + 1], 8, 3 + lineHeight, 20);
			if (Player.speaking)
				paintBlank(g, screenWidth - i2, j2);
		}
	}

	/**
	 * Title screen with a progress bar cut from the menu image. The body is clipped to 10 plus k2
	 * px, and the end cap shows columns 81 to 90 of the 91-px image just after it. k2 is loadPhase
	 * times 70 / 15, so phase 9 gives 42.
	 */
	private void paintFlash(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int i1 = 70;
		int i2 = 94 - ((28 - font.getHeight()) >> 1);
		int j2 = (screenWidth - 91) >> 1;
		int k2 = (loadPhase * i1) / 15;
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (loadPhase >= 0) {
			g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1,
					0, 20);
		}
		if (loadPhase >= 0 && loadPhase < 16) {
			// progress bar revealed from the menu image: body plus end cap
			g.setClip(j2, i2, 10 + k2, 28);
			g.drawImage(menuImage, j2, i2, 20);
			g.setClip(j2 + k2 + 10, i2, 10, 28);
			g.drawImage(menuImage, j2 + k2 - 71, i2, 20);
		}
	}

	/**
	 * Black screen with a fixed wait message and a red bar that grows to half the screen width
	 * over phases 0 to 15; at phase 15 on a 128-px screen the bar fills 64 px.
	 */
	private void paintWaitBar(Graphics g, String text) {
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int kk1 = 0xffffff;
		int ll1 = 0xff0000;
		int ii2 = centerY + 8;
		short aM1 = centerX;
		int kk = 15;
		int ll = (loadPhase * aM1) / kk;
		if (loadPhase >= 0 && loadPhase <= kk) {
			g.setColor(0xffffff);
			String text1 = "请稍等...";
			g.drawString(text1,
					(screenWidth - font.stringWidth(text1)) / 2, ii2
							- font.getHeight() - 16, 20);
			g.setColor(kk1);
			g.drawRect(((screenWidth - aM1) >> 1) - 1, ii2 - 1, ll + 1, 6);
			g.setColor(ll1);
			g.fillRect((screenWidth - aM1) >> 1, ii2, ll, 5);
		}
	}

	/**
	 * States 3 and 10 draw nothing here.
	 */
	protected void paint(Graphics g) {
		switch (screenState) {
		case 0:
			paintStartScreen(g);
			break;

		case 1:
			paintFlash(g);
			break;

		case 2:
			paintMenu(g, menuItems, menuIndex);
			break;

		case 4:
		case 7:
			paintMap(g);
			break;

		case 5:
			paintActionMenu(g, actionItems);
			break;

		case 8:
			paintWaitBar(g, "保存完毕");
			break;

		case 9:
			paintWaitBar(g, "读取完毕");
			break;

		case 11: {
			String text = "";
			if (pendingPhase == 5)
				text = "你赢了!";
			else if (pendingPhase == 4)
				text = "游戏结束";
			paintFadeText(g, text);
			break;
		}

		case 52:
			paintActionMenu(g, attackItems);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the map with a 50-px menu box over it, placed according to atTopHalf and atLeftEdge.
	 * Disabled attack and move items are drawn again in grey, then the selected item in red.
	 */
	private void paintActionMenu(Graphics g, String items[]) {
		paintMap(g);
		int offsetX = 0;
		int offsetY = 0;
		int width = 50;
		int height = (items.length * lineHeight) + 6;
		if (atTopHalf)
			offsetY = screenHeight - height;
		if (atLeftEdge)
			offsetX = screenWidth - width;
		paintPanel(g, offsetX, offsetY, width, height);
		g.setColor(0);
		for (int i = 0; i < items.length; i++)
			g.drawString(items[i], offsetX + 8,
					offsetY + (lineHeight * i) + 3, 20);

		if (!hasAttackOption) {
			g.setColor(128, 128, 128);
			g.drawString(items[0], offsetX + 8, offsetY + 3, 20);
		}
		if (!hasMoveOption) {
			g.setColor(128, 128, 128);
			g.drawString(items[1], offsetX + 8, offsetY + 3 + lineHeight,
					20);
		}
		g.setColor(0xff0000);
		g.drawString(items[menuIndex], offsetX + 8,
				offsetY + (lineHeight * menuIndex) + 3, 20);
	}

	/**
	 * Outside a game, the title screen shows only the selected item, centred on the menu image at
	 * y 94. In a game, the panel lists all items with disabled ones in grey and the selected one
	 * in red, or it shows the objectives text.
	 */
	private void paintMenu(Graphics g, String items[], byte index) {
		if (!inMenu) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (titleImage != null && menuImage != null) {
				int i2 = 94 - ((menuImage.getHeight() - font.getHeight()) >> 1);
				g.drawImage(titleImage,
						(screenWidth - titleImage.getWidth()) >> 1, 0, 20);
				g.drawImage(menuImage,
						(screenWidth - menuImage.getWidth()) >> 1, i2, 20);
				paintCenteredItem(g, items, index, 94, 0);
			}
			return;
		}
		if (Player.showingText) {
			paintTextPanel(g);
			return;
		}
		paintPanel(g, panelX, panelY, panelWidth, panelHeight);
		g.setClip(panelX + 8, panelY + 3, panelWidth - 16,
				panelHeight - 6);
		int offsetY = 0;
		// scroll the list when it does not fit on screen
		if ((panelHeight - 6) < (lineHeight * items.length)) {
			// Scrolls so that the selected line and the one below it stay visible, or the last
			// line when it is selected. With a 12-px font on a 96-px screen, selecting item 7
			// shifts the list by 12*8 - 96 + 4 = 4 px.
			if (index != items.length - 1 && panelY
					+ (lineHeight * index) + 3 > screenHeight
					- (lineHeight * 2))
				offsetY = (lineHeight * (index + 2)) - screenHeight + 4;
			else if (index == items.length - 1)
				offsetY = (lineHeight * (index + 1)) - screenHeight + 4;
		}
		g.translate(0, -offsetY);
		for (int i = 0; i < items.length; i++) {
			if (i == 4 && !hasRoundSave || index == 1 && noFinishedMoves) {
				g.setColor(128, 128, 128);
			} else if (i == index) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			g.drawString(items[i], panelX + 8,
					panelY + (lineHeight * i) + 3, 20);
		}
		g.translate(0, offsetY);
	}

	/**
	 * Greys out the load item without a round save and the save item while saving is disabled.
	 */
	private void paintCenteredItem(Graphics graphics, String menuArray[],
			byte mType, int startY, int color) {
		String menuName = menuArray[mType];
		int lenTemp = font.stringWidth(menuName);
		if (mType == 4 && !hasRoundSave || mType == 1 && noFinishedMoves) {
			graphics.setColor(10526880);
		} else {
			graphics.setColor(color);
		}
		graphics.drawString(menuName, (screenWidth - lenTemp) >> 1, startY, 20);
	}

	/**
	 * On black, fades the text in over phases 0 to 7, stepping from the darkest grey to white, and
	 * out over phases 8 to 15, from white to the darkest grey.
	 */
	private void paintFadeText(Graphics g, String text) {
		g.setColor(0);
		g.setClip(0, 0, 1000, 1000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int i1 = font.stringWidth(text);
		int j1 = (screenWidth - i1) >> 1;
		int k1 = (screenHeight - font.getHeight()) >> 1;
		// fade in over eight steps, then fade out over eight more
		if (loadPhase >= 0 && loadPhase < 8) {
			g.setColor(grayPalette[8 - loadPhase - 1]);
			g.drawString(text, j1, k1, 20);
		}
		if (loadPhase >= 8 && loadPhase < 16) {
			g.setColor(grayPalette[loadPhase - 8]);
			g.drawString(text, j1, k1, 20);
		}
	}

	/**
	 * Draws the map view: camera and clamping, visible tiles, move or range overlays, units sorted
	 * by height, effects, labels and the cursor, then the box overlays in screen space.
	 */
	private void paintMap(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 1000, 1000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int i = Player.getPixelX();
		int j = Player.getPixelY();
		Player ld1 = Player.cursor;
		Player ld2 = Player.activeUnit;

		if (Player.showingStory) {
			paintMessage(graphics);
			return;
		}

		if (ld1 != null) {
			camTileX = i;
			camTileY = j;
		} else {
			camTileX = centerX;
			camTileY = centerY;
		}
		scrollDx = 0;
		scrollDy = 0;

		if (camTileX != lastCamX) {
			scrollDx = 1;
		} else if (camTileY != lastCamY) {
			scrollDy = 1;
		}

		lastCamX = camTileX;
		lastCamY = camTileY;

		// The offset centres the cursor tile: a cursor at pixel 160 on a 128-px screen gives 160 -
		// 64 + 8 = 104.
		camOffsetX = camTileX - centerX + (tileSize >> 1);
		camOffsetY = camTileY - centerY + (tileSize >> 1);

		viewStartX = (camTileX >> 4) - halfTilesWide;
		viewStartY = (camTileY >> 4) - halfTilesHigh;

		viewStartX -= scrollDx;
		viewStartY -= scrollDy;

		if (viewStartX < 0)
			viewStartX = 0;
		if (viewStartY < 0)
			viewStartY = 0;

		pixelX = viewStartX << 4;
		pixelY = viewStartY << 4;

		viewEndX = viewStartX + tilesWide;
		viewEndY = viewStartY + tilesHigh;

		viewEndX += (scrollDx << 1);
		viewEndY += (scrollDy << 1);

		if (tileMap.length == 0)
			return;

		if (viewEndX >= tileMap[0].length)
			viewEndX = tileMap[0].length - 1;
		if (viewEndY >= tileMap.length)
			viewEndY = tileMap.length - 1;

		// The offset is clamped to the map. The right-edge clamp also draws from column 0 and
		// clears atLeftEdge.
		if (camOffsetX < 0) {
			camOffsetX = 0;
			atLeftEdge = true;
		} else if ((tileMap[0].length << 4) - camOffsetX < screenWidth) {
			camOffsetX = (tileMap[0].length << 4) - screenWidth;

			if (viewStartX > 0)
				viewStartX = 0;

			pixelX = viewStartX << 4;
			atLeftEdge = false;
		} else {
			atLeftEdge = true;
		}

		if (camOffsetY < 0) {
			camOffsetY = 0;
			atTopHalf = true;
		} else if ((tileMap.length << 4) - camOffsetY < screenHeight) {
			camOffsetY = (tileMap.length << 4) - screenHeight;

			if (viewStartY > 0)
				viewStartY = 0;

			pixelY = viewStartY << 4;
			atTopHalf = false;
		} else {
			atTopHalf = true;
		}

		// A map no larger than the screen on either axis is centred instead, which gives a
		// negative offset on a smaller axis.
		if (tileMap[0].length << 4 <= screenWidth
				|| tileMap.length << 4 <= screenHeight) {
			camOffsetX = ((tileMap[0].length << 4) - screenWidth) >> 1;
			camOffsetY = ((tileMap.length << 4) - screenHeight) >> 1;
		}

		graphics.translate(-camOffsetX, -camOffsetY);

		camTileX = pixelX;
		camTileY = pixelY;

		if (scrollTimer < 0) {
			scrollTimer = 1;
			ld1.animFrame = 1 - ld1.animFrame;
		} else {
			scrollTimer--;
		}

		for (int j1 = viewStartY; j1 <= viewEndY; j1++) {
			camTileX = pixelX;
			for (int i1 = viewStartX; i1 <= viewEndX; i1++) {
				// Tile 19 draws from sheet 19 >> 3 = 2, shifted left by (19 & 7) * 16 = 48 px so
				// that its fourth column shows through the clip.
				byte byte2 = tileMap[j1][i1];
				graphics.setClip(camTileX, camTileY, tileSize, tileSize);
				graphics.drawImage(mapImages[byte2 >> 3], camTileX
						- ((byte2 & 7) << 4), camTileY, 20);

				camTileX += tileSize;
			}

			camTileY += tileSize;
		}

		// During destination choice, the flood is recomputed when asked for, and every reached
		// tile is marked with the blinking move frames.
		if (Player.commandStep == 2) {
			if (needsRedraw) {
				Player.reachMap = new byte[tileMap[0].length][tileMap.length];
				for (int i2 = 0; i2 < tileMap[0].length; i2++) {
					for (int j2 = 0; j2 < tileMap.length; j2++)
						Player.reachMap[i2][j2] = -1;

				}
				floodReach(ld2, ld2.tileX, ld2.tileY, ld2.moves >> 1,
						ld2.facing);
				needsRedraw = false;
			}
			graphics.setClip(0, 0, 1000, 1000);
			for (int k2 = 0; k2 < tileMap[0].length; k2++) {
				for (int l2 = 0; l2 < tileMap.length; l2++)
					if (Player.reachMap[k2][l2] >= 0) {
						if (ld1.animFrame == 0) {
							graphics.drawImage(moveImageA, k2 << 4, l2 << 4, 20);
						} else {
							graphics.drawImage(moveImageB, k2 << 4, l2 << 4, 20);
						}
					}
			}

		} else if (Player.commandStep == 3) {
			graphics.setClip(0, 0, 1000, 1000);
			paintRangeMarkers(graphics);
		}
		visibleUnits = Player.registry;
		skillUnits = new Vector();
		labelUnits = new Vector();
		sortedUnits = new Vector();

		if (visibleUnits != null) {
			for (int item = 0, size = visibleUnits.size(); item < size; item++) {
				Player ld4 = (Player) visibleUnits.elementAt(item);

				if (ld4.kind == 3) {
					skillUnits.addElement(ld4);
				} else if (ld4.kind == 4) {
					labelUnits.addElement(ld4);
				} else if (ld4.kind == 0) {
					sortedUnits.addElement(ld4);
				}
			}

			// sort by vertical position so lower units are drawn on top
			for (int item = 0, size = sortedUnits.size(); item < size - 1; item++) {
				// Each pass moves the lowest unit of the unsorted front part to its end, so units
				// further down the screen are drawn later and overlap those above them.
				int indexA = 0;
				Player ld5 = (Player) sortedUnits.elementAt(0);
				for (int indexB = 1, sizeB = size - item; indexB < sizeB; indexB++) {
					Player ld6 = (Player) sortedUnits.elementAt(indexB);
					if (ld5.pixelY < ld6.pixelY) {
						ld5 = ld6;
						indexA = indexB;
					}
				}

				sortedUnits.removeElementAt(indexA);
				sortedUnits.insertElementAt(ld5, (size - item) - 1);
			}

			for (int item = 0, size = sortedUnits.size(); item < size; item++) {
				Player ld5 = (Player) sortedUnits.elementAt(item);
				// Only living units inside the drawn tile range are painted.
				if (ld5.alive && ld5.tileX >= viewStartX
						&& ld5.tileY >= viewStartY && ld5.tileX <= viewEndX
						&& ld5.tileY <= viewEndY) {
					camTileX = ld5.pixelX;
					camTileY = ld5.pixelY;
					byte byte1 = ld5.subtype;
					int facingOffset = ld5.facing << 1;

					// Subtypes above 10 share strip 11 and pick frame (subtype - 11) * 2 +
					// animFrame; the others pick facing * 2 + animFrame from their own strip.
					// Subtype 3 facing down (2) on animFrame 1 uses frame 5, shifted 80 px. The
					// sprite is clipped to its frame height, and its bottom meets the bottom of
					// the tile.
					if (byte1 > 10) {
						graphics.setClip(camTileX, camTileY
								- frameHeights[11] + tileSize, tileSize,
								frameHeights[11]);
						graphics.drawImage(unitFrames[11], camTileX
								- ((((byte1 - 11) * 2) + ld5.animFrame) << 4),
								(camTileY + tileSize) - frameHeights[11], 20);
					} else {
						graphics.setClip(camTileX, camTileY
								- frameHeights[byte1] + tileSize, tileSize,
								frameHeights[byte1]);
						graphics.drawImage(unitFrames[byte1], camTileX
								- ((facingOffset + ld5.animFrame) << 4),
								(camTileY + tileSize) - frameHeights[byte1], 20);
					}
				}
			}
			int size0 = skillUnits.size();
			for (int size1 = 0; size1 < size0; size1++) {
				Player ld7 = (Player) skillUnits.elementAt(size1);
				if (ld7.alive) {
					camTileX = ld7.pixelX;
					camTileY = ld7.pixelY;
					byte byte3 = ld7.subtype;
					graphics.setClip(camTileX, camTileY, tileSize, tileSize);
					// Effect subtypes 0 and 1 pick a frame by facing; higher subtypes draw their
					// first frame.
					if (byte3 <= 1)
						graphics.drawImage(skillImages[byte3], camTileX
								- (ld7.facing << 4), camTileY, 20);
					else
						graphics.drawImage(skillImages[byte3], camTileX,
								camTileY, 20);
				}
			}

			graphics.setColor(255, 0, 0);
			int size1 = labelUnits.size();
			for (int i3 = 0; i3 < size1; i3++) {
				Player ld8 = (Player) labelUnits.elementAt(i3);
				camTileX = ld8.pixelX;
				camTileY = ld8.pixelY;
				graphics.setClip(0, 0, 1000, 1000);
				graphics.drawString(ld8.spriteName, camTileX, camTileY, 20);
			}

		}

		// The cursor shows only on the player's turn in state 4, and not while the action menu is
		// open or a move is being walked.
		if (Player.commandStep != 1
				&& Player.commandStep < 4
				&& moveTurn == 0
				&& screenState == 4) {
			graphics.setClip(0, 0, 1000, 1000);

			// During target choice over an enemy (a Player.override of side 1), the attack frame
			// blinks instead. Elsewhere the cursor alternates between two frames, and a third
			// frame is used over the active unit.
			if (Player.override != null && Player.override.side == 1) {
				if (Player.commandStep == 3 && ld1.animFrame == 1) {
					graphics.drawImage(attackImage, i, j, 20);
				}
			} else {
				animTick++;
				if (animTick >= animPeriod) {
					blinkState = !blinkState;
					animTick = 0;
				}

				if (ld2 != null && ld2.tileX == ld1.tileX
						&& ld2.tileY == ld1.tileY)
					graphics.drawImage(selectFrameC, i, j - 6, 20);
				else if (!blinkState)
					graphics.drawImage(selectFrameA, i, j, 20);
				else
					graphics.drawImage(selectFrameB, i, j, 20);
			}
		}

		if (Player.showingArea) {
			paintOverlayTiles(graphics);
		}

		// Shifts back to screen space for the overlays, then draws only one of them: choices,
		// dialog text or, with no command running, the info bar.
		graphics.translate(camOffsetX, camOffsetY);

		if (Player.choices != null)
			paintChoices(graphics);
		else if (Player.shownText != null)
			paintTextBox(graphics);
		else if (Player.commandStep == 0)
			paintInfoBar(graphics);
	}

	/**
	 * Shows the wrapped objective text, scrolled by menuIndex once it has as many lines as fit in
	 * the panel.
	 */
	public void paintTextPanel(Graphics g) {
		Player ld = Player.findById(Player.objectiveId);
		if (ld == null)
			return;
		String as[] = wrapText(ld.label, font, panelWidth - 16);
		if (as == null) {
			System.out.println("BUG! strList=null");
			return;
		}
		if (as.length <= 0) {
			System.out.println("BUG strList.len <=0");
			return;
		}
		paintPanel(g, panelX, panelY, panelWidth, panelHeight);
		g.setClip(panelX + 8, panelY + 3, panelWidth - 16,
				panelHeight - 6);
		int i = 0;
		int l = panelHeight / lineHeight;
		if (menuIndex > 0 && as.length >= l)
			i = lineHeight * (l + menuIndex - 1) + 3 - screenHeight;
		g.translate(0, -i);
		for (int i1 = 0; i1 < as.length; i1++) {
			g.setColor(0, 0, 0);
			g.drawString(as[i1], panelX + 8, panelY + (lineHeight * i1) + 3,
					20);
		}

		g.translate(0, i);
	}

	/**
	 * Marks Player.areaWidth by Player.areaHeight tiles from (areaX, areaY) with the blinking move
	 * frames.
	 */
	public void paintOverlayTiles(Graphics g) {
		g.setClip(0, 0, 1000, 1000);
		for (int i1 = 0; i1 < Player.areaWidth; i1++) {
			for (int j1 = 0; j1 < Player.areaHeight; j1++) {
				int k1 = (i1 + Player.areaX) << 4;
				int l1 = (j1 + Player.areaY) << 4;
				if (Player.cursor.animFrame == 0)
					g.drawImage(moveImageA, k1, l1, 20);
				else
					g.drawImage(moveImageB, k1, l1, 20);
			}
		}

	}

	/**
	 * Fills the tiles of a fixed attack shape for the active unit's job: for job 0 the 8
	 * surrounding tiles, for job 1 the ring two steps away, for job 2 the 4 neighbours, and for
	 * jobs 3 and 4 the tiles 2 or 3 away in a straight line.
	 */
	private void paintRangeMarkers(Graphics g) {
		Player ld = Player.activeUnit;
		g.setColor(255, 0, 0);
		switch (ld.job) {
		case 0:
			g.fillRect((ld.tileX - 1) << 4, (ld.tileY - 1) << 4, 16, 16);
			g.fillRect((ld.tileX - 1) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX - 1) << 4, (ld.tileY + 1) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY - 1) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY + 1) << 4, 16, 16);
			g.fillRect((ld.tileX + 1) << 4, (ld.tileY - 1) << 4, 16, 16);
			g.fillRect((ld.tileX + 1) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX + 1) << 4, (ld.tileY + 1) << 4, 16, 16);
			break;

		case 1:
			g.fillRect((ld.tileX - 2) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX - 1) << 4, (ld.tileY - 1) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY - 2) << 4, 16, 16);
			g.fillRect((ld.tileX + 1) << 4, (ld.tileY - 1) << 4, 16, 16);
			g.fillRect((ld.tileX + 2) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX + 1) << 4, (ld.tileY + 1) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY + 2) << 4, 16, 16);
			g.fillRect((ld.tileX - 1) << 4, (ld.tileY + 1) << 4, 16, 16);
			break;

		case 2:
			g.fillRect((ld.tileX - 1) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX + 1) << 4, ld.tileY << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY - 1) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY + 1) << 4, 16, 16);
			break;

		case 3:
			g.fillRect((ld.tileX - 2) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX + 2) << 4, ld.tileY << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY - 2) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY + 2) << 4, 16, 16);
			break;

		case 4:
			g.fillRect((ld.tileX - 3) << 4, ld.tileY << 4, 16, 16);
			g.fillRect((ld.tileX + 3) << 4, ld.tileY << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY - 3) << 4, 16, 16);
			g.fillRect(ld.tileX << 4, (ld.tileY + 3) << 4, 16, 16);
			break;
		}
	}

	/**
	 * Counts enemies in range in scan order and returns the reachCount-th one. When fewer exist,
	 * it returns the first and resets reachCount to 1: with reachCount 3 and two enemies, the
	 * first is returned. It also sets hasAttackOption.
	 */
	private Player findTargetInRange(Player player) {
		Player ld = null;
		int found = 0;
		// pick the reachCount-th enemy in range, or the first one
		search: for (int i = -player.tier; i <= player.tier; i++) {
			for (int j = -player.tier; j <= player.tier; j++) {
				Player ld2 = findUnitAt(player, player.tileX + i, player.tileY
						+ j, true);
				if (ld2 != null) {
					found++;
					if (found == 1)
						ld = ld2;
					if (found == reachCount) {
						ld = ld2;
						break search;
					}
				}
			}

		}

		if (reachCount != found)
			reachCount = 1;
		if (found != 0)
			hasAttackOption = true;
		else
			hasAttackOption = false;
		return ld;
	}

	/**
	 * Writes k at the tile and spreads into each enterable neighbour holding less than k, passing
	 * one less. Tiles start at -1, so a tile is visited again only when a shorter route leaves
	 * more range. The start tile is written even though a unit stands on it, while other units
	 * block. Range 2 marks the start 2, its neighbours 1 and the next ring 0.
	 */
	private static void floodReach(Player player, int i, int j, int k, byte byte0) {
		if (k < 0)
			return;
		Player.reachMap[i][j] = (byte) k;
		if (isWalkable(i, j - 1, (byte) 0) && Player.reachMap[i][j - 1] < k)
			floodReach(player, i, j - 1, k - 1, (byte) 0);
		if (isWalkable(i + 1, j, (byte) 1) && Player.reachMap[i + 1][j] < k)
			floodReach(player, i + 1, j, k - 1, (byte) 1);
		if (isWalkable(i, j + 1, (byte) 2) && Player.reachMap[i][j + 1] < k)
			floodReach(player, i, j + 1, k - 1, (byte) 2);
		if (isWalkable(i - 1, j, (byte) 3) && Player.reachMap[i - 1][j] < k)
			floodReach(player, i - 1, j, k - 1, (byte) 3);
	}

	/**
	 * Opens the store, creating it if needed. With exactly six records, a round save exists when
	 * record 2 is longer than one byte. Any other count is treated as a fresh layout: the store is
	 * deleted if it had records, and six one-byte records are added, which in a newly created
	 * store take ids 1 to 6.
	 */
	private void prepareStore() {
		byte abyte0[] = new byte[1];
		try {
			saveStore = RecordStore.openRecordStore(storeName, true);
			int i = saveStore.getNumRecords();
			if (i == 6) {
				if (saveStore.getRecord(2).length <= 1)
					hasRoundSave = false;
				else
					hasRoundSave = true;
			} else {
				// unexpected layout: recreate the store with six empty records
				hasRoundSave = false;
				if (i > 0) {
					saveStore.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
					saveStore = RecordStore.openRecordStore(storeName, true);
				}
				abyte0[0] = 1;
				saveStore.addRecord(abyte0, 0, 1);
				saveStore.addRecord(abyte0, 0, 1);
				saveStore.addRecord(abyte0, 0, 1);
				saveStore.addRecord(abyte0, 0, 1);
				saveStore.addRecord(abyte0, 0, 1);
				saveStore.addRecord(abyte0, 0, 1);
			}
			saveStore.closeRecordStore();
		} catch (Exception exception1) {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception exception) {
				}
			}
		}
	}

	/**
	 * Breaks text into lines no wider than width, counting each character's width plus 1 px. A
	 * newline is inserted before the character that overflows, i1 tracks how far inserts shift
	 * later positions, and a final newline lets splitLines cut the last line. With 8-px characters
	 * and width 20, each line holds two characters, because the third would reach 27. Returns null
	 * for a null string or font.
	 */
	public static String[] wrapText(String s, Font font, int width) {
		if (s == null || font == null)
			return null;
		StringBuffer stringbuffer = new StringBuffer(s);
		char chars[] = s.toCharArray();
		char ch = '\n';
		int j = chars.length;
		int k = 0;
		int l = 0;
		int i1 = 0;
		for (int j1 = 0; j1 < j; j1++)
			if (chars[j1] == ch) {
				l++;
				k = 0;
			} else {
				k += font.charWidth(chars[j1]) + 1;
				if (k > width) {
					stringbuffer = stringbuffer.insert(j1 + i1, ch);
					l++;
					i1++;
					k = font.charWidth(chars[j1]) + 1;
				}
			}

		l++;
		stringbuffer.append(ch);
		return splitLines(stringbuffer.toString(), ch, l);
	}

	/**
	 * Cuts s at each c into count pieces. If fewer separators are found, the last piece takes the
	 * rest and the later slots stay null.
	 */
	public static String[] splitLines(String s, char c, int count) {
		String as[] = new String[count];
		for (int i = 0; i < count; i++) {
			int j = s.indexOf(c);
			if (j == -1) {
				as[i] = s;
				break;
			}
			as[i] = s.substring(0, j);
			s = s.substring(j + 1);
		}

		return as;
	}

	/**
	 * Lowers the target's life, then queues a damage marker, a step-forward action on the target
	 * and a cursor follow action.
	 */
	public static void applyDamage(Player attacker) {
		Player victim = attacker.target;
		byte damage = attacker.damage;
		// Life never goes below 0. Units at 0 no longer block tiles or count as targets.
		victim.life -= damage;
		if (victim.life < 0)
			victim.life = 0;
		Action hit = new Action(Action.TYPE_SPAWN_MARKER, 0, victim, damage);
		Action.queue.addElement(hit);
		Action flash = new Action(Action.TYPE_STEP_FORWARD, 0, victim, 4);
		Action.queue.addElement(flash);
		Action follow = new Action(Action.TYPE_APPLY_TILE, 0, Player.cursor, Player.activeUnit);
		Action.queue.addElement(follow);
	}

	/**
	 * Runs every action that is not parked (ticksLeft of 10000 or more). Additions and removals
	 * made while actions run go into the pending and finished lists and are applied only after the
	 * loop, so the vectors do not change during the enumeration. Returns false only for an empty
	 * queue.
	 */
	public static boolean applyEvents(Vector units, Vector actions) {
		if (actions.isEmpty())
			return false;
		Enumeration enumeration = actions.elements();
		while (enumeration.hasMoreElements()) {
			Action action = (Action) enumeration.nextElement();
			if (action.ticksLeft >= 10000)
				continue;
			action.execute();
		}
		// apply the additions and removals queued during the update
		addAllTo(Action.queue, Action.pendingActions);
		addAllTo(Player.registry, Player.pendingUnits);
		removeAllFrom(Action.queue, Action.finishedActions);
		removeAllFrom(Player.registry, Player.removedUnits);
		Action.pendingActions.removeAllElements();
		Action.finishedActions.removeAllElements();
		Player.pendingUnits.removeAllElements();
		Player.removedUnits.removeAllElements();
		return true;
	}

	/**
	 * removeElement drops one matching occurrence per item.
	 */
	public static void removeAllFrom(Vector target, Vector items) {
		Enumeration enumeration = items.elements();
		while (enumeration.hasMoreElements()) {
			target.removeElement(enumeration.nextElement());
		}
	}

	/**
	 * Appends the items in list order.
	 */
	public static void addAllTo(Vector target, Vector items) {
		Enumeration enumeration = items.elements();
		while (enumeration.hasMoreElements()) {
			target.addElement(enumeration.nextElement());
		}
	}

}
