// Stand-in for the phone's contacts provider (authority com.android.contacts), which this host
// (Robolectric) lacks. Raw contacts and their data rows live in an in-memory SQLite database; each
// raw contact is its own contact, and its id is its lookup key. It covers what the app calls:
// inserting raw contacts and data rows, querying data and contacts, deleting by lookup key and
// looking a phone number's contact up. Tests and the start command register it.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, CONTACTS = 3, LOOKUP = 4, PHONE_LOOKUP = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }
    /**
     * A contact's name here is the first non-null data1 of its structured-name rows, else null;
     * the real provider falls back to other data, such as an email address or phone number.
     */
    private static final String NAME_OF = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = %s"
            + " AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            + "' AND n.data1 IS NOT NULL ORDER BY n._id LIMIT 1)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, CAST(raw_contact_id AS TEXT) AS lookup, "
                + String.format(NAME_OF, "data.raw_contact_id") + " AS display_name FROM data");
        db.execSQL("CREATE VIEW contacts_view AS SELECT _id, CAST(_id AS TEXT) AS lookup, "
                + String.format(NAME_OF, "raw_contacts._id") + " AS display_name FROM raw_contacts");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, values));
            case DATA:
                ContentValues row = new ContentValues();
                // Only the generic columns are kept; a key outside them (such as a group's source
                // id, which the real provider resolves to a group) has nowhere to go.
                for (String key : values.keySet()) {
                    if (key.equals("raw_contact_id") || key.equals("mimetype") || key.matches("data\\d+")) {
                        row.put(key, values.getAsString(key));
                    }
                }
                return ContentUris.withAppendedId(uri, db.insert("data", null, row));
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS:
                return db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                // Matches data1 exactly, with none of the number normalizing the real phone lookup
                // does, and answers data rows, so _id is the data row's id rather than the contact
                // id the real lookup gives.
                return db.query("data_view", projection, "mimetype = ? AND data1 = ?",
                        new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()},
                        null, null, null);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != LOOKUP) throw new IllegalArgumentException("Unknown uri " + uri);
        String[] id = {uri.getLastPathSegment()};
        db.delete("data", "raw_contact_id = ?", id);
        return db.delete("raw_contacts", "_id = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri; the real provider names the MIME type.
        return null;
    }
}
