/*
 * Turns the notifications given to newInstance into a dialog. They are stored in the fragment's
 * arguments as one Gson JSON string. onCreate reads that string back into the list, and
 * onCreateView then builds a bold category line and a text line for each entry inside the layout's
 * list container. The OK button clears the shared Utilities.showLoginNotifications flag and
 * dismisses the dialog. The host activity must implement the listener interface, or attaching
 * fails.
 */
package com.galsalin.driverapp.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.responsePayloads.LoginResponsePayload;
import com.galsalin.driverapp.utils.Utilities;

import java.util.ArrayList;

/**
 * Dialog with the notifications that came with the login. Each shows its category, coloured by
 * level (0 info, 1 warning, 2 and above alert), over its text. OK closes it for the rest of the
 * sign-in.
 */
public class LoginNotificationsFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the JSON and onCreate reads it back.
     */
    private static final String ARG_NOTIFICATIONS_JSON = "notificationsJson";

    /**
     * Filled in onCreate from the arguments; onCreateView reads it, so it must be set by then.
     */
    private ArrayList<LoginResponsePayload.DriverNotification> notifications;

    private OnLoginNotificationsFragmentInteractionListener mListener;

    public LoginNotificationsFragment() {
        // Required empty public constructor
    }

    /**
     * The notifications travel as JSON because they cannot go into the Bundle as objects.
     */
    public static LoginNotificationsFragment newInstance(ArrayList<LoginResponsePayload.DriverNotification> notifications) {
        LoginNotificationsFragment fragment = new LoginNotificationsFragment();
        Bundle args = new Bundle();
        // The list is written as one JSON string, so it stays in the arguments when the fragment
        // is re-created.
        args.putString(ARG_NOTIFICATIONS_JSON, new Gson().toJson(notifications));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The TypeToken keeps the element type, so Gson rebuilds DriverNotification objects
            // instead of generic maps.
            notifications = new Gson().fromJson(getArguments().getString(ARG_NOTIFICATIONS_JSON),
                    new TypeToken<ArrayList<LoginResponsePayload.DriverNotification>>() {}.getType());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_notifications, container, false);
        LinearLayout linearLayout_list = view.findViewById(R.id.linearLayout_loginNotificationsList);

        // An empty list adds no rows, which leaves only the OK button.
        for (int i = 0; i < notifications.size(); i++) {
            int color = R.color.myblue;
            // Colour by level: 3 or 2 gives red, 1 gives orange, and 0 or any negative value stays
            // blue.
            if (notifications.get(i).getLevel() >= 2)
                color = R.color.myred;
            else if (notifications.get(i).getLevel() == 1)
                color = R.color.myorange;

            // Each notification adds two views, category then text, so the list keeps the order it
            // was given in.
            TextView textView_category = new TextView(getActivity());
            textView_category.setText(notifications.get(i).getCategory());
            textView_category.setTypeface(null, Typeface.BOLD);
            textView_category.setTextColor(ContextCompat.getColor(getActivity(), color));
            linearLayout_list.addView(textView_category);

            TextView textView_text = new TextView(getActivity());
            textView_text.setText(notifications.get(i).getText());
            textView_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            // The 24-pixel bottom padding separates one notification's text from the next category
            // line.
            textView_text.setPadding(0, 0, 0, 24);
            linearLayout_list.addView(textView_text);
        }

        // The home screen shows this dialog on every start while the flag is set.
        view.findViewById(R.id.button_loginNotificationsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is static, so clearing it holds for the whole process, not only for
                // this dialog.
                Utilities.showLoginNotifications = false;
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails here with a RuntimeException that
        // names it.
        if (context instanceof OnLoginNotificationsFragmentInteractionListener) {
            mListener = (OnLoginNotificationsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginNotificationsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnLoginNotificationsFragmentInteractionListener {
        void onLoginNotificationsFragmentInteraction(Uri uri);
    }
}
