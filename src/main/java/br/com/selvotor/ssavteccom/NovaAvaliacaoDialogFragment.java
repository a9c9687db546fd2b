/*
 * Shows a dialog for starting a new evaluation, with a disabled date picker and three spinners for
 * client, supervisor and fiscal, all filled from the database helper. onAttach creates the helper
 * and binds the host activity as listener. onCreateDialog builds the view and starts
 * CursorLoadTask, whose background step opens the cursors and whose UI step wires them to spinner
 * adapters. Picking a client moves the supervisor spinner to that client's linked promotor.
 * Spinner positions survive recreation through the saved-state bundle, and onDestroy closes every
 * cursor and the helper.
 */
package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

/**
 * Hosts must implement NovaAvaliacaoListener, because onAttach casts the activity to it and
 * rethrows with a message when the cast fails.
 */
public class NovaAvaliacaoDialogFragment extends DialogFragment {

    /*
     *
     * The activity that creates an instance of this dialog fragment must
     *   implement this interface in order to receive event
     */
    public interface NovaAvaliacaoListener {
        /**
         * Each Cursor is the fragment's own adapter cursor, moved to the chosen row and closed
         * later by onDestroy, so its values must be read before the dialog is destroyed.
         */
        public void onPositiveClick(DialogFragment dialog, String data, Cursor cliente, Cursor supervisor, Cursor fiscal);

        /**
         * Sent by the Cancel button; no data is passed.
         */
        public void onNovaAvaliacaoNegativeClick(DialogFragment dialog);
    }

    NovaAvaliacaoListener listener;
    /**
     * Created in onAttach and closed and cleared in onDestroy; while it is null, CursorLoadTask
     * loads nothing.
     */
    SigDatabaseHelper dbHelper;
    /**
     * Owned by the fragment: a cursor is closed before its field is reassigned, and any still open
     * are closed in onDestroy.
     */
    Cursor clientesCursor, supervisorCursor, fiscalCursor;

