/*
 * Runs the game's whole screen flow on one canvas. A worker thread in run() repeatedly paints and
 * then executes two small queues of packed int entries: each draw entry selects a case in
 * paintItem, and each update entry selects a case in handleCommand. Screens change when the show
 * methods or startGame clear and refill both queues and set stopRendering, which stops any loop
 * still walking the old queue. Key presses wait in a four-slot ring that the active update entry
 * reads, and paint turns accelerometer readings from dataReceived into synthetic key presses.
 * Startup runs a timed splash sequence that loads images, sounds and texts on demand, then a setup
 * chain of language, sound, vibration and optional motion prompts until the main menu has been
 * reached once.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

/**
 * Runnable supplies the body of the game thread, and DataListener receives the accelerometer
 * batches.
 */
public final class BlockGameCanvas extends GameCanvas implements Runnable, DataListener
{

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Holds the signed X sample with the largest magnitude from the latest sensor batch. paint
     * compares it with -250 and 250 to inject keys. It stays 0 when the sensor cannot be opened.
     */
    private int tiltX=0;

	// Queue entries pack an id into the high 16 bits and a signed short argument into the low 16 bits.
	public static void clearArray(int[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}

	/**
	 * Stores the packed entry in the first free slot, where a slot holding 0 counts as free; when
	 * every slot is taken the entry is dropped without notice. Example: id 7 with value -1 becomes
	 * 0x0007FFFF, which reads back as id 7 and, after the short cast, argument -1.
	 */
	public static void addEntry(int[] array, int id, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 0) {
				array[i] = id<<16 | value&0xffff;
				return;
			}
		}
	}

	/**
	 * Swaps the argument of the first entry with this id and returns the old argument,
	 * sign-extended from 16 bits. It returns 0 when no entry has the id, and callers cannot tell
	 * that apart from a stored 0. Splash step 4 uses it as a read: it writes a target first and
	 * then writes back the corrected value.
	 */
	public static int replaceEntry(int[] array, int id, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0 && array[i] >> 16 == id) {
				short v=(short)(array[i]&0xffff);
				array[i] = id<<16 | value&0xffff;
				return v;
			}
		}
		return 0;
	}

	/**
	 * Compares the whole packed word, so both id and argument must match; run() uses this to
	 * detect the main-menu input entry (id 1, menu 1).
	 */
	private static boolean containsEntry(int[] array, int id, int value) {
		int v = id<<16 | value&0xffff;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == v) {
				return true;
			}
		}
		return false;
	}
        
        /**
         * Matches on the id alone, using an arithmetic shift; an empty slot reads as id 0, so only
         * nonzero ids give a meaningful answer here.
         */
        private static boolean hasEntry(int[] array, int id) {
        	for (int i = 0; i < array.length; i++) {
	            if ((array[i]>>16) == id) {
	                return true;
	            }
        	}
		return false;
	}

	/**
	 * Slots are painted in slot order, so entries added earlier end up underneath later ones.
	 */
	public int []drawQueue = new int [12];
	/**
	 * Every screen-changing method clears this queue and adds a single entry, which names the
	 * handler for that screen.
	 */
	public int []updateQueue = new int [4];

	/**
	 * Ends the loop in run(), which then shuts down the sound player and stops the MIDlet; only
	 * the exit prompt's yes answer sets it.
	 */
	public boolean exitRequested;
	/**
	 * Every method that replaces the queues sets this flag, so paintQueue and runUpdates stop
	 * iterating over the entries of the screen that was just replaced.
	 */
	public boolean stopRendering;

	public boolean paused;
	public boolean hidden;
	/**
	 * Set by hideNotify; run() then stops the sound, waits until the canvas is visible and not
	 * paused, and restores music and timers.
	 */
	public boolean refreshPending;
	private SensorConnection accelerometer;
	public boolean motionPending;
	public boolean inGame;
	/**
	 * While true, queueSound plays nothing and paint ignores tilt. showMenu sets it for any menu
	 * opened over a game, and the resume and leave-game actions clear it.
	 */
	public boolean inputLocked = false;
	/**
	 * Becomes true the first time showMenu(1) runs. Before that, the sound, vibration and motion
	 * prompts lead into one another; afterwards each of them returns to the options menu.
	 */
	public boolean firstLaunch;
	public boolean codeEntered;
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	public boolean motionControlEnabled;

	public boolean repaintPending;

	/**
	 * Starts at 0 until a language is chosen. loadTexts maps 2 to 5 to frn, itl, ger and spn, and
	 * every other value to eng; the language menu's row is this value minus 1.
	 */
	public int languageIndex;
	public Image backgroundImage;

	public Image introImage;

	public Image tileImage;
	public BitmapFont fontSelected = new BitmapFont();
	public BitmapFont fontLarge = new BitmapFont();
	public BitmapFont fontMedium = new BitmapFont();

	public SpriteSheet starSprite = new SpriteSheet();

	public SpriteSheet arrowSprite = new SpriteSheet();

	public SpriteSheet softkeySprite = new SpriteSheet();

	public String []texts;
	public Image logoImage;
	/**
	 * Incremented once per handled update entry, not once per paint. It drives the arrow bob in
	 * list menus and the garbage collection that run() triggers every 100th count.
	 */
	public int frameCounter;

	public Image soundBackImage;

	public Image soundHiliteImage;
	public SpriteSheet soundHandSprite = new SpriteSheet();
	public Image soundNoteImage;
	public SpriteSheet vibrationSprite = new SpriteSheet();
	public SpriteSheet playModeSprite = new SpriteSheet();


	/**
	 * Shared deadline in milliseconds for the splash steps and the sound-hand and vibration
	 * animations; the game-over text uses it as its start time.
	 */
	public long nextTransitionTime;

	public long nextStarTime;

	public SpriteSheet boardVSprite = new SpriteSheet();

	public SpriteSheet boardHSprite = new SpriteSheet();

	public SpriteSheet boardCornerSprite = new SpriteSheet();

	public String titleText;

	/**
	 * Holds the rows of the current list menu, filled by addText up to menuCount; the largest menu
	 * built here has six rows.
	 */
	public String []menuItems = new String [8];

	public int menuCount;

	/**
	 * Index of the first visible row; paint item 3 recalculates it on every draw.
	 */
	public int scrollOffset;

	public int selectedIndex;

	/**
	 * Top of the title text; when there is no title, the rows start halfway between this and
	 * menuY.
	 */
	public int titleY=130;

	public int menuY=160;

	/**
	 * Set by showMenu to just outside the widest row, so the two stars frame the selected row.
	 */
	public int leftStarX;

	public int rightStarX;
	/**
	 * These per-menu selections are restored when their menu is reopened.
	 */
	public int mainMenuSelection;

	public int optionsSelection;
	public int helpSelection;
	public int pauseSelection;
	/**
	 * Pages of wrapped lines from ResourceUtil.wrapText. Boards show page selectedIndex, while
	 * prompts and the game-over text use only page 0.
	 */
	public String [][]menuEntries;

	/**
	 * In yes/no prompts, true highlights the left answer texts[3]; update 3 copies it into a
	 * setting or acts on it when the player confirms.
	 */
	public boolean toggleState;

	public PuzzleGame game;

	/**
	 * These are the upper bounds of the stage and level pickers. A maxLevel of 0 hides level mode,
	 * and the picker then shows texts[59]; the key sequence in update 1 raises the bounds to 41
	 * and 40.
	 */
	public int maxStage = 1;
	public int currentStage=1;
	public int maxLevel = 0;
	public int currentLevel=1;
	public int bestScore;

	/**
	 * Each flag allows one injected tilt key and is re-armed once tiltX crosses to the other side
	 * of 0.
	 */
	public boolean tiltRightReady=true;
	public boolean tiltLeftReady=true;

	/**
	 * Ring of pending key codes: keyPressed writes at queueTail, the update handlers read at
	 * queueHead, both indexes wrap with & 3, and head equal to tail means the ring is empty.
	 */
	public int []keyQueue = new int [4];
	public int queueTail = 0;
	public int queueHead = 0;
	public int codeIndex = 0;
	/**
	 * These names are indexed by queueSound's soundIndex. Index 0 plays for the main menu, 9 on
	 * menu moves and toggles, 10 on confirm and 6 when the game-over text appears.
	 */
	public static final String []SOUND_NAMES = {"intro_bg","block_malkang","block_move","block_somyul","block_somyul-back","board_rotate","game_over","block_baldong","levelup","menu_move","menu_select","stage_allclear","stage_clear","stage_fail"};
        public MidiPlayer soundPlayer = new MidiPlayer();

	/**
	 * Paints every queued draw entry in order, stopping early when the queue is replaced during painting.
	 */
	private void paintQueue(Graphics g) {
		// The flag is cleared first, so only a queue replacement made during this pass can end it
		// early.
		stopRendering = false;
		for (int i = 0; i < drawQueue.length; i++) {
			if (drawQueue[i] != 0) {
				paintItem(g,drawQueue[i] >> 16, (short)(drawQueue[i]&0xffff));
			}
			if (stopRendering) {
				break;
			}
		}
	}

	/**
	 * Runs every queued update entry in order, stopping early when an update replaces the queue.
	 */
	private void runUpdates() {
		stopRendering = false;
		for (int i = 0; i < updateQueue.length; i++) {
			if (updateQueue[i] != 0) {
				handleCommand(updateQueue[i] >> 16, (short)(updateQueue[i]&0xffff));
				if (stopRendering) {
					break;
				}
			}
		}
	}

	/**
	 * Draws one queue entry on a fixed 240 by 320 layout. arg is the entry's signed 16-bit
	 * argument, and its meaning depends on itemId: a y position, a fill colour, a text index, a
	 * soft-key choice or a mode. Id 17 draws nothing.
	 */
	private void paintItem(Graphics g, int itemId, int arg) {
		switch (itemId) {
		case 1:{
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			
			break;
		}
		case 2:{
			// arg is the intro image's y position, which splash step 4 moves downward.
			g.drawImage(introImage, (240-introImage.getWidth())>>1, arg, Graphics.TOP|Graphics.LEFT);
			break;
		}
		case 3:{
			if (titleText.length() != 0) {
				// Centring uses (240 - width) >> 1; for example, a title 100 pixels wide starts at
				// x 70.
				fontLarge.drawText(g, titleText, (240-fontLarge.measureWidth(titleText))>>1, titleY);
			}
			int y;
			if (titleText.length() != 0) {
				y = menuY;
			} else {
				// With no title, the rows start at (130 + 160) >> 1 = 145.
				y = (titleY + menuY) >>1;
			}
			// Counts the rows that fit above the bottom arrow. Example: y 160, an arrow 10 high
			// and a line height of 22 give (320 - 160 - 10) / 20 = 7 rows.
			int itemCount = (320-y-arrowSprite.frameHeight)/(fontLarge.lineHeight-2);
			// The scroll is adjusted here, during paint, to keep the selected row in view;
			// selecting row 9 with 7 visible rows gives an offset of 3.
			if (selectedIndex < scrollOffset) {
				scrollOffset = selectedIndex;
			}
			if (selectedIndex >= scrollOffset + itemCount) {
				scrollOffset = selectedIndex - itemCount + 1;
			}
			if (scrollOffset != 0) {
				arrowSprite.setFrame(5, 0);
				// (frameCounter & 3) - 2 steps through -2, -1, 0 and 1, which makes the arrow bob.
				int verticalOffset = (frameCounter&3) - 2;
				arrowSprite.paint(g, (240-arrowSprite.frameWidth)>>1, y-arrowSprite.frameHeight + verticalOffset);
			}
			for (int i = scrollOffset; i < menuCount; i++) {
				// The first row that does not fit is replaced by a down arrow, and drawing stops.
				if (i >= scrollOffset + itemCount) {
					arrowSprite.setFrame(4, 0);
					int verticalOffset = (frameCounter&3) - 2;
					arrowSprite.paint(g, (240-arrowSprite.frameWidth)>>1, y-verticalOffset);
					break;
				}
				if (i == selectedIndex) {
					fontSelected.drawText(g, menuItems[i], (240-fontSelected.measureWidth(menuItems[i]))>>1, y);
					int starY = y+((fontSelected.lineHeight-starSprite.frameHeight)>>1);
					starSprite.paint(g, leftStarX, starY);
					starSprite.paint(g, rightStarX, starY);
		                long currentTime = System.currentTimeMillis();
					// The star frame advances at most once every 200 ms, however often paint runs.
					if (nextStarTime < currentTime) {
						starSprite.advance();
						nextStarTime = currentTime + 200;
					}
				} else {
					fontLarge.drawText(g, menuItems[i], (240-fontLarge.measureWidth(menuItems[i]))>>1, y);
				}
				y += fontLarge.lineHeight - 2;
			}
			break;
		}
		case 4:{
			g.drawImage(logoImage, (240-logoImage.getWidth()) >> 1, (320-logoImage.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
			break;
		}
		case 5:{
			// The colour comes through the 16-bit argument. For example, the 0xffffff added by
			// run() is stored as 0xffff and reads back as -1; setColor ignores the high byte, so
			// the low 24 bits still give white.
			g.setColor(arg);
			g.fillRect(0, 0, 240, 320);
			break;
		}
		case 6:{
			// x is the left edge of the left corner piece, which centres the horizontal edge
			// sprite; the board's top edge is fixed at y 110.
			int x = ((240-boardHSprite.frameWidth)>>1) - boardCornerSprite.frameWidth;
			int boardWidth = boardHSprite.frameWidth;
			int boardHeight = boardVSprite.frameHeight;
			int cornerWidth = boardCornerSprite.frameWidth;
			int cornerHeight = boardCornerSprite.frameHeight;
			// reset and then advance step through the four corner frames in the order top-left,
			// top-right, bottom-left, bottom-right, whatever frame an earlier call left behind.
			boardCornerSprite.reset();
			boardCornerSprite.paint(g, x, 110);
			boardCornerSprite.advance();
			boardCornerSprite.paint(g, x + cornerWidth + boardWidth, 110);
			boardCornerSprite.advance();
			boardCornerSprite.paint(g, x, 110 + cornerHeight + boardHeight);
			boardCornerSprite.advance();
			boardCornerSprite.paint(g, x + cornerWidth + boardWidth, 110 + cornerHeight + boardHeight);
			boardHSprite.reset();
			boardHSprite.paint(g, x + cornerWidth, 110);
			boardHSprite.advance();
			boardHSprite.paint(g, x + cornerWidth, 110 + cornerHeight + boardHeight);
			boardVSprite.reset();
			boardVSprite.paint(g, x, 110 + cornerHeight);
			boardVSprite.advance();
			boardVSprite.paint(g, x + cornerWidth + boardWidth, 110 + cornerHeight);
			// Inside a game with arg 0 the interior is tiled with tileImage; otherwise it is
			// filled with a dark colour in a game or a light colour outside one.
			if (inGame && arg == 0) {
				int tileWidth = tileImage.getWidth();
				int tileHeight = tileImage.getHeight();
				// Ceiling division covers the interior with whole tiles. The clip set below trims
				// the overhang, and the previous clip is restored afterwards.
				int tileCountX = (boardWidth + tileWidth - 1) / tileWidth;
				int tileCountY = (boardHeight + tileHeight - 1) / tileHeight;
				int oldClipWidth = g.getClipWidth();
				int oldClipHeight = g.getClipHeight();
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int tileX;
				int tileY = 110 + cornerHeight;
				g.setClip(x + cornerWidth, tileY, boardWidth, boardHeight);
				for (int tileRow = 0; tileRow < tileCountY; tileRow++) {
					tileX = x + cornerWidth;
					for (int tileCol = 0; tileCol < tileCountX; tileCol++) {
						g.drawImage(tileImage, tileX, tileY, Graphics.TOP|Graphics.LEFT);
						tileX += tileWidth;
					}
					tileY += tileHeight;
				}
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			} else {
				g.setColor(inGame ? 0x443377 : 0xaa77ee);
				g.fillRect(x + cornerWidth, 110 + cornerHeight, boardWidth, boardHeight);
			}
			break;
		}
		case 7:{
			int softKeyIndex;
			// A negative arg -n shows frame n - 1 at the bottom right. An arg of 2 shows frame 1
			// at the bottom right, and any other arg shows frame arg - 1 centred at the bottom;
			// for example, arg 3 gives frame 2.
			if ((softKeyIndex = -arg) > 0) {
				softkeySprite.setFrame(-arg - 1, 0);
				softkeySprite.paint(g, 240-softkeySprite.frameWidth - 1, 320-softkeySprite.frameHeight - 1);
			} else if (-softKeyIndex - 1 == 1) {
				softkeySprite.setFrame(-softKeyIndex - 1, 0);
				softkeySprite.paint(g, 240-softkeySprite.frameWidth - 1, 320-softkeySprite.frameHeight - 1);
			} else {
				softkeySprite.setFrame(-softKeyIndex - 1, 0);
				softkeySprite.paint(g, (240-softkeySprite.frameWidth)>>1, 320-softkeySprite.frameHeight - 1);
			}
			break;
		}
		case 9:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			int x1 = x+((boardWidth-soundBackImage.getWidth())>>1);
			int y1 = y+16;
			g.drawImage(soundBackImage, x1, y1, Graphics.TOP|Graphics.LEFT);
			// The hand sits to the right of the sound image and is centred on its height.
			soundHandSprite.paint(g, x1+soundBackImage.getWidth(), y1+((soundBackImage.getHeight()-soundHandSprite.frameHeight)>>1));
			long currentTime = System.currentTimeMillis();
			if (nextTransitionTime < currentTime) {
				soundHandSprite.advance();
				nextTransitionTime = currentTime + 150;
			}
			// Bits of the clock drive the blink: the highlight shows while bits 8 and 9 are both
			// 0, which is 256 ms out of every 1024.
			int animationPhase = (int)currentTime;
			if (((animationPhase>>8)&3) == 0) {
				g.drawImage(soundHiliteImage, x1+11, y1+22, Graphics.TOP|Graphics.LEFT);
			}
			// A value of 1, 2 or 3 from (time >> 6) & 3 lifts the note by that many pixels, and 0
			// leaves it in place; for example, 2 gives an offset of -2.
			if (((animationPhase>>6)&3) > 0) {
				animationPhase = -((animationPhase>>6)&3);
			} else {
				animationPhase = ((animationPhase>>6)&3);
			}
			g.drawImage(soundNoteImage, x1+30, y1-soundNoteImage.getHeight()+animationPhase, Graphics.TOP|Graphics.LEFT);
			break;
		}
		case 8:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			int y1 = y + boardVSprite.frameHeight - fontLarge.lineHeight - 4;
			int textWidth = fontLarge.measureWidth(texts[3]);
			int leftX = x + 10;
			int textWidth1 = fontLarge.measureWidth(texts[4]);
			int rightX = x + boardWidth - textWidth1 - 10;
			BitmapFont leftFont = toggleState ? fontSelected : fontLarge;
			BitmapFont rightFont = toggleState ? fontLarge : fontSelected;
			leftFont.drawText(g, texts[3], leftX, y1);
			rightFont.drawText(g, texts[4], rightX, y1);
			// The star sits above the middle of whichever answer is highlighted.
			int starX = toggleState ? leftX + (textWidth>>1) : rightX + (textWidth1>>1);
			starSprite.paint(g, starX - (starSprite.frameWidth>>1), y1-starSprite.frameHeight);
		        long currentTime = System.currentTimeMillis();
			if (nextStarTime < currentTime) {
				starSprite.advance();
				nextStarTime = currentTime + 200;
			}
			BitmapFont font;
			int textY;
			// With a positive arg, the question uses the medium font and is stacked upward from
			// above the star. One line is raised a full line height; n lines are raised n times
			// (lineHeight - 2), so three lines at height 16 rise 42 pixels. Otherwise the large
			// font starts one line below the board's top.
			if (arg > 0) {
				font = fontMedium;
				textY = y1 - starSprite.frameHeight;
				if (menuEntries[0].length == 1) {
					textY -= font.lineHeight;
				} else {
					textY -= ((font.lineHeight-2)*menuEntries[0].length);
				}
			} else {
				font = fontLarge;
				textY = y + font.lineHeight;
			}
			if (Flags.motionOffered && Flags.motionPrompt) {
				// Drawn and spaced in the large font.
				BitmapFont promptFont = fontLarge;
				textY += -50;
				for (int i = 0; i < menuEntries[0].length; i++) {
					int textWidth2 = promptFont.measureWidth(menuEntries[0][i]);
					promptFont.drawText(g, menuEntries[0][i], x + ((boardWidth - textWidth2)>>1), textY);
					textY += promptFont.lineHeight - 2;
				}
			} else {
				for (int i = 0; i < menuEntries[0].length; i++) {
					int textWidth2 = font.measureWidth(menuEntries[0][i]);
					font.drawText(g, menuEntries[0][i], x + ((boardWidth - textWidth2)>>1), textY);
					textY += font.lineHeight - 2;
				}
			}
			break;
		}
		case 10:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			vibrationSprite.paint(g, x + ((boardWidth-vibrationSprite.frameWidth)>>1), y+16);
			long currentTime = System.currentTimeMillis();
			if (nextTransitionTime < currentTime) {
				vibrationSprite.advance();
				nextTransitionTime = currentTime + 200;
			}
			break;
		}
		case 11:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			int boardHeight = boardVSprite.frameHeight;
			int y1 = y + boardHeight - arrowSprite.frameHeight - 1;
			long currentTime = System.currentTimeMillis();
			int animationPhase = (int)currentTime;
			int verticalOffset;
			// The right arrow adds this offset and the left arrow subtracts it, so both arrows bob
			// toward the centre.
			if (((animationPhase>>6)&3) > 0) {
				verticalOffset = -((animationPhase>>6)&3);
			} else {
				verticalOffset = ((animationPhase>>6)&3);
			}
			if (menuCount > 1) {
				if (selectedIndex < menuCount - 1) {
					int rightArrowX = x + boardWidth - arrowSprite.frameWidth - 10;
					arrowSprite.setFrame(1, 0);
					arrowSprite.paint(g, rightArrowX + verticalOffset, y1);
				}
				if (selectedIndex > 0) {
					int leftArrowX = x + 10;
					arrowSprite.setFrame(0, 0);
					arrowSprite.paint(g, leftArrowX - verticalOffset, y1);
				}
				// The page counter reads like "2 / 5" and appears only when there is more than one
				// page.
				String pageText = new StringBuffer().append(String.valueOf(selectedIndex + 1)).append(" / ").append(menuCount).toString();
				fontMedium.drawText(g, pageText, x + ((boardWidth - fontMedium.measureWidth(pageText))>>1), y+boardHeight - fontMedium.lineHeight);
			}
			// arg is the index into texts of the board's title.
			String titleText = texts[arg];
			int textWidth = fontLarge.measureWidth(titleText);
			fontLarge.drawText(g, titleText, x + ((boardWidth - textWidth)>>1), y+2);
			int textY = y+2+fontLarge.lineHeight;
			// Only the lines of the current page are drawn, indented 2 pixels.
			for (int i = 0; i < menuEntries[selectedIndex].length; i++) {
				fontMedium.drawText(g, menuEntries[selectedIndex][i], x + 2, textY);
				textY += fontMedium.lineHeight - 3;
			}
			break;
		}
		case 12:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			String titleText = texts[arg];
			int textWidth = fontLarge.measureWidth(titleText);
			fontLarge.drawText(g, titleText, x + ((boardWidth - textWidth)>>1), y+2);
			String scoreText = String.valueOf(bestScore);
			fontLarge.drawText(g, scoreText, x + ((boardWidth - fontLarge.measureWidth(scoreText))>>1), y + fontLarge.lineHeight*3);
			break;
		}
		case 13:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			int boardHeight = boardVSprite.frameHeight;
			// Centres two play-mode sprites and four medium text lines vertically within the
			// board.
			int y1 = y + ((boardHeight - (playModeSprite.frameHeight<<1) - (fontMedium.lineHeight<<2))>>1);
			int x1 = (boardWidth - playModeSprite.frameWidth)>>1;
			long currentTime = System.currentTimeMillis();
			int animationPhase = (int)currentTime;
			int verticalOffset = (animationPhase>>6)&3;
			// The highlighted frame row, 1 for stage and 3 for level, appears only while its row
			// is selected and bit 7 of the clock is 0, so it blinks every 128 ms.
			playModeSprite.setFrame(0, (selectedIndex == 0 && ((animationPhase>>7)&1) == 0) ? 1 : 0);
			playModeSprite.paint(g, x + x1, y1);
			y1 += (playModeSprite.frameHeight + (fontMedium.lineHeight>>1));
			// The number is padded to two digits with /10 and %10, so stage 7 reads 07; texts[39]
			// is the label in front of it.
			String stageText = new StringBuffer().append(texts[39]).append(" ").append(currentStage/10).append(currentStage%10).toString();
			int stageTextWidth = fontMedium.measureWidth(stageText);
			stageTextWidth = x + ((boardWidth - stageTextWidth)>>1);
			fontMedium.drawText(g, stageText, stageTextWidth, y1);
			// The level row's arrows reuse these x positions, which come from the width of the
			// stage text.
			int leftArrowX = stageTextWidth - (arrowSprite.frameWidth*3>>1);
			int rightArrowX = stageTextWidth + fontMedium.measureWidth(stageText) + (arrowSprite.frameWidth>>1);
			int stageArrowOffset = selectedIndex == 0 ? verticalOffset : 0;
			if (maxStage > 1) {
				// Frames 0 and 1 are the active arrows; 2 and 3 replace them at the ends of the
				// range.
				arrowSprite.setFrame(currentStage > 1 ? 0 : 2, 0);
				arrowSprite.paint(g, leftArrowX - stageArrowOffset, y1+5);
				arrowSprite.setFrame(currentStage < maxStage ? 1 : 3, 0);
				arrowSprite.paint(g, rightArrowX + stageArrowOffset, y1+5);
			}
			y1 = y1 + (fontMedium.lineHeight<<1);
			playModeSprite.setFrame(0, (selectedIndex == 1 && ((animationPhase>>7)&1) == 0) ? 3 : 2);
			playModeSprite.paint(g, x + x1, y1);
			y1 += (playModeSprite.frameHeight + (fontMedium.lineHeight>>1));
			if (maxLevel > 0) {
				stageText = new StringBuffer().append(texts[39]).append(" ").append(currentLevel/10).append(currentLevel%10).toString();
				fontMedium.drawText(g, stageText, x + ((boardWidth - fontMedium.measureWidth(stageText))>>1), y1);
				int levelArrowOffset = selectedIndex == 1 ? verticalOffset : 0;
				if (maxLevel > 1) {
					arrowSprite.setFrame(currentLevel > 1 ? 0 : 2, 0);
					arrowSprite.paint(g, leftArrowX - levelArrowOffset, y1+5);
					arrowSprite.setFrame(currentLevel < maxLevel ? 1 : 3, 0);
					arrowSprite.paint(g, rightArrowX + levelArrowOffset, y1+5);
				}
			} else {
				stageText = texts[59];
				fontMedium.drawText(g, stageText, x + ((boardWidth - fontMedium.measureWidth(stageText))>>1), y1);
			}
			break;
		}
		case 14:{
			game.paint(g);
			break;
		}
		case 15:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			int textY = y + (fontLarge.lineHeight<<1);
			// Typewriter effect: one more character every 250 ms unless the whole text is requested.
			int visibleChars = arg == 0 ? (int)(System.currentTimeMillis() - nextTransitionTime)/250 : 100;
			for (int i = 0; i < menuEntries[0].length; i++) {
				String line = menuEntries[0][i];
				int textWidth = fontLarge.measureWidth(line);
				int lineLength = line.length();
				// The visibleChars count carries across lines. With 5 visible and lines of 3 and 4
				// characters, the first line shows whole, the count drops to 2, the second line
				// shows 2 characters, and the loop ends.
				String visibleText = visibleChars >= lineLength ? line : line.substring(0, visibleChars);
				fontLarge.drawText(g, visibleText, x + ((boardWidth - textWidth)>>1), textY);
				textY += fontLarge.lineHeight - 2;
				visibleChars -= lineLength;
				if (visibleChars <= 0) {
					break;
				}
			}
			break;
		}
		case 16:{
			int x = (240-boardHSprite.frameWidth)>>1;
			int y = 110+boardCornerSprite.frameHeight;
			int boardWidth = boardHSprite.frameWidth;
			int y1 = y + (fontLarge.lineHeight<<2);
			// arg is passed straight through to the game's icon drawing, together with the board
			// geometry.
			game.drawIcon(g, arg, x, boardWidth, y1);
			break;
		}
		case 17:
			break;
		}
	}

	/**
	 * Runs one update entry: commandId picks the screen's handler, and state is that entry's
	 * argument, such as a menu id, splash step, prompt id or board id. Every show method empties
	 * the key ring, so a handler that switches screens also ends its own drain loop.
	 */
	private void handleCommand(int commandId, int state) 
        {
		// Incremented once per entry, so frameCounter counts updates rather than frames painted.
		frameCounter++;
		switch (commandId) {
		case 1:{
			while (queueHead != queueTail) {
				int key = keyQueue[queueHead];
				queueHead = queueHead + 1 & 3;
				if (state == 1) {
					// Cheat code typed on the main menu unlocks all stages and levels.
					while (true) {
						// The key codes are compared with the digit characters, which match the
						// standard MIDP number-key codes 48 to 57.
						if ("84836316".charAt(codeIndex) == key) {
							if (++codeIndex == "84836316".length()) {
								maxStage = 41;
								maxLevel = 40;
								codeEntered = true;
								codeIndex = 0;
							}
							break;
						}
						if (codeIndex == 0) {
							break;
						}
						// A wrong key restarts the sequence and is checked again as its first digit.
						codeIndex = 0;
					}
				}
				// After keyPressed's swap, -11 and -66 act as back, while -7, -5 and 53 (key 5)
				// act as confirm.
				switch (key) {
				case -11:
				case -66:{
					switch (state) {
					// From menu 2 or menu 4, back goes to the pause menu during a game and to the
					// main menu otherwise. The language menu allows back only after the main menu
					// has been reached, and the main and pause menus ignore back.
					case 2:{
						if (inGame) {
							showMenu(5);
						} else {
							showMenu(1);
						}
						break;
					}
					case 3:{
						if (firstLaunch) {
							showMenu(2);
						}
						break;
					}
					case 4:{
						if (inGame) {
							showMenu(5);
						} else {
							showMenu(1);
						}
						break;
					}
					}
					break;
				}
				case -7:
				case -5:
				case 53:{
					// The confirm sound (index 10) plays before the selection is handled.
					queueSound(10, true);
					switch (state) {
					case 1:{
						mainMenuSelection = selectedIndex;
						// Main menu rows: 0 opens the stage and level picker, 1 opens menu 4, 2
						// opens menu 2, 3 opens the best-score screen, 4 opens board 1 with text
						// 60, and 5 opens prompt 3, whose yes answer exits.
						switch (selectedIndex) {
						case 5:{
							showPrompt(3, -1);
							toggleState = false;
							break;
						}
						case 4:{
							showBoard(17, 60, 1);
							for (int i = 0; i < menuEntries.length; i++) {
								for (int j = 0; j < menuEntries[i].length; j++) {
									int versionMarker;
									// Only the first '@' in each wrapped line is replaced, using
									// the MIDlet-Version property, or 1.0 when the property is
									// null or reading it throws; with no property, "v@" becomes
									// "v1.0".
									if ((versionMarker = menuEntries[i][j].indexOf('@')) >= 0) {
										String version = null;
										try {
											version = MIDletBasic_01.me.getAppProperty("MIDlet-Version");
										} catch (Throwable error) {
										}
										menuEntries[i][j] = new StringBuffer().append(menuEntries[i][j].substring(0, versionMarker)).append(version == null ? "1.0" : version).append(menuEntries[i][j].substring(versionMarker + 1)).toString();
									}
								}
							}
							break;
						}
						case 3:{
							// The best-score screen draws item 12 titled with texts[57]; its
							// update 5 handles only back.
							clearArray(drawQueue);
							addEntry(drawQueue, 1, 0);
							addEntry(drawQueue, 6, 0);
							addEntry(drawQueue, 12, 57);
							addEntry(drawQueue, 7, -1);
							clearArray(updateQueue);
							stopRendering = true;
							addEntry(updateQueue, 5, 1);
							break;
						}
						case 2:{
							showMenu(2);
							break;
						}
						case 1:{
							showMenu(4);
							break;
						}
						case 0:{
							showPuzzle();
							break;
						}
						default:{
							break;
						}
						}
						break;
					}
					case 2:{
						optionsSelection = selectedIndex;
						switch (selectedIndex) {
						// Options rows: 0 opens the sound prompt, 1 the vibration prompt, and 2
						// the motion prompt when motion is offered. The last row opens the
						// language menu, which is row 2 without motion and row 3 with it.
						case 0:{
							showPrompt(1, 11);
							addEntry(drawQueue, 9, 0);
							toggleState = soundEnabled;
							break;
						}
						case 1:
						case 2:
						case 3:{
							if (selectedIndex == 1) {
								showPrompt(2, 12);
								addEntry(drawQueue, 10, 0);
								toggleState = vibrationEnabled;
							} else {
								if (selectedIndex == 2 && Flags.motionOffered) {
									showPrompt(6, 12);
									addEntry(drawQueue, 17, 0);
									toggleState = motionControlEnabled;
								} else {
									showMenu(3);
								}
							}
							break;
						}
						default:{
							break;
						}
						}
						break;
					}
					case 3:{
						// Language row n selects language n + 1 and saves it. The player then goes
						// to the options menu once the main menu has been reached, or continues
						// the setup chain with the sound prompt.
						loadTexts(selectedIndex + 1);
						game.saveRecords();
						if (firstLaunch) {
							showMenu(2);
						} else {
							showPrompt(1, 11);
							addEntry(drawQueue, 9, 0);
							toggleState = soundEnabled;
						}
						break;
					}
					case 4:{
						helpSelection = selectedIndex;
						switch (selectedIndex) {
						case 2:{
							showBoard(23, 63, 4);
							break;
						}
						case 1:{
							showBoard(22, 62, 3);
							break;
						}
						case 0:{
							showBoard(21, 61, 2);
							break;
						}
						}
						break;
					}
					case 5:{
						// Pause rows: 0 resumes through startGame(-1), 1 opens menu 4, 2 opens
						// menu 2, 3 opens prompt 4 (back to the main menu) and 4 opens prompt 3
						// (exit).
						pauseSelection = selectedIndex;
						switch (selectedIndex) {
						case 4:{
							showPrompt(3, -1);
							toggleState = false;
							break;
						}
						case 3:{
							showPrompt(4, -2);
							toggleState = false;
							break;
						}
						case 2:{
							showMenu(2);
							break;
						}
						case 1:{
							showMenu(4);
							break;
						}
						case 0:{
							inputLocked = false;
							startGame(-1);
							break;
						}
						default:{
							break;
						}
						}
						break;
					}
					default:{
						break;
					}
					}
					break;
				}
				case -2:
				// Down (key 8) wraps from the last row to the first, and up (key 2) wraps the
				// other way.
				case 56:{
					if (soundPlayer.selectedIndex != 0) {
						queueSound(9, false);
					}
					if (selectedIndex < menuCount - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					break;
				}
				case -1:
				case 50:{
					if (soundPlayer.selectedIndex != 0) {
						queueSound(9, false);
					}
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = menuCount - 1;
					}
					break;
				}
				default:{
					break;
				}
				}
			}
			break;
		}
		case 2:{
			// Until the deadline passes, only on-demand loading runs; each load is guarded by a
			// null check, so repeated updates perform it once. Step 4 also slides the intro image
			// here.
			if (System.currentTimeMillis() < nextTransitionTime) {
				switch (state) {
				case 1:{
					if (backgroundImage == null) {
						loadMenuImages();
					}
					break;
				}
				case 2:{
					if (soundHiliteImage == null) {
						loadSoundImages();
					}
					break;
				}
				case 3:{
					if (introImage == null) {
						loadIntroImages();
					}
					break;
				}
				case 4:{
					int targetIntroY = (320-introImage.getHeight())>>1;
					int currentIntroY;
					// Reads the current y by writing the target. While y is still above the
					// target, it writes y + 5 and moves the deadline 1.5 s ahead, so the slide
					// keeps step 4 alive until it arrives. From y -120 to a target of 100 this
					// takes 44 updates.
					if ((currentIntroY = replaceEntry(drawQueue, 2, targetIntroY)) < targetIntroY) {
						replaceEntry(drawQueue, 2, currentIntroY + 5);
						nextTransitionTime = System.currentTimeMillis() + 1500;
					} else {
						replaceEntry(drawQueue, 2, currentIntroY);
						if (soundBackImage == null) {
							loadSoundBack();
						}
					}
					break;
				}
				}
				break;
			}
                        // Once the deadline has passed, the sequence advances. Steps 1 and 2 show
                        // a logo and schedule the next step, and step 3 starts the intro slide.
                        // Step 4 ends the sequence with the language menu if no language is set,
                        // and otherwise with the sound prompt.
                        switch (state) 
                        {
                              case 4:
                                  if (soundBackImage == null) loadSoundBack();
                                  if (languageIndex == 0) showMenu(3);
                                  else {
                                     showPrompt(1, 11);
                                     addEntry(drawQueue, 9, 0);
                                     toggleState = soundEnabled;
                                     // The previous setting becomes the prompt's default answer,
                                     // and sound stays off while the prompt is shown, so
                                     // queueSound stays silent until the answer is confirmed.
                                     soundEnabled = false;
                                  }
                                  break;
                              case 3:
                                   if (introImage == null) loadIntroImages();
                                   logoImage = null;
                                   clearArray(drawQueue);
                                   addEntry(drawQueue, 1, 0);
                                   // The image starts at a y equal to minus its own width, above
                                   // the screen, and then slides down.
                                   addEntry(drawQueue, 2, -introImage.getWidth());
                                   nextTransitionTime = System.currentTimeMillis() + 3000;
                                   // replaceEntry changes the step in place, inside the single
                                   // update slot.
                                   replaceEntry(updateQueue, 2, 4);
                                   break;
                              case 2:
                                   if (soundHiliteImage == null) loadSoundImages();
                                   logoImage = ResourceUtil.loadImage("ci_mobileone");
                                   nextTransitionTime = System.currentTimeMillis() + 3000;
                                   replaceEntry(updateQueue, 2, 3);
                                  break;
                              case 1:
                                    if (backgroundImage == null) loadMenuImages();
                                    logoImage = ResourceUtil.loadImage("d_01");
                                    nextTransitionTime = System.currentTimeMillis() + 2000;
                                    replaceEntry(updateQueue, 2, 2);
                                 break;
                        }
			break;
		}
		case 3:{
			boolean updateHandled = false;
			// Unlike the other handlers, this loop stops draining after the first confirm.
			while (queueHead != queueTail) {
				int key = keyQueue[queueHead];
				queueHead = queueHead + 1 & 3;
				switch (key) {
				case -7:
				case -5:
				case 53:{
					boolean playOkSound = true;
					switch (state) {
					case 1:{
						soundEnabled = toggleState;
						game.saveRecords();
						if (firstLaunch) {
							showMenu(2);
						} else {
							showPrompt(2, 12);
							addEntry(drawQueue, 10, 0);
							toggleState = vibrationEnabled;
						}
						break;
					}
					case 2:{
						// Turning vibration on gives a 200 ms buzz as feedback in place of the
						// confirm sound; vibrate does nothing when vibration is off.
						vibrationEnabled = toggleState;
						if (vibrationEnabled) {
							playOkSound = false;
						}
						game.saveRecords();
						if (firstLaunch) {
							showMenu(2);
						} else {
							if (Flags.motionOffered) {
								showPrompt(6, 12);
								addEntry(drawQueue, 17, 0);
								toggleState = motionControlEnabled;
							} else {
								showMenu(1);
								playOkSound = false;
							}
						}
						vibrate(200);
						break;
					}
					case 4:{
						// Prompt 4: yes leaves the game for the main menu, and no returns to the
						// pause menu.
						if (toggleState) {
							inGame = false;
							inputLocked = false;
							game.loadBackground(0);
							showMenu(1);
							playOkSound = false;
						} else {
							showMenu(5);
						}
						break;
					}
					case 5:{
						// Prompt 5: yes starts a new game. No shows the game-over screen, which
						// draws the game, the board, the typewriter text texts[27] and update 8,
						// and plays sound 6.
						if (toggleState) {
							startGame(0);
							Settings.tiltAllowed = true;
						} else {
							queueHead = queueTail = 0;
							clearArray(drawQueue);
							addEntry(drawQueue, 1, 0);
							addEntry(drawQueue, 14, 4);
							addEntry(drawQueue, 6, 0);
							addEntry(drawQueue, 15, 0);
							addEntry(drawQueue, 7, 3);
							clearArray(updateQueue);
							stopRendering = true;
							addEntry(updateQueue, 8, 0);
							menuEntries = ResourceUtil.wrapText(texts[27], boardHSprite.frameWidth - 4, 7, fontLarge);
							// The typewriter effect in draw item 15 counts characters from this
							// moment.
							nextTransitionTime = System.currentTimeMillis();
							queueSound(6, true);
							playOkSound = false;
							Settings.tiltAllowed = true;
						}
						break;
					}
					case 6:{
						if (Flags.motionOffered) {
							motionControlEnabled = toggleState;
							game.saveRecords();
							if (firstLaunch) {
								showMenu(2);
							} else {
								showMenu(1);
								playOkSound = false;
							}
                                                vibrate(200);
						}
						break;
					}
					case 3:{
						// Exit prompt: yes ends the run loop, and no returns to the pause menu or
						// the main menu.
						if (toggleState) {
							inputLocked = false;
							exitRequested = true;
						} else {
							if (inGame) {
								showMenu(5);
							} else {
								showMenu(1);
							}
						}
						playOkSound = false;
						break;
					}
					}
					if (playOkSound) {
						queueSound(10, false);
					}
					updateHandled = true;
					break;
				}
				// Left and right, and keys 4 and 6, flip the highlighted answer; the exit prompt
				// flips without a sound.
				case -4:
				case -3:
				case 52:
				case 54:{
					toggleState = !toggleState;
					if (state != 3) {
						queueSound(9, false);
					}
					break;
				}
				}
				if (updateHandled) {
					break;
				}
			}
			break;
		}
		case 4:{
			while (queueHead != queueTail) {
				int key = keyQueue[queueHead];
				queueHead = queueHead + 1 & 3;
				switch (key) {
				case -11:
				case -66:{
					// What back does depends on boardId: 1 returns to the main menu, 2 to 4 return
					// to menu 4, 5 leaves the game for the picker, and 7 returns to the picker.
					// Confirm starts a game only on boards 5 and 6.
					switch (state) {
					case 1:{
						showMenu(1);
						break;
					}
					case 2:
					case 3:
					case 4:{
						showMenu(4);
						break;
					}
					case 5:{
						inGame = false;
						game.loadBackground(0);
						showPuzzle();
						break;
					}
					case 7:{
						showPuzzle();
						break;
					}
					}
					break;
				}
				case -7:
				case -5:
				case 53:{
					switch (state) {
					case 5:
					case 6:{
						startGame(0);
						break;
					}
					}
					break;
				}
				// Paging stops at the first and last page instead of wrapping.
				case -4:
				case 54:{
					if (selectedIndex < menuCount - 1) {
						selectedIndex++;
					}
					break;
				}
				case -3:
				case 52:{
					if (selectedIndex > 0) {
						selectedIndex--;
					}
					break;
				}
				}
			}
			break;
		}
		case 5:{
			while (queueHead != queueTail) {
				int key = keyQueue[queueHead];
				queueHead = queueHead + 1 & 3;
				switch (key) {
				case -11:
				case -66:{
					showMenu(1);
					break;
				}
				}
			}
			break;
		}
		case 6:{
			while (queueHead != queueTail) {
				int key = keyQueue[queueHead];
				queueHead = queueHead + 1 & 3;
				switch (key) {
				case -11:
				case -66:{
					showMenu(1);
					break;
				}
				case -7:
				case -5:
				case 53:{
					// startGame rebuilds the queues using the current selectedIndex, and then the
					// chosen mode starts. The ring is cleared again afterwards, so keys pressed
					// meanwhile are dropped.
					startGame(0);
					switch (selectedIndex) {
					case 1:{
						game.startLevel(currentLevel);
						break;
					}
					case 0:{
						game.startStage(currentStage);
						break;
					}
					}
					queueTail = queueHead = 0;
					break;
				}
				case -4:
				case 54:{
					switch (selectedIndex) {
					case 1:{
						// Values cycle within 1 to the maximum; for example, stage 41 with
						// maxStage 41 wraps to 1.
						if (maxLevel > 0) {
							if (currentLevel < maxLevel) {
								currentLevel++;
							} else {
								currentLevel = 1;
							}
						}
						break;
					}
					case 0:{
						if (currentStage < maxStage) {
							currentStage++;
						} else {
							currentStage = 1;
						}
						break;
					}
					}
					break;
				}
				case -3:
				case 52:{
					switch (selectedIndex) {
					case 1:{
						if (maxLevel > 0) {
							if (currentLevel > 1) {
								currentLevel--;
							} else {
								currentLevel = maxLevel;
							}
						}
						break;
					}
					case 0:{
						if (currentStage > 1) {
							currentStage--;
						} else {
							currentStage = maxStage;
						}
						break;
					}
					}
					break;
				}
				case -2:
				case 56:{
					if (maxLevel > 0) {
						// & 1 toggles between rows 0 and 1; for example, (0 - 1) & 1 = 1. With no
						// levels unlocked, up and down open board 7 instead.
						selectedIndex = selectedIndex + 1 & 1;
					} else {
						showBoard(38, 69, 7);
					}
					break;
				}
				case -1:
				case 50:{
					if (maxLevel > 0) {
						selectedIndex = selectedIndex - 1 & 1;
					} else {
						showBoard(38, 69, 7);
					}
					break;
				}
				}
			}
			break;
		}
		case 7:{
			game.runFrame();
			break;
		}
		case 8:{
			while (queueHead != queueTail) {
				int key = keyQueue[queueHead];
				queueHead = queueHead + 1 & 3;
				switch (key) {
				case -7:
				case -5:
				case 53:{
					// Confirm on the game-over screen stops the music, resets the background and
					// returns to the main menu.
					inGame = false;
					soundPlayer.stop();
					game.loadBackground(0);
					showMenu(1);
					break;
				}
				}
			}
		}
		}
	}

	/**
	 * Reads the language file named by a three-letter code plus .bin: a big-endian short count
	 * followed by that many DataInputStream UTF strings. Built-in strings then override some
	 * entries. Any failure is swallowed, which leaves texts filled only as far as reading got.
	 */
	private void loadTexts(int languageIndex) {
		System.gc();
		this.languageIndex = languageIndex;
		String languageCode;
		switch (languageIndex) {
		case 5:{
			languageCode = "spn";
			break;
		}
		case 4:{
			languageCode = "ger";
			break;
		}
		case 3:{
			languageCode = "itl";
			break;
		}
		case 2:{
			languageCode = "frn";
			break;
		}
		default:{
			languageCode = "eng";
			break;
		}
		}
		try {
			DataInputStream input;
			short textCount = (input = ResourceUtil.openResourceStream(new StringBuffer().append(languageCode).append(".bin").toString())).readShort();
			// The array is reused when it is large enough, so entries past the new count keep the
			// values of an earlier language.
			if (texts == null || texts.length < textCount) {
				texts = new String [textCount];
			}
			for (int i = 0; i < textCount; i++) {
				texts[i] = input.readUTF();
			}
			input.close();
			// These replace strings from the file. Index 1 is the exit prompt, 2 the
			// return-to-menu prompt, 11 the sound prompt, 26 the motion options row, and 63 the
			// text of help board 4.
			switch (languageIndex) {
			case 2:{
				texts[2] = "Retourner au\nmenu\nprincipal ?";
				texts[11] = "Activer le son ?";
				texts[28] = "Pr\u00eat ?";
				texts[30] = "Gagne !";
				texts[31] = "Perdu !";
				texts[32] = "R\u00e9essayer ?";
				texts[26] = "Mouvement";
				texts[63] = "1/Bas : tourner le plateau de jeu dans le sens contraire des aiguilles d'une montre\n\n3/Haut : tourner le plateau de jeu dans le sens des aiguilles d'une montre\n\n\n2/Bouton central du pav\u00e9 directionnel : inverser le plateau de jeu \u00e0 180\u00b0\n\n\n\nL\u00e9ger mouvement vers la droite/6/Droite : secouer le plateau de jeu vers la droite\n\nL\u00e9ger mouvement vers la gauche/4/Gauche : secouer le plateau de jeu vers la gauche\n\n0 : rejouer le niveau (mode Puzzle)\n\nTouche de s\u00e9lection gauche (en jeu)\u00a0: ouvrir le menu Pause\n\nPendant la partie, appuyez sur * pour afficher un r\u00e9sum\u00e9 des contr\u00f4les.";
				break;
			}
			case 3:{
				texts[26] = "Movimento";
				texts[63] = "1/Gi\u00f9: girare la tabella in senso antiorario\n\n3/Su: girare la tabella in senso orario\n2/Bottone centrale del tastierino direzionale: capovolgere la tabella di 180\u00b0\n\n\nLeggero movimento verso destra/6/Destra: scuotere la tabella verso destra\n\nLeggero movimento verso sinistra/4/Sinistra: scuotere la tabella verso sinistra\n\n\n\n0: ricominciare il livello (solo modalit\u00e0 Puzzle)\n\nTasto di selezione sinistro (nel gioco): aprire il menu Pausa\n\nDurante la partita, premi * per visualizzare un riassunto dei comandi.";
				break;
			}
			case 4:{
				texts[1] = "M\u00f6chtest du das Spiel verlassen?";
				texts[26] = "Bewegen";
				texts[63] = "1/Runter: die Spielfl\u00e4che gegen den Uhrzeigersinn rotieren\n\n3/Hoch: die Spielfl\u00e4che im Uhrzeigersinn rotieren\n\n2/Mittlere Steuerkreuz-Taste: die Spielfl\u00e4che um 180\u00b0 drehen\nLeicht nach rechts bewegen/6/rechts: die Spielfl\u00e4che nach rechts sch\u00fctteln\n\nLeicht nach links bewegen/4/links: die Spielfl\u00e4che nach links sch\u00fctteln\n\n0: die Spielfl\u00e4che zur\u00fccksetzen (nur im Puzzlemodus)\n\nLinke Softtaste (im Spiel): das Pausemen\u00fc \u00f6ffnen\n\nIm Spiel dr\u00fccke *, um eine Zusammenfassung der Steuerung anzuzeigen.";
				texts[64] = "Willkommen im Puzzlemodus.\n\n\n\n\n\nJeder Level muss mit der vorgegebenen Zahl von Z\u00fcgen von allen Bl\u00f6cken bereinigt werden.\n\nEs empfiehlt sich, mit Sch\u00fctteln, Rotieren und Drehen (um 180\u00b0) des Bildschirms zu experimentieren.\n\nDie Level-Anzeige zeigt den aktuellen Level.\n\n\n\n\nDie Z\u00fcge-Anzeige zeigt die maximale Anzahl der erlaubten Z\u00fcge in jedem Level.\n\n\nDie Spielfl\u00e4che muss gesch\u00fcttelt, rotiert und um 180\u00b0 gedreht werden, um alle Bl\u00f6cke richtig anzuordnen.\n\nSobald drei oder mehr Bl\u00f6cke des selben Typs aneinander gereiht wurden, laden sie sich auf und verschwinden dann.\nDurch Dr\u00fccken der 0-Taste kann der Level jederzeit zur\u00fcckgesetzt werden.\n\n\nSobald 5 Level gemeistert wurden, wird der Arcademodus freigeschaltet.";
				break;
			}
			case 5:{
				texts[26] = "Movimiento";
				texts[63] = "1/Abajo: girar panel en sentido contrario al reloj\n\n3/Arriba: girar panel en sentido del reloj\n\n2/Bot\u00f3n central del teclado direccional: voltear panel 180\u00b0\n\n\n\n\nLigero movimiento hacia la derecha/6/Derecha: sacudir el panel hacia la derecha\n\nLigero movimiento hacia la izquierda/4/Izquierda: sacudir el panel hacia la izquierda\n\n\n\n0: restablecer panel (s\u00f3lo modo Puzzle)\n\nTecla de funci\u00f3n izquierda (en juego): abrir el men\u00fa Pausa\nDurante la partida, pulsa * para visualizar un resumen de los controles.";
				break;
			}
			default:{
				texts[26] = "Motion";
				texts[63] = "1/Down: Turn the board counterclockwise\n\n3/Up: Turn the board clockwise\n\n2/Central button of the D-Pad: Flip the board 180\u00b0\n\n\n\n\nSlight motion to the right/6/Right: Shake the board to the right\n\nSlight motion to the left/4/Left: Shake the board to the left\n\n\n\n\n\n0: Reset the board (Puzzle Mode only)\n\nLeft soft key (in game): open the Pause menu\n\nDuring the game press * to display a summary of the controls.";
				break;
			}
			}
		} catch (Throwable error) {
		}
	}

	private void loadMenuImages() {
		backgroundImage = ResourceUtil.loadImage("background");
		starSprite.load("star", 3, 1);
		arrowSprite.load("menuArrow3", 6, 1);
		// fontSelected and fontLarge load the same font file; only fontLarge is given the two
		// colour lists.
		fontSelected.load("font_large", 0, null, null);
		fontLarge.load("font_large", 0, new int []{0x00cfa9, 0x00fac0, 0xa1ffff}, new int []{0xff9a00, 0xffc91e, 0xfff545});
		fontMedium.load("font_medium", 0, null, null);
		softkeySprite.load("softkeys", 3, 1);
		tileImage = ResourceUtil.loadImage("bkg");
	}

	private void loadSoundImages() {
		soundHiliteImage = ResourceUtil.loadImage("sound_hilite");
		soundPlayer.loadTracks(SOUND_NAMES);
	}

	private void loadIntroImages() {
		introImage = ResourceUtil.loadImage("intro_small");
		boardVSprite.load("board_v", 2, 1);
		boardHSprite.load("board_h", 1, 2);
		boardCornerSprite.load("board_c", 2, 2);
		soundHiliteImage = ResourceUtil.loadImage("sound_hilite");
		soundHandSprite.load("sound_hnd", 4, 1);
		soundNoteImage = ResourceUtil.loadImage("sound_note");
		vibrationSprite.load("vibration", 2, 1);
		playModeSprite.load("play_mode", 1, 4);
	}

	/**
	 * Creates the game object and loads the texts for the current language. This runs when the
	 * intro slide finishes, before any screen that needs texts or the game.
	 */
	private void loadSoundBack() {
		soundBackImage = ResourceUtil.loadImage("sound_back");
		game = new PuzzleGame(this);
		loadTexts(languageIndex);
	}

	private void addText(String text) {
		menuItems[menuCount++] = text;
	}

	/**
	 * Builds a list-menu screen. Outside a game it draws the background and the intro image at y
	 * 4. For menu 5, or any menu opened during a game, it draws the game and board instead and
	 * sets inputLocked. It then adds the list, the soft keys and one update 1 entry that carries
	 * menuId.
	 */
	public final void showMenu(int menuId) {
		queueTail = queueHead = 0;
		if (menuId == 1) {
			firstLaunch = true;
		}
		clearArray(drawQueue);
		addEntry(drawQueue, 1, 0);
		if (menuId != 5 && !inGame) {
			addEntry(drawQueue, 2, 4);
		} else {
			addEntry(drawQueue, 14, 0);
			addEntry(drawQueue, 6, 0);
			inputLocked = true;
		}
		addEntry(drawQueue, 3, 0);
		addEntry(drawQueue, 7, 3);
		clearArray(updateQueue);
		stopRendering = true;
		menuCount = 0;
		selectedIndex = 0;
		addEntry(updateQueue, 1, menuId);
		switch (menuId) {
		case 5:{
			titleText = texts[58];
			addText(texts[19]);
			addText(texts[14]);
			addText(texts[15]);
			addText(texts[20]);
			addText(texts[18]);
			selectedIndex = pauseSelection;
			break;
		}
		case 4:{
			addEntry(drawQueue, 7, -1);
			titleText = texts[14];
			addText(texts[21]);
			addText(texts[22]);
			addText(texts[23]);
			selectedIndex = helpSelection;
			break;
		}
		case 3:{
			if (firstLaunch) {
				addEntry(drawQueue, 7, -1);
			}
			titleText = firstLaunch ? texts[5] : "";
			addText(texts[6]);
			addText(texts[7]);
			addText(texts[8]);
			addText(texts[9]);
			addText(texts[10]);
			// The language menu pre-selects the row of the current language.
			selectedIndex = languageIndex > 0 ? languageIndex - 1 : 0;
			break;
		}
		case 2:{
			addEntry(drawQueue, 7, -1);
			titleText = texts[15];
			addText(texts[24]);
			addText(texts[25]);
			if (Flags.motionOffered) {
				addText(texts[26]);
			}
			addText(texts[5]);
			selectedIndex = optionsSelection;
			break;
		}
		case 1:{
			titleText = texts[0];
			addText(texts[13]);
			addText(texts[14]);
			addText(texts[15]);
			addText(texts[16]);
			addText(texts[17]);
			addText(texts[18]);
			selectedIndex = mainMenuSelection;
			// The main menu starts sound 0, the menu music, in background mode.
			queueSound(0, true);
			break;
		}
		}
		scrollOffset = 0;
		int widestMenuItem = 0;
		for (int i = 0; i < menuCount; i++) {
			int itemWidth;
			if ((itemWidth = fontLarge.measureWidth(menuItems[i])) > widestMenuItem) {
				widestMenuItem = itemWidth;
			}
		}
		// The stars sit 1 pixel outside the widest row. For example, a widest row of 100 gives x
		// 70, so rightStarX is 171 and leftStarX is 69 minus the star's width.
		int x = (240-widestMenuItem)/2;
		leftStarX = x - starSprite.frameWidth - 1;
		rightStarX = 240-x + 1;
	}

	/**
	 * Builds a paged text screen: the board, the title texts[titleId], the wrapped text
	 * texts[textId] and update 4 with boardId. Board 6 shows soft key 3, and every other board
	 * shows the -1 soft key.
	 */
	public final void showBoard(int titleId, int textId, int boardId) {
		queueTail = queueHead = 0;
		clearArray(drawQueue);
		addEntry(drawQueue, 1, 0);
		if (inGame) {
			addEntry(drawQueue, 14, 0);
		}
		addEntry(drawQueue, 6, 1);
		addEntry(drawQueue, 11, titleId);
		if (boardId == 6) {
			addEntry(drawQueue, 7, 3);
		} else {
			addEntry(drawQueue, 7, -1);
		}
		clearArray(updateQueue);
		stopRendering = true;
		addEntry(updateQueue, 4, boardId);
		selectedIndex = 0;
		// Each array returned by wrapText is one page, shown by draw item 11; menuCount counts the
		// pages, and selectedIndex is the current page.
		menuEntries = ResourceUtil.wrapText(texts[textId], boardHSprite.frameWidth - 4, 7, fontMedium);
		menuCount = menuEntries.length;
	}

	/**
	 * promptId is the prompt state that update 3 handles; 6, the motion prompt, also sets
	 * Flags.motionPrompt, which draw item 8 uses to move its text up 50 pixels.
	 */
	public final void showPrompt(int promptId, int textId) {
		if (promptId == 6) {
			Flags.motionPrompt = true;
		} else {
			Flags.motionPrompt = false;
		}
		switch (promptId) {
		case 3:{
			soundPlayer.stop();
			break;
		}
		case 6:{
			// Prompts 6 and 2 write their question into texts[12] from built-in strings for each
			// language; the \n characters set line breaks.
			switch (languageIndex) {
			case 5:{
				texts[12] = "\u00bfActivar el \nmovimiento?";
				break;
			}
			case 4:{
				texts[12] = "Bewegen \naktivieren?";
				break;
			}
			case 3:{
				texts[12] = "Desideri \nattivare il \nmovimento?";
				break;
			}
			case 2:{
				texts[12] = "Activer le \nmouvement ?";
				break;
			}
			default:{
				texts[12] = "Activate\nmotion?";
				break;
			}
			}
			break;
		}
		case 2:{
			switch (languageIndex) {
			case 5:{
				texts[12] = "\u00bfActivar la vibraci\u00f3n?";
				break;
			}
			case 4:{
				texts[12] = "Vibration aktivieren?";
				break;
			}
			case 3:{
				texts[12] = "Desideri attivare la vibrazione?";
				break;
			}
			case 2:{
				texts[12] = "Activer la \nvibration ?";
				break;
			}
			default:{
				texts[12] = "Activate vibration?";
				break;
			}
			}
			break;
		}
		default:
			break;
		}
		queueTail = queueHead = 0;
		clearArray(drawQueue);
		addEntry(drawQueue, 1, 0);
		if (inGame) {
			addEntry(drawQueue, 14, 4);
		}
		addEntry(drawQueue, 6, 0);
		addEntry(drawQueue, 8, textId);
		addEntry(drawQueue, 7, 3);
		clearArray(updateQueue);
		stopRendering = true;
		addEntry(updateQueue, 3, promptId);
		// A negative textId selects texts[-textId] in the large font; for example, -1 uses
		// texts[1]. The same sign also picks the layout in draw item 8.
		menuEntries = ResourceUtil.wrapText(texts[textId >= 0 ? textId : -textId], boardHSprite.frameWidth - 4, 7, textId >= 0 ? fontMedium : fontLarge);
	}

	/**
	 * Builds the stage and level picker, which shows soft key frame 0 at the bottom right and
	 * frame 2 centred, and is handled by update 6.
	 */
	private void showPuzzle() {
		queueTail = queueHead = 0;
		clearArray(drawQueue);
		addEntry(drawQueue, 1, 0);
		addEntry(drawQueue, 6, 0);
		addEntry(drawQueue, 13, 0);
		addEntry(drawQueue, 7, -1);
		addEntry(drawQueue, 7, 3);
		clearArray(updateQueue);
		stopRendering = true;
		addEntry(updateQueue, 6, 0);
		selectedIndex = 0;
	}

	/**
	 * The draw entry for the game carries selectedIndex, and the update entry for the game carries
	 * updateArg: -1 when resuming from the pause menu, 0 for a new game.
	 */
	private void startGame(int updateArg) {
		queueHead = queueTail = 0;
		inGame = true;
		System.out.println(new StringBuffer().append("demo-game mode-parameter:").append(updateArg).toString());
		clearArray(drawQueue);
		addEntry(drawQueue, 1, 0);
		addEntry(drawQueue, 7, 2);
		addEntry(drawQueue, 14, selectedIndex);
		clearArray(updateQueue);
		stopRendering = true;
		addEntry(updateQueue, 7, updateArg);
		motionPending = false;
	}

	public BlockGameCanvas() {
		// Passing false keeps key events, so keyPressed receives them.
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * Marks the canvas hidden and silences the player; run() finishes the pause once the canvas is
	 * shown again.
	 */
	public final void hideNotify() {
		hidden = true;
		refreshPending = true;
               soundPlayer.halt();
	}

	public final void showNotify() {
		hidden = false;
	}

	/**
	 * Body of the game thread. It waits until the canvas is visible, starts the splash with a
	 * white screen and a logo, opens the accelerometer, and then loops paint-then-update until
	 * exitRequested is set.
	 */
	public final void run() {
		while (!isShown() || paused || hidden) {
		    ResourceUtil.sleep(16);
		}
		nextTransitionTime = System.currentTimeMillis() + 2000;
		clearArray(updateQueue);
		stopRendering = true;
		addEntry(updateQueue, 2, 1);
		logoImage = ResourceUtil.loadImage("VGM_LOGO");
		clearArray(drawQueue);
		addEntry(drawQueue, 5, 0xffffff);
		addEntry(drawQueue, 4, 0);
                
                  try{
		 accelerometer = (SensorConnection) Connector.open("sensor:acceleration;contextType=user;model=ST_LIS302DL;location=inside");
		 // Sensor data arrive through dataReceived in batches of 8. An IOException is only
		 // printed, and the game then runs with tiltX at 0.
		 accelerometer .setDataListener(this, 8);
                  }
                  catch(IOException e){
                  e.printStackTrace();
                  }
		while (!exitRequested) {
			if (refreshPending) {
				refreshPending = false;
                               soundPlayer.stop();
				for (;;) {
					ResourceUtil.sleep(16);
					if (!paused && !hidden) {
						break;
					}
				}
				// Music resumes only when the main menu's update entry is active, and the splash
				// deadline restarts at 3 s.
				if (containsEntry(updateQueue, 1, 1)) {
					queueSound(0, true);
				}
				if (hasEntry(updateQueue, 2)) {
					nextTransitionTime = System.currentTimeMillis() + 3000;
				}
				if (inGame) {
					motionPending = true;
				}
			} else {
				if (frameCounter%100 == 0) {
					System.gc();
				}
				// repaint is asynchronous, so the loop polls every 16 ms until paint clears
				// repaintPending, and then calls serviceRepaints.
				repaintPending = true;
				repaint();
				while (repaintPending) {
					ResourceUtil.sleep(16);
				}
				serviceRepaints();
			}
			// Exceptions from updates are ignored, and the loop continues with the same queues.
			try {
				runUpdates();
			} catch (Throwable error) {
			}
                        // Sets light 0 to level 100 through DeviceControl on every iteration.
                        DeviceControl.setLights(0, 100);
		}
		soundPlayer.shutdown();
		MIDletBasic_01.stop();
	}
/**
 * Only the X channel's result is stored; it is the sample with the largest magnitude in the batch.
 * The callback writes tiltX, and paint reads it.
 */
public final void dataReceived(SensorConnection sensorConnection, Data[] data, boolean isDataLost) {
	for(int i=0; i<data.length; i++) {
		if (data[i].getChannelInfo().getName().compareTo("X") == 0) {
			tiltX = maxAbsValue(data[i].getIntValues());
		} else if (data[i].getChannelInfo().getName().compareTo("Y") == 0) {
			maxAbsValue(data[i].getIntValues());
		} else if (data[i].getChannelInfo().getName().compareTo("Z") == 0) {
			maxAbsValue(data[i].getIntValues());
		}
	}
}
/**
 * Returns the signed sample with the largest magnitude, keeping the first on a tie, and 0 for an
 * empty array; for example, [3, -7, 5] gives -7.
 */
private static int maxAbsValue(int[] arr) {
	int maxValue = 0;
	for (int i=0; i<arr.length; i++) {
		if (Math.abs(maxValue)<Math.abs(arr[i])) {
			maxValue=arr[i];
		}
	}
	return maxValue;
}


	public final void paint(Graphics g) {
		// Set again here because run() sets it before repaint() and waits for paint to clear it;
		// clearing it after painting and the tilt check releases that wait even when painting
		// throws, and keeps the game thread off the key ring while the tilt rewrites it.
		repaintPending = true;
		try {
			paintQueue(g);
		} catch (Throwable error) {
		}
		// Tilting the device past the threshold acts as a left/right key press, re-armed once it swings back.
		if (motionControlEnabled && inGame && Settings.tiltAllowed && !inputLocked) {
                       		// Example: a reading of -300 with tiltLeftReady set injects -4 once. A
                       		// later -100 only re-arms the right side, and the left side re-arms
                       		// only after a positive reading.
                       		if (tiltX < -250 && tiltLeftReady){

		 // The ring is emptied, so the injected key is the only one pending.
		 queueHead = queueTail = 0;
                 keyPressed(-4);
			tiltLeftReady =  false; 
			
		}
		if (tiltX < 0){
			tiltRightReady = true;
		}
		if (tiltX > 0){
			tiltLeftReady = true;
		}
		if (tiltX > 250 && tiltRightReady){

		 queueHead = queueTail = 0;
                 keyPressed(-3);
			tiltRightReady = false;
			
		}
		}
		repaintPending = false;
	}

	/**
	 * Swaps -66 and -7 before queueing, so the handlers see these two codes reversed. With four
	 * unread keys the tail catches up with the head, and the ring then reads as empty.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == -66) keyCode = -7;
                else if (keyCode == -7) keyCode = -66;
		keyQueue[queueTail] = keyCode;
		queueTail = queueTail + 1 & 3;
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * Plays only when sound is on and inputLocked is clear; background is passed through to the
	 * player.
	 */
	public final void queueSound(int soundIndex, boolean background) {
		if (soundEnabled && !inputLocked) {
			soundPlayer.play(soundIndex, background);
		}
	}
        
        /**
         * Buzzes the MIDlet's display for the given milliseconds, but only while vibration is
         * enabled.
         */
        public final void vibrate(int duration) {
            if (vibrationEnabled) Display.getDisplay(MIDletBasic_01.me).vibrate(duration);
	}
}
