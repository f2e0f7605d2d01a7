/*
 * Runs a stall screen that either sets up the player's own stall (mode 0) or browses another
 * player's stall (mode 1). The static stallSlots array is what the top item grid shows, and the
 * static stallListings vector holds the Listing records that get sent to open a stall or buy from
 * one. Both are shared by every instance and by the static helpers, and they stay alive until
 * onClosed nulls them. Grid and bag selections arrive through onSelectionChanged, key presses
 * become events in handleCommand, and each ChoiceDialog it opens reports back to handleCommand
 * under its own id (1, 2, 3 or 197).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

/**
 * Registers itself as listener for its own commands, for the grid selection events and for every
 * dialog it opens, so all flow returns through handleCommand and refreshSelectedItem.
 */
public final class StallScreen extends Screen implements ActionListener, CommandListener2
{

   private Player player;
   private int mode;
   public int stallIndex;
   private ActionButton startButton;
   private ActionButton cancelButton;
   private ItemGrid itemGrid;
   private ContactForm bagPanel;
   private boolean showButtons;
   private ItemSlot selectedItem;
   /**
    * Shared grid contents indexed by grid cell; a null entry is an empty cell. The array has at
    * least 32 entries and grows by 8 in addItemToSlots.
    */
   public static ItemSlot[] stallSlots;
   /**
    * Shared Listing records; each one carries its grid index, bag slot, item id, count and the
    * three costs.
    */
   public static Vector stallListings;
   /**
    * Starts at -1 in the constructor and goes unchanged with each buy request in
    * sendPurchaseRequest.
    */
   public short stallId;
   private int margin;
   private int gap;
   private int rowHeight;
   private int buttonWidth;
   private int buttonGap;
   /**
    * True until the first StallScreen is built; the constructor clears it.
    */
   public static boolean firstOpen = true;


   public StallScreen(int p_mode, int p_stallIndex)
   {
      super(114);
      this.player = GameContext.session.player;
      this.mode = 0;
      this.stallIndex = 0;
      this.showButtons = true;
      this.stallId = -1;
      this.margin = 2;
      this.gap = 2;
      // Layout units: a row is the font line height plus 2 pixels, and a button is four characters
      // plus 12 pixels, so 6-pixel characters give a 36-pixel button.
      this.rowHeight = Draw.lineHeight + 2;
      this.buttonWidth = 4 * Draw.charWidth + 12;
      this.buttonGap = 16;
      this.setCommands("OK", "Quay lại");
      this.mode = p_mode;
      this.stallIndex = p_stallIndex;
      firstOpen = false;
      if (this.mode == 0)
         this.titleLabel = new Label("Gian hàng", GameContext.font);
      else if (this.mode == 1)
      {
         // In mode 1, stallIndex identifies the stall owner, whose name becomes the title; it
         // falls back to an empty string when no combatant matches.
         Combatant combatant_owner = GameContext.findCombatant(this.stallIndex);
         this.titleLabel = new Label((combatant_owner != null) ? combatant_owner.name : "", GameContext.font);
      }
      // Show start stall buttons if not already trading
      if (this.mode == 0 && !this.player.hasStall())
         this.showButtons = true;
      else
         this.showButtons = false;
      // The shared arrays are created only when missing, so a stall kept open between screens
      // keeps its contents.
      if (stallSlots == null)
         stallSlots = new ItemSlot[32];
      if (stallListings == null)
         stallListings = new Vector();
      // For a running stall, the cells are rebuilt from the listings before buildLayout binds the
      // grid to stallSlots.
      if (this.player.hasStall())
         this.rebuildSlots();
      this.buildLayout();
      this.setCommandListener((CommandListener2)this);
   }


