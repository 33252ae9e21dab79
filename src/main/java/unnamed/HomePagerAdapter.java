/*
 * Supplies the four pages of a fragment pager, building a new fragment for each position the pager
 * asks for.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private Fragment currentFragment;
    private int pageCount = 4;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call creates a fresh fragment; for a position outside 0 to 3, the previously
        // created one, or null, is returned.
        switch (position) {
            case 0:
                currentFragment = new HomeFragment();
                break;
            case 1:
                currentFragment = new FollowFragment();
                break;
            case 2:
                currentFragment = new LoginFragment();
                break;
            case 3:
                currentFragment = new SettingsFragment();
                break;
            default:
                break;
        }
        return currentFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
