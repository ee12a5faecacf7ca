/*
 * Runs a single-canvas match-three game on MIDP. A background thread calls updateScreen and then
 * repaint every 110 ms, and both of them, like keyPressed, dispatch on the static screenState
 * code. Screen changes go through setScreen, which unloads the Resources images of the screen
 * being left and loads the ones the next screen draws, so each screen's paint code relies on
 * setScreen having run first. Play works on an 8 by 8 int board: keys swap neighbouring tiles,
 * paint detects and animates runs of three or more, and the update step refills emptied cells,
 * undoes swaps that matched nothing and checks the level goal. High scores, the reached level and
 * the refresh count persist as one RMS record, and background MIDI plays through one shared
 * Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MatchCanvas extends Canvas implements Runnable {
  /**
   * Current screen code read by setScreen, updateScreen, paint and keyPressed: 0 splash, 1 main
   * menu, 2 play, 3 help, 4 about, 6 game over, 8 pause menu, 9 stage clear, 11 continue, 12 high
   * scores, 13 mode select, 14 level countdown, 15 intro scroll, 16 music setting; 5 and 24 hand
   * painting to SplashScreen, and 7, 10 and 17 draw nothing.
   */
  public static byte screenState;
  /**
   * Screen that was active before the latest setScreen call. Help, about and music setting return
   * to it on code 7, so opening them from the pause menu brings the player back to the pause menu.
   */
  public static byte lastScreenState;
  /**
   * Absolute value of the last key code; keyReleased and hideNotify set it to zero.
   */
  public static int lastKey;
  /**
   * startRefreshCount is the number of board refreshes a level begins with, and refreshCount is
   * the number left; startLevel copies the first into the second, a clear of four or more tiles
   * adds one, and clearing a level carries what is left into the next level.
   */
  public static int startRefreshCount = 1;
  public static int refreshCount = 1;
  /**
   * score counts points in the current level against targetScore. totalScore runs across levels
   * and is rolled back to checkpointScore whenever a level starts; checkpointScore is updated when
   * the player leaves the stage clear screen.
   */
  public static int score = 0;
  public static int targetScore = 0;
  public static int level = 0;
  public static int checkpointScore = 0;
  public static int totalScore = 0;
  /**
   * Strip of ten equal-width digit glyphs used by drawHud; it is the last entry of
   * Resources.images and is loaded on entering play.
   */
  public static Image digitImage;
  /**
   * Vertical offset of the level banner. startLevel sets it to 195, which draws the panel 195
   * pixels up; drawLevelBanner slides it to -30 and back, and it ends at 196 so callers can tell a
   * finished slide from a fresh one.
   */
  public int panelOffset = 195;
  /**
   * Frame counter shared by the hold phase of drawLevelBanner and the message timeout of
   * drawCombo.
   */
  public int slideTimer = 0;
  /**
   * Main menu entries; onMainMenuKey maps each index 0 to 6 to an action, and wrapMenuIndex keeps
   * menuIndex inside this array.
   */
  public static final String[] menuLabels = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
  
  /**
   * Selected entry on whichever menu is showing; the main menu, pause menu and mode select each
   * wrap it to their own range, and entering the pause menu resets it to 0.
   */
  public static int menuIndex = 0;
  
  /**
   * Frame counter for the moving menu arrows, wrapped to zero long before it could overflow.
   */
  public static int arrowTick = 0;
  
  public static Image arrowImage = null;
  
  /**
   * Page of textLines shown on the help or about screen, eight lines per page.
   */
  public static int currentTextPage = 0;
  public static String[] textLines = null;
  
  /**
   * Cycles 0, 1, 2 once per update and selects one of images 16 to 18 as the animated highlight on
   * the pause and mode-select menus.
   */
  public static int blinkFrame = 0;
  
  /**
   * Page count computed by drawScrollableList; onScrollKey reads it so paging stops at the last
   * page.
   */
  private static int totalPages;
  
  /**
   * Messages drawn by drawCombo: index 0 when a refresh is asked for with none left, 1 to 5 for
   * clears of four to eight or more cells, and 6 while the refresh cooldown runs.
   */
  public static String[] praises = new String[] { "\u6ca1\u6709\u9053\u5177\u5566\uff01", "太棒了！", "酷毙了！", "真不是一般的强悍！", "\u54c7\u567b\uff0c\u4f60\u771f\u662f\u6211\u7684\u5076\u50cf\uff01", "饿滴神！天才啊！", "道具未冷却！" };
  
  /**
   * 1 plays background music and 0 keeps it silent; set from the splash sound choice and toggled
   * on the music setting screen.
   */
  public static byte musicOn = 0;
  
  public MIDlet midlet;
  
  /**
   * Cleared to end the run loop, after which the MIDlet is destroyed; paint also stops drawing
   * once it is false.
   */
  public static boolean running = true;
  
  /**
   * Set by hideNotify; while true, paint shows the pause picture and keyPressed only listens for
   * code 7 to resume.
   */
  public static boolean paused = false;
  
  public static Player midiPlayer;
  
  /**
   * True while the level banner slides in; drawLevelBanner clears it at the lowest point, and
   * entering game over or countdown sets it again.
   */
  public static boolean slidingIn = true;
  
  /**
   * Pixels the intro text has moved up so far; setScreen resets it on entering the intro.
   */
  public static int scrollOffset = 0;
  /**
   * Stays -1 until drawIntroScroll first measures text taller than its area, then holds the scroll
   * distance at which the intro ends.
   */
  private static int scrollEnd = -1;
  /**
   * Clip rectangle stored by saveClip and set back by restoreClip; there is only one slot, so a
   * second saveClip before restoreClip replaces the first.
   */
  private static int clipX = 0;
  private static int clipY = 0;
  private static int clipW = 0;
  
  private static int clipH = 0;
  /**
   * Centre heights of the four pause menu entries, computed on the first draw and kept afterwards.
   */
  public static int[] yPositions = null;
  
  /**
   * Small plain system font stored by every paint; setScreen passes it to wrapText, which
   * substitutes the same font when it is still null.
   */
  public static Font font = null;
  
  /**
   * Creates a MIDI Player from a resource path, returning null when Manager.createPlayer throws;
   * the player comes back unrealized.
   */
  private static Player loadMidi(String path) {
    Player player = null;
    try {
      InputStream inputStream = "".getClass().getResourceAsStream(path);
      player = Manager.createPlayer(inputStream, "audio/midi");
    } catch (MediaException e) {
    
    } catch (IOException e) {
      
    } 
    return player;
  }
  
  /**
   * Stops the shared player only when it is running, so with no player or a stopped one it does
   * nothing.
   */
  public static void stopMusic() {
    if (midiPlayer != null && midiPlayer.getState() == Player.STARTED)
      try {
        midiPlayer.stop();
      } catch (MediaException e) {} 
  }
  
  /**
   * Unlike stopMusic this releases the player, so the next playMusic has to load it again; the
   * pause menu's resume entry relies on that by calling playMusic(0).
   */
  public static void closeMusic() {
    if (midiPlayer != null) {
      stopMusic();
      midiPlayer.close();
      midiPlayer = null;
    } 
  }
  
  /**
   * With music off this stops any current player and returns. Otherwise index 0 picks the one
   * background track: the old player is closed and a new one is loaded, realized, prefetched and
   * started, so each call restarts the track from the beginning.
   */
  public static void playMusic(int index) {
    if (musicOn == 0) {
      try {
        if (midiPlayer != null)
          midiPlayer.stop(); 
      } catch (MediaException e) {
      
      } catch (IllegalStateException e) {}
      
      return;
    } 
    try {
      if (index <= 0) {
        String[] bgMidi = { "/bin/bg.mid" };
        if (midiPlayer != null) {
          midiPlayer.stop();
          midiPlayer.close();
          midiPlayer = null;
        } 
        midiPlayer = loadMidi(bgMidi[index]);
        midiPlayer.realize();
        midiPlayer.prefetch();
        // A loop count of -1 makes the Player repeat without end.
        midiPlayer.setLoopCount(-1);
        midiPlayer.start();
      } 
    } catch (MediaException e) {}
  }
  
  /**
   * Cleared tiles of kind goalTile in mode 1; checkLevelGoal needs goalCount of them besides the
   * score.
   */
  public int goalMatched = 0;
  
  /**
   * True while the pause menu asks to confirm the return to the main menu; code 6 confirms and
   * code 7 cancels.
   */
  public static boolean pauseConfirm = false;
  public static Image pauseImage;
  /**
   * Top five totals in descending order, filled by loadRecords and updated by saveRecords.
   */
  public static int[] highScores = new int[5];
  /**
   * Progress read from the record (level, refresh count and total score), applied when the player
   * continues.
   */
  public static int savedLevel, savedRefreshCount, savedTotalScore;
  /**
   * False makes the next initBoard fill every cell with a new random tile; resetBoard, the refresh
   * key and entering the countdown clear it.
   */
  public static boolean boardFilled = false;
  /**
   * Swap handshake: a swap key sets swapStarted, the next drawBoard turns it into swapPending,
   * drawExplosions in that same paint clears swapPending if the swap made a run, and otherwise the
   * following applySwap swaps back.
   */
  public boolean swapPending = false;
  public boolean swapStarted = false;
  /**
   * needsRefill is set when an explosion finishes and makes dropTiles fill the emptied cells;
   * hasCleared is true from removeMatches until then and blocks player keys and the cursor.
   */
  public boolean needsRefill = false, hasCleared = false;
  public int matchCount = 0;
  /**
   * matchRowCount and matchColCount are reset by findMatches and counted up by removeMatches, so
   * after a detection both equal the number of cells cleared; explodeFrame steps through the six
   * explosion images.
   */
  public int matchRowCount = 0, matchColCount = 0, explodeFrame = 0;
  /**
   * bonusRoll is the last draw of rollBonus; comboMultiplier is 2 after a cleared tile equalled
   * targetTile and goes back to 1 once scored.
   */
  public int bonusRoll = 0, comboMultiplier = 1;
  /**
   * Timer bar: barTick rises every play frame and drains the bar, barFill grows by 5 per scored
   * clear, and barValue is the combined length that ends the game once it goes negative.
   */
  public int barTick = 0, barFill = 0, barValue = 0;
  public int clearedCount = 0;
  /**
   * selectMode 0 moves the cursor and 1 swaps with a neighbour; swapDirection records which one (0
   * up, 1 down, 2 left, 3 right) so applySwap can swap back.
   */
  public int selectMode = 0, swapDirection = -1;
  public int tileBlink = 0;
  public int praiseIndex;
  /**
   * Sprite transform for the selected tile; in swap mode it alternates between 0 and 2, which is
   * Sprite.TRANS_MIRROR, so the tile flips every frame.
   */
  public int selectedTransform = 0;
  public boolean praiseShowing = false;
  public boolean bonusReady = false;
  /**
   * Mode 1 goal: clear goalCount tiles (level + 3) of kind goalTile (1 to 7).
   */
  public int goalCount = 0, goalTile = 0;
  public int praiseSign = 1;
  /**
   * The cursor addresses board[cursorX][cursorY], x across and y down; targetTile is the tile kind
   * that doubles the score of a clear.
   */
  public int cursorX, cursorY, targetTile;
  /**
   * Tile kinds 0 to 7, or -1 for an emptied cell; the first index is the horizontal cell and the
   * second the vertical one, each 28 pixels wide.
   */
  public int[][] board = new int[8][8];
  /**
   * 1 marks a cell that findMatches found in a run, -1 any other cell.
   */
  public int[][] matchMarks = new int[8][8];
  
  /**
   * Per-cell records written by removeMatches in scan order: the kind removed and its two board
   * indices; 64 entries cover a full board.
   */
  public int[] clearedTiles = new int[64];
  public int[] matchRows = new int[64];
  public int[] matchCols = new int[64];
  
  /**
   * Set when an explosion finishes; checkLevelGoal only advances a level after such a clear and
   * resets it when it does.
   */
  public boolean levelCleared = false;
  /**
   * Frames left before another board refresh is allowed; counted down on every play update and set
   * to 15 by a refresh.
   */
  public static int refreshCooldown = 0;
  
  /**
   * 0 plays for score alone; 1 also requires goalCount clears of goalTile.
   */
  public int gameMode = 0;
  
  /**
   * Guards startLevel so the countdown screen, which calls it on every update, sets the level up
   * once.
   */
  public boolean gameStarted = false;
  
  public static SplashScreen splashScreen;
  
  /**
   * Sets up full-screen drawing, loads the help texts, builds the splash helper at screen size and
   * starts on screen 0.
   */
  public MatchCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    HelpLoader.loadAll();
    splashScreen = new SplashScreen(Resources.screenWidth, Resources.screenHeight);
    SplashScreen.setKeyCodes(1, 2, 6, 7, 0);
    splashScreen.configure(true, false, midlet);
    setScreen((byte)0);
  }
  
  /**
   * Resets the clip to the whole screen before filling, so it also undoes any clip left by earlier
   * drawing.
   */
  public static final void fillBackground(Graphics g, int color) {
    g.setColor(color);
    g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
    g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
  }
  
  /**
   * Runs on each main menu update: key handlers move menuIndex freely and this wraps it, so -1
   * becomes 6 and 7 becomes 0; it also advances the highlight frame.
   */
  public final void wrapMenuIndex() {
    if (menuIndex < 0)
      menuIndex = menuLabels.length - 1; 
    if (menuIndex > menuLabels.length - 1)
      menuIndex = 0; 
    blinkFrame++;
    if (blinkFrame > 2)
      blinkFrame = 0; 
  }
  
  /**
   * Draws the title image, two arrows and the current label, which is red for entry 2. The left
   * arrow sits at centre - 43 plus arrowTick % 4 and the mirrored one at centre + 43 minus it, so
   * the pair closes in by up to 3 pixels and jumps back every four frames.
   */
  public final void drawMainMenu(Graphics g) {
    g.drawImage(Resources.images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
    if (menuIndex == 2) {
      g.setColor(16711680);
    } else {
      g.setColor(16764672);
    } 
    // The arrow image is loaded on the first draw and kept in this field, apart from the Resources
    // images that setScreen unloads.
    if (arrowImage == null)
      try {
        arrowImage = Image.createImage("/bin/arrow.png");
      } catch (IOException e) {} 
    arrowTick++;
    if (arrowTick > 9999999)
      arrowTick = 0; 
    g.drawImage(arrowImage, Resources.screenWidth / 2 - 40 + arrowTick % 4 - 3, 275, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, Resources.screenWidth / 2 + 40 - arrowTick % 4 + 3, 275, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawString(menuLabels[menuIndex], Resources.screenWidth / 2, 280, Graphics.BOTTOM | Graphics.HCENTER);
  }
  
  /**
   * Shows the current music state from options[musicOn] and, at bottom left, the label of the
   * other option, the one onMusicKey switches to.
   */
  public final void drawMusicMenu(Graphics g) {
    String[] options = { "\u5173\u95ed", "\u5f00\u542f" };
    fillBackground(g, 0);
    if (musicOn == 1) {
      drawButtons(g, "\u97f3\u4e50\uff1a " + options[musicOn], "\u5173\u95ed", "返回", 16764672);
    } else {
      drawButtons(g, "\u97f3\u4e50\uff1a " + options[musicOn], "\u5f00\u542f", "返回", 16764672);
    } 
  }
  
  /**
   * textLines was wrapped by setScreen on entering state 3, to 30 pixels less than the screen
   * width.
   */
  public final void drawHelpScreen(Graphics g) {
    fillBackground(g, 0);
    drawScrollableList(g, textLines);
    drawButtons(g, null, null, "返回", 16764672);
  }
  
  /**
   * Splits text into lines no wider than maxWidth, treating '|' and '&' as forced breaks; a
   * character that would overflow starts a new line. Returns null when no line comes out. Example:
   * "ab|cd" gives {"ab", "cd"}, and "a||b" gives {"a", "", "b"}, because every break stores the
   * buffer even when it is empty.
   */
  public static final String[] wrapText(String text, Font font, int maxWidth) {
    if (font == null)
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
    Vector lines = new Vector(10, 5);
    StringBuffer buffer = new StringBuffer();
    int textLen = text.length();
    int i;
    for (i = 0; i < textLen; i++) {
      char ch;
      if ((ch = text.charAt(i)) == '|' || ch == '&') {
        lines.addElement(buffer.toString());
        buffer.delete(0, buffer.length());
      } else {
        if (font.stringWidth(buffer.toString()) + font.charWidth(ch) > maxWidth) {
          lines.addElement(buffer.toString());
          buffer.delete(0, buffer.length());
        } 
        buffer.append(ch);
      } 
    } 
    // The loop always ends with i equal to textLen, so this only stores a non-empty remainder; a
    // trailing break adds no empty line.
    if (i == textLen && buffer.length() > 0)
      lines.addElement(buffer.toString()); 
    int lineCount;
    if ((lineCount = lines.size()) > 0) {
      String[] result = new String[lineCount];
      for (int j = 0; j < lineCount; j++)
        result[j] = (String)lines.elementAt(j); 
      return result;
    } 
    return null;
  }
  
  /**
   * Draws up to three labels: the first centred on the screen, the second at bottom left and the
   * third at bottom right; a null one is skipped.
   */
  public static final void drawButtons(Graphics g, String left, String middle, String right, int color) {
    g.setColor(color);
    if (left != null)
      g.drawString(left, Resources.screenWidth / 2, Resources.screenHeight / 2, Graphics.TOP | Graphics.HCENTER); 
    if (middle != null)
      g.drawString(middle, 5, Resources.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT); 
    if (right != null)
      g.drawString(right, Resources.screenWidth - 5, Resources.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT); 
  }
  
  /**
   * Shows eight lines per page. totalPages is (length - 1) / 8 + 1, so 17 lines make 3 pages; a
   * page out of range is wrapped by modulo (-1 becomes the last page), and each arrow appears only
   * when an earlier or later page exists.
   */
  private static void drawScrollableList(Graphics g, String[] items) {
    totalPages = (items.length - 1) / 8 + 1;
    if (currentTextPage >= totalPages || currentTextPage < 0)
      currentTextPage = (currentTextPage + totalPages) % totalPages; 
    int startIndex = currentTextPage * 8;
    Font font = g.getFont();
    g.setColor(16764672);
    for (int row = 0; row < 8 && startIndex + row < items.length; row++) {
      g.drawString(items[startIndex + row], Resources.screenWidth / 2, 25 + (font.getHeight() + 3) * row, Graphics.TOP | Graphics.HCENTER);
    } 
    if (currentTextPage != 0)
      g.drawString("<<", (Resources.screenWidth >>> 1) - 15, Resources.screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER); 
    if (currentTextPage != totalPages - 1)
      g.drawString(">>", (Resources.screenWidth >>> 1) + 15, Resources.screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER); 
  }
  
  /**
   * Same layout as help; textLines holds the about text laid out by setScreen.
   */
  public final void drawAboutScreen(Graphics g) {
    fillBackground(g, 0);
    drawScrollableList(g, textLines);
    drawButtons(g, null, null, "返回", 16764672);
  }
  
  public final void reloadRecords() {
    loadRecords();
  }
  
  /**
   * Lists the five stored totals, which reloadRecords refreshes from the store on every update of
   * this screen.
   */
  public final void drawHighScores(Graphics g) {
    fillBackground(g, 5520179);
    g.setColor(16711680);
    g.drawString("\u6e38\u620f\u79ef\u5206\u699c", Resources.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < highScores.length; i++)
      g.drawString("第" + (i + 1) + "名：" + highScores[i], Resources.screenWidth / 2 - 20, 50 + i * 30, Graphics.TOP | Graphics.HCENTER); 
    drawButtons(g, null, null, "返回", 16711680);
  }
  
  /**
   * Draws the level panel with level number, score and target, moved up by panelOffset, plus image
   * 51 on game over, and then moves the panel. Starting from 195, eight steps of -30 reach -45,
   * which is clamped to -30. The panel then holds until slideTimer passes 15 and rises 30 per
   * frame; after eight frames it passes 195 and is set to 196.
   */
  public final void drawLevelBanner(Graphics g) {
    g.drawImage(Resources.images[19], Resources.screenWidth / 2, Resources.screenHeight / 2 - 40 - panelOffset, Graphics.HCENTER | Graphics.VCENTER);
    Resources.drawOutlinedText(g, "第" + (level + 1) + "\u5173", 99, 77 - panelOffset, 16770048);
    Resources.drawOutlinedText(g, "" + score, 99, 112 - panelOffset, 16770048);
    Resources.drawOutlinedText(g, "" + targetScore, 99, 147 - panelOffset, 16770048);
    if (screenState == 6)
      g.drawImage(Resources.images[51], Resources.screenWidth / 2, Resources.screenHeight / 2 - 120 - panelOffset, Graphics.HCENTER | Graphics.VCENTER); 
    if (panelOffset > -30 && slidingIn) {
      panelOffset -= 30;
      if (panelOffset <= -30) {
        panelOffset = -30;
        slidingIn = false;
      } 
    } 
    if (!slidingIn) {
      slideTimer++;
      if (slideTimer > 15) {
        panelOffset += 30;
        if (panelOffset >= 195) {
          // 196 rather than 195 marks a finished slide; drawGameOver and drawCountdown wait for
          // exactly this value.
          panelOffset = 196;
          slideTimer = 0;
        } 
      } 
    } 
  }
  
  /**
   * Runs on every game-over update so that the next game gets a new board and a new startLevel
   * pass.
   */
  public final void resetBoard() {
    boardFilled = false;
    this.gameStarted = false;
  }
  
  /**
   * Shows the result over the play background; once the banner has slid away it clears the run and
   * the bar and returns to the main menu.
   */
  public final void drawGameOver(Graphics g) {
    g.drawImage(Resources.images[41], 0, 0, Graphics.TOP | Graphics.LEFT);
    drawHud(g);
    drawLevelBanner(g);
    if (panelOffset == 196) {
      score = 0;
      level = 0;
      this.barTick = 0;
      this.barFill = 0;
      this.barValue = 0;
      setScreen((byte)1);
    } 
  }
  
  public final void restartLevel() {
    startLevel();
  }
  
  /**
   * Shows the level number from the 43 by 47 frames of image 65: levels 0 to 12 use frame level +
   * 1 and higher levels cycle, so level 13 gives (14 % 13) + 1 = 2. Play starts when the banner
   * slide ends.
   */
  public final void drawCountdown(Graphics g) {
    g.drawImage(Resources.images[41], 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Resources.images[66], Resources.screenWidth / 2, 10 - panelOffset, Graphics.HCENTER | Graphics.VCENTER);
    g.drawRegion(Resources.images[65], 0, 0, 43, 47, Sprite.TRANS_NONE, 10, -15 - panelOffset, 0);
    int digitIndex = 0;
    if (level < 13) {
      digitIndex = level + 1;
    } else {
      digitIndex = (level + 1) % 13 + 1;
    } 
    g.drawRegion(Resources.images[65], 43 * digitIndex, 0, 43, 47, Sprite.TRANS_NONE, Resources.screenWidth - 55, -15 - panelOffset, 0);
    drawLevelBanner(g);
    if (panelOffset == 196) {
      // from the second level on, an unregistered game goes to the purchase dialog
      if (!SplashScreen.registered && level > 0) {
        this.gameStarted = false;
        setScreen((byte)24);
      } else {
        setScreen((byte)2);
      } 
    } 
  }
  
  /**
   * Scrolls the intro text up 2 pixels per frame, starting from the bottom of the text area under
   * image 2, or from a default area when that image is missing. Scrolling only happens while the
   * measured text height exceeds the area, and the first such frame fixes scrollEnd at text height
   * plus area height, so the last line leaves the top before the countdown starts. Text that fits
   * leaves scrollEnd at -1 and moves on at once.
   */
  public final void drawIntroScroll(Graphics g) {
    fillBackground(g, 0);
    int[] textRect = new int[4];
    if (Resources.images[2] != null) {
      g.drawImage(Resources.images[2], Resources.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      textRect[0] = 10;
      textRect[1] = Resources.images[2].getHeight();
      textRect[2] = Resources.screenWidth - 20;
      textRect[3] = Resources.screenHeight - Resources.images[2].getHeight() - 20;
    } else {
      textRect[0] = 10;
      textRect[1] = 20;
      textRect[2] = Resources.screenWidth - 20;
      textRect[3] = Resources.screenHeight - 20;
    } 
    int scrolledHeight;
    if ((scrolledHeight = drawWrappedText(g, Resources.introText, textRect[3] - scrollOffset, textRect, 0, 15842389)) > textRect[3]) {
      scrollOffset += 2;
      if (scrollEnd < 0)
        scrollEnd = scrolledHeight + textRect[3]; 
    } 
    // drawWrappedText has restored the clip it saved; this widens it again to the full screen for
    // the overlay and the skip label.
    g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
    g.drawImage(Resources.images[67], Resources.screenWidth / 2, textRect[1], Graphics.TOP | Graphics.HCENTER);
    g.setColor(16777215);
    g.drawString("\u8df3\u8fc7", Resources.screenWidth, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    if (scrollOffset >= scrollEnd)
      setScreen((byte)14); 
  }
  
  /**
   * Draws text into region {x, y, width, height} under a clip, breaking on '|' or '&' and when the
   * estimated width exceeds region[2]. The width is estimated as one sample glyph's width per
   * character, not measured from the real characters. Each line is drawn yOffset below its slot,
   * slots step by font height + 1, and the return value is the total, so 3 lines with a 12-pixel
   * font give 39.
   */
  public static final int drawWrappedText(Graphics g, String text, int yOffset, int[] region, int anchor, int color) {
    int lineX = 0;
    int finalHeight = 0;
    String lineText = null;
    int lineY = region[1];
    int maxWidth = region[2];
    int charWidth = 0;
    int savedIndex = 0;
    int[] offsets = null;
    saveClip(g);
    g.setClip(region[0], region[1], region[2], region[3]);
    for (int k = 0; k < text.length(); k++) {
      charWidth += g.getFont().stringWidth("宽");
      if (text.charAt(k) == '&' || text.charAt(k) == '|') {
        lineText = text.substring(savedIndex, k);
        charWidth = 0;
        savedIndex = k + 1;
      } else {
        if (charWidth > maxWidth) {
          // Decrementing k makes the overflowing character be read again as the first character of
          // the next line.
          lineText = text.substring(savedIndex, --k + 1);
          charWidth = 0;
          savedIndex = k + 1;
        } else if (k == text.length() - 1) {
          lineText = text.substring(savedIndex, k + 1);
          charWidth = 0;
        } 
      } 
      if (lineText != null) {
        offsets = alignRect(region, anchor);
        lineX = offsets[0];
        g.setColor(color);
        g.drawString(lineText, lineX, lineY + yOffset, anchor);
        finalHeight = lineY = lineY + (g.getFont().getHeight() + 1);
        lineText = null;
      } 
    } 
    restoreClip(g);
    return finalHeight - region[1];
  }
  
  /**
   * Returns the drawString anchor point for region: x moves by half the width for HCENTER or by
   * the full width for RIGHT, and y by the height for BOTTOM. Region {10, 20, 200, 100} with
   * HCENTER gives (110, 20).
   */
  public static final int[] alignRect(int[] region, int anchor) {
    int[] point = new int[2];
    point[0] = region[0];
    point[1] = region[1];
    if ((anchor & Graphics.BOTTOM) != 0)
      point[1] = point[1] + region[3]; 
    if ((anchor & Graphics.HCENTER) != 0) {
      point[0] = point[0] + (region[2] >> 1);
    } else if ((anchor & Graphics.RIGHT) != 0) {
      point[0] = point[0] + region[2];
    } 
    return point;
  }
  
  /**
   * Stores the current clip in the single static slot that restoreClip reads.
   */
  public static final void saveClip(Graphics g) {
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
  }
  
  public static final void restoreClip(Graphics g) {
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  /**
   * Runs on each continue-screen update, so a continued game always resumes in mode 0.
   */
  public final void resetGameMode() {
    this.gameMode = 0;
  }
  
  /**
   * A saved level above 0 goes straight to the countdown; otherwise a message is shown until code
   * 7.
   */
  public final void drawNoSaves(Graphics g) {
    if (level > 0) {
      setScreen((byte)14);
    } else {
      fillBackground(g, 0);
      drawButtons(g, "\u6ca1\u6709\u5b58\u6863\uff01", null, "返回", 16764672);
    } 
  }
  
  /**
   * Wraps the pause menu's four entries, 0 to 3, and advances the highlight frame.
   */
  public final void wrapOptionIndex() {
    if (menuIndex > 3)
      menuIndex = 0; 
    if (menuIndex < 0)
      menuIndex = 3; 
    blinkFrame++;
    if (blinkFrame > 2)
      blinkFrame = 0; 
  }
  
  /**
   * In confirm mode only the question and its two labels are drawn. Otherwise the four entries sit
   * 30 pixels apart around mid-height minus 20, each drawn with image 52 + 2i, and the selected
   * one is drawn again with 53 + 2i and the blinking overlay.
   */
  public final void drawPauseMenu(Graphics g) {
    fillBackground(g, 0);
    if (pauseConfirm) {
      drawButtons(g, "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u786e\u5b9a", "返回", 16764672);
    } else {
      g.drawImage(Resources.images[41], 0, 0, Graphics.TOP | Graphics.LEFT);
      drawHud(g);
      if (yPositions == null) {
        yPositions = new int[4];
        yPositions[0] = Resources.screenHeight / 2 - 20 - 45;
        yPositions[1] = Resources.screenHeight / 2 - 20 - 15;
        yPositions[2] = Resources.screenHeight / 2 - 20 + 15;
        yPositions[3] = Resources.screenHeight / 2 - 20 + 45;
      } 
      for (int i = 0; i < 4; i++)
        g.drawImage(Resources.images[52 + i * 2], Resources.screenWidth / 2, yPositions[i], Graphics.HCENTER | Graphics.VCENTER); 
      g.drawImage(Resources.images[53 + menuIndex * 2], Resources.screenWidth / 2, yPositions[menuIndex], Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(Resources.images[16 + blinkFrame], Resources.screenWidth / 2, yPositions[menuIndex], Graphics.HCENTER | Graphics.VCENTER);
    } 
  }
  
  /**
   * Reads record 1 of the "ddpData" store as eight big-endian ints: five high scores, then saved
   * level, refresh count and total score. With no store every value is zeroed. A record too short
   * to read, such as the one-byte placeholder saveRecords creates, ends in the swallowed
   * exception, so fields not yet read keep their earlier values.
   */
  public static final void loadRecords() {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("ddpData", false);
    } catch (RecordStoreFullException e) {
    
    } catch (RecordStoreNotFoundException e) {
    
    } catch (RecordStoreException e) {
    
    } 
    if (recordStore == null) {
      for (int n = 0; n < 5; n++)
        highScores[n] = 0; 
      savedLevel = 0;
      savedRefreshCount = 0;
      savedTotalScore = 0;
      return;
    } 
    try {
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
      int i;
      for (i = 0; i < 5; i++)
        highScores[i] = dataInputStream.readInt(); 
      savedLevel = dataInputStream.readInt();
      savedRefreshCount = dataInputStream.readInt();
      savedTotalScore = dataInputStream.readInt();
      dataInputStream.close();
      recordStore.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  /**
   * Opens the store or creates it with a placeholder record 1, inserts totalScore into highScores
   * and rewrites record 1 in the layout loadRecords reads, using the level and refresh count
   * passed in.
   */
  public final void saveRecords(int levelScore, int level, int startRefreshCount) {
    RecordStore recordStore1 = null;
    try {
      recordStore1 = RecordStore.openRecordStore("ddpData", false);
    } catch (Exception e) {} 
    if (recordStore1 == null) {
      try {
        recordStore1 = RecordStore.openRecordStore("ddpData", true);
        if (recordStore1.getNumRecords() == 0)
          recordStore1.addRecord(new byte[] { 0 }, 0, 1); 
        loadRecords();
      } catch (RecordStoreFullException e) {
      
      } catch (RecordStoreNotFoundException e) {
      
      } catch (RecordStoreException e) {}
    } 
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      int i, j;
      try {
        // Insertion into the descending list: the first entry not above totalScore and every entry
        // after it move down one, and the last drops off. {500, 300, 200, 0, 0} with 300 becomes
        // {500, 300, 300, 200, 0}.
        for (i = 0; i < highScores.length; i++) {
          if (totalScore >= highScores[i]) {
            for (j = highScores.length - 2; j >= i; j--)
              highScores[j + 1] = highScores[j]; 
            highScores[i] = totalScore;
            break;
          } 
        } 
        for (j = 0; j < 5; j++)
          dataOutputStream.writeInt(highScores[j]); 
        dataOutputStream.writeInt(level);
        dataOutputStream.writeInt(startRefreshCount);
        dataOutputStream.writeInt(totalScore);
      } catch (IOException ioException) {}
      dataOutputStream.close();
      byte[] records = byteArrayOutputStream.toByteArray();
      recordStore1.setRecord(1, records, 0, records.length);
      recordStore1.closeRecordStore();
      byteArrayOutputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Shows the clear screen over the play background with the bar and HUD; onStageClearKey waits
   * for the 5 key.
   */
  public final void drawStageClear(Graphics g) {
    String text = "按5键进入下一关";
    g.drawImage(Resources.images[41], 0, 0, Graphics.TOP | Graphics.LEFT);
    drawProgressBar(g);
    drawHud(g);
    g.drawImage(Resources.images[48], 0, 90, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Resources.images[49], 85, 100, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Resources.images[50], Resources.screenWidth / 2, 60, Graphics.HCENTER | Graphics.VCENTER);
    Resources.drawOutlinedText(g, text, Resources.screenWidth / 2 - 50, 200, 12320545);
  }
  
  public final void advanceBlink() {
    blinkFrame++;
    if (blinkFrame > 2)
      blinkFrame = 0; 
  }
  
  /**
   * Two mode entries 30 pixels apart above mid-height; images 60 and 61 are the plain entries and
   * 62 + menuIndex the selected one.
   */
  public final void drawModeSelect(Graphics g) {
    fillBackground(g, 2039583);
    int selectHeight = Resources.images[60].getHeight();
    int yStart = Resources.screenHeight / 2 - selectHeight;
    int xStart = Resources.screenWidth / 2;
    int step = 30;
    int i;
    for (i = 0; i <= 1; i++)
      g.drawImage(Resources.images[60 + i], xStart, yStart + i * step, Graphics.HCENTER | Graphics.VCENTER); 
    g.drawImage(Resources.images[62 + menuIndex], xStart, yStart + menuIndex * step, Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(Resources.images[16 + blinkFrame], xStart, yStart + menuIndex * step, Graphics.HCENTER | Graphics.VCENTER);
    drawButtons(g, null, "\u786e\u5b9a", "返回", 16764672);
  }
  
  /**
   * Runs on every countdown update but acts once per level because of gameStarted. It resets swap,
   * match and bar-timer state, sets the target to 400 + 50 times the level (level 2 needs 500),
   * restores totalScore to the checkpoint and, in mode 1, picks a goal of level + 3 tiles of a
   * random kind from 1 to 7.
   */
  public final void startLevel() {
    if (!this.gameStarted) {
      Random rnd = new Random();
      refreshCount = startRefreshCount;
      this.needsRefill = false;
      this.swapPending = false;
      this.swapStarted = false;
      this.bonusReady = false;
      this.hasCleared = false;
      this.matchRowCount = 0;
      this.matchColCount = 0;
      this.explodeFrame = 0;
      this.tileBlink = 0;
      this.matchCount = 0;
      this.bonusRoll = 0;
      this.cursorX = 0;
      this.cursorY = 0;
      this.selectMode = 0;
      this.swapDirection = -1;
      this.targetTile = 0;
      this.barTick = 0;
      score = 0;
      goalMatched = 0;
      totalScore = checkpointScore;
      panelOffset = 195;
      targetScore = 400 + level * 50;
      if (this.gameMode == 1) {
        this.goalCount = level + 3;
        this.goalTile = Math.abs(rnd.nextInt() % 7) + 1;
      } 
      this.gameStarted = true;
    } 
  }
  
  /**
   * Fills all 64 cells with random kinds 0 to 7 when boardFilled is false; a new board can already
   * hold runs, which the next paint's findMatches detects.
   */
  private void initBoard() {
    Random rnd = new Random();
    if (!boardFilled) {
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          this.board[row][col] = Math.abs(rnd.nextInt() % 8);
          this.matchMarks[row][col] = -1;
        } 
      } 
      boardFilled = true;
    } 
  }
  
  /**
   * Scans every cell for runs of three or more equal values forward along the first index
   * (rightward) and along the second (downward). streak counts the equal neighbours after the
   * cell, so streak 2 means three in a line, and all streak + 1 cells get marked. Cells in the
   * last two positions of an axis cannot start a run along it. Any find is handed to
   * removeMatches, and the method returns true.
   */
  public final boolean findMatches() {
    int streak = 0;
    this.matchRowCount = 0;
    this.matchColCount = 0;
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        if (row < 6) {
          // Emptied cells hold -1 and compare equal as well, so a cleared run is detected again on
          // later frames until dropTiles refills it; this is what keeps drawExplosions animating
          // over several frames.
          for (int k = 1; k < 8 - row && this.board[row][col] == this.board[row + k][col]; k++)
            streak++; 
          if (streak > 1) {
            this.matchCount++;
            for (int i = 0; i < streak + 1; i++)
              this.matchMarks[row + i][col] = 1; 
          } 
          streak = 0;
        } 
        if (col < 6) {
          for (int k = 1; k < 8 - col && this.board[row][col] == this.board[row][col + k]; k++)
            streak++; 
          if (streak > 1) {
            this.matchCount++;
            for (int i = 0; i < streak + 1; i++)
              this.matchMarks[row][col + i] = 1; 
          } 
          streak = 0;
        } 
      } 
    } 
    // matchCount only works as a found flag here and is cleared before returning.
    if (this.matchCount > 0) {
      this.matchCount = 0;
      removeMatches();
      return true;
    } 
    return false;
  }
  
  /**
   * Moves every marked cell into the record arrays, empties it to -1, unmarks it and sets
   * hasCleared. Then, for cleared kinds other than -1, a targetTile match doubles the next score
   * and a goalTile match in mode 1 counts toward the goal.
   */
  public final void removeMatches() {
    this.clearedCount = 0;
    int row;
    for (row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        if (this.matchMarks[row][col] == 1) {
          this.hasCleared = true;
          this.matchMarks[row][col] = -1;
          this.matchRows[this.matchRowCount++] = row;
          this.matchCols[this.matchColCount++] = col;
          this.clearedTiles[this.clearedCount++] = this.board[row][col];
          this.board[row][col] = -1;
        } 
      } 
    } 
    for (row = 0; row < this.clearedCount; row++) {
      if (this.clearedTiles[row] != -1) {
        if (this.clearedTiles[row] == this.targetTile) {
          this.comboMultiplier = 2;
          this.bonusReady = false;
        } 
        if (this.clearedTiles[row] == this.goalTile && this.gameMode == 1) {
          goalMatched++;
        } 
      } 
    } 
  }
  
  /**
   * When a refill is due, each emptied cell is filled by shifting the cells before it along the
   * second index one step down the screen and putting a new random kind at index 0. Scanning from
   * index 0 upward handles stacked gaps: A, B, -1, -1 becomes r1, A, B, -1 and then r2, r1, A, B.
   */
  public final void dropTiles() {
    if (this.needsRefill) {
      Random rnd = new Random();
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 8; col++) {
          if (this.board[row][col] == -1) {
            int k = col;
            while (k > -1) {
              if (k == 0) {
                this.board[row][0] = Math.abs(rnd.nextInt() % 8);
                break;
              } 
              this.board[row][k] = this.board[row][k - 1];
              k--;
            } 
          } 
        } 
      } 
      this.needsRefill = false;
    } 
  }
  
  /**
   * Acts only on a pending swap. If the swapped board has a run, findMatches has already started
   * the clear; otherwise the cursor tile is swapped back with the neighbour given by swapDirection
   * and the cursor returns to move mode.
   */
  public final void applySwap() {
    if (!this.swapPending || findMatches())
      return; 
    // no match was made: swap the tiles back
    switch (this.swapDirection) {
      case 2:
        {
          int k = this.board[this.cursorX][this.cursorY];
          this.board[this.cursorX][this.cursorY] = this.board[this.cursorX - 1][this.cursorY];
          this.board[this.cursorX - 1][this.cursorY] = k;
        }
        this.selectMode = 0;
        this.swapDirection = -1;
        break;
      case 3:
        {
          int k = this.board[this.cursorX][this.cursorY];
          this.board[this.cursorX][this.cursorY] = this.board[this.cursorX + 1][this.cursorY];
          this.board[this.cursorX + 1][this.cursorY] = k;
        }
        this.selectMode = 0;
        this.swapDirection = -1;
        break;
      case 0:
        {
          int k = this.board[this.cursorX][this.cursorY];
          this.board[this.cursorX][this.cursorY] = this.board[this.cursorX][this.cursorY - 1];
          this.board[this.cursorX][this.cursorY - 1] = k;
        }
        this.selectMode = 0;
        this.swapDirection = -1;
        break;
      case 1:
        {
          int k = this.board[this.cursorX][this.cursorY];
          this.board[this.cursorX][this.cursorY] = this.board[this.cursorX][this.cursorY + 1];
          this.board[this.cursorX][this.cursorY + 1] = k;
        }
        this.selectMode = 0;
        this.swapDirection = -1;
        break;
    } 
    this.swapPending = false;
    this.swapStarted = false;
  }
  
  /**
   * Adds multiplier × n × (5 + 5 × (n - 3)) points, where n is the cell count of the last
   * detection: 3 cells give 15, 4 give 40 and 5 give 75, doubled after a targetTile clear. Clears
   * of four or more cells also grant a refresh.
   */
  public final void scoreMatches() {
    score += this.comboMultiplier * this.matchRowCount * (5 + (this.matchRowCount - 3) * 5);
    totalScore += this.comboMultiplier * this.matchRowCount * (5 + (this.matchRowCount - 3) * 5);
    this.barFill += 5;
    if (this.matchRowCount > 3)
      refreshCount++; 
    this.comboMultiplier = 1;
  }
  
  /**
   * Draws a value from 0 to 49 while no bonus is ready; any value from 41 to 49 sets bonusReady,
   * which a targetTile clear resets.
   */
  public final void rollBonus() {
    if (!this.bonusReady) {
      this.bonusRoll = Math.abs((new Random()).nextInt() % 50);
      if (this.bonusRoll > 40)
        this.bonusReady = true; 
    } 
  }
  
  /**
   * Waits while a message is shown. Mode 0 advances once the score reaches the target after a
   * finished clear and saves progress if the new level is beyond the saved one; mode 1 also needs
   * goalCount goal tiles and does not save. A negative bar value ends the game.
   */
  public final void checkLevelGoal() {
    if (!this.praiseShowing) {
      if (score >= targetScore && this.levelCleared && this.gameMode == 0) {
        level++;
        startRefreshCount = refreshCount;
        setScreen((byte)9);
        // Reloads the record first so savedLevel reflects the store before the comparison.
        loadRecords();
        if (level > savedLevel)
          saveRecords(score, level, startRefreshCount); 
        this.levelCleared = false;
      } 
      if (score >= targetScore && this.levelCleared && this.gameMode == 1 && goalMatched >= this.goalCount) {
        level++;
        startRefreshCount = refreshCount;
        setScreen((byte)9);
        this.levelCleared = false;
      } 
      if (this.barValue < 0)
        setScreen((byte)6); 
    } 
  }
  
  /**
   * The cooldown is counted down unconditionally, so it goes below zero between refreshes; the
   * refresh key only tests whether it is positive.
   */
  public final void updateGame() {
    refreshCooldown--;
    initBoard();
    dropTiles();
    applySwap();
    rollBonus();
    checkLevelGoal();
  }
  
  public final void drawBackground(Graphics g) {
    g.drawImage(Resources.images[41], 0, 0, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Draws each non-empty cell from image 20 + kind at 28-pixel steps, with the cursor cell drawn
   * using selectedTransform. A swap made by a key since the last paint becomes pending here, so
   * applySwap only judges it after it has been drawn once.
   */
  public final void drawBoard(Graphics g) {
    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        if (this.board[row][col] != -1)
          if (row == this.cursorX && col == this.cursorY) {
            g.drawRegion(Resources.images[this.board[this.cursorX][this.cursorY] + 20], 0, 0, 28, 28, this.selectedTransform, 0 + this.cursorX * 28, 0 + this.cursorY * 28, Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(Resources.images[this.board[row][col] + 20], 0 + row * 28, 0 + col * 28, Graphics.TOP | Graphics.LEFT);
          }  
      } 
    } 
    if (this.swapStarted)
      this.swapPending = true; 
    if (this.selectMode == 1) {
      this.selectedTransform += 2;
      if (this.selectedTransform > 2)
        this.selectedTransform = 0; 
    } else {
      this.selectedTransform = 0;
    } 
  }
  
  /**
   * While findMatches reports runs, emptied cells still in line included, this draws explosion
   * frame explodeFrame over each recorded cell. After frames 0 to 5 it scores the clear, asks for
   * a refill and flags the clear for checkLevelGoal.
   */
  public final void drawExplosions(Graphics g) {
    if (findMatches()) {
      this.swapPending = false;
      for (int i = 0; i < this.matchRowCount; i++)
        g.drawImage(Resources.images[28 + this.explodeFrame], 0 + this.matchRows[i] * 28 + 14, 0 + this.matchCols[i] * 28 + 14, Graphics.HCENTER | Graphics.VCENTER); 
      this.explodeFrame++;
      if (this.explodeFrame > 5) {
        scoreMatches();
        this.explodeFrame = 0;
        this.hasCleared = false;
        this.needsRefill = true;
        this.swapDirection = -1;
        this.levelCleared = true;
      } 
      this.selectMode = 0;
    } 
  }
  
  /**
   * A clear of more than three cells shows message n - 3, capped at 5, unless the cooldown message
   * 6 is showing. slideTimer runs every frame whether or not a message is up, so a message is
   * hidden at the next pass of 15, which can come sooner than 16 frames after it appeared.
   */
  public final void drawCombo(Graphics g) {
    if (this.matchRowCount > 3 && this.praiseIndex != 6) {
      this.praiseShowing = true;
      this.praiseSign = 1;
      this.praiseIndex = this.matchRowCount - 3;
      if (this.praiseIndex > 5)
        this.praiseIndex = 5; 
    } 
    if (this.praiseSign == -1 && this.praiseShowing)
      Resources.drawOutlinedText(g, praises[0], 3, 233, 16711680); 
    if (this.praiseSign == 1 && this.praiseShowing)
      Resources.drawOutlinedText(g, praises[this.praiseIndex], 3, 233, 16711680); 
    this.slideTimer++;
    if (this.slideTimer > 15) {
      this.slideTimer = 0;
      this.praiseShowing = false;
    } 
  }
  
  /**
   * Drawn only while no clear is in progress; images 34 to 36 mark move mode and 37 to 39 swap
   * mode, cycling every frame.
   */
  public final void drawCursor(Graphics g) {
    if (!this.hasCleared) {
      if (this.selectMode == 0) {
        g.drawImage(Resources.images[34 + this.tileBlink], 0 + this.cursorX * 28 + 14, 0 + this.cursorY * 28 + 14, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        g.drawImage(Resources.images[37 + this.tileBlink], 0 + this.cursorX * 28 + 14, 0 + this.cursorY * 28 + 14, Graphics.HCENTER | Graphics.VCENTER);
      } 
      this.tileBlink++;
      if (this.tileBlink > 2)
        this.tileBlink = 0; 
    } 
  }
  
  /**
   * The bar length is barFill + 250 - barTick / 2, capped at 250 by trimming barFill, and scaled
   * to image 40's width. With barTick 100 and barFill 80 the offset is 200, barFill is trimmed to
   * 50 and the bar is full; with barFill 0 it turns negative at barTick 502, which checkLevelGoal
   * turns into game over. barTick only advances on the play screen.
   */
  public final void drawProgressBar(Graphics g) {
    int offset = 250 - this.barTick / 2;
    if (this.barFill + offset > 250)
      this.barFill = 250 - offset; 
    this.barValue = this.barFill + offset;
    int height = Resources.images[40].getHeight();
    int scale = Resources.images[40].getWidth() * this.barValue / 250;
    g.drawRegion(Resources.images[40], 0, 0, scale, height, Sprite.TRANS_NONE, 3, 226, 0);
    if (screenState == 2)
      this.barTick++; 
  }
  
  /**
   * Shows the refreshes left beside image 47.
   */
  public final void drawRefreshCount(Graphics g) {
    g.drawImage(Resources.images[47], 160, 250, Graphics.TOP | Graphics.RIGHT);
    Resources.drawOutlinedText(g, "× " + refreshCount, 162, 255, 8191989);
  }
  
  /**
   * With the digit strip, numbers go through Resources.drawNumber, and scoreWidth, half the pixel
   * width of the score's digits, places the slash and the target after the score. With 8-pixel
   * digits and score 120: scoreWidth is 12, the slash is at x 66 and the target at x 72. Without
   * the strip, plain outlined text is drawn.
   */
  public final void drawHud(Graphics g) {
    if (digitImage != null) {
      int digitWidth = digitImage.getWidth() / 10;
      int digitHeight = digitImage.getHeight();
      int digitCount = (score + "").length();
      int scoreWidth = digitCount * digitWidth >> 1;
      Resources.drawNumber(g, digitImage, score + "", new int[] { 0, 42, 263, scoreWidth << 1, digitHeight });
      Resources.drawOutlinedText(g, "/", 42 + scoreWidth + 12, 257, 8191989);
      Resources.drawNumber(g, digitImage, targetScore + "", new int[] { 0, 42 + scoreWidth + 18, 263, scoreWidth << 1, digitHeight });
      Resources.drawNumber(g, digitImage, totalScore + "", new int[] { 0, 42, 301, scoreWidth << 1, digitHeight });
    } else {
      Resources.drawOutlinedText(g, score + "/" + targetScore, 42, 263, 8191989);
      Resources.drawOutlinedText(g, "" + totalScore, 42, 303, 8191989);
    } 
    if (this.gameMode == 1)
      Resources.drawOutlinedText(g, Resources.tileNames[this.goalTile] + ": " + goalMatched + " / " + this.goalCount, 120, 297, 16711935); 
  }
  
  /**
   * The board is drawn before the explosions and the cursor, so both lie over the tiles.
   */
  public final void drawGame(Graphics g) {
    drawBackground(g);
    drawBoard(g);
    drawExplosions(g);
    drawCursor(g);
    drawProgressBar(g);
    drawRefreshCount(g);
    drawHud(g);
    drawCombo(g);
    g.setColor(8191989);
    g.drawString("\u83dc\u5355", Resources.screenWidth - 3, Resources.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
  }
  
  /**
   * Ignored while a clear is in progress. Codes 1 to 4 and the 2, 8, 4, 6 number keys move the
   * cursor in move mode, or in swap mode swap with that neighbour unless the cursor is at the
   * edge; 5 toggles the mode, 7 opens the pause menu and keypad 1 asks for a board refresh.
   */
  private void onGameKey(int key) {
    lastKey = key;
    if (!this.hasCleared) {
      switch (lastKey) {
        case 1:
        case KEY_NUM2:
          if (this.selectMode == 0) {
            this.cursorY--;
            break;
          } 
          if (this.selectMode == 1 && this.cursorY > 0) {
            this.swapDirection = 0;
            this.swapStarted = true;
            int k = this.board[this.cursorX][this.cursorY];
            this.board[this.cursorX][this.cursorY] = this.board[this.cursorX][this.cursorY - 1];
            this.board[this.cursorX][this.cursorY - 1] = k;
          } 
          break;
        case 2:
        case KEY_NUM8:
          if (this.selectMode == 0) {
            this.cursorY++;
            break;
          } 
          if (this.selectMode == 1 && this.cursorY < 7) {
            this.swapDirection = 1;
            this.swapStarted = true;
            int k = this.board[this.cursorX][this.cursorY];
            this.board[this.cursorX][this.cursorY] = this.board[this.cursorX][this.cursorY + 1];
            this.board[this.cursorX][this.cursorY + 1] = k;
          } 
          break;
        case 3:
        case KEY_NUM4:
          if (this.selectMode == 0)
            this.cursorX--; 
          if (this.selectMode == 1 && this.cursorX > 0) {
            this.swapDirection = 2;
            this.swapStarted = true;
            int k = this.board[this.cursorX][this.cursorY];
            this.board[this.cursorX][this.cursorY] = this.board[this.cursorX - 1][this.cursorY];
            this.board[this.cursorX - 1][this.cursorY] = k;
          } 
          break;
        case 4:
        case KEY_NUM6:
          if (this.selectMode == 0) {
            this.cursorX++;
            break;
          } 
          if (this.selectMode == 1 && this.cursorX < 7) {
            this.swapDirection = 3;
            this.swapStarted = true;
            int k = this.board[this.cursorX][this.cursorY];
            this.board[this.cursorX][this.cursorY] = this.board[this.cursorX + 1][this.cursorY];
            this.board[this.cursorX + 1][this.cursorY] = k;
          } 
          break;
        case 5:
        case KEY_NUM5:
          this.selectMode++;
          if (this.selectMode > 1)
            this.selectMode = 0; 
          break;
        case 7:
          setScreen((byte)8);
          break;
        // A refresh during the cooldown only shows message 6. Otherwise one refresh is spent and
        // the board is refilled; if none were left, the count is set back to 0 and message 0 is
        // shown.
        case KEY_NUM1:
          if (refreshCooldown > 0) {
            this.praiseShowing = true;
            this.praiseSign = 1;
            this.praiseIndex = 6;
          } else {
            refreshCount--;
            if (refreshCount >= 0) {
              refreshCooldown = 15;
              boardFilled = false;
            } else {
              refreshCount = 0;
              this.praiseSign = -1;
              this.praiseShowing = true;
            } 
          } 
          break;
        default:
          break;
      } 
      // cursor wraps around the board edges
      if (this.cursorY < 0) {
        this.cursorY = 7;
        // Each key changes only one axis, so returning after the first correction skips no needed
        // check.
        return;
      } 
      if (this.cursorY > 7) {
        this.cursorY = 0;
        return;
      } 
      if (this.cursorX < 0) {
        this.cursorX = 7;
        return;
      } 
      if (this.cursorX > 7)
        this.cursorX = 0; 
    } 
  }
  
  /**
   * Codes 3 and 4 and keys 4 and 6 step menuIndex, which wrapMenuIndex wraps on the next update;
   * codes 5 and 6 and the 5 key open the selected entry. Entry 2 hands over to
   * SplashScreen.openPlatformUrl and can stop the run loop through running.
   */
  private void onMainMenuKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case 3:
      case KEY_NUM4:
        menuIndex--;
        break;
    } 
    switch (lastKey) {
      case 4:
      case KEY_NUM6:
        menuIndex++;
        break;
    } 
    switch (lastKey) {
      case 5:
      case KEY_NUM5:
      case 6:
        switch (menuIndex) {
          case 0:
            setScreen((byte)13);
            break;
          case 1:
            setScreen((byte)11);
            break;
          case 3:
            setScreen((byte)3);
            break;
          case 4:
            setScreen((byte)4);
            break;
          case 2:
            SplashScreen.openPlatformUrl(false);
            running = SplashScreen.moreGamesVisible;
            break;
          case 5:
            setScreen((byte)16);
            break;
          case 6:
            setScreen((byte)5);
            break;
        } 
        break;
    } 
  }
  
  /**
   * Pages through help or about text between 0 and totalPages - 1; code 7 resets the page and
   * returns to the previous screen.
   */
  private void onScrollKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case 3:
      case KEY_NUM4:
        if (currentTextPage > 0)
          currentTextPage--; 
        break;
    } 
    switch (lastKey) {
      case 4:
      case KEY_NUM6:
        if (currentTextPage < totalPages - 1) {
          currentTextPage++;
          break;
        } 
        break;
    } 
    switch (lastKey) {
      case 7:
        currentTextPage = 0;
        setScreen(lastScreenState);
        break;
    } 
  }
  
  /**
   * Same paging and return as the help screen.
   */
  private void onAboutKey(int key) {
    lastKey = key;
    onScrollKey(lastKey);
  }
  
  /**
   * Code 6 at the confirm prompt wipes level and scores and goes to the main menu. Otherwise the
   * keys move among four entries, and 5 picks resume (which restarts the music), music setting,
   * help, or the prompt.
   */
  private void onPauseKey(int key) {
    lastKey = Math.abs(key);
    if (pauseConfirm) {
      if (lastKey == 6) {
        this.gameStarted = false;
        level = 0;
        score = 0;
        checkpointScore = 0;
        totalScore = 0;
        menuIndex = 0;
        setScreen((byte)1);
        pauseConfirm = false;
        return;
      } 
      if (lastKey == 7)
        pauseConfirm = false; 
      return;
    } 
    switch (lastKey) {
      case 1:
      case KEY_NUM2:
        menuIndex--;
        break;
    } 
    switch (lastKey) {
      case 2:
      case KEY_NUM8:
        menuIndex++;
        break;
    } 
    switch (lastKey) {
      case 5:
      case KEY_NUM5:
        switch (menuIndex) {
          case 0:
            playMusic(0);
            setScreen((byte)2);
            break;
          case 1:
            setScreen((byte)16);
            break;
          case 2:
            setScreen((byte)3);
            break;
          case 3:
            pauseConfirm = true;
            break;
        } 
        break;
    } 
  }
  
  private void ignoreKey(int key) {
    lastKey = key;
  }
  
  /**
   * The 5 key starts the next level: clearing gameStarted lets startLevel run again, and the
   * current total becomes the checkpoint that a restart returns to.
   */
  private void onStageClearKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case KEY_NUM5:
        this.gameStarted = false;
        checkpointScore = totalScore;
        setScreen((byte)14);
        break;
    } 
  }
  
  /**
   * Code 7 returns to the main menu.
   */
  private void onHighScoresKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case 7:
        setScreen((byte)1);
        break;
    } 
  }
  
  /**
   * Up and down toggle between the two modes. Confirming starts a new run at level 0 with one
   * refresh and a zero checkpoint and then shows the intro; code 7 goes back to the main menu.
   */
  private void onModeSelectKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case 1:
      case KEY_NUM2:
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = 1;
          break;
        } 
        break;
    } 
    switch (lastKey) {
      case 2:
      case KEY_NUM8:
        menuIndex++;
        if (menuIndex > 1) {
          menuIndex = 0;
          break;
        } 
        break;
    } 
    switch (lastKey) {
      case 5:
      case 6:
      case KEY_NUM5:
        startRefreshCount = 1;
        level = 0;
        checkpointScore = 0;
        if (menuIndex == 0) {
          this.gameMode = 0;
        } else {
          this.gameMode = 1;
        } 
        setScreen((byte)15);
        break;
    } 
    switch (lastKey) {
      case 7:
        menuIndex = 0;
        setScreen((byte)1);
        break;
    } 
  }
  
  private void onNoSavesKey(int key) {
    lastKey = Math.abs(key);
    if (lastKey == 7)
      setScreen((byte)1); 
  }
  
  private void ignoreKeyAlt(int key) {
    lastKey = key;
  }
  
  /**
   * Code 7 skips the intro and goes to the countdown.
   */
  private void onIntroKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case 7:
        setScreen((byte)14);
        break;
    } 
  }
  
  /**
   * Confirm keys toggle musicOn between 0 and 1 and code 7 goes back; playback only changes on the
   * next playMusic call.
   */
  private void onMusicKey(int key) {
    lastKey = key;
    switch (lastKey) {
      case 5:
      case 6:
      case KEY_NUM5:
        musicOn++;
        if (musicOn > 1)
          musicOn = 0; 
        break;
    } 
    switch (lastKey) {
      case 7:
        setScreen(lastScreenState);
        break;
    } 
  }
  
  /**
   * Stores the absolute key code, passes the raw code to SplashScreen and routes by screen. While
   * paused only code 7 acts: it resumes and restarts the music except on the pause menu and the
   * splash screen.
   */
  public final void keyPressed(int key) {
    lastKey = Math.abs(key);
    SplashScreen.setPendingKey(key);
    if (paused) {
      if (lastKey == 7) {
        if (screenState != 8 && screenState != 0)
          playMusic(0); 
        paused = false;
      } 
      return;
    } 
    switch (screenState) {
      case 0:
        SplashScreen.handleSoundKey();
        break;
      case 1:
        onMainMenuKey(lastKey);
        break;
      case 2:
        onGameKey(lastKey);
        break;
      case 3:
        onScrollKey(lastKey);
        break;
      case 4:
        onAboutKey(lastKey);
        break;
      case 5:
        break;
      case 6:
        ignoreKey(lastKey);
        break;
      case 8:
        onPauseKey(lastKey);
        break;
      case 9:
        onStageClearKey(lastKey);
        break;
      case 10:
        ignoreKeyAlt(lastKey);
        break;
      case 11:
        onNoSavesKey(lastKey);
        break;
      case 12:
        onHighScoresKey(lastKey);
        break;
      case 13:
        onModeSelectKey(lastKey);
        break;
      case 15:
        onIntroKey(lastKey);
        break;
      case 16:
        onMusicKey(lastKey);
        break;
      case 17:
        break;
      case 24:
        break;
    } 
  }
  
  public final void keyReleased(int key) {
    lastKey = 0;
  }
  
  /**
   * Records the old screen and frees what it used: help and about drop their text, and every other
   * screen except 5, 17 and 24 unloads all Resources images. The new screen's case then loads the
   * images its paint code draws, so a screen's images have to be loaded here or they are missing
   * after the switch. States 5 and 7 return without loading anything.
   */
  public static final void setScreen(byte newScreen) {
    lastScreenState = screenState;
    switch (lastScreenState) {
      case 3:
      case 4:
        currentTextPage = 0;
        textLines = null;
        break;
      default:
        if (lastScreenState == 5 || lastScreenState == 17 || lastScreenState == 24)
          break; 
        for (int n = 0; n < Resources.imageNames.length; n++)
          Resources.unloadImage(n); 
        break;
    } 
    screenState = newScreen;
    switch (screenState) {
      case 7:
        return;
      case 0:
        Resources.loadImage(0);
        Resources.loadImage(64);
        break;
      case 17:
        break;
      case 24:
        SplashScreen.showPurchaseConfirm();
        break;
      case 1:
        Resources.unloadImage(0);
        Resources.unloadImage(64);
        for (int i = 1; i <= 18; i++)
          Resources.loadImage(i); 
        playMusic(0);
        break;
      case 2:
        Resources.unloadImage(19);
        for (int i = 20; i <= 47; i++)
          Resources.loadImage(i); 
        // The last image name is the digit strip that drawHud uses.
        Resources.loadImage(Resources.imageNames.length - 1);
        digitImage = Resources.images[Resources.imageNames.length - 1];
        break;
      case 3:
        if (textLines == null) {
          textLines = wrapText(HelpLoader.helps[0], font, Resources.screenWidth - 30);
          break;
        } 
        break;
      case 4:
        if (textLines == null) {
          textLines = wrapText(HelpLoader.strAbout[0], font, Resources.screenWidth - 30);
          break;
        } 
        break;
      case 5:
        return;
      case 6:
        Resources.loadImage(41);
        Resources.loadImage(19);
        Resources.loadImage(51);
        Resources.loadImage(48);
        slidingIn = true;
        break;
      case 8:
        menuIndex = 0;
        Resources.loadImage(41);
        // Loads the pause entry images 52 to 59 and, through i - 52 + 16, images 16 to 23, which
        // include the highlight frames 16 to 18.
        for (int i = 52; i <= 59; i++) {
          Resources.loadImage(i);
          Resources.loadImage(i - 52 + 16);
        } 
        closeMusic();
        break;
      case 9:
        for (int i = 40; i <= 50; i++)
          Resources.loadImage(i); 
        break;
      case 10:
        break;
      // Progress from the record replaces level, refresh count and both totals; drawNoSaves then
      // decides whether there is anything to continue.
      case 11:
        loadRecords();
        level = savedLevel;
        startRefreshCount = savedRefreshCount;
        totalScore = checkpointScore = savedTotalScore;
        break;
      case 12:
        break;
      case 13:
        for (int i = 16; i <= 18; i++)
          Resources.loadImage(i); 
        for (int i = 60; i <= 63; i++)
          Resources.loadImage(i); 
        break;
      case 14:
        Resources.loadImage(66);
        Resources.loadImage(65);
        Resources.loadImage(41);
        Resources.loadImage(19);
        slidingIn = true;
        // The countdown forces a new board, and startLevel runs during its updates.
        boardFilled = false;
        break;
      case 15:
        // Resetting both values makes drawIntroScroll measure the end again for this intro.
        scrollOffset = 0;
        scrollEnd = -1;
        for (int i = 2; i <= 18; i++)
          Resources.loadImage(i); 
        Resources.loadImage(67);
        break;
    } 
  }
  
  /**
   * Per-frame logic for the current screen, called by run before each repaint; several cases do
   * nothing.
   */
  public final void updateScreen() {
    switch (screenState) {
      case 7:
        loadRecords();
        break;
      case 0:
        break;
      case 17:
        break;
      case 24:
        break;
      case 1:
        wrapMenuIndex();
        break;
      case 2:
        updateGame();
        break;
      case 3:
        break;
      case 4:
        break;
      case 5:
        break;
      case 6:
        resetBoard();
        break;
      case 8:
        wrapOptionIndex();
        break;
      case 9:
        break;
      case 10:
        break;
      case 11:
        resetGameMode();
        break;
      case 12:
        reloadRecords();
        break;
      case 13:
        advanceBlink();
        break;
      case 14:
        restartLevel();
        break;
      case 15:
        break;
    } 
  }
  
  /**
   * Sets the small plain font first so font is ready for wrapText. The splash screen moves to the
   * main menu once SplashScreen reports it done, taking the music setting from its sound choice;
   * state 24 lets SplashScreen handle keys first and, once done, resumes play if registered or
   * returns to the main menu.
   */
  public final void paint(Graphics g) {
    Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(plainFont);
    font = plainFont;
    if (!running)
      return; 
    if (paused) {
      g.setColor(38, 35, 37);
      g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
      if (pauseImage == null)
        try {
          pauseImage = Image.createImage("/bin/pause.png");
        } catch (IOException ioException) {} 
      if (pauseImage != null)
        g.drawImage(pauseImage, Resources.screenWidth >> 1, Resources.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER); 
      g.setColor(16777215);
      g.drawString("返回", Resources.screenWidth - 3, Resources.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
      return;
    } 
    switch (screenState) {
      case 0:
        if (SplashScreen.splashDone) {
          SplashScreen.splashDone = false;
          if (SplashScreen.soundOn) {
            musicOn = 1;
          } else {
            musicOn = 0;
          } 
          setScreen((byte)1);
          break;
        } 
        SplashScreen.paint(g);
        break;
      case 17:
        break;
      case 24:
        SplashScreen.handleKey();
        if (screenState == 24) {
          if (SplashScreen.splashDone) {
            if (SplashScreen.registered) {
              setScreen((byte)2);
            } else {
              setScreen((byte)1);
            } 
            SplashScreen.splashDone = false;
            break;
          } 
          SplashScreen.paintDialog(g);
        } 
        break;
      case 1:
        drawMainMenu(g);
        break;
      case 2:
        drawGame(g);
        break;
      case 3:
        drawHelpScreen(g);
        break;
      case 4:
        drawAboutScreen(g);
        break;
      case 5:
        // The value SplashScreen returns decides whether the run loop keeps going.
        running = SplashScreen.handleMoreGamesKey();
        if (SplashScreen.splashDone) {
          SplashScreen.splashDone = false;
          setScreen((byte)1);
          break;
        } 
        SplashScreen.paintMoreGames(g);
        break;
      case 6:
        drawGameOver(g);
        break;
      case 7:
        break;
      case 8:
        drawPauseMenu(g);
        break;
      case 9:
        drawStageClear(g);
        break;
      case 10:
        break;
      case 11:
        drawNoSaves(g);
        break;
      case 12:
        drawHighScores(g);
        break;
      case 13:
        drawModeSelect(g);
        break;
      case 14:
        drawCountdown(g);
        break;
      case 15:
        drawIntroScroll(g);
        break;
      case 16:
        drawMusicMenu(g);
        break;
    } 
  }
  
  /**
   * Repeats update and repaint with a 110 ms sleep until running turns false, then destroys the
   * MIDlet. repaint only queues a paint request, so paint runs later on the system's UI thread.
   */
  public final void run() {
    while (running) {
      long currentTime = System.currentTimeMillis();
      updateScreen();
      repaint();
      try {
        Thread.sleep(110L);
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
    this.midlet.notifyDestroyed();
  }
  
  public final void startThread() {
    new Thread(this).start();
  }
  
  /**
   * Called when the canvas is hidden: pauses and stops the music, except in state 24.
   */
  public final void hideNotify() {
    lastKey = 0;
    if (screenState != 24) {
      paused = true;
      stopMusic();
    } 
  }
}
