/*
 * Runs an ItemService client against the inherited HTTP server from methods marked with
 * @DocumentThrift, then reads back the AsciiDoc files under target/snippets and compares them with
 * expected JSON blocks. Each test names its own folder, so one test's files never collide with
 * another's. The rule is built with this instance so it can reach the annotated client field and
 * the port that the superclass sets in @Before.
 */
package ru.renmelix.thrift.testing.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

import ru.renmelix.thrift.testing.annotation.DocumentThrift;
import ru.renmelix.thrift.testing.annotation.ThriftTestClient;
import ru.renmelix.thrift.testing.sample.Item;
import ru.renmelix.thrift.testing.sample.ItemNotFound;
import ru.renmelix.thrift.testing.sample.ItemService;

/**
 * Snippets written for test methods marked with {@link DocumentThrift}.
 */
public class DocumentThriftTest extends ItemServerTest {

    /**
     * This is a relative path, so snippets land under the directory the tests run from; the
     * annotations and the snippet helper both use it.
     */
    private static final String SNIPPETS = "target/snippets";

    @Rule
    public ThriftTestClientRule rule = new ThriftTestClientRule(this);

    @ThriftTestClient(path = PATH)
    private ItemService.Iface client;

    /** Only the last call is kept; its binary field and the struct's isset bits are left out. */
    @Test
    @DocumentThrift(folder = "count-bytes", snippetPath = SNIPPETS, args = {"item"})
    public void lastCallIsDocumentedUnderGivenArgumentNames() throws Exception {
        client.getItem("pear");
        // The item holds three zero bytes with count 3. The expected request shows a placeholder
        // instead of the bytes, and the response 3 is the server's remaining byte count.
        client.countBytes(new Item("pear", ByteBuffer.wrap(new byte[3]), 3));

        // The single argument is keyed by the given name "item", and the earlier getItem call
        // appears nowhere.
        assertEquals(block("{\n  \"item\": {\n    \"name\": \"pear\",\n    \"data\": \"[binary data]\",\n"
                + "    \"count\": 3\n  }\n}"), snippet("count-bytes", "request"));
        assertEquals(block("3"), snippet("count-bytes", "response"));
    }

    @Test
    @DocumentThrift(folder = "get-item", snippetPath = SNIPPETS, args = {"name", "extra"})
    public void mismatchedArgumentNamesFallBackToParameterNames() throws Exception {
        client.getItem("fig");

        // Two names are given for a one-argument call, so the expected key is arg0 instead of
        // "name".
        assertEquals(block("{\n  \"arg0\": \"fig\"\n}"), snippet("get-item", "request"));
        // For "fig", the server's data is its three UTF-8 bytes, so count is 3.
        assertEquals(block("{\n  \"name\": \"fig\",\n  \"data\": \"[binary data]\",\n  \"count\": 3\n}"),
                snippet("get-item", "response"));
    }

    @Test
    @DocumentThrift(folder = "reset", snippetPath = SNIPPETS)
    public void voidCallHasEmptyResponse() throws Exception {
        client.reset();

        // reset takes no arguments, so the request is an empty JSON object.
        assertEquals(block("{}"), snippet("reset", "request"));
        assertEquals(block("\"[empty response]\""), snippet("reset", "response"));
    }

    @Test
    @DocumentThrift(folder = "not-found", snippetPath = SNIPPETS)
    public void failedCallHasRequestOnly() throws Exception {
        Path response = Paths.get(SNIPPETS, "not-found", "response.adoc");
        // Removing any response file left by an earlier run lets the final check show that this
        // run wrote none.
        Files.deleteIfExists(response);

        // The server throws ItemNotFound for "missing", and the client surfaces it as that same
        // type.
        assertThrows(ItemNotFound.class, () -> client.getItem("missing"));

        assertEquals(block("{\n  \"arg0\": \"missing\"\n}"), snippet("not-found", "request"));
        assertFalse(Files.exists(response));
    }

    private static String block(String json) {
        // Wraps JSON in an AsciiDoc source block with 17-dash delimiters and a trailing newline,
        // so the comparison is byte for byte against the files.
        return "[source,json]\n-----------------\n" + json + "\n-----------------\n";
    }

    private static String snippet(String folder, String name) throws IOException {
        // Reads <folder>/<name>.adoc under the snippet root and throws if that file was never
        // written.
        return Files.readString(Paths.get(SNIPPETS, folder, name + ".adoc"));
    }
}
