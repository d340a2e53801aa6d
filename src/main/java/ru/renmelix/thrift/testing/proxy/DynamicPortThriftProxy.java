/*
 * Invocation handler that turns each call on a thrift Iface into a call on a freshly built
 * generated Client over HTTP. On every invoke it builds the URL from host, resolved port and path,
 * opens a THttpClient with a binary protocol, constructs the Client reflectively and delegates the
 * method to it. The port is the builder's value, or, when that is -1, read from the test object's
 * field annotated with ThriftServerPort.
 */
package ru.renmelix.thrift.testing.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.Builder;
import lombok.SneakyThrows;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;

import ru.renmelix.thrift.testing.annotation.ThriftServerPort;
import ru.renmelix.thrift.testing.annotation.ThriftTestClient;

/**
 * Wrap thrift client which uses generated implementation of thrift interface ({@code *Client class}).
 * Dynamically create {@code *Iface} implementation.
 *
 * Server port will be resolved from the test's field, which is marked with the {@link ThriftServerPort}.
 */
@Builder
public class DynamicPortThriftProxy implements InvocationHandler {

    private int port;
    private String host;
    private String path;
    private Class type;
    private Object test;

    @SneakyThrows
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String url = new URIBuilder()
                .setHost(host)
                .setPort(port())
                .setPath(path)
                .setScheme("http")
                .build()
                .toString();

        THttpClient httpClient = new THttpClient(url);

        TBinaryProtocol protocol = new TBinaryProtocol(httpClient);

        // The Client class is found by replacing Iface in the interface's binary name, e.g.
        // Service$Iface becomes Service$Client.
        Class<?> clientClass = ClassUtils.getClass(type.getName().replace("Iface", "Client"));

        Object target = ConstructorUtils.invokeConstructor(clientClass, protocol);

        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    private int port() throws IllegalAccessException {
        if (port != ThriftTestClient.UNASSIGNED_PORT_VALUE) {
            return port;
        }
        // The field is searched in the test class and its superclasses and read on each call, so a
        // port assigned after the rule ran is still picked up.
        Field portField = FieldUtils.getAllFieldsList(test.getClass()).stream()
                .filter(field -> field.isAnnotationPresent(ThriftServerPort.class))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(
                        "Thrift server port is not specified. Please specify port using " +
                                "'@ThriftTestClient(port = XX)' for static port or mark int field in test with " +
                                "'@" + ThriftServerPort.class.getSimpleName() + "' for dynamic port"));
        portField.setAccessible(true);
        // The value is cast from Object, so the annotated field must hold an int.
        return (int) portField.get(test);
    }

}
