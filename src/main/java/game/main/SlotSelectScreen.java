/*
 * Lets the player pick a battle slot as the target of a skill or a bag item, drawn as a bobbing
 * marker over the owning BattleScreen. The constructor starts the cursor at the battle's chosen
 * slot. Each cursor move goes through refreshSlot, which rebuilds the battle's flash mask for the
 * group of slots the filter mode covers. setState reads the screen data (a kind byte plus a
 * Channel or a bag slot id) to set the hint text, and may jump the cursor to the player's or the
 * companion's slot. Confirming checks frozen state and target rules, may restart the battle clock,
 * then reports result 0 to the listener.
 */
package game.main;

import javax.microedition.lcdui.Graphics;

import unnamed.Actor;
import unnamed.Channel;
import unnamed.Draw;
import unnamed.Entity;
import unnamed.GameContext;
import unnamed.ItemSlot;
import unnamed.Player;
import unnamed.Screen;

final class SlotSelectScreen extends Screen {
    /**
     * Passed with selectedIndex to BattleScreen.computeSlotGroup to get the slots that are flashed
     * and labelled together.
     */
    private byte filterMode;
    /**
     * setState uses 1 for a skill and 2 for a bag item; paint switches the marker to icon 1 when
     * the value is 3.
     */
    private int state;
    /**
     * ownSide picks the marker icon and, in state 1, whether the cursor jumps to an ally; when
     * locked is false, confirming needs a live unit at the slot.
     */
    private boolean ownSide, locked;
    private String hintText;
    /**
     * Battle slot index under the cursor; left and right flip its lowest bit, so slots pair up as
     * 0/1, 2/3 and so on.
     */
    public byte selectedIndex;
    private final BattleScreen owner;
    /** Cycles 0, 1, 2: the bob of the slot marker. */
    private int animFrame;

    public SlotSelectScreen(BattleScreen battle, boolean ownSide, byte filterMode, boolean locked) {
        super(57, true);
        owner = battle;
        selectedIndex = 0;
        this.filterMode = 1;
        this.state = 0;
        this.ownSide = false;
        this.locked = true;
        this.hintText = null;
        id = 57;
        // The arguments are applied before refreshSlot, which needs selectedIndex and filterMode
        // to build the first flash group.
        selectedIndex = battle.findSlot(ownSide);
        this.filterMode = filterMode;
        this.locked = locked;
        this.ownSide = ownSide;
        refreshSlot();
        // refreshSlot moved x and y onto the slot; the screen is then reset to cover the whole
        // canvas from the origin.
        y = 0;
        x = 0;
        setWidth(GameCanvas.mode);
        setHeight(GameCanvas.canvasHeight);
        // it draws only its marker: the battle under it is painted first, not what a menu left
        hidden = true;
        battle.hintIndex = 1;
        setSoftKeys((String) null, "Quay l\u1ea1i");        // "Quay lại"
    }

    public final void setState(int newState) {
        this.state = newState;
        Object[] os;
        short shortValue;
        ItemSlot slot;
        if (this.state == 1) {
            // The data's second entry is the Channel being cast; its description becomes the hint
            // bar text.
            hintText = ((Channel) (os = getParams())[1]).description;
            // In state 1 the cursor moves only when the target is on the own side; state 2 always moves it.
            if (ownSide) {
                if ((owner.playerUnit != null)
                        && !owner.playerUnit.isDead()) {
                    selectedIndex = owner.playerUnit.slot;
                } else if ((owner.companionUnit != null)
                        && !owner.companionUnit.isDead()) {
                    selectedIndex = owner.companionUnit.slot;
                }
            }
        } else if (this.state == 2) {
            // Here the second entry is a Short bag slot id; if the player has no item there, the
            // previous hint text stays.
            shortValue = (Short) (os = getParams())[1];
            if ((slot = GameContext.session.player.getSlot(shortValue)) != null) {
                hintText = slot.item.name;
            }
            // Prefers the player's unit; the companion's slot is used only when the player unit is
            // missing or dead, and if both are, the cursor stays put.
            if ((owner.playerUnit != null)
                    && !owner.playerUnit.isDead()) {
                selectedIndex = owner.playerUnit.slot;
            } else if ((owner.companionUnit != null)
                    && !owner.companionUnit.isDead()) {
                selectedIndex = owner.companionUnit.slot;
            }
        }
    }

    public final void buildLayout() {
    }

