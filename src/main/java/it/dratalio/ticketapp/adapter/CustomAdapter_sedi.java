/*
 * Binds Sedi items to rows of row_my_sedi, filling the address, phone and id text views. New rows
 * are inflated only when the list offers no recycled view. Their TextViews are kept in a
 * ViewHolder stored as the view tag, so reused rows skip the lookup.
 */
package it.dratalio.ticketapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.oggetti.Sedi;

import java.util.List;

public class CustomAdapter_sedi  extends ArrayAdapter<Sedi>  {

	public CustomAdapter_sedi(Context context, int resource, List<Sedi> object) {
		super(context, resource, object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewOptimize(position, convertView, parent);
	}

	public View getViewOptimize(int position, View convertView, ViewGroup parent) {


		final ViewHolder viewHolder;
		final Sedi sedi = this.getItem(position);

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_my_sedi, null);

			viewHolder = new ViewHolder();
			viewHolder.TK_indirizzo = (TextView) convertView.findViewById(R.id.indirizzo);
			viewHolder.TK_telefono = (TextView) convertView.findViewById(R.id.telefono);
			viewHolder.TK_idsede = (TextView) convertView.findViewById(R.id.idsede);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.TK_indirizzo.setText(sedi.getIndirizzo());
		viewHolder.TK_telefono.setText(sedi.getTelefono());
		// The id is turned into text with toString, so an item whose getId returns null throws
		// here.
		viewHolder.TK_idsede.setText(sedi.getId().toString());

		return convertView;
	}


	/**
	 * Holds the three TextViews found once at inflation, read back through getTag on later binds.
	 */
	private class ViewHolder{
		public TextView TK_indirizzo;
		public TextView TK_telefono;
		public TextView TK_idsede;
	}


}
