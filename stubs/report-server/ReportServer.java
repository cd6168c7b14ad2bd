// Stand-in for the app maker's error-report server (stubs/, see README): not the real service.
// It accepts POST /report, appends each body as one line to a file and answers 204.
// Start: java stubs/report-server/ReportServer.java [port] [file]   (defaults: 8790 reports.jsonl)

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ReportServer {
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/report", ex -> {
            int status = 405;
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (ReportServer.class) {
                    Files.writeString(file, body.replace("\r", "").replace("\n", " ") + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                status = 204;
            }
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        Path file = Path.of(args.length > 1 ? args[1] : "reports.jsonl");
        start(port, file);
        System.out.println("report server on 127.0.0.1:" + port + "/report, writing " + file.toAbsolutePath());
    }
}
