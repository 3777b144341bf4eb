/*
 * Checks combat in the running game: each test starts a new game through Phone, mostly via
 * fightRoom, presses keys and reads engine fields and the canvas's vars array by reflection. The
 * number keys 1, 7, 9 and 0 arrive as their MIDP codes 49, 55, 57 and 48, fire as -5 and right as
 * -4. The engine is shared, so each test starts its own game instead of relying on what earlier
 * tests left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest
{
  static GameEngine engine;
  
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
    engine = Phone.engine;
  }
  
  static Vector enemies()
  {
    return (Vector)Phone.value(engine, "enemies");
  }
  
  /** A fresh game in the first room with enemies, the hero facing the first of them. */
  static Actor fightRoom() throws Exception
  {
    Phone.newGame();
    // every tip already seen, so none stops the fight
    engine.progress[2] = -1;
    // Area 1 room 1 is world room 2, since firstRoom(1) is 1, and its rooms row lists 2 enemies,
    // so one tick fills enemies().
    Phone.travel(1, 1, 40, 200);
    Phone.tick();
    Actor e = (Actor)enemies().elementAt(0);
    assertEquals(6, e.category);
    assertEquals(1, Phone.vars()[19]);
    engine.hero.x = e.x - 20;
    engine.hero.y = e.y;
    engine.hero.side = 0;
    return e;
  }
  
  @Test
  public void fiveStrikesAnEnemyToDeathForExpAndADrop() throws Exception
  {
    Actor e = fightRoom();
    int money = engine.inventory[0];
    int stones = 0;
    while (e.hp > 0)
    {
      engine.hero.hp = engine.hero.maxHp;
      engine.hero.x = e.x - 20;
      engine.hero.y = e.y;
      Phone.press(-5);
    }
    assertTrue(Phone.vars()[58] > 0);
    for (int i = 1; i <= 7; i++) {
      stones += engine.inventory[i];
    }
    // A kill pays either money or exactly one stone from slots 1 to 7.
    assertTrue((engine.inventory[0] > money) || (stones == 1));
    // Index 16 of GameData.messages is the exp-gained log line.
    assertEquals(16, engine.messageIds[2]);
    Phone.waitUntil(() -> !enemies().contains(e));
  }
  
  @Test
  public void expReachingTheNeedRaisesTheLevelByTheTable() throws Exception
  {
    Actor e = fightRoom();
    // One exp short of the need, so killing the 1-hp enemy raises the level.
    Phone.vars()[58] = Phone.vars()[59] - 1;
    e.hp = 1;
    Phone.press(-5);
    Phone.waitUntil(() -> engine.playerStats[0] == 2);
    // The first band of levelGains adds 20 hp and 3 attack, so these values are reached from 100
    // and 10.
    assertEquals(120, engine.playerStats[1]);
    assertEquals(13, engine.playerStats[2]);
    assertEquals(1, engine.oldStats[0][0]);
    assertTrue(Phone.vars()[75] > 0);
    assertTrue(engine.levelAlert);
  }
  
  @Test
  public void specialSkillNeedsFullPowerAndStrikesTheScreen() throws Exception
  {
    Actor e = fightRoom();
    int hp = e.hp;
    Phone.press(49);
    assertEquals(hp, e.hp);
    Phone.vars()[47] = engine.maxPower;
    Phone.press(49);
    assertEquals(0, Phone.vars()[47]);
    assertTrue(Phone.vars()[17] > 0);
    assertTrue(Phone.vars()[41] > 0);
    assertTrue(e.hp < hp);
  }
  
  @Test
  public void ringFliesAtTheEnemyAndTheSashBindsIt() throws Exception
  {
    Actor e = fightRoom();
    engine.hero.x = e.x - 100;
    int hp = e.hp;
    Phone.press(55);
    Phone.waitUntil(() -> e.hp < hp);
    engine.hero.x = e.x - 20;
    Phone.waitUntil(() -> Phone.get(engine, "skillCooldown") == 0);
    Phone.press(57);
    assertTrue(e.hasState(6));
  }
  
  @Test
  public void heroStatesHoldOrSlowTheHeroDrainItToOneAndWearOff() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    // State 6 holds the hero in place, so the right press leaves x unchanged; state 3 later lets
    // it walk at most 3 pixels per count of vars[1].
    engine.hero.setState(6, 3);
    int held = engine.hero.x;
    Phone.press(-4);
    assertEquals(held, engine.hero.x);
    Phone.waitUntil(() -> !engine.hero.hasState(6));
    engine.hero.setState(3, 100);
    int x = engine.hero.x;
    int tick = Phone.vars()[1];
    Phone.holdUntil(-4, () -> Phone.vars()[1] >= tick + 6);
    assertTrue(engine.hero.x > x);
    assertTrue(engine.hero.x - x <= 3 * (Phone.vars()[1] - tick));
    engine.hero.hp = 2;
    // State 0 drains hp through its 45 ticks but stops at 1, so vars[7] never reaches 7, the value
    // it takes when the hero falls.
    engine.hero.setState(0, 45);
    Phone.waitUntil(() -> !engine.hero.hasState(0));
    assertEquals(1, engine.hero.hp);
    assertEquals(0, Phone.vars()[7]);
  }
  
  @Test
  public void theBossIsThereOnTheVisitThatSetsItsStepAndBeatingItMovesTheQuestOn() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    // Step 3 is done by entering world room 16, which is area 10 room 0 since firstRoom(10) is 16.
    // Step 4 then asks to beat boss 1, whose nameId this boss carries, and beating it moves the
    // quest to step 5.
    engine.progress[3] = 3;
    Phone.travel(10, 0, 40, 260);
    Phone.toPlay();
    assertEquals(4, engine.progress[3]);
    Actor boss = engine.bosses[0];
    assertEquals(1, boss.nameId);
    assertTrue(enemies().contains(boss));
    boss.barIndex = 1;
    engine.hero.x = boss.x - 20;
    engine.hero.y = boss.y;
    Phone.tick();
    assertTrue(engine.bossFight);
    assertEquals(2, boss.status);
    boss.hp = 1;
    // its blows can cut a swing short, so the hero swings until it falls
    for (int i = 0; (i < 20) && (engine.bossFight); i++) {
      Phone.press(-5);
    }
    assertFalse(engine.bossFight);
    assertEquals(5, engine.progress[3]);
    assertTrue(engine.questAlert);
  }
  
  @Test
  public void enemiesGrowInTheOrderTheQuestReachesTheirAreas() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
    // the Dragon Palace (area 10) comes right after the East Sea, the Skull Mountain (area 3) later
    Phone.travel(10, 0, 40, 260);
    Actor palace = (Actor)enemies().elementAt(0);
    Phone.travel(3, 0, 40, 260);
    Actor mountain = (Actor)enemies().elementAt(0);
    // areaRanks gives area 10 rank 3 and area 3 rank 5, hence the weaker palace enemies.
    assertTrue(palace.maxHp < mountain.maxHp);
    assertTrue(palace.attack < mountain.attack);
    // and no stronger than the palace's boss
    assertTrue(palace.attack < GameData.bossStats[7]);
  }
  
  @Test
  public void aDollRevivesAndWithoutOneTheRunEnds() throws Exception
  {
    Actor e = fightRoom();
    // One doll in slot 8: the first fall waits for fire and revives at full hp, using the doll up.
    // The second fall, with none left, ends the run in state 10.
    engine.inventory[8] = 1;
    engine.hero.hp = 1;
    Phone.waitUntil(() -> Phone.vars()[7] == 7);
    Phone.press(-5);
    assertEquals(0, Phone.vars()[7]);
    assertEquals(engine.hero.maxHp, engine.hero.hp);
    assertEquals(0, engine.inventory[8]);
    engine.hero.hp = 1;
    engine.hero.x = e.x - 20;
    engine.hero.y = e.y;
    Phone.waitUntil(() -> Phone.vars()[7] == 7);
    Phone.press(-5);
    assertEquals(10, engine.currentState);
    assertEquals(23, Phone.vars()[31]);
    Phone.press(-5);
    assertTrue((engine.currentState == 3) || (engine.currentState == 11) || (engine.currentState == 12));
  }
}
