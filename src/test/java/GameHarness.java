import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the real CMIDlet in MicroEmulator (Headless, RMS in memory), presses keys the way the
 * phone does, and reads the game's state back through the MIDlet's own class loader.
 */
public abstract class GameHarness {
	/**
	 * Key codes that the game receives through the emulator's display for the arrows, the select
	 * key and the two soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** What MicroEmulator told the user, such as the URLs that the MIDlet asked the phone to open. */
	protected static final List<String> messages = new Vector<String>();

	static {
		// The list is static and never cleared, so it also holds the messages of earlier tests in
		// the same JVM.
		Message.addListener((level, title, text, e) -> messages.add(text));
	}

	protected MIDlet midlet;

	/** The activation server's stand-in, where a test starts it. */
	protected ActivationServer server;

	protected void startServer() throws Exception {
		// The port is read from the game's own active.bin, so the game's activation request
		// reaches this server.
		server = new ActivationServer(ActivationServer.configuredPort(ActivationServer.ACTIVE_BIN));
	}

	/** Launches and answers the sound question with sound off, where it is asked. */
	@Before
	public void launch() throws Exception {
		launchToSplash();
		// State 1 of SplashScreen is the sound question; where it is not asked, the main menu
		// comes straight away.
		waitFor("sound question or main menu", () -> screen() == 1 || num("SplashScreen", "state") == 1, 20000);
		// Screen 0 with the question up: the right soft key answers with sound off.
		if (screen() == 0)
			key(RIGHT_SOFT);
		waitFor("main menu", () -> screen() == 1, 20000);
	}

