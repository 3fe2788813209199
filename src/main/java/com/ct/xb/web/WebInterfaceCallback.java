/*
 * Seven one-way requests, each with at most one string and no return value, so any answer to the
 * page must reach it another way.
 */
package com.ct.xb.web;

/**
 * What the page asks of the app through the JS bridge (WebInterface); called on the UI thread.
 */
public interface WebInterfaceCallback {

    void onTitleReceived(String title);

    void closePage();

    void toBlueToothPage(String content);

    void toBlueToothPage2(String content);

    void startLiveness(String content);

    void getPic1(String language);

    void getPic2(String language);
}
