/*
 * Lets an implementer receive the messaging service and get a progress value for an item id.
 */
package com.briterex.main.interfaces;

import com.briterex.main.MessagingServiceAPI;

public interface InterfaceAdapterUIUpdate {
    void registerServiceCallback(MessagingServiceAPI service);
    void showProgressBarAdapter(long id, int progress);

}
