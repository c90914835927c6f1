// Stand-in for the device's contacts provider (authority com.android.contacts): keeps contacts
// inserted into Contacts.CONTENT_URI (a display name and a normalized phone number) and answers
// the two queries the app makes, phones (contact id, normalized number) and contacts (id, display
// name, in name order when asked).
package com.velvono.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	private final List<Object[]> contacts = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = contacts.size() + 1;
		contacts.add(new Object[] { id, values.getAsString(Contacts.DISPLAY_NAME),
				values.getAsString(Phone.NORMALIZED_NUMBER) });
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(Phone.CONTENT_URI)) {
			MatrixCursor phones = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NORMALIZED_NUMBER });
			for (Object[] c : contacts)
				if (c[2] != null)
					phones.addRow(new Object[] { c[0], c[2] });
			return phones;
		}
		List<Object[]> rows = new ArrayList<Object[]>(contacts);
		if (sortOrder != null && sortOrder.startsWith(Contacts.DISPLAY_NAME))
			rows.sort(Comparator.comparing(c -> (String) c[1]));
		MatrixCursor named = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME });
		for (Object[] c : rows)
			named.addRow(new Object[] { c[0], c[1] });
		return named;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI; the real provider gives its MIME type.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
