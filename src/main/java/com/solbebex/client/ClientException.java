/*
 * The one failure type of the client. It carries the exit code that Main.main turns into the
 * process status, so a handler deep in a command can end the run with the right code by throwing.
 * It is unchecked because Main.q and the lambda in gitOrigin throw it with no throws clause.
 */
package com.solbebex.client;

/** A failure with its exit code: 1 failed, 2 plan has changes, 3 not authorized, 4 version mismatch, 5 usage, 130 cancelled. */
final class ClientException extends RuntimeException {

    private final int code;

    ClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    int code() {
        return code;
    }
}
