/*
 * Carries a MyWorker so TelephonyCallStateCallback can reach that worker's fields.
 */
package com.prinonix.flashlight.flashalert.listener;

public class WorkerCallAdapter implements MyWorker.CallStateCallback {
    public final MyWorker worker;

    public WorkerCallAdapter(MyWorker worker) {
        this.worker = worker;
    }
}
