/*
 * Describes the sta_pull_request table: source and target branch names and full names, commit
 * hashes and repository ids, a title and a description, an integer pr_state, an integer
 * entity_version, a scoped_id and five timestamps. id is the primary key. An inverse foreign key
 * records that sta_pr_activity.pr_id references it, which lets activity rows be joined to their
 * request. The constructors differ only in how the alias, schema and table name are supplied. Each
 * ends by calling addMetadata, so every path is bound to its SQL column before any query uses it,
 * and columns registered without notNull are the nullable ones.
 */
package com.norvonex.bitbucket.graphs.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * QStaPullRequest is a Querydsl query type for QStaPullRequest
 */
public class QStaPullRequest extends RelationalPathBase<QStaPullRequest> {

    private static final long serialVersionUID = -28873696;

    /**
     * Default alias named after the table; comparing two rows in one query needs a second instance
     * built with another variable.
     */
    public static final QStaPullRequest staPullRequest = new QStaPullRequest("sta_pull_request");

    public final DateTimePath<java.sql.Timestamp> closedTimestamp = createDateTime("closedTimestamp", java.sql.Timestamp.class);

    public final DateTimePath<java.sql.Timestamp> createdTimestamp = createDateTime("createdTimestamp", java.sql.Timestamp.class);

    public final StringPath description = createString("description");

    public final NumberPath<Integer> entityVersion = createNumber("entityVersion", Integer.class);

    /**
     * from_branch_fqn and to_branch_fqn allow 1024 characters, while the matching from_branch_name
     * and to_branch_name allow 255.
     */
    public final StringPath fromBranchFqn = createString("fromBranchFqn");

    public final StringPath fromBranchName = createString("fromBranchName");

    /**
     * from_hash and to_hash are both NOT NULL VARCHAR(40).
     */
    public final StringPath fromHash = createString("fromHash");

    public final NumberPath<Integer> fromRepositoryId = createNumber("fromRepositoryId", Integer.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * locked_timestamp and closed_timestamp are the only nullable timestamps here; created,
     * updated and rescoped are all NOT NULL.
     */
    public final DateTimePath<java.sql.Timestamp> lockedTimestamp = createDateTime("lockedTimestamp", java.sql.Timestamp.class);

    public final NumberPath<Integer> prState = createNumber("prState", Integer.class);

    public final DateTimePath<java.sql.Timestamp> rescopedTimestamp = createDateTime("rescopedTimestamp", java.sql.Timestamp.class);

    /**
     * BIGINT like id, but it is a separate column with no key declared on it.
     */
    public final NumberPath<Long> scopedId = createNumber("scopedId", Long.class);

    public final StringPath title = createString("title");

    public final StringPath toBranchFqn = createString("toBranchFqn");

    public final StringPath toBranchName = createString("toBranchName");

    public final StringPath toHash = createString("toHash");

    public final NumberPath<Integer> toRepositoryId = createNumber("toRepositoryId", Integer.class);

    public final DateTimePath<java.sql.Timestamp> updatedTimestamp = createDateTime("updatedTimestamp", java.sql.Timestamp.class);

    public final com.querydsl.sql.PrimaryKey<QStaPullRequest> primary = createPrimaryKey(id);

    /**
     * Inverse side of QStaPrActivity.staPrActivityPrFk: pr_id there references id here.
     */
    public final com.querydsl.sql.ForeignKey<QStaPrActivity> _staPrActivityPrFk = createInvForeignKey(id, "pr_id");

    public QStaPullRequest(String variable) {
        super(QStaPullRequest.class, PathMetadataFactory.forVariable(variable), "null", "sta_pull_request");
        addMetadata();
    }

    public QStaPullRequest(String variable, String schema, String table) {
        // For a table that lives in a given schema or under another name; the table argument
        // replaces sta_pull_request in the rendered SQL.
        super(QStaPullRequest.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QStaPullRequest(String variable, String schema) {
        super(QStaPullRequest.class, PathMetadataFactory.forVariable(variable), schema, "sta_pull_request");
        addMetadata();
    }

    /**
     * Takes its type and metadata from an existing path, for example an alias built elsewhere, and
     * still registers the column metadata itself.
     */
    public QStaPullRequest(Path<? extends QStaPullRequest> path) {
        super(path.getType(), path.getMetadata(), "null", "sta_pull_request");
        addMetadata();
    }

    public QStaPullRequest(PathMetadata metadata) {
        super(QStaPullRequest.class, metadata, "null", "sta_pull_request");
        addMetadata();
    }

    /**
     * Calls are ordered alphabetically by field, while the SQL ordinal comes from withIndex: id is
     * registered ninth but has index 1.
     */
    public void addMetadata() {
        addMetadata(closedTimestamp, ColumnMetadata.named("closed_timestamp").withIndex(19).ofType(Types.TIMESTAMP).withSize(19));
        addMetadata(createdTimestamp, ColumnMetadata.named("created_timestamp").withIndex(5).ofType(Types.TIMESTAMP).withSize(19).notNull());
        // Size 2147483647 is Integer.MAX_VALUE, marking description as an unbounded LONGVARCHAR;
        // it is also nullable, unlike title.
        addMetadata(description, ColumnMetadata.named("description").withIndex(16).ofType(Types.LONGVARCHAR).withSize(2147483647));
        addMetadata(entityVersion, ColumnMetadata.named("entity_version").withIndex(2).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(fromBranchFqn, ColumnMetadata.named("from_branch_fqn").withIndex(9).ofType(Types.VARCHAR).withSize(1024).notNull());
        addMetadata(fromBranchName, ColumnMetadata.named("from_branch_name").withIndex(11).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(fromHash, ColumnMetadata.named("from_hash").withIndex(13).ofType(Types.VARCHAR).withSize(40).notNull());
        addMetadata(fromRepositoryId, ColumnMetadata.named("from_repository_id").withIndex(7).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(id, ColumnMetadata.named("id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(lockedTimestamp, ColumnMetadata.named("locked_timestamp").withIndex(17).ofType(Types.TIMESTAMP).withSize(19));
        addMetadata(prState, ColumnMetadata.named("pr_state").withIndex(4).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(rescopedTimestamp, ColumnMetadata.named("rescoped_timestamp").withIndex(18).ofType(Types.TIMESTAMP).withSize(19).notNull());
        addMetadata(scopedId, ColumnMetadata.named("scoped_id").withIndex(3).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(title, ColumnMetadata.named("title").withIndex(15).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(toBranchFqn, ColumnMetadata.named("to_branch_fqn").withIndex(10).ofType(Types.VARCHAR).withSize(1024).notNull());
        addMetadata(toBranchName, ColumnMetadata.named("to_branch_name").withIndex(12).ofType(Types.VARCHAR).withSize(255).notNull());
        addMetadata(toHash, ColumnMetadata.named("to_hash").withIndex(14).ofType(Types.VARCHAR).withSize(40).notNull());
        addMetadata(toRepositoryId, ColumnMetadata.named("to_repository_id").withIndex(8).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(updatedTimestamp, ColumnMetadata.named("updated_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(19).notNull());
    }

}
