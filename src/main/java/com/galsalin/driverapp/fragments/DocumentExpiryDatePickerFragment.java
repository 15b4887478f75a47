package com.galsalin.driverapp.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.galsalin.driverapp.activities.DocumentsActivity;

import java.util.Calendar;

/**
 * Date picker for a document's expiry date. It opens on today; the picked date goes to
 * DocumentsActivity, which hands it to the open DocumentFragment. The month is
 * zero-based, as in Calendar.
 */
public class DocumentExpiryDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public DocumentExpiryDatePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        ((DocumentsActivity) getActivity()).onExpiryDateSelected(year, month, dayOfMonth);
    }
}
