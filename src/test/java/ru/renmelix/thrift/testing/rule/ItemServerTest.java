/*
 * Starts one JDK HTTP server per test class on a free loopback port. Every request to /items is
 * answered by running the Thrift binary-protocol processor over an in-memory Items implementation.
 * The reply is buffered in full so its length is known before the headers go out. Subclasses get
 * the bound port in their annotated field before each test, because the static server exists only
 * after @BeforeClass.
 */
package ru.renmelix.thrift.testing.rule;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import ru.renmelix.thrift.testing.annotation.ThriftServerPort;
import ru.renmelix.thrift.testing.sample.Item;
import ru.renmelix.thrift.testing.sample.ItemNotFound;
import ru.renmelix.thrift.testing.sample.ItemService;

/**
 * Serves {@link ItemService} over HTTP at {@code /items} on the loopback address, at a port the OS
 * picks, and hands that port to the rule through a {@link ThriftServerPort} field set in {@code @Before}.
 */
public abstract class ItemServerTest {

    static final String PATH = "/items";

    /**
     * Static so one server serves every test instance of a class, and nested fixtures can read its
     * port.
     */
    static HttpServer server;

    @ThriftServerPort
    int port;

    @BeforeClass
    public static void startServer() throws Exception {
        ItemService.Processor<ItemService.Iface> processor = new ItemService.Processor<>(new Items());
        // Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(PATH, exchange -> respond(exchange, processor));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void setPort() {
        // Read from the bound address, because the chosen port is known only after binding.
        port = server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, ItemService.Processor<?> processor) {
        // try-with-resources closes the exchange after each request, even when processing fails.
        try (exchange) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            processor.process(new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody())),
                    new TBinaryProtocol(new TIOStreamTransport(out)));
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            // sendResponseHeaders needs the exact body length, which is why the processor writes
            // to a buffer first; a 20-byte reply is sent with Content-Length 20.
            exchange.sendResponseHeaders(200, out.size());
            out.writeTo(exchange.getResponseBody());
        } catch (Exception e) {
            // Wrapping Thrift and I/O errors unchecked means respond needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Knows every name but "missing": an item's data is its name's bytes, its count their number.
     */
    private static class Items implements ItemService.Iface {

        @Override
        public Item getItem(String name) throws ItemNotFound {
            // Only this exact name fails; the exception carries the name back to the client.
            if ("missing".equals(name)) {
                throw new ItemNotFound(name);
            }
            // For "apple", data is 5 bytes and count is 5.
            byte[] data = name.getBytes(StandardCharsets.UTF_8);
            return new Item(name, ByteBuffer.wrap(data), data.length);
        }

        @Override
        public int countBytes(Item item) {
            // Returns the buffer's remaining bytes and ignores the count field; "pear" sent with
            // three zero bytes yields 3.
            return item.data.remaining();
        }

        @Override
        public void reset() {
        }
    }
}
