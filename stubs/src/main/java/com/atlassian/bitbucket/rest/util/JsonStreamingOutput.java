// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

/**
 * A response entity written as a stream of JSON through a {@link StatefulJsonWriter}. Objects are
 * written with Jackson's annotations and, after them, JAXB's (e.g. {@code @XmlElement} names).
 */
public abstract class JsonStreamingOutput implements StreamingOutput {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JaxbAnnotationModule().setPriority(JaxbAnnotationModule.Priority.SECONDARY));

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        JsonGenerator generator = MAPPER.getFactory().createGenerator(output, JsonEncoding.UTF8);
        write(new StatefulJsonWriter(generator));
        generator.flush();
    }

    public abstract void write(StatefulJsonWriter writer) throws IOException, WebApplicationException;
}
