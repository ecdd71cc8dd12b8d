/*
 * Builds punchcard data by converting each commit to the service's time zone and counting it by
 * calendar day, contributor id and hour of day. Nested TreeMaps keep days, contributor ids and
 * hours in ascending order. Each flush writes one object per collected day, and each day holds an
 * authors object keyed by contributor id whose values map hour to commit count.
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
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.function.Function;

public class PunchcardJsonCallback extends BatchingJsonStreamingCallback {
    private Map<LocalDate, Map<Integer, Map<Integer, Integer>>> model = Maps.newTreeMap();

    private Function<AoCommit, ZonedDateTime> convert;

    public PunchcardJsonCallback(DateTimeService dateTimeService, StatefulJsonWriter writer, int batchSize) {
        super(writer, batchSize);
        ZoneId timeZone = dateTimeService.getTimeZone();
        // The zone is read once here, so the lambda keeps using this ZoneId for every commit this
        // callback converts.
        this.convert = commit -> Instant.ofEpochMilli(commit.getDate()).atZone(timeZone);
    }

    @Override
    protected void onPayloadStart() throws IOException {
        writer.beginObject().name("days").beginArray();
    }

    @Override
    protected void onPayloadEnd() throws IOException {
        writer.endArray().endObject();
    }

    @Override
    void onCommit(AoCommit aoCommit) {
        ZonedDateTime dateTime = convert.apply(aoCommit);
        // A commit at 14:30 by contributor 5 adds one to model[day][5][14]; compute starts a
        // missing hour at 1.
        model.computeIfAbsent(dateTime.toLocalDate(), d -> Maps.newTreeMap())
                .computeIfAbsent(aoCommit.getContributorId(), id -> Maps.newTreeMap())
                .compute(dateTime.getHour(), (k, v) -> v == null ? 1 : v + 1);

    }

    @Override
    public void onFlush() {
        model.forEach((date, statistics) -> {
            perform(() -> {
                writer.beginObject().name("day").value(date.toString()).name("authors").beginObject();
                statistics.forEach((author, hours) -> {
                    perform(() -> {
                        // Contributor ids and hours are written as field names through toString,
                        // because JSON object keys are strings.
                        writer.name(author.toString()).beginObject();
                        hours.forEach((hour, commits) -> {
                            perform(() -> writer.name(hour.toString()).value(commits));
                        });
                        return writer.endObject();
                    });
                });
                // Closes the authors object and then the day object opened above.
                writer.endObject().endObject();
                return writer;
            });
        });
    }

    @Override
    void clear() {
        model.clear();
    }
}
