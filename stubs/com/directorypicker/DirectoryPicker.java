// Stand-in for the DirectoryPicker library activity: a screen built in code that walks the
// folders below external storage and returns the chosen one in the "chosenDir" extra.
package com.directorypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the non-hidden sub-folders below external storage, with a ".." row to step up
 * that appears everywhere except the root, and returns the folder on screen as an absolute path
 * under CHOSEN_DIRECTORY with RESULT_OK when Choose is tapped.
 */
public class DirectoryPicker extends Activity {
    public static final String CHOSEN_DIRECTORY = "chosenDir";

    private static final String UP = "..";

    private File root;
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = Environment.getExternalStorageDirectory();
        current = root;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(this);
        layout.addView(pathView);

        Button choose = new Button(this);
        choose.setText("Choose");
        choose.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra(CHOSEN_DIRECTORY, current.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        });
        layout.addView(choose);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            current = UP.equals(name) ? current.getParentFile() : new File(current, name);
            showCurrent();
        });
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);
        showCurrent();
    }

    /** Shows the current folder's path, a ".." row below the root, and its visible sub-folders. */
    private void showCurrent() {
        pathView.setText(current.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names);
        if (!current.equals(root)) {
            names.add(0, UP);
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
