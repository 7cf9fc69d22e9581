/*
 * Makes the canvas and its frame thread on the first start and shows the canvas on every start.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas begins a new game in the battle and runs its frame loop.
 */
public final class GameMIDlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		// The null check keeps a resume from starting a second frame thread or a new game.
		if(canvas == null) {
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
