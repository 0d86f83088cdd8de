/*
 * Shows an edit form for one version of a project and saves the user's changes through an
 * UpdateVersionTask. The version id and the parcelled project come from the fragment arguments,
 * and the form is filled from the matching version. On OK the form is copied back into that same
 * version object, which is then handed to the task, and the task reports to this fragment's target
 * fragment. The date and time fields open nested picker fragments whose target is this fragment,
 * so their choices come back through onDateSet and onTimeSet. Delete opens
 * DeleteVersionDialogFragment with the same target, and cancelling also cancels any running update
 * task.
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
import se.solrizo.android.mantisdroid.lib.entity.Project;
import se.solrizo.android.mantisdroid.lib.entity.ProjectVersionData;
import se.solrizo.android.mantisdroid.lib.gui.common.ActivityUtils;

/**
 * Acts as its own click listener for the date and time fields, and as the listener the nested
 * pickers call back through their target fragment.
 */
public class EditVersionDialogFragment extends DialogFragment implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {
    public static final String PROJECT = "project";
    public static final String VERSION_ID = "versionId";
    /**
     * Read again from the arguments every time the dialog is built, so it always matches the
     * arguments bundle.
     */
    private int versionId;
    private Project project;

    private EditText timeEdit;
    private EditText dateEdit;

    private UpdateVersionTask updateVersionTask;

    /**
     * Version being edited. It is filled in onCreateDialog, changed in place by the OK handler,
     * and set to null after a delete or once the save has been handed off.
     */
    private ProjectVersionData currentVersion;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must contain PROJECT. A missing VERSION_ID makes getInt return 0.
        Bundle bundle = getArguments();
        versionId = bundle.getInt(VERSION_ID);
        project = bundle.getParcelable(PROJECT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new PositiveButtonOnClickHandler());
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteVersionDialogFragment deletePopup = new DeleteVersionDialogFragment();
                Bundle args = new Bundle();
                args.putInt(VERSION_ID, EditVersionDialogFragment.this.versionId);
                deletePopup.setArguments(args);
                // Forwards this dialog's own target and request code, so the delete dialog reports
                // to the fragment that opened the edit dialog rather than to this dialog.
                deletePopup.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                deletePopup.show(getFragmentManager(), "deleteVersionDialog");

