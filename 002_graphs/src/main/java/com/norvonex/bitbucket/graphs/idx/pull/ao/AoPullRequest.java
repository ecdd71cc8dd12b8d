/*
 * Active Objects entity for one indexed pull request, stored in the GRAPHS_PULL_REQUESTS table.
 * Each getter and setter pair maps to one column, and the constants spell out those column names
 * so that raw SQL and map-based creates in the DAO can address them. The indexed columns are the
 * ones the DAO filters or sorts on: repositories, branches, dates, state, author and pull request
 * id.
 */
package com.norvonex.bitbucket.graphs.idx.pull.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Interface for Pull Request entities in Active Objects.
 */
@Table("GRAPHS_PULL_REQUESTS")
public interface AoPullRequest extends Entity {

    /**
     * These names must match the columns that Active Objects derives from the getters, such as
     * getRepositoryFromId becoming REPOSITORY_FROM_ID. ID is the primary key inherited from
     * Entity. The DAO builds its where clauses and its create map from these strings, so renaming
     * a getter without updating its constant breaks those queries.
     */
    String ID_COLUMN = "ID";
    String REPO_FROM_ID_COLUMN = "REPOSITORY_FROM_ID";
    String REPO_TO_ID_COLUMN = "REPOSITORY_TO_ID";
    String PR_ID_COLUMN = "PR_ID";
    String REVIEWERS_COLUMN = "REVIEWERS_IDS";
    String DATE_CREATED_COLUMN = "DATE_CREATED";
    String DATE_UPDATED_COLUMN = "DATE_UPDATED";
    String AUTHOR_COLUMN = "AUTHOR_ID";
    String FROM_BRANCH_COLUMN = "FROM_BRANCH_ID";
    String TO_BRANCH_COLUMN = "TO_BRANCH_ID";
    String STATE_ID_COLUMN = "STATE_ID";


    @Indexed
    Integer getRepositoryFromId();

    void setRepositoryFromId(Integer id);

    @Indexed
    Integer getRepositoryToId();

    void setRepositoryToId(Integer id);

    /**
     * Holds all reviewer ids as one string built by AoUtils.reviewersIds. The column is capped at
     * 450 characters.
     */
    @StringLength(450)
    String getReviewersIds();

    void setReviewersIds(String reviewersIds);

    @Indexed
    Long getDateCreated();

    void setDateCreated(Long dateCreated);

    @Indexed
    Long getDateUpdated();

    void setDateUpdated(Long dateUpdated);

    @Indexed
    String getFromBranchId();

    void setFromBranchId(String fromBranchId);

    @Indexed
    String getToBranchId();

    void setToBranchId(String toBranchId);

    @Indexed
    Integer getStateId();

    void setStateId(Integer stateId);

    @Indexed
    Integer getAuthorId();

    void setAuthorId(Integer authorId);

    /**
     * The pull request id alone does not identify a row. The DAO always pairs it with the target
     * repository id when it looks up or deletes a row.
     */
    @Indexed
    Long getPrId();

    void setPrId(Long prId);
}
