/*
 * RecyclerView adapter that shows one row per language label, each with a check box. Binding ticks
 * the row whose label belongs to the locale that LanguageUtil reports as selected. Clicking a
 * row's box looks its label up in LanguageListActivity's static list, then either follows the
 * system language or switches to that entry's language and country.
 */
package com.elvadex.ear;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageUtil;

import java.util.ArrayList;

public class LanguageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<String> mDatas;
    public LanguageRecyclerAdapter(Context mContext, ArrayList<String> mDatas) {
        super();
        this.mContext = mContext;
        this.mDatas = mDatas;
    }
    private static final String TAG = "langAdapt";
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_language_item,
                viewGroup, false);
        NormalHolder viewHolder = new NormalHolder(view);
        return viewHolder;
    }
    private CheckBox langChecked;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        NormalHolder holder = (NormalHolder) viewHolder;
        Log.i(TAG, String.format("onBindViewHolder[%d]:%s",i,mDatas.get(i)));
        holder.languageText.setText(mDatas.get(i));
        // Cleared first because holders are recycled and may still show the tick from a row bound
        // earlier.
        holder.languageCheckBox.setChecked(false);

        ArrayList<LocaleInfo> languages = LanguageListActivity.getLanguagesSupport();
        String[] selLangString = LanguageUtil.getLanguage();
        // Stops at the first entry whose language and country equal selLangString[0] and [1], and
        // ticks this row only if that entry's label is this row's label. With fr/FR selected, the
        // Locale.FRANCE entry matches and only its row is ticked. With no match, every row stays
        // clear.
        for(int j = 0;j < languages.size();j++){
            if(languages.get(j).locale.getLanguage().compareTo(selLangString[0]) == 0 &&
                    languages.get(j).locale.getCountry().compareTo(selLangString[1]) == 0){
                if(languages.get(j).lang.compareTo(holder.languageText.getText().toString())  == 0){
                    holder.languageCheckBox.setChecked(true);
                }
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class NormalHolder extends RecyclerView.ViewHolder {
        public TextView languageText;
        public CheckBox languageCheckBox;

        public NormalHolder(View  view) {
            super(view);
            languageText = view.findViewById(R.id.lang_text);
            languageCheckBox = view.findViewById(R.id.lang_check);
            languageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeLanguage(languageText.getText().toString());
                }
            });
        }

        /**
         * Matches by label because rows carry only text. The loop does not stop at a match, so
         * duplicate labels would apply every matching entry in turn. An empty language and country
         * select the follow-system entry.
         */
        private void changeLanguage(String lang){
            ArrayList<LocaleInfo> languages = LanguageListActivity.getLanguagesSupport();
            for(int i = 0;i < languages.size();i++) {
                if(languages.get(i).lang.compareTo(lang)==0){
                    if(languages.get(i).locale.getLanguage().compareTo("") == 0
                            &&languages.get(i).locale.getCountry().compareTo("") == 0) {
                        LanguageUtil.followSystemLanguage(mContext);
                    }else {
                        LanguageUtil.changeLanguage(mContext, languages.get(i).locale.getLanguage(), languages.get(i).locale.getCountry());
                    }
                }
            }
        }
    }
}
