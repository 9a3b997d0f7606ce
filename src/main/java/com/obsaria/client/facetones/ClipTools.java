/*
 * Builds the library's ClipData for a caller. It prefers the contact passed in and otherwise looks
 * one up by number through a shared ContactHandler.
 */
package com.obsaria.client.facetones;

import com.mivilor.shared.Log;
import com.obsaria.client.callHandler.Library_callHandler;

import java.io.File;

public class ClipTools {

    private static ContactHandler contactHandler = new ContactHandler();

    public static Library_callHandler.ClipData getVideo(String strNumber, ContactHandler.Contact contactHint) {
        Log.log("REPORT", "ClipTools.getVideo()  Contact " + (contactHint == null ? null : contactHint.getDisplayName()));
        ContactHandler.Contact contact = contactHint;
        if (contact == null) {
            contact = contactHandler.getContact(FacebookApplication.getContext(), strNumber);
        }
        // With no contact or no animation folder, the result is null and the library gets no clip;
        // performRealUserSync is called only when a folder exists.
        File facebookImgs = contact != null ? contact.getFacebookAnimation() : null;
        Library_callHandler.ClipData animation = facebookImgs != null ? new Library_callHandler.ClipData(facebookImgs, null, true, contact.performRealUserSync()) : null;        
        return animation;
    }
}
