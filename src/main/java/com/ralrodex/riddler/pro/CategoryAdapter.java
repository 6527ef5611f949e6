/*
 * Feeds a list widget from ImageEntry objects and draws each one as an icon with an underlined
 * name in the bundled font. The constructor loads the typeface once and every row reuses it.
 * getView reuses a recycled row when one is passed in and inflates layoutResId only otherwise.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {
    private ArrayList<ImageEntry> items = new ArrayList<ImageEntry>();
    private int layoutResId;
	Typeface typeface;
	Context context = null;

    public CategoryAdapter(Context context, int layoutResId,
    		ArrayList<ImageEntry> list) {
        // A null list keeps the empty default list, so getCount reports 0 instead of failing.
        if (list != null)
            this.items = list;
        this.layoutResId = layoutResId;
        typeface = RiddlerHelper.loadTypeface(context,
				"fonts/cd.ttf");
        this.context = context;
    }
    
    
    public ImageEntry getItemAt(int i) {
    	return items.get(i);
    }



    @Override
    public int getCount() {
        if (items == null)
            return 0;
        else
            return items.size();
    }
    
    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids can't tell rows apart.
        return 0;
    }

    
    @Override
    public View getView(int i, View view, ViewGroup container) {

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutResId, null);
        }

        ImageEntry entry = items.get(i);
        if (entry != null) {
        	ImageView iconView = (ImageView) view
                    .findViewById(R.id.spinnericon);
        	iconView.setImageBitmap(entry.getImage());
        	// The background is chosen by row position, so every position must have an entry in
        	// RiddlerHelper.buttonBackgrounds.
        	iconView.setBackgroundResource(RiddlerHelper.buttonBackgrounds[i]);
            TextView desc = (TextView) view
                    .findViewById(R.id.spinnertext);
            desc.setTypeface(typeface);
            // This replaces the whole paint flag set with underline alone instead of adding
            // underline to the existing flags.
            desc.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            desc.setText(entry.getName());

        }

        return view;
    }
    

}
