/*
 * Adapter for the account list in userlist; each row shows a profile picture, a verified badge,
 * the username and the full name. Tapping a row shows a progress dialog and starts getData with
 * that account's id. getData calls instagram.getUserData off the main thread and opens userData,
 * which reads instagram.userResults, only when that list is non-empty; otherwise it shows a
 * notice. A single progress dialog field is shared by all rows.
 */
package com.evlavio.tech;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class userlista extends RecyclerView.Adapter<userlista.ViewHolder> {
    /**
     * Reassigned by every ViewHolder constructor, so a tap on any row shows the dialog made by the
     * most recently created holder.
     */
    private ProgressDialog prgDialog;
    /**
     * The list passed in is used directly, not copied.
     */
    private ArrayList<instagram.usermap> mData;
    private final Activity activity;

    // data is passed into the constructor
    userlista(Activity activity, ArrayList<instagram.usermap> data) {
        this.mData = data;
        this.activity = activity;

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        instagram.usermap d = mData.get(position);
        // Only profile picture values starting with http are loaded.
        if (d.getProfile_pic().startsWith("http")) {
            try {
                Picasso.with(activity).load(d.getProfile_pic()).into(holder.prf_pic);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // The badge shows for verified accounts only; a reused row may have shown one.
        if (d.getVerify()) {
            holder.verfiy.setVisibility(View.VISIBLE);
        } else {
            holder.verfiy.setVisibility(View.GONE);
        }

        // Username and full name are set on every bind, so recycled rows always show the current
        // item's text.
        holder.uname.setText(d.getUsername());
        holder.fname.setText(d.getFullname());
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is not attached to the parent here, because the RecyclerView adds it itself.
        View view = inflater.inflate(R.layout.userlistrec, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView prf_pic, verfiy;
        private TextView uname, fname;
        private CardView cardView;

        ViewHolder(View itemView) {
            super(itemView);
            prf_pic = (ImageView) itemView.findViewById(R.id.prf_pic);
            verfiy = (ImageView) itemView.findViewById(R.id.verfiy);
            uname = (TextView) itemView.findViewById(R.id.uname);
            fname = (TextView) itemView.findViewById(R.id.fname);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            // Each new holder replaces the adapter's single shared dialog.
            prgDialog = new ProgressDialog(activity);
            prgDialog.setCancelable(false);
            // Only the card responds to taps; onClick checks for its id.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tapped row's account supplies both the dialog text and the id given to the task.
            instagram.usermap d = mData.get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.card_view:
                    prgDialog.setMessage("Fetching data from : " + d.getUsername() + " - Instagram");
                    prgDialog.show();
                    getData task = new getData(new WeakReference<Activity>(activity),
                            prgDialog);
                    // This id arrives as params[0] in doInBackground.
                    task.execute(d.getId());
                    break;
            }
        }
    }

    /**
     * Static, with a weak reference to the activity, so a slow fetch does not hold the screen; the
     * dialog is held strongly.
     */
    static class getData extends AsyncTask<String, String, Boolean> {


        private WeakReference<Activity> mWeakActivity;
        private ProgressDialog prdialog;

        getData(WeakReference<Activity> mWeakActivity, ProgressDialog prdialog) {
            this.mWeakActivity = mWeakActivity;
            this.prdialog = prdialog;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a worker thread and expects the account id as its first argument.
            return instagram.getUserData(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            Activity activity = mWeakActivity.get();
            if (activity == null) {
                return; // the screen has gone while the data loaded
            }

            // Only success with at least one item opens userData. Success with no items and
            // failure each end in a cancellable notice with its own wording.
            if (success) {
                if (prdialog != null && prdialog.isShowing()) {
                    prdialog.dismiss();
                }
                if (instagram.userResults.size() > 0) {
                    Intent intent = new Intent(activity, userData.class);
                    // The results travel through instagram.userResults rather than the intent, and
                    // the launch carries the new-task flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    new AlertDialog.Builder(activity).setCancelable(true).setMessage("This user has empty story.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }

            } else { // if failure
                if (prdialog != null && prdialog.isShowing()) {
                    prdialog.dismiss();
                }
                new AlertDialog.Builder(activity).setCancelable(true).setMessage("This user has not story yet.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }

        }
    }

}
