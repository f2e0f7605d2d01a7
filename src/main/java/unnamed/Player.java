/*
 * Holds one character's state: attributes, currency balances, a 188-entry inventory split into
 * fixed index ranges, a quest list, and a packed appearance bit field from which the drawn look is
 * rebuilt. loadFromBytes fills most fields from a server record read in a fixed field order. The
 * inventory helpers scan hard-coded ranges: 0-19 worn, 20-83 bag, 84 onward pets, 92 onward
 * storage. Equipping and unequipping rewrite appearanceBits through writeBits or writeBitsAlt and
 * then rebuild the look from those bits. Guide notices are queued by checkNotices as pending
 * flags, and showPendingNotices shows at most one of them per call. update runs queued Actions
 * ahead of the inherited per-frame update.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import game.main.Action;
import game.main.GameCanvas;

/**
 * A character that adds attributes, currencies, inventory, quests and guide notices to Actor2; the
 * constructor passes kind 2 to the Actor2 constructor.
 */
public final class Player extends Actor2 {
    public boolean tradeLocked;
    public int skinId;
    public int hairId;
    /**
     * Queue of Action objects that update steps front-first; while it holds anything, the
     * inherited update does not run.
     */
    public Vector messageQueue;
    /**
     * Bit field read from the record by loadFromBytes; isFlagSet tests bit 0 and setFlag sets it.
     */
    private short flags;
    public boolean busy;
    private String title;
    private long timestamp;
    private boolean online;
    /**
     * Base attributes from the record; updateStats copies them into the current* fields, and the
     * equip checks use only those current values.
     */
    public short baseForce;
    public short basePhysique;
    public short baseWisdom;
    public short baseAgility;
    public short currentPhysique;
    public short currentForce;
    public short currentWisdom;
    public short currentAgility;
    public int experience;
    public int experienceCap;
    public short skillPoints;
    public short fatePoints;
    public int gold;
    /**
     * Holds the inventory index of the active pet card: setActivePet stores findSlot(pet.id) here,
     * which is -1 when the pet is not in the pet range, and getIdlePetSlots leaves this slot out.
     */
    public short weaponSlot;
    private String ownerName;
    /**
     * Balances whose StyledText labels are rebuilt by the matching setters; getMoney returns
     * faceCode and getGoldBalance returns skinCode.
     */
    private int skinCode;
    private int hairCode;
    private int faceCode;
    public StyledText skinText;
    public StyledText hairText;
    public StyledText faceText;
    private short lastSkillSlot;
    public String mapName;
    /**
     * Twenty quest entries, matched by questId in findSkillById and checkNotices and by linkId in
     * hasSkillId; empty entries are null.
     */
    public QuestInfo[] skills;
    public byte[] extraData;
    private boolean tutorialDone;
    // Slots 0-19 worn, 20-83 bag, 84 onwards pets, 92-187 storage.
    public ItemSlot[] inventory;
    public GuildInfo pendingTrade;
    public String[] hints;
    /**
     * Created by the first addNearbyEntity and set back to null by clearNearbyEntities, so every
     * reader treats null as an empty list.
     */
    public Vector nearbyEntities;
    /**
     * Contact lists that stay null until they are assigned from outside; the add and find helpers
     * below do nothing or return null while a list is null.
     */
    public ContactMenuScreen itemMap;
    public ContactMenuScreen npcMap;
    public ContactMenuScreen monsterMap;
    public static boolean tutorialShown;
    /**
     * While any of these five flags is true, isGuiding returns true and canMoveNow refuses
     * movement.
     */
    public boolean inTutorial;
    public boolean pointNoticeShown;
    public boolean kitNoticeShown;
    public boolean phaseNoticeShown;
    public boolean emailNoticeShown;
    /**
     * Set by checkNotices and cleared one at a time by showPendingNotices, which shows the
     * matching notice as it clears each flag.
     */
    private boolean pendingDeviceNotice;
    private boolean pendingPointNotice;
    private boolean pendingKitNotice;
    private boolean pendingPhaseNotice;
    public boolean pendingEmailNotice;

    /** Made directly, as ChannelGroup's (a battle copies the player too). */
    protected GameObject newInstance() {
        return new Player();
    }

    public Player() {
        super((byte) 2);
        this.tradeLocked = false;
        this.skinId = -1;
        this.hairId = -1;
        this.messageQueue = new Vector();
        this.flags = 0;
        this.busy = false;
        this.timestamp = 0;
        this.online = false;
        this.baseForce = 2;
        this.basePhysique = 2;
        this.baseWisdom = 2;
        this.baseAgility = 2;
        this.currentPhysique = this.baseForce;
        this.currentForce = this.basePhysique;
        this.currentWisdom = this.baseWisdom;
        this.currentAgility = this.baseAgility;
        this.experience = 0;
        this.experienceCap = 100;
        this.skillPoints = 0;
        this.fatePoints = 0;
        this.gold = 0;
        this.ownerName = null;
        this.skinCode = 0;
        this.hairCode = 0;
        this.faceCode = 0;
        this.skinText = null;
        this.hairText = null;
        this.faceText = null;
        this.lastSkillSlot = 0;
        this.mapName = null;
        // Fixed at 20 entries; every quest loop in this class runs over skills.length.
        this.skills = new QuestInfo[20];
        // Key 1 starts as the plain attack (skill 0), as the first battle's guide tells the player.
        this.shortcuts[0][0] = 1;
        this.extraData = null;
        this.tutorialDone = false;
        // 188 = 20 worn + 64 bag + 8 pet + 96 storage; the storage part is three pages of 32.
        this.inventory = new ItemSlot[188];
        this.pendingTrade = null;
        // Six battle hint lines; copyPlayer hands the same array to the copy.
        this.hints = new String[]{"先打大怪！", "把小兵清了", "Hồi phục máu!", "Liên kết Daguai!", "kỹ năng", "打不赢了，跑吧。"};
        this.nearbyEntities = null;
        this.itemMap = null;
        this.npcMap = null;
        this.monsterMap = null;
        this.inTutorial = false;
        this.pointNoticeShown = false;
        this.kitNoticeShown = false;
        this.phaseNoticeShown = false;
        this.emailNoticeShown = false;
        this.pendingDeviceNotice = false;
        this.pendingPointNotice = false;
        this.pendingKitNotice = false;
        this.pendingPhaseNotice = false;
        this.pendingEmailNotice = false;
    }

