/*
 * Wraps an AssistActivityParcel so its handleResume call can be posted or run as a Runnable.
 */
package com.galtenor.lebian.main;

class AssistActivityTask implements Runnable {
    final AssistActivityParcel parcel;

    AssistActivityTask(AssistActivityParcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public void run() {
        parcel.handleResume();
    }
}
