/*
 * Shows one card per subLayoutMap entry with its title, icon and card background color, and opens
 * a different screen when a card is tapped. The screen is chosen from the entry's id rather than
 * its list position, so reordering entries does not change where each card leads. Ids 0 through 11
 * each map to one activity; any other id leaves the tap without effect.
 */
package com.evlavio.tech;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class subLayoutClass extends RecyclerView.Adapter<subLayoutClass.ViewHolder> {
    private ArrayList<subLayoutMap> mData;
    private Activity activity;

    subLayoutClass(Activity activity, ArrayList<subLayoutMap> data) {
        mData = data;
        this.activity = activity;
    }

    /**
     * Only the card registers a tap listener, so onClick's view id check matches taps on that
     * card.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView title;
        private CardView cardView;

        ViewHolder(View view) {
            super(view);
            icon = itemView.findViewById(R.id.imageView);
            title = itemView.findViewById(R.id.title);
            cardView = itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The entry is looked up by the holder's adapter position at the moment of the tap, so
            // it reflects the list as it is then, not as it was when the row was bound.
            final subLayoutMap item = mData.get(getAdapterPosition());
            if (R.id.card_view == view.getId()) {
                // Each case starts one activity from the hosting activity with a plain Intent and
                // no extras; the break keeps the later cases from also running.
                switch (item.getId()) {
                    case 0:
                        activity.startActivity(new Intent(activity, faceapi.class));
                        break;
                    case 1:
                        activity.startActivity(new Intent(activity, whatsappapi.class));
                        break;
                    case 2:
                        activity.startActivity(new Intent(activity, instaapi.class));
                        break;
                    case 3:
                        activity.startActivity(new Intent(activity, getaway.class));
                        break;
                    case 4:
                        activity.startActivity(new Intent(activity, instarepost_1.class));
                        break;
                    case 5:
                        activity.startActivity(new Intent(activity, tweetapi.class));
                        break;
                    case 6:
                        activity.startActivity(new Intent(activity, pinterest.class));
                        break;
                    case 7:
                        activity.startActivity(new Intent(activity, dailymotion.class));
                        break;
                    case 8:
                        activity.startActivity(new Intent(activity, tumblr.class));
                        break;
                    case 9:
                        activity.startActivity(new Intent(activity, vimeo.class));
                        break;
                    case 10:
                        activity.startActivity(new Intent(activity, vine.class));
                        break;
                    case 11:
                        activity.startActivity(new Intent(activity, keek.class));
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding only copies the three display values; which screen opens is decided later from
        // the entry's id.
        final subLayoutMap item = mData.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageDrawable(item.getIcon());
        holder.cardView.setCardBackgroundColor(item.getColor());
    }

    @Override
    public subLayoutClass.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each tile is inflated from the sublayout layout, whose imageView, title and card_view
        // ids the ViewHolder looks up; attachToRoot is false because RecyclerView attaches the row
        // itself.
        View view = inflater.inflate(R.layout.sublayout, parent, false);
        return new ViewHolder(view);
    }
}
