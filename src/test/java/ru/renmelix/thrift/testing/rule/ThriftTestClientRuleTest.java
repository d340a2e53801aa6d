/*
 * Checks how the rule injects a Thrift client and resolves its server port. The cases are this
 * class's own field, plain nested fixture classes, and a target with no client field at all.
 * Fixtures run through a helper that applies a fresh rule to a given object and body, so setup
 * failures and call failures can be asserted directly.
 */
package ru.renmelix.thrift.testing.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.apache.thrift.transport.TTransportException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import ru.renmelix.thrift.testing.annotation.ThriftServerPort;
import ru.renmelix.thrift.testing.annotation.ThriftTestClient;
import ru.renmelix.thrift.testing.proxy.DynamicPortThriftProxy;
import ru.renmelix.thrift.testing.sample.Item;
import ru.renmelix.thrift.testing.sample.ItemNotFound;
import ru.renmelix.thrift.testing.sample.ItemService;

/**
 * Client injection and server port resolution by {@link ThriftTestClientRule}.
 */
public class ThriftTestClientRuleTest extends ItemServerTest {

    @Rule
    public ThriftTestClientRule rule = new ThriftTestClientRule(this);

    @ThriftTestClient(path = PATH)
    private ItemService.Iface client;

    /**
     * The port comes from the superclass's field, which is only set in {@code @Before}; without
     * {@code @DocumentThrift} the client is not wrapped for documentation.
     */
    @Test
    public void clientCallsServerAtPortSetBeforeTheTest() throws Exception {
        // The injected client is a dynamic proxy whose handler is a DynamicPortThriftProxy.
        assertTrue(Proxy.getInvocationHandler(client) instanceof DynamicPortThriftProxy);
        Item item = client.getItem("apple");

        // The expected item is built the way the server builds it: the name's 5 bytes with count
        // 5.
        assertEquals(new Item("apple", ByteBuffer.wrap("apple".getBytes()), 5), item);
        assertEquals(5, client.countBytes(item));
    }

    @Test
    public void declaredExceptionReachesTestAsItsOwnType() {
        // assertThrows returns the thrown exception, so its name can be checked.
        ItemNotFound notFound = assertThrows(ItemNotFound.class, () -> client.getItem("missing"));

        assertEquals("missing", notFound.getName());
    }

    /**
     * The fixture has a working server port field, but the annotation gives port 1. A transport
     * failure on the call shows that the annotation's port was used.
     */
    static class FixedPortTest {
        @ThriftServerPort
        int port = server.getAddress().getPort();

        @ThriftTestClient(port = 1, path = PATH)
        ItemService.Iface client;
    }

    @Test
    public void annotationPortWinsOverServerPortField() throws Throwable {
        FixedPortTest test = new FixedPortTest();

        evaluate(test, () -> assertThrows(TTransportException.class, () -> test.client.reset()));
    }

    /**
     * Neither the annotation nor any field supplies a port here.
     */
    static class NoPortTest {
        @ThriftTestClient(path = PATH)
        ItemService.Iface client;
    }

    @Test
    public void callWithoutAnyPortNamesServerPortAnnotation() throws Throwable {
        NoPortTest test = new NoPortTest();

        evaluate(test, () -> {
            // The error comes when the call is made, not when the rule is applied, and its message
            // names the missing annotation.
            RuntimeException e = assertThrows(RuntimeException.class, () -> test.client.reset());
            assertTrue(e.getMessage(), e.getMessage().contains("@ThriftServerPort"));
        });
    }

    @Test
    public void ruleWithoutClientFieldFailsBeforeTheBody() {
        // An array is used so the lambda can record that it ran.
        boolean[] bodyRan = {false};

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> evaluate(new Object(), () -> bodyRan[0] = true));

        assertTrue(e.getMessage(), e.getMessage().contains("@ThriftTestClient"));
        // The body never ran, because the rule failed before reaching it.
        assertFalse(bodyRan[0]);
    }

    private static void evaluate(Object test, Runnable body) throws Throwable {
        // Applies a new rule to the given object instead of this instance and runs the returned
        // statement at once, so errors from the rule or the body reach the caller.
        new ThriftTestClientRule(test).apply(new Statement() {
            @Override
            public void evaluate() {
                body.run();
            }
        }, Description.EMPTY).evaluate();
    }
}
