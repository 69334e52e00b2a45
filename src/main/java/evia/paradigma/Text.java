package evia.paradigma;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The language the buttons speak. A word the bundle does not carry shows up in
 * English rather than not at all, so a missing line is an English button and
 * never an empty one.
 *
 * No language on the list is written right to left, so {@link #rightToLeft()}
 * always answers false.
 */
final class Text {
    /** The languages the interface can be shown in. */
    enum Lang {
        EN("English", "en"),
        RU("Русский", "ru"),
        HY("Հայերեն", "hy");

        final String display;
        final String code;

        Lang(String display, String code) {
            this.display = display;
            this.code = code;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    private Text() {
    }

    private static Lang lang;
    /** current language's string→translation bundle; empty in English */
    private static Map<String, String> words = Map.of();

    static synchronized Lang lang() {
        // The language is read from the settings on first use, not when the class loads.
        if (lang == null) use(Settings.uiLanguage());
        return lang;
    }

    /** Takes effect for windows opened after this; an open window speaks what it was built in. */
    static synchronized void use(Lang l) {
        lang = l == null ? Lang.EN : l;
        words = lang == Lang.EN ? Map.of() : load(lang.code);
    }

    /** The translation of an English sentence, or the sentence itself when there is none. */
    static String t(String english) {
        // Null and empty strings are returned unchanged and never looked up.
        if (english == null || english.isEmpty()) return english;
        // Makes sure the bundle is loaded before the lookup.
        lang();
        String s = words.get(english);
        return s == null || s.isBlank() ? english : s;
    }

    static String t(String english, Object... args) {
        // The format is applied to the translated pattern, so a translation has to carry the same
        // conversions, such as %s and %d, as the English.
        return String.format(t(english), args);
    }

    static Lang of(String code) {
        if (code == null) return Lang.EN;
        // Compared without regard to case and after trimming. An unknown code falls back to
        // English.
        for (Lang l : Lang.values()) if (l.code.equalsIgnoreCase(code.trim())) return l;
        return Lang.EN;
    }

    /** {@code i18n/<code>.tsv}: {@code english<TAB>translation}, \n and \t escapes; missing file = {} = all English. */
    private static Map<String, String> load(String code) {
        Map<String, String> m = new HashMap<>();
        // The path is relative to this class's package.
        try (InputStream in = Text.class.getResourceAsStream("i18n/" + code + ".tsv")) {
            if (in == null) return m;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                // Skips lines with no tab, and lines whose English part is empty.
                if (tab <= 0) continue;
                // Split at the first tab before unescaping, so an escaped \t inside the English
                // part stays part of the key. The English part is not trimmed and must match the
                // source exactly.
                String en = unescape(line.substring(0, tab));
                String tr = unescape(line.substring(tab + 1)).trim();
                if (!tr.isEmpty()) m.put(en, tr);   // empty means "not ready": English, not a blank button
            }
        } catch (Exception ignored) {
            // An untranslated panel is better than no panel.
        }
        return m;
    }

    private static String unescape(String s) {
        // Only these two escapes are known. Any other backslash stays as written.
        return s.replace("\\n", "\n").replace("\\t", "\t");
    }

    static boolean rightToLeft() {
        return false;
    }

    static Locale locale() {
        // No default case: a new Lang will not compile until it gets a locale here.
        return switch (lang()) {
            case EN -> Locale.ENGLISH;
            case RU -> Locale.forLanguageTag("ru");
            case HY -> Locale.forLanguageTag("hy");
        };
    }
}