    public final void paint(Graphics g, int w, int h) {
        // animFrame runs 0, 1, 2, so the marker's bottom edge sits 3, 2, then 1 pixels above the
        // slot top.
        animFrame = (animFrame + 1) % 3;
        short[] c = owner.slotPosition(selectedIndex);
        if (state == 3) {
            // Anchor 33 is HCENTER | BOTTOM, centring the icon on the slot; state 3 overrides the
            // side choice between icon 0 (enemy side) and icon 2 (own side).
            g.drawImage(BattleScreen.getBattleIcons(owner)[1],
                    c[0] + owner.slotWidth / 2, c[1] - 3 + animFrame, 33);
        } else if (!ownSide) {
            g.drawImage(BattleScreen.getBattleIcons(owner)[0],
                    c[0] + owner.slotWidth / 2, c[1] - 3 + animFrame, 33);
        } else {
            g.drawImage(BattleScreen.getBattleIcons(owner)[2],
                    c[0] + owner.slotWidth / 2, c[1] - 3 + animFrame, 33);
        }
        byte[] bs;
        // Each live unit in the highlighted group gets its name drawn above its head, at the slot
        // top minus the unit's height.
        if ((bs = BattleScreen.computeSlotGroup(filterMode, selectedIndex)) != null) {
            Actor u;
            for (int i = 0; i < bs.length; i++) {
                if (((u = owner.getUnit(bs[i])) != null)
                        && !u.isDead()) {
                    c = owner.slotPosition(bs[i]);
                    Draw.drawBorderedString(g, 0, 16711680, 1, u.name,
                            c[0], c[1] - u.height, 33);
                }
            }
        }
        if (hintText != null) {
            g.setColor(16776960);
            // h is reused as the hint text's bottom edge: one font height above the canvas bottom,
            // and one more line up when the battle shows its own hint; a 320-pixel canvas with a
            // 16-pixel font gives 304.
            h = GameCanvas.canvasHeight
                    - GameContext.font.getHeight();
            if (owner.showHint) {
                h -= Draw.lineHeight;
            }
            g.setColor(7759189);
            g.fillRect(0, h - Draw.lineHeight - 3,
                    GameCanvas.mode, Draw.lineHeight);
            Draw.drawShadowedString(g, 6710886, 16776960,
                    hintText, GameCanvas.centerX,
                    h, 33);
        }
        paintSoftKeys(g);
    }

    private void refreshSlot() {
        // Keeps the screen's position on the selected slot, then rebuilds the flash mask from
        // scratch so the previous group's slots stop flashing.
        short[] c = owner.slotPosition(selectedIndex);
        x = c[0];
        y = c[1];
        BattleScreen.clearFlashMask(owner);
        byte[] bs;
        if ((bs = BattleScreen.computeSlotGroup(filterMode, selectedIndex)) != null) {
            for (int i = 0; i < bs.length; i++) {
                BattleScreen.addFlash(owner, bs[i]);
            }
        }
    }

    private void openIfMatch(int i) {
        // A number key confirms only when it matches the active side's preset slot: the player
        // unit's selectedSlot for side 1, the companion's chosenSlot for side 2; otherwise nothing
        // happens.
        if ((owner.activeSide == 1)
                && (owner.playerUnit.selectedSlot == i)) {
            // Reuses the confirm path, so the frozen and target checks still apply.
            handleKey(1004);
        } else if ((owner.activeSide == 2)
                && (owner.companionUnit.chosenSlot == i)) {
            handleKey(1004);
        }
    }

