/*
 * Stand-in for S3, for the agent's jets3t client on 127.0.0.1 (path-style buckets, plain HTTP).
 * Buckets are the folders below its root and objects the files in them; each object's metadata
 * (x-amz-meta-* and Content-Type) is kept beside it under <root>/.meta/<bucket>/<key>. It lists
 * the buckets with an owner, creates buckets, stores, reads and describes objects with an MD5
 * ETag, and keeps the ACL document put for an object under <root>/.acl/<bucket>/<key> without
 * enforcing it; requests are not authenticated.
 * Usage: StubS3 <port> <root folder>
 */
package com.landelix.stubs;

import com.landelix.core.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.HttpRequest;
import org.openqa.jetty.http.HttpResponse;
import org.openqa.jetty.http.SocketListener;
import org.openqa.jetty.http.handler.AbstractHttpHandler;
import org.openqa.jetty.jetty.Server;
import org.openqa.jetty.util.InetAddrPort;

public class StubS3 extends AbstractHttpHandler {
    private final File root;
    private final Server server = new Server();
    private final SocketListener listener;

    public StubS3(int port, File root) throws Exception {
        this.root = root;
        root.mkdirs();
        // Jetty rather than the JDK's server: S3 clients want header names in lower case
        listener = new SocketListener(new InetAddrPort("127.0.0.1", port));
        server.addListener(listener);
        HttpContext context = new HttpContext(server, "/");
        context.addHandler(this);
        server.addContext(context);
        server.start();
    }

    public int getPort() {
        return listener.getServerSocket().getLocalPort();
    }

    public void stop() throws InterruptedException {
        server.stop();
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws IOException {
        request.setHandled(true);
        String path = pathInContext.substring(1);
        String query = request.getQuery();
        String method = request.getMethod();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        IOUtils.copy(request.getInputStream(), buffer);
        byte[] body = buffer.toByteArray();
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        File file = new File(new File(root, bucket), key);
        File meta = new File(new File(new File(root, ".meta"), bucket), key);
        if (bucket.isEmpty() || bucket.startsWith(".") || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            if (method.equals("GET") && bucket.isEmpty()) {
                reply(response, 200, listBuckets());
            } else {
                reply(response, 400, error("InvalidRequest", path));
            }
        } else if (query != null && query.contains("acl")) {
            if (method.equals("PUT") && !key.isEmpty()) {
                File acl = new File(new File(new File(root, ".acl"), bucket), key);
                acl.getParentFile().mkdirs();
                Files.write(acl.toPath(), body);
            }
            // Reading an ACL gives an empty 200 in this stub, unlike S3, which returns the
            // AccessControlPolicy document; an ACL put on a bucket alone is accepted but not kept.
            reply(response, 200, new byte[0]);
        } else if (method.equals("PUT") && key.isEmpty()) {
            file.mkdirs();
            reply(response, 200, new byte[0]);
        } else if (method.equals("PUT")) {
            file.getParentFile().mkdirs();
            meta.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            Properties props = new Properties();
            for (Enumeration<?> names = request.getFieldNames(); names.hasMoreElements(); ) {
                String name = names.nextElement().toString().toLowerCase(Locale.ROOT);
                if (name.startsWith("x-amz-meta-") || name.equals("content-type")) {
                    props.setProperty(name, request.getField(name));
                }
            }
            FileOutputStream out = new FileOutputStream(meta);
            props.store(out, null);
            out.close();
            response.setField("ETag", "\"" + md5(body) + "\"");
            reply(response, 200, new byte[0]);
        } else if ((method.equals("GET") || method.equals("HEAD")) && file.isFile()) {
            byte[] content = Files.readAllBytes(file.toPath());
            response.setField("Content-Type", "application/octet-stream");
            if (meta.isFile()) {
                Properties props = new Properties();
                FileInputStream in = new FileInputStream(meta);
                props.load(in);
                in.close();
                for (String name : props.stringPropertyNames()) {
                    response.setField(name, props.getProperty(name));
                }
            }
            response.setField("ETag", "\"" + md5(content) + "\"");
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            response.setField("Last-Modified", http.format(new Date(file.lastModified())));
            if (method.equals("HEAD")) {
                response.setStatus(200);
                response.setContentLength(content.length);
                response.commit();
            } else {
                reply(response, 200, content);
            }
        } else {
            // A GET of a bucket itself ends here with 404 NoSuchKey in this stub, unlike S3, which
            // lists the bucket's objects; a DELETE also ends here, where S3 removes the object,
            // and a missing bucket gives NoSuchKey rather than S3's NoSuchBucket.
            reply(response, 404, error("NoSuchKey", key));
        }
    }

    private byte[] listBuckets() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Owner><ID>stub-owner</ID><DisplayName>stub</DisplayName></Owner><Buckets>");
        File[] buckets = root.listFiles();
        for (File bucket : buckets != null ? buckets : new File[0]) {
            if (bucket.isDirectory() && !bucket.getName().startsWith(".")) {
                // Every bucket gets this fixed CreationDate in this stub, whereas S3 reports when
                // each bucket was made.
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

    private static void reply(HttpResponse response, int status, byte[] body) throws IOException {
        response.setStatus(status);
        if (response.getField("Content-Type") == null) {
            response.setField("Content-Type", "application/xml");
        }
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StubS3 s3 = new StubS3(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("S3 stand-in at http://127.0.0.1:" + s3.getPort() + "/ with root " + args[1]);
    }
}
