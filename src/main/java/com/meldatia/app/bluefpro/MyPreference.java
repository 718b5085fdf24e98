/*
 * A plain preference that passes each row view it builds to AppUtils.makeTitleMultiline before
 * returning it, like the checkbox and list variants.
 */
package com.meldatia.app.bluefpro;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ui.AppUtils;

public class MyPreference extends Preference {

	public MyPreference(Context context) {
		super(context);
	}

	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		AppUtils.makeTitleMultiline(view);
        return view;
    }
}
