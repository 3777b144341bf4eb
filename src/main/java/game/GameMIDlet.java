/*
 * Starts the game for the MIDP runtime: startApp keeps the running MIDlet in a static field and
 * shows one GameCanvas, and quitApp ends the MIDlet through that field, so startApp must run
 * first.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet
  extends MIDlet
{
  private static GameMIDlet instance;
  private GameCanvas canvas;
  
  protected final void startApp()
  {
    instance = this;
    // A resume after pauseApp shows the same canvas again.
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }
  
  protected final void pauseApp() {}
  
  protected final void destroyApp(boolean unconditional) {}
  
  public static void quitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
