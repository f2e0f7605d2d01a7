/*
 * Lists only the channels from a ChannelGroup's knownSkills whose type equals the mode given at
 * construction, setting each one's state to 4 as it is added. populate runs on construction, and
 * again through reload after the list is cleared. layout places the list inside the border and
 * insets, and paint frames it before drawing the children. Event 9 sent by the panel itself closes
 * it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class FilterPanel
      extends Screen
      implements CommandListener2
{
   private int mode = 0;
   private ChannelGroup source = null;
   public ItemList list = new ItemList();

   public FilterPanel(ChannelGroup src, int mode)
   {
      super(133);
      this.source = src;
      this.mode = mode;
      focusable = false;
      populate();
   }

   public final void reload()
   {
      list.clear();
      populate();
   }
   
   private void populate()
   {
      // Returns before any title is set, which leaves the list empty.
      if (source == null || source.knownSkills == null)
      {
         return;
      }
      
      // Modes 1 to 3 each get a title label. Any other mode keeps the existing title but still
      // filters by type.
      switch (mode)
      {
         case 1:
         {
            titleLabel = new Label("T\u1ef1 \u0111\u1ed9ng", GameContext.titleFont);
            break;
         }
         case 2:
         {
            titleLabel = new Label("Thu\u0323 \u0111\u00f4\u0323ng", GameContext.titleFont);
            break;
         }
         case 3:
         {
            titleLabel = new Label("Ho\u1ea1t \u0111\u1ed9ng", GameContext.titleFont);
            break;
         }
         default:break;
      }
      
      Vector channels = source.knownSkills;
      
      for (int i = 0; i < channels.size(); i ++)
      {
         Channel channel = (Channel)channels.elementAt(i);
         if (channel != null)
         {
            // Entries of other types are skipped, as are null slots.
            if (channel.type == mode)
            {
               channel.state = 4;
               list.add(channel);
            }
         }
      }
   }

   public final void layout()
   {
      list.x = 2;
      list.y = borderColors.length + topInset;
      list.setWidth(getWidth() - (list.x << 1));
      list.setHeight(getHeight() - list.y);
      // The list becomes a child here rather than in the constructor.
      addChild(list);
   }

   public final void paint(Graphics g, int x, int y)
   {
      // The frame extends 4 pixels beyond the list on every side.
      Draw.drawFrame(g, x + list.x - 4, y + list.y - 4,
            list.getWidth() + 8, list.getHeight() + 8, Draw.frameColor);
      paintChildren(g, x, y);
   }

   public final void onCommand(Screen sender, Widget trigger, int event) {
       handleEvent(sender, trigger, event);
   }

   public final void handleEvent(Screen sender, Widget trigger, int event)
   {
      if (sender == this)
      {
         switch (event)
         {
            // Event 8 is ignored, and event 9 closes the panel.
            case 8:
            {
               return;
            }
            case 9:
            {
               close();
               break;
            }
         }
      }
   }

   public final void onDismiss(Screen panel) {
       onPanelShown(panel);
   }

   public final void onPanelShown(Screen panel)
   {
   }
}
