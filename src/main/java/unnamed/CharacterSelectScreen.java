/*
 * Shows up to four player characters on a diamond of seats that turns to bring one to the front,
 * and lets the user create, enter or delete a character. reload copies the session's character
 * list into four slots and calls layout, which rebuilds the seat widgets and records their home
 * points in positions. update and handleKey drive animate, which moves the seats for four frames
 * and snaps them home on the fifth. The seats must stay at widget indexes 0 to 3, because
 * readPositions and writePositions address them by index. handleCommand dispatches on the sending
 * screen's id: 34 for this screen, 2 and 4 for its choice dialogs, and 162 for the delete
 * confirmation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

public final class CharacterSelectScreen extends Screen implements CommandListener2, GameListener {
    /**
     * Four slots filled in list order from the session; a null slot is an empty seat that offers
     * character creation.
     */
    private Player[] characters;
    /**
     * seats[i] shows characters[i] and is widget index i.
     */
    private AvatarView[] seats;
    /**
     * Home coordinates of the four diamond points in the order bottom, right, top, left, as set by
     * layout; writing these back snaps the seats at the end of a turn.
     */
    private int[][] positions;
    private DescriptionBox description;
    private CharacterCreator creator;
    private int seatWidth = 50;
    private int seatHeight = 50;
    private int rowGap = 0;
    /**
     * Space kept at the bottom for the description box, which also uses it as its height; layout
     * lowers it on screens under 320 pixels tall.
     */
    private int offsetY = Draw.unit * 5;

    /**
     * Frames per turn: steps 0 to count-2 move the seats and step count-1 snaps them home; because
     * step starts at count, no turn runs until a key starts one.
     */
    private int count = 5;
    private int step = count;
    /**
     * Per-frame movement, derived in layout from the distance between the bottom and right points.
     */
    private int stepX;
    private int stepY;
    /**
     * Index of the character resting at the bottom front point; animate changes it only on the
     * last frame of a turn.
     */
    private int selected = 0;
    private boolean forward = true;
    private int labelOffset = 16;

    private Image cloud1 = null;
    private Image cloud2 = null;
    private Image background = null;
    private Image seatImage = null;

    public CharacterSelectScreen() {
        super(34);
        id = 34;
        titleLabel = new Label("Chọn nhân vật", GameContext.titleFont);
        backgroundColor = 2116168;
        setSoftKeys("OK", "Quay lại");
        background = Draw.loadImage("/bg_char.png");
        cloud1 = Draw.loadImage("/cloud_1.png");
        cloud2 = Draw.loadImage("/cloud_2.png");
        seatImage = Draw.loadImage("/seat.png");
        setCommandListener(this);

        // The arrays are created before reload, which fills them in place through layout.
        characters = new Player[4];
        positions = new int[4][2];
        seats = new AvatarView[4];
        reload();
    }

    public final void layout() {
        widgets.removeAllElements();
        // Inset for the side seats: the width left after both margins and three seats, split four
        // ways, so a 240-wide screen with margin 10 and 50-pixel seats gives (240-20-150)/4 = 17.
        int gap = (getWidth() - (margin << 1) - seatWidth * 3) / 4;
        // Height left after the header, two seats, the bottom space and 8 pixels; it is quartered
        // below to give the gap between rows.
        rowGap = getHeight() - Screen.headerHeight - (seatHeight << 1) - offsetY - 8;

        // Short screens get a smaller bottom space and keep back 20 pixels, so rowGap is
        // recomputed with both.
        if (getHeight() < 320) {
            offsetY = Draw.unit << 1;
            rowGap = getHeight() - Screen.headerHeight - (seatHeight << 1) - offsetY - 20;
        }

        rowGap /= 4;
        // The seats are added first so they take widget indexes 0 to 3; the description box
        // follows at index 4.
        for (int idx = 0; idx < characters.length; idx++) {
            seats[idx] = new AvatarView(characters[idx]); seats[idx].visible = false;
            seats[idx].setWidth(seatWidth);
            seats[idx].setHeight(seatHeight);
            addWidget(seats[idx]);
        }

        // Y of the top point; labelOffset lifts the whole diamond.
        int baseY = Screen.headerHeight + rowGap - labelOffset;
        seats[0].x = (getWidth() - seatWidth) / 2;
        // The bottom point lies one seat height plus one gap below the top point, and the side
        // points lie halfway between.
        seats[0].y = baseY + seatHeight + rowGap;
        positions[0][0] = seats[0].x;
        positions[0][1] = seats[0].y;

        seats[1].x = (getWidth() + seatWidth) / 2 + gap;
        seats[1].y = baseY + (seatHeight + rowGap) / 2;
        positions[1][0] = seats[1].x;
        positions[1][1] = seats[1].y;

        seats[2].x = (getWidth() - seatWidth) / 2;
        seats[2].y = baseY;
        positions[2][0] = seats[2].x;
        positions[2][1] = seats[2].y;

        seats[3].x = margin + gap;
        seats[3].y = baseY + (seatHeight + rowGap) / 2;
        positions[3][0] = seats[3].x;
        positions[3][1] = seats[3].y;

        // The bottom-to-right move is spread over count-1 frames, so a horizontal distance of 80
        // with count 5 gives stepX 20; any remainder from the division is removed by the snap on
        // the last frame.
        stepX = (seats[1].x - seats[0].x) / (count - 1);
        stepY = (seats[0].y - seats[1].y) / (count - 1);

        description = new DescriptionBox();
        // Widths from 200 to 239 keep the DescriptionBox's own width.
        if (getWidth() < 200) {
            description.setWidth(160);
        } else if (getWidth() == 240) {
            description.setWidth(180);
        } else if (getWidth() >= 240) {
            description.setWidth(200);
        }

        description.x = (getWidth() - description.getWidth()) / 2;
        // The box sits above the bottom space, and its height equals offsetY.
        description.y = getHeight() - rowGap - offsetY - labelOffset;
        description.setHeight(offsetY);
        addWidget(description);
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        GameCanvas.fillBackground(graphics, 14607335);

        // GameCanvas.mode is used here as the screen width; the background image is tiled along
        // the bottom edge until it is covered.
        for (int idx = 0; idx < GameCanvas.mode; idx += background.getWidth())
            graphics.drawImage(background, idx, GameCanvas.canvasHeight, Graphics.BOTTOM | Graphics.LEFT);

        // GameCanvas.height serves as a shared cloud scroll offset that moves one pixel left per
        // paint and wraps to 0 once it passes minus one screen width.
        if (--GameCanvas.height < -GameCanvas.mode) GameCanvas.height = 0;

        // Each cloud row is drawn twice, one width apart, so the second copy fills the space the
        // first one leaves; on a 240-wide screen at offset -100 the copies start at -100 and 140.
        for (int idx = 0; idx < 2; idx++) {
            int base = idx * GameCanvas.mode;
            graphics.drawImage(cloud1, base + GameCanvas.height, GameCanvas.canvasHeight / 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(cloud1, base + GameCanvas.centerX + GameCanvas.height, GameCanvas.canvasHeight / 6, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(cloud1, base + GameCanvas.mode + GameCanvas.height, GameCanvas.canvasHeight / 4, Graphics.TOP | Graphics.RIGHT);
        }

        // A seat image sits under each avatar, centred and raised 12 pixels into its bottom edge.
        for (int idx = 0; idx < 4; idx++)
            graphics.drawImage(seatImage, seats[idx].x + seats[idx].getWidth() / 2,
                               seats[idx].y + seats[idx].getHeight() - 12, Graphics.TOP | Graphics.HCENTER);

        Draw.drawBorder(graphics, description.x - 4, description.y - 4,
                        description.getWidth() + 8, description.getHeight() + 8, Draw.frameColor);

        // The seat opposite the selected one is drawn first, the selected one last.
        int front = (selected + 2) % 4;
        seats[front].draw(graphics);

        // With selected 1, front is 3 and the order is 3, 0, 2, 1; the selected seat rests at the
        // bottom point and its opposite at the top, so this paints from back to front.
        for (int idx = 0; idx < 4; idx++) {
            if (idx == front || idx == selected) continue;
            seats[idx].draw(graphics);
        }

        seats[selected].draw(graphics);

        // These clouds are drawn after the seats so they pass in front of them.
        for (int idx = 0; idx < 2; idx++) {
            int offset = idx * GameCanvas.mode;
            graphics.drawImage(cloud2, offset + (GameCanvas.mode << 1) / 3 + GameCanvas.height, GameCanvas.canvasHeight / 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(cloud2, offset + GameCanvas.centerX / 4 + GameCanvas.height, GameCanvas.canvasHeight / 10, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(3370351);
        graphics.drawLine(0, 0, 0, GameCanvas.canvasHeight);
        graphics.drawLine(GameCanvas.mode - 1, 0, GameCanvas.mode - 1, GameCanvas.canvasHeight);
        graphics.setColor(2777183);
        graphics.drawLine(2, 0, 2, GameCanvas.canvasHeight);
        graphics.drawLine(GameCanvas.mode - 3, 0, GameCanvas.mode - 3, GameCanvas.canvasHeight);

        // The logo's bottom edge lands at baseY + seatHeight + rowGap, the home top of the bottom
        // seat.
        if (GameContext.logo != null)
            graphics.drawImage(GameContext.logo, getWidth() / 2,
                              Screen.headerHeight + rowGap + seatHeight + rowGap - labelOffset,
                              Graphics.HCENTER | Graphics.BOTTOM);

        // The description, soft keys and title are painted last so they stay above the clouds.
        description.draw(graphics);
        paintSoftKeys(graphics);
        drawOverlay(graphics);
    }

    public final void update() {
        animate();
    }

    public final void animate() {
        // The description box is updated every frame, whether or not a turn is running.
        description.update();
        boolean forward = this.forward;
        CharacterSelectScreen self = this;

        // Moves the seats one step per frame until the rotation is complete.
        if (step < self.count) {
            if (forward) {
                // On the last frame the next character becomes selected and every seat snaps to
                // its home point, so rounding drift from the steps never builds up.
                if (self.step == self.count - 1) {
                    self.selected = (self.selected + 1) % 4;
                    self.select(self.selected);
                    self.writePositions(self.selected, self.positions);
                    self.updateDescription();
                } else {
                    // pos[k] is the seat k places after selected: bottom moves toward left, right
                    // toward bottom, top toward right and left toward top, which brings the right
                    // seat to the front.
                    int[][] pos;
                    (pos = self.readPositions(self.selected))[0][0] -= self.stepX;
                    pos[0][1] -= self.stepY;
                    pos[1][0] -= self.stepX;
                    pos[1][1] += self.stepY;
                    pos[2][0] += self.stepX;
                    pos[2][1] += self.stepY;
                    pos[3][0] += self.stepX;
                    pos[3][1] -= self.stepY;
                    self.writePositions(self.selected, pos);
                }
            } else {
                if (self.step == self.count - 1) {
                    // Adding 4 before the modulo keeps the index at 3 when selected is 0, since
                    // Java's % would give -1.
                    self.selected = (self.selected - 1 + 4) % 4;
                    self.select(self.selected);
                    self.writePositions(self.selected, self.positions);
                    self.updateDescription();
                } else {
                    // This mirrors the forward move: bottom goes toward right, right toward top,
                    // top toward left and left toward bottom, which brings the left seat to the
                    // front.
                    int[][] pos;
                    (pos = self.readPositions(self.selected))[0][0] += self.stepX;
                    pos[0][1] -= self.stepY;
                    pos[1][0] -= self.stepX;
                    pos[1][1] -= self.stepY;
                    pos[2][0] -= self.stepX;
                    pos[2][1] += self.stepY;
                    pos[3][0] += self.stepX;
                    pos[3][1] += self.stepY;
                    self.writePositions(self.selected, pos);
                }
            }
            // step reaches count after the snap frame, which ends the turn and lets keys through
            // again.
            self.step++;
        }
    }

    public final void handleKey(int key) {
        // Every key press also advances a running turn by one frame, and keys are ignored until
        // the turn ends.
        update();
        if (count != step) return;

        // 52, 53 and 54 are the MIDP key codes for 4, 5 and 6; events 9 and 0 are the commands
        // handled under screen id 34.
        switch (key) {
            case -7:
                fire(this, 9);
                return;
            case -6:
            case 53:
            case 1004:
                fire(this, 0);
                return;
            case 52:
            case 1000:
                // Starting a turn only sets the direction and resets step; animate does the
                // moving.
                forward = true;
                step = 0;
                return;
            case 54:
            case 1001:
                forward = false;
                step = 0;
                return;
        }
    }

    // Positions are ordered starting from the seat at index start, wrapping around.
    private void writePositions(int start, int[][] pos) {
        // Widget start+k, wrapping past 3, gets pos[k], so with start 3 widget 3 takes pos[0] and
        // widgets 0, 1 and 2 take pos[1] to pos[3]; the description at index 4 is not touched.
        for (int idx = start; idx < 4; idx++) {
            Widget widget;
            (widget = (AvatarView)widgets.elementAt(idx)).x = pos[idx - start][0];
            widget.y = pos[idx - start][1];
        }
        int rest = 4 - start;
        for (int idx = 0; idx < start; idx++) {
            Widget widget;
            (widget = (AvatarView)widgets.elementAt(idx)).x = pos[rest + idx][0];
            widget.y = pos[rest + idx][1];
        }
    }

    private int[][] readPositions(int start) {
        // Inverse of writePositions: a new array in which pos[k] is the current point of seat
        // (start+k) mod 4, ready to be changed and written back.
        int[][] pos = new int[4][2];
        for (int idx = start; idx < 4; idx++) {
            Widget widget = (AvatarView)widgets.elementAt(idx);
            pos[idx - start][0] = widget.x;
            pos[idx - start][1] = widget.y;
        }
        int rest = 4 - start;
        for (int idx = 0; idx < start; idx++) {
            Widget widget = (AvatarView)widgets.elementAt(idx);
            pos[rest + idx][0] = widget.x;
            pos[rest + idx][1] = widget.y;
        }
        return pos;
    }

    private void updateDescription() {
        // An empty slot or an index outside the array shows the prompt to create a new character.
        if (selected >= 0 && selected < characters.length && characters[selected] != null) {
            Player player = characters[selected];
            description.setText(player.buildInfoText());
        } else {
            description.setText("Nhấn nút OK để tạo nhân vật mới");
        }
    }

    public final void onCommand(Screen screen, Widget target, int command) {
        handleCommand(screen, target, command);
    }

    public final void handleCommand(Screen screen, Widget target, int command) {
        if (screen == null) return;

        switch (screen.id) {
            case 2:
            case 4:
                ChoiceDialog choice = (ChoiceDialog)screen;
                CharacterSelectScreen self = this;
                choice.close();

                String text = choice.getSelectedText();
                Object payload = choice.getSelectedItem();
                // A null text or the back button does nothing more, because the dialog is already
                // closed.
                if (text == null || text.equals("Quay lại")) return;

                if (text.equals("Nhân vật mới")) {
                    // The creator is kept so that handleEvent can close it after the list is
                    // refreshed.
                    self.creator = new CharacterCreator(self);
                    self.creator.show();
                } else if (text.equals("Vào trò chơi") && payload != null && payload instanceof Player) {
                    GameContext.session.player = (Player)payload;
                    GameCanvas.sendCommand((byte)19);
                } else if (text.equals("Xóa nhân vật") && payload != null && payload instanceof Player) {
                    // Only the second button carries the player, so case 162 acts only when the
                    // user confirms.
                    String[] buttons = { "Quay lại", "OK để xóa" };
                    Object[] values = { null, payload };
                    Screen dialog;
                    (dialog = new ChoiceDialog(162, "Xóa nhân vật, bạn chắc chắn  muốn xóa?", buttons, values, true)).attach(self);
                    dialog.show();
                }
                return;
            case 34:
                int cmd = command;
                self = this;
                // Event 9 from handleKey fetches a message with a blocking call and then sends
                // command 6.
                if (cmd == 9) {
                    Message message;
                    Navigator.fetchBlocking(message = GameContext.createMessage());
                    GameCanvas.sendCommand((byte)6);
                    return;
                }

                // This local Player shares the field's name; self.selected is still the int index.
                Player selected;
                if ((selected = self.characters[self.selected]) == null) {
                    String[] buttons = { "Nhân vật mới", "Quay lại" };
                    Screen dialog;
                    (dialog = new ChoiceDialog(2, buttons, true)).attach(self);
                    dialog.show();
                    return;
                }

                String[] buttons = { "Vào trò chơi", "Quay lại", "Xóa nhân vật" };
                // The values line up with the buttons: enter and delete carry the player, and back
                // carries null.
                Object[] values = { selected, null, selected };
                Screen dialog;
                (dialog = new ChoiceDialog(4, buttons, values, true)).attach(self);
                dialog.show();
                return;
            case 162:
                choice = (ChoiceDialog)screen;
                self = this;
                choice.close();

                // A payload is present only for the confirming button; the delete action is bound
                // to this screen, sent, and the session player is then set to that payload.
                if ((payload = choice.getSelectedItem()) != null && payload instanceof Player) {
                    Action action;
                    GameContext.bindAction(action = Action.deleteRole(((Player)payload).id), self);
                    GameCanvas.instance.sendAction(true, action);
                    GameContext.session.player = (Player)payload;
                }
                return;

        }
    }

    public final void onDismiss(Screen screen) {
        dismiss(screen);
    }

    public final void dismiss(Screen screen) {
        // Only dismissing this screen itself fetches a message first; any screen passed in is
        // closed.
        if (screen == this) {
            Message message;
            Navigator.fetchBlocking(message = GameContext.createMessage());
        }
        screen.close();
    }

    public final void handleEvent(Action action) {
        switch (action.type) {
            case 5:
            case 19:
                // A refreshed list stops any turn in progress, rebuilds the seats and closes the
                // creator if one is open.
                step = count;
                reload();
                if (creator != null) {
                    creator.close();
                    creator = null;
                }
                break;
        }
    }

    private void reload() {
        widgets.removeAllElements();
        characters = new Player[4];
        // The session list is refreshed before it is read; only its first four entries are shown,
        // each turned to direction 0.
        GameContext.refreshCharacters(GameContext.session.characterList);
        Vector characterList;
        if ((characterList = GameContext.session.characterList) != null && characterList.size() > 0) {
            for (int idx = 0; idx < characters.length && characterList.size() > idx; idx++) {
                characters[idx] = (Player)characterList.elementAt(idx);
                characters[idx].setDirection(0);
            }
        }

        // The selection returns to the first slot before layout rebuilds the seats at their home
        // points.
        selected = 0;
        layout();
        updateDescription();
    }

    // Same as setFocus(int) / notifyListener.
    public final void select(int i) {
        setFocus(i);
    }

    public final void fire(Widget source, int event) {
        notifyListener(source, event);
    }


    public final void drawOverlay(Graphics g) {
        paintTitle(g);
    }
}
