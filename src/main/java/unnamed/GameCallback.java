/*
 * Gathers the screen operations the engine calls: a draw method for each screen or dialog, loading
 * and releasing sprites, image sets and menu images, a memory collection request, handing over an
 * int array of values, opening the more-games page and stopping.
 */
package unnamed;

import java.util.Vector;

/**
 * What the engine asks of the screen: GameCanvas implements it, and the engine reaches the canvas
 * only through it.
 */
public interface GameCallback
{
  void setValues(int[] values);
  
  void drawLogo();
  
  void drawSoundQuestion();
  
  void loadSprite(int id, int palette);
  
  void loadSpriteVariant(int id, int variant);
  
  void loadImageSet(int id);
  
  void releaseSprite(int id);
  
  void clearSpriteData(int id);
  
  void collectGarbage();
  
  void releaseMenuImages();
  
  void drawLoading(int messageId);
  
  void drawTitle();
  
  void drawMainMenu(int selected, int first, int last);
  
  void drawClearSave();
  
  void drawStory();
  
  void drawHelp(int page);
  
  void drawAbout();
  
  void drawSoundSettings();
  
  void drawExit();
  
  void drawGame(Vector actors, Vector pickups, Vector effects, Vector numbers);
  
  void drawMap();
  
  void drawGameMenu(int selected);
  
  void drawStatus(int tab, int selection);
  
  void drawUpgrade(int dialog, int tab, int selection);
  
  void drawShopChoice();
  
  void drawBuyShop(int selected);
  
  void drawSellShop(int selected);
  
  void drawWorldMap();
  
  void drawTip(int messageId);
  
  /**
   * The DialogInfo passed here gives, through getFrame, the frame of the figure it wraps.
   */
  void drawScene(DialogInfo scene);
  
  void drawReturnPrompt();
  
  void drawReturnToMenu();
  
  void drawExitNetwork();
  
  void openMoreGames();
  
  void stop();
}
