/*
 * Describes the sta_pr_activity table, whose rows link a row of sta_activity to a row of
 * sta_pull_request and carry an integer pr_action. Its primary key is activity_id itself, so an
 * activity can appear here at most once, and that same column is a foreign key to sta_activity.id.
 * A second foreign key ties pr_id to sta_pull_request.id. The constructors call addMetadata to
 * attach column names, ordinals, types and NOT NULL flags to the path fields.
 */
package com.norvonex.bitbucket.graphs.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QStaPrActivity is a Querydsl query type for QStaPrActivity
 */
public class QStaPrActivity extends RelationalPathBase<QStaPrActivity> {

    private static final long serialVersionUID = -2129805093;

    public static final QStaPrActivity staPrActivity = new QStaPrActivity("sta_pr_activity");

    public final NumberPath<Long> activityId = createNumber("activityId", Long.class);

    public final NumberPath<Integer> prAction = createNumber("prAction", Integer.class);

    public final NumberPath<Long> prId = createNumber("prId", Long.class);

    /**
     * Using activity_id as the key makes each row a one-to-one extension of a sta_activity row
     * rather than a row with its own id.
     */
    public final com.querydsl.sql.PrimaryKey<QStaPrActivity> primary = createPrimaryKey(activityId);

    /**
     * Counterpart of QStaActivity._staPrActivityIdFk; activity_id must match an existing
     * sta_activity.id.
     */
    public final com.querydsl.sql.ForeignKey<QStaActivity> staPrActivityIdFk = createForeignKey(activityId, "id");

    /**
     * Counterpart of QStaPullRequest._staPrActivityPrFk; pr_id must match an existing
     * sta_pull_request.id.
     */
    public final com.querydsl.sql.ForeignKey<QStaPullRequest> staPrActivityPrFk = createForeignKey(prId, "id");

    public QStaPrActivity(String variable) {
        super(QStaPrActivity.class, PathMetadataFactory.forVariable(variable), "null", "sta_pr_activity");
        addMetadata();
    }

    public QStaPrActivity(String variable, String schema, String table) {
        super(QStaPrActivity.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QStaPrActivity(String variable, String schema) {
        super(QStaPrActivity.class, PathMetadataFactory.forVariable(variable), schema, "sta_pr_activity");
        addMetadata();
    }

    public QStaPrActivity(Path<? extends QStaPrActivity> path) {
        super(path.getType(), path.getMetadata(), "null", "sta_pr_activity");
        addMetadata();
    }

    public QStaPrActivity(PathMetadata metadata) {
        super(QStaPrActivity.class, metadata, "null", "sta_pr_activity");
        addMetadata();
    }

    public void addMetadata() {
        // All three columns are NOT NULL, and ordinals follow withIndex: pr_id is column 2
        // although it is registered last.
        addMetadata(activityId, ColumnMetadata.named("activity_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(prAction, ColumnMetadata.named("pr_action").withIndex(3).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(prId, ColumnMetadata.named("pr_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
    }

}
