/*
 * Stores a map layer's tiles grouped by row and draws them row by row, interleaving actors so that
 * sprites standing in a row are painted after that row's tiles and before later rows. load reads
 * the tile list from a stream and groups it by y / Camera.tileHeight. drawLayer then walks the
 * rows in view, culls tiles and sprites against the clipped area, and restores the caller's clip
 * at the end. load must run before drawLayer, and map.rows must already be set when load runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends MapLayer {
  /**
   * Four parallel arrays indexed [row][n]: entry n of each row describes the same tile.
   */
  private short[][] tileXs;
  private short[][] tileYs;

  private byte[][] tileIds;
  private byte[][] tileFlags;

  public TileLayer(byte type, Camera camera) {
    super(type, camera);
    this.tileXs = null;
    this.tileYs = null;
    this.tileIds = null;
    this.tileFlags = null;
  }

  public final void drawLayer(Graphics g, int offsetX, int offsetY, int width, int height, int screenX, int screenY) {
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int viewW = Math.min(this.map.getWidth() - offsetX, width);
    int viewH = Math.min(this.map.getHeight() - offsetY, height);
    g.clipRect(screenX, screenY, viewW, viewH);
    // Rows are walked from the one containing offsetY to five rows past the view's bottom, capped
    // at map.rows. For example, offsetY 100, viewH 160 and 16-pixel tiles give rows 6 to 20.
    int startRow = Math.max(0, offsetY / Camera.tileHeight);
    int endRow = Math.min(this.map.rows, (offsetY + viewH) / Camera.tileHeight + 5);
    for (int row = startRow; row < endRow; row++) {

      // Draw tiles
      for (int col = 0; col < this.tileIds[row].length; col++) {
        Image image; if ((image = this.map.tiles[this.tileIds[row][col]].image) == null) {
          continue;
        }
        int worldX = this.tileXs[row][col] - offsetX; // convert to screen X
        int worldY = this.tileYs[row][col] - offsetY;
        // A tile is treated as centred horizontally on its x and standing on its y. It is kept
        // when it overlaps the view horizontally, worldY is strictly positive, and its top lies
        // above the view's bottom.
        if (worldX + image.getWidth() / 2 > 0 && worldX - image.getWidth() / 2 < viewW && worldY > 0 && worldY - image.getHeight() < viewH) { // tile visible
          Draw.drawImage(g, image, this.tileFlags[row][col], worldX + screenX, worldY + screenY, 33);
        }
      }

      // Draw objects
      if (!this.map.showObjects)
        continue;
      if (GameContext.actors != null) {
        for (int col = 0; col < GameContext.actors.size(); col++) {
          Actor2 actor = (Actor2)GameContext.actors.elementAt(col);
          // Only actors that pass one of the player's ally checks are drawn. Each one's pet is
          // drawn first, so the actor covers it, and the pet is skipped while the actor is hidden
          // or away.
          if (GameContext.session.player.isAllyActor(actor) || GameContext.session.player.isAllyCombatant((Combatant)actor)) {
            if (!actor.isHidden() && !actor.isAway()) {
              drawSprite(g, actor.pet, offsetX, offsetY, viewW, row, screenX, screenY);
            }
            drawSprite(g, actor, offsetX, offsetY, viewW, row, screenX, screenY);
          }
        }
      }

      if (GameContext.npcs != null) {
        for (int col = 0; col < GameContext.npcs.size(); col++) {
          drawSprite(g, (Combatant)GameContext.npcs.elementAt(col), offsetX, offsetY, viewW, row, screenX, screenY);
        }
      }
      // The player's pet and then the player are drawn last in each row, over everyone else in
      // that row.
      if (!GameContext.session.player.isHidden() && !GameContext.session.player.isAway()) {
        drawSprite(g, GameContext.session.player.pet, offsetX, offsetY, viewW, row, screenX, screenY);
      }
      drawSprite(g, GameContext.session.player, offsetX, offsetY, viewW, row, screenX, screenY);
    }
    g.setClip(cx, cy, cw, ch);
  }

  /**
   * Draws a sprite only during the pass for its own row, so it is layered with that row's tiles.
   * Horizontal culling allows tileWidth on the left and the sprite's width on the right. The draw
   * point is shifted half a tile right and a full tile down from the actor's position.
   */
  private static void drawSprite(Graphics g, Combatant actor, int offsetX, int offsetY, int w, int row, int screenX, int screenY) {
    int sx, sy;
    if (actor == null) {
      return;
    }

    // Convert to screen coordinates
    if ((sx = actor.x - offsetX) + Camera.tileWidth > 0 && sx - actor.width < w && actor.getRow() == row) {
      actor.draw(g, sx + (screenX + Camera.tileWidth / 2), (sy = actor.y - offsetY) + (screenY + Camera.tileHeight));
    }
  }

  /**
   * Reads a short count followed by count records of short x, short y, byte tile id and byte
   * flags, six bytes each. Two passes over the records then size and fill one array per row, where
   * the row is y / Camera.tileHeight. Each row keeps file order, which becomes its draw order. A
   * record whose row is map.rows or beyond matches no row and is dropped.
   */
  public final void load(DataInputStream src) throws IOException {
    short count;
    short[] xs = new short[count = src.readShort()];
    short[] ys = new short[count];
    byte[] ids = new byte[count];
    byte[] flags = new byte[count];
    int i = 0;

    // Load tile data
    while (i < count) {
      xs[i] = src.readShort();
      ys[i] = src.readShort();
      ids[i] = src.readByte();
      flags[i] = src.readByte();
      i++;
    }

    // Create row arrays
    this.tileXs = new short[this.map.rows][];
    this.tileYs = new short[this.map.rows][];
    this.tileIds = new byte[this.map.rows][];
    this.tileFlags = new byte[this.map.rows][];

    int j;
    for (i = 0; i < this.tileYs.length; i++) {
      int idx = 0;
      for (j = 0; j < ys.length; j++) {
        if (ys[j] / Camera.tileHeight == i) {
          idx++;
        }
      }
      this.tileXs[i] = new short[idx];
      this.tileYs[i] = new short[idx];
      this.tileIds[i] = new byte[idx];
      this.tileFlags[i] = new byte[idx];
    }

    // Organize tiles by row
    for (i = 0; i < this.tileYs.length; i++) {
      int idx = 0;
      for (j = 0; j < ys.length; j++) {
        if (ys[j] / Camera.tileHeight == i) {
          this.tileXs[i][idx] = xs[j];
          this.tileYs[i][idx] = ys[j];
          this.tileIds[i][idx] = ids[j];
          this.tileFlags[i][idx] = flags[j];
          idx++;
        }
      }
    }
  }
}
