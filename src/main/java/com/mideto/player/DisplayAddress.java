/*
 * Builds and validates the player's server base, screen code and feed URL from typed values or
 * pasted links, and checks that media paths stay on the configured server. fromInput and fromLink
 * split user input into a server and a code, and every path ends in the constructor, which does
 * the final validation.
 */
package com.mideto.player;

import java.net.URI;
import java.util.Locale;

public final class DisplayAddress {
    public static final String DEFAULT_SERVER = "https://player.example/Apps/tv";

    public final String base;
    public final String code;
    public final String feed;

    public DisplayAddress(String server, String displayCode) {
        URI uri = URI.create(server.trim());
        if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
            || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
            || uri.getFragment() != null) {
            throw new IllegalArgumentException("Enter your server address, for example https://example.com/tv");
        }
        base = server.trim().replaceAll("/+$", "");
        code = displayCode.trim().toLowerCase(Locale.ROOT);
        if (code.isEmpty()) {
            throw new IllegalArgumentException("Enter play for Quick Play, or the short store / TV code.");
        }
        // Codes other than play must be 2 to 40 lowercase letters, digits or hyphens, and must not
        // start with a hyphen.
        if (!code.equals("play") && !code.matches("[a-z0-9][a-z0-9-]{1,39}")) {
            throw new IllegalArgumentException("Use the short code from Stores / TVs, or play.");
        }
        feed = base + "/api/player_feed.php" + (code.equals("play") ? "" : "?display=" + code);
    }

    public String requestFeed() {
        // Adds the flag with an ampersand when the feed already has a display query, and with a
        // question mark otherwise.
        return feed + (feed.contains("?") ? "&" : "?") + "prayer_location_v=1";
    }

    public static DisplayAddress fromInput(String input, String displayCode, String savedServer) {
        String value = input.trim().replaceAll("/+$", "");
        URI uri = URI.create(value);
        if (uri.getFragment() != null || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Use the display URL without credentials or fragments.");
        }
        if (uri.getRawQuery() != null) {
            // Only a watch.php link with a single display parameter is accepted; the code is the
            // text after display=.
            if (!uri.getPath().endsWith("/watch.php") || !uri.getRawQuery().matches("display=[a-zA-Z0-9-]{2,40}")) {
                throw new IllegalArgumentException("Use a short display link, without keys or extra parameters.");
            }
            return new DisplayAddress(value.substring(0, value.indexOf("/watch.php?")), uri.getRawQuery().substring(8));
        }
        String server = savedServer == null ? DEFAULT_SERVER : savedServer.replaceAll("/+$", "");
        // Input that starts with the saved or default server followed by a slash is split into
        // server and code by fromLink.
        if (value.startsWith(server + "/")) return fromLink(value);
        if (displayCode.trim().isEmpty()) {
            if (value.equals(server) || value.equals(DEFAULT_SERVER)) return new DisplayAddress(value, "play");
            return fromLink(value);
        }
        return new DisplayAddress(value, displayCode);
    }

    public static DisplayAddress fromLink(String link) {
        String value = link.trim().replaceAll("/+$", "");
        URI uri = URI.create(value);
        if (uri.getQuery() != null || uri.getFragment() != null || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Use the short display link.");
        }
        int slash = value.lastIndexOf('/');
        if (slash <= value.indexOf("://") + 2) {
            throw new IllegalArgumentException("Enter the full display link, including its screen code.");
        }
        return new DisplayAddress(value.substring(0, slash), value.substring(slash + 1));
    }

    public String mediaUrl(String path) {
        URI server = URI.create(base + "/");
        URI media = server.resolve(path);
        if (!server.getScheme().equalsIgnoreCase(media.getScheme()) || !server.getHost().equalsIgnoreCase(media.getHost())
            || server.getPort() != media.getPort() || media.getUserInfo() != null) {
            throw new IllegalArgumentException("Media must be hosted on the configured server.");
        }
        return media.toString();
    }
}
