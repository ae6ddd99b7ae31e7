/*
 * Shows three tabbed pages in a ViewPager2 inside a right-to-left window with an up button.
 * onCreate calls setupTabs to fill the pager adapter and the title list. It then attaches a
 * TabLayoutMediator that takes each title by position from bindTabTitle, and may jump to a page
 * named by the "keyRole" extra. Activity results are forwarded to RoleFragment pages, and the menu
 * shows a text item filled from AppUtils.getCarHeadText.
 */
package com.telrario.gltrc_role;

import app.ui.FragmentsPagerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.ui2.TransactionHistoryFragment;
import app.ui2.RoleOrderFragment;

import com.telrario.gltrc_role.fragment.RoleFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;
import logging.SessionTracker;

public class UserOrderActivity extends AppCompatActivity {

    public ViewPager2 viewPager;
    public final List<String> tabTitles = new ArrayList<>();

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only fragments that are RoleFragment instances receive the result; the other pages never
        // see it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RoleFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order);
        // Forces right-to-left layout for the whole window whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("الدور");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SessionTracker.getInstance().refresh();
        viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        
        setupTabs();
        
        // setupTabs must run first, because TabLayoutMediator refuses to attach to a pager without
        // an adapter and attach asks bindTabTitle for a title at each position.
        new TabLayoutMediator(tabLayout, viewPager, this::bindTabTitle).attach();
        
        if (getIntent().getExtras() != null) {
            String keyRole = getIntent().getExtras().getString("keyRole");
            if (keyRole != null) {
                if (keyRole.equals("role")) {
                    // Posted so the switch runs after onCreate returns. "role" selects position 1,
                    // the RoleOrderFragment page, and "archive" selects position 2; any other
                    // value leaves the pager where it starts.
                    viewPager.post(this::selectRoleTab);
                } else {
                    if (keyRole.equals("archive")) {
                        viewPager.post(this::selectArchiveTab);
                    }
                }
            }
            getIntent().getExtras().clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_menu, menu);
        MenuItem item = menu.findItem(R.id.car_head_bar);
        // The cast requires the item's action view to be a TextView; size 18 is in sp, and the
        // relative padding is 20 px at the start and 35 px at the end.
        TextView textView = (TextView) item.getActionView();
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        textView.setTextSize(18);
        textView.setPaddingRelative(20, 0, 35, 0);
        textView.setText(AppUtils.getCarHeadText(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setupTabs() {
        FragmentsPagerAdapter pagerAdapter = new FragmentsPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        
        // The order of these calls fixes page positions 0, 1 and 2, which selectRoleTab and
        // selectArchiveTab depend on.
        pagerAdapter.addFragment(new RoleFragment());
        pagerAdapter.addFragment(new RoleOrderFragment());
        pagerAdapter.addFragment(new TransactionHistoryFragment());
        
        // Must match the fragments above one-to-one and in the same order, because bindTabTitle
        // indexes this list by page position.
        tabTitles.add("حالة الدور");
        tabTitles.add("طلب تحميل");
        tabTitles.add("الارشيف");
    }

    private void bindTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(tabTitles.get(position));
    }

    private void selectRoleTab() {
        viewPager.setCurrentItem(1, false);
    }

    private void selectArchiveTab() {
        viewPager.setCurrentItem(2, false);
    }
}
