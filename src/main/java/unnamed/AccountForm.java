/*
 * Builds and handles an account entry form in two modes. Mode 2 asks for an account, a password
 * and the password again, then sends a registration. Mode 1 prefills a given account and password,
 * adds a code field and a banner when a banner image is loaded, and sends an activation. open must
 * be called first: it replaces the shared static instance, adds the commands and makes the form
 * its own listener. commandAction then shows the game canvas, checks the input, and either shows
 * an error message on the canvas or sends the request.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

public final class AccountForm extends Form implements CommandListener {
	/**
	 * Chosen in open: 2 registers and 1 activates. Any other value sends nothing from the action
	 * command.
	 */
	private int mode;
	private TextField accountField;
	private TextField passwordField;
	private TextField confirmField;
	private TextField extraField;
	private TextField activationCodeField;
	/**
	 * Screen that receives notifyListener(caller, 5) when the back command is used.
	 */
	public Screen caller;
	public static AccountForm instance;
	/**
	 * Recreated by every open call. commandAction compares commands by identity, so only the most
	 * recently opened form reacts to its action command.
	 */
	private static Command actionCommand;
	/**
	 * Created once in the static block and shared by every form. Type 2 is Command.BACK.
	 */
	private static Command backCommand;

	private AccountForm(final String s) {
		super(s);
		this.caller = null;
		this.accountField = new TextField("", "", 18, 0);
		this.passwordField = new TextField("", "", 20, 0);
		this.confirmField = new TextField("", "", 20, 0);
		this.extraField = new TextField("", "", 12, 0);
		this.activationCodeField = null;
		this.mode = 0;
	}

	/**
	 * account and password only prefill the fields in mode 1. Each call builds a fresh form, so
	 * text from an earlier form is not carried over.
	 */
	public static AccountForm open(final Screen screen, final String account, final String password, final int n) {
		(AccountForm.instance = new AccountForm("")).mode = n;
		AccountForm.instance.caller = screen;
		AccountForm.instance.accountField.setLabel("Nh\u1eadp t\u00e0i kho\u1ea3n 6\n18 t\u1eeb");
		AccountForm.instance.accountField.setString("");
		AccountForm.instance.accountField.setMaxSize(18);
		AccountForm.instance.accountField.setConstraints(0);
		AccountForm.instance.append(AccountForm.instance.accountField);
		AccountForm.instance.passwordField.setLabel("Nh\u1eadp m\u1eadt kh\u1ea9u t\u1eeb 6\n20 t\u1eeb");
		AccountForm.instance.passwordField.setString("");
		AccountForm.instance.passwordField.setMaxSize(20);
		AccountForm.instance.passwordField.setConstraints(0);
		AccountForm.instance.append(AccountForm.instance.passwordField);
		if (n == 2) {
			AccountForm.instance.setTitle("Lập tài khoản");
			// Type 4 is Command.OK.
			AccountForm.actionCommand = new Command("Cấp nhật", 4, 1);
			AccountForm.instance.confirmField.setLabel("Xác nhận mật khẩu");
			AccountForm.instance.confirmField.setString("");
			AccountForm.instance.confirmField.setMaxSize(20);
			AccountForm.instance.confirmField.setConstraints(0);
			AccountForm.instance.append(AccountForm.instance.confirmField);
		} else if (n == 1) {
			AccountForm.instance.setTitle("Tài khoản đã được kích hoạt");
			AccountForm.instance.accountField.setLabel("T\u00e0i kho\u1ea3n t\u1eeb 6\n18 t\u1eeb");
			AccountForm.actionCommand = new Command("Kích hoạt", 4, 1);
			AccountForm.instance.accountField.setString(account);
			AccountForm.instance.passwordField.setString(password);
			// The code field exists only when a banner image is loaded, which is why commandAction
			// checks it for null.
			if (GameContext.bannerImage != null) {
				AccountForm.instance.activationCodeField = new TextField("", "", 20, 0);
				AccountForm.instance.activationCodeField.setLabel("Nhập mã");
				AccountForm.instance.append(AccountForm.instance.activationCodeField);
				// Layout 1 is ImageItem.LAYOUT_LEFT.
				final ImageItem imageItem = new ImageItem((String) null, GameContext.bannerImage, 1, (String) null);
				AccountForm.instance.append(imageItem);
			}
		}
		AccountForm.instance.addCommand(AccountForm.actionCommand);
		AccountForm.instance.addCommand(AccountForm.backCommand);
		AccountForm.instance.setCommandListener(AccountForm.instance);
		return AccountForm.instance;
	}

	@Override
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == AccountForm.actionCommand) {
			// The canvas is shown before any check. As a result, error messages and the request
			// both appear on it, and the form is left even when the input is rejected.
			MainMIDlet.display.setCurrent(GameCanvas.instance);
			final String account;
			// The account needs at least one non-blank character, so "   " gets the empty-ID
			// message. The password is not trimmed and must be 6 to 20 characters long, so "abc12"
			// (5 characters) is rejected.
			if ((account = this.accountField.getString()) != null && account.trim().length() > 0) {
				final String password;
				if ((password = this.passwordField.getString()) != null && password.length() >= 6
						&& password.length() <= 20) {
					String extra;
					// A null string becomes the empty string, so the request builders always get a
					// non-null value.
					if ((extra = this.extraField.getString()) == null) {
						extra = "";
					}
					if (this.mode != 2) {
						if (this.mode == 1) {
							if (this.activationCodeField != null) {
								GameContext.activationCode = this.activationCodeField.getString();
							}
							Action action;
							unnamed.Navigator.fetchBlocking(GameContext
									.toRequest(action = Action.activate(account, password, extra)));
						}
						return;
					}
					// The comparison is exact and untrimmed, so a trailing space in only one of
					// the two fields fails it.
					if (!password.equals(this.confirmField.getString())) {
						GameCanvas.instance.showMessageDefault("m\u1eadt kh\u1ea9u kh\u00f4ng ph\u00f9 h\u1ee3p!");
					} else {
						// the activation offer that answers fills its form with this account
						GameContext.accountName = account.trim();
						GameContext.accountPassword = password;
						final Action register = Action.register(account, password, extra, false);
						GameCanvas.instance.sendAction(true, register);
					}
				} else {
					GameCanvas.instance.showMessageDefault("M\u1eadt kh\u1ea9u t\u1eeb 6\n12 t\u1eeb");
				}
			} else {
				GameCanvas.instance
						.showMessageDefault("ID kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng!");
			}
		} else if (command == AccountForm.backCommand) {
			this.caller.notifyListener(this.caller, 5);
		}
	}

	static {
		AccountForm.instance = null;
		AccountForm.actionCommand = null;
		AccountForm.backCommand = new Command("Huỷ", 2, 1);
	}
}
