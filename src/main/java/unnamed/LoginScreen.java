/*
 * Lays out and paints a full-screen login page with account and password fields, a code field when
 * a banner image is loaded, a remember-password check box and three stacked buttons. The
 * constructor sizes the screen to the canvas and runs layout to create the widgets. Only then does
 * it fill in the account text, and the password text when remembering is on. layout spreads the
 * rows evenly down the screen. paint draws the background, the header, soft-key images at both
 * bottom corners, the widgets, the banner beside the code field and then the commands.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

public final class LoginScreen extends Screen {
	public InputField accountInput;
	public InputField passwordInput;
	public InputField codeInput;
	public CheckBox rememberCheck;
	public ActionButton loginButton;
	public ActionButton serverButton;
	public ActionButton backButton;

	public LoginScreen(String account, String password) {
		super(0x1e);
		this.accountInput = null;
		this.passwordInput = null;
		this.codeInput = null;
		this.rememberCheck = null;
		this.loginButton = null;
		this.serverButton = null;
		this.backButton = null;
		this.id = 0x1e;
		this.titleLabel = new Label("Đăng nhập game", GameContext.titleFont);
		this.backgroundColor = 2116168;
		this.x = 0;
		this.y = 0;
		this.setWidth(GameCanvas.mode);
		this.setHeight(GameCanvas.canvasHeight);
		// This must come before the next lines, because the input fields stay null until layout
		// creates them.
		this.layout();
		this.accountInput.text = account;
		if (GameContext.rememberPassword) {
			this.passwordInput.text = password;
		}
	}

	@Override
	public final void paint(final Graphics graphics, final int n, final int n2) {
		GameCanvas.fillBackground(graphics, 2116168);
		this.paintHeader(graphics);
		// Anchor 0x24 is BOTTOM|LEFT and 0x28 is BOTTOM|RIGHT, which pins the two images to the
		// lower corners of the canvas.
		Draw.drawRegion(graphics, GameContext.softkeyImage, 0, 0, GameCanvas.canvasHeight, 0x24);
		Draw.drawRegion(graphics, GameContext.softkeyImage, 2, GameCanvas.mode, GameCanvas.canvasHeight, 0x28);
		this.paintWidgets(graphics, n, n2);
		// codeInput is checked as well, because it is only created when a banner image was present
		// during layout.
		if (GameContext.bannerImage != null && this.codeInput != null) {
			graphics.drawImage(GameContext.bannerImage, this.codeInput.x + this.codeInput.getWidth() + 4, this.codeInput.y, Graphics.TOP | Graphics.LEFT);
		}
		this.paintCommands(graphics);
	}

	@Override
	public final void layout() {
		final int n = Draw.lineHeight + 4;
		// Counts the rows: account, password, remember box and three buttons, plus the code field
		// when there is a banner.
		final int n2 = 6 + ((GameContext.bannerImage != null) ? 1 : 0);
		final int n3;
		// Free height is split into n2+1 equal gaps. Example: height 320, margin 20 and row height
		// 20 with six rows gives (320-20-120)/7 = 25, so the first row sits at y 45 and each
		// following row is 45 lower.
		final int y = (n3 = (this.getHeight() - Screen.margin - n * n2) / (n2 + 1)) + Screen.margin;
		this.accountInput = new InputField("Tài khoản", 0);
		this.accountInput.editable = true;
		this.accountInput.borderColor = 14996142;
		this.accountInput.setHeight(n);
		this.accountInput.setWidth((this.getWidth() << 2) / 5);
		this.accountInput.y = y;
		this.accountInput.x = (this.getWidth() - this.accountInput.getWidth()) / 2;
		this.addWidget(this.accountInput);
		final int n4 = y + (n3 + this.accountInput.getHeight());
		(this.passwordInput = new InputField("Mật khẩu", 1)).editable = true;
		this.passwordInput.borderColor = 14996142;
		this.passwordInput.setHeight(n);
		// Narrowed by the width of "ID" and shifted right by the same amount, so its right edge
		// lines up with the account field's.
		this.passwordInput.setWidth((this.getWidth() << 2) / 5 - Draw.textWidth("ID"));
		this.passwordInput.y = n4;
		this.passwordInput.x = this.accountInput.x + Draw.textWidth("ID");
		this.addWidget(this.passwordInput);
		int y2 = n4 + (n3 + this.passwordInput.getHeight());
		if (GameContext.bannerImage != null) {
			(this.codeInput = new InputField("M\u00e3 s\u1ed1", 2)).editable = true;
			this.codeInput.borderColor = 14996142;
			this.codeInput.setHeight(n);
			this.codeInput.setWidth((this.getWidth() << 1) / 5);
			this.codeInput.y = y2;
			this.codeInput.x = this.passwordInput.x;
			this.addWidget(this.codeInput);
			y2 += n3 + this.codeInput.getHeight();
		}
		(this.rememberCheck = new CheckBox("Ghi nhớ mật khẩu", GameContext.rememberPassword)).setWidth(this.getWidth() * 3 / 5);
		this.rememberCheck.setHeight(n);
		this.rememberCheck.x = (this.getWidth() - this.rememberCheck.getWidth()) / 2;
		this.rememberCheck.y = y2;
		this.addWidget(this.rememberCheck);
		final int n5 = y2 + (n3 + this.rememberCheck.getHeight());
		// All three buttons share one width: half the screen, or fieldHeight*5+4 when that is
		// wider.
		final int n6 = (Draw.fieldHeight * 5 + 4 > this.getWidth() / 2) ? (Draw.fieldHeight * 5 + 4) : (this.getWidth() / 2);
		(this.loginButton = new ActionButton("Đăng nhập")).setWidth(n6);
		this.loginButton.setHeight(n);
		this.loginButton.x = (this.getWidth() - this.loginButton.getWidth()) / 2;
		this.loginButton.y = n5;
		this.addWidget(this.loginButton);
		final int n7 = n5 + (n3 + this.loginButton.getHeight());
		(this.serverButton = new ActionButton("Chọn máy chủ")).setWidth(n6);
		this.serverButton.setHeight(n);
		this.serverButton.x = (this.getWidth() - this.serverButton.getWidth()) / 2;
		this.serverButton.y = n7;
		this.addWidget(this.serverButton);
		final int n8 = n7 + (n3 + this.serverButton.getHeight());
		(this.backButton = new ActionButton("Quay lại")).setWidth(n6);
		this.backButton.setHeight(n);
		this.backButton.x = (this.getWidth() - this.backButton.getWidth()) / 2;
		this.backButton.y = n8;
		this.addWidget(this.backButton);
		// The login button starts with the focus.
		this.setFocus(this.loginButton);
	}
}
