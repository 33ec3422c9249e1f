/*
 * Callback for an action chosen in an AlertDialog, along with its text result.
 */
package com.velralio.filmcreator.callbacks;

import android.support.v7.app.AlertDialog;

public interface OnDialogClickListener {
    void onClick(AlertDialog dialog, int action, String result);
}
