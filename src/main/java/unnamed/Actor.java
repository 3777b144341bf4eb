package unnamed;

/**
 * One figure in a room: the hero, an NPC, an enemy, a boss or an effect. It plays the actions of
 * its sprite (a row of the per-sprite tables of GameData) and keeps its own hero states.
 */
public final class Actor
{
  // 0 hero, 5 NPC, 6 enemy (with a health bar), 7 effect
  public int category;
  // 2: a boss shown in the HUD's boss bar instead of its own health bar
  public int status;
  public int hp;
  public int maxHp;
  public int x;
  public int y;
  public int typeId;
  public int attack;
  public int kind;
  public int nameId;
  public int barCount;
  public int barIndex;
  public int sprite;
  public int action;
  public int step;
  // 0 faces right, 1 faces left (a row of the canvas's frameOffsets)
  public int side;
  // the engine's counter: attack cooldown, effect life or the NPC's script
  public int timer;
  /**
   * Ticks left for each of the nine hero states, indexed 0 to 8. 0 means the state is off, so
   * setState with 0 ends a state at once.
   */
  private int[] stateTicks = new int[9];
  
  public Actor(int category, int sprite, int typeId, int x, int y)
  {
    this.category = category;
    this.sprite = sprite;
    this.typeId = typeId;
    this.x = x;
    this.y = y;
  }
  
  /**
   * The sprite row, the part range of the current frame in GameData.animData, the screen position
   * and the side.
   */
  public int[] getFrame(int dx, int dy)
  {
    int frame = frame();
    // spriteFrames has one more entry than the sheet has frames, so entries frame and frame + 1
    // bound this frame's parts in animData.
    return new int[] { this.sprite, GameData.spriteFrames[this.sprite][frame], GameData.spriteFrames[this.sprite][(frame + 1)], this.x + dx, this.y + dy, this.side };
  }
  
  public int frame()
  {
    // spriteActions holds two shorts per action: its first index in actionFrames and its step
    // count. With the engine's tables, action 2 starts at 5, so its step 2 reads actionFrames[7],
    // which is frame 3.
    return GameData.actionFrames[this.sprite][(GameData.spriteActions[this.sprite][(this.action * 2)] + this.step)];
  }
  
  public void setAction(int action)
  {
    // Setting the current action again keeps its step, so the action can be set every tick without
    // restarting.
    if (this.action != action)
    {
      this.action = action;
      this.step = 0;
    }
  }
  
  /**
   * Steps the action one tick and tells whether it has just played its last step.
   */
  public boolean animate()
  {
    // The step wraps to 0 after the last one, so a looping action needs no reset.
    if (++this.step >= GameData.spriteActions[this.sprite][(this.action * 2 + 1)])
    {
      this.step = 0;
      return true;
    }
    return false;
  }
  
  /**
   * Whether box (0 body, 1 attack) of this frame overlaps the body box of the other actor. A box of
   * width 0 hits nothing.
   */
  public boolean hits(int box, Actor other)
  {
    short[] mine = GameData.actionBoxes[this.sprite];
    short[] theirs = GameData.actionBoxes[other.sprite];
    // Each frame has 8 shorts of boxes, body then attack. Each box is x, y, width and height from
    // the actor's point.
    int a = frame() * 8 + box * 4;
    int b = other.frame() * 8;
    if (mine[(a + 2)] == 0) {
      return false;
    }
    // Facing left mirrors a box about x: an offset of 10 with width 30 spans x - 40 to x - 10.
    int left = this.side == 0 ? this.x + mine[a] : this.x - mine[a] - mine[(a + 2)];
    int otherLeft = other.side == 0 ? other.x + theirs[b] : other.x - theirs[b] - theirs[(b + 2)];
    // Boxes that only touch do not overlap; the test is strict on both axes.
    return (left < otherLeft + theirs[(b + 2)]) && (otherLeft < left + mine[(a + 2)]) && (this.y + mine[(a + 1)] < other.y + theirs[(b + 1)] + theirs[(b + 3)]) && (other.y + theirs[(b + 1)] < this.y + mine[(a + 1)] + mine[(a + 3)]);
  }
  
  public boolean hasState(int k)
  {
    return this.stateTicks[k] > 0;
  }
  
  public void setState(int k, int ticks)
  {
    this.stateTicks[k] = ticks;
  }
  
  /**
   * Counts every hero state down one tick, so each wears off by itself.
   */
  public void tickStates()
  {
    for (int k = 0; k < this.stateTicks.length; k++) {
      // Counts stop at 0 and never go negative.
      if (this.stateTicks[k] > 0) {
        this.stateTicks[k] -= 1;
      }
    }
  }
}