    /**
     * Null data leaves the player unchanged. Fields are read big-endian in the fixed order below.
     * A failed read is printed, and whatever was read before it stays in place while later fields
     * keep their old values. The appearance bytes must be read before the look is rebuilt, and
     * level before updateStats.
     */
    public final void loadFromBytes(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            this.id = dis.readInt();
            this.name = dis.readUTF();
            this.hairStyle = dis.readByte();
            this.hairColor = dis.readByte();
            // The length comes from a signed byte, so this field carries at most 127 bytes.
            this.appearanceBits = new byte[dis.readByte()];
            dis.readFully(this.appearanceBits);
            // During a battle the look is rebuilt from the new bits and then passed to setLook;
            // otherwise initLook runs first and the look is then rebuilt from the bits.
            if (GameCanvas.battle != null) {
                this.rebuildLook();
                this.setLook(this.look);
            } else {
                this.initLook();
                this.rebuildLook();
            }
            this.setAction(this.action, true);
            this.level = dis.readByte();
            this.weaponSlot = dis.readShort();
            this.leaderId = dis.readInt();
            // Runs right after leaderId is read, so the leader link follows the new id.
            this.refreshLeader();
            this.rank = dis.readByte();
            this.flags = dis.readShort();
            this.baseForce = dis.readShort();
            this.basePhysique = dis.readShort();
            this.baseWisdom = dis.readShort();
            this.baseAgility = dis.readShort();
            this.hp = dis.readInt();
            this.mp = dis.readInt();
            // Runs after level, base attributes, hp and mp are read, so the derived maxima and the
            // hp/mp bounds use the new values.
            this.updateStats();
            this.gold = dis.readInt();
            // The record's money value is the copper (đồng) balance; the gold (元宝) and silver
            // balances follow at its end.
            this.setFaceCode(this.gold);
            // The record carries no contribution value at this point; the call only rebuilds the
            // label from the value already held.
            this.setContribution(this.contribution);
            this.experience = dis.readInt();
            this.experienceCap = dis.readInt();
            this.skillPoints = dis.readShort();
            this.fatePoints = dis.readShort();
            this.attack = dis.readShort();
            this.defense = dis.readShort();
            this.hit = dis.readShort();
            this.dodge = dis.readShort();
            this.crit = dis.readShort();
            this.reputation = dis.readInt();
            this.honor = dis.readShort();
            this.ownerName = dis.readUTF();
            // This string is read only to move past it, so the fields after it are read from the
            // right position.
            dis.readUTF();
            this.guildId = dis.readInt();
            this.guildName = dis.readUTF();
            this.guildRank = dis.readByte();
            this.guildTitle = dis.readByte();
            // Old buffs and the inherited skills are dropped before the record's buffs are added,
            // so a reload does not stack them.
            if (this.buffs != null) {
                this.buffs.clear();
            }
            super.skills = null;
            byte buffCount = dis.readByte();
            if (buffCount > 0) {
                for (int i = 0; i < buffCount; ++i) {
                    Skill buff = new Skill(dis.readByte());
                    // The record gives seconds: for example, 30 becomes 30000.
                    buff.duration = dis.readInt() * 1000;
                    buff.interval = dis.readShort();
                    buff.maxUses = dis.readShort();
                    this.addBuff(buff);
                }
            }
            this.faction = dis.readByte();
            this.gender = dis.readByte();
            // the battle bar's keys 1-5 as ShortcutScreen sets them: kind, then skill id / bag slot
            for (int k = 0; k < 5; k++) {
                this.shortcuts[0][k] = dis.readByte();
                this.shortcuts[1][k] = dis.readShort();
            }
            // the team's size (the leader included), 0 without a team
            this.groupSize = dis.readByte();
            // the gold (元宝, nguyên bảo) and silver (bạc) balances, apart from the copper
            this.setSkinCode(dis.readInt());
            this.setHairCode(dis.readInt());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Both streams are closed even after a failed read.
            Draw.closeQuietly(bais);
            Draw.closeQuietly((InputStream) dis);
        }
    }

    /**
     * Builds a newline-separated card: name, level, faction and server, with the map line replaced
     * by a not-in-game line when mapName is null or the text "null".
     */
    public final String buildInfoText() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.name);
        sb.append("\nCấp:" + this.level);
        sb.append("\nPhái:" + GameContext.factionName((int) this.faction));
        if (this.mapName != null && !this.mapName.equals("null")) {
            sb.append("\nBản đồ:" + this.mapName);
        } else {
            sb.append("\nKhông vào game!");
        }
        sb.append("\nServer:" + GameContext.serverName);
        return sb.toString();
    }

    /**
     * Reads the inherited commandQueue; update and hasQueuedActions use messageQueue instead.
     */
    public final boolean isMessageQueueEmpty() {
        return this.commandQueue.isEmpty();
    }

    public final void refreshView() {
        ItemSlot.notifyChanged(this);
    }

    /**
     * The player's own id is refused and false returned. Otherwise the list is created if needed
     * and the result of Actor2.addUnique is returned.
     */
    public final boolean addNearbyEntity(Actor2 entity) {
        if (entity.id == this.id) {
            return false;
        }
        if (this.nearbyEntities == null) {
            this.nearbyEntities = new Vector();
        }
        return Actor2.addUnique(this.nearbyEntities, entity);
    }

    /**
     * Removes only the first entry with that id and then stops.
     */
    public final void removeNearbyEntity(int worldId) {
        if (this.nearbyEntities == null) {
            return;
        }
        for (int i = 0; i < this.nearbyEntities.size(); ++i) {
            Actor2 entity = (Actor2) this.nearbyEntities.elementAt(i);
            if (entity.id == worldId) {
                this.nearbyEntities.removeElementAt(i);
                return;
            }
        }
    }

    public final Actor2 findNearbyEntity(int worldId) {
        if (this.nearbyEntities == null) {
            return null;
        }
        for (int i = 0; i < this.nearbyEntities.size(); ++i) {
            Actor2 entity = (Actor2) this.nearbyEntities.elementAt(i);
            if (entity.id == worldId) {
                return entity;
            }
        }
        return null;
    }

    public final int countNearbyEntities() {
        if (this.nearbyEntities == null) {
            return 0;
        }
        return this.nearbyEntities.size();
    }

    /**
     * Empties the vector and drops it, so countNearbyEntities then gives 0 and the next add starts
     * a new one.
     */
    public final void clearNearbyEntities() {
        if (this.nearbyEntities == null) {
            return;
        }
        this.nearbyEntities.removeAllElements();
        this.nearbyEntities = null;
    }

    /**
     * Idle means not dead, not vending, not awaiting a duel, not a following team member unless
     * leader, and no screen open on the canvas.
     */
    public final boolean isIdle() {
        return !this.isDead() && !this.isVending() && !this.isAwaitingDuel() && (!this.inTeam() || !this.isFollowing() || this.isTeamLeader()) && GameCanvas.instance.screenCount() <= 0;
    }

    /**
     * Indices 0-91 cover the worn, bag and pet ranges together; clearSecondInventoryPage clears
     * storage, 92-187.
     */
    public final void clearFirstInventoryPage() {
        if (this.inventory == null) {
            return;
        }
        for (int i = 0; i < 92; ++i) {
            this.inventory[i] = null;
        }
    }

    public final void clearSecondInventoryPage() {
        if (this.inventory == null) {
            return;
        }
        for (int i = 92; i < 188; ++i) {
            this.inventory[i] = null;
        }
    }

    /**
     * Only worn slots 0-19 are served; any other index gives null.
     */
    public final ItemSlot getQuickSlot(short slot) {
        if (slot < 0 || slot >= 20) {
            return null;
        }
        return this.getSlot(slot);
    }

    public final ItemSlot getSlot(short slot) {
        if (this.inventory == null || slot < 0 || slot >= this.inventory.length) {
            return null;
        }
        return this.inventory[slot];
    }

    /**
     * Returns the entry only when its item's category equals type; getItemAt uses 1 and casts to
     * Equipment, getMountAt uses 4 and casts to CardItem.
     */
    private ItemSlot getSlotOfType(short slot, byte type) {
        if (this.inventory == null || slot < 0 || slot >= this.inventory.length || this.inventory[slot] == null) {
            return null;
        }
        ItemSlot itemEntry = this.inventory[slot];
        if (itemEntry == null || itemEntry.item.category != type) {
            return null;
        }
        return itemEntry;
    }

    public final Equipment getItemAt(short slot) {
        ItemSlot itemEntry = this.getSlotOfType(slot, (byte) 1);
        if (itemEntry == null) {
            return null;
        }
        return (Equipment) itemEntry.item;
    }

    public final ChannelGroup getMountAt(short slot) {
        ItemSlot itemEntry = this.getSlotOfType(slot, (byte) 4);
        if (itemEntry == null) {
            return null;
        }
        CardItem cardItem = (CardItem) itemEntry.item;
        return cardItem.pet;
    }

    /**
     * Scans 84 up to 84 + maxPets and casts every non-null entry there to CardItem, so that range
     * must hold only cards.
     */
    public final ChannelGroup findMountById(int id) {
        int start = 84;
        int count = GameContext.maxPets;
        for (short s = (short) start; s < 84 + count; ++s) {
            ChannelGroup mount;
            if (this.inventory[s] != null && (mount = ((CardItem) this.inventory[s].item).pet) != null && mount.id == id) {
                return mount;
            }
        }
        return null;
    }

    public final Item getItemInSlot(short slot) {
        ItemSlot itemEntry = this.getSlot(slot);
        if (itemEntry != null) {
            return itemEntry.item;
        }
        return null;
    }

    /**
     * First empty bag slot from 20 upward, or -1 when all 64 bag slots are taken.
     */
    public final short findFreeSlot() {
        for (int i = 20; i < 84 && i < this.inventory.length; ++i) {
            if (this.inventory[i] == null) {
                return (short) i;
            }
        }
        return -1;
    }

    public final int countFreeSlots() {
        int count = 0;
        for (int i = 20; i < 84; ++i) {
            if (this.inventory[i] == null) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns the first bag stack with that id; countItemsById gives the total over all stacks.
     */
    public final ItemSlot findItemById(int itemId) {
        for (int i = 20; i < 84; ++i) {
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[i]) != null && itemEntry.item.id == itemId) {
                return itemEntry;
            }
        }
        return null;
    }

    /**
     * Writes the equipment's model code and level into this player's appearanceBits in place. The
     * code variant is chosen by the session player's usesAltModel, not this player's. Weapons go
     * through writeBitsAlt keyed by weaponType, and other parts through writeBits keyed by
     * partSlot; null equipment changes nothing.
     */
    public final void applyItemEffect(Equipment equipment) {
        byte[] data = this.appearanceBits;
        if (equipment != null) {
            short n = GameContext.session.player.usesAltModel() ? equipment.altModelCode : equipment.modelCode;
            if (equipment.isWeapon()) {
                writeBitsAlt(data, equipment.weaponType, n, equipment.modelLevel);
            } else {
                writeBits(data, equipment.partSlot, n, equipment.modelLevel);
            }
        }
        this.appearanceBits = data;
    }

    // Packs a part's code and level into the appearance bit field.
    public static void writeBits(byte[] data, int bitOffset, int value, int flag) {
        // Each case writes the code at one bit offset and width, then the level at another. For
        // part 9, the code takes 4 bits at offset 44 and the level 2 bits at 42. Part numbers
        // without a case, such as 6 or 7, write nothing. Each setBits result is kept and the next
        // write uses it.
        switch (bitOffset) {
            case 9: {
                data = Draw.setBits(data, 44, 4, value);
                Draw.setBits(data, 42, 2, flag);
                return;
            }
            case 10: {
                data = Draw.setBits(data, 48, 5, value);
                Draw.setBits(data, 48, 0, flag);
                return;
            }
            case 11: {
                data = Draw.setBits(data, 55, 3, value);
                Draw.setBits(data, 53, 2, flag);
                return;
            }
            case 12: {
                data = Draw.setBits(data, 60, 4, value);
                Draw.setBits(data, 58, 2, flag);
                return;
            }
            case 15: {
                data = Draw.setBits(data, 78, 5, value);
                Draw.setBits(data, 76, 2, flag);
                return;
            }
            default: {
                return;
            }
            case 1: {
                data = Draw.setBits(data, 66, 4, value);
                Draw.setBits(data, 64, 2, flag);
                return;
            }
            case 2: {
                data = Draw.setBits(data, 73, 3, value);
                Draw.setBits(data, 70, 3, flag);
                return;
            }
            case 3: {
                data = Draw.setBits(data, 7, 6, value);
                Draw.setBits(data, 5, 2, flag);
                return;
            }
            case 4: {
                data = Draw.setBits(data, 13, 4, value);
                Draw.setBits(data, 13, 0, flag);
                return;
            }
            case 5: {
                data = Draw.setBits(data, 19, 6, value);
                Draw.setBits(data, 17, 2, flag);
                return;
            }
            case 8: {
                data = Draw.setBits(data, 38, 4, value);
                Draw.setBits(data, 36, 2, flag);
                return;
            }
        }
    }

    /**
     * The first int is not a position: it is written as 4 bits at offset 32 (the weapon type). The
     * code goes into 5 bits at 27 and the level into 2 bits at 25. The positions are fixed, unlike
     * in writeBits.
     */
    public static void writeBitsAlt(byte[] data, int bitOffset, int value, int flag) {
        data = Draw.setBits(data, 32, 4, bitOffset);
        data = Draw.setBits(data, 27, 5, value);
        Draw.setBits(data, 25, 2, flag);
    }

    /**
     * Sums the counts of every bag stack with that id: stacks of 5 and 3 give 8.
     */
    public final int countItemsById(int itemId) {
        int count = 0;
        for (int i = 20; i < 84; ++i) {
            if (this.inventory[i] != null && this.inventory[i].item.id == itemId) {
                count += this.inventory[i].count;
            }
        }
        return count;
    }

    /**
     * Counts only potions whose subType is 8, adding up stack counts across the bag.
     */
    public final int countHealingItems() {
        int count = 0;
        for (int i = 20; i < 84; ++i) {
            if (this.inventory[i] != null && this.inventory[i].item.isPotion() && this.inventory[i].item.subType == 8) {
                count += this.inventory[i].count;
            }
        }
        return count;
    }

    public final QuestInfo findSkillById(short skillId) {
        if (this.skills == null) {
            return null;
        }
        for (int i = 0; i < this.skills.length; ++i) {
            QuestInfo skill;
            if ((skill = this.skills[i]) != null && skill.questId == skillId) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Compares item objects by identity, not by id, so an equal but separate Item is not found.
     */
    public final short findSlotOfItem(Item target) {
        if (target == null) {
            return -1;
        }
        for (short slot = 20; slot < 84; ++slot) {
            ItemSlot e;
            if ((e = this.inventory[slot]) != null && e.item == target) {
                return slot;
            }
        }
        return -1;
    }

    public final short findMountSlot(int id) {
        int start = 84;
        int count = GameContext.maxPets;
        for (short s = (short) start; s < 84 + count; ++s) {
            Combatant mount;
            if (this.inventory[s] != null && (mount = ((CardItem) this.inventory[s].item).pet) != null && mount.id == id) {
                return s;
            }
        }
        return -1;
    }

    /**
     * Only worn slots 0-19 are searched.
     */
    public final boolean hasItemInEquipment(int itemId) {
        for (int i = 0; i < 20; ++i) {
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[i]) != null && itemEntry.item != null && itemEntry.item.id == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * findContact on the entity id keeps each entity in the list at most once; the same holds for
     * the monster and item lists below.
     */
    public final void addToNpcMap(Actor2 entity) {
        if (entity == null || this.npcMap == null) {
            return;
        }
        if (this.npcMap.findContact(entity.id) == null) {
            this.npcMap.add(entity);
        }
    }

    public final void addToMonsterMap(Actor2 entity) {
        if (entity == null || this.monsterMap == null) {
            return;
        }
        if (this.monsterMap.findContact(entity.id) == null) {
            this.monsterMap.add(entity);
        }
    }

    public final void addToItemMap(Actor2 entity) {
        if (entity == null || this.itemMap == null) {
            return;
        }
        if (this.itemMap.findContact(entity.id) == null) {
            this.itemMap.add(entity);
        }
    }

    public final Actor2 getItemEntity(int worldId) {
        if (this.itemMap == null) {
            return null;
        }
        return this.itemMap.find(worldId);
    }

    public final Actor2 getNpcEntity(int worldId) {
        if (this.npcMap == null) {
            return null;
        }
        return this.npcMap.find(worldId);
    }

    // Same as the five methods above.
    public final short findSlot(int id) {
        return findMountSlot(id);
    }

    public final void addBlocked(Actor2 entity) {
        addToNpcMap(entity);
    }

    public final void addFriend(Actor2 entity) {
        addToItemMap(entity);
    }

    public final Actor2 findFriend(int worldId) {
        return getItemEntity(worldId);
    }

    public final Actor2 findBlocked(int worldId) {
        return getNpcEntity(worldId);
    }

    /**
     * The id is boxed to Byte because statusIds is searched with contains, which compares boxed
     * values with equals.
     */
    public final boolean hasStatusByte(byte status) {
        Byte b = new Byte(status);
        if (this.statusIds.contains(b)) {
            return true;
        }
        return false;
    }

    /**
     * An item matches when it is category 3 with id 9001-9004, or any category with id 9102-9104,
     * since the && binds only the first group; its subType must also equal type.
     */
    public final short findSlotWithType(byte type) {
        for (short slot = 20; slot < 84; ++slot) {
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[slot]) != null && itemEntry.item != null) {
                Item item = itemEntry.item;
                boolean matchType = (item.category == 3 && item.id >= 9001 && item.id <= 9004) || (item.id >= 9102 && item.id <= 9104);
                if (matchType && itemEntry.item.subType == type) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Adds up stack counts, not prices, of bag items whose isTradeGoods is true.
     */
    public final int sumTradeValue() {
        int total = 0;
        for (short slot = 20; slot < 84; ++slot) {
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[slot]) != null && itemEntry.item != null && itemEntry.item.isTradeGoods()) {
                total += itemEntry.count;
            }
        }
        return total;
    }

    /**
     * Category 9 items are cast to CardItem, and only cardType 6 stacks are counted, by their
     * counts.
     */
    public final int countSpecialItems() {
        int count = 0;
        for (short slot = 20; slot < 84; ++slot) {
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[slot]) != null && itemEntry.item != null) {
                Item item = itemEntry.item;
                boolean isSpecial = item.category == 9 && ((CardItem) item).cardType == 6;
                if (isSpecial) {
                    count += itemEntry.count;
                }
            }
        }
        return count;
    }

    public static boolean isInBagRange(short slot) {
        if (slot >= 20 && slot < 84) {
            return true;
        }
        return false;
    }

    /**
     * The range 92-187 is the storage part of the inventory layout.
     */
    public static boolean isEquipRange(short slot) {
        if (slot >= 92 && slot < 188) {
            return true;
        }
        return false;
    }

    /**
     * The inventory array is new, but its entries are the same ItemSlot objects as the source's.
     * extraData and hints are shared too. appearanceBits is copied element by element only when it
     * is non-empty, and the look is copied separately.
     */
    public final GameObject copyPlayer() {
        // The copy's own fields are set below one by one; the setters used for the balances
        // rebuild the copy's labels rather than sharing the source's.
        Player copy = (Player) super.copyPlayer();
        Player copy2 = copy;
        Player src = this;
        super.copyInto(copy2);
        copy2.inventory = new ItemSlot[src.inventory.length];
        for (int i = 0; i < src.inventory.length; ++i) {
            copy2.inventory[i] = src.inventory[i];
        }
        copy2.skinId = src.skinId;
        copy2.title = src.title;
        copy2.timestamp = src.timestamp;
        copy2.online = src.online;
        copy2.baseForce = src.baseForce;
        copy2.basePhysique = src.basePhysique;
        copy2.baseWisdom = src.baseWisdom;
        copy2.baseAgility = src.baseAgility;
        copy2.currentPhysique = src.currentPhysique;
        copy2.currentForce = src.currentForce;
        copy2.currentWisdom = src.currentWisdom;
        copy2.currentAgility = src.currentAgility;
        copy2.experience = src.experience;
        copy2.experienceCap = src.experienceCap;
        copy2.skillPoints = src.skillPoints;
        copy2.fatePoints = src.fatePoints;
        copy2.gold = src.gold;
        copy2.skillPoints = src.skillPoints;
        copy2.fatePoints = src.fatePoints;
        copy2.ownerName = src.ownerName;
        copy2.setSkinCode(src.skinCode);
        copy2.setHairCode(src.hairCode);
        copy2.setFaceCode(src.faceCode);
        copy2.lastSkillSlot = src.lastSkillSlot;
        copy2.mapName = src.mapName;
        copy2.extraData = src.extraData;
        copy2.tutorialDone = src.tutorialDone;
        copy2.busy = src.busy;
        copy2.hairStyle = src.hairStyle;
        copy2.gender = src.gender;
        copy2.faction = src.faction;
        copy2.nameColor = src.nameColor;
        copy2.titleColor = src.titleColor;
        // Facing goes through the setter pair rather than a field copy.
        copy2.setFacing(src.getFacing());
        copy2.level = src.level;
        copy2.guildId = src.guildId;
        copy2.guildTitle = src.guildTitle;
        copy2.guildRank = src.guildRank;
        copy2.guildName = src.guildName;
        copy2.vipLevel = src.vipLevel;
        copy2.reputation = src.reputation;
        copy2.honorPoints = src.honorPoints;
        copy2.arenaPoints = src.arenaPoints;
        if (src.appearanceBits != null && src.appearanceBits.length > 0) {
            copy2.appearanceBits = new byte[src.appearanceBits.length];
            for (int j = 0; j < src.appearanceBits.length; ++j) {
                copy2.appearanceBits[j] = src.appearanceBits[j];
            }
        }
        copy2.weaponSlot = src.weaponSlot;
        // The look object is copied, so changes to the copy's look leave the source's look as it
        // was.
        copy2.setLook(src.getLook().copy());
        copy2.hints = src.hints;
        return copy;
    }

    /**
     * Category 2 entries are cast to Entity and included only when their requiredLevel is at or
     * below the local player's level and bit 2 of useFlags is set. Returns null rather than an
     * empty array when nothing matches.
     */
    public final Short[] getSellableSlots() {
        Vector slots = new Vector();
        for (short slot = 20; slot < 84; ++slot) {
            Entity task;
            if (this.inventory[slot] != null && this.inventory[slot].item != null && this.inventory[slot].item.category == 2 && (task = (Entity) this.inventory[slot].item).requiredLevel <= GameContext.session.player.level && (task.flags & 2) != 0) {
                slots.addElement(new Short(slot));
            }
        }
        int size = slots.size();
        if (size <= 0) {
            return null;
        }
        Short[] result = new Short[size];
        for (int i = 0; i < size; ++i) {
            result[i] = (Short) slots.elementAt(i);
        }
        return result;
    }

    /**
     * Scans the fixed range 84-91 regardless of maxPets, and skips entries that are not CardItem
     * or have no pet.
     */
    public final Vector getPetNames() {
        Vector names = new Vector();
        for (short s = 84; s < 92; ++s) {
            Combatant mount;
            if (this.inventory[s] != null && this.inventory[s].item != null && this.inventory[s].item instanceof CardItem && (mount = ((CardItem) this.inventory[s].item).pet) != null) {
                names.addElement(mount.name);
            }
        }
        return names;
    }

    /**
     * Same as getPetSlots' scan but returns slot indices; null, not an empty array, when no pet is
     * found.
     */
    public final Short[] getPetSlots() {
        Vector slots = new Vector();
        int end = 84 + GameContext.maxPets;
        for (short s = 84; s < end; ++s) {
            ChannelGroup mount;
            if (this.inventory[s] != null && this.inventory[s].item != null && this.inventory[s].item instanceof CardItem && (mount = ((CardItem) this.inventory[s].item).pet) != null) {
                slots.addElement(new Short(s));
            }
        }
        int size = slots.size();
        if (size <= 0) {
            return null;
        }
        Short[] result = new Short[size];
        for (int i = 0; i < size; ++i) {
            result[i] = (Short) slots.elementAt(i);
        }
        return result;
    }

    /**
     * Leaves out the active pet's slot (weaponSlot) and any pet that is dead or in a team; null
     * when none remain.
     */
    public final Short[] getIdlePetSlots() {
        Vector slots = new Vector();
        int end = 84 + GameContext.maxPets;
        for (short s = 84; s < end; ++s) {
            ChannelGroup mount;
            if (this.inventory[s] != null && this.inventory[s].item != null && s != this.weaponSlot && (mount = ((CardItem) this.inventory[s].item).pet) != null && !mount.isDead() && !mount.inTeam()) {
                slots.addElement(new Short(s));
            }
        }
        int size = slots.size();
        if (size <= 0) {
            return null;
        }
        Short[] result = new Short[size];
        for (int i = 0; i < size; ++i) {
            result[i] = (Short) slots.elementAt(i);
        }
        return result;
    }

    /**
     * Does nothing without nearby entries or when the leaderId actor cannot be found. For each
     * entry whose live actor is found and is following, it sets the target position and direction
     * on the stored list entry.
     */
    public final void setNearbyPosition(int x, int y, int direction) {
        if (this.nearbyEntities == null || this.nearbyEntities.size() == 0) {
            return;
        }
        Actor2 player;
        if ((player = GameContext.findActor(this.leaderId)) == null) {
            return;
        }
        for (int i = 0; i < this.nearbyEntities.size(); ++i) {
            Actor2 entity;
            Combatant entityCombatant = (Actor2) this.nearbyEntities.elementAt(i);
            if ((entity = GameContext.findActor(entityCombatant.id)) != null) {
                if (!entity.isFollowing()) {
                    continue;
                }
                entityCombatant.targetX = x;
                entityCombatant.targetY = y;
                entityCombatant.targetDir = direction;
            }
        }
    }

    /**
     * weaponMask 0 means no requirement. Bit 0x800 asks only for something worn in slot 10.
     * Otherwise, an empty slot 2 passes only with bit 0, and a worn weapon passes when bit
     * weaponKind is set: weaponKind 3 needs bit 0x8.
     */
    public final boolean meetsFlagRequirement(Channel skill) {
        if (skill.weaponMask == 0) {
            return true;
        }
        Equipment header;
        if ((skill.weaponMask & 0x800) != 0) {
            if ((header = this.getItemAt((short) 10)) != null) {
                return true;
            }
            return false;
        }
        if ((header = this.getItemAt((short) 2)) == null) {
            if ((skill.weaponMask & 1) != 0) {
                return true;
            }
            return false;
        }
        if ((skill.weaponMask & (1 << header.weaponKind)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a 20-entry array indexed like the worn slots: each category 1 item keeps its own
     * index, and every other index is null.
     */
    public final Item[] getMaterialItems() {
        Item[] items = new Item[20];
        int j = 0;
        for (int i = 0; i < items.length; ++i, ++j) {
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[j]) != null && itemEntry.item != null && itemEntry.item.category == 1) {
                items[i] = itemEntry.item;
            }
        }
        return items;
    }

    /**
     * The item must be equippable and pass checkRequirements, which shows the failure message.
     * Rings and earrings open a target picker, since they have more than one possible slot; other
     * items move straight to their equipSlot. tickAll runs after either path.
     */
    public final void useItem(short slot, ItemPanel source) {
        ItemSlot itemEntry;
        if ((itemEntry = this.getSlot(slot)) == null || itemEntry.item == null || !itemEntry.item.isEquippable()) {
            return;
        }
        Equipment equipment = (Equipment) itemEntry.item;
        if (!this.checkRequirements(equipment, true)) {
            return;
        }
        if (!equipment.isRing() && !equipment.isEarring()) {
            this.useItemById((short) equipment.equipSlot, slot, source);
        } else {
            GameCanvas.instance.openItemTarget(slot, source);
        }
        GameCanvas.tickAll();
    }

    /**
     * Steps run in this order: the bind flag, then the look (buildLookFor must still see the old
     * worn item at the target), then the move action, whose kind is 3 for an empty target and 1
     * otherwise, decided before the swap. The two entries are then swapped, and a weapon makes its
     * kind's skill current and saves.
     */
    public final void useItemById(short targetSlot, short equipmentSlot, ItemPanel source) {
        ItemSlot equipmentEntry;
        if ((equipmentEntry = this.getSlot(equipmentSlot)) == null || equipmentEntry.item == null || !equipmentEntry.item.isEquippable()) {
            return;
        }
        Equipment equipment = (Equipment) equipmentEntry.item;
        ItemSlot targetEntry = this.getSlot(targetSlot);
        // Equipping an item with bindMode 1 sets bit 4 of its bindFlags.
        if (equipment.bindMode == 1) {
            equipment.bindFlags |= 4;
        }
        if (equipment.changesLook()) {
            this.setLook(this.buildLookFor(equipment));
            this.updateStats();
            this.rebuildLook();
            this.setAnimFrame(-1);
            this.setAnimating(false);
        }
        Action action = Action.moveItem(targetSlot, equipmentSlot, (byte) (this.getSlot(targetSlot) == null ? 3 : 1));
        GameCanvas.instance.sendAction(false, action);
        this.inventory[targetSlot] = equipmentEntry;
        this.inventory[equipmentSlot] = targetEntry;
        if (equipment.isWeapon()) {
            this.currentSkill = (Channel) GameContext.session.skillTable.get(new Integer(equipment.weaponKind));
            this.selectSkill((int) this.currentSkill.id);
            GameContext.save();
        }
        if (source != null) {
            source.refresh();
        }
        ItemSlot.notifyChanged(this);
    }

    public final boolean canEquip(Equipment equipment) {
        return this.checkRequirements(equipment, false);
    }

    /**
     * Tests level, force, wisdom, agility and physique in that order, using the current values. It
     * stops at the first shortfall, showing a message only when showError is true.
     */
    public final boolean checkRequirements(Equipment equipment, boolean showError) {
        if (this.level < equipment.requiredLevel) {
            if (showError) {
                GameCanvas.instance.showMessageDefault(new StringBuffer().append("Cấp đạt ").append(equipment.requiredLevel).append("才能装备该物品, 你现在的等级是").append(this.level).toString());
            }
            return false;
        }
        if (this.currentForce < equipment.requiredForce) {
            if (showError) {
                GameCanvas.instance.showMessageDefault(new StringBuffer().append("Quyền").append(equipment.requiredForce).append("才能装备该物品, 你现在的力量是").append(this.currentForce).toString());
            }
            return false;
        }
        if (this.currentWisdom < equipment.requiredWisdom) {
            if (showError) {
                GameCanvas.instance.showMessageDefault(new StringBuffer().append("Trí lực").append(equipment.requiredWisdom).append("才能装备该物品, 你现在的智力是").append(this.currentWisdom).toString());
            }
            return false;
        }
        if (this.currentAgility < equipment.requiredAgility) {
            if (showError) {
                GameCanvas.instance.showMessageDefault(new StringBuffer().append("Nhanh nhẹn").append(equipment.requiredAgility).append("才能装备该物品, 你现在的敏捷是").append(this.currentAgility).toString());
            }
            return false;
        }
        if (this.currentPhysique < equipment.requiredPhysique) {
            if (showError) {
                GameCanvas.instance.showMessageDefault(new StringBuffer().append("Vật lý đạt").append(equipment.requiredPhysique).append("trang bị cho các mục, cơ thể của bạn bây giờ").append(this.currentPhysique).toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the pet's inventory slot in weaponSlot, then dismisses the old pet before the new one
     * is set. Null returns false and changes nothing.
     */
    public final boolean setActivePet(ChannelGroup pet) {
        if (pet == null) {
            return false;
        }
        this.weaponSlot = this.findSlot(pet.id);
        this.dismissPet();
        this.pet = pet;
        return true;
    }

    /**
     * Acts only when weaponSlot lies in the pet range 84 up to 84 + maxPets and that slot holds a
     * pet card; the card's pet then replaces the current one.
     */
    public final void refreshActivePet() {
        int start = 84;
        int count = GameContext.maxPets;
        boolean hasActivePetSlot = this.weaponSlot >= start && this.weaponSlot < start + count;
        if (!hasActivePetSlot) {
            return;
        }
        ItemSlot itemEntry;
        if ((itemEntry = this.getSlot(this.weaponSlot)) != null && itemEntry.item != null && itemEntry.item.isPetCard()) {
            CardItem cardItem = (CardItem) itemEntry.item;
            this.dismissPet();
            this.pet = cardItem.pet;
        }
    }

    public final void reset() {
        super.reset();
        this.busy = false;
    }

    /**
     * Loops over this.skills.length but reads GameContext.session.player's quests, so progress is
     * always reported from the local player's list. For each quest, the first objective whose
     * getValue for the item is positive sets the goal. Completed quests get a completion line;
     * others show the bag count against the goal, for example 3/10.
     */
    private void reportQuestProgress(ItemSlot itemEntry) {
        if (itemEntry == null || itemEntry.item == null) {
            return;
        }
        for (int i = 0; i < this.skills.length; ++i) {
            QuestInfo skill;
            if ((skill = GameContext.session.player.skills[i]) == null) {
                continue;
            }
            int itemId = itemEntry.item.id;
            QuestInfo currentSkill = skill;
            int goal = -1;
            if (skill.objectives != null) {
                for (int j = 0; j < currentSkill.objectives.length; ++j) {
                    int required;
                    if ((required = currentSkill.objectives[j].getValue(itemId)) > 0) {
                        goal = required;
                        break;
                    }
                }
            }
            int needed = goal;
            if (goal < 0) {
                continue;
            }
            if (skill.isComplete()) {
                GameContext.showMessage(new StringBuffer().append("#00ff00Hệ thống#").append(skill.title).append("hoàn tất!").toString());
                continue;
            }
            int have = GameContext.session.player.countItemsById(itemEntry.item.id);
            GameContext.showMessage(new StringBuffer().append("#00ff00Hệ thống#").append(skill.title).append("Đã được#ffff00").append(itemEntry.item.name).append("#").append(have).append("/").append(needed).toString());
        }
    }

    /**
     * Counts occupied pet slots from 84 up to 84 + maxPets; hasPets and hasFreePetSlot scan the
     * same range.
     */
    public final int countPets() {
        int end = 84 + GameContext.maxPets;
        int count = 0;
        for (int i = 84; i < end; ++i) {
            if (this.inventory[i] != null) {
                ++count;
            }
        }
        return count;
    }

    public final boolean hasPets() {
        int end = 84 + GameContext.maxPets;
        for (int i = 84; i < end; ++i) {
            if (this.inventory[i] != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasFreePetSlot() {
        int end = 84 + GameContext.maxPets;
        for (int i = 84; i < end; ++i) {
            if (this.inventory[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only category 11 items qualify. Each non-null requirement must be met by a single bag stack
     * with the same id and at least the required count. Counts are not summed across stacks, so a
     * need of 5 against two stacks of 3 gives false.
     */
    public final boolean hasRequiredCards(Item item) {
        if (item == null || item.category != 11) {
            return false;
        }
        Vector requirements;
        for (int i = 0; i < (requirements = ((CardItem) item).requirements).size(); ++i) {
            ItemSlot required;
            if ((required = (ItemSlot) requirements.elementAt(i)) == null) {
                continue;
            }
            int j = 20;
            ItemSlot req = required;
            Player src = this;
            boolean found = false;
            while (j < 84) {
                ItemSlot e;
                if ((e = src.inventory[j]) != null && e.item.id == req.item.id && e.count >= req.count) {
                    found = true;
                    break;
                }
                ++j;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites this player's appearanceBits in place and may also change the current look object.
     * A full outfit writes part 15 and rebuilds the whole look from the bits. A weapon reads the
     * worn weapon's type, level and code before applyItemEffect overwrites them. Other parts first
     * reset the worn item's part to its default, then apply the new one; commit runs at the end.
     */
    private Font buildLookFor(Equipment equipment) {
        Font result = this.getLook();
        if (!equipment.changesLook()) {
            return result;
        }
        short code = this.usesAltModel() ? equipment.altModelCode : equipment.modelCode;
        byte level = equipment.modelLevel;
        if (equipment.isFullOutfit()) {
            writeBits(this.appearanceBits, 15, code, level);
            result = Font.fromBits(this.appearanceBits);
        } else if (equipment.isWeapon()) {
            byte type = (byte) Font.weaponType(this.appearanceBits);
            int currentLevel = Font.partLevel(this.appearanceBits, (byte) 6);
            int currentCode = Font.partCode(this.appearanceBits, (byte) 6);
            this.applyItemEffect(equipment);
            // With something in worn slot 3, the weapon part is set together with its type.
            // Otherwise a type change rebuilds the look from the bits, and a same-type weapon is
            // updated only when its code or level differs.
            if (this.inventory[3] != null) {
                result.setPart(code, (int) equipment.modelLevel, equipment.weaponType);
            } else if (equipment.weaponType != type) {
                result = Font.fromBits(this.appearanceBits);
            } else if (code != currentCode || equipment.modelLevel != currentLevel) {
                result.setPart((int) code, (int) equipment.partSlot);
            }
        } else {
            Equipment currentEquipment;
            if ((currentEquipment = this.getItemAt((short) equipment.equipSlot)) != null) {
                Equipment current = currentEquipment;
                Player player5 = this;
                if (current != null) {
                    Font result2 = player5.getLook();
                    // Each part returns to a default: faction weapon or offhand code, the player's
                    // own hair style and colour, a body chosen by faction and gender, or 1 for
                    // parts 6 and 11. Any other part is cleared to -1 on the look and 0 in the
                    // bits.
                    switch (current.partSlot) {
                        case 1: {
                            byte gender = ItemType.defaultWeaponCode(player5.faction);
                            result2.setPart(gender, current.partSlot);
                            writeBits(player5.appearanceBits, (int) current.partSlot, gender, 0);
                            break;
                        }
                        case 2: {
                            byte skillLevel = ItemType.defaultOffhandCode(player5.faction);
                            result2.setPart(skillLevel, current.partSlot);
                            writeBits(player5.appearanceBits, (int) current.partSlot, skillLevel, 0);
                            break;
                        }
                        case 3: {
                            result2.setPart(player5.hairStyle, current.partSlot);
                            writeBits(player5.appearanceBits, (int) current.partSlot, (int) player5.hairStyle, (int) player5.hairColor);
                            break;
                        }
                        case 5: {
                            int skin = ItemType.defaultBodyCode(player5.faction, player5.gender);
                            result2.setPart(skin, current.partSlot);
                            writeBits(player5.appearanceBits, (int) current.partSlot, skin, 0);
                            break;
                        }
                        case 6: {
                            result2.setPart(1, 10);
                            writeBitsAlt(player5.appearanceBits, 10, 1, 0);
                            break;
                        }
                        case 11: {
                            result2.setPart(1, current.partSlot);
                            writeBits(player5.appearanceBits, (int) current.partSlot, 1, 0);
                            break;
                        }
                        default: {
                            result2.setPart(-1, current.partSlot);
                            writeBits(player5.appearanceBits, (int) current.partSlot, 0, 0);
                            break;
                        }
                    }
                }
            }
            this.applyItemEffect(equipment);
            result.setPart(code, (int) level, (int) equipment.partSlot);
        }
        result.commit();
        return result;
    }

    /**
     * Builds a preview sprite from the look with the equipment applied, not playing; building it
     * also writes the equipment into this player's appearanceBits.
     */
    public final EffectSprite useItemAt(Equipment equipment) {
        Font changes = this.buildLookFor(equipment);
        EffectSprite useItem = new EffectSprite(changes);
        useItem.setPlaying(false);
        return useItem;
    }

    /**
     * While Actions are queued, the first one is stepped each frame. A finished one is removed and
     * panel 3 scrolled to the top. When the queue empties, the HUD is refreshed and movement and
     * path are cleared. The inherited update is skipped on those frames.
     */
    public final void update() {
        if (this.hasQueuedActions()) {
            Action action;
            (action = (Action) this.messageQueue.elementAt(0)).step();
            if (action.isDone()) {
                this.messageQueue.removeElementAt(0);
                Camera.panels[3].scrollTo(0);
            }
            if (this.messageQueue.isEmpty()) {
                GameContext.session.player.refreshHud();
                this.stopMoving();
                this.clearPath();
            }
            return;
        }
        super.update();
    }

    public final boolean hasQueuedActions() {
        if (!this.messageQueue.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Checks team following, vending, death, guides and duel waiting in that order. The refusal
     * message is shown only while fewer than 2 messages are pending, so repeated tries do not pile
     * them up.
     */
    public final boolean canMoveNow() {
        if (this.inTeam() && !this.isTeamLeader() && this.isFollowing()) {
            if (GameContext.pendingMessages().size() < 2) {
                GameContext.showMessage("Trong đội, không thể di chuyển.");
            }
            return false;
        }
        if (this.isVending()) {
            if (GameContext.pendingMessages().size() < 2) {
                GameContext.showMessage("Gian hàng điều kiện, không thể di chuyển.");
            }
            return false;
        }
        if (this.isDead()) {
            if (GameContext.pendingMessages().size() < 2) {
                GameContext.showMessage("Bạn đã chết,không thể di chuyển.hãy hồi sinh");
            }
            return false;
        }
        if (this.isGuiding()) {
            if (GameContext.pendingMessages().size() < 2) {
                GameContext.showMessage("Đang thực hiện hướng dẫn , không thể di chuyển.");
            }
            return false;
        }
        if (this.isAwaitingDuel()) {
            if (GameContext.pendingMessages().size() < 2) {
                GameContext.showMessage("Chờ đợi tỉ thí không thể di chuyển");
            }
            return false;
        }
        return true;
    }

    public static boolean isAutoBattle() {
        return GameContext.isPlayerAuto();
    }

    public final boolean isGuiding() {
        return this.pointNoticeShown || this.inTutorial || this.kitNoticeShown || this.phaseNoticeShown || this.emailNoticeShown;
    }

    /**
     * Shows at most one notice per call, in priority order: point, device, kit, phase, then mail;
     * each shown notice clears its pending flag first.
     */
    public final void showPendingNotices() {
        if (this.pendingPointNotice) {
            this.pendingPointNotice = false;
            this.showPointNotice();
            return;
        }
        if (this.pendingDeviceNotice) {
            this.pendingDeviceNotice = false;
            this.showDeviceNotice();
            return;
        }
        if (this.pendingKitNotice) {
            this.pendingKitNotice = false;
            this.showKitNotice();
            return;
        }
        if (this.pendingPhaseNotice) {
            this.pendingPhaseNotice = false;
            this.showPhaseNotice();
            return;
        }
        // the mail guide waits until no other guide runs; left unfinished, its notice leads again
        if (this.pendingEmailNotice && !this.isGuiding() || this.emailNoticeShown) {
            this.pendingEmailNotice = false;
            GameCanvas.instance.clearScreens();
            this.emailNoticeShown = true;
            // The box sits above the bottom bar with a 5-pixel gap and is two line heights tall;
            // it is made sticky after opening.
            Key message = new Key(193, "Bạn nhận được một hệ thống e-mail, bấm phím mềm trái để xem", (GameCanvas.mode - Key.width) / 4, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5 - (Key.lineHeight << 1), Widget.rightEdge, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5);
            message.showOn(GameCanvas.instance);
            message.open();
            message.sticky = true;
        }
    }

    /**
     * Each saved flag gates one pending notice. tutorialSeen gates the device notice, given an
     * unfinished quest 3, 8, 14, 2002 or 2008. deviceNoticeSeen gates the point notice at level 2
     * with skill points. phaseNoticeSeen gates the kit notice at level 5, and talentNoticeSeen the
     * phase notice at level 10 with fate points.
     */
    public final void checkNotices() {
        if (!GameContext.tutorialSeen) {
            boolean hasActive = false;
            for (int i = 0; i < this.skills.length; ++i) {
                if (this.skills[i] != null && (this.skills[i].questId == 3 || this.skills[i].questId == 8 || this.skills[i].questId == 14 || this.skills[i].questId == 2002 || this.skills[i].questId == 2008) && !this.skills[i].isComplete()) {
                    hasActive = true;
                    break;
                }
            }
            if (hasActive) {
                this.pendingDeviceNotice = true;
            }
        }
        if (!GameContext.deviceNoticeSeen && this.level == 2 && this.skillPoints > 0) {
            this.pendingPointNotice = true;
        }
        if (!GameContext.phaseNoticeSeen && this.level == 5) {
            this.pendingKitNotice = true;
        }
        if (!GameContext.talentNoticeSeen && this.level == 10 && this.fatePoints > 0) {
            this.pendingPhaseNotice = true;
        }
        // a system mail has come (the record's flag, isFlagSet); the mail guide's saved flag is the
        // one no other notice takes (kitNoticeSeen, set where the guide ends: MailDetailScreen)
        if (!GameContext.kitNoticeSeen && !this.emailNoticeShown && this.isFlagSet()) {
            this.pendingEmailNotice = true;
        }
    }

    /**
     * Clears open screens and sets pointNoticeShown, which keeps isGuiding true until it is
     * cleared elsewhere; the other show methods below follow the same steps with their own flag.
     */
    public final void showPointNotice() {
        GameCanvas.instance.clearScreens();
        this.pointNoticeShown = true;
        Key message = new Key(193, "Bạn đạt được điểm thuộc tính có thể được dùng một lần, bấm nhanh phím mềm trái để xem nó.", (GameCanvas.mode - Key.width) / 4, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5 - (Key.lineHeight << 1), Widget.rightEdge, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5);
        message.showOn(GameCanvas.instance);
        message.open();
        message.sticky = true;
    }

    public final void showPhaseNotice() {
        GameCanvas.instance.clearScreens();
        this.phaseNoticeShown = true;
        Key message = new Key(193, "Bạn nhận được các giai đoạn của điểm dùng một lần, bấm phím mềm trái để xem nó sớm", (GameCanvas.mode - Key.width) / 4, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5 - (Key.lineHeight << 1), Widget.rightEdge, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5);
        message.showOn(GameCanvas.instance);
        message.open();
        message.sticky = true;
    }

    /**
     * Sets inTutorial, not a notice flag; this box and the kit box are placed at (mode - width) /
     * 2 instead of / 4.
     */
    public final void showDeviceNotice() {
        GameCanvas.instance.clearScreens();
        this.inTutorial = true;
        Key message = new Key(193, "Bạn nhận được thiết bị mới, bấm phím mềm trái để có được thiết bị để xem nó!", (GameCanvas.mode - Key.width) / 2, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5 - (Key.lineHeight << 1), Widget.rightEdge, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5);
        message.showOn(GameCanvas.instance);
        message.open();
        message.sticky = true;
    }

    public final void showKitNotice() {
        GameCanvas.instance.clearScreens();
        this.kitNoticeShown = true;
        Key message = new Key(193, "Bạn có thể sử dụng Starter Kit, vào túi để xem nó!", (GameCanvas.mode - Key.width) / 2, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5 - (Key.lineHeight << 1), Widget.rightEdge, GameCanvas.canvasHeight - Widget.bottomBarHeight - 5);
        message.showOn(GameCanvas.instance);
        message.open();
        message.sticky = true;
    }

    /**
     * True when one of the same five tutorial quests that checkNotices looks for is complete, the
     * opposite test to checkNotices.
     */
    public final boolean hasActiveSkill() {
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] != null && (this.skills[i].questId == 3 || this.skills[i].questId == 8 || this.skills[i].questId == 14 || this.skills[i].questId == 2002 || this.skills[i].questId == 2008) && this.skills[i].isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Factions 1, 2, 4 and 5 get a colour-marked equip hint; any other faction gets the empty
     * string.
     */
    public final String getClassWeaponHint() {
        String hint = "";
        switch (this.faction) {
            case 1: {
                hint = new StringBuffer().append("把#FBF805武当剑").append("#和").append("#FBF805武当道袍").append("#装备上吧。").toString();
                break;
            }
            case 2: {
                hint = new StringBuffer().append("把#FBF805六阳·雅").append("#和").append("#FBF805逍遥长袍").append("#装备上吧。").toString();
                break;
            }
            case 4: {
                hint = new StringBuffer().append("把#FBF805噬血爪").append("#和").append("#FBF805暗器").append("#装备上吧。").toString();
                break;
            }
            case 5: {
                hint = new StringBuffer().append("把#FBF805墨家头巾").append("#和").append("#FBF805单刀").append("#装备上吧。").toString();
                break;
            }
        }
        return hint;
    }

    /**
     * Each mark method sets its saved flag in GameContext and saves at once, so the matching
     * notice is not queued again after a restart.
     */
    public static void markTutorialShown() {
        GameContext.tutorialSeen = true;
        GameContext.save();
    }

    public static void markDeviceNoticeShown() {
        GameContext.deviceNoticeSeen = true;
        GameContext.save();
    }

    public static void markPhaseNoticeShown() {
        GameContext.phaseNoticeSeen = true;
        GameContext.save();
    }

    public static boolean isPointNoticeShown() {
        return GameContext.pointNoticeSeen;
    }

    public static void markPointNoticeShown() {
        GameContext.pointNoticeSeen = true;
        GameContext.save();
    }

    public static boolean isKitNoticeShown() {
        return GameContext.kitNoticeSeen;
    }

    public static void markKitNoticeShown() {
        GameContext.kitNoticeSeen = true;
        GameContext.save();
    }

    /**
     * Adds the power of every item that has power across worn and bag slots 0-83, then the power
     * of pets in slots 84-91.
     */
    public final int sumPower() {
        int total = 0;
        for (int i = 0; i < 84; ++i) {
            if (this.inventory[i] != null && this.inventory[i].item.hasPower()) {
                total += ((Equipment) this.inventory[i].item).power();
            }
        }
        ChannelGroup mount;
        for (short s = 84; s < 92; ++s) {
            if (this.inventory[s] != null && this.inventory[s].item != null && this.inventory[s].item instanceof CardItem && (mount = ((CardItem) this.inventory[s].item).pet) != null) {
                total += mount.power();
            }
        }
        return total;
    }

    /**
     * Tests bit 0 of flags, which loadFromBytes reads from the record: a system mail lies unread.
     */
    public final boolean isFlagSet() {
        if ((this.flags & 1) > 0) {
            return true;
        }
        return false;
    }

    public final void setFlag() {
        this.flags |= 1;
    }

    public final void applyLook() {
        Font.apply(this.getLook(), this.appearanceBits, true);
    }

    /**
     * Each pet adds baseHp times level: a pet with baseHp 30 at level 5 adds 150.
     */
    public final int sumPetHp() {
        int totalHp = 0;
        int end = 84 + GameContext.maxPets;
        ChannelGroup mount;
        for (short s = 84; s < end; ++s) {
            if ((mount = this.getMountAt(s)) != null) {
                totalHp += mount.baseHp * mount.level;
            }
        }
        return totalHp;
    }

    /**
     * Only category 1 entries are handled. Each branch puts the removed part back to its default
     * in the look and in appearanceBits. rebuildLook then replaces the look with one built from
     * the bits, so the bit writes decide the final look field. Stats and the item view are
     * refreshed last.
     */
    public final void unequip(ItemSlot itemEntry) {
        if (itemEntry == null || itemEntry.item.category != 1) {
            return;
        }
        Equipment equipment = (Equipment) itemEntry.item;
        Font result = this.getLook();
        if (equipment.partSlot == 6) {
            // When the outfit part (15) has a code from 1 to 31, the weapon part is only cleared;
            // otherwise the look is first replaced by EquipmentScreen.copyInventory's result.
            int nextIndex;
            if ((nextIndex = Font.partCode(this.appearanceBits, (byte) 15)) > 0 && nextIndex < 32) {
                writeBitsAlt(this.appearanceBits, 10, 0, 0);
                result.setPart(-1, 6);
            } else {
                result = EquipmentScreen.copyInventory(result);
                writeBitsAlt(this.appearanceBits, 10, 0, 0);
                result.setPart(-1, 6);
            }
        } else if (equipment.equipSlot == 5) {
            int skin = ItemType.defaultBodyCode(this.faction, this.gender);
            result.setPart(skin, 5);
            writeBits(this.appearanceBits, 5, skin, 0);
        } else if (equipment.equipSlot == 1 && equipment.partSlot == 3) {
            result.setPart(this.hairStyle, 3);
            writeBits(this.appearanceBits, 3, this.hairStyle, this.hairColor);
        } else if (equipment.equipSlot == 1 && equipment.partSlot == 10) {
            result.setPart(-1, 10);
            writeBits(this.appearanceBits, 10, 0, 0);
        } else if (equipment.equipSlot == 9) {
            byte gender = ItemType.defaultWeaponCode(this.faction);
            writeBits(this.appearanceBits, 1, gender, 0);
        } else if (equipment.equipSlot == 6) {
            byte skillLevel = ItemType.defaultOffhandCode(this.faction);
            writeBits(this.appearanceBits, 2, skillLevel, 0);
        } else if (equipment.equipSlot == 3) {
            writeBits(this.appearanceBits, 15, 0, 0);
            result = Font.fromBits(this.appearanceBits);
        } else {
            result.setPart(-1, (int) equipment.partSlot);
            this.applyItemEffect(equipment);
        }
        result.commit();
        this.setLook(result);
        this.rebuildLook();
        this.setAnimFrame(-1);
        this.setAnimating(false);
        this.updateStats();
        ItemSlot.notifyChanged(this);
    }

    /**
     * Matches on linkId, not questId as findSkillById does.
     */
    public final boolean hasSkillId(int skillId) {
        for (int i = 0; i < this.skills.length; ++i) {
            QuestInfo skill;
            if ((skill = this.skills[i]) != null && skill.linkId == skillId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each setter rebuilds its text label from the new value, so the balances must be changed
     * through these setters to keep the labels in step.
     */
    public final void setSkinCode(int code) {
        this.skinCode = code;
        this.skinText = new StyledText(Draw.formatCode(code), GameContext.textFont);
    }

    public final int getSkinCode() {
        return this.skinCode;
    }

    public final void setHairCode(int code) {
        this.hairCode = code;
        this.hairText = new StyledText(Draw.formatCode(code), GameContext.textFont);
    }

    public final int getHairCode() {
        return this.hairCode;
    }

    public final void setFaceCode(int code) {
        this.faceCode = code;
        this.faceText = new StyledText(Draw.formatCode(code), GameContext.textFont);
    }

    public final int getFaceCode() {
        return this.faceCode;
    }

    /**
     * False when weaponSlot is 0 or below, which includes the -1 that a not-found slot gives, or
     * when no pet is set.
     */
    public final boolean hasActivePet() {
        if (this.weaponSlot <= 0 || this.pet == null) {
            return false;
        }
        return true;
    }

    /**
     * Both tile distances must be within nearRange: with nearRange 3, offset (3, 2) is near and
     * (4, 0) is not.
     */
    public final boolean isNear(Combatant target) {
        if (target == null) {
            return false;
        }
        int dx = Math.abs(target.tileX() - this.tileX());
        int dy = Math.abs(target.tileY() - this.tileY());
        if (dx <= GameContext.nearRange && dy <= GameContext.nearRange) {
            return true;
        }
        return false;
    }

    public final int findConsumableSlot() {
        for (int i = 20; i < 84; ++i) {
            if (this.inventory[i] != null && this.inventory[i].item != null && this.inventory[i].item.isTutorialItem()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks for a scroll whose requiredLevel is exactly 5.
     */
    public final int findSlotOfType5() {
        for (int i = 20; i < 84; ++i) {
            if (this.inventory[i] != null && this.inventory[i].item != null && this.inventory[i].item.isScroll() && this.inventory[i].item.requiredLevel == 5) {
                return i;
            }
        }
        return -1;
    }

    public final int findMarkedSlot() {
        for (int i = 20; i < 84; ++i) {
            if (this.inventory[i] != null && this.inventory[i].item != null && this.inventory[i].item.isMarked()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds one menu entry per distinct bag item id whose item isTask and has bit 2 set in its
     * flags. The entry is labelled with the item's name and its total count across the bag. Ids
     * already in slots are skipped, and each new id is appended to slots, so slots must not be
     * null.
     */
    public final void fillSellList(Vector out, Vector slots) {
        for (int i = 20; i < 84; ++i) {
            Item item;
            ItemSlot itemEntry;
            if ((itemEntry = this.inventory[i]) != null && (item = itemEntry.item).isTask()) {
                Entity task;
                if (((task = (Entity) item).flags & 2) == 0) {
                    continue;
                }
                boolean found = false;
                int typeId = itemEntry.item.id;
                Vector v = slots;
                if (slots == null || v.size() == 0) {
                    found = false;
                } else {
                    for (int j = 0; j < v.size(); ++j) {
                        int v2;
                        if ((v2 = ((Integer) v.elementAt(j)).intValue()) == typeId) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    continue;
                }
                MenuItem slotItem = new MenuItem();
                slotItem.setIcon(itemEntry.item.icon());
                slotItem.setText(new StringBuffer().append(itemEntry.item.name).append(" x ").append(this.countItemsById(itemEntry.item.id)).toString());
                out.addElement(slotItem);
                slots.addElement(new Integer(itemEntry.item.id));
            }
        }
    }

    /**
     * Scans start to end - 1 and stops at the first empty slot, storing the entry there. Before
     * that slot, a stack with the same id and maxStack and room for the whole count absorbs it:
     * count 5 of max 10 takes 4 and becomes 9, but not 6. Stacks beyond the first empty slot are
     * never tried. Returns the slot, or -1 when the range is full or invalid.
     */
    private short insertInto(ItemSlot itemEntry, int start, int end) {
        if (itemEntry == null || start < 0 || end > this.inventory.length) {
            return -1;
        }
        short lastSlot = -1;
        Player player = this;
        int i = start;
        while (i < end) {
            ItemSlot slot;
            if ((slot = player.inventory[i]) == null) {
                lastSlot = (short) i;
                break;
            }
            if (slot.item.id == itemEntry.item.id && slot.item.maxStack == itemEntry.item.maxStack && slot.item.maxStack - slot.count >= itemEntry.count) {
                slot.count += itemEntry.count;
                return (short) i;
            }
            ++i;
        }
        if (lastSlot != -1) {
            player.inventory[lastSlot] = itemEntry;
        }
        return (short) lastSlot;
    }

    /**
     * Quest progress is reported only when the item found a bag slot.
     */
    public final short addItemToBag(ItemSlot itemEntry) {
        short slot;
        if ((slot = this.insertInto(itemEntry, 20, 84)) != -1) {
            this.reportQuestProgress(itemEntry);
        }
        return slot;
    }

    /**
     * Inserts into storage starting at 92, 32 slots per page: with 2 pages that is slots 92-155.
     */
    public final short addPetItem(ItemSlot itemEntry) {
        short start = 92;
        int count = 32 * GameContext.storagePageCount;
        return this.insertInto(itemEntry, start, start + count);
    }

    /**
     * For the same item id, the count is added only when the total fits maxStack; otherwise the
     * slot is left unchanged. Any other slot content is replaced. Null, item-less or zero-count
     * entries are ignored.
     */
    public final void putItem(short slot, ItemSlot itemEntry) {
        if (slot < 0 || slot >= this.inventory.length) {
            return;
        }
        if (itemEntry == null || itemEntry.item == null || itemEntry.count == 0) {
            return;
        }
        if (this.inventory[slot] != null && this.inventory[slot].item.id == itemEntry.item.id) {
            if (itemEntry.item.maxStack >= this.inventory[slot].count + itemEntry.count) {
                this.inventory[slot].count += itemEntry.count;
            }
        } else {
            this.inventory[slot] = itemEntry;
        }
        if (isInBagRange(slot)) {
            this.reportQuestProgress(itemEntry);
        }
    }

    /**
     * Lowers the count by amount through Draw.addClamped with bounds maxStack and 0, and empties
     * the slot when the count reaches 0: count 3 less 2 leaves 1. The old entry is kept so quest
     * progress still knows the item.
     */
    public final void consumeSlot(short slot, byte amount) {
        if (slot < 0 || slot >= this.inventory.length || this.inventory[slot] == null) {
            return;
        }
        ItemSlot oldItem = this.inventory[slot];
        this.inventory[slot].count = (byte) Draw.addClamped(this.inventory[slot].count, -amount, this.inventory[slot].item.maxStack, 0);
        if (this.inventory[slot].count <= 0) {
            this.inventory[slot] = null;
        }
        if (isInBagRange(slot)) {
            this.reportQuestProgress(oldItem);
        }
    }

    /**
     * Only bag slots are cleared here, and quest progress is reported; clearSlot takes any index
     * and reports nothing.
     */
    public final void clearSlotItem(short slot) {
        if (!isInBagRange(slot)) {
            return;
        }
        ItemSlot oldItem = this.inventory[slot];
        this.inventory[slot] = null;
        this.reportQuestProgress(oldItem);
    }

    public final void clearSlot(short slot) {
        if (slot < 0 || slot >= this.inventory.length) {
            return;
        }
        this.inventory[slot] = null;
    }

    public final void setSlotItem(ItemSlot itemEntry, short slot) {
        if (this.inventory == null || slot < 0 || slot >= this.inventory.length) {
            return;
        }
        this.inventory[slot] = itemEntry;
    }

    /**
     * Replaces the look with one built from the current appearanceBits, so bit changes show only
     * after this runs.
     */
    public final void rebuildLook() {
        this.look = Font.fromBits(this.appearanceBits);
    }

    // ---- battle, currency and account members used by the screens ----
    /** Battles fought this session; 0 shows the first-battle guide. */
    public int battleCount;
    /** The shortcut highlighted in battle, -1 = none. */
    public int selectedSlot = -1;
    /** The face drawn in the battle HUD corner. */
    public MenuItem portrait;
    /**
     * Set through setInBattle, which counts finished battles.
     */
    public boolean inBattle;
    private int contribution;
    public Label contribLabel;
    /** The fourth contact list: recipients picked for mail. */
    public ContactMenuScreen contactMenu;

    /**
     * battleCount goes up only on a change from in battle to out of battle; entering a battle
     * rebuilds the portrait.
     */
    public final void setInBattle(boolean on) {
        if (this.inBattle && !on) {
            ++this.battleCount;
        }
        this.inBattle = on;
        if (on) {
            this.buildPortrait();
        }
    }

    /**
     * Without an avatar image the previous portrait is left as it was.
     */
    private void buildPortrait() {
        if (GameContext.avatarImage != null) {
            this.portrait = new MenuItem();
            this.portrait.setIcon(GameContext.avatarImage);
        }
    }

    /** Current attributes back to the base ones (battle buffs are gone), HP/MP within bounds. */
    public final void recalcStats() {
        this.updateStats();
        this.buildPortrait();
    }

    /**
     * The current attributes follow the base ones (worn items add none here); the maximum HP and MP
     * follow physique, wisdom and level (the record carries no maximum), then HP/MP bounds.
     */
    public final void updateStats() {
        this.currentForce = this.baseForce;
        this.currentPhysique = this.basePhysique;
        this.currentWisdom = this.baseWisdom;
        this.currentAgility = this.baseAgility;
        // With physique 2, wisdom 2 and level 1: maxHp = 100 + 8 + 20 = 128 and maxMp = 50 + 6 +
        // 10 = 66.
        this.maxHp = 100 + this.currentPhysique * 4 + this.level * 20;
        this.maxMp = 50 + this.currentWisdom * 3 + this.level * 10;
        super.updateStats();
    }

    /** The combat skill of the worn weapon becomes the current one again. */
    public final void refreshSkills() {
        Equipment weapon = this.getItemAt((short) 2);
        Channel skill = (Channel) GameContext.session.skillTable.get(new Integer(weapon == null ? 0 : weapon.weaponKind));
        if (skill != null) {
            this.currentSkill = skill;
        }
        this.rebuildSkills();
    }

    /** The usable (category 2) item in a bag slot, or null. */
    public final Entity getConsumable(short slot) {
        ItemSlot e = this.getSlot(slot);
        return e != null && e.item instanceof Entity ? (Entity) e.item : null;
    }

    public final int getContribution() {
        return this.contribution;
    }

    /**
     * The label is rebuilt on every set, so it matches the stored value.
     */
    public final void setContribution(int value) {
        this.contribution = value;
        this.contribLabel = new Label(Draw.formatCode(value), GameContext.textFont);
    }

    /** Playing on a quick-registered (trial) account. */
    public static boolean isTrialAccount() {
        // True only when a quick account id exists, is non-empty and equals the current account
        // name.
        return GameContext.quickAccountId != null && GameContext.quickAccountId.length() > 0 && GameContext.quickAccountId.equals(GameContext.accountName);
    }

    /** Activities and stalls are open to the player. */
    public static boolean isShopOpen() {
        return !GameContext.featuresLocked;
    }

    /** Busy: a fight or a scripted scene holds the player (no auto actions). */
    public final void setBusy(boolean on) {
        this.busy = on;
    }

    // The battle screen's names for the bag and pet lookups above.
    public final ItemSlot getItem(short slot) {
        return this.getSlot(slot);
    }

    /**
     * After a battle: stacks that the battle's copy of the player used up (it shares the ItemSlot
     * objects) are emptied here too, and the open item view is told.
     */
    public final void refreshBag() {
        for (int i = 0; i < 188; ++i) {
            if (this.inventory[i] != null && this.inventory[i].count <= 0) {
                this.inventory[i] = null;
            }
        }
        ItemSlot.notifyChanged(this);
    }

    public final void consumeItem(short slot, byte n) {
        this.consumeSlot(slot, n);
    }

    public final ChannelGroup getPet(short slot) {
        return this.getMountAt(slot);
    }

    public final ItemSlot itemAt(int itemId) {
        return this.findItemById(itemId);
    }

    public final short itemIdOf(Item item) {
        return this.findSlotOfItem(item);
    }

    public final Short[] petItemIds() {
        return this.getIdlePetSlots();
    }

    public final Short[] usableItemIds() {
        return this.getSellableSlots();
    }

    public final int petCount() {
        return this.countPets();
    }

    public final boolean hasPet() {
        return this.hasActivePet();
    }

    public final boolean isInParty() {
        return this.inGroup();
    }

    /** Private messages the player may still save (server counter; 0 hides the save option). */
    public int saveQuota;
    /** Anti-addiction state from the server: negative blocks market purchases. */
    public int ageLimit;

    public final int getSaveQuota() {
        return this.saveQuota;
    }

    public final int getAgeLimit() {
        return this.ageLimit;
    }

    // Same as getLook, useItem, findFreeSlot.
    public final Font getLoader() {
        return getLook();
    }

    public final void equip(short slot, ItemPanel source) {
        useItem(slot, source);
    }

    public final short findFreeBagSlot() {
        return findFreeSlot();
    }

    public final void restorePosition(int x, int y, int direction) {
        setNearbyPosition(x, y, direction);
    }

    public final void setLoader(Font look) {
        setLook(look);
    }

    public final void snapshotState() {
        updateStats();
    }

    public final void setSelectedIndex(int frame) {
        setAnimFrame(frame);
    }

    public final void setChanged(boolean on) {
        setAnimating(on);
    }

    public final void rebuild() {
        rebuildLook();
    }

    public final void putSlot(short slot, ItemSlot itemEntry) {
        putItem(slot, itemEntry);
    }

    public final void equipToSlot(short targetSlot, short equipmentSlot, ItemPanel source) {
        useItemById(targetSlot, equipmentSlot, source);
    }

    public final int getMoney() {
        return getFaceCode();
    }

    public final int getPetCount() {
        return countPets();
    }

    public final int getGoldBalance() {
        return getSkinCode();
    }

    public final void clearActivePet() {
        dismissPet();
    }

    public final void useItemAt(short slot, ItemPanel source) {
        useItem(slot, source);
    }
}
