/*
 * Lets the player view and change game settings on one screen that shows one of three lists at a
 * time: a main list of option rows, a chat-channel sub-list and an editable list of battle
 * phrases. The constructor encodes the current GameContext values into one byte per main row, and
 * each byte indexes that row's option strings. Left and right input cycle the byte of the selected
 * row in whichever array activeSettings points at. The select command and resetToMain switch
 * current, labels, options and activeSettings together, so the cycling code works on whichever
 * option list is shown. GameContext only changes when saveSettings decodes the bytes back and
 * calls GameContext.save(); leaving with unsaved changes first asks through a ChoiceDialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;
import game.main.MainMIDlet;

/**
 * onCommand handles commands from this screen, from the InputBox it opens and from its save
 * ChoiceDialog.
 */
public final class SettingsScreen extends Screen implements CommandListener2 {
	/**
	 * The list shown and focused; previousOption, nextOption, paintScreen, hasChanges and
	 * saveSettings all branch on which of the three it is.
	 */
	private ItemList current;
	/**
	 * Row titles of the shown option list, used to rebuild a row's label after its value changes;
	 * the index matches the list row.
	 */
	private String[] labels;
	/**
	 * Option strings per row of the shown list: options[i][b] is the text for byte b of row i, and
	 * options[i].length is the modulus for cycling.
	 */
	private String[][] options;
	private ItemList mainList = new ItemList();
	private ItemList channelList = new ItemList();
	private ItemList chatList = new ItemList();
	/**
	 * The order of these titles fixes which byte of savedSettings each main row uses.
	 */
	private String[] mainTitles = { "画面质量", "头像显示", "缩略地图", "玩家视野范围", "人名显示", "快捷键提示", "npc欢迎辞", "对方申请入队",
			"对方邀请入队", "玩家战斗指令", "宠物战斗指令", "对方挑战请求", "数据流量设置", "战斗过程", "聊天频道设置", "战斗发言设置" };
	private String[] channelTitles = { "本地信息", "世界信息", "帮派信息", "门派信息" };
	/**
	 * The last two rows have a single option, so cycling skips them and paintScreen draws no
	 * arrows on them; selecting them opens a sub-list.
	 */
	private String[][] mainOptionValues = { { "精美", "正常", "最低", "手动" }, { "显示人物", "显示宠物", "全部显示", "不显示" }, { "详细", "简单", "关闭" },
			{ "全部", "远", "近", "不显示" }, { "详细", "简单", "关闭" }, { "开启", "关闭" }, { "开启", "关闭" },
			{ "手动", "自动接受", "自动拒绝" }, { "手动", "自动接受", "自动拒绝" }, { "手动", "自动" }, { "手动", "自动" }, { "手动", "自动拒绝" },
			{ "节省", "正常", "全开" }, { "简单", "详细" }, { "按5键进入" }, { "按5键进入" } };
	private String[][] channelOptionValues = { { "开启", "屏蔽" }, { "开启", "屏蔽" }, { "开启", "屏蔽" }, { "开启", "屏蔽" } };
	/**
	 * Refers to savedSettings or channelSettings themselves, so cycling writes straight into the
	 * array that saveSettings later reads.
	 */
	private byte[] activeSettings = null;
	/**
	 * One byte per main row, each an index into mainOptionValues; it holds the edits in progress
	 * until saveSettings copies them into GameContext.
	 */
	private byte[] savedSettings = null;
	/**
	 * One byte per channel: 0 means the channel is shown, 1 that it is blocked, the inverse of the
	 * GameContext show flags.
	 */
	private byte[] channelSettings = null;

