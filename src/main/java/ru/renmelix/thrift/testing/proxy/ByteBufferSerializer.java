/*
 * Gson serializer that renders any ByteBuffer as the fixed JSON string "[binary data]", so
 * documentation snippets never contain raw bytes.
 */
package ru.renmelix.thrift.testing.proxy;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

class ByteBufferSerializer implements JsonSerializer<ByteBuffer> {

    public JsonElement serialize(ByteBuffer src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive("[binary data]");
    }

}
