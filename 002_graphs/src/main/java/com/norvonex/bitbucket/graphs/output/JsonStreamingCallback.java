/*
 * Frames streamed output as a JSON object with a payload field. onStart opens the outer object and
 * lets the subclass open the payload, accept calls write its contents, and onEnd closes the
 * payload and then the outer object. perform runs writer operations and rethrows IOException as
 * UncheckedIOException, so those operations can run inside lambdas and Consumer.accept.
 */
package com.norvonex.bitbucket.graphs.output;

import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.atlassian.bitbucket.util.Operation;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class JsonStreamingCallback implements StreamingCallback {
    protected StatefulJsonWriter writer;

    JsonStreamingCallback(StatefulJsonWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onStart() {
        perform(() -> {
            writer.beginObject().name("payload");
            onPayloadStart();
            return writer;
        });
    }

    @Override
    public void onEnd() {
        perform(() -> {
            onPayloadEnd();
            return writer.endObject();
        });
    }

    abstract void onPayloadStart() throws IOException;

    abstract void onPayloadEnd() throws IOException;

    <T> void perform(Operation<T, IOException> operation) {
        try {
            operation.perform();
        } catch (IOException e) {
            throw new UncheckedIOException("Problem with streaming JSON", e);
        }
    }
}
