/*
 * Runs a battle between two sides of ten slots each (0-9 on the left, 10-19 on the right), either
 * simulating it locally or, when autoBattle is set, sending choices as requests and playing the
 * events that come back. setupBattle must run first: it finds the player's and pet's units, loads
 * art, lays out slots and fills unitCopies. unitCopies is the working state the local simulation
 * changes, while units holds the actors that are drawn. Each tick reads keys and plays queued
 * Action events, running them side by side only when they do not touch each other, then settles
 * the result; in a local battle it then resolves every due turn and buff tick in time order.
 * Choices flow from menus and SlotSelectScreen into onCommand, which fills the queued fields that
 * performUnitAction reads, and local outcomes are also queued as byte commands with time offsets.
 */
package game.main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameContext;
import unnamed.MessageBox;
import unnamed.ChoiceDialog;
import unnamed.ActionListener;
import unnamed.Actor;
import unnamed.Skill;
import unnamed.Screen;
import unnamed.MenuItem;
import unnamed.Widget;
import unnamed.Player;
import unnamed.ResourceLoader;
import unnamed.CardItem;
import unnamed.AiHelper;
import unnamed.CommandListener2;
import unnamed.Combatant;
import unnamed.Camera;
import unnamed.ActionButton;
import unnamed.Channel;
import unnamed.Npc;
import unnamed.Font;
import unnamed.Draw;
import unnamed.ChannelGroup;
import unnamed.ItemSlot;
import unnamed.Entity;
import unnamed.EffectSprite;
import unnamed.Callback;

public final class BattleScreen extends Screen implements ActionListener, CommandListener2 {
   /**
    * Hint lines drawn above the soft keys by render. hintIndex picks one: refreshHint sets 0, 2 or
    * 3, and a chosen target sets 2. Index 3 is the line shown while auto is on, and it matches
    * what onConfirm does with the left soft key.
    */
   private static String[] hintTexts = new String[]{"các phím tắt để khởi động các cuộc tấn công.", "chọn các mục tiêu và nhấn OK.", "Chờ cho thực hiện đầy đủ các hoạt động lưu trữ Điều khí.", "Bấm phím mềm trái để hủy bỏ các cuộc tấn công tự động."};
   /**
    * Battle kind, set by the caller after construction and 0 by default. Modes 2 and 3 show the
    * start countdown in render, and mode 3 also makes setupBattle save every owned pet's HP and
    * MP.
    */
   public byte mode;
   public Action pendingAction;
   /**
    * One bit per slot (1 << slot). A set bit keeps drawUnitsInOrder from drawing that unit in the
    * normal passes and draws it after all others, so it ends up on top.
    */
   private int hiddenSlots;
   private Image powIcon;
   /**
    * Counts actions taken through applyAction. At 35 a finished event settles a draw, the local
    * loop stops and no more buff ticks are resolved.
    */
   private int turnCount;
   public int slideOffset;
   /**
    * -1 while the fight goes on; tick then sets 0 for a loss, 1 for a win and 2 for a draw, or 4
    * when GameContext reports an error. finish turns a -1 left at exit into 0.
    */
   public byte battleResult;
   /** Monsters caught in a local battle (capture events played with success), reported with the result. */
   public int captured;
   public boolean exitRequested;
   /**
    * Created in setupBattle from randomSeed, so the same seed gives the same sequence of rolls for
    * AI targets, damage, status chances, capture and flee.
    */
   private Random random;
   /**
    * Whole seconds since the epoch at construction; a caller can replace it before setupBattle
    * seeds random.
    */
   public int randomSeed;
   public int savedHp;
   public int savedMp;
   public boolean autoBattle;
   public Player playerUnit;
   public ChannelGroup companionUnit;
   private byte playerIndex;
   public int playerId;
   /**
    * 1 when keys drive the player's unit, 2 when they drive the pet. showSide, the menus and the
    * queued-field choice all follow it.
    */
   public int activeSide;
   /**
    * units are the drawn actors. initUnits puts copy() of each into unitCopies at the same index,
    * so a slot index means the same unit in both, and only the copies are changed by the local
    * simulation.
    */
   public Actor[] units;
   public Actor[] unitCopies;
   /**
    * x then y for each of the 20 slots, so slot n sits at indexes 2n and 2n + 1.
    */
   private short[] slotPositions;
   /**
    * One bit per slot that render marks with effectSprite. It is set through flashSlot and cleared
    * when a target is chosen, when the controlled unit dies and when a confused or chaotic player
    * acts.
    */
   private int flashMask;
   public int originX;
   public int originY;
   private int savedDirection;
   /**
    * Overlays and effect sprites painted after the units and aged in tick. Entries that are done
    * are gathered in finishedEffects and removed after the loop, so the list is never changed
    * while it is being walked.
    */
   private Vector effects;
   private Vector finishedEffects;
   /**
    * A tenth of GameCanvas.mode, which this class uses as the screen width for centring and bar
    * sizes.
    */
   public int slotWidth;
   /**
    * A fifth of the height left once 32 and 48 pixels are taken off; the slot grid has five rows
    * per side.
    */
   private int slotHeight;
   private Image[][] frameImages;
   private ActionButton[] slotBars;
   private boolean[][] slotEnabled;
   private Image bloodImage;
   private Image bloodShadow;
   private Image criticalImage;
   private Image blueImage;
   private Image bleedNumbers;
   private Image bleedNumbersShadow;
   private Image criticalNumbers;
   public Image missImage;
   public Image immuneImage;
   public Image resistImage;
   private Font defaultSkin;
   private Font fallbackSkin;
   private Callback effectSprite;
   private Image successBanner;
   private Image failedBanner;
   private Image drawBanner;
   private Image[] skillIcons;
   private Image[] statusIcons;
   public Font[] battleSprites;
   /**
    * Origin of the battle clock: event times and outbox offsets are stored as the difference from
    * it.
    */
   public long battleStartTime;
   public long lastRotateTime;
   /**
    * Each entry is an Object pair: a Short time offset in 10 ms units and the command bytes.
    * queueCommand fills it and getOutbox hands it out.
    */
   private Vector outbox;
   public int playerSide;
   private int formation;
   /**
    * The player's choice for its next turn: the action code (1 skill, 2 item, 3 summon, 4 capture,
    * 5 flee), the target slot, the skill and the item id. performUnitAction reads them through
    * applyAction when the turn comes up.
    */
   public byte queuedAction;
   public byte queuedTarget;
   public Channel queuedSkill;
   public short queuedItemId;
   private short queuedSummonId;
   /**
    * The same choice for the pet. onCommand only ever stores action 1 or 2 here.
    */
   public byte partnerAction;
   public byte partnerTarget;
   public Channel partnerSkill;
   public short partnerItemId;
   private Image hpBarImage;
   private Image[][] skillIconGrid;
   private Image[] auraImages;
   private Image[] iconImages;
   private MessageBox dialogOverlay;
   /**
    * Width of the wrapped guide tips, four fifths of the screen width, set in the static block.
    */
   private static int textWidth;
   /**
    * cursorBlink and actionBlink count 0 to 19 each frame; the guide frame and the chosen-shortcut
    * highlight show for the first ten, so they blink at half duty.
    */
   private int cursorBlink;
   private int actionBlink;
   /**
    * 0 until the first guide tip is confirmed, then 1, which moves onConfirm on to the shortcut
    * tip.
    */
   private int tutorialShown;
   public boolean showHint;
   public int hintIndex;
   /**
    * Action events waiting to play, in order. tick steps them, collects the finished ones in
    * finishedEvents during the scan and removes them afterwards.
    */
   private Vector pendingEvents;
   private Vector finishedEvents;
   /**
    * Set to the current time at the top of each tick, or held by the guide. It serves as the
    * battle clock for the local turn loop, the gauges and the buff icon rotation.
    */
   public long countdownStart;
   /**
    * When the next keep-alive ping is due; shared by every instance.
    */
   private static long nextPingTime;
   private static int pingIntervalMs;
   /**
    * Smallest reflected damage among the targets of one computeDamageEvents call. It is static so
    * the static computeHit can lower it, and each call resets it before its hits.
    */
   private static int minDamageCap;

   /**
    * Maps a battleResult to display text. Any other value, such as -1 or 4, falls to the default
    * case, which appends the number.
    */
   public static String resultName(byte result) {
      switch(result) {
         case 0:
            return "Thất bại";
         case 1:
            return "Chiến thắng";
         case 2:
            return "Tie";
         case 3:
            return "Lỗi!";
         default:
            return "Không biết kết quả:" + result;
      }
   }

   /**
    * Sets every field to its start value. 52 is this screen's id, which onCommand and
    * closeOverlays look for. The units array is kept as passed, and unitCopies is only sized here
    * and filled by initUnits.
    */
   public BattleScreen(int playerSide, Actor[] units) {
      super(52);
      this.mode = 0;
      this.pendingAction = null;
      this.hiddenSlots = 0;
      this.powIcon = null;
      this.turnCount = 0;
      this.slideOffset = 0;
      this.battleResult = -1;
      this.exitRequested = false;
      this.random = null;
      this.randomSeed = (int)(System.currentTimeMillis() / 1000L);
      this.savedHp = 0;
      this.savedMp = 0;
      this.autoBattle = false;
      this.playerUnit = null;
      this.companionUnit = null;
      this.playerIndex = -1;
      this.playerId = -1;
      this.activeSide = 1;
      this.units = null;
      this.unitCopies = null;
      this.slotPositions = new short[40];
      this.flashMask = 0;
      this.originX = 0;
      this.originY = 0;
      this.savedDirection = 0;
      this.effects = new Vector();
      this.finishedEffects = new Vector();
      this.slotWidth = GameCanvas.mode / 10;
      this.slotHeight = (GameCanvas.canvasHeight - 32 - 48) / 5;
      this.frameImages = null;
      this.slotBars = new ActionButton[7];
      this.slotEnabled = new boolean[2][7];
      this.bloodImage = null;
      this.bloodShadow = null;
      this.criticalImage = null;
      this.blueImage = null;
      this.bleedNumbers = null;
      this.bleedNumbersShadow = null;
      this.criticalNumbers = null;
      this.missImage = null;
      this.immuneImage = null;
      this.resistImage = null;
      this.defaultSkin = null;
      this.fallbackSkin = null;
      this.effectSprite = null;
      this.successBanner = null;
      this.failedBanner = null;
      this.drawBanner = null;
      this.skillIcons = null;
      this.statusIcons = null;
      this.battleSprites = null;
      this.battleStartTime = 0L;
      this.lastRotateTime = 0L;
      this.outbox = new Vector();
      this.playerSide = 0;
      this.formation = 0;
      this.queuedAction = 0;
      this.queuedTarget = 0;
      this.queuedSkill = null;
      this.queuedItemId = -1;
      this.queuedSummonId = -1;
      this.partnerAction = 0;
      this.partnerTarget = 0;
      this.partnerSkill = null;
      this.partnerItemId = -1;
      this.hpBarImage = null;
      this.skillIconGrid = new Image[2][7];
      this.auraImages = new Image[2];
      this.iconImages = new Image[3];
      this.dialogOverlay = null;
      this.cursorBlink = 0;
      this.actionBlink = 0;
      this.tutorialShown = 0;
      this.showHint = false;
      this.hintIndex = -1;
      this.pendingEvents = new Vector();
      this.finishedEvents = new Vector();
      this.countdownStart = 0L;
      // playerSide is first reset to 0 among the defaults and then given the argument.
      this.playerSide = playerSide;
      this.units = units;
      this.unitCopies = new Actor[this.units.length];
      this.setCommandListener((CommandListener2)this);
   }

   /**
    * formation is the NPC index that onExit hides through resetNpc after a local battle.
    */
   public BattleScreen(int playerSide, Actor[] units, int formation) {
      this(playerSide, units);
      this.formation = formation;
   }

