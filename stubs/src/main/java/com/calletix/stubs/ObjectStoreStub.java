package com.calletix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for object storage, path style: PUT /bucket/key stores the body in memory, GET returns
 * it, 404 for a missing key. Signatures are not checked.
 */
public class ObjectStoreStub implements HttpHandler {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            objects.put(path, body);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            types.put(path, null == type ? "application/octet-stream" : type);
            exchange.getResponseHeaders().set("ETag", etag(body));
            Stubs.send(exchange, 200, "application/xml", new byte[0]);
            return;
        }
        byte[] body = objects.get(path);
        if (null == body) {
            String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>0</RequestId>"
                    + "<HostId>127.0.0.1</HostId></Error>";
            Stubs.send(exchange, 404, "application/xml", error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag(body));
        Stubs.send(exchange, 200, types.get(path), "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : body);
    }

    private static String etag(byte[] body) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            return "\"" + String.format("%032X", new BigInteger(1, md5)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
