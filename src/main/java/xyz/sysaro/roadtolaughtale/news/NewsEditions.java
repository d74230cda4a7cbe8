package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.BaseModFruits;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.Legends;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

/**
 * Turns world-event logs into newspaper editions: de-duplicates events, picks headlines,
 * and fills empty editions with a bit of filler. Editions go out once a game day at the
 * configured {@link NewsConfig#editionHour()}, and each eligible player gets a
 * newspaper by courier, with occasional poster packages on the side.
 */
public final class NewsEditions {

    public static final String NEWS_TAG = "RoadToLaughTaleNews";
    private static final String LAST_EDITION = "LastEdition";

    /** At most this many event articles appear in full; the rest get briefs. */
    private static final int MAX_ARTICLES = 6;

    /** The fillers shipped in the lang files: news.filler.0 .. news.filler.7 */
    private static final int FILLERS = 8;

    private static final long TICKS_PER_DAY = 24000L;

    private NewsEditions() {
    }

    // ===== the scheduler ======================================================================

    static void tick(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        long dayTime = overworld.m_46468_();
        long day = dayTime / TICKS_PER_DAY;
        long timeOfDay = dayTime % TICKS_PER_DAY;
        // configured display hour -6h = tick time (tick 0 is 06:00 on the world's clock).
        // floorMod so a publish hour before 06:00 doesn't go negative
        long publishAt = Math.floorMod((NewsConfig.editionHour() - 6) * 1000L, TICKS_PER_DAY);

        // Example: an edition hour of 8 gives tick 2000, and an hour of 3 gives floorMod(-3000) =
        // tick 21000, late in the tick day.
        WorldEventLog log = WorldEventLog.get(server);
        if (log.lastEditionDay() < 0 || day < log.lastEditionDay()) {
            // first run or a rollback: align to the current day, don't flood the backlog.
            // if the king already happened, mark him as reported
            // so he doesn't headline the first edition
            if (log.lastEditionDay() < 0 && LaughTaleData.get(server).hasKing()) {
                log.markReported("king");
            }
            // If today's publish time has already passed, today counts as done and the first
            // edition comes tomorrow; day - 1 lets today's edition still go out at publishAt.
            log.setLastEditionDay(timeOfDay >= publishAt ? day : day - 1);
            return;
        }
        // When more than one day has passed (day > last + 1), the hour check no longer applies and
        // a single edition goes out at once. Missed days are not published separately.
        if (day == log.lastEditionDay()
                || day == log.lastEditionDay() + 1 && timeOfDay < publishAt) {
            // this day's edition is already out, or its publish hour hasn't come yet
            return;
        }
        // new edition day: rewards roll over, then the edition goes out
        log.setLastEditionDay(day);
        // The day is stored before publishing, so it advances and rewards roll over even when
        // daily editions are off or publishDaily returns -1 for an empty day.
        NewsRewards.onNewDay(server, day);
        if (NewsConfig.dailyEdition()) {
            publishDaily(server, false);
        }
    }

