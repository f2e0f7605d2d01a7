/*
 * Runs the game's front end on one canvas: a thread steps a state machine about every 50 ms. Each
 * step calls handleScreenEvent with phase 1 on entering a state, 2 on each frame, 3 on leaving it
 * and 4 from paint. keyPressed fills a key ring that run drains one key per frame; the held key
 * stays in flags for walking. A stack of Screen widgets in items sits over each state's own
 * drawing, and only its top screen gets keys. The canvas also listens to the dialogs it opens:
 * onCommand routes each result by dialog id to a handler, which builds Actions and sends them
 * through sendAction.
 */
package game.main;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor2;
import unnamed.Actor;
import unnamed.Callback;
import unnamed.Camera;
import unnamed.Channel;
import unnamed.ChannelGroup;
import unnamed.ChatForm;
import unnamed.ChatMessage;
import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.Combatant;
import unnamed.CommandListener2;
import unnamed.ContactForm;
import unnamed.ContactMenuScreen;
import unnamed.DetailScreen;
import unnamed.DonationScreen;
import unnamed.Direction;
import unnamed.Draw;
import unnamed.EffectSprite;
import unnamed.Emoji;
import unnamed.Entity;
import unnamed.Equipment;
import unnamed.EquipmentScreen;
import unnamed.Font;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.GiftMailForm;
import unnamed.GuildMemberScreen;
import unnamed.GuildInfo;
import unnamed.ImageFactory;
import unnamed.InfoScreen;
import unnamed.InputBox;
import unnamed.Item;
import unnamed.ItemPanel;
import unnamed.ItemSlot;
import unnamed.Key;
import unnamed.Label;
import unnamed.ListScreen;
import unnamed.LoginScreen;
import unnamed.MailListScreen;
import unnamed.MainWindow;
import unnamed.MaterialPicker;
import unnamed.MenuItem;
import unnamed.Message;
import unnamed.Navigator;
import unnamed.NetworkTask;
import unnamed.NoticeBar;
import unnamed.NoticeService;
import unnamed.Npc;
import unnamed.OrderScreen;
import unnamed.PetEnhanceScreen;
import unnamed.Player;
import unnamed.Dialog;
import unnamed.QuestInfo;
import unnamed.QuestListScreen;
import unnamed.QuickMenu;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.ScrollPanel;
import unnamed.ShopSlot;
import unnamed.Skill;
import unnamed.SkillSlot;
import unnamed.StallScreen;
import unnamed.TextDialog;
import unnamed.TitleScreen;
import unnamed.Widget;
import unnamed.WorldState;

// GUI của game
/**
 * Canvas that turns choice-dialog answers and item-use requests into Actions sent through
 * sendAction; every prompt it opens attaches this instance as its listener.
 * Main game canvas and the command listener for its menus and dialogs. The static instance is what
 * the static helpers here use to show dialogs and send actions.
 */
public final class GameCanvas extends Canvas implements CommandListener2, Runnable, GameListener// 游戏主界面。
{
  /**
   * Read by the static helpers here and by the map paint phase, which reach the canvas's screen
   * stack and dialogs through it.
   */
  public static GameCanvas instance = null;

  /**
   * The screen stack, bottom first: the last element is the top screen and gets the frame's key.
   * pushScreen appends and removeScreen takes a screen out and focuses the new top. paint starts
   * drawing at the topmost full-size screen.
   */
  private Vector items = new Vector();
    /**
     * Holds the canvas width from getWidth, set once in the constructor; fills, the ticker's start
     * position, the mini map choice and the skill bar's right edge are all measured from it.
     */
    public static int mode = 0;
  /**
   * Canvas height from getHeight, set in the constructor; fillBackground and findTopScreenIndex
   * use it as the full-screen height.
   */
  public static int canvasHeight = 0;
  public static int centerX = 0;// 屏幕中心。
  public static int centerY = 0;// 屏幕中心。
  private static int layoutWidth = 0;
  private static int layoutHeight = 0;

  /**
   * The Graphics of the paint in progress, stored at the start of paint so the phase-4 handlers,
   * which take no Graphics argument, draw into the current frame.
   */
  private static Graphics graphics = null;
  /**
   * The key held now: keyPressed sets it and keyReleased clears it. processInput clears it while
   * another Displayable is current, and the top screen's dispatch clears it too. The map state
   * turns it into a walking step through Direction.fromKeys.
   */
  private static int flags = 0;

  private static int[] eventQueue = new int[1]; // 等待处理的事件，按环形队列取用。

  private static int eventIndex = 0;// eventQueue 中下一个要取出的位置。
  /**
   * Write position of eventQueue; pushKey advances it modulo the queue length, the same ring the
   * run loop reads with eventIndex.
   */
  private static int pushIndex = 0;
  /**
   * A second key ring: every handleScreenEvent call, in any phase, takes and clears one slot with
   * scrollSpeed as its read position. resetInput also clears it.
   */
  private static int[] colorBuffer = new int[1];
  private static int scrollSpeed = 0;
  private static int frameCounter = 0;
  private static int mapScale = 0;
  /**
   * The logo sequence (state 2) is the first state run enters; its update phase sends command 44
   * once the logos are done or skipped.
   */
  public static int screenState = 2;// 当前界面状态，99 表示退出。

	private static Command okCommand = null;
	private static Command backCommand = null;
	private static byte lastDirection = -1;
  private static byte rightCommandCode = -1;
  /**
   * Time the current bottom tip was taken from the queue. refreshTip does nothing until
   * TICK_INTERVAL_MS has passed since then, and closePendingDialog zeroes it so the next tip can
   * come on the next frame.
   */
  private long lastTick = 0L;

  /**
   * Wrapped lines of the tip shown at the bottom, or null when none is shown; refreshTip fills and
   * clears it and paint draws it.
   */
  private MenuItem[] menuItems = null;

  /**
   * Total height of the tip lines; paint raises the tip panel by this much above the bottom edge
   * (and above hudIcon when there is one).
   */
  private int scrollOffset = 0;
  /**
   * 25-entry table handed to Draw.drawPanel for the backgrounds of the bottom tip and the top
   * ticker; the static block gives every entry the same value.
   */
  private static int[] presetValues = null;
  static {
    presetValues = new int[25];

    for (int i = 0; i < presetValues.length; i++) {
      presetValues[i] = -1308025033;
    }

  }

  /**
   * X position of the top ticker text. It starts at the screen width, off the right edge;
   * scrollTicker moves it 6 pixels left per frame and puts it back when the text has fully left.
   */
  private int infoOffset = 0;
  /**
   * Step of the map-loading sequence in onStep, from 0 to 3. It is reset to 0 on entering state 12
   * and advances at most one step per frame.
   */
  private int panelY = 0;
  /**
   * Baseline for the loading popup and its animation: canvasHeight - 8 - lineHeight - 10. With
   * height 208 and lineHeight 12 that is 178.
   */
  private int baseY = 0;
  /**
   * Logo image numbers shown in this order by state 2, loaded as /logo2.png and then /logo0.png.
   */
  private static int[] logoIds = new int[] { 2, 0 };
  private Image logoImage = null;
  /**
   * Index into logoIds of the next logo to load; zeroed on entering state 2.
   */
  private int counter = 0;
	public TitleScreen menu = null;
  private Image logo = null;
  /**
   * Wrapped lines of one random tip from /tips.dat, drawn inside the loading panel;
   * initTipsAndGraphics builds it and releaseResources drops it.
   */
  private MenuItem[] loginButtons = null;

  /**
   * Height of the loading panel's box: four text lines plus 4 pixels. With lineHeight 12 it is 52,
   * computed once when the class loads.
   */
  private static int barHeight = (Draw.lineHeight << 2) + 4;
  /**
   * Colours of the five horizontal bands paintPanel draws under the top tile row and over the
   * bottom one.
   */
  private int[] bandColors = { 4544859, 5594714, 6185558, 6841941, 7105110 };
  /**
   * Colours paintPanel uses by index: 1 outer border, 2 inner border, 0 title text, 3 body fill, 4
   * the tip lines.
   */
  private int[] barColors = { 11390284, 11116393, 3619904, 4544859, 16183514 };

  public static int bankIndex = 0;
    /**
     * Time after which the map state sends moves even with none pending; resetTimer sets it to now
     * plus syncInterval.
     */
    private static long timerDeadline;
  /**
   * Milliseconds between position polls on the map; resetTimer adds it to the current time.
   */
  private static int syncInterval = 4000;
	/**
	 * Walking steps queued since the last position sync. actOnTile adds one per step, and
	 * saveIfNeeded forces a sync at cellSize steps and then zeroes it. Entering states 1, 11 and
	 * 15 also zeroes it.
	 */
	public static int height;



	/**
	 * Time of the last position sync sent by saveIfNeeded. An unforced sync with a changed tile
	 * waits until cellHeight milliseconds have passed since this.
	 */
	private static long lastRefresh = 0L;
  /**
   * Milliseconds after lastRefresh at which a changed tile is synced even when the call is not
   * forced.
   */
  private static int cellHeight = 5000;
  /**
   * Number of queued steps (counted in height) that forces a sync whatever the time or the force
   * flag.
   */
  private static int cellSize = 16;
  /**
   * Step length in pixels handed to Direction.fromKeys and Direction.fromFacing, so each walking
   * step is 6 pixels along an axis.
   */
  private static byte cursorY = 6;
  /**
   * The battle being run. It is set before command 21; state 21 sets it up and sends 20, and state
   * 20 shows it and clears it on exit. handleEvent 38 builds one for a server-run fight.
   */
  public static BattleScreen battle = null;
  /**
   * Progress popup of the loading states (5, 12, 19, 21). It is handed to
   * Navigator.fetchWithProgress and closed when the state is left.
   */
  private Dialog currentPanel = null;
  /**
   * Frames painted within the current second; paint starts counting again each time a second has
   * passed since fpsTimestamp.
   */
  private int frameCount = 0;
  private long fpsTimestamp = 0L;
  /**
   * Counts loading panels opened by initTipsAndGraphics and wraps back to 0 after 10000.
   */
  private static int animFrame = 0;
  /**
   * The text InputBox open now. When a command arrives with no screen, onCommand compares this
   * box's title with the guild box's title to pick createGuild or setSecurityCode.
   */
  public InputBox dialog = null;
  /**
   * Scrolling notice for tutorial hints, created once by showHint and reused; paint draws it only
   * while busy is true.
   */
  private NoticeBar hintBox = null;
  /**
   * True while a tutorial hint should be drawn. showHint sets it; hideHint and the tutorial
   * screens clear it.
   */
  private boolean busy = false;

  /**
   * Animation drawn under the loading panel, opened in initTipsAndGraphics and advanced each time
   * paintPanel draws; null outside loading states.
   */
  public static Callback assets = null;

    /**
     * Minimum milliseconds a bottom tip stays before refreshTip replaces or hides it.
     */
    public static final int TICK_INTERVAL_MS = 1000;
    /**
     * State number of battle loading (state 21), sent after a battle is set up locally or received
     * from the server.
     */
    public static final int EVENT_TYPE_BATTLE = 21;
    /**
     * Colours handed to Draw.drawText for the loading panel's title line at the bottom edge.
     */
    public static final int Color2 = 0xFFFFFF;
    public static final int Color5 = 7625508;
    /**
     * The paint phase number (4) as onStep names it.
     */
    public static final int STATE_ACTIVE = 4;
    /**
     * Vertical distance between rows of the skill bar drawn by paintSkillBar.
     */
    public static int rowHeight;


  /**
   * Sizes the canvas, reads the descriptor properties into GameContext and starts networking; run
   * must then be started on a thread of its own to drive the states.
   */
  public GameCanvas() {
    // Full-screen mode is set before getWidth and getHeight are read, so the sizes stored are
    // those of the full-screen canvas.
    setFullScreenMode(true);
    mode = getWidth();
    canvasHeight = getHeight();
    // Shifts halve the size: a 176x208 canvas gives a centre at 88,104.
    centerX = mode >> 1;
    centerY = canvasHeight >> 1;
    // 按屏幕大小选择布局尺寸。
    if (mode >= 208 && canvasHeight >= 220) {
      // Only a canvas at least 208 wide and 220 high gets the larger layout. A 240x320 canvas gets
      // 208x220, while a 176x220 one gets 176 wide and min(220, 208) = 208 high.
      layoutWidth = 208;
      layoutHeight = 220;
    } else {
      layoutWidth = 176;
      layoutHeight = Math.min(canvasHeight, 208);
    }
    // Example: height 208 and lineHeight 12 give 208 - 8 - 12 - 10 = 178.
    baseY = canvasHeight - 8 - Draw.lineHeight - 10;
    infoOffset = mode;
    // Missing CP or UA descriptor properties get fixed defaults, so GameContext never holds null
    // for them.
    if ((GameContext.cpCode = MainMIDlet.instance.getAppProperty("CP")) == null) {
      GameContext.cpCode = "0";
    }
    if ((GameContext.userAgent = MainMIDlet.instance.getAppProperty("UA")) == null) {
      GameContext.userAgent = "N73";
    }
    // Networking starts only after both properties are stored.
    GameContext.startNetwork();
  }

  /**
   * Runs the state loop until screenState is 99, then stops the network loop task and destroys the
   * MIDlet; it blocks its thread for the game's whole life.
   */
  public final void run() {
    // 进入初始界面状态。
    handleScreenEvent(screenState, 1, 0);

    // Each pass is one frame: take one key, run the update phase, switch state if asked, then
    // paint and sleep.
    while (screenState != 99)
    {
      // An exception anywhere in a frame is caught below and the loop goes on with the next frame,
      // in the same state.
      try {
        // Start of the frame, used to size the sleep so a frame takes about 50 ms in all.
        long startTime = System.currentTimeMillis();
        GameCanvas canvas = this;
        // 每帧取出一个待处理事件。
        int event = eventQueue[eventIndex];
        // The slot is cleared as it is read, so a frame with no new key reads 0 and a key is never
        // handled twice.
        eventQueue[eventIndex] = 0;
        eventIndex = (eventIndex + 1) % eventQueue.length;
        int nextState;
        // 返回非零且不同于当前状态时切换界面：低 8 位为新状态，次 8 位为进入参数。
        if ((nextState = canvas.handleScreenEvent(screenState, 2, event)) != 0
            && nextState != screenState)
        {
          // The old state's exit phase runs before the new state's entry. The full return value is
          // compared, so 0x010B re-enters state 11 with argument 1 even while state 11 is current,
          // whereas a plain 11 is ignored.
          canvas.handleScreenEvent(screenState, 3, 0);
          screenState = nextState & 0xFF;
          canvas.handleScreenEvent(screenState, 1, nextState >> 8 & 0xFF);
        }

        // serviceRepaints makes paint run now, so it draws the state this frame has just updated.
        repaint();
        serviceRepaints();
        // Example: an update and paint taking 20 ms sleep 30 ms; one taking 70 ms still sleeps the
        // 5 ms floor.
        Draw.sleep(Math.max(5L,
         50L - (System.currentTimeMillis() - startTime)));// 每帧约 50 毫秒。
      } catch (Exception ex) {
      }
    }

    // After state 99 the network loop task is marked stopped and stopped before the MIDlet goes.
    if (GameContext.loopTask != null) {
      GameContext.loopTask.running = false;
      GameContext.loopTask.stop();
    }

    // The second's pause comes before notifyDestroyed.
    Draw.sleep(1000L);
    MainMIDlet.instance.notifyDestroyed();
  }

