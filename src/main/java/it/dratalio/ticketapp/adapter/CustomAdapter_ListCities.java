/*
 * Binds Cities items to rows of row_my_city showing region and province, reusing recycled rows
 * through a ViewHolder kept in the view tag. A city with an empty region string gets its region
 * text hidden, so only the province shows.
 */
package it.dratalio.ticketapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.oggetti.Cities;

import java.util.List;

public class CustomAdapter_ListCities extends ArrayAdapter<Cities> {

	public CustomAdapter_ListCities(Context context, int resource, List<Cities> object) {
		super(context, resource, object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewOptimize(position, convertView, parent);
	}

	public View getViewOptimize(int position, View convertView, ViewGroup parent) {


		final ViewHolder viewHolder;
		final Cities cities = this.getItem(position);

		// A null convertView means nothing can be recycled, so the layout is inflated and its two
		// TextViews are cached once.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_my_city, null);

			viewHolder = new ViewHolder();
			viewHolder.TK_regione = (TextView) convertView.findViewById(R.id.btRegion);
			viewHolder.TK_prov = (TextView) convertView.findViewById(R.id.btProv);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.TK_regione.setText(cities.getRegione());
		viewHolder.TK_prov.setText(cities.getProvincia());

		// Visibility is set in both branches because a recycled row may still be GONE from an
		// earlier city with an empty region.
		if (cities.getRegione().contentEquals("")) {
			viewHolder.TK_regione.setVisibility(View.GONE);
		} else {
			viewHolder.TK_regione.setVisibility(View.VISIBLE);
		}

		return convertView;
	}


	private class ViewHolder{
		public TextView TK_regione;
		public TextView TK_prov;
	}


}
