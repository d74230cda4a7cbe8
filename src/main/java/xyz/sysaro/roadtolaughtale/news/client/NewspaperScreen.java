/*
 * Shows a newspaper item as a paged reading screen. The private constructor reads an edition
 * number, a day, an extra flag, a king name and headline/body pairs from the stack's compound tag.
 * Each headline and body is parsed from JSON and passed once through translateArticle, which
 * checks the client language and either maps recognised French article text to translation keys or
 * applies a literal word dictionary. The init method adds a close button and two page buttons.
 * Buttons and keys move a clamped page index through turn, and rendering draws the sheet, header
 * and the article at that index.
 */
package xyz.sysaro.roadtolaughtale.news.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Newspaper reading screen: masthead, edition line, the current king and one
 * article per page. Extra editions get a red banner under the masthead.
 */
public class NewspaperScreen extends Screen {
    /**
     * Sheet size in GUI pixels; layout offsets in the render method, such as the fold at y + 113
     * (half of HEIGHT), are measured from these values.
     */
    private static final int WIDTH = 230;
    private static final int HEIGHT = 226;
    // faded broadsheet pigments
    private static final int PAPER = 0xFFEAE3CF;
    private static final int PAPER_DARK = 0xFFD8CFB6;
    private static final int EDGE = 0xFF5B5142;
    private static final int INK = 0xFF26241F;
    private static final int INK_SOFT = 0xFF4A463D;
    private static final int RED = 0xFF9C2F2A;

    /**
     * Header data read once from the item's tag; when the stack has no tag the reads run against
     * an empty CompoundTag instead.
     */
    private final int number;
    private final long day;
    private final boolean extra;
    private final String king;
    /**
     * One entry per article, each a two-element array: index 0 holds the headline and index 1 the
     * body, as the render method reads them.
     */
    private final List<Component[]> articles = new ArrayList<>();
    /**
     * Zero-based index into articles, kept between 0 and pages() - 1 by turn.
     */
    private int page;
    /**
     * Reassigned every time m_7856_ runs, and null until it first runs.
     */
    private PageButton back;
    private PageButton forward;

    private NewspaperScreen(ItemStack stack) {
        super(stack.m_41786_());
        // Falling back to an empty tag lets the reads below run without a null check for stacks
        // that carry no tag.
        CompoundTag tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_();
        this.number = tag.m_128451_("Edition");
        this.day = tag.m_128454_("Day");
        this.extra = tag.m_128471_("Extra");
        this.king = tag.m_128461_("King");
        // Only compound entries are read; each one stores its headline under "H" and its body
        // under "B" as JSON text.
        ListTag list = tag.m_128437_("Articles", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag article = list.m_128728_(i);
            // Translation runs here, at construction, so the chosen language is fixed for the life
            // of this screen instance.
            articles.add(new Component[]{translateArticle(parse(article.m_128461_("H"))), translateArticle(parse(article.m_128461_("B")))});
        }
    }

    public static void open(ItemStack stack) {
        // Builds the screen from the stack and hands it to m_91152_ on the Minecraft instance.
        Minecraft.m_91087_().m_91152_(new NewspaperScreen(stack));
    }

