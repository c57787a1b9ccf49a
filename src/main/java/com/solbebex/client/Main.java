/*
 * Implements a command-line client that turns argv into text commands for a remote server's CLI,
 * sends them through Api, and maps the replies to console output and a process exit code. main
 * creates one Main, whose run method parses argv into Args once and stores it, with the json and
 * quiet switches, in fields that every handler and the say and progress helpers read afterwards.
 * Server commands build an Api from a saved profile or the environment via Config, and project
 * commands first check the server's CLI API level. Project plan and apply upload a local folder as
 * a zip, or pass a git: spec, ask the server for a JSON plan, render it, and apply it with the
 * plan hash that was shown or saved. Long operations are started, polled every two seconds, and
 * cancelled on the server by a shutdown hook if the JVM exits during the wait.
 */
package com.solbebex.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Console;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * solbebex CLI client: the Project CI/CD commands from your laptop or CI.
 *
 * <pre>
 * solbebex login --url https://app.dataflow.example --api-key …
 * solbebex project plan ./billing --prune
 * solbebex project apply ./billing --prune --yes
 * solbebex run "whoami"
 * solbebex flow run "Daily sync" --wait
 * </pre>
 *
 * Exit codes: 0 ok, 1 failure, 2 plan has changes (dry run), 3 not authorized, 4 version mismatch,
 * 5 usage, 130 cancelled.
 */
public final class Main {

    /**
     * Autoflushing UTF-8 wrappers, so non-ASCII names and the dash and arrow symbols in messages
     * print the same whatever the platform's default charset is; stdout carries results and stderr
     * carries diagnostics and progress.
     */
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static final PrintStream ERR = new PrintStream(System.err, true, StandardCharsets.UTF_8);

    /**
     * Set once per run call and then read by every handler; json moves human messages to stderr so
     * stdout holds only machine output, and quiet drops messages and progress dots.
     */
    private Args args;
    private boolean json;
    private boolean quiet;

