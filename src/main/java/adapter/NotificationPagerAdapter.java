/*
 * Feeds a ViewPager2 with one NotificationListFragment per type string added through addPage, in
 * the order added; each page's fragment receives its type as an argument.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telrario.gltrc_role.fragment.NotificationListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per notification type ("notify" or "alert"), each listing that type.
 */
public class NotificationPagerAdapter extends FragmentStateAdapter {
    private final List<String> types = new ArrayList<>();

    public NotificationPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    /**
     * Appends the type and reports an insert at the new last index, so pages already created keep
     * their positions; adding the same type twice gives it a second page.
     */
    public void addPage(String type) {
        types.add(type);
        notifyItemInserted(types.size() - 1);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return NotificationListFragment.newInstance(types.get(position));
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
