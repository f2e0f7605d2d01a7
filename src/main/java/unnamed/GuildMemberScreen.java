/*
 * Shows one page of guild data for screen id 143: guild rows (GuildInfo) in mode 0, otherwise
 * members or candidates (Actor2), and drives the actions a player can take on the selected row.
 * onShow requests the first page. The reply arrives as packet type 128, which parseMemberList
 * decodes while overwriting the paging fields and mode; packet type 129 updates or drops a single
 * member. handleCommand routes by owner id: the screen's own keys open a ChoiceDialog (1000 for
 * member actions, 1002 for joining a guild), and the dialog's answer comes back through the same
 * method, with 1001 confirming a candidate. Menu entries are matched by their exact text, so the
 * menu builder and the dispatcher must use identical strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import game.main.MainMIDlet;

public final class GuildMemberScreen extends Screen implements CommandListener2, GameListener {
    private ItemList memberList = new ItemList();
    /**
     * totalMembers, memberOffset, mode and pageSize are overwritten by each parsed page header, so
     * they track the last page received and drive the paging menu entries.
     */
    private short totalMembers = 0;
    private short memberOffset = 0;
    private byte mode = 0;
    private byte pageSize = 0;
    private Label[] columnHeaders = new Label[3];

    /**
     * Creates the guild member list screen.
     *
     * @param mode 1 for the member list, 3 for the candidate list
     */
    public GuildMemberScreen(byte mode) {
        super(143);
        this.mode = mode;
        // Mode 0 lists the guilds (GuildInfo.readBrief rows).
        if (mode == 0) {
            titleLabel = new Label("Danh sách băng đảng", GameContext.font);
        } else if (mode == 1) {
            titleLabel = new Label("Danh sách thành viên", GameContext.font);
        } else if (mode == 3) {
            titleLabel = new Label("Danh sách các ứng viên", GameContext.font);
        }

        // The screen fills the canvas, and GameCanvas.mode serves as the width both here and in
        // the column positions in paint.
        x = 0;
        y = 0;
        setWidth(GameCanvas.mode);
        setHeight(GameCanvas.canvasHeight);

        columnHeaders[0] = new Label("Tên", GameContext.font);
        columnHeaders[1] = new Label("Võ", GameContext.font);
        columnHeaders[2] = new Label("Cấp", GameContext.font);

        layout();
        setCommandListener(this);
        setSoftKeys("Menu", "Quay lại");
    }

    public final void layout() {
        // The list sits 4 px in from each side and 4 px below the column header strip, which is
        // font height + 6 tall. The frame that paint draws 4 px outside the list therefore meets
        // the strip's lower edge. The list stops font height + 4 short of the bottom.
        memberList.x = x + 4;
        memberList.y = Screen.headerHeight + GameContext.font.getHeight() + 10;
        memberList.setWidth(getWidth() - (memberList.x << 1));
        memberList.setHeight(getHeight() - memberList.y - GameContext.font.getHeight() - 4);
        addWidget(memberList);
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // Drawing order matters: background, list frame, title, header strip, then the rows, with
        // the soft keys last so nothing covers them.
        paintBackground(g);

        Draw.drawFrame(g, memberList.x - 4, memberList.y - 4,
                memberList.getWidth() + 8, memberList.getHeight() + 8, Draw.frameColor);

        paintTitle(g);

        // Column header background #0F3123
        int headerY = Screen.headerHeight;
        g.setColor(995619);
        g.fillRect(2, headerY, GameCanvas.mode - 4, GameContext.font.getHeight() + 6);

        // Column header border #33A375
        g.setColor(3384181);
        g.drawRect(3, headerY, GameCanvas.mode - 4 - 2, GameContext.font.getHeight() + 4);

        // Column header text #88A69A
        g.setColor(8955546);
        int textY = headerY + 3;
        columnHeaders[0].draw(g, 10, textY, Graphics.LEFT | Graphics.TOP);
        // The second and third headers are centered at one half and three quarters of the width,
        // for example 120 and 180 when the width is 240.
        columnHeaders[1].draw(g, (GameCanvas.mode << 2) / 8, textY, Graphics.HCENTER | Graphics.TOP);
        columnHeaders[2].draw(g, GameCanvas.mode * 6 / 8, textY, Graphics.HCENTER | Graphics.TOP);

        paintChildren(g, offsetX, offsetY);
        paintSoftKeys(g);
    }

    public final void onDismiss(Screen popup) {
        refresh(popup);
    }

    public final void refresh(Screen popup) {
        popup.close();
    }

    public final void onCommand(Screen owner, Widget widget, int keyCode) {
        handleCommand(owner, widget, keyCode);
    }

    public final void handleCommand(Screen owner, Widget widget, int keyCode) {
        switch (owner.id) {
            case 143: {
                // Keys 0 and 8 open the context menu for the selected row; key 9 leaves the
                // screen.
                if (keyCode == 0 || keyCode == 8) {
                    // a guild of the list: one without a guild may apply to it
                    if (mode == 0) {
                        if (memberList.getSelected() != null && GameContext.session.player.guildId == 0) {
                            Screen cd = new ChoiceDialog(1002, "", new String[] {"Vào các băng đảng", "Quay lại"}, true);
                            cd.attach(this);
                            cd.show();
                        }
                        // In mode 0 the rows are GuildInfo, so this branch must return before the
                        // Actor2 cast below.
                        return;
                    }
                    Actor2 selected = (Actor2) memberList.getSelected();
                    if (selected != null) {
                        // The menu is built for each selection. The "Trước" entry appears only
                        // past the first page. The social entries appear only for other players.
                        // In mode 1, rank changes appear only for a rank-3 player in the same
                        // guild, and expulsion appears only over a lower rank. "Tiếp theo" appears
                        // only while rows remain, so offset 20 + page 20 < 45 shows it. The back
                        // entry is always last.
                        Vector menuItems = new Vector();
                        if (memberOffset > 0) {
                            menuItems.addElement("Trước");
                        }

                        if (selected.id != GameContext.session.player.id) {
                            menuItems.addElement("Thêm bạn bè");
                            menuItems.addElement("Mời vào đội");
                            menuItems.addElement("Bắt đầu chat riêng");
                        }

                        if (mode == 1) {
                            if (GameContext.session.player.guildId == selected.guildId) {
                                // A rank-3 player can move a rank-2 member to rank 1 and a rank-1
                                // member to rank 2, matching the setRank calls in case 1000.
                                if (GameContext.session.player.rank == 3) {
                                    if (selected.rank == 2) {
                                        menuItems.addElement("降为帮众");
                                    }
                                    if (selected.rank == 1) {
                                        menuItems.addElement("Xin gia nhập với phó bang");
                                    }
                                }
                                if (GameContext.session.player.rank > selected.rank) {
                                    menuItems.addElement("Đuổi ra khỏi băng đảng");
                                }
                            }
                        } else if (mode == 3
                                && GameContext.session.player.guildId == selected.guildId
                                && GameContext.session.player.rank > 1) {
                            menuItems.addElement("Thành viên xem xét lại");
                        }

                        if (memberOffset + pageSize < totalMembers) {
                            menuItems.addElement("Tiếp theo");
                        }

                        menuItems.addElement("Quay lại");

                        int count = menuItems.size();
                        String[] items = new String[count];
                        for (int i = 0; i < count; i++) {
                            items[i] = (String) menuItems.elementAt(i);
                        }

                        Screen cd = new ChoiceDialog(1000, "", items, true);
                        cd.attach(this);
                        cd.show();
                    }
                    return;
                } else if (keyCode == 9) {
                    goBack();
                }
                break;
            }
            case 1000: {
                ChoiceDialog cd = (ChoiceDialog) owner;
                // The dialog is closed before the selection is read; a missing selection or choice
                // does nothing, and the back entry falls through untouched.
                cd.close();
                Actor2 selected = (Actor2) memberList.getSelected();
                String choice = cd.getSelectedText();
                if (selected == null || choice == null) {
                    return;
                }

                if (!choice.equals("Quay lại")) {
                    if (choice.equals("Xem thông tin")) {
                        GameCanvas.instance.showPetById(selected.id);
                    } else if (choice.equals("Thêm bạn bè")) {
                        GameCanvas.instance.acceptFriend(selected);
                    } else if (choice.equals("Mời vào đội")) {
                        Action action = Action.invite(selected.id);
                        GameCanvas.instance.sendAction(false, action);
                        // The name is wrapped in the same #ffff00 … # markup that the review
                        // prompt uses.
                        GameContext.showNotice(
                                new StringBuffer()
                                        .append("Bạn được mời#ffff00")
                                        .append(selected.name)
                                        .append("#Tham gia nhóm!")
                                        .toString());
                    } else if (choice.equals("Bắt đầu chat riêng")) {
                        ChatForm chat = ChatForm.showFor(cd, selected.id, selected.name);
                        // The chat form built for the selected player replaces the current
                        // display.
                        MainMIDlet.display.setCurrent(chat);
                    } else if (choice.equals("Đuổi ra khỏi băng đảng")) {
                        // Expulsion is sent as a rank change to -1; the promotion entries below
                        // use ranks 1 and 2.
                        Action action = Action.setRank(selected.id, (byte) -1);
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    } else if (choice.equals("Thành viên xem xét lại")) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Thành viên");
                        sb.append("\n");
                        sb.append(selected.title);
                        sb.append("\n");
                        sb.append("đồng ý");
                        sb.append(
                                new StringBuffer()
                                        .append("#ffff00")
                                        .append(selected.name)
                                        .append("#")
                                        .toString());
                        sb.append("gia nhập nhóm?");
                        String[] opts = new String[] { "Đồng ý", "Từ chối" };
                        // The confirmation goes through dialog 1001, whose answer is handled in
                        // case 1001.
                        Screen dlg = new ChoiceDialog(1001, sb.toString(), opts, null, true);
                        dlg.attach(this);
                        dlg.show();
                    } else if (choice.equals("Trước")) {
                        // This steps back a fixed 20 rows, clamped at 0, so from offset 10 it asks
                        // for offset 0. Paging requests use the selected member's guildId.
                        short newOffset = (short) (memberOffset - 20);
                        if (newOffset < 0) {
                            newOffset = 0;
                        }
                        Action action = Action.requestMembers(
                                selected.guildId, newOffset, (byte) 20, mode);
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    } else if (choice.equals("Tiếp theo")) {
                        // Asks for the rows right after the current page, at offset memberOffset +
                        // pageSize.
                        Action action = Action.requestMembers(
                                selected.guildId,
                                (short) (memberOffset + pageSize),
                                (byte) 20,
                                mode);
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    } else if (choice.equals("降为帮众")) {
                        Action action = Action.setRank(selected.id, (byte) 1);
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    } else if (choice.equals("Xin gia nhập với phó bang")) {
                        Action action = Action.setRank(selected.id, (byte) 2);
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    }
                }
                break;
            }
            case 1002: {
                ChoiceDialog cd = (ChoiceDialog) owner;
                cd.close();
                if ("Vào các băng đảng".equals(cd.getSelectedText())) {
                    // Only the mode-0 menu opens dialog 1002, so the selection here is a
                    // GuildInfo, and the join request carries its id.
                    GameCanvas.instance.sendAction(true, Action.guildAction((byte) 1, (byte) 0, ((GuildInfo) memberList.getSelected()).id));
                }
                break;
            }
            case 1001: {
                ChoiceDialog confirmDlg = (ChoiceDialog) owner;
                confirmDlg.close();
                // The list can change while the dialog is open; without a selection, nothing is
                // sent.
                if (memberList.getSelected() == null) {
                    break;
                }
                String result = confirmDlg.getSelectedText();
                if (result != null && !result.equals("Từ chối")) {
                    // Acceptance sends reply code 1 and removes the candidate from the list; a
                    // text matching neither option leaves the candidate in place with nothing
                    // sent.
                    if (result.equals("Đồng ý")) {
                        Actor2 selected = (Actor2) memberList.getSelected();
                        Action reply = Action.reply(selected.id, (byte) 1, "");
                        GameCanvas.instance.sendAction(false, reply);
                        memberList.remove(selected);
                    }
                } else {
                    // No choice or refusal both reject the candidate
                    Actor2 selected = (Actor2) memberList.getSelected();
                    Action reject = Action.reply(selected.id, (byte) 0, "");
                    GameCanvas.instance.sendAction(false, reject);
                    memberList.remove(selected);
                }
                break;
            }
        }
    }

    /** The first page of the own guild's members (mode 1) or applicants (mode 3) is asked for on opening. */
    public final void onShow() {
        Action action = Action.requestMembers(GameContext.session.player.guildId, (short) 0, (byte) 20, mode);
        GameContext.bindAction(action, this);
        GameCanvas.instance.sendAction(true, action);
    }

    public final void handleEvent(Action packet) {
        onPacket(packet);
    }

    public final void onPacket(Action packet) {
        if (packet.type == 128) {
            // Guild member list response
            Vector members = parseMemberList(packet);
            if (members != null) {
                Vector memberVec = members;
                if (memberVec != null && memberVec.size() != 0) {
                    // A non-empty page replaces the shown rows and resets scrolling, and each
                    // Actor2 row is marked present before it is added.
                    memberList.clear();
                    memberList.resetScroll();
                    for (int i = 0; i < memberVec.size(); i++) {
                        Object m = memberVec.elementAt(i);
                        if (m instanceof Actor2) {
                            ((Actor2) m).present = (byte) 1;
                        }
                        memberList.add(m);
                    }
                }
            } else {
                // Reached both when parsing fails and when the page header reports no rows,
                // because parseMemberList returns null in either case.
                GameCanvas.instance.showMessageDefault("Hiện không thành viên của nhóm này!");
            }
        } else if (packet.type == 129) {
            // Member state update; a negative state removes the member
            int memberId = Draw.readInt(packet.data, 0);
            byte status = packet.data[4];
            int id = memberId;
            Actor2 found = null;
            int size = memberList.size();
            for (int i = 0; i < size; i++) {
                Actor2 member = (Actor2) memberList.getItem(i);
                if (member.id == id) {
                    found = member;
                    break;
                }
            }

            if (found == null) {
                return;
            }

            // The state is applied even when the member is then removed.
            found.setState(status);
            if (status < 0) {
                memberList.remove(found);
            }
        }
    }

    private Vector parseMemberList(Action packet) {
        ByteArrayInputStream bais = new ByteArrayInputStream(packet.data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int guildId = dis.readInt();
            // Header fields are stored before the rows are read, so a failure later in the payload
            // leaves them holding the new header while the method returns null.
            totalMembers = dis.readShort();
            memberOffset = dis.readShort();
            mode = dis.readByte();
            pageSize = dis.readByte();

            Vector members = null;
            if (pageSize > 0) {
                members = new Vector();
                for (int i = 0; i < pageSize; i++) {
                    // The packet's own mode byte, not the constructor's, picks the row format.
                    if (mode == 0) {
                        members.addElement(GuildInfo.readBrief(dis));
                        continue;
                    }
                    Actor2 member = new Actor2();
                    // Rows carry no guild id of their own, so the header's id is copied in for the
                    // menu checks that compare it with the player's.
                    member.guildId = guildId;
                    member.id = dis.readInt();
                    member.name = dis.readUTF();
                    // extraData is length-prefixed by a signed byte; a negative length throws, and
                    // the catch turns that into a null result.
                    member.extraData = new byte[dis.readByte()];
                    dis.readFully(member.extraData);
                    member.level = dis.readByte();
                    member.rank = dis.readByte();
                    member.status = dis.readByte();
                    member.note = dis.readUTF();
                    member.title = dis.readUTF();
                    // The trailing long and byte are read only to stay aligned with the next row.
                    dis.readLong();
                    dis.readByte();
                    members.addElement(member);
                }
            }
            return members;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whatever the outcome.
            Draw.closeQuietly(bais);
            Draw.closeQuietly((InputStream) dis);
        }
    }
}
