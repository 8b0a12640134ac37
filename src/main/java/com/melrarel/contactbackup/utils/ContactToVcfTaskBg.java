/*
 * Exports every contact into one vCard 3.0 file on a background thread without an activity and
 * passes only the final result to a ProgressListner. doInBackground makes sure the output folder
 * exists, builds a dated path and calls writeToVcf, which iterates the Contacts cursor. Each
 * contact gets a new VCard filled by a fixed sequence of helper queries keyed on the contact id,
 * and its serialized text is appended to the file with a line break. No progress is sent during
 * the export; the listener is called once at the end with the path (null on failure) and a
 * message.
 */
package com.melrarel.contactbackup.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.velvara.zenveto.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Impp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Locale;

/**
 * The String parameters are not read; the String result is the written path or null.
 */
public class ContactToVcfTaskBg extends AsyncTask<String, Integer, String> {

    /**
     * The context supplies the ContentResolver, the output folder and the result message strings.
     */
    private final Context context;
    /**
     * Receives the single completion callback on the UI thread.
     */
    private final ProgressListner listner;
    /**
     * Counts contacts processed in the current export; writeToVcf resets it to zero.
     */
    int curruntCount=0;

    /**
     * Class Constructor
     * @param context caller
     * @param listner progress Listner
     */
    public ContactToVcfTaskBg(Context context, ProgressListner listner) {
        this.context = context;
        this.listner = listner;
    }

    /**
     * Callback used to perform background computation.
     * @param params parameters
     * @return output file path
     */
    @Override
    protected String doInBackground(String... params) {

        // The mkdirs result is not checked; if the folder still does not exist, opening the file
        // in writeToVcf throws and the result becomes null.
        File mPath = new File(AppSettings.getOutputFolder(context));
        if (!mPath.exists())
            mPath.mkdirs();
        // The folder string is concatenated directly with the name, so it needs its own trailing
        // separator. A second export on the same day reuses the name and FileOutputStream
        // truncates the earlier file.
        String outFilePath   = AppSettings.getOutputFolder(context) + "contact_"+Util.getTodayDate()+".vcf";

        // writeToVcf handles its own exceptions and returns false for them, so an export that
        // failed partway reaches the listener as null.
        return writeToVcf(outFilePath) ? outFilePath : null;
    }
    /**
     * Runs on the UI thread after doInBackground(Params...). The specified result is the value returned by doInBackground(Params...).
     * @param result result
     */
    @Override
    protected void onPostExecute(String result) {
        // Non-null means success and picks the success string; null picks the failure string. Both
        // values go to the listener.
        listner.onPostExecute( result,context.getString(result != null ? R.string.vcf_succussfully : R.string.backup_failed));
    }



    /**
     * write contact to vcf file
     * @param outFilePath
     * @return whether the whole export was written
     */
    private boolean writeToVcf(String outFilePath) {
        curruntCount=0;
        BufferedWriter buf = null;
        Cursor cur = null;
        try {
            File outFile;
            outFile = new File(outFilePath);
            if(!outFile.exists()) {
                try {
                    // Failure is ignored; the FileOutputStream below creates or truncates the file
                    // and throws if it cannot, which returns false.
                    outFile.createNewFile();
                } catch(Exception e) {}
            }
            FileOutputStream fileOutput = new FileOutputStream(outFile);
            // Without a charset argument OutputStreamWriter uses the platform default encoding.
            buf = new BufferedWriter(new OutputStreamWriter(fileOutput));
            ContentResolver cr      = context.getContentResolver();
            // Returns all columns of every aggregated contact; a null cursor makes getCount throw
            // and the export return false.
            cur     = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            final  int totalCount  = cur.getCount();

            // With no contacts an empty file is still written and true is returned.
            if (totalCount > 0) {
                while (cur.moveToNext()) {
                    curruntCount++;
                    int per = curruntCount*100/totalCount;
                    // This Contacts _ID is the contact id every helper filters on.
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    VCard vcard = new VCard();
                    // Call order sets property order within each card. getAllPhoneNumber and
                    // getAllEmails have no try block, so an exception in either aborts the whole
                    // export with false.
                    getDisplayName(cur,vcard);
                    getAllPhoneNumber(cr,cur,id,vcard);
                    getNotes(cr,id,vcard);
                    get_UserAddress(cr, id, vcard);

                    getIM(cr, id, vcard);
                    getAllEmails(cr, id, vcard);
                    get_UserOrganization(cr, id, vcard);
                    getBirthDay(cr,id,vcard);
                    get_UserWebsite(cr,id,vcard);


                    // Each card is serialized alone as vCard 3.0 and appended to the same file.
                    buf.write(Ezvcard.write(vcard).version(VCardVersion.V3_0).go());
                    buf.newLine();

                }
            }
            // Closing flushes buffered text; an error while flushing is caught and returns false.
            // The finally block closes again.
            buf.close();
            cur.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // After a failure part way the file and the cursor are still released.
            try { if (buf != null) buf.close(); } catch (Exception e) {}
            if (cur != null) cur.close();
        }
    }

