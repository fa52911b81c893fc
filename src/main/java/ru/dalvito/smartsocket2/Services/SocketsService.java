/*
 * Caches the user's sockets from the server and answers filtered views of that cache, such as
 * chosen, master, slave or by id. update() replaces the cache and links each slave to its master.
 * A balance refresh runs in this order: UpdateBalance(socket) calls the public updateBalance,
 * which posts a request through RosettRepository. On a non-error reply it stores socket_command_id
 * and starts a BalanceCheck thread. That thread reports back through a Response, and the private
 * updateBalance writes the result into the cached socket with the same id and fires the listener.
 * A Timer can repeat the refresh for all master sockets.
 */
package ru.dalvito.smartsocket2.Services;

import android.app.Activity;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.Repositories.RosettRepository;
import ru.dalvito.smartsocket2.Repositories.interfaces.Response;
import ru.dalvito.smartsocket2.balance.Balance;
import ru.dalvito.smartsocket2.balance.BalanceCheck;
import ru.dalvito.smartsocket2.balance.BalanceParameters;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;

public class SocketsService {

    /**
     * update() clears and refills this list while holding locker.
     */
    private ArrayList<Socket> sockets = new ArrayList<>();
    private Object locker = new Object();
    /**
     * There is only one listener, and each SetOnBalanceUpdated call replaces it.
     */
    private OnActionListener listener;

    /**
     * Keeps the sockets whose isChoosen flag is set. The result is empty when none are chosen.
     */
    public Socket[] getTargetSocketList() {
        ArrayList<Socket> targetSocketsList = new ArrayList<>();
        for (Socket socket : sockets) {
            if (socket.isChoosen) {
                targetSocketsList.add(socket);
            }
        }
        return targetSocketsList.toArray(new Socket[targetSocketsList.size()]);
    }

    public void checkSocketsSchedulesNumber() {
        for (Socket socket : sockets) {
            socket.CheckScheduleNumber();
        }
    }

