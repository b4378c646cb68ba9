package io.realm.internal.fields;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.List;
import java.util.Locale;
import java.util.Set;

class DynamicFieldDescriptor extends FieldDescriptor {

    private final Table table;

    DynamicFieldDescriptor(Table table, String className, Set<RealmFieldType> allowedTopLevelTypes,
        Set<RealmFieldType> allowedPrimitiveValuesListTypes) {
        super(className, allowedTopLevelTypes, allowedPrimitiveValuesListTypes);
        this.table = table;
    }

    /**
     * Resolves a field path one segment at a time, starting from its table; each segment must name a
     * column of the current table.
     */
    @Override
    protected void compileFieldDescription(List<String> items) {
        final int numberOfFields = items.size();
        long columnIndices[] = new long[numberOfFields];

        String fieldName = null;
        Table currTable = table;
        String tableName = null;
        RealmFieldType fieldType = null;
        for (int i = 0; i < numberOfFields; i++) {
            fieldName = items.get(i);
            if (fieldName == null || fieldName.length() <= 0) {
                throw new IllegalArgumentException("Invalid query: Field descriptor contains an empty field." +
                        "  A field description may not begin with or contain adjacent periods ('.').");
            }

            tableName = currTable.getClassName();
            long columnIndex = currTable.getColumnKey(fieldName);
            if (columnIndex < 0) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Invalid query: field '%s' not found in table '%s'.", fieldName, tableName));
            }

            fieldType = currTable.getColumnType(columnIndex);
            // Every field but the last is checked and followed to its target table
            if (i < numberOfFields - 1) {
                // We do not validate the last field because it can be anything
                verifyInternalColumnType(tableName, fieldName, fieldType);
                // Example: ["owner", "name"] finds owner in the table, then name in owner's target table;
                // columnIndices holds both.
                currTable = currTable.getLinkTarget(columnIndex);
            }
            columnIndices[i] = columnIndex;
        }

        // An empty list leaves tableName, fieldName and fieldType null and both arrays empty; the
        // second array is all zeros.
        setCompilationResults(tableName, fieldName, fieldType, columnIndices, new long[columnIndices.length]);
    }


}
