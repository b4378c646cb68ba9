/*
 * Stand-in for the base class of Realm's field descriptors (see io/realm/Realm.java): a dotted
 * field path, resolved by the subclass into the column of each of its fields.
 */
package io.realm.internal.fields;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class FieldDescriptor {

    private final String fieldDescription;
    private final Set<RealmFieldType> linkTypes;
    private long[] columnIndices;

    /** The types of field that a path may go through; finalTypes is not checked here. */
    protected FieldDescriptor(String fieldDescription, Set<RealmFieldType> linkTypes, Set<RealmFieldType> finalTypes) {
        this.fieldDescription = fieldDescription;
        this.linkTypes = linkTypes;
    }

    /** The descriptor of a field path in a table, going through link fields. */
    public static FieldDescriptor of(Table table, String fieldDescription) {
        return new DynamicFieldDescriptor(table, fieldDescription, EnumSet.of(RealmFieldType.OBJECT), null);
    }

    /** Resolves the path on first use; an empty or unknown field throws. */
    public long[] getColumnIndices() {
        if (columnIndices == null) {
            compileFieldDescription(Arrays.asList(fieldDescription.split("\\.", -1)));
        }
        return columnIndices;
    }

    protected abstract void compileFieldDescription(List<String> items);

    /** Checks that the path may go through a field of this type. */
    protected void verifyInternalColumnType(String tableName, String fieldName, RealmFieldType fieldType) {
        if (!linkTypes.contains(fieldType)) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Invalid query: field '%s' in table '%s' is of type '%s', not a link.",
                    fieldName, tableName, fieldType));
        }
    }

    /** Keeps the resolved path. */
    protected void setCompilationResults(String tableName, String fieldName, RealmFieldType fieldType,
                                         long[] columnIndices, long[] tablePointers) {
        this.columnIndices = columnIndices;
    }
}
