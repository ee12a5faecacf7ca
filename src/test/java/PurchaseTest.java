/*
 * Reaches the purchase dialog by clearing the first level, then pages through it and checks each
 * answer of the activation: refused, paid, already activated, and no server listening. The texts
 * shown are read from the SplashScreen message field and compared with the stored text for each
 * case.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The purchase dialog, reached when an unregistered game goes on to its second level. */
public class PurchaseTest extends GameHarness {
	private String text(String name) throws Exception {
		return (String) get("SplashScreen", name);
	}

	@Test
	public void unpaidShowsTheFailedTextRetriesAndGoesBackToTheMenuWithTheGameReset() throws Exception {
		startServer();
		toPurchaseDialog();
		assertFalse((Boolean) game("gameStarted"));
		String info = text("message");
		assertEquals(text("purchaseMessage"), info);
		assertTrue(info, info.contains("对对碰") && info.contains("游戏频道") && info.contains("4元"));
		// The first LEFT_SOFT turns the info page to the confirmation; the second sends the
		// request and shows the wait text while busy.
		key(LEFT_SOFT);
		assertEquals(text("confirmMessage"), text("message"));
		key(LEFT_SOFT);
		assertTrue((Boolean) get("SplashScreen", "busy"));
		assertEquals("请稍等游戏激活中...", text("message"));
		waitFor("answer", () -> (Boolean) get("SplashScreen", "retryAvailable"), 15000);
		assertEquals(text("failedText"), text("message"));
		assertEquals(1, server.requests());
		// LEFT_SOFT on the failed text retries, making a second request to the server.
		key(LEFT_SOFT);
		waitFor("second answer", () -> server.requests() == 2 && (Boolean) get("SplashScreen", "retryAvailable"), 15000);
		assertEquals(text("failedText"), text("message"));
		assertFalse((Boolean) get("SplashScreen", "registered"));
		// RIGHT_SOFT leaves the failed text for the info page, and again for the main menu; the
		// game was reset, so a new one starts from level 0.
		key(RIGHT_SOFT);
		assertEquals("back to the info page", info, text("message"));
		key(RIGHT_SOFT);
		assertEquals(1, screen());
		startGame(0);
		assertEquals("a new game starts at the first level", 0, num("MatchCanvas", "level"));
		assertEquals(400, num("MatchCanvas", "targetScore"));
		assertEquals("and its total starts from 0", 0, num("MatchCanvas", "checkpointScore"));
	}

	@Test
	public void paidRegistersStoresItAndPlayGoesOnAtThatLevel() throws Exception {
		startServer();
		server.answerPaid();
		toPurchaseDialog();
		assertEquals(text("successText"), confirmPurchase());
		assertTrue((Boolean) get("SplashScreen", "registered"));
		set("SplashScreen", "registered", false);
		// With registered cleared, loadRecord on the game's own SplashScreen can set it again only
		// from what the activation stored.
		type("SplashScreen").getMethod("loadRecord").invoke(get("MatchCanvas", "splashScreen"));
		assertTrue("a new launch reads it from the record store ACTIVE", (Boolean) get("SplashScreen", "registered"));
		key(RIGHT_SOFT);
		assertEquals(2, screen());
		assertEquals(1, num("MatchCanvas", "level"));
		assertEquals(450, num("MatchCanvas", "targetScore"));
	}

	@Test
	public void alreadyActivatedShowsTheActivatedTextAndRegisters() throws Exception {
		startServer();
		server.answerAlreadyActivated();
		toPurchaseDialog();
		assertEquals(text("activatedText"), confirmPurchase());
		assertTrue((Boolean) get("SplashScreen", "registered"));
	}

	@Test
	public void noServerListeningShowsTheFailedText() throws Exception {
		// There is no startServer call here, so the activation request finds nothing on the port.
		toPurchaseDialog();
		assertEquals(text("failedText"), confirmPurchase());
		assertFalse((Boolean) get("SplashScreen", "registered"));
	}
}
