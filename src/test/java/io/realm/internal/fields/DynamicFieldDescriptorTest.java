/*
 * Tests how dotted field paths for queries are resolved. A path becomes one column index per step
 * through linked tables. Empty segments, unknown fields and paths that go on past a non-link field
 * are rejected with IllegalArgumentException and exact messages. A second test expects the same
 * kind of rejection from a query on the app's PhotoRecord model.
 */
package io.realm.internal.fields;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import eu.jalsavex.sosdahfotoapp.models.PhotoRecord;

import io.realm.Realm;
import io.realm.RealmFieldType;
import io.realm.RealmObject;
import io.realm.internal.Table;

import java.util.EnumSet;

import org.junit.Test;

public class DynamicFieldDescriptorTest {

    /**
     * These are minimal linked models: Photo links to Truck and each has a single public field, so
     * each field is column 0 of its table.
     */
    public static class Truck extends RealmObject {
        public String number;
    }

    public static class Photo extends RealmObject {
        public Truck truck;
    }

    /**
     * Resolves the path against Photo's table and returns its column indices, one per segment.
     */
    private static long[] resolve(String path) {
        Table table = new Table(Photo.class);
        return new DynamicFieldDescriptor(table, path, EnumSet.of(RealmFieldType.OBJECT), null).getColumnIndices();
    }

    /**
     * Passes only if resolving throws IllegalArgumentException with exactly this message.
     * fail(path) throws an AssertionError, which the catch does not take, and names the path that
     * was wrongly accepted.
     */
    private static void assertRejected(String path, String message) {
        try {
            resolve(path);
            fail(path);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void resolvesAPathThroughLinkedTablesAndRejectsEmptyOrUnknownFields() {
        // truck is column 0 of Photo and number is column 0 of Truck, giving {0, 0}. An empty path
        // and a doubled period both count as an empty field.
        assertArrayEquals(new long[] {0, 0}, resolve("truck.number"));
        assertRejected("truck..number", "Invalid query: Field descriptor contains an empty field."
                + "  A field description may not begin with or contain adjacent periods ('.').");
        assertRejected("", "Invalid query: Field descriptor contains an empty field."
                + "  A field description may not begin with or contain adjacent periods ('.').");
        assertRejected("truck.plate", "Invalid query: field 'plate' not found in table 'Truck'.");
        // number is a STRING field, so nothing may follow it in a path.
        assertRejected("truck.number.length", "Invalid query: field 'number' in table 'Truck' is of type 'STRING', not a link.");
    }

    @Test
    public void theStoreRejectsAFieldThatTheModelDoesNotHave() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The error must come from equalTo itself, before any findAll, since the fail() right
            // after it must not be reached.
            realm.where(PhotoRecord.class).equalTo("isUploaded", Boolean.FALSE);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid query: field 'isUploaded' not found in table 'PhotoRecord'.", e.getMessage());
        }
    }
}
