// Server replacement (the real one can't be had here): a small working stand-in for the web server
// behind www.promo-host.example and www.adportal.example, which the app POSTs to over HTTPS.
// It listens on 127.0.0.1:443 with the key pair named by javax.net.ssl.keyStore; a setting (the
// hosts file named by jdk.net.hosts.file) points both host names here. registerappuser.php keeps
// each push-token registration and answers "Success", or "Failure" without a regId;
// adcompleted.php keeps each reward report. Tests start it and read what it kept.
package webserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalWebServer {
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> rewardReports = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;

    private PortalWebServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public static PortalWebServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // The TLS provider in force, so that server and client share one TLS stack in this JVM.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        ServerSocket serverSocket = sslContext.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443));
        PortalWebServer server = new PortalWebServer(serverSocket);
        Thread thread = new Thread(server::serve, "PortalWebServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("PortalWebServer: " + e);
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String host = "";
        int contentLength = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String name = header.substring(0, header.indexOf(':')).trim();
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Host")) {
                host = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(value);
            }
        }
        Map<String, String> form = parseForm(new String(in.readNBytes(contentLength), StandardCharsets.UTF_8));
        System.out.println("PortalWebServer: " + requestLine[0] + " " + host + requestLine[1] + " " + form);

        // Runs of slashes count as one, as a web server takes them ("//adcompleted.php").
        String path = requestLine[1].split("\\?")[0].replaceAll("/+", "/");
        String status = "200 OK";
        String reply;
        if (path.equals("/registerappuser.php")) {
            String regId = form.get("regId");
            if (regId == null || regId.isEmpty()) {
                reply = "Failure";
            } else {
                registrations.add(form);
                reply = "Success";
            }
        } else if (path.equals("/adcompleted.php")) {
            rewardReports.add(form);
            reply = "Success";
        } else {
            status = "404 Not Found";
            reply = "Not Found";
        }

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
