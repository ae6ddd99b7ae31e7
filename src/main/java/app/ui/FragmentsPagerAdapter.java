package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentsPagerAdapter extends FragmentStateAdapter {
    public final List<Fragment> fragments = new ArrayList<>();

    public FragmentsPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }


    @Override
    public Fragment createFragment(int position) {
        // The position must be below getItemCount. The pager asks again for a page it has dropped,
        // and a fragment instance can be added only once, so each call makes a new instance of
        // the class stored for that position.
        try {
            return fragments.get(position).getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addFragment(Fragment frag)
    {
        // Adding does not notify the adapter, so it does not update a pager that is already
        // showing pages.
        fragments.add(frag);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
