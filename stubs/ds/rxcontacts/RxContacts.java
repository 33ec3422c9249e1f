// Stand-in for ds.rxcontacts.RxContacts (RxContacts library, not served by any registry): reads the
// device address book through ContactsContract with the ContentResolver and emits the contacts as
// an RxJava 1 Observable (the caller converts it with RxJavaInterop). Needs READ_CONTACTS; without
// it the query's SecurityException reaches onError. Written from the app's callers
// (settings.activities.InviteContactActivity); not the library's source.
package ds.rxcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * Contacts come from one query and are kept in a map keyed by id, in cursor order. Phone rows are
 * read in a second query only when withPhones or HAS_PHONE is set, and are matched to contacts by
 * contact id. The filter runs before phones are cleared, so HAS_PHONE works without withPhones,
 * and each emitted contact then has an empty phone list. FIRST_NAME sorts by display name ignoring
 * case; any other sorter, or none, keeps cursor order.
 */
public class RxContacts {

    private final ContentResolver resolver;
    private boolean withPhones;
    private Sorter sorter;
    private Filter filter;

    private RxContacts(Context context) {
        this.resolver = context.getContentResolver();
    }

    /** A new query over the context's address book. */
    public static RxContacts getInstance(Context context) {
        return new RxContacts(context);
    }

    /** Also reads each contact's phone numbers into Contact.phones. */
    public RxContacts withPhones() {
        this.withPhones = true;
        return this;
    }

    public RxContacts sort(Sorter sorter) {
        this.sorter = sorter;
        return this;
    }

    public RxContacts filter(Filter filter) {
        this.filter = filter;
        return this;
    }

    /** Queries when subscribed, on the subscribing thread, and emits each contact, then completes. */
    public Observable<Contact> getContacts() {
        return Observable.defer(() -> Observable.from(readContacts()));
    }

    private List<Contact> readContacts() {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                        ContactsContract.Contacts.PHOTO_URI},
                null, null, null);
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
                int photoColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
                while (cursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.id = cursor.getLong(idColumn);
                    String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
                    contact.name = name != null ? name : "";
                    contact.photoUri = photoColumn >= 0 ? cursor.getString(photoColumn) : null;
                    contacts.put(contact.id, contact);
                }
            } finally {
                cursor.close();
            }
        }

        if (withPhones || filter == Filter.HAS_PHONE) {
            readPhones(contacts);
        }

        List<Contact> result = new ArrayList<>();
        for (Contact contact : contacts.values()) {
            if (filter == Filter.HAS_PHONE && contact.phones.isEmpty()) {
                continue;
            }
            result.add(contact);
        }
        if (!withPhones) {
            for (Contact contact : result) {
                contact.phones = new ArrayList<>();
            }
        }

        if (sorter == Sorter.FIRST_NAME) {
            Collections.sort(result, BY_NAME);
        }
        return result;
    }

    private void readPhones(Map<Long, Contact> contacts) {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            int contactColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (cursor.moveToNext()) {
                Contact contact = contacts.get(cursor.getLong(contactColumn));
                if (contact != null) {
                    String number = cursor.getString(numberColumn);
                    contact.phones.add(number != null ? number : "");
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static final Comparator<Contact> BY_NAME = (a, b) -> a.name.compareToIgnoreCase(b.name);
}
