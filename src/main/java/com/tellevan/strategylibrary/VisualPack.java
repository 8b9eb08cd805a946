/*
 * Builds Android dialogs from an inflated layout and sets the star, gem and scroll state of views.
 * ArtDialog finds its title, message, buttons and inject area by id. show() checks that the
 * activity is still alive before and after hiding the navigation bar. The static helpers set image
 * resources, visibility and alpha on views found in a given dialog view.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Tools;

public class VisualPack {

    /**
     * The layout must contain btCancel, since its click listener is set without a null check; the
     * other looked-up views may be null if absent.
     */
    public static class ArtDialog extends Dialog
    {
        public TextView txtMsg;
        public Button btOK,btNeutral,btCancel;
        Activity activity;
        public TextView txtTitle;
        public LinearLayout llInject;
        public View visibleLayout;
        Integer injectLayout;
        /** For making a dialog you should ever call this function,
         * if returns null, it means the Activity is null and caller properly must handle.*/
        public static ArtDialog makeArtDialog(Activity activity, Integer layout)
        {
            // A null activity restarts the application and yields null, so callers must check the
            // result.
            if (activity == null) {
                Tools.killApplicationAndRestart();
                return null;
            }
            return new ArtDialog(activity,layout);
        }
        public static ArtDialog makeArtDialog(Activity activity)
        {
            if (activity == null) {
                Tools.killApplicationAndRestart();
                return null;
            }
            return new ArtDialog(activity);
        }
        /** An information dialog with one OK button, shown unless the activity is gone. */
        public static void showInfo(Activity activity, CharSequence msg)
        {
            if (!Tools.isActivityAlive(activity))
                return;
            final ArtDialog dialog = makeArtDialog(activity);
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(msg);
            // Only the OK button, which cancels the dialog, is left for the user.
            dialog.btCancel.setVisibility(View.GONE);
            dialog.btOK.setOnClickListener(v -> dialog.cancel());
            dialog.show();
        }
        public ArtDialog(Activity activity, Integer layout) {
            super(activity,R.style.Theme_Transparent_Light);
            this.activity = activity;
            if (layout==null)
                layout = R.layout.dialog_dialog;
            this.visibleLayout = activity.getLayoutInflater().inflate(layout, null);
            txtMsg =  (TextView)visibleLayout.findViewById(R.id.textMessage);
            txtTitle =  (TextView)visibleLayout.findViewById(R.id.textTitle);

            btOK = (Button) visibleLayout.findViewById(R.id.btOk);
            btNeutral = (Button) visibleLayout.findViewById(R.id.btNeutral);
            btCancel = (Button) visibleLayout.findViewById(R.id.btCancel);
            llInject = (LinearLayout)visibleLayout.findViewById(R.id.llInject);
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel();
                }
            });
            setContentView(visibleLayout);
        }
        public ArtDialog(Activity activity)
        {
            this(activity,null);
        }
        @Override
        public void show() {
            // The activity is checked again after dialogHideNavPreShow, and its result is passed
            // on to dialogHideNavPostShow after super.show().
            if (!Tools.isActivityAlive(activity) || activity.isDestroyed()) {
                Log.e("DIALOG","Not showing ArtDialog as activity not exists");
                return;
            }
            // An empty message hides the message view, so a title-only dialog has no blank gap.
            if (ZTSPacket.isStrEmpty(txtMsg.getText().toString()))
                txtMsg.setVisibility(View.GONE);
            boolean systemgen = Tools.dialogHideNavPreShow(activity,this);
            if (!Tools.isActivityAlive(activity) || activity.isDestroyed()) {
                Log.e("DIALOG", "Not showing ArtDialog as activity not exists(2)");
                return;
            }
            super.show();
            Tools.dialogHideNavPostShow(this,systemgen);
        }
    }


    public static void hideStars(View dialog) {
        LinearLayout stars = (LinearLayout) dialog.findViewById(R.id.llStars);
        // INVISIBLE keeps the row's space in the layout, unlike GONE.
        stars.setVisibility(View.INVISIBLE);
    }

    /**
     * SET star's states for main menu only
     */
    public static void setStarStates(ImageView[] stars, View dialog, int totalstars) {
        /**
         * @param stars notnullcase for optimisation.
         * */
        if(stars==null) stars = new ImageView[]{
                dialog.findViewById(R.id.s1),dialog.findViewById(R.id.s2),dialog.findViewById(R.id.s3)
        };

        // The first totalstars images are lit. With totalstars 2, s1 and s2 show star and s3 shows
        // star_disabled; 0 disables all and 3 or more lights all.
        for (int i=0;i<stars.length;i++)
        {
            ImageView si = stars[i];

            if (i<totalstars)
            {
                si.setImageResource(R.drawable.star);
            }else{
                si.setImageResource(R.drawable.star_disabled);
            }
        }
    }


    /** second int param is the number of tmp gems, which are not yet confirmed (shown half transparent)
     *
     * @param gems notnullcase for optimization
     * @param tmpgems number of unconfirmed gems.
     */
    public static void setGemStates(ImageView[] gems, View dialog, int totalgems, int tmpgems) {
        // When null, the five gem views are looked up in the dialog; the other branches use the
        // views passed in.
        if(gems==null) {
            gems = new ImageView[]{
                    dialog.findViewById(R.id.g1),dialog.findViewById(R.id.g2),dialog.findViewById(R.id.g3),dialog.findViewById(R.id.g4),dialog.findViewById(R.id.g5)
            };
        }
        int gemCount = totalgems + tmpgems;
        TextView gemCountText = (TextView)dialog.findViewById(R.id.txtGemCount);
        // Above five gems only the first icon is kept, and the count appears as text. With 4
        // confirmed and 3 unconfirmed, icons 2 to 5 are hidden and the text reads 7.
        if (gemCount>5) {
            for (int i=1;i<gems.length;i++)
                gems[i].setVisibility(View.GONE);
            gemCountText.setText(String.valueOf(gemCount));
            gemCountText.setVisibility(View.VISIBLE);
        }else for (int i=0;i<gems.length;i++) {
            ImageView gemIcon = gems[i];
            if (i < gemCount) {
                gemIcon.setVisibility(View.VISIBLE);
                // Unconfirmed gems take the first slots. With 2 confirmed and 1 unconfirmed, icon
                // 1 is half transparent, icons 2 and 3 are opaque, and icons 4 and 5 are hidden.
                if (i<tmpgems)
                    gemIcon.setAlpha(0.5f);
                else gemIcon.setAlpha(1f);
            } else {
                gemIcon.setVisibility(View.GONE);
            }
        }
    }

    /** Scrolls the text view to its last line; call after the text has been laid out. */
    public static void textViewScrollBottom(TextView txtV) {
        Layout layout = txtV.getLayout();
        // Before the first layout pass getLayout is null and nothing scrolls.
        if (layout!=null) {
            // The distance from the visible bottom to the last line's bottom. A last line ending
            // at 900 with scrollY 100 and height 500 scrolls by 300; zero or less means it is
            // already visible and nothing moves.
            int scrollDelta = layout.getLineBottom(txtV.getLineCount() - 1)
                    - txtV.getScrollY() - txtV.getHeight();
            if (scrollDelta > 0)
                txtV.scrollBy(0, scrollDelta);
        }
    }
}
