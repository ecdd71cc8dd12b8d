/*
 * Contract for receiving commits one at a time; the implementations shown expect onStart before
 * the first accept and onEnd after the last.
 */
package com.norvonex.bitbucket.graphs.output;

import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import java.util.function.Consumer;

public interface StreamingCallback extends Consumer<AoCommit> {
    void onStart();

    void onEnd();
}
