/*
 * Each job of the client run as main runs it, new Main().run(argv), against the stand-in server
 * of stubs/ on a free port, with its data folder and user.home in temp folders; then the rules of
 * Main that the jobs rest on. Main wraps System.out and System.err once, when the class is first
 * used, so this class swaps them for buffers before that.
 */
package com.solbebex.client;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.SolbebexServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * All tests share one server, one data folder and one home, so each project test uses a tenant and
 * folder name of its own (exp, val, pln, app, dft, env) and none depends on the order the tests
 * run in.
 */
class MainTest {

    /**
     * Every test writes to these two buffers; run() empties them before each call, so out() and
     * err() only ever hold the output of the last call.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    static {
        // Autoflush makes each println reach the buffer at once, and UTF-8 keeps the "→" of plan
        // diffs intact when out() decodes the bytes.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(ERR, true, StandardCharsets.UTF_8));
    }

    static Path tmp;
    static Path data;
    static Path home;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        tmp = Files.createTempDirectory("solbebex-test");
        data = Files.createDirectories(tmp.resolve("data"));
        home = Files.createDirectories(tmp.resolve("home"));
        // The CLI API level "1" is the one the client accepts; the version test starts a second
        // server at "2" to get the mismatch exit code 4.
        url = server("1");
        // These flows sit outside any tenant and serve flowRun: Broken carries "fail" and its run
        // is expected to end failed, and Slow, with seconds 5, is expected to still be running
        // after a one-second timeout.
        write(data.resolve("flows/Daily sync.json"), "{\"seconds\": 0}");
        write(data.resolve("flows/Broken.json"), "{\"seconds\": 0, \"fail\": true}");
        write(data.resolve("flows/Slow.json"), "{\"seconds\": 5}");
    }

    /** Each test starts logged in to the default profile, whichever profile the one before made the default. */
    @BeforeEach
    void logIn() throws Exception {
        // Config.load reads user.home on each call, so this keeps every saved profile inside the
        // temporary home and away from the real user's config.
        System.setProperty("user.home", home.toString());
        // A login without --profile is stored as the profile "default" and made the default, which
        // undoes any test that made another profile the default.
        assertEquals(0, run("login", "--url", url, "--api-key", "dev-key"));
    }