    /**
     * Builds and delivers one daily edition from the pending events. If nothing
     * happened, the paper only comes out (with filler) when forced or when quiet
     * editions are enabled; otherwise returns -1. Returns the edition number.
     */
    public static int publishDaily(MinecraftServer server, boolean force) {
        WorldEventLog log = WorldEventLog.get(server);
        List<NewsEvent> events = merge(log.pendingEvents());

        // An empty batch returns before nextEditionNumber is called.
        if (events.isEmpty() && !force && !NewsConfig.quietEditions()) {
            return -1;
        }

        long day = server.m_129783_().m_46468_() / TICKS_PER_DAY;
        int number = log.nextEditionNumber();
        ItemStack paper = build(server, number, day, events, false);
        // Events are cleared only after the paper is built from them, and older duplicates dropped
        // by merge are gone for good.
        log.clearEvents();
        // keep a copy for login catch-up
        if (paper.m_41783_() != null) {
            log.setLastEdition(paper.m_41783_());
        }

        // deliver to every eligible online player; offline players catch up by login
        RandomSource random = server.m_129783_().m_213780_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!isReader(player)) {
                continue;
            }
            List<ItemStack> items = new ArrayList<>();
            // Each player gets their own copy of the stack, so deliveries never share one item.
            items.add(paper.m_41777_());
            ItemStack bundle = posterPackage();
            // The random roll only happens when the package item is registered.
            if (!bundle.m_41619_() && random.m_188500_() < NewsConfig.packageChance()) {
                items.add(bundle);
            }
            send(player, items, number, false);
        }
        return number;
    }

    /** Breaking news: newspaper now, everyone gets it. */
    static void publishExtra(MinecraftServer server, NewsEvent event) {
        WorldEventLog log = WorldEventLog.get(server);
        long day = server.m_129783_().m_46468_() / TICKS_PER_DAY;
        int number = log.nextEditionNumber();
        ItemStack paper = build(server, number, day, List.of(event), true);
        // There is no reader check here, the pending events stay and the stored last edition is
        // not replaced. Because send records this number, catch-up later skips a stored daily
        // edition with a lower number.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            send(player, List.of(paper.m_41777_()), number, true);
        }
    }

    /** Login catch-up: sends the last edition again if they missed it. */
    static void catchUp(ServerPlayer player, WorldEventLog log) {
        CompoundTag last = log.lastEdition();
        if (last == null || !NewsConfig.enabled() || !isReader(player)) {
            return;
        }
        int number = last.m_128451_("Edition");
        // lastReceived is 0 for a player who was never sent a paper, so any stored edition
        // numbered 1 or more goes out.
        if (lastReceived(player) >= number) {
            return;
        }
        ItemStack paper = new ItemStack(NewsRegistry.NEWSPAPER.get());
        // The stored tag is copied so changes to the delivered item can't reach the saved edition.
        paper.m_41751_(last.m_6426_());
        send(player, List.of(paper), number, false);
    }

    private static void send(ServerPlayer player, List<ItemStack> items, int number, boolean extra) {
        CompoundTag news = player.getPersistentData().m_128469_(NEWS_TAG);
        // Math.max keeps the highest number sent, so an older edition delivered later can't lower
        // it.
        news.m_128405_(LAST_EDITION, Math.max(number, news.m_128451_(LAST_EDITION)));
        // getCompound returns a new detached tag when the key is absent, so it has to be put back.
        player.getPersistentData().m_128365_(NEWS_TAG, news);
        Component note = Component.m_237110_(extra
                ? "roadtolaughtale.news.coo.note.extra"
                : "roadtolaughtale.news.coo.note.edition", number);
        Courier.deliver(player, new Delivery(Delivery.Kind.NEWSPAPER, items, note));
    }

    private static int lastReceived(ServerPlayer player) {
        return player.getPersistentData().m_128469_(NEWS_TAG).m_128451_(LAST_EDITION);
    }

    // ===== eligibility ========================================================================

    /** Poneglyph readers, pirates and marines, or anyone with a bounty - unless editions go to everyone. */
    public static boolean isReader(ServerPlayer player) {
        if (NewsConfig.editionForEveryone()) {
            return true;
        }
        if (PoneglyphProgress.countLore(player) > 0 || PoneglyphProgress.countRoads(player) > 0) {
            return true;
        }
        // pirates and marines follow the news
        if (BaseModFactions.isPirate(player) || BaseModFactions.isMarine(player)) {
            return true;
        }
        // someone who's put a face on the board counts as in-world
        return EntityStatsCapability.get(player).map(IEntityStats::getBounty).orElse(0L) > 0L;
    }

    // ===== merging & building =================================================================

    /**
     * De-dupes the pending batch: only the newest event per (type, subject) survives.
     * Sorted by importance, newest first among equals.
     */
    static List<NewsEvent> merge(List<NewsEvent> events) {
        Map<String, NewsEvent> latest = new LinkedHashMap<>();
        for (NewsEvent event : events) {
            // Example: a BOUNTY event about "Luffy" has the key "bounty|Luffy".
            String key = event.type.key() + "|" + event.subject;
            NewsEvent old = latest.get(key);
            // With ">=", the later of two events with the same game time wins.
            if (old == null || event.gameTime >= old.gameTime) {
                latest.put(key, event);
            }
        }
        List<NewsEvent> list = new ArrayList<>(latest.values());
        // List.sort is stable, so events equal in importance and time keep the order their keys
        // were first seen.
        list.sort(Comparator.comparingInt((NewsEvent e) -> e.importance).reversed()
                .thenComparing(Comparator.comparingLong((NewsEvent e) -> e.gameTime).reversed()));
        return list;
    }

    /**
     * Assembles the paper NBT: headline articles from the events, briefs for the overflow,
     * filler if there's no proper news, and for normal editions a Most Wanted page plus the
     * ranking and crew pages. Articles are stored as JSON Components.
     */
    static ItemStack build(MinecraftServer server, int number, long day, List<NewsEvent> events, boolean extra) {
        ItemStack paper = new ItemStack(NewsRegistry.NEWSPAPER.get());
        CompoundTag tag = paper.m_41784_();
        tag.m_128405_("Edition", number);
        tag.m_128356_("Day", day);
        tag.m_128379_("Extra", extra);

        LaughTaleData data = LaughTaleData.get(server);
        if (data.hasKing()) {
            tag.m_128359_("King", data.kingName());
        }

        ListTag articles = new ListTag();
        // Example: 20 events give 6 full articles and one briefs article for events 7 to 16; the
        // last 4 are not printed.
        int shown = Math.min(events.size(), MAX_ARTICLES);
        for (int i = 0; i < shown; i++) {
            articles.add(article(events.get(i).headline(), events.get(i).body()));
        }

        // overflow: one brief article listing the rest one line each
        if (events.size() > shown) {
            MutableComponent briefs = Component.m_237119_();
            for (int i = shown; i < events.size() && i < shown + 10; i++) {
                if (i > shown) {
                    briefs.m_130946_("\n");
                }
                briefs.m_130946_("- ").m_7220_(events.get(i).headline());
            }
            articles.add(article(Component.m_237115_("roadtolaughtale.news.h.briefs"), briefs));
        }

        // a quiet edition is filled with two different filler columns
        if (events.isEmpty()) {
            // Seeded from edition number and day, so rebuilding the same edition picks the same
            // fillers.
            RandomSource random = RandomSource.m_216335_(number * 31L + day);
            int first = random.m_188503_(FILLERS);
            // Adds 1 to 7 to the first index modulo 8, so the two never match. A first of 7 plus 1
            // wraps to 0.
            int second = (first + 1 + random.m_188503_(FILLERS - 1)) % FILLERS;
            for (int filler : new int[]{first, second}) {
                articles.add(article(
                        Component.m_237115_("roadtolaughtale.news.filler." + filler + ".h"),
                        Component.m_237115_("roadtolaughtale.news.filler." + filler + ".b")));
            }
        }

        // most wanted page, regular editions only
        if (!extra) {
            List<Map.Entry<String, Long>> wanted = WorldEventLog.get(server).topBounties(5);
            if (!wanted.isEmpty()) {
                MutableComponent body = Component.m_237119_();
                int rank = 1;
                for (Map.Entry<String, Long> entry : wanted) {
                    if (rank > 1) {
                        body.m_130946_("\n");
                    }
                    body.m_7220_(Component.m_237110_("roadtolaughtale.news.b.most_wanted_line",
                            rank++, entry.getKey(), formatBerries(entry.getValue())));
                }
                articles.add(article(Component.m_237115_("roadtolaughtale.news.h.most_wanted"), body));
            }
        }

        // bounty ranking and crew spotlight, skipped for breaking-news editions
        if (!extra) {
            crewPages(server, number, articles);
        }

        tag.m_128365_("Articles", articles);
        return paper;
    }

    /**
     * The board pages: a top bounties ranking (minis + rivals + online players' own
     * careers, 5 per page, up to 2 pages) and a rotating crew spotlight (one crew per
     * edition, one page per 3 members) with each legend's bounty, fruit and haki hint.
     */
    private static void crewPages(MinecraftServer server, int number, ListTag articles) {
        record Row(Component name, long bounty) {
        }

        // top bounties: official bounties + rivals + the players' own careers.
        // kaido, big mom, roger and whitebeard stay off the ranking
        List<Row> rows = new ArrayList<>();
        for (MiniBosses.Def def : MiniBosses.all()) {
            if ("kaido".equals(def.id()) || "big_mom".equals(def.id())
                    || "roger".equals(def.id()) || "whitebeard".equals(def.id())) {
                continue;
            }
            long bounty = Legends.bounty(def);
            // only pirates enter the ranking; rivals are added from Rivals below
            if (def.entity().contains("pirate") && bounty > 0L
                    && !"rival".equals(def.id()) && Rivals.byId(server, def.id()) == null) {
                rows.add(new Row(MiniBosses.name(def), bounty));
            }
        }
        for (Rivals.Rival rival : Rivals.all(server)) {
            if (rival.bounty > 0L) {
                rows.add(new Row(rival.name(), rival.bounty));
            }
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            long pbounty = Career.bounty(player);
            // Only careers at 100,000,000 or more make the ranking.
            if (pbounty >= 100_000_000L) {
                rows.add(new Row(player.m_7755_(), pbounty));
            }
        }
        rows.sort((a, b) -> Long.compare(b.bounty, a.bounty));
        // Two pages of five cap the ranking at the top ten. Fewer rows mean fewer pages, and none
        // for an empty list.
        for (int page = 0; page < 2 && page * 5 < rows.size(); page++) {
            MutableComponent top = Component.m_237119_();
            for (int i = page * 5; i < Math.min(page * 5 + 5, rows.size()); i++) {
                if (i > page * 5) {
                    top.m_130946_("\n");
                }
                top.m_130946_((i + 1) + ". ").m_7220_(rows.get(i).name)
                        .m_130946_("\n   ").m_7220_(Component.m_237110_(
                                "roadtolaughtale.news.bounty_amount", nowrap(rows.get(i).bounty)));
            }
            articles.add(article(Component.m_237110_(
                    "roadtolaughtale.news.h.top_bounties", page + 1), top));
        }

        // the crews: every crew except the marines takes a turn, picked by edition
        // number, with each member's bounty, fruit and haki
        List<Legends.Crew> crews = new ArrayList<>();
        for (Legends.Crew crew : Legends.crews()) {
            if (!"marine".equals(crew.id())) {
                crews.add(crew);
            }
        }
        if (crews.isEmpty()) {
            return;
        }
        // floorMod keeps the index in range for any edition number, so successive editions cycle
        // through the crews in list order.
        Legends.Crew crew = crews.get(Math.floorMod(number, crews.size()));
        List<Legends.Legend> members = Legends.members(crew.id());
        // This is the ceiling of size / 3: 7 members make 3 pages, and no members means no crew
        // page.
        int pages = (members.size() + 2) / 3;
        for (int page = 0; page < pages; page++) {
            MutableComponent body = Component.m_237119_();
            for (int i = page * 3; i < Math.min(page * 3 + 3, members.size()); i++) {
                Legends.Legend legend = members.get(i);
                if (i > page * 3) {
                    body.m_130946_("\n");
                }
                body.m_7220_(Component.m_237115_("roadtolaughtale.boss." + legend.id()))
                        .m_130946_("\n   ").m_7220_(legend.bounty() > 0L
                                ? Component.m_237110_("roadtolaughtale.news.bounty_amount",
                                        nowrap(legend.bounty()))
                                : Component.m_237115_("roadtolaughtale.legend.bounty.unknown"));
                Component fruit = BaseModFruits.name(legend.id());
                if (fruit != null) {
                    body.m_130946_("\n   ").m_7220_(fruit);
                }
                Component haki = Legends.hakiLine(legend.id());
                if (haki != null) {
                    body.m_130946_("\n   ").m_7220_(haki);
                }
            }
            articles.add(article(Component.m_237110_(
                    "roadtolaughtale.news.h.crew_of_the_day", crew.name(), page + 1, pages), body));
        }
    }

    /** Keeps the amount on one page line - regular spaces become non-breaking ones. */
    private static String nowrap(long amount) {
        // Only plain U+0020 spaces are replaced.
        return Legends.berries(amount).replace(' ', '\u00A0');
    }

    private static CompoundTag article(Component headline, Component body) {
        CompoundTag tag = new CompoundTag();
        // H and B hold Component JSON strings, not nested tags.
        tag.m_128359_("H", Component.Serializer.m_130703_(headline));
        tag.m_128359_("B", Component.Serializer.m_130703_(body));
        return tag;
    }

    /** Formats a bounty with grouping commas, e.g. 3,000,000. */
    public static String formatBerries(long amount) {
        // Locale.ROOT keeps the grouping comma whatever the server's default locale.
        return String.format(Locale.ROOT, "%,d", amount);
    }

    /** The mineminenomi wanted poster package, or empty if it isn't registered. */
    private static ItemStack posterPackage() {
        Item item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("mineminenomi", "wanted_poster_package"));
        // The registry can return air for an unknown name instead of null, so both count as no
        // package.
        return item != null && item != Items.f_41852_ ? new ItemStack(item) : ItemStack.f_41583_;
    }
}
