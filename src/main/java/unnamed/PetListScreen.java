/*
 * Shows the player's pets in a list, with a preview sprite and four read-only info rows for the
 * selected pet, and turns menu choices into pet actions. The constructor fills the list from the
 * player's pet slots. build lays out the widgets, and refreshDetails rewrites the preview and rows
 * whenever the selection may have changed: after key moves, list changes, refocus or a rename
 * reply. onCommand receives this screen's commands, the pet menu, both confirm dialogs and the
 * input-box results. Requests go out through GameCanvas.sendAction, and the rename reply returns
 * through handleEvent to onResult, which updates the pet's name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import game.main.MainMIDlet;

public final class PetListScreen extends Screen implements ActionListener, CommandListener2, GameListener {
  /**
   * Preview of the selected pet's sprite; refreshDetails swaps its sprite and recomputes its
   * height.
   */
  private AvatarView petInfoList;
  private ItemList petList;
  /**
   * Four disabled buttons used only as text rows, in order name, grade, tiredness and rating,
   * filled by refreshDetails.
   */
  private ActionButton[] infoLabels;
  /**
   * Count shown in the footer. It is read from the player at construction and then only
   * decremented here when a pet is released; it is not recounted from the list.
   */
  private int petCount;
  private int gap;
  /**
   * Height of one info row, four pixels taller than a text line.
   */
  private int rowHeight;
  /**
   * Three rows of three labels handed to GameMenuScreen. The pet-menu branch of onCommand compares
   * the chosen button's text with these same strings, so a label changed here must also change
   * there.
   */
  private String[][] menuItems;

  public PetListScreen() {
    super(134);
    this.petInfoList = null;
    this.petList = new ItemList();
    this.infoLabels = new ActionButton[4];
    this.petCount = 0;
    this.gap = 2;
    this.rowHeight = Draw.lineHeight + 4;
    this.menuItems = new String[][] {
      new String[] {
        "T\u00fai", "T\u00e0i s\u1ea3n", "\u0110\u1ed5i t\u00ean"
      }, new String[] {
        "K\u1ef9 n\u0103ng", "T\u1ea5n c\u00f4ng", "T\u0103ng c\u01b0\u1eddng"
      }, new String[] {
        "T\u0103ng", "H\u1ee7y b\u1ecf", "Hu\u1ef7"
      }
    };
    this.titleLabel = new Label("Danh s\u00e1ch Pet", GameContext.titleFont);
    this.setCommands("Menu", "Quay l\u1ea1i");
    // pet slots start at 84
    short i = 84;

    // Each slot in the range is tried and empty ones are skipped, so the list follows slot order
    // with no gaps.
    while (i < 84 + GameContext.maxPets) {
      ChannelGroup pet;
      if ((pet = GameContext.session.player.getPet(i)) != null) {
        this.petList.add(pet);
      }
      i++;
    }
    // build runs after the list is filled because it ends with refreshDetails, which reads the
    // current selection.
    this.build();
    this.setCommandListener(this);
    this.petCount = GameContext.session.player.getPetCount();
  }

  /**
   * Lays out the screen from top to bottom, starting one gap below the header: the preview box at
   * the left margin, four info rows stacked beside it, and the pet list filling the remaining
   * height. The running value ride advances by rowHeight plus gap per row. With rowHeight 16 and
   * gap 2 the rows sit at offsets 0, 18, 36 and 54, and the list starts 72 + 4 pixels below the
   * first row.
   */
  public final void build() {
    int y = Screen.headerHeight + this.gap;
    int ride = y + this.gap;
    this.petInfoList = new AvatarView((EffectSprite) null);
    this.petInfoList.showBorder = false;
    this.petInfoList.x = this.margin;
    this.petInfoList.y = ride;
    // Preview width is a quarter of the screen width but never below 100 pixels: a width of 480
    // gives 120, and 320 gives 100.
    this.petInfoList.setWidth(this.getWidth() / 4 > 100 ? this.getWidth() / 4 : 100);
    // Four rows plus the three gaps between them, so the box matches the stacked info rows;
    // 16-pixel rows and 2-pixel gaps give 70.
    this.petInfoList.setHeight((this.rowHeight << 2) + this.gap * 3);
    this.addWidget(this.petInfoList);
    this.infoLabels[0] = new ActionButton("T\u00ean");
    this.infoLabels[0].setEnabled(false);
    this.infoLabels[0].x = this.petInfoList.x + this.petInfoList.getWidth() + 2;
    this.infoLabels[0].y = ride;
    // The row width leaves the same margin on the right that the preview has on the left; rows 1
    // to 3 reuse row 0's x, which is the same value.
    this.infoLabels[0].setWidth(this.getWidth() - this.infoLabels[0].x - this.petInfoList.x);
    this.infoLabels[0].setHeight(this.rowHeight);
    this.addWidget(this.infoLabels[0]);
    ride += this.infoLabels[0].getHeight() + this.gap;
    this.infoLabels[1] = new ActionButton("C\u1ea5p:");
    this.infoLabels[1].setEnabled(false);
    this.infoLabels[1].x = this.petInfoList.x + this.petInfoList.getWidth() + 2;
    this.infoLabels[1].y = ride;
    this.infoLabels[1].setWidth(this.getWidth() - this.infoLabels[0].x - this.petInfoList.x);
    this.infoLabels[1].setHeight(this.rowHeight);
    this.addWidget(this.infoLabels[1]);
    ride += this.infoLabels[1].getHeight() + this.gap;
    this.infoLabels[2] = new ActionButton("M\u1ec7t m\u1ecfi");
    this.infoLabels[2].setEnabled(false);
    this.infoLabels[2].x = this.petInfoList.x + this.petInfoList.getWidth() + 2;
    this.infoLabels[2].y = ride;
    this.infoLabels[2].setWidth(this.getWidth() - this.infoLabels[0].x - this.petInfoList.x);
    this.infoLabels[2].setHeight(this.rowHeight);
    this.addWidget(this.infoLabels[2]);
    ride += this.infoLabels[2].getHeight() + this.gap;
    this.infoLabels[3] = new ActionButton("C\u1ea5p mang theo");
    this.infoLabels[3].setEnabled(false);
    this.infoLabels[3].x = this.petInfoList.x + this.petInfoList.getWidth() + 2;
    this.infoLabels[3].y = ride;
    this.infoLabels[3].setWidth(this.getWidth() - this.infoLabels[0].x - this.petInfoList.x);
    this.infoLabels[3].setHeight(this.rowHeight);
    this.addWidget(this.infoLabels[3]);
    ride += this.infoLabels[3].getHeight() + this.gap;
    // The list is inset 4 pixels beyond the margin on both sides; paint draws its frame 6 pixels
    // wider than that on each side.
    this.petList.x = this.margin + 4;
    this.petList.y = ride + 4;
    this.petList.setWidth(this.getWidth() - (this.petList.x << 1));
    // The list takes whatever height remains between the info rows and Widget.bottomGap.
    this.petList.setHeight(this.getHeight() - ride - Widget.bottomGap - 4);
    this.addWidget(this.petList);
    this.petList.setListener(this);
    this.setFocus(this.petList);
    this.refreshDetails();
  }

  /**
   * Rebuilds the preview and info rows from the list's current selection. With nothing selected,
   * the sprite is cleared and the rows fall back to the bare captions that build set.
   */
  private void refreshDetails() {
    ChannelGroup pet;
    if ((pet = (ChannelGroup)this.petList.getSelected()) == null) {
      this.petInfoList.sprite = null;
      this.infoLabels[0].setText("T\u00ean");
      this.infoLabels[1].setText("C\u1ea5p:");
      this.infoLabels[2].setText("M\u1ec7t m\u1ecfi");
      this.infoLabels[3].setText("C\u1ea5p mang theo");
    } else {
      EffectSprite sprite;

      (sprite = new EffectSprite(Font.loadImage(pet.modelId))).getAnimation().start();
      sprite.setLoop(false);
      this.petInfoList.sprite = sprite;
      this.petInfoList.refresh();
      // With H as the four-row block height, the box height becomes H minus half of (H -
      // frameHeight). H 70 with a 40-pixel frame gives 70 - 15 = 55. A frame taller than H makes
      // the subtracted half negative, so the box grows: a 90-pixel frame gives 80.
      this.petInfoList.setHeight((this.rowHeight << 2) + this.gap * 3 - ((this.rowHeight << 2) + this.gap * 3 - sprite.frameHeight) / 2);
      this.infoLabels[0].setText("" + pet.name);
      this.infoLabels[1].setText("C\u1ea5p:" + ChannelGroup.describeGrade(pet.grade));
      this.infoLabels[2].setText("M\u1ec7t m\u1ecfi:" + pet.tiredness);
      this.infoLabels[3].setText("\u0110\u00e1nh gi\u00e1:" + pet.rating);
    }
  }

  /**
   * Draw order matters: background and title first, then the list frame so the children paint over
   * it, then the footer, and the pet count last so nothing covers it.
   */
  public final void paint(Graphics g, int offsetX, int offsetY) {
    this.paintBackground(g);
    this.paintTitle(g);
    Draw.drawFrame(g, offsetX + this.petList.x - 6, offsetY + this.petList.y - 4, this.petList.getWidth() + 12, this.petList.getHeight() + 4, Draw.frameColor);
    this.paintChildren(g, offsetX, offsetY);
    this.paintFooter(g);
    g.setColor(16776960);
    // Anchor 33 is Graphics.HCENTER | BOTTOM, so the count is centred horizontally with its bottom
    // on the canvas's bottom edge.
    g.drawString("S\u1ed1 l\u01b0\u1ee3ng:" + this.petCount + "/" + GameContext.maxPets, GameCanvas.centerX, GameCanvas.canvasHeight, 33);
  }

  public final void handleKey(int keyCode) {
    // The base handler runs first, so any selection change it makes is already in place when
    // refreshDetails reads it.
    super.handleKey(keyCode);

    switch (keyCode) {
    // 50 and 56 are MIDP's KEY_NUM2 and KEY_NUM8 codes; together with 1002 and 1003, these are the
    // keys after which the details are redrawn.
    case 50:
    case 56:
    case 1002:
    case 1003:
      this.refreshDetails();
      break;
    }
  }

  /**
   * Routes every callback by id and by source screen. Ids 4 and 5 both restore GameCanvas as the
   * current display, and 4 also takes the text from InputBox. Ids 0, 8 and 9 are this screen's own
   * commands. Screen ids 205 and 61 are the choice dialogs opened below, and 39 is a
   * GameMenuScreen, as its cast shows.
   */
  public final void onCommand(Screen screen, Widget widget, int id) {
    Action action;

    if (id == 4) {
      MainMIDlet.display.setCurrent(GameCanvas.instance);
      String name;
      // Blank or whitespace-only input is refused before the cost check; the name is trimmed again
      // when it is sent.
      if ((name = InputBox.getText()) == null || name.trim().equals("")) {
        GameCanvas.instance.showMessageDefault("T\u00ean con v\u1eadt c\u01b0ng kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng!");
        return;
      }
      // The rename price is guildCosts[3][0], the same entry quoted in the confirm message; a gold
      // balance below it stops the request.
      int price = GameContext.guildCosts[3][0];
      if (GameContext.session.player.getGoldBalance() < price) {
        GameCanvas.instance.showMessageDefault("\u6539\u540d\u9700\u8981\u5143\u5b9d" + price + "Ti\u1ec1n b\u1ea1n kh\u00f4ng \u0111\u1ee7!");
        return;
      }
      Combatant pet = (ChannelGroup)this.petList.getSelected();
      // The request names the pet by its player slot, looked up from the pet id, not by its
      // position in the list.
      short slot = GameContext.session.player.findSlot(pet.id);
      // Queued with this screen as listener before sending, so the matching action can be routed
      // back to this screen's handleEvent.
      GameContext.queueAction(action = Action.renamePet(slot, name.trim()), this);
      GameCanvas.instance.sendAction(true, action);
      return;
    }
    if (id == 5) {
      MainMIDlet.display.setCurrent(GameCanvas.instance);
      return;
    }
    // Ids 0 and 8 open the pet menu only when a pet is selected; id 9 closes this screen.
    if (screen == this) {
      switch (id) {
      case 0:
      case 8:
        ChannelGroup pet;
        if ((pet = (ChannelGroup)this.petList.getSelected()) != null) {
          GameMenuScreen menu = new GameMenuScreen(this.menuItems);
          menu.blocking = false;
          menu.drawFrame = true;
          menu.showTabs = false;
          menu.setListener(this);
          menu.show();
        }
        break;
      case 9:
        this.close();
        break;
      }  }
    // Dispatch on the sending screen's id. The dialogs opened below set this screen as their
    // listener, which is how their choices arrive here.
    switch (screen.id) {
    case 205:
      ChoiceDialog dialog;

      (dialog = (ChoiceDialog)screen).close();
      String choice;
      // The dialog is closed before its choice is read. Nothing more happens without a choice, or
      // when the choice matches this screen's second command label. Otherwise a rename input box
      // with this screen as listener becomes the current display.
      if ((choice = dialog.getSelectedText()) == null || choice.equals("Quay l\u1ea1i")) {
        break;
      }
      GameCanvas.instance.dialog = InputBox.createInputBox(this, "\u0111\u1ed5i t\u00ean pet", "thay \u0111\u1ed5i cho t\u00ean con v\u1eadt c\u01b0ng c\u1ee7a b\u1ea1n (8 t\u1eeb)", "", 8, 0);
      MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
      break;
    // Release confirm: only the OK label acts.
    case 61:
      (dialog = (ChoiceDialog)screen).close();
      if ((choice = dialog.getSelectedText()) == null || choice.equals("Hu\u1ef7")) {
        break;
      }
      if (choice.equals("OK")) {
        Combatant pet = (ChannelGroup)this.petList.getSelected();
        short slot = GameContext.session.player.findSlot(pet.id);
        // Releasing the active pet first clears it from the player and zeroes weaponSlot, so the
        // recall branch no longer treats it as deployed.
        if (pet == GameContext.session.player.pet) {
          GameContext.session.player.clearActivePet();
          GameContext.session.player.weaponSlot = 0;
        }
        // The list, details and count are updated here right away. sendAction gets false in this
        // case, unlike the true passed for rename and deploy.
        this.petList.remove(pet);
        this.refreshDetails();
        this.petCount--;
        action = Action.releasePet(slot, (short)-1, (byte)1);
        GameCanvas.instance.sendAction(false, action);
      }
      break;
    case 39:
      // Id 9 from the menu just closes it without acting.
      if (id == 9) {
        screen.close();
        return;
      }
      GameMenuScreen menuScreen = (GameMenuScreen)screen;
      menuScreen.close();
      // The focused button's text is the chosen label, matched against the menuItems strings
      // below.
      choice = ((ActionButton)menuScreen.getFocused()).getText();
      ChannelGroup pet;
      // Nothing happens without a selected pet, or when the chosen label matches this screen's
      // second command label.
      if ((pet = (ChannelGroup)this.petList.getSelected()) != null && choice != null && !choice.equals("Quay l\u1ea1i")) {
        Screen options;

        if (choice.equals("T\u00e0i s\u1ea3n")) {
          options = new PetAssetScreen(pet);
          options.show();
          return;
        }
        if (choice.equals("K\u1ef9 n\u0103ng")) {
          options = new PetSkillScreen(pet);
          options.show();
          return;
        }
        if (choice.equals("T\u0103ng")) {
          GameCanvas.instance.showStatPoints(pet);
          return;
        }
        if (choice.equals("T\u00fai")) {
          options = new BagScreen(pet);
          options.show();
          return;
        }
        // Enhancing is refused for the pet currently set as player.pet.
        if (choice.equals("T\u0103ng c\u01b0\u1eddng")) {
          if (pet == GameContext.session.player.pet) {
            GameCanvas.instance.showMessageDefault("V\u1eadt nu\u00f4i kh\u00f4ng th\u1ec3 ch\u01a1i \u0111\u01b0\u1ee3c t\u0103ng c\u01b0\u1eddng!");
          } else {
            options = new PetEnhanceScreen(pet);
            options.show();
          }
        } else {
          if (choice.equals("T\u1ea5n c\u00f4ng")) {
            // Deploying is allowed only when the selected pet is not already the active one,
            // compared by id. The checks then run in order (level, dead, tired), and the first one
            // that fails shows its message.
            if (GameContext.session.player.pet == null || pet.id != GameContext.session.player.pet.id) {
              pet = (ChannelGroup)this.petList.getSelected();
              if (pet != null) {
                // The pet's rating must not exceed the player's level: rating 30 is refused at
                // level 29 and accepted at level 30.
                if (pet.rating > GameContext.session.player.level) {
                  GameCanvas.instance.showMessageDefault("C\u1ea5p b\u1ea1n kh\u00f4ng \u0111\u1ee7! c\u1ea7n \u0111\u1ea1t c\u1ea5p " + pet.rating + "C\u1ea5p \u0111\u1ee7 \u0111\u1ec3 c\u1ea7m \u0111\u01b0\u1ee3c pet!");
                } else {
                  if (pet.isDead()) {
                    GameCanvas.instance.showMessageDefault("Pet \u0111\u00e3 ch\u1ebft! Kh\u00f4ng th\u1ec3 ch\u01a1i!");
                    return;
                  }
                  if (pet.isTired()) {
                    GameCanvas.instance.showMessageDefault("Pet m\u1ec7t m\u1ecfi! Kh\u00f4ng th\u1ec3 ch\u01a1i!");
                    return;
                  }
                  short slot = GameContext.session.player.findSlot(pet.id);
                  action = Action.deployPet(slot);
                  GameCanvas.instance.sendAction(true, action);
                }
              }
              return;
            }
            GameCanvas.instance.showMessageDefault("v\u1eadt nu\u00f4i \u0111\u00e3 \u0111\u01b0\u1ee3c ch\u1eefa!");
            return;
          }
          if (choice.equals("H\u1ee7y b\u1ecf")) {
            if (GameContext.session.player.pet != null && pet.id == GameContext.session.player.pet.id) {
              // Recall sends the same deployPet action with the active pet's weaponSlot negated;
              // for example, 86 becomes -86.
              short slot = (short)(-GameContext.session.player.weaponSlot);
              action = Action.deployPet(slot);
              GameCanvas.instance.sendAction(true, action);
            } else {
              GameCanvas.instance.showMessageDefault("Pet kh\u00f4ng chi\u1ebfn \u0111\u1ea5u, kh\u00f4ng th\u1ec3 n\u00e2ng c\u1ea5p!");
            }
          } else {
            // Release and rename only open a confirm dialog here; the actual work runs when that
            // dialog answers as screen id 61 or 205 above.
            if (choice.equals("Hu\u1ef7")) {
              String message = "B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn lo\u1ea1i b\u1ecf?";
              String[] labels = new String[] { "OK", "Hu\u1ef7" };
              Screen confirmDialog = new ChoiceDialog(61, message, labels, null, true);
              confirmDialog.setListener(this);
              confirmDialog.show();
            } else if (choice.equals("\u0110\u1ed5i t\u00ean")) {
              int price = GameContext.guildCosts[3][0];
              MenuItem message = new MenuItem("V\u1eadt nu\u00f4i c\u1ea7n ph\u1ea3i \u0111\u1ed5i t\u00ean" + price + "M\u1ed9t th\u1ecfi v\u00e0ng, ch\u1eafc ch\u1eafn b\u1ea1n mu\u1ed1n \u0111\u1ed5i t\u00ean n\u00f3?");
              // Here the label order is back first, then OK, the reverse of the release dialog.
              String[] labels = new String[] { "Quay l\u1ea1i", "OK" };
              Screen confirmDialog = new ChoiceDialog(205, message, labels, true);
              confirmDialog.setListener(this);
              confirmDialog.show();
            }
          }
        }
      }
      break;
    }
  }

  /**
   * A dismissed dialog is closed with no other effect.
   */
  public final void onDismiss(Screen dialog) {
    dialog.close();
  }
  /**
   * petList has this screen as its listener (set in build), so a change in its item redraws the
   * details.
   */
  public final void onItemChanged(Widget w) {
    if (w == this.petList) {
      this.refreshDetails();
    }
  }
  public final void onFocus() {
    // Back on top (after feeding): the pets are read again from their slots, which the replies replace.
    for (int k = 0; k < this.petList.size(); k++) {
      // When findMountById no longer finds the id, the entry already in the list is kept.
      ChannelGroup now = GameContext.session.player.findMountById(((ChannelGroup) this.petList.get(k)).id);
      this.petList.add(k, now != null ? now : this.petList.get(k));
    }
    this.refreshDetails();
  }

  /**
   * Listener entry for the action queued in the rename branch; it only forwards to onResult.
   */
  public final void handleEvent(Action action) {
      onResult(action);
  }

  public final void onResult(Action action) {
    // The new name is in payload[1]. It is written to the pet in the slot payload[0] names.
    if (action.type == 119 && action.payload != null) {
      Object[] data = (Object[]) action.payload;
      String name = (String)data[1];
      // getPet's result is used without a null check, so the slot must still hold a pet when this
      // action arrives.
      ChannelGroup pet = GameContext.session.player.getPet(((Short)data[0]).shortValue());
      pet.name = name;
      // Refreshing re-reads the selection, so the name row shows the new name if the renamed pet
      // is the one selected.
      this.refreshDetails();
      GameContext.showNotice("Pet \u0111\u1ed5i t\u00ean th\u00e0nh c\u00f4ng!");
    }
  }
}
