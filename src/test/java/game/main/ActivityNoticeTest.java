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

import unnamed.ChoiceDialog;
import unnamed.Draw;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.MenuItem;
import unnamed.NoticeBar;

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
}
