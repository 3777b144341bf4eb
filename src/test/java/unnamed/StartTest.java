/*
 * Runs the whole start-up from Phone.start: the sound question, the logo, states 1 and 2, the
 * title and the main menu. It then opens the sound settings, where the number of volume bars
 * decides soundOn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startRunsSplashLogoLoadingTitleAndMenu() throws Exception
  {
    Phone.start();
    GameEngine engine = Phone.engine;
    assertEquals(0, engine.currentState);
    Phone.press(-6);
    assertFalse("the question waits for vars[0] 35", GameEngine.showingLogo);
    // The question only appears once vars()[0] reaches 35, so the test waits for soundAskReady
    // before answering -6, which turns sound on.
    Phone.waitUntil(() -> GameEngine.soundAskReady);
    assertTrue(Phone.vars()[0] >= 35);
    Phone.press(-6);
    assertTrue(GameEngine.showingLogo);
    assertTrue(GameEngine.soundOn);
    Phone.waitUntil(() -> engine.currentState == 1);
    Phone.waitUntil(() -> engine.currentState == 2);
    assertEquals(Phone.vars()[10], Phone.vars()[9]);
    Phone.waitUntil(() -> Phone.vars()[73] == 1);
    Phone.press(-5);
    assertEquals(3, engine.currentState);
    // sound settings: 0 bars turns the sound off
    for (int i = 0; i < 3; i++) {
      Phone.press(-4);
    }
    Phone.press(-5);
    assertEquals(7, engine.currentState);
    Phone.press(-4);
    Phone.press(-4);
    Phone.press(-4);
    // Three -4 presses raise the volume to 5. Six -3 presses still end at 0, so it stops there,
    // and at 0 bars soundOn turns false.
    assertEquals(5, engine.volumeLevel);
    for (int i = 0; i < 6; i++) {
      Phone.press(-3);
    }
    assertEquals(0, engine.volumeLevel);
    assertFalse(GameEngine.soundOn);
    Phone.press(-7);
    assertEquals(3, engine.currentState);
  }
}
