/*
 * Holds one process-wide list of queued contact ids; the list is static, so every instance adds
 * to, reads and clears the same entries.
 */
package com.briterex.main.helpers;

import java.util.ArrayList;
import java.util.List;

public class AutoSyncHelper {

    public static ArrayList<String> newAddedContacts = new ArrayList<>();

    public void setNewAddedContats(String contactId){
        if(contactId != null)
            newAddedContacts.add(contactId);
    }
    public List<String> getNewAddedContacts(){
        return newAddedContacts;
    }
    public void clearSyncedContacts(){
        newAddedContacts.clear();
    }
}
