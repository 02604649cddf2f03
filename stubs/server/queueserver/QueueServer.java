/*
 * Stand-in for a queue-number device's web interface, which can't be had here: a small working
 * queue server on 127.0.0.1 that answers what the app sends (GetQueueNumber, ImportQueue).
 *
 *   java stubs/server/queueserver/QueueServer.java PORT PASSWORD TITLE1 [TITLE2]
 *
 * POST /manage/1 or /manage/2 with key=set&action=num (read), key=set&action=num&num=N (set),
 * key=set&action=add or key=set&action=sub (step) answers the queue's number as text, kept within
 * 0..9999. GET /queue/json with Basic auth admin:PASSWORD lists both queues; a queue with no title
 * has an empty title and manage URL.
 */
package queueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class QueueServer {

    private final HttpServer server;
    private final String password;
    private final String[] titles;
    private final int[] numbers = new int[2];

    public QueueServer(int port, String password, String... titles) throws IOException {
        this.password = password;
        this.titles = new String[]{titles.length > 0 ? titles[0] : "", titles.length > 1 ? titles[1] : ""};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The manage URL of queue 1 or 2, as /queue/json lists it. */
    public String manageUrl(int queue) {
        return "http://127.0.0.1:" + port() + "/manage/" + queue;
    }

    public synchronized int number(int queue) {
        return numbers[queue - 1];
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("GET") && path.equals("/queue/json")) {
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        ("admin:" + password).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, "unauthorized");
                    return;
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                reply(exchange, 200, "{\"queue1\":" + queueJson(host, 1) + ",\"queue2\":" + queueJson(host, 2) + "}");
            } else if (method.equals("POST") && path.matches("/manage/[12]")
                    && !titles[path.charAt(8) - '1'].isEmpty()) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Integer number = manage(path.charAt(8) - '1', form(body));
                if (number == null) {
                    reply(exchange, 400, "error");
                } else {
                    reply(exchange, 200, String.valueOf(number));
                }
            } else {
                reply(exchange, 404, "error");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "error");
        }
    }

    private String queueJson(String host, int queue) {
        String title = titles[queue - 1];
        String manage = title.isEmpty() ? "" : "http://" + host + "/manage/" + queue;
        return "{\"title\":\"" + title.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"manage\":\"" + manage + "\"}";
    }

    /** Carries out one manage request; null when it is not understood. */
    private synchronized Integer manage(int queue, Map<String, String> form) {
        if (!"set".equals(form.get("key"))) {
            return null;
        }
        String action = form.get("action");
        if ("add".equals(action)) {
            numbers[queue] = Math.min(numbers[queue] + 1, 9999);
        } else if ("sub".equals(action)) {
            numbers[queue] = Math.max(numbers[queue] - 1, 0);
        } else if ("num".equals(action)) {
            if (form.containsKey("num")) {
                numbers[queue] = Math.max(0, Math.min(Integer.parseInt(form.get("num")), 9999));
            }
        } else {
            return null;
        }
        return numbers[queue];
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: QueueServer PORT PASSWORD TITLE1 [TITLE2]");
            System.exit(2);
        }
        String[] titles = java.util.Arrays.copyOfRange(args, 2, args.length);
        QueueServer server = new QueueServer(Integer.parseInt(args[0]), args[1], titles);
        System.out.println("Queue server on http://127.0.0.1:" + server.port() + "/queue/json");
        for (int queue = 1; queue <= 2; queue++) {
            if (!server.titles[queue - 1].isEmpty()) {
                System.out.println("queue " + queue + " (" + server.titles[queue - 1] + "): " + server.manageUrl(queue));
            }
        }
    }
}
