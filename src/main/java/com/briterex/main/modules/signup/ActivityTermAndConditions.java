/*
 * Shows the terms-and-conditions screen: three text views are filled from HTML string resources
 * and all set in one font loaded from the app's assets, and the toolbar's up arrow acts as the
 * back button.
 */
package com.briterex.main.modules.signup;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.briterex.main.R;

public class ActivityTermAndConditions extends AppCompatActivity{
	private Typeface tfRobotoLight;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_term_and_conditions);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle("Term And Conditions");

		TextView terms_conditions = (TextView) findViewById(R.id.term_and_conditions1);
		TextView terms_conditions2 = (TextView) findViewById(R.id.term_and_conditions2);
		TextView terms_conditions3 = (TextView) findViewById(R.id.term_and_conditions3);
		// Html.fromHtml turns the markup in each string resource into styled text instead of
		// showing the tags.
		terms_conditions.setText(Html.fromHtml(getString(R.string.term_and_conditions)));
		terms_conditions2.setText(Html.fromHtml(getString(R.string.term_and_conditions2)));
		terms_conditions3.setText(Html.fromHtml(getString(R.string.term_and_conditions3)));

		tfRobotoLight = Typeface.createFromAsset(this.getAssets(), "Roboto-Light.ttf");
		terms_conditions.setTypeface(tfRobotoLight);
		terms_conditions2.setTypeface(tfRobotoLight);
		terms_conditions3.setTypeface(tfRobotoLight);

		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate sends this id; it closes the screen as Back would,
			// then still falls through to the superclass.
			case android.R.id.home:
				onBackPressed();

		}
		return super.onOptionsItemSelected(item);
	}

}
