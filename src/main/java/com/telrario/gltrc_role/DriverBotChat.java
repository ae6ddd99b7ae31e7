/*
 * Shows a chat list and sets up an Arabic text-to-speech engine that reads text aloud. onCreate
 * reads the stored car id, builds the views, then creates the engine. The engine calls onInit back
 * once it is ready, and Arabic is applied and its result logged only when that call reports
 * success. speak needs initTts to have run first, because tts stays null until then. onDestroy
 * stops and shuts down the engine before the activity goes.
 */
package com.telrario.gltrc_role;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ChatAdapter;

import com.telrario.gltrc_role.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import androidx.appcompat.app.AppCompatActivity;

public class DriverBotChat extends AppCompatActivity implements TextToSpeech.OnInitListener {

    public String carId;

    public ProgressBar progressBar;

    public RecyclerView chatList;
    /**
     * Created in initViews and passed to ChatAdapter, which builds its rows from it.
     */
    public List<Message> messages;
    public ChatAdapter chatAdapter;
    public RecyclerView horizontalList;

    public TextToSpeech tts;

    public final void setArabicLanguage() {
        Locale locale = new Locale("ar");
        // isLanguageAvailable returns 0 (LANG_AVAILABLE) or higher for a usable locale, such as 1
        // or 2 for a country or variant match, and a negative code for missing data or no support.
        // So >= keeps only the usable results.
        if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
            tts.setLanguage(locale);
            Toast.makeText(this, "تم تحميل اللغة العربية", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the code returned by setLanguage. Only the two failure codes log an error; any other
     * value counts as success.
     */
    public final void onTtsLanguageResult(int result) {
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e("TTS", "Arabic language not supported or TTS data is missing.");
        } else {
            Log.i("TTS", "TTS Engine is initialized with Arabic language.");
        }
    }


    public final void initViews() {
        messages = new ArrayList<>();
        chatList = findViewById(R.id.rvChat);
        progressBar = findViewById(R.id.pd);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new ChatAdapter(messages, this);
        chatList.setAdapter(chatAdapter);

        horizontalList = findViewById(R.id.horizontalRecyclerView);
    }

    private static final int REQUEST_CODE_LOAD_MORE = 1001;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOAD_MORE) {
            setArabicLanguage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_bot_chat);
        // Falls back to "0" when no car id has been saved in the "login" preferences yet.
        carId = getSharedPreferences("login", MODE_PRIVATE).getString("carId", "0");
        initViews();
        // Runs after the views are built. The engine reports readiness later through onInit, so
        // the language can't be set here.
        initTts();

    }

    @Override
    public void onDestroy() {
        // Guards the case where initTts never ran and tts is still null.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    public final void configureArabicTts() {
        Locale locale = new Locale("ar");
        if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
            int result = tts.setLanguage(locale);
            onTtsLanguageResult(result);
        } else {
            Log.e("TTS", "Arabic TTS data not available.");
        }
    }

    @Override
    public void onInit(int status) {
        // Any other status leaves the engine on its default language.
        if (status == TextToSpeech.SUCCESS) {
            configureArabicTts();
        }
    }

    public final void initTts() {
        tts = new TextToSpeech(this, this);
    }


    public void speak(String text) {
        // QUEUE_FLUSH drops any utterance still queued or playing, so the newest text is heard at
        // once.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }
}
