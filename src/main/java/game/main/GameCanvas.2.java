package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.Callback;
import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.Dialog;
import unnamed.Direction;
import unnamed.Draw;
import unnamed.EffectSprite;
import unnamed.Emoji;
import unnamed.Font;
import unnamed.GameContext;
import unnamed.HintBox;
import unnamed.ImageFactory;
import unnamed.InputBox;
import unnamed.Label;
import unnamed.ListScreen;
import unnamed.LoginScreen;
import unnamed.MenuButton;
import unnamed.NoticeService;
import unnamed.QuickMenu;
import unnamed.Request;
import unnamed.RequestSender;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.TileMap;
import unnamed.TitleScreen;
import unnamed.Widget;

// GUI của game
public final class GameCanvas extends Canvas implements ActionHandler, Runnable, ScreenListener
{
	public static GameCanvas instance = null;

	/**
	 * Open screens in stacking order; the last element is the top one and the only one that
	 * receives the key.
	 */
	private Vector items = new Vector();
	public static int canvasWidth = 0;
	public static int canvasHeight = 0;
	public static int centerX = 0;
	public static int centerY = 0;
	private static int pendingFlags = 0;
	private static Graphics graphics = null;
	private static int pendingDirection = 0;

	private static int[] tapBuffer = new int[1];

	private static int scrollX = 0;
	private static int scrollY = 0;
	/**
	 * Key ring read by handleScreenEvent; it has one slot.
	 */
	private static int[] keyQueue = new int[1];
	private static int queueIndex = 0;

	private static int touchX = 0;
	private static int touchY = 0;
	private static Command okCommand = null;
	private static Command backCommand = null;
	private static byte lastDirection = -1;
	private static byte rightCommandCode = -1;

	private long lastTick = 0L;
	private MenuButton[] menuItems = null;
	private int scrollOffset = 0;
	private static int[] cachedIndices = null;

	private int infoOffset = 0;
	private int panelY = 0;
	private int baseY = 0;


	public static Callback callback = null;

	private static int[] logoIds;
	private Image logoImage = null;
	private int counter = 0;
	public TitleScreen menu = null;
	private Image logo = null;


	private MenuButton[] loginButtons = null;
	private static int barHeight;

	private int[] bandColors = new int[] {4544859, 5594714, 6185558, 6841941, 7105110};


	private int[] barColors = new int[] {11390284, 11116393, 3619904, 4544859, 16183514};

	public static int bankIndex;
	private static long autoTradeDeadline;

	private static int syncInterval;
	public static int height;
	private static long lastRefresh = 0L;
	private static int cellHeight;
	private static int cellSize;
	private static byte cursorY;

	public static BattleScreen battle = null;
	private Dialog currentPanel = null;

	private int frameCount = 0;
	private long fpsTimestamp = 0L;
	private static int animFrame = 0;

	public InputBox inputBox = null;
	private HintBox hintBox = null;

