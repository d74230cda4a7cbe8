/*
 * The screen is built by m_7856_ with one button per ShipType, in enum order, plus a build button
 * and, when ValkyrienCompat.isAvailable(), a blocks-build button. select() stores the chosen type
 * and enables both build buttons through canBuild. m_88315_ draws the panel, the row marks, the
 * description, a turning 3D preview, the stats and the costs for that type. m_86600_ advances the
 * tick count that turns the preview. build() checks canBuild again, sends ShipNetwork.BuildShip
 * with frankyId, the type id and the blocks flag, then closes. The free flag skips every lock and
 * cost check made here.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import xyz.sysaro.roadtolaughtale.compat.ValkyrienCompat;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/* Pick a ship type, see its preview, stats and costs, and ask the server to build it.
 * Free mode skips all costs and locks. A blocks build is offered when Valkyrien Skies
 * is available. */
public class ShipyardScreen extends Screen {
    /**
     * The panel is W by H and centred on screen. LIST_W is the width of the left column of type
     * buttons.
     */
    private static final int W = 424;
    private static final int H = 240;
    private static final int LIST_W = 152;

    private final int frankyId;
    /**
     * This belly amount is fixed at construction. It is shown in the header and compared with
     * prices, but never refreshed while the screen is open.
     */
    private final long belly;
    private final boolean rogerDefeated;
    private final boolean free;
    // One preview entity per ship type, created the first time that type is shown.
    private final Map<ShipType, ShipEntity> previews = new EnumMap<>(ShipType.class);
    /**
     * The index in this list equals the ShipType ordinal because m_7856_ adds the buttons in
     * values() order. The highlight and lock marks in m_88315_ depend on this.
     */
    private final List<Button> shipButtons = new ArrayList<>();
    private Button buildButton;
    private Button blocksButton;
    /**
     * The selection survives a repeated m_7856_ call because that method ends by calling
     * select(this.selected).
     */
    private ShipType selected = ShipType.SLOOP;
    private int left;
    private int top;
    /**
     * Counts screen ticks and drives the preview's rotation angle.
     */
    private int ticks;

    public ShipyardScreen(int frankyId, long belly, boolean rogerDefeated, boolean free) {
        super(Component.m_237115_("roadtolaughtale.shipyard.title"));
        this.frankyId = frankyId;
        this.belly = belly;
        this.rogerDefeated = rogerDefeated;
        this.free = free;
    }

