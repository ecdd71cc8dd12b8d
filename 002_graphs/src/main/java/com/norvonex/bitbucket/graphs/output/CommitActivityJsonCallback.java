/*
 * Builds the commit-activity series. For commits dated after the cutoff day, it counts commits per
 * weekday, grouped under the Sunday that starts their week. Each week is written as an object
 * holding that Sunday's date and a seven-element days array. Weeks sit in a TreeMap keyed by ISO
 * date string, so they come out in date order. Because the map is cleared after each flush, a week
 * whose commits fall into two batches appears as two entries.
 */
package com.norvonex.bitbucket.graphs.output;

import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommitActivityJsonCallback extends BatchingJsonStreamingCallback {
    private DateTimeService dateTimeService;
    private Map<String, List<Integer>> model;
    private LocalDate yearAgo;

    public CommitActivityJsonCallback(DateTimeService dateTimeService, StatefulJsonWriter writer, ZonedDateTime yearAgo, int batchSize) {
        super(writer, batchSize);
        this.dateTimeService = dateTimeService;
        this.model = Maps.newTreeMap();
        this.yearAgo = yearAgo.toLocalDate();
    }

    @Override
    protected void onPayloadStart() throws IOException {
        writer.beginObject().name("values").beginArray();
    }

    @Override
    protected void onPayloadEnd() throws IOException {
        writer.endArray().endObject();
    }

    @Override
    void onCommit(AoCommit aoCommit) {
        LocalDate date = dateTimeService.toLocalDate(aoCommit.getDate());
        // isAfter is strict, so commits on the cutoff day itself are left out.
        if (date.isAfter(yearAgo)) {
            // Weeks start on Sunday, so Sunday maps to index 0
            int index = date.getDayOfWeek().getValue() % DateTimeService.DAYS_PER_WEEK;
            // getValue runs from 1 for Monday to 7 for Sunday, so a Wednesday gives index 3, and
            // previousOrSame maps that Wednesday to the Sunday three days earlier, which becomes
            // the key.
            List<Integer> days = model.computeIfAbsent(date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).toString(),
                    d -> Arrays.asList(0, 0, 0, 0, 0, 0, 0));
            // Arrays.asList returns a fixed-size list that still allows set, so each count is
            // updated in place.
            days.set(index, days.get(index) + 1);
        }
    }

    @Override
    public void onFlush() {
        model.forEach((week, days) ->
                perform(() -> writer.beginObject().name("week").value(week).name("days").value(days).endObject()));
    }

    @Override
    void clear() {
        model.clear();
    }
}
