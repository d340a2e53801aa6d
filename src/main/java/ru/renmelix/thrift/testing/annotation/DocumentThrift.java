package ru.renmelix.thrift.testing.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to generate documentation by thrift method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocumentThrift {

    /**
     * Path to the generated snippets directory.
     *
     * @return path
     */
    String snippetPath() default "build/generated-snippets";

    /**
     * Folder under snippet path for generated files.
     *
     * @return folder name
     */
    String folder();

    /**
     * Method arguments names.
     * <p>
     * You can specify real argument names if interface has no parameter
     * names or if you want to rename (leave default for automatic
     * parameter name detection). Make sure that count of the arguments
     * are equal to parameters count.
     *
     * @return method arguments names
     */
    String[] args() default {};
}
