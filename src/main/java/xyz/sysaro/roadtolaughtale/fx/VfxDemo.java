/*
 * Test bench run from a command: it resolves the calling player and an optional palette, derives a
 * few points in front of the player from their yaw, then maps the effect name onto one or more Vfx
 * calls. World effects reach nearby players through Vfx. Screen effects and titles go to the
 * caller only, except stage, which reaches every player within 40 blocks of the target point. It
 * returns 1 for a known name and 0 after reporting an unknown one.
 */
package xyz.sysaro.roadtolaughtale.fx;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Banc d'essai des effets visuels : joue l'effet demandé à environ 7 blocs devant le joueur, avec la
 * teinte choisie ou, à défaut, celle propre à l'effet.
 */
public final class VfxDemo {

    private VfxDemo() {
    }

    public static int show(CommandSourceStack context, String effect, String palette)
            throws CommandSyntaxException {
        // This lookup is the only call here that can raise the declared CommandSyntaxException;
        // when it does, no effect is sent.
        ServerPlayer player = context.m_81375_();
        ServerLevel level = player.m_284548_();
        // A null fallback lets each case pick its own default tint. A palette name that matches no
        // constant, or a null name, also yields null.
        Vfx.Tint tint = Vfx.Tint.byName(palette, null);

        Vec3 eye = player.m_20182_();
        // Only the yaw is used, with pitch 0, so view is horizontal and looking up or down does
        // not tilt the effects.
        Vec3 view = Vec3.m_82498_(0, player.m_146908_());
        // This rotates view by a right angle in the horizontal plane: the dot product -vx*vz +
        // vz*vx is zero. For example, view (0, 0, 1) gives side (-1, 0, 0), which the side-to-side
        // cases scale both ways.
        Vec3 side = new Vec3(-view.f_82481_, 0, view.f_82479_);
        // ahead sits 7 blocks out along view. chest lifts it by 1.3 so blades and beams appear
        // above the ground point.
        Vec3 ahead = eye.m_82549_(view.m_82490_(7));
        Vec3 chest = ahead.m_82520_(0, 1.3, 0);
        // Lacet opposé à celui du joueur, utilisé pour orienter les slashs.
        float yaw = player.m_146908_() + 180;

        switch (effect) {
            case "slash" -> Vfx.slash(level, chest, yaw, 0, 18, 3.2f, -105, 105, 1.3f,
                    tint == null ? Vfx.Tint.STEEL : tint, 14);
            case "slash_v" -> Vfx.slash(level, chest, yaw, 0, 90, 3.6f, -120, 70, 1.4f,
                    tint == null ? Vfx.Tint.EMERALD : tint, 14);
            case "cross" -> {
                // The two slashes mirror each other, with length 45 then -45 and lead and trail
                // swapped, so they cross at the same point.
                Vfx.slash(level, chest, yaw, 0, 45, 3.4f, -100, 100, 1.2f, tint == null ? Vfx.Tint.HAKI : tint, 14);
                Vfx.slash(level, chest, yaw, 0, -45, 3.4f, 100, -100, 1.2f, tint == null ? Vfx.Tint.HAKI : tint, 14);
            }
            case "crescent" -> Vfx.crescent(level, eye.m_82549_(view.m_82490_(2)).m_82520_(0, 1.2, 0),
                    eye.m_82549_(view.m_82490_(34)).m_82520_(0, 1.2, 0), 0, 2.6f, 130, 1.1f, 1.5f,
                    tint == null ? Vfx.Tint.STEEL : tint, 16, 0);
            case "crescent_v" -> {
                Vec3 from = eye.m_82549_(view.m_82490_(3)).m_82520_(0, 2.5, 0);
                Vec3 to = eye.m_82549_(view.m_82490_(40)).m_82520_(0, 2.5, 0);
                // Unlike the plain crescent, this one uses pivot 90 and the LIGHTNING flag. The
                // fissure follows the same line on the ground with ttl 90, so it outlasts the
                // crescent's 16.
                Vfx.crescent(level, from, to, 90, 3.4f, 120, 1.3f, 1.8f,
                        tint == null ? Vfx.Tint.EMERALD : tint, 16, Vfx.LIGHTNING);
                Vfx.fissure(level, eye.m_82549_(view.m_82490_(3)), eye.m_82549_(view.m_82490_(40)), 0.5f, 7, 14,
                        tint == null ? Vfx.Tint.EMERALD : tint, 90);
            }
            // The path runs across view, from 14 blocks on one side of chest to 14 on the other,
            // so the crescent crosses in front of the player instead of moving away.
            case "crescent_side" -> Vfx.crescent(level, chest.m_82549_(side.m_82490_(-14)), chest.m_82549_(side.m_82490_(14)),
                    90, 2.6f, 130, 1.1f, 1.3f, tint == null ? Vfx.Tint.HAKI : tint, 18, Vfx.LIGHTNING);
            case "bolts" -> Vfx.bolts(level, chest, 6f, 12, Vfx.BOLT_BURST, 1f, tint == null ? Vfx.Tint.HAKI : tint, 40);
            case "bolts_ground" -> Vfx.bolts(level, ahead, 9f, 14, Vfx.BOLT_GROUND, 1f, tint == null ? Vfx.Tint.HAKI : tint, 40);
            case "bolts_sky" -> Vfx.bolts(level, ahead, 6f, 10, Vfx.BOLT_SKY, 1.3f, tint == null ? Vfx.Tint.HAKI : tint, 40);
            case "aura" -> {
                Vfx.aura(level, player, 1.5f, 1f, 2, tint == null ? Vfx.Tint.HAKI : tint, 80,
                        Vfx.LIGHTNING | Vfx.BLACK_FLAMES);
                Vfx.boltsOn(level, player, 6, 1f, tint == null ? Vfx.Tint.HAKI : tint, 80);
            }
            // A 360 degree spread with yaw 0 places the 11 cracks all around the point. crack_cone
            // narrows them to 70 degrees around the player's own yaw.
            case "crack" -> Vfx.crack(level, ahead, 9f, 11, 0, 360, 1f, tint == null ? Vfx.Tint.MAGMA : tint, 100);
            case "crack_cone" -> Vfx.crack(level, eye.m_82549_(view.m_82490_(2)), 14f, 7,
                    player.m_146908_(), 70, 1.2f, tint == null ? Vfx.Tint.QUAKE : tint, 100);
            case "fissure" -> Vfx.fissure(level, eye.m_82549_(view.m_82490_(2)), eye.m_82549_(view.m_82490_(30)), 0.5f, 6, 10,
                    tint == null ? Vfx.Tint.STEEL : tint, 90);
            case "beam" -> Vfx.beam(level, chest.m_82549_(side.m_82490_(-12)), chest.m_82549_(side.m_82490_(12)), 0.55f,
                    tint == null ? Vfx.Tint.LIGHT : tint, 24, Vfx.RINGS);
            case "beam_away" -> Vfx.beam(level, eye.m_82549_(view.m_82490_(2.5)).m_82549_(side.m_82490_(1.5)).m_82520_(0, 1.3, 0),
                    eye.m_82549_(view.m_82490_(40)).m_82520_(0, 4, 0), 0.7f, tint == null ? Vfx.Tint.KAIDO : tint, 24,
                    Vfx.RINGS | Vfx.LIGHTNING);
            case "dome" -> Vfx.dome(level, ahead, 5f, 8, tint == null ? Vfx.Tint.ROOM : tint, 70,
                    Vfx.GRID | Vfx.HALF);
            case "sphere" -> Vfx.dome(level, chest.m_82520_(0, 1.5, 0), 3f, 10, tint == null ? Vfx.Tint.DARK : tint, 60, 0);
            case "pillar" -> Vfx.pillar(level, ahead, 1.8f, 40, tint == null ? Vfx.Tint.THUNDER : tint, 30, Vfx.LIGHTNING);
            case "trail" -> Vfx.trail(level, chest.m_82549_(side.m_82490_(-9)), chest.m_82549_(side.m_82490_(9)), 0.6f,
                    tint == null ? Vfx.Tint.ZORO : tint, 14);
            case "burst" -> Vfx.burst(level, chest, 3.2f, 18, tint == null ? Vfx.Tint.HAKI : tint, 10);
            // A null direction reaches Vfx.sparks as the zero vector, and the 360 degree spread
            // scatters the 90 sparks all around.
            case "sparks" -> Vfx.sparks(level, chest, null, 90, 0.7f, 360, 0.035f, tint == null ? Vfx.Tint.FLAME : tint, 30);
            case "ring" -> {
                Vfx.ring(level, chest, view, 0.5f, 5f, 1f, tint == null ? Vfx.Tint.WHITE : tint, 12);
                Vfx.ring(level, chest.m_82549_(view.m_82490_(1.5)), view, 0.3f, 3.2f, 0.7f,
                        tint == null ? Vfx.Tint.WHITE : tint, 14);
            }
            // The screen cases from here on take no tint, so the palette argument has no effect on
            // them.
            case "focus" -> Vfx.focus(player, 0xFFFFFF, 1f, 40);
            case "focus_dark" -> Vfx.focus(player, 0x000000, 1f, 40);
            case "invert" -> Vfx.invert(player, 4);
            case "bars" -> Vfx.bars(player, 50);
            case "speed" -> Vfx.speed(player, 0xFFFFFF, 1f, 20);
            case "title" -> Vfx.title(player, Component.m_237113_("Kamusari"),
                    Component.m_237113_("Shanks le Roux"), 0xE8142A, 60);
            case "stage" -> {
                // Vfx.stage affects every player within 40 blocks of ahead, but the title that
                // follows goes to the caller alone.
                Vfx.stage(level, ahead, 40, 0xFFFFFF, 40);
                Vfx.title(player, Component.m_237113_("Kokuto : Yoru"),
                        Component.m_237113_("Dracule Mihawk"), 0x2FE08A, 60);
            }
            default -> {
                // The switch matches names exactly, so any other spelling lands here. The list in
                // this message has to be kept in step with the cases above.
                context.m_81352_(Component.m_237113_("Effet inconnu : " + effect + ". Essayez slash, slash_v, cross, "
                        + "crescent, crescent_v, crescent_side, bolts, bolts_ground, bolts_sky, aura, crack, crack_cone, fissure, "
                        + "beam, beam_away, dome, sphere, pillar, trail, burst, sparks, ring, "
                        + "focus, focus_dark, invert, bars, speed, title, stage."));
                return 0;
            }
        }
        // Each recognised name ends here with 1, the success count handed back to Brigadier.
        return 1;
    }

}
