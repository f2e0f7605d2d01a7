/*
 * Builds one chat form, reused for every message, for writing to a chosen channel or privately to
 * one player, and turns the typed text into a chat action. The static block creates every control
 * and the single instance once. show and showFor clear the form and append the items again each
 * time, so callers always get the same object with fresh contents. On OK, commandAction reads the
 * shared text, channel and save controls and either posts or sends the action. The emotion picker
 * and the insert helpers add escape codes to the end of the shared text field, and each refuses to
 * go past the field's maximum size.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

public final class ChatForm extends Form implements CommandListener2, CommandListener
{
   /**
    * -1 and null mean there is no private recipient. showFor sets both, show resets them, and
    * commandAction passes them to ChatMessage.create unchanged.
    */
   private int targetId = -1;
   private String targetName = null;
   static ChatForm instance;
   /**
    * One text field shared by every use of the form. Its 20-character limit is the bound that
    * every insert helper checks.
    */
   private static TextField inputField;
   private static Command okCommand;
   private static Command backCommand;
   private static Command enterCodeCommand;
   private static Command taskCommand;

   private static Command cancelCommand;
   // channel ids offered in the channel selector
   private static byte[] channelCodes;
   /**
    * Entry i of this exclusive group shows the name of channelCodes[i], so a selected index maps
    * back to a code through that array.
    */
   private static ChoiceGroup channelChoice;
   private static ChoiceGroup saveChoice;
   
   /**
    * The emotion picker and its grid are built on the first backCommand and kept for later ones.
    */
   private Screen popup = null;
   private ItemGrid popupContent = null;
   
   static
   {
      instance = null;
      
      inputField = new TextField("", "", 20, TextField.ANY);
      okCommand = new Command("OK", Command.OK, 1);
      backCommand = new Command("Quay la\u0323i k\u00eanh", Command.BACK, 1);
      enterCodeCommand = new Command("Nh\u1eadp m\u00e3", Command.BACK, 1);
      taskCommand = new Command("nh\u1eadp nhi\u1ec7m v\u1ee5", Command.BACK, 1);
      cancelCommand = new Command("Hu\u1ef7", Command.BACK, 1);
      
      channelCodes = new byte[]
      {
         1,
         2,
         3,
         4,
         5,
         6,
      };
      channelChoice = null;
      saveChoice = null;
      
      // Labels are looked up by code, so ChatMessage.channelNames needs an entry at every index up
      // to 6, the largest code.
      String[] list = new String[channelCodes.length];
      for (int i = 0; i < list.length; i ++)
      {
         list[i] = ChatMessage.channelNames[channelCodes[i]];
      }
      channelChoice = new ChoiceGroup("K\u00eanh", ChoiceGroup.EXCLUSIVE, list, null);
      saveChoice = new ChoiceGroup("Ghi nh\u01a1\u0301", ChoiceGroup.MULTIPLE, new String[]{"S\u1eed d\u1ee5ng"}, null);
      
      // The instance listens to its own commands, so commandAction handles all five.
      instance = new ChatForm("Chat");
      instance.addCommand(okCommand);
      instance.addCommand(cancelCommand);
      instance.addCommand(backCommand);
      instance.addCommand(enterCodeCommand);
      instance.addCommand(taskCommand);
      instance.setCommandListener(instance);
   }
   
   private ChatForm(String title)
   {
      super(title);
   }
   
   /**
    * A defaultChannel of 0 means the channel last sent on, which is kept in
    * GameContext.chatChannel. The title is set after selectChannel, so it always reads "Chat" here.
    */
   public static ChatForm forChannel(Widget source, int defaultChannel) {
       return show(source, defaultChannel);
   }

   public static ChatForm show(Widget source, int defaultChannel)
   {
      // Clearing the target makes the message a channel message rather than a private one.
      instance.targetId = -1; instance.targetName = null;
      // deleteAll followed by append rebuilds the items in this order: the text field, the save
      // box (always unticked), then the channel selector.
      instance.deleteAll();
      instance.append(inputField);
      saveChoice.setSelectedIndex(0, false);
      instance.append(saveChoice);
      instance.append(channelChoice);
      // 0 stands for the last channel used. For example, after a message is sent on code 3,
      // show(source, 0) preselects the third entry.
      if (defaultChannel == 0)
      {
         defaultChannel = GameContext.chatChannel;
      }
      instance.selectChannel(defaultChannel);
      instance.setTitle("Chat");
      inputField.setString("");
      return instance;
   }
   
   public static ChatForm showFor(Widget source, int playerId, String playerName)
   {
      instance.targetId = playerId;
      instance.targetName = playerName;
      instance.deleteAll();
      // Preselects code 5 (index 4) without appending the selector, so the channel cannot be
      // changed and commandAction sends on code 5.
      instance.selectChannel(5);
      instance.setTitle("Tr\u00ean" + playerName + "Cho bi\u1ebft:");
      instance.append(inputField);
      inputField.setString("");
      saveChoice.setSelectedIndex(0, false);
      // The save box appears only while the player has save quota left, and commandAction checks
      // the quota again before using it.
      if (GameContext.session.player.getSaveQuota() > 0)
      {
         instance.append(saveChoice);
      }
      return instance;
   }

   /** The private chat with the given player: showFor. */
   public static ChatForm forPlayer(Widget source, int playerId, String playerName)
   {
      return showFor(source, playerId, playerName);
   }

   private void selectChannel(int selectKey)
   {
      // A key that matches no code changes nothing, so the earlier selection and title stay as
      // they were.
      for (int i = 0; i < channelCodes.length; i ++)
      {
         if (channelCodes[i] == selectKey)
         {
            channelChoice.setSelectedIndex(i, true);
            setTitle(ChatMessage.channelNames[selectKey]);
            break;
         }
      }
   }
   
   public final void commandAction(Command c, Displayable from)
   {
      if (c == okCommand)
      {
         // Empty text sends nothing, but the display still returns to the game canvas afterwards.
         if (inputField.getString() != null && inputField.getString().length() > 0)
         {
            int channelIndex = channelChoice.getSelectedIndex();
            // Stored as a code, not an index, so show can preselect it next time through
            // selectChannel.
            GameContext.chatChannel = channelCodes[channelIndex];
            byte use = 0;
            if (GameContext.session.player.getSaveQuota() > 0 && saveChoice.isSelected(0))
            {
               use = 1;
            }
            Action action = Action.chat(ChatMessage.create(channelCodes[channelIndex], inputField.getString(), targetId, targetName, use));
            
            // While the game is busy, the action goes to GameContext.postAction instead of being
            // sent at once.
            if (GameContext.isBusy())
            {
               GameContext.postAction(action);
            }
            else
            {
               GameCanvas.instance.sendAction(false, action);
            }
         }
      }
      else if (c == enterCodeCommand)
      {
         EquipmentScreen codeScreen = new EquipmentScreen(68);
         codeScreen.setListener(codeScreen);
         codeScreen.open();
      }
      else if (c == backCommand)
      {
         ChatForm file = this;
         if (file.popup == null)
         {
            // emotion picker, built once and reused
            file.popup = new Screen(130);
            file.popup.y = 0;
            file.popup.x = 0;
            file.popup.setWidth(GameCanvas.mode);
            file.popup.setHeight(GameCanvas.canvasHeight);
            
            file.popupContent = new ItemGrid(6, 3);
            file.popupContent.setItems(GameContext.emojis, 0);
            // Cell size is the first emoji's image plus 2 pixels, so the array must not be empty
            // and its first image sets the size for all cells.
            file.popupContent.cellWidth = (GameContext.emojis[0].image.getWidth() + 2);
            file.popupContent.cellHeight = (GameContext.emojis[0].image.getHeight() + 2);
            file.popupContent.setWidth(file.popupContent.getCols());
            file.popupContent.setHeight(file.popupContent.getRows());
            // Centres the grid. For a 240-wide popup and a 60-wide grid, x = (240 - 60) / 2 = 90.
            file.popupContent.x = ((file.popup.getWidth() - file.popupContent.getWidth()) / 2);
            file.popupContent.y = ((file.popup.getHeight() - file.popupContent.getHeight()) / 2);
            file.popup.addChild(file.popupContent);
            file.popup.needsLayout = true;
         }
         // The listener is set on every open so that handleEvent receives the picker's events.
         file.popup.setListener(file);
         file.popup.open();
      }
      else if (c == taskCommand)
      {
         TaskDialog taskDialog = new TaskDialog(71);
         taskDialog.setListener(taskDialog);
         taskDialog.open();
      }
      // Runs after every command, including OK with empty text.
      MainMIDlet.display.setCurrent(GameCanvas.instance);
   }

   public static void insertBlockRef(int blockIndex)
   {
      String hex = Integer.toHexString(blockIndex);
      // Pads to two hex digits. For example, 10 gives 0a and the field receives a backslash, b,
      // then 0a; indexes above 255 keep their longer form.
      if (hex.length() < 2)
      {
         hex = "0" + hex;
      }
      // The 2 counts the backslash and the letter. With 17 characters in a 20-character field, 2 +
      // 2 + 17 = 21 exceeds the limit, so nothing is inserted.
      if (2 + hex.length() + inputField.getString().length() >  inputField.getMaxSize())
      {
         return;
      }
      inputField.insert("\\b" + hex, inputField.getString().length());
   }
   
   public static void insertMsgRef(int msgRef)
   {
      String hex = Integer.toHexString(msgRef);
      // Left-pads to four digits. For example, 255 gives 00ff, which is inserted after a backslash
      // and m; values above ffff keep all their digits.
      for (int i = hex.length(); i < 4; i ++)
      {
         hex = "0" + hex;
      }
      if (2 + hex.length() + inputField.getString().length() >  inputField.getMaxSize())
      {
         return;
      }
      inputField.insert("\\m" + hex, inputField.getString().length());
   }

   public final void onCommand(Screen sender, Widget trigger, int event) {
       handleEvent(sender, trigger, event);
   }

   public final void handleEvent(Screen sender, Widget trigger, int event)
   {
      // Only the picker's events are handled: events 0 and 8 insert the selected emotion, and 9
      // just closes the picker.
      if (sender == popup)
      {
         switch (event)
         {
            case 0:
            case 8:
            {
               int selIndex = popupContent.getSelectedIndex();
               // The grid index itself is the emotion id, padded as in insertBlockRef. For
               // example, index 5 becomes a backslash, e, then 05.
               int emotionId = selIndex;
               String hex = Integer.toHexString(emotionId);
               if (hex.length() < 2)
               {
                  hex = "0" + hex;
               }
               // When the code would not fit, the picker still closes without inserting anything.
               if (2 + hex.length() + inputField.getString().length() <= inputField.getMaxSize())
               {
                  inputField.insert("\\e" + hex, inputField.getString().length());
               }
               
               popup.close();
               // Returns to this form so the player can keep typing.
               MainMIDlet.display.setCurrent(this);
               return;
            }
            case 9:
            {
               popup.close();
               MainMIDlet.display.setCurrent(this);
               return;
            }
         }
      }
   }
   
   /**
    * Both listener callbacks lead to the empty onPanelShown, so nothing is cleaned up when a panel
    * is dismissed.
    */
   public final void onDismiss(Screen sender) {
       onPanelShown(sender);
   }

   public final void onPanelShown(Screen sender)
   {
   }
}
