package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Callback;
import unnamed.CommandListener2;
import unnamed.Dialog;
import unnamed.Draw;
import unnamed.GameContext;
import unnamed.HintBox;
import unnamed.InputBox;
import unnamed.MenuItem;
import unnamed.Panel;

public final class GameCanvas extends Canvas implements CommandListener2, Runnable, GameListener// 游戏主界面。
{
  public static GameCanvas instance = null;

  private Vector items = new Vector();
  public static int screenWidth = 0;
  public static int canvasHeight = 0;
  public static int centerX = 0;// 屏幕中心。
  public static int centerY = 0;// 屏幕中心。
  private static int layoutWidth = 0;
  private static int layoutHeight = 0;

  private static Graphics graphics = null;
  private static int flags = 0;

  private static int[] eventQueue = new int[1]; // 等待处理的事件，按环形队列取用。

  private static int eventIndex = 0;// eventQueue 中下一个要取出的位置。
  private static int counter2 = 0;
  private static int[] colorBuffer = new int[1];
  private static int scrollSpeed = 0;
  private static int frameCounter = 0;
  private static int mapScale = 0;
  public static int screenState = 2;// 当前界面状态，99 表示退出。

  private static Command leftCommand = null;
  private static Command rightCommand = null;
  private static byte leftCommandCode = -1;
  private static byte rightCommandCode = -1;
  private long lastTick = 0L;

  private MenuItem[] menuItems = null;

  private int scrollOffset = 0;
  private static int[] presetValues = null;
  static {
    presetValues = new int[25];

    for (int i = 0; i < presetValues.length; i++) {
      presetValues[i] = -1308025033;
    }

  }

  private int infoOffset = 0;
  private int panelY = 0;
  private int baseY = 0;
  private static int[] logoIds = new int[] { 2, 0 };
  private Image logoImage = null;
  private int counter = 0;
  public Panel panel = null;
  private Image logo = null;
  private MenuItem[] loginButtons = null;

  private static int titleBarHeight = (Draw.fontHeight << 2) + 4;
  private int[] bandColors = { 4544859, 5594714, 6185558, 6841941, 7105110 };
  private int[] barColors = { 11390284, 11116393, 3619904, 4544859, 16183514 };

  public static int bankIndex = 0;
  private static long bankX = 0L;
  private static int bankRate = 4000;
  public static int width = 0;



  private static long bankY = 0L;
  private static int bankDelay = 5000;
  private static int bankAmount = 16;
  private static byte bankStatus = 6;
  public static BattleScreen battle = null;
  private Dialog currentPanel = null;
  private int frameCount = 0;
  private long fpsTimestamp = 0L;
  private static int animFrame = 0;
  public InputBox dialog = null;
  private HintBox hintBox = null;
  private boolean busy = false;

  public static Callback assets = null;

  public GameCanvas() {
    // Full-screen mode is set first so that the getWidth and getHeight calls below report the
    // full-screen size.
    setFullScreenMode(true);
    screenWidth = getWidth();
    canvasHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = canvasHeight >> 1;
    // 按屏幕大小选择布局尺寸。
    if (screenWidth >= 208 && canvasHeight >= 220) {
      layoutWidth = 208;
      layoutHeight = 220;
    } else {
      layoutWidth = 176;
      // Smaller screens keep the 176 layout width, and the height is capped at 208, e.g. a 176x200
      // screen gives a 176x200 layout.
      layoutHeight = Math.min(canvasHeight, 208);
    }
    // This is the bottom text baseline, e.g. with a height of 220 and a fontHeight of 16 it is
    // 220-8-16-10 = 186.
    baseY = canvasHeight - 8 - Draw.fontHeight - 10;
    infoOffset = screenWidth;
    // When the application property is absent, a fixed default is used so that later code never
    // sees null.
    if ((GameContext.cpCode = MainMIDlet.instance.getAppProperty("CP")) == null) {
      GameContext.cpCode = "0";
    }
    if ((GameContext.userAgent = MainMIDlet.instance.getAppProperty("UA")) == null) {
      GameContext.userAgent = "N73";
    }
  }

  public final void run() {
    // 进入初始界面状态。
    handleScreenEvent(screenState, 1, 0);

    while (screenState != 99)
    {
      try {
        long startTime = System.currentTimeMillis();
        GameCanvas canvas = this;
        // 每帧取出一个待处理事件。
        int event = eventQueue[eventIndex];
        // The slot is cleared so an event is handled once, and the next pass reads 0 unless a new
        // event has been stored.
        eventQueue[eventIndex] = 0;
        eventIndex = (eventIndex + 1) % eventQueue.length;
        int nextState;
        // 返回非零且不同于当前状态时切换界面：低 8 位为新状态，次 8 位为进入参数。
        if ((nextState = canvas.handleScreenEvent(screenState, 2, event)) != 0
            && nextState != screenState)
        {
          // The old state gets its leave call (phase 3) before screenState is overwritten.
          canvas.handleScreenEvent(screenState, 3, 0);
          // The state is masked to 8 bits, e.g. 0x0305 enters state 5 with parameter 3.
          screenState = nextState & 0xFF;
          canvas.handleScreenEvent(screenState, 1, nextState >> 8 & 0xFF);
        }

        repaint();
        serviceRepaints();
        // The wait is at least 5 ms, so a frame that took 30 ms waits 20 ms and one that took 60
        // ms still waits 5 ms.
        Draw.sleep(Math.max(5L,
         50L - (System.currentTimeMillis() - startTime)));// 每帧约 50 毫秒。
      } catch (Exception ex) {
      }
    }

    // Only after state 99 ends the loop is the background task stopped, with a one-second wait
    // before the MIDlet is destroyed.
    if (GameContext.loopTask != null) {
      GameContext.loopTask.running = false;
      GameContext.loopTask.stop();
    }

    Draw.sleep(1000L);
    MainMIDlet.instance.notifyDestroyed();
  }
}
