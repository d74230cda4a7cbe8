/*
 * Shows a panel built once from an NBT snapshot, with four tabs whose buttons switch the tab,
 * reset the scroll and rebuild the widgets. Only the calls tab adds more widgets: crew, sailing,
 * fleet and mission buttons, the coordinate boxes and per-contact buttons, each sending an action
 * and argument to the server through call. The other three tabs turn their lists into pre-wrapped
 * rows that lines draws in a scrolled window. Tab and scroll are copied into static fields, so a
 * screen built with remember set to true reopens where the previous one stopped.
 */
package xyz.sysaro.roadtolaughtale.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;

/**
 * Den-den panel: one screen, four tabs (calls, wanted, lands, news), filled
 * from the data sent when it opens; every button sends a call to the server.
 */
public class DenDenScreen extends Screen {
    /**
     * Panel size in GUI pixels; init centres it and every widget and text position is an offset
     * from left and top.
     */
    private static final int W = 400;
    private static final int H = 232;

    /**
     * The index in this array is the tab number used by the switch in render and by the selection
     * outline at top + 23 + tab * 23.
     */
    private static final String[] TABS = {"calls", "wanted", "lands", "news"};
    /** Remembered so a reopened screen can come back to the same tab and scroll. */
    private static int lastTab = 0;
    /**
     * Static, so shared by every instance; written by call, the tab buttons and mouseScrolled.
     */
    private static int lastScroll = 0;

    /**
     * Read on every init and render and never updated here, so the panel shows the state from when
     * it was opened.
     */
    private final CompoundTag data;
    private int tab;
    private int scroll;
    private int left;
    private int top;
    private EditBox sailX;
    private EditBox sailZ;

    public DenDenScreen(CompoundTag data, boolean remember) {
        super(Component.translatable(data.getBoolean("Tv") ? "roadtolaughtale.denden.title.tv" : "roadtolaughtale.denden.title"));
        this.data = data;
        // Without remember, the Tv flag opens the wanted tab (index 1); otherwise it opens the
        // calls tab.
        this.tab = remember ? lastTab : (data.getBoolean("Tv") ? 1 : 0);
        this.scroll = remember ? lastScroll : 0;
    }

    /**
     * Parses a JSON text component; a null result becomes an empty component, so the draw calls
     * never get null.
     */
    private static Component text(String json) {
        Component c = Component.Serializer.fromJson(json);
        return c == null ? Component.empty() : c;
    }

    private void call(String action, String arg) {
        // Saved before sending so a screen later built with remember comes back to this tab and
        // scroll.
        DenDenScreen.lastTab = tab;
        DenDenScreen.lastScroll = scroll;
        ShipNetwork.sendToServer(new ShipNetwork.DenDenAction(action, arg));
    }