    public final void handleKey(int key) {
        Actor selected;
        switch (key) {
            case -7:
                // While the attack is not ready this key reports result 9 to the listener;
                // otherwise it does nothing.
                if (!BattleScreen.isAttackReady(owner)) {
                    notifyListener(this, 9);
                    return;
                }
                break;
            case 35:
                BattleScreen.chooseActionFor(owner, 6);
                return;
            case 42:
                // Star and keys 1, 3, 7 and 9 map to preset slots 4, 0, 1, 2 and 3.
                openIfMatch(4);
                return;
            case 50:
            case 1002:
                // BattleScreen computes row changes; every cursor move ends in refreshSlot so the
                // marker and flash group follow.
                selectedIndex = BattleScreen.previousRow(selectedIndex);
                refreshSlot();
                return;
            case 56:
            case 1003:
                selectedIndex = BattleScreen.nextRow(selectedIndex);
                refreshSlot();
                return;
            case 52:
            case 1000:
                // Left and right have the same effect, swapping to the other slot of the pair: 4
                // becomes 5 and 5 becomes 4 whichever key is pressed.
                if (selectedIndex % 2 == 1) {
                    selectedIndex--;
                } else {
                    selectedIndex++;
                }
                refreshSlot();
                return;
            case 1001:
            case 54:
                if (selectedIndex % 2 == 0) {
                    selectedIndex++;
                } else {
                    selectedIndex--;
                }
                refreshSlot();
                return;
            case 49:
                openIfMatch(0);
                return;
            case 48:
                BattleScreen.chooseActionFor(owner, 5);
                return;
            case 51:
                openIfMatch(1);
                return;
            case 1004:
            case 53:
                // An empty slot passes this check; only a frozen unit copy blocks confirming, with
                // a message.
                if (((selected = BattleScreen.getUnitAt(owner.unitCopies,
                        selectedIndex)) == null)
                        || !selected.isFrozen()) {
                    if (isValidTarget(this)) {
                        // When unlocked, the slot must hold a live unit copy, or the key does
                        // nothing.
                        if ((locked)
                                || ((!locked)
                                && ((owner.unitCopies[selectedIndex] != null)
                                && !owner.unitCopies[selectedIndex].isDead()))) {
                            if (BattleScreen.isAttackReady(owner)) {
                                // If the attack is ready, the overlay is ended and the battle
                                // start is moved to 4000 ms before now.
                                BattleScreen.getDialogOverlay(owner).lifetime = 0;
                                owner.countdownStart = System.currentTimeMillis();
                                owner.battleStartTime = owner.countdownStart - 4000L;
                                // restart every unit's action timer from the new battle start
                                for (int k = 0; k < owner.units.length; k++) {
                                    if (owner.units[k] != null) {
                                        owner.units[k].lastTurnTime = owner.battleStartTime;
                                        owner.unitCopies[k].lastTurnTime = owner.battleStartTime;
                                        // Units not on the player's side get their next turn at
                                        // speed * 10 ms after that start; speed 150 gives 1500 ms,
                                        // which is already 2500 ms in the past.
                                        if (!owner.isPlayerSide(owner.units[k])) {
                                            owner.unitCopies[k].nextTurnTime = owner.unitCopies[k].lastTurnTime
                                                    + owner.unitCopies[k].speed * 10;
                                        }
                                    }
                                }
                                GameContext.guideEnabled = false;
                                Player.markPointNoticeShown();
                            }
                            // Result 0 tells the listener a target was chosen, whether or not the
                            // clock was restarted.
                            notifyListener(this, 0);
                            return;
                        }
                        return;
                    }
                } else {
                    GameCanvas.instance.showMessageDefault("T\u1ea1ng th\u00e1i \u0111\u00f3ng b\u0103ng, kh\u00f4ng th\u1ec3 ch\u1ecdn!");
                    return;
                }
                return;
            case 55:
                openIfMatch(2);
                return;
            case 57:
                openIfMatch(3);
                return;
        }
    }

    private static boolean isValidTarget(SlotSelectScreen self) {
        // Kind 1 rejects only a dead unit of kind 4 when the Channel needs a live target; kind 2
        // applies the same rule to the bag item and also rejects an empty slot; other kinds pass.
        Actor target = BattleScreen.getUnitAt(self.owner.unitCopies, self.selectedIndex);
        byte kind;
        Object[] os;
        switch (kind = (Byte) (os = self.getParams())[0]) {
            case 1:
                Channel ch;
                if ((ch = (Channel) os[1]).needsLiveTarget()
                        && (target != null)
                        && (target.kind == 4)
                        && target.isDead()) {
                    return false;
                }
                break;
            case 2:
                if ((target == null)
                        || ((((Entity) (self.owner.playerUnit.getSlot((Short) os[1])).item)
                                .needsLiveTarget())
                        && (target.kind == 4)
                        && target.isDead())) {
                    return false;
                }
                break;
        }
        return true;
    }

    public final void onExit() {
        // Calls super.onHide, not onHide, because onHide here calls back into onExit and would
        // loop.
        super.onHide();
        BattleScreen.clearFlashMask(owner);
    }

    /** The screen's parameters: {Byte kind, Channel skill or Short bag slot}. */
    public final Object[] getParams() {
        return getData();
    }

    public final void onHide() {
        onExit();
    }

    /** The battle screen's name for setState. */
    public final void setActionType(int kind) {
        setState(kind);
    }

    static String setCallback(SlotSelectScreen screen, String text) {
        return clearHintText(screen, text);
    }

    /**
     * The given text is ignored: the hint bar is cleared and null is returned.
     */
    static String clearHintText(SlotSelectScreen screen, String text) {
        screen.hintText = null;
        return null;
    }
}
