/*
 * Describes the sta_activity table to Querydsl SQL, so queries can refer to its four columns
 * through typed paths instead of raw SQL strings. Each constructor passes an alias and a table
 * name to the base class, then calls addMetadata, which binds every path field to its SQL column
 * name, ordinal, JDBC type, size and NOT NULL flag. id is the primary key. An inverse key records
 * that sta_pr_activity.activity_id points at this id, so a join with QStaPrActivity can be written
 * through that key.
 */
package com.norvonex.bitbucket.graphs.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * QStaActivity is a Querydsl query type for QStaActivity
 */
public class QStaActivity extends RelationalPathBase<QStaActivity> {

    private static final long serialVersionUID = 940561209;

    /**
     * Shared default instance whose alias equals the table name; a second instance with another
     * variable is needed to join the table to itself.
     */
    public static final QStaActivity staActivity = new QStaActivity("sta_activity");

    public final NumberPath<Integer> activityType = createNumber("activityType", Integer.class);

    public final DateTimePath<java.sql.Timestamp> createdTimestamp = createDateTime("createdTimestamp", java.sql.Timestamp.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Integer> userId = createNumber("userId", Integer.class);

    public final com.querydsl.sql.PrimaryKey<QStaActivity> primary = createPrimaryKey(id);

    /**
     * Inverse key: the activity_id column of sta_pr_activity references this table's id, mirroring
     * staPrActivityIdFk on QStaPrActivity.
     */
    public final com.querydsl.sql.ForeignKey<QStaPrActivity> _staPrActivityIdFk = createInvForeignKey(id, "activity_id");

    public QStaActivity(String variable) {
        super(QStaActivity.class, PathMetadataFactory.forVariable(variable), "null", "sta_activity");
        // Runs in the constructor body, after the field initializers, so every path it registers
        // is already non-null.
        addMetadata();
    }

    public QStaActivity(String variable, String schema, String table) {
        super(QStaActivity.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QStaActivity(String variable, String schema) {
        super(QStaActivity.class, PathMetadataFactory.forVariable(variable), schema, "sta_activity");
        addMetadata();
    }

    public QStaActivity(Path<? extends QStaActivity> path) {
        super(path.getType(), path.getMetadata(), "null", "sta_activity");
        addMetadata();
    }

    public QStaActivity(PathMetadata metadata) {
        super(QStaActivity.class, metadata, "null", "sta_activity");
        addMetadata();
    }

    public void addMetadata() {
        // Column ordinals come from withIndex, not from call order: id is registered third but is
        // column 1.
        addMetadata(activityType, ColumnMetadata.named("activity_type").withIndex(2).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(createdTimestamp, ColumnMetadata.named("created_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(19).notNull());
        addMetadata(id, ColumnMetadata.named("id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(userId, ColumnMetadata.named("user_id").withIndex(4).ofType(Types.INTEGER).withSize(10).notNull());
    }

}
