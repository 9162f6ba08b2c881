/*
 * Speaks the elapsed minutes aloud on the music stream through text-to-speech. The constructor
 * picks an engine by building a throwaway TextToSpeech that reads the default and installed
 * engines, then builds the real one for the chosen package. The language is set to the given
 * locale once the engine calls back from initialisation.
 */
package com.zenbedex.jau;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TimeAnnouncer
{
    /**
     * Tried in this order when there is no default engine.
     */
    private static final List<String> PREFERRED_TTS_ENGINES_PACKAGES = Arrays.asList("com.svox.pico", "com.google.android.tts");

    private final TextToSpeech tts;

    public TimeAnnouncer(Context context, final Locale locale)
    {
        tts = constructTextToSpeech(context, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                tts.setLanguage(locale);
            }
        });
    }

    private void announce(String text)
    {
        final HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // QUEUE_FLUSH drops any announcement still pending, so only the latest is spoken; the
        // stream parameter plays speech on the music stream alongside the songs.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private TextToSpeech constructTextToSpeech(Context context, TextToSpeech.OnInitListener listener)
    {
        final TextToSpeech textToSpeech = new TextToSpeech(context, listener);
        // Before Ice Cream Sandwich engines can't be listed or chosen, so the first instance is
        // kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            return textToSpeech;
        }

        String targetTTSEnginePackage = textToSpeech.getDefaultEngine();
        final List<String> installedTTSEngines = new ArrayList<>();
        for (TextToSpeech.EngineInfo engineInfo : textToSpeech.getEngines())
        {
            installedTTSEngines.add(engineInfo.name);
        }
        // This instance only served the queries, so it is shut down before the real one is built.
        textToSpeech.shutdown();

        if (targetTTSEnginePackage == null)
        {
            for (String preferredTTSEngine : PREFERRED_TTS_ENGINES_PACKAGES)
            {
                if (installedTTSEngines.contains(preferredTTSEngine))
                {
                    targetTTSEnginePackage = preferredTTSEngine;
                    break;
                }
            }
        }

        // Last fallback is the first installed engine; with none installed the package stays null.
        if (targetTTSEnginePackage == null && !installedTTSEngines.isEmpty())
        {
            targetTTSEnginePackage = installedTTSEngines.get(0);
        }

        return new TextToSpeech(context, listener, targetTTSEnginePackage);
    }

    public void announceTime(int minutes)
    {
        // Speaks the bare number, e.g. 5 for five minutes.
        announce(String.valueOf(minutes));
    }

    public void shutdown()
    {
        tts.shutdown();
    }
}
