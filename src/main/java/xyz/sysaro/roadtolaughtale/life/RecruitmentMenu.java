/*
 * Runs a 27-slot chest-style GUI through which a player either recruits a TownsfolkEntity or, if
 * already in its crew, gives it orders. open works out the terms from the NPC's kind, fills a
 * SimpleContainer with display items through populate, and gives the player a provider that builds
 * the menu from those same values. The menu keeps the terms in final fields. handleRecruit reads
 * the player's berries, items and bounty again when the button is clicked. Clicks in the 27
 * container slots never move items; they go to handleMemberAction or handleRecruit.
 */
package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.Legends;

public class RecruitmentMenu extends ChestMenu {

    private final TownsfolkEntity npc;
    private final long price;
    private final Item neededItem;
    private final int neededCount;
    private final long minBounty;
    /**
     * Chosen once in open from Crew.of. It decides both which buttons populate draws and how
     * clicks are routed, and it is not checked again while the menu stays open.
     */
    private final boolean isMember;

    /** Opens a chest-menu recruitment GUI for the player targeting this NPC. */
    public static void open(ServerPlayer player, TownsfolkEntity npc) {
        boolean member = Crew.of(npc, player);
        // Pirate NPCs cost 25000 berries and every other role 60000. A pirate therefore asks for
        // 25000 berries, 5 of its item and a bounty of at least 25000.
        long price = npc.kind().role() == Kind.Role.PIRATE ? 25000L : 60000L;

        // Supplies, signing bonus, and reputation depend on NPC role
        Item neededItem = Items.f_42416_;
        int neededCount = 12;
        long minBounty = 0L;

        // Role is tested before the farmer, fisher and builder checks, so a pirate kind gets the
        // pirate terms. Kinds matching none of the tests fall to the last branch, which asks for
        // 16 items.
        if (npc.kind().role() == Kind.Role.PIRATE) {
            neededItem = Items.f_42417_;
            neededCount = 5;
            minBounty = 25000L; // Requires rep
        } else if (npc.kind().isFarmer()) {
            neededItem = Items.f_42580_;
            neededCount = 8;
        } else if (npc.kind().isFisher()) {
            neededItem = Items.f_42526_;
            neededCount = 10;
        } else if (npc.kind().isBuilder()) {
            neededItem = Items.f_42647_;
            neededCount = 24;
        } else {
            neededItem = Items.f_42406_;
            neededCount = 16;
        }

        // Twenty-seven slots match the three rows passed to the ChestMenu constructor. populate
        // writes only slots 4, 11, 13, 15 and 22.
        SimpleContainer container = new SimpleContainer(27);
        populate(container, player, npc, member, price, neededItem, neededCount, minBounty);

        // The lambda below needs effectively final copies, because neededItem, neededCount and
        // minBounty are reassigned above.
        final Item finalItem = neededItem;
        final int finalCount = neededCount;
        final long finalBounty = minBounty;
        final long finalPrice = price;

        // The lambda wraps the container already filled, so the player sees the status computed at
        // this moment. The title key differs for members and takes the NPC's name as its argument.
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> new RecruitmentMenu(id, inv, container, npc, finalPrice, finalItem, finalCount, finalBounty, member),
                Component.m_237110_(member ? "roadtolaughtale.recruitment.menu.member_title" : "roadtolaughtale.recruitment.menu.title", npc.m_7755_().getString())
        ));
    }

    public RecruitmentMenu(int containerId, Inventory playerInventory, SimpleContainer container,
                            TownsfolkEntity npc, long price, Item neededItem, int neededCount, long minBounty, boolean isMember) {
        // The row count 3 must match the 27-slot container. ChestMenu lays out those slots first,
        // which is why ids below 27 are treated as this menu's buttons.
        super(MenuType.f_39959_, containerId, playerInventory, container, 3);
        this.npc = npc;
        this.price = price;
        this.neededItem = neededItem;
        this.neededCount = neededCount;
        this.minBounty = minBounty;
        this.isMember = isMember;
    }

    /**
     * Fills display slots only. Each status line reflects the player's state at the time of the
     * call and is not refreshed while the menu stays open.
     */
    private static void populate(SimpleContainer container, ServerPlayer player, TownsfolkEntity npc, boolean member, long price, Item neededItem, int neededCount, long minBounty) {
        // Display NPC identity at row 0, slot 4
        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41714_(Component.m_237113_("§6§l" + npc.m_7755_().getString()).m_7220_(Component.m_237113_(" (" + npc.kind().role().name() + ")").m_130940_(ChatFormatting.YELLOW)));
        container.m_6836_(4, head);

        if (member) {
            // Crew Member Orders
            ItemStack follow = new ItemStack(Items.f_42655_);
            follow.m_41714_(Component.m_237115_("roadtolaughtale.recruitment.order.follow"));
            container.m_6836_(11, follow);

            ItemStack guard = new ItemStack(Items.f_42740_);
            guard.m_41714_(Component.m_237115_("roadtolaughtale.recruitment.order.guard"));
            container.m_6836_(13, guard);

            ItemStack dismiss = new ItemStack(Items.f_42127_);
            dismiss.m_41714_(Component.m_237115_("roadtolaughtale.recruitment.order.dismiss"));
            container.m_6836_(15, dismiss);
            
            // Members see only the three order buttons, so the cost slots and slot 22 stay empty.
            return;
        }

        // Recruit Options

        // 1. Signing Bonus (row 1, slot 11)
        long playerBelly = Berries.get(player);
        // When m_7500_ is true, the berry line shows as met whatever the balance, matching the
        // bypass in handleRecruit.
        boolean hasBelly = player.m_7500_() || playerBelly >= price;
        ItemStack bellyStack = new ItemStack(Items.f_42417_);
        bellyStack.m_41714_(Component.m_237110_("roadtolaughtale.recruitment.signing_bonus", Legends.berries(price)));
        bellyStack.m_41698_("display").m_128391_(createLore(
                Component.m_237115_("roadtolaughtale.recruitment.signing_desc"),
                hasBelly ? Component.m_237115_("roadtolaughtale.recruitment.signing_ok") : Component.m_237110_("roadtolaughtale.recruitment.signing_fail", Legends.berries(playerBelly))
        ));
        container.m_6836_(11, bellyStack);

        // 2. Supplies (row 1, slot 13) - Item Stack
        int inInventory = player.m_150109_().m_18947_(neededItem);
        boolean hasItems = player.m_7500_() || inInventory >= neededCount;
        // Capped at 64 so the display stack stays within a normal stack size. The real count still
        // appears in the name, for example 24 for builders.
        ItemStack reqStack = new ItemStack(neededItem, Math.min(64, neededCount));
        reqStack.m_41714_(Component.m_237110_("roadtolaughtale.recruitment.supplies", neededCount, neededItem.m_41466_()));
        reqStack.m_41698_("display").m_128391_(createLore(
                Component.m_237115_("roadtolaughtale.recruitment.supplies_desc"),
                hasItems ? Component.m_237110_("roadtolaughtale.recruitment.supplies_ok", inInventory, neededCount) : Component.m_237110_("roadtolaughtale.recruitment.supplies_fail", inInventory, neededCount)
        ));
        container.m_6836_(13, reqStack);

        // 3. Bounty/Reputation Requirement (row 1, slot 15)
        long playerBounty = Career.bounty(player);
        boolean bountyMet = playerBounty >= minBounty;
        boolean pirateFaction = BaseModFactions.isPirate(player);

        ItemStack repStack = new ItemStack(Items.f_42678_);
        repStack.m_41714_(Component.m_237115_("roadtolaughtale.recruitment.bounty_req"));
        // The second lore line checks the pirate faction first. Without it the line reads
        // must_be_pirate even when the bounty is met; bounty_ok needs both conditions.
        repStack.m_41698_("display").m_128391_(createLore(
                minBounty > 0 ? Component.m_237110_("roadtolaughtale.recruitment.bounty_amount", Legends.berries(minBounty)) : Component.m_237115_("roadtolaughtale.recruitment.bounty_none"),
                (bountyMet && pirateFaction) ? Component.m_237115_("roadtolaughtale.recruitment.bounty_ok") : (pirateFaction ? Component.m_237115_("roadtolaughtale.recruitment.bounty_fail") : Component.m_237115_("roadtolaughtale.recruitment.bounty_must_be_pirate"))
        ));
        container.m_6836_(15, repStack);

        // The Recruit button in the center bottom (slot 22)
        boolean canRecruit = hasBelly && hasItems && bountyMet && pirateFaction && Crew.count(player) < Crew.max(player);
        // Only the button's item and lore depend on canRecruit. A click on slot 22 still runs
        // handleRecruit, which repeats every check on its own.
        ItemStack btn = new ItemStack(canRecruit ? Items.f_42110_ : Items.f_42313_);
        if (canRecruit) {
            btn.m_41714_(Component.m_237115_("roadtolaughtale.recruitment.btn.recruit"));
            btn.m_41698_("display").m_128391_(createLore(
                    Component.m_237115_("roadtolaughtale.recruitment.btn.ready_desc1"),
                    Component.m_237115_("roadtolaughtale.recruitment.btn.ready_desc2")
            ));
        } else {
            btn.m_41714_(Component.m_237115_("roadtolaughtale.recruitment.btn.locked"));
            btn.m_41698_("display").m_128391_(createLore(
                    Component.m_237115_("roadtolaughtale.recruitment.btn.locked_desc1"),
                    Component.m_237115_("roadtolaughtale.recruitment.btn.locked_desc2")
            ));
        }
        container.m_6836_(22, btn);
    }

    /**
     * Builds a new compound holding a Lore list, with one string tag per line in argument order,
     * each serialized by Component.Serializer. Callers pass it to m_128391_ on the item's display
     * tag.
     */
    private static CompoundTag createLore(Component... lines) {
        CompoundTag display = new CompoundTag();
        ListTag list = new ListTag();
        for (Component line : lines) {
            list.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        }
        display.m_128365_("Lore", list);
        return display;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays usable only while the NPC passes m_6084_ and fails m_213877_, and
        // m_20280_ to the player is at most 64.0.
        return npc.m_6084_() && !npc.m_213877_() && npc.m_20280_(player) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Returns the empty stack for every slot index, so this override never moves items between
        // the display container and the player inventory.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Clicks on container slots 0 to 26 never reach the superclass, so the display items can't
        // be picked up. Other ids, including the player's own slots, get the normal handling.
        if (slotId >= 0 && slotId < 27) {
            // Only a ServerPlayer triggers actions; for any other player a container click does
            // nothing here.
            if (player instanceof ServerPlayer sp) {
                if (isMember) {
                    handleMemberAction(sp, slotId);
                } else {
                    // Non-members act only through slot 22; slots 11, 13 and 15 just show the
                    // status of each requirement.
                    if (slotId == 22) {
                        handleRecruit(sp);
                    }
                }
            }
        } else {
            super.m_150399_(slotId, button, clickType, player);
        }
    }

    private void handleMemberAction(ServerPlayer player, int slotId) {
        // The slot numbers match where populate placed the follow, guard and dismiss items. Any
        // other slot does nothing.
        if (slotId == 11) {
            Crew.order(player, "follow");
            player.m_6915_();
            player.m_5661_(Component.m_237115_("roadtolaughtale.recruitment.msg.follow"), true);
        } else if (slotId == 13) {
            Crew.order(player, "guard");
            player.m_6915_();
            player.m_5661_(Component.m_237115_("roadtolaughtale.recruitment.msg.guard"), true);
        } else if (slotId == 15) {
            player.m_6915_();
            // The dismiss slot calls Crew.interact with this NPC instead of sending an order
            // string.
            Crew.interact(player, npc);
        }
    }

    private void handleRecruit(ServerPlayer player) {
        player.m_284548_();

        // Values are read again at click time because the player's berries, items and bounty may
        // have changed since populate ran.
        long playerBelly = Berries.get(player);
        int inInventory = player.m_150109_().m_18947_(neededItem);
        long playerBounty = Career.bounty(player);
        
        // When m_7500_ is true, all five checks and both payments are skipped and the NPC is hired
        // directly.
        if (!player.m_7500_()) {
            // Checks run in a fixed order and stop at the first failure, so a player short on both
            // berries and supplies hears only the berry message. The first three failures are
            // spoken by the NPC with 60; the last two go to the player.
            if (playerBelly < price) {
                player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
                npc.say(Component.m_237115_("roadtolaughtale.recruitment.msg.no_berries"), 60);
                return;
            }
            if (inInventory < neededCount) {
                player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
                npc.say(Component.m_237110_("roadtolaughtale.recruitment.msg.missing_supplies", neededCount, neededItem.m_41466_()), 60);
                return;
            }
            if (playerBounty < minBounty) {
                player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
                npc.say(Component.m_237115_("roadtolaughtale.recruitment.msg.bounty_low"), 60);
                return;
            }
            if (!BaseModFactions.isPirate(player)) {
                player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
                player.m_5661_(Component.m_237115_("roadtolaughtale.recruitment.msg.not_pirate"), true);
                return;
            }
            if (Crew.count(player) >= Crew.max(player)) {
                player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
                player.m_5661_(Component.m_237115_("roadtolaughtale.recruitment.msg.crew_full"), true);
                return;
            }
            
            // Payment happens only after every check has passed, so a failed attempt costs
            // nothing. Items are removed by matching neededItem up to neededCount; a farmer, for
            // example, loses 8.
            Berries.take(player, price);
            player.m_150109_().m_36022_(p -> p.m_150930_(neededItem), neededCount, player.f_36095_.m_39730_());
        }

        player.m_6915_();
        Crew.hire(player, npc);
    }
}
