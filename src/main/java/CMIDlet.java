/*
 * Builds one MatchCanvas in the constructor, starts its thread, shows it on startApp and passes
 * pauses to its hideNotify; static fields expose both objects.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static MatchCanvas canvas;
	public static CMIDlet midlet;
	public CMIDlet() {
		midlet = this;
		canvas = new MatchCanvas(midlet);
		canvas.startThread();
	}
	public final void startApp() {
		Display.getDisplay(midlet).setCurrent(canvas);
	}
	public final void pauseApp() {
		canvas.hideNotify();
	}
	public final void destroyApp(boolean unconditional) {}
}
