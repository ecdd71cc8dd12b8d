/*
 * Converts between epoch milliseconds, ISO dates and zoned times, always using the time zone that
 * TimeZoneService reports at the moment of each call. It provides the date ranges and the
 * one-month and one-year cutoffs used by the queries.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.timezone.TimeZoneService;
import com.norvonex.bitbucket.graphs.util.DatesRange;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nullable;

public class DateTimeService {

    public static final int DAYS_PER_WEEK = 7;

    private TimeZoneService timeZoneService;

    public DateTimeService(TimeZoneService timeZoneService) {
        this.timeZoneService = timeZoneService;
    }

    /**
     * Dates are parsed as ISO yyyy-MM-dd and placed at midnight. A missing start becomes epoch
     * zero in the configured zone, and a missing end becomes midnight at the start of today.
     */
    public DatesRange toDatesRange(@Nullable String from, @Nullable String to) {
        return new DatesRange(
                Optional.ofNullable(from).map(this::ymdToZonedDateTime).orElse(zonedDateTime(0L)),
                Optional.ofNullable(to).map(this::ymdToZonedDateTime).orElse(nowZonedDateTime().withHour(0).withMinute(0).withSecond(0).withNano(0))
        );
    }

    /**
     * minusMonths clamps the day of the month, so a day 31 lands on the last day of the month
     * before.
     */
    public Long toMonthAgoMilli() {
        return nowZonedDateTime().minusMonths(1).toInstant().toEpochMilli();
    }

    public Long toYearAgoMilli() {
        return toYearAgo().toInstant().toEpochMilli();
    }
    public ZonedDateTime toYearAgo(){
        return nowZonedDateTime().minusYears(1L);
    }

    public LocalDate toLocalDate(Long milli) {
        return zonedDateTime(milli).toLocalDate();
    }

    public ZoneId getTimeZone() {
        return timeZoneService.getTimeZone();
    }

    /**
     * The zone is fetched on each call, so changing the configured time zone takes effect without
     * recreating this service.
     */
    private ZonedDateTime nowZonedDateTime() {
        return ZonedDateTime.now(timeZoneService.getTimeZone());
    }

    private ZonedDateTime zonedDateTime(Long milli) {
        return Instant.ofEpochMilli(milli).atZone(timeZoneService.getTimeZone());
    }

    /**
     * LocalDate.parse throws DateTimeParseException on any input that is not an ISO date.
     */
    private ZonedDateTime ymdToZonedDateTime(String ymd) {
        return ZonedDateTime.of(LocalDate.parse(ymd), LocalTime.of(0, 0), timeZoneService.getTimeZone());
    }


}
