package com.velvara.zenveto.deletecontact;

/**
 * One contact row of the clean-up lists: its contact id, name, a number and whether it is checked.
 */
public class ContactItem {
    private String id;
    private String name;
    private String number;
    private boolean checked;

    public ContactItem(String id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The list search matches this text.
     */
    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
