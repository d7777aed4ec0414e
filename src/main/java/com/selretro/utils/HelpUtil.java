package com.selretro.utils;

import android.content.Context;
import android.content.Intent;

import com.selretro.haohuashoubiao.R;

public class HelpUtil {

    /** Lets the user pick a wallpaper app when no live wallpaper screen could be opened. */
    public static Intent chooseIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        // The chooser lists the apps that handle ACTION_SET_WALLPAPER, with select_livewallpaper
        // as its title.
        return Intent.createChooser(intent, context.getString(R.string.select_livewallpaper));
    }
}
