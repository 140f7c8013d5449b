/*
 * Builds standard Android alert dialogs and, once a dialog is shown, recolors its built-in
 * framework panels with the app's colors. The panels are found by their framework id names when
 * the dialog is shown, so the recoloring takes effect only through show().
 */
package ru.velsarix.karaoke.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import ru.velsarix.karaoke.R;

public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context){
        super(context);
    }

    /**
     * The dialog must be shown first, since super.show() is what inflates its framework views.
     * Each panel id is then resolved by name from the "android" package and looked up in the
     * dialog.
     */
    public AlertDialog show() {
        AlertDialog dialog =  super.show();
        int objeto = getResources().getIdentifier("buttonPanel","id", "android");
        View vistaObjeto = dialog.findViewById(objeto);

        // A given platform layout may not have this panel, so a null view is skipped rather than
        // recolored.
        if(vistaObjeto != null){
            vistaObjeto.setBackgroundColor(getResources().getColor(R.color.alert_contentPanel_color));
        }

        objeto = getResources().getIdentifier("topPanel","id", "android");
        vistaObjeto = dialog.findViewById(objeto);
        if(vistaObjeto != null){
            vistaObjeto.setBackgroundColor(getResources().getColor(R.color.alert_contentPanel_color));
        }

        objeto = getResources().getIdentifier("titleDivider","id", "android");
        vistaObjeto = dialog.findViewById(objeto);
        if(vistaObjeto != null){
            // Only the title divider gets the divider color; the button, top, content, custom and
            // parent panels all get the content panel color.
            vistaObjeto.setBackgroundColor(getResources().getColor(R.color.alert_divider_color));
        }

        objeto = getResources().getIdentifier("contentPanel","id", "android");
        vistaObjeto = dialog.findViewById(objeto);
        if(vistaObjeto != null){
            vistaObjeto.setBackgroundColor(getResources().getColor(R.color.alert_contentPanel_color));
        }

        objeto = getResources().getIdentifier("customPanel","id", "android");
        vistaObjeto = dialog.findViewById(objeto);
        if(vistaObjeto != null){
            vistaObjeto.setBackgroundColor(getResources().getColor(R.color.alert_contentPanel_color));
        }

        objeto = getResources().getIdentifier("parentPanel","id", "android");
        vistaObjeto = dialog.findViewById(objeto);
        if(vistaObjeto != null){
            vistaObjeto.setBackgroundColor(getResources().getColor(R.color.alert_contentPanel_color));
        }

        return dialog;
    }

    private Resources getResources() {
        return getContext().getResources();
    }

}
