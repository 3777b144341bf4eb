package unnamed;

/**
 * A number or a pickup name that floats over the room for a while: damage numbers (kind is the
 * digit style 0 to 2) and pickups (kind is the itemNames index, value 0 shows the name alone).
 */
public final class FloatText
{
  public int x;
  public int y;
  /**
   * Ticks shown so far. GameEngine.age drops the text once age passes its life.
   */
  public int age;
  public int value;
  public int kind;
  
  public FloatText(int x, int y, int value, int kind)
  {
    this.x = x;
    this.y = y;
    this.value = value;
    this.kind = kind;
  }
}
