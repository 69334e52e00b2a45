/*
 * Runs one repository through init, commit, push to a local bare remote, a second clone's commit
 * and push, and a pull back into the first folder, checking status, upstream and log along the
 * way.
 */
package evia.paradigma;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Git panel's steps, through GitService: init, commit, connect, push, pull, history. Needs git (Debian: git). */
class GitPanelTest {

    @Test
    void aCommitMadeInAnotherCloneArrivesWithPull(@TempDir Path tmp) throws Exception {
        Assumptions.assumeTrue(GitService.available(), "git is not installed");
        Path dir = Files.createDirectory(tmp.resolve("project"));
        Path remote = Files.createDirectory(tmp.resolve("remote.git"));
        assertFalse(GitService.isRepo(dir));
        GitService.init(dir);
        assertTrue(GitService.isRepo(dir));
        // A new repository starts on the branch main.
        assertEquals("main", GitService.branch(dir));
        // A local identity lets commits work even where git has no global user set.
        GitService.setLocalConfig(dir, "user.name", "Ana");
        GitService.setLocalConfig(dir, "user.email", "ana@example.org");
        Files.writeString(dir.resolve("app.evia"), "one\n");
        // An untracked file shows in short form with "??".
        assertEquals("?? app.evia", GitService.status(dir));
        GitService.commitAll(dir, "First version");
        assertEquals("", GitService.status(dir));

        // The bare remote also starts on main, so the first push goes to a branch of the same
        // name.
        assertTrue(GitService.run(remote, "init", "--bare", "-b", "main").ok());
        GitService.setRemote(dir, remote.toString());
        assertFalse(GitService.hasUpstream(dir));
        GitService.push(dir);
        // The first push sets the upstream that later pulls follow.
        assertTrue(GitService.hasUpstream(dir));

        // Someone else clones, changes the program and pushes.
        assertTrue(GitService.run(tmp, "clone", remote.toString(), "other").ok());
        Path other = tmp.resolve("other");
        GitService.setLocalConfig(other, "user.name", "Bob");
        GitService.setLocalConfig(other, "user.email", "bob@example.org");
        Files.writeString(other.resolve("app.evia"), "two\n");
        GitService.commitAll(other, "Second version");
        GitService.push(other);

        GitService.pull(dir);
        assertEquals("two\n", Files.readString(dir.resolve("app.evia")));
        String log = GitService.log(dir);
        // Each log line shows the author, two spaces, then the commit message.
        assertTrue(log.contains("Bob  Second version") && log.contains("Ana  First version"), log);
        // A remote that is a local path has no web address.
        assertNull(GitService.webUrl(GitService.remoteUrl(dir)));
    }
}