   /**
    * Stacks widgets from top to bottom, with rowY as the next free y. paintContent repeats the
    * same arithmetic to draw its bars in the gaps left here, so any change to the spacing must be
    * made in both methods.
    */
   public final void buildLayout()
   {
      int headerBottom = this.offsetY + (this.headerHeight + this.gap);
      int rowY = headerBottom + this.gap;

      // Center item grid
      this.itemGrid = new ItemGrid(8, 4);
      this.itemGrid.setItems(stallSlots, 0);
      this.itemGrid.x = (this.getWidth() - this.itemGrid.getGridWidth()) / 2;
      this.itemGrid.y = rowY;
      this.itemGrid.setWidth(this.itemGrid.getGridWidth());
      this.itemGrid.setHeight(this.itemGrid.getRowHeight());
      this.itemGrid.setListener((ActionListener)this);
      this.addWidget((Widget)this.itemGrid);
      rowY += this.itemGrid.getHeight() + this.gap;

      // Buttons (only when showButtons == true, i.e. not yet set up)
      if (this.showButtons)
      {
         // "Bắt đầu từ gian hàng" (Start from stall) button
         Label startLabel = new Label("Bắt đầu từ gian hàng", GameContext.font);
         this.startButton = new ActionButton(startLabel);
         // Centers the two buttons as a pair. With width 240, button width 36 and gap 16, start
         // spans 76 to 112 and cancel spans 128 to 164.
         this.startButton.x = (this.getWidth() - 2 * this.buttonWidth - this.buttonGap) / 2;
         this.startButton.y = rowY;
         this.startButton.setWidth(this.buttonWidth);
         this.startButton.setHeight(this.rowHeight);
         this.addWidget((Widget)this.startButton);

         // "Hủy gian hàng" (Cancel stall) button
         Label cancelLabel = new Label("Hủy gian hàng", GameContext.font);
         this.cancelButton = new ActionButton(cancelLabel);
         this.cancelButton.x = (this.getWidth() + this.buttonGap) / 2;
         this.cancelButton.y = rowY;
         this.cancelButton.setWidth(this.buttonWidth);
         this.cancelButton.setHeight(this.rowHeight);
         this.addWidget((Widget)this.cancelButton);

         rowY += this.rowHeight + this.gap;
      }


      // Bag tab panel
      int tabY = rowY + (this.rowHeight + this.gap) * 2;
      this.bagPanel = new ContactForm();
      this.bagPanel.scrollable = false;
      this.bagPanel.setWidth(this.getWidth());
      this.bagPanel.setHeight(115);
      this.bagPanel.x = (this.getWidth() - this.bagPanel.getWidth()) / 2;
      this.bagPanel.y = tabY;

      // Bag slot 1
      ShopSlot bagSlot1 = new ShopSlot("Túi 1", 20, 32, 8, 4);
      bagSlot1.grid.setListener((ActionListener)this);
      this.bagPanel.addWidget((Widget)bagSlot1);

      // Bag slot 2
      ShopSlot bagSlot2 = new ShopSlot("Túi 2", 52, 32, 8, 4);
      bagSlot2.grid.setListener((ActionListener)this);
      this.bagPanel.addWidget((Widget)bagSlot2);

      // Pet slot
      ShopSlot petSlot = new ShopSlot("Vật nuôi", 84, 8, GameContext.maxPets, 1);
      petSlot.grid.setListener((ActionListener)this);
      this.bagPanel.addWidget((Widget)petSlot);

      this.addWidget((Widget)this.bagPanel);
      // Auto-focus bag panel if setup mode and not yet trading
      if (this.mode == 0 && !this.player.hasStall())
      {
         this.bagPanel.activate();
         this.bagPanel.setSelectedIndex(0);
      }
   }

   public final void paint(Graphics g, int clipX, int clipY) {
       paintContent(g, clipX, clipY);
   }

