package com.melrarel.contactbackup.utils;

import com.velvara.zenveto.R;

import java.util.Locale;

/**
 * Shared fixed values. languages and languageCode are parallel; index 0, the default, is the
 * device's own language, as it was when this class loaded.
 */
public interface Constants {
	String[] languages = {"Default", "English", "Español"};
	String[] languageCode = {Locale.getDefault().getLanguage(), "en", "es"};
	/**
	 * Icons of the clean-up menu rows, in the order of the topHeading array.
	 */
	int[] duplicatesArray = {R.drawable.ic_dup_name, R.drawable.ic_dup_number, R.drawable.ic_merge,
			R.drawable.ic_unused_email, R.drawable.ic_dup_within, R.drawable.ic_delete};
}
