// Stand-in for ds.rxcontacts.Sorter (RxContacts library, not served by any registry): the order
// RxContacts.getContacts emits contacts in. Written from the app's callers; not the library's
// source.
package ds.rxcontacts;

public enum Sorter {
    /** By display name (first name first), ignoring case. */
    FIRST_NAME
}
