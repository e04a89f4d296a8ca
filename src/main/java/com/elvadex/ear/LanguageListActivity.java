/*
 * Screen that lists the app's selectable languages. onCreate rebuilds a static list pairing each
 * localized label with a Locale, registers with LanguageUtil and passes the labels to
 * LanguageRecyclerAdapter. The adapter reads the same static list back through getLanguagesSupport
 * to mark and apply choices. languageChanged, the LanguageInterface callback, recreates the
 * activity, so onDestroy unregisters and the next onCreate registers again and relabels the list.
 */
package com.elvadex.ear;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;
import com.elvadex.ear.utils.ActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageListActivity extends AppCompatActivity implements LanguageInterface {
    private static final String TAG = "languages";
    /**
     * Static and rebuilt on each onCreate, so the labels follow the current resources.
     * getLanguagesSupport returns null until the first onCreate, and the adapter depends on the
     * list being filled.
     */
    private static ArrayList<LocaleInfo> languages;
    private RadioGroup radioGroup;
    private Context mContext;

    @Override
    public void languageChanged(){
        this.recreate();
    }

    private void initLanguagesData(){
        languages = new ArrayList<LocaleInfo>();
        // An empty language and country mark the entry that follows the system language. The
        // adapter tests for exactly this pair.
        languages.add(new LocaleInfo(getResources().getString(R.string.language_default),new Locale("","")));
        languages.add(new LocaleInfo(getResources().getString(R.string.language_en),Locale.ENGLISH));
        languages.add(new LocaleInfo(getResources().getString(R.string.language_cn_simplified),Locale.SIMPLIFIED_CHINESE));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_jp),Locale.JAPAN));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_ko),Locale.KOREA));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_de),Locale.GERMAN));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_sp),new Locale("es")));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_fr),Locale.FRANCE));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_it),new Locale("it")));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_ru),new Locale("ru")));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_th),new Locale("th")));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_vi),new Locale("vi")));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_indo),new Locale("in","ID")));
        languages.add(new LocaleInfo(getResources().getString(R.string.lang_ma),new Locale("ms","MY")));
    }

    public void onBack(View view) {
        this.finish();
    }

    public static ArrayList<LocaleInfo> getLanguagesSupport(){
        return languages;
    }

    /**
     * After 200 ms, starts whatever sits at index 0 of the list that finishAllActivities returns,
     * cast to Class. An empty list throws when the Runnable runs, and the no-argument Handler
     * needs a thread with a Looper.
     */
    private void restartFirstPage(){
        List activities = ActivityManager.getInstance().finishAllActivities();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityManager.getInstance().startActivity((Class) activities.get(0));
            }
        }, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"create");
        mContext = this;
        // Runs before the adapter is created so that the static list exists when rows bind.
        initLanguagesData();
        LanguageUtil.setLanguage(this);
        LanguageUtil.addLanguageInterfaceListen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_list);

        RecyclerView recyclerView = findViewById(R.id.language_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<String> langsStr = new ArrayList<>();
        // Labels go to the adapter in list order, so row i shows languages entry i.
        for(int i = 0;i < languages.size();i++){
            langsStr.add(languages.get(i).lang);
        }

        LanguageRecyclerAdapter adapter = new LanguageRecyclerAdapter(this,  langsStr);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.i(TAG,"onStop");
    }

    @Override
    public void onDestroy(){
        Log.i(TAG,"onDestroy");
        // Balances the registration made in onCreate, including when the activity is recreated.
        LanguageUtil.removeLanguageInterfaceListen(this);
        super.onDestroy();
    }
}