    @Override
    protected void m_7856_() {
        this.left = (this.f_96543_ - W) / 2;
        this.top = (this.f_96544_ - H) / 2;
        // Clearing first stops a repeated m_7856_ call from adding a second set of buttons, which
        // would break the ordinal indexing.
        this.shipButtons.clear();

        int y = this.top + 24;
        // The spacing shrinks so every type fits in about 210 px. Six types give 35, which is
        // capped at 23 with 20-px buttons; twelve types give 17 with 15-px buttons.
        int step = Math.min(23, 210 / ShipType.values().length);
        for (ShipType type : ShipType.values()) {
            Button b = Button.m_253074_(type.displayName(), btn -> select(type))
                    .m_252987_(this.left + 8, y, LIST_W, Math.min(20, step - 2))
                    .m_253136_();
            this.shipButtons.add(this.m_142416_(b));
            y += step;
        }
        this.buildButton = this.m_142416_(Button.m_253074_(Component.m_237115_("roadtolaughtale.shipyard.build"), btn -> build(false))
                .m_252987_(this.left + W - 104, this.top + H - 28, 96, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("roadtolaughtale.shipyard.build.tooltip")))
                .m_253136_());
        // Offered only when Valkyrien Skies is available.
        this.blocksButton = null;
        // Without Valkyrien Skies the field stays null, and select() and m_88315_ check for that.
        if (ValkyrienCompat.isAvailable()) {
            // This button ends at W-108, 4 px left of the build button at W-104.
            this.blocksButton = this.m_142416_(Button.m_253074_(Component.m_237115_("roadtolaughtale.shipyard.build_blocks"),
                            btn -> build(true))
                    .m_252987_(this.left + W - 208, this.top + H - 28, 100, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("roadtolaughtale.shipyard.build_blocks.tooltip")))
                    .m_253136_());
        }
        // This must run after both buttons exist, since select() writes their active flags.
        select(this.selected);
    }

    private void select(ShipType type) {
        this.selected = type;
        // Both build buttons share one enabled state, so the blocks build is gated exactly like
        // the normal one.
        this.buildButton.f_93623_ = canBuild(type);
        if (this.blocksButton != null) this.blocksButton.f_93623_ = this.buildButton.f_93623_;
    }

    private boolean creative() {
        return this.free;
    }

    private boolean isLocked(ShipType type) {
        // Only the ROGER_DEFEATED requirement can lock a type, and free mode lifts it.
        return type.requirement() == ShipType.Requirement.ROGER_DEFEATED && !this.rogerDefeated && !creative();
    }

    /**
     * Checks run in order: a locked type fails; free mode passes; a missing player or too little
     * belly fails; then each cost needs at least its count in the player's inventory.
     */
    private boolean canBuild(ShipType type) {
        if (isLocked(type)) return false;
        if (creative()) return true;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || this.belly < type.belly()) return false;
        for (ShipType.Cost cost : type.costs()) {
            if (cost.count(player.m_150109_()) < cost.count()) return false;
        }
        return true;
    }

    private void build(boolean blocks) {
        // The enabled flag is set only in select(), so the inventory and belly are checked again
        // at click time.
        if (canBuild(this.selected)) {
            ShipNetwork.sendToServer(new ShipNetwork.BuildShip(this.frankyId, this.selected.getId(), blocks));
            this.m_7379_();
        }
    }

    @Override
    public void m_86600_() {
        this.ticks++;
        // Age the previewed ship; only the selected one ticks.
        ShipEntity ship = this.previews.get(this.selected);
        if (ship != null) ship.f_19797_++;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Frame and backdrop.
        g.m_280509_(this.left, this.top, this.left + W, this.top + H, 0xE8101826);
        g.m_280637_(this.left, this.top, W, H, 0xFF3A5070);

        g.m_280430_(this.f_96547_, this.f_96539_, this.left + 8, this.top + 8, 0xFFE8C872);
        Component belly = Component.m_237110_("roadtolaughtale.shipyard.your_belly", String.format("%,d", this.belly));
        g.m_280430_(this.f_96547_, belly, this.left + W - 8 - this.f_96547_.m_92852_(belly), this.top + 8, 0xFFD8C27A);

        // Widgets are drawn after the frame, so the highlight outline and lock marks drawn next
        // sit on top of the buttons.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Highlight the selected row; mark locked rigs.
        int sel = this.selected.ordinal();
        Button b = this.shipButtons.get(sel);
        // The outline is one pixel outside the button on every side.
        g.m_280637_(b.m_252754_() - 1, b.m_252907_() - 1, b.m_5711_() + 2, b.m_93694_() + 2, 0xFFFFD35A);
        for (int i = 0; i < this.shipButtons.size(); i++) {
            if (isLocked(ShipType.values()[i])) {
                Button lb = this.shipButtons.get(i);
                // The mark sits 10 px from the button's right edge and is centred for an 8-px
                // glyph; a 20-px button puts it 6 px down.
                g.m_280488_(this.f_96547_, "✖", lb.m_252754_() + lb.m_5711_() - 10, lb.m_252907_() + (lb.m_93694_() - 8) / 2, 0xFFE05050);
            }
        }

        // Selected ship: description, real 3D preview, stats, costs.
        ShipType type = this.selected;
        int rx = this.left + LIST_W + 18;
        // With W 424 and LIST_W 152, this column starts 170 px in and is 246 px wide, ending 8 px
        // before the right border.
        int rw = W - LIST_W - 26;
        g.m_280430_(this.f_96547_, type.displayName().m_6881_().m_130940_(ChatFormatting.BOLD), rx, this.top + 24, 0xFFFFFFFF);
        List<FormattedCharSequence> desc = this.f_96547_.m_92923_(type.description(), rw);
        // At most two wrapped description lines are shown, and any more are dropped.
        for (int i = 0; i < Math.min(2, desc.size()); i++) {
            g.m_280649_(this.f_96547_, desc.get(i), rx, this.top + 36 + i * 10, 0xFFA8B4C4, false);
        }

        // 3D preview of the actual ship entity, slowly turning.
        final int boxY = this.top + 58;
        final int boxH = 70;
        g.m_280509_(rx, boxY, rx + rw, boxY + boxH, 0x70203850);
        renderPreview(g, rx + rw / 2, boxY, rw, boxH, partialTick);

        Component stats = Component.m_237110_("roadtolaughtale.shipyard.stats",
                type.seats(), type.holdSlots(), type.cannonsPerSide(), type.knots(), type.maxHull());
        List<FormattedCharSequence> statLines = this.f_96547_.m_92923_(stats, rw);
        int statsBottom = boxY + boxH + 4;
        for (int i = 0; i < Math.min(2, statLines.size()); i++) {
            g.m_280649_(this.f_96547_, statLines.get(i), rx, statsBottom + i * 10, 0xFFCFE3FF, false);
        }

        // Costs row - per-item icons + needed counts, then the belly price.
        int costY = statsBottom + Math.min(2, statLines.size()) * 10 + 4;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        List<Component> tooltip = null;
        // A lock message replaces the cost row. A type with no item costs and zero belly shows the
        // free line instead.
        if (isLocked(type)) {
            g.m_280614_(this.f_96547_, Component.m_237115_("roadtolaughtale.shipyard.locked_roger"), rx, costY + 4, 0xFFE06050, false);
        } else if (type.costs().isEmpty() && type.belly() == 0) {
            g.m_280614_(this.f_96547_, Component.m_237115_("roadtolaughtale.shipyard.free"), rx, costY + 4, 0xFF80E080, false);
        } else {
            int x = rx;
            for (ShipType.Cost cost : type.costs()) {
                ItemStack icon = cost.kind().icon();
                // Without a player every held count is 0, so each tally is drawn red.
                int have = player == null ? 0 : cost.count(player.m_150109_());
                g.m_280480_(icon, x, costY);
                String tally = String.valueOf(cost.count());
                g.m_280056_(this.f_96547_, tally, x + 17, costY + 5, have >= cost.count() ? 0xFF80E080 : 0xFFE06050, false);
                // Each cost takes 20 px for the icon plus the tally width plus 6 px. A "12" tally
                // 12 px wide gives 38 px, of which the first 34 px by 16 px respond to hovering.
                int unit = 20 + this.f_96547_.m_92895_(tally) + 6;
                if (mouseX >= x && mouseX < x + unit - 4 && mouseY >= costY && mouseY < costY + 16) {
                    // Only the last hovered cost keeps its tooltip, which is drawn at the very end
                    // so it lies above everything else.
                    tooltip = List.of(cost.kind().displayName(),
                            Component.m_237110_("roadtolaughtale.shipyard.have", have, cost.count())
                                    .m_130940_(have >= cost.count() ? ChatFormatting.GREEN : ChatFormatting.RED));
                }
                x += unit;
            }
            if (type.belly() > 0) {
                // The price line sits 22 px below the icons and turns green when the stored belly
                // covers it.
                Component price = Component.m_237110_("roadtolaughtale.shipyard.price", String.format("%,d", type.belly()));
                g.m_280614_(this.f_96547_, price, rx, costY + 22, this.belly >= type.belly() ? 0xFF80E080 : 0xFFE06050, false);
            }
        }
        if (creative()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("roadtolaughtale.shipyard.creative"), rx, this.top + H - (this.blocksButton != null ? 42 : 22), 0xFF8FA0B8, false);
        }
        // The tooltip is drawn last so nothing rendered afterwards covers it.
        if (tooltip != null) g.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
    }
    private void renderPreview(GuiGraphics g, int cx, int boxY, int boxW, int boxH, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Without mc.f_91073_ there is no level to create the preview entity from, so no preview
        // is drawn.
        if (mc.f_91073_ == null) return;
        ShipType type = this.selected;
        // One preview entity per type, never added to the world.
        ShipEntity ship = this.previews.computeIfAbsent(type, t -> {
            ShipEntity e = t.entityType().m_20615_(mc.f_91073_);
            if (e != null) e.setSail(ShipEntity.MAX_SAIL); // show the sails unfurled
            return e;
        });
        if (ship == null) return;
        // The yaw grows by 1.2 degrees per tick from 30: tick 100 gives 150, and a full turn takes
        // 300 ticks.
        float yaw = (this.ticks + partialTick) * 1.2F + 30F;
        ship.m_146922_(yaw);
        // Setting f_19859_ to the same value as m_146922_ gives ShipRenderer identical yaw inputs
        // to interpolate, so only this formula sets the angle.
        ship.f_19859_ = yaw;

        float totalH = type.deck() + type.mastTop() + 2.0F;
        // Zoom is the smaller of the width fit and the height fit. In a 246 by 70 box, a ship 20
        // long with deck 2 and mastTop 10 gets min(238/24, 64/14), which is about 4.57.
        float zoom = Math.min((boxW - 8) / (type.length() + 4.0F), (boxH - 6) / totalH);

        g.m_280168_().m_85836_();
        // The origin is the bottom centre of the box, 4 px up, pushed forward to z 150.
        g.m_280168_().m_85837_(cx, boxY + boxH - 4, 150);
        // Fit the hull and mast height to the box and flip the ship right-way up.
        g.m_280168_().m_252931_(new Matrix4f().scaling(zoom, zoom, -zoom));
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180F));
        g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(-12F));
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        dispatcher.m_114468_(false);
        RenderSystem.runAsFancy(() ->
                dispatcher.m_114384_(ship, 0, 0, 0, 0.0F, partialTick, g.m_280168_(), g.m_280091_(), 0xF000F0));
        g.m_280262_();
        dispatcher.m_114468_(true);
        g.m_280168_().m_85849_();
        // The screen lighting is set back after the entity lighting used for the preview.
        Lighting.m_84931_();
    }
}
