/*
 * The saved logins: ~/.solbebex/config.json holds named profiles of server url and API key, and the
 * name of the default one. login writes it and logout removes from it; every server command asks
 * resolve for the url and key, where --profile comes first, then SOLBEBEX_URL with SOLBEBEX_API_KEY
 * (as CI sets them), then the default profile. The file holds keys, so its folder and the file
 * itself are owner-only wherever the file system has POSIX permissions.
 */
package com.solbebex.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/** The profiles file: {@code {"default": "<profile>", "profiles": {"<name>": {"url": …, "apiKey": …}}}}. */
final class Config {

    final Path file;
    final ObjectNode root;

    private Config(Path file, ObjectNode root) {
        this.file = file;
        this.root = root;
    }

    /** Reads the file under user.home as it is now; with no file the config is empty. */
    static Config load() throws IOException {
        Path file = Paths.get(System.getProperty("user.home"), ".solbebex", "config.json");
        JsonNode root = Files.exists(file) ? Api.MAPPER.readTree(file.toFile()) : null;
        return new Config(file, root instanceof ObjectNode ? (ObjectNode) root : Api.MAPPER.createObjectNode());
    }

    /** Stores the profile, replacing one of the same name, and makes it the default. */
    void save(String profile, String url, String key) throws IOException {
        root.withObjectProperty("profiles").putObject(profile).put("url", url).put("apiKey", key);
        root.put("default", profile);
        write();
    }

    /** Removes the profile; false when there was none. A default that named it is cleared. */
    boolean remove(String profile) throws IOException {
        JsonNode profiles = root.path("profiles");
        if (!profiles.has(profile)) {
            return false;
        }
        ((ObjectNode) profiles).remove(profile);
        if (profile.equals(root.path("default").asText(null))) {
            root.remove("default");
        }
        write();
        return true;
    }

    /** {url, key} for the server commands: the named profile, else the environment, else the default profile. */
    String[] resolve(String profile) {
        if (profile != null) {
            JsonNode p = root.path("profiles").get(profile);
            if (p == null) {
                throw new ClientException(5, "No profile '" + profile + "'. See: solbebex profiles");
            }
            return entry(p);
        }
        String url = System.getenv("SOLBEBEX_URL");
        if (url != null) {
            return new String[]{url.replaceAll("/+$", ""), System.getenv("SOLBEBEX_API_KEY")};
        }
        JsonNode def = root.path("profiles").get(root.path("default").asText(""));
        if (def == null) {
            throw new ClientException(3, "Not logged in: run solbebex login --url … or set SOLBEBEX_URL and SOLBEBEX_API_KEY.");
        }
        return entry(def);
    }

    private static String[] entry(JsonNode p) {
        // Profiles keep the url as it was typed; the slashes go here, as login strips them too.
        return new String[]{p.path("url").asText().replaceAll("/+$", ""), p.path("apiKey").asText(null)};
    }

    /** Shows at most the key's last four characters, and none of a key of four or fewer. */
    static String mask(String key) {
        if (key == null || key.isEmpty()) {
            return "(none)";
        }
        return key.length() <= 4 ? "****" : "****" + key.substring(key.length() - 4);
    }

    private void write() throws IOException {
        Path dir = file.getParent();
        Files.createDirectories(dir);
        // The folder is closed first and the file is made owner-only before the key goes in, so
        // no other user can read it at any moment.
        if (Files.getFileStore(dir).supportsFileAttributeView(PosixFileAttributeView.class)) {
            Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
        Files.write(file, Api.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(root));
    }
}
