/*
 * Models one effect on an actor, identified by a signed byte type. Negative types take their
 * display name from negativeNames, and zero or positive ones take theirs from positiveNames. The
 * same type drives every switch that decides the effect's icon, text and behaviour. applyOnce and
 * applyElapsed change an actor's HP or MP for six periodic types and produce Action records, while
 * startTime, duration, interval, ticks and maxUses decide when the effect is active and finished.
 * applyEffects must run before buildIcon because it sets the iconId, skillId and statusId that
 * buildIcon reads; skill and status images loaded there are cached in arrays on GameContext that
 * all instances share.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.Action;

public final class Skill implements ListEntry {

   /**
    * Indexed directly by a non-negative type, so its 72 entries cover types 0 to 71; some entries
    * repeat, so a name does not identify a type uniquely.
    */
   public static final String[] positiveNames = {
      "Kh\u00f4ng",
      "L\u1ef1c l\u01b0\u1ee3ng",
      "\u4f53\u8d28",
      "Nhanh nhe\u0323n",
      "Tr\u00ed tu\u1ec7",
      "Kim",
      "M\u00f4\u0323c",
      "Thu\u0309y",
      "Ho\u0309a",
      "Th\u1ed5",
      "L\u01b0\u1ee3t",
      "H\u1ee7y b\u1ecf c\u00e1c tra\u0323ng tha\u0301i",
      "Thanh l\u1ecdc",
      "Tr\u1ea1ng th\u00e1i r\u00f5 r\u00e0ng",
      "Kim kha\u0301ng",
      "M\u00f4\u0323c kha\u0301ng",
      "Kha\u0301ng thu\u0309y",
      "Ho\u0309a kha\u0301ng",
      "Th\u1ed5 kh\u00e1ng",
      "B\u1ecf c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng",
      "B\u1ecf c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng",
      "B\u1ecf qua c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng",
      "T\u1ea5n c\u00f4ng v\u1eadt l\u00fd",
      "Pho\u0300ng ng\u01b0\u0323 v\u00e2\u0323t ly\u0301",
      "T\u1ea5n c\u00f4ng v\u1eadt l\u00fd",
      "Pho\u0300ng ng\u01b0\u0323 v\u00e2\u0323t ly\u0301",
      "Tr\u00e1nh",
      "H\u1ed3i ph\u1ee5c m\u00e1u",
      "T\u1ed1c \u0111\u1ed9",
      "H\u1ed3i sinh",
      "S\u1ee9c m\u1ea1nh",
      "B\u1ea5t kh\u1ea3 chi\u1ebfn b\u1ea1i",
      "T\u1ea5t c\u1ea3 c\u00e1c s\u1ea3n",
      "th\u00ea\u0309 ch\u00e2\u0301t t\u00f4\u0301i \u0111a",
      "T\u1ed1i \u0111a n\u1ed9i l\u1ef1c",
      "V\u1eadt l\u00fd Kha\u0301ng",
      "V\u1eadt l\u00fd Kha\u0301ng",
      "N\u1ed9i l\u1ef1c",
      "Crit V\u1eadt l\u00fd",
      "Crit V\u1eadt l\u00fd",
      "crit t\u1ea5n c\u00f4ng",
      "T\u1ea5t c\u1ea3 c\u00e1c giai \u0111o\u1ea1n c\u1ee7a",
      "Ph\u1ea3n Crit",
      "Ph\u1ea3n Crit",
      "Kha\u0301ng t\u00e2\u0301n c\u00f4ng",
      "Kha\u0301ng Pha\u0309n ",
      "Kha\u0301ng Pha\u0309n ",
      "Kha\u0301ng",
      "S\u1eeda ch\u1eefa",
      "Kinh nghi\u1ec7m chi\u1ebfn \u0111\u1ea5u \u0111\u00e3 \u0111\u1ea1t \u0111\u01b0\u1ee3c",
      "th\u00ea\u0309 ch\u00e2\u0301t t\u00f4\u0301i \u0111a",
      "T\u1ed1i \u0111a n\u1ed9i l\u1ef1c",
      "Kha\u0301ng h\u00f4n m\u00ea",
      "Kha\u0301ng choa\u0301ng",
      "Kha\u0301ng b\u00e2\u0301t \u0111\u00f4\u0323ng",
      "Kha\u0301ng \u0111i\u00ea\u0309m huy\u00ea\u0323t",
      "Kha\u0301ng b\u0103ng",
      "Ch\u1ed1ng phi\u1ebfn qu\u00e2n",
      "Kha\u0301ng \u0111\u00f4\u0323c",
      "Kha\u0301ng cha\u0301y",
      "B\u1ea3o v\u1ec7",
      "Kh\u00ed",
      "Ph\u00f2ng th\u1ee7",
      "H\u1ed3i ph\u1ee5c n\u1ed9i l\u1ef1c",
      "\u0110\u00e3 h\u1ed3i sinh",
      "H\u1ed3i ph\u1ee5c m\u00e1u",
      "H\u1ed3i ph\u1ee5c n\u1ed9i l\u1ef1c",
      "Bi\u1ec3n m\u00e1u",
      "Thu\u0309y",
      "M\u1ec7t m\u1ecfi",
      "S\u1eeda ch\u1eefa l\u1ea7n ",
      "PK mi\u1ec5n ph\u00ed"
   };
   /**
    * Indexed by the negated type, so entry k names type -k; its 35 entries make -1 to -34 the
    * valid negative types, and entry 0 is reached only by describe for type 0.
    */
   public static final String[] negativeNames = {
      "Kh\u00f4ng",
      "L\u00e0m ch\u1eadm",
      "Ph\u00f2ng th\u1ee7",
      "Ph\u00f2ng th\u1ee7",
      "Th\u00e2m nh\u1eadp",
      "kh\u00ed",
      "Gi\u1ea3m kh\u00e1ng Kim",
      "gi\u1ea3m kh\u00e1ng m\u1ed9c",
      "Gi\u1ea3m kh\u00e1ng th\u1ee7y",
      "Gi\u1ea3m kh\u00e1ng h\u1ecfa",
      "Gi\u1ea3m s\u1ee9c \u0111\u1ec1 kh\u00e1ng th\u1ed5",
      "Gi\u1ea3m t\u1ea5n c\u00f4ng",
      "Gi\u1ea3m t\u1ea5n c\u00f4ng",
      "c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng",
      "N\u00e9 tr\u00e1nh",
      "h\u00f4n m\u00ea",
      "Lo\u1ea1i b\u1ecf h\u00f4\u0303n loa\u0323n",
      "Kh\u00f3a trang b\u1ecb",
      "\u0110i\u00ea\u0309m huy\u00ea\u0323t",
      "\u0110\u00f3ng b\u0103ng",
      "Ph\u00f2ng",
      "Tr\u00fang \u0111\u1ed9c",
      "Thi\u00eau \u0111\u00f4\u0301t",
      "Gi\u1ea3m Kim",
      "Gi\u1ea3m m\u1ed9c",
      "Gi\u1ea3m h\u1ecfa",
      "Gi\u1ea3m th\u1ee7y",
      "Gi\u1ea3m h\u1ecfa",
      "lo\u1ea1i b\u1ecf",
      "th\u1ec3 ch\u1ea5t",
      "N\u1ed9i l\u1ef1c",
      "B\u1ea1o l\u1ef1c",
      "B\u1ea1o l\u1ef1c l\u01a1\u0301n",
      "S\u01b0\u0301c ma\u0323nh",
      "T\u1ea5t c\u1ea3 c\u00e1c giai \u0111o\u1ea1n c\u1ee7a gi\u1ea3m"
   };
   /**
    * The sign selects the name table, and the value keys every switch below; a type outside a
    * table's range makes loadName throw ArrayIndexOutOfBoundsException.
    */
   public byte type = 0;
   public String name = "UNDEFINE";
   /**
    * Clock value at which the effect began; remainingTime, endTime and applyElapsed measure from
    * it in the same units as the tick passed in.
    */
   public long startTime = 0L;
   /**
    * Length in the same clock units as startTime; zero or less means no time limit, so
    * remainingTime returns Integer.MAX_VALUE and endTime returns Long.MAX_VALUE.
    */
   public int duration = 0;
   /**
    * Period counted in thousands of clock units: step, addDuration and applyElapsed all multiply
    * or divide it by 1000, and isActive requires it to be positive.
    */
   public int interval = 0;
   /**
    * Applications done so far; applyOnce adds one, applyElapsed adds the whole pending count, and
    * isFinished compares it with maxUses.
    */
   public int ticks = 0;
   /**
    * Use cap checked by isFinished; zero or less means no cap.
    */
   public int maxUses = 0;
   /**
    * Magnitude of the effect: a flat HP or MP amount, a percentage for types 65 and 66, or a
    * displayed stat amount; for -21 and -22 it is subtracted from HP.
    */
   public short value = 0;
   /**
    * Carried over by copy but not read by getLevel, which returns storedLevel instead.
    */
   public byte level = 1;
   public byte slot = -1;
   /**
    * When true, draw overlays the shared marker label centred on the slot frame.
    */
   public boolean showMarker = false;
   /**
    * Set by applyEffects; buildIcon loads /skill_<skillId>.png into GameContext.skillImages at
    * index skillId - 1.
    */
   public int skillId = 0;
   /**
    * applyEffects sets it to -1, 0 or 1; only 0 and 1 get an overlay image in buildIcon.
    */
   public int statusId = -1;
   /**
    * 1-based index into GameContext.iconBackgrounds.
    */
   public int iconId = 8;
   /**
    * Cap on the end of an active periodic effect: limitedEnd returns the earlier of this and
    * endTime, and addDuration pushes it one interval later.
    */
   public long expireTime = 0L;
   /** Time of the next periodic application (battle clock); step() moves it one interval on. */
   public long nextTick = 0L;

   /**
    * The product interval * 1000 is formed in int before widening, so interval must stay below
    * 2,147,483 to avoid wrapping. Example: interval 3 moves nextTick from 5000 to 8000.
    */
   public final void step() {
      this.nextTick += (long)(this.interval * 1000);
   }
   /**
    * A single label is shared by every instance. GameContext.font is read when the class
    * initializes, so it must be set up before Skill is first used.
    */
   private static Label marker = new Label("Take", GameContext.font);
   /**
    * Static table shared by all instances and read by cachedType with Byte keys; nothing in this
    * class adds entries.
    */
   public static Hashtable byteCache = new Hashtable();
   /**
    * Kept apart from the level field and reached only through getLevel and setLevel.
    */
   private int storedLevel = 0;

   public static String blank() {
      return "";
   }

   /**
    * The name is looked up at once, so the type must lie in -34 to 71 or construction throws.
    */
   public Skill(byte type) {
      this.type = type;
      this.loadName();
   }

   public Skill(byte type, short value) {
      this.type = type;
      this.value = value;
      this.loadName();
   }

   /**
    * Call again after changing type to keep name in step; type 0 reads positiveNames[0].
    */
   public final void loadName() {
      if(this.type < 0) {
         this.name = negativeNames[-this.type];
      } else {
         this.name = positiveNames[this.type];
      }
   }

   /**
    * Static form of loadName's lookup for callers holding only a type byte; the same ranges apply.
    */
   public static String nameFor(byte id) {
      return id < 0?negativeNames[-id]:positiveNames[id];
   }

   /**
    * Returns the clock units left, or Integer.MAX_VALUE when unlimited. Example: duration 60000,
    * startTime 1000 and now 31000 give 60000 - 30000 = 30000. Past the end the result goes
    * negative, which isFinished treats as done.
    */
   public final int remainingTime(long now) {
      return this.duration <= 0?Integer.MAX_VALUE:(int)((long)this.duration - (now - this.startTime));
   }

   public final long endTime() {
      return this.duration <= 0?Long.MAX_VALUE:(long)this.duration + this.startTime;
   }

   /**
    * For an active periodic effect, returns whichever of expireTime and endTime comes first;
    * otherwise endTime alone. Example: startTime 0, duration 10000 and expireTime 4000 give 4000
    * while active. An expireTime left at its default 0 gives 0.
    */
   public final long limitedEnd() {
      long end = this.endTime();
      return this.isActive()?(this.expireTime <= end?this.expireTime:end):end;
   }

   /**
    * Delegates to screenHeight; draw also uses this value to centre the marker vertically.
    */
   public final int getHeight() {
       return screenHeight();
   }

   /**
    * Row height is the larger of a text line and the slot frame, so both the name text and the
    * frame image fit.
    */
   public final int screenHeight() {
      return Draw.lineHeight > GameContext.slotFrame.getHeight()?Draw.lineHeight:GameContext.slotFrame.getHeight();
   }

   public final int getLevel() {
      return this.storedLevel;
   }

   /**
    * Paints one list row: "name:+value" in white (0xFFFFFF) at x + 2, and the slot frame at the
    * right end. The highlighted flag is not read.
    */
   public final void draw(Graphics graphics, int x, int y, int width, boolean highlighted) {
      graphics.setColor(16777215);
      String text = this.name + ":+" + this.value + "";
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawString(text, x + 2, y, 20);
      // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the frame's right edge sits at x + width.
      graphics.drawImage(GameContext.slotFrame, x + width, y, 24);
      if(this.showMarker) {
         // 0xFFFF00, the same colour code that appears inline in describeDetail's text.
         graphics.setColor(16776960);
         // Centre of the frame, half its width left of the right edge and half the row height
         // down; anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
         marker.draw(graphics, x + width - GameContext.slotFrame.getWidth() / 2, y + this.getHeight() / 2, 3);
      }

   }

   public final void setLevel(int level) {
      this.storedLevel = level;
   }

   /**
    * Byte compares by value, so a fresh Byte finds an entry stored under an equal key; -1 means no
    * entry for this type.
    */
   public final byte cachedType() {
      Byte key = new Byte(this.type);
      Byte cached = (Byte)byteCache.get(key);
      return cached == null?-1:cached.byteValue();
   }

   /**
    * The constructor reloads name from the tables, and it is then overwritten with this instance's
    * name. maxUses, iconId, skillId, statusId, expireTime, nextTick and storedLevel are not
    * carried over and keep their defaults, so applyEffects must run again before buildIcon on the
    * copy.
    */
   public final Skill copy() {
      Skill result = new Skill(this.type, this.value);
      result.name = this.name;
      result.startTime = this.startTime;
      result.duration = this.duration;
      result.interval = this.interval;
      result.ticks = this.ticks;
      result.level = this.level;
      result.slot = this.slot;
      result.showMarker = this.showMarker;
      return result;
   }

   /**
    * Applies one period right away, regardless of time, and returns one Action, or null for types
    * outside the six periodic ones. ticks is incremented first, so even a null result counts
    * toward maxUses.
    */
   public final Action[] applyOnce(Actor actor, long tick) {
      this.ticks++;
      switch(this.type) {
      case -22:
      case -21:
         // A positive value lowers HP; value 30 gives amount -30, and the Action reports -30.
         int amount = -this.value;
         actor.addHp(amount);
         // Checked after the change so that the damage bringing HP down triggers the death,
         // credited to the actor's last attacker.
         if(actor.isDead()) {
            actor.die(actor.lastAttacker, tick);
         }

         // The second argument is 1 for every HP change and 2 for every MP change in this class.
         return new Action[]{Action.create(actor.id, (byte)1, amount, (byte)0)};
      case 27:
         actor.addHp(this.value);
         return new Action[]{Action.create(actor.id, (byte)1, this.value, (byte)0)};
      case 63:
         actor.addMp(this.value);
         return new Action[]{Action.create(actor.id, (byte)2, this.value, (byte)0)};
      case 65:
         // Percentage of maximum HP with truncating int division: maxHp 1250 and value 8 give
         // 10000 / 100 = 100.
         amount = actor.maxHp * this.value / 100;
         actor.addHp(amount);
         return new Action[]{Action.create(actor.id, (byte)1, amount, (byte)0)};
      case 66:
         // Same percentage rule, applied to maxMp.
         amount = actor.maxMp * this.value / 100;
         actor.addMp(amount);
         return new Action[]{Action.create(actor.id, (byte)2, amount, (byte)0)};
      default:
         return null;
      }
   }

   /**
    * Catches up on every whole interval that has passed since startTime but has not been applied,
    * applying each in turn. It returns only the last Action, or null when the effect is inactive
    * or nothing is due. Example: startTime 10000, interval 2, ticks 1 and tick 17500 give 7500 / 2
    * / 1000 = 3 intervals, so 2 are pending.
    */
   public final Action[] applyElapsed(Actor actor, long tick) {
      if(!this.isActive()) {
         return null;
      } else {
         long now = tick;
         // whole intervals elapsed since start that have not been applied yet
         int pending;
         if(this.interval == 0) {
            pending = 0;
         } else {
            // Integer division drops partial intervals, so an application happens only once a full
            // interval has passed.
            pending = (int)((now - this.startTime) / this.interval / 1000L) - this.ticks;
         }

         if(pending <= 0) {
            return null;
         } else {
            // ticks is advanced before the loop, so a later call with the same clock finds nothing
            // pending.
            this.ticks += pending;
            Action last = null;

            // Each pass changes the actor, but last is overwritten, so the result reports a single
            // period's amount. For example, two pending heals of 50 add 100 HP but report 50.
            for(int index = 0; index < pending; ++index) {
               switch(this.type) {
               case -22:
               case -21:
                  int damage = -this.value;
                  actor.addHp(damage);
                  if(actor.isDead()) {
                     // Re-checked on every pass, so a death check follows each damage step.
                     actor.die(actor.lastAttacker, tick);
                  }

                  last = Action.create(actor.id, (byte)1, damage, (byte)0);
                  break;
               case 27:
                  actor.addHp(this.value);
                  last = Action.create(actor.id, (byte)1, this.value, (byte)0);
                  break;
               case 63:
                  actor.addMp(this.value);
                  last = Action.create(actor.id, (byte)2, this.value, (byte)0);
                  break;
               case 65:
                  int amount = actor.maxHp * this.value / 100;
                  actor.addHp(amount);
                  last = Action.create(actor.id, (byte)1, amount, (byte)0);
                  break;
               case 66:
                  amount = actor.maxMp * this.value / 100;
                  actor.addMp(amount);
                  last = Action.create(actor.id, (byte)2, amount, (byte)0);
                  break;
               default:
                  return null;
               }
            }

            return new Action[]{last};
         }
      }
   }

   /**
    * Moves expireTime one interval later, using the same int product as step, which lengthens the
    * cap that limitedEnd applies to active periodic effects.
    */
   public final void addDuration() {
      this.expireTime += (long)(this.interval * 1000);
   }

   /**
    * True for every negative type and for a fixed set of positive ones; type 0 and all other
    * positive types give false.
    */
   public final boolean isBuff() {
      if(this.type < 0) {
         return true;
      } else {
         switch(this.type) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 22:
         case 24:
         case 26:
         case 28:
         case 30:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
            return true;
         default:
            return false;
         }
      }
   }

   /**
    * Accepts only positive types with a positiveNames entry, that is 1 to 71; zero and negative
    * types are rejected even though negativeNames covers them.
    */
   public static boolean isValidType(int id) {
      return id > 0 && id < positiveNames.length?true:false;
   }

   /**
    * A use cap takes precedence: once ticks reaches a positive maxUses, the effect is finished
    * whatever the time. Otherwise it finishes only when it has a duration and remainingTime has
    * reached zero. With neither a cap nor a duration it never finishes.
    */
   public final boolean isFinished(long now) {
      if(this.maxUses > 0 && this.ticks >= this.maxUses) {
         return true;
      } else {
         return this.duration > 0 && this.remainingTime(now) <= 0;
      }
   }

   /**
    * Only the six types handled by applyOnce and applyElapsed can be active, and only with both a
    * positive duration and a positive interval.
    */
   public final boolean isActive() {
      switch(this.type) {
      case -22:
      case -21:
      case 27:
      case 63:
      case 65:
      case 66:
         return this.duration > 0 && this.interval > 0;
      default:
         return false;
      }
   }

   /**
    * Eight types count as instant whatever their timing fields. The periodic types count when they
    * have neither an interval nor a use cap, and every other type counts when it has neither a use
    * cap nor a duration.
    */
   public final boolean isInstant() {
      switch(this.type) {
      case -28:
      case 11:
      case 12:
      case 13:
      case 29:
      case 64:
      case 69:
      case 70:
         return true;
      case -22:
      case -21:
      case 27:
      case 63:
      case 65:
      case 66:
         return this.interval == 0 && this.maxUses == 0;
      default:
         return this.maxUses == 0 && this.duration == 0;
      }
   }

   /**
    * A plain timed effect: a limited duration with no periodic interval and no use cap.
    */
   public final boolean isTimed() {
      return this.duration > 0 && this.interval == 0 && this.maxUses == 0;
   }

   public final boolean isSpecial() {
      return this.type == 28 || this.type == -1;
   }

   public final boolean isRageType() {
      return this.type == -15;
   }

   public final boolean isPoisonType() {
      return this.type == -19;
   }

   public final boolean isBurnType() {
      return this.type == -18;
   }

   /**
    * Both types also sit in the always-instant list of isInstant.
    */
   public final boolean isRecallType() {
      return this.type == 29 || this.type == 64;
   }

   /**
    * Builds a three-entry item: name, value line and an empty entry. Type 0 and the negative types
    * fall to the else branch, using negativeNames with a ": -" value line, so type 0 shows
    * negativeNames[0].
    */
   public final MenuItem describe() {
      MenuItem item = new MenuItem();
      if(this.type > 0) {
         item.add(positiveNames[this.type]);
         // The prefix and value are joined with no separator; types not in the list show the value
         // alone.
         item.add(((this.type == 50 || this.type == 51 || this.type == 65 || this.type == 66 || this.type == -29 || this.type == -30 || this.type == 35 || this.type == 36 || this.type == 10 || this.type == -14 || this.type == 19 || this.type == 21 || this.type == 26 || this.type == 37 || this.type == 38 || this.type == 40 || this.type == 42 || this.type == 44 || this.type == 45 || this.type == 47 || this.type == 52 || this.type == 53 || this.type == 54 || this.type == 55 || this.type == 56 || this.type == 57 || this.type == 58 || this.type == 59 || this.type == -31 || this.type == -33 || this.type == 49)?"Tr\u1edf th\u00e0nh":"") + this.value);
         item.add("");
      } else {
         item.add(negativeNames[-this.type] + ":");
         item.add(": -" + this.value);
         item.add("");
      }

      return item;
   }

   public static int toInt(short number) {
      return number;
   }

   /**
    * Maps the type to an icon background, skill image and status overlay through setVisual. Cases
    * that only return leave those fields unchanged, which for a new instance means iconId 8,
    * skillId 0 and statusId -1. Example: type -19 sets iconId 3, skillId 42 and statusId -1, so
    * buildIcon draws iconBackgrounds[2] and skill_42.png with no overlay.
    */
   public final void applyEffects() {
      switch(this.type) {
      case -34:
         this.setVisual(4, 51, 1);
         return;
      case -33:
         this.setVisual(4, 30, 1);
         return;
      case -32:
         return;
      case -31:
         this.setVisual(4, 2, 1);
         return;
      case -30:
         this.setVisual(3, 50, 1);
         return;
      case -29:
         this.setVisual(7, 50, 1);
         return;
      case -28:
         return;
      case -27:
         this.setVisual(6, 45, 1);
         return;
      case -26:
         this.setVisual(7, 45, 1);
         return;
      case -25:
         this.setVisual(3, 45, 1);
         return;
      case -24:
         this.setVisual(2, 45, 1);
         return;
      case -23:
         this.setVisual(5, 45, 1);
         return;
      case -22:
         this.setVisual(7, 41, -1);
         return;
      case -21:
         this.setVisual(7, 40, -1);
         return;
      case -20:
         this.setVisual(4, 43, -1);
         return;
      case -19:
         this.setVisual(3, 42, -1);
         return;
      case -18:
         this.setVisual(7, 42, -1);
         return;
      case -17:
         this.setVisual(7, 38, -1);
         return;
      case -16:
         this.setVisual(7, 43, -1);
         return;
      case -15:
         this.setVisual(7, 44, -1);
         return;
      case -14:
         this.setVisual(1, 34, 1);
         return;
      case -13:
         this.setVisual(8, 37, 1);
         return;
      case -12:
         return;
      case -11:
         this.setVisual(8, 7, 1);
         return;
      case -10:
         this.setVisual(6, 45, 1);
         return;
      case -9:
         this.setVisual(7, 45, 1);
         return;
      case -8:
         this.setVisual(3, 45, 1);
         return;
      case -7:
         this.setVisual(2, 45, 1);
         return;
      case -6:
         this.setVisual(5, 45, 1);
         return;
      case -5:
         this.setVisual(1, 39, 1);
         return;
      case -4:
         this.setVisual(1, 38, 1);
         return;
      case -3:
         return;
      case -2:
         this.setVisual(8, 46, 1);
         return;
      case -1:
         this.setVisual(7, 34, 1);
         return;
      case 0:
         return;
      case 1:
         this.setVisual(8, 35, -1);
         return;
      case 2:
         this.setVisual(8, 28, -1);
         return;
      case 3:
         this.setVisual(8, 34, -1);
         return;
      case 4:
         this.setVisual(8, 37, -1);
         return;
      case 5:
         this.setVisual(5, 45, -1);
         return;
      case 6:
         this.setVisual(2, 45, -1);
         return;
      case 7:
         this.setVisual(3, 45, -1);
         return;
      case 8:
         this.setVisual(7, 45, -1);
         return;
      case 9:
         this.setVisual(6, 45, -1);
         return;
      case 10:
         this.setVisual(8, 36, -1);
         return;
      case 11:
         return;
      case 12:
         return;
      case 13:
         return;
      case 14:
         this.setVisual(5, 45, 0);
         return;
      case 15:
         this.setVisual(2, 45, 0);
         return;
      case 16:
         this.setVisual(3, 45, 0);
         return;
      case 17:
         this.setVisual(7, 45, 0);
         return;
      case 18:
         this.setVisual(6, 45, 0);
         return;
      case 19:
         this.setVisual(4, 38, 0);
         return;
      case 20:
         return;
      case 21:
         this.setVisual(4, 39, 0);
         return;
      case 22:
         this.setVisual(8, 7, 0);
         return;
      case 23:
         this.setVisual(8, 46, 0);
         return;
      case 24:
         return;
      case 25:
         return;
      case 26:
         this.setVisual(1, 34, 0);
         return;
      case 27:
         this.setVisual(7, 51, -1);
         return;
      case 28:
         this.setVisual(7, 34, 0);
         return;
      case 29:
         return;
      case 30:
         this.setVisual(8, 37, 0);
         return;
      case 31:
         this.setVisual(4, 48, -1);
         return;
      case 32:
         this.setVisual(4, 45, 0);
         return;
      case 33:
         this.setVisual(5, 49, 0);
         return;
      case 34:
         this.setVisual(5, 37, 0);
         return;
      case 35:
         this.setVisual(4, 8, -1);
         return;
      case 36:
         return;
      case 37:
         this.setVisual(4, 29, -1);
         return;
      case 38:
         this.setVisual(4, 2, -1);
         return;
      case 39:
         return;
      case 40:
         this.setVisual(4, 30, -1);
         return;
      case 41:
         this.setVisual(4, 51, 0);
         return;
      case 42:
         this.setVisual(8, 47, -1);
         return;
      case 43:
         return;
      case 44:
         this.setVisual(1, 47, 0);
         return;
      case 45:
         this.setVisual(7, 47, 0);
         return;
      case 46:
         return;
      case 47:
         this.setVisual(3, 47, 0);
         return;
      case 48:
         this.setVisual(1, 45, 0);
         return;
      case 49:
         this.setVisual(8, 45, 0);
         return;
      case 50:
         this.setVisual(7, 50, 0);
         return;
      case 51:
         this.setVisual(3, 50, 0);
         return;
      case 52:
         this.setVisual(1, 44, 0);
         return;
      case 53:
         this.setVisual(1, 43, 0);
         return;
      case 54:
         this.setVisual(1, 38, 0);
         return;
      case 55:
         this.setVisual(1, 42, 0);
         return;
      case 56:
         this.setVisual(1, 42, 0);
         return;
      case 57:
         this.setVisual(1, 43, 0);
         return;
      case 58:
         this.setVisual(1, 40, 0);
         return;
      case 59:
         this.setVisual(1, 41, 0);
         return;
      case 60:
         this.setVisual(1, 38, 0);
         return;
      case 61:
         this.setVisual(1, 39, 0);
         return;
      case 62:
         this.setVisual(3, 39, 0);
         return;
      case 63:
         this.setVisual(3, 51, -1);
         return;
      case 64:
         return;
      case 65:
         this.setVisual(7, 51, -1);
         return;
      case 66:
         this.setVisual(3, 51, -1);
         return;
      case 67:
         this.setVisual(7, 51, -1);
         return;
      case 68:
         this.setVisual(3, 51, -1);
         return;
      case 69:
         return;
      case 70:
         this.setVisual(1, 45, 0);
         return;
      default:
      }
   }

   private void setVisual(int iconId, int skillId, int statusId) {
      this.iconId = iconId;
      this.skillId = skillId;
      this.statusId = statusId;
   }

   /**
    * Builds a fresh image on every call; callers that want to reuse it must keep the result.
    */
   public final Image getIcon() {
       return buildIcon();
   }

   /**
    * Draws into a new image the size of the slot frame, back to front: the frame at top-left, the
    * iconId background centred, the skill image centred, then the status overlay at top-left.
    */
   public final Image buildIcon() {
      Image image = Image.createImage(GameContext.slotFrame.getWidth(), GameContext.slotFrame.getHeight());
      Graphics graphics = image.getGraphics();
      graphics.drawImage(GameContext.slotFrame, 0, 0, 20);
      // The bounds check uses the 1-based iconId, so 0 or a value past the array simply leaves the
      // background out.
      if(this.iconId - 1 >= 0 && this.iconId - 1 < GameContext.iconBackgrounds.length) {
         graphics.drawImage(GameContext.iconBackgrounds[this.iconId - 1], GameContext.slotFrame.getWidth() / 2, GameContext.slotFrame.getHeight() / 2, 3);
      }

      // skillId must be at least 1 here; with the initial 0 the index is -1 and this throws. Each
      // image is loaded from /images.pak once and kept in GameContext.skillImages for later calls.
      if(GameContext.skillImages[this.skillId - 1] == null) {
         GameContext.skillImages[this.skillId - 1] = ResourceLoader.loadImage("/images.pak", "/skill_" + this.skillId + ".png");
      }

      graphics.drawImage(GameContext.skillImages[this.skillId - 1], GameContext.slotFrame.getWidth() / 2, GameContext.slotFrame.getHeight() / 2, 3);
      // Any statusId outside 0 to 1 draws no overlay; sta_0 and sta_1 are loaded once and cached
      // in GameContext.statusImages.
      if(this.statusId >= 0 && this.statusId <= 1) {
         if(GameContext.statusImages[this.statusId] == null) {
            GameContext.statusImages[this.statusId] = ResourceLoader.loadImage("/images.pak", "/sta_" + this.statusId + ".png");
         }

         graphics.drawImage(GameContext.statusImages[this.statusId], 0, 0, 20);
      }

      return image;
   }

   public final MenuItem getInfo() {
       return describeDetail();
   }

   /**
    * Builds detail text per type: a first entry naming the stat with its value, and a second
    * entry, starting with a newline, that carries the duration formatted by Draw.formatDuration.
    * Types without a case, including every negative type, return an empty item. Segments of the
    * form #ffff00...# contain the 0xFFFF00 colour code.
    */
   public final MenuItem describeDetail() {
      MenuItem item = new MenuItem();
      switch(this.type) {
      case 1:
         item.add("T\u0103ng#ffff00L\u01b0\u0323c#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 2:
         item.add("T\u0103ng#ffff00M\u00e1u#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 3:
         item.add("T\u0103ng#ffff00nhanh nh\u1eb9n#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 4:
         item.add("T\u0103ng#ffff00Tr\u00ed tu\u1ec7#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 5:
         item.add("T\u0103ng#ffff00Kim#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 6:
         item.add("T\u0103ng#ffff00M\u00f4\u0323c#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 7:
         item.add("T\u0103ng#ffff00Thu\u0309y#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 8:
         item.add("T\u0103ng#ffff00Ho\u0309a#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 9:
         item.add("t\u0103ng#ffff00Th\u00f4\u0309#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 10:
         // The value is stored in tenths: 125 shows 125 / 10 = 12%, with integer division dropping
         // the .5.
         item.add("T\u0103ng#ffff00L\u01b0\u01a1\u0323t#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 14:
         item.add("T\u0103ng#ffff00Kim#kha\u0301ng" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 15:
         item.add("T\u0103ng#ffff00M\u00f4\u0323c#Kh\u00e1ng" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 16:
         item.add("T\u0103ng#ffff00Thu\u0309y#kha\u0301ng" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 17:
         item.add("T\u0103ng#ffff00Ho\u0309a#Kha\u0301ng" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 18:
         item.add("T\u0103ng#ffff00Th\u00f4\u0309#Kh\u00e1ng" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 19:
         item.add("B\u1ecf#ffff00T\u1ea5n c\u00f4ng v\u1eadt l\u00fd#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 21:
         item.add("B\u1ecf#ffff00N\u00f4\u0323i c\u00f4ng#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 22:
         item.add("T\u0103ng#ffff00T\u1ea5n c\u00f4ng v\u1eadt l\u00fd#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 23:
         item.add("T\u0103ng#ffff00Thu\u0309 v\u00e2\u0323t ly\u0301#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 26:
         item.add("T\u0103ng#ffff00ne\u0301 Tr\u00e1nh#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 28:
         item.add("T\u0103ng#ffff00T\u1ed1c \u0111\u1ed9#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 30:
         item.add("T\u0103ng#ffff00S\u01b0\u0301c chi\u00ea\u0301n \u0111\u00e2\u0301u#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 31:
         item.add("Hi\u00ea\u0323n ta\u0323i#ffff00V\u00f4 \u0111i\u0323ch#T\u00ecnh tr\u1ea1ng");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 32:
         item.add("T\u0103ng#ffff00T\u1ea5t c\u1ea3#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 33:
         item.add("T\u0103ng#ffff00Ma\u0301u t\u00f4\u0301i \u0111a#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 34:
         item.add("T\u0103ng#ffff00T\u1ed1i \u0111a n\u1ed9i l\u1ef1c#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 35:
         item.add("T\u0103ng#ffff00Thu\u0309 v\u00e2\u0323t ly\u0301" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 37:
         item.add("T\u0103ng#ffff00Kha\u0301ng#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 38:
         item.add("T\u0103ng#ffff00Th\u1ec3 crit#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 40:
         item.add("T\u0103ng#ffff00Crit#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 41:
         item.add("T\u0103ng#ffff00T\u1ea5t c\u1ea3 c\u00e1c giai \u0111o\u1ea1n#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 42:
         item.add("T\u0103ng#ffff00S\u01b0\u0301c ma\u0323nh#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 43:
         item.add("T\u0103ng#ffff00S\u01b0\u0301c ma\u0323nh#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 44:
         item.add("T\u0103ng#ffff00Crit dame#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 45:
         item.add("T\u0103ng#ffff00Pha\u0309n kha\u0301ng t\u00e2\u0301n c\u00f4ng#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 46:
         item.add("T\u0103ng#ffff00Pha\u0309n kha\u0301ng t\u00e2\u0301n c\u00f4ng#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 47:
         item.add("T\u0103ng#ffff00Pha\u0309n kha\u0301ng#" + this.value / 10 + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 48:
         // Types 48 to 51 show the value as a percentage unchanged, not divided by 10 as for types
         // 10, 26, 38 and 40 to 47.
         item.add("T\u0103ng\u52a0#ffff00S\u1eeda ch\u1eefa#" + this.value + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 49:
         item.add("T\u0103ng#ffff00Kinh nghi\u00ea\u0323m#" + this.value + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 50:
         item.add("T\u0103ng#ffff00Ma\u0301u t\u00f4\u0301i \u0111a#" + this.value + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 51:
         item.add("T\u0103ng#ffff00T\u1ed1i \u0111a n\u1ed9i l\u1ef1c#" + this.value + "%");
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 60:
         item.add("T\u0102ng#ffff00Thu\u0309 v\u00e2\u0323t ly\u0301#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 61:
         item.add("T\u0103ng#ffff00Kh\u00ed#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 62:
         item.add("T\u0102ng#ffff00Pho\u0300ng ng\u01b0\u0323#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 65:
         // The duration pair and the use-cap pair are independent, so both can appear, giving four
         // entries, or neither, giving an empty item.
         if(this.duration > 0) {
            item.add("Chi\u1ebfn \u0111\u1ea5u#ffff00H\u00f4\u0300i phu\u0323c ma\u0301u#" + this.value + "%");
            item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         }

         if(this.maxUses > 0) {
            item.add("Chi\u1ebfn \u0111\u1ea5u#ffff00H\u00f4\u0300i phu\u0323c ma\u0301u#" + this.value + "%");
            item.add("\nC\u00f3 th\u1ec3 s\u1eed d\u1ee5ng s\u1ed1 l\u1ea7n" + this.maxUses);
         }
         break;
      case 66:
         if(this.duration > 0) {
            item.add("Chi\u1ebfn \u0111\u1ea5u#ffff00H\u00f4\u0300i phu\u0323c n\u00f4\u0323i l\u01b0\u0323c#" + this.value + "%");
            item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         }

         if(this.maxUses > 0) {
            item.add("Chi\u1ebfn \u0111\u1ea5u#ffff00H\u00f4\u0300i phu\u0323c n\u00f4\u0323i l\u01b0\u0323c#" + this.value + "%");
            item.add("\nC\u00f3 th\u1ec3 s\u1eed d\u1ee5ng s\u1ed1 l\u1ea7n" + this.maxUses);
         }
         break;
      // Types 67 and 68 show flat amounts without a percent sign and always add a duration line,
      // whatever duration holds.
      case 67:
         item.add("Sau tr\u1eadn \u0111\u00e1nh#ffff00H\u00f4\u0300i phu\u0323c ma\u0301u#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
         break;
      case 68:
         item.add("Sau tr\u1eadn \u0111\u00e1nh#ffff00H\u00f4\u0300i phu\u0323c n\u00f4\u0323i l\u01b0\u0323c#" + this.value);
         item.add("\nTh\u1eddi l\u01b0\u1ee3ng" + Draw.formatDuration(this.duration));
      }

      return item;
   }

   /** Same as applyOnce. */
   public final Action[] tick(Actor actor, long tick) {
      return applyOnce(actor, tick);
   }
}
