/*
 * Finishes sign-up for the number passed in the "MYJID" extra: onCreate saves it as the user's
 * JID, and a background thread connects to the XMPP server, creates or logs into the account,
 * publishes the user's vCard, opens the main screen and starts the app's service. Publishing the
 * vCard leads to getLoadVCard, which looks up each device contact's numbers on the server and
 * stores the users it finds through the app's content provider, and then to insertData, which
 * copies raw contacts into the local message database. login, setVCardDetails and getLoadVCard
 * share the connection field and need it connected first.
 */
package com.briterex.main.modules.signup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.activities.QiveApplication;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.services.MessagingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ActivityVerification extends AppCompatActivity {

	static String USERNAME = "";
	private AbstractXMPPConnection xmppConnection;
	private AccountManager accountManager =null;
	/**
	 * Gets the digits of contact numbers that began with "+"; read only for the logged count.
	 */
	Vector<String> arrContact = new Vector<String>();
	Vector<String> arrContactName = new Vector<String>();
	VCard vCard = null;

	private SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The code field is hidden, so sign-up goes on to the server without a verification code
		// being typed.
		EditText edtVerify = (EditText)findViewById(R.id.editVerificationCode);
		edtVerify.setVisibility(View.GONE);
		sessionManager = SessionManager.getSessionManager(this);
		USERNAME = getIntent().getExtras().getString("MYJID");
		SharedPreferences sp = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Saved before connecting, so ActivityRegistration, which skips to the main screen
		// whenever sp_my_jid is non-empty, treats the number as signed up; the connect thread
		// removes it again if the connection fails.
		edit.putString("sp_my_jid", USERNAME+"@qive");
		edit.commit();
		connectXMPPServer();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers the user on the open connection, then logs in, saves the user's vCard and loads
	 * contacts. An XMPPException from createAccount, such as for an existing account, still runs
	 * login and the vCard steps and returns false; a lost or unanswered connection is only logged
	 * and returns true without logging in.
	 */
	private boolean createNewUser(String username, String password) {
		accountManager = AccountManager.getInstance(xmppConnection);

		try {
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("username",username);
			attrib.put("password", password);
			accountManager.sensitiveOperationOverInsecureConnection(true);
			accountManager.createAccount(username, password, attrib);
			Log.i("Completed", "");
			// Login comes after creation and before setVCardDetails, because the vCard is saved
			// over the logged-in connection.
			login(username, password);
			setVCardDetails();
			getLoadVCard();
		} catch (XMPPException e) {
			Log.e("USER ALREADY EXIST:", e.toString());
			login(username, password);
			setVCardDetails();
			getLoadVCard();
			return false;
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			Log.e("USER CREATE NO Conn:", e.toString());
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
			Log.e("USER CREATE NO:", e.toString());
		}
		return true;
	}

	/**
	 * Runs the network work on a new thread because Android refuses network calls on the main
	 * thread. With no active network the thread does nothing, the screen stays, and sp_my_jid
	 * remains saved.
	 */
	private void connectXMPPServer() {

		Runnable thread = new Runnable() {
			@Override
			public void run() {

				if (isNetworkOn()) {
					try {

						// Service name "qive" matches the "@qive" suffix used in every JID here;
						// host and port come from QiveConfig and MessagingService.
						XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
								.setServiceName("qive")
								.setHost(QiveConfig.HOST)
								.setPort(MessagingService.PORT)
								.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
								.setDebuggerEnabled(true)
								.setCompressionEnabled(false)
								.build();

						xmppConnection = new XMPPTCPConnection(config);

						try {
							// Connect failures are only logged; the isConnected check below
							// decides what happens next.
							xmppConnection.connect();
						} catch (SmackException e) {
							Log.e("Connnection-connect" ,e.toString());
						} catch (IOException e) {
							Log.e("Connnection-connect" ,e.toString());
						} catch (XMPPException e) {
							Log.e("Connnection-connect" ,e.toString());
						}
						// Not connected: no account can be made, so the number is not kept as signed up and the
						// main screen is not opened; this screen stays, as when the network is off.
						if (!xmppConnection.isConnected()) {
							getSharedPreferences("QIVE_SP", MODE_PRIVATE).edit().remove("sp_my_jid").commit();
							return;
						}
						Log.d("MessagingService","Connected to "
								+ xmppConnection.getHost());

						// Create the account, or log in if it already exists
						createNewUser(USERNAME, MessagingService.PASSWORD);

						// Runs whatever createNewUser returned; starting the main screen and then
						// finishing removes this screen from the back stack.
						Intent intent = new Intent(ActivityVerification.this, ActivityMainScreen.class);
						startActivity(intent);

						((QiveApplication)getApplication()).startService();

						ActivityVerification.this.finish();
					} catch (Exception e) {
						// Any exception that escapes the steps above is logged; if it is thrown
						// before startActivity, this screen stays open.
						Log.i("Exception :", e.toString());
					}
				}
			}
		};

		Thread connectThread = new Thread(thread);

		if (connectThread.getState() == Thread.State.NEW) {
			connectThread.start();
		}

	}

	/**
	 * Logs in as user@qive; failures are only logged, so callers go on with a connection that may
	 * not be authenticated.
	 */
	public void login(String user , String pwd) {
		try {
			xmppConnection.login(user + "@qive", pwd);
		} catch (XMPPException e) {
			Log.e("Connnection-login" ,e.toString());
		} catch (SmackException e) {
			Log.e("Connnection-login" ,e.toString());
		} catch (IOException e) {
			Log.e("Connnection-login" ,e.toString());
		}
		
	}

	/**
	 * Returns false when getActiveNetworkInfo gives null (no active network) or when that network
	 * is not connected.
	 */
	private boolean isNetworkOn() {
		ConnectivityManager cm =
				(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetwork != null) {
			 isConnected = activeNetwork.isConnected();
		}
		return isConnected;
	}

	/**
	 * Builds the user's vCard with nickname and "userid" set to USERNAME and status "no status",
	 * attaches the picture at <external storage>/Qive/Profile/<USERNAME>.jpg if it exists and
	 * decodes, saves it on the connection, then loads contacts. A failed save skips the contact
	 * load.
	 */
	public void setVCardDetails(){
		try{
			vCard=new VCard();
			vCard.setNickName(USERNAME);
			vCard.setField("status", "no status");
			String profilePath = Environment.getExternalStorageDirectory() + "/Qive/Profile/"+USERNAME+".jpg";
			File f = new File(profilePath);
			if (f.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(profilePath);
				if (bm != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// decodeFile gives null for a file that is not a readable image, in which case
					// no avatar is set; otherwise the picture is re-encoded as JPEG at quality
					// 100.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] b = baos.toByteArray();
					vCard.setAvatar(b, "avatar");
				}
			}

			vCard.setField("userid", USERNAME);

			vCard.save(xmppConnection);
			getLoadVCard();
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each device contact with a phone number, turns every number into a user name, loads that
	 * user's vCard from the server and, when it has a nickname, inserts a user row through
	 * DBProvider. A failed lookup is printed and the loop goes on. The finally block closes db and
	 * calls insertData even when the contact query fails.
	 */
	public void getLoadVCard(){
		MessageLocalStoreDB db = new MessageLocalStoreDB(this);
		db.openDB();
		try {

			ContentResolver cr =  getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			Cursor pCur;
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {

					String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					// HAS_PHONE_NUMBER is read as text and parsed; only contacts with a value
					// above zero get a phone query.
					int hasPhone = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

					if (hasPhone > 0) {
						pCur = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null );

						// a failure here only skips the remaining numbers of this contact
						try {
							while ( pCur.moveToNext() ) {
								String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								String name = pCur.getString(pCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME ) );
								String strCountryCode = null;
								String strUserName = null;
								// A number with "+" keeps only its digits: "+1 (555) 010-2000"
								// becomes "15550102000". Other numbers are cut to digits and
								// placed after the stored temp_country value, e.g. "555-0100"
								// becomes that value followed by "5550100".
								if(number.startsWith("+")){
									strCountryCode =   number.replaceAll("[^0-9]","") ;
									arrContact.add(strCountryCode);
									strUserName = strCountryCode;
								}else{

									strCountryCode = number.replaceAll("[^0-9]","");
									String myCountry = sessionManager.getPreference("temp_country");
									strUserName = myCountry+""+ strCountryCode;
								}

								try{

									byte[] profileAvatar = null;
									VCard vCard = new VCard();
									// A vCard with no nickname stores nothing for this number.
									vCard.load(xmppConnection,strUserName+"@qive");
									String nickname =  vCard.getNickName();
									if(nickname!=null) {
										byte[] vAvatar = vCard.getAvatar();
										String mAvatarBase64EncodedData = null;
										if(vAvatar!=null){
											// The avatar is decoded and re-compressed to JPEG
											// before Base64, so user_photo holds Base64 JPEG text,
											// or null when the vCard has no avatar.
											Bitmap bitmap = BitmapFactory.decodeByteArray(vAvatar , 0, vAvatar.length);
											final ByteArrayOutputStream stream = new ByteArrayOutputStream();
											bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
											profileAvatar = stream.toByteArray();
											mAvatarBase64EncodedData = Base64.encodeToString(profileAvatar, Base64.DEFAULT);
										}
										String status = vCard.getField("status");
										ContentValues values = new ContentValues();

										// The stored JID carries the resource "/Smack", e.g.
										// "15550102000@qive/Smack".
										values.put("user_jid", strUserName+"@qive/Smack");
										values.put("user_name", name);
										values.put("user_photo", mAvatarBase64EncodedData);
										values.put("user_status", status);
										values.put("user_nickname", nickname);
										getContentResolver().insert(DBProvider.URI_INSERT_USER, values);
									}
								} catch (SmackException.NoResponseException e) {
									e.printStackTrace();

								} catch (XMPPException.XMPPErrorException e) {
									e.printStackTrace();
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
								}
							}
							pCur.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}

			System.out.println("Size contact : "+
					arrContact.size());
			System.out.println("Start loading vCard");
			System.out.println("FINISHED : ");

		} catch (Exception e) {
			System.out.println("FINISHED ");
			Log.e("Loading vCard:", e.toString());
		}finally{
			db.closeDB();
			insertData();
		}

	}
	
	/**
	 * Copies each raw contact into the local database with its raw id, account name, version, one
	 * normalised phone number and contact id. A null contact id is stored as 0, and a contact
	 * without numbers gets a null number.
	 */
	private void insertData() {
		MessageLocalStoreDB db = new MessageLocalStoreDB(this);
		db.openDB();

		Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[]{ContactsContract.RawContacts.VERSION,ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.ACCOUNT_NAME,
						ContactsContract.RawContacts._ID,ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY}, null, null, null);
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				String version = c.getString(c.getColumnIndex(ContactsContract.RawContacts.VERSION));
				String contactId = c.getString(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
				String name = c.getString(c.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));

				String displayName = c.getString(c.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
				String _id = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));

				System.out.println("version :"+version+" Display Name: "+displayName+" id :"+_id +" Name : "+name+" contactId : "+contactId);

				String strNumber = null;
				System.out.println("ContactIddd "+contactId);
				if(contactId!=null){
					Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
					System.out.println("Cursor "+phones.getCount());
					if(phones.getCount()>0){
						while (phones.moveToNext()) {

							String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String currentName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

							// Overwritten on each pass, so when a contact has several numbers only
							// the last one the cursor returns is kept.
							strNumber = number;
							System.out.println("NUmber "+strNumber+"current Name "+currentName);
						}
						phones.close();
					}

					// Same normalisation as getLoadVCard: digits only, with the temp_country
					// prefix when there was no leading "+".
					if (strNumber != null) {
						if(strNumber.startsWith("+")){
							strNumber = strNumber.replaceAll("[^0-9]","");
						}else{

							strNumber = strNumber.replaceAll("[^0-9]","");
							String myCountry = sessionManager.getPreference("temp_country");
							strNumber = myCountry+""+strNumber;
						}
					}else{
						System.out.println("Contact number null");
					}
				}else{
					contactId = "0";
				}

				db.insertUserContacts(_id, name, Integer.valueOf(version),strNumber,Integer.valueOf(contactId));
			}

			c.close();
			db.closeDB();
		}
	}
	

}
