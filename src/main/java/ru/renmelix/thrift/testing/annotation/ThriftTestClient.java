package ru.renmelix.thrift.testing.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to indicate thrift client.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ThriftTestClient {

    int UNASSIGNED_PORT_VALUE = -1;

    /**
     * Host of the thrift server.
     *
     * @return host
     */
    String host() default "localhost";

    /**
     * Port of the thrift server.
     * -1 means that port is not specified and will be taken from the
     * test's field which is marked with '@ThriftServerPort' annotation.
     *
     * @return port
     */
    int port() default UNASSIGNED_PORT_VALUE;

    /**
     * Path to thrift server transport (servlet). All requests will be
     * executed on this path.
     *
     * @return transport path
     */
    String path();
}
