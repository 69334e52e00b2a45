/*
 * Shows the packages on the download server in a modal Swing window and installs, updates or
 * removes them; it also installs a single toolchain or package when other code asks for one. Each
 * entry point fetches the index from Packages off the event thread and keeps it in a shared static
 * field that served reads. It then hands the chosen packages to a background Worker, which
 * installs them one after another. Progress goes from Packages.install through publish and process
 * into a label and a bar, and the Worker's done step passes the set of installed ids to a callback
 * that updates the caller's window. A shared boolean array carries a cancel request from the
 * buttons to the running install, and user preferences hold the time of the last update check and
 * the welcome flag.
 */
package evia.paradigma;

import java.util.ArrayList;

/**
 * The package window: the packages on the download server with the installed
 * and the available versions, to install, update or remove them. It is also
 * the welcome screen on the first start of an installed program, with the
 * recommended packages that are not installed yet already ticked. Later,
 * Settings > Packages and Updates shows the same window.
 */
final class PackagesDialog {

  /**
   * The class has only static members, so nothing creates an instance.
   */
  private PackagesDialog() {}

  /** The list fetched last, shared by the window and the tool lookup. */
  private static volatile java.util.List<Packages.Pkg> lastIndex;

  /** Whether the list fetched last carries this id and has it available for this computer. */
  static boolean served(String id) {
    // The volatile field is read once into a local, so the null check and the loop see the same
    // list even if another thread stores a new fetch in the meantime. Before any fetch, and after
    // a failed fetch in fetchWithDialog, the list is null and the answer is false.
    java.util.List<Packages.Pkg> idx = lastIndex;
    if (idx == null) return false;
    for (Packages.Pkg p : idx) if (p.id().equals(id) && p.available()) return true;
    return false;
  }

