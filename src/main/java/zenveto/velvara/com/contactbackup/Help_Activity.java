/*
 * Shows a help screen, setting the action bar title to the help string and reporting the help
 * layout through getLayout.
 */
package zenveto.velvara.com.contactbackup;

import android.os.Bundle;

import com.melrarel.contactbackup.utils.AdActivity;
import com.velvara.zenveto.R;

public class Help_Activity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.help);
    }

    @Override
    public int getLayout() {
        // Layout resource this screen reports to its base class.
        return R.layout.layout_help;
    }
}
