/*
 * Loads message templates from YAML files and turns them into colored text in the section-sign
 * color format. A lookup tries the chosen language file on disk, then its bundled copy in the
 * plugin jar, then en.yml on disk, then the bundled en.yml. reload() must run before any lookup,
 * and the constructor ensures it does. Formatting rewrites ampersand codes as MiniMessage tags and
 * renders them through Adventure, which is found by reflection. If any step of that fails, a
 * regex-based converter handles gradients, hex tags, named tags and ampersand codes itself.
 */
package pl.pelnovio.betterplaytime;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

public final class MessageManager {
    /**
     * Matches &# followed by six hex digits, as in &#12ABEF, which legacyToMiniMessage rewrites to
     * <#12ABEF>.
     */
    private static final Pattern LEGACY_HEX = Pattern.compile("&\\#([0-9a-fA-F]{6})");
    /**
     * Matches the ampersand codes for the sixteen colors, the k to o styles and reset, in either
     * case.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /**
     * Groups 1 and 2 are the start and end colors and group 3 is the text. The lazy body and
     * DOTALL let one gradient span line breaks and stop at its first closing tag.
     */
    private static final Pattern MINI_GRADIENT = Pattern.compile("<gradient:(#[0-9a-fA-F]{6}):(#[0-9a-fA-F]{6})>(.*?)</gradient>", Pattern.DOTALL);
    private static final Pattern MINI_HEX = Pattern.compile("<(#[0-9a-fA-F]{6})>");

    private final BetterPlayTimePlugin plugin;
    /**
     * These are the four sources raw() consults, in the order selectedFile, bundledSelected,
     * englishFile, bundledEnglish. reload() replaces all four together.
     */
    private YamlConfiguration englishFile;
    private YamlConfiguration bundledEnglish;
    private YamlConfiguration selectedFile;
    private YamlConfiguration bundledSelected;

    public MessageManager(BetterPlayTimePlugin plugin) {
        this.plugin = plugin;
        this.reload();
    }

    public void reload() {
        File messagesDir = new File(this.plugin.getDataFolder(), "messages");
        // A failed mkdirs only logs a warning, and loading carries on regardless.
        if (!messagesDir.exists() && !messagesDir.mkdirs()) {
            this.plugin.getLogger().warning("Could not create messages directory: " + messagesDir.getPath());
        }

        this.bundledEnglish = this.loadBundled("messages/en.yml");
        File english = new File(messagesDir, "en.yml");
        this.englishFile = YamlConfiguration.loadConfiguration(english);

        // A blank or missing language setting resolves to en, and surrounding spaces are trimmed,
        // so ' de ' selects de.yml.
        String configuredLanguage = this.plugin.getConfig().getString("language", "en");
        String lang = configuredLanguage == null ? "en" : configuredLanguage.trim();
        if (lang.isEmpty()) {
            lang = "en";
        }

        File selected = new File(messagesDir, lang + ".yml");
        // Only the disk file decides the language. If messages/<lang>.yml is absent, the language
        // becomes en, so a bundled resource for that language alone is never used and
        // bundledSelected is also the bundled en.yml.
        if (!selected.exists()) {
            this.plugin.getLogger().warning("Language file messages/" + lang + ".yml not found. Falling back to en.yml.");
            lang = "en";
            selected = english;
        }

        this.selectedFile = YamlConfiguration.loadConfiguration(selected);
        this.bundledSelected = this.loadBundled("messages/" + lang + ".yml");
    }

    private YamlConfiguration loadBundled(String path) {
        // getResource returns null for a path not packed in the jar; an empty configuration in
        // that case spares raw() any null checks for this source.
        InputStream stream = this.plugin.getResource(path);
        if (stream == null) {
            return new YamlConfiguration();
        }
        return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * Returns the first non-null string for key across the four sources, else def. For example, a
     * key present only in the bundled en.yml is still found when another language is selected.
     */
    private String raw(String key, String def) {
        String value = this.selectedFile.getString(key);
        if (value != null) return value;
        value = this.bundledSelected.getString(key);
        if (value != null) return value;
        value = this.englishFile.getString(key);
        if (value != null) return value;
        value = this.bundledEnglish.getString(key);
        return value != null ? value : def;
    }

    public String get(String key) {
        // Passing the key as the default makes a missing message show its own key rather than
        // nothing.
        String value = this.raw(key, key);
        String prefix = this.raw("prefix", "");
        // %prefix% is replaced before coloring, so color codes inside the prefix are converted
        // along with the message.
        return this.color((value == null ? "" : value).replace("%prefix%", prefix == null ? "" : prefix));
    }

    public String get(String key, String... replacements) {
        String value = this.raw(key, key);
        String prefix = this.raw("prefix", "");
        String out = (value == null ? "" : value).replace("%prefix%", prefix == null ? "" : prefix);
        // Replacements come as search/replace pairs, and with an odd count the last element is
        // ignored: ("%a%", "1", "%b%") only replaces %a%. Pairs apply in order, so text inserted
        // by an earlier pair can be matched by a later search.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace(replacements[i], replacements[i + 1]);
        }
        return this.color(out);
    }