    /**
     * Getting persons display name
     * @param cur
     * @param vcard
     */
    private void getDisplayName(Cursor cur,VCard vcard){
        try {
            // Uses the display name column of the current Contacts row; null leaves FN unset.
            String displayName =cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            if (displayName != null)
                vcard.setFormattedName(displayName);
        } catch (Exception e) {
            System.out.println("MainActivity.getDisplayName()");
        }
    }
    /**
     *  Getting persons birthday
     * @param cr
     * @param id
     * @param vcard
     */
    private void getBirthDay(ContentResolver cr,String id,VCard vcard){
        try {
            String birthday ="";
            // Selects only birthday event start dates for the contact, ordered by display name,
            // with the id concatenated into the selection; a failed query is swallowed below.
            Cursor cursor =cr.query(Data.CONTENT_URI, new String[] { Event.START_DATE},"contact_id = " + id+ " AND " + Data.MIMETYPE+ " = '" + Event.CONTENT_ITEM_TYPE + "' AND "+ Event.TYPE + " = " + Event.TYPE_BIRTHDAY, null,Phone.DISPLAY_NAME);

            if(cursor.getCount() >0) {
                while (cursor.moveToNext()) {
                    // Rows are ordered by display name and each one overwrites the birthday before
                    // it. A date not in yyyy-MM-dd form makes parse throw, and that row is skipped
                    // without a birthday.
                    birthday = cursor.getString(0);
                    // For example "2001-12-03" parses to midnight in the default time zone and
                    // becomes the BDAY property.
                    java.text.SimpleDateFormat input = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    try {
                        Date result = input.parse(birthday);
                        vcard.setBirthday(new Birthday(result));
                    } catch (java.text.ParseException e) {}
                    System.out.println("MainActivity.getBirthDay()");
                }
            }
            cursor.close();
        }
        catch(Exception e){
        }
    }

    /**
     * Getting persons phone number
     * @param cr
     * @param cur
     * @param id
     * @param vcard
     */
    private void getAllPhoneNumber(ContentResolver cr,Cursor cur,String id,VCard vcard){
        Cursor pCur;
        // One row per phone data row of the contact; the id is bound to the placeholder.
        pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",new String[] { id }, null);
        while (pCur.moveToNext()) {
            int type = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
            String number=pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
            // Other is written as VOICE. Any type other than mobile, other, work or home, custom
            // labels included, falls through to PREF.
            switch (type) {
                case Phone.TYPE_MOBILE:
                    vcard.addTelephoneNumber(number,TelephoneType.CELL);
                    break;
                case Phone.TYPE_OTHER:
                    vcard.addTelephoneNumber(number,TelephoneType.VOICE);
                    break;
                case Phone.TYPE_WORK:
                    vcard.addTelephoneNumber(number,TelephoneType.WORK);
                    break;
                case Phone.TYPE_HOME:
                    vcard.addTelephoneNumber(number,TelephoneType.HOME);
                    break;
                default:
                    vcard.addTelephoneNumber(number,TelephoneType.PREF);
                    break;
            }
        }
        // Without a try block, an error in this method propagates and fails the export.
        pCur.close();
    }

