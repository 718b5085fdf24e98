/*
 * Switch listener that shows the color grid when checked and removes it from the layout when
 * unchecked.
 */
package ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.meldatia.app.bluefpro.MainActivity;

public class GridVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    public final GridView grid;

    public GridVisibilityListener(MainActivity mainActivity, GridView grid) {
        this.grid = grid;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // GONE also frees the grid's layout space, which INVISIBLE would not.
        grid.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

}
