/*
 * Final step of creating a group: the user picks members through an autocomplete field, and on OK
 * the group and its members are written to the local store, the creator is registered with the
 * server over HTTP, and the bound messaging service is asked to create the room and to send member
 * requests. Picked members live in three index-aligned lists that the autocomplete click handler
 * appends to and delete() removes from. The service reference arrives asynchronously through
 * takeServiceReference after onStart binds, so OK does nothing until it is set. uploadGrpPicture
 * sends the group photo on its own thread, keyed by the group id that OK composes.
 */
package com.briterex.main.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.NewGroupAutoComplete;
import com.briterex.main.adapters.NewGroupRecepientsAdapter;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.CustomAutoCompleteView;
import com.briterex.main.helpers.GrpSearchListener;
import com.briterex.main.helpers.GrpSearchModel;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroup extends AppCompatActivity implements ServiceConnectable
{
	public CustomAutoCompleteView customAutoCompleteView;
	public ArrayAdapter<GrpSearchModel> arrayAdapter;
	public MessageLocalStoreDB db;
	/**
	 * Bare contact ids as shown in the picked row; listContactName and recepients hold the
	 * matching name and model at the same index, and every add or remove touches all three so
	 * positions stay aligned.
	 */
	private List<String> listContact = new ArrayList<>();
	private List<String> listContactName = new ArrayList<>();

	private NewGroupRecepientsAdapter adapter;
	private RecyclerView recyclerView;
	private ArrayList<GrpSearchModel> recepients = new ArrayList<>();
	/**
	 * Stays null until the service connection calls takeServiceReference; the OK handler refuses
	 * to run while it is null.
	 */
	private MessagingServiceAPI apiMessagingService = null;

	private String grpTitle = "";
	private String TIME_STAMP = "";
	private String grp_image = null;
	static String USERNAME = "";
	private String finalComposedGrp = "";

	private ActivityServiceConnection serviceConnection=null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		getSupportActionBar().setTitle("New group");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		customAutoCompleteView = (CustomAutoCompleteView) findViewById(R.id.myautocomplete);
		customAutoCompleteView.addTextChangedListener(new GrpSearchListener(this));

		customAutoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

				// The row is cast directly, so the autocomplete item layout must have a
				// RelativeLayout root holding textViewItem for the name and contact for the id.
				RelativeLayout rl = (RelativeLayout) view;

				TextView contact = (TextView) rl.findViewById(R.id.textViewItem);
				TextView tvJid = (TextView) rl.findViewById(R.id.contact);

				// A contact is added only when its id is not already listed; picking it again just
				// clears the text field.
				if (listContact.indexOf(tvJid.getText()) == -1) {

					listContact.add(tvJid.getText().toString());
					listContactName.add(contact.getText().toString());
					GrpSearchModel gsearModel=new GrpSearchModel(contact.getText().toString(),null,tvJid.getText().toString());
					recepients.add(gsearModel);
					adapter.notifyDataSetChanged();
				}
				// Cleared after every pick so the field is ready for the next search.
				customAutoCompleteView.setText("");
			}
		});
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new NewGroupRecepientsAdapter(this, recepients, recyclerView);
		recyclerView.setAdapter(adapter);

		// The suggestion adapter starts with an empty array.
		GrpSearchModel[] suggestions = {};
		arrayAdapter = new NewGroupAutoComplete(this, R.layout.new_group_autocomplete_items, suggestions);

		customAutoCompleteView.setAdapter(arrayAdapter);

		db = new MessageLocalStoreDB(this);

		getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE);

		SharedPreferences prefs = getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE);
		// Own JID from preferences, used to name the group and to register the creator as a
		// member.
		USERNAME = prefs.getString("sp_my_jid", null);

		// Requires extras with grp_title and timestamp; the timestamp both suffixes the group id
		// and names the picture file, e.g. "12345" gives grp_image "12345.jpg".
		Bundle bundle = getIntent().getExtras();
		grpTitle = bundle.getString("grp_title");
		TIME_STAMP = bundle.getString("timestamp");
		grp_image = TIME_STAMP + ".jpg";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_ok:
				// Without at least one picked member or a bound service, returning false leaves
				// the screen open with nothing saved.
				if (listContactName.size() < 1 || apiMessagingService == null)
				{
					return false;
				}
				else
				{
					finalComposedGrp = USERNAME.replace("@qive", "") + "_" + TIME_STAMP;

					// A separate store instance, shadowing the field, opened here and closed only
					// after the member cursor below is drained.
					MessageLocalStoreDB db = new MessageLocalStoreDB(getApplicationContext());
					db.openDB();
					db.insertGrpInfoInUser(finalComposedGrp + "@conference.qive", grpTitle, USERNAME + "/Smack", new Date().getTime());

					ContentValues cv_self = new ContentValues();
					cv_self.put("group_id", finalComposedGrp + "@conference.qive");
					cv_self.put("user_jid", USERNAME + "/Smack");
					// The creator is stored with the resource "/Smack" and role "1"; each picked
					// contact below gets role "3".
					cv_self.put("role", "1");
					getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, cv_self);


					for (int pos = 0; pos < listContact.size(); pos++)
					{
						ContentValues cv = new ContentValues();
						cv.put("group_id", finalComposedGrp + "@conference.qive");
						// Picked ids are bare, so the domain and resource are appended, e.g.
						// "user2" becomes "user2@qive/Smack".
						cv.put("user_jid", listContact.get(pos) + "@qive/Smack");
						cv.put("role", "3");
						getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, cv);

					}
					// Payload shape is {"udet":[{"grp":...,"uid":...,"role":"1"}]}, sent as the
					// single form field usrDet and listing only the creator.
					JSONObject usrDet=new JSONObject();
					JSONObject detail;
					JSONArray udetArray=new JSONArray();

					detail=new JSONObject();

					try
					{
						detail.put("grp",finalComposedGrp + "@conference.qive");
						detail.put("uid",USERNAME);
						detail.put("role","1");

						udetArray.put(detail);
						usrDet.put("udet",udetArray);

						String user=usrDet.toString();

						System.out.println("JSON : "+user);
						final HashMap<String, String> nvps=new HashMap<>();
						nvps.put("usrDet",user);


						// The request runs on the shared thread pool so the UI thread is not
						// blocked; its response is not checked.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params)
							{
								NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/grpregself.php", nvps);
								return null;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					System.out.println(grpTitle + " " + finalComposedGrp + " " + listContact.get(0));

					try {
						// Only the first picked contact is passed along with the title and group
						// id.
						apiMessagingService.addNewGrp(grpTitle, finalComposedGrp, listContact.get(0));
					}catch (RemoteException e){
						e.printStackTrace();
					}

					// Each row the store returns for this room triggers one service request with
					// its columns 2, 3, 1 and 0 in that order; a RemoteException on one row is
					// logged and the loop goes on.
					Cursor cur = db.getUsersForGroupRequest(finalComposedGrp + "@conference.qive");
					while (cur.moveToNext())
					{
						try {
							apiMessagingService.groupRequestUser(cur.getString(2), cur.getString(3), cur.getString(1), cur.getString(0));
						}catch (RemoteException e){
							e.printStackTrace();
						}
					}

					db.closeDB();

					// The screen closes once all local writes and service calls have been issued.
					finish();
					return false;

				}
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// The service is started explicitly when not running, so it outlives this binding; a
		// service that is only bound is destroyed once every client unbinds. Each onStart makes a
		// new connection that onStop unbinds.
		Intent serviceIntent=new Intent(this, MessagingService.class);
		if(!ServiceHelper.isMyServiceRunning(MessagingService.class,this))
		{
			this.startService(serviceIntent);
		}
		serviceConnection=new ActivityServiceConnection(this);
		bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void takeServiceReference(MessagingServiceAPI services)
	{
		this.apiMessagingService=services;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unbindService(serviceConnection);
	}

	/**
	 * Posts the picture named grp_image from /Qive/group/ on external storage, tagged with
	 * finalComposedGrp, so it expects the OK handler to have run first; SyncHttpClient blocks,
	 * hence the dedicated thread.
	 */
	public void uploadGrpPicture()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SyncHttpClient client=new SyncHttpClient();
				RequestParams params = new RequestParams();
				try
				{
					// If the file is missing, put throws and the request is still sent, just
					// without media.
					params.put("media",new File(Environment.getExternalStorageDirectory(),  "/Qive/group/" + grp_image));
					params.put("jid", finalComposedGrp);


				} catch (FileNotFoundException e)
				{
					e.toString();
				}

				client.post("http://" + QiveConfig.HOST + "/qive/group_image.php", params, new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString)
					{
						Log.i("Success", statusCode + " Uploaded " + responseString);
					}

					@Override
					public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable)
					{
						System.out.println("Failure onFAILURE : " + responseString);
					}
				});
			}
		}).start();
	}

	/**
	 * Removes the contact with the given id from all three lists and removes the recycler child at
	 * that position. An id not in the list gives index -1, whose remove throws inside the try, so
	 * the lists stay unchanged.
	 */
	public void delete(String deletedContact)
	{
		try
		{
			int pos = listContact.indexOf(deletedContact);

			listContact.remove(pos);
			listContactName.remove(pos);

			recyclerView.removeViewAt(pos);
			recepients.remove(pos);

			adapter.notifyItemRemoved(pos);
			// Reports the removal and the shift of later rows, then forces a full refresh.
			adapter.notifyItemRangeChanged(pos, listContact.size());
			adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
