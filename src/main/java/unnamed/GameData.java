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
  // 0 and 114 to 119 the hero-state alerts, 1 to 13 loading tips, 14 and 27 to 32 tips, the rest
  // the log
  public static String[] messages = new String[120];
  public static String[] weaponNames;
  public static String[] ringNames;
  public static String[] sashNames;
  public static String[] treasureInfo;
  public static String[] itemNames = { "金钱", "朱石", "玄石", "白石", "青石", "圣石", "魂石", "超魂石", "人偶" };
  public static String[] bossNames = { "夜叉", "敖丙", "石矶", "申公豹", "辛环", "张节", "陶荣", "闻仲" };
  // per boss, 5 shorts: sprite, hp of a bar, attack, bars, exp
  public static short[] bossStats = { 3, 150, 12, 1, 100, 4, 220, 16, 2, 200, 3, 300, 22, 2, 320, 4, 400, 28, 2, 450,
    3, 500, 34, 2, 600, 4, 600, 40, 3, 750, 3, 700, 46, 3, 900, 4, 900, 55, 3, 1200 };
  // hp and attack gained at a level-up, by band of ten levels
  public static short[] levelGains = { 20, 3, 30, 4, 40, 5, 50, 6, 60, 8 };
  // the stones (inventory slot - 1) that each dungeon's enemies drop
  public static short[][] dungeonDrops = { { 0, 1, 5 }, { 0, 2, 1 }, { 1, 2, 3, 5, 6 }, { 2, 3, 4, 5, 6 } };
  public static String[] areaNames = { "李府", "陈塘关", "东海边", "骷髅山", "官道", "金光洞", "南天门", "西岐", "西岐郊外", "两仪阵", "龙宫", "四象阵", "白骨洞", "朝歌", "东海秘境", "骷髅秘境", "官道秘境", "两仪秘境" };
  public static String[] speakerNames;
  public static short[] portraitIds;
  public static String[] questHints;
  // Per room of the current area, filled when the area loads: mapInfo (width, height, world room,
  // enemy sprite, enemy palette, enemy count, tileset), the tile layers (5 shorts a tile: -, tile,
  // x, y, flip), doors (side, x, y, room or the own room when the door leaves the area, room in
  // the target area, quest step from which it opens, target area, arrival x, arrival y) and the
  // room map's rectangles.
  public static short[][] mapInfo;
  public static short[][] backLayers;
  public static short[][] frontLayers;
  public static short[][] doors;
  public static short[][] roomRects;
  public static short[] roomCounts = { 1, 2, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1 };
  // every room of the world, area by area, as its mapInfo row
  public static short[] rooms = {
    480, 320, 0, -1, 0, 0, 70, 720, 416, 1, -1, 0, 0, 70, 480, 320, 1, 1, 0, 2, 71,
    720, 320, 2, 1, 1, 3, 9, 480, 416, 2, -1, 0, 0, 9, 720, 416, 3, 2, 0, 3, 72, 480, 320, 3, 2, 0, 2, 72,
    720, 320, 4, 1, 2, 4, 71, 480, 320, 5, -1, 0, 0, 72, 480, 416, 5, 2, 1, 3, 72, 720, 416, 6, 2, 2, 4, 9,
    720, 416, 7, -1, 0, 0, 70, 480, 320, 7, -1, 0, 0, 70, 720, 320, 8, 1, 0, 4, 71, 480, 416, 9, 2, 0, 3, 72,
    480, 320, 9, 2, 1, 3, 72, 720, 416, 10, 1, 1, 3, 9, 480, 416, 11, 2, 2, 3, 72, 480, 320, 11, 2, 0, 3, 72,
    480, 416, 12, 2, 1, 3, 72, 720, 416, 13, 1, 2, 4, 70, 720, 416, 14, 1, 1, 5, 9, 720, 416, 15, 2, 0, 5, 71,
    720, 416, 16, 2, 1, 5, 72, 720, 416, 17, 2, 2, 5, 72 };
  // door pairs, 4 shorts each: world room, side of its door (0 top, 1 bottom, 2 left, 3 right),
  // the world room behind it (whose door is on the opposite side), quest step from which it opens
  public static short[] links = {
    0, 3, 1, 0, 1, 3, 2, 0, 1, 0, 7, 0, 2, 3, 3, 0, 3, 3, 4, 0, 3, 1, 16, 0, 5, 3, 6, 0, 6, 3, 7, 0, 5, 0, 19, 0,
    7, 3, 8, 0, 8, 3, 9, 0, 9, 3, 10, 0, 7, 0, 13, 0, 13, 3, 11, 0, 11, 3, 12, 0, 11, 0, 14, 0, 14, 3, 15, 0,
    15, 3, 17, 0, 17, 3, 18, 0, 18, 3, 20, 0 };
  // the quest chain, 6 shorts a step: trigger (0 talk to the NPC of typeId value, 1 beat boss value,
  // 2 enter the room), world room, value, then what plays: dialog script, story line, scene (-1 none)
  public static short[] quests = {
    0, 0, 46, 0, -1, -1, 0, 1, 32, 1, -1, -1, 1, 4, 0, -1, 1, -1, 2, 16, 0, 2, 2, -1, 1, 16, 1, -1, 3, -1,
    0, 1, 32, 3, 4, -1, 2, 5, 0, 4, 6, -1, 2, 19, 0, -1, 7, -1, 1, 19, 2, -1, 8, -1, 0, 8, 34, 5, 9, -1,
    1, 9, 2, -1, 30, 14, 0, 1, 32, 6, 10, -1, 0, 0, 46, -1, 11, 15, 2, 3, 0, -1, 13, 13, 0, 8, 34, -1, 14, -1,
    0, 8, 34, 7, 15, -1, 2, 13, 0, 8, -1, -1, 1, 13, 3, -1, 16, -1, 0, 11, 36, -1, 17, -1, 2, 14, 0, -1, 28, -1,
    1, 15, 4, -1, 18, -1, 2, 17, 0, -1, 20, -1, 1, 17, 5, -1, 21, -1, 1, 18, 6, -1, 22, -1, 0, 11, 36, -1, 19, -1,
    2, 10, 0, -1, 29, -1, 1, 10, 3, -1, 24, -1, 2, 20, 0, 9, -1, -1, 1, 20, 7, -1, 26, -1, 0, 11, 36, 10, -1, -1,
    0, 1, 32, -1, 27, -1 };
  // per quest step and room of areas 0 to 19 the door toward the step's room, or -1; [67] the
  // teleport point of the step's area, or -1
  public static short[] questTargets = new short[32 * 68];
  // chests, 7 shorts: area, room, x, y, itemNames index, amount, bit of progress[4] once opened
  public static short[] chestMarks = { 1, 1, 400, 280, 0, 200, 0, 2, 1, 300, 330, 1, 2, 1, 3, 1, 200, 250, 8, 1, 2,
    5, 1, 400, 330, 2, 3, 3, 7, 1, 350, 250, 8, 1, 4, 9, 1, 300, 250, 0, 500, 5 };
  // NPCs, 5 shorts: typeId, area, room, x, y (33 teleport stone, 47 dungeon stone, others talk)
  public static short[] npcMarks = { 46, 0, 0, 240, 200, 32, 1, 0, 300, 200, 33, 1, 0, 560, 180, 33, 2, 0, 150, 180,
    47, 2, 0, 320, 180, 33, 3, 0, 150, 200, 47, 3, 0, 320, 200, 33, 4, 0, 360, 180, 47, 4, 0, 520, 180,
    33, 5, 0, 150, 200, 34, 5, 0, 360, 200, 33, 6, 0, 150, 200, 33, 7, 0, 520, 200, 36, 7, 0, 300, 220,
    31, 7, 1, 240, 200, 33, 8, 0, 150, 180, 33, 9, 0, 150, 200, 47, 9, 0, 320, 200, 33, 11, 0, 150, 200 };
  // 10 points, 7 shorts: world-map target mark x, y; icon x, y; area; area-name row; 1 = dungeon
  public static short[] teleportPoints = { 180, 182, 178, 198, 1, 0, 0, 192, 236, 190, 252, 2, 1, 1,
    190, 91, 188, 107, 3, 2, 1, 122, 136, 120, 152, 4, 3, 1, 47, 146, 45, 162, 5, 4, 0,
    82, 236, 80, 252, 6, 5, 0, 130, 78, 128, 94, 7, 6, 0, 42, 61, 40, 77, 8, 7, 0,
    67, 16, 65, 32, 9, 8, 1, 119, 39, 117, 55, 11, 9, 0 };
  public static short[] levelStats;
  public static int costColumns;
  public static short[] upgradeCosts;
  public static short[] materials;
  public static short[][] dialogScripts;
  public static String[][] dialogLines;
  
  static
  {
    String[] texts = { "持续掉血", "载入中，请稍候", "按0键可以查看地图", "靠近传送石按5键可以记录和传送", "神力满时按1键使出必杀技", "按7键使用乾坤圈",
      "按9键使用混天绫", "按3键可以查询当前任务", "法宝可以在状态界面强化", "秘境中可以获得稀有素材", "人偶可以让你满血复活一次", "商店可以买卖素材",
      "击败敌人可以获得经验和金钱", "打开宝箱可以获得道具", "欢迎来到封神世界！按2468键移动，按5键攻击，靠近人物按5键对话。", "获得金钱:", "获得经验:",
      "获得朱石:", "获得玄石:", "获得白石:", "获得青石:", "获得圣石:", "获得魂石:", "获得超魂石:", "获得人偶:", "金钱不足", "已记录",
      "任务提示：按3键可以快速查询当前任务。", "跟着闪烁的箭头前进，就能找到任务的目标。", "靠近传送石按5键，可以记录进度或者传送到别处。",
      "神力满时按1键使出必杀技，按7键和9键使用法宝。", "秘境之石可以带你进入秘境修炼。", "人偶可以在死亡时让你满血复活。", "素材不足", "等级提升",
      "敌人已被击败" };
    String[] states = { "减速", "封印", "混乱", "定身", "虚弱", "破防" };
    System.arraycopy(texts, 0, messages, 0, texts.length);
    System.arraycopy(states, 0, messages, 114, states.length);
    // The doors toward each step's room come from a search outward from that room.
    int count = rooms.length / 7;
    for (int step = 0; step < 32; step++)
    {
      int[] distance = new int[count];
      for (int r = 0; r < count; r++) {
        distance[r] = -1;
      }
      int target = step < 31 ? quests[(step * 6 + 1)] : -1;
      int[] queue = new int[count];
      int tail = 0;
      if (target >= 0)
      {
        distance[target] = 0;
        queue[tail++] = target;
      }
      for (int head = 0; head < tail; head++) {
        for (int i = 0; i < links.length; i += 4)
        {
          int next = links[i] == queue[head] ? links[(i + 2)] : links[(i + 2)] == queue[head] ? links[i] : -1;
          if ((next >= 0) && (distance[next] < 0))
          {
            distance[next] = distance[queue[head]] + 1;
            queue[tail++] = next;
          }
        }
      }
      for (int r = 0; r < 67; r++)
      {
        questTargets[(step * 68 + r)] = -1;
        short[] list = r < count ? doorsOf(r) : new short[0];
        for (int d = 0; d < list.length; d += 9) {
          if ((distance[r] > 0) && (distance[firstRoom(list[(d + 6)]) + list[(d + 4)]] == distance[r] - 1)) {
            questTargets[(step * 68 + r)] = ((short)(d / 9));
          }
        }
      }
      questTargets[(step * 68 + 67)] = -1;
      for (int j = 0; (target >= 0) && (j < 10); j++) {
        if (teleportPoints[(j * 7 + 4)] == rooms[(target * 7 + 2)]) {
          questTargets[(step * 68 + 67)] = ((short)j);
        }
      }
    }
  }
  
  public static int firstRoom(int area)
  {
    int room = 0;
    for (int i = 0; i < area; i++) {
      room += roomCounts[i];
    }
    return room;
  }
  
  /**
   * The doors of a world room, 9 shorts each, in the order of the links table.
   */
  public static short[] doorsOf(int room)
  {
    short[] list = new short[0];
    for (int i = 0; i < links.length; i += 4)
    {
      int side = links[(i + 1)];
      int other = links[(i + 2)];
      if ((links[i] != room) && (other != room)) {
        continue;
      }
      if (other == room)
      {
        // the door of the room behind: on the opposite side
        side ^= 1;
        other = links[i];
      }
      int area = rooms[(other * 7 + 2)];
      int local = other - firstRoom(area);
      int[] here = doorPlace(room, side, 0);
      int[] there = doorPlace(other, side ^ 1, 40);
      short[] door = { (short)side, (short)here[0], (short)here[1], (short)(area == rooms[(room * 7 + 2)] ? local : room - firstRoom(rooms[(room * 7 + 2)])), (short)local, links[(i + 3)], (short)area, (short)there[0], (short)there[1] };
      short[] grown = new short[list.length + 9];
      System.arraycopy(list, 0, grown, 0, list.length);
      System.arraycopy(door, 0, grown, list.length, 9);
      list = grown;
    }
    return list;
  }
  
  /**
   * Where a door on a side of a room stands, moved inward by the given distance: top and bottom
   * doors in the middle of the edge, side doors halfway down the floor.
   */
  public static int[] doorPlace(int room, int side, int inward)
  {
    int width = rooms[(room * 7)];
    int height = rooms[(room * 7 + 1)];
    int middle = (120 + height) / 2;
    switch (side)
    {
    case 0: 
      return new int[] { width / 2, 120 + inward };
    case 1: 
      return new int[] { width / 2, height - 8 - inward };
    case 2: 
      return new int[] { 12 + inward, middle };
    default: 
      return new int[] { width - 12 - inward, middle };
    }
  }
}