   /**
    * Walks sectionY down past the header, the grid and the optional buttons, the same way
    * buildLayout placed them, then draws the name and stats bars. Widgets and soft keys are
    * painted last, so they lie on top.
    */
   public final void paintContent(Graphics g, int clipX, int clipY)
   {
      GameCanvas.fillBackground(g, 2116168);
      int barX = this.offsetX + this.margin;
      int top = this.offsetY;
      this.paintBackground(g);
      int sectionY = top + Screen.headerHeight + this.gap;
      // Item grid area
      sectionY += this.gap;
      sectionY += this.itemGrid.getHeight() + this.gap;
      // Buttons section  (only when showButtons is true)
      if (this.showButtons)
         sectionY += this.rowHeight + this.gap;

      // ---- Name bar ----
      g.setColor(995619);
      g.fillRect(barX, sectionY, this.getWidth() - (barX << 1), this.rowHeight);
      g.setColor(1993044);
      g.drawRect(barX, sectionY, this.getWidth() - (barX << 1), this.rowHeight);
      g.setColor(14996142);
      // A name is shown only for a non-empty slot. Combat items show their pet's name and other
      // items show "name x count".
      if (this.selectedItem != null && this.selectedItem.count != 0 && (this.selectedItem).item != null)
      {
         if (((this.selectedItem).item).isCombatItem())
            g.drawString((((CardItem)(this.selectedItem).item).pet).name, this.getWidth() / 2, sectionY + 1, 17);
         else
            g.drawString(((this.selectedItem).item).name + " x " + (this.selectedItem).count, this.getWidth() / 2, sectionY + 1, 17);
      }
      sectionY += this.rowHeight + this.gap;

      // ---- Stats bar ----
      Draw.paintStats(g, barX, sectionY, (this.selectedItem != null && this.selectedItem.isLocked() && (this.selectedItem).item != null) ? new Label(Draw.formatCode((this.selectedItem).item.goldCost), GameContext.font) : null, (this.selectedItem != null && this.selectedItem.isLocked() && (this.selectedItem).item != null) ? new Label(Draw.formatCode((this.selectedItem).item.levelCost), GameContext.font) : null, (this.selectedItem != null && this.selectedItem.isLocked() && (this.selectedItem).item != null) ? new Label(Draw.formatCode((this.selectedItem).item.moneyCost), GameContext.font) : null);
      sectionY += this.rowHeight + this.gap;
      // Hint below the bag panel if the screen is tall
      if (this.getHeight() >= 320 && (this.mode == 1 || (this.mode == 0 && this.player.hasStall()))){
         sectionY += this.bagPanel.getHeight();
         Draw.paintHint(g, barX, sectionY);
      }

      this.paintWidgets(g, clipX, clipY);
      this.paintSoftKeys(g);
   }


   /**
    * Handles the focus moves between the two buttons, the grid and the bag panel itself; every
    * other key goes to the base screen.
    */
   public final void handleKey(int key)
   {
      Widget focused = this.getFocused();
      if ((key == 54 || key == 1001) && focused == this.startButton)
      {
         this.setFocus(this.cancelButton);
         return;
      }
      if ((key == 52 || key == 1000) && focused == this.cancelButton)
      {
         this.setFocus(this.startButton);
         return;
      }
      if ((key == 56 || key == 1003) && (focused == this.cancelButton || focused == this.startButton))
      {
         this.setFocus(this.bagPanel);
         return;
      }
      // The grid drops to the start button only when the grid reports full. The null check is
      // needed because the buttons exist only when showButtons was set.
      if ((key == 56 || key == 1003) && focused == this.itemGrid && this.itemGrid.isFull() && this.startButton != null)
      {
         this.setFocus(this.startButton);
         return;
      }
      if ((key == 50 || key == 1002) && (focused == this.cancelButton || focused == this.startButton))
      {
         this.setFocus(this.itemGrid);
         return;
      }
      // Likewise, the bag panel moves up to the start button only when it is empty.
      if ((key == 50 || key == 1002) && focused == this.bagPanel && this.bagPanel.isEmpty() && this.startButton != null)
      {
         this.setFocus(this.startButton);
         return;
      }
      super.handleKey(key);
   }


   public final void onCommand(Screen screen, Widget source, int eventType) {
       handleCommand(screen, source, eventType);
   }

