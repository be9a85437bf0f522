/*
 * Shows tickets near the user's position in a swipe-refreshable list, nearest first. onCreateView
 * picks one of three loads: on pull-to-refresh it downloads with GetTickets and then rereads the
 * database; on first use it does the same behind a blocking progress dialog; otherwise it only
 * reads the database. Each read runs GetTicketsFromDb, and its onPostExecute overrides build a
 * CustomAdapterTicket, sort it and wire row clicks. A Google API client connected in onStart and
 * disconnected in onStop calls onConnected, which resolves the last known position and stores
 * city, latitude and longitude in Setup. GetTicketsFromDb turns those coordinates into a kilometre
 * distance per ticket and drops tickets beyond the Setup radius.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import it.dratalio.ticketapp.GetTickets;
import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapterTicket;
import it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio;
import it.dratalio.ticketapp.oggetti.Ticket;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own Google API connection and failure listener, so buildGoogleApiClient can
 * register this instance for both callbacks.
 */
public class FragmentVicino extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Last fix from the fused provider, set by displayLocation; it stays null when the provider
	 * has no known position.
	 */
	private Location mLastLocation;
	// Google client to interact with Google API
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // vicini
    private Location loc = new Location("network");
    /**
     * loc holds the user position from Setup and loc2 a ticket's coordinates; GetTicketsFromDb
     * reuses both for every cursor row instead of allocating two Location objects per ticket. The
     * provider string only labels them.
     */
    private Location loc2 = new Location("network");
    /**
     * Distance of the row being read, formatted with one decimal and a dot separator; it is reset
     * to "0" before each row.
     */
    private String km;
    /**
     * citta, cerca and cat2 are refilled from Setup at each database read, and citta is then
     * cleared to an empty string before the query runs.
     */
    public String citta = "";
	public String cerca = "";
	public String cat2 = "";
	
	Integer nElementiScroll = 0;

    /**
     * URL built by the first-download branch of onCreateView; the refresh listener builds its own
     * local url with the same pattern, which shadows this field.
     */
    public static String url = "";
    
	/**
	 * Plain factory with no arguments; nothing is put in a Bundle.
	 */
	public static FragmentVicino newInstance() {
		return new FragmentVicino();
	}

	/**
	 * Inflates the list layout, sets up location and the refresh listener, then chooses between
	 * the first-download path and the database-only path by the download status in Setup. The
	 * status is set to "1" before the download starts, so a second onCreateView during that
	 * download takes the database-only path.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		Log.d("TESTx", "QUI CI STO");		
		View view = inflater.inflate(R.layout.fragment_fragment_vicino, container, false);

		// User id from Setup, captured as final so the refresh listener can append it to the
		// request URL later.
		final String IDUTENTE = Setup.getSetup().getTkID();
    	
		Toolbar tb = (Toolbar) (getActivity()).findViewById(R.id.toolbar2);
		final TextView txtCitySel = (TextView) tb.findViewById(R.id.txtCitySel);
		
		/** SwipeRefreshLayout start **/
			final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
			// The refresh spinner alternates between two orange shades.
			mSwipeRefreshLayout.setColorScheme(android.R.color.holo_orange_dark, 
		            android.R.color.holo_orange_light, 
		            android.R.color.holo_orange_dark, 
		            android.R.color.holo_orange_light);
		/** google play service start **/		
		if (checkPlayServices()) {			
			// The client is built only when Play services are usable. Otherwise mGoogleApiClient
			// stays null, onStart and onStop skip it, and no location is fetched.
			buildGoogleApiClient();
			Log.w("TEST 1", "CHECK PLAY SERVICE");
			}
		
					
			
			// Pull-to-refresh always downloads again, whatever the download status in Setup says.
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
				@Override
				public void onRefresh() {
					// The URL is https, the server address, the API end point, then CMD=TK and the
					// user id as query parameters. For example, with user id 42 the query ends in
					// ?CMD=TK&idutente=42.
					String url = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=TK&idutente="+IDUTENTE;
					// Overriding onPostExecute chains the database read after the download has
					// finished on the UI thread, so the list is built from the freshly stored
					// rows.
					GetTickets getticket = new GetTickets(getActivity(),url){
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);					

							GetTicketsFromDb getticketfromdb = new GetTicketsFromDb(){

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									
				                   
								}

								@Override
								protected void onPostExecute(LinkedList displayList) {
									
									
									// vista is the root view handed to execute(view) and saved by
									// doInBackground; the list and the result text are looked up
									// inside it.
									ListView listView = (ListView) vista.findViewById(R.id.ListViewDemo);
					    			
					    			/** adapter **/					    			
					    			try {
					    				// A NullPointerException while building the adapter or
					    				// wiring the list is caught and only logged; if it happens
					    				// before setAdapter, the previous adapter stays on screen.
					    				CustomAdapterTicket adpt = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, displayList);
					    				
					    				/**Sorting start**/
										adpt.sort(new Comparator<Ticket>(){
									        // sorting is fixed at 5, so only the distance branch
									        // runs. It sorts in ascending kilometres: 1.2 against
									        // 3.5 returns -1 and the nearer ticket comes first,
									        // and equal distances return 0. The other branches
									        // order by average vote, downloads or highlight with
									        // the higher first, by insertion date newest first, or
									        // by expiry date soonest first.
									        @Override
									        public int compare(Ticket ticket1, Ticket ticket2)
									        {
									        	Integer sorting =  5 ;
									            switch (sorting) 
									            {
									                case 1:		/*** media voti ***/
									                	Integer idd1;
									                	Integer idd2;
									                	idd1 = ticket1.getMediaVoti();
									                	idd2 = ticket2.getMediaVoti();
									                    if (idd1 > idd2)
									                    {
									                        return -1;
									                    }
									                    else if (idd1 < idd2)
									                    {
									                        return 1;
									                    }
									                    break;
									                case 2:		/*** scaricati ***/
									                	Integer id1;
									                	Integer id2;
									                	id1 = ticket1.getScaricati();
									                	id2 = ticket2.getScaricati();
									                    if (id1 > id2)
									                    {
									                        return -1;
									                    }
									                    else if (id1 < id2)
									                    {
									                        return 1;
									                    }
									                    break;
									                // Dates are parsed as yyyy-MM-dd with a new
									                // formatter for each comparison; a date that fails
									                // to parse is left null.
									                case 3:		/*** data di inserimento ***/
									                	Date dtInsertion1;
									                	Date dtInsertion2 = null;
									                	SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd");
									                	try {
									                		dtInsertion1 = sdf_in.parse(ticket1.getDataInserimento());
									                	} catch (ParseException e) {
															e.printStackTrace();
															dtInsertion1 = null;
														}
									                	try {
									                		dtInsertion2 = sdf_in.parse(ticket2.getDataInserimento());
									                	} catch (ParseException e) {
															e.printStackTrace();
														}
									                	if(dtInsertion1.compareTo(dtInsertion2) > 0) { 
									                		return -1;
									                	} else if (dtInsertion1.compareTo(dtInsertion2) < 0) {
									                		return 1; 
									                	} else {
									                		break;
									                	}
									                case 4:		/*** data di scadenza ***/
									                	Date dtExpire1;
									                	Date dtExpire2 = null;
									                	SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-dd");
									                	try {
									                		dtExpire1 = sdf_out.parse(ticket1.getDataScadenza());
									                	} catch (ParseException e) {
									                		e.printStackTrace();
									                		dtExpire1 = null;
									                	}
									                	try {
									                		dtExpire2 = sdf_out.parse(ticket2.getDataScadenza());
									                	} catch (ParseException e) {
									                		e.printStackTrace();
									                	}
									                	if(dtExpire1.compareTo(dtExpire2) > 0) { 
									                		return 1;
									                	} else if (dtExpire1.compareTo(dtExpire2) < 0) {
									                		return -1; 
									                	} else {
									                		break;
									                	}
									                case 5:		/*** distanza ***/
									                	double d11 = ticket1.getDistanza();
									                    double d22 = ticket2.getDistanza();
									                    if (d11 > d22) {
									                    	return 1;
									                    }
									                    if (d11 < d22) {
									                     	return -1;
									                    }
									                	break;
									                default:	/** Evidenza ticket **/
									                	Integer evid1;
									                	Integer evid2;
									                    evid1 = ticket1.getEvidenza();
									                    evid2 = ticket2.getEvidenza();
									                    if (evid1 > evid2)
									                    {
									                        return -1;
									                    }
									                    else if (evid1 < evid2)
									                    {
									                        return 1;
									                    }
													break;
									            }
									            // Reached after a break, which means the two tickets
									            // tie on the chosen key.
									            return 0;
									        }     
									    });
										/**Sorting end**/
										
										
					    				
					    				adpt.notifyDataSetChanged();
					    				// Zero divider height and a null divider remove the
					    				// separators between rows.
					    				listView.setDividerHeight(0);
					    				listView.setDivider(null);
					    				listView.setAdapter(adpt);
										TextView textbar = (TextView)vista.findViewById(R.id.resultText);
										// An empty filtered list shows the no-results message;
										// otherwise any earlier message is cleared.
										if(displayList.isEmpty()){
						    				textbar.setText("Nessun risultato trovato");
										}else{
											textbar.setText("");
										}
										
										/** restore the saved scroll position **/
										Log.w("COLONNATEST", String.valueOf(Setup.getSetup().getPosizioneScroll()));
										// The scroll position saved in Setup is applied as a pixel
										// offset with scrollListBy, and only when it is positive.
										// This runs after setAdapter so there are rows to scroll.
										if(Setup.getSetup().getPosizioneScroll()>0){
											listView.scrollListBy(Setup.getSetup().getPosizioneScroll());
										}
										
										
										
										// The listener is replaced on every refresh, so only the
										// newest adapter's rows respond.
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> adapter, View vv, int position, long arg){
												  
												  TextView landingurl = (TextView) vv.findViewById(R.id.TK_landing);
												   
												  
												  
												  // A row whose landing text is non-empty and accepted
												  // by URLUtil as a URL opens in an external viewer
												  // through ACTION_VIEW; every other row opens
												  // OffertaDettaglio.
												  if(!landingurl.getText().equals("") && URLUtil.isValidUrl(landingurl.getText().toString())){
													  Intent myWebLink = new Intent(Intent.ACTION_VIEW);
													  myWebLink.setData(Uri.parse(landingurl.getText().toString()));
													  startActivity(myWebLink);
												  }else{
													  
													  Intent webIntent = new Intent(getActivity(), OffertaDettaglio.class);
													  
													  // The detail screen gets id, uuid, codice and foto
													  // as CharSequence extras read from the clicked row's
													  // own text views, so the values are whatever the
													  // adapter bound to that row.
													  TextView value1 = (TextView) vv.findViewById(R.id.TK_id);
													  webIntent.putExtra("id", value1.getText());
													   
													  TextView value5 = (TextView) vv.findViewById(R.id.TK_uuid);
													  webIntent.putExtra("uuid", value5.getText());
													  
													  TextView value6 = (TextView) vv.findViewById(R.id.TK_codice);
													  webIntent.putExtra("codice", value6.getText());
													   
													  TextView value9 = (TextView) vv.findViewById(R.id.TK_foto);
													  webIntent.putExtra("foto", value9.getText());
													  startActivity(webIntent);
												  }
											}
										});     
					    			} catch (NullPointerException e) {
					    				 e.printStackTrace();
					    			}
									// This sits after the try/catch, so the spinner stops even
									// when building the list failed.
									mSwipeRefreshLayout.setRefreshing(false);
									
								}
					    	};
					    	
					    	// doInBackground reads views[0], so the root view must be passed here
					    	// for vista to be set.
					    	getticketfromdb.execute(view);
					    	
							
						}
					};
					// The download runs asynchronously; the listener returns at once and the list
					// updates when both tasks have finished.
					getticket.execute();
					
				}
			
		});			
		/** SwipeRefreshLayout end **/
		
		if(	Setup.getSetup().getTkStatusDownload() == "0"){
			
			/** se return a 0 vuol dire che il db di SQLITE non è ancora stato popolato 
			 *  quindi bisogna inserire la riga di download e popolare.. **/
			Setup.getSetup().setTkStatusDownload("1");
			// Same URL pattern as the refresh listener, but stored in the static url field and
			// logged.
			url = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=TK&idutente="+IDUTENTE;
			Log.d("DEBUG > " + this.getClass().getName(), url);
			// Same download as a refresh, but a progress dialog covers the screen until the
			// downloaded rows have been listed.
			GetTickets getticket = new GetTickets(getActivity(),url){
				// The dialog is created in onPreExecute and dismissed only by the chained database
				// read, which reaches it through the enclosing task.
				ProgressDialog dialog;
				private Context mContext;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
		
					// setCancelable(false) and blocking outside touches keep the dialog up until
					// the database read dismisses it, so the user cannot act on the empty list
					// during the first download.
					dialog = new ProgressDialog(getActivity());
		            dialog.setMessage("Aggiornamento Ticket ....");
		            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setIndeterminate(true);
		            dialog.show();

				}
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);					
					
					
					// Chaining the read inside onPostExecute guarantees the database is queried
					// only after the download has stored its rows.
					GetTicketsFromDb getticketfromdb = new GetTicketsFromDb(){

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							
							
						}

						@Override
						protected void onPostExecute(LinkedList displayList) {
							super.onPostExecute(displayList);
							
							 // The UI work is skipped when the fragment is no longer attached, but
							 // the dialog below is still dismissed.
							 if (getActivity() != null) {
								ListView listView = (ListView) vista.findViewById(R.id.ListViewDemo);
				    			
				    			/** adapter **/					    			
				    			
				    				CustomAdapterTicket adpt = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, displayList);
				    				
				    				/**Sorting start**/
									adpt.sort(new Comparator<Ticket>(){
								        @Override
								        public int compare(Ticket ticket1, Ticket ticket2)
								        {
								        	// Fixed at 5 as in the refresh path, so tickets are
								        	// ordered nearest first and the other branches never
								        	// run.
								        	Integer sorting =  5 ;
								            switch (sorting) 
								            {
								                case 1:		/*** media voti ***/
								                	Integer idd1;
								                	Integer idd2;
								                	idd1 = ticket1.getMediaVoti();
								                	idd2 = ticket2.getMediaVoti();
								                    if (idd1 > idd2)
								                    {
								                        return -1;
								                    }
								                    else if (idd1 < idd2)
								                    {
								                        return 1;
								                    }
								                    break;
								                case 2:		/*** scaricati ***/
								                	Integer id1;
								                	Integer id2;
								                	id1 = ticket1.getScaricati();
								                	id2 = ticket2.getScaricati();
								                    if (id1 > id2)
								                    {
								                        return -1;
								                    }
								                    else if (id1 < id2)
								                    {
								                        return 1;
								                    }
								                    break;
								                case 3:		/*** data di inserimento ***/
								                	Date dtInsertion1;
								                	Date dtInsertion2 = null;
								                	SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd");
								                	try {
								                		dtInsertion1 = sdf_in.parse(ticket1.getDataInserimento());
								                	} catch (ParseException e) {
														e.printStackTrace();
														dtInsertion1 = null;
													}
								                	try {
								                		dtInsertion2 = sdf_in.parse(ticket2.getDataInserimento());
								                	} catch (ParseException e) {
														e.printStackTrace();
													}
								                	if(dtInsertion1.compareTo(dtInsertion2) > 0) { 
								                		return -1;
								                	} else if (dtInsertion1.compareTo(dtInsertion2) < 0) {
								                		return 1; 
								                	} else {
								                		break;
								                	}
								                case 4:		/*** data di scadenza ***/
								                	Date dtExpire1;
								                	Date dtExpire2 = null;
								                	SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-dd");
								                	try {
								                		dtExpire1 = sdf_out.parse(ticket1.getDataScadenza());
								                	} catch (ParseException e) {
								                		e.printStackTrace();
								                		dtExpire1 = null;
								                	}
								                	try {
								                		dtExpire2 = sdf_out.parse(ticket2.getDataScadenza());
								                	} catch (ParseException e) {
								                		e.printStackTrace();
								                	}
								                	if(dtExpire1.compareTo(dtExpire2) > 0) { 
								                		return 1;
								                	} else if (dtExpire1.compareTo(dtExpire2) < 0) {
								                		return -1; 
								                	} else {
								                		break;
								                	}
								                case 5:		/*** distanza ***/
								                	double d11 = ticket1.getDistanza();
								                    double d22 = ticket2.getDistanza();
								                    if (d11 > d22) {
								                    	return 1;
								                    }
								                    if (d11 < d22) {
								                     	return -1;
								                    }
								                	break;
								                default:	/** Evidenza ticket **/
								                	Integer evid1;
								                	Integer evid2;
								                    evid1 = ticket1.getEvidenza();
								                    evid2 = ticket2.getEvidenza();
								                    if (evid1 > evid2)
								                    {
								                        return -1;
								                    }
								                    else if (evid1 < evid2)
								                    {
								                        return 1;
								                    }
												break;
								            }
								            return 0;
								        }     
								    });
									/**Sorting end**/					    				
									
				    				adpt.notifyDataSetChanged();
				    				listView.setDividerHeight(0);
				    				listView.setDivider(null);
				    				// This path does not restore the saved scroll position, so the
				    				// first list opens at the top.
				    				listView.setAdapter(adpt);				   					
								 TextView textbar = (TextView)vista.findViewById(R.id.resultText);
								 // An empty result shows the no-results message and a non-empty
								 // one clears it, as on the refresh path.
								 if(displayList.isEmpty()){
						    				textbar.setText("Nessun risultato trovato");
								 }else{
									 textbar.setText("");
								 }				    				
								
				    			
								// Click handling matches the refresh path: a valid landing URL
								// opens externally, anything else opens the detail screen.
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapter, View vv, int position, long arg){
										  
										  TextView landingurl = (TextView) vv.findViewById(R.id.TK_landing);
										   
										  
										  
										  if(!landingurl.getText().equals("") && URLUtil.isValidUrl(landingurl.getText().toString())){
											  Intent myWebLink = new Intent(Intent.ACTION_VIEW);
											  myWebLink.setData(Uri.parse(landingurl.getText().toString()));
											  startActivity(myWebLink);
										  }else{
											  
											  Intent webIntent = new Intent(getActivity(), OffertaDettaglio.class);
											  
											  TextView value1 = (TextView) vv.findViewById(R.id.TK_id);
											  webIntent.putExtra("id", value1.getText());
											   
											  TextView value5 = (TextView) vv.findViewById(R.id.TK_uuid);
											  webIntent.putExtra("uuid", value5.getText());
											  
											  TextView value6 = (TextView) vv.findViewById(R.id.TK_codice);
											  webIntent.putExtra("codice", value6.getText());
											   
											  TextView value9 = (TextView) vv.findViewById(R.id.TK_foto);
											  webIntent.putExtra("foto", value9.getText());
											  startActivity(webIntent);
										  }
									}
								});    
				            } 
								 // An IllegalArgumentException from dismissal is logged. Clearing
								 // the reference makes the null check skip any later attempt.
								 try {
									 if (dialog != null) {
					    					dialog.dismiss();
					    					dialog = null;
					    				}
								 } catch (IllegalArgumentException e) {
					    				e.printStackTrace();
					    		}
								
								
						}
			    	};
			    	
			    	getticketfromdb.execute(view);
			    	
					
				}
			};
			// The progress dialog appears in onPreExecute before the network work starts.
			getticket.execute();
				
		}else{
			/** il db è già stato popolato: leggo i ticket dal db
			 *  per preparare l'adapter **/
		
			new GetTicketsFromDb(){
				
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					// Database-only path: no download, no progress dialog and no scroll restore,
					// so the rows are whatever the last download stored.
					@Override
					protected void onPostExecute(LinkedList displayList) {
						
						
						
							ListView listView = (ListView) vista.findViewById(R.id.ListViewDemo);
			    			
			    			/** adapter **/
							try {
								// A NullPointerException while building or wiring the list is
								// caught and logged, leaving the list as it was.
								CustomAdapterTicket adpt = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, displayList);
								
								/**Sorting start**/
								adpt.sort(new Comparator<Ticket>(){
							        @Override
							        public int compare(Ticket ticket1, Ticket ticket2)
							        {
							        	// Fixed at 5 here too, so the list is always ordered by
							        	// ascending distance.
							        	Integer sorting =  5 ;
							            switch (sorting) 
							            {
							                case 1:		/*** media voti ***/
							                	Integer idd1;
							                	Integer idd2;
							                	idd1 = ticket1.getMediaVoti();
							                	idd2 = ticket2.getMediaVoti();
							                    if (idd1 > idd2)
							                    {
							                        return -1;
							                    }
							                    else if (idd1 < idd2)
							                    {
							                        return 1;
							                    }
							                    break;
							                case 2:		/*** scaricati ***/
							                	Integer id1;
							                	Integer id2;
							                	id1 = ticket1.getScaricati();
							                	id2 = ticket2.getScaricati();
							                    if (id1 > id2)
							                    {
							                        return -1;
							                    }
							                    else if (id1 < id2)
							                    {
							                        return 1;
							                    }
							                    break;
							                case 3:		/*** data di inserimento ***/
							                	Date dtInsertion1;
							                	Date dtInsertion2 = null;
							                	SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd");
							                	try {
							                		dtInsertion1 = sdf_in.parse(ticket1.getDataInserimento());
							                	} catch (ParseException e) {
													e.printStackTrace();
													dtInsertion1 = null;
												}
							                	try {
							                		dtInsertion2 = sdf_in.parse(ticket2.getDataInserimento());
							                	} catch (ParseException e) {
													e.printStackTrace();
												}
							                	if(dtInsertion1.compareTo(dtInsertion2) > 0) { 
							                		return -1;
							                	} else if (dtInsertion1.compareTo(dtInsertion2) < 0) {
							                		return 1; 
							                	} else {
							                		break;
							                	}
							                case 4:		/*** data di scadenza ***/
							                	Date dtExpire1;
							                	Date dtExpire2 = null;
							                	SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-dd");
							                	try {
							                		dtExpire1 = sdf_out.parse(ticket1.getDataScadenza());
							                	} catch (ParseException e) {
							                		e.printStackTrace();
							                		dtExpire1 = null;
							                	}
							                	try {
							                		dtExpire2 = sdf_out.parse(ticket2.getDataScadenza());
							                	} catch (ParseException e) {
							                		e.printStackTrace();
							                	}
							                	if(dtExpire1.compareTo(dtExpire2) > 0) { 
							                		return 1;
							                	} else if (dtExpire1.compareTo(dtExpire2) < 0) {
							                		return -1; 
							                	} else {
							                		break;
							                	}
							                case 5:		/*** distanza ***/
							                	double d11 = ticket1.getDistanza();
							                    double d22 = ticket2.getDistanza();
							                    if (d11 > d22) {
							                    	return 1;
							                    }
							                    if (d11 < d22) {
							                     	return -1;
							                    }
							                	break;
							                default:	/** Evidenza ticket **/
							                	Integer evid1;
							                	Integer evid2;
							                    evid1 = ticket1.getEvidenza();
							                    evid2 = ticket2.getEvidenza();
							                    if (evid1 > evid2)
							                    {
							                        return -1;
							                    }
							                    else if (evid1 < evid2)
							                    {
							                        return 1;
							                    }
											break;
							            }
							            return 0;
							        }     
							    });
								/**Sorting end**/								
								
								adpt.notifyDataSetChanged();
			    				listView.setDividerHeight(0);
			    				listView.setDivider(null);
								// The adapter is set only after sorting, so the list first appears
								// already in distance order.
								listView.setAdapter(adpt);
								TextView textbar = (TextView)vista.findViewById(R.id.resultText);
								if(displayList.isEmpty()){
				    				textbar.setText("Nessun risultato trovato");
								}else{
									textbar.setText("");
								}

								// Rows open a landing URL or the detail screen with the same rules
								// as the other two paths.
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapter, View vv, int position, long arg){
										  
										  TextView landingurl = (TextView) vv.findViewById(R.id.TK_landing);
										   
										  
										  
										  if(!landingurl.getText().equals("") && URLUtil.isValidUrl(landingurl.getText().toString())){
											  Intent myWebLink = new Intent(Intent.ACTION_VIEW);
											  myWebLink.setData(Uri.parse(landingurl.getText().toString()));
											  startActivity(myWebLink);
										  }else{
											  
											  Intent webIntent = new Intent(getActivity(), OffertaDettaglio.class);
											  
											  TextView value1 = (TextView) vv.findViewById(R.id.TK_id);
											  webIntent.putExtra("id", value1.getText());
											   
											  TextView value5 = (TextView) vv.findViewById(R.id.TK_uuid);
											  webIntent.putExtra("uuid", value5.getText());
											  
											  TextView value6 = (TextView) vv.findViewById(R.id.TK_codice);
											  webIntent.putExtra("codice", value6.getText());
											   
											  TextView value9 = (TextView) vv.findViewById(R.id.TK_foto);
											  webIntent.putExtra("foto", value9.getText());
											  startActivity(webIntent);
										  }
									}
								});
			    				   
			    			} catch (NullPointerException e) {
			    				 e.printStackTrace();
			    			}
						
					}
		    	}.execute(view);
		}

		// The view is returned at once; the list fills in later, when the asynchronous read
		// finishes.
		return view;
	}
	
	/**
	 * Connecting here leads to onConnected and so to displayLocation; the null check covers
	 * devices where checkPlayServices failed.
	 */
	@Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
        	Log.w("TEST 2", "ON START");
            mGoogleApiClient.connect();
        }
    }

	/**
	 * Stopping releases the location connection while the fragment is not visible.
	 */
	@Override
    public void onStop() {
        super.onStop();
        // onStart connects the client again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
	
/**
 * Reads the fused provider's last known position and reverse-geocodes it into a city. Nothing is
 * stored when both location permissions are missing, or when the geocoder throws IOException or
 * returns no address. When no position is known and GPS is off, a dialog offers the location
 * settings.
 */
private void displayLocation() {
		
		Log.w("TESTx", "displayLocation");

        // The method returns only when fine and coarse location are both denied; either one
        // granted is enough to continue.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
        		&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {             
        	return;
        }
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);       
       
        if (mLastLocation != null) {
        	Log.w("TESTx", "displayLocation trovato");
        	
        	double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
                
                Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                List<Address> addresses = null;
                try {
					// At most one address is requested, and its locality becomes the city.
					addresses = gcd.getFromLocation(latitude, longitude, 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
                if (addresses != null && addresses.size() > 0) {
                	Log.i("CITY COLONNA", String.valueOf(addresses.get(0).getLocality()));
                	// City, latitude and longitude are written together and only when an address
                	// was found, so this method never stores coordinates without a city.
                	Setup.getSetup().setTkCitta(addresses.get(0).getLocality());                	                	
                	Setup.getSetup().setLat(latitude);
                	Setup.getSetup().setLon(longitude);                	
                }                          
            }else {     
   			 // With no last position, the dialog appears only when the GPS provider is disabled;
   			 // with GPS on, nothing is shown or stored.
   			 final LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE ); 
   		     if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {

   		    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
   		 
   		    	// set title
   		    	 alertDialogBuilder.setTitle("Impostazioni Localizzazione");
   		 
   		    	// set dialog message
   		    	alertDialogBuilder
   		    		.setMessage("Il GPS non è abilitato. Vuoi andare al menu di configurazione?")
   		    		.setPositiveButton("Attiva Gps",new DialogInterface.OnClickListener() {
   		    			// The positive button sends the user to the system location settings.
   		    			public void onClick(DialogInterface dialog,int id) {
   		    				turnGPSOn();
   		    			}
   		    		  })
   		    		
   		    		.setNegativeButton("Non usare il gps",new DialogInterface.OnClickListener() {
   		    			// The negative button closes the dialog and leaves Setup unchanged.
   		    			public void onClick(DialogInterface dialog,int id) {
   		    				// if this button is clicked, just close
   		    				// the dialog box and do nothing
   		    				dialog.cancel();
   		    			}
   		    		});

   		    		// create alert dialog
   		    		AlertDialog alertDialog = alertDialogBuilder.create();

   		    		// show it
   		    		alertDialog.show();  
	     	 }
          }
		
	}
	
	
	/**
	 * Opens the system location source settings, started for a result with request code 5.
	 */
	private void turnGPSOn() {
		
		Intent sintent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		startActivityForResult( sintent, 5);

	}

	/**
	 * Method to verify google play services on the device
	 */
	private boolean checkPlayServices() {
		// Returns true only on SUCCESS. A recoverable error shows the Play services resolution
		// dialog; an unrecoverable one logs and finishes the host activity. Both cases return
		// false, so no client is built.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		        if (resultCode != ConnectionResult.SUCCESS) {
		            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
		                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
		            } else {
		                Log.i("PUSHNOTIFY", "This device is not supported.");
		                getActivity().finish();
		            }
		            return false;
		        }
		        return true;
	}
	
	/**
	 * Creating google api client object
	 * */
	protected synchronized void buildGoogleApiClient() {
		// Registering this fragment for both callbacks routes onConnected, onConnectionSuspended
		// and onConnectionFailed here. The client adds only the LocationServices API and is not
		// connected until onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
		            .addConnectionCallbacks(this)
		            .addOnConnectionFailedListener(this)
		            .addApi(LocationServices.API).build();
		Log.w("TEST 3", "buildGoogleApiClient");
	}
	
	/**
	 * The position found once connected is stored in Setup, and GetTicketsFromDb reads it from
	 * there to compute distances.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {	
		displayLocation();
	}

	/**
	 * Suspension and failure do nothing, so Setup keeps whatever position it held before.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	
	/**
	 * Reads tickets from the local database on a background thread, computes each ticket's
	 * distance from the Setup position and keeps those within the search radius. Callers pass the
	 * fragment's root view to execute; doInBackground saves it in vista for the UI work done in
	 * the onPostExecute overrides.
	 */
	private class GetTicketsFromDb extends AsyncTask<View,Void,LinkedList> {

		/**
		 * Result of the last run, set in onPostExecute.
		 */
		LinkedList list;
		/**
		 * Root view passed to execute; it is null until doInBackground has run.
		 */
		View vista;

		public GetTicketsFromDb() {
			this.list = list;
			this.vista = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LinkedList doInBackground(View... views) {

			// The list starts empty, so a missing cursor, an empty cursor or a caught exception
			// before any row still returns a usable list.
			LinkedList displayList = new LinkedList();
			vista = views[0];
	        
			// The database is obtained through the Setup application object and opened before the
			// query.
			MyDatabase db = MyDatabase.getInstance(Setup.getSetup());
	        db.open();
	        Cursor c = null;
	        		       
	        
	        try {
	            // The search inputs come from the Setup application; only cerca reaches the query,
	            // as its first argument, with empty strings for the other three.
	            Setup application = (Setup)getActivity().getApplication();
	    		citta = application.getTkCitta();
	    		cerca = application.getTkCerca();
	    		cat2 = application.getCategoria2();
		        	citta = "";
		        	Log.w("query_vicino", cerca);
		    		c = db.fetchTicketByAll(cerca, "", "", "");

	        	// The cursor is tied to the activity lifecycle here; it is closed when the read
	        	// ends and then released with stopManagingCursor.
	        	getActivity().startManagingCursor(c);
	        	// A null or empty cursor skips the loop and yields an empty list.
	        	if ((c != null) && c.moveToFirst()){
	            do {
	    			// Columns are read by fixed index, so these positions must match the column
	    			// order of the cursor that fetchTicketByAll returns.
	    			Integer ticketid = c.getInt(0);
	    			String codice = c.getString(1);
					String foto = c.getString(36);
					
					String titolo = c.getString(2);
					String titoloSup = c.getString(3);
					String categoria = c.getString(4);
					String sottoCategoria = c.getString(21);
					String lat = c.getString(9);
					String lon = c.getString(10);
					Integer scaricati = c.getInt(5);
					Integer mediaVoti = c.getInt(6);
					// The distance defaults to 0.0, so a ticket whose coordinates are missing or
					// not numeric still passes any non-negative radius.
					Double distanza = 0.0;
					String datascadenza = c.getString(14);
					String datainserimento = c.getString(22); 
					String evidenza = c.getString(32);
					String uuid  = c.getString(33); 
					String comune  = c.getString(34); 
					String preferito  = c.getString(35); 
					Integer idConvenzionato = c.getInt(38);
					String pren_richiesta = c.getString(40);
					String link_landing = c.getString(41);
					String video = c.getString(42);
					
					km = "0";
					try{
						loc2.setLatitude(Double.parseDouble(lat));
						loc2.setLongitude(Double.parseDouble(lon));
						// The user position comes from Setup as stored by displayLocation; if the
						// read runs before a fix arrives, whatever Setup already holds is used.
						loc.setLatitude(Setup.getSetup().getLat());
						loc.setLongitude(Setup.getSetup().getLon());
						// distanceTo returns metres, and dividing by 1000 gives kilometres. For
						// example, 2345 m becomes 2.345 km; #0.0 formats it as 2.3, or as 2,3 in a
						// comma locale, which the replace turns into 2.3. distanza keeps the
						// unrounded 2.345.
						float traveledDistance = loc.distanceTo(loc2);
						traveledDistance = traveledDistance/1000;
						 
							DecimalFormat df = new DecimalFormat("#0.0");
							
							km = df.format(traveledDistance);
							km = km.replace(",", ".");
							distanza = (double) traveledDistance;
					  }catch(NullPointerException | NumberFormatException e){
						  // ticket without valid coordinates: keep distance 0
						}
					
					
					try {
						// Tickets farther than the Setup radius are dropped: with a 10 km radius,
						// a ticket at 12.4 km is skipped and one at 10.0 km is kept.
						if(distanza <= Setup.getSetup().getTk_ricerca_km()) {

							Ticket item = new Ticket(ticketid,uuid,categoria,sottoCategoria,codice,titolo,titoloSup,foto,scaricati,mediaVoti,lat,lon,distanza, datascadenza, datainserimento, evidenza, comune, preferito, idConvenzionato, pren_richiesta, link_landing, video);
							displayList.add(item);
						}
						
						} catch (NullPointerException e) {				
							e.printStackTrace();
							// A NullPointerException here returns the tickets gathered so far
							// rather than an empty list.
							return displayList;
						}
	            } while (c.moveToNext());
		}}catch (NullPointerException e) {				
			e.printStackTrace();
			// A NullPointerException outside the row loop, for example from getActivity(), also
			// returns whatever was collected up to that point.
			return displayList;
		} finally {
			// closed on every path, the early returns included
			if (c != null) c.close();
		}
	    // After the read, the cursor is detached from the activity's managed cursors; a
	    // NullPointerException here is only logged.
	    try {
	    	getActivity().stopManagingCursor(c);
	    	c.close();
	    	} catch (NullPointerException e) {				
	    		e.printStackTrace();}

			// Returns the filtered, unsorted tickets; sorting happens later, in the adapter.
			return displayList;
		}

		@Override
		protected void onPostExecute(LinkedList displayList) {
			super.onPostExecute(displayList);
			
			// Only the first-download override in onCreateView calls this super method, so list is
			// set only on that path.
			list = displayList;
		}
	}
}
