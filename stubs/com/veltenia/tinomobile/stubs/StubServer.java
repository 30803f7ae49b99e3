/*
 * Stand-in for the app's outside servers, on 127.0.0.1 only: the news feed host and the
 * questionnaire server. GET serves the files of a folder (stubs/server: the RSS feed and its
 * images). POST to /tinomobile/android.do takes a JSON object, appends it as one line to the
 * answers file and answers {"status":200}; one that it can't store gets {"status":500}, and a body
 * that is not a JSON object gets HTTP 400.
 *
 * On its own (Java's single-file launch):
 *     java stubs/com/veltenia/tinomobile/stubs/StubServer.java stubs/server 8354 target/answers.txt
 * In-process (tests): StubServer.start(folder, port, answers) ... stop(); port 0 takes a free port.
 */
package com.veltenia.tinomobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final String QUESTIONNAIRE_PATH = "/tinomobile/android.do";

    private final HttpServer server;
    private final Path folder;
    private final Path answers;

    private StubServer(Path folder, int port, Path answers) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.answers = answers;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(Path folder, int port, Path answers) throws IOException {
        return new StubServer(folder, port, answers);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method)) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found\n");
                    return;
                }
                String name = file.getFileName().toString();
                String type = name.endsWith(".xml") ? "application/rss+xml; charset=UTF-8"
                        : name.endsWith(".png") ? "image/png" : "application/octet-stream";
                send(exchange, 200, type, Files.readAllBytes(file));
            } else if ("POST".equals(method) && QUESTIONNAIRE_PATH.equals(path)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), charset(exchange));
                if (!Json.isObject(body)) {
                    send(exchange, 400, "application/json", "{\"status\":400}");
                    return;
                }
                // Raw line breaks can only stand between tokens of valid JSON.
                String line = body.trim().replaceAll("[\r\n]+", " ") + "\n";
                synchronized (this) {
                    try {
                        if (answers.toAbsolutePath().getParent() != null) {
                            Files.createDirectories(answers.toAbsolutePath().getParent());
                        }
                        Files.write(answers, line.getBytes(StandardCharsets.UTF_8),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        send(exchange, 200, "application/json", "{\"status\":500}");
                        return;
                    }
                }
                send(exchange, 200, "application/json", "{\"status\":200}");
            } else if ("POST".equals(method)) {
                send(exchange, 404, "text/plain", "not found\n");
            } else {
                send(exchange, 405, "text/plain", "method not allowed\n");
            }
        } finally {
            exchange.close();
        }
    }

    private static Charset charset(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A strict reader of JSON text (RFC 8259) that only tells whether it is one object. */
    static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static boolean isObject(String text) {
            Json json = new Json(text);
            try {
                json.ws();
                if (json.s.charAt(json.i) != '{') {
                    return false;
                }
                json.value();
                json.ws();
                return json.i == json.s.length();
            } catch (IllegalArgumentException | IndexOutOfBoundsException | StackOverflowError e) {
                return false;
            }
        }

        private void value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                members('}', true);
            } else if (c == '[') {
                members(']', false);
            } else if (c == '"') {
                string();
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                Matcher m = NUMBER.matcher(s).region(i, s.length());
                if (!m.lookingAt()) {
                    throw new IllegalArgumentException("number at " + i);
                }
                i = m.end();
            } else {
                for (String word : new String[] {"true", "false", "null"}) {
                    if (s.startsWith(word, i)) {
                        i += word.length();
                        return;
                    }
                }
                throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            }
        }

        /** Reads an object's members (name: value) or an array's values up to the closing bracket. */
        private void members(char close, boolean named) {
            i++;
            ws();
            if (s.charAt(i) == close) {
                i++;
                return;
            }
            while (true) {
                if (named) {
                    ws();
                    string();
                    ws();
                    expect(':');
                }
                value();
                ws();
                char c = s.charAt(i++);
                if (c == close) {
                    return;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("expected ',' or '" + close + "' at " + (i - 1));
                }
            }
        }

        private void string() {
            expect('"');
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return;
                }
                if (c < 0x20) {
                    throw new IllegalArgumentException("control character in string at " + (i - 1));
                }
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        for (int k = 0; k < 4; k++) {
                            if (Character.digit(s.charAt(i++), 16) < 0) {
                                throw new IllegalArgumentException("bad \\u escape at " + (i - 1));
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(c) < 0) {
                        throw new IllegalArgumentException("bad escape at " + (i - 1));
                    }
                }
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
            }
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java StubServer.java <folder> <port> <answers file>");
            System.exit(2);
        }
        StubServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("StubServer: serving " + server.folder + " on http://127.0.0.1:" + server.port()
                + "/, answers to " + args[2]);
    }
}