   /**
    * The first block reacts to events on this screen and the second switch reacts to dialog
    * results by screen id. Both run for every call, but this screen's own id 114 matches no dialog
    * case.
    */
   public final void handleCommand(Screen screen, Widget source, int eventType)
   {
      if (screen == this)
      {
         switch (eventType)
         {
            case 0:
            case 8:
               // "Quay lại" is always the first option, paired with a null value, so case 1 can
               // drop it. The further options depend on the mode: remove and reprice for an
               // unstarted own stall, buy when browsing.
               if (this.itemGrid.isFocused())
               {
                  if (this.selectedItem != null && this.selectedItem.isLocked() && (this.selectedItem).item != null)
                  {
                     MenuItem menu = (this.selectedItem).item.createMenu();
                     Vector options = new Vector();
                     Vector values = new Vector();
                     options.addElement("Quay lại");
                     values.addElement(null);
                     if (this.mode == 0)
                     {
                        // Once the owner's stall is running, only the back option is offered.
                        if (!this.player.hasStall())
                        {
                           options.addElement("Đưa ra khỏi kệ");
                           values.addElement(this.selectedItem);
                           options.addElement("Định giá lại");
                           values.addElement(this.selectedItem);
                        }
                     }
                     else if (this.mode == 1)
                     {
                        options.addElement("Mua");
                        values.addElement(this.selectedItem);
                     }
                     ChoiceDialog dialog = new ChoiceDialog(1, menu, options, values, true);
                     dialog.setCommandListener((CommandListener2)this);
                     dialog.show();
                  }
               }
               else if (this.bagPanel.isFocused())
               {
                  if (this.selectedItem != null && this.selectedItem.isLocked() && (this.selectedItem).item != null)
                  {
                     MenuItem menu = (this.selectedItem).item.createMenu();
                     Vector options = new Vector();
                     Vector values = new Vector();
                     options.addElement("Quay lại");
                     values.addElement(null);
                     if (this.mode == 0 && !this.player.hasStall())
                     {
                        options.addElement("Sản phẩm đã được bổ sung");
                        values.addElement(this.selectedItem);
                     }
                     // Dialog id 2 sends the chosen bag item to case 2.
                     ChoiceDialog dialog = new ChoiceDialog(2, menu, options, values, true);
                     dialog.setCommandListener((CommandListener2)this);
                     dialog.show();
                  }
               }
               else if (this.startButton != null && this.startButton.isFocused())
               {
                  // A stall cannot start with no listings; the message appears and the switch
                  // exits.
                  if (stallListings.isEmpty())
                  {
                     GameCanvas.instance.showMessageDefault("Xin vui lòng chọn các mục được chào bán!");
                     break;
                  }
                  String message = "Bạn có chắc chắn muốn bắt đầu lên một gian hàng.";
                  String[] choices = { "OK", "Quay lại" };
                  ChoiceDialog dialog = new ChoiceDialog(3, message, choices, true);
                  dialog.setCommandListener((CommandListener2)this);
                  dialog.show();
               }
               else if (this.cancelButton != null && this.cancelButton.isFocused())
               {
                  this.goBack();
               }
               break;
            case 9:
               this.goBack();
               break;
         }
      }
      switch (screen.id)
      {
         // Result of the grid item dialog opened above.
         case 1:
         {
            ChoiceDialog dialog = (ChoiceDialog)screen;
            dialog.close();
            String text = dialog.getSelectedText();
            Object selected = dialog.getSelectedItem();
            if (text == null || text.equals("Quay lại") || selected == null)
               break;
            if (text.equals("Đưa ra khỏi kệ"))
            {
               this.removeListing((ItemSlot)selected);
               this.refreshSelectedItem();
            }
            else if (text.equals("Định giá lại"))
            {
               ItemSlot slot = (ItemSlot)selected;
               Listing listing = this.findListing(slot);
               // Repricing passes the existing listing so PriceDialog can edit it.
               PriceDialog priceDialog = PriceDialog.create(this, slot, listing);
               MainMIDlet.display.setCurrent(priceDialog);
            }
            else if (text.equals("Mua"))
            {
               ItemSlot slot = (ItemSlot)selected;
               boolean canBuy = false;
               if (slot != null && slot.item != null)
               {
                  // The player's three values are checked in order against goldCost, levelCost and
                  // moneyCost, and the first shortfall sets the message. A free bag slot is needed
                  // as well.
                  if (this.player.getSkinCode() < slot.item.goldCost)
                  {
                     GameCanvas.instance.showMessageDefault("Tiền của bạn không đủ!");
                     canBuy = false;
                  }
                  else if (this.player.getHairCode() < slot.item.levelCost)
                  {
                     GameCanvas.instance.showMessageDefault("bạc của bạn không đủ!");
                     canBuy = false;
                  }
                  else if (this.player.getFaceCode() < slot.item.moneyCost)
                  {
                     GameCanvas.instance.showMessageDefault("Đồng của bạn không đủ!");
                     canBuy = false;
                  }
                  else
                  {
                     int freeSlot = this.player.findFreeSlot();
                     if (freeSlot == -1)
                     {
                        GameCanvas.instance.showMessageDefault("Không có không gian túi, bạn không thể mua!");
                        canBuy = false;
                     }
                     else
                     {
                        canBuy = true;
                     }
                  }
               }
               if (!canBuy)
                  break;
               // Items with a positive expireTime first get a dialog, id 197, that pairs OK with
               // the slot and back with null; all other items are bought at once.
               if (slot.item.expireTime > 0L)
               {
                  String durationStr = Draw.formatDuration(slot.item.expireTime);
                  String confirmMsg = "thời gian hết hạn là" + durationStr + ". \n Có" + slot.item.describe() + ".\n Chắc chắn bạn muốn mua nó?";
                  ChoiceDialog confirmDialog = new ChoiceDialog(197, confirmMsg, new String[] { "OK", "Quay lại" }, new Object[] { slot, null }, true);
                  confirmDialog.setCommandListener((CommandListener2)this);
                  confirmDialog.show();
               }
               else
               {
                  this.sendPurchaseRequest(slot);
               }
            }
            break;
         }
         case 2:
         {
            ChoiceDialog dialog = (ChoiceDialog)screen;
            dialog.close();
            String text = dialog.getSelectedText();
            Object selected = dialog.getSelectedItem();
            if (text == null || text.equals("Quay lại") || selected == null)
               break;
            if (text.equals("Sản phẩm đã được bổ sung"))
            {
               // The stall holds at most 32 listings.
               if (stallListings.size() >= 32)
               {
                  GameCanvas.instance.showMessageDefault("Để số lượng tối đa đã được thiết lập một gian hàng!");
                  break;
               }
               ItemSlot bagItem = (ItemSlot)selected;
               if (bagItem.count > 0)
               {
                  Combatant skinEntry;
                  boolean used;
                  if (bagItem.item.isCombatItem())
                  {
                     skinEntry = (((CardItem)bagItem.item).pet);
                     ChannelGroup activePet = GameContext.session.player.pet;
                     // A card whose pet id equals the player's active pet is refused.
                     used = (activePet != null && activePet.id == skinEntry.id);
                     if (used)
                     {
                        GameCanvas.instance.showMessageDefault("Chiến tranh có thể không được chào bán thú nuôi!");
                        break;
                     }
                  }
                  if (bagItem.item.isBound())
                  {
                     GameCanvas.instance.showMessageDefault("đã được ràng buộc, không chào bán.");
                     break;
                  }
                  int tabIndex = this.bagPanel.getSelectedIndex();
                  ShopSlot page = (ShopSlot)this.bagPanel.getSelectedWidget();
                  // Inventory index: bags start at 20, 32 slots per tab
                  short bagSlotIndex = (short)(20 + (tabIndex << 5) + page.grid.getIndex());
                  // PriceDialog gets a new ItemSlot built from item.copy() and the current count,
                  // plus the bag index worked out above.
                  PriceDialog priceDialog = PriceDialog.create(this, (bagItem == null) ? null : new ItemSlot(bagItem.item.copy(), bagItem.count), bagSlotIndex);
                  MainMIDlet.display.setCurrent(priceDialog);
               }
            }
            break;
         }
         case 3:
         {
            ChoiceDialog dialog = (ChoiceDialog)screen;
            String text;
            // A text other than OK or back leaves the dialog open.
            if ((text = dialog.getSelectedText()) == null || text.equals("Quay lại"))
            {
               dialog.close();
               break;
            }
            if (text.equals("OK"))
            {
               dialog.close();
               // Sends the player's name, every listing and an empty vector as the open-stall
               // action.
               Action action = Action.openStall(this.player.name, stallListings, new Vector());
               GameCanvas.instance.sendAction(false, action);
            }
            break;
         }
         case 197:
         {
            ChoiceDialog dialog = (ChoiceDialog)screen;
            dialog.close();
            String text = dialog.getSelectedText();
            Object selected = dialog.getSelectedItem();
            if (text == null || text.equals("Quay lại") || selected == null)
               break;
            this.sendPurchaseRequest((ItemSlot)selected);
            break;
         }
      }
   }



