package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import billing.SmsBilling;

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
  // 6 the sound question on the way back from a pause, 7 sound settings, 8 exit, 9 clear the
  // save, 10 story, 11 loading a room, 12 play, 13 game menu, 14 status, 15 upgrade, 16 shop
  // choice, 17 buy shop, 18 sell shop, 19 world map, 20 scene, 21 return to the main menu, 22
  // leaving the SMS shop, 23 tip, 25 pause
  public int currentState;
  public int screenWidth = 240;
  public int screenHeight = 320;
  public int screenCenterX = 120;
  public int screenCenterY = 160;
  public Player player;
  public int helpLastPage = 2;
  /**
   * Range 0 to 5. setVolume passes level x 20, so 5 is 100 on the VolumeControl scale.
   */
  public int volumeLevel = 3;
  // the level that yes to the sound question turns back on: the last one chosen above 0
  private int lastVolume = 3;
  /**
   * Every changeState clears this, so it only lasts within the pause state.
   */
  public boolean returning;
  /**
   * Level, max hp and attack, in the order save() writes them.
   */
  public int[] playerStats = new int[3];
  /**
   * Each stat as it stood before the last level-up, one value per row.
   */
  public int[][] oldStats = new int[3][1];
  public Actor hero;
  public Actor menuHero;
  public int maxPower = 100;
  /**
   * Slot 0 money, 1 to 7 the stones, 8 the doll, matching itemNames.
   */
  public int[] inventory = new int[9];
  /**
   * [0] bit 0 the first dungeon opened, [2] the tips shown, [3] the quest step (0 to 31), [4] the
   * opened chests, [5] the found teleport points.
   */
  public short[] progress = new short[6];
  public Actor[] npcs = new Actor[0];
  /**
   * The room's boss. strike, hurtHero and updateEnemies compare actors against it by reference.
   */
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
  /**
   * The log, oldest line first; -1 is an empty line.
   */
  public int[] messageIds = { -1, -1, -1, -1 };
  public int[] messageValues = new int[4];
  public int tipStage;
  public int dollSelection;
  public int dungeonSelection;
  // the key pressed since the last tick (taken once) and the key held down, or -1
  public int key = -1;
  public int heldKey = -1;
  private GameCallback callback;
  /**
   * Shared with the canvas through setValues. Used here: 1 ticks, 2 area, 3 room, 5 and 6 view
   * offset, 7 play mode, 9 and 10 load progress, 18, 44 and 46 treasure levels, 22 to 24 dialog
   * place, 30 and 31 story, 47 power, 54 NPC in reach, 58 and 59 exp, 66 dungeon timer.
   */
  private int[] vars = new int[77];
  private boolean valuesSent;
  private int previousState;
  private int tutorialStep;
  private int returnState;
  private int selection;
  private int menuSelection;
  private int firstButton;
  private int page;
  private Vector actors = new Vector();
  private Vector pickups = new Vector();
  private Vector effects = new Vector();
  private Vector numbers = new Vector();
  private Vector enemies = new Vector();
  private Random random = new Random();
  private int skillCooldown;
  private int[] messageAges = new int[4];
  private int storyNext;
  private int pendingStory = -1;
  private int pendingScene = -1;
  private int overlayTicks;
  private DialogInfo scene;
  private int tipId;
  private int tab;
  private int upgradeTab;
  private int upgradeSelection;
  private int upgradeDialog;
  private int upgradeTicks;
  // where a dungeon's return timer brings the hero back: area, room, x, y
  private int[] returnPoint = new int[4];
  private int loadedArea = -1;
  private int nextArea;
  private int nextRoom;
  private int nextX;
  private int nextY;
  // the sets loaded in state 1: the title art first, then the interface sheets
  private static final short[] TITLE_SETS = { 57, 22, 55, 56, 29, 37, 16, 60, 61, 62 };
  // sheets that stay loaded in play: NPCs, stones, effects, chests, bosses, portraits
  private static final short[] SHARED_SETS = { 7, 8, 12, 10, 11, 3, 4, 40, 41, 42, 43 };
  // every actor sheet has five frames (stand, walk, wind-up, strike, hurt); the actions stand,
  // walk, attack, hurt and dead are steps through them
  private static final short[] ACTIONS = { 0, 1, 1, 4, 5, 5, 10, 3, 13, 1 };
  private static final short[] ACTION_FRAMES = { 0, 1, 1, 0, 0, 2, 2, 3, 3, 3, 4, 4, 4, 4 };
  // vars saved with the game: area, room, weapon, ring, sash, power, exp, exp needed
  private static final short[] SAVED_VARS = { 2, 3, 18, 44, 46, 47, 58, 59 };
  static final int FLOOR_TOP = 120;
  // vars that count down in play: slow frames, the flash, the controls box, the level-up box, the
  // bubble over the hero
  private static final short[] COUNTERS = { 17, 41, 62, 75, 76 };
  // the level vars of the weapon, the ring and the sash
  private static final short[] TREASURE_VARS = { 18, 44, 46 };
  // what the SMS shop asks and gives: its price, then the money it grants once paid
  private static final int SMS_PRICE = 2;
  private static final int SMS_MONEY = 10000;
  
  public GameEngine(GameCallback callback)
  {
    this.callback = callback;
  }
  
  public boolean isTutorialStep(int step)
  {
    return this.tutorialStep == step;
  }
  
  /**
   * Key codes as used here: 0 to 3 up, down, left, right; 4 fire; 5 and 6 the left and right soft
   * keys; 12 the 0 key. Negative codes are ignored.
   */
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
    // Only the release of the key pressed last clears it, so a key released after another press
    // does not stop walking.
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
      // Only keep 1 records a state to come back to; previousState is where the sound question
      // returns.
      this.previousState = this.currentState;
    }
    this.currentState = state;
    this.returning = false;
    if (state == 1)
    {
      // The title art is loaded at once, since drawLoading shows it from the first paint.
      this.callback.loadImageSet(TITLE_SETS[0]);
      // vars[9] is the next TITLE_SETS index that state 1 loads, and vars[10] the end; endLogo
      // sets the full range.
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
    // The press is taken once, so it acts in exactly one update.
    int k = this.key;
    this.key = -1;
    // vars[1] counts ticks; timers below test it with %, and startStory sets it back to 0.
    this.vars[1] += 1;
    switch (this.currentState)
    {
    case 0: 
      // The splash holds for 35 ticks before the sound answer is taken: 5 yes, 6 no.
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
        // Left steps back with wrap. Adding helpLastPage is minus one modulo the page count, so
        // page 0 of pages 0 to 2 goes to 2.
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
    case 9: 
      if (k == 5)
      {
        // Clearing first means continue finds no record until the new game saves.
        deleteSave();
        newGame();
      }
      else if (k == 6) {
        open(3);
      }
      break;
    case 10: 
      if ((k == 4) || (k == 5)) {
        endStory();
      }
      break;
    case 11: 
      // loadStep gets 5 - total + done. A six-step load runs steps 0 to 5; a single-step load runs
      // only 5, entering the room.
      if (++this.vars[9] >= this.vars[10]) {
        // play starts before the room is entered, which may start a quest's talk or story
        changeState(12, 0);
      }
      loadStep(5 - this.vars[10] + this.vars[9]);
      break;
    case 12: 
      updatePlay(k);
      break;
    case 13: 
      updateGameMenu(k);
      break;
    case 14: 
      updateStatus(k);
      break;
    case 15: 
      updateUpgrade(k);
      break;
    case 16: 
      // Any arrow toggles between the two entries.
      if ((k >= 0) && (k <= 3)) {
        this.shopSelection = 1 - this.shopSelection;
      } else if (((k == 4) || (k == 5)) && (this.shopSelection == 0))
      {
        // the ordinary shop: the trade menu over the room
        this.returnState = 12;
        changeState(12, 0);
        // Play mode 8 is the buy or sell choice over the room; vars[74] is 0 for buy and 1 for
        // sell.
        this.vars[7] = 8;
        this.vars[74] = 0;
      }
      else if ((k == 4) || (k == 5))
      {
        buySms();
        changeState(22, 0);
      }
      else if (k == 6) {
        open(13);
      }
      break;
    case 17: 
    case 18: 
      updateTrade(k);
      break;
    case 19: 
      updateWorldMap(k);
      break;
    case 20: 
      // The scene ends when its ticks run out, or on fire or the left soft key.
      if ((--this.scene.ticks <= 0) || (k == 4) || (k == 5)) {
        playNext();
      }
      break;
    case 21: 
      if (k == 5) {
        open(3);
      } else if (k == 6) {
        changeState(12, 0);
      }
      break;
    case 22: 
      // 5 goes back to the shop choice; 6 requests payment again.
      if (k == 5) {
        changeState(16, 0);
      } else if (k == 6) {
        buySms();
      }
      break;
    case 23: 
      this.tipStage += 1;
      // the tips with a box wait for 0; a banner goes by itself
      if ((k == 12) || ((this.tipStage > 40) && (this.tipId != 14) && ((this.tipId < 27) || (this.tipId > 32)))) {
        changeState(12, 0);
      }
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
      // Adding 6 modulo 7 is one step up with wrap.
      this.menuSelection = (this.menuSelection + 6) % 7;
    } else if (k == 3) {
      this.menuSelection = (this.menuSelection + 1) % 7;
    }
    // The window of four visible buttons follows the cursor.
    if (this.menuSelection < this.firstButton) {
      // E.g. with the cursor on 5, coming from the top, the window shows buttons 2 to 5.
      this.firstButton = this.menuSelection;
    } else if (this.menuSelection > this.firstButton + 3) {
      this.firstButton = this.menuSelection - 3;
    }
    if ((k != 4) && (k != 5)) {
      return;
    }
    // Screens opened from here come back to the main menu through back().
    this.returnState = 3;
    switch (this.menuSelection)
    {
    case 0: 
      // Starting a new game over a saved one first asks whether to clear the save.
      if (readSave() != null) {
        changeState(9, 0);
      } else {
        newGame();
      }
      break;
    case 1: 
      continueGame();
      break;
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
    // The flag is static, so it stays off for as long as the class stays loaded.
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
    // Turning sound on brings back the last level above 0, not the default.
    setVolume(on ? this.lastVolume : 0);
  }
  
  private void setVolume(int level)
  {
    this.volumeLevel = level;
    soundOn = level > 0;
    if (level > 0) {
      this.lastVolume = level;
    }
    // Without a player or its volume control, the exception is dropped; the level and soundOn
    // still change.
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
    case 9: 
      this.callback.drawClearSave();
      break;
    case 10: 
      this.callback.drawStory();
      break;
    case 11: 
      // Loading tips are messages 1 to 13, so area 14 shows message 2.
      this.callback.drawLoading(1 + this.nextArea % 13);
      break;
    case 12: 
      this.callback.drawGame(this.actors, this.pickups, this.effects, this.numbers);
      break;
    case 13: 
      this.callback.drawGameMenu(this.selection);
      break;
    case 14: 
      this.callback.drawStatus(this.tab, this.selection);
      break;
    case 15: 
      this.callback.drawUpgrade(this.upgradeDialog, this.upgradeTab, this.upgradeSelection);
      break;
    case 16: 
      this.callback.drawShopChoice();
      break;
    case 17: 
      this.callback.drawBuyShop(this.selection);
      break;
    case 18: 
      this.callback.drawSellShop(this.selection);
      break;
    case 19: 
      this.callback.drawWorldMap();
      break;
    case 20: 
      this.callback.drawScene(this.scene);
      break;
    case 21: 
      this.callback.drawReturnToMenu();
      break;
    case 22: 
      this.callback.drawExitNetwork();
      break;
    case 23: 
      // The tip is drawn over the room, which does not update while state 23 runs.
      this.callback.drawGame(this.actors, this.pickups, this.effects, this.numbers);
      this.callback.drawTip(this.tipId);
      break;
    case 25: 
      this.callback.drawReturnPrompt();
      break;
    }
  }
  
  private void newGame()
  {
    resetGame();
    // The hero's sheet follows the weapon level, which the reset above sets to 0.
    loadHeroSheet();
    // the hero figure first, then the story's opening line, then the first area
    this.vars[30] = 0;
    this.vars[31] = 31;
    this.storyNext = 11;
    // The first room: area 0, room 0, at x 120, y 240.
    setTravel(0, 0, 120, 240);
    changeState(10, 0);
  }
  
  /**
   * A game at its start: level 1, 100 money, no progress.
   */
  private void resetGame()
  {
    for (int i = 0; i < this.vars.length; i++) {
      // The tick count and the two loading counters keep their values.
      if ((i != 1) && (i != 9) && (i != 10)) {
        this.vars[i] = 0;
      }
    }
    // Level 1, 100 hp, 10 attack.
    this.playerStats = new int[] { 1, 100, 10 };
    this.inventory = new int[9];
    this.inventory[0] = 100;
    this.progress = new short[6];
    this.tutorialStep = 0;
    this.questAlert = false;
    this.itemAlert = false;
    this.levelAlert = false;
    // expNeeded(1) is 50.
    this.vars[59] = expNeeded(1);
    this.hero = new Actor(0, 0, 0, 120, 240);
    this.menuHero = new Actor(0, 0, 0, this.screenCenterX, this.screenCenterY);
    setHeroStats();
    this.hero.hp = this.hero.maxHp;
    // -1 matches no area, so the next load takes all six steps.
    this.loadedArea = -1;
  }
  
  private void continueGame()
  {
    byte[] data = readSave();
    if (data == null)
    {
      newGame();
      return;
    }
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      resetGame();
      // These reads must follow save() field for field; a change to one needs the same change to
      // the other.
      for (int i = 0; i < SAVED_VARS.length; i++) {
        this.vars[SAVED_VARS[i]] = in.readInt();
      }
      for (int i = 0; i < 3; i++) {
        this.playerStats[i] = in.readInt();
      }
      for (int i = 0; i < 9; i++) {
        this.inventory[i] = in.readInt();
      }
      for (int i = 0; i < 6; i++) {
        this.progress[i] = in.readShort();
      }
      this.tutorialStep = in.readInt();
      // Stats come first, so the saved hp read below is not replaced by a refill to the maximum.
      setHeroStats();
      this.hero.hp = in.readInt();
      // The sheet variant needs the weapon level read above.
      loadHeroSheet();
      // x and y are the last two ints. Java evaluates arguments left to right, so x is read first.
      setTravel(this.vars[2], this.vars[3], in.readInt(), in.readInt());
      startLoading();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Writes the game to the record store: the saved vars, the stats, the inventory, the progress
   * and where the hero stands.
   */
  public void save()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < SAVED_VARS.length; i++) {
        out.writeInt(this.vars[SAVED_VARS[i]]);
      }
      for (int i = 0; i < 3; i++) {
        out.writeInt(this.playerStats[i]);
      }
      for (int i = 0; i < 9; i++) {
        out.writeInt(this.inventory[i]);
      }
      for (int i = 0; i < 6; i++) {
        out.writeShort(this.progress[i]);
      }
      out.writeInt(this.tutorialStep);
      out.writeInt(this.hero.hp);
      out.writeInt(this.hero.x);
      out.writeInt(this.hero.y);
      byte[] data = bytes.toByteArray();
      // One store named "save" holds one record; true creates the store when it is missing.
      RecordStore store = RecordStore.openRecordStore("save", true);
      // The first save adds record 1 and every later save overwrites it; readSave reads only
      // record 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private byte[] readSave()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("save", true);
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  private void deleteSave()
  {
    try
    {
      // With no store there is nothing to delete, and the exception is dropped.
      RecordStore.deleteRecordStore("save");
    }
    catch (Exception e) {}
  }
  
  private void setHeroStats()
  {
    this.hero.maxHp = this.playerStats[1];
    this.hero.attack = this.playerStats[2];
  }
  
  private int expNeeded(int level)
  {
    // E.g. level 3 needs 150 exp.
    return level * 50;
  }
  
  private void loadHeroSheet()
  {
    this.callback.loadSpriteVariant(0, this.vars[18]);
    buildAnimation(0);
  }
  
  private void startStory(int line, int next)
  {
    // vars[30] 1 shows the story line itself; 0, as set by newGame, shows the hero figure first.
    this.vars[30] = 1;
    this.vars[31] = line;
    this.storyNext = next;
    this.vars[1] = 0;
    changeState(10, 0);
  }
  
  private void endStory()
  {
    if (this.vars[30] == 0)
    {
      this.vars[30] = 1;
      this.vars[1] = 0;
    }
    else if ((this.vars[31] == 31) || (this.vars[31] == 4) || (this.vars[31] == 11)) {
      // these lines go on in the next one
      startStory((this.vars[31] + 1) % 32, this.storyNext);
    }
    else if (this.vars[31] == 27) {
      // the last line: the game is won
      open(3);
    }
    else if (this.storyNext == 11) {
      startLoading();
    }
    else if (this.storyNext == 12) {
      playNext();
    } else if (readSave() != null) {
      // after a lost run: back to the last record, or to the menu
      continueGame();
    } else {
      open(3);
    }
  }
  
  private void setTravel(int area, int room, int x, int y)
  {
    this.nextArea = area;
    this.nextRoom = room;
    this.nextX = x;
    this.nextY = y;
  }
  
  /**
   * Loads the next room: a new area takes six steps (release, the area's rooms and tilesets, the
   * hero, the enemies, the shared sheets, the room), a room of the same area only the last.
   */
  private void startLoading()
  {
    this.vars[9] = 0;
    this.vars[10] = this.nextArea == this.loadedArea ? 1 : 6;
    changeState(11, 0);
  }
  
  private void loadStep(int step)
  {
    switch (step)
    {
    case 0: 
      for (int s = 1; s <= 2; s++) {
        releaseSheet(s);
      }
      // mapInfo is null until the first area is built.
      for (int r = 0; (GameData.mapInfo != null) && (r < GameData.mapInfo.length); r++) {
        this.callback.releaseSprite(GameData.mapInfo[r][6]);
      }
      this.callback.releaseMenuImages();
      this.callback.collectGarbage();
      break;
    case 1: 
      buildArea(this.nextArea);
      // buildArea must fill mapInfo first, since the tileset ids are read from it.
      for (int r = 0; r < GameData.mapInfo.length; r++) {
        this.callback.loadImageSet(GameData.mapInfo[r][6]);
      }
      break;
    case 2: 
      loadHeroSheet();
      break;
    case 3: 
      for (int r = 0; r < GameData.mapInfo.length; r++) {
        // -1 means the room has no enemies; each enemy sheet loads with its room's palette.
        if (GameData.mapInfo[r][3] >= 0)
        {
          this.callback.loadSprite(GameData.mapInfo[r][3], GameData.mapInfo[r][4]);
          buildAnimation(GameData.mapInfo[r][3]);
        }
      }
      break;
    case 4: 
      for (int i = 0; i < SHARED_SETS.length; i++) {
        // Sheets whose frameRects row is already filled are skipped. Step 0 releases only sheets 1
        // and 2, the tilesets and the menu images.
        if (GameData.frameRects[SHARED_SETS[i]] == null)
        {
          this.callback.loadSprite(SHARED_SETS[i], 0);
          buildAnimation(SHARED_SETS[i]);
        }
      }
      break;
    case 5: 
      enterRoom();
    }
  }
  
  private void releaseSheet(int s)
  {
    this.callback.clearSpriteData(s);
    this.callback.releaseSprite(s);
  }
  
  /**
   * Fills the six per-sprite tables of a sheet from its frame rectangles: one part a frame, its
   * feet at the actor's point; a frame wider than the standing one reaches forward with an attack
   * box.
   */
  private void buildAnimation(int s)
  {
    short[][] rects = GameData.frameRects[s];
    // Sheets with fewer than 5 frames are left as they are, since ACTION_FRAMES reaches frame 4.
    if (rects.length < 5) {
      return;
    }
    // Frame 0, the standing frame, sets the body box and the drawing offset for every frame.
    int width = rects[0][2];
    short[] parts = new short[rects.length * 5];
    short[] frames = new short[rects.length + 1];
    short[] boxes = new short[rects.length * 8];
    for (int f = 0; f < rects.length; f++)
    {
      int height = rects[f][3];
      frames[f] = ((short)(f * 5));
      // Drawn from x - width / 2 and y - height, so the feet stand on the actor's point.
      short[] part = { (short)s, (short)f, (short)(-width / 2), (short)-height, 0 };
      System.arraycopy(part, 0, parts, f * 5, 5);
      // The attack box runs forward from x over what the frame reaches past the standing
      // half-width. A standing frame 40 wide and a striking frame 70 wide give an attack box from
      // 0 to 50.
      short[] box = { (short)(-width / 2), (short)-height, (short)width, (short)height, 0, (short)-height, (short)(rects[f][2] > width ? rects[f][2] - width / 2 : 0), (short)height };
      System.arraycopy(box, 0, boxes, f * 8, 8);
    }
    // The closing entry lets frame + 1 bound the last frame.
    frames[rects.length] = ((short)parts.length);
    GameData.spriteModules[s] = new short[] { (short)s };
    GameData.spriteFrames[s] = frames;
    GameData.animData[s] = parts;
    // Every built sheet shares these same action arrays, so writing into one changes all of them.
    GameData.spriteActions[s] = ACTIONS;
    GameData.actionFrames[s] = ACTION_FRAMES;
    GameData.actionBoxes[s] = boxes;
  }
  
  /**
   * Fills the per-room tables of an area: its rooms' rows, a floor of tiles under a wall band, a
   * row of ornaments in front along the bottom, the doors, and the rooms side by side on the map.
   */
  private void buildArea(int area)
  {
    int first = GameData.firstRoom(area);
    int count = GameData.roomCounts[area];
    GameData.mapInfo = new short[count][7];
    GameData.backLayers = new short[count][];
    GameData.frontLayers = new short[count][];
    GameData.doors = new short[count][];
    GameData.roomRects = new short[count][];
    int mapX = 0;
    for (int r = 0; r < count; r++)
    {
      System.arraycopy(GameData.rooms, (first + r) * 7, GameData.mapInfo[r], 0, 7);
      int width = GameData.mapInfo[r][0];
      int height = GameData.mapInfo[r][1];
      // Columns round down and rows round up: 720 x 416 gives 15 x 9 tiles.
      int columns = width / 48;
      int rows = (height + 47) / 48;
      short[] back = new short[columns * rows * 5];
      for (int i = 0; i < columns * rows; i++)
      {
        int y = i / columns * 48;
        // The top 96 pixels, two rows, take tile 1 and the rest tile 0.
        short[] tile = { 0, (short)(y < 96 ? 1 : 0), (short)(i % columns * 48), (short)y, 0 };
        System.arraycopy(tile, 0, back, i * 5, 5);
      }
      short[] front = new short[columns * 5];
      for (int i = 0; i < columns; i++)
      {
        // Ornaments sit 24 above the bottom edge, every other one flipped.
        short[] tile = { 0, 2, (short)(i * 48), (short)(height - 24), (short)(i % 2) };
        System.arraycopy(tile, 0, front, i * 5, 5);
      }
      GameData.backLayers[r] = back;
      GameData.frontLayers[r] = front;
      GameData.doors[r] = GameData.doorsOf(first + r);
      // Each room shows at a fifth of its width and a seventh of its height, side by side from the
      // left.
      GameData.roomRects[r] = new short[] { (short)mapX, 0, (short)(width / 5), (short)(height / 7) };
      mapX += width / 5;
    }
    // Centres the row of room rectangles across the screen.
    this.vars[52] = (this.screenWidth - mapX) / 2;
    this.vars[53] = 100;
    // Compared before loadedArea is updated below, so the slide-in runs only on a change of area.
    if (area != this.loadedArea) {
      // the area's name slides in once it is entered
      this.vars[69] = 1;
    }
    this.loadedArea = area;
    this.vars[2] = area;
  }
  
  /**
   * Puts the hero into the loaded room with its NPCs and unopened chests.
   */
  private void enterRoom()
  {
    // No NPC counts as in reach until updatePlay checks.
    this.vars[54] = -1;
    this.vars[3] = this.nextRoom;
    this.hero.x = this.nextX;
    this.hero.y = this.nextY;
    this.hero.setAction(0);
    this.actors.removeAllElements();
    this.effects.removeAllElements();
    this.numbers.removeAllElements();
    this.pickups.removeAllElements();
    Vector found = new Vector();
    for (int i = 0; i < GameData.npcMarks.length; i += 5) {
      if ((GameData.npcMarks[(i + 1)] == this.vars[2]) && (GameData.npcMarks[(i + 2)] == this.vars[3]))
      {
        int type = GameData.npcMarks[i];
        // typeId 33 is a teleport stone (sheet 8, kind 3), 47 a dungeon stone (sheet 12, kind 4),
        // and any other typeId an NPC who talks (sheet 7, kind 2).
        Actor npc = new Actor(5, type == 33 ? 8 : type == 47 ? 12 : 7, type, GameData.npcMarks[(i + 3)], GameData.npcMarks[(i + 4)]);
        npc.kind = type == 33 ? 3 : type == 47 ? 4 : 2;
        found.addElement(npc);
      }
    }
    for (int i = 0; i < GameData.chestMarks.length; i += 7) {
      // Opened chests stay gone, because opening sets their bit in progress[4].
      if ((GameData.chestMarks[i] == this.vars[2]) && (GameData.chestMarks[(i + 1)] == this.vars[3]) && ((this.progress[4] & 1 << GameData.chestMarks[(i + 6)]) == 0))
      {
        Actor chest = new Actor(5, 11, 0, GameData.chestMarks[(i + 2)], GameData.chestMarks[(i + 3)]);
        chest.kind = 5;
        // nameId keeps the chest's offset into chestMarks for act().
        chest.nameId = i;
        found.addElement(chest);
      }
    }
    this.npcs = new Actor[found.size()];
    found.copyInto(this.npcs);
    for (int i = 0; i < this.npcs.length; i++) {
      this.actors.addElement(this.npcs[i]);
    }
    this.actors.addElement(this.hero);
    this.enemies.removeAllElements();
    this.bossFight = false;
    short[] room = GameData.mapInfo[this.vars[3]];
    int rank = GameData.areaRanks[this.vars[2]];
    for (int i = 0; i < room[5]; i++) {
      // Enemies spread evenly across the width and step down the floor by 53, wrapping. Rank 2
      // gives 70 hp, attack 11 and 26 exp; a 720-wide room with 3 enemies puts them at x 180, 360
      // and 540. The room must be more than 170 high.
      spawn(room[3], room[0] * (i + 1) / (room[5] + 1), FLOOR_TOP + 30 + i * 53 % (room[1] - FLOOR_TOP - 50), 20 + rank * 25, 3 + rank * 4).kind = 10 + rank * 8;
    }
    // a boss waits where the quest sends the hero to beat it; three dungeons keep a guardian
    int world = GameData.firstRoom(this.vars[2]) + this.vars[3];
    int step = this.progress[3] * 6;
    if ((step < GameData.quests.length) && (GameData.quests[step] == 2) && (GameData.quests[(step + 1)] == world)) {
      // entering the room takes its step below, so the boss of the step after it is here already
      step += 6;
    }
    // Dungeons 14 to 17 keep bosses 1, none, 2 and 7 on every visit, whatever the quest step.
    int boss = this.vars[2] >= 14 ? new int[] { 1, -1, 2, 7 }[this.vars[2] - 14] : (step < GameData.quests.length) && (GameData.quests[step] == 1) && (GameData.quests[(step + 1)] == world) ? GameData.quests[(step + 2)] : -1;
    if (boss >= 0)
    {
      // Stands 100 from the right edge, halfway down the floor, with the hp of one bar.
      Actor b = spawn(GameData.bossStats[(boss * 5)], room[0] - 100, (FLOOR_TOP + room[1]) / 2, GameData.bossStats[(boss * 5 + 1)], GameData.bossStats[(boss * 5 + 2)]);
      b.nameId = boss;
      b.barCount = GameData.bossStats[(boss * 5 + 3)];
      b.kind = GameData.bossStats[(boss * 5 + 4)];
      this.bosses[0] = b;
    }
    this.vars[7] = 0;
    // 1 while the room has enemies, so updateEnemies can notice when the last one falls.
    this.vars[19] = this.enemies.isEmpty() ? 0 : 1;
    this.vars[45] = 0;
    // the first frames are skipped while the room settles
    this.vars[35] = 2;
    follow();
    showTip(14);
    // Comes after vars[7] is reset above, so a dialog the quest starts is not cleared.
    questEvent(2, 0);
  }
  
  /**
   * Puts an enemy into the room; kind holds the exp it gives.
   */
  private Actor spawn(int sprite, int x, int y, int hp, int attack)
  {
    Actor e = new Actor(6, sprite, sprite, x, y);
    e.hp = hp;
    e.maxHp = hp;
    e.attack = attack;
    this.enemies.addElement(e);
    this.actors.addElement(e);
    return e;
  }
  
  private void follow()
  {
    short[] room = GameData.mapInfo[this.vars[3]];
    // The view offset is clamped so it never shows past the room. A 720-wide room keeps it between
    // -480 and 0, and a hero at x 600 gives -480.
    this.vars[5] = Math.max(this.screenWidth - room[0], Math.min(0, this.screenCenterX - this.hero.x));
    // Vertically the hero is kept at screen y 190 where the room allows.
    this.vars[6] = Math.max(this.screenHeight - room[1], Math.min(0, 190 - this.hero.y));
  }
  
  private void updatePlay(int k)
  {
    tickMessages();
    this.vars[54] = -1;
    for (int i = 0; i < this.npcs.length; i++) {
      // Reach is 40 across and 30 down; of several NPCs in reach, the last one counts.
      if ((Math.abs(this.npcs[i].x - this.hero.x) < 40) && (Math.abs(this.npcs[i].y - this.hero.y) < 30)) {
        this.vars[54] = i;
      }
    }
    if (this.vars[69] > 0) {
      // The name slide runs from 1 to 40, then stops at 0.
      this.vars[69] = (this.vars[69] + 1) % 41;
    }
    for (int i = 0; i < COUNTERS.length; i++) {
      if (this.vars[COUNTERS[i]] > 0) {
        this.vars[COUNTERS[i]] -= 1;
      }
    }
    // Damage numbers last 15 ticks; pickups last 25 each, one at a time.
    age(this.numbers, 15);
    age(this.pickups, 25);
    // An overlay clears after its 40 ticks.
    if ((this.overlayTicks > 0) && (--this.overlayTicks == 0)) {
      this.vars[71] = 0;
    }
    // Rises by 4 up to 24 while a dialog is open, and falls back by 4 after it closes.
    this.vars[37] = this.vars[7] == 3 ? Math.min(24, this.vars[37] + 4) : Math.max(0, this.vars[37] - 4);
    this.vars[70] = (this.progress[3] > 0) && (this.progress[3] < 31) ? 1 : 0;
    // The dungeon timer falls when the tick count is a multiple of 16, so 90 lasts about 1440
    // ticks.
    if ((this.vars[66] > 0) && (this.vars[1] % 16 == 0) && (--this.vars[66] == 0)) {
      leaveDungeon();
    }
    // The tutorial box waits for the level-up box to close and for free play.
    if ((this.tutorialStep == 1) && (this.vars[75] == 0) && (this.vars[7] == 0))
    {
      this.tutorialStep = 2;
      this.vars[7] = 11;
    }
    // Play modes: 0 free play, 3 dialog, 4 opened by the 0 key, 5 teleport stone menu, 6 dungeon
    // prompt, 7 doll prompt, 8 buy or sell, 11 tutorial.
    switch (this.vars[7])
    {
    case 0: 
      updateHero(k);
      updateEnemies();
      break;
    case 3: 
      if ((k == 4) || (k == 5)) {
        pageDialog();
      }
      break;
    case 4: 
      if (k == 6) {
        this.vars[7] = 0;
      }
      break;
    case 5: 
      if ((k == 0) || (k == 1)) {
        // Toggles between 0 and 1 when another point is found (vars[56] 1); with none found it
        // stays on 0, saving.
        this.vars[57] = this.vars[56] - this.vars[57];
      } else if (((k == 4) || (k == 5)) && (this.vars[57] == 0))
      {
        save();
        addMessage(26, 0);
        this.vars[7] = 0;
      }
      else if ((k == 4) || (k == 5))
      {
        this.vars[7] = 0;
        // the map opens on this stone's point
        this.vars[33] = teleportPoint(this.vars[2]);
        changeState(19, 0);
      }
      else if (k == 6) {
        this.vars[7] = 0;
      }
      break;
    case 6: 
      if ((k == 2) || (k == 3)) {
        this.dungeonSelection = 1 - this.dungeonSelection;
      } else if (((k == 4) || (k == 5)) && (this.dungeonSelection == 0)) {
        enterDungeon(this.vars[63]);
      } else if ((k == 4) || (k == 5) || (k == 6)) {
        this.vars[7] = 0;
      }
      break;
    case 7: 
      if ((k == 2) || (k == 3)) {
        this.dollSelection = 1 - this.dollSelection;
      } else if (((k == 4) || (k == 5)) && (this.dollSelection == 0) && (this.inventory[8] > 0))
      {
        this.inventory[8] -= 1;
        this.hero.hp = this.hero.maxHp;
        this.vars[47] = this.maxPower;
        for (int i = 0; i < 9; i++) {
          // Revival ends every state.
          this.hero.setState(i, 0);
        }
        this.hero.setAction(0);
        this.vars[7] = 0;
      }
      else if ((k == 4) || (k == 5)) {
        // The death story; storyNext -1 makes endStory go to the last save or the menu.
        startStory(23, -1);
      }
      break;
    case 8: 
      if ((k == 0) || (k == 1)) {
        this.vars[74] = 1 - this.vars[74];
      } else if ((k == 4) || (k == 5))
      {
        // 17 is the buy shop, 18 the sell shop.
        open(17 + this.vars[74]);
        this.tradeDialog = 0;
      }
      else if (k == 6) {
        this.vars[7] = 0;
      }
      break;
    case 11: 
      // the tutorial's first hints go on with fire; the third waits for the right soft key
      if ((this.tutorialStep < 4) && ((k == 4) || (k == 5))) {
        this.tutorialStep += 1;
      } else if ((this.tutorialStep == 4) && (k == 6))
      {
        this.tutorialStep = 5;
        this.vars[7] = 0;
        openStatus(1);
      }
      break;
    }
    follow();
    // Bits 1 to 6 of progress[2] (0x7e) are tips 27 to 32.
    if ((this.currentState == 12) && (this.vars[7] == 0) && ((this.progress[2] & 0x7e) != 0x7e))
    {
      // each tip shows once, when what it tells of first happens; once all have, nothing is checked
      Actor npc = this.vars[54] >= 0 ? this.npcs[this.vars[54]] : null;
      // due[i] shows tip 27 + i: quest news, a quest begun, at a teleport stone, power full, at a
      // dungeon stone, a doll held.
      boolean[] due = { this.questAlert, this.progress[3] > 0, (npc != null) && (npc.kind == 3), this.vars[47] == this.maxPower, (npc != null) && (npc.kind == 4), this.inventory[8] > 0 };
      for (int i = 0; i < due.length; i++) {
        if (due[i]) {
          showTip(27 + i);
        }
      }
    }
  }
  
  /**
   * Shows a tip over the room. Tips 14 and 27 to 32 show once a game; other messages go by as a
   * banner.
   */
  private void showTip(int id)
  {
    // Tip 14 uses bit 0 and tips 27 to 32 use bits 1 to 6 (29 is bit 3). Other ids get no bit and
    // show every time, like 35.
    int bit = id == 14 ? 1 : (id >= 27) && (id <= 32) ? 1 << id - 26 : 0;
    // Outside play a tip is dropped, not queued.
    if (((this.progress[2] & bit) != 0) || (this.currentState != 12)) {
      return;
    }
    this.progress[2] |= bit;
    this.tipId = id;
    this.tipStage = 0;
    changeState(23, 0);
  }
  
  private void startDialog(int script)
  {
    // vars[22] the script, [23] the turn, [24] the first line shown of that turn.
    this.vars[22] = script;
    this.vars[23] = 0;
    this.vars[24] = 0;
    this.vars[7] = 3;
  }
  
  /**
   * Fire in a dialog: the next two lines, the next speaker, or at the end what the quest plays
   * next.
   */
  private void pageDialog()
  {
    short[] script = GameData.dialogScripts[this.vars[22]];
    // Two lines per press: a three-line row takes two presses, and a row of one or two lines takes
    // one.
    this.vars[24] += 2;
    if (this.vars[24] >= GameData.dialogLines[script[(this.vars[23] * 3 + 2)]].length)
    {
      this.vars[23] += 1;
      this.vars[24] = 0;
    }
    if (this.vars[23] * 3 >= script.length)
    {
      this.vars[7] = 0;
      playNext();
    }
  }
  
  /**
   * After a quest's talk: its story line, then its scene or overlay, then play.
   */
  private void playNext()
  {
    int line = this.pendingStory;
    int next = this.pendingScene;
    // pendingScene stays set while the story runs, so the playNext that follows the story can
    // still show it.
    this.pendingStory = -1;
    if (line >= 0)
    {
      startStory(line, 12);
      return;
    }
    this.pendingScene = -1;
    changeState(12, 0);
    // Values 2 to 9 are overlays shown in the room for 40 ticks; other ids play as a scene for 30
    // ticks.
    if ((next >= 2) && (next <= 9))
    {
      this.vars[71] = next;
      this.overlayTicks = 40;
    }
    else if (next >= 0)
    {
      this.scene = new DialogInfo(next, this.menuHero, 30);
      changeState(20, 0);
    }
  }
  
  /**
   * Enter in the dungeon prompt: the first stone opens the others, and each costs 1000 money a
   * dungeon number; inside, the return timer runs.
   */
  private void enterDungeon(int n)
  {
    this.vars[7] = 0;
    // Dungeons past 0 stay shut until the first one has been entered.
    if ((n > 0) && ((this.progress[0] & 1) == 0))
    {
      addMessage(36, 0);
      return;
    }
    // E.g. dungeon 2 costs 3000.
    if (this.inventory[0] < 1000 * (n + 1))
    {
      addMessage(25, 0);
      return;
    }
    this.inventory[0] -= 1000 * (n + 1);
    // The return point is taken before travel changes the room.
    int[] back = { this.vars[2], this.vars[3], this.hero.x, this.hero.y };
    this.returnPoint = back;
    this.vars[66] = 90;
    setTravel(14 + n, 0, 60, 268);
    if ((this.progress[0] & 1) == 0)
    {
      this.progress[0] |= 1;
      startStory(25, 11);
    }
    else {
      startLoading();
    }
  }
  
  private void leaveDungeon()
  {
    // Stopping the timer first keeps updatePlay from calling this again.
    this.vars[66] = 0;
    setTravel(this.returnPoint[0], this.returnPoint[1], this.returnPoint[2], this.returnPoint[3]);
    startLoading();
  }
  
  private void openStatus(int tab)
  {
    open(14);
    this.tab = tab;
    // Opening status clears the three alert marks.
    this.questAlert = false;
    this.itemAlert = false;
    this.levelAlert = false;
  }
  
  /**
   * Status: left and right change tabs; on the treasures tab up and down choose weapon, ring or
   * sash.
   */
  private void updateStatus(int k)
  {
    if ((k == 2) || (k == 3))
    {
      // Left adds 3, which is one step back modulo 4.
      this.tab = (this.tab + (k == 2 ? 3 : 1)) % 4;
      this.selection = 0;
    }
    else if ((this.tab == 1) && ((k == 0) || (k == 1)))
    {
      this.selection = (this.selection + (k == 0 ? 2 : 1)) % 3;
      if (this.tutorialStep == 5) {
        this.tutorialStep = 6;
      }
    }
    else if ((this.tab == 1) && (k == 5))
    {
      this.upgradeTab = this.selection;
      // The cursor starts on the next level, at most level 4.
      this.upgradeSelection = Math.min(4, this.vars[TREASURE_VARS[this.selection]] + 1);
      this.upgradeDialog = 0;
      if (this.tutorialStep == 6) {
        // the last hint is the weapon's; another treasure ends the tutorial here
        this.tutorialStep = this.selection == 0 ? 7 : 8;
      }
      changeState(15, 0);
    }
    else if (k == 6) {
      changeState(12, 0);
    }
  }
  
  /**
   * The upgrade screen. Dialog 0 chooses (the ring and the sash only their next level), the left
   * soft key asks: dialog 1 with the money to pay, or with the materials short and the buy shop
   * on offer; paying shows dialog 2 while the treasure rises, then the success with its effect.
   */
  private void updateUpgrade(int k)
  {
    int level = this.vars[TREASURE_VARS[this.upgradeTab]];
    // Row of the cost of the next level: the sash at level 1 reads from (2 x 5 + 1) x 8 = 88.
    int row = (this.upgradeTab * 5 + level) * GameData.costColumns;
    if (this.upgradeDialog == 2)
    {
      // Dialog 2 runs 16 ticks, then the treasure rises.
      if (++this.upgradeTicks > 15) {
        raiseTreasure();
      }
      return;
    }
    if (this.upgradeDialog == 1)
    {
      if ((this.tutorialStep == 7) && (k >= 0)) {
        this.tutorialStep = 8;
      }
      // Only the money is checked here, because the stones were checked when dialog 1 opened.
      // Paying takes all eight columns.
      if ((this.upgradeResult == 0) && (k == 5) && (this.inventory[0] >= GameData.upgradeCosts[row]))
      {
        for (int i = 0; i < GameData.costColumns; i++) {
          this.inventory[i] -= GameData.upgradeCosts[(row + i)];
        }
        this.upgradeDialog = 2;
        this.upgradeTicks = 0;
      }
      else if ((this.upgradeResult == 1) && (k == 5))
      {
        this.returnState = 15;
        this.upgradeDialog = 0;
        open(17);
        this.tradeDialog = 0;
      }
      else if (k >= 0)
      {
        // Short of money: message 25, then the choice again.
        if ((this.upgradeResult == 0) && (k == 5)) {
          addMessage(25, 0);
        }
        this.upgradeDialog = 0;
      }
      return;
    }
    if ((this.upgradeTab > 0) && ((k == 0) || (k == 1))) {
      this.upgradeSelection = (this.upgradeSelection + (k == 0 ? 4 : 1)) % 5;
    } else if ((k == 5) && (level < 4) && ((this.upgradeTab == 0) || (this.upgradeSelection == level + 1)))
    {
      this.upgradeResult = 0;
      // Columns 1 to 7 are the stones; result 1 offers the buy shop instead of paying.
      for (int i = 1; i < GameData.costColumns; i++) {
        if (GameData.upgradeCosts[(row + i)] > this.inventory[i]) {
          this.upgradeResult = 1;
        }
      }
      this.upgradeDialog = 1;
    }
    else if (k == 6) {
      changeState(14, 0);
    }
  }
  
  /**
   * The paid upgrade: the level rises; the weapon adds its levelStats hp and attack and changes
   * the hero's look.
   */
  private void raiseTreasure()
  {
    // Reaching level 1 adds 50 hp and 8 attack; reaching level 4 adds 400 hp and 60 attack.
    int level = this.vars[TREASURE_VARS[this.upgradeTab]] += 1;
    if (this.upgradeTab == 0)
    {
      this.playerStats[1] += GameData.levelStats[(level * 10 + 8)];
      this.playerStats[2] += GameData.levelStats[(level * 10 + 9)];
      setHeroStats();
      // Full hp at the new maximum; the hero's sheet variant follows the new level.
      this.hero.hp = this.hero.maxHp;
      loadHeroSheet();
    }
    // Result 2 shows the success in dialog 1; the next key closes it.
    this.upgradeResult = 2;
    this.upgradeEffect = new Actor(7, 10, 0, this.screenCenterX, 210);
    this.upgradeEffect.setAction(2);
    this.upgradeDialog = 1;
  }
  
  /**
   * The buy and sell shops: up and down choose a stone, fire asks the amount, left and right set
   * it, and confirm trades it when the money and the stock allow.
   */
  private void updateTrade(int k)
  {
    if (this.tradeDialog == 0)
    {
      if ((k == 0) || (k == 1)) {
        this.selection = (this.selection + (k == 0 ? 6 : 1)) % 7;
      } else if ((k == 4) || (k == 5))
      {
        this.tradeDialog = 1;
        this.tradeAmount = 1;
      }
      else if (k == 6) {
        changeState(this.returnState, 0);
      }
      return;
    }
    // Slot 0 is money, so stone row n is slot n + 1.
    int slot = this.selection + 1;
    int price = GameData.materials[(this.selection * 4 + 2)];
    if ((k == 2) || (k == 3)) {
      // The amount stays between 1 and 99.
      this.tradeAmount = Math.max(1, Math.min(99, this.tradeAmount + (k == 2 ? -1 : 1)));
    } else if ((k == 4) || (k == 5))
    {
      // A trade that the money or the stock does not allow closes the amount dialog with nothing
      // changed.
      if ((this.currentState == 17) && (this.inventory[0] >= price * this.tradeAmount) && (this.inventory[slot] + this.tradeAmount <= GameData.materials[(this.selection * 4 + 3)]))
      {
        this.inventory[0] -= price * this.tradeAmount;
        this.inventory[slot] += this.tradeAmount;
      }
      else if ((this.currentState == 18) && (this.inventory[slot] >= this.tradeAmount))
      {
        this.inventory[slot] -= this.tradeAmount;
        // Half price, halved before multiplying by the amount: selling 5 at 80 pays 200.
        this.inventory[0] += price / 2 * this.tradeAmount;
      }
      this.tradeDialog = 0;
    }
    else if (k == 6) {
      this.tradeDialog = 0;
    }
  }
  
  /**
   * The SMS shop asks the billing service; only a payment that went through grants its money.
   */
  private void buySms()
  {
    if (SmsBilling.request(SMS_PRICE)) {
      this.inventory[0] += SMS_MONEY;
    }
  }
  
  /**
   * Moves the hero one step within the floor; a door it reaches takes it to the room behind once
   * the quest has come far enough.
   */
  private void walk(int direction)
  {
    short[] room = GameData.mapInfo[this.vars[3]];
    // slowed (state 3), the hero takes half steps
    int pace = this.hero.hasState(3) ? 3 : 6;
    int[] dx = { 0, 0, -pace, pace };
    int[] dy = { -pace, pace, 0, 0 };
    // The hero stays 12 from the side walls, at or below FLOOR_TOP, and 8 above the bottom.
    this.hero.x = Math.max(12, Math.min(room[0] - 12, this.hero.x + dx[direction]));
    this.hero.y = Math.max(FLOOR_TOP, Math.min(room[1] - 8, this.hero.y + dy[direction]));
    if (direction >= 2) {
      // Left faces side 1, right side 0.
      this.hero.side = direction - 2 == 0 ? 1 : 0;
    }
    this.hero.setAction(1);
    short[] doors = GameData.doors[this.vars[3]];
    for (int d = 0; d < doors.length; d += 9) {
      // a door reaches 40 pixels along its edge and 16 into the room
      int reach = doors[d] < 2 ? 40 : 16;
      // The reach across the door is 56 - reach: 16 for top and bottom doors, 40 for side doors. A
      // door opens from its quest step on.
      if ((Math.abs(doors[(d + 1)] - this.hero.x) <= reach) && (Math.abs(doors[(d + 2)] - this.hero.y) <= 56 - reach) && (this.progress[3] >= doors[(d + 5)]))
      {
        // Area, local room and arrival point of the room behind the door.
        setTravel(doors[(d + 6)], doors[(d + 4)], doors[(d + 7)], doors[(d + 8)]);
        startLoading();
        return;
      }
    }
  }
  
  /**
   * Fire beside an NPC: a teleport stone opens its menu and is found; a chest opens.
   */
  private void act()
  {
    // Nothing to use in reach, so fire swings.
    if ((this.vars[54] < 0) || (this.npcs[this.vars[54]].kind < 2))
    {
      this.hero.setAction(2);
      return;
    }
    Actor npc = this.npcs[this.vars[54]];
    int point = teleportPoint(this.vars[2]);
    // The quest's talk comes first; the NPC's chat plays only when no quest step was taken.
    if ((npc.kind == 2) && (!questEvent(0, npc.typeId)))
    {
      for (int i = 0; i < GameData.chats.length; i += 2) {
        if (GameData.chats[i] == npc.typeId) {
          startDialog(GameData.chats[(i + 1)]);
        }
      }
    }
    else if (npc.kind == 4)
    {
      // the dungeon of this stone: the count of dungeon points before its teleport point
      int n = 0;
      // Area 3's stone is teleport point 2, which comes after one dungeon point, so its dungeon is
      // 1.
      for (int j = 0; j < point; j++) {
        n += GameData.teleportPoints[(j * 7 + 6)];
      }
      this.vars[63] = n;
      this.dungeonSelection = 0;
      this.vars[7] = 6;
    }
    else if (npc.kind == 3)
    {
      // Touching a stone marks its point found. vars[56] 1 offers travel when any other point is
      // found.
      this.progress[5] |= 1 << point;
      this.vars[56] = 0;
      for (int j = 0; j < 10; j++) {
        if (((this.progress[5] & 1 << j) != 0) && (j != point)) {
          this.vars[56] = 1;
        }
      }
      this.vars[57] = 0;
      this.vars[7] = 5;
    }
    else if (npc.kind == 5)
    {
      int i = npc.nameId;
      // The bit is set before the gain, and the chest leaves both the actors vector and the npcs
      // array.
      this.progress[4] |= 1 << GameData.chestMarks[(i + 6)];
      gain(GameData.chestMarks[(i + 4)], GameData.chestMarks[(i + 5)], npc.x, npc.y);
      this.actors.removeElement(npc);
      Actor[] left = new Actor[this.npcs.length - 1];
      System.arraycopy(this.npcs, 0, left, 0, this.vars[54]);
      System.arraycopy(this.npcs, this.vars[54] + 1, left, this.vars[54], left.length - this.vars[54]);
      this.npcs = left;
      this.vars[54] = -1;
    }
  }
  
  /**
   * Adds an item (an itemNames index: 0 money, 1 to 7 the stones, 8 the doll) to the inventory
   * with its pickup text and its line in the log.
   */
  private void gain(int item, int amount, int x, int y)
  {
    this.inventory[item] += amount;
    this.pickups.addElement(new FloatText(x, y, amount, item));
    // Item 0 logs message 15 and item n logs 16 + n, skipping 16, the exp line; the doll logs 24.
    addMessage(15 + (item == 0 ? 0 : item + 1), amount);
  }
  
  private int teleportPoint(int area)
  {
    for (int j = 0; j < 10; j++) {
      if (GameData.teleportPoints[(j * 7 + 4)] == area) {
        return j;
      }
    }
    // -1 when the area has no point.
    return -1;
  }
  
  /**
   * The hero's keys in play: walking, fire (talk or attack), the special skill, the ring and the
   * sash; its states wear off and hurt it.
   */
  private void updateHero(int k)
  {
    // States used here: 0 to 2 drain hp, 3 slows, 4 blocks the skill and the treasures, 5 swaps
    // left and right, 6 binds, 7 halves the attack, 8 doubles the damage taken.
    Actor h = this.hero;
    h.tickStates();
    // Every 20 ticks, states 0, 1 and 2 drain 1 + maxHp / 100, never taking hp below 1: a max hp
    // of 250 loses 3.
    if ((this.vars[1] % 20 == 0) && (h.hasState(0) || h.hasState(1) || h.hasState(2)) && (h.hp > 1)) {
      h.hp = Math.max(1, h.hp - 1 - h.maxHp / 100);
    }
    int held = this.heldKey;
    if (h.hasState(5) && (k >= 2) && (k <= 3))
    {
      // confused: left and right swap
      k ^= 1;
    }
    // The held key swaps too, so walking reverses as well.
    if (h.hasState(5) && (held >= 2) && (held <= 3)) {
      held ^= 1;
    }
    if (this.skillCooldown > 0) {
      this.skillCooldown -= 1;
    }
    if ((h.action == 2) || (h.action == 3))
    {
      // Blows land on step 2 of the attack, frame 3, once per swing; state 7 halves them.
      if ((h.action == 2) && (h.step == 2)) {
        for (int i = 0; i < this.enemies.size(); i++)
        {
          Actor e = (Actor)this.enemies.elementAt(i);
          if ((e.hp > 0) && (h.hits(1, e))) {
            strike(e, h.hasState(7) ? h.attack / 2 : h.attack, 0);
          }
        }
      }
      if (h.animate()) {
        h.setAction(0);
      }
    }
    else if ((held >= 0) && (held <= 3) && (!h.hasState(6)))
    {
      walk(held);
      h.animate();
    }
    else {
      h.setAction(0);
    }
    // walk may have started a load; the keys then wait for the next room.
    if (this.currentState != 12) {
      return;
    }
    if (k == 4) {
      act();
    } else if (k == 12) {
      this.vars[7] = 4;
    } else if (k == 5) {
      open(13);
    } else if ((k == 6) || (k == 9)) {
      openStatus(k == 6 ? 0 : 2);
    } else if (k == 13) {
      // The controls box shows for 50 ticks.
      this.vars[62] = 50;
    } else if ((k == 8) && (this.vars[47] == this.maxPower) && (!h.hasState(4)))
    {
      // the special skill: slow frames and a flash, and every enemy on the screen is struck
      for (int i = 0; i < this.enemies.size(); i++)
      {
        Actor e = (Actor)this.enemies.elementAt(i);
        // Reaches enemies within 140 of the screen centre across, at any height; each takes three
        // times the attack.
        if ((e.hp > 0) && (Math.abs(e.x + this.vars[5] - this.screenCenterX) < 140)) {
          strike(e, h.attack * 3, 2);
        }
      }
      this.vars[47] = 0;
      this.vars[17] = 30;
      this.vars[41] = 12;
      this.vars[42] = 1;
    }
    else if (((k == 10) || (k == 11)) && (this.skillCooldown == 0) && (!h.hasState(4)))
    {
      // the ring flies forward; the sash binds what stands in front of the hero
      Actor treasure = new Actor(7, 10, 0, h.x + (k == 10 ? 0 : 30 - 60 * h.side), h.y - 10);
      // kind 1 is the ring and 2 the sash. The ring lives 16 ticks and the sash 6; their cooldowns
      // are 20 and 40 ticks.
      treasure.kind = k - 9;
      treasure.side = h.side;
      treasure.timer = k == 10 ? 16 : 6;
      this.effects.addElement(treasure);
      this.skillCooldown = k == 10 ? 20 : 40;
    }
    // Runs from the back, so removing an effect does not skip the next one.
    for (int j = this.effects.size() - 1; j >= 0; j--)
    {
      Actor t = (Actor)this.effects.elementAt(j);
      if (t.kind == 1) {
        t.x += t.side == 0 ? 10 : -10;
      }
      for (int i = 0; (t.timer > 0) && (i < this.enemies.size()); i++)
      {
        Actor e = (Actor)this.enemies.elementAt(i);
        if ((e.hp > 0) && (t.hits(0, e)) && ((t.kind == 1) || (!e.hasState(6))))
        {
          // Ring damage is attack x (2 + ring level) / 2, sash damage attack x (1 + sash level) /
          // 2. Attack 40 with the ring at level 2 deals 80.
          strike(e, h.attack * (t.kind == 1 ? 2 + this.vars[44] : 1 + this.vars[46]) / 2, 2);
          if (t.kind == 1) {
            // The ring stops at its first hit. The sash binds for 20 ticks plus 10 per sash level
            // and skips enemies already bound.
            t.timer = 0;
          } else {
            e.setState(6, 20 + this.vars[46] * 10);
          }
        }
      }
      if (--t.timer <= 0) {
        this.effects.removeElementAt(j);
      }
    }
  }
  
  /**
   * Enemies come at the hero and strike when it is in reach; a bound enemy stands still. A boss
   * joins the fight and its bar shows once the hero comes near.
   */
  private void updateEnemies()
  {
    for (int i = this.enemies.size() - 1; i >= 0; i--)
    {
      Actor e = (Actor)this.enemies.elementAt(i);
      e.tickStates();
      int dx = this.hero.x - e.x;
      int dy = this.hero.y - e.y;
      // A dead enemy lingers 11 ticks, then leaves both vectors.
      if (e.action == 4)
      {
        if (++e.timer > 10)
        {
          this.enemies.removeElementAt(i);
          this.actors.removeElement(e);
        }
        continue;
      }
      // A boss joins the fight once, when the hero comes within 200 across.
      if ((e == this.bosses[0]) && (e.status != 2) && (Math.abs(dx) < 200))
      {
        e.status = 2;
        this.bossFight = true;
        bubble(9, e);
      }
      if (this.vars[45] == 1)
      {
        // the bubble follows the boss
        this.vars[50] = this.bosses[0].x;
        // The bubble sits at the top of the boss's standing frame.
        this.vars[51] = this.bosses[0].y - GameData.frameRects[this.bosses[0].sprite][0][3];
      }
      if ((e.action == 2) || (e.action == 3))
      {
        // Enemy blows land on step 2 of the attack, as the hero's do.
        if ((e.action == 2) && (e.step == 2) && (e.hits(1, this.hero)) && (this.hero.hp > 0)) {
          hurtHero(e);
        }
        if (e.animate()) {
          e.setAction(0);
        }
      }
      else if (!e.hasState(6))
      {
        e.side = dx < 0 ? 1 : 0;
        if (e.timer > 0) {
          e.timer -= 1;
        }
        // Reach is 30 across and 10 down; after an attack the enemy rests 30 ticks.
        if ((Math.abs(dx) < 30) && (Math.abs(dy) < 10))
        {
          e.setAction(e.timer == 0 ? 2 : 0);
          if (e.timer == 0) {
            e.timer = 30;
          }
        }
        else
        {
          // Moves up to 2 pixels per tick on each axis.
          e.x += dx > 2 ? 2 : dx < -2 ? -2 : 0;
          e.y += dy > 2 ? 2 : dy < -2 ? -2 : 0;
          e.setAction(1);
          e.animate();
        }
      }
    }
    // Only on the tick the last enemy falls, since tip 35 has no shown bit.
    if ((this.vars[19] == 1) && (this.enemies.isEmpty())) {
      showTip(35);
    }
    this.vars[19] = this.enemies.isEmpty() ? 0 : 1;
  }
  
  /**
   * Damage to an enemy: its number floats up and the hero's power fills. A boss loses a bar
   * before the next one starts.
   */
  private void strike(Actor e, int damage, int style)
  {
    e.hp -= damage;
    this.numbers.addElement(new FloatText(e.x, e.y, damage, style));
    addPower(5);
    // A boss that loses a bar refills its hp while bars remain; damage past 0 is lost. Ordinary
    // enemies have barCount 0 and never refill.
    if ((e.hp <= 0) && (e.barIndex + 1 < e.barCount))
    {
      e.barIndex += 1;
      e.hp = e.maxHp;
    }
    if (e.hp > 0)
    {
      e.setAction(3);
      return;
    }
    e.hp = 0;
    e.setAction(4);
    // timer now counts the death ticks.
    e.timer = 0;
    gainExp(e.kind);
    if (e == this.bosses[0])
    {
      this.bossFight = false;
      this.vars[45] = 0;
      e.status = 0;
      this.vars[41] = 8;
      this.vars[42] = 2;
      questEvent(1, e.nameId);
    }
    else if (this.random.nextInt(10) < 3)
    {
      // a stone: in a dungeon one that its prompt lists, elsewhere one of the three common ones
      short[] drops = this.vars[2] >= 14 ? GameData.dungeonDrops[(this.vars[2] - 14)] : new short[] { (short)(this.vars[2] % 3) };
      gain(1 + drops[this.random.nextInt(drops.length)], 1, e.x, e.y);
      this.itemAlert = true;
    }
    else {
      gain(0, 5 + this.vars[2] * 5, e.x, e.y);
    }
  }
  
  private void addPower(int amount)
  {
    // The bubble shows only when power first reaches full.
    if ((this.vars[47] < this.maxPower) && (this.vars[47] + amount >= this.maxPower)) {
      bubble(5, this.hero);
    }
    this.vars[47] = Math.min(this.maxPower, this.vars[47] + amount);
  }
  
  /**
   * An enemy's blow: the hero flinches, its power fills, a hit may leave a state on it, and at hp
   * 0 the doll prompt asks.
   */
  private void hurtHero(Actor e)
  {
    int damage = this.hero.hasState(8) ? e.attack * 2 : e.attack;
    this.hero.hp = Math.max(0, this.hero.hp - damage);
    this.numbers.addElement(new FloatText(this.hero.x, this.hero.y, damage, 1));
    addPower(3);
    this.hero.setAction(3);
    if (e == this.bosses[0])
    {
      // a boss's blow flashes the room red
      this.vars[41] = 4;
      this.vars[42] = 0;
    }
    // 1 blow in 4 leaves a state for 80 ticks, picked by (sprite + area) % 9.
    if (this.random.nextInt(4) == 0)
    {
      this.hero.setState((e.sprite + this.vars[2]) % 9, 80);
      bubble(7, this.hero);
    }
    if ((this.hero.hp == 0) && (this.vars[2] >= 14))
    {
      // a dungeon takes nothing for a death: the hero is back outside, whole
      this.hero.hp = this.hero.maxHp;
      leaveDungeon();
    }
    else if (this.hero.hp == 0)
    {
      this.vars[7] = 7;
      this.dollSelection = 0;
    }
  }
  
  /**
   * A bubble with an icon (1 level-up, 5 power full, 7 a state, 9 a boss) over the hero for a
   * while, or over a boss for its fight.
   */
  private void bubble(int icon, Actor over)
  {
    // vars[68] holds the icon. The hero's bubble lasts 30 ticks (vars[76]); the boss's lasts until
    // strike ends the fight.
    this.vars[68] = icon;
    if (over == this.hero) {
      this.vars[76] = 30;
    } else {
      this.vars[45] = 1;
    }
  }
  
  /**
   * Exp with its line in the log; reaching vars[59] raises the level by the table of gains and
   * shows the level-up box.
   */
  private void gainExp(int exp)
  {
    addMessage(16, exp);
    this.vars[58] += exp;
    // One gain can raise several levels; level 50 is the top.
    while ((this.vars[58] >= this.vars[59]) && (this.playerStats[0] < 50))
    {
      for (int i = 0; i < 3; i++) {
        this.oldStats[i][0] = this.playerStats[i];
      }
      // The band is taken before the level rises, so going from 9 to 10 still gains from band 0.
      int band = this.playerStats[0] / 10;
      this.vars[58] -= this.vars[59];
      this.playerStats[0] += 1;
      this.playerStats[1] += GameData.levelGains[(band * 2)];
      this.playerStats[2] += GameData.levelGains[(band * 2 + 1)];
      this.vars[59] = expNeeded(this.playerStats[0]);
      setHeroStats();
      this.hero.hp = this.hero.maxHp;
      this.vars[75] = 40;
      this.levelAlert = true;
      bubble(1, this.hero);
      if (this.tutorialStep == 0) {
        // the tutorial starts once the level-up box is gone
        this.tutorialStep = 1;
      }
      addMessage(34, 0);
    }
  }
  
  /**
   * A trigger of the quest chain: when it is the current step's, the quest moves on.
   */
  private boolean questEvent(int trigger, int value)
  {
    int step = this.progress[3] * 6;
    // The step's trigger, world room and value must all match. At step 31 the chain is done.
    if ((step >= GameData.quests.length) || (GameData.quests[step] != trigger) || (GameData.quests[(step + 1)] != GameData.firstRoom(this.vars[2]) + this.vars[3]) || (GameData.quests[(step + 2)] != value)) {
      return false;
    }
    this.progress[3] += 1;
    this.questAlert = true;
    // Set before the dialog starts, so the playNext after it can play them.
    this.pendingStory = GameData.quests[(step + 4)];
    this.pendingScene = GameData.quests[(step + 5)];
    if (GameData.quests[(step + 3)] >= 0) {
      startDialog(GameData.quests[(step + 3)]);
    } else {
      playNext();
    }
    return true;
  }
  
  private void age(Vector texts, int life)
  {
    for (int i = texts.size() - 1; i >= 0; i--)
    {
      FloatText text = (FloatText)texts.elementAt(i);
      // only the first pickup shows, so the others wait their turn
      if ((texts == this.numbers) || (i == 0)) {
        text.age += 1;
      }
      if (text.age > life) {
        texts.removeElementAt(i);
      }
    }
  }
  
  private void updateWorldMap(int k)
  {
    if ((k >= 0) && (k <= 3))
    {
      // the cursor steps to the next or the previous found point
      int step = (k == 0) || (k == 2) ? 9 : 1;
      do
      {
        this.vars[33] = (this.vars[33] + step) % 10;
      } while ((this.progress[5] & 1 << this.vars[33]) == 0);
    }
    else if ((k == 4) || (k == 5))
    {
      changeState(12, 0);
      // the stone the hero stands at: no travel, no charge
      if (this.vars[33] == teleportPoint(this.vars[2])) {
        return;
      }
      // Travel costs 40 per level: 400 at level 10.
      int cost = this.playerStats[0] * 40;
      if (this.inventory[0] < cost)
      {
        addMessage(25, 0);
        return;
      }
      this.inventory[0] -= cost;
      int area = GameData.teleportPoints[(this.vars[33] * 7 + 4)];
      for (int i = 0; i < GameData.npcMarks.length; i += 5) {
        if ((GameData.npcMarks[i] == 33) && (GameData.npcMarks[(i + 1)] == area)) {
          // Arrival is 30 to the right of the area's stone.
          setTravel(area, GameData.npcMarks[(i + 2)], GameData.npcMarks[(i + 3)] + 30, GameData.npcMarks[(i + 4)]);
        }
      }
      startLoading();
    }
    else if (k == 6) {
      changeState(12, 0);
    }
  }
  
  private void updateGameMenu(int k)
  {
    if (k == 2) {
      this.selection = (this.selection + 4) % 5;
    } else if (k == 3) {
      this.selection = (this.selection + 1) % 5;
    } else if (k == 6) {
      changeState(12, 0);
    } else if ((k == 4) || (k == 5))
    {
      this.returnState = 12;
      // In menu order: back to play, the shop choice, sound settings, help, return to the menu.
      int[] screens = { 12, 16, 7, 4, 21 };
      open(screens[this.selection]);
    }
  }
  
  /**
   * Puts a line at the bottom of the log; the older lines move up and each fades after a while.
   */
  private void addMessage(int id, int value)
  {
    // The oldest line drops out at the top.
    for (int j = 0; j < 3; j++)
    {
      this.messageIds[j] = this.messageIds[(j + 1)];
      this.messageValues[j] = this.messageValues[(j + 1)];
      this.messageAges[j] = this.messageAges[(j + 1)];
    }
    this.messageIds[3] = id;
    this.messageValues[3] = value;
    this.messageAges[3] = 0;
  }
  
  private void tickMessages()
  {
    for (int j = 0; j < 4; j++) {
      // A line clears after 50 ticks; ages keep counting while the line is empty.
      if (++this.messageAges[j] > 50) {
        this.messageIds[j] = -1;
      }
    }
  }
}
