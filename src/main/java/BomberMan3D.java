import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game canvas, makes it current and runs it as a thread. */
public class BomberMan3D extends MIDlet {
	private static BomberMan3D instance;
	private EffectRenderer canvas;

	public BomberMan3D() {
		instance = this;
	}

	public static BomberMan3D getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp runs again after each pause; the null check keeps a second canvas and game
		// thread from being made.
		if (canvas == null) {
			canvas = new EffectRenderer(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
