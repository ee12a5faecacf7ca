/*
 * Calls the rule methods of MatchCanvas by reflection on boards set by the test. They check which
 * tiles a line clears, how tiles fall, the points per line, the level goal in both modes, and the
 * high-score list across saving and loading.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The board, score, goal and high-score rules, called on the running game while it shows the main menu. */
public class RulesTest extends GameHarness {
	@Test
	public void linesAreFoundAcrossRowsAndAcrossColumnsAndOnlyThoseTilesCleared() throws Exception {
		setBoard(noLines());
		assertFalse((Boolean) call("findMatches"));
		// Two lines of three: 7s across row 7 at columns 0 to 2, and 0s down column 6 at rows 0
		// and 2 around the 0 already at (6,1).
		String[] rows = put(put(put(noLines(), 0, 7, '7'), 1, 7, '7'), 2, 7, '7');
		setBoard(put(put(rows, 6, 0, '0'), 6, 2, '0'));
		assertTrue((Boolean) call("findMatches"));
		assertEquals(6, gameNum("matchRowCount"));
		int cleared = 0;
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				if (tile(x, y) == -1)
					cleared++;
		assertEquals(6, cleared);
		assertEquals(-1, tile(1, 7));
		assertEquals(-1, tile(6, 1));
	}

	@Test
	public void tilesAboveAClearedLineFallAndTheBoardIsRefilledFromTheTop() throws Exception {
		// With row 7's 0 at (2,7), column 2 gets a line of three in rows 5 to 7.
		setBoard(put(put(noLines(), 2, 5, '0'), 2, 6, '0'));
		int[] column = new int[8];
		for (int y = 0; y < 8; y++)
			column[y] = tile(2, y);
		assertTrue((Boolean) call("findMatches"));
		setGame("needsRefill", true);
		call("dropTiles");
		// The five tiles above the line each fall three rows, so row y now holds what row y - 3
		// held.
		for (int y = 3; y < 8; y++)
			assertEquals("row " + y, column[y - 3], tile(2, y));
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				assertTrue(tile(x, y) >= 0 && tile(x, y) < 8);
		assertEquals("other columns stay", 5, tile(1, 6));
	}

	private int scoreOfLine(int length, char tile) throws Exception {
		String[] rows = noLines();
		for (int x = 0; x < length; x++)
			put(rows, x, 7, tile);
		setBoard(rows);
		set("MatchCanvas", "score", 0);
		assertTrue((Boolean) call("findMatches"));
		call("scoreMatches");
		return num("MatchCanvas", "score");
	}

	@Test
	public void linesOfThreeFourAndFiveScore15And40And75LongLinesGiveAnItemAndTheTargetTileDoubles() throws Exception {
		assertEquals("a line of the target tile, 0, scores double", 30, scoreOfLine(3, '0'));
		int[] points = { 15, 40, 75 };
		for (int length = 3; length <= 5; length++) {
			set("MatchCanvas", "refreshCount", 1);
			assertEquals("and the next line does not", points[length - 3], scoreOfLine(length, '7'));
			assertEquals(length > 3 ? 2 : 1, num("MatchCanvas", "refreshCount"));
		}
	}

	@Test
	public void theLevelGoalIsTheTargetScoreAndInChallengeModeAlsoTheGoalCount() throws Exception {
		set("MatchCanvas", "targetScore", 400);
		set("MatchCanvas", "score", 399);
		// 399 is one short of the 400 target, so the level stays; 400 meets it and stage clear,
		// screen 9, follows.
		setGame("levelCleared", true);
		call("checkLevelGoal");
		assertEquals("below the target", 0, num("MatchCanvas", "level"));
		set("MatchCanvas", "score", 400);
		call("checkLevelGoal");
		assertEquals("normal mode", 1, num("MatchCanvas", "level"));
		assertEquals(9, screen());
		setGame("levelCleared", true);
		// In challenge mode the score alone is not enough: 3 matched of a goal of 4 holds the
		// level at 1.
		setGame("gameMode", 1);
		setGame("goalCount", 4);
		setGame("goalMatched", 3);
		call("checkLevelGoal");
		assertEquals("challenge mode, goal count not met", 1, num("MatchCanvas", "level"));
		setGame("goalMatched", 4);
		call("checkLevelGoal");
		assertEquals("challenge mode, goal count met", 2, num("MatchCanvas", "level"));
	}

	@Test
	public void aTotalEntersTheHighScoreListInItsPlaceAndPushesTheLastOut() throws Exception {
		// After a first save, the high-score array is filled in place with a full list, since get
		// returns the game's own array.
		call("saveRecords", 0, 0, 1);
		int[] high = (int[]) get("MatchCanvas", "highScores");
		int[] list = { 500, 300, 200, 100, 50 };
		System.arraycopy(list, 0, high, 0, 5);
		set("MatchCanvas", "totalScore", 250);
		// 250 lands third and pushes 50 out; 10 is too low for the list but is still saved as the
		// total.
		call("saveRecords", 0, 1, 1);
		set("MatchCanvas", "totalScore", 10);
		call("saveRecords", 0, 1, 1);
		java.util.Arrays.fill(high, 0);
		call("loadRecords");
		assertArrayEquals(new int[] { 500, 300, 250, 200, 100 }, high);
		assertEquals(10, num("MatchCanvas", "savedTotalScore"));
	}
}
