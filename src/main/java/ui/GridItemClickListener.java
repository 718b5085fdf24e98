/*
 * Click handler for the color grid: it makes the tapped cell the adapter's selected swatch and
 * redraws the grid.
 */
package ui;

import android.view.View;
import android.widget.AdapterView;

import com.meldatia.app.bluefpro.MainActivity;

public class GridItemClickListener implements AdapterView.OnItemClickListener {

    public final ColorGridAdapter adapter;

    public GridItemClickListener(MainActivity mainActivity, ColorGridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        adapter.selected = pos;
        // Redrawing moves the highlight, because getView compares each position with selected.
        adapter.notifyDataSetChanged();
    }

}
