/*
 * Shows a framed list of choices. A text panel can sit above the list, and a row on top can show
 * an item, two avatars, a preview or a header. The many constructors only turn strings, vectors
 * and plain text into MenuItem arrays, then pass them to two constructors that build the widgets
 * through setupContent. attach and detach later swap the top row and rerun layoutContent, which
 * stacks the row, text and list again. handleKey moves the selection, pages the text, dismisses
 * the dialog or reports a choice. The data array runs parallel to the list entries and is what
 * getSelectedItem returns.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.GameCanvas;

public final class ChoiceDialog extends Screen
{
   /**
    * Both values are used as widths: the constructors copy one of them into extent, which layout
    * treats as the dialog width. With mode 240 they give 210 and 192.
    */
   private static int smallHeight = (GameCanvas.mode * 7) / 8;
   private static int compactHeight = (GameCanvas.mode * 4) / 5;
   /**
    * The vertical space shared by the text panel and the list. With canvasHeight 320 it is 280.
    */
   private static int contentHeight = (GameCanvas.canvasHeight * 7) / 8;
   
   /**
    * The maximum dialog width. The text panel, the list and any attached row are all sized from
    * it.
    */
   private int extent = compactHeight;
   public boolean dismissable = true;
   public boolean showLabels = true;
   public boolean allowNavigate = false;
   public ItemList list = null;
   private TextPanel textPanel = null;
   
   private Screen attachment = null;
   /**
    * Per-entry texts from the constructor that takes two MenuItem arrays. Moving the selection
    * shows the matching text in the text panel.
    */
   private MenuItem[] choices = null;
   
   /**
    * Cleared by lockNavigation so that the up and down keys stop moving the selection.
    */
   private boolean navigable = true;
   
   public ChoiceDialog(int formId, String[] choices, String labelA, String labelB, boolean dismissable)
   {
      this(formId, null, null, choices, labelA, labelB, dismissable);
   }
   
   private ChoiceDialog(int formId, String title, String text, String[] choices, String labelA, String labelB, boolean labelDismiss)
   {
      this(formId, title, text, choices, null, labelA, labelB, labelDismiss);
   }
   
   public ChoiceDialog(int formId, String title, String text, String[] choices, Object[] data, String labelA, String labelB, boolean dismissable)
   {
      this(formId, title, MenuItem.parse(text), MenuItem.fromStrings(choices), data, labelA, labelB, dismissable);
   }
   
   public ChoiceDialog(int formId, String title, MenuItem[] choices, MenuItem[] items, Object[] data, boolean canLeave, int mode)
   {
      super(20);
      dismissable = canLeave;
      // The right label is empty when the dialog cannot be left.
      setSoftKeys("OK", (canLeave ? "Quay l\u1ea1i" : ""));
      textColor = 0x40332b;
      focusColor = 0xd4b690;
      backgroundColor = 0x845d40;
      id = formId;
      this.title = title;
      focusable = true;
      this.choices = choices;
      this.data = data;
      closeable = true;
      // The first per-entry text fills the panel at the start. The 20 passed here is the alignment
      // given to each ListItem; the other builder passes 17.
      if (choices != null && choices.length > 0)
      {
         setupContent(choices[0], items, 20);
         return;
      }
      setupContent(null, items, 20);
   }
   
   private ChoiceDialog(int formId, String title, MenuItem text, MenuItem[] choices, Object[] data, String labelA, String labelB, boolean dismissable)
   {
      this(formId, title, text, choices, data, labelA, labelB, dismissable, 0);
   }
   
   private ChoiceDialog(int formId, String title, MenuItem text, MenuItem[] choices, Object[] data, String labelA, String labelB, boolean dismissable, int mode)
   {
      super(20);
      this.dismissable = dismissable;
      setSoftKeys(labelA, labelB);
      // Mode 1 gives the wider smallHeight. Any other value, including the 0 passed by most
      // constructor chains, gives compactHeight.
      switch (mode)
      {
         case 1:
         {
            extent = smallHeight;
            break;
         }
         default:
         {
            extent = compactHeight;
            break;
         }
      }
      textColor = 0x40332b;
      focusColor = 0xd4b690;
      backgroundColor = 0x845d40;
      id = formId;
      this.title = title;
      focusable = true;
      
      this.data = data;
      
      closeable = true;
      setupContent(text, choices, 17);
   }
   
   public ChoiceDialog(int formId, String[] choices, boolean dismissable)
   {
      this(formId, null, null, choices, "OK", "Quay l\u1ea1i", dismissable);
   }
   
   public ChoiceDialog(int formId, MenuItem text, String[] choiceContent, boolean dismissable)
   {
      this(formId, null, text, MenuItem.fromStrings(choiceContent), null, "OK", "Quay l\u1ea1i", dismissable);
   }
   
   public ChoiceDialog(int formId, MenuItem text, String[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, null, text, MenuItem.fromStrings(choiceContent), choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   /**
    * The last argument reaches the mode parameter, so passing 1 selects the wider dialog.
    */
   private ChoiceDialog(int formId, MenuItem text, String[] choiceContent, Object[] choiceData, boolean canLeave, int extent)
   {
      this(formId, null, text, MenuItem.fromStrings(choiceContent), choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave, extent);
   }
   
   public ChoiceDialog(int formId, MenuItem[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, null, null, choiceContent, choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   public ChoiceDialog(int formId, String[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, null, null, choiceContent, choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   public ChoiceDialog(int formId, String text, String[] choiceContent, Object[] choiceData, boolean canLeave)
   {   
      this(formId, null, text, choiceContent, choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   public ChoiceDialog(int formId, String title, String text, String[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, title, text, choiceContent, choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }

   public ChoiceDialog(int formId, String title, MenuItem text, String[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, title, text, MenuItem.fromStrings(choiceContent), choiceData, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   public ChoiceDialog(int formId, String text, String[] choiceContent, boolean canLeave)
   {
      this(formId, null, text, choiceContent, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   public ChoiceDialog(int formId, String title, String text, String[] choiceContent, boolean canLeave)
   {
      this(formId, title, text, choiceContent, "OK", (canLeave ? "Quay l\u1ea1i" : ""), canLeave);
   }
   
   public ChoiceDialog(int formId, Vector choiceContent, Vector choiceData, boolean canLeave)
   {
      // Passes an empty title rather than null.
      this(formId, "", choiceContent, choiceData, canLeave);
   }
   
   public ChoiceDialog(int formId, String title, Vector choiceContent, Vector choiceData, boolean canLeave)
   {
      // Draw.toArray turns the vectors into arrays; the next constructor then turns the choice
      // objects into strings with Draw.toStrings.
      this(formId, title, Draw.toArray(choiceContent), Draw.toArray(choiceData), canLeave);
   }
   
   private ChoiceDialog(int formId, String title, Object[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, title, Draw.toStrings(choiceContent), choiceData, canLeave);
   }

   public ChoiceDialog(int formId, MenuItem text, Vector choiceContent, Vector choiceData, boolean canLeave)
   {
      this(formId, text, Draw.toArray(choiceContent), Draw.toArray(choiceData), canLeave);
   }
   
   public ChoiceDialog(int formId, MenuItem text, Vector choiceContent, Vector choiceData, boolean canLeave, int extent)
   {
      this(formId, text, Draw.toArray(choiceContent), Draw.toArray(choiceData), canLeave, extent);
   }
   
   private ChoiceDialog(int formId, MenuItem text, Object[] choiceContent, Object[] choiceData, boolean canLeave)
   {
      this(formId, text, Draw.toStrings(choiceContent), choiceData, canLeave);
   }
   
   private ChoiceDialog(int formId, MenuItem text, Object[] choiceContent, Object[] choiceData, boolean canLeave, int extent)
   {
      this(formId, text, Draw.toStrings(choiceContent), choiceData, canLeave, extent);
   }
   
   /**
    * Only one top row is kept. Any previous row is removed first, then everything below moves down
    * by the new row's height.
    */
   private void attach(Screen widget)
   {
      if (attachment != null)
      {
         detach();
      }
      this.attachment = widget;
      addChild(attachment);
      layoutContent();
   }
   
   /** A dialog's answer handlers (EquipmentScreen) call onHide to take it away: it closes. */
   public final void onHide()
   {
      close();
   }

   /**
    * Does nothing when there is no row; otherwise the text and list move back up.
    */
   public final void detach()
   {
      if (attachment == null)
      {
         return;
      }
      removeWidget(attachment);
      attachment = null;
      layoutContent();
   }
   
   /**
    * Repositions the existing text panel and list after the top row changes. It repeats
    * setupContent's arithmetic, with the row's height taken off first, so the two methods must
    * stay in step.
    */
   private void layoutContent()
   {
      final int prevWidth = this.extent;
      int prevHeight = contentHeight;
      borderColors = new int[]{0x3d3329,0xebd732,0xe08a57,0x775d2c};
      // The inset equals the number of border colours, 4, so content starts at x 4 and y 5.
      topInset = borderColors.length;
      final int x = topInset;
      int y = topInset + 1;
      
      if (attachment != null)
      {
         attachment.x = x;
         attachment.y = y;
         y += attachment.getHeight();
         prevHeight -= attachment.getHeight();
      }
      
      if (textPanel != null)
      {
         textPanel.x = x;
         textPanel.y = y;
         textPanel.setWidth(prevWidth - 2 * textPanel.x);
         // Text gets three fifths of the space left. For example, with contentHeight 280 and no
         // row, the panel is 168 pixels high; the remainder becomes 280 - 167 = 113, and the list
         // may use at most 113 * 3 / 5 = 67.
         textPanel.setHeight((prevHeight * 3) / 5);
         textPanel.needsLayout = true;
         y += textPanel.getHeight() + 1;
         prevHeight -= (textPanel.getHeight() - 1);
      }
      list.needsLayout = true;
      list.focusColor = 0xd4b690;
      list.bgColor = 0x845d40;
      list.textColor = 0x503019;
      list.x = x;
      list.y = y;
      list.setWidth(prevWidth - 2 * list.x);
      // The list keeps its own height when that is smaller than its share.
      list.setHeight(Math.min(list.height, (prevHeight * 3) / 5));
      // give the unused list space to the text panel
      if (list.getHeight() < (prevHeight * 3) / 5 && textPanel != null)
      {
         // For example, a 40-pixel list against a 67-pixel share leaves 27 spare pixels; the text
         // panel grows by 27 and the list moves down by 27.
         int spare = ((prevHeight * 3) / 5) - list.getHeight();
         textPanel.setHeight(textPanel.getHeight() + spare);
         list.y += spare;
      }

      // Only a bare list shrinks the dialog to fit it, after list.layout has given the list its
      // real width. Any text panel or row keeps the full extent.
      if (textPanel == null && attachment == null)
      {
         list.layout();
         setWidth(Math.min(list.getWidth() + 2 * topInset, prevWidth));
      }
      else
      {
         setWidth(prevWidth);
      }
      // Total height is the stacked parts, plus the one-pixel gap after the text, plus the inset
      // at the top and bottom.
      setHeight((attachment == null ? 0 : attachment.getHeight())
            + (textPanel == null ? 0 : textPanel.getHeight() + 1)
            + list.getHeight() + 2 * topInset);

      reposition();
      needsLayout = true;
      focusColor = borderColors[0];
      // Focus goes to the list so that key presses select entries.
      setFocused(list);
   }
   
   /**
    * Builds the text panel, only for non-empty text, and the list; items must not be null. It
    * matches layoutContent except that no row exists yet.
    */
   private void setupContent(MenuItem text, MenuItem[] items, int align)
   {
      final int prevWidth = this.extent;
      int prevHeight = contentHeight;
      borderColors = new int[]{0x3d3329,0xebd732,0xe08a57,0x775d2c};
      topInset = borderColors.length;
      final int x = topInset;
      int y = topInset + 1;
      
      if (text != null && text.size() > 0)
      {
         textPanel = new TextPanel();
         textPanel.x = x;
         textPanel.y = y;
         textPanel.setWidth(prevWidth - 2 * textPanel.x);
         textPanel.setHeight((prevHeight * 3) / 5);
         textPanel.setText(text);
         textPanel.needsLayout = true;
         addChild(textPanel);
         y += textPanel.getHeight() + 1;
         prevHeight -= (textPanel.getHeight() - 1);
      }
      list = new ItemList();
      list.selectable = true;
      list.needsLayout = true;
      list.focusColor = 0xd4b690;
      list.bgColor = 0x845d40;
      list.textColor = 0x503019;
      list.x = x;
      list.y = y;
      list.setWidth(prevWidth - 2 * list.x);
      for (int i = 0; i < items.length; i ++)
      {
         list.add(new ListItem(items[i], align));
      }
      list.setHeight(Math.min(list.height, (prevHeight * 3) / 5));
      addChild(list);
      // give the unused list space to the text panel
      if (list.getHeight() < (prevHeight * 3) / 5 && textPanel != null)
      {
         int spare = ((prevHeight * 3) / 5) - list.getHeight();
         textPanel.setHeight(textPanel.getHeight() + spare);
         list.y += spare;
      }

      if (textPanel == null && attachment == null)
      {
         list.layout();
         setWidth(Math.min(list.getWidth() + 2 * topInset, prevWidth));
      }
      else
      {
         setWidth(prevWidth);
      }
      setHeight((textPanel == null ? 0 : textPanel.getHeight() + 1)
            + list.getHeight() + 2 * topInset);

      reposition();
      needsLayout = true;
      focusColor = borderColors[0];
      setFocused(list);
   }
   
   public final void showItem(Item item, String text)
   {
      // Nothing is attached when there is neither a templated item nor non-empty text.
      if ((item == null || !item.hasTemplate()) && (text == null || text.equals("")))
      {
         return;
      }
      setWidth(extent);
      Screen row = new Screen(10);
      row.setWidth(getWidth() - 2 * topInset);
      row.setHeight(36);
      
      // The icon takes the left third of the row. For a 184-wide row that is 61 pixels, leaving
      // 123 for the label.
      int iconWidth = row.getWidth() / 3;
      if (item != null && item.hasTemplate())
      {
         EffectSprite avatar = new EffectSprite(Font.createAnimation(item.templateId, true));
         // Shown as a still frame facing direction 0.
         avatar.setAnimated(false);
         avatar.setDirection(0);
         Widget iconWidget = new AvatarView(avatar);
         iconWidget.setWidth(iconWidth);
         iconWidget.setHeight(row.getHeight());
         iconWidget.x = 0;
         iconWidget.y = 0;
         row.addChild(iconWidget);
      }
      // An empty string still adds an unlabelled button when the item has a template.
      if (text != null)
      {
         ActionButton button = new ActionButton();
         button.setAutoSize(false);
         button.setWidth(row.getWidth() - iconWidth);
         button.x = iconWidth + ((row.getWidth() - iconWidth - button.getWidth()) / 3);
         button.y = 0;
         button.wrapText = false;
         button.needsLayout = false;
         MenuItem label = new MenuItem();
         label.append(text, 0xb6ce74);
         button.text = label;
         button.setHeight(row.getHeight());
         row.addChild(button);
      }
      row.needsLayout = true;
      attach(row);
   }

   public final void showAvatars(Item first, Item second)
   {
      setWidth(extent);
      Screen row = new Screen(10);
      row.setWidth(getWidth() - 2 * topInset);
      row.setHeight(52);
      
      int iconWidth = row.getWidth() / 3;
      if (first != null)
      {
         EffectSprite avatar = new EffectSprite(Font.createAnimation(first.templateId, true));
         avatar.setDirection(0);
         Widget iconWidget = new AvatarView(avatar);
         iconWidget.setWidth(iconWidth);
         iconWidget.setHeight(row.getHeight() - 2);
         // Centred on a quarter of the dialog width, not the row width. For example, a 192-wide
         // dialog and a 61-wide icon give x = 48 - 30 = 18; the second avatar uses three quarters,
         // giving 144 - 30 = 114.
         iconWidget.x = getWidth() / 4 - iconWidget.getWidth() / 2;
         iconWidget.y = 0;
         row.addChild(iconWidget);
      }
      ActionButton button = new ActionButton();
      button.setAutoSize(false);
      // The arrow is centred in the row, so GameContext.arrowImage must already be loaded.
      final Image[] images = new Image[]{GameContext.arrowImage};
      button.images = images;
      button.setWidth(GameContext.arrowImage.getWidth());
      button.setHeight(GameContext.arrowImage.getHeight());
      button.x = row.getWidth() / 2 - button.getWidth() / 2;
      button.y = row.getHeight() / 2 - button.getHeight() / 2;
      row.addChild(button);
      if (second != null)
      {
         EffectSprite avatar = new EffectSprite(Font.createAnimation(second.templateId, true));
         avatar.setDirection(0);
         Widget iconWidget = new AvatarView(avatar);
         iconWidget.setWidth(iconWidth);
         iconWidget.setHeight(row.getHeight() - 2);
         iconWidget.x = getWidth() * 3 / 4 - iconWidget.getWidth() / 2;
         iconWidget.y = 0;
         row.addChild(iconWidget);
      }
      row.needsLayout = true;
      attach(row);
   }
   
   public final void paint(Graphics g, int x, int y)
   {
      // Anchored at its bottom so that the title sits just above the dialog's top edge.
      Draw.drawText(g, title, GameCanvas.centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
      super.paint(g, x, y);
      if (showLabels)
      {
         // The soft-key labels go in the bottom corners of the canvas, not of the dialog.
         paintLabel(g, labelA, 0, GameCanvas.canvasHeight, Graphics.BOTTOM | Graphics.LEFT, false);
         paintLabel(g, labelB, GameCanvas.mode, GameCanvas.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT, true);
      }
   }
   
   public final void handleKey(int key)
   {
      switch (key)
      {
         case -7:
         {
            // A dialog that cannot be dismissed ignores this key.
            if (dismissable)
            {
               close();
               return;
            }
            break;
         }
         case -6:
         case 53:
         case 1004:
         {
            // With autoClose set, the dialog closes first and the listener then receives event 0.
            if (autoClose) close();
            notifyListener(list, 0);
            return;
         }
         // 50 and 56 are the MIDP Canvas codes for keypad 2 and 8; they move the selection up and
         // down.
         case 50:
         case 1002:
         {
            if (!navigable)
            {
               return;
            }
            list.selectPrevious();
            onSelectionChanged(list.getSelectedIndex());
            // A per-entry text replaces the panel only when the new index has one.
            if (choices != null && textPanel != null && list.getSelectedIndex() >= 0 && list.getSelectedIndex() < choices.length)
               {
                  textPanel.setText(choices[list.getSelectedIndex()]);
               }
            return;
         }
         // 52 and 54 (keypad 4 and 6) report events 10 and 11 when allowNavigate is set; otherwise
         // they page the text panel.
         case 52:
         case 1000:
         {
            if (allowNavigate)
            {
               notifyListener(list, 10);
            }
            else
            {
               if (textPanel != null)
               {
                  textPanel.pageUp();
               }
            }
            return;
         }
         case 54:
         case 1001:
         {
            if (allowNavigate)
            {
               notifyListener(list, 11);
            }
            else
            {
               if (textPanel != null)
               {
                  textPanel.pageDown();
               }
            }
            return;
         }
         case 56:
         case 1003:
         {
            if (!navigable)
            {
               return;
            }
            list.selectNext();
            onSelectionChanged(list.getSelectedIndex());
            if (choices != null && textPanel != null && list.getSelectedIndex() >= 0 && list.getSelectedIndex() < choices.length)
               {
                  textPanel.setText(choices[list.getSelectedIndex()]);
               }
            return;
         }
         default:
         {
            return;
         }
      }
   }
   
   public final Object getSelectedItem()
   {
      // data runs parallel to the list, so entry 2 returns data[2]. A missing array, or an entry
      // past its end, gives null.
      if (list.getSelectedIndex() < 0 || data == null || list.getSelectedIndex() >= data.length)
      {
         return null;
      }
      return data[list.getSelectedIndex()];
   }
   
   public final Object getExtra(int index)
   {
      // The index argument is not read: slot 1 of data is returned whenever the array has two or
      // more entries.
      int DATA_INDEX = 1;
      if (data == null || DATA_INDEX >= data.length)
      {
         return null;
      }
      return data[DATA_INDEX];
   }
   
   public final String getSelectedText()
   {
      ListEntry entry = list.getSelectedEntry();
      if (entry == null)
      {
         return null;
      }
      return entry.toString();
   }
   
   public final void addItem(String text, int pos, String iconExpression)
   {
      addItem(text, pos, MenuItem.parse(iconExpression));
   }
   
   public final void setExtra(Object extra, int type)
   {
      // Writes slot 1 only when that slot exists; type is not read.
      if (data != null && 1 < data.length)
      {
         data[1] = extra;
      }
   }
   
   public final void addItem(String text, int pos, MenuItem iconExpression)
   {
      // Empty text is skipped. The new entry is fitted to the list's inner width, extent minus
      // twice the list's x. When a text panel exists, its text is replaced by the third argument,
      // and then everything is stacked again.
      if (text == null || text.equals(""))
      {
         return;
      }
      ListItem newItem;
      newItem = new ListItem(new MenuItem(text));
      newItem.fitWidth(extent - (list.x << 1));
      list.add(pos, newItem);
      if (textPanel != null)
      {
         textPanel.setText(iconExpression);
      }
      layoutContent();
   }
   
   public final int indexOf(String text)
   {
      // Blank or whitespace-only text never matches.
      if (text == null || text.trim().length() == 0)
      {
         return -1;
      }
      return list.indexOf(text);
   }
   
   public final int getSelectedIndex()
   {
      return list.getSelectedIndex();
   }

   /**
    * Left empty because setupContent and layoutContent place everything.
    */
   public final void layout()
   {
   }
   
   /**
    * Stops this dialog's own up and down handling and sets the list's allowNavigate flag.
    */
   public final void lockNavigation()
   {
      navigable = false;
      list.allowNavigate = true;
   }

   /** The widget that asked for this dialog; its handler reads it back when the choice comes. */
   public Widget widget = null;
   /** When set, choosing an entry closes the dialog before the listener hears of it. */
   public boolean autoClose = false;

   /**
    * Shows the current look and the look with the new item side by side above the text, an arrow
    * between them (the same 52-pixel row as showAvatars).
    */
   public final void setPreview(Combatant current, Combatant preview)
   {
      setWidth(extent);
      Screen row = new Screen(10);
      row.setWidth(getWidth() - 2 * topInset);
      row.setHeight(52);
      int iconWidth = row.getWidth() / 3;
      // Figures are placed on quarters of the row width. With a 184-wide row and 61-wide cells, x
      // = 46 - 30 = 16 and 138 - 30 = 108.
      row.addWidget(new Figure(current, row.getWidth() / 4 - iconWidth / 2, iconWidth, row.getHeight() - 2));
      ActionButton button = new ActionButton();
      button.setAutoSize(false);
      button.images = new Image[]{GameContext.arrowImage};
      button.setWidth(GameContext.arrowImage.getWidth());
      button.setHeight(GameContext.arrowImage.getHeight());
      button.x = row.getWidth() / 2 - button.getWidth() / 2;
      button.y = row.getHeight() / 2 - button.getHeight() / 2;
      row.addWidget(button);
      row.addWidget(new Figure(preview, row.getWidth() * 3 / 4 - iconWidth / 2, iconWidth, row.getHeight() - 2));
      row.needsLayout = true;
      attach(row);
   }

   public final void showPlayerEffect(Combatant current, Combatant preview)
   {
      setPreview(current, preview);
   }

   public final String getSelectedOption()
   {
      return getSelectedText();
   }

   /** A 36-pixel row on top of the dialog: the sprite in the left third, the name beside it. */
   public final void setHeader(EffectSprite icon, String name)
   {
      setWidth(extent);
      Screen row = new Screen(10);
      row.setWidth(getWidth() - 2 * topInset);
      row.setHeight(36);
      int iconWidth = row.getWidth() / 3;
      // The icon fills the left third from x 0, and the name fills the rest of the row.
      row.addWidget(new Figure(icon, 0, iconWidth, row.getHeight()));
      if (name != null)
      {
         ActionButton button = new ActionButton();
         button.setAutoSize(false);
         button.setWidth(row.getWidth() - iconWidth);
         button.x = iconWidth;
         button.y = 0;
         button.wrapText = false;
         button.needsLayout = false;
         MenuItem label = new MenuItem();
         label.append(name, 0xb6ce74);
         button.text = label;
         button.setHeight(row.getHeight());
         row.addWidget(button);
      }
      row.needsLayout = true;
      attach(row);
   }

   /** A sprite or actor drawn standing at the bottom centre of its cell. */
   private static final class Figure extends Widget
   {
      private final Combatant who;

      Figure(Combatant who, int x, int w, int h)
      {
         this.who = who;
         this.x = x;
         this.y = 0;
         this.width = w;
         this.height = h;
      }

      /**
       * Draws at the cell's horizontal centre, two pixels above its bottom. An EffectSprite is
       * advanced on each paint so it keeps animating, and a null figure draws nothing.
       */
      public void paint(Graphics g, int x, int y)
      {
         if (who == null)
         {
            return;
         }
         if (who instanceof EffectSprite)
         {
            who.update();
         }
         who.paint(g, x + width / 2, y + height - 2);
      }
   }
}