  /**
   * Installs one toolchain from the package server after asking, fetching the
   * list first. When the same version is already installed, it asks whether to
   * install it again and otherwise returns the installed tool. Null when
   * nothing was installed.
   */
  static java.nio.file.Path installTool(java.awt.Component parent, Toolchains.Tool t) {
    // Null means the server gave no list, and fetchWithDialog has already shown the message.
    java.util.List<Packages.Pkg> idx = fetchWithDialog(parent);
    if (idx == null) return null;
    Packages.Pkg pkg = null;
    // The tool's folder name is matched against the package id. A listed package that is not
    // available for this computer is skipped, and then the method returns null without a message.
    for (Packages.Pkg p : idx) if (p.id().equals(t.folder) && p.available()) pkg = p;
    if (pkg == null) return null;
    // Null when the installed map has no entry for the id; the equals below is then false and the
    // install question is asked.
    String have = Packages.installed().get(pkg.id());
    if (pkg.version().equals(have)) {
      java.nio.file.Path exe = Bundled.tool(t.folder, t.exe);
      // When the versions match but Bundled.tool finds no executable, no question is asked and the
      // install below runs straight away.
      if (exe != null) {
        int a = javax.swing.JOptionPane.showConfirmDialog(parent,
            "<html>" + pkg.name() + " " + have
                + " is installed:<br><code>" + exe + "</code><br><br>"
                + Text.t("Install it again?") + "</html>",
            pkg.name(), javax.swing.JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the box, keeps the current install and
        // returns its path.
        if (a != javax.swing.JOptionPane.YES_OPTION) return exe;
      }
    } else {
      // The question shows the download size, the unpacked size when the index gives one above
      // zero, the server and the target folder. The about text is escaped and wrapped to a fixed
      // width.
      int a = javax.swing.JOptionPane.showConfirmDialog(parent,
          "<html><b>" + pkg.name() + " " + pkg.version() + "</b><br>" + wrap(pkg.about())
              + "<br><br>" + Text.t("Download") + ": " + Packages.mb(pkg.size())
              + (pkg.unpacked() > 0 ? ", " + Text.t("installed") + ": " + Packages.mb(pkg.unpacked()) : "")
              + "<br>" + Text.t("From") + ": " + Packages.repo()
              + "<br>" + Text.t("Into") + ": " + Packages.dir(pkg.id()) + "</html>",
          Text.t("Install %s", pkg.name()),
          javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
      if (a != javax.swing.JOptionPane.OK_OPTION) return null;
    }
    // A failed or cancelled install gives null. Otherwise the tool is looked up again, so the path
    // comes from the freshly unpacked folder.
    if (!runInstall(parent, java.util.List.of(pkg))) return null;
    return Bundled.tool(t.folder, t.exe);
  }

  /**
   * Installs one package by id after asking. Declining counts as success only
   * when the same version is already installed.
   */
  static boolean installPackage(java.awt.Component parent, String id) {
    java.util.List<Packages.Pkg> idx = fetchWithDialog(parent);
    if (idx == null) return false;
    Packages.Pkg pkg = null;
    // Unlike installTool, this lookup does not filter on availability, so an id that is listed but
    // not offered for this platform still gets the message below.
    for (Packages.Pkg p : idx) if (p.id().equals(id)) pkg = p;
    if (pkg == null || !pkg.available()) {
      javax.swing.JOptionPane.showMessageDialog(parent,
          Text.t("%s has no package %s for this computer (%s).",
              Packages.repo(), id, Packages.platform()),
          Text.t("Packages"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    String have = Packages.installed().get(pkg.id());
    String q = pkg.version().equals(have)
        ? "<html>" + pkg.name() + " " + have + " " + Text.t("is installed.")
            + "<br><br>" + Text.t("Install it again?") + "</html>"
        : "<html><b>" + pkg.name() + " " + pkg.version() + "</b><br>" + wrap(pkg.about())
            + "<br><br>" + Text.t("Download") + ": " + Packages.mb(pkg.size())
            + (pkg.unpacked() > 0 ? ", " + Text.t("installed") + ": " + Packages.mb(pkg.unpacked()) : "")
            + "<br>" + Text.t("From") + ": " + Packages.repo()
            + "<br>" + Text.t("Into") + ": " + Packages.dir(pkg.id()) + "</html>";
    int a = javax.swing.JOptionPane.showConfirmDialog(parent, q,
        Text.t("Install %s", pkg.name()), javax.swing.JOptionPane.OK_CANCEL_OPTION,
        javax.swing.JOptionPane.QUESTION_MESSAGE);
    // Cancel counts as success only when the installed version equals the server's. For example,
    // server 1.2 with 1.2 installed returns true; with 1.1 installed, or nothing installed, it
    // returns false.
    if (a != javax.swing.JOptionPane.OK_OPTION) return pkg.version().equals(have);
    return runInstall(parent, java.util.List.of(pkg));
  }

  /** The index from the server, with a small window for the moment it takes. */
  private static java.util.List<Packages.Pkg> fetchWithDialog(java.awt.Component parent) {
    // A null parent gives a dialog without an owner.
    java.awt.Window owner = owner(parent);
    // The dialog is application modal, so setVisible below blocks the caller until done() disposes
    // it, while the event loop keeps running the worker's callback.
    javax.swing.JDialog d = new javax.swing.JDialog(owner, Text.t("Packages"),
        java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    javax.swing.JProgressBar bar = new javax.swing.JProgressBar();
    bar.setIndeterminate(true);
    javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.BorderLayout(0, 8));
    p.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 16, 14, 16));
    p.add(new javax.swing.JLabel(Text.t("Asking %s what is available...",
        Packages.repo())), java.awt.BorderLayout.NORTH);
    p.add(bar, java.awt.BorderLayout.CENTER);
    d.setContentPane(p);
    d.pack();
    d.setLocationRelativeTo(parent);
    // A single slot written by done() on the event thread. It holds either the fetched list or a
    // Throwable, so the code after setVisible can tell the two apart by type.
    Object[] result = new Object[1];
    javax.swing.SwingWorker<java.util.List<Packages.Pkg>, Void> w =
        new javax.swing.SwingWorker<>() {
      @Override protected java.util.List<Packages.Pkg> doInBackground() throws Exception {
        return Packages.fetchIndex();
      }
      @Override protected void done() {
        d.dispose();
        // get() wraps a failure of doInBackground in an ExecutionException; the cause is unwrapped
        // so the message shown is the server's own.
        try { result[0] = get(); } catch (Exception e) {
          result[0] = e.getCause() == null ? e : e.getCause();
        }
      }
    };
    // The worker starts before setVisible, which blocks here until done() disposes the dialog.
    w.execute();
    d.setVisible(true);
    if (result[0] instanceof Throwable t) {
      // A failed fetch clears the shared list, so served answers false until a later fetch
      // succeeds.
      lastIndex = null;
      javax.swing.JOptionPane.showMessageDialog(parent,
          "<html>" + Text.t("The package server could not be reached:") + "<br>"
              + wrap(String.valueOf(t.getMessage())) + "</html>",
          Text.t("Packages"), javax.swing.JOptionPane.WARNING_MESSAGE);
      return null;
    }
    // The cast is unchecked because the slot is an Object array; the only other value placed there
    // is the list returned by get().
    @SuppressWarnings("unchecked")
    java.util.List<Packages.Pkg> idx = (java.util.List<Packages.Pkg>) result[0];
    lastIndex = idx;
    return idx;
  }

  /**
   * The window. {@code welcome} changes the words and also ticks the
   * recommended packages that are not installed yet.
   */
  static void show(java.awt.Component parent, boolean welcome) {
    java.awt.Window owner = owner(parent);
    javax.swing.JDialog d = new javax.swing.JDialog(owner,
        welcome ? Text.t("Welcome to EVIA Paradigma") : Text.t("Packages and Updates"),
        java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    AppIcon.apply(d);

    // Ticks are kept by package id in the model, so they survive a refresh of the rows.
    Model model = new Model();
    javax.swing.JTable table = new javax.swing.JTable(model);
    table.setRowHeight(table.getRowHeight() + 6);
    table.setFillsViewportHeight(true);
    // Column 0 holds the tick box and stays narrow; columns 1 and 2 hold the name and the group.
    table.getColumnModel().getColumn(0).setMaxWidth(36);
    table.getColumnModel().getColumn(1).setPreferredWidth(200);
    table.getColumnModel().getColumn(2).setPreferredWidth(190);

    javax.swing.JTextArea about = new javax.swing.JTextArea(3, 60);
    about.setEditable(false);
    about.setLineWrap(true);
    about.setWrapStyleWord(true);
    about.setOpaque(false);
    table.getSelectionModel().addListSelectionListener(e -> {
      int r = table.getSelectedRow();
      // The area under the table shows the about text of the selected row, or nothing when no row
      // is selected.
      about.setText(r < 0 ? "" : model.rows.get(r).about());
    });

    javax.swing.JLabel status = new javax.swing.JLabel(
        Text.t("Asking %s what is available...", Packages.repo()));
    // The range 0 to 1000 matches the per-mille values the Worker publishes, so 1000 is a full
    // bar.
    javax.swing.JProgressBar bar = new javax.swing.JProgressBar(0, 1000);
    bar.setIndeterminate(true);

    javax.swing.JButton updates = new javax.swing.JButton(Text.t("Select Updates"));
    javax.swing.JButton install = new javax.swing.JButton(Text.t("Install / Update"));
    javax.swing.JButton remove = new javax.swing.JButton(Text.t("Remove"));
    javax.swing.JButton restart = new javax.swing.JButton(Text.t("Restart Now"));
    // Stays hidden until a batch installs the program's own package and a restart is possible.
    restart.setVisible(false);
    javax.swing.JButton close = new javax.swing.JButton(welcome ? Text.t("Later") : Text.t("Close"));
    // The three actions stay off until the fetch answers and refreshButtons decides.
    install.setEnabled(false);
    updates.setEnabled(false);
    remove.setEnabled(false);

    String intro = welcome
        ? "<html>" + Text.t("<b>Choose the toolchains for your boards.</b> They are downloaded from the EVIA server and kept up to date here; nothing else needs to be installed. You can come back any time: Settings, Packages and Updates.") + "</html>"
        : "<html>" + Text.t("From") + " <b>" + Packages.repo() + "</b>, " + Text.t("for") + " "
            + Packages.platform() + ". " + Text.t("Installed into") + " " + Packages.home() + "</html>";
    javax.swing.JPanel top = new javax.swing.JPanel(new java.awt.BorderLayout());
    top.add(new javax.swing.JLabel(intro), java.awt.BorderLayout.CENTER);
    javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.BorderLayout(0, 8));
    p.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 14, 10, 14));
    p.add(top, java.awt.BorderLayout.NORTH);
    javax.swing.JPanel mid = new javax.swing.JPanel(new java.awt.BorderLayout(0, 6));
    mid.add(new javax.swing.JScrollPane(table), java.awt.BorderLayout.CENTER);
    mid.add(about, java.awt.BorderLayout.SOUTH);
    p.add(mid, java.awt.BorderLayout.CENTER);

    javax.swing.JPanel south = new javax.swing.JPanel(new java.awt.BorderLayout(0, 6));
    javax.swing.JPanel prog = new javax.swing.JPanel(new java.awt.BorderLayout(0, 2));
    prog.add(status, java.awt.BorderLayout.NORTH);
    prog.add(bar, java.awt.BorderLayout.CENTER);
    south.add(prog, java.awt.BorderLayout.NORTH);
    javax.swing.JPanel buttons = new javax.swing.JPanel(
        new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 6, 0));
    buttons.add(updates);
    buttons.add(remove);
    buttons.add(install);
    buttons.add(restart);
    buttons.add(close);
    south.add(buttons, java.awt.BorderLayout.SOUTH);
    p.add(south, java.awt.BorderLayout.SOUTH);
    d.setContentPane(p);
    d.setSize(860, 520);
    d.setLocationRelativeTo(parent);

    // Works out from the table state which buttons can be used. It runs on every model change and
    // selection change, after the fetch, and again when a batch ends.
    Runnable refreshButtons = () -> {
      // While a batch installs, nothing else can start; its end runs this again.
      boolean idle = !(close.getClientProperty("worker") instanceof Worker wk && !wk.isDone());
      boolean any = !model.checked.isEmpty();
      install.setEnabled(idle && any);
      updates.setEnabled(idle && model.rows.stream().anyMatch(Packages::hasUpdate));
      int r = table.getSelectedRow();
      // Remove needs a selected row that is not the program itself and whose id is in the
      // installed map.
      remove.setEnabled(idle && r >= 0 && !model.rows.get(r).app()
          && Packages.installed().containsKey(model.rows.get(r).id()));
    };
    model.addTableModelListener(e -> refreshButtons.run());
    table.getSelectionModel().addListSelectionListener(e -> refreshButtons.run());

    // One fetch when the window opens; updates are ticked, and on the welcome
    // also the recommended packages that are not installed yet.
    new javax.swing.SwingWorker<java.util.List<Packages.Pkg>, Void>() {
      @Override protected java.util.List<Packages.Pkg> doInBackground() throws Exception {
        return Packages.fetchIndex();
      }
      @Override protected void done() {
        bar.setIndeterminate(false);
        try {
          java.util.List<Packages.Pkg> idx = get();
          // The list is shared with served and the install lookups, even though this window keeps
          // its own copy in the model.
          lastIndex = idx;
          model.set(idx);
          for (Packages.Pkg pk : idx) {
            // Ticks every package with an update. On the welcome it also ticks each recommended,
            // available package that is not installed and is not the program itself; a recommended
            // toolchain missing from the installed map is ticked only when welcome is true.
            if (Packages.hasUpdate(pk)
                || (welcome && pk.recommended() && !Packages.installed().containsKey(pk.id()) && !pk.app() && pk.available()))
              model.checked.add(pk.id());
          }
          // A single refresh after all the ticks; it also rereads the installed map in the model
          // and, through the listener, the buttons.
          model.fireTableDataChanged();
          long n = idx.stream().filter(Packages::hasUpdate).count();
          status.setText(n > 0 ? Text.t("%d updates are available.", n)
              : Text.t("Everything installed is up to date."));
        } catch (Exception e) {
          Throwable c = e.getCause() == null ? e : e.getCause();
          // The server's message is escaped, because the label renders this text as HTML.
          status.setText("<html><font color='#c0392b'>" + Text.t("The package server could not be reached:")
              + " " + esc(String.valueOf(c.getMessage())) + "</font></html>");
        }
        // Runs on failure too, so the buttons reflect an empty table.
        refreshButtons.run();
      }
    }.execute();
    updates.addActionListener(e -> {
      // Adds to the existing ticks and does not clear any of them.
      for (Packages.Pkg pk : model.rows) if (Packages.hasUpdate(pk)) model.checked.add(pk.id());
      model.fireTableDataChanged();
    });
    remove.addActionListener(e -> {
      int r = table.getSelectedRow();
      if (r < 0) return;
      Packages.Pkg pk = model.rows.get(r);
      // Nothing is removed unless the answer is OK.
      if (javax.swing.JOptionPane.showConfirmDialog(d, Text.t("Remove %s from this computer?", pk.name()),
          Text.t("Remove"), javax.swing.JOptionPane.OK_CANCEL_OPTION) != javax.swing.JOptionPane.OK_OPTION) return;
      try {
        Packages.remove(pk.id());
        status.setText(Text.t("%s was removed.", pk.name()));
        // Other parts of the program are told only after a removal that succeeded.
        Settings.changed();
      } catch (Exception ex) {
        status.setText(Text.t("Could not remove %s: %s", pk.name(), String.valueOf(ex.getMessage())));
      }
      // Runs on success and on failure, so the Installed column and the buttons show the current
      // state.
      model.fireTableDataChanged();
    });

    install.addActionListener(e -> {
      // Only ticked rows that are available go into the batch, in table order.
      java.util.List<Packages.Pkg> todo = new ArrayList<>();
      for (Packages.Pkg pk : model.rows)
        if (model.checked.contains(pk.id()) && pk.available()) todo.add(pk);
      if (todo.isEmpty()) return;
      // refreshButtons also keeps these off for as long as the worker stored on the close button
      // is not done.
      install.setEnabled(false);
      remove.setEnabled(false);
      updates.setEnabled(false);
      // While the batch runs, the close button cancels instead of closing.
      close.setText(Text.t("Cancel"));
      // The close button sets this flag; the Worker reads it before each package and, through
      // Progress.cancelled, during one.
      boolean[] cancel = { false };
      // The callback runs from the Worker's done on the event thread and receives the ids that
      // installed.
      Worker w = new Worker(todo, status, bar, cancel, done -> {
        close.setText(Text.t("Close"));
        model.checked.clear();
        model.fireTableDataChanged();
        // When the program's own package, id app, was installed, a restart is offered only if the
        // launcher path is known.
        if (done.contains("app")) {
          restart.setVisible(Restart.possible());
          status.setText(Text.t("EVIA Paradigma %s is installed: it starts the next time.",
              Packages.installed().get("app")) + (Restart.possible() ? " " + Text.t("Restart now?") : ""));
        }
        Settings.changed();
      });
      // Stored on the close button so that its listener and refreshButtons can find the running
      // batch and its flag.
      close.putClientProperty("worker", w);
      close.putClientProperty("cancel", cancel);
      w.execute();
    });
    close.addActionListener(e -> {
      Object w = close.getClientProperty("worker");
      // While a batch runs, a click only raises the cancel flag; the window stays open until the
      // batch is done.
      if (w instanceof Worker wk && !wk.isDone()) {
        ((boolean[]) close.getClientProperty("cancel"))[0] = true;
        status.setText(Text.t("Cancelling..."));
      } else d.dispose();
    });
    Toolchains.closeBoxClicks(d, close);
    restart.addActionListener(e -> Restart.now(d));
    d.setVisible(true);
  }

