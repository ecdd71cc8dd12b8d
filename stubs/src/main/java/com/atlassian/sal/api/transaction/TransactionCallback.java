// Stand-in for the host's API.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}
