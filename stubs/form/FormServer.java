// Stand-in for the report form's server, which can't be reached here. It listens on a loopback
// port as an HTTPS proxy: it answers CONNECT, ends TLS for the requested host with the
// self-signed certificate of the given key store, reads the posted form and hands back the fields
// that it received, in its answer and to nextPost.
package form;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class FormServer implements Closeable {

    /** One posted form: the URL it was posted to and its decoded fields. */
    public static final class Post {
        public final String url;
        public final Map<String, String> fields;

        Post(String url, Map<String, String> fields) {
            this.url = url;
            this.fields = fields;
        }
    }

    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();

    public FormServer(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "form-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The next form posted, waiting up to timeout for it; null when none came. */
    public Post nextPost(long timeout, TimeUnit unit) throws InterruptedException {
        return posts.poll(timeout, unit);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                tunnel(client);
            } catch (IOException e) {
                // A failed connection ends only that connection.
            }
        }
    }

    private void tunnel(Socket client) throws IOException {
        String[] connect = readHead(client.getInputStream())[0].split(" ");
        OutputStream out = client.getOutputStream();
        if (!connect[0].equals("CONNECT")) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try (SSLSocket socket = (SSLSocket) tls.createSocket(client, host, client.getPort(), false)) {
            socket.setUseClientMode(false);
            InputStream in = socket.getInputStream();
            String[] head = readHead(in);
            int length = 0;
            for (String header : head) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            StringBuilder answer = new StringBuilder();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                fields.put(name, value);
                // The answer lists the received fields as plain text, one per line, whereas the
                // real form service answers a post with an HTML page; any host and path are
                // accepted and the form id is not checked.
                answer.append(name).append(": ").append(value).append('\n');
            }
            posts.add(new Post("https://" + host + head[0].split(" ")[1], fields));
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream tlsOut = socket.getOutputStream();
            tlsOut.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            tlsOut.write(bytes);
            tlsOut.flush();
        }
    }

    /** Reads a request line and its headers, up to the blank line, byte by byte. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) {
                return text.trim().split("\r\n");
            }
        }
        throw new IOException("Connection closed in the request head");
    }
}