    public void SetOnBalanceUpdated(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener has been registered.
     */
    private void OnBalanceUpdate() {
        if (listener != null) {
            listener.OnAction();
        }
    }

    /**
     * Matches by socket_id, not by reference, because the list may have been rebuilt after the
     * request started. failed true means the balance check failed.
     */
    private void updateBalance(Socket socket, Balance balance, boolean failed) {
        // The loop does not stop at the first match, so every cached socket with that id is
        // updated, and the listener fires once for each. On failure balance is null, so the stored
        // amount keeps its previous value.
        for (Socket s : sockets) {
            if (s.socket_id == socket.socket_id) {
                if (balance != null)
                    s.setSocketBalance(balance.getAmount());
                s.is_balance_failed = failed;
                s.setIsBalanceUpdating(false);
                OnBalanceUpdate();
            }
        }
    }

    public void UpdateBalance(final Socket socket) {

        // A socket with no USSD balance command is skipped, and no request is sent.
        if (socket.ussd_balance_check == null || socket.ussd_balance_check.isEmpty())
            return;
        try {
            // getInstance() returns this same singleton. Both callbacks lead to the private
            // updateBalance, which clears the updating flag.
            getInstance().updateBalance(DataManager.cApplication.getCurrentUser(), socket, new Response<Balance>() {
                @Override
                public void onSuccess(Balance param) {
                    updateBalance(socket, param, false);
                }

                @Override
                public void onFail() {
                    updateBalance(socket, null, true);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void UpdateBalance() {

        // Only master sockets get a balance refresh.
        for (Socket socket : getAllMaster()) {
            UpdateBalance(socket);
        }
    }


    public void UpdateBalance(int socCount, Activity act, Timer timer) {

        UpdateBalanceTask updateTask = new UpdateBalanceTask(act);
        // The first delay and the period are both one day divided by socCount. For example,
        // socCount 4 gives 21,600,000 ms, which is 6 hours. A socCount of 0 throws
        // ArithmeticException from the long division.
        timer.schedule(updateTask, DateUtils.DAY_IN_MILLIS / socCount, DateUtils.DAY_IN_MILLIS / socCount);

    }

    /**
     * TimerTask.run runs on the Timer's own thread, so the refresh is posted to the activity's UI
     * thread.
     */
    private class UpdateBalanceTask extends TimerTask {

        Activity activity;

        public UpdateBalanceTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    SocketsService.getInstance().UpdateBalance();

                }
            });
        }

    }

    /**
     * The array is a snapshot, but it holds the same Socket objects as the cache.
     */
    public Socket[] getAll() {
        return sockets.toArray(new Socket[sockets.size()]);
    }

    /**
     * Master and slave lists split the cache by is_master_socket, so together they cover every
     * socket exactly once.
     */
    public Socket[] getAllMaster() {
        ArrayList<Socket> masterSockets = new ArrayList<>();
        for (Socket socket : sockets) {
            if (socket.is_master_socket) {
                masterSockets.add(socket);
            }
        }
        return masterSockets.toArray(new Socket[masterSockets.size()]);
    }

    public Socket[] getAllSlave() {
        ArrayList<Socket> slaveSockets = new ArrayList<>();
        for (Socket socket : sockets) {
            if (!socket.is_master_socket) {
                slaveSockets.add(socket);
            }
        }
        return slaveSockets.toArray(new Socket[slaveSockets.size()]);
    }

    /**
     * Returns the first socket with this id, or null if no socket has it.
     */
    public Socket findById(int id) {
        Socket socket = null;
        for (Socket s : sockets) {
            if (s.socket_id == id) {
                socket = s;
                break;
            }
        }
        return socket;
    }

    public void updateBalance(final CurrentUser user, final Socket socket, final Response<Balance> responseHandler) throws JSONException {
        // The flag is set before the request goes out. The failure paths below clear it, and on
        // success the private updateBalance clears it once BalanceCheck reports back.
        socket.setIsBalanceUpdating(true);
        RosettRepository.getInstance().sendBalance(socket, user, new CustomResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.getBoolean("is_error")) {
                        // The stored command id is what RosettRepository.getBalance polls at
                        // /sockets/commands/<id>.
                        socket.socket_command_id = response.getInt("socket_command_id");

                        BalanceCheck balanceCheck = new BalanceCheck(10);
                        BalanceParameters params = new BalanceParameters(user, socket, responseHandler);
                        balanceCheck.SetParameters(params);

                        // The check runs on its own thread so this response callback returns at
                        // once.
                        Thread balance = new Thread(balanceCheck);
                        balance.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    socket.setIsBalanceUpdating(false);
                    responseHandler.onFail();
                }
            }

            @Override
            public void onCustomFailure(JSONObject json, int statusCode) {
                Log.e("balance", String.valueOf(json));
                socket.setIsBalanceUpdating(false);
                responseHandler.onFail();
            }
        });
    }

    public void update(CurrentUser currentUser, final Response<Socket[]> responseHandler) {
        RosettRepository.getInstance().all(currentUser, new CustomResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
                super.onSuccess(statusCode, headers, array);

                // Entries that fail to parse are skipped, so the list can be shorter than the
                // array. Each Socket still receives its position in the array, so a skipped entry
                // leaves a gap in those indexes.
                synchronized (locker) {
                    sockets.clear();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject json = array.getJSONObject(i);
                            Socket socket = new Socket(json, i);
                            sockets.add(socket);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // This must run after the list is rebuilt, because it reads the master and
                    // slave views of the new list.
                    setSocketsRelations();
                }
                // The caller receives a snapshot array of the rebuilt list.
                responseHandler.onSuccess(getAll());
            }

            @Override
            public void onCustomFailure(JSONObject json, int statusCode) {
                responseHandler.onFail();
            }
        });
    }

    /**
     * Compares every master with every slave. For example, a slave whose socket_parent_id is 3 is
     * added to the master whose socket_id is 3. A slave whose parent is not in the list is linked
     * to no master.
     */
    private void setSocketsRelations() {
        Socket[] masterSockets = getAllMaster();
        Socket[] slaveSockets = getAllSlave();

        for (Socket master : masterSockets) {
            for (Socket slave : slaveSockets) {
                if (slave.socket_parent_id == master.socket_id) {
                    master.addSlave(slave);
                }
            }
        }
    }

    /**
     * Created lazily on the first getInstance() call.
     */
    private static class Holder {
        private static final SocketsService instance = new SocketsService();
    }

    public static SocketsService getInstance() {
        return Holder.instance;
    }
}
