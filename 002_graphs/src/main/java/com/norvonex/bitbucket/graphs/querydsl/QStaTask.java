/*
 * Describes the sta_task table: a task's text and integer state, its author, its creation time,
 * and two id-and-type pairs named anchor and context. Only a primary key on id is declared. No
 * foreign keys are defined, so any join on anchor_id or context_id must be written as an explicit
 * condition in the query. Each constructor calls addMetadata after the fields exist, binding each
 * path to its column name, ordinal, JDBC type and size. Every one of the nine columns here is NOT
 * NULL.
 */
package com.norvonex.bitbucket.graphs.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;
import java.sql.Types;

/**
 * QStaTask is a Querydsl query type for QStaTask
 */
public class QStaTask extends RelationalPathBase<QStaTask> {

    private static final long serialVersionUID = 359971503;

    /**
     * Shared default alias; queries can use it directly, as in selectFrom(staTask).
     */
    public static final QStaTask staTask = new QStaTask("sta_task");

    /**
     * anchor_id is BIGINT and is stored next to the INTEGER anchor_type; context_id and
     * context_type follow the same layout.
     */
    public final NumberPath<Long> anchorId = createNumber("anchorId", Long.class);

    public final NumberPath<Integer> anchorType = createNumber("anchorType", Integer.class);

    /**
     * Integer-typed like the user_id columns elsewhere, while the task's own ids are Long.
     */
    public final NumberPath<Integer> authorId = createNumber("authorId", Integer.class);

    public final NumberPath<Long> contextId = createNumber("contextId", Long.class);

    public final NumberPath<Integer> contextType = createNumber("contextType", Integer.class);

    public final DateTimePath<java.sql.Timestamp> createdTimestamp = createDateTime("createdTimestamp", java.sql.Timestamp.class);

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final NumberPath<Integer> taskState = createNumber("taskState", Integer.class);

    /**
     * A StringPath over a NOT NULL LONGVARCHAR of size Integer.MAX_VALUE, so every insert must
     * supply text.
     */
    public final StringPath taskText = createString("taskText");

    public final com.querydsl.sql.PrimaryKey<QStaTask> primary = createPrimaryKey(id);

    public QStaTask(String variable) {
        super(QStaTask.class, PathMetadataFactory.forVariable(variable), "null", "sta_task");
        addMetadata();
    }

    public QStaTask(String variable, String schema, String table) {
        super(QStaTask.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QStaTask(String variable, String schema) {
        super(QStaTask.class, PathMetadataFactory.forVariable(variable), schema, "sta_task");
        addMetadata();
    }

    /**
     * Takes its type and metadata from an existing path, such as an alias, and still registers the
     * column metadata itself.
     */
    public QStaTask(Path<? extends QStaTask> path) {
        super(path.getType(), path.getMetadata(), "null", "sta_task");
        addMetadata();
    }

    public QStaTask(PathMetadata metadata) {
        super(QStaTask.class, metadata, "null", "sta_task");
        addMetadata();
    }

    /**
     * Ordinals run from 1 to 9 with id first, even though id is registered seventh here.
     */
    public void addMetadata() {
        addMetadata(anchorId, ColumnMetadata.named("anchor_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(anchorType, ColumnMetadata.named("anchor_type").withIndex(3).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(authorId, ColumnMetadata.named("author_id").withIndex(4).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(contextId, ColumnMetadata.named("context_id").withIndex(5).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(contextType, ColumnMetadata.named("context_type").withIndex(6).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(createdTimestamp, ColumnMetadata.named("created_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(19).notNull());
        addMetadata(id, ColumnMetadata.named("id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(taskState, ColumnMetadata.named("task_state").withIndex(8).ofType(Types.INTEGER).withSize(10).notNull());
        addMetadata(taskText, ColumnMetadata.named("task_text").withIndex(9).ofType(Types.LONGVARCHAR).withSize(2147483647).notNull());
    }

}
