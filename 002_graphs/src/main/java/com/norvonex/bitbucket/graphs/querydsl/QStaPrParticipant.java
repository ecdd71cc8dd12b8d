/*
 * Describes the sta_pr_participant table, whose rows tie an integer user_id to a pr_id. Each row
 * carries a required integer pr_role, an optional integer participant_status and an optional
 * last_reviewed_commit string. Its own id is the primary key. pr_id is a foreign key to
 * sta_pull_request.id, while user_id is a plain integer with no key declared here. As in the other
 * table types, each constructor calls addMetadata after the fields are initialized, so the column
 * names, ordinals, types and nullability are in place before the instance is used in a query.
 */
package com.norvonex.bitbucket.graphs.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QStaPrParticipant is a Querydsl query type for QStaPrParticipant
 */
public class QStaPrParticipant extends RelationalPathBase<QStaPrParticipant> {

    private static final long serialVersionUID = -2081833497;

    /**
     * Default alias named after the table; it is the instance most queries use directly.
     */
    public static final QStaPrParticipant staPrParticipant = new QStaPrParticipant("sta_pr_participant");

    public final NumberPath<Long> id = createNumber("id", Long.class);

    /**
     * VARCHAR(40) and nullable, the same width as the from_hash and to_hash columns of
     * sta_pull_request.
     */
    public final StringPath lastReviewedCommit = createString("lastReviewedCommit");

    /**
     * Nullable, unlike pr_role, so code reading it must handle null.
     */
    public final NumberPath<Integer> participantStatus = createNumber("participantStatus", Integer.class);

    public final NumberPath<Long> prId = createNumber("prId", Long.class);

    public final NumberPath<Integer> prRole = createNumber("prRole", Integer.class);

    /**
     * Integer, while the ids in this table are Long; comparisons with other user_id columns stay
     * Integer-typed.
     */
    public final NumberPath<Integer> userId = createNumber("userId", Integer.class);

    public final com.querydsl.sql.PrimaryKey<QStaPrParticipant> primary = createPrimaryKey(id);

    /**
     * Only this direction of the link is declared here; a join from sta_pull_request to its
     * participants uses this key or an explicit condition on pr_id.
     */
    public final com.querydsl.sql.ForeignKey<QStaPullRequest> staPrParticipantPrFk = createForeignKey(prId, "id");

    public QStaPrParticipant(String variable) {
        super(QStaPrParticipant.class, PathMetadataFactory.forVariable(variable), "null", "sta_pr_participant");
        addMetadata();
    }

    public QStaPrParticipant(String variable, String schema, String table) {
        super(QStaPrParticipant.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QStaPrParticipant(String variable, String schema) {
        super(QStaPrParticipant.class, PathMetadataFactory.forVariable(variable), schema, "sta_pr_participant");
        addMetadata();
    }

    public QStaPrParticipant(Path<? extends QStaPrParticipant> path) {
        super(path.getType(), path.getMetadata(), "null", "sta_pr_participant");
        addMetadata();
    }

    public QStaPrParticipant(PathMetadata metadata) {
        super(QStaPrParticipant.class, metadata, "null", "sta_pr_participant");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(id, ColumnMetadata.named("id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        // Registered without notNull, so the column is treated as nullable; participant_status
        // below is registered the same way.
        addMetadata(lastReviewedCommit, ColumnMetadata.named("last_reviewed_commit").withIndex(6).ofType(Types.VARCHAR).withSize(40));
        addMetadata(participantStatus, ColumnMetadata.named("participant_status").withIndex(5).ofType(Types.INTEGER).withSize(10));
        addMetadata(prId, ColumnMetadata.named("pr_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(prRole, ColumnMetadata.named("pr_role").withIndex(3).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(userId, ColumnMetadata.named("user_id").withIndex(4).ofType(Types.INTEGER).withSize(10).notNull());
    }

}
