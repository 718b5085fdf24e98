package compat;

/**
 * A person the notification is about.
 */
public class PersonInfo {
    public String name;
}
