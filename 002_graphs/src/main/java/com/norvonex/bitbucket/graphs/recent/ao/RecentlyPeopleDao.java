/*
 * Stores each viewer's recently viewed people, newest first, as rows trimmed to
 * RECENTLY_PEOPLES_LIMIT. getPeopleIds reads that window for RecentlyPeopleService.
 * addRecentlyPeople rewrites it, so a repeat view moves the person to the front rather than adding
 * a second row.
 */
package com.norvonex.bitbucket.graphs.recent.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.ao.AbstractAoDao;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Query;

import static com.atlassian.bitbucket.ao.AoUtils.newQuery;
import static com.google.common.collect.ImmutableMap.of;
import static com.google.common.collect.Iterables.getLast;
import static com.norvonex.bitbucket.graphs.recent.ao.AoRecentlyPeople.PEOPLE_ID_COLUMN;
import static com.norvonex.bitbucket.graphs.recent.ao.AoRecentlyPeople.TIME_COLUMN;
import static com.norvonex.bitbucket.graphs.recent.ao.AoRecentlyPeople.VIEWER_ID_COLUMN;

public class RecentlyPeopleDao extends AbstractAoDao {
    /**
     * Sets the size of the window read per viewer, and the count at which a new person pushes out
     * the oldest entry.
     */
    private static final int RECENTLY_PEOPLES_LIMIT = 10;

    public RecentlyPeopleDao(ActiveObjects ao) {
        super(ao);
    }

    /**
     * Returns person ids newest first, up to the limit, or an empty list when the viewer has no
     * rows.
     */
    public List<Integer> getPeopleIds(Integer userId) {
        final Query query = newQuery(VIEWER_ID_COLUMN, PEOPLE_ID_COLUMN, TIME_COLUMN)
                .where(VIEWER_ID_COLUMN + " = ?", userId)
                .order(TIME_COLUMN + " DESC")
                .limit(RECENTLY_PEOPLES_LIMIT);
        return Arrays.stream(ao.find(AoRecentlyPeople.class, query))
                .map(AoRecentlyPeople::getPeopleId)
                .collect(Collectors.toList());
    }

    public void addRecentlyPeople(Integer viewerId, Integer peopleId) {
        final Query query = newQuery(VIEWER_ID_COLUMN, PEOPLE_ID_COLUMN, TIME_COLUMN)
                .where(VIEWER_ID_COLUMN + " = ?", viewerId)
                .order(TIME_COLUMN + " DESC")
                .limit(RECENTLY_PEOPLES_LIMIT);
        // Reads the same newest-first window as getPeopleIds, so the last element is the oldest
        // entry the viewer sees.
        final List<AoRecentlyPeople> entities = Arrays.stream(ao.find(AoRecentlyPeople.class, query))
                .collect(Collectors.toList());
        // drop the earlier entry for this person, or else the oldest entry once the list is full
        final Optional<AoRecentlyPeople> earlier = entities.stream()
                .filter(e -> e.getPeopleId().compareTo(peopleId) == 0)
                .findFirst();
        earlier.ifPresent(ao::delete);

        // Only a new person on a full window removes an entry. For example, with ten rows and
        // person 5 not among them, the tenth and oldest row is deleted, and the create below
        // brings the count back to ten.
        if (!earlier.isPresent() && entities.size() == RECENTLY_PEOPLES_LIMIT) {
            ao.delete(getLast(entities));
        }
        // The current time makes the new row sort first on the next newest-first read.
        ao.create(AoRecentlyPeople.class,
                of(VIEWER_ID_COLUMN, viewerId,
                        PEOPLE_ID_COLUMN, peopleId,
                        TIME_COLUMN, System.currentTimeMillis()));
    }


}
