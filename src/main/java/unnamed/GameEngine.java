package unnamed;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's rules and its states. The canvas calls update() once a tick and render() once a
 * paint; render() hands each state to the callback's draw method.
 */
public final class GameEngine
{
  public static boolean showingLogo = false;
  public static boolean soundOn = false;
  public static boolean soundAskReady = false;
  // The exit screen offers the more-games page until the player has visited it once.
  public static boolean showMoreGames = true;
  // states: 0 splash and logo, 1 loading the title art, 2 title, 3 main menu, 4 help, 5 about,
  // 6 the sound question on the way back from a pause, 7 sound settings, 8 exit, 25 pause
  public int currentState;
  public int screenWidth = 240;
  public int screenHeight = 320;
  public int screenCenterX = 120;
  public int screenCenterY = 160;
  public Player player;
  public int helpLastPage = 2;
  public int volumeLevel = 3;
  public boolean returning;
  public int[] playerStats = new int[3];
  public int[][] oldStats = new int[3][1];
  public Actor hero;
  public Actor menuHero;
  public int maxPower = 100;
  public int[] inventory = new int[9];
  public short[] progress = new short[6];
  public Actor[] npcs = new Actor[0];
  public Actor[] bosses = new Actor[1];
  public boolean questAlert;
  public boolean itemAlert;
  public boolean levelAlert;
  public boolean bossFight;
  public int tradeDialog;
  public int tradeAmount;
  public int shopSelection;
  public int upgradeResult;
  public Actor upgradeEffect;
  public int messageCount = 4;
  public int[] messageIds = { -1, -1, -1, -1 };
  public int[] messageValues = new int[4];
  public int tipStage;
  public int dollSelection;
  public int dungeonSelection;
  // the key pressed since the last tick (taken once) and the key held down, or -1
  public int key = -1;
  public int heldKey = -1;
  private GameCallback callback;
  private int[] vars = new int[77];
  private boolean valuesSent;
  private int previousState;
  private int tutorialStep;
  private int returnState;
  private int selection;
  private int menuSelection;
  private int firstButton;
  private int page;
  // the sets loaded in state 1: the title art first, then the interface sheets
  private static final short[] TITLE_SETS = { 57, 22, 55, 56, 29, 37, 16, 60, 61, 62 };
  
  public GameEngine(GameCallback callback)
  {
    this.callback = callback;
  }
  
  public boolean isTutorialStep(int step)
  {
    return this.tutorialStep == step;
  }
  
  public void onKeyPressed(int k)
  {
    if (k >= 0)
    {
      this.key = k;
      this.heldKey = k;
    }
  }
  
  public void onKeyReleased(int k)
  {
    if (k == this.heldKey) {
      this.heldKey = -1;
    }
  }
  
  /**
   * Moves to a state. With keep 1 the state left is remembered, so that the pause can go back to
   * it.
   */
  public void changeState(int state, int keep)
  {
    if (keep == 1) {
      this.previousState = this.currentState;
    }
    this.currentState = state;
    this.returning = false;
    if (state == 1)
    {
      // The title art is loaded at once, since drawLoading shows it from the first paint.
      this.callback.loadImageSet(TITLE_SETS[0]);
      this.vars[9] = 1;
    }
  }
  
  public void endLogo()
  {
    this.vars[9] = 0;
    this.vars[10] = TITLE_SETS.length;
  }
  
