/*
 * Collects the old password or the change code plus a new password, checks them locally against
 * GameContext, and sends a change-lock action to the game. It returns to the game canvas after
 * sending or on cancel. Validation errors are shown in an alert that returns to this form.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

public final class PasswordChangeForm extends Form implements CommandListener {

    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Huỷ", Command.BACK, 1);
    /**
     * All three fields accept at most 10 characters, which is also the upper length bound checked
     * for the new password.
     */
    private TextField passwordField = new TextField("M\u00e2\u0323t kh\u00e2\u0309u", "", 10, TextField.ANY);
    private TextField changeCodeField = new TextField("Sửa đổi mã", "", 10, TextField.ANY);
    private TextField newPasswordField = new TextField("Mật khẩu mới", "", 10, TextField.ANY);
    private Alert alert = new Alert("");


    /**
     * Creates a new instance of PasswordChangeForm
     */
    public PasswordChangeForm() {
        super("Thay đổi mã khóa");

        append(passwordField);
        append(changeCodeField);
        append(newPasswordField);
        append("Lưu ý: Mật khẩu cũ và chỉ nhập có thể thay đổi mã!");

        addCommand(okCommand);
        addCommand(cancelCommand);

        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            try {
                // Either credential is enough: the check passes if the password equals
                // GameContext.securityCode or the code equals GameContext.recoveryCode. A wrong
                // password with a correct code is therefore accepted.
                String password = passwordField.getString();
                String lockOffCode = changeCodeField.getString();

                String newPassword = newPasswordField.getString();

                // Check
                if (password.equals("") && lockOffCode.equals("")) {
                    showMessage("Nhập mật khẩu cũ của bạn hoặc thay đổi mã!");
                    return;
                } else if (!(password.equals(GameContext.securityCode) || lockOffCode.equals(GameContext.recoveryCode))) {
                    // password error
                    if (!password.equals("")) {
                        // The error names the old password when one was typed, and the change code
                        // otherwise.
                        showMessage("Mật khẩu cũ không đúng!");
                    } else {
                        showMessage("Sửa đổi mã không chính xác!");
                    }
                    return;
                } else if (newPassword.equals("")) {
                    showMessage("Xin vui lòng nhập một mật khẩu mới!");
                    return;
                } else if (newPassword.length() < 6 || newPassword.length() > 10) {
                    // Accepted lengths are 6 to 10 characters. For example, 5 characters are
                    // rejected, and more than 10 cannot be typed.
                    showMessage("Mật khẩu mới phải có chiều dài 60-10!");
                    return;
                } else if (!Draw.isAlphanumeric(newPassword)) {
                    // 检查
                    showMessage("Khóa mã số chỉ có thể được một số hoặc chữ!");
                    return;
                }

                // 发送修改密码请求
                Action action = Action.changeLock(password,
                        lockOffCode, newPassword);

                // Both old credentials are sent with the new password, and the form is left
                // without waiting for a reply.
                GameCanvas.instance.sendAction(false, action);

                // Changes displayable to game canvas to be ready to go.
                MainMIDlet.display.setCurrent(GameCanvas.instance);
            } catch (Exception ex) {
            }
        } else if (c == cancelCommand) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
        }
    }

    /**
     * The alert times out after 1500 ms and then shows this form again with the typed values kept.
     */
    private void showMessage(String _message) {
        alert.setString(_message);
        alert.setTimeout(1500);
        MainMIDlet.display.setCurrent(alert, this);
    }
}
