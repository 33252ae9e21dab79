/*
 * Holds a list of strings that can be narrowed by a case-insensitive substring filter. The
 * constructor keeps the given list as items and a copy of it as originalItems. Filtering searches
 * originalItems, and publishResults swaps in a new items list, which getCount and getItem read
 * instead of the parent's storage.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {
    private ArrayList<String> items;
    private ArrayList<String> originalItems;
    private SuggestionFilter filter;

    public SuggestionAdapter(Context context, int resId, int textViewResId, List mItems) {
        super(context, resId, textViewResId, mItems);
        // The cast requires the passed list to be an ArrayList of strings; any other List type
        // throws here.
        items = (ArrayList<String>) mItems;
        originalItems = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return getItemAt(pos);
    }

    public String getItemAt(int pos) {
        return items.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and then reused, so every call works on the same
        // filter.
        if (filter == null)
            filter = new SuggestionFilter();
        return filter;
    }

    class SuggestionFilter extends Filter {
        private final Object lock = new Object();

        private SuggestionFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<String>(items);
                }
            }
            // A null or empty text returns a fresh copy of every original entry, undoing any
            // earlier narrowing.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    ArrayList<String> list = new ArrayList<>(originalItems);
                    result.values = list;
                    result.count = list.size();
                }
            } else {
                // The text is matched with contains, so "an" matches "Naruto Anime".
                String filterText = constraint.toString().toLowerCase();
                final int count = originalItems.size();
                final ArrayList<String> newValues = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    final String value = originalItems.get(i);
                    final String valueText = value.toLowerCase();
                    if (valueText.contains(filterText)) {
                        newValues.add(value);
                    }
                }
                result.values = newValues;
                result.count = newValues.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null result is turned into an empty list, so getCount does not hit a null list
            // afterwards.
            if (results.values != null) {
                items = (ArrayList<String>) results.values;
            } else {
                items = new ArrayList<>();
            }
            // A result with matches refreshes the list; an empty result marks the data invalid
            // instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
