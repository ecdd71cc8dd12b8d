/*
 * Holds a date range whose end is moved forward by one day, so the end day is covered in full.
 * toMilliRange returns the start and the shifted end as epoch milliseconds, in that order.
 */
package com.norvonex.bitbucket.graphs.util;

import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

public class DatesRange {

    private ZonedDateTime from;
    private ZonedDateTime to;

    public DatesRange(ZonedDateTime from, ZonedDateTime to) {
        this.from = from;
        this.to = to.plusDays(1);
    }

    public List<Long> toMilliRange() {
        return Lists.newArrayList(
                from.toInstant().toEpochMilli(),
                to.toInstant().toEpochMilli());
    }
}
