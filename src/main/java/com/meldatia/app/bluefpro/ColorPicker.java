/*
 * Runs a dialog where the user picks a colour with three 0–255 seek bars or a typed six-digit hex
 * code. The sliders, the hex field and the preview stay in step through the shared red, green and
 * blue fields. A slider move goes through onProgressChanged. A confirmed hex entry goes through
 * updateColorView, which sets the sliders in turn. The caller's APPLY and DEFAULT listeners read
 * the result through the getters.
 */
package com.meldatia.app.bluefpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.Locale;

public class ColorPicker implements SeekBar.OnSeekBarChangeListener {
	private int red, green, blue;
	private View base;
	private TextView txtRGB;
	EditText txtHex;
	SeekBar redSeekBar;
	SeekBar greenSeekBar;
	SeekBar blueSeekBar;
	View colorView;
	int seekBarLeft;
	Rect thumbRect;
	public Activity context;
	private DialogInterface.OnClickListener onPositiveButtonClick;
	private DialogInterface.OnClickListener onNeutralButtonClick;
	
	public ColorPicker(Activity context, int red, int green, int blue,
			DialogInterface.OnClickListener onPositiveButtonClick, DialogInterface.OnClickListener onNeutralButtonClick) {
		this.context = context;
		// Any component outside 0–255 becomes 0 rather than being clamped, so 300 gives 0, not
		// 255.
		if (red >= 0 && red <= 255) {
			this.red = red;
		}
		else {
			this.red = 0;
		}
		if (green >= 0 && green <= 255) {
			this.green = green;
		}
		else {
			this.green = 0;
		}
		if (blue >= 0 && blue <= 255) {
			this.blue = blue;
		}
		else {
			this.blue = 0;
		}
		this.onPositiveButtonClick = onPositiveButtonClick;
		this.onNeutralButtonClick = onNeutralButtonClick;
	}

	private ContextThemeWrapper getLightTheme() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
		}
		return null;
	}
	
	public void show() {
		base = View.inflate(context, R.layout.color_picker, null);
		AlertDialog colorPickerDialog = new AlertDialog.Builder(getLightTheme())
		.setIcon(R.drawable.filter)
		.setTitle("Custom Filter Color")
		.setView(base)

		.setPositiveButton(Html.fromHtml("<b>APPLY</b>"), onPositiveButtonClick)
		.setNeutralButton("DEFAULT", onNeutralButtonClick)
		.setNegativeButton("CANCEL", null).create();
		
		colorView = base.findViewById(R.id.colorView);
		redSeekBar = base.findViewById(R.id.redSeekBar);
		greenSeekBar = base.findViewById(R.id.greenSeekBar);
		blueSeekBar = base.findViewById(R.id.blueSeekBar);
		txtHex = base.findViewById(R.id.txtHex);
		txtRGB = base.findViewById(R.id.txtRGB);
		
		// The listener is attached before setProgress, so each setProgress that changes a bar's
		// value recomputes the preview and text.
		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);
		redSeekBar.setProgress(red);
		greenSeekBar.setProgress(green);
		blueSeekBar.setProgress(blue);
		// These run explicitly because setProgress(0) on a bar already at 0 fires no callback.
		colorView.setBackgroundColor(Color.rgb(red, green, blue));
		updateDisplayText();
		
		txtHex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Enter on a hardware keyboard is accepted as well as the IME Search and Done
				// actions.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						   || (event.getAction() == KeyEvent.ACTION_DOWN 
						   && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					updateColorView(v.getText().toString());
					InputMethodManager imm = (InputMethodManager) context.
			                getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtHex.getWindowToken(), 0);
		            handled = true;
		        }
		        return handled;
			}
		});
		
		colorPickerDialog.show();
	}

	private void updateDisplayText() {
		// Example: 255, 128, 0 is shown as "FF8000"; each component is always two uppercase hex
		// digits.
		txtHex.setText(String.format("%02x%02x%02x", red, green, blue).toUpperCase(Locale.US));
		txtRGB.setText(Html.fromHtml(" (<font color='#990000'>" + red + "</font>, <font color='#009900'>" + green + "</font>, <font color='#0000aa'>" + blue + "</font>)"));
	}

	private void updateColorView(String str) {
		// Needs one or more hex digits with an optional leading minus, so "#FF8000" fails and gets
		// the error instead.
		if (str.matches("-?[0-9a-fA-F]+")) {
		    // intValue keeps only the low 32 bits, and the masks below keep only the low 24.
		    // Example: "FF8000" gives red 255, green 128, blue 0. "1FF8000" gives the same colour,
		    // because digits above the sixth are dropped.
		    int value = new BigInteger(str, 16).intValue();
		    red = (value >> 16) & 0xff;
			green = (value >> 8) & 0xff;
			blue = (value >> 0) & 0xff;
			colorView.setBackgroundColor(Color.rgb(red, green, blue));
			redSeekBar.setProgress(red);
			greenSeekBar.setProgress(green);
			blueSeekBar.setProgress(blue);
			// Rewrites the field in normal form, so "ff8" becomes "000FF8".
			updateDisplayText();
		}
		else {
			txtHex.setError(context.getResources().getText(R.string.materialcolorpicker__errHex));
		}
	}
	
	/**
	 * fromUser is ignored, so changes made by setProgress from code update the state just as drags
	 * do.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar.getId() == R.id.redSeekBar) {
			red = progress;
		}
		else if(seekBar.getId() == R.id.greenSeekBar) {
			green = progress;
		}
		else if(seekBar.getId() == R.id.blueSeekBar) {
			blue = progress;
		}
		colorView.setBackgroundColor(Color.rgb(red, green, blue));
		updateDisplayText();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
	
	public int getColor() {
		return Color.rgb(red, green, blue);
	}
	
	public String getHexColor() {
		// Lowercase with a leading '#', unlike the uppercase hex field, so 255, 128, 0 gives
		// "#ff8000".
		return "#" + String.format("%02x%02x%02x", red, green, blue);
	}
	
}
