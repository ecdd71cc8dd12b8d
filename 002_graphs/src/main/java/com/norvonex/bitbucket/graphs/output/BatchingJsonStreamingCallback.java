/*
 * Base for callbacks that gather commits in memory and write them in batches. Each accept hands
 * the commit to onCommit, and once batchSize commits have arrived it calls onFlush and then clear.
 * onEnd flushes any remainder before the payload closes, so with batchSize 3 and five commits the
 * flushes happen after the third commit and in onEnd.
 */
package com.norvonex.bitbucket.graphs.output;

import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

public abstract class BatchingJsonStreamingCallback extends JsonStreamingCallback {
    private int batchSize;
    private int actualSize;

    BatchingJsonStreamingCallback(StatefulJsonWriter writer, int batchSize) {
        super(writer);
        this.batchSize = batchSize;
        actualSize = 0;
    }

    abstract void onCommit(AoCommit aoCommit);

    abstract void onFlush();

    abstract void clear();

    @Override
    public void onEnd() {
        flush(actualSize > 0);
        super.onEnd();
    }

    @Override
    public void accept(AoCommit commit) {
        onCommit(commit);
        actualSize++;
        flush(actualSize == batchSize);
    }

    private void flush(boolean now) {
        if (now) {
            try {
                onFlush();
            } finally {
                clear();
                actualSize = 0;
            }
        }
    }
}
