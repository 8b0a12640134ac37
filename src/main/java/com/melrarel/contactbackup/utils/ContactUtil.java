package com.melrarel.contactbackup.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.velvara.zenveto.deletecontact.ContactItem;

import zenveto.velvara.com.contactbackup.MergeContactItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the address book through the contacts provider for the clean-up screens and
 * the restore.
 */
public class ContactUtil {
	/**
	 * Keys of the table that getAllContactsWithDetail gives and insertContact takes.
	 */
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String EMAIL = "email";

	/**
	 * Every contact with its id and name, sorted by name.
	 */
	public static ArrayList<ContactItem> readAllContacts(Context context) {
		ArrayList<ContactItem> list = new ArrayList<>();
		Cursor cur = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME + " ASC");
		while (cur.moveToNext()) {
			list.add(new ContactItem(cur.getString(0), cur.getString(1), null));
		}
		cur.close();
		return list;
	}

	/**
	 * Display name to the contacts bearing it, for each name that two or more contacts bear.
	 */
	public static HashMap<String, ArrayList<ContactItem>> getDuplicateNamebase(Context context) {
		HashMap<String, String> numbers = new HashMap<>();
		for (String[] phone : readPhones(context)) {
			if (!numbers.containsKey(phone[0]))
				numbers.put(phone[0], phone[2]);
		}
		LinkedHashMap<String, ArrayList<ContactItem>> groups = new LinkedHashMap<>();
		Cursor cur = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, Contacts.DISPLAY_NAME + " IS NOT NULL", null,
				Contacts.DISPLAY_NAME + " ASC");
		while (cur.moveToNext()) {
			String id = cur.getString(0);
			add(groups, cur.getString(1), new ContactItem(id, cur.getString(1), numbers.get(id)));
		}
		cur.close();
		return keepRepeated(groups);
	}

	/**
	 * Number to the contacts holding it, for each number two or more contacts hold. Numbers that
	 * differ only in their formatting count as one.
	 */
	public static HashMap<String, ArrayList<ContactItem>> getDuplicateNumberBase(Context context) {
		LinkedHashMap<String, ArrayList<ContactItem>> groups = new LinkedHashMap<>();
		HashSet<String> seen = new HashSet<>();
		for (String[] phone : readPhones(context)) {
			String number = normalize(phone[2]);
			// A contact holding the number twice is listed once for it.
			if (seen.add(number + "/" + phone[0]))
				add(groups, number, new ContactItem(phone[0], phone[1], phone[2]));
		}
		return keepRepeated(groups);
	}

	/**
	 * A merge group per name that two or more contacts bear, to those contacts.
	 */
	public static HashMap<MergeContactItem, ArrayList<ContactItem>> getMargeContactList(Context context) {
		LinkedHashMap<MergeContactItem, ArrayList<ContactItem>> groups = new LinkedHashMap<>();
		for (Map.Entry<String, ArrayList<ContactItem>> entry : getDuplicateNamebase(context).entrySet()) {
			groups.put(new MergeContactItem(entry.getKey()), entry.getValue());
		}
		return groups;
	}

	public static ArrayList<Contact> getAllContactNumbers(String id, Context context) {
		return readData(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.TYPE, id);
	}

	public static ArrayList<Contact> getAllEmails(String id, Context context) {
		return readData(context, Email.CONTENT_URI, Email.ADDRESS, Email.TYPE, id);
	}

	/**
	 * Inserts one new contact per item, with its name and every number and email, each repeat
	 * dropped.
	 */
	public static void mergeContact(Context context, ArrayList<MergeContactItem> list) throws Exception {
		for (MergeContactItem item : list) {
			insert(context, item.getName(), dropRepeats(item.getNumbers(), true), dropRepeats(item.getEmails(), false));
		}
	}

	/**
	 * Contact id to the contact with the number it holds more than once.
	 */
	public static Hashtable<String, ContactItem> getDuplicateWithinContacts(Context context) {
		Hashtable<String, ContactItem> contacts = new Hashtable<>();
		HashSet<String> seen = new HashSet<>();
		for (String[] phone : readPhones(context)) {
			if (!seen.add(phone[0] + "/" + normalize(phone[2])))
				contacts.put(phone[0], new ContactItem(phone[0], phone[1], phone[2]));
		}
		return contacts;
	}

	/**
	 * The contact's name, numbers and emails, each repeat dropped, keyed by NAME, NUMBER and EMAIL.
	 */
	public static Hashtable<String, ArrayList<Contact>> getAllContactsWithDetail(Context context, ContactItem item) {
		Hashtable<String, ArrayList<Contact>> detail = new Hashtable<>();
		ArrayList<Contact> name = new ArrayList<>();
		name.add(new Contact(item.getName(), 0));
		detail.put(NAME, name);
		detail.put(NUMBER, dropRepeats(getAllContactNumbers(item.getId(), context), true));
		detail.put(EMAIL, dropRepeats(getAllEmails(item.getId(), context), false));
		return detail;
	}

	/**
	 * Inserts a new contact from a table as getAllContactsWithDetail gives it.
	 */
	public static void insertContact(Context context, Hashtable<String, ArrayList<Contact>> detail) throws Exception {
		ArrayList<Contact> name = detail.get(NAME);
		insert(context, name == null || name.isEmpty() ? null : name.get(0).getData(),
				detail.get(NUMBER), detail.get(EMAIL));
	}

	/**
	 * The contacts that have an email and no phone number, named by their display name, or by their
	 * email where they have none.
	 */
	public static ArrayList<ContactItem> getUnusedEmails(Context context) {
		HashSet<String> withPhone = new HashSet<>();
		for (String[] phone : readPhones(context)) {
			withPhone.add(phone[0]);
		}
		ArrayList<ContactItem> list = new ArrayList<>();
		Cursor cur = context.getContentResolver().query(Email.CONTENT_URI,
				new String[]{Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.ADDRESS}, null, null,
				Contacts.DISPLAY_NAME + " ASC");
		while (cur.moveToNext()) {
			String id = cur.getString(0);
			// add also keeps a contact with two emails to one row.
			if (!withPhone.contains(id) && withPhone.add(id)) {
				String name = cur.getString(1) != null ? cur.getString(1) : cur.getString(2);
				list.add(new ContactItem(id, name, cur.getString(2)));
			}
		}
		cur.close();
		return list;
	}

	/**
	 * Every phone row as {contact id, display name, number}.
	 */
	private static ArrayList<String[]> readPhones(Context context) {
		ArrayList<String[]> phones = new ArrayList<>();
		Cursor cur = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC");
		while (cur.moveToNext()) {
			if (cur.getString(2) != null)
				phones.add(new String[]{cur.getString(0), cur.getString(1), cur.getString(2)});
		}
		cur.close();
		return phones;
	}

	private static ArrayList<Contact> readData(Context context, Uri uri, String column, String typeColumn, String id) {
		ArrayList<Contact> list = new ArrayList<>();
		Cursor cur = context.getContentResolver().query(uri, new String[]{column, typeColumn},
				Data.CONTACT_ID + " = ?", new String[]{id}, null);
		while (cur.moveToNext()) {
			list.add(new Contact(cur.getString(0), cur.getInt(1)));
		}
		cur.close();
		return list;
	}

	private static <K> void add(LinkedHashMap<K, ArrayList<ContactItem>> groups, K key, ContactItem item) {
		ArrayList<ContactItem> group = groups.get(key);
		if (group == null) {
			group = new ArrayList<>();
			groups.put(key, group);
		}
		group.add(item);
	}

	private static HashMap<String, ArrayList<ContactItem>> keepRepeated(LinkedHashMap<String, ArrayList<ContactItem>> groups) {
		LinkedHashMap<String, ArrayList<ContactItem>> repeated = new LinkedHashMap<>();
		for (Map.Entry<String, ArrayList<ContactItem>> entry : groups.entrySet()) {
			if (entry.getValue().size() > 1)
				repeated.put(entry.getKey(), entry.getValue());
		}
		return repeated;
	}

	/**
	 * The number without its formatting: only the digits and a leading plus remain.
	 */
	private static String normalize(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	/**
	 * Drops each value that an earlier one repeats: numbers compared without their formatting,
	 * emails without case.
	 */
	private static ArrayList<Contact> dropRepeats(ArrayList<Contact> values, boolean numbers) {
		ArrayList<Contact> kept = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		for (Contact value : values) {
			if (value.getData() != null
					&& seen.add(numbers ? normalize(value.getData()) : value.getData().toLowerCase()))
				kept.add(value);
		}
		return kept;
	}

	/**
	 * Inserts one contact with its name, numbers and emails and their types in one batch.
	 */
	private static void insert(Context context, String name, ArrayList<Contact> numbers, ArrayList<Contact> emails)
			throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		if (name != null)
			ops.add(dataRow(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		if (numbers != null) {
			for (Contact number : numbers) {
				ops.add(dataRow(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number.getData())
						.withValue(Phone.TYPE, number.getType()).build());
			}
		}
		if (emails != null) {
			for (Contact email : emails) {
				ops.add(dataRow(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.getData())
						.withValue(Email.TYPE, email.getType()).build());
			}
		}
		ContentResolver cr = context.getContentResolver();
		cr.applyBatch(ContactsContract.AUTHORITY, ops);
	}

	private static ContentProviderOperation.Builder dataRow(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