    /**
     * Getting persons notes
     *
     * @param cr
     * @param id
     * @param vcard
     */
    private void getNotes(ContentResolver cr,String id,VCard vcard){
        String where = ContactsContract.Data.CONTACT_ID + " = ?"
                + " AND "
                + ContactsContract.CommonDataKinds.Note.MIMETYPE
                + " = ?";
        String[] selectionArgs = new String[] { id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
        try {
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    where, selectionArgs, null);
            // Only the first note row is written, even if several exist.
            if (cursor.moveToFirst()) {

                String text = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                vcard.addNote(text);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Getting persons Email
     *
     * @param cr
     * @param id
     * @param vcard
     */
    private void getAllEmails(ContentResolver cr,String id,VCard vcard){
        // Email.DATA is the address column; the id is concatenated into the selection.
        Cursor emails = cr.query(Email.CONTENT_URI,null,Email.CONTACT_ID + " = " + id, null, null);
        while (emails.moveToNext()) {
            int type = emails.getInt(emails.getColumnIndex(Email.TYPE));
            String emailAddress=emails.getString(emails.getColumnIndex(Email.DATA));
            switch (type) {
                case Email.TYPE_HOME:
                    vcard.addEmail(emailAddress,EmailType.HOME);
                    break;
                case Email.TYPE_WORK:
                    vcard.addEmail(emailAddress,EmailType.WORK);
                    break;
                case Email.TYPE_MOBILE:
                    // vCard has no mobile email type, so the address is written without a type.
                    vcard.addEmail(emailAddress);
                    break;

                // Other and custom email types end up as PREF.
                default:
                    vcard.addEmail(emailAddress,EmailType.PREF);
                    break;
            }
        }
        emails.close();

    }

    /**
     *  Getting persons website
     * @param cr
     * @param id
     * @param vcard
     */
    private void get_UserWebsite(ContentResolver cr,String id,VCard vcard){
        try {
            String where = ContactsContract.Data.CONTACT_ID + " = ?"
                    + " AND "
                    + ContactsContract.CommonDataKinds.Website.MIMETYPE
                    + " = ?";
            String[] selectionArgs = new String[] { id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs, null);
            // Only the first website row is exported.
            if (cursor.moveToFirst()) {
                String website = cursor.getString(cursor.getColumnIndex(Website.URL));
                vcard.addUrl(website);
            }
            cursor.close();

        } catch (Exception e) {
            System.out.println("MainActivity.get_UserWebsite()");
        }
    }

    /**
     * Getting persons IM
     *
     * @param cr
     * @param id
     * @param vcard
     */
    private void getIM(ContentResolver cr,String id,VCard vcard){
        try {
            String where = Data.CONTACT_ID + " = ?" + " AND " + Im.MIMETYPE + " = ?";
            String[] selectionArgs = new String[] { id, Im.CONTENT_ITEM_TYPE };
            Cursor cursor = cr.query(Data.CONTENT_URI, null,where, selectionArgs, null);
            // Only the first IM row is used; any protocol other than AIM, MSN, Skype or ICQ,
            // custom included, goes through Impp.yahoo.
            if (cursor.moveToFirst()) {
                String handle = cursor.getString(cursor.getColumnIndex(Im.DATA));
                int type = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
                switch (type) {
                    case Im.PROTOCOL_AIM:
                        vcard.addImpp(Impp.aim(handle));
                        break;
                    case Im.PROTOCOL_MSN:
                        vcard.addImpp(Impp.msn(handle));
                        break;
                    case Im.PROTOCOL_SKYPE:
                        vcard.addImpp(Impp.skype(handle));
                        break;
                    case Im.PROTOCOL_ICQ:
                        vcard.addImpp(Impp.icq(handle));
                        break;

                    default:
                        vcard.addImpp(Impp.yahoo(handle));

                        break;
                }
            }
            cursor.close();

        } catch (Exception e) {
        }
    }

    /**
     * Getting persons organization
     * @param cr
     * @param id
     * @param vcard
     */
    private void get_UserOrganization(ContentResolver cr,String id,VCard vcard){
        try {
            String where = ContactsContract.Data.CONTACT_ID + " = ?"
                    + " AND "
                    + ContactsContract.CommonDataKinds.Organization.MIMETYPE
                    + " = ?";
            String[] selectionArgs = new String[] { id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    where, selectionArgs, null);
            // The first organization row's company becomes ORG and its title becomes TITLE.
            if (cursor.moveToFirst()) {

                String orgName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                vcard.setOrganization(orgName);
                vcard.addTitle(title);
                System.out.println("this is my organization");

            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*********************************************************
     * get persons Address
     * ****************************************************************
     */
    private void get_UserAddress(ContentResolver cr,String id, VCard vcard) {

        try {
            Cursor addrCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id,
                    null, null);

            while (addrCur.moveToNext()) {
                // StructuredPostal.DATA is the formatted address, stored whole in the street
                // field.
                String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                int typeColmn = addrCur.getInt(addrCur.getColumnIndex(StructuredPostal.TYPE));

                Address address=new Address();
                address.setStreetAddress(street);
                // Other is written as PREF; any unlisted type, custom included, is written as DOM.
                switch (typeColmn) {
                    case StructuredPostal.TYPE_HOME:
                        address.addType(AddressType.HOME);
                        vcard.addAddress(address);
                        break;
                    case StructuredPostal.TYPE_WORK:
                        address.addType(AddressType.WORK);
                        vcard.addAddress(address);
                        break;
                    case StructuredPostal.TYPE_OTHER:
                        address.addType(AddressType.PREF);
                        vcard.addAddress(address);
                        break;
                    default:
                        address.addType(AddressType.DOM);
                        vcard.addAddress(address);
                        break;
                }

            }
            addrCur.close();
        }

        catch (Exception e) {
            System.out.println("MainActivity.get_UserAddress()");
        }
    }
}
