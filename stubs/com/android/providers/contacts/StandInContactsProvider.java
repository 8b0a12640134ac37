/*
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), so the
 * app's contact jobs (backup, duplicates, merge, delete) can run under Robolectric, which has
 * no contacts provider of its own. Tests and the start register it with
 *
 *     Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
 *
 * It is a small in-memory SQLite model, not a copy of the real provider:
 *   - every raw contact is its own contact (contact_id == raw_contacts._id), no aggregation;
 *   - a contact's display_name is the data1 of its StructuredName row, else null;
 *   - served URIs: Contacts.CONTENT_URI (query), RawContacts.CONTENT_URI (insert, query, delete),
 *     Data.CONTENT_URI (insert, query) and the Phone, Email and
 *     StructuredPostal CONTENT_URIs (query of data rows of that mimetype only).
 * The app's selections, projections and sort orders are passed to SQLite as given.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

public class StandInContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int DATA = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;
    private static final int POSTALS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/postals", POSTALS);
    }

    // Tables and views.
    private static final String T_RAW = "raw_contacts";
    private static final String T_DATA = "data";
    private static final String V_CONTACTS = "view_contacts";
    private static final String V_RAW = "view_raw_contacts";
    private static final String V_DATA = "view_data";

    /** Columns kept from inserted raw contact values; other keys are ignored. */
    private static final String[] RAW_COLUMNS = {
            RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME };

    /** Columns kept from inserted/updated data values; other keys are ignored. */
    private static final String[] DATA_COLUMNS = {
            Data.RAW_CONTACT_ID, Data.MIMETYPE,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10,
            Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15,
            Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY };

    private DbHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String view;
        switch (match(uri)) {
            case CONTACTS:
                view = V_CONTACTS;
                break;
            case RAW_CONTACTS:
                view = V_RAW;
                break;
            case DATA:
                view = V_DATA;
                break;
            case PHONES:
                return queryKind(uri, Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryKind(uri, Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case POSTALS:
                return queryKind(uri, StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = helper.getReadableDatabase().query(view, projection, selection, selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Data rows of one mimetype: the app's selection AND-ed with "mimetype = ?". */
    private Cursor queryKind(Uri uri, String mimetype, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The app's placeholders come first in the combined selection, so its args go first.
        String where = and(selection, Data.MIMETYPE + " = ?");
        String[] args = append(selectionArgs, mimetype);
        Cursor c = helper.getReadableDatabase().query(V_DATA, projection, where, args,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (match(uri)) {
            case RAW_CONTACTS: {
                ContentValues cv = keep(values, RAW_COLUMNS);
                long id = db.insert(T_RAW, RawContacts.ACCOUNT_TYPE, cv);
                return id < 0 ? null : ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                ContentValues cv = keep(values, DATA_COLUMNS);
                if (cv.getAsLong(Data.RAW_CONTACT_ID) == null) {
                    throw new IllegalArgumentException(Data.RAW_CONTACT_ID + " is required");
                }
                if (TextUtils.isEmpty(cv.getAsString(Data.MIMETYPE))) {
                    throw new IllegalArgumentException(Data.MIMETYPE + " is required");
                }
                long id = db.insert(T_DATA, null, cv);
                return id < 0 ? null : ContentUris.withAppendedId(Data.CONTENT_URI, id);
            }
            default:
                throw unsupported("insert", uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (match(uri)) {
            case RAW_CONTACTS:
                // The selection may name view columns (contact_id), so pick rows through the
                // view. The trigger raw_contacts_deleted removes their data rows.
                return db.delete(T_RAW, viewFilter(V_RAW, selection), selectionArgs);
            default:
                throw unsupported("delete", uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw unsupported("update", uri);
    }

    /** Runs the batch in one transaction, so a failing operation leaves nothing half done. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // ---- helpers ----

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static UnsupportedOperationException unsupported(String op, Uri uri) {
        return new UnsupportedOperationException(op + " is not supported on " + uri);
    }

    /** "_id IN (SELECT _id FROM view WHERE (selection))", or null (all rows) for no selection. */
    private static String viewFilter(String view, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return null;
        }
        return "_id IN (SELECT _id FROM " + view + " WHERE (" + selection + "))";
    }

    private static String and(String selection, String extra) {
        return TextUtils.isEmpty(selection) ? extra : "(" + selection + ") AND " + extra;
    }

    private static String[] append(String[] args, String arg) {
        int n = args == null ? 0 : args.length;
        String[] out = new String[n + 1];
        if (n > 0) {
            System.arraycopy(args, 0, out, 0, n);
        }
        out[n] = arg;
        return out;
    }

    private static ContentValues keep(ContentValues values, String[] columns) {
        ContentValues out = new ContentValues();
        if (values == null) {
            return out;
        }
        for (String col : columns) {
            if (values.containsKey(col)) {
                Object v = values.get(col);
                if (v == null) {
                    out.putNull(col);
                } else if (v instanceof byte[]) {
                    out.put(col, (byte[]) v);
                } else if (v instanceof Long || v instanceof Integer || v instanceof Short
                        || v instanceof Byte) {
                    out.put(col, ((Number) v).longValue());
                } else if (v instanceof Double || v instanceof Float) {
                    out.put(col, ((Number) v).doubleValue());
                } else if (v instanceof Boolean) {
                    out.put(col, ((Boolean) v) ? 1 : 0);
                } else {
                    out.put(col, v.toString());
                }
            }
        }
        return out;
    }

    /** In-memory database (name null): each provider instance starts empty. */
    private static final class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + T_RAW + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_type TEXT, "
                    + "account_name TEXT)");

            StringBuilder data = new StringBuilder("CREATE TABLE " + T_DATA + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "raw_contact_id INTEGER NOT NULL, "
                    + "mimetype TEXT NOT NULL");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            data.append(", data15 BLOB"
                    + ", is_primary INTEGER NOT NULL DEFAULT 0"
                    + ", is_super_primary INTEGER NOT NULL DEFAULT 0)");
            db.execSQL(data.toString());

            // Deleting a raw contact removes its data rows.
            db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON " + T_RAW
                    + " BEGIN DELETE FROM " + T_DATA + " WHERE raw_contact_id = OLD._id; END");

            // Views cannot take bound parameters; the mimetypes below are ContactsContract
            // constants, quoted with sqlEscapeString.
            String nameType = DatabaseUtils.sqlEscapeString(StructuredName.CONTENT_ITEM_TYPE);
            String phoneType = DatabaseUtils.sqlEscapeString(Phone.CONTENT_ITEM_TYPE);
            // Display name of raw contact r: data1 of its first StructuredName row, else null.
            String nameOf = "(SELECT n.data1 FROM " + T_DATA + " n WHERE n.raw_contact_id = r._id"
                    + " AND n.mimetype = " + nameType + " ORDER BY n._id LIMIT 1)";

            db.execSQL("CREATE VIEW " + V_CONTACTS + " AS SELECT "
                    + "r._id AS _id, "
                    + nameOf + " AS display_name, "
                    + nameOf + " AS display_name_primary, "
                    + "(CASE WHEN EXISTS (SELECT 1 FROM " + T_DATA + " p"
                    + " WHERE p.raw_contact_id = r._id AND p.mimetype = " + phoneType + ")"
                    + " THEN 1 ELSE 0 END) AS has_phone_number "
                    + "FROM " + T_RAW + " r");

            db.execSQL("CREATE VIEW " + V_RAW + " AS SELECT "
                    + "r._id AS _id, "
                    + "r._id AS contact_id, "
                    + "r.account_type AS account_type, "
                    + "r.account_name AS account_name, "
                    + nameOf + " AS display_name "
                    + "FROM " + T_RAW + " r");

            db.execSQL("CREATE VIEW " + V_DATA + " AS SELECT "
                    + "d.*, "
                    + "r._id AS contact_id, "
                    + "r.account_type AS account_type, "
                    + "r.account_name AS account_name, "
                    + nameOf + " AS display_name "
                    + "FROM " + T_DATA + " d JOIN " + T_RAW + " r ON d.raw_contact_id = r._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Single version, in memory only.
        }
    }
}
