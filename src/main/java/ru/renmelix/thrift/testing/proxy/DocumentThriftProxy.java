/*
 * Invocation handler that forwards each client call to a wrapped target and records it as AsciiDoc
 * JSON snippets. Before delegating, invoke serializes the arguments into a JSON object keyed by
 * argument names and writes request.adoc. After a normal return it writes response.adoc in the
 * same snippetPath/folder directory. Both files are rewritten on every call, so after several
 * calls only the last call's snippets remain.
 */
package ru.renmelix.thrift.testing.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import lombok.Builder;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a thrift client and delegates all calls to it.
 *
 * All requests/responses will be written in ascii doc to {@code snippetPath} folder.
 */
@Builder
public class DocumentThriftProxy implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger(DocumentThriftProxy.class);

    private Object target;
    private String snippetPath;
    private String folder;
    private String[] args;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        before(method, args);

        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper lets callers see the exception the target threw;
            // response.adoc is not written in that case.
            throw e.getTargetException();
        }

        afterReturning(result, method);

        return result;
    }

    @SneakyThrows
    private void before(Method method, Object[] args) {
        // proxies pass null for methods without parameters
        if (args == null) {
            args = new Object[0];
        }
        JsonObject jsonObject = new JsonObject();
        String[] argumentNames = getArgNames(args, method);
        for (int i = 0; i < args.length; i++) {
            jsonObject.add(argumentNames[i], gson().toJsonTree(args[i]));
        }

        writeJsonToAsciiDocSnippet(jsonObject, "request");
    }

    @SneakyThrows
    private void afterReturning(Object returnValue, Method method) {
        // Void methods return null, so a placeholder string is written instead; Gson emits it as a
        // quoted JSON string.
        if (method.getReturnType().equals(void.class)) {
            writeJsonToAsciiDocSnippet("[empty response]", "response");
            return;
        }
        writeJsonToAsciiDocSnippet(returnValue, "response");
    }

    private void writeJsonToAsciiDocSnippet(Object objectToWrite, String filename) throws Throwable {
        final Path path = Paths.get(String.format("%s/%s/%s.adoc", snippetPath, folder, filename));
        Files.createDirectories(path.getParent());
        // Deleting first lets CREATE_NEW succeed, so each call replaces the previous snippet
        // rather than appending to it.
        Files.deleteIfExists(path);
        Files.write(path, Arrays.asList("[source,json]", "-----------------", gson().toJson(objectToWrite), "-----------------"),
                StandardOpenOption.CREATE_NEW);
    }

    private String[] getArgNames(Object[] args, Method method) {
        String[] argumentNames = this.args;
        // For example, args {"id"} on a two-parameter method logs a warning and falls back to
        // reflected names.
        if (argumentNames.length != args.length) {
            log.warn("Invalid argument names, expected length is {}, actual is {}", args.length, argumentNames.length);
            argumentNames = defaultArgNames(method);
        }

        // An empty args array, which is the annotation default, selects reflected names, even for
        // a parameterless method.
        if (this.args.length == 0) {
            log.info("using default argument names");
            argumentNames = defaultArgNames(method);
        }

        return argumentNames;
    }

    private String[] defaultArgNames(Method method) {
        // Without the -parameters compiler flag these are synthetic names such as arg0 and arg1.
        return Arrays.stream(method.getParameters()).map(Parameter::getName).toArray(String[]::new);
    }

    private static Gson gson() {
        // A new Gson is built per call, pretty-printed, skipping double-underscore fields and
        // replacing ByteBuffer contents with a placeholder.
        return new GsonBuilder()
                .setPrettyPrinting()
                .setExclusionStrategies(new ThriftExclusionStrategy())
                .registerTypeHierarchyAdapter(ByteBuffer.class, new ByteBufferSerializer())
                .create();
    }
}
