/*
 * Shows store products as rows with title, description and price, plus a buy icon or a bought icon
 * depending on purchase state. Rows are recycled through a ViewHolder kept in the view tag, so
 * findViewById and typeface setup run only when a row is first inflated. The title has
 * parenthesised text removed with a non-greedy pattern, so "Gold (Extra) pack" becomes "Gold
 * pack". Tapping the buy icon passes the product id and row position to the BillingManager.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodex.billing.BillingManager;
import com.ralrodex.billing.OwnedItem;

import java.util.ArrayList;

public class PremiumItemsAdapter extends ArrayAdapter {
	private ArrayList<OwnedItem> items;
	private int layoutResId;
	private Activity activity;
	private BillingManager listener;

	Typeface typeface;

	public PremiumItemsAdapter(Activity activity, int layoutResId,
			ArrayList<OwnedItem> items, BillingManager listener) {
		super(activity, layoutResId, items);
		this.layoutResId = layoutResId;
		this.activity = activity;
		// The list is stored as given with no null check, and getCount calls size on it directly,
		// so it must not be null.
		this.items = items;
		this.listener = listener;
		typeface = RiddlerHelper.loadTypeface(activity,
				"fonts/cd.ttf");
	}

	public OwnedItem getItemAt(int i) {
		return items.get(i);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return getItemAt(i);
	}

	/**
	 * Holds a row's child views. It is attached with setTag when the row is inflated and read back
	 * with getTag when the row is reused.
	 */
	class ViewHolder {
		public TextView title;
		public TextView description;
		public TextView price;
		public ImageView buyIcon;
		public ImageView boughtIcon;
	}

	@Override
	public View getView(final int position, View view, ViewGroup container) {
		final OwnedItem owned = items.get(position);

		ViewHolder holder;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutResId, null);
			holder = new ViewHolder();
			holder.title = (TextView) view
					.findViewById(R.id.premiumitemname);
			holder.title.setTypeface(typeface);
			holder.description = (TextView) view
					.findViewById(R.id.premiumitemdescription);
			holder.description.setTypeface(typeface);
			holder.price = (TextView) view.findViewById(R.id.premiumitemprice);
			holder.price.setTypeface(typeface);
			holder.buyIcon = (ImageView) view
					.findViewById(R.id.premiumitembuy);
			holder.boughtIcon = (ImageView) view
					.findViewById(R.id.premiumitembought);			
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		// strip the parenthesised part of the title
		holder.title.setText(owned.getTitle().replaceAll("\\(.+?\\)", ""));
		holder.description.setText(owned.getDescription());
		holder.price.setText(owned.getPrice());

		if (owned.isPurchased()) {
			holder.buyIcon.setVisibility(View.GONE);
			holder.boughtIcon.setVisibility(View.VISIBLE);
		} else {
			holder.boughtIcon.setVisibility(View.GONE);
			holder.buyIcon.setVisibility(View.VISIBLE);

			// A new listener is installed on every bind, so a recycled row always buys the product
			// now at this position. Purchased rows hide the icon and keep whatever listener it
			// had.
			holder.buyIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					listener.buyItem(owned.getProductId(), position);
				}

			});
		}

		return view;
	}

}
