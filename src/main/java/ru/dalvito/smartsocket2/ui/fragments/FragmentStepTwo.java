/*
 * Inflates the fixed second-step layout with no parent; it has no state or listeners.
 */
package ru.dalvito.smartsocket2.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dalvito.smartsocket2.R;

public class FragmentStepTwo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_step_2, null);
    }
}
