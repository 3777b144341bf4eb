package unnamed;

/**
 * A scene of the story for drawScene: a figure shown on a dark screen for a number of ticks. Ids
 * 13 to 17 cover the figure with a colour.
 */
public final class DialogInfo
{
  public int id;
  public int ticks;
  /**
   * drawScene reaches the figure only through getFrame, at the figure's own position moved by dx
   * and dy.
   */
  private Actor figure;
  
  public DialogInfo(int id, Actor figure, int ticks)
  {
    this.id = id;
    this.figure = figure;
    this.ticks = ticks;
  }
  
  public int[] getFrame(int dx, int dy)
  {
    return this.figure.getFrame(dx, dy);
  }
}
