package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.VerticalGridView;

import com.cytevan.supreme.VoiceInput;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.adapter.RecyclerLiveChannelAdapter;
import com.fenvozo.livestore.apps.Constants;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.dlgfragment.LockDlgFragment;
import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.WordModels;
import com.fenvozo.livestore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel search over the whole live library, opened by LiveActivity for a result with the extra
 * is_live=true (the only search any screen opens). Typing filters the channels by name; choosing
 * one stores its category and channel positions (CategoryPos, ChannelPos) as the live screen
 * counts them and returns RESULT_OK with is_changed "from_search", so LiveActivity plays it in
 * fullscreen. Locked and adult channels ask for the PIN first. Back returns nothing.
 */
public class SearchActivity extends AppCompatActivity {
    public EditText et_search;
    public VerticalGridView recycler_channel;
    public TextView txt_title, txt_empty;
    public RecyclerLiveChannelAdapter channelAdapter;
    public PreferenceHelper preferenceHelper;
    public WordModels wordModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Utils.FullScreenCall(this);
        preferenceHelper = new PreferenceHelper(this);
        wordModels = GetSharedInfo.getWordModel(this);
        txt_title = findViewById(R.id.txt_title);
        txt_empty = findViewById(R.id.txt_empty);
        et_search = findViewById(R.id.et_search);
        recycler_channel = findViewById(R.id.recycler_channel);
        txt_title.setText(wordModels.getSearch() + " \u2022 " + wordModels.getLive_tv());
        et_search.setHint(wordModels.getSearch());
        txt_empty.setText(wordModels.getNo_channels());
        recycler_channel.setNumColumns(1);
        channelAdapter = new RecyclerLiveChannelAdapter(this, new ArrayList<>(), -1, (channel, position, clicked, longClicked) -> {
            if (clicked) onChannelChosen(channel);
            return null;
        });
        recycler_channel.setAdapter(channelAdapter);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { search(s.toString()); }
        });
        et_search.requestFocus();
    }

    /** Channels whose name contains the text, any case; empty text lists none. */
    private void search(String text) {
        List<EPGChannel> channels = text.trim().isEmpty() ? new ArrayList<>() : RealmController.with().getLiveChannelsByKey(text, true);
        channelAdapter.updateData(channels, -1);
        recycler_channel.setSelectedPosition(0);
        txt_empty.setVisibility(channels.isEmpty() && !text.trim().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A locked channel, or one of an adult category, is returned only after the right PIN. */
    private void onChannelChosen(EPGChannel channel) {
        if (!channel.is_locked() && !isAdultChannel(channel)) {
            returnChannel(channel);
            return;
        }
        LockDlgFragment lockDlgFragment = LockDlgFragment.newInstance(preferenceHelper.getSharedPreferenceParentPassword());
        lockDlgFragment.setOnPinEventListener(new LockDlgFragment.OnPinEventListener() {
            @Override public void OnPinCorrect() { returnChannel(channel); }
            @Override public void OnPinIncorrect() { Toast.makeText(SearchActivity.this, wordModels.getPin_incorrect(), Toast.LENGTH_SHORT).show(); }
            @Override public void OnPutPinCode() { Toast.makeText(SearchActivity.this, wordModels.getPut_pin_code(), Toast.LENGTH_SHORT).show(); }
        });
        lockDlgFragment.show(getSupportFragmentManager(), "fragment_lock");
    }

    /** The live screen's rule: M3U by the words in the category name, otherwise by category id. */
    private boolean isAdultChannel(EPGChannel channel) {
        if (preferenceHelper.getSharedPreferenceISM3U()) {
            String category = channel.getCategory_name() == null ? "" : channel.getCategory_name();
            return category.contains("adult") || category.contains("xxx") || category.contains("porn");
        }
        return Constants.xxx_live_categories.contains(channel.getCategory_id());
    }

    /**
     * The positions are found as LiveActivity finds them: the category in the live screen's list
     * (M3U by name, others by id; the All row when the category is hidden) and the channel by name
     * in that category's list in the stored order.
     */
    private void returnChannel(EPGChannel channel) {
        boolean ism3u = preferenceHelper.getSharedPreferenceISM3U();
        if (LTVApp.live_categories_filter == null)
            Constants.getLiveGroupModels(preferenceHelper.getSharedPreferenceInvisibleLiveCategories(), this);
        List<CategoryModel> categoryModels = LTVApp.live_categories_filter;
        int category_pos = -1, all_pos = 0, channel_pos = 0;
        for (int i = 0; i < categoryModels.size() && category_pos < 0; i++) {
            CategoryModel category = categoryModels.get(i);
            if (category.getId().equalsIgnoreCase("all_id")) all_pos = i;
            if (ism3u ? category.getName().equalsIgnoreCase(channel.getCategory_name()) : category.getId().equalsIgnoreCase(channel.getCategory_id()))
                category_pos = i;
        }
        if (category_pos < 0) category_pos = all_pos;
        List<EPGChannel> channels = RealmController.with().getLiveChannelsByCategory(categoryModels.get(category_pos), "", ism3u, preferenceHelper.getSharedPreferenceLiveOrder());
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getName().equalsIgnoreCase(channel.getName())) {
                channel_pos = i;
                break;
            }
        }
        preferenceHelper.setSharedPreferenceCategoryPos(category_pos);
        preferenceHelper.setSharedPreferenceChannelPos(channel_pos);
        setResult(RESULT_OK, new Intent().putExtra("is_changed", "from_search"));
        finish();
    }

    /** The inline keyboard's Voice key hands the spoken text back here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (VoiceInput.result(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
