/*
 * Screen that searches local data as the user types. Every text change restarts loader 23 with the
 * current text, and the loader queries the content provider's search URI with that text as its
 * only selection argument. The resulting cursor is swapped into the list adapter. onLoadFinished
 * then shows either the list or a no-results label, depending on the row count, and onLoaderReset
 * drops the cursor. The clear button empties the field, which runs the same text-change path with
 * an empty string.
 */
package com.briterex.main.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.adapters.AdapterSearch;
import com.briterex.main.data.DBProvider;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher, LoaderManager.LoaderCallbacks<Cursor> {
    private AdapterSearch adapterSearch = null;
    private ListView lvSearchList = null;
    private ImageView ivBack ;
    private ImageView ivClear = null;
    private TextView tvNoResults = null;
    private EditText etSearch = null;
    private LoaderManager loaderManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lvSearchList = (ListView) findViewById( R.id.lvSearchList );
        tvNoResults = (TextView) findViewById( R.id.tvNoResults );
        ivBack = (ImageView) findViewById( R.id.ivBack );
        ivClear = (ImageView) findViewById( R.id.ivClear );
        etSearch = (EditText) findViewById( R.id.etSearch );
        adapterSearch = new AdapterSearch( this , null , 1 );
        lvSearchList.setAdapter( adapterSearch );
        loaderManager = getSupportLoaderManager();
        // The first load uses an empty string, so the screen starts with whatever the provider
        // returns for blank input.
        Bundle bundle = new Bundle();
        bundle.putString( "username" , "" );
        loaderManager.initLoader( 23 , bundle , this );
        ivBack.setOnClickListener( this );
        ivClear.setOnClickListener( this );
        etSearch.addTextChangedListener( this );
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.llToolbarBack:
                finish();
                break;
            case R.id.ivClear:
                etSearch.setText( "" );
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String username = String.valueOf( charSequence );
        Bundle bundle = new Bundle();
        bundle.putString( "username" , username );
        // restartLoader discards the running query for id 23, so only the result for the latest
        // text reaches onLoadFinished.
        loaderManager.restartLoader( 23 , bundle ,  SearchActivity.this );
        // The adapter gets the same text as the query, before any new cursor arrives.
        adapterSearch.searchedText( username );
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String username = args.getString("username");
        switch (id) {
            case 23:
                // Selection is null while one argument is passed, so how the text is matched is
                // left to the provider behind this URI.
                return new CursorLoader( SearchActivity.this , DBProvider.URI_SELECT_SEARCH_LIST  , null , null , new String[]{ username } , null );
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapterSearch.swapCursor( cursor );
        // Zero rows, including an empty result for the typed text, hides the list and shows the
        // label instead.
        if( cursor.getCount() == 0 ) {
            lvSearchList.setVisibility( View.GONE );
            tvNoResults.setVisibility( View.VISIBLE );
        } else {
            lvSearchList.setVisibility( View.VISIBLE );
            tvNoResults.setVisibility( View.GONE );
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
            // This is called when the loader's cursor is about to be closed, so the adapter must
            // stop referencing it.
            adapterSearch.swapCursor( null );
    }
}
