/*
 * Builds per-day repository statistics. Commits are grouped by calendar day in the service's time
 * zone and by contributor id, and for each such pair the commit count and the lines added and
 * deleted are summed. TreeMaps keep days and contributor ids in ascending order. Each flush writes
 * one object per day with short keys: d for the date and authors for an array of objects holding
 * id, c, a and d.
 */
package com.norvonex.bitbucket.graphs.output;

import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.function.Function;

public class RepositoryJsonCallback extends BatchingJsonStreamingCallback {
    private Map<LocalDate, Map<Integer, Author>> model = Maps.newTreeMap();
    private Function<AoCommit, LocalDate> convert;

    public RepositoryJsonCallback(DateTimeService dateTimeService, StatefulJsonWriter writer, int batchSize) {
        super(writer, batchSize);
        ZoneId timeZone = dateTimeService.getTimeZone();
        convert = commit -> Instant.ofEpochMilli(commit.getDate()).atZone(timeZone).toLocalDate();
    }

    @Override
    void onPayloadStart() throws IOException {
        writer.beginObject().name("days").beginArray();
    }

    @Override
    void onPayloadEnd() throws IOException {
        writer.endArray().endObject();
    }

    @Override
    void onCommit(AoCommit aoCommit) {
        // Two commits by contributor 7 on the same day, adding 10 and 4 lines and deleting 2 and
        // 0, leave that entry at 2 commits, 14 added and 2 deleted.
        Author contributor = model.computeIfAbsent(convert.apply(aoCommit), d -> Maps.newTreeMap())
                .computeIfAbsent(aoCommit.getContributorId(), id -> new Author());
        contributor.commits++;
        // The sums are ints, so they grow with every commit for the same day and contributor
        // within one batch.
        contributor.linesAdded += aoCommit.getLinesAdded();
        contributor.linesDeleted += aoCommit.getLinesDeleted();

    }

    // Per-day totals for one contributor: commits, lines added, lines deleted
    private class Author {
        int commits;
        int linesAdded;
        int linesDeleted;
    }

    @Override
    void onFlush() {
        model.forEach((date, contributors) -> {
            perform(() -> {
                // Here d is the date; inside each author object d holds lines deleted, so the same
                // key means different things at the two levels.
                writer.beginObject().name("d").value(date.toString()).name("authors").beginArray();
                contributors.forEach((id, author) -> {
                    perform(() -> writer.beginObject().name("id").value(id).name("c").value(author.commits).name("a").value(author.linesAdded)
                            .name("d").value(author.linesDeleted).endObject());
                });
                return writer.endArray().endObject();
            });
        });
    }

    @Override
    void clear() {
        model.clear();
    }
}