    Spinner clienteSpinner, supervisorSpinner, fiscalSpinner;
    /**
     * Start at 0 and are restored in onCreate, then applied to the spinners only once
     * onPostExecute has set their adapters.
     */
    int selectedClientePosition, selectedSupervisorPosition, selectedFiscalPosition;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("NovaAvaliacaoDialogFrag", "onAttach");
        dbHelper = new SigDatabaseHelper(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            listener = (NovaAvaliacaoListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NovaAvaliacaoDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("NovaAvaliacaoDialogFrag", "onCreate");
        super.onCreate(savedInstanceState);

        // Keys match those written in onSaveInstanceState; a missing key gives 0, the first row.
        if (savedInstanceState != null) {
            selectedClientePosition = savedInstanceState.getInt("idx", 0);
            selectedSupervisorPosition = savedInstanceState.getInt("idx2", 0);
            selectedFiscalPosition = savedInstanceState.getInt("idx3", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("NovaAvaliacaoDialogFrag", "onCreateDialog");

        // Get the LayoutInflater for view
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(app.data.ButtonIds.novaAvaliacaoDialogLayout, null);

        final DatePicker datePicker = (DatePicker) view.findViewById(TextIds.data);
        // Because it is disabled, the date sent on OK is whatever date the picker starts with, and
        // the user cannot change it.
        datePicker.setEnabled(false);

        clienteSpinner = (Spinner) view.findViewById(TextIds.cliente);
        supervisorSpinner = (Spinner) view.findViewById(TextIds.promotor);
        fiscalSpinner = (Spinner) view.findViewById(TextIds.promotor2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set title for the dialog
        builder.setTitle("Nova avaliação")
                .setView(view)
                        // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // getMonth is zero-based, hence the +1; day and month are zero-padded, so
                        // day 5 with month index 0 gives "05/01/" followed by the four-digit year.
                        String data = String.format("%02d/%02d/%04d", datePicker.getDayOfMonth(), datePicker.getMonth() + 1, datePicker.getYear());
                        // Before CursorLoadTask has set the adapters, getSelectedItem returns
                        // null, so the host can receive null cursors.
                        listener.onPositiveClick(NovaAvaliacaoDialogFragment.this, data,
                                (Cursor) clienteSpinner.getSelectedItem(), (Cursor) supervisorSpinner.getSelectedItem(),
                                (Cursor) fiscalSpinner.getSelectedItem());
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onNovaAvaliacaoNegativeClick(NovaAvaliacaoDialogFragment.this);
                    }
                });

        // Started after the spinners are looked up, because onPostExecute sets their adapters; the
        // dialog is returned at once and the lists fill in later on the UI thread.
        new CursorLoadTask().execute();

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroy() {
        Log.d("NovaAvaliacaoDialogFrag", "onDestroy");
        // Each field is nulled after closing, so no field keeps pointing at a closed resource.
        if (clientesCursor != null) {
            clientesCursor.close();
            clientesCursor = null;
        }
        if (supervisorCursor != null) {
            supervisorCursor.close();
            supervisorCursor = null;
        }
        if (fiscalCursor != null) {
            fiscalCursor.close();
            fiscalCursor = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Read back by onCreate under the same keys when the fragment is recreated.
        outState.putInt("idx", clienteSpinner.getSelectedItemPosition());
        outState.putInt("idx2", supervisorSpinner.getSelectedItemPosition());
        outState.putInt("idx3", fiscalSpinner.getSelectedItemPosition());
        Log.d("NovaAvaliacaoDialogFrag", "onSaveInstance");
        super.onSaveInstanceState(outState);
    }

    /**
     * The client spinner gets the clients cursor. The supervisor and fiscal spinners each get a
     * separate cursor from getPromotorsCursor. Any earlier cursor is closed before it is replaced.
     */
    private class CursorLoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs off the UI thread; with no helper it returns null, and onPostExecute then does
            // nothing.
            if (dbHelper != null) {
                if (supervisorCursor != null) {
                    supervisorCursor.close();
                    supervisorCursor = null;
                }
                // The supervisor and fiscal spinners get separate cursors, so moving the
                // supervisor cursor in the client listener does not shift the fiscal spinner's
                // rows.
                supervisorCursor = dbHelper.getPromotorsCursor();

                if (fiscalCursor != null) {
                    fiscalCursor.close();
                    fiscalCursor = null;
                }
                fiscalCursor = dbHelper.getPromotorsCursor();
                // The clients cursor is passed to onPostExecute instead of being stored here, so
                // clientesCursor is only assigned on the UI thread.
                return dbHelper.getClientsCursor();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            Log.d("NovaAvaliacaoDialogFrag", "onPostExecute");
            if (cursor != null) {
                if (clientesCursor != null) {
                    clientesCursor.close();
                    clientesCursor = null;
                }
                clientesCursor = cursor;
                // Columns "codigo" and "nome" fill the two text lines of each row, in the closed
                // spinner and, through the next line, in the dropdown.
                SimpleCursorAdapter clienteAdapter = new SimpleCursorAdapter(getActivity(),
                        android.R.layout.simple_list_item_2,
                        cursor,
                        new String[]{"codigo", "nome"},
                        new int[]{android.R.id.text1, android.R.id.text2},
                        0);
                clienteAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
                clienteSpinner.setAdapter(clienteAdapter);
                // Reapplies the position restored in onCreate, which is 0 on first show.
                clienteSpinner.setSelection(selectedClientePosition);
                clienteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView parent, View v, int position, long id) {
                        Cursor cliente = (Cursor) clienteSpinner.getSelectedItem();
                        // A promotor value of 0 means no linked promotor, so the supervisor
                        // spinner is left as it is.
                        int promotor_code = cliente.getInt(cliente.getColumnIndex("promotor"));
                        if (promotor_code != 0) {
                            // Keeps the cursor position so it can be put back when no row matches.
                            int idx = supervisorCursor.getPosition();
                            if (supervisorCursor.moveToFirst()) {
                                int i = 0;
                                // i counts rows from the first, so it equals the adapter position;
                                // a match on the third row gives i = 2 and setSelection(2).
                                do {
                                    if (supervisorCursor.getInt(cliente.getColumnIndex("codigo")) == promotor_code) {
                                        supervisorSpinner.setSelection(i);
                                        return;
                                    }
                                    i++;
                                } while (supervisorCursor.moveToNext());
                            }
                            // Reached only when no row matched; restores the position saved before
                            // the scan.
                            supervisorCursor.moveToPosition(idx);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView parent) {
                    }
                });

                SimpleCursorAdapter supervisorArrayAdapter = new SimpleCursorAdapter(getActivity(),
                        android.R.layout.simple_list_item_2,
                        supervisorCursor,
                        new String[]{"codigo", "nome"},
                        new int[]{android.R.id.text1, android.R.id.text2},
                        0);
                supervisorArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
                supervisorSpinner.setAdapter(supervisorArrayAdapter);
                // Restores the saved supervisor position; the client listener may change it
                // afterwards.
                supervisorSpinner.setSelection(selectedSupervisorPosition);


                SimpleCursorAdapter fiscalArrayAdapter = new SimpleCursorAdapter(getActivity(),
                        android.R.layout.simple_list_item_2,
                        fiscalCursor,
                        new String[]{"codigo", "nome"},
                        new int[]{android.R.id.text1, android.R.id.text2},
                        0);
                fiscalArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
                fiscalSpinner.setAdapter(fiscalArrayAdapter);
                // The fiscal spinner only takes its saved position; the client listener never
                // moves it.
                fiscalSpinner.setSelection(selectedFiscalPosition);
            }
        }
    }
}
