// Stand-in for ds.rxcontacts.Filter (RxContacts library, not served by any registry): which
// contacts RxContacts.getContacts lets through. Written from the app's callers; not the library's
// source.
package ds.rxcontacts;

public enum Filter {
    /** Only contacts with at least one phone entry. */
    HAS_PHONE
}
