/*
 * A preference category header whose title may wrap onto several lines; each view the superclass
 * builds is passed through AppUtils.makeTitleMultiline before the list shows it.
 */
package com.meldatia.app.bluefpro;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ui.AppUtils;

public class MyPreferenceCategory extends PreferenceCategory {
	public MyPreferenceCategory(Context context, AttributeSet attrs) { super(context, attrs); }
	public MyPreferenceCategory(Context context) { super(context); }
	@Override
    public View getView(View convertView, ViewGroup parent) { return AppUtils.makeTitleMultiline(super.getView(convertView, parent)); }
}
