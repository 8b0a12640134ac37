package com.melrarel.contactbackup.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.androidquery.AQuery;

/**
 * Base of every screen but the home screen: it sets the layout given by getLayout as the content
 * view, under the support action bar of the theme.
 */
public abstract class AdActivity extends AppCompatActivity {
	protected AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
	}

	public abstract int getLayout();
}
