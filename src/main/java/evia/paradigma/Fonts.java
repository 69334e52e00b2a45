package evia.paradigma;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

import javax.swing.UIManager;

/** the EVIA fonts: "EVIA UI" for the interface and JetBrains Mono for code. */
final class Fonts {

	static final String UI = "EVIA UI";
	static final String MONO = "JetBrains Mono";
	private static boolean loaded, uiOk, monoOk;

	private Fonts() {
	}

	private static synchronized void load() {
		if (loaded) return;
		// The flag is set before loading, so fonts that failed are not retried. Synchronized so
		// fonts register only once across threads.
		loaded = true;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (String f : new String[]{"EVIAUI-Regular", "EVIAUI-Bold", "JetBrainsMono-Regular", "JetBrainsMono-Bold", "JetBrainsMono-Italic", "JetBrainsMono-BoldItalic"}) {
			try (InputStream in = Fonts.class.getResourceAsStream("fonts/" + f + ".ttf")) {
				if (in == null) continue;
				ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
				// One loaded face is enough to use the family name. Without any, callers fall back
				// to the logical font.
				if (f.startsWith("EVIAUI")) uiOk = true;
				else monoOk = true;
			} catch (Exception | Error e) {   // a font that cannot be loaded falls back to the logical font
			}
		}
	}

	static Font ui(int style, float size) {
		load();
		// Created at size 1, then derived with a float, so fractional sizes such as 12.5 are kept.
		return new Font(uiOk ? UI : Font.SANS_SERIF, style, 1).deriveFont(size);
	}

	static Font mono(int style, float size) {
		load();
		return new Font(monoOk ? MONO : Font.MONOSPACED, style, 1).deriveFont(size);
	}

	/** replaces the swing default fonts by EVIA's ones. */
	static void install() {
		load();
		UIManager.put("defaultFont", ui(Font.PLAIN, 13));
		UIManager.put("monospaced.font", mono(Font.PLAIN, 13));
	}

	static String uiCss() {
		load();
		// For example "'EVIA UI', sans-serif", or just "sans-serif" when the font did not load.
		return (uiOk ? "'" + UI + "', " : "") + "sans-serif";
	}

	static String monoCss() {
		load();
		return (monoOk ? "'" + MONO + "', " : "") + "monospace";
	}
}
