/*
 * Turns R2D2 action failures into user feedback on a foreground screen. An invalid-credentials or
 * invalid-token code marks the stored credentials invalid and refreshes the screen. A blocked
 * account, any other authentication code, unexpected errors and network errors each show a short
 * localized toast instead.
 */
package nl.zalleren.activitycoach.androidlib;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

public abstract class R2D2ForegroundAction extends R2D2Action {
	private MainActivity activity;

	public R2D2ForegroundAction(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAuthenticationError(R2D2ClientException e) {
		String errorCode = e.getHttpError().getCode();
		// Only these two codes change app state; every other code only shows a message.
		if (errorCode.equals("INVALID_CREDENTIALS") ||
				errorCode.equals("AUTH_TOKEN_INVALID")) {
			AppState.getInstance().setCredentialsInvalid(activity);
			activity.getScreenManager().updateScreen();
		}
		else if (errorCode.equals("ACCOUNT_BLOCKED")) {
			showError(I18n.t(activity, "account_blocked"));
		}
		else {
			showError(I18n.t(activity, "unexpected_error"));
		}
	}

	@Override
	public void onUnexpectedError(Exception e) {
		showError(I18n.t(activity, "unexpected_error"));
	}

	@Override
	public void onNetworkError(Exception e) {
		showError(I18n.t(activity, "network_error"));
	}

	protected void showError(CharSequence message) {
		ToastManager.showToast(activity, message, ToastManager.LENGTH_SHORT);
	}
}
