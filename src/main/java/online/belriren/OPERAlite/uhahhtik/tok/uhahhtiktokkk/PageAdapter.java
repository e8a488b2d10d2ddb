package online.belriren.OPERAlite.uhahhtik.tok.uhahhtiktokkk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * MainPage's pager adapter: page i is the fragment at index i of the list.
 */
public class PageAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> list;

    public PageAdapter(FragmentManager fragmentManager, ArrayList<Fragment> list) {
        super(fragmentManager);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
