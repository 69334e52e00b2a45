/*
 * Shows one shared help window and also holds the app's link, tutorial and update helpers. The
 * window pairs a topic list with an HTML page, read from a jar resource chosen by language. List
 * positions map to the ANCHORS ids, so picking a topic scrolls the page to that anchor. reload
 * rebuilds the title, topic list, stylesheet and page text from the current language and theme,
 * and the loading flag keeps the list and language listeners from reacting to those changes. Each
 * static helper has a fallback: a browser, then a dialog with the address; a bundled PDF, then the
 * repository copy; a background release query, then a warning.
 */
package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/** Built-in guide, loaded from a localized HTML file inside the jar. */
final class HelpWindow extends JFrame {
    /**
     * Compared with the newest release tag in checkForUpdates and sent in that request's
     * User-Agent header.
     */
    static final String VERSION = App.VERSION;
    static final String REPO = "https://github.com/example-user/EVIA-Paradigma";

    /**
     * topics must have as many entries as ANCHORS, in the same order, because a list index is used
     * directly as an ANCHORS index.
     */
    private record Lang(String code, String name, String title, String[] topics) {}
    /**
     * Element ids inside each guide file; position i is the scroll target for topic i in every
     * language.
     */
    private static final String[] ANCHORS = {"start", "blocks", "expressions", "classes", "modules", "projects",
            "git", "cpp", "jvm", "boards", "fpga", "linux", "keys", "vim"};
    private static final Lang[] LANGS = {
        new Lang("en","English","EVIA Paradigma Guide", new String[]{"Getting started","Blocks","Expressions",
            "Classes and objects","Modules","Projects","Git and GitHub","C and C++ code","Java, Kotlin and Android",
            "Arduino and ESP32 boards","FPGA: Artix-7 and GateMate","Linux images","Keyboard shortcuts","Vim keys"}),
        new Lang("ru","Русский","Руководство EVIA Paradigma", new String[]{"Начало работы","Блоки","Выражения",
            "Классы и объекты","Модули","Проекты","Git и GitHub","Код на C и C++","Java, Kotlin и Android",
            "Платы Arduino и ESP32","FPGA: Artix-7 и GateMate","Образы Linux","Горячие клавиши","Клавиши Vim"}),
        new Lang("hy","Հայերեն","EVIA Paradigma ուղեցույց", new String[]{"Սկսել","Բլոկներ","Արտահայտություններ",
            "Դասեր և օբյեկտներ","Մոդուլներ","Նախագծեր","Git և GitHub","C և C++ կոդ","Java, Kotlin և Android",
            "Arduino և ESP32 տախտակներ","FPGA՝ Artix-7 և GateMate","Linux պատկերներ","Ստեղնային համակցություններ","Vim ստեղներ"})
    };

    /**
     * Created by the first showTopic call and reused afterwards; HIDE_ON_CLOSE means closing only
     * hides it.
     */
    private static HelpWindow instance;
    private final JEditorPane page = new JEditorPane();
    private final JList<String> list = new JList<>();
    private final JComboBox<String> language = new JComboBox<>();
    /**
     * Replaced in the constructor by the saved language when its code matches one in LANGS.
     */
    private Lang lang = LANGS[0];
    /**
     * Last topic shown, kept across reloads so that a language or theme change returns to the same
     * section.
     */
    private String anchor = "start";
    /**
     * True while code itself changes the list or combo box, so their listeners skip those events.
     */
    private boolean loading;