   /**
    * Linear search by the session player's id, returning -1 when absent. setupBattle uses the
    * result as an index, so the player has to be among units.
    */
   private int findPlayerIndex() {
      if (this.units == null) {
         return -1;
      } else {
         for(int i = 0; i < this.units.length; ++i) {
            if (this.units[i] != null && this.units[i].id == GameContext.session.player.id) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Registers the magic and effect packs so they stay open until onExit releases them, and reads
    * the rest of the art from battle.pak and images.pak. It must run before anything reads
    * powIcon, since setupBattle sizes hpBarImage from it.
    */
   private void loadImages() {
      ResourceLoader magic;
      ResourceLoader.register(magic = ResourceLoader.open("/s_mag.pak"), "/s_mag.pak");
      ResourceLoader effectPack;
      ResourceLoader.register(effectPack = ResourceLoader.open("/f_eff.pak"), "/f_eff.pak");
      ResourceLoader battlePack = ResourceLoader.open("/battle.pak");
      this.bloodImage = battlePack.getImage("/dorp_blood.png");
      this.bloodShadow = battlePack.getImage("/dorp_blood_s.png");
      this.blueImage = battlePack.getImage("/dorp_blue.png");
      this.criticalImage = battlePack.getImage("/dorp_cri.png");
      this.bleedNumbers = battlePack.getImage("/num_bleed.png");
      this.bleedNumbersShadow = battlePack.getImage("/num_bleed_s.png");
      this.criticalNumbers = battlePack.getImage("/num_cri.png");
      this.missImage = battlePack.getImage("/miss.png");
      this.immuneImage = battlePack.getImage("/immune.png");
      this.resistImage = battlePack.getImage("/resistance.png");
      this.powIcon = battlePack.getImage("/pow.png");

      // Row 0 of skillIconGrid reads ficon_b_0 to ficon_b_6 and row 1 reads ficon_s_0 to
      // ficon_s_6.
      int i;
      for(i = 0; i < this.skillIconGrid[0].length; ++i) {
         this.skillIconGrid[0][i] = battlePack.getImage("/ficon_b_" + i + ".png");
      }

      for(i = 0; i < this.skillIconGrid[0].length; ++i) {
         this.skillIconGrid[1][i] = battlePack.getImage("/ficon_s_" + i + ".png");
      }

      for(i = 0; i < this.auraImages.length; ++i) {
         this.auraImages[i] = battlePack.getImage("/aura_" + (i + 1) + ".png");
      }

      this.iconImages[0] = battlePack.getImage("/ico_1.png");
      this.iconImages[1] = battlePack.getImage("/ico_3.png");
      this.iconImages[2] = GameContext.targetIcon;
      this.successBanner = battlePack.getImage("/success.png");
      this.failedBanner = battlePack.getImage("/failed.png");
      this.drawBanner = battlePack.getImage("/draw.png");
      ResourceLoader imagePack = ResourceLoader.open("/images.pak");
      this.skillIcons = new Image[19];

      // skillIcons[j] comes from skill_(j + 34), so index 0 is skill_34 and index 18 is skill_52;
      // drawStatus indexes into it by buff type.
      for(int j = 0; j < this.skillIcons.length; ++j) {
         this.skillIcons[j] = imagePack.getImage("/skill_" + (j + 34) + ".png");
      }

      this.statusIcons = new Image[2];
      this.statusIcons[0] = imagePack.getImage("/sta_0.png");
      this.statusIcons[1] = imagePack.getImage("/sta_1.png");
      imagePack.getImage("/ico_deck.png");
      this.defaultSkin = GameContext.deadEffect;
      this.fallbackSkin = GameContext.highlightEffect;
      // effectSprite is the animation render paints on every slot whose flashMask bit is set, and
      // tick updates it once per frame.
      this.effectSprite = this.fallbackSkin.open(0, false);
   }

   /**
    * Takes tile coordinates and stores pixels; for example, tile 5 at width 16 gives 80. savedDirection
    * is left unchanged when the leader is missing.
    */
   public final void setOrigin(int originX, int originY) {
      this.originX = originX * Camera.tileWidth;
      this.originY = originY * Camera.tileHeight;
      Combatant leader;
      if ((leader = GameContext.findEntity(GameContext.session.player.leaderId)) == null) {
         return;
      }

      this.savedDirection = leader.getDirection();
   }

   // True while the beginner guide is shown for an offline battle.
   private boolean isGuideShown() {
      return GameContext.guideEnabled && !this.autoBattle && this.playerUnit != null && this.playerUnit.battleCount <= 0;
   }

   /**
    * Prepares the battle and must run once before tick or render. The order matters: images load
    * before hpBarImage is sized from powIcon, slot positions are computed before initUnits places
    * units there, and initUnits makes the copies that the opening-skill pass then sorts and fires.
    * The controlled side and the hint are chosen last, once the shortcut buttons exist.
    */
   public final void setupBattle() {
      this.playerIndex = (byte)this.findPlayerIndex();
      this.playerId = GameContext.session.player.id;
      this.playerUnit = (Player)this.units[this.playerIndex];
      this.playerUnit.busy = false;
      // The guide's fight is fought by hand ('1', then the target): auto kept on from a PK goes off.
      if (this.isGuideShown()) {
         GameContext.setPlayerAuto(false);
      }

      // The pet in this battle is the kind 4 unit whose id matches the session player's pet. When
      // none matches, companionUnit stays null and keys stay on the player.
      ChannelGroup pet = null;
      Actor[] list;
      Combatant ownPet;
      if ((list = this.units) != null && (ownPet = GameContext.session.player.pet) != null) {
         for(int i = 0; i < list.length; ++i) {
            Combatant unit;
            if ((unit = list[i]) != null && unit.kind == 4 && unit.id == ownPet.id) {
               pet = (ChannelGroup)unit;
               break;
            }
         }
      }

      this.companionUnit = pet;
      if (this.companionUnit != null) {
         this.companionUnit.resting = false;
      }

      // Players below level 15 see the hint line, starting at hint 0.
      if (GameContext.session.player.level < 15) {
         this.showHint = true;
         this.hintIndex = 0;
      }

      this.random = new Random(this.randomSeed);
      // savedHp and savedMp keep the player's HP and MP on entry.
      this.savedHp = GameContext.session.player.hp;
      this.savedMp = GameContext.session.player.mp;
      // Pet ids run from 84 to 84 + maxPets - 1; each pet the player owns has its HP and MP saved.
      if (this.mode == 3) {
         for(short id = 84; id < 84 + GameContext.maxPets; ++id) {
            ChannelGroup ownedPet;
            if ((ownedPet = GameContext.session.player.getPet(id)) != null) {
               ownedPet.savedHp = ownedPet.hp;
               ownedPet.savedMp = ownedPet.mp;
            }
         }
      }

      this.loadImages();
      // In a local battle the player's map position and facing are kept for onExit, and the clock
      // starts four seconds in the past, rounded down to 10 ms. For example a current time of
      // 123456 gives 119450, so a unit with speed up to 400 already has its first turn due on the
      // first tick.
      if (!this.autoBattle) {
         this.originX = GameContext.session.player.x;
         this.originY = GameContext.session.player.y;
         this.savedDirection = GameContext.session.player.getDirection();
         this.battleStartTime = System.currentTimeMillis() / 10L * 10L - 4000L;
         this.lastRotateTime = this.battleStartTime;
      }

      this.computeSlotPositions();
      this.initUnits();
      // Copies are ordered by speed, lowest first, which is the order their first turns fall in,
      // since a turn comes speed × 10 ms after the last one. Opening skills are then fired in that
      // order.
      Vector order = new Vector();

      for(int i = 0; i < this.units.length; ++i) {
         Actor copy;
         if ((copy = this.unitCopies[i]) != null) {
            insertSorted(order, copy);
         }
      }

      if (!this.autoBattle) {
         this.fireReadyUnits(order, this.battleStartTime);
      }

      this.setupSlots();
      // Keys start on the player (side 1) when the player is present, alive and not on auto, or
      // when there is no pet, it is dead or it is on auto. Only a player who cannot be driven
      // together with a pet that can be driven gives side 2.
      if (this.playerUnit != null && !this.playerUnit.isDead() && !GameContext.isPlayerAuto() || this.companionUnit == null || this.companionUnit.isDead() || GameContext.isPetAuto()) {
         this.activeSide = 1;
      } else {
         this.activeSide = 2;
      }

      this.showSide(this.activeSide);
      this.refreshHint();
      // barLeft is the pow bar's left edge as render draws it (32 plus the icon width) plus three
      // pixels of frame.
      int barLeft = 32 + this.powIcon.getWidth() + 3;
      this.hpBarImage = Draw.createGradientBar(16776960, 65280, GameCanvas.mode - barLeft - 4, this.powIcon.getHeight() - 4, 5);
      // The guide's first tip hangs below the pow bar and waits for confirm, which onConfirm
      // answers with the next tip.
      if (this.isGuideShown()) {
         String text = "Khi thanh pơ đầy, mới có thể tấn công, nhấn OK để tiếp tục";
         int left = (GameCanvas.mode - textWidth) / 2;
         String[] lines = Draw.wrapText(text, Draw.font, textWidth);
         int height = Math.min(Action.maxTipHeight, lines.length * Draw.lineHeight);
         this.dialogOverlay = MessageBox.createTip(lines, -1, left, 24, textWidth, height, Action.tipArrowX, this.hpBarImage.getHeight());
         this.addOverlay(this.dialogOverlay);
      }

   }

   /**
    * Lays out seven shortcut buttons along the bottom edge, centred with one pixel between them.
    * With a 24-pixel frame on a 240-pixel screen, left is (240 - 175) / 2 = 32 and button i sits
    * at 32 + 25 × i. Frame images are then built for the player and for the pet.
    */
   private void setupSlots() {
      int height = GameContext.slotFrame.getHeight();
      int width = GameContext.slotFrame.getWidth();
      int left = (GameCanvas.mode - (width + 1) * 7) / 2;

      for(int i = 0; i < 7; ++i) {
         this.slotBars[i] = new ActionButton();
         this.slotBars[i].focusable = false;
         this.slotBars[i].x = left + i * (width + 1);
         this.slotBars[i].y = GameCanvas.canvasHeight - height;
         this.slotBars[i].setWidth(width);
         this.slotBars[i].setHeight(height);
      }

      this.frameImages = new Image[2][7];
      this.buildUnitFrames(this.playerUnit);
      this.buildUnitFrames(this.companionUnit);
   }

   /**
    * Fills one row of frameImages and slotEnabled for a unit: kind 4 uses row 1 and every other
    * kind row 0. Columns 5 and 6 are always the menu and talk images. Columns 0 to 4 follow the
    * unit's shortcuts, where shortcuts[0][i] is the kind and shortcuts[1][i] the skill id or item
    * position.
    */
   public final void buildUnitFrames(Actor unit) {
      if (unit == null) {
         return;
      } else {
         int side = 0;
         if (unit.kind == 2) {
            side = 0;
         } else if (unit.kind == 4) {
            side = 1;
         }

         this.frameImages[side][5] = GameContext.menuImage;
         this.slotEnabled[side][5] = true;
         this.frameImages[side][6] = GameContext.talkImage;
         this.slotEnabled[side][6] = true;

         for(int i = 0; i < 5; ++i) {
            this.slotEnabled[side][i] = true;
            // Kind 1 shows the skill's icon and disables the slot when canUse refuses the skill.
            // Kind 2 shows the item's slot icon. A missing skill or item, or any other kind, falls
            // through to the empty frame while the slot stays enabled.
            switch(unit.shortcuts[0][i]) {
               case 1: {
                  Channel skill;
                  if ((skill = unit.getSkill((short)unit.shortcuts[1][i])) != null) {
                     this.frameImages[side][i] = skill.getIcon();
                     if (!unit.canUse(skill)) {
                        this.slotEnabled[side][i] = false;
                     }
                     continue;
                  }
                  break;
               }
               case 2: {
                  ItemSlot item;
                  if ((item = GameContext.session.player.itemAt(unit.shortcuts[1][i])) != null) {
                     this.frameImages[side][i] = item.item.getSlotIcon();
                     continue;
                  }
                  break;
               }
               default:
                  break;
            }

            this.frameImages[side][i] = GameContext.slotFrame;
         }

      }
   }

   /**
    * Gives each button one image from the chosen row: side 2 selects the pet's row and any other
    * value row 0.
    */
   private void showSide(int side) {
      int row = 0;
      if (side == 2) {
         row = 1;
      }

      for(int i = 0; i < 7; ++i) {
         this.slotBars[i].images = new Image[]{this.frameImages[row][i]};
      }

   }

   // Keeps the list ordered by speed, slowest value first.
   private static void insertSorted(Vector list, Actor unit) {
      if (unit != null && list != null) {
         boolean inserted = false;

         // Insertion needs a strictly greater speed, so equal speeds keep arrival order. For
         // example speeds [50, 80] with 60 give [50, 60, 80], and another 80 goes last.
         for(int i = 0; i < list.size(); ++i) {
            Actor other;
            if ((other = (Actor)list.elementAt(i)).speed > unit.speed) {
               list.insertElementAt(unit, i);
               inserted = true;
               break;
            }
         }

         if (!inserted) {
            list.addElement(unit);
         }

      }
   }

   /**
    * Casts each unit's opening skill at the given time, in list order, when the unit has one, is
    * alive, knows it and has the MP. Support skills target the caster's own slot; any other skill
    * targets the first slot of the other side, (1 - slot / 10) × 10, so slot 3 aims at 10 and slot
    * 12 at 0.
    */
   private void fireReadyUnits(Vector list, long time) {
      if (list == null) {
         return;
      } else {
         int size = list.size();

         for(int i = 0; i < size; ++i) {
            Actor unit;
            Channel skill;
            if ((unit = (Actor)list.elementAt(i)) != null && unit.openingSkillId != 0 && !unit.isDead() && (skill = unit.getSkill(unit.openingSkillId)) != null && unit.mp >= skill.mpCost) {
               byte target = unit.slot;
               if (!skill.isSupport()) {
                  target = (byte)((1 - unit.slot / 10) * 10);
               }

               // Results are computed now on the copies; the event only plays them back, carrying
               // its time as an offset from battleStartTime.
               Action[] results = this.computeDamageEvents(unit.slot, skill, target, this.random, time);
               this.addEvent(Action.skillCast(unit.slot, target, time - this.battleStartTime, skill, results));
            }
         }

      }
   }

   /**
    * Prepares every present unit: its slot is its index, its threat table of ten entries (one per
    * opposing slot) is created or zeroed, it faces 0 on the left side and 1 on the right, and it
    * gets sprites, the default attack for kinds 2 and 4, a position and a first turn time. Its
    * copy is stored last.
    */
   private void initUnits() {
      for(int i = 0; i < this.units.length; ++i) {
         Actor unit;
         if ((unit = this.units[i]) != null) {
            unit.slot = (byte)i;
            if (unit.threat == null) {
               unit.threat = new int[10];
            } else {
               for(int j = 0; j < unit.threat.length; ++j) {
                  unit.threat[j] = 0;
               }
            }

            unit.setDirection(i < 10 ? 0 : 1);
            // Kinds 2 and 4 use presetSprite when set, or build an animation from modelId; all
            // other kinds go through loadActorSprites.
            if (unit.kind == 2) {
               if (unit.presetSprite != null) {
                  unit.setSprite(unit.presetSprite);
               } else {
                  unit.setSprite(Font.createAnimation(unit.modelId, true));
               }

               unit.attackSkill = GameContext.defaultAttack();
            } else if (unit.kind == 4) {
               if (unit.presetSprite != null) {
                  unit.setSprite(unit.presetSprite);
               } else {
                  unit.setSprite(Font.createPetAnimation(unit.modelId, true));
               }
               unit.attackSkill = GameContext.defaultAttack();
            } else {
               loadActorSprites(unit);
            }

            unit.onLeft = i < 10;
            // Dead units get frame -1 instead of the idle animation.
            if (unit.isDead()) {
               unit.setFrame(-1);
            } else {
               unit.setAnimation(0, true);
            }

            short[] position = this.slotPosition(i);
            unit.x = position[0];
            unit.y = position[1];
            unit.resetState();
            unit.lastTurnTime = this.battleStartTime;
            unit.nextTurnTime = -1L;
            // Units other than kinds 2 and 4 get a first turn speed × 10 ms after the start, and
            // so do the player's pet when pet auto is on and the player when player auto is on;
            // the rest keep -1 and wait for a choice. For example speed 150 gives battleStartTime
            // + 1500.
            if (unit.kind != 2 && unit.kind != 4 || GameContext.session.player.hasPet() && unit.id == GameContext.session.player.pet.id && GameContext.isPetAuto() || unit.id == GameContext.session.player.id && GameContext.isPlayerAuto()) {
               unit.nextTurnTime = unit.lastTurnTime + unit.speed * 10;
            }

            // The copy is made last so it carries the slot, position and turn times set above.
            this.unitCopies[i] = this.units[i].copy();
         }
      }

   }

   /**
    * Without image data the sprite's file name plus ".s" is passed to addName and nothing is
    * preloaded; otherwise each image file the sprite lists is preloaded.
    */
   public static void loadActorSprites(Actor unit) {
      unit.initSprite();
      if (unit.getSprite().imageData == null) {
         GameContext.addName(unit.fileName + ".s");
         return;
      }

      Vector files;
      if ((files = unit.getSprite().getImageFiles()) != null) {
         for(int i = 0; i < files.size(); ++i) {
            GameContext.preload((String)files.elementAt(i));
         }
      }

   }

   // Slots 0-9 are the left side, 10-19 the right side, in two staggered columns.
   private void computeSlotPositions() {
      this.slotPositions = new short[40];

      // Left-side even slots sit near x = slotWidth and odd ones near 3 × slotWidth; the right
      // side mirrors this, with even slots near mode - 3 × slotWidth. With slotWidth 24 and
      // slotHeight 48, slot 0 lands at (24, 88) and slot 1 at (72, 96); each pair of slots forms
      // one row, slotHeight apart.
      for(int i = 0; i < 20; ++i) {
         if (i >= 10) {
            this.slotPositions[i << 1] = (short)(GameCanvas.mode - ((1 + (1 ^ i % 2)) * this.slotWidth + this.slotWidth / 2 + (i % 2 == 0 ? this.slotWidth / 2 : -this.slotWidth / 2)));
            this.slotPositions[(i << 1) + 1] = (short)(48 + (i - 10) / 2 * this.slotHeight + (this.slotHeight << 2) / 3 + (i % 2 == 1 ? -this.slotHeight / 2 : -this.slotHeight / 3));
         } else {
            this.slotPositions[i << 1] = (short)((1 + i % 2) * this.slotWidth + this.slotWidth / 2 + (i % 2 == 1 ? this.slotWidth / 2 : -this.slotWidth / 2));
            this.slotPositions[(i << 1) + 1] = (short)(48 + i / 2 * this.slotHeight + (this.slotHeight << 2) / 3 + (i % 2 == 0 ? -this.slotHeight / 2 : -this.slotHeight / 3));
         }
      }

   }

   /**
    * Draws in layers: background, the player's portrait panel and empty pow bar, the timer, the
    * hint, flashed slots, units, effects, child widgets, the guide frame, the shortcut bar, the
    * countdown, then the soft keys. Only the pow bar's frame is drawn here; drawUnit fills the
    * gauge when it reaches the player's unit.
    */
   public final void render(Graphics graphics, int offsetX, int offsetY) {
      if (Camera.background != null) {
         graphics.drawImage(Camera.background, 0, 0, 20);
      }

      Player player;
      if ((player = this.playerUnit) != null) {
         graphics.drawImage(GameContext.avatarImage, 1, 4, 20);
         graphics.drawImage(GameContext.hpIcon, 29, 21, 36);
         graphics.drawImage(GameContext.mpIcon, 29, 29, 36);
         graphics.drawImage(GameContext.expIcon, 29, 37, 36);
         // Bars take a percentage, so 45 HP of 180 gives 25.
         Draw.drawBar(graphics, 42, 16, 34, 3, 16711680, 1517600, 0, player.hp * 100 / player.maxHp);
         Draw.drawBar(graphics, 42, 24, 34, 3, 2265748, 1517600, 0, player.mp * 100 / player.maxMp);
         Draw.drawBar(graphics, 42, 32, 34, 3, 16777215, 1517600, 0, player.experience * 100 / player.experienceCap);
         if (player.portrait != null) {
            player.portrait.draw(graphics, 13, 26, 3);
         }

         Draw.drawNumber(graphics, GameContext.digitsImage, GameContext.session.player.level, 23, 10, 3, false);
         int nameX = GameContext.avatarImage.getWidth() + 6;
         Draw.drawOutlinedString(graphics, 0, 14740634, GameContext.session.player.name, nameX, 16, 20);
         graphics.drawImage(this.powIcon, 32, 0, 20);
         int barLeft = 32 + this.powIcon.getWidth();
         int barWidth = GameCanvas.mode - barLeft - 2;
         int barHeight = this.powIcon.getHeight() - 1;
         graphics.setColor(995619);
         graphics.drawRect(barLeft, 0, barWidth, barHeight);
         graphics.setColor(7822634);
         graphics.drawRect(barLeft + 1, 1, barWidth - 2, barHeight - 2);
         graphics.setColor(6306317);
         graphics.fillRect(barLeft + 2, 2, barWidth - 3, barHeight - 3);
      }

      if (!this.autoBattle) {
         int timerY = this.hpBarImage.getHeight() + 10;
         // The right-hand number is the constant 35, the same value tick uses as the turn cap,
         // with slideOffset drawn to its left and a separator between. Anchor 24 is TOP | RIGHT.
         Draw.drawNumber(graphics, GameContext.bigNumImage, 35, GameCanvas.mode - GameContext.bigNumWidth, timerY, 24, false);
         Draw.drawSeparator(graphics, GameContext.bigNumImage, GameCanvas.mode - GameContext.bigNumWidth * 3 - 4, timerY, 17);
         Draw.drawNumber(graphics, GameContext.bigNumImage, this.slideOffset, GameCanvas.mode - (GameContext.bigNumWidth << 2), timerY, 24, false);
      }

      // The hint sits just above the soft key strip, centred (anchor 17 is TOP | HCENTER).
      if (this.showHint && this.hintIndex != -1) {
         int hintY = GameCanvas.canvasHeight - GameContext.softkeyImage.getHeight() - Draw.lineHeight - 2;
         graphics.setColor(6371597);
         graphics.fillRect(0, hintY, GameCanvas.mode, Draw.lineHeight);
         graphics.setColor(65280);
         graphics.drawString(hintTexts[this.hintIndex], GameCanvas.centerX, hintY, 17);
      }

      // Bits 0 to 19 of flashMask mark slots; each marked slot gets effectSprite at its position.
      for(int i = 0; i < 20; ++i) {
         if ((this.flashMask & 1 << i) != 0) {
            short[] position = this.slotPosition(i);
            this.effectSprite.paint(graphics, position[0], position[1]);
         }
      }

      this.drawUnitsInOrder(graphics, this.units);
      Vector list = this.effects;
      if (list != null) {
         for(int i = 0; i < list.size(); ++i) {
            Combatant effect;
            if ((effect = (Combatant)list.elementAt(i)) != null) {
               effect.paint(graphics, effect.x, effect.y);
            }
         }
      }

      this.paintChildren(graphics, offsetX, offsetY);
      // During the guide's first step a double frame around the pow bar blinks for ten frames in
      // every twenty.
      if (this.tutorialShown == 0 && this.isGuideShown()) {
         this.cursorBlink = (this.cursorBlink + 1) % 20;
         if (this.cursorBlink < 10) {
            graphics.setColor(16711680);
            graphics.drawRect(31, 0, GameCanvas.mode - 31, this.hpBarImage.getHeight() + 2);
            graphics.drawRect(32, 1, GameCanvas.mode - 33, this.hpBarImage.getHeight());
         }
      }

      int side = this.activeSide;
      int frameWidth = GameContext.slotFrame.getWidth();
      int left = (GameCanvas.mode - (frameWidth + 1) * 7) / 2;

      // Buttons 5 and 6 are always drawn, each with its key label cut from keyLabels as a 7-pixel
      // cell at i × 7.
      for(int i = 5; i < this.slotBars.length; ++i) {
         this.slotBars[i].paint(graphics, this.slotBars[i].x, this.slotBars[i].y);
         Draw.drawRegion(graphics, GameContext.keyLabels, i * 7, 0, 7, 7, 0, left + i * (frameWidth + 1), GameCanvas.canvasHeight - 2, 36);
      }

      // Buttons 0 to 4 are drawn only while the controlled unit can be driven by hand, that is, it
      // is not on auto, not disabled and not dead.
      if ((this.activeSide != 2 || !this.companionUnit.isDisabled() && !GameContext.isPetAuto() && !this.companionUnit.isDead()) && (this.activeSide != 1 || !this.playerUnit.isDisabled() && !GameContext.isPlayerAuto() && !this.playerUnit.isDead())) {
         this.actionBlink = (this.actionBlink + 1) % 20;

         for(int i = 0; i < this.slotBars.length - 2; ++i) {
            this.slotBars[i].paint(graphics, this.slotBars[i].x, this.slotBars[i].y);
            Draw.drawRegion(graphics, GameContext.keyLabels, i * 7, 0, 7, 7, 0, left + i * (frameWidth + 1), GameCanvas.canvasHeight - 2, 36);
            boolean enabled = true;
            if (side == 1) {
               // The chosen shortcut gets the highlight for ten frames in every twenty. enabled
               // comes from the controlled unit's row, so a slot its unit cannot use is crossed
               // out instead.
               if ((enabled = this.slotEnabled[0][i]) && i == this.playerUnit.selectedSlot && this.actionBlink < 10) {
                  graphics.drawImage(GameContext.slotHighlight, this.slotBars[i].x, this.slotBars[i].y, 20);
               }
            } else if (side == 2 && (enabled = this.slotEnabled[1][i]) && i == this.companionUnit.chosenSlot && this.actionBlink < 10) {
               graphics.drawImage(GameContext.slotHighlight, this.slotBars[i].x, this.slotBars[i].y, 20);
            }

            // Crossed-out slot for a shortcut that cannot be used.
            if (!enabled) {
               graphics.setColor(16711680);
               graphics.drawLine(this.slotBars[i].x, this.slotBars[i].y, this.slotBars[i].x + this.slotBars[i].getWidth(), this.slotBars[i].y + this.slotBars[i].getHeight());
               graphics.drawLine(this.slotBars[i].x + 1, this.slotBars[i].y, this.slotBars[i].x + this.slotBars[i].getWidth(), this.slotBars[i].y + this.slotBars[i].getHeight() - 1);
               graphics.drawLine(this.slotBars[i].x, this.slotBars[i].y + 1, this.slotBars[i].x + this.slotBars[i].getWidth() - 1, this.slotBars[i].y + this.slotBars[i].getHeight());
               graphics.drawLine(this.slotBars[i].x + this.slotBars[i].getWidth(), this.slotBars[i].y, this.slotBars[i].x, this.slotBars[i].y + this.slotBars[i].getHeight());
               graphics.drawLine(this.slotBars[i].x + this.slotBars[i].getWidth() - 1, this.slotBars[i].y, this.slotBars[i].x, this.slotBars[i].y + this.slotBars[i].getHeight() - 1);
               graphics.drawLine(this.slotBars[i].x + this.slotBars[i].getWidth(), this.slotBars[i].y + 1, this.slotBars[i].x + 1, this.slotBars[i].y + this.slotBars[i].getHeight());
            }
         }
      }

      long seconds;
      // Shown in modes 2 and 3 while battleStartTime is still ahead of the clock; for example 3500
      // ms ahead shows 3 whole seconds.
      if ((this.mode == 2 || this.mode == 3) && (seconds = (this.battleStartTime - this.countdownStart) / 1000L) > 0L) {
         Draw.fillTranslucent(graphics, 0, GameCanvas.centerY - 4, GameCanvas.mode, Draw.lineHeight + 8, Draw.shadeColor);
         Draw.drawOutlinedString(graphics, 0, 16711680, "Bắt đầu đếm ngược" + seconds, GameCanvas.centerX, GameCanvas.centerY, 17);
      }

      this.paintSoftKeys(graphics);
   }

   // Draws the back row first, then the front row, then hidden slots on top.
   private void drawUnitsInOrder(Graphics graphics, Actor[] list) {
      if (list != null) {
         int i;
         for(i = 0; i < list.length / 2; ++i) {
            if (!this.isSlotHidden(i)) {
               this.drawUnit(graphics, list[i]);
            }
         }

         // On the right half each pair is drawn odd slot first, then even. The loop reads i + 1,
         // so it relies on an even list length.
         for(i = list.length / 2; i < list.length; i += 2) {
            if (!this.isSlotHidden(i + 1)) {
               this.drawUnit(graphics, list[i + 1]);
            }

            if (!this.isSlotHidden(i)) {
               this.drawUnit(graphics, list[i]);
            }
         }

         for(i = 0; i < list.length; ++i) {
            if (this.isSlotHidden(i)) {
               this.drawUnit(graphics, list[i]);
            }
         }

      }
   }

   /**
    * Paints the unit, then adds bars, the turn arrow and buff icons for living units. The player's
    * turn gauge fills the top pow bar; every other unit gets a small gauge at its feet plus an HP
    * bar above, and kind 4 units also an MP bar. Gauges read 0 while the clock is before
    * battleStartTime. The arrow marks the controlled unit and moves by bobOffset.
    */
   private void drawUnit(Graphics graphics, Actor unit) {
      if (unit == null) {
         return;
      } else {
         unit.paint(graphics, unit.x, unit.y);
         if (unit.isDead()) {
            return;
         } else {
            if (unit.id == this.playerId) {
               int barLeft = 32 + this.powIcon.getWidth() + 3;
               int barWidth = GameCanvas.mode - barLeft - 3;
               int barHeight = this.powIcon.getHeight() - 4;
               int gauge = unit.gaugePercent(this.countdownStart);
               if (this.countdownStart < this.battleStartTime) {
                  gauge = 0;
               }

               Draw.drawGauge(graphics, this.hpBarImage, barLeft, 2, barWidth, barHeight, 6306317, gauge);
               if (this.activeSide == 1) {
                  graphics.drawImage(GameContext.arrowImage, unit.x, unit.y - (unit.height << 1) / 3 - 16 + this.bobOffset, 33);
               }
            } else {
               int gauge = unit.gaugePercent(this.countdownStart);
               if (this.countdownStart < this.battleStartTime) {
                  gauge = 0;
               }

               Draw.drawSmallBar(graphics, unit.x - 20, unit.y, 40, 5, 11989305, 0, Math.min(100, gauge));
               if (unit.kind == 4) {
                  Draw.drawSmallBar(graphics, unit.x - 20, unit.y - 10, 40, 5, 16711680, 0, unit.hpPercent());
                  byte mpPercent;
                  // The MP percent is capped at 100 before drawing.
                  Draw.drawSmallBar(graphics, unit.x - 20, unit.y - 5, 40, 5, 2265748, 0, (mpPercent = (byte)(unit.mp * 100 / unit.maxMp)) < 100 ? mpPercent : 100);
               } else {
                  Draw.drawSmallBar(graphics, unit.x - 20, unit.y - 5, 40, 5, 16711680, 0, unit.hpPercent());
               }

               if (this.activeSide == 2 && this.companionUnit.id == unit.id) {
                  graphics.drawImage(GameContext.arrowImage, unit.x, unit.y - (unit.height << 1) / 3 - 16 + this.bobOffset, 33);
               }
            }

            this.drawBuffIcons(graphics, unit);
         }
      }
   }

   // The currently highlighted buff is drawn last, after the others.
   private void drawBuffIcons(Graphics graphics, Actor unit) {
      if (unit != null && !unit.isDead() && !unit.buffs.isEmpty()) {
         int iconX = unit.x - unit.width / 2;
         int iconY = unit.y - unit.height;
         Enumeration buffs = unit.buffs.elements();
         int count = 0;
         Skill highlighted = null;

         while(buffs.hasMoreElements()) {
            ++count;
            Skill buff = (Skill)buffs.nextElement();
            // count is 1-based, so a displayedBuff of 0 matches nothing and every icon goes in
            // order. With three buffs and displayedBuff 2, buffs 1 and 3 go at offsets 0 and 8 and
            // buff 2 at 24 (count × 8).
            if (count == unit.displayedBuff) {
               highlighted = buff;
               continue;
            }

            this.drawStatus(graphics, buff, iconX, iconY);
            iconX += 8;
         }

         if (highlighted != null) {
            this.drawStatus(graphics, highlighted, unit.x - unit.width / 2 + (count << 3), iconY);
         }

      }
   }

   /**
    * Picks uniformly among slots start to start + count - 1 that hold a living, targetable unit
    * other than the attacker, using Draw.nextInt on the given Random. It returns -1 for a null
    * list, a null attacker or no candidate.
    */
   public static int pickTarget(Actor[] list, int start, int count, Random random, Actor attacker) {
      if (list == null) {
         return -1;
      } else {
         Vector candidates = new Vector();

         for(int i = start; i < list.length && i < start + count; ++i) {
            if (list[i] != null && !list[i].isDead() && attacker != null && attacker.id != list[i].id && !list[i].isUntargetable()) {
               candidates.addElement(new Integer(i));
            }
         }

         if (candidates.size() == 0) {
            return -1;
         } else {
            return (Integer)candidates.elementAt(Draw.nextInt(random, candidates.size()));
         }
      }
   }

   /**
    * Runs one due turn for a unit from unitCopies and sets its next turn time. The player and the
    * pet act through the queued or partner fields, which become a basic attack on defaultTarget
    * while on auto; every other unit chooses by its AI. A hand-driven unit gets nextTurnTime -1
    * after acting, which keeps the local loop from running it again until onCommand schedules a
    * new choice.
    */
   private void performUnitAction(Actor unit, long time) {
      if (unit == null) {
         return;
      }

      if (unit.id == this.playerId) {
         if (GameContext.isPlayerAuto()) {
            this.queuedAction = 1;
            this.queuedSkill = unit.attackSkill;
            this.queuedTarget = unit.defaultTarget();
         }

         this.applyAction(unit, this.queuedAction, this.queuedSkill, this.queuedTarget, this.queuedItemId);
         unit.lastTurnTime = unit.nextTurnTime;
         if (GameContext.isPlayerAuto()) {
            // The next turn comes speed × 10 ms after this one, rounded down to 10 ms: a last turn
            // at 1000 with speed 57 gives 1570.
            unit.nextTurnTime = unit.lastTurnTime + unit.speed * 10;
            unit.nextTurnTime = unit.nextTurnTime / 10L * 10L;
            return;
         }

         unit.nextTurnTime = -1L;
         // the turn is back with the player: the choosing labels and hint again
         this.refreshHint();
         return;
      }

      if (this.companionUnit != null && unit.kind == 4 && unit.id == this.companionUnit.id) {
         if (GameContext.isPetAuto()) {
            this.partnerAction = 1;
            this.partnerSkill = unit.attackSkill;
            this.partnerTarget = unit.defaultTarget();
         }

         this.applyAction(unit, this.partnerAction, this.partnerSkill, this.partnerTarget, this.partnerItemId);
         unit.lastTurnTime = unit.nextTurnTime;
         if (GameContext.isPetAuto()) {
            unit.nextTurnTime = unit.lastTurnTime + unit.speed * 10;
            unit.nextTurnTime = unit.nextTurnTime / 10L * 10L;
            return;
         }

         unit.nextTurnTime = -1L;
         this.refreshHint();
         return;
      }

      // The unit's slot is found by identity in unitCopies. A unit that is not found gives -1,
      // getUnit returns null and only its turn times move.
      Actor[] copies = this.unitCopies;
      int index = -1;
      if (copies != null) {
         for(int i = 0; i < copies.length; ++i) {
            if (unit == copies[i]) {
               index = i;
               break;
            }
         }
      }

      byte slot = (byte)index;
      Actor actor;
      if ((actor = getUnit(this.unitCopies, slot)) != null && !actor.isDead()) {
         Channel skill;
         // Units without known skills get no skill. Otherwise a free unit asks its AI, and falls
         // back to pickSkill with the AI state reset when the AI has no answer; a chaotic,
         // confused or taunted unit uses pickSkill directly, a taunted one also resetting its AI
         // state.
         if (actor.knownSkills != null && actor.knownSkills.size() != 0) {
            if (!actor.isChaotic() && !actor.isConfused() && !actor.isTaunted()) {
               if (actor.ai == null) {
                  skill = actor.pickSkill();
               } else {
                  Channel chosen;
                  if ((chosen = actor.ai.chooseSkill(actor, this.random)) == null) {
                     actor.ai.state = AiHelper.initialState(actor);
                     chosen = actor.pickSkill();
                  }

                  skill = chosen;
               }
            } else {
               if (actor.isTaunted() && actor.ai != null) {
                  actor.ai.state = AiHelper.initialState(actor);
               }

               skill = actor.pickSkill();
            }
         } else {
            skill = null;
         }

         ++actor.actionCount;
         if (skill != null) {
            // First slot of the other side: slot 4 gives 10 and slot 14 gives 0.
            int enemyStart = (slot / 10 * 10 + 10) % 20;
            byte target;
            // Chaos aims at any of the 20 slots, confusion at the unit's own side (skipping the
            // turn when no one there can be hit), and otherwise defaultTarget decides.
            if (actor.isChaotic()) {
               target = (byte)pickTarget(this.unitCopies, 0, 20, this.random, actor);
            } else if (actor.isConfused()) {
               if ((target = (byte)pickTarget(this.unitCopies, slot / 10 * 10, 10, this.random, actor)) == -1) {
                  this.addEvent(Action.skipTurn(actor.slot, actor.nextTurnTime - this.battleStartTime));
                  unit.lastTurnTime = unit.nextTurnTime;
                  unit.nextTurnTime = unit.lastTurnTime + unit.speed * 10;
                  unit.nextTurnTime = unit.nextTurnTime / 10L * 10L;
                  return;
               }
            } else {
               target = actor.defaultTarget();
            }

            // Nothing is cast once every enemy is dead or fled, though the turn still advances
            // below.
            if (!isSideDefeated(this.unitCopies, enemyStart, 10)) {
               String line;
               if ((line = actor.battleCry()) != null && line.trim().length() > 0) {
                  this.addEvent(Action.speech(actor.slot, (byte)0, line));
               }

               Action[] results = this.computeDamageEvents(slot, skill, target, this.random, time);
               this.addEvent(Action.skillCast(slot, target, actor.nextTurnTime - this.battleStartTime, skill, results));
            }
         }
      }

      unit.lastTurnTime = unit.nextTurnTime;
      unit.nextTurnTime = unit.lastTurnTime + unit.speed * 10;
      unit.nextTurnTime = unit.nextTurnTime / 10L * 10L;
   }

   /**
    * Turns a chosen action into an event to play and an outbox command, both stamped with the
    * unit's nextTurnTime. Cases 1 to 5 count toward actionCount and turnCount; a missing summon
    * pet or an unknown code just idles and skips the turn without counting.
    */
   private void applyAction(Actor unit, byte action, Channel skill, byte target, short itemId) {
      long time = unit.nextTurnTime;
      byte slot = unit.slot;
      switch(action) {
         case 1: {
            Actor targetUnit = getUnit(this.unitCopies, target);
            // A single-target attack whose target is gone, dead or fled is moved to the first
            // living enemy that findSlot reports.
            if (!skill.isSupport() && skill.range == 1 && (targetUnit == null || targetUnit.isDead() || targetUnit.fled)) {
               target = this.findSlot(false, this.unitCopies);
            }

            Action[] results = this.computeDamageEvents(slot, skill, target, this.random, time);
            this.addEvent(Action.skillCast(slot, target, time - this.battleStartTime, skill, results));
            short skillId = skill.id;
            // Skill ids are sent negative for any unit other than the player, which marks a pet's
            // action.
            if (unit.id != this.playerUnit.id) {
               skillId = (short)(-skill.id);
            }

            GameCanvas.battle.queueCommand(encodeSkillPacket(skillId, target), time);
            break;
         }
         case 2: {
            Action[] results = null;
            ItemSlot item;
            // Only items of category 2 are consumed, one at a time, and their effect is applied as
            // a buff to the target's copy. Any other item still plays an item event with no
            // results and is still queued as a command.
            if ((item = this.playerUnit.getItem(itemId)) != null && item.item.category == 2) {
               this.playerUnit.consumeItem(itemId, (byte)1);
               Entity definition = (Entity)item.item;
               results = GameContext.applyBuff(getUnit(this.unitCopies, target), definition.effect.createBuff(), time);
            }

            this.addEvent(Action.itemUse(slot, target, (byte)-1, time - this.battleStartTime, results));
            short signedId = itemId;
            if (unit.kind == 4) {
               signedId = (short)(-itemId);
            }

            GameCanvas.battle.queueCommand(encodeItemPacket(signedId, target), time);
            break;
         }
         case 3: {
            ChannelGroup pet;
            // Without the chosen pet the summoner idles and skips the turn, and the early return
            // leaves the counters unchanged.
            if ((pet = this.playerUnit.getPet(this.queuedSummonId)) == null) {
               this.addEvent(Action.unitState(slot, (byte)0, (byte)-1));
               this.addEvent(Action.skipTurn(slot, time - this.battleStartTime));
               return;
            }

            // The pet takes the slot next to its summoner: one higher on the left side, one lower
            // on the right.
            byte petSlot = (byte)(slot < 10 ? slot + 1 : slot - 1);
            pet.slot = petSlot;
            // a unit joining the battle gets its threat table as initUnits gives each one
            pet.threat = new int[10];
            pet.lastTurnTime = time;
            if (GameContext.isPetAuto()) {
               pet.nextTurnTime = pet.lastTurnTime + pet.speed * 10;
               pet.nextTurnTime = pet.nextTurnTime / 10L * 10L;
            } else {
               pet.nextTurnTime = -1L;
            }

            // A fresh copy goes into unitCopies so the local loop sees the new unit from now on.
            this.unitCopies[petSlot] = pet.copy();
            this.addEvent(Action.summon(time - this.battleStartTime, slot, (byte)(slot - 1), pet.id, pet.name, pet.modelId, pet.speed, pet.hp, pet.mp, pet.maxHp, pet.maxMp));
            GameCanvas.battle.queueCommand(encodeSummonPacket(this.queuedSummonId), time);
            break;
         }
         case 4: {
            // Capture costs a twentieth of max MP, the same amount onCommand checks before opening
            // the target picker.
            unit.mp -= unit.maxMp / 20;
            int success = 0;
            int roll;
            // Success needs a roll under 25 from Draw.nextInt over 100.
            if ((roll = Draw.nextInt(this.random, 100)) < 25) {
               success = 1;
               // the caught monster leaves the fight: no more turns, and it counts as gone
               unitAt(this.unitCopies, target).fled = true;
               unitAt(this.unitCopies, target).nextTurnTime = -1L;
            }

            this.addEvent(Action.capture(time - this.battleStartTime, slot, target, (byte)success));
            GameCanvas.battle.queueCommand(retreatPacket(target), time);
            break;
         }
         case 5: {
            // Escape needs a roll under 50. A fled player makes the next finished event settle the
            // battle as a loss.
            int roll = Draw.nextInt(this.random, 100);
            int escaped = 0;
            if (roll < 50) {
               unit.fled = true;
               escaped = 1;
            }

            Action event = Action.flee(time - this.battleStartTime, slot, (byte)escaped);
            this.addEvent(event);
            // Flee is sent as a single byte built from the event's type, through this screen's own
            // outbox.
            this.queueCommand(new byte[]{Draw.encodeType(event.type)}, time);
            break;
         }
         default:
            this.addEvent(Action.unitState(slot, (byte)0, (byte)-1));
            this.addEvent(Action.skipTurn(slot, time - this.battleStartTime));
            return;
      }

      ++unit.actionCount;
      ++this.turnCount;
   }

   /**
    * Capture command, two bytes: 114, then the target slot.
    */
   private static byte[] retreatPacket(byte target) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(stream);

      try {
         output.writeByte(114);
         output.writeByte(target);
         return stream.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         Draw.closeQuietly(stream);
         Draw.closeQuietly(output);
      }
   }

   /**
    * Skill command, four bytes: 33, the skill id as a big-endian short (negative for the pet),
    * then the target slot.
    */
   private static byte[] encodeSkillPacket(short skillId, byte target) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(stream);

      try {
         output.writeByte(33);
         output.writeShort(skillId);
         output.writeByte(target);
         return stream.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         Draw.closeQuietly(stream);
         Draw.closeQuietly(output);
      }
   }

   /**
    * Item command, four bytes: 34, the signed item id, then the target slot.
    */
   private static byte[] encodeItemPacket(short itemId, byte target) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(stream);

      try {
         output.writeByte(34);
         output.writeShort(itemId);
         output.writeByte(target);
         return stream.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         Draw.closeQuietly(stream);
         Draw.closeQuietly(output);
      }
   }

