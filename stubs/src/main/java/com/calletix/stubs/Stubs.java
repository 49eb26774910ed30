package com.calletix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in host for the outside services: starts the language-model API, the object store and the
 * speech dictation websocket on this machine. Usage: Stubs [modelPort objectStorePort dictationPort].
 */
public class Stubs {

    public final HttpServer languageModel;
    public final LanguageModelStub languageModelStub = new LanguageModelStub();
    public final HttpServer objectStore;
    public final DictationStub dictation;

    /**
     * Port 0 picks a free port; the bound ports are read back from the servers.
     */
    public Stubs(int modelPort, int objectStorePort, int dictationPort) throws IOException, InterruptedException {
        languageModel = http(modelPort);
        languageModel.createContext("/", languageModelStub);
        languageModel.start();
        objectStore = http(objectStorePort);
        objectStore.createContext("/", new ObjectStoreStub());
        objectStore.start();
        dictation = new DictationStub(new InetSocketAddress("127.0.0.1", dictationPort));
        dictation.startAndWait();
    }

    private static HttpServer http(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        Stubs stubs = args.length == 3
                ? new Stubs(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : new Stubs(18080, 18081, 18082);
        System.out.println("language model on " + stubs.languageModel.getAddress().getPort()
                + ", object store on " + stubs.objectStore.getAddress().getPort()
                + ", dictation on " + stubs.dictation.getPort());
    }
}
