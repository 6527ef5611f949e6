/*
 * Shows plain strings as underlined rows in the bundled font. getView reuses recycled row views
 * and inflates layoutResId only for new ones. The constructor stores the enabled flag on the
 * adapter.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {
	private ArrayList<String> items = new ArrayList<String>();
	private int layoutResId;
	boolean enabled = false;
	private Context context;
	Typeface typeface;

	public TextListAdapter(Context context, int layoutResId,
			ArrayList<String> items, boolean enabled) {
		this.layoutResId = layoutResId;
		this.enabled = enabled;
		this.context = context;
		typeface = RiddlerHelper.loadTypeface(context,
				"fonts/cd.ttf");
		// A null list keeps the empty default list, so the adapter shows no rows.
		if (items != null)
			this.items = items;
	}

	public String getItemAt(int i) {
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

		String text = items.get(i);
		if (text != null) {
			TextView textView = (TextView) view
					.findViewById(R.id.textlistitemname);
			textView.setTypeface(typeface);
			// Underline is OR-ed into the existing paint flags, so flags already set on the view
			// are kept.
			textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			textView.setText(text);

		}

		return view;
	}

}
