/*
 * Renders a list of strings as radio buttons in a RecyclerView and keeps at most one of them
 * checked. The checked row is held as an index, starting at -1 so nothing is checked. A click
 * stores the new index, reports it through the ItemStateListener, then rebinds every row so only
 * that row shows as checked.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.otakuteam.animevietsub.R;

import java.util.ArrayList;

public class TypeSelectAdapter extends RecyclerView.Adapter<TypeSelectAdapter.TypeViewHolder> {
    public class TypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RadioButton radioButton;

        public TypeViewHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView.findViewById(R.id.radio);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private Activity activity;
    private ArrayList<String> items;
    private ItemStateListener callback;
    /**
     * Index of the checked row. It is -1 until the first click and is not reset if items change.
     */
    private int selectedPosition;

    public TypeSelectAdapter(Activity activity, ArrayList<String> items, ItemStateListener callback){
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        selectedPosition = -1;
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.type_anime_item, parent, false);
        return new TypeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, final int position) {
        final String item = items.get(position);
        holder.radioButton.setText(item);
        // Recycled buttons are set both ways, so a reused view cannot keep a stale checked state.
        holder.radioButton.setChecked(position == selectedPosition);
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                // The callback gets the selected index, not the string. For example, clicking the
                // third row reports 2.
                callback.onItemRemoved(position);
                // Rebinding all rows unchecks the previously selected button.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
