/*
 * A centred modal message box sized from its own text. layout measures the wrapped text against
 * limits taken from the canvas. build then creates a scrollable ContentEditor for the body and one
 * or two buttons along the bottom. Every constructor calls layout before build, because build
 * reads the sizes that layout stores. With only a left label, the listed keys close the dialog;
 * with a right label as well, they are passed on as events 8 and 9 instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

public final class TextDialog extends Screen {
  private MenuItem text;
  private int lineCount;

  private String leftLabel;
  private String rightLabel;
  private ContentEditor body;
  private int bodyWidth;
  private int bodyHeight;
  private ActionButton leftButton;
  private ActionButton rightButton;
  /** Kind of message (0 plain, 1 error, ...) set by the canvas when it opens one. */
  public byte messageType = 0;

  public TextDialog(String text) {
    this(new MenuItem(text));
  }

  public TextDialog(MenuItem item) {
    super(19);
    this.text = null;
    this.lineCount = 0;
    this.leftLabel = null;
    this.rightLabel = null;
    this.body = null;
    this.bodyWidth = 0;
    this.bodyHeight = 0;
    this.leftButton = null;
    this.rightButton = null;
    this.backgroundColor = 15916477;
    this.borderWidth = 0;
    this.leftLabel = "OK";
    this.layout(item);
    this.build();
  }

  /**
   * The extra argument is not used; this constructor only adds an id to the labelled form.
   */
  private TextDialog(int id, String text, Object extra, String leftLabel, String rightLabel) {
    this(text, leftLabel, rightLabel);
    this.id = id;
  }

  public TextDialog(int id, String text, String leftLabel, String rightLabel) {
    this(id, text, null, leftLabel, rightLabel);
  }

  /**
   * A null or blank left label falls back to OK. A null or blank right label leaves rightLabel
   * null, which gives the one-button layout.
   */
  private TextDialog(String text, String leftLabel, String rightLabel) {
    super(19);
    this.text = null;
    this.lineCount = 0;
    this.leftLabel = null;
    this.rightLabel = null;
    this.body = null;
    this.bodyWidth = 0;
    this.bodyHeight = 0;
    this.leftButton = null;
    this.rightButton = null;
    this.backgroundColor = 15916477;
    this.borderWidth = 0;
    if (leftLabel != null && leftLabel.trim().length() > 0) {
      this.leftLabel = leftLabel;
    } else {
      this.leftLabel = "OK";
    }
    if (rightLabel != null && rightLabel.trim().length() > 0) {
      this.rightLabel = rightLabel;
    }
    this.layout(new MenuItem(text));
    this.build();
  }

  /**
   * Body width is the text's preferred width, capped at four fifths of GameCanvas.mode. Body
   * height is the wrapped line count, capped at two thirds of canvasHeight, less the header when a
   * title exists. With mode 240 and canvasHeight 320 the caps are 192 wide and 213 high. At
   * 15-pixel lines that allows 14 lines, so 20 wrapped lines give a 210-pixel body that the editor
   * scrolls.
   */
  private void layout(MenuItem item) {
    this.text = item;
    int maxWidth = GameCanvas.mode << 2;
    int width = maxWidth / 5;
    int naturalWidth = item.preferredWidth;
    if (naturalWidth < width) {
      width = naturalWidth;
    }
    this.bodyWidth = width + 4;
    int maxHeight = (GameCanvas.canvasHeight << 1) / 3;
    int maxLines = maxHeight / Draw.lineHeight;
    if (this.titleLabel != null) {
      maxHeight -= Screen.headerHeight;
      maxLines = maxHeight / Draw.lineHeight;
    }
    this.lineCount = item.wrapLines(width).length;
    int height;
    if (this.lineCount > maxLines) {
      height = maxLines * Draw.lineHeight;
    } else {
      height = this.lineCount * Draw.lineHeight;
    }
    this.bodyHeight = height;
    if (this.titleLabel != null) {
      height += Screen.headerHeight;
    }
    this.setWidth(width + (this.margin << 2));
    // The extra line height below the body holds the button row; the next two lines centre the
    // dialog, using mode as the width.
    this.setHeight(height + (this.bottomPadding << 1) + Draw.lineHeight);
    this.x = (GameCanvas.mode - this.getWidth()) / 2;
    this.y = (GameCanvas.canvasHeight - this.getHeight()) / 2;
  }

  /**
   * The clip is narrowed to the dialog while it paints and restored afterwards. The button
   * outlines are drawn after the restore, so they are not clipped to the dialog. backgroundColor
   * is set again on every paint, replacing the value the constructors set.
   */
  public final void paint(Graphics g, int offsetX, int offsetY) {
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(this.x, this.y, this.getWidth(), this.getHeight());
    this.backgroundColor = 4076587;
    this.paintBackground(g);
    if (this.titleLabel != null) {
      this.paintHeader(g);
    }
    this.paintChildren(g, offsetX, offsetY);
    this.paintBorder(g);
    g.setClip(cx, cy, cw, ch);
    g.setColor(13612877);
    g.drawRect(offsetX + this.leftButton.x, offsetY + this.leftButton.y, this.leftButton.getWidth(), this.leftButton.getHeight());
    if (this.rightButton != null) {
      g.drawRect(offsetX + this.rightButton.x, offsetY + this.rightButton.y, this.rightButton.getWidth(), this.rightButton.getHeight());
    }
  }

  public final void handleKey(int keyCode) {
    // With two buttons, -6, 53 (MIDP's KEY_NUM5) and 1004 send event 8 from leftButton, and -7
    // sends event 9 from rightButton. With one button, any of the four keys closes the dialog.
    if (this.rightLabel != null && (keyCode == -6 || keyCode == 53 || keyCode == 1004)) {
      this.dispatchEvent(this.leftButton, 8);
    } else if (this.rightLabel != null && keyCode == -7) {
      this.dispatchEvent(this.rightButton, 9);
    } else if (this.rightLabel == null && (keyCode == -6 || keyCode == 53 || keyCode == -7 || keyCode == 1004)) {
      this.close();
    }
    // Scrolling is checked separately from the branch above: 56 and 1003 scroll the body down, and
    // 50 and 1002 scroll it up.
    if (keyCode == 56 || keyCode == 1003) {
      this.body.scrollDown();
    }
    if (keyCode == 50 || keyCode == 1002) {
      this.body.scrollUp();
    }
  }

  /**
   * Positions are relative to the dialog; the body sits below the header when a title exists,
   * otherwise edgeGap from the top.
   */
  public final void build() {
    this.body = new ContentEditor();
    this.body.setWidth(this.bodyWidth);
    this.body.setHeight(this.bodyHeight);
    this.body.x = edgeGap;
    this.body.y = this.titleLabel == null ? edgeGap : Screen.headerHeight;
    this.body.setContent(this.text);
    this.body.backgroundColor = 4076587;
    this.addWidget(this.body);
    this.leftButton = new ActionButton(this.leftLabel);
    // The left button spans the whole inner width when it is alone, or half of it when a right
    // button follows: 200 inner pixels give 200 or 100.
    this.leftButton.setWidth((this.getWidth() - (edgeGap << 1)) / (this.rightLabel == null ? 1 : 2));
    this.leftButton.setHeight(Draw.lineHeight);
    this.leftButton.x = edgeGap;
    this.leftButton.y = this.getHeight() - this.bottomPadding - this.leftButton.getHeight() - 1;
    this.addWidget(this.leftButton);
    if (this.rightLabel == null) {
      return;
    }
    this.rightButton = new ActionButton(this.rightLabel);
    this.rightButton.setWidth((this.getWidth() - (edgeGap << 1)) / 2);
    this.rightButton.setHeight(Draw.lineHeight);
    // Right-aligned to the inner edge, one pixel in, and bottom-aligned the same way as the left
    // button.
    this.rightButton.x = this.getWidth() - edgeGap - this.rightButton.getWidth() - 1;
    this.rightButton.y = this.getHeight() - this.bottomPadding - this.rightButton.getHeight() - 1;
    this.addWidget(this.rightButton);
  }
}
