/*
 * Polls the repository on a timer for a socket's balance until a reply reports an error or
 * completion. SetParameters must be called before run, because the timer task reads the parameters
 * on every tick. On completion the amount is stored for Return and passed to the handler. On an
 * error flag or a request failure, the timer is cancelled and the handler's onFail is called.
 */
package ru.dalvito.smartsocket2.balance;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.Repositories.RosettRepository;
import ru.dalvito.smartsocket2.Repositories.interfaces.Response;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.interfaces.Parametrializable;
import ru.dalvito.smartsocket2.interfaces.Returnable;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;

public class BalanceCheck implements Runnable, Parametrializable<BalanceParameters>, Returnable<Balance> {
    private int milliseconds;
    BalanceParameters parameters;
    Balance balance;
    private Timer timer;
    private GetBalanceTimerTask task;

    /**
     * Seconds become milliseconds: 5 gives 5000, so the first request goes out after 5 s and then
     * every 5 s. The Timer and task are created once, and java.util.Timer rejects scheduling the
     * same task twice.
     */
    public BalanceCheck(int seconds) {
        timer = new Timer();
        task = new GetBalanceTimerTask();
        milliseconds = seconds * 1000;
    }

    @Override
    public void run() {
        // The interval serves both as the initial delay and as the period.
        timer.schedule(task, milliseconds, milliseconds);
    }

    @Override
    public void SetParameters(BalanceParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public Balance Return() {
        return balance;
    }

    public void getBalance(CurrentUser user, Socket socket, Response<Balance> responseHandler) {

        RosettRepository.getInstance().getBalance(socket, user, new CustomResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The error flag is checked before the processed flag, so an error reply stops
                    // polling even if it is also marked processed.
                    if (response.getBoolean("is_error")) {
                        timer.cancel();
                        responseHandler.onFail();
                        return;
                    }
                    // When neither flag is set, nothing happens and the next tick asks again.
                    if (response.getBoolean("is_processed")) {
                        timer.cancel();
                        balance = new Balance(response.getDouble("ussd_balance_amount"));
                        Log.w("Log_response", response.toString());
                        responseHandler.onSuccess(balance);
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field is only logged, and the timer keeps polling.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCustomFailure(JSONObject json, int statusCode) {
                // A failed request also stops polling, so the handler gets one onFail.
                timer.cancel();
                responseHandler.onFail();
            }

        });
    }


    class GetBalanceTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; if parameters were never set, this throws
            // NullPointerException there.
            getBalance(parameters.user, parameters.socket, parameters.responseHandler);
        }
    }

}
