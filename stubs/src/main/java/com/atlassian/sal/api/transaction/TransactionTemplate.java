// Stand-in for the host's API.
package com.atlassian.sal.api.transaction;

/**
 * Runs a callback in a database transaction and gives back its result.
 */
public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
