package com.fenvozo.livestore.net;

import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.EPGChannel;

import java.util.ArrayList;
import java.util.List;

import iptv.m3u.parser.M3UItem;

/**
 * Turns the live items of the last playlist (LTVApp's M3U channel items) into channels. Channels
 * are numbered from 1 in playlist order; that number is also their stream id and their initial
 * place in the custom order (channelID).
 */
public class FetchChannelsTask extends NetworkTask<Void, Void, List<EPGChannel>> {

    public FetchChannelsTask() {
        super(null);
    }

    @Override
    protected List<EPGChannel> doInBackground(Void[] params) {
        List<M3UItem> items = LTVApp.getInstance().getM3UChannelsItems();
        ArrayList<EPGChannel> channels = new ArrayList<>();
        if (items == null) return channels;
        int number = 0;
        for (M3UItem item : items) {
            number++;
            EPGChannel channel = new EPGChannel();
            channel.setNum(String.valueOf(number));
            channel.setChannelID(number);
            channel.setStream_id(String.valueOf(number));
            channel.setName(M3UFields.title(item));
            channel.setCategory_name(M3UFields.group(item));
            channel.setStream_icon(item.getTvgLogo());
            channel.setUrl(item.getStreamURL());
            channels.add(channel);
        }
        return channels;
    }
}
