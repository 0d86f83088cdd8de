/*
 * Shows a form for creating a project version and hands the entered values to an AddVersionTask.
 * The date and time fields are not typed into. Clicking either one opens a picker fragment whose
 * target is this dialog, and the picker reports back through onDateSet or onTimeSet, which rewrite
 * the field text. On OK the fields are read back, validated and packed into a ProjectVersionData
 * for the task. This dialog's own target fragment and request code go along with it, so the result
 * reaches whichever fragment opened the dialog. Cancelling the dialog also cancels a running task.
 */
package se.solrizo.android.mantisdroid.lib.gui.project.version;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import se.solrizo.android.mantisdroid.lib.R;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

public class AddVersionDialogFragment extends DialogFragment
        implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener,
        DialogInterface.OnCancelListener {
    /**
     * Argument key for the project id.
     */
    public final static String PROJECT_ID = "projectId";

    /**
     * Stays 0 when the arguments lack the key, and is copied into ProjectVersionData on OK.
     */
    private int projectId;
    private EditText dateEdit;
    private EditText timeEdit;
    /**
     * Set only after OK passes validation, which is why onCancel checks it for null.
     */
    private AddVersionTask addVersionTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // Bundle, even an empty one.
        if (args.containsKey(PROJECT_ID)) {
            projectId = args.getInt(PROJECT_ID);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(true);
        alert.setPositiveButton(android.R.string.ok, new PositiveButtonOnClickHandler());
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses cancel rather than dismiss so that onCancel runs and any started task is
                // cancelled too.
                dialog.cancel();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.add_version_dialog,
                getActivity().findViewById(R.id.layout_root));
        // Both fields start at the current moment, formatted by ActivityUtils; the pickers parse
        // this text back, so this formatter and the parsers they use must agree.
        dateEdit = dialogView.findViewById(R.id.add_version_dialog_date_order_date_edit);
        dateEdit.setOnClickListener(this);
        dateEdit.setText(ActivityUtils.getFormattedDateStringFromDate(new Date()));
        timeEdit = dialogView.findViewById(R.id.add_version_dialog_date_order_time_edit);
        timeEdit.setOnClickListener(this);
        timeEdit.setText(ActivityUtils.getFormattedTimeStringFromDate(new Date()));
        alert.setView(dialogView);
        alert.setTitle(R.string.add_version);

        return alert.create();
    }

    /**
     * Opens a TimePickerDialog preset to the time shown in the field and delivers the choice
     * straight to the target fragment, which must implement OnTimeSetListener or the cast fails.
     */
    public static class TimePickerFragment extends DialogFragment {
        public final static String TIME_STRING = "timeString";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String timeStr = getArguments().getString(TIME_STRING);

            // Use the given time as the default values for the picker
            Date time = ActivityUtils.getDateFromFormattedTimeString(timeStr);
            final Calendar c = Calendar.getInstance();
            c.setTime(time);
            // Only hour and minute are used; the date part of the parsed value plays no role.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener)getTargetFragment(), hour,
                    minute, DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * The view must be the time EditText, because its text becomes the picker's starting value;
     * setting this fragment as target is what routes onTimeSet back here.
     */
    public void showTimePickerDialog(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putString(TimePickerFragment.TIME_STRING, ((EditText) v).getText().toString());
        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "timePickerDialog");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Zero-pads both parts, so hour 9 and minute 5 become "09:05", whether the picker ran in
        // 12- or 24-hour mode.
        timeEdit.setText(String.format("%02d:%02d", hourOfDay, minute));
    }

    /**
     * Same pattern as TimePickerFragment, for the date field and a target implementing
     * DatePickerDialog.OnDateSetListener.
     */
    public static class DatePickerFragment extends DialogFragment {
        public final static String DATE_STRING = "dateString";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String dateStr = getArguments().getString(DATE_STRING);

            // Use the given date as the default values for the picker
            Date date = ActivityUtils.getDateFromFormattedDateString(dateStr);
            final Calendar c = Calendar.getInstance();
            c.setTime(date);
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is
            // needed.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)getTargetFragment(), year,
                    month, day);
        }
    }

    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString(DatePickerFragment.DATE_STRING, ((EditText) v).getText().toString());
        newFragment.setArguments(args);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "datePickerDialog");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // month arrives zero-based and goes to Calendar.set unchanged; the time-of-day fields keep
        // the current clock values, but only the date is written back to the field.
        cal.set(year, month, day);
        Date ts = cal.getTime();

        dateEdit.setText(ActivityUtils.getFormattedDateStringFromDate(ts));
    }

    @Override
    public void onClick(View v) {
        // Both EditTexts share this listener, so the view id decides which picker opens; clicks
        // from other views do nothing.
        if (v.getId() == R.id.add_version_dialog_date_order_time_edit) {
            showTimePickerDialog(v);
        }
        else if (v.getId() == R.id.add_version_dialog_date_order_date_edit) {
            showDatePickerDialog(v);
        }
    }

    private final class PositiveButtonOnClickHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText versionEdit = alertDialog.findViewById(R.id.add_version_dialog_version_edit);
            // An empty name only shows a toast; no task is created.
            if (versionEdit.getText().toString().isEmpty()) {
                String msg = String.format(getResources().getString(R.string.error_necessary_field_was_empty),
                        getResources().getString(R.string.version));
                ActivityUtils.makeToast(getActivity(), msg, Toast.LENGTH_SHORT);
            }
            else {
                // This loading dialog is dismissed in AddVersionTask.onPostExecute.
                ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);
                ProjectVersionData data = new ProjectVersionData();
                data.setProjectId(projectId);
                data.setName(versionEdit.getText().toString());
                String dateOrderDate = ((EditText) alertDialog.findViewById(R.id.add_version_dialog_date_order_date_edit))
                        .getText().toString();
                String dateOrderTime = ((EditText) alertDialog.findViewById(R.id.add_version_dialog_date_order_time_edit))
                        .getText().toString();
                // Date and time text are joined with one space, such as the date string followed
                // by " 09:05", and parsed as one value; what the true flag selects lies in
                // ActivityUtils.
                Date dateOrder = ActivityUtils.getDateFromFormattedDateTimeString(dateOrderDate + " " + dateOrderTime,
                        true);
                data.setDateOrder(dateOrder);
                data.setDescription(((EditText) alertDialog.findViewById(R.id.add_version_dialog_description_edit))
                        .getText().toString());
                data.setReleased(((CheckBox) alertDialog.findViewById(R.id.add_version_dialog_released_checkbox))
                        .isChecked());
                data.setObsolete(((CheckBox) alertDialog.findViewById(R.id.add_version_dialog_obsolete_checkbox))
                        .isChecked());
                addVersionTask = new AddVersionTask();
                addVersionTask.setActivity((AppCompatActivity) getActivity());
                // Passes on this dialog's target rather than this dialog, so the task's update
                // reaches the fragment that opened the form.
                addVersionTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                addVersionTask.execute(data);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // cancel(true) may interrupt the background call, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute.
        if (addVersionTask != null) {
            addVersionTask.cancel(true);
        }
    }
}
