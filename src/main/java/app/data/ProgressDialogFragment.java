/*
 * Shows a dialog with a message and a progress bar, built from a layout inflated in
 * onCreateDialog. updateProgress writes into the two views captured there. If updateProgress is
 * called before onCreateDialog runs, both view fields are still null and the call does nothing.
 */
package app.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogFragment extends DialogFragment{
	
	TextView messageView;
	ProgressBar progressBar;
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(ButtonIds.progressDialogLayout, null);
        this.messageView = (TextView)root.findViewById(TextIds.progressMessage);
        this.progressBar =  (ProgressBar)root.findViewById(TextIds.progressBar);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false).setView(root);
        // Create the AlertDialog object and return it
        return builder.create();
    }
	
	public void updateProgress(String message, int current, int max) {
		if(messageView != null) {
			messageView.setText(message);
		}
		
		if(progressBar != null) {
			// A max of zero hides the bar instead of drawing it, e.g. updateProgress("x", 0, 0)
			// leaves only the message showing.
			if(max == 0) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			else {
				// setMax runs before setProgress because ProgressBar clamps progress to the
				// current max, e.g. current 50 against an old max of 10 would stick at 10.
				progressBar.setMax(max);
				progressBar.setProgress(current);
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
