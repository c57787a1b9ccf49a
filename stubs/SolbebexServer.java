/*
 * STAND-IN: a small working stand-in for the Solbebex server's CLI API, which can't be had here. It
 * is no part of the client; it exists so that the client's commands can be run and tested. It
 * serves the paths and bodies that com.solbebex.client.Api sends, runs the script commands that the
 * client's jobs use, and keeps the server's objects as JSON files in a data folder, one file an
 * object, so that a person can edit one there as in the server's own editor. Start it from the
 * built jar, which brings Jackson:
 *
 *   java -cp target/solbebex.jar stubs/SolbebexServer.java --port 8080 --api-key dev-key
 *        [--data DIR] [--user NAME] [--cli-api N]
 *
 * It listens on 127.0.0.1 only. Beside the objects, each data folder (one a tenant) holds
 * .server/state.json: which project owns each object, each project's last deploy, and the env
 * values of project-env-set.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The stand-in server: HTTP routes, script commands, and the objects and projects it holds. */
public final class SolbebexServer {

    static final String VERSION = "stand-in 1.0";
    static final ObjectMapper JSON = new ObjectMapper();
    /** Object types; each is kept in the folder of its plural name, as in a project folder. */
    static final List<String> TYPES = List.of("flow", "connection", "format", "macro", "schedule");
    static final List<String> ACTIONS = List.of("create", "update", "delete", "unchanged", "keep", "reference", "error");
    static final List<String> COLLISIONS = List.of("Replace", "Keep", "KeepAllReplaceFlowsAndMacros");
    static final Pattern OPTION = Pattern.compile("([A-Za-z][\\w-]*)=(.*)", Pattern.DOTALL);
    static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)}");

    final String apiKey;
    final String user;
    final int cliApi;
    final Path data;
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    final Map<String, Operation> operations = new ConcurrentHashMap<>();
    final AtomicInteger audits = new AtomicInteger();

    SolbebexServer(String apiKey, String user, int cliApi, Path data) {
        this.apiKey = apiKey;
        this.user = user;
        this.cliApi = cliApi;
        this.data = data;
    }

    public static void main(String[] argv) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < argv.length; i += 2) o.put(argv[i].replaceFirst("^--", ""), argv[i + 1]);
        Path data = o.containsKey("data") ? Paths.get(o.get("data")) : Files.createTempDirectory("solbebex-data");
        SolbebexServer server = new SolbebexServer(o.getOrDefault("api-key", "dev-key"), o.getOrDefault("user", "admin"),
                Integer.parseInt(o.getOrDefault("cli-api", "1")), Files.createDirectories(data));
        int port = Integer.parseInt(o.getOrDefault("port", "8080"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/cli/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Solbebex stand-in server at http://localhost:" + port + ", data in " + data.toAbsolutePath());
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                out = error("Not authorized.");
            } else {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/api/cli/".length()),
                        ex.getRequestBody().readAllBytes());
                if (out == null) {
                    status = 404;
                    out = error("Not found: " + ex.getRequestURI().getPath());
                }
            }
        } catch (Exception e) {
            status = 500;
            out = error(String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The reply body for the request, or null for a path or id that doesn't exist. */
    byte[] route(String method, String path, byte[] body) throws Exception {
        String[] p = path.split("/", 2);
        String id = p.length > 1 ? p[1] : null;
        switch (method + " " + p[0]) {
            case "GET version":
                return bytes(version());
            case "POST run": {
                JsonNode b = JSON.readTree(body);
                return bytes(runScript(b.path("script").asText(), vars(b), b.path("tenant").asText(null)));
            }
            case "POST operations": {
                JsonNode b = JSON.readTree(body);
                return bytes(JSON.createObjectNode().put("id", start(b.path("script").asText(), vars(b), b.path("tenant").asText(null))));
            }
            case "GET operations":
            case "DELETE operations": {
                Operation op = id == null ? null : operations.get(id);
                if (op == null) return null;
                if (method.equals("DELETE") && op.status.compareAndSet("running", "cancelled")) op.thread.interrupt();
                return bytes(op.json());
            }
            case "POST uploads": {
                String handle = "upload-" + UUID.randomUUID();
                uploads.put(handle, body);
                return bytes(JSON.createObjectNode().put("handle", handle));
            }
            case "GET downloads":
                return id == null ? null : downloads.get(id);
            default:
                return null;
        }
    }

    static byte[] bytes(JsonNode n) throws IOException {
        return JSON.writeValueAsBytes(n);
    }

    static byte[] error(String message) throws IOException {
        return bytes(JSON.createObjectNode().put("error", message));
    }

    static Map<String, String> vars(JsonNode body) {
        Map<String, String> vars = new HashMap<>();
        body.path("vars").properties().forEach(e -> vars.put(e.getKey(), e.getValue().asText()));
        return vars;
    }

    ObjectNode version() {
        ObjectNode git = JSON.createObjectNode();
        try {
            git.put("available", true).put("version", git(null, "--version"));
        } catch (Exception e) {
            git.put("available", false).put("error", String.valueOf(e.getMessage()));
        }
        ObjectNode v = JSON.createObjectNode().put("app", VERSION).put("cliApi", cliApi);
        v.set("git", git);
        return v;
    }

    // ---- operations ----------------------------------------------------------------------------

    /** A script running on a thread of its own; DELETE interrupts it. */
    static final class Operation {
        final AtomicReference<String> status = new AtomicReference<>("running");
        volatile JsonNode results;
        volatile String error;
        Thread thread;

        ObjectNode json() {
            ObjectNode o = JSON.createObjectNode().put("status", status.get());
            if (results != null) o.set("results", results);
            return error == null ? o : o.put("error", error);
        }
    }

    String start(String script, Map<String, String> vars, String tenant) {
        Operation op = new Operation();
        op.thread = new Thread(() -> {
            try {
                op.results = runScript(script, vars, tenant);
                op.status.compareAndSet("running", "done");
            } catch (InterruptedException e) {
                op.status.compareAndSet("running", "cancelled");
            } catch (Exception e) {
                op.error = String.valueOf(e.getMessage());
                op.status.compareAndSet("running", "failed");
            }
        });
        String id = "op-" + UUID.randomUUID();
        operations.put(id, op);
        op.thread.start();
        return id;
    }

    // ---- scripts -------------------------------------------------------------------------------

    /** One parsed command: its name, positional words, key=value options and --flags. */
    static final class Command {
        final String name;
        final List<String> args = new ArrayList<>();
        final Map<String, String> options = new HashMap<>();

        Command(String name) {
            this.name = name;
        }

        String arg(int i, String what) {
            if (i >= args.size()) throw new IllegalArgumentException(name + ": missing " + what + ".");
            return args.get(i);
        }

        String option(String key, String otherwise) {
            return options.getOrDefault(key, otherwise);
        }

        boolean on(String key) {
            return Boolean.parseBoolean(options.get(key));
        }
    }

    /** A command's outcome, in the shape of one element of the run reply. */
    static ObjectNode result(String stdout, String stderr, int exitCode) {
        return JSON.createObjectNode().put("stdout", stdout).put("stderr", stderr).put("exitCode", exitCode);
    }

    /** Runs each command of the script in turn; a failing command gives exitCode 1 and the next one still runs. */
    ArrayNode runScript(String script, Map<String, String> vars, String tenant) throws Exception {
        ArrayNode results = JSON.createArrayNode();
        for (String line : script.split("[;\r\n]")) {
            Command c = parse(line, vars);
            if (c == null) continue;
            if (Thread.interrupted()) throw new InterruptedException();
            try {
                results.add(execute(c, vars, tenant));
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                results.add(result("", String.valueOf(e.getMessage()), 1));
            }
        }
        return results;
    }

    /**
     * Splits a command into words at spaces outside "…" and '…'. A word that starts with name= is
     * an option, so a quoted "a=b" stays a positional word; ${name} takes the request's var.
     */
    static Command parse(String line, Map<String, String> vars) {
        List<String> raw = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        char quote = 0;
        for (char ch : (line + " ").toCharArray()) {
            if (quote == 0 && Character.isWhitespace(ch)) {
                if (w.length() > 0) raw.add(w.toString());
                w.setLength(0);
                continue;
            }
            quote = ch == quote ? 0 : quote == 0 && (ch == '"' || ch == '\'') ? ch : quote;
            w.append(ch);
        }
        if (raw.isEmpty()) return null;
        Command c = new Command(unquote(raw.get(0), vars));
        for (String word : raw.subList(1, raw.size())) {
            Matcher m = OPTION.matcher(word);
            if (word.startsWith("--")) {
                c.options.put(word.substring(2), "true");
            } else if (m.matches()) {
                c.options.put(m.group(1), unquote(m.group(2), vars));
            } else {
                c.args.add(unquote(word, vars));
            }
        }
        return c;
    }

    static String unquote(String word, Map<String, String> vars) {
        StringBuilder s = new StringBuilder();
        char quote = 0;
        for (char ch : word.toCharArray()) {
            if (quote == 0 && (ch == '"' || ch == '\'')) {
                quote = ch;
            } else if (ch == quote) {
                quote = 0;
            } else {
                s.append(ch);
            }
        }
        Matcher m = VAR.matcher(s);
        return m.replaceAll(r -> Matcher.quoteReplacement(vars.getOrDefault(r.group(1), r.group())));
    }

    ObjectNode execute(Command c, Map<String, String> vars, String tenant) throws Exception {
        switch (c.name) {
            case "whoami":
                return result(JSON.createObjectNode().put("login", user).put("role", "admin").toString(), "", 0);
            case "echo":
                return result(String.join(" ", c.args), "", 0);
            case "run-flow-by-name":
                return runFlow(c, vars, new Store(tenant));
            default:
                // Project commands read and write the shared state, so they take turns, each
                // reading the state as the one before left it.
                synchronized (this) {
                    return projectCommand(c, new Store(tenant));
                }
        }
    }

    ObjectNode projectCommand(Command c, Store store) throws Exception {
        switch (c.name) {
            case "project-export":
                return export(c, store);
            case "project-validate": {
                Project p = load(c, store);
                options(c, p.errors);
                StringBuilder out = new StringBuilder();
                p.errors.forEach(e -> out.append("error: ").append(e).append('\n'));
                if (p.errors.isEmpty())
                    out.append("Project '").append(p.name).append("' is valid: ").append(p.objects.size()).append(" objects.\n");
                return result(out.toString(), "", p.errors.isEmpty() ? 0 : 1);
            }
            case "project-plan":
                return result(plan(load(c, store), c, store).toPrettyString(), "", 0);
            case "project-apply":
                return apply(c, store);
            case "project-drift":
                return drift(c, store);
            case "project-env-get":
            case "project-env-set":
            case "project-env-unset":
                return env(c, store);
            default:
                return result("", "Unknown command: " + c.name, 1);
        }
    }

    // ---- state ---------------------------------------------------------------------------------

    /** One tenant's objects, a JSON file each under the type's folder, and its .server/state.json. */
    final class Store {
        final Path base;
        final Path stateFile;
        final ObjectNode state;

        Store(String tenant) throws IOException {
            if (tenant != null && !tenant.matches("[\\w-]+"))
                throw new IllegalArgumentException("Invalid tenant: " + tenant);
            base = tenant == null ? data : data.resolve("tenants").resolve(tenant);
            stateFile = base.resolve(".server/state.json");
            state = Files.exists(stateFile) ? (ObjectNode) JSON.readTree(stateFile.toFile()) : JSON.createObjectNode();
        }

        ObjectNode section(String name) {
            return state.withObjectProperty(name);
        }

        void save() throws IOException {
            Files.createDirectories(stateFile.getParent());
            Files.write(stateFile, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(state));
        }

        Path file(String key) {
            String[] tn = key.split("/", 2);
            return base.resolve(tn[0] + "s").resolve(tn[1] + ".json");
        }

        /** The object's data, or null when the server has no such object. */
        JsonNode read(String key) throws IOException {
            Path f = file(key);
            return Files.exists(f) ? JSON.readTree(f.toFile()) : null;
        }

        void write(String key, JsonNode value) throws IOException {
            Files.createDirectories(file(key).getParent());
            Files.write(file(key), JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
        }

        /** Every object on the server, by key (type/name), in type order and then by name. */
        Map<String, JsonNode> all() throws IOException {
            Map<String, JsonNode> all = new LinkedHashMap<>();
            for (String type : TYPES) {
                Path dir = base.resolve(type + "s");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.sorted().toList()) {
                        String n = f.getFileName().toString();
                        if (n.endsWith(".json") && !n.startsWith("."))
                            all.put(type + "/" + n.substring(0, n.length() - 5), JSON.readTree(f.toFile()));
                    }
                }
            }
            return all;
        }

        /** The keys of the objects that the project owns. */
        List<String> owned(String project) {
            List<String> keys = new ArrayList<>();
            section("owners").properties().forEach(e -> {
                if (e.getValue().asText().equals(project)) keys.add(e.getKey());
            });
            return keys;
        }

        boolean knows(String project) {
            return !owned(project).isEmpty() || section("deploys").has(project) || section("env").has(project);
        }
    }

    // ---- projects ------------------------------------------------------------------------------

    /** One object of a project as the server would hold it after a deploy. */
    static final class Item {
        final String type;
        final String name;
        boolean reference;
        ObjectNode data;
        /** Paths of the fields that came from a $file, shown as code diffs. */
        final Set<String> code = new HashSet<>();
        /** Fields whose values are never shown: a connection's password and secret env values. */
        final Set<String> secrets = new HashSet<>();

        Item(String type, String name) {
            this.type = type;
            this.name = name;
            if (type.equals("connection")) secrets.add("password");
        }

        String key() {
            return type + "/" + name;
        }
    }

    /** A project read from its source, with env values merged in and what was wrong with it. */
    static final class Project {
        String name = "";
        String env;
        String source;
        String commit;
        final Map<String, Item> objects = new LinkedHashMap<>();
        final List<String> errors = new ArrayList<>();
    }

    /** Reads the source named by the command's first word: an upload handle or git:connection[@ref]. */
    Project load(Command c, Store store) throws Exception {
        Project p = new Project();
        p.source = c.arg(0, "the project source");
        p.env = c.options.get("env");
        Map<String, byte[]> files = new HashMap<>();
        if (p.source.startsWith("git:")) {
            String[] spec = p.source.substring(4).split("@", 2);
            JsonNode connection = store.read("connection/" + spec[0]);
            if (connection == null || connection.path("url").asText().isEmpty())
                throw new IllegalArgumentException("No Git connection '" + spec[0] + "' with a url.");
            Path clone = Files.createTempDirectory("solbebex-git");
            try {
                git(clone, "clone", "-q", connection.path("url").asText(), ".");
                String ref = c.option("ref", spec.length > 1 ? spec[1] : null);
                if (ref != null) git(clone, "checkout", "-q", ref);
                p.commit = git(clone, "rev-parse", "HEAD");
                Path dir = clone.resolve(c.option("path", "."));
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path f : walk.filter(Files::isRegularFile).toList()) {
                        String rel = dir.relativize(f).toString().replace('\\', '/');
                        if (!rel.startsWith(".git/")) files.put(rel, Files.readAllBytes(f));
                    }
                }
            } finally {
                try (Stream<Path> walk = Files.walk(clone)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        } else {
            byte[] zip = uploads.get(p.source);
            if (zip == null) throw new IllegalArgumentException("No upload " + p.source + ".");
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) files.put(e.getName(), z.readAllBytes());
            }
        }
        read(p, files, store);
        return p;
    }

    void read(Project p, Map<String, byte[]> files, Store store) throws Exception {
        JsonNode manifest = readJson(files, "solbebex.json", p.errors);
        if (manifest == null) return;
        p.name = manifest.path("project").asText("");
        if (p.name.isEmpty()) p.errors.add("solbebex.json names no project.");
        for (JsonNode entry : manifest.path("objects")) {
            Item item = new Item(entry.path("type").asText(), entry.path("name").asText());
            if (!TYPES.contains(item.type) || !item.name.matches("[^/\\\\.][^/\\\\]*")) {
                p.errors.add("solbebex.json lists an object with an unknown type or an invalid name: " + entry);
                continue;
            }
            if (p.objects.put(item.key(), item) != null) p.errors.add("solbebex.json lists " + item.key() + " twice.");
            JsonNode doc = readJson(files, entry.path("file").asText(), p.errors);
            if (doc == null) continue;
            item.reference = item.type.equals("connection") && doc.path("reference").asBoolean();
            if (!item.reference && !doc.path("data").isObject()) {
                p.errors.add(entry.path("file").asText() + " has no data object.");
            } else if (!item.reference) {
                item.data = (ObjectNode) resolve(doc.get("data"), "", files, item, p.errors);
            }
        }
        if (p.env != null) {
            JsonNode env = readJson(files, "environments/" + p.env + ".json", p.errors);
            if (env != null) {
                env.properties().forEach(e -> {
                    Item item = p.objects.get(e.getKey());
                    if (item == null || item.data == null) {
                        p.errors.add("environments/" + p.env + ".json names " + e.getKey() + ", which the project doesn't hold.");
                    } else {
                        item.data.setAll((ObjectNode) e.getValue());
                    }
                });
            }
        }
        // The server's own env values go over the fields last, as apply writes them.
        store.section("env").path(p.name).properties().forEach(e -> {
            Item item = p.objects.get(e.getKey());
            if (item != null && item.data != null) {
                e.getValue().properties().forEach(f -> {
                    item.data.set(f.getKey(), f.getValue().get("value"));
                    if (f.getValue().path("secret").asBoolean()) item.secrets.add(f.getKey());
                });
            }
        });
    }

    static JsonNode readJson(Map<String, byte[]> files, String name, List<String> errors) {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            errors.add("Missing file: " + name);
            return null;
        }
        try {
            return JSON.readTree(bytes);
        } catch (IOException e) {
            errors.add(name + " isn't valid JSON: " + e.getMessage());
            return null;
        }
    }

    /** A copy of the data with each {"$file"} replaced by the file's text and each {"$encrypted"} decrypted. */
    JsonNode resolve(JsonNode n, String path, Map<String, byte[]> files, Item item, List<String> errors) {
        if (n.isObject() && n.size() == 1 && n.has("$file")) {
            byte[] text = files.get(n.get("$file").asText());
            if (text == null) {
                errors.add(item.key() + " refers to a missing file: " + n.get("$file").asText());
                return n;
            }
            item.code.add(path);
            return new TextNode(new String(text, StandardCharsets.UTF_8));
        }
        if (n.isObject() && n.size() == 1 && n.has("$encrypted")) {
            try {
                return new TextNode(crypt(Cipher.DECRYPT_MODE, n.get("$encrypted").asText()));
            } catch (Exception e) {
                errors.add(item.key() + ": " + path + " wasn't encrypted by this server.");
                return n;
            }
        }
        if (n.isObject()) {
            ObjectNode copy = JSON.createObjectNode();
            n.properties().forEach(e -> copy.set(e.getKey(),
                    resolve(e.getValue(), path.isEmpty() ? e.getKey() : path + "." + e.getKey(), files, item, errors)));
            return copy;
        }
        if (n.isArray()) {
            ArrayNode copy = JSON.createArrayNode();
            for (int i = 0; i < n.size(); i++) copy.add(resolve(n.get(i), path + "[" + i + "]", files, item, errors));
            return copy;
        }
        return n;
    }

    /** The collision options; an unknown value is an error. */
    static Map<String, Object> options(Command c, List<String> errors) {
        Map<String, Object> o = new HashMap<>();
        String collision = c.option("collision", "Replace");
        if (!COLLISIONS.contains(collision)) errors.add("Unknown collision option: " + collision);
        o.put("collision", collision);
        for (String list : List.of("replace", "keep", "fail")) {
            List<String> types = c.options.containsKey(list) ? Arrays.asList(c.options.get(list).split(",")) : List.of();
            for (String t : types) {
                if (!TYPES.contains(t.replaceFirst("s$", "")) || !t.endsWith("s"))
                    errors.add(list + "= names an unknown type: " + t);
            }
            o.put(list, types);
        }
        return o;
    }

    /** What an object that exists on the server outside any project becomes: replace, keep or fail. */
    @SuppressWarnings("unchecked")
    static String policy(String type, Map<String, Object> o) {
        for (String list : List.of("fail", "replace", "keep"))
            if (((List<String>) o.get(list)).contains(type + "s")) return list;
        String collision = (String) o.get("collision");
        if (collision.equals("KeepAllReplaceFlowsAndMacros"))
            return type.equals("flow") || type.equals("macro") ? "replace" : "keep";
        return collision.equals("Keep") ? "keep" : "replace";
    }

    /** Compares the project with the server's objects; the items' data is made ready for apply on the way. */
    ObjectNode plan(Project p, Command c, Store store) throws Exception {
        List<String> errors = new ArrayList<>(p.errors);
        Map<String, Object> o = options(c, errors);
        List<String> warnings = new ArrayList<>();
        boolean takeover = c.on("takeover");
        ArrayNode items = JSON.createArrayNode();
        for (Item item : p.objects.values()) {
            JsonNode current = store.read(item.key());
            String owner = store.section("owners").path(item.key()).asText(null);
            // The collision options apply only to objects that no project owns.
            String policy = owner == null ? policy(item.type, o) : "replace";
            ObjectNode i = JSON.createObjectNode().put("action", "").put("type", item.type).put("name", item.name);
            if (item.reference) {
                i.put("action", current == null ? "error" : "reference");
                if (current == null) i.put("message", "a reference to a connection that isn't on the server");
            } else if (item.data == null) {
                i.put("action", "error").put("message", "not readable");
            } else if (current == null) {
                i.put("action", "create");
            } else if (owner != null && !owner.equals(p.name) && !takeover) {
                i.put("action", "error").put("message", "owned by project '" + owner + "'; takeover=true takes it over");
            } else if (policy.equals("fail")) {
                i.put("action", "error").put("message", "exists on the server outside the project");
            } else if (policy.equals("keep")) {
                i.put("action", "keep").put("message", "exists on the server outside the project; kept");
            } else {
                // An empty or missing secret in the project keeps the server's own.
                for (String s : item.secrets)
                    if (item.data.path(s).asText("").isEmpty() && current.has(s)) item.data.set(s, current.get(s));
                ArrayNode diff = JSON.createArrayNode();
                diff(current, item.data, "", item, diff);
                i.put("action", diff.isEmpty() ? "unchanged" : "update");
                if (!diff.isEmpty()) i.set("diff", diff);
            }
            if (item.data != null) i.set("$data", item.data);
            items.add(i);
        }
        for (String key : store.owned(p.name)) {
            if (!p.objects.containsKey(key)) {
                String[] tn = key.split("/", 2);
                items.addObject().put("action", c.on("prune") ? "delete" : "keep").put("type", tn[0]).put("name", tn[1]);
                if (!c.on("prune")) warnings.add(key + " is no longer in the project; prune=true deletes it.");
            }
        }

        ObjectNode plan = JSON.createObjectNode().put("project", p.name);
        if (p.env != null) plan.put("env", p.env);
        plan.put("source", p.source);
        if (p.commit != null) plan.putObject("git").put("commit", p.commit);
        plan.put("collision", (String) o.get("collision"));
        ObjectNode summary = plan.putObject("summary");
        ACTIONS.forEach(a -> summary.put(a, 0));
        items.forEach(i -> summary.put(i.path("action").asText(), summary.path(i.path("action").asText()).asInt() + 1));
        // The hash covers what the plan would do, desired data included, but not the source.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                JSON.writeValueAsBytes(JSON.createArrayNode().add(p.name).add(String.valueOf(p.env)).add(items))));
        items.forEach(i -> ((ObjectNode) i).remove("$data"));
        plan.set("items", items);
        plan.set("warnings", JSON.valueToTree(warnings));
        plan.set("errors", JSON.valueToTree(errors));
        plan.put("planHash", hash);
        return plan;
    }

    /** Diff entries from the server's object to the project's: added, removed, changed, code or credentials. */
    static void diff(JsonNode from, JsonNode to, String path, Item item, ArrayNode out) {
        Set<String> names = new LinkedHashSet<>();
        from.fieldNames().forEachRemaining(names::add);
        to.fieldNames().forEachRemaining(names::add);
        for (String k : names) {
            JsonNode f = from.get(k);
            JsonNode t = to.get(k);
            String p = path.isEmpty() ? k : path + "." + k;
            if (f != null && f.equals(t)) continue;
            ObjectNode d = JSON.createObjectNode().put("path", p);
            if (path.isEmpty() && item.secrets.contains(k)) {
                out.add(d.put("kind", "credentials").put("change", f == null ? "set" : t == null ? "removed" : "changed"));
            } else if (f == null) {
                out.add(d.put("kind", "added").set("to", t));
            } else if (t == null) {
                out.add(d.put("kind", "removed").set("from", f));
            } else if (item.code.contains(p)) {
                out.add(d.put("kind", "code").set("lines", JSON.valueToTree(lines(f.asText(), t.asText()))));
            } else if (f.isObject() && t.isObject()) {
                diff(f, t, p, item, out);
            } else {
                out.add(d.put("kind", "changed").<ObjectNode>set("from", f).set("to", t));
            }
        }
    }

    /** The changed middle of two texts: the old lines with '-', then the new ones with '+'. */
    static List<String> lines(String from, String to) {
        List<String> a = Arrays.asList(from.split("\n", -1));
        List<String> b = Arrays.asList(to.split("\n", -1));
        int start = 0;
        while (start < a.size() && start < b.size() && a.get(start).equals(b.get(start))) start++;
        int end = 0;
        while (end < a.size() - start && end < b.size() - start
                && a.get(a.size() - 1 - end).equals(b.get(b.size() - 1 - end))) {
            end++;
        }
        List<String> out = new ArrayList<>();
        a.subList(start, a.size() - end).forEach(l -> out.add("- " + l));
        b.subList(start, b.size() - end).forEach(l -> out.add("+ " + l));
        return out;
    }

    ObjectNode apply(Command c, Store store) throws Exception {
        Project p = load(c, store);
        ObjectNode plan = plan(p, c, store);
        List<String> errors = new ArrayList<>();
        plan.path("errors").forEach(e -> errors.add(e.asText()));
        plan.path("items").forEach(i -> {
            if (i.path("action").asText().equals("error"))
                errors.add(i.path("type").asText() + " '" + i.path("name").asText() + "': " + i.path("message").asText());
        });
        if (errors.isEmpty() && !plan.path("planHash").asText().equals(c.options.get("plan-hash"))) {
            errors.add("The project or the server changed since the plan was made (plan hash "
                    + c.options.get("plan-hash") + ", now " + plan.path("planHash").asText() + "); plan again.");
        }
        if (!errors.isEmpty()) {
            ObjectNode refused = JSON.createObjectNode();
            refused.set("errors", JSON.valueToTree(errors));
            return result(refused.toPrettyString(), "", 1);
        }
        ObjectNode owners = store.section("owners");
        for (JsonNode i : plan.path("items")) {
            String key = i.path("type").asText() + "/" + i.path("name").asText();
            switch (i.path("action").asText()) {
                case "create":
                case "update":
                    store.write(key, p.objects.get(key).data);
                    owners.put(key, p.name);
                    break;
                case "unchanged":
                    owners.put(key, p.name);
                    break;
                case "delete":
                    Files.deleteIfExists(store.file(key));
                    owners.remove(key);
                    break;
                default:
                    // keep and reference leave the object as it is.
            }
        }
        ObjectNode deploy = store.section("deploys").putObject(p.name).put("time", Instant.now().toString())
                .put("message", c.options.get("message")).put("commit", p.commit != null ? p.commit : c.options.get("commit"))
                .put("branch", c.options.get("branch"));
        ObjectNode objects = deploy.putObject("objects");
        for (String key : store.owned(p.name)) objects.set(key, store.read(key));
        store.save();
        ObjectNode reply = JSON.createObjectNode().put("project", p.name);
        reply.set("items", plan.get("items"));
        reply.set("warnings", plan.get("warnings"));
        reply.putArray("errors");
        return result(reply.toPrettyString(), "", 0);
    }

    ObjectNode drift(Command c, Store store) throws IOException {
        ObjectNode deploys = store.section("deploys");
        String only = c.options.get("project");
        if (only != null && !deploys.has(only)) return result("", "No deploy of project '" + only + "'.", 1);
        StringBuilder out = new StringBuilder();
        for (String project : only != null ? List.of(only) : (Iterable<String>) deploys::fieldNames) {
            JsonNode d = deploys.get(project);
            List<String> changed = new ArrayList<>();
            for (var e : d.path("objects").properties())
                if (!e.getValue().equals(store.read(e.getKey()))) changed.add(e.getKey());
            if (changed.isEmpty() && c.on("changed")) continue;
            out.append("Project '").append(project).append("': ")
                    .append(changed.isEmpty() ? "no drift" : "drifted (" + String.join(", ", changed) + ")")
                    .append(" since the deploy of ").append(d.path("time").asText())
                    .append(d.hasNonNull("message") ? ", message \"" + d.path("message").asText() + "\"" : "")
                    .append(d.hasNonNull("commit") ? ", commit " + d.path("commit").asText() : "").append('\n');
        }
        return result(out.length() == 0 ? "No drift.\n" : out.toString(), "", 0);
    }

    ObjectNode env(Command c, Store store) throws IOException {
        String project = c.arg(0, "the project");
        if (!store.knows(project)) return result("", "No project '" + project + "'.", 1);
        ObjectNode values = store.section("env").withObjectProperty(project);
        if (c.name.equals("project-env-get")) {
            StringBuilder out = new StringBuilder();
            values.properties().forEach(o -> o.getValue().properties().forEach(f -> out.append(o.getKey())
                    .append(' ').append(f.getKey()).append(" = ").append(f.getValue().path("secret").asBoolean()
                            ? "****" : f.getValue().path("value").asText()).append('\n')));
            return result(out.length() == 0 ? "No env values for project '" + project + "'.\n" : out.toString(), "", 0);
        }
        String type = c.arg(1, "the type");
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Unknown type: " + type);
        String key = type + "/" + c.arg(2, "the object name");
        String field = c.arg(3, "the field");
        if (c.name.equals("project-env-set")) {
            values.withObjectProperty(key).putObject(field)
                    .put("value", c.options.getOrDefault("value", "")).put("secret", c.on("secret"));
            store.save();
            return result("Set " + key + " " + field + " for project '" + project + "'.", "", 0);
        }
        if (values.withObjectProperty(key).remove(field) == null)
            return result("", "No env value " + key + " " + field + " for project '" + project + "'.", 1);
        store.save();
        return result("Removed " + key + " " + field + " for project '" + project + "'.", "", 0);
    }

    /**
     * Zips the objects that the project owns (every object while it owns none) in the project
     * folder format; a connection's password is emptied (nosecrets), left out with the whole data
     * (reference) or encrypted with this server's key (encrypted).
     */
    ObjectNode export(Command c, Store store) throws Exception {
        String project = c.options.get("project");
        String mode = c.option("connections", "nosecrets");
        if (project == null || !List.of("nosecrets", "reference", "encrypted").contains(mode)) {
            throw new IllegalArgumentException("Usage: project-export out=download project=P flows=all|a,b"
                    + " [connections=nosecrets|reference|encrypted] [schedules=false]");
        }
        List<String> flows = Arrays.asList(c.option("flows", "all").split(","));
        List<String> owned = store.owned(project);
        ObjectNode manifest = JSON.createObjectNode().put("project", project);
        ArrayNode list = manifest.putArray("objects");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonNode> e : store.all().entrySet()) {
                String[] tn = e.getKey().split("/", 2);
                if (!owned.isEmpty() && !owned.contains(e.getKey())
                        || tn[0].equals("flow") && !flows.contains("all") && !flows.contains(tn[1])
                        || tn[0].equals("schedule") && "false".equals(c.options.get("schedules"))) {
                    continue;
                }
                ObjectNode doc = JSON.createObjectNode();
                if (tn[0].equals("connection") && mode.equals("reference")) {
                    doc.put("reference", true);
                } else {
                    ObjectNode d = doc.putObject("data").setAll((ObjectNode) e.getValue());
                    if (tn[0].equals("connection") && d.has("password")) {
                        d.set("password", mode.equals("nosecrets") ? new TextNode("")
                                : JSON.createObjectNode().put("$encrypted", crypt(Cipher.ENCRYPT_MODE, d.path("password").asText())));
                    }
                }
                String file = tn[0] + "s/" + tn[1] + ".json";
                list.addObject().put("type", tn[0]).put("name", tn[1]).put("file", file);
                entry(zip, file, doc);
            }
            entry(zip, "solbebex.json", manifest);
        }
        String handle = "download-" + UUID.randomUUID();
        downloads.put(handle, bytes.toByteArray());
        return result(handle + "\nExported " + list.size() + " objects of project '" + project + "'.", "", 0);
    }

    static void entry(ZipOutputStream zip, String name, JsonNode doc) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(doc));
        zip.closeEntry();
    }

    // ---- flows ---------------------------------------------------------------------------------

    ObjectNode runFlow(Command c, Map<String, String> vars, Store store) throws Exception {
        String name = c.arg(0, "the flow name");
        JsonNode flow = store.read("flow/" + name);
        if (flow == null) return result("", "No flow '" + name + "'.", 1);
        // A var of the same name overrides the flow's own field.
        long millis = (long) (Double.parseDouble(vars.getOrDefault("seconds", flow.path("seconds").asText("1"))) * 1000);
        boolean fails = Boolean.parseBoolean(vars.getOrDefault("fail", flow.path("fail").asText("false")));
        int audit = audits.incrementAndGet();
        if (!c.on("sync")) {
            return result(JSON.createObjectNode().put("status", 0).put("auditId", audit).toString(), "", 0);
        }
        // An operation's cancel interrupts this sleep, which ends the run.
        Thread.sleep(millis);
        String stdout = JSON.createObjectNode().put("status", fails ? 5 : 4).put("auditId", audit).toString();
        return result(stdout, fails ? "Flow '" + name + "' failed." : "", fails && c.on("returnErrorCode") ? 1 : 0);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Runs the machine's git in dir and returns its trimmed output; a failure throws with git's message. */
    static String git(Path dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process proc = pb.start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (proc.waitFor() != 0) throw new IOException("git " + String.join(" ", args) + ": " + out);
        return out;
    }

    /** AES-GCM with this server's own key, kept in the data folder; the text is base64 of IV and cipher text. */
    String crypt(int mode, String text) throws Exception {
        Path keyFile = data.resolve(".server/key");
        if (!Files.exists(keyFile)) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, key);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec key = new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
        byte[] in = Base64.getDecoder().decode(text);
        cipher.init(mode, key, new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
