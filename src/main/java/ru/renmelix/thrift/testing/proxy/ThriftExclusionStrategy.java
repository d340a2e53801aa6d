/*
 * Gson exclusion rule used for snippets: fields whose names start with two underscores are
 * skipped, and no class is skipped.
 */
package ru.renmelix.thrift.testing.proxy;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

class ThriftExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getName().startsWith("__");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
