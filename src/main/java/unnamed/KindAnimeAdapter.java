package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter for a list of checkboxes that reports each check change by position.
 */
public class KindAnimeAdapter extends RecyclerView.Adapter {

    private ArrayList<String> items;
    private Activity activity;
    private ItemStateListener listener;
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    public KindAnimeAdapter(Activity activity, ArrayList<String> items, ItemStateListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((KindAnimeViewHolder) holder, position);
    }

    public KindAnimeViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.kind_anime_item, parent, false);
        return new KindAnimeViewHolder(itemView);
    }

    public void bindItem(KindAnimeViewHolder holder, final int position) {
        // The checked state is restored from the positions recorded by this adapter, so a recycled
        // checkbox shows the state of the item it now shows.
        String data = items.get(position);
        holder.checkBox.setText(data);
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedItems.get(position));

        // The listener is replaced on every bind. Because it is set after the checked state,
        // restoring that state does not fire the new listener during the bind.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedItems.put(position, isChecked);
                listener.setItemChecked(position, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class KindAnimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CheckBox checkBox;

        public KindAnimeViewHolder(View itemView) {
            super(itemView);
            // The id comes from another library's R class, so the layout must use that same id.
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