  /** Installs a short list with progress; false when it was cancelled or one failed. */
  private static boolean runInstall(java.awt.Component parent, java.util.List<Packages.Pkg> todo) {
    java.awt.Window owner = owner(parent);
    javax.swing.JDialog d = new javax.swing.JDialog(owner, Text.t("Packages"),
        java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    AppIcon.apply(d);
    javax.swing.JLabel status = new javax.swing.JLabel(" ");
    javax.swing.JProgressBar bar = new javax.swing.JProgressBar(0, 1000);
    bar.setStringPainted(true);
    javax.swing.JButton cancel = new javax.swing.JButton(Text.t("Cancel"));
    javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.BorderLayout(0, 8));
    p.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 16, 12, 16));
    p.add(status, java.awt.BorderLayout.NORTH);
    p.add(bar, java.awt.BorderLayout.CENTER);
    javax.swing.JPanel s = new javax.swing.JPanel(
        new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
    s.add(cancel);
    p.add(s, java.awt.BorderLayout.SOUTH);
    d.setContentPane(p);
    d.setSize(560, 150);
    d.setLocationRelativeTo(parent);
    // stop is the Worker's cancel flag; ok carries the outcome out of the callback to after the
    // modal dialog returns.
    boolean[] stop = { false };
    boolean[] ok = { false };
    Worker w = new Worker(todo, status, bar, stop, done -> {
      // Success only when every package in the list reached done. For example, 2 of 2 closes the
      // dialog at once, while 1 of 2 leaves it open with the error and a Close button.
      ok[0] = done.size() == todo.size();
      if (ok[0]) d.dispose();
      else cancel.setText(Text.t("Close"));
    });
    cancel.addActionListener(e -> {
      // Before the end the button only asks the Worker to stop; after the end it closes the
      // dialog.
      if (w.isDone()) d.dispose();
      else stop[0] = true;
    });
    Toolchains.closeBoxClicks(d, cancel);
    w.execute();
    // Blocks until the dialog is disposed, either by success or by the Close button.
    d.setVisible(true);
    if (ok[0]) Settings.changed();
    return ok[0];
  }

  /** Installs in the background, one package after the other, and reports back. */
  private static final class Worker extends javax.swing.SwingWorker<java.util.Set<String>, Object[]> {
    private final java.util.List<Packages.Pkg> todo;
    private final javax.swing.JLabel status;
    private final javax.swing.JProgressBar bar;
    /**
     * The same array the caller's button writes, read on the worker thread.
     */
    private final boolean[] cancel;
    private final java.util.function.Consumer<java.util.Set<String>> after;
    /**
     * Filled on the worker thread during installs and read in done on the event thread.
     */
    private final java.util.List<String> errors = new ArrayList<>();

    Worker(java.util.List<Packages.Pkg> todo, javax.swing.JLabel status,
        javax.swing.JProgressBar bar, boolean[] cancel,
        java.util.function.Consumer<java.util.Set<String>> after) {
      this.todo = todo;
      this.status = status;
      this.bar = bar;
      this.cancel = cancel;
      this.after = after;
    }

    @Override protected java.util.Set<String> doInBackground() {
      java.util.Set<String> done = new java.util.HashSet<>();
      for (Packages.Pkg pk : todo) {
        // A cancel is checked before each package. A package whose install throws is recorded in
        // errors, and the loop goes on with the next one.
        if (cancel[0]) break;
        try {
          Packages.install(pk, new Packages.Progress() {
            @Override public void report(String text, long d, long total) {
              // Per-mille of the bytes: 3,000,000 of 12,000,000 gives 3,000,000 * 1000 /
              // 12,000,000 = 250. An unknown total gives -1, which is shown as an indeterminate
              // bar.
              publish(new Object[] { text, total > 0 ? (int) (d * 1000 / total) : -1 });
            }
            @Override public boolean cancelled() { return cancel[0]; }
          });
          // An id is added only when install returns normally.
          done.add(pk.id());
        } catch (Exception e) {
          errors.add(pk.name() + ": " + e.getMessage());
        }
      }
      return done;
    }
    @Override protected void process(java.util.List<Object[]> chunks) {
      // Several publishes can arrive in one call on the event thread; only the newest one is
      // shown.
      Object[] last = chunks.get(chunks.size() - 1);
      status.setText((String) last[0]);
      int v = (Integer) last[1];
      bar.setIndeterminate(v < 0);
      if (v >= 0) {
        bar.setValue(v);
        // Per-mille becomes percent by integer division, so 250 shows "25 %".
        bar.setString((v / 10) + " %");
      }
    }
    @Override protected void done() {
      bar.setIndeterminate(false);
      java.util.Set<String> done;
      try { done = get(); } catch (Exception e) {
        done = java.util.Set.of();
        errors.add(String.valueOf(e.getMessage()));
      }
      // The bar is full only when every package finished; otherwise it is empty, with a count such
      // as "1 / 2".
      bar.setValue(done.size() == todo.size() ? 1000 : 0);
      bar.setString(done.size() + " / " + todo.size());
      // Errors take precedence over the cancel message. Without either, every name in the batch is
      // listed as installed.
      if (errors.isEmpty()) status.setText(cancel[0] ? Text.t("Cancelled.")
          : Text.t("Installed: %s.",
              String.join(", ", todo.stream().map(Packages.Pkg::name).toList())));
      else status.setText("<html><font color='#c0392b'>"
          + esc(String.join("; ", errors)) + "</font></html>");
      // The callback runs after the bar and status are set, with the ids that installed.
      after.accept(done);
    }
  }

  /**
   * Table model over the fetched packages: rows in server order, ticks by id, and a snapshot of
   * the installed versions.
   */
  private static final class Model extends javax.swing.table.AbstractTableModel {
    final java.util.List<Packages.Pkg> rows = new ArrayList<>();
    final java.util.Set<String> checked = new java.util.HashSet<>();
    /**
     * The snapshot is reread on each full refresh, so the Installed column follows installs and
     * removals; row updates from ticking reuse it.
     */
    private java.util.Map<String, String> installed = java.util.Map.of();
    void set(java.util.List<Packages.Pkg> idx) { rows.clear(); rows.addAll(idx); fireTableDataChanged(); }
    @Override public void fireTableDataChanged() {
      installed = Packages.installed();
      super.fireTableDataChanged();
    }
    @Override public int getRowCount() { return rows.size(); }
    @Override public int getColumnCount() { return 6; }
    @Override public String getColumnName(int c) {
      return switch (c) {
        case 0 -> "";
        case 1 -> Text.t("Package");
        case 2 -> Text.t("For");
        case 3 -> Text.t("Installed");
        case 4 -> Text.t("Available");
        default -> Text.t("Download");
      };
    }
    @Override public Class<?> getColumnClass(int c) { return c == 0 ? Boolean.class : String.class; }
    @Override public boolean isCellEditable(int r, int c) {
      // Only the tick column can be edited, and only for available packages; the program's own row
      // can be ticked only while it has an update.
      return c == 0 && rows.get(r).available() && (!rows.get(r).app() || Packages.hasUpdate(rows.get(r)));
    }
    @Override public Object getValueAt(int r, int c) {
      Packages.Pkg p = rows.get(r);
      return switch (c) {
        case 0 -> checked.contains(p.id());
        case 1 -> p.name();
        case 2 -> p.group();
        // The program's row shows the running version, marked as installer when the installed map
        // has no entry for it.
        case 3 -> p.app()
            ? Packages.runningVersion()
                + (installed.containsKey(p.id()) ? "" : " (" + Text.t("installer") + ")")
            : installed.getOrDefault(p.id(), "-");
        // A trailing star marks a row for which Packages.hasUpdate is true.
        case 4 -> p.available() ? p.version() + (Packages.hasUpdate(p) ? "  *" : "")
            : Text.t("not for %s", Packages.platform());
        default -> p.available() ? Packages.mb(p.size()) : "";
      };
    }
    @Override public void setValueAt(Object v, int r, int c) {
      if (c != 0) return;
      // Any value other than TRUE, including null, removes the tick.
      if (Boolean.TRUE.equals(v)) checked.add(rows.get(r).id()); else checked.remove(rows.get(r).id());
      fireTableRowsUpdated(r, r);
    }
  }

  /**
   * Asks in the background, at most every 20 hours, whether something newer is
   * on the server, and hands a notice to {@code notice} on the event thread.
   * What is found is only offered, never downloaded here.
   */
  static void checkInBackground(java.util.function.Consumer<String> notice) {
    java.util.prefs.Preferences prefs =
        java.util.prefs.Preferences.userNodeForPackage(PackagesDialog.class);
    long last = prefs.getLong("updatesChecked", 0);
    long now = System.currentTimeMillis();
    // Skips when the last successful check is less than 20 hours old: 20 * 3600 * 1000 =
    // 72,000,000 ms, so a check 19 hours ago means no check now. A system property turns the check
    // off.
    if (now - last < 20 * 3600 * 1000L || Boolean.getBoolean("evia.noUpdateCheck")) return;
    Thread t = new Thread(() -> {
      try {
        java.util.List<Packages.Pkg> idx = Packages.fetchIndex();
        lastIndex = idx;
        // The time is stored only after a fetch succeeds, so after a failure the next call tries
        // again.
        prefs.putLong("updatesChecked", now);
        java.util.List<String> names = idx.stream().filter(Packages::hasUpdate)
            .map(p -> p.name() + " " + p.version()).toList();
        // The notice is handed to the event thread because the consumer may touch Swing.
        if (!names.isEmpty())
          javax.swing.SwingUtilities.invokeLater(() -> notice.accept(Text.t(
              "Updates are available: %s. Settings, Packages and Updates installs them.",
              String.join(", ", names))));
      } catch (Exception ignoredNoNetwork) {
        // no answer from the server: nothing to report
      }
    }, "evia-update-check");
    // A daemon thread does not keep the program running if it exits during the check.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Whether the welcome is due, and marking it done in the same breath. Only
   * the installed program asks at all, unless it is turned off.
   */
  static boolean welcomeDue() {
    java.util.prefs.Preferences prefs =
        java.util.prefs.Preferences.userNodeForPackage(PackagesDialog.class);
    // The jpackage launcher sets this property, so a run without the launcher never gets the
    // welcome.
    if (System.getProperty("jpackage.app-path") == null || Boolean.getBoolean("evia.noWelcome"))
      return false;
    if (prefs.getBoolean("welcomeShown", false)) return false;
    // The flag is set before the window opens, so the welcome comes once, even when it is left
    // with Later.
    prefs.putBoolean("welcomeShown", true);
    return true;
  }

  /**
   * Restarts the installed program through its launcher. Each main window is
   * asked first whether its unsaved changes may be discarded.
   */
  static final class Restart {
    private Restart() {}

    static boolean possible() {
      return System.getProperty("jpackage.app-path") != null;
    }

    static void now(java.awt.Component parent) {
      String launcher = System.getProperty("jpackage.app-path");
      if (launcher == null) return;
      // If any main window refuses to discard its changes, the restart stops before anything is
      // started.
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w instanceof MainFrame f && !f.confirmDiscardForRestart()) return;
      try {
        new ProcessBuilder(launcher).start();
        // The new instance is started first and this one exits only after that; if the start
        // throws, the program keeps running and shows the message below.
        System.exit(0);
      } catch (Exception e) {
        javax.swing.JOptionPane.showMessageDialog(parent,
            Text.t("Could not restart: %s. Close and open EVIA Paradigma again.", String.valueOf(e.getMessage())),
            Text.t("Restart"), javax.swing.JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  private static java.awt.Window owner(java.awt.Component parent) {
    // Returns the parent itself when it is a window, otherwise its window ancestor.
    return parent == null ? null
        : (parent instanceof java.awt.Window w ? w : javax.swing.SwingUtilities.getWindowAncestor(parent));
  }

  /**
   * The & is replaced first, so the & in the inserted &lt; is not escaped a second time.
   */
  private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }
  /**
   * Escapes the text and limits it to a fixed width inside the HTML of a message box.
   */
  private static String wrap(String s) { return "<div style='width:430px'>" + esc(s) + "</div>"; }
}
