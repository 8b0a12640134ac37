package zenveto.velvara.com.contactbackup;

/**
 * A merge group: the name its contacts share, and whether the user checked it for merging.
 */
public class MergeContactItem {
	private String name;
	private boolean checked;

	public MergeContactItem(String name) {
		this.name = name;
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

	@Override
	public String toString() {
		return name;
	}
}
