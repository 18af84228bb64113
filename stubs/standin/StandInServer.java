// Stand-in for the servers the app talks to, which can't be had here: the field-service server
// (location posts, zip downloads) on plain HTTP, and the fixed hosts that the code names (the
// kernel host, Amazon S3) over TLS behind a CONNECT proxy. JDK only, loopback only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a folder. Plain HTTP: the files of the folder (those under packages/ only with the
 * username and tokenId cookies, else a 302 to the login page) and POST
 * /locationservice/api/locations, kept while the tokenId cookie is there. Through the CONNECT
 * proxy, over TLS: the files of the folder named after the requested host, and for S3 hosts
 * (BUCKET.s3[-region].amazonaws.com) objects stored under the folder BUCKET.s3.amazonaws.com, put
 * whole or in parts (S3's multipart upload: initiate, the parts, complete).
 *
 * Usage: java stubs/standin/StandInServer.java FOLDER HTTP_PORT PROXY_PORT KEYSTORE.p12
 */
public class StandInServer {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** One location post as it arrived. */
    public static class Post {
        public final String body, cookies, xsrfToken;

        Post(String body, String cookies, String xsrfToken) {
            this.body = body;
            this.cookies = cookies;
            this.xsrfToken = xsrfToken;
        }

        @Override
        public String toString() {
            return "cookies: " + cookies + " | x-xsrf-token: " + xsrfToken + " | " + body;
        }
    }

    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    private final Path folder;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket proxy;
    /** Multipart uploads under way: the parts kept so far by number, by upload id. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public StandInServer(Path folder, int httpPort, int proxyPort, String keystore) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 0);
        http.createContext("/", this::fieldService);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::fixedHost);
        proxy = new ServerSocket(proxyPort, 50, LOOPBACK);
        // started once all is set up, so that a start that fails leaves no server running
        http.start();
        https.start();
        daemon(this::acceptTunnels);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        proxy.close();
    }

    private void fieldService(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        if (path.equals("/locationservice/api/locations") && ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!hasCookie(cookies, "tokenId")) {
                redirectToLogin(ex);
                return;
            }
            Post post = new Post(new String(body, StandardCharsets.UTF_8), cookies, ex.getRequestHeaders().getFirst("x-xsrf-token"));
            posts.add(post);
            System.out.println("location post: " + post);
            reply(ex, 200, new byte[0], null);
        } else if (path.startsWith("/packages/") && !(hasCookie(cookies, "username") && hasCookie(cookies, "tokenId"))) {
            redirectToLogin(ex);
        } else {
            serveFile(ex, folder.resolve(path.substring(1)));
        }
    }

    /**
     * Requests are served with no check of their AWS signature, whereas S3 refuses a request whose
     * Authorization signature is missing or wrong with 403 unless the bucket allows anonymous
     * access.
     */
    private void fixedHost(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " https://" + host + path);
        int s3 = host.indexOf(".s3");
        if (s3 < 0 || !host.endsWith(".amazonaws.com")) {
            serveFile(ex, folder.resolve(host).resolve(path.substring(1)));
            return;
        }
        String bucketName = host.substring(0, s3), key = path.substring(1);
        Path bucket = folder.resolve(bucketName + ".s3.amazonaws.com");
        Path object = bucket.resolve(key);
        String method = ex.getRequestMethod();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String uploadId = queryValue(query, "uploadId");
        // Any bucket name answers 200 here, whether or not a folder exists for it; S3 answers 404
        // to a HEAD on a bucket that does not exist.
        if (path.equals("/") && method.equals("HEAD")) {
            reply(ex, 200, null, null);
        } else if (method.equals("POST") && queryValue(query, "uploads") != null) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new ConcurrentHashMap<>());
            replyXml(ex, 200, "InitiateMultipartUploadResult", "<Bucket>" + bucketName + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId>");
        } else if (uploadId != null && !uploads.containsKey(uploadId)) {
            replyXml(ex, 404, "Error", "<Code>NoSuchUpload</Code><Message>The specified upload does not exist.</Message><UploadId>" + uploadId + "</UploadId>");
        } else if (method.equals("PUT")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentSha = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
            if (contentSha.startsWith("STREAMING")) {
                // Each chunk's signature is skipped unread; S3 checks every chunk signature of a
                // streaming upload and rejects it when one does not match.
                body = decodeChunks(body);
            }
            if (uploadId != null) {
                // Parts of any size are kept; S3 requires every part but the last to be at least 5
                // MiB and refuses the completion otherwise.
                uploads.get(uploadId).put(Integer.parseInt(queryValue(query, "partNumber")), body);
            } else {
                Files.createDirectories(object.getParent());
                Files.write(object, body);
            }
            reply(ex, 200, new byte[0], etag(body));
        } else if (method.equals("POST") && uploadId != null) {
            // CompleteMultipartUpload: the listed parts, joined in the order given
            Map<Integer, byte[]> parts = uploads.remove(uploadId);
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            Matcher partNumber = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (partNumber.find()) {
                // Parts are joined in the order listed, without the ascending-order and per-part
                // ETag checks that S3 makes on a completion request.
                joined.writeBytes(parts.get(Integer.parseInt(partNumber.group(1))));
            }
            byte[] body = joined.toByteArray();
            Files.createDirectories(object.getParent());
            Files.write(object, body);
            // This ETag is the plain MD5 of the joined bytes; S3 gives a multipart object an ETag
            // ending in a dash and the part count, not the MD5 of its content.
            replyXml(ex, 200, "CompleteMultipartUploadResult", "<Location>https://" + host + path + "</Location><Bucket>" + bucketName
                    + "</Bucket><Key>" + key + "</Key><ETag>" + etag(body) + "</ETag>");
        } else if (Files.isRegularFile(object)) {
            byte[] body = Files.readAllBytes(object);
            reply(ex, 200, method.equals("HEAD") ? null : body, etag(body), body.length);
        } else if (method.equals("HEAD")) {
            reply(ex, 404, null, null);
        } else {
            replyXml(ex, 404, "Error", "<Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>" + key + "</Key>");
        }
    }

    /** The value of name in a query string, "" for a name without one, null when it isn't there. */
    private static String queryValue(String query, String name) {
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue[0].equals(name)) {
                return nameValue.length > 1 ? nameValue[1] : "";
            }
        }
        return null;
    }

    private static void replyXml(HttpExchange ex, int status, String root, String content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        reply(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + content + "</" + root + ">").getBytes(StandardCharsets.UTF_8), null);
    }

    /** The body of an aws-chunked upload: each chunk is "HEXSIZE;chunk-signature=...\r\n" DATA "\r\n", ending with size 0. */
    static byte[] decodeChunks(byte[] chunked) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < chunked.length) {
            int lineEnd = indexOfCrLf(chunked, at);
            String header = new String(chunked, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(chunked, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrLf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return bytes.length;
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean hasCookie(String cookies, String name) {
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals(name) && pair.length == 2 && !pair[1].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void redirectToLogin(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Location", "/login");
        reply(ex, 302, new byte[0], null);
    }

    private void serveFile(HttpExchange ex, Path file) throws IOException {
        file = file.normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            reply(ex, 200, Files.readAllBytes(file), null);
        } else {
            reply(ex, 404, new byte[0], null);
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String etag) throws IOException {
        reply(ex, status, body, etag, body == null ? 0 : body.length);
    }

    /** A null body answers with headers alone (HEAD), its Content-Length being length. */
    private static void reply(HttpExchange ex, int status, byte[] body, String etag, long length) throws IOException {
        if (etag != null) {
            ex.getResponseHeaders().set("ETag", etag);
        }
        if (body == null) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Takes a CONNECT for any host and joins it to the TLS server, which tells the hosts apart by the Host header. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(LOOPBACK, https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            String requestLine = readLine(in);
            while (!readLine(in).isEmpty()) {
                // headers of the CONNECT request are not needed
            }
            OutputStream out = c.getOutputStream();
            if (!requestLine.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread up = daemon(() -> pipe(in, upstream));
            pipe(upstream.getInputStream(), c);
            up.join(5000);
        } catch (Exception e) {
            // the tunnel ends with either side
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
        System.out.println("field service at " + server.url() + ", CONNECT proxy at 127.0.0.1:" + server.proxyPort() + ", serving " + server.folder);
    }
}
