/*
 * Looks up and upserts rows of the property table by the triple of key type id, key and property
 * name id.
 */
package com.norvonex.bitbucket.graphs.settings.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.ao.AbstractAoDao;
import com.atlassian.bitbucket.ao.AoUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.settings.PropertyKeyType;
import com.norvonex.bitbucket.graphs.settings.PropertyName;

import net.java.ao.Query;

public class GraphsSettingsDao extends AbstractAoDao {

    public GraphsSettingsDao(ActiveObjects ao) {
        super(ao);
    }

    public AoPropertyEntity getProperty(PropertyKeyType keyType, Integer key, PropertyName name) {
        // The query is limited to one row; if a triple has duplicates, the database decides which
        // one is returned.
        Query query = AoUtils.newQuery(AoPropertyEntity.KEY_TYPE_COLUMN, AoPropertyEntity.KEY_COLUMN, AoPropertyEntity.NAME_COLUMN, AoPropertyEntity.VALUE_COLUMN)
                .where(AoPropertyEntity.KEY_TYPE_COLUMN + " = ? AND " + AoPropertyEntity.KEY_COLUMN + " = ? AND " + AoPropertyEntity.NAME_COLUMN + " = ?", keyType.getId(), key, name.getId())
                .limit(1);

        // Returns null when no row matches.
        return Iterables.getFirst(Lists.newArrayList(ao.find(AoPropertyEntity.class, query)), null);
    }

    public void setProperty(PropertyKeyType keyType, Integer key, PropertyName name, String value) {
        AoPropertyEntity entity = getProperty(keyType, key, name);

        // A missing row is created with only the three key columns. The value is then set and
        // saved the same way for new and existing rows, so one call covers both insert and update.
        if (entity == null) {

            entity = ao.create(
                    AoPropertyEntity.class,
                    ImmutableMap.of(AoPropertyEntity.KEY_TYPE_COLUMN, keyType.getId(), AoPropertyEntity.KEY_COLUMN, key, AoPropertyEntity.NAME_COLUMN, name.getId())
            );
        }

        entity.setValue(value);
        entity.save();
    }

}
