package unnamed;

import java.lang.reflect.Field;

import game.GameCanvas;
import game.GameMIDlet;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the phone starts it, and presses its keys.
 */
final class Phone
{
  static GameMIDlet midlet;
  static GameCanvas canvas;
  static GameEngine engine;
  
  static void start() throws Exception
  {
    // The system class loader gives the midlet the same classes as this test, which the casts
    // below need.
    Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "game.GameMIDlet" });
    midlet = (GameMIDlet)field(GameMIDlet.class, "instance").get(null);
    canvas = (GameCanvas)field(GameMIDlet.class, "canvas").get(midlet);
    engine = (GameEngine)field(GameCanvas.class, "engine").get(canvas);
  }
  
  static Field field(Class<?> type, String name)
  {
    try
    {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    }
    catch (NoSuchFieldException e)
    {
      // Unchecked, so callers and lambdas need no catch.
      throw new IllegalArgumentException(name);
    }
  }
  
  static Object value(Object owner, String name)
  {
    try
    {
      // Only the owner's own class is searched; an inherited field throws.
      return field(owner.getClass(), name).get(owner);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  static int get(Object owner, String name)
  {
    // The field must be an int, which get() boxes as an Integer.
    return ((Integer)value(owner, name)).intValue();
  }
  
  /** Calls one of the engine's own methods, as its caller in the game does. */
  static Object call(String name, Object... args) throws Exception
  {
    // The first method with this name and argument count wins; overloads with the same count are
    // not told apart. Boxed ints are unboxed for int parameters.
    for (java.lang.reflect.Method m : GameEngine.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && (m.getParameterCount() == args.length))
      {
        m.setAccessible(true);
        return m.invoke(engine, args);
      }
    }
    throw new NoSuchMethodException(name);
  }
  
  /** Puts the hero beside a spot of the current room, as if it had walked there. */
  static void standAt(int x, int y) throws Exception
  {
    engine.hero.x = x;
    engine.hero.y = y;
    tick();
  }
  
  /** Sends the hero to a room through the loading screen, as a door or a teleport does. */
  static void travel(int area, int room, int x, int y) throws Exception
  {
    // Travel is only started from play (state 12).
    waitUntil(() -> engine.currentState == 12);
    call("setTravel", area, room, x, y);
    call("startLoading");
    // State 11 is the loading screen.
    waitUntil(() -> engine.currentState != 11);
    tick();
  }
  
  static int[] vars()
  {
    return (int[])value(canvas, "vars");
  }
  
  /** Presses and releases a key code and waits until a tick has taken it. */
  static void press(int code) throws Exception
  {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    // The engine sets key back to -1 once a tick has taken the press. The extra tick lets its
    // effects show.
    waitUntil(() -> engine.key == -1);
    tick();
  }
  
  /** Keeps a key down until something holds, as a player walks. */
  static void holdUntil(int code, java.util.function.BooleanSupplier done) throws Exception
  {
    canvas.keyPressed(code);
    waitUntil(done);
    canvas.keyReleased(code);
    tick();
  }
  
  /** From the main menu: a new game through the story into the first room. */
  static void newGame() throws Exception
  {
    if (engine.currentState != 3) {
      WorldTest.toMainMenu();
    }
    MenuTest.open(0);
    // In state 9, the left soft key comes before the story.
    if (engine.currentState == 9) {
      press(-6);
    }
    // the hero figure, the opening line and the line after it
    press(-5);
    press(-5);
    press(-5);
    // the first room opens with the controls tip, which 0 closes
    waitUntil(() -> engine.currentState == 23);
    press(48);
  }
  
  /** Plays on through stories, scenes, tips and talks, or steps back out of menus, until the room is in play again. */
  static void toPlay() throws Exception
  {
    // At most 30 presses. vars()[7] == 3 is a talk still open in play, so it keeps going.
    for (int i = 0; (i < 30) && ((engine.currentState != 12) || (vars()[7] == 3)); i++)
    {
      int state = engine.currentState;
      // 0 closes a tip (23), fire goes on in states 10, 12 and 20, and the right soft key backs
      // out of the rest.
      press(state == 23 ? 48 : (state == 10) || (state == 12) || (state == 20) ? -5 : -7);
    }
  }
  
  static void tick() throws Exception
  {
    // 150 ms is taken to cover at least one tick.
    Thread.sleep(150);
  }
  
  static void waitUntil(java.util.function.BooleanSupplier done) throws Exception
  {
    // Any wait gives up after 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
  
  /** Starts the game and answers the sound question with no, up to the main menu. */
  static void toMainMenu() throws Exception
  {
    start();
    waitUntil(() -> GameEngine.soundAskReady);
    press(-7);
    waitUntil(() -> engine.currentState == 2);
    press(-5);
  }
}
