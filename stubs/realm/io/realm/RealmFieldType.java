/*
 * Stand-in for Realm's RealmFieldType (see Realm.java): the kinds of field that the model classes
 * hold.
 */
package io.realm;

import java.util.Date;

public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING,
    DOUBLE,
    DATE,
    OBJECT;

    public static RealmFieldType of(Class<?> type) {
        if (type == int.class || type == long.class) { return INTEGER; }
        if (type == boolean.class) { return BOOLEAN; }
        if (type == String.class) { return STRING; }
        if (type == double.class || type == float.class) { return DOUBLE; }
        if (type == Date.class) { return DATE; }
        if (RealmObject.class.isAssignableFrom(type)) { return OBJECT; }
        throw new IllegalArgumentException("Unsupported field type: " + type.getName());
    }
}
