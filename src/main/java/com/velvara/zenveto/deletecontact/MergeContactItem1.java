package com.velvara.zenveto.deletecontact;

import com.melrarel.contactbackup.utils.Contact;

import java.util.ArrayList;

/**
 * Groups one name with its phone and email entries. Both lists start empty, and the getters return
 * the live lists, so callers can change them.
 */
public class MergeContactItem1 {
    private String name;
    private ArrayList<Contact> numbers=new ArrayList<>();
    private ArrayList<Contact> emails=new ArrayList<>();

    public MergeContactItem1() {
    }

    public void setName(String name) {
        this.name=name;
    }
    public String getName(){
        return name;
    }
    public void addNumber(Contact number){
        numbers.add(number);
    }
    public void addEmails(Contact email){
        emails.add(email);
    }
    public ArrayList<Contact> getEmails(){
        return  emails;
    }
    public ArrayList<Contact> getNumbers(){
        return  numbers;
    }

}
