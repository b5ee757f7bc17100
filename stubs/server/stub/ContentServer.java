/*
 * Stand-in for the app's content server and the notice server (neither can be had here). It
 * listens on this machine only and serves the sample content in stubs/content: the contents JSON
 * (/contents), mask thumbnails (/masks/<uid>/thumbnail.png), mask archives zipped from the mask's
 * folder (/masks/<uid>.zip), the notices and banners (/notice/notices), banner images
 * (/notice/<name>.png) and board pages (/notice/board/...). In served JSON, NOW_MILLIS becomes the
 * current time and SERVER this server's address.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    private static ContentServer sInstance;

    private final HttpServer mServer;
    private final File mRoot;
    private final String mUrl;

    private ContentServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The one server of this process, started on a free loopback port on first use. */
    public static synchronized ContentServer get() throws IOException {
        if (sInstance == null) {
            sInstance = new ContentServer(new File(System.getProperty("stubs.content", "stubs/content")));
        }
        return sInstance;
    }

    public String getUrl() {
        return mUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.equals("/contents")) {
            body = json("contents.json");
            type = "application/json";
        } else if (path.equals("/notice/notices")) {
            body = json("notices.json");
            type = "application/json";
        } else if (path.matches("/masks/[^/]+\\.zip")) {
            body = zip(new File(mRoot, "masks/" + path.substring(7, path.length() - 4)));
        } else if (path.matches("/(masks/[^/]+/thumbnail|notice/[^/]+)\\.png")) {
            File file = new File(mRoot, path.substring(1));
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            type = "image/png";
        } else if (path.startsWith("/notice/board/")) {
            body = ("<html><body><h1>" + path.substring(14) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] json(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(mRoot, name).toPath()), StandardCharsets.UTF_8);
        return text.replace("NOW_MILLIS", Long.toString(System.currentTimeMillis()))
                .replace("SERVER", mUrl).getBytes(StandardCharsets.UTF_8);
    }

    /** The mask's folder as a zip archive, without its thumbnail; null when it has no metadata. */
    private static byte[] zip(File dir) throws IOException {
        if (!new File(dir, "metadata.json").isFile()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : dir.listFiles()) {
                if (file.isFile() && !file.getName().equals("thumbnail.png")) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }
}