   /**
    * Sends nothing when no listing matches.
    */
   private void sendPurchaseRequest(ItemSlot slot)
   {
      Listing listing = this.findListing(slot);
      if (listing != null)
      {
         Action action = Action.buyFromStall(this.stallIndex, this.stallId, listing);
         GameCanvas.instance.sendAction(false, action);
      }
   }

   /**
    * Matches on item id and the grid cursor position, not on where the slot sits, so the slot
    * given must be the one under the cursor.
    */
   private Listing findListing(ItemSlot slot)
   {
      int gridIndex = this.itemGrid.getIndex();
      for (int i = 0; i < StallScreen.stallListings.size(); ++i)
      {
         Listing listing = (Listing)StallScreen.stallListings.elementAt(i);
         if (slot.item.id == listing.itemId && gridIndex == listing.index)
            return listing;
      }
      return null;
   }

   /**
    * Clears the cell under the grid cursor, then removes the first listing that matches id, count
    * and all three costs. Its count goes back to the bag slot: a bag of 5 with 3 listed holds 2,
    * and after removal holds 5 again, locked once more, undoing the unlock addItemToSlots applies
    * at zero.
    */
   private void removeListing(ItemSlot slot)
   {
      int gridIndex = this.itemGrid.getIndex();
      StallScreen.stallSlots[gridIndex] = null;
      for (int i = 0; i < StallScreen.stallListings.size(); ++i)
      {
         Listing listing = (Listing)StallScreen.stallListings.elementAt(i);
         if (listing.itemId == slot.item.id && listing.count == slot.count && listing.goldCost == slot.item.goldCost && listing.levelCost == slot.item.levelCost && listing.moneyCost == slot.item.moneyCost)
         {
            StallScreen.stallListings.removeElementAt(i);
            ItemSlot bagSlot = GameContext.session.player.getSlot(listing.slot);
            if (bagSlot != null)
            {
               bagSlot.count += listing.count;
               if (!bagSlot.isLocked())
                  bagSlot.setLocked(true);
            }
            break;
         }
      }
   }

