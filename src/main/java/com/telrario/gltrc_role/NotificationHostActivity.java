/*
 * Hosts a two-tab notification screen in which pager pages and tab titles are added in the same
 * order, so each title matches its position. onCreate builds the pager, links it to the tabs
 * through TabLayoutMediator, then switches to the second tab when the launching intent has type
 * "alert". The "alerts" extra is only logged.
 */
package com.telrario.gltrc_role;

import adapter.NotificationPagerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.app.AppCompatActivity;

public class NotificationHostActivity extends AppCompatActivity {

    public ViewPager2 pager;
    public final List<String> tabTitles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_host);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("alerts")) {
            String alerts = intent.getStringExtra("alerts");
            if (alerts != null && !alerts.isEmpty()) {
                Log.d("Asdasd", alerts);
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("الإشعارات");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pager = findViewById(R.id.pager_notify);
        TabLayout tabs = findViewById(R.id.tab_layout_notify);
        setupPager();
        // setupPager must run first, because configureTab reads tabTitles by position when the
        // mediator attaches.
        new TabLayoutMediator(tabs, pager, this::configureTab)
                .attach();
        if (getIntent().getExtras() != null) {
            String action = getIntent().getExtras().getString("type");
            if (action != null) {
                if (action.equals("alert")) {
                    // Posting defers the switch until the pager has been laid out. The false
                    // argument in selectAlertsTab jumps without the scroll animation.
                    pager.post(this::selectAlertsTab);
                }
            }
            getIntent().getExtras().clear();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setupPager() {
        NotificationPagerAdapter adapter =
                new NotificationPagerAdapter(getSupportFragmentManager() ,getLifecycle());
        pager.setAdapter(adapter);
        // The order fixes positions: 0 is "notify" and 1 is "alert", which selectAlertsTab relies
        // on.
        adapter.addPage("notify");
        adapter.addPage("alert");
        tabTitles.add("الإشعارات");
        tabTitles.add("التعاميم");
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(tabTitles.get(position));
    }

    private void selectAlertsTab() {
        pager.setCurrentItem(1,false);
    }
}
