/*
 * Active Objects table holding one string value per key type, key id and property name, with all
 * three indexed; the column constants name them in queries and create maps.
 */
package com.norvonex.bitbucket.graphs.settings.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("GRAPHS_PROPERTIES")
public interface AoPropertyEntity extends Entity {
    String KEY_TYPE_COLUMN = "KEY_TYPE";
    String KEY_COLUMN = "KEY";
    String NAME_COLUMN = "NAME";
    String VALUE_COLUMN = "VALUE";

    @Indexed
    Integer getKeyType();
    void setKeyType(Integer type);

    @Indexed
    Integer getKey();
    void setKey(Integer key);

    @Indexed
    Integer getName();
    void setName(Integer name);

    String getValue();
    void setValue(String value);
}
