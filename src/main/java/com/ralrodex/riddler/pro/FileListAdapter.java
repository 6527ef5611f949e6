/*
 * Shows BackupEntry objects as rows, each with a name in the bundled font and an optional icon.
 * The same list goes to ArrayAdapter and into the items field. getCount, getItem and getView all
 * read the field, and getView casts each element to BackupEntry.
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

public class FileListAdapter extends ArrayAdapter<Object> {
	private ArrayList<Object> items = new ArrayList<Object>();
	private int layoutResId;
	Typeface typeface;
	private Context context;

	public FileListAdapter(Context context, int layoutResId,
			ArrayList<Object> items) {
		super(context, layoutResId, items);
		this.layoutResId = layoutResId;
		typeface = RiddlerHelper.loadTypeface(context,
				"fonts/cd.ttf");
		this.context = context;
		if (items != null)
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
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	
	@Override
	public View getView(int i, View view, ViewGroup container) {

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutResId, null);
		}

		// An element that is not a BackupEntry fails this cast with a ClassCastException.
		BackupEntry item = (BackupEntry) items.get(i);
		if (item != null) {
			TextView desc = (TextView) view
					.findViewById(R.id.simplelistitemname);
			desc.setText(item.getName());
			desc.setTypeface(typeface);
			ImageView icon = (ImageView) view.findViewById(R.id.fileicon);		
			// getSlot holds a drawable resource id; -1 means this code sets no icon for the row.
			if (item.getSlot() != -1)
				icon.setImageDrawable(getContext().getResources().getDrawable(item.getSlot()));

		}

		return view;
	}
	
}
