package zenveto.velvara.com.contactbackup;

import com.melrarel.contactbackup.utils.Contact;

import java.util.ArrayList;

/**
 * A merge group: the name its contacts share, whether the user checked it for merging, and the
 * phone and email entries of the merged contact. Both lists start empty, and the getters return
 * the live lists, so callers can change them.
 */
public class MergeContactItem {
	private String name;
	private boolean checked;
	private ArrayList<Contact> numbers=new ArrayList<>();
	private ArrayList<Contact> emails=new ArrayList<>();

	public MergeContactItem() {
	}

	public MergeContactItem(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name=name;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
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

	@Override
	public String toString() {
		return name;
	}
}
