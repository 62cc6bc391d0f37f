package com.welnotra.atool.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's servers on its placeholder host models.example (host set-up, not app
 * code): the AI model server that AiModelManager reads (/apimodel/ai/AIabout.json, the list in
 * stubs/models/AIabout.json, and /apimodel/ai/<name>.zip, zipped on request from the files in
 * stubs/models/<name>/) and the web config that Tool reads (/atool/config.txt: stubs/web-config.txt
 * with the entries of CONFIG laid over it, so a run or a test can serve e.g. a newer 版本).
 * One HttpServer on 127.0.0.1 with a free port; the JVM's http/https proxy settings point at it,
 * so the code's URLs stay. Every other host is answered 502 and https tunnels are refused: they
 * fail at once, as offline.
 */
public final class WebServer {
    public static final String HOST = "models.example";
    /** Web config entries served over the ones in stubs/web-config.txt. */
    public static final Map<String, String> CONFIG = new ConcurrentHashMap<>();
    private static final File MODELS = new File("stubs/models");
    private static HttpServer server;

    private WebServer() {}

    /** Starts the server once and points the JVM's proxy settings at it. */
    public static synchronized void start() {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", WebServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "WebServer");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String port = String.valueOf(server.getAddress().getPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        int code = 200;
        byte[] body = new byte[0];
        if (!HOST.equals(uri.getHost())) {
            code = 502;
        } else if (path.equals("/apimodel/ai/AIabout.json")) {
            body = Files.readAllBytes(new File(MODELS, "AIabout.json").toPath());
        } else if (path.matches("/apimodel/ai/[\\w-]+\\.zip") && new File(MODELS, name(path)).isDirectory()) {
            body = zip(new File(MODELS, name(path)));
        } else if (path.equals("/atool/config.txt")) {
            body = config();
        } else {
            code = 404;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String name(String zipPath) {
        return zipPath.substring("/apimodel/ai/".length(), zipPath.length() - ".zip".length());
    }

    /** The model folder's files under <name>/, as a model download holds them. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (File f : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(dir.getName() + "/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    private static byte[] config() throws IOException {
        Properties props = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(new File("stubs/web-config.txt").toPath(), StandardCharsets.UTF_8)) {
            props.load(r);
        }
        props.putAll(CONFIG);
        StringWriter w = new StringWriter();
        props.store(w, null);
        return w.toString().getBytes(StandardCharsets.UTF_8);
    }
}
