/*
 * Reads a string resource through the application context and, when it is non-empty, passes it
 * with the given context to ShareIntentFactory.share.
 */
package com.mivorio.dev410805.app377024;

import android.content.Context;

public class Website222039 {
    
    public void runIntent(Context myContext) {
        String urlToVisit = myContext.getApplicationContext().getResources().getString(R.string.Website222039_webview_content);
        if (urlToVisit != null && !urlToVisit.equals("")) {
            ShareIntentFactory.share(myContext, urlToVisit);
        }
    }
}
