package com.rennenia.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Google Play game services through a GoogleApiClient: on start when asked
 * (the last session ended signed in), or on the user's request; keeps the signed-in state and the
 * last failure, and reports both to its listener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** Why the last sign-in failed: the result code the sign-in resolution ended with. */
	public static class SignInFailureReason {
		private final int activityResultCode;

		public SignInFailureReason(int activityResultCode) {
			this.activityResultCode = activityResultCode;
		}

		public int getActivityResultCode() {
			return activityResultCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(activityResultCode:" + activityResultCode + ")";
		}
	}

	/** Request code of the sign-in resolution activity. */
	public static final int RC_RESOLVE = 9001;

	/** Connection hint key of an invitation id received at connect. */
	public static final String EXTRA_INVITATION_ID = "invitation_id";

	private static final String TAG = "GameHelper";

	private Activity activity;
	private GoogleApiClient client;
	private GameHelperListener listener;
	private boolean connectOnStart = true;
	private boolean debugLog = false;
	private SignInFailureReason signInFailureReason;
	private String invitationId;

	/**
	 * @param clientsToUse CLIENT_GAMES, CLIENT_PLUS or CLIENT_ALL; one client serves them all
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		// The client is built in setup, so until then every call finds it null and does nothing.
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	/** Builds the client; the listener hears of every sign-in. */
	public void setup(GameHelperListener listener) {
		this.listener = listener;
		// The only callbacks registered are this helper's connection callbacks.
		client = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).build();
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public void onStart(Activity act) {
		// The latest activity is kept so dialogs built later use the one now showing.
		activity = act;
		// connectOnStart is false after signOut or a failed resolution, so later starts stay
		// signed out until the user asks again.
		if (connectOnStart && client != null && !client.isConnected()) {
			debugLog("Connecting on start");
			client.connect();
		}
	}

	public void onStop() {
		if (client != null && client.isConnected()) {
			client.disconnect();
		}
	}

	public boolean isSignedIn() {
		return client != null && client.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if (client == null) {
			Log.w(TAG, "beginUserInitiatedSignIn before setup");
			return;
		}
		if (client.isConnected()) {
			// Already connected: success is reported at once instead of connecting again.
			notifyListener(true);
			return;
		}
		debugLog("User initiated sign-in");
		// Clears the last failure and turns connect-on-start back on, so later starts sign in
		// again too.
		signInFailureReason = null;
		connectOnStart = true;
		client.connect();
	}

	public void signOut() {
		if (client == null || !client.isConnected()) {
			return;
		}
		debugLog("Signing out");
		// Cleared before disconnecting so the next onStart does not sign straight back in.
		connectOnStart = false;
		client.disconnect();
	}

	public void reconnectClient() {
		if (client == null) {
			return;
		}
		// Disconnects first so connect begins a new connection.
		if (client.isConnected()) {
			client.disconnect();
		}
		client.connect();
	}

	/** The sign-in resolution's result: OK connects again, anything else is a failure. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes belong to the activity and are ignored here.
		if (requestCode != RC_RESOLVE || client == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			client.connect();
		} else {
			// A cancelled or failed resolution stops connect-on-start, so the user is not asked
			// again on every start.
			connectOnStart = false;
			signInFailureReason = new SignInFailureReason(resultCode);
			notifyListener(false);
		}
	}

	public boolean hasSignInError() {
		return signInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return signInFailureReason;
	}

	public String getInvitationId() {
		return invitationId;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("Connected");
		// Replaces any earlier id; null when the connection hint carries none.
		invitationId = connectionHint == null ? null : connectionHint.getString(EXTRA_INVITATION_ID);
		signInFailureReason = null;
		notifyListener(true);
	}

	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(activity).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	private void notifyListener(boolean success) {
		// Before setup there is no listener and the result is dropped.
		if (listener == null) {
			return;
		}
		if (success) {
			listener.onSignInSucceeded();
		} else {
			listener.onSignInFailed();
		}
	}

	private void debugLog(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}
}
