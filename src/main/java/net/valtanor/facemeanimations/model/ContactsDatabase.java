/*
 * Keeps contacts in a SQLite table keyed by name, storing each birthday as the text of
 * Birthday.toString() and parsing it back into a Contact on read. replaceContacts swaps the whole
 * table in one transaction, updateContact upserts one row, and getAllContacts reads every row.
 * Each method opens the database through the helper and closes it before returning. All three are
 * synchronized on the instance, so calls on one object never overlap.
 */
package net.valtanor.facemeanimations.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactsDatabase {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "contacts.db";

    private static final String CONTACTS_TABLE_NAME = "contacts";
    private static final String CONTACT_NAME = "contactName";
    private static final String BIRTHDAY = "birthday";

    private static final String[] CONTACTS_COLUMNS = new String[] { CONTACT_NAME, BIRTHDAY };

    private DatabaseHelper databaseHelper;

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createContactsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
        /**
         * Builds "CREATE TABLE contacts(contactName TEXT PRIMARY KEY, birthday TEXT )"; the
         * primary key keeps names unique, which replace and insert below rely on.
         */
        private void createContactsTable(SQLiteDatabase db) {
            StringBuilder queryBuilder;
            // Creating contacts table
            queryBuilder = new StringBuilder();
            queryBuilder.append("CREATE TABLE ");
            queryBuilder.append(CONTACTS_TABLE_NAME); 
            queryBuilder.append("(");
            queryBuilder.append(CONTACT_NAME); 
            queryBuilder.append(" TEXT PRIMARY KEY, ");
            queryBuilder.append(BIRTHDAY); 
            queryBuilder.append(" TEXT ");
            
            queryBuilder.append(")");

            db.execSQL(queryBuilder.toString());
        }
    }

    public ContactsDatabase(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public synchronized void replaceContacts(final List<Contact> newContacts) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // The delete and the inserts share one transaction. If anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the old rows
        // in place.
        db.beginTransaction();
        try {
            // The where clause "1" matches every row, so the table is emptied.
            db.delete(CONTACTS_TABLE_NAME, "1", null);
            final ContentValues values = new ContentValues();
            for (Contact contact : newContacts) {
                values.clear();
                values.put(CONTACT_NAME, contact.getName());
                values.put(BIRTHDAY, contact.getBirthday().toString());
                
                // insert reports a duplicate name by returning -1 rather than throwing, so a
                // second contact with the same name is dropped and the rest still go in.
                db.insert(CONTACTS_TABLE_NAME, null, values);
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot update contacts");
                e.printStackTrace();
            }
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void updateContact(String contactName, String contactBirthday) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(CONTACT_NAME, contactName);
            values.put(BIRTHDAY, contactBirthday);
            // replace removes any row with the same name before inserting, so this either adds a
            // contact or overwrites an existing contact's birthday. The text is stored as given,
            // and getAllContacts later parses it with the Birthday string constructor.
            db.replace(CONTACTS_TABLE_NAME, null, values);
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot update contact " + contactName + " with birthday: " + contactBirthday);
                e.printStackTrace();
            }
        } finally {
            if (db != null) db.close();
        }
    }

    public synchronized List<Contact> getAllContacts() throws SQLiteException {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(CONTACTS_TABLE_NAME, CONTACTS_COLUMNS, null, null, null, null, null);
            final List<Contact> contacts = new ArrayList<Contact>();
            while (c.moveToNext()) {
                // Columns come back in CONTACTS_COLUMNS order: name, then birthday.
                final Contact contact = new Contact(c.getString(0), c.getString(1));
                contacts.add(contact);
            }
            return contacts;
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                e.printStackTrace();
            }
            // Any failure, including one while building a Contact, reaches the caller as a
            // SQLiteException; the finally block still closes the cursor and the database.
            throw new SQLiteException("Cannot get contacts", e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

}
