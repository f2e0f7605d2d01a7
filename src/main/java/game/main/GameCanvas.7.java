package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import unnamed.Actor;
import unnamed.Actor2;
import unnamed.ChannelGroup;
import unnamed.ChoiceDialog;
import unnamed.CommandListener2;
import unnamed.Consumable;
import unnamed.Draw;
import unnamed.EffectSprite;
import unnamed.Equipment;
import unnamed.GameContext;
import unnamed.InfoScreen;
import unnamed.InputBox;
import unnamed.Item;
import unnamed.ItemSlot;
import unnamed.Key;
import unnamed.MainWindow;
import unnamed.MaterialPicker;
import unnamed.MenuItem;
import unnamed.Message;
import unnamed.Module;
import unnamed.NoticeBar;
import unnamed.Panel;
import unnamed.Player;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.ScrollPanel;
import unnamed.ShopSlot;
import unnamed.Skill;
import unnamed.StallScreen;
import unnamed.TextDialog;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements CommandListener2, Runnable, Sprite {
	public static GameCanvas instance = null;

	public static int centerX = 0;
	public static int centerY = 0;

	public static int heightLogo = 0;

	private static Graphics graphics = null;

	private static int keyState = 0;

	private static int[] keyFlags = new int[1];

	private static int lastKeys = 0;

	private static int releasedKeys = 0;

	private static int[] keyHistory = new int[1];

	private static int keyCount = 0;

	public static int NO_VALUE = 2;

	private static Command leftCommand = null;

	private static Command rightCommand = null;

	private static int[] keyMap;

	private int scrollX = 0;

	private int scrollY = 0;

	public static Module module;

	public Panel panel = null;

	public static int mode;

	private static int counter;

	private static byte phase;

	public static ActionSlot actionSlot;

	private static int frame;

	private NoticeBar noticeBar = null;

	private boolean busy = false;

	public static void useStarterKit() {
		MaterialPicker kit = new MaterialPicker();
		kit.show();
		// Runs only while a starter kit is still pending; otherwise the picker is just shown.
		if (GameContext.session.player.starterKitPending) {
			// Clears the notice flag so the hint below is not held back by an earlier notice.
			instance.busy = false;
			ScrollPanel kitSPanel = kit.getPanel();
			String s = "Nhấn nút OK để sử dụng trọn gói";
			int x = kitSPanel.x + kitSPanel.width;
			int y = kitSPanel.y + kitSPanel.getHeight();
			ShopSlot kitSSlot = (ShopSlot) kitSPanel.getContent();
			int gx = kitSPanel.x + kitSSlot.grid.x + kitSSlot.x;
			int gy = kitSPanel.y + kitSSlot.grid.y + kitSSlot.y;
			int idx;
			// With no starter kit left in the bag, a pet egg is pointed at instead, with its own
			// hint text.
			if ((idx = GameContext.session.player.findStarterKit()) == -1) {
				idx = GameContext.session.player.findPetEgg();
				s = "Starter Kit đã được mở, việc sử dụng trứng vật nuôi để có được những vật nuôi, vật nuôi có thể giúp bạn chiến đấu";
			}

			if (idx != -1) {
				// bag slots start at index 20, eight per row, 21 pixels apart
				idx -= 20;
				// Example: bag index 29 becomes idx 9, column 1, row 1, so slotX = gx + 31 and
				// slotY = gy + 41.
				int slotX = gx + (idx % 8) * 21 + 10;
				int slotY = gy + (idx / 8) * 21 + 20;
				Screen mInfo = new Key(193, s, x, y, slotX, slotY);
				mInfo.setListener((CommandListener2) kit);
				mInfo.show();
				kitSPanel.setActive(false);
				kitSSlot.grid.select(idx);
			} else {
				GameContext.session.player.starterKitPending = false;
				instance.showDialog("Đã sử dụng vật phẩm thành công, Bấm phím bên phải để thoát ra.", (byte) 0);
				kit.finished = true;
				Player.markPhaseNoticeShown();
			}
		}
	}

	public static void openInfoScreen() {
		new InfoScreen().show();
	}

	public final void showMessage(String s, byte type) {
		showDialog(s, type);
	}

	public final void showMessageDefault(String s) {
		showDialog(s, (byte) 0);
	}

	public final void showItemInfo(MenuItem item) {
		int type = 0;
		GameCanvas fr = this;
		TextDialog fRmsg = new TextDialog(item);
		fRmsg.messageType = (byte) type;
		fRmsg.setListener(fr);
		fRmsg.show();
	}

	public final void showDialog(String s, byte type) {
		TextDialog msg = new TextDialog(s);
		msg.messageType = type;
		msg.setListener(this);
		msg.show();
	}

	/**
	 * Body layout: int version, an ignored int, a signed short count, then that many actions. A
	 * count of zero or less queues nothing. If reading fails partway, the actions read before the
	 * error stay queued.
	 */
	public static void applyServerData(Message msg) {
		ByteArrayInputStream b = null;
		if (msg == null) {
			return;
		}
		byte[] data = msg.body;
		if (data == null || data.length == 0) {
			return;
		}
		b = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(b);
		try {
			GameContext.version = is.readInt();
			is.readInt(); // skip unused int
			short m = is.readShort();
			for (int i = 0; i < m; i++) {
				Action inAction = Action.read(is);
				GameContext.queueAction(inAction);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Draw.close(b);
			Draw.close((InputStream) is);
		}
	}

	public final void showWindow(Screen m) {
		if (m == null) {
			return;
		}

		m.setListener(this);
		m.show();
	}

	/**
	 * True for any value other than 0 and NO_VALUE. NO_VALUE is a mutable static, so the second
	 * excluded value can change.
	 */
	public static boolean isNotNone(int i) {
		return ((i != 0) && (i != NO_VALUE));
	}

	/**
	 * Wipes all session state so the next login starts fresh. The stall cache is dropped and
	 * flagged for reload.
	 */
	private void resetGame() {
		GameContext.session = new GameContext();
		GameContext.userName = "";
		GameContext.password = "";
		GameContext.serverName = "";
		GameContext.roleName = "";
		GameContext.roleData = null;
		GameContext.roleCount = 0;
		GameContext.mapId = 0;
		GameContext.currentMap = null;
		GameContext.lastServer = -1;
		GameContext.resetChat();
		GameContext.cache.clear();
		GameContext.resetTeam();
		GameContext.resetTasks();
		GameContext.resetTrade();
		GameContext.pendingMessages.removeAllElements();
		GameContext.pendingActions.removeAllElements();
		GameContext.resetQueue();
		GameContext.firstLogin = true;
		StallScreen.cachedItems = null;
		StallScreen.cachedOwner = null;
		StallScreen.needsRefresh = true;
	}

	public static void sendCommand(byte command) {
		// Command 0 means no command, so nothing is sent.
		if (command == 0) {
			return;
		}
		Action matagau = Action.simple(command);
		GameContext.send(matagau);
	}

	public final void handleEvent(Action action) {
		Action packet = action;
		if (packet == null) {
			return;
		}
		switch (packet.type) {
		// A null payload is reported to the player as a network error.
		case 73:
			if (packet.data != null) {
				showPetMenu((Player) packet.data);
			} else {
				showDialog("Lỗi mạng, vui lòng truy cập sau!", (byte) 0);
			}
			break;

		case 100:
			// All open screens are closed before the player's own stall screen opens.
			popAllScreens();
			StallScreen sellScreen = new StallScreen(0, GameContext.session.player.id);
			sellScreen.show();
			break;

		case 110:
			Action a2 = packet;
			GameCanvas fr = this;
			if (a2 != null) {
				if (a2.data != null) {
					ChannelGroup cg = (ChannelGroup) a2.data;
					String s = cg.getDescription();
					ChoiceDialog cd = new ChoiceDialog(-1, s, new String[] { "OK" }, null, true);
					cd.setHeader(new EffectSprite(ResourceLoader.loadIcon(cg.iconId)), cg.name);
					cd.setListener(fr);
					cd.show();
					return;
				}
				return;
			}
			return;
		}
	}

	public static void openMainScreen() {
		// Uses the cached main window data when present; otherwise requests it from the server.
		if (MainWindow.data != null) {
			MainWindow mwui = new MainWindow();
			mwui.show();
			return;
		}
		Action action = Action.openMain();
		instance.sendAction(true, action);
	}

	private ChoiceDialog showItemList() {
		Vector names = new Vector();
		Vector indexes = new Vector();
		ItemSlot slot;
		Item item;
		// bag slots start at index 20
		for (int i = 20; i < 84; i++) {
			slot = GameContext.session.player.bag[i];
			if ((slot != null) && ((item = slot.item).isConsumable() && (((Consumable) item).flags & 1) != 0)) {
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
		// Entry 0 is a back or "none" entry with a null action, so listed items begin at index 1
		// and each action holds that item's bag index.
		MenuItem[] menu = new MenuItem[size + 1];
		Object[] actions = new Object[size + 1];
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
		choice.autoClose = true;
		choice.setListener(this);
		choice.show();

		return (choice);
	}

	public final void showCharmOptions(short idx, TileMap caller) {
		Item parentItem;
		if (((parentItem = GameContext.session.player.getItem(idx)) == null) || (!parentItem.isEquipment())) {
			return;
		}
		parentItem = (Equipment) parentItem;
		ChoiceDialog choice;
		String[] menu = null;
		Object[] action = null;
		if (((Equipment) parentItem).isRing()) {
			menu = new String[] { "Còn chiếc nhẫn", "vòng", "Quay lại" };
			// Each action is {code, bag index, caller}: 12 and 14 for rings, 13 and 15 for charms.
			// The trailing null is the back entry.
			action = new Object[] { new Object[] { new Short((short) 12), new Short(idx), caller }, new Object[] { new Short((short) 14), new Short(idx), caller }, null };
		} else if (((Equipment) parentItem).isCharm()) {
			menu = new String[] { "Còn lại Charm", "Ngay Char", "Quay lại" };
			action = new Object[] { new Object[] { new Short((short) 13), new Short(idx), caller }, new Object[] { new Short((short) 15), new Short(idx), caller }, null };
		}
		choice = new ChoiceDialog(81, menu, action, true);
		choice.setListener(this);
		choice.show();
	}

	public final void showCompareOptions(Equipment e, ChoiceDialog parent) {
		ChoiceDialog choice;
		String[] menu = null;
		Object[] action = null;
		if (e.isRing()) {
			menu = new String[] { "So với vòng trái", "So với chiếc nhẫn", "Quay lại" };
			// The same codes as in showCharmOptions, but here each action carries the equipment
			// and the parent dialog.
			action = new Object[] { new Object[] { new Short((short) 12), e, parent }, new Object[] { new Short((short) 14), e, parent }, null };
		} else if (e.isCharm()) {
			menu = new String[] { "so với Talisman trái", "So với các bùa hộ mệnh", "Quay lại" };
			action = new Object[] { new Object[] { new Short((short) 13), e, parent }, new Object[] { new Short((short) 15), e, parent }, null };
		}
		choice = new ChoiceDialog(82, menu, action, true);
		choice.setListener(this);
		choice.show();
	}

	/**
	 * Null or empty text is ignored. Otherwise the canvas is marked busy and the bar is created on
	 * first use.
	 */
	public final void addNotice(String s) {
		if (s != null && !s.equals("")) {
			busy = true;
			if (noticeBar == null) {
				noticeBar = new NoticeBar();
				noticeBar.scrolling = true;
			}
			noticeBar.add(s);
		}
	}

	public final void clearBusy() {
		busy = false;
	}

	/**
	 * Adds new friend.
	 */
	public final void addFriend(int itemData) {
		// The player's own id is ignored. Unlike acceptFriend, the local list is unchanged here
		// and only the request is sent.
		if (itemData == GameContext.session.player.id) {
			return;
		}
		if (GameContext.session.player.findFriend(itemData) != null) {
			showDialog("Bạn đã trong danh sách bạn bè!", (byte) 0);
		} else {
			Action xmove2 = Action.relation((byte) 1, itemData, null);
			sendAction(false, xmove2);
		}
	}

	/**
	 * Accepts friend.
	 */
	public final void acceptFriend(Actor2 p) {
		if (p == null) {
			return;
		}
		if (GameContext.session.player.findFriend(p.id) != null) {
			showDialog("Bạn đã trong danh sách bạn bè!", (byte) 0);
		} else {
			// Added to the local list before the request goes out.
			GameContext.session.player.addFriend(p);
			Action xmove2 = Action.relation((byte) 1, p.id, p.name);
			sendAction(false, xmove2);
		}
	}

	public final void addToBlacklist(int itemData) {
		if (itemData == GameContext.session.player.id) {
			return;
		}
		if (GameContext.session.player.findBlocked(itemData) != null) {
			showDialog("Bạn trong danh sách đen", (byte) 0);
		} else {
			Action xmove2 = Action.relation((byte) 2, itemData, null);
			sendAction(false, xmove2);
		}
	}

	public final void addBlacklistEntry(Actor2 p) {
		if (p == null) {
			return;
		}
		if (GameContext.session.player.findBlocked(p.id) != null) {
			showDialog("Bạn trong danh sách đen", (byte) 0);
		} else {
			// Group -1 is set before the entry goes into the local blocked list.
			p.group = -1;
			GameContext.session.player.addBlocked(p);
			Action xmove2 = Action.relation((byte) 2, p.id, p.name);
			sendAction(false, xmove2);
		}
	}

	public final void showResultMenu(Actor pl) {
		if (pl == null) {
			return;
		}
		if ((pl.skills == null) || (pl.skills.length == 0)) {
			instance.showDialog("Các kết quả hiện tại không đạt được!", (byte) 0);
			return;
		}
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
		Screen menu = new ChoiceDialog(-1, null, info, menuItem, null, true, 20);
		menu.show();
		menu.setListener(this);
	}

	private void setSecurityCode(int index) {
		// Makes this canvas current again so the dialogs below show on it.
		MainMIDlet.display.setCurrent(this);
		// Only index 4 does anything. Checks run in this order: empty, length 6 to 10, then
		// letters and digits only.
		if (index == 4) {
			String input = InputBox.getText();
			if ((input == null) || (input.equals(""))) {
				showDialog("Xin vui lòng nhập mật khẩu khóa của bạn!", (byte) 0);
				return;
			}
			if ((input.length() < 6) || (input.length() > 10)) {
				showDialog("Mật khẩu. Chiều dài nên được 6-10!", (byte) 0);
				return;
			}
			if (!Draw.isAlphanumeric(input)) {
				showDialog("Khóa mã số chỉ có thể được một số hoặc chữ!", (byte) 0);
				return;
			}
			// Stored locally before the request is sent.
			GameContext.securityCode = input;
			Action xmove3 = Action.setSecurityCode(input);
			sendAction(true, xmove3);
		}
	}
}
