/*
 * Draws a status panel at the left edge, centred vertically, while the local player's m_20202_()
 * is a ShipEntity and mc.f_91066_.f_92062_ is false. Anyone aboard sees the name and hull bar. The
 * rider returned by m_6688_() also gets the sails or anchor state, the speed and, on types with
 * cannons, two reload bars drawn by cannon(). The panel width is measured from the lines it will
 * hold before anything is drawn, and every row sits at a fixed offset below y.
 */
package xyz.sysaro.roadtolaughtale.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/* Status panel while riding a ship: the ship's name and hull bar, and at the helm also
 * sails or anchor, speed and cannon reloads. */
public final class ShipHud {
    private ShipHud() {}

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_) return;
        if (!(player.m_20202_() instanceof ShipEntity ship)) return;

        ShipType type = ship.getShipType();
        boolean pilot = ship.m_6688_() == player;
        Font font = mc.f_91062_;

        // --- Status column: hull bar, then (helm only) rigging and firing status.
        int x = 8;
        // The height matches the rows drawn below: 30 for the name and hull only, 58 when the
        // sails and speed rows are added, and 70 with the cannon row. For example, a pilot of an
        // armed ship on a 480-px screen gets y = 240 - 35 = 205.
        int h = pilot ? (type.cannonsPerSide() > 0 ? 70 : 58) : 30;
        int y = screenHeight / 2 - h / 2;

        float hp = ship.getHull();
        // Blocks per tick -> knots.
        int knots = Math.round((float) ship.getClientSpeed() * 20 * 1.944F);

        Component hullText = Component.m_237110_("roadtolaughtale.hud.hull", Mth.m_14167_(hp), type.maxHull());
        Component speedText = Component.m_237110_("roadtolaughtale.hud.speed", knots);
        // The cap is 40% of the screen width, but never below 120; a 427-px wide screen gives 170.
        int boxW = Math.max(120, (int) (screenWidth * 0.40F));
        int contentW = Math.max(120, font.m_92852_(hullText));
        if (pilot) {
            contentW = Math.max(contentW, font.m_92852_(speedText));
            contentW = Math.max(contentW, font.m_92852_(Component.m_237115_("roadtolaughtale.hud.anchored")));
            // Widest sails line: label, gap, then three pips at 12-px pitch.
            int sailsLine = font.m_92852_(Component.m_237115_("roadtolaughtale.hud.sails")) + 4 + 3 * 12;
            contentW = Math.max(contentW, sailsLine);
        }
        // The name itself can be long: fit it to the box, truncating rather than overflowing.
        contentW = Math.min(boxW, Math.max(contentW, font.m_92852_(ship.m_5446_())));
        String nameShown = font.m_92834_(ship.m_5446_().getString(), contentW);
        // The backdrop reaches 4 px left and above the content and 8 px past its right edge.
        g.m_280509_(x - 4, y - 4, x + contentW + 8, y + h - 2, 0x90101826);
        g.m_280488_(font, nameShown, x, y, 0xFFE8C872);

        // Hull bar: green to red as it empties.
        float hpFrac = Mth.m_14036_(hp / type.maxHull(), 0, 1);
        int barW = 120;
        int barY = y + 12;
        g.m_280509_(x, barY, x + barW, barY + 5, 0xFF301818);
        // The red share rises and the green share falls as the hull empties, and blue is fixed at
        // 0x30. A full hull gives r 0 and g 230, an empty one r 220 and g 30, and half gives r 110
        // and g 130 with a 60-px fill.
        int r = Mth.m_14143_(220 * (1 - hpFrac));
        int gg = Mth.m_14143_(200 * hpFrac + 30);
        g.m_280509_(x, barY, x + Math.round(barW * hpFrac), barY + 5, 0xFF000000 | (r << 16) | (gg << 8) | 0x30);
        g.m_280614_(font, hullText, x, barY + 7, 0xFFCFD8E3, false);

        // Passengers stop after the hull rows, which is why their panel height is 30.
        if (!pilot) return;

        int ry = y + 32;
        // An anchored ship shows the anchor line in place of the sail pips.
        if (ship.isAnchored()) {
            g.m_280614_(font, Component.m_237115_("roadtolaughtale.hud.anchored"), x, ry, 0xFFE06050, false);
        } else {
            Component sails = Component.m_237115_("roadtolaughtale.hud.sails");
            g.m_280614_(font, sails, x, ry, 0xFFCFD8E3, false);
            int px = x + font.m_92852_(sails) + 4;
            for (int i = 1; i <= 3; i++) {
                // A pip is lit when getSail() is at least its index, so a sail value of 2 lights
                // the first two of the three pips.
                int col = ship.getSail() >= i ? 0xFFF0EBDC : 0xFF404858;
                g.m_280509_(px, ry, px + 10, ry + 8, col);
                px += 12;
            }
        }

        // Speed readout.
        g.m_280614_(font, speedText, x, ry + 12, 0xFFCFD8E3, false);

        if (type.cannonsPerSide() > 0) {
            int cy2 = ry + 24;
            Component cannons = Component.m_237115_("roadtolaughtale.hud.cannons");
            g.m_280614_(font, cannons, x, cy2, 0xFFCFD8E3, false);
            int bx = x + font.m_92852_(cannons) + 4;
            // cannon() returns the right end of the bar it drew, so the second label starts 6 px
            // after the first bar.
            bx = cannon(g, font, bx, cy2, "B", ship.getCannonCooldown(false));
            cannon(g, font, bx + 6, cy2, "T", ship.getCannonCooldown(true));
        }
    }

    /**
     * Draws the label, then a 22-px track 2 px after it, then fills the track by 1 - cooldown/60
     * and returns the track's right edge. A cooldown of 30 fills round(22 * 0.5) = 11 px in amber.
     * The fill turns green only when the cooldown is 0 or less.
     */
    private static int cannon(GuiGraphics g, Font font, int x, int y, String side, int cooldown) {
        Component label = Component.m_237115_("roadtolaughtale.hud.side_" + side.toLowerCase());
        g.m_280614_(font, label, x, y, 0xFFCFD8E3, false);
        int bx = x + font.m_92852_(label) + 2;
        int w = 22;
        g.m_280509_(bx, y + 1, bx + w, y + 7, 0xFF303844);
        // Reload bar: empty -> full as the cooldown runs out.
        float ready = 1F - cooldown / 60F;
        int fill = cooldown > 0 ? 0xFFB08040 : 0xFF60C060;
        g.m_280509_(bx, y + 1, bx + Math.round(w * ready), y + 7, fill);
        return bx + w;
    }
}
