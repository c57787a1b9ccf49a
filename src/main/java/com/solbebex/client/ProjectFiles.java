/*
 * Collects, zips and unpacks the files of a project folder whose manifest lists object files.
 * filesToSend reads the manifest and every listed object, follows the {"$file": ...} references in
 * each object's data, and adds all environment files; zip then writes those relative paths as
 * entries. unpackExport goes the other way: it writes each entry through a temp file and can prune
 * stale object files. Every file access goes through resolve, which combines safe (the path must
 * stay inside the folder) with checkNoLinks (no symbolic link anywhere on the path). Relative
 * paths always use forward slashes so they match zip entry names.
 */
package com.solbebex.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Project-folder helpers: collecting, zipping, unpacking and reading/writing project files. */
final class ProjectFiles {

    static final String MANIFEST = "solbebex.json";
    /**
     * Only these directories are pruned by the clean option, so files under environments are never
     * deleted.
     */
    static final List<String> OBJECT_DIRS = List.of("flows", "connections", "formats", "macros", "schedules");

    private ProjectFiles() {
    }

    /** Everything to send: the manifest, each object file it lists plus the files that object refers to, and all environment files. */
    static List<String> filesToSend(Path folder) throws IOException {
        // Checked before toRealPath so that a missing folder gets this message instead of a
        // NoSuchFileException.
        if (!Files.isDirectory(folder)) {
            throw new ClientException(5,
                    folder + " isn't a project folder (solbebex.json is missing). Create one with: solbebex project export " + folder);
        }
        // The real path resolves any links in the folder's own location, and the later containment
        // and link checks compare against it.
        Path dir = folder.toRealPath();
        if (!Files.isRegularFile(resolve(dir, MANIFEST), LinkOption.NOFOLLOW_LINKS)) {
            throw new ClientException(5,
                    folder + " isn't a project folder (solbebex.json is missing). Create one with: solbebex project export " + folder);
        }
        // Insertion order keeps the manifest first, and the set sends a file only once even when
        // two objects refer to it.
        Set<String> files = new LinkedHashSet<>();
        files.add(MANIFEST);
        for (JsonNode entry : Api.MAPPER.readTree(read(dir, MANIFEST)).path("objects")) {
            // asText(null) yields null when the entry has no "file" field, and such entries are
            // skipped without error.
            String file = entry.path("file").asText(null);
            if (file == null) {
                continue;
            }
            if (!Files.isRegularFile(resolve(dir, file), LinkOption.NOFOLLOW_LINKS)) {
                throw new ClientException(5, "Listed in the manifest but missing: " + file);
            }
            files.add(file);
            // Also send the files the object's data refers to.
            Set<String> refs = new LinkedHashSet<>();
            // get("data") can return null, and collectRefs treats that as no references; reference
            // paths are relative to the project folder, not to the object file.
            collectRefs(Api.MAPPER.readTree(read(dir, file)).get("data"), refs);
            for (String ref : refs) {
                if (!Files.isRegularFile(resolve(dir, ref), LinkOption.NOFOLLOW_LINKS)) {
                    throw new ClientException(5, file + " refers to a missing file: " + ref);
                }
                files.add(ref);
            }
        }
        // Environment files are sent even when the manifest doesn't list them; backslashes become
        // slashes so Windows paths match entry names.
        for (Path p : regularFiles(dir, "environments")) {
            files.add(dir.relativize(p).toString().replace('\\', '/'));
        }
        return new ArrayList<>(files);
    }

    /** Writes the selected files of the project folder to a zip, one entry per file. */
    static void zip(Path folder, List<String> files, Path zip) throws IOException {
        // Each name is checked again by read, so a list holding an escaping or linked path fails
        // before that entry is written.
        Path dir = folder.toRealPath();
        try (OutputStream out = Files.newOutputStream(zip);
             ZipOutputStream z = new ZipOutputStream(out)) {
            for (String f : files) {
                byte[] bytes = read(dir, f);
                z.putNextEntry(new ZipEntry(f));
                z.write(bytes);
                z.closeEntry();
            }
        }
    }

