/*
 * Lists a contact's detail strings and, depending on the message_direction and message_status
 * extras, either returns a checked subset or saves the contact to the device address book. With
 * both extras absent the send bar is shown and checked items go back under ChoosenDetails with
 * RESULT_OK; with OUT the list is read-only; with IN the add button asks PermissionsCheck for
 * codes 6 and 7. Single granted results reach permissionGranted, which calls addToContacts once
 * both codes are recorded. addToContacts turns each string into insert operations that all point
 * at one new raw contact, applies them as one batch, and finishes.
 */
package com.briterex.main.activities;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.adapters.AdapterContactDetailsSelection;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.interfaces.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class ActivityContactDetailsSelection extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback , PermissionCallback{
    /**
     * Filled from the adapter when Send is tapped and returned to the caller as it is.
     */
    private ArrayList<String> listCheckedItems = null;
    /**
     * Rebuilt on each addToContacts call; index 0 always holds the raw contact insert that the
     * later operations refer back to.
     */
    private ArrayList<ContentProviderOperation> contentProviderOperation = null;
    /**
     * Each entry is either a name entry containing a backtick, or a tilde-separated detail whose
     * fields 0, 1 and 3 are key, value and type; addToContacts depends on this shape.
     */
    private ArrayList<String> contactDetails = null;
    /**
     * Grants recorded so far; it is checked with contains, so order and repeats do not matter.
     */
    private List<Integer> listGrantedCodes = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details_selection);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ListView listView = (ListView) findViewById(R.id.lvContactDetail);
        LinearLayout llSend = (LinearLayout) findViewById(R.id.llSend);

        Button buttonSend = (Button) findViewById(R.id.btnSend);
        Button buttonCancel = (Button) findViewById(R.id.btnCancel);

        LinearLayout llAdd = (LinearLayout) findViewById(R.id.llAdd);
        Button buttonAdd = (Button) findViewById(R.id.btnAdd);

        LinearLayout llToolbarBack = (LinearLayout) findViewById(R.id.llToolbarBack);

        // Callers must supply this bundle. ContactDetails becomes the list data, and the two
        // strings choose the mode below.
        Bundle bundle = getIntent().getBundleExtra("DetailsBundle");

        contactDetails = bundle.getStringArrayList("ContactDetails");

        String dir = bundle.getString("message_direction");
        String status = bundle.getString("message_status");

        // Example: dir null with status set matches no branch, so both bars keep their layout
        // visibility and items stay checkable; only OUT and IN make the list read-only.
        boolean isCheckable = true;
        if (dir == null && status == null) {
            llSend.setVisibility(View.VISIBLE);
            llAdd.setVisibility(View.GONE);
        } else {
            if (dir != null && dir.equals("OUT")) {
                llSend.setVisibility(View.GONE);
                llAdd.setVisibility(View.GONE);
                isCheckable = false;
            } else if (dir != null && dir.equals("IN")) {
                llSend.setVisibility(View.GONE);
                llAdd.setVisibility(View.VISIBLE);
                isCheckable = false;
            }
        }


        final AdapterContactDetailsSelection adapter = new AdapterContactDetailsSelection(this, 0, contactDetails, isCheckable);

        listView.setAdapter(adapter);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time, so it reflects the boxes checked at that moment.
                listCheckedItems = adapter.getCheckedItems();

                // Fewer than two checked entries count as nothing: one checked item shows the
                // toast, while two are returned.
                if (listCheckedItems.size() < 2) {
                    Toast.makeText(getApplicationContext(), "Nothing to send", Toast.LENGTH_SHORT).show();
                } else {
                    Intent returnIntent = new Intent();
                    // The caller reads the chosen strings under the ChoosenDetails key of the
                    // result intent.
                    returnIntent.putStringArrayListExtra("ChoosenDetails", listCheckedItems);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Integer> listCodes = new ArrayList<>();
                PermissionsCheck permissionsCheck = new PermissionsCheck(ActivityContactDetailsSelection.this);
                // Both codes must be reported through permissionGranted before addToContacts runs;
                // each tap builds a new PermissionsCheck.
                listCodes.add(6);
                listCodes.add(7);

                permissionsCheck.getPermissions(listCodes);

            }
        });

        llToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each code from 1 to 12 is handled the same way: a result is forwarded only if it has
        // exactly one entry and that entry is granted, e.g. two results or a denial for code 6
        // forward nothing. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(1);
                }
                break;
            }
            case 2: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(2);
                }
                break;
            }
            case 3: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(3);
                }
                break;
            }
            case 4: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(4);
                }
                break;
            }
            case 5: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(5);
                }
                break;
            }
            case 6: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(6);
                }
                break;
            }
            case 7: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(7);
                }
                break;
            }
            case 8: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(8);
                }
                break;
            }
            case 9: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(9);
                }
                break;
            }
            case 10: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(10);
                }
                break;
            }
            case 11: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(11);
                }
                break;
            }
            case 12: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(12);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void permissionGranted(int code) {
        // Codes arrive one per callback, so the contact is saved on the call that completes the
        // pair 6 and 7, whichever of the two comes second.
        listGrantedCodes.add(code);
        if (listGrantedCodes.contains(6) && listGrantedCodes.contains(7)) {
            addToContacts();
        }
    }


    private void addToContacts() {
        contentProviderOperation = new ArrayList<>();

        // Operation 0 inserts the raw contact with null account type and name, which the contacts
        // provider treats as a local contact; each later back reference to index 0 takes the raw
        // contact id this insert produces.
        contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Entries are processed in list order; an entry whose key matches none of the branches
        // adds no operation.
        for (String field : contactDetails) {
            // A backtick marks the name entry: the text before it holds the photo and the text
            // after it holds the name parts.
            if (field.contains("`")) {
                String[] tempPicName = field.split("`");
                // The -1 limit keeps trailing empty strings, so "x~" gives ["x", ""] and index 1
                // exists even with no photo text; without it the split would return ["x"].
                String[] picParts = tempPicName[0].split("~", -1);
                // Index 2 is used as the display name, e.g. "a~b~Jane" gives "Jane".
                String[] fullName = tempPicName[1].split("~");

                // The photo is skipped when its text is empty or the literal "null"; otherwise the
                // Base64 text is decoded into the bytes stored in Photo.PHOTO.
                if (!picParts[1].equals("null") && !picParts[1].isEmpty()) {
                    byte[] profilePic = Base64.decode(picParts[1], Base64.DEFAULT);
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, profilePic)
                            .build());

                }
                // Added for every name entry, with or without a photo, and back-referenced to the
                // raw contact at index 0.
                contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName[2])
                        .build());

            } else {
                // Fields 0, 1 and 3 are used and field 2 is ignored, e.g. "Phone~12345~x~2" gives
                // key Phone, value 12345 and type "2".
                String[] detail = field.split("~");
                String key=detail[0];
                String value=detail[1];
                String type=detail[3];
                // Each recognised key adds one Data row with its own MIME type plus the value and
                // type columns of that kind.
                if (key.equals("Phone")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, value)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                            .build());

                } else if (key.equals("Email")) {
                    // Email.DATA is the address column, so value holds the address itself.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, value)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                            .build());

                } else if (key.equals("Address")) {
                    // The whole address goes into FORMATTED_ADDRESS; no street or city columns are
                    // filled.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, value)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                            .build());

                } else if (key.equals("Organization")) {
                    // For Organization the third field goes to TITLE rather than to a type column.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, value)
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, type)
                            .build());

                } else if (key.equals("Website")) {
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, value)
                            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, type)
                            .build());

                } else if (key.equals("Event")) {
                    // value is stored unchanged as the event's start date.
                    contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, value)
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                            .build());

                }
            }
        }

        try {
            // applyBatch runs all operations together and resolves the back references to the new
            // raw contact id from operation 0. On either exception only a stack trace is printed
            // and no toast is shown.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperation);
            Toast.makeText(this,"Contact added successfully.",Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // Finishes whether or not the batch succeeded.
        finish();
    }
}