    private String color(String input) {
        if (input == null || input.isEmpty()) return "";
        // Ampersand codes become MiniMessage tags first so Adventure sees one syntax, e.g. &c
        // becomes <red>.
        String converted = this.legacyToMiniMessage(input);
        // Adventure is resolved reflectively; without it the manual fallback below is used.
        try {
            ClassLoader classLoader = this.plugin.getClass().getClassLoader();
            Class<?> miniMessageClass = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage", true, classLoader);
            Object miniMessage = miniMessageClass.getMethod("miniMessage").invoke(null);
            Object component = miniMessageClass.getMethod("deserialize", String.class).invoke(miniMessage, converted);
            Class<?> legacySerializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer", true, classLoader);
            Class<?> builderClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer$Builder", true, classLoader);
            Object builder = legacySerializerClass.getMethod("builder").invoke(null);
            // The serializer writes section-sign codes with hex support, giving output in the same
            // §x form that toLegacyHex builds.
            builderClass.getMethod("character", char.class).invoke(builder, '§');
            builderClass.getMethod("hexColors").invoke(builder);
            // If the builder lacks this method, getMethod throws before any call and the default
            // hex form is kept.
            try { builderClass.getMethod("useUnusualXRepeatedCharacterHexFormat").invoke(builder); } catch (NoSuchMethodException ignored) {}
            Object serializer = builderClass.getMethod("build").invoke(builder);
            Method serialize = null;
            // serialize is located by name and parameter count because its parameter type,
            // Component, is only reachable through reflection here.
            for (Method method : legacySerializerClass.getMethods()) {
                if (method.getName().equals("serialize") && method.getParameterCount() == 1) { serialize = method; break; }
            }
            if (serialize != null) {
                Object legacy = serialize.invoke(serializer, component);
                if (legacy instanceof String text) return text;
            }
        } catch (Throwable ignored) {
        }
        // Any failure in the reflective path, including a missing class, lands here. The fallback
        // gets the converted text, so &#RRGGBB arrives as a <#RRGGBB> tag like the others.
        return this.miniMessageFallback(converted);
    }

    /**
     * Gradients are expanded first, while their text is still plain, then <#hex> tags, then
     * closing tags and named tags. Each step yields section-sign codes, and leftover ampersand
     * codes are handled last by legacyFallback.
     */
    private String miniMessageFallback(String input) {
        Matcher gradientMatcher = MINI_GRADIENT.matcher(input);
        StringBuffer gradientBuffer = new StringBuffer();
        while (gradientMatcher.find()) {
            String gradientText = this.applyGradient(gradientMatcher.group(3), gradientMatcher.group(1), gradientMatcher.group(2));
            // quoteReplacement stops any $ or backslash in the colored text from being read as a
            // group reference.
            gradientMatcher.appendReplacement(gradientBuffer, Matcher.quoteReplacement(gradientText));
        }
        gradientMatcher.appendTail(gradientBuffer);

        String result = gradientBuffer.toString();
        Matcher hexMatcher = MINI_HEX.matcher(result);
        StringBuffer buffer = new StringBuffer();
        while (hexMatcher.find()) {
            hexMatcher.appendReplacement(buffer, Matcher.quoteReplacement(this.toLegacyHex(hexMatcher.group(1))));
        }
        hexMatcher.appendTail(buffer);
        result = buffer.toString();

        // Any closing hex tag, whatever its color, becomes a full reset.
        result = result.replaceAll("</#[0-9a-fA-F]{6}>", "§r");
        String[][] named = {
                {"black", "0"}, {"dark_blue", "1"}, {"dark_green", "2"}, {"dark_aqua", "3"}, {"dark_red", "4"},
                {"dark_purple", "5"}, {"gold", "6"}, {"gray", "7"}, {"grey", "7"}, {"dark_gray", "8"},
                {"dark_grey", "8"}, {"blue", "9"}, {"green", "a"}, {"aqua", "b"}, {"red", "c"},
                {"light_purple", "d"}, {"yellow", "e"}, {"white", "f"}, {"obfuscated", "k"}, {"bold", "l"},
                {"strikethrough", "m"}, {"underlined", "n"}, {"underline", "n"}, {"italic", "o"}
        };
        // Matching is case-insensitive. An opening tag maps to its code and every closing tag to
        // §r, which also ends any other color or style active at that point.
        for (String[] pair : named) {
            result = result.replaceAll("(?i)<" + pair[0] + ">", "§" + pair[1]);
            result = result.replaceAll("(?i)</" + pair[0] + ">", "§r");
        }
        result = result.replaceAll("(?i)<reset>", "§r");
        return this.legacyFallback(result);
    }