    /** Starts a stand-in server on a free port and returns its url. */
    static String server(String cliApi) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so that the server
        // can bind that same port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SolbebexServer.main(new String[]{"--port", "" + port, "--api-key", "dev-key", "--data", data.toString(), "--cli-api", cliApi});
        return "http://localhost:" + port;
    }

    /** Runs the client as main does and returns the exit code; what it printed is in out() and err(). */
    static int run(String... argv) throws Exception {
        OUT.reset();
        ERR.reset();
        try {
            // The ClientException is caught here rather than left to main, so its code comes back
            // as the exit code and its message lands in err() for checks such as "changed since
            // the plan was made".
            return new Main().run(argv);
        } catch (ClientException e) {
            System.err.println(e.getMessage());
            return e.code();
        }
    }

    static String out() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    static String err() {
        return ERR.toString(StandardCharsets.UTF_8);
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A tenant of its own on the server, with a few objects, exported into a project folder of the same name. */
    static Path project(String name) throws Exception {
        // The objects are written straight into the server's data folder, then exported, so the
        // project folder starts out matching the server exactly.
        Path tenant = data.resolve("tenants").resolve(name);
        write(tenant.resolve("flows/Daily sync.json"), "{\"seconds\": 0, \"script\": \"select 1\"}");
        write(tenant.resolve("connections/db.json"), "{\"url\": \"jdbc:x\", \"password\": \"s3cret\"}");
        write(tenant.resolve("schedules/hourly.json"), "{\"cron\": \"0 * * * *\"}");
        Path dir = tmp.resolve(name);
        assertEquals(0, run("project", "export", dir.toString(), "--tenant", name));
        return dir;
    }

    /** Changes the project's flow, so that the next plan has an update. */
    static void change(Path dir, int seconds) throws Exception {
        // The project folder holds the fields under "data", unlike the server's own file; any
        // seconds other than 0 differs from the export, so with 3 the next plan shows "seconds: 0
        // → 3".
        write(dir.resolve("flows/Daily sync.json"), "{\"data\": {\"seconds\": " + seconds + ", \"script\": \"select 1\"}}");
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    void help() throws Exception {
        assertEquals(0, run());
        assertTrue(out().contains("solbebex project plan <dir>"));
        assertEquals(0, run("flow", "--help"));
        // An unknown command ends with the usage code 5.
        assertEquals(5, run("bogus"));
    }

    @Test
    void login() throws Exception {
        // The server refuses the wrong key, which Api.send turns into code 3.
        assertEquals(3, run("login", "--url", url, "--api-key", "wrong", "--profile", "other"));
        // The trailing slash is accepted, since urls lose their trailing slashes on the way to the
        // server.
        assertEquals(0, run("login", "--url", url + "/", "--api-key", "dev-key", "--profile", "other"));
        assertTrue(out().contains("as admin (admin)"));
        assertEquals(0, run("version", "--profile", "other"));
    }

    @Test
    void logout() throws Exception {
        assertEquals(0, run("login", "--url", url, "--api-key", "dev-key", "--profile", "spare"));
        assertEquals(0, run("logout", "--profile", "spare"));
        assertTrue(out().contains("Profile 'spare' removed."));
        // A removed profile named with --profile fails in Config.resolve with usage code 5.
        assertEquals(5, run("version", "--profile", "spare"));
    }

    @Test
    void profiles() throws Exception {
        assertEquals(0, run("profiles"));
        // mask("dev-key") keeps the last four characters, "-key", behind four stars.
        assertTrue(out().contains("* default  " + url + "  key ****-key"));
    }

    @Test
    void version() throws Exception {
        assertEquals(0, run("version"));
        assertTrue(out().contains("server Solbebex stand-in"));
        // A server of another CLI API level: version says so, and project commands stop before any work.
        assertEquals(0, run("login", "--url", server("2"), "--api-key", "dev-key", "--profile", "newer"));
        assertEquals(4, run("version", "--profile", "newer"));
        assertEquals(4, run("project", "export", tmp.resolve("never").toString(), "--profile", "newer"));
        // The folder is never created, so the level check comes before the export writes anything.
        assertFalse(Files.exists(tmp.resolve("never")));
    }

    @Test
    void runScript() throws Exception {
        // The script has two commands: the echo expands ${who} from --var to "Ann", and "nope"
        // fails, which gives exit code 1 and an error on stderr.
        assertEquals(1, run("run", "echo hello ${who}; nope", "--var", "who=Ann"));
        assertEquals("hello Ann\n", out());
        assertTrue(err().contains("nope"));
    }

    @Test
    void projectExport() throws Exception {
        Path dir = project("exp");
        assertTrue(Files.readString(dir.resolve("solbebex.json")).contains("\"exp\""));
        // The password is emptied, as connections=nosecrets is the default.
        assertTrue(Files.readString(dir.resolve("connections/db.json")).contains("\"password\" : \"\""));
        write(dir.resolve("flows/stale.json"), "{}");
        // stale.json is one of the two stale files that --clean removes.
        assertEquals(0, run("project", "export", dir.toString(), "--tenant", "exp", "--clean", "--no-schedules"));
        assertTrue(out().contains(": 3 files, 2 stale files removed."));
        assertFalse(Files.exists(dir.resolve("flows/stale.json")));
    }

    @Test
    void projectValidate() throws Exception {
        Path dir = project("val");
        assertEquals(0, run("project", "validate", dir.toString(), "--tenant", "val"));
        assertTrue(out().contains("Project 'val' is valid"));
        // With --env prod and --fail robots the validation fails, and its output must name both
        // environments/prod.json and robots.
        assertEquals(1, run("project", "validate", dir.toString(), "--tenant", "val", "--env", "prod", "--fail", "robots"));
        assertTrue(out().contains("environments/prod.json") && out().contains("robots"));
    }

    @Test
    void projectPlan() throws Exception {
        Path dir = project("pln");
        assertEquals(0, run("project", "plan", dir.toString(), "--tenant", "pln"));
        change(dir, 3);
        Path saved = tmp.resolve("pln.json");
        // A plan with changes exits with 2, one with none with 0, and --out keeps the plan as JSON
        // together with its planHash.
        assertEquals(2, run("project", "plan", dir.toString(), "--tenant", "pln", "--out", saved.toString()));
        assertTrue(out().contains("~ update flow 'Daily sync'\n    seconds: 0 → 3\n"));
        assertTrue(Files.readString(saved).contains("\"planHash\""));
    }

    @Test
    void projectApply() throws Exception {
        Path dir = project("app");
        change(dir, 3);
        // Without --yes, apply stops with usage code 5 and the server file keeps its seconds of 0.
        assertEquals(5, run("project", "apply", dir.toString(), "--tenant", "app"));
        assertEquals(0, run("project", "apply", dir.toString(), "--tenant", "app", "--yes"));
        // After the apply, the server's file holds the fields without the "data" wrapper, and the
        // plan that follows finds nothing to change.
        assertEquals("{\"seconds\":3,\"script\":\"select 1\"}",
            Api.MAPPER.readTree(data.resolve("tenants/app/flows/Daily sync.json").toFile()).toString());
        assertEquals(0, run("project", "plan", dir.toString(), "--tenant", "app"));

        // A reviewed plan is refused once the folder has changed since.
        Path saved = tmp.resolve("app.json");
        change(dir, 4);
        assertEquals(2, run("project", "plan", dir.toString(), "--tenant", "app", "--out", saved.toString()));
        change(dir, 5);
        // The plan was made with seconds 4 and the folder now holds 5, so the saved plan no longer
        // matches and apply fails with 1.
        assertEquals(1, run("project", "apply", dir.toString(), "--tenant", "app", "--plan", saved.toString(), "--yes"));
        assertTrue(err().contains("changed since the plan was made"));
    }

    @Test
    void projectDrift() throws Exception {
        Path dir = project("dft");
        change(dir, 3);
        // Apply sends the folder's Git commit, which the deploy record keeps.
        git(dir, "init", "-q");
        git(dir, "add", ".");
        git(dir, "commit", "-qm", "x");
        // describe is read after the commit, so it gives the hash that the deploy record must
        // show.
        String commit = GitInfo.describe(dir).get("commit");
        assertEquals(0, run("project", "apply", dir.toString(), "--tenant", "dft", "--yes", "--message", "first"));
        // With --changed, projects that have not drifted are left out, so nothing about dft is
        // printed.
        assertEquals(0, run("project", "drift", "--tenant", "dft", "--changed"));
        assertFalse(out().contains("Project 'dft'"));

        // Editing the server's file behind the project's back is what makes it drift.
        write(data.resolve("tenants/dft/flows/Daily sync.json"), "{\"seconds\": 9}");
        assertEquals(0, run("project", "drift", "--tenant", "dft", "--project", "dft"));
        assertTrue(out().contains("Project 'dft': drifted (flow/Daily sync)"));
        assertTrue(out().contains("message \"first\", commit " + commit));
        // An unknown project name ends with 1.
        assertEquals(1, run("project", "drift", "--tenant", "dft", "--project", "nope"));
    }

    static void git(Path dir, String... args) throws Exception {
        // The -c settings let the commit succeed on a machine with no Git identity configured.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).start().waitFor());
    }

    @Test
    void projectEnv() throws Exception {
        Path dir = project("env");
        change(dir, 3);
        assertEquals(0, run("project", "apply", dir.toString(), "--tenant", "env", "--yes"));
        assertEquals(0, run("project", "env-set", "env", "connection", "db", "password", "--value", "new secret",
            "--secret", "--tenant", "env"));
        assertEquals(0, run("project", "env-set", "env", "flow", "Daily sync", "seconds", "--value", "7", "--tenant", "env"));
        assertEquals(0, run("project", "env-get", "env", "--tenant", "env"));
        // env-get shows the secret as four stars and the plain value as it is.
        assertEquals("connection/db password = ****\nflow/Daily sync seconds = 7\n", out());
        // The server's values go over the fields at the next deploy, without showing the secret.
        assertEquals(2, run("project", "plan", dir.toString(), "--tenant", "env"));
        assertTrue(out().contains("password: credentials changed") && !out().contains("new secret"));

        assertEquals(0, run("project", "env-unset", "env", "flow", "Daily sync", "seconds", "--tenant", "env"));
        // A second unset of the same field has nothing left to remove and fails with 1.
        assertEquals(1, run("project", "env-unset", "env", "flow", "Daily sync", "seconds", "--tenant", "env"));
        assertEquals(1, run("project", "env-get", "nope", "--tenant", "env"));
        // env-set without --value is a usage error, code 5.
        assertEquals(5, run("project", "env-set", "env", "flow", "Daily sync", "seconds", "--tenant", "env"));
    }

    @Test
    void flowRun() throws Exception {
        // Without --wait the command returns once the execution has started.
        assertEquals(0, run("flow", "run", "Daily sync"));
        assertTrue(out().contains("Flow 'Daily sync': started (execution "));
        assertEquals(0, run("flow", "run", "Daily sync", "--wait"));
        assertTrue(out().contains("Flow 'Daily sync': succeeded"));
        assertEquals(1, run("flow", "run", "Broken", "--wait"));
        assertTrue(out().contains("Flow 'Broken': failed"));
        // "1" means one second, since duration counts bare numbers in seconds, and that is shorter
        // than Slow's run.
        assertEquals(1, run("flow", "run", "Slow", "--wait", "--timeout", "1"));
        assertTrue(err().contains("Still running after the timeout"));
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    void quotingLeavesSafeValuesBareAndRefusesBreaks() {
        // A value of safe characters stays bare, one with spaces gets double quotes, and one
        // holding double quotes gets single quotes; a value with both kinds of quote, or with a
        // ';', is refused with 5.
        assertEquals("git:repo@main", Main.q("git:repo@main"));
        assertEquals("\"Daily sync\"", Main.q("Daily sync"));
        assertEquals("'say \"hi\"'", Main.q("say \"hi\""));
        assertEquals(5, RulesTest.code(() -> Main.q("it's \"x\"")));
        assertEquals(5, RulesTest.code(() -> Main.q("a; drop")));
    }

    @Test
    void durationTakesUnits() {
        assertEquals(0, Main.duration(null));
        // Bare numbers count as seconds, so 90 gives 90 × 1000 = 90_000 ms; 30m gives 30 × 60_000
        // and 2h gives 2 × 3_600_000, while a fraction is refused.
        assertEquals(90_000, Main.duration("90"));
        assertEquals(1_800_000, Main.duration("30m"));
        assertEquals(7_200_000, Main.duration("2h"));
        assertEquals(5, RulesTest.code(() -> Main.duration("1.5h")));
    }

    @Test
    void planIsReadRenderedAndJudged() throws Exception {
        // The stdout holds the plan JSON followed by "Done.", which planJson has to read past; a
        // run whose stdout is empty and whose stderr says "bad" fails with 1.
        JsonNode plan = Main.planJson(Api.MAPPER.readTree("{\"stdout\": " + Api.MAPPER.writeValueAsString("""
            {"project": "p", "env": "prod", "source": "git:repo", "git": {"commit": "0123456789abcdef"},
             "collision": "Replace", "summary": {"create": 1, "update": 0, "unchanged": 1},
             "items": [{"action": "create", "type": "flow", "name": "a"},
                       {"action": "update", "type": "flow", "name": "b", "diff": [{"path": "x", "kind": "changed", "from": 1, "to": "2"}]},
                       {"action": "unchanged", "type": "macro", "name": "m"}],
             "warnings": ["w"], "planHash": "h"}
            Done.""") + "}"));
        // The commit is cut to its first twelve characters, the zero update count is left out,
        // unchanged items appear only as a count, and the string "2" keeps its quotes while the
        // number 1 does not.
        assertEquals("""
            Project 'p' (env prod) from git:repo (commit 0123456789ab)
            Collision: Replace
            Plan: 1 create, 1 unchanged
            + create flow 'a'
            ~ update flow 'b'
                x: 1 → "2"
            (1 unchanged objects not listed; --verbose lists them)
            warning: w
            Plan hash: h
            """, Main.render(plan, false));
        assertTrue(Main.hasChanges(plan));
        assertFalse(Main.hasErrors(plan));
        // unchanged, keep and reference items count as no change, so a plan made only of them has
        // none.
        assertFalse(Main.hasChanges(Api.MAPPER.readTree(
            "{\"items\": [{\"action\": \"unchanged\"}, {\"action\": \"keep\"}, {\"action\": \"reference\"}]}")));
        assertTrue(Main.hasErrors(Api.MAPPER.readTree("{\"items\": [{\"action\": \"error\"}]}")));
        assertEquals(1, RulesTest.code(() -> Main.planJson(Api.MAPPER.readTree("{\"stdout\": \"\", \"stderr\": \"bad\"}"))));
    }
}
