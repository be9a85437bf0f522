/*
 * Shows each Categorie2 item as a RadioButton row and turns a tap into a filter choice. A click
 * stores the button text as the second category in Setup.getSetup(), flags filters as applied,
 * reopens FirstActivity with that text and the current first category, and finishes the host
 * activity. Each bind marks the row whose text equals the stored value.
 */
package it.dratalio.ticketapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;
import it.dratalio.ticketapp.oggetti.Categorie2;

import java.util.List;

public class CustomAdapter_ListCateg2 extends ArrayAdapter<Categorie2> {

	public CustomAdapter_ListCateg2(Context context, int resource, List<Categorie2> object) {
		super(context, resource, object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewOptimize(position, convertView, parent);
	}

	public View getViewOptimize(int position, View convertView, ViewGroup parent) {


		final ViewHolder viewHolder;
		final Categorie2 cat2 = this.getItem(position);

		// Rows are inflated only when no recycled view is offered; the ViewHolder tag lets reused
		// rows skip the findViewById lookup.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_my_cat2, null);

			viewHolder = new ViewHolder();
			viewHolder.TK_cat2 = (RadioButton) convertView.findViewById(R.id.btCat2);
			viewHolder.TK_cat2.setButtonDrawable(R.drawable.flag_empty);  //di base vuota
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.TK_cat2.setText(cat2.getCategoria2().toString());
		viewHolder.TK_cat2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// v is the clicked RadioButton, and findViewById checks the view itself first, so
				// this resolves to that same button.
				String s = ((RadioButton) v.findViewById(R.id.btCat2)).getText().toString();
				((RadioButton) v.findViewById(R.id.btCat2)).setButtonDrawable(R.drawable.flag_fill);  //rendo piena solo quella cliccata

				Setup.getSetup().setCategoria2(s);
				Setup.getSetup().setTkFiltriApplicati(1);
				Log.i("COLONNA_CHECK", "CIAO SONO QUI 2 "+s);

				final Intent i = new Intent(getContext(), FirstActivity.class);
				i.putExtra("cat2Start", s);
				i.putExtra("categoriaReturn", Setup.getSetup().getCategoria());
				// The adapter's context must be an Activity, because it is cast and finished right
				// after the new FirstActivity is started.
				CustomAdapter_ListCateg2.this.getContext().startActivity(i);
				((Activity) CustomAdapter_ListCateg2.this.getContext()).finish();

			}
		});

		//rendo piena di default su app
		try {
			// If the stored second category is null, contentEquals throws, the exception is caught
			// below, and the row's checked state and drawable are left as they were.
			if (Setup.getSetup().getCategoria2().contentEquals(cat2.getCategoria2().toString())) {
				viewHolder.TK_cat2.setChecked(true);
				viewHolder.TK_cat2.setButtonDrawable(R.drawable.flag_fill);
			} else {
				viewHolder.TK_cat2.setChecked(false);
				viewHolder.TK_cat2.setButtonDrawable(R.drawable.flag_empty);
			}
		}catch(NullPointerException e){
			//nessuna selezione
			e.printStackTrace();
		}


		return convertView;
	}


	private class ViewHolder{
		public RadioButton TK_cat2;
	}


}
