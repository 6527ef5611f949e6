/*
 * Lists PasswordItem entries, each with a name, a category label, a category icon and a
 * background. The items field drives getCount, getItem and getView. setItems swaps that field, and
 * the list view shows the new data after the usual change notification. Category numbers start at
 * -1 and are shifted up by one to index three parallel arrays: RiddlerHelper.categoryIcons,
 * RiddlerHelper.buttonBackgrounds and the categories string array.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemsAdapter extends ArrayAdapter {
    private ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
    private int layoutResId;
    private Context context;
	Typeface typeface;

    public ItemsAdapter(Context context, int layoutResId,
    		ArrayList<PasswordItem> items) {
        super(context, layoutResId, items);
        typeface = RiddlerHelper.loadTypeface(context,
				"fonts/cd.ttf");
        this.layoutResId = layoutResId;
        this.context = context;
        if (items != null)
            this.items = items;
    }
    
    
    public PasswordItem getItemAt(int i) {
    	return items.get(i);
    }

    public ArrayList<PasswordItem> getItems() {
        return items;
    }

    /**
     * Only this field changes; the list given to ArrayAdapter's constructor stays as it was.
     */
    public void setItems(ArrayList<PasswordItem> items) {
        this.items = items;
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
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup container) {
    	// The category names are read from resources on every call. Index 0 belongs to category
    	// -1.
    	String[] categories = context.getResources().getStringArray(R.array.categories);

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutResId, null);
        }

        PasswordItem item = items.get(i);
        if (item != null) {
        	ImageView icon = (ImageView) view.findViewById(R.id.itemicon);
            TextView description = (TextView) view
                    .findViewById(R.id.itemdescription);

            TextView name = (TextView) view.findViewById(R.id.itemname);
            description.setTypeface(typeface);
            name.setTypeface(typeface);
            // Valid categories run from -1 to categoryIcons.length - 2. With 5 icons, category 3
            // uses index 4, while category 4 lands in this branch and gets the ghost icon, the
            // unknown-category text and the first background.
            if (item.getCategory() < -1 || item.getCategory() >= RiddlerHelper.categoryIcons.length - 1) {
            	icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ghosti));
            	description.setText(R.string.unknowncat);
            	icon.setBackgroundResource(RiddlerHelper.buttonBackgrounds[0]);
            }
            else {
            	icon.setImageDrawable(getContext().getResources().getDrawable(RiddlerHelper.categoryIcons[item.getCategory() + 1]));
            	description.setText(categories[item.getCategory() + 1]);
            	icon.setBackgroundResource(RiddlerHelper.buttonBackgrounds[item.getCategory() + 1]);
            }
            
            name.setText(item.getName());
        }

        return view;
    }
    
    

}
