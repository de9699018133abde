package com.fenvozo.livestore.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base app's own playlist screen. The loading card keeps out of it as it does of the startup
 * screen (LoadProgressGate).
 */
public class ChangePlaylistActivity extends AppCompatActivity {
}
