/*
 * Sends one state report to the pairing server and returns its JSON answer: the state is posted as
 * UTF-8 JSON with the token as a bearer credential, and a reply outside 2xx becomes an IOException
 * carrying the status and body.
 */
package com.mideto.player;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One heartbeat with the pairing server: the box's state goes up, the server's word comes back.
 */
final class BoxConnection {
    static JSONObject exchange(String server, String token, JSONObject state) throws Exception {
        HttpURLConnection connection = MediaStore.open(server + "/api/box.php");
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A failed reply is read from the error stream so that the server's explanation can go
            // into the exception; MediaStore.text reads a null stream as empty.
            String text = MediaStore.text(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
            if (code / 100 != 2) throw new IOException("Pairing server refused the box: HTTP " + code + (text.isEmpty() ? "" : " " + text));
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }
}
