/*
 * The rules that the commands rest on, apart from Main: how argv is parsed, which saved login a
 * command uses, and which files of a project folder are sent or written back.
 */
package com.solbebex.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {

    /**
     * JUnit gives each test its own empty folder here; the config test points user.home at it and
     * the file tests use it as the project folder.
     */
    @TempDir
    Path tmp;

    /**
     * Fails the test unless the call throws ClientException (or a subclass), and returns that
     * exception's code() so the tests can compare exit codes.
     */
    static int code(Executable e) {
        return assertThrows(ClientException.class, e).code();
    }

    @Test
    void argsTakeOptionsAnywhereAndRefuseMissingValues() {
        // "--prune" is followed by "plan", which stays positional, so a flag takes no value. "-f"
        // is read as the "file" option, and "--env=prod" gives its value inline.
        Args a = Args.parse(new String[]{"project", "--prune", "plan", "--env=prod", "-f", "x.cli", "dir",
            "--var", "b=1", "--var", "a=c=d"});
        assertEquals(List.of("project", "plan", "dir"), a.positional);
        assertTrue(a.flag("prune"));
        assertEquals("prod", a.option("env"));
        assertEquals("x.cli", a.option("file"));
        assertNull(a.option("out"));
        // Each --var splits at its first '=', so "a=c=d" gives a -> "c=d". The comparison by
        // List.copyOf means vars keeps the order given, with b before a.
        assertEquals(List.of(Map.entry("b", "1"), Map.entry("a", "c=d")), List.copyOf(a.vars.entrySet()));
        // arg counts from zero over the positional words only. Index 3 of three words is missing,
        // which gives code 5.
        assertEquals("dir", a.arg(2, "the folder"));
        assertEquals(5, code(() -> a.arg(3, "the type")));
        // An option that needs a value fails with code 5, whether it comes last in argv or is a
        // --var without '='.
        assertEquals(5, code(() -> Args.parse(new String[]{"plan", "--env"})));
        assertEquals(5, code(() -> Args.parse(new String[]{"run", "--var", "novalue"})));
    }

    @Test
    void configResolvesTheNamedProfileThenTheDefault() throws Exception {
        // Config.load reads its file under user.home, so pointing it here keeps the saved profiles
        // inside the temp folder.
        System.setProperty("user.home", tmp.toString());
        Config config = Config.load();
        config.save("a", "http://a//", "key-a");
        config.save("b", "http://b", "key-b");
        // The saved file must be readable and writable by its owner only, a check that needs a
        // POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(config.file)));
        assertArrayEquals(new String[]{"http://a", "key-a"}, Config.load().resolve("a"));
        // With no name, resolve returns b, the profile saved last, which the comment below calls
        // the default.
        assertArrayEquals(new String[]{"http://b", "key-b"}, Config.load().resolve(null));
        assertEquals(5, code(() -> config.resolve("zz")));
        // remove reports whether the profile existed: true the first time, false the second.
        assertTrue(config.remove("b"));
        assertFalse(config.remove("b"));
        // The removed profile was the default, so nothing is left to fall back on.
        assertEquals(3, code(() -> config.resolve(null)));
        // For "dev-key" the last four characters stay after the stars. A key as short as "abc"
        // shows only the stars.
        assertEquals("****-key", Config.mask("dev-key"));
        assertEquals("****", Config.mask("abc"));
        assertEquals("(none)", Config.mask(null));
    }

    @Test
    void filesToSendFollowsReferencesAndRefusesMissingOrUnsafeOnes() throws Exception {
        write("solbebex.json", "{\"project\": \"p\", \"objects\": [{\"type\": \"flow\", \"name\": \"a\", \"file\": \"flows/a.json\"}]}");
        write("flows/a.json", "{\"data\": {\"steps\": [{\"sql\": {\"$file\": \"sql/a.sql\"}}]}}");
        write("sql/a.sql", "select 1");
        write("environments/prod.json", "{}");
        write("notes.txt", "not sent");
        // The list holds the manifest, the object file it lists, the SQL file that object
        // references through $file, and the environment file. notes.txt is named by none of them,
        // so it is left out.
        assertEquals(List.of("solbebex.json", "flows/a.json", "sql/a.sql", "environments/prod.json"), ProjectFiles.filesToSend(tmp));

        write("flows/a.json", "{\"data\": {\"sql\": {\"$file\": \"sql/b.sql\"}}}");
        // A $file that names a file that doesn't exist gives code 5.
        assertEquals(5, code(() -> ProjectFiles.filesToSend(tmp)));
        write("flows/a.json", "{\"data\": {\"sql\": {\"$file\": \"../secret\"}}}");
        // A $file that leads out of the project folder gives code 1.
        assertEquals(1, code(() -> ProjectFiles.filesToSend(tmp)));
    }

    @Test
    void unpackExportKeepsEnvironmentsAndCleansStaleObjects() throws Exception {
        write("flows/stale.json", "{}");
        write("environments/prod.json", "{\"mine\": 1}");
        Path zip = tmp.resolve("export.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            for (String name : List.of("solbebex.json", "flows/a.json", "environments/prod.json")) {
                z.putNextEntry(new ZipEntry(name));
                z.write("{}".getBytes());
            }
        }
        // Of the three entries, the local environments/prod.json is kept (see the last assertion),
        // leaving two written. The second count is 0 while cleaning is off, so flows/stale.json
        // survives.
        assertArrayEquals(new int[]{2, 0}, ProjectFiles.unpackExport(zip, tmp, false));
        assertTrue(Files.exists(tmp.resolve("flows/stale.json")));
        // With cleaning on, the one stale object file is removed, which is the second count of 1.
        assertArrayEquals(new int[]{2, 1}, ProjectFiles.unpackExport(zip, tmp, true));
        assertFalse(Files.exists(tmp.resolve("flows/stale.json")));
        assertTrue(Files.exists(tmp.resolve("flows/a.json")));
        assertEquals("{\"mine\": 1}", Files.readString(tmp.resolve("environments/prod.json")));
    }

    /**
     * Creates the parent folders first so that nested paths such as flows/a.json can be written
     * into the empty temp folder.
     */
    private void write(String relative, String text) throws Exception {
        Files.createDirectories(tmp.resolve(relative).getParent());
        Files.writeString(tmp.resolve(relative), text);
    }
}
