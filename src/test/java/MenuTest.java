/*
 * Walks the main menu with key presses, opening each of its seven entries and checking the screen
 * number, the wrapped help pages, the music setting and whether the MIDlet closed. Each test
 * begins at the main menu, where the harness launch leaves it, and an entry is opened by moving
 * right from entry 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness {
	/**
	 * Counts right from entry 0, so it only works straight after launch; the assertion stops a
	 * test before SELECT opens the wrong entry.
	 */
	private void openEntry(int index) throws Exception {
		for (int i = 0; i < index; i++)
			key(RIGHT);
		assertEquals(index, num("MatchCanvas", "menuIndex"));
		key(SELECT);
	}

	private void assertGameClosed() throws Exception {
		assertFalse((Boolean) get("MatchCanvas", "running"));
		waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	private void assertMoreGamesUrlRequested() throws Exception {
		String url = (String) get("SplashScreen", "moreGamesUrl");
		assertEquals("http://wap.gameportal.example/", url);
		// The request shows up as an emulator message ending in the URL, caught by the harness's
		// listener, and is polled for up to five seconds.
		waitFor("platform request", () -> messages.stream().anyMatch(m -> m.endsWith(url)), 5000);
	}

	@Test
	public void leftAndRightStepThroughTheSevenEntriesAndWrapAtBothEnds() throws Exception {
		key(LEFT);
		assertEquals(6, num("MatchCanvas", "menuIndex"));
		key(RIGHT);
		assertEquals(0, num("MatchCanvas", "menuIndex"));
		// Seven presses go once round the seven entries, ending where they began.
		for (int i = 0; i < 7; i++)
			key(RIGHT);
		assertEquals(0, num("MatchCanvas", "menuIndex"));
		key(LEFT_SOFT);
		assertEquals("the left soft key opens the entry shown", 13, screen());
		// RIGHT_SOFT goes back to the menu still on entry 0, so 53, the key code of 5, can open it
		// again.
		key(RIGHT_SOFT);
		key(53);
		assertEquals("so does 5", 13, screen());
	}

	@Test
	public void helpIsWrappedToTheScreenEightLinesAPageAndTurnsPages() throws Exception {
		openEntry(3);
		assertEquals(3, screen());
		String[] lines = (String[]) get("MatchCanvas", "textLines");
		Font font = Font.getFont(0, 0, 8);
		for (String line : lines) {
			assertFalse(line, line.contains("|"));
			assertTrue(line, font.stringWidth(line) <= 240 - 30);
		}
		// Pages of eight lines, rounded up: 17 lines give (17 - 1) / 8 + 1 = 3 pages.
		int pages = (lines.length - 1) / 8 + 1;
		assertTrue("the help text takes more than one page", pages > 1);
		key(LEFT);
		assertEquals("no page before the first", 0, num("MatchCanvas", "currentTextPage"));
		// One press more than needed checks that paging stops at the last page.
		for (int i = 0; i < pages + 1; i++)
			key(RIGHT);
		assertEquals("no page after the last", pages - 1, num("MatchCanvas", "currentTextPage"));
		key(LEFT);
		assertEquals(pages - 2, num("MatchCanvas", "currentTextPage"));
		key(RIGHT_SOFT);
		assertEquals(1, screen());
		assertEquals(0, num("MatchCanvas", "currentTextPage"));
	}

	@Test
	public void aboutShowsTheAboutTextAndGoesBack() throws Exception {
		openEntry(4);
		assertEquals(4, screen());
		assertEquals("对对碰", ((String[]) get("MatchCanvas", "textLines"))[0]);
		key(RIGHT_SOFT);
		assertEquals(1, screen());
	}

	@Test
	public void settingsSelectTogglesMusicAndRightSoftKeyGoesBack() throws Exception {
		openEntry(5);
		assertEquals(16, screen());
		key(SELECT);
		assertEquals(1, num("MatchCanvas", "musicOn"));
		key(SELECT);
		assertEquals(0, num("MatchCanvas", "musicOn"));
		key(RIGHT_SOFT);
		assertEquals(1, screen());
	}

	@Test
	public void continueWithNoSavedGameSaysSoAndGoesBack() throws Exception {
		openEntry(1);
		Thread.sleep(300);
		assertEquals(11, screen());
		assertEquals(0, num("MatchCanvas", "level"));
		key(RIGHT_SOFT);
		assertEquals(1, screen());
	}

	@Test
	public void moreGamesAsksThePhoneToOpenTheUrlAndCloses() throws Exception {
		openEntry(2);
		assertMoreGamesUrlRequested();
		assertGameClosed();
	}

	@Test
	public void exitNoGoesBackYesShowsTheMoreGamesPageAndQuitCloses() throws Exception {
		openEntry(6);
		assertEquals(5, screen());
		key(LEFT_SOFT);
		assertEquals("否", 1, screen());
		// SELECT reopens the exit entry, still selected, and RIGHT_SOFT answers yes this time.
		key(SELECT);
		key(RIGHT_SOFT);
		assertTrue("是", (Boolean) get("SplashScreen", "moreGamesShown"));
		assertTrue((Boolean) get("MatchCanvas", "running"));
		key(RIGHT_SOFT);
		assertGameClosed();
	}

	@Test
	public void exitMoreGamesPageConfirmOpensTheUrlAndCloses() throws Exception {
		openEntry(6);
		key(RIGHT_SOFT);
		key(LEFT_SOFT);
		assertMoreGamesUrlRequested();
		assertGameClosed();
	}
}
