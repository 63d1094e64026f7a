/*
 * Concrete installer screen built on InstallerBaseActivity. It forms the download URL from string
 * resources and the app version code, and shows the installer layout once the base class reports
 * its status. Its buttons start or cancel the download. A failure dialog returns the screen to its
 * pre-download state. When the game data is ready, it closes itself and launches the Unity proxy
 * activity.
 */
package com.torleRix.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrador.installer.InstallerBaseActivity;
import com.talrador.unityLauncher.CustomUnityPlayerProxyActivity;
import com.dalvoBex.template.R;

public class InstallerActivity extends InstallerBaseActivity implements View.OnClickListener {

	private Button btnOk, btnCancel;
	private ProgressBar progressBar;
	private TextView msgTxtView;
	
	
	
	public String getRemoteGameDataApkFilename(int gpuCode){
		return getString(R.string.remoteGameDataApkFilename);	
	}
	
	public String getGameDataUrl(int gpuCode){
		// gpuCode is ignored, so every GPU type gets the same folder; with versionCode 12 the
		// result is downloadPath + "/12/", to which the base class appends the remote file name.
		return getString(R.string.downloadPath) + "/" + getAppVersion() + "/";
	}
	
	
	@Override
	protected void onInstallerInit(int installerStatusResultCode) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Replaces the StubView the base class showed while reading GPU info, so the installer UI
		// only appears after that step finishes.
		setContentView(R.layout.installer_main);		
		Log.d("Installer", "onInstallerInit( ) called!");

		this.btnOk = findViewById(R.id.installerBtnOk);
		if (this.btnOk == null)
			Log.e("Installer","Installer layout ERROR! btnOk is NULL");
		
		this.btnCancel = findViewById(R.id.installerBtnCancel);
		if (this.btnCancel == null)
			Log.e("Installer", "Installer layout ERROR! btnCancel is NULL");
		
		this.progressBar = findViewById(R.id.installerProgressBar);
		if (this.progressBar == null)
			Log.e("Installer", "Installer layout ERROR! progressBar is NULL");
		
		this.msgTxtView = findViewById(R.id.installerMsgTxtView);
		if (this.msgTxtView == null)
			Log.e("Installer", "Installer layout ERROR! msgTxtView is NULL");		
		
		// Listeners are attached only to views that were found, so a broken layout logs errors
		// instead of throwing here.
		if (this.btnOk != null)
			this.btnOk.setOnClickListener(this);
		if (this.btnCancel != null)
			this.btnCancel.setOnClickListener(this);		
	}

	@Override
	public void onClick(View b) {
		if (b == this.btnOk){
			this.btnOk.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);
			this.progressBar.setProgress(0);
			this.btnCancel.setVisibility(View.VISIBLE);
			this.msgTxtView.setText(getString(R.string.installer_download_progress));
			Log.d("Installer", "onClick( ) => btnOk => starting download!");
			

			// asyncDownload is assigned by the base installerInit only when the status was missing
			// game data; progress and completion arrive later through the base handleMessage.
			this.asyncDownload.startDownload();
		}
		else if (b == this.btnCancel){
			cancelDownload();
		}		
	}
	
	private void cancelDownload(){
		// Besides cancelling the transfer, this restores the Ok button and hides the progress bar
		// and Cancel button, so the user can start the download again.
		this.asyncDownload.cancelDownload();				
		
		this.btnOk.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.GONE);
		this.btnCancel.setVisibility(View.GONE);		
		this.msgTxtView.setText(getString(R.string.installer_download_allow));		
		Log.d("Installer", "onClick( ) => btnCancel");
	}
	
	@Override
	protected void onDownloadProgressUpdated(int newProgressValue) {
		this.progressBar.setProgress(newProgressValue);		
	}

	@Override
	protected void onDownloadCanceled() {
		Log.d("Installer", "onDownloadCanceled() called!");		
	}

	@Override
	protected void onDownloadFailed() {
		
		Log.d("Installer", "onDownloadFailed() called!");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
		       .setCancelable(false)
		       .setMessage(R.string.installer_download_failed)
		       .setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   cancelDownload();
		           }
		       });
		builder.show();
	}

	@Override
	protected void onDownloadPaused() {
		Log.d("Installer", "onDownloadPaused() called!");		
	}

	@Override
	protected void onDownloadResumed() {
		Log.d("Installer", "onDownloadResumed() called!");		
	}
	
	@Override
	protected void onGameCanStart() {
		Log.d("Installer", "onGameCanStart() called!");
		
		// finish only marks this activity to close once the callback returns, so the launch below
		// still runs; GAME_DATA_LOCAL_PATH, set by the base class, tells the launcher which file
		// to load.
		finish();
			
		Log.d("Installer", "Loading game from: " + GAME_DATA_LOCAL_PATH);
		
		
		//Unity game
		Intent launchIntent = new Intent(getApplicationContext(), CustomUnityPlayerProxyActivity.class);
		startActivity(launchIntent);
		
		Log.d("Installer", "Closing the Installer activity...");				
	}
}
