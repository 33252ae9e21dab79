/*
 * Shows a list of MatchInfo rows in a RecyclerView. onCreateViewHolder inflates item_match, and
 * MatchViewHolder looks up its seven views once per row view. onBindViewHolder then fills those
 * views from the match at the given position and hands both flag URLs to loadFlag, which either
 * loads a flag with Picasso or clears the image. The list passed to the constructor is kept as the
 * same reference and read on every size query and bind.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * RecyclerView adapter of the World Cup schedule: one row per match, with its date and time, the
 * two teams with their flags and the score, then the group table and the TV channel.
 */
public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MatchViewHolder> {

    private Activity activity;
    /**
     * Held as the caller's own list, so later changes to it show after the adapter is notified;
     * getItemCount and onBindViewHolder both dereference it, so it must not be null.
     */
    private ArrayList<MatchInfo> matches;

    public MatchAdapter(Activity activity, ArrayList<MatchInfo> matches) {
        this.activity = activity;
        this.matches = matches;
    }

    @Override
    public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing parent
        // still gives the row layout params sized for it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match, parent, false);
        return new MatchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MatchViewHolder holder, int position) {
        MatchInfo match = matches.get(position);
        // Date and time are joined by one space; with MatchInfo's default empty strings the row
        // shows a single space.
        holder.date.setText(match.getDate() + " " + match.getTime());
        holder.team1.setText(match.getTeam1());
        holder.goal.setText(match.getGoal());
        holder.team2.setText(match.getTeam2());
        // Table and channel are joined by " - ", so table "Group A" and channel "Ch 1" show as
        // "Group A - Ch 1".
        holder.info.setText(match.getTable() + " - " + match.getChannel());
        // Both flags go through loadFlag on every bind, so each image is either reloaded or
        // cleared and never keeps what the recycled view showed before.
        loadFlag(match.getTeam1_img(), holder.team1Image);
        loadFlag(match.getTeam2_img(), holder.team2Image);
    }

    /**
     * A row without a flag URL clears the image, so a recycled row shows no other team's flag.
     */
    private void loadFlag(String url, ImageView imageView) {
        // Null and empty URLs both take the clearing branch; MatchInfo starts its flag fields as
        // "".
        if (url != null && !url.isEmpty()) {
            Picasso.get().load(url).into(imageView);
        } else {
            // The pending request is cancelled first so a load begun for this view's previous row
            // cannot finish later and put that flag back over the cleared image.
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    /**
     * Caches the row's views so binding does not search the view tree each time.
     */
    public class MatchViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView team1;
        public ImageView team1Image;
        public TextView goal;
        public ImageView team2Image;
        public TextView team2;
        public TextView info;

        public MatchViewHolder(View itemView) {
            super(itemView);
            // Each id must exist in item_match, or the field stays null and the first bind that
            // uses it throws.
            date = itemView.findViewById(R.id.tvMatchDate);
            team1 = itemView.findViewById(R.id.tvTeam1);
            team1Image = itemView.findViewById(R.id.ivTeam1);
            goal = itemView.findViewById(R.id.tvGoal);
            team2Image = itemView.findViewById(R.id.ivTeam2);
            team2 = itemView.findViewById(R.id.tvTeam2);
            info = itemView.findViewById(R.id.tvMatchInfo);
        }
    }
}
