package game.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.InputMethodImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.Widget;

class StartTest {
    @Test
    void startShowsTheTitleScreen() throws Exception {
        Emulator.start();
        Emulator.waitFor("the title screen", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null);
        assertTrue(GameCanvas.instance.containsScreen(GameCanvas.instance.menu));
        // the menu entries stand side by side, none over its neighbour
        for (int i = 1; i < GameCanvas.instance.menu.widgetCount(); i++) {
            Widget left = GameCanvas.instance.menu.getWidget(i - 1);
            assertTrue(left.x + left.width <= GameCanvas.instance.menu.getWidget(i).x);
        }
    }

    /** The README's start: its device gives the game a typed '#' as the key 35 (the map's quick menu, battle phrases). */
    @Test
    void theReadmeStartTakesThePoundKey() throws Exception {
        Emulator.start();
        String readme = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("README.md")), "UTF-8");
        java.util.regex.Matcher start = java.util.regex.Pattern.compile("org\\.microemu\\.app\\.Main [^\\n]*--device (\\S+)").matcher(readme);
        assertTrue(start.find(), "the README's start names its device");
        DeviceImpl device = DeviceImpl.create(DeviceImpl.getEmulatorContext(), StartTest.class.getClassLoader(), start.group(1), J2SEDevice.class);
        // its '#' key holds the character '#' in the input mode of the canvas shown, which it passes on as the key 35,
        // and switches no input mode (which, after a text box, takes the key instead)
        int mode = ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).getInputMode();
        boolean pound = false;
        for (Object b : device.getButtons()) {
            pound |= ((J2SEButton) b).getFunctionalName() == ButtonName.KEY_POUND && ((J2SEButton) b).isChar('#', mode)
                    && !((J2SEButton) b).isModeChange();
        }
        assertTrue(pound, "'#' on the device's '#' key");
    }
}
