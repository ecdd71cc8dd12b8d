package com.norvonex.bitbucket.graphs.idx.commits.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One indexed commit of one repository. The same hash is stored once per repository that holds
 * it, so forks repeat the rows of their origin.
 */
@Table("GRAPHS_COMMITS")
public interface AoCommit extends Entity {

    /**
     * Queries select and filter by these column names, so they must stay in step with the getters
     * below.
     */
    String ID_COLUMN = "ID";
    String REPOSITORY_ID_COLUMN = "REPOSITORY_ID";
    String HASH_ID_COLUMN = "HASH_ID";
    String PARENT_HASH_IDS_COLUMN = "PARENT_HASH_IDS";
    String DATE_COLUMN = "DATE";
    String CONTRIBUTOR_ID_COLUMN = "CONTRIBUTOR_ID";
    String LINES_ADDED_COLUMN = "LINES_ADDED";
    String LINES_DELETED_COLUMN = "LINES_DELETED";

    @Indexed
    Integer getRepositoryId();

    void setRepositoryId(Integer repositoryId);

    @Indexed
    String getHashId();

    void setHashId(String hashId);

    /**
     * Parent hashes joined by "_", as CommitsUtil.parents builds them. An octopus merge can have
     * any number of parents, so the length is not bounded.
     */
    @StringLength(StringLength.UNLIMITED)
    String getParentHashIds();

    void setParentHashIds(String parentHashIds);

    /**
     * Author time in epoch milliseconds.
     */
    @Indexed
    Long getDate();

    void setDate(Long date);

    @Indexed
    Integer getContributorId();

    void setContributorId(Integer contributorId);

    Integer getLinesAdded();

    void setLinesAdded(Integer linesAdded);

    Integer getLinesDeleted();

    void setLinesDeleted(Integer linesDeleted);
}
