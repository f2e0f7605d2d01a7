package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.Draw;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.Key;
import unnamed.MenuItem;
import unnamed.NoticeBar;
import unnamed.TextDialog;

/** Job 27: the activities of the day, the notice service and the notice bar, the loading tips. */
class ActivityNoticeTest {
    private byte viewRange;

    @BeforeEach
    void onMap() throws Exception {
        InGame.enterMap("notice27");
        viewRange = GameContext.viewRange;
    }

    @AfterEach
    void close() throws Exception {
        InGame.closeScreens();
        GameContext.viewRange = viewRange;
    }

    private static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.instance);
    }

    @Test
    void activitiesNoticesAndTips() throws Exception {
        // activities: main menu "Hoạt động" shows the server's list of the day
        Emulator.key(-6);
        Emulator.waitFor("the main menu", () -> InGame.top() instanceof GameMenuScreen);
        // "Nhân vật", locked at level 1, is drawn grey
        int[] grey = {0};
        java.awt.Graphics2D g = new java.awt.image.BufferedImage(GameCanvas.mode, GameCanvas.canvasHeight, 1).createGraphics();
        g.setClip(0, 0, GameCanvas.mode, GameCanvas.canvasHeight);
        Emulator.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(g, new org.microemu.device.j2se.J2SEMutableImage(GameCanvas.mode, GameCanvas.canvasHeight)) {
            public void drawString(String s, int x, int y, int anchor) {
                grey[0] += s.endsWith("vật") && getColor() == 0x808080 ? 1 : 0;
            }
        });
        assertEquals(1, grey[0]);
        Emulator.key('8');
        Emulator.waitFor("the activities", () -> InGame.top() instanceof ChoiceDialog
                && ((ChoiceDialog) InGame.top()).indexOf("Nhiệm vụ Trưởng Làng") >= 0);
        Emulator.key(53);
        Emulator.waitFor("the activities closed", () -> InGame.top() == null);

        // the notice service: asked at the next login's first map frames, its notice shown once
        GameContext.noticeState = 0;
        String notice = InGame.awaitMessage("Chào mừng");
        assertTrue(notice.indexOf("Sói xám") > 0, notice);
        assertEquals(1, GameContext.noticeState);
        assertFalse(GameContext.noticePending);

        // the notice line: '*' on the map cycles the view range and says so
        byte before = GameContext.viewRange;
        Emulator.key('*');
        Emulator.waitFor("the view range notice", () -> GameContext.pendingPanels().size() > 0
                && GameContext.pendingPanels().lastElement().toString().startsWith("Trường nhìn"));
        assertTrue(before != GameContext.viewRange);

        // the notice bar: a hint scrolls through and the canvas is free again
        GameCanvas.instance.showHint("Nhấn ký tự lựa chọn");
        assertEquals(Boolean.TRUE, field("busy"));
        NoticeBar bar = (NoticeBar) field("hintBox");
        assertFalse(bar.isEmpty());
        Emulator.waitFor("the hint through", () -> bar.isEmpty());
        Emulator.waitFor("the canvas free", () -> {
            try {
                return Boolean.FALSE.equals(field("busy"));
            } catch (Exception e) {
                return false;
            }
        });

        // a loading tip from /tips.dat shows while the map loads again (system menu, "Làm mới")
        String[] tips = Draw.readLines("/tips.dat");
        assertTrue(tips.length > 0);
        Emulator.key(-7);
        Emulator.waitFor("the system menu", () -> InGame.top() instanceof GameMenuScreen);
        GameCanvas.instance.keyPressed('2');
        MenuItem[] shown = null;
        for (long end = System.currentTimeMillis() + 20000; shown == null && System.currentTimeMillis() < end;) {
            shown = (MenuItem[]) field("loginButtons");
            Thread.sleep(2);
        }
        GameCanvas.instance.keyReleased('2');
        assertNotNull(shown, "a tip while loading");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < shown.length; i++) {
            text.append(shown[i]);
        }
        String tip = text.toString().replace(" ", "");
        assertTrue(Arrays.stream(tips).anyMatch(t -> t.replace(" ", "").equals(tip)), tip);
        Emulator.waitFor("the map again", InGame::onMap);
    }

    @Test
    void theNewPlayersGuideLeadsToTheSword() throws Exception {
        // new to the guide (Emulator.start marks it seen): out to character select and in again
        GameContext.tutorialSeen = GameContext.deviceNoticeSeen = false;
        GameContext.kitNoticeSeen = false;
        Emulator.key(-7);
        Emulator.waitFor("the menu", () -> InGame.top() instanceof GameMenuScreen);
        Emulator.key('9');
        Emulator.waitFor("character select", () -> InGame.top() instanceof CharacterSelectScreen);
        Emulator.key(-5);
        Emulator.waitFor("the seat's choice", () -> InGame.top() instanceof ChoiceDialog);
        Emulator.key(-5);
        // the stand-in's guide quest held: the equipment notice on the map; the left soft key: the
        // guide's menu, its hint in the bar; '1': the equipment screen, its bubble on the sword
        Emulator.waitFor("the guide's notice", () -> InGame.top() instanceof Key);
        Emulator.key(-6);
        Emulator.waitFor("the guide's menu", () -> InGame.top() instanceof GameMenuScreen);
        assertEquals(Boolean.TRUE, field("busy"));
        Emulator.key('1');
        Emulator.waitFor("the bubble", () -> InGame.top() instanceof Key);
        // fire closes it; the cursor already on the sword it points at: fire: its menu on "Thiết bị"; fire: worn,
        // the stand-in's quest done, the guide's end (dialog 12), marked seen
        Emulator.key(53);
        Emulator.key(53);
        Emulator.waitFor("the sword's menu", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 60);
        assertEquals("Thi\u1ebft b\u1ecb", ((ChoiceDialog) InGame.top()).getSelectedText());
        Emulator.key(53);
        Emulator.waitFor("the guide's end", () -> InGame.top() instanceof TextDialog && InGame.top().id == 12);
        assertTrue(GameContext.tutorialSeen);
        assertEquals(10, GameContext.session.player.getItem((short) 2).item.id);

        // up into the elder: the guide quest done, turned in: level 2, its point notice; the left soft key, '2', '2':
        // "Tài sản", a point added and saved: the notice done, the player free to walk
        InGame.closeScreens();
        TradeSteps.stepTo(8, 9);
        Emulator.key(-1);
        Emulator.waitFor("the elder's answer", () -> InGame.top() instanceof ChoiceDialog);
        InGame.closeScreens();
        Emulator.waitFor("the point notice", () -> InGame.top() instanceof Key);
        assertEquals(2, GameContext.session.player.level);
        Emulator.key(-6);
        Emulator.key('2');
        Emulator.key('2');
        Emulator.waitFor("the points page", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 156);
        // back unsaved: the notice again, leading him there once more
        Emulator.key(53);
        Emulator.key(-7);
        Emulator.waitFor("the point notice again", () -> InGame.top() instanceof Key);
        Emulator.key(-6);
        Emulator.key('2');
        Emulator.key('2');
        Emulator.waitFor("the points page again", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 156);
        Emulator.key(53);
        Emulator.key(-4);
        Emulator.key(-6);
        assertFalse(GameContext.session.player.isGuiding());
        assertTrue(GameContext.deviceNoticeSeen);

        // the mail guide: the turn-in's system mail, its notice once the screens are closed; the left soft key:
        // "Xã hội", "E-mail", the inbox's menu; fire: the inbox, the mail chosen under its hint; fire, "Xem": the
        // mail, its hint on the attachment (left there once: the notice leads again); fire, OK: taken, the guide
        // ends (seen), the player walks again
        InGame.closeScreens();
        for (int round = 0; round < 2; round++) {
            Emulator.waitFor("the mail notice", () -> InGame.top() instanceof Key && GameContext.session.player.emailNoticeShown);
            for (int k = 0; k < 3; k++) {
                Emulator.key(-6);
            }
            Emulator.waitFor("the mail menu", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 98);
            Emulator.key(53);
            Emulator.waitFor("the inbox's hint", () -> InGame.top() instanceof Key && InGame.top().id == 193);
            Emulator.key(53);
            Emulator.waitFor("the mail's menu", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 104);
            Emulator.key(53);
            Emulator.waitFor("the attachment's hint", () -> InGame.top() instanceof Key && InGame.top().id == 217);
            for (int k = 0; k < 3 - 3 * round; k++) {
                Emulator.key(-7);
            }
        }
        Emulator.key(53);
        Emulator.key(53);
        Emulator.waitFor("the guide's end", () -> !GameContext.session.player.isGuiding());
        assertTrue(GameContext.kitNoticeSeen);
        InGame.closeScreens();
        Emulator.walkTo(GameContext.session.player.tileX(), GameContext.session.player.tileY() + 1);
    }
}
