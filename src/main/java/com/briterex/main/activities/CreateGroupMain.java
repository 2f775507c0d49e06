/*
 * First step of creating a group: the user enters a subject of at most 30 characters and may pick
 * a photo by camera or gallery, then OK hands the trimmed subject and this screen's timestamp to
 * AddGroupMembers. The timestamp is fixed when the activity is created, names the photo file
 * GRP_<timestamp>.jpg under /Qive/group/ on external storage, and is passed on as an extra. Both
 * photo sources are told to write into that same file, so onActivityResult only has to decode it.
 */
package com.briterex.main.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.briterex.main.R;
import com.briterex.main.data.MessageLocalStoreDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateGroupMain extends AppCompatActivity implements
		View.OnClickListener
{
	private static final int CAMERA_WITH_DATA = 1;
	private static final int PICK_FROM_GALLERY = 2;
	ImageView grpPhoto, img2;
	long dt;
	/**
	 * Taken once per instance; a recreated activity gets a new value and therefore a new photo
	 * file name.
	 */
	String TIME_STAMP = String.valueOf(System.currentTimeMillis());
	String INPUT_IMG_FILENAME;
	String SERVICE;
	private EditText textGroupSubject;
	Uri mCapturedImageURI;
	/**
	 * Static reference to the latest instance, set in onCreate.
	 */
	public static Activity CGM;
	List<String> listContact = new ArrayList<String>();
	String myContact;
	MessageLocalStoreDB db;

	private final TextWatcher mTextEditorWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int before,
				int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}

		public void afterTextChanged(Editable s)
		{
			System.out.println("after text changed:" + s + " ," + s.length());

			// Longer input is cut to its first 30 characters and the cursor moved to the end, e.g.
			// pasting 35 characters keeps 30; setText re-enters this watcher, which then stops
			// because the length is 30.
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
		setContentView(R.layout.activity_new_group);

		CGM = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("New group");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		INPUT_IMG_FILENAME = "GRP_" + TIME_STAMP+".jpg";

		grpPhoto = ((ImageView) findViewById(R.id.grpPhoto));
		grpPhoto.setOnClickListener(this);


		textGroupSubject = (EditText) findViewById(R.id.textGroupSubject);
		textGroupSubject.setHint("Provide group name here");
		textGroupSubject.addTextChangedListener(mTextEditorWatcher);

		db = new MessageLocalStoreDB(this);

		SharedPreferences localSP = getSharedPreferences("qive_sp", MODE_PRIVATE);
		myContact = localSP.getString("contact", "");
		SERVICE = localSP.getString("service", "");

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
				String grpTitle = textGroupSubject.getText().toString().trim();
				// A blank or whitespace-only name shows an error on the field; in both cases this
				// screen stays open underneath.
				if (!TextUtils.isEmpty(grpTitle))
				{
					Intent intent = new Intent(this, AddGroupMembers.class);
					intent.putExtra("grp_title", grpTitle);
					intent.putExtra("isNewGroup", true);
					intent.putExtra("timestamp",TIME_STAMP);
					startActivity(intent);
				}
				else
				{
					textGroupSubject.setError("group name should not be empty.");
				}

			// Also reached by fall-through from menu_ok, so every path ends in the superclass
			// call.
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private Uri getTempUri()
	{
		File f = getTempFile();
		return f == null ? null : Uri.fromFile(f);
	}

	/**
	 * Returns null when external storage is not mounted; otherwise it creates the folder and an
	 * empty file if needed and returns the file even if creation failed, which is why callers
	 * check exists().
	 */
	private File getTempFile()
	{
		if (isSDCARDMounted())
		{
			File f = new File(Environment.getExternalStorageDirectory(), "/Qive/group/");

			if (!f.exists())
			{
				f.mkdirs();
			}

			File f2 = new File(Environment.getExternalStorageDirectory(), "/Qive/group/" + INPUT_IMG_FILENAME);
			try
			{

				f2.createNewFile();

			} catch (IOException e)
			{
				System.out.println(e.toString());
			}

			return f2;
		}
		return null;
	}

	private boolean isSDCARDMounted()
	{
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// Both branches read the temp file rather than the returned intent, because each
			// request asked the other app to write there; decodeFile returns null for an
			// unreadable file, which clears the image view.
			if (requestCode == CAMERA_WITH_DATA)
			{
				File f = getTempFile();
				if (f != null && f.exists())
				{
					Bitmap selectedImage = BitmapFactory.decodeFile(String.valueOf
					(f));

					grpPhoto.setImageBitmap(selectedImage);
				}
			}
			else
			if (requestCode == PICK_FROM_GALLERY)
			{
				File f = getTempFile();
				if (f != null && f.exists())
				{
					Bitmap selectedImage = BitmapFactory.decodeFile(String.valueOf
					(f));

					grpPhoto.setImageBitmap(selectedImage);
				}
			}
		}

	}

	public void onClick(View v)
	{
		if (v == grpPhoto)
		{
			selectFile();
		}
	}

	private void selectFile()
	{

		 AlertDialog.Builder builder;
	        final String[] AlertItems={"Camera","Gallery"};
	        builder = new AlertDialog.Builder(this);
	        builder.setItems(AlertItems, new DialogInterface.OnClickListener()
			{
	            public void onClick(DialogInterface dialog, int which)
				{
	                // The chosen item is matched by its label text, so renaming an item means
	                // changing these comparisons too.
	                if(AlertItems[which].equals("Camera"))
					{
	                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        			// The URI is kept in a field as well as being sent as the camera's output
	        			// target.
	        			mCapturedImageURI = getTempUri();
	        			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
						startActivityForResult(intent, CAMERA_WITH_DATA);
	                }
					else
					if(AlertItems[which].equals("Gallery"))
					{
	                    Intent intent = new Intent(Intent.ACTION_PICK,
	        					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        			intent.setType("image/*");
	        			// These extras request a square crop, written as JPEG to the temp file
	        			// instead of being returned in the result intent.
	        			intent.putExtra("crop", "true");
	        			intent.putExtra("aspectX", 1);
	        			intent.putExtra("aspectY", 1);
	        			intent.putExtra("scale", true);
	        			intent.putExtra("return-data", false);
	        			intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
	        			intent.putExtra("outputFormat",
	        					Bitmap.CompressFormat.JPEG.toString());
	        			startActivityForResult(intent, PICK_FROM_GALLERY);

	                }
	            }
	        });
	        builder.show();
	}

	private void showSnackBar(View parent_view, String message)
	{
		Snackbar.make(parent_view, message, Snackbar.LENGTH_SHORT).show();
	}
}
