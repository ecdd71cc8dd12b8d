/*
 * Maps repositories to their integer ids in list order, keeping duplicates, giving the id lists
 * that the QueryProviderUtil builders take.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.repository.Repository;

import java.util.List;
import java.util.stream.Collectors;

public class RepositoryUtils {

    private RepositoryUtils() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    public static List<Integer> toIds(List<Repository> repositories) {
        return repositories.stream().map(Repository::getId).collect(Collectors.toList());
    }

}
