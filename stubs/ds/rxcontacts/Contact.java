// Stand-in for ds.rxcontacts.Contact (RxContacts library, not served by any registry): one
// address-book contact as RxContacts reads it. Written from the app's callers
// (settings.activities.InviteContactActivity, settings.adapters.InviteContactsAdapter); not the
// library's source.
package ds.rxcontacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    /** ContactsContract.Contacts._ID */
    public long id;
    /** Display name, as the address book shows it; "" when the contact has none. */
    public String name;
    /** Content URI of the contact's photo, or null. */
    public String photoUri;
    /** Phone numbers as stored; a stored number that is null is kept as "". */
    public List<String> phones = new ArrayList<>();

    @Override
    public String toString() {
        return "Contact{id=" + id + ", name=" + name + ", phones=" + phones + "}";
    }
}
