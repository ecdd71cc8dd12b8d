/*
 * Streams one activity entry per commit into the activities array, with no batching or
 * aggregation. Each commit dated after the cutoff day is wrapped in a ChangesetActivity and
 * written to the writer as soon as it arrives.
 */
package com.norvonex.bitbucket.graphs.output;

import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.norvonex.bitbucket.graphs.entity.contributors.user.changeset.ChangesetActivity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;

public class RepoActivitiesJsonCallback extends JsonStreamingCallback {
    private DateTimeService dateTimeService;
    private LocalDate yearAgo;

    public RepoActivitiesJsonCallback(DateTimeService dateTimeService, StatefulJsonWriter writer, ZonedDateTime yearAgo) {
        super(writer);
        this.dateTimeService = dateTimeService;
        this.yearAgo = yearAgo.toLocalDate();
    }

    @Override
    protected void onPayloadStart() throws IOException {
        writer.beginObject().name("activities").beginArray();
    }

    @Override
    protected void onPayloadEnd() throws IOException {
        writer.endArray().endObject();
    }

    @Override
    public void accept(AoCommit commit) {
        LocalDate date = dateTimeService.toLocalDate(commit.getDate());
        // isAfter is strict, so commits on the cutoff day itself are skipped.
        if (date.isAfter(yearAgo)) {
            // The entry is written directly into the array opened by onPayloadStart, so accept
            // must only be called between onStart and onEnd.
            perform(() -> writer.value(new ChangesetActivity(commit)));
        }
    }
}
