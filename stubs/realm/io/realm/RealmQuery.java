/*
 * Stand-in for Realm's RealmQuery (see Realm.java). Conditions are ANDed, or() starts an
 * alternative, and a group counts as one condition of the group around it. Field names are
 * resolved through io.realm.internal.fields, so an empty or unknown field fails as in Realm.
 */
package io.realm;

import io.realm.internal.Table;
import io.realm.internal.fields.FieldDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final Table table;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<E> order = null;

    /** Alternatives, each a list of conditions that must all hold. */
    private static class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object object) {
            return alternatives.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(object)));
        }
    }

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        this.table = new Table(clazz);
        groups.push(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (casing == Case.INSENSITIVE) {
            String lower = value.toLowerCase(Locale.ROOT);
            return add(fieldName, fieldValue -> fieldValue != null
                    && fieldValue.toString().toLowerCase(Locale.ROOT).contains(lower));
        }
        return add(fieldName, fieldValue -> fieldValue != null && fieldValue.toString().contains(value));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.pop();
        last(groups.peek()).add(group);
        return this;
    }

    /**
     * Field names and sort orders are paired by index with no length check, so a shorter
     * sortOrders array throws ArrayIndexOutOfBoundsException and extra orders are ignored, unlike
     * Realm, which throws IllegalArgumentException when the two lengths differ.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            long[] path = FieldDescriptor.of(table, fieldNames[i]).getColumnIndices();
            Comparator<E> byField = Comparator.comparing(object -> (Comparable) table.getValue(object, path),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        this.order = order;
        return this;
    }

    /**
     * The list is filled once at this call and stays as it is when the store changes, unlike
     * Realm, whose RealmResults are live and update themselves.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (Realm.lock) {
            for (RealmObject object : Realm.objects(clazz)) {
                if (groups.peekLast().test(object)) {
                    found.add((E) object);
                }
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return new RealmResults<>(found);
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> condition) {
        long[] path = FieldDescriptor.of(table, fieldName).getColumnIndices();
        last(groups.peek()).add(object -> condition.test(table.getValue(object, path)));
        return this;
    }

    private static List<Predicate<Object>> last(Group group) {
        return group.alternatives.get(group.alternatives.size() - 1);
    }
}
