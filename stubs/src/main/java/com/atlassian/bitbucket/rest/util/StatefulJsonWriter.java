// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * Writes JSON a piece at a time, e.g. {@code beginObject().name("values").beginArray()}. Values
 * are written with the generator's codec, so objects come out as REST entities do.
 */
public class StatefulJsonWriter {
    private final JsonGenerator generator;

    public StatefulJsonWriter(JsonGenerator generator) {
        this.generator = generator;
    }

    public StatefulJsonWriter beginObject() throws IOException {
        generator.writeStartObject();
        return this;
    }

    public StatefulJsonWriter endObject() throws IOException {
        generator.writeEndObject();
        return this;
    }

    public StatefulJsonWriter beginArray() throws IOException {
        generator.writeStartArray();
        return this;
    }

    public StatefulJsonWriter endArray() throws IOException {
        generator.writeEndArray();
        return this;
    }

    public StatefulJsonWriter name(String name) throws IOException {
        generator.writeFieldName(name);
        return this;
    }

    /**
     * Writes a string, number, boolean, null, collection, map or object.
     */
    public StatefulJsonWriter value(Object value) throws IOException {
        generator.writeObject(value);
        return this;
    }
}
