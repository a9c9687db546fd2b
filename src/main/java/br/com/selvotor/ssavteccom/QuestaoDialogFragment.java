package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

/**
 * Yes/no question dialog. The title and message come from the "title" and "msg" arguments. Both
 * are empty when no arguments were set.
 */
public class QuestaoDialogFragment extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it. */
    public interface QuestaoListener {
        public void onPositiveClick(DialogFragment dialog);
        public void onNegativeClick(DialogFragment dialog);
    }
    // Use this instance of the interface to deliver action events
    QuestaoListener listener;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement QuestaoListener, or attaching fails with
        // ClassCastException.
        super.onAttach(activity);
        Log.d("QuestaoDialogFragment", "onAttach");
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (QuestaoListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement QuestaoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("QuestaoDialogFragment", "onCreateDialog");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing "title" or "msg" key gives null, and the dialog then shows no title or
        // message.
        builder.setTitle((getArguments() != null) ? getArguments().getString("title") : "")
                .setMessage((getArguments() != null) ? getArguments().getString("msg") : "")
                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    // The host gets the callback, and AlertDialog then dismisses the dialog by
                    // itself.
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onPositiveClick(QuestaoDialogFragment.this);
                    }
                })
                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        listener.onNegativeClick(QuestaoDialogFragment.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
