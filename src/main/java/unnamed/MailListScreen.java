/*
 * Shows one page of up to 20 mails for the box chosen by mode, and offers actions on the selected
 * mail through a choice dialog with id 104. onShow asks for the first page. Each request is bound
 * to this screen, so its reply comes back through handleMessage: type 90 replaces the page and
 * counters, 91 inserts and opens a fetched mail, and 94 removes a deleted one. In mode 0, while
 * the player's email notice flag is set, guide hints appear and the dialog is pinned to its view
 * entry and stays open when dismissed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

public final class MailListScreen extends Screen implements CommandListener2, GameListener {
	private ItemList mailList = new ItemList();
	public short totalCount = 0;
	/**
	 * Start of the current page. The next page is requested from offset + pageCount and the
	 * previous one from offset - 20.
	 */
	public short offset = 0;
	public byte pageCount = 0;
	private byte mode;

	public MailListScreen(byte mode) {
		super(94);
		this.mode = mode;
		this.title = "E-mail";
		this.titleLabel = new Label(this.title, GameContext.titleFont);
		this.backgroundColor = 2116168;
		this.setSoftKeys("Menu", "Quay l\u1ea1i");
		switch (this.mode) {
		case 0:
			this.titleLabel = new Label("H\u1ec7 th\u1ed1ng tin nh\u1eafn", GameContext.titleFont);
			break;
		case 1:
			this.titleLabel = new Label("G\u1eedi Mail", GameContext.titleFont);
			break;
		}
		this.focusColor = 995619;
		this.highlightColor = 995619;
		this.textColor = 15913009;
		this.borderColor = 2790022;
		this.setListener(this);
	}

	public final void layout() {
		// The list is inset by padding on every side and leaves one GameContext font line free at
		// the bottom.
		this.mailList.x = padding;
		this.mailList.y = padding;
		this.mailList.setWidth(this.getWidth() - (this.mailList.x << 1));
		this.mailList.setHeight(this.getHeight() - (this.mailList.y << 1) - GameContext.font.getHeight());
		this.addWidget(this.mailList);
	}

	public final void paint(Graphics graphics, int width, int height) {
		this.paintBackground(graphics);
		this.paintTitle(graphics);
		this.paintWidgets(graphics, width, height);
		this.paintSoftKeys(graphics);
	}

	private void showActionMenu() {
		PlayerProfile mail;
		if ((mail = (PlayerProfile) this.mailList.getSelectedItem()) == null) {
			return;
		}
		// onEvent matches entries by their text, so these strings must stay identical to the ones
		// compared there.
		Vector vector;
		(vector = new Vector()).addElement("Xem");
		if (!mail.isNoReply()) {
			vector.addElement("Tr\u1ea3 l\u1eddi");
		}
		vector.addElement("X\u00f3a");
		// "Previous" appears only past the first page, and "next" only while mails remain.
		// Example: offset 20, pageCount 20 and totalCount 45 shows both. Offset 40 with pageCount
		// 5 gives 45, which is not below 45, so "next" is left out.
		if (this.offset > 0) {
			vector.addElement("Tr\u01b0\u1edbc");
		}
		if (this.offset + this.pageCount < this.totalCount) {
			vector.addElement("Ti\u1ebfp theo");
		}
		vector.addElement("Quay l\u1ea1i");
		int size;
		String[] labels = new String[size = vector.size()];
		for (int i = 0; i < vector.size(); ++i) {
			labels[i] = (String) vector.elementAt(i);
		}
		boolean dismissable = true;
		if (this.mode == 0 && GameContext.session.player.emailNoticeShown) {
			dismissable = false;
		}
		ChoiceDialog dialog;
		(dialog = new ChoiceDialog(104, labels, null, dismissable)).setCommandListener(this);
		dialog.show();
		// In this mode the menu is pinned to its first entry
		if (this.mode == 0 && GameContext.session.player.emailNoticeShown) {
			dialog.list.setSelectedIndex(0);
			dialog.lockNavigation();
		}
	}

	/**
	 * Dialog command callbacks get the same handling as screen events.
	 */
	public final void onCommand(Screen screen, Widget widget, int event) {
	    onEvent(screen, widget, event);
	}

	public final void onEvent(Screen screen, Widget widget, int event) {
		if (screen == null) {
			return;
		}
		if (screen == this) {
			switch (event) {
			case 0:
			case 8:
				ContactForm contactForm;
				// The menu is not opened while the popup form is active.
				if ((contactForm = (ContactForm) this.popup) != null && contactForm.isActive()) {
					return;
				}
				this.showActionMenu();
				return;
			case 9:
				this.goBack();
				return;
			default:
				return;
			}
		}
		switch (screen.id) {
		case 104:
			ChoiceDialog choiceDialog = (ChoiceDialog) screen;
			String selectedText;
			if ((selectedText = choiceDialog.getSelectedText()) != null) {
				// While the notice pins the dialog, every entry other than "Xem" is ignored and
				// the dialog stays open.
				if (this.mode != 0 || !GameContext.session.player.emailNoticeShown || selectedText.equals("Xem")) {
					choiceDialog.close();
					if (!selectedText.equals("Quay l\u1ea1i")) {
						if (selectedText.equals("Xem")) {
							PlayerProfile mail;
							// Mails flagged fromServer open at once. Others are requested by id
							// and opened when the type 91 reply arrives.
							if ((mail = (PlayerProfile) this.mailList.getSelectedItem()).fromServer) {
								this.openMail(mail);
							} else {
								Action action;
								GameContext.bindAction(action = Action.viewMail(mail.id), this);
								GameCanvas.instance.sendAction(true, action);
							}
							return;
						}
						if (selectedText.equals("X\u00f3a")) {
							PlayerProfile playerProfile = ((PlayerProfile) this.mailList
									.getSelectedItem());
							Action action2;
							GameContext.bindAction(action2 = Action.deleteMail(playerProfile.id), this);
							GameCanvas.instance.sendAction(true, action2);
							return;
						}
						if (selectedText.equals("Tr\u01b0\u1edbc")) {
							// Steps back a full 20 and clamps at 0, so offset 10 gives -10, which
							// is sent as 0.
							final short n3 = (short) ((short) this.offset - 20);
							Action action3;
							GameContext.bindAction(
									action3 = Action.listMail(this.getModeCode(), n3 < 0 ? 0 : n3,
											(byte) 20),
									this);
							GameCanvas.instance.sendAction(true, action3);
							return;
						}
						if (selectedText.equals("Ti\u1ebfp theo")) {
							final short n4 = (short) ((short) this.offset + this.pageCount);
							Action action4;
							GameContext.bindAction(
									action4 = Action.listMail(this.getModeCode(), n4, (byte) 20),
									this);
							GameCanvas.instance.sendAction(true, action4);
							return;
						}
						if (selectedText.equals("Tr\u1ea3 l\u1eddi")) {
							GameContext.openReply((PlayerProfile) this.mailList.getSelectedItem());
						}
					}
				}
			}
			return;
		// 193 is the hint created in handleMessage. When it reports, it is closed and the action
		// menu opens.
		case 193:
			screen.close();
			this.showActionMenu();
			return;
		default:
			screen.close();
			return;
		}
	}

	/** The mail's detail screen (the hint on its attachments while the new-player notices run). */
	private void openMail(PlayerProfile mail) {
		MailDetailScreen mailDetailScreen;
		(mailDetailScreen = new MailDetailScreen(mail)).show();
		// The hint with id 217 is centered across the canvas at mid-height and points at the
		// bottom middle of the detail screen's first widget.
		if (this.mode == 0 && GameContext.session.player.emailNoticeShown
				&& mail.equipment != null && mail.equipment[0] != null) {
			Widget widget2;
			String s2 = "g\u1eedi cho nhau qua tin \u0111\u00ednh k\u00e8m, b\u1ea5m n\u00fat thanh OK.";
			int n = (widget2 = mailDetailScreen.getWidget(0)).x
					+ widget2.getWidth() / 2;
			int n2 = widget2.y + widget2.getHeight();
			Key key;
			(key = new Key(217, s2, (GameCanvas.mode - Key.width) / 2,
					GameCanvas.canvasHeight / 2, n, n2)).attach(mailDetailScreen);
			key.show();
		}
	}

	/**
	 * Converts the mode into the box code sent with listMail: 0 becomes 1, 1 becomes 2 and
	 * anything else becomes 0.
	 */
	private byte getModeCode() {
		switch (this.mode) {
		case 0:
			return 1;
		case 1:
			return 2;
		default:
			return 0;
		}
	}

	public final void onDismiss(Screen screen) {
	    onChildClosed(screen);
	}

	public final void onChildClosed(Screen screen) {
		// Closes only the popup when one is open, and otherwise the screen itself.
		if (screen == this) {
			(screen.popup != null ? screen.popup : screen).close();
			return;
		}
		// The pinned dialog is left open when dismissed.
		if (screen.id == 104 && this.mode == 0 && GameContext.session.player.emailNoticeShown) {
			return;
		}
		screen.close();
	}

	/** Asks for the first page of this box when the screen opens. */
	public final void onShow() {
		Action action;
		GameContext.bindAction(action = Action.listMail(this.getModeCode(), (short) 0, (byte) 20), this);
		GameCanvas.instance.sendAction(true, action);
	}

	public final void addMail(PlayerProfile mail) {
		// Null mails are ignored.
		if (mail == null) {
			return;
		}
		this.mailList.add(mail);
	}

	public final void handleEvent(Action action) {
	    handleMessage(action);
	}

	public final void handleMessage(Action action) {
		switch (action.type) {
		case 90: {
			// The page arrives as another MailListScreen that only carries data. Its counters and
			// items replace this screen's, and the scroll is reset first.
			MailListScreen page = (MailListScreen) action.payload;
			this.totalCount = page.totalCount;
			this.offset = page.offset;
			this.pageCount = page.pageCount;
			this.mailList.clear();
			this.mailList.resetScroll();
			for (int i = 0; i < page.mailList.size(); ++i) {
				this.mailList.add(page.mailList.get(i));
			}
			if (GameContext.session.player.emailNoticeShown && this.mode == 0 && this.mailList.size() > 0) {
				// The hint points 35 pixels right of and one line below the list's top-left
				// corner, at the preselected first mail.
				this.relayout();
				this.mailList.setSelectedIndex(0);
				final String s = "Nh\u1ea5n n\u00fat OK \u0111\u1ec3 m\u1edf xem ch\u1ec9 nh\u1eadn \u0111\u01b0\u1ee3c e-mail ";
				final int n = this.x + this.mailList.x + 35;
				final int n2 = this.y + this.mailList.y + Draw.lineHeight;
				Key key;
				(key = new Key(193, s, n, n2)).attach(this);
				key.show();
				key.closable = false;
				return;
			}
			return;
		}
		case 91:
			if (action.payload != null) {
				final PlayerProfile playerProfile = (PlayerProfile) action.payload;
				if (playerProfile != null) {
					// The fetched mail is inserted at the current selection index.
					final int selectedIndex = this.mailList.getSelectedIndex();
					this.mailList.getMessages().insert(playerProfile, selectedIndex);
					// and stays selected (the list had no selection left when the viewed mail was its only one)
					this.mailList.reveal(playerProfile);
					// the "Xem" that fetched it opens it
					this.openMail(playerProfile);
					// the counts grow with the list, as 94 shrinks them (a read mail comes as 94 then 91)
					this.pageCount++;
					this.totalCount++;
				}
				return;
			}
			return;
		case 94: {
			// The payload is the deleted mail's id. Only the first match is removed and the
			// counters drop by one each, and an id not on the page changes nothing.
			int id = (Integer) action.payload;
			for (int j = 0; j < this.mailList.size(); ++j) {
				PlayerProfile mail;
				if ((mail = (PlayerProfile) this.mailList.get(j)).id == id) {
					this.mailList.remove(mail);
					this.pageCount--;
					this.totalCount--;
					return;
				}
			}
			return;
		}
		default:
		}
	}
}
