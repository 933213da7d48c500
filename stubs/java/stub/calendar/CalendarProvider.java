/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), another program
 * that is not here: it keeps the events inserted into content://com.android.calendar/events and
 * gives them back to a query, as rows with the inserted columns plus _id.
 */
package stub.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CalendarProvider extends ContentProvider {
  private final List<ContentValues> events = new ArrayList<ContentValues>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (!"events".equals(uri.getLastPathSegment())) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    events.add(new ContentValues(values));
    return ContentUris.withAppendedId(uri, events.size());
  }

  /**
   * Unlike the real calendar provider, query here ignores the URI, projection, selection and sort
   * order, giving every stored event.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    List<String> columns = new ArrayList<String>();
    columns.add("_id");
    for (ContentValues event : events) {
      for (String key : event.keySet()) {
        if (!columns.contains(key)) {
          columns.add(key);
        }
      }
    }
    MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
    for (int i = 0; i < events.size(); i++) {
      Object[] row = new Object[columns.size()];
      row[0] = i + 1;
      for (int c = 1; c < row.length; c++) {
        row[c] = events.get(i).get(columns.get(c));
      }
      cursor.addRow(row);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  /**
   * Delete and update here change nothing and return 0, unlike the real provider.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
