/*
 * Returns the people a viewer recently looked at, as contributor entities, and records new views.
 * It reads person ids from RecentlyPeopleDao, which come back newest first. It loads those users
 * through UserService, puts them back in the DAO's order, and maps each one through UserHelper.
 * Recording a view passes both user ids straight to the DAO.
 */
package com.norvonex.bitbucket.graphs.recent;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.entity.contributors.repository.ContributorAuthorEntity;
import com.norvonex.bitbucket.graphs.manager.UserHelper;
import com.norvonex.bitbucket.graphs.recent.ao.RecentlyPeopleDao;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class RecentlyPeopleService {

    private RecentlyPeopleDao dao;
    private UserService userService;
    private UserHelper userHelper;

    public RecentlyPeopleService(RecentlyPeopleDao dao, UserService userService, UserHelper userHelper) {
        this.dao = dao;
        this.userService = userService;
        this.userHelper = userHelper;
    }

    public List<ContributorAuthorEntity> getViewedPeople(ApplicationUser viewer) {
        List<Integer> ids = dao.getPeopleIds(viewer.getId());
        // An empty id list returns at once, with no UserService call. The HashSet loses the DAO's
        // order, so the users are sorted by their index in ids to get it back: ids [7, 3, 9] give
        // users 7, 3, 9. Ids with no returned user are left out.
        return ids.isEmpty() ? Collections.emptyList()
                : userService.getUsersById(Sets.newHashSet(ids))
                .stream()
                .sorted(Comparator.comparingInt(user -> ids.indexOf(user.getId())))
                .map(user -> new ContributorAuthorEntity(userHelper.toContributor(user)))
                .collect(Collectors.toList());
    }

    public void addRecentlyPeople(ApplicationUser viewer, ApplicationUser people) {
        dao.addRecentlyPeople(viewer.getId(), people.getId());
    }
}
