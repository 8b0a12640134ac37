/*
 * Exports every contact on the device into one vCard 3.0 file on a background thread and reports
 * progress and the outcome to a ContactBackup_Activity. doInBackground builds a dated file path
 * and hands it to writeToVcf, which walks the Contacts cursor one row at a time. For each contact
 * a new VCard is filled by a fixed sequence of helpers, each running its own query by contact id,
 * and the card's text is appended to the file followed by a line break. The activity is called
 * once before the work starts, once per contact through runOnUiThread, and once at the end with
 * the path (null on failure) and a message.
 */
package com.melrarel.contactbackup.utils;

import android.content.ContentResolver;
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

import zenveto.velvara.com.contactbackup.ContactBackup_Activity;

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
 * The String parameters passed to execute are not read; Integer is the progress type and the
 * String result is the written file path or null.
 */
public class ContactToVcfTask extends AsyncTask<String, Integer, String> {

    /**
     * The activity is the target of every callback and also supplies the ContentResolver and the
     * result message strings.
     */
    private final ContactBackup_Activity context;
    /**
     * Counts contacts handled so far in the current export; writeToVcf resets it and raises it
     * once per row to compute the percentage.
     */
    int curruntCount=0;

    /**
     * Class Constructor
     * @param context caller
     */
    public ContactToVcfTask(ContactBackup_Activity context) {
        this.context = context;
    }

    /**
     * Callback used to perform background computation.
     * @param params parameters
     * @return output file path
     */
    @Override
    protected String doInBackground(String... params) {
     // The folder string is joined directly to the name, so it needs its own trailing separator
     // for the file to land inside it. Two exports on the same day get the same name, and
     // FileOutputStream then truncates the earlier file. The folder is not created here, so a
     // missing folder makes the open fail and the export return null.
     String outFilePath   = AppSettings.getOutputFolder(context) + "contact_"+Util.getTodayDate()+".vcf";

       // writeToVcf catches its own exceptions and returns false for them; null then tells
       // onPostExecute that the export failed.
        return writeToVcf(outFilePath) ? outFilePath : null;
    }
    /**
     * Runs on the UI thread after doInBackground(Params...). The specified result is the value returned by doInBackground(Params...).
     * @param result result
     */
    @Override
    protected void onPostExecute(String result) {
        // A non-null path picks the success string and null picks the failure string; the activity
        // gets both the path and the message.
        context.onPostExecute(result,context.getString(result != null ? R.string.vcf_succussfully : R.string.backup_failed));
    }

    /**
     * Runs on the UI thread before doInBackground(Params...).
     */
    @Override
    protected void  onPreExecute(){
        // Lets the activity prepare its progress display before doInBackground starts.
        context.onPreExecute();
    }

