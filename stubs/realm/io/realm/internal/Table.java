/*
 * Stand-in for Realm's Table (see io/realm/Realm.java): the columns of a model class, one for each
 * of its public instance fields.
 */
package io.realm.internal;

import io.realm.RealmFieldType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Table {

    private final Class<?> clazz;
    private final List<Field> columns = new ArrayList<>();

    public Table(Class<?> clazz) {
        this.clazz = clazz;
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                columns.add(field);
            }
        }
    }

    /** The table's name. */
    public String getClassName() {
        return clazz.getSimpleName();
    }

    /** The column of a field, or -1 when the table has no such field. */
    public long getColumnKey(String fieldName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /** The type of a column. */
    public RealmFieldType getColumnType(long columnIndex) {
        return RealmFieldType.of(columns.get((int) columnIndex).getType());
    }

    /** The table that a link column points to. */
    public Table getLinkTarget(long columnIndex) {
        return new Table(columns.get((int) columnIndex).getType());
    }

    /** Follows the columns of a resolved path from an object; a missing link gives null. */
    public Object getValue(Object object, long[] columnIndices) {
        Object value = object;
        Table table = this;
        for (int i = 0; i < columnIndices.length; i++) {
            if (value == null) {
                return null;
            }
            try {
                value = table.columns.get((int) columnIndices[i]).get(value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (i < columnIndices.length - 1) {
                table = table.getLinkTarget(columnIndices[i]);
            }
        }
        return value;
    }
}