	/**
	 * Dispatches one phase of one state: 1 enter, 2 update, 3 exit, 4 paint. The value returned
	 * from the update phase is read by run: 0 keeps the state, anything else names the next state
	 * in its low byte and an entry argument in the next byte. Phase 2 first runs the shared
	 * per-frame work and the screen stack, so a state's own update sees no key while a screen is
	 * open.
	 */
	private int handleScreenEvent(int state, int phase, int keyCode)
	{
		int queuedKey = colorBuffer[scrollSpeed];
		colorBuffer[scrollSpeed] = 0;
		scrollSpeed = (scrollSpeed + 1) % colorBuffer.length;

		// Common update work: input upkeep, the tip and ticker, a pending state change, then the
		// screens.
		if (phase == 2)
		{
			processInput();
			processCommands();
			int nextState;
			// A state change waiting in GameContext wins before any screen or state code sees this
			// frame's key.
			if (isNotNone(nextState = GameContext.pollState())) return nextState;

			// While GameContext is inactive nothing else runs this frame and the state stays.
			if (!GameContext.isActive()) return 0;

			if (!items.isEmpty())
			{
				for (int idx = 0; idx < items.size(); idx++)
				{
					Screen screen = (Screen) items.elementAt(idx);

					// only the top screen gets the key, the others are ticked with none
					if (idx == items.size() - 1)
					{
						if (screen != null)
						{
							screen.handleKey(keyCode);
						}
						// Once the top screen has had the key, the key, the queued key and the
						// held key are all cleared. The state's code below therefore never acts on
						// the same press, so the map does not walk while a dialog is open.
						keyCode = 0;
						queuedKey = 0;
						flags = 0;
					}
					else
					{
						screen.handleKey(0);
					}
				}
			}
			// Checked again because a screen's key handler may have made GameContext inactive.
			if (!GameContext.isActive()) return 0;
		}

		switch (state)
		{
			case 1:
				switch (phase)
				{
				case 1:
					// Entering the title: input is reset and every screen entry dropped without
					// closing before the title image loads.
					resetInput();

					items.removeAllElements();
					height = 0;

					logo = Draw.loadImage("/title.png");

					// A fresh session object is made before reset and loadSettings fill
					// GameContext for the new run.
					GameContext.session = new GameContext();


					GameContext.reset();

					GameContext.loadSettings();
					// Comes after loadSettings, because it fills the account only when none was
					// loaded there.
					loadServerConfig();

					menu = new TitleScreen();
					menu.show();
					break;
				case 2:
				case 4:
				default:
					break;

				case 3:
					// Leaving the title drops the title references and closes every screen.
					menu = null;
					logo = null;
					clearScreens();
				}
				break;
			case 44:
				switch (phase)
				{
				case 1:
					break;
				// All the shared images, fonts and animations load in this update frame, and then
				// command 1 is sent. c.pak and images.pak must be readable or the exception ends
				// the frame before the command.
				case 2:
					// The MIDlet-Version property is stored, with a fixed default when the
					// descriptor lacks it.
					GameContext.version = ((MIDlet) MainMIDlet.instance).getAppProperty("MIDlet-Version");
					if (GameContext.version == null) GameContext.version = "1.0.0";


					// The 12x12 font is loaded first because the labels made next are built with
					// it.
					GameContext.smallFont = ImageFactory.load("/fi.dat", 12, 12);
					GameContext.backLabel = new Label("Quay l\u1ea1i", GameContext.smallFont);
					new Label("Menu", GameContext.smallFont);
					GameContext.sendHintLabel = new Label("B\u1ea5m n\u00fat OK \u0111\u1ec3 g\u1eedi tin nh\u1eafn", GameContext.smallFont);
					new Label("OK", GameContext.smallFont);


					// UI images come from c.pak through one opened loader.
					ResourceLoader resourceLoader = ResourceLoader.open("/c.pak");
					GameContext.backgroundTile = resourceLoader.getImage("/tbg.png");
					GameContext.drugImage = resourceLoader.getImage("/drug.png");
					GameContext.menuImage = resourceLoader.getImage("/menu.png");
					GameContext.edgeBig = resourceLoader.getImage("/edge_big.png");
					GameContext.edgeSmall = resourceLoader.getImage("/edge_small.png");
					GameContext.lineImage = resourceLoader.getImage("/line_1.png");
					GameContext.barImage = resourceLoader.getImage("/bar_2.png");
					GameContext.arrowImage = resourceLoader.getImage("/arrow.png");
					GameContext.digitsImage = resourceLoader.getImage("/num.png");
					// The digit strip holds 15 cells of equal width; a 150-pixel-wide image gives
					// 10 pixels per cell.
					GameContext.numWidth = GameContext.digitsImage.getWidth()/15;
					GameContext.bigNumImage = resourceLoader.getImage("/num_big2.png");
					GameContext.bigNumWidth = GameContext.bigNumImage.getWidth()/15;
					GameContext.deckIcon = resourceLoader.getImage("/ico_deck.png");
					GameContext.deckIcon2 = resourceLoader.getImage("/ico_deck2.png");
					GameContext.sign1 = resourceLoader.getImage("/sign_1.png");
					GameContext.sign2 = resourceLoader.getImage("/sign_2.png");
					GameContext.avatarImage = resourceLoader.getImage("/avatar.png");
					GameContext.pointerImage = resourceLoader.getImage("/pointer.png");
					GameContext.petsIcon = resourceLoader.getImage("/ico_pets.png");
					GameContext.showIcon = resourceLoader.getImage("/ico_show.png");
					GameContext.stopIcon = resourceLoader.getImage("/ico_stop.png");
					GameContext.elementPoint = resourceLoader.getImage("/element_point.png");
					GameContext.basePointer = resourceLoader.getImage("/base_pointer.png");
					GameContext.bigNumImage3 = resourceLoader.getImage("/num_big3.png");
					// Index i0 holds icon_bg(i0+1).png, so skill iconId 3 reads iconBackgrounds[2]
					// in paintSkillBar.
					GameContext.iconBackgrounds = new Image[8];
					for (int i0 = 0; i0 < GameContext.iconBackgrounds.length; i0++)
					{
						GameContext.iconBackgrounds[i0] = resourceLoader.getImage("/icon_bg" + (i0 + 1) + ".png");
					}
					GameContext.targetIcon = resourceLoader.getImage("/ico_2.png");
					// Eighteen emoticons, emo_0 to emo_17, each wrapped in an Emoji.
					GameContext.emojis = new Emoji[18];
					for (int i0 = 0; i0 < GameContext.emojis.length; i0++)
					{
						GameContext.emojis[i0] = new Emoji(resourceLoader.getImage("/emo_" + i0 + ".png"));
					}

					GameContext.levelUpAnim = new Font("a_lvup");
					GameContext.levelUpAnim.load();
					GameContext.slotFrame = resourceLoader.getImage("/skill_t0.png");
					GameContext.slotHighlight = resourceLoader.getImage("/skill_t1.png");
					GameContext.levelIcon = resourceLoader.getImage("/lv.png");
					GameContext.keyLabels = resourceLoader.getImage("/num_quick.png");
					GameContext.hpIcon = resourceLoader.getImage("/hp.png");
					GameContext.mpIcon = resourceLoader.getImage("/mp.png");
					GameContext.expIcon = resourceLoader.getImage("/exp.png");
					// talkIcons is sized elsewhere; menu icons 3, 5 and 6 reuse talk icons 6, 1
					// and 5, so this loop must run first.
					for (int i0 = 0; i0 < GameContext.talkIcons.length; i0++)
					{
						GameContext.talkIcons[i0] = resourceLoader.getImage("/ico_talk" + i0 + ".png");
					}
					GameContext.menuIcons[0] = resourceLoader.getImage("/ico_quest.png");
					GameContext.menuIcons[1] = resourceLoader.getImage("/ico_gear.png");
					GameContext.menuIcons[2] = resourceLoader.getImage("/ico_invent.png");
					GameContext.menuIcons[3] = GameContext.talkIcons[6];
					GameContext.menuIcons[4] = resourceLoader.getImage("/ico_skill.png");
					GameContext.menuIcons[5] = GameContext.talkIcons[1];
					GameContext.menuIcons[6] = GameContext.talkIcons[5];
					GameContext.fightingImage = resourceLoader.getImage("/fighting.png");
					GameContext.talkImage = resourceLoader.getImage("/talk.png");
					GameContext.shopImage = resourceLoader.getImage("/shop.png");
					GameContext.practiceImage = resourceLoader.getImage("/practice.png");
					GameContext.softkeyImage = resourceLoader.getImage("/softkey_off.png");
					resourceLoader.getImage("/head_deck.png");
					GameContext.copperIcon = resourceLoader.getImage("/money_3.png");
					GameContext.silverIcon = resourceLoader.getImage("/money_2.png");
					GameContext.goldIcon = resourceLoader.getImage("/money_1.png");
					GameContext.contributionIcon = resourceLoader.getImage("/honor.png");
					GameContext.statusImage = resourceLoader.getImage("/status.png");
					GameContext.statusHp = resourceLoader.getImage("/status_hp.png");
					GameContext.statusMp = resourceLoader.getImage("/status_mp.png");
					GameContext.statusExp = resourceLoader.getImage("/status_exp.png");
					GameContext.member2 = resourceLoader.getImage("/member2.png");
					GameContext.member3 = resourceLoader.getImage("/member3.png");
					GameContext.loadingInner = resourceLoader.getImage("/loading_in.png");
					GameContext.loadingBack = resourceLoader.getImage("/loading_back.png");

					// Softkey sizes for all widgets come from the softkey image, so they are only
					// right after it has loaded.
					Widget.softkeyWidth = GameContext.softkeyImage.getWidth();
					Widget.bottomBarHeight = GameContext.softkeyImage.getHeight();



					// chestIcons is filled in the same loop, so it must be at least as long as
					// mailIcons.
					for (int i0 = 0; i0 < GameContext.mailIcons.length; i0++)
					{
						GameContext.mailIcons[i0] = resourceLoader.getImage("mail_" + i0 + ".png");
						GameContext.chestIcons[i0] = resourceLoader.getImage("chest_" + i0 + ".png");
					}

					GameContext.icon4 = resourceLoader.getImage("ico_4.png");


					// images.pak is opened and registered before the effects, Camera.init and the
					// animations below are loaded.
					ResourceLoader r = ResourceLoader.open("/images.pak");
					ResourceLoader.register(r, "/images.pak");


					Vector vector = new Vector();


					EffectSprite ie = new EffectSprite("a_dead");
					vector.addElement(ie);
					EffectSprite a = new EffectSprite("a_hlight");
					vector.addElement(a);
					// Both effects load in one call, and their frames are read only afterwards.
					GameContext.loadEffects(vector);


					GameContext.deadEffect = ie.getFrames();
					GameContext.highlightEffect = a.getFrames();


					Camera.init();


					GameContext.iconAnim = new Font("a_ico_1");
					GameContext.iconAnim.load();
					GameContext.faceAnim = new Font("a_face_1");
					GameContext.faceAnim.load();

					// Data initialisation comes last, after every image it may need; then the
					// title state is requested.
					GameContext.initData();
					sendCommand((byte) 1);
					break;

				default:
					break;
				}
				break;

			case 127:
				switch (phase)
				{
					case 1:
						// Entering the error state closes all screens and shows the waiting
						// message as a type-1 dialog.
						clearScreens();
						showMessage(GameContext.pendingMessage, (byte) 1);
						break;

					case 2:
					case 4:
					default:
						break;

					case 3:
						// Leaving it empties the message and closes the dialog with the other
						// screens.
						GameContext.pendingMessage = "";
						clearScreens();
				}
				break;
			case 12:
				// Map loading runs in steps; see onStep.
				onStep(phase);
				break;
			case 11:
				switch (phase)
				{
				case 1:
					// The server is told the map is ready once per entry; enterPending is cleared
					// so re-entering without a new map sends nothing.
					if (GameContext.enterPending)
					{
						sendAction(false, Action.mapReady());
						GameContext.enterPending = false;
					}
					// Entering the map starts a clean movement record: no queued steps, player
					// stopped, tip dismissed, old notices and effects gone, poll timer and
					// position sync restarted.
					height = 0;
					GameContext.session.player.setMoving(false);
					if (GameContext.session.player.hasPendingDialog())
					{
						closePendingDialog();
					}
					Camera.clearNotices();
					Camera.clearEffects();
					resetTimer();
					resetSync();
					break;
				case 2:
					{
						// The notice service is contacted once per session, when noticeState is 0
						// and the network loop has nothing pending; noticeState 1 stops it from
						// being asked again.
						if (GameContext.noticeState == 0 && !GameContext.loopTask.hasPending())
						{
							NoticeService.connect(GameContext.accountName, GameContext.accountPassword, GameContext.userName, GameContext.password);
							NoticeService.request(MainMIDlet.instance, GameContext.providerId, "");
							GameContext.noticeState = 1;
						}
						// A waiting notice shows its message as a dialog, or opens its link;
						// opening a link ends the frame.
						if (GameContext.noticePending)
						{
							if (!NoticeService.message.equals(""))
							{
								showMessage(NoticeService.getMessage(), (byte) 0);
								NoticeService.message = "";
								GameContext.noticePending = false;
							}
							String link;
							if ((link = NoticeService.getLink()) != null)
							{
								Draw.openUrl(MainMIDlet.instance, link);
								GameContext.noticePending = false;
								break;
							}
						}
						// The player updates every frame, even with screens open.
						GameContext.session.player.update();
						if (items.isEmpty())
						{
							GameContext.session.player.showPendingNotices();
							// Map keys act only with no screen open and the player not locked. A
							// resting player only accepts '*' and '0', so other keys do not wake
							// it.
							if (!GameContext.session.player.isLocked()
									&& (!GameContext.session.player.isResting() || keyCode == 42 || keyCode == 48))
							{
								// These are the MIDP number-key codes: 35 '#', 42 '*', 48 '0', 49
								// '1', 51 '3', 55 '7', 57 '9'. '#' and '9' do nothing while the
								// quick menu is already open.
								switch (keyCode)
								{
								case 35:
									if (!QuickMenu.isOpen())
									{
										openQuickMenu();
									}
									break;
								case 42:
									// cycles the view range: all -> far -> near -> none -> all
									switch (GameContext.viewRange)
									{
									case -1:
										GameContext.viewRange = 100;
										GameContext.showNotice("Tr\u01b0\u1eddng nh\u00ecn v\u1edbi nh\u1eefng \u0111i\u1ec1u sau \u0111\u00e2y:#ff0000T\u1ea5t c\u1ea3#");
										break;
									case 2:
										GameContext.viewRange = -1;
										GameContext.showNotice("Tr\u01b0\u1eddng nh\u00ecn v\u1edbi nh\u1eefng \u0111i\u1ec1u sau \u0111\u00e2y:#ff0000Kh\u00f4ng hi\u1ec3n th\u1ecb#");
										break;
									case 5:
										GameContext.viewRange = 2;
										GameContext.showNotice("Tr\u01b0\u1eddng nh\u00ecn v\u1edbi nh\u1eefng \u0111i\u1ec1u sau \u0111\u00e2y:#ff0000\u0110\u00f3ng#");
										break;
									case 100:
										GameContext.viewRange = 5;
										GameContext.showNotice("Tr\u01b0\u1eddng nh\u00ecn v\u1edbi nh\u1eefng \u0111i\u1ec1u sau \u0111\u00e2y:#ff0000Xa#");
										break;
									// Any viewRange other than the four known values is left as it
									// is and no notice shows.
									default:
										break;
									}
									break;
								case 48:
									focusOn(GameContext.focusTarget);
									break;
								case 49:
									openMainMenu();
									break;
								case 51:
									showMainMenu();
									break;
								case 55:
									toggleView();
									break;
								case 57:
									if (!QuickMenu.isOpen())
									{
										openMainScreen();
									}
									break;
								default:
									break;
								}
							}
						}
						// -6 and -7 are the softkey codes keyPressed passes through unmapped. The
						// left one stands up a resting player or opens the main menu, but not
						// while auto-pathing. Both end the frame early with break.
						if (keyCode == -6 && !GameContext.session.player.isAutoPathing())
						{
							if (GameContext.session.player.isResting())
							{
								standUp();
								break;
							}
							openMainMenu();
							break;
						}
						// The right softkey is not blocked by auto-pathing; it stands the player
						// up or opens the system page of the main menu.
						if (keyCode == -7)
						{
							if (GameContext.session.player.isResting())
							{
								standUp();
								break;
							}
							openSystemMenu();
							break;
						}
						// Moves are sent when the network loop is idle and either the poll
						// deadline has passed or steps are waiting. The timer then restarts, so an
						// idle player is polled about every 4 seconds.
						if (!GameContext.loopTask.hasPending()
								&& (System.currentTimeMillis() >= timerDeadline || !GameContext.pendingMoves().isEmpty()))
						{
							sendMoves();
							updateMoves(true);
							GameContext.flush();
						}
						// The map updates after the send, each frame the player is on it.
						GameContext.tileMap.update();
						// '5' or code 1004 is the confirm key, checked in this order: pending
						// dialog, resting, auto-pathing, duel, own stall, then interaction.
						if (keyCode == 53 || keyCode == 1004)
						{
							// Only one branch runs per press: a shown tip is dismissed first and
							// nothing else happens on that press.
							if (GameContext.session.player.hasPendingDialog())
							{
								closePendingDialog();
							}
							else if (GameContext.session.player.isResting())
							{
								standUp();
							}
							else if (GameContext.session.player.isAutoPathing())
							{
								String question = "h\u1ee7y b\u1ecf t\u1ef1 \u0111\u1ed9ng t\u00ecm \u0111\u01b0\u1eddng?";
								String[] options = {"D\u1eebng l\u1ea1i", "Quay l\u1ea1i"};
								Screen dialog = new ChoiceDialog(155, question, options, null, true);
								dialog.setCommandListener(this);
								dialog.show();
							}
							else if (GameContext.session.player.isDueling())
							{
								String question = "C\u00f3 n\u00ean h\u1ee7y b\u1ecf T\u1ec9 th\u00ed?";
								String[] options = {"OK", "Quay l\u1ea1i"};
								Screen dialog = new ChoiceDialog(187, question, options, null, true);
								dialog.setCommandListener(this);
								dialog.show();
							}
							else if (GameContext.session.player.isVending())
							{
								showTradeMenu();
							}
							else
							{
								// A step of cursorY pixels in the facing direction picks the tile
								// ahead. Talking is tried only while idle; if no NPC is there,
								// interact opens the menu of players nearby.
								int[] step = Direction.fromFacing(GameContext.session.player.getDirection(), cursorY);
								if (GameContext.session.player.isIdle() && tryInteract(step[0], step[1]))
								{
									GameContext.session.player.setMoving(false);
								}
								else
								{
									interact();
								}
							}
						}
						if (items.size() == 0)
						{
							int dragY = 0;
							int dragX = 0;
							int[] drag;
							if (dragX == 0 && dragY == 0)
							{
								drag = new int[] {0, 0};
							}
							else
							{
								int pointX = dragX + (GameContext.tileMap.getCameraX() - GameContext.tileMap.offsetX);
								int pointY = dragY + (GameContext.tileMap.getCameraY() - GameContext.tileMap.offsetY);
								int playerX = GameContext.session.player.x + Camera.tileWidth / 2;
								int playerY = GameContext.session.player.y + Camera.tileHeight / 2;
								if (pointX >= playerX - Camera.tileWidth / 2 && pointX <= playerX + Camera.tileWidth / 2)
								{
									drag = new int[] {0, pointY > playerY ? (int) cursorY : -cursorY};
								}
								else if (pointY >= playerY - Camera.tileHeight / 2 && pointY <= playerY + Camera.tileHeight / 2)
								{
									drag = new int[] {pointX > playerX ? (int) cursorY : -cursorY, 0};
								}
								else
								{
									int distance;
									if ((distance = (int) Draw.distance(pointX, pointY, playerX, playerY)) == 0)
									{
										drag = new int[] {0, 0};
									}
									else
									{
										int stepX = (pointX - playerX) * cursorY / distance;
										int stepY = (pointY - playerY) * cursorY / distance;
										drag = new int[] {stepX, stepY};
									}
								}
							}
							if (drag[0] != 0 || drag[1] != 0)
							{
								int[] target = clampMovement(GameContext.session.player.x, GameContext.session.player.y, drag[0], drag[1]);
								actOnTile(target[0], target[1], false);
							}
						}
						int[] move;
						// The held key becomes a step of cursorY pixels along one axis. Example:
						// moving sideways at x = 96 with 16-pixel tiles, 96 % 16 == 0, so the NPC
						// ahead is checked first; at x = 100 the step just walks.
						if ((move = Direction.fromKeys(flags, cursorY))[0] != 0 || move[1] != 0)
						{
							boolean handled = false;
							if (GameContext.session.player.x % Camera.tileWidth == 0 && move[0] != 0
									|| GameContext.session.player.y % Camera.tileHeight == 0 && move[1] != 0)
							{
								handled = tryInteract(move[0], move[1]);
							}
							if (!handled)
							{
								// Walking is clamped against the map's blocking first; a step that
								// leads into a new tile may still start an interaction through
								// actOnTile.
								int[] target = clampMovement(GameContext.session.player.x, GameContext.session.player.y, move[0], move[1]);
								actOnTile(target[0], target[1], true);
							}
						}
						// Unforced sync check: the position goes out only when enough steps or
						// time have built up.
						updateMoves(false);
						updateEntities(GameContext.groundItems);
						// the map's NPCs: a defeated monster comes back after its respawn delay
						updateEntities(GameContext.npcs);
						// The other players stand still while a full screen paused the world.
						if (!GameContext.isWorldPaused())
						updateEntities(GameContext.actors);
						// The own player and its pet are refreshed here because updateEntities
						// skips the player's id; a hidden pet is skipped.
						if (GameContext.session.player != null)
						{
							GameContext.session.player.refresh();
							GameContext.session.player.flush();
							if (!GameContext.session.player.isPetHidden() && GameContext.session.player.pet != null)
							{
								GameContext.session.player.pet.refresh();
								GameContext.session.player.pet.flush();
							}
						}
						// The automatic target check runs only when the player is fully idle, no
						// screen is open and this canvas is the current Displayable.
						if (!GameContext.session.player.hasPendingDialog() && !GameContext.session.player.isCasting()
								&& !GameContext.session.player.isResting() && GameContext.session.player.isIdle())
						{
							if (items.isEmpty() && MainMIDlet.display.getCurrent() == this
									&& GameContext.session.player.hasAutoTarget())
							{
								checkAutoTrade();
							}
						}
						break;
					}
				case 4:
					{
						// Map paint: black fill, then background, world in map coordinates, HUD on
						// top, and the skill bar last.
						fillBackground(graphics, 0);

						if (GameContext.tileMap != null)
						{
							GameContext.tileMap.drawBackground(graphics);
							Graphics g = graphics;
							Camera level1 = GameContext.tileMap;

							if (instance.items.isEmpty())
							{
								int a = 0;
								int a0 = 0;
								if (a != 0 || a0 != 0) {
									int a2 = GameContext.session.player.x + Camera.tileWidth / 2 - GameContext.tileMap.getCameraX() + level1.offsetX;
									int a3 = GameContext.session.player.y + Camera.tileHeight / 2 - GameContext.tileMap.getCameraY() + level1.offsetY;
									g.setColor(255);

									g.drawLine(a, a0, a2, a3);
									g.drawLine(a + 1, a0, a2 + 1, a3);
									g.drawLine(a + 1, a0 + 1, a2 + 1, a3 + 1);
									g.drawLine(a, a0, a2 + 1, a3 + 1);
									g.drawImage(GameContext.targetIcon, a, a0, 3);
								}
							}

							// The world is drawn shifted by the map's offset; the translate is
							// undone before the HUD so HUD coordinates stay screen-based.
							g.translate(GameContext.tileMap.offsetX, GameContext.tileMap.offsetY);

							// Shadows go down before the objects so actors stand on them.
							level1.drawShadows(g, GameContext.actors);

							// Display mode 2 leaves the ground items out.
							if (GameContext.displayMode() != 2)
							{

								level1.drawObjects(g, GameContext.groundItems);
							}

							level1.drawObjects(g, GameContext.actors);

							level1.drawEffects(g);

							if (GameContext.showNames()) level1.drawNames(g, GameContext.actors);

							g.translate(-GameContext.tileMap.offsetX, -GameContext.tileMap.offsetY);

							if (GameContext.showMiniMap())
							{
								// Canvases narrower than 200 pixels get the small mini map.
								if (mode < 200)
								{
									Camera.drawMiniMapSmall(g);
								} else
								{
									Camera.drawMiniMapLarge(g);
								}
							}

							if (GameContext.showOverlay())
							{
								Camera.drawOverlay(g);
							}

							if (GameContext.showMarkers())
							{
								level1.drawMarkers(g);
							}

							Camera.drawHud(g);


							// hudMode 2, toggled by '7', hides the status bar.
							if (GameContext.hudMode != 2)
							{
								level1.drawStatusBar(g);
							}

							// While auto-pathing, a centred line tells the player OK stops it.
							if (GameContext.session.player.isAutoPathing())
							{
								g.setColor(16711680);
								Draw.drawText(g, 0, 16711680, "T\u1ef1 t\u00ecm \u0111\u01b0\u1eddng (nh\u1ea5n OK \u0111\u1ec3 ng\u1eebng)", mode / 2, canvasHeight / 2 - Draw.lineHeight / 2, 17);
							}


							// Softkey icons show only when the map supplies them; each is centred
							// on a softkey image at its bottom corner.
							if (GameContext.tileMap.leftSoftkeyIcon != null)
							{
								Draw.drawRegion(g, GameContext.softkeyImage, 0, 0, canvasHeight, 36);
								g.drawImage(GameContext.tileMap.leftSoftkeyIcon, GameContext.softkeyImage.getWidth() / 2, canvasHeight - GameContext.softkeyImage.getHeight() / 2, 3);
							}

							if (GameContext.tileMap.rightSoftkeyIcon != null)
							{
								Draw.drawRegion(g, GameContext.softkeyImage, 2, mode, canvasHeight, 40);
								g.drawImage(GameContext.tileMap.rightSoftkeyIcon, mode - GameContext.softkeyImage.getWidth() / 2, canvasHeight - GameContext.softkeyImage.getHeight() / 2, 3);
							}

							Camera.drawNotices(g);

							// The skill bar is drawn last, over everything else on the map.
							paintSkillBar(g);
						}
						break;
					}
				case 3:
				default:
					break;
				}
				break;
			case 2:
				switch (phase)
				{
				case 1:
					// Entering the logo state starts from the first logo.
					counter = 0;
					break;

				case 2:
					// One logo is loaded per frame. OK or '5' skips straight to command 44, and
					// once both logos have been used command 44 is sent each frame until the state
					// changes.
					if (counter < logoIds.length)
					{
						if ((keyCode == 1004) || (keyCode == 53))
						{
							sendCommand((byte) 44);
						}
						else
						{
							logoImage = Draw.loadImage("/logo" + logoIds[counter] + ".png");
							counter += 1;
						}
					}
					else
					{
						sendCommand((byte) 44);

					}

					break;

				case 4:
					// The white fill and the logo draw every paint; the 1.5-second sleep inside
					// paint holds each logo on screen.
					fillBackground(graphics, 16777215);
					if (logoImage != null)
					{
						graphics.drawImage(logoImage, centerX, centerY, 3);
						Draw.sleep(1500L);
					}

					break;

				case 3:
					logoImage = null;

					break;

				default:
					return 0;
				}
				break;
			case 5:
				switch (phase)
				{
				case 1:
					// The popup covers the middle half of the width: x = centerX/2, width centerX,
					// so 44 to 132 on a 176-pixel canvas.
					currentPanel = showPopupAt(centerX / 2, baseY, centerX, 8);
					initTipsAndGraphics();

					// The login request goes out with the progress popup, which Navigator uses
					// while it waits.
					Action login = Action.login(
							GameContext.accountName, GameContext.accountPassword, "");
					Navigator.fetchWithProgress(
							GameContext.toRequest(login), currentPanel);

					break;

				case 3:
					// Leaving closes the popup and drops the tip and animation.
					currentPanel.close();
					releaseResources();
					break;
				case 4:
					fillBackground(graphics, 0);

					// No break follows, so this falls into the empty case 2 below.
					paintPanel(graphics, "\u0110\u0103ng nh\u1eadp m\u00e1y ch\u1ee7", loginButtons);
				case 2:
				default:
					break;
				}
				break;
			case 6:
				switch (phase)
				{
				case 1:
					// The server list screen opens first, and a waiting message is shown over it
					// once and then dropped.
					new ListScreen().show();

					if (GameContext.pendingMessage != null)
					{
						showMessage(GameContext.pendingMessage, (byte) 0);
						GameContext.pendingMessage = null;
					}
					break;

				case 3:
					clearScreens();
					break;

				case 4:
					break;

				default:
					return 0;
				}
				break;


			case 13:
				switch (phase)
				{
				case 1:
					// Action 7 is sent as a blocking call, so this entry waits until GameContext
					// is idle before the popup appears.
					Action haveOp = new Action((short) 7);
					instance.sendAction(true, haveOp);

					currentPanel = showPopup();
					break;

				case 3:
					// Leaving closes every screen and forgets queued and held keys.
					clearScreens();
					resetInput();
				case 2:
				case 4:
				default:
					break;
				}
				break;
			case 15:
				switch (phase)
				{
				case 1:
					// Character select starts with no selected role and no player, and clears the
					// session.
					GameContext.selectedRole = null;
					height = 0;
					GameContext.clearSession();
					GameContext.session.player = null;
					CharacterSelectScreen charScreen = new CharacterSelectScreen();
					charScreen.show();
					break;
				case 2:
				default:
					break;

				case 3:
					clearScreens();
					break;

				case 4:

					fillBackground(graphics, 0);
				}
				break;

			case 19:
				switch (phase)
				{
				case 1:
					logo = null;

					// Entities from an earlier map are dropped before the enter-game request goes
					// out.
					GameContext.session.entities.removeAllElements();

					Message request = GameContext.enterGameRequest();
					GameContext.send(request);

					// The popup is shown after the request is sent; then the player state is reset
					// and the tip chosen.
					currentPanel = showPopupAt(centerX / 2, baseY, centerX, 8);
					GameContext.session.player.resetState();
					initTipsAndGraphics();
					break;

				case 2:
					break;

				case 3:
					clearScreens();
					releaseResources();
					break;

				case 4:
					paintPanel(graphics, "\u0110\u0103ng nh\u1eadp game", loginButtons);
					break;
				}
				break;
			case 20:
				switch (phase)
				{
				case 1:
					// The battle takes the canvas alone: all screens are closed before it is
					// shown.
					clearScreens();
					battle.show();
					break;
				case 2:
					// Each frame only makes sure the battle is still on the stack; the battle runs
					// from its own handleKey.
					updateBattle();
					break;
				case 3:
					// Leaving an unfinished battle finishes it and sends the music setting, the
					// sound setting and the result in one non-blocking batch, in that order.
					if ((battle != null) && (!battle.finished))
					{
						battle.finish();

						Action musicSetting = Action.setting(1, (byte) (GameContext.musicOn ? 1 : 0));
						Action soundSetting = Action.setting(0, (byte) (GameContext.soundOn ? 1 : 0));
						Action result = Action.battleResult(battle);
						sendActions(false, new Action[] { musicSetting,
												soundSetting,
												result });
					}
					// The battle's stats are saved and its screen removed before the map is marked
					// for redraw.
					finishBattle(battle);
					GameContext.tileMap.needsRefresh = true;
					// The battle's reply action is handled only after battle is null, so whatever
					// it triggers finds no battle in progress.
					Action resultMessage = battle.pendingAction;
					battle = null;
					if (resultMessage != null) resultMessage.handle();
					GameContext.session.player.setMoving(false);
					break;
				default:
					break;
				}
				break;

			case 21:
				switch (phase)
				{
				case 1:
					clearScreens();
					// Battle loading shows the same progress panel as the other loading states.
					currentPanel = showPopupAt(centerX / 2, baseY, centerX, 8);
					initTipsAndGraphics();
					break;

				case 2:
					// Map and battle are set up in the first update frame, then command 20 is
					// sent.
					GameContext.tileMap.prepareBattle();
					battle.setupBattle();
					sendCommand((byte) 20);
					break;

				case 3:
					releaseResources();
					break;

				case 4:
					paintPanel(graphics, "T\u1ea3i chi\u1ebfn \u0111\u1ea5u", loginButtons);
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (phase)
				{
				case 1:
					// The login screen opens with the saved account and password, and reports to
					// onCommand through onLoginCommand.
					Screen loginScreen = new LoginScreen(GameContext.accountName, GameContext.accountPassword);
					loginScreen.setCommandListener(this);
					loginScreen.show();
					break;
				case 3:
					clearScreens();
					break;
				default:
					break;
				}
				break;
			case 7:
				switch (phase)
				{
				case 1:
					// The server list request carries the account and password typed on the login
					// screen.
					GameContext.send(GameContext.serverListRequest(GameContext.accountName, GameContext.accountPassword));
					currentPanel = showPopup();
					break;
				case 3:
					clearScreens();
					break;
				case 4:
					fillBackground(graphics, 0);
					break;
				default:
					break;
				}
				break;
			case 99:
				return 99;
			default:
				break;
		}

		return 0;
	}

    /**
     * Shows the next bottom tip at most once per TICK_INTERVAL_MS. Once that time has passed the
     * current tip is hidden even when nothing is queued, so each tip stays at least a second. A
     * tip taken at 10000 ms stays until the first call at or after 11000 ms.
     */
    public final void refreshTip() {
        if (System.currentTimeMillis() < lastTick + TICK_INTERVAL_MS) {
            return;
        }
        // Cleared before the queue is checked, so an empty queue hides the tip.
        menuItems = null;
        Vector pending = GameContext.pendingMessages();
        if (pending.size() == 0) {
            return;
        }
        // The time is taken only when a new tip is shown.
        lastTick = System.currentTimeMillis();
        MenuItem item = (MenuItem)pending.elementAt(0);
        // The first pending MenuItem is wrapped to the screen width.
        menuItems = item.expand(mode);
        if (menuItems != null) {
            scrollOffset = 0;
            for (int idx = 0; idx < menuItems.length; idx++) {
                // The heights of the wrapped lines are summed so paint can raise the panel by that
                // much.
                scrollOffset += menuItems[idx].height;
            }
        }
        // The tip leaves the queue once taken.
        pending.removeElementAt(0);
    }

    /**
     * Scrolls the first pending ticker line left 6 pixels per frame. Example: width 120 on a
     * 176-pixel canvas needs 176 - 6n < -120, so n = 50 frames, about 2.5 s.
     */
    public final void scrollTicker() {
        Vector pending = GameContext.pendingPanels();
        if (pending.size() == 0) {
            return;
        }
        Object obj = pending.elementAt(0);
        MenuItem item = (MenuItem)obj;
        infoOffset -= 6;
        // Once its right end has passed the left edge, the line leaves the queue and the next one
        // starts at the right edge.
        if (infoOffset < -item.width) {
            pending.removeElementAt(0);
            infoOffset = mode;
        }
    }
    
    /**
     * Prepares a loading panel: opens animation 1 from the saved font data and wraps one random
     * line of /tips.dat to the panel's width.
     */
    private void initTipsAndGraphics() {
        byte[] fontData = Font.readSave();
        Font font = Font.fromBytes(fontData);
        assets = font.open(1, false);
        // Frame -1 is set on the animation before paintPanel first draws it.
        assets.setFrame(-1);
        
        if (++animFrame > 10000) {
            animFrame = 0;
        }
        
        // With no tips file, or an empty one, loginButtons keeps its old value.
        String[] tips = Draw.readLines("/tips.dat");
        if (tips != null && tips.length > 0) {
            String tip = tips[Draw.randomIndex(tips.length)];
            // Width of the panel box minus a margin: on a 176-pixel canvas (176/10 << 3) - 4 = 136
            // - 4 = 132, within the box paintPanel draws.
            int width = (mode / 10 << 3) - 4;
            loginButtons = new MenuItem(tip).expand(width);
        }
    }

    /**
     * Drops what initTipsAndGraphics made, so paintPanel draws no tip and no animation after the
     * state is left.
     */
    private void releaseResources() {
        assets = null;
        loginButtons = null;
    }

    /**
     * Phases of map loading (state 12). Each update frame advances the sequence in panelY by at
     * most one step. Step 3 sends command 11 on every frame until the map state takes over.
     */
    private void onStep(int step) {
        switch (step) {
            case STATE_ACTIVE:
                this.paintPanel(graphics, "T\u1ea3i b\u1ea3n \u0111\u1ed3", this.loginButtons);
                break;
            case 1:
                // Entering: progress popup, step 0, a fresh tip, and the network queues are
                // cleared.
                currentPanel = this.showPopupAt(centerX / 2, this.baseY, centerX, 8);
                this.panelY = 0;
                this.initTipsAndGraphics();
                GameContext.clearNetwork();
                break;
            case 2:
                if (GameContext.tileMap != null) {
                    // Nothing happens until GameContext.tileMap exists.
                    switch (this.panelY) {
                        case 0:
                            // Step 0 resets the map and resumes the world, then queues the map's
                            // resource names for download.
                            GameContext.tileMap.reset();
                            GameContext.resumeWorld();
                            String[] names;
                            if ((names = GameContext.tileMap.takeStrings()) != null) {
                                for (int idx = 0; idx < names.length; ++idx) {
                                    GameContext.addName(names[idx]);
                                }
                            }

                            ++this.panelY;
                            break;
                        case 1:
                            // Step 1 fetches one queued download per frame with the progress
                            // popup, and moves on only when nothing is left.
                            if (GameContext.pendingDownloads().isEmpty()) {
                                ++this.panelY;
                            } else {
                                Navigator.fetchWithProgress(GameContext.takeMessage(true), currentPanel);
                            }
                            break;
                        case 2:
                            // Step 2 runs only when the NPC list exists; it refreshes the NPCs and
                            // queues every resource their scripts name.
                            if (GameContext.npcs != null) {
                                GameContext.refreshNpcs(GameContext.npcs);

                                // Queue the script resources of every active NPC
                                for (int idx = 0; idx < GameContext.npcs.size(); ++idx) {
                                    Npc npc;
                                    // Only NPCs whose enabled is non-zero are queued. An NPC
                                    // without script data queues its own "<fileName>.s"; one with
                                    // data queues each line of it.
                                    if ((npc = (Npc)GameContext.npcs.elementAt(idx)).enabled != 0) {
                                        if (npc.getScript().data == null) {
                                            GameContext.addName(npc.fileName + ".s");
                                        } else {
                                            Vector lines;
                                            if ((lines = npc.getScript().lines()) != null) {
                                                for (int line = 0; line < lines.size(); ++line) {
                                                    GameContext.addName((String)lines.elementAt(line));
                                                }
                                            }
                                        }

                                        npc.moveTo(0, 0, -1, npc.getDirection() == 0);
                                    }
                                }

                                // Queue the script resources of every unit group
                                if (GameContext.unitGroups != null) {
                                    Enumeration groups = GameContext.unitGroups.elements();
                                    while (groups.hasMoreElements()) {
                                        // Each unit group is an Actor array that may hold nulls.
                                        // Every non-null unit's script is loaded by file name, and
                                        // missing data queues "<name>.s" the same way as for NPCs.
                                        Actor[] group = (Actor[])groups.nextElement();
                                        for (int idx = 0; idx < group.length; ++idx) {
                                            if (group[idx] != null) {
                                                Font script;
                                                (script = new Font(group[idx].fileName)).load();
                                                if (script.data == null) {
                                                    GameContext.addName(script.name + ".s");
                                                } else {
                                                    Vector lines;
                                                    if ((lines = script.lines()) != null) {
                                                        for (int line = 0; line < lines.size(); ++line) {
                                                            GameContext.addName((String)lines.elementAt(line));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The step advances even when there were no NPCs.
                            ++this.panelY;
                            break;
                        case 3:
                            // The map is marked finished before the map state is requested.
                            GameContext.tileMap.finished = true;
                            this.sendCommand((byte) 11);
                    }    
                }
                break;
            case 3:
                currentPanel.close();
                this.releaseResources();
        }

    }

    /**
     * Fills the account name and key from a stored package record, read as a UTF name, a boolean
     * that is skipped, then a UTF key.
     */
    private static void loadServerConfig() {
        byte[] data;
        // A null result leaves the account untouched.
        if ((data = Draw.readPackage("mmo2", "\u0110\u01b0\u1ee3c vi\u1ec7t h\u00f3a b\u1edfi sampleuser(^^)", "mi.MainMidlet")) == null) {
            return;
        }
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input;
            String name = (input = new DataInputStream(byteStream)).readUTF();
            input.readBoolean();
            String key = input.readUTF();
            // The stored account is used only when none is set yet and the record's name is not
            // empty; a name of spaces counts as none.
            if ((GameContext.accountName == null || GameContext.accountName.trim().length() <= 0) && name != null && name.length() > 0) {
                GameContext.accountName = name;
                GameContext.accountPassword = key;
            }
        } catch (IOException e) {
            // On a read error the trace is printed and whatever was already set stays.
            e.printStackTrace();
        }
    }

    /**
     * Fills the screen with a flat colour and centres the title image on it when loaded.
     */
    public final void paintOverlay(Graphics g) {
        fillBackground(g, 14607335);
        if (this.logo != null) {
            g.drawImage(this.logo, centerX, centerY, 3);
        }

    }

    /**
     * Draws the loading screen: a filled background, tiled rows with colour bands, a bordered box
     * with the game title, up to three tip lines, the state's title at the bottom, and the loading
     * animation.
     */
    private void paintPanel(Graphics graphics, String title, MenuItem[] entries) {
        fillBackground(graphics, 1659986);
        Screen.drawFrame(graphics);
        // Example at height 208: stripeHeight 29 and band height 29 * 5 / 9 = 16.
        int stripeHeight = getHeight() / 7;
        int y = stripeHeight * 5 / 9;
        // One tile more than fits covers the remainder: width 176 with 32-pixel tiles gives 176/32
        // + 1 = 6.
        int tilesX = getWidth() / GameContext.backgroundTile.getWidth() + 1;
        // The loop runs to the larger count so bands and tiles share it; each is guarded by its
        // own bound.
        int maxIndex = tilesX > bandColors.length ? tilesX : bandColors.length;
        for (int idx = 0; idx < maxIndex; idx++) {
            if (idx < bandColors.length) {
                graphics.setColor(bandColors[idx]);
                graphics.fillRect(0, stripeHeight + y * idx, getWidth(), y);
                // Bands stack downward from the top tile row and upward from the bottom one.
                graphics.fillRect(0, getHeight() - stripeHeight - y * (idx + 1), getWidth(), y);
            }
            if (idx < tilesX) {
                // The top tile row hangs above stripeHeight (bottom-anchored); the bottom row
                // starts at height - stripeHeight.
                Draw.drawTile(graphics, GameContext.backgroundTile, idx * GameContext.backgroundTile.getWidth(), stripeHeight, Graphics.BOTTOM|Graphics.LEFT);
                Draw.drawTile(graphics, GameContext.backgroundTile, idx * GameContext.backgroundTile.getWidth(), getHeight() - stripeHeight, 0);
            }
        }
        // The box starts a tenth of the width in and is eight tenths wide: 17 and 136 on a
        // 176-pixel canvas.
        int box = mode / 10;
        // The box is centred vertically: centerY - barHeight/2, e.g. 104 - 26 = 78.
        int top = centerY - barHeight / 2;
        int width = box << 3;
        graphics.setColor(barColors[1]);
        graphics.drawRect(box, top, width, barHeight - 1);
        graphics.setColor(barColors[2]);
        graphics.drawRect(box + 1, top + 1, width - 2, barHeight - 3);
        graphics.setColor(4076588);
        // Header strip one line high for the title; the body below is three lines high.
        graphics.fillRect(box + 2, top + 2, width - 3, Draw.lineHeight);
        graphics.setColor(barColors[0]);
        graphics.drawString("B\u00e1 V\u01b0\u01a1ng", centerX, top + 2, Graphics.TOP|Graphics.HCENTER);
        graphics.setColor(barColors[3]);
        graphics.fillRect(box + 2, top + 2 + Draw.lineHeight, width - 3, Draw.lineHeight * 3);
        if (entries != null) {
            graphics.setColor(barColors[4]);
            for (int idx = 0; idx < entries.length; idx++) {
                // Entry idx goes on body line idx + 1, so three entries fill the body.
                entries[idx].draw(graphics, box + 4, top + 2 + Draw.lineHeight * (idx + 1), Graphics.TOP|Graphics.LEFT);
            }
        }
        // The state's title sits on the bottom edge, centred.
        Draw.drawText(graphics, Color5, Color2, title, centerX, canvasHeight, Graphics.BOTTOM|Graphics.HCENTER);
        // The animation advances only when the panel is painted.
        if (assets != null) {
            assets.update();
            assets.draw(graphics, centerX, baseY - 2);
        }
    }

    /**
     * Sets the pet's readyToFight to true when any of its first three equipment slots holds an
     * item of category 0, else false, then updates the camera. The break at the first match keeps
     * the true; otherwise the last slot checked leaves false.
     */
    public static void refreshHeroFlags() {
        if (GameContext.session.player.pet != null) {
            for (int i = 0; i < 3; i++) {
                if (GameContext.session.player.pet.equipment[i] != null) {
                    Item effect = (Item)GameContext.session.player.pet.equipment[i].item;
                    if (effect.category == 0) {
                        GameContext.session.player.pet.readyToFight = true;
                        break;
                    }

                    GameContext.session.player.pet.readyToFight = false;
                } else {
                    GameContext.session.player.pet.readyToFight = false;
                }
            }
        }
        // The camera updates even with no pet.
        Camera.updateCamera();
    }

    /**
     * Sets the player's readyToFight to true when any of the first 16 inventory slots holds a
     * category-0 item that has not expired, else false, then refreshes the camera; the same break
     * pattern as refreshHeroFlags.
     */
    public static void refreshEquipFlags() {
        for (int i = 0; i < 16; i++) {
            if (GameContext.session.player.inventory[i] != null) {
                Item effect = (Item)GameContext.session.player.inventory[i].item;
                if (effect.category == 0 && !effect.isExpired()) {
                    GameContext.session.player.readyToFight = true;
                    break;
                }

                GameContext.session.player.readyToFight = false;
            } else {
                GameContext.session.player.readyToFight = false;
            }
        }
        Camera.refreshCamera();
    }

    // Directions: 0 right, 1 left, 2 down, 3 up
    private int[] clampMovement(int x, int y, int dx, int dy) {
        // Free pixels before a block in the direction of each axis of the step; an axis without
        // movement stays 0.
        int freeX = 0;
        int freeY = 0;
        // distanceToBlockFor gets the direction as 0 right, 1 left, 2 down, 3 up.
        if (dx != 0) {
            freeX = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, dx > 0 ? 0 : 1);
        }
        if (dy != 0) {
            freeY = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, dy > 0 ? 2 : 3);
        }
        int stepX = 0;
        int stepY = 0;
        // When neither axis can move, the code looks for a gap to slide into along the other axis,
        // choosing by the larger component of the step.
        if (freeX == 0 && freeY == 0) {
            // Fully blocked: try to slide sideways around the obstacle
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx == 0) {
                    return new int[]{0, 0};
                }
                // The probe point is one view width ahead of the player in the direction of the
                // step.
                int probeX = x + (dx < 0 ? -Camera.viewWidth : Camera.viewWidth);
                int upGap;
                int upClear;
                // A gap above the probe is dropped when the player cannot move up at all, or
                // cannot move as far as the gap; the same holds below.
                if ((upGap = GameContext.tileMap.distanceToBlock(probeX, y, 3)) != -1 && ((upClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 3)) == 0 || upClear < upGap)) {
                    upGap = -1;
                }
                int downGap;
                int downClear;
                if ((downGap = GameContext.tileMap.distanceToBlock(probeX, y, 2)) != -1 && ((downClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 2)) == 0 || downClear < downGap)) {
                    downGap = -1;
                }
                // With no usable gap on either side the step becomes nothing.
                if (upGap == -1 && downGap == -1) {
                    return new int[]{0, 0};
                }
                // The nearer gap wins, and equal gaps go down. A slide is at most a quarter view:
                // view height 16, gaps 3 up and 10 down give {0, -3}; gaps 12 up and none down
                // give {0, -4}.
                if (upGap != -1 && upGap < downGap || downGap == -1) {
                    return new int[]{0, -Math.min(Camera.viewHeight / 4, upGap)};
                }
                return new int[]{0, Math.min(Camera.viewHeight / 4, downGap)};
            }
            // Same for a mainly vertical step: the probe is one view height ahead, and gaps are
            // sought left and right.
            if (dy == 0) {
                return new int[]{0, 0};
            }
            int probeY = y + (dy < 0 ? -Camera.viewHeight : Camera.viewHeight);
            int leftGap;
            int leftClear;
            if ((leftGap = GameContext.tileMap.distanceToBlock(x, probeY, 1)) != -1 && ((leftClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 1)) == 0 || leftClear < leftGap)) {
                leftGap = -1;
            }
            int rightGap;
            int rightClear;
            if ((rightGap = GameContext.tileMap.distanceToBlock(x, probeY, 0)) != -1 && ((rightClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 0)) == 0 || rightClear < rightGap)) {
                rightGap = -1;
            }
            if (leftGap == -1 && rightGap == -1) {
                return new int[]{0, 0};
            }
            if (leftGap != -1 && leftGap < rightGap || rightGap == -1) {
                return new int[]{-Math.min(Camera.viewWidth / 4, leftGap), 0};
            }
            return new int[]{Math.min(Camera.viewWidth / 4, rightGap), 0};
        }
        // Each axis moves no more than its free distance. Example: dx = 6 with freeX 4 gives 4; dx
        // = -6 with freeX 10 gives -6. A diagonal with freeX 0 and freeY 5 gives {0, 5}.
        if (dx != 0) {
            stepX = (dx < 0 ? -1 : 1) * Math.min(Math.abs(dx), Math.abs(freeX));
        }
        if (dy != 0) {
            stepY = (dy < 0 ? -1 : 1) * Math.min(Math.abs(dy), Math.abs(freeY));
        }
        return new int[]{stepX, stepY};
    }