    /**
     * Unpacks an export zip into the folder (environment files from it are skipped).
     * With {@code clean}, files in the object directories that weren't in the zip are removed.
     * Returns {written, removed}.
     */
    static int[] unpackExport(Path zip, Path folder, boolean clean) throws IOException {
        // The folder must exist before toRealPath can resolve it.
        Files.createDirectories(folder);
        Path dir = folder.toRealPath();
        Set<String> written = new LinkedHashSet<>();
        try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                String name = e.getName().replace('\\', '/');
                // Environment files in the export are skipped so the local ones stay as they are.
                if (name.startsWith("environments/")) {
                    continue;
                }
                // The zip stream reports end of input at the end of the current entry, so only
                // this entry's bytes are copied.
                write(dir, name, z);
                written.add(name);
            }
        }
        int removed = 0;
        if (clean) {
            for (String d : OBJECT_DIRS) {
                for (Path p : regularFiles(dir, d)) {
                    // For example, if the zip held flows/a.json and the folder also has
                    // flows/b.json, then b.json is deleted and removed becomes 1.
                    if (!written.contains(dir.relativize(p).toString().replace('\\', '/'))) {
                        Files.delete(p);
                        removed++;
                    }
                }
            }
        }
        // A name that appears twice in the zip is written twice but counted once.
        return new int[]{written.size(), removed};
    }

    /** Resolves a path under the folder, rejecting any path that goes outside of it or crosses a symbolic link. */
    static Path resolve(Path root, String relative) {
        Path p = safe(root, relative);
        checkNoLinks(root, p);
        return p;
    }

    /**
     * Rejects a file whose path crosses a symbolic link inside the project folder: NOFOLLOW_LINKS for the file itself
     * doesn't cover a linked parent directory (reads would leak files outside the folder).
     */
    static void checkNoLinks(Path root, Path p) {
        Path current = root;
        // Every prefix of the path is tested, so a linked parent such as flows is caught for
        // flows/a.json as well as a linked file.
        for (Path part : root.relativize(p)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new ClientException(1, "The project contains a symbolic link, which isn't allowed: "
                        + root.relativize(current).toString().replace('\\', '/'));
            }
        }
    }

    static byte[] read(Path root, String relative) throws IOException {
        Path p = resolve(root, relative);
        if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new ClientException(5, "Missing file in the project: " + relative);
        }
        // NOFOLLOW_LINKS on the open as well as on the check means the final name is never
        // followed if it is a link.
        try (InputStream in = Files.newInputStream(p, LinkOption.NOFOLLOW_LINKS)) {
            return in.readAllBytes();
        }
    }

    /** Writes through a same-directory temp file so a crash can't truncate the existing file. */
    private static void write(Path root, String relative, InputStream in) throws IOException {
        Path p = resolve(root, relative);
        // Create the parent directories one at a time so a planted symbolic link on the path is rejected
        // before anything is created through it.
        Path current = root;
        // Each missing directory is created only after its parent has passed the checks, so
        // nothing is ever created through a link.
        for (Path part : root.relativize(p.getParent())) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                // Here current is itself a link, so this call always throws.
                checkNoLinks(root, current);
            }
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(current);
            }
            if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                throw new ClientException(1, "Not a folder in the project: " + root.relativize(current));
            }
        }
        // The temp file sits in the target's directory so that the atomic move is a rename within
        // one file system.
        Path tmp = p.resolveSibling("." + p.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            // CREATE_NEW fails if the temp name already exists, so the copy never writes into an
            // existing file or link.
            try (OutputStream os = Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                in.transferTo(os);
            }
            // The path is checked again just before the move, in case a link appeared while the
            // data was being copied.
            checkNoLinks(root, p);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp file is already gone, so this only removes a
            // partial file left by a failed copy or move.
            Files.deleteIfExists(tmp);
        }
    }

    static List<Path> regularFiles(Path root, String subFolder) throws IOException {
        // Returns an empty list when the subfolder is missing or isn't a directory; the filter
        // leaves out links and directories.
        Path sub = resolve(root, subFolder);
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(sub, LinkOption.NOFOLLOW_LINKS)) {
            return out;
        }
        try (Stream<Path> walk = Files.walk(sub)) {
            walk.filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)).forEach(out::add);
        }
        return out;
    }

    /** Finds, in an object's data block, the paths of the files referred to by {@code {"$file": "<path>"}} objects. */
    private static void collectRefs(JsonNode node, Set<String> out) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            // Only an object whose single key is $file counts as a reference; an object with $file
            // plus other keys is searched like any other.
            if (node.size() == 1 && node.has("$file")) {
                out.add(node.get("$file").asText());
                return;
            }
            Iterator<JsonNode> it = node.elements();
            while (it.hasNext()) {
                collectRefs(it.next(), out);
            }
        } else if (node.isArray()) {
            for (JsonNode n : node) {
                collectRefs(n, out);
            }
        }
    }

    /** Rejects an empty, absolute or drive path, a backslash, the folder itself and a path that leads outside of the folder. */
    static Path safe(Path dir, String relative) {
        // The colon check rejects drive paths such as C:x, and it also rejects any other name that
        // contains a colon.
        if (relative == null || relative.isEmpty() || relative.startsWith("/") || relative.contains("\\") || relative.contains(":")) {
            throw new ClientException(1, "Unsafe path: " + relative);
        }
        Path base = dir.toAbsolutePath().normalize();
        // Normalizing collapses "..", so "flows/../../x" ends up outside the base and fails
        // startsWith, while "flows/.." equals the base and is rejected as well.
        Path p = base.resolve(relative).normalize();
        if (!p.startsWith(base) || p.equals(base)) {
            throw new ClientException(1, "Unsafe path: " + relative);
        }
        return p;
    }
}
