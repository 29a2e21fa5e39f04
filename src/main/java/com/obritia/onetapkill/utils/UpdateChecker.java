package com.obritia.onetapkill.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the update URL for the latest version. The request runs on the HTTP client's threads, so
 * the server's main thread never waits for the site.
 */
public final class UpdateChecker {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final JavaPlugin plugin;
    private final String url;

    public UpdateChecker(JavaPlugin plugin, String url) {
        this.plugin = plugin;
        this.url = url;
    }

    /**
     * Completes with the served text, trimmed, or with null when the check fails: no answer, an
     * error status or an empty body. A failure is logged as a warning.
     */
    public CompletableFuture<String> getVersion() {
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    String version = response.body().trim();
                    if (response.statusCode() != 200 || version.isEmpty()) {
                        throw new IllegalStateException("status " + response.statusCode() + " with body '" + version + "'");
                    }
                    return version;
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Could not check for updates at " + url + ": " + ex.getMessage());
                    return null;
                });
    }
}
