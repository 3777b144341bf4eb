/*
 * Drives the main menu of one running game, started once for the whole class, by pressing keys
 * through Phone. select moves the cursor with -4 at most seven times, so it reaches any of buttons
 * 0 to 6 from wherever it is. Every test ends back on the main menu, state 3, because the next
 * test, in whatever order it runs, starts from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
  }
  
  /** Moves the main-menu cursor to a button. */
  static void select(int button) throws Exception
  {
    for (int i = 0; (i < 7) && (Phone.get(Phone.engine, "menuSelection") != button); i++) {
      Phone.press(-4);
    }
    assertEquals(button, Phone.get(Phone.engine, "menuSelection"));
  }
  
  /** Moves the main-menu cursor to a button and opens it with fire. */
  static void open(int button) throws Exception
  {
    select(button);
    Phone.press(-5);
  }
  
  @Test
  public void cursorWrapsAndTheWindowOfFourFollowsIt() throws Exception
  {
    select(0);
    Phone.press(-3);
    // From button 0, -3 wraps to 6, and the four-button window moves to start at 3 so it shows
    // buttons 3 to 6.
    assertEquals(6, Phone.get(Phone.engine, "menuSelection"));
    assertEquals(3, Phone.get(Phone.engine, "firstButton"));
    Phone.press(-4);
    assertEquals(0, Phone.get(Phone.engine, "firstButton"));
  }
  
  @Test
  public void helpTurnsThreePagesAndReturns() throws Exception
  {
    open(4);
    assertEquals(4, Phone.engine.currentState);
    Phone.press(-3);
    // Help has three pages, so -3 wraps from page 0 to 2, and the two -4 presses that follow go 2,
    // 0, 1.
    assertEquals(2, Phone.get(Phone.engine, "page"));
    Phone.press(-4);
    Phone.press(-4);
    assertEquals(1, Phone.get(Phone.engine, "page"));
    Phone.press(-7);
    assertEquals(3, Phone.engine.currentState);
  }
  
  @Test
  public void aboutReturnsWithTheRightSoftKey() throws Exception
  {
    open(5);
    assertEquals(5, Phone.engine.currentState);
    Phone.press(-7);
    assertEquals(3, Phone.engine.currentState);
  }
  
  @Test
  public void moreGamesThenTheExitScreenAsksPlainly() throws Exception
  {
    open(2);
    assertFalse(GameEngine.showMoreGames);
    open(6);
    assertEquals(8, Phone.engine.currentState);
    // no is on the left soft key
    Phone.press(-6);
    assertEquals(3, Phone.engine.currentState);
  }
  
  @Test
  public void hidingPausesAndFiveReturnsAfterTheSoundQuestion() throws Exception
  {
    // five bars in the sound settings, kept by yes after the pause
    open(3);
    for (int i = 0; i < 5; i++) {
      Phone.press(-4);
    }
    Phone.press(-7);
    open(4);
    Display display = Display.getDisplay(Phone.midlet);
    // Showing a Form hides the canvas and pauses the game in state 25. Fire then leads to the
    // sound question, state 6, and -6 returns to help.
    display.setCurrent(new Form("call"));
    Phone.waitUntil(() -> Phone.engine.currentState == 25);
    display.setCurrent(Phone.canvas);
    Phone.press(-5);
    Phone.waitUntil(() -> Phone.engine.currentState == 6);
    Phone.press(-6);
    assertEquals(4, Phone.engine.currentState);
    assertEquals(5, Phone.engine.volumeLevel);
    Phone.press(-7);
  }
}
