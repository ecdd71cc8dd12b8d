// Stand-in for the host's API.
package com.atlassian.bitbucket.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Base of the plug-ins' data access objects.
 */
public abstract class AbstractAoDao {
    protected final ActiveObjects ao;

    protected AbstractAoDao(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Reads the page the request asks for. The query reads one extra row; when it comes back, the
     * page is not the last one and the extra row is dropped.
     */
    protected <T extends RawEntity<K>, K> Page<T> pageQuery(Class<T> type, Query query, PageRequest pageRequest) {
        List<T> rows = Arrays.asList(ao.find(type, AoUtils.restrict(query, pageRequest)));
        boolean isLastPage = rows.size() <= pageRequest.getLimit();
        return PageUtils.createPage(isLastPage ? rows : rows.subList(0, pageRequest.getLimit()), isLastPage, pageRequest);
    }
}