    /**
     * Gives each code point its own hex color, interpolated linearly per channel from start to
     * end, and appends §r. For "abc" from #000000 to #FFFFFF, progress is 0, 0.5 and 1, giving
     * channel values 0, 128 (127.5 rounded) and 255.
     */
    private String applyGradient(String input, String startHex, String endHex) {
        if (input == null || input.isEmpty()) return "";

        int start = Integer.parseInt(startHex.substring(1), 16);
        int end = Integer.parseInt(endHex.substring(1), 16);

        int sr = (start >> 16) & 0xFF;
        int sg = (start >> 8) & 0xFF;
        int sb = start & 0xFF;

        int er = (end >> 16) & 0xFF;
        int eg = (end >> 8) & 0xFF;
        int eb = end & 0xFF;

        // Counting code points rather than chars keeps a surrogate pair, such as an emoji, as one
        // colored symbol.
        int length = input.codePointCount(0, input.length());
        // Each character grows to fourteen chars of color code plus itself, so reserving 16 per
        // char avoids most resizes.
        StringBuilder builder = new StringBuilder(input.length() * 16);

        int i = 0;
        int offset = 0;
        while (offset < input.length()) {
            int codePoint = input.codePointAt(offset);

            // A single character uses the start color alone, which also avoids a division by zero.
            double progress = length <= 1 ? 0.0D : (double) i / (length - 1);

            int r = (int) Math.round(sr + (er - sr) * progress);
            int g = (int) Math.round(sg + (eg - sg) * progress);
            int b = (int) Math.round(sb + (eb - sb) * progress);

            builder.append(this.toLegacyHex(String.format("#%02X%02X%02X", r, g, b)));
            builder.appendCodePoint(codePoint);

            offset += Character.charCount(codePoint);
            i++;
        }

        builder.append('§').append('r');
        return builder.toString();
    }

    /**
     * Builds the section-sign hex form, so #FF8800 becomes §x§F§F§8§8§0§0; the leading # is
     * optional.
     */
    private String toLegacyHex(String hex) {
        String clean = hex.startsWith("#") ? hex.substring(1) : hex;
        StringBuilder out = new StringBuilder("§x");
        for (char c : clean.toCharArray()) out.append('§').append(c);
        return out.toString();
    }

    /**
     * Returns input with &#RRGGBB rewritten as <#RRGGBB> and each single ampersand code as its
     * MiniMessage tag, e.g. "&l&#12ABEFHi" becomes "<bold><#12ABEF>Hi".
     */
    private String legacyToMiniMessage(String input) {
        Matcher hexMatcher = LEGACY_HEX.matcher(input);
        StringBuffer hexBuffer = new StringBuffer();
        while (hexMatcher.find()) hexMatcher.appendReplacement(hexBuffer, Matcher.quoteReplacement("<#" + hexMatcher.group(1) + ">"));
        hexMatcher.appendTail(hexBuffer);

        Matcher codeMatcher = LEGACY_CODE.matcher(hexBuffer.toString());
        StringBuffer buffer = new StringBuffer();
        while (codeMatcher.find()) {
            String replacement;
            // Lowercasing lets &C and &c map to the same tag.
            switch (Character.toLowerCase(codeMatcher.group(1).charAt(0))) {
                case '0' -> replacement = "<black>";
                case '1' -> replacement = "<dark_blue>";
                case '2' -> replacement = "<dark_green>";
                case '3' -> replacement = "<dark_aqua>";
                case '4' -> replacement = "<dark_red>";
                case '5' -> replacement = "<dark_purple>";
                case '6' -> replacement = "<gold>";
                case '7' -> replacement = "<gray>";
                case '8' -> replacement = "<dark_gray>";
                case '9' -> replacement = "<blue>";
                case 'a' -> replacement = "<green>";
                case 'b' -> replacement = "<aqua>";
                case 'c' -> replacement = "<red>";
                case 'd' -> replacement = "<light_purple>";
                case 'e' -> replacement = "<yellow>";
                case 'f' -> replacement = "<white>";
                case 'k' -> replacement = "<obfuscated>";
                case 'l' -> replacement = "<bold>";
                case 'm' -> replacement = "<strikethrough>";
                case 'n' -> replacement = "<underlined>";
                case 'o' -> replacement = "<italic>";
                case 'r' -> replacement = "<reset>";
                default -> replacement = codeMatcher.group();
            }
            codeMatcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        codeMatcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Scans once, turning an & followed by a known code character into § plus the lowercase code.
     * An & at the end, or before any other character, is copied as is, so "&&a" becomes "&§a".
     */
    private String legacyFallback(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '&' && i + 1 < input.length()) {
                char next = input.charAt(i + 1);
                if ("0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(next) >= 0) {
                    out.append('§').append(Character.toLowerCase(next));
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
