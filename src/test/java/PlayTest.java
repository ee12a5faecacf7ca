/*
 * Plays the game by key presses and reads or sets MatchCanvas fields to check cursor moves, swaps,
 * clears and scores, the refresh item, the time bar, level clear and saved progress, challenge
 * goals, pausing and interruption. Most tests begin with startGame, which leaves a board with no
 * line. They then place a board with a known line and make the swap with swapIntoLine. Boards are
 * indexed [x][y].
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest extends GameHarness {
	private String cursor() throws Exception {
		return game("cursorX") + "," + game("cursorY");
	}

	/**
	 * Clones each column, since the game keeps changing its own board array and a comparison needs
	 * a fixed snapshot.
	 */
	private int[][] boardCopy() throws Exception {
		int[][] board = new int[8][];
		for (int x = 0; x < 8; x++)
			board[x] = ((int[][]) game("board"))[x].clone();
		return board;
	}

	@Test
	public void newGameChoosesTheModeSkipsTheStoryShowsTheBannerAndPlays() throws Exception {
		key(SELECT);
		assertEquals("the mode screen", 13, screen());
		keys(DOWN, DOWN);
		assertEquals("up and down wrap between the two modes", 0, num("MatchCanvas", "menuIndex"));
		key(RIGHT_SOFT);
		assertEquals(1, screen());
		keys(SELECT, SELECT);
		assertEquals("the story", 15, screen());
		key(RIGHT_SOFT);
		assertEquals("the level banner", 14, screen());
		Thread.sleep(300);
		assertEquals(0, num("MatchCanvas", "level"));
		assertEquals(0, num("MatchCanvas", "score"));
		assertEquals(400, num("MatchCanvas", "targetScore"));
		waitFor("play", () -> screen() == 2, 10000);
		assertFalse("the first level is played without the purchase dialog", (Boolean) get("SplashScreen", "registered"));
		assertEquals(0, gameNum("gameMode"));
	}

	@Test
	public void cursorMovesAndWrapsSwapsWithoutALineGoBackAndALineClearsScoresAndRefills() throws Exception {
		startGame(0);
		setBoard(lineBySwap(4));
		int[][] before = boardCopy();
		int items = num("MatchCanvas", "refreshCount");
		// From (0,0), UP wraps to (0,7). Then 56, the key 8, moves down and wraps to (0,0), and
		// LEFT wraps to (7,0). Next 54, the key 6, moves right to (0,0), and DOWN gives (0,1).
		// Finally 50 and 52, keys 2 and 4, move up and left around a RIGHT, back to (0,0).
		keys(UP);
		assertEquals("0,7", cursor());
		keys(56, LEFT);
		assertEquals("7,0", cursor());
		keys(54, DOWN);
		assertEquals("0,1", cursor());
		keys(50, RIGHT, 52);
		assertEquals("0,0", cursor());
		// Swaps (0,0) with (1,0), which makes no line, so the board must return to its earlier
		// state and selection must end.
		keys(SELECT, RIGHT);
		Thread.sleep(500);
		assertArrayEquals("a swap that makes no line is swapped back", before, boardCopy());
		assertEquals(0, gameNum("selectMode"));
		swapIntoLine();
		waitFor("the line cleared", () -> num("MatchCanvas", "score") > 0, 5000);
		assertEquals("a line of four of the target tile, 0, scores double", 80, num("MatchCanvas", "score"));
		assertEquals("a long line gives an item", items + 1, num("MatchCanvas", "refreshCount"));
		assertEquals("太棒了！", ((String[]) get("MatchCanvas", "praises"))[gameNum("praiseIndex")]);
		settle();
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				assertTrue(tile(x, y) >= 0 && tile(x, y) < 8);
	}

	@Test
	public void refreshItemRefillsTheBoardThenCoolsDownThenRunsOut() throws Exception {
		startGame(0);
		setBoard(noLines());
		int[][] before = boardCopy();
		int items = num("MatchCanvas", "refreshCount");
		// 49 is the key code of 1, the key that uses a refresh item.
		key(49);
		assertEquals(items - 1, num("MatchCanvas", "refreshCount"));
		assertFalse("the board is refilled", java.util.Arrays.deepEquals(before, boardCopy()));
		setBoard(noLines()); // keys wait while the new board's chance lines clear
		// This press comes inside the cool-down, so it uses no item and only shows a message.
		key(49);
		assertEquals("道具未冷却！", ((String[]) get("MatchCanvas", "praises"))[gameNum("praiseIndex")]);
		assertTrue((Boolean) game("praiseShowing"));
		set("MatchCanvas", "refreshCount", 0);
		waitFor("cool-down", () -> num("MatchCanvas", "refreshCooldown") <= 0, 5000);
		setBoard(noLines());
		key(49);
		assertEquals(0, num("MatchCanvas", "refreshCount"));
		assertEquals("没有道具啦！ is shown", -1, gameNum("praiseSign"));
		assertTrue((Boolean) game("praiseShowing"));
	}

	@Test
	public void timeBarRunsDownEachClearAddsToItAndAnEmptyBarEndsTheGame() throws Exception {
		startGame(0);
		int tick = gameNum("barTick");
		Thread.sleep(500);
		assertTrue("the bar runs down", gameNum("barTick") > tick);
		setGame("barTick", 200);
		setBoard(lineBySwap(3));
		int fill = gameNum("barFill");
		swapIntoLine();
		waitFor("the line cleared", () -> num("MatchCanvas", "score") > 0, 5000);
		assertEquals(fill + 5, gameNum("barFill"));
		// Setting barTick to 500 empties the bar; the game ends on screen 6 and returns to the
		// menu with level and score reset.
		setGame("barTick", 500);
		waitFor("game over", () -> screen() == 6, 5000);
		waitFor("main menu", () -> screen() == 1, 10000);
		assertEquals(0, num("MatchCanvas", "level"));
		assertEquals(0, num("MatchCanvas", "score"));
	}

	@Test
	public void levelClearStoresTheProgressAndFiveGoesToTheNextLevelsBanner() throws Exception {
		clearFirstLevel();
		assertEquals(1, num("MatchCanvas", "level"));
		int total = num("MatchCanvas", "totalScore");
		// clearFirstLevel set the total to 400 - 1 = 399, and the line of three 0s, the target
		// tile, scores double 15: 399 + 30 = 429.
		assertEquals(400 - 1 + 2 * 15, total);
		// Reloads the saved fields, so the checks below read what the level clear stored.
		call("loadRecords");
		assertEquals(1, num("MatchCanvas", "savedLevel"));
		assertEquals(num("MatchCanvas", "refreshCount"), num("MatchCanvas", "savedRefreshCount"));
		assertEquals(total, num("MatchCanvas", "savedTotalScore"));
		assertEquals(total, ((int[]) get("MatchCanvas", "highScores"))[0]);
		key(53);
		assertEquals(14, screen());
		Thread.sleep(300);
		assertEquals(450, num("MatchCanvas", "targetScore"));
		assertEquals(total, num("MatchCanvas", "checkpointScore"));
	}

	@Test
	public void continueResumesTheSavedLevelWithTheSavedItemsAndTotal() throws Exception {
		startServer();
		server.answerPaid();
		toPurchaseDialog();
		int total = num("MatchCanvas", "checkpointScore");
		int items = num("MatchCanvas", "refreshCount");
		confirmPurchase();
		key(RIGHT_SOFT);
		playing();
		// RIGHT_SOFT pauses, UP wraps to the last pause entry, main menu, SELECT asks and
		// LEFT_SOFT confirms, which resets the level to 0.
		keys(RIGHT_SOFT, UP, SELECT, LEFT_SOFT);
		assertEquals(1, screen());
		assertEquals(0, num("MatchCanvas", "level"));
		// Entry 1 of the main menu, continue, brings back the stored level 1 with its items and
		// total.
		keys(RIGHT, SELECT);
		assertEquals(14, screen());
		Thread.sleep(300);
		assertEquals(1, num("MatchCanvas", "level"));
		assertEquals(450, num("MatchCanvas", "targetScore"));
		assertEquals(items, num("MatchCanvas", "refreshCount"));
		assertEquals(total, num("MatchCanvas", "totalScore"));
		waitFor("play goes on, with no purchase dialog", () -> screen() == 2, 10000);
	}

	@Test
	public void challengeModeClearsOnlyWhenTheGoalCountIsAlsoMet() throws Exception {
		startGame(1);
		assertEquals(1, gameNum("gameMode"));
		assertEquals(3, gameNum("goalCount"));
		int goal = gameNum("goalTile");
		// goal % 7 + 1 lies in 1..7 and always differs from goal: goal 0 gives 1, goal 6 gives 7,
		// goal 7 gives 1.
		char other = (char) ('0' + goal % 7 + 1), mine = (char) ('0' + goal);
		set("MatchCanvas", "score", 400);
		// With the score at the target, only the goal count can hold the level back; a row of
		// three of another tile at the bottom right then clears without counting.
		setGame("goalMatched", 0);
		setGame("levelCleared", false);
		setBoard(put(put(put(noLines(), 5, 7, other), 6, 7, other), 7, 7, other));
		waitFor("a line of another tile cleared", () -> (Boolean) game("levelCleared") && !(Boolean) game("needsRefill"), 5000);
		assertEquals(2, screen());
		assertEquals(0, gameNum("goalMatched"));
		settle();
		setBoard(put(put(put(noLines(), 5, 7, mine), 6, 7, mine), 7, 7, mine));
		waitFor("stage clear", () -> screen() == 9, 5000);
		assertTrue(gameNum("goalMatched") >= 3);
	}

	@Test
	public void pauseMenuContinuesSettingsHelpAndMainMenuAfterConfirmation() throws Exception {
		startGame(0);
		int[][] board = boardCopy();
		key(RIGHT_SOFT);
		assertEquals(8, screen());
		keys(DOWN, SELECT);
		assertEquals(16, screen());
		key(RIGHT_SOFT);
		assertEquals(8, screen());
		keys(DOWN, DOWN, SELECT);
		assertEquals(3, screen());
		key(RIGHT_SOFT);
		assertEquals(8, screen());
		key(SELECT);
		assertEquals("continue", 2, screen());
		assertArrayEquals(board, boardCopy());
		keys(RIGHT_SOFT, UP, SELECT);
		assertTrue("返回主菜单？", (Boolean) get("MatchCanvas", "pauseConfirm"));
		// RIGHT_SOFT refuses the main-menu question and stays on the pause screen; SELECT then
		// LEFT_SOFT asks again and accepts, resetting the score.
		key(RIGHT_SOFT);
		assertFalse((Boolean) get("MatchCanvas", "pauseConfirm"));
		assertEquals(8, screen());
		set("MatchCanvas", "score", 120);
		keys(SELECT, LEFT_SOFT);
		assertEquals(1, screen());
		assertEquals(0, num("MatchCanvas", "score"));
		assertFalse((Boolean) game("gameStarted"));
	}

	@Test
	public void interruptionShowsThePausePictureAndRightSoftKeyResumes() throws Exception {
		startGame(0);
		// Pauses the MIDlet through the emulator; while paused, keys other than RIGHT_SOFT are
		// ignored and barTick holds still.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertTrue((Boolean) get("MatchCanvas", "paused"));
		int tick = gameNum("barTick");
		key(DOWN);
		Thread.sleep(300);
		assertEquals("keys other than 返回 are ignored", "0,0", cursor());
		assertEquals("the time bar stops", tick, gameNum("barTick"));
		key(RIGHT_SOFT);
		assertFalse((Boolean) get("MatchCanvas", "paused"));
		assertEquals(2, screen());
		Thread.sleep(300);
		assertTrue(gameNum("barTick") > tick);
	}
}
