package com.briterex.main.helpers;

import android.text.Editable;
import android.text.TextWatcher;

import com.briterex.main.R;
import com.briterex.main.activities.CreateGroup;
import com.briterex.main.adapters.NewGroupAutoComplete;

/**
 * Live contact search of CreateGroup: each change of the text looks the contacts up by name
 * and puts the matches into the auto-complete list.
 */
public class GrpSearchListener implements TextWatcher {

    private final CreateGroup createGroup;

    public GrpSearchListener(CreateGroup createGroup) {
        this.createGroup = createGroup;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        GrpSearchModel[] matches = createGroup.db.read(s.toString());
        createGroup.arrayAdapter = new NewGroupAutoComplete(createGroup, R.layout.new_group_autocomplete_items, matches);
        createGroup.customAutoCompleteView.setAdapter(createGroup.arrayAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
