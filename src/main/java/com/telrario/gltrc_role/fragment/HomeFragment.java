/*
 * Shows the home screen as a two-column grid of menu tiles and routes each tile to a navigation
 * destination, an activity or a network call. onViewCreated reads the stored login preferences,
 * starts the text-to-speech engine, builds either the main menu or the two-item services menu
 * according to the static currentMenu, and installs a back handler. loadMainMenu and
 * loadServicesMenu refill the shared menuItems list and then rebuild the adapter. The adapter's
 * clicks come back through onMenuClick to onMenuKeyClicked. The two order buttons open a dialog
 * whose text is also spoken, and the livestock tile posts a request whose reply chooses between
 * two destinations.
 */
package com.telrario.gltrc_role.fragment;

import app.ui.MenuAdapter;
import app.ui.SpacingDecoration;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.AppUtils;
import util.RequestManager;

import com.telrario.gltrc_role.NotificationHostActivity;
import com.telrario.gltrc_role.R;
import com.telrario.gltrc_role.UserOrderActivity;
import com.telrario.gltrc_role.model.MenuHome;
import com.telrario.gltrc_role.model.MenuKey;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

/**
 * Serves both as the click listener for the menu adapter and as the init listener for its own
 * text-to-speech engine, so both kinds of callback arrive here.
 */
public class HomeFragment extends Fragment implements MenuAdapter.MenuClickListener, TextToSpeech.OnInitListener {
    public Button orderButton, orderButton2;
    public RecyclerView menuRecycler;
    public Context context;
    public RequestQueue requestQueue;

    public NavController navController;
    /**
     * A single list instance that every menu builder clears and refills; each setMenuAdapter call
     * hands this same list to a new adapter, so its order is the order on screen.
     */
    public final List<MenuHome> menuItems = new ArrayList<>();

    /**
     * Static, so the choice outlives this fragment instance: when the view is rebuilt after
     * returning from another screen, onViewCreated reopens the services menu if it was left there.
     * Only "home" selects the main menu; any other value, such as "Service", selects services.
     */
    public static String currentMenu = "home";
    /**
     * Texts shown and spoken when the first or second order button is pressed; both start empty.
     */
    public String firstOrderText = "";
    public String secondOrderText = "";
    public String pendingTag = "";
    /**
     * Set to "1" or "2" by the order button handlers just before the dialog opens.
     */
    public String selectedOrderType = "";
    public String carId;
    public TextToSpeech tts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Taken from the view, so it exists only from here on; the menu builders, dialogs, toasts
        // and requests all use it and must not run before this line.
        context = view.getContext();
        SharedPreferences sharedPreferences =  context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // Falls back to "0" when no login has stored a car id; requestLiveStock sends this value
        // as car_head_number.
        carId = sharedPreferences.getString("carId", "0");
        // The engine starts asynchronously and reports to onInit; a new one is made with every
        // view because onDestroyView shuts it down.
        initTextToSpeech();
        requestQueue = RequestManager.getInstance(context).getRequestQueue();
        Log.d("carHeadIdcarHeadId",carId);

        // Found from the view, so it is the controller whose graph hosts this fragment; every
        // navigate call in the menu handlers goes through it.
        navController = Navigation.findNavController(view);

        Bundle bundle = getArguments();
        // When the fragment was opened with a non-empty "alerts" argument, the notification screen
        // is launched at once with that text, and the setup below still runs, so the home grid is
        // built behind it.
        if (bundle != null && bundle.containsKey("alerts")) {
            String alerts = bundle.getString("alerts");
            if (alerts != null && !alerts.isEmpty()) {
                Log.d("alerts",alerts);
                Intent intent = new Intent(context, NotificationHostActivity.class);
                intent.putExtra("alerts", alerts); // Pass the alerts data
                startActivity(intent); // Launch the activity
            }
        }
        menuRecycler = view.findViewById(R.id.recyclerViewMenu);
        orderButton = view.findViewById(R.id.btnOrder);
        orderButton2 = view.findViewById(R.id.btnOrder2);
        orderButton.setOnClickListener(this::onOrderOneClicked);
        orderButton2.setOnClickListener(this::onOrderTwoClicked);
        menuRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        menuRecycler.addItemDecoration(new SpacingDecoration(10));

