/*
 * Auto-complete text field that treats its text as semicolon-separated entries and suggests
 * completions for the last entry only. performFiltering stores the text up to the last semicolon
 * in previous, and replaceText puts it back in front of the chosen suggestion. The drop-down opens
 * only while SimplebrowserActivity.isInputMode is true. enabled(false) turns suggestions off.
 */
package com.dorvara.fbrowser;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

public class FlashAutoComplete extends AutoCompleteTextView {
	/**
	 * Set by performFiltering and read by replaceText.
	 */
	private String previous = "";
	private boolean enabled = true;

	public FlashAutoComplete(Context context) {
		super(context);
		// The platform raises a threshold of 0 or less to 1, so filtering starts from the first
		// typed character.
		setThreshold(0);
	}

	public FlashAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
	}

	public FlashAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setThreshold(0);
	}

	public void enabled(boolean value) {
		enabled = value;
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		
		if (!enabled) {
			clearListSelection();
		} else {
			String filterText = text.toString().trim();
			// With "a.com; b", lastIndexOf(";") is 5, so previous is "a.com;" and filterText is "
			// b". Without a semicolon the index is -1, so previous is "" and filterText is the
			// whole trimmed text.
			previous = filterText.substring(0, filterText.lastIndexOf(";") + 1);
			filterText = filterText.substring(filterText.lastIndexOf(";") + 1);
			// Text ending in a semicolon leaves an empty entry, and no filtering is started.
			if (!TextUtils.isEmpty(filterText)) {
				super.performFiltering(filterText, keyCode);
			}
		}
		
	}

	@Override
	protected void replaceText(CharSequence text) {
		// While disabled, picking a suggestion leaves the typed text unchanged. Otherwise it replaces
		// only the entry after the last semicolon, and the earlier entries are kept.
		if (enabled)
			super.replaceText(previous + text);
	}

	@Override
	public void setOnItemSelectedListener(
			AdapterView.OnItemSelectedListener l) {
		super.setOnItemSelectedListener(l);
	}
	
	@Override
	public void showDropDown() {
		if (SimplebrowserActivity.isInputMode)
			super.showDropDown();
	}	
	
	public void hideDropDown() {
		dismissDropDown();
	}
}
