/*
 * Adapts a list of header keys and a map from each key to its contacts for an expandable list. A
 * group position indexes listDataHeader, and the group's children are looked up in listDataChild
 * by that key. The header list alone sets the group order, but every header must be a key of the
 * map or the child lookups fail. Both collections are held by reference, so changes to them show
 * on the next redraw.
 */
package zenveto.velvara.com.contactbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups of contacts: each header shows its key, each child a contact's name and number.
 */
public class ExpandableListAdapter<T> extends BaseExpandableListAdapter {
	protected final Context context;
	private final ArrayList<T> listDataHeader;
	private final HashMap<T, ArrayList<ContactItem>> listDataChild;

	public ExpandableListAdapter(Context context, ArrayList<T> listDataHeader,
			HashMap<T, ArrayList<ContactItem>> listDataChild) {
		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listDataChild;
	}

	@Override
	public int getGroupCount() {
		return listDataHeader.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return listDataChild.get(listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listDataHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Group and child ids are only positions, and after the data changes the same id can name a
	 * different row.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row the list hands back is reused. Only when there is none is the layout inflated,
			// and with no parent its root's layout parameters are dropped.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_group, null);
		}
		TextView txtHeader = convertView.findViewById(R.id.txtHeader);
		// The header is the key's toString plus the child count: a key "Alex" with 3 contacts
		// shows "Alex (3)".
		txtHeader.setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
		}
		// Children are always ContactItem, so this cast holds for any T. Name and number are set
		// on every call because a reused row still shows the previous contact.
		ContactItem item = (ContactItem) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.txtName)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.txtNumber)).setText(item.getNumber());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows can be selected, so the list reports taps on contacts.
		return true;
	}
}
