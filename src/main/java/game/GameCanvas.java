/*
 * Draws every screen of the game on a MIDP full-screen Canvas and runs the game loop on its own
 * thread. The constructor creates the GameEngine with this canvas as its callback, loads the logo
 * images and a MIDI player, then starts run(). Each pass of run() calls engine.update(), repaints
 * and waits for the paint to finish, then sleeps to hold a 60 or 120 ms frame. paint() only stores
 * the Graphics and calls engine.render(), and the draw methods here all draw through that stored
 * Graphics, so they work only while render() runs inside paint. Sprite sheets and image sets are
 * loaded into the images array and the shared GameData.frameRects table under the same set id,
 * while the int array passed to setValues carries engine state read by many draw methods.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

import unnamed.Actor;
import unnamed.DialogInfo;
import unnamed.FloatText;
import unnamed.GameCallback;
import unnamed.GameData;
import unnamed.GameEngine;

public final class GameCanvas
  extends Canvas
  implements GameCallback, Runnable
{
  private GameEngine engine;
  private GameMIDlet midlet;
  /**
   * Reset to 60 at the top of every loop pass and raised to 120 when vars[17] is positive; run()
   * sleeps only whatever part of it the pass has not already used.
   */
  private int frameDelayMs;
  private int width;
  private int height;
  private int centerX;
  private int centerY;
  /**
   * Captured at the start of each paint call; every helper below draws through it, so calling them
   * outside a paint pass would use a stale or null Graphics.
   */
  private Graphics graphics;
  /**
   * Checked once per loop pass in run(); after stop() sets it, the current pass finishes and run()
   * falls through to GameMIDlet.quitApp().
   */
  private boolean stopped = false;
  /**
   * Indexed by the facing side (0 or 1) that getFrame returns in slot 5. Entry 0 is XORed into the
   * sprite transform (0 leaves it, 2 toggles the MIDP mirror bit), entry 2 is the sign applied to
   * each part's x offset.
   */
  private short[][] frameOffsets = { { 0, 36, -1 }, { 2, 40, 1 } };
  /**
   * Maps a small flip index stored in the data to a MIDP Sprite transform constant: 0 none, 1
   * mirror-rot180, 2 mirror, 3 rot180, 4 mirror-rot270, 6 rot270, 7 mirror-rot90.
   */
  private int[] flipModes = { 0, 1, 2, 3, 4, 6, 6, 7 };
  /**
   * Anchor for a sprite part, chosen by side and then by the part's flip index. Side 0 starts with
   * 20 (TOP|LEFT) and 36 (BOTTOM|LEFT); side 1 swaps in 24 (TOP|RIGHT) and 40 (BOTTOM|RIGHT), so a
   * mirrored actor's parts hang from their right edge.
   */
  private int[][] anchorOffsets = { { 20, 36, 24, 40, 20, 36, 24, 40 }, { 24, 40, 20, 36, 24, 40, 20, 36 } };
  /**
   * One slot per image set id, 90 in all. A slot holds either a single sheet cut by frameRects
   * (read by drawSprite) or a list of whole images (read by drawImageAt); a null slot means the
   * set is not loaded.
   */
  private Image[][] images;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Text color for an item level from 0 to 4, used for weapon, ring and sash names in the status
   * and upgrade screens.
   */
  private int[] levelColors = { 6674541, 4044011, 11689977, 16359727, 15348043 };
  /**
   * Engine state shared by reference. The 77-slot array made in the constructor only stands in
   * until setValues hands over the engine's own array.
   */
  private int[] vars;
  /**
   * Persists across frames so the front layer of rooms drawn with image set 9 keeps drifting left
   * by 2 px per drawn frame.
   */
  private int scrollOffset = 0;
  /**
   * Scratch fields shared by drawActor and drawFrame while they walk one frame's part list.
   */
  private int transform = 0;
  private int frameIndex = 0;
  private Image aboutImage = null;
  private Image moreGameImage = null;
  /**
   * Pixel height subtracted from an NPC's y so the talk bubble sits above its head.
   */
  private int[] bubbleHeights = { 51, 64, 60, 64, 60, 68, 87, 0, 0, 0, 0, 71, 51, 63, 63, 62, 62 };
  /**
   * This pair and the two below are [first color, second color] pairs for drawShadowText and
   * drawOutlineText.
   */
  private int[] orangeTextColors = { 0, 16744491 };
  private int[] shadowColors = { 0, 4674619 };
  private int[] whiteOutlineColors = { 16777215, 0 };
  /**
   * Rows of frame ids in image set 55. A row is picked by index in drawSoftKeys (first two entries
   * as key icons), drawTitleBar and drawMenuButton, which lay out 2 to 5 icons depending on the
   * row length.
   */
  private byte[][] buttonIconIds = { { 0, 1, 2 }, { 9, 10, 1, 2 }, { 7, 8 }, { 11, 12 }, { 3, 4 }, { 5, 6 }, { 13, 14 }, { 15, 16 }, { 19, 20 }, { 22, 21 }, { 17, 18 }, { 23, 24 }, { 25, 26 }, { 9, 10 }, { 30, 29, 23, 24 }, { 27, 28 }, { 15, 16, 49, 22, 21 } };
  /**
   * Material icon frames (image set 29) shown as possible drops, one row per dungeon index in
   * vars[63].
   */
  private int[][] dropIds = { { 16, 13, 4 }, { 16, 14, 13 }, { 13, 14, 0, 4, 8 }, { 14, 0, 15, 4, 8 } };
  /**
   * Maps the area number in vars[2] to a row of nameFrames in drawAreaName; -1 means that area
   * shows no banner.
   */
  private byte[] areaNameRows = { -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1, 9, 11, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  private Image soundAskImage = null;
  private Image backgroundImage = null;
  /**
   * Logo pieces logo0 to logo5; animScript refers to them by index, and id 5 is further split by y
   * into logo6Image and logo7Image in drawLogo.
   */
  private Image[] logoImages = new Image[6];
  private Image logo6Image = null;
  private Image logo7Image = null;
  private Image exitImage = null;
  private Image barImage = null;
  /**
   * Row of animScript currently shown; run() advances it after each logo frame's delay and
   * drawLogo reads the same row, so both agree on the frame being painted.
   */
  private static int logoFrame = 0;
  /**
   * X columns for the three logo pieces in each animScript row.
   */
  private int[] logoX = { 49, 120, 192 };
  /**
   * Y offsets used by animScript for pieces dropping into place; drawLogo adds 150 to them when
   * drawing.
   */
  private int[] dropOffsets = { 16, 14, 5, 1, -3, -2, 2 };
  /**
   * Y values used by animScript for piece id 5; drawLogo compares against these to pick which
   * image to draw rather than using them as coordinates.
   */
  private int[] logoY = { 18, 15, -2, 0 };
  // each row: three (image, y) pairs for the logo pieces, then the frame delay in ms
  private int[][] animScript = {
    { 2, dropOffsets[6], 0, dropOffsets[6], 1, dropOffsets[6], 300 },
    { 2, dropOffsets[2], 0, dropOffsets[2], 1, dropOffsets[2], 80 },
    { 2, dropOffsets[1], 0, dropOffsets[1], 1, dropOffsets[1], 80 },
    { 2, dropOffsets[0], 0, dropOffsets[0], 1, dropOffsets[0], 80, 2 },
    { -1, logoY[0], -1, logoY[0], -1, logoY[0], 80 },
    { -1, logoY[0], 5, logoY[0], -1, logoY[0], 80 },
    { -1, logoY[0], 5, logoY[1], -1, logoY[0], 80 },
    { -1, logoY[0], 5, logoY[2], -1, logoY[0], 80 },
    { -1, logoY[0], 5, logoY[3], -1, logoY[0], 80 },
    { -1, logoY[0], 5, logoY[0], -1, logoY[0], 80 },
    { -1, logoY[0], 5, logoY[1], 5, logoY[0], 80, 1 },
    { -1, logoY[0], 5, logoY[2], 5, logoY[1], 80 },
    { 5, logoY[0], 5, logoY[3], 5, logoY[2], 80 },
    { 5, logoY[1], 5, logoY[0], 5, logoY[3], 80 },
    { 5, logoY[2], 5, logoY[1], 5, logoY[0], 80 },
    { 5, logoY[3], 5, logoY[2], 5, logoY[1], 80 },
    { 5, logoY[0], 5, logoY[3], 5, logoY[2], 80 },
    { 5, logoY[1], 5, logoY[0], 5, logoY[3], 80 },
    { 5, logoY[2], 2, dropOffsets[0], 5, logoY[0], 80 },
    { 5, logoY[3], 2, dropOffsets[1], 5, logoY[1], 80 },
    { 5, logoY[0], 2, dropOffsets[2], 5, logoY[2], 80 },
    { 5, logoY[1], 2, dropOffsets[3], 5, logoY[3], 80 },
    { 5, logoY[2], 2, dropOffsets[4], 5, logoY[0], 80 },
    { 5, logoY[3], 2, dropOffsets[5], 5, logoY[1], 80 },
    { 3, dropOffsets[0], 2, dropOffsets[6], 5, logoY[2], 80 },
    { 3, dropOffsets[1], 2, dropOffsets[6], 5, logoY[3], 80 },
    { 3, dropOffsets[2], 2, dropOffsets[6], 5, logoY[0], 80 },
    { 3, dropOffsets[3], 2, dropOffsets[6], 5, logoY[1], 80 },
    { 3, dropOffsets[4], 2, dropOffsets[6], 5, logoY[2], 80 },
    { 3, dropOffsets[5], 2, dropOffsets[6], 5, logoY[3], 80 },
    { 4, dropOffsets[0], 2, dropOffsets[6], 3, dropOffsets[6], 80 },
    { 4, dropOffsets[1], 2, dropOffsets[6], 3, dropOffsets[6], 80 },
    { 4, dropOffsets[2], 2, dropOffsets[6], 3, dropOffsets[6], 80 },
    { 4, dropOffsets[6], 2, dropOffsets[6], 3, dropOffsets[6], 500 } };
  
  /**
   * Order matters: the images and frameRects tables and the engine must exist before screen sizes
   * are read from it, and the thread starts last so run() never sees half-built fields.
   */
  public GameCanvas(GameMIDlet midlet)
  {
    // Asks for full-screen mode before the engine is built, so the sizes the engine reports can
    // reflect the whole display.
    setFullScreenMode(true);
    
    this.midlet = midlet;
    // Both tables have 90 slots, so any image set id passed to the loaders must be below 90.
    this.images = new Image[90][];
    // GameData.frameRects is static and shared, so creating a second canvas would wipe the
    // rectangles loaded for the first.
    GameData.frameRects = new short[90][][];
    
    // The engine gets this canvas as its GameCallback; the screen size and center fields below are
    // copied from it right after.
    this.engine = new GameEngine(this);
    this.width = this.engine.screenWidth;
    this.height = this.engine.screenHeight;
    this.centerX = this.engine.screenCenterX;
    this.centerY = this.engine.screenCenterY;
    
    // The width of one CJK glyph becomes the fixed advance used by splitText and drawLines, which
    // treat every character as this wide.
    GameData.charWidth = this.font.charWidth('\u56fd');
    GameData.lineHeight = this.font.getHeight();
    // Holds 77 zeros until setValues replaces it, so draws made before then read zeros.
    this.vars = new int[77];
    
    // Logo images are loaded before the thread starts so the first logo paint has them.
    loadLogoImages();
    try
    {
      // Any failure here is swallowed; the player may stay null, which run() checks before
      // starting it.
      this.engine.player = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
      this.engine.player.realize();
      VolumeControl control = (VolumeControl)this.engine.player.getControl("VolumeControl");
      if (control != null) {
        // VolumeControl levels run from 0 to 100, so 60 sets a bit above half volume.
        control.setLevel(60);
      }
    }
    catch (Exception e) {}
    // The canvas itself is the Runnable, so this thread runs the loop in run().
    new Thread(this).start();
  }
  
  /**
   * Game loop: update, synchronous repaint, optional logo step, then sleep out the frame. Any
   * exception ends the loop and quits the app.
   */
  public final void run()
  {
    try
    {
      while (!this.stopped)
      {
        this.frameDelayMs = 60;
        long start = System.currentTimeMillis();
        // Halves the frame rate while vars[17] is positive.
        if (this.vars[17] > 0) {
          this.frameDelayMs = 120;
        }
        this.engine.update();
        
        // serviceRepaints blocks until the pending paint has run, so engine.update() never changes
        // state while render() is drawing it.
        repaint();
        serviceRepaints();
        if (GameEngine.showingLogo)
        {
          // Sound starts only on the first logo row and only if sound is on; setLoopCount(1) makes
          // the tune play once.
          if (logoFrame == 0) {
            try
            {
              if ((GameEngine.soundOn) && 
                (this.engine.player != null))
              {
                this.engine.player.setLoopCount(1);
                this.engine.player.start();
              }
            }
            catch (Exception e) {}
          }
          // This sleep falls inside the timed window, so an 80 ms logo delay already exceeds the
          // 60 ms frame and the pacing sleep below is skipped.
          Thread.sleep(this.animScript[logoFrame][6]);
          // After the last row the logo images are dropped and collected, the engine leaves the
          // logo, and state 1 is entered; the row counter stays at its end value.
          if (++logoFrame >= this.animScript.length)
          {
            GameEngine.showingLogo = false;
            this.backgroundImage = null;
            this.logoImages = null;
            this.logo6Image = null;
            this.logo7Image = null;
            this.engine.endLogo();
            this.engine.changeState(1, 0);
            collectGarbage();
          }
        }
        // Example: update plus paint took 25 ms of a 60 ms frame, so the thread sleeps 35 ms.
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < this.frameDelayMs) {
          Thread.sleep(this.frameDelayMs - elapsed);
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including an InterruptedException from sleep, ends the loop here.
      e.printStackTrace();
    }
    // Reached both after stop() and after an exception.
    GameMIDlet.quitApp();
  }
  
  /**
   * Only sets up the Graphics; all drawing happens inside engine.render(), which calls back into
   * the draw methods here.
   */
  protected final void paint(Graphics g)
  {
    this.graphics = g;
    // Font and default text color are set once per paint; helpers that need another color set it
    // themselves.
    this.graphics.setFont(this.font);
    this.graphics.setColor(4674619);
    // Resets the clip to the full screen so no clip from an earlier paint limits this one.
    this.graphics.setClip(0, 0, this.width, this.height);
    
    this.engine.render();
  }
  
  /**
   * Fills the whole screen; used both to clear and as a full-screen flash.
   */
  private void fillScreen(int color)
  {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, this.width, this.height);
  }
  
  public final void keyPressed(int keyCode)
  {
    this.engine.onKeyPressed(mapKey(keyCode));
  }
  
  public final void keyReleased(int keyCode)
  {
    this.engine.onKeyReleased(mapKey(keyCode));
  }
  
  /**
   * Turns a device key code into the engine's key number. Negative codes share a number with a
   * digit key: -1 with 2 gives 0, -2 with 8 gives 1, -3 with 4 gives 2, -4 with 6 gives 3, -5 with
   * 5 gives 4. -6 gives 5, -7 gives 6, and -10 and -11 both give 7. Keys 1, 3, 7, 9, 0, star and
   * pound give 8 to 14. Any other code yields -1.
   */
  private int mapKey(int keyCode)
  {
    int key = -1;
    switch (keyCode)
    {
    case -11: 
      key = 7;
      break;
    case -10: 
      key = 7;
      break;
    case -7: 
      key = 6;
      break;
    case -6: 
      key = 5;
      break;
    case -5: 
    case KEY_NUM5: 
      key = 4;
      break;
    case -4: 
    case KEY_NUM6: 
      key = 3;
      break;
    case -3: 
    case KEY_NUM4: 
      key = 2;
      break;
    case -2: 
    case KEY_NUM8: 
      key = 1;
      break;
    case -1: 
    case KEY_NUM2: 
      key = 0;
      break;
    case KEY_POUND: 
      key = 14;
      break;
    case KEY_STAR: 
      key = 13;
      break;
    case KEY_NUM0: 
      key = 12;
      break;
    case KEY_NUM1: 
      key = 8;
      break;
    case KEY_NUM3: 
      key = 9;
      break;
    case KEY_NUM7: 
      key = 10;
      break;
    case KEY_NUM9: 
      key = 11;
      break;
    default: 
      break;
    }
    return key;
  }
  
  /**
   * Draws an actor's current frame shifted by the camera offset in vars[5] and vars[6], then an HP
   * bar for category 6 and an overhead marker for three type ids.
   */
  private void drawActor(Actor actor)
  {
    // getFrame returns [animation set, first index, end index, x, y, side]; animData[set] holds
    // parts of five values each: image set, frame, x offset, y offset, flip index.
    int[] frame = actor.getFrame(this.vars[5], this.vars[6]);
    this.frameIndex = frame[1];
    while (this.frameIndex < frame[2])
    {
      // XOR with 2 flips the mirror bit of a MIDP transform, so a part flagged none (0) becomes
      // mirror (2) and mirror-rot270 (4) becomes rot270 (6) when the actor faces the other side.
      this.transform = (this.flipModes[GameData.animData[frame[0]][(this.frameIndex + 4)]] ^ this.frameOffsets[frame[5]][0]);
      // The x offset is multiplied by the side's sign, -1 for side 0 and 1 for side 1; with offset
      // 10 and x 100, side 0 draws at 110 and side 1 at 90.
      drawSprite(
        GameData.animData[frame[0]][this.frameIndex], 
        GameData.animData[frame[0]][(this.frameIndex + 1)], 
        frame[3] - GameData.animData[frame[0]][(this.frameIndex + 2)] * this.frameOffsets[frame[5]][2], 
        frame[4] + GameData.animData[frame[0]][(this.frameIndex + 3)], 
        this.anchorOffsets[frame[5]][GameData.animData[frame[0]][(this.frameIndex + 4)]], 
        this.transform);
      // Steps past one five-value part; the end index must be a multiple of five past the start.
      this.frameIndex += 5;
    }
    // HP bar for category 6 actors unless their status is 2: a 30 by 5 black outline with a red
    // fill.
    if ((actor.category == 6) && (actor.status != 2))
    {
      this.graphics.setColor(0);
      this.graphics.drawRect(actor.x - 15 + this.vars[5], actor.y + this.vars[6], 30, 5);
      
      this.graphics.setColor(16711680);
      // Fill width is hp * 29 / maxHp; hp 50 of 100 gives 14 px, and integer division rounds down.
      this.graphics.fillRect(actor.x - 14 + this.vars[5], actor.y + 1 + this.vars[6], actor.hp * 29 / actor.maxHp, 4);
    }
    // Type ids 46, 47 and 33 get frames 42, 43 and 44 of set 55 drawn 20 px above the actor,
    // anchored BOTTOM|HCENTER.
    if (actor.typeId == 46)
    {
      drawSprite(55, 42, actor.x + this.vars[5], actor.y + this.vars[6] - 20, 33, this.flipModes[0]);
      return;
    }
    if (actor.typeId == 47)
    {
      drawSprite(55, 43, actor.x + this.vars[5], actor.y + this.vars[6] - 20, 33, this.flipModes[0]);
      return;
    }
    if (actor.typeId == 33) {
      drawSprite(55, 44, actor.x + this.vars[5], actor.y + this.vars[6] - 20, 33, this.flipModes[0]);
    }
  }
  
  /**
   * Same part loop as drawActor without the HP bar or markers; used for menu heroes, upgrade
   * effects and cutscene frames.
   */
  private void drawFrame(int[] frame)
  {
    this.frameIndex = frame[1];
    while (this.frameIndex < frame[2])
    {
      this.transform = (this.flipModes[GameData.animData[frame[0]][(this.frameIndex + 4)]] ^ this.frameOffsets[frame[5]][0]);
      drawSprite(
        GameData.animData[frame[0]][this.frameIndex], 
        GameData.animData[frame[0]][(this.frameIndex + 1)], 
        frame[3] - GameData.animData[frame[0]][(this.frameIndex + 2)] * this.frameOffsets[frame[5]][2], 
        frame[4] + GameData.animData[frame[0]][(this.frameIndex + 3)], 
        this.anchorOffsets[frame[5]][GameData.animData[frame[0]][(this.frameIndex + 4)]], 
        this.transform);
      this.frameIndex += 5;
    }
  }
  
  /**
   * Draws a whole image from an image set filled by loadImageSet, with a MIDP transform and
   * anchor.
   */
  private void drawImageAt(int set, int index, int x, int y, int anchor, int transform)
  {
    this.graphics.drawRegion(this.images[set][index], 0, 0, this.images[set][index].getWidth(), 
      this.images[set][index].getHeight(), transform, x, y, anchor);
  }
  
  /**
   * Cuts one frame out of the sheet in images[set][0] using frameRects[set][frame] as {x, y,
   * width, height}; the set must have been loaded through loadSprite or loadSpriteVariant.
   */
  private void drawSprite(int set, int frame, int x, int y, int anchor, int transform)
  {
    this.graphics.drawRegion(this.images[set][0], GameData.frameRects[set][frame][0], GameData.frameRects[set][frame][1], 
      GameData.frameRects[set][frame][2], GameData.frameRects[set][frame][3], transform, x, y, anchor);
  }
  
  /**
   * Keeps the reference, so later writes the caller makes to the array show up here without
   * another call.
   */
  public final void setValues(int[] values)
  {
    this.vars = values;
  }
  
  /**
   * Anchors 36 and 40 put the two answers in the bottom-left and bottom-right corners, over the
   * two soft keys.
   */
  public final void drawSoundQuestion()
  {
    fillScreen(0);
    this.graphics.setColor(16711680);
    this.graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", this.centerX, 110, 33);
    this.graphics.drawString("\u662f", 0, this.height, 36);
    this.graphics.drawString("\u5426", this.width, this.height, 40);
  }
  
  /**
   * Reads /pic/{id}_{variant}.znn: an int frame count, four shorts per frame for the rectangles,
   * an int byte length, then that many bytes of image data. A negative id is ignored.
   */
  public final void loadSpriteVariant(int id, int variant)
  {
    if (id < 0) {
      return;
    }
    try
    {
      String path = "/pic/" + id + "_" + variant + ".znn";
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      int count = in.readInt();
      // count * 2 << 2 is count * 8 bytes, since shift binds after multiply: four two-byte shorts
      // per frame. Example: 3 frames read 24 bytes.
      byte[] rectData = new byte[count * 2 << 2];
      in.readFully(rectData);
      DataInputStream rects = new DataInputStream(new ByteArrayInputStream(rectData));
      
      // Replaces any rectangles already loaded for this id, keeping them in step with the new
      // sheet below.
      GameData.frameRects[id] = new short[count][4];
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < GameData.frameRects[id][i].length; j++) {
          GameData.frameRects[id][i][j] = rects.readShort();
        }
      }
      int size = in.readInt();
      byte[] imageData = new byte[size];
      in.readFully(imageData);
      in.close();
      // The image bytes are decoded as one sheet and stored as the set's only entry, which is what
      // drawSprite expects.
      Image image = Image.createImage(imageData, 0, size);
      
      this.images[id] = new Image[1];
      this.images[id][0] = image;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // Only IOException is caught here; any other exception reaches the loop in run().
      System.out.println("\u5207\u56fe\u90e8\u5206");
    }
  }
  
  /**
   * Despite the .png extension the resource is a container: an int image count, one int byte size
   * per image, then all images' bytes back to back.
   */
  public final void loadImageSet(int id)
  {
    String path = "/pic/" + id + ".png";
    int total = 0;
    int offset = 0;
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      
      int count = in.readInt();
      this.images[id] = new Image[count];
      GameData.frameRects[id] = new short[count][4];
      // The sizes are read first because the bytes come as one block that is sliced afterwards.
      int[] sizes = new int[count];
      for (int i = 0; i < count; i++)
      {
        sizes[i] = in.readInt();
        total += sizes[i];
      }
      byte[] imageData = new byte[total];
      in.readFully(imageData);
      in.close();
      // Each image is decoded from its slice; sizes 100 and 200 give slices at offsets 0 and 100.
      for (int i = 0; i < sizes.length; i++)
      {
        this.images[id][i] = Image.createImage(imageData, offset, sizes[i]);
        // Only width and height are recorded; x and y stay 0, and drawGame reads the width to cull
        // layer tiles.
        GameData.frameRects[id][i][2] = ((short)this.images[id][i].getWidth());
        GameData.frameRects[id][i][3] = ((short)this.images[id][i].getHeight());
        offset += sizes[i];
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same .znn layout as loadSpriteVariant without the variant suffix; a positive palette number
   * recolors the image before decoding.
   */
  public final void loadSprite(int id, int palette)
  {
    if (id < 0) {
      return;
    }
    try
    {
      String path = "/pic/" + id + ".znn";
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      int count = in.readInt();
      byte[] rectData = new byte[count * 2 << 2];
      in.readFully(rectData);
      DataInputStream rects = new DataInputStream(new ByteArrayInputStream(rectData));
      GameData.frameRects[id] = new short[count][4];
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < GameData.frameRects[id][i].length; j++) {
          GameData.frameRects[id][i][j] = rects.readShort();
        }
      }
      int size = in.readInt();
      byte[] imageData = new byte[size];
      in.readFully(imageData);
      in.close();
      Image image;
      // Palette 0 or less keeps the colors stored in the file.
      if (palette > 0) {
        image = recolorImage(id, palette, imageData);
      } else {
        image = Image.createImage(imageData, 0, size);
      }
      this.images[id] = new Image[1];
      this.images[id][0] = image;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.out.println("\u5207\u56fe\u90e8\u5206");
    }
  }
  
  /**
   * Drops both the image and its rectangles so the memory can be collected; the set must be loaded
   * again before drawSprite uses it.
   */
  public final void releaseSprite(int id)
  {
    this.images[id] = null;
    GameData.frameRects[id] = null;
  }
  
  // overwrites the PNG palette data starting at byte 41
  private Image recolorImage(int id, int palette, byte[] imageData)
  {
    // Offset 41 is the 8-byte PNG signature plus the 25-byte IHDR chunk plus the PLTE chunk's
    // length and type fields, so the copy lands on the palette entries when PLTE directly follows
    // IHDR. imageData is changed in place.
    byte[] colors = loadPalette(id, palette);
    for (int i = 0; i < colors.length; i++) {
      imageData[(i + 41)] = colors[i];
    }
    return Image.createImage(imageData, 0, imageData.length);
  }
  
  /**
   * Reads /pic/colordata/{id}_{palette}.date: an int length, then length - 4 bytes of color data.
   * On any failure it logs and returns null.
   */
  private byte[] loadPalette(int id, int palette)
  {
    byte[] colors = null;
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/pic/colordata/").append(id).append("_").append(palette).append(".date").toString()));
      int length = in.readInt();
      colors = new byte[length - 4];
      in.readFully(colors);
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("getColor ERROR!");
    }
    return colors;
  }
  
  /**
   * Asks for a collection and yields so it has a chance to run; called after the logo images are
   * released.
   */
  public final void collectGarbage()
  {
    Runtime.getRuntime().gc();
    Thread.yield();
  }
  
  /**
   * Loads the about image the first time it is shown and keeps it until drawMainMenu drops it.
   */
  public final void drawAbout()
  {
    drawBackground();
    drawTitleBar(4);
    if (this.aboutImage == null) {
      try
      {
        this.aboutImage = Image.createImage("/pic/100.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    this.graphics.drawImage(this.aboutImage, this.centerX, this.height - 20, 17);
    String[] lines = { "\u5185\u5bb9\u63d0\u4f9b\uff1a\u793a\u4f8b\u6e38\u620f", "\u5ba2\u670d\u7535\u8bdd\uff1a", 
      "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@studio.example", 
      "\u793a\u4f8b\u6e38\u620f", "\u79d1\u6280\u6709\u9650\u516c\u53f8", 
      "\u4e3a\u516c\u53f8\u300a\u75af\u795e\u699c2-", "\u54ea\u5412\u4f20\u5947(\u793a\u4f8b\u6e38\u620f)\u300b", 
      "\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba" };
    this.graphics.setColor(4674619);
    for (int j = 0; j < lines.length; j++) {
      drawOutlineText(new int[] { 0, 16777215 }, lines[j], this.centerX, 55 + j * 20, 17);
    }
    // An empty left label hides the left key; only the right key is drawn, with icon row 7.
    drawSoftKeys("", -1, "NO", 7);
  }
  
  /**
   * page picks one of three [heading, body] pairs; the body is wrapped by drawWrappedText, where
   * '|' forces a new line.
   */
  public final void drawHelp(int page)
  {
    drawBackground();
    drawTitleBar(3);
    String[][] pages = { { "\u6e38\u620f\u7b80\u4ecb\uff1a", 
      "\u6e38\u620f\u4ee5\u300a\u5c01\u795e\u6f14\u4e49\u300b\u4e3a\u5927\u80cc\u666f\uff0c\u7528\u73b0\u4ee3\u7684\u8bed\u8a00\u8bb2\u8ff0\u300a\u5c01\u795e\u6f14\u4e49\u300b\uff0c\u8ba9\u73a9\u5bb6\u80fd\u6df1\u523b\u4f53\u4f1a\u795e\u4ed9\u5927\u6218\u7684\u795e\u8bdd\u4e16\u754c\uff0c\u4f53\u9a8c\u5229\u7528\u8eab\u8fb9\u7684\u4f17\u591a\u6cd5\u5b9d\u534e\u4e3d\u7684\u51fb\u6e83\u773c\u524d\u7684\u654c\u4eba\u7684\u5feb\u611f\u3002" }, 
      { "\u6e38\u620f\u63a7\u5236\uff1a", 
      "2468\u952e\uff1a\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8|   5\u952e\uff1a\u666e\u901a\u653b\u51fb|   1\u952e\uff1a\u5fc5\u6740\u6280|   3\u952e\uff1a\u5feb\u901f\u67e5\u8be2\u4e8b\u4ef6|   7\u952e\uff1a\u4e7e\u5764\u5708|   9\u952e\uff1a\u6df7\u5929\u7eeb  |   0\u952e\uff1a\u6e38\u620f\u5730\u56fe" }, 
      { "\u4eba\u7269\u5c5e\u6027\u4ecb\u7ecd\uff1a", 
      "\u751f\u547d\uff1a\u89d2\u8272\u5f53\u524d\u7684\u751f\u547d\u4e0a\u9650|\u795e\u529b\uff1a\u89d2\u8272\u5f53\u524d\u7684\u795e\u529b\u4e0a\u9650|\u653b\u51fb\uff1a\u89d2\u8272\u80fd\u591f\u9020\u6210\u7684\u4f24\u5bb3" } };
    this.graphics.setColor(4674619);
    this.graphics.drawString(pages[page][0], 15, 65, 36);
    drawWrappedText(this.graphics, pages[page][1], 16, 70, this.width - 32, 4674619);
    // Shows a 1-based counter: page 0 with helpLastPage 2 gives "1/3".
    this.graphics.drawString(new StringBuffer().append(page + 1).append("/").append(this.engine.helpLastPage + 1).toString(), this.centerX, 290, 33);
    // drawArrow direction 1 and 0 mark the two sides, 100 px in from each edge, bobbing with the
    // blink phase.
    drawArrow(1, 100, 280);
    drawArrow(0, this.width - 100, 280);
    drawSoftKeys("", -1, "NO", 7);
  }
  
  /**
   * Five bars, each taller than the one before, filled white up to engine.volumeLevel.
   */
  public final void drawSoundSettings()
  {
    drawBackground();
    drawTitleBar(2);
    this.graphics.setColor(4674619);
    this.graphics.drawString("\u58f0\u97f3:", 50, 150, 40);
    for (int j = 1; j <= 5; j++)
    {
      this.graphics.setColor(4674619);
      // Bar j starts at x 50 + 15j and y 134 - 4j with height 11 + 4j, so every bar's bottom is at
      // 145; bar 1 is 15 px tall, bar 5 is 31.
      this.graphics.drawRect(50 + j * 15, 134 - (j << 2), 8, 11 + (j << 2));
      if (j <= this.engine.volumeLevel)
      {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(51 + j * 15, 135 - (j << 2), 7, 10 + (j << 2));
      }
    }
    this.graphics.setColor(4674619);
    this.graphics.drawString("\u6309\u5de6\u53f3\u952e\u53ef\u4ee5\u8c03\u6574\u58f0\u97f3\u5927\u5c0f", this.centerX, 225, 33);
    drawSoftKeys("", -1, "NO", 7);
  }
  
  /**
   * In state 1 a graphic progress bar is drawn over image set 57; otherwise a message text and a
   * percentage.
   */
  public final void drawLoading(int messageId)
  {
    if (this.engine.currentState == 1)
    {
      drawImageAt(57, 0, 0, 0, 20, this.flipModes[0]);
      this.graphics.setColor(15131619);
      // Width scales vars[9] of vars[10] to 192 px; 3 of 6 gives 96. vars[10] must not be zero.
      this.graphics.fillRect(23, 276, this.vars[9] * 192 / this.vars[10], 3);
      // The same image is drawn twice at the center, plain anchored BOTTOM|RIGHT and mirrored
      // anchored BOTTOM|LEFT, so the two halves meet at centerX.
      drawImageAt(57, 2, this.centerX, 280, 40, this.flipModes[0]);
      
      drawImageAt(57, 2, this.centerX, 280, 36, this.flipModes[2]);
      return;
    }
    drawBackground();
    drawWrappedText(this.graphics, GameData.messages[messageId], 10, 50, this.width - 20, 4674619);
    
    this.graphics.setColor(16711680);
    // Integer percent: 3 of 6 gives 50%.
    this.graphics.drawString(new StringBuffer().append("\u8f7d\u5165\u4e2d").append(this.vars[9] * 100 / this.vars[10]).append("%").toString(), this.width - 20, this.height - 10, 40);
  }
  
  /**
   * Five vertical buttons 39 px apart; the selected one is raised and bobs between y 79 and 75
   * with the blink phase.
   */
  public final void drawGameMenu(int selected)
  {
    drawBackground();
    int blink = 0;
    // Blink phase used throughout this class: vars[1] % 8 gives 0 for 0–3 and 1 for 4–7.
    if (this.vars[1] % 8 > 3) {
      blink = 1;
    }
    int[] labels = { 13, 15, 2, 3, 16 };
    int[] colors = { 16766331, 11508667, 11721675, 8826176, 15565394 };
    int[] lift = { 4, 0 };
    for (int j = 0; j < 5; j++) {
      if (j == selected) {
        drawMenuButton(25 + j * 39, 75 + lift[blink], labels[j], colors[j], true);
      } else {
        drawMenuButton(25 + j * 39, 89, labels[j], colors[j], false);
      }
    }
    drawArrow(1, 20, this.centerY);
    drawArrow(0, this.width - 20, this.centerY);
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  /**
   * Status screen with four tabs; tab picks the content, selection is the highlighted row on tab
   * 1.
   */
  public final void drawStatus(int tab, int selection)
  {
    drawBackground();
    this.graphics.setColor(4129538);
    this.graphics.fillRect(10, 15, 217, 31);
    this.graphics.setColor(14723072);
    this.graphics.fillRect(12, 17, 213, 27);
    this.graphics.setColor(7759189);
    this.graphics.fillRect(13, 18, 211, 25);
    this.graphics.setColor(14001415);
    this.graphics.fillRect(64, 22, 1, 16);
    this.graphics.fillRect(119, 22, 1, 16);
    this.graphics.fillRect(170, 22, 1, 16);
    
    // Each tab is 53 px wide; tab 2 puts the highlight at x 115.
    int tabX = 9 + tab * 53;
    
    // The highlight is built from a left cap, three middle pieces and a right cap of set 22.
    drawSprite(22, 6, tabX, 17, 20, this.flipModes[0]);
    drawSprite(22, 7, tabX + 17, 17, 20, this.flipModes[0]);
    drawSprite(22, 7, tabX + 32, 17, 20, this.flipModes[0]);
    drawSprite(22, 7, tabX + 40, 17, 20, this.flipModes[0]);
    drawSprite(22, 8, tabX + 51, 17, 20, this.flipModes[0]);
    
    int[] tabLabels = { 32, 33, 34, 31 };
    for (int i = 0; i < tabLabels.length; i++) {
      drawSprite(55, tabLabels[i], 37 + i * 53, 40, 33, this.flipModes[0]);
    }
    switch (tab)
    {
    // Character tab: level, HP, attack, power and experience, money and one material count, and
    // the ring and sash with their levels.
    case 0: 
      drawPanel(7, 55, 225, 164, false);
      drawPanel(7, 222, 225, 65, true);
      this.graphics.setColor(4674619);
      this.graphics.drawString(new StringBuffer().append("\u7b49\u7ea7:").append(this.engine.playerStats[0]).toString(), 30, 166, 36);
      
      this.graphics.drawString(new StringBuffer().append("\u751f\u547d:").append(this.engine.hero.hp).append("/").append(this.engine.hero.maxHp).toString(), 100, 85, 36);
      
      this.graphics.drawString(new StringBuffer().append("\u653b\u51fb:").append(this.engine.hero.attack).toString(), 100, 110, 36);
      
      this.graphics.drawString(new StringBuffer().append("\u795e\u529b:").append(this.vars[47]).append("/").append(this.engine.maxPower).toString(), 100, 135, 36);
      
      this.graphics.drawString(new StringBuffer().append("\u7ecf\u9a8c:").append(this.vars[58]).append("/").append(this.vars[59]).toString(), 100, 160, 36);
      
      drawSprite(29, 6, 108, 202, 36, this.flipModes[0]);
      this.graphics.drawString(new StringBuffer().append("X ").append(this.engine.inventory[0]).toString(), 130, 205, 36);
      
      drawSprite(29, 7, 14, 205, 36, this.flipModes[0]);
      this.graphics.drawString(new StringBuffer().append("X ").append(this.engine.inventory[8]).toString(), 45, 205, 36);
      
      // Name color follows the item level in vars[44] (ring) and vars[46] (sash).
      drawOutlineText(new int[] { 0, this.levelColors[this.vars[44]] }, GameData.ringNames[this.vars[44]], 60, 250, 36);
      
      drawSprite(29, 1, 30, 240, 3, this.flipModes[0]);
      drawOutlineText(new int[] { 0, this.levelColors[this.vars[46]] }, GameData.sashNames[this.vars[46]], 60, 280, 36);
      
      drawSprite(29, 2, 30, 270, 3, this.flipModes[0]);
      
      this.graphics.setColor(4674619);
      // Level 4 is the top level and shows a fixed label; lower levels show level + 1.
      if (this.vars[44] == 4) {
        this.graphics.drawString("\u6700\u5f3a", 170, 250, 36);
      } else {
        this.graphics.drawString(new StringBuffer().append("\u7b49\u7ea7:").append(this.vars[44] + 1).toString(), 170, 250, 36);
      }
      if (this.vars[46] == 4) {
        this.graphics.drawString("\u6700\u5f3a", 170, 280, 36);
      } else {
        this.graphics.drawString(new StringBuffer().append("\u7b49\u7ea7:").append(this.vars[46] + 1).toString(), 170, 280, 36);
      }
      // The hero preview is drawn at an offset of -70, -20 through getFrame.
      drawFrame(this.engine.menuHero.getFrame(-70, -20));
      break;
    // Item tab: three rows for weapon (vars[18]), ring (vars[44]) and sash (vars[46]), with a
    // description of the selected one.
    case 1: 
      drawPanel(115, 65, 120, 30, false);
      drawPanel(115, 100, 120, 30, false);
      drawPanel(115, 135, 120, 30, false);
      
      // The cursor moves 35 px per row: selection 2 puts it at y 150.
      drawSprite(22, 1, 130, 80 + selection * 35, 10, this.flipModes[0]);
      
      drawOutlineText(new int[] { 0, this.levelColors[this.vars[18]] }, GameData.weaponNames[this.vars[18]], 175, 90, 33);
      
      drawOutlineText(new int[] { 0, this.levelColors[this.vars[44]] }, GameData.ringNames[this.vars[44]], 175, 125, 33);
      
      drawOutlineText(new int[] { 0, this.levelColors[this.vars[46]] }, GameData.sashNames[this.vars[46]], 175, 160, 33);
      
      drawPanel(1, 170, 238, 114, true);
      // treasureInfo has five entries per item kind, so the index is kind * 5 + level; ring level
      // 2 gives 7.
      if (selection == 0) {
        drawWrappedText(this.graphics, GameData.treasureInfo[(selection * 5 + this.vars[18])], 7, 180, 224, 4674619);
      } else if (selection == 1) {
        drawWrappedText(this.graphics, GameData.treasureInfo[(selection * 5 + this.vars[44])], 7, 180, 224, 4674619);
      } else if (selection == 2) {
        drawWrappedText(this.graphics, GameData.treasureInfo[(selection * 5 + this.vars[46])], 7, 180, 224, 4674619);
      }
      drawFrame(this.engine.menuHero.getFrame(-65, -20));
      
      drawSprite(29, 6, 70, 318, 36, this.flipModes[0]);
      this.graphics.drawString(new StringBuffer().append("X ").append(this.engine.inventory[0]).toString(), 92, 319, 36);
      // Tutorial steps 5 and 6 draw hint panels over the tab.
      if (this.engine.isTutorialStep(5))
      {
        drawPanel(7, 143, 225, 57, false);
        this.graphics.setColor(16711680);
        this.graphics.drawString("\u6309\u4e0a\u4e0b\u952e\u53ef\u4ee5\u9009\u62e9\u8981\u5f3a\u5316\u7684", this.centerX, 165, 33);
        this.graphics.drawString("\u6cd5\u5b9d,\u6309\u5de6\u8f6f\u952e\u786e\u5b9a", this.centerX, 185, 33);
      }
      else if (this.engine.isTutorialStep(6))
      {
        drawPanel(53, 116, 124, 34, false);
        this.graphics.setColor(16711680);
        this.graphics.drawString("\u8bf7\u6309\u5de6\u8f6f\u952e", this.centerX, 143, 33);
        
        int blink = 0;
        if (this.vars[1] % 8 > 3) {
          blink = 1;
        }
        // The pointer drops 5 px during the first half of each blink cycle.
        drawSprite(22, 33, 25, 295 + new int[] { 5, 0 }[blink], 33, this.flipModes[1]);
      }
      // This tab draws its own soft keys and returns so the shared ones below are skipped.
      drawSoftKeys("OK", 11, "NO", 7);
      return;
    case 2: 
      drawPanel(10, 60, this.width - 20, 210, true);
      this.graphics.setColor(4674619);
      // Quest hint for the current progress[3], split to 208 px and showing the first two lines.
      drawLines(splitText(GameData.questHints[this.engine.progress[3]], 208), 15, 65, 0, 2, 4674619);
      break;
    case 3: 
      // Seven material rows; inventory[1] to inventory[7] hold their counts, since inventory[0] is
      // money.
      String[] stoneNames = { "\u6731\u77f3", "\u7384\u77f3", "\u767d\u77f3", "\u9752\u77f3", "\u5723\u77f3", 
        "\u9b42\u77f3", "\u8d85\u9b42\u77f3" };
      int[] stoneIcons = { 16, 13, 14, 0, 15, 4, 8 };
      for (int i = 0; i < 7; i++)
      {
        drawPanel(20, 54 + i * 35, 200, 30, false);
        drawSprite(29, stoneIcons[i], 44, 81 + i * 35, 33, this.flipModes[0]);
        this.graphics.setColor(0);
        this.graphics.drawString(stoneNames[i], 100, 80 + i * 35, 33);
        this.graphics.setColor(4674619);
        this.graphics.drawString(new StringBuffer().append("\u6570\u91cf:").append(this.engine.inventory[(i + 1)]).toString(), 130, 80 + i * 35, 36);
      }
      break;
    default: 
      return;
    }
    drawSoftKeys("", -1, "NO", 7);
  }
  
  /**
   * Draw order: back layer, quest pointer, effects, actors, front layer, flashes, floating
   * numbers, pickup text, HUD, mode overlays, tutorial and alerts, level-up box, messages,
   * letterbox bars, dialog, area banner, and vars[71] overlays. Camera offsets come from vars[5]
   * and vars[6].
   */
  public final void drawGame(Vector actors, Vector pickups, Vector effects, Vector numbers)
  {
    fillScreen(0);
    // While vars[35] is positive a pass draws nothing and only counts it down.
    if (this.vars[35] == 0)
    {
      if (this.vars[41] == 0)
      {
        // The back layer is skipped while a flash (vars[41]) runs. Each tile is five shorts: an
        // unread first value, frame, x, y and flip index.
        short[] tiles = GameData.backLayers[this.vars[3]];
        for (int i = 0; i < tiles.length; i += 5)
        {
          int x = tiles[(i + 2)] + this.vars[5];
          // Tiles entirely left of 0 or starting right of the screen width are skipped; the tile
          // width comes from frameRects of the room's image set, mapInfo[room][6].
          if ((x + GameData.frameRects[GameData.mapInfo[this.vars[3]][6]][tiles[(i + 1)]][2] >= 0) && (x <= this.width)) {
            drawImageAt(GameData.mapInfo[this.vars[3]][6], tiles[(i + 1)], x, tiles[(i + 3)] + this.vars[6], 20, this.flipModes[tiles[(i + 4)]]);
          }
        }
      }
      // The quest pointer shows only when vars[70] is 1 in mode 0 and the area number is 19 or
      // less.
      if ((this.vars[70] == 1) && (this.vars[7] == 0))
      {
        short progress = this.engine.progress[3];
        if (this.vars[2] <= 19)
        {
          int room = 0;
          // Rooms are numbered across areas: with roomCounts {3, 4}, area 2 room 1 gives 3 + 4 + 1
          // = 8.
          for (int i = 0; i < this.vars[2]; i++) {
            room += GameData.roomCounts[i];
          }
          room += this.vars[3];
          // questTargets has 68 columns per progress step; a non-negative value is a door index,
          // and each door is nine shorts of which the first three are direction, x and y.
          if (GameData.questTargets[(progress * 68 + room)] >= 0) {
            drawPointer(GameData.doors[this.vars[3]][(GameData.questTargets[(progress * 68 + room)] * 9)], 
              GameData.doors[this.vars[3]][(GameData.questTargets[(progress * 68 + room)] * 9 + 1)] + this.vars[5], 
              GameData.doors[this.vars[3]][(GameData.questTargets[(progress * 68 + room)] * 9 + 2)] + this.vars[6]);
          }
        }
      }
      // Flash mode 0 clears the scene to black or red by parity of vars[41] before the actors, so
      // actors stay visible over it.
      if ((this.vars[42] == 0) && (this.vars[41] != 0)) {
        if (this.vars[41] % 2 == 0) {
          fillScreen(0);
        } else {
          fillScreen(16711680);
        }
      }
      // Effects go first so actors are drawn on top of them.
      int count = effects.size();
      for (int i = 0; i < count; i++) {
        drawActor((Actor)effects.elementAt(i));
      }
      count = actors.size();
      for (int i = 0; i < count; i++) {
        drawActor((Actor)actors.elementAt(i));
      }
      // The front layer is drawn after the actors so it overlaps them.
      if (this.vars[41] == 0)
      {
        short[] tiles = GameData.frontLayers[this.vars[3]];
        // Only rooms drawn with image set 9 scroll; every other room resets the offset to 0.
        if (GameData.mapInfo[this.vars[3]][6] == 9)
        {
          this.scrollOffset -= 2;
          // Wraps once the offset passes the negated room width in mapInfo[room][0]: with width
          // 240 it jumps from -242 to 260.
          if (this.scrollOffset < -GameData.mapInfo[this.vars[3]][0]) {
            this.scrollOffset = (GameData.mapInfo[this.vars[3]][0] + 20);
          }
        }
        else
        {
          this.scrollOffset = 0;
        }
        for (int i = 0; i < tiles.length; i += 5)
        {
          int x = tiles[(i + 2)] + this.vars[5];
          // Same culling as the back layer, with the scroll offset added to x.
          if ((x + this.scrollOffset + GameData.frameRects[GameData.mapInfo[this.vars[3]][6]][tiles[(i + 1)]][2] >= 0) && (x + this.scrollOffset <= this.width)) {
            drawImageAt(GameData.mapInfo[this.vars[3]][6], tiles[(i + 1)], x + this.scrollOffset, tiles[(i + 3)] + this.vars[6], 20, this.flipModes[tiles[(i + 4)]]);
          }
        }
      }
      // Flash modes 1 and 2 cover everything drawn so far: mode 1 alternates white and black, mode
      // 2 is solid black.
      if ((this.vars[42] == 1) && (this.vars[41] != 0))
      {
        if ((this.vars[41] & 0x1) == 0) {
          this.graphics.setColor(16777215);
        } else {
          this.graphics.setColor(0);
        }
        this.graphics.fillRect(0, 0, this.width, this.height);
      }
      else if ((this.vars[42] == 2) && (this.vars[41] != 0))
      {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.width, this.height);
      }
      for (int i = 0; i < numbers.size(); i++)
      {
        FloatText text = (FloatText)numbers.elementAt(i);
        int x = text.x + this.vars[5];
        // Numbers start 50 px above their spot and move down 2 px for each step of age.
        int y = text.y + this.vars[6] - 50 + (text.age << 1);
        drawNumber(text.value, x, y, 36, text.kind);
      }
      // Only the first pickup in the vector is shown; value 0 shows just the item name, otherwise
      // ":+" and the amount are appended.
      if (!pickups.isEmpty())
      {
        FloatText pickup = (FloatText)pickups.elementAt(0);
        this.graphics.setColor(0);
        if (pickup.value == 0) {
          drawOutlineText(new int[] { 0, 16777215 }, GameData.itemNames[pickup.kind], pickup.x + this.vars[5], pickup.y + this.vars[6] - 80 + (pickup.age << 1), 0);
        } else {
          drawOutlineText(new int[] { 0, 16777215 }, 
            new StringBuffer().append(GameData.itemNames[pickup.kind]).append(":+").append(pickup.value).toString(), pickup.x + this.vars[5], pickup.y + this.vars[6] - 80 + (pickup.age << 1), 0);
        }
      }
      // The HUD is hidden in modes 1 and 3.
      if ((this.vars[7] != 1) && (this.vars[7] != 3))
      {
        if ((this.vars[54] >= 0) && (this.vars[7] == 0) && ((this.engine.npcs[this.vars[54]].kind == 2) || (this.engine.npcs[this.vars[54]].kind == 3) || (this.engine.npcs[this.vars[54]].kind == 4))) {
          // bubbleHeights is indexed by typeId - 31, so these NPCs must have typeId 31 or more.
          drawBubble(5, this.vars[5] + this.engine.npcs[this.vars[54]].x, this.vars[6] + this.engine.npcs[this.vars[54]].y - this.bubbleHeights[(this.engine.npcs[this.vars[54]].typeId - 31)], -1);
        }
        this.graphics.setColor(16711680);
        // The HUD shows when there is no flash or the flash mode is not 0.
        if ((this.vars[42] != 0) || (this.vars[41] == 0))
        {
          drawSprite(22, 10, 0, 0, 20, this.flipModes[0]);
          drawSprite(22, 24, 61, 24, 20, this.flipModes[0]);
          drawSprite(22, 12, 61, 32, 20, this.flipModes[0]);
          // The experience bar is drawn only below level 50; its 27 px width scales vars[58] of
          // vars[59], so 50 of 200 gives 6 px.
          if (this.engine.playerStats[0] < 50)
          {
            drawSprite(22, 34, 59, 42, 20, this.flipModes[0]);
            this.graphics.setColor(8310516);
            this.graphics.fillRect(60, 43, this.vars[58] * 27 / this.vars[59], 1);
            
            this.graphics.setColor(47086);
            this.graphics.fillRect(60, 44, this.vars[58] * 27 / this.vars[59], 1);
          }
          this.graphics.setColor(65280);
          // HP bar width is hp * 115 / maxHp, drawn as two 2 px rows; 40 of 80 gives 57 px.
          this.graphics.fillRect(47, 25, this.engine.hero.hp * 115 / this.engine.hero.maxHp, 2);
          
          this.graphics.setColor(4833835);
          this.graphics.fillRect(47, 27, this.engine.hero.hp * 115 / this.engine.hero.maxHp, 2);
          
          this.graphics.setColor(16773646);
          // Power uses vars[47] over engine.maxPower on the same 115 px scale.
          this.graphics.fillRect(47, 33, this.vars[47] * 115 / this.engine.maxPower, 1);
          this.graphics.setColor(16686084);
          this.graphics.fillRect(47, 34, this.vars[47] * 115 / this.engine.maxPower, 2);
          // At full power with vars[19] equal to 1 an indicator is drawn, plus a second frame that
          // blinks.
          if ((this.vars[47] == this.engine.maxPower) && (this.vars[19] == 1))
          {
            drawSprite(22, 11, 167, 38, 36, this.flipModes[0]);
            
            int blink = 0;
            if (this.vars[1] % 6 > 3) {
              blink = 1;
            }
            if (blink == 1) {
              drawSprite(22, 23, -1, 0, 20, this.flipModes[0]);
            }
          }
          // A one-digit level is drawn 10 px further right so its right edge roughly matches a
          // two-digit level drawn with the 8 px digit spacing.
          if (this.engine.playerStats[0] < 10) {
            drawNumber(this.engine.playerStats[0], 51, 47, 36, 1);
          } else {
            drawNumber(this.engine.playerStats[0], 41, 47, 36, 1);
          }
          drawSprite(22, 13, 102, 38, 20, this.flipModes[0]);
          drawSprite(22, 31, 117, 53, 36, this.flipModes[0]);
          
          drawSprite(22, 30, 135, 38, 20, this.flipModes[0]);
          drawSprite(22, 32, 150, 53, 36, this.flipModes[0]);
        }
      }
      // vars[7] picks an overlay: 4 map, 5 teleport menu, 6 dungeon prompt, 8 trade menu, 11
      // tutorial hints.
      if (this.vars[7] == 4) {
        drawMap();
      } else if (this.vars[7] == 5) {
        drawTeleportMenu();
      } else if (this.vars[7] == 6) {
        drawDungeonPrompt();
      } else if (this.vars[7] == 8) {
        drawTradeMenu();
      } else if (this.vars[7] == 11) {
        // Tutorial steps 2 to 4 show soft-key hints; step 4 adds a bobbing pointer at the right
        // key.
        if (this.engine.isTutorialStep(2))
        {
          drawSprite(55, 41, 160, this.height, 40, this.flipModes[0]);
          drawSprite(55, 38, 177, this.height, 40, this.flipModes[0]);
          drawSprite(55, 39, 194, this.height, 40, this.flipModes[0]);
          drawSprite(55, 40, 211, this.height, 40, this.flipModes[0]);
          drawSoftKeys("YES", 9, "NO", -1);
        }
        else if (this.engine.isTutorialStep(3))
        {
          drawPanel(7, 98, 225, 65, false);
          this.graphics.setColor(16711680);
          this.graphics.drawString("\u4e0b\u9762\u8fdb\u5165\u6cd5\u5b9d\u5f3a\u5316\u6559\u5b66", this.centerX, 125, 33);
          this.graphics.drawString("\u8bf7\u6309\u5c4f\u5e55\u4e0a\u7684\u63d0\u793a\u8fdb\u884c\u64cd\u4f5c", this.centerX, 150, 33);
        }
        else if (this.engine.isTutorialStep(4))
        {
          drawPanel(37, 128, 161, 29, false);
          this.graphics.setColor(16711680);
          this.graphics.drawString("\u8bf7\u6309\u53f3\u8f6f\u952e", this.centerX, 153, 33);
          
          int blink = 0;
          if (this.vars[1] % 8 > 3) {
            blink = 1;
          }
          drawSprite(22, 33, 209, 295 + new int[] { 5, 0 }[blink], 33, this.flipModes[1]);
          
          drawSprite(55, 41, 160, this.height, 40, this.flipModes[0]);
          drawSprite(55, 38, 177, this.height, 40, this.flipModes[0]);
          drawSprite(55, 39, 194, this.height, 40, this.flipModes[0]);
          drawSprite(55, 40, 211, this.height, 40, this.flipModes[0]);
          drawSoftKeys("", -1, "cancel", -1);
        }
      }
      // vars[19] 0 shows the map hint and soft keys; any other value shows alerts, the boss bar
      // and bubbles instead.
      if (this.vars[19] == 0)
      {
        if (this.vars[7] == 0)
        {
          drawOutlineText(this.whiteOutlineColors, "\u63090\u952e\u67e5\u770b\u5730\u56fe", this.width, 75, 40);
          // The plain soft keys show when no quest, item or level alert is raised, or during a
          // boss fight; otherwise the alert icons blink.
          if (((!this.engine.questAlert) && (!this.engine.itemAlert) && (!this.engine.levelAlert)) || (this.engine.bossFight))
          {
            drawSoftKeys("YES", 9, "NO", 8);
          }
          else
          {
            int blink = 0;
            if (this.vars[1] % 8 > 3) {
              blink = 1;
            }
            if (blink == 0)
            {
              drawSprite(55, 41, 160, this.height, 40, this.flipModes[0]);
              drawSprite(55, 38, 177, this.height, 40, this.flipModes[0]);
              drawSprite(55, 39, 194, this.height, 40, this.flipModes[0]);
              drawSprite(55, 40, 211, this.height, 40, this.flipModes[0]);
            }
            drawSoftKeys("YES", 9, "NO", -1);
          }
        }
        // Countdown strip shown while vars[66] is positive, printing its value with a prefix and
        // suffix.
        if (this.vars[66] > 0)
        {
          this.graphics.setColor(11610459);
          this.graphics.fillRect(0, 80, this.height, 22);
          this.graphics.setColor(16777215);
          this.graphics.drawString(new StringBuffer().append("\u8fd4\u56de\u5269\u4f59\u65f6\u95f4:").append(this.vars[66]).append("\u79d2").toString(), this.centerX, 100, 33);
        }
      }
      else
      {
        drawAlerts();
        if ((this.engine.bossFight) && (this.vars[7] != 4)) {
          drawBossBar();
        }
        if (this.vars[7] == 7) {
          drawDollPrompt();
        }
        // A bubble above the hero (vars[76]) takes priority over one at the point in vars[50] and
        // vars[51]; the icon is vars[68].
        if (this.vars[76] > 0) {
          drawBubble(this.vars[68], this.engine.hero.x + this.vars[5], this.engine.hero.y - 50 + this.vars[6], -1);
        } else if (this.vars[45] == 1) {
          drawBubble(this.vars[68], this.vars[50] + this.vars[5], this.vars[51] - 50 + this.vars[6], -1);
        }
        if (((this.engine.questAlert) || (this.engine.itemAlert) || (this.engine.levelAlert)) && (!this.engine.bossFight))
        {
          int blink = 0;
          if (this.vars[1] % 8 > 3) {
            blink = 1;
          }
          if (blink == 0)
          {
            drawSprite(55, 41, 160, this.height, 40, this.flipModes[0]);
            drawSprite(55, 38, 177, this.height, 40, this.flipModes[0]);
            drawSprite(55, 39, 194, this.height, 40, this.flipModes[0]);
            drawSprite(55, 40, 211, this.height, 40, this.flipModes[0]);
          }
          drawSoftKeys("", -1, "cancel", -1);
        }
      }
      // Level-up box: each row shows the old value from oldStats, an arrow, and the new value from
      // playerStats.
      if (this.vars[75] > 0)
      {
        drawFrameBox(10, 95, this.width - 20, 140);
        
        drawSprite(16, 43, this.centerX - 48, 130, 33, this.flipModes[0]);
        drawSprite(16, 44, this.centerX - 18, 120, 33, this.flipModes[0]);
        drawSprite(16, 45, this.centerX + 18, 120, 33, this.flipModes[0]);
        drawSprite(16, 46, this.centerX + 48, 130, 33, this.flipModes[0]);
        
        this.graphics.setColor(0);
        this.graphics.drawString("\u7b49\u7ea7:", 25, 155, 36);
        this.graphics.drawString("\u751f\u547d:", 25, 180, 36);
        this.graphics.drawString("\u653b\u51fb:", 25, 205, 36);
        this.graphics.drawString(String.valueOf(this.engine.oldStats[0][0]), 82, 155, 33);
        
        this.graphics.drawString(String.valueOf(this.engine.oldStats[1][0]), 82, 180, 33);
        
        this.graphics.drawString(String.valueOf(this.engine.oldStats[2][0]), 82, 205, 33);
        
        drawSprite(22, 25, this.centerX, 152, 33, this.flipModes[0]);
        drawSprite(22, 25, this.centerX, 177, 33, this.flipModes[0]);
        drawSprite(22, 25, this.centerX, 202, 33, this.flipModes[0]);
        
        this.graphics.drawString(String.valueOf(this.engine.playerStats[0]), 170, 155, 33);
        
        this.graphics.drawString(String.valueOf(this.engine.playerStats[1]), 170, 180, 33);
        
        this.graphics.drawString(String.valueOf(this.engine.playerStats[2]), 170, 205, 33);
      }
      else if (this.vars[62] > 0)
      {
        // When vars[62] is positive, message 14 is shown in a framed box, split to 208 px and up
        // to four lines.
        drawFrameBox(10, 70, this.width - 20, 100);
        drawLines(splitText(GameData.messages[14], 208), 14, 90, 0, 4, 0);
      }
      // Messages go before the letterbox, so the bars are drawn over any message under them.
      drawMessages();
      
      // letterbox bars
      this.graphics.setColor(0);
      // Bars of vars[37] px at top and bottom; a value of 0 draws nothing.
      this.graphics.fillRect(0, 0, this.width, this.vars[37]);
      this.graphics.fillRect(0, this.height - this.vars[37], this.width, this.height);
      // Dialog mode: vars[22] picks the script, vars[23] the step, vars[24] the first of two
      // visible lines.
      if (this.vars[7] == 3)
      {
        int script = this.vars[22];
        int step = this.vars[23];
        int line = this.vars[24];
        // Each step is three shorts (speaker, side, text id); nothing is drawn once the line index
        // passes the text's line count.
        if (line < GameData.dialogLines[GameData.dialogScripts[script][(2 + step * 3)]].length)
        {
          short speaker = GameData.dialogScripts[script][(step * 3)];
          short side = GameData.dialogScripts[script][(1 + step * 3)];
          short text = GameData.dialogScripts[script][(2 + step * 3)];
          
          drawPanel(0, this.height - 46, this.width, 46, false);
          drawLines(GameData.dialogLines[text], 5, this.height - 43, line, 2, 4674619);
          // Side 0 puts the portrait at bottom right with no transform and the name box on the
          // left; side 1 mirrors the portrait on the left and moves the name to the right.
          if (side == 0)
          {
            // A portrait is drawn only if the speaker has one (not -1) and its image set is
            // loaded.
            if ((GameData.portraitIds[speaker] != -1) && (this.images[GameData.portraitIds[speaker]] != null)) {
              drawSprite(GameData.portraitIds[speaker], 0, this.width, this.height - 46, 40, this.frameOffsets[side][0]);
            }
            drawPanel(20, this.height - 68, 80, 22, false);
            this.graphics.setColor(4674619);
            this.graphics.drawString(GameData.speakerNames[speaker], 60, this.height - 48, 33);
          }
          else
          {
            if ((GameData.portraitIds[speaker] != -1) && (this.images[GameData.portraitIds[speaker]] != null)) {
              drawSprite(GameData.portraitIds[speaker], 0, 0, this.height - 46, 36, this.frameOffsets[side][0]);
            }
            drawPanel(this.width - 100, this.height - 68, 80, 22, false);
            this.graphics.setColor(4674619);
            this.graphics.drawString(GameData.speakerNames[speaker], this.width - 60, this.height - 48, 33);
          }
          // Icon 5 at the bottom-right corner, blinking like other bubbles.
          drawBubble(5, this.width - 10, this.height, -1);
        }
      }
      // Areas with -1 in areaNameRows have no name banner.
      byte area = this.areaNameRows[this.vars[2]];
      // vars[69] drives the banner: 0 hides it, 1–8 slide it in, 30–39 blink it, any other value
      // holds it still.
      if (area >= 0) {
        switch (this.vars[69])
        {
        case 0: 
          break;
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 8: 
          // Slides 18 px per step: value 1 puts it at width - 18, value 8 at width - 144, just
          // short of the resting width - 162.
          drawAreaName(area, this.width - this.vars[69] * 18, 100);
          break;
        case 30: 
        case 31: 
        case 32: 
        case 33: 
        case 34: 
        case 35: 
        case 36: 
        case 37: 
        case 38: 
        case 39: 
          // Only 30, 33, 36 and 39 draw, so the banner blinks.
          if (this.vars[69] % 3 == 0) {
            drawAreaName(area, this.width - 162, 100);
          }
          break;
        default: 
          drawAreaName(area, this.width - 162, 100);
        }
      }
      // vars[71] picks an overlay built from set 62 frames, white bands and translucent fills over
      // the band from y 86 to 186.
      switch (this.vars[71])
      {
      case 2: 
        drawSprite(62, 1, 0, 124, 20, this.flipModes[1]);
        drawSprite(62, 1, this.width, 124, 24, this.flipModes[1]);
        
        drawSprite(62, 1, 0, 177, 36, this.flipModes[0]);
        drawSprite(62, 1, this.width, 177, 40, this.flipModes[0]);
        
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 146, this.width, 10);
        
        drawSprite(62, 0, 43, 89, 24, this.flipModes[0]);
        // 1728053247 is 0x66FFFFFF, white at alpha 0x66.
        fillTranslucent(0, 86, this.width, 100, 1728053247);
        break;
      case 3: 
        drawSprite(62, 0, 204, 86, 24, this.flipModes[0]);
        fillTranslucent(0, 86, this.width, 100, 1728053247);
        break;
      case 4: 
        drawSprite(62, 1, 0, 86, 20, this.flipModes[1]);
        drawSprite(62, 1, this.width, 86, 24, this.flipModes[1]);
        
        drawSprite(62, 1, 0, 185, 36, this.flipModes[0]);
        drawSprite(62, 1, this.width, 185, 40, this.flipModes[0]);
        
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 107, this.width, 56);
        
        drawSprite(62, 0, -10, 86, 20, this.flipModes[0]);
        fillTranslucent(0, 86, this.width, 100, 1728053247);
        
        drawSprite(62, 0, 0, 86, 20, this.flipModes[0]);
        break;
      case 5: 
      case 6: 
        drawSprite(62, 1, 0, 86, 20, this.flipModes[1]);
        drawSprite(62, 1, this.width, 86, 24, this.flipModes[1]);
        
        drawSprite(62, 1, 0, 185, 36, this.flipModes[0]);
        drawSprite(62, 1, this.width, 185, 40, this.flipModes[0]);
        
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 107, this.width, 56);
        
        drawSprite(62, 0, 5, 86, 20, this.flipModes[0]);
        break;
      case 7: 
        drawSprite(62, 1, 0, 86, 20, this.flipModes[1]);
        drawSprite(62, 1, this.width, 86, 24, this.flipModes[1]);
        
        drawSprite(62, 1, 0, 185, 36, this.flipModes[0]);
        drawSprite(62, 1, this.width, 185, 40, this.flipModes[0]);
        
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 107, this.width, 56);
        
        drawSprite(62, 0, 10, 86, 20, this.flipModes[0]);
        fillTranslucent(0, 86, this.width, 100, 1728053247);
        break;
      case 8: 
        drawSprite(62, 1, 0, 86, 20, this.flipModes[1]);
        drawSprite(62, 1, this.width, 86, 24, this.flipModes[1]);
        
        drawSprite(62, 1, 0, 185, 36, this.flipModes[0]);
        drawSprite(62, 1, this.width, 185, 40, this.flipModes[0]);
        
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 107, this.width, 56);
        
        drawSprite(62, 0, 20, 86, 20, this.flipModes[0]);
        // -1140850689 is 0xBBFFFFFF, a more opaque white than the other cases.
        fillTranslucent(0, 86, this.width, 100, -1140850689);
        break;
      case 9: 
        drawSprite(62, 1, 202, 86, 20, this.flipModes[1]);
        
        drawSprite(62, 1, 202, 185, 36, this.flipModes[0]);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(202, 107, 41, 56);
        break;
      default: 
        break;
      }
    }
    else
    {
      // The skip counter drops by one each frame until drawing resumes.
      this.vars[35] -= 1;
    }
  }
  
  /**
   * Two options; the cursor moves 35 px per step of vars[74].
   */
  private void drawTradeMenu()
  {
    String[] labels = { "\u8d2d  \u4e70", "\u51fa  \u552e" };
    for (int j = 0; j < 2; j++)
    {
      drawFrameBox(20, 75 + j * 35, this.width - 40, 30);
      this.graphics.setColor(0);
      this.graphics.drawString(labels[j], this.centerX, 100 + j * 35, 33);
      drawSprite(22, 1, 25, 90 + this.vars[74] * 35, 10, this.flipModes[0]);
    }
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  /**
   * Shows main menu buttons first to last; the selected one is raised and bobs.
   */
  public final void drawMainMenu(int selected, int first, int last)
  {
    // Drops the about image so it is not kept alongside the menu.
    if (this.aboutImage != null) {
      this.aboutImage = null;
    }
    // Loaded on first use; a failure leaves it null.
    if (this.moreGameImage == null) {
      try
      {
        this.moreGameImage = Image.createImage("/logo/moreGame.png");
      }
      catch (Exception e) {}
    }
    drawBackground();
    int[] labels = { 0, 1, 40, 2, 3, 4, 5 };
    int[] colors = { 16645594, 16766331, 16711680, 11721675, 8826176, 15565394, 16766331 };
    int blink = 0;
    if (this.vars[1] % 8 > 3) {
      blink = 1;
    }
    drawSprite(55, 35, this.centerX - 20, 73, 33, this.flipModes[0]);
    drawSprite(55, 36, 187, 68, 36, this.flipModes[0]);
    drawSprite(55, 37, 187, 55, 36, this.flipModes[0]);
    
    drawSprite(55, 50, this.width - 35, 90, 40, this.flipModes[0]);
    
    int[] lift = { 4, 0 };
    // Only the window from first to last is drawn, placed by its position in the window: k = first
    // + 2 goes to x 125.
    for (int k = first; k <= last; k++) {
      if (k == selected) {
        drawMenuButton(37 + (k - first) * 44, 103 + lift[blink], labels[k], colors[k], true);
      } else {
        drawMenuButton(37 + (k - first) * 44, 117, labels[k], colors[k], false);
      }
    }
    drawArrow(1, 30, this.centerY + 22);
    drawArrow(0, this.width - 30, this.centerY + 22);
    
    drawSoftKeys("Yes", 6, "", -1);
  }
  
  /**
   * Draws the room grid for the current area at the origin in vars[52] and vars[53], with chest
   * and NPC marks, the current room and doors.
   */
  public final void drawMap()
  {
    int left = this.vars[52];
    int top = this.vars[53];
    for (int m = 0; m < GameData.roomRects.length; m++)
    {
      this.graphics.setColor(0);
      drawFrameBox(left + GameData.roomRects[m][0], top + GameData.roomRects[m][1], GameData.roomRects[m][2], GameData.roomRects[m][3]);
      // Chest marks are records of seven values: area, room, x, y and three more not read here; n
      // / 7 is the record holding element n.
      for (int n = 0; n < GameData.chestMarks.length; n++)
      {
        int record = n / 7;
        if ((GameData.chestMarks[(record * 7)] == this.vars[2]) && (GameData.chestMarks[(record * 7 + 1)] == m)) {
          // Room coordinates are scaled down by 5 in x and 7 in y to fit the map.
          drawSprite(37, 7, left + (GameData.roomRects[m][0] + GameData.chestMarks[(record * 7 + 2)] / 5), top + (GameData.roomRects[m][1] + GameData.chestMarks[(record * 7 + 3)] / 7), 33, this.flipModes[0]);
        }
      }
      // NPC marks are records of five values, with area, room, x and y in slots 1 to 4.
      for (int n = 0; n < GameData.npcMarks.length; n++)
      {
        int record = n / 5;
        if ((GameData.npcMarks[(record * 5 + 1)] == this.vars[2]) && (GameData.npcMarks[(record * 5 + 2)] == m)) {
          drawSprite(37, 6, left + (GameData.roomRects[m][0] + GameData.npcMarks[(record * 5 + 3)] / 5), top + (GameData.roomRects[m][1] + GameData.npcMarks[(record * 5 + 4)] / 7), 33, this.flipModes[0]);
        }
      }
      // The current room (vars[3]) gets a marker centered in its rectangle.
      if (this.vars[3] == m) {
        drawSprite(22, 29, left + GameData.roomRects[m][0] + (GameData.roomRects[m][2] >> 1), top + GameData.roomRects[m][1] + (GameData.roomRects[m][3] >> 1), 3, this.flipModes[0]);
      }
    }
    // Doors are drawn in a second pass so no later room box covers them.
    for (int m = 0; m < GameData.roomRects.length; m++) {
      for (int n = 0; n < GameData.doors[m].length; n += 9)
      {
        int record = n / 9;
        int doorX = GameData.roomRects[m][0] + GameData.doors[m][(record * 9 + 1)] / 5;
        this.graphics.setColor(16777169);
        // Direction 0 marks the top edge, 1 the bottom, 2 the left and 3 the right; a label is
        // added only when slot 3 of the door equals the room's own index.
        switch (GameData.doors[m][n])
        {
        case 0: 
          this.graphics.fillRect(left + doorX - 11, top + GameData.roomRects[m][1], 22, 3);
          if (GameData.doors[m][(n + 3)] == m) {
            drawShadowText(this.orangeTextColors, GameData.areaNames[GameData.doors[m][(n + 6)]], left + doorX, top + GameData.roomRects[m][1], 33);
          }
          break;
        case 1: 
          this.graphics.fillRect(left + doorX - 11, top + GameData.roomRects[m][1] + GameData.roomRects[m][3] - 3, 22, 3);
          if (GameData.doors[m][(n + 3)] == m) {
            drawShadowText(this.orangeTextColors, GameData.areaNames[GameData.doors[m][(n + 6)]], left + doorX, top + GameData.roomRects[m][1] + GameData.roomRects[m][3] + 3, 17);
          }
          break;
        case 2: 
          this.graphics.fillRect(left + GameData.roomRects[m][0], top + GameData.roomRects[m][1] + (GameData.roomRects[m][3] >> 1) - 11, 3, 22);
          if (GameData.doors[m][(n + 3)] == m) {
            drawShadowText(this.orangeTextColors, GameData.areaNames[GameData.doors[m][(n + 6)]], left + GameData.roomRects[m][0] + 5, top + GameData.roomRects[m][1] + (GameData.roomRects[m][3] >> 1), 40);
          }
          break;
        case 3: 
          this.graphics.fillRect(left + GameData.roomRects[m][0] + GameData.roomRects[m][2] - 3, top + GameData.roomRects[m][1] + (GameData.roomRects[m][3] >> 1) - 11, 3, 22);
          if (GameData.doors[m][(n + 3)] == m) {
            drawShadowText(this.orangeTextColors, GameData.areaNames[GameData.doors[m][(n + 6)]], left + GameData.roomRects[m][0] + GameData.roomRects[m][2] - 3 - 5, top + GameData.roomRects[m][1] + (GameData.roomRects[m][3] >> 1), 36);
          }
          break;
        default: 
          break;
        }
      }
    }
    // Title bar pieces: left cap frame 6, middle frame 7, right cap frame 8.
    drawSprite(22, 6, this.centerX - 31, 7, 24, this.flipModes[0]);
    drawSprite(22, 7, this.centerX - 20, 7, 24, this.flipModes[0]);
    drawSprite(22, 7, this.centerX - 9, 7, 24, this.flipModes[0]);
    drawSprite(22, 7, this.centerX + 2, 7, 24, this.flipModes[0]);
    drawSprite(22, 7, this.centerX + 2, 7, 20, this.flipModes[0]);
    drawSprite(22, 7, this.centerX + 13, 7, 20, this.flipModes[0]);
    drawSprite(22, 7, this.centerX + 24, 7, 20, this.flipModes[0]);
    drawSprite(22, 8, this.centerX + 35, 7, 20, this.flipModes[0]);
    
    this.graphics.setColor(4674619);
    this.graphics.drawString(GameData.areaNames[this.vars[2]], this.centerX, 31, 33);
    drawSoftKeys("", -1, "NO", 7);
  }
  
  /**
   * Upgrade screen: tab 0 weapon, 1 ring, 2 sash. dialog 1 shows a confirm or result box, 2 a
   * progress line.
   */
  public final void drawUpgrade(int dialog, int tab, int selection)
  {
    drawBackground();
    drawTitleBar(14);
    if (tab == 0)
    {
      drawPanel(5, 50, 94, 95, false);
      drawPanel(5, 150, 94, 28, false);
      drawPanel(104, 50, 131, 128, false);
      drawPanel(5, 190, 229, 108, true);
      
      drawFrame(this.engine.menuHero.getFrame(-75, -30));
      
      // Weapon level from vars[18]; level 4 shows current stats only, lower levels preview the
      // next level.
      int level = this.vars[18];
      if (this.vars[18] == 4)
      {
        drawOutlineText(new int[] { 0, this.levelColors[level] }, GameData.weaponNames[level], 50, 173, 33);
        
        this.graphics.setColor(0);
        this.graphics.drawString(new StringBuffer().append("\u751f\u547d:").append(this.engine.hero.maxHp).toString(), 110, 110, 36);
        
        this.graphics.drawString(new StringBuffer().append("\u653b\u51fb:").append(this.engine.hero.attack).toString(), 110, 140, 36);
        
        this.graphics.drawString("\u6700\u5f3a", 160, 75, 33);
      }
      else
      {
        this.graphics.setColor(0);
        this.graphics.drawString("\u5347\u7ea7\u6548\u679c:", 108, 54, 20);
        drawOutlineText(new int[] { 0, this.levelColors[(level + 1)] }, GameData.weaponNames[(level + 1)], 50, 173, 33);
        
        drawOutlineText(new int[] { 0, this.levelColors[(level + 1)] }, GameData.weaponNames[(level + 1)], 169, 92, 33);
        
        this.graphics.setColor(0);
        this.graphics.drawString("\u751f\u547d:", 110, 112, 36);
        this.graphics.drawString("\u653b\u51fb:", 110, 153, 36);
        this.graphics.drawString(String.valueOf(this.engine.hero.maxHp), 132, 132, 33);
        
        this.graphics.drawString(String.valueOf(this.engine.hero.attack), 132, 172, 33);
        
        drawSprite(22, 25, 162, 129, 33, this.flipModes[0]);
        drawSprite(22, 25, 162, 169, 33, this.flipModes[0]);
        // levelStats has ten values per level with HP and attack bonuses at 8 and 9; going from
        // level 1 uses entries 28 and 29, added to playerStats[1] and [2].
        this.graphics.drawString(String.valueOf(GameData.levelStats[((level + 1) * 10 + 8)] + this.engine.playerStats[1]), 190, 132, 33);
        
        this.graphics.drawString(String.valueOf(GameData.levelStats[((level + 1) * 10 + 9)] + this.engine.playerStats[2]), 190, 172, 33);
        
        this.graphics.setColor(0);
        this.graphics.drawString("\u5347\u7ea7\u6240\u9700\u7d20\u6750:", 12, 215, 36);
        int column = 0;
        int row = 0;
        // Column 0 of upgradeCosts is money (shown in the confirm box); columns 1 onward are
        // material counts matched to inventory[i].
        for (int i = 1; i < GameData.costColumns; i++)
        {
          int needed = GameData.upgradeCosts[(level * GameData.costColumns + i)];
          if (needed > 0)
          {
            // i - 1 << 2 is (i - 1) * 4, since shift binds after subtraction; materials holds four
            // values per material, icon frame first.
            drawSprite(29, GameData.materials[(i - 1 << 2)], 10 + column * 75, 250 + row * 40, 36, this.flipModes[0]);
            
            this.graphics.setColor(4674619);
            this.graphics.drawString(String.valueOf(this.engine.inventory[i]), 50 + column * 75, 236 + row * 40, 33);
            this.graphics.drawString("\u2014", 50 + column * 75, 243 + row * 40, 33);
            // The needed count turns red when the inventory holds fewer.
            if (needed <= this.engine.inventory[i]) {
              this.graphics.setColor(4674619);
            } else {
              this.graphics.setColor(16711680);
            }
            this.graphics.drawString(String.valueOf(needed), 50 + column * 75, 253 + row * 40, 33);
            // Three materials per row on this tab, 75 px apart, rows 40 px apart.
            if (column >= 2)
            {
              column = 0;
              row++;
            }
            else
            {
              column++;
            }
          }
        }
      }
      // Tutorial step 7 adds a hint and a bobbing pointer at the left soft key.
      if (this.engine.isTutorialStep(7))
      {
        drawPanel(20, 169, 210, 30, false);
        this.graphics.setColor(16711680);
        this.graphics.drawString("\u8bf7\u8fde\u7eed\u6309\u5de6\u8f6f\u952e\u786e\u5b9a\u5347\u7ea7", this.centerX + 5, 193, 33);
        
        int blink = 0;
        if (this.vars[1] % 8 > 3) {
          blink = 1;
        }
        drawSprite(22, 33, 25, 295 + new int[] { 5, 0 }[blink], 33, this.flipModes[1]);
      }
    }
    else if (tab == 1)
    {
      for (int i = 0; i < GameData.ringNames.length; i++)
      {
        drawPanel(136, 41 + i * 33, 101, 25, false);
        // Names above the current ring level are grey; owned levels use their level color.
        if (i > this.vars[44])
        {
          this.graphics.setColor(9737621);
          this.graphics.drawString(GameData.ringNames[i], 187, 64 + i * 33, 33);
        }
        else
        {
          drawOutlineText(new int[] { 0, this.levelColors[i] }, GameData.ringNames[i], 187, 64 + i * 33, 33);
        }
      }
      // Arrows are drawn between rows from the current level downward.
      for (int i = this.vars[44]; i < GameData.ringNames.length - 1; i++) {
        drawSprite(22, 16, 185, 65 + i * 33, 17, this.flipModes[4]);
      }
      drawSprite(22, 1, 144, 54 + selection * 33, 10, this.flipModes[0]);
      
      drawPanel(2, 42, 121, 156, false);
      
      drawPanel(2, 203, this.width - 4, 30, false);
      drawPanel(2, 235, 235, 70, true);
      // Selecting a level above the current one shows the previous level as the requirement, in
      // red unless that previous level is already owned.
      if (selection > this.vars[44])
      {
        this.graphics.setColor(4674619);
        this.graphics.drawString("\u5347\u7ea7\u6761\u4ef6", 10, 230, 36);
        if (this.vars[44] + 1 < selection) {
          this.graphics.setColor(16711680);
        }
        this.graphics.drawString(GameData.ringNames[(selection - 1)], 187, 230, 33);
      }
      drawWrappedText(this.graphics, GameData.treasureInfo[(tab * 5 + selection)], 5, 47, 112, 4674619);
      
      this.graphics.setColor(0);
      this.graphics.drawString("\u5347\u7ea7\u6240\u9700\u7d20\u6750:", 10, 257, 36);
      int column = 0;
      int row = 0;
      // Selection 0 has no cost row, so its level is -1 and the cost list is skipped.
      int level = selection - 1;
      if (level >= 0) {
        for (int j = 1; j < GameData.costColumns; j++)
        {
          // Cost row is tab * 5 + level; ring tab with selection 3 uses row 7.
          int needed = GameData.upgradeCosts[((tab * 5 + level) * GameData.costColumns + j)];
          if (needed > 0)
          {
            drawSprite(29, GameData.materials[(j - 1 << 2)], 12 + column * 55, 289 + row * 30, 36, this.flipModes[0]);
            
            this.graphics.setColor(4674619);
            this.graphics.drawString(String.valueOf(this.engine.inventory[j]), 50 + column * 55, 282 + row * 30, 33);
            this.graphics.drawString("\u2014", 50 + column * 55, 290 + row * 30, 33);
            if (needed <= this.engine.inventory[j]) {
              this.graphics.setColor(4674619);
            } else {
              this.graphics.setColor(16711680);
            }
            this.graphics.drawString(String.valueOf(needed), 50 + column * 55, 300 + row * 30, 33);
            // Four materials per row here, 55 px apart.
            if (column >= 3)
            {
              column = 0;
              row++;
            }
            else
            {
              column++;
            }
          }
        }
      }
    }
    else if (tab == 2)
    {
      // Same layout as the ring tab, using sash names and level vars[46].
      for (int i = 0; i < GameData.sashNames.length; i++)
      {
        drawPanel(136, 41 + i * 33, 101, 25, false);
        if (i > this.vars[46])
        {
          this.graphics.setColor(9737621);
          this.graphics.drawString(GameData.sashNames[i], 187, 64 + i * 33, 33);
        }
        else
        {
          drawOutlineText(new int[] { 0, this.levelColors[i] }, GameData.sashNames[i], 187, 64 + i * 33, 33);
        }
      }
      for (int i = this.vars[46]; i < GameData.sashNames.length - 1; i++) {
        drawSprite(22, 16, 185, 65 + i * 33, 17, this.flipModes[4]);
      }
      drawSprite(22, 1, 144, 54 + selection * 33, 10, this.flipModes[0]);
      
      drawPanel(2, 42, 121, 156, false);
      
      drawPanel(2, 203, this.width - 4, 30, false);
      drawPanel(2, 235, 235, 70, true);
      if (selection > this.vars[46])
      {
        this.graphics.setColor(4674619);
        this.graphics.drawString("\u5347\u7ea7\u6761\u4ef6", 10, 230, 36);
        if (this.vars[46] + 1 < selection) {
          this.graphics.setColor(16711680);
        }
        this.graphics.drawString(GameData.sashNames[(selection - 1)], 187, 230, 33);
      }
      drawWrappedText(this.graphics, GameData.treasureInfo[(tab * 5 + selection)], 5, 47, 112, 4674619);
      
      this.graphics.setColor(0);
      this.graphics.drawString("\u5347\u7ea7\u6240\u9700\u7d20\u6750:", 10, 257, 36);
      int column = 0;
      int row = 0;
      int level = selection - 1;
      if (level >= 0) {
        for (int j = 1; j < GameData.costColumns; j++)
        {
          int needed = GameData.upgradeCosts[((tab * 5 + level) * GameData.costColumns + j)];
          if (needed > 0)
          {
            drawSprite(29, GameData.materials[(j - 1 << 2)], 12 + column * 55, 289 + row * 30, 36, this.flipModes[0]);
            
            this.graphics.setColor(4674619);
            this.graphics.drawString(String.valueOf(this.engine.inventory[j]), 50 + column * 55, 282 + row * 30, 33);
            this.graphics.drawString("\u2014", 50 + column * 55, 290 + row * 30, 33);
            if (needed <= this.engine.inventory[j]) {
              this.graphics.setColor(4674619);
            } else {
              this.graphics.setColor(16711680);
            }
            this.graphics.drawString(String.valueOf(needed), 50 + column * 55, 300 + row * 30, 33);
            if (column >= 3)
            {
              column = 0;
              row++;
            }
            else
            {
              column++;
            }
          }
        }
      }
    }
    if (dialog == 1)
    {
      drawPanel(10, 110, this.width - 20, 75, false);
      this.graphics.setColor(4674619);
      
      // The confirm box prices the weapon at its current level and a ring or sash at the level
      // below the selection, matching the cost rows above.
      int level = 0;
      if (tab == 0) {
        level = this.vars[18];
      } else if (tab == 1) {
        level = selection - 1;
      } else if (tab == 2) {
        level = selection - 1;
      }
      // upgradeResult 0 asks to pay, 1 reports missing materials and offers the shop, 2 plays the
      // success effect.
      if (this.engine.upgradeResult == 0)
      {
        this.graphics.drawString(new StringBuffer().append("\u9700\u8981\u6d88\u8017\u91d1\u94b1:").append(GameData.upgradeCosts[((tab * 5 + level) * GameData.costColumns)]).toString(), this.centerX, 150, 33);
        
        drawOutlineText(new int[] { 12222372, 0 }, "\u662f", 13, 181, 36);
        drawOutlineText(new int[] { 12222372, 0 }, "\u5426", 226, 181, 40);
      }
      else if (this.engine.upgradeResult == 1)
      {
        this.graphics.drawString("\u5347\u7ea7\u6240\u9700\u7d20\u6750\u4e0d\u8db3", this.centerX, 145, 33);
        this.graphics.drawString("\u662f\u5426\u8fdb\u5165\u5546\u5e97\u8d2d\u4e70\u7d20\u6750", this.centerX, 165, 33);
        
        drawSprite(55, 46, 13, 181, 36, this.flipModes[0]);
        drawSprite(55, 48, 226, 181, 40, this.flipModes[0]);
      }
      else if (this.engine.upgradeResult == 2)
      {
        this.graphics.drawString("\u5347\u7ea7\u6210\u529f", this.centerX, 150, 33);
        drawFrame(this.engine.upgradeEffect.getFrame(0, 0));
      }
    }
    else if (dialog == 2)
    {
      // Shows the raw value of vars[1] after the label.
      drawPanel(22, 110, 192, 35, false);
      this.graphics.setColor(16711680);
      this.graphics.drawString(new StringBuffer().append("\u6cd5\u5b9d\u5347\u7ea7\u4e2d").append(this.vars[1]).toString(), this.centerX, 140, 33);
    }
    drawSoftKeys("YES", 11, "NO", 7);
  }
  
  /**
   * Shows vars[56] + 1 options, so 0 shows only the first; the cursor follows vars[57].
   */
  private void drawTeleportMenu()
  {
    String[] labels = { "\u8bb0     \u5f55", "\u4f20     \u9001" };
    for (int j = 0; j <= this.vars[56]; j++)
    {
      drawFrameBox(20, 75 + j * 35, this.width - 40, 30);
      this.graphics.setColor(0);
      this.graphics.drawString(labels[j], this.centerX, 100 + j * 35, 33);
      drawSprite(22, 1, 25, 90 + this.vars[57] * 35, 10, this.flipModes[0]);
    }
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  /**
   * Boss health as stacked bars, drawn only for boss 0 in status 2 and never during a flash.
   */
  private void drawBossBar()
  {
    if (this.vars[41] > 0) {
      return;
    }
    if (this.engine.bosses[0].status == 2)
    {
      this.graphics.setColor(4674619);
      this.graphics.drawString(GameData.bossNames[this.engine.bosses[0].nameId], this.width - 10, this.height - 15, 40);
      
      int[] barColors = { 16711680, 12222372, 16773458, 16711680 };
      this.graphics.setColor(0);
      this.graphics.fillRect(2, this.height - 14, this.width - 4, 11);
      // Bars go from barCount down to barIndex + 1; only bar barIndex + 1 is partial. With
      // barCount 3 and barIndex 1, bar 3 is drawn full and bar 2 at hp/maxHp over it.
      for (int bar = this.engine.bosses[0].barCount; bar > this.engine.bosses[0].barIndex; bar--)
      {
        int length;
        if (this.engine.bosses[0].barIndex + 1 == bar) {
          length = this.engine.bosses[0].hp * (this.width - 6) / this.engine.bosses[0].maxHp;
        } else {
          length = this.width - 6;
        }
        this.graphics.setColor(barColors[bar]);
        // Bars grow from the right edge: a length of 100 starts at 3 + (width - 6) - 100.
        this.graphics.fillRect(3 + (this.width - 6) - length, this.height - 13, length, 9);
      }
    }
  }
  
  /**
   * One blinking line per hero state from 0 to 8 that hasState reports, stacked 30 px apart from y
   * 75; states 0 to 2 all use message 0.
   */
  private void drawAlerts()
  {
    if (this.vars[41] > 0) {
      return;
    }
    int y = 75;
    int[] messageIds = { 0, 0, 0, 114, 115, 116, 117, 118, 119 };
    for (int k = 0; k < messageIds.length; k++) {
      if (this.engine.hero.hasState(k))
      {
        if (this.vars[1] % 8 > 3) {
          drawOutlineText(new int[] { 16777215, 0 }, GameData.messages[messageIds[k]], this.width, y, 40);
        } else {
          drawOutlineText(new int[] { 16711680, 0 }, GameData.messages[messageIds[k]], this.width, y, 40);
        }
        y += 30;
      }
    }
  }
  
  /**
   * Messages stack upward from the bottom, last one lowest; with three messages and height 320
   * they sit at 266, 284 and 302.
   */
  private void drawMessages()
  {
    for (int j = 0; j < this.engine.messageCount; j++) {
      if (this.engine.messageIds[j] != -1) {
        if (this.engine.messageValues[j] != 0) {
          drawShadowText(this.orangeTextColors, new StringBuffer().append(GameData.messages[this.engine.messageIds[j]]).append(this.engine.messageValues[j]).toString(), 0, this.height + (j - this.engine.messageCount) * 18, 36);
        } else {
          drawShadowText(this.orangeTextColors, GameData.messages[this.engine.messageIds[j]], 0, this.height + (j - this.engine.messageCount) * 18, 36);
        }
      }
    }
  }
  
  /**
   * Draws colors[0] at x, then colors[1] one pixel left on top of it.
   */
  private void drawShadowText(int[] colors, String text, int x, int y, int anchor)
  {
    this.graphics.setColor(colors[0]);
    this.graphics.drawString(text, x, y, anchor);
    
    this.graphics.setColor(colors[1]);
    this.graphics.drawString(text, x - 1, y, anchor);
  }
  
  /**
   * Four copies in colors[0] offset one pixel in each direction form the outline; colors[1] is
   * drawn last in the middle.
   */
  private void drawOutlineText(int[] colors, String text, int x, int y, int anchor)
  {
    this.graphics.setColor(colors[0]);
    this.graphics.drawString(text, x - 1, y, anchor);
    this.graphics.drawString(text, x + 1, y, anchor);
    this.graphics.drawString(text, x, y - 1, anchor);
    this.graphics.drawString(text, x, y + 1, anchor);
    
    this.graphics.setColor(colors[1]);
    this.graphics.drawString(text, x, y, anchor);
  }
  
  /**
   * Dark outline, then the inside filled at alpha 0xAA with the panel color 0xFFFFD1 (-1426063407
   * is 0xAAFFFFD1).
   */
  private void drawFrameBox(int x, int y, int w, int h)
  {
    this.graphics.setColor(4129538);
    this.graphics.drawRect(x, y, w, h);
    
    fillTranslucent(x + 1, y + 1, w - 1, h - 1, -1426063407);
  }
  
  /**
   * Three nested fills (2 px border, 1 px inner edge), then a dotted grid every 8 px.
   */
  private void drawPanel(int x, int y, int w, int h, boolean withCorner)
  {
    this.graphics.setColor(4393481);
    this.graphics.fillRect(x, y, w, h);
    this.graphics.setColor(14723072);
    this.graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
    this.graphics.setColor(16777169);
    this.graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
    
    // dotted grid pattern inside the panel
    int columns = (w - 6) / 8;
    int rows = (h - 6) / 8;
    // With w 30, 24 px inside gives 3 columns, cut to 2 so no dot lands on the inside edge at 24.
    if ((w - 6) % 8 == 0) {
      columns--;
    }
    if ((h - 6) % 8 == 0) {
      rows--;
    }
    int left = x + 3;
    int top = y + 3;
    this.graphics.setColor(15395460);
    for (int j = 1; j <= columns; j++) {
      for (int k = 1; k <= rows; k++) {
        this.graphics.fillRect(left + (j << 3), top + (k << 3), 1, 1);
      }
    }
    // The corner piece sits at the bottom-right, 3 px below the panel.
    if (withCorner) {
      drawSprite(22, 9, x + w, y + h + 3, 40, this.flipModes[0]);
    }
  }
  
  /**
   * Clears all six animation tables for the id; the actors using it need it loaded again before
   * drawing.
   */
  public final void clearSpriteData(int id)
  {
    GameData.spriteModules[id] = null;
    GameData.spriteFrames[id] = null;
    GameData.animData[id] = null;
    GameData.spriteActions[id] = null;
    GameData.actionFrames[id] = null;
    GameData.actionBoxes[id] = null;
  }
  
  // '|' starts a new line
  private void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int color)
  {
    // Every character gets one fixed cell the width of a CJK glyph; rows are one font height minus
    // 3 apart, plus 1.
    int charWidth = this.font.charWidth('\u4e00');
    int lineStep = this.font.getHeight() - 3;
    
    int columns = maxWidth / charWidth;
    // Half the leftover width centers the grid inside maxWidth.
    int padding = maxWidth % charWidth / 2;
    g.setColor(4674619);
    int skipped = 0;
    for (int j = 0; j < text.length(); j++)
    {
      String ch = text.substring(j, j + 1);
      if (!ch.equals("|")) {
        // Cell number skipped + j gives the column (mod columns) and the row (divided by columns).
        g.drawString(ch, x + padding + (skipped + j) % columns * charWidth, y + (lineStep + 1) * ((skipped + j) / columns), 20);
      } else if ((j + skipped) % columns != 0) {
        skipped += columns - (j + skipped) % columns - 1;
      } else {
        skipped--;
      }
    }
  }
  
  // "#n" switches to color n
  private void drawLines(String[] lines, int x, int y, int first, int count, int color)
  {
    // '#' followed by a digit picks 0 (the dark text color) or 1 (red) from this table.
    int[] colors = { 4674619, 16711680 };
    this.graphics.setColor(color);
    for (int j = 0; j < count; j++)
    {
      int index = j + first;
      // Lines outside the array are skipped but keep their row, so the text stays in place when
      // scrolled near the end.
      if ((index >= 0) && (index < lines.length))
      {
        String line = lines[index];
        int column = 0;
        for (int k = 0; k < line.length(); k++)
        {
          char ch = line.charAt(k);
          if (ch == '#')
          {
            k++;
            // The chosen color stays for the rest of the call, including later lines.
            color = colors[Integer.parseInt(String.valueOf(line.charAt(k)))];
          }
          else
          {
            this.graphics.setColor(color);
            // Characters advance by the fixed charWidth measured in the constructor, not by their
            // own width.
            this.graphics.drawChar(ch, x + column * GameData.charWidth, y + j * GameData.lineHeight, 20);
            column++;
          }
        }
      }
    }
  }
  
  /**
   * vars[30] 0 draws only the hero animation; 1 types out the caption chosen by vars[31].
   */
  public final void drawStory()
  {
    if (this.vars[30] == 0)
    {
      fillScreen(0);
      drawFrame(this.engine.menuHero.getFrame(0, 15));
      return;
    }
    if (this.vars[30] == 1)
    {
      fillScreen(0);
      String[] lines = { "\u7075\u73e0\u5b50\u88ab\u5143\u59cb\u5929\u5c0a\u5c01\u5370\u795e\u529b\u6295\u5165\u51e1\u95f4\u8f6c\u4e16\u6295\u80ce\uff0c\u5341\u5e74\u4ee5\u540e....", 
        "\u54ea\u5412\u8fc5\u901f\u7684\u5904\u7406\u6389\u4e86\u591c\u53c9\u7684\u5c38\u4f53", 
        "\u4e0e\u6b64\u540c\u65f6....|\u9f99\u5bab\u5927\u6bbf....", 
        "\u54ea\u5412\u51fb\u8d25\u4e86\u6556\u4e19,\u56de\u5230\u4e86\u9648\u5858\u5173", 
        "\u54ea\u5412\u8f7b\u677e\u7684\u62c9\u5f00\u5f13\uff0c\u671d\u5929\u5c04\u4e86\u4e00\u7bad", 
        "\u8fd9\u65f6\u9707\u5929\u7bad\u547c\u5578\u800c\u81f3", 
        "\u78a7\u4e91\u7ae5\u5b50\u88ab\u9707\u5929\u7bad\u5c04\u6740\uff0c\u4e00\u51fb\u6bd9\u547d", 
        "\u5f69\u4e91\u7ae5\u5b50\u8fc5\u901f\u8fd4\u56de\u4e86\u767d\u9aa8\u6d1e", 
        "\u54ea\u5412\u5fc3\u6025\u706b\u71ce\u7684\u56de\u5230\u4e86\u91d1\u5149\u6d1e", 
        "\u662f\u8c01\u8fd9\u4e48\u5927\u80c6\u5728\u91d1\u5149\u6d1e\u5185\u6492\u91ce!", 
        "\u54ea\u5412\u53c8\u5feb\u901f\u7684\u8d76\u56de\u5bb6\u4e2d\uff0c\u5411\u7236\u6bcd\u62a5\u4fe1", 
        "\u54ea\u5412\u7f13\u7f13\u7684\u4e3e\u8d77\u6b66\u5668\uff0c\u671d\u5411\u4e86\u81ea\u5df1", 
        "\u54ea\u5412\u81ea\u5c3d\u800c\u4ea1\uff0c\u6bb7\u6c0f\u60b2\u75db\u6b32\u7edd", 
        "\u79d8\u5883\u4e4b\u77f3\u7a81\u7136\u53d1\u51fa\u4e94\u8272\u7684\u5149\u8292,\u628a\u54ea\u5412\u5438\u5165\u5176\u4e2d", 
        "\u54ea\u5412\u670d\u4e0b\u4e86\u706b\u67a3\u30024\u4e2a\u65f6\u8fb0\u4e4b\u540e........", 
        "\u592a\u4e59\u771f\u4eba\u5411\u54ea\u5412\u8bb2\u8ff0\u4e86\u4ed6\u7684\u524d\u4e16\u4ee5\u53ca\u4e0b\u51e1\u7684\u539f\u56e0.........\u53c8\u8fc7\u4e86\u4e00\u4e2a\u65f6\u8fb0", 
        "\u795e\u79d8\u4eba\u4f3c\u4e4e\u4e0d\u613f\u610f\u4e0e\u54ea\u5412\u7ea0\u7f20\uff0c\u653e\u5f03\u4e86\u90a3\u4e2a\u8001\u5934\u8f6c\u8eab\u51c6\u5907\u79bb\u53bb", 
        "\u59dc\u5b50\u7259\u5728\u54ea\u5412\u7684\u62a4\u9001\u4e0b\u6765\u5230\u4e86\u897f\u5c90\uff0c\u59dc\u5b50\u7259\u7ecf\u5386\u201c\u9493\u9c7c\u4e8b\u4ef6\u201d\u540e\u88ab\u5468\u738b\u5c01\u4e3a\u76f8\u56fd\uff0c\u6570\u6708\u540e.........", 
        "\u8fd9\u65f6\u9635\u5185\u4f20\u6765\u4e00\u58f0\u5de8\u54cd\uff0c\u53f3\u9635\u4e4b\u95e8\u6253\u5f00", 
        "\u54ea\u5412\u7834\u4e86\u95fb\u592a\u5e08\u7684\u4e24\u4eea\u9635\u4e4b\u540e\uff0c\u4e0e\u59dc\u5b50\u7259\u540c\u8fd4\u897f\u5c90\uff0c\u4f46\u662f\u4e00\u8def\u4e4b\u4e0a\u59dc\u5b50\u7259\u4f3c\u4f9d\u7136\u5fe7\u5fc3\u5fe1\u5fe1.........", 
        "\u8fd9\u65f6\u9635\u5185\u4f20\u6765\u4e00\u58f0\u5de8\u54cd\uff0c\u5de6\u9635\u4e4b\u95e8\u6253\u5f00", 
        "\u8fd9\u65f6\u9635\u5185\u4f20\u6765\u4e00\u58f0\u5de8\u54cd\uff0c\u4e0b\u9635\u4e4b\u95e8\u6253\u5f00", 
        "\u8fd9\u65f6\u9635\u5185\u4f20\u6765\u4e00\u58f0\u5de8\u54cd\uff0c\u4e0a\u9635\u4e4b\u95e8\u6253\u5f00", 
        "\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7!", 
        "\u54ea\u5412\u628a\u7533\u516c\u8c79\u51fb\u5012\u5728\u5730", 
        "\u7531\u4e8e\u5f00\u542f\u4e86\u4e1c\u6d77\u79d8\u5883\u4e4b\u77f3\uff0c\u73b0\u5728\u6240\u6709\u7684\u79d8\u5883\u4e4b\u77f3\u90fd\u88ab\u5f00\u542f\u4e86\uff01\u79d8\u5883\u4e4b\u5185\u6740\u654c\u53ef\u4ee5\u83b7\u5f97\u66f4\u9ad8\u7684\u7ecf\u9a8c\u4ee5\u53ca\u7a00\u6709\u7d20\u6750!\u4ee5\u540e\u79d8\u5883\u6b7b\u4ea1\u4e0d\u4f1a\u9020\u6210\u4efb\u4f55\u60e9\u7f5a!", 
        "\u54ea\u5412\u548c\u59dc\u5b50\u7259\u56de\u5230\u897f\u5c90.\u897f\u5c90\u4e3e\u56fd\u6b22\u5e86!", 
        "\u606d\u559c\u60a8\u901a\u5173!", 
        "\u524d\u65b9\u654c\u4eba\u5f3a\u5927\uff0c\u5efa\u8bae\u53bb\u79d8\u5883\u4fee\u70bc\u81f330\u7ea7\u3002", 
        "\u524d\u65b9\u654c\u4eba\u9006\u5929\uff0c\u5efa\u8bae\u53bb\u79d8\u5883\u4fee\u70bc\u81f340\u7ea7\u3002", 
        "\u592a\u4e59\u771f\u4eba\u796d\u51fa\u4e5d\u9f99\u795e\u706b\u7f69,\u4ec5\u4e00\u4e2a\u56de\u5408\u77f3\u77f6\u5c31\u8d25\u4e0b\u9635\u6765", 
        "\u5546\u671d\u672b\u5e74\uff0c\u7ea3\u738b\u9a84\u5962\u6deb\u9038\u3001\u6b8b\u66b4\u65e0\u5e38\u3002\u66f4\u6709\u72d0\u5996\u59b2\u5df1\u7978\u4e71\u5bab\u95f1\u6b8b\u5bb3\u5fe0\u826f\uff0c\u4ee5\u81f3\u4e8e\u5404\u8def\u8bf8\u4faf\u6028\u58f0\u8f7d\u9053\uff0c\u7eb7\u7eb7\u8d77\u5175\u53cd\u6297\u5546\u671d." };
      // Showing caption 27 also sets progress[3] to 31.
      if (this.vars[31] == 27) {
        this.engine.progress[3] = 31;
      }
      // typewriter effect: one more character per frame
      String text = lines[this.vars[31]];
      // 18 px per character and 20 px per line; with width 240, areaWidth is 220 and the margin is
      // (220 % 18) / 2 = 2, so x starts at 12.
      int areaWidth = this.width - 20;
      int shown = this.vars[1];
      int margin = areaWidth % 18 / 2;
      int x = margin + 10;
      int y = 30;
      this.graphics.setColor(16777215);
      char[] chars = text.toCharArray();
      // One more character than vars[1] is shown, capped at the text length.
      if (shown < chars.length) {
        shown++;
      } else {
        shown = chars.length;
      }
      for (int i = 0; i < shown; i++)
      {
        char ch = chars[i];
        // '|' starts a new line and draws nothing.
        if (ch == '|')
        {
          x = margin + 10;
          y += 20;
        }
        else
        {
          this.graphics.drawChar(ch, x, y, 20);
          x += 18;
          // With width 240 characters go at x 12, 30 … 210 and the next step reaches 228 > 212, so
          // twelve fit per line.
          if (x > areaWidth + 10 - 18)
          {
            x = margin + 10;
            y += 20;
          }
        }
      }
    }
  }
  
  /**
   * World map: teleport points from GameData.teleportPoints, seven values per point, plus a
   * legend, the blinking cursor at point vars[33], the quest target and the cost.
   */
  public final void drawWorldMap()
  {
    fillScreen(0);
    drawSprite(60, 0, 0, 0, 20, this.flipModes[0]);
    String[] placeNames = { "\u9648\u5858\u5173", "\u4e1c\u6d77\u8fb9", "\u9ab7\u9ac5\u5c71", "\u5b98\u9053", 
      "\u91d1\u5149\u6d1e", "\u5357\u5929\u95e8", "\u897f\u5c90", "\u897f\u5c90\u90ca\u5916", 
      "\u4e24\u4eea\u9635", "\u56db\u8c61\u9635" };
    
    // Pairs of x, y for the area name of each point, read at vars[33] * 2.
    int[] namePositions = { 138, 196, 150, 250, 148, 105, 80, 150, 5, 160, 40, 250, 88, 92, 0, 75, 25, 30, 77, 53 };
    
    drawFrameBox(147, 0, 120, 90);
    this.graphics.setColor(0);
    drawSprite(22, 27, 163, 22, 33, this.flipModes[0]);
    this.graphics.drawString("\u4f20\u9001\u70b9", 180, 20, 36);
    drawSprite(22, 29, 163, 50, 33, this.flipModes[0]);
    this.graphics.drawString("\u6240\u5728\u5730", 180, 45, 36);
    drawSprite(22, 28, 163, 70, 33, this.flipModes[0]);
    this.graphics.drawString("\u76ee\u7684\u5730", 180, 70, 36);
    drawSprite(55, 45, 163, 88, 33, this.flipModes[0]);
    this.graphics.drawString("\u79d8\u5883", 180, 92, 36);
    for (int j = 0; j < placeNames.length; j++)
    {
      // progress[5] is a bitmask of unlocked points; bit j shows point j, and slot 6 equal to 1
      // adds a second marker.
      if ((this.engine.progress[5] & 1 << j) == 1 << j)
      {
        drawSprite(22, 27, GameData.teleportPoints[(j * 7 + 2)], GameData.teleportPoints[(j * 7 + 3)], 20, this.flipModes[0]);
        if (GameData.teleportPoints[(j * 7 + 6)] == 1) {
          drawSprite(55, 45, GameData.teleportPoints[(j * 7 + 2)] + 15, GameData.teleportPoints[(j * 7 + 3)] + 3, 20, this.flipModes[0]);
        }
      }
      // A marker shows at each point whose area (slot 4) equals the current area in vars[2].
      if (this.vars[2] == GameData.teleportPoints[(j * 7 + 4)]) {
        drawSprite(22, 29, GameData.teleportPoints[(j * 7 + 2)] - 6, GameData.teleportPoints[(j * 7 + 3)] + 9, 20, this.flipModes[0]);
      }
    }
    int blink = 0;
    if (this.vars[1] % 8 > 3) {
      blink = 1;
    }
    // The cursor bobs 9 px with the blink phase.
    if (blink == 0) {
      drawSprite(22, 26, GameData.teleportPoints[(this.vars[33] * 7 + 2)], GameData.teleportPoints[(this.vars[33] * 7 + 3)], 36, this.flipModes[0]);
    } else {
      drawSprite(22, 26, GameData.teleportPoints[(this.vars[33] * 7 + 2)], GameData.teleportPoints[(this.vars[33] * 7 + 3)] + 9, 36, this.flipModes[0]);
    }
    short progress = this.engine.progress[3];
    // Column 67 of the quest table holds the world map target, a point index whose slots 0 and 1
    // give the marker position.
    if (GameData.questTargets[(progress * 68 + 67)] >= 0) {
      drawSprite(22, 28, GameData.teleportPoints[(GameData.questTargets[(progress * 68 + 67)] * 7)], GameData.teleportPoints[(GameData.questTargets[(progress * 68 + 67)] * 7 + 1)], 20, this.flipModes[0]);
    }
    // The name comes from slot 5 of the selected point.
    drawAreaName(GameData.teleportPoints[(this.vars[33] * 7 + 5)], namePositions[(this.vars[33] << 1)], namePositions[((this.vars[33] << 1) + 1)]);
    
    drawFrameBox(53, 295, 135, 25);
    this.graphics.setColor(0);
    // Cost is level * 40: level 25 shows 1000.
    this.graphics.drawString(new StringBuffer().append("\u4f20\u9001\u9700\u91d1\u94b1").append(this.engine.playerStats[0] * 40).toString(), 55, this.height, 36);
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  /**
   * Negative ids draw nothing. 14, 28 and 27 to 32 get their own panels; other ids depend on
   * engine.tipStage: below 2 a white line, exactly 2 nothing, above 2 a framed line.
   */
  public final void drawTip(int messageId)
  {
    if (messageId < 0) {
      return;
    }
    if (messageId == 14)
    {
      drawPanel(10, 70, this.width - 20, 100, false);
      drawLines(splitText(GameData.messages[messageId], 208), 14, 85, 0, 4, 4674619);
      
      this.graphics.setColor(16711680);
      this.graphics.drawString("\u63090\u952e\u7ee7\u7eed", 226, 166, 40);
      return;
    }
    if (messageId == 28)
    {
      drawPanel(10, 70, this.width - 20, 135, false);
      // Tip 28 also draws the pointer and four arrow pairs in different transforms.
      drawPointer(2, 50, 85);
      
      drawSprite(22, 18, 60, 92, 20, this.flipModes[2]);
      drawSprite(22, 17, 60, 92, 36, this.flipModes[2]);
      
      drawSprite(22, 18, 118, 92, 24, this.flipModes[0]);
      drawSprite(22, 17, 118, 92, 40, this.flipModes[0]);
      
      drawSprite(22, 18, 140, 75, 20, this.flipModes[5]);
      drawSprite(22, 17, 140, 75, 24, this.flipModes[5]);
      
      drawSprite(22, 18, 180, 102, 36, this.flipModes[4]);
      drawSprite(22, 17, 180, 102, 40, this.flipModes[4]);
      
      drawLines(splitText(GameData.messages[messageId], 208), 15, 111, 0, 4, 4674619);
      
      this.graphics.setColor(16711680);
      this.graphics.drawString("\u63090\u952e\u7ee7\u7eed", 226, 195, 40);
      return;
    }
    if ((messageId >= 27) && (messageId <= 32))
    {
      drawPanel(10, 70, this.width - 20, 140, false);
      // This range splits to 210 px and shows up to five lines.
      drawLines(splitText(GameData.messages[messageId], 210), 14, 76, 0, 5, 4674619);
      
      this.graphics.setColor(16711680);
      this.graphics.drawString("\u63090\u952e\u7ee7\u7eed", 226, 200, 40);
      return;
    }
    if (this.engine.tipStage < 2)
    {
      fillBand(0, 73, this.width, 2, 16777215);
      return;
    }
    if (this.engine.tipStage != 2)
    {
      drawFrameBox(-4, 65, this.width + 8, 40);
      
      drawShadowText(this.shadowColors, GameData.messages[messageId], this.centerX, 95, 33);
    }
  }
  
  /**
   * Fills a full-width band from y, h pixels tall.
   */
  private void fillBand(int x, int y, int w, int h, int color)
  {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, y, w, h);
  }
  
  /**
   * Labels only decide whether a key is drawn at all; what shows is a background frame (46 left,
   * 48 right) and two icons from buttonIconIds, skipped when the icon index is negative.
   */
  private void drawSoftKeys(String leftLabel, int leftIcon, String rightLabel, int rightIcon)
  {
    if ((leftLabel.length() > 0) && (leftLabel != null))
    {
      drawSprite(55, 46, 0, this.height, 36, this.flipModes[0]);
      if (leftIcon >= 0)
      {
        drawSprite(55, this.buttonIconIds[leftIcon][0], 15, this.height, 36, this.flipModes[0]);
        
        drawSprite(55, this.buttonIconIds[leftIcon][1], 32, this.height, 36, this.flipModes[0]);
      }
    }
    if ((rightLabel.length() > 0) && (rightLabel != null))
    {
      drawSprite(55, 48, this.width, this.height, 40, this.flipModes[0]);
      if (rightIcon >= 0)
      {
        drawSprite(55, this.buttonIconIds[rightIcon][0], this.width - 32, this.height, 40, this.flipModes[0]);
        
        drawSprite(55, this.buttonIconIds[rightIcon][1], this.width - 15, this.height, 40, this.flipModes[0]);
      }
    }
  }
  
  /**
   * title picks a buttonIconIds row; rows of 4, 3 and 2 icons have their own layouts, and any
   * other length draws only the first icon.
   */
  private void drawTitleBar(int title)
  {
    int length = this.buttonIconIds[title].length;
    
    drawSprite(22, 6, this.centerX - 45, 41, 40, this.flipModes[0]);
    drawSprite(22, 7, this.centerX - 30, 38, 40, this.flipModes[0]);
    drawSprite(22, 7, this.centerX - 15, 38, 40, this.flipModes[0]);
    drawSprite(22, 7, this.centerX, 38, 40, this.flipModes[0]);
    drawSprite(22, 7, this.centerX, 38, 36, this.flipModes[0]);
    drawSprite(22, 7, this.centerX + 15, 38, 36, this.flipModes[0]);
    drawSprite(22, 7, this.centerX + 30, 38, 36, this.flipModes[0]);
    drawSprite(22, 8, this.centerX + 45, 38, 36, this.flipModes[0]);
    if (length == 4)
    {
      drawSprite(55, this.buttonIconIds[title][0], this.centerX - 30, 32, 40, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[title][1], this.centerX - 10, 32, 40, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[title][2], this.centerX, 32, 36, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[title][3], this.centerX + 20, 32, 36, this.flipModes[0]);
    }
    else if (length == 3)
    {
      drawSprite(55, this.buttonIconIds[title][0], this.centerX - 10, 32, 40, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[title][1], this.centerX, 32, 33, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[title][2], this.centerX + 10, 32, 36, this.flipModes[0]);
    }
    else if (length == 2)
    {
      drawSprite(55, this.buttonIconIds[title][0], this.centerX - 25, 32, 40, this.flipModes[0]);
      drawSprite(55, this.buttonIconIds[title][1], this.centerX + 25, 32, 36, this.flipModes[0]);
    }
    else
    {
      drawSprite(55, this.buttonIconIds[title][0], this.centerX + 10, 32, 40, this.flipModes[0]);
    }
  }
  
  /**
   * A 33 by 145 column with a 3 px dark border, a shadow strip on the right and a foot piece;
   * selected buttons add a top marker.
   */
  private void drawMenuButton(int x, int y, int label, int color, boolean selected)
  {
    this.graphics.setColor(4129538);
    this.graphics.fillRect(x, y, 33, 145);
    this.graphics.setColor(color);
    this.graphics.fillRect(x + 3, y + 3, 27, 142);
    this.graphics.setColor(8421476);
    this.graphics.fillRect(x + 33, y + 1, 2, 145);
    drawSprite(22, 2, x + 35, y + 150, 40, this.flipModes[0]);
    if (selected) {
      drawSprite(22, 3, x + 16, y + 11, 33, this.flipModes[0]);
    }
    // Icons start 5 px lower, then spread down the column according to the row length.
    y += 5;
    // Label 40 draws the separately loaded image instead of icons.
    if (label == 40)
    {
      this.graphics.drawImage(this.moreGameImage, x + 17, y + 68, 3);
    }
    else if (this.buttonIconIds[label].length == 4)
    {
      drawSprite(55, this.buttonIconIds[label][0], x + 7, y + 21, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][1], x + 7, y + 55, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][2], x + 7, y + 87, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][3], x + 7, y + 117, 6, this.flipModes[0]);
    }
    else if (this.buttonIconIds[label].length == 2)
    {
      drawSprite(55, this.buttonIconIds[label][0], x + 7, y + 39, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][1], x + 7, y + 99, 6, this.flipModes[0]);
    }
    else if (this.buttonIconIds[label].length == 3)
    {
      drawSprite(55, this.buttonIconIds[label][0], x + 7, y + 36, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][1], x + 7, y + 71, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][2], x + 7, y + 107, 6, this.flipModes[0]);
    }
    else if (this.buttonIconIds[label].length == 5)
    {
      drawSprite(55, this.buttonIconIds[label][0], x + 7, y + 20, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][1], x + 7, y + 46, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][2], x + 7, y + 72, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][3], x + 7, y + 99, 6, this.flipModes[0]);
      
      drawSprite(55, this.buttonIconIds[label][4], x + 7, y + 124, 6, this.flipModes[0]);
    }
  }
  
  /**
   * Two copies of frame 0 side by side at the bottom, 77 three-pixel stripes from y 44 to 274, and
   * the same frame rotated 180 degrees along the top.
   */
  private void drawBackground()
  {
    drawSprite(22, 0, 0, this.height, 36, this.flipModes[0]);
    drawSprite(22, 0, this.centerX, this.height, 36, this.flipModes[0]);
    for (int j = 0; j < 77; j++)
    {
      this.graphics.setColor(16764721);
      this.graphics.fillRect(0, 44 + j * 3, this.width, 2);
      
      this.graphics.setColor(16767293);
      this.graphics.fillRect(0, 46 + j * 3, this.width, 1);
    }
    this.graphics.setColor(16764721);
    this.graphics.fillRect(0, 275, this.width, 2);
    
    drawSprite(22, 0, 0, 0, 20, this.flipModes[3]);
    drawSprite(22, 0, this.centerX, 0, 20, this.flipModes[3]);
  }
  
  // fills with an ARGB color, blending when the alpha is not opaque
  private void fillTranslucent(int x, int y, int w, int h, int color)
  {
    // MicroEmulator's drawRGB does not clip to the screen, so the area is cut to it first.
    if (x < 0)
    {
      w += x;
      x = 0;
    }
    w = Math.min(w, this.width - x);
    h = Math.min(h, this.height - y);
    if ((w > 0) && (h > 0))
    {
      // Fully opaque colors use a plain fill.
      if ((color & 0xFF000000) == 0xFF000000)
      {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, w, h);
        return;
      }
      // An alpha of 0 draws nothing; any other alpha builds a pixel buffer drawn with drawRGB and
      // alpha processing on.
      if ((color & 0xFF000000) != 0)
      {
        int[] pixels = new int[w * h];
        pixels[0] = color;
        // The buffer fills by doubling: with 10 pixels the copies cover 1, then 2, then 4, then
        // the last 2.
        for (int i = 1; i < pixels.length; )
        {
          int chunk = i;
          if (i + chunk > pixels.length) {
            chunk = pixels.length - i;
          }
          System.arraycopy(pixels, 0, pixels, i, chunk);
          i += chunk;
        }
        this.graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
      }
    }
  }
  
  /**
   * Called by MIDP when the canvas is hidden; states other than 0, 1, 25 and 6 switch to state 25
   * with argument 1.
   */
  protected final void hideNotify()
  {
    if ((this.engine.currentState != 0) && (this.engine.currentState != 1) && (this.engine.currentState != 25) && (this.engine.currentState != 6)) {
      this.engine.changeState(25, 1);
    }
  }
  
  /**
   * Black screen with one centered line, which depends on engine.returning.
   */
  public final void drawReturnPrompt()
  {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.width, this.height);
    this.graphics.setColor(16777215);
    if (this.engine.returning)
    {
      this.graphics.drawString("\u6b63\u5728\u8fd4\u56de\u3002\u3002\u3002", this.centerX, this.centerY, 33);
      return;
    }
    this.graphics.drawString("\u63095\u952e\u8fd4\u56de", this.centerX, this.centerY, 33);
  }
  
  // splits at '|' and where the line gets wider than maxWidth; '#' and the next char take no width
  private String[] splitText(String text, int maxWidth)
  {
    // Returns null for an empty string, since no line is ever appended.
    String[] lines = null;
    int start = 0;
    int pos = -1;
    int lineWidth = 0;
    while (start < text.length())
    {
      pos++;
      // Past the end, the rest from start becomes the last line.
      if (pos > text.length() - 1)
      {
        lines = append(lines, text.substring(start));
        break;
      }
      if (text.charAt(pos) == '|')
      {
        // The text before '|' becomes a line; pos ends on the '|', so the loop resumes one
        // character past it.
        lines = append(lines, text.substring(start, pos));
        pos++;
        start = pos;
        lineWidth = 0;
        pos--;
        continue;
      }
      if (text.charAt(pos) == '#')
      {
        // Skips '#' and its digit so color codes take no width.
        pos++;
        continue;
      }
      // With charWidth 12 and maxWidth 208, 17 characters fit (204 px) and the 18th overflows; pos
      // steps back so it starts the next line.
      if ((lineWidth += GameData.charWidth) > maxWidth)
      {
        lines = append(lines, text.substring(start, pos));
        start = pos;
        lineWidth = 0;
        pos--;
      }
    }
    return lines;
  }
  
  /**
   * Returns a new array one longer; a null input starts a one-element array.
   */
  private static String[] append(String[] lines, String line)
  {
    if (lines == null)
    {
      String[] result = new String[1];
      result[0] = line;
      return result;
    }
    String[] result = new String[lines.length + 1];
    System.arraycopy(lines, 0, result, 0, lines.length);
    result[(result.length - 1)] = line;
    return result;
  }
  
  private void drawBubble(int icon, int x, int y, int unused)
  {
    if (icon < 0) {
      return;
    }
    // Only icons 1, 5, 7 and 9 map to frames in set 56; any other value gives -1.
    int[] iconFrames = { -1, 30, -1, -1, -1, 31, -1, 32, -1, 33 };
    int blink = 0;
    if (this.vars[1] % 8 > 3) {
      blink = 1;
    }
    // The bubble alternates frames 19 and 20, with the icon 13 or 8 px above the point.
    if (blink == 0)
    {
      drawSprite(22, 19, x, y, 33, this.flipModes[0]);
      
      drawSprite(56, iconFrames[icon], x, y - 13, 33, this.flipModes[0]);
      return;
    }
    drawSprite(22, 20, x, y, 33, this.flipModes[0]);
    
    drawSprite(56, iconFrames[icon], x, y - 8, 33, this.flipModes[0]);
  }
  
  /**
   * Direction 0 is anchored VCENTER|LEFT, 1 is mirrored and anchored VCENTER|RIGHT; both shift 2
   * px away from x on the first half of the blink cycle.
   */
  private void drawArrow(int direction, int x, int y)
  {
    int blink = 0;
    if (this.vars[1] % 8 > 3) {
      blink = 1;
    }
    int[] shift = { 2, 0 };
    switch (direction)
    {
    case 0: 
      drawSprite(22, 16, x + 3 + shift[blink], y, 6, this.flipModes[0]);
      
      drawSprite(22, 15, x + shift[blink], y, 6, this.flipModes[0]);
      
      drawSprite(22, 21, x + 2 + shift[blink], y, 6, this.flipModes[0]);
      break;
    case 1: 
      drawSprite(22, 16, x - 3 - shift[blink], y, 10, this.flipModes[2]);
      
      drawSprite(22, 15, x - shift[blink], y, 10, this.flipModes[2]);
      
      drawSprite(22, 22, x - 2 - shift[blink], y, 10, this.flipModes[0]);
      break;
    default: 
      break;
    }
  }
  
  private void drawPointer(int direction, int x, int y)
  {
    int visible = 1;
    if (this.vars[1] % 8 > 3) {
      visible = 0;
    }
    // An in-screen pointer (0 or 1) whose x is off-screen turns into an edge pointer: left of 0
    // becomes 2, past the width becomes 3.
    if ((direction == 0) || (direction == 1)) {
      if (x < 0) {
        direction = 2;
      } else if (this.width < x) {
        direction = 3;
      }
    }
    // Hidden on the second half of each blink cycle.
    if (visible == 0) {
      return;
    }
    switch (direction)
    {
    case 0: 
      drawSprite(22, 18, x, y, 20, this.flipModes[5]);
      
      drawSprite(22, 17, x, y, 24, this.flipModes[5]);
      break;
    case 1: 
      drawSprite(22, 18, x, y, 36, this.flipModes[4]);
      
      drawSprite(22, 17, x, y, 40, this.flipModes[4]);
      break;
    case 2: 
      // Edge pointers ignore x and y and sit at the screen edge, 40 px below center.
      drawSprite(22, 18, 0, this.centerY + 40, 20, this.flipModes[2]);
      
      drawSprite(22, 17, 0, this.centerY + 40, 36, this.flipModes[2]);
      break;
    case 3: 
      drawSprite(22, 18, this.width, this.centerY + 40, 24, this.flipModes[0]);
      
      drawSprite(22, 17, this.width, this.centerY + 40, 40, this.flipModes[0]);
      break;
    default: 
      break;
    }
  }
  
  public final void drawClearSave()
  {
    drawBackground();
    drawTitleBar(0);
    drawPanel(10, 100, this.width - 20, 80, false);
    String[] lines = { "\u6ce8\u610f", "\u786e\u5b9a\u952e\u6e05\u9664\u5b58\u6863", 
      "\u8fd4\u56de\u952e\u8fd4\u56de\u4e3b\u83dc\u5355" };
    this.graphics.setColor(4674619);
    for (int j = 0; j < lines.length; j++) {
      this.graphics.drawString(lines[j], this.centerX, 120 + j * 25, 33);
    }
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  private void drawDollPrompt()
  {
    drawPanel(0, 0, this.width, 100, false);
    this.graphics.setColor(4674619);
    drawWrappedText(this.graphics, "\u4e0d\u8981\u8ff7\u604b\u54e5,\u54e5\u53ea\u662f\u4e2a\u4eba\u5076!\u53ea\u8981\u5fc3\u4e2d\u6709\u4fe1\u4ef0\uff0c\u5c31\u4e00\u5b9a\u4f1a\u6ee1\u8840\u6ee1\u6012\u6c14\u590d\u6d3b\u4e00\u6b21\uff01\u662f\u5426\u4f7f\u7528\u4eba\u5076!", 5, 5, this.width - 10, 4674619);
    
    this.graphics.setColor(4674619);
    String[] labels = { "\u4f7f  \u7528", "\u653e  \u5f03" };
    for (int j = 0; j < 2; j++)
    {
      drawPanel(30 + j * 135, 100, 50, 30, false);
      drawShadowText(this.shadowColors, labels[j], 30 + j * 135 + 25, 127, 33);
      
      // The cursor moves 135 px between the two choices with engine.dollSelection.
      drawSprite(22, 1, 35 + this.engine.dollSelection * 135, 115, 10, this.flipModes[0]);
    }
    drawSoftKeys("Yes", 6, "NO", 7);
  }
  
  private void drawDungeonPrompt()
  {
    drawPanel(0, 0, this.width, 140, false);
    String[] descriptions = { "\u8fd9\u91cc\u662f\u7ec3\u7ea7\u7684\u597d\u5730\u65b9\u54e6,\u5efa\u8bae\u7b49\u7ea710\u523020,\u6700\u540e\u5b88\u62a4\u8005\u6556\u4e19,\u8fdb\u5165\u9700\u6d88\u8017\u91d1\u94b11000", 
      "\u8fd9\u91cc\u662f\u7ec3\u7ea7\u548c\u5237\u7d20\u6750\u7684\u597d\u5730\u65b9\u54e6,\u5efa\u8bae\u7b49\u7ea720\u7ea7\u523030\u7ea7,\u8fdb\u5165\u9700\u6d88\u8017\u91d1\u94b12000", 
      "\u8fd9\u91cc\u662f\u7ec3\u7ea7\u7684\u597d\u5730\u65b9\u54e6,\u5efa\u8bae\u7b49\u7ea730\u523040,\u6700\u540e\u5b88\u62a4\u8005\u77f3\u77f6,\u8fdb\u5165\u9700\u6d88\u8017\u91d1\u94b13000", 
      "\u8fd9\u91cc\u662f\u7ec3\u7ea7\u7684\u597d\u5730\u65b9\u54e6,\u5efa\u8bae\u7b49\u7ea740\u523050,\u6700\u540e\u5b88\u62a4\u8005\u95fb\u4ef2,\u8fdb\u5165\u9700\u6d88\u8017\u91d1\u94b14000" };
    
    // vars[63] picks the description and drop row, so it must be 0 to 3.
    drawWrappedText(this.graphics, descriptions[this.vars[63]], 5, 5, this.width - 10, 4674619);
    
    this.graphics.drawString("\u53ef\u80fd\u6389\u843d\u7d20\u6750:", 6, 103, 36);
    for (int j = 0; j < this.dropIds[this.vars[63]].length; j++) {
      drawSprite(29, this.dropIds[this.vars[63]][j], 20 + j * 30, 132, 33, this.flipModes[0]);
    }
    this.graphics.setColor(4674619);
    String[] labels = { "\u8fdb  \u5165", "\u79bb  \u5f00" };
    for (int i = 0; i < 2; i++)
    {
      drawPanel(30 + i * 135, 140, 50, 30, false);
      
      drawShadowText(this.shadowColors, labels[i], 30 + i * 135 + 25, 167, 33);
      
      drawSprite(22, 1, 35 + this.engine.dungeonSelection * 135, 155, 10, this.flipModes[0]);
    }
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  /**
   * Seven materials with sell prices; names are grey when none are held.
   */
  public final void drawSellShop(int selected)
  {
    drawBackground();
    drawTitleBar(15);
    for (int j = 0; j < 7; j++)
    {
      drawPanel(5, 50 + j * 35, this.width - 10, 30, false);
      drawSprite(29, GameData.materials[(j << 2)], 40, 77 + j * 35, 33, this.flipModes[0]);
      if (this.engine.inventory[(j + 1)] == 0)
      {
        this.graphics.setColor(9737621);
        this.graphics.drawString(GameData.itemNames[GameData.materials[((j << 2) + 1)]], 80, 77 + j * 35, 33);
      }
      else
      {
        drawShadowText(this.shadowColors, GameData.itemNames[GameData.materials[((j << 2) + 1)]], 80, 77 + j * 35, 33);
      }
      this.graphics.setColor(4674619);
      // Sell price is half the buy price in integer math: 25 gives 12.
      this.graphics.drawString(new StringBuffer().append("\u5356\u51fa\u4ef7\u94b1:").append(GameData.materials[((j << 2) + 2)] / 2).toString(), 172, 77 + j * 35, 33);
    }
    drawSprite(22, 1, 25, 64 + selected * 35, 10, this.flipModes[0]);
    drawSprite(29, 6, 75, this.height, 36, this.flipModes[0]);
    // Money from inventory[0] in digit style 1.
    drawNumber(this.engine.inventory[0], 95, 317, 36, 1);
    // tradeDialog 1 opens the quantity box with engine.tradeAmount between two arrows.
    if (this.engine.tradeDialog == 1)
    {
      drawPanel(0, this.centerY - 5, this.width, 47, false);
      this.graphics.setColor(4674619);
      this.graphics.drawString("\u8bf7\u9009\u62e9\u5356\u51fa\u6570\u91cf", this.centerX, this.centerY + 20, 33);
      this.graphics.drawString(String.valueOf(this.engine.tradeAmount), this.centerX, this.centerY + 40, 33);
      
      drawArrow(1, this.centerX - 40, this.centerY + 30);
      drawArrow(0, this.centerX + 40, this.centerY + 30);
    }
    drawSoftKeys("YES", 6, "NO", 7);
  }
  
  /**
   * Same layout as the sell shop with full prices and no grey names.
   */
  public final void drawBuyShop(int selected)
  {
    drawBackground();
    drawTitleBar(15);
    for (int j = 0; j < 7; j++)
    {
      drawPanel(5, 50 + j * 35, this.width - 10, 30, false);
      drawSprite(29, GameData.materials[(j << 2)], 40, 77 + j * 35, 33, this.flipModes[0]);
      
      drawShadowText(this.shadowColors, GameData.itemNames[GameData.materials[((j << 2) + 1)]], 80, 77 + j * 35, 33);
      
      this.graphics.setColor(4674619);
      this.graphics.drawString(new StringBuffer().append("\u4e70\u5165\u4ef7\u94b1:").append(GameData.materials[((j << 2) + 2)]).toString(), 172, 77 + j * 35, 33);
    }
    drawSprite(22, 1, 25, 64 + selected * 35, 10, this.flipModes[0]);
    drawSprite(29, 6, 75, this.height, 36, this.flipModes[0]);
    drawNumber(this.engine.inventory[0], 95, 317, 36, 1);
    if (this.engine.tradeDialog == 1)
    {
      drawPanel(0, this.centerY - 5, this.width, 47, false);
      this.graphics.setColor(4674619);
      this.graphics.drawString("\u8bf7\u9009\u62e9\u8d2d\u4e70\u6570\u91cf", this.centerX, this.centerY + 20, 33);
      this.graphics.drawString(String.valueOf(this.engine.tradeAmount), this.centerX, this.centerY + 40, 33);
      
      drawArrow(1, this.centerX - 40, this.centerY + 30);
      drawArrow(0, this.centerX + 40, this.centerY + 30);
    }
    drawSoftKeys("YES", 10, "NO", 7);
  }
  
  /**
   * Draws a non-negative number with digit sprites from set 56 in one of three styles.
   */
  private void drawNumber(int number, int x, int y, int anchor, int style)
  {
    // per style: image set, digit frame offset from the char code, digit spacing
    int[][] digitSets = { { 56, -48, 13 }, { 56, -38, 8 }, { 56, -28, 12 } };
    String digits = Integer.toString(number);
    int last = digits.length() - 1;
    for (int m = 0; m <= last; m++) {
      // Char code plus the style offset gives the frame: '0' is 48, so style 0 uses frames 0–9,
      // style 1 10–19, style 2 20–29. Digits far from the end move left 1 px per three places:
      // "1234" shifts its first digit 1 px.
      drawSprite(digitSets[style][0], digits.charAt(m) + digitSets[style][1], x + m * digitSets[style][2] - (last - m) / 3, y, 36, this.flipModes[0]);
    }
  }
  
  /**
   * Only sets the flag; run() stops after its current pass.
   */
  public final void stop()
  {
    this.stopped = true;
  }
  
  /**
   * Title screen on image set 57. While vars[73] is 0 the pieces appear step by step with
   * vars[72]; after that the full title shows with a sparkle stepping through three spots.
   */
  public final void drawTitle()
  {
    drawImageAt(57, 0, 0, 0, 20, this.flipModes[0]);
    if (this.vars[73] == 0)
    {
      switch (this.vars[72])
      {
      case 0: 
      case 1: 
      case 2: 
        return;
      case 3: 
      case 4: 
        drawImageAt(57, 3, this.centerX, 295, 33, this.flipModes[0]);
        return;
      case 5: 
      case 6: 
        drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
        drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
        return;
      case 7: 
      case 8: 
        // Image 1 is drawn mirrored anchored BOTTOM|RIGHT and plain anchored BOTTOM|LEFT, so two
        // halves meet at the center.
        drawImageAt(57, 1, this.centerX, this.height, 40, this.flipModes[2]);
        drawImageAt(57, 1, this.centerX, this.height, 36, this.flipModes[0]);
        drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
        return;
      case 9: 
      case 10: 
        drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
        drawImageAt(57, 4, this.centerX, 23, 33, this.flipModes[0]);
        return;
      case 11: 
      case 12: 
        drawImageAt(57, 1, this.centerX, this.height, 40, this.flipModes[2]);
        drawImageAt(57, 1, this.centerX, this.height, 36, this.flipModes[0]);
        drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
        drawImageAt(57, 4, this.centerX, 100, 33, this.flipModes[0]);
        return;
      case 13: 
      case 14: 
        drawImageAt(57, 1, this.centerX, this.height, 40, this.flipModes[2]);
        drawImageAt(57, 1, this.centerX, this.height, 36, this.flipModes[0]);
        drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
        drawImageAt(57, 4, this.centerX, 95, 33, this.flipModes[0]);
        break;
      default: 
        break;
      }
      return;
    }
    drawImageAt(57, 1, this.centerX, this.height, 40, this.flipModes[2]);
    drawImageAt(57, 1, this.centerX, this.height, 36, this.flipModes[0]);
    drawImageAt(57, 3, this.centerX, 300, 33, this.flipModes[0]);
    drawImageAt(57, 4, this.centerX, 95, 33, this.flipModes[0]);
    switch (this.vars[72])
    {
    case 0: 
    case 1: 
      // Four copies around one point (BOTTOM|RIGHT plain, BOTTOM|LEFT mirrored, TOP|RIGHT
      // mirror-rot180, TOP|LEFT rot180) make a four-way symmetric sparkle; each pair of vars[72]
      // values picks its spot.
      drawImageAt(57, 5, 222, 118, 40, this.flipModes[0]);
      drawImageAt(57, 5, 222, 118, 36, this.flipModes[2]);
      drawImageAt(57, 5, 222, 118, 24, this.flipModes[1]);
      drawImageAt(57, 5, 222, 118, 20, this.flipModes[3]);
      break;
    case 2: 
    case 3: 
      drawImageAt(57, 6, 235, 154, 40, this.flipModes[0]);
      drawImageAt(57, 6, 235, 154, 36, this.flipModes[2]);
      drawImageAt(57, 6, 235, 154, 24, this.flipModes[1]);
      drawImageAt(57, 6, 235, 154, 20, this.flipModes[3]);
      break;
    case 4: 
    case 5: 
      drawImageAt(57, 7, 222, 202, 40, this.flipModes[0]);
      drawImageAt(57, 7, 222, 202, 36, this.flipModes[2]);
      drawImageAt(57, 7, 222, 202, 24, this.flipModes[1]);
      drawImageAt(57, 7, 222, 202, 20, this.flipModes[3]);
      break;
    default: 
      break;
    }
    this.graphics.setColor(16777215);
    this.graphics.drawString("\u63095\u952e\u8fdb\u5165", 180, 300, 33);
  }
  
  /**
   * Draws an area name from set 61 frames, 30 px apart; area must index a row of nameFrames, 0 to
   * 12.
   */
  private void drawAreaName(int area, int x, int y)
  {
    byte[][] nameFrames = { { 21, 22, 23 }, { 24, 25, 26 }, { 2, 8 }, { 3, 4, 0 }, { 15, 16, 17 }, { 15, 16, 5, 20 }, { 18, 19, 0 }, { 12, 13, 14 }, { 6, 7, 1 }, { 9, 10, 11 }, { 0, 1 }, { 27, 28, 29 }, { 30, 31, 29 } };
    for (int j = 0; j < nameFrames[area].length; j++) {
      drawSprite(61, nameFrames[area][j], x + j * 30, y, 36, this.flipModes[0]);
    }
  }
  
  /**
   * Draws the scene frame, then for ids 13 to 17 covers it: 13–15 with solid black, white or red,
   * 16 and 17 with translucent red.
   */
  public final void drawScene(DialogInfo scene)
  {
    fillScreen(0);
    drawFrame(scene.getFrame(0, 0));
    if (scene.id == 13)
    {
      fillScreen(0);
      return;
    }
    if (scene.id == 14)
    {
      fillScreen(16777215);
      return;
    }
    if (scene.id == 15)
    {
      fillScreen(16711680);
      return;
    }
    if (scene.id == 16)
    {
      // 1845428224 is 0x6DFF0000 and -1040252928 below is 0xC1FF0000, so 17 tints much more
      // strongly than 16.
      fillTranslucent(0, 0, this.width, this.height, 1845428224);
      return;
    }
    if (scene.id == 17) {
      fillTranslucent(0, 0, this.width, this.height, -1040252928);
    }
  }
  
  /**
   * Two shop panels 45 px apart; the cursor follows engine.shopSelection.
   */
  public final void drawShopChoice()
  {
    drawBackground();
    
    String prompt = "\u8bf7\u9009\u62e9\u5546\u5e97\u79cd\u7c7b";
    String[] shops = { "\u666e\u901a\u5546\u5e97", "\u77ed\u4fe1\u5546\u5e97" };
    for (int j = 0; j < shops.length; j++)
    {
      drawPanel(50, 120 + j * 45, this.width - 100, 30, false);
      this.graphics.setColor(4674619);
      this.graphics.drawString(shops[j], this.centerX, 145 + j * 45, 33);
    }
    drawSprite(22, 1, 60, 136 + this.engine.shopSelection * 45, 10, this.flipModes[0]);
    
    drawWrappedText(this.graphics, prompt, 10, 50, this.width - 20, 4674619);
    // Both icons are -1, so only the two key backgrounds show.
    drawSoftKeys("OK", -1, "cancel", -1);
  }
  
  public final void drawExitNetwork()
  {
    // The exit image is loaded on first use.
    drawExitBackground();
    this.graphics.setColor(16777215);
    this.graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\u8054\u7f51\uff1f", this.centerX, this.centerY, 17);
    
    this.graphics.drawString("\u662f", 2, this.height - 2, 36);
    this.graphics.drawString("\u5426", this.width - 2, this.height - 2, 40);
  }
  
  public final void drawReturnToMenu()
  {
    this.graphics.setColor(0);
    // clearScreen sets its own color, so the setColor above has no effect on the fill.
    clearScreen();
    this.graphics.setColor(16777215);
    this.graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", this.centerX, this.centerY, 17);
    this.graphics.drawString("\u662f", 2, this.height - 2, 36);
    this.graphics.drawString("\u5426", this.width - 2, this.height - 2, 40);
  }
  
  /**
   * Asks the platform to open a web address; any exception is ignored.
   */
  public final void openMoreGames()
  {
    String url = "http://games.example/more";
    try
    {
      this.midlet.platformRequest(url);
    }
    catch (Exception e) {}
  }
  
  public final void drawExit()
  {
    drawExitBackground();
    // engine.showMoreGames switches between a plain confirm and a three-line notice with different
    // corner labels.
    if (!GameEngine.showMoreGames)
    {
      this.graphics.setColor(16777215);
      this.graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", this.centerX, this.centerY, 33);
      this.graphics.drawString("\u5426", 2, this.height - 2, 36);
      this.graphics.drawString("\u662f", this.width - 2, this.height - 2, 40);
      return;
    }
    String[] lines = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example" };
    this.graphics.setColor(16777215);
    for (int j = 0; j < lines.length; j++) {
      this.graphics.drawString(lines[j], this.centerX, this.centerY - 20 + j * 20, 33);
    }
    this.graphics.drawString("\u786e\u8ba4", 2, this.height - 2, 36);
    this.graphics.drawString("\u9000\u51fa", this.width - 2, this.height - 2, 40);
  }
  
  /**
   * Drops both images; they load again on next use.
   */
  public final void releaseMenuImages()
  {
    if (this.moreGameImage != null) {
      this.moreGameImage = null;
    }
    if (this.exitImage != null) {
      this.exitImage = null;
    }
  }
  
  /**
   * Fills the whole height with black through fillBand.
   */
  private void clearScreen()
  {
    fillBand(0, 0, this.width, this.height, 0);
  }
  
  private void drawExitBackground()
  {
    // Loaded once; a failure only logs.
    if (this.exitImage == null) {
      try
      {
        this.exitImage = Image.createImage("/logo/exit.png");
      }
      catch (IOException e)
      {
        System.out.println("there is a mirror when load exit.png");
      }
    }
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.width, this.height);
    this.graphics.drawImage(this.exitImage, 0, 0, 0);
  }
  
  /**
   * During the logo it draws the current animScript row; otherwise a bar image, one logo piece
   * and, once vars[0] reaches 35, the sound question, setting soundAskReady.
   */
  public final void drawLogo()
  {
    clearScreen();
    if (!GameEngine.showingLogo)
    {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.width, this.height);
      this.graphics.drawImage(this.barImage, this.centerX, 55, 17);
      this.graphics.drawImage(this.logoImages[2], this.centerX, this.barImage.getHeight() + 10 + 50, 17);
      if (this.vars[0] >= 35)
      {
        this.graphics.drawImage(this.soundAskImage, -1, this.height, 36);
        GameEngine.soundAskReady = true;
      }
    }
    else
    {
      // Frees the bar and sound images as soon as the logo plays.
      this.barImage = null;
      this.soundAskImage = null;
      
      this.graphics.drawImage(this.backgroundImage, 0, 0, 0);
      for (int j = 0; j < 3; j++) {
        // Each piece is an (image, y) pair in the row; -1 skips it.
        if (this.animScript[logoFrame][(j << 1)] != -1)
        {
          int x = this.logoX[j];
          // Piece 3 always uses the left column and piece 4 the right, whatever slot it is in.
          if (this.animScript[logoFrame][(j << 1)] == 3) {
            x = this.logoX[0];
          } else if (this.animScript[logoFrame][(j << 1)] == 4) {
            x = this.logoX[2];
          }
          // For piece 5 the y value picks the image: logoY[0] draws logo6 at 112, logoY[1] logo5
          // centered at 139, logoY[2] logo7 at 111, logoY[3] nothing.
          if (this.animScript[logoFrame][(j << 1)] == 5)
          {
            int[] shift = { 0, -1, -1 };
            if (this.animScript[logoFrame][((j << 1) + 1)] == this.logoY[0]) {
              this.graphics.drawImage(this.logo6Image, x + shift[j], 112, 17);
            } else if (this.animScript[logoFrame][((j << 1) + 1)] == this.logoY[1]) {
              this.graphics.drawImage(this.logoImages[this.animScript[logoFrame][(j << 1)]], x, 139, 3);
            } else if (this.animScript[logoFrame][((j << 1) + 1)] == this.logoY[2]) {
              this.graphics.drawImage(this.logo7Image, x + shift[j], 111, 17);
            }
          }
          else
          {
            // Other pieces are centered at their column, 150 px below the row's y.
            this.graphics.drawImage(this.logoImages[this.animScript[logoFrame][(j << 1)]], x, this.animScript[logoFrame][((j << 1) + 1)] + 150, 3);
          }
        }
      }
    }
  }
  
  /**
   * A failure stops the loading at that image and leaves the rest null, with one log line.
   */
  private void loadLogoImages()
  {
    try
    {
      this.soundAskImage = Image.createImage("/logo/soundAsk.png");
      
      this.barImage = Image.createImage("/logo/tiao.png");
      this.backgroundImage = Image.createImage("/logo/bg.png");
      for (int j = 0; j < this.logoImages.length; j++) {
        this.logoImages[j] = Image.createImage(new StringBuffer().append("/logo/logo").append(j).append(".png").toString());
      }
      this.logo6Image = Image.createImage("/logo/logo6.png");
      this.logo7Image = Image.createImage("/logo/logo7.png");
    }
    catch (Exception e)
    {
      System.out.println("there is a error when init");
    }
  }
}
