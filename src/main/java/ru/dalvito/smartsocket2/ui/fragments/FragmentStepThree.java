/*
 * Polls the server for the user's sockets while a new slave socket is being paired, and reacts to
 * a newer slave_paired event. onCreateView starts a Ticker that calls checkEvents on each tick and
 * onFailedPairing on timeout. checkEvents finds the latest slave_paired time across all sockets
 * and compares it with the static new_slave_paired_time_utc. A newer time stops the ticker and
 * opens ActivityEditRosettSlave for that socket, while a timeout opens ActivityFailConnectSlave;
 * both update tvWaitTurnOn on the UI thread.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Repositories.RosettRepository;
import ru.dalvito.smartsocket2.Services.Ticker;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.RosettInner.EventType;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.ui.ActivityEditRosettSlave;
import ru.dalvito.smartsocket2.ui.ActivityFailConnectSlave;
import ru.dalvito.smartsocket2.ui.ActivityMain;

public class FragmentStepThree extends Fragment {

    private TextView tvWaitTurnOn;
    private CustomApplication app;
    private CurrentUser user;

    public static  ActivityMain am;

    /**
     * Passed to the Ticker as its tick interval and overall timeout, so the poll repeats until the
     * timeout runs out.
     */
    private final int interval = 5000;
    private final int timeout = 180000;

    private Ticker tickerService;

    /**
     * Static, so it outlives this fragment: it holds the newest slave_paired time already acted
     * on, and only a strictly later time counts as a new pairing. At 0, any event with a positive
     * time qualifies.
     */
    static long new_slave_paired_time_utc = 0l;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_3, null);

        app = (CustomApplication) getActivity().getApplication();
        user = app.getCurrentUser();

        tvWaitTurnOn = (TextView) view.findViewById(R.id.tvWaitTurnOn);

        // Each view creation builds and starts a new ticker; the poll runs until a pairing is
        // found, the timeout fires, onCancelPaired stops it or the view is destroyed.
        tickerService = new Ticker (interval, timeout);

        try {
            tickerService
                    .tick(new Runnable() {
                        @Override
                        public void run() {
                            checkEvents();
                        }
                    })
                    .timeout(new Runnable() {
                        @Override
                        public void run() {
                            onFailedPairing();
                        }
                    }).start();
        }
        catch (Ticker.TickerException ex) {
            // If the ticker fails to start, the error is only printed, and the screen keeps
            // waiting with no poll and no timeout.
            ex.printStackTrace();
        }

        return view;
    }

    private void checkEvents() {
        try {
            RosettRepository.getInstance().all(user, new CustomResponseHandler(null) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);

                    ArrayList<Socket> sockets = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject json = response.getJSONObject(i);
                            // A bad element is skipped, but the loop index is still passed, so
                            // each Socket keeps its position in the response array.
                            Socket socket = new Socket(json,i);
                            sockets.add(socket);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Finds the single newest slave_paired event across all sockets. Example:
                    // socket A paired at 100 and socket B at 250 give rosetMax = B and time_max =
                    // 250. On a tie, the socket found first wins because the test is strict.
                    Socket rosetMax = null;
                    long time_max = 0l;
                    for(int i=0; i<sockets.size(); i++) {
                        for(int j=0; j<sockets.get(i).events.size(); j++) {
                            if(sockets.get(i).events.get(j).name == EventType.slave_paired && sockets.get(i).events.get(j).time_utc>time_max) {
                                time_max = sockets.get(i).events.get(j).time_utc;
                                rosetMax = sockets.get(i);
                                Log.d("LOG_PAIRED", " " + rosetMax.name);
                                Log.d("LOG_PAIRED_TIME_MAX", " " + time_max);
                                Log.d("LOG_PAIRED_TIME_NEW", " " + new_slave_paired_time_utc);

                            }
                        }
                    }
                    // Example: with 200 stored and time_max 250, this stores 250 and calls
                    // onSuccessPairing, so a later poll with the same events does nothing.
                    if((rosetMax != null) && (new_slave_paired_time_utc < time_max)) {
                        new_slave_paired_time_utc = time_max;
                        Log.d("LOG_PAIRED_TIME_NEW_2", " " + new_slave_paired_time_utc);
                        onSuccessPairing(rosetMax);
                    }
                }

                // A failed request is ignored, and the next tick simply tries again.
                @Override
                public void onCustomFailure(JSONObject response, int statusCode) {
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onSuccessPairing(final Socket socket) {
        // Stopping first keeps a later tick from reporting the same pairing again. The UI work is
        // posted with runOnUiThread, so it does not depend on the caller's thread.
        if (tickerService.started()) tickerService.stop();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), ActivityEditRosettSlave.class);
                intent.putExtra("ROSETT_BUNDLE_NAME", socket);
                // onActivityResult below ignores this request code and reacts to any returned
                // data.
                startActivityForResult(intent,0);

                tvWaitTurnOn.setText("Подключение завершено");
            }
        });
    }

    private void onFailedPairing() {
        // Reached from the Ticker's timeout.
        if (tickerService.started()) tickerService.stop();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), ActivityFailConnectSlave.class);
                startActivity(intent);

                tvWaitTurnOn.setText("Подключение не удалось");
            }
        });
    }

    public void onCancelPaired(Boolean cancel) {
        if (cancel) tickerService.stop();
    }

    @Override
    public void onDestroyView() {
        // Stopping here keeps later ticks from reaching a fragment whose views are gone.
        tickerService.stop();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries data is used, whatever its codes, and its name extra goes to the
        // profile fragment's menuItemName.
        if(data != null) {
            String name = data.getStringExtra("name");
            ActivityMain am = (ActivityMain) getActivity();
            am.fragmentProfile.menuItemName(name);
        }
    }
}
