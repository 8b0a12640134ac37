/*
 * Keeps the base adapter's child rows and swaps in a header whose check box is bound to the
 * group's MergeContactItem. A check made in the list is stored on that same object in the header
 * list passed in, where the caller can read which groups to merge.
 */
package zenveto.velvara.com.contactbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The merge groups: each header has a check box that marks its group for merging.
 */
public class ExpandableMergeListAdapter extends ExpandableListAdapter<MergeContactItem> {

	public ExpandableMergeListAdapter(Context context, ArrayList<MergeContactItem> listDataHeader,
			HashMap<MergeContactItem, ArrayList<ContactItem>> listDataChild) {
		super(context, listDataHeader, listDataChild);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.merge_list_group, null);
		}
		// The cast holds because the header list is of MergeContactItem. The header text uses
		// getName rather than the toString used by the base adapter.
		final MergeContactItem group = (MergeContactItem) getGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.txtHeader))
				.setText(group.getName() + " (" + getChildrenCount(groupPosition) + ")");
		CheckBox chkGroup = convertView.findViewById(R.id.chkGroup);
		// A recycled row still carries the listener of its former group.
		chkGroup.setOnCheckedChangeListener(null);
		// The box is set from the stored state on every bind, so a group scrolled back into view
		// shows its own choice, not the recycled row's.
		chkGroup.setChecked(group.isChecked());
		// The listener captures this bind's final group, so a tap always writes to the group the
		// row shows now.
		chkGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				group.setChecked(isChecked);
			}
		});
		return convertView;
	}
}
