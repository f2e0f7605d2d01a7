/*
 * Runs the title screen: an opening animation, then a blinking prompt, then a row of menu buttons
 * over drifting leaf sprites. paint and update share the intro state, leaf positions and
 * frameCounter. The static titleDone and animationDone flags choose which stage paint draws and
 * keep their values for later instances. The screen is its own command listener, so onCommand
 * dispatches by the source screen's id: 1 for this menu, 199 for the network dialog, 203 for an
 * account dialog, 212 for the register dialog and 221 to reopen registration. connectNetwork and
 * quick registration block the caller until they finish.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

public final class TitleScreen extends Screen implements CommandListener2, ActionListener {
    /**
     * Static and rebuilt by each constructor. When GameContext.menuOffset is nonzero the first
     * entry is dropped, and onCommand adds menuOffset back so that both lists share one numbering.
     */
    private static String[] menuItems;
    private MenuButton[] menuButtons;
    private int itemHeight = 22;
    private int itemWidth = 68;
    private int itemPadding = 8;
    private int menuStartY;
    /**
     * Becomes every button's y in buildMenu, while menuStartY gives the first button's x, so the
     * buttons form one row.
     */
    private int menuStartX = GameCanvas.canvasHeight - this.itemWidth - 15;
    /**
     * Static: set by the first key press and never cleared here, so later TitleScreen instances
     * skip the press-any-key prompt.
     */
    private static boolean titleDone = false;
    /**
     * Static like titleDone, so once the intro has completed it does not play again for later
     * instances.
     */
    private static boolean animationDone = false;
    private int blinkPeriod = 20;
    private Callback logoSprite = null;
    private Callback[] leafSprites = null;
    /**
     * Per leaf: [0] x, [1] y, [2] x step, [3] y step; placeLeaf fills these and update advances
     * them.
     */
    private int[][] leafPositions = null;
    private int introState = 0;
    private static int unusedCounter = 0;
    /**
     * The intro line starts at (0, lineStartY), three quarters of the way down; with canvasHeight
     * 320 that is y 240.
     */
    private static int lineStartY = GameCanvas.canvasHeight * 3 / 4;
    private int lineX = 0;
    private int lineY = lineStartY;
    private static int screenCenterX = GameCanvas.mode;
    /**
     * Target for the line's end and shared apex of every wipe triangle: x is GameCanvas.mode and y
     * is lineStartY minus GameCanvas.mode.
     */
    private static int screenCenterY = lineStartY - GameCanvas.mode;
    /**
     * Wipe edges: wipeTop and wipeBottom start at lineStartY and run to 0 and to canvasHeight;
     * after that, wipeLeft and wipeRight run from 0 to GameCanvas.mode.
     */
    private int wipeLeft = 0;
    private int wipeTop = lineStartY;
    private int wipeRight = 0;
    private int wipeBottom = lineStartY;

    private void placeLeaf(int idx) {
        // Restarts a leaf at x -10 and at a random height between a quarter and a half of
        // canvasHeight, moving 3 right and Draw.randomRange(1, 2) down per update. An index out of
        // range or a null array does nothing.
        if (idx >= 0 && this.leafPositions != null && idx < this.leafPositions.length) {
            this.leafPositions[idx][0] = -10;
            this.leafPositions[idx][1] = Draw.randomRange(GameCanvas.canvasHeight / 4, GameCanvas.canvasHeight / 2);
            this.leafPositions[idx][2] = 3;
            this.leafPositions[idx][3] = Draw.randomRange(1, 2);
        }
    }

    public TitleScreen() {
        // Id 1 is what onCommand's case 1 matches when it casts the source back to TitleScreen.
        super(1);
        if (GameContext.menuOffset == 0) {
            menuItems = new String[]{"注册账号", "登录游戏", "网络设置", "游戏帮助", "Sau", "退出游戏"};
        } else {
            menuItems = new String[]{"登录游戏", "网络设置", "游戏帮助", "Sau", "退出游戏"};
        }
        this.menuButtons = new MenuButton[menuItems.length];
        // Each unit of menuOffset widens the gap by 4; for example, padding 8 becomes 12 when
        // menuOffset is 1.
        this.itemPadding += GameContext.menuOffset << 2;
        // Shift binds looser than minus, so this is (mode - total) / 2. With menuOffset 0 the six
        // buttons span 6 × 30 = 180, so a mode of 240 would start the row at x 30.
        this.menuStartY = (GameCanvas.mode - (this.itemHeight + this.itemPadding) * menuItems.length >> 1) ;
        this.fullScreen = true;

        // Load logoSprite sprite.
        Font loader = new Font("a_title_logo");
        loader.load();
        this.logoSprite = loader.open(0, false);

        // Load leaf sprites and placeLeaf leaves.
        this.leafSprites = new Callback[3];
        this.leafPositions = new int[3][4];
        for (int i = 0; i < this.leafSprites.length; ++i) {
            Font leafLoader = new Font("a_title_leaf_" + (i + 1));
            leafLoader.load();
            this.leafSprites[i] = leafLoader.open(0, false);
            this.placeLeaf(i);
        }

        this.buildMenu();
        // Focuses the login entry in either list: index 1 of the six-item list or index 0 of the
        // five-item one.
        this.setFocus(1 - GameContext.menuOffset);
        this.updateSelection();
        this.setCommandListener(this);
        this.setActionListener(this);
    }

    public final void buildMenu() {
        for (int i = 0; i < menuItems.length; ++i) {
            this.menuButtons[i] = new MenuButton(menuItems[i]);
            this.menuButtons[i].active = true;
            // Each button is itemHeight (22) wide and itemWidth (68) tall, and x steps by
            // itemHeight + itemPadding, so buttons stand side by side with itemPadding between
            // them.
            this.menuButtons[i].x = this.menuStartY + (this.itemHeight + this.itemPadding) * i;
            this.menuButtons[i].y = this.menuStartX;
            this.menuButtons[i].setHeight(this.itemWidth);
            this.menuButtons[i].setWidth(this.itemHeight);
            MenuButton button = this.menuButtons[i];
            if (button.parts != null) {
                // Centres the parts: sum each part's width plus spacing, then remove the trailing
                // spacing. Parts of 10 and 12 with spacing 2 give 24, so a 22-wide button gets
                // offsetX -1.
                int contentWidth = 0;
                for (int i2 = 0; i2 < button.parts.length; ++i2) {
                    contentWidth += button.parts[i2].width + button.spacing;
                }
                contentWidth -= button.spacing;
                button.offsetX = (button.getWidth() - contentWidth) / 2;
            }
            this.addWidget(this.menuButtons[i]);
        }
    }

    private void updateSelection() {
        // The focused button is drawn 10 px higher; every other button is reset so only one stays
        // raised.
        int selected = this.getFocusedIndex();
        for (int i = 0; i < menuItems.length; ++i) {
            if (selected == i) {
                this.menuButtons[i].y = this.menuStartX - 10;
                continue;
            }
            this.menuButtons[i].y = this.menuStartX;
        }
    }

    public final void keyPressed(int keyCode) {
        // The first key press only dismisses the prompt and never reaches the menu.
        if (!titleDone) {
            titleDone = true;
            return;
        }
        // Keypad 4 (52) is folded into 1002 along with 1000, and keypad 6 (54) into 1003 along
        // with 1001, before the base class handles the key.
        switch (keyCode) {
            case 1000: {
                keyCode = 1002;
                break;
            }
            case 1001: {
                keyCode = 1003;
                break;
            }
            case 52: {
                keyCode = 1002;
                break;
            }
            case 54: {
                keyCode = 1003;
            }
        }
        super.keyPressed(keyCode);
    }

    public final void paint(Graphics g, int w, int h) {
        GameCanvas.instance.paintOverlay(g);
        // Anchor 17 is TOP|HCENTER, placed one thirtieth of the height down.
        this.logoSprite.drawAnchored(g, GameCanvas.centerX, GameCanvas.canvasHeight / 30, 17);
        // Until the intro ends, drawIntro is drawn last and nothing else is painted.
        if (!animationDone) {
            TitleScreen.drawIntro(g, this);
            return;
        }
        for (int i = 0; i < this.leafSprites.length; ++i) {
            this.leafSprites[i].draw(g, this.leafPositions[i][0], this.leafPositions[i][1]);
        }
        if (titleDone) {
            this.paintComponents(g, w, h);
        } else if (this.frameCounter < this.blinkPeriod / 2) {
            Draw.drawStyledText(g, 0, 0xE4D2AE, 1, "Bấm phím bất kì để tiếp tục", GameCanvas.centerX, GameCanvas.canvasHeight * 7 / 8, 17);
        }
        Draw.drawText(g, 0, 0xFFFF00, GameContext.version, GameCanvas.mode, 0, 24);
    }

    public final void onDismiss(Screen source) {
        // Closes whichever screen was dismissed; dismissing screen 221 also reopens the register
        // choice.
        source.close();
        if (source.id == 221) {
            showRegisterMenu();
        }
    }

    public final void onCommand(Screen source, Widget sender, int code) {
        // Code 5 returns the display to the game canvas before any id dispatch; on this menu code
        // 9 is ignored.
        if (code == 5) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            return;
        }
        switch (source.id) {
            case 1: {
                if (code == 9) break;
                switch (((TitleScreen) source).getFocusedIndex() + GameContext.menuOffset) {
                    case 0: {
                        // With no session yet, it connects first and leaves registerPending set;
                        // update opens the register menu once the session appears.
                        if (GameCanvas.isSessionEmpty()) {
                            TitleScreen.connectNetwork();
                            GameContext.registerPending = true;
                            break;
                        }
                        this.showRegisterMenu();
                        break;
                    }
                    case 1: {
                        if (GameCanvas.isSessionEmpty()) {
                            TitleScreen.connectNetwork();
                            break;
                        }
                        // Login closes this screen before sending command 4.
                        source.close();
                        GameCanvas.sendCommand((byte)4);
                        break;
                    }
                    case 2: {
                        // Uses #ffff00 colour markup for MenuItem.parse and appends the current
                        // network state.
                        String info = "#ffff00Thiết lập mạng#:\nThiết lập mạng cmwap\n#ffff00Cài đặt mạng#:\nThiết lập mạng cmnet, và wifi tốc độ cao\n" + "Mạng hiện tại:#ffff00" + (GameContext.networkOpen ? "Mở" : "Đóng#");
                        MenuItem dialog = MenuItem.parse(info);
                        String[] options = new String[]{"Mở cài đặt mạng", "Đóng cài đặt mạng", "Tự động cài đặt mạng", "Quay lại"};
                        ChoiceDialog choiceScr = new ChoiceDialog(199, dialog, options, null, true);
                        // Preselects the option that matches the current setting: index 0 when
                        // networkOpen is true, otherwise 1.
                        choiceScr.list.setSelectedIndex(GameContext.networkOpen ? 0 : 1);
                        choiceScr.setCommandListener(this);
                        choiceScr.show();
                        break;
                    }
                    case 3: {
                        TitleScreen.showHelp();
                        break;
                    }
                    case 4: {
                        // Opens a portal page whose query is built from the UA and CP application
                        // properties; a missing CP becomes "0".
                        String id = ((MIDlet)MainMIDlet.instance).getAppProperty("CP");
                        if (id == null) {
                            id = "0";
                        }
                        String series = ((MIDlet)MainMIDlet.instance).getAppProperty("UA");
                        String url = "http://portal.example/g/1030705/clientbyss?id=22424&series=" + series + "&cp=" + id + "&feedback=" + id;
                        Draw.openUrl(MainMIDlet.instance, url);
                        break;
                    }
                    case 5: {
                        GameCanvas.sendCommand((byte)99);
                    }
                }
                return;
            }
            case 199: {
                // Matches the choice by its option text; Quay lại or any unmatched text changes
                // nothing.
                ChoiceDialog choiceScr = (ChoiceDialog)source;
                choiceScr.close();
                String select = choiceScr.getSelectedText();
                if (select.equals("Mở cài đặt mạng")) {
                    GameContext.networkOpen = true;
                    break;
                }
                if (select.equals("Đóng cài đặt mạng")) {
                    GameContext.networkOpen = false;
                    break;
                }
                if (select.equals("Tự động cài đặt mạng")) {
                    TitleScreen.connectNetwork();
                }
                return;
            }
            case 203: {
                ChoiceDialog choiceScr = (ChoiceDialog)source;
                choiceScr.close();
                String select = choiceScr.getSelectedText();
                // Any text not matched below falls out of the switch and does nothing.
                if (select == null || select.equals("Quay lại")) return;
                if (select.equals("Tài khoản đã được kích hoạt")) {
                    // The captcha the server sent with the offer (none: no code field).
                    GameContext.bannerImage = ResourceLoader.findImage("captcha.png");
                    AccountForm formScr = AccountForm.open(this, GameContext.accountName, GameContext.accountPassword, 1);
                    // it belongs to this offer's form alone (the login screen shows none)
                    GameContext.bannerImage = null;
                    MainMIDlet.display.setCurrent(formScr);
                    return;
                }
                if (!select.equals("kích hoạt tài khoản")) break;
                // Activation opens an empty AccountForm in mode 2, while the branch above opens
                // mode 1 prefilled with the stored account name and password.
                AccountForm formScr = AccountForm.open(this, "", "", 2);
                MainMIDlet.display.setCurrent(formScr);
                return;
            }
            case 212: {
                // Register dialog built by showRegisterMenu.
                this.handleNetworkChoice((ChoiceDialog)source);
                break;
            }
            case 221: {
                this.showRegisterMenu();
            }
        }
    }

    // Opening animation: a line sweeps to the corner, then black triangles wipe the screen.
    private static void drawIntro(Graphics g, TitleScreen self) {
        // State 0 ends only when the line end equals (screenCenterX, screenCenterY) exactly, so
        // Draw.approach must land on the target.
        switch (self.introState) {
            case 0: {
                // Each frame clears to black, redraws the line from (0, lineStartY) to its current
                // end, then moves both coordinates toward the target with Draw.approach.
                GameCanvas.fillBackground(g, 0);
                g.setColor(0xFFFFFF);
                g.drawLine(0, lineStartY, self.lineX, self.lineY);
                self.lineX = Draw.approach(self.lineX, screenCenterX, 32);
                self.lineY = Draw.approach(self.lineY, screenCenterY, 32);
                if (self.lineX != screenCenterX || self.lineY != screenCenterY) break;
                self.introState = 1;
                break;
            }
            case 1: {
                // This state clears no background: black triangles from the apex cover the screen
                // in two phases for each half.
                g.setColor(0);
                // Top half: while wipeTop is above 0, the left edge is filled from wipeTop up to
                // 0; after that, wipeLeft sweeps the top edge toward GameCanvas.mode.
                if (self.wipeTop > 0) {
                    g.fillTriangle(screenCenterX, screenCenterY, 0, 0, GameCanvas.mode, 0);
                    g.fillTriangle(0, self.wipeTop, 0, 0, screenCenterX, screenCenterY);
                    self.wipeTop = Draw.approach(self.wipeTop, 0, 32);
                } else {
                    g.fillTriangle(self.wipeLeft, 0, GameCanvas.mode, 0, screenCenterX, screenCenterY);
                    self.wipeLeft = Draw.approach(self.wipeLeft, GameCanvas.mode, 32);
                }
                // The bottom half mirrors the top: wipeBottom runs down to canvasHeight, then
                // wipeRight sweeps the bottom edge.
                if (self.wipeBottom < GameCanvas.canvasHeight) {
                    g.fillTriangle(0, self.wipeBottom, 0, GameCanvas.canvasHeight, screenCenterX, screenCenterY);
                    g.fillTriangle(0, GameCanvas.canvasHeight, GameCanvas.mode, GameCanvas.canvasHeight, screenCenterX, screenCenterY);
                    self.wipeBottom = Draw.approach(self.wipeBottom, GameCanvas.canvasHeight, 32);
                } else {
                    g.fillTriangle(self.wipeRight, GameCanvas.canvasHeight, GameCanvas.mode, GameCanvas.canvasHeight, screenCenterX, screenCenterY);
                    self.wipeRight = Draw.approach(self.wipeRight, GameCanvas.mode, 32);
                }
                // The intro ends only when both sweeps reach GameCanvas.mode. Leaves are re-placed
                // because update keeps moving them during the intro.
                if (self.wipeLeft != GameCanvas.mode || self.wipeRight != GameCanvas.mode) break;
                animationDone = true;
                for (int i = 0; i < self.leafSprites.length; ++i) {
                    self.placeLeaf(i);
                }
            }
        }
    }

    public final void onItemChanged(Widget sender) {
        // A focus change moves which button is raised.
        this.updateSelection();
    }

    public final void update() {
        super.update();
        // The register entry connected first: once the session has come, it goes on to the register menu.
        if (GameContext.registerPending && !GameCanvas.isSessionEmpty()) {
            GameContext.registerPending = false;
            this.showRegisterMenu();
        }
        // Wraps at blinkPeriod to drive the prompt blink in paint.
        this.frameCounter = (this.frameCounter + 1) % this.blinkPeriod;
        this.logoSprite.nextFrame();
        for (int i = 0; i < this.leafSprites.length; ++i) {
            this.leafSprites[i].nextFrame();
            // A leaf past x mode + 10 or past y canvasHeight + 10 restarts at the left; otherwise
            // it moves by its stored steps.
            if (this.leafPositions[i][0] > GameCanvas.mode + 10 || this.leafPositions[i][1] > GameCanvas.canvasHeight + 10) {
                this.placeLeaf(i);
                continue;
            }
            this.leafPositions[i][0] += this.leafPositions[i][2];
            this.leafPositions[i][1] += this.leafPositions[i][3];
        }
    }

    // Tries each server in turn, flipping the network setting once when the status is 99.
    private static void connectNetwork() {
        // Held at 0 while probing and restored to Navigator.baseDelay afterwards.
        Navigator.maxFailures = 0;
        GameContext.currentServer = GameContext.serverList[GameContext.serverIndex];
        Message response = null;
        // Makes at most one pass over serverList, starting at serverIndex. With three servers and
        // serverIndex 2 it tries 2, 0 and 1, and if all fail serverIndex ends back at 2.
        for (int i = 0; i < GameContext.serverList.length; ++i) {
            GameContext.showStatus("Kiểm tra kết nối mạng[" + GameContext.serverIndex + "],Mạng:" + (GameContext.networkOpen ? "Mở" : "Đóng"));
            response = GameContext.testConnection();
            GameCanvas.applyServerData(response);
            // On status 200 the loop stops with serverIndex left on the working server.
            if (response.status == 200) break;
            // Status 99 flips networkOpen and retries the same server once. The flipped value
            // stays if the retry fails, and each later 99 flips it again.
            if (response.status == 99) {
                GameContext.networkOpen = !GameContext.networkOpen;
                GameContext.showStatus("Kiểm tra kết nối mạng[" + GameContext.serverIndex + "],Mạng:" + (GameContext.networkOpen ? "Mở" : "Đóng"));
                response = GameContext.testConnection();
                GameCanvas.applyServerData(response);
                if (response.status == 200) break;
            }
            GameContext.serverIndex = (GameContext.serverIndex + 1) % GameContext.serverList.length;
            GameContext.currentServer = GameContext.serverList[GameContext.serverIndex];
        }
        Navigator.maxFailures = Navigator.baseDelay;
        // Only the last response decides whether the failure message appears, and its status is
        // shown in it.
        if (response.status != 200) {
            GameCanvas.instance.showMessage("Không thể kết nối vào mạng Xin kiểm tra lại các thiết lập mạng!![" + response.status + "]", (byte)1);
        }
    }

    private void handleNetworkChoice(ChoiceDialog dialog) {
        dialog.close();
        String choice = dialog.getSelectedText();
        // Handles the register dialog (212): plain registration opens AccountForm, quick
        // registration runs below, and Back or any other text returns.
        if (choice == null || choice.equals("Quay lại")) return;
        if (choice != null && !choice.equals("Đăng ký tài khoản")) {
            if (choice != null && !choice.equals("Đăng ký nhanh")) return;
            // An account id is fetched only once; a stored non-empty quickAccountId goes straight
            // to the request.
            if (GameContext.quickAccountId == null || GameContext.quickAccountId.equals("")) {
                AccountService.configure("", "", GameContext.networkOpen, GameContext.proxySetting);
                AccountService.start(MainMIDlet.instance, GameContext.registerChannel, "");
                NetworkTask task = GameCanvas.instance.getNetworkTask();
                long t = System.currentTimeMillis();
                // Polls every 50 ms or so for up to 30 s (about 600 rounds), pumping the network
                // task and repainting, until an account id arrives or the session stops being
                // active.
                while (t + 30000 > System.currentTimeMillis() && AccountService.session != null && AccountService.session.active && (AccountService.accountId == null || AccountService.accountId.equals(""))) {
                    task.update();
                    GameCanvas.instance.refreshScreen();
                    Draw.sleep(50L);
                }
                // The task is closed whether or not an id arrived.
                task.close();
                // Can still be null or empty after a timeout. Action.quickRegister then gets false.
                GameContext.quickAccountId = AccountService.accountId;
            }
            // The flag tells the request whether an account id exists, and the response is applied
            // like any other server data.
            GameCanvas.applyServerData(GameContext.request(Action.quickRegister(GameContext.quickAccountId != null && !GameContext.quickAccountId.equals(""))));
            return;
        }
        AccountForm formScr = AccountForm.open(this, "", "", 2);
        MainMIDlet.display.setCurrent(formScr);
    }

    private void showRegisterMenu() {
        String[] options = new String[]{"Đăng ký tài khoản", "Đăng ký nhanh", "Quay lại"};
        // Id 212 routes the choice to handleNetworkChoice through onCommand.
        ChoiceDialog choiceScr = new ChoiceDialog(212, options, null, true);
        choiceScr.setCommandListener(this);
        choiceScr.show();
    }

    public static void showHelp() {
        String[] lines = Draw.readLines("/help.dat");
        // When Draw.readLines returns null, no help screen opens.
        if (lines == null) return;
        StringBuffer sb = new StringBuffer();
        // Each line gets a trailing newline, so the joined text also ends with one.
        for (int i = 0; i < lines.length; ++i) {
            sb.append(lines[i]);
            sb.append("\n");
        }
        HelpScreen helpScr = new HelpScreen(sb.toString());
        helpScr.show();
    }
}
