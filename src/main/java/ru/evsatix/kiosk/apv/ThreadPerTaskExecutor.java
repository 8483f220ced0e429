/*
 * Runs each submitted Runnable on its own newly started thread.
 */
package ru.evsatix.kiosk.apv;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {

    @Override
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