  public void update()
  {
    if (!this.valuesSent)
    {
      // The canvas makes its own array after the engine, so the engine's is handed over here.
      this.callback.setValues(this.vars);
      this.valuesSent = true;
    }
    int k = this.key;
    this.key = -1;
    this.vars[1] += 1;
    switch (this.currentState)
    {
    case 0: 
      if (this.vars[0] < 35) {
        this.vars[0] += 1;
      } else if ((soundAskReady) && (!showingLogo) && ((k == 5) || (k == 6)))
      {
        setSound(k == 5);
        showingLogo = true;
      }
      break;
    case 1: 
      if (this.vars[9] < this.vars[10])
      {
        this.callback.loadSprite(TITLE_SETS[this.vars[9]], 0);
        this.vars[9] += 1;
      }
      else
      {
        changeState(2, 0);
      }
      break;
    case 2: 
      updateTitle(k);
      break;
    case 3: 
      updateMainMenu(k);
      break;
    case 4: 
      if (k == 2) {
        this.page = (this.page + this.helpLastPage) % (this.helpLastPage + 1);
      } else if (k == 3) {
        this.page = (this.page + 1) % (this.helpLastPage + 1);
      } else if (k == 6) {
        back();
      }
      break;
    case 5: 
      if (k == 6) {
        back();
      }
      break;
    case 6: 
      if ((k == 5) || (k == 6))
      {
        setSound(k == 5);
        changeState(this.previousState, 0);
      }
      break;
    case 7: 
      if ((k == 2) && (this.volumeLevel > 0)) {
        setVolume(this.volumeLevel - 1);
      } else if ((k == 3) && (this.volumeLevel < 5)) {
        setVolume(this.volumeLevel + 1);
      } else if (k == 6) {
        back();
      }
      break;
    case 8: 
      updateExit(k);
      break;
    case 25: 
      if (this.returning) {
        // "returning..." shows for one tick, then the sound is asked again.
        changeState(6, 0);
      } else if (k == 4) {
        this.returning = true;
      }
      break;
    }
  }
  
  private void updateTitle(int k)
  {
    // The picture builds up over 15 steps, then its highlight cycles through 6.
    if (this.vars[73] == 0)
    {
      if (++this.vars[72] > 14)
      {
        this.vars[72] = 0;
        this.vars[73] = 1;
      }
    }
    else
    {
      this.vars[72] = (this.vars[72] + 1) % 6;
    }
    if (k == 4) {
      open(3);
    }
  }
  
  private void updateMainMenu(int k)
  {
    if (k == 2) {
      this.menuSelection = (this.menuSelection + 6) % 7;
    } else if (k == 3) {
      this.menuSelection = (this.menuSelection + 1) % 7;
    }
    // The window of four visible buttons follows the cursor.
    if (this.menuSelection < this.firstButton) {
      this.firstButton = this.menuSelection;
    } else if (this.menuSelection > this.firstButton + 3) {
      this.firstButton = this.menuSelection - 3;
    }
    if ((k != 4) && (k != 5)) {
      return;
    }
    this.returnState = 3;
    switch (this.menuSelection)
    {
    case 2: 
      openMoreGames();
      break;
    case 3: 
      open(7);
      break;
    case 4: 
      open(4);
      break;
    case 5: 
      open(5);
      break;
    case 6: 
      open(8);
      break;
    }
  }
  
  private void updateExit(int k)
  {
    if (showMoreGames)
    {
      // confirm visits the more-games page, exit quits
      if (k == 5) {
        openMoreGames();
      } else if (k == 6) {
        this.callback.stop();
      }
    }
    else if (k == 5) {
      back();
    } else if (k == 6) {
      this.callback.stop();
    }
  }
  
  private void openMoreGames()
  {
    this.callback.openMoreGames();
    showMoreGames = false;
  }
  
  /**
   * Opens a screen with its cursor and page at the start.
   */
  private void open(int state)
  {
    changeState(state, 0);
    this.selection = 0;
    this.page = 0;
  }
  
  private void back()
  {
    changeState(this.returnState, 0);
  }
  
  private void setSound(boolean on)
  {
    setVolume(on ? 3 : 0);
  }
  
  private void setVolume(int level)
  {
    this.volumeLevel = level;
    soundOn = level > 0;
    try
    {
      VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
      control.setLevel(level * 20);
    }
    catch (Exception e) {}
  }
  
  public void render()
  {
    switch (this.currentState)
    {
    case 0: 
      this.callback.drawLogo();
      break;
    case 1: 
      this.callback.drawLoading(0);
      break;
    case 2: 
      this.callback.drawTitle();
      break;
    case 3: 
      this.callback.drawMainMenu(this.menuSelection, this.firstButton, this.firstButton + 3);
      break;
    case 4: 
      this.callback.drawHelp(this.page);
      break;
    case 5: 
      this.callback.drawAbout();
      break;
    case 6: 
      this.callback.drawSoundQuestion();
      break;
    case 7: 
      this.callback.drawSoundSettings();
      break;
    case 8: 
      this.callback.drawExit();
      break;
    case 25: 
      this.callback.drawReturnPrompt();
      break;
    }
  }
}
