/*
 * Inflates the error layout and fills its text view from the fragment's arguments.
 */
package com.htc.dnatransfer.legacy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The FAIL page: shows the "text" argument MainActivity passes. */
public class ErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_error, container, false);
        TextView text = (TextView) root.findViewById(R.id.error_text);
        Bundle args = getArguments();
        // With no arguments the layout's own text stays; a missing "text" key sets null, which
        // leaves the view empty.
        if (args != null) {
            text.setText(args.getString("text"));
        }
        return root;
    }
}
