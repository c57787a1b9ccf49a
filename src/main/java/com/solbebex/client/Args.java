/*
 * Parses argv once into positional words, options with values, switches and --var pairs. Options
 * may stand anywhere among the words, so "project plan ./billing --prune" and "project --prune plan
 * ./billing" mean the same. Only the names that Main reads with flag() are switches; every other
 * option takes a value, either as the next word or after '='.
 */
package com.solbebex.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The parsed command line: positional words in order, options, switches and --var pairs. */
final class Args {

    /** The options that take no value; Main reads them with flag(). */
    private static final Set<String> SWITCHES = Set.of("help", "json", "quiet", "insecure", "prune", "takeover",
            "verbose", "yes", "all", "clean", "no-schedules", "changed", "secret", "wait");

    final List<String> positional = new ArrayList<>();
    /** The --var pairs in the order given; they go to the server with run and flow run. */
    final Map<String, String> vars = new LinkedHashMap<>();
    private final Set<String> flags = new HashSet<>();
    private final Map<String, String> options = new HashMap<>();

    private Args() {
    }

    static Args parse(String[] argv) {
        Args a = new Args();
        for (int i = 0; i < argv.length; i++) {
            String word = argv[i];
            if (!word.startsWith("--") && !word.equals("-f")) {
                a.positional.add(word);
                continue;
            }
            // -f is the short form of --file; --name=value carries its value in the same word.
            String name = word.equals("-f") ? "file" : word.substring(2);
            String value = null;
            int eq = name.indexOf('=');
            if (eq >= 0) {
                value = name.substring(eq + 1);
                name = name.substring(0, eq);
            }
            if (SWITCHES.contains(name)) {
                if (value != null) {
                    throw new ClientException(5, "--" + name + " takes no value.");
                }
                a.flags.add(name);
                continue;
            }
            if (value == null) {
                if (i + 1 == argv.length) {
                    throw new ClientException(5, "--" + name + " needs a value.");
                }
                value = argv[++i];
            }
            if (name.equals("var")) {
                // The name ends at the first '=', so a value may itself contain '='.
                int sep = value.indexOf('=');
                if (sep <= 0) {
                    throw new ClientException(5, "--var takes name=value, not: " + value);
                }
                a.vars.put(value.substring(0, sep), value.substring(sep + 1));
            } else {
                a.options.put(name, value);
            }
        }
        return a;
    }

    boolean flag(String name) {
        return flags.contains(name);
    }

    /** The option's value, or null when it wasn't given. */
    String option(String name) {
        return options.get(name);
    }

    /** The positional word at index; what names the missing word in the usage error. */
    String arg(int index, String what) {
        if (index >= positional.size()) {
            throw new ClientException(5, "Missing " + what + ". See: solbebex --help");
        }
        return positional.get(index);
    }
}