   public final void onItemChanged(Widget widget) {
       onSelectionChanged(widget);
   }

   public final void onSelectionChanged(Widget widget)
   {
      this.refreshSelectedItem();
   }

   /**
    * When both the grid and the bag panel report focus, the bag wins. With neither focused the
    * selection becomes null, which hides the name and stats bars.
    */
   public final void refreshSelectedItem()
   {
      ItemSlot result = null;
      if (this.itemGrid.isFocused())
         result = (ItemSlot)this.itemGrid.getSelectedItem();
      if (this.bagPanel.isFocused() && !this.bagPanel.isEmpty())
      {
         ShopSlot tab = (ShopSlot)this.bagPanel.getSelectedSlot();
         result = (ItemSlot)tab.grid.getSelectedItem();
      }
      this.selectedItem = result;
   }


   /**
    * Requires selectedItem to be the bag source. Its count drops by the listed amount, so
    * selecting 3 of 5 leaves 2, and listing all 5 leaves 0 and unlocks it. The slot takes the
    * first empty cell; when none is free the array grows by 8, so a full 32 gives length 40 and
    * index 32. The return value is that cell index, or -1 on failure.
    */
   public final int addItemToSlots(ItemSlot slot)
   {
      if (slot == null || this.selectedItem == null)
         return -1;
      if (slot.count > ((ItemSlot)this.selectedItem).count)
      {
         GameCanvas.instance.showMessageDefault("Nhập thất bại. Nhiều hơn số lượng thực tế của chào bán!");
         return -1;
      }
      ((ItemSlot)this.selectedItem).count -= slot.count;
      if (((ItemSlot)this.selectedItem).count == 0)
         ((ItemSlot)this.selectedItem).setLocked(false);
      for (int i = 0; i < StallScreen.stallSlots.length; ++i)
      {
         if (StallScreen.stallSlots[i] == null)
         {
            StallScreen.stallSlots[i] = slot;
            this.refreshGrid();
            return i;
         }
      }
      ItemSlot[] expanded = new ItemSlot[StallScreen.stallSlots.length + 8];
      for (int j = 0; j < StallScreen.stallSlots.length; ++j)
         expanded[j] = StallScreen.stallSlots[j];
      expanded[StallScreen.stallSlots.length] = slot;
      int index = StallScreen.stallSlots.length;
      StallScreen.stallSlots = expanded;
      this.refreshGrid();
      return index;
   }

   public static void addListing(Listing listing)
   {
      StallScreen.stallListings.addElement(listing);
   }

   public final void refreshGrid()
   {
      this.itemGrid.refresh();
      this.itemGrid.setItems(StallScreen.stallSlots, 0);
      // Rows are the slot count divided by the columns, with 4 as the floor: 32/8 gives 4 and 40/8
      // gives 5.
      this.itemGrid.setRows(Math.max(4, StallScreen.stallSlots.length / this.itemGrid.getColumns()));
   }

   public final void reloadGrid()
   {
      this.rebuildSlots();
      this.refreshGrid();
   }

