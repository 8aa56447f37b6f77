/*
 * Content provider for a single SQLite notes table, addressed either as the whole collection or as
 * one note by numeric id. Every operation first classifies the URI with uriMatcher, reaches the
 * database through the NotePadDbHelper made in onCreate, and announces changes through the content
 * resolver so cursors returned by query, which watch their URI, can reload.
 */
package app.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class NotePadProvider extends ContentProvider{
    private NotePadDbHelper dbHelper;
     /**
      * Code 1 is the notes collection, code 2 is notes/<number>; any other URI gets NO_MATCH, and
      * every operation throws IllegalArgumentException for it.
      */
     private static final UriMatcher uriMatcher;
         static Cursor lastCursor;
        static{
            uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI("com.google.provider.NotePad", "notes", 1);
            uriMatcher.addURI("com.google.provider.NotePad", "notes/#", 2);
        }
        private static HashMap projectionMap;
        static{
            // Maps each of the five table columns to itself, so queries name exactly these
            // columns.
            projectionMap=new HashMap();
            projectionMap.put("_id", "_id");
            projectionMap.put("title", "title");
            projectionMap.put("note", "note");
            projectionMap.put("created", "created");
            projectionMap.put("modified", "modified");
        }
     public int delete(Uri uri, String where, String[] whereArgs){
         SQLiteDatabase db=dbHelper.getWritableDatabase();
         int count;
         switch(uriMatcher.match(uri)){
         case 1:
             count=db.delete("notes", where, whereArgs);
             break;
         case 2:
             // For a URI ending in notes/7 the path segments are [notes, 7], so the clause becomes
             // "_id=7", or "_id=7 AND (title=?)" when the caller passes a where.
             String noteId=uri.getPathSegments().get(1);
             count=db.delete("notes", "_id="+noteId+(!TextUtils.isEmpty(where)?" AND ("+where+")":""), whereArgs);
             break;
         default:
             throw new IllegalArgumentException("Unknown URI "+uri);
         }
       // The change is announced for the requested URI even when no row was deleted.
       this.getContext().getContentResolver().notifyChange(uri, null);
       return count;
     }
     public String getType(Uri uri){
         String type;
         switch(uriMatcher.match(uri)){
         case 1:
             type="vnd.android.cursor.dir/vnd.google.note";
             break;
         case 2:
             type="vnd.android.cursor.item/vnd.google.note";
             break;
         default:
             throw new IllegalArgumentException("Unknown URI "+uri);
         }
        return type;
     }
     public Uri insert(Uri uri, ContentValues initialValues){
         // Only the collection URI accepts inserts; the new note's id is chosen by the database.
         if(uriMatcher.match(uri)!=1)
             throw new IllegalArgumentException("Unknown URI "+uri);
         ContentValues values;
         if(initialValues!=null)
             values=new ContentValues(initialValues);
         else
             values=new ContentValues();
         // created and modified share one timestamp, so a new note starts with equal values.
         Long now=Long.valueOf(System.currentTimeMillis());
         if(values.containsKey("created")==false)
             values.put("created", now);
         if(values.containsKey("modified")==false)
             values.put("modified", now);
         if(values.containsKey("title")==false){
             Resources r=Resources.getSystem();
             values.put("title", r.getString(android.R.string.untitled));
         }
         if(values.containsKey("note")==false)
             values.put("note", "");
         SQLiteDatabase db=dbHelper.getWritableDatabase();
         // "note" is the null-column hack that lets an otherwise empty row be inserted; insert
         // returns -1 on failure, hence the rowId>0 test.
         long rowId=db.insert("notes", "note", values);
         if(rowId>0){
             // Row 12 yields the contract URI with /12 appended, and that item URI is the one
             // notified and returned.
             Uri noteUri=ContentUris.withAppendedId(NotePadContract.contentUri, rowId);
             this.getContext().getContentResolver().notifyChange(noteUri, null);
             return noteUri;
         }
         throw new SQLException("Failed to insert row into "+uri);
     }
     public boolean onCreate(){
         // Only creates the helper; the database file is opened or created on the first
         // getWritableDatabase or getReadableDatabase call.
         dbHelper=new NotePadDbHelper(getContext());
         return true;
     }
     public Cursor query(Uri uri, String[ ] projection, String where, String[ ] whereArgs, String sortOrder){
    	
         SQLiteQueryBuilder queryBuilder=new SQLiteQueryBuilder();
         switch(uriMatcher.match(uri)){
         case 1:
             queryBuilder.setTables("notes");
             queryBuilder.setProjectionMap(projectionMap);
             break;
         case 2:
             queryBuilder.setTables("notes");
             queryBuilder.setProjectionMap(projectionMap);
             // Limits the query to the id in the second path segment; the builder combines it with
             // the caller's where.
             queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
             break;
         default:
             throw new IllegalArgumentException("Unknown URI "+uri);
         }
         String orderBy;
         if(TextUtils.isEmpty(sortOrder))
             orderBy="modified DESC";
         else
             orderBy=sortOrder;
         SQLiteDatabase db=dbHelper.getReadableDatabase();
         Cursor c=queryBuilder.query(db, projection, where, whereArgs, null, null, orderBy);
         // Lets the cursor observe notifyChange calls made for this URI.
         c.setNotificationUri(this.getContext().getContentResolver(), uri);
         return c;
     
     }
     public int update(Uri uri, ContentValues values, String where, String[ ] whereArgs){
     SQLiteDatabase db=dbHelper.getWritableDatabase();
         int count;
         switch(uriMatcher.match(uri)){
         case 1:
             count=db.update("notes", values, where, whereArgs);
             break;
         case 2:
             String noteId=uri.getPathSegments().get(1);
             // Same id clause as delete: notes/7 with a where gives "_id=7 AND (where)".
             count=db.update("notes", values, "_id="+noteId+(!TextUtils.isEmpty(where)?" AND ("+where+")":""), whereArgs);
             break;
         default:
             throw new IllegalArgumentException("Unknown URI "+uri);
         }
         this.getContext().getContentResolver().notifyChange(uri, null);
         return count;
       
     }
}
