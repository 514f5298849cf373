/*
 * Stand-in for S3, for the agent's jets3t client on 127.0.0.1 (path-style buckets, plain HTTP).
 * Buckets are the folders below its root and objects the files in them; each object's metadata
 * (x-amz-meta-* and Content-Type) is kept beside it under <root>/.meta/<bucket>/<key>. It lists
 * the buckets with an owner, creates buckets, stores, reads and describes objects with an MD5
 * ETag, and accepts ACLs without keeping them; requests are not authenticated.
 * Usage: StubS3 <port> <root folder>
 */
package com.landelix.stubs;

import com.landelix.core.util.IOUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class StubS3 implements HttpHandler {
    private final File root;
    private final HttpServer server;

    public StubS3(int port, File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        IOUtils.copy(exchange.getRequestBody(), buffer);
        byte[] body = buffer.toByteArray();
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        File file = new File(new File(root, bucket), key);
        File meta = new File(new File(new File(root, ".meta"), bucket), key);
        if (bucket.isEmpty() || bucket.startsWith(".") || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            if (method.equals("GET") && bucket.isEmpty()) {
                reply(exchange, 200, listBuckets());
            } else {
                reply(exchange, 400, error("InvalidRequest", path));
            }
        } else if (query != null && query.contains("acl")) {
            reply(exchange, 200, new byte[0]);
        } else if (method.equals("PUT") && key.isEmpty()) {
            file.mkdirs();
            reply(exchange, 200, new byte[0]);
        } else if (method.equals("PUT")) {
            file.getParentFile().mkdirs();
            meta.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            Properties props = new Properties();
            for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
                String name = header.getKey().toLowerCase(Locale.ROOT);
                if (name.startsWith("x-amz-meta-") || name.equals("content-type")) {
                    props.setProperty(name, header.getValue().get(0));
                }
            }
            FileOutputStream out = new FileOutputStream(meta);
            props.store(out, null);
            out.close();
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            reply(exchange, 200, new byte[0]);
        } else if ((method.equals("GET") || method.equals("HEAD")) && file.isFile()) {
            byte[] content = Files.readAllBytes(file.toPath());
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "application/octet-stream");
            if (meta.isFile()) {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(meta);
                props.load(in);
                in.close();
                for (String name : props.stringPropertyNames()) {
                    headers.set(name, props.getProperty(name));
                }
            }
            headers.set("ETag", "\"" + md5(content) + "\"");
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.set("Last-Modified", http.format(new Date(file.lastModified())));
            if (method.equals("HEAD")) {
                headers.set("Content-Length", String.valueOf(content.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                reply(exchange, 200, content);
            }
        } else {
            reply(exchange, 404, error("NoSuchKey", key));
        }
    }

    private byte[] listBuckets() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Owner><ID>stub-owner</ID><DisplayName>stub</DisplayName></Owner><Buckets>");
        File[] buckets = root.listFiles();
        for (File bucket : buckets != null ? buckets : new File[0]) {
            if (bucket.isDirectory() && !bucket.getName().startsWith(".")) {
                xml.append("<Bucket><Name>").append(bucket.getName())
                        .append("</Name><CreationDate>2026-01-01T00:00:00.000Z</CreationDate></Bucket>");
            }
        }
        return xml.append("</Buckets></ListAllMyBucketsResult>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String code, String key) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubS3 s3 = new StubS3(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("S3 stand-in at http://127.0.0.1:" + s3.getPort() + "/ with root " + args[1]);
    }
}