	public SettingsScreen() {
		super(148);

		// Sized to the main rows so the loops can index it by row; bytes 14 and 15 are never set
		// and stay 0, the only option of those rows.
		this.savedSettings = new byte[this.mainTitles.length];
		this.channelSettings = new byte[4];
		// Booleans written with a leading ! are stored inverted, so byte 0 means the flag is true;
		// bytes 9 and 10 store their flags directly.
		this.savedSettings[1] = computeNetworkMode();
		this.savedSettings[2] = GameContext.chatMode;
		this.savedSettings[3] = encodeDisplayMode(GameContext.viewRange);
		this.savedSettings[4] = GameContext.screenMode;
		this.savedSettings[5] = (byte) (!GameContext.showAvatars ? 1 : 0);
		this.savedSettings[6] = (byte) (!GameContext.showNames ? 1 : 0);
		this.savedSettings[7] = GameContext.minimapSize;
		this.savedSettings[8] = GameContext.sightRange;
		this.savedSettings[9] = (byte) (GameContext.shortcutHints ? 1 : 0);
		this.savedSettings[10] = (byte) (GameContext.npcGreetings ? 1 : 0);
		this.savedSettings[11] = GameContext.dataRate;
		this.savedSettings[12] = GameContext.battleMode;
		this.savedSettings[13] = GameContext.battleChatMode;
		// the quality preset follows from the values it sets
		this.savedSettings[0] = (this.savedSettings[1] == 2 && this.savedSettings[2] == 0 && this.savedSettings[4] == 0
				&& this.savedSettings[3] == 0 && this.savedSettings[5] == 0) ? (byte) 0
						: ((this.savedSettings[1] == 2 && this.savedSettings[2] == 0 && this.savedSettings[4] == 0
								&& this.savedSettings[3] == 1 && this.savedSettings[5] == 0) ? (byte) 1
										: ((this.savedSettings[1] == 3 && this.savedSettings[2] == 1
												&& this.savedSettings[4] == 2 && this.savedSettings[3] == 2
												&& this.savedSettings[5] == 1) ? (byte) 2 : (byte) 3));
		// Same array, so edits through activeSettings land in savedSettings, and updateSettingRow
		// relies on this identity to tell the main list from the channel list.
		this.activeSettings = this.savedSettings;

		// Sizes all lists and makes mainList the focused widget before its rows are added.
		this.layoutLists();

		this.mainList.clear();
		for (int i = 0; i < this.mainTitles.length; i++) {
			MenuItem labelItem = new MenuItem(new Label(this.mainTitles[i], GameContext.font));

			MenuItem valueItem = new MenuItem();
			valueItem.setLabel(new Label(this.mainOptionValues[i][this.savedSettings[i]], GameContext.font),
					65280);

			ItemRow row = new ItemRow(new MenuItem[] { labelItem, valueItem });
			row.setExtra(new byte[] { 1, 1 });
			this.mainList.add(row);
		}

		this.options = this.mainOptionValues;
		this.labels = this.mainTitles;
		this.titleLabel = new Label("设置", GameContext.font);

		this.setCommands("确定", "返回");
		this.setListener(this);
	}

	private static byte computeNetworkMode() {
		// Packs the two flags into 0 to 3: both set gives 2, only lanEnabled 0, only wanEnabled 1,
		// neither 3.
		return (byte) (GameContext.lanEnabled && GameContext.wanEnabled ? 2
				: (GameContext.lanEnabled ? 0 : (GameContext.wanEnabled ? 1 : 3)));
	}