    /**
     * Vrai si la langue du client n'est pas le français (ou si elle est inconnue).
     */
    private static boolean isEnglishClient() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // A missing client or a missing m_91102_ result counts as not French, so text is
            // translated rather than left in French.
            if (mc == null || mc.m_91102_() == null) return true;
            String lang = mc.m_91102_().m_264236_();
            // Only the prefix is tested, in lower case, so any code starting with "fr" keeps the
            // French text.
            return lang == null || !lang.toLowerCase(Locale.ROOT).startsWith("fr");
        } catch (Exception e) {
            // Any failure while reading the language also falls back to translating.
            return true;
        }
    }

    /**
     * Traduit en anglais le texte français d'un article lorsque le client n'est pas en français :
     * les articles reconnus deviennent des composants traduisibles, le reste passe par le dictionnaire.
     */
    public static Component translateArticle(Component component) {
        if (component == null) {
            return Component.m_237119_();
        }
        // French clients get the component back unchanged, with its original styling.
        if (!isEnglishClient()) {
            return component;
        }

        String s = component.getString();
        if (s.isEmpty()) {
            return component;
        }

        // 1. Rédactionnel de Crise d'Empereur (H)
        if (s.contains("UN EMPEREUR DES MERS EST DÉTRÔNÉ") || s.contains("UN EMPEREUR DES MERS EST DETRONE")) {
            return Component.m_237115_("roadtolaughtale.news.emperor_fallen.h").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        // 2. Rédactionnel de Crise d'Empereur (B)
        if (s.contains("Un des quatre trônes du Nouveau Monde est désormais vacant") || s.contains("Un des quatre trones")) {
            // find() starts at the beginning of the text, so group 1 is everything before the
            // first " a été vaincu" (either accent form), trimmed.
            Pattern p = Pattern.compile("(.+?)\\s+a\\s+[ée]t[ée]\\s+vaincu");
            Matcher m = p.matcher(s);
            if (m.find()) {
                return Component.m_237110_("roadtolaughtale.news.emperor_fallen.b", m.group(1).trim());
            }
        }

        // 3. Quotidien Rédactionnel : Détrônement d'Empereur
        if (s.contains("a été détrôné du rang des Quatre Empereurs") || s.contains("a ete detrone du rang")) {
            // Example: "Rex a été détrôné du rang des Quatre Empereurs, remplacé par Bolt (Prime :
            // 1 500 000)" gives "Rex", "Bolt" and "1 500 000". The bounty group takes digits,
            // spaces and non-breaking spaces, so the trim strips the space before ")".
            Pattern p = Pattern.compile("(.+?)\\s+a\\s+[ée]t[ée]\\s+d[ée]tr[ôo]n[ée]\\s+du\\s+rang\\s+des\\s+Quatre\\s+Empereurs,\\s+remplac[ée]\\s+par\\s+(.+?)\\s+\\(Prime\\s*:\\s*([0-9\\s\u00a0]+)\\)");
            Matcher m = p.matcher(s);
            if (m.find()) {
                return Component.m_237110_("roadtolaughtale.news.emperor.dethroned", m.group(1).trim(), m.group(2).trim(), m.group(3).trim());
            }
        }

        // 4. Nouvel Empereur des Mers (H)
        if (s.contains("UN NOUVEL EMPEREUR DES MERS") || s.contains("EMPEREUR DES MERS")) {
            return Component.m_237115_("roadtolaughtale.news.emperor.h").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        }

        // 5. Nouvel Empereur des Mers (B)
        if (s.contains("craint comme un Empereur des Mers") || s.contains("craint comme un Empereur")) {
            Pattern p = Pattern.compile("(.+?)\\s+est\\s+d[eé]sormais\\s+craint\\s+comme\\s+un\\s+Empereur\\s+des\\s+Mers\\s*!\\s*Avec\\s+une\\s+prime\\s+colossale\\s+de\\s+([0-9\\s\u00a0]+)");
            Matcher m = p.matcher(s);
            if (m.find()) {
                return Component.m_237110_("roadtolaughtale.news.emperor.b", m.group(1).trim(), m.group(2).trim());
            }
        }

        // 6. Flash Spécial / Correspondance en Grande Bataille Navale (H)
        if (s.contains("BATAILLE NAVALE") || s.contains("Bataille Navale") || s.contains("Bataille navale")) {
            return Component.m_237115_("roadtolaughtale.news.naval_battle.h").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        // 7. Flash Spécial / Correspondance en Grande Bataille Navale (B)
        if (s.contains("affrontés en haute mer") || s.contains("affrontes en haute mer") || s.contains("navires se sont affrontés")) {
            return Component.m_237115_("roadtolaughtale.news.naval_battle.b");
        }

        // 8. Intervention de gouvernement (Buster Intervention) (H)
        if (s.contains("Intervention : Buster Call")) {
            // Headlines without a target after "Buster Call sur" still return the key, with an
            // empty string as its argument.
            Pattern p = Pattern.compile("Buster Call sur\\s+(.+)");
            Matcher m = p.matcher(s);
            String target = m.find() ? m.group(1).trim() : "";
            return Component.m_237110_("roadtolaughtale.news.buster_intervention.h", target).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        }

        // 9. Intervention de gouvernement (B)
        if (s.contains("armada de cuirassés") || s.contains("armada de cuirasses")) {
            // Group 1 is a single word after "L'Amiral"; group 2 is the price after "mise à prix
            // à".
            Pattern p = Pattern.compile("L'Amiral\\s+([^\\s]+)\\s+et\\s+une\\s+armada.+?mise\\s+[àa]\\s+prix\\s+[àa]\\s+([0-9\\s\u00a0]+)");
            Matcher m = p.matcher(s);
            if (m.find()) {
                return Component.m_237110_("roadtolaughtale.news.buster_intervention.b", m.group(1).trim(), m.group(2).trim());
            }
        }

        // 10. Officier de la Marine en action (H)
        if (s.contains("Éloge du Commandant") || s.contains("Eloge du Commandant")) {
            Pattern p = Pattern.compile("du Commandant\\s+(.+)");
            Matcher m = p.matcher(s);
            String officer = m.find() ? m.group(1).trim() : "";
            return Component.m_237110_("roadtolaughtale.news.officer_praise.h", officer);
        }

        // 11. Officier de la Marine en action (B)
        if (s.contains("décerne une citation à l'officier") || s.contains("decerne une citation")) {
            // The three lazy groups capture the officer, the crew and the place, ending at the
            // first period after the place name.
            Pattern p = Pattern.compile("citation\\s+[àa]\\s+l'officier\\s+(.+?)\\s+pour\\s+avoir\\s+traqu[ée]\\s+et\\s+dispers[ée]\\s+l'[ée]quipage\\s+(.+?)\\s+aux\\s+abords\\s+de\\s+(.+?)\\.");
            Matcher m = p.matcher(s);
            if (m.find()) {
                return Component.m_237110_("roadtolaughtale.news.officer_praise.b", m.group(1).trim(), m.group(2).trim(), m.group(3).trim());
            }
        }

        // 12. Nouvelle Recrue ou Espoir Émergent (H)
        if (s.contains("Nouvelle Recrue sur les Mers")) {
            Pattern p = Pattern.compile("Mers\\s*:\\s*(.+)");
            Matcher m = p.matcher(s);
            String name = m.find() ? m.group(1).trim() : "";
            return Component.m_237110_("roadtolaughtale.news.rookie.h", name);
        }

        // 13. Nouvelle Recrue ou Espoir Émergent (B)
        if (s.contains("Un pirate débutant fait parler de lui") || s.contains("Un pirate debutant")) {
            Pattern p = Pattern.compile("t[êe]te\\s+[àa]\\s+prix\\s+pour\\s+([0-9\\s\u00a0]+)");
            Matcher m = p.matcher(s);
            String bounty = m.find() ? m.group(1).trim() : "";
            return Component.m_237110_("roadtolaughtale.news.rookie.b", bounty);
        }

        // 14. Classement des plus grosses primes des mers (H)
        if (s.contains("plus grosses primes des mers") || s.contains("plus fortes primes des mers")) {
            // Only a "(n/2)" suffix is recognised; example "(2/2)" gives "2", and a headline
            // without it is shown as page "1".
            Pattern p = Pattern.compile("\\((\\d+)/2\\)");
            Matcher m = p.matcher(s);
            String page = m.find() ? m.group(1) : "1";
            return Component.m_237110_("roadtolaughtale.news.h.top_bounties", page);
        }

        // 15. Équipage du Jour (H)
        if (s.contains("L'équipage du jour :") || s.contains("L'equipage du jour :")) {
            // Example "L'équipage du jour : Red Sails (1/3)" gives "Red Sails", "1" and "3";
            // unlike case 14, the total comes from the text.
            Pattern p = Pattern.compile("jour\\s*:\\s*(.+?)\\s*\\((\\d+)/(\\d+)\\)");
            Matcher m = p.matcher(s);
            if (m.find()) {
                return Component.m_237110_("roadtolaughtale.news.h.crew_of_the_day", m.group(1).trim(), m.group(2), m.group(3));
            }
        }

        // 16. Brûlure d'Enies Lobby (H)
        if (s.contains("ENIES LOBBY BRÛLE") || s.contains("ENIES LOBBY BRULE")) {
            Pattern p = Pattern.compile("BR[ÛU]LE\\s*:\\s*(.+?)\\s+D[ÉE]CLARE");
            Matcher m = p.matcher(s);
            String captain = m.find() ? m.group(1).trim() : "";
            return Component.m_237110_("roadtolaughtale.news.enies_lobby.headline", captain);
        }

        // 17. Brûlure d'Enies Lobby (B)
        if (s.contains("L'île judiciaire est tombée") || s.contains("L'ile judiciaire est tombee")) {
            Pattern p = Pattern.compile("Tour\\s+de\\s+Justice,\\s+et\\s+(.+?)\\s+a\\s+br[ûu]l[ée]");
            Matcher m = p.matcher(s);
            String crew = m.find() ? m.group(1).trim() : "";
            return Component.m_237110_("roadtolaughtale.news.enies_lobby.body", crew);
        }

        // 18. Bannières génériques (H)
        if (s.trim().equalsIgnoreCase("En Bref")) {
            return Component.m_237115_("roadtolaughtale.news.h.briefs");
        }
        if (s.trim().equalsIgnoreCase("Avis de Recherche")) {
            return Component.m_237115_("roadtolaughtale.news.h.most_wanted");
        }

        // 19. Mini-articles du quotidien Rédactionnels
        if (s.contains("Un Roi des Mers aperçu près de Calm Belt")) {
            return Component.m_237115_("roadtolaughtale.news.filler.0.h");
        }
        if (s.contains("Un Roi des Mers de la taille d'une petite île")) {
            return Component.m_237115_("roadtolaughtale.news.filler.0.b");
        }
        if (s.contains("Le prix du pain s'envole à Water 7")) {
            return Component.m_237115_("roadtolaughtale.news.filler.1.h");
        }
        if (s.contains("Les ouvriers de Galley-La accusent la consommation de cola")) {
            return Component.m_237115_("roadtolaughtale.news.filler.1.b");
        }
        if (s.contains("La Marine recrute pour la Justice")) {
            return Component.m_237115_("roadtolaughtale.news.filler.2.h");
        }
        if (s.contains("Justice a besoin de vous")) {
            return Component.m_237115_("roadtolaughtale.news.filler.2.b");
        }
        if (s.contains("Météo de Grand Line : imprévisible")) {
            return Component.m_237115_("roadtolaughtale.news.filler.3.h");
        }
        if (s.contains("Prévisions de demain sur Grand Line")) {
            return Component.m_237115_("roadtolaughtale.news.filler.3.b");
        }
        if (s.contains("Grève des Den Den Mushi évitée de justesse")) {
            return Component.m_237115_("roadtolaughtale.news.filler.4.h");
        }
        if (s.contains("escargophones ont accepté de reprendre le travail")) {
            return Component.m_237115_("roadtolaughtale.news.filler.4.b");
        }
        if (s.contains("Toujours aucun signe du One Piece")) {
            return Component.m_237115_("roadtolaughtale.news.filler.5.h");
        }
        if (s.contains("Nos correspondants ont fouillé le monde entier")) {
            return Component.m_237115_("roadtolaughtale.news.filler.5.b");
        }
        if (s.contains("Un Dragon Céleste trébuche sur un pavé")) {
            return Component.m_237115_("roadtolaughtale.news.filler.6.h");
        }
        if (s.contains("Le pavé a été condamné")) {
            return Component.m_237115_("roadtolaughtale.news.filler.6.b");
        }
        if (s.contains("Un rire mystérieux résonne sur les flots")) {
            return Component.m_237115_("roadtolaughtale.news.filler.7.h");
        }
        if (s.contains("Des marins proches du bout de Grand Line")) {
            return Component.m_237115_("roadtolaughtale.news.filler.7.b");
        }

        // 20. Application du dictionnaire de remplacements de mots-clés
        String translated = replaceDictionary(s);
        if (!translated.equals(s)) {
            return Component.m_237113_(translated).m_130948_(component.m_7383_());
        }

        return component;
    }

    /**
     * Applies literal, case-sensitive substring replacements in sequence, each on the output of
     * the previous one, so later entries see text already changed by earlier ones. Most French
     * entries appear twice, with and without accents, and some also with a curly apostrophe.
     * Returns the input itself when it is null or empty.
     */
    private static String replaceDictionary(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        String res = s;
        // Primes & Haki
        res = res.replace(" berrys", " berries");
        // Example: "Prime : 5 000 berrys" becomes "Bounty: 5 000 berries" after this line and the
        // one before it.
        res = res.replace("Prime : ", "Bounty: ");
        res = res.replace("Prime inconnue", "Unknown bounty");
        res = res.replace("Haki : ", "Haki: ");
        res = res.replace("armement", "armament");
        res = res.replace("observation", "observation");
        // Plain substring replacement, so it changes "rois" wherever those letters appear,
        // including inside other words.
        res = res.replace("rois", "conqueror");

        // Fruits du Démon
        res = res.replace("Fruit du Démon : ", "Devil Fruit: ");
        res = res.replace("Fruit du Demon : ", "Devil Fruit: ");
        res = res.replace("(la foudre)", "(lightning)");
        res = res.replace("(la fumée)", "(smoke)");
        res = res.replace("(la fumee)", "(smoke)");
        res = res.replace("(le corps en morceaux)", "(splitting body)");
        res = res.replace("(les bombes)", "(bombs)");
        res = res.replace("(la cire)", "(wax)");
        res = res.replace("(il mange tout)", "(eats anything)");
        res = res.replace("(les ressorts)", "(springs)");
        res = res.replace("(la lenteur)", "(slowness)");
        res = res.replace("(le sable)", "(sand)");
        res = res.replace("(les ombres)", "(shadows)");
        res = res.replace("(le poison)", "(poison)");
        res = res.replace("(le gaz)", "(gas)");
        res = res.replace("(les fils)", "(strings)");
        res = res.replace("(les coussinets)", "(paw pads)");

        // Modèles & autres fruits
        res = res.replace("modèle Mammouth", "Model: Mammoth");
        res = res.replace("modele Mammouth", "Model: Mammoth");
        res = res.replace("modèle Brachiosaure", "Model: Brachiosaurus");
        res = res.replace("modele Brachiosaure", "Model: Brachiosaurus");
        res = res.replace("modèle Ptéranodon", "Model: Pteranodon");
        res = res.replace("modele Pteranodon", "Model: Pteranodon");
        res = res.replace("modèle Seiryu (le dragon azur)", "Model: Seiryu (azure dragon)");
        res = res.replace("modele Seiryu (le dragon azur)", "Model: Seiryu (azure dragon)");
        res = res.replace("(la cible)", "(targets)");
        res = res.replace("(les biscuits)", "(biscuits)");
        res = res.replace("(l'alcool)", "(alcohol)");
        res = res.replace("(l’alcool)", "(alcohol)");
        res = res.replace("modèle Léopard", "Model: Leopard");
        res = res.replace("modele Leopard", "Model: Leopard");
        res = res.replace("modèle Girafe", "Model: Giraffe");
        res = res.replace("modele Girafe", "Model: Giraffe");
        res = res.replace("(les bulles de savon)", "(soap bubbles)");
        res = res.replace("(les portes)", "(doors)");
        res = res.replace("(le magma)", "(magma)");
        res = res.replace("(la lumière)", "(light)");
        res = res.replace("(la lumiere)", "(light)");
        res = res.replace("(la glace)", "(ice)");
        res = res.replace("(la gravité)", "(gravity)");
        res = res.replace("(la gravite)", "(gravity)");

        res = res.replace("modèle Daibutsu (le grand Bouddha)", "Model: Daibutsu (Great Buddha)");
        res = res.replace("modele Daibutsu (le grand Bouddha)", "Model: Daibutsu (Great Buddha)");
        res = res.replace("(les ténèbres et le séisme)", "(darkness and quake)");
        res = res.replace("(les tenebres et le seisme)", "(darkness and quake)");
        res = res.replace("(le caoutchouc)", "(rubber)");
        res = res.replace("(l'humain)", "(human)");
        res = res.replace("(l’humain)", "(human)");
        res = res.replace("(les fleurs)", "(flowers)");
        res = res.replace("(la résurrection)", "(revival)");
        res = res.replace("(la resurrection)", "(revival)");
        res = res.replace("(l'invisibilité)", "(invisibility)");
        res = res.replace("(l’invisibilité)", "(invisibility)");
        res = res.replace("(l'invisibilite)", "(invisibility)");
        res = res.replace("(la téléportation)", "(teleportation)");
        res = res.replace("(la teleportation)", "(teleportation)");
        res = res.replace("(la force)", "(strength)");
        res = res.replace("(la maladie)", "(disease)");
        res = res.replace("modèle Kyubi (le renard à neuf queues)", "Model: Kyubi (nine-tailed fox)");
        res = res.replace("modele Kyubi (le renard a neuf queues)", "Model: Kyubi (nine-tailed fox)");
        res = res.replace("(le gigantisme)", "(gigantism)");
        res = res.replace("(l'île)", "(island)");
        res = res.replace("(l’île)", "(island)");
        res = res.replace("(l'ile)", "(island)");
        res = res.replace("(les âmes)", "(souls)");
        res = res.replace("(les ames)", "(souls)");
        res = res.replace("(le mochi)", "(mochi)");
        res = res.replace("(l'essorage)", "(wringing)");
        res = res.replace("(l’essorage)", "(wringing)");
        res = res.replace("(le sucre)", "(sugar)");
        res = res.replace("(la chaleur)", "(heat)");
        res = res.replace("(le génie)", "(genie)");
        res = res.replace("(le genie)", "(genie)");

        // Surnoms
        res = res.replace("le Borgne", "the One-Eyed");
        // Both the accented and unaccented spellings of "Éclair" are covered; the same pattern
        // repeats for the other nicknames below.
        res = res.replace("l'Éclair", "the Lightning");
        res = res.replace("l'Eclair", "the Lightning");
        res = res.replace("le Boucher", "the Butcher");
        res = res.replace("aux Dents d'Acier", "Steel-Toothed");
        res = res.replace("le Sans-Pitié", "the Merciless");
        res = res.replace("le Sans-Pitie", "the Merciless");
        res = res.replace("la Tempête", "the Tempest");
        res = res.replace("la Tempete", "the Tempest");
        res = res.replace("l'Insaisissable", "the Elusive");
        res = res.replace("le Sanglant", "the Bloody");
        res = res.replace("la Furie", "the Fury");
        res = res.replace("des Abîmes", "of the Abyss");
        res = res.replace("des Abimes", "of the Abyss");
        res = res.replace("le Traqueur", "the Stalker");
        res = res.replace("Bras d'Acier", "Iron Arm");

        return res;
    }

    /**
     * JSON that parses to null gives an empty component; text that fails to parse is shown as the
     * raw string, so plain non-JSON text still appears on the page.
     */
    private static Component parse(String json) {
        try {
            Component component = Component.Serializer.m_130701_(json);
            return component == null ? Component.m_237119_() : component;
        } catch (Exception e) {
            return Component.m_237113_(json);
        }
    }

    private int left() {
        // Centers the sheet horizontally; for example a 430-pixel-wide screen gives (430 - 230) /
        // 2 = 100.
        return (this.f_96543_ - WIDTH) / 2;
    }

    private int top() {
        // Reserves 24 pixels under the sheet for the close button (4-pixel gap plus 20-pixel
        // height). Example: height 300 gives (300 - 226 - 24) / 2 = 25. The minimum of 4 keeps the
        // sheet on screen when the window is shorter.
        return Math.max(4, (this.f_96544_ - HEIGHT - 24) / 2);
    }

    @Override
    protected void m_7856_() {
        int x = left();
        int y = top();
        // The close button sits centered just below the sheet, and its handler calls m_7379_.
        this.m_142416_(Button
                .m_253074_(CommonComponents.f_130655_, button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, y + HEIGHT + 4, 100, 20)
                .m_253136_());
        // Page buttons sit in the bottom corners of the sheet, on the same row as the page label.
        back = this.m_142416_(new PageButton(x + 12, y + HEIGHT - 20, false, button -> turn(-1), true));
        forward = this.m_142416_(new PageButton(x + WIDTH - 35, y + HEIGHT - 20, true, button -> turn(1), true));
        // Syncs the new buttons with the current page, which may be non-zero if this method runs
        // again on an open screen.
        updateButtons();
    }

    private int pages() {
        // At least 1, so a paper with no articles still reports "page 1 of 1" and turn clamps the
        // page to 0.
        return Math.max(1, articles.size());
    }

    private void turn(int delta) {
        // Clamps instead of wrapping: with 3 articles, page 2 plus 1 stays at 2 and page 0 minus 1
        // stays at 0.
        page = Math.max(0, Math.min(pages() - 1, page + delta));
        updateButtons();
    }

    private void updateButtons() {
        // appelé aussi avant m_7856_, quand les boutons n'existent pas encore
        if (back != null) {
            // back and forward are assigned together in m_7856_, so checking back alone covers
            // both. Each flag is true only when there is a page in that direction.
            back.f_93624_ = page > 0;
            forward.f_93624_ = page < pages() - 1;
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Page précédente / flèche gauche
        if (key == 266 || key == 263) {
            turn(-1);
            return true;
        }
        // Page suivante / flèche droite
        if (key == 267 || key == 262) {
            turn(1);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: shadow, edge, paper and fold are painted first, each over the
        // last, and the text goes on top.
        this.m_280273_(g); // fond assombri derrière la feuille
        int x = left();
        int y = top();
        g.m_280509_(x + 3, y + 3, x + WIDTH + 3, y + HEIGHT + 3, 0x66000000); // ombre portée
        g.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, EDGE); // bord de la feuille
        g.m_280509_(x, y, x + WIDTH, y + HEIGHT, PAPER); // la feuille
        g.m_280509_(x, y + 113, x + WIDTH, y + 113 + 1, PAPER_DARK); // pli au milieu

        int cx = x + WIDTH / 2;
        Component masthead = Component.m_237115_("roadtolaughtale.news.masthead")
                .m_130940_(ChatFormatting.BOLD);
        // The masthead is scaled up to 1.35 but shrunk to fit, as scaledCentered works out.
        scaledCentered(g, masthead, cx, y + 8, 1.35F, INK);
        g.m_280509_(x + 8, y + 22, x + WIDTH - 8, y + 23, INK);

        // The stored day is shown plus one, so day 0 prints as day 1.
        Component issue = Component.m_237110_("roadtolaughtale.news.issue", number, day + 1);
        g.m_280614_(f_96547_, issue, x + 10, y + 26, INK_SOFT, false);
        Component crown = king.isEmpty() ? Component.m_237115_("roadtolaughtale.news.no_king")
                : Component.m_237110_("roadtolaughtale.news.king_line", king);
        // The width is capped at 115 pixels to match the truncation on the next line, so the king
        // line stays right-aligned 10 pixels inside the sheet. Only the plain string is drawn, so
        // any styling in the component is dropped.
        int crownWidth = Math.min(f_96547_.m_92852_(crown), 115);
        g.m_280056_(f_96547_, f_96547_.m_92834_(crown.getString(), 115), x + WIDTH - 10 - crownWidth, y + 26, INK_SOFT, false);

        g.m_280509_(x + 8, y + 36, x + WIDTH - 8, y + 37, INK);
        g.m_280509_(x + 8, y + 38, x + WIDTH - 8, y + 39, INK);
        int textTop = y + 44;
        // The red band is 13 pixels tall with its text 3 pixels down; the text start moves 18
        // pixels (band plus a 5-pixel gap) so the article begins below it.
        if (extra) {
            Component banner = Component.m_237115_("roadtolaughtale.news.extra_banner")
                    .m_130940_(ChatFormatting.BOLD);
            g.m_280509_(x + 8, textTop, x + WIDTH - 8, textTop + 13, RED);
            g.m_280653_(f_96547_, banner, cx, textTop + 3, 0xFFF4EBD6);
            textTop += 18;
        }

        // The text column is 206 pixels wide, leaving a 12-pixel margin on each side.
        int width = WIDTH - 24;
        if (articles.isEmpty()) {
            drawLines(g, f_96547_.m_92923_(Component.m_237115_("roadtolaughtale.news.empty"), width),
                    x + 12, textTop, y + HEIGHT - 24, INK_SOFT);
        } else {
            Component[] article = articles.get(page);
            float headlineScale = 1.2F;
            // The headline is wrapped at 206 / 1.2, cast to 171, so that once drawn at 1.2 times
            // scale each line still fits the 206-pixel column.
            List<FormattedCharSequence> headline = f_96547_.m_92923_(
                    article[0].m_6881_().m_130940_(ChatFormatting.BOLD), (int) (width / headlineScale));
            for (FormattedCharSequence line : headline) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 12, textTop, 0);
                g.m_280168_().m_85841_(headlineScale, headlineScale, 1.0F);
                g.m_280649_(f_96547_, line, 0, 0, INK, false);
                g.m_280168_().m_85849_();
                // Each scaled headline line moves down (int)(10 * 1.2) = 12 pixels. Headline lines
                // have no bottom limit, unlike the body.
                textTop += (int) (10 * headlineScale);
            }
            textTop += 3;
            g.m_280509_(x + 12, textTop, x + 12 + width, textTop + 1, INK_SOFT);
            textTop += 5;
            // Body lines stop 24 pixels above the sheet's bottom edge, so they stay clear of the
            // page label and the page buttons.
            drawLines(g, f_96547_.m_92923_(article[1], width), x + 12, textTop, y + HEIGHT - 24, INK_SOFT);
        }

        Component pageLabel = Component.m_237110_("roadtolaughtale.news.page", page + 1, pages());
        g.m_280653_(f_96547_, pageLabel, cx, y + HEIGHT - 15, 0xFF7A7263);
        // Called last so the buttons are drawn over the sheet.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawLines(GuiGraphics g, List<FormattedCharSequence> lines, int x, int y, int bottom, int color) {
        for (FormattedCharSequence line : lines) {
            // A line is drawn only if its 9 pixels end at or above bottom, with a 10-pixel pitch;
            // lines past that point are dropped, not carried to another page.
            if (y + 9 > bottom) {
                break;
            }
            g.m_280649_(f_96547_, line, x, y, color, false);
            y += 10;
        }
    }

    /**
     * Draws the text centered on cx, scaled up to maxScale but shrunk to fit 214 pixels.
     */
    private void scaledCentered(GuiGraphics g, Component text, int cx, int y, float maxScale, int color) {
        // 214 is the sheet width minus an 8-pixel margin on each side. Example: text 180 pixels
        // wide gives 214 / 180 ≈ 1.19, under the 1.35 cap, while text 100 pixels wide would give
        // 2.14 and is capped at 1.35. The Math.max keeps empty text from dividing by zero.
        float scale = Math.min(maxScale, 214.0F / Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // The offset of minus half the unscaled width, applied after scaling, keeps the text
        // centered on cx at any scale.
        g.m_280614_(f_96547_, text, -f_96547_.m_92852_(text) / 2, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
