/*
 * Checks the notes content provider through a ContentResolver. It covers defaults on insert,
 * reading, updating and deleting one note by its id URI, newest-first ordering of all notes, and
 * bulk update and delete with selections. It also checks MIME types and that unknown URIs, and
 * inserts on an id URI, are refused.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotePadProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri notes = NotePadContract.contentUri;

    private Uri insert(String title, long modified)
    {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("modified", modified);
        return resolver.insert(notes, values);
    }

    private String titles(Uri uri)
    {
        StringBuilder titles = new StringBuilder();
        Cursor cursor = resolver.query(uri, new String[] {"title"}, null, null, null);

        while(cursor.moveToNext())
        {
            titles.append(cursor.getString(0)).append(';');
        }

        cursor.close();
        return titles.toString();
    }

    @Test
    public void insertFillsDefaultsAndNoteCanBeReadChangedAndDeleted()
    {
        long before = System.currentTimeMillis();
        // Inserting with null values must still create a row. The row gets the system untitled
        // text as its title, an empty note, and equal created and modified times no earlier than
        // the test start.
        Uri uri = resolver.insert(notes, null);

        Cursor cursor = resolver.query(uri, new String[] {"title", "note", "created", "modified"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(Resources.getSystem().getString(android.R.string.untitled), cursor.getString(0));
        assertEquals("", cursor.getString(1));
        assertTrue(cursor.getLong(2) >= before);
        assertEquals(cursor.getLong(2), cursor.getLong(3));
        cursor.close();

        ContentValues change = new ContentValues();
        change.put("title", "mb");
        // On an id URI the selection applies on top of the id: a selection that does not match
        // changes nothing, and one that matches changes exactly that note.
        assertEquals(0, resolver.update(uri, change, "title=?", new String[] {"other"}));
        assertEquals(1, resolver.update(uri, change, "note=?", new String[] {""}));
        assertEquals("mb;", titles(uri));

        assertEquals(0, resolver.delete(uri, "title=?", new String[] {"other"}));
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals("", titles(uri));
    }

    @Test
    public void allNotesComeNewestFirstAndAreChangedOrDeletedTogether()
    {
        insert("old", 1000);
        insert("new", 3000);
        insert("middle", 2000);

        // Notes are ordered by modified descending, not by insertion order: 3000, 2000, 1000.
        assertEquals("new;middle;old;", titles(notes));

        ContentValues change = new ContentValues();
        change.put("note", "/mnt/sdcard");
        // modified<2500 matches the 1000 and 2000 rows, so two notes change.
        assertEquals(2, resolver.update(notes, change, "modified<?", new String[] {"2500"}));
        assertEquals(3, resolver.delete(notes, null, null));
        assertEquals("", titles(notes));
    }

    @Test
    public void typesAndUnknownUris()
    {
        assertEquals("vnd.android.cursor.dir/vnd.google.note", resolver.getType(notes));
        assertEquals("vnd.android.cursor.item/vnd.google.note", resolver.getType(ContentUris.withAppendedId(notes, 1)));

        Uri unknown = Uri.parse("content://com.google.provider.NotePad/other");

        // Each call must throw IllegalArgumentException. A call that returns normally fails the
        // test, and an insert on an id URI is refused just like an unknown path.
        for(Runnable call : new Runnable[] {
                () -> resolver.insert(ContentUris.withAppendedId(notes, 1), new ContentValues()),
                () -> resolver.getType(unknown),
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.update(unknown, new ContentValues(), null, null),
                () -> resolver.delete(unknown, null, null)})
        {
            try
            {
                call.run();
                fail("URI accepted");
            }
            catch(IllegalArgumentException expected)
            {
            }
        }
    }
}
