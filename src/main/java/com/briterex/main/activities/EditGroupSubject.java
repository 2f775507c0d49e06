/*
 * Dialog-sized screen that renames a group: it shows the current subject from the grp_id and
 * grp_sub extras, caps edits at 30 characters and, on OK, asks the messaging service to change the
 * subject. The window is sized from the screen's pixel dimensions. The service is started if
 * needed and bound in onCreate, the API reference arrives later through takeServiceReference, and
 * onDestroy unbinds.
 */
package com.briterex.main.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;

public class EditGroupSubject extends AppCompatActivity implements View.OnClickListener,ServiceConnectable
{

	protected EditText textGroupSubject;
	protected TextView btnOk, btnCancel;

	private String grp_name, grp_sub;
	
	private ActivityServiceConnection serviceConnection=null;
	/**
	 * Null until the connection delivers it; pressing OK before then throws a NullPointerException
	 * that the outer catch turns into the failure toast.
	 */
	private MessagingServiceAPI messagingServiceAPI=null;

	private final TextWatcher mTextEditorWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int before, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			System.out.println("after text changed:" + s + " ," + s.length());

			// Same 30-character cap as on group creation: extra input is cut off and the cursor
			// moved to the end.
			if (s.length() > 30)
			{
				textGroupSubject.setText(String.valueOf(s).substring(0, 30));
				textGroupSubject.setSelection(30);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_group_subject);

		btnCancel = (TextView) findViewById(R.id.btnCancel);
		btnOk = (TextView) findViewById(R.id.btnOk);

		textGroupSubject = (EditText) findViewById(R.id.textGroupSubject);
		textGroupSubject.addTextChangedListener(mTextEditorWatcher);

		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		final Bundle extras = getIntent().getExtras();

		// Without extras the field starts empty and grp_name stays null, which is then what OK
		// sends.
		if (extras != null)
		{
			grp_name = extras.getString("grp_id");
			grp_sub = extras.getString("grp_sub");

			textGroupSubject.setText(grp_sub);
			textGroupSubject.setSelectAllOnFocus(true);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		else
		{
			System.out.println("Nothing in Extras");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;

		System.out.println(densityDpi);
		int width = dm.widthPixels;

		int height = dm.heightPixels;
				
		System.out.println("width is" + width + " "
				+ (width * 0.8));
		System.out.println("height is" + height + " "
				+ (height * 0.31));

		// Size the popup window relative to the screen
		if (width < height)
		{
			// Portrait uses 80% of the width and a height share that shrinks on taller screens,
			// e.g. 1080x1920 gives 864x480; a height of exactly 1500 matches neither bound and
			// takes the 31% branch.
			if (height > 1500)
			{
				getWindow().setLayout((int) (width * 0.8),
						(int) (height * 0.25));
			}
			else if (height > 1000 && height < 1500)
			{
				getWindow().setLayout((int) (width * 0.8),
						(int) (height * 0.23));
			}
			else
			{
				getWindow().setLayout((int) (width * 0.8),
						(int) (height * 0.31));
			}
		}
		else
		{
			// Landscape uses 60% of the width, e.g. 1920x1080 gives 1152x475; a height of exactly
			// 1000 or 700 falls to the 50% case.
			if (height > 1000)
			{
				getWindow().setLayout((int) (width * 0.6),
						(int) (height * 0.44));
			}
			else if (height > 700 && height < 1000)
			{
				getWindow().setLayout((int) (width * 0.6),
						(int) (height * 0.41));
			}
			else
			{
				getWindow().setLayout((int) (width * 0.6),
						(int) (height * 0.5));
			}
		}
		
		// Started explicitly when not running so the service survives the unbind in onDestroy;
		// binding delivers the API through takeServiceReference.
		Intent serviceIntent=new Intent(this, MessagingService.class);
		if(!ServiceHelper.isMyServiceRunning(MessagingService.class,this))
		{
			this.startService(serviceIntent);
		}
		serviceConnection=new ActivityServiceConnection(this);
		bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.btnCancel:
			{
				// Cancel behaves like Back and closes the popup without any change.
				onBackPressed();
			}
			break;

			case R.id.btnOk:
			{
				final String groupName=textGroupSubject.getText().toString().trim();

				// A name that is empty after trimming is rejected with a toast and the popup stays
				// open.
				if(!TextUtils.isEmpty(groupName))
				{
					try
					{
						Log.i("Called click",grp_name + " = " +
								textGroupSubject.getText().toString());

						try
						{
							// The trimmed name is sent, and the popup closes only when this call
							// throws nothing.
							messagingServiceAPI.changeGroupSubject(grp_name, groupName);
							Toast.makeText(getApplicationContext(), "Group subject changed to" +
									groupName + ".", Toast.LENGTH_LONG).show();
							finish();
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Group subject not changed.", Toast.LENGTH_SHORT).show();
						}

					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "Group subject not changed.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getBaseContext(),"please provide name", Toast.LENGTH_SHORT).show();
				}
			}
			break;

			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unbindService(serviceConnection);
	}

	@Override
	public void takeServiceReference(MessagingServiceAPI services)
	{
		this.messagingServiceAPI=services;
	}
}
