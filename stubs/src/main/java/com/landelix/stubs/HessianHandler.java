/*
 * Stand-in helper: serves a Hessian service from the JDK's HTTP server, for the stand-ins of the
 * collector and the cloud service.
 */
package com.landelix.stubs;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HessianHandler implements HttpHandler {
    private final HessianSkeleton skeleton;

    public HessianHandler(Object service, Class<?> api) {
        skeleton = new HessianSkeleton(service, api);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            Hessian2Input in = new Hessian2Input(exchange.getRequestBody());
            in.read();
            int major = in.read();
            in.read();
            AbstractHessianOutput out = major >= 2 ? new Hessian2Output(reply) : new HessianOutput(reply);
            skeleton.invoke(in, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-hessian");
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }
}
