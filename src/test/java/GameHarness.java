import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real CMIDlet in MicroEmulator (Headless, RMS in memory), presses keys the way the
 * phone does, and reads the game's state back through the MIDlet's own class loader.
 */
public abstract class GameHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	protected MIDlet midlet;

	@Before
	public void launch() throws Exception {
		launchToSplash();
		waitFor("main menu", () -> screen() == 1, 20000);
	}

	/** Starts the MIDlet and waits until it is current, leaving the splash screens running. */
	protected void launchToSplash() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "CMIDlet" });
		waitFor("CMIDlet started", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void stopGame() throws Exception {
		if (midlet != null) {
			set("MatchCanvas", "running", false);
			Thread.sleep(400);
		}
	}

	protected void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		Thread.sleep(250);
	}

	protected void keys(int... codes) throws Exception {
		for (int code : codes)
			key(code);
	}

	protected Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class. */
	protected Object get(String cls, String name) throws Exception {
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

	protected Object call(Object target, String cls, String name) throws Exception {
		Method m = type(cls).getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	protected int screen() throws Exception {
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
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
			Thread.sleep(50);
		}
	}
}
