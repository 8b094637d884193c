package ru.tellevan.android.mttphone.json.confirmation;

/**
 * Carries the outcome of a confirmNumber reply: true only when the server accepted the code.
 */
public class ConfirmationResponse {
	private final boolean success;

	public ConfirmationResponse(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
