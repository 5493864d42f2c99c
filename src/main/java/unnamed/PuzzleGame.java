/*
 * Runs the board logic and drawing of a falling-block matching game on a 9x9 playfield kept inside
 * an 11x11 grid of Rect cells. runFrame is called from outside: it drains the view's key queue
 * through handleKey, steps updateScreen on a 65 ms or 100 ms tick, and paint draws the current
 * screen through drawCurrent. A move sets a state code that updateGame plays out over several
 * ticks, sliding, mirroring or turning the grid, after which settleNext starts a drop (state bit
 * 0x10) or lets settleGroups flag new matches, which applyEffects ages and checkExplosions
 * removes. Level mode (mode 2) scores against a target while second counters run, and stage mode
 * (mode 1) loads a fixed map that must be emptied within a move limit. Settings and progress live
 * in one RecordStore record that loadSave reads and saveRecords rewrites.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Cells are addressed as grid[row][col]; rows and columns 1..9 are the playfield, row 10 and
 * columns 0 and 10 are border cells, and row 0 stays empty above the board.
 */
public final class PuzzleGame
{
  /**
   * {dx, dy} pairs for up, down, left, right and the cell itself. For indices 0..3, i ^ 1 is the
   * opposite direction, which isLinearRun uses to avoid stepping back; only explodeAround uses the
   * fifth entry.
   */
  public static final int[][] DIRECTIONS;
  public BlockGameCanvas view;
  /**
   * Bit 0x1 is rebuilt by applyEffects when a matched cell exists in the scanned rows, bit 0x2 by
   * checkExplosions when a cell is bursting or detonating. A value of 0 is what checkStageEnd and
   * handleKeyStage treat as a quiet board.
   */
  public byte flags;
  /**
   * Count of listed moving cells that reached the done state (low nibble 7); advanceMarks compares
   * it with moveCount to find the end of a drop.
   */
  public int clearedCount;
  /**
   * Next group id written into dx. It is a byte, so after 127 it runs through negative values, and
   * advanceId skips 0 on the wrap.
   */
  public byte sequence;
  /**
   * Cells taking part in the current slide or drop, packed with packCell. The order in which the
   * mark passes add them is what lets shiftLeft, shiftRight and dropMarked move cells without
   * overwriting ones not yet moved.
   */
  public byte[] moveBuffer = new byte[81];
  public byte moveCount;
  /**
   * Orientation counter in thirds of a quarter turn: multiples of 3 are resting orientations, and
   * phase % 3 of 1 or 2 makes drawBoard show an intermediate turning frame.
   */
  private int phase;
  /**
   * 0 is idle; 1 and 2 mark and animate a left slide, 3 and 4 a right slide; 5 mirrors the board,
   * 6 and 7 turn it backward and forward. Bit 0x10 marks a drop in progress and bit 0x20 the
   * settling of rows that slid up.
   */
  private int state;
  /**
   * Cells removed by checkExplosions in the current tick; addScore turns them into points.
   */
  public int scoreGain;
  /**
   * Groups removed in the current tick; two or more make updateGame count a combo.
   */
  public int groupCount;
  /**
   * Running total of removed cells, shown on the results screen.
   */
  public int bonusTotal;
  public int clearTotal;
  /**
   * settleGroups adds the size or new-cell count of each flagged group and applyEffects subtracts
   * the group size when it bursts.
   */
  public int pendingScore;
  /**
   * Cells currently bursting: raised by applyEffects and lowered by checkExplosions when a group
   * is removed.
   */
  public int activeCount;
  /**
   * Moves used: every shift or grid turn adds one, and the stage HUD and checkStageEnd use
   * targetCount - shuffleCount as moves left.
   */
  public int shuffleCount;
  /**
   * Empty playfield cells counted by checkExplosions each tick; 0 ends a level in checkStageEnd.
   */
  public int emptyCells;
  /**
   * Shared scratch list for collectGroup and classifyGroup; 81 entries, one per playfield cell,
   * with position as read index and length as write index.
   */
  public ByteBlock groupBuffer;
  /**
   * Per-pass scratch cleared by clearMarks: 1 means seen or blocked, 2 sliding, 4 falling, 5 able
   * to rise and 6 confirmed to rise.
   */
  public byte[][] marks;
  /**
   * left holds the content: 0 empty, 1..9 colours, 10 cells created by explodeAround that block
   * slides and falls, 15 border, 129..137 coloured items (colour | 0x80) and 138..140 special
   * items. right holds the motion state in its low nibble (1 idle, 2 and 3 sliding, 4 falling, 5
   * rising, 6 landing, 7 done, 8 value-10 cells) plus flags 0x10 matched, 0x20 bursting and 0x40
   * detonating. top saves the value during effects, bottom is a per-cell counter, dx the group id,
   * dy the fall distance in rows and speed the fall tick count.
   */
  public Rect[][] grid;
  /**
   * Scratch target for the three grid turns, so no cell is overwritten before it is read.
   */
  public Rect[][] gridCopy;
  /**
   * Drawing data filled by prepareCells for each playfield cell, indexed [row - 1][col - 1]: pixel
   * offset, size, frame index and which block sheet to use.
   */
  public int[][] cellX;
  public int[][] cellY;
  public int[][] cellW;
  public int[][] cellH;
  public int[][] cellFrame;
  public int[][] cellFlip;
  public RewardBanner banner; 
  public BitmapFont currentFont;
  /**
   * Tick deadline for updateScreen and the next one-second step of the level counters, both
   * compared with frameTime in runFrame.
   */
  public long nextTickTime;
  public long nextSecondTime;
  public long frameTime;
  public static Random random;
  /**
   * Number of cells with dx 0 found by the last classifyGroup; settleGroups scores a merged group
   * by this count.
   */
  public int groupCost;       
  public int topbarWidth; 
  public int topbarHeight;
  public int originX;  
  public int originY;
  public int puzzleBarWidth; 
  public int puzzleBarHeight;
  public int puzzleOriginX;  
  public int puzzleOriginY;
  public int puzzleInfoY;
  public int boardWidth;
  public int boardHeight;
  public int hintWidth;
  public int comboWidth;
  public int blockLimitY;
  /**
   * 2 for levels and 1 for stages; drawScoreBars also handles 0.
   */
  public int mode;
  /**
   * Current screen code; updateScreen, drawCurrent and handleKey all dispatch on it.
   */
  public int screen;
  public int returnScreen;
  public int level;
  /**
   * Counts seconds up in level mode; on reaching levelTimes[level], checkTimeLimit applies the
   * level's timed rule and resets it.
   */
  public int timeRemaining;
  /**
   * Also counts seconds in level mode; going past levelTimeLimits[level] loses the level, and
   * removing item 140 sets it back to 0.
   */
  public int stepsUsed;
  public int secondsElapsed;
  public int score;
  /**
   * Score to reach; the next level adds its step to the current score, so it grows cumulatively.
   */
  public int targetScore;
  public int stage;
  /**
   * Set to 1 by drawBlocks on stage 41; handleKeyPlay accepts moves only while it is 0, 1 or 5.
   */
  public int endingShown;
  public int boardX;   
  public int boardY;
  /**
   * Move limit read from byte 2 of the map file.
   */
  public int targetCount;   
  public int attempts;
  /**
   * Bit 0x8 queues item 140 for the next removal; bit 0x2 blocks the 138 item in checkTimeLimit.
   */
  public int flagBits;   
  /**
   * Charges raised once per combo and spent on items: bombCharge 4 for a coloured item, lifeCharge
   * 2 for a 138 item, comboCharge 3 for a 140 item.
   */
  public int bombCharge;      
  public int lifeCharge;     
  public int comboCharge;    
  public int comboCount;      
  /**
   * Number of colours in play, so new blocks get values 1..levelTier.
   */
  public int levelTier;
  public int animTick;         
  public int animTick2;        
  public int timer;            
  public int frameCounter;     
  /**
   * Number of bottom rows the mark, effect and match passes scan; startMode always sets 9.
   */
  public int boardSize;
  /**
   * Passed as maxAge to applyEffects: flagged groups burst after 20 ticks in level mode and 12 in
   * stage mode.
   */
  public int introFrames;      
  public int scrollOffset;     
  public int menuY;
  /**
   * Overlay drawn over the board and advanced by updateMenu: 1 combo, 2 target reached, 3 stage
   * cleared, 4 out of moves, 5 ending, 6 level lost.
   */
  public short overlay;       
  public boolean hintEnabled;  
  public boolean bombArmed;    
  public boolean sparkUsed;    
  public boolean repaintNeeded;             
  public boolean blinkOn;        
  public Image topbarImage;    
  public Image boardImage;      
  public SpriteSheet digitSprite; 
  public Image timebarImage;  
  public Image puzzleTopbar;    
  public Image hintImage;       
  public SpriteSheet bombSprite;  
  public SpriteSheet itemSprite;  
  public SpriteSheet compressedBlocks;
  public SpriteSheet expandedBlocks; 
  public SpriteSheet turnedBlocks;
  public SpriteSheet normalBlocks;   
  public SpriteSheet comboSprite;      
  /**
   * Animation counters: stepTick for slides (0..4), lockTick for rows settling after a rise
   * (0..4), globalTick for the blink phase (0..6000).
   */
  public int stepTick;         
  public int lockTick;           
  public int globalTick;        
  /**
   * Per-level tables filled by loadLevelData and indexed by level number: step limit, score step,
   * timer length, timed rule bits and two parameters, of which levelParamB is the number of blocks
   * dropped from the top.
   */
  public int[] levelTimeLimits; 
  public int[] levelScoreSteps;
  public int[] levelTimes;  
  public int[] levelModes; 
  public int[] levelParamA;    
  public int[] levelParamB;    
  /**
   * Screen position of rotated cell (0,0) set by setSpriteOffset; rotatedX and rotatedY hold one
   * cell's offset from rotateOffset.
   */
  public int offsetX;            
  public int offsetY;
  public int rotatedX;         
  public int rotatedY;
  /**
   * Built lazily by prepareCells: 18 * (i + 1) pixels for i = 0..8, the cap of the fall offset for
   * a drop of i rows.
   */
  public static int[] fallLimits;
  /**
   * Per-tick scroll increments for updateScroll.
   */
  public static final int[] SCORE_STEPS;
  public RecordStore recordStore;
  /**
   * Written to bytes 6 and 7 of the record; saveRecords stores 0 for both.
   */
  public int savedPowerA;      
  public int savedPowerB;      
  public int savedHintValue; 
  /**
   * Progress as last saved, read by readRecords and written back by saveRecords when codeEntered
   * is set.
   */
  public int recordedMaxLevel;     
  public int recordedCurrentLevel;    
  public int recordedMaxStage;   
  public int recordedCurrentStage;  
  public long nextBlinkTime;
  /**
   * Background variant 0..3 currently loaded; loadBackground and the top bar loaders compare it
   * before reloading.
   */
  public int backgroundIndex; 
  /**
   * Set when the application property Cheat is "true"; enables the # key shortcuts in level and
   * stage play.
   */
  public boolean cheatEnabled;
  
  /**
   * initArrays must come first, since it allocates the grid and seeds the random source before
   * loadSave copies the saved stage and level. The property lookup is last, and any Throwable from
   * it is ignored, leaving cheatEnabled false.
   */
  public PuzzleGame(final BlockGameCanvas view)
  {
    this.view = view;
    this.initArrays();
    this.loadSave();
    try
    {
      String cheat = MIDletBasic_01.me.getAppProperty("Cheat");
      if (cheat != null && cheat.equals("true"))
      {
        this.cheatEnabled = true;
      }
    }
    catch (Throwable t) {}
  }
  
  /**
   * Appends one packed cell; calls beyond 81 entries, the number of playfield cells, are ignored.
   */
  private void addMove(final int col, final int row) {
    if (this.moveCount < 81) {
      this.moveBuffer[this.moveCount++] = (byte)((col & 0xF) | (row << 4 & 0xF0));
    }
  }
  
  /**
   * Called once per host frame. A queued key is consumed only when handleKey returns true;
   * otherwise it stays at the head of the four-slot ring (head and tail wrap with & 0x3) and is
   * handled again after updateScreen has moved the screen on.
   */
  public final void runFrame() {
    // A pending motion event pauses play on screens 5 and 7 before any key or update is processed
    // this frame.
    if (this.view.motionPending && (this.screen == 7 || this.screen == 5)) {
      this.view.pauseSelection = 0;
      this.view.showMenu(5);
      this.view.soundPlayer.stop();
      this.view.motionPending = false;
      return;
    }
    this.frameTime = System.currentTimeMillis();
    int i = 0;
    while (this.view.queueHead != this.view.queueTail) {
      // Set before each key so handleKey processes it instead of discarding it.
      this.repaintNeeded = true;
      final int key = this.view.keyQueue[this.view.queueHead];
      if (this.handleKey(key)) {
        this.view.queueHead = (this.view.queueHead + 1 & 0x3);
      }
      // Key -66 opens the pause menu only while the low three state bits are 0, so it cannot stop
      // a slide or turn half way.
      if (key == -66 && (this.screen == 7 || this.screen == 5) && (this.state & 0x7) == 0x0) {
        this.view.pauseSelection = 0;
        this.view.showMenu(5);
        this.view.soundPlayer.stop();
        return;
      }
      // One update step follows each key, and i records that the tick's update has already run.
      this.updateScreen();
      i = 1;
    }
    // In level mode the three second counters advance by wall-clock time, independent of the tick
    // rate.
    if (this.screen == 7 && this.mode == 2 && this.frameTime >= this.nextSecondTime) {
      ++this.timeRemaining;
      ++this.stepsUsed;
      ++this.secondsElapsed;
      this.nextSecondTime = this.frameTime + 1000L;
    }
    if (this.frameTime >= this.nextTickTime) {
      if (i == 0) {
        this.updateScreen();
      }
      // During a backward or forward turn the game steps every 100 ms instead of 65 ms.
      if (this.state == 6 || this.state == 7) {
        this.nextTickTime = this.frameTime + 100L;
      }
      else {
        this.nextTickTime = this.frameTime + 65L;
      }
    }
    this.repaintNeeded = false;
  }
  
  public final void paint(final Graphics graphics) {
    this.drawCurrent(graphics);
  }
  
  public final void startStage(final int n) {
    this.startMode(1, n);
  }
  
  public final void startLevel(final int n) {
    this.startMode(2, n);
  }
  
  /**
   * Throws IllegalArgumentException when the condition is false; collectGroup uses it to check
   * grid coordinates.
   */
  private static void checkArg(final boolean condition) {
    if (!condition) throw new IllegalArgumentException();
  }
  
  /**
   * Zeroes every entry; called at the start of each mark pass so old marks do not leak into the
   * next one.
   */
  private static void clearMarks(final byte[][] array) {
    for (int i = 0; i < array.length; ++i) {
      for (int j = 0; j < array[i].length; ++j) {
        array[i][j] = 0;
      }
    }
  }
  
  /**
   * Column part of a packCell value.
   */
  private static byte lowNibble(final int value) {
    return (byte)(value & 0xF);
  }
  
  /**
   * Row part of a packCell value.
   */
  private static byte highNibble(final int value) {
    return (byte)(value >> 4 & 0xF);
  }
  
  // Column in the low nibble, row in the high nibble.
  private static byte packCell(final int col, final int row) {
    return (byte)((col & 0xF) | (row << 4 & 0xF0));
  }
  /**
   * Seeded with the current time, so block sequences differ from run to run.
   */
  private static void initRandom() {
    PuzzleGame.random = new Random(System.currentTimeMillis());
  }
  
  public static int nextRandom(final int bound) {
    // Math.abs of the remainder gives a value in 0..bound-1; bound must be positive, or an
    // ArithmeticException is thrown for zero.
    return Math.abs(PuzzleGame.random.nextInt() % bound);
  }
  
  /**
   * Grid arrays are 11x11 for the one-cell border around the 9x9 playfield, while the drawing
   * arrays are 9x9. The level tables have 42 entries so they can be indexed directly by level
   * number, loadLevelData filling 1..40.
   */
  private void initArrays() {
    this.moveBuffer = new byte[81];
    this.marks = new byte[11][11];
    this.grid = new Rect[11][11];
    this.gridCopy = new Rect[11][11];
    for (int i = 0; i < 11; ++i) {
      for (int j = 0; j < 11; ++j) {
        this.grid[i][j] = new Rect();
        this.gridCopy[i][j] = new Rect();
      }
    }
    this.cellX = new int[9][9];
    this.cellY = new int[9][9];
    this.cellW = new int[9][9];
    this.cellH = new int[9][9];
    this.cellFrame = new int[9][9];
    this.cellFlip = new int[9][9];
    this.levelTimeLimits = new int[42];
    this.levelScoreSteps = new int[42];
    this.levelTimes = new int[42];
    this.levelModes = new int[42];
    this.levelParamA = new int[42];
    this.levelParamB = new int[42];
    initRandom();
    this.clearGrid();
    this.resetState();
    this.groupBuffer = new ByteBlock();
    this.groupBuffer.data = new byte[81];
    this.phase = 0;
    this.state = 0;
    this.flags = 0;
    this.banner = new RewardBanner();
  }
  
  /**
   * Column 0, column 10 and row 10 get value 15, which is not 0 and not a colour, so slides stop
   * at the sides and falls stop at the bottom. Row 0 and the playfield become empty with all
   * counters and ids at 0.
   */
  private void clearGrid() {
    for (int i = 0; i < 11; ++i) {
      for (int j = 0; j < 11; ++j) {
        if (j == 0 || j == 10 || i == 10) {
          this.grid[i][j].left = 15;
          this.grid[i][j].top = 15;
        }
        else {
          this.grid[i][j].left = 0;
          this.grid[i][j].top = 0;
        }
        this.grid[i][j].right = 0;
        this.grid[i][j].bottom = 0;
        this.grid[i][j].dx = 0;
        this.grid[i][j].dy = 0;
        this.grid[i][j].speed = 0;
      }
    }
  }
  
  private void advanceId() {
    ++this.sequence;
    // 0 marks blocks that belong to no group, so the id skips it when it wraps
    if (this.sequence == 0) {
      this.sequence = 1;
    }
  }
  
  /**
   * Clears move state, phase and per-round counters and restarts group ids at 1; the cell contents
   * are left as they are.
   */
  private void resetState() {
    this.state = 0;
    this.phase = 0;
    this.clearedCount = 0;
    this.pendingScore = 0;
    this.activeCount = 0;
    this.bonusTotal = 0;
    this.clearTotal = 0;
    this.shuffleCount = 0;
    this.emptyCells = 0;
    this.sequence = 1;
  }
  
