package unnamed;

/**
 * The game's static tables: texts, the per-sprite animation tables and the world.
 */
public final class GameData
{
  public static short[][][] frameRects;
  public static int charWidth;
  public static int lineHeight;
  // per sprite: the image sets it uses, its frames' part ranges, its parts, its actions, their
  // frames and the frames' boxes
  public static short[][] spriteModules = new short[90][];
  public static short[][] spriteFrames = new short[90][];
  public static short[][] animData = new short[90][];
  public static short[][] spriteActions = new short[90][];
  public static short[][] actionFrames = new short[90][];
  public static short[][] actionBoxes = new short[90][];
  public static String[] messages = new String[120];
  public static String[] weaponNames;
  public static String[] ringNames;
  public static String[] sashNames;
  public static String[] treasureInfo;
  public static String[] itemNames;
  public static String[] bossNames;
  public static String[] areaNames;
  public static String[] speakerNames;
  public static short[] portraitIds;
  public static String[] questHints;
  public static short[][] mapInfo;
  public static short[][] backLayers;
  public static short[][] frontLayers;
  public static short[][] doors;
  public static short[][] roomRects;
  public static short[] roomCounts;
  public static short[] questTargets;
  public static short[] chestMarks;
  public static short[] npcMarks;
  public static short[] teleportPoints;
  public static short[] levelStats;
  public static int costColumns;
  public static short[] upgradeCosts;
  public static short[] materials;
  public static short[][] dialogScripts;
  public static String[][] dialogLines;
}