                setCurrentVersion(null);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() is used instead of dismiss() so that onCancel runs and cancels any
                // pending update.
                dialog.cancel();
            }
        });
        // getVersion must find the id, because every field below dereferences getCurrentVersion()
        // without a null check.
        setCurrentVersion(project.getVersion(versionId));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_version_dialog, getActivity().findViewById(R.id.layout_root));

        EditText textEdit = view.findViewById(R.id.add_version_dialog_version_edit);
        textEdit.setText(getCurrentVersion().getName());

        dateEdit = view.findViewById(R.id.add_version_dialog_date_order_date_edit);
        // The single dateOrder value is split into a date field and a time field. The OK handler
        // joins them again with a space.
        dateEdit.setText(ActivityUtils.getFormattedDateStringFromDate(getCurrentVersion().getDateOrder()));

        timeEdit = view.findViewById(R.id.add_version_dialog_date_order_time_edit);
        timeEdit.setText(ActivityUtils.getFormattedTimeStringFromDate(getCurrentVersion().getDateOrder()));

        EditText descriptionEdit = view.findViewById(R.id.add_version_dialog_description_edit);
        descriptionEdit.setText(getCurrentVersion().getDescription());

        CheckBox releasedCheckbox = view.findViewById(R.id.add_version_dialog_released_checkbox);
        releasedCheckbox.setChecked(getCurrentVersion().getReleased());

        CheckBox obsoleteCheckbox = view.findViewById(R.id.add_version_dialog_obsolete_checkbox);
        obsoleteCheckbox.setChecked(getCurrentVersion().getObsolete());

        // Taps on these two fields open pickers through onClick.
        dateEdit.setOnClickListener(this);
        timeEdit.setOnClickListener(this);

        builder.setView(view);
        builder.setTitle(R.string.edit_version);

        return builder.create();
    }

    public ProjectVersionData getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(ProjectVersionData currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Passes the field's current text so the picker opens at the time already shown. Targeting
     * this fragment routes the result to onTimeSet.
     */
    public void showTimePickerDialog(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        Bundle b = new Bundle();
        b.putString(TimePickerFragment.TIME_STRING, ((EditText) v).getText().toString());
        newFragment.setArguments(b);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "timePickerDialog");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Zero-padded 24-hour text, for example 9 and 5 give "09:05", whether the picker showed
        // 12- or 24-hour mode.
        timeEdit.setText(String.format("%02d:%02d", hourOfDay, minute));
    }

    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle b = new Bundle();
        b.putString(DatePickerFragment.DATE_STRING, ((EditText) v).getText().toString());
        newFragment.setArguments(b);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "datePickerDialog");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Starts from the current moment and replaces only the year, month and day. The month is
        // zero-based, as DatePicker supplies it. Only the date part is formatted, so the leftover
        // time of day has no effect.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Date date = calendar.getTime();
        dateEdit.setText(ActivityUtils.getFormattedDateStringFromDate(date));
    }

    @Override
    public void onClick(View view) {
        // Uses the view id to tell the two fields apart. Clicks from any other view are ignored.
        if (view.getId() == R.id.add_version_dialog_date_order_time_edit) {
            showTimePickerDialog(view);
        } else if (view.getId() == R.id.add_version_dialog_date_order_date_edit) {
            showDatePickerDialog(view);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The task is null if OK was never pressed.
        if (updateVersionTask != null) {
            updateVersionTask.cancel(true);
        }
    }

    private final class PositiveButtonOnClickHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is the AlertDialog built in onCreateDialog, so the form views can be
            // looked up through it.
            AlertDialog d = (AlertDialog) dialog;

            EditText versionName = d.findViewById(R.id.add_version_dialog_version_edit);

            // An empty name shows a toast naming the Version field and stops, so nothing is saved
            // and no task starts.
            if (versionName.getText().toString().isEmpty()) {
                String message = String.format(getResources().getString(R.string.error_necessary_field_was_empty), getResources().getString(
                              R.string.version));
                ActivityUtils.makeToast(getActivity(), message, Toast.LENGTH_SHORT);
                return;
            }

            // This loading dialog is dismissed by the task's onPostExecute.
            ActivityUtils.showLoadingDialog(getActivity(), R.string.saving);

            // Changes the object fetched in onCreateDialog directly instead of building a new one.
            ProjectVersionData version = EditVersionDialogFragment.this.getCurrentVersion();
            version.setProjectId(project.getId());
            version.setName(versionName.getText().toString());

            EditText dateOrderDate = d.findViewById(R.id.add_version_dialog_date_order_date_edit);
            EditText dateOrderTime = d.findViewById(R.id.add_version_dialog_date_order_time_edit);

            // For example, "<date text> 14:30". The result is parsed back into a single Date.
            String dateTimeString = dateOrderDate.getText().toString() + " " + dateOrderTime.getText().toString();
            Date dateOrder = ActivityUtils.getDateFromFormattedDateTimeString(dateTimeString, true);

            version.setDateOrder(dateOrder);

            EditText description = d.findViewById(R.id.add_version_dialog_description_edit);
            version.setDescription(description.getText().toString());

            CheckBox released = d.findViewById(R.id.add_version_dialog_released_checkbox);
            version.setReleased(released.isChecked());

            CheckBox obsolete = d.findViewById(R.id.add_version_dialog_obsolete_checkbox);
            version.setObsolete(obsolete.isChecked());

            // The target fragment and request code are forwarded so that a successful save reaches
            // the fragment that opened this dialog through onActivityResult.
            updateVersionTask = new UpdateVersionTask();
            updateVersionTask.setActivity((AppCompatActivity) getActivity());
            updateVersionTask.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            updateVersionTask.execute(getCurrentVersion());

            // Cleared after execute, which has already been given the object. A second OK press
            // would therefore find no version.
            setCurrentVersion(null);
        }
    }

    /**
     * Parses DATE_STRING to choose the picker's starting year, month and day. The target fragment
     * is cast to OnDateSetListener, so a target that does not implement it throws
     * ClassCastException.
     */
    public static class DatePickerFragment extends DialogFragment {
        public static final String DATE_STRING = "dateString";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle b = getArguments();
            Date date = ActivityUtils.getDateFromFormattedDateString(b.getString(DATE_STRING));

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getTargetFragment(), year, month, day);
        }
    }

    /**
     * Parses TIME_STRING to choose the starting hour and minute. Whether the picker shows 24-hour
     * mode follows the device setting.
     */
    public static class TimePickerFragment extends DialogFragment {
        public static final String TIME_STRING = "timeString";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle b = getArguments();
            Date date = ActivityUtils.getDateFromFormattedTimeString(b.getString(TIME_STRING));

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getTargetFragment(), hour, minute, DateFormat.is24HourFormat(getActivity()));
        }
    }
}
