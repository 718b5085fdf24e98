/*
 * Click handler that opens the picker's hex field for editing. It hides the hex label, enables the
 * field and focuses it, and forces the keyboard up. Then it installs an editor action listener.
 * That listener parses the typed text into the picker's three channels, updates the bars, swatch
 * and labels, closes the field, and shows the label again.
 */
package ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class HexInputClickListener implements View.OnClickListener {

    public final ColorPicker picker;
    public final View hexLabel;

	public HexInputClickListener(ColorPicker picker, View hexLabel) {
		this.picker = picker;
		this.hexLabel = hexLabel;
	}

	@Override
	public void onClick(View v) {
		hexLabel.setVisibility(View.GONE);
        picker.hexInput.setEnabled(true);
        picker.hexInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                String text = textView.getText().toString();
                // Empty text just closes the field, and the current color stays.
                if (text.isEmpty()) {
                    picker.closeHexInput();
                } else {
                    // short input is padded with zeros to six hex digits
                    int color = (int) Long.parseLong((text + "00000").substring(0, 6), 16);
                    // Each channel is shifted down and masked to 0 to 255.
                    picker.red = color >> 16 & 0xff;
                    picker.green = color >> 8 & 0xff;
                    picker.blue = color & 0xff;
                    AppUtils.setRoundedColor(picker.colorView, color);
                    picker.redBar.setProgress(picker.red);
                    picker.greenBar.setProgress(picker.green);
                    picker.blueBar.setProgress(picker.blue);
                    picker.updateLabels();
                    picker.closeHexInput();
                }
                // The label comes back so that a later click opens the field again.
                hexLabel.setVisibility(View.VISIBLE);
                // Returning true consumes the editor action.
                return true;
            }
        });
        picker.hexInput.requestFocus();
        // Selecting everything lets the next keystrokes replace the old value.
        picker.hexInput.selectAll();
        InputMethodManager imm = (InputMethodManager)picker.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