	private static byte encodeDisplayMode(byte level) {
		// Maps 100, 5, 2 and -1 to option indexes 0 to 3; any other value falls back to 0, which
		// saveSettings turns into 100.
		switch (level) {
		case 100:
			return 0;
		case 5:
			return 1;
		case 2:
			return 2;
		case -1:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Gives all three lists the same frame: a horizontal margin of offsetX + 4 on each side, a top
	 * just below the title line and a bottom Widget.spacing + 4 above the screen edge. For
	 * example, width 240 with offsetX 0 gives margin 4 and list width 232. It ends by making
	 * mainList current and focused.
	 */
	public final void layoutLists() {
		this.mainList.marginX = this.offsetX + 4;
		this.mainList.y = Screen.lineHeight + 18;
		this.mainList.setWidth(this.width() - (this.mainList.marginX << 1));
		this.mainList.setHeight(this.getHeight() - this.mainList.y - Widget.spacing - 4);

		this.channelList.marginX = this.offsetX + 4;
		this.channelList.y = Screen.lineHeight + 18;
		this.channelList.setWidth(this.width() - (this.channelList.marginX << 1));
		this.channelList.setHeight(this.getHeight() - this.channelList.y - Widget.spacing - 4);

		this.chatList.marginX = this.offsetX + 4;
		this.chatList.y = Screen.lineHeight + 18;
		this.chatList.setWidth(this.width() - (this.chatList.marginX << 1));
		this.chatList.setHeight(this.getHeight() - this.chatList.y - Widget.spacing - 4);

		this.current = this.mainList;
		this.setActive(this.current);
	}

	public final void paint(Graphics g, int x, int y) {
	    paintScreen(g, x, y);
	}

	public final void paintScreen(Graphics g, int x, int y) {
		GameCanvas.fillBackground(g, 2116168);
		this.paintOverlay(g);

		// The frame lies 4 pixels outside the current list on each side.
		Draw.drawFrame(g, this.current.marginX - 4, this.current.y - 4, this.current.getWidth() + 8,
				this.current.getHeight() + 8, Draw.frameColor);
		this.paintChildren(g, x, y);

		// Every row in the three lists is an ItemRow, which this cast depends on.
		ItemRow row = (ItemRow) this.current.getSelected();
		MenuItem[] values = row.items();
		// arrows on both sides of a selectable value
		if ((this.current == this.mainList || this.current == this.channelList) && values != null && values.length >= 2
				&& !values[1].toString().equals("按5键进入")) {
			// The left arrow is anchored by its right edge (anchor 10 is RIGHT|VCENTER) at the
			// list's centre, and y is the middle of the selected row on screen. Example: index 3,
			// row height 20 and scrollOffset 40 give y + 60 - 40 + 10 = y + 30.
			int cursorX = this.current.x + this.current.getWidth() / 2 - 2;
			int cursorY = this.current.y + this.current.getSelectedIndex() * row.getHeight() - this.current.scrollOffset
					+ row.getHeight() / 2;
			g.drawImage(GameContext.arrowImage, cursorX, cursorY, 10);
			// The right arrow sits just past the value text, measured from GameCanvas.centerX by
			// the value's width.
			cursorX = GameCanvas.centerX + values[1].width + 2;
			Draw.drawRegion(g, GameContext.arrowImage, 2, cursorX, cursorY, 6);
		}

		this.paintSkillBar(g);
	}

	public final void keyPressed(int code) {
		switch (code) {
		// 52 and 54 are the MIDP key codes of the 4 and 6 keys; those codes and 1000/1001 step the
		// selected value, and other keys go to Screen.
		case 52:
		case 1000:
			this.previousOption();
			break;
		case 54:
		case 1001:
			this.nextOption();
			break;
		default:
			super.keyPressed(code);
		}
	}

	/**
	 * Steps the selected row's byte back with wrap-around; adding the length first keeps the
	 * result non-negative, because Java's % keeps the sign. Example: byte 0 with 4 options gives
	 * (0 - 1 + 4) % 4 = 3.
	 */
	private void previousOption() {
		// Chat rows are free text with no option byte.
		if (this.current == this.chatList) {
			return;
		}
		int index = this.current.getSelectedIndex();
		// Rows beyond the byte array and single-option rows are left unchanged.
		if (index < this.activeSettings.length && this.options[index].length > 1) {
			this.activeSettings[index] = (byte) ((this.activeSettings[index] - 1 + this.options[index].length)
					% this.options[index].length);
			ItemRow row = (ItemRow) this.current.getSelected();
			MenuItem labelItem = new MenuItem(new Label(this.labels[index], GameContext.font));
			MenuItem valueItem = new MenuItem();
			if (this.options[index].length > this.activeSettings[index]) {
				valueItem.setLabel(new Label(this.options[index][this.activeSettings[index]], GameContext.font),
						65280);
			}
			// The row gets fresh label and value items rather than an in-place edit.
			row.setItems(new MenuItem[] { labelItem, valueItem });
			this.updateSettingRow(index);
		}
	}

	/**
	 * Steps the selected row's byte forward with wrap-around, for example (3 + 1) % 4 = 0 returns
	 * to the first option.
	 */
	private void nextOption() {
		if (this.current == this.chatList) {
			return;
		}
		int index = this.current.getSelectedIndex();
		if (index < this.activeSettings.length && this.options[index].length > 1) {
			this.activeSettings[index] = (byte) ((this.activeSettings[index] + 1) % this.options[index].length);
			ItemRow row = (ItemRow) this.current.getSelected();
			MenuItem labelItem = new MenuItem(new Label(this.labels[index], GameContext.font));
			MenuItem valueItem = new MenuItem();
			if (this.options[index].length > this.activeSettings[index]) {
				valueItem.setLabel(new Label(this.options[index][this.activeSettings[index]], GameContext.font),
						65280);
			}
			row.setItems(new MenuItem[] { labelItem, valueItem });
			this.updateSettingRow(index);
		}
	}

	/**
	 * Keeps the preset in byte 0 consistent with bytes 1 to 5, on the main list only; the identity
	 * check skips the channel list, whose bytes mean something else.
	 */
	private void updateSettingRow(int index) {
		if (this.activeSettings != this.savedSettings) {
			return;
		}
		if (index == 0) {
			byte mode = this.activeSettings[index];
			// Preset 3 is the manual setting and leaves bytes 1 to 5 as they are.
			if (mode == 3) {
				return;
			}
			// Each preset writes the same byte pattern the constructor tests for, so reopening the
			// screen derives the same preset.
			if (mode == 0) {
				this.savedSettings[1] = 2;
				this.savedSettings[2] = 0;
				this.savedSettings[4] = 0;
				this.savedSettings[3] = 0;
				this.savedSettings[5] = 0;
			}
			if (mode == 1) {
				this.savedSettings[1] = 2;
				this.savedSettings[2] = 0;
				this.savedSettings[4] = 0;
				this.savedSettings[3] = 1;
				this.savedSettings[5] = 0;
			}
			if (mode == 2) {
				this.savedSettings[1] = 3;
				this.savedSettings[2] = 1;
				this.savedSettings[4] = 2;
				this.savedSettings[3] = 2;
				this.savedSettings[5] = 1;
			}
			// The whole list is rebuilt because rows 1 to 5 changed, not only the selected row.
			this.rebuildMainList();
		}
		// Editing any of bytes 1 to 5 by hand switches the preset to 3; the check avoids a rebuild
		// when it is already 3.
		if (index > 0 && index <= 5 && this.savedSettings[0] != 3) {
			this.savedSettings[0] = 3;
			this.rebuildMainList();
		}
	}

	/**
	 * Rebuilds every main row from savedSettings, the same way the constructor does.
	 */
	private void rebuildMainList() {
		this.mainList.clear();
		for (int i = 0; i < this.mainTitles.length; i++) {
			MenuItem labelItem = new MenuItem(new Label(this.mainTitles[i], GameContext.font));
			MenuItem valueItem = new MenuItem();
			valueItem.setLabel(new Label(this.mainOptionValues[i][this.savedSettings[i]], GameContext.font),
					65280);
			ItemRow row = new ItemRow(new MenuItem[] { labelItem, valueItem });
			row.setExtra(new byte[] { 1, 1 });
			this.mainList.add(row);
		}
	}

	/**
	 * Ids 4 and 5 both return the display to the game canvas, and 4 also reads the InputBox text.
	 * Ids 0, 8 and 9 act only when this screen sent them, and after that the from.id switch acts
	 * only for the save dialog, 210.
	 */
	public final void onCommand(Screen from, Widget item, int id) {
		if (id == 4) {
			MainMIDlet.display.setCurrent(GameCanvas.instance);
			String input = InputBox.getText().trim();
			if (this.current == this.chatList) {
				// The limit matches the 25 passed to InputBox.create and is measured after trim;
				// rejected text is dropped and the row keeps its old text.
				if (input.length() > 25) {
					GameCanvas.instance.showMessageDefault("字数不能超过25个！");
					return;
				}
				ItemRow row = (ItemRow) this.current.getSelected();
				MenuItem newItem = new MenuItem(input);
				// The row becomes a single item, which hasChanges and saveSettings read back
				// through row.text().
				row.setItems(new MenuItem[] { newItem });
			}
			return;
		}
		if (id == 5) {
			MainMIDlet.display.setCurrent(GameCanvas.instance);
			return;
		}
		boolean handled = false;
		if (from == this) {
			switch (id) {
			case 0:
				if (this.current == this.mainList) {
					ItemRow row = (ItemRow) this.mainList.getSelected();
					String text = row.text();
					if (text != null) {
						// Sub-lists are chosen by the selected row's text, not by its index.
						if (text.trim().equals("聊天频道设置")) {
							// Channel bytes are reloaded from GameContext on every entry, so
							// earlier unsaved channel edits are discarded.
							this.channelSettings[0] = (byte) (!GameContext.showLocal ? 1 : 0);
							this.channelSettings[1] = (byte) (!GameContext.showWorld ? 1 : 0);
							this.channelSettings[2] = (byte) (!GameContext.showParty ? 1 : 0);
							this.channelSettings[3] = (byte) (!GameContext.showGuild ? 1 : 0);
							this.channelList.clear();
							for (int i = 0; i < this.channelTitles.length; i++) {
								MenuItem labelItem = new MenuItem(
										new Label(this.channelTitles[i], GameContext.font));
								MenuItem valItem = new MenuItem();
								valItem.setLabel(new Label(this.channelOptionValues[i][this.channelSettings[i]],
										GameContext.font), 65280);
								ItemRow channelRow = new ItemRow(new MenuItem[] { labelItem, valItem });
								channelRow.setExtra(new byte[] { 1, 1 });
								this.channelList.add(channelRow);
							}
							// These fields switch together so that cycling writes into
							// channelSettings.
							this.current = this.channelList;
							this.labels = this.channelTitles;
							this.options = this.channelOptionValues;
							this.activeSettings = this.channelSettings;
							this.refreshContent();
							this.setActive(this.current);
							handled = true;
						} else if (text.trim().equals("战斗发言设置")) {
							this.chatList.clear();
							for (int i = 0; i < GameContext.battlePhrases.length; i++) {
								MenuItem textItem = new MenuItem(GameContext.battlePhrases[i]);
								ItemRow chatRow = new ItemRow(new MenuItem[] { textItem });
								chatRow.setExtra(new byte[] { 0 });
								this.chatList.add(chatRow);
							}
							// Only current changes; the cycling methods return early for this
							// list.
							this.current = this.chatList;
							this.refreshContent();
							this.setActive(this.current);
							handled = true;
						}
					}
				} else if (this.current == this.chatList) {
					ItemRow row = (ItemRow) this.current.getSelected();
					String text = row.text();
					// Opens an editor on the row's text; the result comes back as id 4.
					GameCanvas.instance.dialog = InputBox.create(this, "战斗快捷发言", "最多可输入25字。", text, 25, 0);
					MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
				}
				if (handled) {
					return;
				}
				// When select opened no sub-list, previousOptionTap is checked first and
				// nextOptionTap second, and whichever returns true decides the direction of
				// cycling.
				if (this.current == this.mainList || this.current == this.channelList) {
					if (this.current.previousOptionTap(0, 0)) {
						this.previousOption();
						break;
					}
					if (this.current.nextOptionTap(0, 0)) {
						this.nextOption();
					}
					break;
				}
				break;
			case 8:
				// Saves if anything differs from GameContext, otherwise leaves a sub-list,
				// otherwise closes; here from is this screen.
				if (this.hasChanges()) {
					this.saveSettings();
					return;
				}
				if (this.current != this.mainList) {
					this.resetToMain();
					return;
				}
				from.close();
				return;
			case 9:
				this.goBack();
				return;
			}
		}
		// 210 is the id given to the dialog in onChildClosed.
		switch (from.id) {
		case 210:
			ChoiceDialog dialog = (ChoiceDialog) from;
			dialog.close();
			String selected = dialog.getSelectedText();
			if (selected != null) {
				// "是" saves, and "否" discards by returning to the main list or closing; any other
				// text does nothing.
				if (selected.equals("是")) {
					this.saveSettings();
					return;
				}
				if (selected.equals("否")) {
					if (this.current != this.mainList) {
						this.resetToMain();
						return;
					}
					this.close();
					return;
				}
			}
			break;
		}
	}

	/**
	 * Writes only the array of the list being shown into GameContext and stores it with
	 * GameContext.save(); every branch ends with the same success message.
	 */
	private void saveSettings() {
		if (this.current == this.channelList) {
			GameContext.showLocal = this.channelSettings[0] == 0;
			GameContext.showWorld = this.channelSettings[1] == 0;
			GameContext.showParty = this.channelSettings[2] == 0;
			GameContext.showGuild = this.channelSettings[3] == 0;
			GameContext.save();
			this.resetToMain();
		} else if (this.current == this.chatList) {
			// Row i replaces battlePhrases[i]; the rows were built from that array, so the counts
			// match.
			for (int i = 0; i < this.chatList.size(); i++) {
				ItemRow row = (ItemRow) this.chatList.getItem(i);
				String text = row.text();
				GameContext.battlePhrases[i] = text;
			}
			GameContext.save();
			this.resetToMain();
		} else if (this.current == this.mainList) {
			// Reverses computeNetworkMode: byte 2 sets both flags, 0 only lanEnabled, 1 only
			// wanEnabled and 3 neither, so byte 1 gives lanEnabled false and wanEnabled true.
			GameContext.lanEnabled = this.savedSettings[1] == 0 || this.savedSettings[1] == 2;
			GameContext.chatMode = this.savedSettings[2];
			// Reverses encodeDisplayMode, for example byte 1 gives viewRange 5.
			switch (this.savedSettings[3]) {
			case 0:
				GameContext.viewRange = 100;
				break;
			case 1:
				GameContext.viewRange = 5;
				break;
			case 2:
				GameContext.viewRange = 2;
				break;
			case 3:
				GameContext.viewRange = -1;
				break;
			}
			GameContext.screenMode = this.savedSettings[4];
			// Bytes 5 and 6 were stored inverted, so 0 means true; bytes 9 and 10 were stored
			// directly.
			GameContext.showAvatars = this.savedSettings[5] == 0;
			GameContext.showNames = this.savedSettings[6] == 0;
			GameContext.wanEnabled = this.savedSettings[1] == 1 || this.savedSettings[1] == 2;
			GameContext.minimapSize = this.savedSettings[7];
			GameContext.sightRange = this.savedSettings[8];
			GameContext.shortcutHints = this.savedSettings[9] == 1;
			GameContext.npcGreetings = this.savedSettings[10] == 1;
			GameContext.dataRate = this.savedSettings[11];
			GameContext.battleMode = this.savedSettings[12];
			GameContext.battleChatMode = this.savedSettings[13];
			GameContext.save();
			if (GameContext.chatMode != 2) {
				GameContext.tileMap.needsRefresh = true;
			}
			// A main-list save leaves through goBack, whereas sub-list saves return to the main
			// list.
			this.goBack();
		}
		GameContext.showMessage("设置成功！");
	}

	public final void onDismiss(Screen screen) {
	    onChildClosed(screen);
	}

	/**
	 * With unsaved changes on this screen, it shows the save dialog and waits for onCommand. From
	 * a sub-list without changes, it returns to the main list. Otherwise it closes the given
	 * screen.
	 */
	public final void onChildClosed(Screen screen) {
		if (screen == this) {
			if (this.hasChanges()) {
				String title = "要保存所做修改吗？";
				String[] options = new String[] { "否", "是" };
				ChoiceDialog dialog = new ChoiceDialog(210, title, options, true);
				dialog.setListener(this);
				dialog.show();
				return;
			}
			if (this.current != this.mainList) {
				this.resetToMain();
				return;
			}
		}
		screen.close();
	}

	/**
	 * Restores the main-list fields; edits in savedSettings are kept and the main rows already
	 * show them, so they are not rebuilt.
	 */
	private void resetToMain() {
		this.current = this.mainList;
		this.labels = this.mainTitles;
		this.options = this.mainOptionValues;
		this.activeSettings = this.savedSettings;
		this.refreshContent();
		this.setActive(this.current);
	}

	/**
	 * Compares the shown list with GameContext, encoded exactly as the constructor does; byte 0 is
	 * skipped because it follows from bytes 1 to 5, and bytes 14 and 15 hold no setting.
	 */
	private boolean hasChanges() {
		if (this.current == this.mainList) {
			return this.savedSettings[1] != computeNetworkMode()
					|| this.savedSettings[2] != GameContext.chatMode
					|| this.savedSettings[3] != encodeDisplayMode(GameContext.viewRange)
					|| this.savedSettings[4] != GameContext.screenMode
					|| this.savedSettings[5] != (byte) (!GameContext.showAvatars ? 1 : 0)
					|| this.savedSettings[6] != (byte) (!GameContext.showNames ? 1 : 0)
					|| this.savedSettings[7] != GameContext.minimapSize
					|| this.savedSettings[8] != GameContext.sightRange
					|| this.savedSettings[9] != (byte) (GameContext.shortcutHints ? 1 : 0)
					|| this.savedSettings[10] != (byte) (GameContext.npcGreetings ? 1 : 0)
					|| this.savedSettings[11] != GameContext.dataRate
					|| this.savedSettings[12] != GameContext.battleMode
					|| this.savedSettings[13] != GameContext.battleChatMode;
		}
		if (this.current == this.channelList) {
			return this.channelSettings[0] != (byte) (!GameContext.showLocal ? 1 : 0)
					|| this.channelSettings[1] != (byte) (!GameContext.showWorld ? 1 : 0)
					|| this.channelSettings[2] != (byte) (!GameContext.showParty ? 1 : 0)
					|| this.channelSettings[3] != (byte) (!GameContext.showGuild ? 1 : 0);
		}
		if (this.current == this.chatList) {
			for (int i = 0; i < this.chatList.size(); i++) {
				ItemRow row = (ItemRow) this.chatList.getItem(i);
				// Compared by index after trim, since the chat rows were built in the order of
				// battlePhrases.
				String text = row.text().trim();
				if (!text.equals(GameContext.battlePhrases[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/** Shows the list as this screen's only widget, focused. */
	private void setActive(ItemList list) {
		// Only one list is ever attached, so the widget tree holds just the current list.
		this.clearWidgets();
		this.addWidget(list);
		this.setFocus(list);
	}

	/** A list shown again starts at its first row. */
	private void refreshContent() {
		this.current.resetScroll();
	}


    public final void paintOverlay(Graphics g) {
        paintTitle(g);
    }

    public final void paintSkillBar(Graphics g) {
        paintSoftKeys(g);
    }
}
