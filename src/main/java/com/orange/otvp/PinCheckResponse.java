package com.orange.otvp;

/**
 * Parsed answer of the PIN check: its status code and message.
 */
final class PinCheckResponse {
    final ParentControlActivity activity;
    int status;
    String message;

    PinCheckResponse(ParentControlActivity activity, int status, String message) {
        this.activity = activity;
        this.status = status;
        this.message = message;
    }
}
