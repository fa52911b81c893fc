/*
 * Runs callbacks on its own HandlerThread. In looping mode it ticks every interval until a timeout
 * fires, which runs the timeout callback and then stops. In one-shot mode it ticks once after a
 * delay. Two java.util.Timers post messages with arg1 0 for a tick and 1 for the timeout to a
 * ServiceHandler, which runs the matching Runnable on the handler thread. tick() and timeout()
 * must be called before start(), because start() hands the Runnables to the handler at that
 * moment. A Ticker can run only once.
 */
package ru.dalvito.smartsocket2.Services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Ticker {

    private Timer tickTimer, timeoutTimer;
    private Runnable onTick, onTimeout;

    private ServiceHandler loopHandler;

    /**
     * Both are in milliseconds, as java.util.Timer expects. timeout is 0 in one-shot mode.
     */
    private final int interval, timeout;
    private final boolean loop;

    private boolean started;

    public class TickerException extends Exception {

        TickerException(String message) {
            super(message);
        }

    }

    /**
     * Looping mode: the first tick fires at once, then one every interval ms, and the timeout
     * fires after timeout ms.
     */
    public Ticker(int interval, int timeout) {

        this.interval = interval;
        this.timeout = timeout;
        loop = true;

        tickTimer = new Timer();
        timeoutTimer = new Timer();

        started = false;

    }

    /**
     * One-shot mode: a single tick after delay ms. No timeout timer is started, so a timeout
     * callback never runs.
     */
    public Ticker(int delay) {

        interval = delay;
        timeout = 0;
        loop = false;

        tickTimer = new Timer();
        timeoutTimer = new Timer();

        started = false;

    }

    public Ticker tick(Runnable tick) {
        onTick = tick;
        return this;
    }

    /**
     * The wrapper stops the ticker after the caller's callback runs. This happens on the handler
     * thread, which stop() then quits.
     */
    public Ticker timeout(final Runnable timeout) {

        onTimeout = new Runnable() {
            @Override
            public void run() {
                timeout.run();
                stop();
            }
        };

        return this;

    }

    public Ticker start() throws TickerException {

        // loopHandler is never cleared, and stop() cancels the timers for good, so a stopped
        // Ticker cannot start again.
        if (started || loopHandler != null)
            throw new TickerException("Ticker already started");

        started = true;

        HandlerThread thread = new HandlerThread("Ticker thread");
        thread.start();

        // The handler keeps the Runnables set so far, and later tick() or timeout() calls do not
        // change it.
        loopHandler = new ServiceHandler(thread.getLooper(), onTick, onTimeout);

        startTickTimer();

        if (loop)
            startTimeoutTimer();

        return this;

    }

    /**
     * Calling stop() before start() or a second time does nothing, because of the started flag.
     */
    public void stop() {
        if (started) {
            tickTimer.cancel();
            timeoutTimer.cancel();

            HandlerThread thread = (HandlerThread) loopHandler.getLooper().getThread();
            thread.quit();

            started = false;
        }
    }

    public boolean started() {
        return started;
    }

    private void startTickTimer() {

        TimerTask tickTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Once the handler thread has ended, the task cancels itself instead of posting to
                // a looper that has quit.
                if (!isLoopServiceAlive()) {
                    this.cancel();
                    return;
                }

                Message msg = Message.obtain();
                msg.arg1 = 0; // Обычный тик
                loopHandler.sendMessage(msg);
            }

        };

        // With the timer's fixed-delay schedule, interval 1000 and timeout 5000 give ticks near 0,
        // 1000, 2000, 3000 and 4000 ms, then the timeout stops everything.
        if (loop)
            tickTimer.schedule(tickTimerTask, 0, interval);
        else
            tickTimer.schedule(tickTimerTask, interval);

    }

    private void startTimeoutTimer() {

        TimerTask timeoutTimerTask = new TimerTask() {

            @Override
            public void run() {

                if (!isLoopServiceAlive()) {
                    this.cancel();
                    return;
                }

                Message msg = Message.obtain();
                msg.arg1 = 1; // Таймаут
                loopHandler.sendMessage(msg);

            }

        };

        timeoutTimer.schedule(timeoutTimerTask, timeout);

    }

    private boolean isLoopServiceAlive() {
        // Becomes false after stop() quits the HandlerThread's looper and the thread finishes.
        return loopHandler.getLooper().getThread().isAlive();
    }

    private final class ServiceHandler extends Handler {

        private final Runnable onTick, onTimeout;

        public ServiceHandler(Looper looper, Runnable tick, Runnable timeout) {
            super(looper);
            onTick = tick;
            onTimeout = timeout;
        }

        @Override
        public void handleMessage(Message msg) {

            // The handler ignores any arg1 value other than 0 or 1.
            switch (msg.arg1) {
                case 0: // Обычный тик
                    if (onTick != null)
                        onTick.run();
                    break;
                case 1: // Таймаут
                    if (onTimeout != null)
                        onTimeout.run();
                    break;
            }

        }

    }

}
