/*
 * Holds the content URI for the notes collection served by NotePadProvider; BaseColumns supplies
 * _ID.
 */
package app.download;

import android.net.Uri;
import android.provider.BaseColumns;

public final class NotePadContract implements BaseColumns{
    public NotePadContract() { }
    public static final Uri contentUri=Uri.parse("content://com.google.provider.NotePad/notes");
}
