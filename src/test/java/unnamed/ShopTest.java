/*
 * JUnit checks of the status screen, the weapon upgrade and both shops, driven by key presses
 * through Phone against one engine made in start. Each test first calls newGame, which starts a
 * fresh game and sets progress[2] to -1. It then walks the menus key by key and asserts on
 * currentState, on fields read with Phone.get, and on inventory slot 0, which holds the money and
 * starts at 100. The SMS shop is paid through SmsBilling.request, which returns whatever setPaid
 * last stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import billing.SmsBilling;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest
{
  static GameEngine engine;
  
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.toMainMenu();
    engine = Phone.engine;
  }
  
  static void newGame() throws Exception
  {
    Phone.newGame();
    engine.progress[2] = -1;
  }
  
  /** Status, the treasures tab, the weapon's upgrade screen. */
  static void openWeaponUpgrade() throws Exception
  {
    Phone.press(-7);
    Phone.press(-4);
    Phone.press(-6);
    // Tabs start at 0 and one -4 reaches the treasures tab, so three presses land on the weapon's
    // upgrade screen. The assert stops a test early if that path changes.
    assertEquals(15, engine.currentState);
  }
  
  @Test
  public void statusTabsTurnAndTheTreasuresTabChoosesWhatToUpgrade() throws Exception
  {
    newGame();
    Phone.press(-7);
    assertEquals(14, engine.currentState);
    assertEquals(0, Phone.get(engine, "tab"));
    // Tabs wrap, so -3 from tab 0 lands on tab 3.
    Phone.press(-3);
    assertEquals(3, Phone.get(engine, "tab"));
    // Two -4 presses wrap on to tab 1. The two -2 presses move to the third entry, which opens the
    // upgrade screen on upgradeTab 2.
    Phone.press(-4);
    Phone.press(-4);
    Phone.press(-2);
    Phone.press(-2);
    Phone.press(-6);
    assertEquals(15, engine.currentState);
    assertEquals(2, Phone.get(engine, "upgradeTab"));
    // The first -7 leaves the upgrade screen and the second leaves status, back to play (12).
    Phone.press(-7);
    Phone.press(-7);
    assertEquals(12, engine.currentState);
  }
  
  @Test
  public void upgradeAsksForMaterialsThenMoneyThenRaisesTheWeapon() throws Exception
  {
    newGame();
    openWeaponUpgrade();
    // With no materials the check fails with upgradeResult 1 and a state 17 dialog. Once two of
    // item 1 are given the check passes (0), but 199 money is too little, so the confirm closes
    // with upgradeDialog 0 and takes nothing.
    engine.inventory[0] = 199;
    Phone.press(-6);
    assertEquals(1, engine.upgradeResult);
    Phone.press(-6);
    assertEquals(17, engine.currentState);
    Phone.press(-7);
    assertEquals(15, engine.currentState);
    engine.inventory[1] = 2;
    Phone.press(-6);
    assertEquals(0, engine.upgradeResult);
    Phone.press(-6);
    assertEquals(0, Phone.get(engine, "upgradeDialog"));
    assertEquals(199, engine.inventory[0]);
    // At 1000 money the confirm reaches upgradeDialog 2, and the result later turns 2. The level
    // in vars()[18] goes to 1, the stats become 150 and 18, and the cost is both items plus 200
    // money: 1000 - 200 = 800.
    engine.inventory[0] = 1000;
    Phone.press(-6);
    Phone.press(-6);
    assertEquals(2, Phone.get(engine, "upgradeDialog"));
    Phone.waitUntil(() -> engine.upgradeResult == 2);
    assertNotNull(engine.upgradeEffect);
    assertEquals(1, Phone.vars()[18]);
    assertEquals(150, engine.playerStats[1]);
    assertEquals(18, engine.playerStats[2]);
    assertEquals(800, engine.inventory[0]);
    assertEquals(0, engine.inventory[1]);
  }
  
  @Test
  public void theTopLevelCannotBeRaised() throws Exception
  {
    newGame();
    // Level 4 is the top, so -6 on the upgrade screen opens no dialog.
    Phone.vars()[18] = 4;
    openWeaponUpgrade();
    Phone.press(-6);
    assertEquals(0, Phone.get(engine, "upgradeDialog"));
  }
  
  @Test
  public void theShopBuysAtThePriceAndSellsAtHalf() throws Exception
  {
    newGame();
    // -6, -4 and fire reach the shop in state 16. Fire on an item gives prompt 8, then the buy
    // dialog in state 17.
    Phone.press(-6);
    Phone.press(-4);
    Phone.press(-5);
    assertEquals(16, engine.currentState);
    Phone.press(-5);
    assertEquals(8, Phone.vars()[7]);
    Phone.press(-5);
    assertEquals(17, engine.currentState);
    Phone.press(-5);
    assertEquals(1, engine.tradeDialog);
    Phone.press(-4);
    assertEquals(2, engine.tradeAmount);
    // Two items take all 100 starting money, so the price is 50 each. A second buy with 0 money
    // leaves the count at 2.
    Phone.press(-5);
    assertEquals(0, engine.inventory[0]);
    assertEquals(2, engine.inventory[1]);
    // too little money buys nothing
    Phone.press(-5);
    Phone.press(-5);
    assertEquals(2, engine.inventory[1]);
    Phone.press(-7);
    assertEquals(8, Phone.vars()[7]);
    // -2 turns to selling (state 18). Selling one item pays 25, half its price of 50.
    Phone.press(-2);
    Phone.press(-5);
    assertEquals(18, engine.currentState);
    Phone.press(-5);
    Phone.press(-4);
    Phone.press(-4);
    Phone.press(-5);
    assertEquals(2, engine.inventory[1]);
    Phone.press(-5);
    Phone.press(-5);
    assertEquals(1, engine.inventory[1]);
    assertEquals(25, engine.inventory[0]);
  }
  
  @Test
  public void theSmsShopGrantsNothingUnpaidAndLeavesToTheShopChoice() throws Exception
  {
    newGame();
    Phone.press(-6);
    Phone.press(-4);
    Phone.press(-5);
    Phone.press(-2);
    Phone.press(-5);
    // The SMS shop shows as state 22 and grants nothing while SmsBilling answers unpaid, so the
    // money stays 100.
    assertEquals(22, engine.currentState);
    assertEquals(100, engine.inventory[0]);
    SmsBilling.setPaid(true);
    // With payment reported, the purchase adds 10000 to the 100 held. The static flag is cleared
    // right after so later purchases stay unpaid.
    Phone.press(-7);
    SmsBilling.setPaid(false);
    assertEquals(10100, engine.inventory[0]);
    Phone.press(-6);
    assertEquals(16, engine.currentState);
  }
}