    @Override
    protected void init() {
        // Centres the panel, e.g. a 480-wide GUI gives left = (480 - 400) / 2 = 40.
        left = (width - W) / 2;
        top = (height - H) / 2;

        // Tab buttons
        for (int i = 0; i < TABS.length; i++) {
            // Copy of the loop index so the lambda captures a fixed value.
            int index = i;
            addRenderableWidget(Button.builder(
                    Component.translatable("roadtolaughtale.denden.tab." + TABS[i]), b -> {
                        tab = index;
                        scroll = 0;
                        DenDenScreen.lastTab = index;
                        // Re-runs init, which adds or drops the calls-tab widgets for the new tab.
                        rebuildWidgets();
                    })
                    .pos(left + 8, top + 24 + i * 23).size(92, 20).build());
        }

        // Tabs 1 to 3 only draw text, so they need no widgets beyond the tab buttons.
        if (tab != 0) {
            return;
        }

        // Crew orders, sailing target and fleet
        int x = left + 110;
        int y = top + 38;
        boolean fleet = data.getBoolean("CanFleet");
        // With fleet, four buttons 64 wide every 68 pixels (the last one is 72 wide and ends at x
        // + 276). Without it, three buttons 90 wide every 94 pixels end at x + 278. Both fit in
        // the 282-pixel content width.
        int w = fleet ? 64 : 90;
        int gap = fleet ? 68 : 94;
        addRenderableWidget(Button.builder(Component.translatable("roadtolaughtale.denden.b.follow"), b -> call("crew.follow", ""))
                .pos(x, y).size(w, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("roadtolaughtale.denden.b.guard"), b -> call("crew.guard", ""))
                .pos(x + gap, y).size(w, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("roadtolaughtale.denden.b.forage"), b -> call("crew.forage", ""))
                .pos(x + gap * 2, y).size(w, 18).build());
        if (fleet) {
            // Read once at init, so the label and the action reflect the snapshot: dismiss when a
            // fleet exists, summon otherwise.
            boolean has = data.getBoolean("HasFleet");
            addRenderableWidget(Button.builder(Component.translatable(has ? "roadtolaughtale.denden.b.fleet_dismiss" : "roadtolaughtale.denden.b.fleet_summon"),
                            b -> call(has ? "fleet.dismiss" : "fleet.summon", ""))
                    .pos(x + gap * 3, y).size(72, 18).build());
        }

        // Placed to the right of the x and z labels that calls draws at x + 4 and x + 74.
        sailX = new EditBox(font, x + 14, y + 22, 54, 16, Component.literal("x"));
        sailZ = new EditBox(font, x + 84, y + 22, 54, 16, Component.literal("z"));
        sailX.setValue(String.valueOf(data.getInt("X")));
        sailZ.setValue(String.valueOf(data.getInt("Z")));
        // The text is sent as typed, joined by one space, e.g. "120 -45"; it is not checked as a
        // number here.
        sailX.setMaxLength(8);
        sailZ.setMaxLength(8);
        addRenderableWidget(sailX);
        addRenderableWidget(sailZ);
        addRenderableWidget(Button.builder(Component.translatable("roadtolaughtale.denden.b.sail"),
                        b -> call("crew.sail", sailX.getValue() + " " + sailZ.getValue()))
                .pos(x + 144, y + 21).size(90, 18).build());
        // Shown only with the Marine flag, at x + 238, so it ends at x + 278 like the other rows.
        if (data.getBoolean("Marine")) {
            addRenderableWidget(Button.builder(Component.translatable("roadtolaughtale.denden.b.mission"),
                            b -> call("mission", ""))
                    .pos(x + 144 + 94, y + 21).size(40, 18).build());
        }

        // Tribute and ally/help buttons beside each contact row (rows at y = top+98).
        ListTag contacts = data.getList("Contacts", Tag.TAG_COMPOUND);
        int rowY = top + 98;
        // At most six contacts, the same limit as calls. Rows are 21 apart from top + 98, so the
        // last one ends at top + 221, inside the 232 height.
        for (int i = 0; i < contacts.size() && i < 6; i++) {
            CompoundTag c = contacts.getCompound(i);
            String key = c.getString("Id");
            boolean ally = c.getBoolean("Ally");
            Button tribute = Button.builder(
                            Component.translatable("roadtolaughtale.denden.b.tribute"),
                            b -> call("tribute", key))
                    .pos(left + W - 126, rowY + i * 21).size(56, 18).build();
            Button ally2 = Button.builder(
                            Component.translatable(ally ? "roadtolaughtale.denden.b.help" : "roadtolaughtale.denden.b.ally"),
                            b -> call(ally ? "help" : "ally", key))
                    .pos(left + W - 66, rowY + i * 21).size(58, 18).build();
            // A betrayed contact keeps its row but both buttons are greyed out.
            tribute.active = !c.getBoolean("Betrayed");
            ally2.active = !c.getBoolean("Betrayed");
            addRenderableWidget(tribute);
            addRenderableWidget(ally2);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Two rows per wheel notch, and wheel up lowers scroll. Only the floor of 0 is applied
        // here; lines clamps the top each frame.
        scroll = Math.max(0, scroll - (int) Math.signum(delta) * 2);
        DenDenScreen.lastScroll = scroll;
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the panel is open.
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g);
        g.fill(left, top, left + W, top + H, 0xEE14181F);
        g.renderOutline(left, top, W, H, 0xFF6A5A3A);
        g.drawString(font, title, left + 8, top + 8, 0xFFE8C872);

        // Grouped by the default locale, e.g. 1234567 becomes 1,234,567 in English; the text is
        // right-aligned 8 pixels from the edge.
        Component wallet = Component.translatable("roadtolaughtale.shipyard.your_belly",
                String.format("%,d", data.getLong("Berries")));
        g.drawString(font, wallet, left + W - 8 - font.width(wallet), top + 8, 0xFFD8C27A);

        // Selected tab outline, then buttons + content.
        g.renderOutline(left + 7, top + 23 + tab * 23, 94, 22, 0xFFFFD35A);
        // Widgets are drawn after the frame and the tab outline; the tab content is drawn after
        // them, on top.
        super.render(g, mouseX, mouseY, partialTick);

        int x = left + 110;
        // 282 pixels, the width the wanted and news text is wrapped to.
        int cw = W - 118;
        switch (tab) {
            case 0 -> calls(g, x);
            case 1 -> lines(g, x, cw, wanted(cw));
            case 2 -> lines(g, x, cw, lands());
            // Covers tab 3 and any other value.
            default -> lines(g, x, cw, news(cw));
        }
    }

