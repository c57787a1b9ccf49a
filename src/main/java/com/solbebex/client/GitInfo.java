/*
 * Reads the local Git details of a project folder, which project apply sends with a folder source
 * so that the server's deploy record names the commit and branch it came from. It runs the
 * machine's git in the folder; a machine without git, or a folder outside a Git work tree, simply
 * has no details, since the deploy goes ahead either way.
 */
package com.solbebex.client;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Local Git details of a folder. */
final class GitInfo {

    private GitInfo() {
    }

    /** commit (HEAD's full hash), then branch (none on a detached HEAD); empty when git can't tell. */
    static Map<String, String> describe(Path folder) {
        Map<String, String> info = new LinkedHashMap<>();
        String commit = git(folder, "rev-parse", "--verify", "-q", "HEAD");
        if (commit != null) {
            info.put("commit", commit);
            // symbolic-ref fails on a detached HEAD, which leaves the branch out.
            String branch = git(folder, "symbolic-ref", "--short", "-q", "HEAD");
            if (branch != null) {
                info.put("branch", branch);
            }
        }
        return info;
    }

    /** git's trimmed output, or null when it fails, prints nothing or can't be started. */
    private static String git(Path folder, String... args) {
        List<String> command = new ArrayList<>(List.of("git", "-C", folder.toString()));
        command.addAll(List.of(args));
        try {
            Process p = new ProcessBuilder(command).redirectError(Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return p.waitFor() == 0 && !out.isEmpty() ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
