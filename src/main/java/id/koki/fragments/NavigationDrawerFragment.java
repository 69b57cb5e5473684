package id.koki.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import id.koki.R;
import id.koki.activities.AppetitRules;
import id.koki.activities.Cook;
import id.koki.activities.CookActive;
import id.koki.activities.CookRequest;
import id.koki.activities.CookingTips;
import id.koki.activities.GetVerified;
import id.koki.activities.Help;
import id.koki.activities.InVerificationProcess;
import id.koki.activities.MainActivity;
import id.koki.activities.MyBookings;
import id.koki.activities.Notifications;
import id.koki.activities.Profile;
import id.koki.helper.NavigationManager;
import id.koki.helper.Prefs;
import id.koki.models.DrawerRow;

/**
 * Side menu of the drawer screens. A row's position is the "navDrawPos" that its screen's
 * newInstance puts by default, so BaseActivity's setSelectedNavigation marks the screen's own row.
 * The header holds the views Helper.setDrawer fills, and opens Profile.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final int POSITION_MAIN = 0;
    private static final int POSITION_COOK = 1;
    private static final int POSITION_MY_BOOKINGS = 2;
    private static final int POSITION_NOTIFICATIONS = 3;
    private static final int POSITION_RULES = 4;
    private static final int POSITION_HELP = 5;
    private static final int POSITION_COOK_REQUESTS = 6;
    // CookingTips.newInstance(ctx) defaults to Help's 5; its row is opened with its own number so
    // that only one row is marked.
    private static final int POSITION_COOKING_TIPS = 7;

    private AppCompatActivity activity;
    private View rootView;
    private ListView lvRows;
    private DrawerAdapter adapter;
    private List<DrawerRow> rows = new ArrayList<>();
    // positions.get(i) is the drawer position of rows.get(i); the staff row is not always there.
    private List<Integer> positions = new ArrayList<>();
    private int selectedPosition = -1;

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AppCompatActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        rootView.findViewById(R.id.drawer_header).setOnClickListener(this);

        setupRows();
        lvRows = (ListView) rootView.findViewById(R.id.drawer_list);
        adapter = new DrawerAdapter();
        lvRows.setAdapter(adapter);
        lvRows.setOnItemClickListener(this);

        return rootView;
    }

    private void setupRows() {
        addRow(POSITION_MAIN, android.R.drawable.ic_menu_search, R.string.drawer_meals);
        addRow(POSITION_COOK, android.R.drawable.ic_menu_edit, R.string.drawer_cook);
        addRow(POSITION_MY_BOOKINGS, android.R.drawable.ic_menu_my_calendar, R.string.my_bookings);
        addRow(POSITION_NOTIFICATIONS, android.R.drawable.ic_popup_reminder, R.string.drawer_notifications);
        addRow(POSITION_RULES, android.R.drawable.ic_menu_info_details, R.string.drawer_rules);
        addRow(POSITION_HELP, android.R.drawable.ic_menu_help, R.string.drawer_help);
        // Reviewing cook applications is a staff tool, as in MainActivity's checks.
        if (Prefs.readFromPreferences(activity, "isStaff", "0").equals("1")) {
            addRow(POSITION_COOK_REQUESTS, android.R.drawable.ic_menu_manage, R.string.drawer_cook_requests);
        }
        addRow(POSITION_COOKING_TIPS, android.R.drawable.ic_menu_agenda, R.string.drawer_cooking_tips);
    }

    private void addRow(int position, int iconId, int titleId) {
        DrawerRow row = new DrawerRow();
        row.iconId = iconId;
        row.title = getString(titleId);
        rows.add(row);
        positions.add(position);
    }

    /**
     * Called by Helper.setDrawer once the toolbar is the support action bar. drawerOnToolbar gives
     * the menu toggle; otherwise the up arrow stays and BaseActivity treats it as back.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, boolean drawerOnToolbar) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        if (drawerOnToolbar) {
            drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // The icon is drawn once the layout has run, as the toggle needs the drawer's state.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });
        }
    }

    /**
     * -1 marks nothing, as for screens opened without "navDrawPos".
     */
    public void setSelectedNavigation(int position) {
        selectedPosition = position;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        closeDrawer();
        int position = positions.get(index);
        // The screen's own row only closes the menu.
        if (position == selectedPosition) {
            return;
        }
        NavigationManager.startActivity(activity, getScreenIntent(position));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_header:
                closeDrawer();
                if (!(activity instanceof Profile)) {
                    NavigationManager.startActivity(activity, new Intent(activity, Profile.class));
                }
                break;
        }
    }

    private Intent getScreenIntent(int position) {
        switch (position) {
            case POSITION_COOK:
                return getCookIntent();
            case POSITION_MY_BOOKINGS:
                return MyBookings.newInstance(activity);
            case POSITION_NOTIFICATIONS:
                return new Intent(activity, Notifications.class).putExtra("navDrawPos", POSITION_NOTIFICATIONS);
            case POSITION_RULES:
                return AppetitRules.newInstance(activity);
            case POSITION_HELP:
                return Help.newInstance(activity);
            case POSITION_COOK_REQUESTS:
                return CookRequest.newInstance(activity);
            case POSITION_COOKING_TIPS:
                return CookingTips.newInstance(activity, POSITION_COOKING_TIPS);
            default:
                return MainActivity.newInstance(activity);
        }
    }

    /**
     * The cook section follows the user's way to becoming a cook: "isCook" and "isCookRequestSent"
     * come from userFetchData (Helper), "activeMeal" from CreateNewMeal and
     * "inVerificationProcess" from MealPlaced, which it sets before the next fetch can.
     */
    private Intent getCookIntent() {
        if (Prefs.read(activity, "isCook").equals("1")) {
            if (Prefs.read(activity, "activeMeal").equals("1")) {
                return CookActive.newInstance(activity);
            }
            return Cook.newInstance(activity);
        }
        if (Prefs.read(activity, "isCookRequestSent").equals("1")
                || Prefs.read(activity, "inVerificationProcess").equals("1")) {
            return InVerificationProcess.newInstance(activity);
        }
        // GetVerified reads any extras as "edit cook details", so none are put.
        return new Intent(activity, GetVerified.class);
    }

    private class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public DrawerRow getItem(int index) {
            return rows.get(index);
        }

        @Override
        public long getItemId(int index) {
            return positions.get(index);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_drawer_row, parent, false);
            }
            DrawerRow row = rows.get(index);
            ((ImageView) convertView.findViewById(R.id.drawer_row_icon)).setImageResource(row.iconId);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.drawer_row_title);
            tvTitle.setText(row.title);
            // The current screen's row is shown in the brand colour.
            if (positions.get(index) == selectedPosition) {
                tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.appetit_logo));
            } else {
                tvTitle.setTextColor(Color.BLACK);
            }
            return convertView;
        }
    }
}
