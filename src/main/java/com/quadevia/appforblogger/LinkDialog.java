package com.quadevia.appforblogger;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import jp.wasabeef.richeditor.RichEditor;

/**
 * The editors' Link button: asks for an address and makes it a link in the editor, on the selected
 * text, or as the link's own text when nothing is selected. An empty address inserts nothing.
 */
public class LinkDialog {
    static void show(Context context, final RichEditor editor)
    {
        final EditText address=new EditText(context);
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Insert Link");
        builder.setView(address);
        builder.setPositiveButton("INSERT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String href=address.getText().toString();
                if (!href.isEmpty()) editor.insertLink(href, href);
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
