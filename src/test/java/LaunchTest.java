import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest extends GameHarness {
	@Test
	public void launchPassesTheLogoScreensToTheMainMenuWithTheTextsLoaded() throws Exception {
		assertEquals(1, screen());
		assertEquals(0, num("MatchCanvas", "menuIndex"));
		assertTrue(((String[]) get("HelpLoader", "helps"))[0].contains("5"));
		assertTrue(((String[]) get("HelpLoader", "strAbout"))[0].startsWith("对对碰"));
		assertEquals("对对碰", get("SplashScreen", "gameName"));
	}
}
