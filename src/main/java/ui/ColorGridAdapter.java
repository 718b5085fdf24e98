/*
 * Adapter for a grid of color swatches, one cell for each color string. The swatch at index
 * selected gets a highlight background. GridItemClickListener changes that index, and
 * TimerSaveListener reads it as the chosen color.
 */
package ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldatia.app.bluefpro.R;

public class ColorGridAdapter extends BaseAdapter {

    public Context context;
    public String[] colors;
    /**
     * Index of the highlighted swatch; it is stored with a timer as the color.
     */
    public int selected;

    public ColorGridAdapter(Context context, String[] colors, int initial) {
        this.context = context;
        this.colors = colors;
        this.selected = initial;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled cells are reused, so each step below must set every visual property again.
            convertView = View.inflate(context, R.layout.grid_cell, null);
        }
        View v = convertView.findViewById(R.id.cell);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        AppUtils.setRoundedColor(v, Color.parseColor(colors[position]));
        if (position == selected) {
            convertView.setBackgroundResource(R.drawable.hilite);
        } else {
            // A recycled cell may still carry the highlight from another position, so it is
            // cleared here.
            convertView.setBackgroundResource(0);
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Items are identified by position alone; callers use selected, not getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
