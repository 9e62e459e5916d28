/*
 * DialogFragment that shows the bundled open-source license text in an AlertDialog with a single
 * OK button. onCreateDialog builds the dialog around an inflated layout whose text view has
 * clickable links. It then starts an AsyncTask that reads the raw license resource off the main
 * thread and fills the view in onPostExecute. The dialog can therefore appear with empty text
 * until the read finishes.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.swr30.extension.stopwatch.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Dialog used for showing the open source licenses for the application.
 */
public class OSSDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "OSS_DIALOG_TAG";

    private Dialog createShowLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK only cancels the dialog; nothing is saved or returned.
                dialog.cancel();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.oss_license_dialog_content, null);

        final TextView licenseTextView = (TextView) contentView.findViewById(R.id.license_text);
        // LinkMovementMethod makes links in the loaded text respond to taps.
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());

        AsyncTask<Void, Void, String> getLicensesTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs on a background thread, so reading the resource does not block the UI.
                return getLicenseText();
            }

            @Override
            protected void onPostExecute(String licenseText) {
                if (licenseTextView != null) {
                    licenseTextView.setText(licenseText);
                }
            }
        };
        getLicensesTask.execute();

        builder.setView(contentView);

        return builder.create();
    }

    /**
     * Reads the raw resource line by line and appends a newline after each line, so a file with
     * lines "a" and "b" yields "a\nb\n". On IOException the error is logged and the text read so
     * far is returned, possibly empty. The reader and the underlying stream are both closed in
     * finally, and each close has its own guard.
     */
    private String getLicenseText() {
        
        InputStream input = null;
        BufferedReader bufferedReader = null;
        StringBuffer licenseText = new StringBuffer();

        try {
            // Open the file
            input = getResources().openRawResource(R.raw.licensetext);

            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String line = bufferedReader.readLine();

            while(line != null) {
                licenseText.append(line).append("\n");

                line = bufferedReader.readLine();
            }
        }
        catch(IOException e) { 
            Log.e(StopWatchUtils.LOG_TAG, "Failed to read license text from resource file. ", e);
        }
        finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch(IOException e) {
                    Log.e(StopWatchUtils.LOG_TAG, "IOException. ", e);
                }
            }
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                    Log.e(StopWatchUtils.LOG_TAG, "IOException. ", e);
                }
            }
        }

        return licenseText.toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createShowLicenseDialog();
    }
}
