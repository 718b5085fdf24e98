package compat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class PeopleHelper {

    /**
     * The names of the persons that have one; null for no persons.
     */
    public static List<String> getPeopleNames(List<PersonInfo> persons) {
        if (persons == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (PersonInfo person : persons) {
            if (person.name != null) {
                names.add(person.name);
            }
        }
        return names;
    }

    /**
     * Both lists in order without repeats; when one is null or empty, the other as it is.
     */
    public static List<String> mergePeople(List<String> first, List<String> second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        LinkedHashSet<String> merged = new LinkedHashSet<>(first);
        merged.addAll(second);
        return new ArrayList<>(merged);
    }
}
