/*
 * Shows a screen of four tappable rows that open FavoriteMovieActivity, HistoryMovieActivity,
 * DownloadAnimeActivity or DrinkForTeamActivity. Once the layout is inflated, the fragment looks
 * up the rows and their text views, reads a saved display mode from shared preferences to pick
 * night or day colors, and then registers itself as the click listener of all four rows. onClick
 * matches the tapped view against the stored row references to choose which activity to start.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravato.datota.animetv.activities.DownloadAnimeActivity;
import com.dravato.datota.animetv.activities.DrinkForTeamActivity;
import com.dravato.datota.animetv.activities.FavoriteMovieActivity;
import com.dravato.datota.animetv.activities.HistoryMovieActivity;
import com.otakuteam.animevietsub.R;

public class FollowFragment extends Fragment implements View.OnClickListener {
    private LinearLayout favoriteLayout;
    private LinearLayout historyLayout;
    private LinearLayout downloadLayout;
    private LinearLayout drinksLayout;
    private LinearLayout mainLayout;
    private TextView favoriteTitle;
    private TextView downloadTitle;
    private TextView historyTitle;
    private TextView drinksTitle;
    private TextView favoriteSubtitle;
    private TextView downloadSubtitle;
    private TextView historySubtitle;
    private TextView drinksSubtitle;
    private ImageView drinksIcon;
    private ImageView downloadIcon;
    private ImageView historyIcon;
    private ImageView favoriteIcon;
    /**
     * Saved display mode, read in loadPreferences: 1 selects the night colors and any other value
     * the day colors.
     */
    private int displayMode;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Passes false so the view is not attached here; the fragment manager adds the returned view
     * to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_follow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be bound before loadPreferences, because applyTheme writes
        // colors into them, and before setListeners, which calls methods on the row layouts.
        bindViews(view);
        loadPreferences();
        setListeners();
    }

    @Override
    public void onClick(View view) {
        // Compares by identity with ==, so only the four row layouts registered in setListeners
        // lead anywhere; any other view passes every branch and nothing happens.
        if (view == favoriteLayout) {
            startActivity(new Intent(getActivity(), FavoriteMovieActivity.class));
        } else if (view == historyLayout) {
            startActivity(new Intent(getActivity(), HistoryMovieActivity.class));
        } else if (view == downloadLayout) {
            startActivity(new Intent(getActivity(), DownloadAnimeActivity.class));
        } else if (view == drinksLayout) {
            startActivity(new Intent(getActivity(), DrinkForTeamActivity.class));
        }
    }

    /**
     * Resolves every row, text and icon view by id inside the inflated fragment_follow layout;
     * findViewById returns null for an id that layout lacks.
     */
    public void bindViews(View view) {
        favoriteLayout = view.findViewById(R.id.lnFavorite);
        historyLayout = view.findViewById(R.id.lnHistory);
        downloadLayout = view.findViewById(R.id.lnDownload);
        drinksLayout = view.findViewById(R.id.lnDrinks);
        mainLayout = view.findViewById(R.id.lnMain);

        favoriteTitle = view.findViewById(R.id.titleFavorite);
        historyTitle = view.findViewById(R.id.titleHistory);
        favoriteSubtitle = view.findViewById(R.id.subtitleFavorite);
        historySubtitle = view.findViewById(R.id.subtitleHistory);
        downloadTitle = view.findViewById(R.id.titleDownload);
        drinksTitle = view.findViewById(R.id.titleDrinks);
        downloadSubtitle = view.findViewById(R.id.subtitleDownload);
        drinksSubtitle = view.findViewById(R.id.subtitleDrinks);
        drinksIcon = view.findViewById(R.id.ivDrink);
        favoriteIcon = view.findViewById(R.id.ivFavorite);
        historyIcon = view.findViewById(R.id.ivHistory);
        downloadIcon = view.findViewById(R.id.ivDownload);
    }

    public void loadPreferences(){
        // When the fragment is not attached, getActivity() is null and the whole block is skipped,
        // leaving displayMode at 0 and the layout's own colors in place.
        if(getActivity() != null){
            // Opens the private preference file named AnimeVietSub; a missing display_mode key
            // yields 0, so a fresh install, for example, gets the day theme.
            preferences = getActivity().getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            displayMode = preferences.getInt("display_mode",0);
            applyTheme(displayMode);
        }
    }

    /**
     * Registers this one fragment as the listener of all four rows, which is why onClick has to
     * tell the rows apart.
     */
    public void setListeners(){
        historyLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        drinksLayout.setOnClickListener(this);
    }

    // display mode 1 is the night theme
    private void applyTheme(int display) {
        // Only the exact value 1 selects night; 0, 2 or any other stored number falls through to
        // the day branch.
        if (display == 1) {
            // Night colors: white titles, gray subtitles, a dark container background and the
            // night drawable on each row.
            favoriteTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            historyTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            historySubtitle.setTextColor(getResources().getColor(R.color.colorGray));
            favoriteSubtitle.setTextColor(getResources().getColor(R.color.colorGray));
            downloadTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            drinksTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            downloadSubtitle.setTextColor(getResources().getColor(R.color.colorGray));
            drinksSubtitle.setTextColor(getResources().getColor(R.color.colorGray));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            favoriteLayout.setBackgroundResource(R.drawable.bg_item_night);
            historyLayout.setBackgroundResource(R.drawable.bg_item_night);
            downloadLayout.setBackgroundResource(R.drawable.bg_item_night);
            drinksLayout.setBackgroundResource(R.drawable.bg_item_night);
        } else {
            // Day branch sets the same thirteen views the night branch changes, four titles, four
            // subtitles, the container and four rows, so every themed view gets a color in both
            // modes.
            favoriteTitle.setTextColor(getResources().getColor(R.color.colorText));
            historyTitle.setTextColor(getResources().getColor(R.color.colorText));
            downloadTitle.setTextColor(getResources().getColor(R.color.colorText));
            drinksTitle.setTextColor(getResources().getColor(R.color.colorText));
            favoriteSubtitle.setTextColor(getResources().getColor(R.color.colorSubText));
            historySubtitle.setTextColor(getResources().getColor(R.color.colorSubText));
            downloadSubtitle.setTextColor(getResources().getColor(R.color.colorSubText));
            drinksSubtitle.setTextColor(getResources().getColor(R.color.colorSubText));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorRecycleView));
            favoriteLayout.setBackgroundResource(R.drawable.bg_item);
            historyLayout.setBackgroundResource(R.drawable.bg_item);
            downloadLayout.setBackgroundResource(R.drawable.bg_item);
            drinksLayout.setBackgroundResource(R.drawable.bg_item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