    private HelpWindow() {
        super("EVIA Paradigma Guide");
        AppIcon.apply(this);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(980, 720);
        page.setEditable(false);
        page.setContentType("text/html");
        // Lets the pane use the component's own font and colours where the stylesheet sets none.
        page.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        page.addHyperlinkListener(e -> {
            // Links starting with # move within the loaded guide; any other address goes to
            // browse.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getDescription() != null) {
                if (e.getDescription().startsWith("#")) page.scrollToReference(e.getDescription().substring(1));
                else browse(this, e.getDescription());
            }
        });
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(28);
        list.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        list.addListSelectionListener(e -> {
            int i = list.getSelectedIndex();
            // getValueIsAdjusting filters the intermediate events of a mouse drag, and i is -1
            // when the selection is empty.
            if (!e.getValueIsAdjusting() && !loading && i >= 0) {
                anchor = ANCHORS[i];
                page.scrollToReference(anchor);
            }
        });
        for (Lang l : LANGS) language.addItem(l.name());
        language.setToolTipText(Text.t("Language of the guide"));
        language.addActionListener(e -> {
            int i = language.getSelectedIndex();
            // The identity check skips a reselection of the language already shown.
            if (!loading && i >= 0 && LANGS[i] != lang) {
                lang = LANGS[i];
                Settings.setHelpLanguage(lang.code());
                reload();
            }
        });
        JPanel left = new JPanel(new BorderLayout(0, 6));
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
        left.add(language, BorderLayout.NORTH);
        left.add(new JScrollPane(list), BorderLayout.CENTER);
        left.setPreferredSize(new Dimension(260, 100));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(page));
        split.setDividerLocation(260);
        getContentPane().add(split);
        String saved = Settings.helpLanguage();
        // A saved code that matches no entry, or no saved code at all, leaves English.
        for (Lang l : LANGS) if (l.code().equals(saved)) lang = l;
        reload();
        // A theme change rebuilds the page, because the stylesheet colours are read from Theme
        // only inside reload.
        Theme.onChange(this::reload);
    }

    private void reload() {
        // Setting the model, selection and combo item below fires the list and language listeners;
        // with loading set they do nothing, and the finally block clears the flag even if a step
        // throws.
        loading = true;
        try {
            setTitle(lang.title());
            language.setSelectedItem(lang.name());
            DefaultListModel<String> model = new DefaultListModel<>();
            for (String t : lang.topics()) model.addElement(t);
            list.setModel(model);
            // Reselects the remembered topic in the new language's list, e.g. anchor git gives
            // index 6.
            list.setSelectedIndex(Arrays.asList(ANCHORS).indexOf(anchor));
            // Without a leading slash the path resolves next to this class, e.g. code ru reads
            // evia/paradigma/help/guide.ru.html; English uses the file with no code.
            String file = lang.code().equals("en") ? "help/guide.html" : "help/guide." + lang.code() + ".html";
            String html;
            try (InputStream in = HelpWindow.class.getResourceAsStream(file)) {
                // A missing resource gives a short placeholder page instead of an exception.
                html = in == null ? "<html>Guide not found.</html>"
                        : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                html = "<html>Guide not available: " + e.getMessage() + "</html>";
            }
            // A new kit and stylesheet are built each time, so rules from an earlier theme are not
            // kept.
            HTMLEditorKit kit = new HTMLEditorKit();
            StyleSheet css = new StyleSheet();
            Color bg = Theme.codeBg();
            Color fg = Theme.plain();
            // Table borders and header backgrounds get a darker pair of colours in a dark theme
            // and a lighter pair otherwise.
            Color rule = Theme.dark() ? new Color(85, 88, 92) : new Color(190, 194, 204);
            Color head = Theme.dark() ? new Color(60, 63, 65) : new Color(238, 240, 246);
            css.addRule("body { font-family: " + Fonts.uiCss() + "; font-size: 13pt; margin: 14px 22px;"
                    + " background-color: " + Theme.hex(bg) + "; color: " + Theme.hex(fg) + "; }");
            css.addRule("h1 { font-size: 24pt; font-weight: bold; margin-top: 4px; }"
                    + " h2 { font-size: 17pt; font-weight: bold; margin-top: 22px; margin-bottom: 6px; }");
            css.addRule("p, ul, ol { margin-top: 6px; margin-bottom: 6px; }");
            css.addRule("code, pre { font-family: " + Fonts.monoCss() + "; font-size: 12pt; }");
            css.addRule("a { color: " + Theme.hex(Theme.dark() ? new Color(110, 165, 255)
                    : new Color(30, 90, 190)) + "; }");
            css.addRule("table { border-color: " + Theme.hex(rule) + "; }"
                    + " th { background-color: " + Theme.hex(head) + "; }"
                    + " td, th { border-color: " + Theme.hex(rule) + "; }");
            kit.setStyleSheet(css);
            // The kit is installed before setText so the new text is parsed with this stylesheet.
            page.setEditorKit(kit);
            page.setText(html);
            // Puts the caret at the document start; the deferred call below then scrolls to the
            // remembered anchor once the new text is laid out.
            page.setCaretPosition(0);
            SwingUtilities.invokeLater(() -> page.scrollToReference(anchor));
        } finally {
            loading = false;
        }
    }

    /**
     * Opens or raises the shared window and jumps to the given anchor; only the first call
     * positions the window relative to parent. loading is set around the selection so the list
     * listener does not scroll at once, and the scroll is deferred to a later event so a window
     * that was just shown is laid out first.
     */
    static void showTopic(Component parent, String anchor) {
        if (instance == null) {
            instance = new HelpWindow();
            instance.setLocationRelativeTo(parent);
        }
        instance.setVisible(true);
        instance.toFront();
        instance.anchor = anchor;
        instance.loading = true;
        instance.list.setSelectedIndex(Arrays.asList(ANCHORS).indexOf(anchor));
        instance.loading = false;
        SwingUtilities.invokeLater(() -> instance.page.scrollToReference(anchor));
    }

    /* ---- internet links --------------------------------------------------------------- */

    static void browse(Component parent, String url) {
        // Tries the system browser first. An unsupported desktop, a malformed address (URI.create
        // throws IllegalArgumentException) or a failed launch falls through to a dialog whose
        // read-only text field lets the user copy the address.
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (IOException | RuntimeException ignored) { }
        JTextField field = new JTextField(url);
        field.setEditable(false);
        JOptionPane.showMessageDialog(parent,
                new Object[]{"Open this address in your browser:", field}, "Link", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Pairs of language code and native display name; a code such as zh-CN, passed to
     * openTutorial, names the resource help/EVIA-Paradigma-Tutorial.zh-CN.pdf.
     */
    static final String[][] TUTORIALS = {
        {"en", "English"}, {"ru", "Русский"}, {"hy", "Հայերեն"},
        {"de", "Deutsch"}, {"zh-CN", "简体中文"}, {"zh-TW", "繁體中文"}, {"ja", "日本語"}
    };

    /** Open a bundled PDF tutorial for the given language (falls back to the repository). */
    static void openTutorial(Component parent, String lang) {
        // For example, lang de gives EVIA-Paradigma-Tutorial.de.pdf, read from the help folder
        // next to this class.
        String name = "EVIA-Paradigma-Tutorial." + lang + ".pdf";
        try (InputStream in = HelpWindow.class.getResourceAsStream("help/" + name)) {
            if (in == null) throw new IOException("the tutorial is not part of this build");
            // The PDF is copied out of the jar into a fresh temporary folder so that an outside
            // viewer has a real file to open.
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("evia-tutorial");
            java.nio.file.Path file = dir.resolve(name);
            java.nio.file.Files.copy(in, file);
            // The JVM deletes the last registered first: the file, then its emptied folder.
            dir.toFile().deleteOnExit();
            file.toFile().deleteOnExit();
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                try {
                    Desktop.getDesktop().open(file.toFile());
                    return;
                } catch (IOException noViewer) {
                    // The desktop opens files, but no program takes a PDF: the saved file is named below.
                }
            }
            // Reached when the desktop cannot open files or no program took the PDF; the copy
            // stays on disk until the JVM exits.
            JOptionPane.showMessageDialog(parent,
                    "No PDF viewer is available. The tutorial was saved as\n" + file, "Tutorial",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException | RuntimeException e) {
            // Any other failure, including a tutorial absent from the jar, falls back to the same
            // file in the repository.
            browse(parent, REPO + "/blob/main/docs/tutorial/" + name);
        }
    }

    /** Ask GitHub for the newest release and report it. */
    static void checkForUpdates(Component parent) {
        // The request runs on a worker thread so the window stays responsive; done then reports
        // the result on the event thread.
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                        URI.create("https://api.github.com/repos/example-user/EVIA-Paradigma/releases/latest")
                                .toURL().openConnection();
                connection.setRequestProperty("Accept", "application/vnd.github+json");
                connection.setRequestProperty("User-Agent", "EVIA-Paradigma/" + VERSION);
                // Each limit is 15 seconds; when one expires the request throws and done reports
                // the failure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // Only the first tag_name field in the reply is taken, found with a regular
                    // expression rather than a JSON parser; no match returns null.
                    Matcher matcher = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                    return matcher.find() ? matcher.group(1) : null;
                }
            }
            @Override protected void done() {
                try {
                    // get rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which is why the catch below reports its cause.
                    String tag = get();
                    if (tag == null) throw new IOException("no release found");
                    // Drops one leading v or V, e.g. tag v1.4.0 becomes 1.4.0.
                    String latest = tag.replaceFirst("^[vV]", "");
                    // Only a strictly newer release offers the download page; an equal or older
                    // one reports the current version.
                    if (compare(latest, VERSION) > 0) {
                        int choice = JOptionPane.showConfirmDialog(parent,
                                "EVIA Paradigma " + latest + " is available (you have " + VERSION + ")."
                                        + "\nOpen the download page?", "Update available", JOptionPane.YES_NO_OPTION);
                        if (choice == JOptionPane.YES_OPTION) browse(parent, REPO + "/releases/latest");
                    } else {
                        JOptionPane.showMessageDialog(parent, "You have the latest version (" + VERSION + ").",
                                "Check for updates", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    JOptionPane.showMessageDialog(parent, "Could not reach GitHub: " + cause.getMessage()
                            + "\n\nReleases: " + REPO + "/releases", "Check for updates", JOptionPane.WARNING_MESSAGE);
                }
            }
        }.execute();
    }

    /** Numeric comparison for "x.y.z" version strings; -1, 0 or 1. */
    static int compare(String a, String b) {
        // Splits on dots and hyphens and compares part by part, with missing parts counted as 0.
        // For example, 1.10 against 1.9.3 gives 1 at the second part since 10 > 9, and 1.2 against
        // 1.2.0 gives 0. A suffix such as 2.0-beta parses as 2, 0, 0 and so equals 2.0.
        String[] pa = a.split("[.-]");
        String[] pb = b.split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? num(pa[i]) : 0;
            int vb = i < pb.length ? num(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int num(String s) {
        // Keeps only the leading digits, e.g. 3rc1 gives 3. A part with no leading digit, or with
        // too many digits for an int, gives 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); } catch (NumberFormatException e) { return 0; }
    }
}