    /**
     * Text only; the rows must match the positions of the buttons init places (top + 98, 21 apart,
     * at most six).
     */
    private void calls(GuiGraphics g, int x) {
        g.drawString(font, Component.translatable("roadtolaughtale.denden.crew",
                data.getInt("CrewCount"), data.getInt("CrewMax"),
                data.getInt("CrewNear"), data.getInt("CrewAway")), x, top + 26, 0xFFCFE3FF, false);
        g.drawString(font, "x", x + 4, top + 64, 0xFFA8B4C4, false);
        g.drawString(font, "z", x + 74, top + 64, 0xFFA8B4C4, false);
        g.drawString(font, Component.translatable("roadtolaughtale.denden.emperors"), x, top + 86, 0xFFE8C872, false);

        ListTag contacts = data.getList("Contacts", Tag.TAG_COMPOUND);
        int rowY = top + 98;
        for (int i = 0; i < contacts.size() && i < 6; i++) {
            CompoundTag c = contacts.getCompound(i);
            int y = rowY + i * 21;
            g.drawString(font, text(c.getString("Captain")), x, y, 0xFFFFFFFF, false);

            int standing = c.getInt("Standing");
            Component state;
            // Betrayed wins over ally, and ally wins over plain standing. Standing is red below 0,
            // green from 30 and grey otherwise, e.g. 29 is grey and 30 is green.
            if (c.getBoolean("Betrayed")) {
                state = Component.translatable("roadtolaughtale.denden.state.betrayed").withStyle(ChatFormatting.DARK_RED);
            } else if (c.getBoolean("Ally")) {
                state = Component.translatable("roadtolaughtale.denden.state.ally", standing).withStyle(ChatFormatting.GREEN);
            } else {
                ChatFormatting color = standing < 0 ? ChatFormatting.RED : standing >= 30 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
                state = Component.translatable("roadtolaughtale.denden.state.standing", standing).withStyle(color);
            }
            g.drawString(font, state, x, y + 9, 0xFFA8B4C4, false);
        }

    }

    /**
     * Each entry gives a heading and a grey sub-line, both wrapped, so one entry can take several
     * rows. The bounty is shown as a raw string, not JSON.
     */
    private List<FormattedCharSequence> wanted(int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        ListTag list = data.getList("Wanted", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag w = list.getCompound(i);
            MutableComponent head = Component.literal((i + 1) + ". ").withStyle(ChatFormatting.GRAY)
                    .append(text(w.getString("Name")).copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  " + w.getString("Bounty")).withStyle(ChatFormatting.GOLD));
            out.addAll(font.split(head, maxWidth));
            MutableComponent sub = Component.literal("   ").append(text(w.getString("Crew")));
            Component detail = text(w.getString("Detail"));
            // The separator is added only when the detail text is not empty.
            if (!detail.getString().isEmpty()) {
                sub.append(" · ").append(detail);
            }
            out.addAll(font.split(sub.withStyle(ChatFormatting.GRAY), maxWidth));
        }
        return out;
    }

    private List<FormattedCharSequence> lands() {
        List<FormattedCharSequence> out = new ArrayList<>();
        ListTag list = data.getList("Lands", Tag.TAG_COMPOUND);
        // Not wrapped: each land is exactly one row. The holder colour depends on kind, with light
        // purple for any unlisted kind.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag l = list.getCompound(i);
            String kind = l.getString("Kind");
            ChatFormatting color = "me".equals(kind) ? ChatFormatting.GREEN
                    : "marine".equals(kind) ? ChatFormatting.AQUA
                    : "rival".equals(kind) ? ChatFormatting.RED
                    : "player".equals(kind) ? ChatFormatting.YELLOW : ChatFormatting.LIGHT_PURPLE;
            out.add(Component.empty()
                    .append(text(l.getString("Spot")).copy().withStyle(ChatFormatting.WHITE))
                    .append(" — ")
                    .append(text(l.getString("Holder")).copy().withStyle(color))
                    .getVisualOrderText());
        }

        return out;
    }

    private List<FormattedCharSequence> news(int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        ListTag list = data.getList("News", Tag.TAG_COMPOUND);
        // An empty list still shows one placeholder row.
        if (list.isEmpty()) {
            out.add(Component.translatable("roadtolaughtale.denden.news.none").withStyle(ChatFormatting.GRAY).getVisualOrderText());
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag n = list.getCompound(i);
            out.addAll(font.split(text(n.getString("Head")).copy().withStyle(ChatFormatting.GOLD), maxWidth));
            out.addAll(font.split(text(n.getString("Body")).copy().withStyle(ChatFormatting.GRAY), maxWidth));
            // A blank row separates one story from the next.
            out.add(FormattedCharSequence.EMPTY);
        }
        return out;
    }

    /** A scrollable column of pre-split text, with a scroll bar when it overflows. */
    private void lines(GuiGraphics g, int x, int cw, List<FormattedCharSequence> lines) {
        // 19 rows of 10 pixels from top + 26 fill the content area down to top + 216.
        int rows = 19;
        // Clamps scroll into 0..size-19 and writes it back, e.g. 30 lines allow at most 11, and
        // extra wheel turns are pulled back on the next frame.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - rows)));
        for (int i = 0; i < rows && scroll + i < lines.size(); i++) {
            g.drawString(font, lines.get(scroll + i), x, top + 26 + i * 10, 0xFFFFFFFF, false);
        }
        if (lines.size() > rows) {
            int trackH = 192;
            // The bar shrinks in proportion to the visible share, with a minimum of 12. E.g. 38
            // lines give 192 * 19 / 38 = 96 pixels tall, and scroll 10 of 19 puts it 96 * 10 / 19
            // = 50 pixels down the track.
            int barH = Math.max(12, trackH * rows / lines.size());
            int barY = top + 26 + (trackH - barH) * scroll / Math.max(1, lines.size() - rows);
            g.fill(left + W - 5, barY, left + W - 3, barY + barH, 0xFF6A5A3A);
        }
    }

}
