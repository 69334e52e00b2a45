package evia.paradigma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thin wrapper around the {@code git} command line. Every command is run through
 * {@code ProcessBuilder}.
 */
final class GitService {
    private GitService() {}

    private static String cached;

    /** The {@code git} executable, or {@code null} if none is installed/runnable. */
    static synchronized String git() {
        // An empty cached value means no candidate worked. Both outcomes are remembered, so the
        // probe runs at most once per JVM, and the empty value is returned as null.
        if (cached != null) return cached.isEmpty() ? null : cached;
        String override = System.getProperty("evia.git");
        List<String> candidates = new ArrayList<>();
        // The evia.git system property is tried first, so it wins over PATH and the fixed install
        // locations.
        if (override != null) candidates.add(override);
        candidates.add("git"); // PATH
        if (ExternalEditor.WINDOWS) {
            for (String base : new String[] {
                System.getenv("ProgramFiles"),
                System.getenv("ProgramFiles(x86)"),
                System.getenv("LOCALAPPDATA") == null ? null : System.getenv("LOCALAPPDATA") + "\\Programs",
            }) {
                if (base != null) candidates.add(base + "\\Git\\cmd\\git.exe");
            }
        } else {
            candidates.add("/usr/bin/git");
            candidates.add("/opt/homebrew/bin/git");
            candidates.add("/usr/local/bin/git");
        }
        for (String c : candidates) {
            try {
                Process p = new ProcessBuilder(c, "--version").redirectErrorStream(true).start();
                // The output is drained before waiting, so a full pipe cannot stall the version
                // check.
                p.getInputStream().readAllBytes();
                // A candidate counts only if it starts, exits within 20 s and returns 0. A failure
                // to start moves on to the next candidate; an interrupt stops the search, keeping
                // the interrupt for the caller and caching nothing.
                if (p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    cached = c;
                    return c;
                }
            } catch (IOException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        cached = "";
        return null;
    }

    static boolean available() {
        return git() != null;
    }

    record Result(int code, String output) {
        boolean ok() {
            return code == 0;
        }
    }

    /**
     * Run {@code git <args>} with {@code dir} as working directory. Prompting is disabled so a
     * credential problem fails fast instead of hanging the UI on a terminal prompt.
     */
    static Result run(Path dir, String... args) throws IOException {
        return run(dir, 600, args);
    }

    static Result run(Path dir, int timeoutSeconds, String... args) throws IOException {
        String git = git();
        if (git == null) throw new IOException("git is not installed (https://git-scm.com/downloads)");
        List<String> cmd = new ArrayList<>();
        cmd.add(git);
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        pb.environment().put("GIT_EDITOR", "true");        // never open an editor
        pb.environment().putIfAbsent("LC_ALL", "C");       // stable, parseable output
        Process p = pb.start();
        // With stdin closed, anything git tries to read sees end of input at once instead of
        // waiting.
        p.getOutputStream().close();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output, with stderr merged in, is copied on a separate thread while this one waits. A
        // child blocked on a full pipe would otherwise never exit.
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                in.transferTo(buf);
            } catch (IOException ignored) { }
        });
        reader.start();
        try {
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                // args must hold at least the subcommand, which names the command in this message.
                throw new IOException("git " + args[0] + " did not finish in " + timeoutSeconds + " s");
            }
            // The join is bounded at 2 s. Output the reader has not copied by then is missing from
            // the Result.
            reader.join(2000);
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        // The output is stripped, so callers can test trailing text without worrying about
        // newlines.
        return new Result(p.exitValue(), buf.toString(StandardCharsets.UTF_8).strip());
    }

    private static Result check(Result r, String what) throws IOException {
        if (!r.ok()) throw new IOException(what + " failed:\n" + r.output());
        return r;
    }

    static boolean isRepo(Path dir) {
        try {
            Result r = run(dir, 30, "rev-parse", "--is-inside-work-tree");
            // Outside a work tree git exits non-zero, and a missing git throws. Both end as false.
            return r.ok() && r.output().endsWith("true");
        } catch (IOException e) {
            return false;
        }
    }

    static void init(Path dir) throws IOException {
        // fall back to a plain init + symbolic-ref if -b is not understood
        Result r = run(dir, 60, "init", "-b", "main");
        // A non-zero exit here leads to a plain init, followed by pointing HEAD at main, so both
        // paths start on main.
        if (!r.ok()) {
            check(run(dir, 60, "init"), "git init");
            check(run(dir, 60, "symbolic-ref", "HEAD", "refs/heads/main"), "git symbolic-ref");
        }
    }

    // ---- identity ---------------------------------------------------------------------------

    /** The value git would use: looks through local, global and system config. "" when unset. */
    static String config(Path dir, String key) throws IOException {
        Result r = run(dir, 30, "config", "--get", key);
        // git config --get exits non-zero for an unset key, which maps to "".
        return r.ok() ? r.output() : "";
    }

    static void setLocalConfig(Path dir, String key, String value) throws IOException {
        // With no scope flag, git writes the repository's own config.
        check(run(dir, 30, "config", key, value), "git config");
    }

    /** True iff user.name and user.email resolve to something other than empty. */
    static boolean hasIdentity(Path dir) throws IOException {
        return !config(dir, "user.name").isEmpty() && !config(dir, "user.email").isEmpty();
    }

    // ---- working tree -----------------------------------------------------------------------

    /** Short status: one line per changed file, empty when the tree is clean. */
    static String status(Path dir) throws IOException {
        return check(run(dir, 60, "status", "--short", "--untracked-files=all"), "git status").output();
    }

    static String branch(Path dir) throws IOException {
        Result r = run(dir, 30, "rev-parse", "--abbrev-ref", "HEAD");
        // When rev-parse fails, the answer falls back to "main", the name init gives the branch.
        return r.ok() ? r.output() : "main";
    }

    /** Stage everything (new, modified and deleted) and commit. Returns git's output. */
    static String commitAll(Path dir, String message) throws IOException {
        check(run(dir, 120, "add", "-A"), "git add");
        // The message reaches git through a UTF-8 file rather than the command line. The finally
        // removes the file whether or not the commit succeeds.
        Path msg = Files.createTempFile("evia-commit", ".txt");
        try {
            Files.writeString(msg, message, StandardCharsets.UTF_8);
            return check(run(dir, 120, "commit", "-F", msg.toString()), "git commit").output();
        } finally {
            Files.deleteIfExists(msg);
        }
    }

    // ---- hosting ----------------------------------------------------------------------------

    static String remoteUrl(Path dir) throws IOException {
        Result r = run(dir, 30, "remote", "get-url", "origin");
        return r.ok() ? r.output() : "";
    }

    /** Add or replace the {@code origin} remote. */
    static void setRemote(Path dir, String url) throws IOException {
        // get-url fails when origin does not exist, which selects add over set-url.
        if (remoteUrl(dir).isEmpty()) {
            check(run(dir, 30, "remote", "add", "origin", url), "git remote add");
        } else {
            check(run(dir, 30, "remote", "set-url", "origin", url), "git remote set-url");
        }
    }

    /** True once the current branch tracks an upstream. */
    static boolean hasUpstream(Path dir) throws IOException {
        // Only the exit code matters: @{u} fails to resolve when no upstream is configured.
        return run(dir, 30, "rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}").ok();
    }

    static String push(Path dir) throws IOException {
        // The first push uses -u so the branch gains an upstream and later pushes take the short
        // form. Both forms use the 600 s default.
        Result r = hasUpstream(dir)
                ? run(dir, "push")
                : run(dir, "push", "-u", "origin", "HEAD");
        return check(r, "git push").output();
    }

    /** Fast-forward only: never silently merges or overwrites a diverged history. */
    static String pull(Path dir) throws IOException {
        Result r = hasUpstream(dir)
                ? run(dir, "pull", "--ff-only")
                : run(dir, "pull", "--ff-only", "origin", branch(dir));
        return check(r, "git pull").output();
    }

    static String log(Path dir) throws IOException {
        // Lists at most the 100 newest commits. In a repository with no commits git fails, and the
        // placeholder is shown instead.
        Result r = run(dir, 60, "log", "--date=short",
                "--pretty=format:%h  %ad  %an  %s", "-n", "100");
        return r.ok() ? r.output() : "(no commits yet)";
    }

    // ---- remote URLs ------------------------------------------------------------------------

    private static final Pattern GITHUB =
            Pattern.compile("^(?:https?://(?:[^@/]+@)?github\\.com/|git@github\\.com:|ssh://git@github\\.com/)"
                    + "([^/]+)/(.+?)(?:\\.git)?/?$");

    /** The GitHub page for a remote URL, or {@code null} for non-GitHub hosts. */
    static String webUrl(String remote) {
        Matcher m = GITHUB.matcher(remote.trim());
        return m.matches() ? "https://github.com/" + m.group(1) + "/" + m.group(2) : null;
    }

    /**
     * Accept the usual spellings of a GitHub remote and return one {@code git} understands:
     * a bare {@code owner/repo}, the repo's web URL, {@code git@github.com:owner/repo.git}, or an
     * already complete remote such as {@code https://github.com/owner/repo.git}.
     */
    static String normalizeRemote(String text) {
        String s = text.trim();
        if (s.matches("[A-Za-z0-9-]+/[A-Za-z0-9._-]+")) {
            return "https://github.com/" + s.replaceFirst("\\.git$", "") + ".git";
        }
        String web = webUrl(s);
        // Only http(s) forms are rewritten. ssh, scp-style and non-GitHub remotes come back as
        // typed.
        if (web != null && s.startsWith("http")) return web + ".git";
        return s;
    }
}