  /**
   * Mirrors the playfield top to bottom: the cell in row i moves to row 10 - i of the same column,
   * so row 1 swaps with row 9 and row 5 stays. Only left, right, bottom and dx are carried; top,
   * dy and speed are zeroed. phase then moves on by 6 and is folded back into 0..11, so 6 becomes
   * 0 and 9 becomes 3.
   */
  private void rotateGridForward() {
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        this.gridCopy[10 - i][j].left = this.grid[i][j].left;
        this.gridCopy[10 - i][j].right = this.grid[i][j].right;
        this.gridCopy[10 - i][j].bottom = this.grid[i][j].bottom;
        this.gridCopy[10 - i][j].dx = this.grid[i][j].dx;
      }
    }
    this.phase += 6;
    if (this.phase == 12) {
      this.phase = 0;
    }
    else if (this.phase == 15) {
      this.phase = 3;
    }
    for (int k = 1; k < 10; ++k) {
      for (int l = 1; l < 10; ++l) {
        this.grid[k][l].left = this.gridCopy[k][l].left;
        this.grid[k][l].top = 0;
        this.grid[k][l].right = this.gridCopy[k][l].right;
        this.grid[k][l].bottom = this.gridCopy[k][l].bottom;
        this.grid[k][l].dx = this.gridCopy[k][l].dx;
        this.grid[k][l].dy = 0;
        this.grid[k][l].speed = 0;
      }
    }
    // Each completed move counts once against the stage move limit.
    ++this.shuffleCount;
  }
  
  /**
   * Quarter turn of the playfield: grid[i][j] goes to grid[10 - j][i], so the top-right cell (row
   * 1, column 9) ends at the top-left (row 1, column 1). updateGame calls it when stepPhaseBack
   * reaches a multiple of 3, so phase already holds the new orientation.
   */
  private void rotateGridBackward() {
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        this.gridCopy[10 - j][i].left = this.grid[i][j].left;
        this.gridCopy[10 - j][i].right = this.grid[i][j].right;
        this.gridCopy[10 - j][i].bottom = this.grid[i][j].bottom;
        this.gridCopy[10 - j][i].dx = this.grid[i][j].dx;
      }
    }
    if (this.phase == -3) {
      this.phase = 9;
    }
    for (int k = 1; k < 10; ++k) {
      for (int l = 1; l < 10; ++l) {
        this.grid[k][l].left = this.gridCopy[k][l].left;
        this.grid[k][l].top = 0;
        this.grid[k][l].right = this.gridCopy[k][l].right;
        this.grid[k][l].bottom = this.gridCopy[k][l].bottom;
        this.grid[k][l].dx = this.gridCopy[k][l].dx;
        this.grid[k][l].dy = 0;
        this.grid[k][l].speed = 0;
      }
    }
    ++this.shuffleCount;
  }
  
  /**
   * Quarter turn the other way: grid[i][j] goes to grid[j][10 - i], so the top-left cell (row 1,
   * column 1) ends at the top-right (row 1, column 9). stepPhase has already advanced phase, and
   * 12 folds back to 0 here.
   */
  private void rotateGridTurn() {
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        this.gridCopy[j][10 - i].left = this.grid[i][j].left;
        this.gridCopy[j][10 - i].right = this.grid[i][j].right;
        this.gridCopy[j][10 - i].bottom = this.grid[i][j].bottom;
        this.gridCopy[j][10 - i].dx = this.grid[i][j].dx;
      }
    }
    if (this.phase == 12) {
      this.phase = 0;
    }
    for (int k = 1; k < 10; ++k) {
      for (int l = 1; l < 10; ++l) {
        this.grid[k][l].left = this.gridCopy[k][l].left;
        this.grid[k][l].top = 0;
        this.grid[k][l].right = this.gridCopy[k][l].right;
        this.grid[k][l].bottom = this.gridCopy[k][l].bottom;
        this.grid[k][l].dx = this.gridCopy[k][l].dx;
        this.grid[k][l].dy = 0;
        this.grid[k][l].speed = 0;
      }
    }
    ++this.shuffleCount;
  }
  
  /**
   * Recursive helper for a left slide. The group at (col,row) first gets mark 1; each member becomes
   * 2 (may move) only when the cell to its left is empty, already moving left (low nibble 2) or
   * marked 2.
   */
  private void markRunLeft(final int col, final int row) {
    // collectGroup joins cells by shared dx, so this is the whole flagged group the cell belongs
    // to.
    final ByteBlock group = this.collectGroup(col, row);
    for (int i = 0; i < group.length; ++i) {
      final byte b = lowNibble(group.data[i]);
      final byte b2 = highNibble(group.data[i]);
      this.marks[b2][b] = 1;
    }
    boolean movable = true;
    for (int j = 0; j < group.length; ++j) {
      final byte b4 = lowNibble(group.data[j]);
      final byte b5 = highNibble(group.data[j]);
      // Cells to the member's left in the same row are decided first, recursing into other flagged
      // groups, so the left neighbour already has its final mark when the member is tested.
      for (int k = 1; k < b4; ++k) {
        if ((this.grid[b5][k].right & 0x10) != 0x0 && this.marks[b5][k] == 0) {
          this.markRunLeft(k, b5);
        }
        else if (this.grid[b5][k].left != 0 && this.grid[b5][k].left != 10 && this.marks[b5][k] == 0 && (this.grid[b5][k - 1].left == 0 || (this.grid[b5][k - 1].right & 0xF) == 0x2 || this.marks[b5][k - 1] == 2)) {
          this.marks[b5][k] = 2;
        }
      }
      if (this.grid[b5][b4 - 1].left == 0 || (this.grid[b5][b4 - 1].right & 0xF) == 0x2 || this.marks[b5][b4 - 1] == 2) {
        this.marks[b5][b4] = 2;
      }
      else {
        movable = false;
      }
    }
    // A group slides only as a whole: one blocked member resets every member to 1.
    if (!movable) {
      for (int l = 0; l < group.length; ++l) {
        final byte b6 = lowNibble(group.data[l]);
        final byte b7 = highNibble(group.data[l]);
        this.marks[b7][b6] = 1;
      }
    }
  }
  
  /**
   * Walks columns left to right over the given number of bottom rows, so a block only sees its left neighbour
   * after that neighbour has been decided. Each block marked 2 gets low nibble 2 and is added to
   * moveBuffer.
   */
  private void markFlowLeft(final int rows) {
    clearMarks(this.marks);
    this.moveCount = 0;
    for (int i = 1; i < 10; ++i) {
      // Rows are scanned from the bottom (9) upward over the requested count; with 9 that is the
      // whole playfield.
      for (int j = 9; j >= 9 - rows + 1; --j) {
        // Flagged groups are decided as units by markRunLeft; a plain block slides when the cell
        // to its left is empty or already sliding. Value-10 cells are never marked.
        if ((this.grid[j][i].right & 0x10) != 0x0 && this.marks[j][i] == 0) {
          this.markRunLeft(i, j);
        }
        else if (this.grid[j][i].left != 0 && this.grid[j][i].left != 10 && this.marks[j][i] == 0 && (this.grid[j][i - 1].left == 0 || (this.grid[j][i - 1].right & 0xF) == 0x2)) {
          this.marks[j][i] = 2;
        }
        if (this.marks[j][i] == 2) {
          // Low nibble 2 marks the cell as sliding left while the flag bits such as 0x10 are kept.
          this.grid[j][i].right &= 0xF0;
          this.grid[j][i].right |= 0x2;
          // Columns are added left to right, so when shiftLeft moves a cell, the neighbour it
          // moves into has already been moved away.
          this.addMove(i, j);
        }
      }
    }
  }
  
  /**
   * Counterpart of markRunLeft for a right slide: cells to the right are decided first by scanning
   * from column 8 down, and a member may move when the cell to its right is empty, sliding right
   * (low nibble 3) or marked 2. One blocked member resets the whole group to 1.
   */
  private void markRunRight(final int col, final int row) {
    boolean movable = true;
    final ByteBlock group = this.collectGroup(col, row);
    for (int i = 0; i < group.length; ++i) {
      final byte b2 = lowNibble(group.data[i]);
      final byte b3 = highNibble(group.data[i]);
      this.marks[b3][b2] = 1;
    }
    for (int j = 0; j < group.length; ++j) {
      final byte b4 = lowNibble(group.data[j]);
      final byte b5 = highNibble(group.data[j]);
      for (int k = 8; k > b4; --k) {
        if ((this.grid[b5][k].right & 0x10) != 0x0 && this.marks[b5][k] == 0) {
          this.markRunRight(k, b5);
        }
        else if (this.grid[b5][k].left != 0 && this.grid[b5][k].left != 10 && this.marks[b5][k] == 0 && (this.grid[b5][k + 1].left == 0 || (this.grid[b5][k + 1].right & 0xF) == 0x3 || this.marks[b5][k + 1] == 2)) {
          this.marks[b5][k] = 2;
        }
      }
      if (this.grid[b5][b4 + 1].left == 0 || (this.grid[b5][b4 + 1].right & 0xF) == 0x3 || this.marks[b5][b4 + 1] == 2) {
        this.marks[b5][b4] = 2;
      }
      else {
        movable = false;
      }
    }
    if (!movable) {
      for (int l = 0; l < group.length; ++l) {
        final byte b6 = lowNibble(group.data[l]);
        final byte b7 = highNibble(group.data[l]);
        this.marks[b7][b6] = 1;
      }
    }
  }
  
  /**
   * Counterpart of markFlowLeft for a right slide, walking columns from 9 down to 1 so moveBuffer
   * lists right-hand cells first and shiftRight vacates each destination before filling it.
   */
  private void markFlowRight(final int rows) {
    clearMarks(this.marks);
    this.moveCount = 0;
    for (int i = 9; i > 0; --i) {
      for (int j = 9; j >= 9 - rows + 1; --j) {
        if ((this.grid[j][i].right & 0x10) != 0x0 && this.marks[j][i] == 0) {
          this.markRunRight(i, j);
        }
        else if (this.grid[j][i].left != 0 && this.grid[j][i].left != 10 && this.marks[j][i] == 0 && (this.grid[j][i + 1].left == 0 || (this.grid[j][i + 1].right & 0xF) == 0x3)) {
          this.marks[j][i] = 2;
        }
        if (this.marks[j][i] == 2) {
          this.grid[j][i].right &= 0xF0;
          this.grid[j][i].right |= 0x3;
          this.addMove(i, j);
        }
      }
    }
  }
  
  /**
   * Gives every flagged group (bit 0x10) one fall distance so it drops as a block. For a member it
   * counts the empty cells below it in its column, restarting at a value-10 cell and taking over
   * the dy of a lower flagged cell already handled; the group uses the smallest result among its
   * members. Example: a group with 2 empty cells under one column and 1 under another falls 1 row.
   * A group whose distance is 0 is left unmarked.
   */
  private void markMergeGroups() {
    int n = 0;
    int n2 = 0;
    // Rows are scanned bottom-up so lower groups get their distance before groups resting on them.
    for (int i = 9; i > 0; --i) {
      for (int j = 1; j < 10; ++j) {
        if ((this.grid[i][j].right & 0x10) != 0x0 && this.marks[i][j] == 0) {
          final ByteBlock group = this.collectGroup(j, i);
          final byte[] array = new byte[11];
          for (int k = 0; k < array.length; ++k) {
            array[k] = 0;
          }
          for (int l = 0; l < group.length; ++l) {
            final byte b = lowNibble(group.data[l]);
            final byte b2 = highNibble(group.data[l]);
            if (array[b] == 0) {
              n2 = 0;
              for (int n3 = 9; n3 > b2; --n3) {
                if ((this.grid[n3][b].right & 0x10) != 0x0 && this.marks[n3][b] != 0) {
                  n2 = this.grid[n3][b].dy;
                }
                else if (this.grid[n3][b].left == 0) {
                  ++n2;
                }
                else if (this.grid[n3][b].left == 10) {
                  n2 = 0;
                }
              }
              array[b] = 1;
            }
            if (l == 0) {
              n = n2;
            }
            else if (n > n2) {
              n = n2;
            }
            this.marks[b2][b] = 1;
          }
          if (n != 0) {
            for (int n4 = 0; n4 < group.length; ++n4) {
              final byte b3 = lowNibble(group.data[n4]);
              final byte b4 = highNibble(group.data[n4]);
              this.marks[b4][b3] = 4;
              this.grid[b4][b3].right &= 0xF0;
              this.grid[b4][b3].right |= 0x4;
              this.grid[b4][b3].dy = n;
              this.grid[b4][b3].speed = 0;
            }
          }
        }
      }
    }
  }
  
  /**
   * Marks every block that can fall in the given number of bottom rows and stores it in moveBuffer. Returns true
   * if anything moves. While a drop is in progress (state bit 0x10), the existing move list and
   * cleared count are kept.
   */
  private boolean markDropsDown(final int rows) {
    boolean moved = false;
    clearMarks(this.marks);
    if ((this.state & 0x10) == 0x0) {
      this.moveCount = 0;
      this.clearedCount = 0;
    }
    // Flagged groups are handled first so the column scan below can read their dy.
    this.markMergeGroups();
    for (int i = 1; i < 10; ++i) {
      int j = 0;
      // j is the number of empty cells met so far from the bottom: a value-10 cell resets it, a
      // flagged cell replaces it with its group's dy, and a plain block falls by j when the cell
      // below is empty or already falling. Example: a column reading empty, block, empty, block
      // from row 9 up gives dy 1 to the lower block and 2 to the upper one.
      for (int k = 9; k > 9 - rows; --k) {
        if ((this.grid[k][i].right & 0x10) != 0x0) {
          j = this.grid[k][i].dy;
        }
        else if (this.grid[k][i].left == 0) {
          ++j;
        }
        else if (this.grid[k][i].left == 10) {
          j = 0;
        }
        else if (this.grid[k + 1][i].left == 0 || (this.grid[k + 1][i].right & 0xF) == 0x4) {
          this.grid[k][i].right &= 0xF0;
          this.grid[k][i].right |= 0x4;
          this.grid[k][i].dy = j;
          this.grid[k][i].speed = 0;
          this.marks[k][i] = 4;
        }
        // Cells are added column by column from the bottom up, flagged group cells included, so
        // dropMarked moves the lowest cell of each column first.
        if (this.marks[k][i] == 4) {
          this.addMove(i, k);
          moved = true;
        }
      }
    }
    return moved;
  }
  
  /**
   * Pushes the playfield up one row and feeds in a new bottom row, for levels whose rule has bit
   * 0x20. Mark 5 means a cell could rise because the cell above is empty or rising; mark 6 means
   * it will rise, which needs an unbroken chain of 5s from row 9. Flagged groups act as units: one
   * blocked member blocks the whole group, and a member reached by a chain from the bottom lifts
   * the whole group. Returns true if any cell was confirmed.
   */
  private boolean markSlideUp(final int colours) {
    boolean b = false;
    clearMarks(this.marks);
    this.moveCount = 0;
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        if ((this.grid[i][j].right & 0x10) != 0x0 && this.marks[i][j] == 0) {
          final ByteBlock group = this.collectGroup(j, i);
          boolean b3 = true;
          for (int k = 0; k < group.length; ++k) {
            final byte b4 = lowNibble(group.data[k]);
            final byte b5 = highNibble(group.data[k]);
            for (int l = 2; l < b5; ++l) {
              if (this.grid[l][b4].left != 0 && this.grid[l][b4].left != 10 && this.marks[l][b4] == 0 && (this.grid[l - 1][b4].left == 0 || this.marks[l - 1][b4] == 5)) {
                this.marks[l][b4] = 5;
              }
            }
            // A member rises only into an empty or rising cell, and never from row 1, because row
            // 0 is above the playfield.
            if ((this.grid[b5 - 1][b4].left != 0 && this.marks[b5 - 1][b4] != 5) || b5 - 1 == 0) {
              b3 = false;
            }
            else {
              this.marks[b5][b4] = 5;
            }
          }
          if (!b3) {
            for (int n2 = 0; n2 < group.length; ++n2) {
              final byte b6 = lowNibble(group.data[n2]);
              final byte b7 = highNibble(group.data[n2]);
              this.marks[b7][b6] = 1;
            }
          }
        }
      }
    }
    for (int n3 = 1; n3 < 10; ++n3) {
      for (int n4 = 2; n4 < 10; ++n4) {
        if (this.marks[n4][n3] == 0 && this.grid[n4][n3].left != 0 && this.grid[n4][n3].left != 10 && (this.grid[n4 - 1][n3].left == 0 || this.marks[n4 - 1][n3] == 5)) {
          this.marks[n4][n3] = 5;
        }
      }
    }
    for (int n5 = 1; n5 < 10; ++n5) {
      boolean b8 = true;
      for (int n6 = 9; n6 > 1; --n6) {
        if (this.marks[n6][n5] == 5 && b8 == true) {
          b8 = true;
        }
        else if (this.marks[n6][n5] == 6) {
          b8 = true;
        }
        else {
          b8 = false;
        }
        if (b8 && (this.grid[n6][n5].right & 0x10) != 0x0) {
          final ByteBlock group = this.collectGroup(n5, n6);
          for (int n7 = 0; n7 < group.length; ++n7) {
            final byte b9 = lowNibble(group.data[n7]);
            final byte b10 = highNibble(group.data[n7]);
            this.marks[b10][b9] = 6;
          }
        }
      }
    }
    // Confirmation runs bottom-up: a 5 in row 9, or a 5 sitting on a 6, becomes 6, so only stacks
    // standing on the bottom row rise.
    for (int n8 = 1; n8 < 10; ++n8) {
      for (int n9 = 9; n9 > 1; --n9) {
        if (this.marks[n9][n8] == 5 && n9 == 9) {
          this.marks[n9][n8] = 6;
          b = true;
        }
        else if (this.marks[n9][n8] == 5 && this.marks[n9 + 1][n8] == 6) {
          this.marks[n9][n8] = 6;
          b = true;
        }
      }
    }
    // Rows are moved from the top down, so each cell's upper destination has already been vacated;
    // the moved cell gets low nibble 5 for the rise animation.
    for (int n10 = 1; n10 < 10; ++n10) {
      for (int n11 = 1; n11 < 10; ++n11) {
        if (this.marks[n11][n10] == 6) {
          this.grid[n11 - 1][n10].left = this.grid[n11][n10].left;
          this.grid[n11 - 1][n10].top = this.grid[n11][n10].top;
          this.grid[n11 - 1][n10].right = (this.grid[n11][n10].right & 0xF0);
          this.grid[n11 - 1][n10].right |= 0x5;
          this.grid[n11 - 1][n10].bottom = this.grid[n11][n10].bottom;
          this.grid[n11 - 1][n10].dx = this.grid[n11][n10].dx;
          this.grid[n11 - 1][n10].dy = 0;
          this.grid[n11 - 1][n10].speed = 0;
          this.grid[n11][n10].left = 0;
          this.grid[n11][n10].top = 0;
          this.grid[n11][n10].right = 0;
          this.grid[n11][n10].bottom = 0;
          this.grid[n11][n10].dx = 0;
          this.grid[n11][n10].dy = 0;
          this.grid[n11][n10].dy = 0;
        }
      }
      // Called inside the column loop, so the bottom cell each column vacates is refilled with a
      // new block in state 5 before the next column moves.
      this.spawnRows(1, colours, 5);
    }
    return b;
  }
  
  /**
   * Ends the rise animation: every cell still in state 5 returns to idle (1) with its flag bits
   * kept.
   */
  private void clearDropMarks() {
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        if ((this.grid[i][j].right & 0xF) == 0x5) {
          this.grid[i][j].right &= 0xF0;
          this.grid[i][j].right |= 0x1;
        }
      }
    }
  }
  
  /**
   * Places up to count random blocks with colours 1..colours in empty cells of row 1. Returns false when
   * none are placed because row 1 is full or count is 0.
   */
  private boolean spawnTop(final int count, final int colours) {
    final byte[] array = new byte[9];
    int n3 = 0;
    for (byte b = 1; b < 10; ++b) {
      if (this.grid[1][b].left == 0) {
        array[n3++] = b;
      }
    }
    int n4 = count;
    // count is capped at the number of empty top cells, so the redraw loop below always finds an
    // unused slot.
    if (n3 < count) {
      n4 = n3;
    }
    for (byte b2 = 0; b2 < n4; ++b2) {
      int slot;
      // Chosen slots are zeroed; a column number is never 0, so 0 marks a used entry and the draw
      // repeats until an unused one comes up.
      do {
        slot = nextRandom(n3);
      } while (array[slot] == 0);
      final byte b3 = array[slot];
      array[slot] = 0;
      this.grid[1][b3].left = nextRandom(colours) + 1;
      this.grid[1][b3].top = 0;
      this.grid[1][b3].right = 1;
      this.grid[1][b3].bottom = 0;
      this.grid[1][b3].dx = 0;
      this.grid[1][b3].dy = 0;
      this.grid[1][b3].speed = 0;
    }
    return n4 != 0;
  }
  
  /**
   * Puts one special item in a random empty cell of row 1. Kind 1 is a coloured item (bit 0x80 on
   * a colour 1..colours). Kinds 2, 4 and 8 map to values 138, 139 and 140. Any other kind leaves left
   * unchanged.
   */
  private boolean spawnSpecial(final int kind, final int colours) {
    final byte[] array = new byte[9];
    int n3 = 0;
    for (byte b = 1; b < 10; ++b) {
      if (this.grid[1][b].left == 0) {
        array[n3++] = b;
      }
    }
    if (n3 == 0) {
      return false;
    }
    // The item starts idle in row 1, so a following drop pass can carry it down.
    final byte b2 = array[nextRandom(n3)];
    switch (kind) {
      case 1: {
        this.grid[1][b2].left = (nextRandom(colours) + 1 | 0x80);
        break;
      }
      case 2: {
        this.grid[1][b2].left = 138;
        break;
      }
      case 4: {
        this.grid[1][b2].left = 139;
        break;
      }
      case 8: {
        this.grid[1][b2].left = 140;
        break;
      }
    }
    this.grid[1][b2].right = 1;
    this.grid[1][b2].bottom = 0;
    this.grid[1][b2].dx = 0;
    this.grid[1][b2].dy = 0;
    this.grid[1][b2].speed = 0;
    return true;
  }
  
  /**
   * Applies a left slide marked by markFlowLeft: each listed cell moves one column left, becomes
   * idle (low nibble 1) with its flag bits kept, and its moveBuffer entry is rewritten to the new
   * position. Since left-hand cells are listed first, each cell lands in a cell that has just been
   * emptied.
   */
  private void shiftLeft() {
    for (int i = 0; i < this.moveCount; ++i) {
      final byte b = lowNibble(this.moveBuffer[i]);
      final byte b2 = highNibble(this.moveBuffer[i]);
      this.grid[b2][b - 1].left = this.grid[b2][b].left;
      this.grid[b2][b - 1].top = 0;
      this.grid[b2][b - 1].right = (this.grid[b2][b].right & 0xF0 | 0x1);
      this.grid[b2][b - 1].bottom = this.grid[b2][b].bottom;
      this.grid[b2][b - 1].dx = this.grid[b2][b].dx;
      this.grid[b2][b - 1].dy = 0;
      this.grid[b2][b - 1].speed = 0;
      this.grid[b2][b].left = 0;
      this.grid[b2][b].top = 0;
      this.grid[b2][b].right = 0;
      this.grid[b2][b].bottom = 0;
      this.grid[b2][b].dx = 0;
      this.grid[b2][b].dy = 0;
      this.grid[b2][b].speed = 0;
      this.moveBuffer[i] = packCell(b - 1, b2);
    }
    ++this.shuffleCount;
  }
  
  /**
   * Right-hand counterpart of shiftLeft; markFlowRight lists cells from column 9 inward, so each
   * destination is vacated before it is written.
   */
  private void shiftRight() {
    for (int i = 0; i < this.moveCount; ++i) {
      final byte b = lowNibble(this.moveBuffer[i]);
      final byte b2 = highNibble(this.moveBuffer[i]);
      this.grid[b2][b + 1].left = this.grid[b2][b].left;
      this.grid[b2][b + 1].top = 0;
      this.grid[b2][b + 1].right = (this.grid[b2][b].right & 0xF0 | 0x1);
      this.grid[b2][b + 1].bottom = this.grid[b2][b].bottom;
      this.grid[b2][b + 1].dx = this.grid[b2][b].dx;
      this.grid[b2][b + 1].dy = 0;
      this.grid[b2][b + 1].speed = 0;
      this.grid[b2][b].left = 0;
      this.grid[b2][b].top = 0;
      this.grid[b2][b].right = 0;
      this.grid[b2][b].bottom = 0;
      this.grid[b2][b].dx = 0;
      this.grid[b2][b].dy = 0;
      this.grid[b2][b].speed = 0;
      this.moveBuffer[i] = packCell(b + 1, b2);
    }
    ++this.shuffleCount;
  }
  
  /**
   * Fills empty cells of the given number of bottom rows with random colours 1..colours and sets their state to the given state. A
   * colour is drawn again while it would make a line of three, so new blocks never match on
   * arrival.
   */
  private void spawnRows(final int rows, final int colours, final int state) {
    // Called with 3 rows by resetLevel for the starting rows and with 1 row by markSlideUp for the
    // incoming row; the retry loop only ends once a drawn colour breaks every run of three.
    for (int i = 9; i > 9 - rows; --i) {
      for (int j = 1; j < 10; ++j) {
        if (this.grid[i][j].left == 0) {
          do {
            this.grid[i][j].left = nextRandom(colours) + 1;
            this.grid[i][j].top = 0;
            this.grid[i][j].right = state;
            this.grid[i][j].bottom = 0;
            this.grid[i][j].dx = 0;
            this.grid[i][j].dy = 0;
            this.grid[i][j].speed = 0;
          } while (this.isLinearRun(j, i));
        }
      }
    }
  }
  
  /**
   * One animation tick of a drop. A falling cell (4) counts speed up to its dy; on reaching it, a
   * cell with bit 0x10 or 0x80 in right is done at once (7), other cells switch to the landing
   * squash (6), which ends when speed reaches dy + 4. Example with dy = 2: the cell lands on its
   * third tick and is done on its seventh. Returns true once every listed cell is done.
   */
  private boolean advanceMarks() {
    for (int i = 0; i < this.moveCount; ++i) {
      final byte b = lowNibble(this.moveBuffer[i]);
      final byte b2 = highNibble(this.moveBuffer[i]);
      if ((this.grid[b2][b].right & 0xF) == 0x4) {
        if (this.grid[b2][b].dy == this.grid[b2][b].speed) {
          this.grid[b2][b].right &= 0xF0;
          if ((this.grid[b2][b].right & 0x90) != 0x0) {
            this.grid[b2][b].right |= 0x7;
            ++this.clearedCount;
          }
          else {
            this.grid[b2][b].right |= 0x6;
          }
        }
        ++this.grid[b2][b].speed;
      }
      else if ((this.grid[b2][b].right & 0xF) == 0x6) {
        if (this.grid[b2][b].speed == this.grid[b2][b].dy + 4) {
          this.grid[b2][b].right &= 0xF0;
          this.grid[b2][b].right |= 0x7;
          ++this.clearedCount;
        }
        ++this.grid[b2][b].speed;
      }
    }
    if (this.clearedCount == this.moveCount) {
      return true;
    }
    return false;
  }
  
  /**
   * Commits a finished drop: each cell jumps dy rows at once, becomes idle (1) with its flags
   * kept, and its moveBuffer entry follows it. Cells were listed bottom-up per column, so lower
   * cells move before the cells above them land on their rows.
   */
  private void dropMarked() {
    for (int i = 0; i < this.moveCount; ++i) {
      final byte b = lowNibble(this.moveBuffer[i]);
      final byte b2 = highNibble(this.moveBuffer[i]);
      final int n = b2 + this.grid[b2][b].dy;
      this.grid[n][b].left = this.grid[b2][b].left;
      this.grid[n][b].top = 0;
      this.grid[n][b].right = (this.grid[b2][b].right & 0xF0 | 0x1);
      this.grid[n][b].bottom = this.grid[b2][b].bottom;
      this.grid[n][b].dx = this.grid[b2][b].dx;
      this.grid[n][b].dy = 0;
      this.grid[n][b].speed = 0;
      this.moveBuffer[i] = packCell(b, n);
      this.grid[b2][b].left = 0;
      this.grid[b2][b].top = 0;
      this.grid[b2][b].right = 0;
      this.grid[b2][b].bottom = 0;
      this.grid[b2][b].dx = 0;
      this.grid[b2][b].dy = 0;
      this.grid[b2][b].speed = 0;
    }
  }
  
  /**
   * Steps the orientation back by one third, wrapping 0 to 11, and returns true at a resting
   * orientation. Example: from 3 it goes 2, 1, 0 and returns true on the third call, when
   * updateGame turns the grid data.
   */
  private boolean stepPhaseBack() {
    if (this.phase == 0) {
      this.phase = 11;
    }
    else {
      --this.phase;
    }
    if (this.phase % 3 == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Forward counterpart of stepPhaseBack: from 0 it goes 1, 2, 3 and returns true on the third
   * call; folding 12 back to 0 is left to rotateGridTurn.
   */
  private boolean stepPhase() {
    ++this.phase;
    if (this.phase % 3 == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Ages each flagged group (bit 0x10) in the given number of bottom rows. Once its age reaches maxAge, the whole
   * group turns into bursting cells (0x20), keeping the old value in top. Special items run their
   * effect at this point. Only runs while no move is in progress.
   */
  private void applyEffects(final int rows, final int maxAge) {
    int left = 0;
    int n3 = 0;
    // Bit 0x1 is cleared here and set again below if any flagged cell is found.
    this.flags &= 0xFE;
    for (int i = 9 - rows + 1; i <= 9; ++i) {
      for (int j = 1; j < 10; ++j) {
        if ((this.grid[i][j].right & 0x10) != 0x0) {
          this.flags |= 0x1;
          // Ageing pauses while a drop is running.
          if ((this.state & 0x10) == 0x0) {
            ++this.grid[i][j].bottom;
            // Consecutive flagged cells with the same value in scan order do not age
            // independently: each gets one less than the previous cell, floored at 0, so the first
            // cell of such a run decides when the group bursts. Example: if the first cell reaches
            // 5, the next two same-valued cells are set to 4 and 3.
            if (left == this.grid[i][j].left) {
              if (n3 > 0) {
                --n3;
              }
              else {
                n3 = 0;
              }
              this.grid[i][j].bottom = (byte)n3;
            }
            else {
              left = this.grid[i][j].left;
              n3 = this.grid[i][j].bottom;
            }
            // Bursting also waits for state 0, so no group bursts during a slide or turn.
            if (this.grid[i][j].bottom >= maxAge && this.state == 0) {
              final ByteBlock group = this.collectGroup(j, i);
              for (int k = 0; k < group.length; ++k) {
                final byte b = lowNibble(group.data[k]);
                final byte b2 = highNibble(group.data[k]);
                // top keeps the cell's value, which drawEffects reads for the burst animation.
                this.grid[b2][b].top = this.grid[b2][b].left;
                if ((this.grid[b2][b].left & 0x80) != 0x0) {
                  switch (this.grid[b2][b].left) {
                    case 129:
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                    case 134:
                    case 135:
                    case 136:
                    case 137: {
                      // A coloured item makes every block of its colour burst: 129 ^ 0x80 gives
                      // colour 1 and 137 ^ 0x80 colour 9.
                      this.removeType(this.grid[b2][b].left ^ 0x80);
                      this.grid[b2][b].right = 32;
                      this.grid[b2][b].bottom = 0;
                      break;
                    }
                    case 138: {
                      this.grid[b2][b].right = 32;
                      this.grid[b2][b].bottom = 0;
                      break;
                    }
                    case 139: {
                      this.clearColumnBelow(b, b2);
                      this.grid[b2][b].right = 32;
                      this.grid[b2][b].bottom = 0;
                      this.sparkUsed = false;
                      break;
                    }
                    case 140: {
                      this.grid[b2][b].right = 32;
                      this.grid[b2][b].bottom = 0;
                      this.bombArmed = false;
                      break;
                    }
                  }
                }
                else {
                  this.grid[b2][b].right = 32;
                  this.grid[b2][b].bottom = 0;
                }
              }
              // The group size leaves pendingScore and joins activeCount until checkExplosions
              // removes the group.
              this.pendingScore -= group.length;
              this.activeCount += group.length;
            }
          }
        }
      }
    }
  }
  
  /**
   * Advances every timed cell effect in the given bottom rows and returns bits for updateGame: 0x1
   * when value-10 cells were removed, 0x2 when a removed group held item 140, 0x4 when a 138 item
   * starts to detonate. Bursting groups vanish after 6 ticks and feed scoreGain, groupCount,
   * clearTotal and bonusTotal; value-10 cells vanish after 180 ticks; a resting 138 detonates
   * after 150 ticks. It also recounts emptyCells.
   */
  private byte checkExplosions(final int rows) {
    byte result = 0;
    this.scoreGain = 0;
    this.groupCount = 0;
    this.emptyCells = 0;
    this.flags &= 0xFD;
    for (int i = 9 - rows + 1; i <= 9; ++i) {
      for (int j = 1; j < 10; ++j) {
        if ((this.grid[i][j].right & 0x20) != 0x0) {
          this.flags |= 0x2;
          ++this.grid[i][j].bottom;
          // Removal waits for state 0; removing a group also clears result bit 0x1.
          if (this.grid[i][j].bottom >= 6 && this.state == 0) {
            final ByteBlock group = this.collectGroup(j, i);
            for (int k = 0; k < group.length; ++k) {
              final byte b2 = lowNibble(group.data[k]);
              final byte b3 = highNibble(group.data[k]);
              if (this.grid[b3][b2].top == 140) {
                result |= 0x2;
              }
              this.grid[b3][b2].left = 0;
              this.grid[b3][b2].top = 0;
              this.grid[b3][b2].right = 0;
              this.grid[b3][b2].bottom = 0;
              this.grid[b3][b2].dx = 0;
              this.grid[b3][b2].dy = 0;
              this.grid[b3][b2].speed = 0;
            }
            this.activeCount -= group.length;
            ++this.groupCount;
            // groupBuffer.length equals group.length here, because collectGroup leaves its last
            // result in groupBuffer.
            this.scoreGain += this.groupBuffer.length;
            ++this.clearTotal;
            this.bonusTotal += this.groupBuffer.length;
            result &= 0xFE;
          }
        }
        else if ((this.grid[i][j].right & 0x8) != 0x0) {
          ++this.grid[i][j].bottom;
          // Value-10 cells (low nibble 8) expire after 180 ticks, but only in a pass that has
          // removed no group and has not yet met a burst.
          if (this.grid[i][j].bottom > 180 && this.groupCount == 0 && this.state == 0 && (this.flags & 0x2) == 0x0) {
            final ByteBlock group = this.collectGroup(j, i);
            for (int l = 0; l < group.length; ++l) {
              final byte b4 = lowNibble(group.data[l]);
              final byte b5 = highNibble(group.data[l]);
              this.grid[b5][b4].left = 0;
              this.grid[b5][b4].top = 0;
              this.grid[b5][b4].right = 0;
              this.grid[b5][b4].bottom = 0;
              this.grid[b5][b4].dx = 0;
              this.grid[b5][b4].dy = 0;
              this.grid[b5][b4].speed = 0;
            }
            result |= 0x1;
          }
        }
        else if ((this.grid[i][j].right & 0x40) != 0x0) {
          this.flags |= 0x2;
          // A detonating 138 (bit 0x40) waits 5 ticks before explodeAround turns it and its four
          // neighbours into value-10 cells.
          if (this.grid[i][j].top == 138) {
            ++this.grid[i][j].bottom;
            if (this.grid[i][j].bottom >= 5 && this.state == 0) {
              this.explodeAround(j, i);
            }
          }
          // A 139 that is idle and carries bit 0x40 becomes a one-cell burst with a fresh id.
          if (this.grid[i][j].left == 139 && (this.grid[i][j].right & 0xF) == 0x1) {
            this.grid[i][j].left = 0;
            this.grid[i][j].top = 139;
            this.grid[i][j].right = 32;
            this.grid[i][j].bottom = 0;
            this.grid[i][j].dx = this.sequence;
            this.grid[i][j].dy = 0;
            this.grid[i][j].speed = 0;
            this.advanceId();
          }
        }
        // A 138 that is neither bursting nor detonating counts down a 150-tick fuse, which
        // drawBlocks shows as 3 down to 0.
        if (this.grid[i][j].left == 138 && (this.grid[i][j].right & 0x60) == 0x0) {
          ++this.grid[i][j].bottom;
          if (this.grid[i][j].bottom >= 150 && this.state == 0) {
            this.flags |= 0x2;
            this.grid[i][j].top = this.grid[i][j].left;
            this.grid[i][j].right = 64;
            this.grid[i][j].bottom = 0;
            this.grid[i][j].dx = 0;
            this.grid[i][j].dy = 0;
            this.grid[i][j].speed = 0;
            result |= 0x4;
          }
        }
        // Cells burst by removeType already have left 0, so they count as empty here too.
        if (this.grid[i][j].left == 0) {
          ++this.emptyCells;
        }
      }
    }
    return result;
  }
  
  /**
   * Makes every block of the given colour burst, coloured items (129..137) included, except cells already
   * in a flagged group. They all share one new group id so they leave together.
   */
  private void removeType(final int colour) {
    for (int i = 9; i > 0; --i) {
      for (int j = 1; j < 10; ++j) {
        int left;
        // Coloured items are compared by colour without the 0x80 bit; 138..140 cannot match
        // because colours run from 1 to 9.
        if ((left = this.grid[i][j].left) >= 129 && left <= 137) {
          left ^= 0x80;
        }
        if (left == colour && (this.grid[i][j].right & 0x10) == 0x0) {
          this.grid[i][j].top = this.grid[i][j].left;
          // left becomes 0 at once and top keeps the value for drawing, unlike groups burst by
          // applyEffects, which keep left until removal.
          this.grid[i][j].left = 0;
          this.grid[i][j].right = 32;
          this.grid[i][j].bottom = 0;
          this.grid[i][j].dx = this.sequence;
          this.grid[i][j].dy = 0;
          this.grid[i][j].speed = 0;
        }
      }
    }
    this.advanceId();
  }
  
  /**
   * Turns the cell and its four neighbours into value-10 cells in state 8 that share one fresh id,
   * so checkExplosions later removes them together as one group. Border cells (15), existing
   * value-10 cells and row 0 are skipped.
   */
  private void explodeAround(final int col, final int row) {
    for (int i = 0; i < 5; ++i) {
      if (this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].left != 15 && this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].left != 10 && row + PuzzleGame.DIRECTIONS[i][1] != 0) {
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].left = 10;
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].top = 0;
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].right = 8;
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].bottom = 0;
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].dx = this.sequence;
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].dy = 0;
        this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].speed = 0;
      }
    }
    this.advanceId();
  }
  
  /**
   * Clears the column below (col,row) up to the first wall or the bottom row. Cells that are flagged
   * or bursting (0x30) are left alone.
   */
  private void clearColumnBelow(final int col, final int row) {
    // The loop visits rows row + 1 up to 9; the item's own cell is left to applyEffects.
    for (int i = row; i < 9; ++i) {
      if (this.grid[i + 1][col].left == 10) {
        break;
      }
      if ((this.grid[i + 1][col].right & 0x30) == 0x0) {
        this.grid[i + 1][col].left = 0;
        this.grid[i + 1][col].top = 0;
        this.grid[i + 1][col].right = 0;
        this.grid[i + 1][col].bottom = 0;
        this.grid[i + 1][col].dx = 0;
        this.grid[i + 1][col].dy = 0;
        this.grid[i + 1][col].speed = 0;
      }
    }
  }
  
  /**
   * Looks for new matches in the given number of bottom rows and flags them (0x10) with one shared id. Specials,
   * walls and bursting cells cannot start a match. Returns true if any group was flagged.
   */
  private boolean settleGroups(final int rows) {
    boolean found = false;
    clearMarks(this.marks);
    for (int i = 9; i >= 9 - rows + 1; --i) {
      for (int j = 1; j < 10; ++j) {
        int left;
        if ((left = this.grid[i][j].left) != 0 && left != 10 && this.marks[i][j] != 1 && left != 138 && left != 140 && left != 139 && (left < 129 || left > 137) && (this.grid[i][j].right & 0x20) == 0x0) {
          if (this.isLinearRun(j, i)) {
            // Kind 1: every member is new (dx 0) and the group scores its size. Kind 2: new cells
            // joined an existing group, so only the groupCost new cells score, and the merged
            // group gets a fresh id with its age reset to 0. Kind 3: nothing new, so the cells are
            // only marked as seen.
            final int groupKind = this.classifyGroup(j, i);
            if (groupKind == 2 || groupKind == 1) {
              if (groupKind == 1) {
                this.pendingScore += this.groupBuffer.length;
              }
              else {
                this.pendingScore += this.groupCost;
              }
              found = true;
              for (int k = 0; k < this.groupBuffer.length; ++k) {
                final byte b2 = lowNibble(this.groupBuffer.data[k]);
                final byte b3 = highNibble(this.groupBuffer.data[k]);
                this.grid[b3][b2].right |= 0x10;
                this.grid[b3][b2].bottom = 0;
                this.grid[b3][b2].dx = this.sequence;
                this.marks[b3][b2] = 1;
              }
              this.advanceId();
            }
            else {
              for (int l = 0; l < this.groupBuffer.length; ++l) {
                final byte b4 = lowNibble(this.groupBuffer.data[l]);
                final byte b5 = highNibble(this.groupBuffer.data[l]);
                this.marks[b5][b4] = 1;
              }
            }
          }
          else {
            // Marked so this cell is not tested again in this pass.
            this.marks[i][j] = 1;
          }
        }
      }
    }
    return found;
  }
  
  /**
   * Flood-fills from (startCol,startRow) through neighbours with the same dx. dx holds the group id, and plain
   * blocks share 0, so for those this joins all touching id-0 cells. Returns a copy, because
   * groupBuffer is reused by the next call.
   */
  private ByteBlock collectGroup(final int startCol, final int startRow) {
    this.groupBuffer.position = 0;
    this.groupBuffer.data[this.groupBuffer.position] = packCell(startCol, startRow);
    this.groupBuffer.length = 1;
    final byte[][] visited = new byte[11][11];
    // Breadth-first walk: position reads and length writes, and the walk ends when the reader
    // catches up with the writer.
    while (this.groupBuffer.length != this.groupBuffer.position) {
      final byte col = lowNibble(this.groupBuffer.data[this.groupBuffer.position]);
      final byte row = highNibble(this.groupBuffer.data[this.groupBuffer.position]);
      ++this.groupBuffer.position;
      checkArg(col >= 0 && col < 11);
      checkArg(row >= 0 && row < 11);
      visited[row][col] = 1;
      for (int i = 0; i < 4; ++i) {
        if (visited[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]] == 0) {
          if (this.grid[row][col].dx == this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].dx) {
            this.groupBuffer.data[this.groupBuffer.length++] = packCell(col + PuzzleGame.DIRECTIONS[i][0], row + PuzzleGame.DIRECTIONS[i][1]);
          }
          checkArg(col + PuzzleGame.DIRECTIONS[i][0] >= 0 && col + PuzzleGame.DIRECTIONS[i][0] < 11);
          checkArg(row + PuzzleGame.DIRECTIONS[i][1] >= 0 && row + PuzzleGame.DIRECTIONS[i][1] < 11);
          visited[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]] = 1;
        }
      }
    }
    final ByteBlock copy = new ByteBlock();
    copy.data = new byte[this.groupBuffer.length];
    System.arraycopy(this.groupBuffer.data, 0, copy.data, 0, this.groupBuffer.length);
    copy.length = this.groupBuffer.length;
    return copy;
  }
  
  /**
   * Flood-fills from the start cell over non-bursting neighbours with the same value into
   * groupBuffer, also pulling in adjacent items (129..140) whatever their value. groupCost counts
   * collected cells with dx 0; the result is 1 if all of them have dx 0, 3 if none do, and 2 for a
   * mix. Example: three new cells touching a flagged group of the same colour give 2 with
   * groupCost 3.
   */
  private int classifyGroup(final int startCol, final int startRow) {
    int n3 = 3;
    this.groupCost = 0;
    this.groupBuffer.position = 0;
    this.groupBuffer.length = 0;
    this.groupBuffer.data[this.groupBuffer.position] = packCell(startCol, startRow);
    ++this.groupBuffer.length;
    final byte[][] visited = new byte[11][11];
    if (this.grid[startRow][startCol].dx == 0) {
      n3 = 1;
      ++this.groupCost;
    }
    while (this.groupBuffer.length != this.groupBuffer.position) {
      final byte col = lowNibble(this.groupBuffer.data[this.groupBuffer.position]);
      final byte row = highNibble(this.groupBuffer.data[this.groupBuffer.position]);
      ++this.groupBuffer.position;
      visited[row][col] = 1;
      for (int i = 0; i < 4; ++i) {
        final int n4 = col + PuzzleGame.DIRECTIONS[i][0];
        final int n5 = row + PuzzleGame.DIRECTIONS[i][1];
        if (visited[n5][n4] == 0 && (this.grid[n5][n4].right & 0x20) == 0x0) {
          int left;
          if ((left = this.grid[n5][n4].left) != 138 && left != 139 && left != 140 && (left < 129 || left > 137)) {
            if (this.grid[row][col].left == this.grid[n5][n4].left) {
              this.groupBuffer.data[this.groupBuffer.length++] = packCell(n4, n5);
              if (this.grid[n5][n4].dx == 0) {
                ++this.groupCost;
                if (n3 == 3) {
                  n3 = 2;
                }
              }
              else if (n3 == 1) {
                n3 = 2;
              }
            }
          }
          else {
            this.groupBuffer.data[this.groupBuffer.length++] = packCell(n4, n5);
            if (this.grid[n5][n4].dx == 0) {
              ++this.groupCost;
              if (n3 == 3) {
                n3 = 2;
              }
            }
            else if (n3 == 1) {
              n3 = 2;
            }
          }
          visited[n5][n4] = 1;
        }
      }
    }
    return n3;
  }
  
  /**
   * Counts same-valued, non-bursting neighbours of the cell; once a match is found in direction i,
   * the opposite direction i ^ 1 is skipped for the rest of that cell and becomes the way back. If
   * fewer than two matches are counted, it steps to the last match and counts on from there, and
   * it stops when two are reached or no match is found. Examples: a cell with a match above and
   * one to its left returns true at once; the bottom cell of a vertical run of three returns true
   * after one step.
   */
  private boolean isLinearRun(int col, int row) {
    int n3 = 0;
    int n4 = 4;
    int n5 = 0;
    boolean b = false;
    while (true) {
      for (int i = 0; i < 4; ++i) {
        if (n4 != i && this.grid[row][col].left == this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].left && (this.grid[row + PuzzleGame.DIRECTIONS[i][1]][col + PuzzleGame.DIRECTIONS[i][0]].right & 0x20) == 0x0) {
          ++n3;
          n4 = (i ^ 0x1);
          n5 = 1;
        }
      }
      if (n5 != 0) {
        n5 = 0;
        if (n3 >= 2) {
          b = true;
          break;
        }
        col += PuzzleGame.DIRECTIONS[n4 ^ 0x1][0];
        row += PuzzleGame.DIRECTIONS[n4 ^ 0x1][1];
      }
      else {
        break;
      }
    }
    return b;
  }
  
  /**
   * Counts occupied playfield cells, items included and value-10 cells excluded. Stage mode is won
   * when it reaches 0, and several level rules require more than 41.
   */
  private int countBlocks() {
    int n = 0;
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        if (this.grid[i][j].left != 0 && this.grid[i][j].left != 10) {
          ++n;
        }
      }
    }
    return n;
  }
  
  /**
   * Draws only the region (srcX,srcY) of size width x height from image at (x,y) by clipping, then restores
   * the caller's clip.
   */
  private static void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * With phase % 3 of 1 or 2 in a turning state, only the rotated board and HUD are drawn.
   * Otherwise the frame is drawn twice around the blocks, filled first and as bare border last, so
   * the border pieces are painted over the blocks. In states 2, 4 and 32 the board shakes:
   * nextRandom(4) + 1 gives 1..4 and values above 2 become -2 or -1, so offsets are plus or minus
   * 1 or 2 pixels.
   */
  private void drawBoard(final Graphics graphics) {
    final int n = this.phase % 3;
    if (this.state == 6 && n != 0) {
      this.drawTurningBoard(graphics, n, true);
      this.drawScoreBars(graphics);
    }
    else if (this.state == 7 && n != 0) {
      this.drawTurningBoard(graphics, n, false);
      this.drawScoreBars(graphics);
    }
    else {
      int n2 = 0;
      int n3 = 0;
      if (this.state == 2 || this.state == 4 || this.state == 32) {
        n2 = nextRandom(4) + 1;
        n3 = nextRandom(4) + 1;
        if (n2 > 2) {
          n2 -= 5;
        }
        if (n3 > 2) {
          n3 -= 5;
        }
      }
      this.drawFrame(graphics, n2, n3, false);
      this.prepareCells(n2, n3);
      this.drawBlocks(graphics);
      this.drawFrame(graphics, n2, n3, true);
      this.drawEffects(graphics);
      this.drawScoreBars(graphics);
    }
    this.drawScreen(graphics);
  }
  
  /**
   * Picks the HUD for the mode; mode 0 draws the level HUD with level -1, which leaves out both
   * bars.
   */
  private void drawScoreBars(final Graphics graphics) {
    if (this.mode == 2) {
      this.drawHud(graphics, true, true, true, true, true, this.level, this.timeRemaining, this.stepsUsed, this.score, this.targetScore);
    }
    else if (this.mode == 1) {
      this.drawStageHud(graphics, true, true);
    }
    else if (this.mode == 0) {
      this.drawHud(graphics, true, true, true, true, true, -1, 0, 0, 0, 0);
    }
  }
  
  /**
   * Draws the board part way through a quarter turn. step is phase%3 (1 or 2) and picks one of two
   * intermediate frames; backward says which way it turns.
   */
  private void drawTurningBoard(final Graphics graphics, final int step, final boolean backward) {
    // b2 picks one of the two offset and rotation pairs; a backward turn takes the opposite pair
    // to a forward turn at the same step.
    final boolean b2 = backward ? (step != 1) : (step == 1);
    // The backdrop is four transformed copies of one image, placed so they meet near (120, 200).
    if (step == 1) {
      
    	SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_NONE, 120 - this.boardWidth, 200 - this.boardHeight);
      
      SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_ROT270, 120 - this.boardWidth + 1, 200);
      
      SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_ROT180, 120, 199);
      
      SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_ROT90, 120, 199 - this.boardHeight);
    }
    else {
      
    	SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_MIRROR_ROT270, 120 - this.boardWidth + 1, 200 - this.boardHeight + 1);
      
      SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_MIRROR, 120, 200 - this.boardHeight + 1);
      
      SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_MIRROR_ROT90, 119, 200);
      
      SpriteSheet.drawImageRegion(graphics, this.boardImage, Sprite.TRANS_MIRROR_ROT180, 120 - this.boardWidth, 200);
    }
    this.setSpriteOffset(backward, b2);
    final int offsetX = this.offsetX;
    final int offsetY = this.offsetY;
    for (int i = 0; i < 9; ++i) {
      for (int j = 0; j < 9; ++j) {
        if (this.grid[i + 1][j + 1].left != 0) {
          // Frame index: a plain colour c uses c - 1 and a coloured item uses 10 + (value ^ 0x80)
          // - 1; the step chooses paint mode 1 or 2 on the turned sheet.
          int n2 = this.grid[i + 1][j + 1].left - 1;
          if ((this.grid[i + 1][j + 1].left & 0x80) != 0x0) {
            n2 = 10 + (this.grid[i + 1][j + 1].left ^ 0x80) - 1;
          }
          this.rotateOffset(backward, b2, j, i);
          this.drawBlock(graphics, this.rotatedX + offsetX, this.rotatedY + offsetY, n2, 0, (step == 1) ? 1 : 2);
        }
      }
    }
  }
  
  /**
   * Sets the screen position of rotated cell (0,0) for each of the four turn frames. Example:
   * backward with b2 gives x 9 and y 170 - 9 = 161.
   */
  private void setSpriteOffset(final boolean b, final boolean b2) {
    if (b) {
      if (b2) {
        this.offsetX = 9;
        this.offsetY = 170;
        this.offsetY -= 9;
      }
      else {
        this.offsetX = 9;
        this.offsetY = 229;
        this.offsetY -= 14;
      }
    }
    else if (b2) {
      this.offsetX = 90;
      this.offsetX -= 9;
      this.offsetY = 89;
    }
    else {
      this.offsetX = 149;
      this.offsetX -= 14;
      this.offsetY = 89;
    }
  }
  
  // Fixed-point (x1024) rotation of a cell position by 30 degrees.
  private void rotateOffset(final boolean b, final boolean b2, final int n, final int n2) {
    if (b) {
      if (b2) {
        // 15966 / 1024 is about 15.59 and 9216 / 1024 is 9, which are 18 * cos 30 and 18 * sin 30,
        // so the result is already in pixels at the 18-pixel cell pitch. Example: n = 1, n2 = 0
        // gives (15, -9).
        this.rotatedX = n * 15966 + n2 * 9216 >> 10;
        this.rotatedY = n * -9216 + n2 * 15966 >> 10;
      }
      else {
        this.rotatedX = n * 9216 + n2 * 15966 >> 10;
        this.rotatedY = n * -15966 + n2 * 9216 >> 10;
      }
    }
    else if (b2) {
      this.rotatedX = n * 15966 + n2 * -9216 >> 10;
      this.rotatedY = n * 9216 + n2 * 15966 >> 10;
    }
    else {
      this.rotatedX = n * 9216 + n2 * -15966 >> 10;
      this.rotatedY = n * 15966 + n2 * 9216 >> 10;
    }
  }
  
  /**
   * Builds the border from four corner frames and two frames each of the horizontal and vertical
   * pieces, placed from (30 + n, 110 + n2) so the shake moves it. With b false it also resets the
   * clip to the full screen and fills the inside; the call with b true only redraws the border
   * over the blocks.
   */
  private void drawFrame(final Graphics graphics, final int n, final int n2, final boolean b) {
    final SpriteSheet boardCornerSprite = this.view.boardCornerSprite;
    final SpriteSheet boardHSprite = this.view.boardHSprite;
    final SpriteSheet boardVSprite = this.view.boardVSprite;
    final int n3 = 30 + n;
    final int n4 = 110 + n2;
    final int frameWidth = boardHSprite.frameWidth;
    final int frameHeight = boardVSprite.frameHeight;
    final int frameWidth2 = boardCornerSprite.frameWidth;
    final int frameHeight2 = boardCornerSprite.frameHeight;
    boardCornerSprite.reset();
    boardCornerSprite.paint(graphics, n3, n4);
    boardCornerSprite.advance();
    boardCornerSprite.paint(graphics, n3 + frameWidth2 + frameWidth, n4);
    boardCornerSprite.advance();
    boardCornerSprite.paint(graphics, n3, n4 + (frameHeight2 + frameHeight));
    boardCornerSprite.advance();
    boardCornerSprite.paint(graphics, n3 + frameWidth2 + frameWidth, n4 + (frameHeight2 + frameHeight));
    boardHSprite.reset();
    boardHSprite.paint(graphics, n3 + frameWidth2, n4);
    boardHSprite.advance();
    boardHSprite.paint(graphics, n3 + frameWidth2, n4 + (frameHeight2 + frameHeight));
    boardVSprite.reset();
    boardVSprite.paint(graphics, n3, n4 + frameHeight2);
    boardVSprite.advance();
    boardVSprite.paint(graphics, n3 + frameWidth2 + frameWidth, n4 + frameHeight2);
    if (!b) {
      graphics.setColor(4469623);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(n3 + frameWidth2, n4 + frameHeight2, frameWidth, frameHeight);
    }
  }
  
  /**
   * Derives each occupied cell's drawing offset, size, frame and sheet from its motion state.
   * Cells that are empty or in state 0 are skipped and keep the values of an earlier call.
   */
  private void prepareCells(final int n, final int n2) {
    // Fall curve factor per dy, used with fallLimits as the cap.
    final int[] array = { 56, 14, 10, 7, 6, 5, 4, 3, 2 };
    if (PuzzleGame.fallLimits == null) {
      PuzzleGame.fallLimits = new int[9];
      for (int i = 0; i < 9; ++i) {
        PuzzleGame.fallLimits[i] = 18 * (i + 1);
      }
    }
    for (int j = 0; j < 9; ++j) {
      for (int k = 0; k < 9; ++k) {
        if (this.grid[j + 1][k + 1].left == 0) {
          continue;
        }
        int n3;
        if ((n3 = (this.grid[j + 1][k + 1].right & 0xF)) == 0x0) {
          continue;
        }
        int n4 = 0;
        int n5 = 0;
        int n6 = 18;
        int n7 = 18;
        int n8 = 0;
        int n9 = this.grid[j + 1][k + 1].left - 1;
        // Idle cells take the shake offset; sliding cells (2 and 3) move 3 pixels per stepTick,
        // from 3 to 15, with a random vertical jitter of -2..2.
        if (n3 == 1) {
          n4 = n;
          n5 = n2;
        }
        else if (n3 == 2) {
          n4 = -((this.stepTick + 1) * 3);
          n5 = nextRandom(5) - 2;
        }
        else if (n3 == 3) {
          n4 = (this.stepTick + 1) * 3;
          n5 = nextRandom(5) - 2;
        }
        else if (n3 == 4) {
          // Fall offset is a[dy] * speed * speed / 2, capped at fallLimits[dy] = 18 * (dy + 1).
          // Example: dy = 1 and speed = 1 give 14 / 2 = 7 pixels.
          int n10;
          int fallOffset;
          if ((n10 = array[this.grid[j + 1][k + 1].dy] * (this.grid[j + 1][k + 1].speed * this.grid[j + 1][k + 1].speed)) / 2 > PuzzleGame.fallLimits[this.grid[j + 1][k + 1].dy]) {
            fallOffset = PuzzleGame.fallLimits[this.grid[j + 1][k + 1].dy];
          }
          else {
            fallOffset = n10 / 2;
          }
          n5 = fallOffset;
          n4 = 0;
        }
        else if (n3 == 5) {
          // Rising cells (5) start 15 pixels low and close up 3 pixels per lockTick; in row 9 the
          // cell's height grows from 3 to 15 pixels.
          n4 = nextRandom(5) - 2;
          n5 = (6 - (this.lockTick + 1)) * 3;
          n6 = 18;
          n7 = ((j + 1 == 9) ? ((this.lockTick + 1) * 3) : 18);
          n9 = this.grid[j + 1][k + 1].left - 1;
        }
        else if (n3 == 6) {
          // Landing squash (6): on speed parity it alternates a 16x22 frame from the expanded
          // sheet and a 22x16 frame from the compressed one, drawn dy rows lower because
          // dropMarked has not yet moved the cell.
          if (this.grid[j + 1][k + 1].speed % 2 == 0) {
            n5 = this.grid[j + 1][k + 1].dy * 18;
            n6 = 16;
            n7 = 22;
            n9 = this.grid[j + 1][k + 1].left - 1;
            n8 = 2;
          }
          else {
            n5 = this.grid[j + 1][k + 1].dy * 18;
            n6 = 22;
            n7 = 16;
            n9 = this.grid[j + 1][k + 1].left - 1;
            n8 = 1;
          }
        }
        else if (n3 == 7) {
          // Done cells (7) wait at their landing row until dropMarked moves them.
          n4 = 0;
          n5 = this.grid[j + 1][k + 1].dy * 18;
        }
        else if (n3 == 8) {
          // Value-10 cells (state 8) use frame 19 with the shake offset.
          n4 = n;
          n5 = n2;
          n6 = 18;
          n7 = 18;
          n9 = 19;
        }
        this.cellX[j][k] = n4;
        this.cellY[j][k] = n5;
        this.cellW[j][k] = n6;
        this.cellH[j][k] = n7;
        this.cellFrame[j][k] = n9;
        this.cellFlip[j][k] = n8;
      }
    }
  }
  
  /**
   * Draws idle and moving cells inside the 162x162 board clip (9 cells of 18 pixels) at boardX and
   * boardY plus the prepared offsets; bursting cells are left to drawEffects. Plain colours use
   * frame c - 1, items 20 + (value ^ 0x80) - 1, a 139 with bit 0x40 uses 30, and a resting 138
   * gets its fuse digit.
   */
  private void drawBlocks(final Graphics graphics) {
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();
    graphics.setClip(39, 119, 162, 162);
    for (int i = 0; i < 9; ++i) {
      for (int j = 0; j < 9; ++j) {
        if (this.grid[i + 1][j + 1].left != 0) {
          if ((this.grid[i + 1][j + 1].left & 0x80) == 0x0) {
            if ((this.grid[i + 1][j + 1].right & 0xF) == 0x0) {
              continue;
            }
            if ((this.grid[i + 1][j + 1].right & 0x20) != 0x0) {
              continue;
            }
            this.drawBlock(graphics, this.boardX + j * 18 + this.cellX[i][j], this.boardY + i * 18 + this.cellY[i][j], this.cellFrame[i][j], this.cellFlip[i][j], 0);
          }
          else {
            if ((this.grid[i + 1][j + 1].right & 0xF) == 0x0) {
              continue;
            }
            if ((this.grid[i + 1][j + 1].right & 0x20) != 0x0) {
              continue;
            }
            final int n = (this.grid[i + 1][j + 1].left ^ 0x80) - 1;
            if (this.grid[i + 1][j + 1].left == 139 && (this.grid[i + 1][j + 1].right & 0x40) != 0x0) {
              this.drawBlock(graphics, this.boardX + j * 18 + this.cellX[i][j], this.boardY + i * 18 + this.cellY[i][j], 30, 0, 0);
            }
            else {
              this.drawBlock(graphics, this.boardX + j * 18 + this.cellX[i][j], this.boardY + i * 18 + this.cellY[i][j], 20 + n, 0, 0);
            }
            if (this.grid[i + 1][j + 1].left == 138 && (this.grid[i + 1][j + 1].right & 0x10) == 0x0) {
              int n2;
              // Fuse digit: bottom 0..49 shows 3, 50..99 shows 2, 100..149 shows 1, and 150 or
              // more shows 0, in step with the 150-tick fuse in checkExplosions.
              if (150 < this.grid[i + 1][j + 1].bottom) {
                n2 = 0;
              }
              else {
                n2 = 3 - this.grid[i + 1][j + 1].bottom / 50;
              }
              this.drawNumber(graphics, this.boardX + j * 18 + this.cellX[i][j] + 9, this.boardY + i * 18 + this.cellY[i][j], n2, 1, true, 1);
            }
          }
        }
      }
    }
    if (this.stage == 41 && this.endingShown == 0) {
      this.endingShown = 1;
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Flagged cells blink in a checkerboard, globalTick parity being flipped where row plus column
   * is odd. Bursting cells play the item sheet or a burst keyed by bottom, and a detonating 138
   * plays the bomb sheet 23 pixels up and left.
   */
  private void drawEffects(final Graphics graphics) {
    for (int i = 0; i < 9; ++i) {
      for (int j = 0; j < 9; ++j) {
        if ((this.grid[i + 1][j + 1].right & 0x10) != 0x0) {
          int n = this.globalTick % 2;
          if ((j + i) % 2 != 0) {
            n = 1 - n;
          }
          if (n != 0) {
            if ((this.grid[i + 1][j + 1].left & 0x80) != 0x0) {
              final int n2 = (this.grid[i + 1][j + 1].left ^ 0x80) - 1;
              this.drawBlock(graphics, this.boardX + j * 18 + this.cellX[i][j], this.boardY + i * 18 + this.cellY[i][j], 32 + n2, 0, 0);
            }
            else {
              this.drawBlock(graphics, this.boardX + j * 18 + this.cellX[i][j], this.boardY + i * 18 + this.cellY[i][j], 10 + this.cellFrame[i][j], this.cellFlip[i][j], 0);
            }
          }
        }
        else if (this.grid[i + 1][j + 1].right == 32) {
          if ((this.grid[i + 1][j + 1].top & 0x80) != 0x0) {
            this.itemSprite.setFrame(this.grid[i + 1][j + 1].bottom, 0);
            this.itemSprite.paint(graphics, this.boardX + j * 18 - 2, this.boardY + i * 18 - 2);
          }
          else if (this.grid[i + 1][j + 1].bottom - 1 < 2) {
            // Colours 7, 8 and 9 reuse effect rows 5, 3 and 0, so the row index stays within 0..5.
            int n3 = this.grid[i + 1][j + 1].top - 1;
            if (this.grid[i + 1][j + 1].top == 7) {
              n3 = 5;
            }
            else if (this.grid[i + 1][j + 1].top == 8) {
              n3 = 3;
            }
            else if (this.grid[i + 1][j + 1].top == 9) {
              n3 = 0;
            }
            // bottom 1 shows frame 0 and bottom 2 frame 1, 5 pixels higher except in the top row;
            // bottom 3 and 4 alternate frames 2 and 3 in a checkerboard, and later values draw
            // nothing.
            if (this.grid[i + 1][j + 1].bottom - 1 == 0) {
              this.drawHint(graphics, this.boardX + j * 18 + nextRandom(2), this.boardY + i * 18, n3, 0);
            }
            else if (i == 0) {
              this.drawHint(graphics, this.boardX + j * 18 + nextRandom(2), this.boardY + i * 18, n3, 1);
            }
            else {
              this.drawHint(graphics, this.boardX + j * 18 + nextRandom(2), this.boardY + i * 18 - 5, n3, 1);
            }
          }
          else if (this.grid[i + 1][j + 1].bottom - 1 < 4) {
            int n4 = this.grid[i + 1][j + 1].top - 1;
            if (this.grid[i + 1][j + 1].top == 7) {
              n4 = 5;
            }
            else if (this.grid[i + 1][j + 1].top == 8) {
              n4 = 3;
            }
            else if (this.grid[i + 1][j + 1].top == 9) {
              n4 = 0;
            }
            int n5 = this.grid[i + 1][j + 1].bottom % 2;
            if ((j + i) % 2 != 0) {
              if (n5 != 0) {
                n5 = 0;
              }
              else {
                n5 = 1;
              }
            }
            if (n5 == 0) {
              this.drawHint(graphics, this.boardX + j * 18, this.boardY + i * 18, n4, 2);
            }
            else {
              this.drawHint(graphics, this.boardX + j * 18, this.boardY + i * 18, n4, 3);
            }
          }
        }
        else if (this.grid[i + 1][j + 1].right == 64 && this.grid[i + 1][j + 1].top == 138) {
          this.bombSprite.setFrame(this.grid[i + 1][j + 1].bottom, 0);
          this.bombSprite.paint(graphics, this.boardX + j * 18 - 23, this.boardY + i * 18 - 23);
        }
      }
    }
  }
  
  /**
   * Draws the level top bar clipped to its own size, then labels, level, score and target with the
   * medium font. When level is not -1 it adds the time bar, measured against levelTimes, and the
   * step bar, measured against levelTimeLimits.
   */
  private void drawHud(final Graphics graphics, final boolean showLevel, final boolean showScore, final boolean showTarget, final boolean showTime, final boolean showSteps, final int level, final int time, final int steps, final int score, final int target) {
    final int originX = this.originX;
    final int originY = this.originY;
    drawClipped(graphics, this.topbarImage, originX, originY, this.topbarWidth, this.topbarHeight, 0, 0);
    this.currentFont = this.view.fontMedium;
    if (showLevel) {
      this.currentFont.drawAligned(graphics, this.view.texts[40], originX + 3, originY + 10, 4);
      this.drawNumber(graphics, originX + 85, originY + 10, level, 2, false, 6);
    }
    this.currentFont.drawAligned(graphics, this.view.texts[41], originX + 3, originY + 25, 4);
    if (showTarget) {
      this.drawNumber(graphics, originX + this.topbarWidth - 3, originY + 25, target, 0, false, 6);
    }
    if (showScore) {
      this.drawNumber(graphics, originX + this.topbarWidth - 3, originY + 10, score, 0, false, 6);
    }
    if (level != -1) {
      if (showTime) {
        int n6;
        // Time bar: up to 15 segments of 5 pixels. For example, 80*time/(limit*5) with time equal to
        // the limit gives 16, capped at 15.
        if ((n6 = 80 * time / (this.levelTimes[level] * 5)) > 15) {
          n6 = 15;
        }
        if (n6 != 0) {
          for (int i = 0; i < n6; ++i) {
            drawClipped(graphics, this.timebarImage, originX + 103 + i * 5, originY + 9, 5, 5, 0, 0);
          }
        }
      }
      if (showSteps) {
        int n7;
        // Step bar: up to 22 segments; steps equal to the limit give 115 / 5 = 23, capped at 22.
        if ((n7 = 115 * steps / (this.levelTimeLimits[level] * 5)) > 22) {
          n7 = 22;
        }
        if (n7 != 0) {
          for (int j = 0; j < n7; ++j) {
            drawClipped(graphics, this.timebarImage, originX + 69 + j * 5, originY + 25, 5, 5, 5, 0);
          }
        }
      }
    }
  }
  
  /**
   * Stage top bar with the stage number and moves left (targetCount - shuffleCount), plus the
   * scrolling hint window on screen 7 when hints are on.
   */
  private void drawStageHud(final Graphics graphics, final boolean showStage, final boolean showMoves) {
    final int puzzleOriginX = this.puzzleOriginX;
    final int puzzleOriginY = this.puzzleOriginY;
    drawClipped(graphics, this.puzzleTopbar, puzzleOriginX, puzzleOriginY, this.puzzleBarWidth, this.puzzleBarHeight, 0, 0);
    this.currentFont = this.view.fontMedium;
    if (showStage) {
      this.currentFont.drawAligned(graphics, this.view.texts[39], puzzleOriginX + 6, puzzleOriginY + 13, 4);
      this.drawNumber(graphics, puzzleOriginX + 94, puzzleOriginY + 13, this.stage, 2, true, 6);
    }
    if (showMoves) {
      this.currentFont.drawAligned(graphics, this.view.texts[42], puzzleOriginX + 130, puzzleOriginY + 13, 4);
      this.drawNumber(graphics, puzzleOriginX + 210, puzzleOriginY + 13, this.targetCount - this.shuffleCount, 1, true, 6);
    }
    if (this.hintEnabled && this.screen == 7) {
      this.drawHintWindow(graphics);
    }
  }
  
  private void drawNumber(final Graphics graphics, final int x, final int y, final int value, final int digits, final boolean large, final int align) {
    final BitmapFont bitmapFont = large ? this.view.fontLarge : this.view.fontMedium;
    String string = Integer.toString(value);
    // Left-pads with zeros to the given number of digits. align holds alignment bits: 1 centres and 2 right-aligns on
    // x; 4 centres and 8 bottom-aligns on y.
    while (string.length() < digits) {
      string = "0" + string;
    }
    int n6 = x;
    if ((align & 0x1) != 0x0) {
      n6 -= bitmapFont.measureWidth(string) / 2;
    }
    else if ((align & 0x2) != 0x0) {
      n6 -= bitmapFont.measureWidth(string);
    }
    int n9 = y;
    if ((align & 0x4) != 0x0) {
      n9 -= bitmapFont.lineHeight / 2;
    }
    else if ((align & 0x8) != 0x0) {
      n9 -= bitmapFont.lineHeight;
    }
    bitmapFont.drawTextClipped(graphics, string, n6, n9, false);
  }
  
  /**
   * shape picks the sheet: 0 the normal sheet for turn 0 or the turned sheet for turns 1 and 2
   * with different paint calls, 1 the compressed sheet, 2 the expanded sheet. Normal blocks below
   * blockLimitY use paintClipped.
   */
  private void drawBlock(final Graphics graphics, final int x, final int y, final int frameIndex, final int shape, final int turn) {
    switch (shape) {
      case 0: {
        switch (turn) {
          case 0: {
            this.normalBlocks.setFrameIndex(frameIndex);
            if (y > this.blockLimitY) {
              this.normalBlocks.paintClipped(graphics, x, y);
              break;
            }
            this.normalBlocks.paint(graphics, x, y);
            break;
          }
          case 1: {
            this.turnedBlocks.setFrameIndex(frameIndex);
            this.turnedBlocks.paint(graphics, x, y);
            break;
          }
          case 2: {
            this.turnedBlocks.setFrameIndex(frameIndex);
            this.turnedBlocks.paintCell(graphics, x, y);
            break;
          }
        }
        break;
      }
      case 1: {
        this.compressedBlocks.setFrameIndex(frameIndex);
        this.compressedBlocks.paint(graphics, x, y);
        break;
      }
      case 2: {
        this.expandedBlocks.setFrameIndex(frameIndex);
        this.expandedBlocks.paint(graphics, x, y);
        break;
      }
    }
    // On screen 19 a second copy from the normal sheet is drawn 47 pixels to the right.
    if (this.screen == 19) {
      this.normalBlocks.setFrameIndex(frameIndex);
      this.normalBlocks.paint(graphics, x + 47, y);
    }
  }
  
  /**
   * Centres the chosen digitSprite frame on an 18x18 cell, so a larger frame overhangs it evenly.
   */
  private void drawHint(final Graphics graphics, final int x, final int y, final int colour, final int frame) {
    this.digitSprite.setFrame(frame, colour);
    this.digitSprite.paint(graphics, x - (this.digitSprite.frameWidth - 18) / 2, y - (this.digitSprite.frameHeight - 18) / 2);
  }
  
  /**
   * Shown for stages up to 5 (text 48 + stage) and for stage 41 once endingShown is set (text 66).
   * The text scrolls through an 89-pixel window: x = left + 89 - frameCounter % (width + 89) makes
   * it enter at the right edge and leave the left edge fully before it starts again.
   */
  private void drawHintWindow(final Graphics graphics) {
    final BitmapFont fontMedium = this.view.fontMedium;
    if (this.stage <= 5 || (this.stage == 41 && this.endingShown != 0)) {
      final int n = 120 - this.hintWidth / 2;
      final int puzzleInfoY = this.puzzleInfoY;
      graphics.drawImage(this.hintImage, n, puzzleInfoY, Graphics.TOP | Graphics.LEFT);
      final String s = this.view.texts[(this.stage <= 5) ? (49 + this.stage - 1) : 66];
      final int n2 = fontMedium.measureWidth(s) + 89;
      graphics.setClip(n + 2, 0, 89, 320);
      fontMedium.drawTextClipped(graphics, s, n + 2 + 89 - this.frameCounter % n2, puzzleInfoY + (this.hintImage.getHeight() - fontMedium.lineHeight >> 1), true);
      graphics.setClip(0, 0, 240, 320);
    }
  }
  
  /**
   * Draws the overlay over the board: 1 the combo sprite, 2 the help text, 3, 4 and 6 the banner,
   * 5 nothing.
   */
  private void drawScreen(final Graphics graphics) {
    if (this.overlay == 1) {
      this.drawComboBanner(graphics);
    }
    else if (this.overlay == 2) {
      this.drawHelpText(graphics);
    }
    else if (this.overlay == 3) {
      this.drawPuzzleBanner(graphics);
    }
    else if (this.overlay == 5) {}
    else if (this.overlay == 4) {
      this.drawSelectBanner(graphics);
    }
    else if (this.overlay == 6) {
      this.drawSelectBanner(graphics);
    }
  }
  
  /**
   * Moves on one combo frame every 4 ticks of animTick, centred horizontally 71 pixels below
   * menuY.
   */
  private void drawComboBanner(final Graphics graphics) {
    this.comboSprite.setFrameIndex(this.animTick * 4 / 16);
    this.comboSprite.paint(graphics, (240 - this.comboWidth) / 2, this.menuY + 71);
  }
  
  /**
   * Wraps text 34 at 90 pixels and draws the first returned block of lines centred on x = 120.
   */
  private void drawHelpText(final Graphics graphics) {
    this.currentFont = this.view.fontSelected;
    final String[][] wrapText = ResourceUtil.wrapText(this.view.texts[34], 90, 2, this.currentFont);
    final String[] array = wrapText[0];
    for (int i = 0; i < array.length; ++i) {
      this.currentFont.drawAligned(graphics, array[i], 120, this.menuY + 20 + this.currentFont.lineHeight * i, 1);
    }
  }
  
  private void drawPuzzleBanner(final Graphics graphics) {
    this.banner.paint(graphics);
  }
  
  private void drawSelectBanner(final Graphics graphics) {
    this.banner.paint(graphics);
  }
  
  /**
   * Parses leveldata.bin as 40 records for levels 1..40, each of seven comma-terminated (byte 44)
   * decimal fields followed by two more bytes. Each digit is taken by subtracting 48 from its
   * ASCII code and appended as text before parseInt. Field 0 is skipped; fields 1..6 fill the six
   * level tables in declaration order. A missing file returns false and leaves the tables as they
   * were.
   */
  private boolean loadLevelData() {
    System.gc();
    byte[] array;
    if ((array = ResourceUtil.readResourceBytes("leveldata.bin")) == null) {
      return false;
    }
    int n = 0;
    for (int i = 1; i < 41; ++i) {
      for (int j = 0; j < 7; ++j) {
        String s = "";
        while (array[n] != 44) {
          s = new StringBuffer().append(s).append(array[n] - 48).toString();
          ++n;
        }
        ++n;
        if (j == 6) {
          n += 2;
        }
        final int value = Integer.parseInt(s);
        switch (j) {
          case 1: {
            // value * 100 / 100 gives value back unless the product overflows.
            this.levelTimeLimits[i] = value * 100 / 100;
            break;
          }
          case 2: {
            this.levelScoreSteps[i] = value * 100 / 100;
            break;
          }
          case 3: {
            this.levelTimes[i] = value * 100 / 100;
            break;
          }
          case 4: {
            this.levelModes[i] = value;
            break;
          }
          case 5: {
            this.levelParamA[i] = value;
            break;
          }
          case 6: {
            this.levelParamB[i] = value;
            break;
          }
        }
      }
    }
    return true;
  }
  
  /**
   * Starts a level attempt: clears charges, counters and move state and sets levelTier, the colour
   * count, to 6 for levels 1..5, 7 for 6..10, 8 for 11..15 and 9 from 16, then fills the empty
   * cells of the bottom three rows. With announce, levels 6, 11 and 16 show an info board on
   * screen 3 with entry value level / 5 (1, 2 or 3); other levels run the entry animation into
   * screen 5.
   */
  private void resetLevel(final boolean announce) {
    this.attempts = 0;
    this.flagBits = 0;
    this.bombArmed = false;
    this.sparkUsed = false;
    this.bombCharge = 0;
    this.lifeCharge = 0;
    this.comboCharge = 0;
    this.comboCount = 0;
    this.timeRemaining = 0;
    this.stepsUsed = 0;
    this.secondsElapsed = 0;
    this.resetState();
    if (this.level >= 16) {
      this.levelTier = 9;
    }
    else if (this.level >= 11) {
      this.levelTier = 8;
    }
    else if (this.level >= 6) {
      this.levelTier = 7;
    }
    else {
      this.levelTier = 6;
    }
    this.spawnRows(3, this.levelTier, 1);
    if (announce) {
      switch (this.level) {
        case 6:
        case 11:
        case 16: {
          this.screen = 3;
          this.view.showBoard(38, 68, 6);
          BlockGameCanvas.addEntry(this.view.drawQueue, 16, this.level / 5);
          break;
        }
        default: {
          BlockGameCanvas.replaceEntry(this.view.drawQueue, 7, 2);
          this.setScreen(5);
          break;
        }
      }
    }
    else {
      this.setScreen(5);
    }
  }
  
  /**
   * Goes through screen 4, which counts every block's bottom down to 0 as an entry animation, then
   * returns to screen next.
   */
  private void setScreen(final int next) {
    this.screen = 4;
    this.returnScreen = next;
    this.timer = -1;
    this.frameCounter = 0;
    this.randomizeGrid();
  }
  
  /**
   * Picks one of nine entry patterns and writes each block's start delay into bottom for
   * countdownBlocks: 0 random 3..10, 1 and 2 rows top-down or bottom-up, 3 and 4 columns left to
   * right or right to left, 5 a delay of 3 for all, 6 to 8 diagonal sweeps. n starts at 3 and
   * grows only for lines that contain a block, so empty lines add no pause.
   */
  private void randomizeGrid() {
    final int pattern = nextRandom(9);
    int n = 3;
    if (pattern == 0) {
      for (int i = 1; i < 10; ++i) {
        for (int j = 1; j < 10; ++j) {
          if (this.grid[i][j].left != 0) {
            this.grid[i][j].bottom = nextRandom(8) + 3;
          }
        }
      }
    }
    else if (pattern == 1) {
      for (int k = 1; k < 10; ++k) {
        boolean b = false;
        for (int l = 1; l < 10; ++l) {
          if (this.grid[k][l].left != 0) {
            this.grid[k][l].bottom = n;
            b = true;
          }
        }
        if (b) {
          ++n;
        }
      }
    }
    else if (pattern == 2) {
      for (int n2 = 9; n2 > 0; --n2) {
        boolean b2 = false;
        for (int n3 = 1; n3 < 10; ++n3) {
          if (this.grid[n2][n3].left != 0) {
            this.grid[n2][n3].bottom = n;
            b2 = true;
          }
        }
        if (b2) {
          ++n;
        }
      }
    }
    else if (pattern == 3) {
      for (int n4 = 1; n4 < 10; ++n4) {
        boolean b3 = false;
        for (int n5 = 1; n5 < 10; ++n5) {
          if (this.grid[n5][n4].left != 0) {
            this.grid[n5][n4].bottom = n;
            b3 = true;
          }
        }
        if (b3) {
          ++n;
        }
      }
    }
    else if (pattern == 4) {
      for (int n6 = 9; n6 > 0; --n6) {
        boolean b4 = false;
        for (int n7 = 1; n7 < 10; ++n7) {
          if (this.grid[n7][n6].left != 0) {
            this.grid[n7][n6].bottom = n;
            b4 = true;
          }
        }
        if (b4) {
          ++n;
        }
      }
    }
    else if (pattern == 5) {
      int n8 = 1;
      int n9 = 1;
      for (int n10 = 1; n10 < 10; ++n10) {
        if (n10 > 1) {
          n8 = 9;
          ++n9;
        }
        for (int n11 = n8; n11 < 10; ++n11) {
          int n12 = n10;
          for (int col = n11; col >= n9; --col, ++n12) {
            if (this.grid[n12][col].left != 0) {
              this.grid[n12][col].bottom = 3;
            }
          }
        }
      }
    }
    else if (pattern == 6) {
      int n13 = 9;
      int n14 = 9;
      for (int n15 = 1; n15 < 10; ++n15) {
        if (n15 > 1) {
          n13 = 1;
          --n14;
        }
        for (int n16 = n13; n16 > 0; --n16) {
          boolean b5 = false;
          int n17 = n15;
          for (int n18 = n16; n18 <= n14; ++n18, ++n17) {
            if (this.grid[n17][n18].left != 0) {
              this.grid[n17][n18].bottom = n;
              b5 = true;
            }
          }
          if (b5) {
            ++n;
          }
        }
      }
    }
    else if (pattern == 7) {
      int n19 = 9;
      int n20 = 9;
      for (int n21 = 9; n21 > 0; --n21) {
        if (n21 < 9) {
          n19 = 1;
          --n20;
        }
        for (int n22 = n19; n22 > 0; --n22) {
          boolean b6 = false;
          int n23 = n21;
          for (int n24 = n22; n24 <= n20; ++n24, --n23) {
            if (this.grid[n23][n24].left != 0) {
              this.grid[n23][n24].bottom = n;
              b6 = true;
            }
          }
          if (b6) {
            ++n;
          }
        }
      }
    }
    else if (pattern == 8) {
      int n25 = 1;
      int n26 = 1;
      for (int n27 = 9; n27 > 0; --n27) {
        if (n27 < 9) {
          n25 = 9;
          ++n26;
        }
        for (int n28 = n25; n28 < 10; ++n28) {
          boolean b7 = false;
          int n29 = n27;
          for (int col2 = n28; col2 >= n26; --col2, --n29) {
            if (this.grid[n29][col2].left != 0) {
              this.grid[n29][col2].bottom = n;
              b7 = true;
            }
          }
          if (b7) {
            ++n;
          }
        }
      }
    }
  }
  
  private void enterStageScreen() {
    this.frameCounter = 0;
    this.screen = 7;
  }
  
  private void enterLevel() {
    this.resetLevel(true);
  }
  
  private void enterLevelEnd() {
    this.setMode(7);
  }
  
  /**
   * Per-tick dispatch: 2 and 1 leave the stage and level intros, 19 goes back to play, 4 runs the
   * entry countdown, 5 waits until timer passes 25, 3 starts the entry animation into 5, 7 is
   * play, 11 runs the results count, 12 and 14 restart the current level or stage, and 13 scrolls.
   * Any other screen just counts timer modulo 6000.
   */
  private void updateScreen() {
    if (this.screen == 2) {
      this.enterStageScreen();
    }
    else if (this.screen == 1) {
      this.enterLevel();
    }
    else if (this.screen == 19) {
      this.enterLevelEnd();
    }
    else if (this.screen == 4) {
      this.countdownBlocks();
    }
    else if (this.screen == 5) {
      if (this.timer > 25) {
        this.screen = 7;
        this.frameCounter = 0;
      }
      else {
        ++this.timer;
      }
    }
    else if (this.screen == 3) {
      this.idleTimer();
    }
    else if (this.screen == 7) {
      // Play order each tick: overlays first, then the move state machine, then the win and loss
      // checks.
      this.updateMenu();
      this.updateGame();
      this.checkStageEnd();
      ++this.frameCounter;
      this.frameCounter %= 6000;
    }
    else if (this.screen == 11) {
      this.updateCountdown();
    }
    else if (this.screen == 14) {
      this.advanceIntro();
    }
    else if (this.screen == 12) {
      this.advanceIntro();
    }
    else if (this.screen == 13) {
      this.updateScroll();
    }
    else {
      ++this.timer;
      this.timer %= 6000;
    }
  }
  
  /**
   * Entry animation: every nonzero bottom counts down once per tick, and when none is left the
   * screen stored by setScreen takes over with timer 0.
   */
  private void countdownBlocks() {
    boolean b = false;
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        if (this.grid[i][j].bottom > 0) {
          --this.grid[i][j].bottom;
          b = true;
        }
      }
    }
    ++this.timer;
    if (!b) {
      this.screen = this.returnScreen;
      this.timer = 0;
    }
  }
  
  /**
   * Screen 3 takes no input; its first update starts the entry animation into screen 5.
   */
  private void idleTimer() {
    this.setScreen(5);
  }
  
  /**
   * Advances the overlay: 1 closes once animTick passes 32; 2 opens results screen 11 once
   * animTick2 passes 16; 3 and 4 wait for the banner to finish and then for timer to pass 16; 5
   * and 6 wait on timer alone. The timed ones also wait for state 0, so a running drop finishes
   * first.
   */
  private void updateMenu() {
    if (this.overlay == 1) {
      ++this.animTick;
      if (this.animTick > 32) {
        this.overlay = 0;
      }
    }
    else if (this.overlay == 2) {
      ++this.animTick2;
      if (this.animTick2 > 16) {
        this.overlay = 0;
        this.screen = 11;
        this.timer = 0;
        this.repaintNeeded = true;
        BlockGameCanvas.replaceEntry(this.view.drawQueue, 7, 3);
      }
    }
    else if (this.overlay == 3) {
      this.banner.update();
      if (!this.banner.active) {
        ++this.timer;
        // Stage cleared: moves to the next stage, raising maxStage and saving when it is new;
        // passing stage 5 with no level unlocked also unlocks level 1.
        if (this.timer > 16 && this.state == 0) {
          this.overlay = 0;
          this.stepsUsed = 0;
          this.secondsElapsed = 0;
          this.resetState();
          // Stage 41 is the last one; overlay 5 then runs the ending.
          if (41 == this.stage) {
            this.overlay = 5;
            return;
          }
          ++this.stage;
          if (this.view.maxStage < this.stage) {
            this.view.maxStage = this.stage;
            if (this.view.maxLevel == 0 && this.stage > 5) {
              this.level = 1;
              this.view.maxLevel = 1;
              this.view.currentLevel = 1;
            }
            this.saveRecords();
          }
          if (this.stage == 0) {
            this.hintEnabled = false;
          }
          else if (this.stage > 1 && this.stage < 6) {
            this.hintEnabled = true;
          }
          this.loadStage(this.stage);
          this.loadBackground(this.stage);
          this.setScreen(7);
          this.repaintNeeded = true;
        }
      }
    }
    else if (this.overlay == 5) {
      // Ending: rebuilds the view's draw and update queues, wraps text 54 into the menu entries
      // and moves to screen 15.
      ++this.timer;
      if (this.timer > 22 && this.state == 0) {
        this.overlay = 0;
        this.resetState();
        this.view.queueSound(11, true);
        BlockGameCanvas.clearArray(this.view.drawQueue);
        BlockGameCanvas.addEntry(this.view.drawQueue, 1, 0);
        BlockGameCanvas.addEntry(this.view.drawQueue, 14, 4);
        BlockGameCanvas.addEntry(this.view.drawQueue, 6, 0);
        BlockGameCanvas.addEntry(this.view.drawQueue, 15, 0);
        BlockGameCanvas.addEntry(this.view.drawQueue, 7, 3);
        BlockGameCanvas.clearArray(this.view.updateQueue);
        this.view.stopRendering = true;
        BlockGameCanvas.addEntry(this.view.updateQueue, 8, 0);
        this.view.menuEntries = ResourceUtil.wrapText(this.view.texts[54], this.view.boardHSprite.frameWidth - 4, 7, this.view.fontLarge);
        this.screen = 15;
        this.repaintNeeded = true;
      }
    }
    else if (this.overlay == 4) {
      // Out of moves: screen 14 shows a prompt, and its next update restarts the stage through
      // advanceIntro.
      this.banner.update();
      if (!this.banner.active) {
        ++this.timer;
        if (this.timer > 16 && this.state == 0) {
          this.overlay = 0;
          this.screen = 14;
          Settings.tiltAllowed = false;
          this.view.showPrompt(5, -32);
          this.view.toggleState = true;
          this.timer = 0;
          this.repaintNeeded = true;
        }
      }
    }
    else if (this.overlay == 6) {
      // Level lost: like overlay 4 but through screen 12 and without waiting for a banner.
      ++this.timer;
      if (this.timer > 16 && this.state == 0) {
        this.overlay = 0;
        this.screen = 12;
        Settings.tiltAllowed = false;
        this.view.showPrompt(5, -32);
        this.view.toggleState = true;
        this.timer = 0;
        this.repaintNeeded = true;
      }
    }
  }
  
  /**
   * One tick of the move state machine, then drop and rise bookkeeping, then effects, items and
   * scoring.
   */
  private void updateGame() {
    switch (this.state) {
      case 1: {
        this.markFlowLeft(this.boardSize);
        this.state = 2;
        this.stepTick = 0;
        break;
      }
      case 2: {
        // Slides animate with stepTick 0..4 before the grid is shifted and the drop check runs.
        if (this.stepTick == 4) {
          this.shiftLeft();
          this.settleNext();
          break;
        }
        ++this.stepTick;
        break;
      }
      case 3: {
        this.markFlowRight(this.boardSize);
        this.state = 4;
        this.stepTick = 0;
        break;
      }
      case 4: {
        if (this.stepTick == 4) {
          this.shiftRight();
          this.settleNext();
          break;
        }
        ++this.stepTick;
        break;
      }
      case 5: {
        // The mirror has no intermediate frames and applies in one tick.
        this.rotateGridForward();
        this.settleNext();
        break;
      }
      case 6: {
        if (this.stepPhaseBack()) {
          this.rotateGridBackward();
          this.settleNext();
          break;
        }
        break;
      }
      case 7: {
        if (this.stepPhase()) {
          this.rotateGridTurn();
          this.settleNext();
          break;
        }
        break;
      }
    }
    // A drop ends when advanceMarks reports every listed cell done; only then are cells moved in
    // the grid, new matches flagged and bit 0x10 cleared.
    if ((this.state & 0x10) != 0x0 && this.advanceMarks()) {
      this.view.queueSound(1, false);
      this.dropMarked();
      if (this.settleGroups(this.boardSize)) {
        this.view.queueSound(7, true);
      }
      this.state ^= 0x10;
    }
    // In level mode rows that slid up settle through lockTick 0..4; only a level rule of exactly
    // 32 checks for matches afterwards.
    if (this.mode == 2 && (this.state & 0x20) != 0x0) {
      if (this.lockTick == 4) {
        this.clearDropMarks();
        this.state ^= 0x20;
        if (this.levelModes[this.level] == 32 && this.settleGroups(this.boardSize)) {
          this.view.queueSound(7, true);
        }
        this.lockTick = 0;
      }
      else {
        ++this.lockTick;
      }
    }
    if (this.globalTick < 6000) {
      ++this.globalTick;
    }
    else {
      this.globalTick = 0;
    }
    this.applyEffects(this.boardSize, this.introFrames);
    final byte explosions = this.checkExplosions(this.boardSize);
    if (this.mode == 2) {
      // From level 10, three comboCharge queue item 140 through flagBits bit 0x8, once more than
      // half the step limit has passed, the board holds over 41 blocks and no 140 is out.
      if (this.level >= 10 && this.comboCharge >= 3 && this.stepsUsed > this.levelTimeLimits[this.level] / 2 && this.countBlocks() > 41 && !this.bombArmed) {
        this.flagBits |= 0x8;
        this.comboCharge -= 3;
      }
      // Removed value-10 cells leave holes, so a drop pass follows; removing item 140 resets the
      // step counter.
      if ((explosions & 0x1) != 0x0) {
        this.settleNext();
      }
      if ((explosions & 0x2) != 0x0) {
        this.stepsUsed = 0;
      }
      if ((explosions & 0x4) != 0x0) {
        this.view.queueSound(4, true);
      }
    }
    if (this.groupCount != 0) {
      this.view.queueSound(3, false);
      if (this.mode == 2) {
        // After removals the level rules may add items: a 139 from level 5 when the board holds
        // over 41 blocks and none is out, a coloured item from level 15 for every four bombCharge,
        // and a queued 140.
        if (this.level >= 5 && this.countBlocks() > 41 && !this.sparkUsed) {
          this.spawnSpecial(4, 0);
          this.sparkUsed = true;
        }
        if (this.level >= 15 && this.bombCharge >= 4) {
          this.spawnSpecial(1, this.levelTier);
          this.bombCharge -= 4;
        }
        if ((this.flagBits & 0x8) != 0x0) {
          this.spawnSpecial(8, 0);
          this.flagBits &= 0xFFFFFFF7;
          this.bombArmed = true;
        }
        this.addScore();
        // Two or more groups in one tick count as a combo and raise every item charge.
        if (this.groupCount >= 2 && this.overlay == 0) {
          this.overlay = 1;
          this.animTick = 0;
          ++this.comboCount;
          ++this.bombCharge;
          ++this.comboCharge;
          ++this.lifeCharge;
        }
      }
      // Removals leave holes, so a drop pass follows.
      this.settleNext();
    }
  }
  
  /**
   * Starts a drop (state 16) if anything can fall; otherwise returns to idle and flags any new
   * matches.
   */
  private void settleNext() {
    if (this.markDropsDown(this.boardSize)) {
      this.state = 16;
    }
    else {
      this.state = 0;
      if (this.settleGroups(this.boardSize)) {
        this.view.queueSound(7, true);
      }
    }
  }
  
  /**
   * 10 points per removed cell plus 20 for each cell beyond three, capped at 999999. Example:
   * scoreGain 5 gives 50 + 40 = 90. Reaching targetScore on screen 7 up to level 40 opens overlay
   * 2.
   */
  private void addScore() {
    this.score += 10 * this.scoreGain;
    if (this.scoreGain >= 3) {
      this.score += (this.scoreGain - 3) * 20;
    }
    if (this.score > 999999) {
      this.score = 999999;
    }
    if (this.level <= 40 && this.score >= this.targetScore && this.screen == 7) {
      this.repaintNeeded = false;
      this.overlay = 2;
      this.animTick2 = 0;
    }
  }
  
  /**
   * Ends a round only on a quiet board: state 0, no flags, no overlay, play screen. A level is
   * lost when the step counter passes its limit or no cell is empty; a stage is won when no block
   * is left (stage 41 leads to the ending) and lost when no moves remain.
   */
  private void checkStageEnd() {
    if (this.mode == 2) {
      this.checkTimeLimit();
      if (this.stepsUsed > this.levelTimeLimits[this.level] && this.state == 0 && this.overlay == 0 && this.screen == 7 && this.flags == 0) {
        this.overlay = 6;
        this.timer = 0;
        this.repaintNeeded = false;
      }
      else if (this.emptyCells == 0 && this.state == 0 && this.overlay == 0 && this.screen == 7 && this.flags == 0) {
        this.overlay = 6;
        this.timer = 0;
        this.repaintNeeded = false;
      }
    }
    else if (this.mode == 1) {
      if (this.countBlocks() == 0 && this.state == 0 && this.flags == 0 && this.overlay == 0 && this.screen == 7) {
        if (this.stage == 41) {
          this.overlay = 5;
        }
        else {
          this.hintEnabled = false;
          this.overlay = 3;
          this.banner.start(this.view.texts[30]);
          this.view.queueSound(12, true);
        }
        this.timer = 0;
        this.repaintNeeded = false;
      }
      else if (this.targetCount - this.shuffleCount == 0 && this.state == 0 && this.flags == 0 && this.overlay == 0 && this.screen == 7) {
        this.hintEnabled = false;
        this.overlay = 4;
        this.banner.start(this.view.texts[31]);
        this.repaintNeeded = false;
        this.view.queueSound(13, true);
        this.timer = 1;
      }
    }
  }
  
  /**
   * When the level timer reaches levelTimes[level] on a quiet board, it counts an attempt and, if
   * the target is not yet met, applies the level rule: bit 0x20 pushes a new row in from below,
   * bit 0x10 drops levelParamB new blocks into row 1, plus a 138 item from level 3 for every two
   * lifeCharge unless flagBits bit 0x2 is set. It then marks drops and sets state to the rule
   * value, so bit 0x10 runs the drop and bit 0x20 the settling of risen rows.
   */
  private void checkTimeLimit() {
    if (this.timeRemaining >= this.levelTimes[this.level] && this.state == 0 && (this.flags & 0x2) == 0x0) {
      this.timeRemaining = 0;
      ++this.attempts;
      if (this.score < this.targetScore) {
        if ((this.levelModes[this.level] & 0x20) != 0x0) {
          this.markSlideUp(this.levelTier);
        }
        if ((this.levelModes[this.level] & 0x10) != 0x0) {
          this.spawnTop(this.levelParamB[this.level], this.levelTier);
          if (this.level >= 3 && (this.flagBits & 0x2) == 0x0 && this.lifeCharge >= 2) {
            this.spawnSpecial(2, 0);
            this.lifeCharge -= 2;
          }
        }
      }
      this.markDropsDown(this.boardSize);
      this.state = this.levelModes[this.level];
    }
  }
  
  /**
   * Results screen: timer runs up to 20, driving the reveal in drawResults, and the sound stops at
   * 10.
   */
  private void updateCountdown() {
    if (this.timer < 20) {
      ++this.timer;
      if (this.timer == 10) {
        this.view.soundPlayer.stop();
      }
    }
  }
  
  /**
   * Restarts the current level in mode 2, or the current stage otherwise, through startMode.
   */
  private void advanceIntro() {
    ++this.timer;
    this.timer %= 4;
    this.frameCounter = 0;
    this.startMode(this.mode, (this.mode == 2) ? this.level : this.stage);
  }
  
  /**
   * Adds one SCORE_STEPS entry per tick: 141 over the first six, back 10, then forward 10, for a
   * net 141 after 12 ticks.
   */
  private void updateScroll() {
    if (this.timer < PuzzleGame.SCORE_STEPS.length) {
      this.scrollOffset += PuzzleGame.SCORE_STEPS[this.timer++];
    }
  }
  
  /**
   * Routes a key by screen; true tells runFrame to drop the key and false to keep it queued.
   * Screen 19 keeps every key until updateScreen has moved on.
   */
  private boolean handleKey(final int key) {
    if (!this.repaintNeeded) {
      return true;
    }
    switch (this.screen) {
      case 6: {
        this.handleKeyPlay(key);
        break;
      }
      case 15: {
        this.handleKeyEnd(key);
        break;
      }
      case 19: {
        return false;
      }
      case 7: {
        if (this.mode == 2) {
          return this.handleKeyLevel(key);
        }
        if (this.mode == 1) {
          return this.handleKeyStage(key);
        }
        break;
      }
      case 11: {
        this.handleKeyLevelEnd(key);
        break;
      }
    }
    return true;
  }
  
  /**
   * Keys -7, -5 and 53 (the MIDP code for key 5) first jump the reveal to its end. The next press
   * runs the ending after level 40; otherwise it starts the next level with targetScore raised by
   * that level's step on top of the carried-over score, updates best score and max level, and
   * saves.
   */
  private void handleKeyLevelEnd(final int key) {
    switch (key) {
      case -7:
      case -5:
      case 53: {
        if (this.timer < 20) {
          this.timer = 20;
          return;
        }
        this.view.motionPending = false;
        if (this.level >= 40) {
          this.view.queueSound(11, true);
          BlockGameCanvas.clearArray(this.view.drawQueue);
          BlockGameCanvas.addEntry(this.view.drawQueue, 1, 0);
          BlockGameCanvas.addEntry(this.view.drawQueue, 14, 4);
          BlockGameCanvas.addEntry(this.view.drawQueue, 6, 0);
          BlockGameCanvas.addEntry(this.view.drawQueue, 15, 0);
          BlockGameCanvas.addEntry(this.view.drawQueue, 7, 3);
          BlockGameCanvas.clearArray(this.view.updateQueue);
          this.view.stopRendering = true;
          BlockGameCanvas.addEntry(this.view.updateQueue, 8, 0);
          this.view.menuEntries = ResourceUtil.wrapText(this.view.texts[54], this.view.boardHSprite.frameWidth - 4, 7, this.view.fontLarge);
          this.screen = 15;
          this.repaintNeeded = true;
        }
        else {
          ++this.level;
          this.targetScore = this.score + this.levelScoreSteps[this.level];
          this.view.soundPlayer.stop();
          if (this.score > this.view.bestScore) {
            this.view.bestScore = this.score;
          }
          if (this.view.maxLevel < this.level) {
            this.view.maxLevel = this.level;
          }
          this.saveRecords();
          this.loadLevel(this.level);
          this.loadBackground(this.level);
          this.resetLevel(true);
          break;
        }
        break;
      }
    }
  }
  
  /**
   * Ending screen: these keys only stop the sound.
   */
  private void handleKeyEnd(final int key) {
    switch (key) {
      case -66:
      case -8:
      case 53: {
        this.view.soundPlayer.stop();
        break;
      }
    }
  }
  
  /**
   * Any key while the banner runs ends it and sets timer to 17, past the wait in updateMenu. With
   * cheatEnabled, # (35) adds 150 points while idle. Keys are dropped while overlay 2 shows.
   */
  private boolean handleKeyLevel(final int key) {
    if (this.banner.active) {
      this.banner.reset();
      this.timer = 17;
      return true;
    }
    if (this.state == 0 && this.cheatEnabled && key == 35) {
      this.score += 150;
    }
    if (this.overlay == 2) {
      return true;
    }
    return this.handleKeyPlay(key);
  }
  
  /**
   * Any key while the banner runs ends it. On a quiet board 0 (48) reloads the current stage and #
   * with cheatEnabled marks it cleared. Movement keys are dropped once no moves remain.
   */
  private boolean handleKeyStage(final int key) {
    if (this.banner.active) {
      this.banner.reset();
      this.timer = 17;
      return true;
    }
    if (this.state == 0 && this.flags == 0) {
      switch (key) {
        case 48: {
          if (this.stage == 41) {
            this.endingShown = 0;
          }
          this.loadStage(this.stage);
          this.resetState();
          this.setScreen(7);
          break;
        }
        case 35: {
          if (this.cheatEnabled) {
            this.overlay = 3;
            this.banner.start(this.view.texts[30]);
            this.view.queueSound(12, true);
            break;
          }
          break;
        }
      }
    }
    if (this.targetCount - this.shuffleCount == 0) {
      return true;
    }
    return this.handleKeyPlay(key);
  }
  
  /**
   * Maps keys to moves while idle and no burst is running: 4 or -3 slide left, 6 or -4 slide
   * right, 1 or -2 and 3 or -1 turn the board, 2 or -5 mirror it, -7 opens the pause menu and *
   * (42) leaves through screen 19. Moves are accepted only while endingShown is 0, 1 or 5.
   */
  private boolean handleKeyPlay(final int key) {
    if (this.state == 0 && (this.flags & 0x2) == 0x0) {
      switch (key) {
        case -7: {
          this.view.pauseSelection = 0;
          this.view.showMenu(5);
          this.view.soundPlayer.stop();
          return false;
        }
        case -1:
        case 51: {
          if (this.endingShown != 5 && this.endingShown != 0 && this.endingShown != 1) {
            break;
          }
          this.state = 7;
          this.view.queueSound(5, false);
          break;
        }
        case -3:
        case 52: {
          if (this.endingShown != 5 && this.endingShown != 0 && this.endingShown != 1) {
            break;
          }
          this.state = 1;
          this.view.queueSound(2, false);
          this.view.vibrate(300);
          break;
        }
        case -4:
        case 54: {
          if (this.endingShown != 5 && this.endingShown != 0 && this.endingShown != 1) {
            break;
          }
          this.state = 3;
          this.view.queueSound(2, false);
          this.view.vibrate(300);
          break;
        }
        case -2:
        case 49: {
          if (this.endingShown != 5 && this.endingShown != 0 && this.endingShown != 1) {
            break;
          }
          this.state = 6;
          this.view.queueSound(5, false);
          break;
        }
        case -5:
        case 50: {
          if (this.endingShown != 5 && this.endingShown != 0 && this.endingShown != 1) {
            break;
          }
          this.state = 5;
          this.view.queueSound(5, false);
          break;
        }
        case 42: {
          this.setMode(19);
          this.view.showBoard(23, 67, 6);
          return false;
        }
      }
      return true;
    }
    return true;
  }
  
  /**
   * Switches to the given screen with timer 0 and the sound stopped.
   */
  private void setMode(final int screen) {
    this.timer = 0;
    this.view.soundPlayer.stop();
    this.screen = screen;
  }
  
  /**
   * The hint flag follows the current stage field, not number; the map itself is read by loadMap.
   */
  private boolean loadStage(final int number) {
    if (this.stage == 0) {
      this.hintEnabled = false;
    }
    else if (this.stage > 0 && this.stage < 6) {
      this.hintEnabled = true;
    }
    return this.loadMap(number, 1);
  }
  
  /**
   * Levels above 14 share map 15, which loadMap reads as lvend.map.
   */
  private boolean loadLevel(final int number) {
    int mapNumber = number;
    if (number > 14) {
      mapNumber = 15;
    }
    return this.loadMap(mapNumber, 2);
  }
  
  /**
   * Builds the file name from stage or lv, a 0 pad below 10 and .map: stage 7 reads stage07.map
   * and level 12 lv12.map, while level maps from 15 on read lvend.map. A missing file returns
   * false and leaves the grid alone; otherwise the grid and move state are reset and 81 cell
   * values are read row by row, each idle.
   */
  private boolean loadMap(final int number, final int mode) {
    System.gc();
    String s = (mode == 1) ? "stage" : "lv";
    String string;
    if (mode == 2 && number >= 15) {
      string = "lvend.map";
    }
    else {
      if (number < 10) {
        s = new StringBuffer().append(s).append('0').toString();
      }
      string = new StringBuffer().append(s).append(number).append(".map").toString();
    }
    byte[] array;
    if ((array = ResourceUtil.readResourceBytes(string)) == null) {
      return false;
    }
    // Byte 2 holds the move limit; the 9x9 cells start at byte 15.
    int n4 = 2;
    this.targetCount = array[n4++];
    n4 += 12;
    this.clearGrid();
    this.resetState();
    for (int i = 1; i < 10; ++i) {
      for (int j = 1; j < 10; ++j) {
        this.grid[i][j].left = array[n4];
        this.grid[i][j].right = 1;
        ++n4;
        this.grid[i][j].bottom = 0;
        this.grid[i][j].dy = 0;
      }
    }
    return true;
  }
  
  /**
   * Loads each image and sheet only when missing; board size and hint width come from the images,
   * and blockLimitY marks where normal blocks switch to paintClipped.
   */
  private void loadSprites() {
    if (this.boardImage == null) {
      this.boardImage = ResourceUtil.loadImage("board_turned30_quad");
      if (this.boardImage != null) {
        this.boardWidth = this.boardImage.getWidth();
        this.boardHeight = this.boardImage.getHeight();
      }
    }
    if (this.digitSprite == null) {
      this.digitSprite = new SpriteSheet("somyul", 4, 6);
    }
    if (this.compressedBlocks == null) {
      this.compressedBlocks = new SpriteSheet("blocks_compressed", 9, 1);
    }
    if (this.expandedBlocks == null) {
      this.expandedBlocks = new SpriteSheet("blocks_expanded", 9, 1);
    }
    if (this.turnedBlocks == null) {
      this.turnedBlocks = new SpriteSheet("blocks_turned30", 8, 3);
    }
    if (this.normalBlocks == null) {
      this.normalBlocks = new SpriteSheet("blocks_normal", 8, 6);
      if (this.normalBlocks != null) {
        this.blockLimitY = 290 - this.normalBlocks.frameHeight;
        SpriteSheet.setClip(30, 110, 180, 180);
      }
    }
    if (this.hintImage == null) {
      this.hintImage = ResourceUtil.loadImage("hint_wnd");
      if (this.hintImage != null) {
        this.hintWidth = this.hintImage.getWidth();
      }
    }
  }
  
  /**
   * Reloads the level top bar when it is missing or index changed, variant 0 having no suffix, and
   * centres it on the 240-pixel screen; the other sheets load once.
   */
  private void loadTopbarImage(final int index) {
    System.gc();
    if (this.topbarImage == null || index != this.backgroundIndex) {
      this.topbarImage = ResourceUtil.loadImage((index == 0) ? "topbar_arcade" : ("topbar_arcade_" + index));
      if (this.topbarImage != null) {
        this.topbarWidth = this.topbarImage.getWidth();
        this.topbarHeight = this.topbarImage.getHeight();
        this.originX = (240 - this.topbarWidth) / 2;
        this.originY = 0;
      }
    }
    if (this.timebarImage == null) {
      this.timebarImage = ResourceUtil.loadImage("timebar");
    }
    if (this.bombSprite == null) {
      this.bombSprite = new SpriteSheet("somyul_bomb", 4, 1);
    }
    if (this.itemSprite == null) {
      this.itemSprite = new SpriteSheet("somyul_item", 4, 1);
    }
    if (this.comboSprite == null) {
      this.comboSprite = new SpriteSheet("combo", 1, 8);
    }
    if (this.comboSprite != null) {
      this.comboWidth = this.comboSprite.image.getWidth();
    }
  }
  
  /**
   * Same for the stage top bar; the hint window is placed 25 pixels below it.
   */
  private void loadPuzzleBar(final int index) {
    System.gc();
    if (this.puzzleTopbar == null || index != this.backgroundIndex) {
      this.puzzleTopbar = ResourceUtil.loadImage((index == 0) ? "topbar_puzzle" : ("topbar_puzzle_" + index));
      if (this.puzzleTopbar != null) {
        this.puzzleBarWidth = this.puzzleTopbar.getWidth();
        this.puzzleBarHeight = this.puzzleTopbar.getHeight();
        this.puzzleOriginX = (240 - this.puzzleBarWidth) / 2;
        this.puzzleOriginY = 0;
        this.puzzleInfoY = this.puzzleOriginY + this.puzzleBarHeight + 25;
      }
    }
  }
  
  /**
   * Shared start for both modes: reloads the save, loads sprites and fixes the board at (39, 119)
   * with 9 scanned rows. Level mode loads images, map and level table, resets score and target,
   * and shows the level 1 intro (screen 1) or starts at once; stage mode loads the map and shows
   * the stage 1 intro (screen 2) or starts the entry animation. Always returns true.
   */
  private boolean startMode(final int mode, final int number) {
    this.loadSave();
    this.repaintNeeded = false;
    this.loadSprites();
    this.mode = mode;
    this.boardSize = 9;
    this.menuY = 110;
    this.boardX = 39;
    this.boardY = 119;
    if (this.mode == 2) {
      this.level = number;
      this.introFrames = 20;
      this.loadTopbarImage(this.backgroundIndex);
      this.loadBackground(this.level);
      this.loadLevel(this.level);
      // Runs before targetScore reads levelScoreSteps, so the table is filled when it is used.
      this.loadLevelData();
      this.score = 0;
      this.targetScore = this.levelScoreSteps[this.level];
      this.saveRecords();
      if (this.level == 1) {
        this.view.showBoard(38, 65, 5);
        BlockGameCanvas.addEntry(this.view.drawQueue, 7, 3);
        this.timeRemaining = 0;
        this.stepsUsed = 0;
        this.secondsElapsed = 0;
        this.screen = 1;
      }
      else {
        this.resetLevel(true);
      }
    }
    else if (this.mode == 1) {
      this.stage = number;
      this.introFrames = 12;
      this.saveRecords();
      this.loadPuzzleBar(this.backgroundIndex);
      this.loadBackground(this.stage);
      if (this.stage == 0) {
        this.hintEnabled = false;
      }
      else if (this.stage > 1 && this.stage < 6) {
        this.hintEnabled = true;
      }
      this.loadStage(this.stage);
      if (this.stage == 1) {
        this.view.showBoard(37, 64, 5);
        BlockGameCanvas.addEntry(this.view.drawQueue, 7, 3);
        this.screen = 2;
      }
      else {
        this.setScreen(7);
      }
    }
    this.overlay = 0;
    this.timer = 0;
    if (this.stage == 0) {
      this.hintEnabled = false;
    }
    else if (this.stage > 1 && this.stage < 6) {
      this.hintEnabled = true;
    }
    this.endingShown = 0;
    return true;
  }
  
  /**
   * Reads only the progress bytes 3, 4, 9 and 10 of record 1 into the recorded fields; any failure
   * leaves max level 0 and max stage 1.
   */
  private void readRecords() {
    try {
      this.recordedMaxLevel = 0;
      this.recordedMaxStage = 1;
      this.recordStore = RecordStore.openRecordStore("RS_GAMEDATA", false);
      if (this.recordStore.getNumRecords() > 0) {
        final byte[] record;
        if ((record = this.recordStore.getRecord(1)) != null) {
          this.recordedMaxLevel = record[3];
          this.recordedMaxStage = record[4];
          this.recordedCurrentLevel = record[9];
          this.recordedCurrentStage = record[10];
        }
      }
    }
    catch (Exception ex) {}
    finally {
      if (this.recordStore != null) {
        try {
          this.recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
      }
    }
  }
  
  /**
   * Rewrites the store as a fresh 16-byte record by deleting, recreating and adding it. Layout: 0
   * sound, 1 hint value, 2 vibration, 3 max level, 4 max stage, 5, 11 and 12 the best score's low,
   * middle and high bytes, 6 and 7 saved values, 8 language, 9 current level, 10 current stage, 13
   * motion control. Example: best score 70000 (0x011170) is stored as 0x70, 0x11, 0x01. Errors are
   * ignored.
   */
  public final void saveRecords() {
    if (this.view.codeEntered) {
      this.readRecords();
    }
    try {
      RecordStore.deleteRecordStore("RS_GAMEDATA");
    }
    catch (Exception ex2) {}
    try {
      this.savedHintValue = 0;
      // Stage 0 is stored as 1.
      if (this.stage == 0) {
        this.stage = 1;
      }
      this.view.currentStage = this.stage;
      this.view.currentLevel = this.level;
      if (this.view.currentLevel > this.view.maxLevel && this.view.maxLevel != 0) {
        this.view.maxLevel = this.view.currentLevel;
      }
      if (this.view.currentStage > this.view.maxStage) {
        this.view.maxStage = this.view.currentStage;
      }
      this.savedPowerA = 0;
      this.savedPowerB = 0;
      this.recordStore = RecordStore.openRecordStore("RS_GAMEDATA", true);
      final byte[] array = new byte[16];
      array[0] = (byte)(this.view.soundEnabled ? 1 : 0);
      array[1] = (byte)this.savedHintValue;
      array[2] = (byte)(this.view.vibrationEnabled ? 1 : 0);
      array[5] = (byte)(this.view.bestScore & 0xFF);
      array[6] = (byte)this.savedPowerA;
      array[7] = (byte)this.savedPowerB;
      array[8] = (byte)this.view.languageIndex;
      array[11] = (byte)(this.view.bestScore >> 8 & 0xFF);
      array[12] = (byte)(this.view.bestScore >> 16 & 0xFF);
      array[13] = (byte)(this.view.motionControlEnabled ? 1 : 0);
      // With codeEntered, the progress bytes come from the last saved record instead of the
      // unlocked values set by loadSave.
      if (this.view.codeEntered) {
        array[3] = (byte)this.recordedMaxLevel;
        array[4] = (byte)this.recordedMaxStage;
        array[9] = (byte)this.recordedCurrentLevel;
        array[10] = (byte)this.recordedCurrentStage;
      }
      else {
        array[3] = (byte)this.view.maxLevel;
        array[4] = (byte)this.view.maxStage;
        array[9] = (byte)this.view.currentLevel;
        array[10] = (byte)this.view.currentStage;
      }
      this.recordStore.addRecord(array, 0, array.length);
    }
    catch (Exception ex) {}
    finally {
      if (this.recordStore != null) {
        try {
          this.recordStore.closeRecordStore();
        }
        catch (Exception ex3) {}
      }
    }
  }
  
  /**
   * Sets the view's settings and progress to defaults, then reads record 1 if present, rebuilding
   * the best score from bytes 5, 11 and 12. Progress is read only without codeEntered; with it,
   * the finally block unlocks stage 41 and level 40 and turns a current value of 0 into 1. In
   * every case stage and level are then copied from the view.
   */
  private void loadSave() {
    try {
      this.view.soundEnabled = false;
      this.savedHintValue = 0;
      this.view.vibrationEnabled = false;
      this.view.motionControlEnabled = false;
      this.view.maxLevel = 0;
      this.view.maxStage = 1;
      this.view.bestScore = 0;
      this.savedPowerA = 2;
      this.savedPowerB = 0;
      this.view.languageIndex = 0;
      this.recordStore = RecordStore.openRecordStore("RS_GAMEDATA", false);
      if (this.recordStore.getNumRecords() > 0) {
        final byte[] record;
        if ((record = this.recordStore.getRecord(1)) != null) {
          this.view.soundEnabled = (record[0] != 0);
          this.savedHintValue = record[1];
          this.view.vibrationEnabled = (record[2] != 0);
          this.view.motionControlEnabled = (record[13] != 0);
          this.view.bestScore = ((record[12] & 0xFF) << 16) + ((record[11] & 0xFF) << 8) + (record[5] & 0xFF);
          this.savedPowerA = record[6];
          this.savedPowerB = record[7];
          this.view.languageIndex = record[8];
          if (!this.view.codeEntered) {
            this.view.maxLevel = record[3];
            this.view.maxStage = record[4];
            this.view.currentLevel = record[9];
            this.view.currentStage = record[10];
          }
        }
      }
    }
    catch (Exception ex) {}
    finally {
      if (this.view.codeEntered) {
        this.view.maxStage = 41;
        this.view.maxLevel = 40;
        if (this.view.currentStage == 0) {
          this.view.currentStage = 1;
        }
        if (this.view.currentLevel == 0) {
          this.view.currentLevel = 1;
        }
      }
      this.stage = this.view.currentStage;
      this.level = this.view.currentLevel;
      if (this.recordStore != null) {
        try {
          this.recordStore.closeRecordStore();
        }
        catch (Exception ex3) {}
      }
    }
  }
  
  /**
   * Level intro HUD: while blinkOn, the element for view.selectedIndex is hidden, or for the bars
   * drawn at full length, and the real counters are put back after drawing. blinkOn flips at most
   * once every 60 ms.
   */
  private void drawLevelIntro(final Graphics graphics) {
    boolean showLevel = true;
    boolean showScore = true;
    boolean showTarget = true;
    final int timeRemaining = this.timeRemaining;
    final int stepsUsed = this.stepsUsed;
    if (this.blinkOn) {
      switch (this.view.selectedIndex - 1) {
        case 0: {
          showLevel = false;
          break;
        }
        case 1: {
          this.timeRemaining = this.levelTimes[this.level];
          break;
        }
        case 2: {
          showScore = false;
          break;
        }
        case 3:
        case 4: {
          showTarget = false;
          break;
        }
        case 5:
        case 6: {
          this.stepsUsed = this.levelTimeLimits[this.level];
          break;
        }
      }
      if (this.view.selectedIndex - 1 == 4 && (0 & 1 << this.view.languageIndex - 1) != 0x0) {
        this.stepsUsed = this.levelTimeLimits[this.level];
      }
    }
    this.drawHud(graphics, showLevel, showScore, showTarget, true, true, this.level, this.timeRemaining, this.stepsUsed, this.score, this.targetScore);
    this.timeRemaining = timeRemaining;
    this.stepsUsed = stepsUsed;
    long nextBlinkTime;
    if ((nextBlinkTime = System.currentTimeMillis()) > this.nextBlinkTime) {
      this.blinkOn = !this.blinkOn;
      this.nextBlinkTime = nextBlinkTime + 60L;
    }
  }
  
  /**
   * Stage intro HUD: while blinkOn, the last branch hides the stage number for selectedIndex 3 and
   * the move count for 4.
   */
  private void drawStageIntro(final Graphics graphics) {
    int n = 1;
    int n2 = 1;
    if (this.blinkOn) {
      if ((0 & 1 << this.view.languageIndex - 1) != 0x0) {
        switch (this.view.selectedIndex - 1) {
          case 3: {
            n = 0;
            break;
          }
          case 4: {
            n2 = 0;
            break;
          }
        }
      }
      else if ((0 & 1 << this.view.languageIndex - 1) != 0x0) {
        switch (this.view.selectedIndex - 1) {
          case 4: {
            n = 0;
            break;
          }
          case 5: {
            n2 = 0;
            break;
          }
        }
      }
      else {
        switch (this.view.selectedIndex - 1) {
          case 2: {
            n = 0;
            break;
          }
          case 3: {
            n2 = 0;
            break;
          }
        }
      }
    }
    this.drawStageHud(graphics, n != 0, n2 != 0);
    long nextBlinkTime;
    if ((nextBlinkTime = System.currentTimeMillis()) > this.nextBlinkTime) {
      this.blinkOn = !this.blinkOn;
      this.nextBlinkTime = nextBlinkTime + 60L;
    }
  }
  
  /**
   * Screen 5 draws the board with a message, text 28 for the first 16 ticks and text 29 after,
   * switching font when timer % 8 is below 3 and moving 0..7 pixels with timer.
   */
  private void drawLoss(final Graphics graphics) {
    this.drawScoreBars(graphics);
    this.drawFrame(graphics, 0, 0, false);
    this.prepareCells(0, 0);
    this.drawBlocks(graphics);
    this.currentFont = ((this.timer % 8 < 3) ? this.view.fontLarge : this.view.fontSelected);
    this.currentFont.drawAligned(graphics, this.view.texts[(this.timer < 16) ? 28 : 29], 120, this.menuY + 20 + this.timer % 8, 1);
  }
  
  /**
   * Entry cells: a block with delay 3, 2 or 1 shows frame 44, 45 or 46 and its colour at 0; blocks
   * with larger delays are not drawn yet.
   */
  private void drawCells(final Graphics graphics) {
    for (int i = 0; i < 9; ++i) {
      for (int j = 0; j < 9; ++j) {
        if (this.grid[i + 1][j + 1].left != 0) {
          switch (this.grid[i + 1][j + 1].bottom) {
            case 0: {
              this.drawBlock(graphics, this.boardX + j * 18, this.boardY + i * 18, this.grid[i + 1][j + 1].left - 1, 0, 0);
              break;
            }
            case 1: {
              this.drawBlock(graphics, this.boardX + j * 18, this.boardY + i * 18, 46, 0, 0);
              break;
            }
            case 2: {
              this.drawBlock(graphics, this.boardX + j * 18, this.boardY + i * 18, 45, 0, 0);
              break;
            }
            case 3: {
              this.drawBlock(graphics, this.boardX + j * 18, this.boardY + i * 18, 44, 0, 0);
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Results reveal: the heading, wrapped when wider than 162 pixels, shows from timer 0, and
   * labels and values appear as timer passes 0, 3, 6, 9, 12 and 15. Seconds show as m:ss, so 125
   * becomes 2:05.
   */
  private void drawResults(final Graphics graphics) {
    final int n = (240 - view.boardHSprite.frameWidth >> 1) + 5;
    final int n2 = 110 + view.boardCornerSprite.frameHeight;
    final int frameWidth = view.boardHSprite.frameWidth;
    final int lineHeight = currentFont.lineHeight;
    final BitmapFont font = view.fontMedium;
    int n3 = n2;
    if (this.timer >= 0) {
      final String s = view.texts[43];
      if (font.measureWidth(s) > 162) {
        final String[][] wrapText = ResourceUtil.wrapText(s, 162, 2, font);
        int n4 = n2;
        final String[] array = wrapText[0];
        for (int i = 0; i < array.length; ++i) {
          font.drawAligned(graphics, array[i], 120, n4, 1);
          n4 += lineHeight - 3;
        }
      }
      else {
        font.drawAligned(graphics, s, 120, n3, 1);
      }
    }
    final int n5 = n2 + (lineHeight - 3) * 2;
    if (this.timer > 0) {
      font.drawText(graphics, view.texts[44], n, n5);
      font.drawText(graphics, view.texts[45], n, n5 + (lineHeight - 3));
    }
    if (this.timer > 3) {
      this.drawNumber(graphics, n + frameWidth - 11, n5, this.bonusTotal, 3, false, 2);
    }
    final int n6 = n5 + (lineHeight - 3) * 3;
    if (this.timer > 6) {
      font.drawText(graphics, view.texts[46], n, n6);
      font.drawText(graphics, view.texts[47], n, n6 + (lineHeight - 3));
    }
    if (this.timer > 9) {
      this.drawNumber(graphics, n + frameWidth - 11, n6, this.comboCount, 3, false, 2);
    }
    final int n7 = n6 + (lineHeight - 3) * 3;
    if (this.timer > 12) {
      font.drawText(graphics, view.texts[48], n, n7);
    }
    if (this.timer > 15) {
      String s2;
      if ((s2 = Integer.toString(this.secondsElapsed % 60)).length() < 2) {
        s2 = "0" + s2;
      }
      font.drawAligned(graphics, new StringBuffer().append(this.secondsElapsed / 60).append(":").append(s2).toString(), n + frameWidth - 11, n7, 2);
    }
  }
  
  /**
   * Draw dispatch on screen; drawing screen 4 also sets hintEnabled, and screens without a case
   * draw nothing here.
   */
  private void drawCurrent(final Graphics graphics) {
    if (this.screen == 1) {
      this.drawLevelIntro(graphics);
    }
    else if (this.screen == 2) {
      this.drawStageIntro(graphics);
    }
    else if (this.screen == 5) {
      this.drawLoss(graphics);
    }
    else if (this.screen == 4) {
      this.hintEnabled = true;
      this.drawScoreBars(graphics);
      this.drawFrame(graphics, 0, 0, false);
      this.drawCells(graphics);
    }
    else if (this.screen == 7 || this.screen == 6) {
      this.drawBoard(graphics);
    }
    else if (this.screen == 11) {
      this.drawScoreBars(graphics);
      this.drawFrame(graphics, 0, 0, false);
      this.drawResults(graphics);
    }
    else if (this.screen == 14 || this.screen == 12) {
      this.drawBoard(graphics);
    }
  }
  
  /**
   * Draws the HUD and one normal block, frame 6 + block - 1, centred in a column of the given
   * width starting at x.
   */
  public final void drawIcon(final Graphics graphics, final int block, final int x, final int width, final int y) {
    this.drawScoreBars(graphics);
    this.drawBlock(graphics, (width - 18) / 2 + x, y, 6 + (block - 1), 0, 0);
  }
  
  public final void loadBackground(final int number) {
    // Every 5 levels or stages use a new background, cycling through 4. For example, number=12 gives
    // (11/5)%4=2. Load errors keep the old image.
    final int index = (number - 1) / 5 % 4;
    if (this.backgroundIndex != index) {
      System.gc();
      try {
        this.view.backgroundImage = ResourceUtil.loadImage((index == 0) ? "background" : ("background_" + index));
        if (this.mode == 2) {
          this.loadTopbarImage(index);
        }
        else {
          this.loadPuzzleBar(index);
        }
        this.backgroundIndex = index;
      }
      catch (Throwable t) {}
    }
  }
  static {
    DIRECTIONS = new int[][] { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }, { 0, 0 } };
    SCORE_STEPS = new int[] { 15,20, 20,23, 28, 35, -3, -3, -2, -2, 6,4 };
  }
}
