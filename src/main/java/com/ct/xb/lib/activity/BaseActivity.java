/*
 * Base activity that builds shared helpers before handing control to the subclass: a fragment
 * manager, a local broadcast manager, an immersive flag taken from DeviceUtil and one cancelable
 * progress dialog. Subclasses must supply init, hasTitleBar and handleBackKey. hasTitleBar is
 * asked once, during onCreate and before init. The first press of the back key is routed to
 * handleBackKey and consumed, so any default back behaviour happens only if the subclass does it.
 */
package com.ct.xb.lib.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ct.xb.lib.util.DeviceUtil;

public abstract class BaseActivity extends FragmentActivity {

    protected FragmentManager fragmentManager;
    /**
     * Holds false only until onCreate, when initComponents replaces it with DeviceUtil's result.
     */
    protected boolean immersive =false;
    protected boolean keepScreenOn =false;
    protected LocalBroadcastManager localBroadcastManager;

    /**
     * Created in onCreate. The progress helpers check for null, so calling them earlier does
     * nothing.
     */
    private ProgressDialog progressDialog;

    public abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Fields are set first, then the window feature is requested, then
        // init runs. requestWindowFeature must come before setContentView, so subclasses
        // should call setContentView in init or later.
        super.onCreate(savedInstanceState);

        initComponents();

        setupWindow();

        init();
    }

    private void initComponents() {

        fragmentManager=getSupportFragmentManager();

        localBroadcastManager= LocalBroadcastManager.getInstance(this);

        immersive=DeviceUtil.isImmersive(this);

        progressDialog=new ProgressDialog(this);
        progressDialog.setCancelable(true);
    }

    /**
     * The same dialog is reused for every call. Calling this while it is already showing only
     * changes the message.
     */
    protected void showProgress(String text){
        if(progressDialog!=null){
            progressDialog.setMessage(text);
            progressDialog.show();
        }
    }

    protected void showProgress(int textId){
        if(progressDialog!=null){
            // Resolves the string resource through the dialog's own context.
            Context context =progressDialog.getContext();
            progressDialog.setMessage(context.getString(textId));
            progressDialog.show();
        }
    }

    protected void dismissProgress(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }

    private void setupWindow() {
        if (!hasTitleBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int resId) {
        return (T)findViewById(resId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A repeat count of 0 skips the auto-repeat events from a held key. Repeats and all other
        // keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            this.handleBackKey(keyCode,event);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public abstract void handleBackKey(int keyCode,KeyEvent event);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    public void showToast(final String text){
        // Posts to the UI thread, so this can be called from worker threads. It shows a short
        // toast.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this,text,Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(int stringId){
        // Shows a long toast directly on the calling thread, without posting to the UI thread like
        // the String overload does.
        Toast.makeText(BaseActivity.this,this.getString(stringId),Toast.LENGTH_LONG).show();
    }

    public abstract boolean hasTitleBar();
}
