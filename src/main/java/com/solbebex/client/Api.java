/*
 * The HTTP client of the server's CLI API. Every request carries the API key as a bearer token;
 * scripts go to /api/cli/run, or to /api/cli/operations when they may run long, and project zips
 * travel through /api/cli/uploads and /api/cli/downloads. HTTP failures become ClientExceptions
 * with the exit code the status means: 3 for 401 and 403, 1 for the rest and for a server that
 * can't be reached.
 */
package com.solbebex.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** One server's CLI API, reached at url with key. */
final class Api {

    /** Shared by every class that reads or writes JSON. */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final String url;
    private final String key;
    private final HttpClient http;

    /** With insecure, any certificate and host name is accepted, for servers with self-signed TLS. */
    Api(String url, String key, boolean insecure) throws GeneralSecurityException {
        this.url = url;
        this.key = key;
        HttpClient.Builder b = HttpClient.newBuilder();
        if (insecure) {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new TrustAll()}, null);
            b.sslContext(tls);
        }
        http = b.build();
    }

    /** {"app": server version, "cliApi": level, "git": {"available", "version" or "error"}}. */
    JsonNode version() throws IOException, InterruptedException {
        return MAPPER.readTree(send(request("/api/cli/version").GET()));
    }

    /** Runs the script and returns one {"stdout", "stderr", "exitCode"} per command. */
    JsonNode run(String script, Map<String, String> vars, String tenant, String requestId) throws IOException, InterruptedException {
        return MAPPER.readTree(send(post("/api/cli/run", script, vars, tenant, requestId)));
    }

    /** Starts the script as an operation on the server and returns its id. */
    String start(String script, Map<String, String> vars, String tenant) throws IOException, InterruptedException {
        return MAPPER.readTree(send(post("/api/cli/operations", script, vars, tenant, null))).path("id").asText();
    }

    /** {"status": running, done, failed or cancelled, "results": as run gives, "error"}. */
    JsonNode operation(String id) throws IOException, InterruptedException {
        return MAPPER.readTree(send(request("/api/cli/operations/" + id).GET()));
    }

    /** Asks the server to stop the operation; the shutdown hook calls it, so nothing is thrown. */
    void cancel(String id) {
        try {
            send(request("/api/cli/operations/" + id).DELETE());
        } catch (Exception ignore) {
            // On the way out there is nobody left to tell.
        }
    }

    /** Sends a project zip and returns the handle that project-plan and project-apply take. */
    String upload(Path zip) throws IOException, InterruptedException {
        return MAPPER.readTree(send(request("/api/cli/uploads").POST(HttpRequest.BodyPublishers.ofFile(zip)))).path("handle").asText();
    }

    /** Writes what the server made under handle, such as an export's zip, to target. */
    void download(String handle, Path target) throws IOException, InterruptedException {
        Files.write(target, send(request("/api/cli/downloads/" + handle).GET()));
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(url + path)).header("Authorization", "Bearer " + key);
    }

    private HttpRequest.Builder post(String path, String script, Map<String, String> vars, String tenant, String requestId)
            throws IOException {
        // Absent values are left out of the body rather than sent as nulls.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("script", script);
        body.put("vars", vars);
        body.put("tenant", tenant);
        body.put("requestId", requestId);
        body.values().removeIf(Objects::isNull);
        return request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
    }

    private byte[] send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<byte[]> r;
        try {
            r = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new ClientException(1, "Can't reach " + url + ": " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        int status = r.statusCode();
        if (status == 401 || status == 403) {
            throw new ClientException(3, "Not authorized by " + url + ": check the API key.");
        }
        if (status / 100 != 2) {
            String error = null;
            try {
                error = MAPPER.readTree(r.body()).path("error").asText(null);
            } catch (IOException notJson) {
                // The status alone is reported.
            }
            throw new ClientException(1, error != null ? error : "The server answered HTTP " + status + ".");
        }
        return r.body();
    }

    /**
     * Trusts every certificate. Being an extended trust manager, it also takes over the host name
     * check, which it leaves out, so a self-signed server under any name is reached.
     */
    private static final class TrustAll extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
