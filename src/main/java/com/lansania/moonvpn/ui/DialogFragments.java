/*
 * Holds two modal dialog fragments that MainActivity shows when the installed build is too old or
 * when the SIM country is on a restricted list. Each one inflates its own layout into an
 * AlertDialog and marks the fragment non-cancelable. The update dialog's button opens the store
 * page. The country dialog's button starts uninstalling the app, and a hidden gesture on its
 * message stores developer status in Settings, which MainActivity checks before it applies the
 * country block.
 */
package com.lansania.moonvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lansania.moonvpn.R;
import com.lansania.moonvpn.data.Settings;
import com.lansania.moonvpn.logic.moonVPNApplication;
import com.lansania.moonvpn.tools.Intents;

public class DialogFragments {

    public static class ForceUpdateDialogFragment extends AppCompatDialogFragment {
        private Activity activity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity = getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            View DialogView = getLayoutInflater().inflate(R.layout.dialog_fragment_force_update, null);
            // Fragment-level cancelability blocks back presses and outside taps, so the user
            // leaves only through the button.
            setCancelable(false);
            dialog.setTitle(R.string.dialog_title_force_update)
                    .setPositiveButton(R.string.dialog_button_text_force_update, (dialogInterface, i) -> {
                        Intents intents = new Intents(activity);
                        intents.Initialize();
                        activity.startActivity(intents.getOpenPlayStoreAppPage());

                    })
                    .setView(DialogView).setCancelable(moonVPNApplication.remoteConfigReceiver.Cancelable());

            return dialog.create();
        }
    }

    public static class IllegalCountryFragment extends AppCompatDialogFragment {
      /**
       * Set by a long press on the message; the click listener reads it to decide whether to store
       * developer mode.
       */
      Boolean dev = false;
        Settings settings;
        MainActivity activity;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity = (MainActivity) getActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            View DialogView = getLayoutInflater().inflate(R.layout.dialog_fragment_country, null);
            TextView illegalView = DialogView.findViewById(R.id.illegal);
             settings= new Settings(activity);
            // A long press followed by a click enables developer mode
            illegalView.setOnLongClickListener(view -> {
                dev = true;
               // Returning false leaves the long press unconsumed rather than handled.
               return false;
            });
            illegalView.setOnClickListener(view -> {
                if (dev) {
                    settings.WriteIsDeveloper(true);
                }
            });
            setCancelable(false);
            dialog.setTitle("sorry")
                    .setView(DialogView).setPositiveButton("Uninstall", (dialog1, which) -> {
                        // The package URI names this app, so ACTION_DELETE opens the system
                        // uninstall confirmation for it.
                        Uri packageUri = Uri.parse("package:com.lansania.moonvpn");
                        Intent uninstallIntent =
                                new Intent(Intent.ACTION_DELETE, packageUri);
                     activity.startActivity(uninstallIntent);
                    })
                    .setCancelable(true);

            return dialog.create();
        }


    }
}