	/**
	 * Runs one phase of the given state: phase 1 enters it, 2 updates it, 3 leaves it and 4 paints
	 * it. The return value is a state to switch to, taken from GameContext.pollState, or 99 for
	 * state 99; 0 means stay.
	 */
	private int handleScreenEvent(int state, int phase, int keyCode)
	{
		// Each call takes one slot of the key ring and zeroes it so the same key is never taken
		// twice; with a one-slot queue the index stays at 0.
		int queuedKey = keyQueue[queueIndex];
		keyQueue[queueIndex] = 0;
		queueIndex = (queueIndex + 1) % keyQueue.length;

		if (phase == 2)
		{
			processInput();
			processCommands();
			int nextState;
			// A state change requested through GameContext comes first: the screens are not ticked
			// and the state's own update is skipped for this frame.
			if (isNotNone(nextState = GameContext.pollState())) return nextState;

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
						// Once the top screen has the key, the key and the pending direction are
						// cleared. This keeps the state code below, such as the map shortcuts in
						// state 11, from acting on the same press, and keeps the player from
						// walking behind an open screen.
						keyCode = 0;
						queuedKey = 0;
						pendingDirection = 0;
					}
					else
					{
						screen.handleKey(0);
					}
				}
			}
			// Checked again because a screen's handleKey can end the session while the stack is
			// being ticked.
			if (!GameContext.isActive()) return 0;
		}

		switch (state)
		{
			case 1:
				switch (phase)
				{
				case 1:
					resetInput();

					items.removeAllElements();
					height = 0;

					logo = Draw.loadImage("/title.png");

					GameContext.session = new GameContext();


					GameContext.reset();

					loadSettings();

					menu = new TitleScreen();
					menu.show();
					break;
				case 2:
				case 4:
				default:
					break;

				case 3:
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
				case 2:
					// getAppProperty returns null when the attribute is absent, and "1.0.0" is
					// used in that case.
					GameContext.version = ((MIDlet) MainMIDlet.instance).getAppProperty("MIDlet-Version");
					if (GameContext.version == null) GameContext.version = "1.0.0";


					GameContext.smallFont = ImageFactory.load("/fi.dat", 12, 12);
					GameContext.backLabel = new Label("Quay l\u1ea1i", GameContext.smallFont);
					new Label("Menu", GameContext.smallFont);
					GameContext.sendHintLabel = new Label("B\u1ea5m n\u00fat OK \u0111\u1ec3 g\u1eedi tin nh\u1eafn", GameContext.smallFont);
					new Label("OK", GameContext.smallFont);


					ResourceLoader resourceLoader = ResourceLoader.open("/c.pak");
					GameContext.backgroundTile = resourceLoader.getImage("/tbg.png");
					GameContext.drugImage = resourceLoader.getImage("/drug.png");
					GameContext.menuImage = resourceLoader.getImage("/menu.png");
					GameContext.edgeBig = resourceLoader.getImage("/edge_big.png");
					GameContext.edgeSmall = resourceLoader.getImage("/edge_small.png");
					GameContext.lineImage = resourceLoader.getImage("/line_1.png");
					GameContext.barImage = resourceLoader.getImage("/bar_2.png");
					GameContext.arrowImage = resourceLoader.getImage("/arrow.png");
					GameContext.numImage = resourceLoader.getImage("/num.png");
					// num.png is a strip of 15 equal glyph cells. A 150-pixel strip gives numWidth
					// 10, and any leftover pixels are dropped by integer division.
					GameContext.numWidth = GameContext.numImage.getWidth()/15;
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
					// Icon backgrounds are numbered from 1 in their file names (icon_bg1 to
					// icon_bg8), while emoji files start at emo_0.
					GameContext.iconBackgrounds = new Image[8];
					for (int i0 = 0; i0 < GameContext.iconBackgrounds.length; i0++)
					{
						GameContext.iconBackgrounds[i0] = resourceLoader.getImage("/icon_bg" + (i0 + 1) + ".png");
					}
					GameContext.targetIcon = resourceLoader.getImage("/ico_2.png");
					GameContext.emojis = new Emoji[18];
					for (int i0 = 0; i0 < GameContext.emojis.length; i0++)
					{
						GameContext.emojis[i0] = new Emoji(resourceLoader.getImage("/emo_" + i0 + ".png"));
					}

					GameContext.levelUpAnim = new Font("a_lvup");
					GameContext.levelUpAnim.load();
					GameContext.skillFrame0 = resourceLoader.getImage("/skill_t0.png");
					GameContext.skillFrame1 = resourceLoader.getImage("/skill_t1.png");
					GameContext.levelImage = resourceLoader.getImage("/lv.png");
					GameContext.quickNumImage = resourceLoader.getImage("/num_quick.png");
					GameContext.hpImage = resourceLoader.getImage("/hp.png");
					GameContext.mpImage = resourceLoader.getImage("/mp.png");
					GameContext.expImage = resourceLoader.getImage("/exp.png");
					for (int i0 = 0; i0 < GameContext.talkIcons.length; i0++)
					{
						GameContext.talkIcons[i0] = resourceLoader.getImage("/ico_talk" + i0 + ".png");
					}
					// Slots 3, 5 and 6 reuse images from talkIcons, so the talk icons must be
					// loaded first and talkIcons needs at least seven entries.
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
					GameContext.money3 = resourceLoader.getImage("/money_3.png");
					GameContext.money2 = resourceLoader.getImage("/money_2.png");
					GameContext.money1 = resourceLoader.getImage("/money_1.png");
					GameContext.honorImage = resourceLoader.getImage("/honor.png");
					GameContext.statusImage = resourceLoader.getImage("/status.png");
					GameContext.statusHp = resourceLoader.getImage("/status_hp.png");
					GameContext.statusMp = resourceLoader.getImage("/status_mp.png");
					GameContext.statusExp = resourceLoader.getImage("/status_exp.png");
					GameContext.member2 = resourceLoader.getImage("/member2.png");
					GameContext.member3 = resourceLoader.getImage("/member3.png");
					GameContext.loadingInner = resourceLoader.getImage("/loading_in.png");
					GameContext.loadingBack = resourceLoader.getImage("/loading_back.png");

					// The softkey size comes from the loaded image, so these lines must follow the
					// softkeyImage load.
					Widget.softkeyWidth = GameContext.softkeyImage.getWidth();
					Widget.softkeyHeight = GameContext.softkeyImage.getHeight();



					// Mail and chest icons share one index, so chestIcons must be at least as long
					// as mailIcons.
					for (int i0 = 0; i0 < GameContext.mailIcons.length; i0++)
					{
						GameContext.mailIcons[i0] = resourceLoader.getImage("mail_" + i0 + ".png");
						GameContext.chestIcons[i0] = resourceLoader.getImage("chest_" + i0 + ".png");
					}

					GameContext.icon4 = resourceLoader.getImage("ico_4.png");


					// images.pak is opened and registered before the effects, TileMap.init and the
					// animations below are loaded.
					ResourceLoader r = ResourceLoader.open("/images.pak");
					ResourceLoader.register(r, "/images.pak");


					Vector vector = new Vector();


					EffectSprite ie = new EffectSprite("a_dead");
					vector.addElement(ie);
					EffectSprite a = new EffectSprite("a_hlight");
					vector.addElement(a);
					GameContext.loadEffects(vector);


					// Frames are read only after loadEffects has processed both sprites.
					GameContext.deadEffect = ie.getFrames();
					GameContext.highlightEffect = a.getFrames();


					TileMap.init();


					GameContext.iconAnim = new Font("a_ico_1");
					GameContext.iconAnim.load();
					GameContext.faceAnim = new Font("a_face_1");
					GameContext.faceAnim.load();

					GameContext.initData();
					// All resources load in this one update, after which the title state 1 takes
					// over.
					changeState((byte) 1);
					break;

				default:
					break;
				}
				break;

			case 127:
				switch (phase)
				{
					case 1:
						clearScreens();
						showMessage(GameContext.pendingMessage, (byte) 1);
						break;

					case 2:
					case 4:
					default:
						break;

					case 3:
						// Cleared on leaving so the message is not shown again.
						GameContext.pendingMessage = "";
						clearScreens();
				}
				break;
			case 12:
				handleExtraState(phase);
				break;
			case 11:
				switch (phase)
				{
				case 1:
					if (GameContext.enterPending)
					{
						sendMessage(false, Message.mapReady());
						GameContext.enterPending = false;
					}
					height = 0;
					GameContext.session.player.setMoving(false);
					if (GameContext.session.player.hasPendingDialog())
					{
						closePendingDialog();
					}
					TileMap.clearNotices();
					TileMap.clearEffects();
					resetTimers();
					resetSync();
					break;
				case 2:
					{
						// The notice service is started once: noticeState goes from 0 to 1 here
						// and is not reset in this method. It is held back while the game
						// connection has a request waiting.
						if (GameContext.noticeState == 0 && !GameContext.connection.isWaiting())
						{
							NoticeService.connect(GameContext.serverHost, GameContext.serverPort, GameContext.userName, GameContext.password);
							NoticeService.request(MainMIDlet.instance, GameContext.providerId, "");
							GameContext.noticeState = 1;
						}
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
								// Opening a link ends this update early, so the player, map and
								// input handling below are skipped for this frame.
								break;
							}
						}
						GameContext.session.player.update();
						if (items.isEmpty())
						{
							// Shortcuts only work with no screen open and the player not locked;
							// while resting, only '*' (42) and '0' (48) get through. Key codes are
							// the Canvas KEY_* values: 35 '#', 49 '1', 51 '3', 55 '7', 57 '9'.
							if (!GameContext.session.player.isLocked()
									&& (!GameContext.session.player.isResting() || keyCode == 42 || keyCode == 48))
							{
								switch (keyCode)
								{
								case 35:
									if (!QuickMenu.isOpen())
									{
										openMenu();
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
									// Any other value is left as is, so the cycle only moves on
									// from -1, 100, 5 or 2.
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
									openQuickChat();
									break;
								case 55:
									toggleView();
									break;
								case 57:
									if (!QuickMenu.isOpen())
									{
										openWorldMap();
									}
									break;
								default:
									break;
								}
							}
						}
						// While auto-pathing, the -6 key does nothing here; a resting player
						// stands up instead of opening the menu.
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
						// Moves are sent only when the connection is free and either the
						// auto-trade deadline has passed or moves are pending.
						if (!GameContext.connection.isWaiting()
								&& (System.currentTimeMillis() >= autoTradeDeadline || !GameContext.pendingMoves().isEmpty()))
						{
							sendMoves();
							updateMoves(true);
							GameContext.flushSync();
						}
						GameContext.map.update();
						// '5' or code 1004 is the confirm key, checked in this order: pending
						// dialog, resting, auto-pathing, duel, then interaction.
						if (keyCode == 53 || keyCode == 1004)
						{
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
								dialog.setListener(this);
								dialog.show();
							}
							else if (GameContext.session.player.isDueling())
							{
								String question = "C\u00f3 n\u00ean h\u1ee7y b\u1ecf T\u1ec9 th\u00ed?";
								String[] options = {"OK", "Quay l\u1ea1i"};
								Screen dialog = new ChoiceDialog(187, question, options, null, true);
								dialog.setListener(this);
								dialog.show();
							}
							else
							{
								int[] step = Direction.fromFacing(GameContext.session.player.getDirection(), cursorY);
								// An idle player first tries the tile one step ahead in the facing
								// direction; if that finds nothing, interact() is called.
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
								int pointX = dragX + (GameContext.map.getCameraX() - GameContext.map.offsetX);
								int pointY = dragY + (GameContext.map.getCameraY() - GameContext.map.offsetY);
								int playerX = GameContext.session.player.posX + TileMap.tileWidth / 2;
								int playerY = GameContext.session.player.posY + TileMap.tileHeight / 2;
								if (pointX >= playerX - TileMap.tileWidth / 2 && pointX <= playerX + TileMap.tileWidth / 2)
								{
									drag = new int[] {0, pointY > playerY ? (int) cursorY : -cursorY};
								}
								else if (pointY >= playerY - TileMap.tileHeight / 2 && pointY <= playerY + TileMap.tileHeight / 2)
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
								int[] target = computeTarget(GameContext.session.player.posX, GameContext.session.player.posY, drag[0], drag[1]);
								moveTo(target[0], target[1], false);
							}
						}
						int[] move;
						if ((move = Direction.fromKeys(pendingDirection, cursorY))[0] != 0 || move[1] != 0)
						{
							boolean handled = false;
							// Interaction is tried only on the axis of the move and only when the
							// player is aligned to the grid on it. With tileWidth 16, posX 48
							// qualifies and posX 50 does not. A move that tryInteract handles is
							// not walked.
							if (GameContext.session.player.posX % TileMap.tileWidth == 0 && move[0] != 0
									|| GameContext.session.player.posY % TileMap.tileHeight == 0 && move[1] != 0)
							{
								handled = tryInteract(move[0], move[1]);
							}
							if (!handled)
							{
								int[] target = computeTarget(GameContext.session.player.posX, GameContext.session.player.posY, move[0], move[1]);
								moveTo(target[0], target[1], true);
							}
						}
						updateMoves(false);
						updateEntities(GameContext.groundItems);
						updateEntities(GameContext.actors);
						if (GameContext.session.player != null)
						{
							GameContext.session.player.updateMotion();
							GameContext.session.player.updateFrame();
							if (!GameContext.session.player.isPetHidden() && GameContext.session.player.pet != null)
							{
								GameContext.session.player.pet.updateMotion();
								GameContext.session.player.pet.updateFrame();
							}
						}
						// Auto actions fire only when the player is idle with nothing else going
						// on, no screen is open and this canvas is the one on display.
						if (!GameContext.session.player.hasPendingDialog() && !GameContext.session.player.isCasting()
								&& !GameContext.session.player.isResting() && GameContext.session.player.isIdle())
						{
							if (items.isEmpty() && MainMIDlet.display.getCurrent() == this
									&& GameContext.session.player.hasAutoTarget())
							{
								autoAction();
							}
						}
						break;
					}
				case 4:
					{
						fillScreen(graphics, 0);

						if (GameContext.map != null)
						{
							GameContext.map.drawBackground(graphics);
							Graphics g = graphics;
							TileMap level1 = GameContext.map;

							if (instance.items.isEmpty())
							{
								int a = 0;
								int a0 = 0;
								if (a != 0 || a0 != 0) {
									int a2 = GameContext.session.player.posX + TileMap.tileWidth / 2 - GameContext.map.getCameraX() + level1.offsetX;
									int a3 = GameContext.session.player.posY + TileMap.tileHeight / 2 - GameContext.map.getCameraY() + level1.offsetY;
									g.setColor(255);

									g.drawLine(a, a0, a2, a3);
									g.drawLine(a + 1, a0, a2 + 1, a3);
									g.drawLine(a + 1, a0 + 1, a2 + 1, a3 + 1);
									g.drawLine(a, a0, a2 + 1, a3 + 1);
									g.drawImage(GameContext.targetIcon, a, a0, 3);
								}
							}

							// Map parts are drawn in map space between these two translates. The
							// translate back before the HUD is needed, or every later draw call
							// would be shifted by the map offset.
							g.translate(GameContext.map.offsetX, GameContext.map.offsetY);

							// Shadows go first so the objects and actors drawn next cover them.
							level1.drawShadows(g, GameContext.actors);

							if (GameContext.displayMode() != 2)
							{

								level1.drawObjects(g, GameContext.groundItems);
							}

							level1.drawObjects(g, GameContext.actors);

							level1.drawEffects(g);

							if (GameContext.showNames()) level1.drawNames(g, GameContext.actors);

							g.translate(-GameContext.map.offsetX, -GameContext.map.offsetY);

							if (GameContext.showMiniMap())
							{
								// Canvases narrower than 200 pixels get the small mini-map.
								if (canvasWidth < 200)
								{
									TileMap.drawMiniMapSmall(g);
								} else
								{
									TileMap.drawMiniMapLarge(g);
								}
							}

							if (GameContext.showOverlay())
							{
								TileMap.drawOverlay(g);
							}

							if (GameContext.showMarkers())
							{
								level1.drawMarkers(g);
							}

							TileMap.drawHud(g);


							if (GameContext.hudMode != 2)
							{
								level1.drawStatusBar(g);
							}

							if (GameContext.session.player.isAutoPathing())
							{
								g.setColor(16711680);
								// Anchor 17 is Graphics.HCENTER | Graphics.TOP (1 + 16), so the
								// text is centred horizontally and starts half a font height above
								// the middle.
								Draw.drawText(g, 0, 16711680, "T\u1ef1 t\u00ecm \u0111\u01b0\u1eddng (nh\u1ea5n OK \u0111\u1ec3 ng\u1eebng)", canvasWidth / 2, canvasHeight / 2 - Draw.fontHeight / 2, 17);
							}


							if (GameContext.map.leftSoftkeyIcon != null)
							{
								Draw.drawRegion(g, GameContext.softkeyImage, 0, 0, canvasHeight, 36);
								// Anchor 3 is HCENTER | VCENTER, which centres the icon on the
								// softkey image in the bottom-left corner.
								g.drawImage(GameContext.map.leftSoftkeyIcon, GameContext.softkeyImage.getWidth() / 2, canvasHeight - GameContext.softkeyImage.getHeight() / 2, 3);
							}

							if (GameContext.map.rightSoftkeyIcon != null)
							{
								Draw.drawRegion(g, GameContext.softkeyImage, 2, canvasWidth, canvasHeight, 40);
								g.drawImage(GameContext.map.rightSoftkeyIcon, canvasWidth - GameContext.softkeyImage.getWidth() / 2, canvasHeight - GameContext.softkeyImage.getHeight() / 2, 3);
							}

							TileMap.drawNotices(g);

							// Drawn last so it lies over the map, HUD and notices.
							drawTopLayer(g);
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
					counter = 0;
					break;

				case 2:
					// One logo is loaded per update. '5' or 1004 skips the rest and goes straight
					// to loading in state 44, as does reaching the end of logoIds.
					if (counter < logoIds.length)
					{
						if ((keyCode == 1004) || (keyCode == 53))
						{
							changeState((byte) 44);
						}
						else
						{
							logoImage = Draw.loadImage("/logo" + logoIds[counter] + ".png");
							counter += 1;
						}
					}
					else
					{
						changeState((byte) 44);

					}

					break;

				case 4:
					fillScreen(graphics, 16777215);
					if (logoImage != null)
					{
						graphics.drawImage(logoImage, centerX, centerY, 3);
						// Each logo stays on screen about 1.5 seconds because painting waits here
						// before returning.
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
					// The progress bar is half the canvas wide and centred: on a 240-pixel canvas
					// centerX is 120, so it runs from x 60 to 180 with height 8.
					currentPanel = createProgress(centerX / 2, baseY, centerX, 8);
					startLoading();

					Message login = Message.login(
							GameContext.serverHost, GameContext.serverPort, "");
					RequestSender.send(
							GameContext.toRequest(login), currentPanel);

					break;

				case 3:
					currentPanel.close();
					stopLoading();
					break;
				case 4:
					fillScreen(graphics, 0);

					drawLoadingScreen(graphics, "\u0110\u0103ng nh\u1eadp m\u00e1y ch\u1ee7", loginButtons);
				case 2:
				default:
					break;
				}
				break;
			case 6:
				switch (phase)
				{
				case 1:
					new ListScreen().show();

					// The message is shown once and then set to null.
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
					Message haveOp = new Message((short) 7);
					instance.sendMessage(true, haveOp);

					currentPanel = showWaiting();
					break;

				case 3:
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
					// The selected role, session and player are dropped before character
					// selection, so nothing in this state may use the player afterwards.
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

					fillScreen(graphics, 0);
				}
				break;

			case 19:
				switch (phase)
				{
				case 1:
					logo = null;

					// The entity list is emptied before the enter-game request goes out, so only
					// entities received afterwards are kept.
					GameContext.session.entities.removeAllElements();

					Request pf = GameContext.enterGameRequest();
					GameContext.send(pf);

					currentPanel = createProgress(centerX / 2, baseY, centerX, 8);
					GameContext.session.player.resetState();
					startLoading();
					break;

				case 2:
					break;

				case 3:
					clearScreens();
					stopLoading();
					break;

				case 4:
					drawLoadingScreen(graphics, "\u0110\u0103ng nh\u1eadp game", loginButtons);
					break;
				}
				break;
			case 20:
				switch (phase)
				{
				case 1:
					clearScreens();
					// battle must be set before state 20 is entered.
					battle.show();
					break;
				case 2:
					updateBattle();
					break;
				case 3:
					// A battle that did not finish on its own is closed here, and the music and
					// sound settings go out in one batch with the battle result.
					if ((battle != null) && (!battle.finished))
					{
						battle.finish();

						Message amSound = Message.setting(1, (byte) (GameContext.musicOn ? 1 : 0));
						Message fxSound = Message.setting(0, (byte) (GameContext.soundOn ? 1 : 0));
						Message battleMusic = Message.battleResult(battle);
						sendMessages(false, new Message[] { amSound,
												fxSound,
												battleMusic });
					}
					// battle must still be set when this phase starts; it is only cleared after
					// finishBattle.
					finishBattle(battle);
					GameContext.map.needsRefresh = true;
					// The result message is taken before battle is cleared and handled only
					// afterwards, so its handler runs with no battle set.
					Message resultMessage = battle.resultMessage;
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
					currentPanel = createProgress(centerX / 2, baseY, centerX, 8);
					startLoading();
					break;

				case 2:
					// The battle starts on the first update after loading begins, so battle must
					// already be set before state 21 is entered.
					GameContext.map.prepareBattle();
					battle.start();
					changeState((byte) 20);
					break;

				case 3:
					stopLoading();
					break;

				case 4:
					drawLoadingScreen(graphics, "T\u1ea3i chi\u1ebfn \u0111\u1ea5u", loginButtons);
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (phase)
				{
				case 1:
					Screen loginScreen = new LoginScreen(GameContext.serverHost, GameContext.serverPort);
					loginScreen.setListener(this);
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
					GameContext.send(GameContext.serverListRequest(GameContext.serverHost, GameContext.serverPort));
					currentPanel = showWaiting();
					break;
				case 3:
					clearScreens();
					break;
				case 4:
					fillScreen(graphics, 0);
					break;
				default:
					break;
				}
				break;
			case 99:
				// State 99 returns 99 in every phase and does no per-phase work.
				return 99;
			default:
				break;
		}

		return 0;
	}
}
