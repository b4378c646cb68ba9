/*
 * Stand-in for the base class of Realm's field descriptors (see io/realm/Realm.java): a dotted
 * field path, resolved by the subclass into the column of each of its fields.
 */
package io.realm.internal.s;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class c {

    private final String fieldDescription;
    private final Set<RealmFieldType> linkTypes;
    private long[] columnIndices;

    /** The types of field that a path may go through; finalTypes is not checked here. */
    protected c(String fieldDescription, Set<RealmFieldType> linkTypes, Set<RealmFieldType> finalTypes) {
        this.fieldDescription = fieldDescription;
        this.linkTypes = linkTypes;
    }

    /** The descriptor of a field path in a table, going through link fields. */
    public static c of(Table table, String fieldDescription) {
        return new b_2(table, fieldDescription, EnumSet.of(RealmFieldType.OBJECT), null);
    }

    /** Resolves the path on first use; an empty or unknown field throws. */
    public long[] getColumnIndices() {
        if (columnIndices == null) {
            a(Arrays.asList(fieldDescription.split("\\.", -1)));
        }
        return columnIndices;
    }

    protected abstract void a(List<String> items);

    /** Checks that the path may go through a field of this type. */
    protected void l(String tableName, String fieldName, RealmFieldType fieldType) {
        if (!linkTypes.contains(fieldType)) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Invalid query: field '%s' in table '%s' is of type '%s', not a link.",
                    fieldName, tableName, fieldType));
        }
    }

    /** Keeps the resolved path. */
    protected void j(String tableName, String fieldName, RealmFieldType fieldType,
                     long[] columnIndices, long[] tablePointers) {
        this.columnIndices = columnIndices;
    }
}
