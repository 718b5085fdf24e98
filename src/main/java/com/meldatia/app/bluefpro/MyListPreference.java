/*
 * A list preference that passes each row view it builds to AppUtils.makeTitleMultiline before
 * returning it, matching the other preference subclasses in this package.
 */
package com.meldatia.app.bluefpro;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ui.AppUtils;

public class MyListPreference extends ListPreference {

	public MyListPreference(Context context) {
		super(context);
	}

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		AppUtils.makeTitleMultiline(view);
        return view;
    }
}
