/*
 * Before inflating the first pairing step, scans every socket's events known to SocketsService for
 * slave_paired entries. It raises FragmentStepThree.new_slave_paired_time_utc to the newest such
 * time.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.data.RosettInner.Event;
import ru.dalvito.smartsocket2.data.RosettInner.EventType;
import ru.dalvito.smartsocket2.data.Socket;

public class FragmentStepOne extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Step three counts only a slave_paired event newer than the ones already known.
        for (Socket socket : SocketsService.getInstance().getAll()) {
            for (Event event : socket.events) {
                // The shared value only grows: stored 200 with events at 150 and 250 ends at 250,
                // and a later pass never lowers it.
                if (event.name == EventType.slave_paired && event.time_utc > FragmentStepThree.new_slave_paired_time_utc) {
                    FragmentStepThree.new_slave_paired_time_utc = event.time_utc;
                }
            }
        }

        return inflater.inflate(R.layout.fragment_step_1, null);
    }
}
