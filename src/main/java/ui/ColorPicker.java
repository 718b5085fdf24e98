/*
 * Holds one RGB color and keeps three seek bars, a preview swatch, a hex text field and an RGB
 * label in step with it. The view fields are public and start as null, so whoever builds the
 * dialog must assign them before any listener fires. Seek bar moves arrive through
 * onProgressChanged. HexInputClickListener writes the channels directly and then calls
 * updateLabels and closeHexInput.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldatia.app.bluefpro.R;

import java.util.Locale;

public class ColorPicker implements SeekBar.OnSeekBarChangeListener {
	public EditText hexInput;
	public SeekBar redBar, greenBar, blueBar;
	public Activity activity;
	public int red, green, blue;
	public View colorView;
	public TextView label;
	public DialogInterface.OnClickListener okListener, cancelListener;
    public View preview;

    public ColorPicker(Activity a, int r, int g, int b,
                       DialogInterface.OnClickListener okListener,
                       DialogInterface.OnClickListener cancelListener) {
		activity = a;
		// Each channel outside 0 to 255 falls back to 0 rather than being clamped; for example 300
		// becomes 0.
		if (r < 0 || r > 0xFF) {
            r = 0;
        }
		red = r;
		if (g < 0 || g > 0xFF) {
            g = 0;
        }
		green = g;
		if (b < 0 || b > 0xFF) {
            b = 0;
        }
		blue = b;
		this.okListener = okListener;
		this.cancelListener = cancelListener;
	}

    public void closeHexInput() {
        // The field is rewritten from the current channels, so any text left half-typed is
        // discarded.
        updateLabels();
        hexInput.setEnabled(false);
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(hexInput.getWindowToken(), 0);
    }

	public final void updateLabels() {
		// Example: red 255, green 128, blue 0 gives "ff8000", shown as "FF8000". Locale.US keeps
		// the uppercasing the same in every locale.
		hexInput.setText(String.format("%02x%02x%02x", red, green, blue).toUpperCase(Locale.US));
		label.setText(Html.fromHtml(" (<font color='#990000'>" + red +
				"</font>, <font color='#00cc00'>" + green +
				"</font>, <font color='#0099ff'>" + blue + "</font>)"));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Bars are told apart by view id. Any other id changes no channel but still redraws. This
		// also runs when setProgress is called from code, not only when the user drags.
		if (seekBar.getId() == R.id.redSeekBar) {
			red = progress;
		} else if (seekBar.getId() == R.id.greenSeekBar) {
			green = progress;
		} else if (seekBar.getId() == R.id.blueSeekBar) {
			blue = progress;
		}
		AppUtils.setRoundedColor(colorView, Color.rgb(red, green, blue));
		updateLabels();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
    }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
