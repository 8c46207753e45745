/*
 * Runs once the bearer-change delay posted by WifiNetworkHandler.handleMessage() expires. It
 * stores the current active network type, or the type that scheduled it if no network is active.
 * It then clears the pending flag and either restarts startup or reports a connectivity error,
 * depending on ReminderManager.enabled.
 */
package com.orange.otvp;

final class BearerChangeTask implements Runnable {

    final WifiNetworkHandler owner;
    final int newType;

    BearerChangeTask(final WifiNetworkHandler owner, final int newType) {
        this.owner = owner;
        this.newType = newType;
    }

    @Override
    public void run() {
        if (owner.connectivity.getActiveNetwork() != null) {
            owner.bearerType = owner.connectivity.getActiveNetwork().getType();
        } else {
            owner.bearerType = newType;
        }
        owner.bearerChangePending = false;
        if (!ReminderManager.enabled) {
            EventHandler.getInstance().sendRestartStartup();
        } else {
            EventHandler.getInstance().sendConnectivityError();
        }
    }

}