    /**
     * Draws a column of the player's skills at the right edge, below the map header when there is
     * one, one row per skill rowHeight apart.
     */
    private static void paintSkillBar(Graphics graphics) {
        Actor player;
        if ((player = GameContext.session.player).skills == null) {
            return;
        }
        int top = 2;
        if (GameContext.tileMap.headerImage != null) {
            // With a header image the column starts below the header image, its y and two text
            // lines.
            top = 2 + (GameContext.tileMap.headerY + (Draw.lineHeight << 1)) + GameContext.tileMap.headerImage.getHeight();
        }
        for (int idx = 0; idx < player.skills.length; idx++) {
            Skill skill = player.skills[idx];
            int itemRight = mode - GameContext.slotFrame.getWidth();
            int skillY = top + idx * rowHeight;
            graphics.drawImage(GameContext.slotFrame, mode, skillY, Graphics.TOP|Graphics.RIGHT);
            // Icon backgrounds exist for iconId 1 to 8; any other iconId draws none.
            if (skill.iconId - 1 >= 0 && skill.iconId - 1 < GameContext.iconBackgrounds.length) {
                graphics.drawImage(GameContext.iconBackgrounds[skill.iconId - 1], itemRight + GameContext.slotFrame.getWidth() / 2, skillY + GameContext.slotFrame.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            }
            // Skill images are loaded from images.pak on first use and cached by skillId - 1, so
            // skillId must be at least 1 and within skillImages.
            if (GameContext.skillImages[skill.skillId - 1] == null) {
                GameContext.skillImages[skill.skillId - 1] = ResourceLoader.loadImage("/images.pak", "/skill_" + skill.skillId + ".png");
            }
            graphics.drawImage(GameContext.skillImages[skill.skillId - 1], itemRight + GameContext.slotFrame.getWidth() / 2, skillY + GameContext.slotFrame.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            // Only status ids 0 and 1 have an icon, loaded on first use like the skill images.
            if (skill.statusId >= 0 && skill.statusId <= 1) {
                if (GameContext.statusImages[skill.statusId] == null) {
                    GameContext.statusImages[skill.statusId] = ResourceLoader.loadImage("/images.pak", "/sta_" + skill.statusId + ".png");
                }
                graphics.drawImage(GameContext.statusImages[skill.statusId], itemRight, skillY, Graphics.TOP|Graphics.RIGHT);
            }
        }
    }

    /**
     * Menu of the player's own stall; dialog 120 is handled in onCommand, where rows 0 and 1 open
     * the stall screen and row 2 closes the stall.
     */
    private void showTradeMenu() {
        String[] menuItems = new String[]{ "Xem gian h\u00e0ng", "gian h\u00e0ng", "K\u1ebft th\u00fac gian h\u00e0ng c\u1ee7a ", "Quay l\u1ea1i" };
        ChoiceDialog panel = new ChoiceDialog(120, menuItems, true);
        panel.showLabels = true;
        panel.setCommandListener(this);
        panel.show();
    }

    /**
     * Dialog 83; onCommand answers any row but back with player action 5.
     */
    private void showRespawnMenu() {
        String[] menuItems = new String[]{ "Tr\u1edf l\u1ea1i \u0111i\u1ec3m h\u1ed3i sinh", "Quay l\u1ea1i" };
        ChoiceDialog panel = new ChoiceDialog(83, menuItems, true);
        showWindow(panel);
    }

    /**
     * Looks for a kind-1 NPC of the player's group within Draw.distance 8. If the player can act
     * and has action points, the server gets a blocking encounter request for it; otherwise a
     * local battle is built and battle loading is requested.
     */
    private void checkAutoTrade() {
        // NPCs are scanned from the last to the first.
        for (int idx = GameContext.npcs.size() - 1; idx >= 0; idx--) {
            Npc npc;
            if ((npc = (Npc)GameContext.npcs.elementAt(idx)) != null && npc.isAlive() && npc.kind == 1 && npc.getGroup() == GameContext.session.player.getGroup() && Draw.distance(npc.tileX(), npc.tileY(), GameContext.session.player.tileX(), GameContext.session.player.tileY()) < 8 && npc.skillIds != null && npc.skillIds.length > 0) {
                // A server encounter does not end the scan; only a local battle returns.
                if (GameContext.session.player.canAct() && GameContext.session.player.getActionPoints() > 0) {
                    this.sendAction(true, Action.encounter((byte)1, (int)npc.skillIds[0], (byte)npc.level));
                } else {
                    BattleScreen panel;
                    if ((panel = buildAction(npc, 0)) != null) {
                        this.sendCancel();
                        // Before battle loading, the current action is cancelled and the player
                        // marked busy.
                        GameContext.session.player.setBusy(true);
                        battle = panel;
                        this.sendCommand((byte) EVENT_TYPE_BATTLE);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends action (16, 1) without blocking; used to stand up, to call off a duel and before a
     * local battle.
     */
    private void sendCancel() {
        this.sendAction(false, Action.cancelAction((byte)16, (byte)1));
    }

    /**
     * Builds a 20-slot battle against the unit group named by the NPC's skillIds[idx]. Returns
     * null for NPC kinds other than 1 and 5, an NPC without skillIds, an idx past them, or a
     * template with no units.
     */
    private static BattleScreen buildAction(Npc npc, int idx) {
        if (npc != null && (npc.kind == 1 || npc.kind == 5)) {
            // Slot 15 holds the player and slot 14 the pet; enemies fill slots from 0 upward.
            Actor[] units = new Actor[20];
            Actor hero = GameContext.session.player;
            units[15] = hero;
            ChannelGroup pet = GameContext.session.player.pet;
            // A pet joins only when it is alive and its tiredness is below 100.
            if (pet != null && !pet.isDead() && pet.tiredness < 100) {
                units[14] = GameContext.session.player.pet;
            }
            Actor[] group;
            group = null;
            if (npc.kind == 1 || npc.kind == 5) {
                if (npc.skillIds != null) {
                    if (idx >= npc.skillIds.length) {
                        return null;
                    }
                    short templateId = npc.skillIds[idx];
                    group = GameContext.findUnits(templateId);
                }
            }
            if (group == null) {
                return null;
            }
            // The group is copied into the first slots, so a group of more than 14 entries reaches
            // slots 14 and 15.
            System.arraycopy(group, 0, units, 0, group.length);
            BattleScreen panel = new BattleScreen(npc.skillIds[idx], units, npc.level);
            return panel;
        }
        return null;
    }

    /**
     * Inserts a nearby actor so members of one group stay together and actors related to the
     * player come first.
     */
    private static void insertSorted(Vector vector, Actor2 unit) {
        if (vector == null || unit == null) {
            return;
        }
        int size = vector.size();
        // The first actor, and any actor that is not valid, go to the end.
        if (size == 0 || !unit.isValid()) {
            vector.addElement(unit);
            return;
        }
        // An actor related to the player goes to the front, or just behind the lead when the lead
        // is of its group and in front.
        if (GameContext.session.player.isRelatedTo(unit)) {
            Actor2 lead = (Actor2)vector.elementAt(0);
            if (lead.isSameGroup(unit) && lead.isFront()) {
                vector.insertElementAt(unit, 1);
            } else {
                vector.insertElementAt(unit, 0);
            }
            return;
        }
        // Otherwise the actor goes next to the first entry of its group (behind it when that entry
        // is in front), or before the first invalid entry; with neither it is appended.
        for (int idx = 0; idx < size; idx++) {
            Actor2 current = (Actor2)vector.elementAt(idx);
            if (!current.isValid()) {
                vector.insertElementAt(unit, idx);
                return;
            }
            if (current.isSameGroup(unit)) {
                if (current.isFront()) {
                    vector.insertElementAt(unit, idx + 1);
                } else {
                    vector.insertElementAt(unit, idx);
                }
                return;
            }
        }
        // No group entry and no invalid entry was found, so the actor goes last.
        vector.addElement(unit);
    }


    /**
     * Builds dialog 53, listing the players within two tiles with the player's own team actions
     * first; the result goes to handleSquadChoice.
     */
    private void showGroupMenu() {
        Vector leaders = new Vector();
        Vector nearby = new Vector();
        int count = GameContext.actors.size();
        // Null entries in the actor list are skipped.
        for (int j = 0; j < count; j++) {
            Actor2 combatant;
            if ((combatant = (Actor2) GameContext.actors.elementAt(j)) == null) {
                continue;
            }
            int x = Draw.distance(combatant.tileX(), GameContext.session.player.tileX());
            int y = Draw.distance(combatant.tileY(), GameContext.session.player.tileY());
            // Actors more than two tiles away on either axis are left out.
            if (x > 2 || y > 2) continue;
            insertSorted(nearby, combatant);
            // Leaders are also collected, so members can be numbered by their leader's place in
            // that list.
            if (!combatant.isLeader()) continue;
            leaders.addElement(combatant);
        }

        Actor2 leader = null;
        // Counts rows: the nearby actors plus back, plus the team rows that apply.
        int entryCount = nearby.size();
        int totalCount = entryCount;

        if (GameContext.session.player.inGroup()) {
            leader = GameContext.findActor(GameContext.session.player.leaderId);
            // In a team, a non-leader with a known leader, or one following, gets back,
            // follow/stop and leave (3); everyone else in a team gets back and leave (2). Outside
            // a team only back is added.
            totalCount = !GameContext.session.player.isLeader() && (leader != null || GameContext.session.player.isFollowing()) ? totalCount + 3 : totalCount + 2;
        } else {
            totalCount++;
        }

        // A player who can disband gets one row more.
        if (GameContext.session.player.canDisband()) {
            totalCount++;
        }

        String[] labels = new String[totalCount];
        Object[] actors = new Object[totalCount];
        labels[0] = "Quay l\u1ea1i";
        actors[0] = null;
        // With only the back row there is nobody near and no team, so the row reads as "none"
        // instead.
        if (totalCount == 1) {
            labels[0] = "Kh\u00f4ng c\u00f3";
        }

        int slot = 1;
        // Example: a following non-leader with two actors near who cannot disband has 5 rows:
        // back, stop following, leave, then the two actors at 3 and 4.
        if (GameContext.session.player.inGroup() && GameContext.session.player.isFollowing() && !GameContext.session.player.isLeader()) {
            labels[slot] = "D\u01b0\u0300ng \u0111i theo";
            actors[slot] = GameContext.session.player;
            slot++;
        } else if (GameContext.session.player.inGroup() && !GameContext.session.player.isFollowing() && !GameContext.session.player.isLeader() && leader != null) {
            labels[slot] = "B\u0103\u0301t \u0111\u00e2\u0300u theo";
            actors[slot] = GameContext.session.player;
            slot++;
        }

        if (GameContext.session.player.inGroup()) {
            labels[slot] = "tho\u00e1t kh\u1ecfi nh\u00f3m";
            actors[slot] = GameContext.session.player;
            slot++;
        }

        if (GameContext.session.player.canDisband()) {
            labels[slot] = "H\u1ee7y b\u1ecf";
            actors[slot] = GameContext.session.player;
            slot++;
        }

        // Actors start after the fixed rows, keeping their order from insertSorted.
        for (int k = 0; k < entryCount; k++) {
            Actor2 member = (Actor2) nearby.elementAt(k);
            int index = k + slot;
            StringBuffer entry = new StringBuffer();
            if (member.hasStall()) {
                entry.append("\u3011 \u3010Stall");
            }
            if (member.inGroup()) {
                if (member.isLeader()) {
                    if (GameContext.session.player.isHostileTo(member)) {
                        // A hostile leader gets the #ff0000 colour mark before its tag.
                        entry.append("#ff0000");
                    }
                    entry.append("\u0110\u1ed9i tr\u01b0\u1edfng");
                } else if (GameContext.session.player.isHostileTo(member)) {
                    entry.append("#ff0000\u3010\u0110\u1ed3ng \u0111\u1ed9i");
                } else {
                    entry.append("Nh\u00f3m");
                }
                int groupIndex;
                // A member's tag carries its leader's 1-based place among the leaders near, so
                // members of the second leader read "Nhóm2".
                if ((groupIndex = indexInGroup(leaders, member)) > 0) {
                    entry.append(groupIndex);
                }
                entry.append("\u3011");
            }
            // Each label ends with name(level), e.g. "Nhóm2】Ann(30)".
            entry.append(member.name);
            entry.append("(");
            entry.append(member.level);
            entry.append(")");
            labels[index] = entry.toString();
            actors[k + slot] = member;
        }

        Screen dialog;
        (dialog = new ChoiceDialog(53, labels, actors, true)).setCommandListener(this);
        // The actors ride along as the dialog's item objects; the fixed rows carry the player.
        dialog.show();
    }

    /**
     * Returns the 1-based position of the first entry sharing the actor's leaderId, or 0 when none
     * matches or the list is empty.
     */
    private static int indexInGroup(Vector vector, Actor2 combatant) {
        if (vector == null || vector.size() == 0 || combatant == null) {
            return 0;
        }
        for (int i = 0; i < vector.size(); i++) {
            Actor2 actor;
            if ((actor = (Actor2) vector.elementAt(i)).leaderId == combatant.leaderId) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Restarts the map poll: moves go out at the latest syncInterval (4000 ms) from now.
     */
    private static void resetTimer() {
        timerDeadline = System.currentTimeMillis() + syncInterval;
    }

    /**
     * Turns a pixel step into a walk order for the tile it leads into, or stops auto-move when the
     * step is zero.
     */
    private void actOnTile(int tileX, int tileY, boolean allowBattle) {
        // A zero step stops automatic movement and queues nothing.
        if (tileX == 0 && tileY == 0) {
            GameContext.session.player.setAutoMove(false);
            return;
        }

        Player player;
        // Nothing is queued while the player still has messages to send, or cannot move yet; a
        // step is simply lost.
        if (!(player = GameContext.session.player).isMessageQueueEmpty()) {
            return;
        }

        if (!player.canMoveNow()) {
            return;
        }

        // The callers pass the step in pixels: the walk goes to the tile that step leads into.
        int tx = (player.x + tileX + (tileX > 0 ? Camera.tileWidth - 1 : 0)) / Camera.tileWidth;
        // Rounds toward the step. With 16-pixel tiles at x = 96: +6 gives (96+6+15)/16 = 7, -6
        // gives 90/16 = 5, and 0 stays 6.
        int ty = (player.y + tileY + (tileY > 0 ? Camera.tileHeight - 1 : 0)) / Camera.tileHeight;
        // The target tile is set before the interaction check, so it holds even when an NPC there
        // starts a dialog.
        player.setTarget(Combatant.encodeTile(tx, ty));
        // Only held-key walking passes allowBattle; an NPC in the way then opens its dialog
        // instead of the walk.
        if (allowBattle && tryInteract(tileX, tileY)) {
            return;
        }

        // The move is queued on the player, which sends it.
        player.queueAction(Action.moveTo(player.id, tx, ty, player.entityType));
        // Each step counts toward the sync forced at cellSize steps.
        height++;
    }

    /**
     * Looks for an NPC on the tile ahead and opens what it offers; returns true whenever one was
     * found. Roles 1 and 4 and hidden NPCs are passed over.
     */
    private boolean tryInteract(int tileX, int tileY) {
        // The callers pass a step in pixels: the tile looked at is the one that step leads into.
        tileX = GameContext.session.player.tileX() + (tileX > 0 ? 1 : tileX < 0 ? -1 : 0);
        tileY = GameContext.session.player.tileY() + (tileY > 0 ? 1 : tileY < 0 ? -1 : 0);
        // The player decides which tiles around the one ahead count; the first qualifying NPC
        // among them wins.
        int[][] neighbors = GameContext.session.player.neighborTiles(tileX, tileY);

        for (int i = 0; i < neighbors.length; i++) {
            Npc npc;
            if ((npc = GameContext.getNpcAt(neighbors[i][0], neighbors[i][1])) != null && npc.role != 1 && npc.role != 4 && npc.isVisible()) {
                if (npc.isVisible()) {
                    GameContext.session.player.setAutoMove(false);
                    boolean handled;
                    boolean questReady;
                    QuestInfo ready = null;
                    // A completed quest for this NPC in the current chapter takes priority over its menu
                    questCheck: {
                        QuestInfo[] quests;
                        if ((quests = GameContext.session.player.skills) != null) {
                            for (int j = 0; j < quests.length; j++) {
                                QuestInfo quest;
                                // A quest counts as ready when its timeLimit equals the current
                                // chapter, its repeatable equals this NPC's id, and it is
                                // completed.
                                if ((quest = quests[j]) != null && quest.timeLimit == GameContext.currentChapter && quest.repeatable == npc.id && quest.isCompleted()) {
                                    ready = quest;
                                    questReady = true;
                                    break questCheck;
                                }
                            }
                        }
                        questReady = false;
                    }

                    // Order of choice: a ready quest, then roles 3, 7, 8, 2, 9, 10 and 12. Role 8
                    // and any other role fall through to the default talk below.
                    if (questReady && ready.optionalRewards != null) {
                        // handed in here as from the quest log: its reward chosen first (dialog 75)
                        showRewards(ready);
                        handled = true;
                    } else if (questReady) {
                        GameContext.interactWith(npc);
                        handled = true;
                    } else if (npc.role == 3) {
                        // Role 3: a one-row menu with the NPC's name (dialog 51), which talks to
                        // it through talkTo.
                        String[] labels = {npc.name, "Quay l\u1ea1i"};
                        Object[] targets = {npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(51, labels, targets, true)).setCommandListener(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 7) {
                        // Role 7: a header with the group icon and the NPC's portrait text (dialog
                        // 78), answered like 51.
                        MenuItem header;
                        (header = new MenuItem()).setIcon(GameContext.groupIcon);
                        header.setText(npc.portrait);
                        MenuItem back = new MenuItem("Quay l\u1ea1i");
                        MenuItem[] entries = {header, back};
                        Object[] targets = {npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(78, entries, targets, true)).setCommandListener(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 8) {
                        handled = false;
                    } else if (npc.role == 2) {
                        // Role 2: the header row talks and the repair row (index 1) opens the
                        // repair menu (dialog 106).
                        MenuItem header;
                        (header = new MenuItem()).setIcon(GameContext.itemIcon);
                        header.setText(npc.name);
                        MenuItem repair = new MenuItem("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb");
                        MenuItem back = new MenuItem("Quay l\u1ea1i");
                        MenuItem[] entries = {header, repair, back};
                        Object[] targets = {npc, npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(106, entries, targets, true)).setCommandListener(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 9) {
                        // Role 9: dialog 115, whose four rows open the order market's lists 1, 2,
                        // 0 and 3.
                        String[] labels = {"Giao nh\u1eadn", "Mua l\u1ea1i", "Mua", "Cung c\u1ea5p",
                                "Quay l\u1ea1i"};
                        Object[] targets = {npc, npc, npc, npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(115, labels, targets, true)).setCommandListener(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 10) {
                        String[] labels;
                        Object[] targets;
                        // Role 10, the guild NPC: a player with a team gets list, enter and
                        // disband; guild rank 2 or more gets list and build; anyone else gets list
                        // and found.
                        if (GameContext.session.player.groupSize > 0) {
                            labels = new String[]{"danh s\u00e1ch", "V\u00e0o c\u00e1c b\u0103ng \u0111\u1ea3ng",
                                    "Gi\u1ea3i th\u1ec3 nh\u00f3m", "Quay l\u1ea1i"};
                            targets = new Object[]{npc, npc, npc, null};
                        } else if (GameContext.session.player.guildRank >= 2) {
                            labels = new String[]{"danh s\u00e1ch", "X\u00e2y d\u1ef1ng", "Quay l\u1ea1i"};
                            targets = new Object[]{npc, npc, null};
                        } else {
                            labels = new String[]{"danh s\u00e1ch",
                                    "Th\u00e0nh l\u1eadp c\u00e1c b\u0103ng \u0111\u1ea3ng", "Quay l\u1ea1i"};
                            targets = new Object[]{npc, npc, null};
                        }

                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(147, labels, targets, true)).setCommandListener(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 12) {
                        // Role 12: dialog 157, to rest all pets or pick one.
                        String[] labels = {"Lo\u1ea1i b\u1ecf t\u1ea5t c\u1ea3 c\u00e1c con v\u1eadt c\u01b0ng m\u1ec7t m\u1ecfi",
                                "Ch\u1ecdn v\u1eadt nu\u00f4i \u0111\u1ec3 lo\u1ea1i b\u1ecf s\u1ef1 m\u1ec7t m\u1ecfi",
                                "Quay l\u1ea1i"};
                        Object[] targets = {npc, npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(157, labels, targets, true)).setCommandListener(this);
                        menuScreen.show();
                        handled = true;
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        return true;
                    }

                    // An NPC with no channels and no items is asked over the network after a
                    // forced position sync; otherwise its local dialog opens.
                    if (npc.channels == null && (npc.items == null || npc.items.size() <= 0)) {
                        saveIfNeeded(true);
                        resetTimer();
                        sendAction(true, Action.interact(npc.id));
                        return true;
                    }

                    GameContext.interactWith(npc);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Queues a position sync when due. It is sent when forced with a changed tile, at 16 queued
     * steps, or after 5000 ms with a changed tile. After a send the counters restart and the sent
     * tile is remembered.
     */
    private static void saveIfNeeded(boolean force) {
        Player player = GameContext.session.player;
        // Nothing is sent while screenState is 20, when there is no player, or when the player is
        // following someone else's lead.
        if (screenState != 20 && player != null && (!player.isFollowing() || player.isLeader())) {
            // Example: a forced call on an unchanged tile sends nothing unless 16 steps are
            // queued.
            if (force && (player.tileX() != player.lastSentX || player.tileY() != player.lastSentY) || height >= cellSize
                    || System.currentTimeMillis() - lastRefresh > cellHeight
                    && (player.tileX() != player.lastSentX || player.tileY() != player.lastSentY)) {
                // postAction queues the sync; it goes out with the next flush or blocking fetch.
                GameContext.postAction(Action.syncPlayer(player));
                lastRefresh = System.currentTimeMillis();
                player.lastSentX = player.tileX();
                player.lastSentY = player.tileY();
                height = 0;
            }
        }
    }

    /**
     * Flushes every actor, walking the list from the end.
     */
    public static void tickAll() {
        Vector actors;
        if ((actors = GameContext.actors) == null) {
            return;
        }

        for (int i = actors.size() - 1; i >= 0; --i) {
            Combatant combatant;
            (combatant = (Combatant) actors.elementAt(i)).flush();
        }
    }

    /**
     * Updates every entity but the own player. Visible ones refresh and flush; another player's
     * pet follows it unless that player is following. Hidden NPCs only wait for respawn.
     */
    public static void updateEntities(Vector entities) {
        if (entities == null) {
            return;
        }

        for (int i = entities.size() - 1; i >= 0; --i) {
            Combatant entity;
            // The player is updated by the map state itself.
            if ((entity = (Combatant) entities.elementAt(i)).id != GameContext.session.player.id) {
                // Entity type 1 is an NPC and is updated only while visible; every other type
                // always is.
                if (entity.entityType != 1 || ((Npc) entity).isVisible()) {
                    entity.refresh();
                    entity.flush();
                    Actor2 actor;
                    // Type 8 is another player; its pet is updated here only when that player is
                    // not following.
                    if (entity.entityType == 8 && (actor = (Actor2) entity).pet != null && !actor.isFollowing()) {
                        actor.pet.refresh();
                        actor.pet.flush();
                    }
                } else {
                    Npc npc;
                    long now;
                    // Hidden NPCs come back once their respawn delay has passed
                    if ((npc = (Npc) entity).role == 1 && npc.respawnSeconds > 0 && npc.spawnTime > 0L
                            && (now = System.currentTimeMillis()) - npc.spawnTime >= npc.respawnSeconds * 1000) {
                        // Example: respawnSeconds 30 brings the NPC back once 30000 ms have passed
                        // since spawnTime: visible, not defeated, solid, interactive, frame -1,
                        // inactive.
                        npc.setVisible(true);
                        npc.setDefeated(false);
                        npc.setSolid(true);
                        npc.setInteractive(true);
                        npc.setFrame(-1);
                        npc.setActive(false);
                        // spawnTime 0 stops the timer until the NPC is next defeated.
                        npc.spawnTime = 0L;
                    }
                }
            }
        }
    }

    /**
     * Draws a frame: the state's own picture only when no full-size screen covers it, then the
     * screens from the topmost full-size one up, the bottom tip, the top ticker, and the hint box.
     */
    public final void paint(Graphics g) {
        graphics = g;
        // After a second has passed the frame count starts again.
        if (this.fpsTimestamp + 1000L < System.currentTimeMillis()) {
            this.frameCount = 0;
            this.fpsTimestamp = System.currentTimeMillis();
        } else {
            ++this.frameCount;
        }

        // The shared font is set only when the Graphics holds another.
        if (graphics.getFont() != Draw.font) {
            graphics.setFont(Draw.font);
        }

        // A full-size, visible screen hides the state's drawing, so phase 4 is skipped.
        if (findTopScreenIndex() < 0) {
            handleScreenEvent(screenState, 4, 0);
        }

        int count = this.items.size();
        // Screens below the topmost full-size one are not drawn. With a stack [full A, small B,
        // full C, small D] only C and D are painted.
        int top = this.findTopScreenIndex();
        // Paint from the topmost full-size screen upwards
        for (int i = top < 0 ? 0 : top; i < count; ++i) {
            Widget widget;
            if ((widget = (Widget) this.items.elementAt(i)) != null) {
                widget.paint(graphics, widget.x, widget.y);
            }
        }

        // The tip panel sits above the bottom edge and above hudIcon when there is one, as tall as
        // the tip's lines.
        if (this.menuItems != null) {
            int y = canvasHeight - (GameContext.hudIcon == null ? 0 : GameContext.hudIcon.getHeight()) - this.scrollOffset;
            Draw.drawPanel(graphics, presetValues, 5, 0, y, mode, this.scrollOffset);

            for (int i = 0; i < this.menuItems.length; ++i) {
                this.menuItems[i].draw(graphics, 0, y, 20);
                y += this.menuItems[i].height;
            }
        }

        Vector panels;
        // Only the first queued ticker line is drawn, at infoOffset inside a panel as high as it
        // plus 4.
        if ((panels = GameContext.pendingPanels()).size() != 0) {
            MenuItem panel = (MenuItem) panels.elementAt(0);
            Draw.drawPanel(graphics, presetValues, 5, 0, 0, mode, panel.height + 4);
            panel.draw(graphics, this.infoOffset, 0, 20);
        }

        // The hint box updates only while it is drawn.
        if (this.busy) {
            if (this.hintBox != null && this.busy) {
                this.hintBox.update();
                this.hintBox.draw(graphics, this.hintBox.posX, this.hintBox.posY);
            }
        }
    }

    /**
     * True with no screen open; the map state acts on keys only then.
     */
    public final boolean hasNoScreens() {
        return this.items.isEmpty();
    }

    /**
     * The last screen in items, or null with none.
     */
    public final Screen topScreen() {
        if (this.items.isEmpty()) {
            return null;
        } else {
            return (Screen) this.items.lastElement();
        }
    }

    public final int screenCount() {
        return this.items.size();
    }

    /**
     * Searches bottom up and returns the first screen with that id, or null.
     */
    public final Screen findScreenById(int screenId) {
        if (this.items.isEmpty()) {
            return null;
        } else {
            for (int i = 0; i < this.items.size(); ++i) {
                Screen screen;
                if ((screen = (Screen) this.items.elementAt(i)).id == screenId) {
                    return screen;
                }
            }

            return null;
        }
    }

    /**
     * False for null or an empty stack.
     */
    public final boolean containsScreen(Screen screen) {
        return !this.items.isEmpty() && screen != null ? this.items.contains(screen) : false;
    }

    /**
     * -1 for null or a screen not on the stack.
     */
    public final int indexOfScreen(Screen screen) {
        return screen == null ? -1 : this.items.indexOf(screen);
    }

    /**
     * Fills the whole canvas with one colour.
     */
    public static void fillBackground(Graphics graphics, int color) {
        int width = mode;
        int screenHeight = canvasHeight;
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, screenHeight);
    }

    // Records the key in a ring buffer
    private static void pushKey(int key) {
        eventQueue[pushIndex] = key;
        // With a one-slot buffer, pushIndex always stays 0 and each key overwrites the previous
        // one.
        pushIndex = (pushIndex + 1) % eventQueue.length;
    }

    /**
     * Queues each key for the loop and holds it in flags. Directional game actions get internal
     * codes 1000 to 1004 unless the number key for them was pressed, so '2' stays 50 while a
     * joystick up becomes 1002.
     */
    protected final void keyPressed(int keyCode) {
        // -6 and -7 skip the mapping so the softkey codes reach the map state unchanged.
        if (keyCode != -6 && keyCode != -7) {
            // Directional game actions map to internal codes unless the matching number key was pressed
            switch (getGameAction(keyCode)) {
                // Canvas game actions: UP 1 gives 1002, LEFT 2 gives 1000, RIGHT 5 gives 1001,
                // DOWN 6 gives 1003, FIRE 8 gives 1004.
                case 1:
                    if (keyCode != 50) {
                        keyCode = 1002;
                    }
                    break;
                case 2:
                    if (keyCode != 52) {
                        keyCode = 1000;
                    }
                    break;
                case 5:
                    if (keyCode != 54) {
                        keyCode = 1001;
                    }
                    break;
                case 6:
                    if (keyCode != 56) {
                        keyCode = 1003;
                    }
                    break;
                case 8:
                    if (keyCode != 53) {
                        keyCode = 1004;
                    }
            }

            // The key goes both to the ring, handled once, and to flags, which stay until release.
            pushKey(keyCode);
            flags = keyCode;
        } else {
            // Softkeys are queued and held just like the others.
            pushKey(keyCode);
            flags = keyCode;
        }
    }

    /**
     * Any release clears the held key, whichever key it was.
     */
    protected final void keyReleased(int keyCode) {
        flags = 0;
    }

    /**
     * Repaints now, so the next lines run after the new frame is drawn.
     */
    public final void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Index of the topmost visible screen that covers the whole canvas, or -1.
     */
    private int findTopScreenIndex() {
        int size;
        if ((size = this.items.size()) <= 0) {
            return -1;
        }

        for (int i = size - 1; i >= 0; --i) {
            Screen screen;
            // A screen counts only when both its size equals the canvas size and it is not hidden.
            if ((screen = (Screen) this.items.elementAt(i)).getWidth() == mode && screen.getHeight() == canvasHeight && !screen.hidden) {
                return i;
            }
        }

        return -1;
    }

    private static Command commandFor(int id) {
        switch (id) {
            case 0:
                return null;
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return null;
            case 4:
                return null;
            case 5:
                return null;
            case 6:
                return null;
            default:
                return null;
        }
    }

    private static byte commandCode(Command cmd) {
        return (byte) (cmd == null ? -1 : (cmd == null ? 0 : (cmd == null ? 3 : (cmd == null ? 4 : (cmd == null ? 1 : (cmd == null ? 2 : (cmd == null ? 5 : (cmd == null ? 6 : -1))))))));
    }

    /**
     * Takes a screen off the stack and tells the new top screen it has focus; null does nothing.
     */
    public final void removeScreen(Widget screen) {
        if (screen == null) {
            return;
        }

        this.items.removeElement(screen);
        Screen nextTopScreen;
        if ((nextTopScreen = this.topScreen()) != null) {
            // Only the new top is focused; an empty stack calls nothing.
            nextTopScreen.onFocus();
        }
    }

    /**
     * Removes by index without focusing the new top; indices out of range do nothing.
     */
    public final void removeScreenAt(int index) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }

        this.items.removeElementAt(index);
    }

    /**
     * Closes the given screen and every screen above it, top first; a screen not on the stack does
     * nothing.
     */
    private void popScreensAbove(Screen screen) {
        if (screen == null) {
            return;
        }

        int start;
        if ((start = this.screenIndex(screen)) < 0) {
            return;
        }

        // Each pass closes whatever is last, size - start times, so it relies on close taking its
        // screen off items.
        for (int i = this.items.size() - 1; i >= start; --i) {
            Screen last;
            (last = (Screen) this.items.lastElement()).close();
        }
    }

    /**
     * Closes screens bottom first until none is left; the loop ends only because each close takes
     * its screen off items.
     */
    public final void clearScreens() {
        while (!this.items.isEmpty()) {
            Screen first;
            (first = (Screen) this.items.elementAt(0)).close();
        }
    }

    /**
     * Puts a screen on top of the stack; the screen below is not told it lost focus.
     */
    public final void pushScreen(Screen screen) {
        if (screen == null) {
            return;
        }

        this.items.addElement(screen);
        Displayable canvas = this;
        if (this.topScreen() == null) {
            Command leftCommand = commandFor(lastDirection);
            Command rightCommand = commandFor(rightCommandCode);
            boolean resetCodes = true;
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            okCommand = null;
            backCommand = null;
            if (resetCodes) {
                lastDirection = -1;
                rightCommandCode = -1;
            }

            okCommand = leftCommand;
            backCommand = rightCommand;
            lastDirection = commandCode(okCommand);
            rightCommandCode = commandCode(backCommand);
        }
    }

    /**
     * Places a screen at a given stack position; index must lie between 0 and the stack size.
     */
    public final void insertScreen(Screen screen, int index) {
        if (screen == null) {
            return;
        }

        this.items.insertElementAt(screen, index);
    }

    public final int screenIndex(Screen screen) {
        return screen == null ? -1 : this.items.indexOf(screen);
    }

    /**
     * Sends the cancel action for the chosen actor, using its id, only when the row chosen is "Hủy
     * bỏ".
     */
    private void onCancelChoice(ChoiceDialog dialog) {

        String label;
        if ((label = dialog.getSelectedText()) != null) {
            // Any other row leaves the dialog open.
            if (label.equals("Hủy bỏ")) {
                dialog.close();
                Action act1 = Action.forCode((((Combatant) dialog.getSelectedItem()).id));
                sendAction(true, act1);
            }
        }
    }

    /**
     * Handles the tutorial pointer (screen id 193). While guiding, command 8 takes the key, stops
     * the camera and opens the tutorial's category menu; other commands are ignored. Outside
     * guiding any command takes the key.
     */
    private void onShortcut(Key key, int option) {
        if (GameContext.session.player.isGuiding()) {
            if (option == 8) {
                key.consume();
                Camera.active = false;
                showCategoryMenu();
            }
            return;
        }

        // Outside guiding the pointer is dismissed on any command.
        key.consume();
    }

    /**
     * Closes the dialog and, unless back was chosen, sends Action.forCode with the player's hairId
     * as a blocking call.
     */
    private void shortCutBack(ChoiceDialog dialog) {
        dialog.close();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                Action action = Action.forCode(GameContext.session.player.hairId);
                sendAction(true, action);
            }
        }
    }

    /**
     * Closes the dialog and, unless back was chosen, sends Action.forBack without blocking.
     */
    private void onShortcutBack(ChoiceDialog dialog) {

        dialog.close();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                Action act6 = Action.forBack();
                sendAction(false, act6);
            }
        }
    }

    /**
     * Closes the dialog and answers for the pet id held as its selected item: accepted unless no
     * row text or "Từ chối" was chosen.
     */
    private void onCardSelected(ChoiceDialog dialog) {

        dialog.close();

        int petId;
        String label;
        boolean accepted;
        // A missing row text counts as declined, yet the answer is still sent.
        if ((label = dialog.getSelectedText()) == null) {
            accepted = false;
        } else {
            accepted = true;
            if (label.equals("Từ chối")) {
                accepted = false;
            }
        }

        // The selected item must be an Integer; accepted goes as 1, declined as 0.
        Action act7 = Action.forPet((petId = ((Integer) dialog.getSelectedItem()).intValue()), ((byte) ((accepted?1:0))));
        sendAction(true, act7);
    }

    /**
     * Closes the dialog and sends the chosen row's byte array as data; the back row (null) sends
     * nothing.
     */
    private void itemsUsed(ChoiceDialog dialog) {

        dialog.close();

        Object selected;
        if ((selected = dialog.getSelectedItem()) == null) {
            return;
        }
        Action act8 = Action.forData((byte[]) selected);
        sendAction(true, act8);
    }

    /**
     * Confirms resting pets for dialogs 158 and 174; "Huỷ" or a row with no item sends nothing.
     */
    private void onPetItemConfirm(ChoiceDialog dialog) {

        dialog.close();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Huỷ")) {
                if (dialog.getSelectedItem() != null) {
                    // A pet's entry (158) holds {Npc, Short pet slot}, as built in onItemSelected; the
                    // OK of resting all (174) the Npc alone: slot -1. The Npc id is narrowed to a byte.
                    Object res[] = dialog.getSelectedItem() instanceof Npc ? new Object[] { dialog.getSelectedItem(), new Short((short) -1) } : (Object[]) dialog.getSelectedItem();
                    Actor actor = (Npc) res[0];
                    // Sent without blocking; the first field is 0 and the second the pet slot.
                    Action act9 = Action.forPetItem((byte) 0, ((Short) res[1]).shortValue(), (byte) actor.id);
                    sendAction(false, act9);
                }
            }
        }
    }

    /**
     * Handles the pet-rest NPC menu (dialog 157): resting all asks for confirmation (174), picking
     * one lists the pets (158). Both lists carry the NPC as the selected item.
     */
    private void onItemSelected(ChoiceDialog dialog) {

        Vector petNames;
        Short petSlots[];
        Object selected;
        dialog.close();
        petSlots = GameContext.session.player.getPetSlots();
        petNames = GameContext.session.player.getPetNames();
        // A player with no pet list or no names gets a message and nothing else.
        if (petSlots == null || petNames == null) {
            instance.showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
            return;
        }

        selected = dialog.getSelectedItem();
        String label;

        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                // Resting all needs at least one pet and a non-zero sum; the confirmation names
                // that sum.
                if (label.equals("Loại bỏ tất cả các con vật cưng mệt mỏi")) {
                    if (GameContext.session.player.countPets() == 0) {
                        showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
                        return;
                    }
                    if (GameContext.session.player.sumPetHp() == 0) {
                        showDialog("Tất cả các mệt mỏi vật nuôi là 0, không loại bỏ!", (byte) 0);
                        return;
                    }

                    MenuItem item;
                    (item = new MenuItem("Loại bỏ sự mệt mỏi có tất cả các con vật nuôi")).append(GameContext.separatorText);
                    item.append(""+GameContext.session.player.sumPetHp());
                    item.append(",loại bỏ?");
                    ChoiceDialog popup;
                    (popup = new ChoiceDialog(174, item, new String[] { "OK", "Huỷ" }, new Object[] { selected, null },
                        true)).setCommandListener(this);
                    popup.show();
                } else if (label.equals("Chọn vật nuôi để loại bỏ sự mệt mỏi")) {
                    if (GameContext.session.player.countPets() == 0) {
                        showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
                        return;
                    }

                    String labels[];
                    Object objs[];
                    // One label per name plus back; the loop walks petSlots, so both lists must be
                    // the same length.
                    objs = new Object[(labels = new String[petNames.size() + 1]).length];
                    for (int i = 0; i < petSlots.length; i++) {
                        labels[i] = (String) petNames.elementAt(i);
                        // Each pet row holds {NPC, Short slot}, the pair onPetItemConfirm unpacks.
                        objs[i] = new Object[] { selected, petSlots[i] };
                    }
                    labels[labels.length - 1] = "Quay lại";
                    objs[labels.length - 1] = null;
                    ChoiceDialog popup;
                    (popup = new ChoiceDialog(158, labels, objs, true)).setCommandListener(this);
                    popup.show();
                }
            }
        }
    }

    /**
     * Uses a consumable on the character. A conflicting buff refuses it; an item that needs
     * confirmation opens dialog 206; anything else is sent as a blocking use on target -1.
     */
    private void useMedicine(short itemId, Widget widget) {
        Item item;
        if ((item = (GameContext.session.player.getItemInSlot(itemId))) != null && item.isEntity()) {
            Entity entity = (Entity) item;
            // The item must still be in one of the player's slots.
            if (GameContext.session.player.findSlotOfItem(entity) < 0) {
                return;
            }
            Player player = GameContext.session.player;
            // Example: code 65 is refused while buff 67 is active, and 67 while 65 is; 66 and 68
            // pair the same way. Other codes never conflict.
            byte code = entity.effect.code;
            // effects 65/67 and 66/68 exclude each other
            boolean flag;
            if (code == 65) {
                if (player.buffs.get(new Byte(((byte) (67)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (code == 67) {
                if (player.buffs.get(new Byte(((byte) (65)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (code == 66) {
                if (player.buffs.get(new Byte(((byte) (68)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (code == 68) {
                if (player.buffs.get(new Byte(((byte) (66)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
            if (flag) {
                int effectCode = entity.effect.code;
                if (effectCode == 65 || effectCode == 67) {
                    showDialog("Xung đột với các biển máu cơ thể không thể sử dụng!", (byte) 0);
                    return;
                }
                showDialog("Xung đột với không khí biển cơ thể không thể sử dụng!", (byte) 0);
                return;
            }

            // When hasRequiredCards is true the use waits for dialog 206, which holds the item id
            // and the calling widget.
            if (GameContext.session.player.hasRequiredCards(entity)) {
                String question = "";
                question = question + "có tác dụng tương tự, cho dù vẫn còn sử dụng thuốc này?";
                ChoiceDialog data;
                (data = (new ChoiceDialog(206, question, new String[]{"OK", "Quay lại"}, new Object[]{new Short((itemId)), null},
                    true))).widget = widget;
                data.setCommandListener(this);
                data.show();
            } else {
                Action act2 = Action.useItem(-1, itemId, 0);

                // The widget hears the reply only when it is a GameListener.
                if (widget != null && (widget instanceof GameListener)) {
                    GameContext.bindAction(act2, (GameListener) widget);
                }
                instance.sendAction(true, act2);
            }
        }
    }

    /**
     * Asks to confirm dropping an item (dialog 61, holding {itemId, count}); not allowed while
     * WorldState.isAutoBattle is true.
     */
    public final void confirmDiscard(short itemId, byte count, Widget widget) {
        ItemSlot slot;
        if ((slot = GameContext.session.player.getSlot(itemId)) == null || slot.item == null)
            return;

        // The discard is refused with a message in auto battle.
        if (!WorldState.isAutoBattle()) {
            String strMsg = null;
            String strLabels[] = {"OK", "Huỷ"};
            Object[] objs = new Object[2];
            // One of one, or one of many, drops 1. Any count above 1 from a stack above 1 drops
            // the whole stack: 5 held and 3 asked drops 5.
            if (slot.count == 1 && count == 1) {
                strMsg = "Bạn có chắc chắn loại bỏ?";
                objs[0] = new int[]{itemId, count};
                objs[1] = null;
            } else if (slot.count > 1 && count == 1) {
                strMsg = "Bạn có chắc chắn loại bỏ một trong những?";
                objs[0] = new int[]{itemId, 1};
                objs[1] = null;
            } else if (slot.count > 1 && count > 1) {
                strMsg = "Bạn có chắc chắn loại bỏ tất cả?";
                objs[0] = new int[]{itemId, slot.count};
                objs[1] = null;
            }
            // Other combinations, such as a single item with count 2, leave the question and the
            // item object null.
            ChoiceDialog popup;
            (popup = new ChoiceDialog(61, strMsg, strLabels, objs, true)).widget = widget;
            popup.setCommandListener(this);
            popup.show();
        } else {
            instance.showDialog("Loại bỏ các mục mới vào đảo không thể được!", (byte) 0);
        }
    }

    /**
     * Uses a bag item by slot, choosing the path by kind: consumables through usePetItem, category
     * 11 with a check, category 9 by subType, and anything else as a plain blocking use.
     */
    public final void useItem(short subtype, Widget widget) {
        ItemSlot slot;
        int type;
        if ((slot = GameContext.session.player.getSlot(subtype)) == null
            || slot.item == null)
            return;

        // A consumable that is combat-only and not field-usable is refused; others go to
        // usePetItem.
        if (slot.item.isEntity()) {
            boolean combatOnly = false;
            Entity entity = (Entity)slot.item;
            combatOnly = !entity.isFieldUsable() && entity.isCombatOnly();
            if (combatOnly) {
                showDialog("Các loại thuốc chỉ có thể được sử dụng trong chiến đấu!", (byte) 0);
            } else usePetItem(slot, subtype, widget);
            return;
        }

        // Category 11 needs hasRequiredCards and is sent without blocking, bound to the widget.
        if(slot.item.category == 11) {
            if(!GameContext.session.player.hasRequiredCards(slot.item)) {
                instance.showDialog("Không đáp ứng các điều kiện của các công thức sử dụng!", (byte) 0);
                return;
            }
            Action act2 = Action.useItem(-1, subtype, 0);

            if (widget != null && (widget instanceof GameListener)) {
                GameContext.bindAction(act2, (GameListener) widget);
            }
            instance.sendAction(false, act2);
            return;
        }

        if(slot.item.category == 9) {
            // Category 9 by subType: 2 needs the required level, 3 a free pet slot, 4 opens the
            // pet list, and others are sent at once unbound.
            if((type = ((Item)slot.item).subType) != 2) {
                if (type == 3) {
                    if (((Item)slot.item).subType == 3) {
                        if(!GameContext.session.player.hasFreePetSlot()) {
                            instance.showDialog("Hiện tại pet đã đủ, không thể nuôi thêm pet mới!", (byte) 0);
                            return;
                        }
                    }
                } else {
                    if(type == 4) {
                        showPetList(false, subtype, widget);
                        return;
                    }

                    Action act2 = Action.useItem(-1, subtype, 0);
                    instance.sendAction(true, act2);
                    return;
                }
            } else if(slot.item.requiredLevel > GameContext.session.player.level) {
                // The required level is shown between #ff0000 and # markers, the colour markup
                // used in these texts.
                showDialog(new StringBuffer().append("Bạn chưa đủ cấp để sử dụng vật phẩm này#ff0000").append(slot.item.requiredLevel).append("#").append("Cấp").append("!").toString(), (byte) 0);
                return;
            }

            // Reached by subType 2 with enough level and subType 3 with a free slot, bound to the
            // widget.
            Action act2 = Action.useItem(-1, subtype, 0);
            if (widget != null && (widget instanceof GameListener)) {
                GameContext.bindAction(act2, (GameListener) widget);
            }
            instance.sendAction(true, act2);
        } else {
            // Items of every other category are sent as a blocking use without a widget.
            Action act2 = Action.useItem(-1, subtype, 0);
            instance.sendAction(true, act2);
        }
    }

    /**
     * Lists the pets, and first the character when bool is true, as targets for a bag item (dialog
     * 153); each row holds {target slot, item id} with -1 for the character.
     */
    private void showPetList(boolean bool, short itemId, Widget widget) {
        Short petSlot[];
        Vector petsName;
        String labels[];
        Object objs[];
        petSlot = GameContext.session.player.getPetSlots();
        petsName = GameContext.session.player.getPetNames();
        if (petSlot == null || petsName == null) {
            instance.showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
            return;
        }

        // Example: two pets with the character row give four rows: character, pet, pet, back.
        objs = new Object[(labels = new String[(petsName.size() + 1) + (bool ? 1 : 0)]).length];
        int nb = 0;
        if (bool) {
            labels[0] = "Nhân vật";
            objs[0] = new short[] { -1, itemId };
            ++nb;
        }
        // Pets are placed after the character row when there is one.
        for (int i = 0; i < petSlot.length; i++) {
            labels[i + nb] = (String) petsName.elementAt(i);
            objs[i + nb] = new short[] { petSlot[i], itemId };
        }

        labels[labels.length - 1] = "Quay lại";
        objs[labels.length - 1] = null;
        // onCommand's case 153 sends -1 rows to useMedicine and pet rows to sendItemUse.
        ChoiceDialog popup;
        (popup = new ChoiceDialog(153, labels, objs, true)).widget = widget;
        popup.setCommandListener(this);
        popup.show();
    }

    /**
     * Picks the target of a consumable from its traits: bit 8 is usable on pets, bits 8 and 16
     * together on pets and the character.
     */
    private void usePetItem(ItemSlot itemSlot, short subtype, Widget widget) {
        if(itemSlot == null || itemSlot.item == null) {
            return;
        }

        if (!itemSlot.item.isEntity()) return;

        Entity entity = (Entity) itemSlot.item;
        if ((entity.traits & 8) != 0
            && (entity.traits & 16) != 0) { // usable on the character as well as on a pet
            // With both bits set, a player with pets chooses in a list that includes the
            // character; one without pets uses it on the character directly.
            if(GameContext.session.player.countPets() != 0) {
                showPetList(true, subtype, widget);
                return;
            }
        } else if((entity.traits & 8) != 0) {
            // Bit 8 alone lists only the pets.
            showPetList(false, subtype, widget);
            return;
        }

        // Otherwise, and for a player with no pets, the item goes to the character.
        useMedicine(subtype, widget);
    }

    /**
     * After "Xây dựng" in the guild menu, lists the building slots still free (dialog 150), each
     * holding {NPC, Byte slot}.
     */
    private void onBuildSelected(ChoiceDialog dialog) {

        dialog.close();
        Npc npc = (Npc)dialog.getSelectedItem();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                if (label.equals("Xây dựng")) {
                    GuildInfo guild;
                    Vector freeSlots;
                    // With no guild record the list is empty and only back shows.
                    if((guild = GameContext.session.player.pendingTrade) == null) {
                        freeSlots = new Vector();
                    } else {
                        // Slot 7 and every slot already in guild.keys count as used; slots 0 to 2
                        // are never offered.
                        boolean used [] = new boolean[GuildInfo.NAMES.length];
                        used[7] = true;
                        for(int k = 0; guild.keys != null && k < guild.keys.length; k++) {
                            used[guild.keys[k]] = true;
                        }
                        Vector vec = new Vector();
                        for(int index = 3; index < GuildInfo.NAMES.length; index++) {
                            if(!used[index]) {
                                vec.addElement(new Byte(((byte)(index))));
                            }
                        }
                        freeSlots = vec;
                    }
                    int size;
                    String options[];
                    Object data[];
                    // Rows are the free slots' names, then back at index size.
                    data = new Object[(options = new String[(size = freeSlots.size()) + 1]).length];
                    for(int i = 0; i < size; i++) {
                        Byte slot = (Byte)freeSlots.elementAt(i);
                        // onCommand's case 150 sends guild action 4 with this slot and the NPC's
                        // id.
                        data[i] = new Object[] { npc, slot };
                        options[i] = GuildInfo.NAMES[((byte)((slot)).byteValue())];
                    }
                    options[size] = "Quay lại";
                    data[size] = null;
                    ChoiceDialog popup;
                    (popup = new ChoiceDialog(150, options, data, true)).setCommandListener(this);
                    popup.show();
                }
            }
        }
    }

    /**
     * Asks to confirm disbanding (dialog 186); handleConfirmResult acts on OK.
     */
    private void confirmDisband() {
        ChoiceDialog popup;
        String question = "Xác nhận việc giải thể của nhóm này?";
        String labels[] = { "OK", "Quay lại" };
        (popup = new ChoiceDialog(186, question, labels , null, true)).setCommandListener(this);
        popup.show();
    }


    /**
     * Checks level and both guild costs, then opens the guild-name box. Its title lets onCommand
     * send the box's command to createGuild.
     */
    private void showCreateGuildDialog(ChoiceDialog choice) {
        // The level must reach guildMinLevel.
        if (GameContext.session.player.level < GameContext.guildMinLevel) {
            String content = "C\u1ea5p \u0111\u1ed9 kh\u00f4ng \u0111\u1ee7" + GameContext.guildMinLevel + "C\u1ea5p c\u00f3 th\u1ec3 t\u1ea1o ra m\u1ed9t b\u0103ng \u0111\u1ea3ng.";
            this.showDialog(content, (byte) 0);
            return;
        }
        // guildCosts[4][0] is compared with getSkinCode and guildCosts[4][2] with getFaceCode;
        // each shortfall has its own message.
        if (GameContext.session.player.getSkinCode() < GameContext.guildCosts[4][0]) {
            String content = "Ti\u1ec1n kh\u00f4ng \u0111\u1ee7! C\u1ea7n th\u00e0nh l\u1eadp ng\u00e2n qu\u1ef9 b\u0103ng \u0111\u1ea3ng" + GameContext.guildCosts[4][0] + "(Kh\u00f4ng t\u00ednh ph\u00ed).";
            this.showDialog(content, (byte) 0);
            return;
        }
        if (GameContext.session.player.getFaceCode() < GameContext.guildCosts[4][2]) {
            String content = "Ti\u1ec1n kh\u00f4ng \u0111\u1ee7! \u0110\u1ed3ng b\u0103ng \u0111\u1ea3ng c\u1ea7n \u0111\u1ec3 thi\u1ebft l\u1eadp" + GameContext.guildCosts[4][2] + "(S\u1ebd \u0111\u01b0\u1ee3c kh\u1ea5u tr\u1eeb.)";
            this.showDialog(content, (byte) 0);
            return;
        }
        String prompt = "C\u1ea7n th\u00e0nh l\u1eadp ng\u00e2n qu\u1ef9 b\u0103ng \u0111\u1ea3ng" + GameContext.guildCosts[4][0] + "(Kh\u00f4ng t\u00ednh ph\u00ed),";
        prompt = prompt + "Chi ti\u00eau \u0111\u1ed3ng" + GameContext.guildCosts[4][2] + "(S\u1ebd \u0111\u01b0\u1ee3c kh\u1ea5u tr\u1eeb.)";
        // The box replaces the canvas on the display; createGuild and setSecurityCode put the
        // canvas back.
        this.dialog = InputBox.open(this, "Th\u00e0nh l\u1eadp c\u00e1c b\u0103ng \u0111\u1ea3ng", "Xin vui l\u00f2ng nh\u1eadp m\u1ed9t t\u00ean b\u0103ng \u0111\u1ea3ng", null, "C\u1ea7n \u0111\u1ec3 thi\u1ebft l\u1eadp b\u0103ng \u0111\u1ea3ng" + GameContext.guildCosts[4][2] + "\u0110\u1ed3ng.", 10, 0);
        MainMIDlet.display.setCurrent(instance.dialog);
    }

    /**
     * Closes the dialog; only OK sends the dissolve action for the player id, without blocking.
     */
    private static void handleConfirmResult(ChoiceDialog choice) {
        choice.close();
        String label;
        if ((label = choice.getSelectedText()) != null && label.equals("OK")) {
            Action action = Action.dissolveGuild(GameContext.session.player.id, (byte) -1);
            instance.sendAction(false, action);
        }
    }

    /**
     * The own player's menu opens at once in the map's default mode; any other id asks the server,
     * whose reply type 73 reaches handleEvent and opens the same menu.
     */
    public final void showPetById(int id) {
        if (id == GameContext.session.player.id) {
            GameContext.session.player.mode = GameContext.tileMap.defaultMode;
            this.showPetMenu(GameContext.session.player);
            return;
        }
        Action action;
        // The view request is bound to this canvas so its reply reaches handleEvent.
        GameContext.bindAction(action = Action.viewPlayer(id), this);
        instance.sendAction(true, action);
    }

    /**
     * Dialog 74 with every row holding the player; onViewPlayer shows details for rows 0 and 1,
     * skills for 2 and pets for 3.
     */
    public final void showPetMenu(Player player) {
        String[] labels = new String[]{"Xem chi ti\u1ebft", "Xem trang thi\u1ebft b\u1ecb", "Xem K\u1ef9 n\u0103ng", "Xem Th\u00fa nu\u00f4i", "Quay l\u1ea1i"};
        Object[] objects = new Object[]{player, player, player, player, null};
        Screen choiceDialog = new ChoiceDialog(74, labels, objects, true);
        choiceDialog.setCommandListener(this);
        choiceDialog.show();
    }

    /**
     * Dialog 188: row 0 opens the repair screen, 1 repairs everything worn, 2 the pet's equipment.
     */
    private void showRepairMenu() {
        String[] labels = new String[]{"s\u1eeda ch\u1eefa thi\u1ebft b\u1ecb", "S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb t\u1ea5t c\u1ea3",
            "s\u1eeda ch\u1eefa Thi\u1ebft b\u1ecb Pet", "Quay l\u1ea1i"};
        Screen choiceDialog = new ChoiceDialog(188, labels, null, true);
        choiceDialog.setCommandListener(this);
        choiceDialog.show();
    }

    /**
     * Sorts the section an id belongs to: tidy type 1 for the equipment range, 2 for the bag
     * range; ids in neither range do nothing.
     */
    public final void completeItems(short id, GameListener listener) {
        if (Player.isEquipRange(id)) {
            Action action;
            GameContext.bindAction(action = Action.tidyBag((byte) 1), listener);
            this.sendAction(true, action);
        } else if (Player.isInBagRange(id)) {
            Action action;
            GameContext.bindAction(action = Action.tidyBag((byte) 2), listener);
            this.sendAction(true, action);
        }
    }

    /**
     * Identifies an item with a slot whose type matches the item's subType; without such a slot a
     * message is shown.
     */
    public static void identifyItem(short id, GameListener listener) {
        ItemSlot entry;
        if ((entry = GameContext.session.player.getSlot(id)) == null || entry.item == null) {
            return;
        }
        byte skillId = entry.item.subType;
        short slot;
        if ((slot = GameContext.session.player.findSlotWithType(skillId)) == -1) {
            instance.showDialog("Kh\u00f4ng c\u00f3 k\u00fd hi\u1ec7u nh\u1eadn d\u1ea1ng t\u01b0\u01a1ng \u1ee9ng, kh\u00f4ng th\u1ec3 th\u1ef1c hi\u1ec7n x\u00e1c th\u1ef1c!", (byte) 0);
            return;
        }
        Action action;
        // Sent without blocking and bound to the listener.
        GameContext.bindAction(action = Action.identify(id, slot), listener);
        instance.sendAction(false, action);
    }

    /**
     * Acts on the team rows of dialog 53 or 213 by label, or for a player row builds that player's
     * menu (dialog 54) from the team and safe-zone state.
     */
    public final void handleSquadChoice(ChoiceDialog choice) {
        choice.close();
        Object obj;
        // The first row, back, holds null and ends here.
        if ((obj = choice.getSelectedItem()) == null) {
            return;
        }
        String label = choice.getSelectedText();
        Vector labels = new Vector();
        Vector objects = new Vector();
        Actor2 actor = (Actor2) obj;
        Player player = GameContext.session.player;
        if (label.equals("tho\u00e1t kh\u1ecfi nh\u00f3m")) {
            Action leaveAction;
            // Leaving blocks while following and does not block otherwise; the action is the same.
            if (player.isFollowing()) {
                leaveAction = Action.leaveTeam(player.id, player.id);
                this.sendAction(true, leaveAction);
                return;
            }

            leaveAction = Action.leaveTeam(player.id, player.id);
            this.sendAction(false, leaveAction);
            return;
        }
        // The following flag changes locally right after the request is sent.
        if (label.equals("D\u01b0\u0300ng \u0111i theo")) {
            this.sendAction(true, Action.follow(actor.id, (byte) 0));
            player.setFollowing(false);
            return;
        }
        if (label.equals("B\u0103\u0301t \u0111\u00e2\u0300u theo")) {
            this.sendAction(true, Action.follow(actor.id, (byte) 1));
            player.setFollowing(true);
            return;
        }
        if (label.equals("H\u1ee7y b\u1ecf")) {
            Action cancelAction = Action.disbandTeam(GameContext.session.player.hairId);
            this.sendAction(true, cancelAction);
            return;
        }
        // A player with a stall gets a view row first.
        if (actor.hasStall()) {
            labels.addElement("Xem gian h\u00e0ng");
            objects.addElement(actor);
        }

        labels.addElement("Th\u00eam b\u1ea1n b\u00e8");
        objects.addElement(actor);
        labels.addElement("danh s\u00e1ch \u0111en");
        objects.addElement(actor);

        // A help invite needs a team of at least two, the other player with no pending invite, and
        // a map that is not a safe zone.
        if (player.inGroup() && player.groupSize >= 2 && actor.pendingInvite <= 0 && !GameContext.tileMap.isSafeZone()) {
            labels.addElement("L\u1eddi m\u1eddi \u0111\u1ec3 \u0111\u01b0\u1ee3c gi\u00fap \u0111\u1ee1");
            objects.addElement(actor);
        }

        // Invites, joining, PK and duel are offered only outside safe zones.
        if (!GameContext.tileMap.isSafeZone()) {
            // The other player has no team: a leader can invite and fight, a free member can
            // fight, and a player with no team can also ask to join.
            if (!actor.inGroup()) {
                if (player.inGroup()) {
                    if (player.isLeader()) {
                        labels.addElement("M\u1eddi v\u00e0o \u0111\u1ed9i");
                        objects.addElement(actor);
                        labels.addElement("PK");
                        objects.addElement(actor);
                        labels.addElement("T\u1ec9 th\u00ed");
                        objects.addElement(actor);
                    } else if (!player.isFollowing()) {
                        labels.addElement("PK");
                        objects.addElement(actor);
                        labels.addElement("T\u1ec9 th\u00ed");
                        objects.addElement(actor);
                    }
                } else {
                    labels.addElement("M\u1eddi v\u00e0o \u0111\u1ed9i");
                    objects.addElement(actor);
                    labels.addElement("Nh\u1eadp nh\u00f3m");
                    objects.addElement(actor);
                    labels.addElement("PK");
                    objects.addElement(actor);
                    labels.addElement("T\u1ec9 th\u00ed");
                    objects.addElement(actor);

                }
            } else if (player.inGroup()) {
                // The same team: only its leader can kick.
                if (player.isSameGroup(actor)) {
                    if (player.isLeader()) {
                        labels.addElement("\u0110u\u1ed5i ra kh\u1ecfi \u0111\u1ed9i");
                        objects.addElement(actor);
                    }
                } else {
                    // Different teams: fights are offered between two leaders, a leader and a free
                    // member, a free member and a leader, or two free members. A follower on
                    // either side gets none.
                    if (player.isLeader() && actor.isLeader() || player.isLeader() && !actor.isLeader() && !actor.isFollowing() || actor.isLeader() && (!player.isLeader() && !player.isFollowing())
                            || !player.isLeader() && !player.isFollowing() && !actor.isLeader() && !actor.isFollowing()) {
                        labels.addElement("PK");
                        objects.addElement(actor);
                        labels.addElement("T\u1ec9 th\u00ed");
                        objects.addElement(actor);
                    }
                }
            } else {
                // Player without a team: fights against leaders or free members, joining only
                // through a leader.
                if (actor.isLeader() || !actor.isLeader() && !actor.isFollowing()) {
                    labels.addElement("PK");
                    objects.addElement(actor);
                    labels.addElement("T\u1ec9 th\u00ed");
                    objects.addElement(actor);

                }
                if (actor.isLeader()) {
                    labels.addElement("Nh\u1eadp nh\u00f3m");
                    objects.addElement(actor);
                }
            }
        }
        // Details, private chat and back are always at the end.
        labels.addElement("Xem chi ti\u1ebft");
        objects.addElement(actor);
        labels.addElement("Chat ri\u00eang");
        objects.addElement(actor);

        // The back row also holds the actor; onPlayerAction stops on its label.
        labels.addElement("Quay l\u1ea1i");
        objects.addElement(actor);

        int count;
        // The lists become the arrays the dialog takes, in the same order.
        String[] labelArray = new String[count = labels.size()];
        Object[] objectArray = new Object[count];
        for (int i = 0; i < count; ++i) {
            labelArray[i] = (String) labels.elementAt(i);
            objectArray[i] = objects.elementAt(i);
        }
        Screen choiceDialog = new ChoiceDialog(54, labelArray, objectArray, true);
        choiceDialog.setCommandListener(this);
        choiceDialog.show();
    }

    /**
     * Closes the quest dialog and turns in the chosen quest through showRewards.
     */
    private void showEquipmentList(ChoiceDialog choice) {
        choice.close();
        Object obj;
        if ((obj = choice.getSelectedItem()) == null) {
            return;
        }
        showRewards((QuestInfo) obj);
    }

    /**
     * A quest with optional rewards lets the player pick one (dialog 75); otherwise it is turned
     * in at once with item -1 as a blocking call.
     */
    private void showRewards(QuestInfo info) {
        if (info.optionalRewards != null) {
            int count;
            MenuItem[] menuItems = new MenuItem[(count = info.optionalRewards.length) + 1];
            Object[] objects = new Object[count + 1];
            for (int i = 0; i < count; ++i) {
                menuItems[i] = new MenuItem();
                menuItems[i].setIcon(info.optionalRewards[i].item.getIcon());
                menuItems[i].setText(info.optionalRewards[i].count + "C\u00e1i");
                // Each row holds {Integer quest id, reward item}, which onCommand case 75 unpacks.
                objects[i] = new Object[]{new Integer(info.questId), info.optionalRewards[i].item};
            }

            menuItems[count] = new MenuItem("Quay l\u1ea1i");
            objects[count] = null;
            this.showWindow((Screen) new ChoiceDialog(75, menuItems, objects, true));
            return;
        }
        Action action = Action.turnInQuest(info.questId, -1);
        this.sendAction(true, action);
    }

    /**
     * Sends one action through sendActions.
     */
    public final void sendAction(boolean flag, Action action) {
        this.sendActions(flag, new Action[]{action});
    }

    /**
     * Syncs the position, queues the actions and restarts the poll timer. A blocking call then
     * fetches messages until GameContext is idle, holding up the calling thread; a non-blocking
     * one just flushes.
     */
    private void sendActions(boolean flag, Action[] actions) {
        // The forced sync is queued before the actions, so the server has the current tile first.
        this.saveIfNeeded(true);
        if (actions != null) {
            for (int i = 0; i < actions.length; ++i) {
                Action action = actions[i];
                GameContext.postAction(action);
            }
        }
        // Any send counts as activity, so the next poll waits another syncInterval.
        GameCanvas.resetTimer();
        // Blocking calls run on the canvas thread and hold the frame loop until every reply is in.
        if (flag) {
            while (!GameContext.isIdle()) {
                Message message;
                Navigator.fetchBlocking(message = GameContext.createMessage());
            }
            return;
        }
        GameContext.flush();
    }

    /**
     * Builds the contact window (id 67) with three tabs of kinds 0, 1 and 2. The tabs are made on
     * first use and kept on the player, so later openings reuse them.
     */
    public final void showContactMenu() {
        Player player = GameContext.session.player;
        ContactForm form;
        (form = new ContactForm()).scrollable = true;
        form.titleLabel = new Label("Li\u00ean h\u1ec7 ", GameContext.titleFont);
        form.style = 59;
        form.id = 67;
        // onDismiss for id 67 releases the item and NPC tabs but keeps this one.
        if (player.monsterMap == null) {
            player.monsterMap = new ContactMenuScreen((byte) 0);
        }
        form.addWidget((Widget) GameContext.session.player.monsterMap);
        if (player.itemMap == null) {
            player.itemMap = new ContactMenuScreen((byte) 1);
        }
        form.addWidget((Widget) player.itemMap);
        if (player.npcMap == null) {
            player.npcMap = new ContactMenuScreen((byte) 2);
        }
        form.addWidget((Widget) player.npcMap);
        form.setCommandListener(this);
        form.select(0);
        form.layout();
        form.show();
    }

    /**
     * Shows the skill window without a hint.
     */
    public final void showSkillMenu(byte kind, Vector skills) {
        this.buildSkillForm(kind, skills, null);
    }

    /**
     * Builds the skill window (id 49) with three SkillSlot tabs of kinds 3, 2 and 1, each loaded
     * from the same list and given the hint when one is passed.
     */
    private void buildSkillForm(byte kind, Vector skills, String hint) {
        ContactForm form;
        (form = new ContactForm()).scrollable = true;
        form.titleLabel = new Label("K\u1ef9 n\u0103ng", GameContext.titleFont);
        form.id = 49;
        Widget skillSlot = new SkillSlot((byte) 3, kind);

        ((SkillSlot) skillSlot).load(skills);
        if (hint != null) {
            skillSlot.hint = hint;
        }

        form.addWidget(skillSlot);
        skillSlot = new SkillSlot((byte) 2, kind);
        ((SkillSlot) skillSlot).load(skills);
        if (hint != null) {
            skillSlot.hint = hint;
        }
        form.addWidget(skillSlot);
        skillSlot = new SkillSlot((byte) 1, kind);
        ((SkillSlot) skillSlot).load(skills);
        if (hint != null) {
            skillSlot.hint = hint;
        }
        form.addWidget(skillSlot);
        form.select(0);
        form.layout();
        this.showWindow(form);
    }

    /**
     * Shows the shared main menu screen, with this canvas as its listener.
     */
    public final void showMenuScreen() {
        this.showWindow(GameContext.menuScreen);
    }

    /**
     * True while GameContext is not busy.
     */
    public static boolean hasNoPendingRequest() {
        if (!GameContext.isBusy()) {
            return true;
        }
        return false;
    }

    /**
     * Closes a screen dismissed with command 9. The contact window also releases two tabs first. A
     * blocking screen forces a position sync.
     */
    public final void onDismiss(Screen screen) {
        if (screen == null) {
            return;
        }
        switch (screen.id) {
            // Contact list: release the lazily built tabs
            case 67:
                if (GameContext.session.player.itemMap != null) {
                    GameContext.session.player.itemMap.close();
                    GameContext.session.player.itemMap = null;
                }
                if (GameContext.session.player.npcMap != null) {
                    GameContext.session.player.npcMap.close();
                    GameContext.session.player.npcMap = null;
                }
                break;
            default:
                break;
        }
        // The sync comes after the close, forced only when the screen was blocking.
        screen.close();
        this.saveIfNeeded(screen.blocking);
    }

    /**
     * A full-size progress dialog listening to this canvas.
     */
    public final Dialog showPopup() {
        Dialog popup;
        (popup = new Dialog()).setCommandListener(this);
        popup.show();
        return popup;
    }

    /**
     * A progress dialog at the given rectangle listening to this canvas; the loading states use
     * it.
     */
    private Dialog showPopupAt(int x, int y, int width, int height) {
        Dialog popup;
        (popup = new Dialog(x, y, width, height)).setCommandListener(this);
        popup.show();
        return popup;
    }

    /**
     * Opens the tutorial's main menu, limited to the entries the current tutorial step needs; with
     * no tutorial notice pending it opens the full menu. The action hint shows in every case.
     */
    private static void showCategoryMenu() {
        Vector labels;
        GameMenuScreen fileMenuScreen;
        // During the tutorial only the equipment entry is offered.
        if (GameContext.session.player.inTutorial) {
            (labels = new Vector()).addElement("Thi\u1ebft b\u1ecb");
            Vector menuItems;
            (menuItems = new Vector()).addElement("Thi\u1ebft b\u1ecb");
            Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
            fileMenuScreen.disableInput(false);
            screen.show();

        } else {
            // Notice flags pick the entries: the kit notice gives the bag, the mail notice gives
            // social and e-mail, and when the point or phase notice is set, character and assets.
            if (!GameContext.session.player.pointNoticeShown && !GameContext.session.player.phaseNoticeShown) {
                if (GameContext.session.player.kitNoticeShown) {
                    (labels = new Vector()).addElement("T\u00fai");
                    Vector menuItems;
                    (menuItems = new Vector()).addElement("T\u00fai");
                    Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
                    fileMenuScreen.disableInput(false);
                    screen.show();

                } else if (GameContext.session.player.emailNoticeShown) {
                    (labels = new Vector()).addElement("X\u00e3 h\u1ed9i");
                    labels.addElement("E-mail");
                    Vector menuItems;
                    (menuItems = new Vector()).addElement("X\u00e3 h\u1ed9i");
                    menuItems.addElement("E-mail");
                    Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
                    fileMenuScreen.disableInput(false);
                    screen.show();
                } else {
                    fileMenuScreen = new GameMenuScreen();
                    fileMenuScreen.show();
                }

            } else {
                (labels = new Vector()).addElement("Nh\u00e2n v\u1eadt");
                labels.addElement("T\u00e0i s\u1ea3n");
                Vector menuItems;
                (menuItems = new Vector()).addElement("Nh\u00e2n v\u1eadt");
                menuItems.addElement("T\u00e0i s\u1ea3n");
                Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
                fileMenuScreen.disableInput(false);
                screen.show();

            }
        }
        // Every branch sets fileMenuScreen, so the hint always has a screen.
        fileMenuScreen.showActionHint();
    }

    /**
     * This only does anything while hasEquipPage is set. Without a skill book it points the
     * tutorial at the first equipment in the bag. With one it ends the tutorial and clears the flag.
     */
    public final void showPlacementScreen() {
        // The equipment screen opens first; the tutorial work below only runs while inTutorial is
        // set.
        EquipmentScreen equipmentScreen;
        (equipmentScreen = new EquipmentScreen()).show();
        if (GameContext.session.player.inTutorial) {
            // The general hint box is put away while the pointer is shown.
            instance.busy = false;
            ContactForm panel = equipmentScreen.getBagList();
            if (!GameContext.session.player.hasActiveSkill()) {
                String hint = GameContext.session.player.getClassWeaponHint();
                instance.showHint(hint);
                // The pointer's text box sits at the bag panel's right edge, above it.
                int x = panel.x + panel.width;
                int y = panel.y - Key.offset - 10;
                ShopSlot selected = (ShopSlot) panel.getSelectedSlot();
                int fx = panel.x + selected.grid.x + selected.x;
                int fy = panel.y + selected.grid.y + selected.y;
                int bagSlot;
                // With no equipment in the bag, the hint stays shown but no pointer is placed.
                if ((bagSlot = GameContext.session.player.findConsumableSlot()) == -1) {
                    return;
                }
                // Bag slots start at 20, eight to a row, 21 pixels apart. Slot 29 gives index 9:
                // column 1, row 1, so the pointer goes to fx + 31, fy + 21.
                int px = fx + (bagSlot - 20) % 8 * 21 + 10;
                int py = fy + (bagSlot - 20) / 8 * 21;
                // The pointer screen (id 193) reports to the equipment screen, not to this canvas.
                Screen screen;
                (screen = new Key(193, hint, x, y, px, py)).setCommandListener(equipmentScreen);
                screen.show();
                return;
            }
            String content = "\u0110\u01b0\u1ee3c trang b\u1ecb h\u1ecdc t\u1eadp ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5!";
            this.showDialog(content, (byte) 0);
            // With an active skill the tutorial ends: a message, the flag cleared, and the notice
            // marked shown.
            GameContext.session.player.inTutorial = false;
            Player.markTutorialShown();
        }
    }

	/**
	 * Opens the material picker, and during the kit notice points at the kit in the bag; once no
	 * kit or marked slot is left, the kit step ends.
	 */
	public static void useStarterKit() {
		MaterialPicker kit = new MaterialPicker();
		kit.show();
		if (GameContext.session.player.kitNoticeShown) {
			// The general hint box is put away while the pointer shows.
			instance.busy = false;
			ScrollPanel kitSPanel = kit.getPanel();
			String s = "Nhấn nút OK để sử dụng trọn gói";
			int x = kitSPanel.x + kitSPanel.width;
			int y = kitSPanel.y + kitSPanel.getHeight();
			ShopSlot kitSSlot = (ShopSlot) kitSPanel.getContent();
			int gx = kitSPanel.x + kitSSlot.grid.x + kitSSlot.x;
			int gy = kitSPanel.y + kitSSlot.grid.y + kitSSlot.y;
			int idx;
			// With no type-5 slot the pointer falls back to the marked slot, with a text about
			// pets.
			if ((idx = GameContext.session.player.findSlotOfType5()) == -1) {
				idx = GameContext.session.player.findMarkedSlot();
				s = "Starter Kit đã được mở, việc sử dụng trứng vật nuôi để có được những vật nuôi, vật nuôi có thể giúp bạn chiến đấu";
			}

			if (idx != -1) {
				// bag slots start at index 20, eight per row, 21 pixels apart
				idx -= 20;
				// Example: slot 37 gives index 17, column 1, row 2, so the pointer goes to gx +
				// 31, gy + 62 (20 lower than in showPlacementScreen).
				int slotX = gx + (idx % 8) * 21 + 10;
				int slotY = gy + (idx / 8) * 21 + 20;
				Screen mInfo = new Key(193, s, x, y, slotX, slotY);
				mInfo.setCommandListener(kit);
				mInfo.show();
				// The panel is made inactive and the pointed slot selected, so OK acts on it.
				kitSPanel.setActive(false);
				kitSSlot.grid.setSelectedIndex(idx);
			} else {
				// Nothing left to point at: the notice is cleared, the kit finished and the phase
				// notice marked.
				GameContext.session.player.kitNoticeShown = false;
				instance.showDialog("Đã sử dụng vật phẩm thành công, Bấm phím bên phải để thoát ra.", (byte) 0);
				kit.finished = true;
				Player.markPhaseNoticeShown();
			}
		}
	}

	/**
	 * Opens the info screen.
	 */
	public static void openInfoScreen() {
		new InfoScreen().show();
	}

	/**
	 * Same as showDialog.
	 */
	public final void showMessage(String s, byte type) {
		showDialog(s, type);
	}

	public final void showMessageDefault(String s) {
		showDialog(s, (byte) 0);
	}

	/** = showMessageDefault (GiftMailForm). */
	public final void showMessage(String s) {
		showDialog(s, (byte) 0);
	}

	/**
	 * A type-0 text dialog built from a MenuItem, listening to this canvas.
	 */
	public final void showItemInfo(MenuItem item) {
		int type = 0;
		TextDialog msg = new TextDialog(item);
		msg.messageType = (byte) type;
		msg.setCommandListener(this);
		msg.show();
	}

	/**
	 * A text dialog of the given type, listening to this canvas.
	 */
	public final void showDialog(String s, byte type) {
		TextDialog msg = new TextDialog(s);
		msg.messageType = type;
		msg.setCommandListener(this);
		msg.show();
	}

	/**
	 * Reads a server data block: an int stored as dataVersion, an int that is skipped, a short
	 * count, then that many Actions queued in order.
	 */
	public static void applyServerData(Message msg) {
		ByteArrayInputStream b = null;
		if (msg == null) {
			return;
		}
		byte[] data = msg.data;
		// A null message or empty data changes nothing.
		if (data == null || data.length == 0) {
			return;
		}
		b = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(b);
		try {
			GameContext.dataVersion = is.readInt();
			is.readInt(); // skip unused int
			// Example: a count of 3 reads three Actions.
			short m = is.readShort();
			for (int i = 0; i < m; i++) {
				Action inAction = Action.read(is);
				// Actions read before an IOException stay queued; the rest are lost.
				GameContext.queueAction(inAction);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed quietly whatever happened.
			Draw.closeQuietly(b);
			Draw.closeQuietly((InputStream) is);
		}
	}

	/**
	 * Sets this canvas as the screen's listener before showing it; null does nothing.
	 */
	public final void showWindow(Screen m) {
		if (m == null) {
			return;
		}

		m.setCommandListener(this);
		m.show();
	}

	/**
	 * True for any value other than 0 and screenState. screenState is a mutable static, so the second
	 * excluded value can change.
	 */
	public static boolean isNotNone(int i) {
		return ((i != 0) && (i != screenState));
	}

	/**
	 * Clears the session state: login fields, map, caches, chat, team, tasks, trade, queues and
	 * the stall data. firstLogin is set back to true.
	 */
	private void resetGame() {
		GameContext.session = new GameContext();
		GameContext.userName = "";
		GameContext.password = "";
		GameContext.securityCode = "";
		GameContext.recoveryCode = "";
		GameContext.serverName = "";
		GameContext.roleName = "";
		GameContext.roleData = null;
		GameContext.roleCount = 0;
		GameContext.mapId = 0;
		GameContext.tileMap = null;
		GameContext.lastServer = -1;
		GameContext.resetChat();
		GameContext.cache.clear();
		GameContext.resetTeam();
		GameContext.resetTasks();
		GameContext.resetTrade();
		GameContext.pendingMessages().removeAllElements();
		GameContext.pendingActions.removeAllElements();
		GameContext.resetQueue();
		GameContext.firstLogin = true;
		StallScreen.stallSlots = null;
		StallScreen.stallListings = null;
		StallScreen.firstOpen = true;
	}

	/**
	 * Sends a simple action holding the command number straight to GameContext, without the
	 * position sync sendAction does; 0 sends nothing.
	 */
	public static void sendCommand(byte command) {
		if (command == 0) {
			return;
		}
		Action action = Action.simple(command);
		GameContext.send(action);
	}

	/**
	 * Receives replies bound to this canvas and server pushes by type. 73 opens a player's menu,
	 * 100 the own stall, 101 removes a sold listing, 110 describes a channel group, and 38 and 39
	 * start and play a server-run fight.
	 */
	public final void handleEvent(Action action) {
		Action packet = action;
		if (packet == null) {
			return;
		}
		switch (packet.type) {
		// A view reply without a player means the request failed.
		case 73:
			if (packet.payload != null) {
				showPetMenu((Player) packet.payload);
			} else {
				showDialog("Lỗi mạng, vui lòng truy cập sau!", (byte) 0);
			}
			break;

		case 100:
			// All open screens are closed before the player's own stall screen opens.
			// The own stall is open: its goods stay out of the bag.
			GameContext.session.player.stateFlags |= 1;
			// Every screen is closed before the own stall opens.
			clearScreens();
			StallScreen sellScreen = new StallScreen(0, GameContext.session.player.id);
			sellScreen.show();
			break;

		case 101:
			// A listing of the stall shown was sold (byte its grid cell): it leaves the open stall view.
			StallScreen.removeListingAt(packet.data[0]);
			// The stall screen (id 114) refreshes its selection when it is open.
			if (findScreenById(114) != null) {
				((StallScreen) findScreenById(114)).refreshSelectedItem();
			}
			break;

		case 110:
			if (packet != null) {
				if (packet.payload != null) {
					ChannelGroup cg = (ChannelGroup) packet.payload;
					String s = cg.getDescription();
					// An OK-only dialog with the group's icon and name as its header.
					ChoiceDialog cd = new ChoiceDialog(-1, s, new String[] { "OK" }, null, true);
					cd.setHeader(new EffectSprite(ResourceLoader.loadIcon(cg.modelId)), cg.name);
					cd.setCommandListener(this);
					cd.show();
					return;
				}
				return;
			}
			return;

		case 38:
			// A fight with another player, run by the server: byte n; n x (byte slot; byte kind: 2 a
			// player, short n and its record; 4 a pet, ChannelGroup.read). The own player and pet
			// stand in it as they are.
			try {
				// Read with a DataInputStream in the layout given above.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.data));
				Player self = GameContext.session.player;
				Actor[] units = new Actor[20];
				// Slots may come in any order; unfilled ones stay null.
				for (int k = in.readByte(); k > 0; k--) {
					int slot = in.readByte();
					// Kind 4 reads a pet; any other kind builds a Player, which then reads its
					// record.
					Actor unit = in.readByte() == 4 ? (Actor) ChannelGroup.read(in) : new Player();
					if (unit instanceof Player) {
						byte[] record = new byte[in.readShort()];
						in.readFully(record);
						((Player) unit).loadFromBytes(record);
					}
					// Units with the own player's or pet's id are replaced by the live objects, so
					// changes in the fight apply to them.
					units[slot] = unit.id == self.id ? self : self.pet != null && unit.id == self.pet.id ? self.pet : unit;
				}
				// The duel request is answered by the fight, so the flag clears.
				self.setDueling(false);
				battle = new BattleScreen(0, units);
				// The fight is played automatically and set at the player's tile before battle
				// loading is requested.
				battle.autoBattle = true;
				battle.setOrigin(self.tileX(), self.tileY());
				sendCommand((byte) EVENT_TYPE_BATTLE);
				// auto kept on from an earlier battle: the server is told, as the menu's auto entry tells it
				if (GameContext.isPlayerAuto()) {
					GameContext.send(Action.autoToggle(0, (byte) 1));
				}
				if (GameContext.isPetAuto() && self.pet != null) {
					GameContext.send(Action.autoToggle(self.pet.id, (byte) 1));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;

		case 39:
			// A turn of that fight: byte n; n x (byte actor slot; byte target slot; short skill id;
			// int the target's HP change), played as local battles play theirs.
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.data));
				// Events are added only while a battle exists; a missing one ends the loop with
				// the rest unread.
				for (int k = in.readByte(); k > 0 && battle != null; k--) {
					byte slot = in.readByte(), target = in.readByte();
					short id = in.readShort();
					// A slot with no unit, or a skill the unit lacks, plays the default attack.
					Channel skill = battle.unitAtSlot(slot) == null ? null : battle.unitAtSlot(slot).getSkill(id);
					battle.addEvent(Action.skillCast(slot, target, 0, skill == null ? GameContext.defaultAttack() : skill,
							new Action[] {Action.statChange(target, (byte) 1, in.readInt(), (byte) 0)}));
				}
				// the turn is taken: the choosing labels and hint again
				if (battle != null) {
					battle.refreshHint();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Opens the main window from cached data, or asks the server with a blocking call when there
	 * is none.
	 */
	public static void openMainScreen() {
		if (MainWindow.data != null) {
			MainWindow window = new MainWindow();
			window.show();
			return;
		}
		Action action = Action.openMain();
		instance.sendAction(true, action);
	}

	/**
	 * Lists bag slots 20 to 83 holding consumables with flag bit 1 (dialog 144); each row holds
	 * its slot index as an Integer for useItem.
	 */
	private ChoiceDialog showItemList() {
		Vector names = new Vector();
		Vector indexes = new Vector();
		ItemSlot slot;
		Item item;
		// bag slots start at index 20
		for (int i = 20; i < 84; i++) {
			slot = GameContext.session.player.inventory[i];
			// Only consumables with flag bit 1 set are listed.
			if ((slot != null) && ((item = slot.item).isConsumable() && (((Entity) item).flags & 1) != 0)) {
				MenuItem mi = new MenuItem();
				mi.setIcon(slot.item.getIcon());
				StringBuffer buff = new StringBuffer();
				buff.append(slot.item.name).append(" x ").append(slot.count);
				mi.setText(buff.toString());
				names.addElement(mi);
				indexes.addElement(new Integer(i));
			}
		}
		int size = names.size();
		MenuItem[] menu = new MenuItem[size + 1];
		Object[] actions = new Object[size + 1];
		// Row 0 is back, or "Không có thuốc" when nothing qualifies, and holds null.
		if (size == 0) {
			menu[0] = new MenuItem("Không có thuốc");
		} else {
			menu[0] = new MenuItem("Quay lại");
		}
		for (int i = 0; i < size; i++) {
			menu[i + 1] = (MenuItem) names.elementAt(i);
			actions[i + 1] = indexes.elementAt(i);
		}
		ChoiceDialog choice = new ChoiceDialog(144, "", null, menu, actions, true, 20);
		// The dialog closes itself on a choice.
		choice.autoClose = true;
		choice.setCommandListener(this);
		choice.show();

		return (choice);
	}

	/**
	 * For a worn ring or charm, asks which side it goes on (dialog 81): a ring gives slots 12 or
	 * 14, a charm 13 or 15. Each row holds {slot, item slot, caller}.
	 */
	public final void openItemTarget(short idx, ItemPanel caller) {
		Item parentItem;
		// Empty slots and items that are not equipment do nothing.
		if (((parentItem = GameContext.session.player.getItemInSlot(idx)) == null) || (!parentItem.isEquipment())) {
			return;
		}
		parentItem = (Equipment) parentItem;
		ChoiceDialog choice;
		String[] menu = null;
		Object[] action = null;
		if (((Equipment) parentItem).isRing()) {
			menu = new String[] { "Còn chiếc nhẫn", "vòng", "Quay lại" };
			action = new Object[] { new Object[] { new Short((short) 12), new Short(idx), caller }, new Object[] { new Short((short) 14), new Short(idx), caller }, null };
		} else if (((Equipment) parentItem).isCharm()) {
			menu = new String[] { "Còn lại Charm", "Ngay Char", "Quay lại" };
			action = new Object[] { new Object[] { new Short((short) 13), new Short(idx), caller }, new Object[] { new Short((short) 15), new Short(idx), caller }, null };
		}
		// onCommand's case 81 passes the row's values to the player's useItemById.
		choice = new ChoiceDialog(81, menu, action, true);
		choice.setCommandListener(this);
		choice.show();
	}

	/**
	 * Same choice for comparing equipment (dialog 82); each row holds {slot, item, parent dialog},
	 * and case 82 shows the parent again with both items.
	 */
	public final void showCompareOptions(Equipment e, ChoiceDialog parent) {
		ChoiceDialog choice;
		String[] menu = null;
		Object[] action = null;
		if (e.isRing()) {
			menu = new String[] { "So với vòng trái", "So với chiếc nhẫn", "Quay lại" };
			action = new Object[] { new Object[] { new Short((short) 12), e, parent }, new Object[] { new Short((short) 14), e, parent }, null };
		} else if (e.isCharm()) {
			menu = new String[] { "so với Talisman trái", "So với các bùa hộ mệnh", "Quay lại" };
			action = new Object[] { new Object[] { new Short((short) 13), e, parent }, new Object[] { new Short((short) 15), e, parent }, null };
		}
		choice = new ChoiceDialog(82, menu, action, true);
		choice.setCommandListener(this);
		choice.show();
	}

	/**
	 * Adds a text to the hint box and shows it; null or empty text changes nothing.
	 */
	public final void showHint(String s) {
		if (s != null && !s.equals("")) {
			busy = true;
			// The box is made once and kept, so later hints queue into it.
			if (hintBox == null) {
				hintBox = new NoticeBar();
				hintBox.scrolling = true;
			}
			hintBox.add(s);
		}
	}

	/**
	 * Stops drawing the hint box; its queued texts stay.
	 */
	public final void hideHint() {
		busy = false;
	}

	/**
	 * Adds new friend.
	 */
	public final void addFriend(int itemData) {
		// The own id is ignored.
		if (itemData == GameContext.session.player.id) {
			return;
		}
		// Relation 1 is friend; the request goes without blocking and the local list is left to
		// the reply.
		if (GameContext.session.player.findFriend(itemData) != null) {
			showDialog("Bạn đã trong danh sách bạn bè!", (byte) 0);
		} else {
			Action action = Action.relation((byte) 1, itemData, null);
			sendAction(false, action);
		}
	}

	/**
	 * Accepts friend.
	 */
	public final void acceptFriend(Actor2 p) {
		// Unlike addFriend, the friend is added to the local list before the request goes out.
		if (p == null) {
			return;
		}
		if (GameContext.session.player.findFriend(p.id) != null) {
			showDialog("Bạn đã trong danh sách bạn bè!", (byte) 0);
		} else {
			GameContext.session.player.addFriend(p);
			Action action = Action.relation((byte) 1, p.id, p.name);
			sendAction(false, action);
		}
	}

	/**
	 * Relation 2 is blacklist; the own id is ignored and a listed id only shows a message.
	 */
	public final void addToBlacklist(int itemData) {
		if (itemData == GameContext.session.player.id) {
			return;
		}
		if (GameContext.session.player.findBlocked(itemData) != null) {
			showDialog("Bạn trong danh sách đen", (byte) 0);
		} else {
			Action action = Action.relation((byte) 2, itemData, null);
			sendAction(false, action);
		}
	}

	/**
	 * The entry's group is set to -1 and the player added locally before the request is sent.
	 */
	public final void addBlacklistEntry(Actor2 p) {
		if (p == null) {
			return;
		}
		if (GameContext.session.player.findBlocked(p.id) != null) {
			showDialog("Bạn trong danh sách đen", (byte) 0);
		} else {
			p.group = -1;
			GameContext.session.player.addBlocked(p);
			Action action = Action.relation((byte) 2, p.id, p.name);
			sendAction(false, action);
		}
	}

	/**
	 * Lists an actor's skills with an info pane (row 0 back). Null skills leave their rows empty.
	 */
	public final void showResultMenu(Actor pl) {
		if (pl == null) {
			return;
		}
		if ((pl.skills == null) || (pl.skills.length == 0)) {
			instance.showDialog("Các kết quả hiện tại không đạt được!", (byte) 0);
			return;
		}
		// Both arrays have one row more than the skills so row 0 can hold back.
		MenuItem[] menuItem = new MenuItem[pl.skills.length + 1];
		MenuItem[] info = new MenuItem[pl.skills.length + 1];
		menuItem[0] = new MenuItem("Quay lại");
		info[0] = new MenuItem("Đóng cửa sổ hiện hành");
		for (int i = 0; i < pl.skills.length; i++) {
			Skill o = pl.skills[i];
			if (o == null) {
				continue;
			}
			MenuItem mi = new MenuItem();
			mi.setIcon(o.getIcon());
			mi.setText(o.name);
			menuItem[i + 1] = mi;
			info[i + 1] = o.getInfo();
		}
		// The listener is set after show.
		Screen menu = new ChoiceDialog(-1, null, info, menuItem, null, true, 20);
		menu.show();
		menu.setCommandListener(this);
	}

	/**
	 * Handles the lock-code box: the canvas comes back to the display, and only command 4 (OK)
	 * stores and sends a code of 6 to 10 letters or digits.
	 */
	private void setSecurityCode(int index) {
		// The canvas is put back first, whatever command arrived.
		MainMIDlet.display.setCurrent(this);
		if (index == 4) {
			String input = InputBox.getText();
			if ((input == null) || (input.equals(""))) {
				showDialog("Xin vui lòng nhập mật khẩu khóa của bạn!", (byte) 0);
				return;
			}
			// Example: "abc12" (5) and "abcdefghijk" (11) are refused; "abc123" passes.
			if ((input.length() < 6) || (input.length() > 10)) {
				showDialog("Mật khẩu. Chiều dài nên được 6-10!", (byte) 0);
				return;
			}
			if (!Draw.isAlphanumeric(input)) {
				showDialog("Khóa mã số chỉ có thể được một số hoặc chữ!", (byte) 0);
				return;
			}
			// The code is stored before the blocking send.
			GameContext.securityCode = input;
			Action action = Action.setSecurityCode(input);
			sendAction(true, action);
		}
	}

	// ---- dialog results and frame helpers ----

	/** Screen id of the chat window (one tab per channel) and of the quest log. */
	private static final int CHAT_FORM = 62, QUEST_LOG = 76;

	/**
	 * The command listener of the dialogs this canvas opens: routes a dialog's result by its id to
	 * the handler that acts on it. An InputBox (guild name, lock code) reports with no screen.
	 */
	public final void onCommand(Screen screen, Widget widget, int command) {
		// An InputBox reports with no screen: the guild box is known by its title, and every other
		// box is taken as the lock-code box.
		if (screen == null) {
			if (dialog != null && "Th\u00e0nh l\u1eadp c\u00e1c b\u0103ng \u0111\u1ea3ng".equals(dialog.getTitle())) {
				createGuild(command);
			} else {
				setSecurityCode(command);
			}
			return;
		}
		// Login screen commands go to onLoginCommand before any id check.
		if (screen instanceof LoginScreen) {
			onLoginCommand((LoginScreen) screen, widget, command);
			return;
		}
		// The tutorial pointer has id 193.
		if (screen.id == 193) {
			onShortcut((Key) screen, command);
			return;
		}
		if (!(screen instanceof ChoiceDialog)) {
			// Other screens that are not choice dialogs only handle 9, dismiss.
			if (command == 9) {
				onDismiss(screen);
			}
			return;
		}
		ChoiceDialog d = (ChoiceDialog) screen;
		Object data = d.getSelectedItem();
		String label = d.getSelectedText();
		int index = d.getSelectedIndex();
		Player player = GameContext.session.player;
		switch (d.id) {
		// These ids manage their own closing and their back rows.
		case 53:
		case 213:
			handleSquadChoice(d);
			return;
		case 54:
			d.close();
			onPlayerAction(label, (Actor2) data);
			return;
		case 157:
			onItemSelected(d);
			return;
		case 158:
		case 174:
			onPetItemConfirm(d);
			return;
		case 186:
			handleConfirmResult(d);
			return;
		case 147:
			onGuildNpc(d, label, (Npc) data);
			return;
		case 137:
			d.close();
			onGuildMenu(d, label);
			return;
		// Only a completed quest goes on to its rewards; anything else just closes the log.
		case QUEST_LOG:
			// A finished quest is turned in from the log (its optional reward chosen first).
			if (data instanceof QuestInfo && ((QuestInfo) data).isCompleted()) {
				showEquipmentList(d);
			} else {
				d.close();
			}
			return;
		}
		// The rest close here, and back and cancel rows end without action.
		d.close();
		if (label == null || label.equals("Quay l\u1ea1i") || label.equals("Hu\u1ef7")) {
			return;
		}
		switch (d.id) {
		case 51:
		case 78:
			talkTo((Npc) data);
			break;
		case 106:
			// The second row of the repair NPC opens the repair menu; the name row talks.
			if (index == 1) {
				showRepairMenu();
			} else {
				talkTo((Npc) data);
			}
			break;
		// Row 0 opens the repair screen, which listens to itself.
		case 188:
			if (index == 0) {
				EquipmentScreen repairScreen = new EquipmentScreen(169);
				repairScreen.setListener(repairScreen);
				repairScreen.show();
			} else {
				// -1 repairs everything worn, -2 the active pet's equipment.
				sendAction(true, Action.repair((short) (index == 1 ? -1 : -2)));
			}
			break;
		case 115:
			// Giao nhận, Mua lại, Mua, Cung cấp: the order market's lists 1, 2, 0 and 3.
			new OrderScreen((byte) (index == 0 ? 1 : index == 1 ? 2 : index == 2 ? 0 : 3)).show();
			break;
		// Sends guild action 4 with the chosen slot and the NPC's id.
		case 150:
			Object[] building = (Object[]) data;
			sendAction(true, Action.guildAction((byte) 4, ((Byte) building[1]).byteValue(), ((Npc) building[0]).id));
			break;
		case 153:
			short[] target = (short[]) data;
			// -1 means the character; any other value is a pet slot.
			if (target[0] == -1) {
				useMedicine(target[1], d.widget);
			} else {
				sendItemUse(target[0], target[1], d.widget);
			}
			break;
		case 206:
			sendItemUse(-1, ((Short) data).shortValue(), d.widget);
			break;
		case 61:
			int[] discard = (int[]) data;
			Action drop = Action.discard((short) discard[0], discard[1]);
			// The widget that asked hears the reply when it is a GameListener.
			if (d.widget instanceof GameListener) {
				GameContext.bindAction(drop, (GameListener) d.widget);
			}
			sendAction(true, drop);
			break;
		// Rows 0 and 1 both show the details screen.
		case 74:
			onViewPlayer(index, (Player) data);
			break;
		case 75:
			Object[] reward = (Object[]) data;
			sendAction(true, Action.turnInQuest(((Integer) reward[0]).intValue(), ((Item) reward[1]).id));
			break;
		case 81:
			Object[] ring = (Object[]) data;
			player.useItemById(((Short) ring[0]).shortValue(), ((Short) ring[1]).shortValue(), (ItemPanel) ring[2]);
			break;
		case 82:
			Object[] compare = (Object[]) data;
			((ChoiceDialog) compare[2]).showAvatars((Equipment) compare[1], player.getItemInSlot(((Short) compare[0]).shortValue()));
			// the item's menu closed when "Thiết bị so sánh" was chosen: shown again with the two
			((ChoiceDialog) compare[2]).show();
			break;
		// Sends player action 5 for the own player.
		case 83:
			sendAction(true, Action.playerAction((byte) 5, player.id));
			break;
		case 98:
			if (index == 0) {
				// the inbox is a tab page (its title the caption; the tab container lays it out)
				ContactForm box = new ContactForm();
				box.setContent(new MailListScreen((byte) 0));
				box.layout();
				box.show();
			} else {
				new GiftMailForm().show();
			}
			break;
		// Rows 0 and 1 open the own stall; row 2 closes it and returns the goods to the bag
		// locally.
		case 120:
			if (index < 2) {
				new StallScreen(0, player.id).show();
			} else {
				sendAction(true, Action.playerAction((byte) 6, player.id));
				// the stand-in gives the unsold goods back with the bag
				player.stateFlags &= ~1;
				StallScreen.stallListings = null;
				StallScreen.stallSlots = null;
			}
			break;
		case 144:
			useItem(((Integer) data).shortValue(), null);
			break;
		// Dialog 155 stops auto-pathing; the other row is back.
		case 155:
			player.setAutoMove(false);
			break;
		// Dialog 187 cancels the duel and clears the flag.
		case 187:
			sendCancel();
			player.setDueling(false);
			break;
		default:
			break;
		}
	}

	/** An NPC that has nothing local to offer is asked over the network; otherwise its local dialog opens. */
	private void talkTo(Npc npc) {
		if (npc == null) {
			return;
		}
		// The same test tryInteract uses: no channels and no items means the server answers.
		if (npc.channels == null && (npc.items == null || npc.items.size() <= 0)) {
			saveIfNeeded(true);
			resetTimer();
			sendAction(true, Action.interact(npc.id));
		} else {
			GameContext.interactWith(npc);
		}
	}

	/** Uses a bag item on a pet (target = its slot) or on the character (-1); the widget hears the reply. */
	private void sendItemUse(int target, short slot, Widget widget) {
		// Target is a pet slot or -1 for the character; the send blocks.
		Action use = Action.useItem(target, slot, 0);
		if (widget instanceof GameListener) {
			GameContext.bindAction(use, (GameListener) widget);
		}
		sendAction(true, use);
	}

	/** The per-player menu (54) built by handleSquadChoice. */
	private void onPlayerAction(String label, Actor2 actor) {
		// A null label or actor, or back, does nothing.
		if (label == null || actor == null || label.equals("Quay l\u1ea1i")) {
			return;
		}
		if (label.equals("Xem gian h\u00e0ng")) {
			// the stand-in answers with the stall (reply 31), which opens its screen
			sendAction(true, Action.playerAction((byte) 7, actor.id));
		} else if (label.equals("Th\u00eam b\u1ea1n b\u00e8")) {
			acceptFriend(actor);
		} else if (label.equals("danh s\u00e1ch \u0111en")) {
			addBlacklistEntry(actor);
		} else if (label.equals("L\u1eddi m\u1eddi \u0111\u1ec3 \u0111\u01b0\u1ee3c gi\u00fap \u0111\u1ee1")) {
			// Player actions by number: 4 help invite, 1 PK, 2 duel, 3 kick, 7 view stall.
			sendAction(true, Action.playerAction((byte) 4, actor.id));
		} else if (label.equals("M\u1eddi v\u00e0o \u0111\u1ed9i")) {
			sendAction(true, Action.invite(actor.id));
		} else if (label.equals("Nh\u1eadp nh\u00f3m")) {
			sendAction(true, Action.requestJoinParty(actor.id));
		} else if (label.equals("PK")) {
			sendAction(true, Action.playerAction((byte) 1, actor.id));
		} else if (label.equals("T\u1ec9 th\u00ed")) {
			sendAction(true, Action.playerAction((byte) 2, actor.id));
			// until the duel starts (or is called off: fire on the map, dialog 187)
			GameContext.session.player.setDueling(true);
		} else if (label.equals("\u0110u\u1ed5i ra kh\u1ecfi \u0111\u1ed9i")) {
			sendAction(true, Action.playerAction((byte) 3, actor.id));
		} else if (label.equals("Xem chi ti\u1ebft")) {
			// The details row goes through showPetById, which asks the server for other players.
			showPetById(actor.id);
		} else if (label.equals("Chat ri\u00eang")) {
			// Private chat opens a chat form for the actor and makes it the current Displayable.
			QuestListScreen.chatScreen = ChatForm.showFor(null, actor.id, actor.name);
			MainMIDlet.display.setCurrent(QuestListScreen.chatScreen);
		}
	}

	/** The view menu (74) of a player: details, equipment, skills, pets. */
	private void onViewPlayer(int index, Player player) {
		if (player == null) {
			return;
		}
		// Rows 0 and 1 both open the details screen.
		if (index <= 1) {
			new DetailScreen(player).show();
		} else if (index == 2) {
			showSkillMenu((byte) 0, player.knownSkills);
		} else {
			// A player with no pet names gets only back.
			Vector names = player.getPetNames();
			String[] labels = new String[(names == null ? 0 : names.size()) + 1];
			for (int i = 0; i < labels.length - 1; i++) {
				labels[i] = (String) names.elementAt(i);
			}
			labels[labels.length - 1] = "Quay l\u1ea1i";
			showWindow(new ChoiceDialog(-1, labels, true));
		}
	}

	/** The guild NPC menu (147): list, enter, disband, found. */
	private void onGuildNpc(ChoiceDialog d, String label, Npc npc) {
		// Closes the menu first; a null label or back ends here.
		d.close();
		if (label == null || label.equals("Quay l\u1ea1i")) {
			return;
		}
		if (label.equals("danh s\u00e1ch")) {
			new GuildMemberScreen((byte) 0).show();
		} else if (label.equals("Gi\u1ea3i th\u1ec3 nh\u00f3m")) {
			confirmDisband();
		} else if (label.equals("Th\u00e0nh l\u1eadp c\u00e1c b\u0103ng \u0111\u1ea3ng")) {
			showCreateGuildDialog(d);
		} else if (label.equals("X\u00e2y d\u1ef1ng")) {
			onBuildSelected(d);
		} else {
			// Any other label, "Vào các băng đảng" included, sends guild action 1 with the NPC's
			// id, or 0 with no NPC.
			sendAction(true, Action.guildAction((byte) 1, (byte) 0, npc == null ? 0 : npc.id));
		}
	}

	/** The guild menu (137) of the main menu. */
	private void onGuildMenu(ChoiceDialog d, String label) {
		// The dialog is already closed by onCommand; each label opens a screen or sends a guild
		// action: 1 enter, 2 leave, 3 withdraw.
		if (label == null || label.equals("Quay l\u1ea1i")) {
			return;
		}
		if (label.equals("danh s\u00e1ch")) {
			new GuildMemberScreen((byte) 0).show();
		} else if (label.equals("gi\u00fap \u0111\u1ee1")) {
			new DonationScreen().show();
		} else if (label.equals("Danh s\u00e1ch th\u00e0nh vi\u00ean")) {
			new GuildMemberScreen((byte) 1).show();
		} else if (label.equals("Danh s\u00e1ch c\u00e1c \u1ee9ng vi\u00ean")) {
			new GuildMemberScreen((byte) 3).show();
		} else if (label.equals("T\u1ef1 t\u00ecm v\u1ecb tr\u00ed")) {
			openMainScreen();
		} else if (label.equals("V\u00e0o c\u00e1c b\u0103ng \u0111\u1ea3ng")) {
			sendAction(true, Action.guildAction((byte) 1, (byte) 0, 0));
		} else if (label.equals("Gi\u1ea3i th\u1ec3 nh\u00f3m")) {
			confirmDisband();
		} else if (label.equals("Tho\u00e1t kh\u1ecfi b\u0103ng \u0111\u1ea3ng")) {
			sendAction(true, Action.guildAction((byte) 2, (byte) 0, 0));
		} else if (label.equals("H\u1ee7y \u0111\u0103ng k\u00fd")) {
			sendAction(true, Action.guildAction((byte) 3, (byte) 0, 0));
		} else if (label.equals("Th\u00e0nh l\u1eadp b\u0103ng \u0111\u1ea3ng")) {
			showCreateGuildDialog(d);
		}
	}

	/** The guild name box (opened by showCreateGuildDialog): OK (4) founds the guild. */
	private void createGuild(int command) {
		// The canvas comes back to the display before the command is checked.
		MainMIDlet.display.setCurrent(this);
		// Only command 4, OK, founds the guild.
		if (command != 4) {
			return;
		}
		String name = InputBox.getText();
		// A name of spaces counts as empty; the trimmed name is sent, blocking.
		if (name == null || name.trim().length() == 0) {
			showDialog("Xin vui l\u00f2ng nh\u1eadp m\u1ed9t t\u00ean b\u0103ng \u0111\u1ea3ng", (byte) 0);
			return;
		}
		sendAction(true, Action.createGuild(name.trim()));
	}

	/** The login screen's buttons: log in (state 5), the server list (state 7), back to the title. */
	private void onLoginCommand(LoginScreen login, Widget widget, int command) {
		// Command 9 or the back button returns to the title.
		if (command == 9 || widget == login.backButton) {
			sendCommand((byte) 1);
			return;
		}
		if (widget == login.serverButton) {
			// what is typed goes with the list request and the login on the server chosen there
			GameContext.accountName = login.accountInput.text == null ? "" : login.accountInput.text.trim();
			// Typed values are stored so the server list request and a later login use them.
			GameContext.accountPassword = login.passwordInput.text;
			GameContext.rememberPassword = login.rememberCheck.checked;
			sendCommand((byte) 7);
			return;
		}
		// Only commands 0 and 8 log in.
		if (command != 0 && command != 8) {
			return;
		}
		String account = login.accountInput.text;
		String password = login.passwordInput.text;
		// Both fields are required; the account is trimmed but the password is kept as typed.
		if (account == null || account.trim().length() == 0 || password == null || password.length() == 0) {
			showDialog("Xin vui l\u00f2ng nh\u1eadp t\u00e0i kho\u1ea3n v\u00e0 m\u1eadt kh\u1ea9u!", (byte) 0);
			return;
		}
		GameContext.accountName = account.trim();
		GameContext.accountPassword = password;
		GameContext.rememberPassword = login.rememberCheck.checked;
		if (login.codeInput != null) {
			GameContext.activationCode = login.codeInput.text;
		}
		// Saved before the login state is requested.
		GameContext.save();
		sendCommand((byte) 5);
	}

	/** A key held while another Displayable (a form, an InputBox) took the display is never released here. */
	private void processInput() {
		// Keys held while another Displayable is current are dropped, so the map does not keep
		// walking when the canvas returns.
		if (MainMIDlet.display.getCurrent() != this) {
			flags = 0;
		}
	}

	/** Per-frame upkeep of the overlays: the bottom tip and the top ticker. */
	private void processCommands() {
		// The tip runs before the ticker each frame.
		refreshTip();
		scrollTicker();
	}

	/**
	 * Handles the replies waiting in a queue, in order (a loop of its own, such as the battle, runs
	 * it). A state change met on the way is put back for the canvas loop and ends the run.
	 */
	public static void process(Vector tasks) {
		if (tasks == null) {
			return;
		}
		// Actions are taken from the front, so they run in arrival order.
		while (!tasks.isEmpty()) {
			Action a = (Action) tasks.elementAt(0);
			tasks.removeElementAt(0);
			// A state action carries its state in type; any other action's handler returns a state
			// or 0.
			int state = a.local == Action.KIND_STATE ? a.type : GameContext.dispatchReply(a);
			// The state goes back to GameContext as a simple action; the rest stay queued for a
			// later run.
			if (state != 0) {
				GameContext.postAction(Action.simple(state));
				return;
			}
		}
	}

	/** The state changes that end a battle at once: back to the server list (6), disconnected (127). */
	public static boolean isError(int code) {
		// Only 6 and 127 count.
		return code == 6 || code == 127;
	}

	/** Forgets the held key and the keys still queued. */
	private void resetInput() {
		flags = 0;
		// Both key rings are zeroed along with the held key.
		for (int i = 0; i < eventQueue.length; i++) {
			eventQueue[i] = 0;
		}
		for (int i = 0; i < colorBuffer.length; i++) {
			colorBuffer[i] = 0;
		}
	}

	/** The position sync starts again from the player's present tile (entering the map). */
	private static void resetSync() {
		Player player = GameContext.session.player;
		// Sync timing and the step count start again and the current tile counts as sent, so a
		// fresh entry sends nothing at once.
		lastRefresh = System.currentTimeMillis();
		height = 0;
		if (player != null) {
			player.lastSentX = player.tileX();
			player.lastSentY = player.tileY();
		}
	}

	/** The steps walked are reported with the position sync, sent if the tile changed since the last one. */
	private void sendMoves() {
		// Pending moves are dropped before the forced sync carries the current tile.
		GameContext.pendingMoves().removeAllElements();
		saveIfNeeded(true);
		// Nothing moved: a keep-alive, which also fetches what others sent (chat, mail, team).
		if (GameContext.pendingActions.isEmpty()) {
			GameContext.ping();
		}
	}

	/** Each frame the position sync is queued when due; after a send (sent) the poll timer restarts. */
	private void updateMoves(boolean sent) {
		// A send restarts the poll timer; otherwise only an unforced sync check runs.
		if (sent) {
			resetTimer();
		} else {
			saveIfNeeded(false);
		}
	}

	/** The confirm key dismisses the tip shown at the bottom; the next queued one follows at once. */
	private void closePendingDialog() {
		// Hides the tip and zeroes lastTick, so refreshTip shows the next queued tip on the next
		// frame.
		menuItems = null;
		lastTick = 0L;
	}

	/** Nothing to talk to ahead: the menu of the players standing near. */
	private void interact() {
		showGroupMenu();
	}

	public final void openQuickMenu() {
		new QuickMenu().show();
	}

	public final void openMainMenu() {
		new GameMenuScreen().show();
	}

	/** The main menu opened on its system grid: key '9' picks entry 8, "Hệ thống". */
	private void openSystemMenu() {
		GameMenuScreen menu = new GameMenuScreen();
		menu.show();
		// Key 57 is '9', handed to the menu as its first key.
		menu.handleKey(57);
	}

	/** '7' hides or shows the status bar. */
	private void toggleView() {
		// Switches between hudMode 2 (status bar hidden) and 0.
		GameContext.hudMode = GameContext.hudMode == 2 ? 0 : 2;
	}

	/** '0' walks to the focus target (the NPC of the current task). */
	private void focusOn(Combatant target) {
		if (target != null) {
			// A null focus target does nothing.
			GameContext.session.player.walkTo(target.tileX(), target.tileY());
		}
	}

	/** A resting player stands up: the rest is cancelled. */
	private void standUp() {
		// The rest flag clears locally before the cancel is sent.
		GameContext.session.player.setResting(false);
		sendCancel();
	}

	/**
	 * The battle runs as a screen on the stack (its handleKey is its frame). Should something clear
	 * the stack during the battle, the battle is shown again.
	 */
	private void updateBattle() {
		// The battle goes back on the stack only when it is missing.
		if (battle != null && !containsScreen(battle)) {
			battle.show();
		}
	}

	/** The battle leaves the canvas and the player goes back to the map. */
	private void finishBattle(BattleScreen b) {
		if (b == null) {
			return;
		}
		// Stats are saved before the screen is removed and the battle told it has exited.
		b.saveStats();
		removeScreen(b);
		b.onExit();
	}

	/** The chat window: one tab per channel. */
	public final void showMainMenu() {
		ContactForm form = new ContactForm();
		form.scrollable = true;
		form.titleLabel = new Label("Chat", GameContext.titleFont);
		form.id = CHAT_FORM;
		// One tab per talk icon; tabs past the known channel names get an empty name.
		for (int i = 0; i < GameContext.talkIcons.length; i++) {
			form.addWidget(new QuestListScreen(i, i < ChatMessage.channelNames.length ? ChatMessage.channelNames[i] : ""));
		}
		form.setCommandListener(this);
		form.select(0);
		form.layout();
		// The lines are filled before the form shows.
		QuestListScreen.showLines(form, null);
		form.show();
	}

	/** The quest log: one entry per quest, its details beside it. */
	public static void showQuestLog() {
		QuestInfo[] quests = GameContext.session.player.skills;
		Vector list = new Vector();
		// Null quests are skipped; a player with none gets only the last row.
		for (int i = 0; quests != null && i < quests.length; i++) {
			if (quests[i] != null) {
				list.addElement(quests[i]);
			}
		}
		// Three parallel arrays: names, detail panes and quest objects, with one row more for
		// back.
		MenuItem[] names = new MenuItem[list.size() + 1];
		MenuItem[] details = new MenuItem[names.length];
		Object[] data = new Object[names.length];
		for (int i = 0; i < list.size(); i++) {
			QuestInfo quest = (QuestInfo) list.elementAt(i);
			names[i] = new MenuItem(quest.title + (quest.isCompleted() ? " (Ho\u00e0n th\u00e0nh)" : ""));
			details[i] = quest.buildDetailText();
			data[i] = quest;
		}
		// The last row reads "Không có" when there are no quests, back otherwise.
		names[list.size()] = new MenuItem(list.isEmpty() ? "Kh\u00f4ng c\u00f3" : "Quay l\u1ea1i");
		details[list.size()] = new MenuItem("");
		instance.showWindow(new ChoiceDialog(QUEST_LOG, "Nhi\u1ec7m v\u1ee5", details, names, data, true, 20));
	}

	/** "Tăng" on a pet: the pet's growth screen. */
	public final void showStatPoints(ChannelGroup pet) {
		new PetEnhanceScreen(pet).show();
	}

	/** No session with the server yet (the title connects first). */
	public static boolean isSessionEmpty() {
		// True while the session id is null or empty.
		return GameContext.sessionId == null || GameContext.sessionId.length() == 0;
	}

	/** Keeps the replies moving while a caller waits in a loop of its own. */
	public final NetworkTask getNetworkTask() {
		// Each call makes a new NetworkTask.
		return new NetworkTask();
	}
}
