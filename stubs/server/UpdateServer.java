/*
 * Stand-in for the app-update server (https://app-updates.example) on 127.0.0.1, any free port.
 * GET /downloads/{kind}/latest.json describes the newest Ardent_<Kind>_X.Y.Z.apk in its folder
 * (size and SHA-256 of the file, versionCode X*10000+Y*100+Z, minSdk 26, the app's package name
 * and the file's path); GET /downloads/{kind}/<file> serves the file itself.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateServer {
    private static final Pattern NAME = Pattern.compile("Ardent_(Infinity|Universe)_([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.apk");
    private final HttpServer http;
    private final File folder;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        http = ReaderServer.loopback("/downloads/", this::handle);
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static long versionCode(Matcher name) {
        return Long.parseLong(name.group(2)) * 10000 + Long.parseLong(name.group(3)) * 100 + Long.parseLong(name.group(4));
    }

    private void handle(HttpExchange exchange) {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            byte[] answer = null;
            if (parts.length == 4 && parts[2].matches("infinity|universe")) {
                String kind = parts[2], title = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
                File newest = null;
                long best = -1;
                File[] files = folder.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    Matcher name = NAME.matcher(file.getName());
                    if (name.matches() && name.group(1).equals(title) && versionCode(name) > best) {
                        best = versionCode(name);
                        newest = file;
                    }
                }
                if (parts[3].equals("latest.json") && newest != null) {
                    byte[] bytes = Files.readAllBytes(newest.toPath());
                    answer = new JSONObject().put("app", "com.zenmedor." + kind).put("versionCode", best).put("minSdk", 26)
                            .put("size", bytes.length).put("sha256", ReaderServer.sha256(bytes))
                            .put("path", "/downloads/" + kind + "/" + newest.getName()).toString().getBytes("UTF-8");
                } else if (NAME.matcher(parts[3]).matches() && new File(folder, parts[3]).isFile())
                    answer = Files.readAllBytes(new File(folder, parts[3]).toPath());
            }
            if (answer == null)
                ReaderServer.send(exchange, 404, "{\"error\":\"not_found\"}".getBytes("UTF-8"));
            else
                ReaderServer.send(exchange, 200, answer);
        } catch (Exception e) {
            ReaderServer.send(exchange, 500, new byte[0]);
        }
    }
}
