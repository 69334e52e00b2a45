package evia.paradigma;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** open a piece of text in an external Vim, to edit it way better than this editor does. */
final class ExternalEditor {

	private static final String OS = System.getProperty("os.name").toLowerCase();
	static final boolean WINDOWS = OS.contains("win");
	static final boolean MAC = OS.contains("mac");

	private ExternalEditor() {
	}

	/** sensible default editor command for each platform, preferring a graphical Vim when one is found. */
	static String defaultCommand() {
		if (WINDOWS) {
			Path gvim = findOnPath("gvim.exe");
			if (gvim == null) gvim = findInstalledWindowsVim();
			// The path is quoted because install folders can contain spaces. "-f" keeps gvim in
			// the foreground so its exit marks the end of the edit.
			if (gvim != null) return "\"" + gvim + "\" -f {file}";
			// "start /wait" makes cmd wait until the console Vim window closes.
			return "cmd /c start \"Vim\" /wait vim {file}";
		}
		if (MAC) {
			if (findOnPath("mvim") != null) return "mvim -f {file}";
			if (findOnPath("gvim") != null) return "gvim -f {file}";
			// -W waits for the application to quit, and -n starts a new instance.
			return "open -W -n -a MacVim {file}";
		}
		if (findOnPath("gvim") != null) return "gvim -f {file}";
		if (findOnPath("gnome-terminal") != null) return "gnome-terminal --wait -- vim {file}";
		if (findOnPath("konsole") != null) return "konsole -e vim {file}";
		if (findOnPath("x-terminal-emulator") != null) return "x-terminal-emulator -e vim {file}";
		return "xterm -e vim {file}";
	}

	/**
	 * open `text` in a temp file, wait for the editor to exit, read the file back.
	 * @return the new content when the user pressed "Done", or null when it was cancelled or failed.
	 */
	static String edit(Component parent, String text, String fileName) {
		Path file;
		try {
			Path dir = Files.createTempDirectory("evia-vim");   // a directory of its own keeps the file's name
			file = dir.resolve(fileName);
			// The folder is registered first, so at exit it goes after the file.
			dir.toFile().deleteOnExit();
			file.toFile().deleteOnExit();
			// text files end in newline; the one added here is the one taken off when read back
			Files.writeString(file, text + "\n", StandardCharsets.UTF_8);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Vim", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// the file path goes where {file} is, or is appended
		List<String> cmd = new ArrayList<>();
		for (String tok : Settings.split(Settings.editorCommand())) cmd.add(tok.replace("{file}", file.toString()));
		if (cmd.stream().noneMatch(s -> s.contains(file.toString()))) cmd.add(file.toString());
		// The modification time and start time let the watcher tell a Vim that detached from one
		// that actually saved.
		long modified0 = file.toFile().lastModified();
		long started = System.currentTimeMillis();
		Process process;
		try {
			// Output is discarded so the child never blocks on a full pipe nobody reads.
			process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent,
					"Could not start Vim:\n" + e.getMessage() + "\n\nInstall Vim (gVim) or set the editor command in Settings.\nCommand: " + String.join(" ", cmd),
					"Vim", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// the dialog belongs to the parent's window, or to the parent itself when it is a window
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		if (owner == null && parent instanceof Window w) owner = w;
		JDialog d = new JDialog(owner, "Editing in Vim", Dialog.ModalityType.APPLICATION_MODAL);
		AppIcon.apply(d);
		JLabel msg = new JLabel("<html>Editing <b>" + fileName + "</b> in Vim.<br>Save and quit Vim (<code>:wq</code>) to bring your changes back here.</html>");
		msg.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));
		JButton done = new JButton("Done"), cancel = new JButton("Cancel");
		// This is an array so the listeners can set it. It is only written on the event thread.
		boolean[] ok = {false};
		done.addActionListener(e -> {
			ok[0] = true;
			d.dispose();
		});
		cancel.addActionListener(e -> {
			d.dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(done);
		buttons.add(cancel);
		d.getContentPane().add(msg, BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.SOUTH);
		d.pack();
		d.setLocationRelativeTo(parent);

		Thread watcher = new Thread(() -> {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				return;
			}
			// done once Vim exits. an almost instant exit which changed nothing means Vim went on in its own
			// window: the edit has not been made yet, so wait for the user to save and click Done.
			boolean instant = System.currentTimeMillis() - started < 1500;
			boolean changed = file.toFile().lastModified() != modified0;
			SwingUtilities.invokeLater(() -> {
				// Nothing is done if the user already closed the dialog with Done or Cancel.
				if (!d.isDisplayable()) return;
				if (instant && !changed) {
					msg.setText("<html>Vim opened <b>" + fileName + "</b> in its own window.<br>Save it (<code>:w</code>), then click <b>Done</b>.</html>");
					d.pack();
				} else {
					ok[0] = true;
					d.dispose();
				}
			});
		}, "evia-vim-watch");
		// Daemon, so a Vim left running does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();

		// The modal dialog blocks here until one of the dispose calls.
		d.setVisible(true);
		// This only stops the watcher waiting. The Vim process itself is not terminated.
		watcher.interrupt();
		if (!ok[0]) return null;
		try {
			String s = Files.readString(file, StandardCharsets.UTF_8);
			// out again without its single trailing newline
			if (s.endsWith("\r\n")) s = s.substring(0, s.length() - 2);
			else if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
			// Windows line endings become plain newlines
			return s.replace("\r\n", "\n");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Vim", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private static Path findOnPath(String exe) {
		String path = System.getenv("PATH");
		if (path == null) return null;
		for (String dir : path.split(File.pathSeparator)) {
			// quoted PATH entries (as Windows lets you type them) must be unquoted
			if (dir.isBlank()) continue;
			Path p = Path.of(dir.replace("\"", ""), exe);
			if (Files.isExecutable(p)) return p;
		}
		return null;
	}

	private static Path findInstalledWindowsVim() {
		List<String> roots = new java.util.ArrayList<>();
		for (String env : new String[]{"ProgramFiles", "ProgramFiles(x86)"}) {
			String v = System.getenv(env);
			if (v != null) roots.add(v);
		}
		for (String root : roots) {
			// listFiles returns null when the Vim folder does not exist.
			File[] dirs = new File(root, "Vim").listFiles(f -> f.isDirectory() && f.getName().startsWith("vim"));
			if (dirs == null) continue;
			Path found = java.util.Arrays.stream(dirs)
					.sorted(java.util.Comparator.comparing(File::getName).reversed())   // vim82 < vim91: newest first
					.map(f -> f.toPath().resolve("gvim.exe"))
					.filter(Files::isExecutable)
					.findFirst().orElse(null);
			if (found != null) return found;
		}
		return null;
	}
}