   /**
    * Summon command, three bytes: 117, then the pet item id as a short.
    */
   private static byte[] encodeSummonPacket(short petId) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(stream);

      try {
         output.writeByte(117);
         output.writeShort(petId);
         return stream.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      } finally {
         Draw.closeQuietly(stream);
         Draw.closeQuietly(output);
      }
   }

   /**
    * Handles the confirm keys. During the guide's first step it swaps the opening tip for one
    * pointing at shortcut 1. Otherwise, while the battle is undecided and the guide is not shown,
    * it turns auto off for the controlled unit when on, or else opens that unit's action menu
    * (screen 56); a disabled unit gets neither.
    */
   private void onConfirm() {
      if (this.tutorialShown == 0 && this.isGuideShown()) {
         this.tutorialShown = 1;
         if (this.dialogOverlay != null) {
            this.dialogOverlay.lifetime = 0;
         }

         int left = (GameCanvas.mode - textWidth) / 2;
         String text = "Dưới đây là một phím tắt, tương ứng, 1,3,7,9, *, 0, #, có thể trong menu chính - hệ thống - thiết lập các phím nóng, click vào phím \"1\", để tấn công.";
         String[] lines = Draw.wrapText(text, Draw.font, textWidth);
         int height = Math.min(Action.maxTipHeight, lines.length * Draw.lineHeight);
         this.dialogOverlay = MessageBox.createTip(lines, -1, left, GameCanvas.canvasHeight - GameContext.softkeyImage.getHeight() - height - 30, textWidth, height, this.slotBars[0].x + this.slotBars[0].getWidth() / 2, this.slotBars[0].y);
         this.addOverlay(this.dialogOverlay);
         this.playerUnit.busy = false;
         return;
      }

      if (this.battleResult == -1 && !this.isGuideShown()) {
         if (this.activeSide == 1) {
            if (GameContext.isPlayerAuto()) {
               GameContext.setPlayerAuto(false);
               this.playerUnit.resetState();
               if (!this.autoBattle) {
                  // -1 keeps the local loop from acting for the player until a new choice
                  // schedules it.
                  unitAt(this.unitCopies, this.playerUnit.slot).nextTurnTime = -1L;
               }

               Action event = Action.autoToggle(0, (byte)0);
               // The change is sent whether or not the battle is server-run; the player's toggle
               // carries id 0 and the pet's its own id.
               GameCanvas.instance.sendAction(false, event);
               this.showSide(1);
               this.setSoftKeys("Menu", "Thuốc");
               return;
            }

            if (!this.playerUnit.isDisabled()) {
               // onCommand case 56 matches these labels by their text, so a change here needs the
               // same change there.
               String[] options = new String[]{"Tấn công", "Kỹ năng", "Dùng thuốc", "Đối với vật nuôi", "Bắt các con vật nuôi", "Bỏ chạy", "Tự động", "Quay lại"};
               Screen menu;
               (menu = new ChoiceDialog(56, options, null, true)).setCommandListener((CommandListener2)this);
               menu.show();
               return;
            }
         } else if (this.activeSide == 2) {
            if (GameContext.isPetAuto()) {
               GameContext.setPetAuto(false);
               this.companionUnit.resetState();
               if (!this.autoBattle) {
                  unitAt(this.unitCopies, this.companionUnit.slot).nextTurnTime = -1L;
               }

               Action event = Action.autoToggle(this.companionUnit.id, (byte)0);
               GameCanvas.instance.sendAction(false, event);
               this.showSide(2);
               this.setSoftKeys("Menu", "Thuốc");
               return;
            }

            if (!this.companionUnit.isDisabled()) {
               String[] options = new String[]{"Tấn công", "Kỹ năng", "Dùng thuốc", "Tự động", "Quay lại"};
               Screen menu;
               (menu = new ChoiceDialog(56, options, null, true)).setCommandListener((CommandListener2)this);
               menu.show();
            }
         }
      }
   }

   /**
    * Routes each command by the id of the screen it came from: 52 is the battle itself, 56 the
    * action menu, 57 the target picker, 80 the skill list, 93 the item list, 204 the phrase list
    * and 1000 the pet card list. In a local battle the choice goes into the queued or partner
    * fields; when autoBattle is set it is sent as a request instead.
    */
   public final void onCommand(Screen screen, Widget widget, int command) {
      if (screen == null) {
         return;
      }

      switch(screen.id) {
         case 52:
            // Command 8 acts as confirm and 9 as the item key.
            if (command == 8) {
               this.onConfirm();
               return;
            }

            if (command == 9) {
               this.openItemMenu();
               return;
            }
            break;
         case 56: {
            ChoiceDialog menu = (ChoiceDialog)screen;
            menu.close();
            Actor actor = this.activeUnit(this.units);
            String choice;
            // A null selection or the back label leaves with nothing done.
            if ((choice = menu.getSelectedText()) != null && !choice.equals("Quay lại")) {
               if (choice.equals("Tấn công")) {
                  this.showSkillDialog(actor.attackSkill);
                  break;
               }

               if (choice.equals("Kỹ năng")) {
                  Actor caster;
                  // Entry 0 is the back entry with null data; entries 1 onward are the caster's
                  // skills, greyed when MP is short or canUse refuses, and case 80 checks both
                  // again before anything happens.
                  if ((caster = this.activeUnit(this.units)).canCastSkills()) {
                     Vector skills;
                     int count;
                     if ((skills = caster.getSkills()) == null) {
                        count = 0;
                     } else {
                        count = skills.size();
                     }

                     MenuItem[] items = new MenuItem[count + 1];
                     MenuItem[] hints = new MenuItem[count + 1];
                     Object[] data = new Object[count + 1];

                     for(int i = 1; i < count + 1; ++i) {
                        Channel skill = (Channel)skills.elementAt(i - 1);
                        items[i] = new MenuItem();
                        items[i].setIcon(skill.getIcon());
                        if (skill.mpCost <= caster.mp && caster.canUse(skill)) {
                           items[i].setText(skill.name);
                        } else {
                           items[i].setColoredText(skill.name, 10066329);
                        }

                        hints[i] = new MenuItem(skill.getDescription());
                        data[i] = skill;
                     }

                     items[0] = new MenuItem("Quay lại");
                     hints[0] = new MenuItem("Trở lại trận đánh đơn");
                     data[0] = null;
                     Screen dialog;
                     (dialog = new ChoiceDialog(80, null, hints, items, data, true, 20)).show();
                     dialog.setCommandListener((CommandListener2)this);
                     this.setSoftKeys("", "Quay lại");
                     break;
                  }

                  GameCanvas.instance.showMessageDefault("không thể sử dụng các kỹ năng!");
                  return;
               }

               if (choice.equals("Dùng thuốc")) {
                  this.openItemMenu();
                  break;
               }

               // Lists the player's pet cards by the pet named on each, with the back label last;
               // this list comes back as screen 1000.
               if (choice.equals("Đối với vật nuôi")) {
                  Short[] petItems = this.playerUnit.petItemIds();
                  int size = 1;
                  String[] labels;
                  Object[] data;
                  if (petItems != null && petItems.length > 0) {
                     labels = new String[size = 1 + petItems.length];
                     data = new Object[size];

                     for(int i = 0; i < petItems.length; ++i) {
                        short id = petItems[i];
                        ItemSlot item;
                        // getItem must find every id petItemIds returned, since its item is read
                        // at once; the back label's data stays null.
                        labels[i] = ((CardItem)(item = this.playerUnit.getItem(id)).item).pet.name;
                        data[i] = petItems[i];
                     }
                  } else {
                     labels = new String[1];
                     data = new Object[1];
                  }

                  labels[size - 1] = "Quay lại";
                  Screen dialog;
                  (dialog = new ChoiceDialog(1000, labels, data, true)).setCommandListener((CommandListener2)this);
                  dialog.show();
                  this.setSoftKeys("", "Quay lại");
                  break;
               }

               // Capture is refused at the pet limit or with less than a twentieth of max MP;
               // otherwise the target picker opens tagged with action code 3.
               if (choice.equals("Bắt các con vật nuôi")) {
                  int petCount;
                  if ((petCount = GameContext.session.player.petCount()) >= GameContext.maxPets) {
                     GameCanvas.instance.showMessageDefault("Đạt số lượng tối đa vật nuôi" + GameContext.maxPets + "！");
                  } else {
                     int cost = this.playerUnit.maxMp / 20;
                     if (this.playerUnit.mp >= cost) {
                        SlotSelectScreen selector;
                        (selector = new SlotSelectScreen(this, false, (byte)1, false)).setData(new Object[]{new Byte((byte)3)});
                        selector.setCommandListener((CommandListener2)this);
                        selector.show();
                        selector.setActionType(3);
                        break;
                     }

                     GameCanvas.instance.showMessageDefault("Hết nội lực thú nuôi" + cost + "Điểm!");
                  }

                  return;
               }

               // Fleeing needs no target: the player's flee code is stored, the unit leaves its
               // waiting pose and its copy is scheduled from now.
               if (choice.equals("Bỏ chạy")) {
                  if (this.activeSide == 1) {
                     this.queuedAction = 5;
                  }

                  actor.setWaiting(false);
                  actor.playAction(1, 0);
                  scheduleTurn(this.activeUnit(this.unitCopies), System.currentTimeMillis());
                  if (this.autoBattle) {
                     Action event;
                     // A server-run battle also sends an Action built with 36.
                     GameContext.send(event = new Action((short)36));
                  }

                  this.setSoftKeys("", "");
                  this.endTurnIfIdle();
                  break;
               }

               // Auto turns on for the controlled unit; a server-run battle is told through a
               // toggle, and a local one has the copy scheduled from the current clock so the loop
               // picks it up.
               if (choice.equals("Tự động")) {
                  Actor controlled = null;
                  if (this.activeSide == 1) {
                     GameContext.setPlayerAuto(true);
                     controlled = this.playerUnit;
                  } else if (this.activeSide == 2) {
                     GameContext.setPetAuto(true);
                     controlled = this.companionUnit;
                  }

                  if (this.autoBattle) {
                     Action event = Action.autoToggle(controlled.kind == 4 ? controlled.id : 0, (byte)1);
                     GameCanvas.instance.sendAction(false, event);
                  } else {
                     // The copy's next turn is no earlier than the clock and the unit's speed
                     // allow.
                     scheduleTurn(unitAt(this.unitCopies, controlled.slot), this.countdownStart);
                  }

                  this.setSoftKeys("Hướng dẫn", "");
                  this.endTurnIfIdle();
               }

               return;
            }
            break;
         }
         case 57: {
            // A target picker closed. Flashes and the blinking shortcut are cleared first,
            // whatever the outcome. data[0] holds the action code the picker was built with (1
            // skill, 2 item, 3 capture) and data[1] the skill or the item id.
            SlotSelectScreen selector = (SlotSelectScreen)screen;
            this.flashMask = 0;
            selector.dismiss();
            SlotSelectScreen.setCallback(selector, null);
            if (this.activeSide == 1) {
               this.playerUnit.selectedSlot = -1;
            } else if (this.activeSide == 2) {
               this.companionUnit.chosenSlot = -1;
            }

            Object[] data;
            // Command 9 leaves without choosing.
            if (command != 9 && (data = selector.getData()) != null) {
               Actor actor = this.activeUnit(this.units);
               Actor copy = this.activeUnit(this.unitCopies);
               long now = System.currentTimeMillis();
               switch((Byte)data[0]) {
                  case 1: {
                     Channel skill;
                     if ((skill = (Channel)data[1]) == null) {
                        return;
                     }

                     actor.setWaiting(false);
                     if (actor.kind == 2 || actor.kind == 4) {
                        actor.playAction(1, 0);
                     }

                     if (this.autoBattle) {
                        short skillId = skill.id;
                        if (actor.kind == 4) {
                           skillId = (short)(-skill.id);
                        }

                        GameContext.send(Action.skillRequest(skillId, selector.selectedIndex));
                        break;
                     }

                     if (this.activeSide == 1) {
                        this.queuedTarget = selector.selectedIndex;
                        this.queuedAction = 1;
                        this.queuedSkill = skill;
                        break;
                     }

                     if (this.activeSide == 2) {
                        this.partnerTarget = selector.selectedIndex;
                        this.partnerAction = 1;
                        this.partnerSkill = skill;
                     }
                     break;
                  }
                  case 2: {
                     short itemId = (Short)data[1];
                     ItemSlot item;
                     if ((item = this.playerUnit.getItem(itemId)) == null) {
                        return;
                     }

                     actor.setWaiting(false);
                     if (actor.kind == 2) {
                        actor.playAction(1, 0);
                     }

                     if (this.autoBattle) {
                        short signedId = itemId;
                        if (actor.kind == 4) {
                           signedId = (short)(-itemId);
                        }

                        GameContext.send(Action.itemRequest(signedId, selector.selectedIndex));
                        break;
                     }

                     if (this.activeSide == 1) {
                        this.queuedTarget = selector.selectedIndex;
                        this.queuedAction = 2;
                        this.queuedItemId = itemId;
                        break;
                     }

                     if (this.activeSide == 2) {
                        this.partnerTarget = selector.selectedIndex;
                        this.partnerAction = 2;
                        this.partnerItemId = itemId;
                     }
                     break;
                  }
                  case 3: {
                     Actor wild;
                     // The wild unit must be alive and catchable, and the player below the pet
                     // limit. A refusal reopens the picker with a message and returns before any
                     // turn is scheduled.
                     if ((wild = unitAt(this.units, selector.selectedIndex)) != null && !wild.isDead()) {
                        if (wild.catchable == 0) {
                           selector.show();
                           GameCanvas.instance.showMessageDefault("Không thể bắt con quái vật này!");
                        } else {
                           int petCount;
                           if ((petCount = GameContext.session.player.petCount()) != GameContext.maxPets) {
                              actor.setWaiting(false);
                              actor.playAction(1, 0);
                              if (this.autoBattle) {
                                 GameContext.send(Action.captureRequest(selector.selectedIndex));
                                 break;
                              }

                              this.queuedTarget = selector.selectedIndex;
                              this.queuedAction = 4;
                              break;
                           }

                           selector.show();
                           GameCanvas.instance.showMessageDefault("Đạt số lượng tối đa vật nuôi" + GameContext.maxPets + "！");
                        }
                     }

                     return;
                  }
                  default:
                     return;
               }

               // Reached for a skill, an item or an accepted capture: the copy is scheduled no
               // earlier than now, hint 2 shows while waiting, and keys move to the other unit
               // when it can still be driven.
               scheduleTurn(copy, now);
               this.hintIndex = 2;
               this.setSoftKeys("", "");
               this.endTurnIfIdle();
            }

            return;
         }
         // Skill list: the back entry dismisses, and an affordable, usable skill opens its target
         // picker; any other pick leaves the list open.
         case 80: {
            ChoiceDialog menu = (ChoiceDialog)screen;
            Object selected;
            if ((selected = menu.getSelectedItem()) == null) {
               menu.dismiss();
               break;
            }

            Actor actor = this.activeUnit(this.units);
            Channel skill;
            if ((skill = (Channel)selected).mpCost <= actor.mp && actor.canUse(skill)) {
               menu.dismiss();
               this.showSkillDialog(skill);
            }

            return;
         }
         // Item list: the chosen id opens the item target picker, which comes back as screen 57.
         case 93: {
            ChoiceDialog menu = (ChoiceDialog)screen;
            menu.close();
            Object selected;
            if ((selected = menu.getSelectedItem()) == null) {
               menu.dismiss();
               break;
            }

            this.showSummonDialog(((Short)selected).shortValue());
            return;
         }
         case 129:
            return;
         // The speaker is the controlled unit, or when neither side is controlled the living
         // player, then the living pet, else slot 0. The speech event plays locally in both kinds
         // of battle.
         case 204: {
            ChoiceDialog menu = (ChoiceDialog)screen;
            menu.close();
            String phrase;
            if (!(phrase = menu.getSelectedText()).equals("Quay lại")) {
               byte slot = 0;
               if (this.activeSide == 1) {
                  slot = this.playerUnit.slot;
               } else if (this.activeSide == 2) {
                  slot = this.companionUnit.slot;
               } else if (this.playerUnit != null && !this.playerUnit.isDead()) {
                  slot = this.playerUnit.slot;
               } else if (this.companionUnit != null && !this.companionUnit.isDead()) {
                  slot = this.companionUnit.slot;
               }

               if (this.autoBattle) {
                  Action request;
                  GameContext.send(request = Action.chatRequest(slot, phrase));
               }

               this.addEvent(Action.speech(slot, (byte)0, phrase));
            }
            break;
         }
         // Pet card chosen. The turn time is set directly to now or speed × 10 ms after the last
         // turn, whichever is later, without the 10 ms rounding scheduleTurn applies; the summon
         // code is stored in the player's queued fields.
         case 1000: {
            ChoiceDialog menu = (ChoiceDialog)screen;
            menu.close();
            Object selected;
            if ((selected = menu.getSelectedItem()) == null) {
               menu.close();
               break;
            }

            short petItemId = (Short)selected;
            Actor copy = this.activeUnit(this.unitCopies);
            copy.nextTurnTime = Math.max(System.currentTimeMillis(), copy.lastTurnTime + copy.speed * 10);
            copy.setWaiting(false);
            copy.playAction(1, 0);
            if (this.autoBattle) {
               Action request;
               GameContext.send(request = Action.summonRequest(petItemId));
            } else {
               this.queuedAction = 3;
               this.queuedSummonId = petItemId;
            }

            this.endTurnIfIdle();
            return;
         }
         default:
            break;
      }
   }

   /**
    * After a choice, moves keys to the other unit when it is alive and not on auto; otherwise
    * control stays where it is.
    */
   private void endTurnIfIdle() {
      if (this.activeSide == 1) {
         if (this.companionUnit != null && !this.companionUnit.isDead() && !GameContext.isPetAuto()) {
            this.switchSide();
            return;
         }
      } else if (this.activeSide == 2 && this.playerUnit != null && !this.playerUnit.isDead() && !GameContext.isPlayerAuto()) {
         this.switchSide();
      }

   }

   // Next turn is no earlier than the speed allows or than a sleep/freeze/petrify effect ends.
   private static void scheduleTurn(Actor unit, long time) {
      if (unit == null) {
         return;
      }

      // For example a last turn at 1000, speed 57 and time 1200 give 1570; a freeze ending at 2000
      // then pushes it to 2000.
      unit.nextTurnTime = Math.max(time, (unit.lastTurnTime + unit.speed * 10) / 10L * 10L);
      Skill sleep;
      if ((sleep = unit.getBuff((byte)-15)) != null) {
         long end = sleep.startTime + sleep.duration;
         unit.nextTurnTime = Math.max(unit.nextTurnTime, end);
      }

      Skill freeze;
      if ((freeze = unit.getBuff((byte)-19)) != null) {
         long end = freeze.startTime + freeze.duration;
         unit.nextTurnTime = Math.max(unit.nextTurnTime, end);
      }

      Skill petrify;
      if ((petrify = unit.getBuff((byte)-18)) != null) {
         long end = petrify.startTime + petrify.duration;
         unit.nextTurnTime = Math.max(unit.nextTurnTime, end);
      }

   }

   /**
    * Slot two lower, the same column one row up. From the top row it wraps to the bottom row of
    * the same side: slot 1 gives 9, slot 0 gives 8 and slot 10 gives 18.
    */
   public static byte previousRow(byte slot) {
      byte row;
      if (((row = (byte)(slot - 2)) + 10) % 10 >= 8) {
         row += 10;
      }

      return row;
   }

   /**
    * Slot two higher, one row down, wrapping to the top row of the same side: slot 3 gives 5, slot
    * 8 gives 0 and slot 19 gives 11.
    */
   public static byte nextRow(byte slot) {
      byte row;
      if (((row = (byte)(slot + 2)) + 10) % 10 <= 1) {
         row -= 10;
      }

      return row;
   }

   /**
    * True when the given side's unit exists, is alive, is not on auto and is not disabled, the
    * same test render uses to show buttons 0 to 4.
    */
   private boolean canAct(int side) {
      if (side == 1) {
         if (this.playerUnit != null && !this.playerUnit.isDead() && !GameContext.isPlayerAuto() && !this.playerUnit.isDisabled()) {
            return true;
         }
      } else if (side == 2 && this.companionUnit != null && !this.companionUnit.isDead() && !GameContext.isPetAuto() && !this.companionUnit.isDisabled()) {
         return true;
      }

      return false;
   }

   /**
    * Opens the item list (screen 93) for the controlled unit; it does nothing during the guide or
    * when that unit cannot act. Entry 0 is the back entry with null data.
    */
   private void openItemMenu() {
      if (this.isGuideShown()) {
         return;
      }

      if (!this.canAct(this.activeSide)) {
         return;
      }

      Short[] itemIds;
      MenuItem[] items;
      MenuItem[] hints;
      Object[] data;
      if ((itemIds = this.playerUnit.usableItemIds()) != null && itemIds.length > 0) {
         int size;
         items = new MenuItem[size = 1 + itemIds.length];
         hints = new MenuItem[size];
         data = new Object[size];

         for(int i = 0; i < itemIds.length; ++i) {
            short id = itemIds[i];
            ItemSlot item = this.playerUnit.getItem(id);
            items[i + 1] = new MenuItem();
            items[i + 1].setIcon(item.item.getIcon());
            // Each label is the item name, "x" and the count held.
            items[i + 1].setText(item.item.name + "x" + item.count);
            hints[i + 1] = new MenuItem(item.item.getDescription());
            data[i + 1] = itemIds[i];
         }
      } else {
         items = new MenuItem[1];
         hints = new MenuItem[1];
         data = new Object[1];
      }

      items[0] = new MenuItem("Quay lại");
      hints[0] = new MenuItem("Trở lại trận đánh đơn");
      Screen dialog;
      (dialog = new ChoiceDialog(93, null, hints, items, data, true, 20)).setCommandListener((CommandListener2)this);
      dialog.show();
      this.setSoftKeys("", "Quay lại");
   }

   /**
    * Builds a failed escape: the unit turns and runs half a screen toward its own edge (left for
    * slots below 10), comes back to its slot, goes idle and skips its turn at time. It does not
    * set fled.
    */
   public final Action[] createFailedEscapeEvents(byte slot, long time) {
      Vector events = new Vector();
      events.addElement(Action.unitState(slot, (byte)4, (byte)0));
      short[] position = this.slotPosition(slot);
      events.addElement(Action.moveTo(slot, (short)(position[0] + (slot < 10 ? -1 : 1) * GameCanvas.centerX), position[1]));
      events.addElement(Action.unitState(slot, (byte)2, (byte)0));
      events.addElement(Action.moveTo(slot, position[0], position[1]));
      events.addElement(Action.unitState(slot, (byte)0, (byte)-1));
      events.addElement(Action.skipTurn(slot, time));
      if (events.size() == 0) {
         return null;
      }

      Action[] result = new Action[events.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (Action)events.elementAt(i);
      }

      return result;
   }

   /**
    * Builds a successful escape: only the run out, and the drawn unit in units is marked fled, so
    * isSideDefeated and countAlive stop counting it.
    */
   public final Action[] createEscapeEvents(byte slot) {
      Vector events = new Vector();
      events.addElement(Action.unitState(slot, (byte)4, (byte)0));
      short[] position = this.slotPosition(slot);
      events.addElement(Action.moveTo(slot, (short)(position[0] + (slot < 10 ? -1 : 1) * GameCanvas.centerX), position[1]));
      this.units[slot].fled = true;
      if (events.size() == 0) {
         return null;
      }

      Action[] result = new Action[events.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (Action)events.elementAt(i);
      }

      return result;
   }

   /**
    * Opens the target picker for a skill, tagged with action code 1 and the skill, which case 57
    * reads back.
    */
   private void showSkillDialog(Channel skill) {
      SlotSelectScreen selector;
      (selector = new SlotSelectScreen(this, skill.isSupport(), skill.range, true)).setData(new Object[]{new Byte((byte)1), skill});
      selector.setCommandListener((CommandListener2)this);
      selector.show();
      selector.setActionType(1);
   }

   /**
    * Opens the target picker for an item on the own side, tagged with action code 2 and the item
    * id; the revive flag is set for category 2 items whose revivesTarget is true.
    */
   private void showSummonDialog(short itemId) {
      boolean revive = false;
      ItemSlot item;
      if ((item = GameContext.session.player.getItem(itemId)) != null && item.item.category == 2 && ((Entity)item.item).revivesTarget()) {
         revive = true;
      }

      SlotSelectScreen selector;
      (selector = new SlotSelectScreen(this, true, (byte)1, revive)).setData(new Object[]{new Byte((byte)2), new Short(itemId)});
      selector.setCommandListener((CommandListener2)this);
      selector.show();
      selector.setActionType(2);
   }

   /**
    * The selection screens hand control back with the Menu and item soft keys restored.
    */
   public final void onDialogClosed(Screen screen) {
      screen.close();
      if (screen.id == 80 || screen.id == 93 || screen.id == 1000 || screen.id == 57) {
         this.setSoftKeys("Menu", "Thuốc");
      }

   }

   /**
    * One frame. The clock is set, the key read, sprites, widgets and received actions processed
    * and a ping sent when due; then pending events play and the result is settled, an exit is
    * handled if asked, a local battle resolves every due turn, and finally units and effects are
    * updated.
    */
   public final void tick(int key) {
      this.countdownStart = System.currentTimeMillis();
      // A player struck down before he could follow the guide (a PK's loser at 1 HP): its tip goes,
      // so the turns it held back play on to the fight's end.
      if (this.dialogOverlay != null && this.playerUnit != null && this.playerUnit.isDead()) {
         this.dialogOverlay.lifetime = 0;
      }

      if (this.isGuideShown()) {
         // The guide holds the clock at four seconds after battleStartTime, so turns due later
         // than that wait while it shows.
         this.countdownStart = this.battleStartTime + 4000L;
      }

      this.onKey(key);
      // The turn arrow bobs 0-2 px.
      this.bobOffset = (this.bobOffset + 1) % 3;
      this.effectSprite.update();
      super.update();
      GameCanvas.process(GameContext.receivedActions);
      GameCanvas.process(GameContext.receivedActions);
      long now;
      // Pings every pingIntervalMs while the connection is open, or at once when isAlive is
      // false.
      if (GameContext.loopTask.running && ((now = System.currentTimeMillis()) >= nextPingTime || !GameContext.isAlive())) {
         nextPingTime = System.currentTimeMillis() + pingIntervalMs;
         GameContext.ping();
      }

      int error;
      // A reported error sets result 4 and skips event playback for this frame.
      if (GameCanvas.isError(error = GameContext.errorCode())) {
         this.battleResult = 4;
      } else if (!this.pendingEvents.isEmpty()) {
         this.finishedEvents.removeAllElements();

         // Events run in parallel only while none of the earlier ones targets their actor.
         events:
         for(int i = 0; i < this.pendingEvents.size(); ++i) {
            Action event = (Action)this.pendingEvents.elementAt(i);

            for(int j = 0; j < i; ++j) {
               Action earlier = (Action)this.pendingEvents.elementAt(j);
               boolean parallel;
               check: {
                  // Two events run side by side only if both are type 33 with known, different
                  // actors and neither's area, built from data[10] and its target, covers the
                  // other's actor. The first event blocked by any earlier one ends the scan, so
                  // everything after it waits. For example slot 2 hitting 12 and then slot 14
                  // hitting slot 2 conflict, so the second waits.
                  if (earlier.actorIndex != event.actorIndex && earlier.actorIndex != -1 && event.actorIndex != -1 && earlier.type == 33 && event.type == 33) {
                     byte[] covered;
                     if (event.type == 33 && (covered = targetsInRange(event.data[10], (byte)event.targetIndex)) != null) {
                        for(int k = 0; k < covered.length; ++k) {
                           if (covered[k] == earlier.actorIndex) {
                              parallel = false;
                              break check;
                           }
                        }
                     }

                     if (earlier.type == 33 && (covered = targetsInRange(earlier.data[10], (byte)earlier.targetIndex)) != null) {
                        for(int k = 0; k < covered.length; ++k) {
                           if (covered[k] == event.actorIndex) {
                              parallel = false;
                              break check;
                           }
                        }
                     }

                     parallel = true;
                  } else {
                     parallel = false;
                  }
               }

               if (!parallel) {
                  break events;
               }
            }

            // An event that may run is stepped once per frame; when done it joins finishedEvents
            // and is removed after the scan.
            event.update();
            if (event.isFinished()) {
               // In local battles the result is checked each time an event finishes. Checks run in
               // this order: the player fled (loss), the enemy side is gone (win), the own side is
               // gone (loss), then 35 actions (draw).
               // A server-run battle's turns come as events too.
               if (this.battleResult == -1) {
                  byte result;
                  if (this.playerUnit != null && this.playerUnit.fled) {
                     result = 0;
                  } else if (isSideDefeated(this.units, this.playerIndex < 10 ? 10 : 0, 10)) {
                     this.addOverlay(MessageBox.createBanner(this.successBanner, 30, 16738906));
                     result = 1;
                  } else if (isSideDefeated(this.units, this.playerIndex < 10 ? 0 : 10, 10)) {
                     this.addOverlay(MessageBox.createBanner(this.failedBanner, 30, 255));
                     result = 0;
                  } else if (this.turnCount >= 35) {
                     this.addOverlay(MessageBox.createBanner(this.drawBanner, 30, 16776960));
                     result = 2;
                  } else {
                     result = this.battleResult;
                  }

                  this.battleResult = result;
                  // Once decided, every waiting event is dropped and only an end marker with no
                  // actor remains.
                  if (this.battleResult != -1) {
                     this.pendingEvents.removeAllElements();
                     Action end;
                     (end = Action.endMarker()).actorIndex = -1;
                     this.addEvent(end);
                  }
               }

               this.finishedEvents.addElement(event);
            }
         }

         for(int i = 0; i < this.finishedEvents.size(); ++i) {
            this.pendingEvents.removeElement(this.finishedEvents.elementAt(i));
         }

         this.finishedEvents.removeAllElements();
      }

      // Command 11 goes out when battleExitToMap is set, otherwise 12, after the screens over the
      // battle are closed.
      if (this.exitRequested) {
         // menus still open over the battle (a target picker, a menu) leave with it
         closeOverlays();
         if (GameContext.battleExitToMap) {
            GameCanvas.sendCommand((byte)11);
            return;
         }

         GameCanvas.sendCommand((byte)12);
         return;
      }

      if (!this.autoBattle) {
         // The whole pass measures due times against this one clock value.
         long time = this.countdownStart;
         ChannelGroup ownPet = null;
         // The copy one slot below the player's is taken as the player's pet; with the player in
         // slot 0 there is none.
         if (this.playerIndex > 0) {
            ownPet = (ChannelGroup)this.unitCopies[this.playerIndex - 1];
         }

         // Resolve every turn and buff tick that is due, earliest first.
         while(this.turnCount <= 35 && !isSideDefeated(this.unitCopies, this.playerIndex < 10 ? 10 : 0, 10)) {
            Actor next = null;
            Skill dueBuff = null;
            long earliest = -1L;

            for(int i = 0; i < this.unitCopies.length; ++i) {
               Actor unit;
               if ((unit = this.unitCopies[i]) != null && !unit.isDead()) {
                  // A player or pet under confusion or chaos is due once speed × 10 ms has passed
                  // since its last turn, even while its nextTurnTime is -1 and waiting for input.
                  if (this.isControlled(unit) && (unit.isConfused() || unit.isChaotic()) && unit.lastTurnTime + unit.speed * 10 <= time && (unit.lastTurnTime + unit.speed * 10 <= earliest || earliest < 0L)) {
                     earliest = unit.nextTurnTime;
                     dueBuff = null;
                     next = unit;
                  }

                  // Otherwise a unit is due when nextTurnTime is set and has passed, and either it
                  // is an AI unit that can attack or cast, or it is the player or pet with a ready
                  // queued action or in auto. The strict < means that on a tie the lower slot wins.
                  if (unit.nextTurnTime > 0L && unit.nextTurnTime <= time && (unit.nextTurnTime < earliest || earliest < 0L) && (!this.isControlled(unit) && (unit.canAttack() || unit.canCastSkills()) || unit.id == this.playerId && (GameContext.isPlayerAuto() || unit.isActionReady(this.queuedAction)) || this.companionUnit != null && unit.id == this.companionUnit.id && (GameContext.isPetAuto() || unit.isActionReady(this.partnerAction)))) {
                     earliest = unit.nextTurnTime;
                     dueBuff = null;
                     next = unit;
                  }

                  Skill buff;
                  if ((buff = unit.nextDueBuff(time)) != null) {
                     System.out.println("aaaaaa");
                  }

                  // A buff tick replaces the pick only when strictly earlier, so on a tie a turn
                  // found earlier in the scan wins.
                  if (buff != null && buff.nextTick <= time && (buff.nextTick < earliest || earliest < 0L)) {
                     earliest = buff.nextTick;
                     dueBuff = buff;
                     next = unit;
                  }
               }
            }

            if (next == null) {
               break;
            }

            // Buff ticks stop at exactly 35 turns, which ends the pass. A due buff still within
            // its end time and active ticks, adds its events and steps to its next tick; otherwise
            // it is removed with a buff event coded 1.
            if (dueBuff != null) {
               if (this.turnCount != 35) {
                  if (dueBuff.nextTick <= time && dueBuff.nextTick <= dueBuff.endTime() && dueBuff.isActive()) {
                     Action[] results = dueBuff.tick(next, time);
                     if (results != null) {
                        for(int i = 0; i < results.length; ++i) {
                           this.addEvent(results[i]);
                        }
                     }

                     dueBuff.step();
                     continue;
                  }

                  next.removeBuff(next.buffs, dueBuff, time);
                  this.addEvent(Action.buffEvent(next, dueBuff, (byte)1));
                  continue;
               }
               break;
            }

            // A player under confusion, chaos or taunt acts at once with a basic attack: confusion
            // targets its own side and skips the turn when no one there can be hit, chaos any
            // slot, and taunt keeps the queued target. Open menus over the battle are closed, and
            // these picks draw from Draw.random rather than the seeded random.
            if (next.id == this.playerId && (next.isConfused() || next.isChaotic() || next.isTaunted())) {
               closeOverlays();
               this.flashMask = 0;
               this.queuedAction = 1;
               next.nextTurnTime = time;
               if (next.isConfused()) {
                  byte target;
                  if ((target = (byte)pickTarget(this.unitCopies, next.slot / 10 * 10, 10, Draw.random, next)) < 0) {
                     this.addEvent(Action.skipTurn(next.slot, time - this.battleStartTime));
                     next.lastTurnTime = next.nextTurnTime;
                     next.nextTurnTime = -1L;
                     continue;
                  }

                  this.queuedTarget = target;
               } else if (next.isChaotic()) {
                  this.queuedTarget = (byte)pickTarget(this.unitCopies, 0, 20, Draw.random, next);
               }

               this.queuedSkill = next.attackSkill;
               this.performUnitAction(next, time);
               continue;
            }

            // The same forced attack for the pet, through the partner fields.
            if (ownPet != null && next == ownPet && (next.isConfused() || next.isChaotic() || next.isTaunted())) {
               next.nextTurnTime = time;
               this.partnerAction = 1;
               if (next.isConfused()) {
                  byte target;
                  if ((target = (byte)pickTarget(this.unitCopies, next.slot / 10 * 10, 10, Draw.random, next)) < 0) {
                     this.addEvent(Action.skipTurn(next.slot, time - this.battleStartTime));
                     next.lastTurnTime = next.nextTurnTime;
                     next.nextTurnTime = -1L;
                     continue;
                  }

                  this.partnerTarget = target;
               } else if (next.isChaotic()) {
                  this.partnerTarget = (byte)pickTarget(this.unitCopies, 0, 20, Draw.random, next);
               }

               this.partnerSkill = next.attackSkill;
               this.performUnitAction(next, time);
               continue;
            }

            this.performUnitAction(next, time);
         }
      }

      // Runs in every battle: living units with two or more buffs advance displayedBuff every two
      // seconds, and AI units past their turn time leave the waiting pose.
      long time = this.countdownStart;
      boolean rotate = time - this.lastRotateTime > 2000L;

      for(int i = 0; i < this.units.length; ++i) {
         Actor unit;
         if ((unit = this.units[i]) != null) {
            unit.update();
            if (!unit.isDead()) {
               // Cycles the highlighted buff icon every two seconds.
               if (unit.buffs.size() >= 2 && rotate) {
                  this.lastRotateTime = time;
                  unit.displayedBuff = (unit.displayedBuff + 1) % unit.buffs.size();
               }

               // Only units other than the player and the pet leave the waiting pose here; those
               // two leave it when a choice is made.
               if (unit.nextTurnTime > 0L && unit.nextTurnTime < time && unit != this.playerUnit && unit != this.companionUnit) {
                  unit.setWaiting(false);
               }
            }
         }
      }

      // Walks backwards; finished effects are gathered and removed together after the loop.
      for(int i = this.effects.size() - 1; i >= 0; --i) {
         MessageBox effect;
         if ((effect = (MessageBox)this.effects.elementAt(i)) != null) {
            if (effect.isDone()) {
               this.finishedEffects.addElement(effect);
            } else {
               effect.update();
               effect.advance();
            }
         }
      }

      Draw.removeAll(this.effects, this.finishedEffects);
      this.finishedEffects.removeAllElements();
   }

   /**
    * Maps keys by code: the ASCII keys 1, 3, 7, 9, *, 0 and # trigger shortcuts 0 to 6 in that
    * order, the first five only while the controlled unit can act. 4, 6 and codes 1000 and 1001
    * switch units; 5, -6 and 1004 confirm; -7 opens the item menu; 2, 8, 1002 and 1003 do nothing.
    */
   public final void onKey(int key) {
      switch(key) {
         case -7:
            this.openItemMenu();
            break;
         case -6:
         case 53:
         case 1004:
            this.onConfirm();
            return;
         case 35:
            this.useShortcut(6);
            return;
         case 42:
            if (this.canAct(this.activeSide)) {
               this.useShortcut(4);
               return;
            }
            break;
         case 48:
            this.useShortcut(5);
            return;
         case 49:
            if (this.canAct(this.activeSide)) {
               this.useShortcut(0);
               return;
            }
            break;
         case 50:
         case 1002:
            return;
         case 51:
            if (this.canAct(this.activeSide)) {
               this.useShortcut(1);
               return;
            }
            break;
         case 52:
         case 54:
         case 1000:
         case 1001:
            this.switchSide();
            return;
         case 55:
            if (this.canAct(this.activeSide)) {
               this.useShortcut(2);
               return;
            }
            break;
         case 56:
         case 1003:
            return;
         case 57:
            if (this.canAct(this.activeSide)) {
               this.useShortcut(3);
               return;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Moves keys to the other unit only when that unit exists and is alive, whether or not it is on
    * auto, then refreshes the hint and buttons.
    */
   private void switchSide() {
      if (this.activeSide == 1) {
         if (this.companionUnit == null || this.companionUnit.isDead()) {
            return;
         }

         this.activeSide = 2;
      } else if (this.activeSide == 2) {
         if (this.playerUnit == null || this.playerUnit.isDead()) {
            return;
         }

         this.activeSide = 1;
      }

      this.refreshHint();
      this.showSide(this.activeSide);
   }

   /**
    * Sets soft keys and hint for the controlled unit: hint 2 and no labels when it is disabled,
    * hint 3 with the left key for cancelling when it is on auto, otherwise hint 0 with the Menu
    * and item keys. A side other than 1 or 2 changes nothing.
    */
   public final void refreshHint() {
      if (this.activeSide == 1) {
         if (this.playerUnit.isDisabled()) {
            this.setSoftKeys("", "");
            this.hintIndex = 2;
            return;
         }

         if (GameContext.isPlayerAuto()) {
            this.setSoftKeys("Hướng dẫn", "");
            this.hintIndex = 3;
            return;
         }

         this.setSoftKeys("Menu", "Thuốc");
         this.hintIndex = 0;
         return;
      }

      if (this.activeSide == 2) {
         if (this.companionUnit.isDisabled()) {
            this.setSoftKeys("", "");
            this.hintIndex = 2;
            return;
         }

         if (GameContext.isPetAuto()) {
            this.setSoftKeys("Hướng dẫn", "");
            this.hintIndex = 3;
            return;
         }

         this.setSoftKeys("Menu", "Thuốc");
         this.hintIndex = 0;
      }

   }

   /**
    * True when none of the ten slots from start holds a unit that is alive and not fled. It is
    * also true for a null list or a range past the end, so a bad range reads as defeated.
    */
   private static boolean isSideDefeated(Actor[] list, int start, int count) {
      if (list != null && start >= 0 && start + 10 <= list.length) {
         for(int i = start; i < start + 10; ++i) {
            if (list[i] != null && !list[i].isDead() && !list[i].fled) {
               return false;
            }
         }

         return true;
      }

      return true;
   }

   /**
    * Bounds-checked read that returns null for a null list or an index outside it, such as -1.
    */
   public static Actor getUnit(Actor[] list, int index) {
      if (list != null && index >= 0 && index < list.length) {
         return list[index];
      }

      return null;
   }

   public final Actor unitAtSlot(int index) {
      return getUnit(this.units, index);
   }

   /**
    * Resolves a skill on unitCopies at time and returns the events to play, or null. The
    * attacker's buffs tick first; a dead attacker stops there, losing its buffs and its next turn.
    * Otherwise threat, hits on each slot in range, reflected damage, self buffs and the MP cost
    * follow in that order.
    */
   private Action[] computeDamageEvents(byte attackerSlot, Channel skill, byte target, Random random, long time) {
      if (skill != null && attackerSlot >= 0 && attackerSlot < this.unitCopies.length) {
         Actor attacker;
         if ((attacker = this.unitCopies[attackerSlot]) == null) {
            return null;
         }

         byte[] targets;
         if ((targets = targetsInRange(skill.range, target)) == null) {
            return null;
         }

         Vector events = new Vector();
         Action[] ticks;
         if ((ticks = attacker.tickBuffs(attacker.buffs, time, true)) != null) {
            for(int i = 0; i < ticks.length; ++i) {
               events.addElement(ticks[i]);
            }
         }

         if (!attacker.isDead()) {
            // A skill aimed at the caster's own side adds threat, computed with an amount of 0, to
            // every unit on the other side; for example target 3 starts the walk at slot 10.
            if (sameSide(attackerSlot, target)) {
               int index = (1 - target / 10) * 10;
               int threat = ItemSlot.threat(attacker, skill, 0);

               for(int n = 0; n < 10; ++n, ++index) {
                  if (this.unitCopies[index] != null) {
                     this.unitCopies[index].addThreat(attacker, threat);
                  }
               }
            }

            // Reset before the hits so computeHit can lower it to the smallest reflection among
            // the targets.
            minDamageCap = Integer.MAX_VALUE;
            boolean hitAny = false;

            for(int i = 0; i < targets.length; ++i) {
               byte slot;
               Actor victim;
               // -1 entries from targetsInRange and empty or untargetable slots are skipped.
               if ((slot = targets[i]) <= this.unitCopies.length && slot >= 0 && (victim = this.unitCopies[slot]) != null && !victim.isUntargetable()) {
                  Action[] results;
                  if ((results = computeHit(attacker, skill, victim, random, time)) != null) {
                     for(int j = 0; j < results.length; ++j) {
                        events.addElement(results[j]);
                     }
                  }

                  // hitAny is set for each slot that passed the test, even when computeHit
                  // returned nothing.
                  hitAny = true;
                  if (victim.isDead()) {
                     // A dead victim is wiped from the threat tables of the side facing it: victim
                     // 12 clears entry 2 in slots 0 to 9, victim 4 clears entry 4 in slots 10 to
                     // 19.
                     int index = (victim.slot + 10) % 20 / 10 * 10;

                     for(int n = 0; n < 10; ++n, ++index) {
                        if (this.unitCopies[index] != null) {
                           this.unitCopies[index].threat[victim.slot % 10] = 0;
                        }
                     }
                  }
               }
            }

            // Damage reflected back to the attacker.
            if (minDamageCap > 0 && minDamageCap < Integer.MAX_VALUE) {
               // The smallest reflection across the targets is applied: reflections of 30 and 12
               // cost the attacker 12, and any target reflecting 0 cancels it.
               attacker.changeHp(-minDamageCap);
               if (attacker.isDead()) {
                  attacker.clearBuffs(attacker.buffs, time);
               }

               events.addElement(Action.statChange(attackerSlot, (byte)1, -minDamageCap, (byte)0));
            }

            Skill[] selfBuffs;
            if (!attacker.isDead() && (selfBuffs = skill.createSelfBuffs(time)) != null) {
               // Self buffs apply only if the skill is a support skill or hit at least one slot.
               for(int i = 0; i < selfBuffs.length && (skill.isSupport() || hitAny); ++i) {
                  Action[] results;
                  if ((results = GameContext.applyBuff(attacker, selfBuffs[i], time)) != null) {
                     for(int j = 0; j < results.length; ++j) {
                        events.addElement(results[j]);
                     }
                  }
               }
            }

            // MP is paid after the effects, whether or not anything was hit.
            attacker.changeMp(-skill.mpCost);
            events.addElement(Action.statChange(attackerSlot, (byte)2, -skill.mpCost, (byte)0));
         } else {
            attacker.clearBuffs(attacker.buffs, time);
            attacker.nextTurnTime = -1L;
         }

         if (events.size() == 0) {
            return null;
         }

         Action[] result = new Action[events.size()];

         for(int i = 0; i < result.length; ++i) {
            result[i] = (Action)events.elementAt(i);
         }

         return result;
      }

      return null;
   }

   /**
    * Applies one skill to one victim. ItemSlot.computeDamage returns the amount in [0] and a hit
    * kind in [1]; kind 4 returns at once with only a stat event and no HP change. Support skills
    * heal by negating the amount; other skills first tick the victim's buffs, record the
    * reflection and break sleep. HP, threat and the status buffs the skill carries follow.
    */
   private static Action[] computeHit(Actor attacker, Channel skill, Actor victim, Random random, long time) {
      Vector events = new Vector();
      if (victim.isDead() && !skill.canTargetDead()) {
         return null;
      }

      int[] damage;
      if ((damage = ItemSlot.computeDamage(attacker, skill, victim, random))[1] == 4) {
         Action event = Action.statChange(victim.slot, (byte)1, -damage[0], (byte)4);
         return new Action[]{event};
      }

      if (skill.isSupport()) {
         damage[0] = -damage[0];
      } else {
         Action[] ticks;
         if ((ticks = victim.tickBuffs(victim.buffs, time, false)) != null) {
            for(int i = 0; i < ticks.length; ++i) {
               events.addElement(ticks[i]);
            }
         }

         int amount = damage[0];
         int reflectRate = 0;
         // The reflection rate by damage type 1, 2 or 3 is the victim's reflect minus the
         // attacker's anti-reflect, floored at 0; 200 damage at rate 15 reflects 30.
         if (skill.damageType == 1) {
            reflectRate = victim.reflectPhysical - attacker.antiReflectPhysical;
         } else if (skill.damageType == 2) {
            reflectRate = victim.reflectMagic - attacker.antiReflectMagic;
         } else if (skill.damageType == 3) {
            reflectRate = victim.reflectSpecial - attacker.antiReflectSpecial;
         }

         if (reflectRate < 0) {
            reflectRate = 0;
         }

         int reflected = amount * reflectRate / 100;
         if (minDamageCap > reflected) {
            minDamageCap = reflected;
         }

         // Taking damage ends sleep.
         Skill sleep;
         if ((sleep = victim.getBuff((byte)-15)) != null) {
            victim.removeBuffType(victim.buffs, (byte)-15, time);
            Action event = Action.buffEvent(victim, sleep, (byte)1);
            // This event goes straight to the battle's queue rather than into the returned list.
            GameCanvas.battle.addEvent(event);
         }
      }

      if (damage[0] != 0) {
         victim.changeHp(-damage[0]);
         if (victim.isDead()) {
            victim.clearBuffs(victim.buffs, time);
         }

         // Threat is added only to victims on the other side from the attacker.
         if (!(attacker != null && sameSide(attacker.slot, victim.slot))) {
            victim.addThreat(attacker, ItemSlot.threat(attacker, skill, damage[0]));
         }

         events.addElement(Action.statChange(victim.slot, (byte)1, -damage[0], (byte)damage[1]));
      }

      Skill[] buffs;
      if ((buffs = skill.createTargetBuffs(time)) != null) {
         for(int i = 0; i < buffs.length; ++i) {
            Skill buff;
            (buff = buffs[i]).startTime = time;
            buff.nextTick = time;
            buff.step();
            if (skill.isSupport()) {
               Action[] results;
               if ((results = GameContext.applyBuff(victim, buff, time)) != null) {
                  for(int j = 0; j < results.length; ++j) {
                     events.addElement(results[j]);
                  }
               }
            } else {
               // Status hit chance from level and willpower difference, reduced by the target's resistance.
               int chance;
               if ((chance = (attacker.level - victim.level) / 2 + (attacker.willpower - victim.willpower) * 100 / Math.max(attacker.willpower, 1) / 2 + 65) < 10) {
                  chance = 10;
               }

               // For example levels 30 against 20 add 5 and willpower 80 against 60 adds 2000 / 80
               // / 2 = 12, a total of 82; a resistance of 30 of the matching kind then leaves 52.
               if (chance > 100) {
                  chance = 100;
               }

               int finalChance;
               resist: {
                  // The negated statusCode picks the resistance. 100 or more blocks the buff
                  // fully, which shows as a stat event of 0 coded 32; anything else is subtracted
                  // and the chance floored at 1. Codes with no case keep the chance, also floored
                  // at 1.
                  switch(-skill.statusCode) {
                     case -22:
                        if (victim.resistForget >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistForget;
                        break;
                     case -21:
                        if (victim.resistSeal >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistSeal;
                        break;
                     case -20:
                        if (victim.resistConfusion >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistConfusion;
                        break;
                     case -19:
                        if (victim.resistFreeze >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistFreeze;
                        break;
                     case -18:
                        if (victim.resistPetrify >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistPetrify;
                        break;
                     case -17:
                        if (victim.resistChaos >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistChaos;
                        break;
                     case -16:
                        if (victim.resistPoison >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistPoison;
                        break;
                     case -15:
                        if (victim.resistSleep >= 100) {
                           finalChance = 0;
                           break resist;
                        }

                        chance -= victim.resistSleep;
                        break;
                     default:
                        break;
                  }

                  if (chance <= 0) {
                     chance = 1;
                  }

                  finalChance = chance;
               }

               if (finalChance <= 0) {
                  events.addElement(Action.statChange(victim.slot, (byte)1, 0, (byte)32));
               } else {
                  Action[] results;
                  // A roll from Draw.nextIntRange(random, 0, 100) below finalChance applies the
                  // buff.
                  if (Draw.nextIntRange(random, 0, 100) < finalChance && (results = GameContext.applyBuff(victim, buff, time)) != null) {
                     for(int j = 0; j < results.length; ++j) {
                        events.addElement(results[j]);
                     }
                  }
               }
            }
         }
      }

      if (events.size() == 0) {
         return null;
      }

      Action[] result = new Action[events.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (Action)events.elementAt(i);
      }

      return result;
   }

   /**
    * Queues an overlay on effects; null is ignored.
    */
   public final void addOverlay(MessageBox overlay) {
      if (overlay == null) {
         return;
      }

      this.effects.addElement(overlay);
   }

   public final boolean effectsDone() {
      return this.effects.isEmpty();
   }

   /**
    * Pops the image half a slot height above the slot's position, centred (anchor 3), with 20
    * passed to createPopup.
    */
   public final void showStatusImage(int slot, Image image) {
      if (image == null) {
         return;
      }

      short[] position;
      if ((position = this.slotPosition(slot)) == null) {
         return;
      }

      MessageBox popup;
      (popup = MessageBox.createPopup(image, 20, position[0], position[1] - this.slotHeight / 2)).anchor = 3;
      this.addOverlay(popup);
   }

   /**
    * Kind 1 uses one layer of critical digits and image; any other kind uses a shadow layer under
    * the main one with riseSpeed -2, and a positive value takes blueImage in both layers.
    */
   public final void showDamageNumber(int value, int slot, int kind) {
      short[] position;
      if ((position = this.slotPosition(slot)) == null) {
         return;
      }

      int rise = 0;
      Image[][] images;
      if (kind == 1) {
         (images = new Image[1][2])[0][0] = this.criticalNumbers;
         images[0][1] = this.criticalImage;
      } else {
         (images = new Image[2][2])[0][0] = this.bleedNumbersShadow;
         images[0][1] = value > 0 ? this.blueImage : this.bloodShadow;
         images[1][0] = this.bleedNumbers;
         images[1][1] = value > 0 ? this.blueImage : this.bloodImage;
         rise = -2;
      }

      MessageBox popup;
      (popup = MessageBox.createNumber(value, images, 13, position[0], position[1] - this.slotHeight / 2)).anchor = 3;
      popup.riseSpeed = rise;
      this.addOverlay(popup);
   }

   /**
    * Each target with a loaded sprite gets a new EffectSprite a quarter of its height above its
    * position, mirrored when the target faces direction 1.
    */
   public final void playEffectOn(Combatant[] targets, short effectId, boolean loop, Font sprite) {
      if (targets == null) {
         return;
      }

      for(int i = 0; i < targets.length; ++i) {
         Combatant target = targets[i];
         if (target != null && (sprite != null && sprite.isLoaded())) {
            int x = target.x;
            int y = target.y - target.height / 4;
            EffectSprite effect;
            (effect = new EffectSprite(sprite)).x = x;
            effect.y = y;
            effect.start(0, 0, 0, target.getDirection() == 1, true);
            this.addOverlay(effect);
         }
      }

   }

   /**
    * Dead units get the dead skin through markDead; living ones play action 11 once.
    */
   public final void celebrate(Actor[] list) {
      if (list == null) {
         return;
      }

      for(int i = 0; i < list.length; ++i) {
         this.celebrateUnit(list[i]);
      }

   }

   public final void celebrateUnit(Actor unit) {
      if (unit == null) {
         return;
      }

      if (unit.isDead()) {
         this.markDead(unit);
         return;
      }

      unit.playActionOnce(11, 0, true);
   }

   public final void markAllDead(Actor[] list) {
      if (list == null) {
         return;
      }

      for(int i = 0; i < list.length; ++i) {
         this.markDead(list[i]);
      }

   }

   /**
    * Swaps a dead unit to the dead skin once; a unit already wearing it is left alone, so repeated
    * calls do nothing. When the unit was the one under keys, flashes clear, keys move to the other
    * unit and screens over the battle close.
    */
   private void markDead(Actor unit) {
      if (unit != null && unit.isDead()) {
         if (unit.getSprite() == this.defaultSkin) {
            return;
         }

         unit.buffs.clear();
         if (this.playerUnit != null && unit.id == this.playerUnit.id && this.activeSide == 1 || this.companionUnit != null && unit.id == this.companionUnit.id && this.activeSide == 2) {
            this.flashMask = 0;
            this.switchSide();
            closeOverlays();
         }

         unit.setSprite(this.defaultSkin);
         unit.setFrame(-1);
         unit.playAction(0, 0);
      }
   }

   // Removes every screen opened above the battle screen.
   private static void closeOverlays() {
      Screen battle = GameCanvas.instance.findScreenById(52);
      int index = GameCanvas.instance.indexOfScreen(battle);
      int count = GameCanvas.instance.screenCount();

      // Always removes at index + 1, so each screen above shifts down and is removed in turn.
      for(int i = index + 1; i < count; ++i) {
         GameCanvas.instance.removeScreenAt(index + 1);
      }

   }

   // Slots hit by a skill of the given range type around the chosen target; -1 marks a slot off the grid.
   public static byte[] targetsInRange(byte range, byte target) {
      if (target >= 0 && target < 20) {
         byte[] slots;
         // Each side is five rows of two: slots of equal parity form a column and slot + 2 is the
         // next row down. Range 1 is single; 2 is the target and the slot below; 3 the slots above
         // and below as well; 4 the target and up to three below; 5 the whole column; 6 the row
         // pair; 7 a two-by-two block downward; 8 a column of three plus the partner; 9 the
         // partner's neighbours above and below plus the target; 10 the whole side.
         switch(range) {
            case 1:
               slots = new byte[]{target};
               break;
            case 2:
               (slots = new byte[2])[0] = target;
               // The slot below 8 would be 10, and (8 + 2) % 10 = 0 marks it -1.
               if ((target + 2) % 10 <= 1) {
                  slots[1] = -1;
                  break;
               }

               slots[1] = (byte)(target + 2);
               break;
            case 3:
               (slots = new byte[3])[1] = target;
               slots[0] = (byte)(target - 2);
               slots[2] = (byte)(target + 2);
               // Target 0 gives -2, whose (-2 + 10) % 10 = 8 marks it off; target 9 gives 11,
               // whose remainder 1 marks it off.
               if ((slots[0] + 10) % 10 >= 8) {
                  slots[0] = -1;
               }

               if ((slots[2] + 10) % 10 <= 1) {
                  slots[2] = -1;
               }
               break;
            case 4:
               (slots = new byte[4])[0] = target;
               slots[1] = (byte)(target + 2);
               slots[2] = (byte)(target + 4);
               slots[3] = (byte)(target + 6);

               // For example target 4 gives {4, 6, 8, -1}, since 10 wraps to 0, which is at most
               // 5.
               for(int i = 1; i < slots.length; ++i) {
                  if ((slots[i] + 10) % 10 <= target % 10 + 1) {
                     slots[i] = -1;
                  }
               }
               break;
            case 5: {
               slots = new byte[5];
               int column;
               // Target 13 gives 11, 13, 15, 17 and 19; target 4 gives 0, 2, 4, 6 and 8.
               if (target < 10) {
                  column = target % 2;
               } else {
                  column = target % 2 + 10;
               }

               for(int i = 0; i < slots.length; ++i) {
                  slots[i] = (byte)(column + (i << 1));
               }
               break;
            }
            case 6:
               (slots = new byte[2])[0] = target;
               slots[1] = (byte)(target + (target % 2 == 1 ? -1 : 1));
               break;
            case 7:
               (slots = new byte[4])[0] = target;
               // The partner is the other slot of the same row: 3 pairs with 2, and 4 with 5.
               slots[1] = (byte)(target + (target % 2 == 1 ? -1 : 1));
               slots[2] = (byte)(slots[0] + 2);
               slots[3] = (byte)(slots[1] + 2);
               // When the row below wraps, both lower cells are dropped.
               if ((slots[2] + 10) % 10 <= 1) {
                  slots[2] = -1;
                  slots[3] = -1;
               }
               break;
            case 8: {
               slots = new byte[4];
               byte[] line;
               System.arraycopy(line = targetsInRange((byte)3, target), 0, slots, 0, line.length);
               slots[3] = (byte)(target + (target % 2 == 1 ? -1 : 1));
               break;
            }
            case 9: {
               slots = new byte[3];
               // For target 4 the partner 5 gives the line {3, 5, 7}, so the result is {3, 7, 4}.
               byte[] line = targetsInRange((byte)3, (byte)(target + (target % 2 == 1 ? -1 : 1)));
               slots[0] = line[0];
               slots[1] = line[2];
               slots[2] = target;
               break;
            }
            case 10: {
               slots = new byte[10];
               int start = target < 10 ? 0 : 10;

               for(int i = 0; i < 10; ++i) {
                  slots[i] = (byte)(start + i);
               }
               break;
            }
            default:
               slots = new byte[]{target};
               break;
         }

         return slots;
      }

      return null;
   }

   /**
    * Returns a new two-element array each call; a slot outside 0 to 19 gets slot 0's position.
    */
   public final short[] slotPosition(int slot) {
      if (slot >= 0 && slot < 20) {
         return new short[]{this.slotPositions[slot << 1], this.slotPositions[(slot << 1) + 1]};
      }

      return new short[]{this.slotPositions[0], this.slotPositions[1]};
   }

   /**
    * Maps each slot to its unit; -1 and out-of-range slots stay null in the result.
    */
   public final Actor[] selectUnits(Actor[] list, byte[] slots, boolean flag) {
      if (slots != null && list != null) {
         Actor[] result = new Actor[slots.length];

         for(int i = 0; i < result.length; ++i) {
            Actor unit;
            if ((unit = getUnit(list, slots[i])) != null) {
               result[i] = unit;
            }
         }

         return result;
      }

      return null;
   }

   public final byte firstTargetSlot(boolean ownSide) {
      return this.findSlot(ownSide, this.units);
   }

   /**
    * Returns the first living unit on the own or the enemy side, chosen by the player's index, or
    * 0 when none. On the right half a living kind 4 unit hands over to the slot after it when that
    * one is alive too; for example a pet in 10 and a living unit in 11 give 11.
    */
   private byte findSlot(boolean ownSide, Actor[] list) {
      if (list == null) {
         return 0;
      }

      byte start;
      if (ownSide) {
         start = (byte)(this.playerIndex < list.length / 2 ? 0 : list.length / 2);
      } else {
         start = (byte)(this.playerIndex < list.length / 2 ? list.length / 2 : 0);
      }

      for(int i = start; i < start + list.length / 2; ++i) {
         if (list[i] != null && !list[i].isDead()) {
            if (start == list.length / 2 && list[i].kind == 4 && list[i + 1] != null && !list[i + 1].isDead()) {
               return (byte)(i + 1);
            }

            return (byte)i;
         }
      }

      return 0;
   }

   /**
    * Undoes the battle on the session player: releases the packs loadImages registered, restores
    * position, facing and sprite, clears buffs and flags, and recalculates stats, bag and skills.
    * It then frees the pets' slots, hides the fought NPC in a local battle and clears battleSlots.
    */
   public final void onExit() {
      ResourceLoader.release("/f_eff.pak");
      ResourceLoader.release("/s_mag.pak");
      GameContext.session.player.restorePosition(this.originX, this.originY, this.savedDirection);
      GameContext.session.player.x = this.originX;
      GameContext.session.player.y = this.originY;
      GameContext.session.player.stopMoving();
      GameContext.session.player.buffs.clear();
      GameContext.session.player.setDirection(this.savedDirection);
      GameContext.session.player.initSprite();
      GameContext.session.player.setFrame(-1);
      GameContext.session.player.setInBattle(false);

      for(short id = 84; id < 84 + GameContext.maxPets; ++id) {
         Actor pet;
         // Pets that held a slot lose their buffs and get slot -1.
         if ((pet = GameContext.session.player.getPet(id)) != null && pet.slot > 0) {
            pet.buffs.clear();
            pet.slot = -1;
         }
      }

      GameContext.session.player.resetState();
      GameContext.session.player.fled = false;
      GameContext.session.player.recalcStats();
      GameContext.session.player.refreshBag();
      GameContext.session.player.refreshSkills();
      if (!this.autoBattle) {
         // Local battles hide the NPC that was fought, found by its formation index.
         resetNpc((byte)this.formation);
      }

      for(int i = 0; i < GameContext.battleSlots.length; ++i) {
         GameContext.battleSlots[i] = null;
      }

      // A party member who died drops its queued commands.
      if (GameContext.session.player.isInParty() && this.playerUnit.isDead()) {
         GameContext.session.player.commandQueue.removeAllElements();
      }

      super.onHide();
   }

   // The names SlotSelectScreen uses.
   public final byte findSlot(boolean ownSide) {
      return this.firstTargetSlot(ownSide);
   }

   static byte[] computeSlotGroup(byte range, byte target) {
      return targetsInRange(range, target);
   }

   public final Actor getUnit(int slot) {
      return this.unitAtSlot(slot);
   }

   static Actor getUnitAt(Actor[] list, int slot) {
      return getUnit(list, slot);
   }

   static void addFlash(BattleScreen screen, int slot) {
      flashSlot(screen, slot);
   }

   public final boolean isPlayerSide(Actor unit) {
      return this.isControlled(unit);
   }

   /**
    * Returns whether the guide is shown.
    */
   static boolean isAttackReady(BattleScreen screen) {
      return isGuideActive(screen);
   }

   static Image[] getBattleIcons(BattleScreen screen) {
      return getIconImages(screen);
   }

   static void clearFlashMask(BattleScreen screen) {
      clearFlash(screen);
   }

   static void chooseActionFor(BattleScreen screen, int slot) {
      triggerShortcut(screen, slot);
   }

   /** The turn arrow bob, 0-2 px. */
   private int bobOffset;

   // The Screen hooks, handed on to the battle's own methods.
   public final void paint(Graphics g, int x, int y) {
      this.render(g, x, y);
   }

   public final void handleKey(int key) {
      this.tick(key);
   }

   public final void onDismiss(Screen screen) {
      this.onDialogClosed(screen);
   }

   public final void onItemChanged(Widget widget) {
      this.onSelect(widget);
   }

   /** Set by finish(): the result has been settled. */
   public boolean finished;

   /**
    * Settles the battle when the screen is left: a battle left with no result (-1) counts as
    * lost (0). The caller then sends Action.battleResult(this).
    */
   public final void finish() {
      if (this.battleResult == -1) {
         this.battleResult = 0;
      }
      this.finished = true;
   }

   /**
    * In a local battle copies HP and MP from the unit at the session player's slot in unitCopies
    * back to the session player.
    */
   public final void saveStats() {
      Actor self;
      if (!this.autoBattle && (self = (Player)getUnit(this.unitCopies, GameContext.session.player.slot)) != null) {
         GameContext.session.player.hp = self.hp;
         GameContext.session.player.mp = self.mp;
      }

   }

   /**
    * An NPC in state 5 is left alone; any other is hidden, made non-interactive, marked defeated
    * and stamped with the current time as its spawnTime.
    */
   public static void resetNpc(byte index) {
      Npc npc;
      if ((npc = GameContext.findNpc(index)) != null && npc.state != 5) {
         npc.setVisible(false);
         npc.setInteractive(false);
         npc.setDefeated(true);
         npc.setFrame(-1);
         npc.spawnTime = System.currentTimeMillis();
      }

   }

   /**
    * Appends to pendingEvents, so events play in the order they were added; null is ignored.
    */
   public final void addEvent(Action event) {
      if (event == null) {
         return;
      }

      this.pendingEvents.addElement(event);
   }

   public final Vector getOutbox() {
      return this.outbox;
   }

   // Stores a command with its time offset from the battle start, in 10 ms units.
   private void queueCommand(byte[] data, long time) {
      if (data != null) {
         // For example 2570 ms after battleStartTime is stored as 257, cast to a short.
         this.outbox.addElement(new Object[]{new Short((short)(int)((time - this.battleStartTime) / 10L)), data});
      }

   }

   public final void onIdle() {
   }

   /**
    * Finds the controlled unit by the index it has in units, so it works on unitCopies too; side 1
    * searches for the player and side 2 for the pet, and any other side gives null.
    */
   private Actor activeUnit(Actor[] list) {
      switch(this.activeSide) {
         case 1:
            return unitAt(list, this.findPlayerIndex());
         case 2: {
            Combatant ownPet;
            int index = -1;
            if (this.units != null && (ownPet = GameContext.session.player.pet) != null) {
               for(int i = 0; i < this.units.length; ++i) {
                  if (this.units[i] != null && this.units[i].kind == 4 && this.units[i].id == ownPet.id) {
                     index = i;
                     break;
                  }
               }
            }

            return unitAt(list, index);
         }
         default:
            return null;
      }
   }

   private static Actor unitAt(Actor[] list, int index) {
      if (list != null && index >= 0 && index < list.length) {
         return list[index];
      }

      return null;
   }

   private static boolean sameSide(int first, int second) {
      return first / 10 == second / 10;
   }

   /**
    * Counts living, unfled units in the ten slots from start, with no bounds check, so start must
    * leave ten slots in the list.
    */
   public static int countAlive(Actor[] list, int start) {
      int count = 0;
      int end = start + 10;

      for(int i = start; i < end; ++i) {
         if (list[i] != null && !list[i].isDead() && !list[i].fled) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Runs shortcut slot for the controlled unit. In the guide only slot 0 works, and it swaps the
    * tip for the targeting tip before going on. Slot 5 opens the quick menu and slot 6 the phrase
    * list (screen 204) with blank phrases left out; slots 0 to 4 remember the choice for the
    * highlight and open the skill or item target picker after the checks.
    */
   private void useShortcut(int slot) {
      if (this.isGuideShown()) {
         if (slot != 0) {
            return;
         }

         this.dialogOverlay.lifetime = 0;
         String text = "Chọn các mục tiêu tấn công, nhấn nút OK để tấn công!";
         String[] lines = Draw.wrapText(text, Draw.font, textWidth);
         int height = Math.min(Action.maxTipHeight, lines.length * Draw.lineHeight);
         this.dialogOverlay = MessageBox.createTip(lines, -1, (GameCanvas.mode - textWidth) / 2, GameCanvas.canvasHeight * 3 / 5, textWidth, height, -1, -1);
         this.addOverlay(this.dialogOverlay);
      }

      if (slot == 5) {
         GameCanvas.instance.openQuickMenu();
         return;
      }

      if (slot == 6) {
         String[] phrases = GameContext.battlePhrases;
         Vector list = new Vector();

         for(int i = 0; i < phrases.length; ++i) {
            if (phrases[i] != null && phrases[i].trim().length() > 0) {
               list.addElement(phrases[i]);
            }
         }

         int size;
         String[] labels = new String[(size = list.size()) + 1];

         for(int i = 0; i < size; ++i) {
            labels[i] = (String)list.elementAt(i);
         }

         labels[size] = "Quay lại";
         Screen dialog;
         (dialog = new ChoiceDialog(204, labels, null, true)).setCommandListener((CommandListener2)this);
         dialog.show();
         return;
      }

      int kind;
      int id;
      if (this.activeSide == 1) {
         kind = this.playerUnit.shortcuts[0][slot];
         id = this.playerUnit.shortcuts[1][slot];
         if (kind == 1 || kind == 2) {
            this.playerUnit.selectedSlot = slot;
         }
      } else {
         if (this.activeSide != 2) {
            return;
         }

         kind = this.companionUnit.shortcuts[0][slot];
         id = this.companionUnit.shortcuts[1][slot];
         if (kind == 1 || kind == 2) {
            this.companionUnit.chosenSlot = slot;
         }
      }

      switch(kind) {
         case 1: {
            Actor actor;
            Channel skill;
            if ((skill = (actor = this.activeUnit(this.units)).getSkill((short)id)) == null) {
               return;
            }

            if (skill.mpCost > actor.mp) {
               GameCanvas.instance.showMessageDefault("Nội lực không đủ");
               return;
            }

            if (!actor.canUse(skill)) {
               GameCanvas.instance.showMessageDefault("Kỹ năng" + skill.name + "Bạn không thể sử dụng");
               return;
            }

            this.showSkillDialog(skill);
            this.setSoftKeys("", "");
            return;
         }
         case 2: {
            ItemSlot item;
            if ((item = GameContext.session.player.itemAt(id)) == null) {
               return;
            }

            this.showSummonDialog(GameContext.session.player.itemIdOf(item.item));
            this.setSoftKeys("", "");
            return;
         }
         default:
            return;
      }
   }

   public final void onSelect(Widget widget) {
   }

   /**
    * Draws the empty frame and a centred icon chosen by buff type; some types add statusIcons[1]
    * or statusIcons[0] at the bottom-left (anchor 36). Types with no case draw nothing.
    */
   private void drawStatus(Graphics graphics, Skill buff, int x, int y) {
      if (buff == null) {
         return;
      }

      Image frame;
      int width = (frame = GameContext.slotFrame).getWidth();
      int height = frame.getHeight();
      switch(buff.type) {
         case -22:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[7], x + width / 2, y + height / 2, 3);
            break;
         case -21:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[6], x + width / 2, y + height / 2, 3);
            return;
         case -20:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[2], x + width / 2, y + height / 2, 3);
            return;
         case -19:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[8], x + width / 2, y + height / 2, 3);
            return;
         case -18:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[8], x + width / 2, y + height / 2, 3);
            return;
         case -17:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[11], x + width / 2, y + height / 2, 3);
            return;
         case -16:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[9], x + width / 2, y + height / 2, 3);
            return;
         case -15:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[10], x + width / 2, y + height / 2, 3);
            return;
         case -13:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[2], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[1], x, y, 36);
            return;
         case -11:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[1], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[1], x, y, 36);
            return;
         case -5:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[5], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[1], x, y, 36);
            return;
         case -4:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[4], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[1], x, y, 36);
            return;
         case -2:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[4], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[1], x, y, 36);
            return;
         case -1:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[0], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[1], x, y, 36);
            return;
         case 1:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[1], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 10:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[2], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 19:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[4], x + width / 2, y + height / 2, 3);
            return;
         case 21:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[5], x + width / 2, y + height / 2, 3);
            return;
         case 22:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[1], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 23:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[13], x + width / 2, y + height / 2, 3);
            return;
         case 26:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[0], x + width / 2, y + height / 2, 3);
            return;
         case 27:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[16], x + width / 2, y + height / 2, 3);
            return;
         case 28:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[0], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 30:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[3], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 32:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[18], x + width / 2, y + height / 2, 3);
            return;
         case 33:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[17], x + width / 2, y + height / 2, 3);
            return;
         case 60:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[4], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 61:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[5], x + width / 2, y + height / 2, 3);
            graphics.drawImage(this.statusIcons[0], x, y, 36);
            return;
         case 65:
            graphics.drawImage(frame, x, y, 20);
            graphics.drawImage(this.skillIcons[17], x + width / 2, y + height / 2, 3);
            return;
         default:
            break;
      }

   }

   /**
    * True only for the player's unit or the pet's, matched by id.
    */
   public final boolean isControlled(Actor unit) {
      if (unit == null) {
         return false;
      }

      if (unit.id != this.playerId && (this.companionUnit == null || unit.id != this.companionUnit.id)) {
         return false;
      }

      return true;
   }

   public final Vector getEffects() {
      return this.effects;
   }

   /**
    * Reads the slot's bit in hiddenSlots, the same bit setSlotHidden writes.
    */
   private boolean isSlotHidden(int slot) {
      return (this.hiddenSlots & 1 << slot) != 0;
   }

   /**
    * Sets or clears the slot's bit; slots run from 0 to 19, so every slot fits in the int.
    */
   public final void setSlotHidden(int slot, boolean hidden) {
      if (hidden) {
         this.hiddenSlots |= 1 << slot;
         return;
      }

      this.hiddenSlots &= ~(1 << slot);
   }

   static boolean isGuideActive(BattleScreen screen) {
      return screen.isGuideShown();
   }

   static Image[] getIconImages(BattleScreen screen) {
      return screen.iconImages;
   }

   static void clearFlash(BattleScreen screen) {
      screen.flashMask = 0;
   }

   static void flashSlot(BattleScreen screen, int slot) {
      screen.flashMask |= 1 << slot;
   }

   static void triggerShortcut(BattleScreen screen, int slot) {
      screen.useShortcut(slot);
   }

   static MessageBox getDialogOverlay(BattleScreen screen) {
      return screen.dialogOverlay;
   }

   static {
      // textWidth is four fifths of the screen width, so 240 gives 192; pings go out every 2000
      // ms.
      textWidth = (GameCanvas.mode << 2) / 5;
      nextPingTime = 0L;
      pingIntervalMs = 2000;
      minDamageCap = Integer.MAX_VALUE;
   }
}