    public static void main(String[] argv) {
        int code;
        try {
            // A ClientException carries its own exit code, which becomes the process status; any
            // other exception becomes 1.
            code = new Main().run(argv);
        }
        catch (ClientException e) {
            ERR.println("solbebex: " + e.getMessage());
            code = e.code();
        }
        catch (Exception e) {
            // Some exceptions carry no message, so the simple class name is printed instead, for
            // example NullPointerException.
            ERR.println("solbebex: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            code = 1;
        }
        // Reached on every path, so the chosen code always becomes the process status.
        System.exit(code);
    }

    static String version() {
        // The Implementation-Version comes from the jar manifest; with no Package or no manifest
        // entry, as when running from plain classes, 'dev' is reported.
        String v = Main.class.getPackage() == null ? null : Main.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }

    int run(String[] argv) throws Exception
    {
        // Parsed before dispatch, so --json and --quiet apply to every command.
        args = Args.parse(argv);
        json = args.flag("json");
        quiet = args.flag("quiet");

        // No words, --help, or a leading 'help' all print the help text and exit 0 before any
        // server call.
        if (args.positional.isEmpty() || args.flag("help") || "help".equals(args.positional.get(0)))
        {
            OUT.print(HELP);
            return 0;
        }

        String command = args.positional.get(0);
        switch (command) {
            case "login":
                return login();
            case "logout":
                return logout();
            case "profiles":
                return profiles();
            case "version":
                // Calls the instance version(Api), which asks the server, not the static version()
                // that returns only the client's own version.
                return version(api());
            case "run":
                return runScript();
            case "project":
                return project();
            case "flow":
                return flow();
            default:
                throw new ClientException(5, "Unknown command '" + command + "'. See: solbebex --help");
        }
    }

    // ---- setup ---------------------------------------------------------------------------------

    private int login() throws Exception
    {
        // --url is required here even when SOLBEBEX_URL is set, because login always writes a
        // named profile.
        String url = args.option("url");
        if (url == null)
            throw new ClientException(5, "Usage: solbebex login --url https://… [--api-key …] [--profile name]");

        String key = args.option("api-key");
        // The key is looked up in order: --api-key, then SOLBEBEX_API_KEY, then a hidden prompt,
        // which is offered only when a real terminal exists.
        if (key == null)
            key = System.getenv("SOLBEBEX_API_KEY");
        if (key == null)
        {
            Console c = terminal();
            if (c == null)
                throw new ClientException(5, "Give --api-key, or set SOLBEBEX_API_KEY.");
            char[] typed = c.readPassword("API key: ");
            // readPassword returns null at end of input; that case becomes an empty key, not a
            // null one.
            key = typed == null ? "" : new String(typed).trim();
        }
        String profile = args.option("profile") == null ? "default" : args.option("profile");

        // Trailing slashes are stripped before the Api is built, so a url ending in '//' loses
        // both; the profile is saved with url as it was typed.
        Api api = new Api(url.replaceAll("/+$", ""), key, args.flag("insecure"));
        // Both server calls run before anything is saved, so if either one throws, no profile is
        // written.
        JsonNode v = api.version();
        JsonNode who = api.run("whoami", null, null, null);
        // The whoami result's stdout is itself JSON text; when stdout is missing it parses as
        // '{}', and login and role then print as '?'.
        JsonNode me = Api.MAPPER.readTree(who.path(0).path("stdout").asText("{}"));

        Config config = Config.load();
        config.save(profile, url, key);
        OUT.println("Logged in to " + url + " as " + me.path("login").asText("?")
            + " (" + me.path("role").asText("?") + "), Solbebex " + v.path("app").asText("?")
            + ". Profile '" + profile + "' saved in " + config.file + ".");
        return 0;
    }

    private int logout() throws Exception
    {
        String profile = args.option("profile") == null ? "default" : args.option("profile");
        // Config.remove reports whether the profile existed; either way logout exits 0.
        OUT.println(Config.load().remove(profile) ? "Profile '" + profile + "' removed." : "No profile '" + profile + "'.");
        return 0;
    }

    private int profiles() throws Exception
    {
        Config config = Config.load();
        // Name of the default profile, or empty when none is set; the entry with that name is
        // marked with '*'.
        String def = config.root.path("default").asText("");
        // Keys pass through Config.mask instead of being printed as stored.
        config.root.path("profiles").fields().forEachRemaining(e ->
            OUT.println((e.getKey().equals(def) ? "* " : "  ") + e.getKey() + "  " + e.getValue().path("url").asText()
                + "  key " + Config.mask(e.getValue().path("apiKey").asText(null))));
        if (System.getenv("SOLBEBEX_URL") != null)
            OUT.println("  (SOLBEBEX_URL / SOLBEBEX_API_KEY are set and take precedence)");
        return 0;
    }

    private Api api() throws Exception
    {
        // Config.resolve gets the --profile value, or null when it is absent, and returns the url
        // at index 0 and the key at index 1; --insecure always comes from the current command
        // line, not from the profile.
        String[] p = Config.load().resolve(args.option("profile"));
        return new Api(p[0], p[1], args.flag("insecure"));
    }

    private int version(Api api) throws Exception
    {
        JsonNode v = api.version();
        // Compatible means the server reports CLI API level 1, the only level this client speaks;
        // a missing field reads as 0 and so counts as incompatible.
        boolean compatible = v.path("cliApi").asInt(0) == 1;
        // With --json, one pretty-printed object holds the client version, the raw server reply
        // and the compatible flag.
        if (json)
            OUT.println(Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(
                Map.of("client", version(), "server", v, "compatible", compatible)));
        else
        {
            OUT.println("solbebex client " + version() + ", server Solbebex " + v.path("app").asText("?")
                + (compatible ? "" : " — not compatible (server CLI API " + v.path("cliApi").asText()
                    + ", client 1)"));
            JsonNode git = v.path("git");
            // When the reply has no git block, no Git line is printed at all.
            if (!git.isMissingNode())
                OUT.println(git.path("available").asBoolean(false)
                    ? "Git on the server: " + git.path("version").asText()
                    : "Git on the server: not available — " + git.path("error").asText());
        }
        // A mismatch still prints both versions but exits 4, so scripts can tell it apart from
        // other failures.
        return compatible ? 0 : 4;
    }

    private void requireCompatible(Api api) throws Exception
    {
        // Run before any upload or plan request, so a mismatched server fails with exit 4 before
        // work starts; unlike version(Api), it prints nothing when the versions match.
        JsonNode v = api.version();
        if (v.path("cliApi").asInt(0) != 1)
            throw new ClientException(4, "This client (CLI API 1) doesn't match the server (Solbebex "
                + v.path("app").asText("?") + ", CLI API " + v.path("cliApi").asText("?")
                + "). Download the client that matches your server.");
    }

    // ---- run -----------------------------------------------------------------------------------

    private int runScript() throws Exception
    {
        String script;
        // With -f the whole file is read as UTF-8; otherwise every positional word after 'run' is
        // joined with single spaces, e.g. run whoami foo sends 'whoami foo'.
        if (args.option("file") != null)
            script = new String(Files.readAllBytes(Paths.get(args.option("file"))), StandardCharsets.UTF_8);
        else
            script = String.join(" ", args.positional.subList(1, args.positional.size()));
        // Blank covers both no words at all and a file of only whitespace.
        if (script.isBlank())
            throw new ClientException(5, "Usage: solbebex run \"<cli command>\" | -f script.cli");

        Api api = api();
        // --var values go with the request, and each invocation passes a fresh random UUID string
        // as the fourth argument.
        JsonNode results = api.run(script, args.vars, args.option("tenant"), UUID.randomUUID().toString());
        // In JSON mode the whole result array is printed as received; otherwise each command's
        // stdout and stderr are echoed in order.
        if (json)
            OUT.println(Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(results));
        else
            for (JsonNode r : results)
            {
                String out = r.path("stdout").asText("");
                if (!out.isEmpty()) OUT.println(out);
                String err = r.path("stderr").asText("");
                if (!err.isEmpty()) ERR.println(err);
            }
        // Exits 1 if any command in the script reported a non-zero exitCode, even when later ones
        // succeeded; a missing exitCode counts as success.
        for (JsonNode r : results)
            if (r.path("exitCode").asInt(0) != 0)
                return 1;
        return 0;
    }

    // ---- project -------------------------------------------------------------------------------

    private int project() throws Exception
    {
        // The second positional word picks the subcommand; the text passed to Args.arg names what
        // is expected at that position.
        String sub = args.arg(1, "a project command (export, validate, plan, apply, drift, env-get, env-set, env-unset)");
        switch (sub) {
            case "export":    return projectExport();
            // validate and plan share projectPlan: validate passes the server's text through,
            // while plan asks for JSON and renders it here.
            case "validate":  return projectPlan("project-validate", false);
            case "plan":      return projectPlan("project-plan", true);
            case "apply":     return projectApply();
            // drift takes no folder; --project is forwarded as project=… and --changed as
            // changed=true.
            case "drift":     return passThrough("project-drift" + opt("project", "project")
                + (args.flag("changed") ? " changed=true" : ""));
            case "env-get":   return passThrough("project-env-get " + q(args.arg(2, "the project name")));
            // --value is mandatory for env-set and --secret adds secret=true; every operand, the
            // value included, goes through q, so a value with spaces is quoted and one with ';' or
            // a line break is refused before anything is sent.
            case "env-set":   return passThrough("project-env-set " + q(args.arg(2, "the project name"))
                + " " + q(args.arg(3, "the type")) + " " + q(args.arg(4, "the object name"))
                + " " + q(args.arg(5, "the field")) + " value=" + q(required("value"))
                + (args.flag("secret") ? " secret=true" : "") + " --force");
            case "env-unset": return passThrough("project-env-unset " + q(args.arg(2, "the project name"))
                + " " + q(args.arg(3, "the type")) + " " + q(args.arg(4, "the object name"))
                + " " + q(args.arg(5, "the field")) + " --force");
            default: throw new ClientException(5, "Unknown project command '" + sub + "'.");
        }
    }

    private int projectExport() throws Exception
    {
        // The target folder is required; project commands always list it third, after 'project
        // export'.
        Path dir = Paths.get(args.arg(2, "the folder to export into"));
        Api api = api();
        requireCompatible(api);
        // Without --project the folder's own name is used, e.g. exporting into ./billing exports
        // project 'billing'.
        String project = args.option("project") != null ? args.option("project")
            : dir.toAbsolutePath().normalize().getFileName().toString();
        // --all wins over --flows; with neither option, 'all' is sent.
        String flows = !args.flag("all") && args.option("flows") != null ? args.option("flows") : "all";
        String command = "project-export out=download project=" + q(project) + " flows=" + q(flows)
            + opt("connections", "connections")
            + (args.flag("no-schedules") ? " schedules=false" : "");

        // Only the first result is used; the first line of its stdout is taken below as the handle
        // passed to api.download.
        JsonNode r = api.run(command, null, args.option("tenant"), null).path(0);
        // A failed export turns the server's stderr into the message, with exit 1.
        if (r.path("exitCode").asInt(0) != 0)
            throw new ClientException(1, r.path("stderr").asText());
        String handle = r.path("stdout").asText().split("\n")[0].trim();

        // The archive goes to a temp file, which the finally block deletes whether unpacking
        // succeeds or throws.
        Path zip = Files.createTempFile("solbebex-export", ".zip");
        try
        {
            api.download(handle, zip);
            // counts[0] is the number of files written and counts[1] the stale files removed; the
            // second is reported only with --clean.
            int[] counts = ProjectFiles.unpackExport(zip, dir, args.flag("clean"));
            say("Exported project '" + project + "' to " + dir + ": " + counts[0] + " files"
                + (args.flag("clean") ? ", " + counts[1] + " stale files removed" : "") + ".");
        }
        finally { Files.deleteIfExists(zip); }
        return 0;
    }

    /** Resolves a folder argument to a server operand: upload a local folder, leave git: specs as-is. */
    private String projectSource(Api api, String arg) throws Exception
    {
        // A git: spec is sent quoted as the operand, with --path and --ref added as server
        // options; nothing is uploaded in that case.
        if (arg.startsWith("git:"))
            return q(arg) + opt("path", "path") + opt("ref", "ref");
        // Otherwise the folder is zipped and uploaded, and the value returned by api.upload
        // becomes the operand.
        return uploadProject(api, Paths.get(arg));
    }

    private String uploadProject(Api api, Path dir) throws Exception
    {
        // ProjectFiles decides which files are sent; only that list goes into the temp zip, which
        // is deleted after the upload whether it succeeds or fails.
        List<String> files = ProjectFiles.filesToSend(dir);
        Path zip = Files.createTempFile("solbebex-project", ".zip");
        try
        {
            ProjectFiles.zip(dir, files, zip);
            // The upload notice goes to stderr and is skipped under --quiet or --json, so stdout
            // stays parseable.
            if (!quiet && !json) ERR.println("Uploading " + files.size() + " files…");
            return api.upload(zip);
        }
        finally { Files.deleteIfExists(zip); }
    }

    /** Local git metadata of a project folder as extra key=value options; empty for git: sources. */
    private static String gitOrigin(String source)
    {
        if (source.startsWith("git:")) return "";
        StringBuilder sb = new StringBuilder();
        // Each GitInfo entry becomes ' key=value' with the value passed through q, e.g. an entry
        // commit=abc adds ' commit=abc'.
        GitInfo.describe(Paths.get(source)).forEach((k, v) -> sb.append(' ').append(k).append('=').append(q(v)));
        return sb.toString();
    }

    private String planOptions()
    {
        // The same builder serves validate, plan and apply, so an apply run with the same flags
        // sends the same env, prune and collision settings as the plan; e.g. --env prod --prune
        // gives ' env=prod prune=true'.
        StringBuilder sb = new StringBuilder();
        sb.append(opt("env", "env"));
        if (args.flag("prune")) sb.append(" prune=true");
        if (args.flag("takeover")) sb.append(" takeover=true");
        sb.append(opt("collision", "collision")).append(opt("replace", "replace"))
          .append(opt("keep", "keep")).append(opt("fail", "fail"));
        return sb.toString();
    }

    private int projectPlan(String command, boolean isPlan) throws Exception
    {
        String source = args.arg(2, "the project folder or git:<connection>[@<ref>]");
        Api api = api();
        requireCompatible(api);
        // A folder source is uploaded again on every run, so each plan reflects the folder as it
        // is now.
        String handle = projectSource(api, source);
        // validate skips JSON parsing and simply relays the server's output and exit status.
        if (!isPlan)
            return passThrough(api, command + " " + handle + planOptions());

        // json=true asks for the plan as JSON; planJson then drops any console text after it.
        JsonNode r = api.run(command + " " + handle + planOptions() + " json=true", null,
            args.option("tenant"), null).path(0);
        JsonNode plan = planJson(r);

        // --out saves the whole plan, planHash included, so a later 'apply --plan' can deploy
        // exactly that plan.
        if (args.option("out") != null)
            Files.write(Paths.get(args.option("out")),
                Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(plan));

        if (json)
            OUT.println(Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(plan));
        else
            OUT.print(render(plan, args.flag("verbose")));

        // Errors outrank changes: a plan with both exits 1, a plan with changes and no errors
        // exits 2, and an up-to-date plan exits 0.
        if (hasErrors(plan)) return 1;
        return hasChanges(plan) ? 2 : 0;
    }

    private int projectApply() throws Exception
    {
        String source = args.arg(2, "the project folder or git:<connection>[@<ref>]");
        Api api = api();
        requireCompatible(api);
        // The source is resolved even with --plan, because the apply command itself needs the
        // operand.
        String handle = projectSource(api, source);

        // The plan hash ties the apply to the plan that was reviewed.
        String hash;
        if (args.option("plan") != null)
        {
            // Only planHash is read from the saved file; a missing field yields null and a usage
            // error.
            hash = Api.MAPPER.readTree(Paths.get(args.option("plan")).toFile()).path("planHash").asText(null);
            if (hash == null) throw new ClientException(5, args.option("plan") + " has no planHash.");
            say("Deploying the reviewed plan " + hash + ".");
        }
        else
        {
            // Without --plan a fresh plan is made and shown, and its hash is the one sent with the
            // apply.
            JsonNode plan = planJson(api.run("project-plan " + handle + planOptions() + " json=true", null,
                args.option("tenant"), null).path(0));
            // Under --json the plan is not printed here; only the apply result is printed later.
            if (!json) OUT.print(render(plan, args.flag("verbose")));
            if (hasErrors(plan)) return 1;
            // With nothing to deploy, apply exits 0 without prompting or starting an operation.
            if (!hasChanges(plan)) { say("Up to date: nothing to deploy."); return 0; }
            hash = plan.path("planHash").asText();
        }

        // --yes skips the prompt; without a terminal, as with piped input, --yes is required.
        if (!args.flag("yes"))
        {
            Console c = terminal();
            if (c == null)
                throw new ClientException(5, "No terminal to confirm in: add --yes to deploy.");
            String answer = c.readLine("Deploy this plan? [y/N] ");
            // Any answer that starts with y or Y confirms, e.g. 'Yes'; end of input or any other
            // answer declines with exit 1.
            if (answer == null || !answer.trim().toLowerCase().startsWith("y"))
            {
                say("Not deployed.");
                return 1;
            }
        }

        // Started as an operation, so waitFor can poll it and cancel it on interrupt, with no time
        // limit; for folder sources gitOrigin adds the local Git details.
        String op = api.start("project-apply " + handle + planOptions() + " plan-hash=" + hash
            + opt("message", "message") + gitOrigin(source) + " json=true --force", null, args.option("tenant"));
        JsonNode status = waitFor(api, op, 0);
        // The first result of the finished operation holds the apply output, which is parsed the
        // same way as a plan.
        JsonNode result = status.path("results").path(0);
        JsonNode applied = planJson(result);
        if (json)
            OUT.println(Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(applied));
        else
        {
            for (JsonNode w : applied.path("warnings")) ERR.println("warning: " + w.asText());
            for (JsonNode e : applied.path("errors")) ERR.println("error: " + e.asText());
        }
        // Either a non-zero exitCode or errors inside the result count as a stopped deploy.
        if (result.path("exitCode").asInt(0) != 0 || hasErrors(applied))
        {
            ERR.println("Deploy stopped.");
            return 1;
        }
        say("Deployed.");
        return 0;
    }

    // ---- flow ----------------------------------------------------------------------------------

    private int flow() throws Exception
    {
        String sub = args.arg(1, "a flow command (run)");
        // 'run' is the only flow subcommand.
        if (!"run".equals(sub))
            throw new ClientException(5, "Unknown flow command '" + sub + "'.");
        String name = args.arg(2, "the flow name");
        Api api = api();

        boolean wait = args.flag("wait");
        // sync mirrors --wait, so a plain run only starts the flow.
        String command = "run-flow-by-name " + q(name) + " sync=" + wait + " returnErrorCode=true --force";
        JsonNode result;
        if (wait) // run it as an operation so an interrupt cancels the flow on the server
        {
            // --timeout is read only with --wait; when it is absent, the wait has no limit.
            long timeout = duration(args.option("timeout"));
            String op = api.start(command, args.vars, args.option("tenant"));
            result = waitFor(api, op, timeout).path("results").path(0);
        }
        else
            result = api.run(command, args.vars, args.option("tenant"), null).path(0);

        // In JSON mode the server's stdout is printed as is.
        if (json)
            OUT.println(result.path("stdout").asText());
        else
        {
            // stdout is parsed as JSON, with '{}' used when it is missing.
            JsonNode r = Api.MAPPER.readTree(result.path("stdout").asText("{}"));
            boolean failed = result.path("exitCode").asInt(0) != 0;
            // A failure with no status prints 'failed'; a status field is translated by
            // flowStatus; otherwise 'finished' with --wait and 'started' without. E.g. exitCode 1
            // with status 5 prints 'failed' through flowStatus.
            String status = failed && !r.has("status") ? "failed"
                : r.has("status") ? flowStatus(r.path("status").asInt())
                : (wait ? "finished" : "started");
            // auditId may be absent, JSON null, or the text 'null'; in all three cases no
            // execution id is shown.
            boolean hasRun = r.hasNonNull("auditId") && !"null".equals(r.path("auditId").asText());
            say("Flow '" + name + "': " + status + (hasRun ? " (execution " + r.path("auditId").asText() + ")" : ""));
            if (!result.path("stderr").asText("").isEmpty())
                ERR.println(result.path("stderr").asText());
        }
        return result.path("exitCode").asInt(0) == 0 ? 0 : 1;
    }

    /** Maps a flow status code to readable words. */
    static String flowStatus(int code) {
        // Codes without a case come back as 'status N', e.g. 7 gives 'status 7'.
        switch (code) {
            case 0:  return "started";
            case 1:  return "running";
            case 2:  return "cancelled";
            case 3:  return "wasn't running";
            case 4:  return "succeeded";
            case 5:  return "failed";
            case 10: return "sent to an agent";
            default: return "status " + code;
        }
    }

    // ---- shared --------------------------------------------------------------------------------

    /** Polls an operation, printing dots; Ctrl+C cancels it on the server. timeoutMs 0 = no limit. */
    private JsonNode waitFor(Api api, String op, long timeoutMs) throws Exception
    {
        // done tells the hook that polling has ended, so a JVM exit after that point cancels
        // nothing.
        AtomicBoolean done = new AtomicBoolean(false);
        // The hook thread runs only at JVM shutdown, e.g. on Ctrl+C, and cancels the operation
        // only if polling is still under way.
        Thread hook = new Thread(() -> {
            if (!done.get())
            {
                ERR.println("\nCancelling on the server…");
                api.cancel(op); // no polling here: we are already on our way out
            }
        });
        // Registered before the first poll and removed in finally, so the hook covers only this
        // one wait.
        Runtime.getRuntime().addShutdownHook(hook);
        long started = System.currentTimeMillis();
        try
        {
            while (true)
            {
                JsonNode s = api.operation(op);
                String state = s.path("status").asText();
                // Any state other than running ends the loop: cancelled gives exit 130, failed
                // gives exit 1 with the server's error, and anything else returns the full status.
                if (!"running".equals(state))
                {
                    done.set(true);
                    if ("cancelled".equals(state)) throw new ClientException(130, "Cancelled.");
                    if ("failed".equals(state)) throw new ClientException(1, s.path("error").asText("Failed."));
                    return s;
                }
                // timeoutMs 0 never expires; e.g. --timeout 30m is 1800000 ms, checked after each
                // poll. done is set before throwing, so the hook leaves the operation running on
                // the server.
                if (timeoutMs > 0 && System.currentTimeMillis() - started > timeoutMs)
                {
                    done.set(true);
                    throw new ClientException(1, "Still running after the timeout; it continues on the server (operation " + op + ").");
                }
                progress(".");
                // With two seconds between polls, a 30m timeout allows about 900 polls.
                Thread.sleep(2000);
            }
        }
        finally
        {
            done.set(true);
            // removeShutdownHook throws IllegalStateException once shutdown has begun; it is
            // ignored because by then the hook has already been started.
            try { Runtime.getRuntime().removeShutdownHook(hook); } catch (IllegalStateException ignore) {}
            // Ends the line of progress dots.
            if (!quiet && !json) ERR.println();
        }
    }

    /** The reply body is the plan JSON optionally followed by console output. */
    static JsonNode planJson(JsonNode result) throws Exception
    {
        String out = result.path("stdout").asText("");
        // The last '}' marks the end of the JSON, so trailing console text is dropped; e.g. stdout
        // '{"a":1}' followed by a line 'Done' parses as {"a":1}.
        int end = out.lastIndexOf('}');
        // No brace means no JSON; stderr becomes the error message, or stdout when stderr is
        // empty.
        if (end < 0)
        {
            String err = result.path("stderr").asText("");
            throw new ClientException(1, err.isEmpty() ? out : err);
        }
        return Api.MAPPER.readTree(out.substring(0, end + 1));
    }

    static boolean hasErrors(JsonNode plan)
    {
        // A top-level errors array or any item whose action is 'error' counts as an error.
        if (plan.path("errors").size() > 0) return true;
        for (JsonNode i : plan.path("items"))
            if ("error".equals(i.path("action").asText())) return true;
        return false;
    }

    static boolean hasChanges(JsonNode plan)
    {
        // unchanged, keep and reference leave the target as it is; any other action, error
        // included, counts as a change.
        for (JsonNode i : plan.path("items"))
        {
            String a = i.path("action").asText();
            if (!"unchanged".equals(a) && !"keep".equals(a) && !"reference".equals(a))
                return true;
        }
        return false;
    }

    static String render(JsonNode plan, boolean verbose)
    {
        StringBuilder sb = new StringBuilder();
        // The header shows the project name, the env when present, and for git: sources the commit
        // cut to its first 12 characters by the regex.
        sb.append("Project '").append(plan.path("project").asText()).append("'")
          .append(plan.has("env") ? " (env " + plan.path("env").asText() + ")" : "")
          .append(plan.path("source").asText("").startsWith("git:")
              ? " from " + plan.path("source").asText() + " (commit "
                + plan.path("git").path("commit").asText("").replaceAll("^(.{12}).*", "$1") + ")" : "")
          .append('\n');
        sb.append("Collision: ").append(plan.path("collision").asText()).append('\n');

        StringBuilder s = new StringBuilder();
        // Only positive counts are listed, in reply order, e.g. {create:2, update:0, delete:1}
        // gives '2 create, 1 delete'.
        plan.path("summary").fields().forEachRemaining(e -> {
            if (e.getValue().asInt() > 0)
                s.append(s.length() > 0 ? ", " : "").append(e.getValue().asInt()).append(' ').append(e.getKey());
        });
        sb.append("Plan: ").append(s.length() == 0 ? "nothing in the project" : s).append('\n');

        // Counts the unchanged and reference items hidden without --verbose; keep items are always
        // shown.
        int hidden = 0;
        for (JsonNode i : plan.path("items"))
        {
            String a = i.path("action").asText();
            if (!verbose && ("unchanged".equals(a) || "reference".equals(a))) { hidden++; continue; }
            String symbol;
            // Symbols: + create, - delete, = unchanged, keep or reference, ! error, and ~ for any
            // other action.
            switch (a) {
                case "create": symbol = "+"; break;
                case "delete": symbol = "-"; break;
                case "unchanged": case "keep": case "reference": symbol = "="; break;
                case "error": symbol = "!"; break;
                default: symbol = "~";
            }
            sb.append(symbol).append(' ').append(a).append(' ').append(i.path("type").asText())
              .append(" '").append(i.path("name").asText()).append("'");
            if (i.has("message"))
                sb.append(" — ").append(i.path("message").asText());
            sb.append('\n');
            // Diff entries are indented under their item; a 'code' entry prints its lines indented
            // further and then uses continue, because every line already ends with a newline.
            for (JsonNode d : i.path("diff"))
            {
                sb.append("    ").append(d.path("path").asText()).append(": ");
                switch (d.path("kind").asText()) {
                    case "code":
                        sb.append("code changed\n");
                        for (JsonNode line : d.path("lines"))
                            sb.append("      ").append(line.asText()).append('\n');
                        continue;
                    case "credentials":
                        sb.append("credentials ").append(d.path("change").asText());
                        break;
                    case "added":
                        // Values print through toString, so strings keep their JSON quotes and
                        // objects print as JSON.
                        sb.append("added ").append(d.path("to").toString());
                        break;
                    case "removed":
                        sb.append("removed (was ").append(d.path("from").toString()).append(")");
                        break;
                    default:
                        sb.append(d.path("from").toString()).append(" → ").append(d.path("to").toString());
                }
                sb.append('\n');
            }
        }
        if (hidden > 0)
            sb.append("(").append(hidden).append(" unchanged objects not listed; --verbose lists them)\n");
        for (JsonNode w : plan.path("warnings")) sb.append("warning: ").append(w.asText()).append('\n');
        for (JsonNode e : plan.path("errors")) sb.append("error: ").append(e.asText()).append('\n');
        // The hash is printed, so a reviewer can match it to the hash that apply later sends.
        sb.append("Plan hash: ").append(plan.path("planHash").asText()).append('\n');
        return sb.toString();
    }

    private int passThrough(String command) throws Exception
    {
        // Overload for commands that need no compatibility check or upload.
        return passThrough(api(), command);
    }

    private int passThrough(Api api, String command) throws Exception
    {
        JsonNode r = api.run(command, null, args.option("tenant"), null).path(0);
        if (json)
            OUT.println(Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(r));
        else
        {
            if (!r.path("stdout").asText("").isEmpty()) OUT.println(r.path("stdout").asText().stripTrailing());
            if (!r.path("stderr").asText("").isEmpty()) ERR.println(r.path("stderr").asText());
        }
        // Any non-zero server exit code becomes 1.
        return r.path("exitCode").asInt(0) == 0 ? 0 : 1;
    }

    private String opt(String option, String serverName)
    {
        // An absent option adds nothing; e.g. --env prod with serverName env gives ' env=prod'.
        String v = args.option(option);
        return v == null ? "" : " " + serverName + "=" + q(v);
    }

    private String required(String option)
    {
        String v = args.option(option);
        if (v == null) throw new ClientException(5, "--" + option + " is required.");
        return v;
    }

    /** Quotes a value for the server's CLI unless it is plainly safe to send bare. */
    static String q(String v)
    {
        // ';' and line breaks are refused whatever quoting would otherwise apply.
        if (v.contains(";") || v.contains("\n") || v.contains("\r"))
            throw new ClientException(5, "Values can't contain ';' or line breaks: " + v);
        // Values made only of letters, digits and _.,:/@+*=- go bare, e.g. git:repo@main stays as
        // it is, while 'Daily sync' has a space and becomes "Daily sync".
        if (v.matches("[A-Za-z0-9_.,:/@+*=-]+"))
            return v;
        if (!v.contains("\""))
            return "\"" + v + "\"";
        // A value with a double quote but no single quote is wrapped in single quotes, e.g. say
        // "hi" becomes 'say "hi"'.
        if (!v.contains("'"))
            return "'" + v + "'";
        throw new ClientException(5, "Values can't contain both ' and \": " + v);
    }

    /** Parses 90s / 30m / 2h / plain seconds. 0 means unlimited. */
    static long duration(String v)
    {
        if (v == null) return 0;
        // Digits with an optional s, m or h unit, where no unit means seconds; e.g. 90 and 90s
        // both give 90000 ms and 2h gives 7200000. Signs and decimals fail the match.
        Matcher m = Pattern.compile("(\\d+)([smh]?)").matcher(v.trim());
        if (!m.matches()) throw new ClientException(5, "Invalid --timeout: " + v + " (e.g. 90s, 30m, 2h)");
        long n = Long.parseLong(m.group(1));
        switch (m.group(2)) {
            case "h": return n * 3_600_000;
            case "m": return n * 60_000;
            default:  return n * 1_000;
        }
    }

    /** The terminal for prompts, or null when there is none (piped input). */
    static Console terminal()
    {
        // System.console() returns null when no console is attached.
        Console c = System.console();
        if (c == null) return null;
        try
        {
            // isTerminal exists only on newer JDKs, so it is found by reflection; on older ones
            // any console counts as a terminal, and any failure while invoking it means no
            // terminal.
            Method m = Console.class.getMethod("isTerminal");
            return Boolean.TRUE.equals(m.invoke(c)) ? c : null;
        }
        catch (NoSuchMethodException older) { return c; }
        catch (Exception e) { return null; }
    }

    /**
     * Human messages go to stdout normally but to stderr under --json, which keeps stdout for
     * machine output; --quiet drops them.
     */
    private void say(String s) { if (!quiet) (json ? ERR : OUT).println(s); }

    private void progress(String s) { if (!quiet && !json) ERR.print(s); }

    /**
     * Printed as is for help; the text block's common indentation is stripped.
     */
    static final String HELP = """
        solbebex — Solbebex client: flows as code from your laptop or CI.

          solbebex login --url https://app.dataflow.example [--api-key KEY] [--profile NAME]
          solbebex logout [--profile NAME] | profiles | version

          solbebex run "<cli command>" [--var k=v]... [--tenant ID|NAME]
          solbebex run -f script.cli [--var k=v]...

          solbebex project export <dir> [--project NAME] [--flows a,b | --all]
                                  [--connections nosecrets|reference|encrypted] [--no-schedules] [--clean]
          solbebex project validate <dir> [--env NAME] [collision options]
          solbebex project plan <dir> [--env NAME] [--prune] [collision options] [--out plan.json] [--verbose]
          solbebex project apply <dir> [--env NAME] [--prune] [collision options] [--plan plan.json]
                                  [--message TEXT] [--yes]
            <dir> may also be git:<connection>[@<branch|tag|commit>] [--path FOLDER]: read from Git on the server
          solbebex project drift [--project NAME] [--changed]
          solbebex project env-get <project>
          solbebex project env-set <project> connection|format|flow|schedule <name> <field> --value V [--secret]
          solbebex project env-unset <project> connection|format|flow|schedule <name> <field>

          solbebex flow run "<name>" [--wait] [--timeout 30m] [--var k=v]...

        Collision options: --collision Replace|Keep|KeepAllReplaceFlowsAndMacros
                           --replace TYPES  --keep TYPES  --fail TYPES   (flows,macros,formats,schedules,connections)
        Global options:    --profile NAME  --json  --quiet  --insecure (accept self-signed TLS)

        Credentials: ~/.solbebex/config.json (owner-only), or SOLBEBEX_URL and SOLBEBEX_API_KEY (CI).
        Exit codes: 0 OK, 1 failed, 2 plan has changes, 3 not authorized, 4 version mismatch, 5 usage, 130 cancelled.
        Docs: https://docs.dataflow.example/cli/client.html
        """;
}
