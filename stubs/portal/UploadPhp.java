// Stand-in for the portal's cgi-bin/upload.php, which lives on the portal's server outside the app:
// a JDK HttpServer on the given port that saves each file part of a multipart/form-data POST into
// the given folder under its filename and answers 200.
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadPhp {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Serves on 127.0.0.1; with port 0 the system picks one: see getAddress(). */
    public static HttpServer start(int port, final File folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = FILENAME.matcher(start < 0 ? "" : part.substring(0, start));
                if (name.find()) {
                    try (FileOutputStream out = new FileOutputStream(new File(folder, new File(name.group(1)).getName()))) {
                        out.write(part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
