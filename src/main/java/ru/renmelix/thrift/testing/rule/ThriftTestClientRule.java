/*
 * JUnit rule that, before each test runs, fills the test's thrift client field with a generated
 * proxy. The first field marked ThriftTestClient gets a DynamicPortThriftProxy implementing the
 * field's type. If the test method carries DocumentThrift, that proxy is wrapped in a
 * DocumentThriftProxy, so calls are documented first and then sent to the server. The rule needs
 * the test instance passed to its constructor to find and set the field.
 */
package ru.renmelix.thrift.testing.rule;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import ru.renmelix.thrift.testing.annotation.DocumentThrift;
import ru.renmelix.thrift.testing.annotation.ThriftTestClient;
import ru.renmelix.thrift.testing.proxy.DocumentThriftProxy;
import ru.renmelix.thrift.testing.proxy.DynamicPortThriftProxy;

/**
 * Use this rule to resolve thrift clients and to enable their documentation.
 */
@AllArgsConstructor
public class ThriftTestClientRule implements TestRule {

    private final Object test;

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Only the first annotated field, including inherited ones, is filled; a test
                // without one fails with this RuntimeException.
                Field thriftClientField = FieldUtils.getAllFieldsList(test.getClass())
                        .stream()
                        .filter(field -> field.isAnnotationPresent(ThriftTestClient.class))
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException(
                                "Thrift client field is not found in the test, please add it and mark with the '@" +
                                        ThriftTestClient.class.getSimpleName() + "' annotation"));

                Object client = createDynamicPortThriftProxy(thriftClientField);
                client = wrapClientWithDocumentProxy(client, thriftClientField.getType(), description);

                thriftClientField.setAccessible(true);
                // The field is assigned before the wrapped statement runs, which in JUnit 4
                // includes the test's Before methods, so they can already use the client.
                thriftClientField.set(test, client);
                base.evaluate();
            }

        };
    }

    private Object createDynamicPortThriftProxy(Field field) {
        ThriftTestClient clientConfig = field.getAnnotation(ThriftTestClient.class);
        // Proxy requires the field type to be an interface, such as a generated Iface.
        return Proxy.newProxyInstance(
                DynamicPortThriftProxy.class.getClassLoader(),
                new Class[]{field.getType()},
                DynamicPortThriftProxy.builder()
                        .test(test)
                        .type(field.getType())
                        .host(clientConfig.host())
                        .port(clientConfig.port())
                        .path(clientConfig.path())
                        .build());
    }

    private Object wrapClientWithDocumentProxy(Object target, Class iface, Description description) {
        DocumentThrift documentThrift = description.getAnnotation(DocumentThrift.class);
        // Without DocumentThrift on the test method, the server proxy is returned unchanged and no
        // snippets are written.
        if (documentThrift == null) {
            return target;
        }

        return Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[]{iface},
                DocumentThriftProxy.builder()
                        .target(target)
                        .snippetPath(documentThrift.snippetPath())
                        .folder(documentThrift.folder())
                        .args(documentThrift.args())
                        .build());
    }

}
