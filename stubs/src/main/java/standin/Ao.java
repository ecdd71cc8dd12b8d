// Stand-in host: ActiveObjects for one plug-in, handing on to activeobjects-core's EntityManager over the host's H2 database.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.spi.DatabaseType;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import net.java.ao.DBParam;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

public class Ao implements ActiveObjects {
    private final EntityManager entityManager;

    public Ao(DataSource dataSource, String pluginKey) {
        // The prefix is AO_, then the low 24 bits of the plug-in key's String.hashCode as six
        // upper-case hex digits, then an underscore. The real host derives this prefix with its
        // own digest of the key, so the table names here can differ from the ones it would create.
        String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        // The proxy swallows dispose, so when the EntityManager disposes its H2 provider, the
        // host's shared DataSource stays open. Every other call goes to the DataSource unchanged.
        DisposableDataSource disposable = (DisposableDataSource) Proxy.newProxyInstance(
                DisposableDataSource.class.getClassLoader(), new Class<?>[]{DisposableDataSource.class},
                (proxy, method, args) -> method.getName().equals("dispose") ? null : method.invoke(dataSource, args));
        NameConverters converters = new NameConverters() {
            private final TableNameConverter tables = new AtlassianTableNameConverter(name -> prefix + name);
            private final FieldNameConverter fields = new AtlassianFieldNameConverter();

            public TableNameConverter getTableNameConverter() { return tables; }
            public FieldNameConverter getFieldNameConverter() { return fields; }
            public SequenceNameConverter getSequenceNameConverter() { return new AtlassianSequenceNameConverter(); }
            public TriggerNameConverter getTriggerNameConverter() { return new AtlassianTriggerNameConverter(); }
            public IndexNameConverter getIndexNameConverter() { return new AtlassianIndexNameConverter(); }
            public UniqueNameConverter getUniqueNameConverter() { return new AtlassianUniqueNameConverter(); }
        };
        this.entityManager = new EntityManager(new H2DatabaseProvider(disposable), new EntityManagerConfiguration() {
            public boolean useWeakCache() { return true; }
            public NameConverters getNameConverters() { return converters; }
            // Only this plug-in's tables: a destructive migration must leave the host's and other plug-ins' tables alone.
            public SchemaConfiguration getSchemaConfiguration() { return (table, caseSensitive) -> table.toUpperCase().startsWith(prefix); }
            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        });
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        run(() -> { entityManager.migrate(entities); return null; });
    }

    @Override
    @SafeVarargs
    public final void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
        run(() -> { entityManager.migrateDestructively(entities); return null; });
    }

    @Override
    public void flushAll() {
        entityManager.flushAll();
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return run(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return run(() -> entityManager.create(type, params));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        return run(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        run(() -> { entityManager.delete(entities); return null; });
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return run(() -> entityManager.deleteWithSQL(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return run(() -> entityManager.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return run(() -> entityManager.find(type, query));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        run(() -> { entityManager.stream(type, callback); return null; });
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        run(() -> { entityManager.stream(type, query, callback); return null; });
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return run(() -> entityManager.count(type, query));
    }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        return () -> DatabaseType.H2;
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    /**
     * Here a SQLException comes out as IllegalStateException. The real ActiveObjects throws its
     * own ActiveObjectsSqlException, so code that catches that type will not see these failures.
     */
    private static <T> T run(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