        // Rebuilds whichever menu was last shown, as recorded in the static currentMenu.
        if (currentMenu.equals("home")) {
            loadMainMenu();
        } else {
            loadServicesMenu();
        }
        // Handle the Back button press
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enableCallback */) {
            @Override
            public void handleOnBackPressed() {
                // The services menu always has exactly two items and the main menu never fewer
                // than twelve (eleven fixed tiles plus the my-cars tile), so four separates them:
                // with two items, back returns to the main menu; on the main menu it asks before
                // finishing the activity.
                if (menuItems.size() <= 4) {
                    loadMainMenu();
                    currentMenu = "home";
                } else {
                    // Show exit confirmation dialog
                    new AlertDialog.Builder(context, R.style.MyDialogTheme)
                            .setTitle("خروج")
                            .setMessage("هل تريد الخروج من التطبيق ؟")
                            .setPositiveButton("نعم", (dialog, which) -> {
                                // User pressed Yes, exit the app
                                HomeFragment.this.requireActivity().finish();
                            })
                            .setNegativeButton("لأ", (dialog, which) -> {
                                // User pressed No, the dialog just closes
                            })
                            .create()
                            .show();
                }
            }
        };
        // Register the callback with the fragment's view lifecycle
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), callback);


    }


    @Override
    public void onMenuClick(int position) {
        // Clicks are acted on only while homeFragment is the current destination, so a tap that
        // arrives after navigation has already left this screen does nothing; requireNonNull
        // throws if there is no current destination. The position indexes menuItems, the same list
        // the adapter shows.
        if (Objects.requireNonNull(navController.getCurrentDestination()).getId() == R.id.homeFragment) {
            MenuHome item = menuItems.get(position);
            onMenuKeyClicked(item.getMenuKey());
        }
    }

    /**
     * Dispatches on the tile's key: most keys navigate by graph action or destination id, some
     * start activities, SERVICES swaps the grid in place, and LiveStock first asks the server
     * where to go. Keys not listed fall to default and do nothing.
     */
    public final void onMenuKeyClicked(MenuKey menuKey) {
        switch (menuKey) {
            case ROLE_CAR:
                startActivity(new Intent(context, UserOrderActivity.class));
                break;
            case DOC:
                navController.navigate(R.id.action_homeFragment_to_documentsQueryFragment);
                break;
            case ALERT:
                startActivity(new Intent(context, NotificationHostActivity.class));
                break;
            case MY_CARS:
                navController.navigate(R.id.action_homeFragment_to_myCarsFragment);
                break;
            case CAR_INFO:
                navController.navigate(R.id.action_homeFragment_to_carInfo22);
                break;
            case DRIVER_INFO:
                navController.navigate(R.id.action_homeFragment_to_driverInfo2);
                break;
            case CALL_CENTER:
                navController.navigate(R.id.action_homeFragment_to_contactUsFragment);

                break;
            case SERVICES:
                // The swap happens inside this fragment, so currentMenu records it and a recreated
                // view reopens the services menu.
                loadServicesMenu();
                currentMenu = "Service";
                break;
            case CHANGE_DRIVER:
                navController.navigate(R.id.action_homeFragment_to_changeDriver);

                break;
            case CHANGE_CAR:
                navController.navigate(R.id.action_homeFragment_to_halfTrailerChange);

                break;
            case VISAS:
                navController.navigate(R.id.action_homeFragment_to_visasFragment);
                break;
            case LAST_ORDER:
                navController.navigate(R.id.action_homeFragment_to_lastOrderFragment);

                break;
            case load:
                navController.navigate(R.id.loadFrozenFragment);
                break;
                case LiveStock:
                // No navigation happens here; handleLiveStockResponse picks the destination once
                // the server replies.
                requestLiveStock();
                break;
                case LiveStockOrder:
                navController.navigate(R.id.liveStockOrdersFragment);
                break;
            case extraLoad:
                navController.navigate(R.id.extraLoad2);
                break;
            case frozenLoad:
                navController.navigate(R.id.permissionFrozenLoadFrgment);
                break;
            case pattrenRequest:
                navController.navigate(R.id.patternFraagment);
                break;
            case Price:
                // Opens a separate activity that receives the page address in the "url" extra,
                // instead of navigating within the graph.
                Intent intent = new Intent(context, WebPrintPage.class);
                intent.putExtra("url", "https://transport-portal.example/governorate/pricing/contaners");
                context.startActivity(intent);
                break;
            case Chat:
                navController.navigate(R.id.driverComplaints);
                break;
            case Container:

                navController.navigate(R.id.container_id);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds the main menu in a fixed order into which role flags insert extra tiles. Example:
     * headActivity absent (read as "empty") and both flags at their true defaults gives visas,
     * pattern, permit, livestock, livestock orders, complaints, alerts, price, car info,
     * documents, driver info, services, call center; addCarMenuItems then puts my cars at index 4,
     * before livestock orders, for 14 tiles.
     */
    public final void loadMainMenu() {
        if (menuItems.size() > 0) {
            menuItems.clear();
        }
        // Created first but added near the end, after the car info tile.
        MenuHome docItem = new MenuHome();
        docItem.setIcon(R.drawable.ic_my_doc);
        docItem.setTitle("الوثائق و التصاريح");
        docItem.setMenuKey(MenuKey.DOC);

        SharedPreferences sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The head activity id picks role-specific tiles: "5" adds the role and extra-load tiles
        // here and a last-order tile in addCarMenuItems, "4" adds cooled loads and "8" adds
        // container transport; a missing key reads as "empty", which matches none of them.
        String headActivity_id = sharedPreferences.getString("headActivity", "empty");
        if (headActivity_id != null) {
            if (headActivity_id.equals("5")) {
                MenuHome roleCarItem = new MenuHome();
                roleCarItem.setIcon(R.drawable.ic_role_list);
                roleCarItem.setTitle("الدور على البضائع");
                roleCarItem.setMenuKey(MenuKey.ROLE_CAR);
                menuItems.add(roleCarItem);
                MenuHome extraLoadItem = new MenuHome();

                extraLoadItem.setIcon(R.drawable.ic_extra_load_new);
                extraLoadItem.setTitle("التثبيت على احمال الاحتياط");
                extraLoadItem.setMenuKey(MenuKey.extraLoad);
                menuItems.add(extraLoadItem);
            }
        }
        // Each flag defaults to true when absent, so the visas and pattern tiles show unless false
        // was stored for them.
        Boolean uploadVisa = sharedPreferences.getBoolean("upload_visa", true);
        Boolean allow_mobarrad = sharedPreferences.getBoolean("allow_mobarrad", true);
        Boolean have_activaty = sharedPreferences.getBoolean("have_activaty", true);
        if (uploadVisa == true) {
            MenuHome visasItem = new MenuHome();
            visasItem.setIcon(R.drawable.ic_travel_visa);
            visasItem.setTitle("التأشيرات");
            visasItem.setMenuKey(MenuKey.VISAS);
            menuItems.add(visasItem);
        }
        if (headActivity_id != null) {
            if (headActivity_id.equals("4")) {
                MenuHome cooledLoadsItem = new MenuHome();

                cooledLoadsItem.setIcon(R.drawable.ic_extra_load_new);
                cooledLoadsItem.setTitle("احمال البرادات");
                cooledLoadsItem.setMenuKey(MenuKey.load);
                menuItems.add(cooledLoadsItem);

            }
        }

        if (have_activaty == true) {
            MenuHome patternItem = new MenuHome();

            patternItem.setIcon(R.drawable.ic_frozen_load);
            patternItem.setTitle("اضافة نمط المركبة");
            patternItem.setMenuKey(MenuKey.pattrenRequest);
            menuItems.add(patternItem);

        }
        MenuHome priceItem = new MenuHome();
        priceItem.setIcon(R.drawable.ic_extra_load_new);
        priceItem.setTitle("اجور النقل");
        priceItem.setMenuKey(MenuKey.Price);
        if (headActivity_id != null) {
            if (headActivity_id.equals("8") ) {
                MenuHome containerItem = new MenuHome();
                containerItem.setIcon(R.drawable.ic_today_order);
                containerItem.setTitle("نقل الحاويات");
                containerItem.setMenuKey(MenuKey.Container);

                // Second place, or first when neither the visas nor the pattern item is there.
                menuItems.add(Math.min(1, menuItems.size()), containerItem);
            }
        }


        MenuHome alertItem = new MenuHome();
        alertItem.setIcon(R.drawable.ic_alert);
        alertItem.setTitle("التنبيهات و التعاميم");
        alertItem.setMenuKey(MenuKey.ALERT);

        MenuHome complaintsItem = new MenuHome();
        complaintsItem.setIcon(R.drawable.ic_drive_car_chat_icon);
        complaintsItem.setTitle("الشكاوي");
        complaintsItem.setMenuKey(MenuKey.Chat);

        MenuHome permitItem = new MenuHome();
        permitItem.setIcon(R.drawable.ic_my_doc);
        permitItem.setTitle("تصريح مركبة الشحن");
        permitItem.setMenuKey(MenuKey.frozenLoad);



        MenuHome carInfoItem = new MenuHome();
        carInfoItem.setIcon(R.drawable.ic_extra_load_new);
        carInfoItem.setTitle("معلومات المركبة");
        carInfoItem.setMenuKey(MenuKey.CAR_INFO);
        MenuHome driverInfoItem = new MenuHome();
        driverInfoItem.setIcon(R.drawable.ic_driver_histore);
        driverInfoItem.setTitle("ملف السائق");
        driverInfoItem.setMenuKey(MenuKey.DRIVER_INFO);


        MenuHome servicesItem = new MenuHome();
        servicesItem.setIcon(R.drawable.ic_frozen_load);
        servicesItem.setTitle("الخدمات");
        servicesItem.setMenuKey(MenuKey.SERVICES);



        MenuHome callCenterItem = new MenuHome();
        callCenterItem.setIcon(R.drawable.ic_drive_car_chat_icon);
        callCenterItem.setTitle("خدمة العملاء");
        callCenterItem.setMenuKey(MenuKey.CALL_CENTER);
        MenuHome liveStockItem = new MenuHome();
        liveStockItem.setIcon(R.drawable.ic_goods);
        liveStockItem.setTitle("التسجيل على منصة المواشي");
        liveStockItem.setMenuKey(MenuKey.LiveStock);
        MenuHome liveStockOrderItem = new MenuHome();
        liveStockOrderItem.setIcon(R.drawable.ic_goods);
        liveStockOrderItem.setTitle("طلبيات المواشي");
        liveStockOrderItem.setMenuKey(MenuKey.LiveStockOrder);
        // The order of these adds is the on-screen order of the fixed tiles. addCarMenuItems
        // inserts at index 4, which needs at least four items, and these eleven always provide
        // them.
        menuItems.add(permitItem);
        menuItems.add(liveStockItem);
        menuItems.add(liveStockOrderItem);
        menuItems.add(complaintsItem);
        menuItems.add(alertItem);
        menuItems.add(priceItem);

        menuItems.add(carInfoItem);
        menuItems.add(docItem);
        menuItems.add(driverInfoItem);
        menuItems.add(servicesItem);
        menuItems.add(callCenterItem);
        addCarMenuItems();
        // The adapter is replaced only after every insertion, so the grid receives the finished
        // list.
        setMenuAdapter();

    }

    /**
     * Inserts by position, so it must run after loadMainMenu has added the fixed tiles. For "5"
     * with both flags true, the list role, extra load, visas, pattern becomes role, last order,
     * extra load, visas, my cars, pattern, because the index 4 insert counts the last-order tile
     * already placed at 1.
     */
    public final void addCarMenuItems() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String headActivity_id = sharedPreferences.getString("headActivity", "empty");
        if (headActivity_id != null) {
            if (headActivity_id.equals("5")) {
                MenuHome lastOrderItem = new MenuHome();
                lastOrderItem.setIcon(R.drawable.ic_goods);
                lastOrderItem.setTitle("الطلبية");
                lastOrderItem.setMenuKey(MenuKey.LAST_ORDER);
                menuItems.add(1, lastOrderItem);
            }
        }
        MenuHome myCarsItem = new MenuHome();
        myCarsItem.setIcon(R.drawable.ic_today_order);
        myCarsItem.setTitle("مركباتي");
        myCarsItem.setMenuKey(MenuKey.MY_CARS);
        menuItems.add(4, myCarsItem);


    }

    public final void loadServicesMenu() {
        // Always exactly two tiles, which is what lets the back handler tell this menu from the
        // main one by size.
        menuItems.clear();
        MenuHome changeDriverItem = new MenuHome();
        changeDriverItem.setIcon(R.drawable.ic_driver_license);
        changeDriverItem.setTitle("تعديل معلومات السائق");
        changeDriverItem.setMenuKey(MenuKey.CHANGE_DRIVER);

        MenuHome changeCarItem = new MenuHome();
        changeCarItem.setIcon(R.drawable.ic_trailer);
        changeCarItem.setTitle("تعديل معلومات المركبة");
        changeCarItem.setMenuKey(MenuKey.CHANGE_CAR);
        menuItems.add(changeDriverItem);
        menuItems.add(changeCarItem);
        setMenuAdapter();


    }

    public final void setMenuAdapter() {
        // A new adapter is built on every rebuild rather than notifying the old one; it gets this
        // fragment as its click listener, which leads back to onMenuClick.
        MenuAdapter adapter = new MenuAdapter(menuItems, context, this);
        menuRecycler.setAdapter(adapter);
    }

    public final void initTextToSpeech() {
        tts = new TextToSpeech(context, this);
    }

    private void onOrderOneClicked(View view) {
        selectedOrderType = "1";
        showOrderDialog(firstOrderText);
    }

    private void onOrderTwoClicked(View view) {
        selectedOrderType = "2";
        showOrderDialog(secondOrderText);
    }

    /**
     * Builds a fresh untitled dialog each time. It is not cancelable, so the back key and outside
     * taps leave it open and only its two buttons close it. The text is shown and spoken at once,
     * and QUEUE_FLUSH in speakText cuts off speech still playing from an earlier dialog.
     */
    public final void showOrderDialog(String content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.order_dialog);

        Button cancelButton = dialog.findViewById(R.id.cancel_role_btn_dialog);
        Button saveButton = dialog.findViewById(R.id.save_role_btn_dialog);
        TextView orderTextView = dialog.findViewById(R.id.txt);
        orderTextView.setText(content);

        speakText(content);

        saveButton.setOnClickListener(view -> dismissOnSave(dialog, view));

        cancelButton.setOnClickListener(view -> dismissOnCancel(dialog, view));

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public final void onTtsFallback() {
        // Nothing is done when text-to-speech is unavailable.
    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void speakText(String text) {
        // The null params bundle and null utterance id mean default engine settings and no id by
        // which this utterance could be tracked.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    public static void dismissOnSave(Dialog dialog, View view) {
        // The isShowing check makes a tap on an already dismissed dialog do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void dismissOnCancel(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onInit(int status) {
        // Called once the engine made in initTextToSpeech has started; on failure a toast is shown
        // and no language is set.
        if (status == TextToSpeech.SUCCESS) {
            setArabicLanguage();
        } else {
            Log.e("TTS", "Initialization of TTS failed.");
            showToast("فشل في التحميل ");
            onTtsFallback();
        }
    }

    public final void setArabicLanguage() {
        Locale arabicLocale = new Locale("ar");
        // isLanguageAvailable returns zero or a positive code when Arabic is usable at language,
        // country or variant level and a negative code for missing data or no support, so >= 0
        // means setting it can be tried.
        if (tts.isLanguageAvailable(arabicLocale) >= 0) {
            int result = tts.setLanguage(arabicLocale);
            checkLanguageResult(result);
        } else {
            Log.e("TTS", "Arabic TTS data not available.");
            onTtsFallback();
        }
    }

    public final void checkLanguageResult(int result) {
        // setLanguage can still report missing data or no support after the availability check, so
        // its own result is checked.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e("TTS", "Arabic language not supported or TTS data is missing.");
            onTtsFallback();
        } else {
            Log.i("TTS", "TTS Engine is initialized with Arabic language.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 1001 makes another attempt to set Arabic, this time without
        // checking what setLanguage returns.
        if (requestCode == 1001) {
            ensureArabicLanguage();
        }
    }

    public final void ensureArabicLanguage() {
        Locale arabicLocale = new Locale("ar");
        if (tts.isLanguageAvailable(arabicLocale) >= 0) {
            tts.setLanguage(arabicLocale);
        }
    }

    /**
     * Posts the user's uid, token and car id as form fields. Volley delivers the reply to
     * handleLiveStockResponse on the main thread, and any network or server error goes to
     * showNetworkError.
     */
    public void requestLiveStock() {
        String url = "https://transport-portal.example/api/v1/livestock";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> handleLiveStockResponse(response),
                error -> showNetworkError(error)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", AppUtils.getUid(context));
                params.put("token", AppUtils.getToken(context));
                params.put("car_head_number", carId);
                Log.d("****params", params.toString());

                return params;
            }
        };

        // The tag lets the queue cancel this request by name.
        stringRequest.setTag("LIVE_STOCK");

        int socketTimeout = 2500;
        // One retry with backoff multiplier 1.0: the first attempt waits 2500 ms, and the retry's
        // timeout grows by 2500 × 1.0 to 5000 ms.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0F);
        stringRequest.setRetryPolicy(policy);

        requestQueue.add(stringRequest);
    }

    private void handleLiveStockResponse(String response) {
        try {
            // A body that is not a JSON object throws JSONException here and reaches the same
            // catch as a missing key.
            JSONObject jsonResponse = new JSONObject(response);
            String responseStatus = jsonResponse.getString("status");
            String openForm = jsonResponse.getString("open_form");

            Log.d("****", jsonResponse.toString());
            // Only "1" opens the livestock form, and any other value opens the list. A missing
            // status or open_form key throws JSONException, which is caught: no navigation
            // happens and the error text is shown.
            if (openForm.equals("1")) {
                navController.navigate(R.id.liveStockFraagment);
            } else {
                navController.navigate(R.id.liveStockListFragment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }
    }
    private void showNetworkError(VolleyError error) {
        // Reached for timeouts after the retry as well as for connection and HTTP errors, all
        // reported with the same toast.
        error.printStackTrace();
        Toast.makeText(context, "خطأ في الشبكة", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onDestroyView() {
        // Clearing the view reference stops the destroyed recycler from being held while the
        // fragment instance stays alive on the back stack.
        menuRecycler = null;
        // The engine is made with each view, so it is shut down with it.
        tts.shutdown();
        super.onDestroyView();
    }

}
