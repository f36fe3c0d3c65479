// Stand-in for the phone's messages providers (authorities sms, mms and mms-sms), which this host
// (Robolectric) lacks. Messages, MMS addresses and parts live in an in-memory SQLite database and
// part bytes in files; a thread id is given per recipient set. It covers what the app calls:
// querying and bulk-inserting SMS, querying and inserting MMS, their addresses and parts, reading
// and writing a part through its uri, and content://mms-sms/threadID. Tests and the start command
// register it.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public class TelephonyStandIn extends ContentProvider {
    private static final int SMS = 1, MMS = 2, PARTS = 3, PART = 4, ADDR = 5, MESSAGE_PARTS = 6, THREAD = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "part", PARTS);
        MATCHER.addURI("mms", "part/#", PART);
        MATCHER.addURI("mms", "#/addr", ADDR);
        MATCHER.addURI("mms", "#/part", MESSAGE_PARTS);
        MATCHER.addURI("mms-sms", "threadID", THREAD);
    }

    private SQLiteDatabase db;

    /** Registers a new, empty instance under the three authorities, in place of any before it. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        TelephonyStandIn provider = Robolectric.buildContentProvider(TelephonyStandIn.class).create(info).get();
        for (String authority : info.authority.split(";")) ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, read INTEGER, msg_box INTEGER, sub TEXT, ct_t TEXT, m_type INTEGER)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, name TEXT, text TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)");
        return true;
    }

    private long threadId(List<String> recipients) {
        // Recipients match here as exact strings, sorted and joined so their order does not count;
        // the real provider compares them as phone numbers, so differently written forms of one
        // number share a thread there.
        String key = String.join(" ", new TreeSet<>(recipients));
        try (Cursor c = db.query("threads", new String[] {"_id"}, "recipients = ?", new String[] {key}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("recipients", key);
        return db.insert("threads", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case SMS: table = "sms"; break;
            case MMS: table = "pdu"; break;
            case PARTS: table = "part"; break;
            case ADDR: table = "addr"; break;
            case THREAD:
                long id = threadId(uri.getQueryParameters("recipient"));
                return db.rawQuery("SELECT ? AS _id", new String[] {Long.toString(id)});
            // Other uris the real providers serve throw here, such as sms/inbox, one part by
            // mms/part/# or a message's parts by mms/#/part.
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case SMS:
                if (!values.containsKey("thread_id")) {
                    values.put("thread_id", threadId(Collections.singletonList(values.getAsString("address"))));
                }
                return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
            case MMS:
                return ContentUris.withAppendedId(uri, db.insert("pdu", null, values));
            case ADDR:
                values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
                return ContentUris.withAppendedId(uri, db.insert("addr", null, values));
            case MESSAGE_PARTS:
                values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
                // Only the row is made; the real provider also names and creates a file for a part
                // that is not text, whereas here _data stays null until openFile writes the part.
                return ContentUris.withAppendedId(Uri.parse("content://mms/part"), db.insert("part", null, values));
            case PART:
                // The app writes a text part's text through the part's uri.
                db.update("part", values, "_id = ?", new String[] {uri.getLastPathSegment()});
                return uri;
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** A part's bytes: the file named in its _data column, made when the part is first written. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PART) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(getContext().getCacheDir(), "mms-parts"), uri.getLastPathSegment());
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", file.getPath());
            db.update("part", data, "_id = ?", new String[] {uri.getLastPathSegment()});
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no messages");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no messages");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri, where the real providers give a MIME type.
        return null;
    }
}
