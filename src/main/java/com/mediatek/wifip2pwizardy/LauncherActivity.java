/*
 * Shows a menu of three sharing actions and, on a tap, launches another app's activity with the
 * local address, remote address and destination device name it received, then closes itself. Those
 * three intent extras are read in onCreate and kept in fields that every click handler reads when
 * it fires. The "share platform" button opens a single-choice role dialog. The chosen row, held in
 * mPosition, decides which of two activities the dialog's OK button starts. mPosition is saved to
 * the instance-state bundle and read back on re-creation, so the choice survives the activity
 * being rebuilt.
 */
package com.mediatek.wifip2pwizardy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class LauncherActivity extends Activity {
    private static final String TAG = "WifiP2PWizardy";
    private static final boolean DEBUG = true;

    private static final int DLG_ID_FILE_SHARING_CHOOSE_ROLE = 100;

    private static final String KEY_FILE_SHARING_MODE = "key_file_sharing_mode";

    /**
     * These three hold the launching intent's extras; each is null when the intent lacks that
     * extra, and the null is forwarded unchanged to whichever activity is started.
     */
    private String mLocAddr = null;
    private String mRemAddr = null;
    private String mDestDevice = null;

    /**
     * Row index picked in the role dialog: 0 starts the file-sharing server, any other value
     * starts the explorer.
     */
    private int mPosition = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            log("--> onCreate()");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // A non-null bundle means the activity is being re-created, so the last chosen role is
        // restored; a fresh start keeps the default of 0.
        if (savedInstanceState != null) {
            // Restore value of members from saved state.
            mPosition = savedInstanceState.getInt(KEY_FILE_SHARING_MODE, 0);
        } else {
            Log.w(TAG, "No saved instance state...");
        }

        // Listeners are attached before the extras are read; this is harmless because the handlers
        // read the fields only when clicked, not when attached.
        setLayout();

        // The extras are only read here, once per creation, not on later intents.
        Intent i = getIntent();
        if (i != null) {
            mLocAddr = i.getStringExtra("local_ip_address");
            mRemAddr = i.getStringExtra("remote_ip_address");
            mDestDevice = i.getStringExtra("dest_device_name");
        }

        if (DEBUG) {
            log("<-- onCreate()");
        }
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            log("--> onDestroy()");
        }

        super.onDestroy();

        if (DEBUG) {
            log("<-- onDestroy()");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (DEBUG) {
            log("--> onSaveInstanceState()");
        }

        // Save mPosition to selected item.
        outState.putInt(KEY_FILE_SHARING_MODE, mPosition);

        super.onSaveInstanceState(outState);

        if (DEBUG) {
            log("<-- onSaveInstanceState()");
        }
    }

    private void setLayout() {
        if (DEBUG) {
            log("--> setLayout()");
        }

        // Each button is looked up by id and wired only if the layout contains it, so a layout
        // without one of them simply leaves that action out.
        Button shareplatformButton = findViewById(R.id.share_platform);
        if (shareplatformButton != null) {
            shareplatformButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(DLG_ID_FILE_SHARING_CHOOSE_ROLE);
                }
            });
        }

        Button shareandprintButton = findViewById(R.id.share_and_print);
        if (shareandprintButton != null) {
            shareandprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start MediaController.
                    Intent i = new Intent();
                    // The target is named by explicit package and class, so only that exact
                    // activity can receive the intent; if it is not installed, startActivity
                    // throws ActivityNotFoundException.
                    i.setClassName(
                            "com.mediatek.upnp",
                            "com.mediatek.upnp.MediaController");
                    // NEW_TASK starts the target in its own task rather than on top of this
                    // activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("local_ip_address", mLocAddr);
                    i.putExtra("remote_ip_address", mRemAddr);
                    i.putExtra("dest_device_name", mDestDevice);
                    // The same three extras are passed under the same keys this activity read them
                    // from, so the target receives what the launcher received.
                    startActivity(i);

                    // Finish this activity.
                    finish();
                }
            });
        }

        Button sendbusinesscardButton = findViewById(R.id.send_business_card);
        if (sendbusinesscardButton != null) {
            sendbusinesscardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start ShareBusinessCardActivity.
                    Intent i = new Intent();
                    i.setClassName(
                            "com.mediatek.WifiContactSync",
                            "com.mediatek.WifiContactSync.ShareBusinessCardActivity");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("local_ip_address", mLocAddr);
                    i.putExtra("remote_ip_address", mRemAddr);
                    i.putExtra("dest_device_name", mDestDevice);
                    startActivity(i);

                    // Finish this activity.
                    finish();
                }
            });
        }

        if (DEBUG) {
            log("<-- setLayout()");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (DEBUG) {
            log("--> onCreateDialog(): " + id);
        }

        Dialog dialog = null;

        switch (id) {
        case DLG_ID_FILE_SHARING_CHOOSE_ROLE:
            // Built once per id through the managed-dialog mechanism and then reused, so this
            // builder runs only the first time showDialog is called with this id.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.share_platform_choose_role)
                    .setSingleChoiceItems(
                            R.array.share_platform_roles,
                            0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only records the tapped row; nothing starts until OK is
                                    // pressed, and pressing OK without tapping uses whatever
                                    // mPosition already holds.
                                    mPosition = which;
                                }
                            })
                    .setPositiveButton(
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent();

                                    // Start FileSharingServer or bonjourExplorer
                                    if (mPosition == 0) {
                                        // For example, a restored mPosition of 1 with no new tap
                                        // sends the user to the explorer even though the dialog
                                        // pre-selects row 0.
                                        i.setClassName(
                                                "com.mediatek.FileSharingServer",
                                                "com.mediatek.FileSharingServer.MyFile");
                                    } else {
                                        i.setClassName(
                                                "com.mediatek.bonjourExplorer",
                                                "com.mediatek.bonjourExplorer.explorerActivity");
                                    }
                                    // As with the buttons, the three extras are forwarded and the
                                    // launcher finishes after starting the target.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("local_ip_address", mLocAddr);
                                    i.putExtra("remote_ip_address", mRemAddr);
                                    i.putExtra("dest_device_name", mDestDevice);
                                    startActivity(i);

                                    // Finish this activity.
                                    finish();
                                }
                            }).create();
            break;

        // Any id other than the role dialog returns null, which tells the framework no dialog
        // exists for that id.
        default:
            if (DEBUG) {
                log("<-- onCreateDialog()");
            }
            return dialog;
        }

        return dialog;
    }

    //---------[log, trace]---------------------------------------
    private void log(String txt) {
        // Every message goes out at info level under the shared tag, prefixed with this class
        // name.
        Log.i(TAG, "LauncherActivity " + " " + txt);
    }
}
