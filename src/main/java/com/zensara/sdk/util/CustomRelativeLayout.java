/*
 * A RelativeLayout that creates one WebView filling it in both directions, aligned to the bottom
 * and with scroll container turned off. It hands that view out through getTheWebView so callers
 * can load content into it.
 */
package com.zensara.sdk.util;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.danceup.indonesia.R;

public class CustomRelativeLayout extends RelativeLayout {

    //Add a child view. Can use any view or ViewGroup subclasses. 
    private WebView mWebView = null;

    public CustomRelativeLayout(Context context) {
        super(context);
        mWebView = new WebView(context);
        mWebView.setId(R.attr.uiCompass);

        mWebView.setScrollContainer(false);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);


        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mWebView.setLayoutParams(layoutParams);
        addView(mWebView);
    }

    /**
     * Returns the same WebView on every call; it is created once, in the constructor.
     */
    public WebView getTheWebView() {
        return mWebView;
    }
}
