/*
 * JUnit checks of the quest flow, driven through Phone against one engine made once in start. Each
 * test begins with Phone.newGame, sets engine fields or Phone.vars() entries directly, presses
 * keys, then asserts on currentState, the progress and inventory arrays and the shared vars table.
 * Most tests also set progress[2] to -1 before moving the hero. Conditions that take several
 * frames are polled with Phone.waitUntil rather than a fixed tick count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest
{
  /**
   * Shared by every test in the class, so each test starts over with Phone.newGame instead of
   * relying on what the previous one left.
   */
  static GameEngine engine;
  
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
    engine = Phone.engine;
  }
  
  @Test
  public void talkPagesTwoLinesAtATimeAndMovesTheQuestOn() throws Exception
  {
    Phone.newGame();
    // The assert reads the nearby actor through the index held in vars()[54].
    Phone.standAt(240, 200);
    assertEquals(2, engine.npcs[Phone.vars()[54]].kind);
    // One press both opens the talk prompt and advances the quest, so progress[3] is already 1
    // before any page is read.
    Phone.press(-5);
    assertEquals(3, Phone.vars()[7]);
    assertEquals(0, Phone.vars()[22]);
    assertEquals(1, engine.progress[3]);
    assertTrue(Phone.vars()[37] > 0);
    // Each later press turns a page of two lines. vars()[24] holds the page count, here 2, and
    // vars()[23] counts up from 0, so the fourth press, past the last page, closes the prompt to
    // 0.
    Phone.press(-5);
    assertEquals(0, Phone.vars()[23]);
    assertEquals(2, Phone.vars()[24]);
    Phone.press(-5);
    assertEquals(1, Phone.vars()[23]);
    Phone.press(-5);
    assertEquals(0, Phone.vars()[7]);
    // the quest's tips, then the pointer at the door toward the next step's room
    Phone.toPlay();
    assertEquals(1, Phone.vars()[70]);
    assertEquals(0, GameData.questTargets[68]);
    // On this pointer, key 48 opens the status screen (state 14) on tab 2, rather than the room
    // map it opens elsewhere.
    Phone.press(51);
    assertEquals(14, engine.currentState);
    assertEquals(2, Phone.get(engine, "tab"));
  }
  
  @Test
  public void aStepPlaysItsStoryLineThenItsScene() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    // progress[3] holds the quest step, so setting it puts the quest at step 12 without playing
    // the earlier steps.
    engine.progress[3] = 12;
    Phone.standAt(240, 200);
    Phone.press(-5);
    assertEquals(10, engine.currentState);
    assertEquals(11, Phone.vars()[31]);
    Phone.press(-5);
    assertEquals(12, Phone.vars()[31]);
    Phone.press(-5);
    assertEquals(20, engine.currentState);
    assertEquals(15, ((DialogInfo)Phone.value(engine, "scene")).id);
    Phone.press(-5);
    assertEquals(12, engine.currentState);
  }
  
  @Test
  public void enteringTheQuestRoomShowsItsOverlay() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    engine.progress[3] = 21;
    Phone.travel(11, 0, 60, 268);
    Phone.waitUntil(() -> engine.currentState == 10);
    assertEquals(20, Phone.vars()[31]);
    Phone.press(-5);
    assertEquals(3, Phone.vars()[71]);
    Phone.waitUntil(() -> Phone.vars()[71] == 0);
  }
  
  @Test
  public void storyLineTwentySevenWinsAndReturnsToTheMenu() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    engine.progress[3] = 30;
    Phone.travel(1, 0, 280, 200);
    Phone.press(-5);
    assertEquals(27, Phone.vars()[31]);
    assertEquals(31, engine.progress[3]);
    Phone.press(-5);
    assertEquals(3, engine.currentState);
  }
  
  @Test
  public void theFirstLevelUpLeadsTheTutorialToTheWeaponUpgrade() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    // 50 experience brings the first level-up, which starts tutorial step 2 with prompt 11.
    Phone.call("gainExp", 50);
    Phone.waitUntil(() -> engine.isTutorialStep(2));
    assertEquals(11, Phone.vars()[7]);
    Phone.press(-5);
    Phone.press(-5);
    assertTrue(engine.isTutorialStep(4));
    // Step 4 waits on -7, which opens status on tab 1. The -2 and -1 moves reach step 6, and three
    // presses of -6 from there reach step 8.
    Phone.press(-7);
    assertEquals(14, engine.currentState);
    assertEquals(1, Phone.get(engine, "tab"));
    Phone.press(-2);
    Phone.press(-1);
    assertTrue(engine.isTutorialStep(6));
    Phone.press(-6);
    assertTrue(engine.isTutorialStep(7));
    Phone.press(-6);
    Phone.press(-6);
    assertTrue(engine.isTutorialStep(8));
  }
  
  @Test
  public void aTipWaitsForZeroAndABannerGoesByItself() throws Exception
  {
    Phone.newGame();
    engine.inventory[8] = 1;
    // Holding item 8 raises tip 32 in state 23. The tip stays through further ticks until key 48
    // closes it, while tip 35 returns to state 12 with no key.
    Phone.waitUntil(() -> engine.currentState == 23);
    assertEquals(32, Phone.get(engine, "tipId"));
    Phone.tick();
    assertEquals(23, engine.currentState);
    Phone.press(48);
    assertEquals(12, engine.currentState);
    Phone.call("showTip", 35);
    Phone.waitUntil(() -> engine.currentState == 12);
  }
  
  @Test
  public void aDungeonCostsItsPriceAndItsTimerBringsTheHeroBack() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    // At 320,200 in area 2 the dungeon prompt is 6. With 999 money the entry fails with message 25
    // and the hero stays in area 2, while 1000 passes.
    Phone.travel(2, 0, 320, 200);
    Phone.press(-5);
    assertEquals(6, Phone.vars()[7]);
    assertEquals(0, Phone.vars()[63]);
    engine.inventory[0] = 999;
    Phone.press(-5);
    assertEquals(25, engine.messageIds[3]);
    assertEquals(2, Phone.vars()[2]);
    engine.inventory[0] = 1000;
    Phone.press(-5);
    Phone.press(-5);
    assertEquals(25, Phone.vars()[31]);
    Phone.press(-5);
    Phone.waitUntil(() -> (engine.currentState == 12) && (Phone.vars()[2] == 14));
    assertEquals(0, engine.inventory[0]);
    assertEquals(90, Phone.vars()[66]);
    Phone.vars()[66] = 1;
    Phone.waitUntil(() -> (engine.currentState == 12) && (Phone.vars()[2] == 2));
  }
}