   /**
    * For each listing, copies the first bag item (slots 20 to 91) with the same id, then sets its
    * count and costs from the listing and puts it at listing.index. A listing with no matching bag
    * item leaves its cell null.
    */
   private void rebuildSlots()
   {
      Vector listings = stallListings;
      ItemSlot[] slots = new ItemSlot[Math.max(32, listings.size())];
      for (int i = 0; i < listings.size(); ++i)
      {
         Listing listing = (Listing)listings.elementAt(i);
         int itemId = listing.itemId;
         ItemSlot found = null;
         ItemSlot[] bag = this.player.inventory;
         for (int j = 20; j < 92; ++j)
         {
            if (bag[j] != null && bag[j].item != null && bag[j].item.id == itemId)
            {
               found = new ItemSlot(bag[j].item.copy(), (byte)0);
               break;
            }
         }
         if (found != null && listing != null)
         {
            found.count = (byte)listing.count;
            found.item.goldCost = listing.goldCost;
            found.item.levelCost = listing.levelCost;
            found.item.moneyCost = listing.moneyCost;
         }
         slots[listing.index] = found;
      }
      StallScreen.stallSlots = slots;
   }

   /**
    * Clears the cell when it is in range and removes the first listing with that index; bag counts
    * stay as they are, unlike removeListing.
    */
   public static void removeListingAt(byte slotIndex)
   {
      if (StallScreen.stallSlots != null && slotIndex < StallScreen.stallSlots.length)
         StallScreen.stallSlots[slotIndex] = null;
      if (StallScreen.stallListings == null)
         return;
      for (int i = 0; i < StallScreen.stallListings.size(); ++i)
      {
         Listing listing = (Listing)StallScreen.stallListings.elementAt(i);
         if (listing.index == slotIndex)
         {
            StallScreen.stallListings.removeElement(listing);
            break;
         }
      }
   }

   public final void onDismiss(Screen screen) {
       onClosed(screen);
   }

   /**
    * Saves, then drops the shared state when browsing or when an own stall was never started; an
    * unstarted stall first gives its counts back to the bag. A running stall keeps its state for
    * the next time the screen opens.
    */
   public final void onClosed(Screen screen)
   {
      screen.close();
      if (screen == this)
      {
         GameContext.saveGame();


         if (this.mode == 1)
         {
            StallScreen.stallListings = null;
            StallScreen.stallSlots = null;
         }
         // A stall that was never started gives its items back to the bag
         if (this.mode == 0 && !this.player.hasStall())
         {
            StallScreen.returnListingsToPlayer();
            StallScreen.stallListings = null;
            StallScreen.stallSlots = null;
         }

      }
   }

   /**
    * Adds each listing's count back to its bag slot and locks the slot. The vector itself is left
    * as is, and callers null it afterwards.
    */
   public static void returnListingsToPlayer()
   {
      if (StallScreen.stallListings == null || StallScreen.stallListings.isEmpty())
         return;
      for (int i = 0; i < StallScreen.stallListings.size(); ++i)
      {
         if (StallScreen.stallListings.elementAt(i) != null)
         {
            Listing listing = (Listing)StallScreen.stallListings.elementAt(i);
            ItemSlot bagSlot = GameContext.session.player.getSlot(listing.slot);
            if (bagSlot != null)
            {
               bagSlot.count += listing.count;
               bagSlot.setLocked(true);
            }
         }
      }
   }

   /**
    * Nulls bag entries 20 to 91 that have reached a count of zero.
    */
   public static void clearEmptySlots()
   {
      ItemSlot[] bag = GameContext.session.player.inventory;
      for (int i = 20; i < 92; ++i)
      {
         if (bag[i] != null && bag[i].count == 0)
            bag[i] = null;
      }
   }

   /**
    * Does the reverse of returnListingsToPlayer: each listed count comes off its bag slot, but
    * only when the slot holds at least that many, and a slot that reaches zero is unlocked.
    */
   public static void consumeListings()
   {
      if (StallScreen.stallListings == null || StallScreen.stallListings.isEmpty())
         return;
      for (int i = 0; i < StallScreen.stallListings.size(); ++i)
      {
         if (StallScreen.stallListings.elementAt(i) != null)
         {
            Listing listing = (Listing)StallScreen.stallListings.elementAt(i);
            ItemSlot bagSlot = GameContext.session.player.getSlot(listing.slot);
            if (bagSlot != null && bagSlot.count >= listing.count)
            {
               bagSlot.count -= listing.count;
               if (bagSlot.count == 0)
                  bagSlot.setLocked(false);
            }
         }
      }
   }
}