	/** Starts the MIDlet and waits until it is current, leaving the splash screens running. */
	protected void launchToSplash() throws Exception {
		// The game is loaded from target/classes, so the main code must be compiled before these
		// tests run.
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "CMIDlet" });
		waitFor("CMIDlet started", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"), 10000);
		// Every later lookup goes through this MIDlet's class loader.
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void stopGame() throws Exception {
		if (server != null)
			server.stop();
		// Clearing running is the state the menu tests treat as a closed game; the pause gives the
		// game time to notice before the next test launches.
		if (midlet != null) {
			set("MatchCanvas", "running", false);
			Thread.sleep(400);
		}
	}

	protected void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		// Each key is followed by 250 ms, so the tests may read the game's state right after key()
		// returns.
		Thread.sleep(250);
	}

	protected void keys(int... codes) throws Exception {
		for (int code : codes)
			key(code);
	}

	protected Class<?> type(String name) throws Exception {
		// The game classes are those of the emulator's class loader; a class of the same name from
		// the test class path would have its own statics.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class. */
	protected Object get(String cls, String name) throws Exception {
		// Passing null reads static fields only; an instance field throws NullPointerException
		// here.
		return field(type(cls), name).get(null);
	}

	protected void set(String cls, String name, Object value) throws Exception {
		field(type(cls), name).set(null, value);
	}

	/** The running MatchCanvas. */
	protected Object canvas() throws Exception {
		return get("CMIDlet", "canvas");
	}

	/** A field of the running MatchCanvas. */
	protected Object game(String name) throws Exception {
		return field(type("MatchCanvas"), name).get(canvas());
	}

	protected void setGame(String name, Object value) throws Exception {
		field(type("MatchCanvas"), name).set(canvas(), value);
	}

	/** Calls a method of the running MatchCanvas, with int arguments. */
	protected Object call(String name, Object... args) throws Exception {
		// The first method with that name and that many arguments is called; Integer arguments are
		// unboxed to int by invoke.
		for (Method m : type("MatchCanvas").getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas(), args);
			}
		throw new NoSuchMethodException(name);
	}

	protected int gameNum(String name) throws Exception {
		return ((Number) game(name)).intValue();
	}

	/** From the main menu: a new game in mode 0 (normal) or 1 (challenge), story skipped, playing on a board with no line. */
	protected void startGame(int mode) throws Exception {
		key(SELECT);
		if (mode == 1)
			key(DOWN);
		key(SELECT);
		key(RIGHT_SOFT);
		playing();
		set("MatchCanvas", "score", 0);
	}

	/**
	 * Waits for play and replaces the random board, whose chance lines would score and could even clear the level,
	 * by one with no line.
	 */
	protected void playing() throws Exception {
		waitFor("play", () -> screen() == 2 && (Boolean) get("MatchCanvas", "boardFilled"), 10000);
		setBoard(noLines());
		settle();
	}

	/** Plays the first level to its end: the score one short of the target, then a line of three made by a swap. */
	protected void clearFirstLevel() throws Exception {
		// One line of three then crosses the target: with target 400 both scores become 399, and a
		// line of 0s, the target tile, adds 30, giving 429.
		startGame(0);
		setBoard(lineBySwap(3));
		set("MatchCanvas", "score", num("MatchCanvas", "targetScore") - 1);
		set("MatchCanvas", "totalScore", num("MatchCanvas", "targetScore") - 1);
		swapIntoLine();
		waitFor("stage clear", () -> screen() == 9, 5000);
	}

	/** Clears the first level and goes on with 5: an unregistered game reaches the purchase dialog. */
	protected void toPurchaseDialog() throws Exception {
		clearFirstLevel();
		// 53 is the key code of 5.
		key(53);
		waitFor("purchase dialog", () -> screen() == 24, 10000);
	}

	/** On the purchase dialog's info page: confirm twice, and wait for the activation's answer. */
	protected String confirmPurchase() throws Exception {
		// The first press leaves the info page for the confirm page; the second sends the
		// activation request.
		keys(LEFT_SOFT, LEFT_SOFT);
		waitFor("activation answer", () -> !(Boolean) get("SplashScreen", "busy")
				&& ((Boolean) get("SplashScreen", "retryAvailable") || (Boolean) get("SplashScreen", "activationOk")), 15000);
		return (String) get("SplashScreen", "message");
	}

	/** Waits until the board is filled and no clear is under way. */
	protected void settle() throws Exception {
		// Four quiet reads in a row, 120 ms apart, are needed, so a short gap between a clear and
		// its refill is not taken as settled; there is no time limit.
		for (int quiet = 0; quiet < 4; Thread.sleep(120))
			quiet = (Boolean) get("MatchCanvas", "boardFilled") && !(Boolean) game("hasCleared")
					&& !(Boolean) game("needsRefill") ? quiet + 1 : 0;
	}

	/** Sets the board: rows[y].charAt(x) is the tile at column x, row y, as the screen shows it. */
	protected void setBoard(String... rows) throws Exception {
		// The board is indexed [x][y], while rows are given top to bottom; the live array is
		// written, so every row needs 8 digits.
		int[][] board = (int[][]) game("board");
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				board[x][y] = rows[y].charAt(x) - '0';
		// hasCleared is what settle() waits on; resetting it with explodeFrame drops a clear that
		// was under way.
		setGame("hasCleared", false);
		setGame("explodeFrame", 0);
	}

	protected int tile(int x, int y) throws Exception {
		return ((int[][]) game("board"))[x][y];
	}

	/** A board with no line: no tile has the same neighbour twice in a row. */
	protected static String[] noLines() {
		// The tile at (x,y) is (x + 2y) mod 8: neighbours in a row differ by 1 and in a column by
		// 2, so no two neighbours match.
		return new String[] { "01234567", "23456701", "45670123", "67012345", "01234567", "23456701", "45670123", "67012345" };
	}

	/**
	 * A board where the swap of the tile at (0,1) with its right neighbour makes a line of 0s, of length 3 or 4,
	 * down column 1 from the top. With the cursor at (0,0), swapIntoLine() makes that swap.
	 */
	protected static String[] lineBySwap(int length) {
		// For length 3, column 1 gets 0 in rows 0 and 2; the swap brings the 0 from (0,1) to
		// (1,1), making rows 0 to 2 of column 1 all 0.
		String[] rows = put(noLines(), 0, 1, '0');
		for (int y = 0; y < length; y++)
			if (y != 1)
				put(rows, 1, y, '0');
		return rows;
	}

	protected void swapIntoLine() throws Exception {
		// Needs the cursor at (0,0): DOWN goes to (0,1), SELECT picks the tile, RIGHT swaps it
		// with (1,1).
		keys(DOWN, SELECT, RIGHT);
	}

	/** Replaces one tile of a board given as rows. */
	protected static String[] put(String[] rows, int x, int y, char tile) {
		char[] row = rows[y].toCharArray();
		row[x] = tile;
		// The given array is changed and returned, so calls can be nested.
		rows[y] = new String(row);
		return rows;
	}

	protected int screen() throws Exception {
		// screenState is a byte field.
		return ((Byte) get("MatchCanvas", "screenState")).intValue();
	}

	protected int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	protected void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A condition that already holds returns at once, even with a wait of 0.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
			Thread.sleep(50);
		}
	}
}
