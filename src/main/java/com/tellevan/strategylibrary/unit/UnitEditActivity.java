/*
 * Hosts the unit editor: shows UnitEditFragment full screen and asks for confirmation before the
 * back key leaves the screen.
 */
package com.tellevan.strategylibrary.unit;

import android.os.Bundle;
import android.view.View;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

public class UnitEditActivity extends FragmentActivityLocalized {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_editor_activity);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding it again would stack a duplicate.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.unit_edit_fragment_container, new UnitEditFragment())
                    .commit();
        }
    }


    @Override
    public void onBackPressed() {
        VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
        dialog.txtTitle.setText(R.string.ZTS_Confirmation);
        dialog.txtMsg.setText("Do you really want to exit?");
        // Only OK runs the default back action; dismissing the dialog any other way keeps the
        // activity open.
        dialog.btOK.setOnClickListener((v) -> {
            super.onBackPressed();
            dialog.cancel();
        });
        dialog.show();
    }



}
