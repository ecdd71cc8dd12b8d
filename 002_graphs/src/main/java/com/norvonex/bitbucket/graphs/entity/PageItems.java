package com.norvonex.bitbucket.graphs.entity;

import com.atlassian.bitbucket.rest.util.RestPage;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Function;

/**
 * Page that puts one fixed item first, ahead of the items from a backing query.
 */
public class PageItems<T> {
    private PageRequest request;
    private PageRequest pageRequest;
    private List<T> values = Lists.newArrayList();

    /**
     * On the first page the initial item takes one slot. For example, start 0 limit 25 asks the
     * backing query for start 0 limit 24. Later pages move back one, so start 25 limit 25 becomes
     * start 24 limit 25.
     */
    public <E extends T> PageItems(PageRequest pageRequest, E initial) {
        this.pageRequest = pageRequest;
        if (pageRequest.getStart() == 0) {
            values.add(initial);
            request = PageUtils.newRequest(pageRequest.getStart(), pageRequest.getLimit() - 1);
        } else {
            request = PageUtils.newRequest(pageRequest.getStart() - 1, pageRequest.getLimit());
        }
    }

    public void add(Page<T> page) {
        values.addAll(Lists.newArrayList(page.getValues()));
    }

    public <S> RestPage<S> toRestPage(Function<T, S> transformer) {
        return new RestPage(PageUtils.createPage(values, pageRequest), transformer);
    }

    public PageRequest getRequest() {
        return request;
    }
}
