/*
 * Lets the user type a new subject for a group and sends it to the messaging service. onCreate
 * reuses the new-group layout with its description and photo hidden, reads the group id from the
 * launching intent, then starts and binds MessagingService. The service API arrives through
 * takeServiceReference, and the OK menu item passes the id and typed text to changeGroupSubject
 * before closing.
 */
package com.briterex.main.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;
import com.briterex.main.views.ImageViewCircular;

public class EditSubject extends AppCompatActivity implements ServiceConnectable {

    private ActivityServiceConnection serviceConnection;
    private MessagingServiceAPI messagingServiceAPI = null;
    private TextView txtDescription;
    private ImageViewCircular imgCicle;
    private EditText txtSub;
    /**
     * Holds the value passed under the "grp_id" extra, not a display name.
     */
    private String grp_name;

    public EditSubject() {
        serviceConnection = null;
        messagingServiceAPI = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        txtDescription = (TextView) findViewById(R.id.textView);
        imgCicle = (ImageViewCircular) findViewById(R.id.grpPhoto);
        txtDescription.setVisibility(View.GONE);
        imgCicle.setVisibility(View.GONE);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        txtSub = (EditText) findViewById(R.id.textGroupSubject);

        // Requires the launching intent to carry extras; without them getExtras returns null and
        // onCreate throws.
        grp_name = getIntent().getExtras().getString("grp_id");

        getSupportActionBar().setTitle("Add grp sub");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Starting the service before binding keeps it running after onDestroy unbinds; a service
        // that is only bound stops once no client remains.
        Intent intent = new Intent(this, MessagingService.class);
        if (!ServiceHelper.isMyServiceRunning(MessagingService.class, this))
            startService(intent);
        serviceConnection = new ActivityServiceConnection(this);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until takeServiceReference has run, messagingServiceAPI is null, so the call below
        // throws, the outer catch prints it, and the screen stays open without a toast.
        if (item.getItemId() == R.id.menu_ok) {
            try {
                Log.i("Called click", grp_name + " = " + txtSub.getText().toString());
                try {
                    // Only a successful call reaches the toast and finish; a RemoteException
                    // leaves the user on this screen to try again.
                    messagingServiceAPI.changeGroupSubject(grp_name, txtSub.getText().toString());
                    Toast.makeText(getApplicationContext(), "Group subject changed.", Toast.LENGTH_LONG).show();
                    finish();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void takeServiceReference(MessagingServiceAPI messagingServiceAPI) {
        this.messagingServiceAPI = messagingServiceAPI;
    }
}
