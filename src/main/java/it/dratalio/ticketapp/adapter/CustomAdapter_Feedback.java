/*
 * Binds Feedback items to row_feedback views for a list. It reuses recycled rows through a
 * ViewHolder stored in the view's tag and loads each reviewer's picture asynchronously with
 * DownloadImageTask.
 */
package it.dratalio.ticketapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.oggetti.Feedback;
import it.dratalio.ticketapp.utility.DownloadImageTask;

import java.util.List;

/**
 * Shows one row per review: the reviewer's picture and name, the date, the stars and the comment.
 */
public class CustomAdapter_Feedback extends ArrayAdapter<Feedback> {

	public CustomAdapter_Feedback(Context context, int resource, List<Feedback> object) {
		super(context, resource, object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final Feedback feedback = this.getItem(position);

		// Only a new row is inflated and has its views looked up; a recycled convertView brings
		// its holder in the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_feedback, null);

			viewHolder = new ViewHolder();
			viewHolder.img_utente = (ImageView) convertView.findViewById(R.id.img_utente);
			viewHolder.TK_nominativo = (TextView) convertView.findViewById(R.id.txtNominativo);
			viewHolder.TK_data = (TextView) convertView.findViewById(R.id.txtData);
			viewHolder.TK_voto = (RatingBar) convertView.findViewById(R.id.ratingVoto);
			viewHolder.TK_commento = (TextView) convertView.findViewById(R.id.txtCommento);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.TK_nominativo.setText(feedback.getNominativo());
		viewHolder.TK_data.setText(feedback.getDataInserimento());
		// voto is text parsed as a float, so "3.5" shows three and a half stars; non-numeric text
		// throws NumberFormatException.
		viewHolder.TK_voto.setRating(Float.parseFloat(feedback.getVoto()));
		viewHolder.TK_commento.setText(feedback.getCommento());
		// idImg is the reviewer's picture url, or "null" when there is none
		viewHolder.img_utente.setImageDrawable(null);
		// The image is cleared first so a recycled row stops showing the previous reviewer's
		// picture. Only an http or https url starts a download, so rows holding "null" stay blank.
		if (feedback.getIdImg().startsWith("http"))
			new DownloadImageTask(viewHolder.img_utente).execute(feedback.getIdImg());

		return convertView;
	}

	/**
	 * Holds a row's views so getView skips repeated findViewById calls.
	 */
	private class ViewHolder {
		public ImageView img_utente;
		public TextView TK_nominativo;
		public TextView TK_data;
		public RatingBar TK_voto;
		public TextView TK_commento;
	}
}
