package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
  @Test
  public void yesStopsTheLoopAndEndsTheMidlet() throws Exception
  {
    // Button 6 opens the exit screen.
    Phone.toMainMenu();
    MenuTest.open(6);
    // the first exit screen offers the more-games page on the left, exit on the right
    Phone.press(-7);
    Phone.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    // The game loop must be stopped too, not only the midlet ended.
    assertTrue(Phone.field(game.GameCanvas.class, "stopped").getBoolean(Phone.canvas));
  }
}
