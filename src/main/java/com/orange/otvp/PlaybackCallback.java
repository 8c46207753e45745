/*
 * Two-outcome callback used by the dialog button listeners, which call either onConfirm or
 * onCancel.
 */
package com.orange.otvp;

interface PlaybackCallback {
    public void onCancel();
    public void onConfirm();
}
