/*
 * Shared base for the project screens. It binds the application object as MantisDroid, registers
 * orientation tracking, holds the loading dialog reference, and dismisses that dialog when the
 * activity is destroyed. handleAuthorization, guarded by the isAuthHandled flag, refreshes the
 * options menu at most once per reset, and only after the general authorization system is ready,
 * so permission-dependent menu items get re-evaluated. Subclasses must supply onCancel.
 */
package se.solrizo.android.mantisdroid.lib.gui.project;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import se.solrizo.android.mantisdroid.lib.MantisDroid;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public abstract class ProjectActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

    private boolean isAuthHandled = false;
    private ProgressDialog loadingDialog;

    private MantisDroid mantisDroid;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be MantisDroid, and every later
        // getMantisDroid call depends on this being set in onCreate.
        setMantisDroid((MantisDroid)getApplication());
        getMantisDroid().setPreviousDeviceOrientationFromActivity(this);
        ActivityUtils.initOrientationEventListener(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so that a loading dialog still showing does not outlive
        // its activity.
        ActivityUtils.dismissLoadingDialog(this);
        super.onDestroy();
    }


    public ProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(ProgressDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    @Override
    public abstract void onCancel(DialogInterface dialog);

    public void handleAuthorization() {
        if (getMantisDroid().isGeneralAuthSystemInitialized() && !isAuthHandled()) {
            setAuthHandled(true);
            invalidateOptionsMenu();
        }
    }

    public MantisDroid getMantisDroid() {
        return mantisDroid;
    }

    public void setMantisDroid(MantisDroid mantisDroid) {
        this.mantisDroid = mantisDroid;
    }

    public boolean isAuthHandled() {
        return isAuthHandled;
    }

    public void setAuthHandled(boolean isAuthHandled) {
        this.isAuthHandled = isAuthHandled;
    }
}
