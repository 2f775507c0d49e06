/*
 * Declares how an implementer is handed a MessagingServiceAPI reference to keep.
 */
package com.briterex.main.interfaces;

import com.briterex.main.MessagingServiceAPI;

public interface ServiceConnectable {
    public void takeServiceReference(MessagingServiceAPI service);
}
