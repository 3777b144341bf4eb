package unnamed;

/**
 * The game's static tables: texts, the per-sprite animation tables and the world.
 */
public final class GameData
{
  /**
   * Per sprite sheet, one rectangle per frame, read as [2] width and [3] height. A null row marks
   * a sheet not loaded yet, and loadStep loads the shared sheets only then.
   */
  public static short[][][] frameRects;
  public static int charWidth;
  public static int lineHeight;
  // per sprite: the image sets it uses, its frames' part ranges, its parts, its actions, their
  // frames and the frames' boxes
  public static short[][] spriteModules = new short[90][];
  /**
   * buildAnimation fills all six rows of a sheet together, so a sheet built there has rows in all
   * six tables.
   */
  public static short[][] spriteFrames = new short[90][];
  public static short[][] animData = new short[90][];
  public static short[][] spriteActions = new short[90][];
  public static short[][] actionFrames = new short[90][];
  public static short[][] actionBoxes = new short[90][];
  // 0 and 114 to 119 the hero-state alerts, 1 to 13 loading tips, 14 and 27 to 32 tips, the rest
  // the log
  public static String[] messages = new String[120];
  public static String[] weaponNames = { "火尖枪", "赤焰枪", "烈阳枪", "天火枪", "神火枪" };
  public static String[] ringNames = { "乾坤圈", "金刚圈", "玄天圈", "九霄圈", "混元圈" };
  public static String[] sashNames = { "混天绫", "赤霞绫", "流云绫", "七彩绫", "混元绫" };
  // tab x 5 + level: the weapon, the ring and the sash at each level
  public static String[] treasureInfo = { "哪吒的长枪，按5键攻击身前的敌人。", "枪身赤红，强化后生命和攻击大增。", "烈阳附体，生命和攻击再度提升。",
    "天火淬炼，威力惊人。", "神火之枪，天下无双。", "按7键掷出，击中前方第一个敌人。", "金刚所铸，掷出的威力更强。", "玄天之力，威力再度提升。",
    "九霄之圈，一击重创敌人。", "混元之圈，威力无穷。", "按9键舞动，缠住身前的敌人，使其动弹不得。", "赤霞缠身，伤害和缠绕时间增加。",
    "流云飞舞，缠绕得更久。", "七彩光华，威力惊人。", "混元之绫，敌人无处可逃。" };
  /**
   * Same indices as the inventory: 0 money, 1 to 7 the stones, 8 the doll. A stone's row in
   * materials is its index minus 1.
   */
  public static String[] itemNames = { "金钱", "朱石", "玄石", "白石", "青石", "圣石", "魂石", "超魂石", "人偶" };
  /**
   * Indexed by boss number, the same as the rows of bossStats and the value of a beat-boss quest
   * step.
   */
  public static String[] bossNames = { "夜叉", "敖丙", "石矶", "申公豹", "辛环", "张节", "陶荣", "闻仲" };
  // per boss, 5 shorts: sprite, hp of a bar, attack, bars, exp
  public static short[] bossStats = { 3, 150, 12, 1, 100, 4, 220, 16, 2, 200, 3, 300, 22, 2, 320, 4, 400, 28, 2, 450,
    3, 500, 34, 2, 600, 4, 600, 40, 3, 750, 3, 700, 46, 3, 900, 4, 900, 55, 3, 1200 };
  // hp and attack gained at a level-up, by band of ten levels
  public static short[] levelGains = { 20, 3, 30, 4, 40, 5, 50, 6, 60, 8 };
  // the stones (inventory slot - 1) that each dungeon's enemies drop
  public static short[][] dungeonDrops = { { 0, 1, 5 }, { 0, 2, 1 }, { 1, 2, 3, 5, 6 }, { 2, 3, 4, 5, 6 } };
  /**
   * Areas 14 to 17 are the dungeons, entered as area 14 + dungeon number.
   */
  public static String[] areaNames = { "李府", "陈塘关", "东海边", "骷髅山", "官道", "金光洞", "南天门", "西岐", "西岐郊外", "两仪阵", "龙宫", "四象阵", "白骨洞", "朝歌", "东海秘境", "骷髅秘境", "官道秘境", "两仪秘境" };
  public static String[] speakerNames = { "哪吒", "李靖", "殷氏", "太乙真人", "姜子牙", "村民", "敖丙", "石矶", "申公豹", "闻仲" };
  /**
   * One entry per speaker, in the order of speakerNames.
   */
  public static short[] portraitIds = { 40, 41, 42, 43, 41, -1, 42, 43, 40, 41 };
  public static String[] questHints = { "回家和母亲殷氏说话", "去陈塘关找父亲李靖", "去东海边击败夜叉", "进入东海深处的龙宫", "在龙宫击败敖丙",
    "回陈塘关向李靖禀报", "前往骷髅山", "进入骷髅山的白骨洞", "在白骨洞迎战石矶", "回金光洞找太乙真人", "在金光洞击退石矶", "回陈塘关见李靖",
    "回李府见母亲", "去东海边寻找秘境之石", "去金光洞找太乙真人", "听太乙真人讲述前世", "前往西岐郊外", "击退西岐郊外的神秘人",
    "护送姜子牙，在西岐和他说话", "进入两仪阵", "击败两仪阵守将辛环", "进入四象阵", "击败四象阵的张节", "击败四象阵的陶荣", "回西岐见姜子牙",
    "前往南天门", "在南天门击败申公豹", "进军朝歌", "在朝歌击败闻仲", "回西岐见姜子牙", "回陈塘关向李靖报喜", "恭喜通关" };
  // the script an NPC talks when the quest has nothing for it: typeId, script
  public static short[] chats = { 46, 11, 32, 12, 34, 13, 36, 14, 31, 15 };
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
  // each area's place in the order the quest reaches it, the dungeons last: enemies grow with it
  public static short[] areaRanks = { 0, 1, 2, 5, 4, 7, 12, 9, 8, 10, 3, 11, 6, 13, 14, 15, 16, 17 };
  /**
   * Must agree with rooms area by area. firstRoom sums these counts, so area 3 starts at world
   * room 1 + 2 + 2 = 5.
   */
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
    0, 3, 1, 0, 1, 3, 2, 0, 1, 0, 7, 6, 2, 3, 3, 0, 3, 3, 4, 0, 3, 1, 16, 3, 5, 3, 6, 0, 6, 3, 7, 0, 5, 0, 19, 7,
    7, 3, 8, 0, 8, 3, 9, 0, 9, 3, 10, 25, 7, 0, 13, 16, 13, 3, 11, 0, 11, 3, 12, 0, 11, 0, 14, 19, 14, 3, 15, 0,
    15, 3, 17, 21, 17, 3, 18, 0, 18, 3, 20, 27 };
  // the quest chain, 6 shorts a step: trigger (0 talk to the NPC of typeId value, 1 beat boss value,
  // 2 enter the room), world room, value, then what plays: dialog script, story line, scene (-1
  // none; 2 to 9 an overlay over the room, else a DialogInfo id)
  public static short[] quests = {
    0, 0, 46, 0, -1, -1, 0, 1, 32, 1, -1, -1, 1, 4, 0, -1, 1, -1, 2, 16, 0, 2, 2, -1, 1, 16, 1, -1, 3, -1,
    0, 1, 32, 3, 4, -1, 2, 5, 0, 4, 6, -1, 2, 19, 0, -1, 7, -1, 1, 19, 2, -1, 8, -1, 0, 8, 34, 5, 9, -1,
    1, 9, 2, -1, 30, 14, 0, 1, 32, 6, 10, -1, 0, 0, 46, -1, 11, 15, 2, 3, 0, -1, 13, 13, 0, 8, 34, -1, 14, -1,
    0, 8, 34, 7, 15, -1, 2, 13, 0, 8, -1, 0, 1, 13, 3, -1, 16, 16, 0, 11, 36, -1, 17, -1, 2, 14, 0, -1, 28, 17,
    1, 15, 4, -1, 18, 2, 2, 17, 0, -1, 20, 3, 1, 17, 5, -1, 21, 4, 1, 18, 6, -1, 22, 5, 0, 11, 36, -1, 19, 6,
    2, 10, 0, -1, 29, 9, 1, 10, 3, -1, 24, 7, 2, 20, 0, 9, -1, -1, 1, 20, 7, -1, 26, 8, 0, 11, 36, 10, -1, -1,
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
  // 10 per weapon level: [8] the hp and [9] the attack it adds
  public static short[] levelStats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 8, 0, 0, 0, 0, 0, 0, 0, 0, 100, 15,
    0, 0, 0, 0, 0, 0, 0, 0, 200, 30, 0, 0, 0, 0, 0, 0, 0, 0, 400, 60 };
  // money, then the count of each of the seven stones
  public static int costColumns = 8;
  // (tab x 5 + level) x costColumns: what raising the weapon, ring or sash from that level takes
  public static short[] upgradeCosts = { 200, 2, 0, 0, 0, 0, 0, 0, 600, 3, 2, 0, 0, 0, 0, 0, 1500, 0, 0, 3, 2, 0, 0, 0,
    3000, 0, 0, 0, 0, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 300, 0, 2, 0, 0, 0, 0, 0, 800, 0, 0, 2, 0, 0, 0, 0,
    1800, 0, 0, 0, 2, 1, 0, 0, 3500, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 300, 2, 0, 0, 0, 0, 0, 0,
    800, 0, 0, 2, 0, 0, 0, 0, 1800, 0, 0, 0, 2, 1, 0, 0, 3500, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
  // 4 per stone: icon in set 29, itemNames index, buy price (selling pays half), most that can be held
  public static short[] materials = { 16, 1, 50, 99, 13, 2, 80, 99, 14, 3, 120, 99, 0, 4, 200, 99, 15, 5, 300, 99, 4, 6, 500, 99,
    8, 7, 1000, 99 };
  /**
   * Three shorts per turn; the third is the dialogLines row the turn shows. Script 8 has two
   * turns, rows 11 then 12.
   */
  public static short[][] dialogScripts = { { 2, 1, 0, 0, 0, 1 }, { 1, 1, 2, 0, 0, 3 }, { 6, 1, 4 }, { 1, 1, 5, 0, 0, 6 }, { 7, 1, 7 },
    { 3, 1, 8 }, { 1, 1, 9 }, { 3, 1, 10 }, { 4, 1, 11, 8, 1, 12 }, { 9, 1, 13 }, { 4, 1, 14 }, { 2, 1, 15 }, { 1, 1, 16 }, { 3, 1, 17 },
    { 4, 1, 18 }, { 5, 1, 19 } };
  public static String[][] dialogLines = { { "哪吒，你父亲在", "陈塘关等你，", "快去见他吧。" }, { "知道了，娘！" }, { "东海边近日有#1夜叉#0", "作乱，你去看看吧。" },
    { "孩儿这就去！" }, { "你就是杀了夜叉的", "哪吒？纳命来！" }, { "你闯下大祸了！", "龙王不会善罢甘休。" }, { "孩儿去关上看看。" },
    { "是谁射杀了我的", "徒儿碧云童子！" }, { "#1石矶#0追来了，", "我来对付她。" }, { "龙王要水淹陈塘关，", "这可如何是好！" },
    { "你的前世是灵珠子，", "去#1西岐#0辅佐姜子牙吧。" }, { "壮士救命！", "有人要害我性命！" }, { "哪里来的小子，", "少管闲事！" },
    { "西岐逆贼，", "休想踏进朝歌！" }, { "哪吒，多亏有你，", "快回陈塘关报喜吧。" }, { "路上小心。" }, { "要勤加修炼。" },
    { "法宝可以在状态", "界面强化。" }, { "西岐的百姓", "都很感激你。" }, { "听说秘境里有", "稀有素材。" } };
  
  /**
   * Runs once, when GameData is first used and after the field initialisers above it. The tables
   * it reads must therefore stay above this block.
   */
  static
  {
    String[] texts = { "持续掉血", "载入中，请稍候", "按0键可以查看地图", "靠近传送石按5键可以记录和传送", "神力满时按1键使出必杀技", "按7键使用乾坤圈",
      "按9键使用混天绫", "按3键可以查询当前任务", "法宝可以在状态界面强化", "秘境中可以获得稀有素材", "人偶可以让你满血复活一次", "商店可以买卖素材",
      "击败敌人可以获得经验和金钱", "打开宝箱可以获得道具", "欢迎来到封神世界！按2468键移动，按5键攻击，靠近人物按5键对话。", "获得金钱:", "获得经验:",
      "获得朱石:", "获得玄石:", "获得白石:", "获得青石:", "获得圣石:", "获得魂石:", "获得超魂石:", "获得人偶:", "金钱不足", "已记录",
      "任务提示：按3键可以快速查询当前任务。", "跟着闪烁的箭头前进，就能找到任务的目标。", "靠近传送石按5键，可以记录进度或者传送到别处。",
      "神力满时按1键使出必杀技，按7键和9键使用法宝。", "秘境之石可以带你进入秘境修炼。", "人偶可以在死亡时让你满血复活。", "素材不足", "等级提升",
      "敌人已被击败", "秘境之石尚未开启" };
    String[] states = { "减速", "封印", "混乱", "定身", "虚弱", "破防" };
    // The texts take message ids 0 to 36 and the states 114 to 119; the ids between stay null.
    System.arraycopy(texts, 0, messages, 0, texts.length);
    System.arraycopy(states, 0, messages, 114, states.length);
    // The doors toward each step's room come from a search outward from that room.
    int count = rooms.length / 7;
    // 32 steps: 0 to 30 have a row in quests, and 31 is the state after the last step.
    for (int step = 0; step < 32; step++)
    {
      // -1 marks a room the search has not reached.
      int[] distance = new int[count];
      for (int r = 0; r < count; r++) {
        distance[r] = -1;
      }
      // Step 31 has no quest row, so its search starts nowhere and all of its doors stay -1.
      int target = step < 31 ? quests[(step * 6 + 1)] : -1;
      // Each room is queued at most once, so one slot per room is enough.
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
          // A pair is walked both ways: a room at either end leads to the room at the other end.
          int next = links[i] == queue[head] ? links[(i + 2)] : links[(i + 2)] == queue[head] ? links[i] : -1;
          if ((next >= 0) && (distance[next] < 0))
          {
            // distance is the number of doors between a room and the step's room.
            distance[next] = distance[queue[head]] + 1;
            queue[tail++] = next;
          }
        }
      }
      // Slots past the last world room have no doors and stay -1.
      for (int r = 0; r < 67; r++)
      {
        questTargets[(step * 68 + r)] = -1;
        short[] list = r < count ? doorsOf(r) : new short[0];
        for (int d = 0; d < list.length; d += 9) {
          // A door leads on when the room behind it (its area's first room plus its room there) is
          // one door nearer. The step's own room and unreached rooms have no positive distance and
          // keep -1. Of several such doors, the last one wins.
          if ((distance[r] > 0) && (distance[firstRoom(list[(d + 6)]) + list[(d + 4)]] == distance[r] - 1)) {
            // Stored is the door's index in the room's list, d / 9.
            questTargets[(step * 68 + r)] = ((short)(d / 9));
          }
        }
      }
      questTargets[(step * 68 + 67)] = -1;
      // The teleport point of the target's area, matched on the area column of teleportPoints; -1
      // when that area has none.
      for (int j = 0; (target >= 0) && (j < 10); j++) {
        if (teleportPoints[(j * 7 + 4)] == rooms[(target * 7 + 2)]) {
          questTargets[(step * 68 + 67)] = ((short)j);
        }
      }
    }
  }
  
  /**
   * World index of an area's first room: the sum of the room counts of the areas before it.
   */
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
      // Pairs that do not touch this room add no door.
      if ((links[i] != room) && (other != room)) {
        continue;
      }
      if (other == room)
      {
        // the door of the room behind: on the opposite side
        side ^= 1;
        other = links[i];
      }
      // Area and local index of the room behind the door.
      int area = rooms[(other * 7 + 2)];
      int local = other - firstRoom(area);
      // The door stands on this room's edge. The arrival point lies 40 pixels inside the other
      // room, by its matching door and beyond that door's reach, so arriving does not walk
      // straight back out.
      int[] here = doorPlace(room, side, 0);
      int[] there = doorPlace(other, side ^ 1, 40);
      // Both rooms of a pair get the pair's quest step, so the door opens from both sides at once.
      short[] door = { (short)side, (short)here[0], (short)here[1], (short)(area == rooms[(room * 7 + 2)] ? local : room - firstRoom(rooms[(room * 7 + 2)])), (short)local, links[(i + 3)], (short)area, (short)there[0], (short)there[1] };
      // The list grows by one 9-short door at a time and never holds more than its doors.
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
    // E.g. a room 416 high puts its side doors at y (120 + 416) / 2 = 268.
    int middle = (GameEngine.FLOOR_TOP + height) / 2;
    switch (side)
    {
    case 0: 
      return new int[] { width / 2, GameEngine.FLOOR_TOP + inward };
    case 1: 
      // height - 8 and the 12-pixel margins match the limits walk() keeps the hero inside.
      return new int[] { width / 2, height - 8 - inward };
    case 2: 
      return new int[] { 12 + inward, middle };
    default: 
      return new int[] { width - 12 - inward, middle };
    }
  }
}