    /**
     * Runs on the UI thread after publishProgress(Progress...). The timing of the execution is undefined.
     * @param values progress
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Called only when publishProgress is used; writeToVcf reports its progress through
        // runOnUiThread instead.
        context.onProgressUpdate(values);
    }

    /**
     * write contact to vcf file
     * @param outFilePath
     * @return whether the whole export was written
     */
    private boolean writeToVcf(String outFilePath) {
        // Starts the count at zero so the first contact reports one and the last reports
        // totalCount.
        curruntCount=0;
        BufferedWriter buf = null;
        Cursor cur = null;
        try {
            File outFile;
            outFile = new File(outFilePath);
            if(!outFile.exists()) {
                try {
                    // A failure here is ignored: opening the FileOutputStream below creates or
                    // truncates the file, and if that also fails the exception leads to a false
                    // return.
                    outFile.createNewFile();
                } catch(Exception e) {}
            }
            FileOutputStream fileOutput = new FileOutputStream(outFile);
            // OutputStreamWriter without a charset argument writes with the platform default
            // encoding.
            buf = new BufferedWriter(new OutputStreamWriter(fileOutput));
            ContentResolver cr      = context.getContentResolver();
            // Null projection, selection and sort return all columns of every aggregated contact
            // in the provider's default order. If the query returns null, getCount throws and the
            // export ends with false.
            cur     = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            final  int totalCount  = cur.getCount();

            // With zero contacts the loop is skipped, an empty file is left behind and true is
            // still returned, so the activity is told the export succeeded.
            if (totalCount > 0) {
                while (cur.moveToNext()) {
                    curruntCount++;
                    // Integer division rounds down: with totalCount 3 the rows give 33, 66 and
                    // 100, so 100 appears only on the last row.
                    final int per = curruntCount*100/totalCount;
                    // Progress goes straight to the activity on the UI thread instead of through
                    // publishProgress. per and done are final, so each posted runnable carries the
                    // percentage and the count for its own row.
                    final int done = curruntCount;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            context.onProgressUpdate(totalCount,done,per);
                        }
                    });
                    // The Contacts _ID is the contact id that every helper below uses to select
                    // that contact's data rows.
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    VCard vcard = new VCard();
                    // The call order fixes the order of properties in each card. Most helpers
                    // catch their own exceptions, but getAllPhoneNumber and getAllEmails do not,
                    // so a failure in either ends the whole export with false.
                    getDisplayName(cur,vcard);
                    getAllPhoneNumber(cr,cur,id,vcard);
                    getNotes(cr,id,vcard);
                    get_UserAddress(cr, id, vcard);

                    getIM(cr, id, vcard);
                    getAllEmails(cr, id, vcard);
                    get_UserOrganization(cr, id, vcard);
                    getBirthDay(cr,id,vcard);
                    get_UserWebsite(cr,id,vcard);


                    // Ezvcard serializes the single card as vCard 3.0 text; cards follow one
                    // another in the same file.
                    buf.write(Ezvcard.write(vcard).version(VCardVersion.V3_0).go());
                    buf.newLine();

                }
            }
            // Closing here flushes the buffered text before true is returned, so a write error on
            // flush still yields false; the finally block closes again.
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
            // Reads the display name column of the current Contacts row; a null name leaves FN
            // unset, and any exception only prints a marker.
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
            // Selects only the start date of birthday events for this contact, sorted by display
            // name; the id is concatenated into the selection. A failed query is caught below and
            // the card gets no birthday.
            Cursor cursor =cr.query(Data.CONTENT_URI, new String[] { Event.START_DATE},"contact_id = " + id+ " AND " + Data.MIMETYPE+ " = '" + Event.CONTENT_ITEM_TYPE + "' AND "+ Event.TYPE + " = " + Event.TYPE_BIRTHDAY, null,Phone.DISPLAY_NAME);

            if(cursor.getCount() >0) {
                while (cursor.moveToNext()) {
                    // Each row replaces the birthday set by the one before, so the last row in
                    // display-name order wins. A value that does not match yyyy-MM-dd makes parse
                    // throw, and that row is skipped without a birthday.
                    birthday = cursor.getString(0);
                    // A new formatter is built per row. For example "1990-05-17" parses to a Date
                    // at midnight in the device's default time zone.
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
        // Returns one row per phone data row of the contact, with the id bound to the placeholder.
        pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",new String[] { id }, null);
        while (pCur.moveToNext()) {
            // Maps Android phone types to vCard telephone types.
            int type = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
            String number=pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
            // Other is written as VOICE. Types other than mobile, other, work and home, including
            // custom labels, are written as PREF.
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
        // There is no try block in this method, so an exception from the query or cursor
        // propagates to writeToVcf and ends the export.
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
        // Both placeholders are bound by selectionArgs: the contact id and the note MIME type.
        String where = ContactsContract.Data.CONTACT_ID + " = ?"
                        + " AND "
                        + ContactsContract.CommonDataKinds.Note.MIMETYPE
                        + " = ?";
        String[] selectionArgs = new String[] { id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
        try {
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                            where, selectionArgs, null);
            // Only the first note row is exported even when the contact has several.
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
        // Email.DATA holds the address; the id is concatenated into the selection. Without a try
        // block, any exception here ends the export.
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

                // Any other type, including other and custom labels, is written as PREF.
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
            // Only the first website row is exported; a failure prints a marker and leaves the
            // card without a URL.
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, selectionArgs, null);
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
            // Only the first IM row is used. AIM, MSN, Skype and ICQ map to their own Impp forms;
            // every other protocol value, custom included, is written through Impp.yahoo.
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
            // Any exception in this method is swallowed, so the card simply has no IMPP property.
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
            // Only the first organization row is used; its company becomes ORG and its title is
            // added as TITLE.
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
            // Every postal row of the contact is read; the id is concatenated into the selection.
            Cursor addrCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id,
                    null, null);

            while (addrCur.moveToNext()) {
                // StructuredPostal.DATA is the formatted address, so the whole address text goes
                // into the street field.
                String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
                int typeColmn = addrCur.getInt(addrCur.getColumnIndex(StructuredPostal.TYPE));

                Address address=new Address();
                address.setStreetAddress(street);
                // Home and work keep their types, other is written as PREF, and any other type,
                // custom included, is written as DOM.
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
