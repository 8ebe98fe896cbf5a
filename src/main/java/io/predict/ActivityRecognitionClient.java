/*
 * Connects a Google Play services client for activity recognition and then either requests or
 * removes activity updates, depending on the flag given at construction. Updates are sent to
 * PIOUtilService through one cached PendingIntent. connect() builds the client lazily. onConnected
 * picks start or stop, and either path then disconnects. On a connection failure, the error code
 * goes to BackgroundRecorder and the detection flags in SettingsStore are reset.
 */
package io.predict;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import io.predict.sdk.detection.services.PIOUtilService;

public class ActivityRecognitionClient
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	private PendingIntent pendingIntent;
	private Context context;
	private GoogleApiClient apiClient;
	private boolean startOnConnect;

	public ActivityRecognitionClient(Context context, boolean startOnConnect){
		this.context = context;
		this.startOnConnect = startOnConnect;
	}

	public void connect(){
		getApiClient().connect();
	}

	private void startActivityUpdates(){
		long delay = 3000L;
		try{
			// The stored delay is in seconds, so 5 becomes 5000 ms. If reading it throws, the 3000
			// ms default is kept.
			delay = SettingsStore.getInstance(this.context).getActivityRecognitionDelay() * 1000L;
		}catch(Exception e){
			e.printStackTrace();
		}
		DataLogger.logDebug("Activity Recog. started with "+delay+" milli secs delay.");
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, delay, getPendingIntent());
		// The client disconnects right after issuing the request, so each connect() serves a
		// single start or stop.
		if(getApiClient().isConnected()){
			getApiClient().disconnect();
		}
	}

	private void stopActivityUpdates(){
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, getPendingIntent());
		if(getApiClient().isConnected()){
			getApiClient().disconnect();
		}
	}

	protected PendingIntent getPendingIntent(){
		// The intent is built once. Its fixed action, target and request code 104 make the intent
		// used for removal match the one used for the request.
		if(pendingIntent == null){
			Intent intent = new Intent(this.context, PIOUtilService.class);
			intent.setAction("mobi.parktag.sdk.ACTION_ACTIVITY_RECOGNITION");
			pendingIntent = PendingIntent.getService(this.context, 104, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	protected synchronized GoogleApiClient getApiClient(){
		// The build is synchronized, so concurrent callers share one client, which reports back to
		// this object for both connection callbacks.
		if(apiClient == null){
            apiClient = new GoogleApiClient.Builder(context).addApi(ActivityRecognition.API).
                    addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		return apiClient;
	}

	// ConnectionCallbacks

	@Override
	public void onConnected(Bundle connectionHint) {
		if(startOnConnect){
			startActivityUpdates();
		}else{
			stopActivityUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	// OnConnectionFailedListener

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// The activation failure is reported before the flags are reset.
		BackgroundRecorder.getInstance().onActivationFailed(this.context, connectionResult.getErrorCode());
		SettingsStore.getInstance(this.context).resetDetectionFlags();
	}
}
