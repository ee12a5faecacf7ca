/*
 * Checks the way from launch to the main menu twice. The first test uses the harness launch, which
 * answers the sound question with sound off. The second stops at the splash screens, answers with
 * sound on, and checks the logo animation and the music player.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class LaunchTest extends GameHarness {
	@Before
	public void launch() {
		// each test starts the game itself
	}

	@Test
	public void launchPassesTheLogoScreensToTheMainMenuWithTheTextsLoaded() throws Exception {
		super.launch();
		assertEquals(1, screen());
		assertEquals(0, num("MatchCanvas", "musicOn"));
		assertNull(get("MatchCanvas", "midiPlayer"));
		assertTrue(((String[]) get("HelpLoader", "helps"))[0].contains("5"));
		assertTrue(((String[]) get("HelpLoader", "strAbout"))[0].startsWith("对对碰"));
		assertEquals("对对碰", get("SplashScreen", "gameName"));
	}

	@Test
	public void soundQuestionLeftSoftKeyTurnsSoundOnRunsTheLogoAnimationAndStartsTheMusic() throws Exception {
		launchToSplash();
		waitFor("sound question", () -> num("SplashScreen", "state") == 1, 10000);
		assertTrue((Boolean) get("SplashScreen", "soundAvailable"));
		key(LEFT_SOFT);
		assertTrue((Boolean) get("SplashScreen", "soundOn"));
		assertEquals(2, num("SplashScreen", "state"));
		waitFor("main menu", () -> screen() == 1, 20000);
		int[][] script = (int[][]) get("SplashScreen", "animationScript");
		// The animation is done when stepIndex has reached the script's length.
		assertEquals(script.length, num("SplashScreen", "stepIndex"));
		assertEquals(1, num("MatchCanvas", "musicOn"));
		waitFor("music", () -> get("MatchCanvas", "midiPlayer") != null
				&& ((Player) get("MatchCanvas", "midiPlayer")).getState() == Player.STARTED, 5000);
	}
}
