/*
 * JUnit checks of walking, doors, saving, records, teleporting and the game menu, run against one
 * engine made in start. Tests move the hero with Phone.holdUntil, place him with Phone.travel and
 * Phone.standAt, and read the area number from vars()[2]. Two tests end at the main menu through
 * the local toMainMenu and continue from there via MenuTest.open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest
{
  static GameEngine engine;
  
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
    engine = Phone.engine;
  }
  
  /** Through the game menu's last button back to the main menu. */
  static void toMainMenu() throws Exception
  {
    Phone.toPlay();
    // a test may have left a prompt open in the room
    Phone.vars()[7] = 0;
    Phone.press(-6);
    // The loop stops once selection reads 4, after at most five presses, whichever entry the menu
    // opened on. Fire then gives state 21, and -6 there reaches the main menu (3).
    for (int i = 0; (i < 5) && (Phone.get(Phone.engine, "selection") != 4); i++) {
      Phone.press(-4);
    }
    Phone.press(-5);
    assertEquals(21, Phone.engine.currentState);
    Phone.press(-6);
    assertEquals(3, Phone.engine.currentState);
  }
  
  @Test
  public void newGameOverASaveAsksThenPlaysTheStoryAndLoads() throws Exception
  {
    Phone.newGame();
    // With a save present, the new-game entry first asks in state 9. -6 accepts and starts the
    // story in state 10, where vars()[30] goes from 0 to 1 and the line from 31 to 0. The story
    // ends in state 23 in area 0.
    engine.save();
    toMainMenu();
    MenuTest.open(0);
    assertEquals(9, engine.currentState);
    Phone.press(-6);
    assertEquals(10, engine.currentState);
    assertEquals(0, Phone.vars()[30]);
    Phone.press(-5);
    assertEquals(31, Phone.vars()[31]);
    assertEquals(1, Phone.vars()[30]);
    Phone.press(-5);
    assertEquals(0, Phone.vars()[31]);
    Phone.press(-5);
    Phone.waitUntil(() -> engine.currentState == 23);
    assertEquals(0, Phone.vars()[2]);
  }
  
  @Test
  public void walkingMovesTheCameraAndADoorLeadsToTheNextArea() throws Exception
  {
    Phone.newGame();
    // Walking right past x 200 scrolls the view, so vars()[5] turns negative.
    Phone.holdUntil(-4, () -> engine.hero.x > 200);
    assertTrue(Phone.vars()[5] < 0);
    // Holding up stops at y 120: one more tick leaves the hero there.
    Phone.holdUntil(-1, () -> engine.hero.y <= 120);
    Phone.tick();
    assertEquals(120, engine.hero.y);
    Phone.holdUntil(-2, () -> engine.hero.y >= 200);
    // Holding right from y 200 leaves state 12 through the door. After the change the hero is in
    // area 1 and vars()[69] is positive.
    Phone.holdUntil(-4, () -> engine.currentState != 12);
    Phone.waitUntil(() -> engine.currentState == 12);
    assertEquals(1, Phone.vars()[2]);
    assertTrue(Phone.vars()[69] > 0);
  }
  
  @Test
  public void recordThenContinueComesBackToTheStone() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    Phone.travel(2, 0, 60, 200);
    // At 130,180 fire opens the stone's prompt 5, with option 0 chosen. Fire again records and
    // closes it.
    Phone.standAt(130, 180);
    Phone.press(-5);
    assertEquals(5, Phone.vars()[7]);
    assertEquals(0, Phone.vars()[56]);
    Phone.press(-5);
    assertEquals(0, Phone.vars()[7]);
    toMainMenu();
    // Continue loads that record, putting the hero back in area 2 at x 130.
    MenuTest.open(1);
    Phone.waitUntil(() -> engine.currentState == 12);
    assertEquals(2, Phone.vars()[2]);
    assertEquals(130, engine.hero.x);
    // the East Sea's dungeon stone has a sheet of its own, not the sea's tiles
    Actor stone = engine.npcs[1];
    assertEquals(47, stone.typeId);
    assertNotSame(GameData.frameRects[GameData.mapInfo[0][6]], GameData.frameRects[stone.sprite]);
    // getFrame has to run on the stone's separate sheet without throwing.
    stone.getFrame(0, 0);
  }
  
  @Test
  public void teleportPaysFortyALevelAndTravels() throws Exception
  {
    Phone.newGame();
    Phone.holdUntil(-4, () -> engine.currentState != 12);
    Phone.waitUntil(() -> (engine.currentState == 12) && (Phone.vars()[2] == 1));
    // With bit 3 set (value 8), one -4 on the map takes it from point 0 to point 3.
    engine.progress[5] = 1 << 3;
    engine.progress[2] = -1;
    Phone.standAt(540, 180);
    engine.inventory[0] = 45;
    Phone.press(-5);
    assertEquals(1, Phone.vars()[56]);
    // This stone's prompt starts on option 1 rather than 0. -2 and fire open the map in state 19.
    Phone.press(-2);
    Phone.press(-5);
    assertEquals(19, engine.currentState);
    // the map opens on this stone's point, and fire there closes it for nothing
    assertEquals(0, Phone.vars()[33]);
    Phone.press(-5);
    assertEquals(12, engine.currentState);
    assertEquals(45, engine.inventory[0]);
    Phone.press(-5);
    Phone.press(-2);
    engine.inventory[0] = 39;
    Phone.press(-5);
    Phone.press(-4);
    assertEquals(3, Phone.vars()[33]);
    Phone.press(-5);
    // With 39 money the trip fails with message 25 and the hero stays in area 1. With 45 it
    // reaches area 4 and leaves 5, so the price was 45 - 5 = 40.
    assertEquals(25, engine.messageIds[3]);
    assertEquals(1, Phone.vars()[2]);
    Phone.press(-5);
    Phone.press(-2);
    engine.inventory[0] = 45;
    Phone.press(-5);
    assertEquals(0, Phone.vars()[33]);
    Phone.press(-4);
    Phone.press(-5);
    Phone.waitUntil(() -> (engine.currentState == 12) && (Phone.vars()[2] == 4));
    assertEquals(5, engine.inventory[0]);
    // the hero arrives beside the stone
    Phone.tick();
    // The actor found through vars()[54] on arrival has kind 3.
    assertEquals(3, engine.npcs[Phone.vars()[54]].kind);
  }
  
  @Test
  public void roomMapOpensWithZeroAndClosesWithTheRightSoftKey() throws Exception
  {
    Phone.newGame();
    Phone.press(48);
    // Key 48 opens the room map as prompt 4, and -7 closes it.
    assertEquals(4, Phone.vars()[7]);
    Phone.press(-7);
    assertEquals(0, Phone.vars()[7]);
  }
  
  @Test
  public void gameMenuSoundSettingsReturnToTheGame() throws Exception
  {
    Phone.newGame();
    // -6 opens the game menu (13), and its third entry is sound settings. Leaving them with -7
    // goes back to play (12), not to the main menu as from the title.
    Phone.press(-6);
    assertEquals(13, engine.currentState);
    Phone.press(-4);
    Phone.press(-4);
    Phone.press(-5);
    assertEquals(7, engine.currentState);
    Phone.press(-7);
    assertEquals(12, engine.currentState);
  }
}
